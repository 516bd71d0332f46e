/*
 * Runs a shop screen as a state machine over static fields, together with the money rules for
 * seven business records and five field slots. updateShopScreen starts from shopStep -1, rebuilds
 * the list for shopTab, and on later calls handles keyStates for the current step, redraws, and
 * processes the back key. applyChoice commits the chosen quantity to goods, services or a business
 * record. accrue, slotRevenue, slotUpkeep and expectedProfit turn businessData and businessConfig
 * into money, stamping each active record with the low 8 bits of gameClock seconds and settling
 * once isDayOver holds. sellPrice, sellOffAssets, initSlot and randomizeTable value, liquidate and
 * reroll records and prices, and dirtyFlags bits request redraws.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The qualified name keeps this initializer legal wherever speedDivisor is declared. The value
     * is 65536 / (2 * speedDivisor); speedDivisor 8 would give 4096.
     */
    static final int STEP_SIZE = 65536 / (GameCanvas.speedDivisor * 2);
    static int[] wantedThresholds;
    static byte[] aggressionChances;
    static byte[] elitePercents;
    static byte[] clipSizes;
    static short[] shortData;
    static short[] animIds;
    static short[] animFlags;
    /**
     * Read by applyChoice as pairs of 16-bit halves per weapon slot: the upper half gains 4 and
     * the lower half is set to the clip size for that slot.
     */
    static int[] upgradeCosts;
    static byte[] tierThresholds;
    static short[] actorIds;
    static short[] menuData;
    static byte[] bitmapData;
    /**
     * Per-level worker cost, indexed by level minus 1 in slotUpkeep and expectedProfit.
     */
    static byte[] costScales;
    /**
     * Price and stock pairs used as baseCosts when shopTab is 1.
     */
    static short[] altPrices;
    static int startCountdown;
    static Random random;
    public static int[] sineTable;
    static short[] textOffsets;
    static int frameCounter2;
    static boolean gameCompleted = false;
    static Graphics gfx = null;
    /**
     * Indexed by key slot. A negative entry triggers the single-press actions below, and the
     * repeat-style adjustments in steps 8, 9 and 11 test for a positive entry instead.
     */
    static byte[] keyStates;
    /**
     * Compared with messageTime, so a shop message closes 2500 units after it was set.
     */
    static long frameTime;
    /**
     * Milliseconds. Dividing by 1000 and masking with 0xFF gives the 0..255 second stamp that
     * businesses and fields store.
     */
    static long gameClock = 0L;
    /**
     * While this is zero, isDayOver always returns true.
     */
    static long totalTime = 0L;
    static String pendingUrl = null;
    static boolean confirmed = false;
    /**
     * Index of the first row in the three-row window that is shown when scrollingList is set.
     */
    static int listScroll = 0;
    static boolean scrollingList = false;
    static int[][] cellMaps;
    static Actor player = null;
    static byte currentChapter;
    static final int[] weaponAmmo = new int[6];
    /**
     * Kept within 0..100 by the health service in applyChoice, which also copies it to
     * player.stats[0].
     */
    static short playerHealth;
    /**
     * Selects the 8-short dialogData record and the setup branch that runs at shopStep -1.
     */
    static int shopTab;
    /**
     * Copied into currentSlot each time the screen is rebuilt.
     */
    static int selectedIndex;
    static int wantedLevel;
    private static int wantedPoints;
    /**
     * Checked against every price before the shop sets a step that would charge it.
     */
    static int money;
    /**
     * A row is listed only when its animFlags level, at row * 3 + 2, is no higher than this value.
     */
    static byte levelCap;
    static boolean playerOnFoot;
    static int dialogFrame = -1;
    static SpriteSheet font;
    /**
     * 983040 (0xF0000) is set after list or step changes, 131072 (0x20000) alone after quantity or
     * focus changes, 255 before the closing frame, and bit 1 by a settlement in accrue.
     */
    public static int dirtyFlags;
    /**
     * Taken from dialogData. 0 trades goods with average cost, 1 buys services, 2 edits business
     * records, and 3 manages field slots.
     */
    private static int actionType;
    private static int cursorIndex;
    /**
     * 0 or 1, the left or right choice in yes/no and buy/sell steps. For goods, 0 buys and 1
     * sells.
     */
    private static int focusSide;
    private static int quantity;
    /**
     * -1 rebuilds the screen. 0 is the field menu, 1 confirms a field sale, 2 picks an upgrade
     * level, 3 confirms the upgrade and 4 confirms buying a field. 5 is the slot list and 6 the
     * item list. 7 is buy or sell, 8 the goods quantity, 9 the business value editor, 10 the
     * business sale, and 11 the service or goods confirmation.
     */
    private static int shopStep;
    private static int optionCount;
    /**
     * A record index into businessData or fieldData. The value -1 in the field tab opens the list
     * of unowned fields.
     */
    private static int currentSlot;
    /**
     * Non-empty while a notice is showing. The notice blocks all other shop input.
     */
    private static String shopMessage;
    private static long messageTime;
    /**
     * Records of 8 shorts per shopTab. Field 0 is actionType and field 1 is the item count used by
     * the steps above 5.
     */
    static short[] dialogData;
    /**
     * Pairs of unit price and shop stock, indexed by cursorIndex * 2.
     */
    static short[] baseCosts;
    /**
     * Pairs of average paid price and held count. For tabs 0 and 1 this is the same array as
     * heldGoods, so changes persist.
     */
    static short[] heldStock;
    static boolean shopClosing;
    /**
     * Records of 5 shorts per business. Field 0 is the sale value in hundreds, field 1 the
     * capacity per worker, and field 2 the preferred level from 1 to 5.
     */
    static short[] businessConfig;
    /**
     * Seven business records of ten shorts each. Field 5 is -1 when the record is inactive, and
     * otherwise a second stamp from 0 to 255.
     */
    static final short[] businessData = new short[70];
    /**
     * Four bytes per goods cell. goodsPrice uses byte 0 as the base and byte 1 as the weight
     * applied to the random swing.
     */
    static byte[] costTable;
    /**
     * 8 price rows of 7 goods, each good stored as a price and stock pair. Tab 0 picks one row by
     * tile variant.
     */
    static final short[][] rollTable = new short[8][14];
    static final short[] heldGoods = new short[14];

    // Column offsets within one fieldData record.
    static int fieldOwned = 0;
    /**
     * Owned level, from 1 to 4. 4 is the top, and both the upgrade path and the step 0 focus treat
     * it as full.
     */
    static int fieldLevel = 1;
    /**
     * Refunded in full when the field is sold.
     */
    static int fieldCost = 3;
    static int fieldTimer = 4;
    static int fieldAge = 5;
    /**
     * Record stride for fieldData. It must also be declared before fieldData, because fieldData's
     * size is computed from it.
     */
    static int columns = 6;
    /**
     * When set, sellOffAssets resets fields and pays 25000 once, then clears it.
     */
    static boolean bought;
    /**
     * True while the field tab lists unowned fields for purchase instead of owned ones.
     */
    static boolean endless;

    /**
     * Five slot records of columns (6) shorts each. columns must be declared above this line, or
     * this initializer would not compile.
     */
    static final short[] fieldData = new short[5 * columns];
    /**
     * The escort service is refused once this reaches 3.
     */
    static int escortCount;

    static String hintText;
    static int hintLine;

    /**
     * Handles one call of the shop screen: setup when shopStep is -1, an exit after the closing
     * frame, a pending notice, key handling for the current step, drawing, and then the back key.
     */
    private static final void updateShopScreen() {
        int dialogBase = shopTab * 8;
        int dialogItems = dialogData[dialogBase + 1];
        if (shopStep == -1) {
            shopClosing = false;
            // Tabs 0 and 1 open straight on the item list, step 6. Tabs 2 and 3 change this to the
            // slot list, step 5.
            shopStep = 6;
            listScroll = 0;
            scrollingList = true;
            switch (shopTab) {
                case 0:
                    // The row is the tile variant less currentChapter * 7, and it must fall within
                    // 0..7.
                    baseCosts = rollTable[tileVariantAt(player.posX, player.posY) - currentChapter * 7];
                    heldStock = heldGoods;
                    break;
                case 1:
                    baseCosts = altPrices;
                    heldStock = heldGoods;
                    break;
                case 2: {
                    // Counts active businesses, meaning records whose stamp in field 5 is 0 or
                    // more.
                    int count = 0;
                    for (int slot = 0; slot < 7; ++slot) {
                        if (businessData[slot * 10 + 5] >= 0) count++;
                    }
                    shopStep = 5;
                    // Brings running totals up to the current second before the list shows them,
                    // without settling.
                    accrue(false);
                    optionCount = count;
                    scrollingList = true;
                    break;
                }
                case 3: {
                    int count = 0;
                    for (int field = 0; field < 5; ++field) {
                        if (fieldData[field * columns + fieldOwned] >= 0) count++;
                    }
                    // One extra row is added when hasAvailableSlot is true. That row is where
                    // currentSlot -1 is handled later.
                    optionCount = hasAvailableSlot() ? count + 1 : count;
                    if (endless) {
                        int rows = 7;
                        int stride = 10;
                        short[] table = businessData;
                        int column = 5;
                        if (shopTab == 3) {
                            stride = columns;
                            table = fieldData;
                            rows = 5;
                            column = fieldOwned;
                        }
                        int listed = 0;
                        for (int row = 0; row < rows; ++row) {
                            // The XOR with endless counts unowned rows while endless is set and
                            // owned rows otherwise, and only rows whose animFlags level is within
                            // levelCap. Inside case 3 the table is always fieldData.
                            if (((table[row * stride + column] >= 0) ^ endless) && animFlags[row * 3 + 2] <= levelCap) {
                                listed++;
                            }
                        }
                        optionCount = hasAvailableSlot() ? listed + 1 : listed;
                    }
                    // scrollingList marks a list long enough to scroll.
                    scrollingList = (optionCount >= 4);
                    shopStep = 5;
                    accrueFields(false);
                    break;
                }
            }
            // States 2 and 3 with nothing to list draw the closing frame at once. The next call
            // sees shopClosing, saves, and switches to state 7.
            if (optionCount == 0 && shopTab >= 2) {
                dirtyFlags = 255;
                drawBand(89, 105);
                font.drawSprite(gfx, 90, 65, 97, Graphics.HCENTER | Graphics.VCENTER);
                shopClosing = true;
                return;
            }
            // A fresh list starts at the top, on the left choice, with quantity 1 and no notice.
            cursorIndex = 0;
            focusSide = 0;
            quantity = 1;
            actionType = dialogData[dialogBase + 0];
            shopMessage = "";
            messageTime = frameTime;
            currentSlot = selectedIndex;
            dirtyFlags = 983040;
        } else if (shopClosing) {
            syncSaveData(true);
            setState(7);
            stopCurrentSound();
            return;
        }
        // Steps above 5 list dialogData's item count. Steps 5 and below use the counted rows
        // instead.
        int itemCount = dialogItems;
        if (shopStep <= 5) {
            if (endless) {
                // In the buy list only unowned fields within levelCap count, and no extra row is
                // added. Example: two unowned fields, one of them above levelCap, gives itemCount
                // 1.
                int buyable = 0;
                for (int field = 0; field < 5; ++field) {
                    if (fieldData[field * columns + fieldOwned] < 0 && animFlags[field * 3 + 2] <= levelCap) {
                        buyable++;
                    }
                }
                itemCount = buyable;
            } else {
                itemCount = optionCount;
            }
        }
        // This is a reference comparison. It works because shopMessage is only ever cleared with
        // the "" literal.
        if (shopMessage != "") {
            drawMessage();
            // keyStates[6] closes the notice early. Otherwise it lasts 2500 from messageTime.
            if (keyStates[6] < 0 || frameTime - messageTime >= 2500L) {
                shopMessage = "";
                dirtyFlags |= 983040;
            }
            return;
        }
        // Step 7 picks buy or sell. Confirming moves to quantity entry at 0, or for businesses to
        // the value editor at step 9.
        if (shopStep == 7) {
            if (keyStates[5] < 0) {
                focusSide = 0;
            } else if (keyStates[7] < 0) {
                focusSide = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                if (actionType == 2) {
                    shopStep = 9;
                    cursorIndex = 0;
                } else {
                    ++shopStep;
                    quantity = 0;
                    dirtyFlags |= 131072;
                }
            }
        } else if (shopStep == 2) {
            // Level picker. quantity never drops below the owned level and never rises above 4.
            final int fieldBase = currentSlot * columns;
            if (keyStates[5] < 0) {
                quantity = Math.max(quantity - 1, fieldData[fieldBase + fieldLevel]);
            } else if (keyStates[7] < 0) {
                quantity = Math.min(quantity + 1, 4);
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                final int upgradeCost = sumLevelCosts(fieldBase);
                // Confirming the level already owned rebuilds the screen with no charge. Otherwise
                // the sumLevelCosts total must fit within money before step 3.
                if (fieldData[fieldBase + fieldLevel] == quantity) {
                    shopStep = -1;
                } else if (upgradeCost > money) {
                    setMessage(169);
                } else {
                    shopStep = 3;
                }
            }
        } else if (shopStep < 5) {
            final int fieldBase = currentSlot * columns;
            if (keyStates[5] < 0) {
                focusSide = 0;
            } else if (keyStates[7] < 0) {
                focusSide = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                // Step 4 buys the field only when focus is on yes and the buy list is active.
                // Either way the screen is rebuilt.
                if (shopStep == 4) {
                    if (focusSide == 0 && endless) {
                        // Buying stamps the slot with the current second counter; any value of 0
                        // or more marks it occupied. The price is level times
                        // animFlags[currentSlot * 3 + 1].
                        fieldData[fieldBase + fieldOwned] = (short)(gameClock / 1000L & 0xFFL);
                        adjustCoins(-(fieldData[fieldBase + fieldLevel] * animFlags[currentSlot * 3 + 1]));
                        endless = false;
                        cursorIndex = 0;
                    }
                    shopStep = -1;
                } else if (shopStep == 0) {
                    if (focusSide == 0) {
                        if (fieldData[fieldBase + fieldLevel] == 4) {
                            setMessage(170);
                        } else {
                            // sumLevelCosts is evaluated with quantity one above the owned level.
                            // quantity is then set back so the picker starts at the owned level.
                            quantity = fieldData[fieldBase + fieldLevel] + 1;
                            final int upgradeCost;
                            if ((upgradeCost = sumLevelCosts(fieldBase)) > money) {
                                setMessage(169);
                            } else {
                                quantity = fieldData[fieldBase + fieldLevel];
                                shopStep = 2;
                            }
                        }
                    } else {
                        shopStep = 1;
                    }
                } else if (shopStep == 1) {
                    if (focusSide == 0) {
                        fieldData[fieldBase + fieldOwned] = -1;
                        adjustCoins(fieldData[fieldBase + fieldCost]);
                        fieldData[fieldBase + fieldCost] = 0;
                        fieldData[fieldBase + fieldAge] = 0;
                        fieldData[fieldBase + fieldTimer] = 0;
                    }
                    shopStep = -1;
                } else if (shopStep == 3) {
                    if (focusSide == 0) {
                        final int upgradeCost = sumLevelCosts(fieldBase);
                        fieldData[fieldBase + fieldLevel] = (short)quantity;
                        adjustCoins(-upgradeCost);
                    }
                    shopStep = -1;
                }
                dirtyFlags |= 983040;
            }
        } else if (shopStep <= 6) {
            // keyStates[9] moves the cursor down one row, wrapping to the top.
            if (keyStates[9] < 0) {
                messageTime = 0L;
                ++cursorIndex;
                if (scrollingList) {
                    // Scrolls only when the cursor passes the third visible row and rows remain
                    // below. Example: 5 rows, cursor 3, listScroll 0 becomes listScroll 1.
                    if (cursorIndex >= 3 && listScroll + 3 < itemCount) {
                        ++listScroll;
                    }
                    if ((cursorIndex %= itemCount) == 0) {
                        listScroll = 0;
                    }
                }
                // itemCount must be nonzero, since % by zero throws ArithmeticException.
                cursorIndex %= itemCount;
                dirtyFlags |= 983040;
            } else if (keyStates[3] < 0) {
                messageTime = 0L;
                // Adding itemCount - 1 steps back one row without going negative. Example:
                // cursorIndex 0 with 5 rows becomes 4.
                cursorIndex += itemCount - 1;
                cursorIndex %= itemCount;
                if (scrollingList) {
                    if (cursorIndex < listScroll && listScroll > 0) {
                        --listScroll;
                    }
                    // Wrapping from the top to the last row shows the final three rows. Example: 5
                    // rows gives listScroll 2.
                    if (cursorIndex == itemCount - 1) {
                        listScroll = itemCount - 3;
                    }
                }
                dirtyFlags |= 983040;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                // Confirm in a list. For fields this either opens the buy list, asks to buy, or
                // opens the field menu.
                if (actionType == 3) {
                    final int fieldBase = currentSlot * columns;
                    if (currentSlot == -1) {
                        cursorIndex = 0;
                        endless = true;
                        int rows = 7;
                        int stride = 10;
                        short[] table = businessData;
                        int column = 5;
                        if (shopTab == 3) {
                            stride = columns;
                            table = fieldData;
                            rows = 5;
                            column = fieldOwned;
                        }
                        int listed = 0;
                        for (int row = 0; row < rows; ++row) {
                            if (((table[row * stride + column] >= 0) ^ endless) && animFlags[row * 3 + 2] <= levelCap) {
                                listed++;
                            }
                        }
                        optionCount = hasAvailableSlot() ? listed + 1 : listed;
                        scrollingList = (optionCount > 4);
                        listScroll = 0;
                    } else if (endless) {
                        // Buying needs money of at least level * animFlags[currentSlot * 3 + 1].
                        // With less money the press does nothing.
                        if (money >= fieldData[fieldBase + fieldLevel] * animFlags[currentSlot * 3 + 1]) {
                            shopStep = 4;
                        }
                    } else {
                        shopStep = 0;
                        // A field already at level 4 opens with focus on sell, because upgrading
                        // is refused there.
                        if (fieldData[fieldBase + fieldLevel] == 4) {
                            focusSide = 1;
                        } else {
                            focusSide = 0;
                        }
                    }
                } else if (actionType == 0 || actionType >= 2) {
                    focusSide = 0;
                    ++shopStep;
                    if (actionType == 2 && shopStep == 7 && cursorIndex == 4) {
                        shopStep = 10;
                    } else if (actionType >= 2 && shopStep == 7) {
                        shopStep = 9;
                        focusSide = 0;
                    } else if ((actionType == 2 || actionType == 3) && shopStep == 6) {
                        cursorIndex = 0;
                    }
                } else if (actionType == 1) {
                    // Checks run in order: health already 100, no wanted level, cost over money,
                    // then the escort limit. The first one that fails shows its notice and stays
                    // on step 6.
                    focusSide = 0;
                    // The price is unit price * quantity * 100, the same charge applyChoice makes.
                    final int cost = baseCosts[cursorIndex * 2] * quantity * 100;
                    if (cursorIndex == 0 && playerHealth == 100) {
                        setMessage(167);
                    } else if (cursorIndex == 1 && wantedLevel == 0) {
                        setMessage(166);
                    } else {
                        if (cost > money) {
                            setMessage(164);
                        } else if (cursorIndex == 5 && escortCount >= 3) {
                            setMessage(171);
                        } else {
                            shopStep = 11;
                        }
                    }
                }
                dirtyFlags |= 983040;
            }
        } else if (shopStep == 11) {
            // Step 11 confirms a purchase. Only side 0 applies it, and either way the item list is
            // shown again.
            if (keyStates[5] > 0 || keyStates[9] > 0) {
                focusSide = 0;
            } else if (keyStates[7] > 0 || keyStates[3] > 0) {
                focusSide = 1;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                if (focusSide == 0) {
                    applyChoice();
                }
                shopStep = 6;
                dirtyFlags |= 983040;
                return;
            }
        } else if (shopStep == 8) {
            // Decreases speed up with size: below 40 by 1, below 200 by 10, otherwise by 100,
            // rounded up to the step. Example: 57 minus 10 is 47, which rounds up to 50.
            if (keyStates[5] > 0 || keyStates[9] > 0) {
                if (quantity < 40) {
                    --quantity;
                } else if (quantity < 200) {
                    quantity -= 10;
                    if (quantity % 10 != 0) {
                        quantity += 10 - quantity % 10;
                    }
                } else {
                    quantity -= 100;
                    if (quantity % 100 != 0) {
                        quantity += 100 - quantity % 100;
                    }
                }
                dirtyFlags |= 131072;
            } else if (keyStates[7] > 0 || keyStates[3] > 0) {
                // The count this trade would raise: the player's holdings when buying, or the
                // shop's stock when selling.
                final short stock = (focusSide == 0) ? heldStock[cursorIndex * 2 + 1] : baseCosts[cursorIndex * 2 + 1];
                final int previous;
                // Increases step by 1 below 30, by 10 below 100, and by 100 after that. Example:
                // 95 becomes 105.
                if ((previous = quantity) < 30) {
                    ++quantity;
                } else if (quantity < 100) {
                    quantity += 10;
                } else {
                    quantity += 100;
                }
                // Keeps stock plus quantity within the short range. The notice shows only when the
                // total was already at the cap before this press.
                if (stock + quantity > 32767) {
                    quantity = 32767 - stock;
                    if (stock + previous == 32767) {
                        setMessage((focusSide == 0) ? 165 : 168);
                    }
                }
                // When buying, a press that the money cannot cover is undone. This check uses the
                // unit price without the ×100 that services use.
                if (focusSide == 0 && money < baseCosts[cursorIndex * 2] * quantity) {
                    quantity = previous;
                }
                dirtyFlags |= 131072;
            } else {
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    // Tab 1 routes through step 11 for a yes/no check. Other tabs commit at once.
                    if (shopTab == 1) {
                        focusSide = 0;
                        shopStep = 11;
                    } else {
                        applyChoice();
                    }
                    dirtyFlags |= 983040;
                    return;
                }
            }
            // Clamps quantity to 0..the available count: stock when buying (focusSide 0),
            // holdings when selling.
            quantity = Math.max(0, quantity);
            quantity = Math.min(quantity, (focusSide == 0) ? baseCosts[cursorIndex * 2 + 1] : heldStock[cursorIndex * 2 + 1]);
        } else if (shopStep == 9) {
            // Steps by the row's increment, actorIds[cursorIndex * 2 + 1]. The clamps below then
            // bound the result.
            if (keyStates[5] > 0 || keyStates[9] > 0) {
                quantity -= actorIds[cursorIndex * 2 + 1];
                dirtyFlags |= 131072;
            } else if (keyStates[7] > 0 || keyStates[3] > 0) {
                quantity += actorIds[cursorIndex * 2 + 1];
                dirtyFlags |= 131072;
            } else {
                if (keyStates[6] < 0 || keyStates[14] < 0) {
                    applyChoice();
                    dirtyFlags |= 983040;
                    return;
                }
            }
            if (cursorIndex == 0) {
                final short level = businessData[currentSlot * 10 + 1];
                // This is the same cap as in applyChoice. Example: 1000 * 5 / 3 = 1666, divided by
                // 50 and multiplied by 50 gives 1650. Field 1 must be at least 1, and bitmapData[0]
                // must not be zero.
                quantity = Math.min(actorIds[0] * bitmapData[level - 1] / bitmapData[0] / actorIds[1] * actorIds[1], quantity);
                quantity = Math.max(actorIds[cursorIndex * 2 + 1], quantity);
            } else {
                // Rows other than 0 stay between actorIds[cursorIndex * 2 + 1] and
                // actorIds[cursorIndex * 2].
                quantity = Math.min(actorIds[cursorIndex * 2], quantity);
                quantity = Math.max(actorIds[cursorIndex * 2 + 1], quantity);
            }
        } else if (shopStep == 10) {
            final int slotBase = currentSlot * 10;
            if (keyStates[5] < 0) {
                focusSide = 0;
                dirtyFlags |= 131072;
            } else if (keyStates[7] < 0) {
                focusSide = 1;
                dirtyFlags |= 131072;
            } else if (keyStates[6] < 0 || keyStates[14] < 0) {
                if (focusSide == 0) {
                    // Pays sellPrice, then initSlot rerolls the record and marks it inactive
                    // before the screen is rebuilt.
                    adjustCoins(sellPrice(slotBase));
                    initSlot(slotBase);
                    shopStep = -1;
                } else {
                    shopStep = 6;
                    cursorIndex = 0;
                }
                dirtyFlags |= 983040;
            }
        }
        // For goods, the sell side cannot stay focused while nothing of this item is held.
        if (shopStep >= 7 && actionType == 0 && heldStock[cursorIndex * 2 + 1] == 0 && focusSide == 1) {
            focusSide = 0;
        }
        drawScreen();
        // keyStates[13] backs out one level, or closes the shop from the top list.
        if (keyStates[13] < 0) {
            dirtyFlags |= 983040;
            if (shopStep < 5) {
                shopStep = -1;
                return;
            }
            if (shopStep == 5 && endless) {
                shopStep = -1;
                endless = false;
                return;
            }
            if (shopStep == 9) {
                shopStep = 6;
                return;
            }
            // Goes from the item list back to the slot list, placing the cursor on the row for
            // currentSlot.
            if (actionType > 1 && optionCount > 1 && shopStep == 6) {
                shopStep = 5;
                if (actionType == 2 || actionType == 3) {
                    int rows = 7;
                    int stride = 10;
                    short[] table = businessData;
                    int column = 5;
                    if (shopTab == 3) {
                        stride = columns;
                        table = fieldData;
                        rows = 5;
                        column = fieldOwned;
                    }
                    int listed = 0;
                    for (int row = 0; row < rows; ++row) {
                        // Recounts the visible rows the same way, so the cursor returns to the
                        // entry for currentSlot.
                        if (!((table[row * stride + column] < 0) ^ endless) && (animFlags[row * 3 + 2] <= levelCap || !endless)) {
                            if (row == currentSlot) {
                                cursorIndex = listed;
                                return;
                            }
                            ++listed;
                        }
                    }
                }
            } else {
                // Steps above 6 fall back to the item list. Otherwise the closing frame is drawn,
                // and the next call exits.
                if (shopStep > 6) {
                    shopStep = 6;
                    return;
                }
                dirtyFlags = 255;
                drawBand(89, 105);
                font.drawSprite(gfx, 90, 65, 97, Graphics.HCENTER | Graphics.VCENTER);
                shopClosing = true;
            }
        }
    }

    /**
     * Commits quantity for the current cursorIndex according to actionType, then returns to the
     * item list at step 6.
     */
    private static final void applyChoice() {
        final int offset = cursorIndex * 2;
        // -1 only when trading goods on the sell side. Every other case adds.
        final int sign = (actionType == 0 && focusSide == 1) ? -1 : 1;
        shopStep = 6;
        if (actionType == 0) {
            if (sign > 0 && quantity > 0) {
                // Weighted average of the paid price. Example: holding 10 at 50 and buying 5 at 80
                // gives (400 + 500) / 15 = 60.
                heldStock[offset] = (short)((quantity * baseCosts[offset] + heldStock[offset + 1] * heldStock[offset]) / (quantity + heldStock[offset + 1]));
            }
            heldStock[offset + 1] += sign * quantity;
            baseCosts[offset + 1] -= sign * quantity;
            // With nothing left, the stored average price goes back to 0.
            if (heldStock[offset + 1] == 0) {
                heldStock[offset] = 0;
            }
            // With sign = -1 for selling, the money change flips sign, so a buy pays and a sell
            // receives the current price times quantity.
            adjustCoins(-(sign * (baseCosts[offset] * quantity)));
            return;
        }
        if (actionType == 1) {
            // sign is always 1 here, so the charge is price × quantity × 100. Example: price 3 and
            // quantity 1 cost 300.
            final int cost = sign * (baseCosts[offset] * quantity) * 100;
            if (shopTab == 1) {
                int weaponSlot = 0;
                switch (cursorIndex) {
                    case 0: {
                        playerHealth += 30;
                        if (playerHealth > 100) {
                            playerHealth = 100;
                        }
                        player.stats[0] = playerHealth;
                        break;
                    }
                    case 1: {
                        wantedLevel = 0;
                        wantedPoints = 0;
                        break;
                    }
                    case 2: {
                        weaponSlot = 2;
                        break;
                    }
                    case 3: {
                        weaponSlot = 3;
                        break;
                    }
                    case 4: {
                        weaponSlot = 5;
                        break;
                    }
                    case 5: {
                        spawnEscort(35);
                        break;
                    }
                }
                // Service rows 2, 3 and 4 add ammo to weapon slots 2, 3 and 5.
                if (cursorIndex > 1 && cursorIndex < 5) {
                    // 262144 is 4 << 16, so the upper 16 bits gain 4 while the lower 16 bits are
                    // replaced by clipSizes[weaponSlot].
                    weaponAmmo[weaponSlot] = (weaponAmmo[weaponSlot] + 262144 & ~0xffff) + clipSizes[weaponSlot];
                    // When on foot, the newly stocked weapon is equipped only if its slot is
                    // higher than the one currently in equipment[3].
                    if (playerOnFoot && player.equipment[3] < weaponSlot && weaponSlot <= 5) {
                        player.equipment[3] = (byte)weaponSlot;
                    }
                }
            }
            adjustCoins(-cost);
            return;
        }
        // Business edits. Row 1 sets the level and then clamps the amount in field 0 to fit that
        // level.
        if (cursorIndex == 1) {
            final short value = businessData[currentSlot * 10 + 0];
            businessData[currentSlot * 10 + 1] = (short)quantity;
            // The level cap is actorIds[0] scaled by bitmapData[level - 1] / bitmapData[0],
            // rounded down to a multiple of the step actorIds[1]. Field 0 is then clamped
            // between one step and that cap.
            final int scaledCap = actorIds[0] * bitmapData[businessData[currentSlot * 10 + 1] - 1] / bitmapData[0];
            final short step = actorIds[1];
            final int maxValue = scaledCap / step * step;
            if (value > maxValue) {
                businessData[currentSlot * 10 + 0] = (short)maxValue;
                return;
            }
            if (value < actorIds[1]) {
                businessData[currentSlot * 10 + 0] = actorIds[1];
                return;
            }
            businessData[currentSlot * 10 + 0] = value;
        } else {
            // Any other row writes quantity straight into the business field whose index is
            // cursorIndex.
            businessData[currentSlot * 10 + cursorIndex] = (short)quantity;
        }
    }

    static final boolean isDayOver() {
        // The current second stamp, from 0 to 255.
        final int day = (int)(gameClock / 1000L & 0xFFL);
        // True when the seconds counter, the low 8 bits of whole seconds, would wrap within the
        // next 80 ms, or while totalTime is zero. Example: 255950 ms gives 255, and 256030 ms
        // gives 0, so the day is over.
        if ((int)((gameClock + 80L) / 1000L & 0xFFL) >= day && totalTime != 0L) {
            return false;
        }
        return true;
    }

    /**
     * Liquidates active businesses at 45 percent until money turns positive, then pays out any
     * bought fields.
     */
    static final void sellOffAssets() {
        int paidOut = 0;
        for (int i = 0; i < 7; ++i) {
            if (businessData[i * 10 + 5] >= 0) {
                paidOut = 1;
                // Refunds 45 percent: 100 * field0 * param / 2 * 90 / 100. Example: 10 and 2 give
                // 900. The loop stops at the first refund that leaves money positive.
                adjustCoins(100 * businessData[i * 10 + 0] * businessConfig[i * 5 + 2] / 2 * 90 / 100);
                businessData[i * 10 + 5] = -1;
                businessData[i * 10 + 6] = 0;
                businessData[i * 10 + 7] = 0;
                if (money > 0) {
                    break;
                }
            }
        }
        // Pays out fields even when no business was sold.
        if (bought) {
            resetFields();
            adjustCoins(25000);
            bought = false;
            paidOut = 1;
        }
        if (paidOut == 1) {
            hintText = getText(194);
            dialogFrame = -1;
            hintLine = 0;
        }
    }

    /**
     * Rerolls all seven records, leaving every one of them inactive.
     */
    static final void resetSlots() {
        for (int i = 0; i < 7; ++i) {
            initSlot(i * 10);
        }
    }

    static final void initSlot(final int slotBase) {
        final int slot = slotBase / 10;
        // The preferred level, field 2 of the config, plus randomRange(-3, 4) / 3, clamped to
        // 1..5.
        final int level = Math.max(1, Math.min((businessConfig[slot * 5 + 2] + randomRange(-3, 4) / 3), 5));
        businessData[slotBase + 1] = (short)level;
        // The amount starts near half of actorIds[0], give or take 5 percent, then is scaled
        // to the level and rounded down to a multiple of the step.
        businessData[slotBase + 0] = (short)(actorIds[0] / 2 + randomRange(0, actorIds[0] / 10) - actorIds[0] / 20);
        // Scaled by bitmapData[level - 1] / bitmapData[0], then rounded down to a multiple of
        // actorIds[1].
        businessData[slotBase + 0] = (short)(businessData[slotBase + 0] * bitmapData[level - 1] / bitmapData[0] / actorIds[1] * actorIds[1]);
        // Workers are the amount divided by the per-worker capacity, plus randomRange(0, 9) - 4,
        // with at least 1.
        businessData[slotBase + 2] = (short)Math.max(businessData[slotBase + 0] / businessConfig[slot * 5 + 1] + randomRange(0, 9) - 4, 1);
        // Field 3 starts at 1, so stage = field 3 - 1 is 0 and adds no upkeep. Field 8 is left as
        // it was.
        businessData[slotBase + 3] = 1;
        businessData[slotBase + 4] = 0;
        businessData[slotBase + 5] = -1;
        businessData[slotBase + 6] = 0;
        businessData[slotBase + 7] = 0;
        businessData[slotBase + 9] = 0;
    }

    /**
     * Profit the record would make at its preferred level instead of its current one. Used as the
     * yardstick for the rating.
     */
    static final int expectedProfit(final int slotBase) {
        final int configBase = slotBase / 10 * 5;
        final int level = businessConfig[configBase + 2] - 1;
        final int scaled = businessData[slotBase + 0] * bitmapData[level] / bitmapData[0];
        final int price = menuData[level] - (level + 1) * 3;
        final int stage = businessData[slotBase + 3] - 1;
        // Example: scaled 100, price 20, capacity 10, cost 5, actorIds[0] 300, stage 0 gives 2000
        // - 50 - 600 = 1350.
        int profit = scaled * price - scaled / businessConfig[configBase + 1] * costScales[level] - actorIds[0] * 2 - 200 * stage * stage;
        // The result is never zero, because accrue divides by Math.abs of this value when
        // it works out the rating.
        if (profit == 0) {
            profit = 1;
        }
        return profit;
    }

    static final int slotRevenue(final int slotBase) {
        final int level = businessData[slotBase + 1] - 1;
        final short price = menuData[level];
        // The amount is scaled to the level the same way initSlot and the clamps scale it.
        final int scaled = businessData[slotBase + 0] * bitmapData[level] / bitmapData[0];
        final int workers = businessData[slotBase + 2];
        final int configBase = slotBase / 10 * 5;
        final int levelGap = Math.abs(level - (businessConfig[configBase + 2] - 1));
        // Output is limited by the smaller of scaled amount and workers times capacity. It loses 15
        // percent per level of distance from the slot's preferred level, divided by field 3.
        final int revenue = Math.min(scaled, workers * businessConfig[configBase + 1]) * (100 - 15 * levelGap / businessData[slotBase + 3]);
        if (revenue <= 0) {
            return 0;
        }
        return revenue * price / 100;
    }

    static final int slotUpkeep(final int slotBase) {
        final int level = businessData[slotBase + 1] - 1;
        final int scaled = businessData[slotBase + 0] * bitmapData[level] / bitmapData[0];
        final int workers = businessData[slotBase + 2];
        final int stage = businessData[slotBase + 3] - 1;
        // Worker cost, plus a per-level cost on the scaled amount, plus a fixed part that grows
        // with stage squared.
        return workers * costScales[level] + scaled * (level + 1) * 3 + (actorIds[0] * 2 + 200 * stage * stage);
    }

    /**
     * Settles all businesses only when the day is over.
     */
    static final void tickIfDue() {
        if (isDayOver()) {
            accrue(true);
        }
    }

    /**
     * Adds each active record's share of revenue and upkeep for the seconds since its stamp. With
     * settle set, it also pays the net into money.
     */
    static final void accrue(final boolean settle) {
        final int day = (int)(gameClock / 1000L & 0xFFL);
        // Payouts are summed in total and passed to adjustCoins once after the loop.
        int total = 0;
        for (int i = 0; i < 7; ++i) {
            final int slotBase = i * 10;
            if (businessData[slotBase + 5] >= 0) {
                if (day != businessData[slotBase + 5] || settle) {
                    final int elapsed;
                    // When settle is true, the period is closed: the rest of the 256-step cycle
                    // after the stamp is credited, the stamp goes back to 0, and the rating in
                    // field 8 is set to the percentage gap between the profit and expectedProfit,
                    // clamped to -50..50.
                    if (settle) {
                        elapsed = 255 - businessData[slotBase + 5];
                        businessData[slotBase + 5] = 0;
                        final int expected = expectedProfit(slotBase);
                        final int profit = slotRevenue(slotBase) - slotUpkeep(slotBase);
                        if (profit > expected) {
                            businessData[slotBase + 8] = (short)Math.min(100 * Math.abs(profit - expected) / Math.abs(expected), 50);
                        }
                        else {
                            businessData[slotBase + 8] = (short)Math.max(-(100 * Math.abs(profit - expected) / Math.abs(expected)), -50);
                        }
                    }
                    else {
                        // Example: stamp 10 and day 40 give 30 seconds. A revenue of 510 then adds
                        // 510 × 30 / 255 = 60 to field 6.
                        elapsed = day - businessData[slotBase + 5];
                        businessData[slotBase + 5] = (short)day;
                    }
                    businessData[slotBase + 6] += (short)(slotRevenue(slotBase) * elapsed / 255);
                    businessData[slotBase + 7] += (short)(slotUpkeep(slotBase) * elapsed / 255);
                    // Field 9 holds the net still to be paid, while fields 6 and 7 keep the
                    // running totals.
                    businessData[slotBase + 9] += (short)(slotRevenue(slotBase) * elapsed / 255 - slotUpkeep(slotBase) * elapsed / 255);
                    if (settle) {
                        total += businessData[slotBase + 9];
                        businessData[slotBase + 9] = 0;
                        dirtyFlags |= 0x1;
                    }
                }
            }
        }
        // Called even when nothing settled, in which case total is 0.
        adjustCoins(total);
    }

    /**
     * Sale value from the base in businessConfig field 0 × 100, adjusted by the rating in field 8,
     * never below 1000.
     */
    static final int sellPrice(final int slotBase) {
        final short trend = businessData[slotBase + 8];
        final int base = businessConfig[slotBase / 10 * 5 + 0] * 100;
        int price;
        if (trend > 0) {
            // base / 10000 is an integer. Example: base 20000 with trend 10 gives 20000 + 2 × 100
            // = 20200, while any base under 10000 gains nothing.
            price = base + base / 10000 * trend * trend;
        }
        else {
            // A negative trend cuts the price. Example: base 5000 with trend -55 gives 5000 - 2500
            // = 2500.
            price = base + base * trend / 110;
        }
        if (price < 1000) {
            price = 1000;
        }
        return price;
    }

    /**
     * Once per day end, rerolls the price and stock of all 7 goods in each of the 8 rows. Each
     * cell uses its own random swing from randomRange(0, 200) - 100.
     */
    static final void randomizeTable() {
        if (isDayOver()) {
            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 7; ++j) {
                    final int swing = randomRange(0, 200) - 100;
                    // Both values pass through a byte cast, so only the low 8 bits survive, read
                    // as -128..127.
                    rollTable[i][j * 2 + 1] = (short)(byte)goodsStock(j * 8 + i, swing);
                    rollTable[i][j * 2] = (short)(byte)goodsPrice(j * 8 + i, swing);
                }
            }
        }
    }

    /**
     * Price is the base plus weight × swing / 100, never below 0. Example: base 40, weight 20 and
     * swing -50 give 30.
     */
    static final int goodsPrice(final int cell, final int swing) {
        return Math.max(0, costTable[cell * 4] + costTable[cell * 4 + 1] * swing / 100);
    }
}
