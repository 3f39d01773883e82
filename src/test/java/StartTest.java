import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

/** The MIDlet starts in MicroEmulator headless and its engine runs frames. */
public class StartTest {

    static Throwable failure;

    @Test
    public void midletStartsAndRunsFrames() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failure = e;
            }
        });
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "GloftFAIM.jad",
                "--resizableDevice", "240", "320", "GloftFAIM"});
        long end = System.currentTimeMillis() + 20000;
        while (GameEngine.frames < 30 && failure == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(failure);
        assertTrue(GameEngine.frames >= 30);
        assertEquals(3, GameEngine.state);
        assertTrue(GameState.graphics != null);
        assertEquals("http://localhost/support", GameState.midlet.getAppProperty("URL-SUPPORT"));
    }
}
