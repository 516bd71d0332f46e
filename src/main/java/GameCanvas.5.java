/*
 * Turns packed level and screen data into runtime tables and draws the loading screen.
 * loadLevelData reads one entry from a resource stream. It fills cellMaps with per-cell objects,
 * and cellLinks and ten other tables with per-block rows. linkNeighbors then connects each
 * cellMaps object to objects in the same row or column, first inside its cell and then across
 * adjacent cells, and clears edges that have no partner. selectNextSet picks a frameSets row and
 * marks in activeFlags the sprites it still needs, and refreshSlotEnabled later resets those
 * flags. renderDrawCommands replays an int command list onto the 130 by 130 back buffer, and
 * drawProgressBar puts backBufferImage on gfx with a progress strip; all state is static, so
 * mapBlocks and the map size fields must be set before loading, and loading must come before
 * linking.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * 65536 is divided by twice speedDivisor with integer truncation; a speedDivisor of 3 gives
     * 65536 / 6 = 10922.
     */
    static final int STEP_SIZE = 65536 / (speedDivisor * 2);

    static byte[] tileData2;
    static short[] shortBuffer;
    static byte[] tierThresholds;
    static int returnState;
    static byte screenState;
    static int stateStep;

    static Graphics gfx = null;
    static long frameCounter = 0L, lastFrameTime = 0L, gameClock = 0L, totalTime = 0L;

    /**
     * One int array per map cell, null for cells without objects, with 7 ints per object: pixel x
     * and y, edge flags in slot 2, two words of four byte fields each, and two neighbour words.
     * Each neighbour word packs two 16-bit ids, with the right or left link in the high half and
     * the up or down link in the low half. A half of -1 means no link.
     */
    static int[][] cellMaps;
    /**
     * One int array per block, with 5 ints per row: pixel x and y, a packed word of three fields,
     * a counter reset to 0 on load, and a word holding field 6 in its low half and field 7 in its
     * high half.
     */
    static int[][] cellLinks;
    static short[][] entryPoints;
    static short[][] pathEdges;
    static short[][] spawnPoints;
    static short[][] spawnTypes;
    static short[][] parkedVehicles;
    static short[][] triggerActions;
    static short[][] doorPoints;
    static short[][] soldierSpawnPoints;
    static short[][] itemPoints;
    static short[][] shortTables;

    /**
     * selectNextSet indexes this by group number and compares entries with == against "/k"; that
     * test holds because Java interns equal string literals.
     */
    static final String[] resourcePaths = {
        "/d", "/i", "/j", "/k", "/l", "/m", "/p"
    };

    static byte[] gfxData;
    static byte[][] animData;
    static boolean[] activeFlags;
    static byte[][] altEnable;

    static int bonusIndex;
    /**
     * Rows of triples whose first value is a sprite id and whose second is a frame group, added as
     * 16 frames per group when DRAW_SPRITE reads a slot; bonusIndex selects the row.
     */
    static short[][] frameSets;
    static int loadingScreenIndex;
    static int backgroundColor;
    /**
     * Flat stream of opcodes, each followed by its operands, consumed from index 0 to the end by
     * renderDrawCommands.
     */
    static int[] drawCommands;
    static Sprite[] sprites = new Sprite[25];
    static byte currentChapter;
    static byte pendingAction;
    /**
     * Slot in the current frameSets row, or -1 for none; selectNextSet updates it, and DRAW_SPRITE
     * reads it for a negative sprite id.
     */
    static byte pendingSpawn;
    static Sprite font;
    static boolean raceMode;
    static final Actor[] racers = new Actor[4];
    static int elementCount;
    public static short[] spawnTable;
    /**
     * One byte per map cell; only its low 5 bits are used, as the index of the block whose type-0
     * rows fill the cell.
     */
    static byte[] mapBlocks;
    /**
     * Row width of the map in cells: cell i lies in column i % mapColumns, and mapSize is the
     * total cell count.
     */
    static int mapColumns;
    static int mapSize;
    static int blockTypeCount;
    private static Image backBufferImage;
    static Graphics backBuffer;

    // draw command opcodes
    private static final int DRAW_RECT = 0;
    private static final int DRAW_TEXT = 1;
    private static final int DRAW_SPRITE = 2;
    private static final int DRAW_CHECKER = 3;
    private static final int DRAW_GRADIENT = 4;
    private static final int SET_BACKGROUND = 5;

    // field indices of a parsed level record
    private static final int X = 0;
    private static final int Y = 1;
    private static final int SPRITE = 2;
    private static final int C2 = 3;
    private static final int FLAGS = 4;

    // slots of a cellMaps object (7 ints each)
    private static final int OBJ_X = 0;
    private static final int OBJ_Y = 1;
    /**
     * Both words store four fields as (value + 128) & 0xff bytes, so a field of -3 is stored as
     * 125.
     */
    private static final int OBJ_BYTES0 = 3;
    private static final int OBJ_BYTES1 = 4;
    private static final int OBJ_NEIGHBOURS0 = 5;
    private static final int OBJ_NEIGHBOURS1 = 6;

    // slots of a cellLinks entry (5 ints each)
    private static final int AIM_X = 0;
    private static final int AIM_Y = 1;
    private static final int AIM_UPDATE_COUNTER = 3;
    
    /**
     * Runs over every command, calling invalidateRegion before each draw, and afterwards draws the
     * font box at the bottom if a font is loaded.
     */
    private static void renderDrawCommands() {
        // loadingScreenIndex becomes the paint mode of sprite 23 only.
        int color = loadingScreenIndex, cmdPc = 0;
        int[] cmds = drawCommands;
        backBuffer.setClip(0, 0, 130, 130);
        // Each opcode consumes a fixed number of ints: SET_BACKGROUND 2, RECT 6, GRADIENT 5,
        // TEXT 7, SPRITE 5, CHECKER 2. An unknown value consumes 1. A wrong length shifts every
        // command after it.
        while (cmdPc < cmds.length) {
            if (cmds[cmdPc] == SET_BACKGROUND) { backgroundColor = cmds[cmdPc + 1]; cmdPc += 2; }
            else if (cmds[cmdPc] == DRAW_RECT) {
                backBuffer.setColor(cmds[cmdPc + 1]);
                invalidateRegion(cmds[cmdPc + 2], cmds[cmdPc + 3], cmds[cmdPc + 4], cmds[cmdPc + 5]);
                backBuffer.fillRect(cmds[cmdPc + 2], cmds[cmdPc + 3], cmds[cmdPc + 4], cmds[cmdPc + 5]);
                cmdPc += 6;
            } else if (cmds[cmdPc] == DRAW_GRADIENT) {
                // Operands are top colour, bottom colour, start y and row count; each row blends
                // the two colours per channel and draws a full-width line, so a row count of 0
                // draws nothing.
                int topColor = cmds[cmdPc + 1], bottomColor = cmds[cmdPc + 2], numRows = cmds[cmdPc + 4];
                for (int row = 0; row < numRows; row++) {
                    int rgb = 0;
                    for (int channel = 0; channel < 3; channel++) {
                        // << binds tighter than &, so each mask keeps one channel in place, and
                        // the shift after the blend moves it back down. Top 0xff0000, bottom 0, 4
                        // rows, row 1, red channel: 0xff0000 * 3 / 4 = 0xbf4000, which shifted
                        // down 16 gives 0xbf.
                        int topComp = topColor & 0xff << 8 * channel;
                        int botComp = bottomColor & 0xff << 8 * channel;
                        int rowComp = (topComp * (numRows - row) + botComp * row) / numRows;
                        int channelValue = rowComp >> 8 * channel;
                        if (channelValue > 0xff) channelValue = 0xff;
                        rgb += (channelValue & 0xff) << 8 * channel;
                    }
                    backBuffer.setColor(rgb);
                    invalidateRegion(0, cmds[cmdPc + 3] + row, 130, cmds[cmdPc + 3] + row);
                    backBuffer.drawLine(0, cmds[cmdPc + 3] + row, 130, cmds[cmdPc + 3] + row);
                }
                cmdPc += 5;
            } else if (cmds[cmdPc] == DRAW_TEXT) {
                // Operands are item, paint mode, then four values for drawItem, with field 6
                // passed before field 5.
                font.paintMode = cmds[cmdPc + 2];
                font.drawItem(backBuffer, cmds[cmdPc + 1], cmds[cmdPc + 3],
                        cmds[cmdPc + 4], cmds[cmdPc + 6], cmds[cmdPc + 5], false);
                cmdPc += 7;
            } else if (cmds[cmdPc] == DRAW_SPRITE) {
                // Operands are sprite id, frame, x and y; the invalidated 20 by 20 square spans 10
                // pixels on each side of that point.
                int spriteId = cmds[cmdPc + 1], frame = cmds[cmdPc + 2];
                if (spriteId < 0) {
                    // A negative sprite id takes the sprite from slot pendingSpawn of the selected
                    // row and adds 16 frames per group; slot (7, 2) with frame 1 draws sprite 7 at
                    // frame 33.
                    spriteId = frameSets[bonusIndex][pendingSpawn * 3];
                    frame += frameSets[bonusIndex][pendingSpawn * 3 + 1] * 16;
                }
                if (sprites[spriteId] != null) {
                    if (spriteId == 23) sprites[spriteId].paintMode = color;
                    invalidateRegion(cmds[cmdPc + 3] - 10, cmds[cmdPc + 4] - 10, 20, 20);
                    sprites[spriteId].drawFrame(backBuffer, frame, 0, cmds[cmdPc + 3], cmds[cmdPc + 4], 0, 0, 0);
                    // Slot 0 taken from the level row also gets sprite 20 drawn over it, at frame
                    // frame + 16.
                    if (pendingSpawn == 0 && cmds[cmdPc + 1] < 0 && sprites[20] != null) {
                        invalidateRegion(cmds[cmdPc + 3] - 10, cmds[cmdPc + 4] - 10, 20, 20);
                        sprites[20].drawFrame(backBuffer, frame + 16, 0, cmds[cmdPc + 3], cmds[cmdPc + 4], 0, 0, 0);
                    }
                }
                cmdPc += 5;
            } else if (cmds[cmdPc] == DRAW_CHECKER) { // white <-> black checker
                // The operand is the top y. Two 8-pixel rows of 17 squares each are drawn, x
                // running 0 to 128 with the last square clipped at 130; the second row starts
                // black, so colours alternate both ways.
                for (int row = 0; row < 2; row++) {
                    boolean white = (row == 0);
                    for (int x = 0; x < 130; x += 8) {
                        backBuffer.setColor(white ? 0x00ffffff : 0x00000000);
                        invalidateRegion(x, cmds[cmdPc + 1] + row * 8, 8, 8);
                        backBuffer.fillRect(x, cmds[cmdPc + 1] + row * 8, 8, 8);
                        white = !white;
                    }
                }
                cmdPc += 2;
            } else cmdPc++;
        }
        if (font != null) {
            font.paintMode = 1;
            font.drawBox(backBuffer, 0, 127, 121, 40);
        }
    }

    /**
     * Draws straight to gfx, not the back buffer. It fills the band below y 90, copies
     * backBufferImage at the origin and redraws the font box. It then draws a 4-pixel strip at y
     * 123, black across the full width and red for the first barWidth pixels; widths past 130 are
     * clipped, and the colour is left set to white.
     */
    public static final void drawProgressBar(int barWidth) {
        gfx.setClip(0, 0, 130, 130);
        // backgroundColor, set by the SET_BACKGROUND opcode, serves as the colour of the bottom
        // band.
        gfx.setColor(backgroundColor);
        gfx.fillRect(0, 90, 130, 40);
        gfx.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (font != null) {
            font.paintMode = 1;
            font.drawBox(gfx, 0, 127, 121, 40);
        }
        gfx.setColor(0x00000000);
        gfx.fillRect(0, 123, 130, 4);
        gfx.setColor(0x00ff0000);
        gfx.fillRect(0, 123, barWidth, 4);
        gfx.setColor(0x00ffffff);
    }

    // Reads the level entry and splits its record blocks into the layer tables.
    private static final void loadLevelData(int levelIdx) {
        // Indexed by record type. Types 0 and 1 go to cellMaps and cellLinks instead, so their
        // sizes entries of -1 are never used.
        short[][][] parsed = new short[12][][];
        // Ints kept per row for each of types 2 to 11, e.g. 6 for types 7 and 8.
        int[] sizes = { -1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3 };
        // Scratch row of decoded fields, so fieldCount must not exceed 11.
        short[] entry = new short[11];
        short[] rowData = null;
        byte[] entryData;
        int pos, blockIndex;
        try {
            // Chapter 0 reads from "/f" and every other chapter from "/u". Any exception returns
            // before a table changes, leaving the previous level's data in place.
            if (currentChapter == 0) openResource("/f"); else openResource("/u");
            entryData = readEntry(levelIdx);
            closeResource();
            pos = 0;
            blockIndex = 0;
        } catch (Exception e) {
            return;
        }
        // Each outer pass is one block. blockIndex counts blocks and selects the slot in every
        // table.
        while (pos < entryData.length) {
            // Total rows of the block, read as a signed byte unlike the later header bytes, so a
            // value above 127 gives an empty block. Rows come in groups with a (type, row count,
            // field count) header, repeating until the total is reached, e.g. a total of 5 read as
            // groups of 3 and 2.
            int rowTotal = entryData[pos++];
            int rowCount;
            for (int rowsRead = 0; rowsRead < rowTotal; rowsRead += rowCount) {
                int type = entryData[pos++] & 0xff;
                rowCount = entryData[pos++] & 0xff;
                int fieldCount = entryData[pos++] & 0xff;
                if (type == 0) {
                    // cellMaps is only allocated when null, so a second load writes into the
                    // existing arrays.
                    if (cellMaps == null) cellMaps = new int[mapSize][];
                } else if (type == 1) {
                    if (cellLinks == null) cellLinks = new int[blockTypeCount][];
                    // Each block gets a fresh row array, replacing any array from an earlier load.
                    cellLinks[blockIndex] = new int[rowCount * 5];
                } else {
                    // Tables are sized by blockTypeCount, so an entry must hold no more blocks
                    // than that.
                    if (parsed[type] == null) parsed[type] = new short[blockTypeCount][];
                    parsed[type][blockIndex] = new short[rowCount * sizes[type]];
                    rowData = parsed[type][blockIndex];
                }
                for (int row = 0; row < rowCount; row++) {
                    for (int field = 0; field < fieldCount; field++)
                        entry[field] = (short)((entryData[pos++] & 0xff) | ((entryData[pos++] & 0xff) << 8));
                    if (type == 0) {
                        // Every cell mapped to this block receives the row, each copy offset to
                        // that cell's pixel origin.
                        for (int cell = 0; cell < mapSize; cell++) {
                            // Type-0 rows are copied into every map cell whose mapBlocks low 5
                            // bits equal the block index.
                            if ((mapBlocks[cell] & 0x1F) == blockIndex) {
                                if (cellMaps[cell] == null) cellMaps[cell] = new int[rowCount * 7];
                                // A slot whose stored x is already nonzero is kept, so an object
                                // placed earlier in this cell is not overwritten; one whose stored
                                // x is 0 can be.
                                if (cellMaps[cell][row * 7] != 0) continue;
                                cellMaps[cell][row * 7 + OBJ_X] = entry[X] + tileXToPixel(cell);
                                cellMaps[cell][row * 7 + OBJ_Y] = entry[Y] + tileYToPixel(cell);
                                cellMaps[cell][row * 7 + OBJ_BYTES0] = ((entry[3]+128)&0xff)<<24 | ((entry[2]+128)&0xff)<<16
                                                           | ((entry[5]+128)&0xff)<<8 |  (entry[4]+128)&0xff;
                                cellMaps[cell][row * 7 + OBJ_BYTES1] = ((entry[6]+128)&0xff)<<24 | ((entry[7]+128)&0xff)<<16
                                                      | ((entry[8]+128)&0xff)<<8 |  (entry[9]+128)&0xff;
                                // Edge flag byte. For direction d (0 right, 1 up, 2 left, 3 down),
                                // bit 2d enables the link search and bit 2d+1 lets a neighbouring
                                // cell link in from that side.
                                cellMaps[cell][row * 7 + 2] = entry[10] & 0xff;
                                // -1 in both neighbour words marks every direction unlinked until
                                // linkNeighbors runs.
                                cellMaps[cell][row * 7 + OBJ_NEIGHBOURS0] = -1;
                                cellMaps[cell][row * 7 + OBJ_NEIGHBOURS1] = -1;
                            }
                        }
                    } else if (type == 1) {
                        // Type-1 rows name their own map cell in field 5 instead of using the
                        // block's cells.
                        cellLinks[blockIndex][row * 5 + AIM_X] = entry[X] + tileXToPixel(entry[5]);
                        cellLinks[blockIndex][row * 5 + AIM_Y] = entry[Y] + tileYToPixel(entry[5]);
                        cellLinks[blockIndex][row * 5 + 2] = entry[SPRITE] & 0xff
                                | (entry[C2] << 8) | (entry[FLAGS] << 16);
                        cellLinks[blockIndex][row * 5 + AIM_UPDATE_COUNTER] = 0;
                        cellLinks[blockIndex][row * 5 + 4] = (entry[6] & 0xffff) | (entry[7] << 16);
                    } else {
                        // For types 2 to 11, fields 0 and 1 always land in the first two ints of
                        // the row.
                        rowData[row * sizes[type] + X] = entry[X];
                        rowData[row * sizes[type] + Y] = entry[Y];
                        switch (type) {
                            // These types copy fields 2 onward unchanged, so fieldCount has to fit
                            // within sizes[type].
                            case 2: case 3: case 5: case 9: case 11:
                                for (short f = 2; f < fieldCount; f++)
                                    rowData[row * sizes[type] + f] = entry[f]; break;
                            case 4:
                                rowData[row * 5 + 2] = entry[2];
                                rowData[row * 5 + 3] = entry[3];
                                rowData[row * 5 + 4] = entry[4]; break;
                            case 6:
                                // Field 2 is the low byte and field 3 the high byte of one short;
                                // 0x12 and 0x34 give 0x3412.
                                rowData[row * 3 + 2] = (short)((entry[2] & 0xff) | (entry[3] << 8)); break;
                            case 7:
                                rowData[row * 6 + 2] = entry[2];
                                // Slot 3 starts as -1, and slots 4 and 5 stay 0.
                                rowData[row * 6 + 3] = -1; break;
                            case 8:
                                rowData[row*6+2] = entry[2];
                                // Slots 3 to 5 each join two fields as low and high byte; only
                                // slot 4 masks its low field to 8 bits.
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
            blockIndex++;
        }
        // A type missing from the entry leaves its table null, replacing the previous level's
        // table.
        entryPoints = parsed[2];  pathEdges   = parsed[3];  spawnPoints = parsed[4];
        spawnTypes = parsed[5];  parkedVehicles  = parsed[6];  triggerActions = parsed[7];
        doorPoints = parsed[8];  soldierSpawnPoints = parsed[9]; itemPoints = parsed[10]; shortTables = parsed[11];
    }

    /**
     * Needs cellMaps loaded; visits every object of every non-null cell.
     */
    private static final void linkNeighbors() {
        for (int i = 0; i < cellMaps.length; i++) {
            if (cellMaps[i] == null) continue;
            for (int j = 0; j < cellMaps[i].length; j += 7) {
                short first = 0;
                int direction = 0;
                // The first pass links objects within the same cell. linkObjectNeighbor then only
                // fills edges still negative, so this pass has to run first.
                first = findNearestNeighbor(i, j, direction);
                direction = 1;
                short second = findNearestNeighbor(i, j, direction);
                // Each short result is masked to 16 bits, so a missing neighbour stores 0xffff,
                // which reads back as -1.
                cellMaps[i][j + OBJ_NEIGHBOURS0] = (first & 0xffff) << 16
                                                  | (second & 0xffff);
                direction = 2;
                first = findNearestNeighbor(i, j, direction);
                direction = 3;
                second = findNearestNeighbor(i, j, direction);
                cellMaps[i][j + OBJ_NEIGHBOURS1] = (first & 0xffff) << 16
                                                  | (second & 0xffff);
            }
        }
        // Only edges that the first pass left unlinked look into adjacent cells.
        for (int i = 0; i < cellMaps.length; i++) {
            if (cellMaps[i] == null) continue;
            for (int j = 0; j < cellMaps[i].length; j += 7) {
                linkObjectNeighbor(i, j);
            }
        }
    }

    // Nearest object of the same cell in the given direction, packed as (cell << 8 | object index), or -1.
    private static short findNearestNeighbor(int objectCell, int objectOffset, int direction) {
        // Returns -1 at once when the low bit of this direction's flag pair is clear.
        if ((cellMaps[objectCell][objectOffset + 2] & 1 << (direction * 2)) == 0) { return -1; }

        int x1 = cellMaps[objectCell][objectOffset + OBJ_X];
        int y1 = cellMaps[objectCell][objectOffset + OBJ_Y];
        int x2 = 0, y2 = 0;

        // Only squared distances below 0x0FFFFFFF count, i.e. gaps of at most 16383 pixels.
        int closestDistance = 0x0FFFFFFF;
        int thisDistance = 0;

        int cell = objectCell;
        byte obj = -1;
        byte closestCell = -1;

        for (int other = 0; other < cellMaps[cell].length; other += 7) {
            if (other == objectOffset) {
                continue;
            } //self
            
            int i = other;

            switch (direction) {
                // A candidate must share the row (directions 0 and 2) or the column (1 and 3) and
                // lie on the searched side, equal coordinates included. Since it shares a line,
                // the distance is the squared gap on the other axis.
                case 0: if ((cellMaps[cell][i+1] != y1) || (cellMaps[cell][i] < x1)) continue; break;
                case 1: if ((cellMaps[cell][i] != x1) || (cellMaps[cell][i+1] > y1)) continue; break;
                case 2: if ((cellMaps[cell][i+1] != y1) || (cellMaps[cell][i] > x1)) continue; break;
                case 3: if ((cellMaps[cell][i] != x1) || (cellMaps[cell][i+1] < y1)) continue; break;
            }

            x2 = cellMaps[cell][i] - x1;
            y2 = cellMaps[cell][i+1] - y1;
            x2 *= x2;
            y2 *= y2;
            thisDistance = x2 + y2;
            // Strict < keeps the first of equally close candidates in array order.
            if (thisDistance < closestDistance) {
                closestDistance = thisDistance;
                obj = (byte) (other / 7);
                closestCell = (byte) cell;
            }
        }
        if (obj == -1) { return -1; }
        // Both parts keep only 8 bits; object 2 in cell 5 returns 0x0502.
        return (short) ((obj & 0xff) | ((closestCell & 0xff) << 8));
    }

    // Links the object to a matching object in the neighbouring cell, or removes edges that have none.
    private static final void linkObjectNeighbor(int cell, int objectOffset) {
        if (cellMaps[cell] == null) return;
        boolean linked;
        int x, y;
        // Cell offsets for right, up, left and down in a row-major map mapColumns cells wide.
        int[] edges = {1, -mapColumns, -1, mapColumns};
        for (int edge = 0; edge < 4; edge++) {
            // Edges whose enable bit is clear are skipped.
            if ((cellMaps[cell][objectOffset+2] & (1 << (edge * 2))) == 0) continue;
            switch (edge) {
                // A non-negative 16-bit half means the first pass or an earlier call already
                // linked this side.
                case 0: if ((short) (cellMaps[cell][objectOffset+OBJ_NEIGHBOURS0] >> 16) >= 0) continue; break; //already linked
                case 1: if ((short) cellMaps[cell][objectOffset+OBJ_NEIGHBOURS0] >= 0) continue; break;
                case 2: if ((short) (cellMaps[cell][objectOffset+OBJ_NEIGHBOURS1] >> 16) >= 0) continue; break;
                case 3: if ((short) cellMaps[cell][objectOffset+OBJ_NEIGHBOURS1] >= 0) continue; break;
            }
            int neighborCell = cell + edges[edge];
            // Clearing both flag bits makes every later check skip this edge.
            if ((neighborCell < 0) || (neighborCell >= mapSize) || (cellMaps[neighborCell] == null)) {
                cellMaps[cell][objectOffset+2] &= ~(3 << (2 * edge)); //remove the edge
                continue;
            }
            //the neighbouring cell would wrap into another row of the map
            if (((edge == 0) && ((cell % mapColumns) == (mapColumns - 1)))
                || ((edge == 2) && ((cell % mapColumns) == 0))) {
                cellMaps[cell][objectOffset+2] &= ~(3 << (2 * edge)); //remove the edge
                continue;
            }
            x = cellMaps[cell][objectOffset+OBJ_X];
            y = cellMaps[cell][objectOffset+OBJ_Y];
            linked = false;
            // Packed the same way as in findNearestNeighbor, and written into the neighbour's
            // opposite half.
            int thisObjectId = (objectOffset / 7 & 0xff) | ((cell & 0xff) << 8);
            // Unlike the in-cell search, this takes the first acceptable object in array order,
            // not the nearest.
            for (int i = 0; (!linked) && (i < cellMaps[neighborCell].length); i += 7) { //find a link to this obj
                switch (edge) {
                    case 0: if ((cellMaps[neighborCell][i+1] != y) || (cellMaps[neighborCell][i] < x)) continue; break;
                    case 1: if ((cellMaps[neighborCell][i] != x) || (cellMaps[neighborCell][i+1] > y)) continue; break;
                    case 2: if ((cellMaps[neighborCell][i+1] != y) || (cellMaps[neighborCell][i] > x)) continue; break;
                    case 3: if ((cellMaps[neighborCell][i] != x) || (cellMaps[neighborCell][i+1] < y)) continue; break;
                }

                // edge ^ 2 gives the opposite side (0 with 2, 1 with 3), and the neighbour must
                // have that side's upper bit set; linking to the right checks bit 5 of its flags.
                if ((cellMaps[neighborCell][i+2] & (2 << (2 * (edge ^ 2)))) != 0) {
                    int neighborObjectId = (i / 7 & 0xff) | ((neighborCell & 0xff) << 8);

                    switch (edge) {
                        // Right and left fill high halves and up and down fill low halves, keeping
                        // the other half of each word.
                        case 0: cellMaps[cell][objectOffset+OBJ_NEIGHBOURS0] = (neighborObjectId << 16)
                                                                    | (cellMaps[cell][objectOffset+OBJ_NEIGHBOURS0] & 0xffff);
                                cellMaps[neighborCell][i+OBJ_NEIGHBOURS1] = (thisObjectId << 16)
                                                                    | (cellMaps[neighborCell][i+OBJ_NEIGHBOURS1] & 0xffff);
                                                            break;
                                                    
                        case 1: cellMaps[cell][objectOffset+OBJ_NEIGHBOURS0] = (cellMaps[cell][objectOffset+OBJ_NEIGHBOURS0] & 0xffff0000)
                                                                    | neighborObjectId;
                                cellMaps[neighborCell][i+OBJ_NEIGHBOURS1] = (cellMaps[neighborCell][i+OBJ_NEIGHBOURS1] & 0xffff0000)
                                                                    | thisObjectId;
                                                            break;
        
                        case 2: cellMaps[cell][objectOffset+OBJ_NEIGHBOURS1] = (neighborObjectId << 16)
                                                                    | (cellMaps[cell][objectOffset+OBJ_NEIGHBOURS1] & 0xffff);
                                cellMaps[neighborCell][i+OBJ_NEIGHBOURS0] = (thisObjectId << 16)
                                                                    | (cellMaps[neighborCell][i+OBJ_NEIGHBOURS0] & 0xffff);
                                                            break;
                                                    
                        case 3: cellMaps[cell][objectOffset+OBJ_NEIGHBOURS1] = (cellMaps[cell][objectOffset+OBJ_NEIGHBOURS1] & 0xffff0000)
                                                                    | neighborObjectId;
                                cellMaps[neighborCell][i+OBJ_NEIGHBOURS0] = (cellMaps[neighborCell][i+OBJ_NEIGHBOURS0] & 0xffff0000)
                                                                    | thisObjectId;
                                                            break;
                    }

                    linked = true;
                }
            }
            // An edge with no partner loses both bits, so later checks skip it.
            if (!linked) {
                cellMaps[cell][objectOffset+2] &= ~(3 << (2 * edge)); //remove the edge
            }
        }
    }

    private static final void selectNextSet() {
        if (raceMode) {
            // Race mode always forces level row 4.
            bonusIndex = 4;
        } else {
            if (pendingSpawn == -1) {
                // With no pending slot, randomRange picks the row from currentChapter and
                // frameSets.length - 1.
                bonusIndex = randomRange(currentChapter, frameSets.length-1);
            } else {
                int previousRow = bonusIndex;
                boolean found = false;
                while (!found) {
                    // Stepping modulo length - 1 wraps to row 0 after the second-to-last row, so
                    // this search never visits the last row.
                    bonusIndex++;
                    bonusIndex %= (frameSets.length-1); //ignore last array
                    for (int i = 0; i < frameSets[bonusIndex].length; i += 3) {
                        // A slot matches when its sprite and frame pair equals the pending slot's.
                        // Slot 0 only matches slot 0, and other slots only match other slots. The
                        // scan reaches row previousRow again at worst, which matches itself, as
                        // long as previousRow is below the last row.
                        if ((frameSets[bonusIndex][i] == frameSets[previousRow][pendingSpawn*3])
                        && (frameSets[bonusIndex][i+1] == frameSets[previousRow][pendingSpawn*3+1])
                        && ((pendingSpawn != 0) || (i == 0))
                        && ((pendingSpawn == 0) || (i != 0))) {
                            // pendingSpawn becomes the index of the matching slot in the new row.
                            found = true; pendingSpawn = (byte) (i / 3); break;
                        }
                    }
                }
            }
        }
        // Each triple is one element, so a row of 12 values gives 4.
        elementCount = frameSets[bonusIndex].length / 3;
        spawnTable = frameSets[bonusIndex];

        // Each -1 in gfxData starts the next group, so files picks the resourcePaths entry and
        // number is the index with separators dropped. For gfxData {5, -1, 7} at i = 2, files is 1
        // and number is 1.
        int files = 0;
        if (raceMode) {
            for (int i = 0; i < gfxData.length; i++) {
                if (gfxData[i] == -1) { files++; continue; }
                // number indexes both activeFlags and sprites, so it must stay below 25.
                int number = i - files;

                // Sprites of the "/k" group are flagged only when the chosen row names them in a
                // slot and they are not yet loaded.
                if (resourcePaths[files] == "/k") {
                    activeFlags[number] = false;
                    for (int j = 0; j < (elementCount * 3); j += 3) {
                        if (spawnTable[j] == number) {
                            activeFlags[number] = (sprites[number] == null);
                            break;
                        }
                    }
                    continue;
                }

                // Other resources follow the chapter's table: a value of 1 and not yet loaded.
                activeFlags[number]
                    = (altEnable[currentChapter][number] == 1) && (sprites[number] == null);
            }
        } else {
            for (int i = 0; i < gfxData.length; i++) {
                if (gfxData[i] == -1) { files++; continue; }
                int number = i - files;

                if (resourcePaths[files] == "/k") {
                    activeFlags[number] = false;
                    for (int j = 0; j < (elementCount * 3); j += 3) {
                        if (spawnTable[j] == number) {
                            activeFlags[number] = (sprites[number] == null);
                            break;
                        }
                    }
                    continue;
                }

                // Same as the race branch except that other groups follow animData instead of
                // altEnable.
                activeFlags[number]
                    = (animData[currentChapter][number] == 1) && (sprites[number] == null);
            }
        }
    }


    /**
     * Afterwards a set flag marks a loaded sprite, the reverse of selectNextSet, where a set flag
     * means not yet loaded.
     */
    private static final void refreshSlotEnabled() {
        // Race mode and the racers list clear only when no action is pending.
        if (raceMode && (pendingAction == -1)) {
            raceMode = false;
            for (int i = 0; i < racers.length; i++) {
                racers[i] = null;
            }
        }

        for (int i = 0; i < activeFlags.length; i++) {
            activeFlags[i] = (sprites[i] != null);
        }
    }
}
