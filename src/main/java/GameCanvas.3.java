/*
 * Runs a 130×130 full-screen canvas whose own thread, run(), paces frames and requests repaints.
 * Each paint goes through drawScreen, which points gfx at an offscreen image, calls updateGame and
 * copies the result to the screen. Key events are mapped to 15 action slots in keyState.
 * updateKeys copies keyState into the keyStates snapshot once per frame, and a negative snapshot
 * value marks a key released since the last frame. The main menu, the paged info screens and the
 * link-property reader move between screens by changing shared statics: gameState, screenState,
 * stateStep, returnState, statusText and dirtyFlags. gfx is null until the first frame, so the
 * drawing helpers only work inside a frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static int[] soldierSpeeds;
    static final int STEP_SIZE = 65536 / (speedDivisor * 2);
    static byte[] rankWeights;
    static byte[] aggressionChances;
    public static int[] despawnDistances;
    static byte[] tileData2;
    static byte[] clipSizes;
    static short[] animData2;
    static short[] playerSpreads;
    static short[] triggerData;
    static short[] animTimes;
    static short[] animIds;
    static short[] animFlags;
    static byte[] bitmapData;
    static int startCountdown;
    /**
     * Options row 0 shows the text with string id 21 + volumeLevel after its label.
     */
    static int volumeLevel;
    /**
     * Indexes the 16-entry tables in run(), so it must stay within 0..15 while the game runs. Any
     * negative value ends the loop, and an exception in a frame sets it to -1.
     */
    static int gameState;
    static int previousState;
    /**
     * Row to reselect when the menu is next entered, or -1 for none. -2 marks the yes/no screen
     * opened from row 0 while ready is set.
     */
    static int returnState;
    /**
     * Sub-step of the current screen: entry (0), active (1), leaving (5), plus menu-only values 2
     * and 6.
     */
    static byte screenState;
    /**
     * Selected menu row, or the current page on info screens.
     */
    static int stateStep;
    static boolean gameCompleted = false;
    static String statusText;
    private static Image logoImage;
    private static Sprite menuSprite;
    static boolean ready;
    private static Image menuBackground;
    private static int menuTextBase;
    private static int menuItemCount;
    static int offsetY;
    /**
     * Holds 0 or 1. The options row flips it with 1 - value and shows string id 13 - value.
     */
    static byte vibrationEnabled = 0;
    private static String errorMessage;
    private static int debugTextY;
    /**
     * Both tables are indexed by gameState. THROTTLED_STATES marks states where idle detection
     * runs, and IDLE_TARGET_STATES is -1 except in state 7.
     */
    final static boolean[] THROTTLED_STATES = new boolean[]{false, false, false, true, true, true, false, true, true, true, true, true, false, true, true, true};
    final static int[] IDLE_TARGET_STATES = new int[]{-1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    static int throttleCounter = 0;
    static Graphics gfx = null;
    private static Image offscreenImage = null;
    private static Graphics backGraphics = null;
    final static int SCR_W = 130;
    final static int SCR_H = 130;
    /**
     * Per-frame snapshot that game and menu code read. It is refreshed from keyState only by
     * updateKeys.
     */
    static byte[] keyStates;
    /**
     * Live slot values written by the key callbacks: 0 idle, positive is held and counts frames up
     * to 126, negative is released but not yet seen in a snapshot.
     */
    static byte[] keyState;
    /**
     * Slot whose press is first seen in this frame, or -1. If several are new at once, the highest
     * index wins because the loop overwrites it in ascending order.
     */
    static int selectedKey;
    static boolean suspended = false;
    /**
     * Stops drawScreen from running again while a frame is still being built.
     */
    static boolean painting = false;
    static long frameTime;
    /**
     * Set on every key press. run() compares it with frameTime to detect 30 s of idling.
     */
    static long lastInputTime = 0;
    private static boolean initialized = false;
    static long frameCounter = 0;
    static GameLoop soundPlayer = null;
    static boolean drawingMenu = false;
    /**
     * Row left by the last up/down move. drawMenuItems uses it to repaint that row with dirtyFlags
     * 4.
     */
    static int previousSelect = -1;
    /**
     * Drives the bobbing of the page arrows on info screens, moving them over a range of three
     * pixels.
     */
    static int arrowTick = 0;
    static Image frontImage;
    static String[] appProperties;
    static byte[] enabledEntries;
    static byte enabledCount;
    static byte[] enabledSubEntries;
    static byte enabledSubCount;
    static byte[] enabledExtraEntries;
    static byte enabledExtraCount;
    static boolean noLinks;
    static boolean altLink = false;
    static final String NO_LABEL = new String("no").toUpperCase();
    static final String delLabel = new String("del").toUpperCase();
    public static boolean showNewBadge = true;
    static String pendingUrl = null;
    static boolean confirmed = false;
    static int bonusIndex;
    static int animTicks;
    public static boolean renderOnly = false;
    static byte pendingAction;
    static byte pendingSpawn;
    /**
     * Holds 0 or 1. The options row flips it and shows string id 26 - value.
     */
    static byte controlMode = 1;
    static Sprite fontSprite;
    static Sprite font;
    /**
     * Tells drawMenuItems how much to redraw: 1 full screen, 2 the selected row, 4 the previous
     * row. The info screen ORs in 255 before handing over to state 9.
     */
    public static int dirtyFlags;

    public final void run() {
        try {
            this.setCommandListener(null);
            this.setFullScreenMode(true);
            offscreenImage = Image.createImage(SCR_W, SCR_H);
            backGraphics = offscreenImage.getGraphics();
            // drawScreen ignores calls until this is set, so a paint arriving before the buffer
            // exists draws nothing.
            initialized = true;

            // gameState indexes THROTTLED_STATES and IDLE_TARGET_STATES, so while running it must
            // stay within 0..15.
            while (gameState >= 0) {
                // Yields and then busy-waits about 15 ms before each pass, so even skipped passes
                // don't spin at full speed.
                Thread.yield();
                long waitStart = System.currentTimeMillis();

                while (System.currentTimeMillis() - waitStart < 15L) {
                    Thread.yield();
                }

                // While suspended the loop keeps polling but requests no repaint and opens no URL.
                if (suspended) {
                    continue;
                }

                frameTime = System.currentTimeMillis();

                try {
                    // In states outside THROTTLED_STATES the idle clock restarts every pass, so
                    // only throttled states can reach the 30 s limit.
                    if (!THROTTLED_STATES[gameState] || suspended) {
                        lastInputTime = frameTime;
                    }

                    // After 30 s without input in a state that allows it, only state 7 (the one
                    // IDLE_TARGET_STATES entry that isn't -1) gets a hideNotify/showNotify pair and
                    // two more repaints (throttleCounter 4 → 3 → 2). Other states go straight to 1.
                    // At 1 every pass skips the repaint and the frame pacing until a key press
                    // resets lastInputTime.
                    if ((frameTime - lastInputTime) > 30000L && THROTTLED_STATES[gameState]) {
                        if (IDLE_TARGET_STATES[gameState] != -1 && throttleCounter == 0) {
                            throttleCounter = 4;
                            this.hideNotify();
                            this.showNotify();
                        }

                        --throttleCounter;

                        if (throttleCounter < 1) {
                            throttleCounter = 1;
                        }

                        try {
                            Thread.yield();
                        } catch (Exception ignored) {
                        }

                        if (throttleCounter == 1) {
                            continue;
                        }
                    } else {
                        // Leaving idle clears the counter, so the next idle period in state 7
                        // again gets the notify pair and the two extra repaints.
                        throttleCounter = 0;
                    }
                } catch (Exception ignored) {
                }

                this.requestRepaint();

                // confirmed is cleared before openUrl runs, so a pending URL is opened once, on
                // this thread, after the repaint request.
                if (confirmed) {
                    confirmed = false;
                    openUrl(pendingUrl);
                }

                long elapsed;

                // Pads each frame to 83 ms after frameTime, about 12 frames per second. A negative
                // elapsed time (clock moved back) ends the wait at once.
                do {
                    elapsed = System.currentTimeMillis() - frameTime;
                    Thread.yield();
                } while (elapsed >= 0L && elapsed < 83L);
            }
        } catch (Exception e) {
            // Any exception outside the inner handler ends the loop, and the app is destroyed just
            // as after a normal exit through a negative gameState.
            System.out.println("!!FATAL ERROR!! in cGame::run()::" + e);
            gameState = -1;
        }
        GloftGANG.instance.destroyApp(true);
    }

    final void requestRepaint() {
        this.repaint();
    }

    public final void paint(Graphics graphics) {
        drawScreen(graphics);
    }

    static final void drawScreen(Graphics g) {
        // Drops paints that arrive during a frame, before the back buffer exists, or while
        // suspended. A dropped paint neither advances frameCounter nor refreshes the key snapshot.
        if (!painting && initialized && !suspended) {
            painting = true;
            // Counts drawn frames. The menu blinks its highlight and badge with bit 8 of this
            // value.
            ++frameCounter;

            try {
                // Every drawing helper writes through gfx, so during the step all output goes to
                // the offscreen image, not to the screen.
                gfx = backGraphics;
                updateGame();

                // The back buffer reaches the screen only when startCountdown is 0 or 5.
                // startCountdown drops by one per frame and soundPlayer.activate() fires at 1. On
                // other counts the displayed picture stays as it was.
                if (startCountdown == 0 || startCountdown == 5) {
                    g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                if (startCountdown == 1) {
                    soundPlayer.activate();
                }

                if (startCountdown >= 1) {
                    --startCountdown;
                }
            } catch (Exception e) {
                // A failed step sets gameState to -1, so run() leaves its loop on the next pass
                // and destroys the app.
                gameState = -1;
            }

            // The error line is drawn straight onto the screen's Graphics, over the copied frame,
            // as white text on a black band one font line high at debugTextY.
            if (errorMessage != null && errorMessage.length() > 0) {
                g.setClip(0, 0, SCR_W, SCR_H);
                g.setColor(0, 0, 0);
                g.fillRect(0, debugTextY, SCR_W, g.getFont().getHeight());
                g.setColor(255, 255, 255);
                g.drawString(errorMessage, 1, debugTextY, Graphics.TOP | Graphics.LEFT);
            }

            // Runs after the step, even when the step threw, so updateGame always reads the
            // snapshot from the end of the previous frame.
            updateKeys();
            painting = false;
        }
    }

    /**
     * Draws the 3 soft key labels at the bottom of the screen
     *
     * @param left   string id of the left label
     * @param middle string id of the middle label
     * @param right  string id of the right label
     */
    public static final void drawSoftkeys(int left, int middle, int right) {
        // This local hides the static field of the same name.
        Sprite font;

        // Callers set drawingMenu around the call to use fontSprite. The palette and mode set here
        // stay on the sprite afterwards.
        if (!drawingMenu) {
            (font = GameCanvas.font).palette = 1;
            font.setMode(2);
        } else {
            (font = fontSprite).palette = 0;
        }

        // Resets the clip to the full screen, so labels draw even when the caller narrowed it for
        // a row repaint.
        gfx.setClip(0, 0, SCR_W, SCR_H);

        // Labels are anchored to the bottom edge at x 0 (left), 65 (centre) and 126
        // (right-aligned).
        font.drawStringId(gfx, left, 0, SCR_H, Graphics.BOTTOM | Graphics.LEFT);
        font.drawStringId(gfx, middle, 65, SCR_H, Graphics.BOTTOM | Graphics.HCENTER);
        font.drawStringId(gfx, right, 126, SCR_H, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected final void keyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        byte action;
        action = mapKeyCode(keyCode);
        // Ignores a press while the slot is already held, so repeat press events from the device
        // don't restart the frame count.
        if (keyState[action] > 0) {
            return;
        }
        // A release that no snapshot has seen yet is dropped, and the new press starts again at 1.
        if (keyState[action] < 0) {
            keyState[action] = 0;
        }
        if (keyState[action] < 126) {
            ++keyState[action];
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte action;
        // Only a held slot turns into a release. Negating keeps its frame count for the one
        // snapshot that reports it.
        if (keyState[action = mapKeyCode(keyCode)] > 0) {
            keyState[action] *= -1;
        }
    }

    final byte mapKeyCode(int keyCode) {
        try{
            int gameAction;
            // MIDP game actions UP (1), LEFT (2), RIGHT (5) and DOWN (6) map to slots 3, 5, 7 and
            // 9. These are the same slots as digits 2, 4, 6 and 8.
            if ((gameAction = getGameAction(keyCode)) == 1) {
                return 3;
            }

            if (gameAction == 2) {
                return 5;
            }

            if (gameAction == 5) {
                return 7;
            }

            if (gameAction == 6) {
                return 9;
            }

            // Raw codes -1 and -4 are tested before FIRE, so they reach slots 13 and 14 even if
            // the device also reports them as FIRE. FIRE itself shares slot 6 with digit 5.
            if (keyCode == -1) {
                return 13;
            }

            if (keyCode == -4) {
                return 14;
            }

            if (gameAction == 8) {
                return 6;
            }
        }catch(Exception e){
        }

        // Reached when getGameAction throws or reports none of the actions above. The raw codes 1,
        // 2, 5 and 6 then get the same slots as the matching game actions.
        if (keyCode == 1) {
            return 3;
        }

        if (keyCode == 2) {
            return 5;
        }

        if (keyCode == 5) {
            return 7;
        }

        if (keyCode == 6) {
            return 9;
        }

        // '#' (35) and '*' (42) map to slots 12 and 11.
        if (keyCode == 35) {
            return 12;
        }

        if (keyCode == 42) {
            return 11;
        }

        // Digit keys '0'..'9' (codes 48..57) map to slots 1..10, so digit n uses slot n + 1. For
        // example '5' (53) gives slot 6.
        if (keyCode == 48) {
            return 1;
        }

        if (keyCode == 49) {
            return 2;
        }

        if (keyCode == 50) {
            return 3;
        }

        if (keyCode == 51) {
            return 4;
        }

        if (keyCode == 52) {
            return 5;
        }

        if (keyCode == 53) {
            return 6;
        }

        if (keyCode == 54) {
            return 7;
        }

        if (keyCode == 55) {
            return 8;
        }

        if (keyCode == 56) {
            return 9;
        }

        if (keyCode == 57) {
            return 10;
        }

        if (keyCode == -1) {
            return 13;
        }

        if (keyCode == -4) {
            return 14;
        }

        // Unknown keys land on index 0 rather than being rejected, so the result can always index
        // keyState.
        return 0;
    }

    final static void updateKeys() {
        selectedKey = -1;

        // Both key arrays must hold at least 15 slots.
        for (int index = 0; index < 15; ++index) {
            // The snapshot is taken before the live value is changed, so a release is reported as
            // its negative count in exactly one frame.
            keyStates[index] = keyState[index];

            if (keyState[index] != 0) {
                // After a release has been copied once, the slot returns to idle.
                if (keyState[index] < 0) {
                    keyState[index] = 0;
                } else if (keyState[index] < 126) {

                    // first key pressed is captured here
                    if (keyState[index] == 1) {
                        selectedKey = index;
                    }

                    ++keyState[index];

                    // Slots 13 and 14 are turned into releases after one frame even if the key is
                    // still held. For example, a press gives 1, the snapshot reads 1, the live
                    // value becomes 2 then -2, the next snapshot reads -2, and the later
                    // keyReleased finds nothing positive to change.
                    if (index >= 13) {
                        keyState[index] *= -1;
                    }
                }
            }
        }
    }

    final static void clearKeys() {
        // Clears the live values and the snapshot together, so neither a held key nor a pending
        // release survives into the next screen.
        for(int i = 0; i < 15; i++){
            keyStates[i] = keyState[i] = 0;
        }
    }

    /**
     * Main-menu state machine: 0 enters, 1 main list, 2 options, 5 leaves for the game, 6 yes/no
     * confirmation. stateStep is the selected row, and item i uses string id menuTextBase + i.
     * returnState carries the row to restore on re-entry, with -1 meaning none.
     */
    private static final void updateMenu() {
        switch (screenState) {
            case 0:
                dirtyFlags = 1;

                // With no saved row the cursor starts on row 1 when ready is set, else on row 0.
                if (returnState == -1) {
                    if (ready) {
                        stateStep = 1;
                    } else {
                        stateStep = 0;
                    }
                } else {
                    stateStep = returnState;
                    returnState = -1;
                }

                // set menu state to 1
                screenState = 1;

                // set some globals used on main menu
                menuTextBase = 4;
                menuItemCount = 7;
                statusText = getText(11);

                initCheats();

                logoImage = null;

                break;
            case 1:
                // if a select key was released
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (stateStep) {
                        // NOTE: these values are set in case 0 (="enter menu state")
                        case 0:
                            // While ready is set, row 0 first asks for confirmation on a two-row
                            // screen using ids 12 and 13, with row 1 preselected. returnState -2
                            // tells case 6 to reset and start.
                            if (ready) {
                                returnState = -2;
                                statusText = getText(17);
                                screenState = 6;
                                dirtyFlags = 1;
                                stateStep = 1;
                                menuTextBase = 12;
                                menuItemCount = 2;
                            } else {
                                // Without ready, row 0 resets the game and goes to the loading
                                // step right away, without drawing the menu this frame.
                                screenState = 5;
                                resetGameState();
                                return;
                            }

                            return;
                        case 1:
                            // Without ready row 1 does nothing; it is drawn in palette 2 and
                            // skipped by navigation.
                            if (ready) {
                                screenState = 5;
                                return;
                            } else {
                                break;
                            }
                        case 2:
                            // Row 2 stops the current sound before switching to gameState 15.
                            stopCurrentSound();
                            setState(15);
                            return;
                        case 3:
                            // enter options menu
                            screenState = 2;
                            dirtyFlags = 1;
                            statusText = getText(7);
                            menuTextBase = 18; // array index
                            menuItemCount = 3;
                            stateStep = 0;

                            break;
                        case 4:
                            // Rows 4 and 5 open gameState 12 and 13, the paged screens.
                            // updateInfoScreen stores the same row number in returnState when they
                            // close.
                            setState(12);
                            return;
                        case 5:
                            setState(13);
                            return;
                        case 6:
                            // Row 6 opens the same yes/no screen with returnState -1. In case 6
                            // that makes the first choice call setState(-1).
                            returnState = -1;
                            statusText = getText(16);
                            screenState = 6;
                            stateStep = 1;
                            dirtyFlags = 1;
                            menuTextBase = 12;
                            menuItemCount = 2;
                            return;
                    }
                }
                break;
            case 2:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (stateStep) {
                        case 0:
                            cycleSoundLevel();
                            break;
                        case 1:
                            // Toggles between 0 and 1 and calls vibrate(200), so turning the
                            // option on or off can be felt.
                            vibrationEnabled = (byte) (1 - vibrationEnabled);
                            vibrate(200);
                            break;
                        case 2:
                            controlMode = (byte) (1 - controlMode);
                    }
                }

                // Back (slot 13) reopens the main list with row 3 selected, the row that opened
                // the options.
                if (keyStates[13] < 0) {
                    returnState = 3;
                    screenState = 0;
                    return;
                }

                break;
            case 4:
                break;
            case 5:
                // Loads only from rows 0 or 1. Case 6 enters with stateStep 0, while the row-0
                // path without ready keeps row 0.
                if (stateStep != 0 && stateStep != 1) {
                    break;
                }

                // Drops the menu's sprites, background and pending values before the game's
                // resources are loaded.
                bonusIndex = 0;
                pendingAction = -1;
                pendingSpawn = -1;
                fontSprite = null;
                menuBackground = null;
                menuSprite = null;
                stopCurrentSound();

                unloadSound(0);
                unloadSound(0);
                setState(6);
                // The resource is opened before readEntry and closed after the font is set up,
                // even when no entry is read.
                openResource("/c");

                // font is built from entry 0 once and reused. closeResource still runs
                // when loading is skipped.
                if (font == null) {
                    byte[] firstEntry = readEntry(0);

                    font = new Sprite();
                    font.load(firstEntry, 0);

                    for (int i = 0; i < font.moduleCount; ++i) {
                        font.buildModule(i, 0, -1, -1);
                    }

                    font.finishLoading();
                }

                font.setMode(2);
                font.setStyle(0);
                closeResource();

                return;
            case 6:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    // The first choice (id 12) either ends through setState(-1) or, when
                    // returnState marks the new-game prompt, resets the game and goes to the
                    // loading step.
                    if (stateStep == 0) {
                        if (returnState == -1) {
                            setState(-1);
                            return;
                        }

                        resetGameState();
                        screenState = 5;
                        stateStep = 0;
                        dirtyFlags = 1;
                        return;
                    } else {
                        // Any other answer or back returns to the main list. A prompt opened from
                        // row 6 (returnState -1) restores row 6, otherwise row 0 is selected.
                        returnState = returnState == -1 ? 6 : 0;
                        screenState = 0;
                        return;
                    }
                } else if (keyStates[13] < 0) {
                    returnState = returnState == -1 ? 6 : 0;
                    screenState = 0;
                    return;
                }
                break;
            default:
                // An unknown sub-step falls back to the main list's active state and redraws it in
                // full.
                screenState = 1;
                statusText = getText(11);
                dirtyFlags = 1;
        }

        drawMenuItems();

        // Navigation wraps. On the main list row 2 is skipped when noLinks and row 1 without
        // ready. Up tests row 2 first and down tests row 1 first, so one press steps over both
        // hidden rows (3 ↔ 0).
        if (keyStates[3] < 0) { // UP
            // The next drawMenuItems repaints just the row being left (dirtyFlags 4).
            previousSelect = stateStep;
            // Worked example with 7 rows: up from row 0 goes to -1 and wraps to 6, and down from 6
            // gives (6 + 1) % 7 = 0.
            --stateStep;

            if (stateStep < 0) {
                stateStep = menuItemCount - 1;
            }

            if (noLinks && screenState == 1 && stateStep == 2) {
                --stateStep;
            }

            if (screenState == 1 && stateStep == 1 && !ready) {
                --stateStep;
            }

            dirtyFlags = 4;
        } else if (keyStates[9] < 0) { // DOWN
            previousSelect = stateStep;
            ++stateStep;
            stateStep %= menuItemCount;

            if (screenState == 1 && stateStep == 1 && !ready) {
                ++stateStep;
            }

            if (noLinks && screenState == 1 && stateStep == 2) {
                ++stateStep;
            }

            dirtyFlags = 4;
        }

    }

    private static final void drawMenuBackground() {
        // Rows 0..54 get one line each from blendColors at weight i * 255 / 55, rising from 0 to
        // 250 by row 54. Rows 55..129 are filled with the base colour.
        for (int i = 0; i < 55; ++i) {
            gfx.setColor(blendColors(6459040, 6459040, i * 255 / 55));
            gfx.drawLine(0, i, SCR_W, i);
        }

        gfx.setColor(6459040);
        gfx.fillRect(0, 55, SCR_W, 75);
        // The background image is centred horizontally at the top, drawn over the gradient.
        gfx.drawImage(menuBackground, SCR_W / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Redraws within a clip chosen by dirtyFlags: 1 whole screen, 2 selected row, 4 the row in
     * previousSelect. It ends with dirtyFlags 2, so later frames touch only the selected row until
     * more is requested.
     */
    private static final void drawMenuItems() {
        // Two-row screens (the yes/no prompt) are always redrawn in full.
        if (menuItemCount == 2) {
            dirtyFlags = 1;
        }

        int index = stateStep;

        // When noLinks hides row 2, rows below it move up one slot.
        if (noLinks && screenState == 1 && index > 2) {
            index--;
        }

        if (dirtyFlags == 1) {
            gfx.setClip(0, 0, SCR_W, SCR_H);
        } else if (dirtyFlags == 2) {
            // Worked example: for slot 3, 3 * 3 / 2 = 4 gives clipX 26, so the strip is 104×12 at
            // x 24, y 41 + 36 - 5 = 72.
            int clipX = 26 + index * 3 / 2 - 4;
            gfx.setClip(clipX - 2, 41 + index * 12 - 5, 104, 12);
        } else if (dirtyFlags == 4) {
            gfx.setClip(0, 41 + (noLinks && screenState == 1 && previousSelect > 2 ? previousSelect - 1 : previousSelect) * 12 - 5, SCR_W, 12);
        }

        gfx.setColor(0);
        // Full-screen fills and the background are limited by the clip, so a row update repaints
        // only its 12-pixel strip.
        gfx.fillRect(0, 0, SCR_W, SCR_H);

        drawMenuBackground();

        if (statusText != "") {
            fontSprite.palette = 0;
            fontSprite.drawString(gfx, statusText, SCR_W - 2, 5, Graphics.TOP | Graphics.RIGHT);
        }

        int row;

        // draws the menu entries from top to bottom
        for (int menuItem = 0; menuItem < menuItemCount; menuItem++) {
            // row is the screen slot and menuItem the logical row. When noLinks is set, slots
            // close up after the hidden row 2.
            row = menuItem;

            if (noLinks && screenState == 1) {
                if (row == 2) {
                    continue;
                }

                if (row > 2) {
                    row--;
                }
            }

            int step = 0;

            if (menuItem == stateStep) {
                // Each slot sits 12 px lower than the one above and indents by row * 3 / 2 px,
                // with labels centred on y 42 + row * 12.
                int x = 27 + row * 3 / 2 - 4;
                int y = 41 + row * 12 - 4;

                // highlight bar behind the selected entry
                gfx.setColor(255, 155, 0);
                gfx.fillRect(x, y, 2, 3);
                gfx.fillRect(x + 1, y, 1, 6);

                x += 2;

                // Worked example for slot 0: barWidth 94, and 5-px blocks at steps 0..85 go from
                // orange toward a bluer colour. The loop stops at step 90 and the final fill adds
                // the remaining 4 px.
                int barWidth = 94 - row / 2;

                for (step = 0; step <= barWidth - 5; step += 5) {
                    gfx.setColor(255, 155 - 85 * step / barWidth, 70 * step / barWidth);
                    gfx.fillRect(x + step, y, 5, 10);
                }

                gfx.fillRect(x + step, y, barWidth - step, 10);
                x += barWidth;

                gfx.fillRect(x, y + 3, 1, 7);
                gfx.fillRect(x + 1, y + 6, 1, 4);

                // frameCounter & 8 flips every 8 frames, so the selected label blinks.
                fontSprite.palette = ((frameCounter & 8L) != 0) ? 0 : 1;
            } else if (!noLinks && screenState == 1 && menuItem == 2) {
                // With links shown, unselected row 2 uses palette 1 to set it apart.
                fontSprite.palette = 1;
            } else {
                fontSprite.palette = 0;
            }

            // Without ready, row 1 is always drawn in palette 2, even when selected.
            if (!ready && screenState == 1 && menuItem == 1) {
                fontSprite.palette = 2;
            }

            if (screenState == 2) { // menu: options
                String suffix = "";

                // Appended values use ids 21 + volumeLevel, 13 - vibrationEnabled (12 or 13) and
                // 26 - controlMode (25 or 26).
                if (menuItem == 0) {
                    suffix = getText(21 + volumeLevel);
                } else if (menuItem == 1) {
                    suffix = getText(13 - vibrationEnabled);
                } else if (menuItem == 2) {
                    suffix = getText(26 - controlMode);
                }

                fontSprite.drawString(
                    gfx,
                    getText(menuTextBase + menuItem) + suffix,
                    26 + row * 3 / 2,
                    42 + row * 12,
                    Graphics.VCENTER | Graphics.LEFT
                );
            } else {
                fontSprite.drawStringId(
                    gfx,
                    menuTextBase + menuItem,
                    26 + row * 3 / 2,
                    42 + row * 12,
                    Graphics.VCENTER | Graphics.LEFT
                );
            }
        }

        drawingMenu = true;

        // The main list has no back action, so it draws only the right label (id 28). Other
        // screens add id 27 on the left.
        if (screenState != 1) {
            // soft key labels, given as string ids
            drawSoftkeys(27, -1, 28);
        } else {
            drawSoftkeys(-1, -1, 28);
        }

        drawingMenu = false;

        if (!noLinks && screenState == 1) {
            // This strip sits to the left of row 2 (y 60..69 around its centre at 66) and is
            // redrawn every frame. That lets the badge blink even when only another row is
            // repainted.
            gfx.setClip(1, 60, 24, 10);
            drawMenuBackground();

            if (showNewBadge && (frameCounter & 8L) != 0) {
                menuSprite.drawFrame(gfx, 4, 18, 62, 0);
            }
        }

        dirtyFlags = 2;
    }

    /**
     * Paged text screens for gameState 12 (pages 0..3) and 13 (pages 0..9), with stateStep as the
     * page. The left soft key closes unless gameCompleted, where the right one does, matching the
     * labels drawn.
     */
    private static final void updateInfoScreen() {
        // The whole screen is cleared and redrawn on every frame here, unlike the menu's partial
        // updates.
        gfx.setClip(0, 0, SCR_W, SCR_H);
        gfx.setColor(0);
        gfx.fillRect(0, 0, SCR_W, SCR_H);

        switch (screenState) {
            case 0:
                stateStep = 0;
                screenState = 1;
                statusText = getText(11);

                break;
            case 1:
                String version = GloftGANG.instance.getAppProperty("MIDlet-Version");

                if (gameState == 13) {
                    int firstRow;

                    firstRow = 63 + stateStep * 10;

                    int limit = Math.min(firstRow + 10, 163); // min with 10 rows

                    fontSprite.palette = 0;

                    for (int line = firstRow; line < limit; line++) {
                        fontSprite.palette = 0;

                        if (line == 65) {
                            // Lines sit 11 px apart, so the first line is at y 9 and the tenth at
                            // y 108.
                            fontSprite.drawString(
                                gfx,
                                getText(65) + " " + version,
                                65,
                                (line - firstRow + 2) * 11 - 13,
                                Graphics.TOP | Graphics.HCENTER
                            );
                        } else if (line == 71) {
                            fontSprite.drawStringBox(
                                gfx,
                                getText(line),
                                SCR_W - 3,
                                (line - firstRow + 2) * 11 - 13,
                                Graphics.TOP | Graphics.RIGHT,
                                150, 0, 40,
                                false, true
                            );
                        } else {
                            fontSprite.drawStringId(gfx, line, 65, (line - firstRow + 2) * 11 - 13, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    drawingMenu = true;

                    if (!gameCompleted) {
                        drawSoftkeys(27, -1, -1);
                    } else {
                        drawSoftkeys(-1, -1, 29);
                    }

                    drawingMenu = false;
                } else {
                    int stringId;

                    // Each page is a title/body pair: id 19 + 2 * page when previousState is 7,
                    // else 163 + 2 * page, plus the next id.
                    if (previousState == 7) {
                        stringId = 19 + stateStep * 2;
                    } else {
                        stringId = 163 + stateStep * 2;
                    }

                    if (previousState == 7) {
                        // After state 7, the big font draws the text with palettes 3 and 1.
                        // drawingMenu stays false, so its soft key (id 36) also uses that font.
                        font.palette = 3;
                        font.drawStringId(gfx, stringId, 65, 15, Graphics.VCENTER | Graphics.HCENTER);
                        font.palette = 1;
                        font.drawStringId(gfx, stringId + 1, 67, 72, Graphics.VCENTER | Graphics.HCENTER);
                        drawSoftkeys(36, -1, -1);
                    } else {
                        fontSprite.palette = 1;
                        fontSprite.drawStringId(gfx, stringId, 65, 15, Graphics.VCENTER | Graphics.HCENTER);
                        fontSprite.palette = 0;
                        fontSprite.drawStringId(gfx, stringId + 1, 65, 72, Graphics.VCENTER | Graphics.HCENTER);

                        drawingMenu = true;
                        drawSoftkeys(27, -1, -1);
                        drawingMenu = false;
                    }
                }

                // Up stops at page 0 and down at the last page (9 for state 13, 3 for state 12).
                // Closing is checked only in frames where neither moved.
                if (keyStates[3] < 0) { // UP
                    --stateStep;

                    if (stateStep < 0) {
                        stateStep = 0;
                    }
                } else if (keyStates[9] < 0) { // DOWN
                    if ((gameState == 13 && stateStep + 1 < 10) || (gameState == 12 && stateStep + 1 < 4)) {
                        stateStep++;
                    } else {
                        if (gameState == 13) {
                            stateStep = 9;
                        }

                        if (gameState == 12) {
                            stateStep = 3;
                        }
                    }
                } else {
                    if ((!gameCompleted && keyStates[13] < 0) || (gameCompleted && keyStates[14] < 0)) {
                        screenState = 5;
                    }
                }

                if (stateStep != 0) {
                    // An arrow pointing up bobs between y 4 and 2 while earlier pages exist. An
                    // arrow pointing down bobs between y 125 and 127 while later pages exist.
                    drawArrow(65, 5 - arrowTick % 6 / 2 - 1, false, -7, 16777215, 16711680);
                }

                if ((gameState == 13 && stateStep < 9) || (gameState == 12 && stateStep < 3)) {
                    drawArrow(65, 125 + arrowTick % 6 / 2, false, 7, 16777215, 16711680);
                }

                arrowTick++;

                break;
            case 5:
                // Returning to state 7's flow switches to state 9 without a reset, asks for a full
                // redraw and sets stateStep 4.
                if (previousState == 7) {
                    dirtyFlags |= 255;
                    renderOnly = true;

                    setStateNoReset(9);

                    stateStep = 4;
                    screenState = 1;
                    statusText = getText(11);

                    break;
                }

                // A finished game goes to state 5 with the completion flag cleared when there are
                // no links, else to state 15.
                if (gameCompleted) {
                    if (noLinks) {
                        gameCompleted = false;
                        setState(5);
                    } else {
                        setState(15);
                    }

                    break;
                }

                if (gameState == 13) {
                    // Stores the menu row that opened this screen (5 for state 13, 4 for state
                    // 12), so updateMenu's entry step selects it again.
                    returnState = 5;
                } else {
                    returnState = 4;
                }

                setState(5);

                break;
        }
    }

    /**
     * Reads 13 application properties whose names are string ids 35..47 and lists the enabled
     * entry kinds in enabledEntries. Values compare trimmed and upper-cased: DEL removes an entry
     * and NO drops its value. countOnly updates the counters and noLinks without writing any
     * array.
     */
    public static final void readLinkProperties(boolean countOnly) {
        if (appProperties == null) {
            appProperties = new String[13];
        }

        int i;

        for (i = 0; i < 13; i++) {
            // Property names come from string ids 35..47. Values that are missing or blank after
            // trimming count as unset.
            appProperties[i] = GloftGANG.instance.getAppProperty(getText(35 + i));

            if (appProperties[i] == null || appProperties[i].trim().length() == 0) {
                appProperties[i] = null;
            }
        }

        if (!countOnly) {
            // enabledEntries holds at most 7 kinds (0..5 plus 6 or 7).
            enabledEntries = new byte[8];
            enabledSubEntries = new byte[4];
            enabledExtraEntries = new byte[4];
        }

        enabledCount = 0;
        enabledSubCount = 0;
        enabledExtraCount = 0;

        String entryValue;

        // Kinds 0..2 stay listed when unset or set to NO and are dropped only for DEL. NO also
        // clears the stored value.
        for (i = 0; i <= 2; ++i) {
            if (appProperties[i] == null) {
                entryValue = null;
            } else {
                entryValue = appProperties[i].trim().toUpperCase();
            }

            // entries marked DEL are left out
            if (entryValue == null || entryValue.compareTo(delLabel) != 0) {
                if (!countOnly) {
                    enabledEntries[enabledCount] = (byte) i;
                }

                enabledCount++;
            }

            if (entryValue != null && entryValue.compareTo(NO_LABEL) == 0) {
                appProperties[i] = null;
            }
        }

        // Properties 5..8 count only when set. DEL drops one, and NO keeps it counted but clears
        // its value. Any that count add kind 3.
        for (i = 0; i < 4; ++i) {
            if (appProperties[5 + i] != null) {
                String value;
                if ((value = appProperties[5 + i].trim().toUpperCase()).compareTo(delLabel) == 0 || value.compareTo(NO_LABEL) == 0) {
                    appProperties[5 + i] = null;
                }

                if (value.compareTo(delLabel) != 0) {
                    if (!countOnly) {
                        enabledSubEntries[enabledSubCount] = (byte) i;
                    }

                    enabledSubCount++;
                }
            }
        }

        if (enabledSubCount > 0) {
            if (!countOnly) {
                enabledEntries[enabledCount] = 3;
            }

            ++enabledCount;
        }

        // Properties 9..12 follow the same rules and add kind 4.
        for (i = 0; i < 4; ++i) {
            if (appProperties[9 + i] != null) {
                String value;
                if ((value = appProperties[9 + i].trim().toUpperCase()).compareTo(delLabel) == 0 || value.compareTo(NO_LABEL) == 0) {
                    appProperties[9 + i] = null;
                }

                if (value.compareTo(delLabel) != 0) {
                    if (!countOnly) {
                        enabledExtraEntries[enabledExtraCount] = (byte) i;
                    }

                    ++enabledExtraCount;
                }
            }
        }

        if (enabledExtraCount > 0) {
            if (!countOnly) {
                enabledEntries[enabledCount] = 4;
            }

            ++enabledCount;
        }

        // Kind 5 needs property 3 set to something other than DEL or NO.
        if (appProperties[3] != null) {
            entryValue = appProperties[3].trim().toUpperCase();

            // entries marked DEL or NO are left out
            if (entryValue.compareTo(delLabel) != 0 && entryValue.compareTo(NO_LABEL) != 0) {
                if (!countOnly) {
                    enabledEntries[enabledCount] = 5;
                }

                ++enabledCount;
            }
        }

        String linkValue;

        // When altLink is set, kind 7 replaces kind 6 and property 4 is not read.
        if (altLink) {
            if (!countOnly) {
                enabledEntries[enabledCount] = 7;
            }

            ++enabledCount;
        } else {
            // Without altLink, kind 6 is listed unless property 4 is DEL. A NO or missing value
            // leaves it listed with the value cleared.
            if (appProperties[4] != null) {
                linkValue = appProperties[4].trim().toUpperCase();
            } else {
                linkValue = null;
            }

            // entries marked DEL are left out
            if (linkValue == null || linkValue.compareTo(delLabel) != 0) {
                if (!countOnly) {
                    enabledEntries[enabledCount] = 6;
                }

                ++enabledCount;
            }

            if (linkValue == null || linkValue.compareTo(NO_LABEL) == 0) {
                appProperties[4] = null;
            }
        }

        // Worked example: with all 13 properties unset and altLink off, kinds 0, 1, 2 and 6 give
        // enabledCount 4, so noLinks is false. noLinks needs kinds 0..2 and 6 all marked DEL and
        // nothing for kinds 3..5.
        if (enabledCount == 0) {
            noLinks = true;
        } else {
            noLinks = false;
        }
    }

    /**
     * The recount keeps the counters and noLinks valid after the lists are freed.
     */
    public static final void refreshLinkCount() {
        // The count-only pass must run first, because it reads appProperties before they are
        // dropped.
        readLinkProperties(true);
        appProperties = null;
        enabledEntries = null;
        enabledSubEntries = null;
        enabledExtraEntries = null;
    }

}
