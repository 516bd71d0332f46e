/*
 * Game is an LCDUI canvas whose state lives in static fields that the rest of the game reads and
 * writes. tryPurchase draws a buy panel on each call and handles its keys in the same pass. On
 * shopTab 2 it offers a business slot priced from businessConfig. On shopTab 3 it offers a fixed
 * 25000 item. A confirmed buy charges money and marks the slot or sets bought. Then dirtyFlags is
 * set so the screen is redrawn. The static block sizes the fixed arrays and sets starting values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
	static final int STEP_SIZE = 65536 / (speedDivisor * 2);
	static byte[] aggressionChances;
	static byte[] elitePercents;
	static byte[] eliteDelays;
	static byte[] clipSizes;
	static short[] reloadTimes;
	static short[] triggerData;
	static short[] animFlags;
	static byte[] bitmapData;
	static byte[] costScales;
	public static int[] sineTable;
	public static short textCount;
	static int gameState;
	static int stateStep;
	static Graphics gfx = null;
	/**
	 * Key entries are read as pressed when negative.
	 */
	static byte[] keyStates;
	static long frameCounter = 0L;
	static long gameClock = 0L;
	static boolean scrollingList = false;
	static int[][] cellLinks;
	static short[][] entryPoints;
	static short[][] pathEdges;
	static short[][] spawnPoints;
	static short[][] spawnTypes;
	static short[][] parkedVehicles;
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
	static int shopTab;
	static int selectedIndex;
	static int wantedLevel;
	static int money;
	static byte levelCap;
	static boolean playerOnFoot;
	static boolean arrested;
	static boolean playerDead;
	static boolean dialogOpen;
	static int playerTileX;
	static int playerTileY;
	static Pose edgeArrow;
	static Animation font;
	public static int dirtyFlags;
	static short[] businessConfig;
	/**
	 * Seven records of 10 shorts each. Offset 1 is shown as a counter, and offset 5 holds -1 while
	 * the slot is unbought.
	 */
	static final short[] businessData;
	static int fieldOwned;
	static int columns;
	static boolean bought;
	static boolean endless;
	static final short[] fieldData;
	static short[][] eventTables;
	static int activeMission;
	static int scriptOpcode;
	static int targetAreaX;
	static int targetAreaY;
	static int targetAreaWidth;
	static int targetAreaHeight;
	static int targetArrowDirection;
	static short requirementFlags;
	static int prevTargetX;
	static int prevTargetY;
	static int prevTargetWidth;
	static int prevTargetHeight;
	static boolean scenePlaying;
	static boolean sniperView;
	static int raceRoute;
	static byte routeOffset;
	static byte leaderOffset;
	static byte playerRank;
	static final byte[] racerOffsets;
	/**
	 * Sized to 4 in the static block, matching racerOffsets.
	 */
	static final Ship[] racers;
	static int timer;
	static int barProgress;
	static String barLabel;
	static int barMax;
	static boolean barEnabled;
	static int moveProgress;
	static Ship targetActor;
	static String hintText;
	static int missionResult;
	static int missionSet; 
	private static final byte[] missionStates;
	static boolean ending;
	static final Ship[] actorLists;


	/**
	 * Returns false while the panel is still showing. Returns true once it has closed and switched
	 * to state 8.
	 */
	private static boolean tryPurchase() {
		// The panel stays up only for an unbought slot in state 2 (flag -1 at offset 5 of the
		// slot's 10-short record) or for state 3 before bought is set. Any other case leaves for
		// state 8 and returns true.
		if (Game.shopTab != 2 || Game.businessData[Game.selectedIndex * 10 + 5] != -1) {
			if (Game.shopTab != 3 || Game.bought) {
				Game.dialogOpen = false;
				Game.endless = false;
				setState(8);
				Game.dirtyFlags = 983040;
				return true;
			}
		}
		// The band is drawn before the text so the text lands on top of it.
		drawBand(30, 100);
		font.currentPalette = 1;
		int price;
		int titleTextId;
		int priceAnchor;
		int promptTextId;
		if (Game.shopTab == 2) {
			// businessConfig holds 5 shorts per slot, and the first one times 100 is the price, so
			// 250 costs 25000.
			price = Game.businessConfig[Game.selectedIndex * 5 + 0] * 100;
			titleTextId = 185;
			drawCounter(70, 69, Game.businessData[Game.selectedIndex * 10 + 1], false);
			priceAnchor = Graphics.TOP | Graphics.RIGHT;
			promptTextId = 192;
		} else {
			price = 25000;
			titleTextId = 210;
			priceAnchor = Graphics.TOP | Graphics.HCENTER;
			promptTextId = 209;
		}
		font.drawTextById(gfx, titleTextId + Game.selectedIndex, 65, 56, Graphics.TOP | Graphics.HCENTER);
		font.drawText(gfx, intToPriceString(price), 60, 66, priceAnchor);
		// The clip is widened to the full 130 by 130 area so the black bars cover rows 0 to 15 and
		// 110 to 129.
		gfx.setClip(0, 0, 130, 130);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 130, 16);
		gfx.fillRect(0, 110, 130, 20);
		// Without enough money no purchase is possible. Any of keys 6, 13 or 1 only closes the
		// panel.
		if (Game.money < price) {
			font.drawTextById(gfx, 164, 65, 36, Graphics.TOP | Graphics.HCENTER);
			font.drawTextById(gfx, 57, 65, 84, Graphics.TOP | Graphics.HCENTER);
			if (keyStates[6] < 0 || keyStates[13] < 0 || keyStates[1] < 0) {
				Game.dialogOpen = false;
				Game.dirtyFlags = 255;
			}
			drawSoftkeys(36, -1, -1);
		} else {
			font.drawTextById(gfx, promptTextId, 65, 36, Graphics.TOP | Graphics.HCENTER);
			// stateStep is the yes/no choice here. At 0 the markers sit at 94 and 93; at 1 they
			// move to 92 and 95.
			font.drawTextById(gfx, 94 - Game.stateStep * 2, 65, 84, Graphics.HCENTER | Graphics.VCENTER);
			font.drawTextById(gfx, 93 + Game.stateStep * 2, 65, 94, Graphics.HCENTER | Graphics.VCENTER);
			// Keys 9 and 3 flip the choice between 0 and 1 and take priority over confirming in
			// the same frame.
			if (keyStates[9] < 0 || keyStates[3] < 0) {
				Game.stateStep ^= 1;
			}
			else if (keyStates[6] >= 0 && keyStates[14] >= 0) {
				if (keyStates[13] < 0) {
					Game.dialogOpen = false;
					Game.dirtyFlags = 255;
				}
			} else {
				// Choice 0 is the accept option. Choice 1 just closes the panel.
				if (Game.stateStep == 0) {
					adjustCoins(-price);
					if (Game.shopTab == 2) {
						// The slot's base offset is passed, for example 20 for slot 2.
						initSlot(Game.selectedIndex * 10);
						// The stamp is whole seconds of gameClock cut to 0..255, so it is
						// never -1 and the slot stops counting as unbought. For example, 300500 ms
						// gives 300 & 255 = 44.
						Game.businessData[Game.selectedIndex * 10 + 5] = (short)((Game.gameClock / 1000L) & 255L);
					} else {
						// With bought set, the next call on tab 3 takes the early exit to state 8.
						Game.bought = true;
					}
				} else {
					Game.dialogOpen = false;
				}
				// Set after either choice so the next frame redraws.
				Game.dirtyFlags = 255;
			}
			drawSoftkeys(36, -1, 40);
		}
		return false;
	}

	static {
		// There are seven resource paths, indexed by position.
		resourcePaths = new String[] { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };

		Game.player = null;
		businessData = new short[70];
		Game.fieldOwned = 0;
		Game.columns = 6;
		// columns must be set first because it sizes fieldData: 5 rows of 6 gives 30.
		fieldData = new short[5 * Game.columns];
		// -1 means no mission is active.
		Game.activeMission = -1;
		racerOffsets = new byte[4];
		racers = new Ship[4];
		Game.barEnabled = true;
		// One state byte per mission, 15 in all.
		missionStates = new byte[15];
		// Five actor slots.
		actorLists = new Ship[5];
	}

}
