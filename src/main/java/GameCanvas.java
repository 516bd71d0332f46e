import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int tickMillis = 100;
    // 16.16 fixed-point steps derived from the tick length
    static final int fixedThreePerTick = 196608 / (tickMillis * 2);
    static int[] levelData;
    /**
     * The same rule applies here: 65536 / 200 = 327 with the default 100 ms tick.
     */
    static final int fixedOnePerTick = 65536 / (tickMillis * 2);
    static byte[] mapBytes;
    static int[] mapInts;
    static byte[] tileFlags;
    static byte[] tileTypes;
    static byte[] tileHeights;
    static byte[] tileColors;
    public static int[] tilePalette;
    static byte[] layerMask;
    static byte[] layerIds;
    static short[] routeX;
    static short[] routeY;
    static short[] routeNext;
    static short[] routePrev;
    static short[] nodeX;
    static short[] nodeY;
    static short[] nodeLinks;
    static short[] nodeCost;
    static short[] segmentStart;
    static short[] segmentEnd;
    static byte[] segmentType;
    static int[] segmentLength;
    static byte[] segmentFlags;
    static short[] spawnX;
    static short[] spawnY;
    static byte[] spawnType;
    static byte[] spawnDir;
    static short[] spawnDelay;
    static int spawnCount;
    private static InputStream packStream;
    private static String packName;
    private static int entryCount;
    private static int[] entryOffsets;
    private static int nextEntry;
    static Random random;
    public static int[] sineTable;
    public static short stringCount;
    static byte[] stringData;
    static short[] stringOffsets;
    static int loadedStringBank;
    static boolean running = true;
    static int soundLevel;
    static int gameState;
    static int loadPhase;
    static int targetState;
    static byte loadStep;
    static int cameraOffset;
    static boolean paused = false;
    static String statusText;
    private static SpriteSheet logoSprite;
    private static Animation logoAnimation;
    private static Image splashImage;
    private static SpriteSheet menuSprite;
    static boolean endFlag;
    private static Image backgroundImage;
    private static int backgroundX;
    private static int backgroundY;
    private static int backgroundFrame;
    static int frameCounter4;
    static int frameCounter5;
    static byte soundOn = 0;
    private static String debugMessage;
    private static int toastY;
    static final boolean[] keyFlags = {false, false, false, true, true, true, false, true, true, true, true, true, false, true,
            true, true};
    static final int[] keyMap = {-1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    static int idleFrames = 0;
    static Graphics screenGraphics = null;
    private static Image offscreenImage = null;
    private static Graphics offscreenGraphics = null;
    static byte[] keyStates;
    static byte[] keyStateCurrent;
    static int firstPressedKey;
    static boolean isHidden = false;
    static boolean painting = false;
    static long nowMillis;
    static long lastInputTime = 0L;
    private static boolean started = false;
    static long tick = 0L;
    static long lastTickTime = 0L;
    static long animStartTime = 0L;
    static long elapsedB = 0L;
    static GameLoop activeScreen = null;
    static Thread gameThread = null;
    static boolean threadActive = false;
    static int lastClipMode = -1;
    static int blinkCounter = 0;
    static Image fadeImageA;
    static Image loadingAnim;
    static Image cursorImage;
    static Image[] iconImagesA;
    static Image[] iconImagesB;
    static Image[] iconImagesC;
    static String[] appPropertyValues;
    static byte[] dataBlockA;
    static byte dataSelectorA;
    static byte[] dataBlockB;
    static byte dataSelectorB;
    static byte[] cityBytes;
    static byte enabledCountC;
    static int menuIndex;
    static int menuSelection;
    static int menuTopY = 0;
    static boolean inputLocked;
    static boolean busy = false;
    static final String noLabel = new String("no").toUpperCase();
    static final String delLabel = new String("del").toUpperCase();
    public static boolean soundOn2 = true;
    static String pendingMessage = null;
    static boolean messagePending = false;
    static int scrollOffset = 0;
    static boolean isPaused = false;
    static int[][] levelTables;
    static int[][] levelOffsets;
    static short[][] terrainRows;
    static short[][] terrainCols;
    static short[][] objectRows;
    static short[][] objectCols;
    static short[][] pathRows;
    static short[][] pathCols;
    static short[][] spawnRows;
    static short[][] spawnCols;
    static short[][] animFrames;
    static short[][] animTimings;
    static byte[][] frameFlags;
    static byte[][] frameOrder;
    static byte[] levelOrder;
    static final String[] dataFiles = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    static byte[] fileIndex;
    static byte[][] sceneryData;
    static boolean[] sceneryVisible;
    static byte[][] sceneryTypes;
    static int sceneryCount;
    static short[][] sceneryPositions;
    private static int sceneryCursor;
    static byte[] unlockedLevels;
    static int currentLevel;
    static int currentStage;
    static int[] stageScores;
    static boolean stageCleared;
    static SpriteSheet[] sprites = new SpriteSheet[25];
    static int[] spriteIds;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static boolean viewDirty;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int scrollTimer = 0;
    static int scrollLimit;
    public static long pauseTime = 0L;
    public static boolean leftSoftPressed = false;
    public static boolean rightSoftPressed = false;
    public static boolean selectPressed = false;
    public static boolean pauseRequested = false;
    public static Graphics drawGraphics;
    static boolean redrawAll = false;
    static boolean redrawHud = false;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState = 0;
    static int[] hudValues = new int[36];
    static boolean hudDirty = false;
    static boolean hudVisible = false;
    private static int hudTimer;
    private static boolean[] hudFlags;
    static final int[] diagonalDirections = {11, 4, 10, 8};
    static final int[] levelNumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
    static Entity player = null;
    static Entity target = null;
    static byte playerLives;
    static byte playerDirection;
    static byte playerSpeed;
    static byte playerState;
    static byte playerBonus;
    static short playerEnergy;
    static final int[] playerStats = new int[6];
    static short playerTimer;
    static int playerScore;
    static Entity leader;
    static Entity follower;
    static Entity opponent;
    static final Entity scratchEntity = new Entity();
    static int targetX;
    static int targetY;
    static int targetDistance;
    static int targetAngle;
    private static int lastTargetX;
    private static int lastTargetY;
    static int comboCount;
    static byte comboLevel;
    static byte comboTimer;
    static boolean hasTarget;
    static boolean targetReached;
    static boolean isTurning;
    static boolean isBraking;
    static boolean isBoosting;
    static boolean isCrashed;
    static boolean isFinished;
    static byte difficulty = 1;
    static int lapTime;
    static int selectedItem = -1;
    private static long lapStartTime;
    /**
     * These are the four x, y corner pairs of a 130 by 104 area, the same size as the default
     * viewport.
     */
    public static final int[] screenCorners = {0, 0, 130, 0, 0, 104, 130, 104};
    static final int[] cornerX = new int[4];
    static final int[] cornerY = new int[4];
    static final int[] cornerFlags = new int[4];
    static int cornerCount;
    static int cornerIndex;
    static final byte[] itemCounts = new byte[15];
    static int selectedSlot = -1;
    static int slotCount;
    private static Animation effectAnimation;
    private static Animation explosionAnimation;
    static Animation cursorAnimation;
    static SpriteSheet hudSprite;
    static SpriteSheet itemSprite;
    static SpriteSheet effectSprite;
    static String[] highScoreNames = new String[5];
    static int[] highScores = new int[5];
    static int newScoreRank = 0;
    static int newScoreCursor = 0;
    public static int totalScore;
    static boolean scoreSaved;
    static short[] routeNodes;
    static int[] routeDistances;
    static short[] routeTargets;
    static int[] routeWeights;
    static int routeIndex = 0;
    static int routeCount = 0;
    static int routeProgress = 0;
    static boolean routeReady = false;
    public static int screenWidth = 130;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textLine;
    private static int textLineCount;
    private static int textScroll;
    private static String textMessage;
    private static long textStartTime;
    static short[] trackPoints;
    static short[][] trackSections;
    static short[] trackLeft;
    static short[] trackRight;
    static boolean trackLoaded;
    static short[] trackWidths;
    static final short[] trackBuffer = new short[70];
    static byte[] trackSurface;
    static final short[][] carStats = new short[8][14];
    static final short[] currentCarStats = new short[14];
    static int recordX = 0;
    static int recordY = 1;
    static int recordDir = 2;
    static int recordSpeed = 3;
    static int recordType = 4;
    static int recordState = 5;
    static int recordSize = 6;
    static boolean recordsLoaded;
    static boolean recordsChanged;
    /**
     * This holds five records of recordSize shorts each; recordX through recordState are field
     * indexes 0 to 5 within one record.
     */
    static final short[] records = new short[5 * recordSize];
    static short[][] enemyPaths;
    static short[][] enemyFrames;
    static short[][] enemyTimings;
    static short[][] enemyOffsets;
    static int enemyIndex = -1;
    static int enemyX;
    static int enemyY;
    static int enemyDir;
    static int enemySpeed;
    static int enemyState;
    static int enemyTimer;
    static int enemyCount;
    static short enemyHealth;
    static int bossX;
    static int bossY;
    static int bossState;
    static int bossTimer;
    static boolean bossActive;
    static boolean bossHit;
    static boolean bossDefeated;
    static int bossHealth;
    static byte weaponType;
    static byte weaponLevel;
    static byte weaponAmmo;
    static final byte[] weaponSlots = new byte[4];
    static final Entity[] projectiles = new Entity[4];
    static int projectileCount;
    static int projectileTimer;
    static String levelName;
    static int levelTime;
    static boolean firstRun = true;
    static int checkpointIndex;
    static Entity checkpoint;
    static int checkpointX;
    static int checkpointY;
    static final Entity[] pickups = new Entity[3];
    public static byte[] pickupTypes = new byte[3];
    static String titleText;
    static String subtitleText;
    static int titleX;
    static int titleY;
    static int titleTimer;
    static String headerText = "";
    static String bodyText = "";
    static String footerText = "";
    static String hintText = "";
    static int hintTimer;
    static boolean hintVisible = true;
    static int bonusX;
    static int bonusY;
    static int bonusValue;
    private static final byte[] savedItemCounts = new byte[15];
    private static final byte[] savedWeaponSlots = new byte[4];
    static int statLaps;
    static int statKills;
    static int statHits;
    static int statShots;
    static int statBonus;
    static int statTime;
    static int statBestTime;
    static int statDistance;
    static int statCoins;
    static int statDamage;
    static int statCombo;
    static int statRank;
    static byte resultState;
    static byte resultPage;
    static byte resultCursor;
    static short resultScore;
    static short resultBonus;
    static boolean resultShown;
    static Image resultImage;
    static Entity resultEntity;
    static final int[] resultHolder = new int[1];
    private static final Entity[] entityPool = new Entity[128];
    private static int entityPoolSize;
    static final Entity[] nearbyEntities = new Entity[5];
    static final int[] nearbyDistances = new int[5];
    static final int[] collisionPoint = new int[2];
    private static int collisionCount;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int shakeTimer = 0;
    public static int worldX;
    public static int worldY;
    private static int worldFrame;
    static int worldSize;
    public static short[] worldHeights;
    public static int worldOffsetX = 0;
    public static int worldOffsetY = 0;
    private static final int[] renderList = new int[96];
    private static final Entity[] visibleEntities = new Entity[16];
    private static final int[] renderDepths = new int[64];
    /**
     * This is also fixed at class initialisation: 100 / 8 = 12, truncated.
     */
    static final int tickEighth = tickMillis / 8;
    static SpriteSheet tileSprite;
    static byte[] groundTiles;
    static byte[] wallTiles;
    static byte[] decorTiles;
    static int tileCount;
    static int tileWidth;
    static int tileHeight;
    static int tileColumns;
    static int tileRows;
    static byte[] tileMask;
    static int mapLeft;
    static int mapTop;
    static int mapRight;
    static int mapBottom;
    static int mapWidth;
    static int mapHeight;
    private static int[] rowBuffer;
    private static int rowCount;
    private static int[] columnBuffer;
    private static Entity[] sortedEntities;
    private static Image mapImage;
    static Graphics mapGraphics;
    static int mapImageX;
    static int mapImageY;
    static int mapImageWidth;
    static int mapImageHeight;
    static int zoomX = 1;
    static int zoomY = 1;
    static int[] zoomTable;
    static int[][] zoomLevels = (int[][]) null;
    public static int viewportX = 0;
    public static int viewportY = 12;
    public static int viewportWidth = 130;
    public static int viewportHeight = 104;
    static int minimapX;
    static int minimapY;
    static int[] minimapBounds = new int[4];
    static int minimapScale;
    static int minimapWidth;
    static int minimapHeight;
    static int minimapTimer;
    private static int arrowX;
    private static int arrowY;
    private static int arrowDir;
    private static int arrowTimer;
    private static byte arrowFrame;
    private static int lastArrowX = -1;
    private static int lastArrowY = -1;
    private static int arrowBlink;
    static Entity arrowTarget;
    // layout of the saved data block
    static final int saveSoundOffset = 227 + 5 * recordSize * 2;
    static final int saveScoreOffset = saveSoundOffset + 1;
    static final int saveLevelOffset = saveScoreOffset + 4;
    static final int saveFlagsOffset = saveLevelOffset + 1;
    static final int saveDataSize = saveFlagsOffset + 1;
    static final byte[] saveData = new byte[saveDataSize];
    static int[] levelBestTimes = new int[18];
    static int[] levelBestScores = new int[18];
    static int[] levelStars = new int[18];
    static int levelsCompleted;
    static long lastSaveTime;

    // Opens a resource pack: a count followed by one offset per entry
    static final boolean openPack(String name) {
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

    static final void closePack() {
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

    static final byte[] loadEntry(int entry) {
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

    static final Image loadImage(int entry) {
        byte[] data;
        return Image.createImage(data = loadEntry(entry), 0, data.length);
    }

    static final byte[] loadByteList(int entry) {
        seekEntry(entry);
        int count;
        byte[] data;
        // The format is one unsigned count byte (0 to 255) followed by that many bytes.
        readBytes(data = new byte[count = readByte() & 0xff], 0, count);
        return data;
    }

    static final short[] loadShortList(int entry) {
        seekEntry(entry);
        int count;
        short[] values = new short[count = readByte() & 0xff];
        for (int index = 0; index < count; index++) {
            // Values above 32767 become negative shorts, so mask with & 0xffff for unsigned use.
            values[index] = (short) readUnsignedShort();
        }
        return values;
    }

    static final byte[][] loadByteTable(int entry) {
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

    static final short[][] loadShortTable(int entry) {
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

    static final int[][] loadIntTable(int entry) {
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
        if (sineTable != null) {
            return;
        }
        openPack("/a");
        seekEntry(0);
        if (sineTable != null) {
            sineTable = null;
        }
        sineTable = new int[256];
        for (int index = 0; index < 256; index++) {
            sineTable[index] = readInt();
        }
        closePack();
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

    static final int cos(int angle) {
        // 64 is a quarter of the 256-step turn, so cos(a) = sin(64 - a).
        return sin(64 - angle);
    }

    static final int sin(int angle) {
        // Angles run 0 to 255 per full turn, and the mask wraps any int, so -1 reads entry 255 and
        // 256 reads entry 0.
        return sineTable[angle & 0xff];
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
    static final int isqrt(int value) {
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
    static final void loadStrings(int bank) {
        if (bank == loadedStringBank) {
            return;
        }
        stringCount = 0;
        stringOffsets = null;
        stringData = null;
        openPack("/o");
        stringData = loadEntry(bank);
        loadedStringBank = bank;
        // There is one more string than there are zero separators. offsets[0] stays 0 as the start
        // of the first string, and offsets[k] holds the position of the k-th separator.
        stringCount = 1;
        for (int index = 0; index < stringData.length; index++) {
            if (stringData[index] == 0) {
                stringCount++;
            }
        }
        if (stringOffsets != null) {
            stringOffsets = null;
        }
        stringOffsets = new short[stringCount + 2];
        int found = 0;
        for (short position = 0; position < stringData.length; position++) {
            if (stringData[position] == 0) {
                found++;
                stringOffsets[found] = position;
            }
        }
        stringOffsets[stringCount + 1] = (short) stringData.length;
        closePack();
    }

    static final String getString(int index) {
        if (stringData == null) {
            return "";
        }
        if (index >= 0 && index < stringOffsets.length) {
            int start;
            // A nonzero offset points at a separator, so the text starts one byte later; offset 0
            // is the start of the data. For data "AB\0CD", index 0 gives "AB".
            if ((start = stringOffsets[index] & 0xffff) != 0) {
                start++;
            }
            int length;
            if ((length = (stringOffsets[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            // The bytes are decoded with the platform default encoding.
            return new String(stringData, start, length);
        }
        return "";
    }

    public static final String intToString(int value) {
        return new String("" + value);
    }

    public static final String moneyString(int value) {
        return new String("$" + intToString(value));
    }

    static final void cycleSoundLevel() {
        // The level cycles 0 to 3, and level 0 makes playSound return without playing.
        soundLevel++;
        soundLevel %= 4;
        stopSounds();
        if (gameState == 5) {
            // Only the in-game state restarts sound 0 after everything is stopped.
            playSound(0);
        }
    }

    static final void loadSound(int sound) {
        if (sound < 0) {
            return;
        }
        GameLoop.load(sound);
    }

    static final void unloadSound(int sound) {
        if (sound < 0) {
            return;
        }
        GameLoop.unload(sound);
    }

    static final void playSound(int sound) {
        if (soundLevel == 0) {
            return;
        }
        try {
            activeScreen.play(sound);
            return;
        } catch (Exception ex) {
            System.out.println(ex);
            return;
        }
    }

    static final boolean isSoundPlaying(int sound) {
        return GameLoop.isPlaying(sound);
    }

    public static final void stopSounds() {
        GameLoop.stopAll();
    }

    static final void setState(int state) {
        // This remembers the previous state and resets the step counter, so the new state runs its
        // steps from 0.
        loadPhase = gameState;
        gameState = state;
        loadStep = 0;
        cameraOffset = 0;
        if (screenGraphics != null) {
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
    static final void switchState(int state) {
        gameState = state;
        if (screenGraphics != null) {
            resetGraphics();
        }
    }

    private static final void updateState() {
        // selectPressed is sampled before the update and cleared only if it was already set then,
        // so a press arriving during this update is kept for the next tick.
        boolean wasSelectPressed = selectPressed;
        switch (gameState) {
            case -1:
                {
                    // On shutdown, settings are saved before resources and the math tables are
                    // dropped.
                    saveSettings(true);
                    releaseResources();
                    sineTable = null;
                    random = null;
                    splashImage = null;
                    break;
                }
            case 0:
                setState(1);
                break;
            case 1:
                updateLogo();
                break;
            case 2:
                updateTitle();
                break;
            case 3:
                updateMenu();
                break;
            case 4:
                updateOptions();
                break;
            case 5:
                updateGame();
                break;
            case 6:
                updateLevelIntro();
                break;
            case 7:
                updateLevelEnd();
                break;
            case 8:
                updateGameOver();
                break;
            case 9:
                updatePause();
                break;
            case 10:
                updateHelp();
                break;
            case 11:
                updateAbout();
                break;
            case 12:
            case 13:
                updateDialog();
                break;
            case 14:
                updateHighScores();
                break;
            case 15:
                // With input locked, loading is skipped and play resumes unpaused.
                if (inputLocked) {
                    paused = false;
                    setState(5);
                    break;
                }
                updateLoading();
                break;
            default:
                // Any unknown state leads to the shutdown branch on the next tick.
                setState(-1);
                break;
        }
        // This is checked after the state's own update, so a pause request overrides whatever
        // state that update chose.
        if (pauseRequested) {
            pauseRequested = false;
            setState(9);
        }
        if (wasSelectPressed) {
            selectPressed = false;
        }
    }

    private static final void updateLogo() {
        // The first tick only clears the screen to black, and loading starts on the next tick.
        if (loadStep == 0) {
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            loadStep++;
            return;
        }
        if (loadStep == 1) {
            try {
                openPack("/t");
                byte[] data = loadEntry(1);
                logoSprite = new SpriteSheet();
                logoSprite.load(data, 0);
                logoSprite.setRegion(0, 0, -1, -1);
                logoSprite.build();
                // 65, 65 is the midpoint of the 130 by 130 area cleared here.
                logoAnimation = new Animation(logoSprite, 65, 65);
                closePack();
            } catch (Exception ex) {
                return;
            }
            // Together with the increment below, this moves loadStep from 1 to 3 on the tick the
            // load succeeds.
            loadStep++;
        }
        loadStep++;
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 130, 130);
        logoAnimation.advance();
        logoAnimation.draw(screenGraphics);
        if (logoAnimation.isFinished()) {
            setState(2);
            // The logo references are dropped so its memory can be reclaimed once the title state
            // starts.
            logoSprite = null;
            logoAnimation = null;
        }
    }
}
