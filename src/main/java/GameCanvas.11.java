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
