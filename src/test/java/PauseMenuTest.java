import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu (state 7), opened with the left soft key on the player's turn in a practice match. */
public class PauseMenuTest extends GameHarness {
    static int gs(String f) { return (Integer) get(screen, f); }
    /**
     * For the pause menu (7) the state alone is not enough: presses also wait until slidePhase is
     * 1.
     */
    static void until(String what, int s) { until(what, () -> state() == s && (s != 7 || gs("slidePhase") == 1)); }
    static void key(int k, int s) { press(k); until("state " + s, s); }
    /** Picks a pause menu entry and waits for state s (if s > 0). */
    static void choose(int index, int s) {
        while (gs("saveMenuIndex") != index) press(RIGHT);
        press(FIRE);
        if (s > 0) until("state " + s, s);
    }

    @Test
    public void pauseMenu() {
        toMainMenu();
        // The second main menu entry starts a practice match (state 16).
        press(DOWN);
        press(FIRE);
        toMyTurn();
        long hand = t().hands[0];
        key(LEFT_SOFT, 7);
        int idle = bi("idleTicks");
        assertEquals("继续游戏", ((String[]) get(screen, "saveMenuItems"))[0]);
        // Five frames pass while paused, and idleTicks must not move.
        frames(5);
        assertEquals("the match waits", idle, bi("idleTicks"));
        choose(0, 16);
        assertTrue(myTurn());
        assertEquals(hand, t().hands[0]);

        // settings: the hint option (last row) off, seen in the match, and on again
        key(LEFT_SOFT, 7);
        choose(1, 2);
        // UP from the top row wraps to the last row, the hint option.
        press(UP);
        press(FIRE);
        assertFalse(screen.hintsEnabled);
        key(RIGHT_SOFT, 7);
        choose(0, 16);
        // Key 48 is '0'; with hints off the match answers with this toast.
        press(48);
        toast("\u63d0\u793a\u672a\u5f00\u542f\uff01");
        key(LEFT_SOFT, 7);
        choose(1, 2);
        press(UP);
        press(FIRE);
        assertTrue(screen.hintsEnabled);
        key(RIGHT_SOFT, 7);
        key(RIGHT_SOFT, 16); // back to the match
        assertTrue(myTurn());

        // help, and back
        key(LEFT_SOFT, 7);
        choose(2, 3);
        key(RIGHT_SOFT, 7);

        // leaving asks first; 否 (preselected) stays
        choose(3, 0);
        until("question", () -> screen.showDialog);
        assertEquals("确定退出？", get(screen, "dialogText"));
        assertEquals(1, screen.dialogChoice);
        press(FIRE);
        until("pause again", () -> !screen.showDialog && gs("slidePhase") == 1);
        assertEquals(7, state());
        press(FIRE);
        until("question", () -> screen.showDialog);
        // LEFT moves from 否 to choice 0, the answer that leaves.
        press(LEFT);
        assertEquals(0, screen.dialogChoice);
        key(FIRE, 1);
        assertEquals("the match is shut down", 10, bi("state"));
    }
}
