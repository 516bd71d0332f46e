import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
	extends Canvas
	implements Runnable{

	static int[] cellIds;
	static final int SPEED_STEP = 65536 / (((GameCanvas) null).speedScale * 2);
	static int[] levelEndCrystals;
	static byte[] tileTypes;
	static byte[] tileHeights;
	static byte[] tileFlags;
	static byte[] tileShapes;
	public static int[] colors;
	static byte[] levelData;
	static short[] spriteOffsetsX;
	static short[] spriteOffsetsY;
	static short[] spriteWidths;
	static short[] spriteHeights;
	static byte[] textData;
	public static short selectedItem;
	static short[] levelOrder;
	static boolean soundEnabled = true;
	static int resultCode;
	static boolean gameCompleted = false;
	static String statusText;
	static Image[] images;
	static int[][] tileMap;
	static short[][] mapLayers;
	static short[][] mapObjects;
	static short[][] mapPaths;
	static short[][] mapTriggers;
	static byte[][] animations;
	static byte[] frameData;
	static final String[] RESOURCE_FILES = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
	static Sprite[] sprites = new Sprite[25];
	static int textOffset;
	static int menuSelection;
	static Actor player = null;
	static byte mode;
	static byte savedMode;
	static Actor targetActor;
	static Actor hoverActor;
	static int activeLevel;
	private static int neededCrystals;
	static int crystals;
	static boolean conditionFlag;
	static boolean autoBattle;
	static byte hintStage = 1;
	static int dialogPortrait = -1;
	public static int dirtyFlags;
	static short[][] missionSteps;
	static short[][] levelScripts;
	static int missionIndex = -1;
	static int stepOffset;
	static int stepType;
	static int areaX;
	static int areaY;
	static int areaWidth;
	static int areaHeight;
	static short stepParam;
	static int markerX;
	static int markerY;
	static boolean scriptedMove;
	static boolean usurpingShip;
	static boolean isUsurper;
	static int arenaId;
	static byte arenaWaveCount;
	static byte arenaWave;
	static final byte[] orderSlots = new byte[4];
	static final Actor[] orders = new Actor[4];
	static int stepTimer;
	static int barValue;
	static String barLabel;
	static int barMax;
	static boolean barVisible = true;
	static Actor activeEntity;
	static int entityCount;
	static int escortCount;
	static final Actor[] escorts = new Actor[3];
	static String dialogText;
	static int dialogPos;
	static int promptY;
	static int promptX;
	static String promptText = "";
	static String choiceTitle = "";
	static String choiceYes = "";
	static String choiceNo = "";
	static int choiceParam;
	static int promptKey;
	static int stepState;
	static int chapter;
	private static final byte[] missionProgress = new byte[15];
	static boolean isJotrene;
	static final Actor[] entityLists = new Actor[5];
	public static int cameraX3;
	public static int cameraY2;
	private static int cameraState;
	public static short[] frameIndex;
	static int viewX;
	static int viewY;
	static int originX;
	static int originY;
	private static int moveTarget = -1;
	private static int moveStep = -1;

	//Passes an event of an actor on to the escorts and checks it against the current mission step
	public static final void onActorEvent(Actor actor, int event){
		if (escortCount > 0){
			for (int n = 0; n < escortCount; n++){
				if (event == 1){
					escorts[n].handleEvent(1, actor);
					escorts[n].flags &= ~0x200100;
				}
				else if (event == 2){
					escorts[n].handleEvent(514, actor);
					escorts[n].stopMoving();
				}
				else if (event == 4 && targetActor != null && ((targetActor.flags & 0x800) == 2048 || targetActor.state[6] == 6 || targetActor.state[6] == 5)){
					escorts[n].setBehavior((byte) 3, targetActor);
				}
			}
		}
		if (missionIndex < 0){
			return;
		}
		if (escortCount > 0 && actor.stats[0] <= 0){
			for (int n = 0; n < escortCount; n++){
				if (actor == escorts[n] && (actor.flags & 0x800) != 0){
					abortMission();
					return;
				}
			}
		}
		// An actor carrying 0x1000 (set by spawn command 3) dying ends the mission.
		if ((actor.flags & 0x1000) == 4096 && actor.stats[0] <= 0){
			abortMission();
			return;
		}
		if (isUsurper && (actor.state[6] == 2 || actor.state[6] == 3) && actor.stats[0] <= 0){
			abortMission();
			return;
		}
		// Only a step in state 0 reacts to actor events.
		if (stepState != 0){
			return;
		}
		short[] steps = missionSteps[missionIndex];
		int step = stepOffset + 1;
		if (actor == player){
			if (usurpingShip && event == 7){
				abortMission();
				return;
			}
			switch (event){
			case 1:
				if (stepType == 32 && (actor.flags & 0x800) != 0){
					activeEntity = null;
					skipStep();
					return;
				}
				break;
			case 2:
				// Area width and height are in tiles and are shifted into the same 1/256 units as
				// positions.
				if (stepType == 4 && (actor.flags & 0x4000) != 0 && actor.isInside(areaX, areaY, areaX + (areaWidth << 8), areaY + (areaHeight << 8))){
					barValue = 7000;
					barMax = 7000;
					barLabel = getString(66);
					actor.flags |= 4;
					dirtyFlags |= 0x20;
				}
				break;
			default:
				break;
			}
		}
		if ((actor.flags & 0x800) == 0){
			return;
		}
		if (usurpingShip){
			if (event == 7){
				for (int n = 0; n < orders.length; n++){
					if (orders[n] == actor){
						orders[n] = null;
						orderSlots[n] = -1;
						updateOrders();
					}
				}
			}
			return;
		}
		switch (stepType){
		case 1:
		case 2:
			if (actor.stats[0] <= 0){
				if (actor == activeEntity){
					activeEntity = null;
				}
				short options = steps[step + 1];
				// && binds tighter than ||. Bit 1 aborts when conditionFlag is set, bit 0 when it
				// is clear, and bit 4 when the player is not in state 3 or inactive.
				if ((options & 2) == 2 && conditionFlag || (options & 1) == 1 && !conditionFlag
						|| (options & 0x10) == 16 && (player.state[0] != 3 || (player.flags & 0x800) == 0)){
					abortMission();
					return;
				}
			}
			break;
		case 4:
		case 32:
		case 40:
		case 48:
			if ((actor.flags & 3) == 3 && actor.stats[0] <= 0){
				if (actor == activeEntity){
					activeEntity = null;
				}
				abortMission();
			}
			break;
		case 8:
			if (actor.state[0] == 5 && actor.stats[0] <= 0 && (steps[step + 1] & 2) == 2){
				abortMission();
				return;
			}
			break;
		default:
			break;
		}
	}

	private static final void startMission(){
		stepOffset = 0;
		stepState = 0;
		stepTimer = 0;
		entityCount = 0;
		stepType = missionSteps[missionIndex][1];
		int slot = missionIndex + chapter * 30;
		int byteIndex = slot / 4;
		if (slot == 1){
			hintStage = 1;
		}
		//Two bits per mission, four missions per byte
		missionProgress[byteIndex] &= ~(3 << slot % 4 * 2);
		missionProgress[byteIndex] |= 3 << slot % 4 * 2;
		markerX = -130;
		markerY = -130;
	}

	//Runs the commands of one level script; each command starts with its length
	private static final void loadEvents(int scriptIndex){
		short[] script = levelScripts[scriptIndex];
		Actor lastAdded = null;
		int groupStart = 0;
		int groupEnd = 0;
		int orderType = 0;
		short length;
		// Each command starts with a length word that counts the opcode and its arguments but not
		// itself. For example, length 3 at pos 0 puts the opcode at 1, arguments at 2 and 3, and
		// the next command at 4.
		for (int pos = 0; pos < script.length; pos += length){
			length = script[pos];
			pos++;
			switch (script[pos]){
			case 0:{
				// Tile origins carry 8 fraction bits, so they are shifted down before half of the
				// per-tile values is added.
				int spawnX = (tileX(script[pos + 3], script[pos + 2]) >> 8) + tileSpriteId(script[pos + 3], script[pos + 2]) / 2;
				int spawnY = (tileY(script[pos + 3], script[pos + 2]) >> 8) + tileFlagBits(script[pos + 3], script[pos + 2]) / 2;
				lastAdded = obtainEntity(3);
				short spriteIndex = frameIndex[script[pos + 1] * 3];
				short frame = frameIndex[script[pos + 1] * 3 + 1];
				lastAdded.spawn((byte) 5, spawnX, spawnY, sprites[spriteIndex], frame, (byte) 1, 0x803, 0xce4, 500, 40, -1);
				lastAdded.setFragment(script[pos + 4]);
				if (script[pos + 1] == 0){
					lastAdded.flags |= 0x20;
				}
				lastAdded.state[8] = (byte) script[pos + 5];
				if (script[pos + 6] == 1){
					lastAdded.flags |= 4;
				}
				else if (script[pos + 6] == 2){
					lastAdded.flags |= 0x4000;
					lastAdded.stats[1] = 35;
					lastAdded.stats[0] = 35;
				}
				else if (script[pos + 6] == 3){
					lastAdded.stats[1] = 400;
					lastAdded.stats[0] = 400;
					lastAdded.flags |= 0x10000;
				}
				else if (script[pos + 6] == 4){
					lastAdded.flags |= 0x8000;
				}
				else if (script[pos + 6] == 5){
					lastAdded.stats[1] = 32000;
					lastAdded.stats[0] = 32000;
					lastAdded.flags |= 4;
				}
				lastAdded.state[14] = (byte) script[pos + 1];
				lastAdded.flags |= 0x100000;
				collideActors(lastAdded);
				break;
			}
			case 1:{
				short spriteIndex = frameIndex[script[pos + 1] * 3];
				short frame = frameIndex[script[pos + 1] * 3 + 1];
				lastAdded = obtainEntity(3);
				lastAdded.spawn((byte) 6, -1, -1, sprites[spriteIndex], frame, (byte) 1, 0x803, 0xce4, 0x01f4, 40, script[pos + 5]);
				if (script[pos + 1] == 0){
					lastAdded.flags |= 0x20;
				}
				lastAdded.state[6] = (byte) script[pos + 6];
				short col = script[pos + 3];
				short row = script[pos + 2];
				int tile = -1;
				// Shift binds tighter than XOR, so this is (v >> 2) ^ 2; for example, 4 gives 1 ^
				// 2 = 3.
				int dir = script[pos + 4] >> 2 ^ 2;
				int ridge = 0;
				int spacing = 0;
				if (col >= 0 && row >= 0){
					// The map holds seven entries per row; entry 2 is the tile word whose
					// direction bits are tested below.
					tile = tileMap[col][row * 7 + 2];
					lastAdded.setFragment(script[pos + 4]);
					lastAdded.placeOnTile(col, row, dir);
				}
				else{
					lastAdded.setFragment(script[pos + 4]);
					lastAdded.setTileCoordinates(col, row);
				}
				lastAdded.refresh();
				lastAdded.state[15] = lastAdded.state[1];
				lastAdded.alignToTile(col, row, dir);
				// Parsed as (256 - dir * 16) << 8; for example, direction 4 gives 192 << 8 =
				// 49152.
				lastAdded.angle = 256 - lastAdded.state[1] * 16 << 8;

				//Handle setting up to function in the formation of groups when combat arena
				if (usurpingShip){
					// Formation: each member sits (entityCount + 2) times twice its longer side
					// ahead along its heading, and odd members are moved 1.5 times its shorter
					// side across.
					int closestSide = Math.min(lastAdded.stats[4], lastAdded.stats[5]);
					int farthestSide = Math.max(lastAdded.stats[4], lastAdded.stats[5]);
					int space = farthestSide << 1;
					int dx = Actor.DIR_VELOCITIES[lastAdded.state[1] * 2] > 0 ? 1 : Actor.DIR_VELOCITIES[lastAdded.state[1] * 2] == 0 ? 0 : -1;
					int dy = Actor.DIR_VELOCITIES[lastAdded.state[1] * 2 + 1] > 0 ? 1 : Actor.DIR_VELOCITIES[lastAdded.state[1] * 2 + 1] == 0 ? 0 : -1;
					lastAdded.x += dx * (entityCount + 2) * space;
					lastAdded.y += dy * (entityCount + 2) * space;
					if ((entityCount & 1) != 0){
						lastAdded.x += dy * (closestSide * 3) / 2;
						lastAdded.y += dx * (closestSide * 3) / 2;
					}
					// Member 0 gains 10% on stats[6] and stats[7], member 1 keeps them, and member
					// 2 loses 10%; for example, 200 becomes 220, 200 and 180.
					lastAdded.stats[6] += (1 - entityCount) * (lastAdded.stats[6] / 10);
					lastAdded.stats[7] -= (entityCount - 1) * (lastAdded.stats[7] / 10);
					// orders has four slots, so an arena script may add at most four active actors
					// after entityCount was reset.
					orders[entityCount] = lastAdded;
				}

				//Push the actor towards the neighbouring tile until it no longer overlaps another one
				else if (tile != -1 && (tile & (2 << dir * 2)) != 0){
					short neighbour = Actor.getTileXAt(col, row, dir);
					// The column is in the high byte and cast to signed, so a high byte of 0xFF
					// reads as -1 and means no neighbour.
					byte nextCol = (byte) (neighbour >>> 8);
					short nextRow = (short) (neighbour & 0xff);
					int dx;
					int dy;
					int colI;
					if (nextRow >= 0 && nextCol >= 0){
						dx = Actor.edgeX(nextCol, nextRow, dir, 0) - lastAdded.x;
						dy = Actor.edgeY(nextCol, nextRow, dir, 0) - lastAdded.y;
						colI = 0;
					}
					else{
						dx = 0;
						dy = 0;
						colI = 5;
					}
					int dirty;
					// The push adds dx * colI / 5 on every pass, so the shifts accumulate. With no
					// neighbour, colI starts at 5 and only one overlap check runs.
					do{
						lastAdded.x += dx * colI / 5;
						lastAdded.y += dy * colI / 5;
						dirty = 0;
						// Only actors in list 3 are checked for overlap.
						for (Actor compare = entityLists[3]; compare != null; compare = compare.next){
							if (compare != lastAdded && compare.overlaps(lastAdded)){
								dirty = 1;
								break;
							}
						}
					} while (++colI <= 5 && dirty != 0);
				}
				lastAdded.state[8] = (byte) script[pos + 5];
				lastAdded.state[14] = (byte) script[pos + 1];
				collideActors(lastAdded);
				break;
			}
			case 2:
			case 3:{
				int spawnX = (tileX(script[pos + 4], script[pos + 3]) >> 8) + tileSpriteId(script[pos + 4], script[pos + 3]) / 2;
				int spawnY = (tileY(script[pos + 4], script[pos + 3]) >> 8) + tileFlagBits(script[pos + 4], script[pos + 3]) / 2;
				lastAdded = obtainEntity(2);
				if (script[pos] == 2){
					lastAdded.spawn((byte) 8, spawnX, spawnY, sprites[script[pos + 1]], script[pos + 2], (byte) 1,
							0x801, cellIds[0], 0x55, 35, script[pos + 7]);
				}
				else{
					lastAdded.spawn((byte) 8, spawnX, spawnY, sprites[script[pos + 1]], script[pos + 2], (byte) 1,
							0x1801, cellIds[0], 0x55, 35, script[pos + 7]);
				}
				lastAdded.state[3] = (byte) script[pos + 5];
				if (lastAdded.state[2] >= 0){
					lastAdded.startPath();
				}
				if (lastAdded.state[3] > 0){
					lastAdded.state[8] = (byte) (lastAdded.state[3] - 1);
				}
				lastAdded.setBehavior((byte) script[pos + 6], player);

				if (script[pos + 6] == 2){
					lastAdded.flags &= ~0x800;
					if (!isUsurper){
						lastAdded.stats[7] = 1792;
					}
				}
				break;
			}
			case 4:{
				int spawnX = (tileX(script[pos + 4], script[pos + 3]) >> 8) + tileSpriteId(script[pos + 4], script[pos + 3]) / 2;
				int spawnY = (tileY(script[pos + 4], script[pos + 3]) >> 8) + tileFlagBits(script[pos + 4], script[pos + 3]) / 2;
				lastAdded = obtainEntity(0);
				lastAdded.spawnItem((byte) 2, spawnX, spawnY, sprites[script[pos + 1]], script[pos + 2], (byte) 0, 0x800);
				lastAdded.stats[9] = script[pos + 5];
				// A type-6 item whose required count is already met by the crystals held is set to
				// 100.
				if (lastAdded.state[12] == 6 && crystals >= lastAdded.stats[9]){
					lastAdded.stats[9] = 100;
				}
				break;
			}
			case 5:
				for (lastAdded = entityLists[2]; lastAdded != null; lastAdded = lastAdded.next){
					if ((lastAdded.flags & 0x800) != 0 && lastAdded.id == script[pos + 1]){
						activeEntity = lastAdded;
						break;
					}
				}
				if (lastAdded == null){
					for (lastAdded = entityLists[3]; lastAdded != null; lastAdded = lastAdded.next){
						if ((lastAdded.flags & 0x800) != 0 && lastAdded.id == script[pos + 1]){
							activeEntity = lastAdded;
							break;
						}
					}
				}
				if (lastAdded != null){
					lastAdded.state[2] = (byte) script[pos + 2];
					if (lastAdded.state[0] == 5){
						lastAdded.state[0] = 6;
					}
					lastAdded.state[16] = 0;
				}
				// continue skips the id numbering at the end of the loop, so an actor that is only
				// looked up keeps the id it already had.
				continue;
			case 6:
			case 7:{
				int done = 0;
				for (int list = 0; list < 4 && done == 0; list++){
					lastAdded = entityLists[list];
					while (lastAdded != null){
						if ((lastAdded.flags & 0x800) == 0 || lastAdded.id != script[pos + 1]){
							lastAdded = lastAdded.next;
							continue;
						}
						// Command 7 clears only 0x1000; command 6 also clears 0x800, which
						// deactivates the actor for every later id lookup.
						if (script[pos] == 7){
							lastAdded.flags &= ~0x1000;
						}
						else{
							lastAdded.flags &= ~0x1800;
						}
						done = 1;
						break;
					}
				}
				continue;
			}
			case 8:
				cameraX3 = script[pos + 1];
				break;
			case 9:
				cameraY2 = script[pos + 1];
				break;
			case 10:
				cameraState = script[pos + 1];
				break;
			case 11:
				activeLevel = script[pos + 1];
				// levelEndCrystals is indexed from level 1; level 0 needs no crystals.
				if (activeLevel > 0){
					neededCrystals = levelEndCrystals[activeLevel - 1];
				}
				else{
					neededCrystals = 0;
				}
				dirtyFlags |= 0x10;
				break;
			case 12:
				isJotrene = script[pos + 1] == 1;
				break;
			default:
				break;
			}
			// Every active actor created here gets the next sequential id; mission steps use these
			// ids in findActor.
			if (lastAdded != null && (lastAdded.flags & 0x800) != 0){
				lastAdded.id = entityCount++;
			}
		}
	}

	//Finds an active actor with the given id in a list; a negative type matches every type
	public static final Actor findActor(int list, int type, int id){
		for (Actor actor = entityLists[list]; actor != null; actor = actor.next){
			if ((type < 0 || actor.state[0] == type) && (actor.flags & 0x800) == 2048 && actor.id == id){
				return actor;
			}
		}
		return null;
	}

	private static void skipStep(){
		nextStep();
		if ((stepType & 7) != 0){
			playSound(11);
		}
	}

	//Moves on to the next step of the current mission and sets it up
	private static final void nextStep(){
		if (missionIndex < 0){
			return;
		}
		// Each step record is [length, type, params...]; the stored length excludes itself, so
		// adding it plus one lands on the next record's length word.
		stepOffset += missionSteps[missionIndex][stepOffset] + 1;
		// step indexes the type word of the current record; its parameters follow at step + 1,
		// step + 2 and so on.
		int step = stepOffset + 1;
		if (usurpingShip && (arenaWave > arenaWaveCount || arenaWave == 127)){
			resultCode = 0;
			abortMission();
			return;
		}
		// Running past the last record completes the mission, so a mission ends without any
		// explicit end step.
		if (step > missionSteps[missionIndex].length){
			if (usurpingShip){
				player.setAction(0);
			}
			completeMission();
			return;
		}
		short[] steps = missionSteps[missionIndex];
		int previousType = stepType;
		stepType = steps[step];
		if (step + 1 < missionSteps[missionIndex].length){
			stepParam = steps[step + 1];
		}
		else{
			stepParam = 0;
		}
		switch (stepType){
		case 1:
			activeEntity = findActor(2, -1, steps[step + 2]);
			focusActiveEntity();
			break;
		case 2:
		case 24:
			activeEntity = null;
			areaX = -65535;
			areaY = -65535;
			break;
		case 3:
			activeEntity = findActor(3, -1, steps[step + 2]);
			if (activeEntity == null){
				// Instant steps call nextStep recursively, so a run of such steps nests one call
				// per step, and each level sets the dirty flag on the way out.
				nextStep();
				break;
			}
			activeEntity.flags |= 4;
			focusActiveEntity();
			break;
		case 4:
			setArea(steps[step + 3], steps[step + 2]);
			if (activeEntity == null || activeEntity.state[0] != 3){
				for (Actor actor = entityLists[3]; actor != null; actor = actor.next){
					if ((actor.flags & 0x800) == 2048 && (actor.flags & 0x4000) != 0){
						activeEntity = actor;
						break;
					}
				}
			}
			barValue = activeEntity.stats[0];
			barMax = activeEntity.stats[1];
			barLabel = getString(72);
			break;
		case 8:
			setArea(steps[step + 3], steps[step + 2]);
			activeEntity = null;
			break;
		case 16:
			activeEntity = findActor(0, 2, steps[step + 2]);
			focusActiveEntity();
			break;
		case 32:
			activeEntity = findActor(3, -1, steps[step + 1]);
			if (activeEntity == null){
				abortMission();
				return;
			}
			focusActiveEntity();
			break;
		case 40:
			setArea(steps[step + 3], steps[step + 2]);
			activeEntity = null;
			break;
		case 48:
			if (activeEntity == null){
				activeEntity = findActor(3, -1, steps[step + 2]);
			}
			barValue = 1500;
			barMax = barValue * 2;
			barLabel = getString(70);
			break;
		case 56:
			if (stepTimer <= 0){
				stepTimer = 0;
				barMax = 0;
			}
			// Step parameters are seconds and the timer counts milliseconds, so 30 adds 30000;
			// timers of consecutive steps add up.
			stepTimer += steps[step + 1] * 1000;
			// The bar total only grows along with the timer while a preceding step has set
			// barValue to -1.
			if (barValue < 0){
				barMax += steps[step + 1] * 1000;
				barLabel = getString(steps[step + 2]);
			}
			nextStep();
			break;
		case 64:
			stepTimer = 0;
			barValue = -1;
			nextStep();
			break;
		case 72:
			stepTimer = steps[step + 1] * 1000;
			barValue = -1;
			barLabel = "";
			barMax = 0;
			barVisible = false;
			break;
		case 80:
			arenaId = steps[step + 2];
			arenaWaveCount = 0;
			arenaWave = -1;
			prepareArena();
			// Missions 20 to 29 of each block of 30 take the auto-battle path and return early,
			// skipping resetEntities, the screen change and the dirty flag below.
			if (missionIndex % 30 >= 20){
				autoBattle = true;
				textOffset = 0;
				return;
			}
			resetEntities();
			usurpingShip = true;
			savedMode = mode;
			setScreen(6);
			return;
		case 88:
			stepTimer = 4000;
			arenaWave = -1;
			break;
		case 96:
			// Dialogue that directly follows another dialogue or choice step gets text offset 8
			// instead of 0.
			if (previousType != 96 && previousType != 144){
				textOffset = 0;
			}
			else{
				textOffset = 8;
			}
			dialogText = getString(steps[step + 1]);
			dialogPos = 0;
			if (!isUsurper){
				dialogPortrait = steps[step + 2];
				break;
			}
			dialogPortrait = 1;
			break;
		case 112:
			moveTarget = steps[step + 1];
			moveStep = -1;
			findPath();
			scriptedMove = true;
			player.setAction(0);
			player.flags &= ~0x1c0;
			player.refresh();
			break;
		case 128:
			promptX = steps[step + 1];
			promptY = steps[step + 2];
			promptKey = steps[step + 4];
			// Keys below 10 are shown as their digit; any larger key is shown as '#'.
			if (promptKey < 10){
				promptText = new StringBuffer().append(getString(steps[step + 3])).append("\n'").append(promptKey).append("'").toString();
			}
			else{
				promptText = new StringBuffer().append(getString(steps[step + 3])).append("\n'#'").toString();
			}
			nextStep();
			break;
		case 144:
			if (previousType != 96 && previousType != 144){
				textOffset = 0;
			}
			else{
				textOffset = 8;
			}
			choiceTitle = getString(steps[step + 1]);
			choiceYes = getString(steps[step + 2]);
			choiceNo = getString(steps[step + 3]);
			choiceParam = steps[step + 4];
			dialogPortrait = steps[step + 5];
			break;
		case 160:
			player.flags = 2;
			hoverActor = null;
			targetActor = null;
			dirtyFlags = 255;
			originX = tileX(steps[step + 3], steps[step + 2]);
			originY = tileY(steps[step + 3], steps[step + 2]);
			// 33280 and 26624 are 130 and 104 shifted left by 8, since positions carry 8 fraction
			// bits.
			player.x = originX + 33280;
			player.y = originY + 26624;
			viewX = (originX + player.x >> 8) / 2;
			viewY = (originY + player.y >> 8) / 2;
			centerView();
			viewX = originX >> 8;
			viewY = originY >> 8;
			// Centre of the target tile: half of the per-tile values is shifted back into 1/256
			// units before being added.
			player.x = tileX(steps[step + 5], steps[step + 4]) + (tileSpriteId(steps[step + 5], steps[step + 4]) / 2 << 8);
			player.y = tileY(steps[step + 5], steps[step + 4]) + (tileFlagBits(steps[step + 5], steps[step + 4]) / 2 << 8);
			isUsurper = true;
			spawnEffect(50, 37, 30, 30, 5, 2, 3000, 500);
			nextStep();
			break;
		case 168:
			stepTimer = steps[step + 1] * 1000;
			barMax = stepTimer;
			barValue = -1;
			barLabel = getString(74);
			break;
		case 176:
			loadEvents(steps[step + 1]);
			nextStep();
			break;
		case 184:
			// The amount passed is capped at the current crystal count, so 3 steps with 2000
			// crystals passes -2000, not -3000.
			addCrystals(-Math.min(steps[step + 1] * 1000, crystals));
			updateHud(true);
			nextStep();
			break;
		case 192:
			gameCompleted = true;
			nextStep();
			return;
		default:
			break;
		}
		dirtyFlags |= 0x20;
	}
}
