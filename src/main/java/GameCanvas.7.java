import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static. Positions are fixed point with 8 fraction bits, so >> 8 gives pixels
 * and << 8 turns pixels back.
 */
public final class Game extends Canvas implements Runnable {
    static int speedDivisor = 100;
    /**
     * Reaching baseScale through a null cast is legal because the field is static, so no
     * NullPointerException is thrown. Static fields initialize in textual order, so baseScale is
     * already 100 here and the value is 65536 / 200 = 327, with the fraction dropped.
     */
    static final int STEP_SIZE = 65536 / (((Game)null).speedDivisor * 2);
    static byte[] extraData;
    static int[] cellIndex;
    static byte[] tileData;
    static byte[] levelData2;
    static byte[] cellKinds;
    static byte[] mapBytes;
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
    public static short coins;
    static byte[] soundFlags;
    static short[] shortValues;
    static int cameraFrame;
    static Graphics gfx = null;
    static byte[] keyStates;
    static int selectedKey;
    static long frameTime;
    static long frameTick2 = 0L;
    static Image[] bannerImages;
    static Image[] buttonImages;
    static Image[] selectImages;
    static String[] appProperties;
    static byte[] enabledEntries;
    static byte enabledCount;
    static byte[] enabledSubEntries;
    static byte enabledSubCount;
    static byte[] enabledExtraEntries;
    static int[][] cellLinks;
    static short[][] pathNodes;
    static short[][] spawnPoints;
    static short[][] spawnTypes;
    static short[][] doorTargets;
    static short[][] itemPoints;
    static byte[] levelConfig;
    static boolean optionFlag;
    static Animation[] sprites = new Animation[25];
    static int moveCount;
    static int levelTicks;
    static int animCounter;
    static boolean nightPeak = false;
    static Ship player = null;
    static byte difficulty2;
    static byte pendingAction;
    static byte spawnRoom;
    static byte pendingSpawn;
    static final int[] bestScores = new int[6];
    static short playerHealth;
    static Ship trackedShip;
    static Ship followedShip;
    static Ship pickedShip;
    static final Ship emptyTile = new Ship();
    static int hitIndex;
    static int lastEvent;
    static int hitCount;
    private static int comboCount;
    private static int bestTime;
    static int score;
    static byte levelCap;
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
    public static final int[] cornerOffsets = new int[]{0, 0, 130, 0, 0, 104, 130, 104};
    static final int[] cellIds = new int[4];
    static final int[] slotIds = new int[4];
    static final int[] cellCoords = new int[4];
    static int cameraX;
    static int cameraY;
    static final byte[] buttonMap = new byte[15];
    static Animation font;
    public static int dirtyFlags;
    private static int idleTimer;
    static final short[] emptyRange = new short[14];
    static int activeSlot2 = -1;
    static int tutorialStep;
    static int cameraTargetX;
    static int cameraTargetY;
    static int frameWidth;
    static int frameHeight;
    static boolean bonusUnlocked;
    static boolean battleMode;
    static boolean hideOption;
    static int timer;
    static Ship escortShip;
    static String hintText;
    static int bonus;
    private static final byte[] bitmap = new byte[15];
    private static int startDelay;
    static int pixelTileWidth;
    static int pixelTileHeight;
    static byte[] indexTable1;
    static int mapPixelWidth;
    static int mapHeight;
    static int cameraBaseX;
    static int cameraBaseY;

    public static final void reloadWeapons() {
        // refill an empty slot from its stock, taking one off the stock count
        for (int i = 2; i < 6; ++i) {
            int n;
            int n2 = bestScores[i];
            if ((n = n2 & 65535) != 0 || (n2 & -65536) == 0) continue;
            // Only slots 2 to 5, and only when the current amount is 0 and stock remains: (2 <<
            // 16) | 0 with base 20 becomes (1 << 16) | 20.
            Game.bestScores[i] = (n2 & -65536) - 65536 + mapBytes[i];
        }
    }
}
