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

}
