import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	static int unitScale = 2 * 50;
	static int[] cellSlots;
	/**
	 * 65536 / 200 = 327.
	 */
	static final int scaleFactor = 65536 / (2 * unitScale);
	static int[] cellIndex;
	static byte[] mapBytes;
	static short[] objectData;
	static short[] hitBoxes;
	static short[] collisionData;
	static short[] moverCosts;
	static short[] scriptData;
	static short[] triggerData;
	static short[] actorIds;
	static int cameraLeft;
	static int gameState;
	static int menuId;
	static int frameTick;
	static byte resetFlag;
	static int cameraFrame;
	static boolean paused = false;
	static boolean hasSave;
	static Graphics screenGraphics = null;
	static byte[] keyStates;
	static int backgroundColor;
	static int[] drawCommands;
	static boolean hasTarget;
	static Animation[] sprites = new Animation[25];
	static int[] pixelBuffer;
	static int offsetX2;
	static int offsetY2;
	static Ship player = null;
	static byte difficulty2;
	static Ship bossActor;
	static Ship target;
	static boolean attacking;
	static boolean flagA;
	public static int dirtyFlags;
	static boolean hideOption;
	static int reloadTimer;
	static int mode;
	static int viewX, viewY;
	static int spawnWidth, spawnHeight;
	static byte ammo;
	static short minCharge;
	static Ship focusActor;
	static final Ship[] actorLists = new Ship[5];
	// six ints per projectile: x, y, dx, dy, type, age
	private static final int[] movers = new int[96];
	private static final Ship[] moverOwners = new Ship[16];
	// four ints per effect: x, y, kind, age
	private static final int[] effects2 = new int[64];
	static final int tileStep = unitScale / 8;
	static Animation mapDecoder;
	static byte[] imageData;
	static byte[] pixelData;
	static byte[] tileAttributes;
	static int tileWidth;
	static int tileHeight;
	static int tileArea;
	static int pixelTileWidth, pixelTileHeight;
	static byte[] activeSlots;
	static int mapColumns, mapRows;
	static int mapSize, mapExtra;
	static int mapPixelWidth, mapHeight;
	private static int[] indexTable;
	private static int freeSlot;
	// each link holds (previous slot << 8) | next slot
	private static int[] slotLinks;
	private static Ship[] slotObjects;
	private static Image backBuffer2;
	static Graphics backBuffer;
	static int lastCameraX;
	static int lastCameraY;
	static int cacheFlag = 1;
	static int[] palette;
	static int scaleX, scaleY;
	static int cameraBaseX;
	static int cameraBaseY;
	static int cameraX2;
	static int cameraY2;

	static final void addEffect(int x, int y, int kind) {
		// Kind 0 also runs an explosion with strength 0. That gives zero push and zero damage, but
		// every actor in range still gets an event.
		if (kind == 0) {
			if (hideOption)
				applyExplosion(x, y, 0, 5 * 1024, player);
			else
				applyExplosion(x, y, 0, 5 * 1024, null);
		}
		int slot;
		// A slot is free when its x is -1. If all are busy, slot 0 is overwritten.
		for (slot = 0; slot < effects2.length; slot += 4) {
			if (effects2[slot] == -1) {
				break;
			}
		}
		if (slot == effects2.length)
			slot = 0;
		effects2[slot + 0] = x;
		effects2[slot + 1] = y;
		effects2[slot + 2] = kind;
		effects2[slot + 3] = 0;
	}

	private static final void updateProjectiles() {
		for (int base = 0; base < movers.length; base += 6) {
			if (movers[base] >= 0) {
				boolean hit = false;
				int endX = movers[base + 0] + movers[base + 2] * 80;
				int endY = movers[base + 1] + movers[base + 3] * 80;
				do {
					int stepX = (endX - movers[base + 0]);
					int stepY = (endY - movers[base + 1]);
					// Each axis moves at most 2048 (8 pixels in 8.8 fixed point) per sub-step, so
					// a fast projectile cannot skip over a thin target. Over a whole update it
					// travels 80 times its direction.
					int dx = ((stepX > 0) ? 1 : ((stepX == 0) ? 0 : -1)) * Math.min(Math.abs(stepX), 2048);
					int dy = ((stepY > 0) ? 1 : ((stepY == 0) ? 0 : -1)) * Math.min(Math.abs(stepY), 2048);
					// Shots from the player or from type-3 owners test lists 3 down to 1, and each
					// list walk stops at the player or at a type-3 actor. All other shots test
					// only the player.
					if (moverOwners[base / 6] == player || moverOwners[base / 6].attributes[6] == 3) {
						for (int k = 3; !hit && k >= 1; k--) {
							Ship obj = actorLists[k];
							while (!hit && obj != null) {
								if (obj == player || obj.attributes[6] == 3)
									break;
								hit = tryHitTarget(base, obj, dx, dy);
								obj = obj.next;
							}
						}
					} else {
						hit = tryHitTarget(base, player, dx, dy);
					}
					if (!hit) {
						movers[base + 0] += dx;
						movers[base + 1] += dy;
					}
				} while (!hit && (movers[base + 0] != endX || movers[base + 1] != endY));
				// A projectile leaving the 132x150 window from cameraBaseX/Y is freed by setting x
				// to -1.
				if (movers[base + 0] >> 8 > cameraBaseX + 132 || movers[base + 1] >> 8 > cameraBaseY + 150
						|| movers[base + 0] >> 8 < cameraBaseX || movers[base + 1] >> 8 < cameraBaseY) {
					movers[base + 0] = -1;
					movers[base + 1] = -1;
				}
				movers[base + 5] += 80;
			}
		}
		for (int base = 0; base < effects2.length; base += 4) {
			if (effects2[base] != -1) {
				effects2[base + 3] += 80;
				// Kinds 1 and 2 expire by age here. Kinds 0 and 3 expire in drawProjectiles once
				// their frame passes the animation length.
				if ((effects2[base + 2] == 2 && effects2[base + 3] > 300)
						|| (effects2[base + 2] == 1 && effects2[base + 3] > 400))
					effects2[base] = -1;
			}
		}
	}

	private static boolean tryHitTarget(int base, Ship target, int dx, int dy) {
		if (target.intersectsSegment(movers[base + 0], movers[base + 1], movers[base + 0] + dx, movers[base + 1] + dy)) {
			{
				int hitRate;
				// Damage falls with age: a cost of 500 at age 200 gives 2. Zero damage sends no
				// effect and no event, but the projectile is still consumed.
				if ((hitRate = moverCosts[movers[base + 4]] / Math.max(movers[base + 5], 100)) != 0) {
					int flag = 0;
					if (target.attributes[0] == 8 || target.attributes[0] == 4)
						flag = 1;
					addEffect(target.getCenterX(), target.getCenterY(), flag);

					// Event code 6 carries the damage in bits 8-15.
					target.sendEvent((6 | (hitRate & 0xff) << 8), moverOwners[base / 6]);
				}
			}
			if (movers[base + 4] == 5)
				applyExplosion(movers[base + 0], movers[base + 1], 35, 14062, player);
			movers[base + 0] = -1;
			movers[base + 1] = -1;
			return true;
		}
		return false;
	}

	private static final void drawProjectiles() {
		for (int base = 0; base < movers.length; base += 6) {
			if (movers[base] < 0)
				continue;

			if (movers[base + 4] == 2)
				continue;
			screenGraphics.setColor(16777215);
			// The trail grows with age. tileStep is 100 / 8 = 12, so at age 240 the length is dx *
			// 20 >> 8.
			int lenX = movers[base + 2] * (movers[base + 5] / tileStep) >> 8;
			int lenY = movers[base + 3] * (movers[base + 5] / tileStep) >> 8;
			int x0 = (movers[base + 0] >> 8) + offsetX2;
			int y0 = (movers[base + 1] >> 8) + offsetY2;
			screenGraphics.drawLine(x0, y0, x0 + lenX, y0 + lenY);
		}
		for (int base = 0; base < effects2.length; base += 4) {
			if (effects2[base] == -1)
				continue;

			int sx = (effects2[base + 0] >> 8) + offsetX2;
			int sy = (effects2[base + 1] >> 8) + offsetY2;
			if (effects2[base + 2] == 0) {
				int frame;
				if ((frame = effects2[base + 3] / 70) >= sprites[19].frameCount(0))
					effects2[base] = -1;
				else
					sprites[19].drawFrame(screenGraphics, 0, frame, sx, sy, 0, 0, 0);
				continue;
			}
			if (effects2[base + 2] == 1) {
				screenGraphics.setColor(16711680);
				int dy = (effects2[base + 3] - 120) / 40;
				int spread = effects2[base + 3] / 40;
				for (int k = 0; k < 5; k++) {
					screenGraphics.fillRect(sx + (((k - 2) * 3)) + ((k - 2) > 0 ? 1 : ((k - 2) == 0 ? 0 : -1)) * spread,
							sy + dy + (-Math.abs(k - 2)) * 3, 2, 2);
				}
				continue;
			}
			if (effects2[base + 2] == 2) {
				int frame;
				screenGraphics.setColor(16776960 + randomRange(40, 256));
				int spread = (frame = effects2[base + 3] / 80) * randomRange(1, 4);
				for (int k = 0; k < 5; k++) {
					int dir = (k * 3 + base) & 0xf;

					screenGraphics.fillRect(sx + Ship.directionOffsets[dir * 2] * spread,
							sy + Ship.directionOffsets[dir * 2 + 1] * spread, 2, 2);
				}
				continue;
			}
			if (effects2[base + 2] == 3) {
				int frame;
				if ((frame = effects2[base + 3] / 100) >= sprites[18].frameCount(26))
					effects2[base] = -1;
				else
					sprites[18].drawFrame(screenGraphics, 26, frame, sx, sy, 0, 0, 0);
				continue;
			}

		}
	}

	static final void applyExplosion(int x, int y, int kind, int radius, Ship source) {
		{
			int wrapped = 0;
			int lastSlot = 3;
			// Kind 0 touches only list 2. Any other kind also reaches list 3.
			if (kind == 0)
				lastSlot = 2;
			for (int slot = 2; slot <= lastSlot; slot++) {
				Ship cur = actorLists[slot];
				while (cur != null) {
					// Distances are in whole pixels, and an actor in the same pixel as the blast
					// is skipped. Radius 5 * 1024 gives 20 pixels and r2 = 400.
					int dxTile = (cur.x - x) >> 8;
					int dyTile = (cur.y - y) >> 8;
					if (dxTile == 0 && dyTile == 0) {
						cur = cur.next;
						continue;
					}
					int dist2 = dxTile * dxTile + dyTile * dyTile;
					int r2 = (radius >> 8) * (radius >> 8);
					if (dist2 < r2) {
						int impulseX;
						int impulseY;
						{
							int pushScale;
							impulseX = (pushScale = (((Ship.typeStats[0][6 * 1] * (r2 - dist2)) / (r2 * unitScale)) * kind
									* 2) / 3) * dxTile / (Math.abs(dxTile) + Math.abs(dyTile) + 1) << 8;
							impulseY = (pushScale * dyTile) / (Math.abs(dxTile) + Math.abs(dyTile) + 1) << 8;
						}
						if (slot == 3) {
							if (impulseX != 0 || impulseY != 0) {
								if (cur.attributes[0] == 6)
									cur.changeState((byte) 8, source);
								// Push is divided by the actor's mass stat in whole units plus 1.
								cur.vx += impulseX / ((cur.stats[(8)] >> 8) + 1) * 16 / 10;
								cur.vy += impulseY / ((cur.stats[(8)] >> 8) + 1) * 16 / 10;
								moveObject(cur, source);
							}
							if (source == player)
								markPlayerHit(1);
							cur.applyDamage((((r2 - dist2) * kind / r2)));
						} else {
							if (kind > 0) {
								if (impulseX != 0 || impulseY != 0) {
									cur.flags &= ~(0x08 + 0x10);
									cur.flags &= ~(0x100);
									cur.flags &= ~(0x100 + 0x100);
									if (cur.attributes[0] != 3)
										cur.flags |= 0x400;
									if (cur.attributes[0] == 4) {
										flagA = false;
										target = null;
										bossActor = null;
									}
									cur.vx += impulseX / 17 * 16 / 10;
									cur.vy += impulseY / 17 * 16 / 10;
									moveObject(cur, source);
									if (cur.attributes[0] == 8) {
										if (Math.abs(cur.vx) > Math.abs(cur.vy)) {
											if (cur.vx > 0)
												cur.attributes[1] = 0;
											else
												cur.attributes[1] = 8;
										} else if (cur.vy > 0)
											cur.attributes[1] = 12;
										else
											cur.attributes[1] = 4;
									}
									cur.updateFacing();
								}
							}
							if (source == player)
								markPlayerHit(1);
							{
								int hitRate;
								// Damage reaches zero from r / sqrt(3) outward, because dist2
								// counts three times.
								hitRate = (Math.max(0, ((r2 - dist2 * 3) * kind / r2)));

								cur.sendEvent(((9) | (hitRate << 8)), source);
							}
						}
					}
					if (wrapped != 0 && cur == player) {
						cur = null;
						continue;
					}
					cur = cur.next;
					// after the last list entry, the player is visited once as well
					if (wrapped == 0 && cur == null && !hideOption) {
						cur = player;
						wrapped = 1;
					}
				}
			}
		}
	}

	public static final void moveObject(Ship obj, Ship icObj) {
		int savedX;
		int savedY;
		int savedVelX;
		int savedVelY;
		int savedSpeed;
		int savedTurn;
		byte savedFacing;
		int savedHeading;
		{
			savedX = obj.x;
			savedY = obj.y;
			savedVelX = obj.vx;
			savedVelY = obj.vy;
			savedSpeed = obj.speed;
			savedTurn = obj.turnRate;
			savedFacing = obj.attributes[1];
			savedHeading = obj.heading;
			// reset() clears the motion state. Position, facing and heading are restored before
			// the block test, and velocities only if the move is not blocked.
			obj.reset();
			obj.x = savedX;
			obj.y = savedY;
			obj.attributes[1] = savedFacing;
			obj.heading = savedHeading;
			if (obj.isBlocked(false)) {
				obj.setAction(0);
				return;
			}
			obj.vx = savedVelX;
			obj.vy = savedVelY;
			obj.speed = savedSpeed;
			obj.turnRate = savedTurn;
			if (obj.attributes[0] == 6)
				obj.changeState((byte) 8, icObj);
		}
	}

	static final void loadMap(int index) {
		if (mapDecoder == null) {
			try {
				byte[] data = readEntry(index);
				mapDecoder = new Animation();
				mapDecoder.readData(data, 0);
				mapDecoder.buildImages(0, 0, -1, -1);
				mapDecoder.releaseData();

				imageData = readEntry(index + 1);
			} catch (Exception ex) {
				releaseMapData();
			}
		}
	}

	static final void loadTiles(int index) {
		if (pixelData == null) {
			try {
				seekEntry(index);
				// The frame count follows difficulty2: 12 frames or 10.
				int frames = (difficulty2 == 0 ? 12 : 10);

				tileWidth = readUnsignedByte();
				tileHeight = readUnsignedByte();
				pixelTileWidth = tileWidth * 10;
				pixelTileHeight = tileHeight * 10;
				tileArea = tileWidth * tileHeight;

				pixelData = new byte[frames * tileArea];
				// Attributes are two bits each, four per byte, rounded up per frame.
				int rowBytes = (tileArea + 3) / 4;
				tileAttributes = new byte[frames * rowBytes];

				readBytes(pixelData, 0, frames * tileArea);
				readBytes(tileAttributes, 0, frames * rowBytes);
			} catch (Exception ex) {
				releasePixelData();
			}

			// This is computed even after a failed load. It uses mapColumns and mapRows, so
			// loadIndex must run first.
			mapPixelWidth = pixelTileWidth * mapColumns;
			mapHeight = pixelTileHeight * mapRows;
		}
	}

	static final void loadIndex(int index) {
		if (activeSlots == null) {
			try {
				seekEntry(index);

				mapColumns = readUnsignedByte();
				mapRows = readUnsignedByte();
				readUnsignedByte();
				mapSize = mapColumns * mapRows;
				mapExtra = readUnsignedByte();

				activeSlots = new byte[mapSize];
				readBytes(activeSlots, 0, mapSize);
			} catch (Exception ex) {
				activeSlots = null;
			}
		}
	}

	static final void releaseMapData() {
		mapDecoder = null;
		imageData = null;
	}

	static final void releasePixelData() {
		if (pixelData != null) {
			pixelData = null;
			tileAttributes = null;
			imageData = null;
		}
	}

	static final int tileXToPixel(int tile) {
		return (tile % mapColumns) * pixelTileWidth;
	}

	static final int tileYToPixel(int tile) {
		return (tile / mapColumns) * pixelTileHeight;
	}

	static final int tileIndexAt(int x, int y) {
		// Coordinates are 8.8 fixed point. With tileWidth 8 (pixelTileWidth 80), x = 40960 gives
		// 512 >> 8 = column 2.
		return (x / pixelTileWidth >> 8) + (y / pixelTileHeight >> 8) * mapColumns;
	}

	static final int tileTypeAt(int x, int y) {
		return (int) activeSlots[tileIndexAt(x, y)] & 0x1f;
	}

	static final int tileVariantAt(int x, int y) {
		// Bits 5-7 select a variant, offset by 7 per difficulty2 step.
		return ((int) activeSlots[tileIndexAt(x, y)] >> 5 & 0x7) + difficulty2 * 7;
	}

	static final int tilePixelAt(int x, int y) {
		int tileX = x / tileWidth;
		int tileY = y / tileHeight;
		int inX = x % tileWidth;
		int inY = y % tileHeight;
		int blockIndex = tileX + tileY * mapColumns;
		int tileType = (int) activeSlots[blockIndex] & 0x1f;
		int offset = inX + inY * tileWidth;
		int rowSpan = tileType * (tileArea / 4);
		int pixelIndex;
		int pixelColor;
		// low byte: pixel index, bits 16-17: two-bit attribute packed four per byte
		pixelColor = (pixelIndex = (int) pixelData[tileType * tileArea + offset] & 255) | ((int) tileAttributes[rowSpan
				+ (offset / 4)] >>> 2 * (3 - offset % 4) & 3) << 16;
		return pixelColor;
	}

	static final int tileShadeAt(int x, int y) {
		int tileX;
		int tileY;
		int inX;
		int inY;
		int blockIndex;
		int tileType;
		int inBlock;
		int shadeIdx;
		if (x < 0 || y < 0)
			return 2;
		// There are 10 pixels per tile unit, so x = 2560 gives 10 >> 8 = 1 unit.
		tileX = (x >> 8) / 10;
		tileY = (y >> 8) / 10;
		if (tileX >= tileWidth * mapColumns || tileY >= tileHeight * mapRows)
			return 2;
		{
			int blockX = tileX / tileWidth;
			int blockY = tileY / tileHeight;
			inX = tileX % tileWidth;
			inY = tileY % tileHeight;
			blockIndex = blockX + blockY * mapColumns;
			tileType = (int) activeSlots[blockIndex] & 0x1f;
			inBlock = inX + inY * tileWidth;
		}
		shadeIdx = (int) pixelData[tileType * tileArea + inBlock] & 255;
		// two 4-bit values per byte, high nibble first
		return (int) imageData[shadeIdx / 2] >> (1 - (shadeIdx & 1)) * 4 & 0xf;
	}

	/**
	 * Visits every entry of the ring exactly once, starting at head.
	 */
	private static final void processQueue(int queue) {
		int head;
		if ((head = indexTable[queue]) == 0)
			return;
		int cur = head;
		do {
			Ship obj;
			if ((obj = slotObjects[cur]) == player) {
				if ((player.flags & 0x100) == 0 && !hideOption)
					player.update();
			} else {
				if (hideOption && mode == 0 && queue == 1 && keyStates[6] > 0 && !attacking && player.charge >= minCharge) {
					drawCrosshair();
					obj.update();
					detectTarget(obj);
				} else {
					obj.update();
				}
			}
		} while ((cur = slotLinks[cur] & 0xff) != head);
		// Evaluated once after the whole pass, so a shot fires at most once per call. ammo
		// reaching 0 sets attacking, which blocks further shots.
		if (hideOption && queue == 1 && mode == 0 && keyStates[6] > 0 && !attacking && player.charge >= minCharge) {
			if (focusActor != null)
				focusActor.sendEvent(10246, player);
			else
				addEffect(cameraX2 + viewX + spawnWidth / 2, cameraY2 + viewY + spawnHeight / 2, 0);
			ammo--;
			player.charge = 0;
			if (ammo == 0)
				attacking = true;
			{
				reloadTimer = 30;
				player.vx = 0;
				player.vy = 0;
				dirtyFlags |= 4;
			}
		}
	}

	private static final void initQueue() {
		if (indexTable == null)
			indexTable = new int[3];
		for (int i = 0; i < 3; i++)
			indexTable[i] = 0;
		if (slotLinks == null) {
			slotLinks = new int[255];
			slotObjects = new Ship[255];
		}
		freeSlot = 1;
		// Chains the free slots 1 -> 2 -> ... -> 254 -> 0. Slot 0 is never handed out.
		for (int i = 1; i < 254; i++)
			slotLinks[i] = i + 1;
		slotLinks[254] = 0;
	}

	private static final void clearQueueArrays() {
		slotLinks = null;
		slotObjects = null;
	}

	private static final void releaseQueue() {
		clearQueueArrays();
		indexTable = null;
	}

	/**
	 * Inserts obj into the circular list of the queue, kept in ascending center-Y order. Returns
	 * the slot used, or 0 when every slot is taken.
	 */
	static final byte enqueue(byte queue, Ship obj) {
		if (freeSlot == 0)
			return 0;
		int newSlot = freeSlot;
		// While a slot is free, its link holds only the next free slot.
		freeSlot = slotLinks[newSlot];
		slotObjects[newSlot] = obj;
		int head;
		if ((head = indexTable[queue]) != 0) {
			int prio = obj.getCenterY();
			int cursor = head;
			do {
				// The new entry goes before the first one whose center Y is not smaller. If none
				// qualifies, the walk returns to head, and inserting before head appends at the
				// tail.
				if (slotObjects[cursor].getCenterY() >= prio) {
					if (cursor == head)
						indexTable[queue] = newSlot;
					break;
				}
			} while ((cursor = slotLinks[cursor] & 0xff) != head);
			int prev = slotLinks[cursor] >>> 8;
			slotLinks[prev] = slotLinks[prev] & 0xff00 | newSlot;
			slotLinks[cursor] = newSlot << 8 | slotLinks[cursor] & 0xff;
			slotLinks[newSlot] = prev << 8 | cursor;
		} else {
			indexTable[queue] = newSlot;
			slotLinks[newSlot] = newSlot << 8 | newSlot;
		}
		return (byte) (newSlot & 255);
	}

	/**
	 * Moves one entry back or forward until the center-Y order holds again. Entries that are off
	 * screen are left where they are.
	 */
	static final void reposition(byte queue, byte slot) {
		if (!isOnScreen(slotObjects[slot]))
			return;
		int link;
		int next = (link = slotLinks[slot]) & 0xff;
		int prev;
		if ((prev = link >>> 8) == next)
			return;
		int prio = slotObjects[slot].getCenterY();
		int spare4 = 0;
		int head = indexTable[queue];
		int spare6 = 0;
		int spare7 = 0;
		if (slot != head && slotObjects[prev].getCenterY() > prio) {
			slotLinks[prev] = slotLinks[prev] & 0xff00 | next;
			slotLinks[next] = prev << 8 | slotLinks[next] & 0xff;
			while (slotObjects[prev].getCenterY() > prio) {
				// Walking back past the head makes this slot the new head, and the loop stops
				// there.
				if (prev == head) {
					indexTable[queue] = slot;
					prev = slotLinks[prev] >>> 8;
					break;
				}
				prev = slotLinks[prev] >>> 8;
			}
			int tmp = slotLinks[prev] & 0xff;
			slotLinks[prev] = slotLinks[prev] & 0xff00 | slot;
			slotLinks[tmp] = slot << 8 | slotLinks[tmp] & 0xff;
			slotLinks[slot] = prev << 8 | tmp;
		} else if (next != head && slotObjects[next].getCenterY() < prio) {
			slotLinks[prev] = slotLinks[prev] & 0xff00 | next;
			slotLinks[next] = prev << 8 | slotLinks[next] & 0xff;
			if (slot == indexTable[queue]) {
				indexTable[queue] = next;
				head = next;
			}
			while (slotObjects[next].getCenterY() < prio) {
				if ((next = slotLinks[next] & 0xff) == head)
					break;
			}
			int tmp = slotLinks[next] >>> 8;
			slotLinks[tmp] = slotLinks[tmp] & 0xff00 | slot;
			slotLinks[next] = slot << 8 | slotLinks[next] & 0xff;
			slotLinks[slot] = tmp << 8 | next;
		}
	}

	static final void dequeue(byte queue, byte slot) {
		if (queue < 0 || slot == 0)
			return;
		int link;
		int next = (link = slotLinks[slot]) & 0xff;
		int prev;
		// A slot linked to itself is the only entry, so the queue becomes empty. The freed slot is
		// then pushed onto the free chain.
		if ((prev = link >>> 8) == slot)
			indexTable[queue] = 0;
		else {
			slotLinks[prev] = slotLinks[prev] & 0xff00 | next;
			slotLinks[next] = prev << 8 | slotLinks[next] & 0xff;
			if (slot == indexTable[queue])
				indexTable[queue] = next;
		}
		slotLinks[slot] = freeSlot;
		freeSlot = slot;
	}

	static final void buildBackBuffer() {
		if (backBuffer2 == null) {
			backBuffer2 = Image.createImage(160, 170);
			backBuffer = backBuffer2.getGraphics();
		}
		if (cacheFlag != 1) {
			// The scale is in 1/256 units and capped at 256, so tiles never grow. For 40 columns
			// of width 8, scaleX is 33 * 1024 / 320 = 105, about 0.41.
			scaleX = 33 * 1024 / (mapColumns * tileWidth);
			scaleY = 31 * 1024 / (mapRows * tileHeight);
			if (scaleX > 256)
				scaleX = 256;
			if (scaleY > 256)
				scaleY = 256;
			int tilesPerRow = 160 / tileWidth;
			for (int t = 0; t < pixelData.length / tileArea; t++) {
				int originX = t % tilesPerRow * tileWidth;
				int originY = t / tilesPerRow * tileHeight;
				for (int px = 0; px < tileWidth; px++) {
					for (int py = 0; py < tileHeight; py++) {
						int colorIdx = (int) pixelData[t * tileArea + px + py * tileWidth] & 255;
						backBuffer
								.setColor(palette[(int) imageData[colorIdx / 2] >> (1 - (colorIdx & 1)) * 4 & 15]);
						invalidateRegion(originX + px * scaleX / 256,
								originY + py * scaleY / 256, 1, 1);
						backBuffer.fillRect(originX + px * scaleX / 256,
								originY + py * scaleY / 256, 1, 1);
					}
				}
			}
		}
		// -1 matches no camera position, so the next draw repaints everything.
		lastCameraX = -1;
		lastCameraY = -1;
	}

	static final void redrawRegion(int startX, int startY, int endX, int endY) {
		// End bounds are clamped to the map size in tile units, and an empty range draws nothing.
		if (endX > mapColumns * tileWidth)
			endX = mapColumns * tileWidth;
		if (endY > mapRows * tileHeight)
			endY = mapRows * tileHeight;
		if (startX == endX || startY == endY)
			return;
		backBuffer.setClip(0, 0, 160, 170);
		for (int col = startX; col < endX; col++)
			for (int row = startY; row < endY; row++)
				drawTile(col, row);
	}
}
