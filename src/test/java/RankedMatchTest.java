/*
 * Sets landlord wins to 4 for slot 0 and 5 for slots 1 and 2, so one won spring round lifts slot 0
 * to 5 and brings up the unlock screen with bit 8 of packed value (0xC44, 0) saved. The test then
 * plays character 3 from slot 3 and takes the end-of-round dialog's first choice, which starts a
 * new round, and its second choice, which returns to state 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Ranked mode's end of a match: a character unlocked by play, then 继续游戏 and 保存退出. */
public class RankedMatchTest extends GameHarness {
    @Test
    public void unlockByPlayThenContinueOrSaveAndLeave() {
        toMainMenu();
        buyRanked();
        // The array is the screen's own, so these writes change the game's counts and the round's
        // update shows up here.
        int[] wins = (int[]) get(screen, "asLandlordWins");
        wins[0] = 4;
        wins[1] = wins[2] = 5;
        press(FIRE);
        springRound();
        assertEquals(5, wins[0]);
        press(FIRE);
        frames(1);
        assertEquals("the unlock screen", 16, bi("state"));
        assertFalse(screen.unlocked[3]);
        assertEquals("saved playable", 8, GameCanvas.readPacked(0xC44, 0) & 8);
        press(FIRE);
        frames(1);
        assertEquals("the profile on slot 3", 5, state());
        assertEquals(3, get(screen, "selectedSlot"));

        press(FIRE);
        frames(1);
        assertEquals("character 3 plays", 16, state());
        assertEquals(3, screen.opponentIds[0]);
        springRound();
        press(FIRE);
        assertTrue(screen.showDialog);
        assertEquals("\u7ee7\u7eed\u6e38\u620f", get(screen, "dialogText"));
        press(FIRE);
        frames(1);
        assertEquals("a new round", 1, bi("state"));
        springRound();
        assertEquals(16, state());
        press(FIRE);
        // DOWN moves the dialog to choice 1, whose text is read from dialogText2.
        press(DOWN);
        assertEquals(1, screen.dialogChoice);
        assertEquals("\u4fdd\u5b58\u9000\u51fa", get(screen, "dialogText2"));
        press(FIRE);
        until("back to the profile screen", () -> state() == 5);
        // Slot 3's landlord wins, read after saving and returning, must be 2, matching the two
        // spring rounds played there.
        assertEquals(2, ((int[]) get(screen, "asLandlordWins"))[3]);
    }
}
