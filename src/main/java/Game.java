import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int[] cellSlots;
    // qualified access keeps this initializer legal wherever stepDivisor is declared
    static final int STEP_SIZE = 65536 / (Game.stepDivisor * 2);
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
    static int cameraLeft;
    static int gameState;
    static int menuId;
    static int returnState;
    static byte screenState;
    static int cameraFrame;
    static boolean paused = false;
    static String statusText;
    private static Image logoImage;
    private static Animation menuSprite;
    private static Image backgroundImage2;
    private static int pageIndex;
    static int offsetX;
    static int offsetY;
    static byte difficulty = 0;
    private static String errorMessage;
    static final boolean[] ACTION_FLAGS = {false, false, false, true, true, true, false, true, true, true, true, true,
            false, true, true, true};
    static final int[] ACTION_ALIASES = {-1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    static int tickCount = 0;
    static Graphics gfx = null;
    static byte[] keyStates;
    static byte[] keyState;
    static boolean paused2 = false;
    static long animTick = 0L;
    static long frameTick2 = 0L;
    static SoundPlayer currentScreen = null;
    static Thread gameThread = null;
    static boolean drawingMenu = false;
    static final String NO_LABEL = new String("no").toUpperCase();
    public static boolean soundEnabled = true;
    static short[][] shortTables;
    static byte[] gfxData;
    static byte[][] animData;
    static boolean[] activeFlags;
    static byte[][] altEnable;
    static short[][] frameSets;
    static int backgroundColor;
    static int moveCount;
    public static boolean exitRequested = false;
    public static boolean debugMode = false;
    public static boolean pendingExit = false;
    static Ship player = null;
    static byte difficulty2;
    static boolean hidden;
    static boolean blocked;
    static boolean inCutscene;
    static boolean dialogOpen;
    static byte difficultyToggle = 1;
    private static long lastFrameTime2;
    static final byte[] buttonMap = new byte[15];
    static Animation fontSprite;
    static Animation font;
    public static int dirtyFlags;
    static short[] itemStats;
    static int[] panelColors;
    static short[] altPanelRects;
    static int[] altPanelColors;
    static short[] dialogData;
    static short[][] columnBounds;
    static int activeSlot2 = -1;
    static boolean bonusUnlocked;
    static boolean battleMode;
    static boolean hideOption;
    static int timer;
    static String message;
    static String itemName;
    static String infoText = "";
    static int bonus;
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
    static int renderModeNext = 1;
    static int cacheFlag = 1;
    static int[] palette;
    static int scaleX;
    static int scaleY;
    static int cameraX2;
    static int cameraY2;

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
        Game.menuId = -1;
        Game.returnState = -1;
        // 6000 / 4 = 1500 ints.
        Animation.pixelBuffer = new int[6000 / 4];
        // The sound thread is static and is started only on the first construction.
        if (Game.currentScreen == null) {
            Game.currentScreen = new SoundPlayer();
            Game.gameThread = new Thread(Game.currentScreen);
            Game.gameThread.start();
        }
    }

    // loads one resource group per call and advances the loading bar
    private static final void advanceState() {
    if (Game.cameraFrame == 0) {
        Game.font = null;

        buildBackBuffer();

        Game.renderModeNext = 1;
        invalidateCamera();

        if (Game.menuId < 2) {
            Game.backBuffer.setColor(0);
            Game.backBuffer.setClip(0, 0, 132, 176);
            invalidateRegion(0, 0, 160, 170);
            Game.backBuffer.fillRect(0, 0, 132, 176);
        }

        Game.backgroundColor = 0;
    } 
    else if (Game.cameraFrame == 1) {
        // The tables from "/e" are read only once, while Ship.dirVector is still null. loadText
        // still runs on every load.
        if (Ship.dirVector == null) {
            openResource("/e");

            byte[][] bData = readByteMatrix(0);      
            short[][] sData = readShortMatrix(1);    
            int[][] iData = readIntMatrix(2);       
            closeResource();

            Ship.dirVector = sData[0];
            Ship.dirVectorAlt = sData[1];
            moverCosts = sData[2];
            scriptData = sData[3];
            triggerData = sData[4];
            animTimes = sData[5];
            animData2 = sData[6];
            objectData = sData[7];
            hitBoxes = sData[8];
            collisionData = sData[9];
            itemStats = sData[10];
            altPanelRects = sData[11];

            // altPanelRects holds groups of 4, and the second value of each group is moved down
            // 16. Trailing entries past a full group are left unchanged.
            for (int i = 0; i < altPanelRects.length / 4; ++i) {
                altPanelRects[i * 4 + 1] += 16;
            }

            Game.frameSets = new short[5][];
            for (int j = 0; j < 5; ++j) {
                Game.frameSets[j] = sData[12 + j];
            }

            actorIds = sData[17];
            animIds = sData[18];
            animFlags = sData[19];
            dialogData = sData[20];
            Game.columnBounds = new short[6][];
            for (int k = 0; k < 6; ++k) {
                Game.columnBounds[k] = sData[21 + k];
            }

            Game.altPrices = sData[27];
            Game.menuData = sData[28];
            cellSlots = iData[0];
            cellIndex = iData[1];
            scoreTable = iData[2];
            colorTable = iData[3];
            Game.palette = iData[4];
            Game.panelColors = iData[5];
            Game.altPanelColors = iData[6];
            Ship.palette = iData[7];
            Game.tileData = bData[0];
            Game.levelData = bData[1];
            Game.tileData2 = bData[2];
            Game.mapBytes = bData[3];
            Game.bitmapData = bData[4];
            Game.costScales = bData[5];
            Game.soundData = bData[6];
            Game.textData = bData[7];
            Game.gfxData = bData[8];
            Game.animData = new byte[2][];
            Game.animData[0] = bData[9];
            Game.animData[1] = bData[10];
            // One flag per entry of animData[0]; both arrays share that index.
            Game.activeFlags = new boolean[Game.animData[0].length];
            Game.altEnable = new byte[2][];
            Game.altEnable[0] = bData[11];
            Game.altEnable[1] = bData[12];
            Ship.steerOffsets = bData[13];
            Game.extraData = bData[14];
            Game.cellKinds = bData[15];
            Game.levelData2 = bData[16];
        }
        loadText(2);
    } 
    else if (Game.cameraFrame == 4) {
        if (Game.menuId < 2) {
            openResource("/t");
            logoImage = readImage(0);
        }
        openResource("/b");
        backgroundImage2 = readImage(0);
        closeResource();
    } 
    else if (Game.cameraFrame == 2) {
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
    else if (Game.cameraFrame == 3) {
        openResource("/d");
        byte[] sprData = readEntry(2);
        (Game.menuSprite = new Animation()).readData(sprData, 0);
        closeResource();
        Game.menuSprite.buildImages(0, 0, -1, -1);
        Game.menuSprite.releaseData();
    } 
    else if (Game.cameraFrame == 6) {
        startSound(0);
        closeResource();
    }

    int progress;
    if (Game.menuId == 1) {
        // Progress is scaled to the 132-pixel width. On the menuId 1 path frame 6 gives 132.
        // Otherwise the bar starts part-filled: frame 0 gives 112 and frame 5 gives 132.
        progress = Game.cameraFrame * 132 / 6;
    } else {
        progress = (28 + Game.cameraFrame) * 132 / 33;
    }
    drawProgressBar(progress);

    Game.cameraFrame++;
    // Runs between steps so buffers dropped by this step can be collected before the next one
    // loads.
    System.gc();

    // The step for frame 6 has just run. Step 5 loads nothing and only moves the bar.
    if (Game.cameraFrame >= 7) {
        if (Game.menuId < 2) {
            // If syncSaveData(false) returns false, sound falls back to enabled.
            if (!syncSaveData(false)) {
                Game.soundEnabled = true;
            }
            releaseProperties();
            setState(3);
            // Preselects the second entry of the two-item menu that drawMainMenu reads from
            // cameraFrame.
            Game.cameraFrame = 1;
        } else {
            syncSaveData(true);
            if (Game.paused) {
                setState(13);
            } else {
                setState(5);
            }
            // Restarts sound 0 only when it is not already playing, so entering the game does not
            // cut it off.
            if (!isSoundPlaying(0)) {
                notifySound(0);
            }
        }
    }
}


    private static final void drawMainMenu() {
        Game.gfx.setColor(0);
        Game.gfx.setClip(0, 0, 132, 176);

        Game.gfx.setColor(0);
        Game.gfx.fillRect(0, 0, 132, 176);
        Game.fontSprite.palette = 0;
        Game.fontSprite.drawTextById(Game.gfx, 2, 66, 83, 33);
        Game.gfx.setColor(16777215);
        Game.gfx.drawLine(35, 88, 35 + 61, 88);

        // Bit 3 of frameTick2 blinks the selected entry, switching every 8 ticks.
        int selectedA = (Game.cameraFrame == 0 && (Game.frameTick2 & 8L) == 0L) ? 1 : 0;
        Game.fontSprite.palette = selectedA;
        // Ids swap with the selection: cameraFrame 0 draws 14 and 13, and 1 draws 12 and 15.
        Game.fontSprite.drawTextById(Game.gfx, 14 - Game.cameraFrame * 2, 66, 88 + 15, 3);

        int selectedB = (Game.cameraFrame == 1 && (Game.frameTick2 & 8L) == 0L) ? 1 : 0;
        Game.fontSprite.palette = selectedB;
        Game.fontSprite.drawTextById(Game.gfx, 13 + Game.cameraFrame * 2, 66, 118, 3);

        Game.fontSprite.palette = 0;
        Game.drawingMenu = true;
        drawCommandBar(-1, -1, 28);
        Game.drawingMenu = false;

        if (Game.keyStates[3] < 0 || Game.keyStates[9] < 0) {
            Game.cameraFrame ^= 1;
        }

        if (Game.keyStates[6] < 0 || Game.keyStates[14] < 0) {
            if (Game.cameraFrame == 0) {
                // The first entry starts with cameraLeft 3, the second with 0.
                Game.cameraLeft = 3;
            } else {
                Game.cameraLeft = 0;
            }
            syncSaveData(true);
            notifySound(0);
            setState(4);
        }
    }

    private static final void drawHeader() {
        Game.gfx.setClip(0, 0, 132, 176);
        for (int row = 0; row < 55; ++row) {
            // alpha runs from 0 to 250 over the 55 rows, so row 0 is exactly 15506044 and the band
            // fades toward 16765085.
            Game.gfx.setColor(blendColors(16765085, 15506044, (row - 0) * 255 / 55));
            Game.gfx.drawLine(0, row, 132, row);
        }
        Game.gfx.setColor(16764315);
        Game.gfx.fillRect(0, 55, 132, 121);
        Game.gfx.drawImage(Game.logoImage, 66, 0, 17);
        Game.fontSprite.palette = (Game.frameTick2 & 8L) == 0L ? 1 : 0;
        Game.fontSprite.drawTextById(Game.gfx, 3, 66, 132, 17);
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


private static final void drawMenuScreen() {
    // debugMode is a one-shot request: darken every other line, then clear it. Menu actions set it
    // to get this overlay on the next frame.
    if (Game.debugMode) {
        tick();
        Game.gfx.setClip(0, 0, 132, 176);

        Game.gfx.setColor(0);
        for (int i = 0; i < 176; i += 2) {
            Game.gfx.drawLine(0, i, 132, i);
        }
        Game.debugMode = false;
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
        drawCommandBar(36, -1, 40);
    }

    switch (Game.screenState) {
        case 0: {
            Game.cameraFrame = 0;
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
            if (Game.message != "") {
                Game.gfx.fillRect(0, 156, 132, 176);
            }
            for (int i = 0; i < 176; i += 2) {
                Game.gfx.drawLine(0, i, 132, i);
            }
            flushSound();
            break;
        }

        case 1: {
            int itemsDrawableInd = 0;
            for (int i = 0; i < 7; ++i) {
                if (i == Game.cameraFrame) {
                    Game.font.palette = 0;
                } else {
                    Game.font.palette = 1;
                }
                // Row 3 needs a non-empty itemName and row 1 is dropped while hideOption is set.
                // Drawn rows are packed, so a screen row no longer equals the item index. As at
                // message, == "" compares references.
                if ((i != 3 || Game.itemName != "") && (i != 1 || !Game.hideOption)) {
                    Game.font.drawTextById(Game.gfx, 12 + i, 66, 33 + itemsDrawableInd * 13 + 4, 17);
                    ++itemsDrawableInd;
                }
            }

            // Navigation skips the same two hidden rows. Items 1 and 3 are never adjacent, so a
            // single skip step is enough.
            if (Game.keyStates[3] < 0) {
                if (--Game.cameraFrame < 0) {
                    Game.cameraFrame = 6;
                }
                if (Game.cameraFrame == 3 && Game.itemName == "") {
                    --Game.cameraFrame;
                } else if (Game.cameraFrame == 1 && Game.hideOption) {
                    --Game.cameraFrame;
                }
            }

            if (Game.keyStates[9] < 0) {
                Game.cameraFrame = (Game.cameraFrame + 1) % 7;
                if (Game.cameraFrame == 3 && Game.itemName == "") {
                    ++Game.cameraFrame;
                } else if (Game.cameraFrame == 1 && Game.hideOption) {
                    ++Game.cameraFrame;
                }
            }

            // Key 13 jumps straight to resuming: selection 0 is dispatched by screenState 5.
            if (Game.keyStates[13] < 0) {
                Game.cameraFrame = 0;
                Game.screenState = 5;
            }

            if (Game.keyStates[6] < 0 || Game.keyStates[14] < 0) {
                Game.screenState = 5;
            }
            break;
        }

        case 5: {
            switch (Game.cameraFrame) {
                case 1: {
                    Game.gfx.setClip(0, 0, 132, 176);
                    Game.gfx.setColor(0);
                    Game.gfx.fillRect(0, 0, 132, 176);
                    drawBand(80, 96);
                    Game.font.drawTextById(Game.gfx, 0, 66, 89 - 1, 3);
                    setStateNoReset(10);
                    Game.screenState = 0;
                    Game.cameraFrame = 0;
                    break;
                }

                case 2: {
                    Game.screenState = 0;
                    Game.returnState = 2;
                    Game.debugMode = true;
                    break;
                }

                // Resumes play by restoring the camera and the state held in menuId. All 8 low
                // dirty bits are set so everything is redrawn.
                case 0: {
                    dirtyFlags |= 255;
                    setCameraPosition(Game.cameraX2, Game.cameraY2);
                    setState(Game.menuId);
                    Game.font.palette = 1;
                    if (battleMode && bonus == 0 && Game.timer > 0 && Game.timer < 4000) {
                        Game.debugMode = true;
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
                    Game.cameraFrame = 1;
                    Game.debugMode = true;
                    break;
                }

                case 6: {
                    Game.screenState = 6;
                    Game.returnState = -1;
                    Game.cameraFrame = 1;
                    Game.debugMode = true;
                    break;
                }
            }
            break;
        }

        case 2: {
            Game.font.drawText(Game.gfx, getText(14), 66, 37, 17);
            for (int i = 0; i < 3; ++i) {
                // The third option row is hidden while difficulty2 is 0 and activeSlot2 is 1 or
                // 19. The selection moves below skip it in the same case.
                if (Game.difficulty2 != 0 || Game.activeSlot2 != 1 && Game.activeSlot2 != 19 || i != 2) {
                    if (i == Game.cameraFrame) {
                        Game.font.palette = 0;
                    } else {
                        Game.font.palette = 1;
                    }
                    String tmp = "";
                    if (i == 0) {
                        tmp = getText(30 + Game.cameraLeft);
                    } else if (i == 1) {
                        tmp = getText(92 + (1 - Game.difficulty));
                    } else if (i == 2) {
                        tmp = getText(35 - difficultyToggle);
                    }
                    Game.font.drawText(Game.gfx, getText(27 + i) + tmp, 66, 37 + 13 * (i + 2), 17);
                }
            }
            if (Game.keyStates[3] < 0) {
                --Game.cameraFrame;
                if (Game.cameraFrame < 0) {
                    Game.cameraFrame = 2;
                }
                if (Game.difficulty2 == 0 && (Game.activeSlot2 == 1 || Game.activeSlot2 == 19)) {
                    if (Game.cameraFrame == 2) {
                        --Game.cameraFrame;
                    }
                }
            }
            if (Game.keyStates[9] < 0) {
                ++Game.cameraFrame;
                Game.cameraFrame %= 3;
                if (Game.difficulty2 == 0 && (Game.activeSlot2 == 1 || Game.activeSlot2 == 19)) {
                    if (Game.cameraFrame == 2) {
                        ++Game.cameraFrame;
                        Game.cameraFrame %= 3;
                    }
                }
            }
            if (Game.keyStates[6] < 0 || Game.keyStates[14] < 0) {
                switch (Game.cameraFrame) {
                    case 0: {
                        nextFrame();
                        break;
                    }
                    case 1: {
                        // difficulty flips between 0 and 1. vibrate2 only fires when it is 1, so
                        // the buzz is felt only when switching it on.
                        Game.difficulty = (byte)(1 - Game.difficulty);
                        vibrate2(200);
                        break;
                    }
                    case 2: {
                        Game.difficultyToggle = (byte)(1 - Game.difficultyToggle);
                        break;
                    }
                }
            }
            if (Game.keyStates[13] < 0) {
                Game.screenState = 0;
                Game.returnState = -1;
                Game.debugMode = true;
                flushSound();
            }
            break;
        }

        case 6: {
            Game.font.palette = 1;
            Game.font.drawTextById(Game.gfx, 41, 66, 50, 17);
            Game.font.palette = Game.cameraFrame;
            // Text ids swap with the selection: cameraFrame 0 draws 94 then 93, and 1 draws 92
            // then 95. The palettes are cameraFrame and its inverse.
            Game.font.drawTextById(Game.gfx, 94 - Game.cameraFrame * 2, 66, 76, 17);
            Game.font.palette = (Game.cameraFrame ^ 0x1);
            Game.font.drawTextById(Game.gfx, 93 + Game.cameraFrame * 2, 66, 89, 17);
            if (Game.keyStates[3] < 0 || Game.keyStates[9] < 0) {
                Game.cameraFrame ^= 1;
            }
            if (Game.keyStates[6] < 0 || Game.keyStates[14] < 0) {
                if (Game.cameraFrame == 0) {
                    if (Game.returnState == -1) {
                        syncSaveData(true);
                    }
                    setState(Game.returnState);
                    Game.returnState = 2;
                } else {
                    Game.screenState = 0;
                    Game.returnState = -1;
                    Game.debugMode = true;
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


private static final void drawTextPage() {
    Game.gfx.setColor(0);
    Game.gfx.setClip(0, 0, 132, 176);

    Game.gfx.fillRect(0, 0, 132, 176);
    Game.font.palette = 3;
    if (Game.activeSlot2 >= 0) {
        Game.font.drawTextById(Game.gfx, 236 + Game.activeSlot2, 66, 10, 3);
    }

    Game.font.palette = 1;
    Game.font.drawTextInBox(Game.gfx, Game.itemName, 66, 88, 3, 132, Game.pageIndex * 10, (Game.pageIndex + 1) * 10, false);

    // count the lines that hold text
    int lineCount = 40;
    while (Animation.lineWidths[lineCount - 1] == 0) {
        --lineCount;
    }

    // Ten lines per page. For example, 25 lines give pages 0 to 2, so the next command shows while
    // pageIndex < 2.
    if (Game.pageIndex < (lineCount - 1) / 10) {
        drawCommandBar(36, 37, -1);
    } else {
        drawCommandBar(36, -1, -1);
    }

    if (Game.keyStates[13] < 0) {
        Game.dirtyFlags |= 255;
        Game.debugMode = true;
        setStateNoReset(9);
        Game.cameraFrame = 3;
        Game.screenState = 1;
    }

    if (Game.keyStates[6] < 0 && Game.pageIndex < (lineCount - 1) / 10) {
        ++Game.pageIndex;
    }
}

private static final void drawLevelPreview() {
    if (Game.screenState != 1) {
        Game.renderModeNext = 22;

        Game.gfx.setClip(0, 0, 132, 176);
        Game.gfx.setColor(0);
        Game.gfx.fillRect(0, 0, 132, 176);

        drawBand(80, 96);
        Game.font.drawTextById(Game.gfx, 0, 66, 88, 3);

        if (Game.cameraFrame == 0) {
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

        } else if (Game.cameraFrame <= Game.pixelData.length / Game.tileArea) {
            int rowIndex = Game.cameraFrame - 1;
            int maxRowW = 160 / Game.tileWidth;

            int offX = rowIndex % maxRowW * Game.tileWidth;
            int offY = rowIndex / maxRowW * Game.tileHeight;

            for (int x = 0; x < Game.tileWidth; ++x) {
                for (int y = 0; y < Game.tileHeight; ++y) {
                    int b2 = Game.pixelData[rowIndex * Game.tileArea + x + y * Game.tileWidth] & 0xFF;
                    // imageData packs two 4-bit palette indexes per byte, the even pixel value in
                    // the high nibble. For example b2 = 5 reads the low nibble of imageData[2],
                    // and b2 = 4 reads its high nibble.
                    Game.backBuffer.setColor(Game.palette[Game.imageData[b2 / 2] >> (1 - (b2 & 0x1)) * 4 & 0xF]);
                    invalidateRegion(offX + Game.scaleX * x / 256, offY + Game.scaleY * y / 256, 1, 1);
                    Game.backBuffer.fillRect(offX + Game.scaleX * x / 256, offY + Game.scaleY * y / 256, 1, 1);
                }
            }

        } else {
            // Reached on the call after the last tile. Switching to screenState 1 ends the build
            // and starts the interactive preview.
            Game.cacheFlag = Game.renderModeNext;
            Game.screenState = 1;
            Game.dirtyFlags = 255;
        }

        ++Game.cameraFrame;

    } else {
        if (Game.dirtyFlags != 0) {
            drawControlsLegend();
            // Clears bits 8 to 15 only; the low byte stays as it was.
            Game.dirtyFlags &= 0xFFFF00FF;
        }

        Game.gfx.setClip(0, 0, 132, 176);

        // Position is shifted down 8, divided by 10, then scaled by scaleX / 256, and offset by
        // the legend origin set in drawControlsLegend. The 3x3 marker is centred by the -1.
        int playerPX = ((Game.player.posX >> 8) * Game.scaleX / 10 >> 8) + Game.offsetX - 1;
        int playerPY = ((Game.player.posY >> 8) * Game.scaleY / 10 >> 8) + Game.offsetY - 1;

        // (frameTick2 * 6 & 0xFF) - 127 swings between -127 and 128, so red pulses between 126 and
        // 254. For example, a masked value of 0 gives red 253.
        int pulseRed = Math.abs(((int)Game.frameTick2 * 6 & 0xFF) - 127);
        Game.gfx.setColor(pulseRed + 126, 0, 0);

        Game.gfx.fillRect(playerPX, playerPY, 3, 3);
        // Fills the swatch beside label 230 at y 140 (128 - 12 + 24) with the same pulsing red as
        // the player marker.
        Game.gfx.fillRect(77, 128 - 12 + 24, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(77 - 1, 128 - 12 + 24 - 1, 7 + 2, 7 + 2);
        drawCommandBar(36, -1, -1);

        if (Game.keyStates[13] < 0) {
            Game.renderModeNext = 1;
            Game.lastCameraX = -1;
            Game.lastCameraY = -1;
            refreshViewport();

            Game.dirtyFlags |= 255;
            Game.debugMode = true;

            setStateNoReset(9);
            Game.cameraFrame = 1;
            Game.screenState = 1;
            return;
        }
    }
}
    
    public static final void drawControlsLegend() {
        Game.gfx.setClip(0, 0, 132, 176);
        Game.gfx.setColor(8701183);
        Game.gfx.fillRect(0, 0, 132, 176);
        // These offsets are the origin drawLevelPreview adds to the player marker, so the legend
        // must be drawn before the marker.
        Game.offsetX = 2;
        Game.offsetY = 0;
        Game.gfx.setColor(8701183);
        Game.gfx.fillRect(Game.offsetX, Game.offsetY, 132 - 2 * Game.offsetX, 140);
        drawTileMap(Game.gfx);
        drawHudIcons();
        drawSelectionHighlights();
        Game.gfx.setClip(0, 0, 132, 176);
        Game.font.drawText(Game.gfx, getText(230), 86, 144, 6);
        Game.gfx.setColor(16744448);
        Game.gfx.fillRect(77, 152, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(77 - 1, 152 - 1, 7 + 2, 7 + 2);
        Game.font.drawText(Game.gfx, getText(232), 86, 152 + 4, 6);
        Game.gfx.setColor(41215);
        Game.gfx.fillRect(77, 164, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(77 - 1, 164 - 1, 7 + 2, 7 + 2);
        Game.font.drawText(Game.gfx, getText(231), 86, 168, 6);
        Game.gfx.setColor(16711935);
        Game.gfx.fillRect(6, 140, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(6 - 1, 140 - 1, 7 + 2, 7 + 2);
        Game.font.drawText(Game.gfx, getText(234), 15, 132 + 8 + 4, 6);
        Game.gfx.setColor(16776960);
        Game.gfx.fillRect(6, 152, 7 + 1, 7 + 1);
        Game.gfx.setColor(0);
        Game.gfx.drawRect(6 - 1, 152 - 1, 7 + 2, 7 + 2);
        Game.font.drawText(Game.gfx, getText(233), 15, 152 + 4, 6);
    }

    static final void vibrate2(final int duration) {
        // difficulty 1 turns vibration on. It is also skipped in state 7 while hidden or blocked.
        if (Game.difficulty == 1) {
            if (Game.gameState == 7 && (hidden || blocked)) {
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
        Display.getDisplay(GloftGANG.instance).setCurrent(null);
    }

    public final void hideNotify() {
        clearKeys();
        flushSound();
        // Forgets the saved track when it is not playing, the canvas was not already hidden, and
        // it is not track 0, so showNotify will not restart it.
        if (!isSoundPlaying(SoundPlayer.currentIndex) && !Game.paused2 && SoundPlayer.currentIndex != 0) {
            SoundPlayer.currentIndex = -1;
        }
        Game.paused2 = true;
        // Each branch marks what must be redrawn when the canvas is shown again. Only the first
        // matching case applies.
        if (Game.gameState == 3 || Game.gameState != 14 && Game.screenState == 6) {
            Game.cameraFrame = 1;
            Game.debugMode = true;
        }
        else if (Game.gameState == 9) {
            Game.debugMode = true;
            if (Game.screenState == 1) {
                Game.cameraFrame = 0;
            }
        }
        else if (battleMode && Game.timer <= 0 && Game.moveCount > 80 && Game.bonus < 0) {
            // nothing to restore in this case
        }
        else if (battleMode && Game.bonus == 0 && Game.timer > 0 && Game.timer < 4000) {
            Game.debugMode = true;
            Game.pendingExit = true;
        }
        else if (Game.gameState == 7 && Game.infoText != null && Game.infoText == "" && (Game.message == "" || Game.bonus != 0 || Game.moveCount <= 1) && !hidden && !blocked && !inCutscene && !bonusUnlocked && !exitRequested && !dialogOpen) {
            Game.debugMode = true;
            if ((Game.message == "" && Game.infoText == "" || Game.bonus != 0 || Game.moveCount <= 1) && Game.bonus == 0 && Game.moveCount > 1 && !inCutscene && !dialogOpen) {
                Game.pendingExit = true;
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
        // A positive frameCount always cancels a pending exit, whichever branch set it.
        if (Game.frameCount > 0) {
            Game.pendingExit = false;
        }
        // A requested overlay forces a full redraw of the low 8 dirty bits, replacing any value
        // set above.
        if (Game.debugMode) {
            Game.dirtyFlags = 255;
        }
    }

    public final void showNotify() {
        Game.paused2 = false;
        Game.animTick = System.currentTimeMillis();
        // The index is read before flushSound so the interrupted track can be resumed.
        final int iSave = SoundPlayer.currentIndex;
        flushSound();
        // States 4 and 5 always restart track 0 and state 8 plays 15. Any other state resumes the
        // saved track if there was one.
        if (Game.gameState != 5 && Game.gameState != 4) {
            if (Game.gameState == 8) {
                notifySound(15);
            }
            else if (iSave > -1) {
                notifySound(iSave);
            }
        }
        else {
            notifySound(0);
        }
        // Resets the frame timing base to the moment the canvas is shown again.
        Game.lastFrameTime2 = System.currentTimeMillis();
    }
}
