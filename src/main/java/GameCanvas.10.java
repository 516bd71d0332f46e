import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The cast of null only names the class, so the static field is read without any object. The
     * value is 65536 / (2 * baseScale); baseScale 8 would give 4096.
     */
    static final int unitScale = 65536 / (((GameCanvas) null).baseScale * 2);
    static int[] fadeLevels;
    static byte[] byteData;
    static byte[] auxByteData;
    static byte[] upgradeBaseLevels;
    static short[] shortData;
    static short[] auxShortData;
    static short[] animTable;
    static int[] cellStamps;
    static byte[] extraByteData;
    static short[] settingRanges;
    static short[] advanceLevel;
    static byte[] cellBytes;
    static byte[] decayTable;
    static short[] shopRows;
    static int frameCounter;
    static Random random;
    public static int[] randomTable;
    static short[] frameIndex;
    static int frameCounter2;
    static boolean paused = false;
    static Graphics screenGraphics = null;
    static byte[] keyStates;
    static long nowMillis;
    static long animStartTime = 0L;
    static long elapsedMillis = 0L;
    static String pendingMessage = null;
    static boolean messagePending = false;
    static int scrollOffset = 0;
    static boolean isPaused = false;
    static int[][] grid;
    static Actor player = null;
    static byte currentZone;
    static final int[] cooldowns = new int[6];
    static short health;
    static int gameState2;
    static int slotIndex;
    static int levelIndex;
    private static int lastRoll;
    static int cash;
    static byte armor;
    static boolean followCamera;
    static int messageIndex = -1;
    static SpriteSheet currentSprite;
    public static int dirtyFlags;
    private static int actionType;
    private static int cursor;
    private static int subCursor;
    private static int amount;
    private static int idleTimer;
    private static int optionCount;
    private static int slot;
    private static String message2;
    private static long lastInputMillis;
    static short[] menuData;
    static short[] activeValues;
    static short[] backupValues;
    static boolean isClosing;
    static short[] slotParams;
    /**
     * Seven mission records of ten shorts each. Field 5 is -1 when the record is inactive, and
     * otherwise a second stamp from 0 to 255.
     */
    static final short[] missionFlags = new short[70];
    static byte[] priceParams;
    /**
     * Eight price rows, each holding seven (price, quantity) pairs.
     */
    static final short[][] priceGrid = new short[8][14];
    static final short[] emptyRow = new short[14];

    // Column offsets within an item slot record.
    static int colIndex = 0;
    static int valueIndex = 1;
    static int costIndex = 3;
    static int extraIndex = 4;
    static int timerIndex = 5;
    static int slotCount = 6;
    static boolean cheatUnlocked;
    static boolean isSelling;

    /**
     * Five slot records of slotCount (6) shorts each. slotCount must be initialised above this
     * line, or the array would be sized with 0.
     */
    static final short[] itemSlots = new short[5 * ((GameCanvas) null).slotCount];
    static int activeCount;

    static String hintText;
    static int textTimer;

    private static final void advanceState() {
        int i = gameState2 * 8;
        int n3 = menuData[i + 1];
        if (idleTimer == -1) {
            isClosing = false;
            idleTimer = 6;
            scrollOffset = 0;
            isPaused = true;
            switch (gameState2) {
                case 0:
                    // The row is the tile variant less zone * 7, and it must fall within 0..7.
                    activeValues = priceGrid[playerTileVariant(player.posX, player.posY) - currentZone * 7];
                    backupValues = emptyRow;
                    break;
                case 1:
                    activeValues = shopRows;
                    backupValues = emptyRow;
                    break;
                case 2: {
                    int count = 0;
                    for (int n6 = 0; n6 < 7; ++n6) {
                        if (missionFlags[n6 * 10 + 5] >= 0) count++;
                    }
                    idleTimer = 5;
                    collectIncome(false);
                    optionCount = count;
                    isPaused = true;
                    break;
                }
                case 3: {
                    int count = 0;
                    for (int n6 = 0; n6 < 5; ++n6) {
                        if (itemSlots[n6 * slotCount + colIndex] >= 0) count++;
                    }
                    optionCount = hasReadySlot() ? count + 1 : count;
                    if (isSelling) {
                        int rows = 7;
                        int stride = 10;
                        short[] table = missionFlags;
                        int column = 5;
                        if (gameState2 == 3) {
                            stride = slotCount;
                            table = itemSlots;
                            rows = 5;
                            column = colIndex;
                        }
                        int count2 = 0;
                        for (int n9 = 0; n9 < rows; ++n9) {
                            // The XOR with isSelling counts empty rows while selling and occupied
                            // rows otherwise, and only rows whose armor requirement is met. Inside
                            // case 3 the table is always itemSlots.
                            if (((table[n9 * stride + column] >= 0) ^ isSelling) && animTable[n9 * 3 + 2] <= armor) {
                                count2++;
                            }
                        }
                        optionCount = hasReadySlot() ? count2 + 1 : count2;
                    }
                    // isPaused marks a list long enough to scroll.
                    isPaused = (optionCount >= 4);
                    idleTimer = 5;
                    prepareOptions(false);
                    break;
                }
            }
            // States 2 and 3 with nothing to list draw the closing frame at once. The next call
            // sees isClosing, saves, and switches to screen 7.
            if (optionCount == 0 && gameState2 >= 2) {
                dirtyFlags = 255;
                drawBandFull(89, 105);
                currentSprite.drawSprite(screenGraphics, 90, 65, 97, 3);
                isClosing = true;
                return;
            }
            cursor = 0;
            subCursor = 0;
            amount = 1;
            actionType = menuData[i + 0];
            message2 = "";
            lastInputMillis = nowMillis;
            slot = slotIndex;
            // 983040 is 0xF0000 and sets dirty bits 16 to 19. 131072 is bit 17 alone, and 255 sets
            // the low eight bits.
            dirtyFlags = 983040;
        } else if (isClosing) {
            persistRecord(true);
            setScreen(7);
            updateSound();
            return;
        }
        int n10 = n3;
        if (idleTimer <= 5) {
            if (isSelling) {
                int count = 0;
                for (int n11 = 0; n11 < 5; ++n11) {
                    if (itemSlots[n11 * slotCount + colIndex] < 0 && animTable[n11 * 3 + 2] <= armor) {
                        count++;
                    }
                }
                n10 = count;
            } else {
                n10 = optionCount;
            }
        }
        // This is a reference comparison. It works because message2 is only ever cleared with the
        // "" literal.
        if (message2 != "") {
            updateMessage();
            // The notice goes away on confirm or after 2500 ms.
            if (keyStates[6] < 0 || nowMillis - lastInputMillis >= 2500L) {
                message2 = "";
                dirtyFlags |= 983040;
            }
            return;
        }
        if (idleTimer == 7) {
            if (keyStates[5] < 0) {
                subCursor = 0;
            } else if (keyStates[7] < 0) {
                subCursor = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                if (actionType == 2) {
                    idleTimer = 9;
                    cursor = 0;
                } else {
                    ++idleTimer;
                    amount = 0;
                    dirtyFlags |= 131072;
                }
            }
        } else if (idleTimer == 2) {
            final int n12 = slot * slotCount;
            if (keyStates[5] < 0) {
                // The target level stays between the level already owned and 4.
                amount = Math.max(amount - 1, itemSlots[n12 + GameCanvas.valueIndex]);
            } else if (keyStates[7] < 0) {
                amount = Math.min(amount + 1, 4);
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                final int n13 = itemCost(n12);
                // Choosing the owned level closes the dialog without a charge.
                if (itemSlots[n12 + GameCanvas.valueIndex] == amount) {
                    idleTimer = -1;
                } else if (n13 > cash) {
                    showNotice(169);
                } else {
                    idleTimer = 3;
                }
            }
        } else if (idleTimer < 5) {
            final int n12 = slot * slotCount;
            if (keyStates[5] < 0) {
                subCursor = 0;
            } else if (keyStates[7] < 0) {
                subCursor = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                if (idleTimer == 4) {
                    if (subCursor == 0 && isSelling) {
                        // Buying stamps the slot with the current second counter; any value of 0
                        // or more marks it occupied. The price is level times animTable[slot * 3 +
                        // 1].
                        itemSlots[n12 + colIndex] = (short)(animStartTime / 1000L & 0xFFL);
                        adjustCash(-(itemSlots[n12 + GameCanvas.valueIndex] * animTable[slot * 3 + 1]));
                        isSelling = false;
                        cursor = 0;
                    }
                    idleTimer = -1;
                } else if (idleTimer == 0) {
                    if (subCursor == 0) {
                        if (itemSlots[n12 + GameCanvas.valueIndex] == 4) {
                            showNotice(170);
                        } else {
                            // itemCost is evaluated with amount one above the owned level. amount
                            // is then set back so the picker starts at the owned level.
                            amount = itemSlots[n12 + GameCanvas.valueIndex] + 1;
                            final int n14;
                            if ((n14 = itemCost(n12)) > cash) {
                                showNotice(169);
                            } else {
                                amount = itemSlots[n12 + GameCanvas.valueIndex];
                                idleTimer = 2;
                            }
                        }
                    } else {
                        idleTimer = 1;
                    }
                } else if (idleTimer == 1) {
                    if (subCursor == 0) {
                        // -1 frees the slot, and the stored cost is refunded before it is cleared.
                        itemSlots[n12 + colIndex] = -1;
                        adjustCash(itemSlots[n12 + costIndex]);
                        itemSlots[n12 + costIndex] = 0;
                        itemSlots[n12 + timerIndex] = 0;
                        itemSlots[n12 + extraIndex] = 0;
                    }
                    idleTimer = -1;
                } else if (idleTimer == 3) {
                    if (subCursor == 0) {
                        final int n14 = itemCost(n12);
                        itemSlots[n12 + valueIndex] = (short)amount;
                        adjustCash(-n14);
                    }
                    idleTimer = -1;
                }
                dirtyFlags |= 983040;
            }
        } else if (idleTimer <= 6) {
            if (keyStates[9] < 0) {
                lastInputMillis = 0L;
                ++cursor;
                if (isPaused) {
                    // A window of three rows follows the cursor. Wrapping back to row 0 resets it.
                    if (cursor >= 3 && scrollOffset + 3 < n10) {
                        ++scrollOffset;
                    }
                    if ((cursor %= n10) == 0) {
                        scrollOffset = 0;
                    }
                }
                // n10 must be nonzero, since % by zero throws ArithmeticException.
                cursor %= n10;
                dirtyFlags |= 983040;
            } else if (keyStates[3] < 0) {
                lastInputMillis = 0L;
                // Adding n10 - 1 steps back one row without going negative. Example: cursor 0 with
                // 5 rows becomes 4.
                cursor += n10 - 1;
                cursor %= n10;
                if (isPaused) {
                    if (cursor < scrollOffset && scrollOffset > 0) {
                        --scrollOffset;
                    }
                    if (cursor == n10 - 1) {
                        // Wrapping to the last row shows the last three rows.
                        scrollOffset = n10 - 3;
                    }
                }
                dirtyFlags |= 983040;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                if (actionType == 3) {
                    final int n12 = slot * slotCount;
                    if (slot == -1) {
                        cursor = 0;
                        isSelling = true;
                        int rows = 7;
                        int stride = 10;
                        short[] table = missionFlags;
                        int column = 5;
                        if (gameState2 == 3) {
                            stride = slotCount;
                            table = itemSlots;
                            rows = 5;
                            column = colIndex;
                        }
                        int count3 = 0;
                        for (int n18 = 0; n18 < rows; ++n18) {
                            if (((table[n18 * stride + column] >= 0) ^ isSelling) && animTable[n18 * 3 + 2] <= armor) {
                                count3++;
                            }
                        }
                        optionCount = hasReadySlot() ? count3 + 1 : count3;
                        isPaused = (optionCount > 4);
                        scrollOffset = 0;
                    } else if (isSelling) {
                        if (cash >= itemSlots[n12 + GameCanvas.valueIndex] * animTable[slot * 3 + 1]) {
                            idleTimer = 4;
                        }
                    } else {
                        idleTimer = 0;
                        if (itemSlots[n12 + GameCanvas.valueIndex] == 4) {
                            subCursor = 1;
                        } else {
                            subCursor = 0;
                        }
                    }
                } else if (actionType == 0 || actionType >= 2) {
                    subCursor = 0;
                    ++idleTimer;
                    // For action type 2, row 4 opens the sell confirmation. Other rows open the
                    // setting editor.
                    if (actionType == 2 && idleTimer == 7 && cursor == 4) {
                        idleTimer = 10;
                    } else if (actionType >= 2 && idleTimer == 7) {
                        idleTimer = 9;
                        subCursor = 0;
                    } else if ((actionType == 2 || actionType == 3) && idleTimer == 6) {
                        cursor = 0;
                    }
                } else if (actionType == 1) {
                    subCursor = 0;
                    // The price is unit price * amount * 100, the same charge applyChoice makes.
                    final int n12 = activeValues[cursor * 2] * amount * 100;
                    if (cursor == 0 && health == 100) {
                        showNotice(167);
                    } else if (cursor == 1 && levelIndex == 0) {
                        showNotice(166);
                    } else {
                        if (n12 > cash) {
                            showNotice(164);
                        } else if (cursor == 5 && activeCount >= 3) {
                            showNotice(171);
                        } else {
                            idleTimer = 11;
                        }
                    }
                }
                dirtyFlags |= 983040;
            }
        } else if (idleTimer == 11) {
            if (keyStates[5] > 0 || keyStates[9] > 0) {
                subCursor = 0;
            } else if (keyStates[7] > 0 || keyStates[3] > 0) {
                subCursor = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                if (subCursor == 0) {
                    applyChoice();
                }
                idleTimer = 6;
                dirtyFlags |= 983040;
                return;
            }
        } else if (idleTimer == 8) {
            if (keyStates[5] > 0 || keyStates[9] > 0) {
                // The step grows with size: 1 below 40, 10 below 200, 100 above. After a step the
                // value is snapped up to the step's multiple. Example: 45 becomes 35, then 40.
                if (amount < 40) {
                    --amount;
                } else if (amount < 200) {
                    amount -= 10;
                    if (amount % 10 != 0) {
                        amount += 10 - amount % 10;
                    }
                } else {
                    amount -= 100;
                    if (amount % 100 != 0) {
                        amount += 100 - amount % 100;
                    }
                }
                dirtyFlags |= 131072;
            } else if (keyStates[7] > 0 || keyStates[3] > 0) {
                final short n19 = (subCursor == 0) ? backupValues[cursor * 2 + 1] : activeValues[cursor * 2 + 1];
                final int amount;
                if ((amount = GameCanvas.amount) < 30) {
                    ++GameCanvas.amount;
                } else if (GameCanvas.amount < 100) {
                    GameCanvas.amount += 10;
                } else {
                    GameCanvas.amount += 100;
                }
                // Keeps held plus amount within the short range. The notice shows only when the
                // total was already at the cap before this press.
                if (n19 + GameCanvas.amount > 32767) {
                    GameCanvas.amount = 32767 - n19;
                    if (n19 + amount == 32767) {
                        showNotice((subCursor == 0) ? 165 : 168);
                    }
                }
                if (subCursor == 0 && cash < activeValues[cursor * 2] * GameCanvas.amount) {
                    GameCanvas.amount = amount;
                }
                dirtyFlags |= 131072;
            } else {
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    if (gameState2 == 1) {
                        subCursor = 0;
                        idleTimer = 11;
                    } else {
                        applyChoice();
                    }
                    dirtyFlags |= 983040;
                    return;
                }
            }
            // Clamps the amount to 0..the available count: stock when buying (subCursor 0),
            // holdings when selling.
            GameCanvas.amount = Math.max(0, GameCanvas.amount);
            GameCanvas.amount = Math.min(GameCanvas.amount, (subCursor == 0) ? activeValues[cursor * 2 + 1] : backupValues[cursor * 2 + 1]);
        } else if (idleTimer == 9) {
            if (keyStates[5] > 0 || keyStates[9] > 0) {
                amount -= settingRanges[cursor * 2 + 1];
                dirtyFlags |= 131072;
            } else if (keyStates[7] > 0 || keyStates[3] > 0) {
                amount += settingRanges[cursor * 2 + 1];
                dirtyFlags |= 131072;
            } else {
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    applyChoice();
                    dirtyFlags |= 983040;
                    return;
                }
            }
            if (cursor == 0) {
                final short n20 = missionFlags[slot * 10 + 1];
                // This is the same cap as in applyChoice. Example: 1000 * 5 / 3 = 1666, divided by
                // 50 and multiplied by 50 gives 1650. Field 1 must be at least 1, and cellBytes[0]
                // must not be zero.
                amount = Math.min(settingRanges[0] * cellBytes[n20 - 1] / cellBytes[0] / settingRanges[1] * settingRanges[1], amount);
                amount = Math.max(settingRanges[cursor * 2 + 1], amount);
            } else {
                amount = Math.min(settingRanges[cursor * 2], amount);
                amount = Math.max(settingRanges[cursor * 2 + 1], amount);
            }
        } else if (idleTimer == 10) {
            final int n12 = slot * 10;
            if (keyStates[5] < 0) {
                subCursor = 0;
                dirtyFlags |= 131072;
            } else if (keyStates[7] < 0) {
                subCursor = 1;
                dirtyFlags |= 131072;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                if (subCursor == 0) {
                    adjustCash(calcSlotValue(n12));
                    initSlot(n12);
                    idleTimer = -1;
                } else {
                    idleTimer = 6;
                    cursor = 0;
                }
                dirtyFlags |= 983040;
            }
        }
        // With nothing held, the sell side cannot stay selected.
        if (idleTimer >= 7 && actionType == 0 && backupValues[cursor * 2 + 1] == 0 && subCursor == 1) {
            subCursor = 0;
        }
        rebuildGrid();
        if (keyStates[13] < 0) {
            dirtyFlags |= 983040;
            if (idleTimer < 5) {
                idleTimer = -1;
                return;
            }
            if (idleTimer == 5 && isSelling) {
                idleTimer = -1;
                isSelling = false;
                return;
            }
            if (idleTimer == 9) {
                idleTimer = 6;
                return;
            }
            if (actionType > 1 && optionCount > 1 && idleTimer == 6) {
                idleTimer = 5;
                if (actionType == 2 || actionType == 3) {
                    int n22 = 7;
                    int n23 = 10;
                    short[] array3 = missionFlags;
                    int n24 = 5;
                    if (gameState2 == 3) {
                        n23 = slotCount;
                        array3 = itemSlots;
                        n22 = 5;
                        n24 = colIndex;
                    }
                    int n25 = 0;
                    for (int k = 0; k < n22; ++k) {
                        // Recounts the visible rows the same way, so the cursor returns to the
                        // entry for slot.
                        if (!((array3[k * n23 + n24] < 0) ^ isSelling) && (animTable[k * 3 + 2] <= armor || !isSelling)) {
                            if (k == slot) {
                                cursor = n25;
                                return;
                            }
                            ++n25;
                        }
                    }
                }
            } else {
                if (idleTimer > 6) {
                    idleTimer = 6;
                    return;
                }
                dirtyFlags = 255;
                drawBandFull(89, 105);
                currentSprite.drawSprite(screenGraphics, 90, 65, 97, 3);
                isClosing = true;
            }
        }
    }

    private static final void applyChoice() {
        final int n = cursor * 2;
        final int n2 = (actionType == 0 && subCursor == 1) ? -1 : 1;
        idleTimer = 6;
        if (actionType == 0) {
            if (n2 > 0 && amount > 0) {
                // Buying recomputes the held average as a weighted mean. Example: 10 held at 20
                // plus 5 bought at 26 gives (130 + 200) / 15 = 22.
                backupValues[n] = (short)((amount * activeValues[n] + backupValues[n + 1] * backupValues[n]) / (amount + backupValues[n + 1]));
            }
            final short[] array = backupValues;
            final int n3 = n + 1;
            array[n3] += (short)(n2 * amount);
            final short[] array2 = activeValues;
            final int n4 = n + 1;
            array2[n4] -= (short)(n2 * amount);
            // Once nothing is held, the average price is reset so a later buy starts fresh.
            if (backupValues[n + 1] == 0) {
                backupValues[n] = 0;
            }
            // With n2 = -1 for selling, the cash change flips sign, so a buy pays and a sell
            // receives the current price times amount.
            adjustCash(-(n2 * (activeValues[n] * amount)));
            return;
        }
        if (actionType == 1) {
            final int n3 = n2 * (activeValues[n] * amount) * 100;
            if (gameState2 == 1) {
                int upgrade = 0;
                switch (cursor) {
                    case 0: {
                        health += 30;
                        if (health > 100) {
                            health = 100;
                        }
                        player.stats[0] = health;
                        break;
                    }
                    case 1: {
                        levelIndex = 0;
                        lastRoll = 0;
                        break;
                    }
                    case 2: {
                        upgrade = 2;
                        break;
                    }
                    case 3: {
                        upgrade = 3;
                        break;
                    }
                    case 4: {
                        upgrade = 5;
                        break;
                    }
                    case 5: {
                        spawnItem(35);
                        break;
                    }
                }
                if (cursor > 1 && cursor < 5) {
                    final int[] array3 = cooldowns;
                    final int n4 = upgrade;
                    // 262144 is 4 << 16, so the upper 16 bits gain 4 while the lower 16 bits are
                    // replaced by the base level for this upgrade.
                    final int n5 = array3[n4] + 262144;
                    array3[n4] = (n5 & ~0xffff) + upgradeBaseLevels[upgrade];
                    // The equipped level is only ever raised, never lowered.
                    if (followCamera && player.equipment[3] < upgrade && upgrade <= 5) {
                        player.equipment[3] = (byte)upgrade;
                    }
                }
            }
            adjustCash(-n3);
            return;
        }
        if (cursor == 1) {
            final short n6 = missionFlags[slot * 10 + 0];
            missionFlags[slot * 10 + 1] = (short)amount;
            // The level cap is settingRanges[0] scaled by cellBytes[level - 1] / cellBytes[0],
            // rounded down to a multiple of the step settingRanges[1]. Field 0 is then clamped
            // between one step and that cap.
            final int n7 = settingRanges[0] * cellBytes[missionFlags[slot * 10 + 1] - 1] / cellBytes[0];
            final short n8 = settingRanges[1];
            final int n9 = n7 / n8 * n8;
            if (n6 > n9) {
                missionFlags[slot * 10 + 0] = (short)n9;
                return;
            }
            if (n6 < settingRanges[1]) {
                missionFlags[slot * 10 + 0] = settingRanges[1];
                return;
            }
            missionFlags[slot * 10 + 0] = n6;
        } else {
            missionFlags[slot * 10 + cursor] = (short)amount;
        }
    }

    static final boolean isDayOver() {
        final int n = (int)(animStartTime / 1000L & 0xFFL);
        // True when the seconds counter, the low 8 bits of whole seconds, would wrap within the
        // next 80 ms, or while elapsedMillis is zero. Example: 255950 ms gives 255, and 256030 ms
        // gives 0, so the day is over.
        if ((int)((animStartTime + 80L) / 1000L & 0xFFL) >= n && elapsedMillis != 0L) {
            return false;
        }
        return true;
    }

    static final void settleCharges() {
        int n = 0;
        for (int i = 0; i < 7; ++i) {
            if (missionFlags[i * 10 + 5] >= 0) {
                n = 1;
                // Refunds 45 percent: 100 * field0 * param / 2 * 90 / 100. Example: 10 and 2 give
                // 900. The loop stops at the first refund that leaves cash positive.
                adjustCash(100 * missionFlags[i * 10 + 0] * slotParams[i * 5 + 2] / 2 * 90 / 100);
                missionFlags[i * 10 + 5] = -1;
                missionFlags[i * 10 + 6] = 0;
                missionFlags[i * 10 + 7] = 0;
                if (cash > 0) {
                    break;
                }
            }
        }
        if (cheatUnlocked) {
            applyCheatBonus();
            adjustCash(25000);
            cheatUnlocked = false;
            n = 1;
        }
        if (n == 1) {
            hintText = getString(194);
            messageIndex = -1;
            textTimer = 0;
        }
    }

    static final void resetAllSlots() {
        for (int i = 0; i < 7; ++i) {
            initSlot(i * 10);
        }
    }

    static final void initSlot(final int n) {
        final int n2 = n / 10;
        // Integer division by 3 maps a roll between -3 and 4 to -1..1, so the level differs from
        // the slot's parameter by at most one and stays within 1..5.
        final int max = Math.max(1, Math.min((slotParams[n2 * 5 + 2] + randomRange(-3, 4) / 3), 5));
        missionFlags[n + 1] = (short)max;
        // The amount starts near half of settingRanges[0], give or take 5 percent, then is scaled
        // to the level and rounded down to a multiple of the step.
        missionFlags[n + 0] = (short)(settingRanges[0] / 2 + randomRange(0, settingRanges[0] / 10) - settingRanges[0] / 20);
        missionFlags[n + 0] = (short)(missionFlags[n + 0] * cellBytes[max - 1] / cellBytes[0] / settingRanges[1] * settingRanges[1]);
        // The count is at least 1.
        missionFlags[n + 2] = (short)Math.max(missionFlags[n + 0] / slotParams[n2 * 5 + 1] + randomRange(0, 9) - 4, 1);
        missionFlags[n + 3] = 1;
        missionFlags[n + 4] = 0;
        missionFlags[n + 5] = -1;
        missionFlags[n + 6] = 0;
        missionFlags[n + 7] = 0;
        missionFlags[n + 9] = 0;
    }

    static final int calcSlotCost(final int n) {
        final int n2 = n / 10 * 5;
        final int n3 = slotParams[n2 + 2] - 1;
        final int n4 = missionFlags[n + 0] * cellBytes[n3] / cellBytes[0];
        final int n5 = advanceLevel[n3] - (n3 + 1) * 3;
        final int n6 = missionFlags[n + 3] - 1;
        int n7 = n4 * n5 - n4 / slotParams[n2 + 1] * decayTable[n3] - settingRanges[0] * 2 - 200 * n6 * n6;
        // The result is never zero, because collectIncome divides by Math.abs of this value when
        // it works out the rating.
        if (n7 == 0) {
            n7 = 1;
        }
        return n7;
    }

    static final int calcSlotIncome(final int n) {
        final int n2 = missionFlags[n + 1] - 1;
        final short n3 = advanceLevel[n2];
        final int n4 = missionFlags[n + 0] * cellBytes[n2] / cellBytes[0];
        final int n5 = missionFlags[n + 2];
        final int n6 = n / 10 * 5;
        final int abs = Math.abs(n2 - (slotParams[n6 + 2] - 1));
        // Output is limited by the smaller of scaled amount and count times capacity. It loses 15
        // percent per level of distance from the slot's preferred level, divided by field 3.
        final int n7 = Math.min(n4, n5 * slotParams[n6 + 1]) * (100 - 15 * abs / missionFlags[n + 3]);
        if (n7 <= 0) {
            return 0;
        }
        return n7 * n3 / 100;
    }

    static final int calcSlotUpkeep(final int n) {
        final int n2 = missionFlags[n + 1] - 1;
        final int n3 = missionFlags[n + 0] * cellBytes[n2] / cellBytes[0];
        final int n4 = missionFlags[n + 2];
        final int n5 = missionFlags[n + 3] - 1;
        return n4 * decayTable[n2] + n3 * (n2 + 1) * 3 + (settingRanges[0] * 2 + 200 * n5 * n5);
    }

    static final void tickTimer() {
        if (isDayOver()) {
            collectIncome(true);
        }
    }

    static final void collectIncome(final boolean b) {
        final int n = (int)(animStartTime / 1000L & 0xFFL);
        // This local total shadows the static cash field; payouts are summed here and passed to
        // adjustCash once after the loop.
        int cash = 0;
        for (int i = 0; i < 7; ++i) {
            final int n2 = i * 10;
            if (missionFlags[n2 + 5] >= 0) {
                if (n != missionFlags[n2 + 5] || b) {
                    final int n3;
                    // When b is true, the period is closed: the rest of the 256-step cycle after
                    // the stamp is credited, the stamp goes back to 0, and the rating in field 8
                    // is set to the profit margin over the cost, clamped to -50..50 percent.
                    if (b) {
                        n3 = 255 - missionFlags[n2 + 5];
                        missionFlags[n2 + 5] = 0;
                        final int calcSlotCost = calcSlotCost(n2);
                        final int n4 = calcSlotIncome(n2) - calcSlotUpkeep(n2);
                        if (n4 > calcSlotCost) {
                            missionFlags[n2 + 8] = (short)Math.min(100 * Math.abs(n4 - calcSlotCost) / Math.abs(calcSlotCost), 50);
                        }
                        else {
                            missionFlags[n2 + 8] = (short)Math.max(-(100 * Math.abs(n4 - calcSlotCost) / Math.abs(calcSlotCost)), -50);
                        }
                    }
                    else {
                        n3 = n - missionFlags[n2 + 5];
                        missionFlags[n2 + 5] = (short)n;
                    }
                    final int n5 = n2 + 6;
                    // Each share is value * elapsed / 255. Example: income 510 over 51 steps adds
                    // 102.
                    missionFlags[n5] += (short)(calcSlotIncome(n2) * n3 / 255);
                    final int n6 = n2 + 7;
                    missionFlags[n6] += (short)(calcSlotUpkeep(n2) * n3 / 255);
                    final int n7 = n2 + 9;
                    missionFlags[n7] += (short)(calcSlotIncome(n2) * n3 / 255 - calcSlotUpkeep(n2) * n3 / 255);
                    // The net total in field 9 is paid out and cleared only when the period
                    // closes.
                    if (b) {
                        cash += missionFlags[n2 + 9];
                        missionFlags[n2 + 9] = 0;
                        dirtyFlags |= 0x1;
                    }
                }
            }
        }
        adjustCash(cash);
    }

    static final int calcSlotValue(final int n) {
        final short n2 = missionFlags[n + 8];
        final int n3 = slotParams[n / 10 * 5 + 0] * 100;
        int n4;
        if (n2 > 0) {
            // A positive rating adds base / 10000 * r squared, and a negative one removes base * r
            // / 110. Example: base 20000 with r = -50 gives 10910. The result is never below 1000.
            n4 = n3 + n3 / 10000 * n2 * n2;
        }
        else {
            n4 = n3 + n3 * n2 / 110;
        }
        if (n4 < 1000) {
            n4 = 1000;
        }
        return n4;
    }

    static final void rollPrices() {
        if (isDayOver()) {
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 7; ++j) {
                    final int n = randomRange(0, 200) - 100;
                    // One random swing per cell feeds both values. The (byte) cast keeps only the
                    // low 8 bits, so results outside -128..127 wrap.
                    priceGrid[i][j * 2 + 1] = (short)(byte)calcBase(j * 8 + i, n);
                    priceGrid[i][j * 2] = (short)(byte)priceFor(j * 8 + i, n);
                }
            }
        }
    }

    static final int priceFor(final int n, final int n2) {
        // Base plus slope times swing / 100, never below 0. Example: 20 + 10 * -50 / 100 = 15.
        return Math.max(0, priceParams[n * 4] + priceParams[n * 4 + 1] * n2 / 100);
    }
}
