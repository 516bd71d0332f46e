import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

	static int[] cellSlots;

	static final int STEP_UNIT = 65536 / (((Game) null).stepCount * 2);

	static int[] cellIndex;

	static byte[] tileData;

	static byte[] levelData;

	static byte[] levelData2;

	static byte[] cellKinds;

	public static int[] scoreTable;

	static byte[] mapBytes;

	static short[] objectData;

	static short[] moverCosts;

	static short[] triggerData;

	static short[] animFlags;

	static byte[] textData;

	static int[] colorTable;

	static byte[] soundData;

	public static short coins;

	static short[] aiState;

	static boolean running = true;

	static int frameTick;

	static int cameraFrame;

	static boolean paused = false;

	static String message;

	static Image[] bannerImages;

	static int[][] cellMaps;

	static short[][] cellData10;

	static byte[][] animFrames;

	static byte[][] dialogScripts;

	static byte[] configData;

	static final String[] resourcePaths = {
			"/d", "/i", "/j", "/k", "/l", "/m", "/p"
	};

	static byte[] gfxData;

	static byte[][] animData;

	static Animation[] sprites = new Animation[25];

	static int animTick4;

	static int flashTicks;

	static boolean pendingEvent = false;

	static Ship player = null;

	static byte difficulty;

	static byte difficulty2;

	static byte pendingAction;

	static byte spawnX;

	static Ship bossActor;

	static Ship target;

	static int comboCount;

	private static int levelDelay;

	static int budget;

	static boolean inCutscene;

	static int currentLevel;

	static int musicId = -1;

	public static int dirtyFlags;

	static boolean randomItems;

	/** Event scripts: per command a length, the opcode and its arguments */
	static short[][] eventTables;

	/** Spawn scripts run by opcode 176 */
	static short[][] spawnScripts;

	/** Scripts run when an event finishes */
	static short[][] eventScripts;

	static int activeSlot2 = -1;

	static int scriptPos;

	/** Opcode of the current script command */
	static int hitCount;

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

	static boolean coinDisplayMode;

	static boolean battleMode;

	static boolean hideOption;

	static int chapter;

	static byte lookDir;

	static byte aimTarget;

	static final Ship[] effects = new Ship[4];

	static int timer;

	static int aimAngle;

	static String dialogText;

	static int countdownMax;

	static boolean firstRun = true;

	static int moveProgress;

	static Ship focusActor2;

	static int moveCount;

	static String infoText;

	static String itemName;

	static int textOffset;

	static int hintSlot;

	static int hintIcon;

	static String hintText = "";
	static String infoText2 = "";
	static String optionB = "";
	static String optionC = "";

	static int bonusAnswer;

	static int hintCount;

	/** 0 while an event runs, 1 or more when finished, -1 when aborted */
	static int scriptResult;

	static int missedShots;

	/** Two bits of progress state per event */
	private static final byte[] bitmap = new byte[15];

	private static final byte[] aliveActors = new byte[4];

	static boolean ending;

	static final Ship[] actorLists = new Ship[5];

	public static int bgmId;

	public static int infoTime;

	private static int ambienceId;

	public static short[] spawnTable;

	static byte[] rowKinds;

	static int cameraBaseX;

	static int cameraBaseY;

	static int cameraX2;

	static int cameraY2;

	private static int pendingScene = -1;
	private static int pendingSubScene = -1;

	/**
	 * Runs a spawn script. Each entry is a length followed by an opcode and
	 * its arguments.
	 */
	private static final void runSpawnScript(int index) {
		short[] script = spawnScripts[index];
		Ship pc = null;
		short len;
		// Each entry is a length word and then that many words, the opcode counting as the first.
		// So "3, 8, 5, x" is opcode 8 with two arguments, and the next entry starts four words
		// later.
		for (int pos = 0; pos < script.length; pos += len) {
			len = script[pos];
			pos++;
			switch (script[pos]) {
				case 0: {
					// Pixel center of the cell: the fixed-point x shifted back to pixels, plus
					// half the tile width.
					int x = (getScreenX(script[pos + 3], script[pos + 2]) >> 8) + getTileWidth(script[pos + 3], script[pos + 2]) / 2;
					int y = (getTileOffset(script[pos + 3], script[pos + 2]) >> 8) + getTileHeight(script[pos + 3], script[pos + 2]) / 2;
					pc = allocActor(3);
					// spawnTable holds three shorts per kind: the sprite first, then the frame.
					short sprite = spawnTable[script[pos + 1] * 3];
					short frame = spawnTable[script[pos + 1] * 3 + 1];
					pc.spawn((byte) 5, x, y, sprites[sprite], frame, (byte) 1, 2051, 3300, 500, 40, -1);
					pc.setHeadingIdx(script[pos + 4]);
					if (script[pos + 1] == 0) {
						pc.flags |= 0x20;
					}
					pc.state[8] = (byte) script[pos + 5];
					if (script[pos + 6] == 1) {
						pc.flags |= 4;
					} else if (script[pos + 6] == 2) {
						pc.flags |= 0x4000;
						pc.stats[1] = 35;
						pc.stats[0] = 35;
					} else if (script[pos + 6] == 3) {
						pc.stats[1] = 400;
						pc.stats[0] = 400;
						pc.flags |= 0x10000;
					} else if (script[pos + 6] == 4) {
						pc.flags |= 0x8000;
					} else if (script[pos + 6] == 5) {
						pc.stats[1] = 32000;
						pc.stats[0] = 32000;
						pc.flags |= 4;
					}
					pc.state[14] = (byte) script[pos + 1];
					pc.flags |= 0x100000;
					checkCollisions(pc);
					break;
				}
				case 1: {
					short sprite = spawnTable[script[pos + 1] * 3];
					short frame = spawnTable[script[pos + 1] * 3 + 1];
					pc = allocActor(3);
					pc.spawn((byte) 6, -1, -1, sprites[sprite], frame, (byte) 1, 2051, 3300, 500, 40, script[pos + 5]);
					if (script[pos + 1] == 0) {
						pc.flags |= 0x20;
					}
					pc.state[6] = (byte) script[pos + 6];
					short row = script[pos + 3];
					short col = script[pos + 2];
					int cellFlags = -1;
					// Shift binds before xor, so this is (heading >> 2) ^ 2. Heading index 4 gives
					// 1 ^ 2 = 3; sides 0 and 2 swap, as do 1 and 3.
					int side = script[pos + 4] >> 2 ^ 2;
					if (row >= 0 && col >= 0) {
						cellFlags = cellMaps[row][col * 7 + 2];
						pc.setHeadingIdx(script[pos + 4]);
						pc.placeAt(row, col, side);
					} else {
						pc.setHeadingIdx(script[pos + 4]);
						pc.placeRelative(row, col);
					}
					pc.updateSprite();
					pc.state[15] = pc.state[1];
					pc.steerToward(row, col, side);
					// The subtraction binds before the shift. State[1] = 4 gives (256 - 64) << 8 =
					// 49152.
					pc.heading = 256 - pc.state[1] * 16 << 8;
					if (battleMode) {
						// Line the units up in formation
						int min = Math.min(pc.stats[4], pc.stats[5]);
						int max = Math.max(pc.stats[4], pc.stats[5]);
						// In formation, moveCount is the slot and also indexes effects, which
						// holds four entries, so it must stay within 0 to 3. With a max size of 20
						// the spacing is 40, and slot 1 sits 3 * 40 = 120 ahead along the facing.
						int spacing = max << 1;
						int dirX = Ship.dirVectorAlt[pc.state[1] * 2] > 0 ? 1 : Ship.dirVectorAlt[pc.state[1] * 2] == 0 ? 0 : -1;
						int dirY = Ship.dirVectorAlt[pc.state[1] * 2 + 1] > 0 ? 1 : Ship.dirVectorAlt[pc.state[1] * 2 + 1] == 0 ? 0 : -1;
						pc.posX += dirX * (moveCount + 2) * spacing;
						pc.posY += dirY * (moveCount + 2) * spacing;
						if ((moveCount & 1) != 0) {
							// Odd slots are pushed sideways by 1.5 times the smaller size.
							// Swapping dirX and dirY gives an axis across the facing.
							pc.posX += dirY * (min * 3) / 2;
							pc.posY += dirX * (min * 3) / 2;
						}
						// Slot 0 gains 10 percent of stats[6] and stats[7], slot 1 keeps them, and
						// slot 2 loses 10 percent.
						pc.stats[6] += (1 - moveCount) * (pc.stats[6] / 10);
						pc.stats[7] -= (moveCount - 1) * (pc.stats[7] / 10);
						effects[moveCount] = pc;
					} else if (cellFlags != -1 && (cellFlags & 2 << side * 2) != 0) {
						// Move towards the linked cell until no other unit overlaps
						short link = Ship.neighborCell(row, col, side);
						// The link packs the row in the high byte and the column in the low byte.
						// The byte cast turns a high byte of 0xFF into -1; the masked column is
						// never negative.
						byte linkRow = (byte) (link >>> 8);
						short linkCol = (short) (link & 0xff);
						int dx;
						int dy;
						int step;
						if (linkCol >= 0 && linkRow >= 0) {
							dx = Ship.cellEdgeX(linkRow, linkCol, side, 0) - pc.posX;
							dy = Ship.cellEdgeY(linkRow, linkCol, side, 0) - pc.posY;
							step = 0;
						} else {
							dx = 0;
							dy = 0;
							step = 5;
						}
						boolean blocked;
						do {
							// The first pass uses step 0 and does not move. After that the
							// increments grow: steps 1, 2 and 3 add 6/5 of dx in total. Without a
							// link the body runs once with step 5 and a zero offset.
							pc.posX += dx * step / 5;
							pc.posY += dy * step / 5;
							blocked = false;
							for (Ship other = actorLists[3]; other != null; other = other.next) {
								if (other != pc && other.overlaps(pc)) {
									blocked = true;
									break;
								}
							}
						} while (++step <= 5 && blocked);
					}
					pc.state[8] = (byte) script[pos + 5];
					pc.state[14] = (byte) script[pos + 1];
					checkCollisions(pc);
					break;
				}
				case 2:
				case 3: {
					int x = (getScreenX(script[pos + 4], script[pos + 3]) >> 8) + getTileWidth(script[pos + 4], script[pos + 3]) / 2;
					int y = (getTileOffset(script[pos + 4], script[pos + 3]) >> 8) + getTileHeight(script[pos + 4], script[pos + 3]) / 2;
					pc = allocActor(2);
					if (script[pos] == 2) {
						pc.spawn((byte) 8, x, y, sprites[script[pos + 1]], script[pos + 2], (byte) 1, 2049, cellSlots[0], 85, 35, script[pos + 7]);
					} else {
						pc.spawn((byte) 8, x, y, sprites[script[pos + 1]], script[pos + 2], (byte) 1, 6145, cellSlots[0], 85, 35, script[pos + 7]);
					}
					pc.state[3] = (byte) script[pos + 5];
					if (pc.state[2] >= 0) {
						pc.advanceScript();
					}
					if (pc.state[3] > 0) {
						pc.state[8] = (byte) (pc.state[3] - 1);
					}
					pc.setState((byte) script[pos + 6], player);
					if (script[pos + 6] == 2) {
						pc.flags &= ~0x800;
						if (!hideOption) {
							pc.stats[7] = 1792;
						}
					}
					break;
				}
				case 4: {
					int x = (getScreenX(script[pos + 4], script[pos + 3]) >> 8) + getTileWidth(script[pos + 4], script[pos + 3]) / 2;
					int y = (getTileOffset(script[pos + 4], script[pos + 3]) >> 8) + getTileHeight(script[pos + 4], script[pos + 3]) / 2;
					pc = allocActor(0);
					pc.spawnSimple((byte) 2, x, y, sprites[script[pos + 1]], script[pos + 2], (byte) 0, 2048);
					pc.stats[9] = script[pos + 5];
					if (pc.state[12] == 6 && budget >= pc.stats[9]) {
						pc.stats[9] = 100;
					}
					break;
				}
				case 5:
					for (pc = actorLists[2]; pc != null; pc = pc.next) {
						if ((pc.flags & 0x800) != 0 && pc.lastTarget == script[pos + 1]) {
							focusActor2 = pc;
							break;
						}
					}
					if (pc == null) {
						for (pc = actorLists[3]; pc != null; pc = pc.next) {
							if ((pc.flags & 0x800) != 0 && pc.lastTarget == script[pos + 1]) {
								focusActor2 = pc;
								break;
							}
						}
					}
					if (pc != null) {
						pc.state[2] = (byte) script[pos + 2];
						if (pc.state[0] == 5) {
							pc.state[0] = 6;
						}
						pc.state[16] = 0;
					}
					// continue skips the id assignment at the end of the loop, so the matched
					// actor keeps its script id.
					continue;
				case 6:
				case 7: {
					boolean found = false;
					for (int group = 0; group < 4 && !found; group++) {
						pc = actorLists[group];
						while (pc != null) {
							if ((pc.flags & 0x800) == 0 || pc.lastTarget != script[pos + 1]) {
								pc = pc.next;
								continue;
							}
							if (script[pos] == 7) {
								pc.flags &= ~0x1000;
							} else {
								pc.flags &= ~0x1800;
							}
							found = true;
							break;
						}
					}
					// continue here too, so ending the script flags of an actor does not give it a
					// new id.
					continue;
				}
				case 8:
					bgmId = script[pos + 1];
					break;
				case 9:
					infoTime = script[pos + 1];
					break;
				case 10:
					ambienceId = script[pos + 1];
					break;
				case 11:
					comboCount = script[pos + 1];
					if (comboCount > 0) {
						// levelDelay is looked up one-based: combo 3 reads cellIndex[2], and combo
						// 0 means no delay.
						levelDelay = cellIndex[comboCount - 1];
					} else {
						levelDelay = 0;
					}
					dirtyFlags |= 0x10;
					break;
				case 12:
					ending = script[pos + 1] == 1;
					break;
				default:
					break;
			}
			// Scripted actors get ids in spawn order from moveCount. findActor and opcodes 5 to 7
			// look actors up by these ids.
			if (pc != null && (pc.flags & 0x800) != 0) {
				pc.lastTarget = moveCount++;
			}
		}
	}

	/**
	 * Returns the first scripted actor of the given list with the given id.
	 *
	 * @param group the actor list to search
	 * @param kind  the required type, or -1 for any type
	 * @param id    the required script id
	 * @return the matching actor, or null if none found
	 */
	public static final Ship findActor(int group, int kind, int id) {
		for (Ship pc = actorLists[group]; pc != null; pc = pc.next) {
			if ((kind < 0 || pc.state[0] == kind) && (pc.flags & 0x800) == 2048 && pc.lastTarget == id) {
				return pc;
			}
		}
		return null;
	}

	private static void tickScript() {
		stepScript();
		// Only opcodes that are not multiples of 8 (1 to 4 here) play this sound.
		if ((hitCount & 7) != 0) {
			notifySound(11);
		}
	}

	/**
	 * Advances the active event script by one command and executes it.
	 * Finishes the event when the script runs out.
	 */
	private static final void stepScript() {
		if (activeSlot2 < 0) {
			return;
		}
		// scriptPos sits on a length word; adding that length plus one skips the whole command.
		// For example, length 2 at position 0 moves to 3, so the opcode is read at 4.
		scriptPos += eventTables[activeSlot2][scriptPos] + 1;
		int tapePos = scriptPos + 1;
		if (battleMode && (aimTarget > lookDir || aimTarget == 127)) {
			cameraFrame = 0;
			abortScript();
			return;
		}
		// The script finishes once the advance has moved past the end of the table.
		if (tapePos > eventTables[activeSlot2].length) {
			if (battleMode) {
				player.setSpeed(0);
			}
			finishScript();
			return;
		}
		short[] script = eventTables[activeSlot2];
		int prevOp = hitCount;
		hitCount = script[tapePos];
		if (tapePos + 1 < eventTables[activeSlot2].length) {
			nextOp = script[tapePos + 1];
		} else {
			nextOp = 0;
		}
		switch (hitCount) {
			case 1:
				focusActor2 = findActor(2, -1, script[tapePos + 2]);
				updateCameraTarget();
				break;
			case 2:
			case 24:
				focusActor2 = null;
				cameraTargetX = -65535;
				cameraTargetY = -65535;
				break;
			case 3:
				focusActor2 = findActor(3, -1, script[tapePos + 2]);
				if (focusActor2 == null) {
					// Opcodes that call stepScript again run the next command in the same tick.
					// Each such command in a row adds one level of recursion. Here a missing actor
					// skips the command.
					stepScript();
					break;
				}
				focusActor2.flags |= 4;
				updateCameraTarget();
				break;
			case 4:
				setSpriteState(script[tapePos + 3], script[tapePos + 2]);
				// Fallback to the scripted actor in list 3 that carries 0x4000. Spawn opcode 0
				// with variant 2 sets that flag.
				if (focusActor2 == null || focusActor2.state[0] != 3) {
					for (Ship pc = actorLists[3]; pc != null; pc = pc.next) {
						if ((pc.flags & 0x800) == 2048 && (pc.flags & 0x4000) != 0) {
							focusActor2 = pc;
							break;
						}
					}
				}
				aimAngle = focusActor2.stats[0];
				countdownMax = focusActor2.stats[1];
				dialogText = getText(72);
				break;
			case 8:
				setSpriteState(script[tapePos + 3], script[tapePos + 2]);
				focusActor2 = null;
				break;
			case 16:
				focusActor2 = findActor(0, 2, script[tapePos + 2]);
				updateCameraTarget();
				break;
			case 32:
				focusActor2 = findActor(3, -1, script[tapePos + 1]);
				if (focusActor2 == null) {
					abortScript();
					return;
				}
				updateCameraTarget();
				break;
			case 40:
				setSpriteState(script[tapePos + 3], script[tapePos + 2]);
				focusActor2 = null;
				break;
			case 48:
				if (focusActor2 == null) {
					focusActor2 = findActor(3, -1, script[tapePos + 2]);
				}
				aimAngle = 1500;
				countdownMax = aimAngle * 2;
				dialogText = getText(70);
				break;
			case 56:
				// An expired timer restarts both counts from zero, so the added seconds do not
				// stack onto a non-positive value.
				if (timer <= 0) {
					timer = 0;
					countdownMax = 0;
				}
				// The argument is in seconds; 5 gives 5000.
				timer += script[tapePos + 1] * 1000;
				if (aimAngle < 0) {
					countdownMax += script[tapePos + 1] * 1000;
					dialogText = getText(script[tapePos + 2]);
				}
				stepScript();
				break;
			case 64:
				timer = 0;
				aimAngle = -1;
				stepScript();
				break;
			case 72:
				timer = script[tapePos + 1] * 1000;
				aimAngle = -1;
				dialogText = "";
				countdownMax = 0;
				firstRun = false;
				break;
			case 80:
				chapter = script[tapePos + 2];
				lookDir = 0;
				aimTarget = -1;
				startMove();
				// Within each block of 30 events, events 20 to 29 run as a cutscene instead of a
				// battle.
				if (activeSlot2 % 30 >= 20) {
					inCutscene = true;
					animTick4 = 0;
					return;
				}
				updateItemCharges();
				battleMode = true;
				difficulty2 = difficulty;
				swapModel(6);
				return;
			case 88:
				timer = 4000;
				aimTarget = -1;
				break;
			case 96:
				// Text right after another text command (96 or 144) starts animTick4 at 8 instead
				// of 0.
				if (prevOp != 96 && prevOp != 144) {
					animTick4 = 0;
				} else {
					animTick4 = 8;
				}
				infoText = getText(script[tapePos + 1]);
				textOffset = 0;
				if (!hideOption) {
					musicId = script[tapePos + 2];
					break;
				}
				musicId = 1;
				break;
			case 112: {
				pendingScene = script[tapePos + 1];
				pendingSubScene = -1;
				startSequence();
				coinDisplayMode = true;
				player.setSpeed(0);
				player.flags &= ~0x1c0;
				player.updateSprite();
				break;
			}
			case 128:
				hintIcon = script[tapePos + 1];
				hintSlot = script[tapePos + 2];
				hintCount = script[tapePos + 4];
				// Counts below 10 are shown as a digit, for example "'3'"; larger counts show
				// "'#'".
				if (hintCount < 10) {
					hintText = new StringBuffer().append(getText(script[tapePos + 3])).append("\n'").append(hintCount).append("'").toString();
				} else {
					hintText = new StringBuffer().append(getText(script[tapePos + 3])).append("\n'#'").toString();
				}
				stepScript();
				break;
			case 144:
				if (prevOp != 96 && prevOp != 144) {
					animTick4 = 0;
				} else {
					animTick4 = 8;
				}
				infoText2 = getText(script[tapePos + 1]);
				optionB = getText(script[tapePos + 2]);
				optionC = getText(script[tapePos + 3]);
				bonusAnswer = script[tapePos + 4];
				musicId = script[tapePos + 5];
				break;
			case 160:
				player.flags = 2;
				target = null;
				bossActor = null;
				dirtyFlags = 255;
				cameraX2 = getScreenX(script[tapePos + 3], script[tapePos + 2]);
				cameraY2 = getTileOffset(script[tapePos + 3], script[tapePos + 2]);
				// Player offset of 132 and 150 pixels in 8-bit fixed point (132 << 8 = 33792).
				player.posX = cameraX2 + 33792;
				player.posY = cameraY2 + 38400;
				// Camera halfway between the target cell and the player
				cameraBaseX = (cameraX2 + player.posX >> 8) / 2;
				cameraBaseY = (cameraY2 + player.posY >> 8) / 2;
				layoutBanner();
				// The halfway point is used only for layoutBanner; after it the camera goes back
				// to the cell.
				cameraBaseX = cameraX2 >> 8;
				cameraBaseY = cameraY2 >> 8;
				// Center of the second cell, in 8-bit fixed point.
				player.posX = getScreenX(script[tapePos + 5], script[tapePos + 4]) + (getTileWidth(script[tapePos + 5], script[tapePos + 4]) / 2 << 8);
				player.posY = getTileOffset(script[tapePos + 5], script[tapePos + 4]) + (getTileHeight(script[tapePos + 5], script[tapePos + 4]) / 2 << 8);
				hideOption = true;
				setupView(51, 60, 30, 30, 5, 2, 3000, 500);
				stepScript();
				break;
			case 168:
				timer = script[tapePos + 1] * 1000;
				countdownMax = timer;
				aimAngle = -1;
				dialogText = getText(74);
				break;
			case 176:
				runSpawnScript(script[tapePos + 1]);
				stepScript();
				break;
			case 184: {
				// The deduction is capped at the budget. Argument 3 with a budget of 2000 takes
				// 2000.
				addBudget(-Math.min(script[tapePos + 1] * 1000, budget));
				syncSaveData(true);
				stepScript();
				break;
			}
			case 192:
				paused = true;
				stepScript();
				return;
			default:
				break;
		}
		// Commands that return early (32 on abort, 80, 192) do not set this flag.
		dirtyFlags |= 0x20;
	}

	/**
	 * Marks the active event as done and runs its closing script.
	 */
	private static final void finishScript() {
		// Runs at most once per event, because scriptResult leaves 0 below.
		if (scriptResult == 0) {
			short[] script = eventScripts[activeSlot2];
			if (activeSlot2 == bonusAnswer && bonusAnswer != 0) {
				// bitmap has 15 bytes of four 2-bit flags, so 60 flags. missedShots must be 0 or 1
				// and the slot below 30.
				int bit = 1 + missedShots * 30;
				int index = bit / 4;
				// Clear both bits, then write state 2. Flag 5 lies in byte 1 at shift 2: mask 0x0C
				// is cleared and 0x08 is set.
				bitmap[index] &= ~(3 << bit % 4 * 2);
				bitmap[index] |= 2 << bit % 4 * 2;
			}
			int bit = activeSlot2 + missedShots * 30;
			int index = bit / 4;
			bitmap[index] &= ~(3 << bit % 4 * 2);
			bitmap[index] |= 2 << bit % 4 * 2;
			scriptResult = 1;
			notifySound(1);
			// index 0 with slot 0 holds only when missedShots is 0.
			if (activeSlot2 == 0 && index == 0) {
				pendingAction = configData[difficulty * 11 + 6];
				spawnX = configData[difficulty * 11 + 5];
			}
			// Cleared before the closing script runs; that script is already held in a local.
			activeSlot2 = -1;
			itemName = "";
			short len;
			for (int pos = 0; pos < script.length; pos += len) {
				len = script[pos];
				pos++;
				switch (script[pos]) {
					case 0:
						applyOutcome(6, script[pos + 1]);
						scriptResult = script[pos + 1];
						break;
					case 2:
						applyOutcome(script[pos + 1], 1);
						break;
					case 3: {
						short flag = script[pos + 1];
						bitmap[flag / 4] &= ~(3 << flag % 4 * 2);
						// Opcode 3 sets the flag to state 1; opcode 4 below clears it to 0.
						bitmap[flag / 4] |= 1 << flag % 4 * 2;
						break;
					}
					case 4: {
						short flag = script[pos + 1];
						bitmap[flag / 4] &= ~(3 << flag % 4 * 2);
						break;
					}
					case 5:
						// aliveActors has four entries, so the argument must be 0 to 3.
						aliveActors[script[pos + 1]] = 1;
						spawnSectorUnits(currentLevel, tileIndexAt(player.posX, player.posY));
						break;
					case 6:
						levelDelay = 0;
						comboCount = 0;
						dirtyFlags |= 0x10;
						break;
					case 7:
						randomItems = script[pos + 1] > 0;
						break;
					default:
						break;
				}
			}
			timer = 5000;
			resetScene();
		}
	}

	/**
	 * Aborts the active event.
	 */
	static final void abortScript() {
		// Only a running event can be aborted; later calls do nothing.
		if (scriptResult == 0) {
			scriptResult = -1;
			pendingEvent = true;
			timer = 5000;
			infoText = "";
			hintText = "";
			itemName = "";
			textOffset = 0;
			resetScene();
		}
	}

	/**
	 * Clears the script state of all actors and restores the scene after an
	 * event.
	 */
	private static final void resetScene() {
		for (int group = 0; group < 4; group++) {
			for (Ship pc = actorLists[group]; pc != null; pc = pc.next) {
				// 0x800 marks scripted actors. Clearing it with the id makes findActor miss them
				// until they are scripted again.
				if ((pc.flags & 0x800) != 0) {
					pc.flags &= ~0x800;
					pc.lastTarget = -1;
				}
			}
		}
		focusActor2 = null;
		aimAngle = -1;
		coinDisplayMode = false;
		animTick4 = 0;
		if (!battleMode) {
			bgmId = 6;
			infoTime = 3;
			ambienceId = levelData2[comboCount];
		}
		// Undoes the view that opcode 160 sets up. The camera offset 66, 75 is half of the player
		// offset 132, 150.
		if (hideOption) {
			hideOption = false;
			setupView(0, 0, 0, 0, 0, 0, 0, 0);
			setCameraPosition(player.posX - 16896, player.posY - 19200);
			checkCollisions(player);
		}
		dirtyFlags = 255;
	}

	/**
	 * Moves the camera target to the given map cell, keeping the previous target.
	 */
	private static final void setSpriteState(int row, int col) {
		// The previous target is kept and moveProgress reset, so the camera can move from the old
		// frame to the new one.
		prevTargetX = cameraTargetX;
		prevTargetY = cameraTargetY;
		prevFrameWidth = frameWidth;
		prevFrameHeight = frameHeight;
		moveProgress = 0;
		cameraTargetX = getScreenX(row, col);
		cameraTargetY = getTileOffset(row, col);
		// Each column holds four shorts. Word 2 packs the width in its low byte and the height in
		// its high byte.
		frameWidth = cellData10[rowKinds[row] & 0x1f][col * 4 + 2] & 0xff;
		frameHeight = cellData10[rowKinds[row] & 0x1f][col * 4 + 2] >> 8 & 0xff;
		dirMask = cellData10[rowKinds[row] & 0x1f][col * 4 + 3] & 0xff;
		// After the mask dirMask is 0 to 255 and never -1. 255 means no direction; a direction d
		// becomes d * 4, so 3 gives 12, the same scale that startMove uses.
		if (dirMask != -1 && dirMask != 255) {
			dirMask <<= 2;
		}
	}

	/**
	 * Moves the camera target to the current point of the chapter's path and
	 * takes the direction towards the next point.
	 */
	private static final void startMove() {
		prevTargetX = cameraTargetX;
		prevTargetY = cameraTargetY;
		prevFrameWidth = frameWidth;
		prevFrameHeight = frameHeight;
		moveProgress = 0;
		frameWidth = 40;
		frameHeight = 40;
		// Points are 3 bytes each from lookDir: the column at +1, the row at +2.
		byte row = animFrames[chapter][lookDir + 2];
		byte col = animFrames[chapter][lookDir + 1];
		// 5120 is 20 << 8, half of the 40-pixel frame set above, which centers the frame on the
		// point.
		cameraTargetX = Ship.waypointX(row, col) - 5120;
		cameraTargetY = Ship.waypointY(row, col) - 5120;
		dirMask = -1;
		if (lookDir + 3 < animFrames[chapter].length) {
			byte nextRow = animFrames[chapter][lookDir + 3 + 2];
			byte nextCol = animFrames[chapter][lookDir + 3 + 1];
			int dirX = Ship.waypointX(nextRow, nextCol) - 5120 - cameraTargetX > 0 ? 1 : Ship.waypointX(nextRow, nextCol) - 5120 - cameraTargetX == 0 ? 0 : -1;
			int dirY = Ship.waypointY(nextRow, nextCol) - 5120 - cameraTargetY > 0 ? 1 : Ship.waypointY(nextRow, nextCol) - 5120 - cameraTargetY == 0 ? 0 : -1;
			// The horizontal direction wins. Right gives 0, left 8, up 4 and down 12; the last
			// point keeps -1.
			if (dirX == 1) {
				dirMask = 0;
				return;
			}
			if (dirX == -1) {
				dirMask = 8;
				return;
			}
			if (dirY == -1) {
				dirMask = 4;
				return;
			}
			if (dirY == 1) {
				dirMask = 12;
			}
		}
	}

	/** Horizontal position of a map cell in 8-bit fixed point */
	static final int getScreenX(int row, int col) {
		// Both terms are in pixels and are shifted into 8-bit fixed point. x 10 plus offset 4
		// gives 3584.
		return (cellData10[rowKinds[row] & 0x1f][col * 4 + 0] << 8) + (rowOffsetX(row) << 8);
	}
}
