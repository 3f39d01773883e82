import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator headless and its engine runs frames on the sound prompt. */
public class StartTest {

    @Test
    public void midletStartsAndRunsFrames() throws Exception {
        Game.start();
        assertNull(Game.failure);
        assertTrue(Game.framesRun >= 30);
        // The engine's first state is expected to be 3, the sound prompt that the class comment
        // says it runs frames on.
        assertEquals(3, Game.firstState);
    }
}
