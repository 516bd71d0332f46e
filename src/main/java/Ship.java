// Actor of the city game: the player (on foot or driving), vehicles, pedestrians, soldiers,
// pickups and props. Positions are 8.8 fixed point, 16 directions, one update per 80 ms tick.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Ship {
    /**
     * Interleaved x,y components of the 16 directions, read at d*2 and d*2+1; movement multiplies
     * them by speed and shifts right by 8.
     */
    static short[] dirVector, dirVectorAlt;
    static int[] palette;
    static byte[] steerOffsets;
    static short[][] pathTable, pathLinks, speedLimits;
    static Image shadowImage;
    static int blinkCounter, tier, targetKind;
    static boolean spawnPending, blinkOn, accelerating, reversing, braking, drifting;
    /**
     * Direction that rotate turns toward one step per call.
     */
    static byte targetDirection = -1;
    private static final int[] rect = new int[4];

    /**
     * Indices used here: 0 kind, 1 direction 0..15, 2 route row in Game.cellLayers (-1 none), 3
     * weapon, 6 behavior mode, 8 item dropped on death, 12 spawn frame, 14 spawn table row, 16
     * route cursor, 17 steering tick count.
     */
    byte[] state = new byte[18];
    /**
     * Indices used here: 0 health, 1 max health, 2 and 3 distance from position back to the box's
     * left and top edge, 4 and 5 box width and height, 6 and 7 speed values, 8 and 9 set by spawn.
     */
    short[] stats = new short[10];
    /**
     * Bits read here: 0x8 firing pose, 0x20 police, 0x400 knocked back, 0x800 pickable on touch.
     */
    int flags;
    /**
     * Links within one of Game.actorLists.
     */
    Ship next, prev;
    /**
     * actionTimer counts ms since the last shot and gates fire (at least 240); posX and posY are
     * 8.8, so x << 8 converts pixels.
     */
    int posX, posY, velX, velY, speed, throttle, heading, scriptId = -1, spawnId = -1, charge, actionTimer, driftState;

    private Animation sprite;
    /**
     * navTile, navNode and navSide name the road-graph node being driven to; goalX of -1 means no
     * goal.
     */
    private int variant, cruise, animTime, pose, lastX, lastY, navTile = -1, navNode, navSide, goalX = -1, goalY, stuckTime;
    /**
     * queue -1 means the actor is in no queue, so update and reset skip the queue calls.
     */
    private byte queue = -1, slot;
    private Ship target;

    // ---- life cycle ----

    final void spawn(byte kind, int x, int y, Animation spr, int frame, byte queueIndex, int initialFlags, int maxSpeed, int a9, int health, int route) {
        spawnSimple(kind, x, y, spr, frame, queueIndex, initialFlags);
        stats[0] = stats[1] = (short) health;
        stats[7] = (short) maxSpeed;
        // For example a maxSpeed of 800 gives 100.
        stats[6] = (short) (maxSpeed >> 3);
        stats[8] = (short) a9;
        state[2] = (byte) route;
        // Runs after spawnSimple, so stats[3] already holds the sprite's top offset; 1024 adds 4
        // px.
        stats[9] = (short) (stats[3] + 1024);
    }

    final void spawnSimple(byte kind, int x, int y, Animation spr, int frame, byte queueIndex, int initialFlags) {
        state[0] = kind;
        state[12] = (byte) frame;
        state[2] = -1;
        // lastX and lastY start equal so a rollback on the first tick stays at the spawn point.
        posX = lastX = x << 8;
        posY = lastY = y << 8;
        sprite = spr;
        variant = frame;
        flags = initialFlags;
        stats[0] = stats[1] = 1;
        spawnId = -1;
        updateSprite();
        queue = queueIndex;
        if (queueIndex >= 0) {
            slot = Game.enqueue(queueIndex, this);
        }
    }

    final void reset() {
        // A released follower leaves the escort slots, which releaseEscorts relies on.
        Game.removeEscort(this);
        // Must run before queue and slot are cleared, since it needs the old pair.
        Game.dequeue(queue, slot);
        queue = -1;
        slot = 0;
        // The arrays are cleared in place so the object can be spawned again with the same
        // storage.
        for (int i = 0; i < 18; i++) state[i] = 0;
        for (int i = 0; i < 10; i++) stats[i] = 0;
        flags = 0;
        next = prev = null;
        target = null;
        sprite = null;
        posX = posY = heading = charge = actionTimer = animTime = pose = 0;
        scriptId = spawnId = navTile = goalX = -1;
        resetMotion();
    }

    final void resetMotion() {
        velX = velY = speed = throttle = driftState = cruise = 0;
    }

    final void setDirection(int d) {
        state[1] = (byte) (d & 15);
        // The shift binds after the subtraction: direction 4 gives (256 - 64) << 8 = 49152; the &
        // 15 wraps -1 to 15.
        heading = 256 - state[1] * 16 << 8;
    }

    final void updateSprite() {
        // Fallback box of 4 px offsets and 8 px size when there is no sprite sequence.
        stats[2] = stats[3] = 1024;
        stats[4] = stats[5] = 2048;
        int seq = sequence();
        if (seq >= 0) {
            sprite.fillFrameBounds(rect, seq, 0, 0, 0, 0, 0, 0);
            // Negated so the left edge is posX - stats[2], the same as posX plus the frame's left
            // bound.
            stats[2] = (short) -rect[0];
            stats[3] = (short) -rect[1];
            stats[4] = (short) (rect[2] - rect[0]);
            stats[5] = (short) (rect[3] - rect[1]);
        }
        if (queue >= 0 && slot != 0) {
            Game.reposition(queue, slot);
        }
    }

    final void setSpeed(int v) {
        // cruise is a percentage of stats[7] used by walkTo; 0 also halts the actor at once.
        cruise = v;
        if (v == 0) {
            speed = velX = velY = 0;
        }
    }

    // ---- road graph placement ----

    final void placeAt(int tile, int node, int side) {
        posX = cellEdgeX(tile, node, side, 0);
        posY = cellEdgeY(tile, node, side, 0);
        navTile = tile;
        navNode = node;
        navSide = side;
    }

    final void placeRelative(int tile, int node) {
        // no graph node: the actor stays at the player's side, heading as set
        posX = Game.player.posX + 4096;
        posY = Game.player.posY;
        navTile = -1;
    }

    final void steerToward(int tile, int node, int side) {
        navTile = tile;
        navNode = node;
        navSide = side;
        if (tile >= 0) {
            // A fresh car first drives on to its own node, then picks an exit there.
            goalX = cellEdgeX(tile, node, side, 0);
            goalY = cellEdgeY(tile, node, side, 0);
        }
    }

    // Chooses an exit of the current node (not back where it came from) and aims at the
    // entry point of the linked node.
    private final void pickExit() {
        // Node records are 7 ints: x, y, exit bits, two words of lane offsets, two words of links;
        // bit d*2 marks an exit on side d.
        int bits = Game.cellMaps[navTile][navNode * 7 + 2];
        // A random start side spreads the choice among equal exits.
        int start = Game.randomRange(0, 4);
        for (int i = 0; i < 4; i++) {
            int d = (start + i) & 3;
            // Skips sides without an exit, and the side it came in by unless that is its only
            // exit: with bits 0x05 and navSide 0, side 0 is skipped and side 1 is taken.
            if ((bits & 1 << d * 2) == 0 || d == navSide && (bits & 0x55 & ~(1 << d * 2)) != 0) continue;
            // d ^ 2 is the opposite side (0 and 2, 1 and 3), where the car enters the next node.
            if (headFor(neighborCell(navTile, navNode, d), d ^ 2)) return;
        }
        // No usable exit: without a goal and cruise the kind 6 branch of think stops steering this
        // car.
        goalX = -1;
        cruise = 0;
    }

    // Aims at the entry point, on the given side, of the node that a link leads to; false when
    // the link leads nowhere.
    private final boolean headFor(short link, int side) {
        // The link's high byte is the tile, read as signed, so a negative value marks a dead end;
        // the low byte is the node.
        if ((byte) (link >>> 8) < 0) return false;
        navTile = (byte) (link >>> 8);
        navNode = link & 0xff;
        navSide = side;
        goalX = cellEdgeX(navTile, navNode, navSide, 0);
        goalY = cellEdgeY(navTile, navNode, navSide, 0);
        return true;
    }

    final void setSpawnPoint(int tileType, int point) {
        navTile = tileType;
        navNode = point;
        // The goal is the current position, with no lane offset applied.
        goalX = posX;
        goalY = posY;
    }

    final void advanceScript() {
        // Setting the route cursor back to 0 restarts the waypoint route in think.
        state[16] = 0;
    }

    // ---- interaction ----

    final void setBehavior(byte mode, Ship t) {
        state[6] = mode;
        target = mode == 0 ? null : t;
        if (mode == 8) {
            // Mode 8 makes walkTo use 150% of stats[7].
            cruise = 150;
        }
    }

    final void setTarget(Ship t) {
        target = t;
    }

    final void sendEvent(int code, Ship other) {
        // Low byte is the event, next byte the amount: 0x0506 is event 6 with 5 damage.
        int dmg = code >> 8 & 0xff;
        switch (code & 0xff) {
            case 1:
                if (this != Game.player) {
                    target = other;
                } else if (Game.playerOnFoot && other != null && other.stats[0] > 0 && overlaps(other)) {
                    Game.driver = this;
                    speed = velX = velY = 0;
                    flags &= ~0x18;
                    other.state[0] = 3;
                    other.flags |= 3;
                    other.resetMotion();
                    other.state[2] = -1;
                    other.spawnId = -1;
                    other.navTile = -1;
                    Game.player = other;
                    Game.focusShip = other;
                    Game.playerOnFoot = false;
                    Game.showDirections = true;
                    Game.followedShip = null;
                    target = null;
                    // tier selects the speedLimits row that accelerate reads.
                    tier = targetKind = Game.spawnTable[other.state[14] * 3 + 2];
                    Game.onActorEvent(other, 1);
                }
                break;
            case 2:
                if (this != Game.player) {
                    // The event's amount byte becomes the behavior mode.
                    target = Game.driver != null ? Game.driver : Game.player;
                    state[6] = (byte) dmg;
                } else if (!Game.playerOnFoot && Game.driver != null) {
                    getOut();
                }
                break;
            case 4:
                fire(other);
                break;
            case 6:
            case 9:
                if (stats[0] <= 0) break;
                // Any hit dealt by the player adds wanted points unless this actor is in mode 2 or
                // 3.
                if (other == Game.player && this != other && state[6] != 2 && state[6] != 3) {
                    Game.addWantedPoints(1);
                }
                if (other != null && other != this && state[6] == 0 && (state[0] == 8 || state[0] == 10)) {
                    // Idle kind 8 or 10 actors react: armed ones attack (mode 6 against the
                    // player, 3 otherwise), unarmed ones flee in mode 1.
                    setBehavior((byte) (state[3] > 0 ? (other == Game.player ? 6 : 3) : 1), other);
                }
                // The police flag 0x20 is on the attacker, and stats[0] <= dmg means this hit
                // would be lethal.
                if (this == Game.player && Game.playerOnFoot && Game.wantedLevel > 0 && other != null && (other.flags & 0x20) != 0 && stats[0] <= dmg) {
                    // Brought down by the police while wanted: arrested instead of killed.
                    stats[0] = 0;
                    Game.arrested = true;
                    Game.moveCount = 0;
                    Game.dirtyFlags |= 2;
                    break;
                }
                applyDamage(dmg);
                break;
            case 7:
                die(other);
                break;
            case 8:
                // Restores full health.
                stats[0] = stats[1];
                Game.dirtyFlags |= 2;
                break;
        }
    }

    // The driver steps out beside the vehicle, which stays parked.
    private final void getOut() {
        // The event fires while this vehicle is still the player, before anything is switched.
        Game.onActorEvent(this, 2);
        Ship foot = Game.driver;
        // posX - stats[2] is the vehicle's left edge; the walker is set 4 px further left.
        foot.posX = posX - stats[2] - 1024;
        foot.posY = posY;
        foot.setDirection(state[1]);
        foot.updateSprite();
        foot.flags = 2;
        Game.player = foot;
        Game.focusShip = foot;
        Game.playerOnFoot = true;
        Game.driver = null;
        // Kind 5 marks a parked vehicle: it still blocks and explodes like kinds 3 and 6, but
        // police retargeting in think skips it.
        state[0] = 5;
        speed = velX = velY = cruise = 0;
        flags &= ~0x18;
    }

    private final void fire(Ship t) {
        // 240 ms is three 80 ms ticks between shots.
        if (actionTimer < 240 || stats[0] <= 0) return;
        int weapon = state[3];
        if (this == Game.player) {
            int ammo = Game.weaponAmmo[weapon];
            if (weapon > 0) {
                // Only the player spends ammo, counted in the low 16 bits; weapon 0 needs none.
                if ((ammo & 0xffff) == 0) return;
                Game.weaponAmmo[weapon] = --ammo;
                if ((ammo & 0xffff) == 0) {
                    Game.reloading = true;
                    // Only weapon 1 refills its clip here when it runs out.
                    if (weapon == 1) Game.weaponAmmo[1] = Game.clipSizes[1];
                }
                Game.dirtyFlags |= 4;
            }
        }
        actionTimer = 0;
        flags |= 8;
        int cx = getCenterX(), cy = getCenterY(), dx, dy;
        // With a target the shooter turns to face it; otherwise it shoots along its facing.
        if (t != null) {
            dx = t.getCenterX() - cx;
            dy = t.getCenterY() - cy;
            setDirection(dirTo(dx, dy));
        } else {
            dx = dirVector[state[1] * 2];
            dy = dirVector[state[1] * 2 + 1];
        }
        // The shift by 4 keeps the squares within int range; + 1 avoids dividing by zero. For dx =
        // 100 px (25600), dy = 0: len = 1601 and the x speed is 1600 * 38 / 1601 = 37.
        int len = Game.integerSqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) + 1;
        // about 12 px per tick: the marker moves its velocity times 80 per update
        Game.addProjectile(cx, cy, (dx >> 4) * 38 / len, (dy >> 4) * 38 / len, this);
    }

    final void applyDamage(int dmg) {
        // Already-dead actors are ignored, so die is reached from here at most once.
        if (stats[0] <= 0) return;
        stats[0] -= dmg;
        if (this == Game.player) Game.dirtyFlags |= 2;
        if (stats[0] <= 0) die(null);
    }

    private final void die(Ship killer) {
        // Guards against handling the player's death twice.
        if (this == Game.player && Game.playerDead) return;
        if (stats[0] > 0) stats[0] = 0;
        flags &= ~0x618;
        speed = velX = velY = cruise = 0;
        actionTimer = 0;
        target = null;
        int cx = getCenterX(), cy = getCenterY();
        // Kinds 3, 5 and 6 explode; a player vehicle first sets its driver down so the player is
        // on foot.
        if (state[0] == 3 || state[0] == 5 || state[0] == 6) {
            if (this == Game.player && Game.driver != null) getOut();
            Game.addEffect(cx, cy, 3);
            Game.triggerShake();
            Game.applyExplosion(cx, cy, 40, 10240, killer);
        } else if (this == Game.player) {
            Game.playerDead = true;
            Game.moveCount = 0;
        } else if (state[0] == 8 && state[8] > 0) {
            // allocActor may return null, in which case nothing drops; the drop's frame is the
            // item number in state[8].
            Ship drop = Game.allocActor(1);
            if (drop != null) drop.spawnSimple((byte) 1, cx >> 8, cy >> 8, Game.sprites[13], state[8], (byte) 1, 0);
        }
        Game.removeEscort(this);
        Game.onActorEvent(this, 7);
    }

    final boolean isBlocked(boolean f) {
        int x = posX - stats[2], y = posY - stats[3];
        // The four corners of the box are tested against tiles of shade 2.
        if (Game.tileShadeAt(x, y) == 2 || Game.tileShadeAt(x + stats[4], y) == 2
                || Game.tileShadeAt(x, y + stats[5]) == 2 || Game.tileShadeAt(x + stats[4], y + stats[5]) == 2) {
            return true;
        }
        // Vehicles are also stopped by any live actor in list 3 that they overlap.
        if (state[0] == 3 || state[0] == 5 || state[0] == 6) {
            for (Ship o = Game.actorLists[3]; o != null; o = o.next) {
                if (o != this && o.stats[0] > 0 && overlaps(o)) return true;
            }
        }
        return false;
    }

    final void collideWith(Ship head, boolean solid, boolean unused) {
        for (Ship o = head; o != null; o = o.next) {
            // Only kind 2 actors are considered.
            if (o == this || o.state[0] != 2 || !overlaps(o)) continue;
            if ((o.flags & 0x800) != 0) {
                Game.pickedShip = o;
            } else if (solid) {
                posX = lastX;
                posY = lastY;
            }
        }
    }

    final void updateHitbox() {
        updateSprite();
        for (Ship o = Game.actorLists[1]; o != null; ) {
            // next is saved first because removeUnit unlinks o.
            Ship n = o.next;
            if (o.state[0] == 1 && overlaps(o)) {
                // state[12] holds the frame given at spawn, which for a death drop is its item
                // number.
                Game.applyOutcome(o.state[12], 1);
                Game.removeUnit(1, o);
            }
            o = n;
        }
    }

    // ---- geometry ----

    final int getCenterX() {
        // Box center in 8.8.
        return posX - stats[2] + stats[4] / 2;
    }

    final int getCenterY() {
        return posY - stats[3] + stats[5] / 2;
    }

    final int getScreenX() {
        return getCenterX();
    }

    final int getScreenY() {
        return getCenterY();
    }

    final boolean overlaps(Ship o) {
        // Strict comparisons in isInside: boxes that only touch at an edge do not overlap.
        return isInside(o.posX - o.stats[2], o.posY - o.stats[3], o.posX - o.stats[2] + o.stats[4], o.posY - o.stats[3] + o.stats[5]);
    }

    final boolean isInside(int x1, int y1, int x2, int y2) {
        int l = posX - stats[2], t = posY - stats[3];
        return l < x2 && l + stats[4] > x1 && t < y2 && t + stats[5] > y1;
    }

    final boolean intersectsSegment(int x0, int y0, int x1, int y1) {
        // The + 1 gives a point or straight line a box with nonzero size.
        return isInside(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1) + 1, Math.max(y0, y1) + 1);
    }

    final int distanceTo(Ship o) {
        return distanceToPoint(o.posX, o.posY);
    }

    final int distanceToPoint(int x, int y) {
        // Shifting to pixels before squaring keeps the product within int; the result is squared
        // pixels, so 30 px apart gives 900.
        int dx = (x - posX) >> 8, dy = (y - posY) >> 8;
        return dx * dx + dy * dy;
    }

    final int getDirection() {
        // Maps 16 directions to 4 quarters centred on 0, 4, 8 and 12: directions 14, 15, 0 and 1
        // give 0, 2 to 5 give 1.
        return (state[1] + 2 & 15) >> 2;
    }

    // Direction 0..15 whose vector points most along (dx, dy).
    private static final int dirTo(int dx, int dy) {
        int best = 0, bestDot = Integer.MIN_VALUE;
        // Scaled down so the dot products stay within int; on a tie the lowest direction wins.
        dx >>= 4;
        dy >>= 4;
        for (int d = 0; d < 16; d++) {
            int dot = dx * dirVector[d * 2] + dy * dirVector[d * 2 + 1];
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    final void faceTowards(int x, int y) {
        setDirection(dirTo(x - getCenterX(), y - getCenterY()));
        updateSprite();
    }

    // ---- player controls ----

    final void accelerate(int s) {
        int max = speedLimits[tier][6];
        int step = Math.max(max >> 4, 16);
        // With a limit of 1200 the step is 75 and reverse is capped at -400.
        speed = Math.max(-max / 3, Math.min(max, speed + s * step));
        // Tells drive that throttle was applied this tick, so it does not coast.
        throttle |= 1;
    }

    final void steer(int s) {
        if (s == 0) {
            state[17] = 0;
            return;
        }
        // Turns one step on every other call, only while moving; in reverse the turn is mirrored.
        if (speed != 0 && (state[17]++ & 1) == 0) {
            setDirection(state[1] - (speed > 0 ? s : -s));
            updateSprite();
        }
    }

    final void rotate(boolean unused) {
        // Turns the shorter way: from 14 toward 2 the diff is 4, so it goes 15, 0, 1, 2.
        int diff = targetDirection - state[1] & 15;
        setDirection(state[1] + (diff < 8 ? 1 : -1));
        updateSprite();
    }

    final void aim() {
        if (target != null) faceTowards(target.posX, target.posY);
    }

    final void setPoseIndex(int i) {
        pose = i;
    }

    final void resetAnimation() {
        animTime = 0;
        pose = 0;
    }

    final int movement() {
        return speed;
    }

    final boolean isReady() {
        return target == null || target.stats[0] <= 0 || target.state[0] == 3;
    }

    final void applyMask(int m) {
        flags &= m;
        // speed is reset to stats[7].
        speed = stats[7];
    }

    final void stopMoving() {
        speed = velX = velY = 0;
    }

    // Companions that are still far from the leader.
    final int pendingCount() {
        int n = 0;
        for (Ship o = Game.actorLists[2]; o != null; o = o.next) {
            // 2250 squared pixels is about 47 px.
            if (o.state[6] == 2 && o.target == this && o.stats[0] > 0 && o.distanceTo(this) > 2250) n++;
        }
        return n;
    }

    // ---- per tick ----

    final void update() {
        // Saved for collideWith to restore and for stuck detection in think.
        lastX = posX;
        lastY = posY;
        actionTimer += 80;
        animTime += 80;
        byte kind = state[0];
        // A dead actor stays for 3 s from its death (die resets actionTimer) and is then removed
        // from the list its kind belongs to; the player is never removed here.
        if (stats[0] <= 0 && stats[1] > 0) {
            if (this != Game.player && actionTimer > 3000) {
                Game.removeUnit(kind == 8 || kind == 10 ? 2 : kind == 1 ? 1 : kind == 2 ? 0 : 3, this);
            }
            return;
        }
        // Kinds 1 and 2 do not move; kind 10 only acts while it has a target.
        if (kind == 1 || kind == 2 || kind == 10) {
            if (kind == 10 && target != null) think();
            return;
        }
        if ((flags & 0x400) != 0) {
            // knocked back: slide out the push
            move(velX, velY);
            // The push decays to 3/4 each tick until under 1 px in total: 2048, 1536, 1152 and so
            // on.
            velX = velX * 3 / 4;
            velY = velY * 3 / 4;
            if (Math.abs(velX) + Math.abs(velY) < 256) {
                velX = velY = 0;
                flags &= ~0x400;
            }
            return;
        }
        if (kind == 3) {
            drive();
        } else if (kind == 4) {
            if (!Game.showDirections && target != null) {
                walkTo(target.getCenterX(), target.getCenterY(), 0);
            } else if (speed != 0) {
                walk();
            }
        } else {
            think();
        }
        updateSprite();
    }

    private final void drive() {
        if (throttle == 0 && speed != 0) {
            // Without throttle speed loses 1/8 plus 8 each tick: 400 becomes 342; below 16 it
            // stops.
            speed -= speed / 8 + (speed > 0 ? 8 : -8);
            if (Math.abs(speed) < 16) speed = 0;
        }
        throttle = 0;
        int vx = dirVector[state[1] * 2] * speed >> 8, vy = dirVector[state[1] * 2 + 1] * speed >> 8;
        if (driftState != 0) {
            // While drifting, velocity eases 1/4 of the way toward the heading each tick and ends
            // once within 64.
            vx = (velX * 3 + vx) / 4;
            vy = (velY * 3 + vy) / 4;
            if (Math.abs(vx - velX) + Math.abs(vy - velY) < 64) driftState = 0;
        }
        velX = vx;
        velY = vy;
        // Hitting something bounces the vehicle back at a quarter of its speed.
        if (!move(vx, vy)) speed = -speed / 4;
    }

    private final void walk() {
        int d = state[1];
        velX = dirVector[d * 2] * speed >> 8;
        velY = dirVector[d * 2 + 1] * speed >> 8;
        move(velX, velY);
    }

    // Walks (or drives) toward a point; returns true once within reach.
    private final boolean walkTo(int x, int y, int reach) {
        int dx = x - getCenterX(), dy = y - getCenterY();
        // Manhattan distance in 8.8 with 4 px of slack added to reach.
        if (Math.abs(dx) + Math.abs(dy) <= reach + 1024) {
            speed = velX = velY = 0;
            return true;
        }
        setDirection(dirTo(dx, dy));
        // A negative stats[7] keeps the actor still; with stats[7] 512 and cruise 150 the speed is
        // 768.
        speed = stats[7] < 0 ? 0 : stats[7] * (cruise > 0 ? cruise : 100) / 100;
        // The last step stops at the point instead of overshooting it.
        speed = Math.min(speed, Math.abs(dx) + Math.abs(dy));
        walk();
        return false;
    }

    private final boolean move(int dx, int dy) {
        boolean free = true;
        // Each axis is tried alone, so a blocked actor still slides along a wall; false if either
        // axis was blocked.
        posX += dx;
        if (dx != 0 && isBlocked(false)) {
            posX -= dx;
            free = false;
        }
        posY += dy;
        if (dy != 0 && isBlocked(false)) {
            posY -= dy;
            free = false;
        }
        return free;
    }

    // AI step of people and non-player vehicles.
    private final void think() {
        byte kind = state[0];
        // A route row holds 3 bytes per waypoint, node at cursor + 1 and tile at cursor + 2; once
        // the cursor passes the end the normal behavior below takes over.
        if (state[2] >= 0 && (kind == 6 || kind == 8) && Game.cellLayers[state[2]].length > state[16]) {
            byte[] row = Game.cellLayers[state[2]];
            if (walkTo(waypointX(row[state[16] + 2], row[state[16] + 1]), waypointY(row[state[16] + 2], row[state[16] + 1]), 2048)) {
                state[16] += 3;
                if (Game.raceMode) Game.onEntityMoved(this);
                if (state[16] >= row.length && kind == 8) state[2] = -1;
            }
            return;
        }
        byte mode = state[6];
        // Police go after the player while he is wanted, and leave him once he no longer is.
        if ((flags & 0x20) != 0 && kind != 5 && (mode == 0 && Game.wantedLevel > 0 || mode == 6 && Game.wantedLevel == 0)) {
            setBehavior(mode = (byte) (Game.wantedLevel > 0 ? 6 : 0), Game.player);
        }
        // A dead target or mode 0 drops the target; modes above 4 then fall back to the player.
        if (target != null && (target.stats[0] <= 0 || mode == 0)) {
            target = null;
        }
        if (target == null && mode > 4) {
            target = Game.player;
        }
        if (target != null && mode != 8) {
            // Squared pixels: 14062 is about 119 px, 900 is 30 px, 3240 is 57 px and 7562 is about
            // 87 px.
            int d = distanceTo(target);
            if (mode == 1) {
                setDirection(dirTo(getCenterX() - target.getCenterX(), getCenterY() - target.getCenterY()));
                speed = stats[7];
                walk();
                if (d > 14062) setBehavior((byte) 0, null);
            } else if (mode == 2 && target.state[0] == 3) {
                posX = target.posX;
                posY = target.posY;
            } else if (d > (mode == 2 ? 900 : 3240) && kind != 10) {
                walkTo(target.getCenterX(), target.getCenterY(), 0);
            } else {
                speed = velX = velY = 0;
                if (mode != 2 && state[3] > 0 && d < 7562) {
                    fire(target);
                } else {
                    // Clearing 0x8 lets draw leave the firing frame.
                    flags &= ~8;
                }
            }
            return;
        }
        if (kind == 8) {
            // wander near the spawn point
            if (animTime > 2000 || speed == 0 && animTime > 800) {
                animTime = 0;
                // Picks one of directions 0, 4, 8 and 12 every 2 s, or after 0.8 s of standing, at
                // a third of stats[7].
                setDirection(Game.randomRange(0, 4) << 2);
                speed = Game.randomRange(0, 3) == 0 ? 0 : stats[7] / 3;
            }
            if (speed != 0) walk();
            return;
        }
        if (kind == 6 && cruise > 0 && goalX != -1) {
            if (walkTo(goalX, goalY, 1024)) {
                pickExit();
            } else if (posX != lastX || posY != lastY) {
                stuckTime = 0;
            } else if ((stuckTime += 80) > 1000) {
                // Blocked for a second: it turns back to the node it came from.
                stuckTime = 0;
                headFor(neighborCell(navTile, navNode, navSide), navSide ^ 2);
            }
        }
    }

    // ---- drawing ----

    private final int sequence() {
        if (sprite == null || sprite.frameCounts == null) return -1;
        // Kinds 1 and 2 use the variant as the sequence; others have 16 sequences per variant, one
        // per direction: variant 2 facing 5 gives 37.
        int seq = state[0] == 1 || state[0] == 2 ? variant & 0xff : (variant & 0x7f) * 16 + state[1];
        return seq < sprite.frameCounts.length ? seq : -1;
    }

    final void draw() {
        int seq = sequence();
        // While driving, the walker stored as driver and mode 2 companions of the player are
        // hidden.
        if (seq < 0 || !Game.playerOnFoot && (this == Game.driver || state[6] == 2 && target == Game.player)) return;
        int n = sprite.getFrameCount(seq), frame = 0;
        if (n > 1) {
            // Pickups blink; dead or firing actors show the last frame; moving ones cycle a frame
            // every 80 ms.
            if (state[0] == 1 || state[0] == 2) {
                frame = blinkOn ? 1 : 0;
            } else if (stats[0] <= 0 && stats[1] > 0 || pose < 0 || (flags & 8) != 0) {
                frame = n - 1;
            } else if (speed != 0) {
                frame = animTime / 80 % n;
            }
        }
        int x = (posX >> 8) + Game.viewOffsetX, y = (posY >> 8) + Game.viewOffsetY;
        // A shadow is drawn under kinds 4 and up except vehicles 5 and 6.
        if (state[0] >= 4 && state[0] != 5 && state[0] != 6 && shadowImage != null) {
            Game.gfx.drawImage(shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        sprite.paintSequence(Game.gfx, seq, frame, x, y, 0, 0, 0);
    }

    final void drawMarker(int size, int phase) {
        // The radius pulses through four sizes as phase counts.
        int r = size + (phase & 3);
        Game.gfx.setColor(0xFF0000);
        Game.gfx.drawArc((getCenterX() >> 8) + Game.viewOffsetX - r, (getCenterY() >> 8) + Game.viewOffsetY - r, r * 2, r * 2, 0, 360);
    }

    final void drawReticle(int color, int size, int phase) {
        // The square shrinks from size + 8 to size as phase goes from 0 to 8.
        int r = size + Math.max(0, 8 - phase);
        int x = (getCenterX() >> 8) + Game.viewOffsetX, y = (getCenterY() >> 8) + Game.viewOffsetY;
        Game.gfx.setColor(color == -1 ? 0xFF0000 : color);
        Game.gfx.drawRect(x - r, y - r, r * 2, r * 2);
        Game.gfx.drawLine(x - r - 3, y, x - r + 2, y);
        Game.gfx.drawLine(x + r - 2, y, x + r + 3, y);
    }

    final void drawWake() {
        int x = (getCenterX() >> 8) + Game.viewOffsetX;
        // The arrow sits above the box's top edge and bobs 2 px with bit 1 of animCounter.
        int y = (posY - stats[3] >> 8) + Game.viewOffsetY - 4 - (Game.animCounter & 2);
        Game.gfx.setColor(0xFFFF00);
        Game.gfx.fillTriangle(x - 4, y - 5, x + 4, y - 5, x, y);
    }

    // ---- class level ----

    static final void clearEffects() {
        speedLimits = null;
        blinkOn = false;
    }

    static final void initEffects() {
        // speedLimits is the same array as pathTable.
        speedLimits = pathTable;
        targetDirection = -1;
        blinkCounter = 0;
    }

    static final void updateEffects() {
        blinkCounter++;
    }

    static final void updateBlink() {
        // blinkOn flips every 4 counts of blinkCounter.
        blinkOn = (blinkCounter & 4) != 0;
    }

    // ---- road graph and point tables (8.8 results) ----

    static final short neighborCell(int tile, int node, int side) {
        // Words 5 and 6 hold two links each: sides 0 and 2 read the high half, sides 1 and 3 the
        // low half.
        int w = Game.cellMaps[tile][node * 7 + 5 + (side >> 1)];
        return (short) ((side & 1) == 0 ? w >> 16 : w);
    }

    // Byte of the packed lane offsets (cellMaps words 3 and 4) for one side and axis.
    private static final int laneOffset(int tile, int node, int side, int axis) {
        int k = side * 2 + axis;
        // Picks the byte in word 3 (sides 0 and 1) or word 4 (sides 2 and 3); side 1 with axis 0
        // gives k 2, word 3 shift 0. Bytes are biased so 128 is no offset.
        int shift = k < 4 ? (k == 0 ? 16 : k == 1 ? 24 : k == 2 ? 0 : 8) : (k == 4 ? 24 : k == 5 ? 16 : k == 6 ? 8 : 0);
        return (Game.cellMaps[tile][node * 7 + (k < 4 ? 3 : 4)] >> shift & 0xff) - 128;
    }

    static final int cellEdgeX(int tile, int node, int side, int lane) {
        // The offset is added before the shift, giving 8.8.
        return Game.cellMaps[tile][node * 7] + laneOffset(tile, node, side, 0) << 8;
    }

    static final int cellEdgeY(int tile, int node, int side, int lane) {
        return Game.cellMaps[tile][node * 7 + 1] + laneOffset(tile, node, side, 1) << 8;
    }

    static final int waypointX(int tile, int node) {
        // The node's own point without any lane offset.
        return Game.cellMaps[tile][node * 7] << 8;
    }

    static final int waypointY(int tile, int node) {
        return Game.cellMaps[tile][node * 7 + 1] << 8;
    }

    static final int spawnPointX(int tileType, int point) {
        // Spawn point records are 5 values long, entry point records 3.
        return Game.soldierSpawnPoints[tileType][point * 5] << 8;
    }

    static final int spawnPointY(int tileType, int point) {
        return Game.soldierSpawnPoints[tileType][point * 5 + 1] << 8;
    }

    static final int getNodeX(int tileType, int i) {
        return Game.entryPoints[tileType][i * 3] << 8;
    }

    static final int getNodeY(int tileType, int i) {
        return Game.entryPoints[tileType][i * 3 + 1] << 8;
    }
}
