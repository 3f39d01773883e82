import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Achievements fill from play and pop up when reached; the hub's pages list them and show
 * the records, played with the player's keys.
 */
public class AchievementsTest {

    /** The list cell (group 21) of a row's element, or -1. */
    static int cellOf(int element, int row) {
        // Only the first cellCount cells are searched: [1] holds the element and [3] the row.
        for (int i = 0; i < GameState.cellCount; i++) {
            if (GameState.slotCells[i][1] == element && GameState.slotCells[i][3] == row) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void j29AchievementsAndRecordsPages() throws Exception {
        // A promotion at work (its notice's close runs the achievements' check of a job's top
        // rank).
        Hub.open();
        Hub.choose(18);
        // Key 5 is pressed until the game locks; one more press must unlock it.
        while (!GameState.locked) {
            Game.press(5, 4);
        }
        Game.press(5, 4);
        assertFalse(GameState.locked);
        Game.press(18, 4);
        // The hub's pages, entry 4: the records page, its five records empty ("?"). Its cursor
        // stays on the pages' list; back returns to the pages' first page, then to the hub's grid.
        Hub.choose(3);
        Game.press(2, 2);
        Game.press(2, 2);
        assertEquals(4, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(5, GameState.currentPage);
        for (int record = 0; record < 5; record++) {
            /**
             * Each record takes two entries, the second holding "?": record 2 starts at firstEntry
             * + 4.
             */
            int cell = GameState.firstEntry + (record << 1);
            assertEquals(67, GameState.entries[cell][1]);
            assertEquals(68, GameState.entries[cell + 1][1]);
            assertEquals("?", GameState.entryLabels[cell + 1]);
        }
        // Five records of two entries end ten past firstEntry.
        assertEquals(GameState.firstEntry + 10, GameState.entryCount);
        Game.press(2, 2);
        assertEquals(2, GameState.selectedIndex);
        Game.press(18, 3);
        assertEquals(0, GameState.currentPage);
        Game.press(2, 2);
        assertEquals(1, GameState.selectedIndex);
        Game.press(18, 4);
        assertEquals(0, GameState.subState);

        // A search in district 16 (the first search's step was reached in the tutorial). Group 6
        // counts the items bought; its first step is one item (the tutorial's find was given):
        // the find, bought, reaches it, and its popup (dialog 9) stays until its OK.
        HubJobsTest.searchInDistrict16();
        int first = 0;
        // Finds group 6's first step: [3] holds the group and [2] the step's count.
        while (GameState.missionData[first][3] != 6) {
            first++;
        }
        assertEquals(1, GameState.missionData[first][2]);
        assertFalse(GameState.isComplete[first]);
        // Money equals column 11 of slot 0's type in typeTable, so the buy below can complete the
        // step.
        GameState.money = GameState.typeTable[GameState.slotType[0][0]][11];
        Game.press(4, 2);
        Game.press(5, 3);
        assertTrue(GameState.isComplete[first]);
        // The popup is shown only after frames pass, and it stays open across more frames until
        // key 5.
        Game.frames(10);
        assertTrue(GameState.dialogOpen);
        assertEquals(9, GameState.dialogId);
        assertEquals(0, GameState.screenState);
        Game.frames(5);
        assertTrue(GameState.dialogOpen);
        Game.press(5, 2);
        assertFalse(GameState.dialogOpen);
        assertEquals(0, GameState.cellCount);
        HubJobsTest.closePopups();

        // The hub's pages, entry 7: the list has a row a group, each at its next step. Group 6's
        // row shows its second step: 1 item of 10.
        Game.frames(3);
        Game.press(19, 4);
        Hub.choose(3);
        Game.press(2, 2);
        Game.press(5, 4);
        assertEquals(4, GameState.currentPage);
        assertEquals(1, GameState.screenState);
        int row = 0;
        while (GameState.missionData[GameState.slotIndex[row]][3] != 6) {
            row++;
        }
        assertEquals(first + 1, GameState.slotIndex[row]);
        // With a second step of 10 items and 1 bought, the row shows 100 / 10 = 10 percent.
        assertEquals(100 / GameState.missionData[first + 1][2], GameState.rowPercent[cellOf(10, row)]);
        // The label is string 5121 plus the step's [0] value.
        assertEquals(GameState.getString(5121 + GameState.missionData[first + 1][0]), GameState.rowLabels[cellOf(7, row)]);
        // Down and up scroll it a row; back puts it away, to the pages' first page.
        Game.press(2, 2);
        // One row down puts scrollY at minus scrollRange; up returns it to 0.
        assertEquals(-GameState.scrollRange, GameState.scrollY);
        Game.press(1, 2);
        assertEquals(0, GameState.scrollY);
        Game.press(18, 3);
        assertEquals(-1, GameState.screenState);
        assertEquals(0, GameState.currentPage);
        assertEquals(0, GameState.cellCount);
        // The cursor moves on that page again; back to the hub's grid.
        Game.press(2, 2);
        assertEquals(2, GameState.selectedIndex);
        Game.press(18, 4);
        assertEquals(0, GameState.subState);
        Game.frames(10);
    }
}
