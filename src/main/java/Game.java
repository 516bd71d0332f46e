import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable {

	static int speedDivisor = 100;
    static int[] soldierSpeeds;
    // qualified access keeps this initializer legal wherever speedDivisor is declared
    static final int STEP_SIZE = 65536 / (Game.speedDivisor * 2);
    static byte[] wantedGains;
    static int[] wantedThresholds;
    static byte[] rankWeights;
    static byte[] aggressionChances;
    static byte[] elitePercents;
    static byte[] eliteDelays;
    public static int[] despawnDistances;
    static byte[] tileData2;
    static byte[] clipSizes;
    static short[] animData2;
    static short[] reloadTimes;
    static short[] hitBoxes;
    static short[] playerSpreads;
    static short[] weaponDamage;
    static short[] enemySpreads;
    static short[] triggerData;
    static short[] animTimes;
    static short[] animIds;
    static short[] animFlags;
    static byte[] cashThresholds;
    static int[] upgradeCosts;
    static byte[] tierThresholds;
    static short[] actorIds;
    static short[] menuData;
    static byte[] bitmapData;
    static byte[] costScales;
    static short[] altPrices;
    static int startCountdown;
    private static InputStream packStream;
    private static String packName;
    private static int entryCount;
    private static int[] entryOffsets;
    private static int nextEntry;
	static Random random;
	public static int[] sineTable;
    public static short textCount;
    static byte[] textBytes;
    static short[] textOffsets;
    static int loadedTextBank;
    static boolean firstRun = true;
    static int volumeLevel;
    static int gameState;
    static int previousState;
    static int returnState;
    static byte screenState;
    static int stateStep;
    static boolean gameCompleted = false;
    static String statusText;
    private static Animation logoSprite;
    private static Pose logoAnimation;
    private static Image logoImage;
    private static Animation menuSprite;
  static boolean ready;
    private static Image menuBackground;
  private static int menuTextBase;
    private static int pageIndex;
  private static int menuItemCount;
    static int offsetX;
    static int offsetY;
    static byte vibrationEnabled = 0;
    private static String errorMessage;
  private static int debugTextY;
    static final boolean[] THROTTLED_STATES = {false, false, false, true, true, true, false, true, true, true, true, true,
            false, true, true, true};
    static final int[] IDLE_TARGET_STATES = {-1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    static int throttleCounter = 0;
    static Graphics gfx = null;
  private static Image offscreenImage = null;
  private static Graphics backGraphics = null;
    static byte[] keyStates;
    static byte[] keyState;
  static int selectedKey;
    static boolean suspended = false;
  static boolean painting = false;
  static long frameTime;
    static long lastInputTime = 0L;
  private static boolean initialized = false;
    static long frameCounter = 0L;
    static long lastFrameTime = 0L;
    static long gameClock = 0L;
    static long totalTime = 0L;
    static SoundPlayer soundPlayer = null;
    static Thread soundThread = null;
    static boolean drawingMenu = false;
  static int previousSelect = -1;
  static int arrowTick = 0;
    static Image backImage;
    static Image frontImage;
  static Image spareImage;
    static Image bannerImages[];
    static Image buttonImages[];
    static Image selectImages[];
  static String[] appProperties;
  static byte[] enabledEntries;
  static byte enabledCount;
  static byte[] enabledSubEntries;
  static byte enabledSubCount;
  static byte[] enabledExtraEntries;
  static byte enabledExtraCount;
    static int menuStep;
    static int menuIndex;
    static int listTop = 0;
  static boolean noLinks;
  static boolean altLink = false;
    static final String NO_LABEL = new String("no").toUpperCase();
  static final String delLabel = new String("del").toUpperCase();
    public static boolean showNewBadge = true;
  static String pendingUrl = null;
  static boolean confirmed = false;
    /**
     * One int array per map slot with 7 ints per cell: x, y, flags, two packed byte quads, then
     * the right/up link word and the left/down link word.
     */
    static int[][] cellMaps;
    /**
     * One array per group with 5 ints per entry: pixel x, pixel y, three packed bytes, a zero, and
     * two packed 16-bit fields.
     */
    static int[][] cellLinks;
    static short[][] entryPoints;
    static short[][] pathEdges;
    static short[][] spawnPoints;
    static short[][] spawnTypes;
    static short[][] parkedVehicles;
    static short[][] triggerActions;
    static short[][] doorPoints;
    static short[][] soldierSpawnPoints;
    static short[][] itemPoints;
    static short[][] shortTables;
    static byte[][] cellLayers;
    static byte[][] roomTiles;
    static byte[] levelConfig;
    static final String[] resourcePaths = { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };
    static byte[] gfxData;
    static byte[][] animData;
    static boolean[] activeFlags;
    static byte[][] altEnable;
  static int bonusIndex;
    static short[][] frameSets;
    private static int packIndex;
    static byte[] modulePaletteMasks;
    static int loadingScreenIndex;
    static int backgroundColor;
    static int[] drawCommands;
  static boolean policeInView;
    static Animation[] sprites = new Animation[25];
    static int[] tintPixels;
    static int moveCount;
    static int levelTicks;
    static int animCounter;
    static int flashTicks;
    static boolean reticleFlash;
    static int viewOffsetX;
    static int viewOffsetY;
    static int shakeTicks;
    static int transitionTicks = 0;
    static int directionHintCount;
    public static long introStartTime = 0L;
    public static boolean showSplash = false;
    public static boolean introActive = false;
    public static boolean renderOnly = false;
    public static boolean pauseRequested = false;
    public static Graphics pendingGraphics;
    static boolean levelLoaded = false;
    static boolean abortSoundPending = false;
    public static int shakeX;
    public static int shakeY;
    public static int effectCount = 0;
    static int[] effectQueue = new int[36];
    static boolean nightPeak = false;
    static boolean raining = false;
    private static int unlockIndex;
    private static boolean[] unlockedFlags;
    // key sequence that enables the cheat keys
    static final int[] cheatSequence = {11, 4, 10, 8};
    static final int[] cheatKeys = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
    static Ship player = null;
    static Ship driver = null;
    static byte currentChapter;
  static byte pendingAction;
    static byte spawnIndex;
    static byte spawnRoom;
  static byte pendingSpawn;
    static short vehicleHealth;
    // low 16 bits: rounds in the clip, upper bits: spare clips
    static final int[] weaponAmmo = new int[6];
    static short playerHealth;
	static int barValue;
    static Ship trackedShip;
    static Ship followedShip;
    static Ship pickedShip;
    static final Ship aimCursor = new Ship();
    static int hitIndex;
    static int shopTab;
	static int selectedIndex;
    static int wantedLevel;
    private static int wantedPoints;
    private static int wantedTimer;
    static int money;
	static byte levelCap;
    static byte alertLevel;
    static boolean playerOnFoot;
    static boolean arrested;
    static boolean reloading;
    static boolean showDirections;
    static boolean playerDead;
    static boolean inCutscene;
    static boolean dialogOpen;
    static byte controlMode = 1;

	static int playerArea;

	static int musicId = -1;
    private static long lastTurnTime;
    /**
     * These are the four x, y corner pairs of a 132 by 150 area, the same size as the default
     * viewport.
     */
    public static final int[] cornerOffsets = {0, 0, 132, 0, 0, 150, 132, 150};
    static final int[] cornerAreas = new int[4];
    static final int[] previousCornerSectors = new int[4];
    static final int[] cornerSectors = new int[4];
	static int playerTileX;
	static int playerTileY;
    static final byte[] buttonMap = new byte[15];
    static int dialogFrame = -1;
    static int scrollOffset;
    private static Pose hudIcon;
    private static Pose objectIcon;
    static Pose edgeArrow;
    static Animation hudFont;
    static Animation fontSprite;
    static Animation font;
    // Animation.drawTextLayout gives this font and text (compared by reference) line spacing 2.
    static Animation specialFont;
    static String specialText;
    static String[] messages = new String[5];
    static int[] messageTypes = new int[5];
    static int messageCount = 0;
    static int messageTick = 0;
    // bit flags marking the HUD areas that need repainting
    public static int dirtyFlags;
    static boolean hasCheckpoint;
    static short[] topPanelRects;
    static int[] topPanelColors;
    static short[] bottomPanelRects;
    static int[] bottomPanelColors;
    static int pointerX = 0;
    static int pointerY = 0;
    static int pointerAnchor = 0;
    static boolean pointerVisible = false;
    public static int scrollLine = 176;
	private static int            actionType;
	private static int            cursorIndex;
	private static int            focusSide;
	private static int            quantity;
	private static int            shopStep;
	static int optionCount;
	private static int            currentSlot;
	private static String shopMessage;
	private static long messageTime;
    static short[] dialogData;
    static short[][] columnBounds;
	static short[]     baseCosts;
	static short[]     heldStock;
	static boolean shopClosing;
    static short[] businessConfig;
	// seven slots of ten values each
    static final short[] businessData = new short[70];
    static byte[] costTable;
	static final short[][]     rollTable                         = new short[8][14];
	static final short[]     heldGoods                      = new short[14];
	// column offsets inside one row of fieldData
	static int fieldOwned = 0;
	static int fieldLevel = 1;
	static int fieldYield = 2;
	static int fieldCost = 3;
	static int fieldTimer = 4;
	static int fieldAge = 5;

    /**
     * fieldData is sized from this at class load, so changing it later breaks every base + field
     * index.
     */
	static int columns                              = 6;
	static boolean bought;
	static boolean endless;

    /**
     * Five slot rows of `columns` shorts; slot i starts at i * columns.
     */
    static final short[] fieldData = new short[5 * columns];

	/** Event scripts: per command a length, the opcode and its arguments */
    static short[][] eventTables;

	/** Spawn scripts run by opcode 176 */
    static short[][] eventScripts;

	/** Scripts run when an event finishes */
    static short[][] finishScripts;
    static short[][] sceneScripts;
    static int activeMission = -1;
    static int scriptPos;

	/** Opcode of the current script command */
    static int scriptOpcode;

	static int targetAreaX;

	static int targetAreaY;

	static int targetAreaWidth;

	static int targetAreaHeight;

	static int targetArrowDirection;
	static short requirementFlags;

	static int prevTargetX;

	static int prevTargetY;

	static int prevTargetWidth;

	static int prevTargetHeight;
    static boolean scenePlaying;
    static boolean raceMode;
    static boolean sniperView;

	static int raceRoute;
    static byte routeOffset;
    static byte leaderOffset;
    static byte playerRank;
    static final byte[] racerOffsets = new byte[4];
    static final Ship[] racers = new Ship[4];
    static int timer;
    static int barProgress;
    static String barLabel;
    static int barMax;
    static boolean barEnabled = true;

	static int moveProgress;
    static Ship targetActor;
	static int nextActorId;
    static int escortCount;
    static final Ship[] escorts = new Ship[3];
	
	//ingame menus/items
    public static byte[] escortHealth = new byte[3];
    static String hintText;
    static String lastDialogText;
    static int hintLine;
    static int bubbleCol;
    static int bubbleRow;
    static String bubbleText = "";
    static String questionText = "";
    static String answerFirst = "";
    static String answerSecond = "";
    static int answerScript;
    static boolean firstAnswerSelected = true;

	static int hintCount;

	/** 0 while an event runs, 1 or more when finished, -1 when aborted */
    static int missionResult;
    static int missionSet;

	/** Two bits of progress state per event */
    private static final byte[] missionStates = new byte[15];

	private static final byte[] triggerFlags = new byte[4];
    static int mapScrollX;
    static int mapScrollY;
    static int bufferWidth;
    static int bufferHeight;
	static int recoilSpeed;
	static int recoilOffset;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int inputDx;
    static int inputDy;
    static byte gaugeValue;
    static byte gaugeScale;
    static byte gaugeStep;
    static short reloadCharge;
	static short minCharge;

	static boolean ending;
    static Image mapFrame;
    static Ship focusActor;
    static final int[] pixelBuffer = new int[1];
    private static final Ship[] actorPool = new Ship[128];
    private static int poolSize;
    static final Ship[] actorLists = new Ship[5];
    static final int[] unitCounts = new int[5];
    static final int[] eliteCounts = new int[2];
    private static int cooldown;
    private static int soldierSpawnTimer = 0;
    private static int vehicleSpawnTimer = 0;
    private static int eliteTimer = 0;
    public static int maxSoldiers;
    public static int maxVehicles;
    private static int elitePercent;
    static int elementCount;
    public static short[] spawnTable;
    public static int vehicleSpawnCount = 0;
    public static int soldierSpawnCount = 0;
    // six ints per projectile: x, y, velocity x, velocity y, shooter rank, age
    private static final int[] projectiles = new int[96];
    /**
     * One owner per projectile, indexed by slot / 6, so 16 entries match the 96 ints.
     */
    private static final Ship[] projectileOwners = new Ship[16];
	// four ints per effect: x, y, kind, age
    private static final int[] effectSlots = new int[64];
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
    static byte[] mapBlocks;
    static int mapColumns;
    static int mapRows;
    static int mapSize;
    static int blockTypeCount;
	static int mapPixelWidth;
	static int mapHeight;
    private static int[] queueHeads;
	private static int freeSlot;
	// each link holds (previous slot << 8) | next slot
	private static int[] slotLinks;
	private static Ship[] slotObjects;
    private static Image backBufferImage;
    static Graphics backBuffer;
    static int lastCameraX;
    static int lastCameraY;
    static int prevFocusX;
    static int prevFocusY;
    static int renderModeNext = 1;
    static int renderMode = 1;
    static int[] palette;
    // cached tile ids of the 16x17 wrapped back buffer, -2 when dirty
    static int[][] tileCache = (int[][])null;
    public static int viewportX = 0;
    public static int viewportY = 12;
    public static int viewportW = 132;
    public static int viewportH = 150;
    static int scaleX;
    static int scaleY;
    static int[] boundsBuf = new int[4];

	static int cameraBaseX;

	static int cameraBaseY;
    static int cameraFixedX;
    static int cameraFixedY;
    private static int targetCameraX;
    private static int targetCameraY;
    private static int cameraVelX;
    private static int cameraVelY;
    private static byte cameraMode;

	private static int sceneIndex = -1;
	private static int scenePos = -1;
    private static int waitCounter;
    static Ship focusShip;
	static final int boughtOffset = 227 + 5 * columns * 2;
	static final int timeOffset = boughtOffset + 1;
	static final int checkpointOffset = timeOffset + 4;
	static final int soundOffset = checkpointOffset + 1;
	/**
	 * The save record is 294 bytes. The field data ends at byte 286, followed by the bought flag at
	 * 287, elapsed seconds at 288..291, the checkpoint flag at 292 and the more-games badge flag at 293.
	 */
	static final int recordSize = soundOffset + 1;
	static final byte[] recordData = new byte[recordSize];
	
	private static final int BYTE_BITS = 8;
	private static final int PARTICLES_MAX = 18;
	private static final byte PARTICLE_TYPE_BIG_NONE = 1;
	private static final byte PARTICLE_TYPE_NONE = 0;
	
	static int[] particleX = new int[PARTICLES_MAX];
	static int[] particleY = new int[PARTICLES_MAX];
	static int[] particleSpeed = new int[PARTICLES_MAX];
	static int drawMode = PARTICLE_TYPE_NONE;
    static long lastCheckTime;

    Game() {
        Game.keyStates = new byte[15];
        Game.keyState = new byte[15];
        // Keys not assigned below stay -1.
        for (int i = 0; i < Game.buttonMap.length; ++i) {
            Game.buttonMap[i] = -1;
        }
        Game.buttonMap[7] = 0;
        Game.buttonMap[5] = 8;
        Game.buttonMap[3] = 4;
        Game.buttonMap[9] = 12;
        Game.buttonMap[4] = 2;
        Game.buttonMap[2] = 6;
        Game.buttonMap[8] = 10;
        Game.buttonMap[10] = 14;
        setState(0);
        Game.previousState = -1;
        Game.returnState = -1;
        // 6000 / 4 = 1500 ints.
        Animation.pixelBuffer = new int[6000 / 4];
        // The sound thread is static and is started only on the first construction.
        if (Game.soundPlayer == null) {
            Game.soundPlayer = new SoundPlayer();
            Game.soundThread = new Thread(Game.soundPlayer);
            Game.soundThread.start();
        }
    }

    // loads one resource group per call and advances the loading bar
    private static final void runMenuLoadingStep() {
    if (Game.stateStep == 0) {
        Game.font = null;

        buildBackBuffer();

        Game.renderModeNext = 1;
        invalidateCamera();

        if (Game.previousState < 2) {
            Game.backBuffer.setColor(0);
            Game.backBuffer.setClip(0, 0, 132, 176);
            invalidateRegion(0, 0, 160, 170);
            Game.backBuffer.fillRect(0, 0, 132, 176);
        }

        Game.backgroundColor = 0;
    } 
    else if (Game.stateStep == 1) {
        // The tables from "/e" are read only once, while Ship.dirVector is still null. loadText
        // still runs on every load.
        if (Ship.dirVector == null) {
            openResource("/e");

            byte[][] byteMatrix = readByteMatrix(0);      
            short[][] shortMatrix = readShortMatrix(1);    
            int[][] intMatrix = readIntMatrix(2);       
            closeResource();

            Ship.dirVector = shortMatrix[0];
            Ship.dirVectorAlt = shortMatrix[1];
            weaponDamage = shortMatrix[2];
            enemySpreads = shortMatrix[3];
            triggerData = shortMatrix[4];
            animTimes = shortMatrix[5];
            animData2 = shortMatrix[6];
            reloadTimes = shortMatrix[7];
            hitBoxes = shortMatrix[8];
            playerSpreads = shortMatrix[9];
            topPanelRects = shortMatrix[10];
            bottomPanelRects = shortMatrix[11];

            // bottomPanelRects holds groups of 4, and the second value of each group is moved down
            // 16. Trailing entries past a full group are left unchanged.
            for (int i = 0; i < bottomPanelRects.length / 4; ++i) {
                bottomPanelRects[i * 4 + 1] += 16;
            }

            Game.frameSets = new short[5][];
            for (int j = 0; j < 5; ++j) {
                Game.frameSets[j] = shortMatrix[12 + j];
            }

            actorIds = shortMatrix[17];
            animIds = shortMatrix[18];
            animFlags = shortMatrix[19];
            dialogData = shortMatrix[20];
            Game.columnBounds = new short[6][];
            for (int k = 0; k < 6; ++k) {
                Game.columnBounds[k] = shortMatrix[21 + k];
            }

            Game.altPrices = shortMatrix[27];
            Game.menuData = shortMatrix[28];
            soldierSpeeds = intMatrix[0];
            wantedThresholds = intMatrix[1];
            despawnDistances = intMatrix[2];
            upgradeCosts = intMatrix[3];
            Game.palette = intMatrix[4];
            Game.topPanelColors = intMatrix[5];
            Game.bottomPanelColors = intMatrix[6];
            Ship.palette = intMatrix[7];
            Game.rankWeights = byteMatrix[0];
            Game.aggressionChances = byteMatrix[1];
            Game.tileData2 = byteMatrix[2];
            Game.clipSizes = byteMatrix[3];
            Game.bitmapData = byteMatrix[4];
            Game.costScales = byteMatrix[5];
            Game.tierThresholds = byteMatrix[6];
            Game.cashThresholds = byteMatrix[7];
            Game.gfxData = byteMatrix[8];
            Game.animData = new byte[2][];
            Game.animData[0] = byteMatrix[9];
            Game.animData[1] = byteMatrix[10];
            // One flag per entry of animData[0]; both arrays share that index.
            Game.activeFlags = new boolean[Game.animData[0].length];
            Game.altEnable = new byte[2][];
            Game.altEnable[0] = byteMatrix[11];
            Game.altEnable[1] = byteMatrix[12];
            Ship.steerOffsets = byteMatrix[13];
            Game.wantedGains = byteMatrix[14];
            Game.eliteDelays = byteMatrix[15];
            Game.elitePercents = byteMatrix[16];
        }
        loadText(2);
    } 
    else if (Game.stateStep == 4) {
        if (Game.previousState < 2) {
            openResource("/t");
            logoImage = readImage(0);
        }
        openResource("/b");
        menuBackground = readImage(0);
        closeResource();
    } 
    else if (Game.stateStep == 2) {
        openResource("/c");
        if (Animation.charMap == null) {
            Animation.charMap = readEntry(3);
        }
        if (Game.fontSprite == null) {
            byte[] fontData = readEntry(1);
            (Game.fontSprite = new Animation()).readData(fontData, 0);
            Game.fontSprite.buildImages(0, 0, -1, -1);
            Game.fontSprite.buildImages(1, 0, -1, -1);
            Game.fontSprite.buildImages(2, 0, -1, -1);
            Game.fontSprite.releaseData();
            Game.fontSprite.setLineSpacing(0);
        }
        closeResource();
    } 
    else if (Game.stateStep == 3) {
        openResource("/d");
        byte[] spriteData = readEntry(2);
        (Game.menuSprite = new Animation()).readData(spriteData, 0);
        closeResource();
        Game.menuSprite.buildImages(0, 0, -1, -1);
        Game.menuSprite.releaseData();
    } 
    else if (Game.stateStep == 6) {
        loadSound(0);
        closeResource();
    }

    int progress;
    if (Game.previousState == 1) {
        // Progress is scaled to the 132-pixel width. On the previousState 1 path frame 6 gives 132.
        // Otherwise the bar starts part-filled: frame 0 gives 112 and frame 5 gives 132.
        progress = Game.stateStep * 132 / 6;
    } else {
        progress = (28 + Game.stateStep) * 132 / 33;
    }
    drawProgressBar(progress);

    Game.stateStep++;
    // Runs between steps so buffers dropped by this step can be collected before the next one
    // loads.
    System.gc();

    // The step for frame 6 has just run. Step 5 loads nothing and only moves the bar.
    if (Game.stateStep >= 7) {
        if (Game.previousState < 2) {
            // Without a readable save, the "new" badge of more games shows.
            if (!syncSaveData(false)) {
                Game.showNewBadge = true;
            }
            refreshLinkCount();
            setState(3);
            // Preselects the second entry of the two-item menu that updateSoundPrompt reads from
            // stateStep.
            Game.stateStep = 1;
        } else {
            syncSaveData(true);
            if (Game.gameCompleted) {
                setState(13);
            } else {
                setState(5);
            }
            // Restarts sound 0 only when it is not already playing, so entering the game does not
            // cut it off.
            if (!isSoundPlaying(0)) {
                playSound(0);
            }
        }
    }
}


    private static final void updateSoundPrompt() {
        Game.gfx.setClip(0, 0, 132, 176);

        Game.gfx.setColor(0);
        Game.gfx.fillRect(0, 0, 132, 176);
        Game.fontSprite.currentPalette = 0;
        Game.fontSprite.drawTextById(Game.gfx, 2, 66, 83, Graphics.HCENTER | Graphics.BOTTOM);
        Game.gfx.setColor(16777215);
        Game.gfx.drawLine(35, 88, 35 + 61, 88);

        // Bit 3 of frameCounter blinks the selected entry, switching every 8 ticks.
        int firstPalette = (Game.stateStep == 0 && (Game.frameCounter & 8L) == 0L) ? 1 : 0;
        Game.fontSprite.currentPalette = firstPalette;
        // Ids swap with the selection: stateStep 0 draws 14 and 13, and 1 draws 12 and 15.
        Game.fontSprite.drawTextById(Game.gfx, 14 - Game.stateStep * 2, 66, 88 + 15, Graphics.HCENTER | Graphics.VCENTER);

        int secondPalette = (Game.stateStep == 1 && (Game.frameCounter & 8L) == 0L) ? 1 : 0;
        Game.fontSprite.currentPalette = secondPalette;
        Game.fontSprite.drawTextById(Game.gfx, 13 + Game.stateStep * 2, 66, 118, Graphics.HCENTER | Graphics.VCENTER);

        Game.fontSprite.currentPalette = 0;
        Game.drawingMenu = true;
        drawSoftkeys(-1, -1, 28);
        Game.drawingMenu = false;

        if (Game.keyStates[3] < 0 || Game.keyStates[9] < 0) {
            Game.stateStep ^= 1;
        }

        if (Game.keyStates[6] < 0 || Game.keyStates[14] < 0) {
            if (Game.stateStep == 0) {
                // The first entry starts with volumeLevel 3, the second with 0.
                Game.volumeLevel = 3;
            } else {
                Game.volumeLevel = 0;
            }
            syncSaveData(true);
            playSound(0);
            setState(4);
        }
    }

    private static final void updateTitleScreen() {
        Game.gfx.setClip(0, 0, 132, 176);
        for (int row = 0; row < 55; ++row) {
            // alpha runs from 0 to 250 over the 55 rows, so row 0 is exactly 15506044 and the band
            // fades toward 16765085.
            Game.gfx.setColor(blendColors(16765085, 15506044, row * 255 / 55));
            Game.gfx.drawLine(0, row, 132, row);
        }
        Game.gfx.setColor(16764315);
        Game.gfx.fillRect(0, 55, 132, 121);
        Game.gfx.drawImage(Game.logoImage, 66, 0, Graphics.HCENTER | Graphics.TOP);
        Game.fontSprite.currentPalette = (Game.frameCounter & 8L) == 0L ? 1 : 0;
        Game.fontSprite.drawTextById(Game.gfx, 3, 66, 132, Graphics.HCENTER | Graphics.TOP);
        if (Game.keyStates[6] < 0) {
            Game.returnState = -1;
            setState(5);
        }
    }

    /**
     * Per-channel linear mix: alpha 255 gives colorA and 0 gives colorB. For example, red 255 and
     * 0 at alpha 128 give 128. alpha is not clamped to 0..255.
     */
    public static final int blendColors(final int colorA, final int colorB, final int alpha) {
        return (((colorA >> 16) & 0xFF) * alpha + ((colorB >> 16) & 0xFF) * (255 - alpha)) / 255 << 16 & 0xFF0000 | (((colorA >> 8) & 0xFF) * alpha + ((colorB >> 8) & 0xFF) * (255 - alpha)) / 255 << 8 & 0xFF00 | (((colorA >> 0) & 0xFF) * alpha + ((colorB >> 0) & 0xFF) * (255 - alpha)) / 255 << 0 & 0xFF;
    }


private static final void updatePauseMenu() {
    // renderOnly is a one-shot request: darken every other line, then clear it. Menu actions set it
    // to get this overlay on the next frame.
    if (Game.renderOnly) {
        tick();
        Game.gfx.setClip(0, 0, 132, 176);

        Game.gfx.setColor(0);
        for (int i = 0; i < 176; i += 2) {
            Game.gfx.drawLine(0, i, 132, i);
        }
        Game.renderOnly = false;
    }

    if (Game.screenState != 0 && Game.screenState != 5) {
        drawGradientBand(14, 33, 119, 7 * 17 + 5);

        for (int i = 1; i < 7; ++i) {
            Game.gfx.setColor(54, 20, 57);
            Game.gfx.drawLine(14, 33 + i * 13, 14 + 104, 33 + i * 13);

            Game.gfx.setColor(237, 155, 178);
            Game.gfx.drawLine(14, 33 + i * 13 + 1, 14 + 104, 33 + i * 13 + 1);
        }

        Game.gfx.setColor(0);
        Game.gfx.fillRect(0, 162, 132, 14);
        drawSoftkeys(36, -1, 40);
    }

    switch (Game.screenState) {
        case 0: {
            Game.stateStep = 0;
            // returnState 2 reopens the options list (screenState 2) instead of the main list.
            if (Game.returnState == 2) {
                Game.screenState = 2;
            } else {
                Game.screenState = 1;
            }
            Game.gfx.setClip(0, 0, 132, 176);
            Game.gfx.setColor(0);
            // A reference test against the literal, so only a message that is that same interned
            // "" object counts as empty.
            if (Game.hintText != "") {
                Game.gfx.fillRect(0, 156, 132, 176);
            }
            for (int i = 0; i < 176; i += 2) {
                Game.gfx.drawLine(0, i, 132, i);
            }
            stopCurrentSound();
            break;
        }

        case 1: {
            int drawnRows = 0;
            for (int i = 0; i < 7; ++i) {
                if (i == Game.stateStep) {
                    Game.font.currentPalette = 0;
                } else {
                    Game.font.currentPalette = 1;
                }
                // Row 3 needs a non-empty lastDialogText and row 1 is dropped while sniperView is set.
                // Drawn rows are packed, so a screen row no longer equals the item index. As for
                // hintText in case 0, == "" compares references.
                if ((i != 3 || Game.lastDialogText != "") && (i != 1 || !Game.sniperView)) {
                    Game.font.drawTextById(Game.gfx, 12 + i, 66, 33 + drawnRows * 13 + 4, Graphics.HCENTER | Graphics.TOP);
                    ++drawnRows;
                }
            }

            // Navigation skips the same two hidden rows. Items 1 and 3 are never adjacent, so a
            // single skip step is enough.
            if (Game.keyStates[3] < 0) {
                if (--Game.stateStep < 0) {
                    Game.stateStep = 6;
                }
                if (Game.stateStep == 3 && Game.lastDialogText == "") {
                    --Game.stateStep;
                } else if (Game.stateStep == 1 && Game.sniperView) {
                    --Game.stateStep;
                }
            }

            if (Game.keyStates[9] < 0) {
                Game.stateStep = (Game.stateStep + 1) % 7;
                if (Game.stateStep == 3 && Game.lastDialogText == "") {
                    ++Game.stateStep;
                } else if (Game.stateStep == 1 && Game.sniperView) {
                    ++Game.stateStep;
                }
            }

            // Key 13 jumps straight to resuming: selection 0 is dispatched by screenState 5.
            if (Game.keyStates[13] < 0) {
                Game.stateStep = 0;
                Game.screenState = 5;
            }

            if (Game.keyStates[6] < 0 || Game.keyStates[14] < 0) {
                Game.screenState = 5;
            }
            break;
        }

        case 5: {
            switch (Game.stateStep) {
                case 1: {
                    Game.gfx.setClip(0, 0, 132, 176);
                    Game.gfx.setColor(0);
                    Game.gfx.fillRect(0, 0, 132, 176);
                    drawBand(80, 96);
                    Game.font.drawTextById(Game.gfx, 0, 66, 89 - 1, Graphics.HCENTER | Graphics.VCENTER);
                    setStateNoReset(10);
                    Game.screenState = 0;
                    Game.stateStep = 0;
                    break;
                }

                case 2: {
                    Game.screenState = 0;
                    Game.returnState = 2;
                    Game.renderOnly = true;
                    break;
                }

                // Resumes play by restoring the camera and the state held in previousState. All 8 low
                // dirty bits are set so everything is redrawn.
                case 0: {
                    dirtyFlags |= 255;
                    setCameraPosition(Game.cameraFixedX, Game.cameraFixedY);
                    setState(Game.previousState);
                    Game.font.currentPalette = 1;
                    if (raceMode && missionResult == 0 && Game.timer > 0 && Game.timer < 4000) {
                        Game.renderOnly = true;
                    }
                    break;
                }

                case 3: {
                    setStateNoReset(11);
                    Game.pageIndex = 0;
                    break;
                }

                case 4: {
                    setStateNoReset(12);
                    Game.screenState = 0;
                    break;
                }

                // Items 5 and 6 open the confirm screen with the second choice preselected.
                // returnState decides what confirming does: state 6, or -1, which also syncs save
                // data first.
                case 5: {
                    Game.screenState = 6;
                    Game.returnState = 6;
                    Game.stateStep = 1;
                    Game.renderOnly = true;
                    break;
                }

                case 6: {
                    Game.screenState = 6;
                    Game.returnState = -1;
                    Game.stateStep = 1;
                    Game.renderOnly = true;
                    break;
                }
            }
            break;
        }

        case 2: {
            Game.font.drawText(Game.gfx, getText(14), 66, 37, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < 3; ++i) {
                // The third option row is hidden while currentChapter is 0 and activeMission is 1 or
                // 19. The selection moves below skip it in the same case.
                if (Game.currentChapter != 0 || Game.activeMission != 1 && Game.activeMission != 19 || i != 2) {
                    if (i == Game.stateStep) {
                        Game.font.currentPalette = 0;
                    } else {
                        Game.font.currentPalette = 1;
                    }
                    String valueText = "";
                    if (i == 0) {
                        valueText = getText(30 + Game.volumeLevel);
                    } else if (i == 1) {
                        valueText = getText(92 + (1 - Game.vibrationEnabled));
                    } else if (i == 2) {
                        valueText = getText(35 - controlMode);
                    }
                    Game.font.drawText(Game.gfx, getText(27 + i) + valueText, 66, 37 + 13 * (i + 2), Graphics.HCENTER | Graphics.TOP);
                }
            }
            if (Game.keyStates[3] < 0) {
                --Game.stateStep;
                if (Game.stateStep < 0) {
                    Game.stateStep = 2;
                }
                if (Game.currentChapter == 0 && (Game.activeMission == 1 || Game.activeMission == 19)) {
                    if (Game.stateStep == 2) {
                        --Game.stateStep;
                    }
                }
            }
            if (Game.keyStates[9] < 0) {
                ++Game.stateStep;
                Game.stateStep %= 3;
                if (Game.currentChapter == 0 && (Game.activeMission == 1 || Game.activeMission == 19)) {
                    if (Game.stateStep == 2) {
                        ++Game.stateStep;
                        Game.stateStep %= 3;
                    }
                }
            }
            if (Game.keyStates[6] < 0 || Game.keyStates[14] < 0) {
                switch (Game.stateStep) {
                    case 0: {
                        cycleSoundLevel();
                        break;
                    }
                    case 1: {
                        // vibrationEnabled flips between 0 and 1. vibrate only fires when it is 1, so
                        // the buzz is felt only when switching it on.
                        Game.vibrationEnabled = (byte)(1 - Game.vibrationEnabled);
                        vibrate(200);
                        break;
                    }
                    case 2: {
                        Game.controlMode = (byte)(1 - Game.controlMode);
                        break;
                    }
                }
            }
            if (Game.keyStates[13] < 0) {
                Game.screenState = 0;
                Game.returnState = -1;
                Game.renderOnly = true;
                stopCurrentSound();
            }
            break;
        }

        case 6: {
            Game.font.currentPalette = 1;
            Game.font.drawTextById(Game.gfx, 41, 66, 50, Graphics.HCENTER | Graphics.TOP);
            Game.font.currentPalette = Game.stateStep;
            // Text ids swap with the selection: stateStep 0 draws 94 then 93, and 1 draws 92
            // then 95. The palettes are stateStep and its inverse.
            Game.font.drawTextById(Game.gfx, 94 - Game.stateStep * 2, 66, 76, Graphics.HCENTER | Graphics.TOP);
            Game.font.currentPalette = (Game.stateStep ^ 0x1);
            Game.font.drawTextById(Game.gfx, 93 + Game.stateStep * 2, 66, 89, Graphics.HCENTER | Graphics.TOP);
            if (Game.keyStates[3] < 0 || Game.keyStates[9] < 0) {
                Game.stateStep ^= 1;
            }
            if (Game.keyStates[6] < 0 || Game.keyStates[14] < 0) {
                if (Game.stateStep == 0) {
                    if (Game.returnState == -1) {
                        syncSaveData(true);
                    }
                    setState(Game.returnState);
                    Game.returnState = 2;
                } else {
                    Game.screenState = 0;
                    Game.returnState = -1;
                    Game.renderOnly = true;
                }
            }
            if (Game.keyStates[13] < 0) {
                Game.screenState = 0;
                Game.returnState = -1;
            }
            break;
        }

        default:
            break;
    }
}


private static final void updateMissionText() {
    Game.gfx.setColor(0);
    Game.gfx.setClip(0, 0, 132, 176);

    Game.gfx.fillRect(0, 0, 132, 176);
    Game.font.currentPalette = 3;
    if (Game.activeMission >= 0) {
        Game.font.drawTextById(Game.gfx, 236 + Game.activeMission, 66, 10, Graphics.HCENTER | Graphics.VCENTER);
    }

    Game.font.currentPalette = 1;
    Game.font.drawTextInBox(Game.gfx, Game.lastDialogText, 66, 88, Graphics.HCENTER | Graphics.VCENTER, 132, Game.pageIndex * 10, (Game.pageIndex + 1) * 10, false);

    // count the lines that hold text
    int lineCount = 40;
    while (Animation.lineWidths[lineCount - 1] == 0) {
        --lineCount;
    }

    // Ten lines per page. For example, 25 lines give pages 0 to 2, so the next command shows while
    // pageIndex < 2.
    if (Game.pageIndex < (lineCount - 1) / 10) {
        drawSoftkeys(36, 37, -1);
    } else {
        drawSoftkeys(36, -1, -1);
    }

    if (Game.keyStates[13] < 0) {
        Game.dirtyFlags |= 255;
        Game.renderOnly = true;
        setStateNoReset(9);
        Game.stateStep = 3;
        Game.screenState = 1;
    }

    if (Game.keyStates[6] < 0 && Game.pageIndex < (lineCount - 1) / 10) {
        ++Game.pageIndex;
    }
}

private static final void updateMapScreen() {
    if (Game.screenState != 1) {
        Game.renderModeNext = 22;

        Game.gfx.setClip(0, 0, 132, 176);
        Game.gfx.setColor(0);
        Game.gfx.fillRect(0, 0, 132, 176);

        drawBand(80, 96);
        Game.font.drawTextById(Game.gfx, 0, 66, 88, Graphics.HCENTER | Graphics.VCENTER);

        if (Game.stateStep == 0) {
            // Scales are 8.8 fixed point fitting the map into 132 by 124 pixels (33792 = 132 *
            // 256, 31744 = 124 * 256). For example, a map 264 pixels wide gives 128, which is half
            // size. The cap at 256 keeps small maps at 1:1.
            Game.scaleX = 33792 / (Game.mapColumns * Game.tileWidth);
            Game.scaleY = 31744 / (Game.mapRows * Game.tileHeight);
            if (Game.scaleX > 256) {
                Game.scaleX = 256;
            }
            if (Game.scaleY > 256) {
                Game.scaleY = 256;
            }

            Game.lastCameraX = -1;
            Game.lastCameraY = -1;

        } else if (Game.stateStep <= Game.pixelData.length / Game.tileArea) {
            int tileIndex = Game.stateStep - 1;
            int tilesPerRow = 160 / Game.tileWidth;

            int tileLeft = tileIndex % tilesPerRow * Game.tileWidth;
            int tileTop = tileIndex / tilesPerRow * Game.tileHeight;

            for (int x = 0; x < Game.tileWidth; ++x) {
                for (int y = 0; y < Game.tileHeight; ++y) {
                    int nibbleIndex = Game.pixelData[tileIndex * Game.tileArea + x + y * Game.tileWidth] & 0xFF;
                    // imageData packs two 4-bit palette indexes per byte, the even pixel value in
                    // the high nibble. For example nibbleIndex = 5 reads the low nibble of imageData[2],
                    // and nibbleIndex = 4 reads its high nibble.
                    Game.backBuffer.setColor(Game.palette[Game.imageData[nibbleIndex / 2] >> (1 - (nibbleIndex & 0x1)) * 4 & 0xF]);
                    invalidateRegion(tileLeft + Game.scaleX * x / 256, tileTop + Game.scaleY * y / 256, 1, 1);
                    Game.backBuffer.fillRect(tileLeft + Game.scaleX * x / 256, tileTop + Game.scaleY * y / 256, 1, 1);
                }
            }

        } else {
            // Reached on the call after the last tile. Switching to screenState 1 ends the build
            // and starts the interactive preview.
            Game.renderMode = Game.renderModeNext;
            Game.screenState = 1;
            Game.dirtyFlags = 255;
        }

        ++Game.stateStep;

    } else {
        if (Game.dirtyFlags != 0) {
            drawMapAndLegend();
            // Clears bits 8 to 15 only; the low byte stays as it was.
            Game.dirtyFlags &= 0xFFFF00FF;
        }

        Game.gfx.setClip(0, 0, 132, 176);

        // Position is shifted down 8, divided by 10, then scaled by scaleX / 256, and offset by
        // the legend origin set in drawMapAndLegend. The 3x3 marker is centred by the -1.
        int playerPX = ((Game.player.posX >> 8) * Game.scaleX / 10 >> 8) + Game.offsetX - 1;
        int playerPY = ((Game.player.posY >> 8) * Game.scaleY / 10 >> 8) + Game.offsetY - 1;

        // (frameCounter * 6 & 0xFF) - 127 swings between -127 and 128, so red pulses between 126 and
        // 254. For example, a masked value of 0 gives red 253.
        int pulseRed = Math.abs(((int)Game.frameCounter * 6 & 0xFF) - 127);
        Game.gfx.setColor(pulseRed + 126, 0, 0);

        Game.gfx.fillRect(playerPX, playerPY, 3, 3);
        // Fills the swatch beside label 230 at y 140 (128 - 12 + 24) with the same pulsing red as
        // the player marker.
        Game.gfx.fillRect(77, 128 - 12 + 24, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(77 - 1, 128 - 12 + 24 - 1, 7 + 2, 7 + 2);
        drawSoftkeys(36, -1, -1);

        if (Game.keyStates[13] < 0) {
            Game.renderModeNext = 1;
            Game.lastCameraX = -1;
            Game.lastCameraY = -1;
            refreshViewport();

            Game.dirtyFlags |= 255;
            Game.renderOnly = true;

            setStateNoReset(9);
            Game.stateStep = 1;
            Game.screenState = 1;
            return;
        }
    }
}
    
    public static final void drawMapAndLegend() {
        Game.gfx.setClip(0, 0, 132, 176);
        Game.gfx.setColor(8701183);
        Game.gfx.fillRect(0, 0, 132, 176);
        // These offsets are the origin updateMapScreen adds to the player marker, so the legend
        // must be drawn before the marker.
        Game.offsetX = 2;
        Game.offsetY = 0;
        Game.gfx.setColor(8701183);
        Game.gfx.fillRect(Game.offsetX, Game.offsetY, 132 - 2 * Game.offsetX, 140);
        drawTileMap(Game.gfx);
        drawRadar();
        drawObjectiveIndicators();
        Game.gfx.setClip(0, 0, 132, 176);
        Game.font.drawText(Game.gfx, getText(230), 86, 144, Graphics.VCENTER | Graphics.LEFT);
        Game.gfx.setColor(16744448);
        Game.gfx.fillRect(77, 152, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(77 - 1, 152 - 1, 7 + 2, 7 + 2);
        Game.font.drawText(Game.gfx, getText(232), 86, 152 + 4, Graphics.VCENTER | Graphics.LEFT);
        Game.gfx.setColor(41215);
        Game.gfx.fillRect(77, 164, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(77 - 1, 164 - 1, 7 + 2, 7 + 2);
        Game.font.drawText(Game.gfx, getText(231), 86, 168, Graphics.VCENTER | Graphics.LEFT);
        Game.gfx.setColor(16711935);
        Game.gfx.fillRect(6, 140, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(6 - 1, 140 - 1, 7 + 2, 7 + 2);
        Game.font.drawText(Game.gfx, getText(234), 15, 132 + 8 + 4, Graphics.VCENTER | Graphics.LEFT);
        Game.gfx.setColor(16776960);
        Game.gfx.fillRect(6, 152, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(6 - 1, 152 - 1, 7 + 2, 7 + 2);
        Game.font.drawText(Game.gfx, getText(233), 15, 152 + 4, Graphics.VCENTER | Graphics.LEFT);
    }

    static final void vibrate(final int duration) {
        // vibrationEnabled 1 turns vibration on. It is also skipped in state 7 while arrested or playerDead.
        if (Game.vibrationEnabled == 1) {
            if (Game.gameState == 7 && (arrested || playerDead)) {
                return;
            }
            try {
                Display.getDisplay(GloftGANG.instance).vibrate(duration);
            }
            catch (Exception ex) {
                setErrorMessage("vib error");
            }
        }
    }

    static final void setErrorMessage(String text) {
        Game.errorMessage = text;
    }

    public final void shutdown() {
        Game.gameState = -1;
        // The run loop ends before a state -1 frame, so the settings are saved here as that state does.
        syncSaveData(true);
        Display.getDisplay(GloftGANG.instance).setCurrent(null);
    }

    public final void hideNotify() {
        clearKeys();
        stopCurrentSound();
        // Forgets the saved track when it is not playing, the canvas was not already hidden, and
        // it is not track 0, so showNotify will not restart it.
        if (!isSoundPlaying(SoundPlayer.currentIndex) && !Game.suspended && SoundPlayer.currentIndex != 0) {
            SoundPlayer.currentIndex = -1;
        }
        Game.suspended = true;
        // Each branch marks what must be redrawn when the canvas is shown again. Only the first
        // matching case applies.
        if (Game.gameState == 3 || Game.gameState != 14 && Game.screenState == 6) {
            Game.stateStep = 1;
            Game.renderOnly = true;
        }
        else if (Game.gameState == 9) {
            Game.renderOnly = true;
            if (Game.screenState == 1) {
                Game.stateStep = 0;
            }
        }
        else if (raceMode && Game.timer <= 0 && Game.moveCount > 80 && Game.missionResult < 0) {
            // nothing to restore in this case
        }
        else if (raceMode && Game.missionResult == 0 && Game.timer > 0 && Game.timer < 4000) {
            Game.renderOnly = true;
            Game.pauseRequested = true;
        }
        else if (Game.gameState == 7 && Game.questionText != null && Game.questionText == "" && (Game.hintText == "" || Game.missionResult != 0 || Game.moveCount <= 1) && !arrested && !playerDead && !inCutscene && !scenePlaying && !showSplash && !dialogOpen) {
            Game.renderOnly = true;
            if ((Game.hintText == "" && Game.questionText == "" || Game.missionResult != 0 || Game.moveCount <= 1) && Game.missionResult == 0 && Game.moveCount > 1 && !inCutscene && !dialogOpen) {
                Game.pauseRequested = true;
            }
        }
        else if (Game.gameState == 8) {
            // 983040 is 0xF0000 (bits 16 to 19) and 65280 is 0xFF00 (bits 8 to 15).
            Game.dirtyFlags = 983040;
        }
        else if (Game.gameState == 10) {
            Game.dirtyFlags = 65280;
        }
        else if (Game.gameState == 5 || Game.gameState == 14) {
            Game.dirtyFlags = 1;
        }
        // A positive startCountdown always cancels a pending exit, whichever branch set it.
        if (Game.startCountdown > 0) {
            Game.pauseRequested = false;
        }
        // A requested overlay forces a full redraw of the low 8 dirty bits, replacing any value
        // set above.
        if (Game.renderOnly) {
            Game.dirtyFlags = 255;
        }
    }

    public final void showNotify() {
        Game.suspended = false;
        Game.lastInputTime = System.currentTimeMillis();
        // The index is read before stopCurrentSound so the interrupted track can be resumed.
        final int savedTrack = SoundPlayer.currentIndex;
        stopCurrentSound();
        // States 4 and 5 always restart track 0 and state 8 plays 15. Any other state resumes the
        // saved track if there was one.
        if (Game.gameState != 5 && Game.gameState != 4) {
            if (Game.gameState == 8) {
                playSound(15);
            }
            else if (savedTrack > -1) {
                playSound(savedTrack);
            }
        }
        else {
            playSound(0);
        }
        // Resets the frame timing base to the moment the canvas is shown again.
        Game.lastTurnTime = System.currentTimeMillis();
    }

  /**
   * Game thread. It loops until gameState goes negative, then shuts the MIDlet down. An exception
   * inside the loop also ends it by setting gameState to -1.
   */
  public final void run()
  {
    try {
      setCommandListener(null);
      setFullScreenMode(true);
      offscreenImage = Image.createImage(132, 176);
      backGraphics = offscreenImage.getGraphics();
      initialized = true;
      // gameState also indexes THROTTLED_STATES and IDLE_TARGET_STATES, so while the loop runs it must stay
      // in 0..15.
      while (gameState >= 0) {
        Thread.yield();
        long waitStart = System.currentTimeMillis();
        // Spins for at least 15 ms each pass so the thread yields CPU time even when the frame
        // pacing below passes at once.
        while (System.currentTimeMillis() - waitStart < 15L) {
          Thread.yield();
        }
        if (suspended)
          continue;
        frameTime = System.currentTimeMillis();
        try {
          // Only states marked true in THROTTLED_STATES count idle time. Every other state keeps pushing
          // lastInputTime forward, so throttling never starts there.
          if (!THROTTLED_STATES[gameState] || suspended)
            lastInputTime = frameTime;
          // after 30 seconds without input the frame updates are throttled
          if (frameTime - lastInputTime > 30000L && THROTTLED_STATES[gameState]) {
            // Worked example for a state with a target key: throttleCounter is set to 4 and drops to 3,
            // then 2, then 1, so two more frames repaint and then every frame is skipped. With no
            // target key it drops from 0 to -1, is clamped to 1 and skips at once. Any key press
            // resets lastInputTime and ends this.
            if (IDLE_TARGET_STATES[gameState] != -1 && throttleCounter == 0) {
              throttleCounter = 4;
              hideNotify();
              showNotify();
            }
            throttleCounter--;
            if (throttleCounter < 1)
              throttleCounter = 1;
            try {
              Thread.yield();
            } catch (Exception e) {
            }
            if (throttleCounter == 1)
              continue;
          } else
            throttleCounter = 0;
        } catch (Exception e) {
        }
        requestRepaint();
        // A URL queued with confirmed is opened from the game thread after the repaint request.
        if (confirmed) {
          confirmed = false;
          openUrl(pendingUrl);
        }
        long elapsed;
        // Holds each pass to about 83 ms from frameTime. The elapsed >= 0 test ends the wait if
        // the clock goes backwards.
        do {
          elapsed = System.currentTimeMillis() - frameTime;
          Thread.yield();
        } while (elapsed >= 0L && elapsed < 83L);
      }
    } catch (Exception e) {
      System.out.println("!!FATAL ERROR!! in cGame::run()::" + e);
      gameState = -1;
    }
    GloftGANG.instance.destroyApp(true);
  }

  final void requestRepaint()
  {
    repaint();
  }

  public final void paint(Graphics graphics)
  {
    drawScreen(graphics);
  }

  /**
   * Runs one game update and draws the frame. The painting flag keeps a second paint call from
   * entering while one is in progress.
   */
  static final void drawScreen(Graphics graphics)
  {
    if (!painting && initialized && !suspended) {
      painting = true;
      frameCounter++;
      try {
        // Game code draws through gfx, so it must point at the back buffer before
        // updateGame runs.
        gfx = backGraphics;
        updateGame();
        // startCountdown counts down once per frame. The buffer is copied to the screen only at 0 or
        // 5, and the sound thread (soundPlayer) is woken at 1. Starting at 5: copy, three frames with no copy,
        // sound thread woken, then normal drawing.
        if (startCountdown == 0 || startCountdown == 5)
          graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (startCountdown == 1)
          soundPlayer.wakeUp();
        if (startCountdown >= 1)
          startCountdown--;
      } catch (Exception e) {
        // A failure while drawing ends the game loop on its next pass.
        gameState = -1;
      }
      if (errorMessage != null && errorMessage.length() > 0) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, debugTextY, 132, graphics.getFont().getHeight());
        graphics.setColor(255, 255, 255);
        graphics.drawString(errorMessage, 1, debugTextY, Graphics.TOP | Graphics.LEFT);
      }
      // Key states advance only after the frame is drawn, so game code sees each press or release
      // in keyStates for exactly one frame.
      updateKeys();
      painting = false;
    }
  }

  /**
   * Draws three soft key labels by text id along the bottom edge: left, centre at x 66, right at x
   * 128. The font depends on drawingMenu.
   */
  public static final void drawSoftkeys(int leftText, int middleText, int rightText)
  {
    Animation font;
    if (!drawingMenu) {
      font = Game.font;
      font.currentPalette = 1;
      font.setLineSpacing(2);
    } else {
      font = fontSprite;
      font.currentPalette = 0;
    }
    gfx.setClip(0, 0, 132, 176);
    font.drawTextById(gfx, leftText, 0, 176, Graphics.BOTTOM | Graphics.LEFT);
    font.drawTextById(gfx, middleText, 66, 176, Graphics.BOTTOM | Graphics.HCENTER);
    font.drawTextById(gfx, rightText, 128, 176, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * keyState encoding: 0 means idle, a positive value counts the frames the key has been held, and
   * a negative value means released but not yet seen. A press while the key is already held is
   * ignored.
   */
  protected final void keyPressed(int keyCode) 
  {
    lastInputTime = System.currentTimeMillis();

    byte slot = mapKeyCode(keyCode);
    if (keyState[slot] > 0)
      return;
    if (keyState[slot] < 0)
      keyState[slot] = 0;
    // The counter stops at 126 to stay inside the byte range.
    if (keyState[slot] < 126)
      keyState[slot]++;
  }

  protected final void keyRepeated(int keyCode) 
  {
  }

  /**
   * Negating the held count marks the release, and updateKeys clears it one frame later.
   */
  protected final void keyReleased(int keyCode) 
  {
    byte slot = mapKeyCode(keyCode);
    if (keyState[slot] > 0)
      keyState[slot] *= -1;
  }

  // key slots: digit keys use digit + 1, star 11, pound 12, soft keys 13 and 14
  final byte mapKeyCode(int keyCode) 
  {
    int gameAction;

    // getGameAction may throw on a key code the device does not know. The raw key code checks
    // below still run in that case.
    try {
      if ((gameAction = getGameAction(keyCode)) == Canvas.UP)
        return 3;
      if (gameAction == Canvas.LEFT)
        return 5;
      if (gameAction == Canvas.RIGHT)
        return 7;
      if (gameAction == Canvas.DOWN)
        return 9;
      // Soft keys -1 and -4 are tested before FIRE so a device that also reports them as FIRE
      // still gets slots 13 and 14.
      if (keyCode == -1)
        return 13;
      if (keyCode == -4)
        return 14;
      if (gameAction == Canvas.FIRE)
        return 6;
    } catch (Exception e) {
    }

    if (keyCode == Canvas.UP)
      return 3;
    if (keyCode == Canvas.LEFT)
      return 5;
    if (keyCode == Canvas.RIGHT)
      return 7;
    if (keyCode == Canvas.DOWN)
      return 9;
    if (keyCode == Canvas.KEY_POUND)
      return 12;
    if (keyCode == Canvas.KEY_STAR)
      return 11;
    if (keyCode == Canvas.KEY_NUM0)
      return 1;
    if (keyCode == Canvas.KEY_NUM1)
      return 2;
    if (keyCode == Canvas.KEY_NUM2)
      return 3;
    if (keyCode == Canvas.KEY_NUM3)
      return 4;
    if (keyCode == Canvas.KEY_NUM4)
      return 5;
    if (keyCode == Canvas.KEY_NUM5)
      return 6;
    if (keyCode == Canvas.KEY_NUM6)
      return 7;
    if (keyCode == Canvas.KEY_NUM7)
      return 8;
    if (keyCode == Canvas.KEY_NUM8)
      return 9;
    if (keyCode == Canvas.KEY_NUM9)
      return 10;
    if (keyCode == -1)
      return 13;
    if (keyCode == -4)
      return 14;
    // Unmapped keys all share slot 0.
    return 0;
  }

  /**
   * Copies keyState into keyStates, which the menu and game logic read. Released keys appear
   * negative for one frame and then go back to 0. selectedKey becomes the highest slot pressed for
   * the first time this frame, or -1.
   */
  static final void updateKeys() 
  {
    selectedKey = -1;
    for (int i = 0; i < 15; i++) {
      keyStates[i] = keyState[i];
      if (keyState[i] == 0)
        continue;
      if (keyState[i] < 0)
        keyState[i] = 0;
      else if (keyState[i] < 126) {
        if (keyState[i] == 1)
          selectedKey = i;
        keyState[i]++;
        // soft keys count as released right after the first frame
        if (i >= 13)
          keyState[i] *= -1;
      }
    }
  }

  static final void clearKeys()
  {
    for (int i = 0; i < 15; i++) {
      keyStates[i] = 0;
      keyState[i] = 0;
    }
  }

  private static final void updateMenu() 
  {
    switch (screenState) {
      case 0: 
        dirtyFlags = 1;
        // returnState -1 selects the default item. Any other value is the item to highlight on
        // return, and it is consumed here.
        if (returnState == -1) 
        {
          if (ready)
            stateStep = 1;
          else
            stateStep = 0;
        }
        else {
          stateStep = returnState;
          returnState = -1;
        }
        screenState = 1;
        menuTextBase = 4;
        menuItemCount = 7;
        statusText = getText(11);
        initCheats();
        logoImage = null;
        break;

      case 1:
        // Items act on the release of slot 6 (fire or 5) or right soft key 14, not on the press.
        if (keyStates[6] >= 0 && keyStates[14] >= 0)
          break;
        switch (stateStep) {
          case 0:
            if (ready)
            {
              // returnState records which item opened the two-item dialog (screenState 6): -2 for item 0,
              // -1 for item 6. screenState 6 uses it to choose the action and the item to return to.
              returnState = -2;
              statusText = getText(17);
              screenState = 6;
              dirtyFlags = 1;
              stateStep = 1;
              menuTextBase = 12;
              menuItemCount = 2;
              return;
            }
            screenState = 5;
            resetGameState();
            return;
          case 1:
            if (ready)
            {
              screenState = 5;
              return;
            }
            break;
          case 2:
            stopCurrentSound();
            setState(15);
            return;
          case 3:
            screenState = 2;
            dirtyFlags = 1;
            statusText = getText(7);
            menuTextBase = 18;
            menuItemCount = 3;
            stateStep = 0;
            break;
          case 4:
            setState(12);
            return;
          case 5:
            setState(13);
            return;
          case 6:
            returnState = -1;
            statusText = getText(16);
            screenState = 6;
            stateStep = 1;
            dirtyFlags = 1;
            menuTextBase = 12;
            menuItemCount = 2;
            return;
          default:
            break;
        }
        break;

      case 2:
        if (keyStates[6] < 0 || keyStates[14] < 0) {
          switch (stateStep) {
            case 0:
              cycleSoundLevel();
              break;
            case 1:
              vibrationEnabled = (byte) (1 - vibrationEnabled);
              vibrate(200);
              break;
            case 2:
              controlMode = (byte) (1 - controlMode);
              break;
            default:
              break;
          }
        }
        if (keyStates[13] < 0) {
          // Going back from options highlights item 3, the item that opened them.
          returnState = 3;
          screenState = 0;
          return;
        }
        break;

      case 4:
        break;

      case 5:
        // Only items 0 and 1 lead here. The menu assets are dropped before the game font is
        // loaded.
        if (stateStep != 0 && stateStep != 1)
          break;
        bonusIndex = 0;
        pendingAction = -1;
        pendingSpawn = -1;

        // remove unused resources
        fontSprite = null;
        menuBackground = null;
        menuSprite = null;

        stopCurrentSound();
        unloadSound(0);
        setState(6);
        openResource("/c");
        // The small font is built once, with images for every palette. Its raw data is then
        // released, so later visits only re-cache.
        if (font == null) {
          byte[] data = readEntry(0);
          font = new Animation();
          font.readData(data, 0);
          for (int i = 0; i < font.paletteCount; i++)
            font.buildImages(i, 0, -1, -1);
          font.releaseData();
        }
        font.setLineSpacing(2);
        font.setCharSpacing(0);
        closeResource();
        return;

      case 6:
        if (keyStates[6] >= 0 && keyStates[14] >= 0)
        {
          if (keyStates[13] < 0)
          {
            // Worked mapping: returnState -1 returns to item 6, returnState -2 returns to item 0.
            returnState = returnState == -1 ? 6 : 0;
            screenState = 0;
            return;
          }
          break;
        }
        if (stateStep == 0)
        {
          // Confirming the dialog that item 6 opened ends the game by setting the state to -1.
          if (returnState == -1)
          {
            setState(-1);
            return;
          }
          resetGameState();
          screenState = 5;
          stateStep = 0;
          dirtyFlags = 1;
          return;
        }
        returnState = returnState == -1 ? 6 : 0;
        screenState = 0;
        return;

      default:
        screenState = 1;
        statusText = getText(11);
        dirtyFlags = 1;
        break;
    }
    drawMenuItems();

    // Moving up wraps to the last item. It skips item 2 when noLinks and then item 1 when not ready;
    // in this order both can be skipped in one move, for example from 3 down to 0. Moving down
    // applies the same checks in reverse order.
    if (keyStates[3] < 0) {
      previousSelect = stateStep;
      if (--stateStep < 0)
        stateStep = menuItemCount - 1;
      if (noLinks && screenState == 1 && stateStep == 2)
        stateStep--;
      if (screenState == 1 && stateStep == 1 && !ready)
        stateStep--;
      // Only the old row is redrawn next frame, and drawMenuItems then sets 2 so the frame after
      // redraws the new row.
      dirtyFlags = 4;
      return;
    }
    if (keyStates[9] < 0) {
      previousSelect = stateStep;
      stateStep++;
      stateStep %= menuItemCount;
      if (screenState == 1 && stateStep == 1 && !ready)
        stateStep++;
      if (noLinks && screenState == 1 && stateStep == 2)
        stateStep++;
      dirtyFlags = 4;
    }
  }

  private static final void drawMenuBackground() {
    for (int i = 0; i < 55; i++) {
      gfx.setColor(blendColors(6459040, 6459040, i * 255 / 55));

      gfx.drawLine(0, i, 132, i);
    }

    gfx.setColor(6459040);
    gfx.fillRect(0, 55, 132, 176 - 55);

    gfx.drawImage(menuBackground, 66, 0, Graphics.TOP
        | Graphics.HCENTER);
  }

  /**
   * dirtyFlags picks what is redrawn: 1 the whole screen, 2 the highlighted row, 4 the previously
   * highlighted row. Two-item dialogs always redraw fully.
   */
  private static final void drawMenuItems() {
    if (menuItemCount == 2)
      dirtyFlags = 1;
    int viewItem = stateStep;

    // When noLinks, main menu item 2 is hidden and the items below it move up one row.
    if (noLinks && screenState == 1 && viewItem > 2)
      viewItem--;

    if (dirtyFlags == 1)
      gfx.setClip(0, 0, 132, 176);
    else if (dirtyFlags == 2) {
      int clipX = 25 + viewItem * 3 / 2 - 4;
      gfx.setClip(clipX - 2, 84 + viewItem * 12 - 5, 105, 12);
    } else if (dirtyFlags == 4)
      gfx.setClip(0, 84 + (noLinks && screenState == 1 && previousSelect > 2 ? previousSelect - 1 : previousSelect) * 12 - 5, 132, 12);

    gfx.setColor(0);
    gfx.fillRect(0, 0, 132, 176);

    drawMenuBackground();

    if (statusText != "") 
    {
      fontSprite.currentPalette = 0;
      fontSprite.drawText(gfx, statusText, 132 - 4, 10, Graphics.TOP
          | Graphics.RIGHT);
    }
    for (int k = 0; k < menuItemCount; k++) {
      int row = k;
      if (noLinks && screenState == 1) {
        if (row == 2)
          continue;
        if (row > 2)
          row--;
      }
      if (k == stateStep) {
        // Rows are 12 px apart from y 85 and shift right by row*3/2. For row 4 the text starts at
        // x 31 and the bar at x 28, y 128.
        int barX = 26 + row * 3 / 2 - 4;
        int barY = 84 + row * 12 - 4;

        gfx.setColor(255, 155, 0);
        gfx.fillRect(barX, barY, 2, 3);
        gfx.fillRect(barX + 1, barY, 1, 6);

        barX += 2;
        int barWidth = 95 - row / 2;
        int step;
        for (step = 0; step <= barWidth - 5; step += 5) {
          // The bar fades from (255,155,0) in 5 px slices. At step 45 of a 95 px bar the colour is
          // (255,115,33).
          gfx.setColor(255, 155 - 85 * step / barWidth, 70 * step / barWidth);
          gfx.fillRect(barX + step, barY, 5, 10);
        }

        // Fills the part left over after the last whole 5 px slice.
        gfx.fillRect(barX + step, barY, barWidth - step, 10);

        int barEnd = barX + barWidth;
        gfx.fillRect(barEnd, barY + 3, 1, 7);
        gfx.fillRect(barEnd + 1, barY + 6, 1, 4);
        // The highlighted text switches palette every 8 frames, following bit 3 of frameCounter.
        fontSprite.currentPalette = (frameCounter & 8) != 0L ? 0 : 1;
      } else if (!noLinks && screenState == 1 && k == 2)
          fontSprite.currentPalette = 1;
      else
          fontSprite.currentPalette = 0;
      if (!ready && screenState == 1 && k == 1)
          fontSprite.currentPalette = 2;
      if (screenState == 2) {
        String valueText = "";
        if (k == 0)
          valueText = getText(21 + volumeLevel);
        else if (k == 1)
          valueText = getText(13 - vibrationEnabled);
        else if (k == 2)
          valueText = getText(26 - controlMode);

        fontSprite.drawText(gfx, getText(menuTextBase
            + k)
            + valueText, 25 + row * 3 / 2,
            85 + row * 12, Graphics.VCENTER
            | Graphics.LEFT);
      } else {
        fontSprite.drawTextById(gfx, menuTextBase + k,
            25 + row * 3 / 2, 85 + row * 12, Graphics.VCENTER
                | Graphics.LEFT);
      }
    }

    drawingMenu = true;
    if (screenState != 1)
      drawSoftkeys(27, -1, 28);
    else
      drawSoftkeys(-1, -1, 28);
    drawingMenu = false;
    // Redraws the 24x10 strip left of row 2 and blinks the "new" badge of more games there until it is visited.
    if (!noLinks && screenState == 1) {
      gfx.setClip(0, 103, 24, 10);
      drawMenuBackground();
      if (showNewBadge && (frameCounter & 8) != 0)
        menuSprite.paintFrame(gfx, 4, 17, 103 + 2, 0);
    }
    // After a full or old-row redraw, later frames redraw only the highlighted row so its blink
    // keeps updating.
    dirtyFlags = 2;
  }

  private static final void updateInfoScreen()
  {
    gfx.setClip(0, 0, 132, 176);
    gfx.setColor(0);
    gfx.fillRect(0, 0, 132, 176);
    switch (screenState) {
      case 0:
        stateStep = 0;
        screenState = 1;
        statusText = getText(11);
        return;

      case 1:
      {
        String version = GloftGANG.instance.getAppProperty("MIDlet-Version");
        if (gameState == 13) {
          int firstLine = 63 + stateStep * 10;
          int lastLine = Math.min(firstLine + 10, 163);
          fontSprite.currentPalette = 0;
          for (int line = firstLine; line < lastLine; line++) {
            fontSprite.currentPalette = 0;
            if (line == 65)
              fontSprite.drawText(gfx, getText(65) + " " + version,
                  66, (line - firstLine + 2) * 12 + 2, Graphics.TOP | Graphics.HCENTER);
            else if (line == 71)
              fontSprite.drawTextLayout(gfx, getText(line), 129,
                  (line - firstLine + 2) * 12 + 2, Graphics.TOP | Graphics.RIGHT, 152, 0, 40, false, true);
            else
              fontSprite.drawTextById(gfx, line, 66,
                  (line - firstLine + 2) * 12 + 2, Graphics.TOP | Graphics.HCENTER);
          }
          drawingMenu = true;
          if (!gameCompleted)
            drawSoftkeys(27, -1, -1);
          else
            drawSoftkeys(-1, -1, 29);
          drawingMenu = false;
        } else {
          int textId;
          // Coming from state 7, page 3 uses texts 25 and 26. Otherwise it uses 169 and 170.
          if (previousState == 7)
            textId = 19 + stateStep * 2;
          else
            textId = 163 + stateStep * 2;
          if (previousState == 7) {
            font.currentPalette = 3;
            font.drawTextById(gfx, textId, 66, 40, Graphics.VCENTER | Graphics.HCENTER);
            font.currentPalette = 1;
            font.drawTextById(gfx, textId + 1, 68, 108, Graphics.VCENTER | Graphics.HCENTER);
            drawSoftkeys(36, -1, -1);
          } else {
            fontSprite.currentPalette = 1;
            fontSprite.drawTextById(gfx, textId, 66, 40, Graphics.VCENTER | Graphics.HCENTER);
            fontSprite.currentPalette = 0;
            fontSprite.drawTextById(gfx, textId + 1, 66, 108, Graphics.VCENTER | Graphics.HCENTER);
            drawingMenu = true;
            drawSoftkeys(27, -1, -1);
            drawingMenu = false;
          }
        }
        // Paging stops at the first and last page. After the finale (gameCompleted) the right soft key (14) leaves;
        // otherwise the left soft key (13) does, matching the labels drawn above.
        if (keyStates[3] < 0) {
          stateStep--;
          if (stateStep < 0)
            stateStep = 0;
        } else if (keyStates[9] < 0) {
          if (gameState == 13 && stateStep + 1 < 10 || gameState == 12 && stateStep + 1 < 4)
            stateStep++;
          else {
            if (gameState == 13)
              stateStep = 9;
            if (gameState == 12)
              stateStep = 3;
          }
        } else if (!gameCompleted && keyStates[13] < 0 || gameCompleted && keyStates[14] < 0)
          screenState = 5;
        // scroll arrows above and below the page
        if (stateStep != 0)
          drawArrow(66, 10 - arrowTick % 6 / 2 - 1, false, -7, 16777215, 16711680);
        if (gameState == 13 && stateStep < 9 || gameState == 12 && stateStep < 3)
          drawArrow(66, 166 + arrowTick % 6 / 2, false, 7, 16777215, 16711680);
        arrowTick++;
        return;
      }

      case 5:
        // Opened from the pause menu (previousState 7), the screen returns to it through setStateNoReset(9)
        // and leaves the menu ready on item 4.
        if (previousState == 7) {
          dirtyFlags |= 0xff;
          renderOnly = true;
          setStateNoReset(9);
          stateStep = 4;
          screenState = 1;
          statusText = getText(11);
          return;
        }
        if (gameCompleted) {
          if (noLinks) {
            gameCompleted = false;
            setState(5);
            return;
          }
          setState(15);
          return;
        }
        // Item 5 opens state 13 and item 4 opens state 12, so these values highlight the opening
        // item again.
        if (gameState == 13)
          returnState = 5;
        else
          returnState = 4;
        setState(5);
        break;

      default:
        break;
    }
  }

  /**
   * Reads 13 app properties named by texts 35..47. A blank value counts as absent. After trimming
   * and upper-casing, "DEL" drops the entry and "NO" clears the property. With countOnly set, only
   * the counts and noLinks are updated and the arrays are neither allocated nor written.
   */
  public static final void readLinkProperties(boolean countOnly)
  {
    if (appProperties == null)
      appProperties = new String[13];
    for (int i = 0; i < 13; i++) {
      appProperties[i] = GloftGANG.instance.getAppProperty(getText(35 + i));
      if (appProperties[i] == null || appProperties[i].trim().length() == 0)
        appProperties[i] = null;
    }
    if (!countOnly) {
      enabledEntries = new byte[8];
      enabledSubEntries = new byte[4];
      enabledExtraEntries = new byte[4];
    }
    enabledCount = 0;
    enabledSubCount = 0;
    enabledExtraCount = 0;
    for (int i = 0; i <= 2; i++) {
      String value;
      if (appProperties[i] == null)
        value = null;
      else
        value = appProperties[i].trim().toUpperCase();
      // Entries 0..2 are listed even when their property is absent; only "DEL" removes them.
      if (value == null || value.compareTo(delLabel) != 0) {
        if (!countOnly)
          enabledEntries[enabledCount] = (byte) i;
        enabledCount++;
      }
      if (value != null && value.compareTo(NO_LABEL) == 0)
        appProperties[i] = null;
    }
    for (int i = 0; i < 4; i++) {
      if (appProperties[5 + i] != null) {
        String value;
        if ((value = appProperties[5 + i].trim().toUpperCase()).compareTo(delLabel) == 0
            || value.compareTo(NO_LABEL) == 0)
          appProperties[5 + i] = null;
        if (value.compareTo(delLabel) != 0) {
          if (!countOnly)
            enabledSubEntries[enabledSubCount] = (byte) i;
          enabledSubCount++;
        }
      }
    }
    // Sub and extra properties each add one entry, 3 or 4, if any of them survives. At most seven
    // entries are written, which fits the array of 8.
    if (enabledSubCount > 0) {
      if (!countOnly)
        enabledEntries[enabledCount] = 3;
      enabledCount++;
    }
    for (int i = 0; i < 4; i++) {
      if (appProperties[9 + i] != null) {
        String value;
        if ((value = appProperties[9 + i].trim().toUpperCase()).compareTo(delLabel) == 0
            || value.compareTo(NO_LABEL) == 0)
          appProperties[9 + i] = null;
        if (value.compareTo(delLabel) != 0) {
          if (!countOnly)
            enabledExtraEntries[enabledExtraCount] = (byte) i;
          enabledExtraCount++;
        }
      }
    }
    if (enabledExtraCount > 0) {
      if (!countOnly)
        enabledEntries[enabledCount] = 4;
      enabledCount++;
    }
    String value;
    // Entry 5 needs property 3 to be present and neither "DEL" nor "NO".
    if (appProperties[3] != null && (value = appProperties[3].trim().toUpperCase()).compareTo(delLabel) != 0
        && value.compareTo(NO_LABEL) != 0) {
      if (!countOnly)
        enabledEntries[enabledCount] = 5;
      enabledCount++;
    }
    // altLink replaces property 4 with entry 7. Otherwise entry 6 is listed unless the property is
    // "DEL".
    if (altLink) {
      if (!countOnly)
        enabledEntries[enabledCount] = 7;
      enabledCount++;
    } else {
      String linkValue;
      if (appProperties[4] != null)
        linkValue = appProperties[4].trim().toUpperCase();
      else
        linkValue = null;
      if (linkValue == null || linkValue.compareTo(delLabel) != 0) {
        if (!countOnly)
          enabledEntries[enabledCount] = 6;
        enabledCount++;
      }
      if (linkValue == null || linkValue.compareTo(NO_LABEL) == 0)
        appProperties[4] = null;
    }
    // noLinks marks an empty entry list. The main menu then hides item 2.
    if (enabledCount == 0) {
      noLinks = true;
      return;
    }
    noLinks = false;
  }

  /**
   * Updates enabledCount and noLinks, then frees the property and entry arrays.
   */
  public static final void refreshLinkCount()
  {
    readLinkProperties(true);
    appProperties = null;
    enabledEntries = null;
    enabledSubEntries = null;
    enabledExtraEntries = null;
  }

    // Loads the More games resources one step per call while state 15 is active
    public static final void runMoreGamesLoadingStep()
    {
        // All drawing assumes a 132 x 176 pixel screen.
        Game.gfx.setClip(0, 0, 132, 176);
        Game.gfx.setColor(0);
        Game.gfx.fillRect(0, 0, 132, 176);
        if(Game.gameCompleted)
        {
            Game.fontSprite.currentPalette = 0;
            Game.fontSprite.drawTextById(Game.gfx, 171, 66, 58, Graphics.HCENTER | Graphics.VCENTER);
            Game.fontSprite.drawTextById(Game.gfx, 172, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
            Game.fontSprite.drawTextByIdAligned(Game.gfx, 0, 66, 117, Graphics.HCENTER | Graphics.VCENTER, 132, true);
        } else
        {
            Game.fontSprite.currentPalette = 0;
            Game.fontSprite.drawTextByIdAligned(Game.gfx, 0, 66, 88, Graphics.HCENTER | Graphics.VCENTER, 132, true);
        }
        if(Game.screenState == 1)
        {
            Game.showNewBadge = false;
            syncSaveData(true);
        } else
        if(Game.screenState == 2)
            openResource("/c");
        else
        if(Game.screenState == 3)
        {
            Game.fontSprite = null;
            if(Game.fontSprite == null)
            {
                byte[] fontData = readEntry(1);
                Game.fontSprite = new Animation();
                Game.fontSprite.readData(fontData, 0);
                Game.fontSprite.buildImages(0, 0, -1, -1);
                Game.fontSprite.buildImages(3, 0, -1, -1);
            }
            if(Game.font == null)
            {
                byte[] fontData = readEntry(0);
                Game.font = new Animation();
                Game.font.readData(fontData, 0);
                Game.font.buildImages(1, 0, -1, -1);
            }
            Game.font.setLineSpacing(2);
            Game.font.setCharSpacing(0);
            Game.font.currentPalette = 1;
            
            // This closes the pack opened at step 2, which the two fonts are read from.
            closeResource();
        } else
        if(Game.screenState == 4)
        {
            openResource("/d");
            byte[] spriteData = readEntry(2);
            menuSprite = new Animation();
            menuSprite.readData(spriteData, 0);
            closeResource();
            menuSprite.buildImages(0, 0, -1, -1);
            menuSprite.releaseData();
        } else
        if(Game.screenState == 5)
        {
            // The pack stays open through steps 6 to 11, and step 11 closes it. Entry 0 is the
            // back image, 1 to 4 the banners, 5 to 8 the buttons, 9 to 12 the select images and 13
            // to 14 the extra icons.
            openResource("/q");
            Game.backImage = readImage(0);
            if(Game.altLink)
            {
                Game.frontImage = readImage(13);
                Game.spareImage = readImage(14);
            }
            Game.bannerImages = new Image[4];
        } else
        if(Game.screenState >= 6 && Game.screenState <= 9)
        {
            // Steps 6 to 9 fill banner slots 0 to 3 from entries 1 to 4.
            Game.bannerImages[Game.screenState - 6] = readImage((1 + Game.screenState) - 6);
        } else
        if(Game.screenState == 10)
        {
            Game.buttonImages = new Image[4];
            for(int i = 0; i < 4; i++)
                Game.buttonImages[i] = readImage(5 + i);

        } else
        if(Game.screenState == 11)
        {
            Game.selectImages = new Image[4];
            for(int i = 0; i < 4; i++)
                Game.selectImages[i] = readImage(9 + i);
            closeResource();
        } else
        if(Game.screenState == 12)
        {            
            readLinkProperties(false);
            Game.menuStep = 0;
            setState(14);
            // From here on screenState holds the menu page shown, not a load step.
            Game.screenState = Game.enabledEntries[Game.menuStep];
            Game.gameCompleted = false;
        }
        // screenState counts load steps while state 15 lasts. Step 12 leaves that state, so the
        // counter stops and screenState then holds the first menu page.
        if(Game.gameState == 15)
            Game.screenState++;
    }

    /**
     * Module 5 is always drawn bottom left. Module 6 is drawn bottom right only when hasLink is
     * set. Both keep a 2 px margin.
     */
    public static final void drawSoftKeyIcons(boolean hasLink)
    {
        Game.gfx.setClip(0, 0, 132, 176);
        if(hasLink)
            Game.menuSprite.paintModule(Game.gfx, 6, 132 - Game.menuSprite.widths[6] - 2, 176 - Game.menuSprite.heights[6] - 2, 0);
        Game.menuSprite.paintModule(Game.gfx, 5, 2, 176 - Game.menuSprite.heights[5] - 2, 0);
    }

    public static final void drawGradientBar(int edgeColor, int middleColor)
    {
        // The screen is drawn as 34 bands of 5 px (170 px). The weight is 256 at the top band, 0
        // at band 17 in the middle and 240 at the bottom band.
        for(int y = 0; y < 34; y++)
        {
            int dist = y >= 17 ? y - 17 : 17 - y;
            int colorBlend = blendColors(edgeColor, middleColor, (dist << 8) / 17);
            Game.gfx.setColor(colorBlend);
            fillArea(0, y * 5, 132, 5);
        }

        // The last 6 px (170 to 175) are left over after the 5 px bands and are filled plainly.
        Game.gfx.setColor(edgeColor);
        fillArea(0, 170, 132, 6);
    }

    public static final void drawArrows(boolean left, boolean right)
    {
        // The offset cycles 0 to 3, changing every two ticks, and moves both arrows outward.
        int arrowOffset = (int)((Game.frameCounter >> 1) & 3);
        if(Game.screenState == 7)
        {
            Game.menuSprite.paintFrame(Game.gfx, 0, 5 - arrowOffset, 97, 0);
            Game.menuSprite.paintFrame(Game.gfx, 1, 127 + arrowOffset, 97, 0);
        } else
        {
            Game.menuSprite.paintFrame(Game.gfx, 0, 5 - arrowOffset, 88, 0);
            Game.menuSprite.paintFrame(Game.gfx, 1, 127 + arrowOffset, 88, 0);
        }
    }

    public static final void drawTextButton(int textId, int x, int y, int anchor)
    {
        // The button blinks: it is hidden for 7 of every 16 ticks.
        if((Game.frameCounter & 15L) < 7L)
            return;
        String msg = getText(textId);
        Game.font.wrapText(msg, 132, 0, 40);
        // 8 px padding leaves 4 px of red around the text on each side.
        int w = Animation.maxLineWidth + 8;        
        int h = Animation.totalHeight + 8;
        // The anchor bits follow the Graphics constants: 1 is HCENTER, 8 RIGHT, 2 VCENTER, 32
        // BOTTOM. Otherwise x and y are the top left corner.
        if((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else 
        if((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;
        else 
        if((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        Game.gfx.setColor(16711680);
        fillArea(x, y, w, h);
        Game.font.drawText(Game.gfx, msg, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    public static final void drawBannerScreen(int screenId, boolean hasLink)
    {
        drawGradientBar(0, 136);
        Game.gfx.drawImage(Game.bannerImages[screenId], 66, 30, Graphics.HCENTER | Graphics.TOP);
        // The wrap width leaves out both soft key icons so the text does not run under them.
        Game.font.drawTextByIdAligned(Game.gfx, 49 + screenId, 66, 154, Graphics.HCENTER | Graphics.VCENTER, 132 - Game.menuSprite.widths[6] - Game.menuSprite.widths[5], false);
        drawSoftKeyIcons(hasLink);
    }

    public static final void drawLastBannerPage(boolean hasLink)
    {
        drawGradientBar(0, 9044224);
        Game.gfx.drawImage(Game.bannerImages[3], 66, 5, Graphics.HCENTER | Graphics.TOP);
        Game.font.drawTextByIdAligned(Game.gfx, 31, 66, 88, Graphics.HCENTER | Graphics.VCENTER, 90, false);
        drawSoftKeyIcons(hasLink);
    }

    public static final void drawLinkPage(boolean hasLink)
    {
        drawGradientBar(0, 136);
        Game.gfx.drawImage(Game.backImage, 66, 5, Graphics.HCENTER | Graphics.TOP);
        Game.fontSprite.currentPalette = 3;
        Game.fontSprite.drawTextById(Game.gfx, 34, 66, Game.backImage.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
        Game.fontSprite.currentPalette = 0;
        Game.font.currentPalette = 1;
        Game.font.drawTextByIdAligned(Game.gfx, 32, 66, 88, Graphics.HCENTER | Graphics.VCENTER, 90, false);
        drawSoftKeyIcons(hasLink);
    }

    public static final void drawAltLinkPage(boolean hasLink)
    {
        drawGradientBar(0, 0);
        Game.gfx.drawImage(Game.frontImage, 66, 5, Graphics.HCENTER | Graphics.TOP);
        Game.gfx.drawImage(Game.spareImage, 44, 115, Graphics.TOP | Graphics.LEFT);
        Game.font.currentPalette = 1;
        Game.font.drawTextByIdAligned(Game.gfx, 62, 66, 51, Graphics.HCENTER | Graphics.VCENTER, 90, false);
        drawSoftKeyIcons(hasLink);
    }

    public static final void drawItemList()
    {
        drawGradientBar(0, 136);
        Game.gfx.drawImage(Game.backImage, 66, 5, Graphics.HCENTER | Graphics.TOP);
        int currentY = 5 + Game.backImage.getHeight() + Game.fontSprite.getLineSpacing();
        Game.fontSprite.currentPalette = 3;
        Game.fontSprite.drawTextById(Game.gfx, Game.screenState != 3 ? 57 : 52, 66, currentY, Graphics.HCENTER | Graphics.TOP);
        currentY += Game.fontSprite.heights[0] + Game.fontSprite.getLineSpacing();
        int count = Game.screenState != 3 ? Game.enabledExtraCount : Game.enabledSubCount;
        byte[] indices = Game.screenState != 3 ? Game.enabledExtraEntries : Game.enabledSubEntries;
        // The list block is 104 px high and is centred in the space below the title. With currentY = 60
        // the list starts at 60 + (116 / 2 - 52) = 66. listTop keeps this origin for the
        // selection frame.
        Game.listTop = currentY + ((176 - currentY) / 2 - 52);
        int y = Game.listTop;
        Game.fontSprite.currentPalette = 0;
        Game.font.currentPalette = 1;
        Image[] images = Game.screenState != 3 ? Game.selectImages : Game.buttonImages;
        // Icons and text are drawn vertically centred, so 11 is the middle of a 22 px row.
        y += 11;
        int firstTextId = Game.screenState != 3 ? 58 : 53;
        for(int row = 0; row < count; row++)
        {
            Game.gfx.drawImage(images[indices[row]], 23, y, Graphics.VCENTER | Graphics.LEFT);
            Game.font.drawTextByIdAligned(Game.gfx, firstTextId + indices[row], 40, y, Graphics.VCENTER | Graphics.LEFT, 69, false);
            y += 23;
            y += 4;
        }
        
        boolean hasIcon = false;
        // appProperties entries 5 to 8 belong to sub items and entries 9 and up to extra items. A
        // non-null entry shows the confirm soft key.
        if(Game.screenState == 3)
            hasIcon = Game.appProperties[5 + Game.enabledSubEntries[Game.menuIndex]] != null;
        else 
        if(Game.screenState == 4)
            hasIcon = Game.appProperties[9 + Game.enabledExtraEntries[Game.menuIndex]] != null;
        drawSoftKeyIcons(hasIcon);
        Game.gfx.setColor(0xFF0000);
        // 27 is the row pitch of the loop above (23 + 4), so the frame lines up with row
        // menuIndex.
        currentY = Game.listTop + 27 * Game.menuIndex;
        Game.gfx.drawRect(20, currentY, 92, 22);
        Game.gfx.drawRect(19, currentY - 1, 94, 24);
    }

    static final void openUrl(String url)
    {
        try
        {
            GloftGANG.midlet.platformRequest(url);
        }
        catch(Exception e) { }
    }

    static final void updateMoreGames()
    {
        boolean prevPressed = Game.keyStates[5] < 0;
        boolean nextPressed = Game.keyStates[7] < 0;
        boolean up = Game.keyStates[3] < 0;
        boolean down = Game.keyStates[9] < 0;
        
        if(Game.screenState == 3 || Game.screenState == 4)
        {
            Game.font.setLineSpacing(0);
            Game.drawItemList();
            Game.font.setLineSpacing(2);
        } else
        if(Game.screenState == 5)
        {
            drawLastBannerPage(Game.appProperties[3] != null);
            if(Game.appProperties[3] != null)
                drawTextButton(33, 66, 166, Graphics.HCENTER | Graphics.BOTTOM);
        } else
        if(Game.screenState == 6)
        {
            drawLinkPage(Game.appProperties[4] != null);
            if(Game.appProperties[4] != null)
                drawTextButton(33, 66, 166, Graphics.HCENTER | Graphics.BOTTOM);
        } else
        if(Game.screenState == 7)
        {
            drawAltLinkPage(Game.appProperties[4] != null);
            if(Game.appProperties[4] != null)
                drawTextButton(33, 66, 110, Graphics.HCENTER | Graphics.BOTTOM);
        } else
        {
            drawBannerScreen(Game.screenState, Game.appProperties[Game.screenState] != null);
            if(Game.appProperties[Game.screenState] != null)
                drawTextButton(30, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
        }
        if(Game.enabledCount > 1)
            drawArrows(prevPressed, nextPressed);
        // Horizontal keys wrap around the enabled pages and reset the list selection. Vertical
        // keys below clamp within the list instead.
        if(prevPressed)
        {
            Game.menuStep--;
            if(Game.menuStep < 0)
                Game.menuStep = Game.enabledCount - 1;
            Game.screenState = Game.enabledEntries[Game.menuStep];
            Game.menuIndex = 0;
        }
        if(nextPressed)
        {
            Game.menuStep++;
            if(Game.menuStep >= Game.enabledCount)
                Game.menuStep = 0;
            Game.screenState = Game.enabledEntries[Game.menuStep];            
            Game.menuIndex = 0;
        }
        if(Game.screenState == 3 || Game.screenState == 4)
        {
            if(down)
            {
                byte listCount = Game.screenState != 3 ? Game.enabledExtraCount : Game.enabledSubCount;
                Game.menuIndex++;
                if(Game.menuIndex >= listCount)
                    Game.menuIndex = listCount - 1;
            }
            if(up)
            {
                Game.menuIndex--;
                if(Game.menuIndex < 0)
                    Game.menuIndex = 0;
            }
        }
        if(Game.keyStates[14] < 0 || Game.keyStates[6] < 0)
        {
            String url = null;
            if(Game.screenState >= 0 && Game.screenState <= 2)
            {
                url = Game.appProperties[Game.screenState];
            } else
            if(Game.screenState == 5)
            {
                url = Game.appProperties[3];
            } else
            if(Game.screenState == 6)
            {
                url = Game.appProperties[4];
            } else
            if(Game.screenState == 7)
            {
                url = Game.appProperties[4];
            } else
            if(Game.screenState == 3)
            {
                url = Game.appProperties[5 + Game.enabledSubEntries[Game.menuIndex]];
            } else
            if(Game.screenState == 4)
                url = Game.appProperties[9 + Game.enabledExtraEntries[Game.menuIndex]];
            // Only pages with a non-null property entry react to confirm. The entry is stored in
            // pendingUrl and confirmed is set.
            if(url != null)
            {
                Game.pendingUrl = url;
                Game.confirmed = true;
            }
        }
        if(Game.keyStates[13] < 0)
        {
            Game.menuSprite = null;
            Game.bannerImages = null;
            Game.appProperties = null;
            Game.font = null;
            // The menu only needs palettes 0 and 3. Palettes 1 and 2 are cached here, and palette
            // 3 is dropped, before releaseData frees the data they are built from.
            Game.fontSprite.buildImages(1, 0, -1, -1);
            Game.fontSprite.buildImages(2, 0, -1, -1);
            Game.fontSprite.clearImages(3);
            Game.fontSprite.releaseData();
            Game.backImage = null;
            if(Game.altLink)
            {
                Game.frontImage = null;
                Game.spareImage = null;
            }
            Game.selectImages = null;
            Game.buttonImages = null;
            Game.enabledEntries = null;
            Game.enabledSubEntries = null;
            Game.enabledExtraEntries = null;
            // returnState 2 makes the main menu highlight item 2 (More games) again.
            Game.returnState = 2;
            setState(5);
        }
    }

    public static final void fillArea(int x, int y, int w, int h)
    {
        Game.gfx.fillRect(x, y, w, h);
    }

    // Unloads the previous level and loads the next one, one step per call
    private static final void runLoadingStep()
    {
        if(Game.stateStep == 0)
        {
            Game.backBuffer.setColor(0);
            Game.backBuffer.setClip(0, 0, 132, 176);
            invalidateRegion(0, 0, 160, 170);
            Game.backBuffer.fillRect(0, 0, 132, 176);
            Game.backgroundColor = 0;
            if(Game.font != null)
            {
                Game.font.currentPalette = 1;
                Game.font.drawTextById(Game.backBuffer, 0, 129, 150, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if(Game.raceMode)
                Game.loadingScreenIndex = 2;
            else
            if(Game.pendingSpawn == -1)
                Game.loadingScreenIndex = 0;
            else
                Game.loadingScreenIndex = 1;
            if(Game.raceMode)
                Game.bonusIndex = 0;
            else
            if(Game.pendingAction != -1)
                Game.hasCheckpoint = false;
            Game.showSplash = !Game.raceMode && Game.pendingAction == -1;
            if(Game.returnState != 2 && !Game.raceMode && Game.pendingAction == -1)
            {
                // A fresh level with no pending action jumps straight to step 28 and skips the
                // unload steps; step 28 then runs in this same call because the checks below read
                // the new value.
                Game.stateStep = 28;
            } else
            {
                refreshSlotEnabled();
                stopCurrentSound();
                Game.stateStep = 0;
            }
        }
        int progress;
        // The bar is scaled to the number of steps the current path runs. The unload-only path
        // stops at step 27 (divisor 33). The fresh-level path runs steps 28 to 89 (61 steps), so
        // step 58 gives (30 * 132) / 61 = 64 px. The full unload and reload runs steps 0 to 89.
        if(Game.returnState == 2)
            progress = (Game.stateStep * 132) / 33;
        else
        if(!Game.raceMode && Game.pendingAction == -1)
            progress = ((Game.stateStep - 28) * 132) / 61;
        else
            progress = (Game.stateStep * 132) / 89;
        drawProgressBar(progress);
        if(Game.stateStep == 0)
        {
            releaseActors();
            resetScene();
            Game.player = null;
            Game.driver = null;
            Game.trackedShip = null;
            Game.followedShip = null;
            Game.pickedShip = null;
            Game.focusShip = null;
        } else
        if(Game.stateStep == 1)
        {
            clearQueueArrays();
            for(int i = 0; i < 128; i++)
                Game.actorPool[i] = null;

            for(int i = 0; i < 5; i++)
                Game.actorLists[i] = null;

            Game.queueHeads = null;
            Game.spawnTable = null;
            Game.costTable = null;
            Game.businessConfig = null;
            Game.mapBlocks = null;
            releasePixelData();
            releaseMapData();
            Ship.clearEffects();
            Game.clearMessages();
        } else
        if(Game.stateStep >= 2 && Game.stateStep < 27)
        {
            Game.screenState = (byte)(Game.stateStep - 2);
            // While an action is pending, only slots flagged in activeFlags are cleared. Otherwise
            // every slot from 0 to 24 is cleared.
            if(Game.pendingAction == -1 || Game.activeFlags[Game.screenState])
                Game.sprites[Game.screenState] = null;
        } else
        if(Game.stateStep == 27)
        {
            Game.hudIcon = null;
            Game.objectIcon = null;
            Game.edgeArrow = null;
            Game.hudFont = null;
            Ship.shadowImage = null;
            Game.cellLayers = null;
            Game.roomTiles = null;
            Game.cellMaps = null;
            Game.cellLinks = null;
            Game.entryPoints = null;
            Game.pathEdges = null;
            Game.spawnPoints = null;
            Game.spawnTypes = null;
            Game.parkedVehicles = null;
            Game.triggerActions = null;
            Game.doorPoints = null;
            Game.soldierSpawnPoints = null;
            Game.itemPoints = null;
            Game.shortTables = null;
            Game.eventTables = null;
            Game.eventScripts = null;
            Game.finishScripts = null;
            Game.sceneScripts = null;
            Ship.pathTable = null;
            Ship.pathLinks = null;
            Game.levelConfig = null;
            stopCurrentSound();
            // Sounds 1 to 23 are stopped before the level data goes away and are started again at
            // step 84.
            for(int i = 1; i < 24; i++)
                unloadSound(i);

            // The unload-only path ends here: it resets the step counter, switches to the state
            // stored in returnState and returns before the increment at the end.
            if(Game.returnState == 2)
            {
                Game.stateStep = 0;
                Game.pendingAction = -1;
                setState(Game.returnState);
                Game.returnState = -1;
                return;
            }
        } else
        if(Game.stateStep == 28)
        {
            if(Game.currentChapter == 0)
                loadText(0);
            else
                loadText(1);
            openResource("/p");
            byte[] spriteData = readEntry(0);
            Game.sprites[23] = new Animation();
            Game.sprites[23].readData(spriteData, 0);
            spriteData = readEntry(1);
            Game.sprites[24] = new Animation();
            Game.sprites[24].readData(spriteData, 0);
            // Row 0 is used for a fresh level, row 1 when a spawn is pending and row 2 in race
            // mode, as chosen at step 0.
            Game.drawCommands = readIntMatrix(2)[Game.loadingScreenIndex];
            closeResource();
            // Rescale the y coordinates of the commands from a 160 to a 176 pixel high screen
            int cmdPtr = 0;
            // Records have a fixed size per opcode: 0 takes 6 ints, 1 takes 7, 2 and 4 take 5, 3
            // and 5 take 2. The y value at offset 4 of opcodes 1, 2 and 4 is scaled by 176/160, so
            // 80 becomes 88. Any other opcode leaves cmdPtr unchanged, so the table may only hold
            // these six.
            do
            {
                if(cmdPtr >= Game.drawCommands.length)
                    break;
                if(Game.drawCommands[cmdPtr] == 0)
                {
                    cmdPtr += 6;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 4)
                {
                    Game.drawCommands[cmdPtr + 4] = (Game.drawCommands[cmdPtr + 4] * 176) / 160;
                    cmdPtr += 5;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 3)
                {
                    cmdPtr += 2;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 5)
                {
                    cmdPtr += 2;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 1)
                {
                    Game.drawCommands[cmdPtr + 4] = (Game.drawCommands[cmdPtr + 4] * 176) / 160;
                    cmdPtr += 7;
                    continue;
                }
                if(Game.drawCommands[cmdPtr] == 2)
                {
                    Game.drawCommands[cmdPtr + 4] = (Game.drawCommands[cmdPtr + 4] * 176) / 160;
                    cmdPtr += 5;
                }
            } while(true);
            renderDrawCommands();
            if(Game.font != null)
            {
                Game.font.currentPalette = 1;
                Game.font.drawTextById(Game.backBuffer, 0, 129, 150, Graphics.BOTTOM | Graphics.RIGHT);
            }
            Game.drawCommands = null;
            // Slots 23 and 24 only serve the loading picture and are dropped once it is drawn.
            Game.sprites[23] = null;
            Game.sprites[24] = null;
            Game.lastCameraX = -1;
            Game.lastCameraY = -1;
            initQueue();
            clearProjectiles();
            Ship.blinkCounter = 0;
            Ship.spawnPending = false;
            Game.tintPixels = new int[660];
        } else
        if(Game.stateStep == 29)
        {
            openResource("/e");
            Game.levelConfig = readByteArray(10);
            closeResource();
        } else
        if(Game.stateStep == 30)
        {
            if(Game.currentChapter == 0)
                openResource("/g");
            else
                openResource("/r");
            // levelConfig holds 11 bytes per chapter. Offset 0 is the index entry, 1 the tiles,
            // 2 the map, 3 the spawn table and 4 the event table offset.
            loadMap(Game.levelConfig[(Game.currentChapter * 11) + 2]);
            closeResource();
        } else
        if(Game.stateStep == 31)
        {
            if(Game.currentChapter == 0)
                openResource("/h");
            else
                openResource("/s");
            // The pack opened here stays open for step 32, which reads the tiles from it and then
            // closes it. These two steps must stay adjacent and in this order.
            loadMapLayout(Game.levelConfig[(Game.currentChapter * 11) + 0]);
        } else
        if(Game.stateStep == 32)
        {
            loadTiles(Game.levelConfig[(Game.currentChapter * 11) + 1]);
            closeResource();
        } else
        if(Game.stateStep == 33)
        {
            openResource("/e");
            Game.costTable = readByteArray(15 + Game.currentChapter);
            Game.businessConfig = readShortArray(17);
            closeResource();
            Game.packIndex = 0;
            Game.selectNextSet();
        } else
        if(Game.stateStep >= 34 && Game.stateStep < 59)
        {
            // screenState indexes gfxData, which also holds the -1 pack separators. Subtracting
            // packIndex, the number of separators passed so far, gives the sprite slot. Two
            // separators in a row are not handled.
            Game.screenState = (byte)((Game.stateStep + Game.packIndex) - 34);
            boolean openNextPack = false;
            if(Game.screenState == 0)
                openNextPack = true;
            // -1 marks the switch to the next resource pack
            if(Game.gfxData[Game.screenState] == -1)
            {
                Game.screenState++;
                Game.packIndex++;
                openNextPack = true;
            }
            // The first entry opens the first pack, and each separator closes the current pack and
            // opens resourcePaths[packIndex]. The last pack stays open until step 84 closes it.
            if(openNextPack)
            {
                Game.closeResource();
                Game.openResource(Game.resourcePaths[Game.packIndex]);
            }
            if(Game.activeFlags[Game.screenState - Game.packIndex])
            {
                byte[] spriteData = readEntry(Game.gfxData[Game.screenState]);
                Game.sprites[Game.screenState - Game.packIndex] = new Animation();
                Game.sprites[Game.screenState - Game.packIndex].readData(spriteData, 0);
            }
        } else
        if(Game.stateStep >= 59 && Game.stateStep < 84)
        {
            Game.screenState = (byte)(Game.stateStep - 59);
            if(Game.activeFlags[Game.screenState])
            {
                Animation sprite = Game.sprites[Game.screenState];
                if(Game.screenState == 22)
                    sprite.forceAlpha = true;
                if(sprite.compactFrames)
                {
                    // Collect for each module the palettes its frames use
                    int len = sprite.partData.length;
                    // modulePaletteMasks only exists while buildImages runs on this sprite. Each entry is a
                    // bit mask of palettes, so palette numbers must stay below 8 to fit in a byte.
                    Game.modulePaletteMasks = new byte[sprite.moduleCount];
                    // partData holds 5 bytes per entry: byte 0 is the module index, byte 3 the
                    // palette and byte 4 flags. Entries with flag 0x10 add no palette.
                    for(int q = 0; q < len; q += 5)
                    {
                        if((sprite.partData[q + 4] & 0x10) != 0)
                            continue;
                        int moduleIndex = sprite.partData[q] & 0xFF;
                        int paletteIndex = sprite.partData[q + 3];
                        Game.modulePaletteMasks[moduleIndex] |= 1 << paletteIndex;
                    }
                    // The cache is built before releaseData, because it is made from the loaded
                    // data.
                    sprite.buildImages(0, 0, -1, -1);
                    Game.modulePaletteMasks = null;
                    sprite.releaseData();
                } else
                {
                    sprite.buildImages(0, 0, -1, -1);
                    if(Game.screenState == 18)
                        sprite.buildImages(1, 0, -1, -1);
                    sprite.releaseData();
                }
            }
        } else
        if(Game.stateStep == 84)
        {
            // The shadow is a 16 x 5 grey ellipse drawn over a white background that is removed
            // below.
            Ship.shadowImage = Image.createImage(16, 5);
            Graphics g;
            (g = Ship.shadowImage.getGraphics()).setColor(0xFFFFFF);
            g.fillRect(0, 0, 16, 5);
            g.setColor(0x727272);
            g.drawLine(6, 0, 10, 0);
            g.drawLine(2, 1, 13, 1);
            g.drawLine(0, 2, 15, 2);
            g.drawLine(2, 3, 13, 3);
            g.drawLine(6, 4, 10, 4);
            // 16 * 5 = 80 pixels, one int per pixel of the shadow image.
            int[] pixels = new int[80];
            Ship.shadowImage.getRGB(pixels, 0, 16, 0, 0, 16, 5);
            // Make the white background transparent
            for(int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++)
                if((pixels[pixelIndex] & 0xFFFFFF) == g.getDisplayColor(0xffffff))
                    pixels[pixelIndex] = 0;
            Ship.shadowImage = Image.createRGBImage(pixels, 16, 5, true);

            for(int sound = 1; sound < 24; sound++)
                Game.loadSound(sound);

            Game.closeResource();
        } else
        if(Game.stateStep == 85)
        {
            Game.lastCameraX = -1;
            Game.lastCameraY = -1;
            openResource("/c");
            byte[] spriteData = readEntry(2);
            Game.hudFont = new Animation();
            Game.hudFont.readData(spriteData, 0);
            Game.font.currentPalette = 1;
            Game.hudIcon = new Pose(Game.sprites[0], 0, 0);
            Game.objectIcon = new Pose(Game.sprites[14], 0, 0);
            Game.edgeArrow = new Pose(Game.sprites[1], 0, 0);
            Game.edgeArrow.setPose(1);
        } else
        if(Game.stateStep == 86)
        {
            Game.openResource("/e");
            Game.missionSet = Game.levelConfig[(Game.currentChapter * 11) + 4];
            // A negative offset loads no event tables 3 to 8, and those fields stay null.
            if(Game.missionSet >= 0)
            {
                Game.eventTables = Game.readShortMatrix(3 + Game.missionSet);
                Game.eventScripts = Game.readShortMatrix(5 + Game.missionSet);
                Game.finishScripts = Game.readShortMatrix(7 + Game.missionSet);
            }
            Game.sceneScripts = Game.readShortMatrix(9);
            Game.cellLayers = Game.readByteMatrix(11);
            Game.roomTiles = Game.readByteMatrix(12);
            Ship.pathTable = Game.readShortMatrix(13);
            Ship.pathLinks = Game.readShortMatrix(14);
            Game.closeResource();
            Game.initActorPool();
            Game.loadLevelData(Game.levelConfig[(Game.currentChapter * 11) + 3]);

            Game.aimCursor.spawnSimple((byte)1, -1, -1, null, -1, (byte)-1, 0);
        } else
        if(Game.stateStep == 87)
        {
            if(Game.cellMaps != null)
                Game.linkNeighbors();
        } else
        if(Game.stateStep == 88)
            Ship.initEffects();
        else
        if(Game.stateStep == 89)
        {
            // resetLevel gets true for a fresh level (not a race, no pending action).
            Game.levelLoaded = true;
            Game.resetLevel(!Game.raceMode && Game.pendingAction == -1);            
            Game.sprites[23] = null;
            Game.sprites[24] = null;
            if(Game.businessData[0] == 0)
                Game.resetSlots();
            if(Game.fieldData[0] == 0)
                Game.resetFields();
            Game.resetShake();
            Game.shakeTicks = 0;
            Game.clearKeys();

            // Without the fade, startCountdown starts at 5.
            if(!Game.showSplash)
                Game.startCountdown = 5;
            setState(7);            
            Game.dirtyFlags = 255;            
            Game.introActive = !Game.raceMode;
            Game.lastCheckTime = System.currentTimeMillis();
            Game.raining = false;
            if(Game.returnState != 2)
                introStartTime = System.currentTimeMillis();
            stopCurrentSound();
        }
        Game.stateStep++;
    }

    /**
     * Executes the command list in drawCommands on the back buffer.
     */
    private static final void renderDrawCommands() {
        int[] commands;
        int spritePalette = loadingScreenIndex;
        int i;
        // Reset the clip to the full 132x176 screen so that a clip left by earlier drawing cannot
        // hide commands.
        backBuffer.setClip(0, 0, 132, 176);
        i = 0;
        commands = drawCommands;

        // Each opcode is followed by a fixed number of operands: 5 takes 1, 0 takes 5, 4 takes 4,
        // 1 takes 6, 2 takes 4 and 3 takes 1. Every branch must skip exactly that many ints, or
        // every later command is read out of step.
        while (i < commands.length) {
            int j;
            if (commands[i] == 5) {
                backgroundColor = commands[i + 1];
                i += 2;
            } else{
                if (commands[i] == 0) {
                    backBuffer.setColor(commands[i + 1]);
                    invalidateRegion(commands[i + 2], commands[i + 3], commands[i + 4], commands[i + 5]);
                    backBuffer.fillRect(commands[i + 2], commands[i + 3], commands[i + 4], commands[i + 5]);
                    i += 6;
                }else{
                    // 4: vertical gradient between two colors
                    if (commands[i] == 4) {
                        int topColor = commands[i + 1];
                        int bottomColor = commands[i + 2];
                        for (j = 0; j < commands[i + 4]; j++) {
                            int rowColor = 0;
                            for (int k = 0; k < 3; k++) {
                                // Each channel is blended linearly from topColor at the top row to
                                // bottomColor at the bottom. For example, topColor 0xFF0000, bottomColor 0x0000FF,
                                // height 4 and row 1 give red 255*3/4 = 191 and blue
                                // 255*1/4 = 63.
                                int channel = ((topColor >> 8 * k & 0xff) * (commands[i + 4] - j) + (bottomColor >> 8 * k & 0xff) * j)
                                        / commands[i + 4];
                                if (channel > 255) {
                                    channel = 255;
                                }
                                rowColor += (channel & 0xff) << 8 * k;
                            }
                            backBuffer.setColor(rowColor);
                            invalidateRegion(0, commands[i + 3] + j, 132, commands[i + 3] + j);
                            backBuffer.drawLine(0, commands[i + 3] + j, 132, commands[i + 3] + j);
                        }
                        i += 5;
                    }else{
                        // 1: text
                        if (commands[i] == 1) {
                            font.currentPalette = commands[i + 2];
                            font.drawTextByIdAligned(backBuffer, commands[i + 1], commands[i + 3], commands[i + 4], commands[i + 6], commands[i + 5],
                                    false);
                            i += 7;
                        }else{
                            // 2: sprite frame
                            if (commands[i] == 2) {
                                int spriteId = commands[i + 1];
                                int sequence = commands[i + 2];
                                if (spriteId < 0) {
                                    // A negative spriteId takes the sprite id and a sequence block from
                                    // the current spawn table entry. Each block is 16 sequences
                                    // wide.
                                    spriteId = frameSets[bonusIndex][pendingSpawn * 3];
                                    sequence += frameSets[bonusIndex][pendingSpawn * 3 + 1] * 16;
                                }
                                if (sprites[spriteId] != null) {
                                    if (spriteId == 23) {
                                        sprites[spriteId].currentPalette = spritePalette;
                                    }
                                    invalidateRegion(commands[i + 3] - 10, commands[i + 4] - 10, 20, 20);
                                    sprites[spriteId].paintSequence(backBuffer, sequence, 0, commands[i + 3], commands[i + 4], 0, 0, 0);
                                    // The first spawn entry gets sprite 20 drawn over it, using
                                    // the sequence one block further on.
                                    if (pendingSpawn == 0 && commands[i + 1] < 0 && sprites[20] != null) {
                                        invalidateRegion(commands[i + 3] - 10, commands[i + 4] - 10, 20, 20);
                                        sprites[20].paintSequence(backBuffer, sequence + 16, 0, commands[i + 3], commands[i + 4], 0, 0,
                                                0);
                                    }
                                }
                                i += 5;
                            }else{
                                // 3: two rows of checkerboard
                                if (commands[i] == 3) {
                                    for (j = 0; j < 2; j++) {
                                        // The first row starts with 0xffffff and the second with
                                        // 0x000000, alternating every 8 pixels. The last cell
                                        // starts at 128 and is cut at 132 by the clip.
                                        boolean white = j == 0;
                                        for (int k = 0; k < 132; k += 8) {
                                            backBuffer.setColor(white ? 0xffffff : 0x000000);
                                            invalidateRegion(k, commands[i + 1] + j * 8, 8, 8);
                                            backBuffer.fillRect(k, commands[i + 1] + j * 8, 8, 8);
                                            white = !white;
                                        }
                                    }
                                    i += 2;
                                }else{
                                    // An unknown opcode is skipped as a single int.
                                    i++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Footer text 0 is drawn in palette 1. drawProgressBar draws the same text at the same
        // place, so both screens match.
        if (font != null) {
            font.currentPalette = 1;
            font.drawTextById(backBuffer, 0, 129, 150, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * progress is a width in pixels from 0 to 132. Anchor 20 is TOP|LEFT, so the image is drawn at
     * the top-left corner over the freshly filled bottom band.
     */
    public static final void drawProgressBar(int progress) {
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(backgroundColor);
        gfx.fillRect(0, 136, 132, 40);
        gfx.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (font != null) {
            font.currentPalette = 1;
            font.drawTextById(gfx, 0, 129, 150, Graphics.BOTTOM | Graphics.RIGHT);
        }
        gfx.setColor(0x000000);
        gfx.fillRect(0, 152, 132, 4);
        gfx.setColor(0xff0000);
        gfx.fillRect(0, 152, progress, 4);
        gfx.setColor(0xffffff);
    }

    /**
     * Parses level entry index from "/f" when currentChapter is 0, otherwise from "/u". The entry is
     * a run of groups, and each group is a run of typed blocks of records.
     */
    private static final void loadLevelData(int index) {
        int group = 0;
        int recordsRead = 0;
        short[][][] data = new short[12][][];
        int groupRecordCount = 0;
        int[] dataLength = { -1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3 };

        short[] recordFields = new short[11];
        short[] blockRecords = null;
        byte[] buf;
        int seek;

        try {
            if (currentChapter == 0) {
                openResource("/f");
            } else {
                openResource("/u");
            }
            buf = readEntry(index);
            closeResource();
            seek = 0;
        } catch (Exception e) {
            // On a read failure the method returns before touching any level field, so the
            // previously loaded level data stays in place.
            closeResource();
            return;
        }
        int type = 0;
        do {
            if (seek >= buf.length)
                break;
            // The group's record total is a signed byte. A value above 127 reads as negative, and
            // the group then contributes no blocks.
            groupRecordCount = buf[seek++];

            // recordsRead adds up the records of each block until the group total is reached. The group
            // index group selects the target array for types 1 to 11.
            for (recordsRead = 0; recordsRead < groupRecordCount;) {
                type = buf[seek++] & 0xff; // max 11
                int blockRecordCount = buf[seek++] & 0xff;
                // fieldCount must not exceed 11, the size of recordFields.
                int fieldCount = buf[seek++] & 0xff;

                if (type == 0) {
                    if (cellMaps == null) {
                        cellMaps = new int[mapSize][];
                    }
                } else {
                    if (type == 1) {
                        if (cellLinks == null) {
                            cellLinks = new int[blockTypeCount][];
                        }
                        cellLinks[group] = new int[blockRecordCount * 5];
                    } else {
                        if (data[type] == null) {
                            data[type] = new short[blockTypeCount][];
                        }
                        data[type][group] = new short[blockRecordCount * dataLength[type]];
                        blockRecords = data[type][group];
                    }
                }
                for (int j = 0; j < blockRecordCount; j++) {
                    for (int k = 0; k < fieldCount; k++) {
                        // Each field is a little-endian 16-bit value. Fields beyond fieldCount
                        // keep the values of the previous record.
                        recordFields[k] = (short) ((buf[seek++] & 0xff) | ((buf[seek++] & 0xff) << 8));
                    }
                    if (type == 0) {
                        for (int s = 0; s < mapSize; s++) {
                            // The low 5 bits of a slot's entry choose which group fills that slot.
                            // One group can fill several slots, each shifted by its own tile
                            // origin.
                            if (((mapBlocks[s] & 0x1f) == group)) {

                                if (cellMaps[s] == null) {
                                    cellMaps[s] = new int[blockRecordCount * 7];
                                }

                                // Only entries whose x is still 0 are written, so an entry already
                                // filled is not overwritten.
                                if (cellMaps[s][j * 7] == 0) {
                                    cellMaps[s][j * 7 + 0] = recordFields[0] + Game.tileXToPixel(s);
                                    cellMaps[s][j * 7 + 1] = recordFields[1] + Game.tileYToPixel(s);

                                    // Adding 128 and masking maps a signed field from -128..127
                                    // onto one byte from 0..255; for example, -1 becomes 127.
                                    cellMaps[s][j * 7 + 3] = (((recordFields[3] + 128) & 255) << 24)
                                            | ((recordFields[2] + 128) & 255) << 16 | ((recordFields[5] + 128) & 255) << 8
                                            | ((recordFields[4] + 128) & 255);
                                    cellMaps[s][j * 7 + 4] = (((recordFields[6] + 128) & 255) << 24)
                                            | ((recordFields[7] + 128) & 255) << 16 | ((recordFields[8] + 128) & 255) << 8
                                            | ((recordFields[9] + 128) & 255);
                                    cellMaps[s][j * 7 + 2] = recordFields[10] & 255;
                                    // Both link words start at -1, which means no neighbour in
                                    // either half.
                                    cellMaps[s][j * 7 + 5] = -1;
                                    cellMaps[s][j * 7 + 6] = -1;
                                }
                            }
                        }
                    } else if (type == 1) {
                        cellLinks[group][j * 5 + 0] = (Game.tileXToPixel(recordFields[5]) + recordFields[0]);
                        cellLinks[group][j * 5 + 1] = (Game.tileYToPixel(recordFields[5]) + recordFields[1]);
                        cellLinks[group][j * 5 + 2] = recordFields[2] & 255 | recordFields[3] << 8 | recordFields[4] << 16;
                        cellLinks[group][j * 5 + 3] = 0;
                        cellLinks[group][j * 5 + 4] = recordFields[6] & 65535 | recordFields[7] << 16;
                    } else {
                        // Records of types 2 to 11 are stored with a stride of dataLength[type].
                        // Slots that no case writes stay 0.
                        blockRecords[j * dataLength[type] + 0] = recordFields[0];
                        blockRecords[j * dataLength[type] + 1] = recordFields[1];
                        switch (type) {
                            case 2:
                            case 3:
                            case 5:
                            case 9:
                            case 11:
                                for (int k = 2; k < fieldCount; k++) {
                                    blockRecords[j * dataLength[type] + k] = recordFields[k];
                                }
                                break;
                            case 4:
                                blockRecords[j * 5 + 2] = recordFields[2];
                                blockRecords[j * 5 + 3] = recordFields[3];
                                blockRecords[j * 5 + 4] = recordFields[4];
                                break;
                            case 6:
                                blockRecords[j * 3 + 2] = (short) (recordFields[2] & 255 | recordFields[3] << 8);
                                break;
                            case 7:
                                blockRecords[j * 6 + 2] = recordFields[2];
                                blockRecords[j * 6 + 3] = -1;
                                break;
                            case 8:
                                blockRecords[j * 6 + 2] = recordFields[2];
                                blockRecords[j * 6 + 3] = (short) (recordFields[3] | recordFields[4] << 8);
                                blockRecords[j * 6 + 4] = (short) (recordFields[5] & 255 | recordFields[6] << 8);
                                blockRecords[j * 6 + 5] = (short) (recordFields[7] | recordFields[8] << 8);
                                break;
                            case 10:
                                blockRecords[j * 4 + 2] = (short) (recordFields[2] | recordFields[3] << 8);
                                blockRecords[j * 4 + 3] = recordFields[4];
                                break;
                        }
                    }
                }
                recordsRead += blockRecordCount;
            }
            group++;
        } while (true);
        // Only complete arrays are published. A type that is absent from the entry leaves its
        // field null.
        entryPoints = data[2];
        pathEdges = data[3];
        spawnPoints = data[4];
        spawnTypes = data[5];
        parkedVehicles = data[6];
        triggerActions = data[7];
        doorPoints = data[8];
        soldierSpawnPoints = data[9];
        itemPoints = data[10];
        shortTables = data[11];
    }

    private static final void linkNeighbors() {
        short linkRight, linkUp, linkLeft, linkDown;
        int i, cellOffset;
        for (i = 0; i < cellMaps.length; i++) {
            if (cellMaps[i] == null)
                continue;
            for (cellOffset = 0; cellOffset < cellMaps[i].length; cellOffset += 7) {
                linkRight = findNearestNeighbor(i, cellOffset, 0);

                linkUp = findNearestNeighbor(i, cellOffset, 1);

                // The right link goes in the high half and the up link in the low half. A half
                // below 0 means unlinked.
                cellMaps[i][cellOffset + 5] = (linkRight & 65535) << 16 | linkUp & 65535;
                linkLeft = findNearestNeighbor(i, cellOffset, 2);

                linkDown = findNearestNeighbor(i, cellOffset, 3);

                cellMaps[i][cellOffset + 6] = (linkLeft & 65535) << 16 | linkDown & 65535;
            }
        }
        // This pass must come after the first one. The first pass rewrites whole link words, which
        // would erase any cross-map link set earlier.
        for (i = 0; i < cellMaps.length; i++) {
            if (cellMaps[i] == null)
                continue;
            for (cellOffset = 0; cellOffset < cellMaps[i].length; cellOffset += 7) {
                linkObjectNeighbor(i, cellOffset);
            }
        }
    }

    /**
     * Finds the nearest cell of the same map that lies in the given direction.
     *
     * @param linkIndex 0 = link right 1 = link up 2 = link left 3 = link down
     * @return the packed cell and map index, or -1 if there is none
     */
    private static short findNearestNeighbor(int mapIndex, int cellIndex, int linkIndex) {
        // The flags hold two bits per direction. Bit 2*d asks for a link; bit 2*d+1 accepts an
        // incoming link from the opposite side.
        if ((cellMaps[mapIndex][cellIndex + 2] & 1 << (linkIndex * 2)) == 0) {
            return -1;
        }
        int mapX = cellMaps[mapIndex][cellIndex + 0];
        int mapY = cellMaps[mapIndex][cellIndex + 1];
        int dx, dy;
        int distanceSquared;
        byte closestID = -1;
        // Starting distance, larger than any squared distance expected between cells.
        int bestDistanceSquared = 268435455;
        byte mapId = (byte) mapIndex;
        for (int otherCell = 0; otherCell < cellMaps[mapIndex].length; otherCell += 7) {
            if (otherCell == cellIndex) {
                continue;
            }
            switch (linkIndex) {
                case 0: // Right
                    // Only cells in the same row or column and on the requested side count. A cell
                    // at an equal coordinate qualifies too.
                    if (cellMaps[mapIndex][otherCell + 1] == mapY && cellMaps[mapIndex][otherCell + 0] >= mapX) {
                        break;
                    }
                    continue;
                case 1: // Up
                    if (cellMaps[mapIndex][otherCell + 0] == mapX && cellMaps[mapIndex][otherCell + 1] <= mapY) {
                        break;
                    }
                    continue;
                case 2: // Left
                    if (cellMaps[mapIndex][otherCell + 1] == mapY && cellMaps[mapIndex][otherCell + 0] <= mapX) {
                        break;
                    }
                    continue;
                case 3: // Down
                    if (cellMaps[mapIndex][otherCell + 0] == mapX && cellMaps[mapIndex][otherCell + 1] >= mapY) {
                        break;
                    }
                    continue;
            }

            distanceSquared = (dx = cellMaps[mapIndex][otherCell + 0] - mapX) * dx
                    + (dy = cellMaps[mapIndex][otherCell + 1] - mapY) * dy;
            // Strictly smaller, so on a tie the earlier cell wins.
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                closestID = (byte) (otherCell / 7);
            }
        }
        if (closestID == -1) {
            return -1;
        } else {
            // The low byte holds the cell number and the high byte the map index; for example,
            // cell 3 of map 5 gives 0x0503. A map index of 128 or more makes the value negative,
            // and it is then read as unlinked.
            return (short) (closestID & 255 | (mapId & 255) << 8);
        }
    }

    /**
     * Links the still unlinked directions of a cell to a matching cell of the adjacent map,
     * or clears the direction when there is none.
     */
    private static final void linkObjectNeighbor(int mapIndex, int cellIndex) {
        if (cellMaps[mapIndex] == null) {
            return;
        }
        // Maps form a row-major grid mapColumns wide, in the order right, up, left, down.
        int[] offsets = { 1, -mapColumns, -1, mapColumns };
        int direction = 0;
        boolean linked = false;

        short thisTarget;
        for (direction = 0; direction < 4; direction++) {
            if ((cellMaps[mapIndex][cellIndex + 2] & 1 << (2 * direction)) != 0) {
                switch (direction) {
                    case 0: // Right
                        thisTarget = (short) (cellMaps[mapIndex][cellIndex + 5] >> 16);
                        // A direction that the same map already linked is kept.
                        if (thisTarget >= 0) {
                            continue;
                        }
                        break;
                    case 1: // Up
                        thisTarget = (short) cellMaps[mapIndex][cellIndex + 5];
                        if (thisTarget >= 0) {
                            continue;
                        }
                        break;
                    case 2: // Left
                        thisTarget = (short) (cellMaps[mapIndex][cellIndex + 6] >> 16);
                        if (thisTarget >= 0) {
                            continue;
                        }
                        break;
                    case 3: // Down
                        thisTarget = (short) cellMaps[mapIndex][cellIndex + 6];
                        if (thisTarget >= 0) {
                            continue;
                        }
                        break;
                }
                int neighborMap = mapIndex + offsets[direction];
                if (neighborMap >= 0 && neighborMap < mapSize) {
                    if (cellMaps[neighborMap] != null) {
                        // Stops a right link on the last column and a left link on the first
                        // column from wrapping into the next or previous row.
                        if ((direction != 0 || mapIndex % mapColumns != mapColumns - 1)
                                && (direction != 2 || mapIndex % mapColumns != 0)) {
                            int mapX = cellMaps[mapIndex][cellIndex + 0];
                            int mapY = cellMaps[mapIndex][cellIndex + 1];
                            int thisCellId = cellIndex / 7 & 255 | (mapIndex & 255) << 8;
                            linked = false;
                            // The first matching cell in scan order is taken, not the nearest one.
                            // Its existing opposite link is overwritten.
                            for (int neighborCell = 0; !linked && neighborCell < cellMaps[neighborMap].length; neighborCell += 7) {
                                switch (direction) {
                                    case 0: // Right
                                        if (cellMaps[neighborMap][neighborCell + 1] == mapY && cellMaps[neighborMap][neighborCell + 0] >= mapX) {
                                            break;
                                        }
                                        continue;
                                    case 1: // Up
                                        if (cellMaps[neighborMap][neighborCell + 0] == mapX && cellMaps[neighborMap][neighborCell + 1] <= mapY) {
                                            break;
                                        }
                                        continue;
                                    case 2: // Left
                                        if (cellMaps[neighborMap][neighborCell + 1] == mapY && cellMaps[neighborMap][neighborCell + 0] <= mapX) {
                                            break;
                                        }
                                        continue;
                                    case 3: // Down
                                        if (cellMaps[neighborMap][neighborCell + 0] == mapX && cellMaps[neighborMap][neighborCell + 1] >= mapY) {
                                            break;
                                        }
                                        continue;
                                }
                                // direction ^ 2 gives the opposite direction, so the other cell must accept
                                // links from this side.
                                if ((cellMaps[neighborMap][neighborCell + 2] & 2 << (2 * (direction ^ 2))) == 0) {
                                    continue;
                                }
                                int neighborCellId = neighborCell / 7 & 255 | (neighborMap & 255) << 8;
                                switch (direction) {
                                    case 0:
                                        cellMaps[mapIndex][cellIndex + 5] = ((neighborCellId << 16))
                                                | (cellMaps[mapIndex][cellIndex + 5] & 65535);
                                        cellMaps[neighborMap][neighborCell + 6] = (((thisCellId << 16)))
                                                | (cellMaps[neighborMap][neighborCell + 6] & 65535);
                                        break;
                                    case 1:
                                        cellMaps[mapIndex][cellIndex + 5] = cellMaps[mapIndex][cellIndex + 5] & ~65535
                                                | neighborCellId;
                                        cellMaps[neighborMap][neighborCell + 6] = cellMaps[neighborMap][neighborCell + 6] & ~65535
                                                | thisCellId;
                                        break;
                                    case 2:
                                        cellMaps[mapIndex][cellIndex + 6] = ((neighborCellId << 16))
                                                | (cellMaps[mapIndex][cellIndex + 6] & 65535);
                                        cellMaps[neighborMap][neighborCell + 5] = (((thisCellId << 16)))
                                                | (cellMaps[neighborMap][neighborCell + 5] & 65535);
                                        break;
                                    case 3:
                                        cellMaps[mapIndex][cellIndex + 6] = cellMaps[mapIndex][cellIndex + 6] & ~65535
                                                | neighborCellId;
                                        cellMaps[neighborMap][neighborCell + 5] = cellMaps[neighborMap][neighborCell + 5] & (cellMaps[neighborMap][neighborCell + 5] & ~65535)
                                                | thisCellId;
                                        break;
                                }
                                linked = true;
                            }
                            if (!linked) {
                                // Both bits of the direction are cleared, so later code treats it
                                // as closed.
                                cellMaps[mapIndex][cellIndex + 2] &= ~(3 << (2 * direction));
                            }
                        } else {
                            cellMaps[mapIndex][cellIndex + 2] &= ~(3 << (2 * direction));
                        }
                    } else {
                        cellMaps[mapIndex][cellIndex + 2] &= ~(3 << (2 * direction));
                    }

                } else {
                    cellMaps[mapIndex][cellIndex + 2] &= ~(3 << (2 * direction));
                }
            }
        }
    }

    /**
     * Chooses the next frame set and updates the active slot flags.
     */
    private static final void selectNextSet() {
        if (raceMode) {
            bonusIndex = 4;
        } else {
            boolean found;
            int entry, previousSet;
            if (pendingSpawn == -1) {
                // Without a pending spawn entry, a set is picked at random from currentChapter
                // upwards.
                bonusIndex = randomRange(currentChapter, frameSets.length - 1);
            } else {
                previousSet = bonusIndex;
                found = false;
                // Some set must contain a matching entry, or this loop never ends.
                while (!found) {
                    bonusIndex++;
                    // The walk only visits the first frameSets.length-1 sets, and it can come back
                    // to the set it started from.
                    bonusIndex %= frameSets.length - 1;
                    for (entry = 0; entry < frameSets[bonusIndex].length; entry += 3) {
                        // A match needs the same sprite id and sequence block. Entry 0 may only
                        // match entry 0, and any other entry may only match an entry other than 0.
                        if ((frameSets[bonusIndex][entry + 0] == frameSets[previousSet][pendingSpawn * 3 + 0])
                                && (frameSets[bonusIndex][entry + 1] == frameSets[previousSet][pendingSpawn * 3 + 1])
                                && (!(pendingSpawn == 0) || entry == 0) && !(pendingSpawn != 0 && entry == 0)) {
                            found = true;
                            pendingSpawn = (byte) (entry / 3);
                            break;
                        }
                    }
                }
            }
        }

        elementCount = frameSets[bonusIndex].length / 3;
        spawnTable = frameSets[bonusIndex];

        int resType = 0;

        if (raceMode) {
            for (int i = 0; i < gfxData.length; i++) {
                // a -1 entry separates the resource types
                if (gfxData[i] == -1) {
                    resType++;
                    continue;
                }

                // slot counts the entries, leaving out the separators. For example, {a, b, -1, c}
                // gives c index 2 and resource type 1.
                int slot = i - resType;
                // This identity check works because both sides are the same interned literal. A
                // path built at runtime would never match.
                if (resourcePaths[resType] == "/k") {
                    activeFlags[slot] = false;
                    for (int entry = 0; entry < elementCount * 3; entry += 3) {
                        if (spawnTable[entry] == slot) {
                            // A flag is true only when the slot is wanted and its sprite is not
                            // loaded yet.
                            activeFlags[slot] = sprites[slot] == null;
                            break;
                        }
                    }
                } else {
                    activeFlags[slot] = altEnable[currentChapter][slot] == 1 && sprites[slot] == null;
                }
            }
        } else {
            for (int i = 0; i < gfxData.length; i++) {
                // a -1 entry separates the resource types
                if (gfxData[i] == -1) {
                    resType++;
                    continue;
                }

                int slot = i - resType;

                if (resourcePaths[resType] == "/k") {
                    activeFlags[slot] = false;
                    for (int entry = 0; entry < elementCount * 3; entry += 3) {
                        if (spawnTable[entry] == slot) {
                            activeFlags[slot] = sprites[slot] == null;
                            break;
                        }
                    }
                } else {
                    activeFlags[slot] = animData[currentChapter][slot] == 1
                            && sprites[slot] == null;
                }
            }
        }
    }

    /**
     * Leaves race mode if no action is set and marks every slot with a loaded sprite as active.
     */
    private static final void refreshSlotEnabled() {
        int i = 0;
        // Effects are cleared only when race mode ends because there is no pending action.
        if ((raceMode) && (pendingAction == -1)) {
            raceMode = false;

            for (i = 0; i < racers.length; i++) {
                racers[i] = null;
            }
        }
        for (i = 0; i < activeFlags.length; i++) {
            // Unlike selectNextSet, the flag here means the sprite is loaded.
            activeFlags[i] = sprites[i] != null;
        }
    }

    static {
        // Sprite ids 0 to 24; ids 20 and 23 have special handling in renderDrawCommands.
        sprites = new Animation[25];
    }

    private static final void tick() {
        if (showSplash) {
            // If the clock reads earlier than the recorded start, the start is moved to now. This
            // keeps the elapsed time from going negative.
            if (frameTime < introStartTime) {
                introStartTime = frameTime;
            }
            if (frameTime - introStartTime < 2000L) {
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 132, 176);
                font.currentPalette = 1;
                font.drawTextById(gfx, 229, 0, 88, Graphics.VCENTER | Graphics.LEFT);
                return;
            }
            // Only a splash with a non-zero start time is ended here. A zero start time makes the
            // difference huge, and the frame falls through to normal drawing.
            if (introStartTime > 0L) {
                showSplash = false;
                introStartTime = 0L;
                startCountdown = 5;
                return;
            }
        }
        if (abortSoundPending && missionResult == -1) {
            abortSoundPending = false;
            playSound(2);
        } else if (!raceMode && levelLoaded) {
            levelLoaded = false;
            if (currentChapter == 0) {
                playSound(16);
            } else {
                playSound(17);
            }
        }
        if (gameCompleted && missionResult == 0) {
            // On the first frame the tick counter moves to -1 and the start time is recorded,
            // without returning. The 4 s screen begins on the next frame.
            if (transitionTicks == 0) {
                transitionTicks--;
                introStartTime = System.currentTimeMillis();
            } else if (transitionTicks == -1) {
                if (frameTime < introStartTime) {
                    introStartTime = frameTime;
                }
                if (frameTime - introStartTime < 4000L) {
                    gfx.setClip(0, 0, 132, 176);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 132, 176);
                    sprites[14].paintFrame(gfx, 5, 46, 20, 0);
                    sprites[14].paintFrame(gfx, 5, 66, 20, 0);
                    sprites[14].paintFrame(gfx, 5, 86, 20, 0);
                    font.drawTextById(gfx, 235, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
                    gfx.drawImage(Ship.shadowImage, 38, 168, Graphics.TOP | Graphics.LEFT);
                    sprites[2].paintSequence(gfx, 0, 0, 46, 168, 0, 0, 0);
                    // spawnTable is read as triples whose first two entries are sprite index and
                    // frame; this picks the last triple. For example, length 12 gives offset 9.
                    int typeOffset = (spawnTable.length / 3 - 1) * 3;
                    short spriteIndex = spawnTable[typeOffset];
                    short frame = spawnTable[typeOffset + 1];
                    sprites[spriteIndex].paintSequence(gfx, frame * 16, 0, 86, 156, 0, 0, 0);
                    return;
                }
                if (introStartTime > 0L) {
                    gameCompleted = true;
                    // The ending moves the game on to chapter 2, which the loader's save keeps.
                    currentChapter = 1;
                    setState(6);
                    returnState = 2;
                    introStartTime = 0L;
                }
                return;
            }
        }
        if (introActive) {
            clearKeys();
        }
        if (!renderOnly) {
            moveCount++;
            animCounter++;
            levelTicks++;
            updateCheats();
        }
        if (renderOnly) {
            hintLine = 0;
        } else if (isCheatActive(0) || updateDialogs()) {
            return;
        }
        saveEscortHealth();
        // Health, item and charges are snapshotted before the update. The warning sounds at the
        // end of the frame compare against them.
        short previousHealth = player.stats[0];
        byte previousItem;
        int previousCharges;
        if ((previousItem = player.state[3]) == -1) {
            previousCharges = 0;
        } else {
            previousCharges = weaponAmmo[previousItem];
        }
        if (!renderOnly) {
            // Given the last two terms, the middle group reduces to hintText and questionText both
            // being empty. These == checks match only the literal "" that resetLevel assigns, not
            // an equal string built elsewhere.
            if (keyStates[14] < 0 && !scenePlaying && !dialogOpen && !inCutscene && !arrested && !playerDead
                    && (hintText == "" && questionText == "" || missionResult != 0 || moveCount <= 1)
                    && missionResult == 0 && moveCount > 1) {
                setState(9);
                return;
            }
            updateShakeAndClip();
        }
        pendingGraphics = null;
        if (!sniperView) {
            if (!renderOnly) {
                moveCamera();
            }
            viewOffsetX = -cameraBaseX + 0;
            viewOffsetY = -cameraBaseY + 12;
        } else {
            dirtyFlags |= 0xff;
            drawOffscreenMarkers(true, 0);
            focusActor = null;
            if (!renderOnly) {
                updateCamera();
            }
            gfx.setColor(0);
            gfx.fillRect(0, 12, 132, 150);
            viewOffsetX = -(cameraBaseX + mapScrollX);
            viewOffsetY = -(cameraBaseY + mapScrollY);
            refreshViewport();
            // The sniper view draws into backBuffer. The real Graphics is parked in pendingGraphics
            // and restored before the back buffer is copied to the screen.
            pendingGraphics = gfx;
            gfx = backBuffer;
        }
        if (!renderOnly) {
            updateSpawning();
            Ship.updateEffects();
            updateCountdown();
            if (sniperView) {
                updatePlayer();
            } else if (!inCutscene && !dialogOpen) {
                updatePlayerTick();
                player.updateHitbox();
                player.collideWith(actorLists[0], true, false);
            }
            // Input handling can leave state 7. In that case the rest of the frame, including
            // drawing, is skipped.
            if (gameState != 7) {
                return;
            }
            updateActors();
        }
        if (!sniperView) {
            if (!renderOnly) {
                // This translate is undone near the end of tick under the same !sniperView &&
                // !renderOnly condition. Both must change together, or the offset accumulates
                // across frames.
                gfx.translate(shakeX, shakeY);
            }
            gfx.setClip(0, 12, 132, 150);
            drawBackground(gfx);
            gfx.setClip(0, 12, 132, 150);
            drawDebugRects();
            drawObjectiveMarkers();
        }
        // Several slots can hold the same cell (all are -1 after a reset), so each distinct cell
        // is drawn once.
        for (int slot = 0; slot < 4; slot++) {
            int duplicate = 0;
            for (int other = 0; other < slot; other++) {
                if (cornerSectors[other] == cornerSectors[slot]) {
                    duplicate = 1;
                    break;
                }
            }
            if (duplicate == 0) {
                int pixelX = tileXToPixel(cornerSectors[slot]);
                int pixelY = tileYToPixel(cornerSectors[slot]);
                drawFrontSprites(cornerAreas[slot], cornerSectors[slot], pixelX, pixelY);
            }
        }
        processQueue(0);
        processQueue(1);
        if ((player.flags & 0x100) != 0) {
            player.draw();
        }
        if (showDirections && !scenePlaying && scriptOpcode == 8 && (missionStates[0] & 3) != 2 && player.state[0] != 3
                && gameClock < 10000L && directionHintCount < 20) {
            // eight markers around the player, red while the matching key is held
            for (int cell = 0; cell < 9; cell++) {
                if (cell != 4) {
                    // Cells 0-8 map to keys 2-10. The offsets (cell % 3 - 1) * 13 give -13, 0 or
                    // 13 px. 16711680 is red (0xFF0000) and 65280 is green (0x00FF00).
                    int color = keyStates[2 + cell] > 0 ? 16711680 : 65280;
                    drawDirectionMarker((cell % 3 - 1) * 13, (cell / 3 - 1) * 13,
                            (player.getScreenX() >> 8) + viewOffsetX, (player.getScreenY() >> 8) + viewOffsetY,
                            color, 22, 12, 8, cell + 1, false);
                }
            }
            directionHintCount++;
        }
        if (!renderOnly) {
            updateProjectiles();
            drawProjectiles();
        }
        Ship.updateBlink();
        processQueue(2);
        for (int slot = 0; slot < 4; slot++) {
            int duplicate = 0;
            for (int other = 0; other < slot; other++) {
                if (cornerSectors[other] == cornerSectors[slot]) {
                    duplicate = 1;
                    break;
                }
            }
            if (duplicate == 0) {
                int pixelX = tileXToPixel(cornerSectors[slot]);
                int pixelY = tileYToPixel(cornerSectors[slot]);
                drawBackSprites(cornerAreas[slot], pixelX, pixelY);
            }
        }
        if (!sniperView) {
            if (trackedShip != null && (player.flags & 8) != 0) {
                flashTicks++;
                if (player.state[3] == 5) {
                    trackedShip.drawMarker(10, flashTicks);
                } else if (reticleFlash) {
                    flashTicks = Math.min(8, flashTicks);
                    trackedShip.drawReticle(16777215, 6, flashTicks);
                    reticleFlash = false;
                } else {
                    trackedShip.drawReticle(-1, 6, flashTicks);
                }
            } else {
                flashTicks = 0;
            }
            if (followedShip != null && (targetActor == null || followedShip != targetActor)
                    && (targetActor != null || (followedShip.flags & 0x800) == 0)) {
                followedShip.drawWake();
            }
        }
        if (missionSet == 0 && activeMission < 8) {
            raining = false;
        } else {
            updateTimedEvent();
            drawParticles(gfx);
        }
        if (sniperView && pendingGraphics != null) {
            drawOffscreenMarkers(false, 0);
            gfx = pendingGraphics;
            gfx.drawRegion(backBufferImage, 0, 0, bufferWidth, bufferHeight, 0, mapScrollX / 3 + 0,
                    mapScrollY / 3 + 12, Graphics.TOP | Graphics.LEFT);
            gfx.drawImage(mapFrame, mapScrollX / 3 + 0, mapScrollY / 3 + 12, Graphics.TOP | Graphics.LEFT);
            drawOffscreenMarkers(true, 11189247);
            drawCrossMark(mapScrollX / 3 + 0, mapScrollY / 3 + 12);
        }
        if (!sniperView) {
            drawEffects();
            // Once the start fade is over, the day/night tint covers the play window under the HUD.
            if (!introActive) {
                fillOverlayStrip(false, 0);
                drawOverlayStrip();
            }
        }
        drawHud();
        // Each frame counts as 80 ms. gameClock pauses while a script runs; totalTime, which
        // drives the day/night tint, does not.
        if (!sniperView && !scenePlaying && gameState == 7) {
            randomizeTable();
            tickIfDue();
            tickAccrual();
            if (activeMission < 0) {
                gameClock += 80L;
            }
            totalTime += 80L;
            if (transitionTicks > 0) {
                transitionTicks--;
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0);
                int lineStep;
                if (gameCompleted && missionResult == 0) {
                    lineStep = transitionTicks + 1;
                    gfx.fillRect(0, 0, 132, 16);
                    gfx.fillRect(0, 156, 132, 20);
                } else {
                    lineStep = 10 - transitionTicks;
                }
                // transitionTicks must start at 10 or below when this branch runs: after the
                // decrement, 10 - transitionTicks has to stay positive, or lineY never advances
                // and the loop does not end.
                for (int lineY = 0; lineY < 176; lineY += lineStep) {
                    gfx.drawLine(0, lineY, 132, lineY);
                }
                dirtyFlags = 255;
            }
        }
        if (introActive) {
            int alpha;
            // Alpha falls by 20 per frame: 255 at frame 0, 15 at frame 12, then the fade ends at
            // frame 13. Keys are cleared every frame while it lasts.
            if ((alpha = 255 - moveCount * 20) > 0) {
                fillOverlayStrip(true, alpha << 24);
                drawOverlayStrip();
            } else {
                introActive = false;
            }
        }
        if (!sniperView && !renderOnly) {
            gfx.translate(-shakeX, -shakeY);
        }
        // The low-health sound plays only on a frame where health changed, at 20 or below on foot
        // and 5 or below in a vehicle.
        if (playerOnFoot && previousHealth != player.stats[0] && player.stats[0] <= 20
                || !playerOnFoot && previousHealth != player.stats[0] && player.stats[0] <= 5) {
            playSound(10);
        }
        // The item sound fires only when the same item lost charges this frame and the upper 16
        // bits of its weaponAmmo entry are zero.
        if (previousItem > 1 && previousItem == player.state[3] && previousCharges > weaponAmmo[previousItem]
                && (weaponAmmo[previousItem] >> 16 & 0xffff) == 0) {
            playSound(9);
        }
        if (!renderOnly && keyStates[14] < 0 && !scenePlaying && missionResult == 0 && hintText == ""
                && (!arrested || playerDead) && !inCutscene && !dialogOpen) {
            setState(9);
        }
    }

    static final void triggerShake() {
        playSound(14);
        shakeTicks = 14;
        vibrate(200);
    }

    private static final void applyShake() {
        if (shakeTicks > 0 && !arrested && !playerDead) {
            // Magnitude comes from shakeTicks / 2 % 7, with signs flipped by bits 0 and 1. For
            // example, 13 gives dx -6 and dy 6, and 14 gives 0.
            int dx = shakeTicks / 2 % 7;
            int dy = shakeTicks / 2 % 7;
            if ((shakeTicks & 1) == 1) {
                dx *= -1;
            }
            if ((shakeTicks & 2) == 2) {
                dy *= -1;
            }
            shakeX = dx;
            shakeY = dy;
            return;
        }
        resetShake();
    }

    private static final void resetShake() {
        shakeX = 0;
        shakeY = 0;
    }

    private static final void updateShakeAndClip() {
        // The test is >= 0, so the last pass takes shakeTicks to -1, and applyShake then resets
        // the offsets to 0.
        if (!renderOnly && shakeTicks >= 0) {
            shakeTicks--;
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 132, 176);
            applyShake();
            dirtyFlags = 255;
        }
        if (!scenePlaying && activeMission >= 0 && !raceMode
                && (barProgress >= 0 || missionResult == 0 && timer > 0)) {
            if (sniperView) {
                gfx.setClip(0, 12, 132, 150);
            } else {
                gfx.setClip(0, 24, 132, 138);
            }
        }
        if (sniperView && hintText != "" && missionResult == 0) {
            // In the sniper view with a hint showing, the clip stops 4 px above the hint text, whose
            // height is Animation.totalHeight.
            gfx.setClip(0, 12, 132, 145 + scrollOffset - Animation.totalHeight - 4);
            return;
        }
        gfx.setClip(0, 12, 132, 150);
    }

    private static final void drawEffects() {
        if (!arrested && !playerDead) {
            for (int offset = 0; offset < effectCount * 3; offset += 3) {
                sprites[22].paintFrame(gfx, effectQueue[offset + 0], effectQueue[offset + 1],
                        effectQueue[offset + 2], 0);
            }
        }
        // The queue is emptied every frame even when nothing was drawn, so effects never carry
        // over.
        effectCount = 0;
    }

    public static final void queueEffect(int frame, int x, int y) {
        // Up to 12 (frame, x, y) triples fit in the 36 ints; further effects in the same frame are
        // dropped.
        if (effectCount < 12) {
            effectQueue[effectCount * 3 + 0] = frame;
            effectQueue[effectCount * 3 + 1] = x;
            effectQueue[effectCount * 3 + 2] = y;
            effectCount++;
        }
    }

    private static final void fillOverlayStrip(boolean solid, int color) {
        if (!solid) {
            // day/night tint derived from the total play time
            int phaseIndex = (int) (totalTime / 120000L) & 1;
            int cycle = (int) (totalTime / 100L) % 1200;
            color = 0;
            int alpha = (255 * cycle / 600 & 0xff) / 2;
            // Worked numbers for the 120 s cycle (1200 steps of 100 ms): cycle 300 gives 63, cycle
            // 600 gives 127. Past the midpoint the & 0xff wraps the product, so 127 - alpha falls
            // back toward 0 (cycle 900 gives 64, cycle 1199 gives 1).
            if (cycle > 601) {
                alpha = 127 - alpha;
                // At cycle 602 the product is still 255, so alpha would drop to 0 for one step at
                // the peak. nightPeak, set on the previous pass, holds it at 127 instead.
                if (nightPeak && alpha == 0) {
                    alpha = 127;
                }
            }
            nightPeak = false;
            switch (phaseIndex) {
                case 1:
                    if ((color = alpha << 24 | 0xc8) >> 24 > 40) {
                        nightPeak = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // tintPixels holds a 132 x 5 block (660 ints). Row 0 is filled, then copied into rows
        // 1-4.
        for (int x = 0; x < 132; x++) {
            tintPixels[x] = color;
        }
        for (int row = 1; row < 5; row++) {
            System.arraycopy(tintPixels, 0, tintPixels, row * 132, 132);
        }
    }

    private static final void drawOverlayStrip() {
        // The 5-row strip is tiled 30 times over rows 12-161 with alpha blending.
        for (int y = 12; y < 162; y += 5) {
            gfx.drawRGB(tintPixels, 0, 132, 0, y, 132, 5, true);
        }
    }

    private static void initCheats() {
        // One flag per entry of cheatKeys. Flag 0 is the mission-unlock screen.
        unlockedFlags = new boolean[11];
        for (int index = 0; index < 11; index++) {
            unlockedFlags[index] = false;
        }
        unlockIndex = 0;
    }

    private static void updateCheats() {
        if (unlockedFlags[0]) {
            gfx.setColor(0);
            gfx.fillRect(0, 44, 132, 88);
            gfx.setColor(16777215);
            gfx.drawString("Mission unlocking", 66, 44, Graphics.TOP | Graphics.HCENTER);
            gfx.drawString(new StringBuffer().append("Unlock #").append(unlockIndex + currentChapter * 30)
                    .toString(), 66, 78, Graphics.TOP | Graphics.HCENTER);
            gfx.drawString(getText(236 + unlockIndex), 66, 98, Graphics.TOP | Graphics.HCENTER);
            if (keyStates[5] < 0) {
                unlockIndex--;
                if (unlockIndex < 0) {
                    unlockIndex = 29;
                    return;
                }
            } else {
                if (keyStates[7] < 0) {
                    unlockIndex++;
                    unlockIndex %= 30;
                    return;
                }
                if (keyStates[6] < 0) {
                    // two bits per mission: 2 done, 1 current, 0 locked
                    for (int mission = 0; mission < 60; mission++) {
                        int status;
                        if (mission < unlockIndex + currentChapter * 30) {
                            status = 2;
                        } else if (mission == unlockIndex + currentChapter * 30) {
                            status = 1;
                        } else {
                            status = 0;
                        }
                        missionStates[mission / 4] &= (byte) ~(3 << mission % 4 * 2);
                        missionStates[mission / 4] |= (byte) (status << mission % 4 * 2);
                    }
                    unlockedFlags[0] = false;
                    unlockIndex = 0;
                    syncSaveData(true);
                    return;
                }
                if (keyStates[1] < 0) {
                    unlockedFlags[0] = false;
                    unlockIndex = 0;
                }
            }
            return;
        }
        // When the unlock screen is closed, unlockIndex counts progress through cheatSequence. A
        // wrong key resets it. Once all four keys are matched, the next pressed key found in
        // cheatKeys runs that cheat and resets the count. A key not in cheatKeys leaves the count
        // armed.
        keyLoop: for (int key = 0; key < 15; key++) {
            if (keyStates[key] < 0) {
                if (unlockIndex >= cheatSequence.length) {
                    int cheat = 0;
                    while (true) {
                        if (cheat >= 11) {
                            continue keyLoop;
                        }
                        if (key == cheatKeys[cheat]) {
                            switch (cheat) {
                                case 0:
                                    // unlockIndex is reused as the screen's mission cursor. It
                                    // starts on the first mission of this chapter whose status
                                    // has bit 0 set.
                                    unlockedFlags[cheat] = true;
                                    unlockIndex = 0;
                                    for (int mission = currentChapter * 30; mission < 60; mission++) {
                                        if ((((missionStates[mission / 4] & 0xff) >> mission % 4 * 2 & 3) & 1) == 1) {
                                            unlockIndex = mission - currentChapter * 30;
                                            return;
                                        }
                                    }
                                    return;
                                case 1:
                                case 2:
                                case 3:
                                case 9:
                                    // Cheat 3 also zeroes the combo and hit counters.
                                    unlockedFlags[cheat] = !unlockedFlags[cheat];
                                    if (cheat == 3) {
                                        wantedPoints = 0;
                                        wantedLevel = 0;
                                    }
                                    break;
                                case 4:
                                    for (int slot = 1; slot < 6; slot++) {
                                        // weaponAmmo packs two 16-bit halves. Adding 262144 (4 <<
                                        // 16) raises the upper half by 4, then the lower half is
                                        // replaced with the slot's base charges. Slot 1 has its
                                        // upper half cleared afterwards.
                                        weaponAmmo[slot] += 262144;
                                        weaponAmmo[slot] &= ~0xffff;
                                        weaponAmmo[slot] += clipSizes[slot];
                                    }
                                    weaponAmmo[1] &= 0xffff;
                                    if (drawMode == 1) {
                                        lastCheckTime = System.currentTimeMillis();
                                        drawMode = 0;
                                        raining = false;
                                        break;
                                    }
                                    lastCheckTime = System.currentTimeMillis();
                                    drawMode = 1;
                                    randomizeParticles();
                                    raining = true;
                                    break;
                                case 5:
                                    adjustCoins(10000);
                                    break;
                                case 6:
                                    {
                                        Ship spawned = allocActor(3);
                                        spawned.spawn((byte) 5, (player.posX >> 8) + randomRange(-10, 11),
                                                (player.posY >> 8) + randomRange(10, 20),
                                                sprites[spawnTable[spawnTable.length - 3]],
                                                spawnTable[spawnTable.length - 2], (byte) 1, 3, 3300, 500, 40, -1);
                                        spawned.state[1] = (byte) (randomRange(0, 4) * 4);
                                        spawned.flags |= 0x100000;
                                        spawned.state[14] = (byte) ((spawnTable.length - 3) / 3);
                                        spawned.updateSprite();
                                        break;
                                    }
                                case 7:
                                    if (activeMission >= 0) {
                                        finishScript();
                                    }
                                    break;
                                case 8:
                                    if (activeMission >= 0) {
                                        abortScript();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            unlockIndex = 0;
                            continue keyLoop;
                        }
                        dirtyFlags = 255;
                        cheat++;
                    }
                }
                if (key == cheatSequence[unlockIndex]) {
                    unlockIndex++;
                } else {
                    unlockIndex = 0;
                }
            }
        }
    }

    public static final boolean isCheatActive(int index) {
        return unlockedFlags[index];
    }

    private static final void resetLevel(boolean fullReset) {
        playerOnFoot = true;
        arrested = false;
        reloading = false;
        showDirections = true;
        playerDead = false;
        levelTicks = 0;
        driver = null;
        scenePlaying = false;
        if (fullReset) {
            wantedLevel = 0;
            wantedPoints = 0;
            wantedTimer = 0;
        }
        if (activeMission >= 0 && !raceMode) {
            abortScript();
        }
        moveCount = 0;
        shopTab = -1;
        byte room = spawnRoom;
        int roomType = mapBlocks[room] & 0x1f;
        // entryPoints rows hold (x, y, heading) triples relative to the room origin. The room type
        // is the low 5 bits of mapBlocks.
        short entryX = entryPoints[roomType][spawnIndex * 3 + 0];
        short entryY = entryPoints[roomType][spawnIndex * 3 + 1];
        short heading = entryPoints[roomType][spawnIndex * 3 + 2];
        int startX = entryX + tileXToPixel(room);
        int startY = entryY + tileYToPixel(room);
        int spawnChanged = 0;
        // The position above uses the old spawn values. They are then replaced with the
        // chapter's levelConfig row (11 bytes: byte 5 room, byte 6 entry), and any change is
        // saved at the end.
        if (spawnIndex != levelConfig[currentChapter * 11 + 6] || spawnRoom != levelConfig[currentChapter * 11 + 5]) {
            spawnIndex = levelConfig[currentChapter * 11 + 6];
            spawnRoom = levelConfig[currentChapter * 11 + 5];
            spawnChanged = 1;
        }
        if (raceMode) {
            // Steps past the race op (or the retry checkpoint): its spawn script lines the
            // opponents up in list 3.
            stepScript();
            Ship actor = actorLists[3];
            int bestOrder = -1;
            Ship lastOpponent = null;
            // Picks the 0x800-flagged actor in list 3 with the highest scriptId. At least one
            // must exist, because lastOpponent is dereferenced below.
            for (; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0 && actor.scriptId > bestOrder) {
                    lastOpponent = actor;
                    bestOrder = actor.scriptId;
                }
            }
            player = allocActor(3);
            byte direction = lastOpponent.state[1];
            int width = Math.min(lastOpponent.stats[4], lastOpponent.stats[5]);
            int length = Math.max(lastOpponent.stats[4], lastOpponent.stats[5]);
            // posX and posY carry 8 fraction bits; distance is twice the longer side in those
            // units.
            int distance = length * 8 / 4;
            int stepX = Ship.dirVector[direction * 2] > 0 ? 1 : Ship.dirVector[direction * 2] == 0 ? 0 : -1;
            int stepY = Ship.dirVector[direction * 2 + 1] > 0 ? 1 : Ship.dirVector[direction * 2 + 1] == 0 ? 0 : -1;
            int spawnX = lastOpponent.posX + stepX * distance >> 8;
            int spawnY = lastOpponent.posY + stepY * distance >> 8;
            // When bestOrder is even, the spawn point is shifted sideways by 1.5 times the shorter
            // side.
            if ((bestOrder + 1 & 1) != 0) {
                spawnX += stepY * (width * 3) / 2 >> 8;
                spawnY += stepX * (width * 3) / 2 >> 8;
            }
            player.spawn((byte) 3, spawnX, spawnY, sprites[11], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setDirection(direction);
            for (int type = 0; type < spawnTable.length / 3; type++) {
                if (spawnTable[type * 3] == 11 && spawnTable[type * 3 + 1] == 1) {
                    player.state[14] = (byte) type;
                    break;
                }
            }
            playerOnFoot = false;
            for (int timer = 0; timer < 4; timer++) {
                racerOffsets[timer] = 0;
            }
            playerRank = 3;
            racers[playerRank] = player;
            Ship.tier = 5;
        } else {
            if (player == null) {
                player = new Ship();
            } else {
                player.reset();
            }
            player.spawn((byte) 4, startX, startY, sprites[2], 0, (byte) 1, 2, 1792, 32767, 100, -1);
            player.setDirection(heading);
            player.stats[0] = playerHealth;
            player.flags &= ~0x18;
            player.state[3] = 1;
            weaponAmmo[1] = clipSizes[1];
            reloadWeapons();
            for (int slot = 0; slot < 3; slot++) {
                if (escortHealth[slot] > 0) {
                    spawnEscort(escortHealth[slot]);
                }
            }
            if (pendingSpawn >= 0) {
                // start the level already inside the stored vehicle
                driver = player;
                randomRange(driver.state[10], driver.state[9]);
                player = allocActor(3);
                player.spawn((byte) 3, startX, startY, sprites[spawnTable[pendingSpawn * 3]],
                        spawnTable[pendingSpawn * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
                player.setDirection(heading);
                player.state[14] = pendingSpawn;
                player.stats[0] = vehicleHealth;
                player.setSpeed(0);
                if (pendingSpawn == 0) {
                    player.flags |= 0x20;
                }
                playerOnFoot = false;
                onActorEvent(player, 1);
            }
            pendingSpawn = -1;
        }
        saveEscortHealth();
        if (spawnChanged != 0) {
            syncSaveData(true);
        }
        focusShip = player;
        // 16896 is 66 << 8 and 19200 is 75 << 8, which puts the player at screen x 66 and y 87
        // once the 12 px top offset is added. The same call runs before and after updateCellTracking.
        setCameraPosition(player.posX - 16896, player.posY - 19200);
        for (int slot = 0; slot < 4; slot++) {
            // -1 marks an empty cell slot.
            cornerSectors[slot] = -1;
            previousCornerSectors[slot] = -1;
        }
        updateCellTracking();
        setCameraPosition(player.posX - 16896, player.posY - 19200);
        maxSoldiers = 6;
        maxVehicles = 3;
        elitePercent = elitePercents[0];
        // A race starts with no countdown or start delay, and calls neither spawnSoldier nor spawnVehicle.
        if (raceMode) {
            maxSoldiers = 0;
            maxVehicles = 0;
            elitePercent = 0;
        } else {
            spawnSoldier();
            spawnVehicle();
        }
        dirtyFlags = 255;
        if (fullReset) {
            // The literal "" assigned here is what the == checks in tick compare against.
            if (missionResult == 0) {
                activeMission = -1;
                barProgress = -1;
                hintText = "";
                lastDialogText = "";
                bubbleText = "";
                questionText = "";
                hintLine = 0;
            }
            clearMessages();
        }
    }

    public static final void reloadWeapons() {
        for (int slot = 2; slot < 6; slot++) {
            int ammo;
            // Only slots 2 to 5 are refilled. A slot reloads when its round count in the low 16
            // bits is zero and the upper bits still hold spare clips. For example, 0x00030000
            // (three spare clips, no rounds) becomes 0x00020000 plus clipSizes[slot].
            if (((ammo = weaponAmmo[slot]) & 0xffff) == 0 && (ammo & ~0xffff) != 0) {
                // take one spare clip and refill the rounds
                weaponAmmo[slot] = ((ammo - 65536) & ~0xffff) + clipSizes[slot];
            }
        }
    }

    public static final boolean cycleWeapon(int step) {
        byte previous = player.state[3];
        do {
            player.state[3] += step;
            // Wraps modulo 6 and stops at the first slot whose packed value is positive, which
            // counts spare clips as well as rounds. If no other slot qualifies, slot 1 is forced
            // even when the previous slot still had ammo.
            player.state[3] %= 6;
        } while (weaponAmmo[player.state[3]] <= 0 && previous != player.state[3]);
        // Bit 4 repaints the weapon area in drawHud.
        dirtyFlags |= 4;
        if (player.state[3] == previous) {
            player.state[3] = 1;
        }
        // Slot 5 is the special weapon: it places the aim cursor (placeAimCursor) and reports true.
        if (player.state[3] == 5) {
            placeAimCursor();
            return true;
        }
        return false;
    }

    private static boolean updateDialogs() {
        if (raceMode && missionResult == 0 && timer > 0) {
            // Race countdown: timer falls by 80 per frame. Once it is under 4000 the drawn
            // frame is the whole seconds left, for example 3999 shows frame 3.
            if (timer < 4000) {
                sprites[21].paintFrame(gfx, timer / 1000, 66, 88, 0);
                timer -= 80;
                if (keyStates[14] < 0) {
                    setState(9);
                }
                return true;
            }
            timer -= 80;
        }
        gfx.setClip(0, 0, 132, 176);
        // The empty checks on dialog, question and bubble text compare references, so clearing one
        // of these fields must assign the literal "" as this class does.
        if (hintText != "" && missionResult == 0 && !introActive) {
            if (sniperView) {
                scrollOffset = 0;
                // The sniper-view dialog slides in over frames 0 to 19 (offset 60 - 3 * frame, so 60
                // down to 3). It stays until frame 100, then slides out by 3 px per frame. If more
                // pages remain it drops back to frame 20 to show the next page.
                if (dialogFrame < 20) {
                    scrollOffset = 60 - 3 * dialogFrame;
                } else if (dialogFrame > 100) {
                    if (advanceDialog(false, true)) {
                        scrollOffset = (dialogFrame - 100) * 3;
                    } else {
                        dialogFrame = 20;
                    }
                }
                if (dialogFrame > 120) {
                    hintText = "";
                    hintLine = 0;
                    dialogFrame = 0;
                }
                gfx.setClip(0, 0, 132, 162);
                font.drawTextInBox(gfx, hintText, 2, 157 + scrollOffset, Graphics.BOTTOM | Graphics.LEFT, 128, hintLine, hintLine + 5, true);
                // The script is run only on the first frame of each sniper-view dialog, not on every
                // frame.
                if (dialogFrame == 0) {
                    stepScript();
                }
                dialogFrame++;
                return false;
            }
            if (moveCount > 1) {
                if (keyStates[6] < 0) {
                    keyStates[6] = 0;
                    // A key pressed while the box is still opening only snaps the transition to 8.
                    // It skips the animation without consuming the page.
                    if (moveCount > 8) {
                        if (advanceDialog(false, false)) {
                            return true;
                        }
                    } else {
                        moveCount = 8;
                    }
                }
                if (keyStates[13] < 0) {
                    if (moveCount > 8) {
                        while (!advanceDialog(true, false)) {}
                        return true;
                    }
                    moveCount = 8;
                }
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 132, 16);
                gfx.fillRect(0, 156, 132, 20);
                if (activeMission >= 0) {
                    font.drawTextById(gfx, 236 + activeMission, 2, 3, Graphics.TOP | Graphics.LEFT);
                }
                drawSoftkeys(38, 37, -1);
                gfx.setClip(0, 12, 132, 150);
                if (moveCount < 8) {
                    int half;
                    // Box opening animation: the half-height stays 2 until transition 4, then
                    // grows 30 * (t - 4) / 4, for example 15 at t = 6. From 8 on the full box
                    // between y 58 and 118 is drawn.
                    if (moveCount < 4) {
                        half = 2;
                    } else {
                        half = 30 * (moveCount - 4) / 4;
                    }
                    gfx.setColor(0);
                    gfx.fillRect(0, 88 - half - 1, 132, 2 * half + 3);
                    gfx.setColor(0xff00e0);
                    gfx.drawLine(0, 88 - half, 132, 88 - half);
                    gfx.setColor(0xb400fc);
                    gfx.drawLine(0, 88 + half, 132, 88 + half);
                } else {
                    gfx.setColor(0);
                    gfx.fillRect(0, 57, 132, 63);
                    gfx.setColor(0xff00e0);
                    gfx.drawLine(0, 58, 132, 58);
                    gfx.setColor(0xb400fc);
                    gfx.drawLine(0, 118, 132, 118);
                    font.drawTextInBox(gfx, hintText, 2, 88, Graphics.VCENTER | Graphics.LEFT, 128, hintLine, hintLine + 5, false);
                    if (dialogFrame >= 0) {
                        gfx.setClip(0, 0, 132, 176);
                        gfx.setColor(255);
                        gfx.fillRect(1, 36, 25, 29);
                        sprites[3 + dialogFrame].paintFrame(gfx, 0, 2, 37, 0);
                    }
                }
                return true;
            }
        }
        if (questionText != "" && moveCount > 1) {
            if (keyStates[3] < 0 || keyStates[9] < 0) {
                firstAnswerSelected = !firstAnswerSelected;
            }
            if (keyStates[6] < 0) {
                // Choosing the second answer just continues the current script. The first answer
                // restarts from answerScript at record 0.
                if (moveCount > 8) {
                    questionText = "";
                    answerFirst = "";
                    answerSecond = "";
                    if (!firstAnswerSelected) {
                        stepScript();
                        return true;
                    }
                    activeMission = answerScript;
                    scriptPos = 0;
                    stepScript();
                    controlMode = 0;
                } else {
                    moveCount = 8;
                }
            }
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 132, 16);
            gfx.fillRect(0, 156, 132, 20);
            font.drawTextById(gfx, 236 + activeMission, 2, 3, Graphics.TOP | Graphics.LEFT);
            drawSoftkeys(-1, -1, 40);
            gfx.setClip(0, 12, 132, 150);
            if (moveCount < 8) {
                int half;
                if (moveCount < 4) {
                    half = 2;
                } else {
                    half = 30 * (moveCount - 4) / 4;
                }
                gfx.setColor(0);
                gfx.fillRect(0, 88 - half - 1, 132, 2 * half + 3);
                gfx.setColor(0xff00e0);
                gfx.drawLine(0, 88 - half, 132, 88 - half);
                gfx.setColor(0xb400fc);
                gfx.drawLine(0, 88 + half, 132, 88 + half);
            } else {
                gfx.setColor(0);
                gfx.fillRect(0, 57, 132, 63);
                gfx.setColor(0xff00e0);
                gfx.drawLine(0, 58, 132, 58);
                gfx.setColor(0xb400fc);
                gfx.drawLine(0, 118, 132, 118);
                font.currentPalette = 1;
                font.drawTextAligned(gfx, questionText, 2, 68, Graphics.TOP | Graphics.LEFT, 128, false);
                if (firstAnswerSelected) {
                    font.currentPalette = 0;
                } else {
                    font.currentPalette = 1;
                }
                font.drawTextAligned(gfx, answerFirst, 2, 98, Graphics.BOTTOM | Graphics.LEFT, 128, false);
                if (!firstAnswerSelected) {
                    font.currentPalette = 0;
                } else {
                    font.currentPalette = 1;
                }
                font.drawTextAligned(gfx, answerSecond, 2, 110, Graphics.BOTTOM | Graphics.LEFT, 128, false);
                font.currentPalette = 1;
                if (dialogFrame >= 0) {
                    gfx.setClip(0, 0, 132, 176);
                    gfx.setColor(255);
                    gfx.fillRect(1, 36, 25, 29);
                    sprites[3 + dialogFrame].paintFrame(gfx, 0, 2, 37, 0);
                }
            }
            return true;
        }
        if (timer <= 0 && moveCount > 80 || missionResult == 0) {
            if (inCutscene) {
                updateEntryPrompt();
                if (moveCount > 1) {
                    return true;
                }
                return false;
            }
            if (dialogOpen) {
                if (!tryPurchase() && moveCount <= 1) {
                    return false;
                }
                return true;
            }
            return false;
        }
        // timer 5000 holds the results screen until it is released. Key 13 forces timer -1
        // and moveCount 81 so the exit test timer <= 0 && moveCount > 80 passes at once.
        if (timer != 5000) {
            timer -= 80;
            if (keyStates[13] < 0) {
                timer = -1;
                moveCount = 81;
                keyStates[13] = 0;
            }
        }
        return false;
    }

    private static final void drawLevelStart() {
        if (moveCount < 0) {
            moveCount = 0;
        }
        // The opening iris shrinks 3/80 of the screen per transition step. At t = 26 the width is
        // 4, and from t = 27 it clamps to 0.
        int width = Math.max(0, 132 - 132 * moveCount * 3 / 80);
        int height = Math.max(0, 150 - 150 * moveCount * 3 / 80);
        int left = 0 + (132 - width) / 2;
        int top = 12 + (150 - height) / 2;
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 12, 132, top - 12);
        gfx.fillRect(0, top, left - 0, height);
        gfx.fillRect(left + width, top, 132 - left - width, height);
        gfx.fillRect(0, top + height, 132, 150 - top - height);
        gfx.fillRect(0, 0, 132, 12);
        gfx.fillRect(162, 0, 132, 14);
        for (int x = 0; x < 132; x += 3) {
            gfx.setColor(150 * x / 132, 150 * x / 132, 150 * x / 132);
            gfx.fillRect(x, 54, 3, 43);
        }
        gfx.setColor(200, 200, 200);
        gfx.drawLine(0, 54, 132, 54);
        gfx.setColor(0, 0, 0);
        gfx.drawLine(0, 97, 132, 97);
        if (player != null) {
            sprites[17].paintFrame(gfx, 0, (player.posX >> 8) + viewOffsetX, (player.posY >> 8) + viewOffsetY + 2, 0);
            player.draw();
        }
        font.drawTextById(gfx, 58, 66, 76, Graphics.VCENTER | Graphics.HCENTER);
        int frame;
        // Frames start two steps in and advance twice per 80 transition steps, held at the last
        // frame. With 10 frames, t = 8 shows frame 0.
        if ((frame = moveCount * sprites[14].getFrameCount(11) * 2 / 80 - 2) >= 0) {
            int lastFrame = Math.min(frame, sprites[14].getFrameCount(11) - 1);
            sprites[14].paintSequence(gfx, 11, lastFrame, 33, 58, 0, 0, 0);
        }
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 150, 132, 26);
        drawSoftkeys(-1, 37, -1);
    }

    private static final void drawAlertScreen() {
        for (int x = 0; x < 132; x += 3) {
            gfx.setColor(255 - (109 + 146 * x / 132), 10 + 30 * x / 132, 10 + 30 * x / 132);
            gfx.fillRect(x, 54, 3, 43);
        }
        gfx.setColor(255, 100, 100);
        gfx.drawLine(0, 54, 132, 54);
        gfx.setColor(35, 0, 0);
        gfx.drawLine(0, 97, 132, 97);
        // Advances three frames every four ticks, wrapping over the frame count of animation 4.
        int frame = ((int) frameCounter >> 2) * 3 % sprites[20].getFrameCount(4);
        int lift = 7;
        // The alert art is lifted 7 px except while a script runs without points earned.
        if (activeMission != -1 && missionResult <= 0) {
            lift = 0;
        }
        sprites[20].paintSequence(gfx, 4, frame, 20, 86 - lift, 0, 0, 0);
        sprites[20].paintSequence(gfx, 4, frame, 112, 86 - lift, 0, 0, 0);
        font.drawTextById(gfx, 59, 66, 83 - lift, Graphics.VCENTER | Graphics.HCENTER);
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 156, 132, 20);
        drawSoftkeys(-1, 37, -1);
    }

    private static final void drawResultScreen() {
        if (missionResult > 0) {
            if (moveCount > 15) {
                font.currentPalette = 1;
                font.drawTextById(gfx, 88, 66, 54, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (moveCount > 40) {
                hudFont.drawText(gfx, "+" + formatPoints(missionResult), 66, 69, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                hudFont.wrapText("+" + missionResult, 132, 0, 1);
            }
            if (moveCount > 30) {
                // The side frames sit 10 px outside each half of Animation.maxLineWidth. For a width
                // of 40 they land at x = 36 and x = 96.
                sprites[14].paintFrame(gfx, 5, (132 - Animation.maxLineWidth - 20) / 2, 69, 0);
                sprites[14].paintFrame(gfx, 5, (132 + Animation.maxLineWidth + 20) / 2, 69, 0);
            }
        } else {
            font.drawTextById(gfx, 89, 66, 62, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (timer == 5000) {
            drawBand(124, 140);
            font.drawTextById(gfx, 90, 66, 132, Graphics.VCENTER | Graphics.HCENTER);
            // Cleared while the results are held so that syncSaveData and clearMessages run exactly
            // once, on the first frame after timer leaves 5000.
            ready = false;
        } else if (!ready) {
            syncSaveData(true);
            clearMessages();
            ready = true;
        } else if (timer > 3500) {
            drawBand(124, 140);
            font.drawTextById(gfx, 90, 66, 132, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (timer <= 0 && moveCount > 80) {
            dirtyFlags = 255;
            if (raceMode) {
                if (missionResult <= 0) {
                    showDirections = false;
                    player.speed = 0;
                    drawBand(66, 111);
                    font.drawTextById(gfx, 91, 66, 71, Graphics.TOP | Graphics.HCENTER);
                    // The two option ids swap with stateStep: choice 0 draws 94 then 93, choice 1
                    // draws 92 then 95.
                    font.drawTextById(gfx, 94 - stateStep * 2, 66, 95, Graphics.VCENTER | Graphics.HCENTER);
                    font.drawTextById(gfx, 93 + stateStep * 2, 66, 104, Graphics.VCENTER | Graphics.HCENTER);
                    gfx.setClip(0, 0, 132, 176);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 132, 16);
                    gfx.fillRect(0, 156, 132, 20);
                    drawSoftkeys(36, -1, 40);
                    // Keys 9 and 3 toggle the choice and keys 6 and 14 confirm it. Key 13 alone
                    // leaves to state 6.
                    if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                        if (keyStates[6] >= 0 && keyStates[14] >= 0) {
                            if (keyStates[13] < 0) {
                                missionResult = 0;
                                activeMission = -1;
                                pendingAction = -1;
                                setState(6);
                            }
                            return;
                        }
                        missionResult = 0;
                        if (stateStep == 0) {
                            scriptPos = 0;
                            nextActorId = 0;
                            // Script records are length-prefixed: the first short holds how many
                            // shorts follow, and the command sits at scriptPos + 1. The scan jumps
                            // record by record to the first command 80, so a retry needs the
                            // script to contain one or the index runs past the end.
                            while (eventTables[activeMission][scriptPos + 1] != 80) {
                                scriptPos += eventTables[activeMission][scriptPos] + 1;
                            }
                            releaseActors();
                            routeOffset = 0;
                            leaderOffset = -1;
                            startMove();
                            resetLevel(false);
                            renderOnly = true;
                            return;
                        }
                        activeMission = -1;
                        pendingAction = -1;
                        setState(6);
                        return;
                    }
                    stateStep ^= 1;
                    return;
                }
                pendingAction = -1;
                setState(6);
                missionResult = 0;
                activeMission = -1;
                hintText = "";
                bubbleText = "";
                hintLine = 0;
            } else {
                missionResult = 0;
                activeMission = -1;
                hintText = "";
                bubbleText = "";
                hintLine = 0;
            }
        }
        redrawHud();
    }

    public static final boolean advanceDialog(boolean skipAll, boolean peekOnly) {
        int moreLines = 0;
        if (!skipAll) {
            font.wrapText(hintText, 128, -1, -1);
            // Checks whether any of the wrapped lines after the current five-line page still has
            // width. If so, the next call moves one page on rather than ending the text.
            for (int line = hintLine + 5; line < 40; line++) {
                if (Animation.lineWidths[line] > 0) {
                    moreLines = 1;
                    break;
                }
            }
        }
        if (!skipAll && moreLines != 0) {
            hintLine += 5;
        } else {
            // In peek mode the last page is only reported and nothing is cleared. The sniper-view
            // dialog uses this to start its slide-out.
            if (peekOnly) {
                return true;
            }
            lastDialogText = hintText;
            hintText = "";
            hintLine = 0;
            if (scenePlaying) {
                if (advanceScript()) {
                    scenePlaying = false;
                    dirtyFlags = 255;
                    stepScript();
                    // The same skip rule applies while a cutscene runs, but it is keyed to
                    // command 112 instead.
                    if (!skipAll || activeMission < 0 || scriptPos + 1 >= eventTables[activeMission].length || scriptOpcode != 112) {
                        return true;
                    }
                }
            } else {
                dirtyFlags = 255;
                stepScript();
                // With skipAll the caller keeps looping while this returns false. That happens
                // only when the next command is 96, so back-to-back dialog commands are skipped
                // together.
                if (!skipAll || activeMission < 0 || scriptPos + 1 >= eventTables[activeMission].length || scriptOpcode != 96) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final void drawHud() {
        if (scenePlaying) {
            redrawHud();
            return;
        }
        if (arrested) {
            drawLevelStart();
            return;
        }
        if (playerDead) {
            drawAlertScreen();
            return;
        }
        if (missionResult != 0) {
            drawResultScreen();
            timer -= 80;
            if (gameCompleted && missionResult == 0) {
                transitionTicks = 10;
            }
            return;
        }
        gfx.setClip(0, 0, 132, 176);
        messageTick++;
        if (messageCount > 0) {
            // Queued messages rotate every 31 frames. A type 1 message forces a score-area repaint
            // each frame until then.
            if (messageTick > 30) {
                removeOldestMessage();
                messageTick = 0;
            } else if (messageTypes[0] == 1) {
                dirtyFlags |= 1;
            }
        }
        if (!sniperView) {
            boolean blink = wantedLevel > 0 && wantedTimer < 0 && frameCounter % 2L == 0L;
            // The wanted-level pips are repainted when flag 0x10 is set, or on even ticks during the grace period after a rise (wantedTimer < 0),
            // which makes it blink.
            if ((dirtyFlags & 0x10) == 16 || blink) {
                gfx.setClip(0, 0, 42, 12);
                drawPanel(true);
                drawCounter(6, 4, wantedLevel, blink);
            }
            if ((dirtyFlags & 1) == 1) {
                if (missionResult == 0) {
                    if (messageCount > 0) {
                        font.currentPalette = 1;
                        if (messageTypes[0] == 0) {
                            gfx.setClip(42, 0, 90, 12);
                            drawPanel(true);
                            font.drawText(gfx, messages[0], 129, 2, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            gfx.setClip(0, 0, 132, 176);
                            font.drawText(gfx, messages[0], 129, 2, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    if (messageCount <= 0 || messageTypes[0] == 1) {
                        gfx.setClip(42, 0, 90, 12);
                        drawPanel(true);
                        font.drawText(gfx, intToPriceString(money), 128, 2, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                if (arrested || playerDead || raceMode && missionResult < 0) {
                    gfx.setClip(42, 0, 90, 12);
                    drawPanel(true);
                    font.drawText(gfx, intToPriceString(money), 128, 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (bubbleText != "") {
                gfx.setClip(0, 12, 132, 150);
                int left = getTilePointX(bubbleCol, bubbleRow);
                int top = getTilePointY(bubbleCol, bubbleRow);
                // Area sizes are scaled to the same 8.8 fixed point as the area origin. For left
                // 0x1000 and width 8, the bubble centres at 16 + 4 = 20 px plus viewOffsetX.
                int width = getTileWidth(bubbleCol, bubbleRow) << 8;
                int height = getTileHeight(bubbleCol, bubbleRow) << 8;
                int textX = (left + width / 2 >> 8) + viewOffsetX;
                int textY = (top + height / 2 >> 8) + viewOffsetY;
                font.drawTextLayout(gfx, bubbleText, textX, textY, Graphics.BOTTOM | Graphics.HCENTER, 132, 0, 40, false, true);
                sprites[1].paintSequence(gfx, 10, (int) (frameCounter >> 1 & 1L), textX, textY, 0, 0, 0);
            }
        }
        if ((dirtyFlags & 0xff) == 255) {
            gfx.setClip(0, 162, 132, 14);
            drawPanel(false);
        }
        if ((dirtyFlags & 4) != 0) {
            if (raceMode) {
                gfx.setClip(65, 162, 67, 14);
                drawPanel(false);
                drawNumberLabel(105, 167, playerRank + 1, 10, 4);
            } else {
                gfx.setClip(61, 162, 69, 14);
                drawPanel(false);
            }
        }
        if (!raceMode && (dirtyFlags & 4) != 0) {
            if (sniperView) {
                gfx.setClip(0, 163, 132, 13);
                sprites[1].paintSequence(gfx, 3, 0, 78, 174, 0, 0, 0);
                drawNumberLabel(105, 170, gaugeValue, 9, gaugeStep * gaugeScale);
            } else {
                gfx.setClip(63, 162, 69, 14);
                // While player.state[0] is 3, slot 3 is shown in place of the selected weapon, and
                // nothing is drawn if slot 3 is empty.
                if (player.state[0] != 3 || weaponAmmo[3] != 0) {
                    byte slot;
                    if (player.state[0] == 3) {
                        slot = 3;
                    } else {
                        slot = player.state[3];
                    }
                    if (slot == 1) {
                        drawWeaponIcon(97, 174, 105, 170, slot, false);
                    } else {
                        drawWeaponIcon(82, 174, 102, 170, slot, false);
                    }
                }
            }
        }
        if ((dirtyFlags & 0x102) != 0) {
            if (playerOnFoot) {
                gfx.setClip(23, 162, 41, 14);
                drawPanel(false);
                drawHealthCounter(27, 169, 41, 167);
            } else {
                gfx.setClip(23, 162, 41, 14);
                drawPanel(false);
                drawSpeedometer();
            }
        }
        if (!sniperView) {
            drawRadar();
        }
        if (!raceMode && activeMission >= 0 && barEnabled && (barProgress >= 0 || missionResult == 0 && timer > 0) && (!sniperView || hintText == "")) {
            int shift = 0;
            if (sniperView) {
                shift = 12;
            }
            gfx.setClip(0, 12 - shift, 132, 12);
            gfx.setColor(0);
            gfx.fillRect(0, 12 - shift, 132, 12);
            if (barLabel != null) {
                font.drawText(gfx, barLabel, 62, 18 - shift, Graphics.VCENTER | Graphics.LEFT);
            }
            gfx.setColor(0xffffff);
            gfx.fillRect(4, 14 - shift, 56, 8);
            gfx.setColor(0xff0000);
            int fill;
            // A negative barProgress turns the bar into a timer filled from timer. Otherwise the
            // fill is 54 * barProgress / barMax, for example 25 of 100 gives 13 px.
            if (barProgress < 0) {
                fill = 54 * timer / barMax;
            } else if (barProgress * 5 < barMax && frameCounter % (30 * barProgress / barMax + 1) == 0L) {
                fill = 0;
            } else {
                fill = 54 * barProgress / barMax;
            }
            gfx.fillRect(5, 15 - shift, fill, 6);
            if (barProgress >= 0 && barProgress * 5 < barMax || barProgress == 0) {
                gfx.setClip(0, 0, 132, 176);
                gfx.setColor(0xff0000);
                gfx.drawRect(0, 0, 131, 175);
                // The red screen border is marked with 0x200 so the end-of-frame reset clears it
                // with the other low flags.
                dirtyFlags |= 0x200;
            }
        }
        gfx.setClip(0, 0, 132, 176);
        pointerVisible = false;
        drawObjectiveIndicators();
        if (pointerVisible) {
            font.drawTextById(gfx, 42, pointerX, pointerY, pointerAnchor);
        }
        if (followedShip != null && (player.flags & 0x200) != 0 && !showDirections) {
            drawHealthBar(followedShip);
        }
        if (!playerOnFoot && (player.flags & 4) != 0) {
            drawHealthBar(player);
        }
        if (!arrested && !playerDead && (hintText == "" && questionText == "" || missionResult != 0) && missionResult == 0 && !introActive) {
            gfx.setClip(0, 0, 132, 176);
            drawArrow(126, 174, false, 7, 0xffffff, 0xff00ff);
        }
        // Flag 0x100 lasts one frame and becomes 2 on the next, so the health or speedometer area
        // repaints once more. Otherwise bits 0 to 9 are cleared each frame.
        if ((dirtyFlags & 0x100) != 0) {
            dirtyFlags &= ~0x100;
            dirtyFlags |= 2;
        } else {
            dirtyFlags &= ~0x3ff;
        }
        // Health under 20 on foot keeps setting 0x100 on even ticks, which makes the icon blink.
        if (playerOnFoot && player.stats[0] < 20 && (frameCounter & 1L) == 0L) {
            dirtyFlags |= 0x100;
        }
        // Once no info panel is shown and scrollLine has passed above 12, it resets to 176 and the
        // top HUD repaints.
        if ((followedShip == null || (player.flags & 0x200) == 0 || showDirections) && (playerOnFoot || (player.flags & 4) == 0) && scrollLine < 12) {
            scrollLine = 176;
            dirtyFlags |= 0x31;
        }
        if (followedShip != null && (player.flags & 0x200) != 0 && !showDirections || !playerOnFoot && (player.flags & 4) != 0) {
            dirtyFlags = 49;
        }
        gfx.setClip(0, 12, 132, 150);
    }

    private static final void drawWeaponIcon(int iconX, int iconY, int textX, int textY, int slot, boolean shifted) {
        if (slot < 1) {
            return;
        }
        // Icon frames are indexed from slot 1, so slot 0 draws nothing.
        hudIcon.setFrame(slot - 1);
        hudIcon.x = iconX;
        hudIcon.y = iconY;
        hudIcon.paint(gfx);
        int ammo = weaponAmmo[slot];
        // Slot 1 draws "~" instead of a count. Other slots show their rounds, with the spare clips
        // from the upper bits passed to drawNumberLabel.
        if (slot == 1) {
            font.drawText(gfx, "~", textX + 9, textY - 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (slot > 1) {
            if (shifted) {
                drawNumberLabel(textX - 5, textY - 1, ammo & 0xffff, 9, ammo >> 16);
                return;
            }
            drawNumberLabel(textX, textY - 1, ammo & 0xffff, 9, ammo >> 16);
        }
    }

    private static final void drawHealthCounter(int iconX, int iconY, int textX, int textY) {
        // The icon is skipped on blink frames (0x100 set) except in state 8, while the count is
        // always drawn.
        if ((dirtyFlags & 0x100) == 0 || gameState == 8) {
            objectIcon.setFrame(9);
            objectIcon.x = iconX;
            objectIcon.y = iconY;
            objectIcon.paint(gfx);
        }
        drawNumberLabel(textX, textY, -1, -1, playerHealth);
    }

    private static final void drawCounter(int x, int y, int value, boolean blink) {
        // Always a row of 5 pips, filled up to value.
        drawPipRow(x, y, value, blink, 5);
    }

	private static final void drawPipRow(int x, int y, int current, boolean blink, int count) {
		int slot = 0;
		++y;
		objectIcon.setFrame(8);
		objectIcon.y = y;
		hudIcon.setFrame(7);
		hudIcon.y = y;
		boolean filled = true;

		for(slot = 0; slot < count; ++slot) {
			// Once the current slot or the blinking last hit is reached, filled never returns to
			// true, so every later slot uses the empty frame. The blink toggles every 2 ticks.
			if(slot == current || slot == wantedLevel - 1 && blink && frameCounter / 2L % 2L == 0L) {
				filled = false;
			}

			if(filled) {
				objectIcon.x = x;
				objectIcon.paint(gfx);
			} else {
				hudIcon.x = x;
				hudIcon.paint(gfx);
			}

			x += 8;
		}

	}

	private static final void drawSpeedometer() {
		int bar = 0;
		gfx.setColor(16777215);
		gfx.drawLine(42, 169, 42, 173);
		int speed = Math.abs(player.speed);
		short limit = Ship.speedLimits[Ship.tier][6];

		for(bar = 0; bar < 5; ++bar) {
			// Splits the limit into five equal bands. With limit 500 and speed 250, bar 2 covers
			// 200..300 and fills 4 * 50 / 100 = 2 pixels.
			int low = limit * bar / 5;
			int high = limit * (bar + 1) / 5;
			gfx.setColor(16777215);
			gfx.drawRect(43 + bar * 4, 169 - bar - 1, 4, 4 + bar + 1);
			// A speed exactly on a band's low edge falls through to the empty branch.
			if(high <= speed) {
				if(bar > 2) {
					// Bars 3 and 4 fade green from 102 to 0. Bars 0..2 raise red through 153, 204
					// and 255, so the meter runs from yellow-green to red.
					gfx.setColor(255, (5 - bar - 1) * 2 * 255 / 5, 0);
				} else {
					gfx.setColor(255 - (2 - bar) * 255 / 5, 255, 0);
				}

				gfx.fillRect(43 + bar * 4, 169 - bar, 4, 4 + bar);
			} else if(low < speed && high > speed) {
				if(bar > 2) {
					gfx.setColor(255, (5 - bar - 1) * 2 * 255 / 5, 0);
				} else {
					gfx.setColor(255 - (2 - bar) * 255 / 5, 255, 0);
				}

				int fill = 4 * (speed - low) / (high - low);
				gfx.fillRect(43 + bar * 4, 169 - bar, fill, 4 + bar);
				gfx.setColor(0);
				gfx.fillRect(43 + bar * 4 + fill, 169 - bar, 4 - fill, 4 + bar);
			} else {
				gfx.setColor(0);
				gfx.fillRect(43 + bar * 4, 169 - bar, 4, 4 + bar);
			}
		}

		// The readout is (speed / 27)^2 / 100. Speed 270 gives 10, then 100, then 1. Squaring
		// drops the sign.
		int scaled = player.speed / 27;
		int squared = scaled * scaled;
		drawNumberLabel(31, 167, -1, -1, squared / speedDivisor);
	}

	private static final void drawPanel(boolean top) {
		int index = 0;
		short[] rects;
		int[] colors;
		if(top) {
			rects = topPanelRects;
			colors = topPanelColors;
		} else {
			rects = bottomPanelRects;
			colors = bottomPanelColors;
		}

		// rects holds x, y, w, h quadruples with one color per rect. Rects beyond the color list
		// reuse the last color set.
		for(index = 0; index < rects.length; index += 4) {
			if(index / 4 < colors.length) {
				gfx.setColor(colors[index / 4]);
			}

			gfx.fillRect(rects[index + 0], rects[index + 1], rects[index + 2], rects[index + 3]);
		}

		if(top) {
			hudIcon.setFrame(5);
			hudIcon.x = 66;
			hudIcon.y = 0;
			hudIcon.paint(gfx);
			gfx.setColor(8559870);
			gfx.drawLine(0, 11, 132, 11);
		} else {
			hudIcon.setFrame(6);
			hudIcon.x = 66;
			hudIcon.y = 176;
			hudIcon.paint(gfx);
			gfx.setColor(16614905);
			gfx.drawLine(0, 162, 132, 162);
			gfx.setColor(7154035);
			gfx.drawLine(0, 175, 132, 175);
		}

	}

	static final void drawGradientBand(int left, int top, int right, int bottom) {
		++top;
		int height = bottom - top;

		for(int column = left; column < right; column += 3) {
			// Each 3-pixel column takes its color from x. Column 0 gives (123, 41, 115) and column
			// 129 gives (252, 119, 144). Red passes 255 only for columns past 132.
			gfx.setColor(123 + column, 41 + 80 * column / 132, 115 + 30 * column / 132);
			gfx.fillRect(column, top, 3, height);
		}

		// Restores the caller's top, so the light line overdraws the first filled row and the dark
		// line sits on bottom.
		top -= 1;
		gfx.setColor(237, 155, 178);
		gfx.drawLine(left, top + 1, right, top + 1);
		gfx.setColor(54, 20, 57);
		gfx.drawLine(left, bottom, right, bottom);
	}

	static final void drawBand(int top, int bottom) {
		drawGradientBand(0, top, 132, bottom);
	}

	private static final void drawNumberLabel(int x, int y, int prefix, int textId, int suffix) {
		gfx.setClip(0, 0, 132, 176);
		// -1 marks an absent prefix or suffix, so the value -1 itself can never be printed. With
		// both absent, the id is drawn through hudFont instead of font.
		if(prefix != -1) {
			if(suffix != -1) {
				font.drawText(gfx, "" + prefix + getText(textId) + suffix, x, y - 1, Graphics.TOP | Graphics.HCENTER);
			} else {
				font.drawText(gfx, "" + prefix + getText(textId), x, y - 1, Graphics.TOP | Graphics.HCENTER);
			}
		} else if(suffix != -1) {
			font.drawText(gfx, "" + getText(textId) + suffix, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		} else {
			hudFont.drawTextById(gfx, textId, x, y - 1, Graphics.TOP | Graphics.HCENTER);
		}

	}

	private static final void drawRadar() {
		if(gameState == 7 || renderOnly) {
			gfx.setClip(1, 162, 21, 14);
			drawPanel(false);
			gfx.setClip(0, 0, 132, 176);
			gfx.setColor(11665597);
			gfx.fillArc(1, 155, 20, 20, 0, 360);
			gfx.setColor(723209);
			gfx.fillArc(2, 156, 18, 18, 0, 360);
			gfx.setColor(7154035);
			gfx.drawLine(11, 156, 11, 174);
			gfx.drawLine(2, 165, 20, 165);
		}

		if(doorPoints != null) {
			for(int slot = 0; slot < mapBlocks.length; ++slot) {
				int layer = mapBlocks[slot] & 31;
				if(doorPoints[layer] != null) {
					short[] objects = doorPoints[layer];

					for(int index = 0; index < objects.length; index += 6) {
						// Word 3 of each 6-short record packs an triggerFlags index in its low 4
						// bits and the owning slot from bit 8 up. Negative values skip the record.
						if(objects[index + 3] >= 0 && triggerFlags[objects[index + 3] & 15] != 0 && objects[index + 3] >> 8 == slot) {
							int objectX = objects[index + 0] + tileXToPixel(slot);
							int objectY = objects[index + 1] + tileYToPixel(slot);
							gfx.setColor(16744448);
							gfx.setClip(0, 0, 132, 176);
							drawRadarBlip(objectX - playerTileX, objectY - playerTileY, false);
						}
					}
				}
			}
		}

		if(hasCheckpoint && cellLinks != null) {
			for(int group = 0; group < cellLinks.length; ++group) {
				if(cellLinks[group] != null) {
					int[] markers = cellLinks[group];

					for(int index = 0; index < markers.length; index += 5) {
						// Maps frameCounter & 15 onto 0..255, so the pulse cycles every 16 frames.
						int pulse = (int)((frameCounter & 15L) * 255L / 15L);
						gfx.setColor(pulse, 255 - pulse, 255 - pulse);
						gfx.setClip(0, 0, 132, 176);
						// Word 4 packs width in its low 16 bits and height in its high 16 bits.
						// Adding half of each centres the marker.
						int markerX = markers[index + 0] + (markers[index + 4] & '\uffff') / 2;
						int markerY = markers[index + 1] + (markers[index + 4] >>> 16) / 2;
						drawRadarBlip(markerX - playerTileX, markerY - playerTileY, true);
						// drawTargetMarker expects 8.8 fixed point, hence the shift by 8.
						drawTargetMarker(markerX << 8, markerY << 8, false, false, false, false);
					}
				}
			}
		}

	}

	private static final void drawRadarBlip(int x, int y, boolean clampToEdge) {
		if(!scenePlaying) {
			int blipX;
			int blipY;
			if(gameState == 10) {
				int worldX = x + playerTileX;
				int worldY = y + playerTileY;
				// Full-map view: world coordinates are 8.8 fixed point and one map cell spans 10
				// units. For worldX 5376, cellX is 2 and restX is 256, so the blip sits a tenth of
				// a cell into cell 2.
				int cellX = worldX / 10 >> 8;
				int restX = worldX - (cellX * 10 << 8);
				int cellY = worldY / 10 >> 8;
				int restY = worldY - (cellY * 10 << 8);
				blipX = offsetX + cellX * scaleX + (restX * scaleX / 10 >> 8) - 1;
				blipY = offsetY + cellY * scaleY + (restY * scaleY / 10 >> 8) - 1;
			} else {
				int dx = x + playerTileX - (player.posX >> 8);
				int dy = y + playerTileY - (player.posY >> 8);
				blipX = dx * 17 / pixelTileWidth;
				blipY = dy * 17 / pixelTileHeight;
				int distanceSq;
				// A squared radius of 81 means 9 radar pixels. Farther blips are dropped unless
				// clampToEdge is set, in which case they are scaled to length 7. distanceSq is at
				// least 81 there, so integerSqrt never sees zero.
				if((distanceSq = blipX * blipX + blipY * blipY) >= 81) {
					if(!clampToEdge) {
						return;
					}

					// pull far blips back onto the radar rim
					blipX = blipX * 7 / integerSqrt(distanceSq);
					blipY = blipY * 7 / integerSqrt(distanceSq);
				}

				// The offsets move the 3x3 blip so its middle pixel lands on (11, 165), the centre
				// of the radar disk drawn in drawRadar.
				blipX += 1;
				blipY += 1;
				blipX += 9;
				blipY += 163;
			}

			gfx.fillRect(blipX, blipY, 3, 3);
		}
	}

	private static final void drawTargetMarker(int x, int y, boolean highlight, boolean hideDot, boolean hideArrow, boolean showHint) {
		if(gameState != 10) {
			int viewY = 12;
			int viewHeight = 150;
			int viewHeightFixed = 38400;
			// An overlay, or a running timer while missionResult is 0, takes 12 more pixels at the top, so
			// the view shrinks from 150 to 138 rows.
			if(barProgress >= 0 || timer > 0 && missionResult == 0) {
				viewY = 24;
				viewHeight = 138;
				viewHeightFixed = 35328;
			}

			// Positions are 8.8 fixed point: 16896 is 66 << 8, half the 132-pixel width, and 38400
			// and 35328 are 150 << 8 and 138 << 8, the view heights.
			int centerX = cameraFixedX + 16896;
			int centerY = cameraFixedY + viewHeightFixed / 2;
			int dx = x - centerX;
			int dy = y - centerY;
			if(Math.abs(dx) < 16896 && Math.abs(dy) < viewHeightFixed / 2) {
				gfx.setClip(0, viewY, 132, viewHeight);
				int bob = 6 * sine(barMax * 4 & 255) / 3;
				int screenX = (x >> 8) + viewOffsetX;
				int screenY = (y - bob >> 8) + viewOffsetY - 12;
				if(highlight) {
					if((scriptOpcode != 8 || (requirementFlags & 2) == 0 || (requirementFlags & 4) != 0) && scriptOpcode != 88) {
						for(int row = 0; row < 6; ++row) {
							gfx.setColor(10027161);
							gfx.drawLine(screenX - (6 - row) / 3, screenY + row, screenX, screenY + row);
							gfx.setColor(13369565);
							gfx.drawLine(screenX + 1, screenY + row, screenX + 1 + (6 - row) / 3, screenY + row);
							gfx.setColor(14483660);
							gfx.drawLine(screenX - (6 - row) / 3, screenY - row, screenX, screenY - row);
							gfx.setColor(16738047);
							gfx.drawLine(screenX + 1, screenY - row, screenX + 1 + (6 - row) / 3, screenY - row);
						}
					}
				} else if(!hideDot) {
					int top = screenY - 4;

					for(int row = 0; row < 9; ++row) {
						gfx.drawLine(screenX - (9 - row) / 3, top + row, screenX + (9 - row) / 3, top + row);
					}
				}
			} else if(!sniperView && !hideArrow) {
				// off-screen target: arrow on the nearest screen edge
				if(Math.abs(dx / 150) < Math.abs(dy / 132)) {
					int arrowX = (int)(66L + 59L * dx * 132L / Math.abs(dy * 150));
					int arrowY;
					int direction;
					if(dy > 0) {
						arrowY = viewY + viewHeight - 7 - 1;
						direction = 1;
					} else {
						arrowY = viewY + 7;
						direction = -1;
					}

					for(int row = 0; row < 7; ++row) {
						gfx.drawLine(arrowX - (7 - row), arrowY + row * direction, arrowX + (7 - row), arrowY + row * direction);
					}

					gfx.setColor(16777215);
					gfx.drawLine(arrowX - 7, arrowY, arrowX, arrowY + 7 * direction);
					gfx.drawLine(arrowX + 7, arrowY, arrowX, arrowY + 7 * direction);
					gfx.drawLine(arrowX - 7, arrowY, arrowX + 7, arrowY);
					// Sets the hint only, never clears it, so pointerVisible stays set until
					// something else resets it.
					if(showHint) {
						font.currentPalette = 1;
						if((followedShip == null || (player.flags & 512) == 0 || showDirections) && (playerOnFoot || (player.flags & 4) == 0)) {
							pointerVisible = true;
							if(direction == 1) {
								pointerX = arrowX;
								pointerY = arrowY - 1;
								pointerAnchor = Graphics.BOTTOM | Graphics.HCENTER;
							} else {
								pointerX = arrowX;
								pointerY = arrowY + 2;
								pointerAnchor = Graphics.TOP | Graphics.HCENTER;
							}
						}
					}
				} else {
					// Reaching this branch means |dx/150| >= |dy/132| while the target is
					// off-screen, so dx is never zero and the divisor stays non-zero.
					int arrowY = (int)(viewHeight / 2 + viewY + (long)((viewHeight - 14) / 2) * dy * viewHeight / Math.abs(dx * 132));
					int arrowX;
					int direction;
					if(dx > 0) {
						arrowX = 124;
						direction = 1;
					} else {
						arrowX = 7;
						direction = -1;
					}

					for(int row = 0; row < 7; ++row) {
						gfx.drawLine(arrowX + row * direction, arrowY - (7 - row), arrowX + row * direction, arrowY + (7 - row));
					}

					gfx.setColor(16777215);
					gfx.drawLine(arrowX, arrowY - 7, arrowX + 7 * direction, arrowY);
					gfx.drawLine(arrowX, arrowY + 7, arrowX + 7 * direction, arrowY);
					gfx.drawLine(arrowX, arrowY - 7, arrowX, arrowY + 7);
					if(showHint) {
						font.currentPalette = 1;
						if((followedShip == null || (player.flags & 512) == 0 || showDirections) && (playerOnFoot || (player.flags & 4) == 0)) {
							pointerVisible = true;
							if(direction == 1) {
								pointerX = arrowX - 3;
								pointerY = arrowY;
								pointerAnchor = Graphics.VCENTER | Graphics.RIGHT;
							} else {
								pointerX = arrowX + 1;
								pointerY = arrowY;
								pointerAnchor = Graphics.VCENTER | Graphics.LEFT;
							}
						}
					}
				}

			}
		}
	}

	private static final void drawHealthBar(Ship ship) {
		int barX = (ship.posX >> 8) + viewOffsetX;
		// Keeps the bar below the 12-pixel top panel.
		int barY = (ship.posY - ship.stats[9] >> 8) + viewOffsetY;
		if(barY - 4 <= 12) {
			barY = 12 + 5;
		}

		int value = barValue;
		byte labelId;
		int color;
		if(ship.state[0] == 3) {
			labelId = 59;
			color = 255;
		} else if(ship.state[0] == 5) {
			labelId = 62;
			color = 16746029;
			value *= 2;
		} else {
			labelId = 61;
			color = 16746029;
		}

		int fill;
		// One pixel per 50 units, capped at 30 pixels, so 750 gives 15. Kind 5 doubles the value
		// first and fills twice as fast.
		if((fill = value * 10 / 500) > 30) {
			fill = 30;
		}

		gfx.setColor(16777215);
		gfx.fillRect(barX - 15 - 1, barY - 2 - 1, 30 + 2, 4 + 2);
		gfx.setColor(color);
		gfx.fillRect(barX - 15, barY - 2, fill, 4);
		font.drawTextById(gfx, labelId, barX, barY - 2 - 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * The queue holds at most 5 messages. A replace overwrites the head and restarts its timer. An
	 * append evicts the oldest until there is room. Bit 0 of dirtyFlags requests a redraw.
	 */
	static final void addMessage(String text, int id, boolean replace) {
		if(replace) {
			messageTick = 0;
			messages[0] = text;
			messageTypes[0] = id;
			if(messageCount == 0) {
				messageCount = 1;
			}

			dirtyFlags |= 1;
		} else {
			++messageCount;

			for(; messageCount > 5; removeOldestMessage()) {
			}

			messages[messageCount - 1] = text;
			messageTypes[messageCount - 1] = id;
			// Only a message that becomes the head restarts the display timer.
			if(messageCount == 1) {
				messageTick = 0;
				dirtyFlags |= 1;
			}
		}

	}

	private static final void removeOldestMessage() {
		int index = 0;
		// Does nothing when the queue is empty.
		if(messageCount > 0) {
			--messageCount;

			for(index = 1; index < 5; ++index) {
				messages[index - 1] = messages[index];
				messageTypes[index - 1] = messageTypes[index];
			}

			dirtyFlags |= 1;
		}

	}

	private static final void clearMessages() {
		for(int index = 0; index < 5; ++index) {
			messages[index] = null;
		}

		messageCount = 0;
		dirtyFlags |= 1;
	}

	public static final void drawArrow(int x, int y, boolean horizontal, int size, int fillColor, int outlineColor) {
		gfx.setColor(outlineColor);
		// The sign of size sets the direction. For size 7 the tip is 4. The fill below shrinks to
		// size 5 with tip 3 so it sits inside the outline.
		int tip = size / 2 + (size >= 0?1:-1);
		if(horizontal) {
			x -= tip;
			gfx.drawLine(x, y - size / 2, x, y + size / 2);
			gfx.drawLine(x, y - size / 2 - (size >= 0?1:-1), x + tip, y);
			gfx.drawLine(x, y + size / 2 + (size >= 0?1:-1), x + tip, y);
			x += size >= 0?1:-1;
		} else {
			y -= tip;
			gfx.drawLine(x - size / 2, y, x + size / 2, y);
			gfx.drawLine(x - size / 2 - (size >= 0?1:-1), y, x, y + tip);
			gfx.drawLine(x + size / 2 + (size >= 0?1:-1), y, x, y + tip);
			y += size >= 0?1:-1;
		}

		gfx.setColor(fillColor);
		size -= 2 * (size >= 0?1:-1);
		tip -= size >= 0?1:-1;

		for(int step = 0; step != size; step += size >= 0?1:-1) {
			if(horizontal) {
				gfx.drawLine(x, y + step - size / 2, x + size - tip - Math.abs(step - size / 2) * (size >= 0?1:-1), y + step - size / 2);
			} else {
				gfx.drawLine(x + step - size / 2, y, x + step - size / 2, y + size - tip - Math.abs(step - size / 2) * (size >= 0?1:-1));
			}
		}

	}

	public static final void redrawHud() {
		gfx.setClip(0, 0, 132, 176);
		gfx.setColor(0);
		// Clears the 16-pixel top strip and the 20 pixels from row 156 down, then clips back to
		// the 150-row playfield starting at row 12.
		gfx.fillRect(0, 0, 132, 12 + 4);
		gfx.fillRect(0, 150 + 6, 132, 20);
		if(!raceMode || missionResult != -1) {
			drawSoftkeys(38, -1, -1);
		}

		gfx.setClip(0, 12, 132, 150);
	}

	static {
		showNewBadge = true;
		// The capacity of 5 matches the fixed loop bounds in the message methods.
		messages = new String[5];
		messageTypes = new int[5];
		messageCount = 0;
		messageTick = 0;
		pointerX = 0;
		pointerY = 0;
		pointerAnchor = 0;
		pointerVisible = false;
	}

	private static final void updateShopScreen() {
		int dialogBase = shopTab * 8;
		int itemCount = dialogData[dialogBase + 1];
		if (shopStep == -1) {
			shopClosing = false;
			shopStep = 6;
			switch (shopTab) {
			case 0:
				// The row index must fall within 0..7 of rollTable.
				baseCosts = rollTable[tileVariantAt(player.posX, player.posY) - currentChapter * 7];
				heldStock = heldGoods;
				break;
			case 1:
				baseCosts = altPrices;
				heldStock = heldGoods;
				break;
			case 2: {
				int activeSlots = 0;

				for (int slot = 0; slot < 7; ++slot) {
					if (businessData[slot * 10 + 5] >= 0) {
						++activeSlots;
					}
				}

				shopStep = 5;
				accrue(false);
				optionCount = activeSlots;
				break;
			}
			case 3: {
				int ownedFields = 0;

				for (int field = 0; field < 5; ++field) {
					if (fieldData[field * columns + fieldOwned] >= 0) {
						++ownedFields;
					}
				}

				// One extra entry is listed for buying when a slot is free.
				if (hasAvailableSlot()) {
					optionCount = ownedFields + 1;
				} else {
					optionCount = ownedFields;
				}

				shopStep = 5;
				accrueFields(false);
				break;
			}
			default:
				break;
			}

			// Tabs 2 and 3 with nothing to list show a text and close the menu.
			if (optionCount == 0 && shopTab >= 2) {
				dirtyFlags = 255;
				drawBand(124, 140);
				font.drawTextById(gfx, 90, 66, 132, Graphics.VCENTER | Graphics.HCENTER);
				shopClosing = true;
				return;
			}

			cursorIndex = 0;
			focusSide = 0;
			quantity = 1;
			actionType = dialogData[dialogBase + 0];
			shopMessage = "";
			messageTime = frameTime;
			currentSlot = selectedIndex;
			dirtyFlags = 983040;
		} else if (shopClosing) {
			syncSaveData(true);
			setState(7);
			stopCurrentSound();
			return;
		}

		if (shopStep <= 5) {
			if (endless) {
				int buyable = 0;

				for (int field = 0; field < 5; ++field) {
					if (fieldData[field * columns + fieldOwned] < 0
							&& animFlags[field * 3 + 2] <= levelCap) {
						++buyable;
					}
				}

				itemCount = buyable;
			} else {
				itemCount = optionCount;
			}
		}

		// This compares references. Only the interned literal "" counts as no message, so an empty
		// string built at run time would still be drawn.
		if (shopMessage != "") {
			drawMessage();
			if (keyStates[6] < 0 || frameTime - messageTime >= 2500L) {
				shopMessage = "";
				dirtyFlags |= 983040;
			}

			return;
		}

		if (shopStep == 7) {
			if (keyStates[5] < 0) {
				focusSide = 0;
			} else if (keyStates[7] < 0) {
				focusSide = 1;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (actionType == 2) {
					shopStep = 9;
					cursorIndex = 0;
				} else {
					++shopStep;
					quantity = 0;
					dirtyFlags |= 131072;
				}
			}
		} else if (shopStep == 2) {
			int fieldBase = currentSlot * columns;
			if (keyStates[5] < 0) {
				// The level cannot go below the level already owned, nor above 4.
				quantity = Math.max(quantity - 1, fieldData[fieldBase + fieldLevel]);
			} else if (keyStates[7] < 0) {
				quantity = Math.min(quantity + 1, 4);
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				int upgradeCost = sumLevelCosts(fieldBase);
				// Confirming the owned level leaves the dialog without a charge.
				if (fieldData[fieldBase + fieldLevel] == quantity) {
					shopStep = -1;
				} else if (upgradeCost > money) {
					setMessage(169);
				} else {
					shopStep = 3;
				}
			}
		} else if (shopStep < 5) {
			int fieldBase = currentSlot * columns;
			if (keyStates[5] < 0) {
				focusSide = 0;
			} else if (keyStates[7] < 0) {
				focusSide = 1;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (shopStep == 4) {
					if (focusSide == 0 && endless) {
						// The owned entry stores the current 0..255 seconds counter; any value of
						// 0 or more marks the field as owned.
						fieldData[fieldBase + fieldOwned] = (short) ((int) (gameClock / 1000L & 255L));
						adjustCoins(-(fieldData[fieldBase + fieldLevel]
								* animFlags[currentSlot * 3 + 1]));
						endless = false;
						cursorIndex = 0;
					}

					shopStep = -1;
				} else if (shopStep == 0) {
					if (focusSide == 0) {
						if (fieldData[fieldBase + fieldLevel] == 4) {
							setMessage(170);
						} else {
							// quantity briefly holds the next level so that one step can be
							// priced. It is set back to the current level before the level editor
							// opens.
							quantity = fieldData[fieldBase + fieldLevel] + 1;
							int upgradeCost = sumLevelCosts(fieldBase);
							if (upgradeCost > money) {
								setMessage(169);
							} else {
								quantity = fieldData[fieldBase + fieldLevel];
								shopStep = 2;
							}
						}
					} else {
						shopStep = 1;
					}
				} else if (shopStep == 1) {
					if (focusSide == 0) {
						// Selling clears ownership and refunds the cost recorded for the field.
						fieldData[fieldBase + fieldOwned] = -1;
						adjustCoins(fieldData[fieldBase + fieldCost]);
						fieldData[fieldBase + fieldCost] = 0;
						fieldData[fieldBase + fieldAge] = 0;
						fieldData[fieldBase + fieldTimer] = 0;
					}

					shopStep = -1;
				} else if (shopStep == 3) {
					if (focusSide == 0) {
						int upgradeCost = sumLevelCosts(fieldBase);
						fieldData[fieldBase + fieldLevel] = (short) quantity;
						adjustCoins(-upgradeCost);
					}

					shopStep = -1;
				}

				dirtyFlags |= 983040;
			}
		} else if (shopStep <= 6) {
			if (keyStates[9] < 0) {
				messageTime = 0L;
				++cursorIndex;
				cursorIndex %= itemCount;
				dirtyFlags |= 983040;
			} else if (keyStates[3] < 0) {
				messageTime = 0L;
				// Adding itemCount - 1 steps back one place without a negative remainder: with 5
				// items, 0 becomes 4. itemCount must be nonzero, because % by zero throws
				// ArithmeticException.
				cursorIndex += itemCount - 1;
				cursorIndex %= itemCount;
				dirtyFlags |= 983040;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (actionType == 3) {
					int fieldBase = currentSlot * columns;
					if (currentSlot == -1) {
						cursorIndex = 0;
						endless = true;
					} else if (endless) {
						// The purchase price is level times the per-field rate, the same amount
						// charged in state 4.
						if (money >= fieldData[fieldBase + fieldLevel]
								* animFlags[currentSlot * 3 + 1]) {
							shopStep = 4;
						}
					} else {
						shopStep = 0;
						if (fieldData[fieldBase + fieldLevel] == 4) {
							focusSide = 1;
						} else {
							focusSide = 0;
						}
					}
				} else if (actionType == 0 || actionType >= 2) {
					focusSide = 0;
					++shopStep;
					// Choosing entry 4 on action type 2 opens the sell confirmation.
					if (actionType == 2 && shopStep == 7
							&& cursorIndex == 4) {
						shopStep = 10;
					} else if (actionType >= 2 && shopStep == 7) {
						shopStep = 9;
						focusSide = 0;
					} else if ((actionType == 2 || actionType == 3)
							&& shopStep == 6) {
						cursorIndex = 0;
					}
				} else if (actionType == 1) {
					focusSide = 0;
					int cost = baseCosts[cursorIndex * 2] * quantity * 100;
					if (cursorIndex == 0 && playerHealth == 100) {
						setMessage(167);
					} else if (cursorIndex == 1 && wantedLevel == 0) {
						setMessage(166);
					} else if (cost > money) {
						setMessage(164);
					} else if (cursorIndex == 5 && escortCount >= 3) {
						setMessage(171);
					} else {
						shopStep = 11;
					}
				}

				dirtyFlags |= 983040;
			}
		} else if (shopStep == 11) {
			if (keyStates[5] > 0 || keyStates[9] > 0) {
				focusSide = 0;
			} else if (keyStates[7] > 0 || keyStates[3] > 0) {
				focusSide = 1;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (focusSide == 0) {
					applyChoice();
				}

				shopStep = 6;
				dirtyFlags |= 983040;
				return;
			}
		} else if (shopStep == 8) {
			if (keyStates[5] > 0 || keyStates[9] > 0) {
				// Steps grow with the amount, and a decrement rounds up to the step: 57 becomes 47
				// and then 50.
				if (quantity < 40) {
					--quantity;
				} else if (quantity < 200) {
					quantity -= 10;
					if (quantity % 10 != 0) {
						quantity += 10 - quantity % 10;
					}
				} else {
					quantity -= 100;
					if (quantity % 100 != 0) {
						quantity += 100 - quantity % 100;
					}
				}

				dirtyFlags |= 131072;
			} else if (keyStates[7] > 0 || keyStates[3] > 0) {
				short stock = focusSide == 0 ? heldStock[cursorIndex * 2 + 1] : baseCosts[cursorIndex * 2 + 1];
				int previous = quantity;
				if (quantity < 30) {
					++quantity;
				} else if (quantity < 100) {
					quantity += 10;
				} else {
					quantity += 100;
				}

				// stock + quantity must stay within 32767, the short maximum. The message appears
				// only when the stock is already at that cap.
				if (stock + quantity > 32767) {
					quantity = 32767 - stock;
					if (stock + previous == 32767) {
						setMessage(focusSide == 0 ? 165 : 168);
					}
				}

				// An increase that the budget cannot cover on the buying side is undone.
				if (focusSide == 0
						&& money < baseCosts[cursorIndex * 2]
								* quantity) {
					quantity = previous;
				}

				dirtyFlags |= 131072;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (shopTab == 1) {
					focusSide = 0;
					shopStep = 11;
				} else {
					applyChoice();
				}

				dirtyFlags |= 983040;
				return;
			}

			quantity = Math.max(0, quantity);
			short limit;
			if (focusSide == 0) {
				limit = baseCosts[cursorIndex * 2 + 1];
			} else {
				limit = heldStock[cursorIndex * 2 + 1];
			}

			quantity = Math.min(quantity, limit);
		} else if (shopStep == 9) {
			if (keyStates[5] > 0 || keyStates[9] > 0) {
				quantity -= actorIds[cursorIndex * 2 + 1];
				dirtyFlags |= 131072;
			} else if (keyStates[7] > 0 || keyStates[3] > 0) {
				quantity += actorIds[cursorIndex * 2 + 1];
				dirtyFlags |= 131072;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				applyChoice();
				dirtyFlags |= 983040;
				return;
			}

			// Row 0 is capped by the value allowed at the slot's level, rounded to the step
			// actorIds[1]. Every row keeps at least its step.
			if (cursorIndex == 0) {
				short level = businessData[currentSlot * 10 + 1];
				int maxValue = actorIds[0]
						* bitmapData[level - 1] / bitmapData[0]
						/ actorIds[1] * actorIds[1];
				quantity = Math.min(maxValue, quantity);
				quantity = Math.max(actorIds[cursorIndex * 2 + 1],
						quantity);
			} else {
				quantity = Math.min(actorIds[cursorIndex * 2], quantity);
				quantity = Math.max(actorIds[cursorIndex * 2 + 1],
						quantity);
			}
		} else if (shopStep == 10) {
			int slotBase = currentSlot * 10;
			if (keyStates[5] < 0) {
				focusSide = 0;
				dirtyFlags |= 131072;
			} else if (keyStates[7] < 0) {
				focusSide = 1;
				dirtyFlags |= 131072;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (focusSide == 0) {
					adjustCoins(sellPrice(slotBase));
					initSlot(slotBase);
					shopStep = -1;
				} else {
					shopStep = 6;
					cursorIndex = 0;
				}

				dirtyFlags |= 983040;
			}
		}

		// With nothing held, focus cannot stay on the selling side.
		if (shopStep >= 7 && actionType == 0
				&& heldStock[cursorIndex * 2 + 1] == 0 && focusSide == 1) {
			focusSide = 0;
		}

		drawScreen();
		if (keyStates[13] < 0) {
			dirtyFlags |= 983040;
			if (shopStep < 5) {
				shopStep = -1;
				return;
			}
			if (shopStep == 5 && endless) {
				shopStep = -1;
				endless = false;
				return;
			}
			if (shopStep == 9) {
				shopStep = 6;
				return;
			}
			if (actionType > 1 && optionCount > 1
					&& shopStep == 6) {
				shopStep = 5;
				if (actionType == 2 || actionType == 3) {
					// put the cursor back on the entry of the current slot
					int rowCount = 7;
					int stride = 10;
					short[] rows = businessData;
					int column = 5;
					if (shopTab == 3) {
						stride = columns;
						rows = fieldData;
						rowCount = 5;
						column = fieldOwned;
					}

					int listed = 0;

					for (int row = 0; row < rowCount; ++row) {
						// The < test binds before ^, so a row is listed when it is owned and
						// endless is false, or unowned and endless is true. The count repeats the
						// list order so that cursorIndex lands on currentSlot's entry.
						if (!(rows[row * stride + column] < 0 ^ endless)
								&& (animFlags[row * 3 + 2] <= levelCap || !endless)) {
							if (row == currentSlot) {
								cursorIndex = listed;
								return;
							}

							++listed;
						}
					}
				}
			} else {
				if (shopStep > 6) {
					shopStep = 6;
					return;
				}
				dirtyFlags = 255;
				drawBand(124, 140);
				font.drawTextById(gfx, 90, 66, 132, Graphics.VCENTER | Graphics.HCENTER);
				shopClosing = true;
			}
		}
	}

	private static final void applyChoice() {
		int sign = 1;
		int offset = cursorIndex * 2;
		if (actionType == 0 && focusSide == 1) {
			sign = -1;
		}

		shopStep = 6;
		if (actionType == 0) {
			if (sign > 0 && quantity > 0) {
				// The new average price is weighted by the units already held: holding 10 at 50
				// and buying 30 at 70 gives (2100 + 500) / 40 = 65.
				heldStock[offset] = (short) ((quantity * baseCosts[offset] + heldStock[offset + 1]
						* heldStock[offset]) / (quantity + heldStock[offset + 1]));
			}

			heldStock[offset + 1] += sign * quantity;
			baseCosts[offset + 1] -= sign * quantity;
			// The average price resets once no units are held.
			if (heldStock[offset + 1] == 0) {
				heldStock[offset] = 0;
			}

			adjustCoins(-(sign * (baseCosts[offset] * quantity)));
			return;
		}

		if (actionType == 1) {
			int cost = sign * (baseCosts[offset] * quantity) * 100;
			if (shopTab == 1) {
				int weaponSlot = 0;
				switch (cursorIndex) {
				case 0:
					playerHealth += 30;
					if (playerHealth > 100) {
						playerHealth = 100;
					}

					player.stats[0] = playerHealth;
					break;
				case 1:
					wantedLevel = 0;
					wantedPoints = 0;
					break;
				case 2:
					weaponSlot = 2;
					break;
				case 3:
					weaponSlot = 3;
					break;
				case 4:
					weaponSlot = 5;
					break;
				case 5:
					spawnEscort(35);
					break;
				default:
					break;
				}

				if (cursorIndex > 1 && cursorIndex < 5) {
					// This adds 4 to the upper 16 bits, clears the lower 16 and puts clipSizes into
					// them, so 0x00020007 becomes 0x00060000 plus clipSizes[weaponSlot].
					weaponAmmo[weaponSlot] = (weaponAmmo[weaponSlot] + 262144 & -65536)
							+ clipSizes[weaponSlot];
					if (playerOnFoot && player.state[3] < weaponSlot && weaponSlot <= 5) {
						player.state[3] = (byte) weaponSlot;
					}
				}
			}

			adjustCoins(-cost);
			return;
		}

		// Changing the level re-clamps the value into actorIds[1]..maxValue for the new level.
		if (cursorIndex == 1) {
			short value = businessData[currentSlot * 10 + 0];
			businessData[currentSlot * 10 + 1] = (short) quantity;
			int maxValue = actorIds[0]
					* bitmapData[businessData[currentSlot * 10 + 1] - 1] / bitmapData[0]
					/ actorIds[1] * actorIds[1];
			if (value > maxValue) {
				businessData[currentSlot * 10 + 0] = (short) maxValue;
				return;
			}
			if (value < actorIds[1]) {
				businessData[currentSlot * 10 + 0] = actorIds[1];
				return;
			}
			businessData[currentSlot * 10 + 0] = value;
			return;
		}

		businessData[currentSlot * 10 + cursorIndex] = (short) quantity;
	}

	// true unless the day counter stays the same over the next 80 ms while totalTime is nonzero
	static final boolean isDayOver() {
		// The counter is whole seconds of gameClock modulo 256, so nextDay is smaller than day
		// only when the next 80 ms cross a 256-second boundary: 255950 gives day 255 and nextDay
		// 0. With totalTime nonzero, this returns true only inside that window.
		int day = (int) (gameClock / 1000L & 255L);
		int nextDay = (int) ((gameClock + 80L) / 1000L & 255L);
		if (nextDay >= day && totalTime != 0L) {
			return false;
		}
		return true;
	}

	static final void sellOffAssets() {
		boolean paidOut = false;

		for (int slot = 0; slot < 7; ++slot) {
			if (businessData[slot * 10 + 5] >= 0) {
				// Integer steps run left to right: value 10 and config 3 give 3000, then 1500,
				// then 135000, then 1350.
				int payout = 100 * businessData[slot * 10 + 0] * businessConfig[slot * 5 + 2] / 2 * 90 / 100;
				adjustCoins(payout);
				businessData[slot * 10 + 5] = -1;
				businessData[slot * 10 + 6] = 0;
				businessData[slot * 10 + 7] = 0;
				paidOut = true;
				// Once money is positive, at most one slot is paid out per call.
				if (money > 0) {
					break;
				}
			}
		}

		if (bought) {
			resetFields();
			adjustCoins(25000);
			bought = false;
			paidOut = true;
		}

		if (paidOut) {
			hintText = getText(194);
			dialogFrame = -1;
			hintLine = 0;
		}

	}

	static final void resetSlots() {
		for (int slot = 0; slot < 7; ++slot) {
			initSlot(slot * 10);
		}

	}

	/**
	 * Slot entries are used as follows: 0 value, 1 level, 2 workers, 3 stage, 5 start marker (-1
	 * means inactive), 6 revenue, 7 upkeep, 8 trend, 9 net since last settlement.
	 */
	static final void initSlot(int slotBase) {
		int slot = slotBase / 10;
		// Division by 3 truncates toward zero, so random results from -2 to 2 leave the level
		// unchanged. The level is then kept within 1..5.
		int level = Math.max(1, Math.min(businessConfig[slot * 5 + 2] + randomRange(-3, 4) / 3, 5));
		businessData[slotBase + 1] = (short) level;
		businessData[slotBase + 0] = (short) (actorIds[0] / 2 + randomRange(0, actorIds[0] / 10) - actorIds[0] / 20);
		// The value is scaled by the level ratio and rounded down to a multiple of actorIds[1]:
		// with a step of 5, 123 becomes 120.
		businessData[slotBase + 0] = (short) (businessData[slotBase + 0] * bitmapData[level - 1] / bitmapData[0] / actorIds[1] * actorIds[1]);
		// A slot always gets at least one worker.
		businessData[slotBase + 2] = (short) Math.max(businessData[slotBase + 0] / businessConfig[slot * 5 + 1] + randomRange(0, 9) - 4, 1);
		businessData[slotBase + 3] = 1;
		businessData[slotBase + 4] = 0;
		businessData[slotBase + 5] = -1;
		businessData[slotBase + 6] = 0;
		businessData[slotBase + 7] = 0;
		businessData[slotBase + 8] = 0;
		businessData[slotBase + 9] = 0;
	}

	static final int expectedProfit(int slotBase) {
		int configBase = slotBase / 10 * 5;
		int level = businessConfig[configBase + 2] - 1;
		int price = menuData[level] - (level + 1) * 3;
		int scaled = businessData[slotBase + 0] * bitmapData[level] / bitmapData[0];
		int stage = businessData[slotBase + 3] - 1;
		int profit = scaled * price;
		profit -= scaled / businessConfig[configBase + 1] * costScales[level];
		profit -= actorIds[0] * 2;
		profit -= 200 * stage * stage;
		// A zero result becomes 1 because accrue divides by Math.abs of this value when it sets
		// the trend in slot entry 8. The result can still be negative.
		if (profit == 0) {
			profit = 1;
		}

		return profit;
	}

	static final int slotRevenue(int slotBase) {
		int level = businessData[slotBase + 1] - 1;
		short price = menuData[level];
		int scaled = businessData[slotBase + 0] * bitmapData[level] / bitmapData[0];
		short workers = businessData[slotBase + 2];
		int configBase = slotBase / 10 * 5;
		int penalty = Math.abs(level - (businessConfig[configBase + 2] - 1)) * 15;
		// Output is the smaller of capacity and workers times rate. It is reduced by 15 percent
		// per level away from the configured level, divided by the stage: one level off at stage 1
		// keeps 85 percent. The stage entry must be nonzero.
		int revenue = Math.min(scaled, workers * businessConfig[configBase + 1])
				* (100 - penalty / businessData[slotBase + 3]);
		if (revenue <= 0) {
			return 0;
		} else {
			return revenue * price / 100;
		}
	}

	static final int slotUpkeep(int slotBase) {
		int level = businessData[slotBase + 1] - 1;
		int scaled = businessData[slotBase + 0] * bitmapData[level] / bitmapData[0];
		short workers = businessData[slotBase + 2];
		int stage = businessData[slotBase + 3] - 1;
		int upkeep = scaled * (level + 1) * 3;
		upkeep += workers * costScales[level];
		upkeep += actorIds[0] * 2 + 200 * stage * stage;
		return upkeep;
	}

	static final void tickIfDue() {
		if (isDayOver()) {
			accrue(true);
		}

	}

	static final void accrue(boolean settle) {
		int day = (int) (gameClock / 1000L & 255L);
		int total = 0;

		for (int slot = 0; slot < 7; ++slot) {
			int slotBase = slot * 10;
			if (businessData[slotBase + 5] >= 0 && (day != businessData[slotBase + 5] || settle)) {
				int elapsed;
				if (settle) {
					// A settlement always credits the part of the 256-step cycle from the start
					// marker to 255 and then restarts the slot at 0.
					elapsed = 255 - businessData[slotBase + 5];
					businessData[slotBase + 5] = 0;
					int expected = expectedProfit(slotBase);
					int profit = slotRevenue(slotBase) - slotUpkeep(slotBase);
					// The trend is the percentage gap between the profit and expectedProfit, clamped to
					// the range -50..50.
					if (profit > expected) {
						businessData[slotBase + 8] = (short) Math.min(
								100 * Math.abs(profit - expected) / Math.abs(expected), 50);
					} else {
						businessData[slotBase + 8] = (short) Math.max(
								-(100 * Math.abs(profit - expected) / Math.abs(expected)), -50);
					}
				} else {
					elapsed = day - businessData[slotBase + 5];
					businessData[slotBase + 5] = (short) day;
				}

				// Revenue and upkeep are prorated by elapsed/255: revenue 5100 over 51 steps adds
				// 1020. Each term is truncated on its own and stored as a short.
				businessData[slotBase + 6] = (short) (businessData[slotBase + 6] + slotRevenue(slotBase) * elapsed / 255);
				businessData[slotBase + 7] = (short) (businessData[slotBase + 7] + slotUpkeep(slotBase) * elapsed / 255);
				businessData[slotBase + 9] = (short) (businessData[slotBase + 9] + (short) (slotRevenue(slotBase) * elapsed / 255 - slotUpkeep(slotBase) * elapsed / 255));
				if (settle) {
					total += businessData[slotBase + 9];
					businessData[slotBase + 9] = 0;
					dirtyFlags |= 1;
				}
			}
		}

		adjustCoins(total);
	}

	static final int sellPrice(int slotBase) {
		short trend = businessData[slotBase + 8];
		int base = businessConfig[slotBase / 10 * 5 + 0];
		base *= 100;
		int price;
		if (trend > 0) {
			// With config 500, the base is 50000. Trend 50 gives 50000 + 5 * 2500 = 62500, and
			// trend -50 gives 50000 - 22727 = 27273. No price is below 1000.
			price = base + base / 10000 * trend * trend;
		} else {
			price = base + base * trend / 110;
		}

		if (price < 1000) {
			price = 1000;
		}

		return price;
	}

	static final void randomizeTable() {
		if (isDayOver()) {
			for (int column = 0; column < 8; ++column) {
				for (int item = 0; item < 7; ++item) {
					int swing = randomRange(0, 200) - 100;
					// The (byte) cast keeps only the low 8 bits, so a result above 127 becomes
					// negative.
					rollTable[column][item * 2 + 1] = (short) (byte) goodsStock(item * 8 + column, swing);
					rollTable[column][item * 2] = (short) (byte) goodsPrice(item * 8 + column, swing);
				}
			}
		}

	}

	static final int goodsPrice(int cell, int swing) {
		int value = costTable[cell * 4] + costTable[cell * 4 + 1] * swing / 100;
		return Math.max(0, value);
	}

	static final int goodsStock(int cell, int swing) {
		int inverse;
		if (swing < 0) {
			// The swing is mirrored against its own sign: 30 gives 70 and -30 gives -70.
			inverse = -100 - swing;
		} else {
			inverse = 100 - swing;
		}

		int value = costTable[cell * 4 + 2] + costTable[cell * 4 + 3] * inverse / 100;
		return Math.max(value, 0);
	}

	static final int rollTier() {
		int roll = randomRange(0, 100);

		int tier;
		for (tier = 0; tier < tierThresholds.length; ++tier) {
			if (roll < tierThresholds[tier]) {
				break;
			}
		}

		// If no threshold exceeds the roll, the result is tierThresholds.length * 20.
		return tier * 20;
	}

	static final int fieldIncome(int fieldBase) {
		return animIds[fieldData[fieldBase + fieldYield]] * fieldData[fieldBase + fieldLevel];
	}

	static final int fieldUpkeep(int fieldBase) {
		return animFlags[fieldBase / columns * 3 + 1] * (fieldData[fieldBase + fieldLevel] + 1);
	}

	/**
	 * This reads the static quantity as the target level and sums upgradeCosts for every level above
	 * the current one: level 1 with target 3 gives upgradeCosts[2] + upgradeCosts[3]. It returns 0
	 * when the target is not higher.
	 */
	static final int sumLevelCosts(int fieldBase) {
		int total = 0;
		if (quantity > fieldData[fieldBase + fieldLevel]) {
			for (int level = fieldData[fieldBase + fieldLevel] + 1; level <= quantity; ++level) {
				total += upgradeCosts[level];
			}
		}

		return total;
	}

	static final void tickAccrual() {
		if (isDayOver()) {
			accrueFields(true);
		}

	}

    /**
     * Accrues earnings for every owned slot, using an 8-bit seconds clock; with force, also pays
     * out and closes the cycle.
     */
    static final void accrueFields(boolean force)
    {
        // Elapsed whole seconds kept to 0..255, the same clock that purchases stamp into
        // businessData.
        int seconds = (int)((gameClock / 1000L) & 0xffL);

        for (int i = 0; i < 5; i++) {
            int base = i * columns;
            // A negative stamp marks a slot that is not owned (see resetFields).
            if (fieldData[base + fieldOwned] < 0) {
                continue;
            }
            // Without force, a slot is updated at most once per second.
            if (seconds == fieldData[base + fieldOwned] && !force) {
                continue;
            }

            int elapsed;
            if (force) {
                // Forcing counts the rest of the 255-second cycle and restarts the stamp at zero.
                elapsed = 255 - fieldData[base + fieldOwned];
                fieldData[base + fieldOwned] = 0;
            } else {
                elapsed = seconds - fieldData[base + fieldOwned];
                fieldData[base + fieldOwned] = (short) seconds;
            }

            // Accrues the share of one 255-second cycle that has passed, truncated on each call.
            // Example: a difference of 510 over 51 seconds adds 510 * 51 / 255 = 102. The compound
            // assignment narrows the result back to short.
            fieldData[base + fieldCost] +=
                (fieldIncome(base) - fieldUpkeep(base)) * elapsed / 255;

            if (force) {
                // The accrued amount goes to adjustCoins with the opposite sign from a purchase in
                // tryPurchase.
                adjustCoins(fieldData[base + fieldCost]);
                // Timer keeps the last payout and age keeps the running total before cost is
                // cleared for the next cycle.
                fieldData[base + fieldTimer] = fieldData[base + fieldCost];
                fieldData[base + fieldAge] += fieldData[base + fieldCost];
                fieldData[base + fieldCost] = 0;
                fieldData[base + fieldYield]++;

                // Yield counts payouts; every 20th one replaces it with a fresh rollTier value.
                if (fieldData[base + fieldYield] % 20 == 0) {
                    fieldData[base + fieldYield] = (short) rollTier();
                }
            }
        }
    }

    /**
     * Puts all five slots back to unowned, with the starting level from animFlags (three entries
     * per slot) and a freshly rolled yield.
     */
    static final void resetFields()
    {
        for (int i = 0; i < 5; i++) {
            int base = i * columns;
            fieldData[base + fieldOwned] = -1;
            fieldData[base + fieldLevel] = animFlags[i * 3];
            fieldData[base + fieldYield] = (short) rollTier();
            fieldData[base + fieldCost] = 0;
            fieldData[base + fieldTimer] = 0;
            fieldData[base + fieldAge] = 0;
        }
    }

    /**
     * Draws the two choice labels with style 2 on the focused side and style 1 on the other, then
     * restores style 1. focusSide 0 gives text 94 on top and 93 below; focusSide 1 gives 92 and
     * 95.
     */
    private static void drawButtons()
    {
        if (focusSide == 0) {
            font.currentPalette = 2;
        } else {
            font.currentPalette = 1;
        }

        font.drawTextById(gfx, 94 - focusSide * 2, 22, 39, Graphics.VCENTER | Graphics.HCENTER);

        if (focusSide == 0) {
            font.currentPalette = 1;
        } else {
            font.currentPalette = 2;
        }

        font.drawTextById(gfx, 93 + focusSide * 2, 64, 39, Graphics.VCENTER | Graphics.HCENTER);
        font.currentPalette = 1;
    }

    /**
     * Colour that pulses over 16 ticks: for ticks 0..7 red rises by up to 128 and green by up to
     * 96, and for ticks 8..15 both fall back. Example: at tick 3, red gains 128 * 3 / 7 = 54 and
     * green gains 96 * 3 / 7 = 41.
     */
    private static int pulseColor()
    {
        int color = 4286975;

        if ((frameCounter & 0xfL) > 7L) {
            color += (128 - (int)((128L * (frameCounter & 7L)) / 7L)) << 16;
            color += (96 - (int)((96L * (frameCounter & 7L)) / 7L)) << 8;
        } else {
            color += (int)((128L * (frameCounter & 7L)) / 7L) << 16;
            color += (int)((96L * (frameCounter & 7L)) / 7L) << 8;
        }

        return color;
    }

    // Redraws the screen parts flagged in dirtyFlags, then clears those flags.
    private static void drawScreen()
    {
        font.currentPalette = 0;

        // In these states the message box is redrawn every frame, even when nothing else is
        // flagged.
        if (dirtyFlags == 0 &&
            (shopStep == 4 ||
             shopStep == 1 ||
             shopStep == 3 ||
             shopStep == 11 ||
             shopStep == 10 ||
             shopStep == 2 ||
             shopStep == 8)) {
            dirtyFlags |= 0x20000;
        }

        gfx.setClip(0, 0, 132, 176);

        // Only when all four section bits are set is the whole screen cleared first.
        if ((dirtyFlags & 0xf0000) == 983040) {
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, 132, 176);
            gfx.setColor(15725567);
            gfx.fillRect(0, 156, 132, 20);
        }

        if ((dirtyFlags & 0x20000) != 0) {
            gfx.setColor(16777215);
            gfx.fillRect(1, 11, 85, 35);
            gfx.setColor(14605278);
            gfx.drawRect(1, 11, 85, 35);
        }

        if ((dirtyFlags & 0x80000) != 0) {
            font.currentPalette = 0;
            font.drawTextById(gfx, 104, 2, 160, Graphics.TOP | Graphics.LEFT);
            font.drawText(gfx, intToPriceString(money), 129, 160, Graphics.TOP | Graphics.RIGHT);
        }

        int layout = shopTab;
        // Picks an alternate column layout, two entries further on, when actionType is above 1 and
        // either the state is 5 or lower in endless mode or the state is above 5 outside it.
        if ((actionType > 1) && (((shopStep <= 5) ^ (!endless)))) {
            layout += 2;
        }

        if ((dirtyFlags & 0x10000) != 0) {
            gfx.setColor(187);
            gfx.fillRect(2, 2, 84, 9);
            gfx.setColor(14605278);
            gfx.drawRect(1, 1, 85, 10);

            if (layout <= 3 || layout == 5) {
                font.drawTextById(gfx, 172 + shopTab, 43, 6, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        // dialogData has eight entries per tab: +1 row count, +2 and +3 text ids, +4 row label
        // base, +5 description base, +6 sprite index (negative for none), +7 sprite frame.
        int dialogBase = shopTab * 8;


        if ((dirtyFlags & 0x40000) != 0) {
            gfx.setColor(14605278);
            // Each columnBounds row alternates x boundaries at even indices with header text ids
            // at odd ones, so it has an odd length.
            gfx.drawLine(columnBounds[layout][0], 60, columnBounds[layout][columnBounds[layout].length - 1], 60);
            gfx.setColor(7829367);
            gfx.drawRect(columnBounds[layout][0], 48, columnBounds[layout][columnBounds[layout].length - 1] -
                               columnBounds[layout][0], 96);

            if (dialogData[dialogBase + 6] >= 0) {
                if (dialogData[dialogBase + 6] == 1) {
                    gfx.setColor(15725567);
                    gfx.fillRect(94, 2, 29, 27);
                    gfx.setColor(3242445);
                    gfx.drawRect(93, 1, 30, 28);
                    sprites[dialogData[dialogBase + 6]].paintSequence(
                        gfx, dialogData[dialogBase + 7], 0, 94 + 14, 2 + 19, 0, 0, 0);
                } else {
                    sprites[dialogData[dialogBase + 6]].paintFrame(
                        gfx, 0, 93, 46, 0);
                }
            }
        }

        // States 0..5 show the slot and item lists; higher states show the trade table.
        if (shopStep <= 5) {
            if ((dirtyFlags & 0x20000) != 0) {
                gfx.setClip(1, 11, 85, 35);
                font.currentPalette = 1;
                if (shopStep == 4) {
                    font.drawTextByIdAligned(gfx, 218, 3,
                                  14, Graphics.TOP | Graphics.LEFT, 81, false);

                    drawButtons();
                } else if (shopStep == 1) {
                    short cost = fieldData[currentSlot * columns + fieldCost];
                    font.drawTextAligned(gfx, getText(220) +
                        intToPriceString(cost) + "?", 43, 14, Graphics.TOP | Graphics.HCENTER,
                                  81, false);
                    drawButtons();
                } else if (shopStep == 3) {
                    int amount = sumLevelCosts(currentSlot * columns);
                    font.drawTextAligned(gfx, getText(221) +
                        intToPriceString(amount) + "?", 43,
                                  14, Graphics.TOP | Graphics.HCENTER, 81, false);
                    drawButtons();
                } else if (shopStep == 2) {
                    drawPipRow(29, 38, quantity, false, 4);
                    font.drawTextById(gfx, 9, 9, 39, Graphics.VCENTER | Graphics.RIGHT);
                    font.drawTextById(gfx, 11, 77, 39, Graphics.VCENTER | Graphics.LEFT);
                    int amount = sumLevelCosts(currentSlot * columns);
                    font.drawTextAligned(gfx,
                        getText(103) + " " + intToPriceString(amount), 43,
                        14, Graphics.TOP | Graphics.HCENTER, 81, false);
                } else if (endless) {
                    font.drawTextByIdAligned(gfx, 215, 3,
                                  14, Graphics.TOP | Graphics.LEFT, 81, false);
                } else {
                    font.drawTextByIdAligned(gfx, dialogData[dialogBase + 2], 3,
                                  14, Graphics.TOP | Graphics.LEFT, 81, false);
                }

                font.currentPalette = 0;
            }

            gfx.setClip(0, 0, 132, 176);

            if (shopStep == 0) {
                drawSlotButtons(216, 217, focusSide, shopStep == 7, true, true);
            }

            if ((dirtyFlags & 0x40000) != 0) {
                // Column count. Example: a layout of length 7 gives 3 columns bounded by entries
                // 0, 2, 4 and 6.
                int columnCount = (columnBounds[layout].length - 1) / 2;
                int rowCount = 7;
                int stride = 10;
                short[] slots = businessData;
                int ownedColumn = 5;

                if (shopTab == 3) {
                    stride = columns;
                    slots = fieldData;
                    rowCount = 5;
                    ownedColumn = fieldOwned;
                }

                int shown = 0;
                int visible = 0;

                for (int row = 0; row < rowCount; row++) {
                    // Normally unowned rows are skipped; in endless mode the XOR skips owned rows
                    // instead.
                    if (slots[row * stride + ownedColumn] < 0 ^ endless) {
                        continue;
                    }
                    if ((animFlags[row * 3 + 2] > levelCap) && (endless)) {
                        continue;
                    }
                    // shown is always 0 here, so the highlight falls on the visible row whose
                    // number equals cursorIndex.
                    if (visible != cursorIndex - shown) {
                        font.currentPalette = 0;
                    } else {
                        gfx.setColor(4295133);
                        gfx.fillRect(columnBounds[layout][0] + 1, 48 + (visible + 1) * 12,
                                         columnBounds[layout][columnCount * 2] - columnBounds[layout][0] - 1, 12);
                        // Drawing the highlighted row is what sets currentSlot, so it is only
                        // updated when the table bit is set.
                        currentSlot = row;
                        font.currentPalette = 1;
                    }

                    if (shopTab == 3) {
                        int textX = (columnBounds[layout][0] + columnBounds[layout][2]) / 2;
                        font.drawTextById(gfx, 222 + row, textX, 50 + (visible + 1) * 12, Graphics.TOP | Graphics.HCENTER);
                        drawPipRow((textX = (columnBounds[layout][2] + columnBounds[layout][4]) / 2) - 13,
                                      50 + (visible + 1) * 12 + 2, fieldData[row * columns + fieldLevel], false, 4);

                        textX = (columnBounds[layout][4] + columnBounds[layout][6]) / 2;

                        int amount;
                        if (endless) {
                            // Endless mode shows the next level's price. Example: 50 per level at
                            // level 2 gives 50 * 3 = 150.
                            amount = animFlags[row * 3 + 1] * (fieldData[row * columns + fieldLevel] + 1);
                        } else if (fieldData[row * columns + fieldYield] % 20 != 0) {
                            amount = fieldData[row * columns + fieldTimer];
                        } else {
                            amount = fieldData[row * columns + fieldCost];
                        }

                        font.drawText(gfx, intToPriceString(amount), textX, 50 + (visible + 1) * 12, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        int slotBase = row * 10;

                        int textX = (columnBounds[layout][0] + columnBounds[layout][2]) / 2;
                        font.drawTextById(gfx, 185 + row, textX, 50 + (visible + 1) * 12, Graphics.TOP | Graphics.HCENTER);

                        textX = (columnBounds[layout][2] + columnBounds[layout][4]) / 2;

                        int amount = businessData[slotBase + 6] - businessData[slotBase + 7];
                        font.drawText(gfx, intToPriceString(amount), textX, 50 + (visible + 1) * 12,
                                      Graphics.TOP | Graphics.HCENTER);

                        textX = columnBounds[layout][6] - 2;

                        int netIncome = businessData[slotBase + 9];
                        font.drawText(gfx, intToPriceString(netIncome), textX, 50 + (visible + 1) * 12, Graphics.TOP | Graphics.RIGHT);
                    }

                    visible++;
                }

                // Adds a final row for taking a new slot; selecting it sets currentSlot to -1, and
                // the block below then replaces the message box text.
                if (hasAvailableSlot() && (shopTab == 3) && !endless) {
                    if (visible != cursorIndex - shown) {
                        font.currentPalette = 0;
                    } else {
                        gfx.setColor(4295133);
                        gfx.fillRect(columnBounds[layout][0] + 1, 48 + (visible + 1) * 12,
                                         columnBounds[layout][columnCount * 2] - columnBounds[layout][0] - 1, 12);
                        currentSlot = -1;
                        font.currentPalette = 1;
                    }

                    int textX = (columnBounds[layout][0] + columnBounds[layout][2]) / 2;
                    font.drawTextById(gfx, 214, textX, 50 + (visible + 1) * 12, Graphics.TOP | Graphics.HCENTER);
                }

                if (((dirtyFlags & 0x20000) != 0) && (currentSlot == -1)) {
                    gfx.setClip(1, 11, 85, 35);
                    gfx.setColor(16777215);
                    gfx.fillRect(1, 11, 85, 35);
                    gfx.setColor(14605278);
                    gfx.drawRect(1, 11, 85, 35);
                    font.currentPalette = 1;
                    font.drawTextByIdAligned(gfx, 183, 3,
                                  14, Graphics.TOP | Graphics.LEFT, 81, false);
                    gfx.setClip(0, 0, 132, 176);
                }

                font.currentPalette = 0;
                gfx.setColor(14605278);

                // Draws separators between columns but not after the last, and centres each header
                // over its column.
                for (int col = 0; col < columnCount; col++) {
                    if (col != (columnCount - 1)) {
                        gfx.drawLine(columnBounds[layout][col * 2 + 2], 49, columnBounds[layout][col * 2 + 2], 143);
                    }

                    int centerX = (columnBounds[layout][col * 2] + columnBounds[layout][col * 2 + 2]) / 2;
                    font.drawTextById(gfx, columnBounds[layout][col * 2 + 1], centerX + 1, 52, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            gfx.setClip(0, 0, 132, 176);

            if (((dirtyFlags & 0x10000) != 0) && (actionType == 2)) {
                font.drawTextById(gfx, 185 + currentSlot, 43, 6, Graphics.VCENTER | Graphics.HCENTER);
            }

            if ((dirtyFlags & 0x20000) != 0) {
                font.currentPalette = 1;
                gfx.setClip(1, 11, 85, 35);
                // != and == on Strings compare references, so only the shared "" literal counts as
                // no message here. The intro text shows for 2.5 seconds after setMessage.
                if ((shopStep == 6) && ((frameTime - messageTime) < 2500L) && (shopMessage == "")) {
                    font.drawTextByIdAligned(gfx, dialogData[dialogBase + 3], 3, 14, Graphics.TOP | Graphics.LEFT, 81, false);
                } else if (shopStep == 8) {
                    font.drawTextByIdAligned(gfx, 125, 3, 14, Graphics.TOP | Graphics.LEFT, 81, false);
                } else if (shopStep == 9) {
                    font.drawTextByIdAligned(gfx, 184, 3, 14, Graphics.TOP | Graphics.LEFT, 81, false);
                } else if (shopStep == 11) {
                    // Total = unit cost * quantity * 100. Example: 12 * 3 * 100 = 3600.
                    int total = baseCosts[cursorIndex * 2] * quantity * 100;
                    font.drawTextAligned(gfx, getText(143) + intToPriceString(total) + "?", 43, 14, Graphics.TOP | Graphics.HCENTER,
                                  81, false);
                    drawButtons();
                } else if (dialogData[dialogBase + 5] >= 0 && (shopStep != 10)) {
                    font.drawTextByIdAligned(gfx, dialogData[dialogBase + 5] + cursorIndex, 3, 14, Graphics.TOP | Graphics.LEFT, 81, false);
                }

                if ((shopStep == 8) || (shopStep == 9)) {
                    int shownQuantity = quantity;
                    int choiceTextId = -1;

                    // In state 9, row 3 shows a named choice (text 206 + quantity - 1) instead of
                    // a number.
                    if ((shopStep == 9) && (cursorIndex == 3)) {
                        shownQuantity = 0;
                        choiceTextId = 206 + quantity - 1;
                    }

                    gfx.setColor(pulseColor());
                    gfx.fillRect(10, 34, 66, 11);
                    font.drawTextById(gfx, 9, 8, 39, Graphics.VCENTER | Graphics.RIGHT);
                    font.drawTextById(gfx, 11, 77, 39, Graphics.VCENTER | Graphics.LEFT);

                    if ((shopStep != 9) || (cursorIndex != 1)) {
                        font.currentPalette = 1;
                        if (choiceTextId != -1) {
                            font.drawText(
                                gfx, getText(choiceTextId), 43, 39, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            font.drawText(
                                gfx, shownQuantity + "", 43, 39, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    } else {
                        drawCounter(22, 38, shownQuantity, false);
                    }
                } else if (shopStep == 10) {
                    if (actionType == 2) {
                        font.drawTextAligned(gfx,
                                      getText(193) + intToPriceString(
                                          sellPrice(currentSlot * 10)) + "?", 3, 14, Graphics.TOP | Graphics.LEFT, 81, false);
                    }

                    drawButtons();
                }

                font.currentPalette = 0;
            }

            if ((shopStep >= 7) && (actionType == 0)) {
                // The second button is shown only for items with a nonzero count in heldStock.
                if (heldStock[cursorIndex * 2 + 1] == 0) {
                    drawSlotButtons(105, 106, focusSide, shopStep == 7, true, false);
                } else {
                    drawSlotButtons(105, 106, focusSide, shopStep == 7, true, true);
                }
            }

            gfx.setClip(0, 0, 132, 176);
            int columnCount = (columnBounds[layout].length - 1) / 2;

            if ((dirtyFlags & 0x40000) != 0) {
                gfx.setColor(14605278);
                font.currentPalette = 0;

                for (int col = 0; col < columnCount; col++) {
                    if (col != (columnCount - 1)) {
                        gfx.drawLine(columnBounds[layout][col * 2 + 2], 49, columnBounds[layout][col * 2 + 2], 143);
                    }

                    int centerX = (columnBounds[layout][col * 2] + columnBounds[layout][col * 2 + 2]) / 2;

                    font.drawTextById(gfx, columnBounds[layout][col * 2 + 1], centerX - 1, 52, Graphics.TOP | Graphics.HCENTER);
                }
            }

            for (int col = 0; col < dialogData[dialogBase + 1]; col++) {

                System.out.println("j=" + col + ", m_buz_currentSelection=" + cursorIndex);

                int row = col;

                // Rows are highlighted only in states up to 6; later states keep the bold style
                // without the bar.
                if (col == cursorIndex) {
                    if (shopStep <= 6) {
                        gfx.setColor(pulseColor());
                        gfx.fillRect(columnBounds[layout][0] + 1, 49 + (row + 1) * 12,
                                         columnBounds[layout][columnCount * 2] - columnBounds[layout][0] - 1, 12);
                    }

                    font.currentPalette = 1;
                } else {
                    font.currentPalette = 0;
                }

                int textX = columnBounds[layout][0] + 2;

                if (actionType == 0) {
                    hudIcon.setFrame(8 + col);
                    hudIcon.y = 51 + ((row + 1) * 12 + 2) + 1;
                    hudIcon.x = textX + 15;
                    hudIcon.paint(gfx);
                    // The icon is drawn every frame; the other cells only for the cursor row or
                    // when the whole table is redrawn.
                    if (col != cursorIndex && (dirtyFlags & 0x40000) == 0) {
                        continue;
                    }
                } else if ((col == cursorIndex) || ((dirtyFlags & 0x40000) != 0)) {
                    font.drawTextById(gfx, dialogData[dialogBase + 4] + col, textX, 51 + (row + 1) * 12, Graphics.TOP | Graphics.LEFT);
                }

                if (actionType == 0) {
                    textX = columnBounds[layout][4] - 2;
                    font.drawText(gfx, intToPriceString(baseCosts[col * 2]), textX, 51 + (row + 1) * 12, Graphics.TOP | Graphics.RIGHT);

                    textX = (columnBounds[layout][4] + columnBounds[layout][6]) / 2;
                    font.drawText(gfx, baseCosts[col * 2 + 1] + "", textX, 51 + (row + 1) * 12, Graphics.TOP | Graphics.HCENTER);

                    textX = (columnBounds[layout][6] + columnBounds[layout][8]) / 2;
                    font.drawText(gfx, heldStock[col * 2 + 1] + "", textX, 51 + (row + 1) * 12, Graphics.TOP | Graphics.HCENTER);

                    textX = columnBounds[layout][10] - 2;
                    // heldStock holds (price, count) pairs. Style 3 marks a price above the base
                    // cost and style 2 one below; a zero count shows "--".
                    if (heldStock[col * 2 + 1] > 0) {
                        if (heldStock[col * 2] > baseCosts[col * 2]) {
                            font.currentPalette = 3;
                        } else if (heldStock[col * 2] < baseCosts[col * 2]) {
                            font.currentPalette = 2;
                        }
                        font.drawText(gfx, intToPriceString(heldStock[col * 2]), textX, 51 + (row + 1) * 12, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        font.drawText(gfx, "--", textX, 51 + (row + 1) * 12, Graphics.TOP | Graphics.RIGHT);
                    }
                } else if (actionType == 1) {
                    if ((col == cursorIndex) || ((dirtyFlags & 0x40000) != 0)) {
                        textX = columnBounds[layout][4] - 2;
                        font.drawText(gfx, intToPriceString(baseCosts[col * 2] * 100),
                                      textX, 51 + (row + 1) * 12, Graphics.TOP | Graphics.RIGHT);
                    }

                    int iconX = columnBounds[layout][4] + 30;
                    int rowY = 49 + (row + 1) * 12 + 6 - 1;

                    switch (col) {
                    case 0:
                        drawHealthCounter(iconX - 11, rowY, iconX + 4, rowY - 2);
                        break;
                    case 1:
                        drawCounter(iconX - 25, rowY - 1, wantedLevel, false);
                        break;
                    case 2:
                        drawWeaponIcon(iconX - 10, rowY + 6, iconX + 12, rowY - 1, 2, true);
                        break;
                    case 3:
                        drawWeaponIcon(iconX - 15, rowY + 5, iconX + 12, rowY - 1, 3, true);
                        break;
                    case 4:
                        drawWeaponIcon(iconX - 15, rowY + 5, iconX + 12, rowY - 1, 5, true);
                    }
                } else if ((col == cursorIndex) || ((dirtyFlags & 0x40000) != 0)) {
                    textX = (columnBounds[layout][2] + columnBounds[layout][4]) / 2;

                    int rowY = 49 + (row + 1) * 12 + 3;

                    short level = businessData[currentSlot * 10 + 1];

                    // Rounds down to a multiple of actorIds[1]. Example: 100 * 30 / 10 = 300, and
                    // 300 / 40 * 40 = 280. level must be at least 1, and bitmapData[0] and
                    // actorIds[1] must be nonzero.
                    int limit = (actorIds[0] * bitmapData[level - 1] /
                                     bitmapData[0] / actorIds[1]) *
                        actorIds[1];

                    // Loads quantity from the row under the cursor unless state 9 is editing it.
                    if ((col == cursorIndex) && (shopStep != 9)) {
                        quantity = businessData[currentSlot * 10 + 0 + col];
                    }

                    switch (col) {
                    case 0:
                        font.drawText(gfx, businessData[
                            currentSlot * 10 + 0] + "", textX, rowY, Graphics.TOP | Graphics.HCENTER);

                        // Marker 127 is shown at or above the computed limit, marker 126 at or
                        // below actorIds[1].
                        if (businessData[currentSlot * 10 + 0] >= limit) {
                            font.currentPalette = 3;
                            font.drawTextById(gfx, 127, columnBounds[layout][columnCount * 2] - 1 - 2, rowY, Graphics.TOP | Graphics.RIGHT);
                        }
                        else if (businessData[currentSlot * 10 + 0] <= actorIds[1]) {
                            font.currentPalette = 3;
                            font.drawTextById(gfx, 126, columnBounds[layout][2] + 1, rowY, Graphics.TOP | Graphics.LEFT);
                        }

                        break;
                    case 1:
                        drawCounter(textX - 22, rowY + 2, level, false);
                        break;
                    case 2:
                        font.drawText(gfx, businessData[
                            currentSlot * 10 + 2] + "", textX, rowY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 3:
                        // The stored value is 1-based, hence the - 1 on the text id.
                        font.drawTextById(gfx,
                                    206 + businessData[
                                    currentSlot * 10 + 3] - 1, textX, rowY, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 4:
                        font.drawText(gfx, intToPriceString(sellPrice(
                            currentSlot * 10)), textX, rowY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }

        font.currentPalette = 1;

        drawSoftkeys(107, -1, 40);

        drawMessage();

        // Clears only the four section bits; any lower bits stay set.
        dirtyFlags &= ~0xf0000;
    }

    static final void drawMessage()
    {
        if (shopMessage != "") {
            gfx.setColor(16777215);
            gfx.fillRect(10, 72, 112, 32);
            gfx.setColor(0);
            gfx.drawRect(10, 72, 112, 32);
            font.currentPalette = 0;
            font.drawTextAligned(gfx, shopMessage, 66, 88, Graphics.VCENTER | Graphics.HCENTER, 112, false);
        }
    }

    private static void setMessage(int textId)
    {
        // This timestamp starts the 2.5-second window checked in drawScreen.
        messageTime = frameTime;
        shopMessage = getText(textId);
    }

    /**
     * Shows the buy dialog and returns false while the item is not yet owned. Once it is owned,
     * closes the dialog, leaves endless mode, switches to state 8 with a full redraw and returns
     * true.
     */
    private static boolean tryPurchase() {

        if (((shopTab == 2) && (businessData[selectedIndex * 10 + 5] == -1)) ||
            ((shopTab == 3) && !bought)) {
            drawBand(53, 123);
            font.currentPalette = 1;

            int cost;
            int tmp;
            int path;
            int h;

            if (shopTab == 2) {
                // businessConfig has five entries per item; the first, times 100, is the price.
                cost = businessConfig[selectedIndex * 5 + 0] * 100;
                tmp = 185;
                drawCounter(71, 92, businessData[selectedIndex * 10 + 1], false);
                h = Graphics.TOP | Graphics.RIGHT;
                path = 192;
            } else {
                cost = 25000;
                tmp = 210;
                h = Graphics.TOP | Graphics.HCENTER;
                path = 209;
            }

            font.drawTextById(gfx, tmp + selectedIndex, 66, 79, Graphics.TOP | Graphics.HCENTER);
            font.drawText(gfx, intToPriceString(cost), 61, 89, h);
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 132, 16);
            gfx.fillRect(0, 156, 132, 20);

            if (money < cost) {
                font.drawTextById(gfx, 164, 66, 59, Graphics.TOP | Graphics.HCENTER);

                font.drawTextById(gfx, 57, 66, 107, Graphics.TOP | Graphics.HCENTER);

                // A negative keyStates entry is read as a press; any of these keys closes the
                // dialog when funds are short.
                if ((keyStates[6] < 0) || (keyStates[13] < 0) || (keyStates[1] < 0)) {
                    dialogOpen = false;
                    dirtyFlags = 255;
                }

                drawSoftkeys(36, -1, -1);
            } else {
                font.drawTextById(gfx, path, 66, 59, Graphics.TOP | Graphics.HCENTER);
                font.drawTextById(gfx, 94 - stateStep * 2, 66, 107, Graphics.VCENTER | Graphics.HCENTER);
                font.drawTextById(gfx, 93 + stateStep * 2, 66, 117, Graphics.VCENTER | Graphics.HCENTER);

                // The keys that change the choice are checked first, so pressing one of them in
                // the same frame as confirm only flips the choice.
                if ((keyStates[9] >= 0) && (keyStates[3] >= 0)) {
                    if ((keyStates[6] >= 0) && (keyStates[14] >= 0)) {
                        if (keyStates[13] < 0) {
                            dialogOpen = false;
                            dirtyFlags = 255;
                        }
                    } else {
                        // stateStep 0 is the accept side.
                        if (stateStep == 0) {
                            adjustCoins(-cost);

                            if (shopTab == 2) {
                                initSlot(selectedIndex * 10);
                                // Stamping the second also moves offset 5 off -1, so the next call
                                // takes the owned path.
                                businessData[selectedIndex * 10 +
                                    5] = (short)(int)((gameClock / 1000L) & 0xffL);
                            } else {
                                bought = true;
                            }
                        } else {
                            dialogOpen = false;
                        }

                        dirtyFlags = 255;
                    }
                } else {
                    stateStep ^= 1;
                }

                drawSoftkeys(36, -1, 40);
            }
            return false;
        }
        dialogOpen = false;
        endless = false;
        setState(8);
        dirtyFlags = 983040;
        return true;
    }

	/**
	 * Runs a spawn script. Each entry is a length followed by an opcode and
	 * its arguments.
	 */
	private static final void runSpawnScript(int index) {
		short[] script = eventScripts[index];
		Ship actor = null;
		short len;
		// Each entry is a length word and then that many words, the opcode counting as the first.
		// So "3, 8, 5, x" is opcode 8 with two arguments, and the next entry starts four words
		// later.
		for (int pos = 0; pos < script.length; pos += len) {
			len = script[pos];
			pos++;
			switch (script[pos]) {
				case 0: {
					// Pixel center of the cell: the fixed-point x shifted back to pixels, plus
					// half the tile width.
					int x = (getTilePointX(script[pos + 3], script[pos + 2]) >> 8) + getTileWidth(script[pos + 3], script[pos + 2]) / 2;
					int y = (getTilePointY(script[pos + 3], script[pos + 2]) >> 8) + getTileHeight(script[pos + 3], script[pos + 2]) / 2;
					actor = allocActor(3);
					// spawnTable holds three shorts per kind: the sprite first, then the frame.
					short sprite = spawnTable[script[pos + 1] * 3];
					short frame = spawnTable[script[pos + 1] * 3 + 1];
					actor.spawn((byte) 5, x, y, sprites[sprite], frame, (byte) 1, 2051, 3300, 500, 40, -1);
					actor.setDirection(script[pos + 4]);
					if (script[pos + 1] == 0) {
						actor.flags |= 0x20;
					}
					actor.state[8] = (byte) script[pos + 5];
					if (script[pos + 6] == 1) {
						actor.flags |= 4;
					} else if (script[pos + 6] == 2) {
						actor.flags |= 0x4000;
						actor.stats[1] = 35;
						actor.stats[0] = 35;
					} else if (script[pos + 6] == 3) {
						actor.stats[1] = 400;
						actor.stats[0] = 400;
						actor.flags |= 0x10000;
					} else if (script[pos + 6] == 4) {
						actor.flags |= 0x8000;
					} else if (script[pos + 6] == 5) {
						actor.stats[1] = 32000;
						actor.stats[0] = 32000;
						actor.flags |= 4;
					}
					actor.state[14] = (byte) script[pos + 1];
					actor.flags |= 0x100000;
					removeOverlappingVehicles(actor);
					break;
				}
				case 1: {
					short sprite = spawnTable[script[pos + 1] * 3];
					short frame = spawnTable[script[pos + 1] * 3 + 1];
					actor = allocActor(3);
					actor.spawn((byte) 6, -1, -1, sprites[sprite], frame, (byte) 1, 2051, 3300, 500, 40, script[pos + 5]);
					if (script[pos + 1] == 0) {
						actor.flags |= 0x20;
					}
					actor.state[6] = (byte) script[pos + 6];
					short row = script[pos + 3];
					short col = script[pos + 2];
					int cellFlags = -1;
					// Shift binds before xor, so this is (heading >> 2) ^ 2. Heading index 4 gives
					// 1 ^ 2 = 3; sides 0 and 2 swap, as do 1 and 3.
					int side = script[pos + 4] >> 2 ^ 2;
					if (row >= 0 && col >= 0) {
						cellFlags = cellMaps[row][col * 7 + 2];
						actor.setDirection(script[pos + 4]);
						actor.placeAt(row, col, side);
					} else {
						actor.setDirection(script[pos + 4]);
						actor.placeRelative(row, col);
					}
					actor.updateSprite();
					actor.state[15] = actor.state[1];
					actor.steerToward(row, col, side);
					// The subtraction binds before the shift. State[1] = 4 gives (256 - 64) << 8 =
					// 49152.
					actor.heading = 256 - actor.state[1] * 16 << 8;
					if (raceMode) {
						// Line the units up in formation
						int minSize = Math.min(actor.stats[4], actor.stats[5]);
						int maxSize = Math.max(actor.stats[4], actor.stats[5]);
						// In formation, nextActorId is the slot and also indexes racers, which
						// holds four entries, so it must stay within 0 to 3. With a max size of 20
						// the spacing is 40, and slot 1 sits 3 * 40 = 120 ahead along the facing.
						int spacing = maxSize << 1;
						int dirX = Ship.dirVectorAlt[actor.state[1] * 2] > 0 ? 1 : Ship.dirVectorAlt[actor.state[1] * 2] == 0 ? 0 : -1;
						int dirY = Ship.dirVectorAlt[actor.state[1] * 2 + 1] > 0 ? 1 : Ship.dirVectorAlt[actor.state[1] * 2 + 1] == 0 ? 0 : -1;
						actor.posX += dirX * (nextActorId + 2) * spacing;
						actor.posY += dirY * (nextActorId + 2) * spacing;
						if ((nextActorId & 1) != 0) {
							// Odd slots are pushed sideways by 1.5 times the smaller size.
							// Swapping dirX and dirY gives an axis across the facing.
							actor.posX += dirY * (minSize * 3) / 2;
							actor.posY += dirX * (minSize * 3) / 2;
						}
						// Slot 0 gains 10 percent of stats[6] and stats[7], slot 1 keeps them, and
						// slot 2 loses 10 percent.
						actor.stats[6] += (1 - nextActorId) * (actor.stats[6] / 10);
						actor.stats[7] -= (nextActorId - 1) * (actor.stats[7] / 10);
						racers[nextActorId] = actor;
					} else if (cellFlags != -1 && (cellFlags & 2 << side * 2) != 0) {
						// Move towards the linked cell until no other unit overlaps
						short link = Ship.neighborCell(row, col, side);
						// The link packs the row in the high byte and the column in the low byte.
						// The byte cast turns a high byte of 0xFF into -1; the masked column is
						// never negative.
						byte linkRow = (byte) (link >>> 8);
						short linkCol = (short) (link & 0xff);
						int dx;
						int dy;
						int step;
						if (linkCol >= 0 && linkRow >= 0) {
							dx = Ship.cellEdgeX(linkRow, linkCol, side, 0) - actor.posX;
							dy = Ship.cellEdgeY(linkRow, linkCol, side, 0) - actor.posY;
							step = 0;
						} else {
							dx = 0;
							dy = 0;
							step = 5;
						}
						boolean blocked;
						do {
							// The first pass uses step 0 and does not move. After that the
							// increments grow: steps 1, 2 and 3 add 6/5 of dx in total. Without a
							// link the body runs once with step 5 and a zero offset.
							actor.posX += dx * step / 5;
							actor.posY += dy * step / 5;
							blocked = false;
							for (Ship other = actorLists[3]; other != null; other = other.next) {
								if (other != actor && other.overlaps(actor)) {
									blocked = true;
									break;
								}
							}
						} while (++step <= 5 && blocked);
					}
					actor.state[8] = (byte) script[pos + 5];
					actor.state[14] = (byte) script[pos + 1];
					removeOverlappingVehicles(actor);
					break;
				}
				case 2:
				case 3: {
					int x = (getTilePointX(script[pos + 4], script[pos + 3]) >> 8) + getTileWidth(script[pos + 4], script[pos + 3]) / 2;
					int y = (getTilePointY(script[pos + 4], script[pos + 3]) >> 8) + getTileHeight(script[pos + 4], script[pos + 3]) / 2;
					actor = allocActor(2);
					if (script[pos] == 2) {
						actor.spawn((byte) 8, x, y, sprites[script[pos + 1]], script[pos + 2], (byte) 1, 2049, soldierSpeeds[0], 85, 35, script[pos + 7]);
					} else {
						actor.spawn((byte) 8, x, y, sprites[script[pos + 1]], script[pos + 2], (byte) 1, 6145, soldierSpeeds[0], 85, 35, script[pos + 7]);
					}
					actor.state[3] = (byte) script[pos + 5];
					if (actor.state[2] >= 0) {
						actor.advanceScript();
					}
					if (actor.state[3] > 0) {
						actor.state[8] = (byte) (actor.state[3] - 1);
					}
					actor.setBehavior((byte) script[pos + 6], player);
					if (script[pos + 6] == 2) {
						actor.flags &= ~0x800;
						if (!sniperView) {
							actor.stats[7] = 1792;
						}
					}
					break;
				}
				case 4: {
					int x = (getTilePointX(script[pos + 4], script[pos + 3]) >> 8) + getTileWidth(script[pos + 4], script[pos + 3]) / 2;
					int y = (getTilePointY(script[pos + 4], script[pos + 3]) >> 8) + getTileHeight(script[pos + 4], script[pos + 3]) / 2;
					actor = allocActor(0);
					actor.spawnSimple((byte) 2, x, y, sprites[script[pos + 1]], script[pos + 2], (byte) 0, 2048);
					actor.stats[9] = script[pos + 5];
					if (actor.state[12] == 6 && money >= actor.stats[9]) {
						actor.stats[9] = 100;
					}
					break;
				}
				case 5:
					for (actor = actorLists[2]; actor != null; actor = actor.next) {
						if ((actor.flags & 0x800) != 0 && actor.scriptId == script[pos + 1]) {
							targetActor = actor;
							break;
						}
					}
					if (actor == null) {
						for (actor = actorLists[3]; actor != null; actor = actor.next) {
							if ((actor.flags & 0x800) != 0 && actor.scriptId == script[pos + 1]) {
								targetActor = actor;
								break;
							}
						}
					}
					if (actor != null) {
						actor.state[2] = (byte) script[pos + 2];
						if (actor.state[0] == 5) {
							actor.state[0] = 6;
						}
						actor.state[16] = 0;
					}
					// continue skips the id assignment at the end of the loop, so the matched
					// actor keeps its script id.
					continue;
				case 6:
				case 7: {
					boolean found = false;
					for (int group = 0; group < 4 && !found; group++) {
						actor = actorLists[group];
						while (actor != null) {
							if ((actor.flags & 0x800) == 0 || actor.scriptId != script[pos + 1]) {
								actor = actor.next;
								continue;
							}
							if (script[pos] == 7) {
								actor.flags &= ~0x1000;
							} else {
								actor.flags &= ~0x1800;
							}
							found = true;
							break;
						}
					}
					// continue here too, so ending the script flags of an actor does not give it a
					// new id.
					continue;
				}
				case 8:
					maxSoldiers = script[pos + 1];
					break;
				case 9:
					maxVehicles = script[pos + 1];
					break;
				case 10:
					elitePercent = script[pos + 1];
					break;
				case 11:
					wantedLevel = script[pos + 1];
					if (wantedLevel > 0) {
						// wantedPoints is looked up one-based: wantedLevel 3 reads wantedThresholds[2], and wantedLevel
						// 0 means no delay.
						wantedPoints = wantedThresholds[wantedLevel - 1];
					} else {
						wantedPoints = 0;
					}
					dirtyFlags |= 0x10;
					break;
				case 12:
					ending = script[pos + 1] == 1;
					break;
				default:
					break;
			}
			// Scripted actors get ids in spawn order from nextActorId. findActor and opcodes 5 to 7
			// look actors up by these ids.
			if (actor != null && (actor.flags & 0x800) != 0) {
				actor.scriptId = nextActorId++;
			}
		}
	}

	/**
	 * Returns the first scripted actor of the given list with the given id.
	 *
	 * @param group the actor list to search
	 * @param kind  the required type, or -1 for any type
	 * @param id    the required script id
	 * @return the matching actor, or null if none found
	 */
	public static final Ship findActor(int group, int kind, int id) {
		for (Ship actor = actorLists[group]; actor != null; actor = actor.next) {
			if ((kind < 0 || actor.state[0] == kind) && (actor.flags & 0x800) == 2048 && actor.scriptId == id) {
				return actor;
			}
		}
		return null;
	}

	private static void tickScript() {
		stepScript();
		// Only opcodes that are not multiples of 8 (1 to 4 here) play this sound.
		if ((scriptOpcode & 7) != 0) {
			playSound(11);
		}
	}

	/**
	 * Advances the active event script by one command and executes it.
	 * Finishes the event when the script runs out.
	 */
	private static final void stepScript() {
		if (activeMission < 0) {
			return;
		}
		// scriptPos sits on a length word; adding that length plus one skips the whole command.
		// For example, length 2 at position 0 moves to 3, so the opcode is read at 4.
		scriptPos += eventTables[activeMission][scriptPos] + 1;
		int opcodePos = scriptPos + 1;
		if (raceMode && (leaderOffset > routeOffset || leaderOffset == 127)) {
			stateStep = 0;
			abortScript();
			return;
		}
		// The script finishes once the advance has moved past the end of the table.
		if (opcodePos > eventTables[activeMission].length) {
			if (raceMode) {
				player.setSpeed(0);
			}
			finishScript();
			return;
		}
		short[] script = eventTables[activeMission];
		int previousOpcode = scriptOpcode;
		scriptOpcode = script[opcodePos];
		if (opcodePos + 1 < eventTables[activeMission].length) {
			requirementFlags = script[opcodePos + 1];
		} else {
			requirementFlags = 0;
		}
		switch (scriptOpcode) {
			case 1:
				targetActor = findActor(2, -1, script[opcodePos + 2]);
				fitTargetToEscort();
				break;
			case 2:
			case 24:
				targetActor = null;
				targetAreaX = -65535;
				targetAreaY = -65535;
				break;
			case 3:
				targetActor = findActor(3, -1, script[opcodePos + 2]);
				if (targetActor == null) {
					// Opcodes that call stepScript again run the next command in the same tick.
					// Each such command in a row adds one level of recursion. Here a missing actor
					// skips the command.
					stepScript();
					break;
				}
				targetActor.flags |= 4;
				fitTargetToEscort();
				break;
			case 4:
				setTargetCell(script[opcodePos + 3], script[opcodePos + 2]);
				// Fallback to the scripted actor in list 3 that carries 0x4000. Spawn opcode 0
				// with variant 2 sets that flag.
				if (targetActor == null || targetActor.state[0] != 3) {
					for (Ship actor = actorLists[3]; actor != null; actor = actor.next) {
						if ((actor.flags & 0x800) == 2048 && (actor.flags & 0x4000) != 0) {
							targetActor = actor;
							break;
						}
					}
				}
				barProgress = targetActor.stats[0];
				barMax = targetActor.stats[1];
				barLabel = getText(72);
				break;
			case 8:
				setTargetCell(script[opcodePos + 3], script[opcodePos + 2]);
				targetActor = null;
				break;
			case 16:
				targetActor = findActor(0, 2, script[opcodePos + 2]);
				fitTargetToEscort();
				break;
			case 32:
				targetActor = findActor(3, -1, script[opcodePos + 1]);
				if (targetActor == null) {
					abortScript();
					return;
				}
				fitTargetToEscort();
				break;
			case 40:
				setTargetCell(script[opcodePos + 3], script[opcodePos + 2]);
				targetActor = null;
				break;
			case 48:
				if (targetActor == null) {
					targetActor = findActor(3, -1, script[opcodePos + 2]);
				}
				barProgress = 1500;
				barMax = barProgress * 2;
				barLabel = getText(70);
				break;
			case 56:
				// An expired timer restarts both counts from zero, so the added seconds do not
				// stack onto a non-positive value.
				if (timer <= 0) {
					timer = 0;
					barMax = 0;
				}
				// The argument is in seconds; 5 gives 5000.
				timer += script[opcodePos + 1] * 1000;
				if (barProgress < 0) {
					barMax += script[opcodePos + 1] * 1000;
					barLabel = getText(script[opcodePos + 2]);
				}
				stepScript();
				break;
			case 64:
				timer = 0;
				barProgress = -1;
				stepScript();
				break;
			case 72:
				timer = script[opcodePos + 1] * 1000;
				barProgress = -1;
				barLabel = "";
				barMax = 0;
				barEnabled = false;
				break;
			case 80:
				raceRoute = script[opcodePos + 2];
				routeOffset = 0;
				leaderOffset = -1;
				startMove();
				// Within each block of 30 events, events 20 to 29 run as a cutscene instead of a
				// race.
				if (activeMission % 30 >= 20) {
					inCutscene = true;
					moveCount = 0;
					return;
				}
				saveEscortHealth();
				raceMode = true;
				pendingAction = currentChapter;
				setState(6);
				return;
			case 88:
				timer = 4000;
				leaderOffset = -1;
				break;
			case 96:
				// Text right after another text command (96 or 144) starts moveCount at 8 instead
				// of 0.
				if (previousOpcode != 96 && previousOpcode != 144) {
					moveCount = 0;
				} else {
					moveCount = 8;
				}
				hintText = getText(script[opcodePos + 1]);
				hintLine = 0;
				if (!sniperView) {
					musicId = script[opcodePos + 2];
					break;
				}
				musicId = 1;
				break;
			case 112: {
				sceneIndex = script[opcodePos + 1];
				scenePos = -1;
				advanceScript();
				scenePlaying = true;
				player.setSpeed(0);
				player.flags &= ~0x1c0;
				player.updateSprite();
				break;
			}
			case 128:
				bubbleRow = script[opcodePos + 1];
				bubbleCol = script[opcodePos + 2];
				hintCount = script[opcodePos + 4];
				// Counts below 10 are shown as a digit, for example "'3'"; larger counts show
				// "'#'".
				if (hintCount < 10) {
					bubbleText = new StringBuffer().append(getText(script[opcodePos + 3])).append("\n'").append(hintCount).append("'").toString();
				} else {
					bubbleText = new StringBuffer().append(getText(script[opcodePos + 3])).append("\n'#'").toString();
				}
				stepScript();
				break;
			case 144:
				if (previousOpcode != 96 && previousOpcode != 144) {
					moveCount = 0;
				} else {
					moveCount = 8;
				}
				questionText = getText(script[opcodePos + 1]);
				answerFirst = getText(script[opcodePos + 2]);
				answerSecond = getText(script[opcodePos + 3]);
				answerScript = script[opcodePos + 4];
				musicId = script[opcodePos + 5];
				break;
			case 160:
				player.flags = 2;
				followedShip = null;
				trackedShip = null;
				dirtyFlags = 255;
				cameraFixedX = getTilePointX(script[opcodePos + 3], script[opcodePos + 2]);
				cameraFixedY = getTilePointY(script[opcodePos + 3], script[opcodePos + 2]);
				// Player offset of 132 and 150 pixels in 8-bit fixed point (132 << 8 = 33792).
				player.posX = cameraFixedX + 33792;
				player.posY = cameraFixedY + 38400;
				// Camera halfway between the target cell and the player
				cameraBaseX = (cameraFixedX + player.posX >> 8) / 2;
				cameraBaseY = (cameraFixedY + player.posY >> 8) / 2;
				refreshViewport();
				// The halfway point is used only for refreshViewport; after it the camera goes back
				// to the cell.
				cameraBaseX = cameraFixedX >> 8;
				cameraBaseY = cameraFixedY >> 8;
				// Center of the second cell, in 8-bit fixed point.
				player.posX = getTilePointX(script[opcodePos + 5], script[opcodePos + 4]) + (getTileWidth(script[opcodePos + 5], script[opcodePos + 4]) / 2 << 8);
				player.posY = getTilePointY(script[opcodePos + 5], script[opcodePos + 4]) + (getTileHeight(script[opcodePos + 5], script[opcodePos + 4]) / 2 << 8);
				sniperView = true;
				setupView(51, 60, 30, 30, 5, 2, 3000, 500);
				stepScript();
				break;
			case 168:
				timer = script[opcodePos + 1] * 1000;
				barMax = timer;
				barProgress = -1;
				barLabel = getText(74);
				break;
			case 176:
				runSpawnScript(script[opcodePos + 1]);
				stepScript();
				break;
			case 184: {
				// The deduction is capped at money. Argument 3 with a money of 2000 takes
				// 2000.
				adjustCoins(-Math.min(script[opcodePos + 1] * 1000, money));
				syncSaveData(true);
				stepScript();
				break;
			}
			case 192:
				gameCompleted = true;
				stepScript();
				return;
			default:
				break;
		}
		// Commands that return early (32 on abort, 80, 192) do not set this flag.
		dirtyFlags |= 0x20;
	}

	/**
	 * Marks the active event as done and runs its closing script.
	 */
	private static final void finishScript() {
		// Runs at most once per event, because missionResult leaves 0 below.
		if (missionResult == 0) {
			short[] script = finishScripts[activeMission];
			if (activeMission == answerScript && answerScript != 0) {
				// missionStates has 15 bytes of four 2-bit flags, so 60 flags. missionSet must be 0 or 1
				// and the slot below 30.
				int missionFlag = 1 + missionSet * 30;
				int byteIndex = missionFlag / 4;
				// Clear both bits, then write state 2. Flag 5 lies in byte 1 at shift 2: mask 0x0C
				// is cleared and 0x08 is set.
				missionStates[byteIndex] &= ~(3 << missionFlag % 4 * 2);
				missionStates[byteIndex] |= 2 << missionFlag % 4 * 2;
			}
			int missionFlag = activeMission + missionSet * 30;
			int byteIndex = missionFlag / 4;
			missionStates[byteIndex] &= ~(3 << missionFlag % 4 * 2);
			missionStates[byteIndex] |= 2 << missionFlag % 4 * 2;
			missionResult = 1;
			playSound(1);
			// byteIndex 0 with activeMission 0 holds only when missionSet is 0.
			if (activeMission == 0 && byteIndex == 0) {
				spawnIndex = levelConfig[currentChapter * 11 + 6];
				spawnRoom = levelConfig[currentChapter * 11 + 5];
			}
			// Cleared before the closing script runs; that script is already held in a local.
			activeMission = -1;
			lastDialogText = "";
			short len;
			for (int pos = 0; pos < script.length; pos += len) {
				len = script[pos];
				pos++;
				switch (script[pos]) {
					case 0:
						applyOutcome(6, script[pos + 1]);
						missionResult = script[pos + 1];
						break;
					case 2:
						applyOutcome(script[pos + 1], 1);
						break;
					case 3: {
						short flag = script[pos + 1];
						missionStates[flag / 4] &= ~(3 << flag % 4 * 2);
						// Opcode 3 sets the flag to state 1; opcode 4 below clears it to 0.
						missionStates[flag / 4] |= 1 << flag % 4 * 2;
						break;
					}
					case 4: {
						short flag = script[pos + 1];
						missionStates[flag / 4] &= ~(3 << flag % 4 * 2);
						break;
					}
					case 5:
						// triggerFlags has four entries, so the argument must be 0 to 3.
						triggerFlags[script[pos + 1]] = 1;
						spawnPlacedUnits(playerArea, tileIndexAt(player.posX, player.posY));
						break;
					case 6:
						wantedPoints = 0;
						wantedLevel = 0;
						dirtyFlags |= 0x10;
						break;
					case 7:
						hasCheckpoint = script[pos + 1] > 0;
						break;
					default:
						break;
				}
			}
			timer = 5000;
			resetScene();
		}
	}

	/**
	 * Aborts the active event.
	 */
	static final void abortScript() {
		// Only a running event can be aborted; later calls do nothing.
		if (missionResult == 0) {
			missionResult = -1;
			abortSoundPending = true;
			timer = 5000;
			hintText = "";
			bubbleText = "";
			lastDialogText = "";
			hintLine = 0;
			resetScene();
		}
	}

	/**
	 * Clears the script state of all actors and restores the scene after an
	 * event.
	 */
	private static final void resetScene() {
		for (int group = 0; group < 4; group++) {
			for (Ship actor = actorLists[group]; actor != null; actor = actor.next) {
				// 0x800 marks scripted actors. Clearing it with the id makes findActor miss them
				// until they are scripted again.
				if ((actor.flags & 0x800) != 0) {
					actor.flags &= ~0x800;
					actor.scriptId = -1;
				}
			}
		}
		targetActor = null;
		barProgress = -1;
		scenePlaying = false;
		moveCount = 0;
		if (!raceMode) {
			maxSoldiers = 6;
			maxVehicles = 3;
			elitePercent = elitePercents[wantedLevel];
		}
		// Undoes the view that opcode 160 sets up. The camera offset 66, 75 is half of the player
		// offset 132, 150.
		if (sniperView) {
			sniperView = false;
			setupView(0, 0, 0, 0, 0, 0, 0, 0);
			setCameraPosition(player.posX - 16896, player.posY - 19200);
			removeOverlappingVehicles(player);
		}
		dirtyFlags = 255;
	}

	/**
	 * Moves the camera target to the given map cell, keeping the previous target.
	 */
	private static final void setTargetCell(int row, int col) {
		// The previous target is kept and moveProgress reset, so the camera can move from the old
		// frame to the new one.
		prevTargetX = targetAreaX;
		prevTargetY = targetAreaY;
		prevTargetWidth = targetAreaWidth;
		prevTargetHeight = targetAreaHeight;
		moveProgress = 0;
		targetAreaX = getTilePointX(row, col);
		targetAreaY = getTilePointY(row, col);
		// Each column holds four shorts. Word 2 packs the width in its low byte and the height in
		// its high byte.
		targetAreaWidth = itemPoints[mapBlocks[row] & 0x1f][col * 4 + 2] & 0xff;
		targetAreaHeight = itemPoints[mapBlocks[row] & 0x1f][col * 4 + 2] >> 8 & 0xff;
		targetArrowDirection = itemPoints[mapBlocks[row] & 0x1f][col * 4 + 3] & 0xff;
		// After the mask targetArrowDirection is 0 to 255 and never -1. 255 means no direction; a direction d
		// becomes d * 4, so 3 gives 12, the same scale that startMove uses.
		if (targetArrowDirection != -1 && targetArrowDirection != 255) {
			targetArrowDirection <<= 2;
		}
	}

	/**
	 * Moves the camera target to the current point of the race route and
	 * takes the direction towards the next point.
	 */
	private static final void startMove() {
		prevTargetX = targetAreaX;
		prevTargetY = targetAreaY;
		prevTargetWidth = targetAreaWidth;
		prevTargetHeight = targetAreaHeight;
		moveProgress = 0;
		targetAreaWidth = 40;
		targetAreaHeight = 40;
		// Points are 3 bytes each from routeOffset: the column at +1, the row at +2.
		byte row = cellLayers[raceRoute][routeOffset + 2];
		byte col = cellLayers[raceRoute][routeOffset + 1];
		// 5120 is 20 << 8, half of the 40-pixel frame set above, which centers the frame on the
		// point.
		targetAreaX = Ship.waypointX(row, col) - 5120;
		targetAreaY = Ship.waypointY(row, col) - 5120;
		targetArrowDirection = -1;
		if (routeOffset + 3 < cellLayers[raceRoute].length) {
			byte nextRow = cellLayers[raceRoute][routeOffset + 3 + 2];
			byte nextCol = cellLayers[raceRoute][routeOffset + 3 + 1];
			int dirX = Ship.waypointX(nextRow, nextCol) - 5120 - targetAreaX > 0 ? 1 : Ship.waypointX(nextRow, nextCol) - 5120 - targetAreaX == 0 ? 0 : -1;
			int dirY = Ship.waypointY(nextRow, nextCol) - 5120 - targetAreaY > 0 ? 1 : Ship.waypointY(nextRow, nextCol) - 5120 - targetAreaY == 0 ? 0 : -1;
			// The horizontal direction wins. Right gives 0, left 8, up 4 and down 12; the last
			// point keeps -1.
			if (dirX == 1) {
				targetArrowDirection = 0;
				return;
			}
			if (dirX == -1) {
				targetArrowDirection = 8;
				return;
			}
			if (dirY == -1) {
				targetArrowDirection = 4;
				return;
			}
			if (dirY == 1) {
				targetArrowDirection = 12;
			}
		}
	}

	/** Horizontal position of a map cell in 8-bit fixed point */
	static final int getTilePointX(int row, int col) {
		// Both terms are in pixels and are shifted into 8-bit fixed point. x 10 plus offset 4
		// gives 3584.
		return (itemPoints[mapBlocks[row] & 0x1f][col * 4 + 0] << 8) + (tileXToPixel(row) << 8);
	}

    static final void removeUnit(int list, Ship unit) {
        // Drops every global reference to the unit before it is pooled and reused. The follow
        // camera falls back to the player.
        if (unit == trackedShip) {
            trackedShip = null;
        }
        if (unit == followedShip) {
            followedShip = null;
        }
        if (unit == pickedShip) {
            pickedShip = null;
        }
        if (unit == targetActor) {
            targetActor = null;
        }
        if (unit == focusShip) {
            focusShip = player;
        }
        // Head removal moves the list start forward. Any other unit must have a non-null prev, so
        // the unit must belong to this list.
        if (unit == actorLists[list]) {
            actorLists[list] = unit.next;
            if (actorLists[list] != null) {
                actorLists[list].prev = null;
            }
        } else {
            unit.prev.next = unit.next;
            if (unit.next != null) {
                unit.next.prev = unit.prev;
            }
        }
        unit.reset();
        unitCounts[list]--;
        // The unit goes back to the shared pool, so removing the same unit twice would put it in
        // the pool twice.
        actorPool[poolSize] = unit;
        poolSize++;
    }

    static final Ship findNearestUnit(int list, int maxDistance) {
        Ship unit = actorLists[list];
        Ship nearest = null;
        int bestDistance = maxDistance;
        for (; unit != null; unit = unit.next) {
            int distance;
            // Ignores units flagged 4, dead units and units at distance 0. Returns null if none is
            // nearer than maxDistance.
            if ((unit.flags & 4) == 0 && unit.stats[0] > 0 && (distance = unit.distanceTo(player)) > 0 && distance < bestDistance) {
                bestDistance = distance;
                nearest = unit;
            }
        }
        return nearest;
    }

    /**
     * Each direction is a half-plane test through from, using slopes of 2, 1 and 1/2 between the
     * axis directions. For example, (10,3) passes direction 3 because 2*3 < 10.
     */
    static final boolean isInDirection(Ship from, Ship to, int direction) {
        int dx = to.posX - from.posX;
        int dy = to.posY - from.posY;
        switch (direction) {
            case 0:
                if (dx > 0) {
                    return true;
                }
                break;
            case 1:
                if (dy < 2 * dx) {
                    return true;
                }
                break;
            case 2:
                if (dy < dx) {
                    return true;
                }
                break;
            case 3:
                if (2 * dy < dx) {
                    return true;
                }
                break;
            case 4:
                if (dy < 0) {
                    return true;
                }
                break;
            case 5:
                if (2 * dy < -dx) {
                    return true;
                }
                break;
            case 6:
                if (dy < -dx) {
                    return true;
                }
                break;
            case 7:
                if (dy < -2 * dx) {
                    return true;
                }
                break;
            case 8:
                if (dx < 0) {
                    return true;
                }
                break;
            case 9:
                if (dy > 2 * dx) {
                    return true;
                }
                break;
            case 10:
                if (dy > dx) {
                    return true;
                }
                break;
            case 11:
                if (2 * dy > dx) {
                    return true;
                }
                break;
            case 12:
                if (dy > 0) {
                    return true;
                }
                break;
            case 13:
                if (2 * dy > -dx) {
                    return true;
                }
                break;
            case 14:
                if (dy > -dx) {
                    return true;
                }
                break;
            case 15:
                if (dy > 2 * -dx) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    static final Ship findTarget(Ship from, int minPriority, int maxDistance) {
        Ship target = null;
        int bestDistance = maxDistance;
        int priority = minPriority;
        byte heading = from.state[1];
        int direction;
        // Units of kind 3 aim with their own heading in 0..15. Everything else uses the
        // player's direction scaled to the 16-step range.
        if (from.state[0] == 3) {
            if (keyStates[6] > 0) {
                // Side effect: while key slot 6 is held, a kind-3 searcher sets the player's state[5] to 6.
                player.state[5] = 6;
            }
            direction = heading % 16;
        } else {
            direction = player.getDirection() << 2;
        }
        for (int listIndex = 2; listIndex != 4; listIndex++) {
            for (Ship candidate = actorLists[listIndex]; candidate != null; candidate = candidate.next) {
                if (candidate.stats[0] > 0 && candidate.state[0] != 10) {
                    int flags = candidate.flags;
                    if ((from != player || candidate.state[6] != 2 && candidate.state[6] != 3 && (candidate.flags & 0x800000) == 0)
                            && (wantedLevel != 0 || (flags & 0x20) == 0 || target == null || (target.flags & 0x20) != 0)) {
                        // lower priorities also accept the kinds checked by the cases below them
                        switch (priority) {
                            case 0:
                                break;
                            case 1:
                                if (candidate.state[6] > 4) {
                                    break;
                                }
                            case 2:
                                if ((flags & 0x20) != 0) {
                                    break;
                                }
                            case 3:
                                if ((flags & 0x800) == 0) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                        int distance;
                        // Distance is measured to the player, not to from. Zero or negative
                        // distances are skipped, and maxDistance is exclusive.
                        if (isInDirection(from, candidate, direction) && (distance = candidate.distanceTo(player)) > 0 && distance < maxDistance
                                && (distance < bestDistance || target != null && (target.flags & 0x20) != 0 && wantedLevel == 0 || candidate.state[6] > 4 && priority < 1)) {
                            // Priority only ever rises while scanning. Once a flagged 0x800 unit
                            // is chosen (priority 3), elite and high attribute-6 candidates are no
                            // longer taken.
                            if (wantedLevel != 0 && (flags & 0x20) != 0) {
                                if (priority > 2 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 2;
                            } else if ((flags & 0x800) != 0) {
                                if (priority > 3 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 3;
                            } else if (candidate.state[6] > 4) {
                                if (priority > 1 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 1;
                            }
                            bestDistance = distance;
                            target = candidate;
                        }
                    }
                }
            }
            // List 2 is fully scanned before list 3, so any soldier target wins over every
            // vehicle.
            if (target != null) {
                return target;
            }
        }
        // Reached only when neither list gives a target. trackedShip is then used if it is alive
        // and lies in the aim direction.
        if (trackedShip != null && trackedShip.stats[0] > 0 && isInDirection(from, trackedShip, direction)
                && (target == null || target.distanceTo(player) > trackedShip.distanceTo(player))) {
            return trackedShip;
        }
        return target;
    }

    public static final boolean isOnScreen(int x, int y) {
        if (!sniperView) {
            // Keeps a 25-unit margin on every side of the 132 x 150 view, so units partly off the
            // edge still count as visible.
            if (x + 25 > cameraBaseX && y + 25 > cameraBaseY && x - 25 < cameraBaseX + 132 && y - 25 < cameraBaseY + 150) {
                return true;
            }
            return false;
        }
        // + binds tighter than >>, so each sum of fixed-point 8.8 values is shifted as a whole.
        // For example, 25600 + 0 >> 8 is 100.
        if (x + 25 > cameraFixedX + viewX >> 8 && y + 25 > cameraFixedY + viewY >> 8
                && x - 25 < cameraFixedX + viewX + viewWidth >> 8
                && y - 25 < cameraFixedY + viewY + viewHeight >> 8) {
            return true;
        }
        return false;
    }

    private static final void updateSpawning() {
        soldierSpawnTimer -= 80;
        if (soldierSpawnTimer <= 0) {
            // spawnSoldier returns false even after it spawns a unit, so this adds at most one
            // soldier per expiry. spawnVehicle returns true when it fails to place a vehicle, so
            // only vehicles get retried.
            for (int attempt = 0; attempt < 3 && spawnSoldier(); attempt++) {}
            soldierSpawnTimer = 500 + randomRange(0, 500);
        }
        vehicleSpawnTimer -= 80;
        if (vehicleSpawnTimer <= 0) {
            for (int attempt = 0; attempt < 3 && spawnVehicle(); attempt++) {}
            vehicleSpawnTimer = 300 + randomRange(0, 1000);
        }
        eliteTimer -= 80;
        // Elites are allowed only while eliteTimer is positive. With a delay of 5 the timer falls
        // from 5000 past -5000 and then jumps back, a cycle of 125 calls, of which about 62 allow
        // elites.
        if (eliteTimer < -eliteDelays[wantedLevel] * 1000) {
            eliteTimer = eliteDelays[wantedLevel] * 1000;
        }
    }

    private static boolean spawnSoldier() {
        if (maxSoldiers - unitCounts[2] > 0) {
            int tries = 0;
            int slot = randomRange(0, 4);
            int area = cornerAreas[slot];
            if (soldierSpawnPoints[area] == null) {
                area = playerArea;
                if (soldierSpawnPoints[area] == null) {
                    return false;
                }
            }
            // Sector origins are in pixels and are shifted into 8.8 to match the spawn point
            // coordinates.
            int originX = tileXToPixel(cornerSectors[slot]) << 8;
            int originY = tileYToPixel(cornerSectors[slot]) << 8;
            int pointCount;
            if ((pointCount = soldierSpawnPoints[area].length / 5) == 0) {
                return false;
            }
            int point = randomRange(0, pointCount);
            int spawnX;
            int spawnY;
            int distance;
            // Walks the spawn points in a cycle, starting after a random one, for at most
            // pointCount tries. It rejects points whose probes 12 and 24 pixels away (3072 and
            // 6144 in 8.8) are blocked, and points that are too far.
            do {
                point++;
                point %= pointCount;
                spawnX = Ship.spawnPointX(area, point) + originX;
                spawnY = Ship.spawnPointY(area, point) + originY;
                if (sniperView) {
                    // In free camera the distance is the squared pixel offset from 50688 >> 8 =
                    // 198 and 57600 >> 8 = 225 past the camera origin.
                    int deltaX = (spawnX >> 8) - (cameraFixedX + 50688 >> 8);
                    int deltaY = (spawnY >> 8) - (cameraFixedY + 57600 >> 8);
                    distance = deltaX * deltaX + deltaY * deltaY;
                } else {
                    distance = player.distanceToPoint(spawnX, spawnY);
                }
            } while (tries++ < pointCount && (isInView(spawnX - 3072, spawnY - 6144) || isInView(spawnX + 3072, spawnY) || distance < 0 || distance > despawnDistances[2] * 10));
            if (tries >= pointCount) {
                return false;
            }
            int pointX = Ship.spawnPointX(area, point) + originX;
            int pointY = Ship.spawnPointY(area, point) + originY;
            // The elite share is compared with <=, e.g. 2 elites among 10 soldiers is 20, which is
            // within a elitePercent (the elite percentage) of 20. The unitCounts check keeps the division off zero.
            boolean elite = eliteTimer > 0 && unitCounts[2] != 0 && eliteCounts[0] * 100 / unitCounts[2] <= elitePercent;
            // Adds a few pixels of jitter in 8.8 so soldiers from one point do not stack.
            int x = pointX + randomRange(-768, 1024);
            int y = pointY + randomRange(-768, 1024);
            Ship soldier;
            initSoldier(soldier = allocActor(2), x, y, elite, -1);
            soldier.setSpawnPoint(area, point);
            soldier.setDirection(randomRange(0, 4) << 2);
            return false;
        }
        return false;
    }

    static final void initSoldier(Ship soldier, int x, int y, boolean elite, int spawnTag) {
        int basic = 0;
        int kind;
        if (elite) {
            kind = 1;
        } else if (randomRange(0, 100) > 40) {
            kind = 0;
        } else {
            kind = 2;
            basic = 1;
        }
        soldier.spawn((byte) 8, x >> 8, y >> 8, sprites[2], kind, (byte) 1, 1, soldierSpeeds[kind], 85, 35, spawnTag);
        if (elite) {
            soldier.flags |= 0x20;
            // Elite rank grows with the wanted level wantedLevel: 1 below 3, 2 at 3, 4 above. state[8] is set
            // one lower.
            if (wantedLevel < 3) {
                soldier.state[3] = 1;
            } else if (wantedLevel == 3) {
                soldier.state[3] = 2;
            } else {
                soldier.state[3] = 4;
            }
            soldier.state[8] = (byte) (soldier.state[3] - 1);
            return;
        }
        if (basic != 0) {
            soldier.state[3] = 0;
            if (randomRange(0, 100) < 25) {
                soldier.state[8] = (byte) randomRange(6, 8);
            }
            return;
        }
        int roll = randomRange(0, 100);
        byte rank = 0;
        soldierSpawnCount++;
        // Every 20th regular soldier gets rank 3 and flag 0x20000, and the count starts over.
        // Elite and basic soldiers do not advance it.
        if (soldierSpawnCount >= 20) {
            rank = 3;
            soldier.flags |= 0x20000;
            soldierSpawnCount = 0;
        } else {
            // alertLevel is scaled onto the table length, e.g. level 60 with 5 entries gives index
            // 3. Levels must stay below 100 to keep the index in range.
            if (roll < aggressionChances[alertLevel * aggressionChances.length / 100]) {
                soldier.setBehavior((byte) 6, player);
                // An aggressive soldier rerolls from rankWeights[0] upward, which skips the first
                // bucket, so it never gets rank 0.
                roll = randomRange(rankWeights[0], 100);
            }
            // pick the rank from the weighted table
            while (roll >= 0) {
                roll -= rankWeights[rank];
                rank++;
            }
            if (rank > 0) {
                rank--;
            }
        }
        soldier.state[3] = rank;
        if (randomRange(0, 100) < 25) {
            if (randomRange(0, 100) < 20) {
                // For rank 0 this stores -1.
                soldier.state[8] = (byte) (rank - 1);
                return;
            }
            soldier.state[8] = (byte) randomRange(6, 8);
        }
    }

    private static boolean spawnVehicle() {
        if (maxVehicles - unitCounts[3] > 0) {
            int sector = cornerSectors[randomRange(0, 4)];
            if (cellMaps != null && cellMaps[sector] != null) {
                int pointCount;
                if ((pointCount = cellMaps[sector].length / 7) == 0) {
                    return false;
                }
                int bestDistance = 268435455;
                int bestPoint = -1;
                for (int candidate = 0; candidate < pointCount; candidate++) {
                    int distance;
                    if (sniperView) {
                        int deltaX = (Ship.waypointX(sector, candidate) >> 8) - (cameraFixedX + 50688 >> 8);
                        int deltaY = (Ship.waypointY(sector, candidate) >> 8) - (cameraFixedY + 57600 >> 8);
                        distance = deltaX * deltaX + deltaY * deltaY;
                    } else {
                        distance = player.distanceToPoint(Ship.waypointX(sector, candidate), Ship.waypointY(sector, candidate));
                    }
                    if (distance < bestDistance && distance > 0) {
                        bestDistance = distance;
                        bestPoint = candidate;
                    }
                }
                int point = bestPoint;
                if (bestPoint == -1) {
                    // true tells updateSpawning to try again. false means a vehicle was placed or
                    // no vehicle was needed.
                    return true;
                }
                int vehicleType;
                // Vehicles use a strict < where soldiers use <=, so a share equal to elitePercent
                // blocks an elite vehicle.
                if (eliteTimer > 0 && unitCounts[3] != 0 && eliteCounts[1] * 100 / unitCounts[3] < elitePercent) {
                    vehicleType = 0;
                } else {
                    vehicleType = randomRange(1, elementCount);
                    vehicleSpawnCount++;
                    // A type flagged 1 in the level table is demoted to the type below it. Only
                    // every 10th non-elite pick keeps it, and the count also rises on unflagged
                    // picks.
                    if (frameSets[bonusIndex][vehicleType * 3 + 1] == 1) {
                        if (vehicleSpawnCount < 10) {
                            vehicleType--;
                        } else {
                            vehicleSpawnCount = 0;
                        }
                    }
                }
                Ship vehicle = createVehicle(player.posX >> 8, player.posY >> 8, vehicleType);
                int side = randomRange(0, 4);
                int exits = cellMaps[sector][point * 7 + 2];
                int tries = 0;
                int step = 5;
                do {
                    side++;
                    side %= 4;
                    // Each side owns one bit of the exit mask, bits 1, 3, 5 and 7 for sides 0 to
                    // 3.
                    if ((exits & 2 << side * 2) != 0) {
                        // The vehicle faces away from the side it enters from. side ^ 2 picks the
                        // opposite side, and << 2 turns it into direction 0, 4, 8 or 12.
                        vehicle.setDirection((side ^ 2) << 2);
                        vehicle.placeAt(sector, point, side);
                        vehicle.updateSprite();
                        short routeEnd;
                        byte targetArea = (byte) ((routeEnd = Ship.neighborCell(sector, point, side)) >>> 8);
                        int targetPoint;
                        int offsetX;
                        int offsetY;
                        // The byte cast makes a high byte of 0x80 or more negative, which marks a
                        // route with no target. The vehicle then stays where it is and only the
                        // collision test runs.
                        if ((targetPoint = routeEnd & 0xff) >= 0 && targetArea >= 0) {
                            offsetX = Ship.cellEdgeX(targetArea, targetPoint, side, 0) - vehicle.posX;
                            offsetY = Ship.cellEdgeY(targetArea, targetPoint, side, 0) - vehicle.posY;
                            step = 0;
                        } else {
                            offsetX = 0;
                            offsetY = 0;
                            step = 5;
                        }
                        int blocked;
                        do {
                            vehicle.posX += offsetX * step / 5;
                            vehicle.posY += offsetY * step / 5;
                            blocked = 0;
                            for (Ship other = actorLists[3]; other != null; other = other.next) {
                                if (other != vehicle && other.overlaps(vehicle)) {
                                    blocked = 1;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (blocked != 0 || isOnScreen(vehicle)));
                    }
                } while (tries++ < 4 && step >= 5);
                // No exit side gave a clear spot, so the vehicle goes straight back to the pool.
                if (tries >= 4) {
                    removeUnit(3, vehicle);
                    return true;
                }
                vehicle.state[15] = (byte) ((side ^ 2) << 2);
                vehicle.steerToward(sector, point, side);
                vehicle.setSpeed(speedDivisor);
                // A last overlap check after the destination and speed are set. A vehicle that
                // still overlaps another is dropped.
                for (Ship other = actorLists[3]; other != null; other = other.next) {
                    if (other != vehicle && other.overlaps(vehicle)) {
                        removeUnit(3, vehicle);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static final Ship createVehicle(int x, int y, int type) {
        Ship vehicle;
        (vehicle = allocActor(3)).state[14] = (byte) type;
        // spawnTable holds three shorts per type: the sprite index, then the unit kind.
        vehicle.spawn((byte) 6, player.posX >> 8, player.posY >> 8, sprites[spawnTable[type * 3]], spawnTable[type * 3 + 1], (byte) 1, 3, 3300, 500, 40, -1);
        if (type == 0) {
            vehicle.flags |= 0x20;
            vehicle.state[8] = 1;
        } else if (randomRange(0, 100) < 5) {
            vehicle.state[8] = 0;
        } else if (randomRange(0, 100) - 5 < 10) {
            vehicle.state[8] = (byte) randomRange(6, 8);
        }
        return vehicle;
    }

    // spawnId packs area (bits 0-7, with 0x80 marking the doorPoints layer), entry index (bits
    // 8-15) and sector (bits 16-23)
    private static final void spawnPlacedUnits(int area, int sector) {
        int originX = tileXToPixel(sector);
        int originY = tileYToPixel(sector);
        if (parkedVehicles != null && parkedVehicles[area] != null) {
            short[] data = parkedVehicles[area];
            for (Ship unit = actorLists[3]; unit != null; unit = unit.next) {
                if (unit.state[0] == 5 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector) {
                    // Marks entries whose unit is still alive in this sector so the pass below
                    // skips them. Bit 0x4000 lies in the high byte that also holds the facing, and
                    // a unit is spawned only while the bit is clear, so facing values must leave
                    // that bit free.
                    data[(unit.spawnId >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            // Second pass: spawn every unmarked entry and clear the mark on marked ones, so the
            // marks never carry over into the next call.
            for (int index = 0; index < data.length; index += 3) {
                if ((data[index + 2] & 0x4000) == 0) {
                    int type = data[index + 2] & 0xff;
                    if (spawnTable[type * 3] != -1) {
                        Ship unit;
                        (unit = allocActor(3))
                                .spawn((byte) 5, data[index + 0] + originX, data[index + 1] + originY, sprites[spawnTable[type * 3]], spawnTable[type * 3 + 1], (byte) 1,
                                3, 3300, 500, 40, -1);
                        unit.state[14] = (byte) type;
                        if (type == 0) {
                            unit.flags |= 0x20;
                        }
                        unit.setDirection(data[index + 2] >> 8);
                        unit.updateSprite();
                        // spawnId packs area, entry number and sector one byte each, so each must
                        // fit in 0..255. An entry past the 256th would alias an earlier one when
                        // marking. -1 means the unit did not come from a table.
                        unit.spawnId = area & 0xff | (index / 3 & 0xff) << 8 | (sector & 0xff) << 16;
                    }
                } else {
                    data[index + 2] &= ~0x4000;
                }
            }
        }
        if (triggerActions != null && triggerActions[area] != null) {
            short[] data = triggerActions[area];
            for (Ship unit = actorLists[2]; unit != null; unit = unit.next) {
                if (unit.state[0] == 10 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector && (unit.spawnId & 0x80) == 0) {
                    data[(unit.spawnId >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int index = 0; index < data.length; index += 6) {
                if ((data[index + 2] & 0x80) == 0) {
                    // A negative trigger word always spawns the soldier. Otherwise its high byte
                    // must equal this sector and the trigger flag in its low nibble must be set.
                    if (data[index + 3] < 0 || data[index + 3] >> 8 == sector && triggerFlags[data[index + 3] & 0xf] != 0) {
                        Ship unit;
                        (unit = allocActor(2))
                                .spawn((byte) 10, data[index + 0] + originX, data[index + 1] + originY, sprites[2], data[index + 2], (byte) 1, 0, -1, -1,
                                35, -1);
                        unit.spawnId = area & 0xff | (index / 6 & 0xff) << 8 | (sector & 0xff) << 16;
                    }
                } else {
                    data[index + 2] &= ~0x80;
                }
            }
        }
        if (!raceMode && doorPoints != null && doorPoints[area] != null) {
            short[] data = doorPoints[area];
            for (Ship unit = actorLists[2]; unit != null; unit = unit.next) {
                if (unit.state[0] == 10 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector && (unit.spawnId & 0x80) != 0) {
                    data[(unit.spawnId >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int index = 0; index < data.length; index += 6) {
                if ((data[index + 2] & 0x80) == 0) {
                    if (data[index + 3] < 0 || data[index + 3] >> 8 == sector && triggerFlags[data[index + 3] & 0xf] != 0) {
                        Ship unit;
                        (unit = allocActor(2))
                                .spawn((byte) 10, data[index + 0] + originX, data[index + 1] + originY, sprites[2], data[index + 2], (byte) 1, 0, -1, -1,
                                35, -1);
                        unit.spawnId = area & 0xff | 0x80 | (index / 6 & 0xff) << 8 | (sector & 0xff) << 16;
                    }
                } else {
                    data[index + 2] &= ~0x80;
                }
            }
        }
        if (spawnPoints != null && spawnPoints[area] != null) {
            short[] data = spawnPoints[area];
            for (int listIndex = 0; listIndex < 2; listIndex++) {
                for (Ship unit = actorLists[listIndex]; unit != null; unit = unit.next) {
                    if (unit.state[0] == 1 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector) {
                        data[(unit.spawnId >> 8 & 0xff) * 5 + 2] |= 0x80;
                    }
                }
            }
            for (int index = 0; index < data.length; index += 5) {
                // Bits 3 to 10 of the fourth short hold sector + 1, or 0 for any sector. Bits 1
                // and 2 stop the pickup from spawning.
                if ((data[index + 2] & 0x80) == 0 && ((data[index + 3] >> 3 & 0xff) == 0 || (data[index + 3] >> 3 & 0xff) == sector + 1)) {
                    if ((data[index + 3] & 2) == 0 && (data[index + 3] & 4) == 0) {
                        Ship unit;
                        (unit = allocActor(1)).spawnSimple((byte) 1, data[index + 0] + originX, data[index + 1] + originY, sprites[13], data[index + 2], (byte) 1, 0);
                        if (data[index + 4] == 1) {
                            unit.flags |= 8;
                        }
                        unit.spawnId = area & 0xff | (index / 5 & 0xff) << 8 | (sector & 0xff) << 16;
                    }
                } else {
                    data[index + 2] &= ~0x80;
                }
            }
        }
        if (spawnTypes != null && spawnTypes[area] != null) {
            short[] data = spawnTypes[area];
            for (Ship unit = actorLists[0]; unit != null; unit = unit.next) {
                if (unit.state[0] == 2 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector) {
                    data[(unit.spawnId >> 8 & 0xff) * 4 + 2] |= 0x80;
                }
            }
            for (int index = 0; index < data.length; index += 4) {
                // Objects with a negative sector word spawn in every sector. Their marks are
                // cleared only for the sector that matches.
                if (data[index + 3] < 0 || data[index + 3] == sector) {
                    if ((data[index + 2] & 0x80) == 0) {
                        Ship unit;
                        (unit = allocActor(0)).spawnSimple((byte) 2, data[index + 0] + originX, data[index + 1] + originY, sprites[14], data[index + 2], (byte) 0, 0);
                        unit.spawnId = area & 0xff | (index / 4 & 0xff) << 8 | (sector & 0xff) << 16;
                    } else {
                        data[index + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    private static final void clearProjectiles() {
        for (int index = 0; index < projectiles.length; index += 6) {
            projectiles[index + 0] = -1;
            projectiles[index + 1] = -1;
            projectiles[index + 2] = 0;
            projectiles[index + 3] = 0;
            projectiles[index + 4] = -1;
            projectiles[index + 5] = 0;
            projectileOwners[index / 6] = null;
        }
        // Only every fourth int marks a slot as free.
        for (int index = 0; index < effectSlots.length; index += 4) {
            effectSlots[index] = -1;
        }
    }

    static final void addProjectile(int startX, int startY, int velocityX, int velocityY, Ship shooter) {
        int slot;
        // A slot is free while its start x is -1, so a marker that starts at x = -1 would look
        // free.
        for (slot = 0; slot < projectiles.length && projectiles[slot] != -1; slot += 6) {}
        // all slots taken: reuse the first one
        if (slot >= projectiles.length) {
            slot = 0;
        }
        projectiles[slot + 0] = startX;
        projectiles[slot + 1] = startY;
        projectiles[slot + 2] = velocityX;
        projectiles[slot + 3] = velocityY;
        projectiles[slot + 4] = shooter.state[3];
        projectiles[slot + 5] = 1;
        short spread;
        if (shooter == player) {
            spread = playerSpreads[projectiles[slot + 4]];
        } else {
            spread = enemySpreads[projectiles[slot + 4]];
        }
        // Scatters the velocity by up to the spread for the shooter's rank, which must index both
        // spread tables.
        projectiles[slot + 2] += randomRange(-spread, spread);
        projectiles[slot + 3] += randomRange(-spread, spread);
        projectileOwners[slot / 6] = shooter;
    }

	static final void addEffect(int x, int y, int kind) {
		// Kind 0 also runs an explosion with strength 0. That gives zero push and zero damage, but
		// every actor in range still gets an event.
		if (kind == 0) {
			if (sniperView)
				applyExplosion(x, y, 0, 5 * 1024, player);
			else
				applyExplosion(x, y, 0, 5 * 1024, null);
		}
		int slot;
		// A slot is free when its x is -1. If all are busy, slot 0 is overwritten.
		for (slot = 0; slot < effectSlots.length; slot += 4) {
			if (effectSlots[slot] == -1) {
				break;
			}
		}
		if (slot == effectSlots.length)
			slot = 0;
		effectSlots[slot + 0] = x;
		effectSlots[slot + 1] = y;
		effectSlots[slot + 2] = kind;
		effectSlots[slot + 3] = 0;
	}

	private static final void updateProjectiles() {
		for (int base = 0; base < projectiles.length; base += 6) {
			if (projectiles[base] >= 0) {
				boolean hit = false;
				int endX = projectiles[base + 0] + projectiles[base + 2] * 80;
				int endY = projectiles[base + 1] + projectiles[base + 3] * 80;
				do {
					int stepX = (endX - projectiles[base + 0]);
					int stepY = (endY - projectiles[base + 1]);
					// Each axis moves at most 2048 (8 pixels in 8.8 fixed point) per sub-step, so
					// a fast projectile cannot skip over a thin target. Over a whole update it
					// travels 80 times its direction.
					int dx = ((stepX > 0) ? 1 : ((stepX == 0) ? 0 : -1)) * Math.min(Math.abs(stepX), 2048);
					int dy = ((stepY > 0) ? 1 : ((stepY == 0) ? 0 : -1)) * Math.min(Math.abs(stepY), 2048);
					// Shots from the player or from type-3 owners test lists 3 down to 1, and each
					// list walk passes over the player and the type-3 actors. All other shots test
					// only the player.
					if (projectileOwners[base / 6] == player || projectileOwners[base / 6].state[6] == 3) {
						for (int k = 3; !hit && k >= 1; k--) {
							Ship obj = actorLists[k];
							while (!hit && obj != null) {
								if (obj != player && obj.state[6] != 3)
									hit = tryHitTarget(base, obj, dx, dy);
								obj = obj.next;
							}
						}
					} else {
						hit = tryHitTarget(base, player, dx, dy);
					}
					if (!hit) {
						projectiles[base + 0] += dx;
						projectiles[base + 1] += dy;
					}
				} while (!hit && (projectiles[base + 0] != endX || projectiles[base + 1] != endY));
				// A projectile leaving the 132x150 window from cameraBaseX/Y is freed by setting x
				// to -1.
				if (projectiles[base + 0] >> 8 > cameraBaseX + 132 || projectiles[base + 1] >> 8 > cameraBaseY + 150
						|| projectiles[base + 0] >> 8 < cameraBaseX || projectiles[base + 1] >> 8 < cameraBaseY) {
					projectiles[base + 0] = -1;
					projectiles[base + 1] = -1;
				}
				projectiles[base + 5] += 80;
			}
		}
		for (int base = 0; base < effectSlots.length; base += 4) {
			if (effectSlots[base] != -1) {
				effectSlots[base + 3] += 80;
				// Kinds 1 and 2 expire by age here. Kinds 0 and 3 expire in drawProjectiles once
				// their frame passes the animation length.
				if ((effectSlots[base + 2] == 2 && effectSlots[base + 3] > 300)
						|| (effectSlots[base + 2] == 1 && effectSlots[base + 3] > 400))
					effectSlots[base] = -1;
			}
		}
	}

	private static boolean tryHitTarget(int base, Ship target, int dx, int dy) {
		if (target.intersectsSegment(projectiles[base + 0], projectiles[base + 1], projectiles[base + 0] + dx, projectiles[base + 1] + dy)) {
			{
				int damage;
				// Damage falls with age: a cost of 500 at age 200 gives 2. Zero damage sends no
				// effect and no event, but the projectile is still consumed.
				if ((damage = weaponDamage[projectiles[base + 4]] / Math.max(projectiles[base + 5], 100)) != 0) {
					int effectKind = 0;
					if (target.state[0] == 8 || target.state[0] == 4)
						effectKind = 1;
					addEffect(target.getCenterX(), target.getCenterY(), effectKind);

					// Event code 6 carries the damage in bits 8-15.
					target.sendEvent((6 | (damage & 0xff) << 8), projectileOwners[base / 6]);
				}
			}
			if (projectiles[base + 4] == 5)
				applyExplosion(projectiles[base + 0], projectiles[base + 1], 35, 14062, player);
			projectiles[base + 0] = -1;
			projectiles[base + 1] = -1;
			return true;
		}
		return false;
	}

	private static final void drawProjectiles() {
		for (int base = 0; base < projectiles.length; base += 6) {
			if (projectiles[base] < 0)
				continue;

			if (projectiles[base + 4] == 2)
				continue;
			gfx.setColor(16777215);
			// The trail grows with age. tileStep is 100 / 8 = 12, so at age 240 the length is dx *
			// 20 >> 8.
			int lenX = projectiles[base + 2] * (projectiles[base + 5] / tileStep) >> 8;
			int lenY = projectiles[base + 3] * (projectiles[base + 5] / tileStep) >> 8;
			int x0 = (projectiles[base + 0] >> 8) + viewOffsetX;
			int y0 = (projectiles[base + 1] >> 8) + viewOffsetY;
			gfx.drawLine(x0, y0, x0 + lenX, y0 + lenY);
		}
		for (int base = 0; base < effectSlots.length; base += 4) {
			if (effectSlots[base] == -1)
				continue;

			int sx = (effectSlots[base + 0] >> 8) + viewOffsetX;
			int sy = (effectSlots[base + 1] >> 8) + viewOffsetY;
			if (effectSlots[base + 2] == 0) {
				int frame;
				if ((frame = effectSlots[base + 3] / 70) >= sprites[19].getFrameCount(0))
					effectSlots[base] = -1;
				else
					sprites[19].paintSequence(gfx, 0, frame, sx, sy, 0, 0, 0);
				continue;
			}
			if (effectSlots[base + 2] == 1) {
				gfx.setColor(16711680);
				int dy = (effectSlots[base + 3] - 120) / 40;
				int spread = effectSlots[base + 3] / 40;
				for (int k = 0; k < 5; k++) {
					gfx.fillRect(sx + (((k - 2) * 3)) + ((k - 2) > 0 ? 1 : ((k - 2) == 0 ? 0 : -1)) * spread,
							sy + dy + (-Math.abs(k - 2)) * 3, 2, 2);
				}
				continue;
			}
			if (effectSlots[base + 2] == 2) {
				gfx.setColor(16776960 + randomRange(40, 256));
				int spread = effectSlots[base + 3] / 80 * randomRange(1, 4);
				for (int k = 0; k < 5; k++) {
					int dir = (k * 3 + base) & 0xf;

					gfx.fillRect(sx + Ship.steerOffsets[dir * 2] * spread,
							sy + Ship.steerOffsets[dir * 2 + 1] * spread, 2, 2);
				}
				continue;
			}
			if (effectSlots[base + 2] == 3) {
				int frame;
				if ((frame = effectSlots[base + 3] / 100) >= sprites[18].getFrameCount(26))
					effectSlots[base] = -1;
				else
					sprites[18].paintSequence(gfx, 26, frame, sx, sy, 0, 0, 0);
				continue;
			}

		}
	}

	static final void applyExplosion(int x, int y, int kind, int radius, Ship source) {
		{
			int wrapped = 0;
			int lastList = 3;
			// Kind 0 touches only list 2. Any other kind also reaches list 3.
			if (kind == 0)
				lastList = 2;
			for (int listIndex = 2; listIndex <= lastList; listIndex++) {
				Ship cur = actorLists[listIndex];
				while (cur != null) {
					// Distances are in whole pixels, and an actor in the same pixel as the blast
					// is not touched. Radius 5 * 1024 gives 20 pixels and radiusSquared = 400.
					int deltaX = (cur.posX - x) >> 8;
					int deltaY = (cur.posY - y) >> 8;
					int distanceSquared = deltaX * deltaX + deltaY * deltaY;
					int radiusSquared = (radius >> 8) * (radius >> 8);
					if (distanceSquared > 0 && distanceSquared < radiusSquared) {
						int impulseX;
						int impulseY;
						{
							int pushScale;
							impulseX = (pushScale = (((Ship.speedLimits[0][6 * 1] * (radiusSquared - distanceSquared)) / (radiusSquared * speedDivisor)) * kind
									* 2) / 3) * deltaX / (Math.abs(deltaX) + Math.abs(deltaY) + 1) << 8;
							impulseY = (pushScale * deltaY) / (Math.abs(deltaX) + Math.abs(deltaY) + 1) << 8;
						}
						if (listIndex == 3) {
							if (impulseX != 0 || impulseY != 0) {
								if (cur.state[0] == 6)
									cur.setBehavior((byte) 8, source);
								// Push is divided by the actor's mass stat in whole units plus 1.
								cur.velX += impulseX / ((cur.stats[(8)] >> 8) + 1) * 16 / 10;
								cur.velY += impulseY / ((cur.stats[(8)] >> 8) + 1) * 16 / 10;
								moveObject(cur, source);
							}
							if (source == player)
								addWantedPoints(1);
							cur.applyDamage((((radiusSquared - distanceSquared) * kind / radiusSquared)));
						} else {
							if (kind > 0) {
								if (impulseX != 0 || impulseY != 0) {
									cur.flags &= ~(0x08 + 0x10);
									cur.flags &= ~(0x100);
									cur.flags &= ~(0x100 + 0x100);
									if (cur.state[0] != 3)
										cur.flags |= 0x400;
									if (cur.state[0] == 4) {
										showDirections = false;
										followedShip = null;
										trackedShip = null;
									}
									cur.velX += impulseX / 17 * 16 / 10;
									cur.velY += impulseY / 17 * 16 / 10;
									moveObject(cur, source);
									if (cur.state[0] == 8) {
										if (Math.abs(cur.velX) > Math.abs(cur.velY)) {
											if (cur.velX > 0)
												cur.state[1] = 0;
											else
												cur.state[1] = 8;
										} else if (cur.velY > 0)
											cur.state[1] = 12;
										else
											cur.state[1] = 4;
									}
									cur.updateSprite();
								}
							}
							if (source == player)
								addWantedPoints(1);
							{
								int damage;
								// Damage reaches zero from r / sqrt(3) outward, because distanceSquared
								// counts three times.
								damage = (Math.max(0, ((radiusSquared - distanceSquared * 3) * kind / radiusSquared)));

								cur.sendEvent(((9) | (damage << 8)), source);
							}
						}
					}
					if (wrapped == 1 && cur == player) {
						cur = null;
						wrapped = 2;
						continue;
					}
					cur = cur.next;
					// after the last list entry, the player is visited once as well, and a player
					// in list 3 is walked past there
					if (wrapped == 0 && cur == null && !sniperView) {
						cur = player;
						wrapped = 1;
					}
				}
			}
		}
	}

	public static final void moveObject(Ship obj, Ship source) {
		int savedX;
		int savedY;
		int savedVelX;
		int savedVelY;
		int savedSpeed;
		int savedThrottle;
		byte savedFacing;
		int savedHeading;
		{
			savedX = obj.posX;
			savedY = obj.posY;
			savedVelX = obj.velX;
			savedVelY = obj.velY;
			savedSpeed = obj.speed;
			savedThrottle = obj.throttle;
			savedFacing = obj.state[1];
			savedHeading = obj.heading;
			// resetMotion() clears the motion state. Position, facing and heading are restored before
			// the block test, and velocities only if the move is not blocked.
			obj.resetMotion();
			obj.posX = savedX;
			obj.posY = savedY;
			obj.state[1] = savedFacing;
			obj.heading = savedHeading;
			if (obj.isBlocked(false)) {
				obj.setSpeed(0);
				return;
			}
			obj.velX = savedVelX;
			obj.velY = savedVelY;
			obj.speed = savedSpeed;
			obj.throttle = savedThrottle;
			if (obj.state[0] == 6)
				obj.setBehavior((byte) 8, source);
		}
	}

	static final void loadMap(int index) {
		if (mapDecoder == null) {
			try {
				byte[] data = readEntry(index);
				mapDecoder = new Animation();
				mapDecoder.readData(data, 0);
				mapDecoder.buildImages(0, 0, -1, -1);
				mapDecoder.releaseData();

				imageData = readEntry(index + 1);
			} catch (Exception ex) {
				releaseMapData();
			}
		}
	}

	static final void loadTiles(int index) {
		if (pixelData == null) {
			try {
				seekEntry(index);
				// The frame count follows currentChapter: 12 frames or 10.
				int frames = (currentChapter == 0 ? 12 : 10);

				tileWidth = readUnsignedByte();
				tileHeight = readUnsignedByte();
				pixelTileWidth = tileWidth * 10;
				pixelTileHeight = tileHeight * 10;
				tileArea = tileWidth * tileHeight;

				pixelData = new byte[frames * tileArea];
				// Attributes are two bits each, four per byte, rounded up per frame.
				int attributeBytes = (tileArea + 3) / 4;
				tileAttributes = new byte[frames * attributeBytes];

				readBytes(pixelData, 0, frames * tileArea);
				readBytes(tileAttributes, 0, frames * attributeBytes);
			} catch (Exception ex) {
				releasePixelData();
			}

			// This is computed even after a failed load. It uses mapColumns and mapRows, so
			// loadMapLayout must run first.
			mapPixelWidth = pixelTileWidth * mapColumns;
			mapHeight = pixelTileHeight * mapRows;
		}
	}

	static final void loadMapLayout(int index) {
		if (mapBlocks == null) {
			try {
				seekEntry(index);

				mapColumns = readUnsignedByte();
				mapRows = readUnsignedByte();
				readUnsignedByte();
				mapSize = mapColumns * mapRows;
				blockTypeCount = readUnsignedByte();

				mapBlocks = new byte[mapSize];
				readBytes(mapBlocks, 0, mapSize);
			} catch (Exception ex) {
				mapBlocks = null;
			}
		}
	}

	static final void releaseMapData() {
		mapDecoder = null;
		imageData = null;
	}

	static final void releasePixelData() {
		if (pixelData != null) {
			pixelData = null;
			tileAttributes = null;
			imageData = null;
		}
	}

	static final int tileXToPixel(int tile) {
		return (tile % mapColumns) * pixelTileWidth;
	}

	static final int tileYToPixel(int tile) {
		return (tile / mapColumns) * pixelTileHeight;
	}

	static final int tileIndexAt(int x, int y) {
		// Coordinates are 8.8 fixed point. With tileWidth 8 (pixelTileWidth 80), x = 40960 gives
		// 512 >> 8 = column 2.
		return (x / pixelTileWidth >> 8) + (y / pixelTileHeight >> 8) * mapColumns;
	}

	static final int tileTypeAt(int x, int y) {
		return (int) mapBlocks[tileIndexAt(x, y)] & 0x1f;
	}

	static final int tileVariantAt(int x, int y) {
		// Bits 5-7 select a variant, offset by 7 per currentChapter step.
		return ((int) mapBlocks[tileIndexAt(x, y)] >> 5 & 0x7) + currentChapter * 7;
	}

	static final int tileFrameAt(int x, int y) {
		int blockX = x / tileWidth;
		int blockY = y / tileHeight;
		int inX = x % tileWidth;
		int inY = y % tileHeight;
		int blockIndex = blockX + blockY * mapColumns;
		int tileType = (int) mapBlocks[blockIndex] & 0x1f;
		int offset = inX + inY * tileWidth;
		int rowSpan = tileType * ((tileArea + 3) / 4);
		// low byte: pixel index, bits 16-17: two-bit attribute packed four per byte
		return ((int) pixelData[tileType * tileArea + offset] & 255) | ((int) tileAttributes[rowSpan
				+ (offset / 4)] >>> 2 * (3 - offset % 4) & 3) << 16;
	}

	static final int tileShadeAt(int x, int y) {
		int tileX;
		int tileY;
		int inX;
		int inY;
		int blockIndex;
		int tileType;
		int inBlock;
		int shadeIdx;
		if (x < 0 || y < 0)
			return 2;
		// There are 10 pixels per tile unit, so x = 2560 gives (2560 >> 8) / 10 = 1 unit.
		tileX = (x >> 8) / 10;
		tileY = (y >> 8) / 10;
		if (tileX >= tileWidth * mapColumns || tileY >= tileHeight * mapRows)
			return 2;
		{
			int blockX = tileX / tileWidth;
			int blockY = tileY / tileHeight;
			inX = tileX % tileWidth;
			inY = tileY % tileHeight;
			blockIndex = blockX + blockY * mapColumns;
			tileType = (int) mapBlocks[blockIndex] & 0x1f;
			inBlock = inX + inY * tileWidth;
		}
		shadeIdx = (int) pixelData[tileType * tileArea + inBlock] & 255;
		// two 4-bit values per byte, high nibble first
		return (int) imageData[shadeIdx / 2] >> (1 - (shadeIdx & 1)) * 4 & 0xf;
	}

	/**
	 * Visits every entry of the ring exactly once, starting at head.
	 */
	private static final void processQueue(int queue) {
		int head;
		if ((head = queueHeads[queue]) == 0)
			return;
		int cur = head;
		do {
			Ship obj;
			if ((obj = slotObjects[cur]) == player) {
				if ((player.flags & 0x100) == 0 && !sniperView)
					player.draw();
			} else {
				if (sniperView && recoilOffset == 0 && queue == 1 && keyStates[6] > 0 && !reloading && player.charge >= minCharge) {
					drawCrosshair();
					obj.draw();
					detectTarget(obj);
				} else {
					obj.draw();
				}
			}
		} while ((cur = slotLinks[cur] & 0xff) != head);
		// Evaluated once after the whole pass, so a shot fires at most once per call. gaugeValue
		// (the ammo) reaching 0 sets reloading, which blocks further shots.
		if (sniperView && queue == 1 && recoilOffset == 0 && keyStates[6] > 0 && !reloading && player.charge >= minCharge) {
			if (focusActor != null)
				focusActor.sendEvent(10246, player);
			else
				addEffect(cameraFixedX + viewX + viewWidth / 2, cameraFixedY + viewY + viewHeight / 2, 0);
			gaugeValue--;
			player.charge = 0;
			if (gaugeValue == 0)
				reloading = true;
			{
				recoilSpeed = 30;
				player.velX = 0;
				player.velY = 0;
				dirtyFlags |= 4;
			}
		}
	}

	private static final void initQueue() {
		if (queueHeads == null)
			queueHeads = new int[3];
		for (int i = 0; i < 3; i++)
			queueHeads[i] = 0;
		if (slotLinks == null) {
			slotLinks = new int[255];
			slotObjects = new Ship[255];
		}
		freeSlot = 1;
		// Chains the free slots 1 -> 2 -> ... -> 254 -> 0. Slot 0 is never handed out.
		for (int i = 1; i < 254; i++)
			slotLinks[i] = i + 1;
		slotLinks[254] = 0;
	}

	private static final void clearQueueArrays() {
		slotLinks = null;
		slotObjects = null;
	}

	private static final void releaseQueue() {
		clearQueueArrays();
		queueHeads = null;
	}

	/**
	 * Inserts obj into the circular list of the queue, kept in ascending center-Y order. Returns
	 * the slot used, or 0 when every slot is taken.
	 */
	static final byte enqueue(byte queue, Ship obj) {
		if (freeSlot == 0)
			return 0;
		int newSlot = freeSlot;
		// While a slot is free, its link holds only the next free slot.
		freeSlot = slotLinks[newSlot];
		slotObjects[newSlot] = obj;
		int head;
		if ((head = queueHeads[queue]) != 0) {
			int centerY = obj.getCenterY();
			int cursor = head;
			do {
				// The new entry goes before the first one whose center Y is not smaller. If none
				// qualifies, the walk returns to head, and inserting before head appends at the
				// tail.
				if (slotObjects[cursor].getCenterY() >= centerY) {
					if (cursor == head)
						queueHeads[queue] = newSlot;
					break;
				}
			} while ((cursor = slotLinks[cursor] & 0xff) != head);
			int prev = slotLinks[cursor] >>> 8;
			slotLinks[prev] = slotLinks[prev] & 0xff00 | newSlot;
			slotLinks[cursor] = newSlot << 8 | slotLinks[cursor] & 0xff;
			slotLinks[newSlot] = prev << 8 | cursor;
		} else {
			queueHeads[queue] = newSlot;
			slotLinks[newSlot] = newSlot << 8 | newSlot;
		}
		return (byte) (newSlot & 255);
	}

	/**
	 * Moves one entry back or forward until the center-Y order holds again. Entries that are off
	 * screen are left where they are.
	 */
	static final void reposition(byte queue, byte slot) {
		if (!isOnScreen(slotObjects[slot]))
			return;
		int link;
		int next = (link = slotLinks[slot]) & 0xff;
		int prev;
		if ((prev = link >>> 8) == next)
			return;
		int centerY = slotObjects[slot].getCenterY();
		int head = queueHeads[queue];
		if (slot != head && slotObjects[prev].getCenterY() > centerY) {
			slotLinks[prev] = slotLinks[prev] & 0xff00 | next;
			slotLinks[next] = prev << 8 | slotLinks[next] & 0xff;
			while (slotObjects[prev].getCenterY() > centerY) {
				// Walking back past the head makes this slot the new head, and the loop stops
				// there.
				if (prev == head) {
					queueHeads[queue] = slot;
					prev = slotLinks[prev] >>> 8;
					break;
				}
				prev = slotLinks[prev] >>> 8;
			}
			int following = slotLinks[prev] & 0xff;
			slotLinks[prev] = slotLinks[prev] & 0xff00 | slot;
			slotLinks[following] = slot << 8 | slotLinks[following] & 0xff;
			slotLinks[slot] = prev << 8 | following;
		} else if (next != head && slotObjects[next].getCenterY() < centerY) {
			slotLinks[prev] = slotLinks[prev] & 0xff00 | next;
			slotLinks[next] = prev << 8 | slotLinks[next] & 0xff;
			if (slot == queueHeads[queue]) {
				queueHeads[queue] = next;
				head = next;
			}
			while (slotObjects[next].getCenterY() < centerY) {
				if ((next = slotLinks[next] & 0xff) == head)
					break;
			}
			int preceding = slotLinks[next] >>> 8;
			slotLinks[preceding] = slotLinks[preceding] & 0xff00 | slot;
			slotLinks[next] = slot << 8 | slotLinks[next] & 0xff;
			slotLinks[slot] = preceding << 8 | next;
		}
	}

	static final void dequeue(byte queue, byte slot) {
		if (queue < 0 || slot == 0)
			return;
		int link;
		int next = (link = slotLinks[slot]) & 0xff;
		int prev;
		// A slot linked to itself is the only entry, so the queue becomes empty. The freed slot is
		// then pushed onto the free chain.
		if ((prev = link >>> 8) == slot)
			queueHeads[queue] = 0;
		else {
			slotLinks[prev] = slotLinks[prev] & 0xff00 | next;
			slotLinks[next] = prev << 8 | slotLinks[next] & 0xff;
			if (slot == queueHeads[queue])
				queueHeads[queue] = next;
		}
		slotLinks[slot] = freeSlot;
		freeSlot = slot;
	}

	/** The next refreshViewport redraws the whole view. */
	static final void invalidateCamera() {
		lastCameraX = -1;
		lastCameraY = -1;
	}

	static final void buildBackBuffer() {
		if (backBufferImage == null) {
			backBufferImage = Image.createImage(160, 170);
			backBuffer = backBufferImage.getGraphics();
		}
		if (renderModeNext != 1) {
			// The scale is in 1/256 units and capped at 256, so tiles never grow. For 40 columns
			// of width 8, scaleX is 33 * 1024 / 320 = 105, about 0.41.
			scaleX = 33 * 1024 / (mapColumns * tileWidth);
			scaleY = 31 * 1024 / (mapRows * tileHeight);
			if (scaleX > 256)
				scaleX = 256;
			if (scaleY > 256)
				scaleY = 256;
			int tilesPerRow = 160 / tileWidth;
			for (int tileType = 0; tileType < pixelData.length / tileArea; tileType++) {
				int originX = tileType % tilesPerRow * tileWidth;
				int originY = tileType / tilesPerRow * tileHeight;
				for (int px = 0; px < tileWidth; px++) {
					for (int py = 0; py < tileHeight; py++) {
						int colorIdx = (int) pixelData[tileType * tileArea + px + py * tileWidth] & 255;
						backBuffer
								.setColor(palette[(int) imageData[colorIdx / 2] >> (1 - (colorIdx & 1)) * 4 & 15]);
						invalidateRegion(originX + px * scaleX / 256,
								originY + py * scaleY / 256, 1, 1);
						backBuffer.fillRect(originX + px * scaleX / 256,
								originY + py * scaleY / 256, 1, 1);
					}
				}
			}
		}
		// -1 matches no camera position, so the next draw repaints everything.
		lastCameraX = -1;
		lastCameraY = -1;
	}

	static final void redrawRegion(int startX, int startY, int endX, int endY) {
		// End bounds are clamped to the map size in tile units, and an empty range draws nothing.
		if (endX > mapColumns * tileWidth)
			endX = mapColumns * tileWidth;
		if (endY > mapRows * tileHeight)
			endY = mapRows * tileHeight;
		if (startX == endX || startY == endY)
			return;
		backBuffer.setClip(0, 0, 160, 170);
		for (int col = startX; col < endX; col++)
			for (int row = startY; row < endY; row++)
				drawTile(col, row);
	}

    static final void refreshViewport()
    {
        if (sniperView) {
            drawTiles();
            return;
        }
        // A change of renderMode forces a rebuild, and the -1 reset makes the code below redraw the
        // whole region too.
        if (renderModeNext != renderMode) {
            lastCameraX = -1;
            lastCameraY = -1;
            buildBackBuffer();
            renderMode = renderModeNext;
        }
        if (renderModeNext == 22) {
            return;
        }
        int focusX = cameraBaseX, focusY = cameraBaseY;
        int tileX = focusX / 10;
        int tileY = focusY / 10;
        int prevTileX = prevFocusX / 10;
        int prevTileY = prevFocusY / 10;
        // lastCameraX/Y hold tile indices while prevFocusX/Y hold pixels. Staying inside the same
        // tile needs no redraw, but the pixel focus must still follow.
        if (tileX == lastCameraX && tileY == lastCameraY)
        {
            prevFocusX = focusX;
            prevFocusY = focusY;
            return;
        }
        // A full 16x17 redraw happens on the first frame after a reset (both -1), or when the
        // camera has moved a whole buffer width or height in tiles, since no cached cell can be
        // reused then.
        if (lastCameraX == -1 && lastCameraY == -1 || Math.abs(tileX - prevTileX) >= 16 || Math.abs(tileY - prevTileY) >= 17)
        {
            redrawRegion(tileX, tileY, tileX + 16, tileY + 17);
        } else
        {
            // Otherwise only the strips the move exposed are redrawn: one column range, then one
            // row range. Example: moving right from pixel 95 to 107 gives prevTileX = 9, tileX = 10, minTileX = 9,
            // maxTileX = 10, columnStripLeft = 25, columnStripRight = 26, so only column 25 is repainted.
            int minTileX = focusX >= prevFocusX ? prevTileX : tileX;
            int minTileY = focusY >= prevFocusY ? prevTileY : tileY;
            int maxTileX = (tileX + prevTileX) - minTileX;
            int maxTileY = (tileY + prevTileY) - minTileY;
            int columnStripLeft = prevFocusX < focusX ? minTileX + 16 : minTileX;
            int columnStripRight = columnStripLeft - minTileX + maxTileX;
            // If the bounds coincide, the range would be empty even though the pixel position
            // moved, so it is widened by one column on the side the camera moved toward.
            if (columnStripLeft == columnStripRight)
            {
                if (focusX > prevFocusX)
                    columnStripLeft--;
                else
                if (focusX < prevFocusX)
                    columnStripRight++;
            }
            int columnStripTop = prevFocusY <= focusY ? maxTileY : minTileY;
            redrawRegion(columnStripLeft, columnStripTop, columnStripRight, columnStripTop + 17);
            int rowStripLeft = maxTileX;
            int rowStripRight = minTileX + 16;
            int rowStripTop = prevFocusY < focusY ? minTileY + 17 : minTileY;
            int rowStripBottom = prevFocusY < focusY ? maxTileY + 17 : maxTileY;
            // Same widening for the row range.
            if (rowStripTop == rowStripBottom)
            {
                if (focusY > prevFocusY)
                    rowStripTop--;
                else
                if (focusY < prevFocusY)
                    rowStripBottom++;
            }
            redrawRegion(rowStripLeft, rowStripTop, rowStripRight, rowStripBottom);
        }
        lastCameraX = tileX;
        lastCameraY = tileY;
        prevFocusX = focusX;
        prevFocusY = focusY;
    }

    static final void invalidateRegion(int x, int y, int width, int height)
    {
        if (tileCache == null) {
            return;
        }
        // Pixel coordinates become wrapped tile cells. Indexes still out of range after the wrap
        // are dropped by the catch.
        int firstColumn = x / 10;
        int firstRow = y / 10;
        int columnCount = (width + 10 - 1) / 10;
        int rowCount = (height + 10 - 1) / 10;
        for (int column = firstColumn; column < firstColumn + columnCount; column++)
            for (int row = firstRow; row < firstRow + rowCount; row++)
                try {
                    tileCache[(row + 17) % 17][(column + 16) % 16] = -2;
                }
                catch (final Exception _ex) {
                }
    }

    static final void drawTile(int column, int row)
    {
        int cellValue;
        if (column < mapColumns * tileWidth && column >= 0 && row < mapRows * tileHeight && row >= 0) {
            cellValue = tileFrameAt(column, row);
        } else {
            cellValue = -1;
        }
        // The low 16 bits are the frame and the high bits are the transform flags passed to
        // paintFrame. -1 marks a cell outside the map.
        int frame = cellValue & 0xffff;
        int transform = cellValue >> 16;
        int pixelX = column * 10, pixelY = row * 10;
        int bufferX, bufferY;
        if (!sniperView) {
            // The back buffer wraps every 16 columns and 17 rows of 10 pixel tiles, so a given
            // tile always lands in the same buffer cell.
            bufferX = column % 16 * 10;
            bufferY = row % 17 * 10;
        } else {
            bufferX = pixelX - (mapScrollX + cameraBaseX);
            bufferY = pixelY - (mapScrollY + cameraBaseY);
        }
        int bufferOffsetX = pixelX - bufferX;
        int bufferOffsetY = pixelY - bufferY;
        boolean copied = false;
        if (tileCache == null) {
            tileCache = new int[17][];
            for (int cacheRow = 0; cacheRow < 17; cacheRow++) {
                tileCache[cacheRow] = new int[16];
                for (int cacheColumn = 0; cacheColumn < 16; cacheColumn++) {
                    tileCache[cacheRow][cacheColumn] = -2;
                }
            }
        }
        // The cell is marked dirty before the search so it can never be found as its own copy
        // source while it still holds the old tile.
        tileCache[bufferY / 10][bufferX / 10] = -2;
        if (!sniperView) {
            // Any cell already holding the same packed tile value is copied with copyArea instead
            // of painting the frame again. Cells marked -2 never match.
            for (int cacheRow = 0; cacheRow < 17 && !copied; cacheRow++) {
                for (int cacheColumn = 0; cacheColumn < 16; cacheColumn++) {
                    if (tileCache[cacheRow][cacheColumn] == cellValue) {
                        backBuffer.copyArea(cacheColumn * 10, cacheRow * 10, 10, 10, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
                        copied = true;
                        break;
                    }
                }
            }
        }
        tileCache[bufferY / 10][bufferX / 10] = cellValue;
        if (!copied) {
            if (cellValue == -1) {
                backBuffer.setColor(0xbbbbdd);
                backBuffer.fillRect(bufferX, bufferY, 10, 10);
            } else {
                // With transform bit 1 the frame is drawn from one tile further right, and with
                // bit 2 from one tile further down.
                if ((transform & 1) != 0) {
                    bufferX += 10;
                }
                if ((transform & 2) != 0) {
                    bufferY += 10;
                }
                mapDecoder.paintFrame(backBuffer, frame, bufferX, bufferY, transform);
            }
        }
        if (pathEdges == null) {
            return;
        }
        short overlays[][] = pathEdges;
        int tileIndex = tileIndexAt(pixelX << 8, pixelY << 8);
        int tileType = mapBlocks[tileIndex] & 0x1f;
        if (overlays[tileType] == null) {
            return;
        }
        Animation animation = sprites[currentChapter != 0 ? 16 : 15];
        int tileOriginX = tileXToPixel(tileIndex);
        int tileOriginY = tileYToPixel(tileIndex);
        // bufferOffsetX and bufferOffsetY convert world pixels to back buffer pixels, so this clip covers just this cell.
        backBuffer.setClip(pixelX - bufferOffsetX, pixelY - bufferOffsetY, 10, 10);
        // Overlay entries are groups of five shorts: x, y, module, transform and a tile filter. A
        // negative filter applies the entry to every tile of this kind; any other value applies it
        // only to that tile index.
        for (int entry = 0; entry < overlays[tileType].length; entry += 5) {
            if (overlays[tileType][entry + 4] >= 0 && overlays[tileType][entry + 4] != tileIndex)
                continue;
            int pieceX = overlays[tileType][entry + 0] + tileOriginX;
            int pieceY = overlays[tileType][entry + 1] + tileOriginY;
            short module = overlays[tileType][entry + 2];
            short pieceTransform = overlays[tileType][entry + 3];
            byte moduleWidth = animation.widths[module];
            byte moduleHeight = animation.heights[module];
            if (pieceX >= pixelX + 10 || pieceX + moduleWidth <= pixelX || pieceY >= pixelY + 10 || pieceY + moduleHeight <= pixelY)
                continue;
            // A cell that received an overlay piece is marked dirty, so later tiles never copy its
            // extra pixels as a plain tile.
            tileCache[(pixelY - bufferOffsetY) / 10][(pixelX - bufferOffsetX) / 10] = -2;
            animation.paintModule(backBuffer, module, pieceX - bufferOffsetX, pieceY - bufferOffsetY, pieceTransform);
        }
        // Restores the full 160x170 clip that the wrapped drawing code expects.
        backBuffer.setClip(0, 0, 160, 170);
    }

    static final void drawBackground(Graphics g)
    {
        // The wrapped buffer is shown in four pieces. Example: cameraBaseX = 50 gives wrapX = 50,
        // leftWidth = 110 and rightWidth = 50, so buffer column 50 lands at screen x 0 and buffer
        // column 0 at screen x 110.
        int wrapX = cameraBaseX % 160;
        int wrapY = cameraBaseY % 170;
        int leftWidth = 160 - wrapX;
        int rightWidth = 160 - leftWidth;
        int topHeight = 170 - wrapY;
        int bottomHeight = 170 - topHeight;
        drawClippedImage(0, 12, leftWidth, topHeight, -wrapX, 12 - wrapY);
        drawClippedImage(leftWidth, 12, rightWidth, topHeight, leftWidth, 12 - wrapY);
        drawClippedImage(0, 12 + topHeight, leftWidth, bottomHeight, -wrapX, 12 + topHeight);
        drawClippedImage(leftWidth, 12 + topHeight, rightWidth, bottomHeight, leftWidth, 12 + topHeight);
        g.setClip(viewportX, viewportY, viewportW, viewportH);
    }

    private static final void drawClippedImage(int x, int y, int width, int height, int imageX, int imageY)
    {
        if (x < viewportX)
        {
            // Intersects the rectangle with the viewport; the whole image is then drawn under that
            // clip at its own offset.
            width = width - viewportX + x;
            x = viewportX;
        }
        if (y < viewportY)
        {
            height = height - viewportY + y;
            y = viewportY;
        }
        if (x + width > viewportX + viewportW)
            width = (viewportX + viewportW) - x;
        if (y + height > viewportY + viewportH)
            height = (viewportY + viewportH) - y;
        if (width <= 0 || height <= 0)
        {
            return;
        } else
        {
            gfx.setClip(x, y, width, height);
            gfx.drawImage(backBufferImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    static final void drawTileMap(Graphics g)
    {
        int tilesPerRow = 160 / tileWidth;
        // scaleX and scaleY are 8.8 factors, so 256 keeps the tile size. With 10 pixel tiles the
        // sheet holds 16 per row, so tileType 20 is read from (40, 10).
        int dx = scaleX * tileWidth >> 8;
        int dy = scaleY * tileHeight >> 8;
        for (int c = 0; c < mapColumns; c++)
            for (int r = 0; r < mapRows; r++) {
                int tileType = mapBlocks[c + r * mapColumns] & 0x1f;
                g.drawRegion(backBufferImage, tileType % tilesPerRow * tileWidth,
                        tileType / tilesPerRow * tileHeight, dx, dy,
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
        int camTileX = cameraBaseX / 10 * 10;
        int camTileY = cameraBaseY / 10 * 10;
        int lx = (x1 >> 8) - camTileX, ly = (y1 >> 8) - camTileY;
        int ox = camTileX % 160, oy = camTileY % 170;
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
    public static final boolean isInView(int x, int y)
    {
        return x < cameraFixedX + 33792 && y < cameraFixedY + 38400 && x > cameraFixedX && y > cameraFixedY;
    }

    public static final boolean isOnScreen(Ship ship)
    {
        int relativeLeft = (ship.posX - ship.stats[2]) - cameraFixedX;
        int relativeTop = (ship.posY - ship.stats[3]) - cameraFixedY;
        return (!sniperView && relativeLeft > -ship.stats[4] && relativeTop > -ship.stats[5] && relativeLeft < 33792 && relativeTop < 38400)
            || (sniperView && relativeLeft > viewX - ship.stats[4] && relativeTop > viewY - ship.stats[5] && relativeLeft < viewX + viewWidth && relativeTop < viewY + viewHeight);
    }

    private static final void setCameraPosition(int x, int y)
    {
        // The upper bound is (mapPixelWidth - 133) << 8 because << binds looser than -. Example: a
        // 400 pixel wide map caps cameraFixedX at 267 << 8 = 68352.
        cameraFixedX = Math.min(Math.max(0, x), mapPixelWidth - 132 - 1 << 8);
        cameraFixedY = Math.min(Math.max(0, y), mapHeight - 150 - 1 << 8);
        cameraBaseX = cameraFixedX >> 8;
        cameraBaseY = cameraFixedY >> 8;
        targetCameraX = cameraFixedX;
        targetCameraY = cameraFixedY;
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
        if ((focusShip.flags & 3) == 3) {
            speedFactor = focusShip.speed * 16 / 10 * 20 / Ship.speedLimits[0][6];
        } else {
            speedFactor = 10;
        }
        cameraVelX = (focusShip.velX >> 8) * 10 / 16;
        cameraVelY = (focusShip.velY >> 8) * 10 / 16;
        // For the player, no lead is added within 200 time units after lastTurnTime.
        if (focusShip == player && frameTime - lastTurnTime >= 0L && frameTime - lastTurnTime < 200L) {
            speedFactor = 0;
            cameraVelX = 0;
            cameraVelY = 0;
        }
        int cos = sine(256 - (focusShip.state[1]) * 16);
        int sin = cosine(256 - (focusShip.state[1]) * 16);
        int offX = 0, offY = 0;
        if (cos != 0) {
            // 2560 is 10 pixels in 8.8, a fixed look-ahead in the sign of each direction
            // component.
            offX = (cos >= 0 ? 1 : -1) * 2560;
        }
        if (sin != 0) {
            offY = (sin >= 0 ? 1 : -1) * 2560;
        }
        targetCameraX = offX + focusShip.getCenterX() - 16896 + (((speedFactor * 10) / 16) * 132 * cos / 50);
        targetCameraY = offY + focusShip.getCenterY() - 19200 + (((speedFactor * 10) / 16) * 150 * sin / 50);
    }

    static final void centerCameraOn(Ship target)
    {
        int targetX = target.getCenterX();
        int targetY = target.getCenterY();
        int playerX = player.posX;
        int playerY = player.posY;
        targetCameraX = (targetX + playerX) / 2 - 16896;
        targetCameraY = (targetY + playerY) / 2 - 19200;
        targetCameraX = Math.min(targetCameraX, playerX - 2560);
        targetCameraY = Math.min(targetCameraY, playerY - 2560);
        targetCameraX = Math.max(targetCameraX, playerX - 33792 + 2560);
        targetCameraY = Math.max(targetCameraY, playerY - 38400 + 2560);
        cameraVelX = 0;
        cameraVelY = 0;
    }

    private static final void moveCamera()
    {
        // 768 is 3 pixels in 8.8. Within that distance on both axes the camera stops, and a
        // scripted pan (mode 2) is marked arrived as mode 3.
        if (Math.abs(cameraFixedX - targetCameraX) < 768 && Math.abs(cameraFixedY - targetCameraY) < 768)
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
        int prevCamX = cameraFixedX;
        int prevCamY = cameraFixedY;
        cameraFixedX += cameraVelX * 80;
        cameraFixedY += cameraVelY * 80;
        if (cameraMode == 2) {
            // When the next step would overshoot, the velocity drops to the remaining distance /
            // 160, so the following step of vel * 80 covers half of it.
            if (Math.abs(cameraFixedX - targetCameraX) <= Math.abs(cameraVelX * 80)) {
                cameraVelX = (targetCameraX - cameraFixedX) / 160;
            }
            if (Math.abs(cameraFixedY - targetCameraY) <= Math.abs(cameraVelY * 80)) {
                cameraVelY = (targetCameraY - cameraFixedY) / 160;
            }
        } else {
            // Eases by 80/900 of the remaining distance per call; 9000 units away gives a step of
            // 800.
            cameraFixedX += (targetCameraX - cameraFixedX) * 80 / 900;
            cameraFixedY += (targetCameraY - cameraFixedY) * 80 / 900;
        }
        cameraFixedX = Math.max(0, cameraFixedX);
        cameraFixedY = Math.max(0, cameraFixedY);
        cameraFixedX = Math.min(cameraFixedX, mapPixelWidth - 132 - 1 << 8);
        cameraFixedY = Math.min(cameraFixedY, mapHeight - 150 - 1 << 8);
        if ((player.flags & 8) != 0) {
            if (player.velY == 0
                 && cameraFixedY - player.getCenterY() < -100) {
                cameraVelY = 0;
                cameraFixedY = prevCamY;
            }
            if (player.velX == 0
                 && cameraFixedX - player.getCenterX() < -100) {
                cameraVelX = 0;
                cameraFixedX = prevCamX;
            }
        }
        // The absolute-value tests are true when the player center leaves the 132x150 view (0 <
        // center - camera < 33792 horizontally) while that center is inside the map; the move is
        // then undone.
        if (cameraMode == 0 && playerOnFoot
             && (Math.abs(cameraFixedX - player.getCenterX() + 16896) > 16896
                  && player.getCenterX() > 0 && player.getCenterX() < mapPixelWidth
                  || Math.abs(cameraFixedY - player.getCenterY() + 19200) > 19200
                      && player.getCenterY() > 0 && player.getCenterY() < mapHeight)) {
            cameraVelX = 0;
            cameraVelY = 0;
            cameraFixedX = prevCamX;
            cameraFixedY = prevCamY;
        }
        cameraBaseX = cameraFixedX >> 8;
        cameraBaseY = cameraFixedY >> 8;
        refreshViewport();
    }

    private static final boolean updateCameraScript()
    {
        short script[] = sceneScripts[sceneIndex];
        // The skip key snaps the camera back to the player and moves the index past the table,
        // which ends the script.
        if (keyStates[13] < 0)
        {
            cameraMode = 0;
            focusShip = player;
            targetCameraX = focusShip.getCenterX() - 16896;
            targetCameraY = focusShip.getCenterY() - 19200;
            cameraVelX = 0;
            cameraVelY = 0;
            setCameraPosition(targetCameraX, targetCameraY);
            scenePos = script.length;
            return true;
        }
        if (scenePos >= script.length)
        {
            cameraMode = 0;
            focusShip = player;
            return true;
        }
        if (cameraMode == 2)
            return false;
        // Each table entry is [length, opcode, args...]. script[i] counts the words after it, so
        // the next entry starts at i + script[i] + 1.
        switch (script[scenePos + 1])
        {
        case 0:
        case 1:
        case 2:
            setCameraPosition(targetCameraX, targetCameraY);
            cameraMode = 3;
            break;

        case 6:
            if (focusShip == null)
                return true;
            computeCameraTarget();
            if (script[scenePos + 2] > 0)
            {
                // waitCounter is set to the argument times 1000 and drops by 80 per call, so an
                // argument of 2 waits 25 calls.
                waitCounter -= 80;
                if (waitCounter > 0)
                    return false;
            } else
            if (focusShip.state[2] != -1)
                return false;
            break;

        case 7:
            waitCounter -= 80;
            if (waitCounter > 0)
                return false;
            break;

        // Shrinking window: while waitCounter * 3 < 80, the clip narrows around the center of the
        // 132x112 area at y 32. Example: waitCounter 10 gives an 83x70 clip at (24, 53).
        case 8:
            waitCounter++;
            if (waitCounter * 3 < 80)
            {
                int clipWidth = 132 - 132 * waitCounter * 3 / 80;
                int clipHeight = 112 - 112 * waitCounter * 3 / 80;
                int clipX = 0 + (132 - clipWidth) / 2;
                int clipY = 32 + (112 - clipHeight) / 2;
                gfx.setClip(0, 32, 132, 112);
                gfx.setColor(0);
                gfx.fillRect(0, 32, 132, 112);
                gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                return false;
            }
            break;

        case 9:
            return false;

        default:
            break;
        }
        return advanceScript();
    }

    private static final boolean advanceScript()
    {
        short script[] = sceneScripts[sceneIndex];
        // A negative index means the script has not started yet, so it begins at entry 0.
        if (scenePos < 0)
            scenePos = 0;
        else
            scenePos += script[scenePos] + 1;
        if (scenePos >= script.length)
        {
            cameraMode = 0;
            focusShip = player;
            return true;
        }
        switch (script[scenePos + 1])
        {
        case 3:
        case 5:
            // Falls through, so pans (3, 5) share the target code of 0 and 2. Mode 2 makes
            // moveCamera pan instead of ease.
            cameraMode = 2;

        case 0:
        case 2:
            // 2 and 5 follow the player. 0 and 3 search the actor list chosen by the argument for
            // a unit with flag 0x800 whose scriptId matches the next argument.
            if (script[scenePos + 1] == 5 || script[scenePos + 1] == 2)
            {
                focusShip = player;
            } else
            {
                int listIndex = -1;
                if (script[scenePos + 2] == 0)
                    listIndex = 2;
                else
                if (script[scenePos + 2] == 1)
                    listIndex = 3;
                else
                if (script[scenePos + 2] == 2)
                    listIndex = 0;
                Ship actor;
                for (actor = actorLists[listIndex];
                actor != null && ((actor.flags & 0x800) == 0 || actor.scriptId != script[scenePos + 3]);
                actor = actor.next);
                focusShip = actor != null ? actor : player;
            }
            targetCameraX = focusShip.getCenterX() - 16896;
            targetCameraY = focusShip.getCenterY() - 19200;
            break;

        case 4:
            // Falls through into opcode 1's target code.
            cameraMode = 2;

        case 1:
            if (script[scenePos + 2] == 3)
            {
                targetCameraX = getTilePointX(script[scenePos + 4], script[scenePos + 3]) + (getTileWidth(script[scenePos + 4], script[scenePos + 3]) / 2 << 8);
                targetCameraY = getTilePointY(script[scenePos + 4], script[scenePos + 3]) + (getTileHeight(script[scenePos + 4], script[scenePos + 3]) / 2 << 8);
            } else
            if (script[scenePos + 2] == 4)
            {
                int tileIdx = (int)script[scenePos + 4];
                int tileType = mapBlocks[tileIdx] & 0x1f;
                int nodeIdx = (int)script[scenePos + 3];
                targetCameraX = Ship.getNodeX(tileType, nodeIdx) + (tileXToPixel(tileIdx) << 8);
                targetCameraY = Ship.getNodeY(tileType, nodeIdx) + (tileYToPixel(tileIdx) << 8);
            }
            targetCameraX -= 16896;
            targetCameraY -= 19200;
            break;
        case 6:
            if(script[scenePos + 2] > 0)
                waitCounter = script[scenePos + 2] * 1000;
            else
                waitCounter = -1;
            cameraMode = 1;
            break;

        case 7:
            waitCounter = script[scenePos + 2] * 1000;
            break;

        case 8:
            waitCounter = 0;
            break;

        case 9:
            moveCount = 0;
            hintText = getText(script[scenePos + 2]);
            hintLine = 0;
            dialogFrame = script[scenePos + 3];
            break;
        }
        targetCameraX = Math.max(0, targetCameraX);
        targetCameraY = Math.max(0, targetCameraY);
        targetCameraX = Math.min(targetCameraX, mapPixelWidth - 132 - 1 << 8);
        targetCameraY = Math.min(targetCameraY, mapHeight - 150 - 1 << 8);
        // Wait, transition and text steps leave the camera velocity unchanged.
        if (script[scenePos + 1] == 7 || script[scenePos + 1] == 8 || script[scenePos + 1] == 9)
            return false;
        if (cameraMode == 2)
        {
            // A pan covers its distance in 100 calls of vel * 80, but moves at least 32 per call,
            // which is 10 pixels a step. Example: 64000 units away gives 8, raised to 32.
            cameraVelX = (targetCameraX - cameraFixedX) / 8000;
            cameraVelY = (targetCameraY - cameraFixedY) / 8000;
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
	
	/**
	 * Returns false when the store cannot be opened or read, or when the stored record has the
	 * wrong size. The store is closed in every case, including the early return.
	 */
	final static boolean syncSaveData(final boolean write) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		boolean success = true;
		try {
			rs = RecordStore.openRecordStore("Gangstar - Crime City", true);
			re = rs.enumerateRecords(null, null, false);
			if (write) {//store data
				recordData[0] = (byte) volumeLevel;
				recordData[1] = vibrationEnabled;
				recordData[2] = controlMode;
				// The budget is packed big-endian into bytes 3..6.
				if (money > 999999999) {
					money = 999999999;
				}
				recordData[3] = (byte) (money >>> 24);
				recordData[4] = (byte) (money >>> 16);
				recordData[5] = (byte) (money >>> 8);
				recordData[6] = (byte) (money & 0xFF);
				recordData[7] = levelCap;
				// Only the low byte of playerHealth is saved and it is sign-extended on load, so
				// values outside -128..127 do not survive a save.
				recordData[8] = (byte) playerHealth;
				System.arraycopy(escortHealth, 0, recordData, 9, 3);
				System.arraycopy(missionStates, 0, recordData, 12, missionStates.length);
				alertLevel = computeRank();
				recordData[27] = alertLevel;
				// This byte must be cleared first because the slots are ORed into it.
				recordData[28] = 0;
				int byteIndex = 0;
				// pack one bit per slot, eight slots per byte
				for (int i = 0; i < triggerFlags.length; ++i) {
					if (i != 0 && (i % BYTE_BITS) == 0) {
						byteIndex++;
					}
					// The four slots land in bits 0..3 of byte 28. A slot value other than 0 or 1
					// would set other bits, and loading keeps only bit i.
					recordData[28 + byteIndex] |= (byte) (triggerFlags[i] << (i - byteIndex * BYTE_BITS));
				}
				for (int i = 0; i < weaponAmmo.length; ++i) {
					recordData[32 + i * 4] = (byte) (weaponAmmo[i] >>> 24);
					recordData[32 + i * 4 + 1] = (byte) (weaponAmmo[i] >>> 16);
					recordData[32 + i * 4 + 2] = (byte) (weaponAmmo[i] >>> 8);
					recordData[32 + i * 4 + 3] = (byte) (weaponAmmo[i] & 0xFF);
				}
				recordData[56] = currentChapter;
				recordData[57] = spawnIndex;
				recordData[58] = spawnRoom;
				for (int i = 0; i < heldGoods.length; ++i) {
					recordData[59 + i * 2] = (byte) (heldGoods[i] >>> 8);
					recordData[59 + i * 2 + 1] = (byte) (heldGoods[i] & 0xFF);
				}
				for (int i = 0; i < businessData.length; ++i) {
					recordData[87 + i * 2] = (byte) (businessData[i] >>> 8);
					recordData[87 + i * 2 + 1] = (byte) (businessData[i] & 0xFF);
				}
				for (int i = 0; i < 5 * columns; ++i) {
					recordData[227 + i * 2] = (byte) (fieldData[i] >>> 8);
					recordData[227 + i * 2 + 1] = (byte) (fieldData[i] & 0xFF);
				}
				recordData[boughtOffset] = (byte) (bought ? 1 : 0);// bool to byte
				// elapsed time is stored in whole seconds
				recordData[timeOffset] = (byte) ((int) (gameClock / 1000L) >>> 24);
				recordData[timeOffset + 1] = (byte) ((int) (gameClock / 1000L) >>> 16);
				recordData[timeOffset + 2] = (byte) ((int) (gameClock / 1000L) >>> 8);
				recordData[timeOffset + 3] = (byte) ((int) (gameClock / 1000L) & 0xFF);
				recordData[checkpointOffset] = (byte) (hasCheckpoint ? 1 : 0);
				recordData[soundOffset] = (byte) (showNewBadge ? 1 : 0);
				// Only one record is kept: the first existing one is overwritten, and a record is
				// added only when the store is empty.
				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), recordData, 0, recordData.length);
				} else {
					rs.addRecord(recordData, 0, recordData.length);
				}
			} else {// read
				try {
					final byte[] record;
					// On an empty store nextRecordId throws InvalidRecordIDException, which is
					// caught below. A record of another size is rejected before any field is
					// changed.
					if ((record = rs.getRecord(re.nextRecordId())).length != recordSize) {
						return false;
					}
					volumeLevel = record[0] & 0xFF;
					vibrationEnabled = record[1];
					controlMode = record[2];
					money = ((record[3] & 0xFF) << 24) | ((record[4] & 0xFF) << 16)| ((record[5] & 0xFF) << 8) | (record[6] & 0xFF);
					levelCap = record[7];
					playerHealth = (short) record[8];
					System.arraycopy(record, 9, escortHealth, 0, 3);
					System.arraycopy(record, 12, missionStates, 0, missionStates.length);
					alertLevel = record[27];
					int byteIndex = 0;
					for (int i = 0; i < triggerFlags.length; ++i) {
						if (i != 0 && (i % BYTE_BITS) == 0) {
							byteIndex++;
						}
						// bit at index i from record[28 + byteIndex]
						triggerFlags[i] = (byte) ((record[28 + byteIndex] >> i - byteIndex * BYTE_BITS) & 1);
					}
					for (int i = 0; i < weaponAmmo.length; ++i) {
						weaponAmmo[i] = (record[32 + i * 4] & 0xFF) << 24 | (record[32 + i * 4 + 1] & 0xFF) << 16
								| (record[32 + i * 4 + 2] & 0xFF) << 8 | (record[32 + i * 4 + 3] & 0xFF);
					}
					currentChapter = record[56];
					spawnIndex = record[57];
					spawnRoom = record[58];
					for (int i = 0; i < heldGoods.length; ++i) {
						heldGoods[i] = (short) ((record[59 + i * 2] & 0xFF) << 8 | (record[59 + i * 2 + 1] & 0xFF));
					}
					for (int i = 0; i < businessData.length; ++i) {
						businessData[i] = (short) ((record[87 + i * 2] & 0xFF) << 8 | (record[87+ i * 2 + 1] & 0xFF));
					}
					for (int i = 0; i < 5 * columns; ++i) {
						fieldData[i] = (short) ((record[227 + i * 2] & 0xFF) << 8 | (record[227 + i * 2 + 1] & 0xFF));
					}
					bought = record[boughtOffset] > 0;// byte to bool
					// Sub-second time is lost on save, so a reload rounds gameClock down to whole
					// seconds.
					gameClock = (1000) * ((record[timeOffset] & 0xFF) << 24
							| (record[timeOffset + 1] & 0xFF) << 16
							| (record[timeOffset + 2] & 0xFF) << 8
							| (record[timeOffset + 3] & 0xFF));
					hasCheckpoint = record[checkpointOffset] != 0;
					showNewBadge = record[soundOffset] != 0;
					// ready is only ever set here, never cleared, so an earlier true value
					// stays.
					if ((missionStates[0] & 3) == 2) {
						ready = true;
					}
				} catch (InvalidRecordIDException e) {
					re.reset();
					success = false;
				}
			}
		} catch (RecordStoreException e) {
			success = false;
		} finally {
			if (re != null) {
				re.reset();
				re.destroy();
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e1) {
				}
			}
		}
		
		return success;
	}
	
	private static final void resetGameState() {
		gameClock = 0;
		bought = false;
		viewOffsetX = 0;
		money = 20;
		levelCap = 0;
		playerHealth = 100;
		for (int i = 0; i < missionStates.length; ++i) {
			missionStates[i] = 0;
		}
		missionStates[0] = 1;
		for (int i = 0; i < heldGoods.length; ++i) {
			heldGoods[i] = 0;
		}
		for (int i = 0; i < triggerFlags.length; ++i) {
			triggerFlags[i] = 0;
		}
		for (int i = 0; i < weaponAmmo.length; ++i) {
			weaponAmmo[i] = 0;
		}
		for (int i = 0; i < businessData.length; ++i) {
			businessData[i] = 0;
		}
		for (int i = 0; i < 5 * columns; ++i) {
			fieldData[i] = 0;
		}
		releaseEscorts();
		saveEscortHealth();
		// This replaces the 0 written by the loop above, so the first best score starts at -1.
		weaponAmmo[0] = -1;
		currentChapter = 0;
		spawnRoom = 35;
		spawnIndex = 0;
		activeMission = -1;
		lastDialogText = "";
		hasCheckpoint = false;
		ready = false;
		// The reset is saved at once, overwriting the stored record.
		syncSaveData(true);
	}
	
	// after a minute the effect stops; every six minutes a random roll may start it again
	static final void updateTimedEvent() {
		long nowMs;
		// The clock moved backwards, so timing restarts from now and the effect stops.
		if ((nowMs = System.currentTimeMillis()) < lastCheckTime) {
			lastCheckTime = nowMs;
			raining = false;
			drawMode = PARTICLE_TYPE_NONE;
		}
		if (nowMs - lastCheckTime < 60000) {
			return;
		}
		drawMode = PARTICLE_TYPE_NONE;
		raining = false;
		if (nowMs - lastCheckTime < 360000) {
			return;
		}
		// Since lastCheckTime starts at 0, the first call rolls at once. After that a roll happens
		// at most every 360000 ms.
		lastCheckTime = nowMs;
		if (randomRange(0, 4 + 1) == 2) {
			drawMode = PARTICLE_TYPE_BIG_NONE;
			randomizeParticles();
			raining = true;
		}
	}
	
	static final void randomizeParticles() {
		if (drawMode == PARTICLE_TYPE_BIG_NONE) {
			for (int i = 0; i < PARTICLES_MAX; ++i) {
				particleX[i] = randomRange(0, 132);
				// The vertical range stays above 162, the row where drawParticles recycles a
				// streak.
				particleY[i] = randomRange(0 + 12, 168 - 6);
				particleSpeed[i] = randomRange(5, 18);
			}
		}
	}

	final static void drawParticles(Graphics g) {
		if (drawMode == PARTICLE_TYPE_BIG_NONE) {
			g.setColor(0x7F969C);
			int streakX;
			for (int i = 0; i < PARTICLES_MAX; ++i) {
				// A streak past y 162 restarts at 12 - speed, so it slides in from the top edge at
				// a new random x.
				if (particleY[i] > 162) {
					particleX[i] = randomRange(0, 132);
					particleY[i] = 12 - particleSpeed[i];
				} else {
					particleY[i] += particleSpeed[i];
				}
				// x wraps between 0 and 132 in both directions.
				if (particleX[i] > 132) {
					particleX[i] = 0;
				} else {
					if (particleX[i] < 0) {
						particleX[i] = 132;
					}
				}
				streakX = particleX[i];
				g.drawLine(streakX, particleY[i], streakX, particleY[i] + particleSpeed[i]);
			}
		}
	}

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
        if (sineTable != null) {
            return;
        }
        openResource("/a");
        seekEntry(0);
        if (sineTable != null) {
            sineTable = null;
        }
        sineTable = new int[256];
        for (int index = 0; index < 256; index++) {
            sineTable[index] = readInt();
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

    static final int cosine(int angle) {
        // 64 is a quarter of the 256-step turn, so cos(a) = sin(64 - a).
        return sine(64 - angle);
    }

    static final int sine(int angle) {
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
        if (bank == loadedTextBank) {
            return;
        }
        textCount = 0;
        textOffsets = null;
        textBytes = null;
        openResource("/o");
        textBytes = readEntry(bank);
        loadedTextBank = bank;
        // There is one more string than there are zero separators. textOffsets[0] stays 0 as the start
        // of the first string, and textOffsets[k] holds the position of the k-th separator.
        textCount = 1;
        for (int index = 0; index < textBytes.length; index++) {
            if (textBytes[index] == 0) {
                textCount++;
            }
        }
        if (textOffsets != null) {
            textOffsets = null;
        }
        textOffsets = new short[textCount + 2];
        int found = 0;
        for (short position = 0; position < textBytes.length; position++) {
            if (textBytes[position] == 0) {
                found++;
                textOffsets[found] = position;
            }
        }
        textOffsets[textCount + 1] = (short) textBytes.length;
        closeResource();
    }

    static final String getText(int index) {
        if (textBytes == null) {
            return "";
        }
        if (index >= 0 && index < textOffsets.length) {
            int start;
            // A nonzero offset points at a separator, so the text starts one byte later; offset 0
            // is the start of the data. For data "AB\0CD", index 0 gives "AB".
            if ((start = textOffsets[index] & 0xffff) != 0) {
                start++;
            }
            int length;
            if ((length = (textOffsets[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            // The bytes are decoded with the platform default encoding.
            return new String(textBytes, start, length);
        }
        return "";
    }

    public static final String formatPoints(int value) {
        return new String("" + value);
    }

    public static final String intToPriceString(int value) {
        return new String("$" + formatPoints(value));
    }

    static final void cycleSoundLevel() {
        // The level cycles 0 to 3, and level 0 makes playSound return without playing.
        volumeLevel++;
        volumeLevel %= 4;
        stopCurrentSound();
        if (gameState == 5) {
            // Only the main menu (state 5) restarts sound 0 after everything is stopped.
            playSound(0);
        }
    }

    static final void loadSound(int sound) {
        if (sound < 0) {
            return;
        }
        SoundPlayer.Snd_loadFile(sound);
    }

    static final void unloadSound(int sound) {
        if (sound < 0) {
            return;
        }
        SoundPlayer.Snd_release(sound);
    }

    static final void playSound(int sound) {
        if (volumeLevel == 0) {
            return;
        }
        try {
            soundPlayer.queueSound(sound);
            return;
        } catch (Exception ex) {
            System.out.println(ex);
            return;
        }
    }

    static final boolean isSoundPlaying(int sound) {
        return SoundPlayer.isPlaying(sound);
    }

    public static final void stopCurrentSound() {
        SoundPlayer.Snd_stop();
    }

    static final void setState(int state) {
        // This remembers the previous state and resets the step counter, so the new state runs its
        // steps from 0.
        previousState = gameState;
        gameState = state;
        screenState = 0;
        stateStep = 0;
        if (gfx != null) {
            resetGraphics();
        }
        if (state == 8) {
            playSound(15);
        }
    }

    /**
     * Unlike setState, this keeps screenState, previousState and stateStep, so the state continues
     * from where its step counter stands.
     */
    static final void setStateNoReset(int state) {
        gameState = state;
        if (gfx != null) {
            resetGraphics();
        }
    }

    /** A new state starts drawing on the whole screen, untranslated. */
    static final void resetGraphics() {
        gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
        gfx.setClip(0, 0, 132, 176);
    }

    /** On exit: stops and drops the sounds and closes the open pack. */
    static final void releaseResources() {
        stopCurrentSound();
        for (int i = 0; i < 24; i++) {
            unloadSound(i);
        }
        closeResource();
    }

    private static final void updateGame() {
        // renderOnly is sampled before the update and cleared only if it was already set then,
        // so a request arriving during this update is kept for the next tick.
        boolean wasRedrawRequested = renderOnly;
        switch (gameState) {
            case -1:
                {
                    // On shutdown, settings are saved before resources and the math tables are
                    // dropped.
                    syncSaveData(true);
                    releaseResources();
                    sineTable = null;
                    random = null;
                    logoImage = null;
                    break;
                }
            case 0:
                // Boot: the sine table and the random generator, which state -1 drops again.
                initMath();
                setState(1);
                break;
            case 1:
                updateLogo();
                break;
            case 2:
                runMenuLoadingStep();
                break;
            case 3:
                updateSoundPrompt();
                break;
            case 4:
                updateTitleScreen();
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
                updateShopScreen();
                break;
            case 9:
                updatePauseMenu();
                break;
            case 10:
                updateMapScreen();
                break;
            case 11:
                updateMissionText();
                break;
            case 12:
            case 13:
                updateInfoScreen();
                break;
            case 14:
                updateMoreGames();
                break;
            case 15:
                // With noLinks set, loading is skipped: gameCompleted is cleared and the main menu (state 5) is entered.
                if (noLinks) {
                    gameCompleted = false;
                    setState(5);
                    break;
                }
                runMoreGamesLoadingStep();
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
        if (wasRedrawRequested) {
            renderOnly = false;
        }
    }

    private static final void updateLogo() {
        // The first tick only clears the screen to black, and loading starts on the next tick.
        if (screenState == 0) {
            gfx.setClip(0, 0, 132, 176);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 132, 176);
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
                // 66, 88 is the midpoint of the 132 by 176 screen cleared here.
                logoAnimation = new Pose(logoSprite, 66, 88);
                closeResource();
            } catch (Exception ex) {
                return;
            }
            // Together with the increment below, this moves screenState from 1 to 3 on the tick the
            // load succeeds.
            screenState++;
        }
        screenState++;
        gfx.setClip(0, 0, 132, 176);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 132, 176);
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

    public static final void adjustCoins(int amount) {
        money += amount;
        levelCap = 0;
        // Stops at the first threshold not exceeded, so after the decrement levelCap is the index of
        // the last threshold exceeded in a row from the start, or -1. Thresholds {1, 5} with cash
        // 30000 end at 0. levelCap is worked out before cash is clamped below.
        while (levelCap < cashThresholds.length && money > cashThresholds[levelCap]*10000) {
            levelCap++;
        }
        levelCap--;
        // A negative balance goes through sellOffAssets first; whatever is still below zero is
        // floored at 0.
        if (money > 999999999) {
            money = 999999999;
        } else if (money < 0) {
            sellOffAssets();
        }
        if (money < 0) {
            money = 0;
        }
    }

    private static final void updateCellTracking() {
        int cellWidth = Game.pixelTileWidth;
        int cellHeight = Game.pixelTileHeight;
        playerArea = Game.tileTypeAt(player.posX, player.posY);
        // Snap the camera to the cell holding the player: posX 25600 is 100 px, which with a
        // cellWidth of 32 becomes 96.
        playerTileX = player.posX >> 8;
        playerTileX /= cellWidth;
        playerTileX *= cellWidth;
        playerTileY = player.posY >> 8;
        playerTileY /= cellHeight;
        playerTileY *= cellHeight;
        for (int i = 0; i < 4; ++i) {
            // Addition binds tighter than the shift, so this is (cameraBaseX + offset) << 8. The four
            // offset pairs are the corners of the 132 by 150 view.
            int cornerX = cameraBaseX + cornerOffsets[i * 2] << 8;
            int cornerY = cameraBaseY + cornerOffsets[i * 2 + 1] << 8;
            // A corner past the end of mapBlocks keeps its old type and index values.
            if (Game.tileIndexAt(cornerX, cornerY) >= mapBlocks.length) continue;
            cornerAreas[i] = Game.tileTypeAt(cornerX, cornerY);
            previousCornerSectors[i] = cornerSectors[i];
            cornerSectors[i] = Game.tileIndexAt(cornerX, cornerY);
            if (previousCornerSectors[i] == cornerSectors[i]) continue;
            boolean reuse = false;
            for (int k = 0; !reuse && k < 4; ++k) {
                // Reuse when this tile sat under any corner last tick, or another corner shows it
                // now. Corners after i still hold last tick's index, so when two corners enter the
                // same new tile together only the first of them spawns its objects.
                if (previousCornerSectors[k] != cornerSectors[i] && (k == i || cornerSectors[k] != cornerSectors[i])) continue;
                reuse = true;
            }
            if (reuse) continue;
            Game.spawnPlacedUnits(cornerAreas[i], cornerSectors[i]);
        }
    }

    private static final void updatePlayerTick() {
        // Precedence makes the upper bound (mapPixelWidth - 1) << 8; the lower bound is one
        // fixed-point unit, not one pixel.
        player.posX = Math.max(1, player.posX);
        player.posX = Math.min(player.posX, Game.mapPixelWidth - 1 << 8);
        player.posY = Math.max(1, player.posY);
        player.posY = Math.min(player.posY, Game.mapHeight - 1 << 8);
        Game.updateCellTracking();
        if (Game.checkMissionObjective()) {
            return;
        }
        if (wantedLevel > 0) {
            // After a level-up the timer starts at -2000 and rises 80 per tick while not
            // animating: 25 ticks of grace, then one level lost per further 5 ticks. The flag is
            // raised on the tick the timer climbs back to zero.
            if (wantedTimer < 0 && 80 >= -wantedTimer) {
                Game.dirtyFlags |= 16;
            }
            if (!policeInView) {
                wantedTimer += 80;
                while (wantedTimer >= 400) {
                    reduceLevel(1);
                    wantedTimer -= 400;
                }
            }
        }
        if (arrested || playerDead) {
            Game.trackedShip = null;
            Game.followedShip = null;
            player.setSpeed(0);
            Game.computeCameraTarget();
            // Leave once moveCount passes 80 ticks, or earlier on key 6 once it is above 1.
            if (moveCount > 80 || moveCount > 1 && keyStates[6] < 0) {
                if (arrested) {
                    // levelConfig holds 11 bytes per zone; bytes 10 and 9 give spawnRoom and spawnIndex
                    // after being busy, bytes 8 and 7 after death.
                    Game.spawnRoom = levelConfig[currentChapter * 11 + 10];
                    Game.spawnIndex = levelConfig[currentChapter * 11 + 9];
                } else if (playerDead) {
                    Game.spawnRoom = levelConfig[currentChapter * 11 + 8];
                    Game.spawnIndex = levelConfig[currentChapter * 11 + 7];
                }
                
                Game.playerHealth = 100;
                Game.releaseEscorts();
                Game.saveEscortHealth();
                Game.resetLevel(true);
                Game.playSound(18);
                return;
            }
        } else if (playerOnFoot) {
            Game.updateOnFootInput();
            // Keeps posY at least stats[3]: with stats[3] = 512 a posY of 300 becomes 512, while
            // 1000 passes unchanged.
            player.posY = Math.max(0, player.posY - player.stats[3]) + player.stats[3];
        } else {
            Game.updateVehicleInput();
            Game.shopTab = -1;
        }
        if (Game.trackedShip == null || player.velX != 0 || player.velY != 0) {
            Game.computeCameraTarget();
        }
        // Every 32nd tick, announce the area only when its variant changed.
        if ((frameCounter & 31L) == 0L) {
            int cellVersion = Game.tileVariantAt(player.posX, player.posY);
            if (musicId != cellVersion) {
                Game.addMessage(Game.getText(108 + cellVersion), 0, false);
                musicId = cellVersion;
            }
        }
        Game.pickedShip = null;
        if (!arrested && player.stats[0] <= 0 && playerOnFoot) {
            player.sendEvent(7, null);
        }
    }

    private static final void updateOnFootInput() {
        int direction;
        if (Game.showDirections) {
            byte weaponSlot = player.state[3];
            if (Game.reloading && player.actionTimer > reloadTimes[weaponSlot]) {
                Game.reloadWeapons();
                Game.reloading = false;
                Game.dirtyFlags |= 4;
                player.actionTimer = 0;
            }
            if ((player.flags & 8) != 0 && weaponSlot == 5) {
                Game.updateAimMode();
                return;
            }
            Game.hitIndex = Game.findCollidingSlot();
            if (Game.hitIndex != -1) {
                inCutscene = true;
                moveCount = 0;
            }
            else if (shopTab != -1) {
                addMessage(Game.getText(55), 0, true);
            }
            else if (Game.pickedShip != null) {
                addMessage(Game.getText(56), 0, true);
            }
            else if (Game.activeMission == -1) {
                activeMission = Game.findMissionAtPlayer();
                if (activeMission != -1) {
                    hintText = "";
                    Game.startMission();
                    Game.playSound(3);
                    Game.stepScript();
                }
            }
            followedShip = Game.findNearestUnit(3, 3240);
            // The hover target wins unless it is at least twice as far away as the alt focus.
            if (Game.pickedShip != null && followedShip != null && Game.pickedShip.distanceTo(player) < 2 * followedShip.distanceTo(player)) {
                followedShip = null;
            }
            if (followedShip != null) {
                player.faceTowards(followedShip.getCenterX(), followedShip.getCenterY());
            }
            if (keyStates[12] < 0 && !Game.reloading && Game.cycleWeapon(1)) return;
            if (keyStates[11] < 0 && !Game.reloading && Game.cycleWeapon(5)) return;
            if ((player.flags & 8) != 0) {
                // -25 clears bits 8 and 16; bit 8 is set again, so only bit 16 really changes.
                player.flags &= -25;
                player.flags |= 8;
                trackedShip = Game.findTarget(player, 0, 7562);
                if (keyStates[6] != 0) {
                    player.sendEvent(4, trackedShip);
                    if (Game.trackedShip != null) {
                        Game.levelTicks = -30;
                    } else if (player.actionTimer == 0) {
                        if (player.state[3] == 1) {
                            Game.playSound(12);
                        } else {
                            Game.playSound(13);
                        }
                    }
                }
            } else if (keyStates[6] != 0) {
                player.flags &= -25;
                player.flags |= 8;
                player.resetAnimation();
                Game.levelTicks = -30;
                Game.applyExplosion(player.posX, player.posY, 0, 7680, player);
                if (player.state[3] == 5) {
                    addMessage(Game.getText(87), 0, true);
                    Game.placeAimCursor();
                    keyStates[6] = 0;
                    return;
                }
            }
            // Drops the attack pose and target once levelTicks passes 30.
            if ((Game.trackedShip != null || (player.flags & 8) != 0) && Game.levelTicks > 30) {
                Game.computeCameraTarget();
                player.flags &= -25;
                Game.trackedShip = null;
                player.resetAnimation();
            }
            if (Game.trackedShip != null && (Game.trackedShip.flags & 32) == 32 && Game.trackedShip.state[0] != 5) {
                Game.addWantedPoints(10);
            }
            if (keyStates[1] < 0) {
                if (shopTab >= 0) {
                    Game.shopStep = -1;
                    Game.dialogOpen = true;
                    Game.moveCount = 0;
                    // Assignment, not OR: any other pending dirty bits are replaced.
                    Game.dirtyFlags = 983295;
                    return;
                }
                if (Game.followedShip != null) {
                    Game.showDirections = false;
                    player.setTarget(followedShip);
                    Game.trackedShip = null;
                } else if (Game.pickedShip != null) {
                    shopTab = 1;
                    Game.shopStep = -1;
                    Game.setState(8);
                    Game.dirtyFlags = 983295;
                    return;
                }
            }
            shopTab = -1;
            if ((direction = Game.findPressedDirection()) >= 0) {
                if (direction != player.state[1]) {
                    lastTurnTime = Game.frameTime;
                }
                if (Game.trackedShip != null && !isInDirection(player, trackedShip, direction)) {
                    trackedShip = null;
                }
                player.flags &= -25;
                player.setDirection(direction);
                player.applyMask(61439);
            } else if (player.movement() != 0) {
                Game.computeCameraTarget();
                player.setSpeed(0);
                player.resetAnimation();
                if (Game.levelTicks < 0) {
                    player.flags &= -25;
                    player.flags |= 8;
                }
            } else {
                player.resetAnimation();
            }
            if (Game.trackedShip != null && player.velX == 0 && player.velY == 0) {
                Game.centerCameraOn(trackedShip);
            }
            player.update();
            randomRange(player.state[10], player.state[9]);
            return;
        }
        if ((player.flags & 1024) != 0) {
            player.update();
            randomRange(player.state[10], player.state[9]);
            Game.computeCameraTarget();
            return;
        }
        if (Game.followedShip == null && player.isReady()) {
            Game.showDirections = true;
            // Replaces every flag bit with 2 instead of adding it.
            player.flags = 2;
            player.resetAnimation();
            return;
        }
        // Any of keys 1 to 10 while an alt focus exists returns to combat.
        if (Game.followedShip != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
            Game.showDirections = true;
            Game.followedShip.setBehavior((byte)0, null);
            player.flags = 2;
            player.resetAnimation();
            return;
        }
        player.update();
        randomRange(player.state[10], player.state[9]);
        if (Game.followedShip != null) {
            player.sendEvent(1, followedShip);
            if (!playerOnFoot) {
                if (Ship.targetKind == 2 || Ship.targetKind == 5 || Ship.targetKind == 8) {
                    Game.playSound(19);
                    return;
                }
                Game.playSound(20);
            }
        }
    }

    private static final void updateAimMode() {
        int direction;
        if ((direction = Game.findPressedDirection()) >= 0) {
            int vectorIndex = direction * 2;
            // The shift applies last: vector * 2048 * 80 / speedDivisor >> 8, so a component of 1
            // gives 1638 >> 8 = 6.
            int vx = Ship.dirVector[vectorIndex] * 2048 * 80 / speedDivisor >> 8;
            int vy = Ship.dirVector[vectorIndex + 1] * 2048 * 80 / speedDivisor >> 8;
            Game.aimCursor.posX += vx;
            Game.aimCursor.posY += vy;
            // 27904 is 109 px; a step that would take the cursor farther from the player is undone
            // on that axis only.
            if (Math.abs(Game.aimCursor.posX - Game.player.posX) > 27904) {
                Game.aimCursor.posX -= vx;
            }
            if (Math.abs(Game.aimCursor.posY - Game.player.posY) > 27904) {
                Game.aimCursor.posY -= vy;
            }
            // 2560 is 10 px; the cursor stays 10 px inside every map edge.
            if (Game.aimCursor.posX < 2560) {
                Game.aimCursor.posX = 2560;
            }
            if (Game.aimCursor.posX > Game.mapPixelWidth - 10 << 8) {
                Game.aimCursor.posX = Game.mapPixelWidth - 10 << 8;
            }
            if (Game.aimCursor.posY < 2560) {
                Game.aimCursor.posY = 2560;
            }
            if (Game.aimCursor.posY > Game.mapHeight - 10 << 8) {
                Game.aimCursor.posY = Game.mapHeight - 10 << 8;
            }
        }
        player.flags &= -25;
        player.flags |= 8;
        if (keyStates[6] > 0) {
            player.sendEvent(4, trackedShip);
            Game.trackedShip = Game.aimCursor;
            Game.levelTicks = -30;
        } else if (keyStates[1] < 0) {
            player.flags &= -25;
            Game.centerCameraOn(player);
            return;
        } else if (keyStates[12] < 0) {
            if (!Game.reloading) {
                Game.cycleWeapon(1);
                trackedShip = null;
                return;
            }
        }
        else if (keyStates[11] < 0 && !Game.reloading) {
            Game.cycleWeapon(5);
            trackedShip = null;
            return;
        }
        player.setSpeed(0);
        player.aim();
        player.setPoseIndex(-1);
        player.update();
        Game.centerCameraOn(Game.aimCursor);
    }

    public static final void placeAimCursor() {
        Game.aimCursor.posX = player.posX;
        Game.aimCursor.posY = player.posY;
        // The cursor goes 39 times the facing vector ahead of the player.
        aimCursor.posX += Ship.dirVector[player.state[1] * 2] * 39;
        aimCursor.posY += Ship.dirVector[player.state[1] * 2 + 1] * 39;
        Game.trackedShip = Game.aimCursor;
        player.setTarget(Game.aimCursor);
    }

    private static final void updateVehicleInput() {
        if (Game.showDirections) {
            if (scriptOpcode == 40 && (player.flags & 2048) != 0 && player.isInside(Game.targetAreaX, Game.targetAreaY, Game.targetAreaX + (Game.targetAreaWidth << 8), Game.targetAreaY + (Game.targetAreaHeight << 8))) {
                if (Game.meetsRequirements()) {
                    player.flags |= 4;
                    Game.stepScript();
                }
            }
            if (scriptOpcode == 32 && (player.flags & 2048) != 0) {
                if (Game.meetsRequirements()) {
                    Game.targetActor = null;
                    Game.stepScript();
                }
            }
            Game.followedShip = null;
            if (Game.reloading && player.actionTimer > reloadTimes[3]) {
                Game.reloadWeapons();
                Game.reloading = false;
                Game.dirtyFlags |= 4;
                player.actionTimer = 0;
            }
            Game.hitIndex = Game.findCollidingSlot();
            if (Game.hitIndex != -1) {
                Game.inCutscene = true;
                Game.moveCount = 0;
                Ship.targetDirection = -1;
                Game.animCounter = 0;
            }
            if (!Game.raceMode && keyStates[1] < 0) {
                player.sendEvent(2, null);
            }
            // Rotates toward targetDirection once animCounter reaches 5 and clears it on arrival.
            if (Ship.targetDirection >= 0 && Game.animCounter >= 5) {
                if (player.state[1] != Ship.targetDirection) {
                    player.rotate(false);
                } else {
                    Ship.targetDirection = -1;
                    player.state[17] = 0;
                }
            } else if (Game.controlMode == 1) {
                Ship.accelerating = false;
                Ship.reversing = false;
                Ship.braking = false;
                Ship.drifting = false;
                if (keyStates[3] != 0) {
                    Ship.accelerating = true;
                    player.accelerate(1);
                } else if (keyStates[9] != 0) {
                    Ship.reversing = true;
                    player.accelerate(-1);
                } else if (keyStates[12] != 0) {
                    Ship.braking = true;
                    player.accelerate(-1);
                    if (player.speed <= 0) {
                        player.state[17] = 0;
                        player.speed = 0;
                    }
                }
                if (keyStates[7] > 0 && keyStates[5] == 0) {
                    // A drift needs this side to be the first key pressed, forward speed, and
                    // |velX| + |velY| of at least 512; otherwise it is an ordinary steer.
                    if (Game.selectedKey == 7 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                        Ship.drifting = true;
                        // Adding 15 and masking to four bits steps one place back on the
                        // 16-direction wheel, wrapping 0 to 15. The angle follows: facing 3 gives
                        // (256 - 48) << 8 = 53248.
                        player.state[1] += 15;
                        player.state[1] &= 0xf;
                        player.heading = 256 - player.state[1] * 16 << 8;
                        player.driftState = 1;
                    } else {
                        player.steer(1);
                    }
                } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                    if (Game.selectedKey == 5 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                        Ship.drifting = true;
                        player.state[1]++;
                        player.state[1] &= 0xf;
                        player.heading = 256 - player.state[1] * 16 << 8;
                        player.driftState = 1;
                    } else {
                        player.steer(-1);
                    }
                } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                    player.steer(0);
                }
            } else {
                int direction;
                if ((direction = Game.findPressedDirection()) >= 0) {
                    int diff;
                    // Directions run 0 to 15, so a gap of 7 to 9 means roughly behind; that input
                    // reverses instead of turning.
                    if (Math.abs(diff = direction - player.state[1]) >= 7 && Math.abs(diff) <= 9) {
                        Ship.reversing = true;
                        player.accelerate(-1);
                        player.steer(0);
                        if (player.speed < 0 && Ship.targetDirection != direction) {
                            player.accelerate(-1);
                            Game.animCounter = 0;
                            Ship.targetDirection = (byte)direction;
                        }
                    } else {
                        // Speed up when already facing the wanted direction, with one step of
                        // slack from an odd facing, or while state[17] is at most 2.
                        if (Math.abs(diff) <= (player.state[1] & 1) || player.state[17] <= 2) {
                            Ship.accelerating = true;
                            player.accelerate(1);
                        }
                        if (Math.abs(diff) == 0) {
                            player.steer(0);
                        } else {
                            // Steer against the sign of diff, except past 8 steps, where the short
                            // way round wraps. Facing 1 and wanting 14 gives diff 13, so steer +1;
                            // facing 1 and wanting 4 gives diff 3, so steer -1.
                            int steering = Math.abs(diff) > 8 ? (diff >= 0 ? 1 : -1) : -(diff >= 0 ? 1 : -1);
                            player.steer(steering);
                        }
                    }
                } else if (keyStates[12] != 0) {
                    Ship.braking = true;
                    player.accelerate(-1);
                    if (player.speed <= 0) {
                        player.state[17] = 0;
                        player.speed = 0;
                    }
                } else {
                    Ship.accelerating = false;
                    Ship.braking = false;
                    Ship.reversing = false;
                    Ship.drifting = false;
                    Game.computeCameraTarget();
                    player.steer(0);
                }
            }
            if (!Game.raceMode && keyStates[6] != 0 && (player.flags & 0x400) == 0) {
                trackedShip = Game.findTarget(player, 0, 7562);
                player.sendEvent(4, trackedShip);
                player.flags |= 8;
                Game.levelTicks = 0;
                return;
            }
            if ((player.flags & 8) != 0) {
                // Keeps re-picking a target while levelTicks is under 30, then drops attack
                // bit 8.
                if (Game.levelTicks < 30) {
                    Game.trackedShip = Game.findTarget(player, 0, 7562);
                    return;
                }
                player.flags &= -9;
                player.state[5] = 0;
                return;
            }
            Game.trackedShip = null;
            player.state[5] = 0;
        }
    }

    static final void addWantedPoints(int eventCode) {
        if (isCheatActive(3)) {
            return;
        }
        if (!playerOnFoot && (player.flags & 32768) != 0) {
            return;
        }
        if (sniperView) {
            return;
        }
        if (!policeInView) {
            return;
        }
        // Any progress cancels decay built up after the grace period.
        if (wantedTimer > 0) {
            wantedTimer = 0;
        }
        if (wantedLevel == 5) {
            return;
        }
        int previousLevel = wantedLevel;
        if (eventCode >= 9) {
            if (eventCode == 12) {
                // Code 12 forces one level up, capped at 4.
                wantedLevel++;
                wantedTimer = -2000;
                wantedLevel = Math.min(wantedLevel, 4);
                dirtyFlags |= 16;
                wantedPoints = wantedThresholds[wantedLevel];
                elitePercent = elitePercents[wantedLevel];
            } else if (wantedLevel == 0) {
                wantedLevel = 1;
                wantedTimer = -2000;
                dirtyFlags |= 16;
                wantedPoints = 140;
                System.out.println("1");
                addMessage(new StringBuffer().append(getText(54)).append(wantedLevel).toString(), 0, true);
                elitePercent = elitePercents[wantedLevel];
            }
        } else {
            // wantedGains holds 5 columns per code, one per level 0 to 4; level 5 returned above.
            wantedPoints += wantedGains[eventCode * 5 + wantedLevel];
            // wantedThresholds[i] is the roll needed to go from level i to i + 1; reduceLevel drops back
            // through the same entries.
            if (wantedPoints >= wantedThresholds[wantedLevel]) {
                wantedLevel++;
                wantedTimer = -2000;
                dirtyFlags |= 16;
                System.out.println("2");
                addMessage(new StringBuffer().append(getText(54)).append(wantedLevel).toString(), 0, true);
                elitePercent = elitePercents[wantedLevel];
            }
        }
        // Notifies 3 plus the new level, only when the level rose.
        if (wantedLevel > previousLevel) {
            playSound(4 + wantedLevel - 1);
        }
    }

    static final void reduceLevel(int amount) {
        wantedPoints -= amount;
        int previousLevel = wantedLevel;
        // May drop several levels at once; reaching 0 also resets the roll.
        while (wantedLevel >= 1 && wantedPoints < wantedThresholds[wantedLevel - 1]) {
            --wantedLevel;
        }
        if (wantedLevel <= 0) {
            wantedPoints = 0;
            wantedLevel = 0;
        } else if (wantedLevel != previousLevel) {
            dirtyFlags |= 16;
            if (wantedLevel != 0) {
                addMessage(new StringBuffer().append(getText(54)).append(wantedLevel).toString(), 0, true);
            }
        }
        elitePercent = elitePercents[wantedLevel];
    }

    static final void decrementLevel() {
        --wantedLevel;
        dirtyFlags |= 16;
        if (wantedLevel <= 0) {
            wantedPoints = 0;
            wantedLevel = 0;
        } else {
            wantedPoints = wantedThresholds[wantedLevel];
            addMessage(new StringBuffer().append(getText(54)).append(wantedLevel).toString(), 0, true);
        }
        elitePercent = elitePercents[wantedLevel];
    }

    static final void applyOutcome(int effect, int amount) {
        String text = Game.getText(43 + effect);
        Game.playSound(23);
        switch (effect) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: {
                // Effects 0 to 4 map to weapon slots 1 to 5.
                int slot = 1 + (effect - 0);
                int oldValue = weaponAmmo[slot];
                // high 16 bits hold the stock count, low 16 bits the current amount
                int newValue;
                if (oldValue == 0) {
                    // An empty slot starts with amount - 1 in stock and the base amount loaded: amount = 3
                    // with base 20 gives (2 << 16) | 20.
                    newValue = amount - 1 << 16 | clipSizes[slot];
                    if (slot == player.state[3]) {
                        reloading = true;
                    }
                } else {
                    // Stock is capped at 4095; the current amount is kept.
                    newValue = (oldValue & 65535) + (Math.min((oldValue >> 16) + amount, 4095) << 16);
                }
                weaponAmmo[slot] = newValue;
                // On foot, a higher slot, up to 5, becomes the player's type.
                if (playerOnFoot && player.state[3] < slot && slot <= 5) {
                    player.state[3] = (byte)slot;
                }
                Game.dirtyFlags |= 4;
                break;
            }
            case 6: {
                Game.adjustCoins(amount);
                Game.addMessage(new StringBuffer().append(Game.intToPriceString(amount)).append(" ").append(Game.getText(49)).toString(), 0, false);
                // Returns early so only the cash message shows, not the generic one.
                return;
            }
            case 9: {
                Game.player.stats[0] += 30;
                if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                playerHealth = player.stats[0];
                Game.dirtyFlags |= 2;
                break;
            }
            case 7: {
                int item = Game.randomRange(0, 7);
                int units = Game.randomRange(1, 16);
                heldGoods[item * 2 + 1] += units;
                break;
            }
            // Last case, so no break is needed.
            case 8: {
                Game.decrementLevel();
            }
        }
        Game.addMessage(text, 0, false);
    }

    private static int findCollidingSlot() {
        if (Game.raceMode) {
            return -1;
        }
        if (cellLinks == null) {
            return -1;
        }
        int[] rects;
        if ((rects = cellLinks[Game.playerArea]) == null) {
            return -1;
        }
        for (int i = 0; i < rects.length; i += 5) {
            // Each record is 5 ints: x, y, the shop word, a value not read here, and a size with
            // width in the low 16 bits and height in the high 16, read unsigned. Precedence makes
            // the far edge (x + width) << 8. The first match wins.
            if (!Game.player.isInside(rects[i + 0] << 8, rects[i + 1] << 8, rects[i + 0] + (rects[i + 4] & 65535) << 8, rects[i + 1] + (rects[i + 4] >>> 16) << 8)) continue;
            if (rects[i + 2] == 0) return i / 5;
            // A shop spot: the shop word holds the state-8 tab + 1 and, above it, the business or office.
            shopTab = (rects[i + 2] & 255) - 1;
            selectedIndex = rects[i + 2] >> 8;
        }
        return -1;
    }

    private static final void updateEntryPrompt() {
        Game.drawBand(43, 88);
        Game.font.currentPalette = 1;
        if (Game.hitIndex != -1) {
            Game.font.drawTextById(Game.gfx, 63 + Game.currentChapter, 65, 48, Graphics.HCENTER | Graphics.TOP);
        } else {
            Game.font.drawTextById(Game.gfx, 65, 65, 48, Graphics.HCENTER | Graphics.TOP);
        }
        Game.font.drawTextById(Game.gfx, 94 - Game.stateStep * 2, 65, 72, Graphics.HCENTER | Graphics.VCENTER);
        Game.font.drawTextById(Game.gfx, 93 + Game.stateStep * 2, 65, 81, Graphics.HCENTER | Graphics.VCENTER);
        Game.gfx.setClip(0, 0, 132, 176);
        Game.gfx.setColor(0);
        Game.gfx.fillRect(0, 0, 132, 16);
        Game.gfx.fillRect(0, 156, 132, 20);
        Game.drawSoftkeys(36, -1, 40);
        if (keyStates[9] < 0 || keyStates[3] < 0) {
            // stateStep toggles between the two panel choices; the keys are zeroed so one press
            // toggles once.
            Game.stateStep ^= 1;
            keyStates[9] = 0;
            keyStates[3] = 0;
            return;
        }
        if (keyStates[6] < 0 || keyStates[14] < 0) {
            keyStates[6] = 0;
            keyStates[14] = 0;
            inCutscene = false;
            if (Game.stateStep == 0) {
                Game.saveEscortHealth();
                if (Game.hitIndex != -1) {
                    player.sendEvent(8, null);
                    Game.nightPeak = false;
                    return;
                }
                Game.raceMode = true;
                Game.pendingAction = currentChapter;
                Game.setState(6);
                return;
            }
            resetPlayerPosition();
            return;
        }
        if (keyStates[13] < 0) {
            keyStates[13] = 0;
            inCutscene = false;
            resetPlayerPosition();
        }
    }

    private static final void resetPlayerPosition() {
        int spawnY;
        int spawnX;
        int facing;
        int cellOffsetY;
        int cellOffsetX;
        int area;
        if (Game.hitIndex != -1) {
            area = Game.playerArea;
            // Each entryPoints row gives x and y relative to the cell origin in playerTileX and
            // playerTileY, then a facing direction.
            cellOffsetX = Game.entryPoints[area][0];
            cellOffsetY = Game.entryPoints[area][1];
            facing = Game.entryPoints[area][2];
            spawnX = cellOffsetX + playerTileX;
            spawnY = cellOffsetY + playerTileY;
            player.posX = spawnX << 8;
            player.posY = spawnY << 8;
            player.setSpeed(0);
            player.state[17] = 0;
            player.setDirection(facing);
        } else {
            Game.abortScript();
            Game.activeMission = -1;
            Game.missionResult = 0;
            Game.timer = 0;
            // 7680 moves the player 30 px to the right.
            Game.player.posX += 7680;
        }
        
        // 16896 and 19200 are 66 and 75 px, half of the 132 by 150 view, so the view centers on
        // the player.
        Game.setCameraPosition(Game.player.posX - 16896, Game.player.posY - 19200);
        Game.dirtyFlags |= 255;
        Game.removeOverlappingVehicles(player);
    }

    private static byte computeRank() {
        // Cash gives one point per 100000, up to 25.
        int cashPoints = Math.min(25, money / 100000);
        int finishedCount = 0;
        // each byte packs four 2-bit states; state 2 counts as finished
        for (int i = 0; i < 60; ++i) {
            int missionState;
            int statusByte = missionStates[i / 4] & 255;
            if ((missionState = statusByte >> i % 4 * 2 & 3) != 2) continue;
            ++finishedCount;
        }
        // Scales up to 60 finished states onto 75 points, so the rank peaks at 100 and fits a
        // byte; 12 finished gives 15.
        int missionPoints = finishedCount * 75 / 60;
        return (byte)(cashPoints + missionPoints);
    }

    public static final int findPressedDirection() {
        for (int i = 0; i < Game.keyStates.length; ++i) {
            // Returns the first mapped key with a non-zero state, in array order, and clears
            // player flag 1024 on the way.
            if (Game.buttonMap[i] < 0 || Game.keyStates[i] == 0) continue;
            Game.player.flags &= -1025;
            return Game.buttonMap[i];
        }
        return -1;
    }

    public static final boolean checkMissionObjective() {
        if (Game.activeMission >= 0) {
            if (Game.missionResult == 0 && Game.canAdvanceState()) {
                if (Game.scriptOpcode == 8) {
                    Game.addMessage(Game.getText(98), 1, true);
                }
                Game.stepScript();
            }
            // True only with a mission active and scenePlaying set, which ends the caller's tick early.
            if (Game.scenePlaying) {
                return true;
            }
        }
        return false;
    }

	private static void drawSlotButtons(final int leftText, final int rightText, final int selected, final boolean highlight, final boolean leftEnabled, final boolean rightEnabled) {
		if (selected == 0) {
			if (highlight) {
				Game.gfx.setColor(pulseColor());
			} else {
				Game.gfx.setColor(5347813);
			}
		} else if (leftEnabled) {
			Game.gfx.setColor(3172795);
		} else {
			Game.gfx.setColor(4473924);
		}
		Game.gfx.fillRect(17, 101, 42, 8);
		if (selected == 1) {
			if (highlight) {
				Game.gfx.setColor(pulseColor());
			} else {
				Game.gfx.setColor(5347813);
			}
		} else if (rightEnabled) {
			Game.gfx.setColor(3172795);
		} else {
			Game.gfx.setColor(4473924);
		}
		Game.gfx.fillRect(61, 101, 42, 8);
		Game.gfx.setColor(0);
		Game.gfx.drawRect(17, 101, 42, 8);
		Game.gfx.drawRect(61, 101, 42, 8);
		Game.gfx.setColor(3242445);
		Game.gfx.drawLine(18, 110, 60, 110);
		Game.gfx.drawLine(60, 102, 60, 109);
		Game.gfx.drawLine(62, 110, 104, 110);
		Game.gfx.drawLine(104, 102, 104, 109);
		Game.font.currentPalette = 1;
		Game.font.drawTextById(Game.gfx, leftText, 37, 105, Graphics.HCENTER | Graphics.VCENTER);
		Game.font.drawTextById(Game.gfx, rightText, 82, 105, Graphics.HCENTER | Graphics.VCENTER);
	}


	/**
	 * fieldData is 5 rows of columns entries. A row counts when its entry fieldOwned is
	 * negative (not owned) and the third of its three animFlags shorts is no greater than levelCap.
	 */
	public static final boolean hasAvailableSlot() {
		int count = 0;
		for (int i = 0; i < 5; ++i) {
			if (Game.fieldData[i * Game.columns + Game.fieldOwned] < 0 && Game.animFlags[i * 3 + 2] <= Game.levelCap) {
				++count;
			}
		}
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the eventTables row (0..29) whose square the player overlaps, or -1. A hit also sets
	 * ending.
	 */
	private static int findMissionAtPlayer() {
		if (Game.activeMission >= 0 || Game.missionResult != 0) {
			return -1;
		}
		if (Game.missionSet < 0) {
			return -1;
		}
		// missionSet picks a page of 30 two-bit entries. missionStates holds 60 entries, so only
		// pages 0 and 1 exist, and eventTables rows are indexed relative to the page.
		for (int end = Game.missionSet * 30 + 30, i = Game.missionSet * 30; i < end; ++i) {
			// two status bits per entry, four entries per byte; the low bit marks an active entry
			if ((((Game.missionStates[i / 4] & 0xFF) >> i % 4 * 2 & 0x3) & 0x1) == 1) {
				final int x = getTilePointX(Game.eventTables[i - Game.missionSet * 30][3], Game.eventTables[i - Game.missionSet * 30][2]);
				final int y = getTilePointY(Game.eventTables[i - Game.missionSet * 30][3], Game.eventTables[i - Game.missionSet * 30][2]);
				// 6144 is 24 pixels in the 8-bit fixed point used for positions.
				if (Game.player.isInside(x, y, x + 6144, 6144 + y)) {
					Game.ending = true;
					return i - Game.missionSet * 30;
				}
			}
		}
		return -1;
	}

	private static final void updateCountdown() {
		if (Game.activeMission < 0 || Game.missionResult != 0) {
			return;
		}
		if (Game.timer > 0) {
			if (!Game.sniperView || Game.hintText == "") {
				// The timer drops by 80 per call.
				Game.timer -= 80;
			}
			// For code 72, running out of time advances the script instead of ending the level;
			// code 72 has no other per-call work.
			if (Game.scriptOpcode == 72) {
				if (Game.timer <= 0) {
					stepScript();
					Game.barEnabled = true;
				}
				return;
			}
			if (Game.timer <= 0) {
				abortScript();
				return;
			}
		}
		switch (Game.scriptOpcode) {
		case 48: {
			final int distanceSq = Game.player.distanceTo(Game.targetActor);
			Game.dirtyFlags |= 0x20;
			
			// Three distance bands. Under 2250 the bar falls by 80. Under 14062 it drifts by 40
			// toward half of barMax. Farther away it climbs by 20, capped at barMax,
			// unless barLabel is null or equals string 70.
			if (distanceSq < 2250) {
				Game.barProgress -= 80;
				Game.barLabel = getText(68);
			} else if (distanceSq < 14062) {
				// Values within 40 of the midpoint stay put: with barMax 1000, both 520 and
				// 480 stay unchanged.
				if (Game.barProgress - 40 > Game.barMax / 2) {
					Game.barProgress -= 40;
				} else if (Game.barProgress + 40 < Game.barMax / 2) {
					Game.barProgress += 40;
				}
				Game.barLabel = getText(67);
			} else if (Game.barLabel != null && Game.barLabel.compareTo(getText(70)) != 0) {
				Game.barProgress += 20;
				Game.barProgress = Math.min(Game.barProgress, Game.barMax);
				Game.barLabel = getText(69);
			}
			// Only the far band can reach barMax exactly, and it does so through the cap.
			if (Game.barProgress <= 0 || Game.barProgress == Game.barMax || ((Game.player.flags & 0x200000) != 0x0 && (Game.targetActor.flags & 0x200000) != 0x0)) {
				abortScript(); 
				return;
			}
			break;
		}
		case 1:
		case 16:
		case 32: {
			fitTargetToEscort();
			break;
		}
		case 3: {
			// A missing focus actor marks progress as -1. Case 3 in canAdvanceState also requires
			// targetActor to be null.
			if (Game.targetActor == null) {
				Game.barProgress = -1;
				return;
			}
			fitTargetToEscort();
			// The bar is shown only while current health does not exceed its maximum.
			if (Game.targetActor.stats[0] <= Game.targetActor.stats[1]) {
				Game.barProgress = Game.targetActor.stats[0];
				Game.barMax = Game.targetActor.stats[1];
				Game.barLabel = getText(72);
				Game.dirtyFlags |= 0x20;
				break;
			}
			break;
		}
		case 4: {
			// This branch needs targetActor to be set.
			if (!Game.playerOnFoot) {
				Game.barProgress = Game.targetActor.stats[0];
				Game.barMax = Game.targetActor.stats[1];
				Game.barLabel = getText(72);
				Game.dirtyFlags |= 0x20;
				return;
			}
			// Counts down by 80 per call. At zero, a blast hits around the focus actor, and the
			// level ends if the player's health is gone.
			if (Game.barProgress > 0) {
				Game.barProgress -= 80;
				if (Game.barProgress <= 0) {
					applyExplosion(Game.targetActor.posX, Game.targetActor.posY, 100, 25000, null);
					if (Game.targetActor != null) {
						Game.targetActor.sendEvent(7, null);
					}
					if (Game.player.stats[0] <= 0) {
						abortScript();
						return;
					}
					Game.barProgress = -1;
					stepScript();
					return;
				}
				break;
			} else {
				break;
			}
		}
		}
	}


	/**
	 * Reports whether the current block's objective is met. Case 112 changes player state on every
	 * call, whatever it returns.
	 */
	private static boolean canAdvanceState() {
		switch (Game.scriptOpcode) {
		case 1:
		case 3:
		case 4:
		case 16:
		case 32: {
			if (meetsRequirements() && Game.targetActor == null) {
				return true;
			}
			return false;
		}
		case 168: {
			for (Ship actor = Game.actorLists[2]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0x0 && (actor.flags & 0x1000) == 0x0) {
					return false;
				}
			}
			return true;
		}
		case 8: {
			// targetAreaWidth and targetAreaHeight are pixels; the shift by 8 brings them into the fixed point of
			// targetAreaX and targetAreaY.
			if (meetsRequirements() && Game.player.isInside(Game.targetAreaX, Game.targetAreaY, Game.targetAreaX + (Game.targetAreaWidth << 8), Game.targetAreaY + (Game.targetAreaHeight << 8))) {
				return true;
			}
			return false;
		}
		case 24: {
			if (!meetsRequirements()) {
				return false;
			}
			for (Ship actor = Game.actorLists[0]; actor != null; actor = actor.next) {
				if (actor.state[0] == 2 && (actor.flags & 0x800) != 0x0) {
					return false;
				}
			}
			return true;
		}
		case 112: {
			Game.player.setSpeed(0);
			Game.player.updateSprite();
			if(Game.levelTicks < 0) {
				// 0xFFFFFFE7 clears 0x10 and 0x8; 0x8 is then set again, leaving 0x8 on and 0x10
				// off.
				Game.player.flags &= 0xFFFFFFE7;
				Game.player.flags |= 8;
			}
			if (updateCameraScript()) {
				scenePlaying = false;
				Game.dirtyFlags = 255;
				return true;
			}
			return false;
		}
		case 2: {
			if (!meetsRequirements()) {
				return false;
			}
			for (Ship actor = Game.actorLists[2]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0x0) {
					return false;
				}
			}
			return true;
		}
		case 48: {
			// state[16] is the actor's position in cellLayers row state[2]. At or past
			// the end, the objective is done and the bar is cleared.
			if (Game.targetActor.state[16] >= Game.cellLayers[Game.targetActor.state[2]].length && meetsRequirements()) {
				Game.barProgress = -1;
				Game.barLabel = "";
				return true;
			}
			return false;
		}
		case 88: {
			if (Game.player.isInside(Game.targetAreaX, Game.targetAreaY, Game.targetAreaX + (Game.targetAreaWidth << 8), Game.targetAreaY + (Game.targetAreaHeight << 8))) {
				// Records in a cellLayers row start with a count of the bytes that follow, so
				// the offset jumps by count + 1: a count of 3 at offset 0 puts the next record at
				// 4. routeOffset is a byte, so a row must stay under 128 bytes.
				Game.routeOffset += Game.cellLayers[Game.raceRoute][Game.routeOffset + 0] + 1;
				int playerIndex;
				// The player must be one of the four racers, or this loop runs off the
				// array.
				for (playerIndex = 0; Game.racers[playerIndex] != Game.player; ++playerIndex) {
				}
				// The player's key is updated before the re-sort, so the ranking reflects the
				// checkpoint just passed.
				Game.racerOffsets[playerIndex] = Game.routeOffset;
				// Passing the end of the row completes the objective, and no new target rectangle
				// is set.
				if (Game.routeOffset >= Game.cellLayers[Game.raceRoute].length) {
					return true;
				}
				sortCandidates();
				addMessage(getText(98), 1, true);
				// The old rectangle is kept as a ghost for drawObjectiveMarkers to flash; the target
				// rectangle is then moved to the next block.
				Game.prevTargetX = Game.targetAreaX;
				Game.prevTargetY = Game.targetAreaY;
				Game.prevTargetWidth = Game.targetAreaWidth;
				Game.prevTargetHeight = Game.targetAreaHeight;
				startMove();
			}
			return false;
		}
		default:
			return false;
		}
	}

	/**
	 * Each requirementFlags bit adds a condition. 0x2 needs playerOnFoot off and 0x1 needs it on. 0x4
	 * needs player.pendingCount() to be 0. 0x8 needs wantedLevel at most 0. 0x10 needs player
	 * state[0] to be 3 with flag 0x800 set. With no bits set, it always passes.
	 */
	private static boolean meetsRequirements() {
		if ((Game.requirementFlags & 0x2) == 0x2 && Game.playerOnFoot || (Game.requirementFlags & 0x1) == 0x1 && !Game.playerOnFoot || (Game.requirementFlags & 0x4) == 0x4 && Game.player.pendingCount() != 0 || (Game.requirementFlags & 0x8) == 0x8 && Game.wantedLevel > 0 || (Game.requirementFlags & 0x10) == 0x10 && (Game.player.state[0] != 3 || (Game.player.flags & 0x800) == 0x0)) {
			return false;
		}
		return true;
	}

	private static final void drawObjectiveMarkers() {
		// The counter advances before the early returns, so the animation phase moves on even
		// while nothing is drawn.
		++Game.moveProgress;

		if (Game.sniperView || Game.missionResult != 0) {
			return;
		}
		if (Game.missionSet >= 0) {
			if (Game.activeMission >= 0) {
				if (Game.scriptOpcode != 40 && Game.scriptOpcode != 4 && Game.scriptOpcode != 8 && Game.scriptOpcode != 88) {
					return;
				}
				final int targetX = (Game.targetAreaX >> 8) + Game.viewOffsetX;
				final int targetY = (Game.targetAreaY >> 8) + Game.viewOffsetY;
				// Drawn only when the rectangle reaches the play area: x below 132 and y between
				// 12 and 162.
				if (targetX < 132 && targetX + Game.targetAreaWidth >= 0 && targetY < 162 && targetY + Game.targetAreaHeight >= 12) {
					if (Game.targetArrowDirection != 255 && Game.targetArrowDirection != -1) {
						// Skipping every tenth frame makes the arrows blink.
						if (Game.moveProgress % 10 != 0) {
							// Modes 0, 4 and 8 give frames 6, 7 and 8. Mode 0 marks the right
							// edge, 8 the left, 4 the top and any other mode the bottom.
							Game.edgeArrow.setFrame(6 + (Game.targetArrowDirection >> 2));
							for (int side = 0; side < 4; ++side) {
								if (Game.targetArrowDirection == 0) {
									Game.edgeArrow.x = targetX + Game.targetAreaWidth;
									// Arrows sit at 1/8, 3/8, 5/8 and 7/8 of the edge; a 40-pixel
									// edge gives 5, 15, 25 and 35.
									Game.edgeArrow.y = targetY + ((side << 1) + 1) * Game.targetAreaHeight / 8;
								} else if (Game.targetArrowDirection == 8) {
									Game.edgeArrow.x = targetX;
									Game.edgeArrow.y = targetY + ((side << 1) + 1) * Game.targetAreaHeight / 8;
								} else if (Game.targetArrowDirection == 4) {
									Game.edgeArrow.x = targetX + ((side << 1) + 1) * Game.targetAreaWidth / 8;
									Game.edgeArrow.y = targetY;
								} else {
									Game.edgeArrow.x = targetX + ((side << 1) + 1) * Game.targetAreaWidth / 8;
									Game.edgeArrow.y = targetY + Game.targetAreaHeight;
								}
								Game.edgeArrow.paint(Game.gfx);
							}
						}
					} else {
						if (Game.targetActor != null && (Game.targetActor.flags & 0x800) != 0x0 && Game.targetActor != Game.player) {
							Game.gfx.setColor(16776960);
						} else {
							final int pulse = Game.sine(Game.moveProgress * 6 & 0xFF) * 255 / 256;
							Game.gfx.setColor(255, 127 + pulse / 3, 255);
						}
						for (int ring = 0; ring < 3; ++ring) {
							// Three rings of half the rectangle's height, centred vertically, each
							// 2 pixels smaller than the last.
							Game.gfx.drawArc(targetX - 1 + ring, targetY - 1 + Game.targetAreaHeight / 4 + ring, Game.targetAreaWidth + 2 - (ring << 1), Game.targetAreaHeight / 2 + 2 - (ring << 1), 0, 360);
						}
					}
				}
				final int previousX = (Game.prevTargetX >> 8) + Game.viewOffsetX;
				final int previousY = (Game.prevTargetY >> 8) + Game.viewOffsetY;
				if (previousX < 132 && previousX + Game.prevTargetWidth >= 0 && previousY < 162 && previousY + Game.prevTargetHeight >= 12) {
					// The previous rectangle flashes white only on moveProgress 1 and 3. From 4
					// onward its position is set to -1.
					if (Game.moveProgress != 1 && Game.moveProgress != 3) {
						if (Game.moveProgress > 2) {
							Game.prevTargetX = -1;
							Game.prevTargetY = -1;
						}
						return;
					}
					Game.gfx.setColor(16777215);
					if ((Game.scriptOpcode == 8 && (Game.requirementFlags & 0x2) != 0x0 && (Game.requirementFlags & 0x4) == 0x0) || Game.scriptOpcode == 88) {
						Game.gfx.fillRect(previousX, previousY, Game.prevTargetWidth, Game.prevTargetHeight);
					} else {
						Game.gfx.fillArc(previousX - 1, previousY - 1 + Game.prevTargetHeight / 4, Game.prevTargetWidth + 2, Game.prevTargetHeight / 2 + 2, 0, 360);
					}
				}
			} else {
				final int start = Game.missionSet * 30;
				final int end = start + 30;
				for (int i = start; i < end; ++i) {
					if ((((Game.missionStates[i / 4] & 0xFF) >> i % 4 * 2) & 0x01) == 1) {
						final int tileIndex = Game.eventTables[i - start][3];
						final int pointIndex = Game.eventTables[i - start][2];
						final int pixelX = getTilePointX(tileIndex, pointIndex) >> 8;
						final int pixelY = getTilePointY(tileIndex, pointIndex) >> 8;
						final int markerX = pixelX + Game.viewOffsetX;
						final int markerY = pixelY + Game.viewOffsetY;
						if (markerX <= 132 && markerX + 26 + 2 >= 0 && markerY <= 162 && markerY + 14 + 2 >= 12) {
                            final int pulse = Game.sine(Game.moveProgress * 6 & 0xFF) * 255 / 256;
							Game.gfx.setColor(127 + pulse / 2, 191 + pulse / 4, 255);
							// gameState 10 fills the marker. Otherwise it draws rings plus an
							// icon, and a negative value in eventTables column 4 means no icon.
							if (Game.gameState == 10) {
								Game.gfx.fillRect(markerX, markerY, 26, 14);
							} else {
								for (int j = 0; j < 3; ++j) {
									Game.gfx.drawArc(markerX + j, markerY + j + 6, 26 - (j << 1), 14 - (j << 1), 0, 360);
								}
								int iconFrame;
								if ((iconFrame = Game.eventTables[i - start][4]) >= 0) {
									// icon bobs above the marker
									final int iconY = markerY - ((6 * Game.sine(Game.moveProgress * 10 & 0xFF) / 3 >> 8) + 12);
									iconFrame += 2;
									Game.edgeArrow.setFrame(iconFrame);
									Game.edgeArrow.x = markerX + 13;
									Game.edgeArrow.y = iconY + 14 + 5;
									Game.edgeArrow.paint(Game.gfx);
								}
							}
						}
					}
				}
			}
		}
	}

	private static final void drawObjectiveIndicators() {
		if (Game.sniperView || Game.missionResult != 0) {
			return;
		}
		if (Game.missionSet >= 0) {
			if (Game.arrested || Game.playerDead) {
				return;
			}
			if (Game.activeMission >= 0) {
				if (Game.scriptOpcode == 40 || Game.scriptOpcode == 4 || Game.scriptOpcode == 8 || Game.scriptOpcode == 88) {
					Game.gfx.setColor(16711935);
					Game.gfx.setClip(0, 0, 132, 176);
					drawRadarBlip((Game.targetAreaX >> 8) - Game.playerTileX + (Game.targetAreaWidth / 2), (Game.targetAreaY >> 8) - Game.playerTileY + (Game.targetAreaHeight / 2), true);
					// The shade ramps from 0 to 255 over 16 ticks; tick 8 gives 8 * 255 / 15 =
					// 136.
					final int shade = (int)((Game.frameCounter & 0xF) * 255L / 15L);
					Game.gfx.setColor(shade, 0, shade);
					// 2560 places the point 10 pixels above the centre in fixed point.
					drawTargetMarker(Game.targetAreaX + (Game.targetAreaWidth / 2 << 8), Game.targetAreaY + (Game.targetAreaHeight / 2 << 8) - 2560, true, false, false, true);
					// Code 40 also goes on to mark the focus actor; the other zone codes stop
					// here.
					if (Game.scriptOpcode != 40) {
						return;
					}
				}
				if (Game.targetActor != null && (Game.targetActor.flags & 0x800) != 0x0) {
					if (Game.scriptOpcode == 1 || Game.scriptOpcode == 2 || Game.scriptOpcode == 3) {
						Game.gfx.setColor(16711680);
					} else {
						Game.gfx.setColor(16776960);
					}
					Game.gfx.setClip(0, 0, 132, 176);
					final int x = Game.targetActor.getCenterX();
					final int y = Game.targetActor.getCenterY();
					drawRadarBlip((x >> 8) - Game.playerTileX, (y >> 8) - Game.playerTileY, true);
					final int shade = (int)((Game.frameCounter & 0xF) * 255L / 15L);
					if (Game.scriptOpcode != 1 && Game.scriptOpcode != 2 && Game.scriptOpcode != 3) {
						Game.gfx.setColor(shade, shade, 0);
					} else {
						Game.gfx.setColor(shade, 0, 0);
					}
					drawTargetMarker(x, y - 2560, false, false, false, Game.scriptOpcode != 40);
				} else {
					if (Game.scriptOpcode == 96 || Game.scriptOpcode == 144) {
						return;
					}
					// Only the first four actor lists are scanned, and only the first marked actor
					// gets the last drawTargetMarker flag set.
					int arrowShown = 0;
					for (int i = 0; i < 4; ++i) {
						for (Ship actor = Game.actorLists[i]; actor != null; actor = actor.next) {
							if ((actor.flags & 0x800) == 0x800 && actor != Game.player) {
								if (((Game.scriptOpcode == 2 && actor.state[0] == 8) || Game.scriptOpcode == 3) && Game.gameState != 10) {
									Game.gfx.setColor(16711680);
								} else {
									Game.gfx.setColor(16776960);
								}
								Game.gfx.setClip(0, 0, 132, 176);
								final int centerX = actor.getCenterX();
								final int centerY = actor.getCenterY();
								drawRadarBlip((centerX >> 8) - Game.playerTileX, (centerY >> 8) - Game.playerTileY, true);
								final int shade = (int)((Game.frameCounter & 0xF) * 255L / 15L);
								if ((Game.scriptOpcode == 2 && actor.state[0] == 8) || Game.scriptOpcode == 3) {
									Game.gfx.setColor(shade, 0, 0);
								} else {
									Game.gfx.setColor(shade, shade, 0);
								}
								drawTargetMarker(centerX, centerY - 2560, false, false, false, arrowShown == 0 && Game.scriptOpcode != 40);
								if (arrowShown == 0) {
									arrowShown = 1;
								}
							}
						}
					}
				}
			} else {
				final int start = Game.missionSet * 30;
				final int end = start + 30;
				for (int l = start; l < end; ++l) {
					if ((((Game.missionStates[l / 4] & 0xFF) >> l % 4 * 2) & 0x01) == 0x01) {
						final int tileIndex = Game.eventTables[l - start][3];
						final int pointIndex = Game.eventTables[l - start][2];
						final int pixelX = getTilePointX(tileIndex, pointIndex) >> 8;
						final int pixelY = getTilePointY(tileIndex, pointIndex) >> 8;
						Game.gfx.setColor(41215);
						Game.gfx.setClip(0, 0, 132, 176);
						drawRadarBlip(pixelX - Game.playerTileX, pixelY - Game.playerTileY, true);
						// Addition binds before the shift, so this is (pixelX + 12) << 8, back in
						// fixed point. Entries 0..19 of a page pass true; entries 20..29 pass
						// false.
						drawTargetMarker(pixelX + 12 << 8, pixelY + 12 << 8, false, true, l - start < 20, false);
					}
				}
			}
		}
	}

	public static final void onEntityMoved(final Ship entity) {
		// An entity that has finished its row ahead of the player's offset forces leaderOffset to
		// 127, the byte maximum.
		if (entity.state[16] >= Game.cellLayers[entity.state[2]].length && entity.state[16] > Game.routeOffset) {
			Game.leaderOffset = 127;
		}
		sortCandidates();
	}

	/**
	 * Orders the four candidates by racerOffsets, highest first, and swaps racers in step so
	 * the pairs stay matched. Equal keys are never swapped.
	 */
	private static final void sortCandidates() {
		for (int i = 0; i < 3; ++i) {
			for (int j = i + 1; j < 4; ++j) {
				if (Game.racerOffsets[i] < Game.racerOffsets[j]) {
					final byte t = Game.racerOffsets[i];
					Game.racerOffsets[i] = Game.racerOffsets[j];
					Game.racerOffsets[j] = t;
					final Ship e = Game.racers[i];
					Game.racers[i] = Game.racers[j];
					Game.racers[j] = e;
				}
			}
		}
		// leaderOffset only grows; it takes the highest key held by any candidate other than the
		// player.
		for (int i = 0; i < 4; ++i) {
			if (Game.racers[i] != Game.player && Game.leaderOffset < Game.racerOffsets[i]) {
				Game.leaderOffset = Game.racerOffsets[i];
			}
		}
		byte playerRank;
		// This throws ArrayIndexOutOfBoundsException unless the player is among the racers.
		for (playerRank = 0; Game.racers[playerRank] != Game.player; ++playerRank) {
		}
		// playerRank is the player's rank, with 0 as the lead. Bit 4 of dirtyFlags is raised only
		// when that rank changes.
		if (Game.playerRank != playerRank) {
			Game.playerRank = playerRank;
			Game.dirtyFlags |= 4;
		}
	}

	//Passes an event of an actor on to the escorts and checks it against the current mission step
	public static final void onActorEvent(Ship actor, int event){
		if (escortCount > 0){
			for (int n = 0; n < escortCount; n++){
				if (event == 1){
					escorts[n].sendEvent(1, actor);
					escorts[n].flags &= ~0x200100;
				}
				else if (event == 2){
					escorts[n].sendEvent(514, actor);
					escorts[n].stopMoving();
				}
				else if (event == 4 && trackedShip != null && ((trackedShip.flags & 0x800) == 2048 || trackedShip.state[6] == 6 || trackedShip.state[6] == 5)){
					escorts[n].setBehavior((byte) 3, trackedShip);
				}
			}
		}
		if (activeMission < 0){
			return;
		}
		if (escortCount > 0 && actor.stats[0] <= 0){
			for (int n = 0; n < escortCount; n++){
				if (actor == escorts[n] && (actor.flags & 0x800) != 0){
					abortScript();
					return;
				}
			}
		}
		// An actor carrying 0x1000 (set by spawn command 3) dying ends the mission.
		if ((actor.flags & 0x1000) == 4096 && actor.stats[0] <= 0){
			abortScript();
			return;
		}
		if (sniperView && (actor.state[6] == 2 || actor.state[6] == 3) && actor.stats[0] <= 0){
			abortScript();
			return;
		}
		// Only a step in state 0 reacts to actor events.
		if (missionResult != 0){
			return;
		}
		short[] steps = eventTables[activeMission];
		int step = scriptPos + 1;
		if (actor == player){
			if (raceMode && event == 7){
				abortScript();
				return;
			}
			switch (event){
			case 1:
				if (scriptOpcode == 32 && (actor.flags & 0x800) != 0){
					targetActor = null;
					tickScript();
					return;
				}
				break;
			case 2:
				// Area width and height are in pixels and are shifted into the same 1/256 units as
				// positions.
				if (scriptOpcode == 4 && (actor.flags & 0x4000) != 0 && actor.isInside(targetAreaX, targetAreaY, targetAreaX + (targetAreaWidth << 8), targetAreaY + (targetAreaHeight << 8))){
					barProgress = 7000;
					barMax = 7000;
					barLabel = getText(66);
					actor.flags |= 4;
					dirtyFlags |= 0x20;
				}
				break;
			default:
				break;
			}
		}
		if ((actor.flags & 0x800) == 0){
			return;
		}
		if (raceMode){
			if (event == 7){
				for (int n = 0; n < racers.length; n++){
					if (racers[n] == actor){
						racers[n] = null;
						racerOffsets[n] = -1;
						sortCandidates();
					}
				}
			}
			return;
		}
		switch (scriptOpcode){
		case 1:
		case 2:
			if (actor.stats[0] <= 0){
				if (actor == targetActor){
					targetActor = null;
				}
				short options = steps[step + 1];
				// && binds tighter than ||. Bit 1 aborts when playerOnFoot is set, bit 0 when it
				// is clear, and bit 4 when the player is not in state 3 or inactive.
				if ((options & 2) == 2 && playerOnFoot || (options & 1) == 1 && !playerOnFoot
						|| (options & 0x10) == 16 && (player.state[0] != 3 || (player.flags & 0x800) == 0)){
					abortScript();
					return;
				}
			}
			break;
		case 4:
		case 32:
		case 40:
		case 48:
			if ((actor.flags & 3) == 3 && actor.stats[0] <= 0){
				if (actor == targetActor){
					targetActor = null;
				}
				abortScript();
			}
			break;
		case 8:
			if (actor.state[0] == 5 && actor.stats[0] <= 0 && (steps[step + 1] & 2) == 2){
				abortScript();
				return;
			}
			break;
		default:
			break;
		}
	}

	private static final void startMission(){
		scriptPos = 0;
		missionResult = 0;
		timer = 0;
		nextActorId = 0;
		scriptOpcode = eventTables[activeMission][1];
		int slot = activeMission + missionSet * 30;
		int byteIndex = slot / 4;
		if (slot == 1){
			controlMode = 1;
		}
		//Two bits per mission, four missions per byte
		missionStates[byteIndex] &= ~(3 << slot % 4 * 2);
		missionStates[byteIndex] |= 3 << slot % 4 * 2;
		prevTargetX = -130;
		prevTargetY = -130;
	}

    static final int getTilePointY(int tileIdx, int point) {
        return (itemPoints[mapBlocks[tileIdx] & 0x1f][point * 4 + 1] << 8) + (tileYToPixel(tileIdx) << 8);
    }

    static final int getTileWidth(int tileIdx, int point) {
        return itemPoints[mapBlocks[tileIdx] & 0x1f][point * 4 + 2] & 0xff;
    }

    static final int getTileHeight(int tileIdx, int point) {
        return (itemPoints[mapBlocks[tileIdx] & 0x1f][point * 4 + 2] >> 8) & 0xff;
    }

    private static final void fitTargetToEscort() {
        if (targetActor != null) {
            targetAreaX = targetActor.getCenterX();
            targetAreaY = targetActor.getCenterY();
            targetAreaWidth = targetActor.stats[4] >> 8;
            targetAreaHeight = targetActor.stats[5] >> 8;
            // stats[4] and [5] are sizes in 8.8 fixed point; subtracting half moves the centre to
            // the top-left corner.
            targetAreaX -= targetActor.stats[4] / 2;
            targetAreaY -= targetActor.stats[5] / 2;
        }
    }

    private static final void removeOverlappingVehicles(Ship actor) {
        Ship vehicle = actorLists[3];
        while (vehicle != null) {
            // next is read before removeUnit, so the walk does not depend on the released actor's link after
            // it is released. A player hit is released as well.
            Ship next = vehicle.next;
            if (actor != vehicle && actor.overlaps(vehicle)) {
                if(vehicle == player){
                   player.sendEvent(2, null);
                   if(SoundPlayer.currentIndex == 20 || SoundPlayer.currentIndex == 19){
                       stopCurrentSound();
                   }
                }
                removeUnit(3, vehicle);
            }
            vehicle = next;
        }
    }

    public static final void removeEscort(Ship actor) {
        int count = escortCount;
        for (int i = 0; i < count; i++) {
            if (actor == escorts[i]) {
                // Later slots shift down to keep entries packed in 0 to escortCount - 1.
                for (int j = i + 1; j < count; j++) {
                    escorts[j - 1] = escorts[j];
                }
                count--;
                escortCount--;
                escorts[count] = null;
            }
        }
    }

    public static final void releaseEscorts() {
        for (int i = 0; i < escortCount; i++) {
            if (escorts[i] != null) {
                removeUnit(2, escorts[i]);
                // The same index is read again after each release. The loop ends only if releasing
                // shrinks escortCount or empties the slot.
                i--;
            }
        }
    }

    public static final void saveEscortHealth() {
        if(raceMode){
            return ;
        }
        int len = 3;
        for (int i = 0; i < len; i++) {
            if(escorts[i] != null){
                // All three slots are always written, and empty ones store 0.
                escortHealth[i] = (byte) escorts[i].stats[0];
            }else{
                escortHealth[i] = 0;
            }
        }
    }

    public static final void spawnEscort(int health) {
        Ship actor = allocActor(2);
        // Offsets spread by slot: count 0 at +0,+0, count 1 at +0,+2, count 2 at +2,+0 (pixels).
        actor.spawn((byte) 8, (player.posX >> 8) + escortCount / 2 * 2, (player.posY >> 8) + escortCount % 2 * 2, sprites[2],
                0, (byte) 1, 1, 1792, 32767, 35, -1);
        actor.setDirection(0);
        actor.stats[0] = (short) health;
        actor.state[3] = 3;
        actor.setBehavior((byte) 2, player);
        actor.flags |= 0x800000;
        // Precondition: escortCount < 3; a fourth spawn overruns escorts.
        escorts[escortCount] = actor;
        escortCount++;
    }

    static final void setupView(int windowX, int windowY, int width, int height, int clipSize, int spareClips,
            int reloadThreshold, int shotCharge) {
        mapScrollX = windowX;
        mapScrollY = windowY;
        bufferWidth = width;
        bufferHeight = height;
        viewX = windowX << 8;
        viewY = windowY << 8;
        viewWidth = width << 8;
        viewHeight = height << 8;
        // Both start from clipSize so a reload can refill gaugeValue from gaugeScale.
        gaugeValue = gaugeScale = (byte) clipSize;
        gaugeStep = (byte) spareClips;
        reloadCharge = (short) reloadThreshold;
        minCharge = (short) shotCharge;
        reloading = false;
        recoilOffset = 0;
        recoilSpeed = 0;
        if (sniperView) {
            int[] maskPixels = new int[width * height];
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, width, height);
            backBuffer.setColor(0xffff00);
            invalidateRegion(0, 0, width, height);
            backBuffer.fillArc(0, 0, width, height, 0, 360);
            // getDisplayColor gives the colour the device actually stores for yellow. On screens
            // with fewer colour bits, a comparison against the raw 0xFFFF00 would match no pixel.
            int yellowColor = backBuffer.getDisplayColor(0xffff00);
            backBufferImage.getRGB(maskPixels, 0, width, 0, 0, width, height);
            // The locked overlay is built by colour matching: pixels read back at the device's
            // rendering of the yellow disc become 0x00FFFFFF, whose alpha byte is zero, so with
            // processAlpha true they are transparent. The black pixels keep the alpha from getRGB,
            // leaving a mask with a round hole.
            for (int i = 0; i < width * height; i++) {
                if ((maskPixels[i] & 0xffffff) == yellowColor) {
                    maskPixels[i] = 0xffffff;
                }
            }
            mapFrame = Image.createRGBImage(maskPixels, width, height, true);
            gfx.setClip(0, 0, 132, 162);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 132, 176);
        } else {
            invalidateRegion(0, 0, 150, 130);
            mapFrame = null;
            if (pendingGraphics != null) {
                gfx = pendingGraphics;
                pendingGraphics = null;
            }
            // This clip leaves a 12-pixel strip at the top, the same 12 added to the arrow origin
            // in drawOffscreenMarkers.
            gfx.setClip(0, 12, 132, 150);
            transitionTicks = 10;
        }
        // -1 matches no cell, since drawTiles never draws negative cells.
        lastCameraX = lastCameraY = -1;
    }

    static final void drawTiles() {
        int cellX = (mapScrollX + cameraBaseX) / 10;
        int cellY = (mapScrollY + cameraBaseY) / 10;
        // Two extra cells cover partly visible cells at both edges. Example: bufferWidth 60 gives 7
        // cells.
        int tileCount = (bufferWidth - 1) / 10 + 2;
        if (!sniperView) {
            // When unlocked, tiles go into a buffer that wraps every 15 x 13 cells (150 x 130 px),
            // the region setupView marks dirty.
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

    static final void drawOffscreenMarkers(boolean arrowPass, int arrowColor) {
        for (int i = 2; i <= 3; i++) {
            for (Ship actor = actorLists[i]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) == 2048 && actor != player) {
                    int centerX = actor.getCenterX();
                    int centerY = actor.getCenterY();
                    int viewCenterX = cameraFixedX + viewX + viewWidth / 2;
                    int viewCenterY = cameraFixedY + viewY + viewHeight / 2;
                    int rx = (centerX - viewCenterX) >> 8;
                    int ry = (centerY - viewCenterY) >> 8;
                    int markerX = bufferWidth / 2 + rx;
                    int markerY = bufferHeight / 2 + ry;
                    int hw = bufferWidth / 2;
                    int hh = bufferHeight / 2;
                    // rx*rx + ry*ry <= hw*hh tests against a circle of radius sqrt(hw*hh) pixels
                    // around the view centre. Near actors with 0x1000 clear get a sprite; far ones
                    // inside the 390 x 312 world box get an arrow.
                    if (!arrowPass && rx * rx + ry * ry <= hw * hh && (actor.flags & 0x1800) == 2048) {
                        if (ending) {
                            invalidateRegion(markerX - 10, markerY - 10 + (recoilOffset >> 8) - 10, 20, 20);
                            sprites[1].paintSequence(backBuffer, 3, 0, markerX, markerY - 10 + (recoilOffset >> 8), 0, 0, 0);
                        }
                    } else if (arrowPass && rx * rx + ry * ry > hw * hh && centerX > cameraFixedX && centerX < cameraFixedX + 99840
                            && centerY > cameraFixedY && centerY < cameraFixedY + 79872) {
                        if (ending && (actor.flags & 0x1800) == 2048) {
                            drawDirectionMarker(rx, ry, 0 + mapScrollX / 3 + hw, mapScrollY / 3 + hh + 12, arrowColor, hw, hh, 7,
                                    -1, true);
                        }
                    }
                }
            }
        }
    }

    static final void drawDirectionMarker(int x, int y, int px, int py, int color, int radiusX, int radiusY, int headSize,
            int label, boolean filled) {
        // Precondition: x and y are not both zero, or lengthSum divides by zero. The caller's strict
        // greater-than test guarantees this. xn and yn are the direction scaled so their absolute
        // sum is about 100.
        int lengthSum = Math.abs(x) + Math.abs(y);
        int yn = 100 * y / lengthSum;
        int xn = 100 * x / lengthSum;
        int normSum;
        if ((normSum = Math.abs(xn) + Math.abs(yn)) == 0) {
            normSum = 1;
        }
        // perpX and perpY are a 0 or 1 pixel offset; each line is drawn twice to make it thicker.
        int perpX = (Math.abs(yn) * 2 - 1) / (normSum + 1);
        int perpY = Math.abs(xn) * 2 / (normSum + 1);
        int signedSquareX = xn * Math.abs(xn);
        int signedSquareY = yn * Math.abs(yn);
        int sqSum;
        if ((sqSum = Math.abs(signedSquareX) + Math.abs(signedSquareY)) == 0) {
            sqSum = 1;
        }
        int k = 100 * xn * normSum / (sqSum + 1);
        int m = 100 * yn * normSum / (sqSum + 1);
        int n = k + 100 * xn / normSum;
        int o = m + 100 * yn / normSum;
        int unitX = n / 2;
        int unitY = o / 2;
        if (filled) {
            gfx.setColor(color);
            for (int s = -(headSize - 1); s < headSize; s++) {
                int t = headSize - 1 - Math.abs(s);
                int x0 = px + (-(unitY * s) / 2 + unitX * (radiusX + 5)) / 100;
                int y0 = py + (unitX * s / 2 + unitY * (radiusY + 5)) / 100;
                int x1 = px + (-(unitY * s) / 2 + unitX * (radiusX + 5 + t)) / 100;
                int y1 = py + (unitX * s / 2 + unitY * (radiusY + 5 + t)) / 100;
                gfx.drawLine(x0 + perpX, y0 + perpY, x1 + perpX, y1 + perpY);
                gfx.drawLine(x0, y0, x1, y1);
            }
            // Masking with 0xFEFEFE before the shift keeps each channel's low bit from spilling
            // into the next. Example: 0xFF8040 becomes 0x7F4020.
            gfx.setColor((color & 0xfefefe) >> 1);
        } else {
            gfx.setColor(0);
        }
        int leftX = px + (-(unitY * -headSize) / 2 + unitX * (radiusX + 5)) / 100;
        int leftY = py + (unitX * -headSize / 2 + unitY * (radiusY + 5)) / 100;
        int rightX = px + (-(unitY * headSize) / 2 + unitX * (radiusX + 5)) / 100;
        int rightY = py + (unitX * headSize / 2 + unitY * (radiusY + 5)) / 100;
        int tipX = px + unitX * (radiusX + 5 + (headSize + 1)) / 100;
        int tipY = py + unitY * (radiusY + 5 + (headSize + 1)) / 100;
        gfx.drawLine(tipX, tipY, leftX, leftY);
        gfx.drawLine(tipX, tipY, rightX, rightY);
        gfx.drawLine(tipX + perpX, tipY + perpY, leftX + perpX, leftY + perpY);
        gfx.drawLine(tipX + perpX, tipY + perpY, rightX + perpX, rightY + perpY);
        // Without a fill, the head is drawn black and then in colour one pixel up and to the left,
        // giving a shadow.
        if (!filled) {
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
        if (label != -1) {
            int anchor = 0;
            // The anchor puts the label on the side of the
            // tip away from the arrow.
            if (xn == 0) {
                anchor |= Graphics.HCENTER;
            } else if (xn < 0) {
                anchor |= Graphics.RIGHT;
            } else {
                anchor |= Graphics.LEFT;
            }
            if (yn == 0) {
                anchor |= Graphics.VCENTER;
            } else if (yn < 0) {
                anchor |= Graphics.BOTTOM;
            } else {
                anchor |= Graphics.TOP;
            }
            font.drawText(gfx, new StringBuffer().append("").append(label).toString(),
                    tipX, tipY, anchor);
        }
    }

    static final void updateCamera() {
        viewX += inputDx * 80;
        viewY += inputDy * 80;
        // The view is clamped so viewX + 3 * viewWidth stays below 99840 (390 px << 8).
        // Example: width 40 allows viewX up to 69119.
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
        // recoilOffset is a vertical offset and recoilSpeed its velocity, pulled down by 3 each
        // tick. Below 3840 (15 px) the velocity is also damped by two fifths.
        if (recoilSpeed > 0 || recoilOffset > 0) {
            recoilOffset += recoilSpeed * 80;
            recoilSpeed -= 3;
            if (recoilOffset < 768 * 5) {
                recoilSpeed -= recoilSpeed * 2 / 5;
            }
        } else if (recoilOffset < 0) {
            recoilOffset = recoilSpeed = 0;
        }
        int swayX = cosine((int) (frameCounter & 0xffffL) * 10);
        int swayY = sine((int) (frameCounter & 0xffffL) * 15);
        swayX /= 2;
        swayY /= 2;
        // The wobble is halved again while the view is being moved.
        if (inputDx != 0 || inputDy != 0) {
            swayX /= 2;
            swayY /= 2;
        }
        viewX += swayX;
        viewY += swayY;
        mapScrollX = viewX >> 8;
        // Shift binds looser than minus, so the offset is subtracted before converting to pixels.
        mapScrollY = viewY - recoilOffset >> 8;
    }

    /** True once the active mission has failed. */
    static final boolean isMissionFailed() {
        return missionResult < 0;
    }

    static final void updatePlayer() {
        // player.charge also rises while below minCharge, even when reloading is off.
        if (reloading || player.charge < minCharge) {
            player.charge += 80;
        }
        int direction = -1;
        byte keyHeld = 0;
        // The first pressed key in this order wins, so straight directions beat diagonals. The
        // codes 0, 8, 4 and 12 match startMove.
        if (keyStates[7] > 0) {
            direction = 0;
            keyHeld = keyStates[7];
        } else if (keyStates[5] > 0) {
            direction = 8;
            keyHeld = keyStates[5];
        } else if (keyStates[3] > 0) {
            direction = 4;
            keyHeld = keyStates[3];
        } else if (keyStates[9] > 0) {
            direction = 12;
            keyHeld = keyStates[9];
        } else if (keyStates[4] > 0) {
            direction = 2;
            keyHeld = keyStates[4];
        } else if (keyStates[2] > 0) {
            direction = 6;
            keyHeld = keyStates[2];
        } else if (keyStates[8] > 0) {
            direction = 10;
            keyHeld = keyStates[8];
        } else if (keyStates[10] > 0) {
            direction = 14;
            keyHeld = keyStates[10];
        }
        int targetSpeed;
        // Example: stats[7] = 1000 with keyHeld 2 gives 480; keyHeld 5 would give 1200, capped to
        // 1000.
        if ((targetSpeed = 3 * player.stats[7] * keyHeld * 80 / 1000) > player.stats[7]) {
            targetSpeed = player.stats[7];
        }
        if (direction >= 0) {
            player.setDirection(direction);
            player.speed = targetSpeed;
            player.velX += Ship.dirVector[player.state[1] * 2] * (player.speed / speedDivisor) / 3;
            player.velY += Ship.dirVector[player.state[1] * 2 + 1] * (player.speed / speedDivisor) / 3;
        }
        // Multiplying before dividing keeps precision. Velocity decays to three quarters each
        // tick, e.g. 100 becomes 75.
        player.velX *= 3;
        player.velY *= 3;
        player.velX /= 4;
        player.velY /= 4;
        inputDx = (player.velX >> 8) * 10 / 16;
        inputDy = (player.velY >> 8) * 10 / 16;
        if (reloading && player.charge > reloadCharge) {
            reloading = false;
            // gaugeStep 0 ends the level, a positive value spends one retry, and a negative value
            // ends the boost with no cost.
            if (gaugeStep == 0) {
                abortScript();
            } else if (gaugeStep > 0) {
                gaugeStep--;
                gaugeValue = gaugeScale;
            }
            dirtyFlags |= 4;
        }
    }

    static final void drawCrosshair() {
        backBuffer.setColor(0xff0000);
        invalidateRegion(bufferWidth / 2, bufferHeight / 2, bufferWidth / 2, bufferHeight / 2);
        backBuffer.drawLine(bufferWidth / 2, bufferHeight / 2, bufferWidth / 2, bufferHeight / 2);
    }

    static final void detectTarget(Ship hit) {
        backBufferImage.getRGB(pixelBuffer, 0, 1, bufferWidth / 2, bufferWidth / 2, 1, 1);
        int redColor = backBuffer.getDisplayColor(0xff0000);
        int greyColor = backBuffer.getDisplayColor(0x646464);
        int pixelColor = pixelBuffer[0] & 0xffffff;
        // A pixel still in crosshair red means nothing covered the centre. Grey 0x646464 is
        // ignored, and anything else marks hit as hovered.
        if (pixelColor != redColor) {
            if (pixelColor == greyColor) {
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

  private static final void updateActors() {
    policeInView = false;
    // Each call costs 80. After a reset to 300, the release pass runs on the fourth call (220,
    // 140, 60, -20).
    cooldown = cooldown - 80;
    eliteCounts[0] = 0;
    eliteCounts[1] = 0;
    for (int list = 0; list < 5; list++) {
      Ship actor = actorLists[list], next;
      while (actor != null) {
        // next is read before update and release, because removeUnit unlinks the actor and
        // pushes it back onto the free pool.
        next = actor.next;
        actor.update();
        if ((actor.flags & 32) != 0) {
          if (actor.state[0] != 5 && actor.state[0] != 3 && !arrested && !playerDead) {
            eliteCounts[actor.state[0] == 8 ? 0 : 1]++;
            if (isOnScreen(actor)) policeInView = true;
          }
        }
        if (actor.state[9] != 0) randomRange(actor.state[10], actor.state[9]);

        if (cooldown <= 0) {
          if (actor.state[0] != 0) {
            if (actor.stats[1] <= 0 || actor.stats[0] > 0) {
              if ((actor.flags & 2048) == 0 && actor.state[6] != 2
                  && actor.state[6] != 3 && (actor.flags & 8388608) == 0) {
                if (actor.spawnId == -1) {
                  int dist;
                  if (sniperView) {
                    // Coordinates are 8.8 fixed point. In the locked view, distance is measured
                    // from the corner origin plus (195, 156) pixels, and dx and dy are in whole
                    // pixels.
                    int dx = (actor.posX - (cameraFixedX + 195 * 256)) >> 8,
                        dy = (actor.posY - (cameraFixedY + 156 * 256)) >> 8;
                    dist = dx * dx + dy * dy;
                  } else {
                    dist = player.distanceTo(actor);
                  }
                  if (dist > despawnDistances[list]) removeUnit(list, actor);
                } else {
                  // The upper 16 bits of spawnId hold a corner cell id. The actor is dropped once
                  // that cell is none of the four current cornerSectors.
                  int cornerId = actor.spawnId >> 16, found = 0;
                  for (int k = 0; found == 0 && k < 4; ++k)
                    if (cornerSectors[k] == cornerId) found = 1;
                  if (found == 0) removeUnit(list, actor);
                }
              }
            }
          }
        }
        actor = next;
      }
    }
    // The reset happens after all five lists, so every list gets the same release pass in a given
    // frame.
    if (cooldown <= 0) cooldown = 300;
  }

  private static final void drawBackSprites(final int cellType, final int dx,
      final int dy) {
    if (spawnPoints != null && spawnPoints[cellType] != null) {
      short[] entries = spawnPoints[cellType];
      // Each background entry is 5 shorts: x, y, sprite id, flag bits, and one more. Only entries
      // with flag bit 2 are drawn here.
      for (int k = 0; k < entries.length; k += 5) {
        int worldX = entries[k + 0] + dx, worldY = entries[k + 1] + dy;
        if (!isOnScreen(worldX, worldY)) continue;

        if ((entries[k + 3] & 2) == 0) continue;

        int screenX = worldX + viewOffsetX, screenY = worldY + viewOffsetY;

        sprites[13].paintSequence(gfx, entries[k + 2], sprites[13].getFrameAtTime(
            entries[k + 2], frameCounter), screenX, screenY, 0, 0, 0);
      }
    }
  
    if (shortTables != null && shortTables[cellType] != null) {
      short[] entries = shortTables[cellType];
      for (int k = 0; k < entries.length; k += 3) {
        int worldX = entries[k + 0] + dx, worldY = entries[k + 1] + dy;
        if (!isOnScreen(worldX, worldY)) continue;

        int screenX = worldX + viewOffsetX, screenY = worldY + viewOffsetY;

        // Each flag kind owns two frames starting at 3. Kind 2 gives frame 7, or 8 when blinkOn
        // equals "kind is even".
        int frame = 3 + entries[k + 2] * 2;
        if (Ship.blinkOn == ((entries[k + 2] & 1) == 0)) ++frame;
        sprites[13].paintFrame(gfx, frame, screenX, screenY, 0);
      }
    }
  }

  private static final void drawFrontSprites(final int cellType, final int tileIndex, final int dx,
      final int dy) {
    if (spawnPoints != null && spawnPoints[cellType] != null) {
      short[] entries = spawnPoints[cellType];
      for (int k = 0; k < entries.length; k += 5) {
        int worldX = entries[k + 0] + dx, worldY = entries[k + 1] + dy;

        // This is the camera box of 132 x 162 pixels with a 25 pixel margin on each side.
        if (worldX - 25 <= cameraBaseX + 132 && worldY - 25 <= cameraBaseY + 150 + 12
                && worldX + 25 >= cameraBaseX && worldY + 25 >= cameraBaseY) {
          // Flag bits 3 to 10 hold a tile index plus one. Zero means the entry is drawn on
          // every tile of this type, otherwise only on tile tileIndex.
          if ((entries[k + 3] >> 3 & 0xff) != 0
              && ((entries[k + 3] >> 3) & 0xff) != tileIndex + 1)
            continue;

          // Bit 4 selects this foreground pass, and bit 2 selects the background pass.
          if ((entries[k + 3] & 4) == 0) continue;

          if (entries[k + 2] == 9 || entries[k + 2] == 12) continue;

          int screenX = worldX + viewOffsetX, screenY = worldY + viewOffsetY;

          sprites[13].paintSequence(gfx, entries[k + 2], sprites[13].getFrameAtTime(
              entries[k + 2], frameCounter), screenX, screenY, 0, 0, 0);
        }
      }
    }
  }

  private static final void drawDebugRects() {
    if (raceMode) return;

    int[] rects;
    if (cellLinks == null || (rects = cellLinks[playerArea]) == null) return;
    for (int k = 0; k < rects.length; k += 5) {
      // The counter in slot 3 advances on every call, even for rectangles that are off screen.
      ++rects[k + 3];
      // Slot 4 packs width in the low 16 bits and height in the high bits. 0x00200010 gives w 16
      // and h 32.
      int x = rects[k + 0], y = rects[k + 1], w = (rects[k + 4]) & 0xffff;
      int h = (rects[k + 4]) >>> 16;
      int screenX = x + viewOffsetX, screenY = y + viewOffsetY;
      if (!(screenX > 132 || screenX + w < 0 || screenY > 150 + 12
          || screenY + h < 12)) {
        gfx.setColor(0xff0000);
        gfx.drawRect(screenX, screenY, w, h);
      }
    }
  }
    
  // ----------------------------------
  // < 객체 풀링 관련 >
  // ----------------------------------

  static final void initActorPool() {
    for (int i = 0; i < 128; ++i) actorPool[i] = new Ship();
    for (int k = 0; k < 5; ++k) unitCounts[k] = 0;
    // actorPool is used as a stack, and poolSize is the index one past its top.
    poolSize = 128;
  }

  static final void releaseActors() {
    for (int list = 0; list < 5; ++list) {
      Ship actor = actorLists[list], next;
      while (actor != null) {
        next = actor.next;
        removeUnit(list, actor);
        actor = next;
      }
      actorLists[list] = null;
    }
  }

  static final Ship allocActor(final int list) {
    // When all 128 actors are in use, this returns null and changes no count.
    if (poolSize <= 0) return null;

    --poolSize;
    ++unitCounts[list];
    Ship actor = actorPool[poolSize];
    actorPool[poolSize] = null;

    // New actors are pushed at the head, so each list runs from newest to oldest.
    actor.next = actorLists[list];
    actorLists[list] = actor;
    if (actor.next != null) actor.next.prev = actor;
    return actor;
  }

  static final void moveToList(final int fromList, final Ship actor,
      final int toList) {
    // Precondition: actor must be linked in fromList. A non-head actor must have a non-null prev.
    if (actor == actorLists[fromList]) {
      actorLists[fromList] = actor.next;
      if (actorLists[fromList] != null) actorLists[fromList].prev = null;
    } else {
      actor.prev.next = actor.next;
      if (actor.next != null) actor.next.prev = actor.prev;
    }
    --unitCounts[fromList];
    ++unitCounts[toList];
    actor.next = actorLists[toList];
    actor.prev = null;
    actorLists[toList] = actor;
    if (actor.next != null) actor.next.prev = actor;
  }
}
