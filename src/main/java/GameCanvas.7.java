/*
 * Keeps the game's shared state in static fields of one Canvas subclass: tables of byte, short and
 * int data, per-level map and spawn arrays, player and mission values, shop state and image
 * arrays. Most table fields start as null and must be assigned before any code indexes them. The
 * one method here, reloadWeapons, reads clipSizes and rewrites weaponAmmo in place.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    /**
     * Not final, so it can be changed later, but STEP_SIZE is computed once during class
     * initialization and keeps the value derived from 100.
     */
    static int speedDivisor = 100;
    /**
     * Static fields initialize in textual order, so speedDivisor is already 100 here and the value
     * is 65536 / 200 = 327, with the fraction dropped.
     */
    static final int STEP_SIZE = 65536 / (speedDivisor * 2);
    static byte[] wantedGains;
    static int[] wantedThresholds;
    static byte[] rankWeights;
    static byte[] elitePercents;
    static byte[] eliteDelays;
    static byte[] clipSizes;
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
    public static short textCount;
    static byte[] textBytes;
    static short[] textOffsets;
    static int stateStep;
    static Graphics gfx = null;
    static byte[] keyStates;
    static int selectedKey;
    static long frameTime;
    static long frameCounter = 0L;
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
    static short[][] entryPoints;
    static short[][] spawnPoints;
    static short[][] spawnTypes;
    static short[][] soldierSpawnPoints;
    static short[][] itemPoints;
    static byte[] levelConfig;
    static boolean policeInView;
    static Animation[] sprites = new Animation[25];
    static int moveCount;
    static int levelTicks;
    static int animCounter;
    static boolean nightPeak = false;
    static Ship player = null;
    static byte currentChapter;
    static byte pendingAction;
    static byte spawnRoom;
    static byte pendingSpawn;
    /**
     * Each of the six ints packs two 16-bit halves: the upper half is the stock count that
     * reloadWeapons decrements, and the lower half is the current amount it tests for zero.
     */
    static final int[] weaponAmmo = new int[6];
    static short playerHealth;
    static Ship trackedShip;
    static Ship followedShip;
    static Ship pickedShip;
    static final Ship aimCursor = new Ship();
    static int hitIndex;
    static int shopTab;
    static int wantedLevel;
    private static int wantedPoints;
    private static int wantedTimer;
    static int money;
    static byte levelCap;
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
     * Eight values read as four x,y pairs, matching the four entries of the corner arrays below:
     * (0,0), (130,0), (0,104) and (130,104).
     */
    public static final int[] cornerOffsets = new int[]{0, 0, 130, 0, 0, 104, 130, 104};
    static final int[] cornerAreas = new int[4];
    static final int[] previousCornerSectors = new int[4];
    static final int[] cornerSectors = new int[4];
    static int playerTileX;
    static int playerTileY;
    static final byte[] buttonMap = new byte[15];
    static Animation font;
    public static int dirtyFlags;
    private static int shopStep;
    static final short[] heldGoods = new short[14];
    static int activeMission = -1;
    static int scriptOpcode;
    static int targetAreaX;
    static int targetAreaY;
    static int targetAreaWidth;
    static int targetAreaHeight;
    static boolean scenePlaying;
    static boolean raceMode;
    static boolean sniperView;
    static int timer;
    static Ship targetActor;
    static String hintText;
    static int missionResult;
    private static final byte[] missionStates = new byte[15];
    private static int elitePercent;
    static int pixelTileWidth;
    static int pixelTileHeight;
    static byte[] mapBlocks;
    static int mapPixelWidth;
    static int mapHeight;
    static int cameraBaseX;
    static int cameraBaseY;

    /**
     * Changes only weaponAmmo and leaves slots 0 and 1 untouched. Each slot is refilled at most
     * once per call. clipSizes must be assigned, with an entry for every slot that gets refilled,
     * or indexing it throws.
     */
    public static final void reloadWeapons() {
        // refill an empty slot from its stock, taking one off the stock count
        for (int i = 2; i < 6; ++i) {
            int ammo = weaponAmmo[i];
            // The mask -65536 keeps only the upper half, so a slot that still holds any current
            // amount, or has a stock of zero, is left unchanged.
            if ((ammo & 65535) != 0 || (ammo & -65536) == 0) continue;
            // Only slots 2 to 5, and only when the current amount is 0 and stock remains: (2 <<
            // 16) | 0 with clipSizes[i] 20 becomes (1 << 16) | 20.
            weaponAmmo[i] = (ammo & -65536) - 65536 + clipSizes[i];
        }
    }
}
