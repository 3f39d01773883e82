import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job J10 in game: the hub's exit item asks first; "no" leaves the main menu, "yes" ends. */
public class GameExitTest {

    @Test
    public void hubExitAsksThenEndsTheMidlet() throws Exception {
        Play.inGame();
        GameMenu.showExitPrompt();
        assertEquals(7, GameEngine.state);
        Game.press(5, 3);
        assertEquals(0, GameEngine.state);
        GameMenu.showExitPrompt();
        Game.press(1, 1);
        Game.press(5, 3);
        GameEngine.loop.join(2000);
        assertFalse(GameEngine.loop.isAlive());
    }
}
