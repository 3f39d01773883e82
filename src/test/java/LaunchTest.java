/*
 * Checks the MIDlet's pause and resume and the first-run sound prompt, with each test starting a
 * fresh game. One test watches GameEngine's frame counter stand still after pauseApp and advance
 * after startApp; the other answers the prompt with its other choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Pause and resume of the MIDlet, and the sound prompt. */
public class LaunchTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }

    @Test
    public void pauseStopsFramesAndStartResumesThem() throws Exception {
        // Cleared first, so the assertion after pauseApp shows that pauseApp itself set the flag.
        GameEngine.paused = false;
        GameState.midlet.pauseApp();
        assertTrue(GameEngine.paused);
        int frames = GameEngine.frames;
        Thread.sleep(300);
        assertEquals(frames, GameEngine.frames);
        GameState.midlet.startApp();
        assertFalse(GameEngine.paused);
        Thread.sleep(300);
        assertTrue(GameEngine.frames > frames);
        // Leaves the frame loop paused as the test ends.
        GameEngine.paused = true;
        Thread.sleep(200);
    }

    @Test
    public void soundPromptNoTurnsBothKindsOffAndOpensTheMainMenu() {
        assertEquals(3, GameEngine.state);
        assertEquals(4, GameState.selectableIds[GameState.selectionIndex]);
        // Moves the selection from choice 4 to choice 2, the one fire then takes.
        Game.press(1, 1);
        assertEquals(2, GameState.selectableIds[GameState.selectionIndex]);
        Game.press(5, 6);
        assertFalse(GameState.soundEnabled);
        assertFalse(GameState.musicEnabled);
        assertEquals(0, GameEngine.state);
        // Field 9 of the saved record must hold 0 once the choice is stored.
        assertEquals(0, GameState.loadRecord("Fashion_Icon")[9]);
    }
}
