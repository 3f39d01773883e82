/*
 * Checks the settings record through the game's own save and load. One test sets fields, saves,
 * inspects raw bytes and reads the values back after clearing them. The other plants a record with
 * a later version or too few bytes and expects loadSaveData to write a fresh 42-byte record in its
 * place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * The settings record "Fashion_Icon" round-trips and resets on a version mismatch.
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
        // Clearing these first proves that the values checked below come from the record and not
        // from fields left in memory.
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
        // The version at byte offset 4 is one past the current one, so the load must reject this
        // record. Byte 12 is nonzero here and comes back 0 in the fresh record.
        TileGameEngine.writeInt(old, 4, GameState.saveVersion + 1);
        old[12] = 3;
        GameState.saveRecord("Fashion_Icon", old);
        TileGameEngine.loadSaveData();
        byte[] fresh = GameState.loadRecord("Fashion_Icon");
        assertEquals(GameState.saveVersion, TileGameEngine.readInt(fresh, 4));
        assertEquals(0, fresh[12]);
        assertNull(GameState.savedName);
        // Ten bytes is shorter than the 42 a save writes, so this record is also replaced.
        GameState.saveRecord("Fashion_Icon", new byte[10]);
        TileGameEngine.loadSaveData();
        assertEquals(42, GameState.loadRecord("Fashion_Icon").length);
    }
}
