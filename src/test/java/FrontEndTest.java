import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end's screens, driven with keys. */
// The letter keys run last: once the device has shown letter keys, the name entry takes letters.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    @Before
    public void start() throws Exception {
        // Game.start runs once per JVM, and mainMenu brings back whatever state an earlier test
        // left.
        Game.start();
        Game.mainMenu();
        assertEquals(0, GameEngine.state);
    }

    /** The frames after each result ran (and painted) without a throw. */
    @After
    public void framesRanClean() {
        // Five more painted frames, so a throw right after the last assertion still reaches
        // Game.failure.
        Game.frames(5);
        assertNull(Game.failure);
    }

    @Test
    public void creditsShowTheVersionAndScrollFasterWhileFireIsHeld() {
        Game.choose(6);
        assertEquals(11, GameEngine.state);
        // The credits' "YYY" is the version from the JAD (MIDlet-Version).
        assertEquals("1.0.0", GameState.versionText);
        int scroll = GameState.creditsScroll;
        Game.frames(5);
        // The credits move one step a frame, so five frames take off five.
        assertEquals(scroll - 5, GameState.creditsScroll);
        // Fire held down (the key pressed, not yet released) for a frame.
        GameEngine.instance.keyPressed(Canvas.KEY_NUM5);
        Game.frames(1);
        GameEngine.instance.keyReleased(Canvas.KEY_NUM5);
        // Five plain frames took 5 and the held one took 9, 14 in all.
        assertEquals(scroll - 14, GameState.creditsScroll);
        // A pause stops the credits' track (11); the resume plays it again.
        assertEquals(11, SpriteView.playing);
        GameState.midlet.pauseApp();
        assertEquals(-1, SpriteView.playing);
        GameState.midlet.startApp();
        // startApp may set the engine's own loop going again; paused keeps the frames on the
        // test's thread.
        GameEngine.paused = true;
        assertEquals(11, SpriteView.playing);
        Game.press(18, 2);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void helpPagesCycleThroughFifteenWithWrap() {
        Game.choose(4);
        Game.press(2, 1);
        Game.press(2, 1);
        Game.press(5, 2);
        assertEquals(8, GameEngine.state);
        assertEquals(0, GameState.optionIndex);
        // Left from page 0 wraps to 14; two rights from 14 wrap through 0 to 1.
        Game.press(3, 1);
        assertEquals(14, GameState.optionIndex);
        // Page p's layer value is 106 + 2p, so 134 on page 14.
        assertEquals(106 + 2 * 14, GameEngine.layers[14][2][11]);
        Game.press(4, 1);
        Game.press(4, 1);
        assertEquals(1, GameState.optionIndex);
        Game.press(18, 2);
        assertEquals(9, GameEngine.state);
        Game.press(18, 2);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void mainMenuListsItsOptionsAndScrolls() {
        // With both links in the JAD: support, play, new game, more games, options, about, exit.
        assertEquals(7, GameState.mainMenuCount);
        int[] expected = {0, 1, 5, 2, 4, 6, 7};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], GameState.mainMenuOptions[i]);
        }
        // The first visible row is 151, so 152 is option 1, play. Rows 151 to 154 show, and a
        // third down scrolls by one and keeps the cursor on 154.
        assertEquals(152, GameState.selectedItem);
        Game.press(2, 1);
        Game.press(2, 1);
        assertEquals(0, GameState.menuScroll);
        Game.press(2, 1);
        assertEquals(1, GameState.menuScroll);
        assertEquals(154, GameState.selectedItem);
    }

    @Test
    public void nameEntryTypesWithMultiTapAndDeletes() {
        Game.choose(5);
        // Up onto yes (171).
        Game.press(1, 1);
        Game.press(5, 3);
        // Key 2 twice is 'b', upper case as the first letter; a pause commits it.
        Game.press(8, 1);
        Game.press(8, 1);
        // 25 frames is a pause long enough to commit the pending letter.
        Game.frames(25);
        assertEquals("B", GameState.inputText);
        // Another key commits the pending letter and starts its own.
        Game.press(9, 1);
        Game.press(10, 1);
        assertEquals("Bd", GameState.inputText);
        // Logical 8, 9 and 10 are keys 2, 3 and 4. 'd' is key 3's first letter, and 'g', key 4's,
        // is still pending.
        assertEquals('g', GameState.labelChar);
        Game.frames(25);
        assertEquals("Bdg", GameState.inputText);
        // Delete takes the last committed letter off.
        Game.press(18, 1);
        assertEquals("Bd", GameState.inputText);
        // The right soft key confirms: the name is kept and the tutorial's first location loads.
        Game.press(19, 5);
        assertEquals("Bd", GameState.savedName);
        assertEquals(25, GameState.screenId);
    }

    @Test
    public void newGameConfirmStartsTheNameEntry() {
        Game.choose(5);
        assertEquals(4, GameEngine.state);
        // The confirm opens on no (172), so fire goes back to the menu.
        assertEquals(172, GameState.selectedItem);
        Game.press(5, 3);
        assertEquals(0, GameEngine.state);
        Game.choose(5);
        Game.press(1, 1);
        assertEquals(171, GameState.selectedItem);
        Game.press(5, 3);
        assertEquals(15, GameEngine.state);
        assertEquals(3, GameState.state);
    }

    @Test
    public void optionsToggleAndSaveTheSettings() {
        Game.choose(4);
        assertEquals(9, GameEngine.state);
        boolean sound = GameState.soundEnabled;
        Game.press(5, 2);
        assertEquals(!sound, GameState.soundEnabled);
        // Byte 10 of the saved record is the sound flag, 1 when on.
        assertEquals(!sound ? 1 : 0, GameState.loadRecord("Fashion_Icon")[10]);
        Game.press(18, 2);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void qwertyLettersTypeTheName() {
        Game.choose(5);
        Game.press(1, 1);
        Game.press(5, 3);
        assertEquals(3, GameState.state);
        // Letter keys from the device (key codes 'j', 'o', 'e'): one letter a key, the first upper
        // case; the last is committed by the pause.
        Game.key('j', 1);
        Game.key('o', 1);
        Game.key('e', 1);
        Game.frames(25);
        assertEquals("Joe", GameState.inputText);
        // The device's delete key takes one letter off.
        Game.key(8, 1);
        assertEquals("Jo", GameState.inputText);
        Game.press(19, 5);
        assertEquals("Jo", GameState.savedName);
    }
}
