import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable
{
    /**
     * Integer division, so any remainder of 65536 / (baseUnit * 2) is dropped.
     */
    static final int scaleFactor = 65536 / (Game.baseUnit * 2);

    static int[] cellIndex;

    static byte[] tileData;

    static byte[] mapBytes;

    static short[] objectData;

    static short[] triggerData;

    static short[] animFlags;

    static byte[] soundData;

    static short[] actorIds;

    static byte[] bitmapData;

    static byte[] costScales;

    static int frameCount;

    static Random random;

    public static int[] sharedValues;

    public static short coins;
    
    static byte[] saveBuffer;
    
    static short[] aiState;
    
    static int cameraFrame;
    
    static boolean paused = false;
    
    static Graphics screenGraphics = null;

    static byte[] keyStates;

    static  long frameTime;

    static long frameTick2 = 0L;
    
    static long elapsedMs = 0L;
    
    static int[][] cellMaps;

    static int[][] cellOffsets;
    
    static short[][] cellData2;

    static short[][] cellData3;

    static Animation[] sprites = new Animation[25];

    static int currentTab;
    
    static int selectedIndex;
    
    static int comboCount;

    static int budget;

    static byte levelCap;

    static boolean dialogOpen;

    private static Pose animA;

    static Animation font;

    public static int dirtyFlags;

    private static int actionType;

    private static int cursorIndex;

    private static int focusSide;

    private static int quantity;

    private static int screenState;

    private static int currentSlot;

    private static String message2;

    private static long messageStart;

    static short[] dialogData;

    static short[][] columnBounds;

    static short[] baseCosts;

    static short[] buyRanges;

    static short[] sfxOffsets;

    /**
     * Seven rows of ten shorts, one row per item; row r starts at r * 10. Offset 5 holds -1 while
     * the item is not owned, otherwise the 8-bit second it was bought.
     */
    static final short[] flagTable = new short[70];

    /**
     * Offsets into one cellCodes row; each must stay below columns.
     */
    static int fieldOwned = 0;

    static int fieldLevel = 1;

    static int fieldYield = 2;

    static int fieldCost = 3;

    static int fieldTimer = 4;

    static int fieldAge = 5;

    /**
     * cellCodes is sized from this at class load, so changing it later breaks every base + field
     * index.
     */
    static int columns = 6;

    static boolean bought;

    static boolean endless;

    /**
     * Five slot rows of `columns` shorts; slot i starts at i * columns.
     */
    static final short[] cellCodes = new short[(5 * columns)];

    /**
     * Accrues earnings for every owned slot, using an 8-bit seconds clock; with force, also pays
     * out and closes the cycle.
     */
    static final void updateSlots(boolean force)
    {
        // Elapsed whole seconds kept to 0..255, the same clock that purchases stamp into
        // flagTable.
        int sec = (int)((elapsedMs / 1000L) & 0xffL);

        for (int i = 0; i < 5; i++) {
            int base = i * columns;
            // A negative stamp marks a slot that is not owned (see resetSlots2).
            if (cellCodes[base + fieldOwned] < 0) {
                continue;
            }
            // Without force, a slot is updated at most once per second.
            if (sec == cellCodes[base + fieldOwned] && !force) {
                continue;
            }

            int diff;
            if (force) {
                // Forcing counts the rest of the 255-second cycle and restarts the stamp at zero.
                diff = 255 - cellCodes[base + fieldOwned];
                cellCodes[base + fieldOwned] = 0;
            } else {
                diff = sec - cellCodes[base + fieldOwned];
                cellCodes[base + fieldOwned] = (short) sec;
            }

            // Accrues the share of one 255-second cycle that has passed, truncated on each call.
            // Example: a difference of 510 over 51 seconds adds 510 * 51 / 255 = 102. The compound
            // assignment narrows the result back to short.
            cellCodes[base + fieldCost] +=
                (fieldValue(base) - fieldLevelValue(base)) * diff / 255;

            if (force) {
                // The accrued amount goes to spend with the opposite sign from a purchase in
                // tryPurchase.
                spend(cellCodes[base + fieldCost]);
                // Timer keeps the last payout and age keeps the running total before cost is
                // cleared for the next cycle.
                cellCodes[base + fieldTimer] = cellCodes[base + fieldCost];
                cellCodes[base + fieldAge] += cellCodes[base + fieldCost];
                cellCodes[base + fieldCost] = 0;
                cellCodes[base + fieldYield]++;

                // Yield counts payouts; every 20th one replaces it with a fresh rollTier value.
                if (cellCodes[base + fieldYield] % 20 == 0) {
                    cellCodes[base + fieldYield] = (short) rollTier();
                }
            }
        }
    }

    /**
     * Puts all five slots back to unowned, with the starting level from animFlags (three entries
     * per slot) and a freshly rolled yield.
     */
    static final void resetSlots2()
    {
        for (int i = 0; i < 5; i++) {
            int base = i * columns;
            cellCodes[base + fieldOwned] = -1;
            cellCodes[base + fieldLevel] = animFlags[i * 3];
            cellCodes[base + fieldYield] = (short) rollTier();
            cellCodes[base + fieldCost] = 0;
            cellCodes[base + fieldTimer] = 0;
            cellCodes[base + fieldAge] = 0;
        }
    }

    /**
     * Draws the two choice labels with style 2 on the focused side and style 1 on the other, then
     * restores style 1. focusSide 0 gives text 94 on top and 93 below; focusSide 1 gives 92 and
     * 95.
     */
    private static void drawButtons()
    {
        if (focusSide == 0) {
            font.style = 2;
        } else {
            font.style = 1;
        }

        font.drawText(screenGraphics, 94 - focusSide * 2, 22, 39, 3);

        if (focusSide == 0) {
            font.style = 1;
        } else {
            font.style = 2;
        }

        font.drawText(screenGraphics, 93 + focusSide * 2, 64, 39, 3);
        font.style = 1;
    }

    /**
     * Colour that pulses over 16 ticks: for ticks 0..7 red rises by up to 128 and green by up to
     * 96, and for ticks 8..15 both fall back. Example: at tick 3, red gains 128 * 3 / 7 = 54 and
     * green gains 96 * 3 / 7 = 41.
     */
    private static int pulseColor()
    {
        int c = 4286975;

        if ((frameTick2 & 0xfL) > 7L) {
            c += (128 - (int)((128L * (frameTick2 & 7L)) / 7L)) << 16;
            c += (96 - (int)((96L * (frameTick2 & 7L)) / 7L)) << 8;
        } else {
            c += (int)((128L * (frameTick2 & 7L)) / 7L) << 16;
            c += (int)((96L * (frameTick2 & 7L)) / 7L) << 8;
        }

        return c;
    }

    // Redraws the screen parts flagged in dirtyFlags, then clears those flags.
    private static void drawScreen()
    {
        font.style = 0;

        // In these states the message box is redrawn every frame, even when nothing else is
        // flagged.
        if (dirtyFlags == 0 &&
            (screenState == 4 ||
             screenState == 1 ||
             screenState == 3 ||
             screenState == 11 ||
             screenState == 10 ||
             screenState == 2 ||
             screenState == 8)) {
            dirtyFlags |= 0x20000;
        }

        screenGraphics.setClip(0, 0, 132, 176);

        // Only when all four section bits are set is the whole screen cleared first.
        if ((dirtyFlags & 0xf0000) == 983040) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 132, 176);
            screenGraphics.setColor(15725567);
            screenGraphics.fillRect(0, 156, 132, 20);
        }

        if ((dirtyFlags & 0x20000) != 0) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(1, 11, 85, 35);
            screenGraphics.setColor(14605278);
            screenGraphics.drawRect(1, 11, 85, 35);
        }

        if ((dirtyFlags & 0x80000) != 0) {
            font.style = 0;
            font.drawText(screenGraphics, 104, 2, 160, 20);
            font.drawString(screenGraphics, intToPriceString(budget), 129, 160, 24);
        }

        int tab = currentTab;
        // Picks an alternate column layout, two entries further on, when actionType is above 1 and
        // either the state is 5 or lower in endless mode or the state is above 5 outside it.
        if ((actionType > 1) && (((screenState <= 5) ^ (!endless)))) {
            tab += 2;
        }

        if ((dirtyFlags & 0x10000) != 0) {
            screenGraphics.setColor(187);
            screenGraphics.fillRect(2, 2, 84, 9);
            screenGraphics.setColor(14605278);
            screenGraphics.drawRect(1, 1, 85, 10);

            if (tab <= 3 || tab == 5) {
                font.drawText(screenGraphics, 172 + currentTab, 43, 6, 3);
            }
        }

        // dialogData has eight entries per tab: +1 row count, +2 and +3 text ids, +4 row label
        // base, +5 description base, +6 sprite index (negative for none), +7 sprite frame.
        int base = currentTab * 8;

        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;

        if ((dirtyFlags & 0x40000) != 0) {
            screenGraphics.setColor(14605278);
            // Each columnBounds row alternates x boundaries at even indices with header text ids
            // at odd ones, so it has an odd length.
            screenGraphics.drawLine(columnBounds[tab][0], 60, columnBounds[tab][columnBounds[tab].length - 1], 60);
            screenGraphics.setColor(7829367);
            screenGraphics.drawRect(columnBounds[tab][0], 48, columnBounds[tab][columnBounds[tab].length - 1] -
                               columnBounds[tab][0], 96);

            if (dialogData[base + 6] >= 0) {
                if (dialogData[base + 6] == 1) {
                    screenGraphics.setColor(15725567);
                    screenGraphics.fillRect(94, 2, 29, 27);
                    screenGraphics.setColor(3242445);
                    screenGraphics.drawRect(93, 1, 30, 28);
                    sprites[dialogData[base + 6]].drawSprite(
                        screenGraphics, dialogData[base + 7], 0, 94 + 14, 2 + 19, 0, 0, 0);
                } else {
                    sprites[dialogData[base + 6]].drawFrame(
                        screenGraphics, 0, 93, 46, 0);
                }
            }
        }

        // States 0..5 show the slot and item lists; higher states show the trade table.
        if (screenState <= 5) {
            if ((dirtyFlags & 0x20000) != 0) {
                screenGraphics.setClip(1, 11, 85, 35);
                font.style = 1;
                if (screenState == 4) {
                    font.drawTextBox(screenGraphics, 218, 3,
                                  14, 20, 81, false);

                    drawButtons();
                } else if (screenState == 1) {
                    short cost = cellCodes[currentSlot * columns + fieldCost];
                    font.drawStringBox(screenGraphics, getText(220) +
                        intToPriceString(cost) + "?", 43, 14, 17,
                                  81, false);
                    drawButtons();
                } else if (screenState == 3) {
                    int amount = slotValue(currentSlot * columns);
                    font.drawStringBox(screenGraphics, getText(221) +
                        intToPriceString(amount) + "?", 43,
                                  14, 17, 81, false);
                    drawButtons();
                } else if (screenState == 2) {
                    drawTileRows(29, 38, quantity, false, 4);
                    font.drawText(screenGraphics, 9, 9, 39, 10);
                    font.drawText(screenGraphics, 11, 77, 39, 6);
                    int amount = slotValue(currentSlot * columns);
                    font.drawStringBox(screenGraphics,
                        getText(103) + " " + intToPriceString(amount), 43,
                        14, 17, 81, false);
                } else if (endless) {
                    font.drawTextBox(screenGraphics, 215, 3,
                                  14, 20, 81, false);
                } else {
                    font.drawTextBox(screenGraphics, dialogData[base + 2], 3,
                                  14, 20, 81, false);
                }

                font.style = 0;
            }

            screenGraphics.setClip(0, 0, 132, 176);

            if (screenState == 0) {
                drawSlotButtons(216, 217, focusSide, screenState == 7, true, true);
            }

            if ((dirtyFlags & 0x40000) != 0) {
                // Column count. Example: a layout of length 7 gives 3 columns bounded by entries
                // 0, 2, 4 and 6.
                int pairs = (columnBounds[tab].length - 1) / 2;
                int cols = 7;
                int stride = 10;
                short[] slots = flagTable;
                int flag = 5;

                if (currentTab == 3) {
                    stride = columns;
                    slots = cellCodes;
                    cols = 5;
                    flag = fieldOwned;
                }

                int shown = 0;
                int visible = 0;

                for (int col = 0; col < cols; col++) {
                    // Normally unowned rows are skipped; in endless mode the XOR skips owned rows
                    // instead.
                    if (slots[col * stride + flag] < 0 ^ endless) {
                        continue;
                    }
                    if ((animFlags[col * 3 + 2] > levelCap) && (endless)) {
                        continue;
                    }
                    // shown is always 0 here, so the highlight falls on the visible row whose
                    // number equals cursorIndex.
                    if (visible != cursorIndex - shown) {
                        font.style = 0;
                    } else {
                        screenGraphics.setColor(4295133);
                        screenGraphics.fillRect(columnBounds[tab][0] + 1, 48 + (visible + 1) * 12,
                                         columnBounds[tab][pairs * 2] - columnBounds[tab][0] - 1, 12);
                        // Drawing the highlighted row is what sets currentSlot, so it is only
                        // updated when the table bit is set.
                        currentSlot = col;
                        font.style = 1;
                    }

                    if (currentTab == 3) {
                        int val = (columnBounds[tab][0] + columnBounds[tab][2]) / 2;
                        font.drawText(screenGraphics, 222 + col, val, 50 + (visible + 1) * 12, 17);
                        drawTileRows((val = (columnBounds[tab][2] + columnBounds[tab][4]) / 2) - 13,
                                      50 + (visible + 1) * 12 + 2, cellCodes[col * columns + fieldLevel], false, 4);

                        val = (columnBounds[tab][4] + columnBounds[tab][6]) / 2;

                        int timer;
                        if (endless) {
                            // Endless mode shows the next level's price. Example: 50 per level at
                            // level 2 gives 50 * 3 = 150.
                            timer = animFlags[col * 3 + 1] * (cellCodes[col * columns + fieldLevel] + 1);
                        } else if (cellCodes[col * columns + fieldYield] % 20 != 0) {
                            timer = cellCodes[col * columns + fieldTimer];
                        } else {
                            timer = cellCodes[col * columns + fieldCost];
                        }

                        font.drawString(screenGraphics, intToPriceString(timer), val, 50 + (visible + 1) * 12, 17);
                    } else {
                        int t = col * 10;

                        int val = (columnBounds[tab][0] + columnBounds[tab][2]) / 2;
                        font.drawText(screenGraphics, 185 + col, val, 50 + (visible + 1) * 12, 17);

                        val = (columnBounds[tab][2] + columnBounds[tab][4]) / 2;

                        int amount = flagTable[t + 6] - flagTable[t + 7];
                        font.drawString(screenGraphics, intToPriceString(amount), val, 50 + (visible + 1) * 12,
                                      17);

                        val = columnBounds[tab][6] - 2;

                        int cap = flagTable[t + 9];
                        font.drawString(screenGraphics, intToPriceString(cap), val, 50 + (visible + 1) * 12, 24);
                    }

                    visible++;
                }

                // Adds a final row for taking a new slot; selecting it sets currentSlot to -1, and
                // the block below then replaces the message box text.
                if (hasAvailableSlot() && (currentTab == 3) && !endless) {
                    if (visible != cursorIndex - shown) {
                        font.style = 0;
                    } else {
                        screenGraphics.setColor(4295133);
                        screenGraphics.fillRect(columnBounds[tab][0] + 1, 48 + (visible + 1) * 12,
                                         columnBounds[tab][pairs * 2] - columnBounds[tab][0] - 1, 12);
                        currentSlot = -1;
                        font.style = 1;
                    }

                    int val = (columnBounds[tab][0] + columnBounds[tab][2]) / 2;
                    font.drawText(screenGraphics, 214, val, 50 + (visible + 1) * 12, 17);
                }

                if (((dirtyFlags & 0x20000) != 0) && (currentSlot == -1)) {
                    screenGraphics.setClip(1, 11, 85, 35);
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(1, 11, 85, 35);
                    screenGraphics.setColor(14605278);
                    screenGraphics.drawRect(1, 11, 85, 35);
                    font.style = 1;
                    font.drawTextBox(screenGraphics, 183, 3,
                                  14, 20, 81, false);
                    screenGraphics.setClip(0, 0, 132, 176);
                }

                font.style = 0;
                screenGraphics.setColor(14605278);

                // Draws separators between columns but not after the last, and centres each header
                // over its column.
                for (int col = 0; col < pairs; col++) {
                    if (col != (pairs - 1)) {
                        screenGraphics.drawLine(columnBounds[tab][col * 2 + 2], 49, columnBounds[tab][col * 2 + 2], 143);
                    }

                    int t = (columnBounds[tab][col * 2] + columnBounds[tab][col * 2 + 2]) / 2;
                    font.drawText(screenGraphics, columnBounds[tab][col * 2 + 1], t + 1, 52, 17);
                }
            }
        } else {
            screenGraphics.setClip(0, 0, 132, 176);

            if (((dirtyFlags & 0x10000) != 0) && (actionType == 2)) {
                font.drawText(screenGraphics, 185 + currentSlot, 43, 6, 3);
            }

            if ((dirtyFlags & 0x20000) != 0) {
                font.style = 1;
                screenGraphics.setClip(1, 11, 85, 35);
                // != and == on Strings compare references, so only the shared "" literal counts as
                // no message here. The intro text shows for 2.5 seconds after setMessage.
                if ((screenState == 6) && ((frameTime - messageStart) < 2500L) && (message2 == "")) {
                    font.drawTextBox(screenGraphics, dialogData[base + 3], 3, 14, 20, 81, false);
                } else if (screenState == 8) {
                    font.drawTextBox(screenGraphics, 125, 3, 14, 20, 81, false);
                } else if (screenState == 9) {
                    font.drawTextBox(screenGraphics, 184, 3, 14, 20, 81, false);
                } else if (screenState == 11) {
                    // Total = unit cost * quantity * 100. Example: 12 * 3 * 100 = 3600.
                    int total = baseCosts[cursorIndex * 2] * quantity * 100;
                    font.drawStringBox(screenGraphics, getText(143) + intToPriceString(total) + "?", 43, 14, 17,
                                  81, false);
                    drawButtons();
                } else if (dialogData[base + 5] >= 0 && (screenState != 10)) {
                    font.drawTextBox(screenGraphics, dialogData[base + 5] + cursorIndex, 3, 14, 20, 81, false);
                }

                if ((screenState == 8) || (screenState == 9)) {
                    int qty = quantity;
                    int tmp = -1;

                    // In state 9, row 3 shows a named choice (text 206 + quantity - 1) instead of
                    // a number.
                    if ((screenState == 9) && (cursorIndex == 3)) {
                        qty = 0;
                        tmp = 206 + quantity - 1;
                    }

                    screenGraphics.setColor(pulseColor());
                    screenGraphics.fillRect(10, 34, 66, 11);
                    font.drawText(screenGraphics, 9, 8, 39, 10);
                    font.drawText(screenGraphics, 11, 77, 39, 6);

                    if ((screenState != 9) || (cursorIndex != 1)) {
                        font.style = 1;
                        if (tmp != -1) {
                            font.drawString(
                                screenGraphics, getText(tmp), 43, 39, 3);
                        } else {
                            font.drawString(
                                screenGraphics, qty + "", 43, 39, 3);
                        }
                    } else {
                        drawCounter(22, 38, qty, false);
                    }
                } else if (screenState == 10) {
                    if (actionType == 2) {
                        font.drawStringBox(screenGraphics,
                                      getText(193) + intToPriceString(
                                          sellPrice(currentSlot * 10)) + "?", 3, 14, 20, 81, false);
                    }

                    drawButtons();
                }

                font.style = 0;
            }

            if ((screenState >= 7) && (actionType == 0)) {
                // The second button is shown only for items with a nonzero count in buyRanges.
                if (buyRanges[cursorIndex * 2 + 1] == 0) {
                    drawSlotButtons(105, 106, focusSide, screenState == 7, true, false);
                } else {
                    drawSlotButtons(105, 106, focusSide, screenState == 7, true, true);
                }
            }

            screenGraphics.setClip(0, 0, 132, 176);
            int pairs = (columnBounds[tab].length - 1) / 2;

            if ((dirtyFlags & 0x40000) != 0) {
                screenGraphics.setColor(14605278);
                font.style = 0;

                for (int col = 0; col < pairs; col++) {
                    if (col != (pairs - 1)) {
                        screenGraphics.drawLine(columnBounds[tab][col * 2 + 2], 49, columnBounds[tab][col * 2 + 2], 143);
                    }

                    int t = (columnBounds[tab][col * 2] + columnBounds[tab][col * 2 + 2]) / 2;

                    font.drawText(screenGraphics, columnBounds[tab][col * 2 + 1], t - 1, 52, 17);
                }
            }

            for (int col = 0; col < dialogData[base + 1]; col++) {

                System.out.println("j=" + col + ", m_buz_currentSelection=" + cursorIndex);

                int row = col;

                // Rows are highlighted only in states up to 6; later states keep the bold style
                // without the bar.
                if (col == cursorIndex) {
                    if (screenState <= 6) {
                        screenGraphics.setColor(pulseColor());
                        screenGraphics.fillRect(columnBounds[tab][0] + 1, 49 + (row + 1) * 12,
                                         columnBounds[tab][pairs * 2] - columnBounds[tab][0] - 1, 12);
                    }

                    font.style = 1;
                } else {
                    font.style = 0;
                }

                int val = columnBounds[tab][0] + 2;

                if (actionType == 0) {
                    animA.setFrame(8 + col);
                    animA.y = 51 + ((row + 1) * 12 + 2) + 1;
                    animA.x = val + 15;
                    animA.draw(screenGraphics);
                    // The icon is drawn every frame; the other cells only for the cursor row or
                    // when the whole table is redrawn.
                    if (col != cursorIndex && (dirtyFlags & 0x40000) == 0) {
                        continue;
                    }
                } else if ((col == cursorIndex) || ((dirtyFlags & 0x40000) != 0)) {
                    font.drawText(screenGraphics, dialogData[base + 4] + col, val, 51 + (row + 1) * 12, 20);
                }

                if (actionType == 0) {
                    val = columnBounds[tab][4] - 2;
                    font.drawString(screenGraphics, intToPriceString(baseCosts[col * 2]), val, 51 + (row + 1) * 12, 24);

                    val = (columnBounds[tab][4] + columnBounds[tab][6]) / 2;
                    font.drawString(screenGraphics, baseCosts[col * 2 + 1] + "", val, 51 + (row + 1) * 12, 17);

                    val = (columnBounds[tab][6] + columnBounds[tab][8]) / 2;
                    font.drawString(screenGraphics, buyRanges[col * 2 + 1] + "", val, 51 + (row + 1) * 12, 17);

                    val = columnBounds[tab][10] - 2;
                    // buyRanges holds (price, count) pairs. Style 3 marks a price above the base
                    // cost and style 2 one below; a zero count shows "--".
                    if (buyRanges[col * 2 + 1] > 0) {
                        if (buyRanges[col * 2] > baseCosts[col * 2]) {
                            font.style = 3;
                        } else if (buyRanges[col * 2] < baseCosts[col * 2]) {
                            font.style = 2;
                        }
                        font.drawString(screenGraphics, intToPriceString(buyRanges[col * 2]), val, 51 + (row + 1) * 12, 24);
                    } else {
                        font.drawString(screenGraphics, "--", val, 51 + (row + 1) * 12, 24);
                    }
                } else if (actionType == 1) {
                    if ((col == cursorIndex) || ((dirtyFlags & 0x40000) != 0)) {
                        val = columnBounds[tab][4] - 2;
                        font.drawString(screenGraphics, intToPriceString(baseCosts[col * 2] * 100),
                                      val, 51 + (row + 1) * 12, 24);
                    }

                    int path = columnBounds[tab][4] + 30;
                    int h = 49 + (row + 1) * 12 + 6 - 1;

                    switch (col) {
                    case 0:
                        drawCursor(path - 11, h, path + 4, h - 2);
                        break;
                    case 1:
                        drawCounter(path - 25, h - 1, comboCount, false);
                        break;
                    case 2:
                        drawArrow(path - 10, h + 6, path + 12, h - 1, 2, true);
                        break;
                    case 3:
                        drawArrow(path - 15, h + 5, path + 12, h - 1, 3, true);
                        break;
                    case 4:
                        drawArrow(path - 15, h + 5, path + 12, h - 1, 5, true);
                    }
                } else if ((col == cursorIndex) || ((dirtyFlags & 0x40000) != 0)) {
                    val = (columnBounds[tab][2] + columnBounds[tab][4]) / 2;

                    int h = 49 + (row + 1) * 12 + 3;

                    short kind = flagTable[currentSlot * 10 + 1];

                    // Rounds down to a multiple of actorIds[1]. Example: 100 * 30 / 10 = 300, and
                    // 300 / 40 * 40 = 280. kind must be at least 1, and bitmapData[0] and
                    // actorIds[1] must be nonzero.
                    int limit = (actorIds[0] * bitmapData[kind - 1] /
                                     bitmapData[0] / actorIds[1]) *
                        actorIds[1];

                    // Loads quantity from the row under the cursor unless state 9 is editing it.
                    if ((col == cursorIndex) && (screenState != 9)) {
                        quantity = flagTable[currentSlot * 10 + 0 + col];
                    }

                    switch (col) {
                    case 0:
                        font.drawString(screenGraphics, flagTable[
                            currentSlot * 10 + 0] + "", val, h, 17);

                        // Marker 127 is shown at or above the computed limit, marker 126 at or
                        // below actorIds[1].
                        if (flagTable[currentSlot * 10 + 0] >= limit) {
                            font.style = 3;
                            font.drawText(screenGraphics, 127, columnBounds[tab][pairs * 2] - 1 - 2, h, 24);
                        }
                        else if (flagTable[currentSlot * 10 + 0] <= actorIds[1]) {
                            font.style = 3;
                            font.drawText(screenGraphics, 126, columnBounds[tab][2] + 1, h, 20);
                        }

                        break;
                    case 1:
                        drawCounter(val - 22, h + 2, kind, false);
                        break;
                    case 2:
                        font.drawString(screenGraphics, flagTable[
                            currentSlot * 10 + 2] + "", val, h, 17);
                        break;
                    case 3:
                        // The stored value is 1-based, hence the - 1 on the text id.
                        font.drawText(screenGraphics,
                                    206 + flagTable[
                                    currentSlot * 10 + 3] - 1, val, h, 17);
                        break;
                    case 4:
                        font.drawString(screenGraphics, intToPriceString(sellPrice(
                            currentSlot * 10)), val, h, 17);
                    }
                }
            }
        }

        font.style = 1;

        drawCommandBar(107, -1, 40);

        drawMessage();

        // Clears only the four section bits; any lower bits stay set.
        dirtyFlags &= ~0xf0000;
    }

    static final void drawMessage()
    {
        if (message2 != "") {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(10, 72, 112, 32);
            screenGraphics.setColor(0);
            screenGraphics.drawRect(10, 72, 112, 32);
            font.style = 0;
            font.drawStringBox(screenGraphics, message2, 66, 88, 3, 112, false);
        }
    }

    private static void setMessage(int i)
    {
        // This timestamp starts the 2.5-second window checked in drawScreen.
        messageStart = frameTime;
        message2 = getText(i);
    }

    /**
     * Shows the buy dialog and returns false while the item is not yet owned. Once it is owned,
     * closes the dialog, leaves endless mode, switches to state 8 with a full redraw and returns
     * true.
     */
    private static boolean tryPurchase() {

        if (((currentTab == 2) && (flagTable[selectedIndex * 10 + 5] == -1)) ||
            ((currentTab == 3) && !bought)) {
            drawBand(53, 123);
            font.style = 1;

            int cost;
            int tmp;
            int path;
            int h;

            if (currentTab == 2) {
                // sfxOffsets has five entries per item; the first, times 100, is the price.
                cost = sfxOffsets[selectedIndex * 5 + 0] * 100;
                tmp = 185;
                drawCounter(71, 92, flagTable[selectedIndex * 10 + 1], false);
                h = 24;
                path = 192;
            } else {
                cost = 25000;
                tmp = 210;
                h = 17;
                path = 209;
            }

            font.drawText(screenGraphics, tmp + selectedIndex, 66, 79, 17);
            font.drawString(screenGraphics, intToPriceString(cost), 61, 89, h);
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 132, 16);
            screenGraphics.fillRect(0, 156, 132, 20);

            if (budget < cost) {
                font.drawText(screenGraphics, 164, 66, 59, 17);

                font.drawText(screenGraphics, 57, 66, 107, 17);

                // A negative keyStates entry is read as a press; any of these keys closes the
                // dialog when funds are short.
                if ((keyStates[6] < 0) || (keyStates[13] < 0) || (keyStates[1] < 0)) {
                    dialogOpen = false;
                    dirtyFlags = 255;
                }

                drawCommandBar(36, -1, -1);
            } else {
                font.drawText(screenGraphics, path, 66, 59, 17);
                font.drawText(screenGraphics, 94 - cameraFrame * 2, 66, 107, 3);
                font.drawText(screenGraphics, 93 + cameraFrame * 2, 66, 117, 3);

                // The keys that change the choice are checked first, so pressing one of them in
                // the same frame as confirm only flips the choice.
                if ((keyStates[9] >= 0) && (keyStates[3] >= 0)) {
                    if ((keyStates[6] >= 0) && (keyStates[14] >= 0)) {
                        if (keyStates[13] < 0) {
                            dialogOpen = false;
                            dirtyFlags = 255;
                        }
                    } else {
                        // cameraFrame 0 is the accept side.
                        if (cameraFrame == 0) {
                            spend(-cost);

                            if (currentTab == 2) {
                                initSlot(selectedIndex * 10);
                                // Stamping the second also moves offset 5 off -1, so the next call
                                // takes the owned path.
                                flagTable[selectedIndex * 10 +
                                    5] = (short)(int)((elapsedMs / 1000L) & 0xffL);
                            } else {
                                bought = true;
                            }
                        } else {
                            dialogOpen = false;
                        }

                        dirtyFlags = 255;
                    }
                } else {
                    cameraFrame ^= 1;
                }

                drawCommandBar(36, -1, 40);
            }
            return false;
        }
        dialogOpen = false;
        endless = false;
        setState(8);
        dirtyFlags = 983040;
        return true;
    }
}
