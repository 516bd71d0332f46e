import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
    static final int stepScale = 65536 / (baseStep * 2);
    static int[] palette;
    static byte[] mapData;
    static byte[] mapFlags;
    static byte[] mapLayer;
    public static int[] spriteOffsets;
    static byte[] clipSizes;
    static short[] shapeData;
    static short[] pathData;
    static short[] spawnData;
    static short[] triggerData;
    static short[] waveData;
    static byte[] collisionMap;
    static byte[] doorStates;
    static int currentState;
    static int levelIndex;
    static int menuChoice;
    static boolean autoAdvance = false;
    static boolean resultsApplied;
    static Graphics g = null;
    static byte[] keys;
    static long tick = 0L;
    static byte[] itemFlags;
    static byte musicTrack;
    static int mapWidth;
    static int mapHeight;
    static int loadStep = 0;
    static boolean suspended;
    static boolean soundEnabled = false;
    static final String labelNo = new String("no").toUpperCase();
    static final String labelDel = new String("del").toUpperCase();
    public static boolean soundEffects = true;
    static short[][] animTable;
    static short[][] frameTable;
    static byte[][] levelBlocks;
    static byte[] enemyTypes;
    static Animation[] animations = new Animation[25];
    static int transition;
    static int bonusTime;
    static int viewX;
    static int viewY;
    static int delayFrames = 0;
    public static boolean overlayShown = false;
    public static boolean restarted = false;
    static Entity player = null;
    static byte nextLevel;
    // low 16 bits: rounds in the clip, upper bits: spare clips
    static final int[] weaponAmmo = new int[6];
    static short specialCount;
    static Entity target;
    static int energy;
    private static int energyChange;
    static int score;
    static boolean specialMode;
    static boolean levelStarting;
    static boolean targetHidden;
    static boolean alertShown;
    static boolean cutsceneActive;
    static boolean sequenceActive;
    static byte scriptStep = 1;
    static int dialogFrame = -1;
    static int dialogOffset;
    private static IconSprite weaponIcon;
    private static IconSprite specialIcon;
    static Animation numberFont;
    static Animation font;
    static String[] messages = new String[5];
    static int[] messageTypes = new int[5];
    static int countdownMax = 0;
    static int messageTimer = 0;
    // bit flags marking the HUD areas that need repainting
    public static int redrawFlags;
    static int pointerX = 0;
    static int pointerY = 0;
    static int pointerAnchor = 0;
    static boolean pointerVisible = false;
    public static int scrollLine = 176;
    static short[][] scripts;
    static int scriptId = -1;
    static int idleCount;
    static int scriptCommand;
    static boolean menuOpen;
    static boolean battleMode;
    static boolean vehicleMode;
    static byte waveIndex;
    static byte waveTarget;
    static byte roundIndex;
    static int timeLeft;
    static int barValue;
    static String barLabel;
    static int barMax;
    static boolean barEnabled = true;
    static int scriptWait;
    static String dialogText;
    static String lastDialogText;
    static int dialogLine;
    static int bubbleCol;
    static int bubbleRow;
    static String bubbleText = "";
    static String questionText = "";
    static String answerFirst = "";
    static String answerSecond = "";
    static int answerScript;
    static boolean firstAnswerSelected = true;
    static int earnedPoints;
    static byte gaugeValue;
    static byte gaugeScale;
    static byte gaugeStep;

    public static final void reloadWeapons() {
        for (int slot = 2; slot < 6; slot++) {
            int ammo;
            // Only slots 2 to 5 are refilled. A slot reloads when its round count in the low 16
            // bits is zero and the upper bits still hold spare clips. For example, 0x00030000
            // (three spare clips, no rounds) becomes 0x00020000 plus clipSizes[slot].
            if (((ammo = weaponAmmo[slot]) & 0xffff) == 0 && (ammo & ~0xffff) != 0) {
                // take one spare clip and refill the rounds
                weaponAmmo[slot] = ((ammo - 65536) & ~0xffff) + clipSizes[slot];
            }
        }
    }

    public static final boolean cycleWeapon(int step) {
        byte previous = player.state[3];
        do {
            player.state[3] += step;
            // Wraps modulo 6 and stops at the first slot whose packed value is positive, which
            // counts spare clips as well as rounds. If no other slot qualifies, slot 1 is forced
            // even when the previous slot still had ammo.
            player.state[3] %= 6;
        } while (weaponAmmo[player.state[3]] <= 0 && previous != player.state[3]);
        // Bit 4 repaints the weapon area in drawHud.
        redrawFlags |= 4;
        if (player.state[3] == previous) {
            player.state[3] = 1;
        }
        // Slot 5 is the special weapon: it triggers onSpecialSelected and reports true.
        if (player.state[3] == 5) {
            onSpecialSelected();
            return true;
        }
        return false;
    }

    private static boolean updateDialogs() {
        if (battleMode && earnedPoints == 0 && timeLeft > 0) {
            // Battle countdown: timeLeft falls by 80 per frame. Once it is under 4000 the drawn
            // frame is the whole seconds left, for example 3999 shows frame 3.
            if (timeLeft < 4000) {
                animations[21].drawFrame(g, timeLeft / 1000, 66, 88, 0);
                timeLeft -= 80;
                if (keys[14] < 0) {
                    changeState(9);
                }
                return true;
            }
            timeLeft -= 80;
        }
        g.setClip(0, 0, 132, 176);
        // The empty checks on dialog, question and bubble text compare references, so clearing one
        // of these fields must assign the literal "" as this class does.
        if (dialogText != "" && earnedPoints == 0 && !overlayShown) {
            if (vehicleMode) {
                dialogOffset = 0;
                // The vehicle dialog slides in over frames 0 to 19 (offset 60 - 3 * frame, so 60
                // down to 3). It stays until frame 100, then slides out by 3 px per frame. If more
                // pages remain it drops back to frame 20 to show the next page.
                if (dialogFrame < 20) {
                    dialogOffset = 60 - 3 * dialogFrame;
                } else if (dialogFrame > 100) {
                    if (advanceDialog(false, true)) {
                        dialogOffset = (dialogFrame - 100) * 3;
                    } else {
                        dialogFrame = 20;
                    }
                }
                if (dialogFrame > 120) {
                    dialogText = "";
                    dialogLine = 0;
                    dialogFrame = 0;
                }
                g.setClip(0, 0, 132, 162);
                font.drawTextInBox(g, dialogText, 2, 157 + dialogOffset, 36, 128, dialogLine, dialogLine + 5, true);
                // The script is run only on the first frame of each vehicle dialog, not on every
                // frame.
                if (dialogFrame == 0) {
                    runScript();
                }
                dialogFrame++;
                return false;
            }
            if (transition > 1) {
                if (keys[6] < 0) {
                    keys[6] = 0;
                    // A key pressed while the box is still opening only snaps the transition to 8.
                    // It skips the animation without consuming the page.
                    if (transition > 8) {
                        if (advanceDialog(false, false)) {
                            return true;
                        }
                    } else {
                        transition = 8;
                    }
                }
                if (keys[13] < 0) {
                    if (transition > 8) {
                        while (!advanceDialog(true, false)) {}
                        return true;
                    }
                    transition = 8;
                }
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 16);
                g.fillRect(0, 156, 132, 20);
                if (scriptId >= 0) {
                    font.drawTextById(g, 236 + scriptId, 2, 3, 20);
                }
                drawSoftKeys(38, 37, -1);
                g.setClip(0, 12, 132, 150);
                if (transition < 8) {
                    int half;
                    // Box opening animation: the half-height stays 2 until transition 4, then
                    // grows 30 * (t - 4) / 4, for example 15 at t = 6. From 8 on the full box
                    // between y 58 and 118 is drawn.
                    if (transition < 4) {
                        half = 2;
                    } else {
                        half = 30 * (transition - 4) / 4;
                    }
                    g.setColor(0);
                    g.fillRect(0, 88 - half - 1, 132, 2 * half + 3);
                    g.setColor(0xff00e0);
                    g.drawLine(0, 88 - half, 132, 88 - half);
                    g.setColor(0xb400fc);
                    g.drawLine(0, 88 + half, 132, 88 + half);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 57, 132, 63);
                    g.setColor(0xff00e0);
                    g.drawLine(0, 58, 132, 58);
                    g.setColor(0xb400fc);
                    g.drawLine(0, 118, 132, 118);
                    font.drawTextInBox(g, dialogText, 2, 88, 6, 128, dialogLine, dialogLine + 5, false);
                    if (dialogFrame >= 0) {
                        g.setClip(0, 0, 132, 176);
                        g.setColor(255);
                        g.fillRect(1, 36, 25, 29);
                        animations[3 + dialogFrame].drawFrame(g, 0, 2, 37, 0);
                    }
                }
                return true;
            }
        }
        if (questionText != "" && transition > 1) {
            if (keys[3] < 0 || keys[9] < 0) {
                firstAnswerSelected = !firstAnswerSelected;
            }
            if (keys[6] < 0) {
                questionText = "";
                answerFirst = "";
                answerSecond = "";
                // Choosing the second answer just continues the current script. The first answer
                // restarts from answerScript at record 0.
                if (transition > 8) {
                    if (!firstAnswerSelected) {
                        runScript();
                        return true;
                    }
                    scriptId = answerScript;
                    idleCount = 0;
                    runScript();
                    scriptStep = 0;
                } else {
                    transition = 8;
                }
            }
            g.setClip(0, 0, 132, 176);
            g.setColor(0);
            g.fillRect(0, 0, 132, 16);
            g.fillRect(0, 156, 132, 20);
            font.drawTextById(g, 236 + scriptId, 2, 3, 20);
            drawSoftKeys(-1, -1, 40);
            g.setClip(0, 12, 132, 150);
            if (transition < 8) {
                int half;
                if (transition < 4) {
                    half = 2;
                } else {
                    half = 30 * (transition - 4) / 4;
                }
                g.setColor(0);
                g.fillRect(0, 88 - half - 1, 132, 2 * half + 3);
                g.setColor(0xff00e0);
                g.drawLine(0, 88 - half, 132, 88 - half);
                g.setColor(0xb400fc);
                g.drawLine(0, 88 + half, 132, 88 + half);
            } else {
                g.setColor(0);
                g.fillRect(0, 57, 132, 63);
                g.setColor(0xff00e0);
                g.drawLine(0, 58, 132, 58);
                g.setColor(0xb400fc);
                g.drawLine(0, 118, 132, 118);
                font.colorIndex = 1;
                font.drawTextAligned(g, questionText, 2, 68, 20, 128, false);
                if (firstAnswerSelected) {
                    font.colorIndex = 0;
                } else {
                    font.colorIndex = 1;
                }
                font.drawTextAligned(g, answerFirst, 2, 98, 36, 128, false);
                if (!firstAnswerSelected) {
                    font.colorIndex = 0;
                } else {
                    font.colorIndex = 1;
                }
                font.drawTextAligned(g, answerSecond, 2, 110, 36, 128, false);
                font.colorIndex = 1;
                if (dialogFrame >= 0) {
                    g.setClip(0, 0, 132, 176);
                    g.setColor(255);
                    g.fillRect(1, 36, 25, 29);
                    animations[3 + dialogFrame].drawFrame(g, 0, 2, 37, 0);
                }
            }
            return true;
        }
        if (timeLeft <= 0 && transition > 80 || earnedPoints == 0) {
            if (cutsceneActive) {
                updateCutscene();
                if (transition > 1) {
                    return true;
                }
                return false;
            }
            if (sequenceActive) {
                if (!updateSequence() && transition <= 1) {
                    return false;
                }
                return true;
            }
            return false;
        }
        // timeLeft 5000 holds the results screen until it is released. Key 13 forces timeLeft -1
        // and transition 81 so the exit test timeLeft <= 0 && transition > 80 passes at once.
        if (timeLeft != 5000) {
            timeLeft -= 80;
            if (keys[13] < 0) {
                timeLeft = -1;
                transition = 81;
                keys[13] = 0;
            }
        }
        return false;
    }

    private static final void drawLevelStart() {
        if (transition < 0) {
            transition = 0;
        }
        // The opening iris shrinks 3/80 of the screen per transition step. At t = 26 the width is
        // 4, and from t = 27 it clamps to 0.
        int width = Math.max(0, 132 - 132 * transition * 3 / 80);
        int height = Math.max(0, 150 - 150 * transition * 3 / 80);
        int left = 0 + (132 - width) / 2;
        int top = 12 + (150 - height) / 2;
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 12, 132, top - 12);
        g.fillRect(0, top, left - 0, height);
        g.fillRect(left + width, top, 132 - left - width, height);
        g.fillRect(0, top + height, 132, 150 - top - height);
        g.fillRect(0, 0, 132, 12);
        g.fillRect(162, 0, 132, 14);
        int origin = 0;
        for (int x = 0; x < 132; x += 3) {
            g.setColor(150 * x / 132, 150 * x / 132, 150 * x / 132);
            g.fillRect(x, 54, 3, 43);
        }
        g.setColor(200, 200, 200);
        g.drawLine(0, 54, 132, 54);
        g.setColor(0, 0, 0);
        g.drawLine(0, 97, 132, 97);
        if (player != null) {
            animations[17].drawFrame(g, 0, (player.posX >> 8) + viewX, (player.posY >> 8) + viewY + 2, 0);
            player.draw();
        }
        font.drawTextById(g, 58, 66, 76, 3);
        int frame;
        // Frames start two steps in and advance twice per 80 transition steps, held at the last
        // frame. With 10 frames, t = 8 shows frame 0.
        if ((frame = transition * animations[14].getFrameCount(11) * 2 / 80 - 2) >= 0) {
            int lastFrame = Math.min(frame, animations[14].getFrameCount(11) - 1);
            animations[14].drawAnimFrame(g, 11, lastFrame, 33, 58, 0, 0, 0);
        }
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 150, 132, 26);
        drawSoftKeys(-1, 37, -1);
    }

    private static final void drawAlertScreen() {
        int origin = 0;
        for (int x = 0; x < 132; x += 3) {
            g.setColor(255 - (109 + 146 * x / 132), 10 + 30 * x / 132, 10 + 30 * x / 132);
            g.fillRect(x, 54, 3, 43);
        }
        g.setColor(255, 100, 100);
        g.drawLine(0, 54, 132, 54);
        g.setColor(35, 0, 0);
        g.drawLine(0, 97, 132, 97);
        // Advances three frames every four ticks, wrapping over the frame count of animation 4.
        int frame = ((int) tick >> 2) * 3 % animations[20].getFrameCount(4);
        int lift = 7;
        // The alert art is lifted 7 px except while a script runs without points earned.
        if (scriptId != -1 && earnedPoints <= 0) {
            lift = 0;
        }
        animations[20].drawAnimFrame(g, 4, frame, 20, 86 - lift, 0, 0, 0);
        animations[20].drawAnimFrame(g, 4, frame, 112, 86 - lift, 0, 0, 0);
        font.drawTextById(g, 59, 66, 83 - lift, 3);
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 156, 132, 20);
        drawSoftKeys(-1, 37, -1);
    }

    private static final void drawResultScreen() {
        if (earnedPoints > 0) {
            int origin = 0;
            if (transition > 15) {
                font.colorIndex = 1;
                font.drawTextById(g, 88, 66, 54, 3);
            }
            if (transition > 40) {
                numberFont.drawText(g, "+" + formatPoints(earnedPoints), 66, 69, 3);
            } else {
                numberFont.wrapText("+" + earnedPoints, 132, 0, 1);
            }
            if (transition > 30) {
                // The side frames sit 10 px outside each half of Animation.textWidth. For a width
                // of 40 they land at x = 36 and x = 96.
                animations[14].drawFrame(g, 5, (132 - Animation.textWidth - 20) / 2, 69, 0);
                animations[14].drawFrame(g, 5, (132 + Animation.textWidth + 20) / 2, 69, 0);
            }
        } else {
            font.drawTextById(g, 89, 66, 62, 3);
        }
        if (timeLeft == 5000) {
            drawPanel(124, 140);
            font.drawTextById(g, 90, 66, 132, 3);
            // Cleared while the results are held so that applyResults and storeResults run exactly
            // once, on the first frame after timeLeft leaves 5000.
            resultsApplied = false;
        } else if (!resultsApplied) {
            applyResults(true);
            storeResults();
            resultsApplied = true;
        } else if (timeLeft > 3500) {
            drawPanel(124, 140);
            font.drawTextById(g, 90, 66, 132, 3);
        }
        if (timeLeft <= 0 && transition > 80) {
            redrawFlags = 255;
            if (battleMode) {
                if (earnedPoints <= 0) {
                    targetHidden = false;
                    player.speed = 0;
                    drawPanel(66, 111);
                    font.drawTextById(g, 91, 66, 71, 17);
                    // The two option ids swap with menuChoice: choice 0 draws 94 then 93, choice 1
                    // draws 92 then 95.
                    font.drawTextById(g, 94 - menuChoice * 2, 66, 95, 3);
                    font.drawTextById(g, 93 + menuChoice * 2, 66, 104, 3);
                    g.setClip(0, 0, 132, 176);
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 16);
                    g.fillRect(0, 156, 132, 20);
                    drawSoftKeys(36, -1, 40);
                    // Keys 9 and 3 toggle the choice and keys 6 and 14 confirm it. Key 13 alone
                    // leaves to state 6.
                    if (keys[9] >= 0 && keys[3] >= 0) {
                        if (keys[6] >= 0 && keys[14] >= 0) {
                            if (keys[13] < 0) {
                                earnedPoints = 0;
                                scriptId = -1;
                                nextLevel = -1;
                                changeState(6);
                            }
                            return;
                        }
                        earnedPoints = 0;
                        if (menuChoice == 0) {
                            idleCount = 0;
                            scriptWait = 0;
                            // Script records are length-prefixed: the first short holds how many
                            // shorts follow, and the command sits at idleCount + 1. The scan jumps
                            // record by record to the first command 80, so a retry needs the
                            // script to contain one or the index runs past the end.
                            while (scripts[scriptId][idleCount + 1] != 80) {
                                idleCount += scripts[scriptId][idleCount] + 1;
                            }
                            loadCheckpoint();
                            waveIndex = 0;
                            waveTarget = -1;
                            startMove();
                            resetLevel(false);
                            restarted = true;
                            return;
                        }
                        scriptId = -1;
                        nextLevel = -1;
                        changeState(6);
                        return;
                    }
                    menuChoice ^= 1;
                    return;
                }
                nextLevel = -1;
                changeState(6);
                earnedPoints = 0;
                scriptId = -1;
                dialogText = "";
                bubbleText = "";
                dialogLine = 0;
            } else {
                earnedPoints = 0;
                scriptId = -1;
                dialogText = "";
                bubbleText = "";
                dialogLine = 0;
            }
        }
        drawScene();
    }

    public static final boolean advanceDialog(boolean skipAll, boolean peekOnly) {
        int moreLines = 0;
        if (!skipAll) {
            font.wrapText(dialogText, 128, -1, -1);
            // Checks whether any of the wrapped lines after the current five-line page still has
            // width. If so, the next call moves one page on rather than ending the text.
            for (int line = dialogLine + 5; line < 40; line++) {
                if (Animation.lineWidths[line] > 0) {
                    moreLines = 1;
                    break;
                }
            }
        }
        if (!skipAll && moreLines != 0) {
            dialogLine += 5;
        } else {
            // In peek mode the last page is only reported and nothing is cleared. The vehicle
            // dialog uses this to start its slide-out.
            if (peekOnly) {
                return true;
            }
            lastDialogText = dialogText;
            dialogText = "";
            dialogLine = 0;
            if (menuOpen) {
                if (tryCloseMenu()) {
                    menuOpen = false;
                    redrawFlags = 255;
                    runScript();
                    // The same skip rule applies while the menu is open, but it is keyed to
                    // command 112 instead.
                    if (!skipAll || scriptId < 0 || idleCount + 1 >= scripts[scriptId].length || scriptCommand != 112) {
                        return true;
                    }
                }
            } else {
                redrawFlags = 255;
                runScript();
                // With skipAll the caller keeps looping while this returns false. That happens
                // only when the next command is 96, so back-to-back dialog commands are skipped
                // together.
                if (!skipAll || scriptId < 0 || idleCount + 1 >= scripts[scriptId].length || scriptCommand != 96) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final void drawHud() {
        if (menuOpen) {
            drawScene();
            return;
        }
        if (levelStarting) {
            drawLevelStart();
            return;
        }
        if (alertShown) {
            drawAlertScreen();
            return;
        }
        if (earnedPoints != 0) {
            drawResultScreen();
            timeLeft -= 80;
            if (autoAdvance && earnedPoints == 0) {
                delayFrames = 10;
            }
            return;
        }
        g.setClip(0, 0, 132, 176);
        messageTimer++;
        if (countdownMax > 0) {
            // Queued messages rotate every 31 frames. A type 1 message forces a score-area repaint
            // each frame until then.
            if (messageTimer > 30) {
                rotateMessages();
                messageTimer = 0;
            } else if (messageTypes[0] == 1) {
                redrawFlags |= 1;
            }
        }
        if (!vehicleMode) {
            boolean blink = energy > 0 && energyChange < 0 && tick % 2L == 0L;
            // Energy is repainted when flag 0x10 is set or on even ticks while energy is dropping,
            // which makes it blink.
            if ((redrawFlags & 0x10) == 16 || blink) {
                g.setClip(0, 0, 42, 12);
                drawHudBackground(true);
                int origin = 0;
                drawCounter(6, 4, energy, blink);
            }
            if ((redrawFlags & 1) == 1) {
                if (earnedPoints == 0) {
                    if (countdownMax > 0) {
                        font.colorIndex = 1;
                        if (messageTypes[0] == 0) {
                            g.setClip(42, 0, 90, 12);
                            drawHudBackground(true);
                            font.drawText(g, messages[0], 129, 2, 24);
                        } else {
                            g.setClip(0, 0, 132, 176);
                            font.drawText(g, messages[0], 129, 2, 24);
                        }
                    }
                    if (countdownMax <= 0 || messageTypes[0] == 1) {
                        g.setClip(42, 0, 90, 12);
                        drawHudBackground(true);
                        font.drawText(g, formatScore(score), 128, 2, 24);
                    }
                }
                if (levelStarting || alertShown || battleMode && earnedPoints < 0) {
                    g.setClip(42, 0, 90, 12);
                    drawHudBackground(true);
                    font.drawText(g, formatScore(score), 128, 2, 24);
                }
            }
            if (bubbleText != "") {
                g.setClip(0, 12, 132, 150);
                int left = areaX(bubbleCol, bubbleRow);
                int top = areaY(bubbleCol, bubbleRow);
                // Area sizes are scaled to the same 8.8 fixed point as the area origin. For left
                // 0x1000 and width 8, the bubble centres at 16 + 4 = 20 px plus viewX.
                int width = areaWidth(bubbleCol, bubbleRow) << 8;
                int height = areaHeight(bubbleCol, bubbleRow) << 8;
                int textX = (left + width / 2 >> 8) + viewX;
                int textY = (top + height / 2 >> 8) + viewY;
                font.drawTextBlock(g, bubbleText, textX, textY, 33, 132, 0, 40, false, true);
                animations[1].drawAnimFrame(g, 10, (int) (tick >> 1 & 1L), textX, textY, 0, 0, 0);
            }
        }
        if ((redrawFlags & 0xff) == 255) {
            g.setClip(0, 162, 132, 14);
            drawHudBackground(false);
        }
        if ((redrawFlags & 4) != 0) {
            if (battleMode) {
                g.setClip(65, 162, 67, 14);
                drawHudBackground(false);
                drawNumber(105, 167, roundIndex + 1, 10, 4);
            } else {
                g.setClip(61, 162, 69, 14);
                drawHudBackground(false);
            }
        }
        if (!battleMode && (redrawFlags & 4) != 0) {
            if (vehicleMode) {
                g.setClip(0, 163, 132, 13);
                animations[1].drawAnimFrame(g, 3, 0, 78, 174, 0, 0, 0);
                drawNumber(105, 170, gaugeValue, 9, gaugeStep * gaugeScale);
            } else {
                g.setClip(63, 162, 69, 14);
                // While player.state[0] is 3, slot 3 is shown in place of the selected weapon, and
                // nothing is drawn if slot 3 is empty.
                if (player.state[0] != 3 || weaponAmmo[3] != 0) {
                    byte slot;
                    if (player.state[0] == 3) {
                        slot = 3;
                    } else {
                        slot = player.state[3];
                    }
                    if (slot == 1) {
                        drawWeaponIcon(97, 174, 105, 170, slot, false);
                    } else {
                        drawWeaponIcon(82, 174, 102, 170, slot, false);
                    }
                }
            }
        }
        if ((redrawFlags & 0x102) != 0) {
            if (specialMode) {
                g.setClip(23, 162, 41, 14);
                drawHudBackground(false);
                drawSpecialIcon(27, 169, 41, 167);
            } else {
                g.setClip(23, 162, 41, 14);
                drawHudBackground(false);
                drawHealthBar();
            }
        }
        if (!vehicleMode) {
            drawIndicators();
        }
        if (!battleMode && scriptId >= 0 && barEnabled && (barValue >= 0 || earnedPoints == 0 && timeLeft > 0) && (!vehicleMode || dialogText == "")) {
            int shift = 0;
            if (vehicleMode) {
                shift = 12;
            }
            g.setClip(0, 12 - shift, 132, 12);
            g.setColor(0);
            g.fillRect(0, 12 - shift, 132, 12);
            if (barLabel != null) {
                font.drawText(g, barLabel, 62, 18 - shift, 6);
            }
            g.setColor(0xffffff);
            g.fillRect(4, 14 - shift, 56, 8);
            g.setColor(0xff0000);
            int fill;
            // A negative barValue turns the bar into a timer filled from timeLeft. Otherwise the
            // fill is 54 * value / max, for example 25 of 100 gives 13 px.
            if (barValue < 0) {
                fill = 54 * timeLeft / barMax;
            } else if (barValue * 5 < barMax && tick % (30 * barValue / barMax + 1) == 0L) {
                fill = 0;
            } else {
                fill = 54 * barValue / barMax;
            }
            g.fillRect(5, 15 - shift, fill, 6);
            if (barValue >= 0 && barValue * 5 < barMax || barValue == 0) {
                g.setClip(0, 0, 132, 176);
                g.setColor(0xff0000);
                g.drawRect(0, 0, 131, 175);
                // The red screen border is marked with 0x200 so the end-of-frame reset clears it
                // with the other low flags.
                redrawFlags |= 0x200;
            }
        }
        g.setClip(0, 0, 132, 176);
        pointerVisible = false;
        locateTarget();
        if (pointerVisible) {
            font.drawTextById(g, 42, pointerX, pointerY, pointerAnchor);
        }
        if (target != null && (player.flags & 0x200) != 0 && !targetHidden) {
            drawEntityInfo(target);
        }
        if (!specialMode && (player.flags & 4) != 0) {
            drawEntityInfo(player);
        }
        if (!levelStarting && !alertShown && (dialogText == "" && questionText == "" || earnedPoints != 0) && earnedPoints == 0 && !overlayShown) {
            g.setClip(0, 0, 132, 176);
            drawMarker(126, 174, false, 7, 0xffffff, 0xff00ff);
        }
        // Flag 0x100 lasts one frame and becomes 2 on the next, so the health or special area
        // repaints once more. Otherwise bits 0 to 9 are cleared each frame.
        if ((redrawFlags & 0x100) != 0) {
            redrawFlags &= ~0x100;
            redrawFlags |= 2;
        } else {
            redrawFlags &= ~0x3ff;
        }
        // A special meter under 20 keeps setting 0x100 on even ticks, which makes the icon blink.
        if (specialMode && player.meters[0] < 20 && (tick & 1L) == 0L) {
            redrawFlags |= 0x100;
        }
        // Once no info panel is shown and scrollLine has passed above 12, it resets to 176 and the
        // top HUD repaints.
        if ((target == null || (player.flags & 0x200) == 0 || targetHidden) && (specialMode || (player.flags & 4) == 0) && scrollLine < 12) {
            scrollLine = 176;
            redrawFlags |= 0x31;
        }
        if (target != null && (player.flags & 0x200) != 0 && !targetHidden || !specialMode && (player.flags & 4) != 0) {
            redrawFlags = 49;
        }
        g.setClip(0, 12, 132, 150);
    }

    private static final void drawWeaponIcon(int iconX, int iconY, int textX, int textY, int slot, boolean shifted) {
        if (slot < 1) {
            return;
        }
        // Icon frames are indexed from slot 1, so slot 0 draws nothing.
        weaponIcon.setFrame(slot - 1);
        weaponIcon.x = iconX;
        weaponIcon.y = iconY;
        weaponIcon.paint(g);
        int ammo = weaponAmmo[slot];
        // Slot 1 draws "~" instead of a count. Other slots show their rounds, with the spare clips
        // from the upper bits passed to drawNumber.
        if (slot == 1) {
            font.drawText(g, "~", textX + 9, textY - 2, 17);
            return;
        }
        if (slot > 1) {
            if (shifted) {
                drawNumber(textX - 5, textY - 1, ammo & 0xffff, 9, ammo >> 16);
                return;
            }
            drawNumber(textX, textY - 1, ammo & 0xffff, 9, ammo >> 16);
        }
    }

    private static final void drawSpecialIcon(int iconX, int iconY, int textX, int textY) {
        // The icon is skipped on blink frames (0x100 set) except in state 8, while the count is
        // always drawn.
        if ((redrawFlags & 0x100) == 0 || currentState == 8) {
            specialIcon.setFrame(9);
            specialIcon.x = iconX;
            specialIcon.y = iconY;
            specialIcon.paint(g);
        }
        drawNumber(textX, textY, -1, -1, specialCount);
    }

    private static final void drawCounter(int x, int y, int value, boolean blink) {
        // Energy is always drawn with 5 digits.
        drawCounterDigits(x, y, value, blink, 5);
    }
}
