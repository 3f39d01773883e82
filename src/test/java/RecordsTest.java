import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * Job J12: the settings record "Fashion_Icon" round-trips and resets on a version mismatch; J29:
 * the records page opens before a game's first save.
 */
public class RecordsTest {

    @Before
    public void start() throws Exception {
        Game.start();
    }

    @Test
    public void settingsRecordRoundTrips() {
        GameState.soundEnabled = true;
        GameState.musicEnabled = false;
        GameState.savedName = "Ann";
        GameState.currencyName = "Cash";
        GameState.savedCounter = 1234567;
        TileGameEngine.saveData();
        byte[] record = GameState.loadRecord("Fashion_Icon");
        assertEquals(42, record.length);
        assertEquals(0, record[9]);
        assertEquals(1, record[10]);
        GameState.savedName = null;
        GameState.currencyName = null;
        GameState.savedCounter = 0;
        TileGameEngine.loadSaveData();
        assertEquals("Ann", GameState.savedName);
        assertEquals("Cash", GameState.currencyName);
        assertEquals(1234567, GameState.savedCounter);
    }

    @Test
    public void anotherVersionOrAShortRecordIsReplacedByAFreshOne() {
        GameState.savedName = null;
        byte[] old = new byte[42];
        TileGameEngine.writeInt(old, 4, GameState.saveVersion + 1);
        old[12] = 3;
        GameState.saveRecord("Fashion_Icon", old);
        TileGameEngine.loadSaveData();
        byte[] fresh = GameState.loadRecord("Fashion_Icon");
        assertEquals(GameState.saveVersion, TileGameEngine.readInt(fresh, 4));
        assertEquals(0, fresh[12]);
        assertNull(GameState.savedName);
        GameState.saveRecord("Fashion_Icon", new byte[10]);
        TileGameEngine.loadSaveData();
        assertEquals(42, GameState.loadRecord("Fashion_Icon").length);
    }

    @Test
    public void theRecordsPageOpensInANewGameBeforeItsFirstSave() {
        // A new game from the main menu ("new game", yes), its name, then the left soft key at
        // the tutorial's step 2: the phone hub, its pages, their third entry (the records).
        Game.mainMenu();
        Game.choose(5);
        Game.press(1, 1);
        Game.press(5, 3);
        Game.frames(5);
        Game.press(8, 2);
        Game.frames(30);
        Game.press(19, 5);
        Game.frames(10);
        assertEquals(2, GameState.state);
        assertNull(GameState.saveData);
        Game.press(19, 4);
        Hub.choose(3);
        Game.press(2, 2);
        Game.press(2, 2);
        Game.press(5, 4);
        // The page shows five empty records ("?"); back returns to the pages' first page.
        assertEquals(5, GameState.currentPage);
        for (int record = 0; record < 5; record++) {
            assertEquals("?", GameState.entryLabels[GameState.firstEntry + (record << 1) + 1]);
        }
        Game.press(18, 3);
        assertEquals(0, GameState.currentPage);
        Game.frames(10);
        assertNull(Game.failure);
    }
}
