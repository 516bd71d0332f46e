import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

	static final int        diffScale = 65536 / (UNIT_SCALE * 2);
	static int[] intTable;
	static byte[] byteTable;
	static byte[] byteData;
	static byte[] mapBytes;
	static short[] shortTable;
	static short[] shortData;
	static short[] animIds;
	static short[] animFlags;
	static int[] colorTable;
	static byte[] tierThresholds;
	static short[] actorIds;
	static short[] menuData;
	static byte[] levelScale;
	static byte[] costScales;
	static short[] fixedOffers;
	static int counter;
	static Random random;
	public static int[] sharedInts;
	public static short coins;
	static byte[] byteValues;
	static short[] shortValues;
	static int tally;
	static boolean paused = false;
	static Graphics      screenGraphics    = null;
	static byte[] keyStates;
	static long frameTime;
	static long gameClock = 0L;
	static long pauseOpened = 0L;
	static String statusText = null;
	static boolean statusFlag = false;
	static short[][] shortGrid;
	static Player player = null;
	static byte difficulty2;
	static final int[] bestScores = new int[6];
	static short  bonusValue;
	static int currentTab;
	static int selectedIndex;
	static int comboCount;
	private static int levelDelay;
	static int budget;
	static byte levelCap;
	static boolean aimMode;
	static int highlightIndex = -1;
	private static Animation animation;
	public static int dirtyFlags;
	private static int            actionType;
	private static int            cursorIndex;
	private static int            focusSide;
	private static int            quantity;
	private static int            screenState;
	static int optionCount;
	private static int            currentSlot;
	private static String pendingMessage;
	private static long messageTime;
	static short[] dialogData;
	static short[]     baseCosts;
	static short[]     buyRanges;
	static boolean menuOpen;
	static short[] sfxOffsets;
	// seven slots of ten values each
	static final short[]  slotData    = new short[70];
	static byte[] costTable;
	static final short[][]     rollTable                         = new short[8][14];
	static final short[]     emptyRange                      = new short[14];
	// column offsets inside one row of fieldData
	static int fieldOwned = 0;
	static int fieldLevel = 1;
	static int fieldYield = 2;
	static int fieldCost = 3;
	static int fieldTimer = 4;
	static int fieldAge = 5;
	static int columns                              = 6;
	static boolean bought;
	static boolean endless;
	static final short[]  fieldData    = new short[5 * columns];
	static int dealCount;
	static String tabQuestion;
	static int eventTicks;

	private static final void updateState2() {
		int dialogBase = currentTab * 8;
		int itemCount = dialogData[dialogBase + 1];
		if (screenState == -1) {
			menuOpen = false;
			screenState = 6;
			switch (currentTab) {
			case 0:
				// The row index must fall within 0..7 of rollTable.
				baseCosts = rollTable[tileVariantAt(player.posX, player.posY) - difficulty2 * 7];
				buyRanges = emptyRange;
				break;
			case 1:
				baseCosts = fixedOffers;
				buyRanges = emptyRange;
				break;
			case 2: {
				int activeSlots = 0;

				for (int slot = 0; slot < 7; ++slot) {
					if (slotData[slot * 10 + 5] >= 0) {
						++activeSlots;
					}
				}

				screenState = 5;
				accrue(false);
				optionCount = activeSlots;
				break;
			}
			case 3: {
				int ownedFields = 0;

				for (int field = 0; field < 5; ++field) {
					if (fieldData[field * columns + fieldOwned] >= 0) {
						++ownedFields;
					}
				}

				// One extra entry is listed for buying when a slot is free.
				if (hasAvailableSlot()) {
					optionCount = ownedFields + 1;
				} else {
					optionCount = ownedFields;
				}

				screenState = 5;
				updateSlots(false);
				break;
			}
			default:
				break;
			}

			// Tabs 2 and 3 with nothing to list show a text and close the menu.
			if (optionCount == 0 && currentTab >= 2) {
				dirtyFlags = 255;
				drawBand(124, 140);
				animation.drawTextById(screenGraphics, 90, 66, 132, 3);
				menuOpen = true;
				return;
			}

			cursorIndex = 0;
			focusSide = 0;
			quantity = 1;
			actionType = dialogData[dialogBase + 0];
			pendingMessage = "";
			messageTime = frameTime;
			currentSlot = selectedIndex;
			dirtyFlags = 983040;
		} else if (menuOpen) {
			syncSaveData(true);
			setState(7);
			flushSound();
			return;
		}

		if (screenState <= 5) {
			if (endless) {
				int buyable = 0;

				for (int field = 0; field < 5; ++field) {
					if (fieldData[field * columns + fieldOwned] <= 0
							&& animFlags[field * 3 + 2] <= levelCap) {
						++buyable;
					}
				}

				itemCount = buyable;
			} else {
				itemCount = optionCount;
			}
		}

		// This compares references. Only the interned literal "" counts as no message, so an empty
		// string built at run time would still be drawn.
		if (pendingMessage != "") {
			drawMessage();
			if (keyStates[6] < 0 || frameTime - messageTime >= 2500L) {
				pendingMessage = "";
				dirtyFlags |= 983040;
			}

			return;
		}

		if (screenState == 7) {
			if (keyStates[5] < 0) {
				focusSide = 0;
			} else if (keyStates[7] < 0) {
				focusSide = 1;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (actionType == 2) {
					screenState = 9;
					cursorIndex = 0;
				} else {
					++screenState;
					quantity = 0;
					dirtyFlags |= 131072;
				}
			}
		} else if (screenState == 2) {
			int fieldBase = currentSlot * columns;
			if (keyStates[5] < 0) {
				// The level cannot go below the level already owned, nor above 4.
				quantity = Math.max(quantity - 1, fieldData[fieldBase + fieldLevel]);
			} else if (keyStates[7] < 0) {
				quantity = Math.min(quantity + 1, 4);
				int upgradeCost = 0;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				int upgradeCost = sumLevelCosts(fieldBase);
				// Confirming the owned level leaves the dialog without a charge.
				if (fieldData[fieldBase + fieldLevel] == quantity) {
					screenState = -1;
				} else if (upgradeCost > budget) {
					setMessage(169);
				} else {
					screenState = 3;
				}
			}
		} else if (screenState < 5) {
			int fieldBase = currentSlot * columns;
			if (keyStates[5] < 0) {
				focusSide = 0;
			} else if (keyStates[7] < 0) {
				focusSide = 1;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (screenState == 4) {
					if (focusSide == 0 && endless) {
						// The owned entry stores the current 0..255 seconds counter; any value of
						// 0 or more marks the field as owned.
						fieldData[fieldBase + fieldOwned] = (short) ((int) (gameClock / 1000L & 255L));
						adjustCoins(-(fieldData[fieldBase + fieldLevel]
								* animFlags[currentSlot * 3 + 1]));
						endless = false;
						cursorIndex = 0;
					}

					screenState = -1;
				} else if (screenState == 0) {
					if (focusSide == 0) {
						if (fieldData[fieldBase + fieldLevel] == 4) {
							setMessage(170);
						} else {
							// quantity briefly holds the next level so that one step can be
							// priced. It is set back to the current level before the level editor
							// opens.
							quantity = fieldData[fieldBase + fieldLevel] + 1;
							int upgradeCost = sumLevelCosts(fieldBase);
							if (upgradeCost > budget) {
								setMessage(169);
							} else {
								quantity = fieldData[fieldBase + fieldLevel];
								screenState = 2;
							}
						}
					} else {
						screenState = 1;
					}
				} else if (screenState == 1) {
					if (focusSide == 0) {
						// Selling clears ownership and refunds the cost recorded for the field.
						fieldData[fieldBase + fieldOwned] = -1;
						adjustCoins(fieldData[fieldBase + fieldCost]);
						fieldData[fieldBase + fieldCost] = 0;
						fieldData[fieldBase + fieldAge] = 0;
						fieldData[fieldBase + fieldTimer] = 0;
					}

					screenState = -1;
				} else if (screenState == 3) {
					if (focusSide == 0) {
						int upgradeCost = sumLevelCosts(fieldBase);
						fieldData[fieldBase + fieldLevel] = (short) quantity;
						adjustCoins(-upgradeCost);
					}

					screenState = -1;
				}

				dirtyFlags |= 983040;
			}
		} else if (screenState <= 6) {
			if (keyStates[9] < 0) {
				messageTime = 0L;
				++cursorIndex;
				cursorIndex %= itemCount;
				dirtyFlags |= 983040;
			} else if (keyStates[3] < 0) {
				messageTime = 0L;
				// Adding itemCount - 1 steps back one place without a negative remainder: with 5
				// items, 0 becomes 4. itemCount must be nonzero, because % by zero throws
				// ArithmeticException.
				cursorIndex += itemCount - 1;
				cursorIndex %= itemCount;
				dirtyFlags |= 983040;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (actionType == 3) {
					int fieldBase = currentSlot * columns;
					if (currentSlot == -1) {
						cursorIndex = 0;
						endless = true;
					} else if (endless) {
						// The purchase price is level times the per-field rate, the same amount
						// charged in state 4.
						if (budget >= fieldData[fieldBase + fieldLevel]
								* animFlags[currentSlot * 3 + 1]) {
							screenState = 4;
						}
					} else {
						screenState = 0;
						if (fieldData[fieldBase + fieldLevel] == 4) {
							focusSide = 1;
						} else {
							focusSide = 0;
						}
					}
				} else if (actionType == 0 || actionType >= 2) {
					focusSide = 0;
					++screenState;
					// Choosing entry 4 on action type 2 opens the sell confirmation.
					if (actionType == 2 && screenState == 7
							&& cursorIndex == 4) {
						screenState = 10;
					} else if (actionType >= 2 && screenState == 7) {
						screenState = 9;
						focusSide = 0;
					} else if ((actionType == 2 || actionType == 3)
							&& screenState == 6) {
						cursorIndex = 0;
					}
				} else if (actionType == 1) {
					focusSide = 0;
					int cost = baseCosts[cursorIndex * 2] * quantity * 100;
					if (cursorIndex == 0 && bonusValue == 100) {
						setMessage(167);
					} else if (cursorIndex == 1 && comboCount == 0) {
						setMessage(166);
					} else if (cost > budget) {
						setMessage(164);
					} else if (cursorIndex == 5 && dealCount >= 3) {
						setMessage(171);
					} else {
						screenState = 11;
					}
				}

				dirtyFlags |= 983040;
			}
		} else if (screenState == 11) {
			if (keyStates[5] > 0 || keyStates[9] > 0) {
				focusSide = 0;
			} else if (keyStates[7] > 0 || keyStates[3] > 0) {
				focusSide = 1;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (focusSide == 0) {
					applyChoice();
				}

				screenState = 6;
				dirtyFlags |= 983040;
				return;
			}
		} else if (screenState == 8) {
			if (keyStates[5] > 0 || keyStates[9] > 0) {
				// Steps grow with the amount, and a decrement rounds up to the step: 57 becomes 47
				// and then 50.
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
				short stock = focusSide == 0 ? buyRanges[cursorIndex * 2 + 1] : baseCosts[cursorIndex * 2 + 1];
				int previous = quantity;
				if (quantity < 30) {
					++quantity;
				} else if (quantity < 100) {
					quantity += 10;
				} else {
					quantity += 100;
				}

				// stock + quantity must stay within 32767, the short maximum. The message appears
				// only when the stock is already at that cap.
				if (stock + quantity > 32767) {
					quantity = 32767 - stock;
					if (stock + previous == 32767) {
						setMessage(focusSide == 0 ? 165 : 168);
					}
				}

				// An increase that the budget cannot cover on the buying side is undone.
				if (focusSide == 0
						&& budget < baseCosts[cursorIndex * 2]
								* quantity) {
					quantity = previous;
				}

				dirtyFlags |= 131072;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (currentTab == 1) {
					focusSide = 0;
					screenState = 11;
				} else {
					applyChoice();
				}

				dirtyFlags |= 983040;
				return;
			}

			quantity = Math.max(0, quantity);
			short limit;
			if (focusSide == 0) {
				limit = baseCosts[cursorIndex * 2 + 1];
			} else {
				limit = buyRanges[cursorIndex * 2 + 1];
			}

			quantity = Math.min(quantity, limit);
		} else if (screenState == 9) {
			if (keyStates[5] > 0 || keyStates[9] > 0) {
				quantity -= actorIds[cursorIndex * 2 + 1];
				dirtyFlags |= 131072;
			} else if (keyStates[7] > 0 || keyStates[3] > 0) {
				quantity += actorIds[cursorIndex * 2 + 1];
				dirtyFlags |= 131072;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				applyChoice();
				dirtyFlags |= 983040;
				return;
			}

			// Row 0 is capped by the value allowed at the slot's level, rounded to the step
			// actorIds[1]. Every row keeps at least its step.
			if (cursorIndex == 0) {
				short level = slotData[currentSlot * 10 + 1];
				int maxValue = actorIds[0]
						* levelScale[level - 1] / levelScale[0]
						/ actorIds[1] * actorIds[1];
				quantity = Math.min(maxValue, quantity);
				quantity = Math.max(actorIds[cursorIndex * 2 + 1],
						quantity);
			} else {
				quantity = Math.min(actorIds[cursorIndex * 2], quantity);
				quantity = Math.max(actorIds[cursorIndex * 2 + 1],
						quantity);
			}
		} else if (screenState == 10) {
			int slotBase = currentSlot * 10;
			if (keyStates[5] < 0) {
				focusSide = 0;
				dirtyFlags |= 131072;
			} else if (keyStates[7] < 0) {
				focusSide = 1;
				dirtyFlags |= 131072;
			} else if (keyStates[6] < 0 || keyStates[14] < 0) {
				if (focusSide == 0) {
					adjustCoins(sellPrice(slotBase));
					initSlot(slotBase);
					screenState = -1;
				} else {
					screenState = 6;
					cursorIndex = 0;
				}

				dirtyFlags |= 983040;
			}
		}

		// With nothing held, focus cannot stay on the selling side.
		if (screenState >= 7 && actionType == 0
				&& buyRanges[cursorIndex * 2 + 1] == 0 && focusSide == 1) {
			focusSide = 0;
		}

		drawScreen();
		if (keyStates[13] < 0) {
			dirtyFlags |= 983040;
			if (screenState < 5) {
				screenState = -1;
				return;
			}
			if (screenState == 5 && endless) {
				screenState = -1;
				endless = false;
				return;
			}
			if (screenState == 9) {
				screenState = 6;
				return;
			}
			if (actionType > 1 && optionCount > 1
					&& screenState == 6) {
				screenState = 5;
				if (actionType == 2 || actionType == 3) {
					// put the cursor back on the entry of the current slot
					int rowCount = 7;
					int stride = 10;
					short[] rows = slotData;
					int column = 5;
					if (currentTab == 3) {
						stride = columns;
						rows = fieldData;
						rowCount = 5;
						column = fieldOwned;
					}

					int listed = 0;

					for (int row = 0; row < rowCount; ++row) {
						// The < test binds before ^, so a row is listed when it is owned and
						// endless is false, or unowned and endless is true. The count repeats the
						// list order so that cursorIndex lands on currentSlot's entry.
						if (!(rows[row * stride + column] < 0 ^ endless)
								&& (animFlags[row * 3 + 2] <= levelCap || !endless)) {
							if (row == currentSlot) {
								cursorIndex = listed;
								return;
							}

							++listed;
						}
					}
				}
			} else {
				if (screenState > 6) {
					screenState = 6;
					return;
				}
				dirtyFlags = 255;
				drawBand(124, 140);
				animation.drawTextById(screenGraphics, 90, 66, 132, 3);
				menuOpen = true;
			}
		}
	}

	private static final void applyChoice() {
		int sign = 1;
		int offset = cursorIndex * 2;
		if (actionType == 0 && focusSide == 1) {
			sign = -1;
		}

		screenState = 6;
		if (actionType == 0) {
			if (sign > 0 && quantity > 0) {
				// The new average price is weighted by the units already held: holding 10 at 50
				// and buying 30 at 70 gives (2100 + 500) / 40 = 65.
				buyRanges[offset] = (short) ((quantity * baseCosts[offset] + buyRanges[offset + 1]
						* buyRanges[offset]) / (quantity + buyRanges[offset + 1]));
			}

			buyRanges[offset + 1] += sign * quantity;
			baseCosts[offset + 1] -= sign * quantity;
			// The average price resets once no units are held.
			if (buyRanges[offset + 1] == 0) {
				buyRanges[offset] = 0;
			}

			adjustCoins(-(sign * (baseCosts[offset] * quantity)));
			return;
		}

		if (actionType == 1) {
			int cost = sign * (baseCosts[offset] * quantity) * 100;
			if (currentTab == 1) {
				int scoreIndex = 0;
				switch (cursorIndex) {
				case 0:
					bonusValue += 30;
					if (bonusValue > 100) {
						bonusValue = 100;
					}

					player.stats[0] = bonusValue;
					break;
				case 1:
					comboCount = 0;
					levelDelay = 0;
					break;
				case 2:
					scoreIndex = 2;
					break;
				case 3:
					scoreIndex = 3;
					break;
				case 4:
					scoreIndex = 5;
					break;
				case 5:
					spawnItem(35);
					break;
				default:
					break;
				}

				if (cursorIndex > 1 && cursorIndex < 5) {
					// This adds 4 to the upper 16 bits, clears the lower 16 and puts mapBytes into
					// them, so 0x00020007 becomes 0x00060000 plus mapBytes[scoreIndex].
					bestScores[scoreIndex] = (bestScores[scoreIndex] + 262144 & -65536)
							+ mapBytes[scoreIndex];
					if (aimMode && player.state[3] < scoreIndex && scoreIndex <= 5) {
						player.state[3] = (byte) scoreIndex;
					}
				}
			}

			adjustCoins(-cost);
			return;
		}

		// Changing the level re-clamps the value into actorIds[1]..maxValue for the new level.
		if (cursorIndex == 1) {
			short value = slotData[currentSlot * 10 + 0];
			slotData[currentSlot * 10 + 1] = (short) quantity;
			int maxValue = actorIds[0]
					* levelScale[slotData[currentSlot * 10 + 1] - 1] / levelScale[0]
					/ actorIds[1] * actorIds[1];
			if (value > maxValue) {
				slotData[currentSlot * 10 + 0] = (short) maxValue;
				return;
			}
			if (value < actorIds[1]) {
				slotData[currentSlot * 10 + 0] = actorIds[1];
				return;
			}
			slotData[currentSlot * 10 + 0] = (short) value;
			return;
		}

		slotData[currentSlot * 10 + cursorIndex] = (short) quantity;
	}

	// true unless the day counter stays the same over the next 80 ms while pauseOpened is set
	static final boolean isReady() {
		// The counter is whole seconds of gameClock modulo 256, so nextDay is smaller than day
		// only when the next 80 ms cross a 256-second boundary: 255950 gives day 255 and nextDay
		// 0. With pauseOpened set, this returns true only inside that window.
		int day = (int) (gameClock / 1000L & 255L);
		int nextDay = (int) ((gameClock + 80L) / 1000L & 255L);
		if (nextDay >= day && pauseOpened != 0L) {
			return false;
		}
		return true;
	}

	static final void collectPayout() {
		boolean paidOut = false;

		for (int slot = 0; slot < 7; ++slot) {
			if (slotData[slot * 10 + 5] >= 0) {
				// Integer steps run left to right: value 10 and config 3 give 3000, then 1500,
				// then 135000, then 1350.
				int payout = 100 * slotData[slot * 10 + 0] * sfxOffsets[slot * 5 + 2] / 2 * 90 / 100;
				adjustCoins(payout);
				slotData[slot * 10 + 5] = -1;
				slotData[slot * 10 + 6] = 0;
				slotData[slot * 10 + 7] = 0;
				paidOut = true;
				// Once budget is positive, at most one slot is paid out per call.
				if (budget > 0) {
					break;
				}
			}
		}

		if (bought) {
			resetSlots2();
			adjustCoins(25000);
			bought = false;
			paidOut = true;
		}

		if (paidOut) {
			tabQuestion = getText(194);
			highlightIndex = -1;
			eventTicks = 0;
		}

	}

	static final void resetSlots() {
		for (int slot = 0; slot < 7; ++slot) {
			initSlot(slot * 10);
		}

	}

	/**
	 * Slot entries are used as follows: 0 value, 1 level, 2 workers, 3 stage, 5 start marker (-1
	 * means inactive), 6 revenue, 7 upkeep, 8 trend, 9 net since last settlement.
	 */
	static final void initSlot(int slotBase) {
		int slot = slotBase / 10;
		// Division by 3 truncates toward zero, so random results from -2 to 2 leave the level
		// unchanged. The level is then kept within 1..5.
		int level = Math.max(1, Math.min(sfxOffsets[slot * 5 + 2] + randomRange(-3, 4) / 3, 5));
		slotData[slotBase + 1] = (short) level;
		slotData[slotBase + 0] = (short) (actorIds[0] / 2 + randomRange(0, actorIds[0] / 10) - actorIds[0] / 20);
		// The value is scaled by the level ratio and rounded down to a multiple of actorIds[1]:
		// with a step of 5, 123 becomes 120.
		slotData[slotBase + 0] = (short) (slotData[slotBase + 0] * levelScale[level - 1] / levelScale[0] / actorIds[1] * actorIds[1]);
		// A slot always gets at least one worker.
		slotData[slotBase + 2] = (short) Math.max(slotData[slotBase + 0] / sfxOffsets[slot * 5 + 1] + randomRange(0, 9) - 4, 1);
		slotData[slotBase + 3] = 1;
		slotData[slotBase + 4] = 0;
		slotData[slotBase + 5] = -1;
		slotData[slotBase + 6] = 0;
		slotData[slotBase + 7] = 0;
		slotData[slotBase + 9] = 0;
	}

	static final int slotCost(int slotBase) {
		int configBase = slotBase / 10 * 5;
		int level = sfxOffsets[configBase + 2] - 1;
		int price = menuData[level] - (level + 1) * 3;
		int scaled = slotData[slotBase + 0] * levelScale[level] / levelScale[0];
		int stage = slotData[slotBase + 3] - 1;
		int cost = scaled * price;
		cost -= scaled / sfxOffsets[configBase + 1] * costScales[level];
		cost -= actorIds[0] * 2;
		cost -= 200 * stage * stage;
		// A zero result becomes 1 because accrue divides by Math.abs of this value when it sets
		// the trend in slot entry 8. The result can still be negative.
		if (cost == 0) {
			cost = 1;
		}

		return cost;
	}

	static final int slotRevenue(int slotBase) {
		int level = slotData[slotBase + 1] - 1;
		short price = menuData[level];
		int scaled = slotData[slotBase + 0] * levelScale[level] / levelScale[0];
		short workers = slotData[slotBase + 2];
		int configBase = slotBase / 10 * 5;
		int penalty = Math.abs(level - (sfxOffsets[configBase + 2] - 1)) * 15;
		// Output is the smaller of capacity and workers times rate. It is reduced by 15 percent
		// per level away from the configured level, divided by the stage: one level off at stage 1
		// keeps 85 percent. The stage entry must be nonzero.
		int revenue = Math.min(scaled, workers * sfxOffsets[configBase + 1])
				* (100 - penalty / slotData[slotBase + 3]);
		if (revenue <= 0) {
			return 0;
		} else {
			return revenue * price / 100;
		}
	}

	static final int slotUpkeep(int slotBase) {
		int level = slotData[slotBase + 1] - 1;
		int scaled = slotData[slotBase + 0] * levelScale[level] / levelScale[0];
		short workers = slotData[slotBase + 2];
		int stage = slotData[slotBase + 3] - 1;
		int upkeep = scaled * (level + 1) * 3;
		upkeep += workers * costScales[level];
		upkeep += actorIds[0] * 2 + 200 * stage * stage;
		return upkeep;
	}

	static final void tickIfDue() {
		if (isReady()) {
			accrue(true);
		}

	}

	static final void accrue(boolean settle) {
		int day = (int) (gameClock / 1000L & 255L);
		int total = 0;

		for (int slot = 0; slot < 7; ++slot) {
			int slotBase = slot * 10;
			if (slotData[slotBase + 5] >= 0 && (day != slotData[slotBase + 5] || settle)) {
				int elapsed;
				if (settle) {
					// A settlement always credits the part of the 256-step cycle from the start
					// marker to 255 and then restarts the slot at 0.
					elapsed = 255 - slotData[slotBase + 5];
					slotData[slotBase + 5] = 0;
					int expected = slotCost(slotBase);
					int profit = slotRevenue(slotBase) - slotUpkeep(slotBase);
					// The trend is the percentage gap between the profit and slotCost, clamped to
					// the range -50..50.
					if (profit > expected) {
						slotData[slotBase + 8] = (short) Math.min(
								100 * Math.abs(profit - expected) / Math.abs(expected), 50);
					} else {
						slotData[slotBase + 8] = (short) Math.max(
								-(100 * Math.abs(profit - expected) / Math.abs(expected)), -50);
					}
				} else {
					elapsed = day - slotData[slotBase + 5];
					slotData[slotBase + 5] = (short) day;
				}

				// Revenue and upkeep are prorated by elapsed/255: revenue 5100 over 51 steps adds
				// 1020. Each term is truncated on its own and stored as a short.
				slotData[slotBase + 6] = (short) (slotData[slotBase + 6] + slotRevenue(slotBase) * elapsed / 255);
				slotData[slotBase + 7] = (short) (slotData[slotBase + 7] + slotUpkeep(slotBase) * elapsed / 255);
				slotData[slotBase + 9] = (short) (slotData[slotBase + 9] + (short) (slotRevenue(slotBase) * elapsed / 255 - slotUpkeep(slotBase) * elapsed / 255));
				if (settle) {
					total += slotData[slotBase + 9];
					slotData[slotBase + 9] = 0;
					dirtyFlags |= 1;
				}
			}
		}

		adjustCoins(total);
	}

	static final int sellPrice(int slotBase) {
		short trend = slotData[slotBase + 8];
		int base = sfxOffsets[slotBase / 10 * 5 + 0];
		base *= 100;
		int price;
		if (trend > 0) {
			// With config 500, the base is 50000. Trend 50 gives 50000 + 5 * 2500 = 62500, and
			// trend -50 gives 50000 - 22727 = 27273. No price is below 1000.
			price = base + base / 10000 * trend * trend;
		} else {
			price = base + base * trend / 110;
		}

		if (price < 1000) {
			price = 1000;
		}

		return price;
	}

	static final void randomizeTable() {
		if (isReady()) {
			for (int column = 0; column < 8; ++column) {
				for (int item = 0; item < 7; ++item) {
					int swing = randomRange(0, 200) - 100;
					// The (byte) cast keeps only the low 8 bits, so a result above 127 becomes
					// negative.
					rollTable[column][item * 2 + 1] = (short) (byte) maxCellValue(item * 8 + column, swing);
					rollTable[column][item * 2] = (short) (byte) minCellValue(item * 8 + column, swing);
				}
			}
		}

	}

	static final int minCellValue(int cell, int swing) {
		int value = costTable[cell * 4] + costTable[cell * 4 + 1] * swing / 100;
		return Math.max(0, value);
	}

	static final int maxCellValue(int cell, int swing) {
		int inverse;
		if (swing < 0) {
			// The swing is mirrored against its own sign: 30 gives 70 and -30 gives -70.
			inverse = -100 - swing;
		} else {
			inverse = 100 - swing;
		}

		int value = costTable[cell * 4 + 2] + costTable[cell * 4 + 3] * inverse / 100;
		return Math.max(value, 0);
	}

	static final int rollTier() {
		int roll = randomRange(0, 100);

		int tier;
		for (tier = 0; tier < tierThresholds.length; ++tier) {
			if (roll < tierThresholds[tier]) {
				break;
			}
		}

		// If no threshold exceeds the roll, the result is tierThresholds.length * 20.
		return tier * 20;
	}

	static final int fieldValue(int fieldBase) {
		return animIds[fieldData[fieldBase + fieldYield]] * fieldData[fieldBase + fieldLevel];
	}

	static final int fieldLevelValue(int fieldBase) {
		return animFlags[fieldBase / columns * 3 + 1] * (fieldData[fieldBase + fieldLevel] + 1);
	}

	/**
	 * This reads the static quantity as the target level and sums colorTable for every level above
	 * the current one: level 1 with target 3 gives colorTable[2] + colorTable[3]. It returns 0
	 * when the target is not higher.
	 */
	static final int sumLevelCosts(int fieldBase) {
		int total = 0;
		if (quantity > fieldData[fieldBase + fieldLevel]) {
			for (int level = fieldData[fieldBase + fieldLevel] + 1; level <= quantity; ++level) {
				total += colorTable[level];
			}
		}

		return total;
	}

	static final void tickAccrual() {
		if (isReady()) {
			updateSlots(true);
		}

	}
}
