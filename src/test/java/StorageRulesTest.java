import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The save buffer's packed fields, ImageLoader's image cache and TextLayout's text helpers. */
public class StorageRulesTest extends GameHarness {

    @Test
    public void packedFieldsAreLittleEndianAndStopAtTheBufferEnd() {
        if (get(GameCanvas.class, "saveData") == null) {
            GameCanvas.loadRecords();
        }
        byte[] data = (byte[]) get(GameCanvas.class, "saveData");
        byte[] kept = data.clone();
        try {
            assertEquals(308, data.length);
            GameCanvas.writePacked(0x12345678, 0x104, 2);
            assertEquals("offset 16 + stride 2 * 4 bytes", 0x78, data[24]);
            assertEquals(0x12, data[27]);
            assertEquals(0x12345678, GameCanvas.readPacked(0x104, 2));

            GameCanvas.writePacked(0x44332211, 306 << 4 | 4, 0);
            assertEquals("cut short: bytes 306 and 307 only", 0x11, data[306]);
            assertEquals(0x22, data[307]);
            assertEquals(0x2211, GameCanvas.readPacked(306 << 4 | 4, 0));

            byte[] before = data.clone();
            GameCanvas.writePacked(-1, 300 << 4 | 2, 4);
            assertArrayEquals("a field starting at 308 is not written", before, data);
            assertEquals(0, GameCanvas.readPacked(300 << 4 | 2, 4));
            assertEquals("a field starting at 307 still reads", 0x22, GameCanvas.readPacked(299 << 4 | 2, 4));
        } finally {
            System.arraycopy(kept, 0, data, 0, kept.length);
        }
    }

    @Test
    public void imageCacheReplacesTheLeastRecentlyUsedSlot() throws Exception {
        ImageLoader loader = new ImageLoader('s', 50, 3);
        Image a = loader.select(0), b = loader.select(2), c = loader.select(3);
        assertNotNull(a);
        assertSame("select also sets image", c, loader.image);
        assertSame("hit", a, loader.select(0));
        Image d = loader.select(4);
        assertSame("a hit keeps the oldest entry", a, loader.select(0));
        assertSame(c, loader.select(3));
        assertSame(d, loader.select(4));
        assertNotSame("the least recently used was replaced", b, loader.select(2));
        loader.close();
    }

    @Test
    public void splitCountsEveryDelimiter() {
        assertArrayEquals(new String[] {"a", "b", ""}, TextLayout.split("a|b|", "|"));
        assertArrayEquals(new String[] {"a", "", "b"}, TextLayout.split("a||b", "|"));
        assertArrayEquals(new String[] {"x", "y"}, TextLayout.split("x::y", "::"));
        assertArrayEquals(new String[] {"abc"}, TextLayout.split("abc", "|"));
    }

    @Test
    public void wrapWidthsCutsTheTextIntoTheLongestSegmentsThatFit() {
        String text = "\u6597\u5730\u4e3b\u7531\u4e09\u4eba\u53c2\u4e0e, two farmers against the landlord; "
                + "\u5730\u4e3b\u5148\u51fa\u724c\u3002";
        int max = 60;
        byte[] w = TextLayout.wrapWidths(text, max, 2);
        assertTrue(w[0] > 2);
        int start = 0;
        for (int k = 1; k <= w[0]; k++) {
            assertTrue(GameCanvas.smallFont.substringWidth(text, start, w[k]) <= max);
            if (k < w[0]) {
                assertTrue("one more character would not fit",
                        GameCanvas.smallFont.substringWidth(text, start, w[k] + 1) > max);
            }
            start += w[k];
        }
        assertEquals(text.length(), start);
        byte[] one = TextLayout.wrapWidths("ab", max, 2);
        assertEquals(1, one[0]);
        assertEquals(2, one[1]);
    }
}
