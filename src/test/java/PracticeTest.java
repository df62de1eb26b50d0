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

        // leave the match through the pause menu's 退出游戏
        toMyTurn();
        press(LEFT_SOFT);
        frames(1);
        assertEquals(7, state());
        until("pause menu", () -> ((Integer) get(screen, "slidePhase")).intValue() == 1);
        press(LEFT);
        press(FIRE);
        until("question", () -> screen.showDialog);
        press(LEFT);
        press(FIRE);
        frames(1);
        assertEquals(1, state());

        press(FIRE);
        assertEquals("no trial left: the purchase screen", 17409, Overlay.state);
        assertEquals(1, get(Overlay.class, "slot"));
    }
}
