import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Excerpt of the class GameCanvas: shared state and the drawing routines for the
// dialog, level start, alert, result and HUD screens, plus the dialog logic.
public final class GameCanvas extends Canvas implements Runnable {
    static final int STEP_SIZE = 65536 / (speedDivisor * 2);
    static int[] wantedThresholds;
    static byte[] rankWeights;
    static byte[] aggressionChances;
    static byte[] eliteDelays;
    public static int[] despawnDistances;
    static short[] animData2;
    static short[] reloadTimes;
    static short[] enemySpreads;
    static short[] triggerData;
    static byte[] cashThresholds;
    static byte[] bitmapData;
    static int gameState;
    static int previousState;
    static int stateStep;
    static boolean gameCompleted = false;
    static boolean ready;
    static Graphics gfx = null;
    static byte[] keyStates;
    static long frameCounter = 0L;
    static byte[] enabledEntries;
    static byte enabledCount;
    static int menuStep;
    static int menuIndex;
    static int listTop = 0;
    static boolean noLinks;
    static boolean altLink = false;
    static final String NO_LABEL = new String("no").toUpperCase();
    static final String delLabel = new String("del").toUpperCase();
    public static boolean showNewBadge = true;
    static int[][] cellMaps;
    static short[][] entryPoints;
    static short[][] frameSets;
    static byte[] modulePaletteMasks;
    static Sprite[] sprites = new Sprite[25];
    static int moveCount;
    static int flashTicks;
    static int viewOffsetX;
    static int viewOffsetY;
    static int transitionTicks = 0;
    public static boolean introActive = false;
    public static boolean renderOnly = false;
    static Actor player = null;
    static byte pendingAction;
    /**
     * Indexed by player.states[3], so slots run 0 to 5.
     */
    static final int[] weaponAmmo = new int[6];
    static short playerHealth;
    static Actor followedShip;
    static int wantedLevel;
    private static int wantedTimer;
    static int money;
    static boolean playerOnFoot;
    static boolean arrested;
    static boolean showDirections;
    static boolean playerDead;
    static boolean inCutscene;
    static boolean dialogOpen;
    static byte controlMode = 1;
    static int dialogFrame = -1;
    static int scrollOffset;
    private static AnimatedSprite hudIcon;
    private static AnimatedSprite objectIcon;
    static Sprite hudFont;
    static Sprite font;
    /**
     * Holds at most 5 lines. Entry 0 is the one drawn and the one dropped after 30 frames.
     */
    static String[] messages = new String[5];
    static int[] messageTypes = new int[5];
    static int messageCount = 0;
    static int messageTick = 0;
    public static int dirtyFlags;
    static int pointerX = 0;
    static int pointerY = 0;
    static int pointerAnchor = 0;
    static boolean pointerVisible = false;
    public static int scrollLine = 130;
    static short[][] eventTables;
    static int activeMission = -1;
    static int scriptPos;
    static int scriptOpcode;
    static boolean scenePlaying;
    static boolean raceMode;
    static boolean sniperView;
    static byte routeOffset;
    static byte leaderOffset;
    static byte playerRank;
    static int timer;
    static int barProgress;
    static String barLabel;
    static int barMax;
    static boolean barEnabled = true;
    static int nextActorId;
    static String hintText;
    static String lastDialogText;
    static int hintLine;
    static int bubbleCol;
    static int bubbleRow;
    static String bubbleText = "";
    static String questionText = "";
    static String answerFirst = "";
    static String answerSecond = "";
    static int answerScript;
    static boolean firstAnswerSelected = true;
    static int missionResult;
    static byte gaugeValue;
    static byte gaugeScale;
    static byte gaugeStep;

    /**
     * Moves the selected slot (player.states[3]) by step around 0..5, skipping slots whose
     * ammo value is 0 or below. Example: from 2 with step 1, weaponAmmo[3] = 0 and
     * weaponAmmo[4] = 5, it lands on 4. If a full turn finds nothing usable, the slot falls back
     * to 1. Landing on 5 places the aim cursor (placeAimCursor) and returns true.
     */
    public static final boolean cycleWeapon(int step) {
        byte cursor = player.states[ 3 ];
        do {
            player.states[ 3 ] += step;
            player.states[ 3 ] %= 6;
        } while (weaponAmmo[ player.states[ 3 ] ] <= 0 && cursor != player.states[ 3 ]);
        // Bit 4 asks drawHud to redraw the weapon icon.
        dirtyFlags |= 4;
        if (player.states[ 3 ] == cursor) {
            player.states[ 3 ] = 1;
        }
        if (player.states[ 3 ] == 5) {
            placeAimCursor();
            return true;
        }
        return false;
    }

    private static boolean updateDialogs() {
        if (raceMode && missionResult == 0 && timer > 0) {
            // Below 4000 the digit timer / 1000 is shown (3999 shows 3), and timer drops 80
            // each frame, so each digit lasts about 12 to 13 frames. Key 14 leaves early to state
            // 9.
            if (timer < 4000) {
                sprites[21].drawFrame(
                        gfx, timer / 1000, 65, 65, 0);
                timer -= 80;
                if (keyStates[14] < 0) {
                    setState(9);
                }
                return true;
            }
            timer -= 80;
        }
        gfx.setClip(0, 0, 130, 130);
        // These are reference comparisons, so a cleared string must be the literal "" as assigned
        // throughout. An empty string built at runtime would count as text.
        if (hintText != "" && missionResult == 0 && !introActive) {
            if (sniperView) {
                scrollOffset = 0;
                // Below 20 the text rises from 60 px, 3 px per frame. From 20 to 100 it holds, and
                // above 100 see below.
                if (dialogFrame < 20) {
                    scrollOffset = 60 - 3 * dialogFrame;
                } else if (dialogFrame > 100) {
                    // In probe mode, advanceDialog still turns to the next page (hintLine += 5)
                    // when more text remains, and then returns false. The counter restarts at 20
                    // to hold the new page. It returns true only on the last page, which lets the
                    // text slide out 3 px per frame until the counter passes 120.
                    if (advanceDialog(false, true)) {
                        scrollOffset = (dialogFrame - 100) * 3;
                    } else {
                        dialogFrame = 20;
                    }
                }
                if (dialogFrame > 120) {
                    hintText = "";
                    hintLine = 0;
                    dialogFrame = 0;
                }
                // The clip stops at 116 so sliding text stays off the bottom bar.
                gfx.setClip(0, 0, 130, 116);
                font.drawLines(
                        gfx, hintText, 2, 111 + scrollOffset, Graphics.BOTTOM | Graphics.LEFT,
                        126, hintLine, hintLine + 5, true);
                // This is also true on the frame the message was just cleared above. So the script
                // advances as soon as one sniper-view message ends.
                if (dialogFrame == 0) {
                    stepScript();
                }
                dialogFrame++;
                return false;
            }
            // A moveCount below 8 is the opening animation; a first press of key 6 or 13 jumps it
            // to fully open. Later presses turn pages or skip them. A negative key state marks a
            // press, and writing 0 consumes it.
            if (moveCount > 1) {
                if (keyStates[6] < 0) {
                    keyStates[6] = 0;
                    if (moveCount > 8) {
                        if (advanceDialog(false, false)) {
                            return true;
                        }
                    } else {
                        moveCount = 8;
                    }
                }
                if (keyStates[13] < 0) {
                    if (moveCount > 8) {
                        // Skip-all: keeps closing pages and following text commands until
                        // advanceDialog reports the dialog ended.
                        while (true) {
                            if (advanceDialog(true, false)) {
                                break;
                            }
                        }
                        return true;
                    } else {
                        moveCount = 8;
                    }
                }
                gfx.setClip(0, 0, 130, 130);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 130, 16);
                gfx.fillRect(0, 110, 130, 20);
                if (activeMission >= 0) {
                    font.drawTextId(
                            gfx, 236 + activeMission, 2, 3,
                            Graphics.TOP | Graphics.LEFT);
                }
                drawSoftkeys(38, 37, -1);
                gfx.setClip(0, 12, 130, 104);
                if (moveCount < 8) {
                    int halfGap;
                    if (moveCount < 4) {
                        halfGap = 2;
                    } else {
                        // The band opens over moveCount 4..7 as 30 * (moveCount - 4) / 4:
                        // moveCount 5 gives 7, and 7 gives 22. From 8 on, the full box is drawn
                        // with its lines at 65 - 30 and 65 + 30. The fill covers the gap plus both
                        // lines.
                        halfGap = 30 * (moveCount - 4) / 4;
                    }
                    gfx.setColor(0);
                    gfx.fillRect(
                            0, 65 - halfGap - 1, 130, 2 * halfGap + 3);
                    gfx.setColor(0xFF00E0);
                    gfx.drawLine(
                            0, 65 - halfGap, 130, 65 - halfGap);
                    gfx.setColor(0xB400FC);
                    gfx.drawLine(
                            0, 65 + halfGap, 130, 65 + halfGap);
                } else {
                    gfx.setColor(0);
                    gfx.fillRect(0, 34, 130, 63);
                    gfx.setColor(0xFF00E0);
                    gfx.drawLine(0, 35, 130, 35);
                    gfx.setColor(0xB400FC);
                    gfx.drawLine(0, 95, 130, 95);
                    font.drawLines(gfx, hintText, 2, 65,
                            Graphics.VCENTER | Graphics.LEFT, 126, hintLine, hintLine + 5,
                            false);
                    if (dialogFrame >= 0) {
                        gfx.setClip(0, 0, 130, 130);
                        gfx.setColor(0xff);
                        gfx.fillRect(1, 13, 25, 29);
                        sprites[3 + dialogFrame].drawFrame(
                                gfx, 0, 2, 14, 0);
                    }
                }
                return true;
            }
        }
        // Two-option choice: keys 3 and 9 toggle between lines two and three, and key 6 confirms.
        // The highlighted line is the one drawn with font style 0.
        if (questionText != "" && moveCount > 1) {
            if (keyStates[3] < 0 || keyStates[9] < 0) {
                firstAnswerSelected = !firstAnswerSelected;
            }
            if (keyStates[6] < 0) {
                if (moveCount > 8) {
                    questionText = "";
                    answerFirst = "";
                    answerSecond = "";
                    if (!firstAnswerSelected) {
                        stepScript();
                        return true;
                    } else {
                        // The first option starts the answerScript mission from its first record.
                        activeMission = answerScript;
                        scriptPos = 0;
                        stepScript();
                        controlMode = 0;
                    }
                } else {
                    moveCount = 8;
                }
            }
            gfx.setClip(0, 0, 130, 130);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 130, 16);
            gfx.fillRect(0, 110, 130, 20);
            font.drawTextId(
                    gfx, 236 + activeMission, 2, 3,
                    Graphics.TOP | Graphics.LEFT);
            drawSoftkeys(-1, -1, 40);
            gfx.setClip(0, 12, 130, 104);
            if (moveCount < 8) {
                int halfGap;
                if (moveCount < 4) {
                    halfGap = 2;
                } else {
                    halfGap = 30 * (moveCount - 4) / 4;
                }
                gfx.setColor(0);
                gfx.fillRect(
                        0, 65 - halfGap - 1, 130, 2 * halfGap + 3);
                gfx.setColor(0xFF00E0);
                gfx.drawLine(0, 65 - halfGap, 130, 65 - halfGap);
                gfx.setColor(0xB400FC);
                gfx.drawLine(0, 65 + halfGap, 130, 65 + halfGap);
            } else {
                gfx.setColor(0);
                gfx.fillRect(0, 34, 130, 63);
                gfx.setColor(0xFF00E0);
                gfx.drawLine(0, 35, 130, 35);
                gfx.setColor(0xB400FC);
                gfx.drawLine(0, 95, 130, 95);
                font.fontStyle = 1;
                font.drawWrapped(gfx, questionText, 2, 45,
                        Graphics.TOP | Graphics.LEFT, 126, false);
                if (firstAnswerSelected) {
                    font.fontStyle = 0;
                } else {
                    font.fontStyle = 1;
                }
                font.drawWrapped(gfx, answerFirst, 2, 75,
                        Graphics.BOTTOM | Graphics.LEFT, 126, false);
                if (!firstAnswerSelected) {
                    font.fontStyle = 0;
                } else {
                    font.fontStyle = 1;
                }
                font.drawWrapped(gfx, answerSecond, 2, 87,
                        Graphics.BOTTOM | Graphics.LEFT, 126, false);
                font.fontStyle = 1;
                if (dialogFrame >= 0) {
                    gfx.setClip(0, 0, 130, 130);
                    gfx.setColor(0xff);
                    gfx.fillRect(1, 13, 25, 29);
                    sprites[3 + dialogFrame].drawFrame(
                            gfx, 0, 2, 14, 0);
                }
            }
            return true;
        } else if ((timer <= 0 && moveCount > 80) || missionResult == 0) {
            if (inCutscene) {
                updateEntryPrompt();
                if (moveCount > 1) {
                    return true;
                }
                return false;
            } else if (dialogOpen) {
                if (tryPurchase() || moveCount > 1) {
                    return true;
                }
                return false;
            }
            return false;
        } else if (timer != 5000) {
            timer -= 80;
            if (keyStates[13] < 0) {
                timer = -1;
                moveCount = 81;
                keyStates[13] = 0;
            }
        }
        return false;
    }

    private static final void drawLevelStart() {
        if (moveCount < 0) {
            moveCount = 0;
        }
        // The window shrinks by moveCount * 3 / 80 of the play area and is closed from moveCount
        // 27: 130 * 27 * 3 / 80 = 131, clamped to 0. Example: moveCount 10 leaves an 82 x 65
        // window centred in the area below y 12.
        int width =
                Math.max(0, 130 - 130 * moveCount * 3 /
                              (32 + 12 + 36));
        int height =
                Math.max(0, 104 - 104 * moveCount * 3 /
                              (32 + 12 + 36));
        int offX = 0 + (130 - width) / 2;
        int offY = 12 + (104 - height) / 2;
        gfx.setClip(0, 0, 130, 130);
        gfx.setColor(0);
        gfx.fillRect(0, 0 + 12, 130,
                offY - (0 + 12));
        gfx.fillRect(0, offY, offX - 0, height);
        gfx.fillRect(offX + width, offY,
                130 - offX - width, height);
        // This band ends at y 104; the fill further down covers 104 to 130.
        gfx.fillRect(0, offY + height, 130,
                104 - offY - height);
        gfx.fillRect(0, 0, 130, 12);
        gfx.fillRect(130 - 14, 0, 130, 14);
        for (int col = 0; col < 130; col += 3) {
            gfx.setColor(
                    150 * col / 130, 150 * col / 130, 150 * col / 130);
            gfx.fillRect(col, 32 + 10, 3, 43);
        }
        gfx.setColor(200, 200, 200);
        gfx.drawLine(0, 32 + 10, 130, 32 + 10);
        gfx.setColor(0, 0, 0);
        gfx.drawLine(0, 32 + 10 + 43, 130,
                32 + 10 + 43);
        if (player != null) {
            // Positions carry 8 fractional bits; the shift and the offsets map them to screen
            // pixels.
            sprites[17].drawFrame(
                    gfx, 0, (player.x >> 8) + viewOffsetX,
                    (player.y >> 8) + viewOffsetY + 2, 0);
            player.animate();
        }
        font.drawTextId(
                gfx, 58, 65, 32 + 32, Graphics.VCENTER | Graphics.HCENTER);
        int frame;
        // Frame = moveCount * frames * 2 / 80 - 2, so nothing is drawn for the first steps, and the
        // index is capped at the last frame. Example: with 8 frames, drawing starts at moveCount
        // 10.
        if ((frame =
                    moveCount *
                    sprites[14].frameCount(11) * 2 / (32 + 12 + 36) -
                    2) >= 0) {
            int lastFrame = Math.min(frame, sprites[14].frameCount(11) - 1);
            sprites[14].drawAnimFrame(
                    gfx, 11, lastFrame, 32, 32 + 11, 0, 0,
                    0);
        }
        gfx.setClip(0, 0, 130, 130);
        gfx.setColor(0);
        gfx.fillRect(0, 104, 130, 26);
        drawSoftkeys(-1, 37, -1);
    }

    private static final void drawAlertScreen() {
        for (int x = 0; x < 130; x += 3) {
            gfx.setColor(
                    255 - (0x6d + 0x92 * x / 130), 10 + 30 * x / 130,
                    10 + 30 * x / 130);
            gfx.fillRect(x, 32 + 10, 3, 43);
        }
        gfx.setColor(0xff, 0x64, 0x64);
        gfx.drawLine(0, 32 + 10, 130, 32 + 10);
        gfx.setColor(0x23, 0x0, 0x0);
        gfx.drawLine(0, 32 + 10 + 43, 130,
                32 + 10 + 43);
        // Advances 3 animation frames every 4 ticks, wrapping at the frame count.
        int frame =
                ((int) frameCounter >> 2) * 3 % sprites[20].frameCount(4);
        int shift = 3 + 4;
        // Text and sprites sit 7 px higher unless a mission is active with no positive result.
        if (activeMission != -1 && missionResult <= 0) {
            shift = 0;
        }
        sprites[20].drawAnimFrame(
                gfx, 4, frame, 20, 74 - shift, 0,
                0, 0);
        sprites[20].drawAnimFrame(
                gfx, 4, frame, 110,
                74 - shift, 0, 0, 0);
        font.drawTextId(
                gfx, 59, 65, 71 - shift, Graphics.VCENTER | Graphics.HCENTER);
        gfx.setClip(0, 0, 130, 130);
        gfx.setColor(0);
        gfx.fillRect(0, 104 + 6, 130, 20);
        drawSoftkeys(-1, 37, -1);
    }

    private static final void drawResultScreen() {
        if (missionResult > 0) {
            if (moveCount > 15) {
                font.fontStyle = 1;
                font.drawTextId(
                        gfx, 88, 65, 32 + 10, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (moveCount > 40) {
                hudFont.drawString(gfx,
                        new StringBuffer().append("+")
                                .append(formatPoints(missionResult))
                                .toString(),
                        65, 32 + 25, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                // Below 41 the number is only laid out, not drawn. The markers, shown from 31 on,
                // take their positions from Sprite.textWidth.
                hudFont.layoutText("+" + missionResult, 130, 0, 1);
            }
            if (moveCount > 30) {
                // The markers sit 10 px outside each edge of text centred at 65. Example: width 30
                // gives x 40 and 90.
                sprites[14].drawFrame(gfx, 5,
                        (130 - Sprite.textWidth - 20) / 2, 32 + 25, 0);
                sprites[14].drawFrame(gfx, 5,
                        (130 + Sprite.textWidth + 20) / 2, 32 + 25, 0);
            }
        } else {
            font.drawTextId(
                    gfx, 89, 65, 32 + 18, Graphics.VCENTER | Graphics.HCENTER);
        }
        // ready stays false while timer holds at 5000. The first frame after leaving it saves
        // the record and clears messages exactly once.
        if (timer == 5000) {
            drawBand(89, 105);
            font.drawTextId(
                    gfx, 90, 65,
                    32 + 65, Graphics.VCENTER | Graphics.HCENTER);
            ready = false;
        } else if (ready == false) {
            syncSaveData(true);
            clearMessages();
            ready = true;
        } else {
            if (timer > 3500) {
                drawBand(89, 105);
                font.drawTextId(
                        gfx, 90, 65,
                        32 + 65, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // Same finish condition as the key 13 skip in updateDialogs. All low HUD bits are set for a
        // full redraw.
        if (timer <= 0 && moveCount > 80) {
            dirtyFlags = 255;
            if (raceMode) {
                if (missionResult <= 0) {
                    showDirections = false;
                    player.moveState = 0;
                    drawBand(43, 32 + 56);
                    font.drawTextId(
                            gfx, 91, 65,
                            32 + 16, Graphics.TOP | Graphics.HCENTER);
                    font.drawTextId(
                            gfx, 94 - stateStep * 2,
                            65, 72, Graphics.VCENTER | Graphics.HCENTER);
                    font.drawTextId(
                            gfx, 93 + stateStep * 2,
                            65, 81, Graphics.VCENTER | Graphics.HCENTER);
                    gfx.setClip(0, 0, 130, 130);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 130, 16);
                    gfx.fillRect(0, 110, 130, 20);
                    drawSoftkeys(36, -1, 32 + 8);
                    // Keys 3 and 9 toggle stateStep, which picks the pair of text ids shown.
                    // Keys 6 or 14 confirm, key 13 alone leaves to state 6, and with no key the
                    // prompt waits.
                    if (keyStates[9] >= 0 && keyStates[3] >= 0) {
                        if (keyStates[6] >= 0 &&
                            keyStates[14] >= 0) {
                            if (keyStates[13] < 0) {
                                missionResult = 0;
                                activeMission = -1;
                                pendingAction = -1;
                                setState(6);
                            }
                            return;
                        }
                        missionResult = 0;
                        // Option 0 resets the level and restarts the same mission at its record
                        // coded 80. The other option drops the mission.
                        if (stateStep == 0) {
                            scriptPos = 0;
                            nextActorId = 0;
                            // Each record in the mission's row starts with its length, so a step of
                            // length + 1 reaches the next record. The scan stops at the first
                            // record whose first payload entry is 80. Example: row {2, a, b, 1,
                            // 80} stops at scriptPos 3. A row with no such record runs past the
                            // array end.
                            while (eventTables[activeMission]
                                         [scriptPos + 1] !=
                                   80) {
                                scriptPos +=
                                        eventTables[activeMission]
                                                   [scriptPos] +
                                        1;
                            }
                            releaseActors();
                            routeOffset = 0;
                            leaderOffset = -1;
                            startMove();
                            resetLevel(false);
                            renderOnly = true;
                            return;
                        }
                        activeMission = -1;
                        pendingAction = -1;
                        setState(6);
                        return;
                    }
                    stateStep ^= 1;
                    return;
                }
                pendingAction = -1;
                setState(6);
                missionResult = 0;
                activeMission = -1;
                hintText = "";
                bubbleText = "";
                hintLine = 0;
            } else {
                missionResult = 0;
                activeMission = -1;
                hintText = "";
                bubbleText = "";
                hintLine = 0;
            }
        }
        redrawHud();
    }

    public static final boolean advanceDialog(boolean skipAll,
                                               boolean probeOnly) {
        boolean hasMore = false;
        if (!skipAll) {
            font.layoutText(hintText, 126, -1, -1);
            // A page is 5 lines starting at hintLine. Any non-empty line after the current page,
            // within the 40 line slots, means another page remains.
            for (int i = hintLine + 5; i < 40; i++) {
                if (Sprite.lineLengths[i] > 0) {
                    hasMore = true;
                    break;
                }
            }
        }
        if (skipAll || hasMore == false) {
            // On the last page a probe returns true and changes nothing.
            if (probeOnly) {
                return true;
            }
            lastDialogText = hintText;
            hintText = "";
            hintLine = 0;
            if (scenePlaying) {
                if (advanceScript()) {
                    scenePlaying = false;
                    dirtyFlags = 255;
                    stepScript();
                    if (!skipAll || activeMission < 0 ||
                        scriptPos + 1 >=
                                eventTables[activeMission].length ||
                        scriptOpcode != 112) {
                        return true;
                    }
                }
            } else {
                dirtyFlags = 255;
                stepScript();
                // This returns true (dialog finished) unless the call comes from a skip-all and
                // the next script opcode is 96. In that case false keeps the caller's loop going
                // through consecutive text commands. The scenePlaying branch above does the same
                // with code 112.
                if (!skipAll || activeMission < 0 ||
                    scriptPos + 1 >=
                            eventTables[activeMission].length ||
                    scriptOpcode != 96) {
                    return true;
                }
            }
        } else {
            hintLine += 5;
        }
        return false;
    }

    private static final void drawHud() {
        if (scenePlaying) {
            redrawHud();
            return;
        } else if (arrested) {
            drawLevelStart();
            return;
        } else if (playerDead) {
            drawAlertScreen();
            return;
        } else if (missionResult != 0) {
            // timer counts down 80 per frame here, not inside drawResultScreen. If that call
            // cleared missionResult while gameCompleted is set, transitionTicks is set to 10.
            drawResultScreen();
            timer -= 80;
            if (gameCompleted && missionResult == 0) {
                transitionTicks = 10;
            }
            return;
        }
        gfx.setClip(0, 0, 130, 130);
        messageTick++;
        if (messageCount > 0) {
            // Entry 0 is removed after 30 frames. A flag of 1 marks a line drawn over the whole
            // screen, so the top bar keeps being refreshed and the money is drawn with it.
            if (messageTick > 30) {
                removeOldestMessage();
                messageTick = 0;
            } else if (messageTypes[0] == 1) {
                dirtyFlags |= 1;
            }
        }
        if (!sniperView) {
            // Wanted-level pips blink only on even ticks while wantedTimer is negative. drawPipRow
            // adds its own slower blink for slot wantedLevel - 1.
            boolean blinkNow =
                    wantedLevel > 0 && wantedTimer < 0 &&
                    frameCounter % 2L == 0L;
            if ((dirtyFlags & (1 << 4)) == 1 << 4 || blinkNow) {
                gfx.setClip(0, 0, 6 * 7, 12);
                drawPanel(true);
                drawCounter(6, 4, wantedLevel, blinkNow);
            }
            if ((dirtyFlags & 1) == 1) {
                if (missionResult == 0) {
                    if (messageCount > 0) {
                        font.fontStyle = 1;
                        if (messageTypes[0] == 0) {
                            gfx.setClip(6 * 7, 0, 88, 12);
                            drawPanel(true);
                            font.drawString(
                                    gfx, messages[0], 127,
                                    2, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            gfx.setClip(0, 0, 130, 130);
                            font.drawString(
                                    gfx, messages[0], 127,
                                    2, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    if ((messageCount <= 0 ||
                         messageTypes[0] == 1)) {
                        gfx.setClip(6 * 7, 0, 88, 12);
                        drawPanel(true);
                        font.drawString(
                                gfx, intToPriceString(money),
                                126, 2, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                if (arrested || playerDead ||
                    (raceMode && missionResult < 0)) {
                    gfx.setClip(6 * 7, 0, 88, 12);
                    drawPanel(true);
                    font.drawString(
                            gfx, intToPriceString(money),
                            126, 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (bubbleText != "") {
                gfx.setClip(0, 0 + 12, 130, 104);
                int tileX =
                        getTilePointX(bubbleCol, bubbleRow);
                int tileY =
                        getTilePointY(bubbleCol, bubbleRow);
                int sizeX =
                        getTileWidth(bubbleCol,
                                     bubbleRow) <<
                        8;
                int sizeY =
                        getTileHeight(bubbleCol,
                                     bubbleRow) <<
                        8;
                // Tile positions and the two sizes (shifted left by 8) share the 8-bit fixed-point
                // scale. The bubble is anchored at the tile centre.
                int screenX = (tileX + sizeX / 2 >> 8) + viewOffsetX;
                int screenY = (tileY + sizeY / 2 >> 8) + viewOffsetY;
                font.drawBubble(gfx, bubbleText, screenX,
                        screenY, Graphics.BOTTOM | Graphics.HCENTER, 130, 0, 40,
                        false, true);
                // The bubble marker alternates frames every 2 ticks.
                sprites[1].drawAnimFrame(
                        gfx, 10, (int) (frameCounter >> 1 & 1L),
                        screenX, screenY, 0, 0, 0);
            }
        }
        if ((dirtyFlags & 0xFF) == 0xFF) {
            gfx.setClip(0, 130 - 14, 130, 14);
            drawPanel(false);
        }
        if ((dirtyFlags & (1 << 2)) != 0) {
            if (raceMode) {
                gfx.setClip(130 / 2, 130 - 14, 130 / 2,
                        14);
                drawPanel(false);
                drawNumberLabel(103, 121, playerRank + 1, 10, 4);
            } else {
                gfx.setClip(59, 130 - 14, 69,
                        14);
                drawPanel(false);
            }
        }
        if (!raceMode && (dirtyFlags & 4) != 0) {
            if (sniperView) {
                gfx.setClip(0, 130 - 13, 130, 13);
                sprites[1].drawAnimFrame(gfx, 3, 0, 6 + 70,
                        116 + 12, 0, 0, 0);
                drawNumberLabel(103, 124, gaugeValue, 9, gaugeStep * gaugeScale);
            } else {
                gfx.setClip(61, 130 - 14, 69,
                        14);
                // Nothing is drawn when state 0 is 3 and slot 3 has no ammo. Otherwise state 3
                // forces icon 3.
                if (player.states[ 0 ] !=
                    3 ||
                    weaponAmmo[ 3 ] != 0) {
                    byte icon;
                    if (player.states[ 0 ] == 3) {
                        icon = 3;
                    } else {
                        icon = player.states[ 3 ];
                    }
                    if (icon == 1) {
                        drawWeaponIcon(95, 128, 103, 124,
                                icon, false);
                    } else {
                        drawWeaponIcon(80, 128, 100, 124,
                                icon, false);
                    }
                }
            }
        }
        if ((dirtyFlags & 0x102) != 0) {
            if (playerOnFoot) {
                gfx.setClip(23, 130 - 14, 23 + 18,
                        14);
                drawPanel(false);
                drawHealthCounter(
                        23 + 4, (130 - 14) + 7, 41,
                        (130 - 14) + 5);
            } else {
                gfx.setClip(23, 130 - 14, 23 + 18,
                        14);
                drawPanel(false);
                drawSpeedometer();
            }
        }
        if (!sniperView) {
            drawRadar();
        }
        if (!raceMode && activeMission >= 0 && barEnabled &&
            (barProgress >= 0 ||
             missionResult == 0 && timer > 0) &&
            (!sniperView || hintText == "")) {
            int yOffset = 0;
            // In sniper view, the bar moves up 12 px into the top row.
            if (sniperView) {
                yOffset = 12;
            }
            gfx.setClip(0, 0 + 12 - yOffset, 130,
                    12);
            gfx.setColor(0);
            gfx.fillRect(0, 0 + 12 - yOffset, 130,
                    12);
            if (barLabel != null) {
                font.drawString(
                        gfx, barLabel, 65 - 3, 0 + 12 + 6 - yOffset,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            gfx.setColor(0xffffff);
            gfx.fillRect(4, 14 - yOffset, 56,
                    14 - 6);
            gfx.setColor(0xff0000);
            int barWidth;
            // A negative barProgress means a timer bar scaled from timer; barMax must be
            // non-zero. Under a fifth of the maximum the bar flickers: it is hidden on ticks
            // divisible by 30 * value / max + 1, faster as the value falls. Example: 10 of 100
            // hides every 4th tick, and 0 hides it always.
            if (barProgress < 0) {
                barWidth = 54 * timer / barMax;
            } else if (barProgress * 5 < barMax &&
                       frameCounter %
                               (30 * barProgress /
                                           barMax +
                                       1) ==
                               0L) {
                barWidth = 0;
            } else {
                barWidth = 54 * barProgress / barMax;
            }
            gfx.fillRect(5, 15 - yOffset, barWidth, 6);
            // Low progress also draws a red screen border and sets 0x200.
            if ((barProgress >= 0 &&
                 barProgress * 5 < barMax) ||
                barProgress == 0) {
                gfx.setClip(0, 0, 130, 130);
                gfx.setColor(0xff0000);
                gfx.drawRect(0, 0, 130 - 1,
                        130 - 1);
                dirtyFlags |= 0x200;
            }
        }
        gfx.setClip(0, 0, 130, 130);
        pointerVisible = false;
        drawObjectiveIndicators();
        if (pointerVisible) {
            font.drawTextId(
                    gfx, 42, pointerX, pointerY,
                    pointerAnchor);
        }
        if (followedShip != null &&
            (player.flags & 0x200) != 0 && !showDirections) {
            drawHealthBar(followedShip);
        }
        if (playerOnFoot == false && (player.flags & (1 << 2)) != 0) {
            drawHealthBar(player);
        }
        // In effect this is drawn only with no hint or choice text, no result, no level start or
        // alert screen, and no fade.
        if (!arrested && !playerDead &&
            (hintText == "" && questionText == "" || missionResult != 0) &&
            missionResult == 0 && !introActive) {
            gfx.setClip(0, 0, 130, 130);
            drawArrow(
                    124, 128,
                    false, 0x7, 0xffffff, 0xff00ff);
        }
        // Bit 0x100 survives one frame as 0x002, so the health counter area is redrawn on the next
        // frame with its mark back. Otherwise the low ten redraw bits are cleared once this frame
        // has drawn what they asked for. Together with the low-vitals check below, this makes the
        // mark blink.
        if ((dirtyFlags & 0x100) != 0) {
            dirtyFlags &= (~0x100);
            dirtyFlags |= 0x002;
        } else {
            dirtyFlags &= ~(0x3ff);
        }
        // Low vitals on foot set the blink bit on even ticks.
        if (playerOnFoot && player.vitals[ 0 ] < 20 &&
           (frameCounter & 1L) == 0L) {
            dirtyFlags |= 0x100;
        }
        // With no health bar shown, a scrollLine below 12 is reset to 130 and the top bars are
        // requested again.
        if ((followedShip == null ||
             (player.flags & 0x200) == 0 || showDirections) &&
            (playerOnFoot ||
             (player.flags & 1 << 2) == 0) &&
            scrollLine < 12) {
            scrollLine = 130;
            dirtyFlags |= 0x31;
        }
        // While a health bar is on screen, the flags are replaced with 0x31 rather than or-ed with
        // it. Every other pending bit, including the 0x100 blink, is dropped each frame.
        if (followedShip != null &&
            (player.flags & 0x200) != 0 && !showDirections ||
            !playerOnFoot && (player.flags & 1 << 2) != 0) {
            dirtyFlags = 0x31;
        }
        gfx.setClip(0, 0 + 12, 130, 104);
    }

    private static final void drawWeaponIcon(int x, int y, int textX, int textY,
                                             int slot, boolean shifted) {
        // Slot 0 or below draws nothing; slot 1 shows "~" instead of a count.
        if (slot < 1) {
            return;
        }
        hudIcon.setFrame(slot - 1);
        hudIcon.x = x;
        hudIcon.y = y;
        hudIcon.paint(gfx);
        // Ammo entries pack the rounds in the low 16 bits and the spare clips above them, both
        // passed to drawNumberLabel. Example: 0x00020005 gives 5 and 2.
        int ammo = weaponAmmo[ slot ];
        if (slot == 1) {
            font
                    .drawString(gfx, "~", textX + 9, textY - 2,
                       Graphics.TOP | Graphics.HCENTER);
        } else {
            if (slot > 1) {
                if (shifted) {
                    drawNumberLabel(textX - 5, textY - 1, (ammo & 0xFFFF), 9,
                            (ammo >> 16));
                } else {
                    drawNumberLabel(textX, textY - 1, (ammo & 0xFFFF), 9,
                            (ammo >> 16));
                }
            }
        }
    }

    private static final void drawHealthCounter(int x, int y, int valueX, int valueY) {
        // The mark is hidden while 0x100 is set, except in game state 8.
        if ((dirtyFlags & 0x100) == 0 || gameState == 8) {
            objectIcon.setFrame(9);
            objectIcon.x = x;
            objectIcon.y = y;
            objectIcon.paint(gfx);
        }
        drawNumberLabel(valueX, valueY, -1, -1, playerHealth);
    }

    private static final void drawCounter(int x, int y, int value, boolean blink) {
        drawPipRow(x, y, value, blink, 5);
    }

    private static final void drawPipRow(int x, int y, int current,
                                           boolean blink, int count) {
        y++;
        objectIcon.setFrame(8);
        objectIcon.y = y;
        hudIcon.setFrame(7);
        hudIcon.y = y;
        boolean useFirst = true;
        // Once a slot matches, useFirst stays false, so every later slot uses the second
        // animation. Example: current 2 of 5 draws slots 0 and 1 with frame 8 of objectIcon and
        // slots 2 to 4 with frame 7 of hudIcon, 8 px apart.
        for (int i = 0; i < count; i++) {
            if (i == current ||
                (i == wantedLevel - 1 && blink &&
                 frameCounter / 2L % 2L == 0L)) {
                useFirst = false;
            }
            if (useFirst != false) {
                objectIcon.x = x;
                objectIcon.paint(gfx);
            } else {
                hudIcon.x = x;
                hudIcon.paint(gfx);
            }
            x += 8;
        }
    }
}
