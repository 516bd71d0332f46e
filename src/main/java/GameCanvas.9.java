import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    static int baseScale = 100;
    static int[] cellIds;
    static final int unitScale;
    static int[] fadeLevels;
    static byte[] paletteData;
    public static int[] palette2;
    static byte[] byteBuffer;
    static byte[] bitmapData2;
    static int gameState;
    static int frameCounter3;
    static byte timerMode;
    static int frameCounter4;
    static int frameCounter5;
    static Graphics screenGraphics = null;
    static long tick = 0L;
    static boolean busy = false;
    static final String noLabel = new String("no").toUpperCase();
    static final String delLabel = new String("del").toUpperCase();
    public static boolean soundOn2 = true;
    static int[][] cellGrid;
    static short[][] entityLayer;
    static int offsetX;
    static int offsetY;
    public static boolean forceHud = false;
    static Actor player = null;
    static int healthValue;
    static Actor altFocus;
    static boolean followCamera;
    static boolean combatActive;
    static int cameraX2;
    static int cameraY;
    private static AnimatedSprite panelAnimation;
    static Sprite largeFont;
    static Sprite currentSprite;
    static String[] messageLines = new String[5];
    static int[] messageFlags = new int[5];
    static int messageCount = 0;
    static int messageAge = 0;
    public static int dirtyFlags;
    static boolean entitiesVisible;
    static short[] itemRows;
    static int[] itemIndex;
    static short[] altPanelRects;
    static int[] altPanelColors;
    static int flashX = 0;
    static int flashY = 0;
    static int flashFrame = 0;
    static boolean flashShown = false;
    static int cellCode;
    static short cursorFlags;
    static boolean bonusMode;
    static boolean bonusReady;
    static boolean isLocked;
    static int timeLeft;
    static int progressValue;
    static int frameTick;
    static int blockState;
    private static final byte[] flagBits = new byte[4];
    static int cellWidth;
    static int cellHeight;
    static byte[] animSequence;
    static int scaleX;
    static int scaleY;
    static int anchorX;
    static int anchorY;

    private static final void drawHeightMeter() {
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(42, 123, 42, 127);
        int i = Math.abs(player.height);
        short h = Actor.typeStats[Actor.currentType][6];
        for (int j = 0; j < 5; j++) {
            // Segment j covers heights from h*j/5 up to h*(j+1)/5; a segment is filled solid once
            // the height reaches its upper bound.
            int k = h * j / 5;
            int l = h * (j + 1) / 5;
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(43 + j * 4, 123 - j - 1, 4, 4 + j + 1);
            if (l <= i) {
                if (j > 2) {
                    // Segments 3 and 4 shade from orange to red (green 102 then 0); segments 0 to
                    // 2 ramp from green-yellow 153 to yellow.
                    screenGraphics.setColor(255, (5 - j - 1) * 2 * 255 / 5, 0);
                } else {
                    screenGraphics.setColor(255 - (2 - j) * 255 / 5, 255, 0);
                }
                screenGraphics.fillRect(43 + j * 4, 123 - j, 4, 4 + j);
            } else if (k < i && l > i) {
                // partially filled segment
                if (j > 2) {
                    screenGraphics.setColor(255, (5 - j - 1) * 2 * 255 / 5, 0);
                } else {
                    screenGraphics.setColor(255 - (2 - j) * 255 / 5, 255, 0);
                }
                // Partial fill width in pixels out of the segment's 4, proportional to how far the
                // height lies into it.
                int i1 = 4 * (i - k) / (l - k);
                screenGraphics.fillRect(43 + j * 4, 123 - j, i1, 4 + j);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(43 + j * 4 + i1, 123 - j, 4 - i1, 4 + j);
            } else {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(43 + j * 4, 123 - j, 4, 4 + j);
            }
        }

        // The readout is (height / 27) squared, divided by baseScale.
        drawValue(31, 121, -1, -1, player.height / 27 * (player.height / 27) / baseScale);
    }

    private static final void drawPanels(boolean flag) {
        short[] pPanels;
        int[] pColors;
        if (flag) {
            pPanels = itemRows;
            pColors = itemIndex;
        } else {
            pPanels = altPanelRects;
            pColors = altPanelColors;
        }
        // Rectangles are 4 shorts each; when a rectangle has no colour entry, the previous colour
        // is reused.
        for (int i = 0; i < pPanels.length; i += 4) {
            if (i / 4 < pColors.length) {
                screenGraphics.setColor(pColors[i / 4]);
            }
            screenGraphics.fillRect(pPanels[i], pPanels[i + 1], pPanels[i + 2], pPanels[i + 3]);
        }
        if (flag) {
            panelAnimation.setFrame(5);
            panelAnimation.x = 65;
            panelAnimation.y = 0;
            panelAnimation.paint(screenGraphics);
            screenGraphics.setColor(8559870);
            screenGraphics.drawLine(0, 11, 130, 11);
        } else {
            panelAnimation.setFrame(6);
            panelAnimation.x = 65;
            panelAnimation.y = 130;
            panelAnimation.paint(screenGraphics);
            screenGraphics.setColor(16614905);
            screenGraphics.drawLine(0, 116, 130, 116);
            screenGraphics.setColor(7154035);
            screenGraphics.drawLine(0, 129, 130, 129);
        }
    }

    static final void drawBand(int i, int j, int k, int l) {
        // The fill starts one row below j; j is restored afterwards so the highlight line falls on
        // the first fill row and the dark line just below the fill.
        int i3 = l - ++j;
        for (int j3 = i; j3 < k; j3 += 3) {
            // Colour ramps with x across the 130-pixel band, reaching about (254, 120, 144) at the
            // right edge.
            screenGraphics.setColor(125 + j3, 41 + 80 * j3 / 130, 115 + 30 * j3 / 130);
            screenGraphics.fillRect(j3, j, 3, i3);
        }

        j--;
        screenGraphics.setColor(237, 155, 178);
        screenGraphics.drawLine(i, j + 1, k, j + 1);
        screenGraphics.setColor(54, 20, 57);
        screenGraphics.drawLine(i, l, k, l);
    }

    static final void drawBandFull(int i, int j) {
        drawBand(0, i, 130, j);
    }

    private static final void drawValue(int i, int j, int k, int l, int i1) {
        screenGraphics.setClip(0, 0, 130, 130);
        // -1 marks k or i1 as absent; 0x11 is HCENTER | TOP.
        if (k != -1) {
            if (i1 != -1) {
                currentSprite.drawString(screenGraphics, new StringBuffer().append(k).append(getString(l)).append(i1).toString(), i, j - 1, 0x11);
            } else {
                currentSprite.drawString(screenGraphics, new StringBuffer().append(k).append(getString(l)).toString(), i, j - 1, 0x11);
            }
        } else if (i1 != -1) {
            currentSprite.drawString(screenGraphics, new StringBuffer().append(getString(l)).append(i1).toString(), i, j - 1, 0x11);
        } else {
            largeFont.drawText(screenGraphics, l, i, j - 1, 0x11);
        }
    }

    private static final void drawIndicators() {
        if (gameState == 7 || forceHud) {
            screenGraphics.setClip(1, 116, 21, 14);
            drawPanels(false);
            screenGraphics.setClip(0, 0, 130, 130);
            screenGraphics.setColor(11665597);
            screenGraphics.fillArc(1, 109, 20, 20, 0, 360);
            screenGraphics.setColor(723209);
            screenGraphics.fillArc(2, 110, 18, 18, 0, 360);
            screenGraphics.setColor(7154035);
            screenGraphics.drawLine(11, 110, 11, 128);
            screenGraphics.drawLine(2, 119, 20, 119);
        }
        if (entityLayer != null) {
            for (int i = 0; i < animSequence.length; i++) {
                int k = animSequence[i] & 0x1f;
                if (entityLayer[k] == null) {
                    continue;
                }
                short[] pState = entityLayer[k];
                for (int j = 0; j < pState.length; j += 6) {
                    // Field 3 of each 6-short record packs a flag index in its low 4 bits and a
                    // sequence slot in its high byte; negative values and cleared flags are
                    // skipped.
                    if (pState[j + 3] < 0 || flagBits[pState[j + 3] & 0xf] == 0 || (pState[j + 3] >> 8) != i) {
                        continue;
                    }
                    int l = pState[j + 0] + tileToPixelX(i);
                    int j1 = pState[j + 1] + tileToPixelY(i);
                    screenGraphics.setColor(16744448);
                    screenGraphics.setClip(0, 0, 130, 130);
                    drawMarker(l - cameraX2, j1 - cameraY, false);
                }
            }

        }
        if (entitiesVisible && cellGrid != null) {
            for (int k = 0; k < cellGrid.length; k++) {
                if (cellGrid[k] == null) {
                    continue;
                }
                int[] cells = cellGrid[k];
                for (int i1 = 0; i1 < cells.length; i1 += 5) {
                    // pulsing colour driven by the frame tick
                    int k1 = (int) ((tick & 15L) * 255L / 15L);
                    screenGraphics.setColor(k1, 255 - k1, 255 - k1);
                    screenGraphics.setClip(0, 0, 130, 130);
                    // Field 4 packs width in the low 16 bits and height in the high 16, so the
                    // marker sits at the cell's centre.
                    int l1 = cells[i1 + 0] + (cells[i1 + 4] & 0xffff) / 2;
                    int i2 = cells[i1 + 1] + (cells[i1 + 4] >>> 16) / 2;
                    drawMarker(l1 - cameraX2, i2 - cameraY, true);
                    drawEdgeArrow(l1 << 8, i2 << 8, false, false, false, false);
                }
            }

        }
    }

    private static final void drawMarker(int i, int j, boolean flag) {
        if (bonusMode) {
            return;
        }
        int k;
        int l;
        if (gameState == 10) {
            i += cameraX2;
            j += cameraY;
            // Splits the position into whole blocks of 10 << 8 and a remainder, so each block maps
            // to scaleX (or scaleY) pixels and the remainder is interpolated.
            int i1 = (i / 10) >> 8;
            int k2 = i - (i1 * 10 << 8);
            int j3 = (j / 10) >> 8;
            int l3 = j - (j3 * 10 << 8);
            k = 0 + frameCounter4 + i1 * scaleX + (k2 * scaleX / 10 >> 8) - 1;
            l = 0 + frameCounter5 + j3 * scaleY + (l3 * scaleY / 10 >> 8) - 1;
        } else {
            int j1 = i + cameraX2 - (player.x >> 8);
            int l1 = j + cameraY - (player.y >> 8);
            k = j1 * 17 / cellWidth;
            l = l1 * 17 / cellHeight;
            int i2;
            // outside the radar circle: clamp to its rim, or skip
            if ((i2 = k * k + l * l) >= 81) {
                if (!flag) {
                    return;
                }
                k = k * 7 / sqrt(i2);
                l = l * 7 / sqrt(i2);
            }
            // Net +10 and +118 puts the 3x3 dot's middle pixel at (11, 119) plus the offset, the
            // centre of the radar disc drawn in drawIndicators.
            k++;
            l++;
            k += 9;
            l += 117;
        }
        screenGraphics.fillRect(k, l, 3, 3);
    }

    // Draws a marker over a visible target, or an arrow at the screen edge pointing to an off-screen one.
    private static final void drawEdgeArrow(int i, int j, boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        if (gameState == 10) {
            return;
        }
        int k = 12;
        int l = 104;
        // Positions here are 8.8 fixed point: 26624 is 104 << 8 and 23552 is 92 << 8, the visible
        // play height in pixels, while k and l are that area's clip top and height.
        int j1 = 26624;
        if (progressValue >= 0 || (timeLeft > 0) && blockState == 0) {
            k = 24;
            l = 92;
            j1 = 23552;
        }
        // 16640 is 65 << 8, half the 130-pixel width, so k2/j3 is the view centre and l3/l1 the
        // target's offset from it in 8.8 units.
        int k2 = anchorX + 16640;
        int j3 = anchorY + j1 / 2;
        int l3 = i - k2;
        int l1 = j - j3;
        if (Math.abs(l3) < 16640 && Math.abs(l1) < j1 / 2) {
            screenGraphics.setClip(0, k, 130, l);
            int i2 = 7;
            // The bob is subtracted before the >> 8 below, so it acts in 8.8 units and moves the
            // marker by less than a pixel per step.
            int k1 = 6 * sin(frameTick * 4 & 0xff) / 3;
            int i1 = (i >> 8) + offsetX;
            int j2 = (j - k1 >> 8) + offsetY - 12;
            if (flag) {
                if (cellCode == 8 && (cursorFlags & 2) != 0 && (cursorFlags & 4) == 0 || cellCode == 88) {
                    return;
                }
                for (int i3 = 0; i3 < i2 - 1; i3++) {
                    screenGraphics.setColor(10027161);
                    screenGraphics.drawLine(i1 - (i2 - 1 - i3) / 3, j2 + i3, i1, j2 + i3);
                    screenGraphics.setColor(13369565);
                    screenGraphics.drawLine(i1 + 1, j2 + i3, i1 + 1 + (i2 - 1 - i3) / 3, j2 + i3);
                    screenGraphics.setColor(14483660);
                    screenGraphics.drawLine(i1 - (i2 - 1 - i3) / 3, j2 - i3, i1, j2 - i3);
                    screenGraphics.setColor(16738047);
                    screenGraphics.drawLine(i1 + 1, j2 - i3, i1 + 1 + (i2 - 1 - i3) / 3, j2 - i3);
                }

            } else if (!flag1) {
                j2 -= 4;
                for (int l2 = 0; l2 < 9; l2++) {
                    screenGraphics.drawLine(i1 - (9 - l2) / 3, j2 + l2, i1 + (9 - l2) / 3, j2 + l2);
                }

            }
            return;
        }
        if (isLocked || flag2) {
            return;
        }
        // Picks the top/bottom edge or the left/right edge by comparing the offset against the 104
        // by 130 proportions.
        if (Math.abs(l3 / 104) < Math.abs(l1 / 130)) {
            // Long arithmetic keeps the 8.8 offset times 58 * 130 from overflowing int; 58 keeps
            // the 7-pixel-wide arrow inside 7..123 around the centre column 65.
            int i4 = (int) (65L + 58L * l3 * 130L / Math.abs(l1 * 104));
            int k3 = 0;
            int dir = 0;
            if (l1 > 0) {
                k3 = k + l - 7 - 1;
                dir = 1;
            } else {
                k3 = k + 7;
                dir = -1;
            }
            for (int l4 = 0; l4 < 7; l4++) {
                screenGraphics.drawLine((i4 - 7) + (l4 - 0), k3 + l4 * dir, i4 + (7 - l4), k3 + l4 * dir);
            }

            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(i4 - 7, k3, i4, k3 + 7 * dir);
            screenGraphics.drawLine(i4 + 7, k3, i4, k3 + 7 * dir);
            screenGraphics.drawLine(i4 - 7, k3, i4 + 7, k3);
            if (flag3) {
                currentSprite.palette = 1;
                if ((altFocus == null || (player.flags & 0x200) == 0 || combatActive) && (followCamera || (player.flags & 4) == 0)) {
                    flashShown = true;
                    if (dir == 1) {
                        flashX = i4;
                        flashY = (k3 + 0) - 1;
                        flashFrame = 33;
                    } else {
                        flashX = i4 + 0;
                        flashY = k3 + 2;
                        flashFrame = 17;
                    }
                }
            }
        } else {
            int j4 = (int) (l / 2 + k + (long) ((l - 14) / 2) * l1 * l / Math.abs(l3 * 130));
            int i5 = 0;
            int dir = 0;
            if (l3 > 0) {
                i5 = 122;
                dir = 1;
            } else {
                i5 = 0 + 7;
                dir = -1;
            }
            for (int j5 = 0; j5 < 7; j5++) {
                screenGraphics.drawLine(i5 + j5 * dir, j4 - (7 - j5), i5 + j5 * dir, j4 + (7 - j5));
            }

            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(i5, j4 - 7, i5 + 7 * dir, j4);
            screenGraphics.drawLine(i5, j4 + 7, i5 + 7 * dir, j4);
            screenGraphics.drawLine(i5, j4 - 7, i5, j4 + 7);
            if (flag3) {
                currentSprite.palette = 1;
                if ((altFocus == null || (player.flags & 0x200) == 0 || combatActive) && (followCamera || (player.flags & 4) == 0)) {
                    flashShown = true;
                    if (dir == 1) {
                        flashX = (i5 + (0 - 3));
                        flashY = ((j4 + 2) - 1) - 1;
                        flashFrame = 10;
                    } else {
                        flashX = i5 + 1;
                        flashY = ((j4 + 2) - 1) - 1;
                        flashFrame = 6;
                    }
                }
            }
        }
    }

    private static final void drawHealthBar(Actor pActor) {
        int i = (pActor.x >> 8) + offsetX;
        int j = (pActor.y - pActor.bounds[8 + 1] >> 8) + offsetY;
        // Keeps the bar below the 16-pixel top HUD band.
        if (j - 4 <= 12) {
            j = 17;
        }
        int k = healthValue;
        int j1;
        int i1 = 255;
        if (pActor.info[0] == 3) {
            j1 = 59;
            i1 = 255;
        } else if (pActor.info[0] == 5) {
            k *= 2;
            j1 = 62;
            i1 = 16746029;
        } else {
            j1 = 61;
            i1 = 16746029;
        }
        // Health is scaled to 10 pixels per 500 and capped at 30 to fit the 32-wide white frame,
        // e.g. 1000 gives 20; type 5 counts double.
        if ((k = k * 10 / 500) > 30) {
            k = 30;
        }
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect((i - 15) - 1, j - 3, 32, 6);
        screenGraphics.setColor(i1);
        screenGraphics.fillRect(i - 15, j - 2, k, 4);
        // 0x21 is HCENTER | BOTTOM, so the label sits just above the bar.
        currentSprite.drawText(screenGraphics, j1, i, j - 4, 0x21);
    }

    static final void addMessage(String s, int i, boolean flag) {
        // A priority message replaces slot 0 and restarts its age instead of queuing.
        if (flag) {
            messageAge = 0;
            messageLines[0] = s;
            messageFlags[0] = i;
            if (messageCount == 0) {
                messageCount = 1;
            }
            dirtyFlags |= 1;
            return;
        }
        messageCount++;
        // removeOldestMessage lowers messageCount, so one pass brings a sixth entry back to 5 and
        // the new line lands in slot 4.
        for (; messageCount > 5; removeOldestMessage()) {
        }
        messageLines[messageCount - 1] = s;
        messageFlags[messageCount - 1] = i;
        if (messageCount == 1) {
            messageAge = 0;
            dirtyFlags |= 1;
        }
    }

    private static final void removeOldestMessage() {
        if (messageCount <= 0) {
            return;
        }
        messageCount--;
        // Slot 4 keeps its old value after the shift until a later add overwrites it.
        for (int i = 1; i < 5; i++) {
            messageLines[i - 1] = messageLines[i];
            messageFlags[i - 1] = messageFlags[i];
        }

        dirtyFlags |= 1;
    }

    private static final void clearMessages() {
        // Only the text is cleared; messageFlags keep their old values.
        for (int i = 0; i < 5; i++) {
            messageLines[i] = null;
        }

        messageCount = 0;
        dirtyFlags |= 1;
    }

    public static final void drawCross(int i, int j, boolean flag, int k, int l, int i1) {
        screenGraphics.setColor(i1);
        // The sign of k sets the direction: an outline in colour i1 is drawn, then filled with
        // colour l, along x when flag is set and along y otherwise.
        int j1 = k / 2 + (k >= 0 ? 1 : -1);
        int k1 = 0;
        if (flag) {
            k1 = i - j1;
            screenGraphics.drawLine(k1, j - k / 2, k1, j + k / 2);
            screenGraphics.drawLine(k1, (j - k / 2) - (k >= 0 ? 1 : -1), k1 + j1, j);
            screenGraphics.drawLine(k1, (j + k / 2) + (k >= 0 ? 1 : -1), k1 + j1, j);
            i = k1 + (k >= 0 ? 1 : -1);
        } else {
            k1 = j - j1;
            screenGraphics.drawLine(i - k / 2, k1, i + k / 2, k1);
            screenGraphics.drawLine((i - k / 2) - (k >= 0 ? 1 : -1), k1, i, k1 + j1);
            screenGraphics.drawLine((i + k / 2) + (k >= 0 ? 1 : -1), k1, i, k1 + j1);
            j = k1 + (k >= 0 ? 1 : -1);
        }
        screenGraphics.setColor(l);
        int l1 = k - 2 * (k >= 0 ? 1 : -1);
        int i2 = j1 - (l1 >= 0 ? 1 : -1);
        for (int j2 = 0; j2 != l1; j2 += l1 >= 0 ? 1 : -1) {
            if (flag) {
                k1 = j + j2 - l1 / 2;
                screenGraphics.drawLine(i, k1, i + l1 - i2 - Math.abs(j2 - l1 / 2) * (l1 >= 0 ? 1 : -1), k1);
            } else {
                k1 = i + j2 - l1 / 2;
                screenGraphics.drawLine(k1, j, k1, j + l1 - i2 - Math.abs(j2 - l1 / 2) * (l1 >= 0 ? 1 : -1));
            }
        }

    }

    public static final void renderHud() {
        screenGraphics.setClip(0, 0, 130, 130);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 130, 16);
        screenGraphics.fillRect(0, 110, 130, 20);
        // Both black bands are cleared before the menu items are drawn, and the clip is left on
        // the play area between them for later drawing.
        if (!bonusReady || blockState != -1) {
            drawMenuItems(38, -1, -1);
        }
        screenGraphics.setClip(0, 12, 130, 104);
    }

    static {
        // Runs after baseScale's initializer, giving 65536 / 200 = 327.
        unitScale = 65536 / (baseScale * 2);
    }
}
