import javax.microedition.lcdui.Graphics;

public final class GameScene implements Actor {
    public GameScreen screen;
    public Graphics graphics;
    public int phase = 0;
    public int frameIndex;
    public int level = 1;
    public int ix = 0;
    public byte challengeType = 6;
    public int combo3;
    public int damage = 0;
    public int bonus = 0;
    public int bonus2 = 0;
    public int enemyCount;
    public int tileSize = 128;
    public int tileHeight = 128;
    public int mode2 = 2;
    public int offsetX = 0;
    public int offsetY = 10;
    public int[] counters = new int[12];
    public int[][] grid = new int[3][6];
    public int anchor;
    public int combo2 = 0;
    public int facing = 0;
    public int aiMode = 0;
    public int originX = 0;
    public int originY = 0;
    // columns 1 and 2 hold a sprite's position, column 9 its direction
    public short[][] sprites;
    public int grabbed;

    private void setEntityValue(int index, int value) {
        sprites[index][5] = (short) value;
        sprites[index][3] = 0;
    }

    private void steer() {
        int dir = (facing == 0) ? 1 : -1;
        // Steps up when the spot 36 above the feet just ahead is clear but the one 8 above is
        // blocked. offsetY is shifted right 8 bits first, so 2560 gives 10.
        if (!isBlockedAt(getX() + dir + combo2, (offsetY >> 8) - 36)
                && isBlockedAt(getX() + dir + combo2, (offsetY >> 8) - 8)) {
            // Capped at 10 steps so the loop ends even if the head never comes clear.
            for (int i = 0; i < 10 && !isBlockedAt(getX(), getY() - 10); i++)
                addXOffset(dir);
            // Lifts by at most 37 single units until the spot just above is free.
            for (int i = 0; i <= 36 && isBlockedAt(getX(), getY() - 1); i++)
                addYOffset(-1);
            handleKey(27);
            return;
        }
        // Sends key 9 only when there is headroom overhead. In aiMode 1 the spot ahead must also
        // be clear.
        if (!(aiMode == 1 && isBlockedAt(getX() + dir + combo2, getY() - 36))
                && !isBlockedAt(getX(), getY() - 36)) {
            handleKey(9);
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
            // A sprite whose direction is 4 is scanned toward smaller x.
            int sign = (sprites[grabbed][9] == 4) ? -1 : 1;
            // Scans in steps of 7 and gives up once past 60, that is after nine steps at 63.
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
            screen.scrollMapTo(getTileX(), getTileY());
            for (int index = 0;  index < sprites.length; index++) {
                short type = sprites[index][0];
                if (type == 0 || type == 1 || type == 14) {
                    int pos = packPosition(index);
                    // The packed value holds y in the upper 16 bits and x in the lower 16, so 5 *
                    // 65536 + 3 gives y 5 and x 3.
                    int y = pos >> 16 & 65535;
                    int x = pos & 65535;
                    // The window runs from one tile before the origin to two tiles past it. With
                    // tileSize 128 and originX 256, x may be 128 to 512.
                    if (x >= originX - tileSize && x <= originX + 2 * tileSize
                            && y >= originY - tileHeight && y <= originY + 2 * tileHeight
                            && hasHit(index))
                        sprites[index][12] = -1;
                }
            }
            bonus2 = 0;
            return;
        }
        // Does nothing while the camera stays on the same tile.
        if (getTileX() != originX || getTileY() != originY) {
            originX = getTileX();
            originY = getTileY();
            screen.scrollMapTo(getTileX(), getTileY());
            bonus2 = 0;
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
}
