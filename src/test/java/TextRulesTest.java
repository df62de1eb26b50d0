import static org.junit.Assert.*;

import org.junit.Test;

/** TextLayout's text helpers. */
public class TextRulesTest extends GameHarness {

    @Test
    public void splitCountsEveryDelimiter() {
        assertArrayEquals(new String[] {"a", "b", ""}, TextLayout.split("a|b|", "|"));
        assertArrayEquals(new String[] {"a", "", "b"}, TextLayout.split("a||b", "|"));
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
