/*
 * Picks the second choice on the sound option screen and checks, through asked, that neither the
 * title music nor the move effect reaches a player. Turning sound on in settings must sound the
 * confirm effect and then the move effect, and after a restart the title music.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest extends GameHarness {
    /** Whether the sound went to the media player (it is not played where the host has no MIDI). */
    private static boolean asked(Command sound) {
        return get(sound, "player") != null || ((Boolean) get(sound, "unplayable")).booleanValue();
    }

    @Test
    public void titleMusicAndEffectsPlayOnlyWithSoundOn() {
        // StartTest's 25 frames to the sound option screen plus its 13 before FIRE.
        frames(25 + 13);
        press(DOWN);
        press(FIRE);
        frames(1);
        assertFalse("sound off: no title music", asked(screen.cmdLoad));
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        frames(1);
        press(DOWN);
        assertFalse("sound off: no effect", asked(screen.cmdMove));
        press(UP);
        press(FIRE);
        assertTrue("sound turned on: the confirm effect", asked(screen.cmdConfirm));
        press(DOWN);
        assertTrue(asked(screen.cmdMove));

        restart();
        toMainMenu();
        assertTrue("sound on: the title music", asked(screen.cmdLoad));
    }
}
