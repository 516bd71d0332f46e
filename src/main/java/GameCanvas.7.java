import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static. Positions are fixed point with 8 fraction bits, so >> 8 gives pixels
 * and << 8 turns pixels back.
 */
public final class Game extends Canvas implements Runnable {
    static int speedDivisor = 100;
    /**
     * Reaching baseScale through a null cast is legal because the field is static, so no
     * NullPointerException is thrown. Static fields initialize in textual order, so baseScale is
     * already 100 here and the value is 65536 / 200 = 327, with the fraction dropped.
     */
    static final int STEP_SIZE = 65536 / (((Game)null).speedDivisor * 2);
    static byte[] extraData;
    static int[] cellIndex;
    static byte[] tileData;
    static byte[] levelData2;
    static byte[] cellKinds;
    static byte[] mapBytes;
    static short[] objectData;
    static short[] hitBoxes;
    static short[] collisionData;
    static short[] moverCosts;
    static short[] scriptData;
    static short[] triggerData;
    static short[] animTimes;
    static short[] animIds;
    static short[] animFlags;
    static byte[] textData;
    static int[] colorTable;
    static byte[] soundData;
    static short[] actorIds;
    static short[] menuData;
    static byte[] bitmapData;
    public static short coins;
    static byte[] soundFlags;
    static short[] shortValues;
    static int cameraFrame;
    static Graphics gfx = null;
    static byte[] keyStates;
    static int selectedKey;
    static long frameTime;
    static long frameTick2 = 0L;
    static Image[] bannerImages;
    static Image[] buttonImages;
    static Image[] selectImages;
    static String[] appProperties;
    static byte[] enabledEntries;
    static byte enabledCount;
    static byte[] enabledSubEntries;
    static byte enabledSubCount;
    static byte[] enabledExtraEntries;
    static int[][] cellLinks;
    static short[][] pathNodes;
    static short[][] spawnPoints;
    static short[][] spawnTypes;
    static short[][] doorTargets;
    static short[][] itemPoints;
    static byte[] levelConfig;
    static boolean optionFlag;
    static Animation[] sprites = new Animation[25];
    static int moveCount;
    static int levelTicks;
    static int animCounter;
    static boolean nightPeak = false;
    static Ship player = null;
    static byte difficulty2;
    static byte pendingAction;
    static byte spawnRoom;
    static byte pendingSpawn;
    static final int[] bestScores = new int[6];
    static short playerHealth;
    static Ship trackedShip;
    static Ship followedShip;
    static Ship pickedShip;
    static final Ship emptyTile = new Ship();
    static int hitIndex;
    static int lastEvent;
    static int hitCount;
    private static int comboCount;
    private static int bestTime;
    static int score;
    static byte levelCap;
    static boolean playerOnFoot;
    static boolean hidden;
    static boolean scriptPaused;
    static boolean showDirections;
    static boolean blocked;
    static boolean inCutscene;
    static boolean dialogOpen;
    static byte difficultyToggle = 1;
    static int currentLevel;
    static int musicId = -1;
    private static long lastFrameTime2;
    public static final int[] cornerOffsets = new int[]{0, 0, 130, 0, 0, 104, 130, 104};
    static final int[] cellIds = new int[4];
    static final int[] slotIds = new int[4];
    static final int[] cellCoords = new int[4];
    static int cameraX;
    static int cameraY;
    static final byte[] buttonMap = new byte[15];
    static Animation font;
    public static int dirtyFlags;
    private static int idleTimer;
    static final short[] emptyRange = new short[14];
    static int activeSlot2 = -1;
    static int tutorialStep;
    static int cameraTargetX;
    static int cameraTargetY;
    static int frameWidth;
    static int frameHeight;
    static boolean bonusUnlocked;
    static boolean battleMode;
    static boolean hideOption;
    static int timer;
    static Ship escortShip;
    static String hintText;
    static int bonus;
    private static final byte[] bitmap = new byte[15];
    private static int startDelay;
    static int pixelTileWidth;
    static int pixelTileHeight;
    static byte[] indexTable1;
    static int mapPixelWidth;
    static int mapHeight;
    static int cameraBaseX;
    static int cameraBaseY;

    public static final void adjustCoins(int n) {
        score += n;
        levelCap = 0;
        // Stops at the first threshold not exceeded, so after the decrement armor is the index of
        // the last threshold exceeded in a row from the start, or -1. Thresholds {1, 5} with cash
        // 30000 end at 0. Armor is worked out before cash is clamped below.
        while (levelCap < textData.length && score > textData[levelCap]*10000) {
            levelCap++;
        }
        levelCap--;
        // A negative balance goes through settleCharges first; whatever is still below zero is
        // floored at 0.
        if (score > 999999999) {
            score = 999999999;
        } else if (score < 0) {
            collectPayout();
        }
        if (score < 0) {
            score = 0;
        }
    }

    private static final void initActorLists() {
        int gw = Game.pixelTileWidth;
        int gh = Game.pixelTileHeight;
        currentLevel = Game.tileTypeAt(player.posX, player.posY);
        // Snap the camera to the cell holding the player: posX 25600 is 100 px, which with a
        // cellWidth of 32 becomes 96.
        cameraX = player.posX >> 8;
        cameraX /= gw;
        cameraX *= gw;
        cameraY = player.posY >> 8;
        cameraY /= gh;
        cameraY *= gh;
        for (int i = 0; i < 4; ++i) {
            // Addition binds tighter than the shift, so this is (viewX + offset) << 8. The four
            // offset pairs are the corners of a 130 by 104 view.
            int cx = cameraBaseX + cornerOffsets[i * 2] << 8;
            int cy = cameraBaseY + cornerOffsets[i * 2 + 1] << 8;
            // A corner past the end of animSequence keeps its old type and index values.
            if (Game.tileIndexAt(cx, cy) >= indexTable1.length) continue;
            cellIds[i] = Game.tileTypeAt(cx, cy);
            slotIds[i] = cellCoords[i];
            cellCoords[i] = Game.tileIndexAt(cx, cy);
            if (slotIds[i] == cellCoords[i]) continue;
            boolean reuse = false;
            for (int k = 0; !reuse && k < 4; ++k) {
                // Reuse when this tile sat under any corner last tick, or another corner shows it
                // now. Corners after i still hold last tick's index, so when two corners enter the
                // same new tile together only the first of them spawns its objects.
                if (slotIds[k] != cellCoords[i] && (k == i || cellCoords[k] != cellCoords[i])) continue;
                reuse = true;
            }
            if (reuse) continue;
            Game.spawnPlacedUnits(cellIds[i], cellCoords[i]);
        }
    }

    private static final void updatePlayerTick() {
        // Precedence makes the upper bound (mapPixelWidth - 1) << 8; the lower bound is one
        // fixed-point unit, not one pixel.
        player.posX = Math.max(1, player.posX);
        player.posX = Math.min(player.posX, Game.mapPixelWidth - 1 << 8);
        player.posY = Math.max(1, player.posY);
        player.posY = Math.min(player.posY, Game.mapHeight - 1 << 8);
        Game.initActorLists();
        if (Game.handleBonusState()) {
            return;
        }
        if (hitCount > 0) {
            // After a level-up the timer starts at -2000 and rises 80 per tick while not
            // animating: 25 ticks of grace, then one level lost per further 5 ticks. The flag is
            // raised on the tick the timer climbs back to zero.
            if (bestTime < 0 && 80 >= -bestTime) {
                Game.dirtyFlags |= 16;
            }
            if (!optionFlag) {
                bestTime += 80;
                while (bestTime >= 400) {
                    reduceLevel(1);
                    bestTime -= 400;
                }
            }
        }
        if (hidden || blocked) {
            Game.trackedShip = null;
            Game.followedShip = null;
            player.setSpeed(0);
            Game.computeCameraTarget();
            // Leave once distance passes 80, or earlier on key 6 once it is above 1.
            if (moveCount > 80 || moveCount > 1 && keyStates[6] < 0) {
                if (hidden) {
                    // levelData holds 11 bytes per zone; bytes 10 and 9 give cityZone and exitTile
                    // after being busy, bytes 8 and 7 after death.
                    Game.spawnRoom = levelConfig[difficulty2 * 11 + 10];
                    Game.pendingSpawn = levelConfig[difficulty2 * 11 + 9];
                } else if (blocked) {
                    Game.spawnRoom = levelConfig[difficulty2 * 11 + 8];
                    Game.pendingSpawn = levelConfig[difficulty2 * 11 + 7];
                }
                
                Game.playerHealth = 100;
                Game.tickItems();
                Game.updateItemCharges();
                Game.resetLevel(true);
                Game.playSound(18);
                return;
            }
        } else if (playerOnFoot) {
            Game.updateFollowMode();
            // Keeps posY at least stats[3]: with stats[3] = 512 a posY of 300 becomes 512, while
            // 1000 passes unchanged.
            player.posY = Math.max(0, player.posY - player.stats[3]) + player.stats[3];
        } else {
            Game.updateInput();
            Game.lastEvent = -1;
        }
        if (Game.trackedShip == null || player.velX != 0 || player.velY != 0) {
            Game.computeCameraTarget();
        }
        // Every 32nd tick, announce the area only when its variant changed.
        if ((frameTick2 & 31L) == 0L) {
            int cellVersion = Game.tileVariantAt(player.posX, player.posY);
            if (musicId != cellVersion) {
                Game.addMessage(Game.getText(108 + cellVersion), 0, false);
                musicId = cellVersion;
            }
        }
        Game.pickedShip = null;
        if (!hidden && player.stats[0] <= 0 && playerOnFoot) {
            player.performAction(7, null);
        }
    }

    private static final void updateFollowMode() {
        int i;
        if (Game.showDirections) {
            byte playerType = player.props[3];
            if (Game.scriptPaused && player.actionTimer > objectData[playerType]) {
                Game.reloadWeapons();
                Game.scriptPaused = false;
                Game.dirtyFlags |= 4;
                player.actionTimer = 0;
            }
            if ((player.flags & 8) != 0 && playerType == 5) {
                Game.updateAimMode();
                return;
            }
            Game.hitIndex = Game.findCollidingSlot();
            if (Game.hitIndex != -1) {
                inCutscene = true;
                moveCount = 0;
            }
            else if (lastEvent != -1) {
                addMessage(Game.getText(55), 0, true);
            }
            else if (Game.pickedShip != null) {
                addMessage(Game.getText(56), 0, true);
            }
            else if (Game.activeSlot2 == -1) {
                activeSlot2 = Game.findHoveredEntity();
                if (activeSlot2 != -1) {
                    hintText = "";
                    Game.startScene();
                    Game.playSound(3);
                    Game.stepScript();
                }
            }
            followedShip = Game.findNearestUnit(3, 3240);
            // The hover target wins unless it is at least twice as far away as the alt focus.
            if (Game.pickedShip != null && followedShip != null && Game.pickedShip.distanceTo(player) < 2 * followedShip.distanceTo(player)) {
                followedShip = null;
            }
            if (followedShip != null) {
                player.faceTowards(followedShip.centerX(), followedShip.centerY());
            }
            if (keyStates[12] < 0 && !Game.scriptPaused && Game.cycleWeapon(1)) return;
            if (keyStates[11] < 0 && !Game.scriptPaused && Game.cycleWeapon(5)) return;
            if ((player.flags & 8) != 0) {
                // -25 clears bits 8 and 16; bit 8 is set again, so only bit 16 really changes.
                player.flags &= -25;
                player.flags |= 8;
                trackedShip = Game.findTarget(player, 0, 7562);
                if (keyStates[6] != 0) {
                    player.performAction(4, trackedShip);
                    if (Game.trackedShip != null) {
                        Game.levelTicks = -30;
                    } else if (player.actionTimer == 0) {
                        if (player.props[3] == 1) {
                            Game.playSound(12);
                        } else {
                            Game.playSound(13);
                        }
                    }
                }
            } else if (keyStates[6] != 0) {
                player.flags &= -25;
                player.flags |= 8;
                player.resetAnimation();
                Game.levelTicks = -30;
                Game.applyExplosion(player.posX, player.posY, 0, 7680, player);
                if (player.props[3] == 5) {
                    addMessage(Game.getText(87), 0, true);
                    Game.onSpecialSelected();
                    keyStates[6] = 0;
                    return;
                }
            }
            // Drops the attack pose and target once attackCooldown passes 30.
            if ((Game.trackedShip != null || (player.flags & 8) != 0) && Game.levelTicks > 30) {
                Game.computeCameraTarget();
                player.flags &= -25;
                Game.trackedShip = null;
                player.resetAnimation();
            }
            if (Game.trackedShip != null && (Game.trackedShip.flags & 32) == 32 && Game.trackedShip.props[0] != 5) {
                Game.markPlayerHit(10);
            }
            if (keyStates[1] < 0) {
                if (lastEvent >= 0) {
                    Game.idleTimer = -1;
                    Game.dialogOpen = true;
                    Game.moveCount = 0;
                    // Assignment, not OR: any other pending dirty bits are replaced.
                    Game.dirtyFlags = 983295;
                    return;
                }
                if (Game.followedShip != null) {
                    Game.showDirections = false;
                    player.setTarget(followedShip);
                    Game.trackedShip = null;
                } else if (Game.pickedShip != null) {
                    lastEvent = 1;
                    Game.idleTimer = -1;
                    Game.setState(8);
                    Game.dirtyFlags = 983295;
                    return;
                }
            }
            lastEvent = -1;
            if ((i = Game.findPressedDirection()) >= 0) {
                if (i != player.props[1]) {
                    lastFrameTime2 = Game.frameTime;
                }
                if (Game.trackedShip != null && !isInDirection(player, trackedShip, i)) {
                    trackedShip = null;
                }
                player.flags &= -25;
                player.setDirection(i);
                player.applyMask(61439);
            } else if (player.movement() != 0) {
                Game.computeCameraTarget();
                player.setSpeed(0);
                player.resetAnimation();
                if (Game.levelTicks < 0) {
                    player.flags &= -25;
                    player.flags |= 8;
                }
            } else {
                player.resetAnimation();
            }
            if (Game.trackedShip != null && player.velX == 0 && player.velY == 0) {
                Game.centerCameraOn(trackedShip);
            }
            player.update();
            randomRange(player.props[10], player.props[9]);
            return;
        }
        if ((player.flags & 1024) != 0) {
            player.update();
            randomRange(player.props[10], player.props[9]);
            Game.computeCameraTarget();
            return;
        }
        if (Game.followedShip == null && player.isReady()) {
            Game.showDirections = true;
            // Replaces every flag bit with 2 instead of adding it.
            player.flags = 2;
            player.resetAnimation();
            return;
        }
        // Any of keys 1 to 10 while an alt focus exists returns to combat.
        if (Game.followedShip != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
            Game.showDirections = true;
            Game.followedShip.setMode((byte)0, null);
            player.flags = 2;
            player.resetAnimation();
            return;
        }
        player.update();
        randomRange(player.props[10], player.props[9]);
        if (Game.followedShip != null) {
            player.performAction(1, followedShip);
            if (!playerOnFoot) {
                if (Ship.targetKind == 2 || Ship.targetKind == 5 || Ship.targetKind == 8) {
                    Game.playSound(19);
                    return;
                }
                Game.playSound(20);
            }
        }
    }

    private static final void updateAimMode() {
        int playerType;
        if ((playerType = Game.findPressedDirection()) >= 0) {
            int i = playerType * 2;
            // The shift applies last: vector * 2048 * 80 / baseScale >> 8, so a component of 1
            // gives 1638 >> 8 = 6.
            int vx = Ship.directionVectors[i] * 2048 * 80 / speedDivisor >> 8;
            int vy = Ship.directionVectors[i + 1] * 2048 * 80 / speedDivisor >> 8;
            Game.emptyTile.posX += vx;
            Game.emptyTile.posY += vy;
            // 27904 is 109 px; a step that would take the cursor farther from the player is undone
            // on that axis only.
            if (Math.abs(Game.emptyTile.posX - Game.player.posX) > 27904) {
                Game.emptyTile.posX -= vx;
            }
            if (Math.abs(Game.emptyTile.posY - Game.player.posY) > 27904) {
                Game.emptyTile.posY -= vy;
            }
            // 2560 is 10 px; the cursor stays 10 px inside every map edge.
            if (Game.emptyTile.posX < 2560) {
                Game.emptyTile.posX = 2560;
            }
            if (Game.emptyTile.posX > Game.mapPixelWidth - 10 << 8) {
                Game.emptyTile.posX = Game.mapPixelWidth - 10 << 8;
            }
            if (Game.emptyTile.posY < 2560) {
                Game.emptyTile.posY = 2560;
            }
            if (Game.emptyTile.posY > Game.mapHeight - 10 << 8) {
                Game.emptyTile.posY = Game.mapHeight - 10 << 8;
            }
        }
        player.flags &= -25;
        player.flags |= 8;
        if (keyStates[6] > 0) {
            player.performAction(4, trackedShip);
            Game.trackedShip = Game.emptyTile;
            Game.levelTicks = -30;
        } else if (keyStates[1] < 0) {
            player.flags &= -25;
            Game.centerCameraOn(player);
            return;
        } else if (keyStates[12] < 0) {
            if (!Game.scriptPaused) {
                Game.cycleWeapon(1);
                trackedShip = null;
                return;
            }
        }
        else if (keyStates[11] < 0 && !Game.scriptPaused) {
            Game.cycleWeapon(5);
            trackedShip = null;
            return;
        }
        player.setSpeed(0);
        player.aim();
        player.setPoseIndex(-1);
        player.update();
        Game.centerCameraOn(Game.emptyTile);
    }

    public static final void onSpecialSelected() {
        Game.emptyTile.posX = player.posX;
        Game.emptyTile.posY = player.posY;
        // The cursor goes 39 times the facing vector ahead of the player.
        emptyTile.posX += Ship.directionVectors[player.props[1] * 2] * 39;
        emptyTile.posY += Ship.directionVectors[player.props[1] * 2 + 1] * 39;
        Game.trackedShip = Game.emptyTile;
        player.setTarget(Game.emptyTile);
    }

    private static final void updateInput() {
        if (Game.showDirections) {
            if (tutorialStep == 40 && (player.flags & 2048) != 0 && player.isInside(Game.cameraTargetX, Game.cameraTargetY, Game.cameraTargetX + (Game.frameWidth << 8), Game.cameraTargetY + (Game.frameHeight << 8))) {
                if (Game.meetsRequirements()) {
                    player.flags |= 4;
                    Game.stepScript();
                }
            }
            if (tutorialStep == 32 && (player.flags & 2048) != 0) {
                if (Game.meetsRequirements()) {
                    Game.escortShip = null;
                    Game.stepScript();
                }
            }
            Game.followedShip = null;
            if (Game.scriptPaused && player.actionTimer > objectData[3]) {
                Game.reloadWeapons();
                Game.scriptPaused = false;
                Game.dirtyFlags |= 4;
                player.actionTimer = 0;
            }
            Game.hitIndex = Game.findCollidingSlot();
            if (Game.hitIndex != -1) {
                Game.inCutscene = true;
                Game.moveCount = 0;
                Ship.targetDirection = -1;
                Game.animCounter = 0;
            }
            if (!Game.battleMode && keyStates[1] < 0) {
                player.performAction(2, null);
            }
            // Rotates toward targetDirection once animTicks reaches 5 and clears it on arrival.
            if (Ship.targetDirection >= 0 && Game.animCounter >= 5) {
                if (player.props[1] != Ship.targetDirection) {
                    player.rotate(false);
                } else {
                    Ship.targetDirection = -1;
                    player.props[17] = 0;
                }
            } else if (Game.difficultyToggle == 1) {
                Ship.accelerating = false;
                Ship.reversing = false;
                Ship.braking = false;
                Ship.drifting = false;
                if (keyStates[3] != 0) {
                    Ship.accelerating = true;
                    player.accelerate(1);
                } else if (keyStates[9] != 0) {
                    Ship.reversing = true;
                    player.accelerate(-1);
                } else if (keyStates[12] != 0) {
                    Ship.braking = true;
                    player.accelerate(-1);
                    if (player.speed <= 0) {
                        player.props[17] = 0;
                        player.speed = 0;
                    }
                }
                if (keyStates[7] > 0 && keyStates[5] == 0) {
                    // A drift needs this side to be the first key pressed, forward speed, and
                    // |velX| + |velY| of at least 512; otherwise it is an ordinary steer.
                    if (Game.selectedKey == 7 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                        Ship.drifting = true;
                        // Adding 15 and masking to four bits steps one place back on the
                        // 16-direction wheel, wrapping 0 to 15. The angle follows: facing 3 gives
                        // (256 - 48) << 8 = 53248.
                        player.props[1] += 15;
                        player.props[1] &= 0xf;
                        player.angle = 256 - player.props[1] * 16 << 8;
                        player.driftState = 1;
                    } else {
                        player.steer(1);
                    }
                } else if (keyStates[5] > 0 && keyStates[7] == 0) {
                    if (Game.selectedKey == 5 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                        Ship.drifting = true;
                        player.props[1]++;
                        player.props[1] &= 0xf;
                        player.angle = 256 - player.props[1] * 16 << 8;
                        player.driftState = 1;
                    } else {
                        player.steer(-1);
                    }
                } else if (keyStates[5] < 0 || keyStates[7] < 0) {
                    player.steer(0);
                }
            } else {
                int i;
                if ((i = Game.findPressedDirection()) >= 0) {
                    int diff;
                    // Directions run 0 to 15, so a gap of 7 to 9 means roughly behind; that input
                    // reverses instead of turning.
                    if (Math.abs(diff = i - player.props[1]) >= 7 && Math.abs(diff) <= 9) {
                        Ship.reversing = true;
                        player.accelerate(-1);
                        player.steer(0);
                        if (player.speed < 0 && Ship.targetDirection != i) {
                            player.accelerate(-1);
                            Game.animCounter = 0;
                            Ship.targetDirection = (byte)i;
                        }
                    } else {
                        // Speed up when already facing the wanted direction, with one step of
                        // slack from an odd facing, or while props[17] is at most 2.
                        if (Math.abs(diff) <= (player.props[1] & 1) || player.props[17] <= 2) {
                            Ship.accelerating = true;
                            player.accelerate(1);
                        }
                        if (Math.abs(diff) == 0) {
                            player.steer(0);
                        } else {
                            // Steer against the sign of diff, except past 8 steps, where the short
                            // way round wraps. Facing 1 and wanting 14 gives diff 13, so steer +1;
                            // facing 1 and wanting 4 gives diff 3, so steer -1.
                            int dir = Math.abs(diff) > 8 ? (diff >= 0 ? 1 : -1) : -(diff >= 0 ? 1 : -1);
                            player.steer(dir);
                        }
                    }
                } else if (keyStates[12] != 0) {
                    Ship.braking = true;
                    player.accelerate(-1);
                    if (player.speed <= 0) {
                        player.props[17] = 0;
                        player.speed = 0;
                    }
                } else {
                    Ship.accelerating = false;
                    Ship.braking = false;
                    Ship.reversing = false;
                    Ship.drifting = false;
                    Game.computeCameraTarget();
                    player.steer(0);
                }
            }
            if (!Game.battleMode && keyStates[6] != 0 && (player.flags & 0x400) == 0) {
                trackedShip = Game.findTarget(player, 0, 7562);
                player.performAction(4, trackedShip);
                player.flags |= 8;
                Game.levelTicks = 0;
                return;
            }
            if ((player.flags & 8) != 0) {
                // Keeps re-picking a target while attackCooldown is under 30, then drops attack
                // bit 8.
                if (Game.levelTicks < 30) {
                    Game.trackedShip = Game.findTarget(player, 0, 7562);
                    return;
                }
                player.flags &= -9;
                player.props[5] = 0;
                return;
            }
            Game.trackedShip = null;
            player.props[5] = 0;
        }
    }

    static final void markPlayerHit(int n) {
        if (isUnlocked(3)) {
            return;
        }
        if (!playerOnFoot && (player.flags & 32768) != 0) {
            return;
        }
        if (hideOption) {
            return;
        }
        if (!optionFlag) {
            return;
        }
        // Any progress cancels decay built up after the grace period.
        if (bestTime > 0) {
            bestTime = 0;
        }
        if (hitCount == 5) {
            return;
        }
        int n3 = hitCount;
        if (n >= 9) {
            if (n == 12) {
                // Code 12 forces one level up, capped at 4.
                hitCount++;
                bestTime = -2000;
                hitCount = Math.min(hitCount, 4);
                dirtyFlags |= 16;
                comboCount = cellIndex[hitCount];
                startDelay = levelData2[hitCount];
            } else if (hitCount == 0) {
                hitCount = 1;
                bestTime = -2000;
                dirtyFlags |= 16;
                comboCount = 140;
                System.out.println("1");
                addMessage(new StringBuffer().append(getText(54)).append(hitCount).toString(), 0, true);
                startDelay = levelData2[hitCount];
            }
        } else {
            // levelGains holds 5 columns per n, one per level 0 to 4; level 5 returned above.
            comboCount += extraData[n * 5 + hitCount];
            // fadeLevels[i] is the roll needed to go from level i to i + 1; reduceLevel drops back
            // through the same entries.
            if (comboCount >= cellIndex[hitCount]) {
                hitCount++;
                bestTime = -2000;
                dirtyFlags |= 16;
                System.out.println("2");
                addMessage(new StringBuffer().append(getText(54)).append(hitCount).toString(), 0, true);
                startDelay = levelData2[hitCount];
            }
        }
        // Notifies 3 plus the new level, only when the level rose.
        if (hitCount > n3) {
            playSound(4 + hitCount - 1);
        }
    }

    static final void reduceLevel(int n) {
        comboCount -= n;
        int n2 = hitCount;
        // May drop several levels at once; reaching 0 also resets the roll.
        while (hitCount >= 1 && comboCount < cellIndex[hitCount - 1]) {
            --hitCount;
        }
        if (hitCount <= 0) {
            comboCount = 0;
            hitCount = 0;
        } else if (hitCount != n2) {
            dirtyFlags |= 16;
            if (hitCount != 0) {
                addMessage(new StringBuffer().append(getText(54)).append(hitCount).toString(), 0, true);
            }
        }
        startDelay = levelData2[hitCount];
    }

    static final void decrementLevel() {
        --hitCount;
        dirtyFlags |= 16;
        if (hitCount <= 0) {
            comboCount = 0;
            hitCount = 0;
        } else {
            comboCount = cellIndex[hitCount];
            addMessage(new StringBuffer().append(getText(54)).append(hitCount).toString(), 0, true);
        }
        startDelay = levelData2[hitCount];
    }

    static final void applyOutcome(int n, int n2) {
        String string = Game.getText(43 + n);
        Game.playSound(23);
        switch (n) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: {
                // Effects 0 to 4 map to cooldown slots 1 to 5.
                int n3 = 1 + (n - 0);
                int n4 = bestScores[n3];
                int n5 = n2;
                // high 16 bits hold the stock count, low 16 bits the current amount
                int n6;
                if (n4 == 0) {
                    // An empty slot starts with n2 - 1 in stock and the base amount loaded: n2 = 3
                    // with base 20 gives (2 << 16) | 20.
                    n6 = n5 - 1 << 16 | mapBytes[n3];
                    if (n3 == player.props[3]) {
                        scriptPaused = true;
                    }
                } else {
                    // Stock is capped at 4095; the current amount is kept.
                    n6 = (n4 & 65535) + (Math.min((n4 >> 16) + n5, 4095) << 16);
                }
                bestScores[n3] = n6;
                // In follow mode a higher slot, up to 5, becomes the player's type.
                if (playerOnFoot && player.props[3] < n3 && n3 <= 5) {
                    player.props[3] = (byte)n3;
                }
                Game.dirtyFlags |= 4;
                break;
            }
            case 6: {
                Game.adjustCoins(n2);
                Game.addMessage(new StringBuffer().append(Game.intToPriceString(n2)).append(" ").append(Game.getText(49)).toString(), 0, false);
                // Returns early so only the cash message shows, not the generic one.
                return;
            }
            case 9: {
                Game.player.stats[0] += 30;
                if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                playerHealth = player.stats[0];
                Game.dirtyFlags |= 2;
                break;
            }
            case 7: {
                int n7 = Game.randomRange(0, 7);
                int n8 = Game.randomRange(1, 16);
                emptyRange[n7 * 2 + 1] += n8;
                break;
            }
            // Last case, so no break is needed.
            case 8: {
                Game.decrementLevel();
            }
        }
        Game.addMessage(string, 0, false);
    }

    private static int findCollidingSlot() {
        if (Game.battleMode) {
            return -1;
        }
        if (cellLinks == null) {
            return -1;
        }
        int[] slots;
        if ((slots = cellLinks[Game.currentLevel]) == null) {
            return -1;
        }
        for (int i = 0; i < slots.length; i += 5) {
            // Each record is 5 ints: x, y, two values not read here, and a size with width in the
            // low 16 bits and height in the high 16, read unsigned. Precedence makes the far edge
            // (x + width) << 8. The first match wins.
            if (!Game.player.isInside(slots[i + 0] << 8, slots[i + 1] << 8, slots[i + 0] + (slots[i + 4] & 65535) << 8, slots[i + 1] + (slots[i + 4] >>> 16) << 8)) continue;
            return i / 5;
        }
        return -1;
    }

    private static final void updateCutscene() {
        Game.drawBand(43, 88);
        Game.font.currentPalette = 1;
        if (Game.hitIndex != -1) {
            Game.font.drawTextById(Game.gfx, 63 + Game.difficulty2, 65, 48, 17);
        } else {
            Game.font.drawTextById(Game.gfx, 65, 65, 48, 17);
        }
        Game.font.drawTextById(Game.gfx, 94 - Game.cameraFrame * 2, 65, 72, 3);
        Game.font.drawTextById(Game.gfx, 93 + Game.cameraFrame * 2, 65, 81, 3);
        Game.gfx.setClip(0, 0, 130, 130);
        Game.gfx.setColor(0);
        Game.gfx.fillRect(0, 0, 130, 16);
        Game.gfx.fillRect(0, 110, 130, 20);
        Game.drawSoftkeys(36, -1, 40);
        if (keyStates[9] < 0 || keyStates[3] < 0) {
            // cameraOffset toggles between the two panel choices; the keys are zeroed so one press
            // toggles once.
            Game.cameraFrame ^= 1;
            keyStates[9] = 0;
            keyStates[3] = 0;
            return;
        }
        if (keyStates[6] < 0 || keyStates[14] < 0) {
            keyStates[6] = 0;
            keyStates[14] = 0;
            inCutscene = false;
            if (Game.cameraFrame == 0) {
                Game.updateItemCharges();
                if (Game.hitIndex != -1) {
                    player.performAction(8, null);
                    Game.nightPeak = false;
                    return;
                }
                Game.battleMode = true;
                Game.pendingAction = difficulty2;
                Game.setState(6);
                return;
            }
            resetPlayerPosition();
            return;
        }
        if (keyStates[13] < 0) {
            keyStates[13] = 0;
            inCutscene = false;
            resetPlayerPosition();
        }
    }

    private static final void resetPlayerPosition() {
        int n;
        int n2;
        int n3;
        int n4;
        int n5;
        int n6;
        if (Game.hitIndex != -1) {
            n6 = Game.currentLevel;
            // Each frameCoords row gives x and y relative to the cell origin in cameraX and
            // cameraY, then a facing direction.
            n5 = Game.pathNodes[n6][0];
            n4 = Game.pathNodes[n6][1];
            n3 = Game.pathNodes[n6][2];
            n2 = n5 + cameraX;
            n = n4 + cameraY;
            player.posX = n2 << 8;
            player.posY = n << 8;
            player.setSpeed(0);
            player.props[17] = 0;
            player.setDirection(n3);
        } else {
            Game.abortScript();
            Game.activeSlot2 = -1;
            Game.bonus = 0;
            Game.timer = 0;
            // 7680 moves the player 30 px to the right.
            Game.player.posX += 7680;
        }
        
        // 16640 and 13312 are 65 and 52 px, half of the 130 by 104 view, so the view centers on
        // the player.
        Game.setCameraPosition(Game.player.posX - 16640, Game.player.posY - 13312);
        Game.dirtyFlags |= 255;
        Game.checkCollisions(player);
    }

    private static byte computeAggression() {
        // Cash gives one point per 100000, up to 25.
        int n = Math.min(25, score / 100000);
        int n2 = 0;
        // each byte packs four 2-bit states; state 2 counts as finished
        for (int i = 0; i < 60; ++i) {
            int n3;
            int n4 = bitmap[i / 4] & 255;
            if ((n3 = n4 >> i % 4 * 2 & 3) != 2) continue;
            ++n2;
        }
        // Scales up to 60 finished states onto 75 points, so the rank peaks at 100 and fits a
        // byte; 12 finished gives 15.
        int finishedMissions = n2 * 75 / 60;
        return (byte)(n + finishedMissions);
    }

    public static final int findPressedDirection() {
        for (int i = 0; i < Game.keyStates.length; ++i) {
            // Returns the first mapped key with a non-zero state, in array order, and clears
            // player flag 1024 on the way.
            if (Game.buttonMap[i] < 0 || Game.keyStates[i] == 0) continue;
            Game.player.flags &= -1025;
            return Game.buttonMap[i];
        }
        return -1;
    }

    public static final boolean handleBonusState() {
        if (Game.activeSlot2 >= 0) {
            if (Game.bonus == 0 && Game.canAdvanceState()) {
                if (Game.tutorialStep == 8) {
                    Game.addMessage(Game.getText(98), 1, true);
                }
                Game.stepScript();
            }
            // True only with a block active and bonusMode on, which ends the caller's tick early.
            if (Game.bonusUnlocked) {
                return true;
            }
        }
        return false;
    }

    public static final void reloadWeapons() {
        // refill an empty slot from its stock, taking one off the stock count
        for (int i = 2; i < 6; ++i) {
            int n;
            int n2 = bestScores[i];
            if ((n = n2 & 65535) != 0 || (n2 & -65536) == 0) continue;
            // Only slots 2 to 5, and only when the current amount is 0 and stock remains: (2 <<
            // 16) | 0 with base 20 becomes (1 << 16) | 20.
            Game.bestScores[i] = (n2 & -65536) - 65536 + mapBytes[i];
        }
    }
}
