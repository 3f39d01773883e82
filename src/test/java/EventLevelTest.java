import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J30: the timed event (the HUD of location 16): its table, the bonus band and the end dialog (8). */
public class EventLevelTest {

    @Test
    public void theEndOfAnEventCountsForGoPartyAndReturnsToPlay() throws Exception {
        Play.inGame();
        GameState.stats = new int[8];
        GameState.level = 10;
        MissionManager.acceptMission(20);
        GameState.showMenu(8, null, false);
        Game.frames(1);
        assertTrue(GameState.dialogOpen);
        assertEquals(8, GameState.dialogId);
        assertTrue(GameState.levelActive);
        assertEquals(1, GameState.missionProgress[20]);
        assertEquals(1, GameState.stats[2]);

        Game.press(5, 1);
        assertFalse(GameState.dialogOpen);
        assertFalse(GameState.levelActive);
        assertEquals(0, GameState.levelTimer);
    }

    @Test
    public void theBonusBandSlidesInAndBack() throws Exception {
        Play.inGame();
        int start = GameEngine.layers[7][55][2];
        GameState.bonusSliding = true;
        GameState.scrollStep = 10;
        for (int i = 0; i < 100 && GameState.bonusSliding; i++) {
            RandomSource.updateTimers();
        }
        assertTrue(GameState.bonusActive);
        assertEquals(GameEngine.layers[7][57][2], GameEngine.layers[7][55][2]);
        GameState.scrollBack = true;
        for (int i = 0; i < 100 && GameState.scrollBack; i++) {
            RandomSource.updateTimers();
        }
        assertFalse(GameState.bonusActive);
        assertEquals(start, GameEngine.layers[7][55][2]);
    }

    @Test
    public void eachLevelHasItsTimeLimitScoreAndLabel() throws Exception {
        Play.inGame();
        assertEquals(31, GameState.timeLimits.length);
        for (int level = 1; level <= 30; level++) {
            assertTrue(GameState.timeLimits[level][6] > 0);
            assertTrue(GameState.scoreB[level] > 0);
            assertEquals(1140, RandomSource.getValue(16, level));
        }
    }
}
