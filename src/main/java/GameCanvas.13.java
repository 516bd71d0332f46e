/*
 * Handles the end of missions and the camera's target box for the game canvas. finishScript and
 * abortScript each end the current mission only while missionResult is 0. finishScript also stores
 * the mission's state in the packed missionStates bits and runs its finish script of opcodes. Both
 * then set timer to 5000 and call resetScene, which clears marked actors, restores spawn limits
 * and leaves sniper view. setTargetCell and startMove copy the current target box into the prev
 * fields and zero moveProgress before writing a new box: setTargetCell takes it from tile item
 * points, startMove from the race route.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields, which the static methods below read and write directly.
 */
public final class Game extends Canvas implements Runnable {
    static int speedDivisor = 100;
    static int[] soldierSpeeds;
    /**
     * Static fields initialise in text order, so speedDivisor is already 100 here: 65536 / 200 =
     * 327 after integer division.
     */
    static final int STEP_SIZE = 65536 / (speedDivisor * 2);
    static byte[] wantedGains;
    static byte[] rankWeights;
    static byte[] elitePercents;
    static byte[] eliteDelays;
    public static int[] despawnDistances;
    static byte[] tileData2;
    static short[] playerSpreads;
    static short[] weaponDamage;
    static short[] enemySpreads;
    static short[] triggerData;
    static short[] animFlags;
    static byte[] cashThresholds;
    static int[] upgradeCosts;
    public static short textCount;
    static byte[] textBytes;
    static short[] textOffsets;
    static int loadedTextBank;
    static boolean firstRun = true;
    static int volumeLevel;
    static int previousState;
    static int returnState;
    static byte screenState;
    static Graphics gfx = null;
    static byte[] keyStates;
    static long frameCounter = 0L;
    static short[][] itemPoints;
    static byte[][] cellLayers;
    static byte[][] roomTiles;
    static byte[] levelConfig;
    static final String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
    static Animation[] sprites = new Animation[25];
    static int moveCount;
    static int transitionTicks = 0;
    public static Graphics pendingGraphics;
    static boolean abortSoundPending = false;
    static Ship player = null;
    static byte levelId;
    static byte pendingAction;
    static byte spawnRoom;
    static int wantedLevel;
    private static int wantedPoints;
    static boolean reloading;
    static int playerArea;
    static Animation font;
    public static int dirtyFlags;
    static boolean hasCheckpoint;
    static short[][] finishScripts;
    /**
     * -1 means no mission; finishScript indexes finishScripts with this value, so it must be 0 or
     * more when finishScript runs.
     */
    static int activeMission = -1;
    static int targetAreaX;
    static int targetAreaY;
    static int targetAreaWidth;
    static int targetAreaHeight;
    static int targetArrowDirection;
    static int prevTargetX;
    static int prevTargetY;
    static int prevTargetWidth;
    static int prevTargetHeight;
    static boolean scenePlaying;
    static boolean raceMode;
    static boolean sniperView;
    static int raceRoute;
    static byte routeOffset;
    static int timer;
    static int barProgress;
    static int moveProgress;
    static Ship targetActor;
    static int nextActorId;
    static final Ship[] escorts = new Ship[3];
    public static byte[] escortHealth = new byte[3];
    static String hintText;
    static String lastDialogText;
    static int hintLine;
    static String bubbleText = "";
    static int answerScript;
    /**
     * 0 means no mission has ended. abortScript sets -1; finishScript sets 1, or the argument of
     * an opcode 0.
     */
    static int missionResult;
    static int missionSet;
    // two bits of state per mission
    private static final byte[] missionStates = new byte[15];
    /**
     * Opcode 5 sets an entry here to 1, so its argument must be 0 to 3.
     */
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
    /**
     * Each slot heads a list linked through Ship.next; resetScene walks only the first four.
     */
    static final Ship[] actorLists = new Ship[5];
    public static int maxSoldiers;
    public static int maxVehicles;
    private static int elitePercent;
    static byte[] mapBlocks;
    private static Image backBufferImage;
    static Graphics backBuffer;
    static int lastCameraX;
    static int lastCameraY;
    static int cameraBaseX;
    static int cameraBaseY;
    static int cameraFixedX;
    static int cameraFixedY;

    /**
     * Works only while missionResult is 0, so a second call before a reset does nothing.
     */
    private static final void finishScript() {
        if (missionResult == 0) {
            // The script is read here because activeMission is set to -1 further down.
            short[] script = finishScripts[activeMission];
            if (activeMission == answerScript && answerScript != 0) {
                // State is packed two bits per entry, four entries per byte, with 30 entries per
                // level. Example: missionSet 1, entry 1 gives missionFlag 31, byte 7, shift 6; the
                // mask clears both bits before 2 is OR-ed in.
                int missionFlag = 1 + missionSet * 30;
                int byteIndex = missionFlag / 4;
                missionStates[byteIndex] &= ~(3 << missionFlag % 4 * 2);
                missionStates[byteIndex] |= 2 << missionFlag % 4 * 2;
            }
            // The 15 bytes hold 60 two-bit entries, so activeMission + missionSet * 30 must stay
            // below 60. Example: activeMission 5, missionSet 0 gives byte 1, shift 2.
            int missionFlag = activeMission + missionSet * 30;
            int byteIndex = missionFlag / 4;
            missionStates[byteIndex] &= ~(3 << missionFlag % 4 * 2);
            missionStates[byteIndex] |= 2 << missionFlag % 4 * 2;
            // missionResult is set non-zero before the opcodes run, so neither finishScript nor
            // abortScript can start again until it returns to 0. Opcode 0 may leave it at its
            // argument.
            missionResult = 1;
            playSound(1);
            // byteIndex is 0 only when missionFlag is below 4, so with activeMission 0 this holds
            // only for missionSet 0. Each level's record in levelConfig is 11 bytes, with the
            // column at +5 and the row at +6.
            if (activeMission == 0 && byteIndex == 0) {
                pendingAction = levelConfig[levelId * 11 + 6];
                spawnRoom = levelConfig[levelId * 11 + 5];
            }
            // activeMission is cleared before the opcodes run, so nothing they call sees the
            // finished mission as active.
            activeMission = -1;
            lastDialogText = "";
            short step;
            // each entry: length, opcode, arguments
            for (int pos = 0; pos < script.length; pos += step) {
                step = script[pos];
                pos++;
                switch (script[pos]) {
                    case 0:
                        // The argument goes both to applyOutcome as outcome 6 and into
                        // missionResult.
                        applyOutcome(6, script[pos + 1]);
                        missionResult = script[pos + 1];
                        break;
                    case 2:
                        applyOutcome(script[pos + 1], 1);
                        break;
                    case 3:
                        {
                            // Writes value 1 into the flag's two-bit entry, where the mission end
                            // itself writes 2.
                            short flag = script[pos + 1];
                            missionStates[flag / 4] &= ~(3 << flag % 4 * 2);
                            missionStates[flag / 4] |= 1 << flag % 4 * 2;
                            break;
                        }
                    case 4:
                        {
                            short flag = script[pos + 1];
                            // Sets the entry back to 0.
                            missionStates[flag / 4] &= ~(3 << flag % 4 * 2);
                            break;
                        }
                    case 5:
                        triggerFlags[script[pos + 1]] = 1;
                        // Units are spawned for the player's current area and tile right after the
                        // flag is set.
                        spawnPlacedUnits(playerArea, tileIndexAt(player.x, player.y));
                        break;
                    case 6:
                        // Clears the wanted level and sets dirty bit 0x10.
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
     * Unlike finishScript, this leaves missionStates and activeMission as they are, and it only
     * queues the sound through abortSoundPending instead of playing it.
     */
    static final void abortScript() {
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
     * Shared by both mission-ending paths. It clears the per-mission marks, limits and sniper
     * view.
     */
    private static final void resetScene() {
        // Actors with bit 0x800 set lose the bit, and their markerId is reset to -1.
        for (int list = 0; list < 4; list++) {
            for (Ship actor = actorLists[list]; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0) {
                    actor.flags &= ~0x800;
                    actor.markerId = -1;
                }
            }
        }
        targetActor = null;
        barProgress = -1;
        scenePlaying = false;
        moveCount = 0;
        // In race mode the soldier and vehicle limits and elitePercent stay as they are.
        if (!raceMode) {
            maxSoldiers = 6;
            maxVehicles = 3;
            // wantedLevel must be a valid index into elitePercents.
            elitePercent = elitePercents[wantedLevel];
        }
        if (sniperView) {
            // sniperView must be cleared first because setupView branches on it. Only the unlocked
            // branch restores the normal clip and graphics.
            sniperView = false;
            // After leaving sniper view, the camera is placed relative to the player, and vehicles
            // that overlap the player are removed.
            setupView(0, 0, 0, 0, 0, 0, 0, 0);
            setCameraPosition(player.x - 16640, player.y - 13312);
            removeOverlappingVehicles(player);
        }
        // Sets all eight low dirty bits at once.
        dirtyFlags = 255;
    }

    /**
     * Reads the new target box from the frame-th point of the tile's item row.
     */
    private static final void setTargetCell(int tileIdx, int frame) {
        // The old target is kept and moveProgress restarts so the camera can move from it.
        prevTargetX = targetAreaX;
        prevTargetY = targetAreaY;
        prevTargetWidth = targetAreaWidth;
        prevTargetHeight = targetAreaHeight;
        moveProgress = 0;
        targetAreaX = getTilePointX(tileIdx, frame);
        targetAreaY = getTilePointY(tileIdx, frame);
        targetAreaWidth = getTileWidth(tileIdx, frame);
        targetAreaHeight = getTileHeight(tileIdx, frame);
        // Each frame holds four shorts: x offset, y offset, packed sprite id and flag bits, and
        // mode. The low 5 bits of mapBlocks[tileIdx] pick one of 32 rows.
        targetArrowDirection = itemPoints[mapBlocks[tileIdx] & 0x1f][frame * 4 + 3] & 0xff;
        // 255 means no direction. Other values are multiplied by 4 to match startMove's 0, 4, 8
        // and 12 scale; for example, 3 becomes 12.
        if (targetArrowDirection != 255 && targetArrowDirection != -1) {
            targetArrowDirection <<= 2;
        }
    }

    /**
     * Aims a fixed 40 by 40 target box at the race route entry at routeOffset. Route entries are
     * three bytes each, with the column at +1 and the row at +2.
     */
    private static final void startMove() {
        prevTargetX = targetAreaX;
        prevTargetY = targetAreaY;
        prevTargetWidth = targetAreaWidth;
        prevTargetHeight = targetAreaHeight;
        moveProgress = 0;
        targetAreaWidth = 40;
        targetAreaHeight = 40;
        byte row = cellLayers[raceRoute][routeOffset + 2];
        byte col = cellLayers[raceRoute][routeOffset + 1];
        // The same 5120 offset is applied to the next cell below, so both positions are compared
        // on equal terms.
        targetAreaX = Ship.cellToX(row, col) - 5120;
        targetAreaY = Ship.cellToY(row, col) - 5120;
        // -1 stays when the current entry is the last one on the route.
        targetArrowDirection = -1;
        if (routeOffset + 3 < cellLayers[raceRoute].length) {
            byte nextRow = cellLayers[raceRoute][routeOffset + 3 + 2];
            byte nextCol = cellLayers[raceRoute][routeOffset + 3 + 1];
            // dx and dy are the signs of the step to the next entry. A horizontal step takes
            // priority: when the next cell is both right and below, the result is 0, not 12.
            int dx = Ship.cellToX(nextRow, nextCol) - 5120 - targetAreaX > 0 ? 1 : (Ship.cellToX(nextRow, nextCol) - 5120 - targetAreaX == 0 ? 0 : -1);
            int dy = Ship.cellToY(nextRow, nextCol) - 5120 - targetAreaY > 0 ? 1 : (Ship.cellToY(nextRow, nextCol) - 5120 - targetAreaY == 0 ? 0 : -1);
            if (dx == 1) {
                targetArrowDirection = 0;
            } else if (dx == -1) {
                targetArrowDirection = 8;
            } else if (dy == -1) {
                targetArrowDirection = 4;
            } else if (dy == 1) {
                targetArrowDirection = 12;
            }
        }
    }

    /**
     * Adds the frame's x offset to the tile's pixel x, shifting both left by 8. Example: offset 3
     * and tile x 32 give (3 << 8) + (32 << 8) = 8960.
     */
    static final int getTilePointX(int tileIdx, int frame) {
        return (itemPoints[mapBlocks[tileIdx] & 0x1f][frame * 4] << 8) + (tileXToPixel(tileIdx) << 8);
    }

}
