import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    static byte[] rawBytes;
    static short[] rawShorts;
    static byte[] scratchBytes;
    static int globalIndex;
    static byte globalMode;
    static int globalCount;
    static Graphics screenGraphics = null;
    static long startTime = 0L;
    static long lastTime = 0L;
    static long pauseTime = 0L;
    static long elapsedTime = 0L;
    private static Image backBuffer2;
    static Graphics backBuffer;
    static byte[] gfxData;
    static byte[][] animData, altEnable;
    static Animation[] sprites;
    static byte[] activeSlots;
    static int mapSize, mapExtra, mapColumns;
    /**
     * One int array per map slot with 7 ints per cell: x, y, flags, two packed byte quads, then
     * the right/up link word and the left/down link word.
     */
    static int[][] cellMaps;
    /**
     * One array per group with 5 ints per entry: pixel x, pixel y, three packed bytes, a zero, and
     * two packed 16-bit fields.
     */
    static int[][] cellOffsets;
    static short[][] cellData2, cellData3, cellData4, cellData5, cellData6,
                            cellData7, cellData8, cellData9, cellData10, cellData11;
    static final String[] resourcePaths;
    static int bonusIndex, animTick3, backgroundColor, elementCount;
    static short[][] frameSets;
    public static short[] spawnTable;
    static byte difficulty2, pendingAction, pendingSpawn;
    static boolean battleMode;
    static Animation font;
    static final Ship[] effects;
    static int[] drawCommands;
    static boolean[] activeFlags;
    static final int scaleFactor = 65536 / (((Game) null).unitScale * 2);

    /**
     * Executes the command list in drawCommands on the back buffer.
     */
    private static final void renderDrawCommands() {
        int[] gr;
        int col = animTick3;
        int i;
        // Reset the clip to the full 132x176 screen so that a clip left by earlier drawing cannot
        // hide commands.
        backBuffer.setClip(0, 0, 132, 176);
        i = 0;
        gr = drawCommands;

        // Each opcode is followed by a fixed number of operands: 5 takes 1, 0 takes 5, 4 takes 4,
        // 1 takes 6, 2 takes 4 and 3 takes 1. Every branch must skip exactly that many ints, or
        // every later command is read out of step.
        while (i < gr.length) {
            int j;
            if (gr[i] == 5) {
                backgroundColor = gr[i + 1];
                i += 2;
            } else{
                if (gr[i] == 0) {
                    backBuffer.setColor(gr[i + 1]);
                    invalidateRegion(gr[i + 2], gr[i + 3], gr[i + 4], gr[i + 5]);
                    backBuffer.fillRect(gr[i + 2], gr[i + 3], gr[i + 4], gr[i + 5]);
                    i += 6;
                }else{
                    // 4: vertical gradient between two colors
                    if (gr[i] == 4) {
                        int col1 = gr[i + 1];
                        int col2 = gr[i + 2];
                        for (j = 0; j < gr[i + 4]; j++) {
                            int col3 = 0;
                            for (int k = 0; k < 3; k++) {
                                // Each channel is blended linearly from col1 at the top row to
                                // col2 at the bottom. For example, col1 0xFF0000, col2 0x0000FF,
                                // height 4 and row 1 give red 0xFF0000*3/4>>16 = 191 and blue
                                // 255*1/4 = 63.
                                int val = ((col1 & 0xff << 8 * k) * (gr[i + 4] - j) + (col2 & 0xff << 8 * k) * j)
                                        / gr[i + 4] >> 8 * k;
                                if (val > 255) {
                                    val = 255;
                                }
                                col3 += (val & 0xff) << 8 * k;
                            }
                            backBuffer.setColor(col3);
                            invalidateRegion(0, gr[i + 3] + j, 132, gr[i + 3] + j);
                            backBuffer.drawLine(0, gr[i + 3] + j, 132, gr[i + 3] + j);
                        }
                        i += 5;
                    }else{
                        // 1: text
                        if (gr[i] == 1) {
                            font.currentPalette = gr[i + 2];
                            font.drawTextByIdAligned(backBuffer, gr[i + 1], gr[i + 3], gr[i + 4], gr[i + 6], gr[i + 5],
                                    false);
                            i += 7;
                        }else{
                            // 2: sprite frame
                            if (gr[i] == 2) {
                                int id = gr[i + 1];
                                int seq = gr[i + 2];
                                if (id < 0) {
                                    // A negative id takes the sprite id and a sequence block from
                                    // the current spawn table entry. Each block is 16 sequences
                                    // wide.
                                    id = frameSets[bonusIndex][pendingSpawn * 3];
                                    seq += frameSets[bonusIndex][pendingSpawn * 3 + 1] * 16;
                                }
                                if (sprites[id] != null) {
                                    if (id == 23) {
                                        sprites[id].currentPalette = col;
                                    }
                                    invalidateRegion(gr[i + 3] - 10, gr[i + 4] - 10, 20, 20);
                                    sprites[id].paintSequence(backBuffer, seq, 0, gr[i + 3], gr[i + 4], 0, 0, 0);
                                    // The first spawn entry gets sprite 20 drawn over it, using
                                    // the sequence one block further on.
                                    if (pendingSpawn == 0 && gr[i + 1] < 0 && sprites[20] != null) {
                                        invalidateRegion(gr[i + 3] - 10, gr[i + 4] - 10, 20, 20);
                                        sprites[20].paintSequence(backBuffer, seq + 16, 0, gr[i + 3], gr[i + 4], 0, 0,
                                                0);
                                    }
                                }
                                i += 5;
                            }else{
                                // 3: two rows of checkerboard
                                if (gr[i] == 3) {
                                    for (j = 0; j < 2; j++) {
                                        // The first row starts with 0xffffff and the second with
                                        // 0x000000, alternating every 8 pixels. The last cell
                                        // starts at 128 and is cut at 132 by the clip.
                                        boolean black = j == 0 ? true : false;
                                        for (int k = 0; k < 132; k += 8) {
                                            backBuffer.setColor(black ? 0xffffff : 0x000000);
                                            invalidateRegion(k, gr[i + 1] + j * 8, 8, 8);
                                            backBuffer.fillRect(k, gr[i + 1] + j * 8, 8, 8);
                                            black = black ? false : true;
                                        }
                                    }
                                    i += 2;
                                }else{
                                    // An unknown opcode is skipped as a single int.
                                    i++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Footer text 0 is drawn in palette 1. drawProgressBar draws the same text at the same
        // place, so both screens match.
        if (font != null) {
            font.currentPalette = 1;
            font.drawTextById(backBuffer, 0, 129, 150, 40);
        }
    }

    /**
     * progress is a width in pixels from 0 to 132. Anchor 20 is TOP|LEFT, so the image is drawn at
     * the top-left corner over the freshly filled bottom band.
     */
    public static final void drawProgressBar(int progress) {
        screenGraphics.setClip(0, 0, 132, 176);
        screenGraphics.setColor(backgroundColor);
        screenGraphics.fillRect(0, 136, 132, 40);
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        if (font != null) {
            font.currentPalette = 1;
            font.drawTextById(screenGraphics, 0, 129, 150, 40);
        }
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 152, 132, 4);
        screenGraphics.setColor(0xff0000);
        screenGraphics.fillRect(0, 152, progress, 4);
        screenGraphics.setColor(0xffffff);
    }

    /**
     * Parses level entry index from "/f" when difficulty2 is 0, otherwise from "/u". The entry is
     * a run of groups, and each group is a run of typed blocks of records.
     */
    private static final void loadLevelData(int index) {
        int i = 0;
        int d = 0;
        short[][][] data = new short[12][][];
        int rLegnth = 0;
        int[] dataLength = { -1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3 };

        short[] datum = new short[11];
        short[] datum2 = null;
        byte[] buf;
        int seek;

        try {
            if (difficulty2 == 0) {
                openResource("/f");
            } else {
                openResource("/u");
            }
            buf = readEntry(index);
            closeResource();
            seek = 0;
        } catch (Exception e) {
            // On a read failure the method returns before touching any field, so the previously
            // loaded level data stays in place.
            return;
        }
        int type = 0;
        do {
            if (seek >= buf.length)
                break;
            // The group's record total is a signed byte. A value above 127 reads as negative, and
            // the group then contributes no blocks.
            rLegnth = buf[seek++];

            // d adds up the records of each block until the group total is reached. The group
            // index i selects the target array for types 1 to 11.
            for (d = 0; d < rLegnth;) {
                type = buf[seek++] & 0xff; // max 11
                int n = buf[seek++] & 0xff;
                // fieldCount must not exceed 11, the size of datum.
                int fieldCount = buf[seek++] & 0xff;

                if (type == 0) {
                    if (cellMaps == null) {
                        cellMaps = new int[mapSize][];
                    }
                } else {
                    if (type == 1) {
                        if (cellOffsets == null) {
                            cellOffsets = new int[mapExtra][];
                        }
                        cellOffsets[i] = new int[n * 5];
                    } else {
                        if (data[type] == null) {
                            data[type] = new short[mapExtra][];
                        }
                        data[type][i] = new short[n * dataLength[type]];
                        datum2 = data[type][i];
                    }
                }
                for (int j = 0; j < n; j++) {
                    for (int k = 0; k < fieldCount; k++) {
                        // Each field is a little-endian 16-bit value. Fields beyond fieldCount
                        // keep the values of the previous record.
                        datum[k] = (short) ((buf[seek++] & 0xff) | ((buf[seek++] & 0xff) << 8));
                    }
                    if (type == 0) {
                        for (int s = 0; s < mapSize; s++) {
                            // The low 5 bits of a slot's entry choose which group fills that slot.
                            // One group can fill several slots, each shifted by its own tile
                            // origin.
                            if (((activeSlots[s] & 0x1f) == i)) {

                                if (cellMaps[s] == null) {
                                    cellMaps[s] = new int[n * 7];
                                }

                                // Only entries whose x is still 0 are written, so an entry already
                                // filled is not overwritten.
                                if (cellMaps[s][j * 7] == 0) {
                                    cellMaps[s][j * 7 + 0] = (int) (datum[0] + Game.tileXToPixel(s));
                                    cellMaps[s][j * 7 + 1] = (int) (datum[1] + Game.tileYToPixel(s));

                                    // Adding 128 and masking maps a signed field from -128..127
                                    // onto one byte from 0..255; for example, -1 becomes 127.
                                    cellMaps[s][j * 7 + 3] = (((datum[3] + 128) & 255) << 24)
                                            | ((datum[2] + 128) & 255) << 16 | ((datum[5] + 128) & 255) << 8
                                            | ((datum[4] + 128) & 255);
                                    cellMaps[s][j * 7 + 4] = (((datum[6] + 128) & 255) << 24)
                                            | ((datum[7] + 128) & 255) << 16 | ((datum[8] + 128) & 255) << 8
                                            | ((datum[9] + 128) & 255);
                                    cellMaps[s][j * 7 + 2] = datum[10] & 255;
                                    // Both link words start at -1, which means no neighbour in
                                    // either half.
                                    cellMaps[s][j * 7 + 5] = -1;
                                    cellMaps[s][j * 7 + 6] = -1;
                                }
                            }
                        }
                    } else if (type == 1) {
                        cellOffsets[i][j * 5 + 0] = (Game.tileXToPixel(datum[5]) + datum[0]);
                        cellOffsets[i][j * 5 + 1] = (Game.tileYToPixel(datum[5]) + datum[1]);
                        cellOffsets[i][j * 5 + 2] = datum[2] & 255 | datum[3] << 8 | datum[4] << 16;
                        cellOffsets[i][j * 5 + 3] = 0;
                        cellOffsets[i][j * 5 + 4] = datum[6] & 65535 | datum[7] << 16;
                    } else {
                        // Records of types 2 to 11 are stored with a stride of dataLength[type].
                        // Slots that no case writes stay 0.
                        datum2[j * dataLength[type] + 0] = datum[0];
                        datum2[j * dataLength[type] + 1] = datum[1];
                        switch (type) {
                            case 2:
                            case 3:
                            case 5:
                            case 9:
                            case 11:
                                for (int k = 2; k < fieldCount; k++) {
                                    datum2[j * dataLength[type] + k] = datum[k];
                                }
                                break;
                            case 4:
                                datum2[j * 5 + 2] = datum[2];
                                datum2[j * 5 + 3] = datum[3];
                                datum2[j * 5 + 4] = datum[4];
                                break;
                            case 6:
                                datum2[j * 3 + 2] = (short) (datum[2] & 255 | datum[3] << 8);
                                break;
                            case 7:
                                datum2[j * 6 + 2] = datum[2];
                                datum2[j * 6 + 3] = -1;
                                break;
                            case 8:
                                datum2[j * 6 + 2] = datum[2];
                                datum2[j * 6 + 3] = (short) (datum[3] | datum[4] << 8);
                                datum2[j * 6 + 4] = (short) (datum[5] & 255 | datum[6] << 8);
                                datum2[j * 6 + 5] = (short) (datum[7] | datum[8] << 8);
                                break;
                            case 10:
                                datum2[j * 4 + 2] = (short) (datum[2] | datum[3] << 8);
                                datum2[j * 4 + 3] = datum[4];
                                break;
                        }
                    }
                }
                d += n;
            }
            i++;
        } while (true);
        // Only complete arrays are published. A type that is absent from the entry leaves its
        // field null.
        cellData2 = data[2];
        cellData3 = data[3];
        cellData4 = data[4];
        cellData5 = data[5];
        cellData6 = data[6];
        cellData7 = data[7];
        cellData8 = data[8];
        cellData9 = data[9];
        cellData10 = data[10];
        cellData11 = data[11];
    }

    private static final void linkNeighbors() {
        short linkA, linkB, linkC, linkD;
        int i, n;
        for (i = 0; i < cellMaps.length; i++) {
            if (cellMaps[i] == null)
                continue;
            for (n = 0; n < cellMaps[i].length; n += 7) {
                linkA = findNearestNeighbor(i, n, 0);

                linkB = findNearestNeighbor(i, n, 1);

                // The right link goes in the high half and the up link in the low half. A half
                // below 0 means unlinked.
                cellMaps[i][n + 5] = (linkA & 65535) << 16 | linkB & 65535;
                linkC = findNearestNeighbor(i, n, 2);

                linkD = findNearestNeighbor(i, n, 3);

                cellMaps[i][n + 6] = (linkC & 65535) << 16 | linkD & 65535;
            }
        }
        // This pass must come after the first one. The first pass rewrites whole link words, which
        // would erase any cross-map link set earlier.
        for (i = 0; i < cellMaps.length; i++) {
            if (cellMaps[i] == null)
                continue;
            for (n = 0; n < cellMaps[i].length; n += 7) {
                linkObjectNeighbor(i, n);
            }
        }
    }

    /**
     * Finds the nearest cell of the same map that lies in the given direction.
     *
     * @param linkIndex 0 = link right 1 = link up 2 = link left 3 = link down
     * @return the packed cell and map index, or -1 if there is none
     */
    private static short findNearestNeighbor(int mapIndex, int cellIndex, int linkIndex) {
        // The flags hold two bits per direction. Bit 2*d asks for a link; bit 2*d+1 accepts an
        // incoming link from the opposite side.
        if ((cellMaps[mapIndex][cellIndex + 2] & 1 << (linkIndex * 2)) == 0) {
            return -1;
        }
        int mapX = cellMaps[mapIndex][cellIndex + 0];
        int mapY = cellMaps[mapIndex][cellIndex + 1];
        int dx, dy;
        int linkASquared;
        byte closestID = -1;
        // Starting distance, larger than any squared distance expected between cells.
        int linkA = 268435455;
        byte mapID2 = (byte) mapIndex;
        for (int n2 = 0; n2 < cellMaps[mapIndex].length; n2 += 7) {
            if (n2 == cellIndex) {
                continue;
            }
            switch (linkIndex) {
                case 0: // Right
                    // Only cells in the same row or column and on the requested side count. A cell
                    // at an equal coordinate qualifies too.
                    if (cellMaps[mapIndex][n2 + 1] == mapY && cellMaps[mapIndex][n2 + 0] >= mapX) {
                        break;
                    }
                    continue;
                case 1: // Up
                    if (cellMaps[mapIndex][n2 + 0] == mapX && cellMaps[mapIndex][n2 + 1] <= mapY) {
                        break;
                    }
                    continue;
                case 2: // Left
                    if (cellMaps[mapIndex][n2 + 1] == mapY && cellMaps[mapIndex][n2 + 0] <= mapX) {
                        break;
                    }
                    continue;
                case 3: // Down
                    if (cellMaps[mapIndex][n2 + 0] == mapX && cellMaps[mapIndex][n2 + 1] >= mapY) {
                        break;
                    }
                    continue;
            }

            linkASquared = (dx = cellMaps[mapIndex][n2 + 0] - mapX) * dx
                    + (dy = cellMaps[mapIndex][n2 + 1] - mapY) * dy;
            // Strictly smaller, so on a tie the earlier cell wins.
            if (linkASquared < linkA) {
                linkA = linkASquared;
                closestID = (byte) (n2 / 7);
            }
        }
        if (closestID == -1) {
            return -1;
        } else {
            // The low byte holds the cell number and the high byte the map index; for example,
            // cell 3 of map 5 gives 0x0503. A map index of 128 or more makes the value negative,
            // and it is then read as unlinked.
            return (short) (closestID & 255 | (mapID2 & 255) << 8);
        }
    }

    /**
     * Links the still unlinked directions of a cell to a matching cell of the adjacent map,
     * or clears the direction when there is none.
     */
    private static final void linkObjectNeighbor(int mapIndex, int cellIndex) {
        if (cellMaps[mapIndex] == null) {
            return;
        }
        // Maps form a row-major grid mapColumns wide, in the order right, up, left, down.
        int[] offsets = { 1, -mapColumns, -1, mapColumns };
        int d = 0;
        boolean linked = false;

        short thisTarget;
        for (d = 0; d < 4; d++) {
            if ((cellMaps[mapIndex][cellIndex + 2] & 1 << (2 * d)) != 0) {
                switch (d) {
                    case 0: // Right
                        thisTarget = (short) (cellMaps[mapIndex][cellIndex + 5] >> 16);
                        // A direction that the same map already linked is kept.
                        if (thisTarget >= 0) {
                            continue;
                        }
                        break;
                    case 1: // Up
                        thisTarget = (short) cellMaps[mapIndex][cellIndex + 5];
                        if (thisTarget >= 0) {
                            continue;
                        }
                        break;
                    case 2: // Left
                        thisTarget = (short) (cellMaps[mapIndex][cellIndex + 6] >> 16);
                        if (thisTarget >= 0) {
                            continue;
                        }
                        break;
                    case 3: // Down
                        thisTarget = (short) cellMaps[mapIndex][cellIndex + 6];
                        if (thisTarget >= 0) {
                            continue;
                        }
                        break;
                }
                int n2 = mapIndex + offsets[d];
                if (n2 >= 0 && n2 < mapSize) {
                    if (cellMaps[n2] != null) {
                        // Stops a right link on the last column and a left link on the first
                        // column from wrapping into the next or previous row.
                        if ((d != 0 || mapIndex % mapColumns != mapColumns - 1)
                                && (d != 2 || mapIndex % mapColumns != 0)) {
                            int mapX = cellMaps[mapIndex][cellIndex + 0];
                            int mapY = cellMaps[mapIndex][cellIndex + 1];
                            short c1 = (short) (cellIndex / 7 & 255 | (mapIndex & 255) << 8);
                            linked = false;
                            // The first matching cell in scan order is taken, not the nearest one.
                            // Its existing opposite link is overwritten.
                            for (int n1 = 0; !linked && n1 < cellMaps[n2].length; n1 += 7) {
                                switch (d) {
                                    case 0: // Right
                                        if (cellMaps[n2][n1 + 1] == mapY && cellMaps[n2][n1 + 0] >= mapX) {
                                            break;
                                        }
                                        continue;
                                    case 1: // Up
                                        if (cellMaps[n2][n1 + 0] == mapX && cellMaps[n2][n1 + 1] <= mapY) {
                                            break;
                                        }
                                        continue;
                                    case 2: // Left
                                        if (cellMaps[n2][n1 + 1] == mapY && cellMaps[n2][n1 + 0] <= mapX) {
                                            break;
                                        }
                                        continue;
                                    case 3: // Down
                                        if (cellMaps[n2][n1 + 0] == mapX && cellMaps[n2][n1 + 1] >= mapY) {
                                            break;
                                        }
                                        continue;
                                }
                                // d^2 gives the opposite direction, so the other cell must accept
                                // links from this side.
                                if ((cellMaps[n2][n1 + 2] & 2 << (2 * (d ^ 2))) == 0) {
                                    continue;
                                }
                                short c2 = (short) (n1 / 7 & 255 | (n2 & 255) << 8);
                                switch (d) {
                                    case 0:
                                        cellMaps[mapIndex][cellIndex + 5] = ((c2 << 16))
                                                | (cellMaps[mapIndex][cellIndex + 5] & 65535);
                                        cellMaps[n2][n1 + 6] = (((c1 << 16)))
                                                | (cellMaps[n2][n1 + 6] & 65535);
                                        break;
                                    case 1:
                                        cellMaps[mapIndex][cellIndex + 5] = cellMaps[mapIndex][cellIndex + 5] & ~65535
                                                | c2;
                                        cellMaps[n2][n1 + 6] = cellMaps[n2][n1 + 6] & ~65535
                                                | c1;
                                        break;
                                    case 2:
                                        cellMaps[mapIndex][cellIndex + 6] = ((c2 << 16))
                                                | (cellMaps[mapIndex][cellIndex + 6] & 65535);
                                        cellMaps[n2][n1 + 5] = (((c1 << 16)))
                                                | (cellMaps[n2][n1 + 5] & 65535);
                                        break;
                                    case 3:
                                        cellMaps[mapIndex][cellIndex + 6] = cellMaps[mapIndex][cellIndex + 6] & ~65535
                                                | c2;
                                        cellMaps[n2][n1 + 5] = cellMaps[n2][n1 + 5] & (cellMaps[n2][n1 + 5] & ~65535)
                                                | c1;
                                        break;
                                }
                                linked = true;
                            }
                            if (!linked) {
                                // Both bits of the direction are cleared, so later code treats it
                                // as closed.
                                cellMaps[mapIndex][cellIndex + 2] &= ~(3 << (2 * d));
                            }
                        } else {
                            cellMaps[mapIndex][cellIndex + 2] &= ~(3 << (2 * d));
                        }
                    } else {
                        cellMaps[mapIndex][cellIndex + 2] &= ~(3 << (2 * d));
                    }

                } else {
                    cellMaps[mapIndex][cellIndex + 2] &= ~(3 << (2 * d));
                }
            }
        }
    }

    /**
     * Chooses the next frame set and updates the active slot flags.
     */
    private static final void selectNextSet() {
        if (battleMode) {
            bonusIndex = 4;
        } else {
            boolean linked;
            int n2, n3;
            if (pendingSpawn == -1) {
                // Without a pending spawn entry, a set is picked at random from difficulty2
                // upwards.
                bonusIndex = randomRange(difficulty2, frameSets.length - 1);
            } else {
                n3 = bonusIndex;
                linked = false;
                // Some set must contain a matching entry, or this loop never ends.
                while (!linked) {
                    bonusIndex++;
                    // The walk only visits the first frameSets.length-1 sets, and it can come back
                    // to the set it started from.
                    bonusIndex %= frameSets.length - 1;
                    for (n2 = 0; n2 < frameSets[bonusIndex].length; n2 += 3) {
                        // A match needs the same sprite id and sequence block. Entry 0 may only
                        // match entry 0, and any other entry may only match an entry other than 0.
                        if ((frameSets[bonusIndex][n2 + 0] == frameSets[n3][pendingSpawn * 3 + 0])
                                && (frameSets[bonusIndex][n2 + 1] == frameSets[n3][pendingSpawn * 3 + 1])
                                && (!(pendingSpawn == 0) || n2 == 0) && !(pendingSpawn != 0 && n2 == 0)) {
                            linked = true;
                            pendingSpawn = (byte) (n2 / 3);
                            break;
                        }
                    }
                }
            }
        }

        elementCount = frameSets[bonusIndex].length / 3;
        spawnTable = frameSets[bonusIndex];

        int resType = 0;

        if (battleMode) {
            for (int i = 0; i < gfxData.length; i++) {
                // a -1 entry separates the resource types
                if (gfxData[i] == -1) {
                    resType++;
                    continue;
                }

                // n counts the entries, leaving out the separators. For example, {a, b, -1, c}
                // gives c index 2 and resource type 1.
                int n = i - resType;
                // This identity check works because both sides are the same interned literal. A
                // path built at runtime would never match.
                if (resourcePaths[resType] == "/k") {
                    activeFlags[n] = false;
                    for (int n2 = 0; n2 < elementCount * 3; n2 += 3) {
                        if (spawnTable[n2] == n) {
                            // A flag is true only when the slot is wanted and its sprite is not
                            // loaded yet.
                            activeFlags[n] = sprites[n] == null;
                            break;
                        }
                    }
                } else {
                    activeFlags[n] = altEnable[difficulty2][n] == 1 && sprites[n] == null;
                }
            }
        } else {
            for (int i = 0; i < gfxData.length; i++) {
                // a -1 entry separates the resource types
                if (gfxData[i] == -1) {
                    resType++;
                    continue;
                }

                int n = i - resType;

                if (resourcePaths[resType] == "/k") {
                    activeFlags[n] = false;
                    for (int n2 = 0; n2 < elementCount * 3; n2 += 3) {
                        if (spawnTable[n2] == n) {
                            activeFlags[n] = sprites[n] == null;
                            break;
                        }
                    }
                } else {
                    activeFlags[n] = animData[difficulty2][n] == 1
                            && sprites[n] == null;
                }
            }
        }
    }

    /**
     * Leaves battle mode if no action is set and marks every slot with a loaded sprite as active.
     */
    private static final void refreshSlotEnabled() {
        boolean isBattleMode = battleMode;
        int i = 0;
        // Effects are cleared only when battle mode ends because there is no pending action.
        if ((isBattleMode) && (pendingAction == -1)) {
            battleMode = false;

            for (i = 0; i < effects.length; i++) {
                effects[i] = null;
            }
        }
        for (i = 0; i < activeFlags.length; i++) {
            // Unlike selectNextSet, the flag here means the sprite is loaded.
            activeFlags[i] = sprites[i] != null;
        }
    }

    static {
        // Sprite ids 0 to 24; ids 20 and 23 have special handling in renderDrawCommands.
        sprites = new Animation[25];
        effects = new Ship[4];
        resourcePaths = new String[] { "/d", "/i", "/j", "/k", "/l", "/m", "/p" };
    }
}
