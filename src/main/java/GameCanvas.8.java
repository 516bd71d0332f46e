import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Excerpt of the class GameCanvas: shared state and the drawing routines for the
// prompt, iris, backdrop, result and HUD screens, plus the dialog logic.
public final class GameCanvas extends Canvas implements Runnable {
    static final int unitScale = 65536 / (baseScale * 2);
    static int[] fadeLevels;
    static byte[] rawData;
    static byte[] levelData;
    static byte[] layerData;
    public static int[] palette2;
    static short[] rowHeights;
    static short[] colSpans;
    static short[] gridCostsB;
    static short[] shortBufferT;
    static byte[] bitmapData2;
    static byte[] cellBytes;
    static int gameState;
    static int levelNumber;
    static int cameraOffset;
    static boolean paused = false;
    static boolean endFlag;
    static Graphics screenGraphics = null;
    static byte[] keyStates;
    static long tick = 0L;
    static byte[] spriteData;
    static byte selectedItem;
    static int markerX;
    static int markerY;
    static int frameCounter = 0;
    static boolean pendingRedraw;
    static boolean inputLocked = false;
    static final String noLabel = new String("no").toUpperCase();
    static final String deleteLabel = new String("del").toUpperCase();
    public static boolean optionEnabled = true;
    static int[][] tileGrid;
    static short[][] pathTable;
    static short[][] routeTable;
    static byte[] paletteData;
    static Sprite[] sprites = new Sprite[25];
    static int distance;
    static int itemCount;
    static int offsetX;
    static int offsetY;
    static int deathTicks = 0;
    public static boolean fadeActive = false;
    public static boolean forceHud = false;
    static Actor player = null;
    static byte pendingAction;
    /**
     * Indexed by player.states[3], so slots run 0 to 5.
     */
    static final int[] cooldowns = new int[6];
    static short health;
    static Actor altFocus;
    static int levelIndex;
    private static int levelTimer;
    static int cash;
    static boolean followCamera;
    static boolean isBusy;
    static boolean altBarHidden;
    static boolean combatActive;
    static boolean blockedFlag;
    static boolean cutsceneFlag;
    static byte cursorMode = 1;
    static int messageIndex = -1;
    static int clipHeight;
    private static AnimatedSprite iconAnimation;
    private static AnimatedSprite markAnimation;
    static Sprite largeFont;
    static Sprite currentSprite;
    /**
     * Holds at most 5 lines. Entry 0 is the one drawn and the one dropped after 30 frames.
     */
    static String[] messageLines = new String[5];
    static int[] messageFlags = new int[5];
    static int messageCount = 0;
    static int messageAge = 0;
    public static int dirtyFlags;
    static int flashX = 0;
    static int flashY = 0;
    static int flashFrame = 0;
    static boolean flashShown = false;
    public static int sweepLimit = 130;
    static short[][] entityTable;
    static int activeBlock = -1;
    static int cellIndex;
    static int cellCode;
    static boolean bonusMode;
    static boolean bonusReady;
    static boolean isLocked;
    static byte mapOffset2;
    static byte maxDistance;
    static byte actorSlot;
    static int timeLeft;
    static int progressValue;
    static String message;
    static int progressMax;
    static boolean hudVisible = true;
    static int entityCounter;
    static String hintText;
    static String statusText2;
    static int textTimer;
    static int dialogSpeaker;
    static int dialogMood;
    static String caption = "";
    static String dialogLineOne = "";
    static String dialogLineTwo = "";
    static String dialogLineThree = "";
    static int chosenStage;
    static boolean optionSelected = true;
    static int blockState;
    static byte currentLife;
    static byte hintScale;
    static byte hintRate;

    /**
     * Moves the selected slot (player.states[3]) by step around 0..5, skipping slots whose
     * cooldown is 0 or below. Example: from 2 with step 1, cooldowns[3] = 0 and cooldowns[4] = 5,
     * it lands on 4. If a full turn finds nothing usable, the slot falls back to 1. Landing on 5
     * ends the stage and returns true.
     */
    public static final boolean advanceCursor(int step) {
        byte cursor = player.states[ 3 ];
        do {
            player.states[ 3 ] += step;
            player.states[ 3 ] %= 6;
        } while (cooldowns[ player.states[ 3 ] ] <= 0 && cursor != player.states[ 3 ]);
        // Bit 4 asks render to redraw the status icon.
        dirtyFlags |= 4;
        if (player.states[ 3 ] == cursor) {
            player.states[ 3 ] = 1;
        }
        if (player.states[ 3 ] == 5) {
            onStageEnd();
            return true;
        }
        return false;
    }

    private static boolean drawPrompt() {
        if (bonusReady && blockState == 0 && timeLeft > 0) {
            // Below 4000 the digit timeLeft / 1000 is shown (3999 shows 3), and timeLeft drops 80
            // each frame, so each digit lasts about 12 to 13 frames. Key 14 leaves early to screen
            // 9.
            if (timeLeft < 4000) {
                sprites[21].drawFrame(
                        screenGraphics, timeLeft / 1000, 65, 65, 0);
                timeLeft -= 80;
                if (keyStates[14] < 0) {
                    setScreen(9);
                }
                return true;
            }
            timeLeft -= 80;
        }
        screenGraphics.setClip(0, 0, 130, 130);
        // These are reference comparisons, so a cleared string must be the literal "" as assigned
        // throughout. An empty string built at runtime would count as text.
        if (hintText != "" && blockState == 0 && !fadeActive) {
            if (isLocked) {
                clipHeight = 0;
                // Below 20 the text rises from 60 px, 3 px per frame. From 20 to 100 it holds, and
                // above 100 see below.
                if (messageIndex < 20) {
                    clipHeight = 60 - 3 * messageIndex;
                } else if (messageIndex > 100) {
                    // In probe mode, advanceDialog still turns to the next page (textTimer += 5)
                    // when more text remains, and then returns false. The counter restarts at 20
                    // to hold the new page. It returns true only on the last page, which lets the
                    // text slide out 3 px per frame until the counter passes 120.
                    if (advanceDialog(false, true)) {
                        clipHeight = (messageIndex - 100) * 3;
                    } else {
                        messageIndex = 20;
                    }
                }
                if (messageIndex > 120) {
                    hintText = "";
                    textTimer = 0;
                    messageIndex = 0;
                }
                // The clip stops at 116 so sliding text stays off the bottom bar.
                screenGraphics.setClip(0, 0, 130, 116);
                currentSprite.drawLines(
                        screenGraphics, hintText, 2, 111 + clipHeight, 4 | 32,
                        126, textTimer, textTimer + 5, true);
                // This is also true on the frame the message was just cleared above. So the script
                // advances as soon as one locked message ends.
                if (messageIndex == 0) {
                    advanceScript();
                }
                messageIndex++;
                return false;
            }
            // A distance below 8 is the opening animation; a first press of key 6 or 13 jumps it
            // to fully open. Later presses turn pages or skip them. A negative key state marks a
            // press, and writing 0 consumes it.
            if (distance > 1) {
                if (keyStates[6] < 0) {
                    keyStates[6] = 0;
                    if (distance > 8) {
                        if (advanceDialog(false, false)) {
                            return true;
                        }
                    } else {
                        distance = 8;
                    }
                }
                if (keyStates[13] < 0) {
                    if (distance > 8) {
                        // Skip-all: keeps closing pages and following text commands until
                        // advanceDialog reports the dialog ended.
                        while (true) {
                            if (advanceDialog(true, false)) {
                                break;
                            }
                        }
                        return true;
                    } else {
                        distance = 8;
                    }
                }
                screenGraphics.setClip(0, 0, 130, 130);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 130, 16);
                screenGraphics.fillRect(0, 110, 130, 20);
                if (activeBlock >= 0) {
                    currentSprite.drawTextId(
                            screenGraphics, 236 + activeBlock, 2, 3,
                            (4 | 16));
                }
                drawMenuItems(38, 37, -1);
                screenGraphics.setClip(0, 12, 130, 104);
                if (distance < 8) {
                    int halfGap;
                    if (distance < 4) {
                        halfGap = 2;
                    } else {
                        // The band opens over distance 4..7 as 30 * (distance - 4) / 4: distance 5
                        // gives 7, and 7 gives 22. From 8 on, the full box is drawn with its lines
                        // at 65 - 30 and 65 + 30. The fill covers the gap plus both lines.
                        halfGap = 30 * (distance - 4) / 4;
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(
                            0, 65 - halfGap - 1, 130, 2 * halfGap + 3);
                    screenGraphics.setColor(0xFF00E0);
                    screenGraphics.drawLine(
                            0, 65 - halfGap, 130, 65 - halfGap);
                    screenGraphics.setColor(0xB400FC);
                    screenGraphics.drawLine(
                            0, 65 + halfGap, 130, 65 + halfGap);
                } else {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 34, 130, 63);
                    screenGraphics.setColor(0xFF00E0);
                    screenGraphics.drawLine(0, 35, 130, 35);
                    screenGraphics.setColor(0xB400FC);
                    screenGraphics.drawLine(0, 95, 130, 95);
                    currentSprite.drawLines(screenGraphics, hintText, 2, 65,
                            4 | 2, 126, textTimer, textTimer + 5,
                            false);
                    if (messageIndex >= 0) {
                        screenGraphics.setClip(0, 0, 130, 130);
                        screenGraphics.setColor(0xff);
                        screenGraphics.fillRect(1, 13, 25, 29);
                        sprites[3 + messageIndex].drawFrame(
                                screenGraphics, 0, 2, 14, 0);
                    }
                }
                return true;
            }
        }
        // Two-option choice: keys 3 and 9 toggle between lines two and three, and key 6 confirms.
        // The highlighted line is the one drawn with font style 0.
        if (dialogLineOne != "" && distance > 1) {
            if (keyStates[3] < 0 || keyStates[9] < 0) {
                optionSelected = !optionSelected;
            }
            if (keyStates[6] < 0) {
                if (distance > 8) {
                    dialogLineOne = "";
                    dialogLineTwo = "";
                    dialogLineThree = "";
                    if (!optionSelected) {
                        advanceScript();
                        return true;
                    } else {
                        // The first option starts the chosen stage's block from its first cell.
                        activeBlock = chosenStage;
                        cellIndex = 0;
                        advanceScript();
                        cursorMode = 0;
                    }
                } else {
                    distance = 8;
                }
            }
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 130, 16);
            screenGraphics.fillRect(0, 110, 130, 20);
            currentSprite.drawTextId(
                    screenGraphics, 236 + activeBlock, 2, 3,
                    (4 | 16));
            drawMenuItems(-1, -1, 40);
            screenGraphics.setClip(0, 12, 130, 104);
            if (distance < 8) {
                int halfGap;
                if (distance < 4) {
                    halfGap = 2;
                } else {
                    halfGap = 30 * (distance - 4) / 4;
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(
                        0, 65 - halfGap - 1, 130, 2 * halfGap + 3);
                screenGraphics.setColor(0xFF00E0);
                screenGraphics.drawLine(0, 65 - halfGap, 130, 65 - halfGap);
                screenGraphics.setColor(0xB400FC);
                screenGraphics.drawLine(0, 65 + halfGap, 130, 65 + halfGap);
            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 34, 130, 63);
                screenGraphics.setColor(0xFF00E0);
                screenGraphics.drawLine(0, 35, 130, 35);
                screenGraphics.setColor(0xB400FC);
                screenGraphics.drawLine(0, 95, 130, 95);
                currentSprite.fontStyle = 1;
                currentSprite.drawWrapped(screenGraphics, dialogLineOne, 2, 45,
                        16 | 4, 126, false);
                if (optionSelected) {
                    currentSprite.fontStyle = 0;
                } else {
                    currentSprite.fontStyle = 1;
                }
                currentSprite.drawWrapped(screenGraphics, dialogLineTwo, 2, 75,
                        32 | 4, 126, false);
                if (!optionSelected) {
                    currentSprite.fontStyle = 0;
                } else {
                    currentSprite.fontStyle = 1;
                }
                currentSprite.drawWrapped(screenGraphics, dialogLineThree, 2, 87,
                        32 | 4, 126, false);
                currentSprite.fontStyle = 1;
                if (messageIndex >= 0) {
                    screenGraphics.setClip(0, 0, 130, 130);
                    screenGraphics.setColor(0xff);
                    screenGraphics.fillRect(1, 13, 25, 29);
                    sprites[3 + messageIndex].drawFrame(
                            screenGraphics, 0, 2, 14, 0);
                }
            }
            return true;
        } else if ((timeLeft <= 0 && distance > 80) || blockState == 0) {
            if (blockedFlag) {
                handleBlocked();
                if (distance > 1) {
                    return true;
                }
                return false;
            } else if (cutsceneFlag) {
                if (updatePurchasePanel() || distance > 1) {
                    return true;
                }
                return false;
            }
            return false;
        } else if (timeLeft != 5000) {
            timeLeft -= 80;
            if (keyStates[13] < 0) {
                timeLeft = -1;
                distance = 81;
                keyStates[13] = 0;
            }
        }
        return false;
    }

    private static final void drawIrisClose() {
        if (distance < 0) {
            distance = 0;
        }
        // The window shrinks by distance * 3 / 80 of the play area and is closed from distance 27:
        // 130 * 27 * 3 / 80 = 131, clamped to 0. Example: distance 10 leaves an 82 x 65 window
        // centred in the area below y 12.
        int shrinkW =
                Math.max(0, 130 - 130 * distance * 3 /
                              (32 + 12 + 36));
        int shrinkH =
                Math.max(0, 104 - 104 * distance * 3 /
                              (32 + 12 + 36));
        int offX = 0 + (130 - shrinkW) / 2;
        int offY = 12 + (104 - shrinkH) / 2;
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0 + 12, 130,
                offY - (0 + 12));
        screenGraphics.fillRect(0, offY, offX - 0, shrinkH);
        screenGraphics.fillRect(offX + shrinkW, offY,
                130 - offX - shrinkW, shrinkH);
        // This band ends at y 104; the fill further down covers 104 to 130.
        screenGraphics.fillRect(0, offY + shrinkH, 130,
                104 - offY - shrinkH);
        screenGraphics.fillRect(0, 0, 130, 12);
        screenGraphics.fillRect(130 - 14, 0, 130, 14);
        int spare = 0;
        for (int col = 0; col < 130; col += 3) {
            screenGraphics.setColor(
                    150 * col / 130, 150 * col / 130, 150 * col / 130);
            screenGraphics.fillRect(col, 32 + 10, 3, 43);
        }
        screenGraphics.setColor(200, 200, 200);
        screenGraphics.drawLine(0, 32 + 10, 130, 32 + 10);
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.drawLine(0, 32 + 10 + 43, 130,
                32 + 10 + 43);
        if (player != null) {
            // Positions carry 8 fractional bits; the shift and the offsets map them to screen
            // pixels.
            sprites[17].drawFrame(
                    screenGraphics, 0, (player.x >> 8) + offsetX,
                    (player.y >> 8) + offsetY + 2, 0);
            player.animate();
        }
        currentSprite.drawTextId(
                screenGraphics, 58, 65, 32 + 32, 3);
        int frame;
        // Frame = distance * frames * 2 / 80 - 2, so nothing is drawn for the first steps, and the
        // index is capped at the last frame. Example: with 8 frames, drawing starts at distance
        // 10.
        if ((frame =
                    distance *
                    sprites[14].frameCount(11) * 2 / (32 + 12 + 36) -
                    2) >= 0) {
            int min = Math.min(frame, sprites[14].frameCount(11) - 1);
            sprites[14].drawAnimFrame(
                    screenGraphics, 11, min, 32, 32 + 11, 0, 0,
                    0);
        }
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 104, 130, 26);
        drawMenuItems(-1, 37, -1);
    }

    private static final void drawBackdrop() {
        int spare = 0;
        for (int x = 0; x < 130; x += 3) {
            screenGraphics.setColor(
                    255 - (0x6d + 0x92 * x / 130), 10 + 30 * x / 130,
                    10 + 30 * x / 130);
            screenGraphics.fillRect(x, 32 + 10, 3, 43);
        }
        screenGraphics.setColor(0xff, 0x64, 0x64);
        screenGraphics.drawLine(0, 32 + 10, 130, 32 + 10);
        screenGraphics.setColor(0x23, 0x0, 0x0);
        screenGraphics.drawLine(0, 32 + 10 + 43, 130,
                32 + 10 + 43);
        // Advances 3 animation frames every 4 ticks, wrapping at the frame count.
        int scroll =
                ((int) tick >> 2) * 3 % sprites[20].frameCount(4);
        int shift = 3 + 4;
        // Text and sprites sit 7 px higher unless a block is active with no positive result.
        if (activeBlock != -1 && blockState <= 0) {
            shift = 0;
        }
        sprites[20].drawAnimFrame(
                screenGraphics, 4, scroll, 20, 74 - shift, 0,
                0, 0);
        sprites[20].drawAnimFrame(
                screenGraphics, 4, scroll, 110,
                74 - shift, 0, 0, 0);
        currentSprite.drawTextId(
                screenGraphics, 59, 65, 71 - shift, 3);
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 104 + 6, 130, 20);
        drawMenuItems(-1, 37, -1);
    }

    private static final void drawResultScreen() {
        if (blockState > 0) {
            int spare = 0;
            if (distance > 15) {
                currentSprite.fontStyle = 1;
                currentSprite.drawTextId(
                        screenGraphics, 88, 65, 32 + 10, 3);
            }
            if (distance > 40) {
                largeFont.drawString(screenGraphics,
                        new StringBuffer().append("+")
                                .append(intToString(blockState))
                                .toString(),
                        65, 32 + 25, 3);
            } else {
                // Below 41 the number is only laid out, not drawn. The markers, shown from 31 on,
                // take their positions from Sprite.textWidth.
                largeFont.layoutText("+" + blockState, 130, 0, 1);
            }
            if (distance > 30) {
                // The markers sit 10 px outside each edge of text centred at 65. Example: width 30
                // gives x 40 and 90.
                sprites[14].drawFrame(screenGraphics, 5,
                        (130 - Sprite.textWidth - 20) / 2, 32 + 25, 0);
                sprites[14].drawFrame(screenGraphics, 5,
                        (130 + Sprite.textWidth + 20) / 2, 32 + 25, 0);
            }
        } else {
            currentSprite.drawTextId(
                    screenGraphics, 89, 65, 32 + 18, 3);
        }
        // endFlag stays false while timeLeft holds at 5000. The first frame after leaving it saves
        // the record and clears messages exactly once.
        if (timeLeft == 5000) {
            drawBandFull(89, 105);
            currentSprite.drawTextId(
                    screenGraphics, 90, 65,
                    32 + 65, 3);
            endFlag = false;
        } else if (endFlag == false) {
            persistRecord(true);
            clearMessages();
            endFlag = true;
        } else {
            if (timeLeft > 3500) {
                drawBandFull(89, 105);
                currentSprite.drawTextId(
                        screenGraphics, 90, 65,
                        32 + 65, 3);
            }
        }
        // Same finish condition as the key 13 skip in drawPrompt. All low HUD bits are set for a
        // full redraw.
        if (timeLeft <= 0 && distance > 80) {
            dirtyFlags = 255;
            if (bonusReady) {
                if (blockState <= 0) {
                    altBarHidden = false;
                    player.moveState = 0;
                    drawBandFull(43, 32 + 56);
                    currentSprite.drawTextId(
                            screenGraphics, 91, 65,
                            32 + 16, 17);
                    currentSprite.drawTextId(
                            screenGraphics, 94 - cameraOffset * 2,
                            65, 72, 3);
                    currentSprite.drawTextId(
                            screenGraphics, 93 + cameraOffset * 2,
                            65, 81, 3);
                    screenGraphics.setClip(0, 0, 130, 130);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 130, 16);
                    screenGraphics.fillRect(0, 110, 130, 20);
                    drawMenuItems(36, -1, 32 + 8);
                    // Keys 3 and 9 toggle cameraOffset, which picks the pair of text ids shown.
                    // Keys 6 or 14 confirm, key 13 alone leaves to screen 6, and with no key the
                    // prompt waits.
                    if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                        if (keyStates[6] >= 0 &&
                            keyStates[14] >= 0) {
                            if (keyStates[13] < 0) {
                                blockState = 0;
                                activeBlock = -1;
                                pendingAction = -1;
                                setScreen(6);
                            }
                            return;
                        }
                        blockState = 0;
                        // Option 0 resets the stage and restarts the same block at its record
                        // coded 80. The other option drops the block.
                        if (cameraOffset == 0) {
                            cellIndex = 0;
                            entityCounter = 0;
                            // Each record in the block's row starts with its length, so a step of
                            // length + 1 reaches the next record. The scan stops at the first
                            // record whose first payload entry is 80. Example: row {2, a, b, 1,
                            // 80} stops at cellIndex 3. A row with no such record runs past the
                            // array end.
                            while (entityTable[activeBlock]
                                         [cellIndex + 1] !=
                                   80) {
                                cellIndex +=
                                        entityTable[activeBlock]
                                                   [cellIndex] +
                                        1;
                            }
                            releaseAll();
                            mapOffset2 = 0;
                            maxDistance = -1;
                            setCameraFromBlock();
                            resetStage(false);
                            forceHud = true;
                            return;
                        }
                        activeBlock = -1;
                        pendingAction = -1;
                        setScreen(6);
                        return;
                    }
                    cameraOffset ^= 1;
                    return;
                }
                pendingAction = -1;
                setScreen(6);
                blockState = 0;
                activeBlock = -1;
                hintText = "";
                caption = "";
                textTimer = 0;
            } else {
                blockState = 0;
                activeBlock = -1;
                hintText = "";
                caption = "";
                textTimer = 0;
            }
        }
        renderHud();
    }

    public static final boolean advanceDialog(boolean fromScript,
                                               boolean probeOnly) {
        boolean hasMore = false;
        if (!fromScript) {
            currentSprite.layoutText(hintText, 126, -1, -1);
            // A page is 5 lines starting at textTimer. Any non-empty line after the current page,
            // within the 40 line slots, means another page remains.
            for (int i = textTimer + 5; i < 40; i++) {
                if (Sprite.lineLengths[i] > 0) {
                    hasMore = true;
                    break;
                }
            }
        }
        if (fromScript || hasMore == false) {
            // On the last page a probe returns true and changes nothing.
            if (probeOnly) {
                return true;
            }
            statusText2 = hintText;
            hintText = "";
            textTimer = 0;
            if (bonusMode) {
                if (advanceScriptCommand()) {
                    bonusMode = false;
                    dirtyFlags = 255;
                    advanceScript();
                    if (!fromScript || activeBlock < 0 ||
                        cellIndex + 1 >=
                                entityTable[activeBlock].length ||
                        cellCode != 112) {
                        return true;
                    }
                }
            } else {
                dirtyFlags = 255;
                advanceScript();
                // This returns true (dialog finished) unless the call comes from a skip-all and
                // the next cell code is 96. In that case false keeps the caller's loop going
                // through consecutive text commands. The bonus branch above does the same with
                // code 112.
                if (!fromScript || activeBlock < 0 ||
                    cellIndex + 1 >=
                            entityTable[activeBlock].length ||
                    cellCode != 96) {
                    return true;
                }
            }
        } else {
            textTimer += 5;
        }
        return false;
    }

    private static final void render() {
        if (bonusMode) {
            renderHud();
            return;
        } else if (isBusy) {
            drawIrisClose();
            return;
        } else if (combatActive) {
            drawBackdrop();
            return;
        } else if (blockState != 0) {
            // timeLeft counts down 80 per frame here, not inside drawResultScreen. If that call
            // cleared blockState while paused, deathTicks is set to 10.
            drawResultScreen();
            timeLeft -= 80;
            if (paused && blockState == 0) {
                deathTicks = 10;
            }
            return;
        }
        screenGraphics.setClip(0, 0, 130, 130);
        messageAge++;
        if (messageCount > 0) {
            // Entry 0 is removed after 30 frames. A flag of 1 marks a line drawn over the whole
            // screen, so the top bar keeps being refreshed and the cash is drawn with it.
            if (messageAge > 30) {
                removeOldestMessage();
                messageAge = 0;
            } else if (messageFlags[0] == 1) {
                dirtyFlags |= 1;
            }
        }
        if (!isLocked) {
            // Level stripes blink only on even ticks while levelTimer is negative. drawStripes
            // adds its own slower blink for slot levelIndex - 1.
            boolean blinkNow =
                    levelIndex > 0 && levelTimer < 0 &&
                    tick % 2L == 0L;
            if ((dirtyFlags & (1 << 4)) == 1 << 4 || blinkNow) {
                screenGraphics.setClip(0, 0, 6 * 7, 12);
                drawPanels(true);
                int spare = 0;
                drawRow(6, 4, levelIndex, blinkNow);
            }
            if ((dirtyFlags & 1) == 1) {
                if (blockState == 0) {
                    if (messageCount > 0) {
                        currentSprite.fontStyle = 1;
                        if (messageFlags[0] == 0) {
                            screenGraphics.setClip(6 * 7, 0, 88, 12);
                            drawPanels(true);
                            currentSprite.drawString(
                                    screenGraphics, messageLines[0], 127,
                                    2, 16 | 8);
                        } else {
                            screenGraphics.setClip(0, 0, 130, 130);
                            currentSprite.drawString(
                                    screenGraphics, messageLines[0], 127,
                                    2, 16 | 8);
                        }
                    }
                    if ((messageCount <= 0 ||
                         messageFlags[0] == 1)) {
                        screenGraphics.setClip(6 * 7, 0, 88, 12);
                        drawPanels(true);
                        currentSprite.drawString(
                                screenGraphics, intToDollarString(cash),
                                126, 2, 16 | 8);
                    }
                }
                if (isBusy || combatActive ||
                    (bonusReady && blockState < 0)) {
                    screenGraphics.setClip(6 * 7, 0, 88, 12);
                    drawPanels(true);
                    currentSprite.drawString(
                            screenGraphics, intToDollarString(cash),
                            126, 2, 16 | 8);
                }
            }
            if (caption != "") {
                screenGraphics.setClip(0, 0 + 12, 130, 104);
                int tileX =
                        tileXPos(dialogSpeaker, dialogMood);
                int tileY =
                        tileYPos(dialogSpeaker, dialogMood);
                int sizeX =
                        tileSpriteId(dialogSpeaker,
                                     dialogMood) <<
                        8;
                int sizeY =
                        tileFlagBits(dialogSpeaker,
                                     dialogMood) <<
                        8;
                // Tile positions and the two sizes (shifted left by 8) share the 8-bit fixed-point
                // scale. The bubble is anchored at the tile centre.
                int screenX = (tileX + sizeX / 2 >> 8) + offsetX;
                int screenY = (tileY + sizeY / 2 >> 8) + offsetY;
                currentSprite.drawBubble(screenGraphics, caption, screenX,
                        screenY, (1 | 32), 130, 0, 40,
                        false, true);
                // The bubble marker alternates frames every 2 ticks.
                sprites[1].drawAnimFrame(
                        screenGraphics, 10, (int) (tick >> 1 & 1L),
                        screenX, screenY, 0, 0, 0);
            }
        }
        if ((dirtyFlags & 0xFF) == 0xFF) {
            screenGraphics.setClip(0, 130 - 14, 130, 14);
            drawPanels(false);
        }
        if ((dirtyFlags & (1 << 2)) != 0) {
            if (bonusReady) {
                screenGraphics.setClip(130 / 2, 130 - 14, 130 / 2,
                        14);
                drawPanels(false);
                drawValue(103, 121, actorSlot + 1, 10, 4);
            } else {
                screenGraphics.setClip(59, 130 - 14, 69,
                        14);
                drawPanels(false);
            }
        }
        if (!bonusReady && (dirtyFlags & 4) != 0) {
            if (isLocked) {
                screenGraphics.setClip(0, 130 - 13, 130, 13);
                sprites[1].drawAnimFrame(screenGraphics, 3, 0, 6 + 70,
                        116 + 12, 0, 0, 0);
                drawValue(103, 124, currentLife, 9, hintRate * hintScale);
            } else {
                screenGraphics.setClip(61, 130 - 14, 69,
                        14);
                // Nothing is drawn when state 0 is 3 and slot 3 has no cooldown. Otherwise state 3
                // forces icon 3.
                if (player.states[ 0 ] !=
                    3 ||
                    cooldowns[ 3 ] != 0) {
                    byte icon;
                    if (player.states[ 0 ] == 3) {
                        icon = 3;
                    } else {
                        icon = player.states[ 3 ];
                    }
                    if (icon == 1) {
                        drawStatusIcon(95, 128, 103, 124,
                                icon, false);
                    } else {
                        drawStatusIcon(80, 128, 100, 124,
                                icon, false);
                    }
                }
            }
        }
        if ((dirtyFlags & 0x102) != 0) {
            if (followCamera) {
                screenGraphics.setClip(23, 130 - 14, 23 + 18,
                        14);
                drawPanels(false);
                drawSelector(
                        23 + 4, (130 - 14) + 7, 41,
                        (130 - 14) + 5);
            } else {
                screenGraphics.setClip(23, 130 - 14, 23 + 18,
                        14);
                drawPanels(false);
                drawHeightMeter();
            }
        }
        if (!isLocked) {
            drawIndicators();
        }
        if (!bonusReady && activeBlock >= 0 && hudVisible &&
            (progressValue >= 0 ||
             blockState == 0 && timeLeft > 0) &&
            (!isLocked || hintText == "")) {
            int yOffset = 0;
            // While locked, the bar moves up 12 px into the top row.
            if (isLocked) {
                yOffset = 12;
            }
            screenGraphics.setClip(0, 0 + 12 - yOffset, 130,
                    12);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0 + 12 - yOffset, 130,
                    12);
            if (message != null) {
                currentSprite.drawString(
                        screenGraphics, message, 65 - 3, 0 + 12 + 6 - yOffset,
                        4 | 2);
            }
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(4, 14 - yOffset, 56,
                    14 - 6);
            screenGraphics.setColor(0xff0000);
            int barWidth;
            // A negative progressValue means a timer bar scaled from timeLeft; progressMax must be
            // non-zero. Under a fifth of the maximum the bar flickers: it is hidden on ticks
            // divisible by 30 * value / max + 1, faster as the value falls. Example: 10 of 100
            // hides every 4th tick, and 0 hides it always.
            if (progressValue < 0) {
                barWidth = 54 * timeLeft / progressMax;
            } else if (progressValue * 5 < progressMax &&
                       tick %
                               (long) (30 * progressValue /
                                           progressMax +
                                       1) ==
                               0L) {
                barWidth = 0;
            } else {
                barWidth = 54 * progressValue / progressMax;
            }
            screenGraphics.fillRect(5, 15 - yOffset, barWidth, 6);
            // Low progress also draws a red screen border and sets 0x200.
            if ((progressValue >= 0 &&
                 progressValue * 5 < progressMax) ||
                progressValue == 0) {
                screenGraphics.setClip(0, 0, 130, 130);
                screenGraphics.setColor(0xff0000);
                screenGraphics.drawRect(0, 0, 130 - 1,
                        130 - 1);
                dirtyFlags |= 0x200;
            }
        }
        screenGraphics.setClip(0, 0, 130, 130);
        flashShown = false;
        drawRangeHighlights();
        if (flashShown) {
            currentSprite.drawTextId(
                    screenGraphics, 42, flashX, flashY,
                    flashFrame);
        }
        if (altFocus != null &&
            (player.flags & 0x200) != 0 && !altBarHidden) {
            drawHealthBar(altFocus);
        }
        if (followCamera == false && (player.flags & (1 << 2)) != 0) {
            drawHealthBar(player);
        }
        // In effect this is drawn only with no hint or choice text, no result, no iris or
        // backdrop, and no fade.
        if (!isBusy && !combatActive &&
            (hintText == "" && dialogLineOne == "" || blockState != 0) &&
            blockState == 0 && !fadeActive) {
            screenGraphics.setClip(0, 0, 130, 130);
            drawCross(
                    124, 128,
                    false, 0x7, 0xffffff, 0xff00ff);
        }
        // Bit 0x100 survives one frame as 0x002, so the selector area is redrawn on the next frame
        // with its mark back. Otherwise the low ten redraw bits are cleared once this frame has
        // drawn what they asked for. Together with the low-vitals check below, this makes the mark
        // blink.
        if ((dirtyFlags & 0x100) != 0) {
            dirtyFlags &= (~0x100);
            dirtyFlags |= 0x002;
        } else {
            dirtyFlags &= ~(0x3ff);
        }
        // Low vitals in follow mode set the blink bit on even ticks.
        if (followCamera && player.vitals[ 0 ] < 20 &&
           (tick & 1L) == 0L) {
            dirtyFlags |= 0x100;
        }
        // With no health bar shown, a sweepLimit below 12 is reset to 130 and the top bars are
        // requested again.
        if ((altFocus == null ||
             (player.flags & 0x200) == 0 || altBarHidden) &&
            (followCamera ||
             (player.flags & 1 << 2) == 0) &&
            sweepLimit < 12) {
            sweepLimit = 130;
            dirtyFlags |= 0x31;
        }
        // While a health bar is on screen, the flags are replaced with 0x31 rather than or-ed with
        // it. Every other pending bit, including the 0x100 blink, is dropped each frame.
        if (altFocus != null &&
            (player.flags & 0x200) != 0 && !altBarHidden ||
            !followCamera && (player.flags & 1 << 2) != 0) {
            dirtyFlags = 0x31;
        }
        screenGraphics.setClip(0, 0 + 12, 130, 104);
    }

    private static final void drawStatusIcon(int x, int y, int textX, int textY,
                                             int slot, boolean mirror) {
        // Slot 0 or below draws nothing; slot 1 shows "~" instead of a count.
        if (slot < 1) {
            return;
        }
        iconAnimation.setFrame(slot - 1);
        iconAnimation.x = x;
        iconAnimation.y = y;
        iconAnimation.paint(screenGraphics);
        // Cooldown entries pack a count in the low 16 bits and a second value above it, both
        // passed to drawValue. Example: 0x00020005 gives 5 and 2.
        int cooldown = cooldowns[ slot ];
        if (slot == 1) {
            currentSprite
                    .drawString(screenGraphics, "~", textX + 9, textY - 2,
                       (1 | 16));
        } else {
            if (slot > 1) {
                if (mirror) {
                    drawValue(textX - 5, textY - 1, (cooldown & 0xFFFF), 9,
                            (cooldown >> 16));
                } else {
                    drawValue(textX, textY - 1, (cooldown & 0xFFFF), 9,
                            (cooldown >> 16));
                }
            }
        }
    }

    private static final void drawSelector(int x, int y, int valueX, int valueY) {
        // The mark is hidden while 0x100 is set, except in game state 8.
        if ((dirtyFlags & 0x100) == 0 || gameState == 8) {
            markAnimation.setFrame(9);
            markAnimation.x = x;
            markAnimation.y = y;
            markAnimation.paint(screenGraphics);
        }
        drawValue(valueX, valueY, -1, -1, health);
    }

    private static final void drawRow(int x, int y, int count, boolean blink) {
        drawStripes(x, y, count, blink, 5);
    }

    private static final void drawStripes(int x, int y, int index,
                                           boolean blink, int count) {
        y++;
        markAnimation.setFrame(8);
        markAnimation.y = y;
        iconAnimation.setFrame(7);
        iconAnimation.y = y;
        boolean useFirst = true;
        // Once a slot matches, useFirst stays false, so every later slot uses the second
        // animation. Example: index 2 of 5 draws slots 0 and 1 with frame 8 of markAnimation and
        // slots 2 to 4 with frame 7 of iconAnimation, 8 px apart.
        for (int i = 0; i < count; i++) {
            if (i == index ||
                (i == levelIndex - 1 && blink &&
                 tick / 2L % 2L == 0L)) {
                useFirst = false;
            }
            if (useFirst != false) {
                markAnimation.x = x;
                markAnimation.paint(screenGraphics);
            } else {
                iconAnimation.x = x;
                iconAnimation.paint(screenGraphics);
            }
            x += 8;
        }
    }
}
