import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator headless, then lets the tests step its frames: the
 * engine's own loop is paused, and each frame runs on the test's thread with a fixed frame time.
 */
final class Game {

    static Throwable failure;
    /** The front-end state and frame count seen right after the start. */
    static int firstState;
    static int framesRun;
    static Image screen;

    static void start() throws Exception {
        start("GloftFAIM.jad");
    }

    /** Starts the MIDlet with the app properties of jad, unless it runs already. */
    static void start(String jad) throws Exception {
        // Later calls return here whatever the jad, so the first test's JAD stays for the whole
        // JVM.
        if (GameEngine.instance != null) {
            return;
        }
        // Keeps the last uncaught throw from any thread; the tests assert it is null.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                failure = e;
            }
        });
        // A test may keep its records in files (system property rms=file, under user.home).
        Headless.main(new String[] {"--usesystemclassloader", "--rms", System.getProperty("rms", "memory"),
                "--propertiesjad", jad, "--resizableDevice", "240", "320", "GloftFAIM"});
        // Waits up to 20 s for the engine's own loop to run 30 frames, stopping early on a
        // failure.
        long end = System.currentTimeMillis() + 20000;
        while (GameEngine.frames < 30 && failure == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        firstState = GameEngine.state;
        framesRun = GameEngine.frames;
        // Stops the engine's own loop; the sleep gives a frame already under way time to finish
        // before the test steps any.
        GameEngine.paused = true;
        Thread.sleep(300);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // A fixed 66 ms a frame makes timed steps repeatable: 25 frames are 1650 ms of game
            // time.
            GameState.frameTime = 66;
            GameState.keyCode = GameEngine.pressedKey;
            // The key is handed over for one frame only; -1 is no key.
            GameEngine.pressedKey = -1;
            GameEngine.update();
            // Once the MIDlet ends, the engine's own thread takes the display away: no more paint.
            if (GameEngine.exitCode != 0 || !(GameEngine.active || GameEngine.stateChanged)) {
                return;
            }
            // The frame is painted on the test's thread, so that a paint that throws fails the
            // test (MicroEmulator's own paint would only print it and go on).
            if (screen == null) {
                // The image is made once, at the screen's size, and reused for every frame.
                screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
            }
            GameEngine.instance.paint(screen.getGraphics());
            GameEngine.frames++;
        }
    }

    /** The text of the entry that shows layout element (group, id), or null when none shows it. */
    static String label(int group, int id) {
        int index = TileGameEngine.findEntryIndex(group, id);
        return index < 0 ? null : GameState.entryLabels[index];
    }

    /** Whether the frame last painted writes text (white pixels) in the given rectangle. */
    static boolean textAt(int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, x, y, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Only the colour bits count; alpha is masked off.
            if ((pixels[i] & 0xffffff) == 0xffffff) {
                return true;
            }
        }
        return false;
    }

    /** Presses a logical key (see GameEngine.logicalKey) and runs the frames after it. */
    static void press(int key, int frames) {
        GameEngine.pressedKey = key;
        frames(frames);
    }

    /** Presses a device key (a key code, as the canvas gets it) and runs the frames after it. */
    static void key(int keyCode, int frames) {
        // Press and release happen at once, before the frames run.
        GameEngine.instance.keyPressed(keyCode);
        GameEngine.instance.keyReleased(keyCode);
        frames(frames);
    }

    /**
     * Gets to the main menu with keys: past the sound prompt; from a game, through the phone
     * hub (left soft key on the map) and its exit item, whose prompt is answered "no". A name
     * still to be entered is entered first.
     */
    static void mainMenu() {
        // State 3 is the sound prompt.
        if (GameEngine.state == 3) {
            press(5, 6);
        }
        // For a game whose name is still to be entered: key 2, a pause to commit it, and the right
        // soft key.
        if (GameEngine.state == 15 && GameState.state == 3) {
            press(8, 2);
            frames(30);
            press(19, 5);
        }
        if (GameEngine.state == 15) {
            if (GameState.gameMode != 3) {
                press(19, 4);
            }
            // At most ten downs to the hub's exit item (24).
            for (int i = 0; i < 10 && GameState.menuItems[GameState.selectedIndex] != 24; i++) {
                press(2, 2);
            }
            press(5, 4);
            press(5, 3);
        }
    }

    /** Moves the main menu's cursor onto the option with the given value and chooses it. */
    static void choose(int option) {
        for (int i = 0; i < 10 && (GameState.selectedIndex > 0 || GameState.menuScroll > 0); i++) {
            press(1, 1);
        }
        // The first visible row is 151, so menuScroll + selectedItem - 151 indexes the options.
        for (int i = 0; i < 10 && GameState.mainMenuOptions[GameState.menuScroll + GameState.selectedItem - 151] != option; i++) {
            press(2, 1);
        }
        press(5, 3);
    }
}
