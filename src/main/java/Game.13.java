import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
    static int[] cellSlots;
    static final int scaleFactor = 65536 / (unitScale * 2);
    static byte[] levelData;
    static byte[] levelData2;
    static byte[] cellKinds;
    public static int[] scoreTable;
    static byte[] mapBytes;
    static short[] objectData;
    static short[] moverCosts;
    static short[] triggerData;
    static short[] animTimes;
    static int[] colorTable;
    static int pendingCount;
    static int gameState;
    static int frameTick;
    static byte renderMode;
    static boolean paused = false;
    static String message;
    static int offsetX, offsetY;
    static Graphics screenGraphics = null;
    static byte[] keyStates;
    static long frameTime;
    static short[][] cellData3;
    static Animation[] sprites = new Animation[25];
    static int animTick4;
    static int splashTick, splashPhase, splashFade;
    static Ship player = null;
    static byte tileSetVariant;
    static boolean aimMode;
    private static long lastFrameTime;
    static int activeSlot = -1;
    static short[][] eventTables4;
    static boolean directMode;
    static String infoText;
    static int textOffset;
    static int viewX, viewY;
    static int spawnX, spawnY, spawnWidth, spawnHeight;
    static final Ship[] actorLists = new Ship[5];
    static Animation mapDecoder;
    static int tileWidth, tileHeight;
    static byte[] activeSlots;
    static int mapColumns, mapRows, mapPixelWidth, mapHeight;
    private static Image backBuffer2;
    static Graphics backBuffer;
    static int lastCameraX, lastCameraY, prevFocusX, prevFocusY;
    static int cacheFlag = 1, renderModeNext = 1;
    // cached tile ids of the 16x17 wrapped back buffer, -2 when dirty
    static int[][] tileCache = (int[][])null;
    public static int viewportX = 0, viewportY = 12, viewportW = 132, viewportH = 150;
    static int scaleX, scaleY;
    static int[] boundsBuf = new int[4];
    static int cameraBaseX, cameraBaseY, cameraX2, cameraY2;
    private static int targetCameraX;
    private static int targetCameraY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static byte cameraMode;
    private static int pendingScene = -1;
    private static int pendingSubScene = -1;
    private static int waitCounter;
    static Ship fallbackUnit;

    static final void refreshViewport()
    {
        if (directMode) {
            drawTiles();
            return;
        }
        // A change of cacheFlag forces a rebuild, and the -1 reset makes the code below redraw the
        // whole region too.
        if (cacheFlag != renderModeNext) {
            lastCameraX = -1;
            lastCameraY = -1;
            rebuildBackBuffer();
            renderModeNext = cacheFlag;
        }
        if (cacheFlag == 22) {
            return;
        }
        int i7 = cameraBaseX, j7 = cameraBaseY;
        int k7 = i7 / 10;
        int l7 = j7 / 10;
        int i8 = prevFocusX / 10;
        int j8 = prevFocusY / 10;
        // lastCameraX/Y hold tile indices while prevFocusX/Y hold pixels. Staying inside the same
        // tile needs no redraw, but the pixel focus must still follow.
        if (k7 == lastCameraX && l7 == lastCameraY)
        {
            prevFocusX = i7;
            prevFocusY = j7;
            return;
        }
        // A full 16x17 redraw happens on the first frame after a reset (both -1), or when the
        // camera has moved a whole buffer width or height in tiles, since no cached cell can be
        // reused then.
        if (lastCameraX == -1 && lastCameraY == -1 || Math.abs(k7 - i8) >= 16 || Math.abs(l7 - j8) >= 17)
        {
            redrawRegion(k7, l7, k7 + 16, l7 + 17);
        } else
        {
            // Otherwise only the strips the move exposed are redrawn: one column range, then one
            // row range. Example: moving right from pixel 95 to 107 gives i8 = 9, k7 = 10, k8 = 9,
            // i9 = 10, k9 = 25, l10 = 26, so only column 25 is repainted.
            int k8 = i7 >= prevFocusX ? i8 : k7;
            int l8 = j7 >= prevFocusY ? j8 : l7;
            int i9 = (k7 + i8) - k8;
            int j9 = (l7 + j8) - l8;
            int k9 = prevFocusX < i7 ? k8 + 16 : k8;
            int l10 = k9 - k8 + i9;
            // If the bounds coincide, the range would be empty even though the pixel position
            // moved, so it is widened by one column on the side the camera moved toward.
            if (k9 == l10)
            {
                if (i7 > prevFocusX)
                    k9--;
                else
                if (i7 < prevFocusX)
                    l10++;
            }
            int l9 = prevFocusY <= j7 ? j9 : l8;
            redrawRegion(k9, l9, l10, l9 + 17);
            int i10 = i9;
            int i11 = k8 + 16;
            int j11 = prevFocusY < j7 ? l8 + 17 : l8;
            int k11 = prevFocusY < j7 ? j9 + 17 : j9;
            // Same widening for the row range.
            if (j11 == k11)
            {
                if (j7 > prevFocusY)
                    j11--;
                else
                if (j7 < prevFocusY)
                    k11++;
            }
            redrawRegion(i10, j11, i11, k11);
        }
        lastCameraX = k7;
        lastCameraY = l7;
        prevFocusX = i7;
        prevFocusY = j7;
    }

    static final void invalidateRegion(int i, int j, int k, int l)
    {
        if (tileCache == null) {
            return;
        }
        // Pixel coordinates become wrapped tile cells. Indexes still out of range after the wrap
        // are dropped by the catch.
        int i1 = i / 10;
        int j1 = j / 10;
        int k1 = (k + 10 - 1) / 10;
        int l1 = (l + 10 - 1) / 10;
        for (int i2 = i1; i2 < i1 + k1; i2++)
            for (int j2 = j1; j2 < j1 + l1; j2++)
                try {
                    tileCache[(j2 + 17) % 17][(i2 + 16) % 16] = -2;
                }
                catch (final Exception _ex) {
                }
    }

    static final void drawTile(int i, int j)
    {
        int i1;
        if (i < mapColumns * tileWidth && i >= 0 && j < mapRows * tileHeight && j >= 0) {
            i1 = tilePixelAt(i, j);
        } else {
            i1 = -1;
        }
        // The low 16 bits are the frame and the high bits are the transform flags passed to
        // paintFrame. -1 marks a cell outside the map.
        int j1 = i1 & 0xffff;
        int k1 = i1 >> 16;
        int l1 = i * 10, i2 = j * 10;
        int j2, k2;
        if (!directMode) {
            // The back buffer wraps every 16 columns and 17 rows of 10 pixel tiles, so a given
            // tile always lands in the same buffer cell.
            j2 = i % 16 * 10;
            k2 = j % 17 * 10;
        } else {
            j2 = l1 - (viewX + cameraBaseX);
            k2 = i2 - (viewY + cameraBaseY);
        }
        int k3 = l1 - j2;
        int l = i2 - k2;
        boolean flag = false;
        if (tileCache == null) {
            tileCache = new int[17][];
            for (int i1_ = 0; i1_ < 17; i1_++) {
                tileCache[i1_] = new int[16];
                for (int j1_ = 0; j1_ < 16; j1_++) {
                    tileCache[i1_][j1_] = -2;
                }
            }
        }
        // The cell is marked dirty before the search so it can never be found as its own copy
        // source while it still holds the old tile.
        tileCache[k2 / 10][j2 / 10] = -2;
        if (!directMode) {
            // Any cell already holding the same packed tile value is copied with copyArea instead
            // of painting the frame again. Cells marked -2 never match.
            for (int i3 = 0; i3 < 17 && !flag; i3++) {
                for (int i1_ = 0; i1_ < 16; i1_++) {
                    if (tileCache[i3][i1_] == i1) {
                        backBuffer.copyArea(i1_ * 10, i3 * 10, 10, 10, j2, k2, 0);
                        flag = true;
                        break;
                    }
                }
            }
        }
        tileCache[k2 / 10][j2 / 10] = i1;
        if (!flag) {
            if (i1 == -1) {
                backBuffer.setColor(0xbbbbdd);
                backBuffer.fillRect(j2, k2, 10, 10);
            } else {
                // With transform bit 1 the frame is drawn from one tile further right, and with
                // bit 2 from one tile further down.
                if ((k1 & 1) != 0) {
                    j2 += 10;
                }
                if ((k1 & 2) != 0) {
                    k2 += 10;
                }
                mapDecoder.paintFrame(backBuffer, j1, j2, k2, k1);
            }
        }
        if (cellData3 == null) {
            return;
        }
        short ai[][] = cellData3;
        int k4 = tileIndexAt(l1 << 8, i2 << 8);
        int l4 = activeSlots[k4] & 0x1f;
        if (ai[l4] == null) {
            return;
        }
        Animation animation = sprites[tileSetVariant != 0 ? 16 : 15];
        int i5 = tileXToPixel(k4);
        int j5 = tileYToPixel(k4);
        // k3 and l convert world pixels to back buffer pixels, so this clip covers just this cell.
        backBuffer.setClip(l1 - k3, i2 - l, 10, 10);
        // Overlay entries are groups of five shorts: x, y, module, transform and a tile filter. A
        // negative filter applies the entry to every tile of this kind; any other value applies it
        // only to that tile index.
        for (int k5 = 0; k5 < ai[l4].length; k5 += 5) {
            if (ai[l4][k5 + 4] >= 0 && ai[l4][k5 + 4] != k4)
                continue;
            int l5 = ai[l4][k5 + 0] + i5;
            int i6 = ai[l4][k5 + 1] + j5;
            short word3 = ai[l4][k5 + 2];
            short word4 = ai[l4][k5 + 3];
            byte byte0 = animation.widths[word3];
            byte byte1 = animation.heights[word3];
            if (l5 >= l1 + 10 || l5 + byte0 <= l1 || i6 >= i2 + 10 || i6 + byte1 <= i2)
                continue;
            // A cell that received an overlay piece is marked dirty, so later tiles never copy its
            // extra pixels as a plain tile.
            tileCache[(i2 - l) / 10][(l1 - k3) / 10] = -2;
            animation.paintModule(backBuffer, word3, l5 - k3, i6 - l, word4);
        }
        // Restores the full 160x170 clip that the wrapped drawing code expects.
        backBuffer.setClip(0, 0, 160, 170);
    }

    static final void drawBackground(Graphics g)
    {
        // The wrapped buffer is shown in four pieces. Example: cameraBaseX = 50 gives i1 = 50, i =
        // 110 and j = 50, so buffer column 50 lands at screen x 0 and buffer column 0 at screen x
        // 110.
        int i1 = cameraBaseX % 160;
        int j1 = cameraBaseY % 170;
        int i = 160 - i1;
        int j = 160 - i;
        int k = 170 - j1;
        int l = 170 - k;
        drawClippedImage(0, 12, i, k, -i1, 12 - j1);
        drawClippedImage(i, 12, j, k, i, 12 - j1);
        drawClippedImage(0, 12 + k, i, l, -i1, 12 + k);
        drawClippedImage(i, 12 + k, j, l, i, 12 + k);
        g.setClip(0, 12, 132, 150);
    }

    private static final void drawClippedImage(int i, int j, int k, int l, int i1, int j1)
    {
        if (i < viewportX)
        {
            // Intersects the rectangle with the viewport; the whole image is then drawn under that
            // clip at its own offset.
            k = k - viewportX + i;
            i = viewportX;
        }
        if (j < viewportY)
        {
            l = l - viewportY + j;
            j = viewportY;
        }
        if (i + k > viewportX + viewportW)
            k = (viewportX + viewportW) - i;
        if (j + l > viewportY + viewportH)
            l = (viewportY + viewportH) - j;
        if (k <= 0 || l <= 0)
        {
            return;
        } else
        {
            screenGraphics.setClip(i, j, k, l);
            screenGraphics.drawImage(backBuffer2, i1, j1, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    static final void drawTileMap(Graphics g)
    {
        int i = 160 / tileWidth;
        // scaleX and scaleY are 8.8 factors, so 256 keeps the tile size. With 10 pixel tiles the
        // sheet holds 16 per row, so ti 20 is read from (40, 10).
        int dx = scaleX * tileWidth >> 8;
        int dy = scaleY * tileHeight >> 8;
        for (int c = 0; c < mapColumns; c++)
            for (int r = 0; r < mapRows; r++) {
                int ti = activeSlots[c + r * mapColumns] & 0x1f;
                g.drawRegion(backBuffer2, ti % i * tileWidth,
                        ti / i * tileHeight, dx, dy,
                        0, offsetX + c * dx,
                        offsetY + r * dy, Graphics.TOP | Graphics.LEFT);
            }

    }

    static final void drawWrappedSprite(Animation a, int itemIndex, int frameIndex,
            int worldX, int worldY, int transform)
    {
        a.fillFrameBounds(boundsBuf, itemIndex, frameIndex, worldX, worldY, transform, 0, 0);
        // The buffer is aligned to tile boundaries, so the camera is rounded down to a multiple of
        // 10 pixels before the wrap origin is found.
        int camTileX = cameraBaseX / 10 * 10;
        int camTileY = cameraBaseY / 10 * 10;
        int left = (boundsBuf[0] >> 8) - camTileX;
        int top = (boundsBuf[1] >> 8) - camTileY;
        int sx = (worldX >> 8) - camTileX;
        int sy = (worldY >> 8) - camTileY;
        int ox = camTileX % 160, oy = camTileY % 170;
        int drawX = sx + ox, drawY = sy + oy;
        int right = left + (boundsBuf[2] - boundsBuf[0] >> 8);
        int bottom = top + (boundsBuf[3] - boundsBuf[1] >> 8);
        // panW and panH are the distances from the wrap origin to the buffer's right and bottom
        // edges. A sprite crossing them is painted again, shifted by 160 or 170, in each piece it
        // reaches.
        int panW = 160 - ox, panH = 170 - oy;
        if (left < panW && top < panH) {
            backBuffer.setClip(ox, oy, panW, panH);
            // Each touched piece is invalidated so the tile cache never reuses cells that carry
            // sprite pixels.
            invalidateRegion(ox, oy, panW, panH);
            a.paintSequence(backBuffer, itemIndex, frameIndex, drawX, drawY, transform, 0, 0);
        }
        if (right > panW && top < panH) {
            backBuffer.setClip(0, oy, ox, panH);
            invalidateRegion(0, oy, ox, panH);
            a.paintSequence(backBuffer, itemIndex, frameIndex, drawX - 160, drawY, transform, 0, 0);
        }
        if (right > panW && bottom > panH) {
            backBuffer.setClip(0, 0, ox, oy);
            invalidateRegion(0, 0, ox, oy);
            a.paintSequence(backBuffer, itemIndex, frameIndex, drawX - 160, drawY - 170, transform, 0, 0);
        }
        if (left < panW && bottom > panH) {
            backBuffer.setClip(ox, 0, panW, oy);
            invalidateRegion(ox, 0, panW, oy);
            a.paintSequence(backBuffer, itemIndex, frameIndex, drawX, drawY - 170, transform, 0, 0);
        }
        backBuffer.setClip(0, 0, 160, 170);
    }

    static final void drawWrappedLines(int x1, int y1, int x2, int y2, int count, int color)
    {
        int camTileX2 = cameraBaseX / 10 * 10;
        int camTileY2 = cameraBaseY / 10 * 10;
        int lx = (x1 >> 8) - camTileX2, ly = (y1 >> 8) - camTileY2;
        int ox = camTileX2 % 160, oy = camTileY2 % 170;
        int sx1 = lx + ox, sy1 = ly + oy;
        int sx2 = sx1 + (x2 - x1 >> 8), sy2 = sy1 + (y2 - y1 >> 8);
        backBuffer.setColor(color);
        backBuffer.setClip(ox, oy, 160 - ox, 170 - oy);
        invalidateRegion(ox, oy, 160 - ox, 170 - oy);
        // count lines are drawn, each one pixel right and half a pixel down from the previous,
        // then repeated across the wrap seams.
        for (int k = 0; k < count; k++) {
            backBuffer.drawLine(sx1 + k, sy1 + k / 2, sx2 + k, sy2 + k / 2);
        }
        if (sx1 > 160 - ox || sx2 > 160 - ox) {
            backBuffer.setClip(0, oy, ox, 170 - oy);
            invalidateRegion(0, oy, ox, 170 - oy);
            for (int k = 0; k < count; k++) {
                backBuffer.drawLine(sx1 + k - 160, sy1 + k / 2, sx2 + k - 160, sy2 + k / 2);
            }
            if (sy1 > 170 - oy || sy2 > 170 - oy) {
                backBuffer.setClip(0, 0, ox, oy);
                invalidateRegion(0, 0, ox, oy);
                for (int k = 0; k < count; k++) {
                    backBuffer.drawLine(sx1 + k - 160, sy1 + k / 2 - 170, sx2 + k - 160, sy2 + k / 2 - 170);
                }
            }
        }
        if (sy1 > 170 - oy || sy2 > 170 - oy) {
            backBuffer.setClip(ox, 0, 160 - ox, oy);
            invalidateRegion(ox, 0, 160 - ox, oy);
            for (int k = 0; k < count; k++) {
                backBuffer.drawLine(sx1 + k, sy1 + k / 2 - 170, sx2 + k, sy2 + k / 2 - 170);
            }
        }
        backBuffer.setClip(0, 0, 160, 170);
    }

    // 33792 x 38400 is the 132x150 view in 8.8 fixed point
    public static final boolean isInsideMap(int x, int y)
    {
        return x < cameraX2 + 33792 && y < cameraY2 + 38400 && x > cameraX2 && y > cameraY2;
    }

    public static final boolean isOnScreen(Ship lb)
    {
        int rooLeft = (lb.posX - lb.stats[2]) - cameraX2;
        int rooTop = (lb.posY - lb.stats[3]) - cameraY2;
        return (!directMode && rooLeft > -lb.stats[4] && rooTop > -lb.stats[5] && rooLeft < 33792 && rooTop < 38400)
            || (directMode && rooLeft > spawnX - lb.stats[4] && rooTop > spawnY - lb.stats[5] && rooLeft < spawnX + spawnWidth && rooTop < spawnY + spawnHeight);
    }

    private static final void setCameraPosition(int i, int j)
    {
        // The upper bound is (mapPixelWidth - 133) << 8 because << binds looser than -. Example: a
        // 400 pixel wide map caps cameraX2 at 267 << 8 = 68352.
        cameraX2 = Math.min(Math.max(0, i), mapPixelWidth - 132 - 1 << 8);
        cameraY2 = Math.min(Math.max(0, j), mapHeight - 150 - 1 << 8);
        cameraBaseX = cameraX2 >> 8;
        cameraBaseY = cameraY2 >> 8;
        targetCameraX = cameraX2;
        targetCameraY = cameraY2;
        cameraVelX = 0;
        cameraVelY = 0;
        // A jump breaks the incremental redraw, so -1 forces a full one. Gamestate 6 skips the
        // redraw.
        lastCameraX = -1;
        lastCameraY = -1;
        if (gameState != 6) {
            refreshViewport();
        }
    }

    // 16896 and 19200 are half of the 132x150 view in 8.8 fixed point
    private static final void computeCameraTarget()
    {
        if (cameraMode == 3 || cameraMode == 2) {
            return;
        }
        if (cameraMode == 0 && (player.flags & 8) == 0
             && player.velX == 0 && player.velY == 0) {
            cameraVelX = 0;
            cameraVelY = 0;
            return;
        }
        int speedFactor;
        if ((fallbackUnit.flags & 3) == 3) {
            speedFactor = fallbackUnit.speed * 16 / 10 * 20 / Ship.speedLimits[0][6];
        } else {
            speedFactor = 10;
        }
        cameraVelX = (fallbackUnit.velX >> 8) * 10 / 16;
        cameraVelY = (fallbackUnit.velY >> 8) * 10 / 16;
        // For the player, no lead is added within 200 time units after lastFrameTime.
        if (fallbackUnit == player && frameTime - lastFrameTime >= 0L && frameTime - lastFrameTime < 200L) {
            speedFactor = 0;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        int cos = lookupTable(256 - (fallbackUnit.state[1]) * 16);
        int sin = lookupInverseTable(256 - (fallbackUnit.state[1]) * 16);
        int offX = 0, offY = 0;
        if (cos != 0) {
            // 2560 is 10 pixels in 8.8, a fixed look-ahead in the sign of each direction
            // component.
            offX = (cos >= 0 ? 1 : -1) * 2560;
        }
        if (sin != 0) {
            offY = (sin >= 0 ? 1 : -1) * 2560;
        }
        targetCameraX = offX + fallbackUnit.getCenterX() - 16896 + (((speedFactor * 10) / 16) * 132 * cos / 50);
        targetCameraY = offY + fallbackUnit.getCenterY() - 19200 + (((speedFactor * 10) / 16) * 150 * sin / 50);
    }

    static final void centerCameraOn(Ship lb)
    {
        int sx = lb.getCenterX();
        int sy = lb.getCenterY();
        int px = player.posX;
        int py = player.posY;
        targetCameraX = (sx + px) / 2 - 16896;
        targetCameraY = (sy + py) / 2 - 19200;
        targetCameraX = Math.min(targetCameraX, px + 33792 - 2560);
        targetCameraY = Math.min(targetCameraY, py + 38400 - 2560);
        targetCameraX = Math.max(targetCameraX, px - 33792 + 2560);
        targetCameraY = Math.max(targetCameraY, py - 38400 + 2560);
        cameraVelX = 0;
        cameraVelY = 0;
    }

    private static final void moveCamera()
    {
        // 768 is 3 pixels in 8.8. Within that distance on both axes the camera stops, and a
        // scripted pan (mode 2) is marked arrived as mode 3.
        if (Math.abs(cameraX2 - targetCameraX) < 768 && Math.abs(cameraY2 - targetCameraY) < 768)
        {
            cameraVelX = 0;
            cameraVelY = 0;
            refreshViewport();
            if (cameraMode == 2) {
                cameraMode = 3;
            }
            return;
        }
        if (cameraMode == 0 && (player.flags & 8) == 0
             && player.velX == 0 && player.velY == 0
             && lastCameraX != -1 && lastCameraY != -1)
        {
            return;
        }
        int prevCamX = cameraX2;
        int prevCamY = cameraY2;
        cameraX2 += cameraVelX * 80;
        cameraY2 += cameraVelY * 80;
        if (cameraMode == 2) {
            // When the next step would overshoot, the velocity drops to the remaining distance /
            // 160, so the following step of vel * 80 covers half of it.
            if (Math.abs(cameraX2 - targetCameraX) <= Math.abs(cameraVelX * 80)) {
                cameraVelX = (targetCameraX - cameraX2) / 160;
            }
            if (Math.abs(cameraY2 - targetCameraY) <= Math.abs(cameraVelY * 80)) {
                cameraVelY = (targetCameraY - cameraY2) / 160;
            }
        } else {
            // Eases by 80/900 of the remaining distance per call; 9000 units away gives a step of
            // 800.
            cameraX2 += (targetCameraX - cameraX2) * 80 / 900;
            cameraY2 += (targetCameraY - cameraY2) * 80 / 900;
        }
        cameraX2 = Math.max(0, cameraX2);
        cameraY2 = Math.max(0, cameraY2);
        cameraX2 = Math.min(cameraX2, mapPixelWidth - 132 - 1 << 8);
        cameraY2 = Math.min(cameraY2, mapHeight - 150 - 1 << 8);
        if ((player.flags & 8) != 0) {
            if (player.velY == 0
                 && cameraY2 - player.getCenterY() < -100) {
                cameraVelY = 0;
                cameraY2 = prevCamY;
            }
            if (player.velX == 0
                 && cameraX2 - player.getCenterX() < -100) {
                cameraVelX = 0;
                cameraX2 = prevCamX;
            }
        }
        // The absolute-value tests are true when the player center leaves the 132x150 view (0 <
        // center - camera < 33792 horizontally) while that center is inside the map; the move is
        // then undone.
        if (cameraMode == 0 && aimMode
             && (Math.abs(cameraX2 - player.getCenterX() + 16896) > 16896
                  && player.getCenterX() > 0 && player.getCenterX() < mapPixelWidth
                  || Math.abs(cameraY2 - player.getCenterY() + 19200) > 19200
                      && player.getCenterY() > 0 && player.getCenterY() < mapHeight)) {
            cameraVelX = 0;
            cameraVelY = 0;
            cameraX2 = prevCamX;
            cameraY2 = prevCamY;
        }
        cameraBaseX = cameraX2 >> 8;
        cameraBaseY = cameraY2 >> 8;
        refreshViewport();
    }

    private static final boolean stepScript2()
    {
        short word0[] = eventTables4[pendingScene];
        // The skip key snaps the camera back to the player and moves the index past the table,
        // which ends the script.
        if (keyStates[13] < 0)
        {
            cameraMode = 0;
            fallbackUnit = player;
            targetCameraX = fallbackUnit.getCenterX() - 16896;
            targetCameraY = fallbackUnit.getCenterY() - 19200;
            cameraVelX = 0;
            cameraVelY = 0;
            setCameraPosition(targetCameraX, targetCameraY);
            pendingSubScene = word0.length;
            return true;
        }
        if (pendingSubScene >= word0.length)
        {
            cameraMode = 0;
            fallbackUnit = player;
            return true;
        }
        if (cameraMode == 2)
            return false;
        // Each table entry is [length, opcode, args...]. word0[i] counts the words after it, so
        // the next entry starts at i + word0[i] + 1.
        switch (word0[pendingSubScene + 1])
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            setCameraPosition(targetCameraX, targetCameraY);
            cameraMode = 3;
            break;

        case 6: // '\006'
            if (fallbackUnit == null)
                return true;
            computeCameraTarget();
            if (word0[pendingSubScene + 2] > 0)
            {
                // waitCounter is set to the argument times 1000 and drops by 80 per call, so an
                // argument of 2 waits 25 calls.
                waitCounter -= 80;
                if (waitCounter > 0)
                    return false;
            } else
            if (fallbackUnit.state[2] != -1)
                return false;
            break;

        case 7: // '\007'
            waitCounter -= 80;
            if (waitCounter > 0)
                return false;
            break;

        // Shrinking window: while waitCounter * 3 < 80, the clip narrows around the center of the
        // 132x112 area at y 32. Example: waitCounter 10 gives an 83x70 clip at (24, 53).
        case 8: // '\b'
            waitCounter++;
            if (waitCounter * 3 < 80)
            {
                int j = 132 - 132 * waitCounter * 3 / 80;
                int k = 112 - 112 * waitCounter * 3 / 80;
                int j1 = 0 + (132 - j) / 2;
                int j2 = 32 + (112 - k) / 2;
                screenGraphics.setClip(0, 32, 132, 112);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 32, 132, 112);
                screenGraphics.setClip(j1, j2, j, k);
                return false;
            }
            break;

        case 9: // '\t'
            return false;

        default:
            break;
        }
        return advanceScript();
    }

    private static final boolean advanceScript()
    {
        short word0[] = eventTables4[pendingScene];
        // A negative index means the script has not started yet, so it begins at entry 0.
        if (pendingSubScene < 0)
            pendingSubScene = 0;
        else
            pendingSubScene += word0[pendingSubScene] + 1;
        if (pendingSubScene >= word0.length)
        {
            cameraMode = 0;
            fallbackUnit = player;
            return true;
        }
        switch (word0[pendingSubScene + 1])
        {
        case 3: // '\003'
        case 5: // '\005'
            // Falls through, so pans (3, 5) share the target code of 0 and 2. Mode 2 makes
            // moveCamera pan instead of ease.
            cameraMode = 2;

        case 0: // '\0'
        case 2: // '\002'
            // 2 and 5 follow the player. 0 and 3 search the actor list chosen by the argument for
            // a unit with flag 0x800 whose lastTarget matches the next argument.
            if (word0[pendingSubScene + 1] == 5 || word0[pendingSubScene + 1] == 2)
            {
                fallbackUnit = player;
            } else
            {
                int i = -1;
                if (word0[pendingSubScene + 2] == 0)
                    i = 2;
                else
                if (word0[pendingSubScene + 2] == 1)
                    i = 3;
                else
                if (word0[pendingSubScene + 2] == 2)
                    i = 0;
                Ship lb;
                for (lb = actorLists[i];
                lb != null && ((lb.flags & 0x800) == 0 || lb.lastTarget != word0[pendingSubScene + 3]);
                lb = lb.next);
                fallbackUnit = lb;
            }
            targetCameraX = fallbackUnit.getCenterX() - 16896;
            targetCameraY = fallbackUnit.getCenterY() - 19200;
            break;

        case 4: // '\004'
            // Falls through into opcode 1's target code.
            cameraMode = 2;

        case 1: // '\001'
            if (word0[pendingSubScene + 2] == 3)
            {
                targetCameraX = getScreenX(word0[pendingSubScene + 4], word0[pendingSubScene + 3]) + (getTileWidth(word0[pendingSubScene + 4], word0[pendingSubScene + 3]) / 2 << 8);
                targetCameraY = getTileOffset(word0[pendingSubScene + 4], word0[pendingSubScene + 3]) + (getTileHeight(word0[pendingSubScene + 4], word0[pendingSubScene + 3]) / 2 << 8);
            } else
            if (word0[pendingSubScene + 2] == 4)
            {
                int tileIdx = (int)word0[pendingSubScene + 4];
                int objIdx = activeSlots[tileIdx] & 0x1f;
                int nodeIdx = (int)word0[pendingSubScene + 3];
                targetCameraX = Ship.getNodeX(objIdx, nodeIdx) + (tileXToPixel(tileIdx) << 8);
                targetCameraY = Ship.getNodeY(objIdx, nodeIdx) + (tileYToPixel(tileIdx) << 8);
            }
            targetCameraX -= 16896;
            targetCameraY -= 19200;
            break;
        case 6: // '\006'
            if(word0[pendingSubScene + 2] > 0)
                waitCounter = word0[pendingSubScene + 2] * 1000;
            else
                waitCounter = -1;
            cameraMode = 1;
            break;

        case 7: // '\007'
            waitCounter = word0[pendingSubScene + 2] * 1000;
            break;

        case 8: // '\b'
            waitCounter = 0;
            break;

        case 9: // '\t'
            animTick4 = 0;
            infoText = getText(word0[pendingSubScene + 2]);
            textOffset = 0;
            activeSlot = word0[pendingSubScene + 3];
            break;
        }
        targetCameraX = Math.max(0, targetCameraX);
        targetCameraY = Math.max(0, targetCameraY);
        targetCameraX = Math.min(targetCameraX, mapPixelWidth - 132 - 1 << 8);
        targetCameraY = Math.min(targetCameraY, mapHeight - 150 - 1 << 8);
        // Wait, transition and text steps leave the camera velocity unchanged.
        if (word0[pendingSubScene + 1] == 7 || word0[pendingSubScene + 1] == 8 || word0[pendingSubScene + 1] == 9)
            return false;
        if (cameraMode == 2)
        {
            // A pan covers its distance in 100 calls of vel * 80, but moves at least 32 per call,
            // which is 10 pixels a step. Example: 64000 units away gives 8, raised to 32.
            cameraVelX = (targetCameraX - cameraX2) / 8000;
            cameraVelY = (targetCameraY - cameraY2) / 8000;
            if (Math.abs(cameraVelX * 80) < 2560)
                if (cameraVelX < 0)
                    cameraVelX = -32;
                else
                    cameraVelX = 32;
            if (Math.abs(cameraVelY * 80) < 2560)
                if (cameraVelY < 0)
                    cameraVelY = -32;
                else
                    cameraVelY = 32;
        } else
        {
            cameraVelX = 0;
            cameraVelY = 0;
        }
        return false;
    }
}
