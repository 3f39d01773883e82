/*
 * Opens the support option from the main menu, confirms its prompt, and checks that the support
 * link appears in standard output, which is captured meanwhile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The support option asks first, then opens URL-SUPPORT and the MIDlet ends. */
public class SupportLinkTest {

    @Test
    public void supportConfirmOpensTheSupportLink() throws Exception {
        Game.start();
        Game.mainMenu();
        Game.choose(0);
        assertEquals(13, GameEngine.state);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The finally block restores the real output even if a press throws, so later tests still
        // print normally.
        System.setOut(new PrintStream(seen, true));
        try {
            Game.press(1, 1);
            Game.press(5, 3);
            // Waits up to three seconds for the link thread, so its output arrives before output
            // is restored.
            GloftFAIM.linkThread.join(3000);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().indexOf("http://localhost/support") >= 0);
    }
}
