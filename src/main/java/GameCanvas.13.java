import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int baseScale = 100;
    static int[] intTable;
    /**
     * Static fields initialise in text order, so baseScale is already 100 here: 65536 / 200 = 327
     * after integer division.
     */
    static final int scaleUnit = 65536 / (baseScale * 2);
    static byte[] dataBytes;
    static byte[] extraBytes;
    static byte[] stateValues;
    static byte[] tableBytes;
    public static int[] sharedInts;
    static byte[] indexBytes;
    static short[] shortTable;
    static short[] shortValues;
    static short[] shortBuffer;
    static short[] shortData;
    static short[] shortList;
    static byte[] valueBytes;
    static int[] intValues;
    public static short shortValue;
    static byte[] bufferBytes;
    static short[] shortArray;
    static int storedInt;
    static boolean enabledFlag = true;
    static int auxInt;
    static int extraInt;
    static int spareInt;
    static byte storedByte;
    static Graphics screenGraphics = null;
    static byte[] keyStates;
    static long tick = 0L;
    static short[][] frameFlags;
    static byte[][] actionTable;
    static byte[][] byteGrid;
    static byte[] levelData;
    static final String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    static Sprite[] sprites = new Sprite[25];
    static int highlightTicks;
    static int deathTicks = 0;
    public static Graphics pendingGraphics;
    static boolean levelEnded = false;
    static Actor player = null;
    static byte levelId;
    static byte startRow;
    static byte startColumn;
    static int stateIndex;
    private static int lastRoll;
    static boolean boosting;
    static int currentArea;
    static Sprite currentSprite;
    public static int dirtyFlags;
    static boolean entitiesVisible;
    static short[][] scriptBlocks;
    static int activeBlock = -1;
    static int cameraX4;
    static int cameraY3;
    static int cursorW;
    static int cursorH;
    static int cursorMode2;
    static int animX;
    static int animY;
    static int ghostW;
    static int ghostH;
    static boolean highlightActive;
    static boolean bonusReady;
    static boolean isLocked;
    static int currentLevelIndex;
    static byte mapOffset2;
    static int messageTimer;
    static int highlightIndex;
    static int cameraStep;
    static Actor focusActor;
    static int activeCount;
    static final Actor[] activeSlots = new Actor[3];
    public static byte[] playerInitials = new byte[3];
    static String caption;
    static String dialogText;
    static int textOffset;
    static String statusText = "";
    static int linkedBlock;
    static int scriptState;
    static int levelNumber;
    // two bits of state per script block
    private static final byte[] achievementBits = new byte[15];
    private static final byte[] flagBits = new byte[4];
    static int viewX;
    static int viewY;
    static int screenW;
    static int screenH;
    static int attackCooldown2;
    static int enemyCount;
    static int battleX;
    static int battleY;
    static int battleWidth;
    static int battleHeight;
    static int inputDx;
    static int inputDy;
    static byte currentLife;
    static byte hintScale;
    static byte hintRate;
    static short fallThreshold;
    static short minHitPoints;
    static boolean ghostMode;
    static Image overlayImage;
    static Actor hoverActor;
    static final int[] pixelBuffer = new int[1];
    static final Actor[] entityLists = new Actor[5];
    public static int cameraX3;
    public static int cameraY2;
    private static int cameraState;
    static byte[] frameIndex;
    private static Image bufferImage;
    static Graphics tileGraphics;
    static int lastCellX;
    static int lastCellY;
    static int scrollOffsetX;
    static int scrollOffsetY;
    static int anchorX;
    static int anchorY;

    private static final void runActiveBlock() {
        if (scriptState == 0) {
            short[] block = scriptBlocks[activeBlock];
            if (activeBlock == linkedBlock && linkedBlock != 0) {
                // State is packed two bits per entry, four entries per byte, with 30 entries per
                // level. Example: level 1, entry 1 gives bit 31, byte 7, shift 6; the mask clears
                // both bits before 2 is OR-ed in.
                int bit = 1 + levelNumber * 30;
                int index = bit / 4;
                achievementBits[index] &= ~(3 << bit % 4 * 2);
                achievementBits[index] |= 2 << bit % 4 * 2;
            }
            int bit = activeBlock + levelNumber * 30;
            int index = bit / 4;
            achievementBits[index] &= ~(3 << bit % 4 * 2);
            achievementBits[index] |= 2 << bit % 4 * 2;
            // scriptState is set non-zero before the opcodes run, so neither runActiveBlock nor
            // endLevel can start again until it returns to 0. Opcode 0 may leave it at its
            // argument.
            scriptState = 1;
            refresh(1);
            // index is 0 only when the packed bit is below 4, so with activeBlock 0 this holds
            // only on level 0. Each level's record in levelData is 11 bytes, with the column at +5
            // and the row at +6.
            if (activeBlock == 0 && index == 0) {
                startRow = levelData[levelId * 11 + 6];
                startColumn = levelData[levelId * 11 + 5];
            }
            activeBlock = -1;
            dialogText = "";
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
                        scriptState = block[pos + 1];
                        break;
                    case 2:
                        setVariable(block[pos + 1], 1);
                        break;
                    case 3:
                        {
                            // Opcodes 3 and 4 take an absolute entry number, without the per-level
                            // offset of 30.
                            short blockBit = block[pos + 1];
                            achievementBits[blockBit / 4] &= ~(3 << blockBit % 4 * 2);
                            achievementBits[blockBit / 4] |= 1 << blockBit % 4 * 2;
                            break;
                        }
                    case 4:
                        {
                            short blockBit = block[pos + 1];
                            achievementBits[blockBit / 4] &= ~(3 << blockBit % 4 * 2);
                            break;
                        }
                    case 5:
                        flagBits[block[pos + 1]] = 1;
                        updateArea(currentArea, tileAt(player.x, player.y));
                        break;
                    case 6:
                        lastRoll = 0;
                        stateIndex = 0;
                        dirtyFlags |= 0x10;
                        break;
                    case 7:
                        entitiesVisible = block[pos + 1] > 0;
                        break;
                    default:
                        break;
                }
            }
            messageTimer = 5000;
            resetAfterScript();
        }
    }

    static final void endLevel() {
        if (scriptState == 0) {
            // -1 blocks further scripts and repeated calls, since both entry points require 0.
            scriptState = -1;
            levelEnded = true;
            messageTimer = 5000;
            caption = "";
            statusText = "";
            dialogText = "";
            textOffset = 0;
            resetAfterScript();
        }
    }

    private static final void resetAfterScript() {
        // Only lists 0 to 3 are scanned; list 4 keeps any 0x800 marks.
        for (int list = 0; list < 4; list++) {
            for (Actor actor = entityLists[list]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0) {
                    actor.flags &= ~0x800;
                    actor.markerId = -1;
                }
            }
        }
        focusActor = null;
        highlightIndex = -1;
        highlightActive = false;
        highlightTicks = 0;
        if (!bonusReady) {
            cameraX3 = 6;
            cameraY2 = 3;
            cameraState = stateValues[stateIndex];
        }
        if (isLocked) {
            // isLocked must be cleared first because setViewport branches on it. Only the unlocked
            // branch restores the normal clip and graphics.
            isLocked = false;
            setViewport(0, 0, 0, 0, 0, 0, 0, 0);
            // 16640 = 65 << 8 and 13312 = 52 << 8, half of the 130 x 104 play area in 8.8 fixed
            // point, so the player lands in its centre.
            centerCamera(player.x - 16640, player.y - 13312);
            collideActors(player);
        }
        dirtyFlags = 255;
    }

    private static final void setCameraFromTile(int tileIdx, int frame) {
        // The old target is kept and cameraStep restarts so the camera can move from it.
        animX = cameraX4;
        animY = cameraY3;
        ghostW = cursorW;
        ghostH = cursorH;
        cameraStep = 0;
        cameraX4 = tileXPos(tileIdx, frame);
        cameraY3 = tileYPos(tileIdx, frame);
        cursorW = tileSpriteId(tileIdx, frame);
        cursorH = tileFlagBits(tileIdx, frame);
        // Each frame holds four shorts: x offset, y offset, packed sprite id and flag bits, and
        // mode. The low 5 bits of frameIndex pick one of 32 rows.
        cursorMode2 = frameFlags[frameIndex[tileIdx] & 0x1f][frame * 4 + 3] & 0xff;
        // After masking the value is 0 to 255. 255 stays as the no-direction marker; others become
        // direction codes, e.g. 3 becomes 12.
        if (cursorMode2 != 255 && cursorMode2 != -1) {
            cursorMode2 <<= 2;
        }
    }

    private static final void setCameraFromBlock() {
        animX = cameraX4;
        animY = cameraY3;
        ghostW = cursorW;
        ghostH = cursorH;
        cameraStep = 0;
        cursorW = 40;
        cursorH = 40;
        byte posByte = actionTable[currentLevelIndex][mapOffset2 + 2];
        byte typeByte = actionTable[currentLevelIndex][mapOffset2 + 1];
        // 5120 = 20 << 8, half of the 40-pixel cursor, so the box is centred on the cell.
        cameraX4 = Actor.cellToX(posByte, typeByte) - 5120;
        cameraY3 = Actor.cellToY(posByte, typeByte) - 5120;
        cursorMode2 = -1;
        // Entries are three bytes long; the next entry decides the direction, with a horizontal
        // move taking priority.
        if (mapOffset2 + 3 < actionTable[currentLevelIndex].length) {
            byte nextPos = actionTable[currentLevelIndex][mapOffset2 + 3 + 2];
            byte nextType = actionTable[currentLevelIndex][mapOffset2 + 3 + 1];
            int dx = Actor.cellToX(nextPos, nextType) - 5120 - cameraX4 > 0 ? 1 : (Actor.cellToX(nextPos, nextType) - 5120 - cameraX4 == 0 ? 0 : -1);
            int dy = Actor.cellToY(nextPos, nextType) - 5120 - cameraY3 > 0 ? 1 : (Actor.cellToY(nextPos, nextType) - 5120 - cameraY3 == 0 ? 0 : -1);
            if (dx == 1) {
                cursorMode2 = 0;
            } else if (dx == -1) {
                cursorMode2 = 8;
            } else if (dy == -1) {
                cursorMode2 = 4;
            } else if (dy == 1) {
                cursorMode2 = 12;
            }
        }
    }

    static final int tileXPos(int tileIdx, int frame) {
        return (frameFlags[frameIndex[tileIdx] & 0x1f][frame * 4] << 8) + (tileToPixelX(tileIdx) << 8);
    }

    static final int tileYPos(int tileIdx, int frame) {
        return (frameFlags[frameIndex[tileIdx] & 0x1f][frame * 4 + 1] << 8) + (tileToPixelY(tileIdx) << 8);
    }

    static final int tileSpriteId(int tileIdx, int frame) {
        return frameFlags[frameIndex[tileIdx] & 0x1f][frame * 4 + 2] & 0xff;
    }

    static final int tileFlagBits(int tileIdx, int frame) {
        return (frameFlags[frameIndex[tileIdx] & 0x1f][frame * 4 + 2] >> 8) & 0xff;
    }

    private static final void syncCameraToActor() {
        if (focusActor != null) {
            cameraX4 = focusActor.centerX();
            cameraY3 = focusActor.centerY();
            cursorW = focusActor.params[4] >> 8;
            cursorH = focusActor.params[5] >> 8;
            // params[4] and [5] are sizes in 8.8 fixed point; subtracting half moves the centre to
            // the top-left corner.
            cameraX4 -= focusActor.params[4] / 2;
            cameraY3 -= focusActor.params[5] / 2;
        }
    }

    private static final void collideActors(Actor actor) {
        Actor right = entityLists[3];
        while (right != null) {
            // next is read before releaseEntity, so the walk does not depend on right's link after
            // it is released. A player hit is released as well.
            Actor next = right.next;
            if (actor != right && actor.intersects(right)) {
                if(right == player){
                   player.handleEvent(2, null);
                   if(GameLoop.state == 20 || GameLoop.state == 19){
                       updateSound();
                   }
                }
                releaseEntity(3, right);
            }
            right = next;
        }
    }

    public static final void removeFromSlots(Actor a) {
        int len = activeCount;
        for (int i = 0; i < len; i++) {
            if (a == activeSlots[i]) {
                // Later slots shift down to keep entries packed in 0 to activeCount - 1.
                for (int j = i + 1; j < len; j++) {
                    activeSlots[j - 1] = activeSlots[j];
                }
                len--;
                activeCount--;
                activeSlots[len] = null;
            }
        }
    }

    public static final void clearSlots() {
        for (int i = 0; i < activeCount; i++) {
            if (activeSlots[i] != null) {
                releaseEntity(2, activeSlots[i]);
                // The same index is read again after each release. The loop ends only if releasing
                // shrinks activeCount or empties the slot.
                i--;
            }
        }
    }

    public static final void saveSlotValues() {
        if(bonusReady){
            return ;
        }
        int len = 3;
        for (int i = 0; i < len; i++) {
            if(activeSlots[i] != null){
                // All three slots are always written, and empty ones store 0.
                playerInitials[i] = (byte) activeSlots[i].params[0];
            }else{
                playerInitials[i] = 0;
            }
        }
    }

    public static final void spawnSlotActor(int value) {
        Actor actor = obtainEntity(2);
        // Offsets spread by slot: count 0 at +0,+0, count 1 at +0,+2, count 2 at +2,+0 (pixels).
        actor.init((byte) 8, (player.x >> 8) + activeCount / 2 * 2, (player.y >> 8) + activeCount % 2 * 2, sprites[2],
                0, (byte) 1, 1, 1792, 32767, 35, -1);
        actor.setDirection(0);
        actor.params[0] = (short) value;
        actor.status[3] = 3;
        actor.bind((byte) 2, player);
        actor.flags |= 0x800000;
        // Precondition: activeCount < 3; a fourth spawn overruns activeSlots.
        activeSlots[activeCount] = actor;
        activeCount++;
    }

    static final void setViewport(int windowX, int windowY, int width, int height, int lifeBase, int lifeStep,
            int damage, int minHp) {
        viewX = windowX;
        viewY = windowY;
        screenW = width;
        screenH = height;
        battleX = windowX << 8;
        battleY = windowY << 8;
        battleWidth = width << 8;
        battleHeight = height << 8;
        // Both start from lifeBase so a lost boost can refill currentLife from hintScale.
        currentLife = hintScale = (byte) lifeBase;
        hintRate = (byte) lifeStep;
        fallThreshold = (short) damage;
        minHitPoints = (short) minHp;
        boosting = false;
        enemyCount = 0;
        attackCooldown2 = 0;
        if (isLocked) {
            int[] ovRgb = new int[width * height];
            tileGraphics.setColor(0);
            tileGraphics.fillRect(0, 0, width, height);
            tileGraphics.setColor(0xffff00);
            markDirtyRegion(0, 0, width, height);
            tileGraphics.fillArc(0, 0, width, height, 0, 360);
            // getDisplayColor gives the colour the device actually stores for yellow. On screens
            // with fewer colour bits, a comparison against the raw 0xFFFF00 would match no pixel.
            int colorMarker = tileGraphics.getDisplayColor(0xffff00);
            bufferImage.getRGB(ovRgb, 0, width, 0, 0, width, height);
            // The locked overlay is built by colour matching: pixels read back at the device's
            // rendering of the yellow disc become 0x00FFFFFF, whose alpha byte is zero, so with
            // processAlpha true they are transparent. The black pixels keep the alpha from getRGB,
            // leaving a mask with a round hole.
            for (int i = 0; i < width * height; i++) {
                if ((ovRgb[i] & 0xffffff) == colorMarker) {
                    ovRgb[i] = 0xffffff;
                }
            }
            overlayImage = Image.createRGBImage(ovRgb, width, height, true);
            screenGraphics.setClip(0, 0, 130, 116);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
        } else {
            markDirtyRegion(0, 0, 150, 130);
            overlayImage = null;
            if (pendingGraphics != null) {
                screenGraphics = pendingGraphics;
                pendingGraphics = null;
            }
            // This clip leaves a 12-pixel strip at the top, the same 12 added to the arrow origin
            // in drawActorMarkers.
            screenGraphics.setClip(0, 12, 130, 104);
            deathTicks = 10;
        }
        // -1 matches no cell, since drawTileGrid never draws negative cells.
        lastCellX = lastCellY = -1;
    }

    static final void drawTileGrid() {
        int cellX = (viewX + scrollOffsetX) / 10;
        int cellY = (viewY + scrollOffsetY) / 10;
        // Two extra cells cover partly visible cells at both edges. Example: screenW 60 gives 7
        // cells.
        int tileCount = (screenW - 1) / 10 + 2;
        if (!isLocked) {
            // When unlocked, tiles go into a buffer that wraps every 15 x 13 cells (150 x 130 px),
            // the region setViewport marks dirty.
            markDirtyRegion(cellX % 15 * 10, cellY % 13 * 10, tileCount * 10, tileCount * 10);
        } else {
            markDirtyRegion(cellX * 10 - (viewX + scrollOffsetX), cellY * 10 - (viewY + scrollOffsetY), tileCount * 10,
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

    static final void drawActorMarkers(boolean bool, int sw) {
        int left = 0;
        int right = 0;
        int up = 0;
        int down = 0;
        int arrowLen = 0;
        for (int i = 2; i <= 3; i++) {
            for (Actor ai = entityLists[i]; ai != null; ai = ai.next) {
                if ((ai.flags & 0x800) == 2048 && ai != player) {
                    int px = ai.centerX();
                    int py = ai.centerY();
                    int x2 = anchorX + battleX + battleWidth / 2;
                    int y2 = anchorY + battleY + battleHeight / 2;
                    int rx = (px - x2) >> 8;
                    int ry = (py - y2) >> 8;
                    int x3 = screenW / 2 + rx;
                    int y3 = screenH / 2 + ry;
                    int hw = screenW / 2;
                    int hh = screenH / 2;
                    // rx*rx + ry*ry <= hw*hh tests against a circle of radius sqrt(hw*hh) pixels
                    // around the view centre. Near actors with 0x1000 clear get a sprite; far ones
                    // inside the 390 x 312 world box get an arrow.
                    if (!bool && rx * rx + ry * ry <= hw * hh && (ai.flags & 0x1800) == 2048) {
                        if (ghostMode) {
                            markDirtyRegion(x3 - 10, y3 - 10 + (enemyCount >> 8) - 10, 20, 20);
                            sprites[1].drawFrame(tileGraphics, 3, 0, x3, y3 - 10 + (enemyCount >> 8), 0, 0, 0);
                        }
                    } else if (bool && rx * rx + ry * ry > hw * hh && px > anchorX && px < anchorX + 99840
                            && py > anchorY && py < anchorY + 79872) {
                        int j2 = sw;
                        if (ghostMode && (ai.flags & 0x1800) == 2048) {
                            drawArrow(rx, ry, 0 + viewX / 3 + hw, viewY / 3 + hh + 12, j2, hw, hh, 7,
                                    -1, true);
                        }
                    }
                }
            }
        }
    }

    static final void drawArrow(int x, int y, int px, int py, int color, int size, int orthLen, int shieldLen,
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
            screenGraphics.setColor(color);
            for (int s = -(shieldLen - 1); s < shieldLen; s++) {
                int t = shieldLen - 1 - Math.abs(s);
                int x0 = px + (-(q * s) / 2 + p * (size + 5)) / 100;
                int y0 = py + (p * s / 2 + q * (orthLen + 5)) / 100;
                int x1 = px + (-(q * s) / 2 + p * (size + 5 + t)) / 100;
                int y1 = py + (p * s / 2 + q * (orthLen + 5 + t)) / 100;
                screenGraphics.drawLine(x0 + perpX, y0 + perpY, x1 + perpX, y1 + perpY);
                screenGraphics.drawLine(x0, y0, x1, y1);
            }
            // Masking with 0xFEFEFE before the shift keeps each channel's low bit from spilling
            // into the next. Example: 0xFF8040 becomes 0x7F4020.
            screenGraphics.setColor((color & 0xfefefe) >> 1);
        } else {
            screenGraphics.setColor(0);
        }
        int leftX = px + (-(q * -shieldLen) / 2 + p * (size + 5)) / 100;
        int leftY = py + (p * -shieldLen / 2 + q * (orthLen + 5)) / 100;
        int rightX = px + (-(q * shieldLen) / 2 + p * (size + 5)) / 100;
        int rightY = py + (p * shieldLen / 2 + q * (orthLen + 5)) / 100;
        int tipX = px + p * (size + 5 + (shieldLen + 1)) / 100;
        int tipY = py + q * (orthLen + 5 + (shieldLen + 1)) / 100;
        screenGraphics.drawLine(tipX, tipY, leftX, leftY);
        screenGraphics.drawLine(tipX, tipY, rightX, rightY);
        screenGraphics.drawLine(tipX + perpX, tipY + perpY, leftX + perpX, leftY + perpY);
        screenGraphics.drawLine(tipX + perpX, tipY + perpY, rightX + perpX, rightY + perpY);
        // Without a fill, the head is drawn black and then in colour one pixel up and to the left,
        // giving a shadow.
        if (!restoreColor) {
            screenGraphics.setColor(color);
            tipX--;
            tipY--;
            leftX--;
            leftY--;
            rightX--;
            rightY--;
            screenGraphics.drawLine(tipX, tipY, leftX, leftY);
            screenGraphics.drawLine(tipX, tipY, rightX, rightY);
            screenGraphics.drawLine(tipX + perpX, tipY + perpY, leftX + perpX, leftY + perpY);
            screenGraphics.drawLine(tipX + perpX, tipY + perpY, rightX + perpX, rightY + perpY);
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
            currentSprite.drawString(screenGraphics, new StringBuffer().append("").append(markerScale).toString(),
                    tipX, tipY, flag);
        }
    }

    static final void updateScroll() {
        battleX += inputDx * 80;
        battleY += inputDy * 80;
        // The view is clamped so battleX + 3 * battleWidth stays below 99840 (390 px << 8).
        // Example: width 40 allows battleX up to 69119.
        if (battleX < 0) {
            battleX = 0;
        } else if (battleX + battleWidth * 3 >= 39 * 256 * 10) {
            battleX = 39 * 256 * 10 - battleWidth * 3 - 1;
        }
        if (battleY < 0) {
            battleY = 0;
        } else if (battleY + battleHeight * 3 >= 39 * 256 * 8) {
            battleY = 39 * 256 * 8 - battleHeight * 3 - 1;
        }
        // enemyCount is a vertical offset and attackCooldown2 its velocity, pulled down by 3 each
        // tick. Below 3840 (15 px) the velocity is also damped by two fifths.
        if (attackCooldown2 > 0 || enemyCount > 0) {
            enemyCount += attackCooldown2 * 80;
            attackCooldown2 -= 3;
            if (enemyCount < 768 * 5) {
                attackCooldown2 -= attackCooldown2 * 2 / 5;
            }
        } else if (enemyCount < 0) {
            enemyCount = attackCooldown2 = 0;
        }
        int j2 = cos((int) (tick & 0xffffL) * 10);
        int k2 = sin((int) (tick & 0xffffL) * 15);
        j2 /= 2;
        k2 /= 2;
        // The wobble is halved again while the view is being moved.
        if (inputDx != 0 || inputDy != 0) {
            j2 /= 2;
            k2 /= 2;
        }
        battleX += j2;
        battleY += k2;
        viewX = battleX >> 8;
        // Shift binds looser than minus, so the offset is subtracted before converting to pixels.
        viewY = battleY - enemyCount >> 8;
    }

    static final void updatePlayerPhysics() {
        // Depth also rises while below minHitPoints, even when not boosting.
        if (boosting || player.depth < minHitPoints) {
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
            player.vx += Actor.dirVectors[player.status[1] * 2] * (player.speed / baseScale) / 3;
            player.vy += Actor.dirVectors[player.status[1] * 2 + 1] * (player.speed / baseScale) / 3;
        }
        // Multiplying before dividing keeps precision. Velocity decays to three quarters each
        // tick, e.g. 100 becomes 75.
        player.vx *= 3;
        player.vy *= 3;
        player.vx /= 4;
        player.vy /= 4;
        inputDx = (player.vx >> 8) * 10 / 16;
        inputDy = (player.vy >> 8) * 10 / 16;
        if (boosting && player.depth > fallThreshold) {
            boosting = false;
            // hintRate 0 ends the level, a positive value spends one retry, and a negative value
            // ends the boost with no cost.
            if (hintRate == 0) {
                endLevel();
            } else if (hintRate > 0) {
                hintRate--;
                currentLife = hintScale;
            }
            dirtyFlags |= 4;
        }
        if (isGameOver()) {
            return;
        }
    }

    static final void drawCrosshair() {
        tileGraphics.setColor(0xff0000);
        markDirtyRegion(screenW / 2, screenH / 2, screenW / 2, screenH / 2);
        tileGraphics.drawLine(screenW / 2, screenH / 2, screenW / 2, screenH / 2);
    }

    static final void detectHover(Actor hit) {
        bufferImage.getRGB(pixelBuffer, 0, 1, screenW / 2, screenW / 2, 1, 1);
        int crossMark = tileGraphics.getDisplayColor(0xff0000);
        int colorMarker = tileGraphics.getDisplayColor(0x646464);
        int px = pixelBuffer[0] & 0xffffff;
        // A pixel still in crosshair red means nothing covered the centre. Grey 0x646464 is
        // ignored, and anything else marks hit as hovered.
        if (px != crossMark) {
            if (px == colorMarker) {
                return;
            }
            hoverActor = hit;
        }
    }

    static final void drawCrossMark(int x, int y) {
        screenGraphics.setColor(0);
        // Each tick runs from a quarter of the size to 5 px from the centre, leaving a 10-pixel
        // gap.
        screenGraphics.drawLine(x + screenW / 4, y + screenH / 2, x + (screenW - 10) / 2, y + screenH / 2);
        screenGraphics.drawLine(x + screenW * 3 / 4, y + screenH / 2, x + (screenW + 10) / 2, y + screenH / 2);
        screenGraphics.drawLine(x + screenW / 2, y + screenH / 4, x + screenW / 2, y + (screenH - 10) / 2);
        screenGraphics.drawLine(x + screenW / 2, y + screenH * 3 / 4, x + screenW / 2, y + (screenH + 10) / 2);
    }

}
