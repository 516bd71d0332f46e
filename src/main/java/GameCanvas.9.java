/*
 * Draws the heads-up display of a 130 by 130 pixel screen: panels and gradient bands, a speed
 * gauge, a round radar with blips, markers over visible targets or edge arrows toward off-screen
 * ones, actor health bars and plain arrows. All drawing goes through the shared static gfx and
 * reads static camera, player and mission fields, so gfx and player must be set before these
 * methods run. drawRadar passes positions to drawRadarBlip and drawTargetMarker, which turn world
 * offsets into radar or screen pixels and may leave the pointer fields set for a hint. A five-slot
 * message queue is changed through addMessage, removeOldestMessage and clearMessages, and these
 * set bit 1 of dirtyFlags when the list changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * State lives in static fields shared by the whole class; fields with no initializer start at
 * zero, false or null until other code assigns them.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Divides the squared speed readout in drawSpeedometer and sets STEP_SIZE in the static block
     * at the end of the class.
     */
    static int speedDivisor = 100;
    static int[] soldierSpeeds;
    /**
     * Assigned in the static initializer, which runs after speedDivisor has its value.
     */
    static final int STEP_SIZE;
    static int[] wantedThresholds;
    static byte[] eliteDelays;
    public static int[] despawnDistances;
    static byte[] tileData2;
    static byte[] cashThresholds;
    static int gameState;
    static int returnState;
    static byte screenState;
    static int offsetX;
    static int offsetY;
    static Graphics gfx = null;
    static long frameCounter = 0L;
    static boolean altLink = false;
    static final String NO_LABEL = new String("no").toUpperCase();
    static final String delLabel = new String("del").toUpperCase();
    public static boolean showNewBadge = true;
    static int[][] cellLinks;
    static short[][] doorPoints;
    static int viewOffsetX;
    static int viewOffsetY;
    public static boolean renderOnly = false;
    static Actor player = null;
    static int barValue;
    static Actor followedShip;
    static boolean playerOnFoot;
    static boolean showDirections;
    static int playerTileX;
    static int playerTileY;
    private static AnimatedSprite hudIcon;
    static Sprite hudFont;
    static Sprite font;
    /**
     * Pending messages, oldest at index 0; messageTypes holds the matching id for each slot and
     * messageCount the number of live slots, at most 5.
     */
    static String[] messages = new String[5];
    static int[] messageTypes = new int[5];
    static int messageCount = 0;
    static int messageTick = 0;
    /**
     * Bit 1 is set each time the message list changes.
     */
    public static int dirtyFlags;
    static boolean hasCheckpoint;
    /**
     * Flat x, y, width, height quadruples; the colour array has one entry per quadruple, and
     * drawPanel reuses the last colour set for any quadruple past its end.
     */
    static short[] topPanelRects;
    static int[] topPanelColors;
    static short[] bottomPanelRects;
    static int[] bottomPanelColors;
    /**
     * Set by drawTargetMarker when it shows a hint beside an edge arrow; pointerAnchor uses
     * Graphics anchor bits.
     */
    static int pointerX = 0;
    static int pointerY = 0;
    static int pointerAnchor = 0;
    static boolean pointerVisible = false;
    static int scriptOpcode;
    static short requirementFlags;
    static boolean scenePlaying;
    static boolean raceMode;
    static boolean sniperView;
    static int timer;
    static int barProgress;
    static int barMax;
    static int missionResult;
    private static final byte[] triggerFlags = new byte[4];
    static int pixelTileWidth;
    static int pixelTileHeight;
    /**
     * In drawRadar, each byte's low 5 bits pick a doorPoints layer, and the byte's index is the
     * slot matched against a record's high byte.
     */
    static byte[] mapBlocks;
    static int scaleX;
    static int scaleY;
    /**
     * Camera origin in 8.8 fixed point; drawTargetMarker adds half the view size to it to get the
     * view centre.
     */
    static int cameraFixedX;
    static int cameraFixedY;

    /**
     * Draws a five-segment gauge of |player.height| against stat 6 of the current Actor type, then
     * a number to its left. When the limit is 0, every segment's upper bound is 0, so all fill
     * solid and no division happens.
     */
    private static final void drawSpeedometer() {
        gfx.setColor(16777215);
        gfx.drawLine(42, 123, 42, 127);
        int speed = Math.abs(player.height);
        short limit = Actor.typeStats[Actor.currentType][6];
        for (int bar = 0; bar < 5; bar++) {
            // Segment bar covers speeds from limit*bar/5 up to limit*(bar+1)/5; a segment is filled
            // solid once the speed reaches its upper bound.
            int low = limit * bar / 5;
            int high = limit * (bar + 1) / 5;
            gfx.setColor(16777215);
            // Each outline starts one pixel higher and is one pixel taller than the previous one,
            // so the segments rise like steps.
            gfx.drawRect(43 + bar * 4, 123 - bar - 1, 4, 4 + bar + 1);
            // With limit 100 and speed 50, bars 0 and 1 (upper bounds 20 and 40) fill solid, bar 2
            // (40..60) gets a 4*10/20 = 2 pixel partial fill, and bars 3 and 4 are filled black.
            if (high <= speed) {
                // Bars 0 to 2 keep green at 255 while red rises 153, 204, 255; bars 3 and 4 keep
                // red at 255 while green falls 102, 0.
                if (bar > 2) {
                    gfx.setColor(255, (5 - bar - 1) * 2 * 255 / 5, 0);
                } else {
                    gfx.setColor(255 - (2 - bar) * 255 / 5, 255, 0);
                }
                gfx.fillRect(43 + bar * 4, 123 - bar, 4, 4 + bar);
            } else if (low < speed && high > speed) {
                // partially filled segment
                if (bar > 2) {
                    gfx.setColor(255, (5 - bar - 1) * 2 * 255 / 5, 0);
                } else {
                    gfx.setColor(255 - (2 - bar) * 255 / 5, 255, 0);
                }
                // Partial fill width in pixels out of the segment's 4, proportional to how far the
                // speed lies into it.
                int fill = 4 * (speed - low) / (high - low);
                gfx.fillRect(43 + bar * 4, 123 - bar, fill, 4 + bar);
                gfx.setColor(0);
                gfx.fillRect(43 + bar * 4 + fill, 123 - bar, 4 - fill, 4 + bar);
            } else {
                gfx.setColor(0);
                gfx.fillRect(43 + bar * 4, 123 - bar, 4, 4 + bar);
            }
        }

        // The readout is (player.height / 27) squared, divided by speedDivisor.
        drawNumberLabel(31, 121, -1, -1, player.height / 27 * (player.height / 27) / speedDivisor);
    }

    /**
     * Fills one panel from its quadruples, then paints hudIcon at x 65 with frame 5 at the top or
     * frame 6 at the bottom, and adds that panel's separator lines.
     */
    private static final void drawPanel(boolean top) {
        short[] rects;
        int[] colors;
        if (top) {
            rects = topPanelRects;
            colors = topPanelColors;
        } else {
            rects = bottomPanelRects;
            colors = bottomPanelColors;
        }
        for (int i = 0; i < rects.length; i += 4) {
            // A quadruple with no colour entry is drawn in whatever colour was last set.
            if (i / 4 < colors.length) {
                gfx.setColor(colors[i / 4]);
            }
            gfx.fillRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
        }
        if (top) {
            hudIcon.setFrame(5);
            hudIcon.x = 65;
            hudIcon.y = 0;
            hudIcon.paint(gfx);
            gfx.setColor(8559870);
            gfx.drawLine(0, 11, 130, 11);
        } else {
            hudIcon.setFrame(6);
            hudIcon.x = 65;
            hudIcon.y = 130;
            hudIcon.paint(gfx);
            gfx.setColor(16614905);
            gfx.drawLine(0, 116, 130, 116);
            gfx.setColor(7154035);
            gfx.drawLine(0, 129, 130, 129);
        }
    }

    /**
     * Fills left to right in 3-pixel columns whose colour rises with the column. From column 0 to
     * 129 this goes from (125, 41, 115) to (254, 120, 144), and the last column may reach up to 2
     * pixels past right.
     */
    static final void drawGradientBand(int left, int top, int right, int bottom) {
        // The fill starts one row below top; top is restored afterwards so the highlight line falls
        // on the first fill row and the dark line just below the fill.
        int height = bottom - ++top;
        for (int column = left; column < right; column += 3) {
            gfx.setColor(125 + column, 41 + 80 * column / 130, 115 + 30 * column / 130);
            gfx.fillRect(column, top, 3, height);
        }

        top--;
        gfx.setColor(237, 155, 178);
        gfx.drawLine(left, top + 1, right, top + 1);
        gfx.setColor(54, 20, 57);
        gfx.drawLine(left, bottom, right, bottom);
    }

    /**
     * Draws a full-width band across the 130-pixel screen.
     */
    static final void drawBand(int top, int bottom) {
        drawGradientBand(0, top, 130, bottom);
    }

    /**
     * Joins the prefix number, getText(textId) and the suffix number into one string, centred on x
     * and drawn one pixel above y. When both numbers are -1, hudFont draws textId directly
     * instead.
     */
    private static final void drawNumberLabel(int x, int y, int prefix, int textId, int suffix) {
        gfx.setClip(0, 0, 130, 130);
        // -1 marks prefix or suffix as absent.
        if (prefix != -1) {
            if (suffix != -1) {
                font.drawString(gfx, new StringBuffer().append(prefix).append(getText(textId)).append(suffix).toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawString(gfx, new StringBuffer().append(prefix).append(getText(textId)).toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (suffix != -1) {
            font.drawString(gfx, new StringBuffer().append(getText(textId)).append(suffix).toString(), x, y - 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            hudFont.drawText(gfx, textId, x, y - 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The radar disc is drawn only in gameState 7 or in renderOnly mode. Blips are drawn for
     * door-point records whose trigger flag is set and, when hasCheckpoint is set, for each
     * cellLinks marker, which also gets an on-screen marker.
     */
    private static final void drawRadar() {
        if (gameState == 7 || renderOnly) {
            // Clips to the bottom-left corner so only the part of the bottom panel under the disc
            // is redrawn.
            gfx.setClip(1, 116, 21, 14);
            drawPanel(false);
            gfx.setClip(0, 0, 130, 130);
            gfx.setColor(11665597);
            // The outer disc and the inner disc are both centred on (11, 119), and the two lines
            // form a cross through that centre.
            gfx.fillArc(1, 109, 20, 20, 0, 360);
            gfx.setColor(723209);
            gfx.fillArc(2, 110, 18, 18, 0, 360);
            gfx.setColor(7154035);
            gfx.drawLine(11, 110, 11, 128);
            gfx.drawLine(2, 119, 20, 119);
        }
        if (doorPoints != null) {
            for (int slot = 0; slot < mapBlocks.length; slot++) {
                int layer = mapBlocks[slot] & 0x1f;
                if (doorPoints[layer] == null) {
                    continue;
                }
                short[] objects = doorPoints[layer];
                for (int index = 0; index < objects.length; index += 6) {
                    // Field 3 of each 6-short record packs a flag index in its low 4 bits and a
                    // mapBlocks slot in its high byte; negative values and cleared flags are
                    // skipped.
                    if (objects[index + 3] < 0 || triggerFlags[objects[index + 3] & 0xf] == 0 || (objects[index + 3] >> 8) != slot) {
                        continue;
                    }
                    // Record positions are relative to their slot, so the slot's pixel origin is
                    // added here.
                    int objectX = objects[index + 0] + tileXToPixel(slot);
                    int objectY = objects[index + 1] + tileYToPixel(slot);
                    gfx.setColor(16744448);
                    gfx.setClip(0, 0, 130, 130);
                    // Passed as an offset from playerTileX/Y; drawRadarBlip adds that origin back.
                    drawRadarBlip(objectX - playerTileX, objectY - playerTileY, false);
                }
            }

        }
        if (hasCheckpoint && cellLinks != null) {
            for (int group = 0; group < cellLinks.length; group++) {
                if (cellLinks[group] == null) {
                    continue;
                }
                int[] markers = cellLinks[group];
                // Five ints per marker: x, y, two ints not read here, and a packed size with width
                // in the low 16 bits and height in the high 16. For x 100 with width 20, markerX
                // is 110, the centre of the box.
                for (int index = 0; index < markers.length; index += 5) {
                    // pulsing colour driven by the frame tick
                    int pulse = (int) ((frameCounter & 15L) * 255L / 15L);
                    // Cycles over 16 frames: tick 0 gives cyan (0, 255, 255) and tick 15 gives red
                    // (255, 0, 0).
                    gfx.setColor(pulse, 255 - pulse, 255 - pulse);
                    gfx.setClip(0, 0, 130, 130);
                    int markerX = markers[index + 0] + (markers[index + 4] & 0xffff) / 2;
                    int markerY = markers[index + 1] + (markers[index + 4] >>> 16) / 2;
                    drawRadarBlip(markerX - playerTileX, markerY - playerTileY, true);
                    // Shifts pixels into the 8.8 fixed point that drawTargetMarker expects.
                    drawTargetMarker(markerX << 8, markerY << 8, false, false, false, false);
                }
            }

        }
    }

    /**
     * Draws a 3x3 dot for a position given as an offset from playerTileX/Y. It draws nothing while
     * a scene is playing.
     */
    private static final void drawRadarBlip(int x, int y, boolean clampToEdge) {
        if (scenePlaying) {
            return;
        }
        int blipX;
        int blipY;
        // Map view: the 8.8 position is split into 10-pixel cells, each scaled to scaleX by scaleY
        // pixels. For x = 6400 (25 pixels) and scaleX 4, cellX is 2, restX is 1280, and blipX =
        // offsetX + 8 + 2 - 1.
        if (gameState == 10) {
            x += playerTileX;
            y += playerTileY;
            int cellX = (x / 10) >> 8;
            int restX = x - (cellX * 10 << 8);
            int cellY = (y / 10) >> 8;
            int restY = y - (cellY * 10 << 8);
            blipX = offsetX + cellX * scaleX + (restX * scaleX / 10 >> 8) - 1;
            blipY = offsetY + cellY * scaleY + (restY * scaleY / 10 >> 8) - 1;
        } else {
            // Radar view: the offset from the player, in whole pixels, is scaled so that one
            // pixelTileWidth spans 17 radar pixels.
            int dx = x + playerTileX - (player.x >> 8);
            int dy = y + playerTileY - (player.y >> 8);
            blipX = dx * 17 / pixelTileWidth;
            blipY = dy * 17 / pixelTileHeight;
            int distanceSq;
            // outside the radar circle: clamp to its rim, or skip
            if ((distanceSq = blipX * blipX + blipY * blipY) >= 81) {
                // When clampToEdge is set, the offset is scaled to about 7 pixels from the centre,
                // keeping its direction. For example, (34, 0) becomes (7, 0).
                if (!clampToEdge) {
                    return;
                }
                blipX = blipX * 7 / integerSqrt(distanceSq);
                blipY = blipY * 7 / integerSqrt(distanceSq);
            }
            // Net +10 and +118 puts the 3x3 dot's middle pixel at (11, 119) plus the offset, the
            // centre of the radar disc drawn in drawRadar.
            blipX++;
            blipY++;
            blipX += 9;
            blipY += 117;
        }
        gfx.fillRect(blipX, blipY, 3, 3);
    }

    // Draws a marker over a visible target, or an arrow at the screen edge pointing to an off-screen one.
    private static final void drawTargetMarker(int x, int y, boolean highlight, boolean hideDot, boolean hideArrow, boolean showHint) {
        // No markers or arrows are drawn in gameState 10.
        if (gameState == 10) {
            return;
        }
        int viewY = 12;
        int viewHeight = 104;
        // Positions here are 8.8 fixed point: 26624 is 104 << 8 and 23552 is 92 << 8, the visible
        // play height in pixels, while viewY and viewHeight are that area's clip top and height.
        int viewHeightFixed = 26624;
        // Since && binds tighter, the smaller view is used when barProgress is non-negative, or
        // when a timer is running with no mission result yet.
        if (barProgress >= 0 || (timer > 0) && missionResult == 0) {
            viewY = 24;
            viewHeight = 92;
            viewHeightFixed = 23552;
        }
        // 16640 is 65 << 8, half the 130-pixel width, so centerX/centerY is the view centre and
        // dx/dy the target's offset from it in 8.8 units.
        int centerX = cameraFixedX + 16640;
        int centerY = cameraFixedY + viewHeightFixed / 2;
        int dx = x - centerX;
        int dy = y - centerY;
        // The target lies inside the visible play area, so a marker is drawn over it instead of an
        // edge arrow.
        if (Math.abs(dx) < 16640 && Math.abs(dy) < viewHeightFixed / 2) {
            gfx.setClip(0, viewY, 130, viewHeight);
            int markerSize = 7;
            // Vertical bob in 8.8 units, driven by barMax; it is subtracted from y so the marker
            // moves up and down.
            int bob = 6 * sine(barMax * 4 & 0xff) / 3;
            int screenX = (x >> 8) + viewOffsetX;
            int screenY = (y - bob >> 8) + viewOffsetY - 12;
            if (highlight) {
                // In these script states the highlight marker is hidden.
                if (scriptOpcode == 8 && (requirementFlags & 2) != 0 && (requirementFlags & 4) == 0 || scriptOpcode == 88) {
                    return;
                }
                // Draws a four-coloured diamond whose half-width shrinks by one pixel every three
                // rows away from its middle row.
                for (int row = 0; row < markerSize - 1; row++) {
                    gfx.setColor(10027161);
                    gfx.drawLine(screenX - (markerSize - 1 - row) / 3, screenY + row, screenX, screenY + row);
                    gfx.setColor(13369565);
                    gfx.drawLine(screenX + 1, screenY + row, screenX + 1 + (markerSize - 1 - row) / 3, screenY + row);
                    gfx.setColor(14483660);
                    gfx.drawLine(screenX - (markerSize - 1 - row) / 3, screenY - row, screenX, screenY - row);
                    gfx.setColor(16738047);
                    gfx.drawLine(screenX + 1, screenY - row, screenX + 1 + (markerSize - 1 - row) / 3, screenY - row);
                }

            } else if (!hideDot) {
                // The plain marker is a downward triangle in the caller's current colour: 9 rows
                // with half-width falling from 3 to 0, moved up 4 pixels.
                screenY -= 4;
                for (int row = 0; row < 9; row++) {
                    gfx.drawLine(screenX - (9 - row) / 3, screenY + row, screenX + (9 - row) / 3, screenY + row);
                }

            }
            return;
        }
        if (sniperView || hideArrow) {
            return;
        }
        // Comparing dx/104 with dy/130 scales each axis by the other side's length, so the arrow
        // goes on the top or bottom edge when the vertical offset dominates.
        if (Math.abs(dx / 104) < Math.abs(dy / 130)) {
            // Long arithmetic keeps the 8.8 offset times 58 * 130 from overflowing int; 58 keeps
            // the arrow's centre inside 7..123 around the centre column 65, so its 7-pixel
            // half-width stays on screen.
            int arrowX = (int) (65L + 58L * dx * 130L / Math.abs(dy * 104));
            int arrowY = 0;
            int direction = 0;
            // Example: dx 13000, dy -26000 gives 65 + 98020000/2704000 = 101, on the top edge
            // pointing up.
            if (dy > 0) {
                arrowY = viewY + viewHeight - 7 - 1;
                direction = 1;
            } else {
                arrowY = viewY + 7;
                direction = -1;
            }
            // Fills the triangle in the caller's colour, narrowing one pixel per row toward the
            // tip; the white outline is drawn over it.
            for (int row = 0; row < 7; row++) {
                gfx.drawLine((arrowX - 7) + row, arrowY + row * direction, arrowX + (7 - row), arrowY + row * direction);
            }

            gfx.setColor(16777215);
            gfx.drawLine(arrowX - 7, arrowY, arrowX, arrowY + 7 * direction);
            gfx.drawLine(arrowX + 7, arrowY, arrowX, arrowY + 7 * direction);
            gfx.drawLine(arrowX - 7, arrowY, arrowX + 7, arrowY);
            // font.palette is set on every hint request, but the pointer is placed only when the
            // player is on foot or lacks flag 4, and is not in a followed ship with flag 0x200
            // unless directions are shown.
            if (showHint) {
                font.palette = 1;
                if ((followedShip == null || (player.flags & 0x200) == 0 || showDirections) && (playerOnFoot || (player.flags & 4) == 0)) {
                    pointerVisible = true;
                    if (direction == 1) {
                        pointerX = arrowX;
                        pointerY = arrowY - 1;
                        pointerAnchor = Graphics.BOTTOM | Graphics.HCENTER;
                    } else {
                        pointerX = arrowX;
                        pointerY = arrowY + 2;
                        pointerAnchor = Graphics.TOP | Graphics.HCENTER;
                    }
                }
            }
        } else {
            // Left or right edge: the arrow's y follows dy/dx scaled to the view height, with 14
            // pixels kept back so the 7-pixel half-height fits.
            int arrowY = (int) (viewHeight / 2 + viewY + (long) ((viewHeight - 14) / 2) * dy * viewHeight / Math.abs(dx * 130));
            int arrowX = 0;
            int direction = 0;
            if (dx > 0) {
                // The base sits at x 122 with the tip at 129 on the right, or at 7 with the tip at
                // 0 on the left.
                arrowX = 122;
                direction = 1;
            } else {
                arrowX = 7;
                direction = -1;
            }
            for (int row = 0; row < 7; row++) {
                gfx.drawLine(arrowX + row * direction, arrowY - (7 - row), arrowX + row * direction, arrowY + (7 - row));
            }

            gfx.setColor(16777215);
            gfx.drawLine(arrowX, arrowY - 7, arrowX + 7 * direction, arrowY);
            gfx.drawLine(arrowX, arrowY + 7, arrowX + 7 * direction, arrowY);
            gfx.drawLine(arrowX, arrowY - 7, arrowX, arrowY + 7);
            if (showHint) {
                font.palette = 1;
                if ((followedShip == null || (player.flags & 0x200) == 0 || showDirections) && (playerOnFoot || (player.flags & 4) == 0)) {
                    pointerVisible = true;
                    if (direction == 1) {
                        pointerX = arrowX - 3;
                        pointerY = arrowY;
                        pointerAnchor = Graphics.VCENTER | Graphics.RIGHT;
                    } else {
                        pointerX = arrowX + 1;
                        pointerY = arrowY;
                        pointerAnchor = Graphics.VCENTER | Graphics.LEFT;
                    }
                }
            }
        }
    }

    /**
     * Draws a bar above the actor's top, found by subtracting bounds[9] from its y. Its colour,
     * label and scale depend on info[0].
     */
    private static final void drawHealthBar(Actor actor) {
        int barX = (actor.x >> 8) + viewOffsetX;
        int barY = (actor.y - actor.bounds[9] >> 8) + viewOffsetY;
        // Moves the bar down when its label would reach into the 12-pixel top panel.
        if (barY - 4 <= 12) {
            barY = 17;
        }
        int value = barValue;
        int labelId;
        int color = 255;
        if (actor.info[0] == 3) {
            labelId = 59;
            color = 255;
        } else if (actor.info[0] == 5) {
            value *= 2;
            labelId = 62;
            color = 16746029;
        } else {
            labelId = 61;
            color = 16746029;
        }
        // 50 units make one pixel, capped at 30. barValue 1000 gives 20 pixels; for type 5 it is
        // doubled to 2000, giving 40 and then the cap of 30.
        if ((value = value * 10 / 500) > 30) {
            value = 30;
        }
        gfx.setColor(16777215);
        // The white frame is 32x6 and starts one pixel left of the fill, so a full 30-pixel fill
        // leaves a one-pixel white border all round.
        gfx.fillRect((barX - 15) - 1, barY - 3, 32, 6);
        gfx.setColor(color);
        gfx.fillRect(barX - 15, barY - 2, value, 4);
        // Anchored at its bottom, so the label sits just above the bar.
        font.drawText(gfx, labelId, barX, barY - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * With replace set, slot 0 is overwritten and the display tick restarts. Otherwise the message
     * is appended, and the oldest entries are dropped until five remain.
     */
    static final void addMessage(String text, int id, boolean replace) {
        if (replace) {
            messageTick = 0;
            messages[0] = text;
            messageTypes[0] = id;
            if (messageCount == 0) {
                messageCount = 1;
            }
            dirtyFlags |= 1;
            return;
        }
        messageCount++;
        // The loop body is empty; removeOldestMessage is the update step. With five messages,
        // adding one makes the count 6, one removal brings it back to 5, and the new text goes to
        // index 4.
        for (; messageCount > 5; removeOldestMessage()) {
        }
        messages[messageCount - 1] = text;
        messageTypes[messageCount - 1] = id;
        // Only the first message in an empty queue restarts the tick and sets the dirty bit; a
        // later append waits behind the current one.
        if (messageCount == 1) {
            messageTick = 0;
            dirtyFlags |= 1;
        }
    }

    private static final void removeOldestMessage() {
        if (messageCount <= 0) {
            return;
        }
        messageCount--;
        // Slot 4 keeps a copy of its old entry, which lies past messageCount and is never read.
        for (int i = 1; i < 5; i++) {
            messages[i - 1] = messages[i];
            messageTypes[i - 1] = messageTypes[i];
        }

        dirtyFlags |= 1;
    }

    private static final void clearMessages() {
        // Only the text is cleared; messageTypes keep their old values.
        for (int i = 0; i < 5; i++) {
            messages[i] = null;
        }

        messageCount = 0;
        dirtyFlags |= 1;
    }

    /**
     * Draws a triangular arrow whose tip is at (x, y).
     */
    public static final void drawArrow(int x, int y, boolean horizontal, int size, int fillColor, int outlineColor) {
        gfx.setColor(outlineColor);
        // The sign of size sets the direction: an outline in outlineColor is drawn, then filled
        // with fillColor, along x when horizontal is set and along y otherwise.
        int tip = size / 2 + (size >= 0 ? 1 : -1);
        int linePos = 0;
        // Example with size 6, horizontal: tip is 4, the base line is at x - 4 from y - 3 to y +
        // 3, and the two diagonals meet at (x, y); the fill then starts at x - 3 and spans 4 rows.
        if (horizontal) {
            linePos = x - tip;
            gfx.drawLine(linePos, y - size / 2, linePos, y + size / 2);
            gfx.drawLine(linePos, (y - size / 2) - (size >= 0 ? 1 : -1), linePos + tip, y);
            gfx.drawLine(linePos, (y + size / 2) + (size >= 0 ? 1 : -1), linePos + tip, y);
            x = linePos + (size >= 0 ? 1 : -1);
        } else {
            linePos = y - tip;
            gfx.drawLine(x - size / 2, linePos, x + size / 2, linePos);
            gfx.drawLine((x - size / 2) - (size >= 0 ? 1 : -1), linePos, x, linePos + tip);
            gfx.drawLine((x + size / 2) + (size >= 0 ? 1 : -1), linePos, x, linePos + tip);
            y = linePos + (size >= 0 ? 1 : -1);
        }
        gfx.setColor(fillColor);
        int fillSize = size - 2 * (size >= 0 ? 1 : -1);
        int fillTip = tip - (fillSize >= 0 ? 1 : -1);
        // Steps toward fillSize one unit at a time, so it runs |fillSize| times; size 2 gives
        // fillSize 0, which leaves the outline unfilled.
        for (int step = 0; step != fillSize; step += fillSize >= 0 ? 1 : -1) {
            if (horizontal) {
                linePos = y + step - fillSize / 2;
                gfx.drawLine(x, linePos, x + fillSize - fillTip - Math.abs(step - fillSize / 2) * (fillSize >= 0 ? 1 : -1), linePos);
            } else {
                linePos = x + step - fillSize / 2;
                gfx.drawLine(linePos, y, linePos, y + fillSize - fillTip - Math.abs(step - fillSize / 2) * (fillSize >= 0 ? 1 : -1));
            }
        }

    }

    public static final void redrawHud() {
        gfx.setClip(0, 0, 130, 130);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 130, 16);
        gfx.fillRect(0, 110, 130, 20);
        // Both black bands are cleared before the softkeys are drawn, and the clip is left on
        // the play area between them for later drawing.
        if (!raceMode || missionResult != -1) {
            drawSoftkeys(38, -1, -1);
        }
        gfx.setClip(0, 12, 130, 104);
    }

    static {
        // Runs after speedDivisor's initializer, giving 65536 / 200 = 327.
        STEP_SIZE = 65536 / (speedDivisor * 2);
    }
}
