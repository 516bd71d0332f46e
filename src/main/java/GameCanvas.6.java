import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static int[] valueTable;
	static final int unitScale = 65536 / (baseScale * 2);
	static int[] lookupTable;
	static byte[] mapData;
	static byte[] tileData;
	static byte[] cellIds;
	static byte[] layerData;
	static byte[] collisionData;
	static byte[] cooldownBase;
	static short[] pathData;
	static short[] routeData;
	static short[] triggerData;
	static short[] vertexData;
	static short[] waypointData;
	static byte[] flagData;
	static int[] scoreTable;
	static byte[] typeData;
	static short[] areaData;
	static short[] boundsData;
	static byte[] cellFlags;
	static short[] eventData;
	static int screenMode;
	public static short stageId;
	static short[] spawnData;
	static int loadStep;
	static boolean firstRun = true;
	static int frameCount;
	static int gameState;
	static int frameCounter3;
	static byte modeFlag;
	static boolean paused = false;
	static String statusText;
	static boolean settingFlag;
	static int selection;
	static Graphics screenGraphics = null;
	static byte[] keyStates;
	static long nowMillis;
	static long animStartTime = 0L;
	static long elapsedB = 0L;
	static AppController controller = null;
	static Thread gameThread = null;
	static boolean running = false;
	static int pendingKey = -1;
	static int keyCounter = 0;
	static Image panelImage;
	static Image borderImage;
	static Image titleImage;
	static Image[] iconImages;
	static Image[] tileImages;
	static byte menuIndex;
	static boolean redrawAll;
	public static boolean soundOn = true;
	static short[][] frameCoords;
	static short[][] spawnPoints;
	static short[][] routePoints;
	static short[][] zoneRects;
	static byte[][] zoneLinks;
	static byte[] levelData;
	static byte[] levelFlags;
	static byte[][] unitTables;
	static boolean[] visitedZones;
	static byte[][] dialogTables;
	static int dialogIndex;
	static byte[] saveData;
	static int saveSize;
	static Sprite[] sprites = new Sprite[25];
	static int[] backdropRow;
	static int stageTicks;
	static int attackCooldown;
	static int animTicks;
	static int comboCount;
	static boolean comboFlag;
	static int offsetX;
	static int offsetY;
	static int bonusCounter;
	static int deathTicks = 0;
	static int hitFlashCount;
	public static long flashStartTime = 0L;
	public static boolean flashActive = false;
	public static boolean fadeActive = false;
	public static boolean forceHud = false;
	public static Graphics pendingGraphics;
	static boolean loadingFlag = false;
	static boolean exitRequested2 = false;
	public static int shakeX;
	public static int shakeY;
	public static int particleCount = 0;
	static int[] particleBuffer = new int[36];
	static boolean busyFlag = false;
	static boolean laserFlag = false;
	private static int missionIndex;
	private static boolean missionDone[];
	static final int unlockCombo[] = {11, 4, 10, 8};
	static final int unlockIds[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
	static Actor player = null;
	static Actor previousActor = null;
	static byte currentZone;
	static byte exitTileB;
	static byte cityZone;
	static byte pendingSpawn;
	static short vehicleHealth;
	static final int[] cooldowns = new int[6];
	static short playerSpeed;
	static Actor activeTarget;
	static Actor altFocus;
	static int gameState2;
	static int levelIndex;
	private static int lastRoll;
	private static int levelTimer;
	static boolean followCamera;
	static boolean isBusy;
	static boolean boosting;
	static boolean combatActive;
	static boolean deadFlag;
	static boolean blockedFlag;
	static boolean cutsceneFlag;
	static final int[] cornerCellsA = new int[4];
	static final int[] cornerCellsB = new int[4];
	static final int[] cornerCellsC = new int[4];
	static int clipHeight;
	static Sprite currentSprite;
	public static int dirtyFlags;
	static int activeBlock = -1;
	static int cellCode;
	static boolean bonusMode;
	static boolean bonusReady;
	static boolean isLocked;
	static byte actorSlot;
	static final byte[] orderKeys = new byte[4];
	static final Actor[] orderEntities = new Actor[4];
	static int timeLeft;
	static int progressValue;
	static Actor focusActor;
	public static byte[] playerInitials = new byte[3];
	static String hintText;
	static String statusText2;
	static int textTimer;
	static String captionText = "";
	static String dialogLineOne = "";
	static int blockState;
	static int blinkTicks;
	private static final byte[] achievementBits = new byte[15];
	static int battleOffsetX;
	static int battleOffsetY;
	static int overlayWidth;
	static int overlayHeight;
	static Image overlayImage;
	static Actor hoverActor;
	static final Actor[] entityLists = new Actor[5];
	public static int cameraX3;
	public static int cameraY2;
	private static int cameraState;
	public static short[] currentLevelRow;
	static byte[] animSequence;
	private static Image bufferImage;
	static Graphics bufferGraphics;
	static int cameraX;
	static int cameraY;
	static Actor cameraTarget;
	static int laserState;
	static long laserTime;

	private static final void updateFrame() {
		if (flashActive) {
			// If the clock reads earlier than the start, the start is pulled back so the 2 s wait
			// cannot stretch.
			if(nowMillis<flashStartTime)flashStartTime=nowMillis;
			if(nowMillis-flashStartTime<2000L) {
    			screenGraphics.setClip(0,0,130,130);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0,0,130,130);
				int barY = 0;
				currentSprite.frame = 1;
				currentSprite.drawRect(screenGraphics, 229, barY, 65, 6);
				return ;
			}else if(flashStartTime>0L) {
				flashActive = false;
    			flashStartTime = 0L;
				screenMode = 5;
				return ;
            }
		}
		if (exitRequested2 && blockState == -1) {
			exitRequested2 = false;
			notifyState(2);
		} else if (!bonusReady && loadingFlag) {
			loadingFlag = false;

			if (currentZone == 0) {
				notifyState(16);
			} else {
				notifyState(17);
			}
		}

		if (paused && blockState == 0) {
			// deathTicks 0 starts a 4 s closing screen. -1 marks it running. When it ends the game
			// pauses on screen 6.
			if(deathTicks == 0) {
				--deathTicks;
				flashStartTime = System.currentTimeMillis();
            }else if (deathTicks == -1) {
            	if(nowMillis<flashStartTime)flashStartTime=nowMillis;
            	if(nowMillis-flashStartTime<4000L) {
	    			screenGraphics.setClip(0,0,130,130);
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0,0,130,130);
					sprites[14].drawFrame(screenGraphics, 5, 45, 7, 0);
					sprites[14].drawFrame(screenGraphics, 5, 65, 7, 0);
					sprites[14].drawFrame(screenGraphics, 5, 85, 7, 0);
					currentSprite.drawRect(screenGraphics, 235, 65, 57, 3);
					screenGraphics.drawImage(Actor.image, 37, 63+48+11, 20);
					sprites[2].drawFrameRegion(screenGraphics, 0, 0, 45, 63+48+11, 0, 0, 0);
					// Uses the sprite and frame of the last triple in currentLevelRow. Frames are
					// 16 pixels apart in the source image.
					short entity_id = currentLevelRow[((currentLevelRow.length / 3 - 1) * 3)];
					short entity_frame = currentLevelRow[((currentLevelRow.length / 3 - 1) * 3) + 1];
					sprites[entity_id].drawFrameRegion(screenGraphics, entity_frame * 16, 0, 85, 114, 0, 0, 0);
					return;
				}else if(flashStartTime>0L) {
					paused = true;
					setScreen(6);
					frameCounter3 = 2;
	    			flashStartTime = 0L;
				}
				return;
			}
		} 
		
		if (fadeActive) clearKeys();
		if (!forceHud) {
			// On forceHud frames the world is redrawn without advancing any counter or update.
			++stageTicks;
			++animTicks;
			++attackCooldown;
			updateMissionScreen();
		}
		
		if(forceHud) {
			textTimer = 0;
		}else if(isMissionDone(0) || drawPrompt()) return ;

        updateSlotIcons();
        // Health and held-slot cooldown are sampled before the update, to be compared at the end
        // of the frame.
        short curHealth = player.stats[0];
        byte slotId;
        int prevCooldown;
	    if((slotId=player.params[3]) == -1 ) {
	    	prevCooldown = 0;
	    }else {
	    	prevCooldown = cooldowns[slotId];
        }
		
        if (!forceHud) {
        	if (keyStates[14] < 0 && !bonusMode && !cutsceneFlag && !blockedFlag && !isBusy && !deadFlag && (hintText == "" && dialogLineOne == "" || blockState != 0 || stageTicks <= 1) && blockState == 0 && stageTicks > 1) {
				setScreen(9);
				return;
			}
			setupClip();
        }
        pendingGraphics = null;
		if (!isLocked) {
			if(!forceHud) updateCamera();

			// The play area starts 12 pixels down, below the top bar.
			offsetX = -cameraX + 0;
			offsetY = -cameraY + 12;

		} else {
			dirtyFlags |= 255;
			drawActorMarkers(true,0);
			hoverActor = null;
			if(!forceHud) updateScroll();

			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 12, 130, 104);
			offsetX = -(cameraX + battleOffsetX);
			offsetY = -(cameraY + battleOffsetY);
			updateView();
			// draw the zoomed view into the off-screen buffer
			pendingGraphics = screenGraphics;
			screenGraphics = bufferGraphics;
		}

		if (!forceHud) {
			tickWorld();
			Actor.updateAll();
			updateSelection();

			if (isLocked) {
				updatePlayerPhysics();
			} else if (!blockedFlag && !cutsceneFlag) {
				updatePlayerBounds();
				player.updateState();
				player.moveTo(entityLists[0], true, false);
			}

			// Stops the frame if the world update left the running state.
			if (gameState != 7) return ;

			updateUnits();
		}

		if (!isLocked) {
			// Undone by the matching translate near the end, under the same conditions.
			if(!forceHud) screenGraphics.translate(shakeX, shakeY);

			screenGraphics.setClip(0, 12, 130, 104);
			drawEdgeTiles(screenGraphics);
			screenGraphics.setClip(0, 12, 130, 104);
			drawDebugRects();
			drawPlacementGhost();
		}

		int i_CornerCellsC;
		int corner_cells_index;
		int num_corner_cell_duplicates;
		int corner_cell_x;
		int corner_cell_y;
		// Several corners may share a cell; each distinct cell is drawn once.
		for (i_CornerCellsC = 0; i_CornerCellsC < 4; ++i_CornerCellsC) {
			num_corner_cell_duplicates = 0;

			for (corner_cells_index = 0; corner_cells_index < i_CornerCellsC; ++corner_cells_index) {
				if (cornerCellsC[corner_cells_index] == cornerCellsC[i_CornerCellsC]) {
					num_corner_cell_duplicates = 1;
					break;
				}
			}

			if (num_corner_cell_duplicates == 0) {
				corner_cell_x = tileToPixelX(cornerCellsC[i_CornerCellsC]);
				corner_cell_y = tileToPixelY(cornerCellsC[i_CornerCellsC]);
				drawVisibleSprites(cornerCellsA[i_CornerCellsC], cornerCellsC[i_CornerCellsC], corner_cell_x, corner_cell_y);
			}
		}

		updateCellObjects(0);
		
		updateCellObjects(1);

		if ((player.flags & 0x100) != 0) {
			player.processFlags();
		}

		if (combatActive && !bonusMode && cellCode == 8 && (achievementBits[0] & 3) != 2 && player.params[0] != 3 && animStartTime < 10000L && hitFlashCount < 20) {
			int arrow_color;

			int arrow_pos;
			// 3x3 grid without the centre, offset -13, 0 or 13 pixels. Red when the matching key
			// state is positive, green otherwise. Shown for at most 20 frames.
			for (arrow_pos = 0; arrow_pos < 9; ++arrow_pos) {
				if (arrow_pos != 4) {
					if (keyStates[2 + arrow_pos] > 0) {
						arrow_color = 16711680;
					} else {
						arrow_color = '\uff00';
					}

					boolean draw_at_100_scale = false;
					int rot = 8; 
					int len = 22; 
					int arrow_size = 12;

					// Actor positions are 8-bit fixed point; shifting gives pixels.
					drawArrow((arrow_pos % 3 - 1) * 13, (arrow_pos / 3 - 1) * 13, (player.getScreenX() >> 8) + offsetX, (player.getScreenY() >> 8) + offsetY, arrow_color, len, arrow_size, rot, arrow_pos + 1, draw_at_100_scale);
				} 
			} 

			++hitFlashCount;
		} 
		if (!forceHud) {
			updateEffects();
			drawEffects();
		}

		Actor.drawAll();
		
		updateCellObjects(2);

		for (i_CornerCellsC = 0; i_CornerCellsC < 4; ++i_CornerCellsC) {
			num_corner_cell_duplicates = 0;

			for (corner_cells_index = 0; corner_cells_index < i_CornerCellsC; ++corner_cells_index) {
				if (cornerCellsC[corner_cells_index] == cornerCellsC[i_CornerCellsC]) {
					num_corner_cell_duplicates = 1;
					break;
				}
			}

			if (num_corner_cell_duplicates == 0) {
				corner_cell_x = tileToPixelX(cornerCellsC[i_CornerCellsC]);
				corner_cell_y = tileToPixelY(cornerCellsC[i_CornerCellsC]);
				drawBackgroundSprites(cornerCellsA[i_CornerCellsC], corner_cell_x, corner_cell_y);
			}
		}

		if (!isLocked) {
			if (activeTarget != null && (player.flags & 8) != 0) {
				++comboCount;
				if (player.params[3] == 5) {
					activeTarget.drawCounter(10, comboCount);
				} else if (comboFlag) {
					comboCount = Math.min(8, comboCount);
					activeTarget.drawNumber(16777215, 6, comboCount);
					comboFlag = false;
				} else {
					activeTarget.drawNumber(-1, 6, comboCount);
				}
			} else {
				comboCount = 0;
			}

			if (altFocus != null && (focusActor == null || altFocus != focusActor) && (focusActor != null || (altFocus.flags & 0x800) == 0)) {
				altFocus.drawSelf();
			}
		}

		if (blinkTicks == 0 && activeBlock < 8) {
			laserFlag = false;
		} else {
			updateRainTimer();
			paintRain(screenGraphics);
		} 

		if (isLocked && pendingGraphics != null) {
			drawActorMarkers(false,0);
			screenGraphics = pendingGraphics;
			screenGraphics.drawRegion(bufferImage, 0, 0, overlayWidth, overlayHeight,0, battleOffsetX / 3 + 0, battleOffsetY / 3 + 12, Graphics.LEFT | Graphics.TOP);
			screenGraphics.drawImage(overlayImage, battleOffsetX / 3 + 0, battleOffsetY / 3 + 12, Graphics.LEFT | Graphics.TOP);
			drawActorMarkers(true,11189247);
			drawCrossMark(battleOffsetX / 3 + 0, battleOffsetY / 3 + 12);
		} 

		if (!isLocked) {
			drawParticles();
		} 

		drawOverlay();
		if (!isLocked && !bonusMode && gameState == 7) {
			rollPrices();
			tickTimer();
			updateStatus();
			if (activeBlock < 0) {
				// Time advances a fixed 80 ms per game frame rather than by the clock.
				// animStartTime stops while a block is active.
				animStartTime += 80L;
			}

			elapsedB += 80L;
			// deathTicks counts down one per frame while drawing scan lines, so lineStep must stay
			// positive or the loop below never ends. With the unpaused formula this means
			// deathTicks must never be set above 10.
			if (deathTicks > 0) {
				--deathTicks;
				screenGraphics.setClip(0, 0, 130, 130);
				screenGraphics.setColor(0);
				int lineStep;
				// Paused, lineStep goes 10, 9 … 1 as deathTicks falls, so the lines close in.
				// Otherwise it goes 1 … 10, so the screen opens up from solid black.
				if (paused && blockState == 0) {
					lineStep = deathTicks + 1;
					screenGraphics.fillRect(0, 0, 130, 16);
					screenGraphics.fillRect(0, 110, 130, 20);
				} else {
					lineStep = 10 - deathTicks;
				}

				for (int lineY = 0; lineY < 130; lineY += lineStep) {
					screenGraphics.drawLine(0, lineY, 130, lineY);
				}

				dirtyFlags = 255;
			}
		} 

		int fadeAlpha;
		if (fadeActive) {
			// The fade starts opaque and drops by 20 per stage tick, for example 15 at tick 12. It
			// ends at tick 13, when the value goes negative.
			fadeAlpha = 255 - stageTicks * 20;
			if (fadeAlpha > 0) {
				fillBackdrop(true, fadeAlpha << 24);
				drawBackdrop2();
			} else {
				fadeActive = false;
			}
		} 

		if (!isLocked && !forceHud) {
			screenGraphics.translate(-shakeX, -shakeY);
		}

		// A drop in health warns at 20 or below when followCamera is set, and at 5 or below
		// otherwise.
		if (followCamera && curHealth != player.stats[0] && player.stats[0] <= 20 || !followCamera && curHealth != player.stats[0] && player.stats[0] <= 5) {
			notifyState(10);
		}

		// cooldowns pack a count in the upper 16 bits and a base value in the lower 16. This fires
		// when the held slot's value dropped this frame and its count is now zero.
		if (slotId > 1 && slotId == player.params[3] && prevCooldown > cooldowns[slotId] && (cooldowns[slotId] >> 16 & '\uffff') == 0) {
			notifyState(9);
		}

		if (!forceHud && keyStates[14] < 0 && !bonusMode && blockState == 0 && hintText == "" && (!isBusy || deadFlag) && !blockedFlag && !cutsceneFlag) {
			setScreen(9);
		}
	}


	static final void triggerShake() {
		notifyState(14);
		bonusCounter = 14;
		vibrate2(200);
	}

	private static final void applyShake() {
		if (bonusCounter > 0 && !isBusy && !deadFlag) {
			int unusedX = 0;
			int unusedY = 0;
			// Magnitude falls from 6 toward 0 as bonusCounter runs down, for example 13 gives 6.
			// Bits 0 and 1 flip the sign of x and y so the offset jitters.
			int dx = bonusCounter / 2 % 7;
			int dy = bonusCounter / 2 % 7;
			if ((bonusCounter & 1) == 1) {
				dx *= -1;
			}

			if ((bonusCounter & 2) == 2) {
				dy *= -1;
			}

			shakeX = dx;
			shakeY = dy;
			return;
		}
		clearShake();
	}

	private static final void clearShake() {
		shakeX = 0;
		shakeY = 0;
	}

	private static final void setupClip() {
		// A shake set to 14 lasts 15 frames. On the last one the counter reaches -1 and applyShake
		// clears the offset.
		if (!forceHud && bonusCounter >= 0) {
			--bonusCounter;
			screenGraphics.setClip(0, 0, 130, 130);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 130, 130);
			applyShake();
			dirtyFlags = 255;
		}

		if (!bonusMode && activeBlock >= 0 && !bonusReady && (progressValue >= 0 || blockState == 0 && timeLeft > 0)) {
			if (isLocked) {
				screenGraphics.setClip(0, 12, 130, 104);
			} else {
				screenGraphics.setClip(0, 24, 130, 92);
			}
		}

		if (isLocked && hintText != "" && blockState == 0) {
			screenGraphics.setClip(0, 12, 130, 99 + clipHeight - Sprite.lineHeight - 4);
			return;
		}
		screenGraphics.setClip(0, 12, 130, 104);
	}

	private static final void drawParticles() {
		if (!isBusy && !deadFlag) {
			for (int index = 0 ; index < particleCount*3; index+=3) {
				sprites[22].drawFrame(screenGraphics, particleBuffer[index + 0], particleBuffer[index + 1], particleBuffer[index + 2], 0);
			}
		}

		// Particles are cleared every frame, even when not drawn, so callers must add them again
		// each frame.
		particleCount = 0;
	}

	public static final void addParticle(int screenX, int screenY, int animationType) {
		// particleBuffer holds 12 triples of x, y and frame. Further particles in a frame are
		// dropped.
		if (particleCount < 12) {
			particleBuffer[particleCount*3 + 0] = screenX;
			particleBuffer[particleCount*3 + 1] = screenY;
			particleBuffer[particleCount*3 + 2] = animationType;
			particleCount++;
		}
	}

	private static final void fillBackdrop(boolean useColor, int color) {
		if (!useColor) {
			// phase flips every 120 s, so the tint appears on alternate cycles only. In phase 0
			// the colour stays fully transparent.
			int phase = (int)(elapsedB / 120000L) & 1;
			int cycle = (int)(elapsedB / 100L) % 1200;
			color = 0;
			// cycle runs 0..1199, one step per 100 ms of elapsedB. Up to 600, alpha ramps 0..127.
			// Past 600 the masked value wraps, so 127 minus it ramps back down. For example, cycle
			// 900 gives 382 & 255 = 126, halved to 63, which becomes 64.
			int alpha = 255 * cycle / 600 & 255;
			alpha /= 2;
			if (cycle > 601) {
				alpha = 127 - alpha;
				// At cycle 601 the wrap gives 255, halved to 127, which becomes 0. That would
				// blink the overlay off. busyFlag, set by the previous frame's alpha above 40,
				// holds it at 127 instead.
				if (busyFlag && alpha == 0) {
					alpha = 127;
				}
			}

			busyFlag = false;
			switch(phase) {
			case 1:
				color = 200 | alpha << 24;
				if ((color >> 24) > 40) {
					busyFlag = true;
				}
				break;
			default:
				break;
			}
		}

		int index;
		for (index = 0; index < 130; ++index) {
			backdropRow[index] = color;
		}

		// The first 130-pixel row is copied into rows 1 to 4, so backdropRow must hold at least
		// 650 ints.
		for (index = 1; index < 5; ++index) {
			System.arraycopy(backdropRow, 0, backdropRow, index * 130, 130);
		}

	}

	private static final void drawBackdrop2() {
		// Draws 5-row strips from y 12 through 116, covering the play area with the one 130x5
		// block.
		for (int rowY = 12; rowY < 116; rowY += 5) {
			screenGraphics.drawRGB(backdropRow, 0, 130, 0, rowY, 130, 5, true);
		}

	}

	private static void initMissionState() {
		// One flag per unlockIds entry. Flag 0 means the unlock screen is showing.
		missionDone = new boolean[11];

		for (int i = 0; i < 11; i++) {
			missionDone[i] = false;
		}

		missionIndex = 0;
	}

	private static void updateMissionScreen() {
		if (missionDone[0]) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 32, 130, 65);
			screenGraphics.setColor(16777215);
			screenGraphics.drawString("Mission unlocking", 65, 32, 17);
			screenGraphics.drawString(new StringBuffer().append("Unlock #").append(missionIndex + currentZone * 30).toString(), 65, 55, 17);
			screenGraphics.drawString(getString(236 + missionIndex), 65, 75, 17);
			int i;
			if (keyStates[5] < 0) {
				--missionIndex;
				// missionIndex selects 0..29 within the zone, wrapping both ways. The shown number
				// adds 30 per zone.
				if (missionIndex < 0) {
					missionIndex = 29;
				}
			} else if (keyStates[7] < 0) {
				++missionIndex;
				missionIndex %= 30;
			} else if (keyStates[6] < 0) {
				for (i = 0; i < 60; ++i) {
					int j;
					if (i < missionIndex + currentZone * 30) {
						j = 2;
					} else if (i == missionIndex + currentZone * 30) {
						j = 1;
					} else {
						j = 0;
					}

					// achievementBits holds 2 bits per unlock, 4 per byte, for 60 unlocks in 15
					// bytes. For example, unlock 13 lives in byte 3 at shift 2. Earlier unlocks
					// get 2, the chosen one gets 1, later ones 0.
					achievementBits[i / 4] &= (byte) ~(3 << (i % 4) * 2);
					achievementBits[i / 4] |= (byte) (j << (i % 4) * 2);
				}

				missionDone[0] = false;
				missionIndex = 0;
				persistRecord(true);
			} else if (keyStates[1] < 0) {
				missionDone[0] = false;
				missionIndex = 0;
			}

			return;
		}

		// a key sequence from unlockCombo enables the debug toggles bound to unlockIds
		btn: for (int i = 0; i < 15; ++i) {
			if (keyStates[i] < 0) {
				// Once all four combo keys are in, the next key is matched against unlockIds, and
				// its position selects the action.
				if (missionIndex >= unlockCombo.length) {
					for (int j = 0; j < 11; ++j) {
						if (i == unlockIds[j]) {
							switch (j) {
							// Opens the unlock screen preselecting the first entry from this zone
							// on whose state has bit 0 set.
							case 0:
								missionDone[j] = true;
								missionIndex = 0;

								for (int k = currentZone * 30; k < 60; ++k) {
									int bits = (achievementBits[k / 4] & 255) >> (k % 4) * 2 & 3;
									if ((bits & 1) == 1) {
										missionIndex = k - currentZone * 30;
										return;
									}
								}
								return;
							case 1:
							case 2:
							case 3:
							case 9:
								missionDone[j] = !missionDone[j];
								if (j == 3) {
									lastRoll = 0;
									levelIndex = 0;
								}
								break;
							case 4:
								for (int k = 1; k < 6; ++k) {
									// Adds 4 to every slot's count (262144 is 4 << 16) and reloads
									// the low half from cooldownBase. Slot 1 then has its count
									// cleared.
									cooldowns[k] += 262144;
									cooldowns[k] &= ~0xffff;
									cooldowns[k] += cooldownBase[k];
								}

								cooldowns[1] &= 65535;
								if (laserState == 1) {
									laserTime = System.currentTimeMillis();
									laserState = 0;
									laserFlag = false;
									break;
								}
								laserTime = System.currentTimeMillis();
								laserState = 1;
								resetRainDrops();
								laserFlag = true;
								break;
							case 5:
								addBonus(10000);
								break;
							case 6:
								{
									Actor spawned = obtainEntity(3);
									spawned.init((byte) 5, (player.posX >> 8) + randomRange(-10, 11), (player.posY >> 8) + randomRange(10, 20), sprites[currentLevelRow[currentLevelRow.length - 3]], currentLevelRow[currentLevelRow.length - 2], (byte) 1, 3, 3300, 500, 40, -1);
									spawned.params[1] = (byte) (randomRange(0, 4) * 4);
									spawned.flags |= 0x100000;
									spawned.params[14] = (byte) ((currentLevelRow.length - 3) / 3);
									spawned.finish();
									break;
								}
							case 7:
								if (activeBlock >= 0) {
									runBlockScript();
								}
								break;
							case 8:
								if (activeBlock >= 0) {
									endLevel();
								}
								break;
							default:
								break;
							}
							missionIndex = 0;
							continue btn;
						}
						dirtyFlags = 255;
					}
					continue btn;
				}
				// missionIndex doubles as combo progress: each matching key advances it and any
				// other key restarts it.
				if (i == unlockCombo[missionIndex]) {
					++missionIndex;
				} else {
					missionIndex = 0;
				}
			}
		}
	}

	public static final boolean isMissionDone(int index) {
		return missionDone[index];
	}

	private static final void resetStage(boolean fullReset) {
		followCamera = true;
		isBusy = false;
		boosting = false;
		combatActive = true;
		deadFlag = false;
		attackCooldown = 0;
		previousActor = null;
		bonusMode = false;
		if (fullReset) {
			levelIndex = 0;
			lastRoll = 0;
			levelTimer = 0;
		}

		if (activeBlock >= 0 && !bonusReady) {
			endLevel();
		}

		stageTicks = 0;
		gameState2 = -1;
		byte zone = cityZone;
		int animIndex = animSequence[zone] & 31;
		short startX = frameCoords[animIndex][exitTileB * 3 + 0];
		short startY = frameCoords[animIndex][exitTileB * 3 + 1];
		short facing = frameCoords[animIndex][exitTileB * 3 + 2];
		int spawnX = startX + tileToPixelX(zone);
		int spawnY = startY + tileToPixelY(zone);
		int exitChanged = 0;
		// The spawn point above was taken from the previous exitTileB and cityZone. Only
		// afterwards are they replaced by the zone's defaults from levelData, which holds 11 bytes
		// per zone. A change is saved further down.
		if (exitTileB != levelData[currentZone * 11 + 6] || cityZone != levelData[currentZone * 11 + 5]) {
			exitTileB = levelData[currentZone * 11 + 6];
			cityZone = levelData[currentZone * 11 + 5];
			exitChanged = 1;
		}

		if (bonusReady) {
			prepareBonusStage();
			Actor first = entityLists[3];
			int bestPriority = -1;
			Actor escort = null;

			for (Actor entry = first; entry != null; entry = entry.next) {
				if ((entry.flags & 0x800) != 0 && entry.priority > bestPriority) {
					escort = entry;
					bestPriority = entry.priority;
				}
			}

			player = obtainEntity(3);
			// escort must be non-null here. List 3 needs an entry with flag 0x800 and a priority
			// of at least 0.
			byte escortFacing = escort.params[1];
			int minSize = Math.min(escort.stats[4], escort.stats[5]);
			int maxSize;
			// reach is twice the larger size, in fixed point. The player is placed that far from
			// the escort along its facing signs.
			int reach = (maxSize = Math.max(escort.stats[4], escort.stats[5])) * 8 / 4;
			int dirX = Actor.dirTable[escortFacing * 2] > 0 ? 1 : (Actor.dirTable[escortFacing * 2] == 0 ? 0 : -1);
			int dirY = Actor.dirTable[escortFacing * 2 + 1] > 0 ? 1 : (Actor.dirTable[escortFacing * 2 + 1] == 0 ? 0 : -1);
			int sprite_x = escort.posX + dirX * reach >> 8;
			int sprite_y = escort.posY + dirY * reach >> 8;
			// For an even bestPriority the player is also shifted by 1.5 times the smaller size,
			// using the swapped direction signs.
			if (((bestPriority + 1) & 1) != 0) {
				sprite_x += dirY * (minSize * 3) / 2 >> 8;
				sprite_y += dirX * (minSize * 3) / 2 >> 8;
			}

			player.init((byte) 3, sprite_x, sprite_y, sprites[11], 1, (byte) 1, 3, -1, -1, 40, -1);
			player.setFacing(escortFacing);

			// Records which level-row triple matches sprite 11, frame 1, the pair the player was
			// just created with.
			for (int i = 0; i < currentLevelRow.length / 3; ++i) {
				if (currentLevelRow[i * 3] == 11 && currentLevelRow[i * 3 + 1] == 1) {
					player.params[14] = (byte) i;
					break;
				}
			}

			followCamera = false;

			for (int i = 0; i < 4; ++i) {
				orderKeys[i] = 0;
			}

			actorSlot = 3;
			orderEntities[actorSlot] = player;
			Actor.nextState = 5;
		} else {
			if (player == null) {
				player = new Actor();
			} else {
				player.reset();
			}

			player.init((byte) 4, spawnX, spawnY, sprites[2], 0, (byte) 1, 2, 1792, 32767, 100, -1);
			player.setFacing(facing);
			player.stats[0] = playerSpeed;
			player.flags &= ~0x18;
			player.params[3] = 1;
			cooldowns[1] = cooldownBase[1];
			refreshWeapons();

			for (int i = 0; i < 3; ++i) {
				if (playerInitials[i] > 0) {
					spawnItem(playerInitials[i]);
				}
			}

			// A pending vehicle spawn replaces the on-foot player. The on-foot actor is kept in
			// previousActor and its state stored first.
			if (pendingSpawn >= 0) {
				previousActor = player;
				storeVehicleState(previousActor.params[10], previousActor.params[9]);
				player = obtainEntity(3);
				player.init((byte) 3, spawnX, spawnY, sprites[currentLevelRow[pendingSpawn * 3]], currentLevelRow[pendingSpawn * 3 + 1], (byte) 1, 3, -1, -1, 40, -1);
				player.setFacing(facing);
				player.params[14] = pendingSpawn;
				player.stats[0] = vehicleHealth;
				player.setRank(0);
				if (pendingSpawn == 0) {
					player.flags |= 0x20;
				}

				followCamera = false;
				addEffect(player, 1);
			}

			// pendingSpawn is consumed by this reset.
			pendingSpawn = -1;
		}

		updateSlotIcons();
		if (exitChanged != 0) {
			persistRecord(true);
		}

		cameraTarget = player;
		// 16640 is 65 << 8 and 13312 is 52 << 8: half of the 130-pixel width and of the 104-pixel
		// play height. This puts the player in the view centre, in 8-bit fixed point.
		clampViewPosition(player.posX - 16640, player.posY - 13312);

		// -1 matches no cell, so every corner cell is treated as new.
		for (int i = 0; i < 4; ++i) {
			cornerCellsC[i] = -1;
			cornerCellsB[i] = -1;
		}

		resetPathing();
		clampViewPosition(player.posX - 16640, player.posY - 13312);
		cameraX3 = 6;
		cameraY2 = 3;
		cameraState = cellIds[0];
		if (bonusReady) {
			cameraX3 = 0;
			cameraY2 = 0;
			cameraState = 0;
		} else {
			trySpawnInfantry();
			trySpawnRoute();
		}

		dirtyFlags = 255;
		if (fullReset) {
			if (blockState == 0) {
				activeBlock = -1;
				progressValue = -1;
				hintText = "";
				statusText2 = "";
				captionText = "";
				dialogLineOne = "";
				textTimer = 0;
			}

			resetSelectionState();
		}

	}
}
