/*
 * Opens the help screen from the fourth main-menu entry and walks all four tabs. On each tab it
 * checks that there is text, that the page count matches the text, and that paging and tab moves
 * stop at the last item. It then goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends GameHarness {
    @Test
    public void fourTabsAndTheirPages() {
        toMainMenu();
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        frames(1);
        assertEquals(3, state());
        int[] pages = (int[]) get(screen, "pageCounts");
        TextLayout[] texts = (TextLayout[]) get(screen, "helpPages");
        for (int tab = 0; tab < 4; tab++) {
            assertEquals(tab, get(screen, "cursor"));
            assertTrue("tab " + tab + " has text", texts[tab].lineCount > 0 && texts[tab].getLine(0).length() > 0);
            // The page count is the line count divided by 12, rounded up: 25 lines give (25+11)/12
            // = 3 pages.
            assertEquals("12 lines a page", (texts[tab].lineCount + 11) / 12, pages[tab]);
            // Presses DOWN once more than there are pages, so the check below proves that paging
            // stops at the last page.
            for (int page = 1; page < pages[tab] + 1; page++) {
                press(DOWN);
            }
            assertEquals("pages stop at the last", pages[tab] - 1, ((int[]) get(screen, "sceneCursor"))[tab]);
            press(UP);
            press(RIGHT);
        }
        assertEquals("tabs stop at the last", 3, get(screen, "cursor"));
        assertEquals("a new tab opens on its first page", 0, ((int[]) get(screen, "sceneCursor"))[3]);
        press(RIGHT_SOFT);
        frames(1);
        assertEquals(1, state());
    }
}
