/*
 * Walks the main menu's seven entries from top to bottom with DOWN and UP, then chooses each entry
 * in turn and checks the screen, overlay or status it leads to. Each time it returns to the menu
 * with RIGHT_SOFT before the next entry, and it ends by choosing exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest extends GameHarness {
    @Test
    public void movesThroughSevenEntriesAndChoosesEach() {
        toMainMenu();
        for (int i = 1; i <= 7; i++) {
            press(DOWN);
            // i % 7 shows the wrap: the seventh DOWN comes back to entry 0.
            assertEquals(i % 7, get(screen, "menuIndex"));
        }
        press(UP);
        assertEquals("up wraps to the last entry", 6, get(screen, "menuIndex"));
        // From entry 6, DOWN wraps back to entry 0 before FIRE.
        press(DOWN);

        press(FIRE);
        assertEquals("斗坛争霸 without a purchase opens the purchase screen", 17409, Overlay.state);
        press(RIGHT_SOFT);
        frames(1);
        assertEquals(0, Overlay.state);
        assertEquals(1, state());

        // Indexed by entry. The loop starts at entry 0, so two DOWN presses reach entry 2. From
        // entry 2, two DOWN presses and one UP reach entry 3.
        int[] screens = {0, 0, 2, 3};
        for (int entry = 2; entry <= 3; entry++) {
            press(DOWN);
            press(DOWN);
            if (entry == 3) {
                press(UP);
            }
            assertEquals(entry, get(screen, "menuIndex"));
            press(FIRE);
            frames(1);
            assertEquals(screens[entry], state());
            press(RIGHT_SOFT);
            frames(1);
            assertEquals(1, state());
        }
        int[] pages = {6, 255, 262};
        for (int entry = 4; entry <= 6; entry++) {
            while (((Integer) get(screen, "menuIndex")).intValue() != entry) {
                press(DOWN);
            }
            press(FIRE);
            assertEquals("info page", 17413, Overlay.state);
            assertEquals(pages[entry - 4], screen.overlay.pageType);
            if (entry == 4) {
                java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<String>();
                // Records the text of every message the emulator shows, so the platform request
                // can be checked once it is reported.
                org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(text));
                press(FIRE);
                assertEquals("访问 asked the platform to open the URL; the emulator declines", 3, ProgressFlags.status);
                until("the request reported", () -> !asked.isEmpty());
                assertTrue(asked.get(0), asked.get(0).endsWith(": http://wap.game.example/000.aspx?sid=000000"));
                frames(1);
                assertEquals("and the page goes back", 0, Overlay.state);
            } else if (entry == 5) {
                press(RIGHT_SOFT);
                assertEquals("返回 closes the page", 0, Overlay.state);
            }
        }
        press(RIGHT_SOFT);
        // Passing GameCanvas.class makes get read a static field.
        assertTrue("退出 stops the game", ((Boolean) get(GameCanvas.class, "stopRequested")).booleanValue());
    }
}
