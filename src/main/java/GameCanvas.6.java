import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static int[] soldierSpeeds;
	static final int STEP_SIZE = 65536 / (speedDivisor * 2);
	static int[] wantedThresholds;
	static byte[] rankWeights;
	static byte[] aggressionChances;
	static byte[] elitePercents;
	static byte[] eliteDelays;
	static byte[] tileData2;
	static byte[] clipSizes;
	static short[] pathData;
	static short[] routeData;
	static short[] triggerData;
	static short[] vertexData;
	static short[] waypointData;
	static byte[] cashThresholds;
	static int[] upgradeCosts;
	static byte[] tierThresholds;
	static short[] actorIds;
	static short[] menuData;
	static byte[] cellFlags;
	static short[] altPrices;
	static int startCountdown;
	public static short textCount;
	static short[] textOffsets;
	static int loadedTextBank;
	static boolean firstRun = true;
	static int volumeLevel;
	static int gameState;
	static int returnState;
	static byte screenState;
	static boolean gameCompleted = false;
	static String statusText;
	static boolean ready;
	static int selection;
	static Graphics gfx = null;
	static byte[] keyStates;
	static long frameTime;
	static long gameClock = 0L;
	static long totalTime = 0L;
	static AppController soundPlayer = null;
	static Thread soundThread = null;
	static boolean drawingMenu = false;
	static int previousSelect = -1;
	static int arrowTick = 0;
	static Image backImage;
	static Image frontImage;
	static Image spareImage;
	static Image[] bannerImages;
	static Image[] tileImages;
	static byte menuIndex;
	static boolean noLinks;
	public static boolean showNewBadge = true;
	static short[][] entryPoints;
	static short[][] spawnPoints;
	static short[][] routePoints;
	static short[][] zoneRects;
	static byte[][] zoneLinks;
	static byte[] levelConfig;
	static byte[] gfxData;
	static byte[][] animData;
	static boolean[] activeFlags;
	static byte[][] altEnable;
	static int dialogIndex;
	static byte[] modulePaletteMasks;
	static int saveSize;
	static Sprite[] sprites = new Sprite[25];
	static int[] tintPixels;
	static int moveCount;
	static int levelTicks;
	static int animCounter;
	static int flashTicks;
	static boolean reticleFlash;
	static int viewOffsetX;
	static int viewOffsetY;
	static int shakeTicks;
	static int transitionTicks = 0;
	static int directionHintCount;
	public static long introStartTime = 0L;
	public static boolean showSplash = false;
	public static boolean introActive = false;
	public static boolean renderOnly = false;
	public static Graphics pendingGraphics;
	static boolean levelLoaded = false;
	static boolean abortSoundPending = false;
	public static int shakeX;
	public static int shakeY;
	public static int effectCount = 0;
	static int[] effectQueue = new int[36];
	static boolean nightPeak = false;
	static boolean raining = false;
	private static int unlockIndex;
	private static boolean unlockedFlags[];
	static final int cheatSequence[] = {11, 4, 10, 8};
	static final int cheatKeys[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
	static Actor player = null;
	static Actor driver = null;
	static byte currentChapter;
	static byte spawnIndex;
	static byte spawnRoom;
	static byte pendingSpawn;
	static short vehicleHealth;
	static final int[] weaponAmmo = new int[6];
	static short playerHealth;
	static Actor trackedShip;
	static Actor followedShip;
	static int shopTab;
	static int wantedLevel;
	private static int wantedPoints;
	private static int wantedTimer;
	static boolean playerOnFoot;
	static boolean arrested;
	static boolean reloading;
	static boolean showDirections;
	static boolean playerDead;
	static boolean inCutscene;
	static boolean dialogOpen;
	static final int[] cornerAreas = new int[4];
	static final int[] previousCornerSectors = new int[4];
	static final int[] cornerSectors = new int[4];
	static int scrollOffset;
	static Sprite font;
	public static int dirtyFlags;
	static int activeMission = -1;
	static int scriptOpcode;
	static boolean scenePlaying;
	static boolean raceMode;
	static boolean sniperView;
	static byte playerRank;
	static final byte[] racerOffsets = new byte[4];
	static final Actor[] racers = new Actor[4];
	static int timer;
	static int barProgress;
	static Actor targetActor;
	public static byte[] escortHealth = new byte[3];
	static String hintText;
	static String lastDialogText;
	static int hintLine;
	static String bubbleText = "";
	static String questionText = "";
	static int missionResult;
	static int missionSet;
	private static final byte[] missionStates = new byte[15];
	static int mapScrollX;
	static int mapScrollY;
	static int bufferWidth;
	static int bufferHeight;
	static Image mapFrame;
	static Actor focusActor;
	static final Actor[] actorLists = new Actor[5];
	public static int maxSoldiers;
	public static int maxVehicles;
	private static int elitePercent;
	public static short[] spawnTable;
	static byte[] mapBlocks;
	private static Image backBufferImage;
	static Graphics backBuffer;
	static int cameraBaseX;
	static int cameraBaseY;
	static Actor focusShip;
	static int drawMode;
	static long lastCheckTime;

	private static final void tick() {
		if (showSplash) {
			// If the clock reads earlier than the start, the start is pulled back so the 2 s wait
			// cannot stretch.
			if(frameTime<introStartTime)introStartTime=frameTime;
			if(frameTime-introStartTime<2000L) {
    			gfx.setClip(0,0,130,130);
				gfx.setColor(0);
				gfx.fillRect(0,0,130,130);
				font.frame = 1;
				font.drawRect(gfx, 229, 0, 65, Graphics.VCENTER | Graphics.LEFT);
				return ;
			}else if(introStartTime>0L) {
				showSplash = false;
    			introStartTime = 0L;
				startCountdown = 5;
				return ;
            }
		}
		if (abortSoundPending && missionResult == -1) {
			abortSoundPending = false;
			playSound(2);
		} else if (!raceMode && levelLoaded) {
			levelLoaded = false;

			if (currentChapter == 0) {
				playSound(16);
			} else {
				playSound(17);
			}
		}

		if (gameCompleted && missionResult == 0) {
			// transitionTicks 0 starts a 4 s ending screen. -1 marks it running. When it ends,
			// gameCompleted is set and the game goes to state 6 with returnState 2.
			if(transitionTicks == 0) {
				--transitionTicks;
				introStartTime = System.currentTimeMillis();
            }else if (transitionTicks == -1) {
            	if(frameTime<introStartTime)introStartTime=frameTime;
            	if(frameTime-introStartTime<4000L) {
	    			gfx.setClip(0,0,130,130);
					gfx.setColor(0);
					gfx.fillRect(0,0,130,130);
					sprites[14].drawFrame(gfx, 5, 45, 7, 0);
					sprites[14].drawFrame(gfx, 5, 65, 7, 0);
					sprites[14].drawFrame(gfx, 5, 85, 7, 0);
					font.drawRect(gfx, 235, 65, 57, Graphics.VCENTER | Graphics.HCENTER);
					gfx.drawImage(Actor.image, 37, 63+48+11, Graphics.TOP | Graphics.LEFT);
					sprites[2].drawFrameRegion(gfx, 0, 0, 45, 63+48+11, 0, 0, 0);
					// Uses the sprite and frame of the last triple in spawnTable. Frames are
					// 16 pixels apart in the source image.
					short spriteIndex = spawnTable[((spawnTable.length / 3 - 1) * 3)];
					short frame = spawnTable[((spawnTable.length / 3 - 1) * 3) + 1];
					sprites[spriteIndex].drawFrameRegion(gfx, frame * 16, 0, 85, 114, 0, 0, 0);
					return;
				}else if(introStartTime>0L) {
					gameCompleted = true;
					setState(6);
					returnState = 2;
	    			introStartTime = 0L;
				}
				return;
			}
		} 
		
		if (introActive) clearKeys();
		if (!renderOnly) {
			// On renderOnly frames the world is redrawn without advancing any counter or update.
			++moveCount;
			++animCounter;
			++levelTicks;
			updateCheats();
		}
		
		if(renderOnly) {
			hintLine = 0;
		}else if(isCheatActive(0) || updateDialogs()) return ;

        saveEscortHealth();
        // Health and the held slot's ammo are sampled before the update, to be compared at the
        // end of the frame.
        short previousHealth = player.stats[0];
        byte slotId;
        int previousAmmo;
	    if((slotId=player.params[3]) == -1 ) {
	    	previousAmmo = 0;
	    }else {
	    	previousAmmo = weaponAmmo[slotId];
        }
		
        if (!renderOnly) {
        	if (keyStates[14] < 0 && !scenePlaying && !dialogOpen && !inCutscene && !arrested && !playerDead && (hintText == "" && questionText == "" || missionResult != 0 || moveCount <= 1) && missionResult == 0 && moveCount > 1) {
				setState(9);
				return;
			}
			updateShakeAndClip();
        }
        pendingGraphics = null;
		if (!sniperView) {
			if(!renderOnly) moveCamera();

			// The play area starts 12 pixels down, below the top bar.
			viewOffsetX = -cameraBaseX + 0;
			viewOffsetY = -cameraBaseY + 12;

		} else {
			dirtyFlags |= 255;
			drawOffscreenMarkers(true,0);
			focusActor = null;
			if(!renderOnly) updateCamera();

			gfx.setColor(0);
			gfx.fillRect(0, 12, 130, 104);
			viewOffsetX = -(cameraBaseX + mapScrollX);
			viewOffsetY = -(cameraBaseY + mapScrollY);
			refreshViewport();
			// draw the zoomed view into the off-screen buffer
			pendingGraphics = gfx;
			gfx = backBuffer;
		}

		if (!renderOnly) {
			updateSpawning();
			Actor.updateAll();
			updateCountdown();

			if (sniperView) {
				updatePlayer();
			} else if (!inCutscene && !dialogOpen) {
				updatePlayerTick();
				player.updateState();
				player.moveTo(actorLists[0], true, false);
			}

			// Stops the frame if the world update left the running state.
			if (gameState != 7) return ;

			updateActors();
		}

		if (!sniperView) {
			// Undone by the matching translate near the end, under the same conditions.
			if(!renderOnly) gfx.translate(shakeX, shakeY);

			gfx.setClip(0, 12, 130, 104);
			drawBackground(gfx);
			gfx.setClip(0, 12, 130, 104);
			drawDebugRects();
			drawObjectiveMarkers();
		}

		int slot;
		int other;
		int duplicate;
		int pixelX;
		int pixelY;
		// Several corners may share a cell; each distinct cell is drawn once.
		for (slot = 0; slot < 4; ++slot) {
			duplicate = 0;

			for (other = 0; other < slot; ++other) {
				if (cornerSectors[other] == cornerSectors[slot]) {
					duplicate = 1;
					break;
				}
			}

			if (duplicate == 0) {
				pixelX = tileXToPixel(cornerSectors[slot]);
				pixelY = tileYToPixel(cornerSectors[slot]);
				drawFrontSprites(cornerAreas[slot], cornerSectors[slot], pixelX, pixelY);
			}
		}

		processQueue(0);
		
		processQueue(1);

		if ((player.flags & 0x100) != 0) {
			player.processFlags();
		}

		if (showDirections && !scenePlaying && scriptOpcode == 8 && (missionStates[0] & 3) != 2 && player.params[0] != 3 && gameClock < 10000L && directionHintCount < 20) {
			int color;

			int cell;
			// 3x3 grid without the centre, offset -13, 0 or 13 pixels. Red when the matching key
			// state is positive, green otherwise. Shown for at most 20 frames.
			for (cell = 0; cell < 9; ++cell) {
				if (cell != 4) {
					if (keyStates[2 + cell] > 0) {
						color = 16711680;
					} else {
						color = 65280;
					}

					boolean filled = false;
					int headSize = 8; 
					int radiusX = 22; 
					int radiusY = 12;

					// Actor positions are 8-bit fixed point; shifting gives pixels.
					drawDirectionMarker((cell % 3 - 1) * 13, (cell / 3 - 1) * 13, (player.getScreenX() >> 8) + viewOffsetX, (player.getScreenY() >> 8) + viewOffsetY, color, radiusX, radiusY, headSize, cell + 1, filled);
				} 
			} 

			++directionHintCount;
		} 
		if (!renderOnly) {
			updateProjectiles();
			drawProjectiles();
		}

		Actor.drawAll();
		
		processQueue(2);

		for (slot = 0; slot < 4; ++slot) {
			duplicate = 0;

			for (other = 0; other < slot; ++other) {
				if (cornerSectors[other] == cornerSectors[slot]) {
					duplicate = 1;
					break;
				}
			}

			if (duplicate == 0) {
				pixelX = tileXToPixel(cornerSectors[slot]);
				pixelY = tileYToPixel(cornerSectors[slot]);
				drawBackSprites(cornerAreas[slot], pixelX, pixelY);
			}
		}

		if (!sniperView) {
			if (trackedShip != null && (player.flags & 8) != 0) {
				++flashTicks;
				if (player.params[3] == 5) {
					trackedShip.drawCounter(10, flashTicks);
				} else if (reticleFlash) {
					flashTicks = Math.min(8, flashTicks);
					trackedShip.drawNumber(16777215, 6, flashTicks);
					reticleFlash = false;
				} else {
					trackedShip.drawNumber(-1, 6, flashTicks);
				}
			} else {
				flashTicks = 0;
			}

			if (followedShip != null && (targetActor == null || followedShip != targetActor) && (targetActor != null || (followedShip.flags & 0x800) == 0)) {
				followedShip.drawSelf();
			}
		}

		if (missionSet == 0 && activeMission < 8) {
			raining = false;
		} else {
			updateTimedEvent();
			drawParticles(gfx);
		} 

		if (sniperView && pendingGraphics != null) {
			drawOffscreenMarkers(false,0);
			gfx = pendingGraphics;
			gfx.drawRegion(backBufferImage, 0, 0, bufferWidth, bufferHeight,0, mapScrollX / 3 + 0, mapScrollY / 3 + 12, Graphics.LEFT | Graphics.TOP);
			gfx.drawImage(mapFrame, mapScrollX / 3 + 0, mapScrollY / 3 + 12, Graphics.LEFT | Graphics.TOP);
			drawOffscreenMarkers(true,11189247);
			drawCrossMark(mapScrollX / 3 + 0, mapScrollY / 3 + 12);
		} 

		if (!sniperView) {
			drawEffects();
		} 

		drawHud();
		if (!sniperView && !scenePlaying && gameState == 7) {
			randomizeTable();
			tickIfDue();
			tickAccrual();
			if (activeMission < 0) {
				// Time advances a fixed 80 ms per game frame rather than by the clock.
				// gameClock stops while a mission is active.
				gameClock += 80L;
			}

			totalTime += 80L;
			// transitionTicks counts down one per frame while drawing scan lines, so lineStep must
			// stay positive or the loop below never ends. With the formula used outside the ending
			// this means transitionTicks must never be set above 10.
			if (transitionTicks > 0) {
				--transitionTicks;
				gfx.setClip(0, 0, 130, 130);
				gfx.setColor(0);
				int lineStep;
				// After the ending, lineStep goes 10, 9 … 1 as transitionTicks falls, so the lines
				// close in. Otherwise it goes 1 … 10, so the screen opens up from solid black.
				if (gameCompleted && missionResult == 0) {
					lineStep = transitionTicks + 1;
					gfx.fillRect(0, 0, 130, 16);
					gfx.fillRect(0, 110, 130, 20);
				} else {
					lineStep = 10 - transitionTicks;
				}

				for (int lineY = 0; lineY < 130; lineY += lineStep) {
					gfx.drawLine(0, lineY, 130, lineY);
				}

				dirtyFlags = 255;
			}
		} 

		int fadeAlpha;
		if (introActive) {
			// The fade starts opaque and drops by 20 per moveCount tick, for example 15 at tick 12.
			// It ends at tick 13, when the value goes negative.
			fadeAlpha = 255 - moveCount * 20;
			if (fadeAlpha > 0) {
				fillOverlayStrip(true, fadeAlpha << 24);
				drawOverlayStrip();
			} else {
				introActive = false;
			}
		} 

		if (!sniperView && !renderOnly) {
			gfx.translate(-shakeX, -shakeY);
		}

		// A drop in health warns at 20 or below on foot (playerOnFoot), and at 5 or below in a
		// vehicle.
		if (playerOnFoot && previousHealth != player.stats[0] && player.stats[0] <= 20 || !playerOnFoot && previousHealth != player.stats[0] && player.stats[0] <= 5) {
			playSound(10);
		}

		// weaponAmmo packs spare clips in the upper 16 bits and rounds in the lower 16. This fires
		// when the held slot lost ammo this frame and has no spare clips left.
		if (slotId > 1 && slotId == player.params[3] && previousAmmo > weaponAmmo[slotId] && (weaponAmmo[slotId] >> 16 & 0xffff) == 0) {
			playSound(9);
		}

		if (!renderOnly && keyStates[14] < 0 && !scenePlaying && missionResult == 0 && hintText == "" && (!arrested || playerDead) && !inCutscene && !dialogOpen) {
			setState(9);
		}
	}


	static final void triggerShake() {
		playSound(14);
		shakeTicks = 14;
		vibrate(200);
	}

	private static final void applyShake() {
		if (shakeTicks > 0 && !arrested && !playerDead) {
			// Magnitude falls from 6 toward 0 as shakeTicks runs down, for example 13 gives 6.
			// Bits 0 and 1 flip the sign of x and y so the offset jitters.
			int dx = shakeTicks / 2 % 7;
			int dy = shakeTicks / 2 % 7;
			if ((shakeTicks & 1) == 1) {
				dx *= -1;
			}

			if ((shakeTicks & 2) == 2) {
				dy *= -1;
			}

			shakeX = dx;
			shakeY = dy;
			return;
		}
		resetShake();
	}

	private static final void resetShake() {
		shakeX = 0;
		shakeY = 0;
	}

	private static final void updateShakeAndClip() {
		// A shake set to 14 lasts 15 frames. On the last one the counter reaches -1 and applyShake
		// clears the offset.
		if (!renderOnly && shakeTicks >= 0) {
			--shakeTicks;
			gfx.setClip(0, 0, 130, 130);
			gfx.setColor(0);
			gfx.fillRect(0, 0, 130, 130);
			applyShake();
			dirtyFlags = 255;
		}

		if (!scenePlaying && activeMission >= 0 && !raceMode && (barProgress >= 0 || missionResult == 0 && timer > 0)) {
			if (sniperView) {
				gfx.setClip(0, 12, 130, 104);
			} else {
				gfx.setClip(0, 24, 130, 92);
			}
		}

		if (sniperView && hintText != "" && missionResult == 0) {
			gfx.setClip(0, 12, 130, 99 + scrollOffset - Sprite.lineHeight - 4);
			return;
		}
		gfx.setClip(0, 12, 130, 104);
	}

	private static final void drawEffects() {
		if (!arrested && !playerDead) {
			for (int index = 0 ; index < effectCount*3; index+=3) {
				sprites[22].drawFrame(gfx, effectQueue[index + 0], effectQueue[index + 1], effectQueue[index + 2], 0);
			}
		}

		// The queue is emptied every frame, even when nothing was drawn, so callers must queue
		// effects again each frame.
		effectCount = 0;
	}

	public static final void queueEffect(int frame, int x, int y) {
		// effectQueue holds 12 triples of frame, x and y. Further effects in a frame are
		// dropped.
		if (effectCount < 12) {
			effectQueue[effectCount*3 + 0] = frame;
			effectQueue[effectCount*3 + 1] = x;
			effectQueue[effectCount*3 + 2] = y;
			effectCount++;
		}
	}

	private static final void fillOverlayStrip(boolean useColor, int color) {
		if (!useColor) {
			// phase flips every 120 s, so the tint appears on alternate cycles only. In phase 0
			// the colour stays fully transparent.
			int phase = (int)(totalTime / 120000L) & 1;
			int cycle = (int)(totalTime / 100L) % 1200;
			color = 0;
			// cycle runs 0..1199, one step per 100 ms of totalTime. Up to 600, alpha ramps 0..127.
			// Past 600 the masked value wraps, so 127 minus it ramps back down. For example, cycle
			// 900 gives 382 & 255 = 126, halved to 63, which becomes 64.
			int alpha = 255 * cycle / 600 & 255;
			alpha /= 2;
			if (cycle > 601) {
				alpha = 127 - alpha;
				// At cycle 602 the wrap gives 255, halved to 127, which becomes 0. That would
				// blink the overlay off. nightPeak, set by the previous frame's alpha above 40,
				// holds it at 127 instead.
				if (nightPeak && alpha == 0) {
					alpha = 127;
				}
			}

			nightPeak = false;
			switch(phase) {
			case 1:
				color = 200 | alpha << 24;
				if ((color >> 24) > 40) {
					nightPeak = true;
				}
				break;
			default:
				break;
			}
		}

		int index;
		for (index = 0; index < 130; ++index) {
			tintPixels[index] = color;
		}

		// The first 130-pixel row is copied into rows 1 to 4, so tintPixels must hold at least
		// 650 ints.
		for (index = 1; index < 5; ++index) {
			System.arraycopy(tintPixels, 0, tintPixels, index * 130, 130);
		}

	}

	private static final void drawOverlayStrip() {
		// Draws 5-row strips from y 12 through 116, covering the play area with the one 130x5
		// block.
		for (int rowY = 12; rowY < 116; rowY += 5) {
			gfx.drawRGB(tintPixels, 0, 130, 0, rowY, 130, 5, true);
		}

	}

	private static void initCheats() {
		// One flag per cheatKeys entry. Flag 0 means the unlock screen is showing.
		unlockedFlags = new boolean[11];

		for (int i = 0; i < 11; i++) {
			unlockedFlags[i] = false;
		}

		unlockIndex = 0;
	}

	private static void updateCheats() {
		if (unlockedFlags[0]) {
			gfx.setColor(0);
			gfx.fillRect(0, 32, 130, 65);
			gfx.setColor(16777215);
			gfx.drawString("Mission unlocking", 65, 32, Graphics.TOP | Graphics.HCENTER);
			gfx.drawString(new StringBuffer().append("Unlock #").append(unlockIndex + currentChapter * 30).toString(), 65, 55, Graphics.TOP | Graphics.HCENTER);
			gfx.drawString(getText(236 + unlockIndex), 65, 75, Graphics.TOP | Graphics.HCENTER);
			int mission;
			if (keyStates[5] < 0) {
				--unlockIndex;
				// unlockIndex selects 0..29 within the chapter, wrapping both ways. The shown number
				// adds 30 per chapter.
				if (unlockIndex < 0) {
					unlockIndex = 29;
				}
			} else if (keyStates[7] < 0) {
				++unlockIndex;
				unlockIndex %= 30;
			} else if (keyStates[6] < 0) {
				for (mission = 0; mission < 60; ++mission) {
					int status;
					if (mission < unlockIndex + currentChapter * 30) {
						status = 2;
					} else if (mission == unlockIndex + currentChapter * 30) {
						status = 1;
					} else {
						status = 0;
					}

					// missionStates holds 2 bits per mission, 4 per byte, for 60 missions in 15
					// bytes. For example, mission 13 lives in byte 3 at shift 2. Earlier missions
					// get 2, the chosen one gets 1, later ones 0.
					missionStates[mission / 4] &= (byte) ~(3 << (mission % 4) * 2);
					missionStates[mission / 4] |= (byte) (status << (mission % 4) * 2);
				}

				unlockedFlags[0] = false;
				unlockIndex = 0;
				syncSaveData(true);
			} else if (keyStates[1] < 0) {
				unlockedFlags[0] = false;
				unlockIndex = 0;
			}

			return;
		}

		// a key sequence from cheatSequence enables the debug toggles bound to cheatKeys
		keyLoop: for (int key = 0; key < 15; ++key) {
			if (keyStates[key] < 0) {
				// Once all four sequence keys are in, the next key is matched against cheatKeys, and
				// its position selects the action.
				if (unlockIndex >= cheatSequence.length) {
					for (int cheat = 0; cheat < 11; ++cheat) {
						if (key == cheatKeys[cheat]) {
							switch (cheat) {
							// Opens the unlock screen preselecting the first mission from this
							// chapter on whose state has bit 0 set.
							case 0:
								unlockedFlags[cheat] = true;
								unlockIndex = 0;

								for (int mission = currentChapter * 30; mission < 60; ++mission) {
									int bits = (missionStates[mission / 4] & 255) >> (mission % 4) * 2 & 3;
									if ((bits & 1) == 1) {
										unlockIndex = mission - currentChapter * 30;
										return;
									}
								}
								return;
							case 1:
							case 2:
							case 3:
							case 9:
								unlockedFlags[cheat] = !unlockedFlags[cheat];
								if (cheat == 3) {
									wantedPoints = 0;
									wantedLevel = 0;
								}
								break;
							case 4:
								for (int slot = 1; slot < 6; ++slot) {
									// Adds 4 spare clips to each slot (262144 is 4 << 16) and
									// refills the rounds in the low half from clipSizes. Slot 1
									// then has its spare clips cleared.
									weaponAmmo[slot] += 262144;
									weaponAmmo[slot] &= ~0xffff;
									weaponAmmo[slot] += clipSizes[slot];
								}

								weaponAmmo[1] &= 65535;
								if (drawMode == 1) {
									lastCheckTime = System.currentTimeMillis();
									drawMode = 0;
									raining = false;
									break;
								}
								lastCheckTime = System.currentTimeMillis();
								drawMode = 1;
								randomizeParticles();
								raining = true;
								break;
							case 5:
								adjustCoins(10000);
								break;
							case 6:
								{
									Actor spawned = allocActor(3);
									spawned.init((byte) 5, (player.posX >> 8) + randomRange(-10, 11), (player.posY >> 8) + randomRange(10, 20), sprites[spawnTable[spawnTable.length - 3]], spawnTable[spawnTable.length - 2], (byte) 1, 3, 3300, 500, 40, -1);
									spawned.params[1] = (byte) (randomRange(0, 4) * 4);
									spawned.flags |= 0x100000;
									spawned.params[14] = (byte) ((spawnTable.length - 3) / 3);
									spawned.finish();
									break;
								}
							case 7:
								if (activeMission >= 0) {
									finishScript();
								}
								break;
							case 8:
								if (activeMission >= 0) {
									abortScript();
								}
								break;
							default:
								break;
							}
							unlockIndex = 0;
							continue keyLoop;
						}
						dirtyFlags = 255;
					}
					continue keyLoop;
				}
				// unlockIndex doubles as progress through cheatSequence: each matching key
				// advances it and any other key restarts it.
				if (key == cheatSequence[unlockIndex]) {
					++unlockIndex;
				} else {
					unlockIndex = 0;
				}
			}
		}
	}

	public static final boolean isCheatActive(int index) {
		return unlockedFlags[index];
	}

	private static final void resetLevel(boolean fullReset) {
		playerOnFoot = true;
		arrested = false;
		reloading = false;
		showDirections = true;
		playerDead = false;
		levelTicks = 0;
		driver = null;
		scenePlaying = false;
		if (fullReset) {
			wantedLevel = 0;
			wantedPoints = 0;
			wantedTimer = 0;
		}

		if (activeMission >= 0 && !raceMode) {
			abortScript();
		}

		moveCount = 0;
		shopTab = -1;
		byte room = spawnRoom;
		int roomType = mapBlocks[room] & 31;
		short startX = entryPoints[roomType][spawnIndex * 3 + 0];
		short startY = entryPoints[roomType][spawnIndex * 3 + 1];
		short facing = entryPoints[roomType][spawnIndex * 3 + 2];
		int spawnX = startX + tileXToPixel(room);
		int spawnY = startY + tileYToPixel(room);
		int spawnChanged = 0;
		// The spawn point above was taken from the previous spawnIndex and spawnRoom. Only
		// afterwards are they replaced by the chapter's defaults from levelConfig, which holds 11
		// bytes per chapter. A change is saved further down.
		if (spawnIndex != levelConfig[currentChapter * 11 + 6] || spawnRoom != levelConfig[currentChapter * 11 + 5]) {
			spawnIndex = levelConfig[currentChapter * 11 + 6];
			spawnRoom = levelConfig[currentChapter * 11 + 5];
			spawnChanged = 1;
		}

		if (raceMode) {
			stepScript();
			int bestPriority = -1;
			Actor opponent = null;

			for (Actor entry = actorLists[3]; entry != null; entry = entry.next) {
				if ((entry.flags & 0x800) != 0 && entry.priority > bestPriority) {
					opponent = entry;
					bestPriority = entry.priority;
				}
			}

			player = allocActor(3);
			// opponent must be non-null here. List 3 needs an entry with flag 0x800 and a priority
			// of at least 0.
			byte opponentFacing = opponent.params[1];
			int minSize = Math.min(opponent.stats[4], opponent.stats[5]);
			// reach is twice the larger size, in fixed point. The player is placed that far from
			// the opponent along its facing signs.
			int reach = Math.max(opponent.stats[4], opponent.stats[5]) * 8 / 4;
			int dirX = Actor.dirTable[opponentFacing * 2] > 0 ? 1 : (Actor.dirTable[opponentFacing * 2] == 0 ? 0 : -1);
			int dirY = Actor.dirTable[opponentFacing * 2 + 1] > 0 ? 1 : (Actor.dirTable[opponentFacing * 2 + 1] == 0 ? 0 : -1);
			int playerX = opponent.posX + dirX * reach >> 8;
			int playerY = opponent.posY + dirY * reach >> 8;
			// For an even bestPriority the player is also shifted by 1.5 times the smaller size,
			// using the swapped direction signs.
			if (((bestPriority + 1) & 1) != 0) {
				playerX += dirY * (minSize * 3) / 2 >> 8;
				playerY += dirX * (minSize * 3) / 2 >> 8;
			}

			player.init((byte) 3, playerX, playerY, sprites[11], 1, (byte) 1, 3, -1, -1, 40, -1);
			player.setFacing(opponentFacing);

			// Records which spawnTable triple matches sprite 11, frame 1, the pair the player was
			// just created with.
			for (int i = 0; i < spawnTable.length / 3; ++i) {
				if (spawnTable[i * 3] == 11 && spawnTable[i * 3 + 1] == 1) {
					player.params[14] = (byte) i;
					break;
				}
			}

			playerOnFoot = false;

			for (int i = 0; i < 4; ++i) {
				racerOffsets[i] = 0;
			}

			playerRank = 3;
			racers[playerRank] = player;
			Actor.nextState = 5;
		} else {
			if (player == null) {
				player = new Actor();
			} else {
				player.reset();
			}

			player.init((byte) 4, spawnX, spawnY, sprites[2], 0, (byte) 1, 2, 1792, 32767, 100, -1);
			player.setFacing(facing);
			player.stats[0] = playerHealth;
			player.flags &= ~0x18;
			player.params[3] = 1;
			weaponAmmo[1] = clipSizes[1];
			reloadWeapons();

			for (int i = 0; i < 3; ++i) {
				if (escortHealth[i] > 0) {
					spawnEscort(escortHealth[i]);
				}
			}

			// A pending vehicle spawn replaces the on-foot player. The on-foot actor is kept in
			// driver and its state stored first.
			if (pendingSpawn >= 0) {
				driver = player;
				storeVehicleState(driver.params[10], driver.params[9]);
				player = allocActor(3);
				player.init((byte) 3, spawnX, spawnY, sprites[spawnTable[pendingSpawn * 3]], spawnTable[pendingSpawn * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
				player.setFacing(facing);
				player.params[14] = pendingSpawn;
				player.stats[0] = vehicleHealth;
				player.setRank(0);
				if (pendingSpawn == 0) {
					player.flags |= 0x20;
				}

				playerOnFoot = false;
				onActorEvent(player, 1);
			}

			// pendingSpawn is consumed by this reset.
			pendingSpawn = -1;
		}

		saveEscortHealth();
		if (spawnChanged != 0) {
			syncSaveData(true);
		}

		focusShip = player;
		// 16640 is 65 << 8 and 13312 is 52 << 8: half of the 130-pixel width and of the 104-pixel
		// play height. This puts the player in the view centre, in 8-bit fixed point.
		setCameraPosition(player.posX - 16640, player.posY - 13312);

		// -1 matches no cell, so every corner cell is treated as new.
		for (int i = 0; i < 4; ++i) {
			cornerSectors[i] = -1;
			previousCornerSectors[i] = -1;
		}

		updateCellTracking();
		setCameraPosition(player.posX - 16640, player.posY - 13312);
		maxSoldiers = 6;
		maxVehicles = 3;
		elitePercent = elitePercents[0];
		if (raceMode) {
			maxSoldiers = 0;
			maxVehicles = 0;
			elitePercent = 0;
		} else {
			spawnSoldier();
			spawnVehicle();
		}

		dirtyFlags = 255;
		if (fullReset) {
			if (missionResult == 0) {
				activeMission = -1;
				barProgress = -1;
				hintText = "";
				lastDialogText = "";
				bubbleText = "";
				questionText = "";
				hintLine = 0;
			}

			refreshSlotEnabled();
		}

	}
}
