/*
 * Runs one frame of play on the current screen: updateFrame updates every sprite row by its type,
 * moves and draws the player from pose tables, reads keys, draws and resolves the aim, and
 * advances a pool of 32 effects. The player position is 8.8 fixed point in offsetX/offsetY, and
 * originX/originY, the corner of the tileSize-wide screen he stands in, limits which sprites act.
 * sprites and objects share row indices, with objects column 1 grouping cameras, lasers, sensors
 * and turrets. graphics, initQueue, sprites, objects, the pose and angle tables and the blink
 * arrays must be in place before updateFrame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Actor supplies the static tables read here per mode: SOLID_TILES and EXIT_TILES for the map
 * tests, LEVEL_TILES for rewritten tiles, and COLORS for queued lines.
 */
public final class GameScene implements Actor {

  /**
   * Sign multipliers for x offsets: facing 0 maps to DIR_RIGHT and facing 4 to DIR_LEFT, and
   * enemies map their column 9 the same way.
   */
  private static final int DIR_LEFT = -1;
  private static final int DIR_RIGHT = 1;

  /**
   * Static, so every GameScene shares it. While set, chooseShotState returns 3 for every enemy,
   * and the laser and turret camera checks treat the player as unseen. useEnergy clears it once
   * counters[5] reaches 0, and a mode 1 goal clears it too.
   */
  public static boolean soundOn;
  /**
   * Static as well. While set, every chooseShotState call here is skipped, because each is gated
   * by !sweepOn. Shooting states 8, 9 and 10 fall back to 1, 4 and 5, and type 14 enemies count as
   * near in isNear.
   */
  public static boolean sweepOn;
  /**
   * Supplies key state, sprite and tile drawing, sound, map scrolling, screen switching and
   * persistence. Every draw and sound in this class goes through it, except the queued lines.
   */
  public GameScreen renderer;
  /**
   * Target of the queued lines and of the meter. drawQueued and pushAndFlush call it directly, so
   * it must be non-null before the first frame that queues a line.
   */
  public Graphics graphics;
  /**
   * Set to 24 by updateEnemy when a guard hint is due: enemy 17 or 19 in state 26, in mode 0, with
   * hints on.
   */
  public int currentScreen = 1;
  /**
   * Field initializers run in order, so phase starts at currentScreen, 1.
   */
  public int phase = currentScreen;
  /**
   * Checked only when a state 0 enemy with status 7 or 8 would transform; while it is set, the
   * transform waits.
   */
  public boolean paused;
  public int tick = 0;
  public int lastRoute = 0;
  public int frameIndex;
  public int facingRoll = 1;
  public int fixedAimY = 0;
  /**
   * -1 means no selection. In mode 2 sub-mode 0 it names the crate row the aim locks onto;
   * startAiming derives it from crateSlot, and updateCrate clears it when that crate respawns.
   */
  public int selectedIndex = -1;
	/**
	 * Used as a sprite index. updateCrate cycles it 6, 5, 4, 3, 2 and then back to 6.
	 */
  public byte crateSlot = 6;
  public int startY;
  public int combo3;
  public int hudBlinkTimer;
  /**
   * Copied from column 3 of each type 18 sprite that tryInteract tests, even when no interaction
   * follows. 79 never interacts, and values below 61 or equal to 62 restrict cycleAttackMode in
   * mode 0 with hints on.
   */
  public short messageId;
  public int windDirection = 0;
  public int messageSlots = 20;
  /**
   * Rows take messageSlots at construction (20); changing messageSlots later does not resize them.
   */
  public byte[][] messagesSeen = new byte[5][messageSlots];
  public short messageSprite;
  public int damage = 0;
  public int spawnX = 0;
  public int spawnY = 0;
  public int goalX = 0;
  public int goalY = 0;
  /**
   * Noise meter, 0 to 50. addNoise adds a pose amount at the start of each pose, and decayNoise
   * takes away one per frame. refreshView zeroes it on a screen change, and noise sensors compare
   * it against objects[][4].
   */
  public int noise = 0;
  /**
   * While set, input cannot enter the heavy attack states 53 and 69.
   */
  public boolean hurt;
  public int hurtStartTime;
  /**
   * Together with hintsOn it blocks the melee takedown: while it is set, the takedown runs only
   * with hints off.
   */
  public boolean dead;
  public boolean locked;
  /**
   * Guards the heavy attack shot. updatePlayer queues one kind 1 event only while this is false,
   * and the shot's wall or screen-edge exit and cycleAttackMode clear it again.
   */
  public boolean hasJumped;
  /**
   * updateEnemy clears it on every call while hints are off, and also when state 20 ends. While it
   * is false, enemy 17 or 19 in state 26 keeps forcing the guard hint in mode 0.
   */
  public boolean guardHintShown;
  public int creditsStep;
  public int camY;
  public int creditsStepMax;
  /**
   * x of the leader's current route goal in mode 2, taken from the low half of
   * packRoutePosition(currentRoute).
   */
  public int routeX;
  /**
   * 0 to 3. Column 4 of objects row currentRoute + 10 carries the flag that starts the turret
   * sweeps and laser timers for that route.
   */
  public int currentRoute;
  /**
   * Per-sprite-index counters for mode 2 lasers, advanced in updateLaser and read by drawEffect; a
   * laser's row index must stay below 20 to have a counter.
   */
  public int[] emitterTimers = new int[20];
  /**
   * Becomes 1 once a random laser of the pair 17/18 has been chosen for route 0, so later frames
   * do not choose again. The end of the laser cycle and updateLeader reset it.
   */
  public byte randomEmitterPicked = 0;
  public int blinkerTimer = 0;
  /**
   * Screen width in px. getTileX snaps x down to a multiple of it, originX is such a multiple, and
   * sprites are updated only inside originX..originX + tileSize.
   */
  public int tileSize = 128;
  /**
   * Screen height, used for visibility tests, fall damage and laser reach. getTileY uses a fixed
   * 160 instead, so relativeY and originY follow 160 px rows.
   */
  public int tileHeight = 128;
  /**
   * 0 to 2. Indexes levelStats, bestScores, messagesSeen and the Actor tables. Mode 2 adds the
   * crate, trapdoor, route and leader logic, and mode 1 turns the goal into a flag-only event.
   */
  public int mode = 2;
  /**
   * Player x and y in 8.8 fixed point. getX is offsetX >> 8, so the initial offsetY of 10 is y 0
   * with a fraction of 10/256.
   */
  public int offsetX = 0;
  public int offsetY = 10;
  public int counter = 0;
  public int respawnTimer = 0;
  /**
   * Per-frame 8.8 deltas for the ledge climb. canStandAt computes each as a third of the distance,
   * and updatePlayer adds them during the first three frames of state 10.
   */
  public int climbStepX = 0;
  public int climbStepY = 0;
  /**
   * Frames until enemies can hit again. hitHero sets it to 10, and decayTimer lowers it by one per
   * frame while canFire is false, which holds whenever this is nonzero.
   */
  public int shotCooldown = 0;
  /**
   * Frame within the current player pose. poseImage and poseStep index the pose tables with it,
   * and updatePlayer advances it once per frame.
   */
  public int stateFrame = 0;
  public int strikeCount = 0;
  public int limit = 100;
  /**
   * Player health, 0 to 100. applyDamage snaps anything below 5 to 0, and reaching 0 starts a
   * dying state; a type 4 pickup restores 50, capped at 100.
   */
  public int energy = 100;
  /**
   * Only index 5 is used here, as beam energy in 0..300. A beam costs 48, a checkpoint refills
   * 300, and the mode 2 leader pins it at 300.
   */
  public int[] counters = new int[12];
   /**
    * Rows are indexed by mode, so it must stay within 0 to 2.
    */
  public int[][] levelStats = new int[3][6];
  public int maxY;
  public int minuteFrames;
  public int probeOffsetX = 0;
  /**
   * Best levelScore per mode; updateScore raises it and persists the header when it is beaten.
   */
  public int[] bestScores = new int[3];
  /**
   * Added twice to x when climbing up out of state 24 in aiMode 0.
   */
  public int bonus = 0;
  /**
   * Attack chosen by cycleAttackMode. 1 aims and fires the beam, 2 enters the heavy attack states
   * 53 and 69, and 0 uses melee and grabs. The mode 2 leader sets it directly.
   */
  public int attackMode = 0;
  /**
   * 0 faces right and 4 faces left; the same value is the flip flag passed to drawSprite. The
   * state 28 right-key handler also accepts 1 and 5, folding them to 4 first.
   */
  public int facing = 0;
  /**
   * Current player pose; prevState keeps the one that was current before the last setState call.
   */
  public int state = 0;
  public int prevState = 0;
  /**
   * Selects the player's pose tables (frames[aiMode]) and movement rules. 0 uses turn animations
   * and the ledge search, 1 uses climbOrJump. 2 skips player movement, input, attack and damage
   * steps and makes tile 5 solid.
   */
  public int aiMode = 0;
  /**
   * In mode 2, picks between two rule sets. 0 adds crates, trapdoors and the leader; 1 fixes the
   * aim at fixedAimY and makes castRay report no hit.
   */
  public int subMode = 0;
  public int jumpsLeft = 1;
  /**
   * Running counts for the free-slot ring. queueHead counts allocations and queueTail counts
   * releases, so queueHead - queueTail is the number of live effects, at most 32; both index
   * eventOrder through & 31.
   */
  public int queueHead = 0;
  public int queueTail = 0;
  /**
   * Upward speed in 8.8 fixed point while airborne, so 1280 is 5 px per frame. updatePlayer
   * subtracts 256 per frame, down to -2048.
   */
  public int verticalSpeed = 1280;
  public int bonusTimer = 0;
  public int bombCount2 = 0;
  public int idleCounter = 0;
  /**
   * Effect slot of the live kind 1 shot, or -1. Enemies and mode 2 lasers compare their positions
   * with it to become activeSprite.
   */
  public int currentEvent = -1;
  /**
   * Top-left corner of the screen being played, kept equal to getTileX/getTileY by refreshView.
   * Every on-this-screen test uses it.
   */
  public int originX = 0;
  public int originY = 0;
  public Random random;
  /**
   * Ring of free effect slot numbers, 32 entries. Allocation reads at queueHead & 31 and release
   * writes at queueTail & 31.
   */
  public byte[] eventOrder;
   /**
    * Each row is one enemy. [1] and [2] are x and y, [3] is the frame counter, [4] is 1 once the
    * enemy is drawable, and [5] is the state switched on below. [6] and [7] are the patrol bounds,
    * [8] is the activation flag, [9] is the facing (0 or 4), [11] is a turn hint, and [12] is the
    * status, where -1 means removed.
    */
    // columns 1 and 2 hold a sprite's position, column 9 its direction
   // per-object runtime state
  public short[][] sprites;
  /**
   * Enemy inside the takedown window this frame, set by enemy states 26 and 27; -1 when there is
   * none. updateSprites clears it every frame.
   */
  public int hitEnemy;
  /**
   * Enemy close enough ahead to grab, or -1. updateSprites clears it every frame, and so does the
   * removal of that enemy.
   */
  public int grabbed;
  /**
   * Sprite the kind 1 shot will strike this frame, found by updateEnemy or by a mode 2 laser; -1
   * when there is none.
   */
  public int activeSprite;
   /**
    * updateEnemy writes indices 1 to 5 only.
    */
      // The six slots match the pre-increment and the activeIndex < 5 guard in updateCamera.
  public int[] hitList = new int[6];
  /**
   * Index of the last filled hitList entry. updateSprites sets -1, so the first pre-increment
   * writes index 0; updateCrate sets 0 for its single target.
   */
  public int activeIndex = 0;
  /**
   * Countdown of the aim. startCharge sets 5 and updateAttack lowers it to 2 while charging;
   * fireBeam sets 1 and the firing frame takes it to 0. isIdle tests for 0.
   */
  public int animStep = 0;
  /**
   * Index into hitList of the target the aim points at; up and down move it while aiming.
   */
  public int targetCursor = 0;
  /**
   * 0 none, 1 charging, 2 firing. Movement input in states 0 and 5 cancels the aim only when this
   * is neither 0 nor 2.
   */
  public int actionPhase = 0;
  /**
   * First blocked point found by the last castRay that hit. Callers copy it right after the call,
   * because the next ray overwrites it.
   */
  public int hitX = 0;
  public int hitY = 0;
  /**
   * Full delta from muzzle to target, captured on the firing frame and used to place the beam end.
   */
  public int beamStepX = 0;
  public int beamStepY = 0;
  /**
   * Vertical offset of the free aim point, -200..200 in steps of 10; startAiming resets it.
   */
  public int aimOffsetY = 0;
  /**
   * Pose tables indexed [sprite set][pose][frame]. frames holds image numbers and altFrames the px
   * moved on that frame. Sets 3 and 4 serve enemies, with 7 read as 4, and aiMode selects the
   * player's set.
   */
  public short[][][] frames;
  public short[][][] altFrames;
  /**
   * Indexed by whole degrees 0..90 and scaled by 10000. polarY reads it at the angle for the
   * vertical part; polarX and angleBetween read it at 90 minus the angle for the horizontal part.
   */
  public short[] angleTable;
  /**
   * Effect pool of 32 rows filled by enqueueEvent: kind (0 means free), direction, x and y in 8.8,
   * velocity x and y, age in frames, and sprite index.
   */
  public int[][] effects;
   /**
    * Column 1 is the spawn x that bounds the state 28 crawl to one tile column.
    */
   // per-object level data
  public short[][] objects;
  public int fallStartY = 0;
  /**
   * Each row holds two linked points, (col 0, col 1) and (col 2, col 3); updateLinks moves the
   * player between them.
   */
  public short[][] links;
  /**
   * Set by updateNoiseSensor while the player stands inside a sensor's tile.
   */
  public boolean inNoiseSensorRoom;
  public boolean finished;
  /**
   * Raised while enemy 17 or 19 plays state 20 in mode 0 with hints on. It blocks the up and side
   * keys in state 0 and also the melee takedown.
   */
  public boolean alert;
  /**
   * Set at a mode 1 goal; it lets state 0 enemies with status 7 or 8 turn into states 32 and 33.
   */
  public boolean canTransform;
  /**
   * Set by isAtGoal when a mode 1 goal is reached.
   */
  public boolean inputLocked = false;
  /**
   * Reference point for the slope from the shot to activeSprite in the kind 1 effect.
   */
  public int scrollBaseX;
  public int scrollBaseY;
  /**
   * Per sprite index: blinkState is the colour index drawn for a laser or beam line, and
   * blinkTimer is its flicker counter.
   */
  public int[] blinkState;
  public int[] blinkTimer;
  /**
   * 1024 shorts holding queued draw records of 5 shorts each, filled downward from index 1023; 204
   * records fit between two resetDrawBuffer calls.
   */
  private short[] drawBuffer;
  /**
   * Next free index in drawBuffer; queued records occupy bufferPos + 1 .. 1023.
   */
  public int bufferPos = 1023;
  /**
   * Colour parts for pulsing kind 3 lines. Only blue moves, between pulseBlueMin and pulseBlueMax.
   */
  public int pulseRed = 0;
  public int pulseGreen = 102;
  public int pulseBlue = 100;
  public int pulseBlueMin = 100;
  public int pulseBlueMax = 255;
  public byte fade = 0;
  /**
   * Set when a checkpoint is touched. The next updateRestartPoint call for a used checkpoint saves
   * and clears it.
   */
  public boolean savePending = false;
  /**
   * Frames per collectible image; updateCollectible's counter wraps at animSpeed * frames - 1.
   */
  public int animSpeed = 4;
  /**
   * Scratch values for updateBlade: the moving end, the tip 15 px ahead and the end's next
   * position. Each blade overwrites them.
   */
  public int bladeEndX;
  public int bladeEndY;
  public int bladeTipX;
  public int bladeTipY;
  public int nextBladeEndX;
  public int nextBladeEndY;
  /**
   * Frame of the two-frame hit flash that drawHitFlash shows while hitFlashOn is set.
   */
  public byte hitFlashFrame;
  /**
   * Last result of updateScore, never negative.
   */
  public int levelScore = 0;
  public boolean hitFlashOn;
  /**
   * Previous and current rollNextState pick, shared by all enemies.
   */
  public int lastRoll;
  public int roll;
  /**
   * Muzzle offsets by turret image band. Index 0 serves angles near 180 and 320..360, index 4
   * serves 260..275, and the x offset is mirrored by the turret's side.
   */
  public int[] muzzleOffsetXs = new int[] {-12, -11, -7, -5, 0};
  public int[] muzzleOffsetYs = new int[] {9, 11, 13, 16, 14};
  /**
   * Offsets picked for the current turret angle and used when its shot is queued.
   */
  public int muzzleOffsetX;
  public int muzzleOffsetY;
  /**
   * Shared blink counter for mine bases, wrapping at 20; every mine drawn advances it.
   */
  public int animTick = 0;

  /**
   * Only the renderer, the random source and the draw buffer are created here. initQueue and the
   * level data must be set up before updateFrame.
   */
  public GameScene(GameScreen screen) {
    renderer = screen;
    random = new Random();
    // 64 * 16 = 1024 shorts, so bufferPos's start value 1023 is the last element.
    drawBuffer = new short[64 * 16];
  }

  /**
   * Pose change with the fall and facing rules; setState is the raw change. Example: with
   * fallStartY 100 and y 260, entering 13 gives a 160 px drop, above 153, so 32 is entered
   * instead.
   */
  public final void enterState(int newState) {
    // States 14, 68 and 13 keep the last reference height, so a fall is measured from the last
    // other state.
    if (newState != 14 && newState != 68 && newState != 13) {
      // Every state except the three listed resets the fall reference to the current y, so a fall
      // counts from the last grounded pose.
      fallStartY = getY();
    }

    // A drop of more than tileHeight plus a fifth (128 + 25 = 153 by default) turns state 13 into
    // state 32 and plays the death sound, except in mode 1.
    if (newState == 13 && getY() - fallStartY > tileHeight + tileHeight / 5 && mode != 1) {
      newState = 32;
      renderer.soundManager.play(SoundManager.SOUND_DEATH);
    }
    if (newState == 32) {
      // For state 32, facing depends on position inside the tile: within 30 px of its right edge it
      // becomes 4 (left), within 30 px of its left edge 0 (right).
      if (getX() - getTileX() > tileSize - 30) {
        facing = 4;
      }
      if (getX() - getTileX() < 30) {
        facing = 0;
      }
    }
    // Frame 0, so the new pose starts from its first image.
    setState(newState, 0);
  }

  /**
   * Raw pose change. While the aim is active (animStep not 0), a new state outside 0, 1, 2, 3, 5,
   * 6 and 7 first ends the aim with stopAiming. While the beam is firing (actionPhase 2) such a
   * change is refused, and state and stateFrame stay as they were.
   */
  public final void setState(int newState, int value) {
    if (!isIdle() && newState != 2 && newState != 3 && newState != 0 && newState != 5 && newState != 7 && newState != 6 && newState != 1) {
      if (actionPhase == 2) {
        return;
      }
      stopAiming();
    }

    // The old pose is recorded before it is overwritten.
    prevState = state;
    state = newState;
    // value is the start frame. enterState passes 0, the walk start passes the current stateFrame,
    // and the crouch death passes 3.
    stateFrame = value;

    // States 9 and 11 each force their own upward speed; other states leave verticalSpeed as it is.
    if (newState == 9) {
      verticalSpeed = 1280;
    }
    if (newState == 11) {
      verticalSpeed = 1536;
    }
  }

  /**
   * Must run before the first updateFrame, since updateEffects reads effects. Slots 0..31 are
   * listed free in order, so the first allocation gets slot 0.
   */
  public final void initQueue() {
    effects = new int[32][8];
    eventOrder = new byte[32];
    queueHead = 0;
    queueTail = 0;
    for (int index = 0; index < 32; index++) {
      eventOrder[index] = (byte) index;
    }
  }

  /**
   * Takes a free slot from the ring and fills all eight fields, so nothing of the slot's last use
   * survives. When 32 effects are live, the request is dropped without notice.
   */
  private void enqueueEvent(
      int kind,
      int direction,
      int x,
      int y,
      int velocityX,
      int velocityY,
      int age,
      int spriteIndex) {
    // Example: after 40 allocations and 8 releases, 40 < 8 + 32 fails, so the ring is full.
    if (queueHead < queueTail + 32) {
      // & 0x1f wraps the running count into 0..31; the slot number stored at that position is
      // independent of the count.
      byte slot = eventOrder[queueHead++ & 0x1f];
      if (kind == 1) {
        // Only one kind 1 shot is tracked, so a second one would replace currentEvent.
        currentEvent = slot;
      }
      int[] event;
      (event = effects[slot])[0] = kind;
      event[1] = direction;
      event[2] = x;
      event[3] = y;
      event[4] = velocityX;
      event[5] = velocityY;
      event[6] = age;
      event[7] = spriteIndex;
    }
  }

  /**
   * Same as the full form with spriteIndex 0; only turret shots (kind 11) pass an index.
   */
  private void enqueueEvent(
      int kind,
      int direction,
      int x,
      int y,
      int velocityX,
      int velocityY,
      int age) {
    enqueueEvent(kind, direction, x, y, velocityX, velocityY, age, 0);
  }

  /**
   * Frees a slot: kind 0 makes updateEffects skip it, and its number goes back into the ring at
   * queueTail.
   */
  private void releaseEvent(int slot) {
    // Releasing the tracked shot clears currentEvent, so enemies stop testing against it.
    if (effects[slot][0] == 1) {
      currentEvent = -1;
    }
    effects[slot][0] = 0;
    eventOrder[queueTail++ & 0x1f] = (byte) slot;
  }

  /**
   * Rebuilds the free ring as initQueue does; the kind column of effects is left unchanged.
   */
  private void clearQueue() {
    queueHead = 0;
    queueTail = 0;
    for (int index = 0; index < 32; index++) {
      eventOrder[index] = (byte) index;
    }
  }

  /**
   * Moves the player through linked points. Facing right within 10 px horizontally and 60 px
   * vertically of a row's first point sends him to its second point; facing left works the other
   * way round.
   */
  private void updateLinks() {
    if (links != null) {
      for (int row = 0; row < links.length; row++) {
        // Runs once, with col 0, and reads columns 0..3 of each row through it.
        for (int col = 0; col < 1; col++) {
          if (facing == 0) {
            if (isNear(
                links[row][col],
                links[row][col + 1],
                getX(),
                getY())) {
              setXPos(links[row][col + 2]);
              setYPos(links[row][col + 3]);
              // State 12 becomes 2 by direct assignment, so prevState and stateFrame keep their
              // values.
              if (state == 12) {
                state = 2;
              }
              // The arrival height becomes the fall reference, so the move between the points is
              // not counted as a drop.
              fallStartY = getY();
            }
          } else if (isNear(
              links[row][col + 2],
              links[row][col + 3],
              getX(),
              getY())) {
            setXPos(links[row][col + 0]);
            setYPos(links[row][col + 1]);
            if (state == 12) {
              state = 2;
            }
            fallStartY = getY();
          }
        }
      }
    }
  }

  /**
   * True when the enemy's state is 22, 26, 27, 28, 30 or 31, the states reached after a hit. Such
   * enemies cannot be grabbed, stomped or taken as the shot's target, and refreshView removes them
   * on a screen change.
   */
  private boolean hasHit(int index) {
    boolean result = false;
    if (sprites[index][5] == 22 || sprites[index][5] == 30 || sprites[index][5] == 26 || sprites[index][5] == 28 || sprites[index][5] == 27 || sprites[index][5] == 31) {
      result = true;
    }
    return result;
  }

  /**
   * Returns a sprite's position as y << 16 | x, read from the columns its type uses. Most types
   * use 1 and 2, types 3, 7, 10, 13 and 21 use 2 and 3, types 5 and 8 use 4 and 5, and other types
   * give 0. Example: x 300, y 40 gives 2621740. A negative short x would spread into the upper
   * half, so coordinates must be non-negative.
   */
  private int packPosition(int index) {
    short type = sprites[index][0];
    short x = 0;
    short y = 0;


    switch (type) {
      case 0:
      case 1:
      case 6:
      case 9:
      case 14:
      case 18: {
        x = sprites[index][1];
        y = sprites[index][2];
        break;
      }
      case 2: {
        x = sprites[index][1];
        y = sprites[index][2];
        break;
      }
      case 3: {
        x = sprites[index][2];
        y = sprites[index][3];
        break;
      }
      case 5:
      case 8: {
        x = sprites[index][4];
        y = sprites[index][5];
        break;
      }
      case 7: {
        x = sprites[index][2];
        y = sprites[index][3];
        break;
      }
      case 10: {
        x = sprites[index][2];
        y = sprites[index][3];
        break;
      }
      case 13: {
        x = sprites[index][2];
        y = sprites[index][3];
        break;
      }
      case 16:{
        x = sprites[index][1];
        y = sprites[index][2];
        break;
      }
      case 19: {
        x = sprites[index][1];
        y = sprites[index][2];
        break;
      }
      case 20: {
        x = sprites[index][1];
        y = sprites[index][2];
        break;
      }
      case 21: {
        x = sprites[index][2];
        y = sprites[index][3];
        break;
      }
      case 22: {
        x = sprites[index][1];
        y = sprites[index][2];
        break;
      }
      case 25: {
        x = sprites[index][1];
        y = sprites[index][2];
        break;
      }
      case 26: {
        x = sprites[index][1];
        y = sprites[index][2];
        break;
      }
    }

    return (y << 16) | x;
  }

  /**
   * Left edge of the screen column that holds the player. Example: x 300 with tileSize 128 gives 2
   * * 128 = 256.
   */
  public final int getTileX() {
    return (getX() / tileSize) * tileSize;
  }

  /**
   * Top edge of the player's 160 px row; relativeY, the draw replay and refreshView take the row
   * from here rather than from tileHeight.
   */
  public final int getTileY() {
    if (mode != 2) {
      // Rows are 160 px high, e.g. y=350 gives 320, plus 8 unless mode is 2.
      return (getY() / 160) * 160 + 8;
    }
    return (getY() / 160) * 160;
  }

  /**
   * One game frame. Sprites run before the player, so hitList, grabbed and hitEnemy already hold
   * this frame's values when input and attacks read them. Effects run after that, so the shot sees
   * this frame's activeSprite.
   */
  public final void updateFrame() {
    // Brings originX/originY up to date before the visibility tests in updateSprites.
    refreshView(false);
    // Drops last frame's lines; every line drawn this frame is queued after this point.
    resetDrawBuffer();

    // In states 71, 70 and 32 sprites are neither updated nor drawn, and the death check below is
    // skipped as well.
    if (state != 71 && state != 70 && state != 32) {
      updateSprites();
    }

    // In AI mode 2 only effects, links and the goal check still run.
    if (aiMode != 2) {
      updatePlayer();
      updateControls();
      // Cooldown and aim are handled after input, so a key press acts in the same frame.
      decayTimer();
      updateAttack();
      if (state != 71 && state != 70 && state != 32) {
        // Damage 0 only checks whether energy already ran out this frame.
        applyDamage(0);
      }
    }

    updateEffects();
    // Runs after the player has moved, so a link reached this frame teleports at once.
    updateLinks();

    // State 64 is the arrival state, so the goal fires once. In mode 1 the state never becomes 64,
    // so the flags are set again on every frame spent inside the goal box.
    if (isAtGoal() && state != 64) {
      if (mode == 1) {
        canTransform = isFinalStage();
        sweepOn = false;
        soundOn = false;
      } else {
        // frameIndex keeps the pose the player held on arrival.
        frameIndex = state;
        // Mode 2 opens screen 25 at once; the other modes reach it when the state 64 animation
        // ends in updatePlayer.
        if (mode == 2) {
          setXPos(goalX);
          setYPos(goalY);
          renderer.setScreen(25);
        }
        if (mode != 2) {
          setXPos(goalX);
          setYPos(goalY);
        }
        enterState(64);
      }
    }

    if (state != 71 && state != 70 && state != 32) {
      // Second refresh, which picks up a goal snap or a link move made this frame.
      refreshView(false);
    }
  }

  /**
   * Wakes enemies of types 0, 1 and 14 on the current screen that are not yet activated. Each gets
   * state 0, column 8 set so this happens once, and column 4 set so it is drawn. The bounds are
   * inclusive, so a sprite exactly on a screen edge belongs to both screens.
   */
  public final void activateNearby() {
    int index = 0;
    for (; index < sprites.length; index++) {
      short type;
      if ((type = sprites[index][0]) == 0
          || type == 1
          || type == 14) {
        if (sprites[index][8] != 0) {
          continue;
        }

        int packed;
        int y = (packed = packPosition(index)) >> 16 & 0xffff;
        int x;

        if ((x = packed & 0xffff) >= originX
            && x <= originX + tileSize
            && y >= originY
            && y <= originY + tileHeight) {

          setEnemyState(index, 0);
          sprites[index][8] = 1;
          sprites[index][4] = 1;
        }
      }
    }
  }

  /**
   * Five bars 2 px wide at x 98, 102, 106, 110 and 114, each 2 px taller than the one before, with
   * their bases at y 24. Every bar gets an outline, and the frame around them spans x 96..123 and
   * y 11..27.
   */
  public final void paintMeter(Graphics graphics)
  {
      short barX = 98;
      for(byte bar = 1; bar <= 5; bar++)
      {
          // Fills noise/5 of the five bars; they turn red above 20. For example, noise=12 fills
          // two bars in yellow, and 25 or more fills all five in red.
          if(bar <= noise/5)
          {
              if(noise <= 20)
                  graphics.setColor(0xffff00);
              else
                  graphics.setColor(0xff0000);
              graphics.fillRect(barX, 24 - bar * 2, 2, bar * 2);
          }
          graphics.setColor(0xB0B0);
          graphics.drawRect(barX, 24 - bar * 2, 2, bar * 2);
          barX += 4;
      }

      graphics.setColor(0xB0B0);
      graphics.drawRect(96, 11, 27, 16);

  }

  /**
   * shotCooldown counts down only while canFire is false. With energy 0 and cooldown 0 it drops to
   * -1 and is put back to 0.
   */
  private void decayTimer() {
    if (canFire()) {
      return;
    }

    if (--shotCooldown < 0) {
      shotCooldown = 0;
    }
  }

  /**
   * Subtracts the damage and starts the dying state when energy reaches 0. Example: energy 7 hit
   * for 3 leaves 4, which snaps to 0.
   */
  private void applyDamage(int amount) {
    energy -= amount;
    if (energy <= 4) {
      energy = 0;
    }

    // Returns early unless energy just ran out; the dying states 32 and 70 are not entered twice.
    // updateFrame calls this with 0 each frame, just to check for death.
    if (aiMode == 2
        || energy > 0
        || state == 32
        || state == 70) {
      return;
    }

    // classifyPose gives 2 for states from 24 up (except 68), 1 for 5, 7, 22, 34, 43..46 and 55,
    // and 3 for 68 and 11. Kind 3 enters no dying state, so the check repeats each frame with 0
    // damage until the pose changes.
    byte kind = classifyPose(state);

    // In the duel (mode 2), subMode picks which dying state to enter, 70 or 71.
    if (mode == 2) {
      if (subMode == 0) {
        enterState(70);
      } else {
        enterState(71);
      }

      return;
    }

    if (kind == 2) {
      // State 14 is airborne. Its landing enters 13, which classifies as 0, so the next check
      // enters 32 with the death sound.
      enterState(14);
    } else if (kind == 0) {
      enterState(32);
      renderer.soundManager.play(SoundManager.SOUND_DEATH);
      // Queued effects lose their slots when the free ring is reset.
      clearQueue();
    } else if (kind == 1) {
      // setState skips enterState's facing nudge and the death sound, and frame 3 starts state 32
      // past its first three images.
      setState(32, 3);
      clearQueue();
    }
  }

  /**
   * Looks for a ledge to climb. From (x, y) it walks in the facing direction while the tile just
   * above the floor ahead is open, and a wall met within 29 px goes to canStandAt. Otherwise it
   * retries 4 px higher from the same x, while that point stays open and the total rise stays
   * within 250 px.
   */
  private boolean findClearSpot(int x, int y) {
    int dir = facing == 0 ? DIR_RIGHT : DIR_LEFT;
    int spare = 0;
    int startY = y;

    while (true) {
      int startX = x;
      int steps = 0;

      while (!isBlockedAt(x + dir, y - 1)) {
        x += dir;
        // steps++ > 30 breaks after 32 moves, which the steps < 30 test below then rejects.
        if (steps++ > 30) {
          break;
        }
      }

      if (steps < 30 && canStandAt(x, y)) {
        return true;
      }

      if (abs(startY - y) > 250) {
        return false;
      }

      x = startX;
      y -= 4;

      if (!isBlockedAt(x, y - 1)) {
        continue;
      }

      return false;
    }
  }

  /**
   * Checks a ledge at wall x. It rises while the wall ahead continues, failing once the rise
   * exceeds tileHeight above the player's feet. The spot 8 px back from the wall must be open 4 px
   * above and below, at least 5 px from the player in x or y, and on the current screen; success
   * stores the climb as three equal 8.8 steps.
   */
  private boolean canStandAt(int x, int y) {
    int dir = facing == 0 ? DIR_RIGHT : DIR_LEFT;

    while (isBlockedAt(x + dir, y - 1)) {
      if (getY() - y > tileHeight) {
        return false;
      }
      --y;
    }

    if (isBlockedAt(x - dir * 8, y - 4)) {
      return false;
    }
    if (isBlockedAt(x - dir * 8, y + 4)) {
      return false;
    }

    if (abs(getY() - y) < 5 && abs(getX() - x) < 5) {
      return false;
    }

    if (relativeX(x) < 0 || relativeX(x) > tileSize) {
      return false;
    }

    climbStepX = x;
    climbStepY = y;
    // Example: player offsetX 25600 (x 100) and ledge x 112 give (28672 - 25600) / 3 = 1024, which
    // is 4 px per frame over the three climb frames.
    climbStepX = ((climbStepX << 8) - offsetX) / 3;
    // The y target is 36 px below the found height, (y + 36) << 8, because the shift binds after
    // the addition.
    climbStepY = ((climbStepY + 36 << 8) - offsetY) / 3;

    return true;
  }

  /* Handles all keyboard input */
  private void updateControls() {
    final int dir = facing == 0 ? DIR_RIGHT : DIR_LEFT;
    // Mode 2 with sprites[7][4] set ignores every key. The kind 25 effect sets that flag once
    // sprites[7][3] reaches 4.
    if (mode == 2 && sprites[7][4] == 1) {
      return;
    }

    // While aiming, up and down move the target cursor before the pose keys are read below.
    if (!isIdle()) {
      if (renderer.isUpPressed()) {
        // With no targets, up and down scroll aimOffsetY instead, in steps of 10 within -200..200.
        if (activeIndex <= 0) {
          if (aimOffsetY > -200) {
            aimOffsetY -= 10;
          }
          return;
        }

        // targetCursor cycles through 0..activeIndex inclusive and wraps around; activeIndex must stay
        // below hitList's length of 6.
        if (targetCursor > 0) {
          targetCursor--;
        } else {
          targetCursor = activeIndex;
        }

        // In mode 2 sub-mode 0 the cursor also sets selectedIndex to the chosen hitList entry.
        if (mode == 2 && subMode == 0) {
          selectedIndex = hitList[targetCursor];
        }

        // Each cursor move restarts the charge at animStep 5.
        startCharge();
        renderer.requestRepaint();
      }

      if (renderer.isDownPressed()) {
        if (activeIndex <= 0) {
          if (aimOffsetY < 200) {
            aimOffsetY += 10;
          }
          return;
        }

        if (targetCursor < activeIndex) {
          targetCursor++;
        } else {
          targetCursor = 0;
        }

        startCharge();

        if (mode == 2 && subMode == 0) {
          selectedIndex = hitList[targetCursor];
        }

        renderer.requestRepaint();
      }
    }

    // Walking with a key pressed against the facing turns the player. aiMode 0 switches to turn
    // state 1 by plain assignment, which keeps stateFrame; other aiModes flip facing at once and
    // keep walking.
    if (2 == state || 3 == state) {
      if (renderer.isLeftPressed()) {
        if (facing == 0) {
          if (aiMode == 0) {
            state = 1;
            return;
          }
          facing = 4;
        }
      } else if (renderer.isRightPressed() && facing == 4) {
        if (aiMode == 0) {
          state = 1;
          return;
        }
        facing = 0;
      }
    } else if (0 == state) {
      if (renderer.isAttackModeKeyHeld()) {
        cycleAttackMode();
      }

      if (renderer.isUpPressed()) {
        // Up does nothing in mode 2.
        if (mode == 2) {
          return;
        }
        // In mode 0 with hints on, an active guard alert locks the up key, and the same check
        // below locks left and right.
        if (mode == 0 && alert && renderer.hintsOn == 1) {
          return;
        }

        if (aiMode == 0) {
          if (actionPhase != 0 && actionPhase != 2) {
            stopAiming();
          }

          // 36 px above the feet must be open for any climb or jump.
          if (!isBlockedAt(getX(), getY() - 36)) {
            // A ledge within reach starts the climb state 10. Without one, the short jump state 9
            // needs the spot 12 px ahead and 44 px up to be open.
            if (findClearSpot(getX(), getY())) {
              if (state != 12 && state != 10) {
                enterState(10);
                return;
              }
            } else if (
                !isBlockedAt(getX() + dir * 12, getY() - 36 - 8)
                    && state != 11
                    && state != 9
                    && state != 10) {
              enterState(9);
              // Set after enterState, so it replaces the 1280 that setState gives state 9: 6 px
              // per frame instead of 5.
              verticalSpeed = 1536;
              return;
            }
          }
        } else if (
            !isBlockedAt(getX(), getY() - 36)
                && state != 11
                && state != 9
                && state != 10) {
          climbOrJump();
          return;
        }
      } else if (renderer.isLeftPressed()) {
        if (mode == 0 && alert && renderer.hintsOn == 1) {
          return;
        }
        if (actionPhase != 0 && actionPhase != 2) {
          stopAiming();
        }

        // Pressing against the facing turns the player. aiMode 0 plays turn state 1, whose end
        // flips facing in updatePlayer; other aiModes flip at once and shift x by 6 px.
        if (facing != 4) {
          if (aiMode == 0) {
            enterState(1);
          } else {
            facing = 4;
            addXOffset(6);
          }
          renderer.requestRepaint();
          return;
        }

        // Already facing left: start walking and carry stateFrame into state 2.
        if (state != 2) {
          setState(2, stateFrame);
          return;
        }
      } else if (renderer.isRightPressed()) {
        if (mode == 0 && alert && renderer.hintsOn == 1) {
          return;
        }
        if (actionPhase != 0 && actionPhase != 2) {
          stopAiming();
        }

        if (facing != 0) {
          if (aiMode == 0) {
            enterState(1);
          } else {
            facing = 0;
            addXOffset(-6);
          }
          renderer.requestRepaint();
          return;
        }

        if (state != 2) {
          setState(2, stateFrame);
          return;
        }
      } else if (renderer.isDownPressed()) {
        if (actionPhase != 0 && actionPhase != 2) {
          stopAiming();
        }
        enterState(4);
        renderer.requestRepaint();
        return;
      } else if (renderer.isConfirmPressed()) {
        // Confirm: a grab comes first. An enemy of type 0, 1 or 14 that updateEnemy marked as
        // grabbed and that lies within 22 px gets its pose from chooseAction.
        int grabbedNow = 0;
        if (grabbed != -1
            && Math.abs(getX() - sprites[grabbed][1]) <= 22
            && (sprites[grabbed][0] == 1
                || sprites[grabbed][0] == 0
                || sprites[grabbed][0] == 14)) {
          grabbedNow = 1;
          enterState(chooseAction(grabbed));
        }

        // Without a grab, attackMode picks the beam (1) or the heavy attack (2); 0 falls through
        // to the melee branch below.
        if (attackMode != 0 && grabbedNow == 0) {
          if (attackMode == 1 && aiMode == 0) {
            if (!isBlockedAt(
                getX() + (facing == 0 ? 8 : -8),
                (offsetY >> 8) - 8)) {
              if (actionPhase == 0 && isIdle()) {
                // The first press starts charging, and a press during the charge fires.
                startAiming();
              } else if (actionPhase == 1) {
                fireBeam();
              }
              // An enemy in the takedown window is also finished off: it enters state 34 while the
              // player enters 31.
              if (hitEnemy > -1 && aiMode == 0) {
                setEnemyState(hitEnemy, 34);
                enterState(31);
              }
            }
          } else if (attackMode == 2 && aiMode == 0) {
            // The heavy attack needs the points 8, 16 and 24 px ahead to be open at that height.
            if (!isBlockedAt(
                    getX() + (facing == 0 ? 8 : -8),
                    (offsetY >> 8) - 8)
                && !isBlockedAt(
                    getX() + (facing == 0 ? 16 : -16),
                    (offsetY >> 8) - 8)
                && !isBlockedAt(
                    getX() + (facing == 0 ? 24 : -24),
                    (offsetY >> 8) - 8)
                && !hurt) {
              enterState(53);
              renderer.soundManager.play(SoundManager.SOUND_SHOT);
            }
            if (hitEnemy > -1 && aiMode == 0) {
              setEnemyState(hitEnemy, 34);
              enterState(31);
              renderer.soundManager.play(SoundManager.SOUND_STRIKE);
            }
          }
        } else if (!isBlockedAt(
                getX() + (facing == 0 ? 8 : -8), (offsetY >> 8) - 8)
            && !isBlockedAt(getX() + (facing == 0 ? 16 : -16), (offsetY >> 8) - 8)
            && !isBlockedAt(getX()+ (facing == 0 ? 24 : -24), (offsetY >> 8) - 8)) {
          if (hitEnemy > -1) {
            // The takedown needs aiMode 0 and no alert, and while dead is set it works only with
            // hints off.
            if (aiMode == 0
                && (!dead || renderer.hintsOn == 0)
                && !alert) {
              setEnemyState(hitEnemy, 34);
              enterState(31);
              renderer.soundManager.play(SoundManager.SOUND_STRIKE);
            }
          } else {
            // With no enemy in the window, the strike pose comes from chooseAction, which also
            // handles grabbed == -1.
            enterState(chooseAction(grabbed));
            if (grabbed != -1) {
              // The grabbed enemy is then pushed to the spacing the pose needs, in the facing
              // direction. Example: player at 100 facing right, enemy at 110, pose 15: 10 < 18, so
              // the enemy moves 8 px to 118.
              int spriteX = sprites[grabbed][1];
              int offsetSnapshot = offsetX;

              // Pose 18 in aiMode 0 pulls a far enemy in to 15 px: an enemy at 130 with the player
              // at 100 ends at 115.
              if (state == 18) {
                if (aiMode == 0
                    && Math.abs((offsetSnapshot >> 8) - spriteX) > 15) {
                  spriteX
                      -= dir
                          * (Math.abs((offsetSnapshot >> 8) - spriteX) - 15);
                }
              } else if (state == 15) {
                if (Math.abs((offsetSnapshot >> 8) - spriteX) < 18) {
                  spriteX
                      += dir
                          * (18 - Math.abs((offsetSnapshot >> 8) - spriteX));
                }
              } else if (state == 17) {
                if (Math.abs((offsetSnapshot >> 8) - spriteX) < 19) {
                  spriteX
                      += dir
                          * (19 - Math.abs((offsetSnapshot >> 8) - spriteX));
                }
              } else if (state == 16) {
                if (Math.abs((offsetSnapshot >> 8) - spriteX) < 18) {
                  spriteX
                      += dir
                          * (18 - Math.abs((offsetSnapshot >> 8) - spriteX));
                }
              } else if (state == 19) {
                // Pose 19 moves a close enemy toward the player instead: at 110 with the player at
                // 100 it goes to 101.
                if (Math.abs((offsetSnapshot >> 8) - spriteX) < 19) {
                  spriteX
                      -= dir
                          * (19 - Math.abs((offsetSnapshot >> 8) - spriteX));
                }
              } else if (state == 20) {
                if (Math.abs((offsetSnapshot >> 8) - spriteX) < 19) {
                  spriteX
                      += dir
                          * (19 - Math.abs((offsetSnapshot >> 8) - spriteX));
                }
              } else if (state == 21
                  && Math.abs((offsetSnapshot >> 8) - spriteX) < 19) {
                spriteX
                    += dir
                        * (19
                            - Math.abs((offsetSnapshot >> 8) - spriteX));
              }

              // The nudged x is written back once, after whichever pose rule applied.
              sprites[grabbed][1] = (short) spriteX;
            }
          }
        }

        renderer.requestRepaint();
        return;
      }
    } else if (5 == state) {
      if (renderer.isUpPressed()) {
        enterState(8);
        renderer.requestRepaint();
      } else if (renderer.isLeftPressed()) {
        if (actionPhase != 0 && actionPhase != 2) {
          stopAiming();
        }
        if (facing == 4) {
          if (state != 7) {
            enterState(7);
          }
        } else if (aiMode == 0) {
          enterState(6);
        } else {
          facing = 4;
        }
        renderer.requestRepaint();
      } else if (renderer.isRightPressed()) {
        if (actionPhase != 0 && actionPhase != 2) {
          stopAiming();
        }
        if (facing == 0) {
          if (state != 7) {
            enterState(7);
          }
        } else if (aiMode == 0) {
          enterState(6);
        } else {
          facing = 0;
        }
        renderer.requestRepaint();
      }

      // Confirm while crouching fires the beam as when standing, enters the heavy attack state 69,
      // or enters the crouched strike 22 when 24 px ahead are clear.
      if (renderer.isConfirmPressed()) {
        if (attackMode == 1 && aiMode == 0) {
          if (actionPhase == 0 && isIdle()) {
            startAiming();
          } else if (actionPhase == 1) {
            fireBeam();
          }
        } else if (attackMode == 2 && aiMode == 0) {
          if (!hurt) {
            enterState(69);
          }
        } else if (
            attackMode == 0
                && !isBlockedAt(
                    getX() + (facing == 0 ? 8 : -8),
                    (offsetY >> 8) - 8)
                && !isBlockedAt(
                    getX() + (facing == 0 ? 16 : -16),
                    (offsetY >> 8) - 8)
                && !isBlockedAt(
                    getX() + (facing == 0 ? 24 : -24),
                    (offsetY >> 8) - 8)
                && state != 22) {
          enterState(22);
        }

        renderer.requestRepaint();
      }

      // The attack key is read after the other keys here and ends the handler.
      if (renderer.isAttackModeKeyHeld()) {
        cycleAttackMode();
        return;
      }
    } else if (28 == state) {
      if (renderer.isAttackModeKeyHeld()) {
        cycleAttackMode();
      }
      if (renderer.isUpPressed()) {
        enterState(29);
      }
      if (renderer.isDownPressed()) {
        enterState(30);
      }

      if (renderer.isLeftPressed()) {
        if (facing == 0) {
          facing = 4;
          if (aiMode == 1) {
            enterState(10);
          } else {
            enterState(11);
          }
        }
        renderer.requestRepaint();
      }

      if (renderer.isRightPressed()) {
        // Facing values 5 and 1 are folded to 4 first, so the right key flips them as well.
        if (facing == 5 || facing == 1) {
          facing = 4;
        }
        if (facing == 4) {
          facing = 0;

          if (aiMode == 1) {
            enterState(10);
          } else {
            enterState(11);
          }
        }
        renderer.requestRepaint();
        return;
      }
    } else if (24 == state) {
      if (renderer.isAttackModeKeyHeld()) {
        cycleAttackMode();
      }
      if (renderer.isDownPressed()) {
        enterState(68);
        renderer.requestRepaint();
      }

      if (renderer.isUpPressed()) {
        addYOffset(-36);

        if (aiMode == 0) {
          addXOffset(bonus << 1);
        }
        enterState(27);
        renderer.requestRepaint();
      }
    }
  }

  /**
   * Three lines in colour 0 around (x, y): a horizontal bar size px below the point's 10 px line,
   * and two slanted strokes pushed out by size on each side. The marker closes in as the charge
   * counts down.
   */
  private void drawMarker(int x, int y, int size) {
    drawQueued(x - 15, y + 10 + size, x + 15, y + 10 + size, 0);
    drawQueued(x - 15 - size, y + 10, x - size, y - 10, 0);
    drawQueued(x + size, y - 10, x + 15 + size, y + 10, 0);
  }

  /**
   * Adds beam energy, capped at 300.
   */
  private void addEnergy(int amount) {
    counters[5] += amount;

    if (counters[5] > 300) {
      counters[5] = 300;
    }
  }

  /**
   * Takes beam energy away, with a floor of 0.
   */
  public final void useEnergy(int amount) {
    counters[5] -= amount;

    if (counters[5] < 0) {
      counters[5] = 0;
    }

    // Running out of energy turns sound off and, in AI mode 0, switches attackMode to 2.
    if (counters[5] == 0) {
      soundOn = false;
    }

    if (counters[5] == 0 && aiMode == 0) {
      attackMode = 2;
    }
  }

    /**
     * Enemy states 11 to 17. A target in one of them is aimed 18 px above its feet instead of 25,
     * and a beam or shot hit sends it to 17 instead of 22.
     */
    private static boolean isWaterType(int type) {
        return type >= 11 && type <= 17;
    }

    /**
     * Draws the aim and resolves the beam each frame. The muzzle position depends on the player's
     * pose. The target is hitList[targetCursor] when a target was registered this frame, otherwise
     * a point a screen width ahead.
     */
    private void updateAttack() {
        // Poses other than 0, 1, 5 and 6 skip the whole aim and leave animStep where it was.
        if (isBusy()) {
            return;
        }
        if (mode == 2 && subMode == 0 && activeIndex == -1) {
            return;
        }
        int onTarget = 0;
        // Example: crouching (not state 0) and facing left at x 100, y 200 puts the muzzle at 96,
        // 174.
        int fromX = getX() + (state == 0 ? facing == 0 ? 7 : -7 : facing == 0 ? 4 : -4);
        int fromY = getY() - (state == 0 ? 35 : 26);
        int toX;
        int toY;
        if (activeIndex > -1) {
            onTarget = 1;
            // In mode 2 an entry above 6 is replaced by row 4 before use.
            if (mode == 2 && hitList[targetCursor] > 6) {
                hitList[targetCursor] = 4;
            }
            // position is packed as y << 16 | x
            int packed = packPosition(hitList[targetCursor]);
            toX = packed & 0xffff;
            toY = packed >> 16 & 0xffff;
            // Non-enemy targets use their packed position, and types 6 and 22 are aimed 16 and 30
            // px higher. Enemies are aimed 18 or 25 px above their feet.
            if (sprites[hitList[targetCursor]][0] != 1 && sprites[hitList[targetCursor]][0] != 14 && sprites[hitList[targetCursor]][0] != 0) {
                if (sprites[hitList[targetCursor]][0] == 6) {
                    toX = sprites[hitList[targetCursor]][1];
                    toY = sprites[hitList[targetCursor]][2] - 16;
                } else if (sprites[hitList[targetCursor]][0] == 22) {
                    toX = sprites[hitList[targetCursor]][1];
                    toY = sprites[hitList[targetCursor]][2] - 30;
                }
            } else if (isWaterType(sprites[hitList[targetCursor]][5])) {
                toX = sprites[hitList[targetCursor]][1];
                toY = sprites[hitList[targetCursor]][2] - 18;
            } else {
                toX = sprites[hitList[targetCursor]][1];
                toY = sprites[hitList[targetCursor]][2] - 25;
            }
        } else {
            toY = fromY + aimOffsetY;
            int dir = facing == 0 ? DIR_RIGHT : DIR_LEFT;
            toX = fromX + tileSize * dir;
            if (relativeX(toX) < 0) {
                toX = getTileX();
            }
            if (relativeX(toX) > tileSize) {
                toX = getTileX() + tileSize;
            }
        }
        // Only the free aim is cut short at the first solid tile, with hitX/hitY as the new end
        // point.
        if (onTarget == 0 && castRay(fromX, fromY, toX, toY, 1)) {
            toX = hitX;
            toY = hitY;
        }
        // Marker spread: animStep 5 gives 3, shrinking to 0 when the charge stops at 2, and 0
        // while firing.
        int phaseOffset = animStep - 2;
        if (actionPhase == 2) {
            phaseOffset = 0;
        }
        if (mode == 2 && subMode == 1) {
            // Mode 2 sub-mode 1 always aims at fixedAimY.
            toY = this.fixedAimY;
        }
        switch (actionPhase) {
            case 1:
                // In the turn states 1 and 6 a filled circle replaces the aim lines. Record kind 5
                // takes its size from x1: 7710 >> 8 = 30 wide and 7710 & 0xff = 30 high. The
                // circle is centred at the muzzle x, halfway down to the target y.
                if (1 != state && 6 != state) {
                    if (animStep > 2) {
                        animStep--;
                    }
                    if (mode != 2 || subMode != 1) {
                        drawMarker(toX, toY, phaseOffset);
                    }
                    drawQueued(toX, toY, fromX, fromY, 0);
                    drawQueued(toX, toY - 3, fromX, fromY, 0);
                    drawQueued(toX, toY + 3, fromX, fromY, 0);
                    return;
                }
                if (strikeCount < 2) {
                    queueAndDraw(7710, 360, fromX, (toY + fromY) / 2, 5);
                }
                return;
            case 2: {
                GameScene target;
                int lineX;
                int lineY;
                int lineFromX;
                int lineFromY;
                int lineMode;
                // Mode 2 sub-mode 1 draws the whole line, switching to colour 1 on two of every
                // eight animStep values.
                if (mode == 2 && subMode == 1) {
                    target = this;
                    lineX = toX;
                    lineY = toY;
                    lineFromX = fromX;
                    lineFromY = fromY;
                    lineMode = animStep % 8 < 2 ? 1 : 0;
                } else {
                    drawQueued(toX, toY, fromX, fromY, 0);
                    // fireBeam set animStep to 1, so this captures the delta on the firing frame.
                    if (animStep == 1) {
                        // beamStepX and beamStepY hold the per-step delta for phase 2. They are written
                        // only when animStep is 1.
                        beamStepX = toX - fromX;
                        beamStepY = toY - fromY;
                    }
                    // progress is 2 - animStep. When animStep is 1 the step (beamStepX, beamStepY) equals
                    // the full delta, so the line ends exactly at the target; e.g. from 10 to 50
                    // gives beamStepX 40 and lineX 10 + 1*40 = 50.
                    int progress = 2 - animStep;
                    target = this;
                    lineX = fromX + progress * beamStepX;
                    lineY = fromY + progress * beamStepY;
                    lineFromX = fromX;
                    lineFromY = fromY;
                    lineMode = 1;
                }
                target.drawQueued(lineX, lineY, lineFromX, lineFromY, lineMode);
                // The firing frame takes animStep from 1 to 0, which ends both the beam and the
                // aim.
                animStep--;
                if (animStep == 0) {
                    actionPhase = 0;
                    if (onTarget != 0) {
                        // On a registered target, a non-enemy gets applyEvent for its type. An
                        // enemy is knocked into state 17 or 22, and a kind 6 spark is queued at
                        // the hit point.
                        if (sprites[hitList[targetCursor]][0] != 1 && sprites[hitList[targetCursor]][0] != 14 && sprites[hitList[targetCursor]][0] != 0) {
                            applyEvent(sprites[hitList[targetCursor]][0], hitList[targetCursor]);
                            break;
                        }
                        if (isWaterType(sprites[hitList[targetCursor]][5])) {
                            setEnemyState(hitList[targetCursor], 17);
                        } else {
                            setEnemyState(hitList[targetCursor], 22);
                        }
                        // The spark position is converted to 8.8, as effects expect.
                        enqueueEvent(6, 0, toX << 8, toY << 8, 0, 0, 0);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Enemy states below 19, other than 17, count as on the ground for shot reactions.
     */
    private boolean isGroundSprite(int index) {
        return sprites[index][5] < 19 && sprites[index][5] != 17;
    }
    /**
     * States 0..18 except 17 let an enemy be added to hitList.
     */
    private static boolean isAimableState(int type) {
        return type >= 0 && type < 19 && type != 17;
    }
    private static boolean isFiringState(int type) {
        return type >= 8 && type <= 11;
    }
    private static boolean isCollidable(int type) {
        return type < 19 && type != 17;
    }
    private boolean isNearEdge() {
        boolean ret = false;
        if((sprites[grabbed][1] - 60 < getTileX() && sprites[grabbed][9] == 0) || (sprites[grabbed][1] + 60 > getTileX() + tileSize && sprites[grabbed][9] == 4)) {
            ret = true;
        } 
        return ret;
    }
    private int getStrikeValue() {
        int ret = 0;
        switch (state) {
        case 15: {
            ret = 1;
            break;
        }
        case 16: {
            ret = 1;
            break;
        }
        case 17: {
            ret = 1;
            break;
        }
        case 18: {
            ret = 1;
            break;
        }
        case 19: {
            ret = 1;
            break;
        }
        case 20: {
            ret = 1;
            break;
        }
        case 21: {
            ret = 1;
            break;
        }
        default: {
            break;
        }
    }
    return ret;
    }
    
    private static boolean isCombatType(int type) {
        return (type >= 15 && type <= 22) || type == 76;
    }

    private void cycleAttackMode() {
        if(mode == 2) return;
        int searching = 1;
        // A single pass: searching is cleared before the continue, so the loop exits either way.
        // Only attackMode 0 or 2 refreshes the view.
        while (searching != 0) {
            if (messageId < 61 && renderer.hintsOn == 1 && mode == 0) return;
            ++attackMode;
            searching = 0;
            if(aiMode == 0) {
                // attackMode cycles 0..2; state 1 is skipped while counters[5] is below 48.
                if (attackMode == 1 && counters[5] < 48) {
                    ++attackMode;
                }
                if (messageId > 61 && messageId < 63 && renderer.hintsOn == 1 && mode == 0) {
                    attackMode = attackMode > 1 ? 0 : 1;
                }
                if(attackMode > 2) {
                    attackMode = 0;
                }
                if (attackMode != 0 && attackMode != 2) {
                    continue;
                }
                refreshView(false);
            }
        }
        this.hasJumped = false;
        this.renderer.requestRepaint();
    }

    private void updateEffects() {
        for (int slot = 0; slot < 32; ++slot) {
            int[] fx;
            if ((fx = this.effects[slot])[0] != 0) {
                switch (fx[0]) {
                    case 25: {
                        if (fx[6] > 4) {
                            this.releaseEvent(slot);
                        }
                        else {
                            if (fx[6] >= 2) {
                                this.renderer.drawSprite(fx[2] >> 8, (fx[3] >> 8) + 25, 63, 6, 0);
                            }
                            else {
                                this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 62 + fx[6] / 2, 6, 0);
                            }
                            ++fx[6];
                            if (fx[6] % 2 == 0 && fx[6] <= 2) {
                                fx[3] += 45 * 256;
                            }
                        }
                        if (this.inHitZone(fx[2] >> 8, fx[3] >> 8) && fx[6] == 4) {
                            if (this.sprites[7][3] < 4) {
                                ++this.sprites[7][3];
                                this.sprites[7][4] = 0;
                                break;
                            }
                            this.sprites[7][4] = 1;
                            break;
                        }
                        break;
                    }
                    case 18: {
                        if (fx[6] > 1) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 45, 6, fx[1]);
                        ++fx[6];
                        break;
                    }
                    case 21:
                    case 22: {
                        if (fx[6] > 1) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 44, 6, fx[1]);
                        ++fx[6];
                        break;
                    }
                    case 9: {
                        if (fx[6] > 10) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] - 8 >> 8, 3 + fx[6] / 2, 6, 0);
                        ++fx[6];
                        break;
                    }
                    case 19: {
                        if (fx[6] > 1) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 46 + fx[6], 6, (fx[1] == 1) ? 0 : 4);
                        ++fx[6];
                        break;
                    }
                    case 17: {
                        if (fx[6] > 2) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 41 + fx[6], 6, (fx[1] == 1) ? 0 : 4);
                        ++fx[6];
                        break;
                    }
                    case 16: {
                        if (fx[6] > 1) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, (fx[3] >> 8) + 6, 14, 6, 0);
                        ++fx[6];
                        break;
                    }
                    case 6: {
                        if (fx[6] > 0) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 16 + fx[6], 6, 0);
                        ++fx[6];
                        break;
                    }
                    case 3: {
                        this.drawQueued(fx[2] >> 8, fx[3] >> 8, (fx[2] >> 8) + (fx[4] >> 9), (fx[3] >> 8) + (fx[5] >> 9), 0);
                        fx[2] += fx[4];
                        fx[3] += fx[5];
                        ++fx[6];
                        if (fx[6] >= 4) {
                            this.releaseEvent(slot);
                            break;
                        }
                        break;
                    }
                    case 2:
                    case 4: {
                        if (fx[6] >= 6) {
                            this.releaseEvent(slot);
                        }
                        else {
                            this.renderer.drawSprite(fx[2] >> 8, (fx[3] >> 8) - 12, fx[6] / 2, 6, 0);
                            ++fx[6];
                        }
                        if (fx[6] == 6 && this.overlapsPlayer(fx[2] >> 8, fx[3] >> 8, 19, 30)) {
                            this.applyDamage(30);
                            break;
                        }
                        break;
                    }
                    case 24:
                    case 26: {
                        if (fx[6] > 5 * ((fx[0] == 24) ? 3 : 1)) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 3 + fx[6] / ((fx[0] == 24) ? 3 : 1), 6, (fx[1] == 1) ? 0 : 4);
                        ++fx[6];
                        break;
                    }
                    case 23: {
                        if (fx[6] > 6) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 81 + fx[6] / 3, 6, (fx[1] == 1) ? 0 : 4);
                        ++fx[6];
                        break;
                    }
                    case 11: {
                        fx[2] += this.polarX((this.mode == 2 && this.subMode == 0) ? 1792 : 3840, this.sprites[fx[7]][6]);
                        fx[3] += this.polarY((this.mode == 2 && this.subMode == 0) ? 1792 : 3840, this.sprites[fx[7]][6]);
                        if (this.shotHitsHero(fx[2] >> 8, fx[3] >> 8)) {
                            this.releaseEvent(slot);
                            if (this.mode == 2 && this.subMode == 1 && this.state == 0) {
                                this.hitFlashFrame = 0;
                                this.hitFlashOn = true;
                            }
                        }
                        else {
                            this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 14, 6, 0);
                        }
                        if (!this.isBlockedAt(fx[2] + fx[4] / 8 >> 8, fx[3] >> 8)) {
                            fx[2] += fx[4] / 8;
                            break;
                        }
                        this.enqueueEvent(6, this.facing, fx[2], fx[3] - 512, 0, 0, 0);
                        this.releaseEvent(slot);
                        break;
                    }
                    case 1: {
                        fx[4] = (fx[1] == 0) ? fx[4] : -fx[4];
                        final int trailOffset = (fx[1] == 0) ? 10 : -10;
                        if (fx[6] > 1) {
                            this.renderer.drawSprite(fx[2] - (fx[4] - (trailOffset << 8)) >> 8, fx[3] >> 8, 24, 6, 0);
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 23, 6, 0);
                        ++fx[6];
                        for (int step = 0; step <= abs(fx[4] >> 8) / 8; ++step) {
                            if (this.activeSprite > -1) {
                                int dist = this.sprites[this.activeSprite][1] - this.scrollBaseX;
                                int slope = (this.sprites[this.activeSprite][2] - this.scrollBaseY << 8) / (dist == 0 ? 1 : abs(dist));
                                int reaction = abs(slope) < 4 ? 11 : slope > 1 ? 12 : 13;
                                if (this.sprites[this.activeSprite][0] != 1 && this.sprites[this.activeSprite][0] != 14
                                        && this.sprites[this.activeSprite][0] != 0) {
                                    if (this.mode == 2 && this.subMode == 0) {
                                        if (this.sprites[this.activeSprite][0] == 5
                                                && this.sprites[this.activeSprite][10] == 1 && this.facing == 0
                                                && this.state == 5 && this.activeSprite == 18) {
                                            this.applyEvent(this.sprites[this.activeSprite][0], this.activeSprite);
                                            // slot runs up to 31 while emitterTimers holds 20
                                            // entries, so only slots below 18 clear an entry.
                                            if (slot < 18) {
                                                this.emitterTimers[slot] = 0;
                                            }
                                        } else if (this.sprites[this.activeSprite][0] == 5
                                                && this.sprites[this.activeSprite][10] == 1 && this.facing == 4
                                                && this.state == 0 && this.activeSprite == 17) {
                                            this.applyEvent(this.sprites[this.activeSprite][0], this.activeSprite);
                                            if (slot < 18) {
                                                this.emitterTimers[slot] = 0;
                                            }
                                        }
                                    } else {
                                        this.applyEvent(this.sprites[this.activeSprite][0], this.activeSprite);
                                    }
                                } else if ((this.facing == 0 && this.sprites[this.activeSprite][9] == 4 && dist > 0
                                        || this.facing == 4 && this.sprites[this.activeSprite][9] == 0 && dist < 0)
                                        && this.sprites[this.activeSprite][12] == 0 && this.state != 69
                                        && this.state != 5) {
                                    this.setEnemyState(this.activeSprite, reaction);
                                } else if (isWaterType(this.sprites[this.activeSprite][5])) {
                                    if (isGroundSprite(this.activeSprite)) {
                                        this.setEnemyState(this.activeSprite, 17);
                                    }
                                } else if (isGroundSprite(this.activeSprite)
                                        && (this.facing == 4 && dist < 0 || this.facing == 0 && dist > 0)) {
                                    this.setEnemyState(this.activeSprite, 22);
                                }
                            }
                            if (this.isBlockedAt(fx[2] + fx[4] / 8 >> 8, fx[3] >> 8)) {
                                hasJumped = false;
                                enqueueEvent(6, facing, fx[2], fx[3], 0, 0, 0);
                                this.releaseEvent(slot);
                                break;
                            }
                            fx[2] += fx[4] / 8;
                        }
                        fx[4] = abs(fx[4]);
                        int x = fx[2] >> 8;
                        int y = fx[3] >> 8;
                        if (this.relativeX(x) < 0 || this.relativeX(x) > this.tileSize) {
                            hasJumped = false;
                            this.releaseEvent(slot);
                        }
                        if (this.relativeY(y) < 0 || this.relativeY(y) > this.tileHeight) {
                            hasJumped = false;
                            this.releaseEvent(slot);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    private static boolean isNear(int x, int y, int x2, int y2) {
        if (abs(x - x2) > 10) {
            return false;
        }
        if (abs(y - y2) > 60) {
            return false;
        }
        return true;
    }
    
    /**
     * True only when mode is 1.
     */
    private boolean isFinalStage() {
        boolean ret = false;
        switch (mode) {
            case 1: {
                ret = true;
                break;
            }
            default: {
                break;
            }
    }
    return ret;
    
    }

    public final boolean isAtGoal() {
        boolean ret = false;
        // goalX/goalY act as the goal point. Mode 1 accepts a 40 px box around it and
        // sets inputLocked. Otherwise x starts 16 px left and y must not pass below goalY.
        if (getX() >= goalX - 20 && getX() < goalX + 20 && getY() > goalY - 20 && getY() <= goalY + 20 && mode == 1) {
            inputLocked = true;
            ret = true;
        } else if (getX() >= goalX - 16 && getX() < goalX + 20 && getY() > goalY - 20 && getY() <= goalY) {
            ret = true;
        }
        return ret;
    }

    public final void updateDoors() {
        for (int index = 0; index < sprites.length; index++) {
            if (sprites[index][0] == 26) {
                int packed = packPosition(index);
                int y = packed >> 16 & 0xffff;
                int x = packed & 0xffff;
                if (x >= originX && x <= originX + tileSize && y >= originY && y <= originY + tileHeight) {
                    updateDoor(index);
                }
            }
        }
    }

    private void updateSprites() {
        this.activeSprite = -1;
        this.activeIndex = -1;
        this.grabbed = -1;
        this.hitEnemy = -1;
        if (70 == this.state) {
            return;
        }
        if (this.sprites == null) {
            return;
        }
        boolean interacted = false;
        for (int i = 0; i < this.sprites.length; ++i) {
            final int pair = this.packPosition(i);
            final short type = this.sprites[i][0];
            final int y = pair >> 16 & 0xFFFF;
            final int x = pair & 0xFFFF;
            if (type == 19 || (this.mode == 2 && this.subMode == 0) || this.sprites[i][12] == 6 || type == 2 || (x >= this.originX && x <= this.originX + this.tileSize && y >= this.originY && y <= this.originY + this.tileHeight)) {
                switch (type) {
                    case 0: {
                        if (this.aiMode != 2) {
                            this.updateEnemy(i, 0);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.aiMode != 2) {
                            this.updateEnemy(i, 1);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.updateMine(i);
                        break;
                    }
                    case 3: {
                        this.updateCamera(i);
                        break;
                    }
                    case 5: {
                        this.updateLaser(i);
                        break;
                    }
                    case 6: {
                        this.updateTileDoor(i);
                        break;
                    }
                    case 7: {
                        this.updateTurret(i);
                        break;
                    }
                    case 8: {
                        this.updateBeam(i);
                        break;
                    }
                    case 9: {
                        this.updateCollectible(i);
                        break;
                    }
                    case 10: {
                        this.updateBlade(i);
                        break;
                    }
                    case 13: {
                        this.updateNoiseSensor(i);
                        break;
                    }
                    case 14: {
                        if (this.aiMode != 2) {
                            this.updateEnemy(i, 14);
                        }
                        break;
                    }
                    case 16: {
                        this.updateRestartPoint(i);
                        break;
                    }
                    case 18: {
                        if (!interacted && this.tryInteract(i)) {
                            interacted = true;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (this.mode == 2 && this.subMode == 0) {
                            this.updateCrate(i);
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.mode == 2 && this.subMode == 0) {
                            this.updateTrapdoor(i);
                            break;
                        }
                        break;
                    }
                    case 21: {
                        if (this.mode == 2) {
                            this.updateRoute(i);
                            break;
                        }
                        break;
                    }
                    case 22: {
                        if (this.mode == 2 && this.subMode == 0) {
                            this.updateLeader(i);
                            break;
                        }
                        break;
                    }
                    case 25: {
                        this.animateSprite(i);
                        break;
                    }
                    case 26: {
                        this.updateDoor(i);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private boolean tryInteract(int index) {
        short[] spr = sprites[index];
        messageId = spr[3];
        
        // messagesSeen is indexed [mode][sprite index], so mode must be 0..4 and index below the row
        // length. A set cell blocks repeat use. Tile 79 never interacts.
        if(messagesSeen[mode][index] == 0 && (aiMode == 0 || aiMode == 1)) {
            if (this.getX() > spr[1] - 10 && this.getX() < spr[1] + 10
                    && this.facing == 0 && this.getY() - 30 < spr[2]
                            &&this.getY() + 30 > spr[2]) {
                if(messageId != 79) {
                    this.messageSprite = (short)index;
                    // With hintsOn 0 the cell is marked used; with hintsOn 1 screen 24 opens
                    // instead.
                    if(renderer.hintsOn == 0) {
                        messagesSeen[mode][messageSprite] = 1;
                    }
                    if(renderer.hintsOn == 1) {
                        renderer.setScreen(24);
                    }
                    return true;
                }
            } else if (this.getX() > spr[1] - 10 && this.getX() < spr[1] + 10
                    && this.facing == 4 && this.getY() - 30 < spr[2]
                            && this.getY() + 30 > spr[2] && messageId != 79) {
                    if(renderer.hintsOn == 0) {
                        messagesSeen[mode][index] = 1;
                    }
                    if(renderer.hintsOn == 1) {
                        renderer.setScreen(24);
                    }
                    this.messageSprite = (short)index;
                    return true;
            }
        }
        return false;
    }

    private int poseImage(int pose, int frame, int spriteSet) {
        int table = spriteSet;
        // Sprite set 7 shares the tables of set 4; -1 in either key means no frame and yields 0.
        if(spriteSet == 7) table = 4;
        if(table == -1 || pose == -1) return 0;
        if(frame > getFrameCount(pose, table)) frame = getFrameCount(pose, table);
        if(frame == -1) return 0;
        return frames[table][pose][frame];

    }
    private int poseStep(int pose, int frame, int spriteSet) {
        int table = spriteSet;
        if(spriteSet == 7) table = 4;
        if(table == -1 || pose == -1) return 0;
        if(frame > getFrameCount(pose, table)) frame = getFrameCount(pose, table);
        if(frame == -1) return 0;
        return altFrames[table][pose][frame];
    }
    private int poseYOffset(int type, int variant) {
        if(aiMode == 1 && type == 10) {
            if(variant == 0 || variant == 2) return 3;
            if(variant == 1 || variant == 3) return 6;
        }
        if(type == 23 && variant > 0) {
            if(aiMode == 0) return 24;
            if(aiMode == 1) {
                if(variant == 2 || variant == 3) return 24;
                if(variant >= 4) return 24;
            }
        }
        if(type == 27) {
            if(aiMode == 0) {
                if(variant == 0) return 36;
                if(variant <  3) return 42;
                if(variant <  4) return 30;
                if(variant <  9) return 24;
            } else if (aiMode == 1) {
                if(variant <  3) return 47;
                else return 37;
            }
        }
        return 0;
    }
    private int getFrameCount(int pose, int spriteSet) {
        int table = spriteSet;
        if(spriteSet == 7) {
            table = 4;
        }
        if(table == -1 || pose == -1) return 0;
        return frames[table][pose].length - 1;
    
    }
    
    private short randomInRange(int a, int b) {
            return (short)((abs(random.nextInt() % (b + 1 - a))) + a);
    }

    private int poseNoise() {
    	
        switch (state) {
        case 2:
        case 3:
        case 7:
        case 15:
        case 16:
        case 17:
        case 31:
        case 53:
            return 25;

        case 13:
            return 50;

        default:
            return 0;
        }
    }

    private void addNoise() {
        noise += poseNoise();
        if (noise >= 50) {
            noise = 50;
        }
    }

    private void decayNoise() {
        noise--;
        if (noise <= 0) {
            noise = 0;
        }
    }

    public final void startAiming() {
        if (mode == 2 && subMode == 0) {
            // Maps crateSlot into slots 2..6 for crateSlot >= 1. Example: crateSlot 6 gives 5 % 5 + 2 = 2.
            selectedIndex = (crateSlot - 1) % 5 + 2;
            if (!isActionAllowed(sprites[selectedIndex][0], selectedIndex)) {
                // A refused slot returns before targetCursor, the charge and aimOffsetY are reset.
                selectedIndex = -1;
                return;
            }
        }
        targetCursor = 0;
        startCharge();
        aimOffsetY = 0;
    }

    private void fireBeam() {
    	
        actionPhase = 2;
        animStep = 1;
        // Energy is charged in every mode except mode 2 with subMode 1.
        if (mode != 2 || subMode != 1) {
            useEnergy(48);
        }
        
    }

    public final void stopAiming() {
    	
        animStep = 0;
        if (mode == 2 && subMode == 0) {
            activeIndex = 0;
            targetCursor = 0;
        }
        
    }

    public final boolean isIdle() {
        return animStep == 0;
    }

    private void startCharge() {
    	
        actionPhase = 1;
        animStep = 5;
    
    }

    private void addXOffset(int amount) {
    	
        offsetX += amount << 8;
    
    }

    public final void addYOffset(int amount) {
    	
        offsetY += amount << 8;
    
    }

    public final void setXPos(int pos) {
    	
        offsetX = pos << 8;
    
    }

    public final void setYPos(int pos) {
    	
        offsetY = pos << 8;
    
    }

    public final int getX() {
    	
        return offsetX >> 8;
    
    }

    public final int getY() {
    	
        return offsetY >> 8;
    
    }

    /**
     * World pixels map to 8 px tiles. renderer.mapColumns and mapRows serve as the exclusive upper
     * bounds of the tile grid here.
     */
    private int tileAt(int x, int y) {
    	
        if (x >> 3 < renderer.mapColumns
                && y >> 3 < renderer.mapRows
                && x >> 3 > -1
                && y >> 3 > -1) {
            return renderer.mapRenderer.getCell(x >> 3, y >> 3) & 0x7fff;
        } else {
            return -1;
        }
     
    }

    private boolean isSolidTile(int tile) {
        if (tile == -1) {
            return true;
        }
        if (aiMode == 2 && tile == 5) {
            return true;
        }
        tile--;
        for (int idx = 1; idx < Actor.SOLID_TILES[mode].length; idx++) {
            if (Actor.SOLID_TILES[mode][idx] == tile) {
                return true;
            }
        }
        return false;
    }

    private boolean isHazardAt(int x, int y) {
        return isExitTile(tileAt(x, y)); 
    }

    public final boolean isBlockedAt(int x, int y) {
        return isSolidTile(tileAt(x, y));
    }

    private boolean isExitTile(int tile) {
    	
        tile--;
        if (tile == Actor.EXIT_TILES[mode]) {
            return true;
        } else {
            return false;
        }
      
    }

    private void updateLaser(int spriteIdx) {
    	int otherIdx = 0;

        if (sprites[spriteIdx][3] == 1 && mode != 2 && isClearAbove(spriteIdx)) {
        	
            int dx = getX() - sprites[spriteIdx][4];
            if (((facing == 0 && dx < 0) || (facing == 4 && dx > 0))
                    && activeIndex < 5
                    && isActionAllowed(sprites[spriteIdx][0], spriteIdx)) {
                hitList[++activeIndex] = spriteIdx;
            }
        }
        
        if (mode == 2 && currentEvent > -1 && sprites[spriteIdx][10] == 1) {
            activeSprite = spriteIdx;
        }

        switch (sprites[spriteIdx][16]) {
        case 0:
            if (sprites[spriteIdx][8] == -1) {
            	
                if (canSeeTarget(sprites[spriteIdx][4], sprites[spriteIdx][5],
                        sprites[spriteIdx][6], sprites[spriteIdx][7])) {
                    sprites[spriteIdx][2] = 1;
                    applyDamage(1);
                } else {
                    sprites[spriteIdx][2] = 0;
                }
                blinkLine(spriteIdx, sprites[spriteIdx][4], sprites[spriteIdx][5],sprites[spriteIdx][6], sprites[spriteIdx][7], sprites[spriteIdx][9]);
                drawEffect(spriteIdx, sprites[spriteIdx][4], sprites[spriteIdx][5]);
            } else if (sprites[spriteIdx][8] == 1) {
                for (int objIdx = 0; objIdx < objects.length; objIdx++) {
                    int packed;
                    int py = (packed = packPosition(objIdx)) >> 16 & 0xffff;
                    int px;
                    // only objects inside the visible area are considered
                    if ((px = packed & 0xffff) >= originX
                            && px <= originX + tileSize
                            && py >= originY
                            && py <= originY + tileHeight) {
                    	
                        if (objects[objIdx][0] == 3 && sprites[objIdx][15] != 1) {
                            otherIdx = objIdx;
                            if (objects[spriteIdx][1] == objects[otherIdx][1]) {
                                if (!isAngleInRange(sprites[otherIdx][2], sprites[otherIdx][3], getX(), getY(),
                                        sprites[otherIdx][9], sprites[otherIdx][9] + sprites[otherIdx][11])
                                        && !isPathBlocked(sprites[otherIdx][2], sprites[otherIdx][3],
                                                sprites[otherIdx][4], sprites[otherIdx][5])
                                        && !isPathBlocked(sprites[otherIdx][2], sprites[otherIdx][3],
                                                sprites[otherIdx][6], sprites[otherIdx][7])
                                        || state == 0 || state == 5
                                        || state == 24 || state == 28 || soundOn) {
                                    if (objects[otherIdx][8] == 2) {
                                        sprites[otherIdx][8] = 2;
                                    }
                                } else {
                                    sprites[spriteIdx][10] = 1;
                                    if (sprites[otherIdx][8] == 2) {
                                        sprites[otherIdx][8] = 1;
                                    }
                                }
                            }
                        } else if (objects[objIdx][0] == 13) {
                            otherIdx = objIdx;
                            if (objects[spriteIdx][1] == objects[otherIdx][1]) {
                                if (noise >= objects[otherIdx][4]) {
                                    sprites[spriteIdx][10] = 1;
                                } else if (noise <= 20) {
                                    sprites[spriteIdx][10] = 0;
                                }
                            }
                        } else if (objects[objIdx][0] == 21 && mode == 2) {
                            otherIdx = objIdx;
                            if (objects[spriteIdx][1] == objects[otherIdx][1]
                                    && objects[objIdx][4] == 1
                                    && (currentRoute == 0 || currentRoute == 1)) {
                                if (emitterTimers[spriteIdx]++ <= 75) {
                                    if (emitterTimers[spriteIdx]++ > 25) {
                                        if (currentRoute == 0) {
                                            if (randomEmitterPicked == 0) {
                                                // spriteIdx is reassigned here, so the rest of this
                                                // call works on sprite 17 or 18, not on the caller's
                                                // index. randomEmitterPicked = 1 keeps this from running again
                                                // until the reset branch sets randomEmitterPicked back to 0.
                                                spriteIdx = randomInRange(17, 18);
                                                randomEmitterPicked = 1;
                                                sprites[spriteIdx][10] = 1;
                                            }
                                        } else {
                                            sprites[spriteIdx][10] = 1;
                                        }
                                    }
                                } else {
                                	
                                    // Indices 17 and 18 are cleared as a pair. Any other index
                                    // clears itself and the next slot, so spriteIdx + 1 must stay
                                    // inside both sprites and emitterTimers.
                                    if (spriteIdx != 17 && spriteIdx != 18) {
                                        sprites[spriteIdx][10] = 0;
                                        sprites[spriteIdx + 1][10] = 0;
                                        emitterTimers[spriteIdx] = 0;
                                        emitterTimers[spriteIdx + 1] = 0;
                                    } else {
                                    	
                                        sprites[17][10] = 0;
                                        sprites[18][10] = 0;
                                        sprites[spriteIdx][16] = 0;
                                    }
                                    
                                    objects[otherIdx][4] = 0;
                                    randomEmitterPicked = 0;
                                    
                                }
                            }
                        }
                    }
                }

                drawEffect(spriteIdx, sprites[spriteIdx][4], sprites[spriteIdx][5]);
            }
            
            if (sprites[spriteIdx][10] == 1) {
            	
                if (sprites[spriteIdx][9] == 3) {

                    if (sprites[spriteIdx][12] == 2) {
                        sprites[spriteIdx][7] = (short) (sprites[spriteIdx][5] + tileHeight);
                        sprites[spriteIdx][4] += sprites[spriteIdx][15];
                        sprites[spriteIdx][6] += sprites[spriteIdx][15];
                        if (sprites[spriteIdx][4] == sprites[spriteIdx][13]) {
                            sprites[spriteIdx][15] = 1;
                        } else if (sprites[spriteIdx][6] == sprites[spriteIdx][14]) {
                            sprites[spriteIdx][15] = -1;
                        }
                    }
                    if (castRay(sprites[spriteIdx][4], sprites[spriteIdx][5], sprites[spriteIdx][6], sprites[spriteIdx][7], 4)) {
                        sprites[spriteIdx][6] = (short) hitX;
                        sprites[spriteIdx][7] = (short) hitY;
                    }
                    if (sprites[spriteIdx][8] == 1) {
                    	
                        blinkLine(spriteIdx, sprites[spriteIdx][4], sprites[spriteIdx][5], sprites[spriteIdx][6], sprites[spriteIdx][7], 3);
                    }
                    
                }
                
                if (sprites[spriteIdx][9] == 2) {
                	
                    if (sprites[spriteIdx][12] == 2) {
                        sprites[spriteIdx][6] = (short) (sprites[spriteIdx][4] + (sprites[spriteIdx][6] < sprites[spriteIdx][4] ? -tileSize : tileSize));
                        sprites[spriteIdx][5] += sprites[spriteIdx][15];
                        sprites[spriteIdx][7] += sprites[spriteIdx][15];
                        if (sprites[spriteIdx][5] == sprites[spriteIdx][13]) {
                            sprites[spriteIdx][15] = 1;
                        } else if (sprites[spriteIdx][7] == sprites[spriteIdx][14]) {
                            sprites[spriteIdx][15] = -1;
                        }
                    }
                    if (castRay(sprites[spriteIdx][4], sprites[spriteIdx][5],sprites[spriteIdx][6], sprites[spriteIdx][7], 4)) {
                        sprites[spriteIdx][6] = (short) hitX;
                        sprites[spriteIdx][7] = (short) hitY;
                    }
                    if (sprites[spriteIdx][8] == 1) {
                        blinkLine(spriteIdx, sprites[spriteIdx][4], sprites[spriteIdx][5], sprites[spriteIdx][6], sprites[spriteIdx][7],2);
                    }
                    
                }
                if (canSeeTarget(sprites[spriteIdx][4], sprites[spriteIdx][5],sprites[spriteIdx][6], sprites[spriteIdx][7])
                        && sprites[spriteIdx][1] != -1) {
                    applyDamage(1);
                    sprites[spriteIdx][2] = 1;
                } else {
                    sprites[spriteIdx][2] = 0;
                }
            }
            break;

        case 1:
            if (sprites[spriteIdx][11] <= 6) {
                sprites[spriteIdx][11]++;
            }
            renderer.drawSprite(sprites[spriteIdx][4],sprites[spriteIdx][5],79,6,0);
            break;

        default:
            break;
        }
        
    }

    private void blinkLine(int spriteIdx, int x1, int y1, int x2, int y2, int type) {
        if (sprites[spriteIdx][2] == 1) {
        	
            blinkState[spriteIdx] = blinkTimer[spriteIdx] % 2 == 0 ? 0 : 1;
            blinkTimer[spriteIdx]++;
            if (blinkTimer[spriteIdx] >= 50) {
                blinkTimer[spriteIdx] = 0;
            }
            
        } else {
            blinkState[spriteIdx] = 1;
            blinkTimer[spriteIdx] = 0;
        }
        if (type == 3) {
            drawQueued(x1, y1, x2, y2, blinkState[spriteIdx]);
        } else if (type == 2) {
            drawQueued(x1, y1, x2, y2, blinkState[spriteIdx]);
        }
    }

    /**
     * Moves pulseBlue by 2 per call, rising until it reaches pulseBlueMax and then falling until
     * pulseBlueMin. fade holds the direction: 0 means rising, 1 means falling.
     */
    private int nextColor() {
    	
        if (pulseBlue < pulseBlueMax && fade == 0) {
            pulseBlue += 2;
        } else if (pulseBlue > pulseBlueMin && fade == 1) {
            pulseBlue -= 2;
        }
        if (pulseBlue >= pulseBlueMax) {
            fade = 1;
        } else if (pulseBlue <= pulseBlueMin) {
            fade = 0;
        }
        // Packed as 0xRRGGBB with pulseRed as red. Example: 0, 102, 100 gives 0x006664.
        return pulseRed << 16 | pulseGreen << 8 | pulseBlue;
    
    }

    private synchronized void resetDrawBuffer() {
        bufferPos = 1023;
    }

    private synchronized void pushAndFlush(int x1, int y1, int x2, int y2, int color) {
    	
        drawBuffer[bufferPos--] = (short) x1;
        drawBuffer[bufferPos--] = (short) y1;
        drawBuffer[bufferPos--] = (short) x2;
        drawBuffer[bufferPos--] = (short) y2;
        drawBuffer[bufferPos--] = (short) color;
        
        int idx = 1023;
        while (idx > bufferPos) {
        	
            short sx1 = drawBuffer[idx--];
            short sy1 = drawBuffer[idx--];
            short sx2 = drawBuffer[idx--];
            short sy2 = drawBuffer[idx--];
            int kind;
            if ((kind = drawBuffer[idx--]) < 5 && kind >= 0) {
            	
                if (kind == 3) {
                    graphics.setColor(nextColor());
                } else {
                    graphics.setColor(Actor.COLORS[kind]);
                }
                
                graphics.drawLine(sx1 - getTileX(), sy1 - getTileY(), sx2 - getTileX(), sy2 - getTileY());
                
            } else if (kind >= 5) {
                kind -= 5;
                graphics.setColor(Actor.COLORS[kind]);
                graphics.fillArc(sx2 - getTileX() - 15, sy2 - getTileY() - 15,
                        sx1 >> 8, sx1 & 0xff, 0, 360);
                
            } else if (kind < 0) {
                kind += 5;
                graphics.setColor(Actor.COLORS[kind]);
                graphics.fillRect(sx1 - getTileX(), sy1 - getTileY(), sx2, sy2);
            }
            
        }
       
    }

    private synchronized void queueAndDraw(int x1, int y1, int x2, int y2, int color) {
        drawQueued(x1, y1, x2, y2, color);
    }

    // Pushes one record onto the draw buffer and replays every queued record:
    // kinds 0..4 are lines, kinds >= 5 are filled circles, negative kinds are filled rectangles.
    private synchronized void drawQueued(int x1, int y1, int x2, int y2, int color) {
    	
        drawBuffer[bufferPos--] = (short) x1;
        drawBuffer[bufferPos--] = (short) y1;
        drawBuffer[bufferPos--] = (short) x2;
        drawBuffer[bufferPos--] = (short) y2;
        drawBuffer[bufferPos--] = (short) color;
        
        int idx = 1023;
        while (idx > bufferPos) {
        	
            short sx1 = drawBuffer[idx--];
            short sy1 = drawBuffer[idx--];
            short sx2 = drawBuffer[idx--];
            short sy2 = drawBuffer[idx--];
            int kind;
            if ((kind = drawBuffer[idx--]) < 5 && kind >= 0) {
            	
                if (kind == 3) {
                    graphics.setColor(nextColor());
                } else {
                    graphics.setColor(Actor.COLORS[kind]);
                }
                graphics.drawLine(sx1 - getTileX(), sy1 - getTileY(), sx2 - getTileX(), sy2 - getTileY());
                
            } else if (kind >= 5) {
            	
                kind -= 5;
                graphics.setColor(Actor.COLORS[kind]);
                graphics.fillArc(sx2 - getTileX() - 15, sy2 - getTileY() - 15, sx1 >> 8, sx1 & 0xff, 0, 360);
                
            } else if (kind < 0) {
            	
                kind += 5;
                graphics.setColor(Actor.COLORS[kind]);
                graphics.fillRect(sx1 - getTileX(), sy1 - getTileY(), sx2, sy2);
            }
        }
        
    }

    private boolean isClearAbove(int spriteIdx) {
        int packed;
        int py = (packed = packPosition(spriteIdx)) >> 16 & 0xffff;
        
        if(!castRay(packed & 0xffff, py, getX(), getY() - 28, 1)){
        	return true;
        }
        
        return false;

    }

    private boolean isActionAllowed(int type, int spriteIdx) {
    	
        boolean allowed = false;
        switch (type) {
        case 0:
        case 1:
        case 14:
            // Types 0, 1 and 14 only set the enemy state and always return false.
            setEnemyState(spriteIdx, 30);
            break;

        case 2:
            if (sprites[spriteIdx][7] == 0) {
                allowed = true;
            }
            break;

        case 3:
            if (sprites[spriteIdx][15] != 1) {
                allowed = true;
            }
            break;

        case 5:
            if (sprites[spriteIdx][16] != 1) {
                allowed = true;
            }
            break;

        case 6:
            if (sprites[spriteIdx][5] != 1) {
                allowed = true;
            }
            break;

        case 7:
            if (sprites[spriteIdx][9] != 2) {
                allowed = true;
            }
            break;

        case 8:
            if (sprites[spriteIdx][14] != 1) {
                allowed = true;
            }
            break;

        case 19:
            if (sprites[spriteIdx][4] == 0) {
                allowed = true;
            }
            break;

        case 22:
            if (sprites[14][3] != 32) {
                allowed = true;
            }
            break;

            
        default:
            break;
        }
        
        return allowed;
      
    }

    private boolean canSeeTarget(int x1, int y1, int x2, int y2) {
    
        boolean hit = false;
        
        int h1 = getBodyHeight();
        int x = getX();
        int y = getY();
        
        int lift = 0;
        if (state == 11) {
            y -= h1;
        }
        if (state == 27 && aiMode == 0) {
            lift = -poseYOffset(27, stateFrame);
        }
        if (segmentsIntersect(x - 10, y - lift,x - 10, (y - h1) - lift, x1, y1, x2, y2)
                || segmentsIntersect(x + 10,y - lift, x + 10,(y - h1) - lift, x1, y1, x2, y2)
                || segmentsIntersect(x - 10,y - h1 - lift, x + 10,(y - h1) - lift, x1, y1, x2, y2)
                || segmentsIntersect(x - 10,y, x + 10, y, x1,y1, x2, y2)) {
        
            hit = true;
            
        }
        
        return hit;
        
    }

    private void drawEffect(int spriteIdx, int drawX, int drawY) {
    	
        if (mode == 2) {
            if (emitterTimers[spriteIdx] > 75 || emitterTimers[spriteIdx] == 0) {
            	
                renderer.drawSprite(drawX, drawY, 77, 6, 0);
                
            } else {
            	
                renderer.drawSprite(drawX, drawY, emitterTimers[spriteIdx] % 5 == 0 ? 55 : 56, 6, 0);
                
            }
            
        } else {
        	
            if (aiMode == 2 && Math.abs(drawX - getX()) < 10 && Math.abs(drawY - getY()) < 10) { // Collision detection
                applyDamage(100);
            }
            
            renderer.drawSprite(drawX, drawY, sprites[spriteIdx][3] == 1 ? 77 : 78, 6, 0);
        }
        
    }

    private boolean isAngleInRange(int x1, int y1, int x2, int y2, int min, int max) {
    	
        boolean inRange = false;
        
        int angle = angleBetween(x1, y1, x2, y2);
        
        if (x1 < x2 && y1 < y2) {
        	
            angle = 360 - angle;
        } else if (x1 == x2 && y1 < y2) {
        	
            angle = 270;
        } else if (x1 > x2 && y1 > y2) {
        	
            angle = 180 - angle;
        } else if (x1 > x2 && y1 < y2) {
        	
            angle += 180;
        } else if (x1 == x2 && y1 > y2) {
            angle = 90;
        } else if (x1 < x2 && y1 == y2) {
            angle = 0;
        } else if (x1 > x2 && y1 == y2) {
            angle = 180;
        }
        
        if (angle >= min && angle <= max) {
        	
            inRange = true;
        }
        
        return inRange;
        
    }

    private boolean isPathBlocked(int x1, int y1, int x2, int y2) {
    	
        boolean hit = false;
        
        if (segmentsIntersect(getX() - 10,(getY()), getX() - 10, (getY() - getBodyHeight()), x1, y1, x2, y2)
                || segmentsIntersect(getX() + 10, (getY()), getX() + 10, (getY() - getBodyHeight()), x1, y1, x2, y2)
                || segmentsIntersect(getX() - 10, (getY() - getBodyHeight()),getX() + 10, (getY() - getBodyHeight()), x1, y1, x2, y2)
                || segmentsIntersect(getX() - 10, getY(),getX() - 10, getY() - getBodyHeight(), x1, y1, x2, y2)
                || segmentsIntersect(getX() + 10, getY(), getX() + 10, getY() - getBodyHeight(), x1, y1, x2, y2)
                || segmentsIntersect(getX() - 10, getY() - getBodyHeight(),getX() + 5, getY() - getBodyHeight(), x1, y1, x2, y2)) {

            hit = true;
        }
        return hit;
        
    }

    // Steps along the line in 8.8 fixed point and records the first blocked point in hitX/hitY.
    private boolean castRay(int x1, int y1, int x2, int y2, int radius) {
    	
        int px = x1 << 8;
        int py = y1 << 8;
        int qx = x2 << 8;
        int qy;
        int dy = (qy = y2 << 8) - py;
        int dx;
        
        int stepX;
        int stepY;
        
        if (Math.abs(dx = qx - px) > Math.abs(dy)) {
        	
            stepX = dx < 0 ? -(radius << 8) : radius << 8;
            stepY = dy == 0 ? 0 : (dy * stepX) / dx;
        } else {
        	
            stepY = dy < 0 ? -(radius << 8) : radius << 8;
            stepX = dx == 0 ? 0 : (dx * stepY) / dy;
        }
        
        while ((px != qx && Math.abs(dx) > Math.abs(dy)) || (py != qy && Math.abs(dx) <= Math.abs(dy))) {
            px += stepX;
            py += stepY;
            if (isBlockedAt(px >> 8, py >> 8)) {
            	
                hitX = px >> 8;
                hitY = py >> 8;
                
                if (mode == 2 && subMode == 1) {
                    return false;
                }
                return true;
            }
        }
        return false;
        
    }

    private int getBodyHeight() {
    	
        if (5 != state && 6 != state && 7 != state && 22 != state
                && 69 != state && 43 != state && 44 != state && 45 != state
                && 46 != state && 49 != state && 50 != state && 62 != state
                && 63 != state) {
            return 32;
        } else {
        	
            return 24;
        }
  
    }

    private boolean segmentsIntersect(int ax1, int ay1, int ax2, int ay2,
            int bx1, int by1, int bx2, int by2) {
    	
        int dy1 = ay2 - ay1;
        int dx1 = ax1 - ax2;
        int cross1 = ax2 * ay1 - ax1 * ay2;
        int side1 = dy1 * bx1 + dx1 * by1 + cross1;
        int side2 = dy1 * bx2 + dx1 * by2 + cross1;
        if (side1 != 0 && side2 != 0 && haveSameSign(side1, side2)) {
            return false;
        }
        int dy2 = by2 - by1;
        int dx2 = bx1 - bx2;
        int cross2 = bx2 * by1 - bx1 * by2;
        int side3 = dy2 * ax1 + dx2 * ay1 + cross2;
        int side4 = dy2 * ax2 + dx2 * ay2 + cross2;
        if (side3 != 0 && side4 != 0 && haveSameSign(side3, side4)) {
            return false;
        }
        if ((dy1 * dx2) - (dy2 * dx1) == 0) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean haveSameSign(int first, int second) {
    	
        if (signOf(first) != signOf(second)) {
            return false;
        }
        return true;
        
    }

    private static int signOf(int value) {
    	
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        } else {
            return 0;
        }
   
    }

    private int angleBetween(int x1, int y1, int x2, int y2) {
    	
        long dx = Math.abs(x1 - x2);
        long dy = Math.abs(y2 - y1);
        long dist = isqrt((dx * dx) + (dy * dy));
        
        for (int deg = 0; deg <= 90; deg++) {
        	
            long diff = Math.abs(x1 - x2);
            long expected = (dist * angleTable[90 - deg]) / 10000L;
            if (diff <= expected + 2L && diff >= expected - 2L) {
                return deg;
            }
        }
        
        return 0;
   
    }

    private static long isqrt(long value) {
    	
        long root = 0L;
        int bit = 0x20000;
        
        while (bit != 0) {
        	
        	long candidate = root | bit;
            if (candidate * candidate <= value) {
                root = candidate;
            }
            bit >>= 1;
        }
        
        return root;
        
    }

    private void updateRestartPoint(int spriteIdx) {
    	
        short sprite[];
        
        if ((sprite = sprites[spriteIdx])[3] == 0) {
        	
            renderer.drawSprite(sprite[1],sprite[2] - 12,  74, 6, 0);
            
            if (savePending) {
            	
                renderer.persistPlayerState(1, spriteIdx);
                renderer.persistLevelStats(1, 0, 0);
                
                savePending = false;
            }
            return;
        }
       
        if (++sprite[4] >= 8) {
        	 sprite[4] = 0;
        }
        
        renderer.drawSprite(sprite[1],sprite[2] - 12, 73, 6, 0);
        
        if (Math.abs(sprite[1] - getX()) <= 10 && sprite[2] <= getY() + 11  && sprite[2] >= getY() - 36 - 18) {
        	 
            renderer.soundManager.play(4);
            addEnergy(300);
            // Clearing [3] sends later calls to the first branch, which persists the state once
            // and then clears savePending.
            sprite[3] = 0;
            savePending = true;
            renderer.persistHeader(1);
        }
    }

    private void setTileDoorState(int spriteIdx, int value) {
        sprites[spriteIdx][5] = (short) value;
    }

    private void setCrateState(int spriteIdx, int value) {
        sprites[spriteIdx][4] = (short) value;
    }

    private void setTurretState(int spriteIdx, int value) {
        sprites[spriteIdx][9] = (short) value;
    }


   private void setMineState(final int spriteIndex, final int value) {
      sprites[spriteIndex][7] = (short) value;
   }

   private void setCameraState(final int spriteIndex, final int value) {
      sprites[spriteIndex][15] = (short) value;
   }

   private void setLaserState(final int spriteIndex, final int value) {
      sprites[spriteIndex][16] = (short) value;
   }

   private void setBeamState(final int spriteIndex, final int value) {
      sprites[spriteIndex][14] = (short) value;
   }

   private void applyEvent(final int eventType, final int index) {
      switch (eventType) {

         case 3:
            if (sprites[index][15] != 1) {
               setCameraState(index, 1);
            }
            break;

         case 5:
            if (sprites[index][16] != 1) {
               setLaserState(index, 1);
               sprites[index][9] = 0;
            }
            break;

         case 6:
            if (sprites[index][5] != 1) {
               setTileDoorState(index, 1);
               renderer.drawTileRow(4, sprites[index][1], sprites[index][2], (short) Actor.LEVEL_TILES[mode][0], 3);
            }
            break;

         case 7:
            if (sprites[index][9] != 2) {
               setTurretState(index, 2);
               // The event is queued only on the transition into state 2.
               enqueueEvent(24, facing, sprites[index][2] << 8, sprites[index][3] << 8, 0, 0, 0);
            }
            break;

         case 8:
            if (sprites[index][14] != 1) {
               setBeamState(index, 1);
            }
            break;

         case 0:
         case 1:
         case 14:
            setEnemyState(index, 17);
            break;

         case 2:
            if (!(sprites[index][7] == 1 || sprites[index][7] == 2)) {
               setMineState(index, 1);
               sprites[index][6] = 1;
            }
            break;

         case 19:
            if (sprites[index][4] == 0) {
               setCrateState(index, 1);
               enqueueEvent(26, facing, sprites[index][1] << 8, sprites[index][2] << 8, 0, 0, 0);
            }
            break;

         case 22:
            if (sprites[14][3] != 32) {
               sprites[14][3] = 32;
            }
            break;
      }
   }

   /**
    * The table is only ever read at indices 0 to 90, with entries scaled by 10000. The angle is
    * corrected by one turn at most, so inputs must lie in -360..719. For example, length 160 at
    * angle 120 gives -160 * angleTable[30] / 10000, truncated toward zero.
    */
   private int polarX(final int length,
                      int angle) {
      if (angle >= 360) {
         angle -= 360;
      }
      if (angle < 0) {
         angle += 360;
      }
      if (angle <= 90) {
         return length * angleTable[90 - angle] / 10000;
      }

      if (angle > 90 && angle <= 180) {
         return -length * angleTable[angle - 90] / 10000;
      }

      if (angle > 180 && angle <= 270) {
         return -length * angleTable[270 - angle] / 10000;
      }

      if (angle > 270 && angle <= 360) {
         return length * angleTable[angle - 270] / 10000;
      }
      return 0;
   }

   /**
    * This is the vertical partner of polarX and uses the same table and angle range. Angles
    * from 0 to 180 give a negative result, which is upward on screen because y grows downward.
    */
   private int polarY(final int length,
                      int angle) {
      if (angle >= 360) {
         angle -= 360;
      }
      if (angle < 0) {
         angle += 360;
      }

      if (angle <= 90) {
         return -length * angleTable[angle] / 10000;
      }
      if (angle > 90 && angle <= 180) {
         return -length * angleTable[180 - angle] / 10000;
      }
      if (angle > 180 && angle <= 270) {
         return length * angleTable[angle - 180] / 10000;
      }
      if (angle > 270 && angle <= 360) {
         return length * angleTable[360 - angle] / 10000;
      }
      return 0;
   }

   private void updateCamera(final int spriteIndex) {
      int flags = 0;
      int frame = 0;

      if (isClearAbove(spriteIndex)) {
         final int dx = this.getX() - sprites[spriteIndex][2];
         if ((facing == 0 && dx < 0 || facing == 4 && dx > 0)
                 && activeIndex < 5 && isActionAllowed(sprites[spriteIndex][0], spriteIndex)) {
            this.hitList[++activeIndex] = spriteIndex;
         }
      }
      final short minAngle = objects[spriteIndex][9];
      final short maxAngle = objects[spriteIndex][10];
      switch (sprites[spriteIndex][15]) {
         case 1:
            if (sprites[spriteIndex][14] <= 5) {
               sprites[spriteIndex][14]++;
            }

            if (objects[spriteIndex][9] < 180 || objects[spriteIndex][9] > 270
                    || objects[spriteIndex][10] > 360 || objects[spriteIndex][10] < 250) {
               if ((objects[spriteIndex][9] <= 90
                       && objects[spriteIndex][9] >= 270
                       && objects[spriteIndex][10] < 0)
                       || (objects[spriteIndex][9] <= 90
                       && objects[spriteIndex][9] > 0
                       && objects[spriteIndex][10] < 90)) {
                  renderer.drawSprite(sprites[spriteIndex][2], sprites[spriteIndex][3], 49 + sprites[spriteIndex][14] / 5, 6, 0);
               } else if (objects[spriteIndex][9] >= 90
                       && objects[spriteIndex][9] <= 270
                       && objects[spriteIndex][9] < 270) {
                  renderer.drawSprite(sprites[spriteIndex][2], sprites[spriteIndex][3], 49 + sprites[spriteIndex][14] / 5, 6, 4);
               }
            } else {
               renderer.drawSprite(sprites[spriteIndex][2], sprites[spriteIndex][3] + 5, 51 + sprites[spriteIndex][14] / 5, 6, 0);
            }

            break;
         case 0: {
            sprites[spriteIndex][4] = (short) (sprites[spriteIndex][2] + polarX(160, sprites[spriteIndex][9]));
            sprites[spriteIndex][5] = (short) (sprites[spriteIndex][3] + polarY(160, sprites[spriteIndex][9]));
            sprites[spriteIndex][6] = (short) (sprites[spriteIndex][2] + polarX(160, (sprites[spriteIndex][9] + sprites[spriteIndex][11])));
            sprites[spriteIndex][7] = (short) (sprites[spriteIndex][3] + polarY(160, (sprites[spriteIndex][9] + sprites[spriteIndex][11])));
            if (sprites[spriteIndex][9] == maxAngle) {
               sprites[spriteIndex][12] = 1;
            }

            if (sprites[spriteIndex][9] == minAngle) {
               sprites[spriteIndex][12] = 0;
            }

            if (sprites[spriteIndex][8] != 1) {
               if (sprites[spriteIndex][12] == 0) {
                  if (sprites[spriteIndex][13] != -1) {
                     sprites[spriteIndex][9]--;
                  } else {
                     sprites[spriteIndex][9]++;
                  }
               } else if (sprites[spriteIndex][13] == -1) {
                  sprites[spriteIndex][9]--;
               } else {
                  sprites[spriteIndex][9]++;
               }
            }

            if (castRay(sprites[spriteIndex][2], sprites[spriteIndex][3], sprites[spriteIndex][4], sprites[spriteIndex][5], 4)) {
               sprites[spriteIndex][4] = (short) hitX;
               sprites[spriteIndex][5] = (short) hitY;
            }

            if (castRay(sprites[spriteIndex][2], sprites[spriteIndex][3], sprites[spriteIndex][6], sprites[spriteIndex][7], 4)) {
               sprites[spriteIndex][6] = (short) hitX;
               sprites[spriteIndex][7] = (short) hitY;
            }

            drawQueued(sprites[spriteIndex][2], sprites[spriteIndex][3], sprites[spriteIndex][4], sprites[spriteIndex][5], 0);
            drawQueued(sprites[spriteIndex][2], sprites[spriteIndex][3], sprites[spriteIndex][6], sprites[spriteIndex][7], 0);
            if (objects[spriteIndex][9] >= 180 && objects[spriteIndex][9] <= 270 && objects[spriteIndex][10] <= 360 && objects[spriteIndex][10] >= 250 || objects[spriteIndex][9] == 320
                    && objects[spriteIndex][10] == 270) {
               frame = 51;
               flags = 0;
            } else if (objects[spriteIndex][9] <= 90 && objects[spriteIndex][9] >= 270 && objects[spriteIndex][10] < 0 || objects[spriteIndex][9] <= 90 && objects[spriteIndex][9] > 0 && objects[spriteIndex][10] < 90) {
               frame = 49;
               flags = 0;
            } else if (objects[spriteIndex][9] >= 90 && objects[spriteIndex][9] <= 270 && objects[spriteIndex][9] < 270) {
               frame = 49;
               flags = 4;
            }
            renderer.drawSprite(sprites[spriteIndex][2], sprites[spriteIndex][3], frame, 6, flags);
            renderer.drawSprite(sprites[spriteIndex][2] + polarX(5, sprites[spriteIndex][9]), sprites[spriteIndex][3] + polarY(5, sprites[spriteIndex][9]), 48, 6, 0);

            break;
         }
      }
      if (sprites[spriteIndex][1] != -1) {
         int i = 0;
         while (i < objects.length) {
            final int packed = packPosition(i);
            final int objY = (packed >> 16) & 0xffff;
            final int objX = packed & 0xffff;
            if (objX >= originX
                    && objX <= originX + tileSize
                    && objY >= originY
                    && objY <= originY + tileHeight
                    && ((objects[i][0] == 7 && sprites[i][9] != 2) || objects[i][0] == 5)) {
               final int target = i;
               if (objects[spriteIndex][1] == objects[target][1] && objects[target][0] == 7 || objects[spriteIndex][1] == objects[target][1] && objects[target][0] == 5) {
                  if (sprites[spriteIndex][15] == 1) {
                     applyEvent(sprites[target][0], target);
                  }
               }
            }
            ++i;
         }
      }
   }

   private void updateTileDoor(final int spriteIndex) {
      final short[] objectState = sprites[spriteIndex];
      switch (sprites[spriteIndex][5]) {
         case 0:
            for (int i = 0; i <= 4; i++) {
               renderer.drawSprite(objectState[1] + 4, objectState[2] - i * 6 + 2 - 8, 9, 6, 0);
            }
            if (objectState[3] == 2) {
               if (isHeroWithinX(15, objectState[1]) && getY() <= objectState[2] && getY() >= objectState[2] - 32) {
                  renderer.drawTileRow(4, objectState[1], objectState[2], (short) Actor.LEVEL_TILES[mode][0], 3);
                  setTileDoorState(spriteIndex, 3);
               }

            }
            break;
         case 1:
            if (objectState[4] == 0) {
               enqueueEvent(9, facing, objectState[1] + 4 << 8, objectState[2] - 24 << 8, 0, 0, 0);
            }
            renderer.drawSprite(objectState[1] + 4, objectState[2] - 18 - 8, 18 + objectState[4] / 2, 6, 0);
            objectState[4]++;
            if (objectState[4] > 8) {
               setTileDoorState(spriteIndex, 2);
            }
            break;
         case 2:
            renderer.drawSprite(objectState[1] + 4, objectState[2] - 18 - 8, 21, 6, 0);
            break;
         case 3:
            for (int i = 4; i >= objectState[4]; i--) {
               if (i == 4) {
                  renderer.drawSprite(objectState[1] + 4, objectState[2] - i * 6 - 8, 9, 6, 0);
               } else {
                  renderer.drawSprite(objectState[1] + 4, objectState[2] - i * 6 - 8, 10, 6, 0);
               }
            }
            if (objectState[4] < 4) {
               objectState[4]++;
            }
            break;
         case 4:
            renderer.drawSprite(objectState[1] + 4, objectState[2] - 35 - 8, 7, 6, 0);
      }
   }

   private boolean isHeroWithinX(final int range, final int x) {
      boolean inRange = false;
      if (Math.abs(this.getX() - x) <= range) {
         inRange = true;
      }
      return inRange;
   }

   private void updateCollectible(final int spriteIndex) {
      final short[] objectState = sprites[spriteIndex];
      if (objectState[5] >= animSpeed * objectState[4] - 1) {
         objectState[5] = 0;
      } else {
         objectState[5]++;
      }
      if (touchesHero(objectState[1], objectState[2]) && objectState[6] == 0) {
         objectState[6] = 1;
         renderer.soundManager.play(SoundManager.SOUND_PICKUP);
         levelStats[mode][1] += 20;
         switch (objectState[3]) {
            case 4:
               energy += 50;
               if (energy >= 100) {
                  energy = 100;
               }
               break;
         }
      }
      if (objectState[6] == 0) {
         renderer.drawSprite(objectState[1], objectState[2], objectState[7], 6, 0);
      }
   }

   private boolean touchesHero(final int x, final int y) {
      boolean touching = false;
      for (int i = 0; i <= 36; i += 8) {
         if (getX() + 10 > x - 10 && getX() - 10 < x + 10 && getY() - i < y + 5 && getY() > y) {
            touching = true;
         }
      }
      return touching;
   }

   private void updateBeam(final int spriteIndex) {
      switch (sprites[spriteIndex][14]) {
         case 1:
            if (sprites[spriteIndex][11] <= 12) {
               sprites[spriteIndex][11]++;
            }
            renderer.drawSprite(sprites[spriteIndex][4], sprites[spriteIndex][5], 79, 6, 0);
            break;
         case 0:
            if ((sprites[spriteIndex][1] == -1 || sprites[spriteIndex][12] == 1)) {
               final short minAngle = objects[spriteIndex][8];
               final short maxAngle = objects[spriteIndex][9];
               sprites[spriteIndex][6] = (short) (sprites[spriteIndex][4] + polarX(tileHeight, sprites[spriteIndex][8]));
               sprites[spriteIndex][7] = (short) (sprites[spriteIndex][5] + polarY(tileHeight, sprites[spriteIndex][8]));
               if (castRay(sprites[spriteIndex][4], sprites[spriteIndex][5], sprites[spriteIndex][6], sprites[spriteIndex][7], 4)) {
                  sprites[spriteIndex][6] = (short) this.hitX;
                  sprites[spriteIndex][7] = (short) this.hitY;
               }
               if (sprites[spriteIndex][8] == maxAngle) {
                  sprites[spriteIndex][11] = 1;
               }

               if (sprites[spriteIndex][8] == minAngle) {
                  sprites[spriteIndex][11] = 0;
               }

               if (sprites[spriteIndex][11] == 0) {
                  if (sprites[spriteIndex][10] != -1) {
                     sprites[spriteIndex][8]--;
                  } else {
                     sprites[spriteIndex][8]++;
                  }
               } else if (sprites[spriteIndex][10] == -1) {
                  sprites[spriteIndex][8]--;
               } else {
                  sprites[spriteIndex][8]++;
               }
               if (this.canSeeTarget(sprites[spriteIndex][4], sprites[spriteIndex][5], sprites[spriteIndex][6], sprites[spriteIndex][7])) {
                  applyDamage(1);
                  sprites[spriteIndex][2] = 1;
               } else {
                  sprites[spriteIndex][2] = 0;
               }
               drawEffect(spriteIndex, sprites[spriteIndex][4], sprites[spriteIndex][5]);
               blinkLine(spriteIndex, sprites[spriteIndex][4], sprites[spriteIndex][5], sprites[spriteIndex][6], sprites[spriteIndex][7], 3);
            }
            if (sprites[spriteIndex][1] != -1) {
               for (int j = 0; j < this.objects.length; j++) {
                  final int packed = packPosition(j);
                  final int objY = (packed >> 16) & 0xFFFF;
                  final int objX = packed & 0xFFFF;
                  if (objX >= this.originX
                          && objX <= this.originX + this.tileSize
                          && objY >= this.originY
                          && objY <= this.originY + this.tileHeight
                          && this.objects[j][0] == 13) {
                     final int target = j;
                     if (this.objects[spriteIndex][1] == this.objects[target][1]) {
                        if (this.noise >= this.objects[target][4]) {
                           sprites[spriteIndex][12] = 1;
                        } else if (this.noise <= 20) {
                           sprites[spriteIndex][12] = 0;
                        }
                     }
                  }
               }
            }
            break;
      }
   }

   private void updateBlade(final int spriteIndex) {
      final short[] spriteState = sprites[spriteIndex];
      // Field 7 is the travel direction: 1 moves the end in fields 2/3, and -1 moves the end in
      // fields 4/5, backwards along angle + 180. bladeTipX/bladeTipY is the tip 15 units ahead, which is
      // used for the bounds test and the contact check.
      if (spriteState[7] == 1) {
         bladeEndX = spriteState[2];
         bladeEndY = spriteState[3];
         bladeTipX = bladeEndX + polarX(15, spriteState[6]);
         bladeTipY = bladeEndY + polarY(15, spriteState[6]);
         nextBladeEndX = bladeEndX + polarX(1, spriteState[6]);
         nextBladeEndY = bladeEndY + polarY(1, spriteState[6]);
         bladeEndX = (spriteState[2] = (short) nextBladeEndX);
         bladeEndY = (spriteState[3] = (short) nextBladeEndY);

      } else if (spriteState[7] == -1) {
         bladeEndX = spriteState[4];
         bladeEndY = spriteState[5];
         bladeTipX = bladeEndX + polarX(15, 180 + spriteState[6]);
         bladeTipY = bladeEndY + polarY(15, 180 + spriteState[6]);
         nextBladeEndX = bladeEndX + polarX(1, 180 + spriteState[6]);
         nextBladeEndY = bladeEndY + polarY(1, 180 + spriteState[6]);
         bladeEndX = (spriteState[4] = (short) nextBladeEndX);
         bladeEndY = (spriteState[5] = (short) nextBladeEndY);
      }
      switch (spriteState[6]) {
         case 0:
            if (bladeTipX >= objects[spriteIndex][4] && spriteState[7] == 1) {
               spriteState[7] = -1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];

            } else if (bladeTipX <= objects[spriteIndex][2] && spriteState[7] == -1) {
               spriteState[7] = 1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];
            }
            break;

         case 90:
            if (bladeTipY <= objects[spriteIndex][5] && spriteState[7] == 1) {
               spriteState[7] = -1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];
            } else if (bladeTipY >= objects[spriteIndex][3] && spriteState[7] == -1) {
               spriteState[7] = 1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];
            }
            break;
         case 180:
            if (bladeTipX <= objects[spriteIndex][4] && spriteState[7] == 1) {
               spriteState[7] = -1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];

            } else if (bladeTipX >= objects[spriteIndex][2] && spriteState[7] == -1) {
               spriteState[7] = 1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];
            }
            break;
      }
      if (spriteState[6] != 0 && spriteState[6] != 360 && spriteState[6] != 180) {
         drawQueued(bladeEndX, bladeEndY, bladeTipX, bladeTipY, 1);
         drawQueued(bladeEndX + 1, bladeEndY, bladeTipX + 1, bladeTipY, 1);

      } else {

         drawQueued(bladeEndX, bladeEndY, bladeTipX, bladeTipY, 3);
         drawQueued(bladeEndX, bladeEndY + 1, bladeTipX, bladeTipY + 1, 1);
      }
      if (objects[spriteIndex][7] == 1) {

         drawEffect(spriteIndex, objects[spriteIndex][2], objects[spriteIndex][3]);

      } else {
         drawEffect(spriteIndex, objects[spriteIndex][4], objects[spriteIndex][5]);
      }
      // Field 8 being nonzero disables contact. A hit applies 100 damage, as much as the initial
      // energy.
      if (canSeeTarget(bladeEndX, bladeEndY, bladeTipX, bladeTipY) && spriteState[8] == 0) {
         renderer.soundManager.play(SoundManager.SOUND_DEATH);
         applyDamage(100);
      }
   }

   private void drawStack(final int spriteIndex) {
      for (int x = 0; x < sprites[spriteIndex][3]; x++) {

         renderer.drawSprite(sprites[spriteIndex][1] + x * 7, sprites[spriteIndex][2], 80, 6, 0);
      }
   }

   private void updateNoiseSensor(final int spriteIndex) {
      final short[] spriteState = sprites[spriteIndex];
      // The position is snapped down to its tile. For example, x 300 with tileSize 128 gives 256.
      // The player must be strictly inside that tile, and inNoiseSensorRoom is never cleared here.
      final int objX = spriteState[2] / tileSize * tileSize;
      final int objY = spriteState[3] / tileHeight * tileHeight;
      if (this.getX() > objX && this.getX() < objX + tileSize && this.getY() > objY && this.getY() < objY + tileHeight) {
         inNoiseSensorRoom = true;
      }
   }

   private void drawHitFlash(final int type, final int targetX) {
      int yOffset = 0;

      switch (slopeClass(type) < 4 ? 8 : ((type > 1) ? 9 : 10)) {
         case 8:
            yOffset = 28;
            break;
         case 9:
            yOffset = 35;
            break;
         case 10:
            yOffset = 35;
            break;
      }
      if (state == 5 || state == 7 || state == 6 || state == 69 || state == 22) {
         yOffset = 20;
      }
      int direction;
      if (this.getX() <= targetX) {
         direction = 1;
      } else {
         direction = -1;
      }

      renderer.drawSprite(this.getX() + 3 * direction, this.getY() - yOffset, 81 + this.hitFlashFrame, 6, this.facing);
      // hitFlashFrame alternates between 0 and 1. hitFlashOn is cleared only after the second
      // frame.
      if (++this.hitFlashFrame >= 2) {
         this.hitFlashFrame = 0;
         this.hitFlashOn = false;
      }
   }

   private boolean canFire() {
      boolean ready = false;
      // Firing is allowed only with no bombs outstanding and energy above zero.
      if (this.shotCooldown == 0 && this.energy > 0) {
         ready = true;
      }
      return ready;
   }

   public final void updateScore() {
      levelStats[mode][0] = 600 - (levelStats[mode][4] / 100 * 60 + levelStats[mode][4] % 100);
      if (levelStats[mode][0] < 0) {
         levelStats[mode][0] = 0;
      }
      levelScore = levelStats[mode][0] + levelStats[mode][1] + levelStats[mode][2] + levelStats[mode][3] + -100 * levelStats[mode][5];
      if (levelScore < 0) {
         levelScore = 0;
      }
      if (bestScores[mode] < levelScore) {
         bestScores[mode] = levelScore;
         GameScreen.editRow = mode;
         renderer.persistHeader(1);
      }
   }

   private static byte classifyPose(final int type) {
      return (type == 68 || type == 11) ? (byte)3 :
              (type >= 24 ? (byte) 2 :
                      (
                              (type == 5 || type == 7 || type == 22 || type == 34 || type == 43 || type == 44 || type == 45 || type == 46 || type == 55)
                                      ? (byte) 1 :
                                      (byte) 0));
   }

   // Advances one enemy's animation state and reacts to the player's position and actions.
   private void updateEnemy(int enemy, int type) {
      int spriteSet = type == 1 ? 4 : (type == 14 ? 7 : 3);
      if (this.sprites[enemy][12] == -1) {
         return;
      }
      int dir = this.sprites[enemy][9] == 4 ? DIR_LEFT : DIR_RIGHT;
      int deltaX = this.sprites[enemy][1] - this.getX();
      int deltaY = this.sprites[enemy][2] - this.getY();
      if (deltaX == 0) {
         deltaX = 1;
      }
      // deltaY / |deltaX| in 8.8 fixed point, positive while the hero is above the enemy on
      // either side. It is passed to drawHitFlash and chooseShotState.
      int deltaTangent = (deltaY << 8) / abs(deltaX);
      boolean touchHero = this.canPass(enemy, spriteSet, 0, 0);
      // Until the hero first touches the enemy, it is neither drawn nor advanced. Setting [8] to 1
      // makes the setEnemyState(enemy, 0) reset happen only once.
      if (this.sprites[enemy][8] == 0) {
         if (!touchHero) {
            return;
         }
         this.setEnemyState(enemy, 0);
         this.sprites[enemy][8] = 1;
      }

      boolean combatState = this.isCombatType(this.state);
      boolean collidable = this.isCollidable(this.sprites[enemy][5]);
      boolean projectile = this.isFiringState(this.sprites[enemy][5]);
      boolean solid = this.isAimableState(this.sprites[enemy][5]);
      if (this.canPass(enemy, -5, 0, 0) && solid && (this.facing == 0 && deltaX > 0 || this.facing == 4 && deltaX < 0) && this.activeIndex < 5 && this.sprites[enemy][4] == 1) {
         this.hitList[++this.activeIndex] = enemy;
      }

      if (this.isNear(enemy)) {
         this.sprites[enemy][4] = 1;
      }

      if (projectile && touchHero && this.canFire()) {
         this.hitHero(enemy);
      }

      if (this.hitFlashOn) {
         this.drawHitFlash(deltaTangent, this.sprites[enemy][1]);
      }

      if (this.currentEvent > -1) {
         int eventX = this.effects[this.currentEvent][2] >> 8;
         int eventY = this.effects[this.currentEvent][3] >> 8;
         // An enemy becomes the shot's target when it lies below the event, within 30 pixels
         // vertically and 24 horizontally. It must also not be hit yet and must already be
         // drawable.
         if (this.sprites[enemy][2] > eventY && abs(eventY - this.sprites[enemy][2]) < 30 && abs(eventX - this.sprites[enemy][1]) < 24 && !this.hasHit(enemy) && this.sprites[enemy][4] == 1) {
            this.activeSprite = enemy;
         }
      }

      if (abs(deltaY) < 13 && collidable && (this.facing == 0 && deltaX < 22 && deltaX > 0 || this.facing == 4 && deltaX > -22 && deltaX < 0) && !this.hasHit(enemy)) {
         this.grabbed = enemy;
      }

      if (combatState && collidable && deltaY < 2 && (this.facing == 0 && deltaX < 22 && deltaX > 0 || this.facing == 4 && deltaX > -22 && deltaX < 0) && this.grabbed != -1) {
         // In state 22, a hit lands only when climbStepX is 7 and phase is 0.
         if (this.state != 22 || this.climbStepX == 7 && this.phase == 0) {
            this.setEnemyState(enemy, this.hitReaction(this.state));
            this.levelStats[this.mode][2] += 50;
         }
      }

      if (this.getY() >= this.sprites[enemy][2] - 27 && this.phase == 0) {
         if (this.getX() >= this.sprites[enemy][1] - 9 - 5 && this.getX() <= this.sprites[enemy][1] + 9 + 5 && (this.state == 13 || this.state == 14 || this.state == 68) && !this.hasHit(enemy)) {
            this.setEnemyState(enemy, 17);
         }
      }

      // Enemy slots 17 and 19 get a special state 20 reaction when mode is 0 and the
      // hero faces direction 0 within 18 pixels.
      if (this.mode == 0 && (enemy == 17 || enemy == 19) && combatState && collidable && this.facing == 0 && this.getX() >= this.sprites[enemy][1] - 18 && this.getX() <= this.sprites[enemy][1] + 18) {
         this.setEnemyState(enemy, 20);
      }

      // These flags are cleared on every call while hints are off, and for enemy slots above 19
      // when mode is 0.
      if (this.renderer.hintsOn == 0) {
         this.guardHintShown = false;
         this.alert = false;
      }

      if (enemy > 19 && this.mode == 0) {
         this.guardHintShown = false;
         this.alert = false;
      }

      switch (this.sprites[enemy][5]) {
         case 0:
            if (this.sprites[enemy][12] != 6) {
               if ((this.sprites[enemy][3] & 2) == 0 && this.sprites[enemy][4] == 1) {
                  this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
               }

               if (this.sprites[enemy][3]++ > this.getFrameCount(this.sprites[enemy][5], spriteSet) && this.sprites[enemy][12] != 6) {
                  this.setEnemyState(enemy, 3);
               }
            }

            if (this.sprites[enemy][12] == 7 || this.sprites[enemy][12] == 8) {
               if (this.canTransform && !this.paused) {
                  if (this.sprites[enemy][12] == 7) {
                     this.setEnemyState(enemy, 32);
                  } else {
                     this.setEnemyState(enemy, 33);
                  }
               }

               return;
            }
            break;
         case 1:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // The turn hint [11] decides what follows: 1 goes to state 6, -1 turns around and goes
            // to state 1, and anything else takes a random next state from rollNextState.
            if (this.sprites[enemy][3]++ > 5 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.sprites[enemy][12] == 2) {
                  this.setEnemyState(enemy, this.rollNextState(type));
               } else if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  if (this.sprites[enemy][11] == 1) {
                     this.setEnemyState(enemy, 6);
                  } else if (this.sprites[enemy][11] == -1) {
                     this.sprites[enemy][9] = this.sprites[enemy][9] == 4 ? (short) 0 : (short) 4;
                     this.setEnemyState(enemy, 1);
                     this.sprites[enemy][1] -= dir * 7;
                  } else {
                     this.setEnemyState(enemy, this.rollNextState(type));
                  }
               }
            }

            if (touchHero && this.isFacingHero(dir, deltaX) && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
               return;
            }
            break;
         case 2:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 1 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, this.rollNextState(type));
            }

            if (touchHero && this.isFacingHero(dir, deltaX) && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
               return;
            }
            break;
         case 3:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  if (this.sprites[enemy][11] == 1) {
                     this.setEnemyState(enemy, 6);
                  } else if (this.sprites[enemy][11] == -1) {
                     this.setEnemyState(enemy, 1);
                  } else {
                     this.setEnemyState(enemy, this.rollNextState(type));
                  }
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEnemyState(enemy, this.rollNextState(type));
               }
            }
            break;
         case 4:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 3, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 3, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 3 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  if (this.sprites[enemy][11] == 1) {
                     this.setEnemyState(enemy, 6);
                  } else if (this.sprites[enemy][11] == -1) {
                     this.setEnemyState(enemy, 1);
                  } else {
                     this.setEnemyState(enemy, this.rollNextState(type));
                  }
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEnemyState(enemy, this.rollNextState(type));
               }
            }
            break;
         case 5:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 3, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 3, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 3 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  if (this.sprites[enemy][11] == 1) {
                     this.setEnemyState(enemy, 6);
                  } else if (this.sprites[enemy][11] == -1) {
                     this.setEnemyState(enemy, 1);
                  } else {
                     this.setEnemyState(enemy, this.rollNextState(type));
                  }
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEnemyState(enemy, this.rollNextState(type));
               }
            }
            break;
         case 6:
            if (this.sprites[enemy][3] % 1 == 0) {
               this.sprites[enemy][1] += dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet);
            }

            this.renderer.drawSprite(this.sprites[enemy][1], this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), spriteSet, this.sprites[enemy][9]);
            if (touchHero && !sweepOn && (this.sprites[enemy][9] == 4 && this.facing == 0 && this.sprites[enemy][1] - this.getX() > 0 || this.sprites[enemy][9] == 0 && this.facing == 4 && this.sprites[enemy][1] - this.getX() < 0)) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
            }

            if (this.sprites[enemy][1] >= this.sprites[enemy][7] && this.sprites[enemy][9] == 0) {
               this.sprites[enemy][1] -= 6;
               this.sprites[enemy][9] = 4;
               this.setEnemyState(enemy, 6);
               this.sprites[enemy][3] = 0;
            } else if (this.sprites[enemy][1] <= this.sprites[enemy][6] && this.sprites[enemy][9] == 4) {
               this.sprites[enemy][1] += 6;
               this.sprites[enemy][9] = 0;
               this.setEnemyState(enemy, 6);
               this.sprites[enemy][3] = 0;
            }

            if (this.sprites[enemy][3]++ > 1 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 6);
               this.sprites[enemy][3] = 0;
               if (type == 0) {
                  this.sprites[enemy][1] += dir * 4;
               }
            }
            break;
         case 8:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && touchHero && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
            }

            // These run after the shot-state choice above, so being passive or out of touch overrides
            // it in the same call.
            if (sweepOn) {
               this.setEnemyState(enemy, 1);
            }

            if (!touchHero) {
               this.setEnemyState(enemy, 1);
            }

            if (touchHero && !sweepOn && this.sprites[enemy][3] == 0) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }
            break;
         case 9:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && touchHero && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
            }

            if (sweepOn) {
               this.setEnemyState(enemy, 4);
            }

            if (!touchHero) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  this.setEnemyState(enemy, 4);
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEnemyState(enemy, 4);
               }
            }

            if (touchHero && !sweepOn && this.sprites[enemy][3] == 0) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }
            break;
         case 10:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && touchHero && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
            }

            if (sweepOn) {
               this.setEnemyState(enemy, 5);
            }

            if (!touchHero) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  this.setEnemyState(enemy, 5);
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEnemyState(enemy, 5);
               }
            }

            if (touchHero && !sweepOn && this.sprites[enemy][3] == 0) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }
            break;
         case 11:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (touchHero && !sweepOn && (this.sprites[enemy][3] == 0 || this.sprites[enemy][3] == 4 || this.sprites[enemy][3] == 8)) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = 0;
            }

            // States 11, 12 and 13 hand over to 14, 15 and 16 respectively, which then choose a
            // shot state after their hold.
            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 14);
            }
            break;
         case 12:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // Unlike case 11, this fires regardless of sweepOn.
            if ((this.sprites[enemy][3] == 0 || this.sprites[enemy][3] == 4 || this.sprites[enemy][3] == 8) && touchHero) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 15);
            }
            break;
         case 13:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if ((this.sprites[enemy][3] == 0 || this.sprites[enemy][3] == 4 || this.sprites[enemy][3] == 8) && touchHero) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 16);
            }
            break;
         case 14:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 5 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
            }
            break;
         case 15:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 5 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
            }
            break;
         case 16:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 5 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
            }
            break;
         case 17:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.typeFlag(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (type == 1 || type == 14) {
                  this.sprites[enemy][1] -= dir * 3;
               }

               this.setEnemyState(enemy, 26);
               return;
            }
            break;
         case 18:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 1 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, this.rollNextState(type));
            }

            if (touchHero && this.isFacingHero(dir, deltaX) && !sweepOn) {
               this.setEnemyState(enemy, this.chooseShotState(deltaTangent));
            }

            if (this.sprites[enemy][3] == 3 || this.sprites[enemy][3] == 6) {
               this.enqueueEvent(17, dir, this.sprites[enemy][1] + 5 * dir << 8, this.sprites[enemy][2] - 34 << 8, 0, 0, 0);
            }
            break;
         case 19:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.typeFlag(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (type == 0) {
                  this.sprites[enemy][1] -= dir * 2;
               } else {
                  this.sprites[enemy][1] -= dir * 4;
               }

               this.setEnemyState(enemy, 26);
            }

            if ((type == 1 || type == 14) && this.sprites[enemy][5] == 19 && this.sprites[enemy][3] == this.typeFlag(this.sprites[enemy][5]) * 2 && this.sprites[enemy][3] % this.typeFlag(this.sprites[enemy][5]) == 0) {
               this.sprites[enemy][9] = this.sprites[enemy][9] == 4 ? (short) 0 : (short) 4;
               return;
            }
            break;
         case 20:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if ((enemy == 17 || enemy == 19) && this.renderer.hintsOn == 1 && this.mode == 0) {
               this.alert = true;
            }

            if (this.sprites[enemy][3]++ > this.typeFlag(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.sprites[enemy][1] -= dir * 4;
               this.setEnemyState(enemy, 26);
               this.alert = false;
               this.guardHintShown = false;
               return;
            }
            break;
         case 21:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.typeFlag(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (type == 1 || type == 14) {
                  this.sprites[enemy][1] += dir * 1;
               }

               this.setEnemyState(enemy, 26);
               return;
            }
            break;
         case 22:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.typeFlag(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 26);
               return;
            }
            break;
         case 23:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.typeFlag(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 25);
               return;
            }
            break;
         case 24:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3] == 5 * this.typeFlag(this.sprites[enemy][5])) {
               this.enqueueEvent(19, dir, this.sprites[enemy][1] + 7 << 8, this.sprites[enemy][2] - 21 << 8, 0, 0, 0);
            }

            if (this.sprites[enemy][3]++ > this.typeFlag(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (type == 0) {
                  this.sprites[enemy][1] -= dir * 3;
               } else {
                  this.sprites[enemy][1] -= dir * 7;
               }

               this.setEnemyState(enemy, 26);
               return;
            }
            break;
         case 25: {
            int steps = 0;
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / this.typeFlag(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.typeFlag(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               // scan backwards for solid ground, at most 60 pixels
               while (!this.isBlockedAt(this.sprites[enemy][1] - steps * dir, this.sprites[enemy][2] - 1) && ++steps <= 60) {
               }

               if (steps > 60) {
                  this.setEnemyState(enemy, 28);
               } else {
                  this.setEnemyState(enemy, 26);
               }

               this.sprites[enemy][9] = this.sprites[enemy][9] == 4 ? (short) 0 : (short) 4;
               this.sprites[enemy][1] -= dir * 24;
               return;
            }
            break;
         }
         case 26:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // For enemies 17 and 19 with mode 0 and hintsOn 1, this forces the hero's
            // facing, tile and currentScreen on every call.
            if (this.mode == 0 && (enemy == 17 || enemy == 19) && !this.guardHintShown && this.renderer.hintsOn == 1) {
               this.facing = 0;
               if (enemy == 17) {
                  this.messageId = 58;
               } else {
                  this.messageId = 60;
               }

               this.currentScreen = 24;
            }

            if (abs(deltaY) < 2 && (this.facing == 0 && dir == -1 && deltaX <= 30 && deltaX >= 10 || this.facing == 4 && dir == -1 && deltaX >= -10 && deltaX <= 10 || this.facing == 0 && dir == 1 && deltaX <= 10 && deltaX >= -10 || this.facing == 4 && dir == 1 && deltaX >= -30 && deltaX <= -10)) {
               this.hitEnemy = enemy;
            }

            if (this.sprites[enemy][3]++ > (this.phase == 0 ? 5 : 1) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.mode == 0 && (enemy == 17 || enemy == 19) && !this.guardHintShown && this.renderer.hintsOn == 1) {
                  return;
               }

               this.setEnemyState(enemy, 27);
               return;
            }
            break;
         case 27:
            ++this.sprites[enemy][3];
            if (this.sprites[enemy][3] % 8 != 0 && this.sprites[enemy][3] <= 48 && this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 8, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 8, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // This reaches 48 without returning, so the window test below needs its own < 48 guard
            // to keep a removed enemy from becoming hitEnemy.
            if (this.sprites[enemy][3] >= 48) {
               this.sprites[enemy][12] = -1;
               this.hitEnemy = -1;
               this.grabbed = -1;
            }

            if (abs(deltaY) < 2 && this.sprites[enemy][3] < 48 && (this.facing == 0 && dir == -1 && deltaX <= 30 && deltaX >= 10 || this.facing == 4 && dir == -1 && deltaX >= -10 && deltaX <= 10 || this.facing == 0 && dir == 1 && deltaX <= 10 && deltaX >= -10 || this.facing == 4 && dir == 1 && deltaX >= -30 && deltaX <= -10)) {
               this.hitEnemy = enemy;
            }
            break;
         case 28: {
            int step = 0;
            if (this.sprites[enemy][9] == 4) {
               step -= 3;
            } else {
               step += 3;
            }

            if (this.isBlockedAt(this.sprites[enemy][1] + step + 9 * dir, this.sprites[enemy][2])) {
               if (this.sprites[enemy][3] % 3 == 0) {
                  // This keeps the enemy inside the tile column of its spawn x, objects[enemy][1].
                  // With tileSize 128 and spawn x 300, the column starts at 256. The upper bound
                  // is then 256 + 128 - 30 = 354 when dir is 1, and 414 when dir is -1.
                  if (this.sprites[enemy][1] >= this.objects[enemy][1] / this.tileSize * this.tileSize && this.sprites[enemy][1] <= this.objects[enemy][1] / this.tileSize * this.tileSize + this.tileSize - dir * 30) {
                     this.sprites[enemy][1] += step;
                  } else {
                     this.setEnemyState(enemy, 26);
                  }
               }
            } else {
               this.setEnemyState(enemy, 26);
            }

            if (this.isBlockedAt(this.sprites[enemy][1] + step + 9 * dir, this.sprites[enemy][2] - 16)) {
               this.setEnemyState(enemy, 29);
               if (type == 1 || type == 14) {
                  this.sprites[enemy][9] = this.sprites[enemy][9] == 4 ? (short) 0 : (short) 4;
               }
            }

            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.sprites[enemy][3] = 0;
               return;
            }
            break;
         }
         case 29:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 31);
               return;
            }
            break;
         case 30:
            ++this.sprites[enemy][3];
            if (this.sprites[enemy][3] % 2 != 0 && this.sprites[enemy][3] <= 10 && this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3] >= 10) {
               this.sprites[enemy][12] = -1;
               this.hitEnemy = -1;
               this.grabbed = -1;
               return;
            }
            break;
         case 31:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 31);
               return;
            }
            break;
         case 32:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1], this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
            }
            break;
         case 33:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1], this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 35) {
               this.updateScore();
               this.renderer.setScreen(26);
            }
            break;
         case 34:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.poseStep(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), this.sprites[enemy][2], this.poseImage(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 1 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEnemyState(enemy, 30);
            }
            break;
         default:
            return;
      }
   }

	private boolean canPass(int index, int direction, int targetX, int targetY) {
		short spriteX = this.sprites[index][1];
		short spriteY = this.sprites[index][2];
		if(this.sprites[index][12] == 6) {
			return true;
		}

		if(relativeX(spriteX) >= 0 && relativeX(spriteX) <= this.tileSize) {
			if(relativeY(spriteY) < 0 || relativeY(spriteY) > this.tileHeight) {
				return false;
			}

			// without an explicit target, the player's position is used
			if(targetX == 0 && targetY == 0) {
				targetX = this.getX();
				targetY = this.getY();
			}
			// headY sits headHeight above the feet: 28, or 20 in the states listed there.
			int headY = targetY - this.headHeight();
			if(direction == 0) {
				boolean clear = false;
				if(!this.castRay(spriteX, spriteY, targetX, headY, 1)) {
					return true;
				}

				if(!this.castRay(spriteX, spriteY - 27, targetX, headY, 1)) {
					clear = true;
				} else {
					clear = false;
				}

				return clear;
			}

			if(direction == -5) {
				boolean clearLow = false;
				if(!this.castRay(spriteX, spriteY - 27, targetX, headY, 1)) {
					return true;
				}

				if(!this.castRay(spriteX, spriteY - 27, targetX, targetY, 1)) {
					clearLow = true;
				} else {
					clearLow = false;
				}

				return clearLow;
			}

			if(direction != 4 && direction != 3 && direction != 7) {
				return false;
			}

			boolean clearHigh = false;
			if(!this.castRay(spriteX, spriteY - 27, targetX, headY, 1)) {
				return true;
			}

			if(!this.castRay(spriteX, spriteY - 27, targetX, targetY - 16, 1)) {
				clearHigh = true;
			} else {
				clearHigh = false;
			}

			return clearHigh;
		} else {
			return false;
		}
	}

	private int headHeight() {
		return this.state != 5 && this.state != 6 && this.state != 7 && this.state != 22 && this.state != 69 && this.state != 43 && this.state != 44 && this.state != 45 && this.state != 46 && this.state != 49 && this.state != 50 && this.state != 62 && this.state != 63?28:20;
	}

	private void hitHero(int index) {
		this.shotCooldown = 10;
		this.applyDamage(this.sprites[index][0] == 14?6:3);
		this.hitFlashFrame = 0;
		this.hitFlashOn = true;
	}

	private int chooseShotState(int delta) {
		int result = abs(delta) < 25?8:delta > 1?9:10;
		if(delta < 0 && (this.state == 5 || this.state == 7 || this.state == 6 || this.state == 22 || this.state == 69)) {
			result = 10;
		}

		if(delta == 0 && (this.state == 5 || this.state == 7 || this.state == 6 || this.state == 69 || this.state == 22)) {
			result = 11;
		}

		if(soundOn) {
			result = 3;
		}

		return result;
	}

	private boolean isNear(int index) {
		boolean near = false;
		// && binds tighter than ||, so sweepOn counts as near only for type 14.
		if(this.sprites[index][0] == 14 && (Math.abs(this.sprites[index][1] - this.getX()) <= 30 && this.sprites[index][2] == this.getY() || sweepOn)) {
			near = true;
		}

		return near;
	}

	private static int hitReaction(int type) {
		switch(type)
		{
		case 15:
			return 23;
		case 17:
			return 22;
		case 18:
			return 19;
		case 19:
			return 20;
		case 20:
			return 21;
		case 21:
			return 24;
		case 22:
			return 17;
		case 76:
			return 22;
		default:
			break;
		}
		return 23;
	}

	private int rollNextState(int mode) {
		this.roll = randomInRange(0,4);
		// reroll once to avoid repeating the previous pick
		if(this.roll == this.lastRoll) {
			this.roll = randomInRange(0,4);
		}

		this.lastRoll = this.roll;
		int result;
		switch(this.lastRoll)
		{
		case 0:
			result = 2;
			break;
		case 1:
			result = mode == 0?18:2;
			break;
		case 2:
			result = 1;
			break;
		case 3:case 4:
			result = mode == 0?18:1;
			break;
		default:
			result = 0;
		}

		return result;
	}

	private static boolean isFacingHero(int side, int delta) {
		boolean away = false;
		if(side == -1 && delta > 0 || side == 1 && delta < 0) {
			away = true;
		}

		return away;
	}

	private static int turnAnimation(int kind, int variant) {
		switch(kind)
		{
		case 8:
			return variant != 1 && variant != 14?17:13;
		case 9:
			return variant != 1 && variant != 14?17:7;
		case 10:
			return variant != 1 && variant != 14?17:15;
		case 11:
			return variant != 1 && variant != 14?15:13;
		case 12:
			return variant != 1 && variant != 14?17:11;
		case 13:
			return variant != 1 && variant != 14?16:14;
		default:
			return 0;
		}
	}

	private static int walkAnimation(int kind, int variant) {
		switch(kind) {
		case 8:
			return variant != 1 && variant != 14?34:31;
		case 9:
			return variant != 1 && variant != 14?39:45;
		case 10:
			return variant != 1 && variant != 14?25:15;
		case 11:
			return variant != 1 && variant != 14?25:25;
		case 12:
			return variant != 1 && variant != 14?34:38;
		case 13:
			return variant != 1 && variant != 14?18:9;
		default:
			return 0;
		}
	}

	private static int typeFlag(int type) {
	return type == 17||type == 19||type == 20||type == 21||type == 22||type == 23||type == 25||type == 24?1:0;
	}

	private void updateTurret(int index) {
		byte layer = 6;

		short[] data = this.sprites[index];
		boolean reset = false;
		int side = data[8] == 0?DIR_RIGHT:DIR_LEFT;
		switch(this.sprites[index][9]) {
		case 0:
			this.renderer.drawSprite(data[8] == 0?data[2]:data[2] + 1, data[3], data[7], layer, data[8]);
			break;
		case 1:
			++data[4];
			if(data[4] > 10) {
				data[4] = 0;
			}

			if(this.mode == 2) {
				// sweep the aim angle back and forth around 270
				if(this.objects[this.currentRoute + 10][4] == 1) {
					if(this.currentRoute == 3) {
						if(data[5] == 0) {
							--data[6];
						} else if(data[5] == 1) {
							++data[6];
						}

						if(data[6] <= 240 && data[5] == 0) {
							data[5] = 1;
						} else if(data[6] >= 270 && data[5] == 1) {
							this.objects[this.currentRoute + 10][4] = 0;
							data[5] = 0;
							data[6] = 270;
							this.setTurretState(index,0);
						}
					} else if(this.currentRoute == 2) {
						if(data[5] == 0) {
							++data[6];
						} else if(data[5] == 1) {
							--data[6];
						}

						if(data[6] >= 300 && data[5] == 0) {
							data[5] = 1;
						} else if(data[6] <= 270 && data[5] == 1) {
							this.objects[this.currentRoute + 10][4] = 0;
							data[5] = 0;
							data[6] = 270;
							this.setTurretState(index,0);
						}
					}
				}
			} else if(this.mode != 2) {
				// aim at the player
				data[6] = (short)this.angleBetween(this.getX(), this.getY(), data[2], data[3]);
				if(this.getX() < data[2] && this.getY() < data[3]) {
					data[6] = (short)(180 - data[6]);
				} else if(this.getX() == data[2] && this.getY() < data[3]) {
					data[6] = 90;
				} else if(this.getX() > data[2] && this.getY() > data[3]) {
					data[6] = (short)(360 - data[6]);
				} else if(this.getX() == data[2] && this.getY() > data[3]) {
					data[6] = 270;
				} else if(this.getX() < data[2] && this.getY() == data[3]) {
					data[6] = 180;
				} else if(this.getX() > data[2] && this.getY() == data[3]) {
					data[6] = 0;
				} else if(this.getX() < data[2] && this.getY() > data[3]) {
					data[6] = (short)(180 + data[6]);
				}
			}

			// pick frame, flip and muzzle offset from the angle
			if(data[6] == 180) {
				data[7] = 30;
				data[8] = 0;
				this.muzzleOffsetX = this.muzzleOffsetXs[0];
				this.muzzleOffsetY = this.muzzleOffsetYs[0];
			} else if(data[6] > 180 && data[6] <= 200) {
				data[7] = 30;
				data[8] = 0;
				this.muzzleOffsetX = this.muzzleOffsetXs[1];
				this.muzzleOffsetY = this.muzzleOffsetYs[1];
			} else if(data[6] > 200 && data[6] <= 220) {
				data[7] = 31;
				data[8] = 0;
				this.muzzleOffsetX = this.muzzleOffsetXs[1];
				this.muzzleOffsetY = this.muzzleOffsetYs[1];
			} else if(data[6] > 220 && data[6] <= 245) {
				data[7] = 32;
				data[8] = 0;
				this.muzzleOffsetX = this.muzzleOffsetXs[2];
				this.muzzleOffsetY = this.muzzleOffsetYs[2];
			} else if(data[6] > 245 && data[6] <= 260) {
				data[7] = 33;
				data[8] = 0;
				this.muzzleOffsetX = this.muzzleOffsetXs[3];
				this.muzzleOffsetY = this.muzzleOffsetYs[3];
			} else if(data[6] > 260 && data[6] <= 275) {
				data[7] = 34;
				data[8] = 0;
				this.muzzleOffsetX = this.muzzleOffsetXs[4];
				this.muzzleOffsetY = this.muzzleOffsetYs[4];
			} else if(data[6] > 275 && data[6] <= 295) {
				data[7] = 33;
				data[8] = 4;
				this.muzzleOffsetX = this.muzzleOffsetXs[3];
				this.muzzleOffsetY = this.muzzleOffsetYs[3];
			} else if(data[6] > 295 && data[6] <= 305) {
				data[7] = 32;
				data[8] = 4;
				this.muzzleOffsetX = this.muzzleOffsetXs[2];
				this.muzzleOffsetY = this.muzzleOffsetYs[2];
			} else if(data[6] > 305 && data[6] <= 320) {
				data[7] = 31;
				data[8] = 4;
				this.muzzleOffsetX = this.muzzleOffsetXs[1];
				this.muzzleOffsetY = this.muzzleOffsetYs[1];
			} else if(data[6] > 320 && data[6] <= 340) {
				data[7] = 30;
				data[8] = 4;
				this.muzzleOffsetX = this.muzzleOffsetXs[0];
				this.muzzleOffsetY = this.muzzleOffsetYs[0];
			} else if(data[6] > 340 && data[6] <= 360) {
				data[7] = 30;
				data[8] = 4;
				this.muzzleOffsetX = this.muzzleOffsetXs[0];
				this.muzzleOffsetY = this.muzzleOffsetYs[0];
			}

			this.renderer.drawSprite(data[8] == 0?data[2]:data[2] + 1, data[3], data[7], layer, data[8]);
			if(data[4] % 5 == 0 && (this.mode != 2 || this.subMode != 0) || this.mode == 2 && this.objects[this.currentRoute + 10][4] == 1 && data[4] % 5 == 0 && (this.currentRoute == 2 || this.currentRoute == 3)) {
				this.enqueueEvent(11,this.facing,(data[2] + side * this.muzzleOffsetX << 8),(data[3] + this.muzzleOffsetY << 8),0,0,0,index);
			}
			break;
			default:
				break;
			case 2:
				this.renderer.drawSprite(data[2],data[3],59,layer,0);

		}

		for(int other = 0; other < this.objects.length; ++other) {
			if(this.objects[other][0] == 3 && this.sprites[other][15] != 1) {
				int target = other;
				if(this.objects[index][1] == this.objects[target][1]) {
					reset = false;
					if(!this.isAngleInRange(this.sprites[target][2], this.sprites[target][3], this.getX(), this.getY(), this.sprites[target][9], this.sprites[target][9] + this.sprites[target][11]) && !this.isPathBlocked(this.sprites[target][2], this.sprites[target][3], this.sprites[target][4], this.sprites[target][5]) && !this.isPathBlocked(this.sprites[target][2], this.sprites[target][3], this.sprites[target][6], this.sprites[target][7]) || this.state == 0 || this.state == 5 || this.state == 24 || this.state == 28 || this.castRay(this.getX(), this.getY(), this.sprites[target][2], this.sprites[target][3], 4) || soundOn) {
						reset = true;
					}

					if(reset) {
						this.setTurretState(index,0);
						data[4] = 0;
						this.sprites[target][8] = 2;
						return;
					}

					this.setTurretState(index,1);
						if(this.sprites[target][8] == 2) {
							this.sprites[target][8] = 1;
						}

						return;
				}
			}
		}
	}

	private void animateSprite(int index) {
		int shiftX = 0;
		int shiftY = 0;
		if((int)(this.sprites[index][3] & 1) == 0) {
			shiftX = (this.sprites[index][4] >> 2 & 1) << 1;
		} else {
			shiftY = (this.sprites[index][4] >> 2 & 1) << 1;
		}

		if(this.sprites[index][3] == 3 || this.sprites[index][3] == 0) {
			this.renderer.drawSprite(this.sprites[index][1] + shiftX, this.sprites[index][2] + shiftY, this.sprites[index][3] == 3?36:35, 6, 0);
		}

		if(++this.sprites[index][4] > 8) {
			this.sprites[index][4] = 0;
		}

	}

	private boolean overlapsPlayer(int centerX, int centerY, int width, int height) {
		boolean overlaps = false;

		// probe several heights along the player's body
		for(int offset = 28; offset >= 0; offset -= 8) {
			if(this.getX() + 10 >= centerX - (width >> 1) && this.getX() - 10 <= centerX + (width >> 1) && this.getY() - offset >= centerY - (height >> 1) && this.getY() - offset <= centerY + (height >> 1)) {
				overlaps = true;
			}
		}

		return overlaps;
	}

	private static boolean inHitZone(int x, int y) {
		boolean inside = false;
		if(x >= 184 && x <= 200 && y >= 24 && y <= 72) {
			inside = true;
		}

		return inside;
	}

	private void updateCrate(int index) {
		short[] data = this.sprites[index];
		if(index == this.selectedIndex && this.isActionAllowed(this.sprites[index][0], index) && this.sprites[7][4] != 1) {
			this.activeIndex = 0;
			this.hitList[this.activeIndex] = index;
			int deltaX = this.getX() - data[1];
			if(this.facing == 0 && deltaX > 0 && !this.isIdle()) {
				this.facing = 4;
			} else if(this.facing == 4 && deltaX < 0 && !this.isIdle()) {
				this.facing = 0;
			}
		}

		switch(this.sprites[index][4]) {
		case 0:
			data[3] = 0;
			this.renderer.drawSprite(data[1],data[2],60,6,0);
			break;
		case 1:
			this.renderer.drawSprite(data[1],data[2],61,6,0);
			if(data[3] == 0) {
				++data[3];
				this.enqueueEvent(25,this.facing, (data[1] << 8),(data[2] << 8),0,0,0);
			}
		}

		data[1] += 2;
		if(this.sprites[this.crateSlot][1] - 14 > this.getX() / this.tileSize * this.tileSize + this.tileSize) {
			this.sprites[this.crateSlot][1] = 112;
			this.sprites[this.crateSlot][2] = 8;
			this.sprites[this.crateSlot][4] = 0;
			if(this.crateSlot == this.selectedIndex) {
				this.selectedIndex = -1;
			}

			--this.crateSlot;
			if(this.crateSlot < 2) {
				this.crateSlot = 6;
			}
		}

		if(this.selectedIndex == -1) {
			this.stopAiming();
		}

	}

	private void updateTrapdoor(int index) {
		short[] data = this.sprites[index];
		switch(data[4]) {
		case 0:
			this.renderer.drawSprite(data[1],data[2] - 2, 64 + data[3],6,0);
			return;
		case 1:
			++data[3];
			if(data[3] == 5) {
				for(int row = 0; row <= 1; ++row) {
					int tileX = data[1] / 8 * 8;
					int tileY = data[2] / 8 * 8;
					this.renderer.drawTileRow(3,tileX - 12,tileY + row * 8 - 6 - 4, (short)Actor.LEVEL_TILES[this.mode][0],-1);
				}
			}

			if(data[3] <= 6) {
				data[2] += 24;
				this.renderer.drawSprite(data[1],data[2] - 2, 64 + data[3],6,0);
			}
			break;
		default:
			break;
		}
	}

	private void updateRoute(int index) {
		short[] data = this.sprites[index];
		this.renderer.drawSprite(data[2],data[3] - 8, 70,6,0);

		for(int other = 0; other < this.objects.length; other++) {
			if(this.objects[other][0] == 7 && this.objects[this.currentRoute + 10][1] == this.objects[other][1] && this.objects[this.currentRoute + 10][4] == 1) {
				this.setTurretState(other,1);
			}
		}

	}

	private int pickRoute() {
		return randomInRange(0, 3);
	}

	private int packRoutePosition(int route) {
		short low = this.sprites[route + 10][2];
		short high = this.sprites[route + 10][3];
		return high << 16 | low;
	}

	private void updateLeader(int index) {
		this.counters[5] = 300;

		short[] data = this.sprites[index];
		int deltaX = this.getX() - data[1];
		if(this.isClearAbove(index) && (this.facing == 0 && deltaX < 0 || this.facing == 4 && deltaX > 0) && this.activeIndex < 5 && this.isActionAllowed(this.sprites[index][0], index)) {
			this.hitList[++this.activeIndex] = index;
		}

		if(this.sprites[7][4] == 1 && this.isBlockedAt(this.getX(), this.getY()) && this.grabbed == -1 && this.sprites[14][3] != 32) {
			data[3] = 0;
			if(this.state != 2) {
				if(this.getY() != data[2]) {
					if(this.getX() < this.sprites[7][1]) {
						this.facing = 0;
					} else {
						this.facing = 4;
					}
				}

				this.enterState(2);
			}
		}

		switch(data[3]) {
		case 0:
			this.attackMode = 1;
			if(this.sprites[7][4] == 1) {
				if(data[1] <= this.sprites[7][1]) {
					data[4] = 0;
				} else {
					data[4] = 4;
				}
			} else {
				if(this.aiMode == 0) {
					// pick a route different from the previous one
					this.currentRoute = this.pickRoute();
					if(this.currentRoute == this.lastRoute) {
						++this.currentRoute;
						if(this.currentRoute > 3) {
							this.currentRoute = 0;
						}
					}

					this.lastRoute = this.currentRoute;
					this.routeX = this.packRoutePosition(this.currentRoute) & 0xFFFF;
				}

				data[3] = 2;
			}
			default:
				break;
		case 2:
				for(int step = 0; step++ < 2;) {
					// Before each step, it probes 36 and 20 px above the feet, probeOffsetX ahead.
					if(!this.isBlockedAt(data[1] + this.probeOffsetX, data[2] - 36) && !this.isBlockedAt(data[1] + this.probeOffsetX, data[2] - 20)) {
						if(this.routeX - 12 < data[1]) {
							data[4] = 4;
							--data[1];
							if(data[1] <= this.routeX - 12) {
								data[4] = 0;
								data[5] = 0;
								data[3] = 72;
							}
						} else if(this.routeX > data[1]) {
							++data[1];
							if(data[1] >= this.routeX) {
								data[5] = 0;
								data[3] = 72;
							}
						}
					}
				}
				break;
		case 72:
			if(this.currentRoute == 0) {
				this.attackMode = 2;
			} else {
				this.attackMode = 1;
			}

			if(data[5]++ > 75) {
				// Raising this flag starts the sweep in updateTurret. State 73 waits until that
				// sweep clears it again.
				this.objects[this.currentRoute + 10][4] = 1;
				data[3] = 73;
			}
			break;
		case 73:
			if(this.objects[this.currentRoute + 10][4] == 0) {
				data[3] = 0;
				if(this.sprites[17][16] == 1) {
					this.sprites[17][16] = 0;
					this.sprites[17][10] = 0;
					this.sprites[17][9] = 2;
				} else if(this.sprites[18][16] == 1) {
					this.sprites[18][16] = 0;
					this.sprites[18][10] = 0;
					this.sprites[18][9] = 2;
				}

				this.emitterTimers[17] = 0;
				this.emitterTimers[18] = 0;
				this.randomEmitterPicked = 0;
			}
		}

		++data[5];
	}

	private void updateMine(int index) {
		short[] data;
		if((data = this.sprites[index])[1] >= this.originX && data[1] <= this.originX + this.tileSize) {
			if(data[2] >= this.originY && data[2] <= this.originY + this.tileHeight) {
				int deltaX = this.getX() - data[1];
				if(this.isClearAbove(index) && (this.facing == 0 && deltaX < 0 || this.facing == 4 && deltaX > 0) && this.activeIndex < 5 && this.isActionAllowed(this.sprites[index][0], index)) {
					this.hitList[++this.activeIndex] = index;
				}

				switch(this.sprites[index][7]) {
				case 0:
					if(data[4] <= 0 && data[3] == 0) {
						++data[4];
						++data[5];
					} else if(data[4] >= 2 && data[3] == 1) {
						--data[4];
						--data[5];
					}

					if(data[4] == 2) {
						data[3] = 1;
					}

					if(data[4] == 0) {
						data[3] = 0;
					}

					if(data[3] == 0) {
						++data[4];
						++data[5];
					} else if(data[3] == 1) {
						--data[4];
						--data[5];
					}

					if(this.isHeroWithinX(24,data[1]) && this.getY() == data[2] + 1) {
						this.setMineState(index,1);
					}
					break;
				case 1:
					if(data[6] < 4) {
						++data[6];
					}

					this.renderer.drawSprite(data[1],data[2] - 5 * data[6],13, 6,0);
					if(data[6] == 4) {
						this.setMineState(index,2);
						data[6] = 0;
					}
					break;
				case 2:
					if(data[6] < 4) {
						++data[6];
					}

					if(data[6] == 2) {
						this.enqueueEvent(4,this.facing, (data[1] << 8), (data[2] - 20 << 8),5120,0,0);
					}
					break;
				default:
					break;
				}

				if(this.sprites[index][7] != 2) {
					this.renderer.drawSprite(data[1],data[2], this.animTick++ % 5 == 0?11:12,6,0);
					if(this.animTick >= 20) {
						this.animTick = 0;
					}
				}
				return;
			}
		}
	}

	private boolean shotHitsHero(int x, int y) {
		boolean hit = false;
		if(x <= this.getX() + 10 && x >= this.getX() - 10 && y >= this.getY() - 36 && y <= this.getY()) {
			if(this.mode == 2 && this.subMode == 1) {
				if(this.state == 0) {
					hit = true;
					this.applyDamage(1);
				}
			} else {
				hit = true;
				this.applyDamage(3);
			}
		}

		return hit;
	}


    private void setEnemyState(int index, int value) {
        sprites[index][5] = (short) value;
        sprites[index][3] = 0;
    }

    private void climbOrJump() {
        int dir = (facing == 0) ? DIR_RIGHT : DIR_LEFT;
        if (!isBlockedAt(getX() + dir + probeOffsetX, (offsetY >> 8) - 36)
                && isBlockedAt(getX() + dir + probeOffsetX, (offsetY >> 8) - 8)) {
            for (int i = 0; i < 10 && !isBlockedAt(getX(), getY() - 10); i++)
                addXOffset(dir);
            for (int i = 0; i <= 36 && isBlockedAt(getX(), getY() - 1); i++)
                addYOffset(-1);
            enterState(27);
            return;
        }
        if (!(aiMode == 1 && isBlockedAt(getX() + dir + probeOffsetX, getY() - 36))
                && !isBlockedAt(getX(), getY() - 36)) {
            enterState(9);
            return;
        }
    }

    private int relativeX(int x) {
        return x - getTileX();
    }

    private int relativeY(int y) {
        return y - getTileY();
    }

    private int selectState() {
        if (grabbed > -1) {
            int dx = 0;
            int sign = (sprites[grabbed][9] == 4) ? DIR_LEFT : DIR_RIGHT;
            while (!isBlockedAt(sprites[grabbed][1] - dx * sign, sprites[grabbed][2] - 1)) {
                dx += 7;
                if (isNearEdge())
                    return 17;
                if (dx > 60)
                    break;
            }
            if (dx > 60) {
                if (aiMode == 0)
                    return randomInRange(15, 17);
                return ((randomInRange(0, 1) == 0) ? randomInRange(15, 17)
                        : ((randomInRange(0, 1) == 0) ? 76
                        : 17));
            }
            return (aiMode == 0) ? 17
                    : ((randomInRange(0, 1) == 0) ? 76
                    : 17);
        }
        return (aiMode == 0) ? randomInRange(15, 17) : 15;
    }

    // Picks the next action for the sprite at index (-1 for none).
    // aiMode == 0 draws on more random choices.
    private int chooseAction(int index) {
        if (index == -1)
            return (aiMode == 0) ? selectState()
                    : 15;
        short type = sprites[index][9];
        if (facing == type)
            return (aiMode == 0) ? randomInRange(18, 19)
                    : 18;
        if (aiMode == 0) {
            if (sprites[index][0] == 14)
                return 17;
            return (randomInRange(0, 3) != 2) ? selectState()
                    : randomInRange(20, 21);
        }
        return (sprites[index][0] == 14) ? 17
                : selectState();
    }

    private static int abs(int value) {
        return (value < 0) ? -value
                : value;
    }

    // Re-syncs the map with the camera position and resets nearby sprites of types 0, 1 and 14.
    // full=true does this even when the camera has not moved.
    public final void refreshView(boolean full) {
        if (full) {
            originX = getTileX();
            originY = getTileY();
            renderer.scrollMapTo(getTileX(), getTileY());
            for (int index = 0;  index < sprites.length; index++) {
                short type = sprites[index][0];
                if (type == 0 || type == 1 || type == 14) {
                    int pos = packPosition(index);
                    int y = pos >> 16 & 65535;
                    int x = pos & 65535;
                    if (x >= originX - tileSize && x <= originX + 2 * tileSize
                            && y >= originY - tileHeight && y <= originY + 2 * tileHeight
                            && hasHit(index))
                        sprites[index][12] = -1;
                }
            }
            noise = 0;
            return;
        }
        if (getTileX() != originX || getTileY() != originY) {
            originX = getTileX();
            originY = getTileY();
            renderer.scrollMapTo(getTileX(), getTileY());
            noise = 0;
            for (int index = 0; index < sprites.length; index++) {
                short type = sprites[index][0];
                if (type == 0 || type == 1 || type == 14) {
                    int pos = packPosition(index);
                    int y = pos >> 16 & 65535;
                    int x = pos & 65535;
                    if (x >= originX - tileSize && x <= originX + 2 * tileSize
                            && y >= originY - tileHeight && y <= originY + 2 * tileHeight
                            && hasHit(index))
                        sprites[index][12] = -1;
                }
            }
        }
    }

  /**
   * The aim waits in any pose but standing, crouching and turning in either, the poses
   * updateAttack places the muzzle for.
   */
  private boolean isBusy() {
    return state != 0 && state != 1 && state != 5 && state != 6;
  }

  /**
   * A type 26 door: [4] opens one step a frame up to 4 while the player stands within 16 px of
   * [1] on the level of [2], and closes again once he leaves. It is drawn as frame [3] + [4] / 2.
   */
  private void updateDoor(int index) {
    short[] door = sprites[index];
    if (isHeroWithinX(16, door[1]) && abs(getY() - door[2]) < 8) {
      if (door[4] < 4) {
        door[4]++;
      }
    } else if (door[4] > 0) {
      door[4]--;
    }
    renderer.drawSprite(door[1], door[2], door[3] + door[4] / 2, 6, 0);
  }

  /**
   * Classes a slope as chooseShotState does: class 4 begins at 25, where a shot stops being level.
   * For example, 12 gives 1 and -30 gives 4.
   */
  private static int slopeClass(int slope) {
    return abs(slope) * 4 / 25;
  }

  /**
   * The player's own step each frame. Its poses are table aiMode of frames and altFrames, one row
   * per state: frames gives the image drawn on layer 0 for each value of stateFrame, altFrames the px
   * moved in the facing direction on that frame. States 9, 11, 12, 14 and 68 are in the air, with
   * verticalSpeed as the upward speed in 8.8, which loses 256 a frame down to -2048.
   */
  private void updatePlayer() {
    final int dir = facing == 0 ? DIR_RIGHT : DIR_LEFT;
    final int step = poseStep(state, stateFrame, aiMode);
    final boolean airborne = state == 9 || state == 11 || state == 12 || state == 14 || state == 68;

    // Each pose adds its noise once, at its start; the meter sinks by one a frame.
    if (stateFrame == 0) {
      addNoise();
      if (state == 12 || state == 14 || state == 68) {
        verticalSpeed = 0;
      }
    }
    decayNoise();

    if (!isBlockedAt(getX() + dir * (step + 8), getY() - 8)) {
      addXOffset(dir * step);
    }
    // The ledge climb takes the three steps canStandAt computed.
    if (state == 10 && stateFrame < 3) {
      offsetX += climbStepX;
      offsetY += climbStepY;
    }
    if (airborne) {
      offsetY -= verticalSpeed;
      if (verticalSpeed > -2048) {
        verticalSpeed -= 256;
      }
    }

    renderer.drawSprite(getX(), getY() + poseYOffset(state, stateFrame), poseImage(state, stateFrame, aiMode), 0, facing);

    // A pose that has shown its last frame loops, holds in the air, or hands on to the next state.
    if (++stateFrame > getFrameCount(state, aiMode)) {
      switch (state) {
        case 0:
        case 5:
        case 24:
        case 28:
          stateFrame = 0;
          break;
        case 9:
        case 11:
        case 12:
        case 14:
        case 68:
          break;
        case 1:
        case 6:
          facing = facing == 0 ? 4 : 0;
          setState(state == 1 ? 0 : 5, 0);
          break;
        case 2:
        case 3:
          setState(3, 0);
          break;
        case 53:
        case 69:
          // The heavy attack ends in one shot at a time, 8 px above the feet, at speed 16 << 8.
          if (!hasJumped) {
            hasJumped = true;
            enqueueEvent(1, facing, getX() << 8, getY() - 8 << 8, 16 << 8, 0, 0);
          }
          setState(state == 53 ? 0 : 5, 0);
          break;
        case 4:
        case 7:
        case 22:
          setState(5, 0);
          break;
        case 10:
          setState(24, 0);
          break;
        case 29:
        case 30:
          setState(28, 0);
          break;
        case 32:
        case 70:
        case 71:
          renderer.setScreen(22);
          break;
        case 64:
          renderer.setScreen(25);
          break;
        default:
          setState(0, 0);
          break;
      }
    }

    // Landing ends any state in the air; a missing floor starts a fall in any state on the ground.
    if (airborne && verticalSpeed < 0 && isBlockedAt(getX(), getY())) {
      for (int i = 0; i < 8 && isBlockedAt(getX(), getY() - 1); i++) {
        addYOffset(-1);
      }
      enterState(13);
    } else if (!airborne && !isBlockedAt(getX(), getY()) && state != 10 && state != 24
        && (state < 27 || state > 30) && state != 32 && state != 64 && state != 70 && state != 71) {
      enterState(12);
    }
    // Walking stops when its key is let go or a wall is ahead.
    if ((state == 2 || state == 3)
        && (!(facing == 0 ? renderer.isRightPressed() : renderer.isLeftPressed())
            || isBlockedAt(getX() + dir * 8, getY() - 8))) {
      setState(0, 0);
    }
  }
}
