import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int baseScale = 100;
    static int[] intValues;
    static int[] intBuffer;
    static short[] shortValues;
    static short[] shortData;
    static boolean enabled = true;
    static int cameraX;
    static int cameraY;
    static int offsetX;
    static int offsetY;
    static Sprite[] sprites = new Sprite[25];
    static Actor activeTarget;
    static Actor altFocus;
    static Actor player = null;
    static boolean combatActive;
    static boolean bonusReady;
    static boolean isLocked;
    static Graphics screenGraphics = null;
    static int gameState;
    static int loadPhase;
    static int frameCounter3;
    static int cameraOffset;
    static byte mapMode;
    static byte currentZone;
    static final int tilesPerScreen = baseScale / 8;
    static int mapCellCount;
    static int mapFlags;
    static int gridH;
    static int gridW;
    static int mapPixelWidth;
    static int mapHeight;
    static int tileH;
    static int frameBytes;
    static int tileSetWidth;
    static int cellWidth;
    static int cellHeight;
    static byte[] layerBytes;
    static byte[] byteData;
    static byte[] animSequence;
    static int cameraY3;
    static int cameraX4;
    static byte[] paletteBytes;
    static byte[] tileSetAttributes;
    static byte[] pixelData;
    static short[] findPressedDirection;
    static short[] shortBufferQ;
    static Sprite tileMapReader;
    static final Actor[] entityLists = new Actor[5];
    // six ints per projectile: x, y, dx, dy, weapon type, age
    private static final int[] moverSlots = new int[96];
    private static final Actor[] moverOwners = new Actor[16];
    // four ints per effect: x, y, type, age
    private static final int[] effectSlots = new int[64];
    private static final byte[] flagBits = new byte[4];
    static short[] frameRowsA;
    static short[] colOffsets;
    static short[][] layer5Tiles;
    static short[][] layer4Tiles;
    static short[][] entityLayer;
    static short[][] layer7Tiles;
    static short[][] frameOffsets;
    static short[][] shortGrid;
    static short[] colSpans;
    public static short[] currentLevelRow;
    static final int unitScale = 0x10000 / (baseScale * 2);

    // Spawns the actors stored for map slot gy in tile gx; entries already alive are only unmarked.
    // An actor's tag packs the slot, the entry index and the tile.
    private static final void spawnTileObjects(int gy, int gx) {
        int wx = tileToPixelX(gx);
        int wy = tileToPixelY(gx);
        Actor actor;
        short frame;
        if (frameOffsets != null && frameOffsets[gy] != null) {
            short[] frameEntries = frameOffsets[gy];
            for (actor = entityLists[3]; actor != null; actor = actor.next) {
                // Entries whose actor is still alive on tile gx get bit 0x4000, so the loop below
                // does not spawn them twice. The entry index comes from bits 8 to 15 of the tag.
                if (actor.attrs[0] != 5 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != gx)
                    continue;
                frameEntries[((actor.tag >> 8) & 0xff) * 3 + 2] |= 0x4000;
            }
            for (int j = 0; j < frameEntries.length; j += 3) {
                if ((frameEntries[j + 2] & 0x4000) == 0) {
                    frame = (short) (frameEntries[j + 2] & 0xff);
                    // A sprite index of -1 in currentLevelRow means this kind is never spawned.
                    if (currentLevelRow[frame * 3] == -1)
                        continue;
                    actor = obtainEntity(3);
                    actor.init((byte) 5, frameEntries[j + 0] + wx, frameEntries[j + 1] + wy, sprites[currentLevelRow[frame * 3]], currentLevelRow[frame * 3 + 1], (byte) 1, 3, 3300, 500, 40, -1);
                    actor.attrs[14] = (byte) frame;
                    if (frame == 0)
                        actor.flags |= 0x20;
                    // Bits 8 and up of the third field give the starting frame. Bit 14 is always
                    // clear here, because only unmarked entries reach this point.
                    actor.setFrame(frameEntries[j + 2] >> 8);
                    actor.refresh();
                    actor.tag = (j / 3 & 0xff) << 8 | gy & 0xff | (gx & 0xff) << 16;
                    continue;
                }
                // The mark is cleared straight away, so it never survives into the next call.
                frameEntries[j + 2] &= 0xbfff;
            }
        }
        if (layer7Tiles != null && layer7Tiles[gy] != null) {
            short[] tiles = layer7Tiles[gy];
            for (actor = entityLists[2]; actor != null; actor = actor.next) {
                if (actor.attrs[0] != 10 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != gx || (actor.tag & 0x80) != 0)
                    continue;
                tiles[((actor.tag >> 8) & 0xff) * 6 + 2] |= 0x80;
            }
            for (int i = 0; i < tiles.length; i += 6) {
                if ((tiles[i + 2] & 0x80) == 0) {
                    // A negative fourth field spawns unconditionally. Otherwise its high byte must
                    // equal gx, and the flagBits entry picked by its low nibble must be set.
                    if (tiles[i + 3] >= 0
                            && (tiles[i + 3] >> 8 != gx || flagBits[tiles[i + 3] & 0xf] == 0))
                        continue;
                    actor = obtainEntity(2);
                    actor.init((byte) 10, tiles[i + 0] + wx, tiles[i + 1] + wy, sprites[2], tiles[i + 2], (byte) 1, 0, -1, -1, 35, -1);
                    actor.tag = (i / 6 & 0xff) << 8 | gy & 0xff | (gx & 0xff) << 16;
                    continue;
                }
                tiles[i + 2] &= 0xff7f;
            }
        }
        // This layer spawns nothing while bonusReady is set, and its marks are then left
        // untouched.
        if (!bonusReady && entityLayer != null && entityLayer[gy] != null) {
            short[] tiles = entityLayer[gy];
            for (actor = entityLists[2]; actor != null; actor = actor.next) {
                if (actor.attrs[0] != 10 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != gx || (actor.tag & 0x80) == 0)
                    continue;
                tiles[((actor.tag >> 8) & 0xff) * 6 + 2] |= 0x80;
            }
            for (int i = 0; i < tiles.length; i += 6) {
                if ((tiles[i + 2] & 0x80) == 0) {
                    if (tiles[i + 3] >= 0
                            && (tiles[i + 3] >> 8 != gx || flagBits[tiles[i + 3] & 0xf] == 0))
                        continue;
                    actor = obtainEntity(2);
                    actor.init((byte) 10, tiles[i + 0] + wx, tiles[i + 1] + wy, sprites[2], tiles[i + 2], (byte) 1, 0, -1, -1, 35, -1);
                    actor.tag = (i / 6 & 0xff) << 8 | gy & 0xff | 0x80 | (gx & 0xff) << 16;
                    continue;
                }
                tiles[i + 2] &= 0xff7f;
            }
        }
        if (layer4Tiles != null && layer4Tiles[gy] != null) {
            short[] tiles = layer4Tiles[gy];
            for (int k = 0; k < 2; ++k) {
                for (actor = entityLists[k]; actor != null; actor = actor.next) {
                    if (actor.attrs[0] != 1 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != gx)
                        continue;
                    tiles[((actor.tag >> 8) & 0xff) * 5 + 2] |= 0x80;
                }
            }
            for (int i = 0; i < tiles.length; i += 5) {
                // Bits 3 to 10 of the fourth field hold 0 for any tile, or else the tile number
                // plus one.
                if ((tiles[i + 2] & 0x80) == 0 && (((tiles[i + 3] >> 3) & 0xff) == 0
                        || ((tiles[i + 3] >> 3) & 0xff) == gx + 1)) {
                    // Bits 1 or 2 suppress the spawn, and the entry is left unmarked.
                    if ((tiles[i + 3] & 2) != 0 || (tiles[i + 3] & 4) != 0)
                        continue;
                    actor = obtainEntity(1);
                    actor.init((byte) 1, tiles[i + 0] + wx, tiles[i + 1] + wy, sprites[13], tiles[i + 2], (byte) 1, 0);
                    if (tiles[i + 4] == 1)
                        actor.flags |= 8;
                    actor.tag = (i / 5 & 0xff) << 8 | gy & 0xff | (gx & 0xff) << 16;
                    continue;
                }
                tiles[i + 2] &= 0xff7f;
            }
        }
        if (layer5Tiles != null && layer5Tiles[gy] != null) {
            short[] tiles = layer5Tiles[gy];
            for (actor = entityLists[0]; actor != null; actor = actor.next) {
                if (actor.attrs[0] != 2 || (actor.flags & 0x800) != 0 || actor.tag == -1 || (actor.tag >> 16) != gx)
                    continue;
                tiles[((actor.tag >> 8) & 0xff) * 4 + 2] |= 0x80;
            }
            for (int i = 0; i < tiles.length; i += 4) {
                // A fourth field of 0 or more limits the entry to tile gx. Entries for other tiles
                // are left alone, marks included.
                if (tiles[i + 3] >= 0 && tiles[i + 3] != gx)
                    continue;
                if ((tiles[i + 2] & 0x80) != 0) {
                    tiles[i + 2] &= 0xff7f;
                    continue;
                }
                actor = obtainEntity(0);
                actor.init((byte) 2, tiles[i + 0] + wx, tiles[i + 1] + wy, sprites[14], tiles[i + 2], (byte) 0, 0);
                actor.tag = (i / 4 & 0xff) << 8 | gy & 0xff | (gx & 0xff) << 16;
            }
        }
    }

    private static final void clearEffects() {
        // x = -1 frees a slot. Both arrays hold 16 slots.
        for (int i = 0; i < moverSlots.length; i += 6) {
            moverSlots[i + 0] = -1;
            moverSlots[i + 1] = -1;
            moverSlots[i + 2] = 0;
            moverSlots[i + 3] = 0;
            moverSlots[i + 4] = -1;
            moverSlots[i + 5] = 0;
            moverOwners[i / 6] = null;
        }
        for (int i = 0; i < effectSlots.length; i += 4)
            effectSlots[i] = -1;
    }

    static final void addMover(int x, int y, int dx, int dy, Actor owner) {
        int i;
        // A slot is free when its x is -1. When all 16 are busy, slot 0 is overwritten.
        for (i = 0; i < moverSlots.length && moverSlots[i] != -1; i += 6) {
        }
        // all slots busy: reuse the first one
        if (i == moverSlots.length)
            i = 0;
        moverSlots[i + 0] = x;
        moverSlots[i + 1] = y;
        moverSlots[i + 2] = dx;
        moverSlots[i + 3] = dy;
        moverSlots[i + 4] = owner.attrs[3];
        moverSlots[i + 5] = 1;
        short max;
        // Spread comes from shortBufferQ for the player and from findPressedDirection for others,
        // indexed by weapon type. Age starts at 1.
        if (owner == player)
            max = shortBufferQ[moverSlots[i + 4]];
        else
            max = findPressedDirection[moverSlots[i + 4]];
        moverSlots[i + 2] += randomRange(-max, max);
        moverSlots[i + 3] += randomRange(-max, max);
        moverOwners[i / 6] = owner;
    }

    static final void addEffect(int cx, int cy, int type) {
        if (type == 0) {
            // A type 0 effect also does a zero-power, 20-pixel-radius pass over list 2, credited
            // to the player only while isLocked.
            if (isLocked)
                damageNearby(cx, cy, 0, 0x1400, player);
            else
                damageNearby(cx, cy, 0, 0x1400, null);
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

    private static final void updateEffects() {
        for (int i = 0; i < moverSlots.length; i += 6) {
            if (moverSlots[i] < 0)
                continue;
            boolean hit = false;
            // The endpoint is one update's travel: velocity times 80, the same 80 that age grows
            // by.
            int endX = moverSlots[i + 0] + moverSlots[i + 2] * 80;
            int endY = moverSlots[i + 1] + moverSlots[i + 3] * 80;
            int sx, sy, dx, dy;
            // advance in steps of at most 2048 so that thin targets are not skipped
            do {
                dx = endX - moverSlots[i + 0];
                dy = endY - moverSlots[i + 1];
                // 2048 in 8.8 units is 8 pixels per step.
                sx = (dx > 0 ? 1 : dx == 0 ? 0 : -1) * Math.min(Math.abs(dx), 2048);
                sy = (dy > 0 ? 1 : dy == 0 ? 0 : -1) * Math.min(Math.abs(dy), 2048);
                // Shots from the player, or from an owner with attrs[6] == 3, test lists 3 down to
                // 1. All other shots test only the player. The owner is always non-null, because
                // addMover reads it.
                if (moverOwners[i / 6] == player || moverOwners[i / 6].attrs[6] == 3) {
                    for (int j = 3; !hit && j >= 1; --j) {
                        Actor e;
                        // A list walk passes over the player and the attrs[6] == 3 actors.
                        for (e = entityLists[j]; !hit && e != null; e = e.next)
                            if (e != player && e.attrs[6] != 3) hit = stepMover(i, e, sx, sy);
                    }
                } else
                    hit = stepMover(i, player, sx, sy);
                if (!hit) {
                    moverSlots[i + 0] += sx;
                    moverSlots[i + 1] += sy;
                }
            } while (!hit && (moverSlots[i + 0] != endX || moverSlots[i + 1] != endY));
            // Movers are dropped once outside the 130 x 104 pixel window starting at cameraX4,
            // cameraY3.
            if ((moverSlots[i + 0] >> 8) > cameraX4 + 130 || (moverSlots[i + 1] >> 8) > cameraY3 + 104
                    || (moverSlots[i + 0] >> 8) < cameraX4 || (moverSlots[i + 1] >> 8) < cameraY3) {
                moverSlots[i + 0] = -1;
                moverSlots[i + 1] = -1;
            }
            moverSlots[i + 5] = moverSlots[i + 5] + 80;
        }
        for (int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i] == -1)
                continue;
            effectSlots[i + 3] = effectSlots[i + 3] + 80;
            // Type 2 lives 4 updates (age 320 > 300) and type 1 lives 6 (480 > 400). Types 0 and 3
            // expire only in drawEffects, once their animation runs out.
            if ((effectSlots[i + 2] == 2 && effectSlots[i + 3] > 300)
                    || (effectSlots[i + 2] == 1 && effectSlots[i + 3] > 400))
                effectSlots[i] = -1;
        }
    }

    private static boolean stepMover(int idx, Actor e, int sx, int sy) {
        if (e.collidesWith(moverSlots[idx + 0], moverSlots[idx + 1], moverSlots[idx + 0] + sx, moverSlots[idx + 1] + sy)) {
            int dmg;
            // Damage falls off with age. Up to age 100 the full value is divided by 100; at age
            // 401 it is divided by 401. A result of 0 gives no hit effect and no action, but the
            // mover is still used up.
            if ((dmg = colOffsets[moverSlots[idx + 4]] / Math.max(moverSlots[idx + 5], 100)) != 0) {
                int type = 0;
                // Type 0 effects also call damageNearby with zero power, so every non-type 8 or 4
                // hit touches list 2 around the target.
                if (e.attrs[0] == 8 || e.attrs[0] == 4)
                    type = 1;
                addEffect(e.getCellX(), e.getCellY(), type);
                e.setAction(6 | (dmg & 0xff) << 8, moverOwners[idx / 6]);
            }
            // Type 5 bursts with power 35 over radius 0x36ee (54 pixels), always credited to the
            // player whoever fired it.
            if (moverSlots[idx + 4] == 5)
                damageNearby(moverSlots[idx + 0], moverSlots[idx + 1], 35, 0x36ee, player);
            moverSlots[idx + 0] = -1;
            moverSlots[idx + 1] = -1;
            return true;
        }
        return false;
    }

    private static final void drawEffects() {
        for (int i = 0; i < moverSlots.length; i += 6) {
            if (moverSlots[i] < 0 || moverSlots[i + 4] == 2)
                continue;
            screenGraphics.setColor(0xffffff);
            // The trail grows with age. tilesPerScreen is 12, so at age 81 and velocity 512 the
            // line is 512 * 6 >> 8 = 12 pixels.
            int dx = moverSlots[i + 2] * (moverSlots[i + 5] / tilesPerScreen) >> 8;
            int dy = moverSlots[i + 3] * (moverSlots[i + 5] / tilesPerScreen) >> 8;
            int sx = (moverSlots[i + 0] >> 8) + offsetX;
            int sy = (moverSlots[i + 1] >> 8) + offsetY;
            screenGraphics.drawLine(sx, sy, sx + dx, sy + dy);
        }
        for (int i = 0; i < effectSlots.length; i += 4) {
            if (effectSlots[i] == -1)
                continue;
            int sx = (effectSlots[i + 0] >> 8) + offsetX;
            int sy = (effectSlots[i + 1] >> 8) + offsetY;
            if (effectSlots[i + 2] == 0) {
                int fr;
                if ((fr = effectSlots[i + 3] / 70) >= sprites[19].getFrameCount(0))
                    effectSlots[i] = -1;
                else
                    sprites[19].draw(screenGraphics, 0, fr, sx, sy, 0, 0, 0);
            } else if (effectSlots[i + 2] == 1) {
                screenGraphics.setColor(0xff0000);
                // The vertical offset starts at -1 for age 80 and grows downward. The outer dots
                // move outward by age / 40, giving a falling arc of five 2 x 2 dots.
                int dx = (effectSlots[i + 3] - 120) / 40;
                int dd = effectSlots[i + 3] / 40;
                for (int a = 0; a < 5; ++a)
                    screenGraphics.fillRect(sx + (a - 2) * 3 + (a - 2 > 0 ? 1 : a - 2 == 0 ? 0 : -1) * dd, sy + dx + -Math.abs(a - 2) * 3, 2, 2);
            } else if (effectSlots[i + 2] == 2) {
                screenGraphics.setColor(0xffff00 + randomRange(40, 256));
                int dd;
                dd = effectSlots[i + 3] / 80;
                // The spread is age / 80 times a random factor. Each dot takes a direction pair
                // from spreadOffsets, chosen by slot and dot.
                int f = dd * randomRange(1, 4);
                for (int a = 0; a < 5; ++a) {
                    dd = i + a * 3 & 15;
                    screenGraphics.fillRect(sx + Actor.spreadOffsets[dd * 2 + 0] * f, sy + Actor.spreadOffsets[dd * 2 + 1] * f, 2, 2);
                }
            } else if (effectSlots[i + 2] == 3) {
                int fr;
                if ((fr = effectSlots[i + 3] / 100) >= sprites[18].getFrameCount(26))
                    effectSlots[i] = -1;
                else
                    sprites[18].draw(screenGraphics, 26, fr, sx, sy, 0, 0, 0);
            }
        }
    }

    // Pushes and damages the actors within rad of (wx, wy); the player is visited after the lists unless locked.
    static final void damageNearby(int wx, int wy, int pwr, int rad, Actor owner) {
        int loop = 0;
        int top = 3;
        // With power 0 only list 2 is scanned, the push is 0, and every actor in range still gets
        // action 9 with a zero byte.
        if (pwr == 0)
            top = 2;
        for (int i = 2; i <= top; ++i) {
            Actor e = entityLists[i];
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
                    // is divided by r * baseScale before pwr is applied, so the push truncates to
                    // 0 unless weights[0][6] * (r - d) reaches r * 100. Dividing by |dx| + |dy| +
                    // 1 spreads the push over the two axes without a square root.
                    int vx = (push = Actor.weights[0][6] * (r - d) / (r * baseScale) * pwr * 2 / 3) * dx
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
                            revertMove(e, owner);
                        }
                        if (owner == player)
                            markPlayerMoved(1);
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
                                combatActive = false;
                                altFocus = null;
                                activeTarget = null;
                            }
                            e.velX += vx / 17 * 16 / 10;
                            e.velY += vy / 17 * 16 / 10;
                            revertMove(e, owner);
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
                            markPlayerMoved(1);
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
                if (loop == 0 && e == null && !isLocked) {
                    e = player;
                    loop = 1;
                }
            }
        }
    }

    public static final void revertMove(Actor e, Actor owner) {
        int x;
        int y;
        int dx;
        int dy;
        int z;
        int w;
        byte d;
        int t;
        x = e.posX;
        y = e.posY;
        dx = e.velX;
        dy = e.velY;
        z = e.z;
        w = e.weight;
        d = e.attrs[1];
        t = e.timer;
        // Facing and timer are kept across clearState. If the cleared actor can move, it stays
        // cleared with state 0; otherwise velocity, z and weight come back.
        e.clearState();
        e.posX = x;
        e.posY = y;
        e.attrs[1] = d;
        e.timer = t;
        if (e.tryMove(false)) {
            e.setState(0);
            return;
        }
        e.velX = dx;
        e.velY = dy;
        e.z = z;
        e.weight = w;
        if (e.attrs[0] == 6)
            e.setAction((byte) 8, owner);
    }

    static final void loadTileMap(int id) {
        // Loading happens once, until releaseTileMap. Any failure drops both the reader and the
        // palette.
        if (tileMapReader == null)
            try {
                byte[] mapData = readEntry(id);
                tileMapReader = new Sprite();
                tileMapReader.load(mapData, 0);
                tileMapReader.setRegion(0, 0, -1, -1);
                tileMapReader.release();
                paletteBytes = readEntry(id + 1);
            } catch (Exception e) {
                releaseTileMap();
            }
    }

    static final void loadTileSet(int id) {
        int sets;
        int len;
        if (pixelData == null) {
            try {
                seekEntry(id);
                // Zone 0 has 12 tile images, the other zones 10.
                sets = currentZone == 0 ? 12 : 10;
                tileSetWidth = readUnsignedByte();
                tileH = readUnsignedByte();
                // Each tile-set pixel covers 10 x 10 map pixels, as getTileMapColor assumes.
                cellWidth = tileSetWidth * 10;
                cellHeight = tileH * 10;
                frameBytes = tileSetWidth * tileH;
                pixelData = new byte[sets * frameBytes];
                // two attribute bits per pixel, four pixels per byte
                len = (frameBytes + 3) / 4;
                // A 10 x 10 tile takes 100 pixel bytes and 25 attribute bytes.
                tileSetAttributes = new byte[sets * len];
                readBytesAt(pixelData, 0, sets * frameBytes);
                readBytesAt(tileSetAttributes, 0, sets * len);
            } catch (Exception e1) {
                clearTileSet();
            }
            // This uses gridW and gridH, so loadMapLayer must run first. It runs even after a
            // failed load.
            mapPixelWidth = cellWidth * gridW;
            mapHeight = cellHeight * gridH;
        }
    }

    static final void loadMapLayer(int id) {
        if (animSequence == null) {
            try {
                seekEntry(id);
                gridW = readUnsignedByte();
                gridH = readUnsignedByte();
                // This byte is read and discarded to keep the offsets in step.
                readUnsignedByte();
                mapCellCount = gridW * gridH;
                mapFlags = readUnsignedByte();
                animSequence = new byte[mapCellCount];
                readBytesAt(animSequence, 0, mapCellCount);
            } catch (Exception e) {
                animSequence = null;
            }
        }
    }

    static final void releaseTileMap() {
        tileMapReader = null;
        paletteBytes = null;
    }

    static final void clearTileSet() {
        if (pixelData != null) {
            pixelData = (tileSetAttributes = null);
            paletteBytes = null;
        }
    }

    static final int tileToPixelX(int t) {
        return t % gridW * cellWidth;
    }

    static final int tileToPixelY(int t) {
        return t / gridW * cellHeight;
    }

    static final int tileIndexAt(int wx, int wy) {
        // Positions are 8.8 fixed point. With cellWidth 80, wx = 200 << 8 gives 51200 / 80 = 640,
        // and 640 >> 8 gives column 2.
        return (wx / cellWidth >> 8) + (wy / cellHeight >> 8) * gridW;
    }

    static final int getTileType(int wx, int wy) {
        return animSequence[tileIndexAt(wx, wy)] & 0x1f;
    }

    static final int getTileVariant(int wx, int wy) {
        // The top three bits of a cell byte give the variant; each zone adds 7.
        return (animSequence[tileIndexAt(wx, wy)] >> 5 & 7) + currentZone * 7;
    }

    // pixel value in the low byte, its two attribute bits from bit 16 on
    static final int getTileColor(int wx, int wy) {
        // Coordinates here are tile-set pixels, not 8.8 world units.
        int tx = wx / tileSetWidth;
        int ty = wy / tileH;
        int ox = wx % tileSetWidth;
        int oy = wy % tileH;
        int t = tx + ty * gridW;
        int v = animSequence[t] & 0x1f;
        int pi = (ox + oy * tileSetWidth);
        int ti = v * ((frameBytes + 3) / 4);
        int ci;
        // The first pixel of each group of four sits in the top two bits. For pi = 5, byte 1 is
        // shifted right by 4.
        return ((ci = pixelData[v * frameBytes + pi] & 0xff) | (tileSetAttributes[ti + (pi / 4)] >>> (3 - (pi % 4)) * 2 & 3) << 16);
    }

    // 4-bit palette entry at a world position; 2 outside the map
    static final int getTileMapColor(int wx, int wy) {
        if (wx < 0 || wy < 0)
            return 2;
        // From 8.8 world units to pixels, then divided by 10 to get tile-set pixels.
        wx >>= 8;
        wy >>= 8;
        int tx = wx / 10;
        int ty = wy / 10;
        if (tx >= tileSetWidth * gridW || ty >= tileH * gridH)
            return 2;
        int vx = tx / tileSetWidth;
        int vy = ty / tileH;
        int ox = tx % tileSetWidth;
        int oy = ty % tileH;
        int t = vx + vy * gridW;
        int v = animSequence[t] & 0x1f;
        int pi = (ox + oy * tileSetWidth);
        int color = pixelData[v * frameBytes + pi] & 0xff;
        // Two 4-bit entries per byte, the even one in the high nibble. Colour 6 takes the high
        // half of byte 3, and colour 7 the low half.
        return paletteBytes[color / 2] >> (1 - (color & 1)) * 4 & 0xf;
    }
}
