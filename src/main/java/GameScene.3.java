import javax.microedition.lcdui.Graphics;

public final class GameScene implements Actor {

    public GameScreen renderer;
    public Graphics graphics;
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
    public int damage = 0;
    public int bonus = 0;
    public int comboCount = 0;
    public int bonusCount = 0;
    public int bonus2 = 0;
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
    public int[] enemyTypes = new int[20];
    public byte mode = 0;
    public int tileSize = 128;
    public int tileHeight = 128;
    public int mode2 = 2;
    public int offsetX = 0;
    public int offsetY = 10;
    public int count = 0;
    public int facing = 0;
    public int state = 0;
    public int aiMode = 0;
    public int subMode = 0;
    public int currentEvent = -1;
    public int originX = 0;
    public int originY = 0;
    public short sprites[][];
    public int activeSprite;
    public int hitList[] = new int[6];
    public int activeIndex = 0;
    public int animStep = 0;
    public int pathPos = 0;
    public int actionPhase = 0;
    public int hitX = 0;
    public int hitY = 0;
    public int baseY = 0;
    public short angleTable[];
    public short objects[][];
    public int blinkState[];
    public int blinkTimer[];
    private short drawBuffer[];
    public int bufferPos = 1023;
    public int hueBase = 0;
    public int hueSaturation = 102;
    public int hueLight = 100;
    public int lightMin = 100;
    public int lightMax = 255;
    public byte fade = 0;
    public  boolean carrying = false;


    private int attackPower() {
    	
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

        case 13: // '\r'
            return 50;

        default:
            return 0;
        }
    }

    private void addRage() {
        bonus2 += attackPower();
        // Capped at 50, so states worth 25 fill it in two calls.
        if (bonus2 >= 50) {
            bonus2 = 50;
        }
    }

    private void decayRage() {
        bonus2--;
        // Floors at 0, so extra decay calls are harmless.
        if (bonus2 <= 0) {
            bonus2 = 0;
        }
    }

    public final void prepareStep() {
        if (mode2 == 2 && subMode == 0) {
            // Maps speed into slots 2..6 for speed >= 1. Example: speed 6 gives 5 % 5 + 2 = 2.
            selectedIndex = (speed - 1) % 5 + 2;
            if (!isActionAllowed(sprites[selectedIndex][0], selectedIndex)) {
                // A refused slot returns before pathPos, the charge and baseY are reset.
                selectedIndex = -1;
                return;
            }
        }
        pathPos = 0;
        startCharge();
        baseY = 0;
    }

    private void startDelay() {
    	
        actionPhase = 2;
        animStep = 1;
        // Energy is charged in every mode except mode2 2 with subMode 1.
        if (mode2 != 2 || subMode != 1) {
            useEnergy(48);
        }
        
    }

    public final void stopMoving() { // Stop Moving
    	
        animStep = 0;
        if (mode2 == 2 && subMode == 0) {
            activeIndex = 0;
            pathPos = 0;
        }
        
    }

    public final boolean isIdle() {
    	
        if (animStep == 0) {
            return true;
        } else {
            return false;
        }
        
    }

    private void startCharge() {
    	
        actionPhase = 1;
        animStep = 5;
    
    }

    /**
     * Positions are kept in 8.8 fixed point. Example: setXPos(40) stores 10240, and addXOffset(3)
     * adds 768.
     */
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

    /**
     * The >> 8 drops the fraction. The initial offsetY of 10 therefore reads as 0.
     */
    public final int getX() {
    	
        return offsetX >> 8;
    
    }

    public final int getY() {
    	
        return offsetY >> 8;
    
    }

    /**
     * World pixels map to 8 px tiles. renderer.cameraX and cameraY serve as the exclusive upper
     * bounds of the tile grid here.
     */
    private int tileAt(int x, int y) {
    	
        if (x >> 3 < renderer.cameraX
                && y >> 3 < renderer.cameraY
                && x >> 3 > -1
                && y >> 3 > -1) {
            // Only the low 15 bits are used as the tile value.
            return renderer.mapRenderer.getTile(x >> 3, y >> 3) & 0x7fff;
        } else {
            return -1;
        }
     
    }

    private boolean isSolidTile(int tile) {
        // Positions off the map read as -1, and -1 counts as solid, so rays and movement stop at
        // the map edge.
        if (tile == -1) {
            return true;
        }
        // This test runs before the decrement, so it compares against the raw tile value.
        if (aiMode == 2 && tile == 5) {
            return true;
        }
        tile--;
        // Tile values are compared after subtracting 1. Entry 0 of each SOLID_TILES row is
        // skipped.
        for (int idx = 1; idx < Actor.SOLID_TILES[mode2].length; idx++) {
            if (Actor.SOLID_TILES[mode2][idx] == tile) {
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
    	
        // The same minus-one offset applies to EXIT_TILES.
        tile--;
        if (tile == Actor.EXIT_TILES[mode2]) {
            return true;
        } else {
            return false;
        }
      
    }

    private void updateEntity(int spriteIdx) {
    	int otherIdx = 0;

        if (sprites[spriteIdx][3] == 1 && mode2 != 2 && isClearAbove(spriteIdx)) {
        	
            int dx = getX() - sprites[spriteIdx][4];
            if (((facing == 0 && dx < 0) || (facing == 4 && dx > 0))
                    && activeIndex < 5
                    && isActionAllowed(sprites[spriteIdx][0], spriteIdx)) {
                // The pre-increment leaves hitList[0] unwritten here. The activeIndex < 5 guard
                // caps the written index at 5, the last slot of the six-entry array.
                hitList[++activeIndex] = spriteIdx;
            }
        }
        
        if (mode2 == 2 && currentEvent > -1 && sprites[spriteIdx][10] == 1) {
            activeSprite = spriteIdx;
        }

        switch (sprites[spriteIdx][16]) {
        case 0: // '\0'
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
                    // Positions are packed with y in the high 16 bits and x in the low 16 bits.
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
                                // && binds tighter than ||, so any of the listed states or soundOn
                                // alone takes the first branch; only otherwise do the angle and
                                // the two path tests decide.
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
                                if (bonus2 >= objects[otherIdx][4]) {
                                    sprites[spriteIdx][10] = 1;
                                } else if (bonus2 <= 20) {
                                    sprites[spriteIdx][10] = 0;
                                }
                            }
                        } else if (objects[objIdx][0] == 21 && mode2 == 2) {
                            otherIdx = objIdx;
                            if (objects[spriteIdx][1] == objects[otherIdx][1]
                                    && objects[objIdx][4] == 1
                                    && (fallSpeed == 0 || fallSpeed == 1)) {
                                // When the first test passes the counter is incremented twice per
                                // pass, and the second test sees the once-incremented value.
                                // Example: 25 passes the first test and becomes 26, passes the
                                // second (26 > 25), and ends at 27. Past 75 the reset branch runs.
                                if (enemyTypes[spriteIdx]++ <= 75) {
                                    if (enemyTypes[spriteIdx]++ > 25) {
                                        if (fallSpeed == 0) {
                                            if (mode == 0) {
                                                // spriteIdx is reassigned here, so the rest of this
                                                // call works on sprite 17 or 18, not on the caller's
                                                // index. mode = 1 keeps this from running again
                                                // until the reset branch sets mode back to 0.
                                                spriteIdx = randomInRange(17, 18);
                                                mode = 1;
                                                sprites[spriteIdx][10] = 1;
                                            }
                                        } else {
                                            sprites[spriteIdx][10] = 1;
                                        }
                                    }
                                } else {
                                	
                                    // Indices 17 and 18 are cleared as a pair. Any other index
                                    // clears itself and the next slot, so spriteIdx + 1 must stay
                                    // inside both sprites and enemyTypes.
                                    if (spriteIdx != 17 && spriteIdx != 18) {
                                        sprites[spriteIdx][10] = 0;
                                        sprites[spriteIdx + 1][10] = 0;
                                        enemyTypes[spriteIdx] = 0;
                                        enemyTypes[spriteIdx + 1] = 0;
                                    } else {
                                    	
                                        sprites[17][10] = 0;
                                        sprites[18][10] = 0;
                                        sprites[spriteIdx][16] = 0;
                                    }
                                    
                                    objects[otherIdx][4] = 0;
                                    mode = 0;
                                    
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
                        // Vertical beam: the end is kept tileHeight below the start, and x slides
                        // by [15] per frame. The direction flips to +1 at bound [13] and to -1 at
                        // bound [14].
                        sprites[spriteIdx][7] = (short) (sprites[spriteIdx][5] + tileHeight);
                        sprites[spriteIdx][4] += sprites[spriteIdx][15];
                        sprites[spriteIdx][6] += sprites[spriteIdx][15];
                        if (sprites[spriteIdx][4] == sprites[spriteIdx][13]) {
                            sprites[spriteIdx][15] = 1;
                        } else if (sprites[spriteIdx][6] == sprites[spriteIdx][14]) {
                            sprites[spriteIdx][15] = -1;
                        }
                    }
                    // Cuts the beam short at the first solid tile.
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
                        // Horizontal beam: the end is kept tileSize left or right of the start, on
                        // the side it already lies, while y slides between the same bounds.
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
                // Deals 1 damage per frame while the body touches the beam and [1] is not -1.
                if (canSeeTarget(sprites[spriteIdx][4], sprites[spriteIdx][5],sprites[spriteIdx][6], sprites[spriteIdx][7])
                        && sprites[spriteIdx][1] != -1) {
                    applyDamage(1);
                    sprites[spriteIdx][2] = 1;
                } else {
                    sprites[spriteIdx][2] = 0;
                }
            } else if (sprites[otherIdx][8] == 2) {
                sprites[otherIdx][8] = 2;
            }
            break;

        case 1: // '\001'
        	int tmp = 0;
            // Counts up to at most 7, then stops.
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
        	
            // While the beam is active the state alternates 0/1 on each call. Because 50 is even,
            // wrapping the timer from 49 to 0 keeps the alternation unbroken. An inactive beam
            // shows steady state 1.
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
     * Moves hueLight by 2 per call, rising until it reaches lightMax and then falling until
     * lightMin. fade holds the direction: 0 means rising, 1 means falling.
     */
    private int nextColor() {
    	
        if (hueLight < lightMax && fade == 0) {
            hueLight += 2;
        } else if (hueLight > lightMin && fade == 1) {
            hueLight -= 2;
        }
        if (hueLight >= lightMax) {
            fade = 1;
        } else if (hueLight <= lightMin) {
            fade = 0;
        }
        // Packed as 0xRRGGBB with hueBase as red. Example: 0, 102, 100 gives 0x006664.
        return hueBase << 16 | hueSaturation << 8 | hueLight;
    
    }

    private synchronized void resetDrawBuffer() {
        bufferPos = 1023;
    }

    /**
     * Records are 5 shorts written downward from index 1023, and bufferPos points at the next free
     * slot. Nothing here resets it, so every call redraws all records queued since the last
     * resetDrawBuffer. If bufferPos drops below 0, the write throws
     * ArrayIndexOutOfBoundsException.
     */
    private synchronized void pushAndFlush(int x1, int y1, int x2, int y2, int color) {
    	
        drawBuffer[bufferPos--] = (short) x1;
        drawBuffer[bufferPos--] = (short) y1;
        drawBuffer[bufferPos--] = (short) x2;
        drawBuffer[bufferPos--] = (short) y2;
        drawBuffer[bufferPos--] = (short) color;
        
        // Replays the records from 1023 downward, so they are drawn in the order they were pushed.
        // Each record is read as x1, y1, x2, y2, kind.
        int idx = 1023;
        while (idx > bufferPos) {
        	
            short sx1 = drawBuffer[idx--];
            short sy1 = drawBuffer[idx--];
            short sx2 = drawBuffer[idx--];
            short sy2 = drawBuffer[idx--];
            int kind;
            // Kinds 0..4 draw a line in COLORS[kind], except kind 3, which takes the pulsing
            // nextColor. Kinds 5 and up draw a filled circle in COLORS[kind - 5]. Negative kinds
            // draw a rectangle in COLORS[kind + 5]. Every field is cast to short, so values must
            // fit in -32768..32767.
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
                // For circles, x1 packs the width in its high byte and the height in its low byte,
                // and x2/y2 give the point. Example: x1 = 0x1E1E is a 30 by 30 circle placed 15 px
                // up and left of (x2, y2), so it centres on that point.
                graphics.fillArc(sx2 - getTileX() - 15, sy2 - getTileY() - 15,
                        sx1 >> 8, sx1 & 0xff, 0, 360);
                
            } else if (kind < 0) {
                kind += 5;
                graphics.setColor(Actor.COLORS[kind]);
                // For rectangles, x2 and y2 are the width and height, not a second corner.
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
        
        // Ray from the sprite to a point 28 px above the player's feet, stepping 1 px. The result
        // is true when no blocking tile is found.
        if(!castRay(packed & 0xffff, py - 0, getX(), getY() - 28, 1)){
        	return true;
        }
        
        return false;

    }

    private boolean isActionAllowed(int type, int spriteIdx) {
    	
        boolean allowed = false;
        switch (type) {
        case 0: // '\0'
        case 1: // '\001'
        case 14: // '\016'
            // Types 0, 1 and 14 only set an entity value and always return false.
            setEntityValue(spriteIdx, 30);
            break;

        case 2: // '\002'
            if (sprites[spriteIdx][7] == 0) {
                allowed = true;
            }
            break;

        case 3: // '\003'
            if (sprites[spriteIdx][15] != 1) {
                allowed = true;
            }
            break;

        case 5: // '\005'
            if (sprites[spriteIdx][16] != 1) {
                allowed = true;
            }
            break;

        case 6: // '\006'
            if (sprites[spriteIdx][5] != 1) {
                allowed = true;
            }
            break;

        case 7: // '\007'
            if (sprites[spriteIdx][9] != 2) {
                allowed = true;
            }
            break;

        case 8: // '\b'
            if (sprites[spriteIdx][14] != 1) {
                allowed = true;
            }
            break;

        case 19: // '\023'
            if (sprites[spriteIdx][4] == 0) {
                allowed = true;
            }
            break;

        case 22: // '\026'
            // This case reads sprite 14 whatever spriteIdx is passed in.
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
        int h2 = getBodyHeight();
        int x = getX();
        int y = getY();
        
        int lift = 0;
        // State 11 raises the box by a full body height.
        if (state == 11) {
            y -= h1;
        }
        if (state == 27 && aiMode == 0) {
            lift = -clampDistance(27, count);
        }
        // Tests the body box, 20 px wide and getBodyHeight() tall, against the segment: left edge,
        // right edge and top edge, all shifted up by lift, plus the bottom edge without lift.
        if (segmentsIntersect(x - 10 - 0, (y + 0) - lift,x - 10 - 0, (y - h1) - lift, x1, y1, x2, y2)
                || segmentsIntersect(x + 10 - 0,(y + 0) - lift, x + 10 - 0,(y - h1) - lift, x1, y1, x2, y2)
                || segmentsIntersect(x - 10 - 0,(y + 0) - h2 - lift, x + 10 - 0,(y - h1) - lift, x1, y1, x2, y2)
                || segmentsIntersect(x - 10 - 0,(y + 0), x + 10 - 0, (y), x1,y1, x2, y2)) {
        
            hit = true;
            
        }
        
        return hit;
        
    }

    private void drawEffect(int spriteIdx, int drawX, int drawY) {
    	
        if (mode2 == 2) {
            // A counter of 0 or above 75 shows sprite 77. Values in between alternate between 55
            // and 56, showing 55 on multiples of 5.
            if (enemyTypes[spriteIdx] > 75 || enemyTypes[spriteIdx] == 0) {
            	
                renderer.drawSprite(drawX, drawY, 77, 6, 0);
                
            } else {
            	
                renderer.drawSprite(drawX, drawY, enemyTypes[spriteIdx] % 5 == 0 ? 55 : 56, 6, 0);
                
            }
            
        } else {
        	
            if (aiMode == 2 && Math.abs(drawX - getX()) < 10 && Math.abs(drawY - getY()) < 10) { // Collision detection
                // In aiMode 2, coming within 10 px on both axes deals 100 damage.
                applyDamage(100);
            }
            
            renderer.drawSprite(drawX, drawY, sprites[spriteIdx][3] == 1 ? 77 : 78, 6, 0);
        }
        
    }

    /**
     * Turns the 0..90 quadrant angle into 0..360 from the relative position of the two points,
     * where y grows downward. Example: a point straight above gives 90, and one straight left
     * gives 180.
     */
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
        
        // The major axis moves radius pixels per step and the other axis is scaled to match.
        // Example: (0,0) to (40,10) with radius 4 gives stepX = 1024 (4 px) and stepY = 256 (1
        // px).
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
                
                // hitX and hitY are still updated here, but in this mode the ray is reported as
                // unblocked.
                if (mode2 == 2 && subMode == 1) {
                    return false;
                }
                return true;
            }
        }
        return false;
        
    }

    private int getBodyHeight() {
    	
        // Listed states use a 24 px body, all others 32 px.
        if (5 != state && 6 != state && 7 != state && 22 != state
                && 69 != state && 43 != state && 44 != state && 45 != state
                && 46 != state && 49 != state && 50 != state && 62 != state
                && 63 != state) {
            return 32;
        } else {
        	
            return 24;
        }
  
    }

    /**
     * Tests which side of segment A each end of B lies on, then the reverse. A zero side value
     * means touching, and that counts as a crossing.
     */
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
        // Parallel segments, including collinear overlapping ones, are reported as not
        // intersecting.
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

    /**
     * Finds the degree 0..90 whose scaled table entry times the distance matches the horizontal
     * gap within 2 px. Entries act as ratios scaled by 10000. If nothing matches, including when
     * the points coincide, it returns 0.
     */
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

    /**
     * Bit-by-bit root starting from bit 17, so results are at most 2^18 - 1. Example: isqrt(1700)
     * = 41, since 41² = 1681 and 42² = 1764.
     */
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

    private void updatePlatform(int spriteIdx) {
    	
        short sprite[];
        
        if ((sprite = sprites[spriteIdx])[3] == 0) {
        	
            renderer.drawSprite(sprite[1],sprite[2] - 12,  74, 6, 0);
            
            if (carrying) {
            	
                renderer.persistPlayerState(1, spriteIdx);
                renderer.persistLevelStats(1, 0, 0);
                
                carrying = false;
            }
            return;
        }
       
        // [4] cycles 0..7.
        if (++sprite[4] >= 8) {
        	 sprite[4] = 0;
        }
        
        renderer.drawSprite(sprite[1],sprite[2] - 12, 73, 6, 0);
        
        // Pickup box: within 10 px horizontally, and from 54 px above to 11 px below the player's
        // y.
        if (Math.abs(sprite[1] - getX()) <= 10 && sprite[2] <= getY() + 11  && sprite[2] >= getY() - 36 - 18) {
        	 
            renderer.soundPlayer.play(4);
            // Clearing [3] sends later calls to the first branch, which persists the state once
            // and then clears carrying.
            sprite[3] = 0;
            carrying = true;
            renderer.persistHeader(1);
        }
    }

    private void setEntityY(int spriteIdx, int y) {
        // Stored as short, so values outside the short range wrap.
        sprites[spriteIdx][5] = (short) y;
    }

    private void setEntityX(int spriteIdx, int x) {
        sprites[spriteIdx][4] = (short) x;
    }

    private void setEntityMode(int spriteIdx, int mode) {
        sprites[spriteIdx][9] = (short) mode;
    }

}
