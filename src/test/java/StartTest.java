/*
 * Steps the start sequence by frame count. The logo field is set by frame 2 and state 4 is reached
 * by frame 25. Thirteen frames later FIRE leads to state 0, and a further FIRE to state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashSoundOptionTitleThenMainMenu() {
        frames(2);
        assertNotNull("the logo is on the splash", get(canvas, "logo"));
        frames(23);
        assertEquals("sound option screen", 4, state());
        frames(13);
        press(FIRE);
        frames(1);
        assertEquals("title", 0, state());
        press(FIRE);
        frames(1);
        assertEquals("main menu", 1, state());
    }
}
