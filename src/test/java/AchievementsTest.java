import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J29: achievements fill from play, pop up when reached, and list on the pages screen. */
public class AchievementsTest {

    /** The list's own key handling for one key (the pages screen runs it each frame). */
    static void listKey(int key) {
        GameState.keyCode = key;
        MissionManager.updateTick();
        GameState.keyCode = -1;
    }

    /** The list cell (group 21) of a row's element, or -1. */
    static int cellOf(int element, int row) {
        for (int i = 0; i < GameState.cellCount; i++) {
            if (GameState.slotCells[i][1] == element && GameState.slotCells[i][3] == row) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aReachedAchievementPopsUpUntilItsOk() throws Exception {
        Play.inGame();
        GameState.gameMode = 5;
        // A battle won (BattleController2's win) counts for group 3, whose first target is 1.
        GameState.playSound(3, 0);
        assertTrue(GameState.isComplete[3]);
        Game.frames(1);
        assertTrue(GameState.dialogOpen);
        assertEquals(9, GameState.dialogId);
        assertEquals(0, GameState.screenState);
        assertEquals("[5130]", GameState.rowLabels[2]);
        Game.frames(3);
        assertTrue(GameState.dialogOpen);
        Game.press(5, 1);
        assertFalse(GameState.dialogOpen);
        assertEquals(0, GameState.cellCount);
    }

    @Test
    public void thePagesListShowsEachGroupsNextStep() throws Exception {
        Play.inGame();
        GameState.playSound(3, 0);
        GameState.playSound(6, 0);
        GameState.playSound(6, 0);
        ItemStore.setPage(4);
        assertEquals(1, GameState.screenState);
        assertEquals(13, GameState.slotCount);
        // Row 1 is group 3: its first step is done, so it shows the second (target 10): 1 of 10.
        int bar = cellOf(10, 1);
        assertEquals(10, GameState.rowPercent[bar]);
        assertEquals("[5133]", GameState.rowLabels[cellOf(7, 1)]);
        // Row 4 is group 6: 2 counted, past its first target (1), so it shows its second: 2 of 10.
        assertEquals(20, GameState.rowPercent[cellOf(10, 4)]);

        listKey(2);
        assertEquals(-82, GameState.scrollY);
        listKey(18);
        assertEquals(-1, GameState.screenState);
        assertEquals(0, GameState.currentPage);
    }

    @Test
    public void targetsCountUpOrKeepTheBest() throws Exception {
        Play.inGame();
        for (int i = 0; i < GameState.progress.length; i++) {
            assertTrue(GameState.progress[i][1] > 0);
        }
        // Group 10 counts levels: reaching level 2 counts twice (level 1 was never counted).
        MissionManager.gainExperience(60);
        assertEquals(2, GameState.progress[19][0]);
        // Group 9 keeps the best value: a lower one changes nothing.
        GameState.playSound(9, 120);
        GameState.playSound(9, 60);
        assertEquals(120, GameState.progress[16][0]);
        assertTrue(GameState.isComplete[16] && GameState.isComplete[17] && !GameState.isComplete[18]);
    }
}
