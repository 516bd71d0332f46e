import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static. Positions are fixed point with 8 fraction bits, so >> 8 gives pixels
 * and << 8 turns pixels back.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int baseScale = 100;
    /**
     * Reaching baseScale through a null cast is legal because the field is static, so no
     * NullPointerException is thrown. Static fields initialize in textual order, so baseScale is
     * already 100 here and the value is 65536 / 200 = 327, with the fraction dropped.
     */
    static final int unitScale = 65536 / (((GameCanvas)null).baseScale * 2);
    static byte[] levelGains;
    static int[] fadeLevels;
    static byte[] spareBytes;
    static byte[] auxData;
    static byte[] paletteData;
    static byte[] cooldownBase;
    static short[] colSpans;
    static short[] gridCols;
    static short[] shortTable;
    static short[] colOffsets;
    static short[] gridCosts;
    static short[] auxShorts;
    static short[] extraShorts;
    static short[] frameTable;
    static short[] animTable;
    static byte[] cashThresholds;
    static int[] cellStamps;
    static byte[] extraBytes;
    static short[] frameRows;
    static short[] advanceLevel;
    static byte[] cellBytes;
    public static short currentLevel;
    static byte[] bitmapData;
    static short[] frameIndex;
    static int cameraOffset;
    static Graphics screenGraphics = null;
    static byte[] keyStates;
    static int firstPressedKey;
    static long nowMillis;
    static long tick = 0L;
    static Image[] iconImages;
    static Image[] panelImages;
    static Image[] spriteImages;
    static String[] appPropertyValues;
    static byte[] primaryData;
    static byte primaryIndex;
    static byte[] secondaryData;
    static byte secondaryIndex;
    static byte[] cityBytes;
    static int[][] cellGrid;
    static short[][] frameCoords;
    static short[][] layer4Tiles;
    static short[][] layer5Tiles;
    static short[][] collisionLayer;
    static short[][] frameFlags;
    static byte[] levelData;
    static boolean animating;
    static Sprite[] sprites = new Sprite[25];
    static int distance;
    static int attackCooldown;
    static int animTicks;
    static boolean busyFlag = false;
    static Actor player = null;
    static byte currentZone;
    static byte pendingAction;
    static byte cityZone;
    static byte exitTile;
    static final int[] cooldowns = new int[6];
    static short health;
    static Actor activeTarget;
    static Actor altFocus;
    static Actor hoverTarget;
    static final Actor cursorActor = new Actor();
    static int hitIndex;
    static int exitMode;
    static int levelIndex;
    private static int lastRoll;
    private static int levelTimer;
    static int cash;
    static byte armor;
    static boolean followCamera;
    static boolean isBusy;
    static boolean boosting;
    static boolean combatActive;
    static boolean deadFlag;
    static boolean blockedFlag;
    static boolean cutsceneFlag;
    static byte cursorMode = 1;
    static int currentArea;
    static int lastCell = -1;
    private static long lastHitTime;
    public static final int[] cornerOffsets = new int[]{0, 0, 130, 0, 0, 104, 130, 104};
    static final int[] cornerTypes = new int[4];
    static final int[] prevCornerIndices = new int[4];
    static final int[] cornerIndices = new int[4];
    static int cameraX;
    static int cameraY;
    static final byte[] buttonMap = new byte[15];
    static Sprite currentSprite;
    public static int dirtyFlags;
    private static int idleTimer;
    static final short[] emptyRow = new short[14];
    static int activeBlock = -1;
    static int cellCode;
    static int camX;
    static int camY;
    static int cursorW;
    static int cursorH;
    static boolean bonusMode;
    static boolean bonusReady;
    static boolean isLocked;
    static int timeLeft;
    static Actor focusActor;
    static String statusText;
    static int blockState;
    private static final byte[] achievementBits = new byte[15];
    private static int cameraState;
    static int cellWidth;
    static int cellHeight;
    static byte[] animSequence;
    static int mapPixelWidth;
    static int mapHeight;
    static int viewX;
    static int viewY;

    public static final void addCash(int n) {
        cash += n;
        armor = 0;
        // Stops at the first threshold not exceeded, so after the decrement armor is the index of
        // the last threshold exceeded in a row from the start, or -1. Thresholds {1, 5} with cash
        // 30000 end at 0. Armor is worked out before cash is clamped below.
        while (armor < cashThresholds.length && cash > cashThresholds[armor]*10000) {
            armor++;
        }
        armor--;
        // A negative balance goes through settleCharges first; whatever is still below zero is
        // floored at 0.
        if (cash > 999999999) {
            cash = 999999999;
        } else if (cash < 0) {
            settleCharges();
        }
        if (cash < 0) {
            cash = 0;
        }
    }

    private static final void updateCellTracking() {
        int gw = GameCanvas.cellWidth;
        int gh = GameCanvas.cellHeight;
        currentArea = GameCanvas.getTileType(player.posX, player.posY);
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
            int cx = viewX + cornerOffsets[i * 2] << 8;
            int cy = viewY + cornerOffsets[i * 2 + 1] << 8;
            // A corner past the end of animSequence keeps its old type and index values.
            if (GameCanvas.tileIndexAt(cx, cy) >= animSequence.length) continue;
            cornerTypes[i] = GameCanvas.getTileType(cx, cy);
            prevCornerIndices[i] = cornerIndices[i];
            cornerIndices[i] = GameCanvas.tileIndexAt(cx, cy);
            if (prevCornerIndices[i] == cornerIndices[i]) continue;
            boolean reuse = false;
            for (int k = 0; !reuse && k < 4; ++k) {
                // Reuse when this tile sat under any corner last tick, or another corner shows it
                // now. Corners after i still hold last tick's index, so when two corners enter the
                // same new tile together only the first of them spawns its objects.
                if (prevCornerIndices[k] != cornerIndices[i] && (k == i || cornerIndices[k] != cornerIndices[i])) continue;
                reuse = true;
            }
            if (reuse) continue;
            GameCanvas.spawnTileObjects(cornerTypes[i], cornerIndices[i]);
        }
    }

    private static final void updatePlayerTick() {
        // Precedence makes the upper bound (mapPixelWidth - 1) << 8; the lower bound is one
        // fixed-point unit, not one pixel.
        player.posX = Math.max(1, player.posX);
        player.posX = Math.min(player.posX, GameCanvas.mapPixelWidth - 1 << 8);
        player.posY = Math.max(1, player.posY);
        player.posY = Math.min(player.posY, GameCanvas.mapHeight - 1 << 8);
        GameCanvas.updateCellTracking();
        if (GameCanvas.handleBonusState()) {
            return;
        }
        if (levelIndex > 0) {
            // After a level-up the timer starts at -2000 and rises 80 per tick while not
            // animating: 25 ticks of grace, then one level lost per further 5 ticks. The flag is
            // raised on the tick the timer climbs back to zero.
            if (levelTimer < 0 && 80 >= -levelTimer) {
                GameCanvas.dirtyFlags |= 16;
            }
            if (!animating) {
                levelTimer += 80;
                while (levelTimer >= 400) {
                    reduceLevel(1);
                    levelTimer -= 400;
                }
            }
        }
        if (isBusy || deadFlag) {
            GameCanvas.activeTarget = null;
            GameCanvas.altFocus = null;
            player.setSpeed(0);
            GameCanvas.followCameraTarget();
            // Leave once distance passes 80, or earlier on key 6 once it is above 1.
            if (distance > 80 || distance > 1 && keyStates[6] < 0) {
                if (isBusy) {
                    // levelData holds 11 bytes per zone; bytes 10 and 9 give cityZone and exitTile
                    // after being busy, bytes 8 and 7 after death.
                    GameCanvas.cityZone = levelData[currentZone * 11 + 10];
                    GameCanvas.exitTile = levelData[currentZone * 11 + 9];
                } else if (deadFlag) {
                    GameCanvas.cityZone = levelData[currentZone * 11 + 8];
                    GameCanvas.exitTile = levelData[currentZone * 11 + 7];
                }
                
                GameCanvas.health = 100;
                GameCanvas.releaseAllActors();
                GameCanvas.updateSlotIcons();
                GameCanvas.resetStage(true);
                GameCanvas.notifyState(18);
                return;
            }
        } else if (followCamera) {
            GameCanvas.updateFollowMode();
            // Keeps posY at least stats[3]: with stats[3] = 512 a posY of 300 becomes 512, while
            // 1000 passes unchanged.
            player.posY = Math.max(0, player.posY - player.stats[3]) + player.stats[3];
        } else {
            GameCanvas.updateInput();
            GameCanvas.exitMode = -1;
        }
        if (GameCanvas.activeTarget == null || player.velX != 0 || player.velY != 0) {
            GameCanvas.followCameraTarget();
        }
        // Every 32nd tick, announce the area only when its variant changed.
        if ((tick & 31L) == 0L) {
            int cellVersion = GameCanvas.getTileVariant(player.posX, player.posY);
            if (lastCell != cellVersion) {
                GameCanvas.addMessage(GameCanvas.getString(108 + cellVersion), 0, false);
                lastCell = cellVersion;
            }
        }
        GameCanvas.hoverTarget = null;
        if (!isBusy && player.stats[0] <= 0 && followCamera) {
            player.performAction(7, null);
        }
    }

    private static final void updateFollowMode() {
        int i;
        if (GameCanvas.combatActive) {
            byte playerType = player.props[3];
            if (GameCanvas.boosting && player.actionTimer > colSpans[playerType]) {
                GameCanvas.resetCooldowns();
                GameCanvas.boosting = false;
                GameCanvas.dirtyFlags |= 4;
                player.actionTimer = 0;
            }
            if ((player.flags & 8) != 0 && playerType == 5) {
                GameCanvas.updateAimMode();
                return;
            }
            GameCanvas.hitIndex = GameCanvas.findCollidingSlot();
            if (GameCanvas.hitIndex != -1) {
                blockedFlag = true;
                distance = 0;
            }
            else if (exitMode != -1) {
                addMessage(GameCanvas.getString(55), 0, true);
            }
            else if (GameCanvas.hoverTarget != null) {
                addMessage(GameCanvas.getString(56), 0, true);
            }
            else if (GameCanvas.activeBlock == -1) {
                activeBlock = GameCanvas.findHoveredEntity();
                if (activeBlock != -1) {
                    statusText = "";
                    GameCanvas.startScene();
                    GameCanvas.notifyState(3);
                    GameCanvas.advanceScript();
                }
            }
            altFocus = GameCanvas.findClosestTarget(3, 3240);
            // The hover target wins unless it is at least twice as far away as the alt focus.
            if (GameCanvas.hoverTarget != null && altFocus != null && GameCanvas.hoverTarget.distanceTo(player) < 2 * altFocus.distanceTo(player)) {
                altFocus = null;
            }
            if (altFocus != null) {
                player.faceTowards(altFocus.centerX(), altFocus.centerY());
            }
            if (keyStates[12] < 0 && !GameCanvas.boosting && GameCanvas.advanceCursor(1)) return;
            if (keyStates[11] < 0 && !GameCanvas.boosting && GameCanvas.advanceCursor(5)) return;
            if ((player.flags & 8) != 0) {
                // -25 clears bits 8 and 16; bit 8 is set again, so only bit 16 really changes.
                player.flags &= -25;
                player.flags |= 8;
                activeTarget = GameCanvas.findTarget(player, 0, 7562);
                if (keyStates[6] != 0) {
                    player.performAction(4, activeTarget);
                    if (GameCanvas.activeTarget != null) {
                        GameCanvas.attackCooldown = -30;
                    } else if (player.actionTimer == 0) {
                        if (player.props[3] == 1) {
                            GameCanvas.notifyState(12);
                        } else {
                            GameCanvas.notifyState(13);
                        }
                    }
                }
            } else if (keyStates[6] != 0) {
                player.flags &= -25;
                player.flags |= 8;
                player.resetAnimation();
                GameCanvas.attackCooldown = -30;
                GameCanvas.damageNearby(player.posX, player.posY, 0, 7680, player);
                if (player.props[3] == 5) {
                    addMessage(GameCanvas.getString(87), 0, true);
                    GameCanvas.snapCameraToPlayer();
                    keyStates[6] = 0;
                    return;
                }
            }
            // Drops the attack pose and target once attackCooldown passes 30.
            if ((GameCanvas.activeTarget != null || (player.flags & 8) != 0) && GameCanvas.attackCooldown > 30) {
                GameCanvas.followCameraTarget();
                player.flags &= -25;
                GameCanvas.activeTarget = null;
                player.resetAnimation();
            }
            if (GameCanvas.activeTarget != null && (GameCanvas.activeTarget.flags & 32) == 32 && GameCanvas.activeTarget.props[0] != 5) {
                GameCanvas.addLevelProgress(10);
            }
            if (keyStates[1] < 0) {
                if (exitMode >= 0) {
                    GameCanvas.idleTimer = -1;
                    GameCanvas.cutsceneFlag = true;
                    GameCanvas.distance = 0;
                    // Assignment, not OR: any other pending dirty bits are replaced.
                    GameCanvas.dirtyFlags = 983295;
                    return;
                }
                if (GameCanvas.altFocus != null) {
                    GameCanvas.combatActive = false;
                    player.setTarget(altFocus);
                    GameCanvas.activeTarget = null;
                } else if (GameCanvas.hoverTarget != null) {
                    exitMode = 1;
                    GameCanvas.idleTimer = -1;
                    GameCanvas.setScreen(8);
                    GameCanvas.dirtyFlags = 983295;
                    return;
                }
            }
            exitMode = -1;
            if ((i = GameCanvas.findPressedDirection()) >= 0) {
                if (i != player.props[1]) {
                    lastHitTime = GameCanvas.nowMillis;
                }
                if (GameCanvas.activeTarget != null && !isInDirection(player, activeTarget, i)) {
                    activeTarget = null;
                }
                player.flags &= -25;
                player.setDirection(i);
                player.applyMask(61439);
            } else if (player.movement() != 0) {
                GameCanvas.followCameraTarget();
                player.setSpeed(0);
                player.resetAnimation();
                if (GameCanvas.attackCooldown < 0) {
                    player.flags &= -25;
                    player.flags |= 8;
                }
            } else {
                player.resetAnimation();
            }
            if (GameCanvas.activeTarget != null && player.velX == 0 && player.velY == 0) {
                GameCanvas.centerViewOn(activeTarget);
            }
            player.update();
            randomRange(player.props[10], player.props[9]);
            return;
        }
        if ((player.flags & 1024) != 0) {
            player.update();
            randomRange(player.props[10], player.props[9]);
            GameCanvas.followCameraTarget();
            return;
        }
        if (GameCanvas.altFocus == null && player.isReady()) {
            GameCanvas.combatActive = true;
            // Replaces every flag bit with 2 instead of adding it.
            player.flags = 2;
            player.resetAnimation();
            return;
        }
        // Any of keys 1 to 10 while an alt focus exists returns to combat.
        if (GameCanvas.altFocus != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0)) {
            GameCanvas.combatActive = true;
            GameCanvas.altFocus.setMode((byte)0, null);
            player.flags = 2;
            player.resetAnimation();
            return;
        }
        player.update();
        randomRange(player.props[10], player.props[9]);
        if (GameCanvas.altFocus != null) {
            player.performAction(1, altFocus);
            if (!followCamera) {
                if (Actor.targetKind == 2 || Actor.targetKind == 5 || Actor.targetKind == 8) {
                    GameCanvas.notifyState(19);
                    return;
                }
                GameCanvas.notifyState(20);
            }
        }
    }

    private static final void updateAimMode() {
        int playerType;
        if ((playerType = GameCanvas.findPressedDirection()) >= 0) {
            int i = playerType * 2;
            // The shift applies last: vector * 2048 * 80 / baseScale >> 8, so a component of 1
            // gives 1638 >> 8 = 6.
            int vx = Actor.directionVectors[i] * 2048 * 80 / baseScale >> 8;
            int vy = Actor.directionVectors[i + 1] * 2048 * 80 / baseScale >> 8;
            GameCanvas.cursorActor.posX += vx;
            GameCanvas.cursorActor.posY += vy;
            // 27904 is 109 px; a step that would take the cursor farther from the player is undone
            // on that axis only.
            if (Math.abs(GameCanvas.cursorActor.posX - GameCanvas.player.posX) > 27904) {
                GameCanvas.cursorActor.posX -= vx;
            }
            if (Math.abs(GameCanvas.cursorActor.posY - GameCanvas.player.posY) > 27904) {
                GameCanvas.cursorActor.posY -= vy;
            }
            // 2560 is 10 px; the cursor stays 10 px inside every map edge.
            if (GameCanvas.cursorActor.posX < 2560) {
                GameCanvas.cursorActor.posX = 2560;
            }
            if (GameCanvas.cursorActor.posX > GameCanvas.mapPixelWidth - 10 << 8) {
                GameCanvas.cursorActor.posX = GameCanvas.mapPixelWidth - 10 << 8;
            }
            if (GameCanvas.cursorActor.posY < 2560) {
                GameCanvas.cursorActor.posY = 2560;
            }
            if (GameCanvas.cursorActor.posY > GameCanvas.mapHeight - 10 << 8) {
                GameCanvas.cursorActor.posY = GameCanvas.mapHeight - 10 << 8;
            }
        }
        player.flags &= -25;
        player.flags |= 8;
        if (keyStates[6] > 0) {
            player.performAction(4, activeTarget);
            GameCanvas.activeTarget = GameCanvas.cursorActor;
            GameCanvas.attackCooldown = -30;
        } else if (keyStates[1] < 0) {
            player.flags &= -25;
            GameCanvas.centerViewOn(player);
            return;
        } else if (keyStates[12] < 0) {
            if (!GameCanvas.boosting) {
                GameCanvas.advanceCursor(1);
                activeTarget = null;
                return;
            }
        }
        else if (keyStates[11] < 0 && !GameCanvas.boosting) {
            GameCanvas.advanceCursor(5);
            activeTarget = null;
            return;
        }
        player.setSpeed(0);
        player.aim();
        player.setPoseIndex(-1);
        player.update();
        GameCanvas.centerViewOn(GameCanvas.cursorActor);
    }

    public static final void snapCameraToPlayer() {
        GameCanvas.cursorActor.posX = player.posX;
        GameCanvas.cursorActor.posY = player.posY;
        // The cursor goes 39 times the facing vector ahead of the player.
        cursorActor.posX += Actor.directionVectors[player.props[1] * 2] * 39;
        cursorActor.posY += Actor.directionVectors[player.props[1] * 2 + 1] * 39;
        GameCanvas.activeTarget = GameCanvas.cursorActor;
        player.setTarget(GameCanvas.cursorActor);
    }

    private static final void updateInput() {
        if (GameCanvas.combatActive) {
            if (cellCode == 40 && (player.flags & 2048) != 0 && player.isInside(GameCanvas.camX, GameCanvas.camY, GameCanvas.camX + (GameCanvas.cursorW << 8), GameCanvas.camY + (GameCanvas.cursorH << 8))) {
                if (GameCanvas.meetsRequirements()) {
                    player.flags |= 4;
                    GameCanvas.advanceScript();
                }
            }
            if (cellCode == 32 && (player.flags & 2048) != 0) {
                if (GameCanvas.meetsRequirements()) {
                    GameCanvas.focusActor = null;
                    GameCanvas.advanceScript();
                }
            }
            GameCanvas.altFocus = null;
            if (GameCanvas.boosting && player.actionTimer > colSpans[3]) {
                GameCanvas.resetCooldowns();
                GameCanvas.boosting = false;
                GameCanvas.dirtyFlags |= 4;
                player.actionTimer = 0;
            }
            GameCanvas.hitIndex = GameCanvas.findCollidingSlot();
            if (GameCanvas.hitIndex != -1) {
                GameCanvas.blockedFlag = true;
                GameCanvas.distance = 0;
                Actor.targetDirection = -1;
                GameCanvas.animTicks = 0;
            }
            if (!GameCanvas.bonusReady && keyStates[1] < 0) {
                player.performAction(2, null);
            }
            // Rotates toward targetDirection once animTicks reaches 5 and clears it on arrival.
            if (Actor.targetDirection >= 0 && GameCanvas.animTicks >= 5) {
                if (player.props[1] != Actor.targetDirection) {
                    player.rotate(false);
                } else {
                    Actor.targetDirection = -1;
                    player.props[17] = 0;
                }
            } else if (GameCanvas.cursorMode == 1) {
                Actor.accelerating = false;
                Actor.reversing = false;
                Actor.braking = false;
                Actor.drifting = false;
                if (keyStates[3] != 0) {
                    Actor.accelerating = true;
                    player.accelerate(1);
                } else if (keyStates[9] != 0) {
                    Actor.reversing = true;
                    player.accelerate(-1);
                } else if (keyStates[12] != 0) {
                    Actor.braking = true;
                    player.accelerate(-1);
                    if (player.speed <= 0) {
                        player.props[17] = 0;
                        player.speed = 0;
                    }
                }
                if (keyStates[7] > 0 && keyStates[5] == 0) {
                    // A drift needs this side to be the first key pressed, forward speed, and
                    // |velX| + |velY| of at least 512; otherwise it is an ordinary steer.
                    if (GameCanvas.firstPressedKey == 7 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                        Actor.drifting = true;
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
                    if (GameCanvas.firstPressedKey == 5 && player.speed > 0 && Math.abs(player.velX) + Math.abs(player.velY) >= 512) {
                        Actor.drifting = true;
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
                if ((i = GameCanvas.findPressedDirection()) >= 0) {
                    int diff;
                    // Directions run 0 to 15, so a gap of 7 to 9 means roughly behind; that input
                    // reverses instead of turning.
                    if (Math.abs(diff = i - player.props[1]) >= 7 && Math.abs(diff) <= 9) {
                        Actor.reversing = true;
                        player.accelerate(-1);
                        player.steer(0);
                        if (player.speed < 0 && Actor.targetDirection != i) {
                            player.accelerate(-1);
                            GameCanvas.animTicks = 0;
                            Actor.targetDirection = (byte)i;
                        }
                    } else {
                        // Speed up when already facing the wanted direction, with one step of
                        // slack from an odd facing, or while props[17] is at most 2.
                        if (Math.abs(diff) <= (player.props[1] & 1) || player.props[17] <= 2) {
                            Actor.accelerating = true;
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
                    Actor.braking = true;
                    player.accelerate(-1);
                    if (player.speed <= 0) {
                        player.props[17] = 0;
                        player.speed = 0;
                    }
                } else {
                    Actor.accelerating = false;
                    Actor.braking = false;
                    Actor.reversing = false;
                    Actor.drifting = false;
                    GameCanvas.followCameraTarget();
                    player.steer(0);
                }
            }
            if (!GameCanvas.bonusReady && keyStates[6] != 0 && (player.flags & 0x400) == 0) {
                activeTarget = GameCanvas.findTarget(player, 0, 7562);
                player.performAction(4, activeTarget);
                player.flags |= 8;
                GameCanvas.attackCooldown = 0;
                return;
            }
            if ((player.flags & 8) != 0) {
                // Keeps re-picking a target while attackCooldown is under 30, then drops attack
                // bit 8.
                if (GameCanvas.attackCooldown < 30) {
                    GameCanvas.activeTarget = GameCanvas.findTarget(player, 0, 7562);
                    return;
                }
                player.flags &= -9;
                player.props[5] = 0;
                return;
            }
            GameCanvas.activeTarget = null;
            player.props[5] = 0;
        }
    }

    static final void addLevelProgress(int n) {
        if (isMissionDone(3)) {
            return;
        }
        if (!followCamera && (player.flags & 32768) != 0) {
            return;
        }
        if (isLocked) {
            return;
        }
        if (!animating) {
            return;
        }
        // Any progress cancels decay built up after the grace period.
        if (levelTimer > 0) {
            levelTimer = 0;
        }
        if (levelIndex == 5) {
            return;
        }
        int n3 = levelIndex;
        if (n >= 9) {
            if (n == 12) {
                // Code 12 forces one level up, capped at 4.
                levelIndex++;
                levelTimer = -2000;
                levelIndex = Math.min(levelIndex, 4);
                dirtyFlags |= 16;
                lastRoll = fadeLevels[levelIndex];
                cameraState = auxData[levelIndex];
            } else if (levelIndex == 0) {
                levelIndex = 1;
                levelTimer = -2000;
                dirtyFlags |= 16;
                lastRoll = 140;
                System.out.println("1");
                addMessage(new StringBuffer().append(getString(54)).append(levelIndex).toString(), 0, true);
                cameraState = auxData[levelIndex];
            }
        } else {
            // levelGains holds 5 columns per n, one per level 0 to 4; level 5 returned above.
            lastRoll += levelGains[n * 5 + levelIndex];
            // fadeLevels[i] is the roll needed to go from level i to i + 1; reduceLevel drops back
            // through the same entries.
            if (lastRoll >= fadeLevels[levelIndex]) {
                levelIndex++;
                levelTimer = -2000;
                dirtyFlags |= 16;
                System.out.println("2");
                addMessage(new StringBuffer().append(getString(54)).append(levelIndex).toString(), 0, true);
                cameraState = auxData[levelIndex];
            }
        }
        // Notifies 3 plus the new level, only when the level rose.
        if (levelIndex > n3) {
            notifyState(4 + levelIndex - 1);
        }
    }

    static final void reduceLevel(int n) {
        lastRoll -= n;
        int n2 = levelIndex;
        // May drop several levels at once; reaching 0 also resets the roll.
        while (levelIndex >= 1 && lastRoll < fadeLevels[levelIndex - 1]) {
            --levelIndex;
        }
        if (levelIndex <= 0) {
            lastRoll = 0;
            levelIndex = 0;
        } else if (levelIndex != n2) {
            dirtyFlags |= 16;
            if (levelIndex != 0) {
                addMessage(new StringBuffer().append(getString(54)).append(levelIndex).toString(), 0, true);
            }
        }
        cameraState = auxData[levelIndex];
    }

    static final void decrementLevel() {
        --levelIndex;
        dirtyFlags |= 16;
        if (levelIndex <= 0) {
            lastRoll = 0;
            levelIndex = 0;
        } else {
            lastRoll = fadeLevels[levelIndex];
            addMessage(new StringBuffer().append(getString(54)).append(levelIndex).toString(), 0, true);
        }
        cameraState = auxData[levelIndex];
    }

    static final void applyEffect(int n, int n2) {
        String string = GameCanvas.getString(43 + n);
        GameCanvas.notifyState(23);
        switch (n) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: {
                // Effects 0 to 4 map to cooldown slots 1 to 5.
                int n3 = 1 + (n - 0);
                int n4 = cooldowns[n3];
                int n5 = n2;
                // high 16 bits hold the stock count, low 16 bits the current amount
                int n6;
                if (n4 == 0) {
                    // An empty slot starts with n2 - 1 in stock and the base amount loaded: n2 = 3
                    // with base 20 gives (2 << 16) | 20.
                    n6 = n5 - 1 << 16 | cooldownBase[n3];
                    if (n3 == player.props[3]) {
                        boosting = true;
                    }
                } else {
                    // Stock is capped at 4095; the current amount is kept.
                    n6 = (n4 & 65535) + (Math.min((n4 >> 16) + n5, 4095) << 16);
                }
                cooldowns[n3] = n6;
                // In follow mode a higher slot, up to 5, becomes the player's type.
                if (followCamera && player.props[3] < n3 && n3 <= 5) {
                    player.props[3] = (byte)n3;
                }
                GameCanvas.dirtyFlags |= 4;
                break;
            }
            case 6: {
                GameCanvas.addCash(n2);
                GameCanvas.addMessage(new StringBuffer().append(GameCanvas.intToDollarString(n2)).append(" ").append(GameCanvas.getString(49)).toString(), 0, false);
                // Returns early so only the cash message shows, not the generic one.
                return;
            }
            case 9: {
                GameCanvas.player.stats[0] += 30;
                if (player.stats[0] > player.stats[1]) {
                    player.stats[0] = player.stats[1];
                }
                health = player.stats[0];
                GameCanvas.dirtyFlags |= 2;
                break;
            }
            case 7: {
                int n7 = GameCanvas.randomRange(0, 7);
                int n8 = GameCanvas.randomRange(1, 16);
                emptyRow[n7 * 2 + 1] += n8;
                break;
            }
            // Last case, so no break is needed.
            case 8: {
                GameCanvas.decrementLevel();
            }
        }
        GameCanvas.addMessage(string, 0, false);
    }

    private static int findCollidingSlot() {
        if (GameCanvas.bonusReady) {
            return -1;
        }
        if (cellGrid == null) {
            return -1;
        }
        int[] slots;
        if ((slots = cellGrid[GameCanvas.currentArea]) == null) {
            return -1;
        }
        for (int i = 0; i < slots.length; i += 5) {
            // Each record is 5 ints: x, y, two values not read here, and a size with width in the
            // low 16 bits and height in the high 16, read unsigned. Precedence makes the far edge
            // (x + width) << 8. The first match wins.
            if (!GameCanvas.player.isInside(slots[i + 0] << 8, slots[i + 1] << 8, slots[i + 0] + (slots[i + 4] & 65535) << 8, slots[i + 1] + (slots[i + 4] >>> 16) << 8)) continue;
            return i / 5;
        }
        return -1;
    }

    private static final void drawStatusPanel() {
        GameCanvas.drawBandFull(43, 88);
        GameCanvas.currentSprite.drawMode = 1;
        if (GameCanvas.hitIndex != -1) {
            GameCanvas.currentSprite.drawFrame(GameCanvas.screenGraphics, 63 + GameCanvas.currentZone, 65, 48, 17);
        } else {
            GameCanvas.currentSprite.drawFrame(GameCanvas.screenGraphics, 65, 65, 48, 17);
        }
        GameCanvas.currentSprite.drawFrame(GameCanvas.screenGraphics, 94 - GameCanvas.cameraOffset * 2, 65, 72, 3);
        GameCanvas.currentSprite.drawFrame(GameCanvas.screenGraphics, 93 + GameCanvas.cameraOffset * 2, 65, 81, 3);
        GameCanvas.screenGraphics.setClip(0, 0, 130, 130);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 130, 16);
        GameCanvas.screenGraphics.fillRect(0, 110, 130, 20);
        GameCanvas.drawMenuItems(36, -1, 40);
        if (keyStates[9] < 0 || keyStates[3] < 0) {
            // cameraOffset toggles between the two panel choices; the keys are zeroed so one press
            // toggles once.
            GameCanvas.cameraOffset ^= 1;
            keyStates[9] = 0;
            keyStates[3] = 0;
            return;
        }
        if (keyStates[6] < 0 || keyStates[14] < 0) {
            keyStates[6] = 0;
            keyStates[14] = 0;
            blockedFlag = false;
            if (GameCanvas.cameraOffset == 0) {
                GameCanvas.updateSlotIcons();
                if (GameCanvas.hitIndex != -1) {
                    player.performAction(8, null);
                    GameCanvas.busyFlag = false;
                    return;
                }
                GameCanvas.bonusReady = true;
                GameCanvas.pendingAction = currentZone;
                GameCanvas.setScreen(6);
                return;
            }
            resetPlayerPosition();
            return;
        }
        if (keyStates[13] < 0) {
            keyStates[13] = 0;
            blockedFlag = false;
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
        if (GameCanvas.hitIndex != -1) {
            n6 = GameCanvas.currentArea;
            // Each frameCoords row gives x and y relative to the cell origin in cameraX and
            // cameraY, then a facing direction.
            n5 = GameCanvas.frameCoords[n6][0];
            n4 = GameCanvas.frameCoords[n6][1];
            n3 = GameCanvas.frameCoords[n6][2];
            n2 = n5 + cameraX;
            n = n4 + cameraY;
            player.posX = n2 << 8;
            player.posY = n << 8;
            player.setSpeed(0);
            player.props[17] = 0;
            player.setDirection(n3);
        } else {
            GameCanvas.endLevel();
            GameCanvas.activeBlock = -1;
            GameCanvas.blockState = 0;
            GameCanvas.timeLeft = 0;
            // 7680 moves the player 30 px to the right.
            GameCanvas.player.posX += 7680;
        }
        
        // 16640 and 13312 are 65 and 52 px, half of the 130 by 104 view, so the view centers on
        // the player.
        GameCanvas.clampViewPosition(GameCanvas.player.posX - 16640, GameCanvas.player.posY - 13312);
        GameCanvas.dirtyFlags |= 255;
        GameCanvas.collideActors(player);
    }

    private static byte computeRank() {
        // Cash gives one point per 100000, up to 25.
        int n = Math.min(25, cash / 100000);
        int n2 = 0;
        // each byte packs four 2-bit states; state 2 counts as finished
        for (int i = 0; i < 60; ++i) {
            int n3;
            int n4 = achievementBits[i / 4] & 255;
            if ((n3 = n4 >> i % 4 * 2 & 3) != 2) continue;
            ++n2;
        }
        // Scales up to 60 finished states onto 75 points, so the rank peaks at 100 and fits a
        // byte; 12 finished gives 15.
        int finishedMissions = n2 * 75 / 60;
        return (byte)(n + finishedMissions);
    }

    public static final int findPressedDirection() {
        for (int i = 0; i < GameCanvas.keyStates.length; ++i) {
            // Returns the first mapped key with a non-zero state, in array order, and clears
            // player flag 1024 on the way.
            if (GameCanvas.buttonMap[i] < 0 || GameCanvas.keyStates[i] == 0) continue;
            GameCanvas.player.flags &= -1025;
            return GameCanvas.buttonMap[i];
        }
        return -1;
    }

    public static final boolean handleBonusState() {
        if (GameCanvas.activeBlock >= 0) {
            if (GameCanvas.blockState == 0 && GameCanvas.canAdvanceState()) {
                if (GameCanvas.cellCode == 8) {
                    GameCanvas.addMessage(GameCanvas.getString(98), 1, true);
                }
                GameCanvas.advanceScript();
            }
            // True only with a block active and bonusMode on, which ends the caller's tick early.
            if (GameCanvas.bonusMode) {
                return true;
            }
        }
        return false;
    }

    public static final void resetCooldowns() {
        // refill an empty slot from its stock, taking one off the stock count
        for (int i = 2; i < 6; ++i) {
            int n;
            int n2 = cooldowns[i];
            if ((n = n2 & 65535) != 0 || (n2 & -65536) == 0) continue;
            // Only slots 2 to 5, and only when the current amount is 0 and stock remains: (2 <<
            // 16) | 0 with base 20 becomes (1 << 16) | 20.
            GameCanvas.cooldowns[i] = (n2 & -65536) - 65536 + cooldownBase[i];
        }
    }
}
