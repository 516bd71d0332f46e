import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int speedDivisor = 100;
    static int[] cellSlots;
    /**
     * Static fields initialise in text order, so baseScale is already 100 here: 65536 / 200 = 327
     * after integer division.
     */
    static final int STEP_SIZE = 65536 / (speedDivisor * 2);
    static byte[] extraData;
    static byte[] tileData;
    static byte[] levelData2;
    static byte[] cellKinds;
    public static int[] scoreTable;
    static byte[] tileData2;
    static short[] collisionData;
    static short[] moverCosts;
    static short[] scriptData;
    static short[] triggerData;
    static short[] animFlags;
    static byte[] textData;
    static int[] colorTable;
    public static short coins;
    static byte[] soundFlags;
    static short[] shortValues;
    static int levelIndex;
    static boolean firstRun = true;
    static int cameraLeft;
    static int menuId;
    static int returnState;
    static byte screenState;
    static Graphics gfx = null;
    static byte[] keyStates;
    static long frameTick2 = 0L;
    static short[][] itemPoints;
    static byte[][] cellLayers;
    static byte[][] roomTiles;
    static byte[] levelConfig;
    static final String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    static Animation[] sprites = new Animation[25];
    static int moveCount;
    static int transitionTicks = 0;
    public static Graphics pendingGraphics;
    static boolean levelStartSound = false;
    static Ship player = null;
    static byte levelId;
    static byte pendingAction;
    static byte spawnRoom;
    static int hitCount;
    private static int comboCount;
    static boolean scriptPaused;
    static int currentLevel;
    static Animation font;
    public static int dirtyFlags;
    static boolean hasCheckpoint;
    static short[][] eventTables3;
    static int activeSlot2 = -1;
    static int cameraTargetX;
    static int cameraTargetY;
    static int frameWidth;
    static int frameHeight;
    static int dirMask;
    static int prevTargetX;
    static int prevTargetY;
    static int prevFrameWidth;
    static int prevFrameHeight;
    static boolean bonusUnlocked;
    static boolean battleMode;
    static boolean hideOption;
    static int chapter;
    static byte waveIndex;
    static int timer;
    static int messageTimer;
    static int moveProgress;
    static Ship escortShip;
    static int dealCount;
    static final Ship[] escorts = new Ship[3];
    public static byte[] codeBytes = new byte[3];
    static String hintText;
    static String itemName;
    static int hintTimer;
    static String messageText = "";
    static int answerScript;
    static int bonus;
    static int extraIndex;
    // two bits of state per script block
    private static final byte[] bitmap = new byte[15];
    private static final byte[] aliveSlots = new byte[4];
    static int mapScrollX;
    static int mapScrollY;
    static int bufferWidth;
    static int bufferHeight;
    static int reloadTimer;
    static int mode;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int inputDx;
    static int inputDy;
    static byte gaugeValue;
    static byte gaugeScale;
    static byte gaugeStep;
    static short fallThreshold;
    static short minCharge;
    static boolean ending;
    static Image mapFrame;
    static Ship focusActor;
    static final int[] pixelBuffer = new int[1];
    static final Ship[] ships2 = new Ship[5];
    public static int countdownTimer;
    public static int phase;
    private static int startDelay;
    static byte[] indexTable1;
    private static Image backBuffer2;
    static Graphics backBuffer;
    static int lastCameraX;
    static int lastCameraY;
    static int cameraBaseX;
    static int cameraBaseY;
    static int cameraX2;
    static int cameraY2;

    private static final void runActiveBlock() {
        if (bonus == 0) {
            short[] block = eventTables3[activeSlot2];
            if (activeSlot2 == answerScript && answerScript != 0) {
                // State is packed two bits per entry, four entries per byte, with 30 entries per
                // level. Example: level 1, entry 1 gives bit 31, byte 7, shift 6; the mask clears
                // both bits before 2 is OR-ed in.
                int bit = 1 + extraIndex * 30;
                int index = bit / 4;
                bitmap[index] &= ~(3 << bit % 4 * 2);
                bitmap[index] |= 2 << bit % 4 * 2;
            }
            int bit = activeSlot2 + extraIndex * 30;
            int index = bit / 4;
            bitmap[index] &= ~(3 << bit % 4 * 2);
            bitmap[index] |= 2 << bit % 4 * 2;
            // scriptState is set non-zero before the opcodes run, so neither runActiveBlock nor
            // endLevel can start again until it returns to 0. Opcode 0 may leave it at its
            // argument.
            bonus = 1;
            refresh(1);
            // index is 0 only when the packed bit is below 4, so with activeBlock 0 this holds
            // only on level 0. Each level's record in levelData is 11 bytes, with the column at +5
            // and the row at +6.
            if (activeSlot2 == 0 && index == 0) {
                pendingAction = levelConfig[levelId * 11 + 6];
                spawnRoom = levelConfig[levelId * 11 + 5];
            }
            activeSlot2 = -1;
            itemName = "";
            int unusedCounter = 0;
            short step;
            // each entry: length, opcode, arguments
            for (int pos = 0; pos < block.length; pos += step) {
                // The length counts the opcode and its arguments but not itself, because pos has
                // already moved past it. Example: entry {2, 2, 9} is opcode 2 with argument 9, and
                // the next entry starts three shorts later.
                step = block[pos];
                pos++;
                switch (block[pos]) {
                    case 0:
                        setVariable(6, block[pos + 1]);
                        bonus = block[pos + 1];
                        break;
                    case 2:
                        setVariable(block[pos + 1], 1);
                        break;
                    case 3:
                        {
                            // Opcodes 3 and 4 take an absolute entry number, without the per-level
                            // offset of 30.
                            short blockBit = block[pos + 1];
                            bitmap[blockBit / 4] &= ~(3 << blockBit % 4 * 2);
                            bitmap[blockBit / 4] |= 1 << blockBit % 4 * 2;
                            break;
                        }
                    case 4:
                        {
                            short blockBit = block[pos + 1];
                            bitmap[blockBit / 4] &= ~(3 << blockBit % 4 * 2);
                            break;
                        }
                    case 5:
                        aliveSlots[block[pos + 1]] = 1;
                        updateArea(currentLevel, tileAt(player.x, player.y));
                        break;
                    case 6:
                        comboCount = 0;
                        hitCount = 0;
                        dirtyFlags |= 0x10;
                        break;
                    case 7:
                        hasCheckpoint = block[pos + 1] > 0;
                        break;
                    default:
                        break;
                }
            }
            timer = 5000;
            resetAfterScript();
        }
    }

    static final void abortScript() {
        if (bonus == 0) {
            // -1 blocks further scripts and repeated calls, since both entry points require 0.
            bonus = -1;
            levelStartSound = true;
            timer = 5000;
            hintText = "";
            messageText = "";
            itemName = "";
            hintTimer = 0;
            resetAfterScript();
        }
    }

    private static final void resetAfterScript() {
        // Only lists 0 to 3 are scanned; list 4 keeps any 0x800 marks.
        for (int list = 0; list < 4; list++) {
            for (Ship actor = ships2[list]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0) {
                    actor.flags &= ~0x800;
                    actor.markerId = -1;
                }
            }
        }
        escortShip = null;
        messageTimer = -1;
        bonusUnlocked = false;
        moveCount = 0;
        if (!battleMode) {
            countdownTimer = 6;
            phase = 3;
            startDelay = levelData2[hitCount];
        }
        if (hideOption) {
            // isLocked must be cleared first because setViewport branches on it. Only the unlocked
            // branch restores the normal clip and graphics.
            hideOption = false;
            setupView(0, 0, 0, 0, 0, 0, 0, 0);
            // 16640 = 65 << 8 and 13312 = 52 << 8, half of the 130 x 104 play area in 8.8 fixed
            // point, so the player lands in its centre.
            centerCamera(player.x - 16640, player.y - 13312);
            checkCollisions(player);
        }
        dirtyFlags = 255;
    }

    private static final void setCameraFromTile(int tileIdx, int frame) {
        // The old target is kept and cameraStep restarts so the camera can move from it.
        prevTargetX = cameraTargetX;
        prevTargetY = cameraTargetY;
        prevFrameWidth = frameWidth;
        prevFrameHeight = frameHeight;
        moveProgress = 0;
        cameraTargetX = tileXPos(tileIdx, frame);
        cameraTargetY = getTileOffset(tileIdx, frame);
        frameWidth = getTileWidth(tileIdx, frame);
        frameHeight = getTileHeight(tileIdx, frame);
        // Each frame holds four shorts: x offset, y offset, packed sprite id and flag bits, and
        // mode. The low 5 bits of frameIndex pick one of 32 rows.
        dirMask = itemPoints[indexTable1[tileIdx] & 0x1f][frame * 4 + 3] & 0xff;
        // After masking the value is 0 to 255. 255 stays as the no-direction marker; others become
        // direction codes, e.g. 3 becomes 12.
        if (dirMask != 255 && dirMask != -1) {
            dirMask <<= 2;
        }
    }

    private static final void setCameraFromBlock() {
        prevTargetX = cameraTargetX;
        prevTargetY = cameraTargetY;
        prevFrameWidth = frameWidth;
        prevFrameHeight = frameHeight;
        moveProgress = 0;
        frameWidth = 40;
        frameHeight = 40;
        byte posByte = cellLayers[chapter][waveIndex + 2];
        byte typeByte = cellLayers[chapter][waveIndex + 1];
        // 5120 = 20 << 8, half of the 40-pixel cursor, so the box is centred on the cell.
        cameraTargetX = Ship.cellToX(posByte, typeByte) - 5120;
        cameraTargetY = Ship.cellToY(posByte, typeByte) - 5120;
        dirMask = -1;
        // Entries are three bytes long; the next entry decides the direction, with a horizontal
        // move taking priority.
        if (waveIndex + 3 < cellLayers[chapter].length) {
            byte nextPos = cellLayers[chapter][waveIndex + 3 + 2];
            byte nextType = cellLayers[chapter][waveIndex + 3 + 1];
            int dx = Ship.cellToX(nextPos, nextType) - 5120 - cameraTargetX > 0 ? 1 : (Ship.cellToX(nextPos, nextType) - 5120 - cameraTargetX == 0 ? 0 : -1);
            int dy = Ship.cellToY(nextPos, nextType) - 5120 - cameraTargetY > 0 ? 1 : (Ship.cellToY(nextPos, nextType) - 5120 - cameraTargetY == 0 ? 0 : -1);
            if (dx == 1) {
                dirMask = 0;
            } else if (dx == -1) {
                dirMask = 8;
            } else if (dy == -1) {
                dirMask = 4;
            } else if (dy == 1) {
                dirMask = 12;
            }
        }
    }

    static final int tileXPos(int tileIdx, int frame) {
        return (itemPoints[indexTable1[tileIdx] & 0x1f][frame * 4] << 8) + (tileToPixelX(tileIdx) << 8);
    }

    static final int getTileOffset(int tileIdx, int frame) {
        return (itemPoints[indexTable1[tileIdx] & 0x1f][frame * 4 + 1] << 8) + (tileYToPixel(tileIdx) << 8);
    }

    static final int getTileWidth(int tileIdx, int frame) {
        return itemPoints[indexTable1[tileIdx] & 0x1f][frame * 4 + 2] & 0xff;
    }

    static final int getTileHeight(int tileIdx, int frame) {
        return (itemPoints[indexTable1[tileIdx] & 0x1f][frame * 4 + 2] >> 8) & 0xff;
    }

    private static final void updateCameraTarget() {
        if (escortShip != null) {
            cameraTargetX = escortShip.centerX();
            cameraTargetY = escortShip.centerY();
            frameWidth = escortShip.params[4] >> 8;
            frameHeight = escortShip.params[5] >> 8;
            // params[4] and [5] are sizes in 8.8 fixed point; subtracting half moves the centre to
            // the top-left corner.
            cameraTargetX -= escortShip.params[4] / 2;
            cameraTargetY -= escortShip.params[5] / 2;
        }
    }

    private static final void checkCollisions(Ship actor) {
        Ship right = ships2[3];
        while (right != null) {
            // next is read before releaseEntity, so the walk does not depend on right's link after
            // it is released. A player hit is released as well.
            Ship next = right.next;
            if (actor != right && actor.intersects(right)) {
                if(right == player){
                   player.handleEvent(2, null);
                   if(SoundPlayer.currentIndex == 20 || SoundPlayer.currentIndex == 19){
                       flushSound();
                   }
                }
                removeUnit(3, right);
            }
            right = next;
        }
    }

    public static final void removeFromSlots(Ship a) {
        int len = dealCount;
        for (int i = 0; i < len; i++) {
            if (a == escorts[i]) {
                // Later slots shift down to keep entries packed in 0 to activeCount - 1.
                for (int j = i + 1; j < len; j++) {
                    escorts[j - 1] = escorts[j];
                }
                len--;
                dealCount--;
                escorts[len] = null;
            }
        }
    }

    public static final void tickItems() {
        for (int i = 0; i < dealCount; i++) {
            if (escorts[i] != null) {
                removeUnit(2, escorts[i]);
                // The same index is read again after each release. The loop ends only if releasing
                // shrinks activeCount or empties the slot.
                i--;
            }
        }
    }

    public static final void updateItemCharges() {
        if(battleMode){
            return ;
        }
        int len = 3;
        for (int i = 0; i < len; i++) {
            if(escorts[i] != null){
                // All three slots are always written, and empty ones store 0.
                codeBytes[i] = (byte) escorts[i].params[0];
            }else{
                codeBytes[i] = 0;
            }
        }
    }

    public static final void spawnItem(int value) {
        Ship actor = allocActor(2);
        // Offsets spread by slot: count 0 at +0,+0, count 1 at +0,+2, count 2 at +2,+0 (pixels).
        actor.init((byte) 8, (player.x >> 8) + dealCount / 2 * 2, (player.y >> 8) + dealCount % 2 * 2, sprites[2],
                0, (byte) 1, 1, 1792, 32767, 35, -1);
        actor.setDirection(0);
        actor.params[0] = (short) value;
        actor.status[3] = 3;
        actor.bind((byte) 2, player);
        actor.flags |= 0x800000;
        // Precondition: activeCount < 3; a fourth spawn overruns activeSlots.
        escorts[dealCount] = actor;
        dealCount++;
    }

    static final void setupView(int windowX, int windowY, int width, int height, int lifeBase, int lifeStep,
            int damage, int minHp) {
        mapScrollX = windowX;
        mapScrollY = windowY;
        bufferWidth = width;
        bufferHeight = height;
        viewX = windowX << 8;
        viewY = windowY << 8;
        viewWidth = width << 8;
        viewHeight = height << 8;
        // Both start from lifeBase so a lost boost can refill currentLife from hintScale.
        gaugeValue = gaugeScale = (byte) lifeBase;
        gaugeStep = (byte) lifeStep;
        fallThreshold = (short) damage;
        minCharge = (short) minHp;
        scriptPaused = false;
        mode = 0;
        reloadTimer = 0;
        if (hideOption) {
            int[] ovRgb = new int[width * height];
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, width, height);
            backBuffer.setColor(0xffff00);
            invalidateRegion(0, 0, width, height);
            backBuffer.fillArc(0, 0, width, height, 0, 360);
            // getDisplayColor gives the colour the device actually stores for yellow. On screens
            // with fewer colour bits, a comparison against the raw 0xFFFF00 would match no pixel.
            int colorMarker = backBuffer.getDisplayColor(0xffff00);
            backBuffer2.getRGB(ovRgb, 0, width, 0, 0, width, height);
            // The locked overlay is built by colour matching: pixels read back at the device's
            // rendering of the yellow disc become 0x00FFFFFF, whose alpha byte is zero, so with
            // processAlpha true they are transparent. The black pixels keep the alpha from getRGB,
            // leaving a mask with a round hole.
            for (int i = 0; i < width * height; i++) {
                if ((ovRgb[i] & 0xffffff) == colorMarker) {
                    ovRgb[i] = 0xffffff;
                }
            }
            mapFrame = Image.createRGBImage(ovRgb, width, height, true);
            gfx.setClip(0, 0, 130, 116);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 130, 130);
        } else {
            invalidateRegion(0, 0, 150, 130);
            mapFrame = null;
            if (pendingGraphics != null) {
                gfx = pendingGraphics;
                pendingGraphics = null;
            }
            // This clip leaves a 12-pixel strip at the top, the same 12 added to the arrow origin
            // in drawActorMarkers.
            gfx.setClip(0, 12, 130, 104);
            transitionTicks = 10;
        }
        // -1 matches no cell, since drawTileGrid never draws negative cells.
        lastCameraX = lastCameraY = -1;
    }

    static final void drawTiles() {
        int cellX = (mapScrollX + cameraBaseX) / 10;
        int cellY = (mapScrollY + cameraBaseY) / 10;
        // Two extra cells cover partly visible cells at both edges. Example: screenW 60 gives 7
        // cells.
        int tileCount = (bufferWidth - 1) / 10 + 2;
        if (!hideOption) {
            // When unlocked, tiles go into a buffer that wraps every 15 x 13 cells (150 x 130 px),
            // the region setViewport marks dirty.
            invalidateRegion(cellX % 15 * 10, cellY % 13 * 10, tileCount * 10, tileCount * 10);
        } else {
            invalidateRegion(cellX * 10 - (mapScrollX + cameraBaseX), cellY * 10 - (mapScrollY + cameraBaseY), tileCount * 10,
                    tileCount * 10);
        }
        for (int tx = cellX; tx < cellX + tileCount; tx++) {
            for (int ty = cellY; ty < cellY + tileCount; ty++) {
                if (tx >= 0 && ty >= 0) {
                    drawTile(tx, ty);
                }
            }
        }
    }

    static final void drawOffscreenMarkers(boolean bool, int sw) {
        int left = 0;
        int right = 0;
        int up = 0;
        int down = 0;
        int arrowLen = 0;
        for (int i = 2; i <= 3; i++) {
            for (Ship ai = ships2[i]; ai != null; ai = ai.next) {
                if ((ai.flags & 0x800) == 2048 && ai != player) {
                    int px = ai.centerX();
                    int py = ai.centerY();
                    int x2 = cameraX2 + viewX + viewWidth / 2;
                    int y2 = cameraY2 + viewY + viewHeight / 2;
                    int rx = (px - x2) >> 8;
                    int ry = (py - y2) >> 8;
                    int x3 = bufferWidth / 2 + rx;
                    int y3 = bufferHeight / 2 + ry;
                    int hw = bufferWidth / 2;
                    int hh = bufferHeight / 2;
                    // rx*rx + ry*ry <= hw*hh tests against a circle of radius sqrt(hw*hh) pixels
                    // around the view centre. Near actors with 0x1000 clear get a sprite; far ones
                    // inside the 390 x 312 world box get an arrow.
                    if (!bool && rx * rx + ry * ry <= hw * hh && (ai.flags & 0x1800) == 2048) {
                        if (ending) {
                            invalidateRegion(x3 - 10, y3 - 10 + (mode >> 8) - 10, 20, 20);
                            sprites[1].paintSequence(backBuffer, 3, 0, x3, y3 - 10 + (mode >> 8), 0, 0, 0);
                        }
                    } else if (bool && rx * rx + ry * ry > hw * hh && px > cameraX2 && px < cameraX2 + 99840
                            && py > cameraY2 && py < cameraY2 + 79872) {
                        int j2 = sw;
                        if (ending && (ai.flags & 0x1800) == 2048) {
                            drawDirectionMarker(rx, ry, 0 + mapScrollX / 3 + hw, mapScrollY / 3 + hh + 12, j2, hw, hh, 7,
                                    -1, true);
                        }
                    }
                }
            }
        }
    }

    static final void drawDirectionMarker(int x, int y, int px, int py, int color, int size, int orthLen, int shieldLen,
            int markerScale, boolean restoreColor) {
        // Precondition: x and y are not both zero, or dx divides by zero. The caller's strict
        // greater-than test guarantees this. xn and yn are the direction scaled so their absolute
        // sum is about 100.
        int dx = Math.abs(x) + Math.abs(y);
        int yn = 100 * y / dx;
        int xn = 100 * x / dx;
        int normSum;
        if ((normSum = Math.abs(xn) + Math.abs(yn)) == 0) {
            normSum = 1;
        }
        // perpX and perpY are a 0 or 1 pixel offset; each line is drawn twice to make it thicker.
        int perpX = (Math.abs(yn) * 2 - 1) / (normSum + 1);
        int perpY = Math.abs(xn) * 2 / (normSum + 1);
        int d = xn * Math.abs(xn);
        int e = yn * Math.abs(yn);
        int sqSum;
        if ((sqSum = Math.abs(d) + Math.abs(e)) == 0) {
            sqSum = 1;
        }
        int k = 100 * xn * normSum / (sqSum + 1);
        int m = 100 * yn * normSum / (sqSum + 1);
        int n = k + 100 * xn / normSum;
        int o = m + 100 * yn / normSum;
        int p = n / 2;
        int q = o / 2;
        if (restoreColor) {
            gfx.setColor(color);
            for (int s = -(shieldLen - 1); s < shieldLen; s++) {
                int t = shieldLen - 1 - Math.abs(s);
                int x0 = px + (-(q * s) / 2 + p * (size + 5)) / 100;
                int y0 = py + (p * s / 2 + q * (orthLen + 5)) / 100;
                int x1 = px + (-(q * s) / 2 + p * (size + 5 + t)) / 100;
                int y1 = py + (p * s / 2 + q * (orthLen + 5 + t)) / 100;
                gfx.drawLine(x0 + perpX, y0 + perpY, x1 + perpX, y1 + perpY);
                gfx.drawLine(x0, y0, x1, y1);
            }
            // Masking with 0xFEFEFE before the shift keeps each channel's low bit from spilling
            // into the next. Example: 0xFF8040 becomes 0x7F4020.
            gfx.setColor((color & 0xfefefe) >> 1);
        } else {
            gfx.setColor(0);
        }
        int leftX = px + (-(q * -shieldLen) / 2 + p * (size + 5)) / 100;
        int leftY = py + (p * -shieldLen / 2 + q * (orthLen + 5)) / 100;
        int rightX = px + (-(q * shieldLen) / 2 + p * (size + 5)) / 100;
        int rightY = py + (p * shieldLen / 2 + q * (orthLen + 5)) / 100;
        int tipX = px + p * (size + 5 + (shieldLen + 1)) / 100;
        int tipY = py + q * (orthLen + 5 + (shieldLen + 1)) / 100;
        gfx.drawLine(tipX, tipY, leftX, leftY);
        gfx.drawLine(tipX, tipY, rightX, rightY);
        gfx.drawLine(tipX + perpX, tipY + perpY, leftX + perpX, leftY + perpY);
        gfx.drawLine(tipX + perpX, tipY + perpY, rightX + perpX, rightY + perpY);
        // Without a fill, the head is drawn black and then in colour one pixel up and to the left,
        // giving a shadow.
        if (!restoreColor) {
            gfx.setColor(color);
            tipX--;
            tipY--;
            leftX--;
            leftY--;
            rightX--;
            rightY--;
            gfx.drawLine(tipX, tipY, leftX, leftY);
            gfx.drawLine(tipX, tipY, rightX, rightY);
            gfx.drawLine(tipX + perpX, tipY + perpY, leftX + perpX, leftY + perpY);
            gfx.drawLine(tipX + perpX, tipY + perpY, rightX + perpX, rightY + perpY);
        }
        if (markerScale != -1) {
            int flag = 0;
            // The flag values are the lcdui anchor constants, so the label sits on the side of the
            // tip away from the arrow.
            if (xn == 0) {
                flag |= 1;
            } else if (xn < 0) {
                flag |= 8;
            } else {
                flag |= 4;
            }
            if (yn == 0) {
                flag |= 2;
            } else if (yn < 0) {
                flag |= 32;
            } else {
                flag |= 16;
            }
            font.drawText(gfx, new StringBuffer().append("").append(markerScale).toString(),
                    tipX, tipY, flag);
        }
    }

    static final void updateCamera() {
        viewX += inputDx * 80;
        viewY += inputDy * 80;
        // The view is clamped so battleX + 3 * battleWidth stays below 99840 (390 px << 8).
        // Example: width 40 allows battleX up to 69119.
        if (viewX < 0) {
            viewX = 0;
        } else if (viewX + viewWidth * 3 >= 39 * 256 * 10) {
            viewX = 39 * 256 * 10 - viewWidth * 3 - 1;
        }
        if (viewY < 0) {
            viewY = 0;
        } else if (viewY + viewHeight * 3 >= 39 * 256 * 8) {
            viewY = 39 * 256 * 8 - viewHeight * 3 - 1;
        }
        // enemyCount is a vertical offset and attackCooldown2 its velocity, pulled down by 3 each
        // tick. Below 3840 (15 px) the velocity is also damped by two fifths.
        if (reloadTimer > 0 || mode > 0) {
            mode += reloadTimer * 80;
            reloadTimer -= 3;
            if (mode < 768 * 5) {
                reloadTimer -= reloadTimer * 2 / 5;
            }
        } else if (mode < 0) {
            mode = reloadTimer = 0;
        }
        int j2 = lookupInverseTable((int) (frameTick2 & 0xffffL) * 10);
        int k2 = lookupTable((int) (frameTick2 & 0xffffL) * 15);
        j2 /= 2;
        k2 /= 2;
        // The wobble is halved again while the view is being moved.
        if (inputDx != 0 || inputDy != 0) {
            j2 /= 2;
            k2 /= 2;
        }
        viewX += j2;
        viewY += k2;
        mapScrollX = viewX >> 8;
        // Shift binds looser than minus, so the offset is subtracted before converting to pixels.
        mapScrollY = viewY - mode >> 8;
    }

    static final void updatePlayer() {
        // Depth also rises while below minHitPoints, even when not boosting.
        if (scriptPaused || player.depth < minCharge) {
            player.depth += 80;
        }
        int vecDir = -1;
        byte vecLen = 0;
        // The first pressed key in this order wins, so straight directions beat diagonals. The
        // codes 0, 8, 4 and 12 match setCameraFromBlock.
        if (keyStates[7] > 0) {
            vecDir = 0;
            vecLen = keyStates[7];
        } else if (keyStates[5] > 0) {
            vecDir = 8;
            vecLen = keyStates[5];
        } else if (keyStates[3] > 0) {
            vecDir = 4;
            vecLen = keyStates[3];
        } else if (keyStates[9] > 0) {
            vecDir = 12;
            vecLen = keyStates[9];
        } else if (keyStates[4] > 0) {
            vecDir = 2;
            vecLen = keyStates[4];
        } else if (keyStates[2] > 0) {
            vecDir = 6;
            vecLen = keyStates[2];
        } else if (keyStates[8] > 0) {
            vecDir = 10;
            vecLen = keyStates[8];
        } else if (keyStates[10] > 0) {
            vecDir = 14;
            vecLen = keyStates[10];
        }
        int vecStep;
        // Example: params[7] = 1000 with vecLen 2 gives 480; vecLen 5 would give 1200, capped to
        // 1000.
        if ((vecStep = 3 * player.params[7] * vecLen * 80 / 1000) > player.params[7]) {
            vecStep = player.params[7];
        }
        if (vecDir >= 0) {
            player.setDirection(vecDir);
            player.speed = vecStep;
            player.vx += Ship.dirVectors[player.status[1] * 2] * (player.speed / speedDivisor) / 3;
            player.vy += Ship.dirVectors[player.status[1] * 2 + 1] * (player.speed / speedDivisor) / 3;
        }
        // Multiplying before dividing keeps precision. Velocity decays to three quarters each
        // tick, e.g. 100 becomes 75.
        player.vx *= 3;
        player.vy *= 3;
        player.vx /= 4;
        player.vy /= 4;
        inputDx = (player.vx >> 8) * 10 / 16;
        inputDy = (player.vy >> 8) * 10 / 16;
        if (scriptPaused && player.depth > fallThreshold) {
            scriptPaused = false;
            // hintRate 0 ends the level, a positive value spends one retry, and a negative value
            // ends the boost with no cost.
            if (gaugeStep == 0) {
                abortScript();
            } else if (gaugeStep > 0) {
                gaugeStep--;
                gaugeValue = gaugeScale;
            }
            dirtyFlags |= 4;
        }
        if (isGameOver()) {
            return;
        }
    }

    static final void drawCrosshair() {
        backBuffer.setColor(0xff0000);
        invalidateRegion(bufferWidth / 2, bufferHeight / 2, bufferWidth / 2, bufferHeight / 2);
        backBuffer.drawLine(bufferWidth / 2, bufferHeight / 2, bufferWidth / 2, bufferHeight / 2);
    }

    static final void detectTarget(Ship hit) {
        backBuffer2.getRGB(pixelBuffer, 0, 1, bufferWidth / 2, bufferWidth / 2, 1, 1);
        int crossMark = backBuffer.getDisplayColor(0xff0000);
        int colorMarker = backBuffer.getDisplayColor(0x646464);
        int px = pixelBuffer[0] & 0xffffff;
        // A pixel still in crosshair red means nothing covered the centre. Grey 0x646464 is
        // ignored, and anything else marks hit as hovered.
        if (px != crossMark) {
            if (px == colorMarker) {
                return;
            }
            focusActor = hit;
        }
    }

    static final void drawCrossMark(int x, int y) {
        gfx.setColor(0);
        // Each tick runs from a quarter of the size to 5 px from the centre, leaving a 10-pixel
        // gap.
        gfx.drawLine(x + bufferWidth / 4, y + bufferHeight / 2, x + (bufferWidth - 10) / 2, y + bufferHeight / 2);
        gfx.drawLine(x + bufferWidth * 3 / 4, y + bufferHeight / 2, x + (bufferWidth + 10) / 2, y + bufferHeight / 2);
        gfx.drawLine(x + bufferWidth / 2, y + bufferHeight / 4, x + bufferWidth / 2, y + (bufferHeight - 10) / 2);
        gfx.drawLine(x + bufferWidth / 2, y + bufferHeight * 3 / 4, x + bufferWidth / 2, y + (bufferHeight + 10) / 2);
    }

}
