import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScene implements Actor {

  public static final int MODE_NORMAL = 0;
  public static final int MODE_TITLE = 1;
  public static final int MODE_GAMEOVER = 2;

  private static final int DIR_LEFT = -1;
  private static final int DIR_RIGHT = 1;

  public static boolean soundOn;
  public static boolean musicOn;
  public GameScreen renderer;
  public Graphics graphics;
  public int initialPhase = 1;
  /**
   * Field initializers run in order, so phase starts at initialPhase, 1.
   */
  public int phase = initialPhase;
  public boolean paused;
  public int phase2 = 0;
  public int frameIndex;
  public int level = 1;
  public int ix = 0;
  public int selectedIndex = -1;
  public byte speed = 6;
  public int combo3;
  public int lastY;
  public short currentTile;
  public int gridSize = 20;
  /**
   * Rows take gridSize at construction (20); changing gridSize later does not resize the grid.
   */
  public byte[][] tileGrid = new byte[5][gridSize];
  public short cursor;
  public int score = 0;
  public int points = 0;
  public int comboCount = 0;
  public int bonusCount = 0;
  public int bonus2 = 0;
  public boolean hurt;
  public boolean dead;
  public boolean hasJumped;
  public boolean facingLeft;
  public int camX;
  public int camY;
  public int ammo;
  public int enemyCount;
  public int[] enemyTypes = new int[20];
  public byte mode = MODE_NORMAL;
  public int tileSize = 128;
  public int tileHeight = 128;
  public int mode2 = 2;
  /**
   * offsetX and offsetY are 8.8 fixed point; callers shift them right by 8 to get pixels.
   */
  public int offsetX = 0;
  public int offsetY = 10;
  public int combo = 0;
  public int dead2 = 0;
  public int bombCount = 0;
  public int count = 0;
  public int health = 100;
  public int[] counters = new int[12];
  public int[][] grid3D = new int[3][6];
  public int anchor;
  public int[] bestScores2 = new int[3];
  public int bonus = 0;
  public int animState = 0;
  public int facing = 0;
  public int state = 0;
  public int prevState = 0;
  public int aiMode = MODE_NORMAL;
  public int subMode = 0;
  public int jumpsLeft = 1;
  public int queueHead = 0;
  public int queueTail = 0;
  public int cameraZoom = 1280;
  public int bonusTimer = 0;
  public int bombCount2 = 0;
  public int idleCounter = 0;
  /**
   * -1 means no kind-1 event is queued.
   */
  public int currentEvent = -1;
  public int originX = 0;
  public int originY = 0;
  public Random random;
  public byte[] eventOrder;
  public short[][] sprites;
  public int hitEnemy;
  public int grabbed;
  public int activeSprite;
  public int[] hitList = new int[6];
  public int activeIndex = 0;
  public int animStep = 0;
  public int pathPos = 0;
  public int actionPhase = 0;
  public int hitX = 0;
  public int hitY = 0;
  public int ammo2 = 0;
  public int coins = 0;
  public int baseY = 0;
  public short[][][] frames;
  public short[][][] altFrames;
  public short[] angleTable;
  public int[][] effects;
  public short[][] objects;
  public int lastTimeCheck = 0;
  public short[][] links;
  public boolean hasKey;
  public boolean finished;
  public boolean alert;
  public boolean canTransform;
  public boolean debug = false;
  public int scrollBaseX;
  public int scrollBaseY;
  public int[] blinkState;
  public int[] blinkTimer;
  private short[] drawBuffer;
  /**
   * Starts at the last index of the 1024-entry draw buffer.
   */
  public int bufferPos = 1023;
  public int hueBase = 0;
  public int hueSaturation = 102;
  public int hueLight = 100;
  public int lightMin = 100;
  public int lightMax = 255;
  public byte fade = 0;
  public boolean carrying = false;
  public int animSpeed = 4;
  public int bodyMin;
  public int bodyMax;
  public int boxX;
  public int boxY;
  public int boxWidth;
  public int boxHeight;
  public byte animFrame;
  public int idleCount = 0;
  public boolean drawnThisFrame;
  public int bossX;
  public int bossY;
  public int[] dirOffsetXs = new int[] {-12, -11, -7, -5, 0};
  public int[] delays = new int[] {9, 11, 13, 16, 14};
  public int bossHealth;
  public int highScore;
  public int animTick = 0;

  public GameScene(GameScreen screen) {
    renderer = screen;
    random = new Random();
    drawBuffer = new short[64 * 16];
  }

  public final void handleKey(int key) {
    // Keys 14, 68 and 13 keep the last reference height, so a fall is measured from the last other
    // key.
    if (key != 14 && key != 68 && key != 13) {
      lastTimeCheck = getY();
    }

    // A drop of more than tileHeight plus a fifth (128 + 25 = 153 by default) turns key 13 into
    // key 32 and plays sound 2, except in mode2 1.
    if (key == 13 && getY() - lastTimeCheck > tileHeight + tileHeight / 5 && mode2 != 1) {
      key = 32;
      renderer.soundPlayer.playSound(2);
    }
    if (key == 32) {
      // For key 32, facing depends on position inside the tile: within 30 px of its right edge it
      // becomes 4 (left), within 30 px of its left edge 0 (right).
      if (getX() - getTileX() > tileSize - 30) {
        facing = 4;
      }
      if (getX() - getTileX() < 30) {
        facing = 0;
      }
    }
    setState(key, 0);
  }

  public final void setState(int newState, int value) {
    // While not idle, any state outside 0-3 and 5-7 first stops the current movement. During
    // actionPhase 2 such a request is dropped entirely.
    if (!isIdle() && newState != 2 && newState != 3 && newState != 0 && newState != 5 && newState != 7 && newState != 6 && newState != 1) {
      if (actionPhase == 2) {
        return;
      }
      stopMoving();
    }

    prevState = state;
    state = newState;
    count = value;

    // States 9 and 11 each force their own zoom; other states leave cameraZoom as it is.
    if (newState == 9) {
      cameraZoom = 1280;
    }
    if (newState == 11) {
      cameraZoom = 1536;
    }
  }

  public final void initQueue() {
    effects = new int[32][8];
    eventOrder = new byte[32];
    queueHead = 0;
    queueTail = 0;
    for (int index = 0; index < 32; index++) {
      eventOrder[index] = (byte) index;
    }
  }

  private void drawShapeSet(
      int kind,
      int arg1,
      int arg2,
      int arg3,
      int arg4,
      int arg5,
      int arg6,
      int arg7) {
    // The ring holds 32 slots, so an event is queued only while fewer than 32 are taken (head
    // minus tail below 32); once it is full the event is silently dropped.
    if (queueHead < queueTail + 32) {
      // eventOrder is a free list of slot numbers; masking with 0x1f wraps the counter to 0..31,
      // so head and tail can grow without bound.
      byte slot = eventOrder[queueHead++ & 0x1f];
      if (kind == 1) {
        currentEvent = slot;
      }
      int[] event;
      (event = effects[slot])[0] = kind;
      event[1] = arg1;
      event[2] = arg2;
      event[3] = arg3;
      event[4] = arg4;
      event[5] = arg5;
      event[6] = arg6;
      event[7] = arg7;
    }
  }

  private void enqueueEvent(
      int kind,
      int arg1,
      int arg2,
      int arg3,
      int arg4,
      int arg5,
      int arg6) {
    drawShapeSet(kind, arg1, arg2, arg3, arg4, arg5, arg6, 0);
  }

  private void releaseEvent(int slot) {
    // Only one kind-1 event is tracked in currentEvent; releasing it resets the marker to -1.
    if (effects[slot][0] == 1) {
      currentEvent = -1;
    }
    effects[slot][0] = 0;
    // The freed slot goes back at the tail so it is reused only after every other free slot. A
    // kind of 0 in effects marks a slot as free.
    eventOrder[queueTail++ & 0x1f] = (byte) slot;
  }

  private void clearQueue() {
    queueHead = 0;
    queueTail = 0;
    for (int index = 0; index < 32; index++) {
      eventOrder[index] = (byte) index;
    }
  }

  private void updateLinks() {
    if (links != null) {
      for (int row = 0; row < links.length; row++) {
        // Each links row is one pair of endpoints (x0, y0, x1, y1); this loop runs once, with col
        // 0.
        for (int col = 0; col < 1; col++) {
          // Facing right enters at the first endpoint and exits at the second; facing left goes
          // the other way.
          if (facing == 0) {
            if (isNear(
                links[row][col],
                links[row][col + 1],
                getX(),
                getY())) {
              setXPos(links[row][col + 2]);
              setYPos(links[row][col + 3]);
              if (state == 12) {
                state = 2;
              }
              // The reference height is reset after a jump through a link so the move is not
              // counted as a fall.
              lastTimeCheck = getY();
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
            lastTimeCheck = getY();
          }
        }
      }
    }
  }

  private boolean hasHit(int index) {
    boolean result = false;
    if (sprites[index][5] == 22 || sprites[index][5] == 30 || sprites[index][5] == 26 || sprites[index][5] == 28 || sprites[index][5] == 27 || sprites[index][5] == 31 || sprites[index][5] == 27) {
      result = true;
    }
    return result;
  }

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

    // Packs y into the high 16 bits and x into the low 16, e.g. x=40, y=100 gives 0x00640028. x
    // must be non-negative, or its sign bits would fill the y half. Sprite types not listed give
    // 0.
    return (y << 16) | x;
  }

  public final int getTileX() {
    // Rounds down to the tile's left edge, e.g. x=300 with tileSize 128 gives 256. Division
    // truncates toward zero, so negative x rounds up.
    return (getX() / tileSize) * tileSize;
  }

  public final int getTileY() {
    if (mode2 != 2) {
      // Rows are 160 px high, e.g. y=350 gives 320, plus 8 unless mode2 is 2.
      return (getY() / 160) * 160 + 8;
    }
    return (getY() / 160) * 160;
  }

  public final void updateFrame() {
    refreshView(false);
    resetBuffer();

    // States 70, 71 and 32 are the dying states set by applyDamage; sprites freeze while in them.
    if (state != 71 && state != 70 && state != 32) {
      updateSprites();
    }

    // In game-over AI mode only effects, links and the goal check still run.
    if (aiMode != MODE_GAMEOVER) {
      update();
      updateControls();
      decayTimer();
      updateAttack();
      if (state != 71 && state != 70 && state != 32) {
        applyDamage(0);
      }
    }

    updateEffects();
    updateLinks();

    if (isAtGoal() && state != 64) {
      if (mode2 == MODE_TITLE) {
        canTransform = isFinalStage();
        musicOn = false;
        soundOn = false;
      } else {
        frameIndex = state;
        if (mode2 == MODE_GAMEOVER) {
          setXPos(comboCount);
          setYPos(bonusCount);
          renderer.setScreen(25);
        }
        if (mode2 != 2) {
          setXPos(comboCount);
          setYPos(bonusCount);
        }
        handleKey(64);
      }
    }

    if (state != 71 && state != 70 && state != 32) {
      refreshView(false);
    }
  }

  public final void activateNearby() {
    int index = 0;
    for (; index < sprites.length; index++) {
      short type;
      if ((type = sprites[index][0]) == 0
          || type == 1
          || type == 14) {
        // Flag 8 is set below, so each sprite is activated at most once.
        if (sprites[index][8] != 0) {
          continue;
        }

        int packed;
        // Unpacks in the reverse order of packPosition: the high half is y, the low half is x.
        int y = (packed = packPosition(index)) >> 16 & 0xffff;
        int x;

        // Bounds are inclusive, so a sprite exactly on the far tile edge still activates.
        if ((x = packed & 0xffff) >= originX
            && x <= originX + tileSize
            && y >= originY
            && y <= originY + tileHeight) {

          setEntityValue(index, 0);
          sprites[index][8] = 1;
          sprites[index][4] = 1;
        }
      }
    }
  }

  public final void paintMeter(Graphics graphics)
  {
      short i = 98;
      for(byte byte0 = 1; byte0 <= 5; byte0++)
      {
          // Fills bonus2/5 of the five bars; they turn red above 20. For example, bonus2=12 fills
          // two bars in yellow, and 25 or more fills all five in red.
          if(byte0 <= bonus2/5)
          {
              if(bonus2 <= 20)
                  graphics.setColor(0xffff00);
              else
                  graphics.setColor(0xff0000);
              // Bar n is 2n px high, bottom-aligned at y=24, and bars sit 4 px apart starting at
              // x=98.
              graphics.fillRect(i, 24 - byte0 * 2, 2, byte0 * 2);
          }
          graphics.setColor(0xB0B0);
          graphics.drawRect(i, 24 - byte0 * 2, 2, byte0 * 2);
          i += 4;
      }

      graphics.setColor(0xB0B0);
      graphics.drawRect(96, 11, 27, 16);

  }

  private void decayTimer() {
    if (canFire()) {
      return;
    }

    // Counts down by one per frame while canFire is false, floored at 0.
    if (--bombCount < 0) {
      bombCount = 0;
    }
  }

  private void applyDamage(int amount) {
    health -= amount;
    // Health of 4 or less counts as none.
    if (health <= 4) {
      health = 0;
    }

    // Returns early unless health just ran out; the dying states 32 and 70 are not entered twice.
    // updateFrame calls this with 0 each frame, just to check for death.
    if (aiMode == MODE_GAMEOVER
        || health > 0
        || state == 32
        || state == 70) {
      return;
    }

    byte kind = classifySprite(state);

    // With mode2 in game over, subMode picks which dying state to enter, 70 or 71.
    if (mode2 == MODE_GAMEOVER) {
      if (subMode == 0) {
        handleKey(70);
      } else {
        handleKey(71);
      }

      return;
    }

    if (kind == 2) {
      handleKey(14);
    } else if (kind == 0) {
      handleKey(32);
      renderer.soundPlayer.playSound(2);
      // The effect queue is emptied on death so no queued events carry over.
      clearQueue();
    } else if (kind == 1) {
      setState(32, 3);
      clearQueue();
    }
  }

  private boolean findClearSpot(int x, int y) {
    // Facing 0 is right and 4 is left.
    int dir = facing == 0 ? DIR_RIGHT : DIR_LEFT;
    int spare = 0;
    int startY = y;

    while (true) {
      int startX = x;
      int steps = 0;

      // Walks in the facing direction while the way ahead is free; once more than 30 steps are
      // taken the run stops and counts as a failure.
      while (!isBlockedAt(x + dir, y - 1)) {
        x += dir;
        if (steps++ > 30) {
          break;
        }
      }

      if (steps < 30 && canStandAt(x, y)) {
        return true;
      }

      // Gives up after rising more than 250 px above the start height.
      if (abs(startY - y) > 250) {
        return false;
      }

      x = startX;
      // Each retry starts from the original x, 4 px higher, but only while the space above is
      // free.
      y -= 4;

      if (!isBlockedAt(x, y - 1)) {
        continue;
      }

      return false;
    }
  }

  private boolean canStandAt(int x, int y) {
    int dir = facing == 0 ? DIR_RIGHT : DIR_LEFT;

    // Climbs while the way ahead is blocked; fails if the climb rises more than tileHeight above
    // the player.
    while (isBlockedAt(x + dir, y - 1)) {
      if (getY() - y > tileHeight) {
        return false;
      }
      --y;
    }

    // The space behind the spot must be free both 4 px above and 4 px below.
    if (isBlockedAt(x - dir * 8, y - 4)) {
      return false;
    }
    if (isBlockedAt(x - dir * 8, y + 4)) {
      return false;
    }

    // A spot within 5 px of the player on both axes is not a move.
    if (abs(getY() - y) < 5 && abs(getX() - x) < 5) {
      return false;
    }

    // The spot must lie inside the current tile horizontally.
    if (relativeX(x) < 0 || relativeX(x) > tileSize) {
      return false;
    }

    combo = x;
    dead2 = y;
    combo = ((combo << 8) - offsetX) / 3;
    // + binds tighter than <<, so this is (y + 36) << 8. Both targets are 8.8 fixed point less the
    // current offset, divided by 3. For example, x=100 with offsetX=25600 gives 0, and y=64 with
    // offsetY=16384 gives (25600-16384)/3 = 3072.
    dead2 = ((dead2 + 36 << 8) - offsetY) / 3;

    return true;
  }

  /* Handles all keyboard input */
  private void updateControls() {
    final int dir = facing == 0 ? DIR_RIGHT : DIR_LEFT;
    if (mode2 == MODE_GAMEOVER && sprites[7][4] == 1) {
      return;
    }

    if (!isIdle()) {
      if (renderer.isUpPressed()) {
        // With no targets, up and down scroll baseY instead, in steps of 10 within -200..200.
        if (activeIndex <= 0) {
          if (baseY > -200) {
            baseY -= 10;
          }
          return;
        }

        // pathPos cycles through 0..activeIndex inclusive and wraps around; activeIndex must stay
        // below hitList's length of 6.
        if (pathPos > 0) {
          pathPos--;
        } else {
          pathPos = activeIndex;
        }

        if (mode2 == MODE_GAMEOVER && subMode == 0) {
          selectedIndex = hitList[pathPos];
        }

        startCharge();
        renderer.requestRepaint();
      }

      if (renderer.isDownPressed()) {
        if (activeIndex <= 0) {
          if (baseY < 200) {
            baseY += 10;
          }
          return;
        }

        if (pathPos < activeIndex) {
          pathPos++;
        } else {
          pathPos = 0;
        }

        startCharge();

        if (mode2 == MODE_GAMEOVER && subMode == 0) {
          selectedIndex = hitList[pathPos];
        }

        renderer.requestRepaint();
      }
    }

    if (2 == state || 3 == state) {
      if (renderer.isLeftPressed()) {
        if (facing == 0) {
          if (aiMode == MODE_NORMAL) {
            state = 1;
            return;
          }
          facing = 4;
        }
      } else if (renderer.isRightPressed() && facing == 4) {
        if (aiMode == MODE_NORMAL) {
          state = 1;
          return;
        }
        facing = 0;
      }
    } else if (0 == state) {
      if (renderer.isCancelHeld()) {
        runLoop();
      }

      if (renderer.isUpPressed()) {
        if (mode2 == MODE_GAMEOVER) {
          return;
        }
        if (mode2 == MODE_NORMAL && alert && renderer.effectsOn == 1) {
          return;
        }

        if (aiMode == MODE_NORMAL) {
          if (actionPhase != 0 && actionPhase != 2) {
            stopMoving();
          }

          if (!isBlockedAt(getX(), getY() - 36)) {
            if (findClearSpot(getX(), getY())) {
              if (state != 12 && state != 10) {
                handleKey(10);
                return;
              }
            } else if (
                !isBlockedAt(getX() + dir * 12, getY() - 36 - 8)
                    && state != 11
                    && state != 9
                    && state != 10) {
              handleKey(9);
              cameraZoom = 1536;
              return;
            }
          }
        } else if (
            !isBlockedAt(getX(), getY() - 36)
                && state != 11
                && state != 9
                && state != 10) {
          steer();
          return;
        }
      } else if (renderer.isLeftPressed()) {
        if (mode2 == MODE_NORMAL && alert && renderer.effectsOn == 1) {
          return;
        }
        if (actionPhase != 0 && actionPhase != 2) {
          stopMoving();
        }

        if (facing != 4) {
          if (aiMode == MODE_NORMAL) {
            handleKey(1);
          } else {
            facing = 4;
            addXOffset(6);
          }
          renderer.requestRepaint();
          return;
        }

        if (state != 2) {
          setState(2, count);
          return;
        }
      } else if (renderer.isRightPressed()) {
        if (mode2 == MODE_NORMAL && alert && renderer.effectsOn == 1) {
          return;
        }
        if (actionPhase != 0 && actionPhase != 2) {
          stopMoving();
        }

        if (facing != 0) {
          if (aiMode == MODE_NORMAL) {
            handleKey(1);
          } else {
            facing = 0;
            addXOffset(-6);
          }
          renderer.requestRepaint();
          return;
        }

        if (state != 2) {
          setState(2, count);
          return;
        }
      } else if (renderer.isDownPressed()) {
        if (actionPhase != 0 && actionPhase != 2) {
          stopMoving();
        }
        handleKey(4);
        renderer.requestRepaint();
        return;
      } else if (renderer.isConfirmPressed()) {
        int grabbedNow = 0;
        // A grab needs the sprite within 22 px horizontally and of type 0, 1 or 14.
        if (grabbed != -1
            && Math.abs(getX() - sprites[grabbed][1]) <= 22
            && (sprites[grabbed][0] == 1
                || sprites[grabbed][0] == 0
                || sprites[grabbed][0] == 14)) {
          grabbedNow = 1;
          handleKey(chooseAction(grabbed));
        }

        if (animState != 0 && grabbedNow == 0) {
          if (animState == 1 && aiMode == MODE_NORMAL) {
            // The attack checks height (offsetY >> 8) - 8, a point 8 px ahead in the facing
            // direction.
            if (!isBlockedAt(
                getX() + (facing == 0 ? 8 : -8),
                (offsetY >> 8) - 8)) {
              if (actionPhase == 0 && isIdle()) {
                prepareStep();
              } else if (actionPhase == 1) {
                startDelay();
              }
              if (hitEnemy > -1 && aiMode == MODE_NORMAL) {
                setEntityValue(hitEnemy, 34);
                handleKey(31);
              }
            }
          } else if (animState == 2 && aiMode == MODE_NORMAL) {
            // The heavier attack needs 8, 16 and 24 px ahead free and no hurt flag.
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
              handleKey(53);
              renderer.soundPlayer.playSound(8);
            }
            if (hitEnemy > -1 && aiMode == MODE_NORMAL) {
              setEntityValue(hitEnemy, 34);
              handleKey(31);
              renderer.soundPlayer.playSound(7);
            }
          }
        } else if (!isBlockedAt(
                getX() + (facing == 0 ? 8 : -8), (offsetY >> 8) - 8)
            && !isBlockedAt(getX() + (facing == 0 ? 16 : -16), (offsetY >> 8) - 8)
            && !isBlockedAt(getX()+ (facing == 0 ? 24 : -24), (offsetY >> 8) - 8)) {
          if (hitEnemy > -1) {
            if (aiMode == 0
                && (!dead || renderer.effectsOn == 0)
                && !alert) {
              setEntityValue(hitEnemy, 34);
              handleKey(31);
              renderer.soundPlayer.playSound(7);
            }
          } else {
            handleKey(chooseAction(grabbed));
            if (grabbed != -1) {
              int spriteX = sprites[grabbed][1];
              int offsetSnapshot = offsetX;

              // Keeps the grabbed sprite at a set distance from the player. State 18 pulls it
              // within 15 px, e.g. at 20 px it moves back 5. The other states push it out to 18 or
              // 19 px, e.g. in state 15 at 10 px it moves 8 further in the facing direction.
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

              sprites[grabbed][1] = (short) spriteX;
            }
          }
        }

        renderer.requestRepaint();
        return;
      }
    } else if (5 == state) {
      if (renderer.isUpPressed()) {
        handleKey(8);
        renderer.requestRepaint();
      } else if (renderer.isLeftPressed()) {
        if (actionPhase != 0 && actionPhase != 2) {
          stopMoving();
        }
        if (facing == 4) {
          if (state != 7) {
            handleKey(7);
          }
        } else if (aiMode == 0) {
          handleKey(6);
        } else {
          facing = 4;
        }
        renderer.requestRepaint();
      } else if (renderer.isRightPressed()) {
        if (actionPhase != 0 && actionPhase != 2) {
          stopMoving();
        }
        if (facing == 0) {
          if (state != 7) {
            handleKey(7);
          }
        } else if (aiMode == 0) {
          handleKey(6);
        } else {
          facing = 0;
        }
        renderer.requestRepaint();
      }

      if (renderer.isConfirmPressed()) {
        if (animState == 1 && aiMode == 0) {
          if (actionPhase == 0 && isIdle()) {
            prepareStep();
          } else if (actionPhase == 1) {
            startDelay();
          }
        } else if (animState == 2 && aiMode == 0) {
          if (!hurt) {
            handleKey(69);
          }
        } else if (
            animState == 0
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
          handleKey(22);
        }

        renderer.requestRepaint();
      }

      if (renderer.isCancelHeld()) {
        runLoop();
        return;
      }
    } else if (28 == state) {
      if (renderer.isCancelHeld()) {
        runLoop();
      }
      if (renderer.isUpPressed()) {
        handleKey(29);
      }
      if (renderer.isDownPressed()) {
        handleKey(30);
      }

      if (renderer.isLeftPressed()) {
        if (facing == 0) {
          facing = 4;
          if (aiMode == 1) {
            handleKey(10);
          } else {
            handleKey(11);
          }
        }
        renderer.requestRepaint();
      }

      if (renderer.isRightPressed()) {
        // Facings 1 and 5 are folded into 4 first, so right always turns to 0.
        if (facing == 5 || facing == 1) {
          facing = 4;
        }
        if (facing == 4) {
          facing = 0;

          if (aiMode == 1) {
            handleKey(10);
          } else {
            handleKey(11);
          }
        }
        renderer.requestRepaint();
        return;
      }
    } else if (24 == state) {
      if (renderer.isCancelHeld()) {
        runLoop();
      }
      if (renderer.isDownPressed()) {
        handleKey(68);
        renderer.requestRepaint();
      }

      if (renderer.isUpPressed()) {
        addYOffset(-36);

        if (aiMode == MODE_NORMAL) {
          addXOffset(bonus << 1);
        }
        handleKey(27);
        renderer.requestRepaint();
      }
    }
  }

  private void drawMarker(int x, int y, int size) {
    drawQueued(x - 15, y + 10 + size, x + 15, y + 10 + size, 0);
    drawQueued(x - 15 - size, y + 10, x - size, y - 10, 0);
    drawQueued(x + size, y - 10, x + 15 + size, y + 10, 0);
  }

  private void addEnergy(int amount) {
    counters[5] += amount;

    // Energy in counters[5] is capped at 300.
    if (counters[5] > 300) {
      counters[5] = 300;
    }
  }

  public final void useEnergy(int amount) {
    counters[5] -= amount;

    if (counters[5] < 0) {
      counters[5] = 0;
    }

    // Running out of energy turns sound off and, in normal AI mode, switches animState to 2.
    if (counters[5] == 0) {
      soundOn = false;
    }

    if (counters[5] == 0 && aiMode == 0) {
      animState = 2;
    }
  }
}
