import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J28: experience fills the level; each level up shows the level panel; level 30 is the cap. */
public class LevelUpTest {

    @Test
    public void aLevelUpShowsTheLevelPanelUntilAKeyClosesIt() throws Exception {
        Play.inGame();
        GameState.energy = 0;
        GameState.maxEnergy = 10;
        MissionManager.gainExperience(70);
        assertEquals(2, GameState.level);
        assertEquals(10, GameState.expPoints);
        assertEquals(80, GameState.expNeeded);
        assertEquals(1, GameState.queueSize);

        Game.frames(2);
        assertEquals(2, GameState.gameMode);
        assertEquals("[87] 2", GameState.entryLabels[TileGameEngine.findEntryIndex(10, 3)]);
        assertEquals("[4131]", GameState.entryLabels[TileGameEngine.findEntryIndex(10, 7)]);
        assertEquals(10, GameState.energy);
        // The panel waits out its delay (1000 ms) before a key closes it.
        Game.press(5, 1);
        assertEquals(2, GameState.gameMode);
        Game.frames(16);
        Game.press(5, 1);
        assertEquals(0, GameState.pendingScreen);
        assertEquals(-1, TileGameEngine.findEntryIndex(10, 3));
    }

    @Test
    public void theExperienceTableSetsEachLevelsNeed() throws Exception {
        Play.inGame();
        assertEquals(30, GameState.expTable.length);
        for (int level = 1; level < 30; level++) {
            assertEquals(GameState.expTable[level][1], MissionManager.getExpRequirement(level));
            assertTrue(GameState.expTable[level][1] > 0);
        }
        // One gain can cross several levels; each shows its own panel.
        MissionManager.gainExperience(60 + 80 + 100);
        assertEquals(4, GameState.level);
        assertEquals(3, GameState.queueSize);
    }

    @Test
    public void levelThirtyIsTheCap() throws Exception {
        Play.inGame();
        MissionManager.gainExperience(1000000);
        assertEquals(30, GameState.level);
        assertEquals(GameState.expNeeded, GameState.expPoints);
        MissionManager.gainExperience(500);
        assertEquals(30, GameState.level);
        assertEquals(GameState.expNeeded, GameState.expPoints);
    }
}
