/*
 * Starts practice from the main menu's second entry. While flag byte 4913 is 0, the match opens in
 * state 16 with mode 1 and the byte becomes -1. After restart the same choice opens purchase
 * overlay state 17409 on slot 1 instead.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PracticeTest extends GameHarness {
    @Test
    public void runsWhileTheTrialCounterAllowsThenOpensThePurchaseScreen() {
        toMainMenu();
        assertEquals(0, GameCanvas.getFlagByte(4913));
        press(DOWN);
        press(FIRE);
        frames(1);
        assertEquals("practice match", 16, state());
        assertEquals(1, screen.mode);
        assertEquals("the trial is used", -1, GameCanvas.getFlagByte(4913));

        // the game is started again: the used trial is kept
        restart();
        toMainMenu();
        press(DOWN);
        press(FIRE);
        assertEquals("no trial left: the purchase screen", 17409, Overlay.state);
        assertEquals(1, get(Overlay.class, "slot"));
    }
}
