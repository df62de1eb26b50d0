/*
 * Covers the ranked profile screen after buying. It moves between slots with LEFT and RIGHT and
 * walks the stats tabs, cursor 1 to 5, held at 5. It clears a saved record with the '0' key and
 * its dialog, and checks the opponents drawn for a match. After a restart it checks the unlock
 * purchase, slot 2, offered for character 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankedTest extends GameHarness {
    @Test
    public void profileBrowseStatsClearPlayAndLockedCharacter() {
        toMainMenu();
        buyRanked();
        assertEquals("profile screen", 5, state());

        press(RIGHT);
        assertEquals(1, get(screen, "selectedSlot"));
        press(LEFT);
        assertEquals(0, get(screen, "selectedSlot"));
        for (int tab = 1; tab <= 5; tab++) {
            press(DOWN);
            assertEquals("stats tab", tab, get(screen, "cursor"));
        }
        press(DOWN);
        assertEquals("the tabs stop at the last", 5, get(screen, "cursor"));

        // recordResult then saveProgress put one landlord win in the store, read back as 1 from
        // packed value (0x404, 0), so the clear has something to erase.
        screen.recordResult(true, 5);
        screen.saveProgress();
        assertEquals(1, GameCanvas.readPacked(0x404, 0));
        press('0');
        assertTrue("清除记录？", screen.showDialog);
        // LEFT selects dialog choice 0, and FIRE on it carries out the clear in memory and in the
        // store.
        press(LEFT);
        press(FIRE);
        assertEquals("record cleared", 0, ((int[]) get(screen, "asLandlordWins"))[0]);
        assertEquals(0, GameCanvas.readPacked(0x404, 0));

        press(FIRE);
        frames(1);
        assertEquals("a match against two others", 16, state());
        assertEquals(0, screen.opponentIds[0]);
        assertNotEquals(screen.opponentIds[1], screen.opponentIds[2]);
        // Seats 1 and 2 must hold character ids above 0 whose unlocked entry is false.
        for (int seat = 1; seat < 3; seat++) {
            assertTrue(screen.opponentIds[seat] > 0 && !screen.unlocked[screen.opponentIds[seat]]);
        }

        restart();
        toMainMenu();
        press(FIRE);
        frames(1);
        assertEquals("bought: ranked mode opens directly", 5, state());
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        assertTrue("character 3 is locked", screen.unlocked[3]);
        press(FIRE);
        assertEquals("its unlock purchase", 17409, Overlay.state);
        assertEquals(2, get(Overlay.class, "slot"));
    }
}
