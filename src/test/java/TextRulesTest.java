/*
 * Checks TextLayout.split and wrapWidths on plain strings. It then reads one pack from ImageLoader
 * twice, once through a stream giving a single byte per array read. The image, eight
 * CharacterProfile records and the first TextLayout line must match between the two.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** TextLayout's text helpers, and the packs read into images, profiles and texts. */
public class TextRulesTest extends GameHarness {

    @Test
    public void splitCountsEveryDelimiter() {
        // Each delimiter ends a field, so a trailing one yields a final empty string, which
        // String.split would drop.
        assertArrayEquals(new String[] {"a", "b", ""}, TextLayout.split("a|b|", "|"));
        assertArrayEquals(new String[] {"a", "", "b"}, TextLayout.split("a||b", "|"));
        assertArrayEquals(new String[] {"abc"}, TextLayout.split("abc", "|"));
    }

    @Test
    public void wrapWidthsCutsTheTextIntoTheLongestSegmentsThatFit() {
        String text = "\u6597\u5730\u4e3b\u7531\u4e09\u4eba\u53c2\u4e0e, two farmers against the landlord; "
                + "\u5730\u4e3b\u5148\u51fa\u724c\u3002";
        // wrapWidths puts the segment count in element 0 and each segment's length in characters
        // after it. Each segment fits max pixels in smallFont, each but the last is the longest
        // that fits, and the lengths add up to the whole text.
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

    /** A stream that hands out one byte a read, as a compressed jar entry may hand out fewer than asked. */
    static DataInputStream trickle(InputStream in) {
        // Only the array read is capped at one byte; single-byte reads pass through
        // FilterInputStream unchanged.
        return new DataInputStream(new FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    @Test
    public void packsAreReadWholeWhenTheStreamHandsOutFewerBytesThanAsked() throws Exception {
        ImageLoader sheet = new ImageLoader('r', 0, 0);
        set(sheet, "stream", trickle((InputStream) get(sheet, "stream")));
        assertEquals(240, sheet.nextImage().getWidth());
        // plain and slow read entry 12 in step, so a reader that took one short read as complete
        // would leave slow behind and the later comparisons would differ.
        DataInputStream plain = sheet.openStream(12);
        DataInputStream slow = trickle(new ImageLoader('r', 0, 0).openStream(12));
        assertEquals(plain.readByte(), slow.readByte());
        for (int i = 0; i < 8; i++) {
            CharacterProfile a = new CharacterProfile(), b = new CharacterProfile();
            a.load(plain);
            b.load(slow);
            assertEquals(a.name + a.description + String.join("", a.unlockHints), b.name + b.description + String.join("", b.unlockHints));
        }
        TextLayout text = new TextLayout(slow);
        assertEquals(new TextLayout(plain).getLine(0), text.getLine(0));
        assertTrue(text.getLine(0).length() > 0);
    }
}
