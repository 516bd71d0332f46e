/*
 * Keeps the game's actors in five doubly linked lists, picks targets for the player and spawns
 * soldiers and vehicles around the view, all through static state that every method shares. Actors
 * enter a list through allocActor and leave through removeUnit, which unlinks them, clears the
 * tracked, followed, picked, target and focus references and pushes them on actorPool.
 * updateSpawning counts down three timers and, when one expires, calls spawnSoldier or
 * spawnVehicle. Each picks a point near a random corner area, builds the actor with initSoldier or
 * createVehicle, and sets kind, rank and elite status from weighted rolls. findTarget and
 * findNearestUnit scan lists by distance to the player, and findTarget also uses the half-plane
 * test isInDirection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
  /**
   * Divisor behind STEP_SIZE; spawnVehicle also passes it to setScale for each new vehicle.
   */
  static int speedDivisor = 100;
  /**
   * Indexed by soldier kind 0, 1 or 2, as chosen in initSoldier.
   */
  static int[] soldierSpeeds;
  /**
   * Integer division: 65536 / (100 * 2) = 327. It is fixed when the class loads, so a later change
   * to speedDivisor does not update it.
   */
  static final int STEP_SIZE = 65536 / (speedDivisor * 2);

  static int[] wantedThresholds;
  /**
   * rankWeights drives the weighted rank roll in initSoldier, aggressionChances is indexed by
   * scaled alertLevel, and eliteDelays sets the elite timer span per wantedLevel.
   */
  static byte[] rankWeights, aggressionChances, elitePercents, eliteDelays;
  /**
   * Entry 2, times 10, is the largest distance at which spawnSoldier accepts a path point.
   */
  public static int[] despawnDistances;
  static byte[] clipSizes;
  static short[] animData2, reloadTimes, textOffsets;
  static boolean firstRun = true;
  static int previousState, returnState;
  static byte screenState;
  static Graphics gfx = null;

  static byte[] keyStates;
  static long frameCounter = 0;
  static int[][] cellMaps;
  static int[][] cellLinks;
  static short[][] spawnPoints;
  static short[][] soldierSpawnPoints;
  static short[][] shortTables;
  static byte[] gfxData;
  static byte[][] animData;
  static boolean[] activeFlags;
  static byte[][] altEnable;
  static int bonusIndex;
  static short[][] frameSets;
  static boolean policeInView;

  /**
   * Soldiers use sprites[2]; vehicles use the index stored in spawnTable.
   */
  static Animation[] sprites = new Animation[25];
  static int viewOffsetX, viewOffsetY;
  static Ship player = null, trackedShip, followedShip, pickedShip;
  static int wantedLevel;
  static byte alertLevel;
  static boolean arrested, playerDead;
  static int playerArea;
  /**
   * Four corner entries, one picked at random by each spawn attempt; cornerAreas selects soldier
   * spawn points and cornerSectors selects vehicle cell maps and the soldier base offset.
   */
  static final int[] cornerAreas = new int[4];
  static final int[] cornerSectors = new int[4];
  static boolean raceMode, sniperView;
  static Ship targetActor;
  static int viewX, viewY, viewWidth, viewHeight;

  // ======= 객체 풀링 / 객체 리스트 관리 =======
  private static final Ship[] actorPool = new Ship[128];
  /**
   * Number of released actors stacked in actorPool; removeUnit stores at this index, then
   * increments it.
   */
  private static int poolSize;

  /**
   * List heads linked through prev and next; list 2 receives soldiers and list 3 vehicles, and
   * unitCounts holds each list's size.
   */
  static final Ship[] actorLists = new Ship[5];
  static final int[] unitCounts = new int[5];
  /**
   * Elite counts: entry 0 for list 2 and entry 1 for list 3, compared as a percentage of the list
   * size against elitePercent.
   */
  static final int[] eliteCounts = new int[2];
  private static int cooldown;

  /**
   * Each updateSpawning call lowers all three timers by 80.
   */
  private static int soldierSpawnTimer = 0, vehicleSpawnTimer = 0, eliteTimer = 0;
  public static int maxSoldiers, maxVehicles;
  private static int elitePercent;
  /**
   * Upper bound passed to randomRange when a vehicle type is rolled.
   */
  static int elementCount;
  public static short[] spawnTable;
  /**
   * vehicleSpawnCount counts non-elite vehicle rolls toward allowing a special type;
   * soldierSpawnCount counts regular soldiers and is reset at 20.
   */
  public static int vehicleSpawnCount = 0;
  public static int soldierSpawnCount = 0;
  /**
   * cameraBase is a pixel origin used in normal view; cameraFixed is the origin with 8 fractional
   * bits, used in sniperView.
   */
  static int cameraBaseX, cameraBaseY;
  static int cameraFixedX, cameraFixedY;
  static Ship focusShip;

  static final void removeUnit(final int list, final Ship actor) {
    // Each static reference to the actor is dropped, since the pooled object will be reused;
    // focusShip falls back to the player instead of null.
    if (actor == trackedShip) trackedShip = null;
    if (actor == followedShip) followedShip = null;
    if (actor == pickedShip) pickedShip = null;
    if (actor == targetActor) targetActor = null;
    if (actor == focusShip) focusShip = player;

    // list must be the list that holds actor. Releasing an actor twice would put it in actorPool
    // twice.
    if (actor == actorLists[list]) {
      // Removing the head moves the head to the next actor and clears that actor's back link.
      actorLists[list] = actor.next;
      if (actorLists[list] != null) actorLists[list].prev = null;
    } else {
      // A non-head actor always has a prev, so its neighbours are joined directly.
      actor.prev.next = actor.next;
      if (actor.next != null) actor.next.prev = actor.prev;
    }

    // 풀 관리(free)
    actor.release();
    // Count and pool are updated only after unlinking, so unitCounts matches the list length.
    --unitCounts[list];
    actorPool[poolSize] = actor;
    ++poolSize;
  }

  // ----------------------------------
  // < 타깃팅 관련 >
  // ----------------------------------

  // -- 특정 리스트에서 플레이어와 가장 가까운 엔티티 찾기
  static final Ship findNearestUnit(final int list, final int maxDist) {
    // Keeps the closest actor that lacks flag value 4, has timers[0] above zero and lies at a
    // positive distance strictly below maxDist; for distances 50 then 30 with maxDist 100 it
    // returns the second, on a tie the first stays, and with no match it returns null.
    Ship actor = actorLists[list], best = null;
    int bestDist = maxDist;
    while (actor != null) {
      int dist;
      if ((actor.flags & 4) == 0 && actor.timers[0] > 0
          && (dist = actor.distanceTo(player)) > 0 && dist < bestDist) {
        bestDist = dist;
        best = actor;
      }
      actor = actor.next;
    }
    return best;
  }

  // -- from 기준으로 to가 특정 방향에 놓여 있는지 확인
  static final boolean isInDirection(final Ship from, final Ship to,
      final int dir) {
    // Each dir from 0 to 15 selects a half-plane through from: 0 is dx > 0, 4 is dy < 0, 8 is dx <
    // 0, 12 is dy > 0, and the others tilt the boundary with slopes 2, 1 and 1/2. For dx 3, dy 1,
    // dir 2 holds because 1 < 3. Any other dir gives false.
    int dx = to.x - from.x, dy = to.y - from.y;
    switch (dir) {
      case 0:
        if (dx > 0) return true;
        break;
      case 1:
        if (dy < 2 * dx) return true;
        break;
      case 2:
        if (dy < dx) return true;
        break;
      case 3:
        if (2 * dy < dx) return true;
        break;
      case 4:
        if (dy < 0) return true;
        break;
      case 5:
        if (2 * dy < -dx) return true;
        break;
      case 6:
        if (dy < -dx) return true;
        break;
      case 7:
        if (dy < -2 * dx) return true;
        break;
      case 8:
        if (dx < 0) return true;
        break;
      case 9:
        if (dy > 2 * dx) return true;
        break;
      case 10:
        if (dy > dx) return true;
        break;
      case 11:
        if (2 * dy > dx) return true;
        break;
      case 12:
        if (dy > 0) return true;
        break;
      case 13:
        if (2 * dy > -dx) return true;
        break;
      case 14:
        if (dy > -dx) return true;
        break;
      case 15:
        if (dy > 2 * -dx) return true;
        break;
      default:
        break;
    }
    return false;
  }

  // -- 지정한 방향에서 가장 가까운 엔티티를 타깃으로 선택
  static final Ship findTarget(final Ship source, int mode, final int maxDist) {
    Ship best = null;
    int bestDist = maxDist;
    int dir;
    // In state 3 the direction comes from state[1] modulo 16; otherwise the player's direction is
    // shifted left by 2, so direction 1 becomes dir 4.
    if (source.state[0] == 3) {
      if (keyStates[6] > 0) player.state[5] = 6;
      dir = source.state[1] % 16;
    } else {
      dir = player.direction() << 2;
    }
    // Only lists 2 and 3 are scanned, and a hit in list 2 returns at once, so list 3 is searched
    // only when list 2 yields nothing.
    for (int list = 2; list != 4; ++list) {
      for (Ship candidate = actorLists[list]; candidate != null;
          candidate = candidate.next) {
        if (candidate.timers[0] > 0 && candidate.state[0] != 10) {
          int candidateFlags = candidate.flags;
          boolean allowed = true;
          // When the player is the source, candidates with state[6] of 2 or 3 or flag 8388608 are
          // never chosen.
          if (source == player) {
            if (candidate.state[6] == 2 || candidate.state[6] == 3
                || (candidate.flags & 8388608) != 0) {
              allowed = false;
            }
          }
          if (allowed) {
            // With wantedLevel 0, a candidate with flag 32 is considered only while there is no
            // best or the best also has flag 32, so such units serve only as a fallback.
            if (wantedLevel != 0 || (candidateFlags & 32) == 0 || best == null
                || (best.flags & 32) != 0) {
              // 낮은 모드일수록 더 넓은 후보를 허용한다
              switch (mode) {
                case 0:
                  break;
                case 1:
                  if (candidate.state[6] > 4) break;
                case 2:
                  if ((candidateFlags & 32) != 0) break;
                case 3:
                  if ((candidateFlags & 2048) == 0) continue;
                  break;
                default:
                  continue;
              }

              int dist;
              // Direction is measured from source, but distance is always measured to the player.
              if (isInDirection(source, candidate, dir)) {
                if ((dist = candidate.distanceTo(player)) > 0 && dist < maxDist) {
                  // A candidate replaces best when it is closer, when best has flag 32 at
                  // wantedLevel 0, or when it has state[6] above 4 while mode is still 0.
                  if (dist < bestDist
                      || ((best != null && (best.flags & 32) != 0)
                      && (wantedLevel == 0))
                      || (candidate.state[6] > 4 && mode < 1)) {
                    if (wantedLevel != 0 && (candidateFlags & 32) != 0) {
                      if (mode > 2 || dist > bestDist) continue;
                      // Finding a better category raises mode, which narrows the cases that later
                      // candidates may pass.
                      mode = 2;
                    } else {
                      // Example: from mode 0 a flag-2048 unit at distance 40 sets mode 3, after
                      // which candidates without flag 2048 are skipped by the switch.
                      if ((candidateFlags & 2048) != 0) {
                        if (mode > 3 || dist > bestDist) continue;
                        mode = 3;
                      } else {
                        if (candidate.state[6] > 4) {
                          if (mode > 1 || dist > bestDist) continue;
                          mode = 1;
                        }
                      }
                    }
                    bestDist = dist;
                    best = candidate;
                  }
                }
              }
            }
          }
        }
      }
      if (best != null) return best;
    }
    // The current trackedShip is kept when it lies in the same direction and is closer to the
    // player than the new pick.
    if (trackedShip != null && trackedShip.timers[0] > 0 && isInDirection(
        source, trackedShip, dir))
      if (best == null || best.distanceTo(player) > trackedShip.distanceTo(
          player)) {
        // This line runs only when neither list produced a candidate, since a hit returns earlier,
        // so a living trackedShip in direction dir is returned as is.
        best = trackedShip;
      }
    return best;
  }

  // ----------------------------------
  // < 화면 판정 >
  // ----------------------------------

  public static final boolean isOnScreen(final int x, final int y) {
    // Normal view tests a 130 by 104 pixel area from cameraBase with a 25-pixel margin; with
    // cameraBaseX 0, x 150 still counts as visible because 150 - 25 < 130.
    if (!sniperView) {
      if (x + 25 <= cameraBaseX || y + 25 <= cameraBaseY
          || x - 25 >= cameraBaseX + 13 * 10 || y - 25 >= cameraBaseY + 8 * 13)
        return false;
    } else {
      // viewX, viewY and the sizes are fixed point, so they are shifted by 8 after adding the
      // corner origin.
      if (x + 25 <= (cameraFixedX + viewX) >> 8 || y + 25 <= (cameraFixedY
          + viewY) >> 8
          || x - 25 >= (cameraFixedX + viewX + viewWidth) >> 8
          || y - 25 >= (cameraFixedY + viewY + viewHeight) >> 8)
        return false;
    }
    return true;
  }

  // ----------------------------------
  // < 객체 생성 >
  // ----------------------------------

  // -- 객체 재생성
  private static final void updateSpawning() {
    soldierSpawnTimer = soldierSpawnTimer - 80;
    if (soldierSpawnTimer <= 0) {
      // A false return stops the burst. spawnSoldier always returns false, so only one attempt
      // runs per expiry; only spawnVehicle below can return true and get up to three attempts.
      for (int k = 0; k < 3; ++k) if (!spawnSoldier()) break;
      // From 500 plus up to 500, the next soldier attempt comes about 7 to 13 calls later.
      soldierSpawnTimer = 500 + randomRange(0, 500);
    }
    vehicleSpawnTimer = vehicleSpawnTimer - 80;
    if (vehicleSpawnTimer <= 0) {
      for (int k = 0; k < 3; ++k) if (!spawnVehicle()) break;
      // From 300 plus up to 1000, the next vehicle attempt comes about 4 to 17 calls later.
      vehicleSpawnTimer = 300 + randomRange(0, 1000);
    }
    eliteTimer = eliteTimer - 80;
    // eliteTimer swings from P*1000 down to below -P*1000, with P = eliteDelays[wantedLevel]. With
    // P 3 that takes about 75 calls. Spawn rules differ between the positive and negative halves.
    if (eliteTimer < -eliteDelays[wantedLevel] * 1000)
      eliteTimer = eliteDelays[wantedLevel] * 1000;
  }


  // -- 리스트 2 유닛 생성
  private static boolean spawnSoldier() {
    // maxSoldiers caps how many actors list 2 may hold.
    if (maxSoldiers - unitCounts[2] > 0) {
      int attempts = 0;
      // When the chosen corner area has no soldier spawn points, the player's area is used, and
      // with neither the attempt fails.
      int side = randomRange(0, 4);
      int pathId = cornerAreas[side];
      if (soldierSpawnPoints[pathId] == null) {
        pathId = playerArea;
        if (soldierSpawnPoints[pathId] == null) return false;
      }
      // The corner sector's pixel origin, shifted into the 8-bit fixed point that path points use.
      int baseX = tileXToPixel(cornerSectors[side]) << 8;
      int baseY = tileYToPixel(cornerSectors[side]) << 8;
      int pathLen;
      // Path data holds 5 entries per point.
      if ((pathLen = soldierSpawnPoints[pathId].length / 5) == 0) return false;
      int px, py, dist, pathIndex = randomRange(0, pathLen);
      // The search starts just after a random point and wraps around. It rejects points where
      // isInView holds 12 pixels to the side or 24 pixels up, or where distance is negative
      // or beyond despawnDistances[2] * 10.
      do {
        pathIndex = (pathIndex + 1) % pathLen;
        px = Ship.pathX(pathId, pathIndex) + baseX;
        py = Ship.pathY(pathId, pathIndex) + baseY;
        if (!sniperView) {
          // Sniper view uses the squared pixel distance to a point 195 by 156 pixels past the
          // fixed camera origin instead of the player's path cost.
          dist = player.pathCost(px, py);
        } else {
          int dxCell = (px >> 8) - ((cameraFixedX + 195 * 256) >> 8),
              dyCell = (py >> 8) - ((cameraFixedY + 156 * 256) >> 8);
          dist = dxCell * dxCell + dyCell * dyCell;
        }
      } while (attempts++ < pathLen && (
          isInView(px - (12) * 256, py - (12 * 2) * 256) || isInView(
              px + (12) * 256, py) || dist < 0
              || dist > despawnDistances[2] * 10));
      if (attempts >= pathLen) return false;
      int spawnX = Ship.pathX(pathId, pathIndex) + baseX,
          spawnY = Ship.pathY(pathId, pathIndex) + baseY;
      // Elite requires a positive eliteTimer, a non-empty list 2 and an elite share at most
      // elitePercent; 2 elites among 10 soldiers give 20, which passes with elitePercent 25. An
      // empty list never yields an elite.
      boolean elite = (eliteTimer > 0 && unitCounts[2] != 0
          && eliteCounts[0] * 100 / unitCounts[2] <= elitePercent);
      // Offsets of about 3 to 4 pixels, in 8-bit fixed point, scatter the unit around the chosen
      // path point.
      int targetX = spawnX + randomRange(-3 * 256, 4 * 256);
      int targetY = spawnY + randomRange(-3 * 256, 4 * 256);
      Ship unit = allocActor(2);
      initSoldier(unit, targetX, targetY, elite, -1);
      unit.setPath(pathId, pathIndex);
      unit.setFacing(randomRange(0, 4) * 4);
    }
    return false;
  }

  // -- 리스트 2 유닛 타입 설정
  static final void initSoldier(final Ship unit, final int x, final int y,
      boolean elite, final int spawnTag) {
    int kind, basic = 0;
    if (elite) {
      kind = 1;
    } else {
      // Non-elite rolls above 40 give kind 0; the rest give kind 2, the basic unit.
      if (randomRange(0, 100) > 40) {
        kind = 0;
      } else {
        kind = 2;
        basic = 1;
      }
    }
    unit.init((byte) 8, x >> 8, y >> 8, sprites[2], kind, (byte) 1, 1,
        soldierSpeeds[kind], 85, 35, spawnTag);

    if (elite) {
      // Flag 32 marks elites, which findTarget and the spawn ratios treat separately.
      unit.flags |= 32;
      // Elite rank is 1 below wanted level 3, 2 at level 3 and 4 above, and state[8] is set one
      // lower.
      if (wantedLevel < 3) unit.state[3] = 1;
      else if (wantedLevel == 3) unit.state[3] = 2;
      else unit.state[3] = 4;

      unit.state[8] = (byte) (unit.state[3] - 1);
    } else if (basic != 0) {
      unit.state[3] = 0;
      if (randomRange(0, 100) < 25) unit.state[8] = (byte) randomRange(6, 8);
    } else {
      int roll = randomRange(0, 100);
      byte rank = 0;
      // Every 20th regular unit gets rank 3 and flag bit 17.
      if (++soldierSpawnCount >= 20) {
        rank = 3;
        unit.flags |= 1 << 17;
        soldierSpawnCount = 0;
      } else {
        // aggressionChances is indexed by alertLevel scaled to its length, so alertLevel is
        // taken as 0 to 99.
        if (roll < aggressionChances[alertLevel * aggressionChances.length / 100]) {
          // A unit that rolls aggressive is aimed at the player and its roll restarts from
          // rankWeights[0], so it cannot land on rank 0.
          unit.assignTarget((byte) 6, player);
          roll = randomRange(rankWeights[0], 100);
        }
        while (roll >= 0) roll -= rankWeights[rank++];
        if (rank > 0) --rank;
      }

      unit.state[3] = rank;
      // About a quarter of regular units get a state[8] value: one in five of those gets rank
      // minus 1, the others a value from randomRange(6, 8).
      if (randomRange(0, 100) < 25) {
        if (randomRange(0, 100) < 20) {
          unit.state[8] = (byte) (rank - 1);
        } else {
          unit.state[8] = (byte) randomRange(6, 8);
        }
      }
    }
  }

  // -- 리스트 3 유닛 생성
  private static boolean spawnVehicle() {
    // maxVehicles caps how many actors list 3 may hold.
    if (maxVehicles - unitCounts[3] > 0) {
      // bestDist starts far above any expected distance so the first positive distance is taken.
      int pathId = cornerSectors[randomRange(0, 4)], bestDist = 268435455,
          pathIndex = -1, dist;
      if (cellMaps == null || cellMaps[pathId] == null) return false;

      int pathCount;
      // Each waypoint takes 7 ints in the cell map, with its exit bits at offset 2.
      if ((pathCount = cellMaps[pathId].length / 7) == 0) return false;

      for (int k = 0; k < pathCount; ++k) {
        if (sniperView) {
          int dx = (Ship.waypointX(pathId, k) >> 8)
              - ((cameraFixedX + 195 * 256) >> 8),
              dy = (Ship.waypointY(pathId, k) >> 8) - ((cameraFixedY + 156 * 256)
                  >> 8);
          dist = dx * dx + dy * dy;
        } else {
          dist = player.pathCost(Ship.waypointX(pathId, k),
              Ship.waypointY(pathId, k));
        }
        if (dist < bestDist && dist > 0) {
          bestDist = dist;
          pathIndex = k;
        }
      }
      int idx = pathIndex;
      // No waypoint at a positive distance returns true; updateSpawning then tries again, up to
      // three times per expiry, while a placed vehicle returns false and ends the burst.
      if (pathIndex == -1) return true;

      int vehicleType = 0;
      // Type 0 is the elite vehicle; a normal type is rolled when the elite phase is off, the list
      // is empty or elites already fill elitePercent.
      if (eliteTimer <= 0 || unitCounts[3] == 0
          || eliteCounts[1] * 100 / unitCounts[3] >= elitePercent) {
        vehicleType = randomRange(1, elementCount);
        ++vehicleSpawnCount;
        // A type whose frameSets entry is 1 is swapped for the type below it until 10 vehicles
        // have been rolled, then allowed once and the count is reset; with count 4, type 5 becomes
        // 4.
        if (frameSets[bonusIndex][vehicleType * 3 + 1] == 1) {
          if (vehicleSpawnCount < 10) {
            vehicleType -= 1;
          } else {
            vehicleSpawnCount = 0;
          }
        }
      }

      // The vehicle starts at the player's pixel position and is moved from there.
      Ship unit = createVehicle(player.x >> 8, player.y >> 8, vehicleType);
      int dir = randomRange(0, 4), exits = cellMaps[pathId][idx * 7 + 2], tries = 0,
          moveX = 0, moveY = 0, step = 5;
      do {
        dir = (dir + 1) % 4;
        // Bit 1 + 2*dir of exits marks an open exit. The unit faces the opposite way, given by
        // dir ^ 2.
        if ((exits & (2 << (dir * 2))) == 0) continue;

        unit.setFacing((dir ^ 2) * 4);
        unit.setSegment(pathId, idx, dir);
        unit.resetPath();
        boolean blocked;
        byte targetArea;
        int targetPoint;
        // The link packs a target area above bit 8 and a point in the low 8 bits; with either
        // negative, the unit stays at the waypoint and is tested once at step 5.
        int link = Ship.waypointData(pathId, idx, dir);
        targetArea = (byte) (link >>> 8);
        targetPoint = link & 255;
        if (targetArea < 0 || targetPoint < 0) {
          moveX = 0;
          moveY = 0;
          step = 5;
        } else {
          moveX = Ship.spawnX(targetArea, targetPoint, dir, 0) - unit.x;
          moveY = Ship.spawnY(targetArea, targetPoint, dir, 0) - unit.y;
          step = 0;
        }
        // 겹치지 않는 위치까지 목표 지점 쪽으로 조금씩 옮긴다
        do {
          // The shift accumulates: after steps 0, 1 and 2 the unit has moved 0, 1/5 and 3/5 of the
          // offset.
          unit.x = unit.x + moveX * step / 5;
          unit.y = unit.y + moveY * step / 5;
          blocked = false;
          for (Ship other = actorLists[3]; other != null; other = other.next) {
            if (other != unit && other.overlaps(unit)) {
              blocked = true;
              break;
            }
          }
        } while (++step <= 5 && (blocked || isOnScreen(unit)));
      } while (tries++ < 4 && step >= 5);

      // Running out of directions frees the actor again and returns true so another attempt may
      // follow.
      if (tries >= 4) {
        removeUnit(3, unit);
        return true;
      }

      // state[15] keeps the facing given by the chosen exit.
      unit.state[15] = (byte) ((dir ^ 2) * 4);

      unit.setRoute(pathId, idx, dir);
      unit.setScale(speedDivisor);
      // A vehicle that still overlaps another after routing is freed again.
      for (Ship other = actorLists[3]; other != null; other = other.next) {
        if (other != unit && other.overlaps(unit)) {
          removeUnit(3, unit);
          return true;
        }
      }
    }
    return false;
  }

  // -- 리스트 3 유닛 생성 및 타입 설정
  static final Ship createVehicle(final int x, final int y,
      final int type) {
    Ship unit = allocActor(3);
    // state[14] keeps the vehicle type, which indexes spawnTable.
    unit.state[14] = (byte) type;
    // The unit starts at the player's pixel position and is moved by spawnVehicle.
    // spawnTable holds 3 shorts per type: sprite index, kind, and one more.
    unit.init((byte) 6, player.x >> 8, player.y >> 8,
        sprites[spawnTable[type * 3 + 0]],
        spawnTable[(type * 3) + 1], (byte) 1, 3,
        3300, 500, 40, -1);
    // Type 0 gets flag bit 5, the same value 32 that marks elite soldiers, and state[8] 1.
    if (type == 0) {
      unit.flags |= 1 << 5;
      unit.state[8] = 1;
    } else {
      // Other types get state[8] 0 on a roll below 5, or a value from randomRange(6, 8) on a roll
      // below 15.
      if (randomRange(0, 100) < 5) {
        unit.state[8] = 0;
      } else {
        if (randomRange(0, 100) - 5 < 10) unit.state[8] = (byte) randomRange(6, 8);
      }
    }
    return unit;
  }

}
