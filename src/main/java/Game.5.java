import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static int[] colorTable;
    static final int unitStep = 65536 / (Game.unitSize * 2);
    static int[] offsets;
    static byte[] tileData;
    static byte[] levelData;
    static byte[] levelConfig;
    static byte[] mapData;
    static byte[] cellKinds;
    static byte[] baseCharges;
    static short[] tileIds;
    static short[] aiStates;
    static short[] actorIds;
    static short[] spriteIds;
    static short[] hitBoxes;
    static byte[] tileFlags;
    static int[] spawnPoints;
    static byte[] layerData;
    static short[] priceTable;
    static short[] moveCosts;
    static byte[] animFrames;
    static short[] animIds;
    static int screenState;
    public static short selectedItem;
    static short[] menuData;
    static int levelIndex;
    static boolean firstRun = true;
    static int menuIndex;
    static int gameMode;
    static int introStage;
    static byte language;
    static boolean specialIntro = false;
    static String statusText;
    static boolean soundOn;
    static int menuCursor;
    static Graphics screenGraphics = null;
    static byte[] keys;
    static long currentTime;
    static long missionTime = 0L;
    static long totalTime = 0L;
    static SoundPlayer currentScreen = null;
    static Thread gameThread = null;
    static boolean threadRunning = false;
    static int pauseTimer = -1;
    static int loadProgress = 0;
    static Image titleImage;
    static Image logoImage;
    static Image splashImage;
    static Image[] bannerImages;
    static Image[] buttonImages;
    static byte selectedSlot;
    static boolean paused;
    public static boolean soundEnabled = true;
    static short[][] entryPoints;
    static short[][] roomObjects;
    static short[][] roomTriggers;
    static byte[][] roomTiles;
    static byte[] missionConfig;
    static boolean[] visited;
    static byte[][] roomLinks;
    static int roomCount;
    static short[][] pathData;
    static byte[] soundData;
    static int backgroundColor;
    static int[] triggerIds;
    static Animation[] sprites = new Animation[25];
    static int[] overlayPixels;
    static int frameCounter;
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
    public static boolean fadeIn = false;
    public static boolean renderOnly = false;
    public static Graphics pendingGraphics;
    static boolean missionStartSound = false;
    static boolean levelStartSound = false;
    public static int shakeX;
    public static int shakeY;
    public static int effectCount = 0;
    static int[] effectQueue = new int[36];
    static boolean nightPeak = false;
    static boolean overlayActive = false;
    private static int unlockIndex;
    private static boolean[] unlockedFlags;
    // key sequence that enables the cheat keys
    static final int[] cheatSequence = {11, 4, 10, 8};
    static final int[] cheatKeys = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
    static Ship player = null;
    static Ship parkedShip = null;
    static byte difficulty;
    static byte spawnIndex;
    static byte spawnRoom;
    static byte vehicleIndex;
    static short vehicleHealth;
    static final int[] bestScores = new int[6];
    static short playerHealth;
    static Ship lockedTarget;
    static Ship selectedShip;
    static int lastEvent;
    static int hitCount;
    private static int comboCount;
    private static int bestTime;
    static boolean playerOnFoot;
    static boolean cutscene;
    static boolean scriptPaused;
    static boolean showDirections;
    static boolean mapOpen;
    static boolean inDialog;
    static boolean inCutscene;
    static final int[] cellIds = new int[4];
    static final int[] slotIds = new int[4];
    static final int[] cellCoords = new int[4];
    static int scrollOffset;
    static Animation font;
    public static int dirtyFlags;
    static int activeScript = -1;
    static int tutorialStep;
    static boolean levelEnded;
    static boolean boardingMode;
    static boolean mapView;
    static byte activeTimer;
    static final byte[] timerActive = new byte[4];
    static final Ship[] timers = new Ship[4];
    static int pendingMessages;
    static int messageTimer;
    static Ship escortShip;
    public static byte[] codeBytes = new byte[3];
    static String hintText;
    static String hintTitle;
    static int hintTimer;
    static String messageText = "";
    static String messageTitle = "";
    static int overlayState;
    static int dialogState;
    private static final byte[] bitmap = new byte[15];
    static int mapScrollX;
    static int mapScrollY;
    static int bufferWidth;
    static int bufferHeight;
    static Image mapFrame;
    static Ship focusActor;
    static final Ship[] actorLists = new Ship[5];
    public static int countdownTimer;
    public static int phase;
    private static int startDelay;
    public static short[] unitTypes;
    static byte[] roomFlags;
    private static Image mapImage;
    static Graphics backBuffer;
    static int cameraX;
    static int cameraY;
    static Ship mainShip;
    static int drawMode;
    static long lastCheckTime;

    private static final void tick() {
        if (showSplash) {
            // If the clock reads earlier than the recorded start, the start is moved to now. This
            // keeps the elapsed time from going negative.
            if (currentTime < introStartTime) {
                introStartTime = currentTime;
            }
            if (currentTime - introStartTime < 2000L) {
                screenGraphics.setClip(0, 0, 132, 176);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 132, 176);
                int line = 0;
                font.alignment = 1;
                font.drawText(screenGraphics, 229, 0, 88, 6);
                return;
            }
            // Only a splash with a non-zero start time is ended here. A zero start time makes the
            // difference huge, and the frame falls through to normal drawing.
            if (introStartTime > 0L) {
                showSplash = false;
                introStartTime = 0L;
                screenState = 5;
                return;
            }
        }
        if (levelStartSound && overlayState == -1) {
            levelStartSound = false;
            playSound(2);
        } else if (!boardingMode && missionStartSound) {
            missionStartSound = false;
            if (difficulty == 0) {
                playSound(16);
            } else {
                playSound(17);
            }
        }
        if (specialIntro && overlayState == 0) {
            // On the first frame the tick counter moves to -1 and the start time is recorded,
            // without returning. The 4 s screen begins on the next frame.
            if (transitionTicks == 0) {
                transitionTicks--;
                introStartTime = System.currentTimeMillis();
            } else if (transitionTicks == -1) {
                if (currentTime < introStartTime) {
                    introStartTime = currentTime;
                }
                if (currentTime - introStartTime < 4000L) {
                    screenGraphics.setClip(0, 0, 132, 176);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 132, 176);
                    sprites[14].drawFrame(screenGraphics, 5, 46, 20, 0);
                    sprites[14].drawFrame(screenGraphics, 5, 66, 20, 0);
                    sprites[14].drawFrame(screenGraphics, 5, 86, 20, 0);
                    font.drawText(screenGraphics, 235, 66, 88, 3);
                    screenGraphics.drawImage(Ship.hudIcons, 38, 168, 20);
                    sprites[2].drawFrameRegion(screenGraphics, 0, 0, 46, 168, 0, 0, 0);
                    // unitTypes is read as triples whose first two entries are sprite index and
                    // frame; this picks the last triple. For example, length 12 gives offset 9.
                    int typeOffset = (unitTypes.length / 3 - 1) * 3;
                    short spriteIndex = unitTypes[typeOffset];
                    short frame = unitTypes[typeOffset + 1];
                    sprites[spriteIndex].drawFrameRegion(screenGraphics, frame * 16, 0, 86, 156, 0, 0, 0);
                    return;
                }
                if (introStartTime > 0L) {
                    specialIntro = true;
                    setState(6);
                    introStage = 2;
                    introStartTime = 0L;
                }
                return;
            }
        }
        if (fadeIn) {
            clearKeys();
        }
        if (!renderOnly) {
            frameCounter++;
            animCounter++;
            levelTicks++;
            updateUnlocks();
        }
        if (renderOnly) {
            hintTimer = 0;
        } else if (isUnlocked(0) || paintDialog()) {
            return;
        }
        updateItemCharges();
        // Health, item and charges are snapshotted before the update. The warning sounds at the
        // end of the frame compare against them.
        short previousHealth = player.stats[0];
        byte previousItem;
        int previousCharges;
        if ((previousItem = player.state[3]) == -1) {
            previousCharges = 0;
        } else {
            previousCharges = bestScores[previousItem];
        }
        if (!renderOnly) {
            // Given the last two terms, the middle group reduces to hintText and messageTitle both
            // being empty. These == checks match only the literal "" that resetLevel assigns, not
            // an equal string built elsewhere.
            if (keys[14] < 0 && !levelEnded && !inCutscene && !inDialog && !cutscene && !mapOpen
                    && (hintText == "" && messageTitle == "" || overlayState != 0 || frameCounter <= 1)
                    && overlayState == 0 && frameCounter > 1) {
                setState(9);
                return;
            }
            setupClip();
        }
        pendingGraphics = null;
        if (!mapView) {
            if (!renderOnly) {
                moveCamera();
            }
            viewOffsetX = -cameraX + 0;
            viewOffsetY = -cameraY + 12;
        } else {
            dirtyFlags |= 0xff;
            drawOffscreenMarkers(true, 0);
            focusActor = null;
            if (!renderOnly) {
                updateCamera();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 12, 132, 150);
            viewOffsetX = -(cameraX + mapScrollX);
            viewOffsetY = -(cameraY + mapScrollY);
            refreshViewport();
            // The map view draws into backBuffer. The real Graphics is parked in pendingGraphics
            // and restored before the minimap is copied out.
            pendingGraphics = screenGraphics;
            screenGraphics = backBuffer;
        }
        if (!renderOnly) {
            updateTimers();
            Ship.updateEffects();
            updateCountdown();
            if (mapView) {
                updatePlayer();
            } else if (!inDialog && !inCutscene) {
                updateInput();
                player.updateHitbox();
                player.collideWith(actorLists[0], true, false);
            }
            // Input handling can leave mode 7. In that case the rest of the frame, including
            // drawing, is skipped.
            if (gameMode != 7) {
                return;
            }
            updateActors();
        }
        if (!mapView) {
            if (!renderOnly) {
                // This translate is undone near the end of tick under the same !mapView &&
                // !renderOnly condition. Both must change together, or the offset accumulates
                // across frames.
                screenGraphics.translate(shakeX, shakeY);
            }
            screenGraphics.setClip(0, 12, 132, 150);
            drawBackground(screenGraphics);
            screenGraphics.setClip(0, 12, 132, 150);
            drawDebugRects();
            drawUnitOverlay();
        }
        // Several slots can hold the same cell (all are -1 after a reset), so each distinct cell
        // is drawn once.
        for (int slot = 0; slot < 4; slot++) {
            int duplicate = 0;
            for (int other = 0; other < slot; other++) {
                if (cellCoords[other] == cellCoords[slot]) {
                    duplicate = 1;
                    break;
                }
            }
            if (duplicate == 0) {
                int pixelX = tileXToPixel(cellCoords[slot]);
                int pixelY = tileYToPixel(cellCoords[slot]);
                drawFrontSprites(cellIds[slot], cellCoords[slot], pixelX, pixelY);
            }
        }
        drawLayer(0);
        drawLayer(1);
        if ((player.flags & 0x100) != 0) {
            player.draw();
        }
        if (showDirections && !levelEnded && tutorialStep == 8 && (bitmap[0] & 3) != 2 && player.state[0] != 3
                && missionTime < 10000L && directionHintCount < 20) {
            // eight markers around the player, red while the matching key is held
            for (int cell = 0; cell < 9; cell++) {
                if (cell != 4) {
                    // Cells 0-8 map to keys 2-10. The offsets (cell % 3 - 1) * 13 give -13, 0 or
                    // 13 px. 16711680 is red (0xFF0000) and 65280 is green (0x00FF00).
                    int color = keys[2 + cell] > 0 ? 16711680 : 65280;
                    drawDirectionMarker((cell % 3 - 1) * 13, (cell / 3 - 1) * 13,
                            (player.getScreenX() >> 8) + viewOffsetX, (player.getScreenY() >> 8) + viewOffsetY,
                            color, 22, 12, 8, cell + 1, false);
                }
            }
            directionHintCount++;
        }
        if (!renderOnly) {
            drawProjectiles();
            drawParticles();
        }
        Ship.updateBlink();
        drawLayer(2);
        for (int slot = 0; slot < 4; slot++) {
            int duplicate = 0;
            for (int other = 0; other < slot; other++) {
                if (cellCoords[other] == cellCoords[slot]) {
                    duplicate = 1;
                    break;
                }
            }
            if (duplicate == 0) {
                int pixelX = tileXToPixel(cellCoords[slot]);
                int pixelY = tileYToPixel(cellCoords[slot]);
                drawBackSprites(cellIds[slot], pixelX, pixelY);
            }
        }
        if (!mapView) {
            if (lockedTarget != null && (player.flags & 8) != 0) {
                flashTicks++;
                if (player.state[3] == 5) {
                    lockedTarget.drawMarker(10, flashTicks);
                } else if (reticleFlash) {
                    flashTicks = Math.min(8, flashTicks);
                    lockedTarget.drawReticle(16777215, 6, flashTicks);
                    reticleFlash = false;
                } else {
                    lockedTarget.drawReticle(-1, 6, flashTicks);
                }
            } else {
                flashTicks = 0;
            }
            if (selectedShip != null && (escortShip == null || selectedShip != escortShip)
                    && (escortShip != null || (selectedShip.flags & 0x800) == 0)) {
                selectedShip.drawWake();
            }
        }
        if (dialogState == 0 && activeScript < 8) {
            overlayActive = false;
        } else {
            updateDialog();
            drawDialog(screenGraphics);
        }
        if (mapView && pendingGraphics != null) {
            drawOffscreenMarkers(false, 0);
            screenGraphics = pendingGraphics;
            screenGraphics.drawRegion(mapImage, 0, 0, bufferWidth, bufferHeight, 0, mapScrollX / 3 + 0,
                    mapScrollY / 3 + 12, 20);
            screenGraphics.drawImage(mapFrame, mapScrollX / 3 + 0, mapScrollY / 3 + 12, 20);
            drawOffscreenMarkers(true, 11189247);
            drawCrossMark(mapScrollX / 3 + 0, mapScrollY / 3 + 12);
        }
        if (!mapView) {
            drawEffects();
        }
        paintFrame();
        // Each frame counts as 80 ms. missionTime pauses while a script runs; totalTime, which
        // drives the day/night tint, does not.
        if (!mapView && !levelEnded && gameMode == 7) {
            randomizeTable();
            tickIfDue();
            tickAccrual();
            if (activeScript < 0) {
                missionTime += 80L;
            }
            totalTime += 80L;
            if (transitionTicks > 0) {
                transitionTicks--;
                screenGraphics.setClip(0, 0, 132, 176);
                screenGraphics.setColor(0);
                int lineStep;
                if (specialIntro && overlayState == 0) {
                    lineStep = transitionTicks + 1;
                    screenGraphics.fillRect(0, 0, 132, 16);
                    screenGraphics.fillRect(0, 156, 132, 20);
                } else {
                    lineStep = 10 - transitionTicks;
                }
                // transitionTicks must start at 10 or below when this branch runs: after the
                // decrement, 10 - transitionTicks has to stay positive, or lineY never advances
                // and the loop does not end.
                for (int lineY = 0; lineY < 176; lineY += lineStep) {
                    screenGraphics.drawLine(0, lineY, 132, lineY);
                }
                dirtyFlags = 255;
            }
        }
        if (fadeIn) {
            int alpha;
            // Alpha falls by 20 per frame: 255 at frame 0, 15 at frame 12, then the fade ends at
            // frame 13. Keys are cleared every frame while it lasts.
            if ((alpha = 255 - frameCounter * 20) > 0) {
                fillBackdrop(true, alpha << 24);
                drawScanlines();
            } else {
                fadeIn = false;
            }
        }
        if (!mapView && !renderOnly) {
            screenGraphics.translate(-shakeX, -shakeY);
        }
        // The low-health sound plays only on a frame where health changed, at 20 or below on foot
        // and 5 or below in a vehicle.
        if (playerOnFoot && previousHealth != player.stats[0] && player.stats[0] <= 20
                || !playerOnFoot && previousHealth != player.stats[0] && player.stats[0] <= 5) {
            playSound(10);
        }
        // The item sound fires only when the same item lost charges this frame and the upper 16
        // bits of its bestScores entry are zero.
        if (previousItem > 1 && previousItem == player.state[3] && previousCharges > bestScores[previousItem]
                && (bestScores[previousItem] >> 16 & 0xffff) == 0) {
            playSound(9);
        }
        if (!renderOnly && keys[14] < 0 && !levelEnded && overlayState == 0 && hintText == ""
                && (!cutscene || mapOpen) && !inDialog && !inCutscene) {
            setState(9);
        }
    }

    static final void triggerShake() {
        playSound(14);
        shakeTicks = 14;
        vibrate(200);
    }

    private static final void applyShake() {
        if (shakeTicks > 0 && !cutscene && !mapOpen) {
            int startX = 0;
            int startY = 0;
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

    private static final void setupClip() {
        // The test is >= 0, so the last pass takes shakeTicks to -1, and applyShake then resets
        // the offsets to 0.
        if (!renderOnly && shakeTicks >= 0) {
            shakeTicks--;
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 132, 176);
            applyShake();
            dirtyFlags = 255;
        }
        if (!levelEnded && activeScript >= 0 && !boardingMode
                && (messageTimer >= 0 || overlayState == 0 && pendingMessages > 0)) {
            if (mapView) {
                screenGraphics.setClip(0, 12, 132, 150);
            } else {
                screenGraphics.setClip(0, 24, 132, 138);
            }
        }
        if (mapView && hintText != "" && overlayState == 0) {
            // In the map view with a hint showing, the clip stops 4 px above the hint text, whose
            // height is Animation.totalHeight.
            screenGraphics.setClip(0, 12, 132, 145 + scrollOffset - Animation.totalHeight - 4);
            return;
        }
        screenGraphics.setClip(0, 12, 132, 150);
    }

    private static final void drawEffects() {
        if (!cutscene && !mapOpen) {
            for (int offset = 0; offset < effectCount * 3; offset += 3) {
                sprites[22].drawFrame(screenGraphics, effectQueue[offset + 0], effectQueue[offset + 1],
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

    private static final void fillBackdrop(boolean solid, int color) {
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
        // overlayPixels holds a 132 x 5 block (660 ints). Row 0 is filled, then copied into rows
        // 1-4.
        for (int x = 0; x < 132; x++) {
            overlayPixels[x] = color;
        }
        for (int row = 1; row < 5; row++) {
            System.arraycopy(overlayPixels, 0, overlayPixels, row * 132, 132);
        }
    }

    private static final void drawScanlines() {
        // The 5-row strip is tiled 30 times over rows 12-161 with alpha blending.
        for (int y = 12; y < 162; y += 5) {
            screenGraphics.drawRGB(overlayPixels, 0, 132, 0, y, 132, 5, true);
        }
    }

    private static void initUnlocks() {
        // One flag per entry of cheatKeys. Flag 0 is the mission-unlock screen.
        unlockedFlags = new boolean[11];
        for (int index = 0; index < 11; index++) {
            unlockedFlags[index] = false;
        }
        unlockIndex = 0;
    }

    private static void updateUnlocks() {
        if (unlockedFlags[0]) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 44, 132, 88);
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("Mission unlocking", 66, 44, 17);
            screenGraphics.drawString(new StringBuffer().append("Unlock #").append(unlockIndex + difficulty * 30)
                    .toString(), 66, 78, 17);
            screenGraphics.drawString(getText(236 + unlockIndex), 66, 98, 17);
            if (keys[5] < 0) {
                unlockIndex--;
                if (unlockIndex < 0) {
                    unlockIndex = 29;
                    return;
                }
            } else {
                if (keys[7] < 0) {
                    unlockIndex++;
                    unlockIndex %= 30;
                    return;
                }
                if (keys[6] < 0) {
                    // two bits per mission: 2 done, 1 current, 0 locked
                    for (int mission = 0; mission < 60; mission++) {
                        int status;
                        if (mission < unlockIndex + difficulty * 30) {
                            status = 2;
                        } else if (mission == unlockIndex + difficulty * 30) {
                            status = 1;
                        } else {
                            status = 0;
                        }
                        bitmap[mission / 4] &= (byte) ~(3 << mission % 4 * 2);
                        bitmap[mission / 4] |= (byte) (status << mission % 4 * 2);
                    }
                    unlockedFlags[0] = false;
                    unlockIndex = 0;
                    syncSaveData(true);
                    return;
                }
                if (keys[1] < 0) {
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
            if (keys[key] < 0) {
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
                                    // starts on the first mission of this difficulty whose status
                                    // has bit 0 set.
                                    unlockedFlags[cheat] = true;
                                    unlockIndex = 0;
                                    for (int mission = difficulty * 30; mission < 60; mission++) {
                                        int status;
                                        if (((status = (bitmap[mission / 4] & 0xff) >> mission % 4 * 2 & 3) & 1) == 1) {
                                            unlockIndex = mission - difficulty * 30;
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
                                        comboCount = 0;
                                        hitCount = 0;
                                    }
                                    break;
                                case 4:
                                    for (int slot = 1; slot < 6; slot++) {
                                        // bestScores packs two 16-bit halves. Adding 262144 (4 <<
                                        // 16) raises the upper half by 4, then the lower half is
                                        // replaced with the slot's base charges. Slot 1 has its
                                        // upper half cleared afterwards.
                                        bestScores[slot] += 262144;
                                        bestScores[slot] &= ~0xffff;
                                        bestScores[slot] += baseCharges[slot];
                                    }
                                    bestScores[1] &= 0xffff;
                                    if (drawMode == 1) {
                                        lastCheckTime = System.currentTimeMillis();
                                        drawMode = 0;
                                        overlayActive = false;
                                        break;
                                    }
                                    lastCheckTime = System.currentTimeMillis();
                                    drawMode = 1;
                                    randomizeParticles();
                                    overlayActive = true;
                                    break;
                                case 5:
                                    addCoins(10000);
                                    break;
                                case 6:
                                    {
                                        Ship spawned = allocActor(3);
                                        spawned.spawnUnit((byte) 5, (player.posX >> 8) + randomRange(-10, 11),
                                                (player.posY >> 8) + randomRange(10, 20),
                                                sprites[unitTypes[unitTypes.length - 3]],
                                                unitTypes[unitTypes.length - 2], (byte) 1, 3, 3300, 500, 40, -1);
                                        spawned.state[1] = (byte) (randomRange(0, 4) * 4);
                                        spawned.flags |= 0x100000;
                                        spawned.state[14] = (byte) ((unitTypes.length - 3) / 3);
                                        spawned.updateSprite();
                                        break;
                                    }
                                case 7:
                                    if (activeScript >= 0) {
                                        finishScript();
                                    }
                                    break;
                                case 8:
                                    if (activeScript >= 0) {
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

    public static final boolean isUnlocked(int index) {
        return unlockedFlags[index];
    }

    private static final void resetLevel(boolean fullReset) {
        playerOnFoot = true;
        cutscene = false;
        scriptPaused = false;
        showDirections = true;
        mapOpen = false;
        levelTicks = 0;
        parkedShip = null;
        levelEnded = false;
        if (fullReset) {
            hitCount = 0;
            comboCount = 0;
            bestTime = 0;
        }
        if (activeScript >= 0 && !boardingMode) {
            abortScript();
        }
        frameCounter = 0;
        lastEvent = -1;
        byte room = spawnRoom;
        int roomType = roomFlags[room] & 0x1f;
        // entryPoints rows hold (x, y, heading) triples relative to the room origin. The room type
        // is the low 5 bits of roomFlags.
        short entryX = entryPoints[roomType][spawnIndex * 3 + 0];
        short entryY = entryPoints[roomType][spawnIndex * 3 + 1];
        short heading = entryPoints[roomType][spawnIndex * 3 + 2];
        int startX = entryX + tileXToPixel(room);
        int startY = entryY + tileYToPixel(room);
        int spawnChanged = 0;
        // The position above uses the old spawn values. They are then replaced with the
        // difficulty's missionConfig row (11 bytes: byte 5 room, byte 6 entry), and any change is
        // saved at the end.
        if (spawnIndex != missionConfig[difficulty * 11 + 6] || spawnRoom != missionConfig[difficulty * 11 + 5]) {
            spawnIndex = missionConfig[difficulty * 11 + 6];
            spawnRoom = missionConfig[difficulty * 11 + 5];
            spawnChanged = 1;
        }
        if (boardingMode) {
            initPool();
            Ship actor = actorLists[3];
            int bestOrder = -1;
            Ship dock = null;
            // Picks the 0x800-flagged actor in list 3 with the highest lastTarget. At least one
            // must exist, because dock is dereferenced below.
            for (; actor != null; actor = actor.next) {
                if ((actor.flags & 0x800) != 0 && actor.lastTarget > bestOrder) {
                    dock = actor;
                    bestOrder = actor.lastTarget;
                }
            }
            player = allocActor(3);
            byte direction = dock.state[1];
            int width = Math.min(dock.stats[4], dock.stats[5]);
            int length = Math.max(dock.stats[4], dock.stats[5]);
            // posX and posY carry 8 fraction bits; distance is twice the longer side in those
            // units.
            int distance = length * 8 / 4;
            int stepX = Ship.dirVector[direction * 2] > 0 ? 1 : Ship.dirVector[direction * 2] == 0 ? 0 : -1;
            int stepY = Ship.dirVector[direction * 2 + 1] > 0 ? 1 : Ship.dirVector[direction * 2 + 1] == 0 ? 0 : -1;
            int spawnX = dock.posX + stepX * distance >> 8;
            int spawnY = dock.posY + stepY * distance >> 8;
            // When bestOrder is even, the spawn point is shifted sideways by 1.5 times the shorter
            // side.
            if ((bestOrder + 1 & 1) != 0) {
                spawnX += stepY * (width * 3) / 2 >> 8;
                spawnY += stepX * (width * 3) / 2 >> 8;
            }
            player.spawnUnit((byte) 3, spawnX, spawnY, sprites[11], 1, (byte) 1, 3, -1, -1, 40, -1);
            player.setHeadingIdx(direction);
            for (int type = 0; type < unitTypes.length / 3; type++) {
                if (unitTypes[type * 3] == 11 && unitTypes[type * 3 + 1] == 1) {
                    player.state[14] = (byte) type;
                    break;
                }
            }
            playerOnFoot = false;
            for (int timer = 0; timer < 4; timer++) {
                timerActive[timer] = 0;
            }
            activeTimer = 3;
            timers[activeTimer] = player;
            Ship.tier = 5;
        } else {
            if (player == null) {
                player = new Ship();
            } else {
                player.reset();
            }
            player.spawnUnit((byte) 4, startX, startY, sprites[2], 0, (byte) 1, 2, 1792, 32767, 100, -1);
            player.setHeadingIdx(heading);
            player.stats[0] = playerHealth;
            player.flags &= ~0x18;
            player.state[3] = 1;
            bestScores[1] = baseCharges[1];
            resetInventory();
            for (int slot = 0; slot < 3; slot++) {
                if (codeBytes[slot] > 0) {
                    spawnItem(codeBytes[slot]);
                }
            }
            if (vehicleIndex >= 0) {
                // start the level already inside the stored vehicle
                parkedShip = player;
                dockAt(parkedShip.state[10], parkedShip.state[9]);
                player = allocActor(3);
                player.spawnUnit((byte) 3, startX, startY, sprites[unitTypes[vehicleIndex * 3]],
                        unitTypes[vehicleIndex * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
                player.setHeadingIdx(heading);
                player.state[14] = vehicleIndex;
                player.stats[0] = vehicleHealth;
                player.setMode(0);
                if (vehicleIndex == 0) {
                    player.flags |= 0x20;
                }
                playerOnFoot = false;
                registerActor(player, 1);
            }
            vehicleIndex = -1;
        }
        updateItemCharges();
        if (spawnChanged != 0) {
            syncSaveData(true);
        }
        mainShip = player;
        // 16896 is 66 << 8 and 19200 is 75 << 8, which puts the player at screen x 66 and y 87
        // once the 12 px top offset is added. The same call runs before and after initActorLists.
        setCameraPosition(player.posX - 16896, player.posY - 19200);
        for (int slot = 0; slot < 4; slot++) {
            // -1 marks an empty cell slot.
            cellCoords[slot] = -1;
            slotIds[slot] = -1;
        }
        initActorLists();
        setCameraPosition(player.posX - 16896, player.posY - 19200);
        countdownTimer = 6;
        phase = 3;
        startDelay = levelConfig[0];
        // Boarding starts with no countdown or start delay, and spawns no infantry or structure.
        if (boardingMode) {
            countdownTimer = 0;
            phase = 0;
            startDelay = 0;
        } else {
            trySpawnInfantry();
            trySpawnStructure();
        }
        dirtyFlags = 255;
        if (fullReset) {
            // The literal "" assigned here is what the == checks in tick compare against.
            if (overlayState == 0) {
                activeScript = -1;
                messageTimer = -1;
                hintText = "";
                hintTitle = "";
                messageText = "";
                messageTitle = "";
                hintTimer = 0;
            }
            clearMessages();
        }
    }
}
