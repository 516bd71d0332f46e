import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * baseScale is read through the type, so the null reference doesn't throw.
	 */
	static final int unitScale = 65536 / (((GameCanvas) null).baseScale * 2);
	static byte[] byteBufferH;
	static byte[] auxData;
	static byte[] paletteData;
	static byte[] byteBufferM;
	static short[] colSpans;
	static short[] shortBufferT;
	static short[] animTable;
	static byte[] byteBufferZ;
	static byte[] decayTable;
	public static int[] randomTable;
	public static short currentLevel;
	static int gameState;
	static int cameraOffset;
	static Graphics screenGraphics = null;
	static byte[] keyStates;
	static long tick = 0L;
	static long animStartTime = 0L;
	static boolean isPaused = false;
	static int[][] cellGrid;
	static short[][] frameCoords;
	static short[][] frameSizes;
	static short[][] layer4Tiles;
	static short[][] layer5Tiles;
	static short[][] frameOffsets;
	static short[][] layer7Tiles;
	static short[][] entityLayer;
	static short[][] frameFlags;
	static byte[][] actionTable;
	static byte[] levelData;
	static final String[] resourcePaths;
	static int distance;
	static int attackCooldown;
	static int offsetX;
	static int offsetY;
	static Actor player;
	static int gameState2;
	static int slotIndex;
	static int levelIndex;
	static int cash;
	static byte armor;
	static boolean followCamera;
	static boolean isBusy;
	static boolean deadFlag;
	static boolean cutsceneFlag;
	static int cameraX2;
	static int cameraY;
	static AnimatedSprite animationCK;
	static Sprite currentSprite;
	public static int dirtyFlags;
	static short[] shortBufferDi;
	static final short[] missionFlags;
	static int colIndex;
	static int slotCount;
	static boolean cheatUnlocked;
	static boolean isSelling;
	static final short[] itemSlots;
	static short[][] entityTable;
	static int activeBlock;
	static int cellCode;
	static int camX;
	static int camY;
	static int cursorW;
	static int cursorH;
	static int cursorMode2;
	static short cursorFlags;
	static int animX;
	static int animY;
	static int ghostW;
	static int ghostH;
	static boolean bonusMode;
	static boolean isLocked;
	static int currentLevelIndex;
	static byte mapOffset2;
	static byte maxDistance;
	static byte actorSlot;
	static final byte[] orderKeys;
	static final Actor[] orderEntities;
	static int timeLeft;
	static int progressValue;
	static String message;
	static int progressMax;
	static boolean hudVisible;
	static int animIndex;
	static Actor focusActor;
	static String hintText;
	static int blockState;
	static int blinkTicks; 
	private static final byte[] achievementBits;
	static boolean ghostMode;
	static final Actor[] entityLists;


	private static boolean updatePurchasePanel() {
		// The panel stays up only for an unbought slot in state 2 (flag -1 at offset 5 of the
		// slot's 10-short record) or for state 3 before cheatUnlocked. Any other case leaves for
		// screen 8 and returns true.
		if (GameCanvas.gameState2 != 2 || GameCanvas.missionFlags[GameCanvas.slotIndex * 10 + 5] != -1) {
			if (GameCanvas.gameState2 != 3 || GameCanvas.cheatUnlocked) {
				GameCanvas.cutsceneFlag = false;
				GameCanvas.isSelling = false;
				setScreen(8);
				GameCanvas.dirtyFlags = 983040;
				return true;
			}
		}
		setTiming(30, 100);
		currentSprite.mode = 1;
		int price;
		int tx;
		int ty;
		int y;
		if (GameCanvas.gameState2 == 2) {
			// shortBufferDi holds 5 shorts per slot, and the first one times 100 is the price, so
			// 250 costs 25000.
			price = GameCanvas.shortBufferDi[GameCanvas.slotIndex * 5 + 0] * 100;
			tx = 185;
			drawRow(70, 69, GameCanvas.missionFlags[GameCanvas.slotIndex * 10 + 1], false);
			ty = 24;
			y = 192;
		} else {
			price = 25000;
			tx = 210;
			ty = 17;
			y = 209;
		}
		currentSprite.drawFrame(screenGraphics, tx + GameCanvas.slotIndex, 65, 56, 17);
		currentSprite.drawText(screenGraphics, intToDollarString(price), 60, 66, ty);
		// The clip is reset to the full 130x130 screen. The black bars come after the item frames,
		// so they cover anything in the top 16 or bottom 20 rows.
		screenGraphics.setClip(0, 0, 130, 130);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 130, 16);
		screenGraphics.fillRect(0, 110, 130, 20);
		if (GameCanvas.cash < price) {
			currentSprite.drawFrame(screenGraphics, 164, 65, 36, 17);
			currentSprite.drawFrame(screenGraphics, 57, 65, 84, 17);
			// A negative key state means pressed. Without enough cash, only keys 6, 13 and 1 act,
			// and they close the panel without buying.
			if (keyStates[6] < 0 || keyStates[13] < 0 || keyStates[1] < 0) {
				GameCanvas.cutsceneFlag = false;
				GameCanvas.dirtyFlags = 255;
			}
			drawMenuItems(36, -1, -1);
		} else {
			currentSprite.drawFrame(screenGraphics, y, 65, 36, 17);
			// cameraOffset is the yes/no choice here. At 0 the markers sit at 94 and 93; at 1 they
			// move to 92 and 95.
			currentSprite.drawFrame(screenGraphics, 94 - GameCanvas.cameraOffset * 2, 65, 84, 3);
			currentSprite.drawFrame(screenGraphics, 93 + GameCanvas.cameraOffset * 2, 65, 94, 3);
			if (keyStates[9] < 0 || keyStates[3] < 0) {
				// This toggles between 0 and 1 only while the value is already one of them.
				GameCanvas.cameraOffset ^= 1;
			}
			else if (keyStates[6] >= 0 && keyStates[14] >= 0) {
				if (keyStates[13] < 0) {
					GameCanvas.cutsceneFlag = false;
					GameCanvas.dirtyFlags = 255;
				}
			} else {
				if (GameCanvas.cameraOffset == 0) {
					chargeCash(-price);
					if (GameCanvas.gameState2 == 2) {
						initSlot(GameCanvas.slotIndex * 10);
						// The stamp is whole seconds of animStartTime cut to 0..255, so it is
						// never -1 and the slot stops counting as unbought. For example, 300500 ms
						// gives 300 & 255 = 44.
						GameCanvas.missionFlags[GameCanvas.slotIndex * 10 + 5] = (short)((GameCanvas.animStartTime / 1000L) & 255L);
					} else {
						GameCanvas.cheatUnlocked = true;
					}
				} else {
					GameCanvas.cutsceneFlag = false;
				}
				GameCanvas.dirtyFlags = 255;
			}
			drawMenuItems(36, -1, 40);
		}
		return false;
	}

	private static void drawChoiceButtons(final int leftFrame, final int rightFrame, final int selected, final boolean highlight, final boolean leftEnabled, final boolean rightEnabled) {
		if (selected == 0) {
			if (highlight) {
				GameCanvas.screenGraphics.setColor(selectionColor());
			} else {
				GameCanvas.screenGraphics.setColor(5347813);
			}
		} else if (leftEnabled) {
			GameCanvas.screenGraphics.setColor(3172795);
		} else {
			GameCanvas.screenGraphics.setColor(4473924);
		}
		GameCanvas.screenGraphics.fillRect(17, 101, 42, 8);
		if (selected == 1) {
			if (highlight) {
				GameCanvas.screenGraphics.setColor(selectionColor());
			} else {
				GameCanvas.screenGraphics.setColor(5347813);
			}
		} else if (rightEnabled) {
			GameCanvas.screenGraphics.setColor(3172795);
		} else {
			GameCanvas.screenGraphics.setColor(4473924);
		}
		GameCanvas.screenGraphics.fillRect(61, 101, 42, 8);
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.drawRect(17, 101, 42, 8);
		GameCanvas.screenGraphics.drawRect(61, 101, 42, 8);
		GameCanvas.screenGraphics.setColor(3242445);
		GameCanvas.screenGraphics.drawLine(18, 110, 60, 110);
		GameCanvas.screenGraphics.drawLine(60, 102, 60, 109);
		GameCanvas.screenGraphics.drawLine(62, 110, 104, 110);
		GameCanvas.screenGraphics.drawLine(104, 102, 104, 109);
		GameCanvas.currentSprite.mode = 1;
		GameCanvas.currentSprite.drawFrame(GameCanvas.screenGraphics, leftFrame, 37, 105, 3);
		GameCanvas.currentSprite.drawFrame(GameCanvas.screenGraphics, rightFrame, 82, 105, 3);
	}


	/**
	 * itemSlots is 5 rows of slotCount columns. A row counts in column colIndex when its value is
	 * 0 or less and the third of its three animTable shorts is no greater than armor.
	 */
	public static final boolean hasReadySlot() {
		int count = 0;
		for (int i = 0; i < 5; ++i) {
			if (GameCanvas.itemSlots[i * GameCanvas.slotCount + GameCanvas.colIndex] <= 0 && GameCanvas.animTable[i * 3 + 2] <= GameCanvas.armor) {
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
		if (GameCanvas.activeBlock >= 0 || GameCanvas.blockState != 0) {
			return -1;
		}
		if (GameCanvas.blinkTicks < 0) {
			return -1;
		}
		// blinkTicks picks a page of 30 two-bit entries. achievementBits holds 60 entries, so only
		// pages 0 and 1 exist, and entityTable rows are indexed relative to the page.
		for (int end = GameCanvas.blinkTicks * 30 + 30, i = GameCanvas.blinkTicks * 30; i < end; ++i) {
			// two status bits per entry, four entries per byte; the low bit marks an active entry
			if ((((GameCanvas.achievementBits[i / 4] & 0xFF) >> i % 4 * 2 & 0x3) & 0x1) == 1) {
				final int x = tileXPos(GameCanvas.entityTable[i - GameCanvas.blinkTicks * 30][3], GameCanvas.entityTable[i - GameCanvas.blinkTicks * 30][2]);
				final int y = tileYPos(GameCanvas.entityTable[i - GameCanvas.blinkTicks * 30][3], GameCanvas.entityTable[i - GameCanvas.blinkTicks * 30][2]);
				// 6144 is 24 pixels in the 8-bit fixed point used for positions.
				if (GameCanvas.player.intersects(x, y, x + 6144, 6144 + y)) {
					GameCanvas.ghostMode = true;
					return i - GameCanvas.blinkTicks * 30;
				}
			}
		}
		return -1;
	}

	private static final void updateStateMachine() {
		if (GameCanvas.activeBlock < 0 || GameCanvas.blockState != 0) {
			return;
		}
		if (GameCanvas.timeLeft > 0) {
			if (!GameCanvas.isLocked || GameCanvas.hintText == "") {
				// The timer drops by 80 per call.
				GameCanvas.timeLeft -= 80;
			}
			// For code 72, running out of time advances the script instead of ending the level;
			// code 72 has no other per-call work.
			if (GameCanvas.cellCode == 72) {
				if (GameCanvas.timeLeft <= 0) {
					advanceScript();
					GameCanvas.hudVisible = true;
				}
				return;
			}
			if (GameCanvas.timeLeft <= 0) {
				endLevel();
				return;
			}
		}
		switch (GameCanvas.cellCode) {
		case 48: {
			final int n = GameCanvas.player.distanceTo(GameCanvas.focusActor);
			GameCanvas.dirtyFlags |= 0x20;
			
			// Three distance bands. Under 2250 the bar falls by 80. Under 14062 it drifts by 40
			// toward half of progressMax. Farther away it climbs by 20, capped at progressMax,
			// unless message is null or equals string 70.
			if (n < 2250) {
				GameCanvas.progressValue -= 80;
				GameCanvas.message = getString(68);
			} else if (n < 14062) {
				// Values within 40 of the midpoint stay put: with progressMax 1000, both 520 and
				// 480 stay unchanged.
				if (GameCanvas.progressValue - 40 > GameCanvas.progressMax / 2) {
					GameCanvas.progressValue -= 40;
				} else if (GameCanvas.progressValue + 40 < GameCanvas.progressMax / 2) {
					GameCanvas.progressValue += 40;
				}
				GameCanvas.message = getString(67);
			} else if (GameCanvas.message != null && GameCanvas.message.compareTo(getString(70)) != 0) {
				GameCanvas.progressValue += 20;
				GameCanvas.progressValue = Math.min(GameCanvas.progressValue, GameCanvas.progressMax);
				GameCanvas.message = getString(69);
			}
			// Only the far band can reach progressMax exactly, and it does so through the cap.
			if (GameCanvas.progressValue <= 0 || GameCanvas.progressValue == GameCanvas.progressMax || ((GameCanvas.player.flags & 0x200000) != 0x0 && (GameCanvas.focusActor.flags & 0x200000) != 0x0)) {
				endLevel(); 
				return;
			}
			break;
		}
		case 1:
		case 16:
		case 32: {
			syncCameraToActor();
			break;
		}
		case 3: {
			// A missing focus actor marks progress as -1. Case 3 in canAdvanceState also requires
			// focusActor to be null.
			if (GameCanvas.focusActor == null) {
				GameCanvas.progressValue = -1;
				return;
			}
			syncCameraToActor();
			// The bar is shown only while current health does not exceed its maximum.
			if (GameCanvas.focusActor.health[0] <= GameCanvas.focusActor.health[1]) {
				GameCanvas.progressValue = GameCanvas.focusActor.health[0];
				GameCanvas.progressMax = GameCanvas.focusActor.health[1];
				GameCanvas.message = getString(72);
				GameCanvas.dirtyFlags |= 0x20;
				break;
			}
			break;
		}
		case 4: {
			// This branch needs focusActor to be set.
			if (!GameCanvas.followCamera) {
				GameCanvas.progressValue = GameCanvas.focusActor.health[0];
				GameCanvas.progressMax = GameCanvas.focusActor.health[1];
				GameCanvas.message = getString(72);
				GameCanvas.dirtyFlags |= 0x20;
				return;
			}
			// Counts down by 80 per call. At zero, a blast hits around the focus actor, and the
			// level ends if the player's health is gone.
			if (GameCanvas.progressValue > 0) {
				GameCanvas.progressValue -= 80;
				if (GameCanvas.progressValue <= 0) {
					damageNearby(GameCanvas.focusActor.x, GameCanvas.focusActor.y, 100, 25000, null);
					if (GameCanvas.focusActor != null) {
						GameCanvas.focusActor.setState(7, null);
					}
					if (GameCanvas.player.health[0] <= 0) {
						endLevel();
						return;
					}
					GameCanvas.progressValue = -1;
					advanceScript();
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
		switch (GameCanvas.cellCode) {
		case 1:
		case 3:
		case 4:
		case 16:
		case 32: {
			if (meetsRequirements() && GameCanvas.focusActor == null) {
				return true;
			}
			return false;
		}
		case 168: {
			for (Actor actor = GameCanvas.entityLists[2]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0x0 && (actor.flags & 0x1000) == 0x0) {
					return false;
				}
			}
			return true;
		}
		case 8: {
			// cursorW and cursorH are pixels; the shift by 8 brings them into the fixed point of
			// camX and camY.
			if (meetsRequirements() && GameCanvas.player.intersects(GameCanvas.camX, GameCanvas.camY, GameCanvas.camX + (GameCanvas.cursorW << 8), GameCanvas.camY + (GameCanvas.cursorH << 8))) {
				return true;
			}
			return false;
		}
		case 24: {
			if (!meetsRequirements()) {
				return false;
			}
			for (Actor actor = GameCanvas.entityLists[0]; actor != null; actor = actor.next) {
				if (actor.attributes[0] == 2 && (actor.flags & 0x800) != 0x0) {
					return false;
				}
			}
			return true;
		}
		case 112: {
			GameCanvas.player.setMode(0);
			GameCanvas.player.refresh();
			if(GameCanvas.attackCooldown < 0) {
				// 0xFFFFFFE7 clears 0x10 and 0x8; 0x8 is then set again, leaving 0x8 on and 0x10
				// off.
				GameCanvas.player.flags &= 0xFFFFFFE7;
				GameCanvas.player.flags |= 8;
			}
			if (processScriptStep()) {
				bonusMode = false;
				GameCanvas.dirtyFlags = 255;
				return true;
			}
			return false;
		}
		case 2: {
			if (!meetsRequirements()) {
				return false;
			}
			for (Actor actor = GameCanvas.entityLists[2]; actor != null; actor = actor.next) {
				if ((actor.flags & 0x800) != 0x0) {
					return false;
				}
			}
			return true;
		}
		case 48: {
			// attributes[16] is the actor's position in actionTable row attributes[2]. At or past
			// the end, the objective is done and the bar is cleared.
			if (GameCanvas.focusActor.attributes[16] >= GameCanvas.actionTable[GameCanvas.focusActor.attributes[2]].length && meetsRequirements()) {
				GameCanvas.progressValue = -1;
				GameCanvas.message = "";
				return true;
			}
			return false;
		}
		case 88: {
			if (GameCanvas.player.intersects(GameCanvas.camX, GameCanvas.camY, GameCanvas.camX + (GameCanvas.cursorW << 8), GameCanvas.camY + (GameCanvas.cursorH << 8))) {
				// Records in an actionTable row start with a count of the bytes that follow, so
				// the offset jumps by count + 1: a count of 3 at offset 0 puts the next record at
				// 4. mapOffset2 is a byte, so a row must stay under 128 bytes.
				GameCanvas.mapOffset2 += GameCanvas.actionTable[GameCanvas.currentLevelIndex][GameCanvas.mapOffset2 + 0] + 1;
				int j;
				// The player must be one of the four orderEntities, or this loop runs off the
				// array.
				for (j = 0; GameCanvas.orderEntities[j] != GameCanvas.player; ++j) {
				}
				// The player's key is updated before the re-sort, so the ranking reflects the
				// checkpoint just passed.
				GameCanvas.orderKeys[j] = GameCanvas.mapOffset2;
				// Passing the end of the row completes the objective, and no new target rectangle
				// is set.
				if (GameCanvas.mapOffset2 >= GameCanvas.actionTable[GameCanvas.currentLevelIndex].length) {
					return true;
				}
				sortCandidates();
				addMessage(getString(98), 1, true);
				// The old rectangle is kept as a ghost for drawSelection to flash; the target
				// rectangle is then moved to the next block.
				GameCanvas.animX = GameCanvas.camX;
				GameCanvas.animY = GameCanvas.camY;
				GameCanvas.ghostW = GameCanvas.cursorW;
				GameCanvas.ghostH = GameCanvas.cursorH;
				setCameraFromBlock();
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
		if ((GameCanvas.cursorFlags & 0x2) == 0x2 && GameCanvas.followCamera || (GameCanvas.cursorFlags & 0x1) == 0x1 && !GameCanvas.followCamera || (GameCanvas.cursorFlags & 0x4) == 0x4 && GameCanvas.player.pendingCount() != 0 || (GameCanvas.cursorFlags & 0x8) == 0x8 && GameCanvas.levelIndex > 0 || (GameCanvas.cursorFlags & 0x10) == 0x10 && (GameCanvas.player.attributes[0] != 3 || (GameCanvas.player.flags & 0x800) == 0x0)) {
			return false;
		}
		return true;
	}

	private static final void drawSelection() {
		// The counter advances before the early returns, so the animation phase moves on even
		// while nothing is drawn.
		++GameCanvas.animIndex;

		if (GameCanvas.isLocked || GameCanvas.blockState != 0) {
			return;
		}
		if (GameCanvas.blinkTicks >= 0) {
			if (GameCanvas.activeBlock >= 0) {
				if (GameCanvas.cellCode != 40 && GameCanvas.cellCode != 4 && GameCanvas.cellCode != 8 && GameCanvas.cellCode != 88) {
					return;
				}
				final int x1 = (GameCanvas.camX >> 8) + GameCanvas.offsetX;
				final int y1 = (GameCanvas.camY >> 8) + GameCanvas.offsetY;
				// Drawn only when the rectangle reaches the play area: x below 130 and y between
				// 12 and 104.
				if (x1 < 130 && x1 + GameCanvas.cursorW >= 0 && y1 < 104 && y1 + GameCanvas.cursorH >= 12) {
					if (GameCanvas.cursorMode2 != 255 && GameCanvas.cursorMode2 != -1) {
						// Skipping every tenth frame makes the arrows blink.
						if (GameCanvas.animIndex % 10 != 0) {
							// Modes 0, 4 and 8 give frames 6, 7 and 8. Mode 0 marks the right
							// edge, 8 the left, 4 the top and any other mode the bottom.
							GameCanvas.animationCK.setFrame(6 + (GameCanvas.cursorMode2 >> 2));
							for (int side = 0; side < 4; ++side) {
								if (GameCanvas.cursorMode2 == 0) {
									GameCanvas.animationCK.x = x1 + GameCanvas.cursorW;
									// Arrows sit at 1/8, 3/8, 5/8 and 7/8 of the edge; a 40-pixel
									// edge gives 5, 15, 25 and 35.
									GameCanvas.animationCK.y = y1 + ((side << 1) + 1) * GameCanvas.cursorH / 8;
								} else if (GameCanvas.cursorMode2 == 8) {
									GameCanvas.animationCK.x = x1;
									GameCanvas.animationCK.y = y1 + ((side << 1) + 1) * GameCanvas.cursorH / 8;
								} else if (GameCanvas.cursorMode2 == 4) {
									GameCanvas.animationCK.x = x1 + ((side << 1) + 1) * GameCanvas.cursorW / 8;
									GameCanvas.animationCK.y = y1;
								} else {
									GameCanvas.animationCK.x = x1 + ((side << 1) + 1) * GameCanvas.cursorW / 8;
									GameCanvas.animationCK.y = y1 + GameCanvas.cursorH;
								}
								GameCanvas.animationCK.paint(GameCanvas.screenGraphics);
							}
						}
					} else {
						if (GameCanvas.focusActor != null && (GameCanvas.focusActor.flags & 0x800) != 0x0 && GameCanvas.focusActor != GameCanvas.player) {
							GameCanvas.screenGraphics.setColor(16776960);
						} else {
							final int pulse = GameCanvas.sin(GameCanvas.animIndex * 6 & 0xFF) * 255 / 256;
							GameCanvas.screenGraphics.setColor(255, 127 + pulse / 3, 255);
						}
						for (int ring = 0; ring < 3; ++ring) {
							// Three rings of half the rectangle's height, centred vertically, each
							// 2 pixels smaller than the last.
							GameCanvas.screenGraphics.drawArc(x1 - 1 + ring, y1 - 1 + GameCanvas.cursorH / 4 + ring, GameCanvas.cursorW + 2 - (ring << 1), GameCanvas.cursorH / 2 + 2 - (ring << 1), 0, 360);
						}
					}
				}
				final int x2 = (GameCanvas.animX >> 8) + GameCanvas.offsetX;
				final int y2 = (GameCanvas.animY >> 8) + GameCanvas.offsetY;
				if (x2 < 130 && x2 + GameCanvas.ghostW >= 0 && y2 < 104 && y2 + GameCanvas.ghostH >= 12) {
					// The previous rectangle flashes white only on animIndex 1 and 3. From 4
					// onward its position is set to -1.
					if (GameCanvas.animIndex != 1 && GameCanvas.animIndex != 3) {
						if (GameCanvas.animIndex > 2) {
							GameCanvas.animX = -1;
							GameCanvas.animY = -1;
						}
						return;
					}
					GameCanvas.screenGraphics.setColor(16777215);
					if ((GameCanvas.cellCode == 8 && (GameCanvas.cursorFlags & 0x2) != 0x0 && (GameCanvas.cursorFlags & 0x4) == 0x0) || GameCanvas.cellCode == 88) {
						GameCanvas.screenGraphics.fillRect(x2, y2, GameCanvas.ghostW, GameCanvas.ghostH);
					} else {
						GameCanvas.screenGraphics.fillArc(x2 - 1, y2 - 1 + GameCanvas.ghostH / 4, GameCanvas.ghostW + 2, GameCanvas.ghostH / 2 + 2, 0, 360);
					}
				}
			} else {
				final int start = GameCanvas.blinkTicks * 30;
				final int end = start + 30;
				for (int i = start; i < end; ++i) {
					if ((((GameCanvas.achievementBits[i / 4] & 0xFF) >> i % 4 * 2) & 0x01) == 1) {
						final int tileX = GameCanvas.entityTable[i - start][3];
						final int tileY = GameCanvas.entityTable[i - start][2];
						final int px = tileXPos(tileX, tileY) >> 8;
						final int py = tileYPos(tileX, tileY) >> 8;
						final int x3 = px + GameCanvas.offsetX;
						final int y3 = py + GameCanvas.offsetY;
						if (x3 <= 130 && x3 + 26 + 2 >= 0 && y3 <= 104 && y3 + 14 + 2 >= 12) {
                            final int sinVal = GameCanvas.sin(GameCanvas.animIndex * 6 & 0xFF);
                            final int pulse = sinVal * 255 / 256;
							GameCanvas.screenGraphics.setColor(127 + pulse / 2, 191 + pulse / 4, 255);
							// gameState 10 fills the marker. Otherwise it draws rings plus an
							// icon, and a negative value in entityTable column 4 means no icon.
							if (GameCanvas.gameState == 10) {
								GameCanvas.screenGraphics.fillRect(x3, y3, 26, 14);
							} else {
								for (int j = 0; j < 3; ++j) {
									GameCanvas.screenGraphics.drawArc(x3 + j, y3 + j + 6, 26 - (j << 1), 14 - (j << 1), 0, 360);
								}
								int iconFrame;
								if ((iconFrame = GameCanvas.entityTable[i - start][4]) >= 0) {
									// icon bobs above the marker
									final int iconY = y3 - ((6 * GameCanvas.sin(GameCanvas.animIndex * 10 & 0xFF) / 3 >> 8) + 12);
									iconFrame += 2;
									GameCanvas.animationCK.setFrame(iconFrame);
									GameCanvas.animationCK.x = x3 + 13;
									GameCanvas.animationCK.y = iconY + 14 + 5;
									GameCanvas.animationCK.paint(GameCanvas.screenGraphics);
								}
							}
						}
					}
				}
			}
		}
	}

	private static final void drawRangeHighlights() {
		if (GameCanvas.isLocked || GameCanvas.blockState != 0) {
			return;
		}
		if (GameCanvas.blinkTicks >= 0) {
			if (GameCanvas.isBusy || GameCanvas.deadFlag) {
				return;
			}
			if (GameCanvas.activeBlock >= 0) {
				if (GameCanvas.cellCode == 40 || GameCanvas.cellCode == 4 || GameCanvas.cellCode == 8 || GameCanvas.cellCode == 88) {
					GameCanvas.screenGraphics.setColor(16711935);
					GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
					drawMarker((GameCanvas.camX >> 8) - GameCanvas.cameraX2 + (GameCanvas.cursorW / 2), (GameCanvas.camY >> 8) - GameCanvas.cameraY + (GameCanvas.cursorH / 2), true);
					// The shade ramps from 0 to 255 over 16 ticks; tick 8 gives 8 * 255 / 15 =
					// 136.
					final int shade = (int)((GameCanvas.tick & 0xF) * 255L / 15L);
					GameCanvas.screenGraphics.setColor(shade, 0, shade);
					// 2560 places the point 10 pixels above the centre in fixed point.
					drawEdgeArrow(GameCanvas.camX + (GameCanvas.cursorW / 2 << 8), GameCanvas.camY + (GameCanvas.cursorH / 2 << 8) - 2560, true, false, false, true);
					// Code 40 also goes on to mark the focus actor; the other zone codes stop
					// here.
					if (GameCanvas.cellCode != 40) {
						return;
					}
				}
				if (GameCanvas.focusActor != null && (GameCanvas.focusActor.flags & 0x800) != 0x0) {
					if (GameCanvas.cellCode == 1 || GameCanvas.cellCode == 2 || GameCanvas.cellCode == 3) {
						GameCanvas.screenGraphics.setColor(16711680);
					} else {
						GameCanvas.screenGraphics.setColor(16776960);
					}
					GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
					final int x = GameCanvas.focusActor.centerX();
					final int y = GameCanvas.focusActor.centerY();
					drawMarker((x >> 8) - GameCanvas.cameraX2, (y >> 8) - GameCanvas.cameraY, true);
					final int shade = (int)((GameCanvas.tick & 0xF) * 255L / 15L);
					if (GameCanvas.cellCode != 1 && GameCanvas.cellCode != 2 && GameCanvas.cellCode != 3) {
						GameCanvas.screenGraphics.setColor(shade, shade, 0);
					} else {
						GameCanvas.screenGraphics.setColor(shade, 0, 0);
					}
					drawEdgeArrow(x, y - 2560, false, false, false, GameCanvas.cellCode != 40);
				} else {
					if (GameCanvas.cellCode == 96 || GameCanvas.cellCode == 144) {
						return;
					}
					// Only the first four actor lists are scanned, and only the first marked actor
					// gets the last drawEdgeArrow flag set.
					int arrowShown = 0;
					for (int i = 0; i < 4; ++i) {
						for (Actor actor = GameCanvas.entityLists[i]; actor != null; actor = actor.next) {
							if ((actor.flags & 0x800) == 0x800 && actor != GameCanvas.player) {
								if (((GameCanvas.cellCode == 2 && actor.attributes[0] == 8) || GameCanvas.cellCode == 3) && GameCanvas.gameState != 10) {
									GameCanvas.screenGraphics.setColor(16711680);
								} else {
									GameCanvas.screenGraphics.setColor(16776960);
								}
								GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
								final int j = actor.centerX();
								final int k = actor.centerY();
								drawMarker((j >> 8) - GameCanvas.cameraX2, (k >> 8) - GameCanvas.cameraY, true);
								final int shade = (int)((GameCanvas.tick & 0xF) * 255L / 15L);
								if ((GameCanvas.cellCode == 2 && actor.attributes[0] == 8) || GameCanvas.cellCode == 3) {
									GameCanvas.screenGraphics.setColor(shade, 0, 0);
								} else {
									GameCanvas.screenGraphics.setColor(shade, shade, 0);
								}
								drawEdgeArrow(j, k - 2560, false, false, false, arrowShown == 0 && GameCanvas.cellCode != 40);
								if (arrowShown == 0) {
									arrowShown = 1;
								}
							}
						}
					}
				}
			} else {
				final int start = GameCanvas.blinkTicks * 30;
				final int end = start + 30;
				for (int l = start; l < end; ++l) {
					if ((((GameCanvas.achievementBits[l / 4] & 0xFF) >> l % 4 * 2) & 0x01) == 0x01) {
						final int tileX = GameCanvas.entityTable[l - start][3];
						final int tileY = GameCanvas.entityTable[l - start][2];
						final int px2 = tileXPos(tileX, tileY) >> 8;
						final int py2 = tileYPos(tileX, tileY) >> 8;
						GameCanvas.screenGraphics.setColor(41215);
						GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
						drawMarker(px2 - GameCanvas.cameraX2, py2 - GameCanvas.cameraY, true);
						// Addition binds before the shift, so this is (px2 + 12) << 8, back in
						// fixed point. Entries 0..19 of a page pass true; entries 20..29 pass
						// false.
						drawEdgeArrow(px2 + 12 << 8, py2 + 12 << 8, false, true, l - start < 20, false);
					}
				}
			}
		}
	}

	public static final void onEntityMoved(final Actor entity) {
		// An entity that has finished its row ahead of the player's offset forces maxDistance to
		// 127, the byte maximum.
		if (entity.attributes[16] >= GameCanvas.actionTable[entity.attributes[2]].length && entity.attributes[16] > GameCanvas.mapOffset2) {
			GameCanvas.maxDistance = 127;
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
				if (GameCanvas.orderKeys[i] < GameCanvas.orderKeys[j]) {
					final byte t = GameCanvas.orderKeys[i];
					GameCanvas.orderKeys[i] = GameCanvas.orderKeys[j];
					GameCanvas.orderKeys[j] = t;
					final Actor e = GameCanvas.orderEntities[i];
					GameCanvas.orderEntities[i] = GameCanvas.orderEntities[j];
					GameCanvas.orderEntities[j] = e;
				}
			}
		}
		// maxDistance only grows; it takes the highest key held by any candidate other than the
		// player.
		for (int i = 0; i < 4; ++i) {
			if (GameCanvas.orderEntities[i] != GameCanvas.player && GameCanvas.maxDistance < GameCanvas.orderKeys[i]) {
				GameCanvas.maxDistance = GameCanvas.orderKeys[i];
			}
		}
		byte n;
		// This throws ArrayIndexOutOfBoundsException unless the player is among the orderEntities.
		for (n = 0; GameCanvas.orderEntities[n] != GameCanvas.player; ++n) {
		}
		// actorSlot is the player's rank, with 0 as the lead. Bit 4 of dirtyFlags is raised only
		// when that rank changes.
		if (GameCanvas.actorSlot != n) {
			GameCanvas.actorSlot = n;
			GameCanvas.dirtyFlags |= 4;
		}
	}

	static {
		resourcePaths = new String[] { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };

		GameCanvas.player = null;
		// 7 slots of 10 shorts each.
		missionFlags = new short[70];
		GameCanvas.colIndex = 0;
		GameCanvas.slotCount = 6;
		// slotCount must be set first because it sizes itemSlots: 5 rows of 6 gives 30.
		itemSlots = new short[5 * GameCanvas.slotCount];
		// -1 means no block is active.
		GameCanvas.activeBlock = -1;
		orderKeys = new byte[4];
		orderEntities = new Actor[4];
		GameCanvas.hudVisible = true;
		// Four two-bit entries per byte gives 60 entries, two pages of 30.
		achievementBits = new byte[15];
		entityLists = new Actor[5];
	}

}
