import javax.microedition.lcdui.Graphics;

public final class GameScene implements Actor {
   public GameScreen renderer;
   public Graphics graphics;
   public int initialPhase = 1;
   public boolean paused;
   public int level = 0;
   public int score;
   public byte speedLevel = 6;
   public int startY;
   public short currentTile;
   public int windDirection = 0;
   public boolean facingLeft;
   public static boolean enemiesPassive;
   public static boolean soundOn;
   public boolean dead;
   public boolean hurt;
   public int hurtStartTime;
   public int[] enemyTypes = new int[20];
   public byte mode = 0;
   public int tileWidth = 128;
   public int tileHeight = 128;
   public int characterIndex = 2;
   public int blinkerTimer = 0;
   public int combo = 0;
   /**
    * Rows are indexed by characterIndex, so it must stay within 0 to 2.
    */
   public int[][] grid = new int[3][6];
   public int maxY;
   public int facing = 0;
   public int state = 0;
   public int phase = 0;
   public int currentEvent = -1;
   /**
    * Each row is one enemy. [1] and [2] are x and y, [3] is the frame counter, [4] is 1 once the
    * enemy is drawable, and [5] is the state switched on below. [6] and [7] are the patrol bounds,
    * [8] is the activation flag, [9] is the facing (0 or 4), [11] is a turn hint, and [12] is the
    * status, where -1 means removed.
    */
   public short[][] sprites;
   public int activeSprite;
   public int grabbed;
   public int effectTarget;
   /**
    * updateEnemy writes indices 1 to 5 only.
    */
   public int[] hitList = new int[6];
   public int activeIndex = 0;
   /**
    * Columns 2 and 3 hold x and y with 8 fractional bits.
    */
   public int[][] effects;
   /**
    * Column 1 is the spawn x that bounds the state 28 crawl to one tile column.
    */
   public short[][] objects;
   public boolean alert;
   public boolean canTransform;
   public boolean drawnThisFrame;

   // Advances one enemy's animation state and reacts to the player's position and actions.
   private void updateEnemy(int enemy, int type) {
      // Type 1 draws from sprite set 4, type 14 from set 7, and every other type from set 3.
      int spriteSet = type == 1 ? 4 : (type == 14 ? 7 : 3);
      // Status -1 marks a removed enemy. Cases 27 and 30 set it once their fade finishes, and from
      // then on the enemy is neither updated nor drawn.
      if (this.sprites[enemy][12] == -1) {
         return;
      }
      // Facing 4 means the enemy moves and draws toward negative x.
      int dir = this.sprites[enemy][9] == 4 ? -1 : 1;
      int deltaX = this.sprites[enemy][1] - this.getX();
      int deltaY = this.sprites[enemy][2] - this.getY();
      // Forcing a zero deltaX to 1 keeps the division below from ever dividing by zero.
      if (deltaX == 0) {
         deltaX = 1;
      }
      // Java evaluates / before <<, so this shifts deltaY by 8 / deltaX. For example, deltaX 1
      // gives deltaY << 8, deltaX 2 gives deltaY << 4, and any deltaX above 8 gives a shift of 0,
      // leaving deltaY as it is. The result is passed to drawBlinker and chooseSpeed.
      int deltaTangent = deltaY << 8 / deltaX;
      boolean touchHero = this.canPass(enemy, spriteSet, 0, 0);
      // Until the hero first touches the enemy, it is neither drawn nor advanced. Setting [8] to 1
      // makes the setEntityValue(enemy, 0) reset happen only once.
      if (this.sprites[enemy][8] == 0) {
         if (!touchHero) {
            return;
         }
         this.setEntityValue(enemy, 0);
         this.sprites[enemy][8] = 1;
      }

      boolean combatState = this.isCombatType(this.state);
      boolean collidable = this.isCollidable(this.sprites[enemy][5]);
      boolean projectile = this.isProjectileType(this.sprites[enemy][5]);
      boolean solid = this.isSolidType2(this.sprites[enemy][5]);
      // The index is pre-incremented, so hitList[0] is never written here. The activeIndex < 5
      // check caps the last write at index 5, the final slot of the six-element array.
      if (this.canPass(enemy, -5, 0, 0) && solid && (this.facing == 0 && deltaX > 0 || this.facing == 4 && deltaX < 0) && this.activeIndex < 5 && this.sprites[enemy][4] == 1) {
         this.hitList[++this.activeIndex] = enemy;
      }

      // [4] is only ever set to 1 here and never cleared. Every draw that checks it therefore
      // waits until the enemy has first been near the hero.
      if (this.isNear(enemy)) {
         this.sprites[enemy][4] = 1;
      }

      if (projectile && touchHero && this.canFire()) {
         this.spawnProjectile(enemy);
      }

      if (this.drawnThisFrame) {
         this.drawBlinker(deltaTangent, this.sprites[enemy][1]);
      }

      if (this.currentEvent > -1) {
         // Effect coordinates are stored with 8 fractional bits, so >> 8 yields whole pixels.
         int eventX = this.effects[this.currentEvent][2] >> 8;
         int eventY = this.effects[this.currentEvent][3] >> 8;
         // An enemy becomes the effect target when it lies below the event, within 30 pixels
         // vertically and 24 horizontally. It must also not be hit yet and must already be
         // drawable.
         if (this.sprites[enemy][2] > eventY && abs(eventY - this.sprites[enemy][2]) < 30 && abs(eventX - this.sprites[enemy][1]) < 24 && !this.hasHit(enemy) && this.sprites[enemy][4] == 1) {
            this.effectTarget = enemy;
         }
      }

      // The grab window is within 12 pixels vertically and 1 to 21 pixels ahead of the hero in the
      // direction the hero faces.
      if (abs(deltaY) < 13 && collidable && (this.facing == 0 && deltaX < 22 && deltaX > 0 || this.facing == 4 && deltaX > -22 && deltaX < 0) && !this.hasHit(enemy)) {
         this.grabbed = enemy;
      }

      // grabbed may have been set just above in this same call. Because this block runs on every
      // call while the conditions hold, the +50 below can accumulate across frames.
      if (combatState && collidable && deltaY < 2 && (this.facing == 0 && deltaX < 22 && deltaX > 0 || this.facing == 4 && deltaX > -22 && deltaX < 0) && this.grabbed != -1) {
         // In state 22, a hit lands only when combo is 7 and phase is 0.
         if (this.state == 22 && (this.combo != 7 || this.phase != 0)) {
            if (this.combo == 9) {
            }
         } else {
            this.setEntityValue(enemy, this.pickRoute(this.state));
            this.grid[this.characterIndex][2] += 50;
         }
      }

      if (this.getY() >= this.sprites[enemy][2] - 27 && this.phase == 0) {
         // The hero must be no more than 27 pixels above the enemy's y and within 14 pixels (9 +
         // 5) of its x in either direction.
         if (this.getX() >= this.sprites[enemy][1] - 9 - 5 && this.getX() <= this.sprites[enemy][1] + 9 + 5 && (this.state == 13 || this.state == 14 || this.state == 68) && !this.hasHit(enemy)) {
            this.setEntityValue(enemy, 17);
         }
      }

      // Enemy slots 17 and 19 get a special state 20 reaction when characterIndex is 0 and the
      // hero faces direction 0 within 18 pixels.
      if (this.characterIndex == 0 && (enemy == 17 || enemy == 19) && combatState && collidable && this.facing == 0 && this.getX() >= this.sprites[enemy][1] - 18 && this.getX() <= this.sprites[enemy][1] + 18) {
         this.setEntityValue(enemy, 20);
      }

      // These flags are cleared on every call while effects are off, and for enemy slots above 19
      // when characterIndex is 0.
      if (this.renderer.effectsOn == 0) {
         this.facingLeft = false;
         this.alert = false;
      }

      if (enemy > 19 && this.characterIndex == 0) {
         this.facingLeft = false;
         this.alert = false;
      }

      // Most states hold each frame for k calls by drawing frame counter / k, then leave once the
      // pre-increment counter exceeds k times the frame count. For example, with k 5 and a frame
      // count of 4, the exit comes once the counter has passed 20.
      switch (this.sprites[enemy][5]) {
         case 0:
            if (this.sprites[enemy][12] != 6) {
               if ((this.sprites[enemy][3] & 2) == 0 && this.sprites[enemy][4] == 1) {
                  this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
               }

               // A non-zero bit 1 skips the draw, so counters 0, 1, 4, 5, 8, 9 draw and 2, 3, 6, 7
               // do not, which makes the sprite blink.
               if (this.sprites[enemy][3]++ > this.getFrameCount(this.sprites[enemy][5], spriteSet) && this.sprites[enemy][12] != 6) {
                  this.setEntityValue(enemy, 3);
               }
            }

            // States 7 and 8 of [12] wait here, without a return to other logic, until
            // canTransform is set and the game is unpaused. The value then picks state 32 or 33.
            if (this.sprites[enemy][12] == 7 || this.sprites[enemy][12] == 8) {
               if (this.canTransform && !this.paused) {
                  if (this.sprites[enemy][12] == 7) {
                     this.setEntityValue(enemy, 32);
                  } else {
                     this.setEntityValue(enemy, 33);
                  }
               }

               return;
            }
            break;
         case 1:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // The turn hint [11] decides what follows: 1 goes to state 6, -1 turns around and goes
            // to state 1, and anything else takes a random direction from rollDirection.
            if (this.sprites[enemy][3]++ > 5 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.sprites[enemy][12] == 2) {
                  this.setEntityValue(enemy, this.rollDirection(type));
               } else if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  if (this.sprites[enemy][11] == 1) {
                     this.setEntityValue(enemy, 6);
                  } else if (this.sprites[enemy][11] == -1) {
                     // Here too, the shift below uses dir from before the flip.
                     this.sprites[enemy][9] = this.sprites[enemy][9] == 4 ? (short) 0 : (short) 4;
                     this.setEntityValue(enemy, 1);
                     this.sprites[enemy][1] -= dir * 7;
                  } else {
                     this.setEntityValue(enemy, this.rollDirection(type));
                  }
               }
            }

            if (touchHero && this.isInRange(dir, deltaX) && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
               return;
            }
            break;
         case 2:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 1 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, this.rollDirection(type));
            }

            if (touchHero && this.isInRange(dir, deltaX) && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
               return;
            }
            break;
         case 3:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  if (this.sprites[enemy][11] == 1) {
                     this.setEntityValue(enemy, 6);
                  } else if (this.sprites[enemy][11] == -1) {
                     this.setEntityValue(enemy, 1);
                  }
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEntityValue(enemy, this.rollDirection(type));
               }
            }
            break;
         case 4:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 3, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 3, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 3 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  if (this.sprites[enemy][11] == 1) {
                     this.setEntityValue(enemy, 6);
                  } else if (this.sprites[enemy][11] == -1) {
                     this.setEntityValue(enemy, 1);
                  } else {
                     this.setEntityValue(enemy, this.rollDirection(type));
                  }
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEntityValue(enemy, this.rollDirection(type));
               }
            }
            break;
         case 5:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 3, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 3, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 3 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  if (this.sprites[enemy][11] == 1) {
                     this.setEntityValue(enemy, 6);
                  } else if (this.sprites[enemy][11] == -1) {
                     this.setEntityValue(enemy, 1);
                  } else {
                     this.setEntityValue(enemy, this.rollDirection(type));
                  }
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEntityValue(enemy, this.rollDirection(type));
               }
            }
            break;
         case 6:
            if (this.sprites[enemy][3] % 1 == 0) {
               this.sprites[enemy][1] += dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet);
            }

            // State 6 moves the real x by the tile offset every call, so the draw uses x with no
            // extra offset.
            this.renderer.drawSprite(this.sprites[enemy][1], this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), spriteSet, this.sprites[enemy][9]);
            if (touchHero && !enemiesPassive && (this.sprites[enemy][9] == 4 && this.facing == 0 && this.sprites[enemy][1] - this.getX() > 0 || this.sprites[enemy][9] == 0 && this.facing == 4 && this.sprites[enemy][1] - this.getX() < 0)) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
            }

            // At a patrol bound, the enemy steps 6 pixels back inside it, reverses, and restarts
            // state 6 with the counter at 0.
            if (this.sprites[enemy][1] >= this.sprites[enemy][7] && this.sprites[enemy][9] == 0) {
               this.sprites[enemy][1] -= 6;
               this.sprites[enemy][9] = 4;
               this.setEntityValue(enemy, 6);
               this.sprites[enemy][3] = 0;
            } else if (this.sprites[enemy][1] <= this.sprites[enemy][6] && this.sprites[enemy][9] == 4) {
               this.sprites[enemy][1] += 6;
               this.sprites[enemy][9] = (short) 0;
               this.setEntityValue(enemy, 6);
               this.sprites[enemy][3] = 0;
            }

            if (this.sprites[enemy][3]++ > 1 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 6);
               this.sprites[enemy][3] = 0;
               if (type == 0) {
                  this.sprites[enemy][1] += dir * 4;
               }
            }
            break;
         case 8:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // Ranged states 8 to 10 turn to face the hero on every call.
            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = (short) 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && touchHero && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
            }

            // These run after the speed choice above, so being passive or out of touch overrides
            // it in the same call.
            if (enemiesPassive) {
               this.setEntityValue(enemy, 1);
            }

            if (!touchHero) {
               this.setEntityValue(enemy, 1);
            }

            // This is tested after the increment, so the shot fires only on a call where the
            // counter ends at 0.
            if (touchHero && !enemiesPassive && this.sprites[enemy][3] == 0 && touchHero) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }
            break;
         case 9:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = (short) 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && touchHero && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
            }

            if (enemiesPassive) {
               this.setEntityValue(enemy, 4);
            }

            if (!touchHero) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  this.setEntityValue(enemy, 4);
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEntityValue(enemy, 4);
               }
            }

            if (touchHero && !enemiesPassive && this.sprites[enemy][3] == 0 && touchHero) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }
            break;
         case 10:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = (short) 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && touchHero && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
            }

            if (enemiesPassive) {
               this.setEntityValue(enemy, 5);
            }

            if (!touchHero) {
               if (this.sprites[enemy][12] == 1 || this.sprites[enemy][12] == 0) {
                  this.setEntityValue(enemy, 5);
               } else if (this.sprites[enemy][12] == 2) {
                  this.setEntityValue(enemy, 5);
               }
            }

            if (touchHero && !enemiesPassive && this.sprites[enemy][3] == 0 && touchHero) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }
            break;
         case 11:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // The test comes before the increment, so event 16 fires at counters 0, 4 and 8,
            // giving three shots per pass.
            if (touchHero && !enemiesPassive && (this.sprites[enemy][3] == 0 || this.sprites[enemy][3] == 4 || this.sprites[enemy][3] == 8) && touchHero) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = (short) 0;
            }

            // States 11, 12 and 13 hand over to 14, 15 and 16 respectively, which then choose a
            // speed after their hold.
            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 14);
            }
            break;
         case 12:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // Unlike case 11, this fires regardless of enemiesPassive.
            if ((this.sprites[enemy][3] == 0 || this.sprites[enemy][3] == 4 || this.sprites[enemy][3] == 8) && touchHero) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = (short) 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 15);
            }
            break;
         case 13:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if ((this.sprites[enemy][3] == 0 || this.sprites[enemy][3] == 4 || this.sprites[enemy][3] == 8) && touchHero) {
               this.enqueueEvent(16, dir, this.sprites[enemy][1] + dir * this.turnAnimation(this.sprites[enemy][5], type) << 8, this.sprites[enemy][2] - this.walkAnimation(this.sprites[enemy][5], type) << 8, 0, 0, 0);
            }

            if (this.getX() < this.sprites[enemy][1]) {
               this.sprites[enemy][9] = 4;
            } else {
               this.sprites[enemy][9] = (short) 0;
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 16);
            }
            break;
         case 14:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 5 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
            }
            break;
         case 15:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 5 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
            }
            break;
         case 16:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 5 * this.getFrameCount(this.sprites[enemy][5], spriteSet) && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
            }
            break;
         case 17:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.isSolidType(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (type == 1 || type == 14) {
                  this.sprites[enemy][1] -= dir * 3;
               }

               this.setEntityValue(enemy, 26);
               return;
            }
            break;
         case 18:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 1 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, this.rollDirection(spriteSet));
            }

            if (touchHero && this.isInRange(dir, deltaX) && !enemiesPassive) {
               this.setEntityValue(enemy, this.chooseSpeed(deltaTangent));
            }

            if (this.sprites[enemy][3] == 3 || this.sprites[enemy][3] == 6) {
               // + and - bind tighter than <<, so the whole offset sum is converted to 8-bit fixed
               // point. For x 100 and dir -1, that gives 95 << 8 = 24320.
               this.enqueueEvent(17, dir, this.sprites[enemy][1] + 5 * dir << 8, this.sprites[enemy][2] - 34 << 8, 0, 0, 0);
            }
            break;
         case 19:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.isSolidType(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (type == 0) {
                  this.sprites[enemy][1] -= dir * 2;
               } else {
                  this.sprites[enemy][1] -= dir * 4;
               }

               this.setEntityValue(enemy, 26);
            }

            if (type == 1 && type == 14 && this.sprites[enemy][5] == 19 && this.sprites[enemy][3] == this.isSolidType(this.sprites[enemy][5]) * 2 && this.sprites[enemy][3] % this.isSolidType(this.sprites[enemy][5]) == 0) {
               this.sprites[enemy][9] = this.sprites[enemy][9] == 4 ? (short) 0 : (short) 4;
               return;
            }
            break;
         case 20:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // The alert stays raised only while enemy 17 or 19 is in this state, and it is cleared
            // when the state ends below.
            if ((enemy == 17 || enemy == 19) && this.renderer.effectsOn == 1 && this.characterIndex == 0) {
               this.alert = true;
            }

            if (this.sprites[enemy][3]++ > this.isSolidType(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.sprites[enemy][1] -= dir * 4;
               this.setEntityValue(enemy, 26);
               this.alert = false;
               this.facingLeft = false;
               return;
            }
            break;
         case 21:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.isSolidType(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (type == 1 || type == 14) {
                  this.sprites[enemy][1] += dir * 1;
               }

               this.setEntityValue(enemy, 26);
               return;
            }
            break;
         case 22:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.isSolidType(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 26);
               return;
            }
            break;
         case 23:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.isSolidType(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 25);
               return;
            }
            break;
         case 24:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // Event 19 fires when the frame index reaches 5. Its x offset of +7 does not depend on
            // dir.
            if (this.sprites[enemy][3] == 5 * this.isSolidType(this.sprites[enemy][5])) {
               this.enqueueEvent(19, dir, this.sprites[enemy][1] + 7 << 8, this.sprites[enemy][2] - 21 << 8, 0, 0, 0);
            }

            if (this.sprites[enemy][3]++ > this.isSolidType(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               if (type == 0) {
                  this.sprites[enemy][1] -= dir * 3;
               } else {
                  this.sprites[enemy][1] -= dir * 7;
               }

               this.setEntityValue(enemy, 26);
               return;
            }
            break;
         case 25: {
            int steps = 0;
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / this.isSolidType(this.sprites[enemy][5]), spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > this.isSolidType(this.sprites[enemy][5]) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               // scan backwards for solid ground, at most 60 pixels
               while (!this.isBlockedAt(this.sprites[enemy][1] - steps * dir, this.sprites[enemy][2] - 1) && ++steps <= 60) {
               }

               // The scan stops at the first blocked pixel one above the enemy's y, or once steps
               // passes 60. A count of 61 therefore means no ground was found within 60 pixels
               // behind.
               if (steps > 60) {
                  this.setEntityValue(enemy, 28);
               } else {
                  this.setEntityValue(enemy, 26);
               }

               // dir still holds the direction from before this flip, so the 24-pixel move below
               // is measured against the old facing.
               this.sprites[enemy][9] = this.sprites[enemy][9] == 4 ? (short) 0 : (short) 4;
               this.sprites[enemy][1] -= dir * 24;
               return;
            }
            break;
         }
         case 26:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 5, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // For enemies 17 and 19 with characterIndex 0 and effectsOn 1, this forces the hero's
            // facing, tile and initialPhase on every call.
            if (this.characterIndex == 0 && (enemy == 17 || enemy == 19) && !this.facingLeft && this.renderer.effectsOn == 1) {
               this.facing = 0;
               if (enemy == 17) {
                  this.currentTile = 58;
               } else {
                  this.currentTile = 60;
               }

               this.initialPhase = 24;
            }

            // The hero's x window depends on both facings. It is 10 to 30 pixels ahead, or within
            // 10 pixels, and deltaY must be within 1.
            if (abs(deltaY) < 2 && (this.facing == 0 && dir == -1 && deltaX <= 30 && deltaX >= 10 || this.facing == 4 && dir == -1 && deltaX >= -10 && deltaX <= 10 || this.facing == 0 && dir == 1 && deltaX <= 10 && deltaX >= -10 || this.facing == 4 && dir == 1 && deltaX >= -30 && deltaX <= -10)) {
               this.activeSprite = enemy;
            }

            // Frames are held 5 calls when phase is 0 and 1 call otherwise, so the state ends
            // faster outside phase 0.
            if (this.sprites[enemy][3]++ > (this.phase == 0 ? 5 : 1) * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               // These enemies stay in state 26 while the condition above holds, because this
               // return skips the change to 27.
               if (this.characterIndex == 0 && (enemy == 17 || enemy == 19) && !this.facingLeft && this.renderer.effectsOn == 1) {
                  return;
               }

               this.setEntityValue(enemy, 27);
               return;
            }
            break;
         case 27:
            ++this.sprites[enemy][3];
            // The counter is advanced before the test. Multiples of 8 are skipped to make the
            // sprite flicker, and counter / 8 steps through at most six frames before 48.
            if (this.sprites[enemy][3] % 8 != 0 && this.sprites[enemy][3] <= 48 && this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 8, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 8, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // This reaches 48 without returning, so the window test below needs its own < 48 guard
            // to keep a removed enemy from becoming activeSprite.
            if (this.sprites[enemy][3] >= 48) {
               this.sprites[enemy][12] = -1;
               this.activeSprite = -1;
               this.grabbed = -1;
            }

            if (abs(deltaY) < 2 && this.sprites[enemy][3] < 48 && (this.facing == 0 && dir == -1 && deltaX <= 30 && deltaX >= 10 || this.facing == 4 && dir == -1 && deltaX >= -10 && deltaX <= 10 || this.facing == 0 && dir == 1 && deltaX <= 10 && deltaX >= -10 || this.facing == 4 && dir == 1 && deltaX >= -30 && deltaX <= -10)) {
               this.activeSprite = enemy;
            }
            break;
         case 28: {
            int step = 0;
            // Crawling moves 3 pixels, and only on every third counter value.
            if (this.sprites[enemy][9] == 4) {
               step -= 3;
            } else {
               step += 3;
            }

            // The crawl continues only while there is ground ahead at foot level. Otherwise the
            // state drops to 26.
            if (this.isBlockedAt(this.sprites[enemy][1] + step + 9 * dir, this.sprites[enemy][2])) {
               if (this.sprites[enemy][3] % 3 == 0) {
                  // This keeps the enemy inside the tile column of its spawn x, objects[enemy][1].
                  // With tileWidth 128 and spawn x 300, the column starts at 256. The upper bound
                  // is then 256 + 128 - 30 = 354 when dir is 1, and 414 when dir is -1.
                  if (this.sprites[enemy][1] >= this.objects[enemy][1] / this.tileWidth * this.tileWidth && this.sprites[enemy][1] <= this.objects[enemy][1] / this.tileWidth * this.tileWidth + this.tileWidth - dir * 30) {
                     this.sprites[enemy][1] += step;
                  } else {
                     this.setEntityValue(enemy, 26);
                  }
               }
            } else {
               this.setEntityValue(enemy, 26);
            }

            // This wall test uses the same step as the floor test above. It runs even when the
            // floor test has just chosen state 26, so a wall 16 pixels up overrides that choice
            // with 29.
            if (this.isBlockedAt(this.sprites[enemy][1] + step + 9 * dir, this.sprites[enemy][2] - 16)) {
               this.setEntityValue(enemy, 29);
               if (type == 1 || type == 14) {
                  this.sprites[enemy][9] = this.sprites[enemy][9] == 4 ? (short) 0 : (short) 4;
               }
            }

            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // Resetting the counter keeps the enemy in state 28 instead of leaving it.
            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.sprites[enemy][3] = 0;
               return;
            }
            break;
         }
         case 29:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 2 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 31);
               return;
            }
            break;
         case 30:
            ++this.sprites[enemy][3];
            // Only odd counters up to 10 are drawn, giving five flickering frames before removal.
            if (this.sprites[enemy][3] % 2 != 0 && this.sprites[enemy][3] <= 10 && this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 2, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3] >= 10) {
               this.sprites[enemy][12] = -1;
               this.activeSprite = -1;
               this.grabbed = -1;
               return;
            }
            break;
         case 31:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            // State 31 restarts itself, so it loops until something outside this method changes
            // it.
            if (this.sprites[enemy][3]++ > this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 31);
               return;
            }
            break;
         case 32:
            if (this.sprites[enemy][4] == 1) {
               // This state draws a fixed frame without advancing the counter or applying a
               // horizontal offset.
               this.renderer.drawSprite(this.sprites[enemy][1], this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
            }
            break;
         case 33:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1], this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3], spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 35) {
               this.updateScore();
               this.renderer.setScreen(26);
            }
            break;
         case 34:
            if (this.sprites[enemy][4] == 1) {
               this.renderer.drawSprite(this.sprites[enemy][1] + dir * this.getTileOffset(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), this.sprites[enemy][2], this.getTileHeight(this.sprites[enemy][5], this.sprites[enemy][3] / 1, spriteSet), spriteSet, this.sprites[enemy][9]);
            }

            if (this.sprites[enemy][3]++ > 1 * this.getFrameCount(this.sprites[enemy][5], spriteSet)) {
               this.setEntityValue(enemy, 30);
            }
            break;
         // Unknown states draw nothing and skip the rest of the update.
         default:
            return;
      }
   }
}
