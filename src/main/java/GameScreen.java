/*
 * Runs a game's screens as a state machine keyed by world.currentScreen: render calls one draw
 * method per frame, and that method paints its screen, reads the keys and moves on with setScreen.
 * Screens 1 to 5 form the startup sequence of two splashes, the language menu, a text page and the
 * title image. Menus, text pages and confirmations follow, and screen 14 loads a level over a
 * timed count before play runs on screen 16. Level data is read as shorts through the static
 * cursor GameBaseCanvas.recordData and readPos, which every reader here shares. Progress lives in
 * four numbered records: 0 holds mode, unlocked level and best scores, 1 the level stats, 2 the
 * hints flag, and 3 the player and object state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameBaseCanvas implements Actor {
   /**
    * Set at the start of each render call; measureChar, measureWrappedLines, scrollMapTo and
    * drawTileRow draw or measure through it, so render must have run at least once first.
    */
   public Graphics graphics;
   /**
    * Holds the level and player state; its currentScreen is the key that render dispatches on and
    * setScreen writes.
    */
   public GameScene world;
   public SoundManager soundManager;
   /**
    * Highest level index that the level select offers. -1 means none is unlocked yet.
    * drawResultsScreen raises it, and record 0 stores it.
    */
   public byte unlockedLevel = -1;
   public int screenWidth = 128;
   public int screenHeight = 128;
   /**
    * Frame counter for the splash screens: 0 to 99 fills the bar on screen 1, and 0 to 20 times
    * screen 2.
    */
   public short loadProgress = 0;
   public Image splashImage;
   public Image arrowImage;
   public Image titleImage;
   /**
    * Text id of the left soft-key label, -1 for none. Each screen sets it and render draws it
    * after the screen method returns.
    */
   public static int leftSoftKeyText = -1;
   public static int rightSoftKeyText = -1;
   /**
    * Selected entry of whichever menu is showing. Screen changes reset it or set it to the entry
    * that opened the page being left.
    */
   public int menuIndex;
   /**
    * First wrapped line shown by drawWrappedText, which clamps it between 0 and the last line that
    * still fills the window.
    */
   public int scrollOffset;
   public String[] levelNames;
   public byte pendingSlot;
   /**
    * 0 or 1, flipped with XOR by the settings and pause menus; getLocalizedText appends text 43 or
    * 44 to ids 21 and 40 from it.
    */
   public int soundOn;
   /**
    * 0 or 1 like soundOn, but kept across runs in record 2 through persistHintsSetting.
    */
   public int hintsOn;
   /**
    * Chooses the branch of finishLoading: true restores records 3 and 1, false writes a fresh
    * start over records 0, 3 and 1.
    */
   public boolean continuingSave;
   /**
    * Sprite sets by slot. Slot 6 holds the core sprites, and slots 0 and 3 hold level sprites that
    * drawSprite picks by layer. loadSpriteGroup replaces a whole slot.
    */
   public Sprite[][] sprites;
   public Sprite[] hudSprites;
   private Sprite[] fontSprites;
   /**
    * Refreshed from the base canvas on every drawText call, so the layout maths in drawWrappedText
    * and drawMessageBox use the value from the last text drawn.
    */
   public static int lineHeight;
   /**
    * Frame count of the loading screen. setScreen(14) sets it to 0, and drawLoadingScreen and
    * finishLoading advance it.
    */
   public int loadingTimer;
   /**
    * Set once the last level is finished; the best scores screen then shows only text 16 on the
    * right soft key.
    */
   public boolean gameCompleted;
   public boolean musicEnabled;
   /**
    * 85 to 89 once a language is picked on screen 3; drawLoadingScreen and drawResetScoresConfirm
    * branch on it.
    */
   public static int languageId;
   /**
    * Cycles 0 to 9 on the best scores screen and drives the blinking of the character being
    * edited.
    */
   public int blinkTimer;
   /**
    * Row of the best scores list whose name is being edited, -1 when no row is edited.
    */
   public static int editRow = -1;
   public int editCharIndex;
   /**
    * Grows by 4 each frame on the victory screen and is set back to 0 when that screen is left.
    */
   public int scrollY;
   /**
    * Pixel height of the current message box, computed from the wrapped line count each frame in
    * drawMessageBox.
    */
   public int boxHeight;
   public int flashTimer;
   /**
    * Vertical position of the sweep line. It starts one screen height above the top, so each sweep
    * enters from off screen.
    */
   public int scanLineY;
   /**
    * Whole minutes of play, carried in record 1. drawGameplayFrame packs it with elapsedSeconds
    * into levelStats slot 4.
    */
   public int elapsedMinutes;
   public int elapsedHours;
   public int elapsedSeconds;
   /**
    * Tile cell size in pixels from the level map header, narrowed to byte by setMapSetup.
    */
   public byte mapTileWidth;
   public byte mapTileHeight;
   public int mapColumns;
   public int mapRows;
   /**
    * Created per level by initMapRenderer and dropped by freeAllAssets; drawTileRow and setMapCell
    * write its cells.
    */
   public TileMap mapRenderer;
   public int mapImageId;
   /**
    * Multiplier for the record write buffers: 16 gives 8000 bytes for record 3, 256 for record 1
    * and 160 for record 2.
    */
   public int saveScale;
   public int playerVariant;

   /**
    * Builds the screen in its starting state: splash screen 1, no save loaded, music allowed and
    * elapsed time zero. Resources load later from onStateChange(0).
    */
   public GameScreen(MIDlet midlet) {
      super(midlet);
      super.keyMap = new int[]{18, 24, 20, 22, 21, 17, 19, 23, 25, 16};
      this.levelNames = new String[]{"TERMINAL CITY", "THE COMPLEX", "THE DUEL"};
      this.pendingSlot = -1;
      this.continuingSave = false;
      this.musicEnabled = true;
      this.blinkTimer = 0;
      this.editCharIndex = 0;
      this.boxHeight = 0;
      this.scanLineY = -this.screenHeight;
      this.elapsedMinutes = 0;
      this.elapsedHours = 0;
      this.elapsedSeconds = 0;
      this.saveScale = 16;
      this.playerVariant = 0;
      // The scene gets this screen as its owner, and currentScreen 1 makes the first render draw
      // the splash progress bar.
      this.world = new GameScene(this);
      this.world.currentScreen = 1;
      this.soundManager = new SoundManager(this);
      // Eleven sprite slots of 258 entries each; loadSpriteGroup later replaces whole rows with
      // loaded sets.
      this.sprites = new Sprite[11][258];
   }

   /**
    * Runs once from onStateChange(0) and loads the saved header and hints setting along with the
    * graphics. loadProgress ends at 0, so the splash bar counts up from empty.
    */
   private void loadResources() {
      // Loaded first, because drawSplashLoading draws this image on every frame of screen 1.
      this.splashImage = super.loadImage(10243);
      this.loadProgress = 0;
      this.loadFrameTables();
      ++this.loadProgress;
      ++this.loadProgress;
      this.loadCoreSprites();
      ++this.loadProgress;
      ++this.loadProgress;
      this.loadHudSprites();
      ++this.loadProgress;
      ++this.loadProgress;
      // Reads record 0 into world.mode, unlockedLevel and bestScores; without the record
      // world.mode becomes -1, which the menus read as no saved game.
      this.persistHeader(0);
      ++this.loadProgress;
      ++this.loadProgress;
      this.persistHintsSetting(0);
      ++this.loadProgress;
      ++this.loadProgress;
      // The angle table must exist in world before play starts, and it is read once here.
      this.loadAngleTable();
      ++this.loadProgress;
      ++this.loadProgress;
      this.loadProgress = 99;
      this.loadProgress = 0;
   }

   /**
    * Fills world.frames and world.altFrames with six tables each from resource 1024.
    * readSpriteBlock reloads recordData on every call but does not reset readPos itself. The
    * cursor is cleared afterwards so the next reader starts fresh.
    */
   private void loadFrameTables() {
      this.world.frames = new short[6][][];
      this.world.altFrames = new short[6][][];
      ++this.loadProgress;

      for(int index = 0; index < 6; ++index) {
         this.world.frames[index] = this.readSpriteBlock(1024, 0, false);
         ++this.loadProgress;
      }

      for(int index = 0; index < 6; ++index) {
         this.world.altFrames[index] = this.readSpriteBlock(1024, 0, false);
         ++this.loadProgress;
      }

      // Dropping the buffer and rewinding keeps later readers such as initLevelObjects from
      // inheriting this position.
      GameBaseCanvas.readPos = 0;
      GameBaseCanvas.recordData = null;
   }

   /**
    * Replaces the whole slot, so any sprite set already in it is no longer referenced from here.
    */
   private void loadSpriteGroup(int resourceId, int slot) {
      this.sprites[slot] = super.loadSpriteSet(resourceId);
   }

   /**
    * Core sprites go in slot 6, which drawSprite reaches with layer 6 and resource base 4096, the
    * image released here.
    */
   private void loadCoreSprites() {
      this.loadSpriteGroup(4098, 6);
      super.releaseImage(4096);
   }

   /**
    * HUD sprites load from 4099; image 4097 is released and then marked kept, and drawPlayerStatus
    * passes 4097 when it draws these frames.
    */
   private void loadHudSprites() {
      this.hudSprites = super.loadSpriteSet(4099);
      super.releaseImage(4097);
      super.setImageKept(4097, true);
      ++this.loadProgress;
      this.arrowImage = super.loadImage(10241);
      ++this.loadProgress;
   }

   /**
    * Runs once per frame on screen 14: it animates the dots, loads the level at frame 60, and at
    * frame 280 enters play on screen 16.
    */
   private void drawLoadingScreen(Graphics g) {
      this.drawFrame(g);
      // Frames 0 to 59 only animate the dots, and at 60 the whole level loads in one frame. The
      // values 61 to 260 never advance here, so the < 260 guards in finishLoading keep the counter
      // out of the counting window until it is set to 261.
      if (this.loadingTimer < 60 || this.loadingTimer > 260) {
         ++this.loadingTimer;
      }

      if (this.loadingTimer == 60) {
         this.loadLevelSprites();
         this.finishLoading();
         ++this.loadingTimer;
      }

      if (this.loadingTimer == 280) {
         // Play always starts with full energy, even after a saved game has restored another
         // value.
         this.world.energy = 100;
         this.setScreen(16);
         if (this.world.currentScreen == 2) {
            this.world.crateSlot = 6;
            this.world.selectedIndex = -1;
            this.world.activeIndex = -1;
            this.world.targetCursor = 0;
         }

         // For a continued mode 0 save away from the spawn point, object 7 of type 18 marks
         // message cell 7 as seen, the same as in startLevel.
         if (this.continuingSave && this.world.mode == 0 && this.world.getX() != this.world.spawnX) {
            if (this.world.sprites[7][0] == 18) {
               this.world.messagesSeen[this.world.mode][7] = 1;
            }

            this.setScreen(16);
         }
      }

      // (loadingTimer >> 2) % 4 gives 0 to 3 dots, changing every 4 frames; timer 13 gives 3 dots.
      // For options 88 and 87 the text sits 10 pixels further left and 10 pixels higher.
      if (languageId != 88 && languageId != 87) {
         this.drawText(g, this.getLocalizedText(28) + "...".substring(0, (this.loadingTimer >> 2) % 4), (this.screenWidth >> 1) - 15, this.screenHeight >> 1, Graphics.TOP | Graphics.LEFT, 0);
      } else {
         this.drawText(g, this.getLocalizedText(28) + "...".substring(0, (this.loadingTimer >> 2) % 4), (this.screenWidth >> 1) - 25, (this.screenHeight >> 1) - 10, Graphics.TOP | Graphics.LEFT, 0);
      }

      // Both soft keys stay hidden while the level loads.
      leftSoftKeyText = -1;
      rightSoftKeyText = -1;
   }

   /**
    * Resets the player and level state for levelMode, then reads the object table and moves the
    * player to its start. initLevelObjects must run before setXPos and setYPos, because it sets
    * spawnX and spawnY from the level header.
    */
   private void startLevel(int levelMode) {
      this.world.energy = 100;
      this.playerVariant = 0;
      GameScene.soundOn = false;
      this.world.hasJumped = false;
      this.world.combo3 = 0;
      this.world.hudBlinkTimer = 0;
      this.world.state = 0;
      this.world.facing = 0;

      // Only this mode's row of messagesSeen is cleared, so hints seen in other levels stay
      // recorded.
      for(int cell = 0; cell < this.world.messageSlots; ++cell) {
         this.world.messagesSeen[levelMode][cell] = 0;
      }

      this.world.minuteFrames = 0;
      this.elapsedHours = 0;
      this.elapsedMinutes = 0;
      this.elapsedSeconds = 0;
      this.world.levelStats[this.world.mode][0] = 0;
      this.world.levelStats[this.world.mode][1] = 0;
      this.world.levelStats[this.world.mode][2] = 0;
      this.world.levelStats[this.world.mode][3] = 0;
      this.world.levelStats[this.world.mode][4] = 0;
      this.world.levelStats[this.world.mode][5] = 0;
      // counters[5] fills the lower HUD bar and gates the sweep in updateFrame, so clearing it
      // empties that bar.
      for(int i = 0; i < this.world.counters.length; ++i) {
         this.world.counters[i] = 0;
      }

      // Music is chosen from world.mode rather than levelMode; every caller passes world.mode, so
      // they agree.
      this.playLevelMusic();
      this.world.initQueue();
      // The map must exist before initLevelObjects, because type 6 objects write tiles into
      // mapRenderer through drawTileRow.
      this.loadLevelMap(levelMode);
      this.initLevelObjects();
      this.world.setXPos(this.world.spawnX);
      this.world.setYPos(this.world.spawnY);
      // aiMode 0 makes drawPlayerStatus show the attack-mode icon and the combo3 counter.
      if (levelMode == 0 || levelMode == 1) {
         this.world.aiMode = 0;
      }

      if (levelMode == 0) {
         this.world.combo3 = 1;
      }

      if (this.world.mode == 2) {
         this.world.attackMode = 1;
         if (this.world.subMode == 0) {
            this.world.selectedIndex = -1;
            this.world.crateSlot = 6;
            this.world.activeIndex = 0;
            this.world.targetCursor = 0;
         } else {
            this.world.fixedAimY = 0;
            // nextInt() % 4 lies in -3..3, so facingRoll is 1 to 4. Odd rolls face 0 and even
            // rolls face 4; for example -7 gives -3, then 3, then 4, which faces 4.
            this.world.facingRoll = absoluteValue(this.world.random.nextInt() % 4) + 1;
            if ((this.world.facingRoll & 1) != 0) {
               this.world.facing = 0;
            } else {
               this.world.facing = 4;
            }
         }
      } else {
         this.world.attackMode = 0;
      }

      // Refreshes the view at the spawn position and clears the hit and grab targets before the
      // first frame.
      this.world.refreshView(true);
      this.world.hitEnemy = -1;
      this.world.grabbed = -1;
      this.world.setState(0, 0);
      if (levelMode == 1) {
         this.world.facing = 0;
      }

      if (this.continuingSave && levelMode == 0 && this.world.getX() != this.world.spawnX) {
         if (this.world.sprites[7][0] == 18) {
            this.world.messagesSeen[levelMode][7] = 1;
         }

         this.setScreen(16);
      }

      // Clears the sweep and sound flags and any aiming left over from the previous level, so play
      // starts neutral.
      this.world.messageSprite = 0;
      this.requestRepaint();
      GameScene.sweepOn = false;
      GameScene.soundOn = false;
      this.world.stopAiming();
   }

   /**
    * Each level's map sits just below its music: 2048, 8192 and 11264 hold the tile image id, the
    * cell size, the size in cells, then the cells row by row.
    */
   private void loadLevelMap(int levelMode) {
      // The first read takes only the five header shorts: tile image id, tile width, tile height,
      // columns and rows.
      short[] map = this.readBlock(new int[]{2048, 8192, 11264}[levelMode], 5);
      this.setMapSetup(map[0], map[1], map[2]);
      this.initMapRenderer(map[3], map[4]);
      // The second read starts at the beginning again, so the cells sit after the five header
      // values. Example: 16 columns by 8 rows reads 133 shorts, and cell (3, 2) is at 5 + 2 * 16 +
      // 3 = 40.
      short[] cells = this.readBlock(new int[]{2048, 8192, 11264}[levelMode], 5 + map[3] * map[4]);

      for(int row = 0; row < map[4]; ++row) {
         for(int column = 0; column < map[3]; ++column) {
            this.setMapCell(column, row, cells[5 + row * map[3] + column]);
         }
      }

   }

   /**
    * Each level's music id is one above its map resource; any mode other than 0, 1 or 2 plays
    * nothing.
    */
   private void playLevelMusic() {
      switch(this.world.mode) {
      case 0:
         super.playMusic(2049);
         break;
      case 1:
         super.playMusic(8193);
         break;
      case 2:
         super.playMusic(11265);
      }

   }

   /**
    * Called once by drawLoadingScreen at frame 60, after the level sprites are in memory; it
    * builds the level and then syncs it with the records.
    */
   private void finishLoading() {
      this.startLevel(this.world.mode);
      if (this.loadingTimer < 260) {
         ++this.loadingTimer;
      }

      // A continued game reads records 3 and 1 over the fresh level. A new game writes records 0,
      // 3 and 1 instead, saving the current position because objectIndex is -1.
      if (this.continuingSave) {
         this.persistPlayerState(0, 0);
         if (this.loadingTimer < 260) {
            ++this.loadingTimer;
         }

         this.persistLevelStats(0, 0, 0);
         if (this.loadingTimer < 260) {
            ++this.loadingTimer;
         }

         // Repeats the mode 2 setup because persistPlayerState may have replaced subMode with the
         // saved one.
         if (this.world.mode == 2) {
            this.world.attackMode = 1;
            if (this.world.subMode == 0) {
               this.world.selectedIndex = -1;
               this.world.crateSlot = 6;
               this.world.activeIndex = 0;
               this.world.targetCursor = 0;
            }
         }

         if (this.loadingTimer < 260) {
            ++this.loadingTimer;
         }
      } else {
         this.persistHeader(1);
         if (this.loadingTimer < 260) {
            ++this.loadingTimer;
         }

         this.persistPlayerState(1, -1);
         if (this.loadingTimer < 260) {
            ++this.loadingTimer;
         }

         this.persistLevelStats(1, 0, 0);
         if (this.loadingTimer < 260) {
            ++this.loadingTimer;
         }
      }

      // drawLoadingScreen adds one right after this call, giving 262, then counts one per frame to
      // 280, 18 frames later, before play starts.
      this.loadingTimer = 261;
   }

   /**
    * Shows entries 7 to 9. The menu opens with entry 1 selected when world.mode is -1, and up
    * never goes below that.
    */
   private void drawPlayMenu(Graphics g) {
      this.drawMenuList(g, 7, 9);
      leftSoftKeyText = 11;
      rightSoftKeyText = 15;
      if (this.isUpPressed()) {
         --this.menuIndex;
         // With no saved game, entry 0 is unreachable, which matches the minIndex that
         // drawMenuList uses to hide the up arrow.
         if (this.world.mode == -1 && this.menuIndex < 1) {
            this.menuIndex = 1;
         } else if (this.menuIndex < 0) {
            this.menuIndex = 0;
         }

         this.requestRepaint();
      } else if (this.isDownPressed()) {
         ++this.menuIndex;
         if (this.menuIndex > 2) {
            this.menuIndex = 2;
         }

         this.requestRepaint();
      } else if (this.isSelectKeyPressed() | this.isConfirmPressed()) {
         // Entry 0 sets continuingSave so finishLoading restores the saved records. Entry 1 asks for
         // confirmation on screen 20 when a game is saved, and otherwise starts mode 0 fresh.
         switch(this.menuIndex) {
         case 0:
            this.world.energy = 100;
            this.world.alert = false;
            this.persistHeader(0);
            this.continuingSave = true;
            this.freeAllAssets();
            this.setScreen(14);
            this.requestRepaint();
            break;
         case 1:
            // A saved game exists when mode is not -1, so starting anew goes through confirmation
            // screen 20 first.
            if (this.world.mode != -1) {
               this.setScreen(20);
               this.world.mode = 0;
               break;
            }

            this.world.mode = 0;
            this.continuingSave = false;
            this.freeAllAssets();
            this.setScreen(14);
            this.requestRepaint();
            break;
         case 2:
            // Entry 2 opens level select at its first entry.
            this.setScreen(13);
            this.menuIndex = 0;
         }

         this.requestRepaint();
      } else if (this.isBackKeyPressed()) {
         // Back returns to the main menu at entry 0.
         this.setScreen(6);
         this.menuIndex = 0;
         this.requestRepaint();
      }

   }

   /**
    * Modes 0 and 1 load background sets into slots 3 and 0. Mode 2 drops slot 3 and loads only
    * slot 0.
    */
   private void loadLevelSprites() {
      if (this.world.mode != 2) {
         this.loadSpriteGroup(13313, 3);
         super.releaseImage(13312);
         this.loadSpriteGroup(16385, 0);
         super.releaseImage(16384);
      }

      if (this.world.mode == 2) {
         // Clearing slot 3 before System.gc() frees its memory before the next set loads.
         if (this.sprites[3] != null) {
            this.sprites[3] = null;
         }

         System.gc();
         this.loadSpriteGroup(16385, 0);
         super.releaseImage(16384);
      }

   }

   /**
    * Reads resource 1025 + mode, header included. The raw rows become world.objects, and each gets
    * a 19-short working row in world.sprites with slot 0 type, slot 1 x and slot 2 y. A
    * type-specific remap then follows.
    */
   private void initLevelObjects() {
      GameBaseCanvas.readPos = 0;
      GameBaseCanvas.recordData = null;
      this.world.objects = this.readSpriteBlock(1025 + this.world.mode, 0, true);
      // blinkState and blinkTimer get one entry per object, in step with world.sprites.
      this.world.sprites = new short[this.world.objects.length][];
      this.world.blinkState = new int[this.world.objects.length];
      this.world.blinkTimer = new int[this.world.objects.length];

      for(int i = 0; i < this.world.sprites.length; ++i) {
         this.world.sprites[i] = new short[19];

         // Each raw row is copied as is first, so it must hold at most 19 values; the type cases
         // below overwrite the slots they rearrange.
         for(int j = 0; j < this.world.objects[i].length; ++j) {
            this.world.sprites[i][j] = this.world.objects[i][j];
         }

         if (this.world.sprites[i][0] == 6) {
            // Type 6 writes a column of 4 tiles upwards from its position using
            // LEVEL_TILES[mode][3]; persistPlayerState later redraws it from slot 5.
            this.drawTileRow(4, this.world.sprites[i][1], this.world.sprites[i][2], (short)Actor.LEVEL_TILES[this.world.mode][3], 3);
         }

         // Types 0, 1 and 14 move raw columns 3 to 9 into slots 9, 12, 11, 6, 7, 13 and 14, so
         // their raw rows need at least 10 values.
         if (this.world.sprites[i][0] == 0 || this.world.sprites[i][0] == 1 || this.world.sprites[i][0] == 14) {
            this.world.sprites[i][3] = 0;
            this.world.sprites[i][9] = this.world.objects[i][3];
            this.world.sprites[i][12] = this.world.objects[i][4];
            this.world.sprites[i][11] = this.world.objects[i][5];
            this.world.sprites[i][6] = this.world.objects[i][6];
            this.world.sprites[i][7] = this.world.objects[i][7];
            this.world.sprites[i][13] = this.world.objects[i][8];
            this.world.sprites[i][14] = this.world.objects[i][9];
            this.world.sprites[i][8] = 0;
            if (this.world.sprites[i][0] == 14) {
               this.world.sprites[i][4] = 0;
            } else {
               this.world.sprites[i][4] = 1;
            }

            // snap the y coordinate to the nearest multiple of 8
            int remainder;
            // Example: y 13 gives remainder 5 and becomes 16, and y 10 gives 2 and becomes 8. A
            // negative y has a remainder of -7 to 0, so -3 becomes 0.
            if ((remainder = this.world.sprites[i][2] % 8) < 4) {
               this.world.sprites[i][2] -= remainder;
            } else {
               this.world.sprites[i][2] += 8 - remainder;
            }
         }

         // Type 5 moves raw columns 2 to 9 up one slot and columns 10 to 13 up two, leaving slots
         // 2, 11 and 16 at zero; its raw rows need 14 values.
         if (this.world.sprites[i][0] == 5) {
            this.world.sprites[i][2] = 0;
            this.world.sprites[i][3] = this.world.objects[i][2];
            this.world.sprites[i][4] = this.world.objects[i][3];
            this.world.sprites[i][5] = this.world.objects[i][4];
            this.world.sprites[i][6] = this.world.objects[i][5];
            this.world.sprites[i][7] = this.world.objects[i][6];
            this.world.sprites[i][8] = this.world.objects[i][7];
            this.world.sprites[i][9] = this.world.objects[i][8];
            this.world.sprites[i][10] = this.world.objects[i][9];
            this.world.sprites[i][11] = 0;
            this.world.sprites[i][12] = this.world.objects[i][10];
            this.world.sprites[i][13] = this.world.objects[i][11];
            this.world.sprites[i][14] = this.world.objects[i][12];
            this.world.sprites[i][15] = this.world.objects[i][13];
            this.world.sprites[i][16] = 0;
         }

         if (this.world.sprites[i][0] == 8) {
            this.world.sprites[i][14] = 0;
         }

         if (this.world.sprites[i][0] == 3) {
            this.world.sprites[i][15] = 0;
         }

         if (this.world.sprites[i][0] == 2) {
            this.world.sprites[i][3] = 0;
            this.world.sprites[i][4] = 0;
            this.world.sprites[i][5] = 0;
            this.world.sprites[i][6] = 0;
            this.world.sprites[i][7] = 0;
         }

         if (this.world.sprites[i][0] == 7) {
            this.world.sprites[i][9] = 0;
         }

         if (this.world.sprites[i][0] == 6) {
            this.world.sprites[i][4] = 0;
            this.world.sprites[i][5] = 0;
         }

         if (this.world.sprites[i][0] == 19) {
            this.world.sprites[i][4] = 0;
         }

         if (this.world.sprites[i][0] == 9) {
            // Type 9 gets fixed starting values in slots 3 to 7 whatever the file holds there.
            this.world.sprites[i][3] = 4;
            this.world.sprites[i][4] = 3;
            this.world.sprites[i][5] = 0;
            this.world.sprites[i][6] = 0;
            this.world.sprites[i][7] = 37;
         }

         if (this.world.sprites[i][0] == 26) {
            this.world.sprites[i][4] = 0;
         }

         if (this.world.sprites[i][0] == 16) {
            this.world.sprites[i][3] = 1;
            this.world.sprites[i][4] = 0;
         }
      }

   }

   /**
    * State 0 loads all startup resources once. State 1 silences sound and pauses play or a message
    * box into the pause menu. State 5 on the title screen turns music off for the rest of the run.
    * The base canvas handles every state afterwards.
    */
   public final void onStateChange(int state) {
      if (state == 0) {
         this.loadResources();
         super.canvasReady = 1;
         super.selectStringTable(6144);
      } else if (state == 1) {
         if (this.soundOn == 1) {
            this.soundManager.stop();
         }

         if (this.world.currentScreen == 16 || this.world.currentScreen == 24) {
            this.menuIndex = 0;
            // phase keeps the screen that was showing, so the pause menu's resume entry can return
            // to it.
            this.world.phase = this.world.currentScreen;
            this.setScreen(18);
         }

         this.scrollOffset = 0;
      } else if (state != 2) {
         if (state == 5 && this.world.currentScreen == 5) {
            this.musicEnabled = false;
            this.soundManager.stop();
         }
      }

      super.onStateChange(state);
   }

   /**
    * Ticks the base canvas, then handles the scan key outside mode 2. A held check starts a sweep
    * when counters[5] is positive, no sweep runs and state is not 32, and useEnergy(120) charges
    * for it. Any other held check clears sweepOn.
    */
   public final void updateFrame() {
      super.tickFrame();
      if (this.isScanKeyHeld() && this.world.mode != 2) {
         if (this.world.counters[5] > 0 && !GameScene.sweepOn && this.world.state != 32) {
            GameScene.sweepOn = true;
            this.world.useEnergy(120);
         } else {
            GameScene.sweepOn = false;
         }

         this.refreshScreen();
      }

   }

   /**
    * Screen 1 draws the splash and a progress bar. The fill width is loadProgress * 107 / 99, so 0
    * gives 0, 50 gives 54 and 99 gives 107, inside the 108 by 6 outline.
    */
   private void drawSplashLoading(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      g.setColor(16711680);
      g.fillRect(11, this.screenHeight - 15, this.loadProgress * 107 / 99, 5);
      g.setColor(16777215);
      g.drawRect(10, this.screenHeight - 16, 108, 6);
      // After frame 99 the second splash image and the font sprites load; text drawing needs
      // fontSprites, and screen 1 draws none.
      if (++this.loadProgress > 99) {
         this.splashImage = null;
         this.splashImage = super.loadImage(10242);
         this.fontSprites = super.loadSpriteSet(5120);
         this.loadProgress = 0;
         this.setScreen(2);
      }

   }

   /**
    * Screen 2 shows the second splash on white for 21 frames, then opens the language menu.
    */
   private void drawSecondSplash(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      if (++this.loadProgress > 20) {
         this.splashImage = null;
         this.loadProgress = 0;
         this.setScreen(3);
      }

   }

   /**
    * Screen 4 shows text 83. Select turns sound on and back turns it off, and either moves on to
    * the title image.
    */
   private void drawStoryScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.drawWrappedText(g, this.getLocalizedText(83), this.screenWidth >> 1, this.screenHeight - 90, this.screenHeight - 90, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0);
      leftSoftKeyText = 10;
      rightSoftKeyText = 14;
      if (this.isSelectKeyPressed() || this.isBackKeyPressed()) {
         if (this.isSelectKeyPressed()) {
            this.soundOn = 1;
         } else {
            this.soundOn = 0;
         }

         this.splashImage = null;
         this.setScreen(5);
         this.loadProgress = 0;
         this.splashImage = null;
         this.requestRepaint();
      }

   }

   /**
    * Screen 22 follows a failed attempt; setScreen(22) has already counted it in levelStats slot
    * 5. Select retries and back leaves for the main menu.
    */
   private void drawTryAgainScreen(Graphics g) {
      leftSoftKeyText = 10;
      rightSoftKeyText = 14;
      this.drawFrame(g);
      this.drawText(g, this.getLocalizedText(37), this.screenWidth >> 1, this.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER, 0);
      if (this.isSelectKeyPressed()) {
         // Mode 2 rebuilds the level from scratch. Other modes reload record 3, restoring the last
         // saved position and objects.
         if (this.world.mode == 2) {
            if (this.world.subMode == 0) {
               this.world.crateSlot = 6;
               this.world.selectedIndex = -1;
               this.world.activeIndex = 0;
               this.world.targetCursor = 0;
            } else {
               this.world.fixedAimY = 0;
               this.world.facingRoll = absoluteValue(this.world.random.nextInt() % 4) + 1;
               if ((this.world.facingRoll & 1) != 0) {
                  this.world.facing = 0;
               } else {
                  this.world.facing = 4;
               }
            }

            this.startLevel(this.world.mode);
         } else {
            this.persistPlayerState(0, 0);
            if (this.world.mode == 0 && this.world.getX() != this.world.spawnX) {
               if (this.world.sprites[7][0] == 18) {
                  this.world.messagesSeen[this.world.mode][7] = 1;
               }

               this.setScreen(16);
            }
         }

         // Whichever branch ran, the retry resumes on screen 16 with full energy and state 0.
         this.world.energy = 100;
         this.world.hasJumped = false;
         GameScene.sweepOn = false;
         this.world.state = 0;
         this.setScreen(16);
         this.requestRepaint();
      }

      if (this.isBackKeyPressed()) {
         this.setScreen(6);
         this.menuIndex = 0;
         this.requestRepaint();
      }

   }

   /**
    * Screen 5 plays music every frame while soundOn is 1 and musicEnabled is set. It loads the
    * title image on first use and frees it when leaving for the main menu.
    */
   private void drawTitleImage(Graphics g) {
      if (this.soundOn == 1 && this.musicEnabled) {
         this.soundManager.play(SoundManager.SOUND_MUSIC);
      }

      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (this.titleImage == null) {
         this.titleImage = super.loadImage(10244);
      }

      // Subtraction binds tighter than the shift, so a 100-pixel-wide image on a 128-pixel screen
      // sits at x (128 - 100) >> 1 = 14.
      g.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, this.screenHeight - this.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      leftSoftKeyText = 12;
      rightSoftKeyText = -1;
      if (this.isSelectKeyPressed() | this.isConfirmPressed()) {
         this.requestRepaint();
         if (this.soundOn == 1) {
            this.soundManager.stop();
         }

         this.setScreen(6);
         this.titleImage = null;
         System.gc();
         this.menuIndex = 0;
         this.requestRepaint();
      }

   }

   /**
    * Shows seven entries, texts 0 to 6, and opens one screen for each; back goes to the exit
    * confirmation.
    */
   private void drawMainMenu(Graphics g) {
      this.drawMenuList(g, 0, 6);
      leftSoftKeyText = 11;
      rightSoftKeyText = 29;
      if (this.isUpPressed()) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 0;
         }

         this.requestRepaint();
      } else if (this.isDownPressed()) {
         ++this.menuIndex;
         if (this.menuIndex > 6) {
            this.menuIndex = 6;
         }

         this.requestRepaint();
      } else if (this.isSelectKeyPressed() | this.isConfirmPressed()) {
         switch(this.menuIndex) {
         case 0:
            // unlockedLevel below 0 means no level is unlocked: the first level starts at once and
            // unlockedLevel becomes 0. Otherwise screen 21 opens, skipping its entry 0 when no game is
            // saved.
            if (this.unlockedLevel < 0) {
               this.unlockedLevel = this.unlockedLevel < 0 ? 0 : this.unlockedLevel;
               this.world.mode = 0;
               this.freeAllAssets();
               this.setScreen(14);
               break;
            }

            this.setScreen(21);
            if (this.world.mode == -1) {
               this.menuIndex = 1;
               break;
            }

            this.menuIndex = 0;
            break;
         case 1:
            this.setScreen(8);
            break;
         case 2:
            this.setScreen(9);
            this.menuIndex = 0;
            break;
         case 3:
            this.setScreen(7);
            break;
         case 4:
            this.setScreen(10);
            break;
         case 5:
            this.setScreen(11);
            break;
         case 6:
            this.setScreen(12);
         }

         this.requestRepaint();
      } else if (this.isBackKeyPressed()) {
         this.setScreen(12);
         this.requestRepaint();
      }

   }

   /**
    * Screen 3 lists texts 85 to 89. Choosing one loads its string table and opens the text screen
    * 4 from the top.
    */
   private void drawLanguageMenu(Graphics g) {
      this.drawFrame(g);
      this.drawMenuList(g, 85, 89);
      leftSoftKeyText = 11;
      rightSoftKeyText = -1;
      if (this.isUpPressed()) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 0;
         }

         this.refreshScreen();
      } else if (this.isDownPressed()) {
         ++this.menuIndex;
         if (this.menuIndex > 4) {
            this.menuIndex = 4;
         }

         this.refreshScreen();
      } else if (this.isSelectKeyPressed() || this.isConfirmPressed()) {
         // Each language selects string table 6144 to 6148 and stores 85 to 89 in languageId,
         // which drawLoadingScreen checks for layout.
         switch(this.menuIndex) {
         case 0:
            super.selectStringTable(6144);
            languageId = 85;
            break;
         case 1:
            super.selectStringTable(6145);
            languageId = 89;
            break;
         case 2:
            super.selectStringTable(6146);
            languageId = 86;
            break;
         case 3:
            super.selectStringTable(6147);
            languageId = 88;
            break;
         case 4:
            super.selectStringTable(6148);
            languageId = 87;
         }

         this.scrollOffset = 0;
         this.setScreen(4);
         this.refreshScreen();
      }

   }

   /**
    * Clears to black and draws a white border 2 pixels inside the screen edge.
    */
   private void drawFrame(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(16777215);
      g.drawRect(2, 2, this.screenWidth - 4, this.screenHeight - 4);
   }

   /**
    * Shows only the selected label, firstTextId + menuIndex, with up and down arrows; lastTextId -
    * firstTextId is the highest index. On screen 13 the highest index is unlockedLevel, and at 0 no
    * arrows show. On screen 21 with no saved game, index 0 is hidden.
    */
   private void drawMenuList(Graphics g, int firstTextId, int lastTextId) {
      this.drawFrame(g);
      this.drawMenuBackground(g, this.screenHeight - 40);
      // Text 23 is split after its 11th character and drawn on two rows, so that text must be at
      // least 11 characters long.
      if (firstTextId == 21 && this.menuIndex == 2) {
         this.drawWrappedText(g, this.getLocalizedText(firstTextId + this.menuIndex).substring(0, 11), this.screenWidth - 25, 2, 71, Graphics.TOP | Graphics.HCENTER);
         this.drawWrappedText(g, this.getLocalizedText(firstTextId + this.menuIndex).substring(11), this.screenWidth - 25, 2, 81, Graphics.TOP | Graphics.HCENTER);
      } else {
         this.drawWrappedText(g, this.getLocalizedText(firstTextId + this.menuIndex), this.screenWidth - 25, 2, 75, Graphics.TOP | Graphics.HCENTER);
      }

      // The arrow image holds two 9-pixel arrows side by side. The clip shows the left one at
      // arrowX for up and the right one, shifted 9 left, for down.
      short arrowX = (short)(this.screenWidth / 2);
      short arrowY = (short)(this.screenHeight - 8);
      int maxIndex = lastTextId - firstTextId;
      int minIndex = 0;
      if (this.world.currentScreen == 13 && this.unlockedLevel == 0) {
         return;
      } else {
         if (this.world.currentScreen == 13) {
            maxIndex = this.unlockedLevel;
         }

         if (this.world.mode == -1 && this.world.currentScreen == 21) {
            minIndex = 1;
         }

         g.setColor(16777215);
         if (this.menuIndex > minIndex) {
            g.setClip(arrowX, arrowY - 16, 9, 11);
            g.drawImage(this.arrowImage, arrowX, arrowY - 18, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         if (this.menuIndex < maxIndex) {
            g.setClip(arrowX, arrowY - 10, 9, 11);
            g.drawImage(this.arrowImage, arrowX - 9, arrowY - 12, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

      }
   }

   private void drawMenuBackground(Graphics g, int y) {
      int right = this.screenWidth - 10;
      g.setColor(137, 159, 182);
      g.drawLine(10, 1 + y - 12, right + 2, y + 1 - 12);
      g.drawLine(10, y - 1 + 22 - 7, right + 2, y - 1 + 22 - 7);

      for(int i = 3; i < 13; ++i) {
         g.setColor(3820131);
         g.drawLine(10, y - 1 + i * 2 - 12, right + 2, y - 1 + i * 2 - 12);
      }

      this.resetClip(g);
   }

   private void resetClip(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * graphics must already be set by render, because this sets its colour before asking the base
    * canvas for the width.
    */
   private int measureChar(char c) {
      this.graphics.setColor(255, 255, 255);
      return super.getCharWidth(c);
   }

   // '^' forces a line break; lines are wrapped at word boundaries to fit maxWidth
   private void drawWrappedText(Graphics g, String text, int maxWidth, int maxLines, int y, int anchor) {
      g.setColor(255, 255, 255);
      // The loop below shows lines scrollOffset to scrollOffset + maxLines inclusive, so after
      // this subtraction a caller passing 6 sees 5 lines.
      maxLines -= 2;
      int lastLine = -1;
      char[] chars = text.toCharArray();
      int length;
      // breaks[k] is the index of the separator before line k, starting at -1, so line k is text
      // from breaks[k] + 1 up to breaks[k + 1]. For 200 characters and width 103 the array has 13
      // + 50 = 63 entries.
      int[] breaks = new int[(length = text.length()) * 7 / maxWidth + 50];
      int[] lineWidths = new int[breaks.length - 1];
      breaks[0] = -1;
      int wordWidth = 0;

      int arrowX;
      int charWidth;
      for(int i = 0; i < length; ++i) {
         charWidth = this.measureChar(chars[i]);
         if (chars[i] != ' ' && chars[i] != '^') {
            wordWidth += charWidth;
         }

         // At each space, caret or final character the finished word joins the current line if
         // line width + word + separator fits maxWidth, and the separator width is added only
         // then. Otherwise the word starts a new line.
         if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
            if (lastLine != -1 && lineWidths[lastLine] + wordWidth + charWidth <= maxWidth) {
               lineWidths[lastLine] += charWidth;
            } else {
               ++lastLine;
            }

            lineWidths[lastLine] += wordWidth;
            // The final character ends its line at i + 1, so it is included; a separator ends the
            // line at i and is left out.
            breaks[lastLine + 1] = i == length - 1 ? i + 1 : i;
            wordWidth = 0;
            // After a caret the count moves on, so the next word goes to the new, empty line. The
            // caret is blanked only in the char copy, and no line's text includes it.
            if (chars[i] == '^') {
               chars[i] = ' ';
               ++lastLine;
            }
         }
      }

      StringBuffer lineText = new StringBuffer(0);
      if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }

      if (lastLine > maxLines) {
         if (this.scrollOffset >= lastLine - maxLines) {
            this.scrollOffset = lastLine - maxLines;
         }
      } else {
         this.scrollOffset = 0;
      }

      // Overflowing text shows arrows from the same image: both between the ends, only the left
      // one at the bottom end, only the right one at the top.
      if (lastLine > maxLines) {
         arrowX = this.screenWidth / 2;
         int arrowY = this.screenHeight - 25;
         g.setColor(16777215);
         if (this.scrollOffset > 0 && this.scrollOffset < lastLine - maxLines) {
            g.setClip(arrowX, arrowY + 5, 9, 11);
            g.drawImage(this.arrowImage, arrowX, arrowY + 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setClip(arrowX, arrowY + 10, 9, 11);
            g.drawImage(this.arrowImage, arrowX - 9, arrowY + 10, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }

         if (this.scrollOffset >= lastLine - maxLines) {
            g.setClip(arrowX, arrowY + 5, 9, 11);
            g.drawImage(this.arrowImage, arrowX, arrowY + 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         } else if (this.scrollOffset == 0) {
            g.setClip(arrowX, arrowY + 10, 9, 11);
            g.drawImage(this.arrowImage, arrowX - 9, arrowY + 10, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }
      }

      // Lines are drawn from the original text, so markers and carets are removed from what is
      // drawn only by the steps below.
      for(int line = this.scrollOffset; line <= this.scrollOffset + maxLines; ++line) {
         if (line < lastLine + 1 && line > -1) {
            lineText.setLength(0);
            lineText.insert(0, text.substring(breaks[line] + 1, breaks[line + 1]));
            // A line may start with the markers ~ ` % | + in that order; each one present is
            // removed before drawing. drawBestScores uses '~' on the row being edited.
            if (lineText.length() > 0) {
               if (lineText.charAt(0) == '~') {
                  lineText = lineText.deleteCharAt(0);
               }

               if (lineText.charAt(0) == '`') {
                  lineText = lineText.deleteCharAt(0);
               }

               if (lineText.charAt(0) == '%') {
                  lineText = lineText.deleteCharAt(0);
               }

               if (lineText.charAt(0) == '|') {
                  lineText = lineText.deleteCharAt(0);
               }

               if (lineText.charAt(0) == '+') {
                  lineText = lineText.deleteCharAt(0);
               }

               // Every screen but 8 draws centred lines lineHeight apart, 7 pixels below y. Screen
               // 8 draws them 60 pixels left of centre, twice as far apart and 10 pixels above y.
               if (this.world.currentScreen != 8) {
                  this.drawText(g, lineText.toString().trim(), this.screenWidth >> 1, y + (line - this.scrollOffset) * lineHeight + 7, anchor, 0);
               } else if (this.world.currentScreen != 7 && this.world.currentScreen != 10 && this.world.currentScreen != 11) {
                  this.drawText(g, lineText.toString().trim(), (this.screenWidth >> 1) - 60, y + (line - this.scrollOffset) * (lineHeight * 2) - 10, anchor, 0);
               } else {
                  this.drawText(g, lineText.toString().trim(), this.screenWidth >> 1, y + (line - this.scrollOffset) * lineHeight + 15, anchor, 0);
               }
            }
         }
      }

   }

   /**
    * Screen 8 lists the names in strings 32 to 34 with best scores drawn separately beside them.
    * Up, down, left and right edit the name in editRow, and back leaves when no row is edited.
    */
   private void drawBestScores(Graphics g) {
      this.drawFrame(g);
      String[] names = new String[]{super.getString(32), super.getString(33), super.getString(34)};
      if (this.blinkTimer > 8) {
         this.blinkTimer = 0;
      } else {
         ++this.blinkTimer;
      }

      this.scrollOffset = 0;
      StringBuffer buffer = new StringBuffer(0);

      for(int row = 0; row < 3; ++row) {
         if (editRow == row) {
            buffer.append("^~");
         } else {
            buffer.append("^");
         }

         String name = names[row].trim();
         // blinkTimer cycles 0 to 9, so the test is true for 0, 1, 4, 5, 8 and 9 and the edited
         // character shows as a space on those frames.
         if (editRow == row && this.blinkTimer / 2 % 2 == 0) {
            StringBuffer blinking;
            (blinking = new StringBuffer(name)).setCharAt(this.editCharIndex, ' ');
            name = blinking.toString();
         }

         buffer.append(name);
         // Scores are drawn at y 34, 62 and 90, 28 pixels apart, to the right of the names.
         int rowY = 34 + row * 28;
         this.drawText(g, "- " + this.world.bestScores[row], (this.screenWidth >> 1) + 32, rowY, Graphics.TOP | Graphics.HCENTER, 0);
      }

      this.drawWrappedText(g, buffer.toString(), this.screenWidth, lineHeight * 2 + 2, 16, Graphics.TOP | Graphics.LEFT);
      int softKey = editRow == -1 ? 15 : 13;
      rightSoftKeyText = -1;
      leftSoftKeyText = -1;
      if (softKey == 15) {
         rightSoftKeyText = 15;
      } else {
         leftSoftKeyText = 13;
      }

      if (this.gameCompleted) {
         leftSoftKeyText = -1;
         rightSoftKeyText = 16;
      }

      this.drawTitleBanner(g, 1);
      if (editRow != -1) {
         if (this.isUpPressed()) {
            StringBuffer edited;
            // Up steps the letter back one code, and A or a wraps to Z. The edit is written back
            // into the string table, so the next frame reads it through getString.
            if ((edited = new StringBuffer(names[editRow])).charAt(this.editCharIndex) != 'A' && edited.charAt(this.editCharIndex) != 'a') {
               edited.setCharAt(this.editCharIndex, (char)(edited.charAt(this.editCharIndex) - 1));
            } else {
               edited.setCharAt(this.editCharIndex, 'Z');
            }

            super.strings[32 + editRow] = new String(edited);
            this.requestRepaint();
         } else if (this.isDownPressed()) {
            StringBuffer edited;
            // Down steps forward, and Z or z wraps to A, so repeated presses cycle through
            // capitals once the case has wrapped.
            if ((edited = new StringBuffer(names[editRow])).charAt(this.editCharIndex) != 'Z' && edited.charAt(this.editCharIndex) != 'z') {
               edited.setCharAt(this.editCharIndex, (char)(edited.charAt(this.editCharIndex) + 1));
            } else {
               edited.setCharAt(this.editCharIndex, 'A');
            }

            super.strings[32 + editRow] = new String(edited);
            this.requestRepaint();
         } else if (this.isRightPressed()) {
            // The cursor wraps at both ends of the name: right past the last character returns to
            // 0 and left past 0 goes to the last.
            if (this.editCharIndex < names[editRow].length() - 1) {
               ++this.editCharIndex;
            } else {
               this.editCharIndex = 0;
            }

            this.requestRepaint();
         } else if (this.isLeftPressed()) {
            if (this.editCharIndex > 0) {
               --this.editCharIndex;
            } else {
               this.editCharIndex = names[editRow].length() - 1;
            }

            this.requestRepaint();
         } else if (this.isLeftPressed() | this.isConfirmPressed() && editRow != -1) {
            editRow = -1;
            this.editCharIndex = 0;
            this.requestRepaint();
         } else if (this.isRightPressed() && editRow == -1) {
            editRow = -1;
            this.editCharIndex = 0;
            this.menuIndex = 2;
            this.setScreen(6);
            this.requestRepaint();
         }
      } else if (this.isBackKeyPressed()) {
         // Back returns to the main menu with entry 1, the one that opened this screen, selected.
         this.setScreen(6);
         this.menuIndex = 1;
         this.requestRepaint();
      }

   }

   /**
    * Screen 7 shows text 20 as a scrolling page; up and down move scrollOffset, and
    * drawWrappedText clamps it on the next frame.
    */
   private void drawHelpScreen(Graphics g) {
      this.drawFrame(g);
      this.drawWrappedText(g, this.getLocalizedText(20), this.screenWidth - 25, 6, (this.screenHeight >> 3) + 3, Graphics.TOP | Graphics.HCENTER);
      leftSoftKeyText = -1;
      rightSoftKeyText = 15;
      if (this.isBackKeyPressed()) {
         this.scrollOffset = 0;
         this.setScreen(6);
         // Entry 3 is the main menu item that opened this page, so it is selected again on return.
         this.menuIndex = 3;
         this.requestRepaint();
      } else if (this.isUpPressed()) {
         --this.scrollOffset;
      } else if (this.isDownPressed()) {
         ++this.scrollOffset;
      }

      this.drawTitleBanner(g, 3);
   }

   /**
    * Screen 13 offers levels 0 to unlockedLevel using string ids 32 to 34, the same entries
    * drawBestScores edits.
    */
   private void drawLevelSelect(Graphics g) {
      this.drawMenuList(g, 32, 34);
      leftSoftKeyText = 11;
      rightSoftKeyText = 16;
      // The selection stays within 0 .. unlockedLevel.
      if (this.unlockedLevel > 2) {
         this.unlockedLevel = 2;
      }

      if (this.isUpPressed() && this.menuIndex > 0) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = this.unlockedLevel;
         }

         this.requestRepaint();
      } else if (this.isDownPressed() && this.menuIndex < this.unlockedLevel) {
         ++this.menuIndex;
         if (this.menuIndex > this.unlockedLevel) {
            this.menuIndex = 0;
         }

         this.requestRepaint();
      } else if (this.isSelectKeyPressed() | this.isConfirmPressed()) {
         // With no saved game the chosen level loads at once as a fresh start. With a save, levels
         // 0 and 1 go through confirmation screen 20 first, while level 2 loads directly.
         if (this.world.mode == -1) {
            this.continuingSave = false;
            if (this.menuIndex == 2) {
               if (this.world.mode == -1) {
                  this.world.mode = 2;
               }

               this.freeAllAssets();
               this.setScreen(14);
               this.menuIndex = 0;
            } else {
               this.world.mode = this.menuIndex;
               this.freeAllAssets();
               this.setScreen(14);
            }

            this.requestRepaint();
         } else {
            this.world.mode = this.menuIndex;
            if (this.world.mode == 2) {
               this.freeAllAssets();
               this.setScreen(14);
               this.menuIndex = 0;
            } else {
               this.setScreen(20);
            }
         }

         this.requestRepaint();
      } else if (this.isBackKeyPressed()) {
         // Back returns to the play menu with its entry 2, the one that opened level select,
         // selected.
         this.setScreen(21);
         this.menuIndex = 2;
         this.requestRepaint();
      }

   }

   /**
    * Adds up measureChar over every character, with no separators or markers treated specially.
    */
   private int measureText(String text, int unused) {
      int total = 0;
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         total += this.measureChar(chars[i]);
      }

      return total;
   }

   /**
    * Centres text textId at y 9 and draws rules at y 13 from each screen edge up to 4 pixels short
    * of the text. It also draws a box around the text twice, each time clipped to one side so the
    * text area stays clear. Example: text 40 wide gives rules to x 40 and from x 88, and a box
    * from 40 to 87.
    */
   private void drawTitleBanner(Graphics g, int textId) {
      this.drawText(g, this.getLocalizedText(textId), this.screenWidth >> 1, 9, Graphics.TOP | Graphics.HCENTER, 0);
      g.setColor(13553358);
      g.drawLine(3, 13, (this.screenWidth >> 1) - (this.measureText(this.getLocalizedText(textId), 0) >> 1) - 4, 13);
      g.drawLine((this.screenWidth >> 1) + (this.measureText(this.getLocalizedText(textId), 0) >> 1) + 4, 13, this.screenWidth - 3, 13);
      g.setClip(0, 5, (this.screenWidth >> 1) - (this.measureText(this.getLocalizedText(textId), 0) >> 1), 17);
      g.drawRect((this.screenWidth >> 1) - (this.measureText(this.getLocalizedText(textId), 0) >> 1) - 4, 6, this.measureText(this.getLocalizedText(textId), 0) + 7, 14);
      g.setClip((this.screenWidth >> 1) + (this.measureText(this.getLocalizedText(textId), 0) >> 1), 5, 50, 17);
      g.drawRect((this.screenWidth >> 1) - (this.measureText(this.getLocalizedText(textId), 0) >> 1) - 4, 6, this.measureText(this.getLocalizedText(textId), 0) + 7, 14);
   }

   /**
    * Screen 11 shows text 25 as a scrolling page; back returns to main menu entry 5.
    */
   private void drawScoringPage(Graphics g) {
      this.drawFrame(g);
      this.drawWrappedText(g, this.getLocalizedText(25), this.screenWidth, 6, (this.screenHeight >> 3) + 3, Graphics.TOP | Graphics.HCENTER);
      leftSoftKeyText = -1;
      rightSoftKeyText = 15;
      this.drawTitleBanner(g, 5);
      if (this.isBackKeyPressed()) {
         this.scrollOffset = 0;
         this.setScreen(6);
         this.menuIndex = 5;
         this.requestRepaint();
      } else if (this.isUpPressed()) {
         --this.scrollOffset;
      } else if (this.isDownPressed()) {
         ++this.scrollOffset;
      }

   }

   /**
    * Screen 10 shows text 24 as a scrolling page; back returns to main menu entry 4 and leaves
    * scrollOffset as it was.
    */
   private void drawControlsPage(Graphics g) {
      this.drawFrame(g);
      this.drawWrappedText(g, this.getLocalizedText(24), this.screenWidth, 6, (this.screenHeight >> 3) + 3, Graphics.TOP | Graphics.HCENTER);
      leftSoftKeyText = -1;
      rightSoftKeyText = 15;
      if (this.isBackKeyPressed()) {
         this.setScreen(6);
         this.menuIndex = 4;
         this.requestRepaint();
      } else if (this.isUpPressed()) {
         --this.scrollOffset;
      } else if (this.isDownPressed()) {
         ++this.scrollOffset;
      }

      this.drawTitleBanner(g, 4);
   }

   /**
    * Screen 9 lists texts 21 to 23: entry 0 flips sound, 1 flips hints and 2 opens the
    * reset-scores confirmation on screen 15.
    */
   private void drawSettingsMenu(Graphics g) {
      this.drawMenuList(g, 21, 23);
      leftSoftKeyText = 11;
      rightSoftKeyText = 15;
      if (this.isUpPressed()) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 0;
         }

         this.requestRepaint();
      } else if (this.isDownPressed()) {
         ++this.menuIndex;
         if (this.menuIndex > 2) {
            this.menuIndex = 2;
         }

         this.requestRepaint();
      } else if (this.isSelectKeyPressed() | this.isConfirmPressed()) {
         switch(this.menuIndex) {
         case 0:
            this.soundOn ^= 1;
            break;
         case 1:
            this.hintsOn ^= 1;
            break;
         case 2:
            this.setScreen(15);
         }

         this.requestRepaint();
      } else if (this.isBackKeyPressed()) {
         this.menuIndex = 2;
         this.setScreen(6);
         // Only hintsOn is stored, in record 2; soundOn is set again on screen 4 at each start.
         this.persistHintsSetting(1);
         this.requestRepaint();
      }

   }

   /**
    * Dispatches on world.currentScreen; 19, 23, 27 and 28 draw nothing here.
    * The soft-key labels come from the static ids the screen just set, so each screen sets both
    * every frame, with -1 hiding one.
    */
   public final void render(Graphics g) {
      // Stored before dispatch so helpers that do not take a Graphics argument draw on this
      // frame's target.
      this.graphics = g;
      this.world.graphics = g;
      switch(this.world.currentScreen) {
      case 1:
         this.drawSplashLoading(this.graphics);
         break;
      case 2:
         this.drawSecondSplash(this.graphics);
         break;
      case 3:
         this.drawLanguageMenu(this.graphics);
         break;
      case 4:
         this.drawStoryScreen(this.graphics);
         break;
      case 5:
         this.drawTitleImage(this.graphics);
         break;
      case 6:
         this.drawMainMenu(this.graphics);
         break;
      case 7:
         this.drawHelpScreen(this.graphics);
         break;
      case 8:
         this.drawBestScores(this.graphics);
         break;
      case 9:
         this.drawSettingsMenu(this.graphics);
         break;
      case 10:
         this.drawControlsPage(this.graphics);
         break;
      case 11:
         this.drawScoringPage(this.graphics);
         break;
      case 12:
         this.drawExitConfirm(this.graphics);
         break;
      case 13:
         this.drawLevelSelect(this.graphics);
         break;
      case 14:
         this.drawLoadingScreen(this.graphics);
         break;
      case 15:
         this.drawResetScoresConfirm(this.graphics);
         break;
      case 16:
         this.drawGameplayFrame(this.graphics);
         break;
      case 17:
         this.drawQuitToMenuConfirm(this.graphics);
         break;
      case 18:
         this.drawPauseMenu(this.graphics);
         break;
      case 20:
         this.drawNewGameConfirm(this.graphics);
         break;
      case 21:
         this.drawPlayMenu(this.graphics);
         break;
      case 22:
         this.drawTryAgainScreen(this.graphics);
         break;
      case 24:
         this.drawMessageBox(this.graphics, this.world.messageId);
         break;
      case 25:
         this.drawVictoryScreen(this.graphics);
         break;
      case 26:
         this.drawResultsScreen(this.graphics);
      }

      // Screens 27 and 28 never draw a left label; the right label is drawn on every screen.
      if (this.world.currentScreen != 27 && this.world.currentScreen != 28) {
         this.drawLeftSoftKey(this.graphics, leftSoftKeyText);
      }

      this.drawRightSoftKey(this.graphics, rightSoftKeyText);
   }

   /**
    * The table is the first 91 shorts of resource 1028.
    */
   private void loadAngleTable() {
      this.world.angleTable = this.readBlock(1028, 91);
   }

   /**
    * Screen 25 clears world.finished each frame and steps the credits counter. Select or confirm
    * updates the score and opens the results screen 26.
    */
   private void drawVictoryScreen(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.world.finished = false;
      this.scrollY += 4;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 128, 128);
      this.drawText(g, this.getLocalizedText(84), (this.screenWidth >> 1) - 20, this.screenHeight - 70, Graphics.TOP | Graphics.LEFT, 0);
      // creditsStep steps up by one per frame to 2 (subMode 0) or 5, then holds there.
      this.world.creditsStepMax = this.world.subMode == 0 ? 2 : 5;
      if (this.world.creditsStep < this.world.creditsStepMax) {
         ++this.world.creditsStep;
      } else {
         this.world.creditsStep = this.world.creditsStepMax;
      }

      if (this.isSelectKeyPressed() | this.isConfirmPressed()) {
         this.scrollY = 0;
         this.flashTimer = 0;
         this.world.updateScore();
         this.setScreen(26);
         this.requestRepaint();
      }

      leftSoftKeyText = 12;
   }

   /**
    * Screen 12 asks before quitting: select ends the MIDlet and back returns to main menu entry 6.
    */
   private void drawExitConfirm(Graphics g) {
      this.drawFrame(g);
      this.drawWrappedText(g, this.getLocalizedText(26), this.screenWidth, this.screenHeight / lineHeight - lineHeight + 7, this.screenHeight - 50, Graphics.TOP | Graphics.HCENTER);
      leftSoftKeyText = 10;
      rightSoftKeyText = 14;
      if (this.isSelectKeyPressed()) {
         this.exitGame();
      } else if (this.isBackKeyPressed()) {
         this.setScreen(6);
         this.menuIndex = 6;
      }

      this.requestRepaint();
   }

   /**
    * Every screen change goes through here, apart from the direct assignment when the game is
    * completed.
    */
   public final void setScreen(int screen) {
      this.world.currentScreen = screen;
      // Entering the loading screen restarts its timer, so each load runs the full 280-frame
      // sequence.
      if (this.world.currentScreen == 14) {
         this.loadingTimer = 0;
      }

      // Every entry to screen 22 adds one to levelStats slot 5 of the current mode and saves it as the
      // override value, so the count survives the reload done inside persistLevelStats.
      if (this.world.currentScreen == 22) {
         this.world.levelStats[this.world.mode][5]++;
         this.persistLevelStats(1, 1, this.world.levelStats[this.world.mode][5]);
      }

   }

   /**
    * The sound is started before notifyDestroyed tells the runtime that the MIDlet has finished.
    */
   private void exitGame() {
      super.playSound(SoundManager.SOUND_PICKUP);
      super.midlet.notifyDestroyed();
   }

   /**
    * Moves the map view and paints at once into the Graphics from the last render.
    */
   public final void scrollMapTo(int x, int y) {
      this.mapRenderer.setView(x, y);
      this.mapRenderer.paint(this.graphics);
   }

   /**
    * Reads count shorts from the shared cursor, advancing readPos by one short each.
    */
   private static short[] readShortArray(int count) {
      short[] result = new short[count];

      for(int i = 0; i < count; ++i) {
         result[i] = GameBaseCanvas.readShort();
      }

      return result;
   }

   /**
    * Loads the resource, reads its first count shorts from position 0 and drops the buffer, so
    * these reads never depend on an earlier cursor.
    */
   private short[] readBlock(int resourceId, int count) {
      GameBaseCanvas.recordData = super.loadResource(resourceId);
      GameBaseCanvas.readPos = 0;
      short[] result = readShortArray(count);
      GameBaseCanvas.recordData = null;
      return result;
   }

   /**
    * Always passes row length 0, so every row carries its own length in the data; readPos is not
    * reset here.
    */
   private short[][] readSpriteBlock(int resourceId, int rowCount, boolean withHeader) {
      GameBaseCanvas.recordData = super.loadResource(resourceId);
      return this.readSpriteTable(0, withHeader, rowCount);
   }

   // rowLength/rowCount of 0 or less means the size is read from the data
   private short[][] readSpriteTable(int rowLength, boolean withHeader, int rowCount) {
      // Layout: optional header, then a row count when rowCount is 0 or less, then each row as a
      // length followed by that many values. Example: 2, 3, a, b, c, 1, d gives rows {a, b, c} and
      // {d}.
      short[][] table = null;
      if (withHeader) {
         // The header starts with spawn and goal positions. Mode 2 with subMode 0 replaces the
         // spawn with 152, 80, whatever the file holds.
         this.world.spawnX = GameBaseCanvas.readShort();
         this.world.spawnY = GameBaseCanvas.readShort();
         this.world.goalX = GameBaseCanvas.readShort();
         this.world.goalY = GameBaseCanvas.readShort();
         if (this.world.mode == 2 && this.world.subMode == 0) {
            this.world.spawnX = 152;
            this.world.spawnY = 80;
         }

         this.world.links = null;
         // Two shorts give the link table's row count and row length, and each row is then read at
         // that fixed length with no length prefix.
         this.world.links = new short[GameBaseCanvas.readShort()][GameBaseCanvas.readShort()];

         for(int i = 0; i < this.world.links.length; ++i) {
            this.world.links[i] = readShortArray(this.world.links[i].length);
         }
      }

      if (rowCount <= 0) {
         table = new short[GameBaseCanvas.readShort()][];
      } else {
         table = new short[rowCount][];
      }

      for(int i = 0; i < table.length; ++i) {
         table[i] = readShortArray(rowLength <= 0 ? GameBaseCanvas.readShort() : rowLength);
      }

      return table;
   }

   /**
    * Draws the play overlay after the world update: the sweep lines, the mode 2 energy bar above
    * the player, and the status panel in the other modes.
    */
   private void drawHudOverlay(Graphics g) {
      if (GameScene.sweepOn) {
         if (this.world.state == 32) {
            return;
         }

         this.world.activateNearby();
         // The step is a quarter of the distance from 0 plus one, so the line slows near the top
         // and speeds up after. From -128 it goes -95, -70, -51 and so on, until past the bottom,
         // where the sweep ends.
         this.scanLineY += Math.abs(this.scanLineY >> 2) + 1;
         if (this.scanLineY > this.screenHeight) {
            this.scanLineY = -this.screenHeight;
            GameScene.sweepOn = false;
         }

         g.setColor(65280);
         g.drawLine(0, this.scanLineY, this.screenWidth, this.scanLineY);
         // A second line mirrors the first around the screen centre, so the two lines meet in the
         // middle.
         g.drawLine(0, this.screenHeight - this.scanLineY, this.screenWidth, this.screenHeight - this.scanLineY);
      }

      if (this.world.mode == 2 && this.world.state == 71 && this.world.finished) {
         // Once past 16, flashTimer advances 2 per frame instead of 1.
         if (this.flashTimer > 16) {
            this.flashTimer += 2;
         } else {
            ++this.flashTimer;
         }
      }

      if (this.world.state != 71 && this.world.state != 32) {
         if (this.world.mode == 2) {
            // The bar is 32 pixels wide, centred on the player in view coordinates; 50 energy
            // fills 16 pixels.
            if (this.world.subMode == 0 && this.world.energy > 0 && this.world.sprites[7][4] != 1) {
               g.setColor(16711680);
               g.fillRect(-this.world.getTileX() + this.world.getX() - 16, this.screenHeight - 48, 32, 2);
               g.setColor(1703935);
               g.fillRect(-this.world.getTileX() + this.world.getX() - 16, this.screenHeight - 48, this.world.energy * 32 / 100, 2);
            }

            if (this.world.currentScreen != 24 && this.world.state != 71) {
            }
         } else {
            this.drawPlayerStatus(g);
         }
      }

      // In state 32 outside mode 2 the panel still shows for the first few frames, up to frame 2
      // with aiMode 0 or 6 otherwise.
      if (this.world.mode != 2 && this.world.state == 32 && this.world.stateFrame <= (this.world.aiMode == 0 ? 2 : 6)) {
         this.world.updateDoors();
         this.drawPlayerStatus(g);
      }

   }

   /**
    * Draws the status panel: the noise meter in that room, the attack-mode and combo icons for
    * aiMode 0, the aiMode icon, and two 32-pixel bars.
    */
   private void drawPlayerStatus(Graphics g) {
      if (this.world.inNoiseSensorRoom) {
         this.world.paintMeter(g);
      }

      if (this.world.aiMode == 0) {
         super.drawSpriteFrame(g, this.hudSprites, 4097, this.world.attackMode + 3, 72, this.screenHeight - 2, 0);
      }

      if (this.world.aiMode == 0) {
         int blink = 0;
         // While hudBlinkTimer counts down, one per frame at the end of this method,
         // (hudBlinkTimer >> 1) & 1 flips every two frames. That blinks the icon and the lower bar, and the
         // count shows 3.
         if (this.world.hudBlinkTimer > 0) {
            blink = this.world.hudBlinkTimer >> 1 & 1;
         }

         super.drawSpriteFrame(g, this.hudSprites, 4097, blink + 6, 89, this.screenHeight - 2, 0);
         if (this.world.hudBlinkTimer > 0) {
            this.drawText(g, "3", 95, this.screenHeight - 18 + 5, Graphics.TOP | Graphics.LEFT, 0);
         } else {
            this.drawText(g, this.world.combo3 + "", 95, this.screenHeight - 18 + 5, Graphics.TOP | Graphics.LEFT, 0);
         }
      }

      super.drawSpriteFrame(g, this.hudSprites, 4097, this.world.aiMode, 9, this.screenHeight - 2, 0);
      g.setColor(16777215);
      g.drawRect(20, this.screenHeight - 21 + 10, 33, 3);
      g.setColor(16711680);
      // Energy 100 fills all 32 pixels, and 75 fills 24.
      g.fillRect(21, this.screenHeight - 20 + 10, this.world.energy * 32 / 100, 2);
      if (this.world.aiMode != 2) {
         g.setColor(16711680);
         g.drawRect(20, this.screenHeight - 12 + 6, 33, 3);
         if ((this.world.hudBlinkTimer >> 1 & 1) == 0) {
            g.setColor(1703935);
            // counters[5] at 300 fills the bar, and 150 fills 16 pixels; this bar blinks with the
            // icon while hudBlinkTimer runs.
            g.fillRect(21, this.screenHeight - 11 + 6, this.world.counters[5] * 32 / 300, 2);
         }
      }

      // The timer is cleared at zero, so it never stays below 0 between frames.
      if (--this.world.hudBlinkTimer <= 0) {
         this.world.hudBlinkTimer = 0;
      }

      this.resetClip(g);
      g.translate(0, 90);
   }

   /**
    * Drops the background sprites, the map renderer, the object table and eventOrder before the
    * next level loads, asking for garbage collection after each. Every caller runs setScreen(14)
    * next, which resets loadingTimer.
    */
   private void freeAllAssets() {
      ++this.loadingTimer;
      if (this.sprites[0] != null) {
         this.sprites[0] = null;
      }

      if (this.mapRenderer != null) {
         this.mapRenderer = null;
      }

      System.gc();
      ++this.loadingTimer;
      if (this.world.sprites != null) {
         this.world.sprites = null;
      }

      System.gc();
      ++this.loadingTimer;
      if (this.world.eventOrder != null) {
         this.world.eventOrder = null;
      }

      System.gc();
      ++this.loadingTimer;
   }

   /**
    * Screen 24 draws message textId in a box sized to its wrapped text, centred vertically. Three
    * lines at lineHeight 10 give a box 38 pixels high, top at 64 - 19 = 45.
    */
   private void drawMessageBox(Graphics g, int textId) {
      this.boxHeight = this.measureWrappedLines(this.getLocalizedText(textId), this.screenWidth - 25) * lineHeight + 8;
      g.setColor(0);
      g.fillRect(7, this.screenHeight / 2 - this.boxHeight / 2, this.screenWidth - 14, this.boxHeight);
      g.setColor(9215157);
      g.drawRect(6, this.screenHeight / 2 - this.boxHeight / 2, this.screenWidth - 14, this.boxHeight);
      this.drawWrappedText(g, this.getLocalizedText(textId), this.screenWidth - 20, 4 + (this.screenHeight - lineHeight * 3) / lineHeight, this.screenHeight / 2 - this.boxHeight / 2, Graphics.TOP | Graphics.HCENTER);
      // Message 61 waits only for confirm; in mode 0 it sets attack mode, returns to play and
      // marks the message cell seen.
      if (this.isConfirmPressed() && textId == 61) {
         this.boxHeight = 0;
         if (this.world.mode == 0 && textId == 61) {
            this.world.attackMode = 1;
            this.setScreen(16);
            this.world.messagesSeen[this.world.mode][this.world.messageSprite] = 1;
            this.world.hasJumped = false;
            this.requestRepaint();
         }

         this.requestRepaint();
      } else if (this.isConfirmPressed() && textId != 61) {
         this.boxHeight = 0;
         if (this.world.mode == 0 && (textId == 58 || textId == 60) && !this.world.guardHintShown) {
            // The player moves down one unit at a time until isBlockedAt reports a block, so a
            // blocked position must lie below the player.
            while(!this.world.isBlockedAt(this.world.getX(), this.world.getY())) {
               this.world.addYOffset(1);
            }

            this.world.guardHintShown = true;
            this.world.alert = false;
            this.world.enterState(31);
            this.soundManager.play(SoundManager.SOUND_STRIKE);
         } else {
            this.world.guardHintShown = false;
         }

         if (this.world.mode == 0 && textId == 62) {
            this.world.attackMode = 1;
            // Aiming starts only when the spot 8 pixels ahead in the facing direction is free,
            // actionPhase is 0 and the player is idle.
            if (!this.world.isBlockedAt(this.world.getX() + (this.world.facing == 0 ? 8 : -8), (this.world.offsetY >> 8) - 8) && this.world.actionPhase == 0 && this.world.isIdle()) {
               this.world.startAiming();
            }
         }

         this.setScreen(16);
         this.world.hasJumped = false;
         // Messages 58, 60 and 75 leave the cell at messageSprite unchanged; every other message marks
         // it.
         if (textId != 58 && textId != 60 && textId != 75) {
            this.world.messagesSeen[this.world.mode][this.world.messageSprite] = 1;
         }

         this.requestRepaint();
      }

   }

   /**
    * Screen 18 lists texts 39 to 42: resume, flip sound, flip hints or ask to quit. Back only
    * repaints, so it does not leave the menu.
    */
   private void drawPauseMenu(Graphics g) {
      this.drawMenuList(g, 39, 42);
      leftSoftKeyText = 11;
      rightSoftKeyText = -1;
      if (this.isUpPressed()) {
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = 0;
         }

         this.requestRepaint();
      } else if (this.isDownPressed()) {
         ++this.menuIndex;
         if (this.menuIndex > 3) {
            this.menuIndex = 3;
         }

         this.requestRepaint();
      } else if (this.isSelectKeyPressed() | this.isConfirmPressed()) {
         switch(this.menuIndex) {
         case 0:
            // A pause from a message box resumes play on screen 16 rather than reopening the box.
            if (this.world.phase == 24) {
               this.setScreen(16);
            } else {
               this.setScreen(this.world.phase);
            }
            break;
         case 1:
            this.soundOn ^= 1;
            break;
         case 2:
            this.hintsOn ^= 1;
            this.world.alert = false;
            break;
         case 3:
            this.setScreen(17);
         }

         this.requestRepaint();
      } else if (this.isBackKeyPressed()) {
         this.requestRepaint();
      }

   }

   /**
    * Screen 15 confirms a reset: select restores the three level names, zeroes the best scores and
    * saves record 0, then shows the best scores page.
    */
   private void drawResetScoresConfirm(Graphics g) {
      this.drawFrame(g);
      this.drawWrappedText(g, this.getLocalizedText(30), this.screenWidth - 25, this.screenHeight / lineHeight - lineHeight + 11, (this.screenHeight >> 3) + 5, Graphics.TOP | Graphics.HCENTER);
      leftSoftKeyText = 10;
      rightSoftKeyText = 14;
      if (this.isSelectKeyPressed()) {
         if (languageId == 85) {
            this.levelNames[0] = "TERMINAL CITY";
            this.levelNames[1] = "THE COMPLEX";
            this.levelNames[2] = "THE DUEL";
         } else if (languageId == 89) {
            this.levelNames[0] = "TERMINAL CITY";
            this.levelNames[1] = "THE COMPLEX";
            this.levelNames[2] = "THE DUEL";
         } else if (languageId == 86) {
            this.levelNames[0] = "TERMINAL CITY";
            this.levelNames[1] = "THE COMPLEX";
            this.levelNames[2] = "THE DUEL";
         } else if (languageId == 88) {
            this.levelNames[0] = "TERMINAL CITY";
            this.levelNames[1] = "THE COMPLEX";
            this.levelNames[2] = "THE DUEL";
         } else if (languageId == 87) {
            this.levelNames[0] = "TERMINAL CITY";
            this.levelNames[1] = "THE COMPLEX";
            this.levelNames[2] = "THE DUEL";
         }

         this.world.bestScores[0] = 0;
         this.world.bestScores[1] = 0;
         this.world.bestScores[2] = 0;
         this.setScreen(8);
         this.persistHeader(1);
         this.requestRepaint();
      } else if (this.isBackKeyPressed()) {
         this.setScreen(9);
         this.requestRepaint();
      }

   }

   /**
    * Screen 20 confirms a new game over an existing save; back returns to the play menu at entry
    * 1.
    */
   private void drawNewGameConfirm(Graphics g) {
      this.drawFrame(g);
      this.drawWrappedText(g, this.getLocalizedText(27), this.screenWidth - 25, this.screenHeight / lineHeight - lineHeight + 11, (this.screenHeight >> 3) + 5, Graphics.TOP | Graphics.HCENTER);
      leftSoftKeyText = 10;
      rightSoftKeyText = 14;
      // continuingSave false makes finishLoading overwrite the saved records with a fresh start.
      if (this.isSelectKeyPressed()) {
         this.continuingSave = false;
         this.freeAllAssets();
         this.setScreen(14);
         this.requestRepaint();
      } else if (this.isBackKeyPressed()) {
         this.setScreen(21);
         this.menuIndex = 1;
         this.requestRepaint();
      }

   }

   /**
    * Screen 17 confirms leaving play: select goes to the main menu and back returns to the pause
    * menu at entry 3.
    */
   private void drawQuitToMenuConfirm(Graphics g) {
      this.drawFrame(g);
      this.drawWrappedText(g, this.getLocalizedText(31), this.screenWidth, this.screenHeight / lineHeight - lineHeight + 7, this.screenHeight - 50, Graphics.TOP | Graphics.HCENTER);
      leftSoftKeyText = 10;
      rightSoftKeyText = 14;
      if (this.isSelectKeyPressed()) {
         this.setScreen(6);
         this.menuIndex = 0;
         this.requestRepaint();
      } else if (this.isBackKeyPressed()) {
         this.setScreen(18);
         this.menuIndex = 3;
         this.requestRepaint();
      }

   }

   /**
    * Same request as requestRepaint; the language menu uses this name.
    */
   private void refreshScreen() {
      super.redraw();
   }

   public final void requestRepaint() {
      super.redraw();
   }

   /**
    * Key 3 is the sweep key read by updateFrame and is not filtered by screen or input lock.
    */
   private boolean isScanKeyHeld() {
      return super.isKeyHeld((byte)3);
   }

   /**
    * The number keys 2, 4, 5, 6 and 8 count only on screens 16, 24 and 27.
    */
   private boolean isNum2Held() {
      return this.world.currentScreen != 16 && this.world.currentScreen != 27 && this.world.currentScreen != 24 ? false : super.isKeyHeld((byte)18);
   }

   private boolean isNum4Held() {
      return this.world.currentScreen != 16 && this.world.currentScreen != 27 && this.world.currentScreen != 24 ? false : super.isKeyHeld((byte)20);
   }

   private boolean isNum5Held() {
      return this.world.currentScreen != 16 && this.world.currentScreen != 27 && this.world.currentScreen != 24 ? false : super.isKeyHeld((byte)21);
   }

   private boolean isNum6Held() {
      return this.world.currentScreen != 16 && this.world.currentScreen != 27 && this.world.currentScreen != 24 ? false : super.isKeyHeld((byte)22);
   }

   private boolean isNum8Held() {
      return this.world.currentScreen != 16 && this.world.currentScreen != 27 && this.world.currentScreen != 24 ? false : super.isKeyHeld((byte)24);
   }

   public final boolean isAttackModeKeyHeld() {
      return super.isKeyHeld((byte)16);
   }

   /**
    * Up is ignored while inputLocked, in state 67 during play, and in mode 1 once the goal is reached.
    */
   public final boolean isUpPressed() {
      if (this.world.inputLocked) {
         return false;
      } else if (this.world.state == 67 && this.world.currentScreen == 16 || this.world.currentScreen == 16 && this.world.mode == 1 && this.world.isAtGoal()) {
         return false;
      } else {
         return super.isKeyHeld((byte)UP) || this.isNum2Held();
      }
   }

   /**
    * Unlike up, left, right and confirm, down does not check inputLocked.
    */
   public final boolean isDownPressed() {
      return super.isKeyHeld((byte)DOWN) || this.isNum8Held();
   }

   public final boolean isLeftPressed() {
      if (this.world.inputLocked) {
         return false;
      } else {
         return super.isKeyHeld((byte)LEFT) || this.isNum4Held();
      }
   }

   public final boolean isRightPressed() {
      if (this.world.inputLocked) {
         return false;
      } else {
         return super.isKeyHeld((byte)RIGHT) || this.isNum6Held();
      }
   }

   /**
    * Key 27 drives every select action and is not filtered by inputLocked or screen.
    */
   private boolean isSelectKeyPressed() {
      return super.isKeyHeld((byte)27);
   }

   /**
    * Key 29 drives every back action and never counts on screen 28.
    */
   private boolean isBackKeyPressed() {
      return this.world.currentScreen == 28 ? false : super.isKeyHeld((byte)29);
   }

   public final boolean isConfirmPressed() {
      if (this.world.inputLocked) {
         return false;
      } else {
         return super.isKeyHeld((byte)FIRE) || this.isNum5Held();
      }
   }

   /**
    * A negative id draws nothing. The label is left-aligned 5 pixels from the edge, one line plus
    * 2 pixels above the bottom, with the clip reset first.
    */
   private void drawLeftSoftKey(Graphics g, int textId) {
      if (textId < 0) {
         return;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawText(g, this.getLocalizedText(textId), 5, this.screenHeight - super.getLineHeight() - 2, Graphics.TOP | Graphics.LEFT, 0);
   }

   /**
    * Same as the left key but right-aligned 5 pixels from the right edge.
    */
   private void drawRightSoftKey(Graphics g, int textId) {
      if (textId < 0) {
         return;
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      this.drawText(g, this.getLocalizedText(textId), this.screenWidth - 5, this.screenHeight - super.getLineHeight() - 2, Graphics.TOP | Graphics.RIGHT, 0);
   }

   /**
    * Font values 0 and 2 both select fontSprites; any other value keeps the font already set. Each
    * call also refreshes the static lineHeight.
    */
   private void drawText(Graphics g, String text, int x, int y, int anchor, int font) {
      if (font == 2) {
         super.setFontSprites(this.fontSprites);
      } else if (font == 0) {
         super.setFontSprites(this.fontSprites);
      }

      g.setColor(255, 255, 255);
      lineHeight = super.getLineHeight();
      super.drawFontText(g, text, x, y, anchor);
   }

   // appends the on/off suffix to the sound and hints option labels
   private String getLocalizedText(int id) {
      String text = super.getString(id);
      // Text 43 is appended when the flag is 0 and text 44 when it is 1; ids 21 and 40 use
      // soundOn, 22 and 41 use hintsOn.
      if (id != 21 && id != 40) {
         if (id == 41 || id == 22) {
            text = text + (this.hintsOn == 0 ? this.getLocalizedText(43) : this.getLocalizedText(44));
         }
      } else {
         text = text + (this.soundOn == 0 ? this.getLocalizedText(43) : this.getLocalizedText(44));
      }

      return text;
   }

   /**
    * Screen 16 per frame: paints the map, advances the world, draws the overlay, counts play time,
    * and opens the pause menu on back unless state is 32.
    */
   private void drawGameplayFrame(Graphics g) {
      this.world.inNoiseSensorRoom = false;
      this.mapRenderer.paint(g);
      this.world.updateFrame();
      this.drawHudOverlay(g);
      leftSoftKeyText = -1;
      rightSoftKeyText = -1;
      ++this.world.minuteFrames;
      // minuteFrames counts frames, 20 to each second. At 60 seconds (minuteFrames 1200) the minute
      // advances and minuteFrames restarts. The > 10 test keeps second 0 from counting as a minute.
      this.elapsedSeconds = this.world.minuteFrames / 20;
      if (this.elapsedSeconds % 60 == 0 && this.elapsedSeconds > 10) {
         ++this.elapsedMinutes;
         this.world.minuteFrames = 0;
      }

      if (this.elapsedMinutes % 60 == 0 && this.elapsedMinutes > 10) {
         ++this.elapsedHours;
         this.elapsedSeconds = 0;
      }

      // Slot 4 packs the time as minutes * 100 + seconds, so 3 minutes 25 seconds is 325;
      // drawResultsScreen splits it again.
      this.world.levelStats[this.world.mode][4] = this.elapsedMinutes * 100 + this.elapsedSeconds;
      if (this.isBackKeyPressed() && this.world.state != 32) {
         this.world.phase = this.world.currentScreen;
         this.setScreen(18);
         this.menuIndex = 0;
         this.requestRepaint();
      }

   }

   /**
    * Screen 26 lists texts 48 to 54 with this level's stats. Four labels, matched by exact text,
    * are split after their 13th character onto two rows. Select or confirm moves on to the next
    * level or ends the game.
    */
   private void drawResultsScreen(Graphics g) {
      this.world.inputLocked = false;
      this.drawFrame(g);

      for(int line = 48; line <= 54; ++line) {
         if (!this.getLocalizedText(line).equals("PUNTUACI\u00d3N   NIVEL:") && !this.getLocalizedText(line).equals("BONIFICACI\u00d3N NIVEL:") && !this.getLocalizedText(line).equals("PUNTEGGIO DEL LIVELLO :") && !this.getLocalizedText(line).equals("TEMPO               IMPIEGATO:")) {
            this.drawText(g, this.getLocalizedText(line), (this.screenWidth >> 1) + 15 + 2 + 3 + 4, (line - 48) * 15 + 10, Graphics.TOP | Graphics.RIGHT, 0);
         } else {
            this.drawText(g, this.getLocalizedText(line).substring(0, 13), (this.screenWidth >> 1) + 4 + 3, (line - 48) * 15 + 5, Graphics.TOP | Graphics.RIGHT, 0);
            this.drawText(g, this.getLocalizedText(line).substring(13), (this.screenWidth >> 1) + 3, (line - 48) * 15 + 15, Graphics.TOP | Graphics.RIGHT, 0);
         }

         if (line == 48) {
            this.drawText(g, this.world.levelStats[this.world.mode][0] + "", (this.screenWidth >> 1) + 30 + 3, (line - 48) * 15 + 10, Graphics.TOP | Graphics.HCENTER, 0);
         } else if (line == 52) {
            int minutes = this.world.levelStats[this.world.mode][4] / 100;
            int seconds = this.world.levelStats[this.world.mode][4] % 100;
            // Minutes and seconds are padded to two digits each, so 507 shows as 05:07.
            this.drawText(g, (minutes < 10 ? "0" + minutes : minutes + "") + (seconds < 10 ? ":0" + seconds : ":" + seconds), (this.screenWidth >> 1) + 30 + 3, (line - 48) * 15 + 10, Graphics.TOP | Graphics.HCENTER, 0);
         } else if (line != 54) {
            // Lines 49, 50, 51 and 53 show levelStats slots 1, 2, 3 and 5.
            this.drawText(g, this.world.levelStats[this.world.mode][line - 48] + "", (this.screenWidth >> 1) + 30 + 3, (line - 48) * 15 + 10, Graphics.TOP | Graphics.HCENTER, 0);
         } else if (line == 54) {
            this.drawText(g, this.world.levelScore + "", (this.screenWidth >> 1) + 30 + 3, (line - 48) * 15 + 10, Graphics.TOP | Graphics.HCENTER, 0);
         }
      }

      leftSoftKeyText = 12;
      rightSoftKeyText = -1;
      if (!(this.isSelectKeyPressed() | this.isConfirmPressed())) {
         return;
      }

      // Finishing a level unlocks the next by raising unlockedLevel to the new mode. Mode 2 starts at
      // once without changing continuingSave, and modes below 2 start fresh. Past mode 2 the game is over:
      // mode becomes -1 and the best scores screen opens with gameCompleted set.
      ++this.world.mode;
      if (this.unlockedLevel < this.world.mode) {
         this.unlockedLevel = (byte)this.world.mode;
      }

      if (this.world.mode == 2) {
         this.freeAllAssets();
         this.setScreen(14);
         this.menuIndex = 0;
      } else if (this.world.mode < 2) {
         this.continuingSave = false;
         this.freeAllAssets();
         this.setScreen(14);
      }

      if (this.world.mode > 2) {
         this.unlockedLevel = 2;
         this.world.mode = -1;
         this.world.currentScreen = 8;
         this.gameCompleted = true;
      }

      // Record 0 is saved after every result, so the new mode and unlocked level survive a
      // restart.
      this.persistHeader(1);
      this.requestRepaint();
   }

   // direction 3 fills the column upwards from y, anything else fills the row rightwards from x
   public final void drawTileRow(int count, int x, int y, short tile, int direction) {
      for(int i = 0; i < count; ++i) {
         if (direction == 3) {
            // Example: direction 3, x 40, y 80 and count 4 set column 5, rows 9, 8, 7 and 6. Every
            // cell gets tile + 1.
            this.mapRenderer.setCell(x / 8, (y - i * 8 - 8) / 8, tile + 1);
         } else {
            this.mapRenderer.setCell((x + i * 8) / 8, y / 8, tile + 1);
         }
      }

      this.mapRenderer.paint(this.graphics);
   }

   /**
    * Layers 4 and 7 are drawn from layer 3's set. Frame 35 of layer 6 is drawn directly, with
    * transform 3 turned into 6. Elsewhere transforms 1, 4 and 5 become 2, and only 0 and 2 are
    * drawn.
    */
   public final synchronized void drawSprite(int x, int y, int frame, int layer, int transform) {
      int resourceBase = 0;
      if (layer == 4 || layer == 7) {
         layer = 3;
      }

      switch(layer) {
      case 0:
         // Layer 0 draws also record the position as the scroll base in world.
         this.world.scrollBaseX = x;
         this.world.scrollBaseY = y;
         resourceBase = 16384;
         break;
      case 3:
         resourceBase = 13312;
         break;
      case 6:
         resourceBase = 4096;
      }

      if (frame == 35 && layer == 6) {
         if (transform == 3) {
            transform = 6;
         }

         // Positions are world coordinates; subtracting the tile view origin turns them into
         // screen coordinates.
         this.sprites[layer][frame].draw(this.graphics, x - this.world.getTileX(), y - this.world.getTileY(), transform);
      } else {
         if (transform == 4 || transform == 1) {
            transform = 2;
         }

         if (transform == 5) {
            transform = 2;
         }

         if (transform == 0 || transform == 2) {
            super.drawSpriteFrame(this.graphics, this.sprites[layer], resourceBase, frame, x - this.world.getTileX(), y - this.world.getTileY(), transform);
         }
      }

   }

   public final void setMapSetup(int imageId, int tileWidth, int tileHeight) {
      this.mapImageId = imageId;
      // The tile sizes are narrowed to byte, so they must stay within -128..127; 200 would become
      // -56.
      this.mapTileWidth = (byte)tileWidth;
      this.mapTileHeight = (byte)tileHeight;
   }

   /**
    * setMapSetup must run first, because the tile image id and cell size stored there are read
    * here. The renderer's view is fixed at 128 by 128.
    */
   public final void initMapRenderer(int columns, int rows) {
      this.mapRenderer = TileMap.create(128, 128);
      this.mapColumns = columns;
      this.mapRows = rows;
      this.mapRenderer.setTiles(columns, rows, super.loadImage(this.mapImageId), this.mapTileWidth, this.mapTileHeight);
   }

   public final void setMapCell(int column, int row, int tile) {
      this.mapRenderer.setCell(column, row, tile);
   }

   // action 0 loads the record, action 1 saves it
   public final void persistHeader(int action) {
      int i;
      if (action == 0) {
         GameBaseCanvas.recordData = GameBaseCanvas.openRecord(0);
         GameBaseCanvas.readPos = 0;
         if (GameBaseCanvas.recordData != null) {
            this.world.mode = GameBaseCanvas.readInt();
            this.unlockedLevel = GameBaseCanvas.readByte();

            for(i = 0; i <= 2; ++i) {
               this.world.bestScores[i] = GameBaseCanvas.readInt();
            }

            return;
         }

         // A missing record leaves unlockedLevel and bestScores unchanged and marks that no game
         // is saved.
         this.world.mode = -1;
      } else if (action == 1) {
         GameBaseCanvas.writeBuffer = new byte[128];
         GameBaseCanvas.writePos = 0;
         GameBaseCanvas.writeInt(this.world.mode);
         GameBaseCanvas.writeShort(this.unlockedLevel);

         for(i = 0; i <= 2; ++i) {
            GameBaseCanvas.writeInt(this.world.bestScores[i]);
         }

         GameBaseCanvas.saveRecord(0, GameBaseCanvas.writeBuffer);
         GameBaseCanvas.writeBuffer = null;
      }

   }

   // action 0 loads the record, action 1 saves it; objectIndex selects the saved position
   public final void persistPlayerState(int action, int objectIndex) {
      int i;
      if (action == 0) {
         GameBaseCanvas.recordData = GameBaseCanvas.openRecord(3);
         GameBaseCanvas.readPos = 0;
         if (GameBaseCanvas.recordData != null) {
            // A record saved for another mode is ignored, leaving the freshly built level as it
            // is.
            if (GameBaseCanvas.readInt() != this.world.mode) {
               return;
            }

            this.world.subMode = GameBaseCanvas.readInt();
            this.playerVariant = GameBaseCanvas.readInt();

            for(i = 0; i < this.world.counters.length; ++i) {
               this.world.counters[i] = GameBaseCanvas.readInt();
            }

            this.world.setXPos(GameBaseCanvas.readInt());
            this.world.setYPos(GameBaseCanvas.readInt());
            this.world.aiMode = GameBaseCanvas.readInt();
            this.world.facing = GameBaseCanvas.readInt();
            this.world.combo3 = GameBaseCanvas.readInt();
            this.world.energy = GameBaseCanvas.readInt();
            this.world.attackMode = GameBaseCanvas.readInt();

            int j;
            int k;
            for(k = 0; k < this.world.messageSlots; ++k) {
               this.world.messagesSeen[this.world.mode][k] = GameBaseCanvas.readByte();
            }

            // Fills world.sprites in its existing shape, so initLevelObjects must already have
            // built the table for this mode; startLevel does that before any load in finishLoading.
            for(k = 0; k < this.world.sprites.length; ++k) {
               for(j = 0; j < this.world.sprites[k].length; ++j) {
                  this.world.sprites[k][j] = GameBaseCanvas.readShort();
               }

               if (this.world.mode == 2 && this.world.subMode == 0 && this.world.sprites[k][0] == 20) {
                  for(j = 0; j < 1; ++j) {
                     // In mode 2 with subMode 0, each type 20 object writes 3 tiles in a row at
                     // its position rounded down to 8, shifted 12 left and 6 up.
                     this.drawTileRow(3, this.world.sprites[k][1] / 8 * 8 - 12, this.world.sprites[k][2] / 8 * 8 + j * 8 - 6, (short)Actor.LEVEL_TILES[2][1], -1);
                  }
               }

               if (this.world.sprites[k][0] == 6) {
                  // Type 6 columns are redrawn with LEVEL_TILES[mode][2] when slot 5 is 0 and [0]
                  // otherwise, replacing the tiles initLevelObjects wrote.
                  if (this.world.sprites[k][5] == 0) {
                     this.drawTileRow(4, this.world.sprites[k][1], this.world.sprites[k][2], (short)Actor.LEVEL_TILES[this.world.mode][2], 3);
                  } else {
                     this.drawTileRow(4, this.world.sprites[k][1], this.world.sprites[k][2], (short)Actor.LEVEL_TILES[this.world.mode][0], 3);
                  }
               }
            }

            this.world.refreshView(true);
            this.world.hitEnemy = -1;
            this.world.grabbed = -1;
            this.world.setState(0, 0);
            return;
         }
      } else if (action == 1) {
         GameBaseCanvas.writeBuffer = new byte[this.saveScale * 500];
         GameBaseCanvas.writePos = 0;
         GameBaseCanvas.writeInt(this.world.mode);
         GameBaseCanvas.writeInt(this.world.subMode);
         GameBaseCanvas.writeInt(this.playerVariant);

         for(i = 0; i < this.world.counters.length; ++i) {
            GameBaseCanvas.writeInt(this.world.counters[i]);
         }

         // With an object index and aiMode other than 2, that object's x and y are saved as the
         // player position; otherwise the player's own position is.
         if (objectIndex != -1 && this.world.aiMode != 2) {
            GameBaseCanvas.writeInt(this.world.sprites[objectIndex][1]);
            GameBaseCanvas.writeInt(this.world.sprites[objectIndex][2]);
         } else {
            GameBaseCanvas.writeInt(this.world.getX());
            GameBaseCanvas.writeInt(this.world.getY());
         }

         GameBaseCanvas.writeInt(this.world.aiMode);
         GameBaseCanvas.writeInt(this.world.facing);
         GameBaseCanvas.writeInt(this.world.combo3);
         GameBaseCanvas.writeInt(this.world.energy);
         GameBaseCanvas.writeInt(this.world.attackMode);

         int k;
         for(k = 0; k < this.world.messageSlots; ++k) {
            GameBaseCanvas.writeShort(this.world.messagesSeen[this.world.mode][k]);
         }

         for(k = 0; k < this.world.sprites.length; ++k) {
            for(int j = 0; j < this.world.sprites[k].length; ++j) {
               GameBaseCanvas.writeShort(this.world.sprites[k][j]);
            }
         }

         GameBaseCanvas.saveRecord(3, GameBaseCanvas.writeBuffer);
         GameBaseCanvas.writeBuffer = null;
      }

   }

   // action 0 loads, action 1 saves; a non-zero overrideFlag stores overrideValue in slot 5
   public final void persistLevelStats(int action, int overrideFlag, int overrideValue) {
      // A save with overrideFlag 1 first reloads the stored record. So minuteFrames, elapsedMinutes
      // and the levelStats slots take their saved values before being written back, and only slot 5
      // keeps the new overrideValue. A stored record for another mode clears the stats and returns
      // before anything is saved.
      if (action == 0 || overrideFlag == 1) {
         GameBaseCanvas.recordData = GameBaseCanvas.openRecord(1);
         GameBaseCanvas.readPos = 0;
         if (GameBaseCanvas.recordData != null) {
            if (GameBaseCanvas.readInt() != this.world.mode) {
               this.world.minuteFrames = 0;
               this.elapsedMinutes = 0;

               for(int i = 0; i <= 5; ++i) {
                  this.world.levelStats[this.world.mode][i] = 0;
               }

               return;
            }

            this.world.minuteFrames = GameBaseCanvas.readInt();
            this.elapsedMinutes = GameBaseCanvas.readInt();

            for(int i = 0; i <= 5; ++i) {
               this.world.levelStats[this.world.mode][i] = GameBaseCanvas.readInt();
            }
         }
      }

      if (action == 1) {
         GameBaseCanvas.writeBuffer = new byte[this.saveScale * 16];
         GameBaseCanvas.writePos = 0;
         GameBaseCanvas.writeInt(this.world.mode);
         GameBaseCanvas.writeInt(this.world.minuteFrames);
         GameBaseCanvas.writeInt(this.elapsedMinutes);
         if (overrideFlag != 0) {
            this.world.levelStats[this.world.mode][5] = overrideValue;
         }

         for(int i = 0; i <= 5; ++i) {
            GameBaseCanvas.writeInt(this.world.levelStats[this.world.mode][i]);
         }

         GameBaseCanvas.saveRecord(1, GameBaseCanvas.writeBuffer);
         GameBaseCanvas.writeBuffer = null;
      }

   }

   private void persistHintsSetting(int action) {
      // The record is opened for both actions. A missing record on load turns hints on.
      GameBaseCanvas.recordData = GameBaseCanvas.openRecord(2);
      GameBaseCanvas.readPos = 0;
      if (action == 0) {
         if (GameBaseCanvas.recordData != null) {
            // Any stored value is kept as read; the toggles flip it with XOR, so only 0 and 1 come
            // out of the menus.
            this.hintsOn = GameBaseCanvas.readInt();
         } else {
            this.hintsOn = 1;
         }
      } else if (action == 1) {
         GameBaseCanvas.writeBuffer = new byte[this.saveScale * 10];
         GameBaseCanvas.writePos = 0;
         GameBaseCanvas.writeInt(this.hintsOn);
         GameBaseCanvas.saveRecord(2, GameBaseCanvas.writeBuffer);
         GameBaseCanvas.writeBuffer = null;
      }

   }

   /**
    * Used only on nextInt() % 4, whose value lies in -3..3.
    */
   private static int absoluteValue(int value) {
      return value < 0 ? -value : value;
   }

   // counts the lines the text wraps into, using the same rules as drawWrappedText
   private int measureWrappedLines(String text, int maxWidth) {
      this.graphics.setColor(255, 255, 255);
      int lastLine = -1;
      char[] chars = text.toCharArray();
      int length;
      int[] breaks = new int[(length = text.length()) * 7 / maxWidth + 50];
      int[] lineWidths = new int[breaks.length - 1];
      breaks[0] = -1;
      int wordWidth = 0;

      int charWidth;
      for(int i = 0; i < length; ++i) {
         charWidth = this.measureChar(chars[i]);
         if (chars[i] != ' ' && chars[i] != '^') {
            wordWidth += charWidth;
         }

         if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
            if (lastLine != -1 && lineWidths[lastLine] + wordWidth + charWidth <= maxWidth) {
               lineWidths[lastLine] += charWidth;
            } else {
               ++lastLine;
            }

            lineWidths[lastLine] += wordWidth;
            breaks[lastLine + 1] = i == length - 1 ? i + 1 : i;
            wordWidth = 0;
            if (chars[i] == '^') {
               chars[i] = ' ';
               ++lastLine;
            }
         }
      }

      ++lastLine;
      return lastLine;
   }
}
