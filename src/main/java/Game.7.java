import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game
extends Canvas
implements Runnable {

	static int speedDivisor = 100;
	static int[] workTable;
	/**
	 * Integer division: 65536 / 200 gives 327.
	 */
	static final int speedStep = 65536 / (speedDivisor * 2);
	static int[] valueTable;
	static byte[] byteData;
	public static int[] scoreTable;
	static byte[] byteBuffer;
	static byte[] rawBytes;
	static int gameState;
	static int subState;
	static byte modeByte;
	static int mapOriginX;
	static int mapOriginY;
	static Graphics screenGraphics = null;
	static long frameTick = 0L;
	static boolean drawFlag = false;
	static final String labelNo = new String("no").toUpperCase();
	static final String delLabel = new String("del").toUpperCase();
	public static boolean soundEnabled;
	static int[][] targetMarkers;
	static short[][] objectLayers;
	static int offsetX;
	static int offsetY;
	public static boolean debugMode = false;
	static Ship player = null;
	static int barValue;
	static Ship lockedShip;
	static int hitCount;
	static boolean markerOverride;
	static boolean lockOverride;
	static int cameraX;
	static int cameraY;
	private static Sprite hudSprite;
	private static Sprite slotSprite;
	static Animation labelFont;
	static Animation font;
	static String[] messages;
	static int[] messageIds;
	static int messageCount;
	static int messageTick;
	public static int dirtyFlags;
	static boolean hasSecondIcons;
	static short[] topPanelRects;
	static int[] topPanelColors;
	static short[] bottomPanelRects;
	static int[] bottomPanelColors;
	static int hintX;
	static int hintY;
	static int hintSize;
	static boolean hintVisible;
	static int playerAction;
	static short nextOp;
	static boolean bonusUnlocked;
	static boolean battleMode;
	static boolean hideArrows;
	static int timer;
	static int overlayIndex;
	static int animTick;
	static int bonus;
	private static final byte[] aliveSlots;
	static int tileWidth;
	static int tileHeight;
	static byte[] activeSlots;
	static int scaleX;
	static int scaleY;
	static int viewLeft;
	static int viewTop;

	private static final void drawTileRows(int x, int y, int current, boolean blink, int count) {
		int slot = 0;
		++y;
		slotSprite.setFrame(8);
		slotSprite.y = y;
		hudSprite.setFrame(7);
		hudSprite.y = y;
		boolean filled = true;

		for(slot = 0; slot < count; ++slot) {
			// Once the current slot or the blinking last hit is reached, filled never returns to
			// true, so every later slot uses the empty frame. The blink toggles every 2 ticks.
			if(slot == current || slot == hitCount - 1 && blink && frameTick / 2L % 2L == 0L) {
				filled = false;
			}

			if(filled) {
				slotSprite.x = x;
				slotSprite.paint(screenGraphics);
			} else {
				hudSprite.x = x;
				hudSprite.paint(screenGraphics);
			}

			x += 8;
		}

	}

	private static final void drawPowerMeter() {
		int bar = 0;
		screenGraphics.setColor(16777215);
		screenGraphics.drawLine(42, 169, 42, 173);
		int speed = Math.abs(player.speed);
		short limit = Ship.speedLimits[Ship.tier][6];

		for(bar = 0; bar < 5; ++bar) {
			// Splits the limit into five equal bands. With limit 500 and speed 250, bar 2 covers
			// 200..300 and fills 4 * 50 / 100 = 2 pixels.
			int low = limit * bar / 5;
			int high = limit * (bar + 1) / 5;
			screenGraphics.setColor(16777215);
			screenGraphics.drawRect(43 + bar * 4, 169 - bar - 1, 4, 4 + bar + 1);
			// A speed exactly on a band's low edge falls through to the empty branch.
			if(high <= speed) {
				if(bar > 2) {
					// Bars 3 and 4 fade green from 102 to 0. Bars 0..2 raise red through 153, 204
					// and 255, so the meter runs from yellow-green to red.
					screenGraphics.setColor(255, (5 - bar - 1) * 2 * 255 / 5, 0);
				} else {
					screenGraphics.setColor(255 - (2 - bar) * 255 / 5, 255, 0);
				}

				screenGraphics.fillRect(43 + bar * 4, 169 - bar, 4, 4 + bar);
			} else if(low < speed && high > speed) {
				if(bar > 2) {
					screenGraphics.setColor(255, (5 - bar - 1) * 2 * 255 / 5, 0);
				} else {
					screenGraphics.setColor(255 - (2 - bar) * 255 / 5, 255, 0);
				}

				int fill = 4 * (speed - low) / (high - low);
				screenGraphics.fillRect(43 + bar * 4, 169 - bar, fill, 4 + bar);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(43 + bar * 4 + fill, 169 - bar, 4 - fill, 4 + bar);
			} else {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(43 + bar * 4, 169 - bar, 4, 4 + bar);
			}
		}

		// The readout is (speed / 27)^2 / 100. Speed 270 gives 10, then 100, then 1. Squaring
		// drops the sign.
		int scaled = player.speed / 27;
		int squared = scaled * scaled;
		drawNumberLabel(31, 167, -1, -1, squared / speedDivisor);
	}

	private static final void drawPanel(boolean top) {
		int index = 0;
		short[] rects;
		int[] colors;
		if(top) {
			rects = topPanelRects;
			colors = topPanelColors;
		} else {
			rects = bottomPanelRects;
			colors = bottomPanelColors;
		}

		// rects holds x, y, w, h quadruples with one color per rect. Rects beyond the color list
		// reuse the last color set.
		for(index = 0; index < rects.length; index += 4) {
			if(index / 4 < colors.length) {
				screenGraphics.setColor(colors[index / 4]);
			}

			screenGraphics.fillRect(rects[index + 0], rects[index + 1], rects[index + 2], rects[index + 3]);
		}

		if(top) {
			hudSprite.setFrame(5);
			hudSprite.x = 66;
			hudSprite.y = 0;
			hudSprite.paint(screenGraphics);
			screenGraphics.setColor(8559870);
			screenGraphics.drawLine(0, 11, 132, 11);
		} else {
			hudSprite.setFrame(6);
			hudSprite.x = 66;
			hudSprite.y = 176;
			hudSprite.paint(screenGraphics);
			screenGraphics.setColor(16614905);
			screenGraphics.drawLine(0, 162, 132, 162);
			screenGraphics.setColor(7154035);
			screenGraphics.drawLine(0, 175, 132, 175);
		}

	}

	static final void drawGradientBand(int left, int top, int right, int bottom) {
		++top;
		int height = bottom - top;

		for(int column = left; column < right; column += 3) {
			// Each 3-pixel column takes its color from x. Column 0 gives (123, 41, 115) and column
			// 129 gives (252, 119, 144). Red passes 255 only for columns past 132.
			screenGraphics.setColor(123 + column, 41 + 80 * column / 132, 115 + 30 * column / 132);
			screenGraphics.fillRect(column, top, 3, height);
		}

		// Restores the caller's top, so the light line overdraws the first filled row and the dark
		// line sits on bottom.
		top -= 1;
		screenGraphics.setColor(237, 155, 178);
		screenGraphics.drawLine(left, top + 1, right, top + 1);
		screenGraphics.setColor(54, 20, 57);
		screenGraphics.drawLine(left, bottom, right, bottom);
	}

	static final void drawBand(int top, int bottom) {
		drawGradientBand(0, top, 132, bottom);
	}

	private static final void drawNumberLabel(int x, int y, int prefix, int textId, int suffix) {
		screenGraphics.setClip(0, 0, 132, 176);
		// -1 marks an absent prefix or suffix, so the value -1 itself can never be printed. With
		// both absent, the id is drawn through labelFont instead of font.
		if(prefix != -1) {
			if(suffix != -1) {
				font.drawText(screenGraphics, "" + prefix + getText(textId) + suffix, x, y - 1, 0x11);
			} else {
				font.drawText(screenGraphics, "" + prefix + getText(textId), x, y - 1, 0x11);
			}
		} else if(suffix != -1) {
			font.drawText(screenGraphics, "" + getText(textId) + suffix, x, y - 1, 0x11);
		} else {
			labelFont.drawTextById(screenGraphics, textId, x, y - 1, 0x11);
		}

	}

	private static final void drawHudIcons() {
		if(gameState == 7 || debugMode) {
			screenGraphics.setClip(1, 162, 21, 14);
			drawPanel(false);
			screenGraphics.setClip(0, 0, 132, 176);
			screenGraphics.setColor(11665597);
			screenGraphics.fillArc(1, 155, 20, 20, 0, 360);
			screenGraphics.setColor(723209);
			screenGraphics.fillArc(2, 156, 18, 18, 0, 360);
			screenGraphics.setColor(7154035);
			screenGraphics.drawLine(11, 156, 11, 174);
			screenGraphics.drawLine(2, 165, 20, 165);
		}

		if(objectLayers != null) {
			for(int slot = 0; slot < activeSlots.length; ++slot) {
				int layer = activeSlots[slot] & 31;
				if(objectLayers[layer] != null) {
					short[] objects = objectLayers[layer];

					for(int index = 0; index < objects.length; index += 6) {
						// Word 3 of each 6-short record packs an aliveSlots index in its low 4
						// bits and the owning slot from bit 8 up. Negative values skip the record.
						if(objects[index + 3] >= 0 && aliveSlots[objects[index + 3] & 15] != 0 && objects[index + 3] >> 8 == slot) {
							int objectX = objects[index + 0] + tileXToPixel(slot);
							int objectY = objects[index + 1] + tileYToPixel(slot);
							screenGraphics.setColor(16744448);
							screenGraphics.setClip(0, 0, 132, 176);
							drawRadarBlip(objectX - cameraX, objectY - cameraY, false);
						}
					}
				}
			}
		}

		if(hasSecondIcons && targetMarkers != null) {
			for(int group = 0; group < targetMarkers.length; ++group) {
				if(targetMarkers[group] != null) {
					int[] markers = targetMarkers[group];

					for(int index = 0; index < markers.length; index += 5) {
						// Maps frameTick & 15 onto 0..255, so the pulse cycles every 16 frames.
						int pulse = (int)((frameTick & 15L) * 255L / 15L);
						screenGraphics.setColor(pulse, 255 - pulse, 255 - pulse);
						screenGraphics.setClip(0, 0, 132, 176);
						// Word 4 packs width in its low 16 bits and height in its high 16 bits.
						// Adding half of each centres the marker.
						int markerX = markers[index + 0] + tileXToPixel(index) + (markers[index + 4] & '\uffff') / 2;
						int markerY = markers[index + 1] + tileYToPixel(index) + (markers[index + 4] >>> 16) / 2;
						drawRadarBlip(markerX - cameraX, markerY - cameraY, true);
						// drawTargetMarker expects 8.8 fixed point, hence the shift by 8.
						drawTargetMarker(markerX << 8, markerY << 8, false, false, false, false);
					}
				}
			}
		}

	}

	private static final void drawRadarBlip(int x, int y, boolean clampToEdge) {
		if(!bonusUnlocked) {
			int blipX;
			int blipY;
			if(gameState == 10) {
				int worldX = x + cameraX;
				int worldY = y + cameraY;
				// Full-map view: world coordinates are 8.8 fixed point and one map cell spans 10
				// units. For worldX 5376, cellX is 2 and restX is 256, so the blip sits a tenth of
				// a cell into cell 2.
				int cellX = worldX / 10 >> 8;
				int restX = worldX - (cellX * 10 << 8);
				int cellY = worldY / 10 >> 8;
				int restY = worldY - (cellY * 10 << 8);
				blipX = mapOriginX + cellX * scaleX + (restX * scaleX / 10 >> 8) - 1;
				blipY = mapOriginY + cellY * scaleY + (restY * scaleY / 10 >> 8) - 1;
			} else {
				int dx = x + cameraX - (player.posX >> 8);
				int dy = y + cameraY - (player.posY >> 8);
				blipX = dx * 17 / tileWidth;
				blipY = dy * 17 / tileHeight;
				int distanceSq;
				// A squared radius of 81 means 9 radar pixels. Farther blips are dropped unless
				// clampToEdge is set, in which case they are scaled to length 7. distanceSq is at
				// least 81 there, so integerSqrt never sees zero.
				if((distanceSq = blipX * blipX + blipY * blipY) >= 81) {
					if(!clampToEdge) {
						return;
					}

					// pull far blips back onto the radar rim
					blipX = blipX * 7 / integerSqrt(distanceSq);
					blipY = blipY * 7 / integerSqrt(distanceSq);
				}

				// The offsets move the 3x3 blip so its middle pixel lands on (11, 165), the centre
				// of the radar disk drawn in drawHudIcons.
				blipX += 1;
				blipY += 1;
				blipX += 9;
				blipY += 163;
			}

			screenGraphics.fillRect(blipX, blipY, 3, 3);
		}
	}

	private static final void drawTargetMarker(int x, int y, boolean highlight, boolean hideDot, boolean hideArrow, boolean showHint) {
		if(gameState != 10) {
			int viewY = 12;
			int viewHeight = 150;
			int viewHeightFixed = 38400;
			// An overlay, or a running timer with no bonus, takes 12 more pixels at the top, so
			// the view shrinks from 150 to 138 rows.
			if(overlayIndex >= 0 || timer > 0 && bonus == 0) {
				viewY = 24;
				viewHeight = 138;
				viewHeightFixed = 35328;
			}

			// Positions are 8.8 fixed point: 16896 is 66 << 8, half the 132-pixel width, and 38400
			// and 35328 are 150 << 8 and 138 << 8, the view heights.
			int centerX = viewLeft + 16896;
			int centerY = viewTop + viewHeightFixed / 2;
			int dx = x - centerX;
			int dy = y - centerY;
			if(Math.abs(dx) < 16896 && Math.abs(dy) < viewHeightFixed / 2) {
				screenGraphics.setClip(0, viewY, 132, viewHeight);
				int bob = 6 * lookupTable(animTick * 4 & 255) / 3;
				int screenX = (x >> 8) + offsetX;
				int screenY = (y - bob >> 8) + offsetY - 12;
				if(highlight) {
					if((playerAction != 8 || (nextOp & 2) == 0 || (nextOp & 4) != 0) && playerAction != 88) {
						for(int row = 0; row < 6; ++row) {
							screenGraphics.setColor(10027161);
							screenGraphics.drawLine(screenX - (6 - row) / 3, screenY + row, screenX, screenY + row);
							screenGraphics.setColor(13369565);
							screenGraphics.drawLine(screenX + 1, screenY + row, screenX + 1 + (6 - row) / 3, screenY + row);
							screenGraphics.setColor(14483660);
							screenGraphics.drawLine(screenX - (6 - row) / 3, screenY - row, screenX, screenY - row);
							screenGraphics.setColor(16738047);
							screenGraphics.drawLine(screenX + 1, screenY - row, screenX + 1 + (6 - row) / 3, screenY - row);
						}
					}
				} else if(!hideDot) {
					int top = screenY - 4;

					for(int row = 0; row < 9; ++row) {
						screenGraphics.drawLine(screenX - (9 - row) / 3, top + row, screenX + (9 - row) / 3, top + row);
					}
				}
			} else if(!hideArrows && !hideArrow) {
				// off-screen target: arrow on the nearest screen edge
				if(Math.abs(dx / 150) < Math.abs(dy / 132)) {
					int arrowX = (int)(66L + 59L * dx * 132L / Math.abs(dy * 150));
					int arrowY;
					int direction;
					if(dy > 0) {
						arrowY = viewY + viewHeight - 7 - 1;
						direction = 1;
					} else {
						arrowY = viewY + 7;
						direction = -1;
					}

					for(int row = 0; row < 7; ++row) {
						screenGraphics.drawLine(arrowX - (7 - row), arrowY + row * direction, arrowX + (7 - row), arrowY + row * direction);
					}

					screenGraphics.setColor(16777215);
					screenGraphics.drawLine(arrowX - 7, arrowY, arrowX, arrowY + 7 * direction);
					screenGraphics.drawLine(arrowX + 7, arrowY, arrowX, arrowY + 7 * direction);
					screenGraphics.drawLine(arrowX - 7, arrowY, arrowX + 7, arrowY);
					// Sets the hint only, never clears it, so hintVisible stays set until
					// something else resets it.
					if(showHint) {
						font.paletteIndex = 1;
						if((lockedShip == null || (player.flags & 512) == 0 || lockOverride) && (markerOverride || (player.flags & 4) == 0)) {
							hintVisible = true;
							if(direction == 1) {
								hintX = arrowX;
								hintY = arrowY - 1;
								hintSize = 33;
							} else {
								hintX = arrowX;
								hintY = arrowY + 2;
								hintSize = 17;
							}
						}
					}
				} else {
					// Reaching this branch means |dx/150| >= |dy/132| while the target is
					// off-screen, so dx is never zero and the divisor stays non-zero.
					int arrowY = (int)(viewHeight / 2 + viewY + (long)((viewHeight - 14) / 2) * dy * viewHeight / Math.abs(dx * 132));
					int arrowX;
					int direction;
					if(dx > 0) {
						arrowX = 124;
						direction = 1;
					} else {
						arrowX = 7;
						direction = -1;
					}

					for(int row = 0; row < 7; ++row) {
						screenGraphics.drawLine(arrowX + row * direction, arrowY - (7 - row), arrowX + row * direction, arrowY + (7 - row));
					}

					screenGraphics.setColor(16777215);
					screenGraphics.drawLine(arrowX, arrowY - 7, arrowX + 7 * direction, arrowY);
					screenGraphics.drawLine(arrowX, arrowY + 7, arrowX + 7 * direction, arrowY);
					screenGraphics.drawLine(arrowX, arrowY - 7, arrowX, arrowY + 7);
					if(showHint) {
						font.paletteIndex = 1;
						if((lockedShip == null || (player.flags & 512) == 0 || lockOverride) && (markerOverride || (player.flags & 4) == 0)) {
							hintVisible = true;
							if(direction == 1) {
								hintX = arrowX - 3;
								hintY = arrowY;
								hintSize = 10;
							} else {
								hintX = arrowX + 1;
								hintY = arrowY;
								hintSize = 6;
							}
						}
					}
				}

			}
		}
	}

	private static final void drawHealthBar(Ship ship) {
		int barX = (ship.posX >> 8) + offsetX;
		// Keeps the bar below the 12-pixel top panel.
		int barY = (ship.posY - ship.cacheB[9] >> 8) + offsetY;
		if(barY - 4 <= 12) {
			barY = 12 + 5;
		}

		int value = barValue;
		byte labelId;
		int color;
		if(ship.kind[0] == 3) {
			labelId = 59;
			color = 255;
		} else if(ship.kind[0] == 5) {
			labelId = 62;
			color = 16746029;
			value *= 2;
		} else {
			labelId = 61;
			color = 16746029;
		}

		int fill;
		// One pixel per 50 units, capped at 30 pixels, so 750 gives 15. Kind 5 doubles the value
		// first and fills twice as fast.
		if((fill = value * 10 / 500) > 30) {
			fill = 30;
		}

		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(barX - 15 - 1, barY - 2 - 1, 30 + 2, 4 + 2);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(barX - 15, barY - 2, fill, 4);
		font.drawTextById(screenGraphics, labelId, barX, barY - 2 - 2, 0x21);
	}

	/**
	 * The queue holds at most 5 messages. A replace overwrites the head and restarts its timer. An
	 * append evicts the oldest until there is room. Bit 0 of dirtyFlags requests a redraw.
	 */
	static final void addMessage(String text, int id, boolean replace) {
		if(replace) {
			messageTick = 0;
			messages[0] = text;
			messageIds[0] = id;
			if(messageCount == 0) {
				messageCount = 1;
			}

			dirtyFlags |= 1;
		} else {
			++messageCount;

			for(; messageCount > 5; removeOldestMessage()) {
			}

			messages[messageCount - 1] = text;
			messageIds[messageCount - 1] = id;
			// Only a message that becomes the head restarts the display timer.
			if(messageCount == 1) {
				messageTick = 0;
				dirtyFlags |= 1;
			}
		}

	}

	private static final void removeOldestMessage() {
		int index = 0;
		// Does nothing when the queue is empty.
		if(messageCount > 0) {
			--messageCount;

			for(index = 1; index < 5; ++index) {
				messages[index - 1] = messages[index];
				messageIds[index - 1] = messageIds[index];
			}

			dirtyFlags |= 1;
		}

	}

	private static final void clearMessages() {
		for(int index = 0; index < 5; ++index) {
			messages[index] = null;
		}

		messageCount = 0;
		dirtyFlags |= 1;
	}

	public static final void drawArrow(int x, int y, boolean horizontal, int size, int fillColor, int outlineColor) {
		screenGraphics.setColor(outlineColor);
		// The sign of size sets the direction. For size 7 the tip is 4. The fill below shrinks to
		// size 5 with tip 3 so it sits inside the outline.
		int tip = size / 2 + (size >= 0?1:-1);
		if(horizontal) {
			x -= tip;
			screenGraphics.drawLine(x, y - size / 2, x, y + size / 2);
			screenGraphics.drawLine(x, y - size / 2 - (size >= 0?1:-1), x + tip, y);
			screenGraphics.drawLine(x, y + size / 2 + (size >= 0?1:-1), x + tip, y);
			x += size >= 0?1:-1;
		} else {
			y -= tip;
			screenGraphics.drawLine(x - size / 2, y, x + size / 2, y);
			screenGraphics.drawLine(x - size / 2 - (size >= 0?1:-1), y, x, y + tip);
			screenGraphics.drawLine(x + size / 2 + (size >= 0?1:-1), y, x, y + tip);
			y += size >= 0?1:-1;
		}

		screenGraphics.setColor(fillColor);
		size -= 2 * (size >= 0?1:-1);
		tip -= size >= 0?1:-1;

		for(int step = 0; step != size; step += size >= 0?1:-1) {
			if(horizontal) {
				screenGraphics.drawLine(x, y + step - size / 2, x + size - tip - Math.abs(step - size / 2) * (size >= 0?1:-1), y + step - size / 2);
			} else {
				screenGraphics.drawLine(x + step - size / 2, y, x + step - size / 2, y + size - tip - Math.abs(step - size / 2) * (size >= 0?1:-1));
			}
		}

	}

	public static final void redrawHud() {
		screenGraphics.setClip(0, 0, 132, 176);
		screenGraphics.setColor(0);
		// Clears the 16-pixel top strip and the 20 pixels from row 156 down, then clips back to
		// the 150-row playfield starting at row 12.
		screenGraphics.fillRect(0, 0, 132, 12 + 4);
		screenGraphics.fillRect(0, 150 + 6, 132, 20);
		if(!battleMode || bonus != -1) {
			drawCommandBar(38, -1, -1);
		}

		screenGraphics.setClip(0, 12, 132, 150);
	}

	static {
		soundEnabled = true;
		// The capacity of 5 matches the fixed loop bounds in the message methods.
		messages = new String[5];
		messageIds = new int[5];
		messageCount = 0;
		messageTick = 0;
		hintX = 0;
		hintY = 0;
		hintSize = 0;
		hintVisible = false;
		aliveSlots = new byte[4];
	}
}
