import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job J12 (the game record "Fashion_Icon0") and J5 (continue a saved game from the main menu). */
public class SavedGameTest {

    @Test
    public void gameRecordRoundTripsAndContinueEntersTheSavedGame() throws Exception {
        Game.start();
        Game.mainMenu();
        // A new game through the front end: new game, yes, a name, confirm.
        Game.choose(5);
        Game.press(1, 1);
        Game.press(5, 3);
        Game.press(8, 1);
        Game.frames(25);
        Game.press(19, 10);
        assertEquals(25, GameState.screenId);
        GameState.hardMode = true;
        GameState.levels[2] = 7;
        GameState.slotData[3][4] = 42;
        GameState.timers[1] = 123456789L;
        GameState.missionProgress[5] = 3;
        GameState.state = 0;
        GameStateIO.saveGameState(false);
        byte[] record = GameState.loadRecord("Fashion_Icon0");
        assertEquals(3118, record.length);
        assertEquals(1, record[1031]);

        // Changed after the save, then the record is read back.
        GameState.hardMode = false;
        GameState.levels[2] = 0;
        GameState.slotData[3][4] = 0;
        GameState.timers[1] = 0;
        GameState.missionProgress[5] = 0;
        GameState.saveData = record;
        GameStateIO.loadGame();
        assertTrue(GameState.hardMode);
        assertEquals(7, GameState.levels[2]);
        assertEquals(42, GameState.slotData[3][4]);
        assertEquals(123456789L, GameState.timers[1]);
        assertEquals(3, GameState.missionProgress[5]);
        assertArrayEquals(record, GameState.saveData);

        // Continue: as at a launch with this record saved, "resume play" enters the saved game.
        GameState.sceneData = null;
        GameState.levels[2] = 0;
        Game.mainMenu();
        Game.choose(1);
        assertEquals(15, GameEngine.state);
        assertEquals(15, GameState.screenId);
        assertEquals(0, GameState.gameMode);
        assertEquals(7, GameState.levels[2]);
    }
}
