/*
 * Runs level scripts that spawn actors and advances the steps of the active mission.
 * runSpawnScript reads a flat array of commands, each a length word followed by an opcode and its
 * arguments, and either creates and places an actor or sets a spawn limit, the wanted level or the
 * ending flag. stepScript moves scriptPos through eventTables[activeMission] and sets up the new
 * step's target, timer, progress bar, hint, question or scene. Steps that need no waiting call
 * stepScript again at once, and opcode 176 hands off to runSpawnScript. The two methods share
 * targetActor, nextActorId, the bar and timer fields, and dirtyFlags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game
	extends Canvas
	implements Runnable{

	static int[] soldierSpeeds;
	static final int STEP_SIZE = 65536 / (speedDivisor * 2);
	static int[] wantedThresholds;
	static byte[] rankWeights;
	static byte[] aggressionChances;
	static byte[] elitePercents;
	static byte[] eliteDelays;
	public static int[] despawnDistances;
	static byte[] tileData2;
	static short[] animData2;
	static short[] reloadTimes;
	static short[] hitBoxes;
	static short[] animFlags;
	static byte[] cashThresholds;
	public static short textCount;
	static short[] textOffsets;
	static boolean firstRun = true;
	static int stateStep;
	static boolean gameCompleted = false;
	static String statusText;
	static Image[] selectImages;
	static int[][] cellMaps;
	static short[][] entryPoints;
	static short[][] pathEdges;
	static short[][] spawnPoints;
	static short[][] shortTables;
	static byte[][] roomTiles;
	static byte[] levelConfig;
	static final String[] resourcePaths = {"/d", "/i", "/j", "/k", "/l", "/m", "/p"};
	/**
	 * Shared sprite animations; script commands index this directly or through spawnTable.
	 */
	static Animation[] sprites = new Animation[25];
	static int moveCount;
	static int directionHintCount;
	static Ship player = null;
	static byte levelId;
	static byte currentChapter;
	static Ship trackedShip;
	static Ship followedShip;
	static int wantedLevel;
	private static int wantedPoints;
	static int money;
	static boolean inCutscene;
	static boolean dialogOpen;
	static byte controlMode = 1;
	static int musicId = -1;
	public static int dirtyFlags;
	static short[][] eventTables;
	static short[][] eventScripts;
	static int activeMission = -1;
	static int scriptPos;
	static int scriptOpcode;
	static int targetAreaX;
	static int targetAreaY;
	static int targetAreaWidth;
	static int targetAreaHeight;
	static short requirementFlags;
	static int prevTargetX;
	static int prevTargetY;
	static boolean scenePlaying;
	static boolean raceMode;
	static boolean sniperView;
	static int raceRoute;
	static byte routeOffset;
	static byte leaderOffset;
	/**
	 * Per-racer route offsets, one slot per entry of racers.
	 */
	static final byte[] racerOffsets = new byte[4];
	static final Ship[] racers = new Ship[4];
	static int timer;
	static int barProgress;
	static String barLabel;
	static int barMax;
	static boolean barEnabled = true;
	static Ship targetActor;
	static int nextActorId;
	static int escortCount;
	static final Ship[] escorts = new Ship[3];
	static String hintText;
	static int hintLine;
	static int bubbleCol;
	static int bubbleRow;
	static String bubbleText = "";
	static String questionText = "";
	static String answerFirst = "";
	static String answerSecond = "";
	static int answerScript;
	static int hintCount;
	static int missionResult;
	static int missionSet;
	private static final byte[] missionStates = new byte[15];
	static boolean ending;
	/**
	 * Linked lists of actors chained through next; the shown code fills list 0 with items, list 2
	 * with commands 2 and 3 actors and list 3 with commands 0 and 1 actors.
	 */
	static final Ship[] actorLists = new Ship[5];
	public static int maxSoldiers;
	public static int maxVehicles;
	private static int elitePercent;
	public static short[] spawnTable;
	static int cameraBaseX;
	static int cameraBaseY;
	static int cameraFixedX;
	static int cameraFixedY;
	private static int sceneIndex = -1;
	private static int scenePos = -1;

	//Runs the commands of one level script; each command starts with its length
	private static final void runSpawnScript(int scriptIndex){
		short[] script = eventScripts[scriptIndex];
		Ship lastAdded = null;
		short length;
		// The length word does not count itself, so pos ends on the opcode after pos++ and the
		// loop update then adds the remaining length to reach the next length word.
		for (int pos = 0; pos < script.length; pos += length){
			length = script[pos];
			pos++;
			switch (script[pos]){
			case 0:{
				// Tile points carry 8 fractional bits, so >> 8 turns them into whole units before
				// half the tile size is added, putting the spawn at the tile's centre.
				int spawnX = (getTilePointX(script[pos + 3], script[pos + 2]) >> 8) + getTileWidth(script[pos + 3], script[pos + 2]) / 2;
				int spawnY = (getTilePointY(script[pos + 3], script[pos + 2]) >> 8) + getTileHeight(script[pos + 3], script[pos + 2]) / 2;
				lastAdded = allocActor(3);
				// spawnTable holds three shorts per spawn type: sprite index, then frame.
				short spriteIndex = spawnTable[script[pos + 1] * 3];
				short frame = spawnTable[script[pos + 1] * 3 + 1];
				lastAdded.spawn((byte) 5, spawnX, spawnY, sprites[spriteIndex], frame, (byte) 1, 0x803, 0xce4, 500, 40, -1);
				lastAdded.setFragment(script[pos + 4]);
				if (script[pos + 1] == 0){
					lastAdded.flags |= 0x20;
				}
				// Each value of argument 6 gives one preset; variants 2, 3 and 5 set stats[0] and
				// stats[1] equal, for example 400 and 400 for variant 3.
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
				removeOverlappingVehicles(lastAdded);
				break;
			}
			case 1:{
				short spriteIndex = spawnTable[script[pos + 1] * 3];
				short frame = spawnTable[script[pos + 1] * 3 + 1];
				lastAdded = allocActor(3);
				lastAdded.spawn((byte) 6, -1, -1, sprites[spriteIndex], frame, (byte) 1, 0x803, 0xce4, 0x01f4, 40, script[pos + 5]);
				if (script[pos + 1] == 0){
					lastAdded.flags |= 0x20;
				}
				lastAdded.state[6] = (byte) script[pos + 6];
				short col = script[pos + 3];
				short row = script[pos + 2];
				int tile = -1;
				// Shift binds tighter than XOR, so this is (arg >> 2) ^ 2; an argument of 4 gives
				// 1 ^ 2 = 3.
				int dir = script[pos + 4] >> 2 ^ 2;
				if (col >= 0 && row >= 0){
					// cellMaps stores seven values per row, and the third one is the tile word
					// whose bits are tested against the direction below.
					tile = cellMaps[col][row * 7 + 2];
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
				// Subtraction binds before the shift, so heading 4 gives (256 - 64) << 8 = 49152.
				lastAdded.angle = 256 - lastAdded.state[1] * 16 << 8;

				//In race mode the actors are lined up in formation
				if (raceMode){
					// Formation: each member sits (nextActorId + 2) times twice its longer side
					// ahead along its heading, and odd members are moved 1.5 times its shorter
					// side across.
					int shorterSide = Math.min(lastAdded.stats[4], lastAdded.stats[5]);
					int longerSide = Math.max(lastAdded.stats[4], lastAdded.stats[5]);
					// Example: longer side 20, shorter 10, nextActorId 1 places the actor 3 * 40 =
					// 120 units along its heading and, being odd, 15 units across.
					int spacing = longerSide << 1;
					// dx and dy keep only the sign of the heading's velocity, so the offsets move
					// in whole steps along each axis.
					int dx = Ship.DIR_VELOCITIES[lastAdded.state[1] * 2] > 0 ? 1 : Ship.DIR_VELOCITIES[lastAdded.state[1] * 2] == 0 ? 0 : -1;
					int dy = Ship.DIR_VELOCITIES[lastAdded.state[1] * 2 + 1] > 0 ? 1 : Ship.DIR_VELOCITIES[lastAdded.state[1] * 2 + 1] == 0 ? 0 : -1;
					lastAdded.x += dx * (nextActorId + 2) * spacing;
					lastAdded.y += dy * (nextActorId + 2) * spacing;
					if ((nextActorId & 1) != 0){
						lastAdded.x += dy * (shorterSide * 3) / 2;
						lastAdded.y += dx * (shorterSide * 3) / 2;
					}
					// Member 0 gains a tenth in stats[6] and stats[7], member 1 keeps both, member
					// 2 loses a tenth in both.
					lastAdded.stats[6] += (1 - nextActorId) * (lastAdded.stats[6] / 10);
					lastAdded.stats[7] -= (nextActorId - 1) * (lastAdded.stats[7] / 10);
					// racers has four slots, so a race script may add at most four active actors
					// after nextActorId was reset.
					racers[nextActorId] = lastAdded;
				}

				//Push the actor towards the neighbouring tile until it no longer overlaps another one
				else if (tile != -1 && (tile & (2 << dir * 2)) != 0){
					// The result packs the neighbour column in the high byte and the row in the
					// low byte.
					short neighbour = Ship.getTileXAt(col, row, dir);
					byte nextCol = (byte) (neighbour >>> 8);
					short nextRow = (short) (neighbour & 0xff);
					int dx;
					int dy;
					int step;
					if (nextRow >= 0 && nextCol >= 0){
						dx = Ship.edgeX(nextCol, nextRow, dir, 0) - lastAdded.x;
						dy = Ship.edgeY(nextCol, nextRow, dir, 0) - lastAdded.y;
						step = 0;
					}
					else{
						dx = 0;
						dy = 0;
						step = 5;
					}
					int blocked;
					// The push adds dx * step / 5 on every pass, so the shifts accumulate. With no
					// neighbour, step starts at 5 and only one overlap check runs.
					do{
						lastAdded.x += dx * step / 5;
						lastAdded.y += dy * step / 5;
						blocked = 0;
						for (Ship other = actorLists[3]; other != null; other = other.next){
							if (other != lastAdded && other.overlaps(lastAdded)){
								blocked = 1;
								break;
							}
						}
					} while (++step <= 5 && blocked != 0);
				}
				lastAdded.state[8] = (byte) script[pos + 5];
				lastAdded.state[14] = (byte) script[pos + 1];
				removeOverlappingVehicles(lastAdded);
				break;
			}
			case 2:
			case 3:{
				int spawnX = (getTilePointX(script[pos + 4], script[pos + 3]) >> 8) + getTileWidth(script[pos + 4], script[pos + 3]) / 2;
				int spawnY = (getTilePointY(script[pos + 4], script[pos + 3]) >> 8) + getTileHeight(script[pos + 4], script[pos + 3]) / 2;
				lastAdded = allocActor(2);
				// Opcode 3 spawns the same actor as opcode 2 but with 0x1000 also set in its
				// flags.
				if (script[pos] == 2){
					lastAdded.spawn((byte) 8, spawnX, spawnY, sprites[script[pos + 1]], script[pos + 2], (byte) 1,
							0x801, soldierSpeeds[0], 0x55, 35, script[pos + 7]);
				}
				else{
					lastAdded.spawn((byte) 8, spawnX, spawnY, sprites[script[pos + 1]], script[pos + 2], (byte) 1,
							0x1801, soldierSpeeds[0], 0x55, 35, script[pos + 7]);
				}
				lastAdded.state[3] = (byte) script[pos + 5];
				if (lastAdded.state[2] >= 0){
					lastAdded.startPath();
				}
				// A positive state[3] also seeds state[8] one below it, so 4 gives 3.
				if (lastAdded.state[3] > 0){
					lastAdded.state[8] = (byte) (lastAdded.state[3] - 1);
				}
				lastAdded.setBehavior((byte) script[pos + 6], player);

				if (script[pos + 6] == 2){
					// Clearing 0x800 makes findActor and the id assignment below skip this actor.
					lastAdded.flags &= ~0x800;
					if (!sniperView){
						lastAdded.stats[7] = 1792;
					}
				}
				break;
			}
			case 4:{
				int spawnX = (getTilePointX(script[pos + 4], script[pos + 3]) >> 8) + getTileWidth(script[pos + 4], script[pos + 3]) / 2;
				int spawnY = (getTilePointY(script[pos + 4], script[pos + 3]) >> 8) + getTileHeight(script[pos + 4], script[pos + 3]) / 2;
				lastAdded = allocActor(0);
				// Items go to list 0 and carry their required count in stats[9].
				lastAdded.spawnItem((byte) 2, spawnX, spawnY, sprites[script[pos + 1]], script[pos + 2], (byte) 0, 0x800);
				lastAdded.stats[9] = script[pos + 5];
				// A type-6 item whose required count is already met by money is set to
				// 100.
				if (lastAdded.state[12] == 6 && money >= lastAdded.stats[9]){
					lastAdded.stats[9] = 100;
				}
				break;
			}
			case 5:
				// Looks in list 2 first and falls back to list 3; a match becomes targetActor and
				// gets the new value in state[2].
				for (lastAdded = actorLists[2]; lastAdded != null; lastAdded = lastAdded.next){
					if ((lastAdded.flags & 0x800) != 0 && lastAdded.id == script[pos + 1]){
						targetActor = lastAdded;
						break;
					}
				}
				if (lastAdded == null){
					for (lastAdded = actorLists[3]; lastAdded != null; lastAdded = lastAdded.next){
						if ((lastAdded.flags & 0x800) != 0 && lastAdded.id == script[pos + 1]){
							targetActor = lastAdded;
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
				// continue still runs the loop update, but skips the id assignment at the end, so
				// the found actor keeps its id.
				continue;
			case 6:
			case 7:{
				int found = 0;
				// Searches lists 0 to 3 and stops at the first active actor with the id.
				for (int list = 0; list < 4 && found == 0; list++){
					lastAdded = actorLists[list];
					while (lastAdded != null){
						if ((lastAdded.flags & 0x800) == 0 || lastAdded.id != script[pos + 1]){
							lastAdded = lastAdded.next;
							continue;
						}
						// Opcode 7 clears only 0x1000; opcode 6 also clears 0x800, which takes the
						// actor out of findActor's matches.
						if (script[pos] == 7){
							lastAdded.flags &= ~0x1000;
						}
						else{
							lastAdded.flags &= ~0x1800;
						}
						found = 1;
						break;
					}
				}
				continue;
			}
			case 8:
				// Opcodes 8 to 10 only store limits read elsewhere; they spawn nothing.
				maxSoldiers = script[pos + 1];
				break;
			case 9:
				maxVehicles = script[pos + 1];
				break;
			case 10:
				elitePercent = script[pos + 1];
				break;
			case 11:
				wantedLevel = script[pos + 1];
				// wantedThresholds is indexed from wanted level 1; level 0 sets no wanted points.
				if (wantedLevel > 0){
					wantedPoints = wantedThresholds[wantedLevel - 1];
				}
				else{
					wantedPoints = 0;
				}
				// Bit 0x10 of dirtyFlags marks the wanted level as changed.
				dirtyFlags |= 0x10;
				break;
			case 12:
				ending = script[pos + 1] == 1;
				break;
			default:
				break;
			}
			// Ids are handed out in creation order from nextActorId, which the race formation
			// above also uses as the member index.
			if (lastAdded != null && (lastAdded.flags & 0x800) != 0){
				lastAdded.id = nextActorId++;
			}
		}
	}

	//Finds an active actor with the given id in a list; a negative type matches every type
	public static final Ship findActor(int list, int type, int id){
		for (Ship actor = actorLists[list]; actor != null; actor = actor.next){
			if ((type < 0 || actor.state[0] == type) && (actor.flags & 0x800) == 2048 && actor.id == id){
				return actor;
			}
		}
		return null;
	}

	/**
	 * Checks the opcode after stepScript, including any nested calls, so the sound follows the
	 * last step reached; opcode 1 sounds, opcode 96 does not.
	 */
	private static void tickScript(){
		stepScript();
		if ((scriptOpcode & 7) != 0){
			playSound(11);
		}
	}

	//Moves on to the next step of the current mission and sets it up
	private static final void stepScript(){
		if (activeMission < 0){
			return;
		}
		// scriptPos points at the current step's length word; adding that length plus one reaches
		// the next step's length word, and the opcode sits one past it.
		scriptPos += eventTables[activeMission][scriptPos] + 1;
		int step = scriptPos + 1;
		// In race mode a leader ahead of the route offset, or a leader offset of 127, ends the
		// mission through abortScript instead of advancing.
		if (raceMode && (leaderOffset > routeOffset || leaderOffset == 127)){
			stateStep = 0;
			abortScript();
			return;
		}
		// Running past the table's end completes the mission; a race first resets the player's
		// action.
		if (step > eventTables[activeMission].length){
			if (raceMode){
				player.setAction(0);
			}
			finishScript();
			return;
		}
		short[] steps = eventTables[activeMission];
		int previousType = scriptOpcode;
		scriptOpcode = steps[step];
		// The word after the opcode holds the step's requirement flags, or 0 when the table ends
		// at the opcode.
		if (step + 1 < eventTables[activeMission].length){
			requirementFlags = steps[step + 1];
		}
		else{
			requirementFlags = 0;
		}
		switch (scriptOpcode){
		case 1:
			// Opcodes 1, 16 and 32 pick the target by id from lists 2, 0 and 3; opcode 16 also
			// requires state[0] 2, and opcode 32 reads the id one word earlier.
			targetActor = findActor(2, -1, steps[step + 2]);
			fitTargetToEscort();
			break;
		case 2:
		case 24:
			targetActor = null;
			targetAreaX = -65535;
			targetAreaY = -65535;
			break;
		case 3:
			targetActor = findActor(3, -1, steps[step + 2]);
			if (targetActor == null){
				// Instant steps call stepScript recursively, so a run of such steps nests one call
				// per step, and each level sets the dirty flag on the way out.
				stepScript();
				break;
			}
			targetActor.flags |= 4;
			fitTargetToEscort();
			break;
		case 4:
			setTargetCell(steps[step + 3], steps[step + 2]);
			// Without a list-3 target, falls back to the first active list-3 actor with 0x4000,
			// the flag that spawn variant 2 sets with 35 of 35, so the bar would read 35 of 35.
			if (targetActor == null || targetActor.state[0] != 3){
				for (Ship actor = actorLists[3]; actor != null; actor = actor.next){
					if ((actor.flags & 0x800) == 2048 && (actor.flags & 0x4000) != 0){
						targetActor = actor;
						break;
					}
				}
			}
			// The bar reads the target's stats[0] out of stats[1].
			barProgress = targetActor.stats[0];
			barMax = targetActor.stats[1];
			barLabel = getText(72);
			break;
		case 8:
			setTargetCell(steps[step + 3], steps[step + 2]);
			targetActor = null;
			break;
		case 16:
			targetActor = findActor(0, 2, steps[step + 2]);
			fitTargetToEscort();
			break;
		case 32:
			targetActor = findActor(3, -1, steps[step + 1]);
			if (targetActor == null){
				abortScript();
				return;
			}
			fitTargetToEscort();
			break;
		case 40:
			setTargetCell(steps[step + 3], steps[step + 2]);
			targetActor = null;
			break;
		case 48:
			if (targetActor == null){
				targetActor = findActor(3, -1, steps[step + 2]);
			}
			// Starts the bar at 1500 of a 3000 total.
			barProgress = 1500;
			barMax = barProgress * 2;
			barLabel = getText(70);
			break;
		case 56:
			if (timer <= 0){
				timer = 0;
				barMax = 0;
			}
			// Arguments are in seconds and the timer counts milliseconds, so 30 adds 30000; an
			// expired timer restarts from zero.
			timer += steps[step + 1] * 1000;
			// The bar total only grows along with the timer while a preceding step has set
			// barProgress to -1.
			if (barProgress < 0){
				barMax += steps[step + 1] * 1000;
				barLabel = getText(steps[step + 2]);
			}
			stepScript();
			break;
		case 64:
			timer = 0;
			// The -1 marks a bar that grows with later timer steps, as opcode 56 checks.
			barProgress = -1;
			stepScript();
			break;
		case 72:
			timer = steps[step + 1] * 1000;
			barProgress = -1;
			barLabel = "";
			barMax = 0;
			// A fixed countdown with the bar turned off.
			barEnabled = false;
			break;
		case 80:
			// Starting a race resets both offsets before startMove.
			raceRoute = steps[step + 2];
			routeOffset = 0;
			leaderOffset = -1;
			startMove();
			// Missions 20 to 29 of each block of 30 set dialogOpen instead and return early,
			// skipping saveEscortHealth, the state change and the dirty flag below.
			if (activeMission % 30 >= 20){
				dialogOpen = true;
				moveCount = 0;
				return;
			}
			saveEscortHealth();
			raceMode = true;
			currentChapter = levelId;
			setState(6);
			return;
		case 88:
			timer = 4000;
			leaderOffset = -1;
			break;
		case 96:
			// Consecutive hint or question steps start moveCount at 8 rather than 0.
			if (previousType != 96 && previousType != 144){
				moveCount = 0;
			}
			else{
				moveCount = 8;
			}
			hintText = getText(steps[step + 1]);
			hintLine = 0;
			// Sniper view replaces the step's music with music 1.
			if (!sniperView){
				musicId = steps[step + 2];
				break;
			}
			musicId = 1;
			break;
		case 112:
			sceneIndex = steps[step + 1];
			// scenePos is reset before advanceScript, and the player is stopped and has bits 0x1c0
			// cleared for the scene.
			scenePos = -1;
			advanceScript();
			scenePlaying = true;
			player.setAction(0);
			player.flags &= ~0x1c0;
			player.refresh();
			break;
		case 128:
			bubbleRow = steps[step + 1];
			bubbleCol = steps[step + 2];
			hintCount = steps[step + 4];
			// Counts below 10 are shown in quotes under the text, for example 3 gives the text
			// then '3'; larger counts show '#'.
			if (hintCount < 10){
				bubbleText = new StringBuffer().append(getText(steps[step + 3])).append("\n'").append(hintCount).append("'").toString();
			}
			else{
				bubbleText = new StringBuffer().append(getText(steps[step + 3])).append("\n'#'").toString();
			}
			stepScript();
			break;
		case 144:
			if (previousType != 96 && previousType != 144){
				moveCount = 0;
			}
			else{
				moveCount = 8;
			}
			questionText = getText(steps[step + 1]);
			answerFirst = getText(steps[step + 2]);
			answerSecond = getText(steps[step + 3]);
			answerScript = steps[step + 4];
			musicId = steps[step + 5];
			break;
		case 160:
			// Enters sniper view: player flags become 2, both followed ships are dropped, and
			// dirtyFlags is set to 255.
			player.flags = 2;
			followedShip = null;
			trackedShip = null;
			dirtyFlags = 255;
			cameraFixedX = getTilePointX(steps[step + 3], steps[step + 2]);
			cameraFixedY = getTilePointY(steps[step + 3], steps[step + 2]);
			// The offsets are 130 and 104 whole units in 8-fractional-bit form; the camera base is
			// first set midway between the fixed point and the player for refreshViewport, then
			// fixed to the cell's corner.
			player.x = cameraFixedX + 33280;
			player.y = cameraFixedY + 26624;
			cameraBaseX = (cameraFixedX + player.x >> 8) / 2;
			cameraBaseY = (cameraFixedY + player.y >> 8) / 2;
			refreshViewport();
			cameraBaseX = cameraFixedX >> 8;
			cameraBaseY = cameraFixedY >> 8;
			// After the viewport is set, the player moves to the centre of the second cell, in the
			// same fixed-point form.
			player.x = getTilePointX(steps[step + 5], steps[step + 4]) + (getTileWidth(steps[step + 5], steps[step + 4]) / 2 << 8);
			player.y = getTilePointY(steps[step + 5], steps[step + 4]) + (getTileHeight(steps[step + 5], steps[step + 4]) / 2 << 8);
			sniperView = true;
			setupView(50, 37, 30, 30, 5, 2, 3000, 500);
			stepScript();
			break;
		case 168:
			timer = steps[step + 1] * 1000;
			// A countdown whose bar total equals its starting time.
			barMax = timer;
			barProgress = -1;
			barLabel = getText(74);
			break;
		case 176:
			// Runs a spawn script, then goes on to the next step without waiting.
			runSpawnScript(steps[step + 1]);
			stepScript();
			break;
		case 184:
			// The amount passed is capped at money, so argument 3 with 2000 money passes
			// -2000, not -3000.
			adjustCoins(-Math.min(steps[step + 1] * 1000, money));
			// Saves right after the deduction so the new money amount is stored.
			syncSaveData(true);
			stepScript();
			break;
		case 192:
			gameCompleted = true;
			stepScript();
			// Returns without setting bit 0x20 here; the nested stepScript call sets it unless it
			// also returns early.
			return;
		default:
			break;
		}
		// Bit 0x20 of dirtyFlags marks the mission step as changed; the early returns above skip
		// it.
		dirtyFlags |= 0x20;
	}
}
