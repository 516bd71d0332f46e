import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
	/**
	 * baseScale is read through the type, so the null reference doesn't throw.
	 */
	static final int STEP_SIZE = 65536 / (((Game) null).speedDivisor * 2);
	static byte[] levelData;
	static byte[] levelData2;
	static byte[] cellKinds;
	static byte[] mapBytes;
	static short[] objectData;
	static short[] triggerData;
	static short[] animFlags;
	static byte[] bitmapData;
	static byte[] costScales;
	public static int[] sharedInts;
	public static short coins;
	static int gameState;
	static int cameraFrame;
	static Graphics gfx = null;
	static byte[] keyStates;
	static long frameTick2 = 0L;
	static long deadlineTime = 0L;
	static boolean isPaused = false;
	static int[][] cellLinks;
	static short[][] pathNodes;
	static short[][] pathEdges;
	static short[][] spawnPoints;
	static short[][] spawnTypes;
	static short[][] triggerAreas;
	static short[][] triggerActions;
	static short[][] doorPoints;
	static short[][] itemPoints;
	static byte[][] cellLayers;
	static byte[] levelConfig;
	static final String[] resourcePaths;
	static int moveCount;
	static int levelTicks;
	static int viewOffsetX;
	static int viewOffsetY;
	static Ship player;
	static int lastEvent;
	static int selectedIndex;
	static int hitCount;
	static int score;
	static byte levelCap;
	static boolean playerOnFoot;
	static boolean hidden;
	static boolean blocked;
	static boolean dialogOpen;
	static int cameraX;
	static int cameraY;
	static Pose pose3;
	static Animation font;
	public static int dirtyFlags;
	static short[] sfxOffsets;
	static final short[] flagTable;
	static int fieldOwned;
	static int columns;
	static boolean bought;
	static boolean endless;
	static final short[] cellCodes;
	static short[][] eventTables;
	static int activeSlot2;
	static int tutorialStep;
	static int cameraTargetX;
	static int cameraTargetY;
	static int frameWidth;
	static int frameHeight;
	static int dirMask;
	static short nextOp;
	static int prevTargetX;
	static int prevTargetY;
	static int prevFrameWidth;
	static int prevFrameHeight;
	static boolean bonusUnlocked;
	static boolean hideOption;
	static int chapter;
	static byte waveIndex;
	static byte waveTarget;
	static byte activeTimer;
	static final byte[] timerActive;
	static final Ship[] effects;
	static int timer;
	static int messageTimer;
	static String message;
	static int barMax;
	static boolean barEnabled;
	static int moveProgress;
	static Ship escortShip;
	static String hintText;
	static int bonus;
	static int extraIndex; 
	private static final byte[] bitmap;
	static boolean ending;
	static final Ship[] ships2;


	private static boolean updatePurchasePanel() {
		// The panel stays up only for an unbought slot in state 2 (flag -1 at offset 5 of the
		// slot's 10-short record) or for state 3 before cheatUnlocked. Any other case leaves for
		// screen 8 and returns true.
		if (Game.lastEvent != 2 || Game.flagTable[Game.selectedIndex * 10 + 5] != -1) {
			if (Game.lastEvent != 3 || Game.bought) {
				Game.dialogOpen = false;
				Game.endless = false;
				setScreen(8);
				Game.dirtyFlags = 983040;
				return true;
			}
		}
		setTiming(30, 100);
		font.currentPalette = 1;
		int price;
		int tx;
		int ty;
		int y;
		if (Game.lastEvent == 2) {
			// shortBufferDi holds 5 shorts per slot, and the first one times 100 is the price, so
			// 250 costs 25000.
			price = Game.sfxOffsets[Game.selectedIndex * 5 + 0] * 100;
			tx = 185;
			drawRow(70, 69, Game.flagTable[Game.selectedIndex * 10 + 1], false);
			ty = 24;
			y = 192;
		} else {
			price = 25000;
			tx = 210;
			ty = 17;
			y = 209;
		}
		font.drawTextById(gfx, tx + Game.selectedIndex, 65, 56, 17);
		font.drawText(gfx, intToDollarString(price), 60, 66, ty);
		// The clip is reset to the full 130x130 screen. The black bars come after the item frames,
		// so they cover anything in the top 16 or bottom 20 rows.
		gfx.setClip(0, 0, 130, 130);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 130, 16);
		gfx.fillRect(0, 110, 130, 20);
		if (Game.score < price) {
			font.drawTextById(gfx, 164, 65, 36, 17);
			font.drawTextById(gfx, 57, 65, 84, 17);
			// A negative key state means pressed. Without enough cash, only keys 6, 13 and 1 act,
			// and they close the panel without buying.
			if (keyStates[6] < 0 || keyStates[13] < 0 || keyStates[1] < 0) {
				Game.dialogOpen = false;
				Game.dirtyFlags = 255;
			}
			drawMenuItems(36, -1, -1);
		} else {
			font.drawTextById(gfx, y, 65, 36, 17);
			// cameraOffset is the yes/no choice here. At 0 the markers sit at 94 and 93; at 1 they
			// move to 92 and 95.
			font.drawTextById(gfx, 94 - Game.cameraFrame * 2, 65, 84, 3);
			font.drawTextById(gfx, 93 + Game.cameraFrame * 2, 65, 94, 3);
			if (keyStates[9] < 0 || keyStates[3] < 0) {
				// This toggles between 0 and 1 only while the value is already one of them.
				Game.cameraFrame ^= 1;
			}
			else if (keyStates[6] >= 0 && keyStates[14] >= 0) {
				if (keyStates[13] < 0) {
					Game.dialogOpen = false;
					Game.dirtyFlags = 255;
				}
			} else {
				if (Game.cameraFrame == 0) {
					chargeCash(-price);
					if (Game.lastEvent == 2) {
						initSlot(Game.selectedIndex * 10);
						// The stamp is whole seconds of animStartTime cut to 0..255, so it is
						// never -1 and the slot stops counting as unbought. For example, 300500 ms
						// gives 300 & 255 = 44.
						Game.flagTable[Game.selectedIndex * 10 + 5] = (short)((Game.deadlineTime / 1000L) & 255L);
					} else {
						Game.bought = true;
					}
				} else {
					Game.dialogOpen = false;
				}
				Game.dirtyFlags = 255;
			}
			drawMenuItems(36, -1, 40);
		}
		return false;
	}

	private static void drawSlotButtons(final int leftFrame, final int rightFrame, final int selected, final boolean highlight, final boolean leftEnabled, final boolean rightEnabled) {
		if (selected == 0) {
			if (highlight) {
				Game.gfx.setColor(pulseColor());
			} else {
				Game.gfx.setColor(5347813);
			}
		} else if (leftEnabled) {
			Game.gfx.setColor(3172795);
		} else {
			Game.gfx.setColor(4473924);
		}
		Game.gfx.fillRect(17, 101, 42, 8);
		if (selected == 1) {
			if (highlight) {
				Game.gfx.setColor(pulseColor());
			} else {
				Game.gfx.setColor(5347813);
			}
		} else if (rightEnabled) {
			Game.gfx.setColor(3172795);
		} else {
			Game.gfx.setColor(4473924);
		}
		Game.gfx.fillRect(61, 101, 42, 8);
		Game.gfx.setColor(0);
		Game.gfx.drawRect(17, 101, 42, 8);
		Game.gfx.drawRect(61, 101, 42, 8);
		Game.gfx.setColor(3242445);
		Game.gfx.drawLine(18, 110, 60, 110);
		Game.gfx.drawLine(60, 102, 60, 109);
		Game.gfx.drawLine(62, 110, 104, 110);
		Game.gfx.drawLine(104, 102, 104, 109);
		Game.font.currentPalette = 1;
		Game.font.drawTextById(Game.gfx, leftFrame, 37, 105, 3);
		Game.font.drawTextById(Game.gfx, rightFrame, 82, 105, 3);
	}


	/**
	 * itemSlots is 5 rows of slotCount columns. A row counts in column colIndex when its value is
	 * 0 or less and the third of its three animTable shorts is no greater than armor.
	 */
	public static final boolean hasAvailableSlot() {
		int count = 0;
		for (int i = 0; i < 5; ++i) {
			if (Game.cellCodes[i * Game.columns + Game.fieldOwned] <= 0 && Game.animFlags[i * 3 + 2] <= Game.levelCap) {
				++count;
			}
		}
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the entityTable row (0..29) whose square the player overlaps, or -1. A hit also sets
	 * ghostMode.
	 */
	private static int findHoveredEntity() {
		if (Game.activeSlot2 >= 0 || Game.bonus != 0) {
			return -1;
		}
		if (Game.extraIndex < 0) {
			return -1;
		}
		// blinkTicks picks a page of 30 two-bit entries. achievementBits holds 60 entries, so only
		// pages 0 and 1 exist, and entityTable rows are indexed relative to the page.
		for (int end = Game.extraIndex * 30 + 30, i = Game.extraIndex * 30; i < end; ++i) {
			// two status bits per entry, four entries per byte; the low bit marks an active entry
			if ((((Game.bitmap[i / 4] & 0xFF) >> i % 4 * 2 & 0x3) & 0x1) == 1) {
				final int x = getScreenX(Game.eventTables[i - Game.extraIndex * 30][3], Game.eventTables[i - Game.extraIndex * 30][2]);
				final int y = getTileOffset(Game.eventTables[i - Game.extraIndex * 30][3], Game.eventTables[i - Game.extraIndex * 30][2]);
				// 6144 is 24 pixels in the 8-bit fixed point used for positions.
				if (Game.player.intersects(x, y, x + 6144, 6144 + y)) {
					Game.ending = true;
					return i - Game.extraIndex * 30;
				}
			}
		}
		return -1;
	}

	private static final void updateCountdown() {
		if (Game.activeSlot2 < 0 || Game.bonus != 0) {
			return;
		}
		if (Game.timer > 0) {
			if (!Game.hideOption || Game.hintText == "") {
				// The timer drops by 80 per call.
				Game.timer -= 80;
			}
			// For code 72, running out of time advances the script instead of ending the level;
			// code 72 has no other per-call work.
			if (Game.tutorialStep == 72) {
				if (Game.timer <= 0) {
					stepScript();
					Game.barEnabled = true;
				}
				return;
			}
			if (Game.timer <= 0) {
				abortScript();
				return;
			}
		}
		switch (Game.tutorialStep) {
		case 48: {
			final int n = Game.player.distanceTo(Game.escortShip);
			Game.dirtyFlags |= 0x20;
			
			// Three distance bands. Under 2250 the bar falls by 80. Under 14062 it drifts by 40
			// toward half of progressMax. Farther away it climbs by 20, capped at progressMax,
			// unless message is null or equals string 70.
			if (n < 2250) {
				Game.messageTimer -= 80;
				Game.message = getText(68);
			} else if (n < 14062) {
				// Values within 40 of the midpoint stay put: with progressMax 1000, both 520 and
				// 480 stay unchanged.
				if (Game.messageTimer - 40 > Game.barMax / 2) {
					Game.messageTimer -= 40;
				} else if (Game.messageTimer + 40 < Game.barMax / 2) {
					Game.messageTimer += 40;
				}
				Game.message = getText(67);
			} else if (Game.message != null && Game.message.compareTo(getText(70)) != 0) {
				Game.messageTimer += 20;
				Game.messageTimer = Math.min(Game.messageTimer, Game.barMax);
				Game.message = getText(69);
			}
			// Only the far band can reach progressMax exactly, and it does so through the cap.
			if (Game.messageTimer <= 0 || Game.messageTimer == Game.barMax || ((Game.player.flags & 0x200000) != 0x0 && (Game.escortShip.flags & 0x200000) != 0x0)) {
				abortScript(); 
				return;
			}
			break;
		}
		case 1:
		case 16:
		case 32: {
			updateCameraTarget();
			break;
		}
		case 3: {
			// A missing focus actor marks progress as -1. Case 3 in canAdvanceState also requires
			// focusActor to be null.
			if (Game.escortShip == null) {
				Game.messageTimer = -1;
				return;
			}
			updateCameraTarget();
			// The bar is shown only while current health does not exceed its maximum.
			if (Game.escortShip.health[0] <= Game.escortShip.health[1]) {
				Game.messageTimer = Game.escortShip.health[0];
				Game.barMax = Game.escortShip.health[1];
				Game.message = getText(72);
				Game.dirtyFlags |= 0x20;
				break;
			}
			break;
		}
		case 4: {
			// This branch needs focusActor to be set.
			if (!Game.playerOnFoot) {
				Game.messageTimer = Game.escortShip.health[0];
				Game.barMax = Game.escortShip.health[1];
				Game.message = getText(72);
				Game.dirtyFlags |= 0x20;
				return;
			}
			// Counts down by 80 per call. At zero, a blast hits around the focus actor, and the
			// level ends if the player's health is gone.
			if (Game.messageTimer > 0) {
				Game.messageTimer -= 80;
				if (Game.messageTimer <= 0) {
					applyExplosion(Game.escortShip.x, Game.escortShip.y, 100, 25000, null);
					if (Game.escortShip != null) {
						Game.escortShip.setState(7, null);
					}
					if (Game.player.health[0] <= 0) {
						abortScript();
						return;
					}
					Game.messageTimer = -1;
					stepScript();
					return;
				}
				break;
			} else {
				break;
			}
		}
		}
	}


	/**
	 * Reports whether the current block's objective is met. Case 112 changes player state on every
	 * call, whatever it returns.
	 */
	private static boolean canAdvanceState() {
		switch (Game.tutorialStep) {
		case 1:
		case 3:
		case 4:
		case 16:
		case 32: {
			if (meetsRequirements() && Game.escortShip == null) {
				return true;
			}
			return false;
		}
		case 168: {
			for (Ship actor = Game.ships2[2]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0x0 && (actor.flags & 0x1000) == 0x0) {
					return false;
				}
			}
			return true;
		}
		case 8: {
			// cursorW and cursorH are pixels; the shift by 8 brings them into the fixed point of
			// camX and camY.
			if (meetsRequirements() && Game.player.intersects(Game.cameraTargetX, Game.cameraTargetY, Game.cameraTargetX + (Game.frameWidth << 8), Game.cameraTargetY + (Game.frameHeight << 8))) {
				return true;
			}
			return false;
		}
		case 24: {
			if (!meetsRequirements()) {
				return false;
			}
			for (Ship actor = Game.ships2[0]; actor != null; actor = actor.next) {
				if (actor.attributes[0] == 2 && (actor.flags & 0x800) != 0x0) {
					return false;
				}
			}
			return true;
		}
		case 112: {
			Game.player.setMode(0);
			Game.player.refresh();
			if(Game.levelTicks < 0) {
				// 0xFFFFFFE7 clears 0x10 and 0x8; 0x8 is then set again, leaving 0x8 on and 0x10
				// off.
				Game.player.flags &= 0xFFFFFFE7;
				Game.player.flags |= 8;
			}
			if (stepScript2()) {
				bonusUnlocked = false;
				Game.dirtyFlags = 255;
				return true;
			}
			return false;
		}
		case 2: {
			if (!meetsRequirements()) {
				return false;
			}
			for (Ship actor = Game.ships2[2]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0x0) {
					return false;
				}
			}
			return true;
		}
		case 48: {
			// attributes[16] is the actor's position in actionTable row attributes[2]. At or past
			// the end, the objective is done and the bar is cleared.
			if (Game.escortShip.attributes[16] >= Game.cellLayers[Game.escortShip.attributes[2]].length && meetsRequirements()) {
				Game.messageTimer = -1;
				Game.message = "";
				return true;
			}
			return false;
		}
		case 88: {
			if (Game.player.intersects(Game.cameraTargetX, Game.cameraTargetY, Game.cameraTargetX + (Game.frameWidth << 8), Game.cameraTargetY + (Game.frameHeight << 8))) {
				// Records in an actionTable row start with a count of the bytes that follow, so
				// the offset jumps by count + 1: a count of 3 at offset 0 puts the next record at
				// 4. mapOffset2 is a byte, so a row must stay under 128 bytes.
				Game.waveIndex += Game.cellLayers[Game.chapter][Game.waveIndex + 0] + 1;
				int j;
				// The player must be one of the four orderEntities, or this loop runs off the
				// array.
				for (j = 0; Game.effects[j] != Game.player; ++j) {
				}
				// The player's key is updated before the re-sort, so the ranking reflects the
				// checkpoint just passed.
				Game.timerActive[j] = Game.waveIndex;
				// Passing the end of the row completes the objective, and no new target rectangle
				// is set.
				if (Game.waveIndex >= Game.cellLayers[Game.chapter].length) {
					return true;
				}
				sortCandidates();
				addMessage(getText(98), 1, true);
				// The old rectangle is kept as a ghost for drawSelection to flash; the target
				// rectangle is then moved to the next block.
				Game.prevTargetX = Game.cameraTargetX;
				Game.prevTargetY = Game.cameraTargetY;
				Game.prevFrameWidth = Game.frameWidth;
				Game.prevFrameHeight = Game.frameHeight;
				startMove();
			}
			return false;
		}
		default:
			return false;
		}
	}

	/**
	 * Each cursorFlags bit adds a condition. 0x2 needs followCamera off and 0x1 needs it on. 0x4
	 * needs player.pendingCount() to be 0. 0x8 needs levelIndex at most 0. 0x10 needs player
	 * attributes[0] to be 3 with flag 0x800 set. With no bits set, it always passes.
	 */
	private static boolean meetsRequirements() {
		if ((Game.nextOp & 0x2) == 0x2 && Game.playerOnFoot || (Game.nextOp & 0x1) == 0x1 && !Game.playerOnFoot || (Game.nextOp & 0x4) == 0x4 && Game.player.pendingCount() != 0 || (Game.nextOp & 0x8) == 0x8 && Game.hitCount > 0 || (Game.nextOp & 0x10) == 0x10 && (Game.player.attributes[0] != 3 || (Game.player.flags & 0x800) == 0x0)) {
			return false;
		}
		return true;
	}

	private static final void drawUnitOverlay() {
		// The counter advances before the early returns, so the animation phase moves on even
		// while nothing is drawn.
		++Game.moveProgress;

		if (Game.hideOption || Game.bonus != 0) {
			return;
		}
		if (Game.extraIndex >= 0) {
			if (Game.activeSlot2 >= 0) {
				if (Game.tutorialStep != 40 && Game.tutorialStep != 4 && Game.tutorialStep != 8 && Game.tutorialStep != 88) {
					return;
				}
				final int x1 = (Game.cameraTargetX >> 8) + Game.viewOffsetX;
				final int y1 = (Game.cameraTargetY >> 8) + Game.viewOffsetY;
				// Drawn only when the rectangle reaches the play area: x below 130 and y between
				// 12 and 104.
				if (x1 < 130 && x1 + Game.frameWidth >= 0 && y1 < 104 && y1 + Game.frameHeight >= 12) {
					if (Game.dirMask != 255 && Game.dirMask != -1) {
						// Skipping every tenth frame makes the arrows blink.
						if (Game.moveProgress % 10 != 0) {
							// Modes 0, 4 and 8 give frames 6, 7 and 8. Mode 0 marks the right
							// edge, 8 the left, 4 the top and any other mode the bottom.
							Game.pose3.setFrame(6 + (Game.dirMask >> 2));
							for (int side = 0; side < 4; ++side) {
								if (Game.dirMask == 0) {
									Game.pose3.x = x1 + Game.frameWidth;
									// Arrows sit at 1/8, 3/8, 5/8 and 7/8 of the edge; a 40-pixel
									// edge gives 5, 15, 25 and 35.
									Game.pose3.y = y1 + ((side << 1) + 1) * Game.frameHeight / 8;
								} else if (Game.dirMask == 8) {
									Game.pose3.x = x1;
									Game.pose3.y = y1 + ((side << 1) + 1) * Game.frameHeight / 8;
								} else if (Game.dirMask == 4) {
									Game.pose3.x = x1 + ((side << 1) + 1) * Game.frameWidth / 8;
									Game.pose3.y = y1;
								} else {
									Game.pose3.x = x1 + ((side << 1) + 1) * Game.frameWidth / 8;
									Game.pose3.y = y1 + Game.frameHeight;
								}
								Game.pose3.paint(Game.gfx);
							}
						}
					} else {
						if (Game.escortShip != null && (Game.escortShip.flags & 0x800) != 0x0 && Game.escortShip != Game.player) {
							Game.gfx.setColor(16776960);
						} else {
							final int pulse = Game.lookupTable(Game.moveProgress * 6 & 0xFF) * 255 / 256;
							Game.gfx.setColor(255, 127 + pulse / 3, 255);
						}
						for (int ring = 0; ring < 3; ++ring) {
							// Three rings of half the rectangle's height, centred vertically, each
							// 2 pixels smaller than the last.
							Game.gfx.drawArc(x1 - 1 + ring, y1 - 1 + Game.frameHeight / 4 + ring, Game.frameWidth + 2 - (ring << 1), Game.frameHeight / 2 + 2 - (ring << 1), 0, 360);
						}
					}
				}
				final int x2 = (Game.prevTargetX >> 8) + Game.viewOffsetX;
				final int y2 = (Game.prevTargetY >> 8) + Game.viewOffsetY;
				if (x2 < 130 && x2 + Game.prevFrameWidth >= 0 && y2 < 104 && y2 + Game.prevFrameHeight >= 12) {
					// The previous rectangle flashes white only on animIndex 1 and 3. From 4
					// onward its position is set to -1.
					if (Game.moveProgress != 1 && Game.moveProgress != 3) {
						if (Game.moveProgress > 2) {
							Game.prevTargetX = -1;
							Game.prevTargetY = -1;
						}
						return;
					}
					Game.gfx.setColor(16777215);
					if ((Game.tutorialStep == 8 && (Game.nextOp & 0x2) != 0x0 && (Game.nextOp & 0x4) == 0x0) || Game.tutorialStep == 88) {
						Game.gfx.fillRect(x2, y2, Game.prevFrameWidth, Game.prevFrameHeight);
					} else {
						Game.gfx.fillArc(x2 - 1, y2 - 1 + Game.prevFrameHeight / 4, Game.prevFrameWidth + 2, Game.prevFrameHeight / 2 + 2, 0, 360);
					}
				}
			} else {
				final int start = Game.extraIndex * 30;
				final int end = start + 30;
				for (int i = start; i < end; ++i) {
					if ((((Game.bitmap[i / 4] & 0xFF) >> i % 4 * 2) & 0x01) == 1) {
						final int tileX = Game.eventTables[i - start][3];
						final int tileY = Game.eventTables[i - start][2];
						final int px = getScreenX(tileX, tileY) >> 8;
						final int py = getTileOffset(tileX, tileY) >> 8;
						final int x3 = px + Game.viewOffsetX;
						final int y3 = py + Game.viewOffsetY;
						if (x3 <= 130 && x3 + 26 + 2 >= 0 && y3 <= 104 && y3 + 14 + 2 >= 12) {
                            final int sinVal = Game.lookupTable(Game.moveProgress * 6 & 0xFF);
                            final int pulse = sinVal * 255 / 256;
							Game.gfx.setColor(127 + pulse / 2, 191 + pulse / 4, 255);
							// gameState 10 fills the marker. Otherwise it draws rings plus an
							// icon, and a negative value in entityTable column 4 means no icon.
							if (Game.gameState == 10) {
								Game.gfx.fillRect(x3, y3, 26, 14);
							} else {
								for (int j = 0; j < 3; ++j) {
									Game.gfx.drawArc(x3 + j, y3 + j + 6, 26 - (j << 1), 14 - (j << 1), 0, 360);
								}
								int iconFrame;
								if ((iconFrame = Game.eventTables[i - start][4]) >= 0) {
									// icon bobs above the marker
									final int iconY = y3 - ((6 * Game.lookupTable(Game.moveProgress * 10 & 0xFF) / 3 >> 8) + 12);
									iconFrame += 2;
									Game.pose3.setFrame(iconFrame);
									Game.pose3.x = x3 + 13;
									Game.pose3.y = iconY + 14 + 5;
									Game.pose3.paint(Game.gfx);
								}
							}
						}
					}
				}
			}
		}
	}

	private static final void drawSelectionHighlights() {
		if (Game.hideOption || Game.bonus != 0) {
			return;
		}
		if (Game.extraIndex >= 0) {
			if (Game.hidden || Game.blocked) {
				return;
			}
			if (Game.activeSlot2 >= 0) {
				if (Game.tutorialStep == 40 || Game.tutorialStep == 4 || Game.tutorialStep == 8 || Game.tutorialStep == 88) {
					Game.gfx.setColor(16711935);
					Game.gfx.setClip(0, 0, 130, 130);
					drawRadarBlip((Game.cameraTargetX >> 8) - Game.cameraX + (Game.frameWidth / 2), (Game.cameraTargetY >> 8) - Game.cameraY + (Game.frameHeight / 2), true);
					// The shade ramps from 0 to 255 over 16 ticks; tick 8 gives 8 * 255 / 15 =
					// 136.
					final int shade = (int)((Game.frameTick2 & 0xF) * 255L / 15L);
					Game.gfx.setColor(shade, 0, shade);
					// 2560 places the point 10 pixels above the centre in fixed point.
					drawTargetMarker(Game.cameraTargetX + (Game.frameWidth / 2 << 8), Game.cameraTargetY + (Game.frameHeight / 2 << 8) - 2560, true, false, false, true);
					// Code 40 also goes on to mark the focus actor; the other zone codes stop
					// here.
					if (Game.tutorialStep != 40) {
						return;
					}
				}
				if (Game.escortShip != null && (Game.escortShip.flags & 0x800) != 0x0) {
					if (Game.tutorialStep == 1 || Game.tutorialStep == 2 || Game.tutorialStep == 3) {
						Game.gfx.setColor(16711680);
					} else {
						Game.gfx.setColor(16776960);
					}
					Game.gfx.setClip(0, 0, 130, 130);
					final int x = Game.escortShip.centerX();
					final int y = Game.escortShip.centerY();
					drawRadarBlip((x >> 8) - Game.cameraX, (y >> 8) - Game.cameraY, true);
					final int shade = (int)((Game.frameTick2 & 0xF) * 255L / 15L);
					if (Game.tutorialStep != 1 && Game.tutorialStep != 2 && Game.tutorialStep != 3) {
						Game.gfx.setColor(shade, shade, 0);
					} else {
						Game.gfx.setColor(shade, 0, 0);
					}
					drawTargetMarker(x, y - 2560, false, false, false, Game.tutorialStep != 40);
				} else {
					if (Game.tutorialStep == 96 || Game.tutorialStep == 144) {
						return;
					}
					// Only the first four actor lists are scanned, and only the first marked actor
					// gets the last drawEdgeArrow flag set.
					int arrowShown = 0;
					for (int i = 0; i < 4; ++i) {
						for (Ship actor = Game.ships2[i]; actor != null; actor = actor.next) {
							if ((actor.flags & 0x800) == 0x800 && actor != Game.player) {
								if (((Game.tutorialStep == 2 && actor.attributes[0] == 8) || Game.tutorialStep == 3) && Game.gameState != 10) {
									Game.gfx.setColor(16711680);
								} else {
									Game.gfx.setColor(16776960);
								}
								Game.gfx.setClip(0, 0, 130, 130);
								final int j = actor.centerX();
								final int k = actor.centerY();
								drawRadarBlip((j >> 8) - Game.cameraX, (k >> 8) - Game.cameraY, true);
								final int shade = (int)((Game.frameTick2 & 0xF) * 255L / 15L);
								if ((Game.tutorialStep == 2 && actor.attributes[0] == 8) || Game.tutorialStep == 3) {
									Game.gfx.setColor(shade, 0, 0);
								} else {
									Game.gfx.setColor(shade, shade, 0);
								}
								drawTargetMarker(j, k - 2560, false, false, false, arrowShown == 0 && Game.tutorialStep != 40);
								if (arrowShown == 0) {
									arrowShown = 1;
								}
							}
						}
					}
				}
			} else {
				final int start = Game.extraIndex * 30;
				final int end = start + 30;
				for (int l = start; l < end; ++l) {
					if ((((Game.bitmap[l / 4] & 0xFF) >> l % 4 * 2) & 0x01) == 0x01) {
						final int tileX = Game.eventTables[l - start][3];
						final int tileY = Game.eventTables[l - start][2];
						final int px2 = getScreenX(tileX, tileY) >> 8;
						final int py2 = getTileOffset(tileX, tileY) >> 8;
						Game.gfx.setColor(41215);
						Game.gfx.setClip(0, 0, 130, 130);
						drawRadarBlip(px2 - Game.cameraX, py2 - Game.cameraY, true);
						// Addition binds before the shift, so this is (px2 + 12) << 8, back in
						// fixed point. Entries 0..19 of a page pass true; entries 20..29 pass
						// false.
						drawTargetMarker(px2 + 12 << 8, py2 + 12 << 8, false, true, l - start < 20, false);
					}
				}
			}
		}
	}

	public static final void onEntityMoved(final Ship entity) {
		// An entity that has finished its row ahead of the player's offset forces maxDistance to
		// 127, the byte maximum.
		if (entity.attributes[16] >= Game.cellLayers[entity.attributes[2]].length && entity.attributes[16] > Game.waveIndex) {
			Game.waveTarget = 127;
		}
		sortCandidates();
	}

	/**
	 * Orders the four candidates by orderKeys, highest first, and swaps orderEntities in step so
	 * the pairs stay matched. Equal keys are never swapped.
	 */
	private static final void sortCandidates() {
		for (int i = 0; i < 3; ++i) {
			for (int j = i + 1; j < 4; ++j) {
				if (Game.timerActive[i] < Game.timerActive[j]) {
					final byte t = Game.timerActive[i];
					Game.timerActive[i] = Game.timerActive[j];
					Game.timerActive[j] = t;
					final Ship e = Game.effects[i];
					Game.effects[i] = Game.effects[j];
					Game.effects[j] = e;
				}
			}
		}
		// maxDistance only grows; it takes the highest key held by any candidate other than the
		// player.
		for (int i = 0; i < 4; ++i) {
			if (Game.effects[i] != Game.player && Game.waveTarget < Game.timerActive[i]) {
				Game.waveTarget = Game.timerActive[i];
			}
		}
		byte n;
		// This throws ArrayIndexOutOfBoundsException unless the player is among the orderEntities.
		for (n = 0; Game.effects[n] != Game.player; ++n) {
		}
		// actorSlot is the player's rank, with 0 as the lead. Bit 4 of dirtyFlags is raised only
		// when that rank changes.
		if (Game.activeTimer != n) {
			Game.activeTimer = n;
			Game.dirtyFlags |= 4;
		}
	}

	static {
		resourcePaths = new String[] { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };

		Game.player = null;
		// 7 slots of 10 shorts each.
		flagTable = new short[70];
		Game.fieldOwned = 0;
		Game.columns = 6;
		// slotCount must be set first because it sizes itemSlots: 5 rows of 6 gives 30.
		cellCodes = new short[5 * Game.columns];
		// -1 means no block is active.
		Game.activeSlot2 = -1;
		timerActive = new byte[4];
		effects = new Ship[4];
		Game.barEnabled = true;
		// Four two-bit entries per byte gives 60 entries, two pages of 30.
		bitmap = new byte[15];
		ships2 = new Ship[5];
	}

}
