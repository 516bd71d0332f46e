import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int[] cellIds;
    static final int unitScale = 65536 / (GameCanvas.baseScale * 2);
    static byte[] levelGains;
    static int[] fadeLevels;
    static byte[] tileBytes;
    static byte[] tileAttrs;
    static byte[] auxData;
    static byte[] paletteData;
    public static int[] palette2;
    static byte[] layerBytes;
    static byte[] layerAttrs;
    static short[] rowHeights;
    static short[] colSpans;
    static short[] gridCols;
    static short[] rowOffsets;
    static short[] colOffsets;
    static short[] gridCostsB;
    static short[] cellCosts;
    static short[] cellLinks;
    static short[] animTable;
    static short[] frameTable;
    static byte[] bitmapData2;
    static int[] cellStamps;
    static byte[] zoneBytes;
    static short[] spawnPoints;
    static short[] bonusTable;
    static byte[] cellBytes;
    static byte[] decayTable;
    static short[] effectTable;
    static int busyTimer;
    static int cameraX;
    static int gameState;
    static int loadPhase;
    static int frameCounter3;
    static byte menuState;
    static int frameCounter;
    static boolean paused = false;
    static String statusText;
    private static Image menuBackgroundImage;
    private static Sprite frameSprites;
    private static Image backgroundImage;
    private static int pageIndex;
    static int frameCounter4;
    static int frameCounter5;
    static byte soundOn = 0;
    private static String debugMessage;
    static final boolean[] keyFlags = {false, false, false, true, true, true, false, true, true, true, true, true, false, true,
            true, true};
    static final int[] keyMap = {-1, -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1};
    static int idleFrames = 0;
    static Graphics screenGraphics = null;
    static byte[] keyStates;
    static byte[] keyStateCurrent;
    static boolean isHidden = false;
    static long lastInputTime = 0L;
    static long tick = 0L;
    static GameLoop activeScreen = null;
    static Thread gameThread = null;
    static boolean titleMenuMode = false;
    static final String noLabel = new String("no").toUpperCase();
    public static boolean soundOn2 = true;
    static short[][] shapeTable;
    static byte[] buf;
    static byte[][] bytesGrid;
    static boolean[] enabled;
    static byte[][] bytesGridB;
    static short[][] shapeSets;
    static int stageCounter;
    static int distance;
    public static boolean flashActive = false;
    public static boolean forceHud = false;
    public static boolean exitRequested = false;
    static Actor player = null;
    static byte unlockedMode;
    static boolean isBusy;
    static boolean deadFlag;
    static boolean blockedFlag;
    static boolean cutsceneFlag;
    static byte cursorMode = 1;
    private static long lastHitTime;
    static final byte[] buttonMap = new byte[15];
    static Sprite uiSprite;
    static Sprite fontSprite;
    public static int dirtyFlags;
    static short[] objectIndex;
    static int[] objectParams;
    static short[] objectRecords;
    static int[] objectStates;
    static short[] routeTable;
    static short[][] frameSets;
    static int activeBlock = -1;
    static boolean bonusMode;
    static boolean bonusReady;
    static boolean isLocked;
    static int timeLeft;
    static String hintText;
    static String statusText2;
    static String dialogLineOne = "";
    static int blockState;
    static byte[] colorNibbles;
    static byte[] pixelData;
    static int tileSetWidth;
    static int tileH;
    static int frameBytes;
    static int gridW;
    static int gridH;
    static Graphics tileGraphics;
    static int lastCellX;
    static int lastCellY;
    static int drawState = 1;
    static int drawStateSaved = 1;
    static int[] palette;
    static int scaleX;
    static int scaleY;
    static int anchorX;
    static int anchorY;

    // Loads resources one step per call and advances the progress bar.
    private static final void updateStage() {
        if (frameCounter == 0) {
            fontSprite = null;
            loadRandomTable();
            drawState = 1;
            rebuildViewBuffer();
            if (loadPhase < 2) {
                tileGraphics.setColor(0);
                tileGraphics.setClip(0, 0, 130, 130);
                markDirtyRegion(0, 0, 150, 130);
                tileGraphics.fillRect(0, 0, 130, 130);
            }
            stageCounter = 0;
        } else if (frameCounter == 1) {
            if (Actor.frameData == null) {
                openResource("/e");
                byte[][] bytes = readByteArrayArray(0);
                short[][] shorts = readShortArrayArray(1);
                int[][] ints = readIntArrayArray(2);
                closeResource();
                Actor.frameData = shorts[0];
                Actor.moduleData = shorts[1];
                colOffsets = shorts[2];
                gridCostsB = shorts[3];
                cellCosts = shorts[4];
                cellLinks = shorts[5];
                rowHeights = shorts[6];
                colSpans = shorts[7];
                gridCols = shorts[8];
                rowOffsets = shorts[9];
                objectIndex = shorts[10];
                objectRecords = shorts[11];
                for (int i = 0; i < objectRecords.length / 4; i++) {
                    // Each object record is four shorts, and field 1 is shifted down by 30. This
                    // runs only while Actor.frameData is still null, so the shift is applied once
                    // even when loading is repeated.
                    objectRecords[i * 4 + 1] -= 30;
                }
                shapeSets = new short[5][];
                for (int i = 0; i < 5; i++) {
                    shapeSets[i] = shorts[12 + i];
                }
                spawnPoints = shorts[17];
                animTable = shorts[18];
                frameTable = shorts[19];
                routeTable = shorts[20];
                frameSets = new short[6][];
                for (int i = 0; i < 6; i++) {
                    frameSets[i] = shorts[21 + i];
                }
                effectTable = shorts[27];
                bonusTable = shorts[28];
                cellIds = ints[0];
                fadeLevels = ints[1];
                palette2 = ints[2];
                cellStamps = ints[3];
                palette = ints[4];
                objectParams = ints[5];
                objectStates = ints[6];
                Actor.animOffsets = ints[7];
                tileBytes = bytes[0];
                tileAttrs = bytes[1];
                layerBytes = bytes[2];
                layerAttrs = bytes[3];
                cellBytes = bytes[4];
                decayTable = bytes[5];
                zoneBytes = bytes[6];
                bitmapData2 = bytes[7];
                buf = bytes[8];
                bytesGrid = new byte[2][];
                bytesGrid[0] = bytes[9];
                bytesGrid[1] = bytes[10];
                enabled = new boolean[bytesGrid[0].length];
                bytesGridB = new byte[2][];
                bytesGridB[0] = bytes[11];
                bytesGridB[1] = bytes[12];

                Actor.animFlags = bytes[13];

                levelGains = bytes[14];
                paletteData = bytes[15];
                auxData = bytes[16];
            }
            // Strings are reloaded on every pass, even when the tables above were already cached.
            loadStrings(2);
        } else if (frameCounter == 4) {
            if (loadPhase < 2) {
                openResource("/t");
                menuBackgroundImage = loadImage(0);
            }
            openResource("/b");
            backgroundImage = loadImage(0);
            closeResource();
        } else if (frameCounter == 2) {
            openResource("/c");
            // Shared sprite data is read only once and then kept across loads.
            if (Sprite.sharedData == null) {
                Sprite.sharedData = readEntry(3);
            }
            if (uiSprite == null) {
                byte[] bytes = readEntry(1);
                uiSprite = new Sprite();
                uiSprite.load(bytes, 0);
                uiSprite.buildFrames(0, 0, -1, -1);
                uiSprite.buildFrames(1, 0, -1, -1);
                uiSprite.buildFrames(2, 0, -1, -1);
                // Raw data is released only after all three frame sets are built, and before a set
                // is selected.
                uiSprite.releaseData();
                uiSprite.selectSet(0);
            }
            closeResource();
        } else if (frameCounter == 3) {
            openResource("/d");
            byte[] bytes = readEntry(2);
            frameSprites = new Sprite();
            frameSprites.load(bytes, 0);
            closeResource();
            // The resource is already closed here. Frames are built from the bytes already passed
            // to load().
            frameSprites.buildFrames(0, 0, -1, -1);
            frameSprites.releaseData();
        } else if (frameCounter != 5) {
            if (frameCounter == 6) {
                cancelEffect(0);
                closeResource();
            }
        }
        int progress;
        // Progress is scaled to the 130 px bar. In phase 1, frameCounter 3 gives 65. Otherwise the
        // bar starts partly filled: frameCounter 0 gives (28 + 0) * 130 / 33 = 110, and 5 gives
        // 130.
        if (loadPhase == 1) {
            progress = frameCounter * 130 / 6;
        } else {
            progress = (28 + frameCounter) * 130 / 33;
        }
        drawHud(progress);
        frameCounter++;
        // A collection runs after every step to free the buffers that step dropped.
        System.gc();
        // After step 6 the loader hands off. Phases below 2 release the app properties, go to
        // screen 3 and reset frameCounter to 1. Later phases save the record and resume on screen
        // 13 if paused, otherwise on screen 5.
        if (frameCounter >= 7) {
            if (loadPhase < 2) {
                // When persistRecord(false) returns false, soundOn2 is forced back to true.
                if (!persistRecord(false)) {
                    soundOn2 = true;
                }
                releaseAppProperties();
                setScreen(3);
                frameCounter = 1;
                return;
            }
            persistRecord(true);
            if (paused)
                setScreen(13);
            else
                setScreen(5);
            if (!isEffectPlaying(0)) {
                notifyState(0);
            }
        }
    }

    private static final void drawFrame() {
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 130, 130);
        uiSprite.paletteIndex = 0;
        uiSprite.drawFrame(screenGraphics, 2, 65, 60, 33);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(34, 65, 95, 65);
        // The highlighted option blinks, switching every 8 ticks on bit 3 of tick.
        int flagA = frameCounter == 0 && (tick & 8L) == 0L ? 1 : 0;
        uiSprite.paletteIndex = flagA;
        // Frame indices depend on the selection. Option 0 uses frames 14 and 13, option 1 uses 12
        // and 15.
        uiSprite.drawFrame(screenGraphics, 14 - frameCounter * 2, 65, 80, 3);
        int flagB = frameCounter == 1 && (tick & 8L) == 0L ? 1 : 0;
        uiSprite.paletteIndex = flagB;
        uiSprite.drawFrame(screenGraphics, 13 + frameCounter * 2, 65, 95, 3);
        uiSprite.paletteIndex = 0;
        titleMenuMode = true;
        drawMenuItems(-1, -1, 28);
        titleMenuMode = false;
        // Either key flips between the two options.
        if (keyStates[3] < 0 || keyStates[9] < 0) {
            frameCounter = frameCounter ^ 1;
        }
        if (keyStates[6] < 0 || keyStates[14] < 0) {
            // Option 0 sets cameraX to 3 and option 1 sets it to 0.
            if (frameCounter == 0) {
                cameraX = 3;
            } else {
                cameraX = 0;
            }
            persistRecord(true);
            notifyState(0);
            setScreen(4);
        }
    }

    private static final void drawHeader() {
        screenGraphics.setClip(0, 0, 130, 130);
        for (int i = 0; i < 55; i++) {
            // The top row uses weight 0 (pure colorB) and row 54 uses weight 250, so the header
            // fades toward colorA going down.
            screenGraphics.setColor(blendColor(16765085, 15506044, (i - 0) * 255 / 55));
            screenGraphics.drawLine(0, i, 130, i);
        }
        screenGraphics.setColor(16764315);
        screenGraphics.fillRect(0, 55, 130, 75);
        screenGraphics.drawImage(menuBackgroundImage, 65, 0, 17);
        uiSprite.paletteIndex = (tick & 8L) == 0L ? 1 : 0;
        uiSprite.drawFrame(screenGraphics, 3, 65, 97, 17);
        if (keyStates[6] < 0) {
            frameCounter3 = -1;
            setScreen(5);
        }
    }

    /**
     * Mixes each 8-bit channel linearly. Weight 255 returns colorA, 0 returns colorB, and 128
     * gives about the midpoint. Each channel is masked to 8 bits, so weights outside 0..255 wrap
     * instead of clamping.
     */
    public static final int blendColor(int colorA, int colorB, int weight) {
        return (((colorA >> 16 & 0xff) * weight + (colorB >> 16 & 0xff) * (255 - weight)) / 255 & 0xff) << 16
                | (((colorA >> 8 & 0xff) * weight + (colorB >> 8 & 0xff) * (255 - weight)) / 255 & 0xff) << 8
                | ((colorA & 0xff) * weight + (colorB & 0xff) * (255 - weight)) / 255 & 0xff;
    }

    private static final void drawScreen() {
        // The game frame is redrawn once and then darkened with black lines on every other row
        // before the menu is drawn over it. The flag clears itself.
        if (forceHud) {
            updateFrame();
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.setColor(0);
            for (int i = 0; i < 130; i += 2) {
                screenGraphics.drawLine(0, i, 130, i);
            }
            forceHud = false;
        }
        if (menuState != 0 && menuState != 5) {
            drawBand(14, 18, 119, 109);
            for (int i = 1; i < 7; i++) {
                screenGraphics.setColor(54, 20, 57);
                screenGraphics.drawLine(14, 18 + i * 13, 118, 18 + i * 13);
                screenGraphics.setColor(237, 155, 178);
                screenGraphics.drawLine(14, 19 + i * 13, 118, 19 + i * 13);
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 116, 130, 14);
            drawMenuItems(36, -1, 40);
        }
        switch (menuState) {
            case 0:
                // State 0 resets the cursor and opens the options list (2) when frameCounter3 is
                // 2, otherwise the main list (1).
                frameCounter = 0;
                if (frameCounter3 == 2) {
                    menuState = 2;
                } else {
                    menuState = 1;
                }
                screenGraphics.setClip(0, 0, 130, 130);
                screenGraphics.setColor(0);
                if (hintText != "") {
                    screenGraphics.fillRect(0, 110, 130, 130);
                }
                for (int i = 0; i < 130; i += 2) {
                    screenGraphics.drawLine(0, i, 130, i);
                }
                updateSound();
                return;

            case 1:
                int row = 0;
                for (int i = 0; i < 7; i++) {
                    if (i == frameCounter) {
                        fontSprite.paletteIndex = 0;
                    } else {
                        fontSprite.paletteIndex = 1;
                    }
                    // Item 3 is hidden while statusText2 is the "" literal, and item 1 while
                    // isLocked is set. Row counts only drawn items, so visible entries stay packed
                    // 13 px apart.
                    if (i == 3 && statusText2 == "" || (i == 1 && isLocked)) {
                        continue;
                    }
                    fontSprite.drawFrame(screenGraphics, 12 + i, 65, 22 + row * 13, 17);
                    row++;
                }
                // Moving up wraps from 0 to 6, then steps once more past a hidden item. Hidden
                // items 1 and 3 are never adjacent, so one extra step always lands on a visible
                // entry.
                if (keyStates[3] < 0) {
                    frameCounter--;
                    if (frameCounter < 0) {
                        frameCounter = 6;
                    }
                    if (frameCounter == 3 && statusText2 == "") {
                        frameCounter--;
                    } else if (frameCounter == 1 && isLocked) {
                        frameCounter--;
                    }
                }
                if (keyStates[9] < 0) {
                    frameCounter++;
                    frameCounter %= 7;
                    if (frameCounter == 3 && statusText2 == "") {
                        frameCounter++;
                    } else if (frameCounter == 1 && isLocked) {
                        frameCounter++;
                    }
                }
                if (keyStates[13] < 0) {
                    frameCounter = 0;
                    menuState = 5;
                }
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    menuState = 5;
                    return;
                }
                return;

            case 2:
                fontSprite.drawString(screenGraphics, getString(14), 65, 22, 17);
                for (int i = 0; i < 3; i++) {
                    // Item 2 is hidden when unlockedMode is 0 and activeBlock is 1 or 19.
                    if (unlockedMode == 0 && (activeBlock == 1 || activeBlock == 19) && i == 2) {
                        continue;
                    }
                    if (i == frameCounter) {
                        fontSprite.paletteIndex = 0;
                    } else {
                        fontSprite.paletteIndex = 1;
                    }
                    String label = "";
                    if (i == 0) {
                        // Labels are offset by the current setting: cameraX picks from string 30
                        // on, soundOn picks 93 when off and 92 when on, and cursorMode picks 35 or
                        // 34.
                        label = getString(30 + cameraX);
                    } else if (i == 1) {
                        label = getString(92 + (1 - soundOn));
                    } else if (i == 2) {
                        label = getString(35 - cursorMode);
                    }
                    fontSprite.drawString(screenGraphics, new StringBuffer().append(getString(27 + i)).append(label).toString(), 65,
                            22 + (i + 2) * 13, 17);
                }
                if (keyStates[3] < 0) {
                    frameCounter--;
                    if (frameCounter < 0) {
                        frameCounter = 2;
                    }
                    if (unlockedMode == 0 && (activeBlock == 1 || activeBlock == 19) && frameCounter == 2) {
                        frameCounter--;
                    }
                }
                if (keyStates[9] < 0) {
                    frameCounter++;
                    frameCounter %= 3;
                    // Moving down skips the hidden item 2 by wrapping twice, so 1 goes to 0.
                    if (unlockedMode == 0 && (activeBlock == 1 || activeBlock == 19) && frameCounter == 2) {
                        frameCounter++;
                        frameCounter %= 3;
                    }
                }
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    switch (frameCounter) {
                        case 0:
                            cycleSetting();
                            break;

                        case 1:
                            soundOn = (byte) (1 - soundOn);
                            vibrate2(200);
                            break;

                        case 2:
                            cursorMode = (byte) (1 - cursorMode);
                            break;
                    }
                }
                if (keyStates[13] < 0) {
                    menuState = 0;
                    frameCounter3 = -1;
                    forceHud = true;
                    updateSound();
                }
                return;

            case 5:
                switch (frameCounter) {
                    case 0:
                        dirtyFlags |= 0xff;
                        clampViewPosition(anchorX, anchorY);
                        setScreen(loadPhase);
                        fontSprite.paletteIndex = 1;
                        // The HUD is redrawn on resume only while bonusReady is set, blockState is
                        // 0 and timeLeft is strictly between 0 and 4000.
                        if (!bonusReady || blockState != 0 || timeLeft <= 0 || timeLeft >= 4000) {
                            break;
                        }
                        forceHud = true;
                        break;

                    case 1:
                        screenGraphics.setClip(0, 0, 130, 130);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 130, 130);
                        drawBandFull(57, 73);
                        fontSprite.drawFrame(screenGraphics, 0, 65, 65, 3);
                        setScreenRaw(10);
                        menuState = 0;
                        frameCounter = 0;
                        break;

                    case 2:
                        menuState = 0;
                        frameCounter3 = 2;
                        forceHud = true;
                        break;

                    case 3:
                        setScreenRaw(11);
                        pageIndex = 0;
                        break;

                    case 4:
                        setScreenRaw(12);
                        menuState = 0;
                        break;

                    // Both choices open the confirm screen (menuState 6). frameCounter3 holds the
                    // target screen, and frameCounter = 1 preselects the second option.
                    case 5:
                        menuState = 6;
                        frameCounter3 = 6;
                        frameCounter = 1;
                        forceHud = true;
                        break;

                    case 6:
                        menuState = 6;
                        frameCounter3 = -1;
                        frameCounter = 1;
                        forceHud = true;
                        break;
                }

                return;

            case 6:
                fontSprite.paletteIndex = 1;
                fontSprite.drawFrame(screenGraphics, 41, 65, 35, 17);
                fontSprite.paletteIndex = frameCounter;
                fontSprite.drawFrame(screenGraphics, 94 - frameCounter * 2, 65, 61, 17);
                fontSprite.paletteIndex = frameCounter ^ 1;
                fontSprite.drawFrame(screenGraphics, 93 + frameCounter * 2, 65, 74, 17);
                if (keyStates[3] < 0 || keyStates[9] < 0) {
                    frameCounter = frameCounter ^ 1;
                }
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    // Only option 0 carries out the action. When the target is -1 the record is
                    // saved first, and frameCounter3 is then set to 2 for the next menu entry.
                    if (frameCounter == 0) {
                        if (frameCounter3 == -1) {
                            persistRecord(true);
                        }
                        setScreen(frameCounter3);
                        frameCounter3 = 2;
                    } else {
                        menuState = 0;
                        frameCounter3 = -1;
                        forceHud = true;
                    }
                }
                if (keyStates[13] < 0) {
                    menuState = 0;
                    frameCounter3 = -1;
                }
                return;
        }
        return;
    }

    private static final void drawLevelList() {
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.fillRect(0, 0, 130, 130);
        fontSprite.paletteIndex = 3;
        if (activeBlock >= 0) {
            fontSprite.drawFrame(screenGraphics, 236 + activeBlock, 65, 10, 3);
        }
        fontSprite.paletteIndex = 1;
        fontSprite.drawWrapped(screenGraphics, statusText2, 65, 65, 3, 130, pageIndex * 10, (pageIndex + 1) * 10, false);
        int last;
        // last is one past the final nonzero entry of Sprite.lineBreaks, searched down from 40.
        // Pages hold 10 lines, so last = 25 gives pages 0..2, and the next-page item shows only
        // before page 2.
        for (last = 40; Sprite.lineBreaks[last - 1] == 0; last--);
        if (pageIndex < (last - 1) / 10) {
            drawMenuItems(36, 37, -1);
        } else {
            drawMenuItems(36, -1, -1);
        }
        if (keyStates[13] < 0) {
            dirtyFlags |= 0xff;
            forceHud = true;
            setScreenRaw(9);
            frameCounter = 3;
            menuState = 1;
        }
        if (keyStates[6] < 0 && pageIndex < (last - 1) / 10) {
            pageIndex++;
        }
    }

    private static final void drawPreview() {
        if (menuState != 1) {
            drawState = 22;
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 130);
            drawBandFull(57, 73);
            fontSprite.drawFrame(screenGraphics, 0, 65, 65, 3);
            if (frameCounter == 0) {
                // 33280 is 130 * 256 and 19968 is 78 * 256, so scaleX and scaleY are 8.8 ratios
                // that squeeze the map into the preview area. A map 260 px wide gives scaleX =
                // 128, drawing it at half size. Both are capped at 256, so the map is never
                // enlarged.
                scaleX = 33280 / (gridW * tileSetWidth);
                scaleY = 19968 / (gridH * tileH);
                if (scaleX > 256) {
                    scaleX = 256;
                }
                if (scaleY > 256) {
                    scaleY = 256;
                }
                lastCellX = -1;
                lastCellY = -1;

            } else if (frameCounter <= pixelData.length / frameBytes) {
                int index = frameCounter - 1;
                int cols = 150 / tileSetWidth;
                int baseX = index % cols * tileSetWidth;
                int baseY = index / cols * tileH;
                for (int x = 0; x < tileSetWidth; x++) {
                    for (int y = 0; y < tileH; y++) {
                        int colorIndex = pixelData[index * frameBytes + x + y * tileSetWidth] & 0xff;
                        // colorNibbles packs two 4-bit palette indices per byte. An even
                        // colorIndex takes the high nibble (shift 4) and an odd one the low nibble
                        // (shift 0), so index 5 reads the low nibble of byte 2.
                        tileGraphics.setColor(palette[colorNibbles[colorIndex / 2] >> (1 - (colorIndex & 1)) * 4 & 0xf]);
                        markDirtyRegion(baseX + x * scaleX / 256, baseY + y * scaleY / 256, 1, 1);
                        tileGraphics.fillRect(baseX + x * scaleX / 256, baseY + y * scaleY / 256, 1, 1);
                    }
                }
            } else {
                drawStateSaved = drawState;
                menuState = 1;
                dirtyFlags = 255;
            }
            frameCounter++;
        } else {
            if (dirtyFlags != 0) {
                drawHelpButtons();
                // Only bits 8..15 of dirtyFlags are cleared here. The low byte is left as it is.
                dirtyFlags &= ~0xff00;
            }
            screenGraphics.setClip(0, 0, 130, 130);
            // The player position drops its low 8 bits, is scaled by scaleX / 10 and an 8.8 shift,
            // then offset by the map origin that drawHelpButtons set.
            int px = ((player.posX >> 8) * scaleX / 10 >> 8) + frameCounter4 - 1;
            int py = ((player.posY >> 8) * scaleY / 10 >> 8) + frameCounter5 - 1;
            // The red channel pulses with tick. (tick * 6 & 0xff) - 127 has an absolute value of
            // 0..128, so red stays between 126 and 254.
            screenGraphics.setColor(Math.abs(((int) tick * 6 & 0xff) - 127) + 126, 0, 0);
            screenGraphics.fillRect(px, py, 3, 3);

            // The legend square is drawn in the same pulsing red as the player marker.
            screenGraphics.fillRect(76, 94, 8, 8);
            screenGraphics.setColor(0);
            screenGraphics.drawRect(75, 93, 9, 9);

            drawMenuItems(36, -1, -1);

            if (keyStates[13] < 0) {
                drawState = 1;
                lastCellX = -1;
                lastCellY = -1;
                updateView();
                dirtyFlags |= 0xff;
                forceHud = true;
                setScreenRaw(9);
                frameCounter = 1;
                menuState = 1;
            }
        }
    }

    public static final void drawHelpButtons() {
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setColor(8701183);
        screenGraphics.fillRect(0, 0, 130, 130);
        // frameCounter4 and frameCounter5 become the map origin that drawPreview adds to the
        // player marker.
        frameCounter4 = 1;
        frameCounter5 = 0;
        screenGraphics.setColor(8701183);
        screenGraphics.fillRect(frameCounter4, frameCounter5, 130 - 2 * frameCounter4, 94);
        drawTileLayer(screenGraphics);
        drawIndicators();
        drawRangeHighlights();
        screenGraphics.setClip(0, 0, 130, 130);
        fontSprite.drawString(screenGraphics, getString(230), 85, 98, 6);
        screenGraphics.setColor(16744448);
        screenGraphics.fillRect(76, 106, 8, 8);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(75, 105, 9, 9);
        fontSprite.drawString(screenGraphics, getString(232), 85, 110, 6);
        screenGraphics.setColor(41215);
        screenGraphics.fillRect(76, 118, 8, 8);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(75, 117, 9, 9);
        fontSprite.drawString(screenGraphics, getString(231), 85, 122, 6);
        screenGraphics.setColor(16711935);
        screenGraphics.fillRect(6, 94, 8, 8);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(5, 93, 9, 9);
        fontSprite.drawString(screenGraphics, getString(234), 15, 98, 6);
        screenGraphics.setColor(16776960);
        screenGraphics.fillRect(6, 106, 8, 8);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(5, 105, 9, 9);
        fontSprite.drawString(screenGraphics, getString(233), 15, 110, 6);
    }

    static final void vibrate2(int duration) {
        if (soundOn == 1) {
            try {
                // In state 7, vibration is skipped while busy or dead. Failures are not rethrown,
                // only recorded as debug text.
                if (gameState != 7 || (!isBusy && !deadFlag)) {
                    Display.getDisplay(GloftGANG.instance).vibrate(duration);
                }
            } catch (Exception ex) {
                setErrorText("vib error");
            }
        }
    }

    static final void setErrorText(String text) {
        debugMessage = text;
    }

    GameCanvas() {
        keyStates = new byte[15];
        keyStateCurrent = new byte[15];
        // Unmapped entries stay -1. The eight mapped keys get even values from 0 to 14.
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
        setScreen(0);
        loadPhase = -1;
        frameCounter3 = -1;
        Sprite.rgbBuffer = new int[1500];
        // activeScreen is static, so the loop thread is started at most once, however many
        // canvases are created.
        if (activeScreen == null) {
            activeScreen = new GameLoop();
            gameThread = new Thread(activeScreen);
            gameThread.start();
        }
    }

    public final void quit() {
        // A gameState of -1 is the quit value, and the display is released right after.
        gameState = -1;
        Display.getDisplay(GloftGANG.instance).setCurrent(null);
    }

    public final void hideNotify() {
        clearKeys();
        updateSound();
        // An effect that stopped on its own is forgotten (-1) so showNotify will not restart it.
        // Effect 0 is always kept.
        if (!isEffectPlaying(GameLoop.currentEffect) && !isHidden && GameLoop.currentEffect != 0) {
            GameLoop.currentEffect = -1;
        }
        isHidden = true;
        // In state 3, or on the confirm screen outside state 14, the confirm resets to its second
        // option and the HUD is redrawn.
        if (gameState != 3 && (gameState == 14 || menuState != 6)) {
            if (gameState == 9) {
                forceHud = true;
                if (menuState == 1) {
                    frameCounter = 0;
                }
            } else if (!bonusReady || timeLeft > 0 || distance <= 80 || blockState >= 0) {
                // Exit is requested while bonusReady is set, blockState is 0 and timeLeft is
                // strictly between 0 and 4000.
                if (bonusReady && blockState == 0 && timeLeft > 0 && timeLeft < 4000) {
                    forceHud = true;
                    exitRequested = true;
                } else if (gameState == 7 && dialogLineOne != null && dialogLineOne == "" && (hintText == "" || blockState != 0 || distance <= 1) && !isBusy && !deadFlag && !blockedFlag && !bonusMode && !flashActive && !cutsceneFlag) {
                    forceHud = true;
                    if ((hintText == "" && dialogLineOne == "" || blockState != 0 || distance <= 1) && blockState == 0 && distance > 1 && !blockedFlag && !cutsceneFlag) {
                        exitRequested = true;
                    }
                } else if (gameState == 8) {
                    // 983040 is 0xF0000 and 65280 is 0xFF00. Each state marks its own group of
                    // dirty bits.
                    dirtyFlags = 983040;
                } else if (gameState == 10) {
                    dirtyFlags = 65280;
                } else if (gameState == 5 || gameState == 14) {
                    dirtyFlags = 1;
                }
            }
        } else {
            frameCounter = 1;
            forceHud = true;
        }
        // A running busyTimer always cancels the exit request set above.
        if (busyTimer > 0) {
            exitRequested = false;
        }
        // Any forced redraw sets the whole low byte of dirtyFlags.
        if (forceHud) {
            dirtyFlags = 255;
        }
    }

    public final void showNotify() {
        isHidden = false;
        lastInputTime = System.currentTimeMillis();
        // The effect is read before updateSound runs, so the value saved by hideNotify is the one
        // restored.
        int savedState = GameLoop.currentEffect;
        updateSound();
        // States 4 and 5 always restart effect 0, state 8 restarts effect 15, and other states
        // resume the saved effect.
        if (gameState == 5 || gameState == 4) {
            notifyState(0);
        } else if (gameState == 8) {
            notifyState(15);
        } else if (savedState > -1) {
            notifyState(savedState);
        }
        // Both timestamps restart, so time spent hidden is not counted as idle time.
        lastHitTime = System.currentTimeMillis();
    }
}
