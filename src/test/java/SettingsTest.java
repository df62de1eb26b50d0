/*
 * Toggles sound off and on from the main menu's third entry, read through GameCanvas.stateEnabled
 * (0 off, 80 on), then turns the other three rows off. Before each restart ranked mode's profile
 * screen is entered and left with RIGHT_SOFT, and only then are the values expected back. Turning
 * speech on again survives the same way, while preview stays off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends GameHarness {
    @Test
    public void fourTogglesKeptInTheRecordStore() {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        frames(1);
        assertEquals(2, state());
        press(FIRE);
        assertEquals("sound off", 0, GameCanvas.stateEnabled);
        press(FIRE);
        assertEquals("sound on", 80, GameCanvas.stateEnabled);
        for (int row = 1; row <= 3; row++) {
            press(DOWN);
            press(FIRE);
        }
        assertFalse(screen.speechEnabled);
        assertFalse(screen.previewEnabled);
        assertFalse(screen.hintsEnabled);
        press(RIGHT_SOFT);
        frames(1);
        assertEquals(1, state());

        // ranked mode's profile screen saves them when it is left
        press(UP);
        press(UP);
        buyRanked();
        press(RIGHT_SOFT);
        frames(1);

        restart();
        toMainMenu();
        assertFalse(screen.speechEnabled);
        assertFalse(screen.previewEnabled);
        assertFalse(screen.hintsEnabled);

        press(DOWN);
        press(DOWN);
        press(FIRE);
        frames(1);
        press(DOWN);
        press(FIRE);
        assertTrue(screen.speechEnabled);
        press(RIGHT_SOFT);
        frames(1);
        press(UP);
        press(UP);
        // Ranked mode is already bought, so FIRE on the top entry opens its profile screen at
        // once, and RIGHT_SOFT leaves it.
        press(FIRE);
        frames(1);
        press(RIGHT_SOFT);
        frames(1);
        restart();
        toMainMenu();
        assertTrue("turned on again, kept on", screen.speechEnabled);
        assertFalse(screen.previewEnabled);
    }
}
