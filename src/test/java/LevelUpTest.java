import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J28: experience fills the level; each level up shows the level panel; level 30 is the cap. */
// The played level-ups come first, from a new game's level 1.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelUpTest {

    @Test
    public void aWinThatFillsTheLevelShowsTheLevelPanel() throws Exception {
        Hub.onMap();
        for (int level = 2; level <= 3; level++) {
            // The balance: two short of the next level, which a won battle (2) fills.
            GameState.expPoints = GameState.expNeeded - 2;
            int need = GameState.expTable[level][1];
            BattleTest.fight();
            BattleTest.fightToTheEnd();
            assertEquals(level, GameState.level);
            assertEquals(need, GameState.expNeeded);
            // Fire leaves the results; the level panel (mode 2) comes up over the map with the
            // new level, and the energy is full again.
            Game.press(5, 3);
            assertEquals(2, GameState.gameMode);
            assertEquals("[87] " + level, GameState.entryLabels[TileGameEngine.findEntryIndex(10, 3)]);
            assertEquals(GameState.maxEnergy, GameState.energy);
            // An achievement's popup may come up over it; fire closes it.
            for (int i = 0; i < 3 && GameState.dialogOpen; i++) {
                Game.press(5, 1);
            }
            // The panel waits out its delay (1000 ms) before a key closes it.
            Game.press(5, 1);
            assertEquals(2, GameState.gameMode);
            Game.frames(16);
            Game.press(5, 3);
            assertTrue(GameState.gameMode != 2);
            assertEquals(-1, TileGameEngine.findEntryIndex(10, 3));
            BattleTest.backOnMap();
            assertEquals(0, GameState.gameMode);
        }
        Game.frames(30);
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
