import javax.microedition.lcdui.Graphics;

public final class GameScene implements Actor {

	public GameScreen renderer;
	public Graphics graphics;
	public int phase = initialPhase;
	public boolean paused;
	public int phase2 = 0;
	public int frameIndex;
	public int selectedIndex = -1;
	/**
	 * Used as a sprite index. updateWalker cycles it 6, 5, 4, 3, 2 and then back to 6.
	 */
	public byte speed = 6;
	public int combo3;
	public short currentTile;
	public int gridSize = 20;
	public int bonus2 = 0;
	public static boolean soundOn;
	public static boolean musicOn;
	public boolean dead;
	public boolean hurt;
	public int camX;
	public int ammo;
	public int enemyCount;
	public int fallSpeed;
	public int[] enemyTypes = new int[20];
	public byte mode = 0;
	public int tileSize = 128;
	public int tileHeight = 128;
	public int mode2 = 2;
	public int offsetX = 0;
	public int offsetY = 10;
	public int combo = 0;
	public int dead2 = 0;
	public int bombCount = 0;
	public int count = 0;
	public int limit = 100;
	public int[] counters = new int[12];
	public int anchor;
	public int combo2 = 0;
	public int animState = 0;
	public int facing = 0;
	public int state = 0;
	public int aiMode = 0;
	public int subMode = 0;
	public int originX = 0;
	public int originY = 0;
	public short[][] sprites;
	public int grabbed;
	public int[] hitList = new int[6];
	public int activeIndex = 0;
	public short[][] objects;
	public byte animFrame;
	public boolean drawnThisFrame;
	public int bossX;
	public int bossY;
	public int[] dirOffsetXs;
	public int[] delays;
	public int bossHealth;
	public int highScore;
	public int animTick;

	private boolean canPass(int index, int direction, int targetX, int targetY) {
		short spriteX = this.sprites[index][1];
		short spriteY = this.sprites[index][2];
		// Type 6 passes without any visibility test.
		if(this.sprites[index][12] == 6) {
			return true;
		}

		// Anything outside the tileSize by tileHeight window is never passable.
		if(relativeX(spriteX) >= 0 && relativeX(spriteX) <= this.tileSize) {
			if(relativeY(spriteY) < 0 || relativeY(spriteY) > this.tileHeight) {
				return false;
			}

			// without an explicit target, the player's position is used
			if(targetX == 0 && targetY == 0) {
				// A target really at (0,0) is replaced as well.
				targetX = this.getX();
				targetY = this.getY();
			}
			// headY sits bodyHeight above the feet: 28, or 20 in the states listed there.
			int headY = targetY - this.bodyHeight();
			// Each direction tries two rays, and a false castRay from either one lets the check
			// pass. Directions other than 0, -5, 3, 4 and 7 fail.
			if(direction == 0) {
				boolean clear = false;
				if(!this.castRay((int)spriteX, (int)spriteY, targetX, headY, 1)) {
					return true;
				}

				if(!this.castRay((int)spriteX, spriteY - 27, targetX, headY, 1)) {
					clear = true;
				} else {
					clear = false;
				}

				return clear;
			}

			if(direction == -5) {
				boolean clearLow = false;
				if(!this.castRay((int)spriteX, spriteY - 27, targetX, headY, 1)) {
					return true;
				}

				if(!this.castRay((int)spriteX, spriteY - 27, targetX, targetY, 1)) {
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
			if(!this.castRay((int)spriteX, spriteY - 27, targetX, headY, 1)) {
				return true;
			}

			if(!this.castRay((int)spriteX, spriteY - 27, targetX, targetY - 16, 1)) {
				clearHigh = true;
			} else {
				clearHigh = false;
			}

			return clearHigh;
		} else {
			return false;
		}
	}

	private int bodyHeight() {
		return this.state != 5 && this.state != 6 && this.state != 7 && this.state != 22 && this.state != 69 && this.state != 43 && this.state != 44 && this.state != 45 && this.state != 46 && this.state != 49 && this.state != 50 && this.state != 62 && this.state != 63?28:20;
	}

	private void spawnEffect(int index) {
		this.bombCount = 10;
		// Type 14 deals double damage.
		this.applyDamage(this.sprites[index][0] == 14?6:3);
		this.animFrame = (byte)0;
		this.drawnThisFrame = true;
	}

	private int chooseSpeed(int delta) {
		// Example: delta 10 gives 8, 40 gives 9 and -30 gives 10. The state checks below override
		// this, and soundOn overrides everything with 3.
		int result = abs(delta) < 25?8:delta > 1?9:10;
		if(delta < 0 && (this.state == 5 || this.state == 7 || this.state == 6 || this.state == 22 || this.state == 69)) {
			result = 10;
		}

		if(delta == 0 && (this.state == 5 || this.state == 7 || this.state == 6 || this.state == 69 || this.state == 22 || this.state == 69)) {
			result = 11;
		}

		if(soundOn) {
			result = 3;
		}

		return result;
	}

	private boolean isNear(int index) {
		boolean near = false;
		// && binds tighter than ||, so musicOn counts as near only for type 14.
		if(this.sprites[index][0] == 14 && (Math.abs(this.sprites[index][1] - this.getX()) <= 30 && this.sprites[index][2] == this.getY() || musicOn)) {
			near = true;
		}

		return near;
	}

	private static int spriteFrame(int type) {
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

	private int rollDirection(int mode) {
		this.bossY = randomInRange(0,4);
		// reroll once to avoid repeating the previous pick
		if(this.bossY == this.bossX) {
			this.bossY = randomInRange(0,4);
		}

		this.bossX = this.bossY;
		int result;
		switch(this.bossX)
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

	private static boolean isFacingAway(int side, int delta) {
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
			// Variants 1 and 14 share the second animation, and unknown kinds give 0.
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

	private void moveSprite(int index) {
		byte layer = 6;

		short[] data = this.sprites[index];
		boolean reset = false;
		int side = data[8] == 0?1:-1;
		switch(this.sprites[index][9]) {
		case 0:
			// A flipped sprite is drawn 1 px to the right.
			this.renderer.drawSprite(data[8] == 0?(int)data[2]:data[2] + 1, (int)data[3], (int)data[7], layer, (int)data[8]);
			break;
		case 1:
			++data[4];
			if(data[4] > 10) {
				data[4] = 0;
			}

			if(this.mode2 == 2) {
				// sweep the aim angle back and forth around 270
				if(this.objects[this.fallSpeed + 10][4] == 1) {
					if(this.fallSpeed == 3) {
						if(data[5] == 0) {
							--data[6];
						} else if(data[5] == 1) {
							++data[6];
						}

						if(data[6] <= 240 && data[5] == 0) {
							data[5] = 1;
						} else if(data[6] >= 270 && data[5] == 1) {
							this.objects[this.fallSpeed + 10][4] = 0;
							data[5] = 0;
							data[6] = 270;
							this.setEntityMode(index,0);
						}
					} else if(this.fallSpeed == 2) {
						if(data[5] == 0) {
							++data[6];
						} else if(data[5] == 1) {
							--data[6];
						}

						if(data[6] >= 300 && data[5] == 0) {
							data[5] = 1;
						} else if(data[6] <= 270 && data[5] == 1) {
							this.objects[this.fallSpeed + 10][4] = 0;
							data[5] = 0;
							data[6] = 270;
							this.setEntityMode(index,0);
						}
					}
				}
			} else if(this.mode2 != 2) {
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
				this.bossHealth = this.dirOffsetXs[0];
				this.highScore = this.delays[0];
			} else if(data[6] > 180 && data[6] <= 200) {
				data[7] = 30;
				data[8] = 0;
				this.bossHealth = this.dirOffsetXs[1];
				this.highScore = this.delays[1];
			} else if(data[6] > 200 && data[6] <= 220) {
				data[7] = 31;
				data[8] = 0;
				this.bossHealth = this.dirOffsetXs[1];
				this.highScore = this.delays[1];
			} else if(data[6] > 220 && data[6] <= 245) {
				data[7] = 32;
				data[8] = 0;
				this.bossHealth = this.dirOffsetXs[2];
				this.highScore = this.delays[2];
			} else if(data[6] > 245 && data[6] <= 260) {
				data[7] = 33;
				data[8] = 0;
				this.bossHealth = this.dirOffsetXs[3];
				this.highScore = this.delays[3];
			} else if(data[6] > 260 && data[6] <= 275) {
				data[7] = 34;
				data[8] = 0;
				this.bossHealth = this.dirOffsetXs[4];
				this.highScore = this.delays[4];
			} else if(data[6] > 275 && data[6] <= 295) {
				data[7] = 33;
				data[8] = 4;
				this.bossHealth = this.dirOffsetXs[3];
				this.highScore = this.delays[3];
			} else if(data[6] > 295 && data[6] <= 305) {
				data[7] = 32;
				data[8] = 4;
				this.bossHealth = this.dirOffsetXs[2];
				this.highScore = this.delays[2];
			} else if(data[6] > 305 && data[6] <= 320) {
				data[7] = 31;
				data[8] = 4;
				this.bossHealth = this.dirOffsetXs[1];
				this.highScore = this.delays[1];
			} else if(data[6] > 320 && data[6] <= 340) {
				data[7] = 30;
				data[8] = 4;
				this.bossHealth = this.dirOffsetXs[0];
				this.highScore = this.delays[0];
			} else if(data[6] > 340 && data[6] <= 360) {
				data[7] = 30;
				data[8] = 4;
				this.bossHealth = this.dirOffsetXs[0];
				this.highScore = this.delays[0];
			}

			this.renderer.drawSprite(data[8] == 0?(int)data[2]:data[2] + 1, (int)data[3], (int)data[7], layer, (int)data[8]);
			// data[4] runs 0..10, so 0, 5 and 10 all pass. That means 10 and the 0 that follows
			// fire on consecutive ticks.
			if(data[4] % 5 == 0 && (this.mode2 != 2 || this.subMode != 0) || this.mode2 == 2 && this.objects[this.fallSpeed + 10][4] == 1 && data[4] % 5 == 0 && (this.fallSpeed == 2 || this.fallSpeed == 3)) {
				// side was read before data[8] was set above, so the muzzle offset follows the
				// previous tick's flip. Coordinates go into 8-bit fixed point.
				this.drawShapeSet(11,this.facing,(data[2] + side * this.bossHealth << 8),(data[3] + this.highScore << 8),0,0,0,index);
			}
			break;
			default:
				break;
			case 2:
				this.renderer.drawSprite((int)data[2],(int)data[3],59,layer,0);

		}

		// This loop indexes sprites by object index, so sprites needs at least as many rows as
		// objects. Only the first type 3 object in the same group is handled.
		for(int other = 0; other < this.objects.length; ++other) {
			if(this.objects[other][0] == 3 && this.sprites[other][15] != 1) {
				int target = other;
				if(this.objects[index][1] == this.objects[target][1]) {
					reset = false;
					if(!this.isAngleInRange(this.sprites[target][2], (int)this.sprites[target][3], this.getX(), this.getY(), (int)this.sprites[target][9], (int)this.sprites[target][9] + this.sprites[target][11]) && !this.isPathBlocked(this.sprites[target][2], (int)this.sprites[target][3], this.sprites[target][4], (int)this.sprites[target][5]) && !this.isPathBlocked(this.sprites[target][2], (int)this.sprites[target][3], this.sprites[target][6], (int)this.sprites[target][7]) || this.state == 0 || this.state == 5 || this.state == 24 || this.state == 28 || this.castRay(this.getX(), this.getY(), this.sprites[target][2], (int)this.sprites[target][3], 4) || soundOn) {
						reset = true;
					}

					if(reset) {
						this.setEntityMode(index,0);
						data[4] = 0;
						this.sprites[target][8] = 2;
						return;
					}

					this.setEntityMode(index,1);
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
		// Bit 2 of the 0..8 counter is set for 4..7, so the sprite shifts 2 px on four ticks out
		// of nine. Odd kinds shift along y.
		if((int)(this.sprites[index][3] & 1) == 0) {
			shiftX = (this.sprites[index][4] >> 2 & 1) << 1;
		} else {
			shiftY = (this.sprites[index][4] >> 2 & 1) << 1;
		}

		if((int)this.sprites[index][3] == 3 || (int)this.sprites[index][3] == 0) {
			this.renderer.drawSprite((int)this.sprites[index][1] + shiftX, (int)this.sprites[index][2] + shiftY, (int)this.sprites[index][3] == 3?36:35, 6, 0);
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

	private void updateWalker(int index) {
		short[] data = this.sprites[index];
		if(index == this.selectedIndex && this.isActionAllowed(this.sprites[index][0], index) && this.sprites[7][4] != 1) {
			// Slot 0 belongs to the selected walker, and other candidates append from slot 1.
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
			this.renderer.drawSprite((int)data[1],(int)data[2],60,6,0);
			break;
		case 1:
			this.renderer.drawSprite((int)data[1],(int)data[2],61,6,0);
			// data[3] latches so the event fires once per activation. Case 0 clears it.
			if(data[3] == 0) {
				++data[3];
				this.enqueueEvent(25,this.facing, (data[1] << 8),(data[2] << 8),0,0,0);
			}
		}

		data[1] += 2;
		// Recycles the sprite once it passes 14 px beyond the right edge of the player's current
		// column. Example: with tileSize 128 and player x 200, the column ends at 256, so the
		// reset happens once x exceeds 270.
		if(this.sprites[this.speed][1] - 14 > this.getX() / this.tileSize * this.tileSize + this.tileSize) {
			this.sprites[this.speed][1] = 112;
			this.sprites[this.speed][2] = 8;
			this.sprites[this.speed][4] = 0;
			if(this.speed == this.selectedIndex) {
				this.selectedIndex = -1;
			}

			--this.speed;
			if(this.speed < 2) {
				this.speed = 6;
			}
		}

		if(this.selectedIndex == -1) {
			this.stopMoving();
		}

	}

	private void animateDrop(int index) {
		short[] data = this.sprites[index];
		switch(data[4]) {
		case 0:
			this.renderer.drawSprite((int)data[1],(int)data[2] - 2, 64 + data[3],6,0);
			return;
		case 1:
			++data[3];
			if(data[3] == 5) {
				for(int row = 0; row <= 1; ++row) {
					// Snaps to the 8 px grid; for example, x 37 becomes 32.
					int tileX = data[1] / 8 * 8;
					int tileY = data[2] / 8 * 8;
					this.renderer.drawTileRow(3,tileX - 12,tileY + row * 8 - 6 - 4, (short)Actor.LEVEL_TILES[this.mode2][0],-1);
				}
			}

			// Falls 24 px per tick up to frame 70. After 6, data[3] keeps counting with nothing
			// drawn.
			if(data[3] <= 6) {
				data[2] += 24;
				this.renderer.drawSprite((int)data[1],(int)data[2] - 2, 64 + data[3],6,0);
			}
			break;
		default:
			break;
		}
	}

	private void showExit(int index) {
		short[] data = this.sprites[index];
		this.renderer.drawSprite((int)data[2],(int)data[3] - 8, 70,6,0);

		for(int other = 0; other < this.objects.length; other++) {
			if(this.objects[other][0] == 7 && this.objects[this.fallSpeed + 10][1] == this.objects[other][1] && this.objects[this.fallSpeed + 10][4] == 1) {
				this.setEntityMode(other,1);
			}
		}

	}

	private int pickRoute() {
		return randomInRange(0, 3);
	}

	private int packPosition(int route) {
		// Routes 0..3 select sprite rows 10..13.
		short low = this.sprites[route + 10][2];
		short high = this.sprites[route + 10][3];
		return high << 16 | low;
	}

	private void updateShooter2(int index) {
		this.counters[5] = 300;

		short[] data = this.sprites[index];
		int deltaX = this.getX() - data[1];
		if(this.isClearAbove(index) && (this.facing == 0 && deltaX < 0 || this.facing == 4 && deltaX > 0) && this.activeIndex < 5 && this.isActionAllowed(this.sprites[index][0], index)) {
			// activeIndex is checked to be below 5 before the pre-increment, so writes stay within
			// hitList's six slots.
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

				this.handleKey(2);
			}
		}

		switch(data[3]) {
		case 0:
			this.animState = 1;
			if(this.sprites[7][4] == 1) {
				if(data[1] <= this.sprites[7][1]) {
					data[4] = 0;
				} else {
					data[4] = 4;
				}
			} else {
				if(this.aiMode == 0) {
					// pick a route different from the previous one
					this.fallSpeed = this.pickRoute();
					// Bumping by one, with 3 wrapping to 0, always gives a route different from
					// the last one.
					if(this.fallSpeed == this.phase2) {
						++this.fallSpeed;
						if(this.fallSpeed > 3) {
							this.fallSpeed = 0;
						}
					}

					this.phase2 = this.fallSpeed;
					// Only the low 16 bits are kept, which is the route sprite's x.
					this.enemyCount = this.packPosition(this.fallSpeed) & '\uffff';
				}

				data[3] = 2;
			}
			default:
				break;
		case 2:
				for(int step = 0; step++ < 2;) {
					// Before each step, it probes 36 and 20 px above the feet, combo2 ahead.
					if(!this.isBlockedAt(data[1] + this.combo2, data[2] - 36) && !this.isBlockedAt(data[1] + this.combo2, data[2] - 20)) {
						// Walks 2 px per tick toward the route x. It stops 12 px short when
						// approaching from the right, and either arrival resets data[5] for the
						// wait in state 72.
						if(this.enemyCount - 12 < data[1]) {
							data[4] = 4;
							--data[1];
							if(data[1] <= this.enemyCount - 12) {
								data[4] = 0;
								data[5] = 0;
								data[3] = 72;
							}
						} else if(this.enemyCount > data[1]) {
							++data[1];
							if(data[1] >= this.enemyCount) {
								data[5] = 0;
								data[3] = 72;
							}
						}
					}
				}
				break;
		case 72:
			if(this.fallSpeed == 0) {
				this.animState = 2;
			} else {
				this.animState = 1;
			}

			// data[5] also rises at the end of the method, so it goes up by 2 per tick. After the
			// arrival tick the checks see 1, 3, ..., 77, and the flag is raised on the 39th tick.
			if(data[5]++ > 75) {
				// Raising this flag starts the sweep in moveSprite. State 73 waits until that
				// sweep clears it again.
				this.objects[this.fallSpeed + 10][4] = 1;
				data[3] = 73;
			}
			break;
		case 73:
			if(this.objects[this.fallSpeed + 10][4] == 0) {
				data[3] = 0;
				// Only one of slots 17 and 18 is reset per round, with 17 checked first.
				if(this.sprites[17][16] == 1) {
					this.sprites[17][16] = 0;
					this.sprites[17][10] = 0;
					this.sprites[17][9] = 2;
				} else if(this.sprites[18][16] == 1) {
					this.sprites[18][16] = 0;
					this.sprites[18][10] = 0;
					this.sprites[18][9] = 2;
				}

				this.enemyTypes[17] = 0;
				this.enemyTypes[18] = 0;
				this.mode = 0;
			}
		}

		++data[5];
	}

	private void updateTarget(int index) {
		short[] data;
		// Only runs inside the view window that starts at originX, originY.
		if((data = this.sprites[index])[1] >= this.originX && data[1] <= this.originX + this.tileSize) {
			if(data[2] >= this.originY && data[2] <= this.originY + this.tileHeight) {
				int deltaX = this.getX() - data[1];
				if(this.isClearAbove(index) && (this.facing == 0 && deltaX < 0 || this.facing == 4 && deltaX > 0) && this.activeIndex < 5 && this.isActionAllowed(this.sprites[index][0], index)) {
					this.hitList[++this.activeIndex] = index;
				}

				switch(this.sprites[index][7]) {
				case 0:
					// Net effect from 0: the tick ends at 2, then 1, 0, 1, 2, 1, and so on. So
					// data[4] and data[5] bob with a period of four ticks.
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

					if(this.canMove(24,data[1]) && this.getY() == data[2] + 1) {
						this.setFrameIndex(index,1);
					}
					break;
				case 1:
					// Rises 5 px per tick for four ticks, reaching 20 px, then switches to frame
					// 2.
					if(data[6] < 4) {
						++data[6];
					}

					this.renderer.drawSprite((int)data[1],(int)data[2] - 5 * data[6],13, 6,0);
					if(data[6] == 4) {
						this.setFrameIndex(index,2);
						data[6] = 0;
					}
					break;
				case 2:
					if(data[6] < 4) {
						++data[6];
					}

					// data[6] stays at 4 afterwards, so the event fires once. 5120 is 20 << 8, in
					// the same fixed point as the coordinates.
					if(data[6] == 2) {
						this.enqueueEvent(4,this.facing, (data[1] << 8), (data[2] - 20 << 8),5120,0,0);
					}
					break;
				default:
					break;
				}

				if(this.sprites[index][7] != 2) {
					this.renderer.drawSprite((int)data[1],(int)data[2], this.animTick++ % 5 == 0?11:12,6,0);
					// Wrapping at 20, a multiple of 5, keeps frame 11 on every fifth tick.
					if(this.animTick >= 20) {
						this.animTick = 0;
					}
				}
				return;
			}
		}
	}

	private boolean checkLane(int x, int y) {
		boolean hit = false;
		if(x <= this.getX() + 10 && x >= this.getX() - 10 && y >= this.getY() - 36 && y <= this.getY()) {
			// In this mode only state 0 is hit, for 1 damage. Elsewhere any overlap costs 3.
			if(this.mode2 == 2 && this.subMode == 1) {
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

}
