import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int speedDivisor = 100;
    // 16.16 fixed-point steps derived from the tick length
    static final int fixedThreePerTick = 196608 / (speedDivisor * 2);
    static int[] cellSlots;
    /**
     * The same rule applies here: 65536 / 200 = 327 with the default 100 ms tick.
     */
    static final int STEP_SIZE = 65536 / (speedDivisor * 2);
    static byte[] extraData;
    static int[] cellIndex;
    static byte[] tileData;
    static byte[] levelData;
    static byte[] levelData2;
    static byte[] cellKinds;
    public static int[] scoreTable;
    static byte[] tileData2;
    static byte[] mapBytes;
    static short[] animData2;
    static short[] objectData;
    static short[] hitBoxes;
    static short[] collisionData;
    static short[] moverCosts;
    static short[] scriptData;
    static short[] triggerData;
    static short[] animTimes;
    static short[] animIds;
    static short[] animFlags;
    static byte[] textData;
    static int[] colorTable;
    static byte[] soundData;
    static short[] actorIds;
    static short[] menuData;
    static byte[] bitmapData;
    static byte[] costScales;
    static short[] altPrices;
    static int frameCount;
    private static InputStream packStream;
    private static String packName;
    private static int entryCount;
    private static int[] entryOffsets;
    private static int nextEntry;
    static Random random;
    public static int[] sharedInts;
    public static short coins;
    static byte[] soundFlags;
    static short[] shortValues;
    static int levelIndex;
    static boolean firstRun = true;
    static int cameraLeft;
    static int gameState;
    static int menuId;
    static int returnState;
    static byte screenState;
    static int cameraFrame;
    static boolean paused = false;
    static String statusText;
    private static Animation logoSprite;
    private static Pose logoAnimation;
    private static Image logoImage;
    private static Animation menuSprite;
    static boolean ready;
    private static Image backgroundImage2;
    private static int menuTextBase;
    private static int pageIndex;
    private static int menuItemCount;
    static int offsetX;
    static int offsetY;
    static byte difficulty = 0;
    private static String errorMessage;
    private static int debugTextY;
    static final boolean[] ACTION_FLAGS = {false, false, false, true, true, true, false, true, true, true, true, true, false, true,
            true, true};
    static final int[] ACTION_ALIASES = {-1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    static int tickCount = 0;
    static Graphics gfx = null;
    private static Image offscreenImage = null;
    private static Graphics backGraphics = null;
    static byte[] keyStates;
    static byte[] keyState;
    static int selectedKey;
    static boolean paused2 = false;
    static boolean painting = false;
    static long frameTime;
    static long animTick = 0L;
    private static boolean initialized = false;
    static long frameTick2 = 0L;
    static long lastFrameTime = 0L;
    static long deadlineTime = 0L;
    static long pauseTime = 0L;
    static SoundPlayer currentScreen = null;
    static Thread gameThread = null;
    static boolean drawingMenu = false;
    static int previousSelect = -1;
    static int arrowTick = 0;
    static Image backImage;
    static Image frontImage;
    static Image spareImage;
    static Image[] bannerImages;
    static Image[] buttonImages;
    static Image[] selectImages;
    static String[] appProperties;
    static byte[] enabledEntries;
    static byte enabledCount;
    static byte[] enabledSubEntries;
    static byte enabledSubCount;
    static byte[] enabledExtraEntries;
    static byte enabledExtraCount;
    static int menuStep;
    static int menuIndex;
    static int idleCount = 0;
    static boolean dirty;
    static boolean altLink = false;
    static final String NO_LABEL = new String("no").toUpperCase();
    static final String delLabel = new String("del").toUpperCase();
    public static boolean soundEnabled = true;
    static String pendingMessage = null;
    static boolean confirmed = false;
    static int scrollOffset2 = 0;
    static boolean isPaused = false;
    static int[][] cellMaps;
    static int[][] cellLinks;
    static short[][] pathNodes;
    static short[][] pathEdges;
    static short[][] spawnPoints;
    static short[][] spawnTypes;
    static short[][] triggerAreas;
    static short[][] triggerActions;
    static short[][] doorPoints;
    static short[][] doorTargets;
    static short[][] itemPoints;
    static short[][] shortTables;
    static byte[][] cellLayers;
    static byte[][] roomTiles;
    static byte[] levelConfig;
    static final String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    static byte[] gfxData;
    static byte[][] animData;
    static boolean[] activeFlags;
    static byte[][] altEnable;
    static int bonusIndex;
    static short[][] frameSets;
    private static int packIndex;
    static byte[] mainMap;
    static int loadingScreenIndex;
    static int backgroundColor;
    static int[] drawCommands;
    static boolean optionFlag;
    static Animation[] sprites = new Animation[25];
    static int[] infoTexts;
    static int moveCount;
    static int levelTicks;
    static int animCounter;
    static int flashTicks;
    static boolean reticleFlash;
    static int viewOffsetX;
    static int viewOffsetY;
    static int bannerRows;
    static int transitionTicks = 0;
    static int directionHintCount;
    public static long introStartTime = 0L;
    public static boolean exitRequested = false;
    public static boolean introActive = false;
    public static boolean debugMode = false;
    public static boolean pendingExit = false;
    public static Graphics pendingGraphics;
    static boolean levelLoaded = false;
    static boolean levelStartSound = false;
    public static int shakeX;
    public static int shakeY;
    public static int effectCount = 0;
    static int[] effectQueue = new int[36];
    static boolean nightPeak = false;
    static boolean levelDone = false;
    private static int unlockIndex;
    private static boolean[] unlockedFlags;
    static final int[] cheatSequence = {11, 4, 10, 8};
    static final int[] cheatKeys = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
    static Ship player = null;
    static Ship previousShip = null;
    static byte levelId;
    static byte difficulty2;
    static byte pendingAction;
    static byte spawnRoom;
    static byte pendingSpawn;
    static short vehicleHealth;
    static final int[] bestScores = new int[6];
    static short playerHealth;
    static int barValue;
    static Ship trackedShip;
    static Ship followedShip;
    static Ship pickedShip;
    static final Ship emptyTile = new Ship();
    static int hitIndex;
    static int lastEvent;
    static int selectedIndex;
    static int hitCount;
    private static int comboCount;
    private static int bestTime;
    static int score;
    static byte levelCap;
    static byte alertLevel;
    static boolean playerOnFoot;
    static boolean hidden;
    static boolean scriptPaused;
    static boolean showDirections;
    static boolean blocked;
    static boolean inCutscene;
    static boolean dialogOpen;
    static byte difficultyToggle = 1;
    static int currentLevel;
    static int musicId = -1;
    private static long lastFrameTime2;
    /**
     * These are the four x, y corner pairs of a 130 by 104 area, the same size as the default
     * viewport.
     */
    public static final int[] cornerOffsets = {0, 0, 130, 0, 0, 104, 130, 104};
    static final int[] cellIds = new int[4];
    static final int[] slotIds = new int[4];
    static final int[] cellCoords = new int[4];
    static int cameraX;
    static int cameraY;
    static final byte[] buttonMap = new byte[15];
    static int dialogFrame = -1;
    static int scrollOffset;
    private static Pose pose;
    private static Pose pose2;
    static Pose pose3;
    static Animation cacheA;
    static Animation fontSprite;
    static Animation font;
    static String[] messages = new String[5];
    static int[] messageTypes = new int[5];
    static int countdownMax = 0;
    static int messageTick = 0;
    public static int dirtyFlags;
    static boolean hasCheckpoint;
    static short[] itemStats;
    static int[] panelColors;
    static short[] altPanelRects;
    static int[] altPanelColors;
    static int pointerX = 0;
    static int pointerY = 0;
    static int pointerAnchor = 0;
    static boolean pointerVisible = false;
    public static int scrollLine = 130;
    private static int actionType;
    private static int cursorIndex;
    private static int focusSide;
    private static int quantity;
    private static int idleTimer;
    private static int optionCount;
    private static int currentSlot;
    private static String message2;
    private static long messageTime;
    static short[] dialogData;
    static short[][] columnBounds;
    static short[] baseCosts;
    static short[] buyRanges;
    static boolean menuOpen;
    static short[] sfxOffsets;
    static final short[] flagTable = new short[70];
    static byte[] costTable;
    static final short[][] rollTable = new short[8][14];
    static final short[] emptyRange = new short[14];
    static int fieldOwned = 0;
    static int fieldLevel = 1;
    static int fieldYield = 2;
    static int fieldCost = 3;
    static int fieldTimer = 4;
    static int fieldAge = 5;
    static int columns = 6;
    static boolean bought;
    static boolean endless;
    /**
     * This holds five records of recordSize shorts each; recordX through recordState are field
     * indexes 0 to 5 within one record.
     */
    static final short[] cellCodes = new short[5 * columns];
    static short[][] eventTables;
    static short[][] eventScripts;
    static short[][] eventTables3;
    static short[][] eventTables4;
    static int activeSlot2 = -1;
    static int scriptPos;
    static int tutorialStep;
    static int cameraTargetX;
    static int cameraTargetY;
    static int frameWidth;
    static int frameHeight;
    static int dirMask;
    static short nextOp;
    static int prevTargetX;
    static int prevTargetY;
    static int prevFrameWidth;
    static int prevFrameHeight;
    static boolean bonusUnlocked;
    static boolean battleMode;
    static boolean hideOption;
    static int chapter;
    static byte waveIndex;
    static byte waveTarget;
    static byte activeTimer;
    static final byte[] timerActive = new byte[4];
    static final Ship[] effects = new Ship[4];
    static int timer;
    static int messageTimer;
    static String message;
    static int barMax;
    static boolean barEnabled = true;
    static int moveProgress;
    static Ship escortShip;
    static int dealCount;
    static int scriptWait;
    static final Ship[] escorts = new Ship[3];
    public static byte[] codeBytes = new byte[3];
    static String hintText;
    static String itemName;
    static int hintTimer;
    static int bubbleCol;
    static int bubbleRow;
    static String messageText = "";
    static String infoText = "";
    static String answerFirst = "";
    static String answerSecond = "";
    static int answerScript;
    static boolean firstAnswerSelected = true;
    static int hintCount;
    static int bonus;
    static int extraIndex;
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
    private static final Ship[] ships = new Ship[128];
    private static int poolSize;
    static final Ship[] ships2 = new Ship[5];
    static final int[] unitCounts = new int[5];
    static final int[] eliteCounts = new int[2];
    private static int cooldown;
    private static int soldierSpawnTimer = 0;
    private static int vehicleSpawnTimer = 0;
    private static int eliteTimer = 0;
    public static int countdownTimer;
    public static int phase;
    private static int startDelay;
    static int elementCount;
    public static short[] spawnTable;
    public static int vehicleSpawnCount = 0;
    public static int soldierSpawnCount = 0;
    private static final int[] hitMarkers = new int[96];
    private static final Ship[] hitMarkerOwners = new Ship[16];
    private static final int[] markerSlots = new int[64];
    /**
     * This is also fixed at class initialisation: 100 / 8 = 12, truncated.
     */
    static final int tileStep = speedDivisor / 8;
    static Animation mapDecoder;
    static byte[] imageData;
    static byte[] pixelData;
    static byte[] tileAttributes;
    static int tileWidth;
    static int tileHeight;
    static int tileArea;
    static int pixelTileWidth;
    static int pixelTileHeight;
    static byte[] indexTable1;
    static int mapColumns;
    static int mapRows;
    static int mapSize;
    static int mapExtra;
    static int mapPixelWidth;
    static int mapHeight;
    private static int[] indexTable;
    private static int freeSlot;
    private static int[] slotLinks;
    private static Ship[] slotObjects;
    private static Image backBuffer2;
    static Graphics backBuffer;
    static int lastCameraX;
    static int lastCameraY;
    static int prevFocusX;
    static int prevFocusY;
    static int renderModeNext = 1;
    static int cacheFlag = 1;
    static int[] palette;
    static int[][] tileCache = (int[][]) null;
    public static int viewportX = 0;
    public static int viewportY = 12;
    public static int viewportW = 130;
    public static int viewportH = 104;
    static int scaleX;
    static int scaleY;
    static int[] boundsBuf = new int[4];
    static int cameraBaseX;
    static int cameraBaseY;
    static int cameraX2;
    static int cameraY2;
    private static int targetCameraX;
    private static int targetCameraY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static byte cameraMode;
    private static int pendingScene = -1;
    private static int pendingSubScene = -1;
    private static int waitCounter;
    static Ship focusShip;
    // layout of the saved data block
    static final int flagOffset = 227 + 5 * columns * 2;
    static final int timeOffset = flagOffset + 1;
    static final int vibrationOffset = timeOffset + 4;
    static final int soundOffset = vibrationOffset + 1;
    static final int recordSize = soundOffset + 1;
    static final byte[] recordData = new byte[recordSize];
    static int[] particleX = new int[18];
    static int[] particleY = new int[18];
    static int[] particleSpeed = new int[18];
    static int drawMode;
    static long lastCheckTime;

    // Opens a resource pack: a count followed by one offset per entry
    static final boolean openResource(String name) {
        try {
            // This compares references, so only the very same String instance, such as the same
            // literal, counts as already open, and the stream position is then left as is.
            if (name == packName) {
                return true;
            }
            if (packStream != null) {
                packStream.close();
                packStream = null;
            }
            packName = name;
            // Through String.class, the leading-slash name resolves from the root of the
            // application's resources.
            packStream = packName.getClass().getResourceAsStream(name);
            nextEntry = 0;
            entryCount = readUnsignedShort();
            if (entryOffsets != null) {
                entryOffsets = null;
            }
            entryOffsets = new int[entryCount];
            for (int index = 0; index < entryCount; index++) {
                // Offsets in the pack are relative to the end of the header, which is a 2-byte
                // count plus 4 bytes per entry. This turns them into absolute stream positions:
                // with 3 entries the header is 14 bytes, so a stored 0 becomes 14.
                entryOffsets[index] = readInt() + 2 + 4 * entryCount;
            }
        } catch (Exception ex) {}
        return true;
    }

    /**
     * The stream only moves forward, and nextEntry is the entry whose start it currently sits at.
     * This holds only if the caller reads each sought entry to its end before seeking again.
     */
    static final void seekEntry(int entry) {
        try {
            // The stream already sits at the requested entry, so nothing is skipped. The caller is
            // expected to consume the entry, which leaves the stream at the next one.
            if (nextEntry == entry) {
                nextEntry = entry + 1;
                return;
            }
            // Skip cannot go backwards, so the resource is reopened and moved past the header to
            // the start of entry 0.
            if (nextEntry > entry) {
                packStream = packName.getClass().getResourceAsStream(packName);
                nextEntry = 0;
                packStream.skip(entryOffsets[0]);
            }
            int distance;
            // Skips from the start of the current entry to the requested one; a zero gap means the
            // stream is already there.
            if ((distance = entryOffsets[entry] - entryOffsets[nextEntry]) > 0) {
                packStream.skip(distance);
            }
            nextEntry = entry + 1;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    static final void closeResource() {
        try {
            if (packName != null) {
                if (packStream != null) {
                    packStream.close();
                    packStream = null;
                }
                entryOffsets = null;
                packName = null;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    static final int readByte() {
        try {
            // This returns -1 at end of stream; a failure, including a null stream, gives 0.
            return packStream.read();
        } catch (Exception ex) {
            return 0;
        }
    }

    static final int readBytes(byte[] buffer, int offset, int length) {
        return readFully(buffer, offset, length);
    }

    static final int readAll(byte[] buffer) {
        return readFully(buffer, 0, buffer.length);
    }

    static final int readFully(byte[] buffer, int offset, int length) {
        int position = offset;
        int remaining = length;
        try {
            // read may return fewer bytes than asked for, so this loops until the requested length
            // is filled.
            while (remaining > 0) {
                int read = packStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception ex) {}
        // The return value is the requested length, not the number of bytes actually read.
        return length;
    }

    static final byte[] readEntry(int entry) {
        if (entry >= 0 && entry < entryCount) {
            seekEntry(entry);
            byte[] data;
            // An entry's size is the gap between its offset and the next entry's, so reading entry
            // i needs entryOffsets[i + 1].
            readAll(data = new byte[entryOffsets[entry + 1] - entryOffsets[entry]]);
            return data;
        }
        return null;
    }

    static final int readUnsignedByte() {
        return readByte() & 0xff;
    }

    static final int readUnsignedShort() {
        // The value is little-endian, and the first byte read is the low byte because Java
        // evaluates operands left to right; bytes 0x34, 0x12 give 0x1234. An end-of-stream -1 is
        // masked to 255.
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    static final int readInt() {
        // This is a little-endian 32-bit value; a top byte of 0x80 or more yields a negative int.
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    static final Image readImage(int entry) {
        byte[] data;
        return Image.createImage(data = readEntry(entry), 0, data.length);
    }

    static final byte[] readByteArray(int entry) {
        seekEntry(entry);
        int count;
        byte[] data;
        // The format is one unsigned count byte (0 to 255) followed by that many bytes.
        readBytes(data = new byte[count = readByte() & 0xff], 0, count);
        return data;
    }

    static final short[] readShortArray(int entry) {
        seekEntry(entry);
        int count;
        short[] values = new short[count = readByte() & 0xff];
        for (int index = 0; index < count; index++) {
            // Values above 32767 become negative shorts, so mask with & 0xffff for unsigned use.
            values[index] = (short) readUnsignedShort();
        }
        return values;
    }

    static final byte[][] readByteMatrix(int entry) {
        seekEntry(entry);
        int rows;
        // The format is an unsigned row-count byte, then for each row a length byte and that many
        // values, so rows may differ in length.
        byte[][] table = new byte[rows = readByte() & 0xff][];
        for (int row = 0; row < rows; row++) {
            int length = readByte() & 0xff;
            if (table[row] != null) {
                table[row] = null;
            }
            table[row] = new byte[length];
            for (int column = 0; column < length; column++) {
                table[row][column] = (byte) readByte();
            }
        }
        return table;
    }

    static final short[][] readShortMatrix(int entry) {
        seekEntry(entry);
        int rows;
        short[][] table = new short[rows = readByte() & 0xff][];
        for (int row = 0; row < rows; row++) {
            int length = readByte() & 0xff;
            if (table[row] != null) {
                table[row] = null;
            }
            table[row] = new short[length];
            for (int column = 0; column < length; column++) {
                table[row][column] = (short) readUnsignedShort();
            }
        }
        return table;
    }

    static final int[][] readIntMatrix(int entry) {
        seekEntry(entry);
        int rows;
        int[][] table = new int[rows = readByte() & 0xff][];
        for (int row = 0; row < rows; row++) {
            int length = readByte() & 0xff;
            if (table[row] != null) {
                table[row] = null;
            }
            table[row] = new int[length];
            for (int column = 0; column < length; column++) {
                table[row][column] = readInt();
            }
        }
        return table;
    }

    // Loads the 256-entry sine table and seeds the random generator
    static final void initMath() {
        if (sharedInts != null) {
            return;
        }
        openResource("/a");
        seekEntry(0);
        if (sharedInts != null) {
            sharedInts = null;
        }
        sharedInts = new int[256];
        for (int index = 0; index < 256; index++) {
            sharedInts[index] = readInt();
        }
        closeResource();
        random = new Random(System.currentTimeMillis());
    }

    static final int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value *= -1;
            }
            // For max > min the result lies in min..max-1, e.g. randomRange(3, 7) gives 3 to 6.
            // Equal bounds return max without drawing a number.
            return min + value % (max - min);
        }
        return max;
    }

    static final int lookupInverseTable(int angle) {
        // 64 is a quarter of the 256-step turn, so cos(a) = sin(64 - a).
        return lookupTable(64 - angle);
    }

    static final int lookupTable(int angle) {
        // Angles run 0 to 255 per full turn, and the mask wraps any int, so -1 reads entry 255 and
        // 256 reads entry 0.
        return sharedInts[angle & 0xff];
    }

    // Maps a vector to one of 12 directions
    static final int directionOf(int dx, int dy) {
        // An axis wins when its magnitude is more than 25/7 (about 3.57) times the other, roughly
        // within 15.6 degrees of that axis. For example dx = 30, dy = 8 gives 210 > 200, so the
        // result is 0.
        if (Math.abs(dx) * 7 > Math.abs(dy) * 25) {
            if (dx > 0) {
                return 0;
            }
            return 6;
        }
        if (Math.abs(dy) * 7 > Math.abs(dx) * 25) {
            if (dy > 0) {
                return 9;
            }
            return 3;
        }
        // Equal magnitudes take the steeper branch (2, 4, 8 or 10).
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                if (dy > 0) {
                    return 11;
                }
                return 1;
            }
            if (dy > 0) {
                return 7;
            }
            return 5;
        }
        if (dx > 0) {
            if (dy > 0) {
                return 10;
            }
            return 2;
        }
        if (dy > 0) {
            return 8;
        }
        return 4;
    }

    // Integer square root, bit by bit
    static final int integerSqrt(int value) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            // This equals (2 * root + bit) * bit, the amount the square grows when bit is added to
            // root.
            long trial = ((root << 1) + bit) << (int) shift--;
            if (value >= trial) {
                root += bit;
                value = (int) (value - trial);
            }
        } while ((bit >>= 1) > 0L);
        return (int) root;
    }

    // Loads a bank of zero-separated strings from "/o"
    static final void loadText(int bank) {
        if (bank == levelIndex) {
            return;
        }
        coins = 0;
        shortValues = null;
        soundFlags = null;
        openResource("/o");
        soundFlags = readEntry(bank);
        levelIndex = bank;
        // There is one more string than there are zero separators. offsets[0] stays 0 as the start
        // of the first string, and offsets[k] holds the position of the k-th separator.
        coins = 1;
        for (int index = 0; index < soundFlags.length; index++) {
            if (soundFlags[index] == 0) {
                coins++;
            }
        }
        if (shortValues != null) {
            shortValues = null;
        }
        shortValues = new short[coins + 2];
        int found = 0;
        for (short position = 0; position < soundFlags.length; position++) {
            if (soundFlags[position] == 0) {
                found++;
                shortValues[found] = position;
            }
        }
        shortValues[coins + 1] = (short) soundFlags.length;
        closeResource();
    }

    static final String getText(int index) {
        if (soundFlags == null) {
            return "";
        }
        if (index >= 0 && index < shortValues.length) {
            int start;
            // A nonzero offset points at a separator, so the text starts one byte later; offset 0
            // is the start of the data. For data "AB\0CD", index 0 gives "AB".
            if ((start = shortValues[index] & 0xffff) != 0) {
                start++;
            }
            int length;
            if ((length = (shortValues[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            // The bytes are decoded with the platform default encoding.
            return new String(soundFlags, start, length);
        }
        return "";
    }

    public static final String formatPoints(int value) {
        return new String("" + value);
    }

    public static final String intToPriceString(int value) {
        return new String("$" + formatPoints(value));
    }

    static final void toggleSound() {
        // The level cycles 0 to 3, and level 0 makes playSound return without playing.
        cameraLeft++;
        cameraLeft %= 4;
        flushSound();
        if (gameState == 5) {
            // Only the in-game state restarts sound 0 after everything is stopped.
            playSound(0);
        }
    }

    static final void startSound(int sound) {
        if (sound < 0) {
            return;
        }
        SoundPlayer.Snd_loadFile(sound);
    }

    static final void stopSound(int sound) {
        if (sound < 0) {
            return;
        }
        SoundPlayer.Snd_release(sound);
    }

    static final void playSound(int sound) {
        if (cameraLeft == 0) {
            return;
        }
        try {
            currentScreen.queueSound(sound);
            return;
        } catch (Exception ex) {
            System.out.println(ex);
            return;
        }
    }

    static final boolean isSoundPlaying(int sound) {
        return SoundPlayer.isPlaying(sound);
    }

    public static final void flushSound() {
        SoundPlayer.Snd_stop();
    }

    static final void setState(int state) {
        // This remembers the previous state and resets the step counter, so the new state runs its
        // steps from 0.
        menuId = gameState;
        gameState = state;
        screenState = 0;
        cameraFrame = 0;
        if (gfx != null) {
            resetGraphics();
        }
        if (state == 8) {
            playSound(15);
        }
    }

    /**
     * Unlike setState, this keeps loadStep, loadPhase and cameraOffset, so the state continues
     * from where its step counter stands.
     */
    static final void setStateNoReset(int state) {
        gameState = state;
        if (gfx != null) {
            resetGraphics();
        }
    }

    private static final void updateGame() {
        // selectPressed is sampled before the update and cleared only if it was already set then,
        // so a press arriving during this update is kept for the next tick.
        boolean wasSelectPressed = debugMode;
        switch (gameState) {
            case -1:
                {
                    // On shutdown, settings are saved before resources and the math tables are
                    // dropped.
                    syncSaveData(true);
                    releaseResources();
                    sharedInts = null;
                    random = null;
                    logoImage = null;
                    break;
                }
            case 0:
                setState(1);
                break;
            case 1:
                updateLogo();
                break;
            case 2:
                advanceState();
                break;
            case 3:
                drawMainMenu();
                break;
            case 4:
                drawHeader();
                break;
            case 5:
                updateMenu();
                break;
            case 6:
                runLoadingStep();
                break;
            case 7:
                tick();
                break;
            case 8:
                updateState2();
                break;
            case 9:
                drawMenuScreen();
                break;
            case 10:
                drawLevelPreview();
                break;
            case 11:
                drawTextPage();
                break;
            case 12:
            case 13:
                updateInfoScreen();
                break;
            case 14:
                updateMenu2();
                break;
            case 15:
                // With input locked, loading is skipped and play resumes unpaused.
                if (dirty) {
                    paused = false;
                    setState(5);
                    break;
                }
                drawMenu();
                break;
            default:
                // Any unknown state leads to the shutdown branch on the next tick.
                setState(-1);
                break;
        }
        // This is checked after the state's own update, so a pause request overrides whatever
        // state that update chose.
        if (pendingExit) {
            pendingExit = false;
            setState(9);
        }
        if (wasSelectPressed) {
            debugMode = false;
        }
    }

    private static final void updateLogo() {
        // The first tick only clears the screen to black, and loading starts on the next tick.
        if (screenState == 0) {
            gfx.setClip(0, 0, 130, 130);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 130, 130);
            screenState++;
            return;
        }
        if (screenState == 1) {
            try {
                openResource("/t");
                byte[] data = readEntry(1);
                logoSprite = new Animation();
                logoSprite.readData(data, 0);
                logoSprite.buildImages(0, 0, -1, -1);
                logoSprite.releaseData();
                // 65, 65 is the midpoint of the 130 by 130 area cleared here.
                logoAnimation = new Pose(logoSprite, 65, 65);
                closeResource();
            } catch (Exception ex) {
                return;
            }
            // Together with the increment below, this moves loadStep from 1 to 3 on the tick the
            // load succeeds.
            screenState++;
        }
        screenState++;
        gfx.setClip(0, 0, 130, 130);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 130, 130);
        logoAnimation.advance();
        logoAnimation.paint(gfx);
        if (logoAnimation.isFinished()) {
            setState(2);
            // The logo references are dropped so its memory can be reclaimed once the title state
            // starts.
            logoSprite = null;
            logoAnimation = null;
        }
    }
}
