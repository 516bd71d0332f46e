import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    static int[] cellIds;
    static final int unitScale = 65536 / (baseScale * 2);
    static byte[] byteBufferG;
    static byte[] byteBufferH;
    public static int[] palette2;
    static byte[] byteBufferL;
    static byte[] byteBufferM;
    static short[] rowHeights;
    static short[] shortBufferQ;
    static short[] shortBufferT;
    static short[] findPressedDirection;
    static short[] frameTable;
    static short[] animTable;
    static byte[] byteBufferZ;
    static int frameCounter;
    static int cameraX;
    static int gameState;
    static int loadPhase;
    static int frameCounter3;
    static byte menuState;
    static int cameraOffset;
    static boolean paused = false;
    static String statusText;
    private static Image menuBackgroundImage;
    private static Sprite frameSprites;
    static boolean endFlag;
    private static Image backgroundImage;
    private static int menuBaseIndex;
    private static int menuItemCount;
    static int frameCounter5;
    static byte soundOn = 0;
    private static String debugMessage;
    private static int toastY;
    /**
     * Both tables are indexed by gameState. keyFlags marks states where idle detection runs, and
     * keyMap is -1 except in state 7.
     */
    final static boolean[] keyFlags = new boolean[]{false, false, false, true, true, true, false, true, true, true, true, true, false, true, true, true};
    final static int[] keyMap = new int[]{-1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    static int idleFrames = 0;
    static Graphics screenGraphics = null;
    private static Image offscreenImage = null;
    private static Graphics offscreenGraphics = null;
    final static int SCR_W = 130;
    final static int SCR_H = 130;
    static byte[] keyStates;
    static byte[] keyStateCurrent;
    static int firstPressedKey;
    static boolean isHidden = false;
    static boolean painting = false;
    static long nowMillis;
    static long lastInputTime = 0;
    private static boolean started = false;
    static long tick = 0;
    static GameLoop activeScreen = null;
    static boolean useMenuFontForSoftkeys = false;
    static int lastClipMode = -1;
    static int blinkCounter = 0;
    static Image cursorImage;
    static String[] appPropertyValues;
    static byte[] dataBlockA;
    static byte dataSelectorA;
    static byte[] dataBlockB;
    static byte dataSelectorB;
    static byte[] cityBytes;
    static byte enabledCountC;
    static boolean inputLocked;
    static boolean busy = false;
    static final String noLabel = new String("no").toUpperCase();
    static final String delLabel = new String("del").toUpperCase();
    public static boolean soundOn2 = true;
    static String pendingMessage = null;
    static boolean messagePending = false;
    static int currentLevel2;
    static int animTicks;
    public static boolean forceHud = false;
    static byte pendingAction;
    static byte pendingSpawn;
    static byte cursorMode = 1;
    static Sprite buttonSprites;
    static Sprite currentSprite;
    public static int dirtyFlags;

    /**
     * Game thread. It creates the back buffer, then ticks until gameState goes negative and
     * finally destroys the MIDlet. An exception escaping the loop ends the game the same way.
     */
    public final void run() {
        try {
            this.setCommandListener(null);
            this.setFullScreenMode(true);
            offscreenImage = Image.createImage(SCR_W, SCR_H);
            offscreenGraphics = offscreenImage.getGraphics();
            // paintFrame ignores calls until this is set, so a paint arriving before the buffer
            // exists draws nothing.
            started = true;

            // gameState indexes keyFlags and keyMap, so while running it must stay within 0..15.
            while (gameState >= 0) {
                Thread.yield();
                long l1 = System.currentTimeMillis();

                // Yields for about 15 ms before each frame so the event thread gets time.
                while (System.currentTimeMillis() - l1 < 15L) {
                    Thread.yield();
                }

                if (isHidden) {
                    continue;
                }

                nowMillis = System.currentTimeMillis();

                try {
                    if (!keyFlags[gameState] || isHidden) {
                        lastInputTime = nowMillis;
                    }

                    // After 30 s without input in a state that allows it, only state 7 (the one
                    // keyMap entry that isn't -1) gets a hideNotify/showNotify pair and two more
                    // repaints (idleFrames 4 → 3 → 2). Other states go straight to 1. At 1 every
                    // pass skips the repaint and the frame pacing until a key press resets
                    // lastInputTime.
                    if ((nowMillis - lastInputTime) > 30000L && keyFlags[gameState]) {
                        if (keyMap[gameState] != -1 && idleFrames == 0) {
                            idleFrames = 4;
                            this.hideNotify();
                            this.showNotify();
                        }

                        --idleFrames;

                        if (idleFrames < 1) {
                            idleFrames = 1;
                        }

                        try {
                            Thread.yield();
                        } catch (Exception ignored) {
                        }

                        if (idleFrames == 1) {
                            continue;
                        }
                    } else {
                        idleFrames = 0;
                    }
                } catch (Exception ignored) {
                }

                this.repaintScreen();

                // The message is opened here on the game thread, after the frame is requested, not
                // inside paint.
                if (messagePending) {
                    messagePending = false;
                    openUrl(pendingMessage);
                }

                long l2;

                // Pads each frame to 83 ms after nowMillis, about 12 frames per second. A negative
                // elapsed time (clock moved back) ends the wait at once.
                do {
                    l2 = System.currentTimeMillis() - nowMillis;
                    Thread.yield();
                } while (l2 >= 0L && l2 < 83L);
            }
        } catch (Exception e) {
            System.out.println("!!FATAL ERROR!! in cGame::run()::" + e);
            gameState = -1;
        }
        GloftGANG.instance.destroyApp(true);
    }

    final void repaintScreen() {
        this.repaint();
    }

    public final void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    /**
     * Runs one game step into the back buffer. painting blocks reentrant calls.
     */
    static final void paintFrame(Graphics g) {
        if (!painting && started && !isHidden) {
            painting = true;
            ++tick;

            try {
                screenGraphics = offscreenGraphics;
                runState();

                // The back buffer reaches the screen only when frameCounter is 0 or 5; anchor 20
                // is TOP | LEFT. frameCounter drops by one per frame and activeScreen.activate()
                // fires at 1. On other counts the displayed picture stays as it was.
                if (frameCounter == 0 || frameCounter == 5) {
                    g.drawImage(offscreenImage, 0, 0, 20);
                }

                if (frameCounter == 1) {
                    activeScreen.activate();
                }

                if (frameCounter >= 1) {
                    --frameCounter;
                }
            } catch (Exception e) {
                // gameState -1 makes run() leave its loop and destroy the app.
                gameState = -1;
            }

            // Drawn straight onto the screen every frame, after the blit.
            if (debugMessage != null && debugMessage.length() > 0) {
                g.setClip(0, 0, SCR_W, SCR_H);
                g.setColor(0, 0, 0);
                g.fillRect(0, toastY, SCR_W, g.getFont().getHeight());
                g.setColor(255, 255, 255);
                g.drawString(debugMessage, 1, toastY, 20);
            }

            // Runs after the step, even when the step threw, so runState always reads the snapshot
            // from the end of the previous frame.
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
    public static final void drawMenuItems(int left, int middle, int right) {
        Object unused = null;

        Sprite font;

        // Callers set useMenuFontForSoftkeys around the call to use buttonSprites. The palette and
        // mode set here stay on the sprite afterwards.
        if (!useMenuFontForSoftkeys) {
            (font = currentSprite).palette = 1;
            font.setMode(2);
        } else {
            (font = buttonSprites).palette = 0;
        }

        screenGraphics.setClip(0, 0, SCR_W, SCR_H);

        // y is SCR_W, which is the bottom edge only because the screen is square.
        font.drawStringId(screenGraphics, left, 0, SCR_W, 36);
        font.drawStringId(screenGraphics, middle, 65, SCR_W, 33);
        font.drawStringId(screenGraphics, right, 126, SCR_W, 40);
    }

    protected final void keyPressed(int keyCode) {
        lastInputTime = System.currentTimeMillis();
        byte action;
        action = keyToAction(keyCode);
        // A press only counts from idle. A held key is ignored, and a release not yet consumed is
        // dropped and restarted at 1.
        if (keyStateCurrent[action] > 0) {
            return;
        }
        if (keyStateCurrent[action] < 0) {
            keyStateCurrent[action] = 0;
        }
        if (keyStateCurrent[action] < 126) {
            ++keyStateCurrent[action];
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte action;
        // Negating the held count marks the release. An idle key is left alone, so soft keys
        // already negated by updateKeys are not touched again.
        if (keyStateCurrent[action = keyToAction(keyCode)] > 0) {
            keyStateCurrent[action] *= -1;
        }
    }

    /**
     * Maps a key code to an action index 0..14. Game actions map to 3, 5, 7, 9 and 6, the same
     * values keypad digits 2, 4, 6, 8 and 5 get below (digit + 1).
     */
    final byte keyToAction(int keyCode) {
        // getGameAction throws IllegalArgumentException for a code that is not a key. The raw
        // checks below still run in that case.
        try{
            int action;
            if ((action = getGameAction(keyCode)) == 1) {
                return 3;
            }

            if (action == 2) {
                return 5;
            }

            if (action == 5) {
                return 7;
            }

            if (action == 6) {
                return 9;
            }

            // Soft key codes are tested before FIRE, so a soft key reported as FIRE still yields
            // 13 or 14.
            if (keyCode == -1) {
                return 13;
            }

            if (keyCode == -4) {
                return 14;
            }

            if (action == 8) {
                return 6;
            }
        }catch(Exception e){
        }

        // Raw codes 1, 2, 5 and 6 equal Canvas.UP, LEFT, RIGHT and DOWN.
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

        if (keyCode == 35) {
            return 12;
        }

        if (keyCode == 42) {
            return 11;
        }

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
        // keyStateCurrent.
        return 0;
    }

    /**
     * Ages the per-action key counters once per frame and copies them to keyStates, which game
     * logic reads. 0 is idle, n > 0 is held for n frames (capped at 126), and a negative value
     * means released since the last update. A release is reported for one frame and then cleared.
     */
    final static void updateKeys() {
        firstPressedKey = -1;

        for (int index = 0; index < 15; ++index) {
            keyStates[index] = keyStateCurrent[index];

            if (keyStateCurrent[index] != 0) {
                if (keyStateCurrent[index] < 0) {
                    keyStateCurrent[index] = 0;
                } else if (keyStateCurrent[index] < 126) {

                    // first key pressed is captured here
                    if (keyStateCurrent[index] == 1) {
                        // When several keys become new in the same frame, the highest index wins
                        // because later matches overwrite earlier ones.
                        firstPressedKey = index;
                    }

                    ++keyStateCurrent[index];

                    // Soft keys (13, 14) turn into a release right after their first frame. Menus
                    // therefore see a one-shot release on the next update even while the key is
                    // still held.
                    if (index >= 13) {
                        keyStateCurrent[index] *= -1;
                    }
                }
            }
        }
    }

    final static void clearKeys() {
        for(int i = 0; i < 15; i++){
            keyStates[i] = keyStateCurrent[i] = 0;
        }
    }

    /**
     * Main-menu state machine: 0 enters, 1 main list, 2 options, 5 leaves for the game, 6 yes/no
     * confirmation. cameraOffset is the selected row, and item i uses string id menuBaseIndex + i.
     * frameCounter3 carries the row to restore on re-entry, with -1 meaning none.
     */
    private static final void updateMenuState() {
        switch (menuState) {
            case 0:
                dirtyFlags = 1;

                if (frameCounter3 == -1) {
                    if (endFlag) {
                        cameraOffset = 1;
                    } else {
                        cameraOffset = 0;
                    }
                } else {
                    cameraOffset = frameCounter3;
                    frameCounter3 = -1;
                }

                // set menu state to 1
                menuState = 1;

                // set some globals used on main menu
                menuBaseIndex = 4;
                menuItemCount = 7;
                statusText = getString(11);

                initMissionState();

                menuBackgroundImage = null;

                break;
            case 1:
                // if a select key was released
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (cameraOffset) {
                        // NOTE: these values are set in case 0 (="enter menu state")
                        case 0:
                            if (endFlag) {
                                // -2 marks the new-game confirmation; case 6 tells it apart from
                                // the exit one (-1).
                                frameCounter3 = -2;
                                statusText = getString(17);
                                menuState = 6;
                                dirtyFlags = 1;
                                cameraOffset = 1;
                                menuBaseIndex = 12;
                                menuItemCount = 2;
                            } else {
                                menuState = 5;
                                resetGameState();
                                return;
                            }

                            return;
                        case 1:
                            // Without endFlag row 1 does nothing; it is drawn in palette 2 and
                            // skipped by navigation.
                            if (endFlag) {
                                menuState = 5;
                                return;
                            } else {
                                break;
                            }
                        case 2:
                            updateSound();
                            setScreen(15);
                            return;
                        case 3:
                            // enter options menu
                            menuState = 2;
                            dirtyFlags = 1;
                            statusText = getString(7);
                            menuBaseIndex = 18; // array index
                            menuItemCount = 3;
                            cameraOffset = 0;

                            break;
                        case 4:
                            setScreen(12);
                            return;
                        case 5:
                            setScreen(13);
                            return;
                        case 6:
                            frameCounter3 = -1;
                            statusText = getString(16);
                            menuState = 6;
                            cameraOffset = 1;
                            dirtyFlags = 1;
                            menuBaseIndex = 12;
                            menuItemCount = 2;
                            return;
                    }
                }
                break;
            case 2:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (cameraOffset) {
                        case 0:
                            cycleLanguage();
                            break;
                        case 1:
                            soundOn = (byte) (1 - soundOn);
                            vibrate2(200);
                            break;
                        case 2:
                            cursorMode = (byte) (1 - cursorMode);
                    }
                }

                // Back returns to the main list with the cursor on row 3, the options entry.
                if (keyStates[13] < 0) {
                    frameCounter3 = 3;
                    menuState = 0;
                    return;
                }

                break;
            case 4:
                break;
            case 5:
                // Only rows 0 and 1 arrive here from the main list or the confirmation.
                if (cameraOffset != 0 && cameraOffset != 1) {
                    break;
                }

                currentLevel2 = 0;
                pendingAction = -1;
                pendingSpawn = -1;
                buttonSprites = null;
                backgroundImage = null;
                frameSprites = null;
                updateSound();

                playEffect(0);
                playEffect(0);
                setScreen(6);
                openResource("/c");

                // currentSprite is built from entry 0 once and reused. closeResource still runs
                // when loading is skipped.
                if (currentSprite == null) {
                    byte[] firstEntry = readEntry(0);

                    currentSprite = new Sprite();
                    currentSprite.load(firstEntry, 0);

                    for (int i = 0; i < currentSprite.moduleCount; ++i) {
                        currentSprite.buildModule(i, 0, -1, -1);
                    }

                    currentSprite.finishLoading();
                }

                currentSprite.setMode(2);
                currentSprite.setStyle(0);
                closeResource();

                return;
            case 6:
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (cameraOffset == 0) {
                        if (frameCounter3 == -1) {
                            setScreen(-1);
                            return;
                        }

                        resetGameState();
                        menuState = 5;
                        cameraOffset = 0;
                        dirtyFlags = 1;
                        return;
                    } else {
                        // Returns the cursor to the row that opened the dialog: 6 for exit, 0 for
                        // new game.
                        frameCounter3 = frameCounter3 == -1 ? 6 : 0;
                        menuState = 0;
                        return;
                    }
                } else if (keyStates[13] < 0) {
                    frameCounter3 = frameCounter3 == -1 ? 6 : 0;
                    menuState = 0;
                    return;
                }
                break;
            default:
                menuState = 1;
                statusText = getString(11);
                dirtyFlags = 1;
        }

        drawMenu();

        // Navigation wraps. On the main list row 2 is skipped when inputLocked and row 1 without
        // endFlag. Up tests row 2 first and down tests row 1 first, so one press steps over both
        // hidden rows (3 ↔ 0).
        if (keyStates[3] < 0) { // UP
            // The next drawMenu repaints just the row being left (dirtyFlags 4).
            lastClipMode = cameraOffset;
            --cameraOffset;

            if (cameraOffset < 0) {
                cameraOffset = menuItemCount - 1;
            }

            if (inputLocked && menuState == 1 && cameraOffset == 2) {
                --cameraOffset;
            }

            if (menuState == 1 && cameraOffset == 1 && !endFlag) {
                --cameraOffset;
            }

            dirtyFlags = 4;
        } else if (keyStates[9] < 0) { // DOWN
            lastClipMode = cameraOffset;
            ++cameraOffset;
            cameraOffset %= menuItemCount;

            if (menuState == 1 && cameraOffset == 1 && !endFlag) {
                ++cameraOffset;
            }

            if (inputLocked && menuState == 1 && cameraOffset == 2) {
                ++cameraOffset;
            }

            dirtyFlags = 4;
        }

    }

    private static final void drawBackground() {
        for (int i = 0; i < 55; ++i) {
            screenGraphics.setColor(blendColor(6459040, 6459040, (i - 0) * 255 / 55));
            screenGraphics.drawLine(0, i, SCR_W, i);
        }

        screenGraphics.setColor(6459040);
        screenGraphics.fillRect(0, 55, SCR_W, 75);
        screenGraphics.drawImage(backgroundImage, SCR_W / 2, 0, 17);
    }

    /**
     * Redraws within a clip chosen by dirtyFlags: 1 whole screen, 2 selected row, 4 the row in
     * lastClipMode. It ends with dirtyFlags 2, so later frames touch only the selected row until
     * more is requested.
     */
    private static final void drawMenu() {
        if (menuItemCount == 2) {
            dirtyFlags = 1;
        }

        int index;
        int selected = index = cameraOffset;

        // When inputLocked hides row 2, rows below it move up one slot.
        if (inputLocked && menuState == 1 && selected > 2) {
            index--;
        }

        if (dirtyFlags == 1) {
            screenGraphics.setClip(0, 0, SCR_W, SCR_H);
        } else if (dirtyFlags == 2) {
            // Rows are 12 px apart from y 41 and shift right by row * 3 / 2; row 3 draws text at x
            // 30, y 77.
            int clipX = 26 + index * 3 / 2 - 4;
            screenGraphics.setClip(clipX - 2, 41 + index * 12 - 5, 104, 12);
        } else if (dirtyFlags == 4) {
            screenGraphics.setClip(0, 41 + (inputLocked && menuState == 1 && lastClipMode > 2 ? lastClipMode - 1 : lastClipMode) * 12 - 5, SCR_W, 12);
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCR_W, SCR_H);

        drawBackground();

        if (statusText != "") {
            buttonSprites.palette = 0;
            buttonSprites.drawString(screenGraphics, statusText, SCR_W - 2, 5, 24);
        }

        int row;

        // draws the menu entries from top to bottom
        for (int menuItem = 0; menuItem < menuItemCount; menuItem++) {
            row = menuItem;

            if (inputLocked && menuState == 1) {
                if (row == 2) {
                    continue;
                }

                if (row > 2) {
                    row--;
                }
            }

            int step = 0;

            if (menuItem == cameraOffset) {
                int x = 27 + row * 3 / 2 - 4;
                int y = 41 + row * 12 - 4;
                step = 0;

                // highlight bar behind the selected entry
                screenGraphics.setColor(255, 155, 0);
                screenGraphics.fillRect(x, y, 2, 3);
                screenGraphics.fillRect(x + 1, y, 1, 6);

                x += 2;

                // The bar narrows by 1 px every two rows and fades from (255,155,0) toward
                // (255,70,70) in 5 px slices. For row 0 the width is 94, slices start at 0..85,
                // and the last 4 px reuse slice 85's colour.
                int barWidth = 94 - row / 2;

                for (step = 0; step <= barWidth - 5; step += 5) {
                    screenGraphics.setColor(255, 155 - 85 * step / barWidth, 70 * step / barWidth);
                    screenGraphics.fillRect(x + step, y, 5, 10);
                }

                screenGraphics.fillRect(x + step, y, barWidth - step, 10);
                x += barWidth;

                screenGraphics.fillRect(x, y + 3, 1, 7);
                screenGraphics.fillRect(x + 1, y + 6, 1, 4);

                // tick & 8 flips every 8 frames, so the selected label blinks.
                buttonSprites.palette = ((tick & 8L) != 0) ? 0 : 1;
            } else if (!inputLocked && menuState == 1 && menuItem == 2) {
                buttonSprites.palette = 1;
            } else {
                buttonSprites.palette = 0;
            }

            if (!endFlag && menuState == 1 && menuItem == 1) {
                buttonSprites.palette = 2;
            }

            if (menuState == 2) { // menu: options
                String suffix = "";

                // Appended values use ids 21 + cameraX, 13 - soundOn (12 or 13) and 26 -
                // cursorMode (25 or 26).
                if (menuItem == 0) {
                    suffix = getString(21 + cameraX);
                } else if (menuItem == 1) {
                    suffix = getString(13 - soundOn);
                } else if (menuItem == 2) {
                    suffix = getString(26 - cursorMode);
                }

                buttonSprites.drawString(
                    screenGraphics,
                    getString(menuBaseIndex + menuItem) + suffix,
                    26 + row * 3 / 2,
                    42 + row * 12,
                    6
                );
            } else {
                buttonSprites.drawStringId(
                    screenGraphics,
                    menuBaseIndex + menuItem,
                    26 + row * 3 / 2,
                    42 + row * 12,
                    6
                );
            }
        }

        useMenuFontForSoftkeys = true;

        if (menuState != 1) {
            // soft key labels, given as string ids
            drawMenuItems(27, -1, 28);
        } else {
            drawMenuItems(-1, -1, 28);
        }

        useMenuFontForSoftkeys = false;

        if (!inputLocked && menuState == 1) {
            // setClip replaces the earlier clip, so this icon area repaints on every call whatever
            // dirtyFlags was.
            screenGraphics.setClip(1, 60, 24, 10);
            drawBackground();

            if (soundOn2 && (tick & 8L) != 0) {
                frameSprites.drawFrame(screenGraphics, 4, 18, 62, 0);
            }
        }

        dirtyFlags = 2;
    }

    /**
     * Paged text screens for gameState 12 (pages 0..3) and 13 (pages 0..9), with cameraOffset as
     * the page. The left soft key closes unless paused, where the right one does, matching the
     * labels drawn.
     */
    private static final void drawDialog() {
        screenGraphics.setClip(0, 0, SCR_W, SCR_H);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCR_W, SCR_H);

        switch (menuState) {
            case 0:
                cameraOffset = 0;
                menuState = 1;
                statusText = getString(11);

                break;
            case 1:
                String version = ((MIDlet) GloftGANG.instance).getAppProperty("MIDlet-Version");

                if (gameState == 13) {
                    int firstRow;

                    // Ten lines per page from id 63 + page * 10; the last page ends at 162, so the
                    // 163 cap never cuts a page.
                    firstRow = 63 + cameraOffset * 10;

                    int limit = Math.min(firstRow + 10, 163); // min with 10 rows

                    buttonSprites.palette = 0;

                    for (int line = firstRow; line < limit; line++) {
                        buttonSprites.palette = 0;

                        // Lines sit at (line - firstRow + 2) * 11 - 13, i.e. y 9 for the first and
                        // 11 px apart.
                        if (line == 65) {
                            buttonSprites.drawString(
                                screenGraphics,
                                getString(65) + " " + version,
                                65,
                                (line - firstRow + 2) * 11 - 13,
                                17
                            );
                        } else if (line == 71) {
                            buttonSprites.drawStringBox(
                                screenGraphics,
                                getString(line),
                                SCR_W - 3,
                                (line - firstRow + 2) * 11 - 13,
                                24,
                                150, 0, 40,
                                false, true
                            );
                        } else {
                            buttonSprites.drawStringId(screenGraphics, line, 65, (line - firstRow + 2) * 11 - 13, 17);
                        }
                    }

                    useMenuFontForSoftkeys = true;

                    if (!paused) {
                        drawMenuItems(27, -1, -1);
                    } else {
                        drawMenuItems(-1, -1, 29);
                    }

                    useMenuFontForSoftkeys = false;
                } else {
                    int stringId;

                    // Each page is a title/body pair: id 19 + 2 * page when loadPhase is 7, else
                    // 163 + 2 * page, plus the next id.
                    if (loadPhase == 7) {
                        stringId = 19 + cameraOffset * 2;
                    } else {
                        stringId = 163 + cameraOffset * 2;
                    }

                    if (loadPhase == 7) {
                        currentSprite.palette = 3;
                        currentSprite.drawStringId(screenGraphics, stringId, 65, 15, 3);
                        currentSprite.palette = 1;
                        currentSprite.drawStringId(screenGraphics, stringId + 1, 67, 72, 3);
                        drawMenuItems(36, -1, -1);
                    } else {
                        buttonSprites.palette = 1;
                        buttonSprites.drawStringId(screenGraphics, stringId, 65, 15, 3);
                        buttonSprites.palette = 0;
                        buttonSprites.drawStringId(screenGraphics, stringId + 1, 65, 72, 3);

                        useMenuFontForSoftkeys = true;
                        drawMenuItems(27, -1, -1);
                        useMenuFontForSoftkeys = false;
                    }
                }

                if (keyStates[3] < 0) { // UP
                    --cameraOffset;

                    if (cameraOffset < 0) {
                        cameraOffset = 0;
                    }
                } else if (keyStates[9] < 0) { // DOWN
                    if ((gameState == 13 && cameraOffset + 1 < 10) || (gameState == 12 && cameraOffset + 1 < 4)) {
                        cameraOffset++;
                    } else {
                        if (gameState == 13) {
                            cameraOffset = 9;
                        }

                        if (gameState == 12) {
                            cameraOffset = 3;
                        }
                    }
                } else {
                    if ((!paused && keyStates[13] < 0) || (paused && keyStates[14] < 0)) {
                        menuState = 5;
                    }
                }

                if (cameraOffset != 0) {
                    drawCross(65, 5 - blinkCounter % 6 / 2 - 1, false, -7, 16777215, 16711680);
                }

                if ((gameState == 13 && cameraOffset < 9) || (gameState == 12 && cameraOffset < 3)) {
                    drawCross(65, 125 + blinkCounter % 6 / 2, false, 7, 16777215, 16711680);
                }

                blinkCounter++;

                break;
            case 5:
                if (loadPhase == 7) {
                    dirtyFlags |= 255;
                    forceHud = true;

                    setScreenRaw(9);

                    cameraOffset = 4;
                    menuState = 1;
                    statusText = getString(11);

                    break;
                }

                if (paused) {
                    if (inputLocked) {
                        paused = false;
                        setScreen(5);
                    } else {
                        setScreen(15);
                    }

                    break;
                }

                // Saves the main-menu row that opened this screen (4 opens 12, 5 opens 13) so
                // state 0 restores the cursor.
                if (gameState == 13) {
                    frameCounter3 = 5;
                } else {
                    frameCounter3 = 4;
                }

                setScreen(5);

                break;
        }
    }

    /**
     * Reads 13 application properties whose names are string ids 35..47 and lists the enabled
     * entry kinds in dataBlockA. Values compare trimmed and upper-cased: DEL removes an entry and
     * NO drops its value. countOnly updates the counters and inputLocked without writing any
     * array.
     */
    public static final void parseAppProperties(boolean countOnly) {
        if (appPropertyValues == null) {
            appPropertyValues = new String[13];
        }

        int i;

        for (i = 0; i < 13; i++) {
            appPropertyValues[i] = ((MIDlet) GloftGANG.instance).getAppProperty(getString(35 + i));

            if (appPropertyValues[i] == null || appPropertyValues[i].trim().length() == 0) {
                appPropertyValues[i] = null;
            }
        }

        if (!countOnly) {
            // dataBlockA holds at most 7 kinds (0..5 plus 6 or 7).
            dataBlockA = new byte[8];
            dataBlockB = new byte[4];
            cityBytes = new byte[4];
        }

        dataSelectorA = 0;
        dataSelectorB = 0;
        enabledCountC = 0;

        String stringA;

        // Properties 0..2 are on by default; a missing value keeps the entry.
        for (i = 0; i <= 2; ++i) {
            if (appPropertyValues[i] == null) {
                stringA = null;
            } else {
                stringA = appPropertyValues[i].trim().toUpperCase();
            }

            // entries marked DEL are left out
            if (stringA == null || stringA.compareTo(delLabel) != 0) {
                if (!countOnly) {
                    dataBlockA[dataSelectorA] = (byte) i;
                }

                dataSelectorA++;
            }

            if (stringA != null && stringA.compareTo(noLabel) == 0) {
                appPropertyValues[i] = null;
            }
        }

        // Properties 5..8 count only when set; DEL and NO both clear the value but only DEL drops
        // the entry. Any survivor adds kind 3.
        for (i = 0; i < 4; ++i) {
            if (appPropertyValues[5 + i] != null) {
                String value;
                if ((value = appPropertyValues[5 + i].trim().toUpperCase()).compareTo(delLabel) == 0 || value.compareTo(noLabel) == 0) {
                    appPropertyValues[5 + i] = null;
                }

                if (value.compareTo(delLabel) != 0) {
                    if (!countOnly) {
                        dataBlockB[dataSelectorB] = (byte) i;
                    }

                    dataSelectorB++;
                }
            }
        }

        if (dataSelectorB > 0) {
            if (!countOnly) {
                dataBlockA[dataSelectorA] = 3;
            }

            ++dataSelectorA;
        }

        // Same rule for properties 9..12; any survivor adds kind 4.
        for (i = 0; i < 4; ++i) {
            if (appPropertyValues[9 + i] != null) {
                String value;
                if ((value = appPropertyValues[9 + i].trim().toUpperCase()).compareTo(delLabel) == 0 || value.compareTo(noLabel) == 0) {
                    appPropertyValues[9 + i] = null;
                }

                if (value.compareTo(delLabel) != 0) {
                    if (!countOnly) {
                        cityBytes[enabledCountC] = (byte) i;
                    }

                    ++enabledCountC;
                }
            }
        }

        if (enabledCountC > 0) {
            if (!countOnly) {
                dataBlockA[dataSelectorA] = 4;
            }

            ++dataSelectorA;
        }

        if (appPropertyValues[3] != null) {
            stringA = appPropertyValues[3].trim().toUpperCase();

            // entries marked DEL or NO are left out
            if (stringA.compareTo(delLabel) != 0 && stringA.compareTo(noLabel) != 0) {
                if (!countOnly) {
                    dataBlockA[dataSelectorA] = 5;
                }

                ++dataSelectorA;
            }
        }

        String stringB;

        // When busy, kind 7 replaces kind 6 and property 4 is not read.
        if (busy) {
            if (!countOnly) {
                dataBlockA[dataSelectorA] = 7;
            }

            ++dataSelectorA;
        } else {
            if (appPropertyValues[4] != null) {
                stringB = appPropertyValues[4].trim().toUpperCase();
            } else {
                stringB = null;
            }

            // entries marked DEL are left out
            if (stringB == null || stringB.compareTo(delLabel) != 0) {
                if (!countOnly) {
                    dataBlockA[dataSelectorA] = 6;
                }

                ++dataSelectorA;
            }

            if (stringB == null || stringB.compareTo(noLabel) == 0) {
                appPropertyValues[4] = null;
            }
        }

        // With no entries the main menu hides row 2.
        if (dataSelectorA == 0) {
            inputLocked = true;
        } else {
            inputLocked = false;
        }
    }

    /**
     * The recount keeps the counters and inputLocked valid after the lists are freed.
     */
    public static final void releaseAppProperties() {
        parseAppProperties(true);
        appPropertyValues = null;
        dataBlockA = null;
        dataBlockB = null;
        cityBytes = null;
    }

}
