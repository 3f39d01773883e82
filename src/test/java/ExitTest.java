/*
 * Opens the main menu's exit option (7), dismisses its confirm with fire, then reopens it, moves
 * up and fires, expecting the engine's loop thread to stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The exit confirm ends the MIDlet; "no" goes back. */
public class ExitTest {

    @Test
    public void exitConfirmEndsTheMidlet() throws Exception {
        Game.start();
        Game.mainMenu();
        Game.choose(7);
        assertEquals(7, GameEngine.state);
        Game.press(5, 3);
        assertEquals(0, GameEngine.state);
        Game.choose(7);
        Game.press(1, 1);
        Game.press(5, 3);
        // The loop ends on its own thread, so the test waits up to two seconds before checking.
        GameEngine.loop.join(2000);
        assertFalse(GameEngine.loop.isAlive());
    }
}
