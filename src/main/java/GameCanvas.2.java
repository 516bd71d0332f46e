/*
 * Runs the game's screens as a static state machine: each update method draws into the shared
 * Graphics gfx, reads negative entries of keyStates as presses, and moves on through setState,
 * setStateNoReset and the shared counters stateStep and screenState. runMenuLoadingStep loads
 * resources one stateStep per call, fills the static tables from packed resources, and then hands
 * off to state 3 or to state 13 or 5. The pause menu, sound prompt, mission text and map screen
 * each use stateStep as a cursor or phase and screenState as the sub-screen. Because nearly all
 * state is static, the constructor, hideNotify and showNotify set or repair it around start-up and
 * suspends, deciding which sound resumes and what gets redrawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] soldierSpeeds;
    /**
     * 65536 is one unit in 16.16 fixed point, split into 2 * speedDivisor steps; with a
     * speedDivisor of 4 the step is 8192.
     */
    static final int STEP_SIZE = 65536 / (GameCanvas.speedDivisor * 2);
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
    static int volumeLevel;
    static int gameState;
    static int previousState;
    static int returnState;
    static byte screenState;
    static int stateStep;
    static boolean gameCompleted = false;
    static String statusText;
    private static Image logoImage;
    private static Sprite menuSprite;
    private static Image menuBackground;
    private static int pageIndex;
    static int offsetX;
    static int offsetY;
    static byte vibrationEnabled = 0;
    private static String errorMessage;
    /**
     * Holds one entry for each state from 0 to 15. Entries 3 to 5, 7 to 11 and 13 to 15 are true.
     */
    static final boolean[] THROTTLED_STATES = {false, false, false, true, true, true, false, true, true, true, true, true, false, true,
            true, true};
    /**
     * Only entry 7 holds a state, 9. Every other entry is -1, meaning no target.
     */
    static final int[] IDLE_TARGET_STATES = {-1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    static int throttleCounter = 0;
    static Graphics gfx = null;
    static byte[] keyStates;
    static byte[] keyState;
    static boolean suspended = false;
    static long lastInputTime = 0L;
    static long frameCounter = 0L;
    static GameLoop soundPlayer = null;
    static Thread soundThread = null;
    static boolean drawingMenu = false;
    /**
     * Built when the class loads, by upper-casing "no" in the default locale.
     */
    static final String NO_LABEL = new String("no").toUpperCase();
    public static boolean showNewBadge = true;
    static short[][] shapeTable;
    static byte[] gfxData;
    static byte[][] animData;
    static boolean[] activeFlags;
    static byte[][] altEnable;
    static short[][] frameSets;
    static int backgroundColor;
    static int moveCount;
    public static boolean showSplash = false;
    public static boolean renderOnly = false;
    public static boolean pauseRequested = false;
    static Actor player = null;
    static byte currentChapter;
    static boolean arrested;
    static boolean playerDead;
    static boolean inCutscene;
    static boolean dialogOpen;
    static byte controlMode = 1;
    private static long lastTurnTime;
    /**
     * Holds fifteen slots. The constructor sets every slot to -1 and then fills eight of them with
     * the even values 0 to 14.
     */
    static final byte[] buttonMap = new byte[15];
    static Sprite fontSprite;
    static Sprite font;
    public static int dirtyFlags;
    static short[] topPanelRects;
    static int[] topPanelColors;
    static short[] bottomPanelRects;
    static int[] bottomPanelColors;
    static short[] dialogData;
    static short[][] columnBounds;
    /**
     * -1 means no mission. updateMissionText draws the mission title frame only when this is 0 or
     * more.
     */
    static int activeMission = -1;
    static boolean scenePlaying;
    static boolean raceMode;
    static boolean sniperView;
    static int timer;
    static String hintText;
    static String lastDialogText;
    static String questionText = "";
    static int missionResult;
    static byte[] imageData;
    static byte[] pixelData;
    static int tileWidth;
    static int tileHeight;
    static int tileArea;
    static int mapColumns;
    static int mapRows;
    static Graphics backBuffer;
    static int lastCameraX;
    static int lastCameraY;
    /**
     * updateMapScreen sets this to 22 while the map loads and copies it into renderMode once every
     * tile is drawn. Leaving the map sets it back to 1.
     */
    static int renderModeNext = 1;
    static int renderMode = 1;
    static int[] palette;
    /**
     * An 8.8 fixed-point scale where 256 means 1:1. updateMapScreen caps both axes at 256, so the
     * map is only ever shrunk.
     */
    static int scaleX;
    static int scaleY;
    static int cameraFixedX;
    static int cameraFixedY;

    // Loads resources one step per call and advances the progress bar.
    private static final void runMenuLoadingStep() {
        if (stateStep == 0) {
            font = null;
            buildBackBuffer();
            renderModeNext = 1;
            invalidateCamera();
            // The back buffer is cleared to black only when previousState is below 2. On later
            // loads the old picture stays under the progress bar.
            if (previousState < 2) {
                backBuffer.setColor(0);
                backBuffer.setClip(0, 0, 130, 130);
                invalidateRegion(0, 0, 150, 130);
                backBuffer.fillRect(0, 0, 130, 130);
            }
            backgroundColor = 0;
        } else if (stateStep == 1) {
            // Actor.frameData also serves as the loaded flag, so the tables from "/e" are parsed
            // once per run and kept in static fields.
            if (Actor.frameData == null) {
                openResource("/e");
                // The tables below are picked by fixed position: the short matrix needs at least
                // 29 rows, the int matrix 8 and the byte matrix 17. Changing the resource layout
                // means changing every index here.
                byte[][] bytes = readByteMatrix(0);
                short[][] shorts = readShortMatrix(1);
                int[][] ints = readIntMatrix(2);
                closeResource();
                Actor.frameData = shorts[0];
                Actor.moduleData = shorts[1];
                weaponDamage = shorts[2];
                enemySpreads = shorts[3];
                triggerData = shorts[4];
                animTimes = shorts[5];
                animData2 = shorts[6];
                reloadTimes = shorts[7];
                hitBoxes = shorts[8];
                playerSpreads = shorts[9];
                topPanelRects = shorts[10];
                bottomPanelRects = shorts[11];
                for (int i = 0; i < bottomPanelRects.length / 4; i++) {
                    // bottomPanelRects holds groups of four shorts, and the second value of each
                    // group is reduced by 30. This runs only while Actor.frameData is still null,
                    // so the change is applied once even when loading is repeated.
                    bottomPanelRects[i * 4 + 1] -= 30;
                }
                // Short rows 12 to 16 become the five frame sets, in that order.
                frameSets = new short[5][];
                for (int i = 0; i < 5; i++) {
                    frameSets[i] = shorts[12 + i];
                }
                actorIds = shorts[17];
                animIds = shorts[18];
                animFlags = shorts[19];
                dialogData = shorts[20];
                // Short rows 21 to 26 become the six column bound tables.
                columnBounds = new short[6][];
                for (int i = 0; i < 6; i++) {
                    columnBounds[i] = shorts[21 + i];
                }
                altPrices = shorts[27];
                menuData = shorts[28];
                soldierSpeeds = ints[0];
                wantedThresholds = ints[1];
                despawnDistances = ints[2];
                upgradeCosts = ints[3];
                palette = ints[4];
                topPanelColors = ints[5];
                bottomPanelColors = ints[6];
                Actor.animOffsets = ints[7];
                rankWeights = bytes[0];
                aggressionChances = bytes[1];
                tileData2 = bytes[2];
                clipSizes = bytes[3];
                bitmapData = bytes[4];
                costScales = bytes[5];
                tierThresholds = bytes[6];
                cashThresholds = bytes[7];
                gfxData = bytes[8];
                animData = new byte[2][];
                animData[0] = bytes[9];
                animData[1] = bytes[10];
                // Holds one flag for each entry of animData[0], all false at first.
                activeFlags = new boolean[animData[0].length];
                altEnable = new byte[2][];
                altEnable[0] = bytes[11];
                altEnable[1] = bytes[12];

                Actor.animFlags = bytes[13];

                wantedGains = bytes[14];
                eliteDelays = bytes[15];
                elitePercents = bytes[16];
            }
            // The text is reloaded on every pass, even when the tables above were already cached.
            loadText(2);
        } else if (stateStep == 4) {
            // Each call runs only the branch that matches stateStep, so the order of this chain
            // has no effect: step 4 still runs after steps 2 and 3. The logo is read only when
            // previousState is below 2, while the menu background is reloaded on every pass.
            if (previousState < 2) {
                openResource("/t");
                logoImage = readImage(0);
            }
            openResource("/b");
            menuBackground = readImage(0);
            closeResource();
        } else if (stateStep == 2) {
            openResource("/c");
            // The shared sprite data and the font sprite are built only when still null, so later
            // passes reuse them.
            if (Sprite.sharedData == null) {
                Sprite.sharedData = readEntry(3);
            }
            if (fontSprite == null) {
                byte[] bytes = readEntry(1);
                fontSprite = new Sprite();
                fontSprite.load(bytes, 0);
                fontSprite.buildFrames(0, 0, -1, -1);
                fontSprite.buildFrames(1, 0, -1, -1);
                fontSprite.buildFrames(2, 0, -1, -1);
                // Raw data is released only after all three frame sets are built.
                fontSprite.releaseData();
                fontSprite.selectSet(0);
            }
            closeResource();
        } else if (stateStep == 3) {
            openResource("/d");
            byte[] bytes = readEntry(2);
            // A new menu sprite is built on every pass and replaces the old one.
            menuSprite = new Sprite();
            menuSprite.load(bytes, 0);
            closeResource();
            menuSprite.buildFrames(0, 0, -1, -1);
            menuSprite.releaseData();
        } else if (stateStep != 5) {
            if (stateStep == 6) {
                loadSound(0);
                closeResource();
            }
        }
        int progress;
        // Progress is scaled to the 130 px bar. When previousState is 1, stateStep 3 gives 65.
        // Otherwise the bar starts partly filled: stateStep 0 gives (28 + 0) * 130 / 33 = 110, and
        // 5 gives 130.
        if (previousState == 1) {
            progress = stateStep * 130 / 6;
        } else {
            progress = (28 + stateStep) * 130 / 33;
        }
        drawProgressBar(progress);
        stateStep++;
        // Requests a collection after each step so arrays dropped by this step can be reclaimed
        // before the next step allocates.
        System.gc();
        // After step 6 the loader hands off. When previousState is below 2 it refreshes the link
        // count, goes to state 3 and sets stateStep to 1. Otherwise it saves and goes to state 13
        // if gameCompleted is set, otherwise to state 5.
        if (stateStep >= 7) {
            if (previousState < 2) {
                // When syncSaveData(false) returns false, showNewBadge is set to true.
                if (!syncSaveData(false)) {
                    showNewBadge = true;
                }
                refreshLinkCount();
                setState(3);
                stateStep = 1;
                return;
            }
            syncSaveData(true);
            if (gameCompleted)
                setState(13);
            else
                setState(5);
            // Sound 0 is started only when it is not already playing, so music that carries over
            // is not restarted.
            if (!isSoundPlaying(0)) {
                playSound(0);
            }
        }
    }

    /**
     * Draws the two-option sound prompt with stateStep as the cursor (0 or 1). The option frames
     * depend on the cursor: with stateStep 0 the rows at y 80 and 95 show frames 14 and 13, and
     * with 1 they show 12 and 15. Confirming stores volumeLevel, saves, starts sound 0 and moves
     * to state 4.
     */
    private static final void updateSoundPrompt() {
        gfx.setColor(0);
        gfx.setClip(0, 0, 130, 130);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 130, 130);
        fontSprite.paletteIndex = 0;
        fontSprite.drawFrame(gfx, 2, 65, 60, Graphics.HCENTER | Graphics.BOTTOM);
        gfx.setColor(16777215);
        gfx.drawLine(34, 65, 95, 65);
        // The highlighted option blinks, switching every 8 ticks on bit 3 of frameCounter.
        fontSprite.paletteIndex = stateStep == 0 && (frameCounter & 8L) == 0L ? 1 : 0;
        fontSprite.drawFrame(gfx, 14 - stateStep * 2, 65, 80, Graphics.HCENTER | Graphics.VCENTER);
        fontSprite.paletteIndex = stateStep == 1 && (frameCounter & 8L) == 0L ? 1 : 0;
        fontSprite.drawFrame(gfx, 13 + stateStep * 2, 65, 95, Graphics.HCENTER | Graphics.VCENTER);
        fontSprite.paletteIndex = 0;
        drawingMenu = true;
        drawSoftkeys(-1, -1, 28);
        drawingMenu = false;
        // With only two options, either direction key flips the cursor by XOR with 1.
        if (keyStates[3] < 0 || keyStates[9] < 0) {
            stateStep = stateStep ^ 1;
        }
        if (keyStates[6] < 0 || keyStates[14] < 0) {
            // Option 0 sets volumeLevel to 3 and option 1 sets it to 0.
            if (stateStep == 0) {
                volumeLevel = 3;
            } else {
                volumeLevel = 0;
            }
            syncSaveData(true);
            playSound(0);
            setState(4);
        }
    }

    /**
     * Fills the top 55 rows with a vertical gradient and the rest with a flat colour, then draws
     * the logo and a blinking prompt frame. Key 6 clears returnState and goes to state 5.
     */
    private static final void updateTitleScreen() {
        gfx.setClip(0, 0, 130, 130);
        for (int i = 0; i < 55; i++) {
            // The weight rises from 0 at row 0 to 54 * 255 / 55 = 250 at row 54. With weight 0
            // blendColors returns the second colour, so the top row is 15506044 and the bottom row
            // comes close to the first colour.
            gfx.setColor(blendColors(16765085, 15506044, i * 255 / 55));
            gfx.drawLine(0, i, 130, i);
        }
        gfx.setColor(16764315);
        gfx.fillRect(0, 55, 130, 75);
        gfx.drawImage(logoImage, 65, 0, Graphics.HCENTER | Graphics.TOP);
        fontSprite.paletteIndex = (frameCounter & 8L) == 0L ? 1 : 0;
        fontSprite.drawFrame(gfx, 3, 65, 97, Graphics.HCENTER | Graphics.TOP);
        if (keyStates[6] < 0) {
            returnState = -1;
            setState(5);
        }
    }

    /**
     * Mixes each 8-bit channel as (a * weight + b * (255 - weight)) / 255 and masks the result to
     * 8 bits. For example, a red of 200 and 100 with weight 128 gives (25600 + 12700) / 255 = 150.
     * Weight 255 returns colorA and 0 returns colorB.
     */
    public static final int blendColors(int colorA, int colorB, int weight) {
        return (((colorA >> 16 & 0xff) * weight + (colorB >> 16 & 0xff) * (255 - weight)) / 255 & 0xff) << 16
                | (((colorA >> 8 & 0xff) * weight + (colorB >> 8 & 0xff) * (255 - weight)) / 255 & 0xff) << 8
                | ((colorA & 0xff) * weight + (colorB & 0xff) * (255 - weight)) / 255 & 0xff;
    }

    /**
     * Runs the pause menu as sub-screens chosen by screenState: 0 sets things up, 1 is the main
     * list, 2 the options list, 5 carries out the chosen main item once, and 6 is a yes/no
     * confirm. stateStep is the cursor within each list, and renderOnly asks for the game frame to
     * be redrawn under the menu on the next call.
     */
    private static final void updatePauseMenu() {
        // While renderOnly is set, the game frame is redrawn once and then darkened with black
        // lines on every other row before the menu is drawn over it. The flag clears itself.
        if (renderOnly) {
            tick();
            gfx.setClip(0, 0, 130, 130);
            gfx.setColor(0);
            for (int i = 0; i < 130; i += 2) {
                gfx.drawLine(0, i, 130, i);
            }
            renderOnly = false;
        }
        // The panel and its six separator pairs, at y 31 to 96 in 13 px steps, are drawn for every
        // sub-screen except setup and the one-shot carry-out step.
        if (screenState != 0 && screenState != 5) {
            drawGradientBand(14, 18, 119, 109);
            for (int i = 1; i < 7; i++) {
                gfx.setColor(54, 20, 57);
                gfx.drawLine(14, 18 + i * 13, 118, 18 + i * 13);
                gfx.setColor(237, 155, 178);
                gfx.drawLine(14, 19 + i * 13, 118, 19 + i * 13);
            }
            gfx.setColor(0);
            gfx.fillRect(0, 116, 130, 14);
            drawSoftkeys(36, -1, 40);
        }
        switch (screenState) {
            case 0:
                // screenState 0 resets the cursor and opens the options list (2) when returnState
                // is 2, otherwise the main list (1).
                stateStep = 0;
                if (returnState == 2) {
                    screenState = 2;
                } else {
                    screenState = 1;
                }
                gfx.setClip(0, 0, 130, 130);
                gfx.setColor(0);
                // The strip from y 110 is blacked out only when hintText is not the "" literal,
                // and the setup call then returns without drawing a list.
                if (hintText != "") {
                    gfx.fillRect(0, 110, 130, 130);
                }
                for (int i = 0; i < 130; i += 2) {
                    gfx.drawLine(0, i, 130, i);
                }
                stopCurrentSound();
                return;

            case 1:
                int row = 0;
                // stateStep indexes items 0 to 6, not screen rows. Because hidden items are
                // skipped, the highlighted item can sit on a lower row than its index.
                for (int i = 0; i < 7; i++) {
                    if (i == stateStep) {
                        font.paletteIndex = 0;
                    } else {
                        font.paletteIndex = 1;
                    }
                    // Item 3 is hidden while lastDialogText is the "" literal, and item 1 while
                    // sniperView is set. Row counts only drawn items, so visible entries stay packed
                    // 13 px apart.
                    if (i == 3 && lastDialogText == "" || (i == 1 && sniperView)) {
                        continue;
                    }
                    font.drawFrame(gfx, 12 + i, 65, 22 + row * 13, Graphics.HCENTER | Graphics.TOP);
                    row++;
                }
                // Up wraps from 0 to 6 and skips one hidden item. A single skip is enough because
                // the items that can hide, 1 and 3, are never next to each other.
                if (keyStates[3] < 0) {
                    stateStep--;
                    if (stateStep < 0) {
                        stateStep = 6;
                    }
                    if (stateStep == 3 && lastDialogText == "") {
                        stateStep--;
                    } else if (stateStep == 1 && sniperView) {
                        stateStep--;
                    }
                }
                if (keyStates[9] < 0) {
                    stateStep++;
                    stateStep %= 7;
                    if (stateStep == 3 && lastDialogText == "") {
                        stateStep++;
                    } else if (stateStep == 1 && sniperView) {
                        stateStep++;
                    }
                }
                // Key 13 works as resume: it forces item 0 and goes straight to the carry-out
                // step, where item 0 restores the game.
                if (keyStates[13] < 0) {
                    stateStep = 0;
                    screenState = 5;
                }
                // The selection is not carried out here. screenState 5 handles it on the next
                // call, using the current stateStep.
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    screenState = 5;
                }
                return;

            case 2:
                // Text 14 is drawn at the first row as the heading, and options 0 to 2 follow at y
                // 48, 61 and 74.
                font.drawString(gfx, getText(14), 65, 22, Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < 3; i++) {
                    // Item 2 is hidden when currentChapter is 0 and activeMission is 1 or 19.
                    if (currentChapter == 0 && (activeMission == 1 || activeMission == 19) && i == 2) {
                        continue;
                    }
                    if (i == stateStep) {
                        font.paletteIndex = 0;
                    } else {
                        font.paletteIndex = 1;
                    }
                    String label = "";
                    if (i == 0) {
                        // Labels are offset by the current setting: volumeLevel picks from string
                        // 30 on, vibrationEnabled picks 93 when off and 92 when on, and controlMode
                        // picks 35 or 34.
                        label = getText(30 + volumeLevel);
                    } else if (i == 1) {
                        label = getText(92 + (1 - vibrationEnabled));
                    } else if (i == 2) {
                        label = getText(35 - controlMode);
                    }
                    font.drawString(gfx, new StringBuffer().append(getText(27 + i)).append(label).toString(), 65,
                            22 + (i + 2) * 13, Graphics.HCENTER | Graphics.TOP);
                }
                if (keyStates[3] < 0) {
                    stateStep--;
                    if (stateStep < 0) {
                        stateStep = 2;
                    }
                    // With item 2 hidden, up from 0 wraps to 2 and then steps back to 1, and down
                    // from 1 goes to 2 and then wraps to 0.
                    if (currentChapter == 0 && (activeMission == 1 || activeMission == 19) && stateStep == 2) {
                        stateStep--;
                    }
                }
                if (keyStates[9] < 0) {
                    stateStep++;
                    stateStep %= 3;
                    if (currentChapter == 0 && (activeMission == 1 || activeMission == 19) && stateStep == 2) {
                        stateStep++;
                        stateStep %= 3;
                    }
                }
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (stateStep) {
                        case 0:
                            cycleSoundLevel();
                            break;

                        case 1:
                            vibrationEnabled = (byte) (1 - vibrationEnabled);
                            // Toggling comes first, so vibrate(200) acts only when vibration has
                            // just been switched on and gives feedback for that choice.
                            vibrate(200);
                            break;

                        case 2:
                            controlMode = (byte) (1 - controlMode);
                            break;
                    }
                }
                // Back returns to setup with returnState -1, so the next call reopens the main
                // list, not the options list.
                if (keyStates[13] < 0) {
                    screenState = 0;
                    returnState = -1;
                    renderOnly = true;
                    stopCurrentSound();
                }
                return;

            case 5:
                switch (stateStep) {
                    case 0:
                        // Resuming sets the low eight dirty bits, restores the stored camera
                        // position and returns to previousState.
                        dirtyFlags |= 0xff;
                        setCameraPosition(cameraFixedX, cameraFixedY);
                        setState(previousState);
                        font.paletteIndex = 1;
                        // renderOnly is set on resume only while raceMode is set, missionResult is
                        // 0 and timer is strictly between 0 and 4000.
                        if (!raceMode || missionResult != 0 || timer <= 0 || timer >= 4000) {
                            break;
                        }
                        renderOnly = true;
                        break;

                    case 1:
                        gfx.setClip(0, 0, 130, 130);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 130, 130);
                        // Draws a black screen with a band and frame 0 before switching to state
                        // 10 without a reset.
                        drawBand(57, 73);
                        font.drawFrame(gfx, 0, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
                        setStateNoReset(10);
                        screenState = 0;
                        stateStep = 0;
                        break;

                    case 2:
                        // Setting returnState to 2 makes the setup step open the options list on
                        // the next call.
                        screenState = 0;
                        returnState = 2;
                        renderOnly = true;
                        break;

                    case 3:
                        setStateNoReset(11);
                        pageIndex = 0;
                        break;

                    case 4:
                        setStateNoReset(12);
                        screenState = 0;
                        break;

                    // Both choices open the confirm screen (screenState 6). returnState holds the
                    // target state, and stateStep = 1 preselects the second option.
                    case 5:
                        screenState = 6;
                        returnState = 6;
                        stateStep = 1;
                        renderOnly = true;
                        break;

                    case 6:
                        screenState = 6;
                        returnState = -1;
                        stateStep = 1;
                        renderOnly = true;
                        break;
                }

                return;

            // The confirm colours the two lines by cursor, with palette 0 as the highlight. With
            // stateStep 0 the lines show frames 94 and 93 and the first is highlighted; with 1
            // they show 92 and 95 and the second is highlighted.
            case 6:
                font.paletteIndex = 1;
                font.drawFrame(gfx, 41, 65, 35, Graphics.HCENTER | Graphics.TOP);
                font.paletteIndex = stateStep;
                font.drawFrame(gfx, 94 - stateStep * 2, 65, 61, Graphics.HCENTER | Graphics.TOP);
                font.paletteIndex = stateStep ^ 1;
                font.drawFrame(gfx, 93 + stateStep * 2, 65, 74, Graphics.HCENTER | Graphics.TOP);
                if (keyStates[3] < 0 || keyStates[9] < 0) {
                    stateStep = stateStep ^ 1;
                }
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    // Only option 0 carries out the action. When the target is -1 the save data
                    // is written first, and returnState is then set to 2 for the next menu entry.
                    if (stateStep == 0) {
                        if (returnState == -1) {
                            syncSaveData(true);
                        }
                        setState(returnState);
                        returnState = 2;
                    } else {
                        screenState = 0;
                        returnState = -1;
                        renderOnly = true;
                    }
                }
                // Key 13 backs out to setup like option 1, but without setting renderOnly.
                if (keyStates[13] < 0) {
                    screenState = 0;
                    returnState = -1;
                }
                return;
        }
    }

    /**
     * Shows the current mission title and lastDialogText ten wrapped lines per page, chosen by
     * pageIndex. Key 6 pages forward and key 13 goes back to the pause menu.
     */
    private static final void updateMissionText() {
        gfx.setColor(0);
        gfx.setClip(0, 0, 130, 130);
        gfx.fillRect(0, 0, 130, 130);
        font.paletteIndex = 3;
        if (activeMission >= 0) {
            font.drawFrame(gfx, 236 + activeMission, 65, 10, Graphics.HCENTER | Graphics.VCENTER);
        }
        font.paletteIndex = 1;
        font.drawWrapped(gfx, lastDialogText, 65, 65, Graphics.HCENTER | Graphics.VCENTER, 130, pageIndex * 10, (pageIndex + 1) * 10, false);
        int last;
        // Scans Sprite.lineBreaks down from entry 39 to find the last used line. The scan needs a
        // nonzero entry among the first 40 to stop on. If last is 23, (23 - 1) / 10 = 2, so pages
        // 0 to 2 exist and the forward softkey shows until pageIndex reaches 2.
        for (last = 40; Sprite.lineBreaks[last - 1] == 0; last--);
        if (pageIndex < (last - 1) / 10) {
            drawSoftkeys(36, 37, -1);
        } else {
            drawSoftkeys(36, -1, -1);
        }
        // Goes to state 9 without resetting, then sets screenState 1 and stateStep 3, the values
        // updatePauseMenu reads as the main list with item 3 selected.
        if (keyStates[13] < 0) {
            dirtyFlags |= 0xff;
            renderOnly = true;
            setStateNoReset(9);
            stateStep = 3;
            screenState = 1;
        }
        if (keyStates[6] < 0 && pageIndex < (last - 1) / 10) {
            pageIndex++;
        }
    }

    /**
     * Builds a shrunken copy of the map into the back buffer one tile per call while screenState
     * is not 1, drawing a loading screen meanwhile. After that it shows the map with a pulsing
     * player marker until key 13 returns to state 9.
     */
    private static final void updateMapScreen() {
        if (screenState != 1) {
            renderModeNext = 22;
            gfx.setClip(0, 0, 130, 130);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 130, 130);
            drawBand(57, 73);
            font.drawFrame(gfx, 0, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
            if (stateStep == 0) {
                // 33280 is 130 * 256 and 19968 is 78 * 256, so these are the 8.8 ratios of the
                // available area to the map size. A map 260 px wide gives 130 * 256 / 260 = 128,
                // half size.
                scaleX = 33280 / (mapColumns * tileWidth);
                scaleY = 19968 / (mapRows * tileHeight);
                if (scaleX > 256) {
                    scaleX = 256;
                }
                if (scaleY > 256) {
                    scaleY = 256;
                }
                lastCameraX = -1;
                lastCameraY = -1;

            } else if (stateStep <= pixelData.length / tileArea) {
                int index = stateStep - 1;
                int cols = 150 / tileWidth;
                int baseX = index % cols * tileWidth;
                int baseY = index / cols * tileHeight;
                for (int x = 0; x < tileWidth; x++) {
                    for (int y = 0; y < tileHeight; y++) {
                        int colorIndex = pixelData[index * tileArea + x + y * tileWidth] & 0xff;
                        // imageData packs two 4-bit palette indices per byte. An even
                        // colorIndex takes the high nibble (shift 4) and an odd one the low nibble
                        // (shift 0), so index 5 reads the low nibble of byte 2.
                        backBuffer.setColor(palette[imageData[colorIndex / 2] >> (1 - (colorIndex & 1)) * 4 & 0xf]);
                        invalidateRegion(baseX + x * scaleX / 256, baseY + y * scaleY / 256, 1, 1);
                        backBuffer.fillRect(baseX + x * scaleX / 256, baseY + y * scaleY / 256, 1, 1);
                    }
                }
            } else {
                // One step past the last tile ends loading: the new render mode is applied, the
                // map view begins and every low dirty bit is set.
                renderMode = renderModeNext;
                screenState = 1;
                dirtyFlags = 255;
            }
            stateStep++;
        } else {
            // The map and legend are redrawn only while dirty bits remain. Bits 8 to 15 are then
            // cleared, and the other set bits stay set.
            if (dirtyFlags != 0) {
                drawMapAndLegend();
                dirtyFlags &= ~0xff00;
            }
            gfx.setClip(0, 0, 130, 130);
            // The player position drops its low 8 bits, is scaled by scaleX / 10 and an 8.8 shift,
            // then offset by the map origin that drawMapAndLegend set.
            int px = ((player.posX >> 8) * scaleX / 10 >> 8) + offsetX - 1;
            int py = ((player.posY >> 8) * scaleY / 10 >> 8) + offsetY - 1;
            // The red channel pulses with frameCounter. (frameCounter * 6 & 0xff) - 127 has an
            // absolute value of 0..128, so red stays between 126 and 254.
            gfx.setColor(Math.abs(((int) frameCounter * 6 & 0xff) - 127) + 126, 0, 0);
            gfx.fillRect(px, py, 3, 3);

            // Fills the legend swatch next to text 230 in the same pulsing red as the marker.
            // drawMapAndLegend leaves this swatch to be filled here.
            gfx.fillRect(76, 94, 8, 8);
            gfx.setColor(0);
            gfx.drawRect(75, 93, 9, 9);

            drawSoftkeys(36, -1, -1);

            // Leaving resets the render mode to 1, invalidates the camera and refreshes the
            // viewport so the game view is rebuilt, then returns to the pause menu with item 1
            // selected.
            if (keyStates[13] < 0) {
                renderModeNext = 1;
                lastCameraX = -1;
                lastCameraY = -1;
                refreshViewport();
                dirtyFlags |= 0xff;
                renderOnly = true;
                setStateNoReset(9);
                stateStep = 1;
                screenState = 1;
            }
        }
    }

    /**
     * Clears the screen, sets the map origin, draws the tile map, radar and objective indicators,
     * then a legend of label texts 230 to 234 with coloured swatches. The swatch at x 76, y 94 is
     * drawn only as an outline frame-free area for updateMapScreen to fill.
     */
    public static final void drawMapAndLegend() {
        gfx.setClip(0, 0, 130, 130);
        gfx.setColor(8701183);
        gfx.fillRect(0, 0, 130, 130);
        // offsetX and offsetY become the map origin that updateMapScreen adds to the player
        // marker.
        offsetX = 1;
        offsetY = 0;
        gfx.setColor(8701183);
        gfx.fillRect(offsetX, offsetY, 130 - 2 * offsetX, 94);
        drawTileMap(gfx);
        drawRadar();
        drawObjectiveIndicators();
        gfx.setClip(0, 0, 130, 130);
        font.drawString(gfx, getText(230), 85, 98, Graphics.VCENTER | Graphics.LEFT);
        gfx.setColor(16744448);
        gfx.fillRect(76, 106, 8, 8);
        gfx.setColor(0);
        gfx.drawRect(75, 105, 9, 9);
        font.drawString(gfx, getText(232), 85, 110, Graphics.VCENTER | Graphics.LEFT);
        gfx.setColor(41215);
        gfx.fillRect(76, 118, 8, 8);
        gfx.setColor(0);
        gfx.drawRect(75, 117, 9, 9);
        font.drawString(gfx, getText(231), 85, 122, Graphics.VCENTER | Graphics.LEFT);
        gfx.setColor(16711935);
        gfx.fillRect(6, 94, 8, 8);
        gfx.setColor(0);
        gfx.drawRect(5, 93, 9, 9);
        font.drawString(gfx, getText(234), 15, 98, Graphics.VCENTER | Graphics.LEFT);
        gfx.setColor(16776960);
        gfx.fillRect(6, 106, 8, 8);
        gfx.setColor(0);
        gfx.drawRect(5, 105, 9, 9);
        font.drawString(gfx, getText(233), 15, 110, Graphics.VCENTER | Graphics.LEFT);
    }

    static final void vibrate(int duration) {
        // Only a value of exactly 1 vibrates.
        if (vibrationEnabled == 1) {
            try {
                // In state 7, vibration is skipped while arrested or playerDead. Failures are not
                // rethrown, only recorded as the error message.
                if (gameState != 7 || (!arrested && !playerDead)) {
                    Display.getDisplay(GloftGANG.instance).vibrate(duration);
                }
            } catch (Exception ex) {
                setErrorMessage("vib error");
            }
        }
    }

    static final void setErrorMessage(String text) {
        errorMessage = text;
    }

    /**
     * Sets up two 15-entry key arrays and the button map, resets the state machine, allocates the
     * shared 1500-int RGB buffer used by Sprite, and starts the sound thread.
     */
    GameCanvas() {
        keyStates = new byte[15];
        keyState = new byte[15];
        for (int i = 0; i < buttonMap.length; i++) {
            buttonMap[i] = -1;
        }
        buttonMap[7] = 0;
        buttonMap[5] = 8;
        buttonMap[3] = 4;
        buttonMap[9] = 12;
        buttonMap[4] = 2;
        buttonMap[2] = 6;
        buttonMap[8] = 10;
        buttonMap[10] = 14;
        setState(0);
        // previousState and returnState are set after setState(0), so they end at -1 whatever
        // setState stores in them.
        previousState = -1;
        returnState = -1;
        Sprite.rgbBuffer = new int[1500];
        // soundPlayer is static, so the sound thread is started at most once, however many
        // canvases are created.
        if (soundPlayer == null) {
            soundPlayer = new GameLoop();
            soundThread = new Thread(soundPlayer);
            soundThread.start();
        }
    }

    /**
     * gameState -1 is stored before the display is cleared.
     */
    public final void shutdown() {
        gameState = -1;
        Display.getDisplay(GloftGANG.instance).setCurrent(null);
    }

    /**
     * Clears keys, stops sound, and marks the current screen for a full redraw or a pause, so that
     * the game resumes properly after an interruption. What is marked depends on gameState,
     * screenState and the gameplay flags.
     */
    public final void hideNotify() {
        clearKeys();
        stopCurrentSound();
        // A sound that stopped on its own is forgotten (-1) so showNotify will not restart it.
        // Sound 0 is always kept.
        if (!isSoundPlaying(GameLoop.currentEffect) && !suspended && GameLoop.currentEffect != 0) {
            GameLoop.currentEffect = -1;
        }
        suspended = true;
        // In state 3, or on the confirm screen outside state 14 (the else branch), the confirm
        // resets to its second option (stateStep 1) and renderOnly is set.
        if (gameState != 3 && (gameState == 14 || screenState != 6)) {
            // In state 9 a redraw is requested, and on the main list the cursor returns to item 0.
            if (gameState == 9) {
                renderOnly = true;
                if (screenState == 1) {
                    stateStep = 0;
                }
            } else if (!raceMode || timer > 0 || moveCount <= 80 || missionResult >= 0) {
                // A pause is requested while raceMode is set, missionResult is 0 and timer is
                // strictly between 0 and 4000.
                if (raceMode && missionResult == 0 && timer > 0 && timer < 4000) {
                    renderOnly = true;
                    pauseRequested = true;
                } else if (gameState == 7 && questionText != null && questionText == "" && (hintText == "" || missionResult != 0 || moveCount <= 1) && !arrested && !playerDead && !inCutscene && !scenePlaying && !showSplash && !dialogOpen) {
                    renderOnly = true;
                    if ((hintText == "" && questionText == "" || missionResult != 0 || moveCount <= 1) && missionResult == 0 && moveCount > 1 && !inCutscene && !dialogOpen) {
                        pauseRequested = true;
                    }
                } else if (gameState == 8) {
                    // These values replace dirtyFlags rather than adding to it: 983040 is 0xF0000,
                    // 65280 is 0xFF00, and 1 sets the lowest bit alone.
                    dirtyFlags = 983040;
                } else if (gameState == 10) {
                    dirtyFlags = 65280;
                } else if (gameState == 5 || gameState == 14) {
                    dirtyFlags = 1;
                }
            }
        } else {
            stateStep = 1;
            renderOnly = true;
        }
        // A running startCountdown always cancels the pause request set above.
        if (startCountdown > 0) {
            pauseRequested = false;
        }
        // When renderOnly is set, dirtyFlags is set to 255, the whole low byte.
        if (renderOnly) {
            dirtyFlags = 255;
        }
    }

    /**
     * Resets the input and turn timestamps to the moment of resume and picks which sound to play
     * again.
     */
    public final void showNotify() {
        suspended = false;
        lastInputTime = System.currentTimeMillis();
        // The sound index is read before stopCurrentSound runs, so the value saved by hideNotify
        // is the one restored.
        int savedSound = GameLoop.currentEffect;
        stopCurrentSound();
        // States 4 and 5 always restart sound 0, state 8 restarts sound 15, and other states
        // resume the saved sound.
        if (gameState == 5 || gameState == 4) {
            playSound(0);
        } else if (gameState == 8) {
            playSound(15);
        } else if (savedSound > -1) {
            playSound(savedSound);
        }
        lastTurnTime = System.currentTimeMillis();
    }
}
