import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int speedDivisor = 100;
    static int[] intValues;
    static int[] wantedThresholds;
    static short[] shortValues;
    static short[] shortData;
    static boolean firstRun = true;
    static int cameraX;
    static int cameraY;
    static int viewOffsetX;
    static int viewOffsetY;
    static Sprite[] sprites = new Sprite[25];
    static Actor trackedShip;
    static Actor followedShip;
    static Actor player = null;
    static boolean showDirections;
    static boolean raceMode;
    static boolean sniperView;
    static Graphics gfx = null;
    static int gameState;
    static int previousState;
    static int returnState;
    static int stateStep;
    static byte levelId;
    static byte currentChapter;
    static final int tileStep = speedDivisor / 8;
    static int mapSize;
    static int blockTypeCount;
    static int mapRows;
    static int mapColumns;
    static int mapPixelWidth;
    static int mapHeight;
    static int tileHeight;
    static int tileArea;
    static int tileWidth;
    static int pixelTileWidth;
    static int pixelTileHeight;
    static byte[] rankWeights;
    static byte[] aggressionChances;
    static byte[] mapBlocks;
    static int cameraBaseY;
    static int cameraBaseX;
    static byte[] imageData;
    static byte[] tileAttributes;
    static byte[] pixelData;
    static short[] enemySpreads;
    static short[] playerSpreads;
    static Sprite mapDecoder;
    static final Actor[] actorLists = new Actor[5];
    // six ints per projectile: x, y, dx, dy, weapon type, age
    private static final int[] projectiles = new int[96];
    private static final Actor[] projectileOwners = new Actor[16];
    // four ints per effect: x, y, type, age
    private static final int[] effectSlots = new int[64];
    private static final byte[] triggerFlags = new byte[4];
    static short[] frameRowsA;
    static short[] weaponDamage;
    static short[][] spawnTypes;
    static short[][] spawnPoints;
    static short[][] doorPoints;
    static short[][] triggerActions;
    static short[][] parkedVehicles;
    static short[][] shortGrid;
    static short[] reloadTimes;
    public static short[] spawnTable;
    static final int STEP_SIZE = 0x10000 / (speedDivisor * 2);

    // Spawns the actors stored for map area `area` in sector `sector`; entries already alive are
    // only unmarked. An actor's tag packs the area, the entry index and the sector.
    private static final void spawnPlacedUnits(int area, int sector) {
        int originX = tileXToPixel(sector);
        int originY = tileYToPixel(sector);
        Actor actor;
        short type;
        if (parkedVehicles != null && parkedVehicles[area] != null) {
            short[] entries = parkedVehicles[area];
            for (actor = actorLists[3]; actor != null; actor = actor.next) {
                // Entries whose actor is still alive in sector get bit 0x4000, so the loop below
                // does not spawn them twice. The entry index comes from bits 8 to 15 of the tag.
                if (actor.attrs[0] != 5 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != sector)
                    continue;
                entries[((actor.tag >> 8) & 0xff) * 3 + 2] |= 0x4000;
            }
            for (int j = 0; j < entries.length; j += 3) {
                if ((entries[j + 2] & 0x4000) == 0) {
                    type = (short) (entries[j + 2] & 0xff);
                    // A sprite index of -1 in spawnTable means this kind is never spawned.
                    if (spawnTable[type * 3] == -1)
                        continue;
                    actor = allocActor(3);
                    actor.init((byte) 5, entries[j + 0] + originX, entries[j + 1] + originY, sprites[spawnTable[type * 3]], spawnTable[type * 3 + 1], (byte) 1, 3, 3300, 500, 40, -1);
                    actor.attrs[14] = (byte) type;
                    if (type == 0)
                        actor.flags |= 0x20;
                    // Bits 8 and up of the third field give the starting frame. Bit 14 is always
                    // clear here, because only unmarked entries reach this point.
                    actor.setFrame(entries[j + 2] >> 8);
                    actor.refresh();
                    actor.tag = (j / 3 & 0xff) << 8 | area & 0xff | (sector & 0xff) << 16;
                    continue;
                }
                // The mark is cleared straight away, so it never survives into the next call.
                entries[j + 2] &= 0xbfff;
            }
        }
        if (triggerActions != null && triggerActions[area] != null) {
            short[] entries = triggerActions[area];
            for (actor = actorLists[2]; actor != null; actor = actor.next) {
                if (actor.attrs[0] != 10 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != sector || (actor.tag & 0x80) != 0)
                    continue;
                entries[((actor.tag >> 8) & 0xff) * 6 + 2] |= 0x80;
            }
            for (int i = 0; i < entries.length; i += 6) {
                if ((entries[i + 2] & 0x80) == 0) {
                    // A negative fourth field spawns unconditionally. Otherwise its high byte must
                    // equal sector, and the triggerFlags entry picked by its low nibble must be
                    // set.
                    if (entries[i + 3] >= 0
                            && (entries[i + 3] >> 8 != sector || triggerFlags[entries[i + 3] & 0xf] == 0))
                        continue;
                    actor = allocActor(2);
                    actor.init((byte) 10, entries[i + 0] + originX, entries[i + 1] + originY, sprites[2], entries[i + 2], (byte) 1, 0, -1, -1, 35, -1);
                    actor.tag = (i / 6 & 0xff) << 8 | area & 0xff | (sector & 0xff) << 16;
                    continue;
                }
                entries[i + 2] &= 0xff7f;
            }
        }
        // This layer spawns nothing while raceMode is set, and its marks are then left
        // untouched.
        if (!raceMode && doorPoints != null && doorPoints[area] != null) {
            short[] entries = doorPoints[area];
            for (actor = actorLists[2]; actor != null; actor = actor.next) {
                if (actor.attrs[0] != 10 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != sector || (actor.tag & 0x80) == 0)
                    continue;
                entries[((actor.tag >> 8) & 0xff) * 6 + 2] |= 0x80;
            }
            for (int i = 0; i < entries.length; i += 6) {
                if ((entries[i + 2] & 0x80) == 0) {
                    if (entries[i + 3] >= 0
                            && (entries[i + 3] >> 8 != sector || triggerFlags[entries[i + 3] & 0xf] == 0))
                        continue;
                    actor = allocActor(2);
                    actor.init((byte) 10, entries[i + 0] + originX, entries[i + 1] + originY, sprites[2], entries[i + 2], (byte) 1, 0, -1, -1, 35, -1);
                    actor.tag = (i / 6 & 0xff) << 8 | area & 0xff | 0x80 | (sector & 0xff) << 16;
                    continue;
                }
                entries[i + 2] &= 0xff7f;
            }
        }
        if (spawnPoints != null && spawnPoints[area] != null) {
            short[] entries = spawnPoints[area];
            for (int k = 0; k < 2; ++k) {
                for (actor = actorLists[k]; actor != null; actor = actor.next) {
                    if (actor.attrs[0] != 1 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != sector)
                        continue;
                    entries[((actor.tag >> 8) & 0xff) * 5 + 2] |= 0x80;
                }
            }
            for (int i = 0; i < entries.length; i += 5) {
                // Bits 3 to 10 of the fourth field hold 0 for any sector, or else the sector
                // plus one.
                if ((entries[i + 2] & 0x80) == 0 && (((entries[i + 3] >> 3) & 0xff) == 0
                        || ((entries[i + 3] >> 3) & 0xff) == sector + 1)) {
                    // Bits 1 or 2 suppress the spawn, and the entry is left unmarked.
                    if ((entries[i + 3] & 2) != 0 || (entries[i + 3] & 4) != 0)
                        continue;
                    actor = allocActor(1);
                    actor.init((byte) 1, entries[i + 0] + originX, entries[i + 1] + originY, sprites[13], entries[i + 2], (byte) 1, 0);
                    if (entries[i + 4] == 1)
                        actor.flags |= 8;
                    actor.tag = (i / 5 & 0xff) << 8 | area & 0xff | (sector & 0xff) << 16;
                    continue;
                }
                entries[i + 2] &= 0xff7f;
            }
        }
        if (spawnTypes != null && spawnTypes[area] != null) {
            short[] entries = spawnTypes[area];
            for (actor = actorLists[0]; actor != null; actor = actor.next) {
                if (actor.attrs[0] != 2 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != sector)
                    continue;
                entries[((actor.tag >> 8) & 0xff) * 4 + 2] |= 0x80;
            }
            for (int i = 0; i < entries.length; i += 4) {
                // A fourth field of 0 or more limits the entry to sector. Entries for other
                // sectors are left alone, marks included.
                if (entries[i + 3] >= 0 && entries[i + 3] != sector)
                    continue;
                if ((entries[i + 2] & 0x80) != 0) {
                    entries[i + 2] &= 0xff7f;
                    continue;
                }
                actor = allocActor(0);
                actor.init((byte) 2, entries[i + 0] + originX, entries[i + 1] + originY, sprites[14], entries[i + 2], (byte) 0, 0);
                actor.tag = (i / 4 & 0xff) << 8 | area & 0xff | (sector & 0xff) << 16;
            }
        }
    }

    private static final void clearProjectiles() {
        // x = -1 frees a slot. Both arrays hold 16 slots.
        for (int i = 0; i < projectiles.length; i += 6) {
            projectiles[i + 0] = -1;
            projectiles[i + 1] = -1;
            projectiles[i + 2] = 0;
            projectiles[i + 3] = 0;
            projectiles[i + 4] = -1;
            projectiles[i + 5] = 0;
            projectileOwners[i / 6] = null;
        }
        for (int i = 0; i < effectSlots.length; i += 4)
            effectSlots[i] = -1;
    }

    static final void addProjectile(int x, int y, int dx, int dy, Actor owner) {
        int i;
        // A slot is free when its x is -1. When all 16 are busy, slot 0 is overwritten.
        for (i = 0; i < projectiles.length && projectiles[i] != -1; i += 6) {
        }
        // all slots busy: reuse the first one
        if (i == projectiles.length)
            i = 0;
        projectiles[i + 0] = x;
        projectiles[i + 1] = y;
        projectiles[i + 2] = dx;
        projectiles[i + 3] = dy;
        projectiles[i + 4] = owner.attrs[3];
        projectiles[i + 5] = 1;
        short spread;
        // Spread comes from playerSpreads for the player and from enemySpreads for others,
        // indexed by weapon type. Age starts at 1.
        if (owner == player)
            spread = playerSpreads[projectiles[i + 4]];
        else
            spread = enemySpreads[projectiles[i + 4]];
        projectiles[i + 2] += randomRange(-spread, spread);
        projectiles[i + 3] += randomRange(-spread, spread);
        projectileOwners[i / 6] = owner;
    }

    static final void addEffect(int cx, int cy, int type) {
        if (type == 0) {
            // A type 0 effect also does a zero-power, 20-pixel-radius pass over list 2, credited
            // to the player only while sniperView is set.
            if (sniperView)
                applyExplosion(cx, cy, 0, 0x1400, player);
            else
                applyExplosion(cx, cy, 0, 0x1400, null);
        }
        int i;
        for (i = 0; i < effectSlots.length && effectSlots[i] != -1; i += 4) {
        }
        if (i == effectSlots.length)
            i = 0;
        effectSlots[i + 0] = cx;
        effectSlots[i + 1] = cy;
        effectSlots[i + 2] = type;
        effectSlots[i + 3] = 0;
    }

    private static final void updateProjectiles() {
        for (int i = 0; i < projectiles.length; i += 6) {
            if (projectiles[i] < 0)
                continue;
            boolean hit = false;
            // The endpoint is one update's travel: velocity times 80, the same 80 that age grows
            // by.
            int endX = projectiles[i + 0] + projectiles[i + 2] * 80;
            int endY = projectiles[i + 1] + projectiles[i + 3] * 80;
            int sx, sy, dx, dy;
            // advance in steps of at most 2048 so that thin targets are not skipped
            do {
                dx = endX - projectiles[i + 0];
                dy = endY - projectiles[i + 1];
                // 2048 in 8.8 units is 8 pixels per step.
                sx = (dx > 0 ? 1 : dx == 0 ? 0 : -1) * Math.min(Math.abs(dx), 2048);
                sy = (dy > 0 ? 1 : dy == 0 ? 0 : -1) * Math.min(Math.abs(dy), 2048);
                // Shots from the player, or from an owner with attrs[6] == 3, test lists 3 down to
                // 1. All other shots test only the player. The owner is always non-null, because
                // addProjectile reads it.
                if (projectileOwners[i / 6] == player || projectileOwners[i / 6].attrs[6] == 3) {
                    for (int j = 3; !hit && j >= 1; --j) {
                        Actor e;
                        // A list walk passes over the player and the attrs[6] == 3 actors.
                        for (e = actorLists[j]; !hit && e != null; e = e.next)
                            if (e != player && e.attrs[6] != 3) hit = tryHitTarget(i, e, sx, sy);
                    }
                } else
                    hit = tryHitTarget(i, player, sx, sy);
                if (!hit) {
                    projectiles[i + 0] += sx;
                    projectiles[i + 1] += sy;
                }
            } while (!hit && (projectiles[i + 0] != endX || projectiles[i + 1] != endY));
            // Projectiles are dropped once outside the 130 x 104 pixel window starting at
            // cameraBaseX, cameraBaseY.
            if ((projectiles[i + 0] >> 8) > cameraBaseX + 130 || (projectiles[i + 1] >> 8) > cameraBaseY + 104
                    || (projectiles[i + 0] >> 8) < cameraBaseX || (projectiles[i + 1] >> 8) < cameraBaseY) {
                projectiles[i + 0] = -1;
                projectiles[i + 1] = -1;
            }
            projectiles[i + 5] = projectiles[i + 5] + 80;
        }
        for (int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i] == -1)
                continue;
            effectSlots[i + 3] = effectSlots[i + 3] + 80;
            // Type 2 lives 4 updates (age 320 > 300) and type 1 lives 6 (480 > 400). Types 0 and 3
            // expire only in drawProjectiles, once their animation runs out.
            if ((effectSlots[i + 2] == 2 && effectSlots[i + 3] > 300)
                    || (effectSlots[i + 2] == 1 && effectSlots[i + 3] > 400))
                effectSlots[i] = -1;
        }
    }

    private static boolean tryHitTarget(int idx, Actor e, int sx, int sy) {
        if (e.collidesWith(projectiles[idx + 0], projectiles[idx + 1], projectiles[idx + 0] + sx, projectiles[idx + 1] + sy)) {
            int dmg;
            // Damage falls off with age. Up to age 100 the full value is divided by 100; at age
            // 401 it is divided by 401. A result of 0 gives no hit effect and no action, but the
            // projectile is still used up.
            if ((dmg = weaponDamage[projectiles[idx + 4]] / Math.max(projectiles[idx + 5], 100)) != 0) {
                int type = 0;
                // Type 0 effects also call applyExplosion with zero power, so every non-type 8 or 4
                // hit touches list 2 around the target.
                if (e.attrs[0] == 8 || e.attrs[0] == 4)
                    type = 1;
                addEffect(e.getCellX(), e.getCellY(), type);
                e.setAction(6 | (dmg & 0xff) << 8, projectileOwners[idx / 6]);
            }
            // Type 5 bursts with power 35 over radius 0x36ee (54 pixels), always credited to the
            // player whoever fired it.
            if (projectiles[idx + 4] == 5)
                applyExplosion(projectiles[idx + 0], projectiles[idx + 1], 35, 0x36ee, player);
            projectiles[idx + 0] = -1;
            projectiles[idx + 1] = -1;
            return true;
        }
        return false;
    }

    private static final void drawProjectiles() {
        for (int i = 0; i < projectiles.length; i += 6) {
            if (projectiles[i] < 0 || projectiles[i + 4] == 2)
                continue;
            gfx.setColor(0xffffff);
            // The trail grows with age. tileStep is 12, so at age 81 and velocity 512 the
            // line is 512 * 6 >> 8 = 12 pixels.
            int dx = projectiles[i + 2] * (projectiles[i + 5] / tileStep) >> 8;
            int dy = projectiles[i + 3] * (projectiles[i + 5] / tileStep) >> 8;
            int sx = (projectiles[i + 0] >> 8) + viewOffsetX;
            int sy = (projectiles[i + 1] >> 8) + viewOffsetY;
            gfx.drawLine(sx, sy, sx + dx, sy + dy);
        }
        for (int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i] == -1)
                continue;
            int sx = (effectSlots[i + 0] >> 8) + viewOffsetX;
            int sy = (effectSlots[i + 1] >> 8) + viewOffsetY;
            if (effectSlots[i + 2] == 0) {
                int fr;
                if ((fr = effectSlots[i + 3] / 70) >= sprites[19].getFrameCount(0))
                    effectSlots[i] = -1;
                else
                    sprites[19].draw(gfx, 0, fr, sx, sy, 0, 0, 0);
            } else if (effectSlots[i + 2] == 1) {
                gfx.setColor(0xff0000);
                // The vertical offset starts at -1 for age 80 and grows downward. The outer dots
                // move outward by age / 40, giving a falling arc of five 2 x 2 dots.
                int dy = (effectSlots[i + 3] - 120) / 40;
                int spread = effectSlots[i + 3] / 40;
                for (int a = 0; a < 5; ++a)
                    gfx.fillRect(sx + (a - 2) * 3 + (a - 2 > 0 ? 1 : a - 2 == 0 ? 0 : -1) * spread, sy + dy + -Math.abs(a - 2) * 3, 2, 2);
            } else if (effectSlots[i + 2] == 2) {
                gfx.setColor(0xffff00 + randomRange(40, 256));
                int ageSteps = effectSlots[i + 3] / 80;
                // The spread is age / 80 times a random factor. Each dot takes a direction pair
                // from spreadOffsets, chosen by slot and dot.
                int spread = ageSteps * randomRange(1, 4);
                for (int a = 0; a < 5; ++a) {
                    int dir = i + a * 3 & 15;
                    gfx.fillRect(sx + Actor.spreadOffsets[dir * 2 + 0] * spread, sy + Actor.spreadOffsets[dir * 2 + 1] * spread, 2, 2);
                }
            } else if (effectSlots[i + 2] == 3) {
                int fr;
                if ((fr = effectSlots[i + 3] / 100) >= sprites[18].getFrameCount(26))
                    effectSlots[i] = -1;
                else
                    sprites[18].draw(gfx, 26, fr, sx, sy, 0, 0, 0);
            }
        }
    }

    // Pushes and damages the actors within rad of (wx, wy); the player is visited too, after list
    // 2, unless sniperView is set.
    static final void applyExplosion(int wx, int wy, int pwr, int rad, Actor owner) {
        int loop = 0;
        int top = 3;
        // With power 0 only list 2 is scanned, the push is 0, and every actor in range still gets
        // action 9 with a zero byte.
        if (pwr == 0)
            top = 2;
        for (int i = 2; i <= top; ++i) {
            Actor e = actorLists[i];
            while (e != null) {
                int dx = e.posX - wx >> 8;
                int dy = e.posY - wy >> 8;
                // Actors at the same pixel as the centre are not touched, because they have no
                // direction to be pushed in.
                int d = dx * dx + dy * dy;
                int r = (rad >> 8) * (rad >> 8);
                if (d > 0 && d < r) {
                    int push;
                    // Distances are in whole pixels (positions are shifted down by 8). The falloff
                    // is divided by r * speedDivisor before pwr is applied, so the push truncates
                    // to 0 unless weights[0][6] * (r - d) reaches r * 100. Dividing by |dx| +
                    // |dy| + 1 spreads the push over the two axes without a square root.
                    int vx = (push = Actor.weights[0][6] * (r - d) / (r * speedDivisor) * pwr * 2 / 3) * dx
                            / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int vy = push * dy / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    if (i == 3) {
                        if (vx != 0 || vy != 0) {
                            if (e.attrs[0] == 6)
                                e.setAction((byte) 8, owner);
                            // A larger props[8] high byte divides the push, so those actors move
                            // less.
                            e.velX += vx / ((e.props[8] >> 8) + 1) * 16 / 10;
                            e.velY += vy / ((e.props[8] >> 8) + 1) * 16 / 10;
                            moveObject(e, owner);
                        }
                        if (owner == player)
                            addWantedPoints(1);
                        e.setTimer((r - d) * pwr / r);
                    } else {
                        if (pwr > 0 && (vx != 0 || vy != 0)) {
                            e.flags &= ~0x18;
                            e.flags &= ~0x100;
                            e.flags &= ~0x200;
                            if (e.attrs[0] != 3) {
                                e.flags |= 0x400;
                            }
                            if (e.attrs[0] == 4) {
                                showDirections = false;
                                followedShip = null;
                                trackedShip = null;
                            }
                            e.velX += vx / 17 * 16 / 10;
                            e.velY += vy / 17 * 16 / 10;
                            moveObject(e, owner);
                            // Facing follows the dominant axis: 0 for +x, 8 for -x, 12 for +y, 4
                            // for -y.
                            if (e.attrs[0] == 8)
                                if (Math.abs(e.velX) > Math.abs(e.velY))
                                    if (e.velX > 0)
                                        e.attrs[1] = 0;
                                    else
                                        e.attrs[1] = 8;
                                else if (e.velY > 0)
                                    e.attrs[1] = 12;
                                else
                                    e.attrs[1] = 4;
                            e.refresh();
                        }
                        if (owner == player)
                            addWantedPoints(1);
                        // The damage byte is full at the centre and reaches 0 once 3 * d >= r,
                        // that is, beyond about rad / 1.7. Example with r = 400, d = 100 and pwr
                        // 35: (400 - 300) * 35 / 400 = 8.
                        e.setAction(9 | Math.max(0, (r - d * 3) * pwr / r) << 8, owner);
                    }
                }
                if (loop == 1 && e == player) {
                    e = null;
                    loop = 2;
                    continue;
                }
                e = e.next;
                // loop is shared by both lists, so the player is appended once, at the end of list
                // 2, and gets the list-2 branch. The check above then ends that walk at the player
                // instead of following its next link; a player in list 3 is walked past there.
                if (loop == 0 && e == null && !sniperView) {
                    e = player;
                    loop = 1;
                }
            }
        }
    }

    public static final void moveObject(Actor e, Actor owner) {
        int x;
        int y;
        int dx;
        int dy;
        int z;
        int weight;
        byte facing;
        int timer;
        x = e.posX;
        y = e.posY;
        dx = e.velX;
        dy = e.velY;
        z = e.z;
        weight = e.weight;
        facing = e.attrs[1];
        timer = e.timer;
        // Facing and timer are kept across clearState. If tryMove(false) reports the actor blocked,
        // it stays cleared with state 0; otherwise velocity, z and weight come back.
        e.clearState();
        e.posX = x;
        e.posY = y;
        e.attrs[1] = facing;
        e.timer = timer;
        if (e.tryMove(false)) {
            e.setState(0);
            return;
        }
        e.velX = dx;
        e.velY = dy;
        e.z = z;
        e.weight = weight;
        if (e.attrs[0] == 6)
            e.setAction((byte) 8, owner);
    }

    static final void loadMap(int id) {
        // Loading happens once, until releaseMapData. Any failure drops both mapDecoder and
        // imageData.
        if (mapDecoder == null)
            try {
                byte[] mapData = readEntry(id);
                mapDecoder = new Sprite();
                mapDecoder.load(mapData, 0);
                mapDecoder.setRegion(0, 0, -1, -1);
                mapDecoder.release();
                imageData = readEntry(id + 1);
            } catch (Exception e) {
                releaseMapData();
            }
    }

    static final void loadTiles(int id) {
        int sets;
        int attributeBytes;
        if (pixelData == null) {
            try {
                seekEntry(id);
                // Chapter 0 has 12 tile images, the other chapters 10.
                sets = currentChapter == 0 ? 12 : 10;
                tileWidth = readUnsignedByte();
                tileHeight = readUnsignedByte();
                // Each tile-set pixel covers 10 x 10 map pixels, as tileShadeAt assumes.
                pixelTileWidth = tileWidth * 10;
                pixelTileHeight = tileHeight * 10;
                tileArea = tileWidth * tileHeight;
                pixelData = new byte[sets * tileArea];
                // two attribute bits per pixel, four pixels per byte
                attributeBytes = (tileArea + 3) / 4;
                // A 10 x 10 tile takes 100 pixel bytes and 25 attribute bytes.
                tileAttributes = new byte[sets * attributeBytes];
                readBytes(pixelData, 0, sets * tileArea);
                readBytes(tileAttributes, 0, sets * attributeBytes);
            } catch (Exception e1) {
                releasePixelData();
            }
            // This uses mapColumns and mapRows, so loadMapLayout must run first. It runs even after
            // a failed load.
            mapPixelWidth = pixelTileWidth * mapColumns;
            mapHeight = pixelTileHeight * mapRows;
        }
    }

    static final void loadMapLayout(int id) {
        if (mapBlocks == null) {
            try {
                seekEntry(id);
                mapColumns = readUnsignedByte();
                mapRows = readUnsignedByte();
                // This byte is read and discarded to keep the offsets in step.
                readUnsignedByte();
                mapSize = mapColumns * mapRows;
                blockTypeCount = readUnsignedByte();
                mapBlocks = new byte[mapSize];
                readBytes(mapBlocks, 0, mapSize);
            } catch (Exception e) {
                mapBlocks = null;
            }
        }
    }

    static final void releaseMapData() {
        mapDecoder = null;
        imageData = null;
    }

    static final void releasePixelData() {
        if (pixelData != null) {
            pixelData = (tileAttributes = null);
            imageData = null;
        }
    }

    static final int tileXToPixel(int t) {
        return t % mapColumns * pixelTileWidth;
    }

    static final int tileYToPixel(int t) {
        return t / mapColumns * pixelTileHeight;
    }

    static final int tileIndexAt(int wx, int wy) {
        // Positions are 8.8 fixed point. With pixelTileWidth 80, wx = 200 << 8 gives 51200 / 80 =
        // 640, and 640 >> 8 gives column 2.
        return (wx / pixelTileWidth >> 8) + (wy / pixelTileHeight >> 8) * mapColumns;
    }

    static final int tileTypeAt(int wx, int wy) {
        return mapBlocks[tileIndexAt(wx, wy)] & 0x1f;
    }

    static final int tileVariantAt(int wx, int wy) {
        // The top three bits of a cell byte give the variant; each chapter adds 7.
        return (mapBlocks[tileIndexAt(wx, wy)] >> 5 & 7) + currentChapter * 7;
    }

    // pixel value in the low byte, its two attribute bits from bit 16 on
    static final int tileFrameAt(int wx, int wy) {
        // Coordinates here are tile-set pixels, not 8.8 world units.
        int tx = wx / tileWidth;
        int ty = wy / tileHeight;
        int ox = wx % tileWidth;
        int oy = wy % tileHeight;
        int t = tx + ty * mapColumns;
        int v = mapBlocks[t] & 0x1f;
        int pi = (ox + oy * tileWidth);
        int ti = v * ((tileArea + 3) / 4);
        // The first pixel of each group of four sits in the top two bits. For pi = 5, byte 1 is
        // shifted right by 4.
        return ((pixelData[v * tileArea + pi] & 0xff) | (tileAttributes[ti + (pi / 4)] >>> (3 - (pi % 4)) * 2 & 3) << 16);
    }

    // 4-bit palette entry at a world position; 2 outside the map
    static final int tileShadeAt(int wx, int wy) {
        if (wx < 0 || wy < 0)
            return 2;
        // From 8.8 world units to pixels, then divided by 10 to get tile-set pixels.
        wx >>= 8;
        wy >>= 8;
        int tx = wx / 10;
        int ty = wy / 10;
        if (tx >= tileWidth * mapColumns || ty >= tileHeight * mapRows)
            return 2;
        int vx = tx / tileWidth;
        int vy = ty / tileHeight;
        int ox = tx % tileWidth;
        int oy = ty % tileHeight;
        int t = vx + vy * mapColumns;
        int v = mapBlocks[t] & 0x1f;
        int pi = (ox + oy * tileWidth);
        int color = pixelData[v * tileArea + pi] & 0xff;
        // Two 4-bit entries per byte, the even one in the high nibble. Colour 6 takes the high
        // half of byte 3, and colour 7 the low half.
        return imageData[color / 2] >> (1 - (color & 1)) * 4 & 0xf;
    }
}
