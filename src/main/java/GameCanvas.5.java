import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final int unitScale = (int)((long)65536 / (long)(baseScale * 2));

    static byte[] byteBuffer;
    static short[] shortBuffer;
    static byte[] extraBytes;
    static int bufByteCount;
    static byte bufMode;
    static int bufBitIndex;

    static Graphics screenGraphics = null;
    static long tick = 0L, lastTickTime = 0L, animStartTime = 0L, elapsedB = 0L;

    static int[][] grid;
    static int[][] cellGrid;
    static short[][] frameCoords;
    static short[][] frameSizes;
    static short[][] layer4Tiles;
    static short[][] layer5Tiles;
    static short[][] frameOffsets;
    static short[][] layer7Tiles;
    static short[][] entityLayer;
    static short[][] collisionLayer;
    static short[][] frameFlags;
    static short[][] flagLayer;

    static final String[] resourcePaths = {
        "/d", "/i", "/j", "/k", "/l", "/m", "/p"
    };

    static byte[] buf;
    static byte[][] bytesGrid;
    static boolean[] enabled;
    static byte[][] bytesGridB;

    static int currentLevel2;
    static short[][] frameSets;
    static int mapOffset;
    static int animTick;
    static int[] drawCommands;
    static Sprite[] sprites = new Sprite[25];
    static byte currentZone;
    static byte pendingAction;
    static byte pendingSpawn;
    static Sprite currentSprite;
    static boolean bonusReady;
    static final Actor[] orderEntities = new Actor[4];
    static int levelSlotCount;
    public static short[] currentLevelRow;
    static byte[] animSequence;
    static int gridW;
    static int mapCellCount;
    static int mapFlags;
    private static Image bufferImage;
    static Graphics tileGraphics;

    // draw command opcodes
    private static final int DRAW_RECT = 0;
    private static final int DRAW_SPRITE = 1;
    private static final int DRAW_PORTRAIT = 2;
    private static final int DRAW_CHECKER = 3;
    private static final int DRAW_GRADIENT = 4;
    private static final int DRAW_ANIM = 5;

    // field indices of a parsed level record
    private static final int X = 0;
    private static final int Y = 1;
    private static final int SPRITE = 2;
    private static final int C2 = 3;
    private static final int FLAGS = 4;

    // slots of a grid object (7 ints each)
    private static final int OBJ_X = 0;
    private static final int OBJ_Y = 1;
    private static final int CVM = 3;
    private static final int CVM_UPDATE_COUNTER = 4;
    private static final int OBJ_NEIGHBOURS0 = 5;
    private static final int OBJ_NEIGHBOURS1 = 6;

    // slots of a cell grid entry (5 ints each)
    private static final int AIM_X = 0;
    private static final int AIM_Y = 1;
    private static final int AIM_UPDATE_COUNTER = 3;
    
    private static void paintCommands() {
        // mapOffset becomes the paint mode of sprite 23 only.
        int color = mapOffset, cmdPc = 0;
        int[] cmds = drawCommands;
        tileGraphics.setClip(0, 0, 130, 130);
        // Each opcode consumes a fixed number of ints: ANIM 2, RECT 6, GRADIENT 5, SPRITE 7,
        // PORTRAIT 5, CHECKER 2. An unknown value consumes 1. A wrong length shifts every command
        // after it.
        while (cmdPc < cmds.length) {
            if (cmds[cmdPc] == DRAW_ANIM) { animTick = cmds[cmdPc + 1]; cmdPc += 2; }
            else if (cmds[cmdPc] == DRAW_RECT) {
                tileGraphics.setColor(cmds[cmdPc + 1]);
                markDirtyRegion(cmds[cmdPc + 2], cmds[cmdPc + 3], cmds[cmdPc + 4], cmds[cmdPc + 5]);
                tileGraphics.fillRect(cmds[cmdPc + 2], cmds[cmdPc + 3], cmds[cmdPc + 4], cmds[cmdPc + 5]);
                cmdPc += 6;
            } else if (cmds[cmdPc] == DRAW_GRADIENT) {
                int topColor = cmds[cmdPc + 1], bottomColor = cmds[cmdPc + 2], numRows = cmds[cmdPc + 4];
                for (int row = 0; row < numRows; row++) {
                    int rgb = 0;
                    for (int channel = 0; channel < 3; channel++) {
                        // Shift binds tighter than &, so this is topColor & (0xff << 8*channel):
                        // the channel is masked in place, not shifted down.
                        int topComp = topColor & 0xff << 8 * channel;
                        int botComp = bottomColor & 0xff << 8 * channel;
                        // Linear blend with the channel still shifted. Row 0 is exactly topColor
                        // and the last row stops one step short of bottomColor. With top 0, bottom
                        // 0x0000ff and 4 rows, blue runs 0, 63, 127, 191.
                        int rowComp = (topComp * (numRows - row) + botComp * row) / numRows;
                        int channelValue = rowComp >> 8 * channel;
                        if (channelValue > 0xff) channelValue = 0xff;
                        rgb += (channelValue & 0xff) << 8 * channel;
                    }
                    tileGraphics.setColor(rgb);
                    markDirtyRegion(0, cmds[cmdPc + 3] + row, 130, cmds[cmdPc + 3] + row);
                    tileGraphics.drawLine(0, cmds[cmdPc + 3] + row, 130, cmds[cmdPc + 3] + row);
                }
                cmdPc += 5;
            } else if (cmds[cmdPc] == DRAW_SPRITE) {
                currentSprite.paintMode = cmds[cmdPc + 2];
                currentSprite.drawItem(tileGraphics, cmds[cmdPc + 1], cmds[cmdPc + 3],
                        cmds[cmdPc + 4], cmds[cmdPc + 6], cmds[cmdPc + 5], false);
                cmdPc += 7;
            } else if (cmds[cmdPc] == DRAW_PORTRAIT) {
                int si = cmds[cmdPc + 1], fi = cmds[cmdPc + 2];
                // A negative sprite index takes the sprite from the active level row's
                // pendingSpawn slot. The frame moves by 16 per unit of that slot's second field,
                // so a value of 2 adds 32.
                if (si < 0) {
                    si = frameSets[currentLevel2][pendingSpawn * 3];
                    fi += frameSets[currentLevel2][pendingSpawn * 3 + 1] * 16;
                }
                // A missing sprite draws nothing, but the command is still consumed.
                if (sprites[si] != null) {
                    if (si == 23) sprites[si].paintMode = color;
                    markDirtyRegion(cmds[cmdPc + 3] - 10, cmds[cmdPc + 4] - 10, 20, 20);
                    sprites[si].drawFrame(tileGraphics, fi, 0, cmds[cmdPc + 3], cmds[cmdPc + 4], 0, 0, 0);
                    // Slot 0 taken from the level row also gets sprite 20 drawn over it, at frame
                    // fi + 16.
                    if (pendingSpawn == 0 && cmds[cmdPc + 1] < 0 && sprites[20] != null) {
                        markDirtyRegion(cmds[cmdPc + 3] - 10, cmds[cmdPc + 4] - 10, 20, 20);
                        sprites[20].drawFrame(tileGraphics, fi + 16, 0, cmds[cmdPc + 3], cmds[cmdPc + 4], 0, 0, 0);
                    }
                }
                cmdPc += 5;
            } else if (cmds[cmdPc] == DRAW_CHECKER) { // white <-> black checker
                // Two rows of 8-pixel squares. Row 1 starts black, so the colours alternate
                // vertically. The 17th square, at x 128, is clipped to 2 pixels.
                for (int row = 0; row < 2; row++) {
                    boolean white = (row == 0);
                    for (int x = 0; x < 130; x += 8) {
                        tileGraphics.setColor(white ? 0x00ffffff : 0x00000000);
                        markDirtyRegion(x, cmds[cmdPc + 1] + row * 8, 8, 8);
                        tileGraphics.fillRect(x, cmds[cmdPc + 1] + row * 8, 8, 8);
                        white = !white;
                    }
                }
                cmdPc += 2;
            } else cmdPc++;
        }
        // The box is drawn last so it sits above all commands.
        if (currentSprite != null) {
            currentSprite.paintMode = 1;
            currentSprite.drawBox(tileGraphics, 0, 127, 121, 40);
        }
    }

    public static final void drawHud(int barWidth) {
        screenGraphics.setClip(0, 0, 130, 130);
        // animTick, set by the ANIM opcode, serves as the colour of the bottom band.
        screenGraphics.setColor(animTick);
        screenGraphics.fillRect(0, 90, 130, 40);
        // 20 is Graphics.TOP | Graphics.LEFT.
        screenGraphics.drawImage(bufferImage, 0, 0, 20);
        if (currentSprite != null) {
            currentSprite.paintMode = 1;
            currentSprite.drawBox(screenGraphics, 0, 127, 121, 40);
        }
        screenGraphics.setColor(0x00000000);
        // A black track, then a red fill of barWidth. Widths past 130 are clipped.
        screenGraphics.fillRect(0, 123, 130, 4);
        screenGraphics.setColor(0x00ff0000);
        screenGraphics.fillRect(0, 123, barWidth, 4);
        // This leaves white set for whatever draws next.
        screenGraphics.setColor(0x00ffffff);
    }

    // Reads the level entry and splits its record blocks into the layer tables.
    private static final void loadLevel(int levelIdx) {
        // Indexed by record type. Types 0 and 1 go to grid and cellGrid instead, so their sizes
        // entries of -1 are never used.
        short[][][] parsed = new short[12][][];
        // Shorts stored per row for each record type.
        int[] sizes = { -1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3 };
        // A record with more than 11 fields would overrun entry.
        short[] entry = new short[11];
        short[] rowData = null;
        byte[] compressed;
        int pos, fileIndex;
        try {
            if (currentZone == 0) openResource("/f"); else openResource("/u");
            compressed = readEntry(levelIdx);
            closeResource();
            pos = 0;
            fileIndex = 0;
        } catch (Exception e) {
            return;
        }
        // Each outer pass is one block. fileIndex counts blocks and selects the slot in every
        // table.
        while (pos < compressed.length) {
            // This is read as a signed byte, so a block holds at most 127 rows.
            int rowTotal = compressed[pos++];
            int rowCount;
            for (int rowsRead = 0; rowsRead < rowTotal; rowsRead += rowCount) {
                int type = compressed[pos++] & 0xff;
                rowCount = compressed[pos++] & 0xff;
                int fieldCount = compressed[pos++] & 0xff;
                if (type == 0) {
                    // grid is only allocated when null, so a second load writes into the existing
                    // arrays.
                    if (grid == null) grid = new int[mapCellCount][];
                } else if (type == 1) {
                    if (cellGrid == null) cellGrid = new int[mapFlags][];
                    cellGrid[fileIndex] = new int[rowCount * 5];
                } else {
                    if (parsed[type] == null) parsed[type] = new short[mapFlags][];
                    parsed[type][fileIndex] = new short[rowCount * sizes[type]];
                    rowData = parsed[type][fileIndex];
                }
                for (int row = 0; row < rowCount; row++) {
                    for (int field = 0; field < fieldCount; field++)
                        entry[field] = (short)((compressed[pos++] & 0xff) | ((compressed[pos++] & 0xff) << 8));
                    if (type == 0) {
                        for (int cell = 0; cell < mapCellCount; cell++) {
                            // Type-0 rows are copied into every map cell whose animSequence low 5
                            // bits equal the block index.
                            if ((animSequence[cell] & 0x1F) == fileIndex) {
                                if (grid[cell] == null) grid[cell] = new int[rowCount * 7];
                                // A slot whose X is already non-zero is kept as it is.
                                if (grid[cell][row * 7] != 0) continue;
                                grid[cell][row * 7 + OBJ_X] = entry[X] + tileToPixelX(cell);
                                grid[cell][row * 7 + OBJ_Y] = entry[Y] + tileToPixelY(cell);
                                // Each field is offset by 128 into one byte, so -1 becomes 0x7F.
                                // Byte order from the top is entry 3, 2, 5, 4.
                                grid[cell][row * 7 + CVM] = ((entry[3]+128)&0xff)<<24 | ((entry[2]+128)&0xff)<<16
                                                           | ((entry[5]+128)&0xff)<<8 |  (entry[4]+128)&0xff;
                                grid[cell][row * 7 + CVM_UPDATE_COUNTER] = ((entry[6]+128)&0xff)<<24 | ((entry[7]+128)&0xff)<<16
                                                      | ((entry[8]+128)&0xff)<<8 |  (entry[9]+128)&0xff;
                                // Slot 2 holds edge bits, two per direction: bit 2d means the edge
                                // exists, bit 2d+1 means it accepts a link.
                                grid[cell][row * 7 + 2] = entry[10] & 0xff;
                                // -1 sets both 16-bit halves to -1, meaning unlinked.
                                grid[cell][row * 7 + OBJ_NEIGHBOURS0] = -1;
                                grid[cell][row * 7 + OBJ_NEIGHBOURS1] = -1;
                            }
                        }
                    } else if (type == 1) {
                        // entry[5] is a cell index used only for the pixel offset.
                        cellGrid[fileIndex][row * 5 + AIM_X] = entry[X] + tileToPixelX(entry[5]);
                        cellGrid[fileIndex][row * 5 + AIM_Y] = entry[Y] + tileToPixelY(entry[5]);
                        cellGrid[fileIndex][row * 5 + 2] = entry[SPRITE] & 0xff
                                | (entry[C2] << 8) | (entry[FLAGS] << 16);
                        cellGrid[fileIndex][row * 5 + AIM_UPDATE_COUNTER] = 0;
                        // The low half is entry 6 unsigned. Entry 7 fills the upper 16 bits.
                        cellGrid[fileIndex][row * 5 + 4] = (entry[6] & 0xffff) | (entry[7] << 16);
                    } else {
                        rowData[row * sizes[type] + X] = entry[X];
                        rowData[row * sizes[type] + Y] = entry[Y];
                        switch (type) {
                            case 2: case 3: case 5: case 9: case 11:
                                // fieldCount must not exceed sizes[type], or the copy runs into
                                // the next row.
                                for (short f = 2; f < fieldCount; f++)
                                    rowData[row * sizes[type] + f] = entry[f]; break;
                            case 4:
                                rowData[row * 5 + 2] = entry[2];
                                rowData[row * 5 + 3] = entry[3];
                                rowData[row * 5 + 4] = entry[4]; break;
                            case 6:
                                rowData[row * 3 + 2] = (short)((entry[2] & 0xff) | (entry[3] << 8)); break;
                            case 7:
                                rowData[row * 6 + 2] = entry[2];
                                // Slot 3 starts at -1.
                                rowData[row * 6 + 3] = -1; break;
                            case 8:
                                rowData[row*6+2] = entry[2];
                                rowData[row*6+3] = (short)(entry[3]|(entry[4]<<8));
                                rowData[row*6+4] = (short)((entry[5]&0xff)|(entry[6]<<8));
                                rowData[row*6+5] = (short)(entry[7]|(entry[8]<<8)); break;
                            case 10:
                                rowData[row*4+2] = (short)(entry[2]|(entry[3]<<8));
                                rowData[row*4+3] = entry[4]; break;
                        }
                    }
                }
            }
            fileIndex++;
        }
        // Types absent from the entry leave their table null.
        frameCoords = parsed[2];  frameSizes   = parsed[3];  layer4Tiles = parsed[4];
        layer5Tiles = parsed[5];  frameOffsets  = parsed[6];  layer7Tiles = parsed[7];
        entityLayer = parsed[8];  collisionLayer = parsed[9]; frameFlags = parsed[10]; flagLayer = parsed[11];
    }

    private static final void linkSpriteNeighbors() {
        int bo = 0;
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] == null) continue;
            for (int j = 0; j < grid[i].length; j += 7) {
                short first = 0;
                int direction = 0;
                // The first pass links objects within the same cell. linkNeighbor then only fills
                // edges still negative, so this pass has to run first.
                first = findNearestNeighbor(i, j, direction);
                direction = 1;
                short second = findNearestNeighbor(i, j, direction);
                grid[i][j + OBJ_NEIGHBOURS0] = (first & 0xffff) << 16
                                                  | (second & 0xffff);
                direction = 2;
                first = findNearestNeighbor(i, j, direction);
                direction = 3;
                second = findNearestNeighbor(i, j, direction);
                grid[i][j + OBJ_NEIGHBOURS1] = (first & 0xffff) << 16
                                                  | (second & 0xffff);
            }
        }
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] == null) continue;
            for (int j = 0; j < grid[i].length; j += 7) {
                linkNeighbor(i, j);
            }
        }
    }

    // Nearest object of the same cell in the given direction, packed as (cell << 8 | object index), or -1.
    private static short findNearestNeighbor(int selectedObject, int selectedOffset, int direction) {
        // Bit 2*direction of slot 2 marks that the edge exists. Without it there is nothing to
        // search.
        if ((grid[selectedObject][selectedOffset + 2] & 1 << (direction * 2)) == 0) { return -1; }

        int x1 = grid[selectedObject][selectedOffset + OBJ_X];
        int y1 = grid[selectedObject][selectedOffset + OBJ_Y];
        int x2 = 0, y2 = 0;

        int closestDistance = 0x0FFFFFFF;
        int thisDistance = 0;

        int cell = selectedObject;
        byte obj = -1;
        byte localborder = -1;

        for (int bo = 0; bo < grid[cell].length; bo += 7) {
            if (bo == selectedOffset) {
                continue;
            } //self
            
            int i = bo;

            // Direction 0 looks right, 1 up, 2 left and 3 down. Candidates must share the row or
            // column and lie on that side, and an equal position also qualifies.
            switch (direction) {
                case 0: if ((grid[cell][i+1] != y1) || (grid[cell][i] < x1)) continue; break;
                case 1: if ((grid[cell][i] != x1) || (grid[cell][i+1] > y1)) continue; break;
                case 2: if ((grid[cell][i+1] != y1) || (grid[cell][i] > x1)) continue; break;
                case 3: if ((grid[cell][i] != x1) || (grid[cell][i+1] < y1)) continue; break;
            }

            x2 = grid[cell][i] - x1;
            y2 = grid[cell][i+1] - y1;
            x2 *= x2;
            y2 *= y2;
            thisDistance = x2 + y2;
            // Squared distance is enough for ordering. On a tie, the earlier object is kept.
            if (thisDistance < closestDistance) {
                closestDistance = thisDistance;
                obj = (byte) (bo / 7);
                localborder = (byte) cell;
            }
        }
        if (obj == -1) { return -1; }
        // The object index goes in the low byte and the cell in the high byte. Only the low 8 bits
        // of each are kept.
        return (short) ((obj & 0xff) | ((localborder & 0xff) << 8));
    }

    // Links the object to a matching object in the neighbouring cell, or removes edges that have none.
    private static final void linkNeighbor(int cell, int sb) {
        if (grid[cell] == null) return;
        boolean bool;
        int x, y;
        // Cell offsets for right, up, left and down in a row-major map gridW cells wide.
        int[] edges = {1, -gridW, -1, gridW};
        for (int edge = 0; edge < 4; edge++) {
            if ((grid[cell][sb+2] & (1 << (edge * 2))) == 0) continue;
            switch (edge) {
                // A non-negative half means that edge is already linked.
                case 0: if ((short) (grid[cell][sb+OBJ_NEIGHBOURS0] >> 16) >= 0) continue; break; //already linked
                case 1: if ((short) grid[cell][sb+OBJ_NEIGHBOURS0] >= 0) continue; break;
                case 2: if ((short) (grid[cell][sb+OBJ_NEIGHBOURS1] >> 16) >= 0) continue; break;
                case 3: if ((short) grid[cell][sb+OBJ_NEIGHBOURS1] >= 0) continue; break;
            }
            int b = cell + edges[edge];
            if ((b < 0) || (b >= mapCellCount) || (grid[b] == null)) {
                // This clears both bits of the edge, existence and accept, so later passes skip
                // it.
                grid[cell][sb+2] &= ~(3 << (2 * edge)); //remove the edge
                continue;
            }
            //the neighbouring cell would wrap into another row of the map
            if (((edge == 0) && ((cell % gridW) == (gridW - 1)))
                || ((edge == 2) && ((cell % gridW) == 0))) {
                grid[cell][sb+2] &= ~(3 << (2 * edge)); //remove the edge
                continue;
            }
            x = grid[cell][sb+OBJ_X];
            y = grid[cell][sb+OBJ_Y];
            bool = false;
            int localborder = (sb / 7 & 0xff) | ((cell & 0xff) << 8);
            // The first matching object in the neighbouring cell is taken, not the nearest.
            for (int i = 0; (!bool) && (i < grid[b].length); i += 7) { //find a link to this obj
                switch (edge) {
                    case 0: if ((grid[b][i+1] != y) || (grid[b][i] < x)) continue; break;
                    case 1: if ((grid[b][i] != x) || (grid[b][i+1] > y)) continue; break;
                    case 2: if ((grid[b][i+1] != y) || (grid[b][i] > x)) continue; break;
                    case 3: if ((grid[b][i] != x) || (grid[b][i+1] < y)) continue; break;
                }

                // The neighbour must accept links from the opposite side. edge ^ 2 maps 0 and 2 to
                // each other, and 1 and 3 to each other.
                if ((grid[b][i+2] & (2 << (2 * (edge ^ 2)))) != 0) {
                    int localborder2 = (i / 7 & 0xff) | ((b & 0xff) << 8);

                    switch (edge) {
                        // The link is written both ways: this object's edge and the neighbour's
                        // opposite edge.
                        case 0: grid[cell][sb+OBJ_NEIGHBOURS0] = (localborder2 << 16)
                                                                    | (grid[cell][sb+OBJ_NEIGHBOURS0] & 0xffff);
                                grid[b][i+OBJ_NEIGHBOURS1] = (localborder << 16)
                                                                    | (grid[b][i+OBJ_NEIGHBOURS1] & 0xffff);
                                                            break;
                                                    
                        case 1: grid[cell][sb+OBJ_NEIGHBOURS0] = (grid[cell][sb+OBJ_NEIGHBOURS0] & 0xffff0000)
                                                                    | localborder2;
                                grid[b][i+OBJ_NEIGHBOURS1] = (grid[b][i+OBJ_NEIGHBOURS1] & 0xffff0000)
                                                                    | localborder;
                                                            break;
        
                        case 2: grid[cell][sb+OBJ_NEIGHBOURS1] = (localborder2 << 16)
                                                                    | (grid[cell][sb+OBJ_NEIGHBOURS1] & 0xffff);
                                grid[b][i+OBJ_NEIGHBOURS0] = (localborder << 16)
                                                                    | (grid[b][i+OBJ_NEIGHBOURS0] & 0xffff);
                                                            break;
                                                    
                        case 3: grid[cell][sb+OBJ_NEIGHBOURS1] = (grid[cell][sb+OBJ_NEIGHBOURS1] & 0xffff0000)
                                                                    | localborder2;
                                grid[b][i+OBJ_NEIGHBOURS0] = (grid[b][i+OBJ_NEIGHBOURS0] & 0xffff0000)
                                                                    | localborder;
                                                            break;
                    }

                    bool = true;
                }
            }
            if (!bool) {
                grid[cell][sb+2] &= ~(3 << (2 * edge)); //remove the edge
            }
        }
    }

    private static final void updateActiveLevel() {
        if (bonusReady) {
            // Bonus always forces level row 4.
            currentLevel2 = 4;
        } else {
            if (pendingSpawn == -1) {
                currentLevel2 = randomRange(currentZone, frameSets.length-1);
            } else {
                int oh = currentLevel2;
                boolean bool = false;
                while (!bool) {
                    currentLevel2++;
                    // The modulus keeps the scan in rows 0..length-2, so the last row is never
                    // chosen here.
                    currentLevel2 %= (frameSets.length-1); //ignore last array
                    for (int i = 0; i < frameSets[currentLevel2].length; i += 3) {
                        // A slot matches when its sprite and frame pair equals the pending slot's.
                        // Slot 0 only matches slot 0, and other slots only match other slots. The
                        // scan reaches row oh again at worst, which matches itself, as long as oh
                        // is below the last row.
                        if ((frameSets[currentLevel2][i] == frameSets[oh][pendingSpawn*3])
                        && (frameSets[currentLevel2][i+1] == frameSets[oh][pendingSpawn*3+1])
                        && ((pendingSpawn != 0) || (i == 0))
                        && ((pendingSpawn == 0) || (i != 0))) {
                            bool = true; pendingSpawn = (byte) (i / 3); break;
                        }
                    }
                }
            }
        }
        // Each slot is three shorts, starting with the sprite index and frame.
        levelSlotCount = frameSets[currentLevel2].length / 3;
        currentLevelRow = frameSets[currentLevel2];

        // Each -1 in buf starts the next group, so files picks the resourcePaths entry and number
        // is the index with separators dropped. For buf {5, -1, 7} at i = 2, files is 1 and number
        // is 1.
        int files = 0;
        if (bonusReady) {
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == -1) { files++; continue; }
                int number = i - files;

                // This compares string identity. It holds because both sides are the same interned
                // literal.
                if (resourcePaths[files] == "/k") {
                    enabled[number] = false;
                    // "/k" resources are enabled only when the active row references them and they
                    // are not yet loaded.
                    for (int j = 0; j < (levelSlotCount * 3); j += 3) {
                        if (currentLevelRow[j] == number) {
                            enabled[number] = (sprites[number] == null);
                            break;
                        }
                    }
                    continue;
                }

                // Other resources follow the zone table: a value of 1 and not yet loaded.
                enabled[number]
                    = (bytesGridB[currentZone][number] == 1) && (sprites[number] == null);
            }
        } else {
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == -1) { files++; continue; }
                int number = i - files;

                if (resourcePaths[files] == "/k") {
                    enabled[number] = false;
                    for (int j = 0; j < (levelSlotCount * 3); j += 3) {
                        if (currentLevelRow[j] == number) {
                            enabled[number] = (sprites[number] == null);
                            break;
                        }
                    }
                    continue;
                }

                enabled[number]
                    = (bytesGrid[currentZone][number] == 1) && (sprites[number] == null);
            }
        }
    }


    private static final void resetSelectionState() {
        int files = 0;
        // Bonus state and the order list clear only when no action is pending.
        if (bonusReady && (pendingAction == -1)) {
            bonusReady = false;
            for (int i = 0; i < orderEntities.length; i++) {
                orderEntities[i] = null;
            }
        }

        // After a reset, exactly the loaded sprites are enabled.
        for (int i = 0; i < enabled.length; i++) {
            enabled[i] = (sprites[i] != null);
        }
    }
}
