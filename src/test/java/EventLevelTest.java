import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The timed event, from the invitation board's 28 to location 16, whose HUD
 * (GameLoop.drawScene) shows its clock, score, the search points' panels and the result panel;
 * it ends with dialog 8.
 */
public class EventLevelTest {

    /** The board's first row, then its 28: the event at location 16, its clock running. */
    static int startEvent() throws Exception {
        // Hub item 9 is the invitation board; fire opens its first row.
        Hub.choose(9);
        Game.press(5, 3);
        // "enter" (29) is offered, and selected, when the hero's stat reaches the row's level.
        for (int i = 0; i < 3 && GameState.menuItems[GameState.selectedIndex] != 28; i++) {
            Game.press(1, 2);
        }
        assertEquals(28, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 6);
        // The event's row is the index into its clocks, scores and goals.
        int level = GameState.targetRow;
        assertEquals(16, GameState.screenId);
        assertEquals(0, GameState.gameMode);
        assertTrue(GameState.timerVisible);
        // A start stamp above 0 means the clock is running.
        assertTrue(GameState.startTimes[level] > 0);
        assertEquals(0, GameState.eventScores[level]);
        return level;
    }

    /** The search point in front is searched; its find scores. The find's notice is closed. */
    static void search() {
        Game.press(5, 3);
        Game.frames(40);
        // Dialog 9 is the find's notice, closed with at most three presses of fire.
        for (int i = 0; i < 3 && GameState.dialogOpen && GameState.dialogId == 9; i++) {
            Game.press(5, 3);
        }
    }

    /** The queued search point whose panel is its search bar (kind 4), or -1. */
    static int searching() {
        // Only the current slot's queue is scanned.
        for (int m = 0; m < GameState.objectCounts[GameState.currentSlot]; m++) {
            if (GameState.objectKind[GameState.currentSlot][m] == 4) {
                return m;
            }
        }
        return -1;
    }

    @Test
    public void anEventIsWonBySearchingThenASecondOneStarts() throws Exception {
        Hub.open();
        int level = startEvent();
        // The goal is 2, one for each of the district's two search points.
        assertEquals(2, GameState.eventGoals[level]);
        int items2 = GameState.purchaseCounts[2];
        int items4 = GameState.purchaseCounts[4];
        // District 16's two search points: two steps right, fire; the find is let go (key 18).
        MapTest.walk(Canvas.KEY_NUM6, 2);
        Game.press(5, 3);
        // The search bar gets up to 10 frames to appear in the queue.
        for (int i = 0; i < 10 && searching() < 0; i++) {
            Game.frames(1);
        }
        // The HUD's panel of the point searched is its search bar (kind 4), which fills; then
        // its find's offer (kind 5), and the panels have painted.
        int m = searching();
        assertTrue(m >= 0);
        int percent = GameState.percents[GameState.currentSlot][m];
        Game.frames(5);
        // The bar fills over the 5 frames.
        assertTrue(GameState.percents[GameState.currentSlot][m] > percent);
        search();
        assertEquals(100, GameState.percents[GameState.currentSlot][m]);
        assertEquals(5, GameState.objectKind[GameState.currentSlot][m]);
        assertEquals(1, GameState.eventScores[level]);
        assertFalse(GameState.dialogOpen);
        // Key 18 lets the find go.
        Game.press(18, 3);
        // Four steps left, the other one: the score is reached. The result panel and dialog 8.
        MapTest.walk(Canvas.KEY_NUM4, 4);
        Game.press(5, 3);
        Game.frames(40);
        assertEquals(2, GameState.eventScores[level]);
        assertTrue(GameState.dialogOpen);
        assertEquals(8, GameState.dialogId);
        assertTrue(GameState.resultVisible);
        assertFalse(GameState.timerVisible);
        // Its reward: one each of the consumables 2 and 4.
        assertEquals(items2 + 1, GameState.purchaseCounts[2]);
        assertEquals(items4 + 1, GameState.purchaseCounts[4]);
        // Its one choice (117) closes it and the panel; play goes on, and the find is let go.
        Game.press(5, 3);
        assertFalse(GameState.dialogOpen);
        assertFalse(GameState.resultVisible);
        Game.frames(5);
        Game.press(18, 3);
        Game.frames(20);
        assertEquals(0, GameState.gameMode);
        // A second event from the board: the hub (left soft key), its board, 28 again.
        Game.press(19, 4);
        startEvent();
        Game.frames(20);
        assertTrue(GameState.timerVisible);
    }

    @Test
    public void anEventRunsOutOnTheClockItShows() throws Exception {
        Hub.open();
        int level = startEvent();
        // Entry 6 of the row's limits is in minutes, so 5, for example, is 300000 ms.
        long limit = GameState.timeLimits[level][6] * 60000L;
        // The clock is moved on (the event's start, as a balance) to two seconds short of the
        // limit: the event runs on.
        GameState.startTimes[level] -= limit - 2000;
        Game.frames(10);
        assertTrue(GameState.timerVisible);
        // On the mission screen (the list's fire, its intro closed) the rest runs out; back on
        // the map, the event ends at once.
        Game.press(18, 20);
        Game.press(5, 10);
        Game.press(5, 10);
        // Mode 5 is the mission screen.
        assertEquals(5, GameState.gameMode);
        // The limit is reached while play is off the map.
        GameState.startTimes[level] -= 2000;
        Game.press(18, 2);
        assertEquals(0, GameState.gameMode);
        assertFalse(GameState.timerVisible);
        assertTrue(GameState.resultVisible);
        Game.frames(10);
        assertEquals(8, GameState.dialogId);
        // Nothing was searched, so the score is still 0.
        assertEquals(0, GameState.eventScores[level]);
        Game.press(5, 3);
        assertFalse(GameState.resultVisible);
        Game.frames(20);
        assertFalse(GameState.dialogOpen);
    }

    @Test
    public void leavingTheDistrictEndsTheEvent() throws Exception {
        Hub.open();
        startEvent();
        // The hub's places list, its first row: location 10. No panel or clock is left over.
        Game.press(19, 4);
        // Hub item 12 is the places list; down, then fire, picks its first row.
        Hub.choose(12);
        Game.press(2, 3);
        Game.press(5, 6);
        assertEquals(10, GameState.screenId);
        assertFalse(GameState.timerVisible);
        Game.frames(20);
        assertFalse(GameState.dialogOpen);
    }
}
