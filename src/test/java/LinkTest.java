/*
 * Captures System.out while choosing the main menu's third entry, waits for the link thread, then
 * checks that the thread has ended and that the output holds the link.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** "More games" asks the host to open URL-OPERATOR, then the MIDlet ends. */
public class LinkTest {

    @Test
    public void moreGamesOpensTheOperatorLink() throws Exception {
        Game.start();
        Game.mainMenu();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            Game.choose(2);
            // The join is capped at 3000 ms, so a stuck thread fails the assertion below instead
            // of hanging the test.
            GloftFAIM.linkThread.join(3000);
            Thread.sleep(300);
        } finally {
            // Restored in finally, so output comes back even when the choice throws.
            System.setOut(out);
        }
        assertFalse(GloftFAIM.linkThread.isAlive());
        assertTrue(seen.toString(), seen.toString().indexOf("http://localhost/games") >= 0);
    }
}
