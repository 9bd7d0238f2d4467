import javax.microedition.lcdui.Graphics;

public final class GameScene implements Actor {

   public GameScreen renderer;
   public Graphics graphics;
   public int phase;
   public int phase2;
   public int level;
   public int selectedIndex;
   public byte speed;
   public int combo3;
   public int lastY;
   public short currentTile;
   public int gridSize;
   public byte[][] tileGrid;
   public short cursor;
   public int damage;
   public int bonus;
   public int comboCount;
   public int bonusCount;
   public int bonus2;
   public boolean hasJumped;
   public boolean facingLeft;
   public static boolean soundOn;
   public static boolean musicOn;
   public boolean dead;
   public boolean hurt;
   public int camX;
   public int ammo;
   public int enemyCount;
   public int fallSpeed;
   public byte mode;
   public int tileSize;
   public int tileHeight;
   public int mode2;
   public int bombCount;
   public int health;
   public int[][] grid;
   public int anchor;
   public int[] bestScores;
   public int facing;
   public int state;
   public int originX;
   public int originY;
   // per-object runtime state
   public short[][] sprites;
   public int[] hitList;
   public int activeIndex;
   public int hitX;
   public int hitY;
   public short[] angleTable;
   // per-object level data
   public short[][] objects;
   public boolean hasKey;
   public int animSpeed;
   public int bodyMin;
   public int bodyMax;
   public int boxX;
   public int boxY;
   public int boxWidth;
   public int boxHeight;
   public byte animFrame;
   public int idleCount;
   public boolean drawnThisFrame;

   {
      level = 1;
      selectedIndex = -1;
      activeIndex = 0;
      idleCount = 0;
      speed = 6;
      phase2 = 0;
      gridSize = 20;
      // gridSize must be assigned before this line. Instance initializers run top to bottom, so
      // moving this line higher would size the rows from the default 0.
      tileGrid = new byte[5][gridSize];
      phase = initialPhase;
      damage = 0;
      bonus = 0;
      comboCount = 0;
      bonusCount = 0;
      bonus2 = 0;
      mode = 0;
      tileSize = 128;
      tileHeight = 128;
      mode2 = 2;
      bombCount = 0;
      health = 100;
      grid = new int[3][6];
      animSpeed = 4;
      bestScores = new int[3];
      facing = 0;
      state = 0;
      originX = 0;
      originY = 0;
      // The six slots match the pre-increment and the activeIndex < 5 guard in updateMovingSprite.
      hitList = new int[6];
      hitX = 0;
      hitY = 0;
   }

   private void setFrameIndex(final int spriteIndex, final int frameIndex) {
      sprites[spriteIndex][7] = (short) frameIndex;
   }

   private void setPhase(final int spriteIndex, final int phase) {
      sprites[spriteIndex][15] = (short) phase;
   }

   private void setFlashState(final int spriteIndex, final int value) {
      sprites[spriteIndex][16] = (short) value;
   }

   private void setHitState(final int spriteIndex, final int value) {
      sprites[spriteIndex][14] = (short) value;
   }

   private void applyEvent(final int eventType, final int index) {
      switch (eventType) {

         // Each case checks the current value first, so an event repeated on later ticks does not
         // restart its effect.
         case 3:
            if (sprites[index][15] != 1) {
               setPhase(index, 1);
            }
            break;

         case 5:
            if (sprites[index][16] != 1) {
               setFlashState(index, 1);
               sprites[index][9] = 0;
            }
            break;

         case 6:
            if (sprites[index][5] != 1) {
               setEntityY(index, 1);
               renderer.spawnEffect(4, sprites[index][1], sprites[index][2], (short) Actor.LEVEL_TABLE[mode2][0], 3);
            }
            break;

         case 7:
            if (sprites[index][9] != 2) {
               setEntityMode(index, 2);
               // The event is queued only on the transition into mode 2.
               enqueueEvent(24, facing, sprites[index][2] << 8, sprites[index][3] << 8, 0, 0, 0);
            }
            break;

         case 8:
            if (sprites[index][3] == 1 && sprites[index][14] != 1 || sprites[index][14] != 1) {
               setHitState(index, 1);
            }
            break;

         case 0:
         case 1:
         case 14:
            setEntityValue(index, 17);
            break;

         case 2:
            if (!(sprites[index][7] == 1 && sprites[index][7] == 2)) {
               setFrameIndex(index, 1);
               sprites[index][6] = 1;
            }
            break;

         case 19:
            if (sprites[index][4] == 0) {
               setEntityX(index, 1);
               enqueueEvent(26, facing, sprites[index][1] << 8, sprites[index][2] << 8, 0, 0, 0);
            }
            break;

         case 22:
            // This case always changes sprite 14, whatever index is passed in.
            if (sprites[14][3] != 32) {
               sprites[14][3] = 32;
            }
            break;
      }
   }

   /**
    * The table is only ever read at indices 0 to 90, with entries scaled by 10000. The angle is
    * corrected by one turn at most, so inputs must lie in -360..719. For example, offset 160 at
    * angle 120 gives -160 * angleTable[30] / 10000, truncated toward zero.
    */
   private int getTileAngle(final int offset,
                            int angle) {
      if (angle >= 360) {
         angle -= 360;
      }
      if (angle < 0) {
         angle += 360;
      }
      if (angle <= 90) {
         return offset * angleTable[90 - angle] / 10000;
      }

      if (angle > 90 && angle <= 180) {
         return -offset * angleTable[angle - 90] / 10000;
      }

      if (angle > 180 && angle <= 270) {
         return -offset * angleTable[270 - angle] / 10000;
      }

      if (angle > 270 && angle <= 360) {
         return offset * angleTable[angle - 270] / 10000;
      }
      return 0;
   }

   /**
    * This is the vertical partner of getTileAngle and uses the same table and angle range. Angles
    * from 0 to 180 give a negative result, which is upward on screen because y grows downward.
    */
   private int offsetY(final int offset,
                       int angle) {
      if (angle >= 360) {
         angle -= 360;
      }
      if (angle < 0) {
         angle += 360;
      }

      if (angle <= 90) {
         return -offset * angleTable[angle] / 10000;
      }
      if (angle > 90 && angle <= 180) {
         return -offset * angleTable[180 - angle] / 10000;
      }
      if (angle > 180 && angle <= 270) {
         return offset * angleTable[angle - 180] / 10000;
      }
      if (angle > 270 && angle <= 360) {
         return offset * angleTable[360 - angle] / 10000;
      }
      return 0;
   }

   private void updateMovingSprite(final int spriteIndex) {
      int flags = 0;
      int frame = 0;

      if (isClearAbove(spriteIndex)) {
         final int dx = this.getX() - sprites[spriteIndex][2];
         if ((facing == 0 && dx < 0 || facing == 4 && dx > 0)
                 && activeIndex < 5 && isActionAllowed(sprites[spriteIndex][0], spriteIndex)) {
            // The index is pre-incremented, so slot 0 is never filled here. The activeIndex < 5
            // guard caps the last write at index 5, which is the last slot of the six-entry
            // hitList.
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
            sprites[spriteIndex][4] = (short) (sprites[spriteIndex][2] + getTileAngle(160, sprites[spriteIndex][9]));
            sprites[spriteIndex][5] = (short) (sprites[spriteIndex][3] + offsetY(160, sprites[spriteIndex][9]));
            sprites[spriteIndex][6] = (short) (sprites[spriteIndex][2] + getTileAngle(160, (sprites[spriteIndex][9] + sprites[spriteIndex][11])));
            sprites[spriteIndex][7] = (short) (sprites[spriteIndex][3] + offsetY(160, (sprites[spriteIndex][9] + sprites[spriteIndex][11])));
            if (sprites[spriteIndex][9] == maxAngle) {
               sprites[spriteIndex][12] = 1;
            }

            if (sprites[spriteIndex][9] == minAngle) {
               sprites[spriteIndex][12] = 0;
            }

            // Field 12 latches the sweep direction when the angle reaches either limit. Field 13
            // equal to -1 flips the direction, and field 8 equal to 1 freezes the beam in place.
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

            // Each endpoint is clipped to the first hit castRay reports. This is why the ends are
            // recomputed from the angle every tick before clipping.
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
            renderer.drawSprite(sprites[spriteIndex][2] + getTileAngle(5, sprites[spriteIndex][9]), sprites[spriteIndex][3] + offsetY(5, sprites[spriteIndex][9]), 48, 6, 0);

            break;
         }
      }
      if (sprites[spriteIndex][1] != -1) {
         int i = 0;
         while (i < objects.length) {
            // The packed value holds y in the high 16 bits and x in the low 16 bits. Only objects
            // inside the current origin window are considered.
            final int packed = packPosition(i);
            final int objY = (packed >> 16) & 0xffff;
            final int objX = packed & 0xffff;
            if (objX >= originX
                    && objX <= originX + tileSize
                    && objY >= originY
                    && objY <= originY + tileHeight
                    && ((objects[i][0] == 7 && sprites[i][9] != 2) || objects[i][0] == 5)) {
               final int target = i;
               // Objects are linked when they share the value in field 1. Events are passed on
               // only while this sprite's phase is 1.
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

   private void tickState(final int spriteIndex) {
      final short[] objectState = sprites[spriteIndex];
      switch (sprites[spriteIndex][5]) {
         case 0:
            for (int i = 0; i <= 4; i++) {
               renderer.drawSprite(objectState[1] + 4, objectState[2] - i * 6 + 2 - 8, 9, 6, 0);
            }
            // Field 3 equal to 2 arms the trigger. The player must be within 15 horizontally and
            // from level with the base up to 32 above it.
            if (objectState[3] == 2) {
               if (canMove(15, objectState[1]) && getY() <= objectState[2] && getY() >= objectState[2] - 32) {
                  renderer.spawnEffect(4, objectState[1], objectState[2], (short) Actor.LEVEL_TABLE[mode2][0], 3);
                  setEntityY(spriteIndex, 3);
               }

            }
            break;
         case 1:
            // The event is queued only on the first tick of this state. After nine ticks the state
            // moves to 2.
            if (objectState[4] == 0) {
               enqueueEvent(9, facing, objectState[1] + 4 << 8, objectState[2] - 24 << 8, 0, 0, 0);
            }
            renderer.drawSprite(objectState[1] + 4, objectState[2] - 18 - 8, 18 + objectState[4] / 2, 6, 0);
            objectState[4]++;
            if (objectState[4] > 8) {
               setEntityY(spriteIndex, 2);
            }
            break;
         case 2:
            renderer.drawSprite(objectState[1] + 4, objectState[2] - 18 - 8, 21, 6, 0);
            break;
         case 3:
            // The lower bound rises to 4 one step per tick, so the column shrinks until only the
            // top segment is drawn.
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

   private boolean canMove(final int range, final int x) {
      boolean inRange = false;
      if (Math.abs(this.getX() - x) <= range) {
         inRange = true;
      }
      return inRange;
   }

   private void updateCollectible(final int spriteIndex) {
      final short[] objectState = sprites[spriteIndex];
      // The counter wraps after animSpeed * frames ticks. With animSpeed 4 and 3 frames, it runs 0
      // to 11.
      if (objectState[5] >= animSpeed * objectState[4] - 1) {
         objectState[5] = 0;
      } else {
         objectState[5]++;
      }
      // Field 6 marks the item as collected. It is set once, so the sound, the +20 score and any
      // effect apply only one time.
      if (canJump(objectState[1], objectState[2]) && objectState[6] == 0) {
         objectState[6] = 1;
         renderer.sound.play(3);
         grid[mode2][1] += 20;
         switch (objectState[3]) {
            case 4:
               // Health is capped at 100 after the bonus.
               health += 50;
               if (health >= 100) {
                  health = 100;
               }
               break;
         }
      }
      if (objectState[6] == 0) {
         renderer.drawSprite(objectState[1], objectState[2], objectState[7], 6, 0);
      }
   }

   private boolean canJump(final int x, final int y) {
      boolean touching = false;
      // The player's height is sampled at offsets 0, 8, 16, 24 and 32. Horizontal overlap needs
      // the centres to be less than 20 apart.
      for (int i = 0; i <= 36; i += 8) {
         if (getX() + 10 > x - 10 && getX() - 10 < x + 10 && getY() - i < y + 5 && getY() > y) {
            touching = true;
         }
      }
      return touching;
   }

   private void updateShooter(final int spriteIndex) {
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
               sprites[spriteIndex][6] = (short) (sprites[spriteIndex][4] + getTileAngle(tileHeight, sprites[spriteIndex][8]));
               sprites[spriteIndex][7] = (short) (sprites[spriteIndex][5] + offsetY(tileHeight, sprites[spriteIndex][8]));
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
                  // Damage is 1 per tick for as long as the beam reaches the target, not once per
                  // hit.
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
                        // This gives two thresholds. At or above the target's field 4 the shooter
                        // is enabled, and at 20 or below it is disabled. Values in between keep
                        // the previous state, so the shooter does not toggle on every tick.
                        if (this.bonus2 >= this.objects[target][4]) {
                           sprites[spriteIndex][12] = 1;
                        } else if (this.bonus2 <= 20) {
                           sprites[spriteIndex][12] = 0;
                        }
                     }
                  }
               }
            }
            break;
      }
   }

   private void updatePath(final int spriteIndex) {
      final short[] spriteState = sprites[spriteIndex];
      // Field 7 is the travel direction: 1 moves the end in fields 2/3, and -1 moves the end in
      // fields 4/5, backwards along angle + 180. boxX/boxY is the tip 15 units ahead, which is
      // used for the bounds test and the contact check.
      if (spriteState[7] == 1) {
         bodyMin = spriteState[2];
         bodyMax = spriteState[3];
         boxX = bodyMin + getTileAngle(15, spriteState[6]);
         boxY = bodyMax + offsetY(15, spriteState[6]);
         boxWidth = bodyMin + getTileAngle(1, spriteState[6]);
         boxHeight = bodyMax + offsetY(1, spriteState[6]);
         bodyMin = (spriteState[2] = (short) boxWidth);
         bodyMax = (spriteState[3] = (short) boxHeight);

      } else if (spriteState[7] == -1) {
         bodyMin = spriteState[4];
         bodyMax = spriteState[5];
         boxX = bodyMin + getTileAngle(15, 180 + spriteState[6]);
         boxY = bodyMax + offsetY(15, 180 + spriteState[6]);
         boxWidth = bodyMin + getTileAngle(1, 180 + spriteState[6]);
         boxHeight = bodyMax + offsetY(1, 180 + spriteState[6]);
         bodyMin = (spriteState[4] = (short) boxWidth);
         bodyMax = (spriteState[5] = (short) boxHeight);
      }
      // Reversal is handled only for angles 0, 90 and 180. At any other angle the path never turns
      // back. Both ends are reset from the level data so that rounding drift does not build up.
      switch (spriteState[6]) {
         case 0:
            if (boxX >= objects[spriteIndex][4] && spriteState[7] == 1) {
               spriteState[7] = -1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];

            } else if (boxX <= objects[spriteIndex][2] && spriteState[7] == -1) {
               spriteState[7] = 1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];
            }
            break;

         case 90:
            if (boxY <= objects[spriteIndex][5] && spriteState[7] == 1) {
               spriteState[7] = -1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];
            } else if (boxY >= objects[spriteIndex][3] && spriteState[7] == -1) {
               spriteState[7] = 1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];
            }
            break;
         case 180:
            if (boxX <= objects[spriteIndex][4] && spriteState[7] == 1) {
               spriteState[7] = -1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];

            } else if (boxX >= objects[spriteIndex][2] && spriteState[7] == -1) {
               spriteState[7] = 1;
               spriteState[2] = objects[spriteIndex][2];
               spriteState[3] = objects[spriteIndex][3];
               spriteState[4] = objects[spriteIndex][4];
               spriteState[5] = objects[spriteIndex][5];
            }
            break;
      }
      if (spriteState[6] != 0 && spriteState[6] != 360 && spriteState[6] != 180) {
         drawQueued(bodyMin, bodyMax, boxX, boxY, 1);
         drawQueued(bodyMin + 1, bodyMax, boxX + 1, boxY, 1);

      } else {

         drawQueued(bodyMin, bodyMax, boxX, boxY, 3);
         drawQueued(bodyMin, bodyMax + 1, boxX, boxY + 1, 1);
      }
      if (objects[spriteIndex][7] == 1) {

         drawEffect(spriteIndex, objects[spriteIndex][2], objects[spriteIndex][3]);

      } else {
         drawEffect(spriteIndex, objects[spriteIndex][4], objects[spriteIndex][5]);
      }
      // Field 8 being nonzero disables contact. A hit applies 100 damage, as much as the initial
      // health.
      if (canSeeTarget(bodyMin, bodyMax, boxX, boxY) && spriteState[8] == 0) {
         renderer.sound.play(2);
         applyDamage(100);
      }
   }

   private void drawStack(final int spriteIndex) {
      // Segments are spaced 7 apart. A count of zero or less draws nothing.
      for (int x = 0; x < sprites[spriteIndex][3]; x++) {

         renderer.drawSprite(sprites[spriteIndex][1] + x * 7, sprites[spriteIndex][2], 80, 6, 0);
      }
   }

   private void markVisibleCell(final int spriteIndex) {
      final short[] spriteState = sprites[spriteIndex];
      // The position is snapped down to its tile. For example, x 300 with tileSize 128 gives 256.
      // The player must be strictly inside that tile, and hasKey is never cleared here.
      final int objX = spriteState[2] / tileSize * tileSize;
      final int objY = spriteState[3] / tileHeight * tileHeight;
      if (this.getX() > objX && this.getX() < objX + tileSize && this.getY() > objY && this.getY() < objY + tileHeight) {
         hasKey = true;
      }
   }

   private void drawBlinker(final int type, final int targetX) {
      int yOffset = 0;

      // Poses below class 4 sit lower, at 28. The listed states then override any pose to 20.
      switch (poseClass(type) < 4 ? 8 : ((type > 1) ? 9 : 10)) {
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

      renderer.drawSprite(this.getX() + 3 * direction, this.getY() - yOffset, 81 + this.animFrame, 6, this.facing);
      // animFrame alternates between 0 and 1. drawnThisFrame is cleared only after the second
      // frame.
      if (++this.animFrame >= 2) {
         this.animFrame = 0;
         this.drawnThisFrame = false;
      }
   }

   private boolean canFire() {
      boolean ready = false;
      // Firing is allowed only with no bombs outstanding and health above zero.
      if (this.bombCount == 0 && this.health > 0) {
         ready = true;
      }
      return ready;
   }

   public final void updateScore() {
      // Field 4 is read as hundreds plus a remainder below 100. For example, 130 counts as 1*60 +
      // 30 = 90, which gives 510, and the result is clamped at 0.
      grid[mode2][0] = 600 - (grid[mode2][4] / 100 * 60 + grid[mode2][4] % 100);
      if (grid[mode2][0] < 0) {
         grid[mode2][0] = 0;
      }
      // Each count in field 5 costs 100 points. Data is saved only when the total beats the stored
      // best for this mode.
      idleCount = grid[mode2][0] + grid[mode2][1] + grid[mode2][2] + grid[mode2][3] + -100 * grid[mode2][5];
      if (idleCount < 0) {
         idleCount = 0;
      }
      if (bestScores[mode2] < idleCount) {
         bestScores[mode2] = idleCount;
         renderer.saveData(1);
      }
   }

   private static byte classifySprite(final int type) {
      // 68 and 11 are checked before the >= 24 test. Without that order, 68 would be classified as
      // 2.
      return (type == 68 || type == 11) ? (byte)3 :
              (type >= 24 ? (byte) 2 :
                      (
                              (type == 5 || type == 7 || type == 22 || type == 34 || type == 43 || type == 44 || type == 45 || type == 46 || type == 55)
                                      ? (byte) 1 :
                                      (byte) 0));
   }
}
