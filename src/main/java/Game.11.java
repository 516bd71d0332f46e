import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
    static int baseSpeed = 100;
    static int[] soldierHealth;
    /**
     * Relies on baseSpeed already holding 100, giving 65536 / 200 = 327 after integer division.
     */
    static final int halfSpeedStep = 65536 / (baseSpeed * 2);
    static int[] miscInts;
    static byte[] rankWeights;
    static byte[] aggroChance;
    static byte[] flagBytes;
    static byte[] reinforceDelays;
    public static int[] distanceLimits;
    static byte[] tileBytes;
    static short[] extraShorts;
    static short[] spareShorts;
    static short[] playerSpread;
    static short[] enemySpread;
    static byte[] stateBytes;
    static boolean active = true;
    static int stateValue;
    static byte modeByte;
    static byte[] upgrades;
    static int[][] vehicleSpawnPoints;
    static short[][] pickupData;
    static short[][] objectData;
    static short[][] placedUnits;
    static short[][] placedSoldiers;
    static short[][] optionalSoldiers;
    static short[][] soldierSpawnPoints;
    static int levelIndex;
    static short[][] levelUnitTable;
    static byte[] levelBytes;
    static int levelCount;
    static SpriteSet[] sprites = new SpriteSet[25];
    static Entity player = null;
    static Entity primaryTarget;
    static Entity trackedUnit;
    static Entity escortUnit;
    static int difficulty;
    static byte alertLevel;
    static int defaultSpawnArea;
    static final int[] nearbyAreas = new int[4];
    static final int[] nearbySectors = new int[4];
    static boolean optionalDisabled;
    static boolean freeCamera;
    static Entity markedUnit;
    private static final byte[] triggerFlags = new byte[4];
    static int viewOffsetX;
    static int viewOffsetY;
    static int viewWidth;
    static int viewHeight;
    private static final Entity[] unitPool = new Entity[128];
    private static int poolSize;
    static final Entity[] unitLists = new Entity[5];
    static final int[] unitCounts = new int[5];
    static final int[] eliteCounts = new int[2];
    private static int soldierSpawnTimer = 0;
    private static int vehicleSpawnTimer = 0;
    private static int eliteTimer = 0;
    public static int maxSoldiers;
    public static int maxVehicles;
    private static int elitePercent;
    static int vehicleTypeCount;
    public static short[] vehicleTypes;
    public static int vehicleSpawnCount = 0;
    public static int soldierSpawnCount = 0;
    // six ints per marker: start x, start y, target x, target y, rank, active
    private static final int[] hitMarkers = new int[96];
    /**
     * One owner per marker, indexed by slot / 6, so 16 entries match the 96 ints.
     */
    private static final Entity[] hitMarkerOwners = new Entity[16];
    private static final int[] markerSlots = new int[64];
    static int cameraX;
    static int cameraY;
    static int freeCameraX;
    static int freeCameraY;
    static Entity followUnit;

    static final void removeUnit(int list, Entity unit) {
        // Drops every global reference to the unit before it is pooled and reused. The follow
        // camera falls back to the player.
        if (unit == primaryTarget) {
            primaryTarget = null;
        }
        if (unit == trackedUnit) {
            trackedUnit = null;
        }
        if (unit == escortUnit) {
            escortUnit = null;
        }
        if (unit == markedUnit) {
            markedUnit = null;
        }
        if (unit == followUnit) {
            followUnit = player;
        }
        // Head removal moves the list start forward. Any other unit must have a non-null prev, so
        // the unit must belong to this list.
        if (unit == unitLists[list]) {
            unitLists[list] = unit.next;
            if (unitLists[list] != null) {
                unitLists[list].prev = null;
            }
        } else {
            unit.prev.next = unit.next;
            if (unit.next != null) {
                unit.next.prev = unit.prev;
            }
        }
        unit.reset();
        unitCounts[list]--;
        // The unit goes back to the shared pool, so removing the same unit twice would put it in
        // the pool twice.
        unitPool[poolSize] = unit;
        poolSize++;
    }

    static final Entity findNearestUnit(int list, int maxDistance) {
        Entity unit = unitLists[list];
        Entity nearest = null;
        int bestDistance = maxDistance;
        for (; unit != null; unit = unit.next) {
            int distance;
            // Ignores units flagged 4, dead units and units at distance 0. Returns null if none is
            // nearer than maxDistance.
            if ((unit.flags & 4) == 0 && unit.health[0] > 0 && (distance = unit.distanceTo(player)) > 0 && distance < bestDistance) {
                bestDistance = distance;
                nearest = unit;
            }
        }
        return nearest;
    }

    /**
     * Each direction is a half-plane test through from, using slopes of 2, 1 and 1/2 between the
     * axis directions. For example, (10,3) passes direction 3 because 2*3 < 10.
     */
    static final boolean isInDirection(Entity from, Entity to, int direction) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        switch (direction) {
            case 0:
                if (dx > 0) {
                    return true;
                }
                break;
            case 1:
                if (dy < 2 * dx) {
                    return true;
                }
                break;
            case 2:
                if (dy < dx) {
                    return true;
                }
                break;
            case 3:
                if (2 * dy < dx) {
                    return true;
                }
                break;
            case 4:
                if (dy < 0) {
                    return true;
                }
            case 5:
                if (2 * dy < -dx) {
                    return true;
                }
                break;
            case 6:
                if (dy < -dx) {
                    return true;
                }
                break;
            case 7:
                if (dy < -2 * dx) {
                    return true;
                }
                break;
            case 8:
                if (dx < 0) {
                    return true;
                }
                break;
            case 9:
                if (dy > 2 * dx) {
                    return true;
                }
                break;
            case 10:
                if (dy > dx) {
                    return true;
                }
                break;
            case 11:
                if (2 * dy > dx) {
                    return true;
                }
                break;
            case 12:
                if (dy > 0) {
                    return true;
                }
                break;
            case 13:
                if (2 * dy > -dx) {
                    return true;
                }
                break;
            case 14:
                if (dy > -dx) {
                    return true;
                }
                break;
            case 15:
                if (dy > 2 * -dx) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    static final Entity findTarget(Entity from, int minPriority, int maxDistance) {
        Entity target = null;
        int bestDistance = maxDistance;
        int priority = minPriority;
        byte heading = from.attributes[1];
        int direction;
        // Units of kind 3 aim with their own heading folded into 0..14. Everything else uses the
        // player's direction scaled to the 16-step range.
        if (from.attributes[0] == 3) {
            if (upgrades[6] > 0) {
                // Side effect: a kind-3 searcher with upgrade 6 sets the player's attribute 5.
                player.attributes[5] = 6;
            }
            direction = heading % 15;
        } else {
            direction = player.getDirection() << 2;
        }
        int unusedX = 0;
        int unusedY = 0;
        int unusedZ = 0;
        for (int listIndex = 2; listIndex != 4; listIndex++) {
            for (Entity candidate = unitLists[listIndex]; candidate != null; candidate = candidate.next) {
                if (candidate.health[0] > 0 && candidate.attributes[0] != 10) {
                    int flags = candidate.flags;
                    if ((from != player || candidate.attributes[6] != 2 && candidate.attributes[6] != 3 && (candidate.flags & 0x800000) == 0)
                            && (difficulty != 0 || (flags & 0x20) == 0 || target == null || (target.flags & 0x20) != 0)) {
                        // lower priorities also accept the kinds checked by the cases below them
                        switch (priority) {
                            case 0:
                                break;
                            case 1:
                                if (candidate.attributes[6] > 4) {
                                    break;
                                }
                            case 2:
                                if ((flags & 0x20) != 0) {
                                    break;
                                }
                            case 3:
                                if ((flags & 0x800) == 0) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                        int distance;
                        // Distance is measured to the player, not to from. Zero or negative
                        // distances are skipped, and maxDistance is exclusive.
                        if (isInDirection(from, candidate, direction) && (distance = candidate.distanceTo(player)) > 0 && distance < maxDistance
                                && (distance < bestDistance || target != null && (target.flags & 0x20) != 0 && difficulty == 0 || candidate.attributes[6] > 4 && priority < 1)) {
                            // Priority only ever rises while scanning. Once a flagged 0x800 unit
                            // is chosen (priority 3), elite and high attribute-6 candidates are no
                            // longer taken.
                            if (difficulty != 0 && (flags & 0x20) != 0) {
                                if (priority > 2 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 2;
                            } else if ((flags & 0x800) != 0) {
                                if (priority > 3 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 3;
                            } else if (candidate.attributes[6] > 4) {
                                if (priority > 1 || distance > bestDistance) {
                                    continue;
                                }
                                priority = 1;
                            }
                            bestDistance = distance;
                            target = candidate;
                        }
                    }
                }
            }
            // List 2 is fully scanned before list 3, so any soldier target wins over every
            // vehicle.
            if (target != null) {
                return target;
            }
        }
        // Reached only when neither list gives a target. primaryTarget is then used if it is alive
        // and lies in the aim direction.
        if (primaryTarget != null && primaryTarget.health[0] > 0 && isInDirection(from, primaryTarget, direction)
                && (target == null || target.distanceTo(player) > primaryTarget.distanceTo(player))) {
            return primaryTarget;
        }
        return target;
    }

    public static final boolean isOnScreen(int x, int y) {
        if (!freeCamera) {
            // Keeps a 25-unit margin on every side of the 132 x 150 view, so units partly off the
            // edge still count as visible.
            if (x + 25 > cameraX && y + 25 > cameraY && x - 25 < cameraX + 132 && y - 25 < cameraY + 150) {
                return true;
            }
            return false;
        }
        // + binds tighter than >>, so each sum of fixed-point 8.8 values is shifted as a whole.
        // For example, 25600 + 0 >> 8 is 100.
        if (x + 25 > freeCameraX + viewOffsetX >> 8 && y + 25 > freeCameraY + viewOffsetY >> 8
                && x - 25 < freeCameraX + viewOffsetX + viewWidth >> 8
                && y - 25 < freeCameraY + viewOffsetY + viewHeight >> 8) {
            return true;
        }
        return false;
    }

    private static final void updateSpawning() {
        soldierSpawnTimer -= 80;
        if (soldierSpawnTimer <= 0) {
            // spawnSoldier returns false even after it spawns a unit, so this adds at most one
            // soldier per expiry. spawnVehicle returns true when it fails to place a vehicle, so
            // only vehicles get retried.
            for (int attempt = 0; attempt < 3 && spawnSoldier(); attempt++) {}
            soldierSpawnTimer = 500 + randomInt(0, 500);
        }
        vehicleSpawnTimer -= 80;
        if (vehicleSpawnTimer <= 0) {
            for (int attempt = 0; attempt < 3 && spawnVehicle(); attempt++) {}
            vehicleSpawnTimer = 300 + randomInt(0, 1000);
        }
        eliteTimer -= 80;
        // Elites are allowed only while eliteTimer is positive. With a delay of 5 the timer falls
        // from 5000 past -5000 and then jumps back, a cycle of 125 calls, of which about 62 allow
        // elites.
        if (eliteTimer < -reinforceDelays[difficulty] * 1000) {
            eliteTimer = reinforceDelays[difficulty] * 1000;
        }
    }

    private static boolean spawnSoldier() {
        int missing;
        if ((missing = maxSoldiers - unitCounts[2]) > 0) {
            int tries = 0;
            int unusedCount = 0;
            int slot = randomInt(0, 4);
            int area = nearbyAreas[slot];
            if (soldierSpawnPoints[area] == null) {
                area = defaultSpawnArea;
                if (soldierSpawnPoints[area] == null) {
                    return false;
                }
            }
            // Sector origins are in pixels and are shifted into 8.8 to match the spawn point
            // coordinates.
            int originX = sectorOriginX(nearbySectors[slot]) << 8;
            int originY = sectorOriginY(nearbySectors[slot]) << 8;
            int pointCount;
            if ((pointCount = soldierSpawnPoints[area].length / 5) == 0) {
                return false;
            }
            int point = randomInt(0, pointCount);
            int spawnX;
            int spawnY;
            int distance;
            // Walks the spawn points in a cycle, starting after a random one, for at most
            // pointCount tries. It rejects points whose probes 12 and 24 pixels away (3072 and
            // 6144 in 8.8) are blocked, and points that are too far.
            do {
                point++;
                point %= pointCount;
                spawnX = Entity.spawnPointX(area, point) + originX;
                spawnY = Entity.spawnPointY(area, point) + originY;
                if (freeCamera) {
                    // In free camera the distance is the squared pixel offset from 50688 >> 8 =
                    // 198 and 57600 >> 8 = 225 past the camera origin.
                    int deltaX = (spawnX >> 8) - (freeCameraX + 50688 >> 8);
                    int deltaY = (spawnY >> 8) - (freeCameraY + 57600 >> 8);
                    distance = deltaX * deltaX + deltaY * deltaY;
                } else {
                    distance = player.distanceToPoint(spawnX, spawnY);
                }
            } while (tries++ < pointCount && (isBlocked(spawnX - 3072, spawnY - 6144) || isBlocked(spawnX + 3072, spawnY) || distance < 0 || distance > distanceLimits[2] * 10));
            if (tries >= pointCount) {
                return false;
            }
            int pointX = Entity.spawnPointX(area, point) + originX;
            int pointY = Entity.spawnPointY(area, point) + originY;
            // The elite share is compared with <=, e.g. 2 elites among 10 soldiers is 20, which is
            // within an elitePercent of 20. The unitCounts check keeps the division off zero.
            boolean elite = eliteTimer > 0 && unitCounts[2] != 0 && eliteCounts[0] * 100 / unitCounts[2] <= elitePercent;
            // Adds a few pixels of jitter in 8.8 so soldiers from one point do not stack.
            int x = pointX + randomInt(-768, 1024);
            int y = pointY + randomInt(-768, 1024);
            Entity soldier;
            initSoldier(soldier = allocateUnit(2), x, y, elite, -1);
            soldier.setSpawnPoint(area, point);
            soldier.setDirection(randomInt(0, 4) << 2);
            return false;
        }
        return false;
    }

    static final void initSoldier(Entity soldier, int x, int y, boolean elite, int spawnTag) {
        int basic = 0;
        int unusedValue = 0;
        int kind;
        if (elite) {
            kind = 1;
        } else if (randomInt(0, 100) > 40) {
            kind = 0;
        } else {
            kind = 2;
            basic = 1;
        }
        soldier.initUnit((byte) 8, x >> 8, y >> 8, sprites[2], kind, (byte) 1, 1, soldierHealth[kind], 85, 35, spawnTag);
        if (elite) {
            soldier.flags |= 0x20;
            // Elite rank grows with difficulty: 1 below 3, 2 at 3, 4 above. attributes[8] is set
            // one lower.
            if (difficulty < 3) {
                soldier.attributes[3] = 1;
            } else if (difficulty == 3) {
                soldier.attributes[3] = 2;
            } else {
                soldier.attributes[3] = 4;
            }
            soldier.attributes[8] = (byte) (soldier.attributes[3] - 1);
            return;
        }
        if (basic != 0) {
            soldier.attributes[3] = 0;
            if (randomInt(0, 100) < 25) {
                soldier.attributes[8] = (byte) randomInt(6, 8);
            }
            return;
        }
        int roll = randomInt(0, 100);
        byte rank = 0;
        soldierSpawnCount++;
        // Every 20th regular soldier gets rank 3 and flag 0x20000, and the count starts over.
        // Elite and basic soldiers do not advance it.
        if (soldierSpawnCount >= 20) {
            rank = 3;
            soldier.flags |= 0x20000;
            soldierSpawnCount = 0;
        } else {
            // alertLevel is scaled onto the table length, e.g. level 60 with 5 entries gives index
            // 3. Levels must stay below 100 to keep the index in range.
            if (roll < aggroChance[alertLevel * aggroChance.length / 100]) {
                soldier.setBehavior((byte) 6, player);
                // An aggressive soldier rerolls from rankWeights[0] upward, which skips the first
                // bucket, so it never gets rank 0.
                roll = randomInt(rankWeights[0], 100);
            }
            // pick the rank from the weighted table
            while (roll >= 0) {
                roll -= rankWeights[rank];
                rank++;
            }
            if (rank > 0) {
                rank--;
            }
        }
        soldier.attributes[3] = rank;
        if (randomInt(0, 100) < 25) {
            if (randomInt(0, 100) < 20) {
                // For rank 0 this stores -1.
                soldier.attributes[8] = (byte) (rank - 1);
                return;
            }
            soldier.attributes[8] = (byte) randomInt(6, 8);
        }
    }

    private static boolean spawnVehicle() {
        int missing;
        if ((missing = maxVehicles - unitCounts[3]) > 0) {
            int sector = nearbySectors[randomInt(0, 4)];
            if (vehicleSpawnPoints != null && vehicleSpawnPoints[sector] != null) {
                int pointCount;
                if ((pointCount = vehicleSpawnPoints[sector].length / 7) == 0) {
                    return false;
                }
                int unusedCount = 0;
                int bestDistance = 268435455;
                int bestPoint = -1;
                for (int candidate = 0; candidate < pointCount; candidate++) {
                    int distance;
                    if (freeCamera) {
                        int deltaX = (Entity.vehicleSpawnX(sector, candidate) >> 8) - (freeCameraX + 50688 >> 8);
                        int deltaY = (Entity.vehicleSpawnY(sector, candidate) >> 8) - (freeCameraY + 57600 >> 8);
                        distance = deltaX * deltaX + deltaY * deltaY;
                    } else {
                        distance = player.distanceToPoint(Entity.vehicleSpawnX(sector, candidate), Entity.vehicleSpawnY(sector, candidate));
                    }
                    if (distance < bestDistance && distance > 0) {
                        bestDistance = distance;
                        bestPoint = candidate;
                    }
                }
                int point = bestPoint;
                if (bestPoint == -1) {
                    // true tells updateSpawning to try again. false means a vehicle was placed or
                    // no vehicle was needed.
                    return true;
                }
                int vehicleType;
                // Vehicles use a strict < where soldiers use <=, so a share equal to elitePercent
                // blocks an elite vehicle.
                if (eliteTimer > 0 && unitCounts[3] != 0 && eliteCounts[1] * 100 / unitCounts[3] < elitePercent) {
                    vehicleType = 0;
                } else {
                    vehicleType = randomInt(1, vehicleTypeCount);
                    vehicleSpawnCount++;
                    // A type flagged 1 in the level table is demoted to the type below it. Only
                    // every 10th non-elite pick keeps it, and the count also rises on unflagged
                    // picks.
                    if (levelUnitTable[levelIndex][vehicleType * 3 + 1] == 1) {
                        if (vehicleSpawnCount < 10) {
                            vehicleType--;
                        } else {
                            vehicleSpawnCount = 0;
                        }
                    }
                }
                Entity vehicle = createVehicle(player.x >> 8, player.y >> 8, vehicleType);
                int side = randomInt(0, 4);
                int exits = vehicleSpawnPoints[sector][point * 7 + 2];
                int tries = 0;
                int unusedSkip = 0;
                int step = 5;
                do {
                    side++;
                    side %= 4;
                    // Each side owns one bit of the exit mask, bits 1, 3, 5 and 7 for sides 0 to
                    // 3.
                    if ((exits & 2 << side * 2) != 0) {
                        // The vehicle faces away from the side it enters from. side ^ 2 picks the
                        // opposite side, and << 2 turns it into direction 0, 4, 8 or 12.
                        vehicle.setDirection((side ^ 2) << 2);
                        vehicle.setRoute(sector, point, side);
                        vehicle.updateBounds();
                        short routeEnd;
                        byte targetArea = (byte) ((routeEnd = Entity.routeTarget(sector, point, side)) >>> 8);
                        int targetPoint;
                        int offsetX;
                        int offsetY;
                        // The byte cast makes a high byte of 0x80 or more negative, which marks a
                        // route with no target. The vehicle then stays where it is and only the
                        // collision test runs.
                        if ((targetPoint = routeEnd & 0xff) >= 0 && targetArea >= 0) {
                            offsetX = Entity.pathX(targetArea, targetPoint, side, 0) - vehicle.x;
                            offsetY = Entity.pathY(targetArea, targetPoint, side, 0) - vehicle.y;
                            step = 0;
                        } else {
                            offsetX = 0;
                            offsetY = 0;
                            step = 5;
                        }
                        int blocked;
                        do {
                            vehicle.x += offsetX * step / 5;
                            vehicle.y += offsetY * step / 5;
                            blocked = 0;
                            for (Entity other = unitLists[3]; other != null; other = other.next) {
                                if (other != vehicle && other.overlaps(vehicle)) {
                                    blocked = 1;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (blocked != 0 || collidesWithMap(vehicle)));
                    }
                } while (tries++ < 4 && step >= 5);
                // No exit side gave a clear spot, so the vehicle goes straight back to the pool.
                if (tries >= 4) {
                    removeUnit(3, vehicle);
                    return true;
                }
                vehicle.attributes[15] = (byte) ((side ^ 2) << 2);
                vehicle.setDestination(sector, point, side);
                vehicle.setSpeed(baseSpeed);
                // A last overlap check after the destination and speed are set. A vehicle that
                // still overlaps another is dropped.
                for (Entity other = unitLists[3]; other != null; other = other.next) {
                    if (other != vehicle && other.overlaps(vehicle)) {
                        removeUnit(3, vehicle);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static final Entity createVehicle(int x, int y, int type) {
        Entity vehicle;
        (vehicle = allocateUnit(3)).attributes[14] = (byte) type;
        // vehicleTypes holds three shorts per type: the sprite index, then the unit kind.
        vehicle.initUnit((byte) 6, player.x >> 8, player.y >> 8, sprites[vehicleTypes[type * 3]], vehicleTypes[type * 3 + 1], (byte) 1, 3, 3300, 500, 40, -1);
        if (type == 0) {
            vehicle.flags |= 0x20;
            vehicle.attributes[8] = 1;
        } else if (randomInt(0, 100) < 5) {
            vehicle.attributes[8] = 0;
        } else if (randomInt(0, 100) - 5 < 10) {
            vehicle.attributes[8] = (byte) randomInt(6, 8);
        }
        return vehicle;
    }

    // spawnId packs area (bits 0-7), entry index (bits 8-15) and sector (bits 16-23)
    private static final void spawnPlacedUnits(int area, int sector) {
        int originX = sectorOriginX(sector);
        int originY = sectorOriginY(sector);
        if (placedUnits != null && placedUnits[area] != null) {
            short[] data = placedUnits[area];
            for (Entity unit = unitLists[3]; unit != null; unit = unit.next) {
                if (unit.attributes[0] == 5 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector) {
                    // Marks entries whose unit is still alive in this sector so the pass below
                    // skips them. Bit 0x4000 lies in the high byte that also holds the facing, and
                    // a unit is spawned only while the bit is clear, so facing values must leave
                    // that bit free.
                    data[(unit.spawnId >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            // Second pass: spawn every unmarked entry and clear the mark on marked ones, so the
            // marks never carry over into the next call.
            for (int index = 0; index < data.length; index += 3) {
                if ((data[index + 2] & 0x4000) == 0) {
                    int type = data[index + 2] & 0xff;
                    if (vehicleTypes[type * 3] != -1) {
                        Entity unit;
                        (unit = allocateUnit(3))
                                .initUnit((byte) 5, data[index + 0] + originX, data[index + 1] + originY, sprites[vehicleTypes[type * 3]], vehicleTypes[type * 3 + 1], (byte) 1,
                                3, 3300, 500, 40, -1);
                        unit.attributes[14] = (byte) type;
                        if (type == 0) {
                            unit.flags |= 0x20;
                        }
                        unit.setDirection(data[index + 2] >> 8);
                        unit.updateBounds();
                        // spawnId packs area, entry number and sector one byte each, so each must
                        // fit in 0..255. An entry past the 256th would alias an earlier one when
                        // marking. -1 means the unit did not come from a table.
                        unit.spawnId = area & 0xff | (index / 3 & 0xff) << 8 | (sector & 0xff) << 16;
                    }
                } else {
                    data[index + 2] &= ~0x4000;
                }
            }
        }
        if (placedSoldiers != null && placedSoldiers[area] != null) {
            short[] data = placedSoldiers[area];
            for (Entity unit = unitLists[2]; unit != null; unit = unit.next) {
                if (unit.attributes[0] == 10 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector) {
                    data[(unit.spawnId >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int index = 0; index < data.length; index += 6) {
                if ((data[index + 2] & 0x80) == 0) {
                    // A negative trigger word always spawns the soldier. Otherwise its high byte
                    // must equal this sector and the trigger flag in its low nibble must be set.
                    if (data[index + 3] < 0 || data[index + 3] >> 8 == sector && triggerFlags[data[index + 3] & 0xf] != 0) {
                        Entity unit;
                        (unit = allocateUnit(2))
                                .initUnit((byte) 10, data[index + 0] + originX, data[index + 1] + originY, sprites[2], data[index + 2], (byte) 1, 0, -1, -1,
                                35, -1);
                        unit.spawnId = area & 0xff | (index / 6 & 0xff) << 8 | (sector & 0xff) << 16;
                    }
                } else {
                    data[index + 2] &= ~0x80;
                }
            }
        }
        if (!optionalDisabled && optionalSoldiers != null && optionalSoldiers[area] != null) {
            short[] data = optionalSoldiers[area];
            for (Entity unit = unitLists[2]; unit != null; unit = unit.next) {
                if (unit.attributes[0] == 10 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector) {
                    data[(unit.spawnId >> 8 & 0xff) * 6 + 2] |= 0x80;
                }
            }
            for (int index = 0; index < data.length; index += 6) {
                if ((data[index + 2] & 0x80) == 0) {
                    if (data[index + 3] < 0 || data[index + 3] >> 8 == sector && triggerFlags[data[index + 3] & 0xf] != 0) {
                        Entity unit;
                        (unit = allocateUnit(2))
                                .initUnit((byte) 10, data[index + 0] + originX, data[index + 1] + originY, sprites[2], data[index + 2], (byte) 1, 0, -1, -1,
                                35, -1);
                        unit.spawnId = area & 0xff | (index / 6 & 0xff) << 8 | (sector & 0xff) << 16;
                    }
                } else {
                    data[index + 2] &= ~0x80;
                }
            }
        }
        if (pickupData != null && pickupData[area] != null) {
            short[] data = pickupData[area];
            for (int listIndex = 0; listIndex < 2; listIndex++) {
                for (Entity unit = unitLists[listIndex]; unit != null; unit = unit.next) {
                    if (unit.attributes[0] == 1 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector) {
                        data[(unit.spawnId >> 8 & 0xff) * 5 + 2] |= 0x80;
                    }
                }
            }
            for (int index = 0; index < data.length; index += 5) {
                // Bits 3 to 10 of the fourth short hold sector + 1, or 0 for any sector. Bits 1
                // and 2 stop the pickup from spawning.
                if ((data[index + 2] & 0x80) == 0 && ((data[index + 3] >> 3 & 0xff) == 0 || (data[index + 3] >> 3 & 0xff) == sector + 1)) {
                    if ((data[index + 3] & 2) == 0 && (data[index + 3] & 4) == 0) {
                        Entity unit;
                        (unit = allocateUnit(1)).initObject((byte) 1, data[index + 0] + originX, data[index + 1] + originY, sprites[13], data[index + 2], (byte) 1, 0);
                        if (data[index + 4] == 1) {
                            unit.flags |= 8;
                        }
                        unit.spawnId = area & 0xff | (index / 5 & 0xff) << 8 | (sector & 0xff) << 16;
                    }
                } else {
                    data[index + 2] &= ~0x80;
                }
            }
        }
        if (objectData != null && objectData[area] != null) {
            short[] data = objectData[area];
            for (Entity unit = unitLists[0]; unit != null; unit = unit.next) {
                if (unit.attributes[0] == 2 && (unit.flags & 0x800) == 0 && unit.spawnId != -1 && unit.spawnId >> 16 == sector) {
                    data[(unit.spawnId >> 8 & 0xff) * 4 + 2] |= 0x80;
                }
            }
            for (int index = 0; index < data.length; index += 4) {
                // Objects with a negative sector word spawn in every sector. Their marks are
                // cleared only for the sector that matches.
                if (data[index + 3] < 0 || data[index + 3] == sector) {
                    if ((data[index + 2] & 0x80) == 0) {
                        Entity unit;
                        (unit = allocateUnit(0)).initObject((byte) 2, data[index + 0] + originX, data[index + 1] + originY, sprites[14], data[index + 2], (byte) 0, 0);
                        unit.spawnId = area & 0xff | (index / 4 & 0xff) << 8 | (sector & 0xff) << 16;
                    } else {
                        data[index + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    private static final void clearHitMarkers() {
        for (int index = 0; index < hitMarkers.length; index += 6) {
            hitMarkers[index + 0] = -1;
            hitMarkers[index + 1] = -1;
            hitMarkers[index + 2] = 0;
            hitMarkers[index + 3] = 0;
            hitMarkers[index + 4] = -1;
            hitMarkers[index + 5] = 0;
            hitMarkerOwners[index / 6] = null;
        }
        // Only every fourth int marks a slot as free.
        for (int index = 0; index < markerSlots.length; index += 4) {
            markerSlots[index] = -1;
        }
    }

    static final void addHitMarker(int startX, int startY, int targetX, int targetY, Entity shooter) {
        int slot;
        // A slot is free while its start x is -1, so a marker that starts at x = -1 would look
        // free.
        for (slot = 0; slot < hitMarkers.length && hitMarkers[slot] != -1; slot += 6) {}
        // all slots taken: reuse the first one
        if (slot >= hitMarkers.length) {
            slot = 0;
        }
        hitMarkers[slot + 0] = startX;
        hitMarkers[slot + 1] = startY;
        hitMarkers[slot + 2] = targetX;
        hitMarkers[slot + 3] = targetY;
        hitMarkers[slot + 4] = shooter.attributes[3];
        hitMarkers[slot + 5] = 1;
        short spread;
        if (shooter == player) {
            spread = playerSpread[hitMarkers[slot + 4]];
        } else {
            spread = enemySpread[hitMarkers[slot + 4]];
        }
        // Scatters the end point by up to the spread for the shooter's rank, which must index both
        // spread tables.
        hitMarkers[slot + 2] += randomInt(-spread, spread);
        hitMarkers[slot + 3] += randomInt(-spread, spread);
        hitMarkerOwners[slot / 6] = shooter;
    }
}
