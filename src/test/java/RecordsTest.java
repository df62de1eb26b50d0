/*
 * Records a landlord win and a farmer loss, then buys character 3 from slot 3. After a restart it
 * checks that the stats arrays and unlocked[3] come back from storage as they were left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RecordsTest extends GameHarness {
    @Test
    public void statsSettingsAndUnlocksSurviveARestart() {
        toMainMenu();
        buyRanked();
        // a won round as landlord and a lost one as farmer, as BattleScene records them
        screen.recordResult(true, 6);
        screen.recordResult(false, -3);
        // Three RIGHT presses move the selection from slot 0 to slot 3.
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        press(FIRE);
        press(FIRE);
        until("bought", () -> ProgressFlags.status == 5);
        press(FIRE);
        frames(1);
        assertFalse("character 3 bought", screen.unlocked[3]);

        restart();
        toMainMenu();
        press(FIRE);
        frames(1);
        assertEquals(5, state());
        assertEquals(1, ((int[]) get(screen, "asLandlordWins"))[0]);
        assertEquals(1, ((int[]) get(screen, "peasantGames"))[0]);
        assertEquals(0, ((int[]) get(screen, "peasantWins"))[0]);
        assertFalse("the unlock is kept", screen.unlocked[3]);
    }
}
