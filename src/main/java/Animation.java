/*
 * Loads a packed binary sprite description (image modules, coloured-rectangle modules, frames
 * built from parts, timed sequences, palettes and pixels) and draws it with MIDP Graphics; the
 * same structure also serves as a bitmap font. readData must run first, since it fills the arrays
 * that every other method indexes. Images come either from palette-indexed pixel blocks that
 * decodeModulePixels expands and buildImages caches per palette, or from one embedded PNG whose
 * palette chunks are patched once per palette. Drawing runs paintSequence to paintFrame (recursing
 * for nested frames) to paintModule, with flip bits XORed at each level, and currentPalette is
 * shared state that compact part records, text escapes and buildImages all change. Text goes
 * through wrapText, which fills static line tables that drawTextLayout then reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instances hold no images until buildImages or paintModule makes them; pixelBuffer, charMap and
 * the line tables are static and so shared by every instance.
 */
final class Animation {

    /**
     * Quantidade de módulos.
     */
    int moduleCount;
    /**
     * Mostra a posição da imagem no PNG.
     */
    byte[] regionX, regionY;
    /**
     * Mostra as dimensões da parte da imagem.
     */
    byte[] widths, heights;
    /**
     * Mostra quantas partes cada quadro tem.
     */
    byte[] partCounts;
    /**
     * Mostra o deslocamento em cada parte.
     */
    short[] partOffsets;
    /**
     * Retângulos dos quadros (x, y, largura, altura).
     */
    byte[] frameBoxes;
    /**
     * Dados das partes dos quadros.
     */
    byte[] partData;
    /**
     * Mostrar a quantidade de quadros.
     */
    byte[] frameCounts;
    /**
     * Contagem os deslocamentos do quadro.
     */
    short[] sequenceOffsets;
    /**
     * Mostra as informações para o quadro de animação.
     */
    byte[] frameData;
    /**
     * Mostra os dados com a paleta de cores a ser usada.
     */
    int[][] palettes;
    /**
     * Total de paletas.
     */
    int paletteCount;
    /**
     * Qual é a paleta atual?
     */
    int currentPalette;

    /**
     * Indica se alguma cor das paletas tem transparência.
     */
    boolean hasTransparency;
    /**
     * Total de cores.
     */
    int colorCount;
    /**
     * Per palette, a PLTE payload plus CRC (colorCount*3+4 bytes) followed by a tRNS payload plus
     * CRC (colorCount+4 bytes), ready to be copied into the embedded PNG; filled only when flag
     * 0x20000000 is set.
     */
    byte[] pngPaletteData;

    /**
     * Code that selects the pixel encoding in decodeModulePixels; a value it doesn't recognise
     * makes it write no pixels.
     */
    short compression;

    /**
     * Pixels das imagens deste arquivo.
     */
    byte[] pixelData;
    /**
     * Start of each module's bytes in pixelData; stored as short and read back with & 0xffff, so
     * offsets up to 65535 work.
     */
    short[] pixelOffsets;

    /**
     * Imagens por paleta e por módulo.
     */
    Image[][] images;

    /**
     * Mostra a decodificação de pixels da linha da imagem.
     */
    static int[] pixelBuffer;

    /**
     * When true, pixels that aren't fully transparent get a fixed partial alpha: 0x80 in
     * decodeModulePixels, raised to 0xC3 for images cached by buildImages.
     */
    public boolean forceAlpha;

    /**
     * Informa se é compacto.
     */
    boolean compactFrames;
    /**
     * Flag word from readData: bit 0 means a module section follows, bit 1 means modules carry
     * atlas x/y, 0x4000 selects compact part records, 0x20000000 selects the single embedded PNG.
     */
    int flags;

    /**
     * Indexed by the low two flip bits in PNG mode: bit 0 mirrors horizontally and bit 1
     * vertically, so index 3 is a 180-degree turn, the same mapping paintModule applies by hand to
     * decoded images.
     */
    static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270};

    /**
     * 0 is an image module drawn from pixels, 1 a filled rectangle and 2 a rectangle outline; both
     * rectangle kinds take their colour from colors.
     */
    byte[] moduleTypes;
    /**
     * Cores.
     */
    int[] colors;

    /**
     * Parses the record at pos in a fixed order: two skipped bytes, the flag word, modules, part
     * records, frames with part counts, offsets and boxes, frame records, sequences, then either
     * the embedded PNG with its palettes or palettes, a compression code and per-module pixel
     * blocks. All multi-byte values are little-endian and each count comes before the block it
     * sizes, so the order of steps can't change without changing the format. Nothing is
     * bounds-checked, so truncated data throws ArrayIndexOutOfBoundsException.
     */
    final void readData(byte[] src, int pos) {
        pos++;
        pos++;
        // Bit 0x4000 widens each part record from four bytes to five, adding a palette byte.
        if (((flags = ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8) + ((src[pos++] & 0xff) << 16) + ((src[pos++] & 0xff) << 24))) & 0x4000) != 0) {
            compactFrames = true;
        } else {

            compactFrames = false;
        }
        if ((flags & 1) != 0) {
            moduleCount = ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
            if (moduleCount > 0) {
                // Atlas coordinates are read only when modules are regions of one shared image.
                if ((flags & 2) != 0) {
                    regionX = new byte[moduleCount];
                    regionY = new byte[moduleCount];
                }
                widths = new byte[moduleCount];
                heights = new byte[moduleCount];
                moduleTypes = new byte[moduleCount];

                colors = new int[moduleCount];
                boolean noColors = true;
                for (int i = 0; i < moduleCount; i++) {
                    byte type;
                    // A first byte of -1 or -2 marks a rectangle module: four colour bytes
                    // assembled low byte first into ARGB, then width and height. Any other byte
                    // starts an image module.
                    if ((type = src[pos++]) == -1) {
                        byte c0 = src[pos++];
                        byte c1 = src[pos++];
                        byte c2 = src[pos++];
                        byte c3 = src[pos++];
                        widths[i] = src[pos++];
                        heights[i] = src[pos++];
                        moduleTypes[i] = 2;
                        colors[i] = ((c3 & 0xff) << 24) | ((c2 & 0xff) << 16) | ((c1 & 0xff) << 8) | (c0 & 0xff);
                        noColors = false;
                    } else if (type == -2) {
                        byte c0 = src[pos++];
                        byte c1 = src[pos++];
                        byte c2 = src[pos++];
                        byte c3 = src[pos++];
                        widths[i] = src[pos++];
                        heights[i] = src[pos++];
                        moduleTypes[i] = 1;
                        colors[i] = ((c3 & 0xff) << 24) | ((c2 & 0xff) << 16) | ((c1 & 0xff) << 8) | (c0 & 0xff);
                        noColors = false;
                    } else {
                        // Without bit 1 the byte already read is the width.
                        if ((flags & 2) != 0) {
                            regionX[i] = type;
                            regionY[i] = src[pos++];
                            widths[i] = src[pos++];
                            heights[i] = src[pos++];
                        } else {
                            widths[i] = type;
                            heights[i] = src[pos++];
                        }
                        moduleTypes[i] = 0;
                    }
                }
                // colors stays allocated only if at least one rectangle module exists; paintModule
                // reads it only for types 1 and 2.
                if (noColors) {
                    colors = null;
                }

            }
        }
        //Tamanho de dados.
        int partRecordCount;
        // Part records are 4 bytes (index, x, y, flags) or, in compact mode, 5 bytes (index, x, y,
        // palette, flags).
        if ((partRecordCount = ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8))) > 0) {
            if (compactFrames) {
                partData = new byte[partRecordCount * 5];
            } else {
                partData = new byte[partRecordCount << 2];
            }
            System.arraycopy(src, pos, partData, 0, partData.length);
            pos += partData.length;
        }
        //Carrega a quantidade de sprites.
        int frameCount;
        // Per frame: part count, one skipped byte and the index of its first part record; then
        // four bytes per frame for its box, signed origin x/y and unsigned width/height.
        if ((frameCount = ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8))) > 0) {
            partCounts = new byte[frameCount];
            partOffsets = new short[frameCount];
            for (int j = 0; j < frameCount; j++) {

                partCounts[j] = src[pos++];
                pos++;
                partOffsets[j] = (short) ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
            }

            int byteCount = frameCount << 2;
            frameBoxes = new byte[byteCount];
            for (int i = 0; i < byteCount; i++) {
                frameBoxes[i] = src[pos++];
            }
        }
        //Carrega o tamanho dos quadros.
        int frameRecordCount;
        // Frame records are 5 bytes: low byte of the frame index, duration, x offset, y offset,
        // and flags whose low four bits are flip bits and whose top two bits are bits 8-9 of the
        // frame index.
        if ((frameRecordCount = ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8))) > 0) {
            frameData = new byte[frameRecordCount * 5];
            System.arraycopy(src, pos, frameData, 0, frameData.length);
            pos += frameData.length;
        }

        // Carrega o tamanho do sprites.
        int seqCount;
        // Per sequence: frame count, one skipped byte and the index of its first frame record.
        if ((seqCount = ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8))) > 0) {
            frameCounts = new byte[seqCount];
            sequenceOffsets = new short[seqCount];
            for (int j = 0; j < seqCount; j++) {

                frameCounts[j] = src[pos++];
                pos++;
                sequenceOffsets[j] = (short) ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
            }

        }
        // With no modules there is nothing to draw, so palettes and pixels are not read.
        if (moduleCount <= 0) {
            return;
        }
        if ((flags & 0x20000000) != 0) {
            // Imagem PNG única, com as paletas guardadas à parte.
            int pngLength = ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
            pixelData = new byte[pngLength];
            System.arraycopy(src, pos, pixelData, 0, pngLength);
            pos += pngLength;

            paletteCount = src[pos++] & 0xff;

            // A count byte of 0 means 256 colours on this path only; the indexed path below keeps
            // 0, which gives empty palettes.
            colorCount = (src[pos++] & 0xff);
            if (colorCount == 0) {
                colorCount = 256;
            }
            // Example with 16 colours: PLTE is 48 bytes plus a 4-byte CRC = 52, tRNS is 16 plus 4
            // = 20, so each palette takes 72 bytes.
            int paletteSize = colorCount * 3 + 4;
            int entrySize = paletteSize + colorCount + 4;
            pngPaletteData = new byte[entrySize * paletteCount];
            System.arraycopy(src, pos, pngPaletteData, 0, entrySize * paletteCount);
            return;
        }
        // Selects how palette colours are stored; an unrecognised tag leaves every palette entry
        // 0, which is fully transparent black.
        short paletteTag = (short) ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));
        //Quantidade de paletas e de cores.
        paletteCount = src[pos++] & 0xff;
        colorCount = (src[pos++] & 0xff);

        if (paletteCount != 0) {
            palettes = new int[paletteCount][];
        }
        for (int i = 0; i < paletteCount; i++) {
            //Dados das paleta.
            palettes[i] = new int[colorCount];
            if (paletteTag == -30584) {
                for (int j = 0; j < colorCount; j++) {
                    int argb;
                    // Four bytes, low first, form ARGB; any alpha other than 0xFF marks the sprite
                    // as needing an alpha channel.
                    if (((argb = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8) + ((src[pos++] & 0xff) << 16) + ((src[pos++] & 0xff) << 24)) & ~0xffffff) != -16777216) {
                        hasTransparency = true;
                    }
                    palettes[i][j] = argb;
                }
            } //Caso seja outro formato (R5G5B5).
            else if (paletteTag == 21781) {
                for (int j = 0; j < colorCount; j++) {

                    int rgb555 = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8);
                    int alpha = 0xff000000;
                    // Bit 15 set means opaque, clear means fully transparent. Each 5-bit channel
                    // is moved to the top of its 8-bit channel, so 0xFFFF becomes 0xFFF8F8F8.
                    if ((rgb555 & 0x8000) != 32768) {
                        alpha = 0x00000000;
                        hasTransparency = true;
                    }
                    palettes[i][j] = alpha | ((rgb555 & 31744) << 9) | ((rgb555 & 992) << 6) | ((rgb555 & 31) << 3);
                }
            }
        }
        // Compression code that decodeModulePixels switches on.
        compression = (short) ((src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8));

        if (moduleCount > 0) {
            pixelOffsets = new short[moduleCount];
            int pixelOffset = 0;
            // The first pass hops over the length-prefixed blocks without copying, only to sum
            // their sizes and record each start; the second pass re-reads the same lengths from
            // pos and packs the blocks back to back without their prefixes. Example: blocks of 10
            // and 6 bytes give offsets 0 and 10 and a 16-byte pixelData.
            int offsetPos = pos;
            for (int j = 0; j < moduleCount; j++) {
                int length = (src[offsetPos++] & 0xff) + ((src[offsetPos++] & 0xff) << 8);
                pixelOffsets[j] = (short) pixelOffset;

                offsetPos += length;
                pixelOffset += length;
            }
            pixelData = new byte[pixelOffset];
            for (int k = 0; k < moduleCount; k++) {
                int len = (src[pos++] & 0xff) + ((src[pos++] & 0xff) << 8);
                System.arraycopy(src, pos, pixelData, pixelOffsets[k] & 0xffff, len);
                pos += len;
            }
        }

    }

    /**
     * Libera os dados
     */
    final void releaseData() {
        // Images already built stay usable, but afterwards decodeModulePixels returns null and the
        // PNG path of buildImages has no bytes to patch, so this belongs after every needed image
        // is built.
        pixelData = null;
        pixelOffsets = null;
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
        }
        palettes = null;
    }

    /**
     * Frees the cached images of one palette; paintModule then decodes that palette on the fly or,
     * in PNG mode, rebuilds the atlas.
     */
    final void clearImages(int paletteIndex) {
        if (images == null || images[paletteIndex] == null) {
            return;
        }
        images[paletteIndex] = null;
    }


    /**
     * Constroi imagens.
     */
    final void buildImages(int paletteIndex, int firstModule, int lastModule, int sourcePalette) {
        // lastModule of -1 means up to the last module. A sourcePalette of 0 or more shares images already
        // built for that palette instead of decoding.
        if (moduleCount == 0) {
            return;
        }
        if (lastModule == -1) {
            lastModule = moduleCount - 1;
        }
        if (images == null) {

            // The outer array is sized by paletteCount; the per-palette arrays are created lazily.
            images = new Image[paletteCount][];
        }

        // PNG mode builds one atlas image per palette and ignores the module range and
        // sourcePalette.
        if ((flags & 0x20000000) != 0) {
            if (images[paletteIndex] == null) {
                images[paletteIndex] = new Image[1];

            }
            int paletteSize = colorCount * 3 + 4;
            // Offset 41 is the 8-byte PNG signature plus a 25-byte IHDR chunk plus the 8-byte PLTE
            // length and type, so it holds when PLTE directly follows IHDR.
            int alphaSize = colorCount + 4;
            // Início dos dados do bloco PLTE no PNG.
            int paletteBufOff = 41;

            // Copia a paleta (PLTE) e a transparência (tRNS) para o PNG.
            System.arraycopy(pngPaletteData, paletteIndex * (paletteSize + alphaSize), pixelData, paletteBufOff, paletteSize);
            // The tRNS payload goes after the PLTE payload, its CRC and the 8-byte tRNS length and
            // type; only payload and CRC bytes are replaced, so the chunk lengths in the PNG must
            // already match colorCount.
            System.arraycopy(pngPaletteData, paletteIndex * (paletteSize + alphaSize) + paletteSize, pixelData, paletteBufOff + paletteSize + 8, alphaSize);

            // pixelData is patched in place, so after this its bytes carry the palette built last.
            images[paletteIndex][0] = Image.createImage(pixelData, 0, pixelData.length);

            return;
        }
        // Needs images[paletteIndex] already allocated and images[sourcePalette] built.
        if (sourcePalette >= 0) {
            // Copies references, so both palettes show the same images for this module range.
            for (int i = firstModule; i <= lastModule; i++) {
                images[paletteIndex][i] = images[sourcePalette][i];
            }
            return;
        }

        int paletteStart = paletteIndex;
        int paletteEnd = paletteIndex + 1;
        // Compact part records pick their palette per part, so every palette is built in one call.
        if (compactFrames) {
            paletteStart = 0;
            paletteEnd = paletteCount;
        }

        // decodeModulePixels reads palettes[currentPalette], so the loop switches it per palette
        // and restores the caller's value at the end.
        int oldPalette = currentPalette;
        for (int palette = paletteStart; palette < paletteEnd; palette++) {
            if (images[palette] == null) {
                images[palette] = new Image[moduleCount];
            }
            currentPalette = palette;
            for (int i = firstModule; i <= lastModule; i++) {
                // When masks exist, bit `palette` of a module's mask says whether that palette is built for
                // it.
                if (!((Game.modulePaletteMasks == null) || (((Game.modulePaletteMasks[i] >> palette) & 1) != 0))) {
                    continue;
                }
                // Rectangle modules are drawn with Graphics calls and get no image.
                if (moduleTypes[i] != 0) {
                    continue;
                }
                int width, height;
                if ((width = widths[i] & 0xff) <= 0 || (height = heights[i] & 0xff) <= 0) {
                    continue;
                }
                // The result is the static pixelBuffer, already alpha-adjusted when forceAlpha is
                // set; it is turned into an image before the next iteration overwrites it.
                int rgb[] = decodeModulePixels(i, 0);
                if (rgb == null) {
                    continue;
                }
                int size = width * height;
                // Every pixel with any alpha gets alpha 0xC3, so pixels already set to 0x80 during
                // decoding end up at 0xC3.
                if (forceAlpha && (this == Game.sprites[22] || this != Game.sprites[22])) {
                    for (int index = 0; index < size; index++) {
                        if ((rgb[index] & 0xFF000000) != 0) {
                            rgb[index] = 0xC3000000 | (rgb[index] & 0x00FFFFFF);
                        }
                    }
                }
                // hasTransparency decides whether the image keeps the alpha channel.
                images[palette][i] = Image.createRGBImage(rgb, width, height, hasTransparency);

            }

        }
        currentPalette = oldPalette;
    }

    /**
     * Recupera o período de tempo.
     */
    final int getFrameTime(int seq, int frame) {
        // Byte 1 of the frame record, taken unsigned, so durations run from 0 to 255 ticks.
        return frameData[((sequenceOffsets[seq] + frame) * 5) + 1] & 0xff;
    }

    /**
     * Recupera a contagem da sequencia.
     */
    final int getFrameCount(int seq) {
        // Read unsigned, so a sequence holds up to 255 frames.
        return frameCounts[seq] & 0xff;
    }

    /**
     * Recupera o frame.
     */
    final int getFrameAtTime(int seq, long ticks) {
        int index = 0;

        //Tempo dos quadros
        int duration = 0;
        for (int i = 0; i < getFrameCount(seq); i++) {
            duration += getFrameTime(seq, i);
        }

        // Folds ticks into one loop of the sequence; a sequence whose durations add up to 0 makes
        // this throw ArithmeticException.
        long time = ticks % duration;
        // Subtracts durations until time goes negative; the frame that made it negative contains
        // the tick. Example: durations 2 and 3, ticks 7: 7 % 5 = 2, frame 0 leaves 0, frame 1
        // leaves -3, index becomes 2 and the result is 1. Negative ticks skip the loop and return
        // -1.
        while (time >= 0L && index < getFrameCount(seq)) {
            time -= getFrameTime(seq, index);
            index++;
        }
        return index - 1;
    }

    /**
     * Pega o atributo da dimensão.
     */
    final int getPartOffsetX(int frame, int part) {
        // Signed x offset (byte 1) of a part record, found with the four-byte stride of
        // non-compact records.
        return (partData[((partOffsets[frame] + part) << 2) + 1]);
    }

    /**
     * Fills rect with left, top, right, bottom, in 1/256 pixel, of the frame that step `frame` of
     * sequence seq shows, placed around x1, y1. Bit 32 of dir adds the frame record's own x/y
     * offsets, signed by the flip bits, and the record's flip bits are XORed into dir before the
     * box is mirrored.
     */
    final void fillFrameBounds(int rect[], int seq, int frame, int x1, int y1, int dir, int x, int y) {
        int ind = (sequenceOffsets[seq] + frame) * 5;
        int frameIndex = frameData[ind] & 0xff;
        // The top two flag bits extend the frame index to 10 bits: low byte 5 with flags 0x40
        // gives 5 | 0x100 = 261.
        frameIndex |= (frameData[ind + 4] & 0xc0) << 2;

        if ((dir & 32) != 0) {
            if ((dir & 1) != 0) {
                x += frameData[ind + 2];
            } else {
                x -= frameData[ind + 2];
            }
            if ((dir & 2) != 0) {
                y += frameData[ind + 3];

            } else {
                y -= frameData[ind + 3];
            }
        }

        fillPartBounds(rect, frameIndex, x1, y1, dir ^ (frameData[ind + 4] & 0xf), x, y);
    }

    /**
     * Turns a frame box (signed origin, unsigned size) into bounds scaled by 256, mirrored when
     * dir bit 0 or 1 is set. Example: origin -4, width 16, x 0: unflipped x becomes 4 and the box
     * spans x1-4px to x1+12px; flipped x becomes 12 and it spans x1-12px to x1+4px.
     */
    final void fillPartBounds(int rect[], int frameIndex, int x1, int y1, int dir, int x, int y) {

        int ind = frameIndex << 2;
        int originx = frameBoxes[ind++];
        // Quadro horizontal.
        int originy = frameBoxes[ind++];
        //Quadro vertical.
        int width = frameBoxes[ind++] & 0xff;
        // Tamanho do eixo X.
        int height = frameBoxes[ind] & 0xff;
        // Tamanho do eixo Y.

        if ((dir & 1) != 0) {
            x += (originx + width);
        } else {
            x -= originx;
        }
        if ((dir & 2) != 0) {
            y += (originy + height);
        } else {
            y -= originy;
        }
        // Pixel offsets are shifted left 8 bits to match the scale of x1 and y1.
        rect[0] = x1 - (x << 8);
        rect[1] = y1 - (y << 8);
        rect[2] = rect[0] + (width << 8);
        rect[3] = rect[1] + (height << 8);
    }

    final void fillModuleBounds(int rect[], int index, int x, int y, int dir) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + ((widths[index] & 0xff) << 8);
        rect[3] = y + ((heights[index] & 0xff) << 8);
    }

    /**
     * Realizar a pintura do quadro.
     */
    final void paintSequence(Graphics g, int seq, int frame, int x, int y, int dir, int offsetX, int offsetY) {
        try {
            // Byte 0 and the top bits of byte 4 of this step's frame record give the frame to
            // draw; bytes 2 and 3 give its offset, signed by the flip bits.
            int frameIdx = frameData[((sequenceOffsets[seq] + frame) * 5)] & 0xff;
            int partIdx = frameIdx | ((frameData[((sequenceOffsets[seq] + frame) * 5) + 4] & 0xc0) << 2);

            int frameCenterX, frameCenterY;
            if ((dir & 1) != 0) {
                frameCenterX = offsetX + frameData[((sequenceOffsets[seq] + frame) * 5) + 2];
            } else {
                frameCenterX = offsetX - frameData[((sequenceOffsets[seq] + frame) * 5) + 2];
            }

            if ((dir & 2) != 0) {
                frameCenterY = offsetY + frameData[((sequenceOffsets[seq] + frame) * 5) + 3];

            } else {
                frameCenterY = offsetY - frameData[((sequenceOffsets[seq] + frame) * 5) + 3];
            }

            int partCount = partCounts[partIdx] & 0xff;
            // Part records are mult+1 bytes with flags at byte mult; partOffsets holds record
            // indices, so it is multiplied by the record size.
            int mult = (compactFrames ? 4 : 3);

            int offset = partOffsets[partIdx] * (mult + 1);
            // Deslocamento.

            x -= frameCenterX;
            y -= frameCenterY;
            // The frame record's flip bits are XORed into the caller's, so nested flips combine
            // and two flips cancel.
            int frameDir = dir ^ (frameData[((sequenceOffsets[seq] + frame) * 5) + 4] & 0xf);

            int px, py;
            short moduleWidth, moduleHeight;
            for (int i = 0; i < partCount; i++) {
                // frameIdx now holds the part's flag byte: bit 16 marks a nested frame, the low
                // four bits are flip bits and the top two extend the index.
                frameIdx = partData[offset + mult];

                partIdx = partData[offset] & 0xff | ((frameIdx & 0xc0) << 2);

                if (compactFrames) {

                    // Compact parts set the shared currentPalette, and it stays changed after the
                    // call.
                    currentPalette = partData[offset + 3];

                }

                if ((frameIdx & 16) != 0) {

                    dir = frameDir ^ (frameIdx & 0xf);

                    // Nested frames are placed by their origin, so mirroring only negates the part
                    // offset.
                    px = x - ((frameDir & 1) != 0 ? partData[offset + 1] : -partData[offset + 1]);
                    py = y - ((frameDir & 2) != 0 ? partData[offset + 2] : -partData[offset + 2]);

                    paintFrame(g, partIdx, px, py, dir);
                } else {
                    moduleWidth = (short) (widths[partIdx] & 0xff);
                    moduleHeight = (short) (heights[partIdx] & 0xff);

                    dir = frameDir ^ (frameIdx & 0xf);

                    // A mirrored module also shifts by its width so it lands in the mirror image
                    // of its unflipped span: x+dx..x+dx+w becomes x-dx-w..x-dx.
                    px = x - ((frameDir & 1) != 0 ? (moduleWidth + partData[offset + 1]) : -partData[offset + 1]);
                    py = y - ((frameDir & 2) != 0 ? (moduleHeight + partData[offset + 2]) : -partData[offset + 2]);

                    paintModule(g, partIdx, px, py, dir);
                }
                offset += mult + 1;
            }
        } catch (Exception ex) {

            // Exceptions from bad indices are caught and printed, so a broken frame draws partly
            // and the caller carries on.
            System.out.println("PaintAFrame " + ex);
        }
    }

    /**
     * Pinta o frame da animação.
     */
    final void paintFrame(Graphics g, int frame, int x, int y, int dir) {
        try {
            int partCount = partCounts[frame] & 0xff;
            int mult = (compactFrames ? 4 : 3);
            int offset = partOffsets[frame] * (mult + 1);
            int px, py;
            short moduleWidth, moduleHeight;
            for (int i = 0; i < partCount; i++) {
                int partFlags = partData[offset + mult];
                int partIdx = partData[offset] & 0xff | ((partFlags & 0xc0) << 2);

                if (compactFrames) {

                    currentPalette = partData[offset + 3];

                }

                if ((partFlags & 16) != 0) {
                    //Animação...
                    px = x - ((dir & 1) != 0 ? partData[offset + 1] : -partData[offset + 1]);
                    py = y - ((dir & 2) != 0 ? partData[offset + 2] : -partData[offset + 2]);

                    // The nested frame is drawn with this part's flip bits XORed into dir.
                    paintFrame(g, partIdx, px, py, dir ^ (partFlags & 0xf));
                } //Dimensoes do Modulo
                else {
                    moduleWidth = (short) (widths[partIdx] & 0xff);
                    moduleHeight = (short) (heights[partIdx] & 0xff);
                    px = x - ((dir & 1) != 0 ? (moduleWidth + partData[offset + 1]) : -partData[offset + 1]);

                    py = y - ((dir & 2) != 0 ? (moduleHeight + partData[offset + 2]) : -partData[offset + 2]);

                    paintModule(g, partIdx, px, py, dir ^ (partFlags & 0xf));
                }
                offset += mult + 1;
            }
        } catch (Exception ex) {
            System.out.println("PaintFrame " + ex);
        }
    }

    /**
     * Draws one module with its top-left corner at x, y. pos records how far the method got, for
     * the printed diagnostic.
     */
    final void paintModule(Graphics g, int module, int x, int y, int dir) {
        int pos = 0;
        try {
            pos = 1;
            if (moduleTypes[module] == 0) {
                pos = 2;
                int width = widths[module] & 0xff;
                int height = heights[module] & 0xff;
                if (width <= 0 || height <= 0) {
                    return;
                }

                Image image = null;

                if ((flags & 0x20000000) != 0) {

                    // The atlas for the current palette is built on first use; in this mode
                    // buildImages ignores its other arguments.
                    if (images == null || images[currentPalette] == null) {
                        buildImages(currentPalette, 0, 0, 0);
                    }
                    image = images[currentPalette][0];
                    try {
                        // Draws the module's region of the atlas; exceptions from this call are
                        // caught and dropped.
                        g.drawRegion(image, regionX[module] & 0xff, regionY[module] & 0xff, width, height, Animation.TRANSFORMS[dir & 3], x, y, 0);
                    } catch (Exception e) {

                    }
                    return;
                }
                pos = 3;
                // Uses the image buildImages cached if there is one; otherwise it decodes with the
                // current palette and makes a new image on each call.
                if (images != null && images[currentPalette] != null) {
                    image = images[currentPalette][module];

                }
                if (image == null) {
                    int[] rgb = decodeModulePixels(module, dir);
                    if (rgb == null) {

                        return;
                    }

                    image = Image.createRGBImage(rgb, width, height, hasTransparency);
                }
                pos = 4;
                // Bit 0 flips horizontally and bit 1 vertically; both together equal a 180-degree
                // turn.
                if ((dir & 1) != 0) {
                    if ((dir & 2) != 0) {
                        g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT180, x, y, 0);
                    } else {
                        g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0);
                    }
                } else if ((dir & 2) != 0) {
                    g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);

                } else {
                    g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_NONE, x, y, 0);

                }
                pos = 5;
            } else if (moduleTypes[module] == 2) {
                pos = 6;
                g.setColor(colors[module]);
                pos = 7;
                // setColor ignores the colour's high byte, and MIDP's drawRect outlines an area
                // one pixel wider and taller than the given size.
                g.drawRect(x, y, widths[module] & 0xff, heights[module] & 0xff);
            } else if (moduleTypes[module] == 1) {
                pos = 8;
                g.setColor(colors[module]);
                pos = 9;
                g.fillRect(x, y, widths[module] & 0xff, heights[module] & 0xff);
            }
        } catch (Exception e) {

            System.out.println("PaintModule " + e + " pos=" + pos + " _crt_pal=" + currentPalette);
        }

    }

    /**
     * Expands one module's pixels through palettes[currentPalette] into the static pixelBuffer and
     * returns that buffer, so the result is valid only until the next decode. pixelBuffer must be
     * allocated beforehand and hold width*height entries plus the extra ones that whole packed
     * bytes or long runs write past the end.
     */
    final int[] decodeModulePixels(int module, int dir) {
        if (pixelData == null || pixelOffsets == null) {
            return null;
        }

        int width = widths[module] & 0xff;
        int height = heights[module] & 0xff;
        int[] rgb = pixelBuffer;
        int[] pal;
        // A palette slot with no array ends decoding with null.
        if ((pal = palettes[currentPalette]) == null) {
            return null;
        }
        byte[] srcBuf = pixelData;
        int pos = pixelOffsets[module] & 0xffff;
        int count = width * height;
        int offset = 0;
        // Run form: a byte above 127 is a run of (byte-128) copies of the colour index that
        // follows; a smaller byte is itself one pixel's index. Example: 0x83 0x05 gives three
        // pixels of colour 5.
        if (compression == 10225) {
            while (offset < count) {
                int c;
                if ((c = srcBuf[pos++] & 0xff) > 127) {
                    int clr = pal[srcBuf[pos++] & 0xff];
                    c -= 128;
                    while (c-- > 0) {
                        rgb[offset++] = clr;
                    }
                } else {
                    rgb[offset++] = pal[c];
                }
            }
        } else if (compression == 22258) {
            // Opposite form: a byte above 127 is followed by (byte-128) literal indices; otherwise
            // the byte is a repeat count for the next index. Example: 0x82 1 2 gives pixels 1, 2,
            // and 0x04 7 gives four pixels of colour 7.
            while (offset < count) {
                int c;
                if ((c = srcBuf[pos++] & 0xff) > 127) {
                    c -= 128;
                    while (c-- > 0) {
                        rgb[offset++] = pal[srcBuf[pos++] & 0xff];
                    }
                } else {
                    int clr = pal[srcBuf[pos++] & 0xff];

                    while (c-- > 0) {
                        rgb[offset++] = clr;
                    }
                }
            }
        } else if (compression == 5632) //Leitura de pixels.
        {
            // Two 4-bit indices per byte, high nibble first.
            while (offset < count) {
                rgb[offset++] = pal[(srcBuf[pos] >> 4) & 0xf];
                rgb[offset++] = pal[srcBuf[pos] & 0xf];
                pos++;
            }
        } else if (compression == 1024) {

            // Four 2-bit indices per byte, most significant pair first.
            while (offset < count) {
                rgb[offset++] = pal[(srcBuf[pos] >> 6) & 0x3];
                rgb[offset++] = pal[(srcBuf[pos] >> 4) & 0x3];

                rgb[offset++] = pal[(srcBuf[pos] >> 2) & 0x3];
                rgb[offset++] = pal[srcBuf[pos] & 0x3];
                pos++;
            }
        } else if (compression == 512) {

            // Eight 1-bit indices per byte, most significant bit first.
            while (offset < count) {
                rgb[offset++] = pal[(srcBuf[pos] >> 7) & 0x1];

                rgb[offset++] = pal[(srcBuf[pos] >> 6) & 0x1];
                rgb[offset++] = pal[(srcBuf[pos] >> 5) & 0x1];

                rgb[offset++] = pal[(srcBuf[pos] >> 4) & 0x1];

                rgb[offset++] = pal[(srcBuf[pos] >> 3) & 0x1];
                rgb[offset++] = pal[(srcBuf[pos] >> 2) & 0x1];

                rgb[offset++] = pal[(srcBuf[pos] >> 1) & 0x1];
                rgb[offset++] = pal[srcBuf[pos] & 0x1];
                pos++;
            }
        }
        // Pixels with any alpha become half-transparent (alpha 0x80); fully transparent ones stay
        // as they are.
        if (forceAlpha) {
            for (int i = 0; i < width * height; i++) {

                if ((rgb[i] & 0xFF000000) != 0) {
                    rgb[i] = (0x80 << 24) | (rgb[i] & 0x00FFFFFF);
                }
            }
        }
        return rgb;
    }

    /**
     * Espacamento de Linhas.
     */
    private int lineSpacing = 0;

    final int getLineSpacing() {
        return lineSpacing;
    }

    /**
     * Applies to later wrapText calls, which add it once per line and subtract it once at the end.
     */
    final void setLineSpacing(int value) {
        lineSpacing = value;
    }

    /**
     * Espaçamento de Caracteres.
     */
    private int charSpacing = 0;

    /**
     * Added after every glyph in wrapText and drawTextLayout; wrapText subtracts it once from
     * maxLineWidth.
     */
    final void setCharSpacing(int value) {
        charSpacing = value;
    }

    /**
     * Height of the lines counted by the last wrapText call, without the spacing after the last
     * one; shared by every font.
     */
    static int totalHeight;
    /**
     * Mapeia os caracteres para os índices dos quadros da fonte.
     */
    static byte[] charMap;
    /**
     * Mostra a linha de modelo de texto de quantidade.
     */
    static byte[] lineCharCounts = new byte[40];

    /**
     * Mostra a linha do modelo de texto da largura.
     */
    static short[] lineWidths = new short[40];

    /**
     * Mostra o comprimento da linha do modelo de texto.
     */
    static int maxLineWidth;

    	/**
    	 * Fills the static line tables (up to 40 lines) with character counts and widths, and sets
    	 * maxLineWidth and totalHeight. totalHeight counts only lines after startLine up to endLine.
    	 * This shared state is overwritten by every call.
    	 */
    	final void wrapText(String s, int width, int startLine, int endLine) {
		int lineId = 0;
		short lineWidth = 0;
		byte lineChars = 0;
		int len = s.length();
		int curChar = 0;
		// Reserves one advance of frame 0's glyph; an advance is the glyph's first-part module
		// width plus charSpacing minus its x adjustment.
		int usableWidth = width - ((widths[partData[partOffsets[0] << 2] & 0xFF] & 0xFF) + charSpacing - (partData[(partOffsets[0] << 2) + 1] - partData[partOffsets[1]]));
		boolean escaped = false;
		// All 40 slots are cleared because drawTextLayout reads lines up to its end argument
		// whether or not this call reached them.
		for (int i = 0; i < lineCharCounts.length; i++) {
			lineCharCounts[i] = 0;
			lineWidths[i] = 0;
		}
		maxLineWidth = 0;
		totalHeight = 0;
		// Running i up to len treats the end as a final newline so the last word is committed;
		// that extra character is not counted.
		for (int i = 0; i <= len; i++) {
			curChar = (i == len ? '\n' : s.charAt(i) & 0xFF);
			if (i != len) {
				// Every real character counts, escapes and breaks included, because drawTextLayout
				// walks the text by these counts.
				lineChars++;
			}
			// On a break, if the pending word doesn't fit, the current line is closed first and
			// the word goes alone to the next line, which is then closed too.
			if (curChar == '\t' || curChar == '\n' || curChar == 'n' && escaped || curChar == 't' && escaped) {
				if (lineWidths[lineId] + lineWidth > usableWidth) {
					if (lineWidths[lineId] > maxLineWidth) {
						maxLineWidth = lineWidths[lineId];
					}
					lineId++;
					// Only lines after startLine, up to endLine, add height.
					if (lineId > startLine && lineId <= endLine) {
						totalHeight += lineSpacing + (heights[partData[partOffsets[0] << 2] & 0xFF] & 0xFF);
					}
					// Stops at the 40-line table size; text beyond it is not laid out.
					if (lineId == lineWidths.length) {
						break;
					}
					lineWidths[lineId] = 0;
					lineCharCounts[lineId] = 0;
					if (lineId + 1 != lineWidths.length) {
						lineCharCounts[lineId + 1] = 0;
						lineWidths[lineId + 1] = 0;
					}
				} else if (lineWidths[lineId] + lineWidth > maxLineWidth) {
					maxLineWidth = (lineWidths[lineId] + lineWidth);
				}
				lineWidths[lineId] += lineWidth;
				lineCharCounts[lineId] += lineChars;
				lineChars = 0;
				lineWidth = 0;
				lineId++;
				if (lineId > startLine && lineId <= endLine) {
					totalHeight += lineSpacing + (heights[partData[partOffsets[0] << 2] & 0xFF] & 0xFF);
				}
				if (lineId == lineWidths.length) {
					break;
				}
				lineCharCounts[lineId] = 0;
				lineWidths[lineId] = 0;
				if (lineId + 1 != lineWidths.length) {
					lineCharCounts[lineId + 1] = 0;
					lineWidths[lineId + 1] = 0;
				}
				if (curChar == '\t' || curChar == 't' && escaped) {
					while (lineId % 5 != 0 && lineId < lineWidths.length) {
						lineCharCounts[lineId] = 0;
						lineWidths[lineId] = 0;
						lineId++;
						if (endLine - startLine != 5 && lineId > startLine && lineId <= endLine) {
							totalHeight += lineSpacing + (heights[partData[partOffsets[0] << 2] & 0xFF] & 0xFF);
						}
					}
				}
				escaped = false;
			} else if (curChar == '\\' && !escaped) {
				escaped = true;
			} else if (escaped) {
				escaped = false;
			} else {
				// charMap is indexed directly here, so it needs an entry for every code that
				// occurs, 0-255 after masking.
				short idx = (short) (charMap[curChar] & 0xFF);
				// Characters without a usable glyph frame are measured as spaces.
				if (idx >= partOffsets.length || partCounts[idx] == 0) {
					curChar = ' ';
					idx = (short) (charMap[' '] & 0xFF);
				}
				short w = (short) (widths[partData[partOffsets[idx] << 2] & 0xFF] & 0xFF);
				int xAdjust = (partData[(partOffsets[idx] << 2) + 1] - partData[partOffsets[1]]);
				if (curChar == ' ') {
					if (lineWidths[lineId] + lineWidth > usableWidth) {
						if (lineWidths[lineId] > maxLineWidth) {
							maxLineWidth = lineWidths[lineId];
						}
						lineWidths[lineId] -= (w + charSpacing - xAdjust);
						lineId++;
						if (lineId > startLine && lineId <= endLine) {
							totalHeight += lineSpacing + (heights[partData[partOffsets[0] << 2] & 0xFF] & 0xFF);
						}
						if (lineId == lineWidths.length) {
							break;
						}
						lineCharCounts[lineId] = lineChars;
						lineWidths[lineId] = (short) (lineWidth + (w + charSpacing - xAdjust));
						if (lineId + 1 != lineWidths.length) {
							lineCharCounts[lineId + 1] = 0;
							lineWidths[lineId + 1] = 0;
						}
					} else {
						lineWidths[lineId] += (short) (lineWidth + (w + charSpacing - xAdjust));
						lineCharCounts[lineId] += lineChars;
					}
					lineChars = 0;
					lineWidth = 0;
				} else {
					// Other glyphs only grow the pending word; wrapping is decided at the next
					// space or break.
					lineWidth += w + charSpacing - xAdjust;
				}
			}
		}
		// Removes the spacing after the last counted line and after the last glyph.
		totalHeight -= lineSpacing;
		maxLineWidth -= charSpacing;
	}

    final int drawTextById(Graphics g, int textId, int x, int y, int anchor) {
        return drawTextInBox(g, Game.getText(textId), x, y, anchor, 132, 0, 40, false);
    }

    /**
     * Same as drawTextById but with a caller-chosen width and an optional band.
     */
    final int drawTextByIdAligned(Graphics g, int textId, int x, int y, int anchor, int width, boolean clearBackground) {
        return drawTextInBox(g, Game.getText(textId), x, y, anchor, width, 0, 40, clearBackground);
    }

    final int drawTextAligned(Graphics g, String text, int x, int y, int anchor, int width, boolean clearBackground) {
        return drawTextInBox(g, text, x, y, anchor, width, 0, 40, clearBackground);
    }

    final int drawText(Graphics g, String text, int x, int y, int anchor) {
        return drawTextInBox(g, text, x, y, anchor, 132, 0, 40, false);
    }

    final int drawTextInBox(Graphics g, String text, int x, int y, int anchor, int width, int start, int end, boolean clearBackground) {
        return drawTextLayout(g, text, x, y, anchor, width, start, end, clearBackground, false);
    }

    /**
     * Wraps text to width, places the block by anchor, then draws lines start to end-1 glyph by
     * glyph with paintFrame and returns totalHeight. \0 to \9 switch currentPalette, and the
     * change stays after the call; unlimitedWidth only skips the clamp against the right edge.
     */
    final int drawTextLayout(Graphics g, String text, int x, int y, int anchor, int width, int start, int end, boolean clearBackground, boolean unlimitedWidth) {
        int oldLineSpacing = lineSpacing;
        // Gets line spacing 2 for this call only when this font draws that exact String object,
        // since the text is compared by reference.
        if ((this == Game.specialFont) && (text == Game.specialText)) {
            setLineSpacing(2);
        }
        int lineHeight, lineY, charX, charIndex;
        boolean escaped = false;
        // Line height is the height of frame 0's first-part module plus lineSpacing.
        lineHeight = partData[(partOffsets[0] << 2)] & 0xFF;
        lineHeight = lineSpacing + (heights[lineHeight] & 0xFF);
        wrapText(text, width, start, end);
        // BOTTOM and VCENTER shift by the wrapped height; with any other anchor y is the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= totalHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (totalHeight >> 1);
        }
        lineY = y;
        if (clearBackground) {
            // The band runs from 4 pixels above the text to 3 below it.
            Game.drawBand(lineY - 4, lineY + totalHeight + 3);
        }
        charIndex = 0;
        // Skips the characters of the lines before start, so charIndex points at the first line
        // drawn.
        for (int line = 0; line < start; line++) {
            charIndex += lineCharCounts[line];
        }
        for (int line = start; line < end; line++) {
            int count = lineCharCounts[line] & 0xFF;
            charX = x;
            // RIGHT and HCENTER align by the width from wrapText; HCENTER at x 66 with a 40-pixel
            // line starts at 46.
            if ((anchor & Graphics.RIGHT) != 0) {
                charX -= lineWidths[line];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                charX -= (lineWidths[line] >> 1);
            }
            // Keeps the line inside 1..131 unless unlimitedWidth is set; a line wider than 130
            // still ends up starting at 1.
            if (!unlimitedWidth) {
                if (charX < 1) {
                    charX = 1;
                }
                if (charX + lineWidths[line] >= 132) {
                    charX = 131 - lineWidths[line];
                }
            }
            if (charX < 1) {
                charX = 1;
            }
            escaped = false;
            // Aligns the glyphs with the x offset of the first part of frame 1.
            charX -= getPartOffsetX(1, 0);
            for (int j = 0; j < count; j++) {
                int c = text.charAt(charIndex) & 0xFF;
                // A break consumes its character and ends the line even if the count has more
                // left.
                if (c == '\n' || c == 'n' && escaped) {
                    charIndex++;
                    break;
                } else if (c == '\t' || (c == 't' && escaped)) {
                    // In a 5-line view a tab ends all drawing, leaving the rest for another page.
                    if (end - start == 5) {
                        setLineSpacing(oldLineSpacing);
                        return totalHeight;
                    }
                    charIndex++;
                    break;
                } else if (c == '\\' && !escaped) {
                    charIndex++;
                    escaped = true;
                } else if (escaped) {
                    // Troca de paleta: "\0" a "\9".
                    if (c >= '0' && c <= '9') {
                        currentPalette = c - '0';
                    }
                    charIndex++;
                    escaped = false;
                } else {
                    // Unlike wrapText, codes beyond charMap fall back to a space here.
                    if (c >= charMap.length) {
                        c = ' ';
                    }
                    int idx = charMap[c] & 0xff;
                    if (idx >= partOffsets.length || partCounts[idx] == 0) {
                        c = ' ';
                        idx = charMap[c] & 0xff;
                    }
                    // A space that ends a line is consumed but neither drawn nor advanced over.
                    if (c == ' ' && (j == count - 1)) {
                        charIndex++;
                    } else {
                        int glyphModule = partData[(partOffsets[idx] << 2)] & 0xFF;
                        int xAdjust = (partData[(partOffsets[idx] << 2) + 1] - partData[partOffsets[1]]);
                        // Frame 0 is never painted, but its advance is still added.
                        if (idx != 0) {
                            paintFrame(g, idx, charX, lineY, 0);
                        }
                        charX += (widths[glyphModule] & 0xFF) + charSpacing - xAdjust;
                        charIndex++;
                    }
                }
            }
            lineY += lineHeight;
        }
        if ((this == Game.specialFont) && (text == Game.specialText)) {
            setLineSpacing(oldLineSpacing);
        }
        return totalHeight;
    }

}
