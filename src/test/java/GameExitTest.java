import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job J10 in game: the hub's exit item asks first, "no" selected; "no" leaves the main menu, from
 * which play goes back to the hub; "yes" ends the MIDlet.
 */
public class GameExitTest {

    @Test
    public void hubExitAsksThenEndsTheMidlet() throws Exception {
        Hub.open();
        Hub.choose(24);
        assertEquals(7, GameEngine.state);
        assertEquals(172, GameState.selectedItem);
        Game.press(5, 3);
        assertEquals(0, GameEngine.state);
        // Play goes back to the hub, which still answers its keys.
        Game.choose(1);
        assertEquals(15, GameEngine.state);
        assertEquals(3, GameState.gameMode);
        Hub.choose(24);
        Game.press(1, 1);
        assertEquals(171, GameState.selectedItem);
        Game.press(5, 3);
        GameEngine.loop.join(2000);
        assertFalse(GameEngine.loop.isAlive());
        assertNull(Game.failure);
    }
}
