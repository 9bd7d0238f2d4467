import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Actor that owns all scene state as public fields, shared with the renderer through renderer.
 */
public final class GameScene implements Actor {

    public GameScreen renderer;
    public Graphics graphics;
    public int screenX = initialScreenX;
    public boolean paused;
    public int tick = 0;
    public int frame;
    public int level = 1;
    public int ix = 0;
    public int targetIndex = -1;
    public byte speed = 6;
    public int combo3;
    public int lastY;
    public short currentTile;
    public int gridSize = 20;
    /**
     * Sized when gridSize is still 20; later changes to gridSize do not resize the rows.
     */
    public byte[][] tileGrid = new byte[5][gridSize];
    public short cursor;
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
    public boolean locked;
    public int camX;
    public int ammo;
    public int enemyCount;
    public int[] enemyTypes = new int[20];
    public int tileSize = 128;
    public int tileHeight = 128;
    public int mode2 = 2;
    public int offsetY = 10;
    public int counter = 0;
    public int respawnTimer = 0;
    public int count = 0;
    public int strikeCount = 0;
    public int[] counters = new int[12];
    public int anchor;
    public int animState = 0;
    public int facing = 0;
    public int state = 0;
    public int aiMode = 0;
    public int subMode = 0;
    public int originX = 0;
    public int originY = 0;
    public Random random;
    /**
     * Per sprite: [0] type, [1] x, [2] y, [5] subtype read by the water test, [9] direction 0 or
     * 4.
     */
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
    /**
     * Each row needs at least 8 ints: [0] type, [1] direction flag (1 draws unmirrored, else
     * mirror 4), [2]/[3] position in 8.8, [4]/[5] velocity, [6] age, [7] sprite index.
     */
    public int[][] effects;
    public boolean debug = false;
    public int scrollBaseX;
    public int scrollBaseY;
    public byte animFrame;
    public boolean drawnThisFrame;

    private static boolean isWaterType(int type) {
        return type >= 11 && type <= 17;
    }

    private void updateAttack() {
        if (isBusy()) {
            return;
        }
        if (mode2 == 2 && subMode == 0 && activeIndex == -1) {
            return;
        }
        int onTarget = 0;
        // Muzzle point: 7 px ahead and 35 px up in state 0, otherwise 4 px ahead and 26 px up.
        // Facing 0 is +x.
        int fromX = getX() + (state == 0 ? facing == 0 ? 7 : -7 : facing == 0 ? 4 : -4);
        int fromY = getY() - (state == 0 ? 35 : 26);
        int toX;
        int toY;
        if (activeIndex > -1) {
            onTarget = 1;
            // In mode 2, hitList entries above 6 are replaced by 4 before they are used as sprite
            // indices.
            if (mode2 == 2 && hitList[pathPos] > 6) {
                hitList[pathPos] = 4;
            }
            // position is packed as y << 16 | x
            int packed = packPosition(hitList[pathPos]);
            toX = packed & 0xffff;
            toY = packed >> 16 & 0xffff;
            // Types 0, 1 and 14 aim at the body: 18 px above the base on water subtypes, 25 px
            // otherwise. Only types 6 (16 px) and 22 (30 px) get their own offsets; other types
            // keep the packed position.
            if (sprites[hitList[pathPos]][0] != 1 && sprites[hitList[pathPos]][0] != 14 && sprites[hitList[pathPos]][0] != 0) {
                if (sprites[hitList[pathPos]][0] == 6) {
                    toX = sprites[hitList[pathPos]][1];
                    toY = sprites[hitList[pathPos]][2] - 16;
                } else if (sprites[hitList[pathPos]][0] == 22) {
                    toX = sprites[hitList[pathPos]][1];
                    toY = sprites[hitList[pathPos]][2] - 30;
                }
            } else if (isWaterType(sprites[hitList[pathPos]][5])) {
                toX = sprites[hitList[pathPos]][1];
                toY = sprites[hitList[pathPos]][2] - 18;
            } else {
                toX = sprites[hitList[pathPos]][1];
                toY = sprites[hitList[pathPos]][2] - 25;
            }
        } else {
            toY = fromY + baseY;
            int dir = facing == 0 ? 1 : -1;
            toX = fromX + tileSize * dir;
            // Without a locked target the aim point is clamped to the visible tile window
            // [getTileX(), getTileX() + tileSize].
            if (relativeX(toX) < 0) {
                toX = getTileX();
            }
            if (relativeX(toX) > tileSize) {
                toX = getTileX() + tileSize;
            }
        }
        // The obstacle test runs only for free aim. A hit replaces the target with hitX/hitY.
        if (onTarget == 0 && findObstacle(fromX, fromY, toX, toY, 1)) {
            onTarget = 0;
            toX = hitX;
            toY = hitY;
        }
        int phaseOffset = animStep - 2;
        if (actionPhase == 2) {
            phaseOffset = 0;
        }
        if (mode2 == 2 && subMode == 1) {
            // Mode 2 sub-mode 1 always aims at the stored ix row.
            toY = this.ix;
        }
        switch (actionPhase) {
            case 1:
                if (1 != state && 6 != state) {
                    if (animStep > 2) {
                        animStep--;
                    }
                    if (mode2 != 2 || subMode != 1) {
                        drawTarget(toX, toY, phaseOffset);
                    }
                    drawQueued(toX, toY, fromX, fromY, 0);
                    drawQueued(toX, toY - 3, fromX, fromY, 0);
                    drawQueued(toX, toY + 3, fromX, fromY, 0);
                    return;
                }
                if (strikeCount < 2) {
                    queueEffect(7710, 360, fromX, (toY + fromY) / 2, 5);
                }
                return;
            case 2: {
                GameScene target;
                int lineX;
                int lineY;
                int lineFromX;
                int lineFromY;
                int lineMode;
                if (mode2 == 2 && subMode == 1) {
                    target = this;
                    lineX = toX;
                    lineY = toY;
                    lineFromX = fromX;
                    lineFromY = fromY;
                    lineMode = animStep % 8 < 2 ? 1 : 0;
                } else {
                    // Thick beam: the same segment is drawn at toY, toY-3 and toY+3, one band 6 px
                    // tall, redrawn every frame until the state becomes 1 or 6.
                    drawQueued(toX, toY, fromX, fromY, 0);
                    if (animStep == 1) {
                        // ammo2 and coins hold the per-step delta for phase 2. They are written
                        // only when animStep is 1.
                        ammo2 = (toX - fromX) / 1;
                        coins = (toY - fromY) / 1;
                    }
                    // progress is 2 - animStep. When animStep is 1 the step (ammo2, coins) equals
                    // the full delta, so the line ends exactly at the target; e.g. from 10 to 50
                    // gives ammo2 40 and lineX 10 + 1*40 = 50.
                    int progress = 1 - animStep + 1;
                    target = this;
                    lineX = fromX + progress * ammo2;
                    lineY = fromY + progress * coins;
                    lineFromX = fromX;
                    lineFromY = fromY;
                    lineMode = 1;
                }
                target.drawQueued(lineX, lineY, lineFromX, lineFromY, lineMode);
                animStep--;
                // The hit resolves only on the frame animStep reaches 0. Types 0, 1 and 14 get
                // value 17 on water and 22 otherwise, plus event 6 at the target in 8.8 units; all
                // other types go to applyEvent.
                if (animStep == 0) {
                    actionPhase = 0;
                    if (onTarget != 0) {
                        if (sprites[hitList[pathPos]][0] != 1 && sprites[hitList[pathPos]][0] != 14 && sprites[hitList[pathPos]][0] != 0) {
                            applyEvent(sprites[hitList[pathPos]][0], hitList[pathPos]);
                            break;
                        }
                        if (isWaterType(sprites[hitList[pathPos]][5])) {
                            setEntityValue(hitList[pathPos], 17);
                        } else {
                            setEntityValue(hitList[pathPos], 22);
                        }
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

    private boolean isGroundSprite(int index) {
        return sprites[index][5] < 19 && sprites[index][5] != 17;
    }
    private static boolean isSolidType2(int type) {
        // Unlike isCollidable, this also rejects negative types.
        return type >= 0 && type < 19 && type != 17;
    }
    private static boolean isProjectileType(int type) {
        return type >= 8 && type <= 11;
    }
    private static boolean isCollidable(int type) {
        return type < 19 && type != 17;
    }
    private boolean isNearEdge() {
        boolean ret = false;
        // True within 60 px of the left window edge while sprite direction is 0, or of the right
        // edge while it is 4.
        if((sprites[grabbed][1] - 60 < getTileX() && sprites[grabbed][9] == 0) || (sprites[grabbed][1] + 60 > getTileX() + tileSize && sprites[grabbed][9] == 4)) {
            ret = true;
        } 
        return ret;
    }
    /**
     * 1 for states 15 through 21, 0 otherwise.
     */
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
        // 15 through 22, plus the single value 76.
        return (type >= 15 && type <= 22) || type == 76;
    }

    private void runLoop() {
        if(mode2 == 2) return;
        int searching = 1;
        // For aiMode 0 this is a single pass: searching is cleared before the continue, so the
        // loop exits either way. Only animState 0 or 2 refreshes the view.
        while (searching != 0) {
            // This early return skips the hasJumped reset and the repaint below.
            if (currentTile < 61 && renderer.effectsOn == 1 && mode2 == 0) return;
            ++animState;
            if(aiMode == 0) {
                // animState cycles 0..2; state 1 is skipped while counters[5] is below 48.
                if (animState == 1 && counters[5] < 48) {
                    ++animState;
                }
                // Matches only tile 62. There the cycle toggles between 0 and 1.
                if (currentTile > 61 && currentTile < 63 && renderer.effectsOn == 1 && mode2 == 0) {
                    animState = animState > 1 ? 0 : 1;
                }
                if(animState > 2) {
                    animState = 0;
                }
                searching = 0;
                if (animState != 0 && animState != 2) {
                    continue;
                }
                refreshView();
            }
        }
        this.hasJumped = false;
        this.renderer.requestRepaint();
    }

    private void updateEffects() {
        final Random random = new Random();
        // 32 effect slots; type 0 marks a free slot. fx[2] and fx[3] are 8.8 fixed point (>> 8
        // gives pixels), and fx[6] is the age in frames.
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
                                // Runs once, when the age reaches 2: the effect drops 45 px (45 *
                                // 256 in 8.8), matching the switch to image 63.
                                fx[3] += 45 * 256;
                            }
                        }
                        // After the increment, age 4 means the hit test fires on a single frame.
                        // sprites[7][3] counts up to 4, and at the cap sprites[7][4] is set to 1.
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
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 46 + fx[6] / 1, 6, (fx[1] == 1) ? 0 : 4);
                        ++fx[6];
                        break;
                    }
                    case 17: {
                        if (fx[6] > 2) {
                            this.releaseEvent(slot);
                            break;
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 41 + fx[6] / 1, 6, (fx[1] == 1) ? 0 : 4);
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
                            this.renderer.drawSprite(fx[2] >> 8, (fx[3] >> 8) - 12, 0 + fx[6] / 2, 6, 0);
                            ++fx[6];
                        }
                        // Damage is checked at age 6, the frame after the last image. Images run
                        // 0,0,1,1,2,2.
                        if (fx[6] == 6 && this.overlapsPlayer(fx[2] >> 8, fx[3] >> 8, 19, 30)) {
                            this.applyDamage(30);
                            break;
                        }
                        break;
                    }
                    case 24:
                    case 26: {
                        // Type 24 plays each image for 3 frames and lasts 16 frames (ages 0 to
                        // 15). Type 26 plays one frame per image and lasts 6.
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
                        // Step length in 8.8: 1792 is 7 px per frame in mode 2 sub-mode 0,
                        // otherwise 3840 is 15 px. The heading comes from the sprite in fx[7].
                        fx[2] += this.getTileAngle((this.mode2 == 2 && this.subMode == 0) ? 1792 : 3840, this.sprites[fx[7]][6]);
                        fx[3] += this.getTileOffsetY((this.mode2 == 2 && this.subMode == 0) ? 1792 : 3840, this.sprites[fx[7]][6]);
                        if (this.checkLane(fx[2] >> 8, fx[3] >> 8)) {
                            this.releaseEvent(slot);
                            if (this.mode2 == 2 && this.subMode == 1 && this.state == 0) {
                                this.animFrame = 0;
                                this.drawnThisFrame = true;
                            }
                        }
                        else {
                            this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 14, 6, 0);
                        }
                        if (!this.isBlockedAt(fx[2] + fx[4] / 8 >> 8, fx[3] >> 8)) {
                            fx[2] += fx[4] / 8;
                            break;
                        }
                        // 512 is 2 px in 8.8, so the impact event spawns just above the blocked
                        // point.
                        this.enqueueEvent(6, this.facing, fx[2], fx[3] - 512, 0, 0, 0);
                        this.releaseEvent(slot);
                        break;
                    }
                    case 1: {
                        // The direction sign is applied for this frame only. The abs below
                        // restores the magnitude, so between frames fx[4] stays non-negative.
                        fx[4] = (fx[1] == 0) ? fx[4] : -fx[4];
                        final int trailOffset = (fx[1] == 0) ? 10 : -10;
                        if (fx[6] > 1) {
                            this.renderer.drawSprite(fx[2] - (fx[4] - (trailOffset << 8)) >> 8, fx[3] >> 8, 24, 6, 0);
                        }
                        this.renderer.drawSprite(fx[2] >> 8, fx[3] >> 8, 23, 6, 0);
                        ++fx[6];
                        // The move is split into abs(fx[4] >> 8) / 8 + 1 substeps of fx[4] / 8
                        // each, so hits and walls are tested along the path; e.g. 16 px per frame
                        // gives 3 substeps of 2 px.
                        for (int step = 0; step <= abs(fx[4] >> 8) / 8; ++step) {
                            if (this.activeSprite > -1) {
                                int dist = this.sprites[this.activeSprite][1] - this.scrollBaseX;
                                int slope = this.sprites[this.activeSprite][2] - this.scrollBaseY << 8 / dist;
                                int reaction = abs(slope) < 4 ? 11 : slope > 1 ? 12 : 13;
                                if (this.sprites[this.activeSprite][0] != 1 && this.sprites[this.activeSprite][0] != 14
                                        && this.sprites[this.activeSprite][0] != 0) {
                                    if (this.mode2 == 2 && this.subMode == 0) {
                                        if (this.sprites[this.activeSprite][0] == 5
                                                && this.sprites[this.activeSprite][10] == 1 && this.facing == 0
                                                && this.state == 5 && this.activeSprite == 18) {
                                            this.applyEvent(this.sprites[this.activeSprite][0], this.activeSprite);
                                            // slot runs up to 31 while enemyTypes holds 20
                                            // entries, so only slots below 18 clear an entry.
                                            if (slot < 18) {
                                                this.enemyTypes[slot] = 0;
                                            }
                                        } else if (this.sprites[this.activeSprite][0] == 5
                                                && this.sprites[this.activeSprite][10] == 1 && this.facing == 4
                                                && this.state == 0 && this.activeSprite == 17) {
                                            this.applyEvent(this.sprites[this.activeSprite][0], this.activeSprite);
                                            if (slot < 18) {
                                                this.enemyTypes[slot] = 0;
                                            }
                                        }
                                    } else {
                                        this.applyEvent(this.sprites[this.activeSprite][0], this.activeSprite);
                                    }
                                } else if ((this.facing == 0 && this.sprites[this.activeSprite][9] == 4 && dist > 0
                                        || this.facing == 4 && this.sprites[this.activeSprite][9] == 0 && dist < 0)
                                        && this.sprites[this.activeSprite][12] == 0 && this.state != 69
                                        && this.state != 5) {
                                    this.setEntityValue(this.activeSprite, reaction);
                                } else if (isWaterType(this.sprites[this.activeSprite][5])) {
                                    if (isGroundSprite(this.activeSprite)) {
                                        this.setEntityValue(this.activeSprite, 17);
                                    }
                                } else if (isGroundSprite(this.activeSprite)
                                        && (this.facing == 4 && dist < 0 || this.facing == 0 && dist > 0)) {
                                    this.setEntityValue(this.activeSprite, 22);
                                }
                            }
                            if (this.isBlockedAt(fx[2] + fx[4] / 8 >> 8, fx[3] >> 8)) {
                                hasJumped = false;
                                enqueueEvent(6, facing, fx[2], fx[3], 0, 0, 0);
                                this.releaseEvent(slot);
                                // This break leaves only the substep loop, so the abs restore and
                                // the bounds checks below still run.
                                break;
                            }
                            fx[2] += fx[4] / 8;
                        }
                        fx[4] = abs(fx[4]);
                        int x = fx[2] >> 8;
                        int y = fx[3] >> 8;
                        // A projectile leaving the view window, 0..tileSize wide and 0..tileHeight
                        // tall, is released.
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
    
    /**
     * Inclusive: up to 10 px apart horizontally and 60 px vertically.
     */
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
     * True only when mode2 is 1.
     */
    private boolean isFinalStage() {
        boolean ret = false;
        switch (mode2) {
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
        // comboCount/bonusCount act as the goal point. Mode 1 accepts a 40 px box around it and
        // sets debug. Otherwise x starts 16 px left and y must not pass below bonusCount.
        if (getX() >= comboCount - 20 && getX() < comboCount + 20 && getY() > bonusCount - 20 && getY() <= bonusCount + 20 && mode2 == 1) {
            debug = true;
            ret = true;
        } else if (getX() >= comboCount - 16 && getX() < comboCount + 20 && getY() > bonusCount - 20 && getY() <= bonusCount) {
            ret = true;
        }
        return ret;
    }

    public final void refreshDoors() {
        for (int index = 0; index < sprites.length; index++) {
            if (sprites[index][0] == 26) {
                int packed = packPosition(index);
                int y = packed >> 16 & 0xffff;
                int x = packed & 0xffff;
                // Window bounds are inclusive on both ends.
                if (x >= originX && x <= originX + tileSize && y >= originY && y <= originY + tileHeight) {
                    updateDoors(index);
                }
            }
        }
    }

    /**
     * Indices reset to -1 first, so results from a previous frame never survive. The state 70 and
     * null checks return after that reset.
     */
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
            // Off-window sprites are skipped, except type 19, type 2, flag 12 equal to 6, and
            // every sprite in mode 2 sub-mode 0.
            if (type == 19 || (this.mode2 == 2 && this.subMode == 0) || this.sprites[i][12] == 6 || type == 2 || (x >= this.originX && x <= this.originX + this.tileSize && y >= this.originY && y <= this.originY + this.tileHeight)) {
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
                        this.updateTarget(i);
                        break;
                    }
                    case 3: {
                        this.updateMovingSprite(i);
                        break;
                    }
                    case 5: {
                        this.updateEntity(i);
                        break;
                    }
                    case 6: {
                        this.tickState(i);
                        break;
                    }
                    case 7: {
                        this.moveSprite(i);
                        break;
                    }
                    case 8: {
                        this.updateShooter(i);
                        break;
                    }
                    case 9: {
                        this.updateWalker(i);
                        break;
                    }
                    case 10: {
                        this.updatePath(i);
                        break;
                    }
                    case 13: {
                        this.markVisibleCell(i);
                        break;
                    }
                    case 16: {
                        this.updatePlatform(i);
                        break;
                    }
                    case 18: {
                        // At most one type 18 interaction succeeds per frame.
                        if (!interacted && this.tryInteract(i)) {
                            interacted = true;
                            break;
                        }
                        break;
                    }
                    case 19: {
                        if (this.mode2 == 2 && this.subMode == 0) {
                            this.updateCollectible(i);
                            break;
                        }
                        break;
                    }
                    case 20: {
                        if (this.mode2 == 2 && this.subMode == 0) {
                            this.animateDrop(i);
                            break;
                        }
                        break;
                    }
                    case 21: {
                        if (this.mode2 == 2) {
                            this.showExit(i);
                            break;
                        }
                        break;
                    }
                    case 22: {
                        if (this.mode2 == 2 && this.subMode == 0) {
                            this.updateShooter2(i);
                            break;
                        }
                        break;
                    }
                    case 25: {
                        this.animateSprite(i);
                        break;
                    }
                    case 26: {
                        this.updateDoors(i);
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
        currentTile = spr[3];
        
        // tileGrid is indexed [mode2][sprite index], so mode2 must be 0..4 and index below the row
        // length. A set cell blocks repeat use. Tile 79 never interacts.
        if(tileGrid[mode2][index] == 0 && (aiMode == 0 || aiMode == 1)) {
            if (this.getX() > spr[1] - 10 && this.getX() < spr[1] + 10
                    && this.facing == 0 && this.getY() - 30 < spr[2]
                            &&this.getY() + 30 > spr[2]) {
                if(currentTile != 79) {
                    this.cursor = (short)index;
                    currentTile = spr[3];
                    // With effectsOn 0 the cell is marked used; with effectsOn 1 screen 24 opens
                    // instead.
                    if(renderer.effectsOn == 0) {
                        tileGrid[mode2][cursor] = 1;
                    }
                    if(renderer.effectsOn == 1) {
                        renderer.setScreen(24);
                    }
                    return true;
                }
            } else if (this.getX() > spr[1] - 10 && this.getX() < spr[1] + 10
                    && this.facing == 4 && this.getY() - 30 < spr[2]
                            && this.getY() + 30 > spr[2] && currentTile != 79) {
                    if(renderer.effectsOn == 0) {
                        tileGrid[mode2][index] = 1;
                    }
                    if(renderer.effectsOn == 1) {
                        renderer.setScreen(24);
                    }
                    currentTile = spr[3];
                    this.cursor = (short)index;
                    return true;
            }
        }
        return false;
    }

    private int getTileHeight(int value, int i1, int i2) {
        int i3 = i2;
        // Variant 7 shares the tables of variant 4; -1 in either key means no frame and yields 0.
        if(i2 == 7) i3 = 4;
        if(i3 == -1 || value == -1) return 0;
        // The frame index is clamped to the last frame. For an empty frame list the count is -1,
        // so the check below returns 0.
        if(i1 > getFrameCount(value, i3)) i1 = getFrameCount(value, i3);
        if(i1 == -1) return 0;
        return frames[i3][value][i1];

    }
    private int getTileOffset(int value, int i1, int i2) {
        int i3 = i2;
        if(i2 == 7) i3 = 4;
        if(i3 == -1 || value == -1) return 0;
        if(i1 > getFrameCount(value, i3)) i1 = getFrameCount(value, i3);
        if(i1 == -1) return 0;
        return altFrames[i3][value][i1];
    }
    /**
     * Any combination not listed returns 0, e.g. type 27 with aiMode 0 and variant 9 or more.
     */
    private int clampDistance(int type, int variant) {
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
    private int getFrameCount(int value, int i1) {
        int i2 = i1;
        if(i1 == 7) {
            i2 = 4;
        }
        if(i2 == -1 || value == -1) return 0;
        // Returns the last valid index, not the length; an empty array gives -1.
        return frames[i2][value].length - 1;
    
    }
    
    private short randomInRange(int a, int b) {
            // nextInt() % n lies in -(n-1)..n-1 for n = b + 1 - a, so a must not equal b + 1,
            // which would divide by zero. The sum is cast to short.
            return (short)((abs(random.nextInt() % (b + 1 - a))) + a);
    }
}
