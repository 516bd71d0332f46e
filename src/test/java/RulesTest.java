/*
 * Checks the game's low-level rules by calling its own methods through Phone after one boot to the
 * menu: resource packs, text banks, direction maths, square root, random ranges, key slots, text
 * drawing, module painting, sound queueing and the save record. Expected values come from fixed
 * tables or from reading the packs straight off disk with entries(). Tests run in name order, and
 * those that change shared game fields hold the monitor of Phone.game while they do.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on, run through the booted game's own code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToMenu(true);
    }

    /** The pack as a file: entry i of the count-and-offsets container. */
    static byte[][] entries(String pack) throws Exception {
        byte[] all;
        try (FileInputStream in = new FileInputStream("src/main/resources/" + pack)) {
            all = in.readAllBytes();
        }
        java.nio.ByteBuffer d = java.nio.ByteBuffer.wrap(all).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The header is an unsigned little-endian short count n, and the mask keeps counts above
        // 32767 positive.
        int n = d.getShort() & 0xffff;
        int[] off = new int[n];
        // Stored offsets count from the end of the header, which is 2 + 4n bytes long. With n = 3
        // and stored offsets 0, 5 and 9, the header is 14 bytes, so the absolute offsets are 14,
        // 19 and 23.
        for (int i = 0; i < n; i++) off[i] = d.getInt() + 2 + 4 * n;
        // The last offset only marks where the data ends, so n offsets give n - 1 entries. In the
        // example, entry 0 is bytes 14 to 19 and entry 1 is bytes 19 to 23.
        byte[][] e = new byte[n - 1][];
        for (int i = 0; i + 1 < n; i++) e[i] = Arrays.copyOfRange(all, off[i], off[i + 1]);
        return e;
    }

    @Test
    public void packReaderReadsEachEntryInAnyOrder() throws Exception {
        byte[][] e = entries("e");
        // The whole open, read and close sequence runs under the Phone.game monitor, so other code
        // locking the same object cannot interleave with it.
        synchronized (Phone.game) {
            Phone.call("openResource", "/e");
            assertArrayEquals(e[3], (byte[]) Phone.call("readEntry", 3));
            assertArrayEquals(e[4], (byte[]) Phone.call("readEntry", 4));
            assertArrayEquals("seeking back reopens the pack", e[1], (byte[]) Phone.call("readEntry", 1));
            assertArrayEquals(e[e.length - 1], (byte[]) Phone.call("readEntry", e.length - 1));
            // Index e.length + 1 lies beyond every entry.
            assertNull("past the last entry", Phone.call("readEntry", e.length + 1));
            Phone.call("closeResource");
        }
    }

    @Test
    public void textBanksSplitOnZeroBytes() throws Exception {
        // ISO-8859-1 maps each byte to one char, so string positions match byte positions. The -1
        // limit keeps trailing empty strings, which makes the last text sit at length - 2.
        String[] bank2 = new String(entries("o")[2], "ISO-8859-1").split("\0", -1);
        String[] bank0 = new String(entries("o")[0], "ISO-8859-1").split("\0", -1);
        synchronized (Phone.game) {
            Phone.call("loadText", 2);
            assertEquals(bank2[4], Phone.call("getText", 4));
            assertEquals("each text ends with a zero byte", "", bank2[bank2.length - 1]);
            assertEquals(bank2[bank2.length - 2], Phone.call("getText", bank2.length - 2));
            Phone.call("loadText", 0);
            assertEquals(bank0[7], Phone.call("getText", 7));
            // The test ends with bank 2 loaded again after switching to bank 0.
            Phone.call("loadText", 2);
        }
    }

    @Test
    public void directionOfSplitsTheTurnIntoTwelveAndAxesWinPast25To7() throws Exception {
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            // Y is negated, so k counts counter-clockwise from +x on a screen whose y grows
            // downward. For k = 3, (0, -100) points straight up and must give direction 3.
            assertEquals("direction " + k, k, Phone.call("directionOf", (int) Math.round(100 * Math.cos(a)), (int) -Math.round(100 * Math.sin(a))));
        }
        // At (26, 7) the slope 7/26 is about 0.269, just above tan 15°, yet the point still counts
        // as direction 0. At (25, -7) the slope is 0.28, and the point moves to direction 1.
        assertEquals(0, Phone.call("directionOf", 26, 7));
        assertEquals(1, Phone.call("directionOf", 25, -7));
        assertEquals("equal magnitudes take the steeper side", 2, Phone.call("directionOf", 5, -5));
    }

    @Test
    public void directionFourIsOnlyTheHalfPlaneAbove() throws Exception {
        // Ship is loaded through the game's class loader, so the instance has the class the game's
        // methods expect. Its no-argument constructor needs setAccessible.
        java.lang.reflect.Constructor<?> ship = Phone.game.getClassLoader().loadClass("Ship").getDeclaredConstructor();
        ship.setAccessible(true);
        Object from = ship.newInstance(), to = ship.newInstance();
        // Positions are passed as value << 8, an 8-bit fixed-point form.
        Phone.place(from, 100 << 8, 100 << 8);
        Phone.place(to, 90 << 8, 99 << 8);
        assertEquals("above", true, Phone.call("isInDirection", from, to, 4));
        // This target is 1 unit below and 100 to the left. Direction 4 rejects it, but direction 5
        // still accepts it.
        Phone.place(to, 0, 101 << 8);
        assertEquals("below and far to the left", false, Phone.call("isInDirection", from, to, 4));
        assertEquals(true, Phone.call("isInDirection", from, to, 5));
    }

    @Test
    public void integerSquareRootRoundsDown() throws Exception {
        // 46341² is 2147488281, which is above Integer.MAX_VALUE, so the largest int must give
        // 46340.
        int[][] cases = {{0, 0}, {1, 1}, {15, 3}, {16, 4}, {17, 4}, {999999, 999}, {Integer.MAX_VALUE, 46340}};
        for (int[] c : cases) assertEquals("isqrt " + c[0], c[1], Phone.call("integerSqrt", c[0]));
    }

    @Test
    public void randomRangeStaysInsideItsBounds() throws Exception {
        boolean low = false, high = false;
        // The upper bound 4 is exclusive, which leaves seven values from -3 to 3. Missing an end
        // in 400 draws has chance (6/7)^400, which is negligible.
        for (int i = 0; i < 400; i++) {
            int v = (Integer) Phone.call("randomRange", -3, 4);
            assertTrue(v + " in -3..3", v >= -3 && v <= 3);
            low |= v == -3;
            high |= v == 3;
        }
        assertTrue(low && high);
        // Equal bounds return that bound, not an error or an empty range.
        assertEquals("equal bounds", 5, Phone.call("randomRange", 5, 5));
    }

    @Test
    public void keyCodesMapToSlots() throws Exception {
        // 42, 35, 48, 49 and 57 are the ASCII codes of '*', '#', '0', '1' and '9'. Code 99 has no
        // slot and maps to 0. The comparison casts to byte, matching the type mapKeyCode returns.
        int[][] map = {{Phone.SOFT_LEFT, 13}, {Phone.SOFT_RIGHT, 14}, {Phone.UP, 3}, {Phone.LEFT, 5}, {Phone.RIGHT, 7},
                {Phone.DOWN, 9}, {Phone.FIRE, 6}, {42, 11}, {35, 12}, {48, 1}, {49, 2}, {57, 10}, {99, 0}};
        for (int[] m : map) assertEquals("key " + m[0], (byte) m[1], Phone.call("mapKeyCode", m[0]));
        long start = System.currentTimeMillis();
        // Pressing and then releasing the key leaves no key held for later tests.
        Phone.call("keyPressed", 42);
        assertTrue("the star key holds nothing up", System.currentTimeMillis() - start < 2000);
        Phone.call("keyReleased", 42);
    }

    @Test
    public void textWrapsIntoFortyLinesAndTheSpecialTextKeepsItsSpacingToItself() throws Exception {
        Object font = Phone.get("fontSprite");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 39; i++) text.append('\n');
        for (int i = 0; i < 100; i++) text.append('x'); // the 40th line, one word too wide for it
        // Thirty-nine newlines followed by one 100-character word make the word fall on the 40th
        // line.
        Phone.invoke(font, "wrapText", text.toString(), 40, 0, 40);
        Phone.invoke(font, "setLineSpacing", 0);
        // The font is installed as the special font with a one-character special text. Its spacing
        // is set to 0 first, so a spacing other than 0 afterwards would come from drawing the
        // special text.
        Phone.set("specialFont", font);
        Phone.set("specialText", "x");
        Phone.invoke(font, "drawText", javax.microedition.lcdui.Image.createImage(132, 20).getGraphics(), Phone.get("specialText"), 0, 0, 20);
        // Both fields are cleared so that later tests draw no special text.
        Phone.set("specialFont", null);
        Phone.set("specialText", null);
        assertEquals("spacing of later texts", 0, Phone.invoke(font, "getLineSpacing"));
    }

    @Test
    public void aRectangleModuleWiderThan127PixelsIsDrawn() throws Exception {
        Object font = Phone.get("fontSprite");
        Class<?> c = font.getClass();
        byte[] types = (byte[]) Phone.field(c, "moduleTypes").get(font), widths = (byte[]) Phone.field(c, "widths").get(font);
        byte[] heights = (byte[]) Phone.field(c, "heights").get(font);
        int[] colors = (int[]) Phone.field(c, "colors").get(font);
        // Module 0 is changed in place and restored after painting, because the arrays are the
        // font's own.
        byte type = types[0], width = widths[0], height = heights[0];
        int[] red = new int[types.length];
        red[0] = 0xFF0000;
        Phone.field(c, "colors").set(font, red);
        types[0] = 1;
        // 200 stored in a signed byte reads back as -56, so painting draws the full width only if
        // it reads the width as unsigned.
        widths[0] = (byte) 200;
        heights[0] = 4;
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(200, 4);
        Phone.invoke(font, "paintModule", image.getGraphics(), 0, 0, 0, 0);
        types[0] = type;
        widths[0] = width;
        heights[0] = height;
        Phone.field(c, "colors").set(font, colors);
        int[] pixel = new int[1];
        // Pixel (150, 2) lies past x = 127, and the mask drops the alpha byte before the
        // comparison.
        image.getRGB(pixel, 0, 1, 150, 2, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void soundsQueueAtTheChosenVolumeAndNotAtZero() throws Exception {
        // pendingVolume is a static field of SoundPlayer, so it is read and set with a null
        // target.
        Class<?> player = Phone.game.getClassLoader().loadClass("SoundPlayer");
        synchronized (Phone.game) {
            Phone.set("volumeLevel", 2);
            Phone.call("playSound", 5);
            // Volume level 2 queues a pending volume of 66.
            assertEquals(66, Phone.field(player, "pendingVolume").get(null));
            // A sentinel value shows whether the next playSound writes anything at all.
            Phone.field(player, "pendingVolume").set(null, -7);
            Phone.set("volumeLevel", 0);
            Phone.call("playSound", 6);
            assertEquals("volume 0 queues nothing", -7, Phone.field(player, "pendingVolume").get(null));
        }
    }

    @Test
    public void recordKeepsItsLayoutAndAWrongSizeIsIgnored() throws Exception {
        synchronized (Phone.game) {
            Phone.set("money", 123456789);
            Phone.set("currentChapter", (byte) 1);
            Phone.set("volumeLevel", 2);
            // Passing true saves and passing false loads. The fields are changed between the two
            // calls, so the asserts can only pass if the values come back from the record.
            assertTrue((Boolean) Phone.call("syncSaveData", true));
            Phone.set("money", 0);
            Phone.set("currentChapter", (byte) 0);
            Phone.set("volumeLevel", 0);
            assertTrue((Boolean) Phone.call("syncSaveData", false));
            assertEquals(123456789, Phone.getInt("money"));
            assertEquals(1, Phone.getInt("currentChapter"));
            assertEquals(2, Phone.getInt("volumeLevel"));

            // The test takes the first listed record store as the game's store and reads its
            // record 1.
            RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
            byte[] record = rs.getRecord(1);
            assertEquals(Phone.getInt("recordSize"), record.length);
            assertEquals("volume in byte 0", 2, record[0]);
            assertEquals("money big-endian in bytes 3-6", 123456789,
                    (record[3] & 255) << 24 | (record[4] & 255) << 16 | (record[5] & 255) << 8 | record[6] & 255);
            // The record is replaced with 10 bytes, not recordSize bytes, so loading is refused
            // and the fields keep their values.
            rs.setRecord(1, new byte[10], 0, 10);
            rs.closeRecordStore();
            assertFalse((Boolean) Phone.call("syncSaveData", false));
            assertEquals("nothing read from the short record", 123456789, Phone.getInt("money"));
        }
    }
}
