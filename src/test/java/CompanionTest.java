import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J19, companion care: a date won in the boutique is the hero's companion; the next place the
 * hero enters puts her on its date's spot (BitReader.setupEnemyUnits), and her panel ({36})
 * opens care (mode 6).
 */
public class CompanionTest {

    /**
     * From a new game to companion care: the date a step right of the start is won, the door
     * three steps on leads to district 14; there (and in 17, laid out the same) the companion
     * stands a step left of the hero.
     */
    static void inCare() throws Exception {
        Hub.onMap();
        if (GameState.screenId == 25) {
            BattleTest.facing(100);
            FlirtTest.win();
            MapTest.walk(Canvas.KEY_NUM6, 3);
            Game.press(5, 3);
        }
        BattleTest.listAway();
        if (MenuUi.findNearestUnit() != GameState.heroUnit) {
            MapTest.walk(Canvas.KEY_NUM4, 1);
        }
        Game.press(5, 3);
        Game.press(5, 3);
    }

    /**
     * Leaves care (right soft key): for the hub's grid when care was opened over it (a new
     * game's hub page is the grid), then its item 6 for the map; else for the map at once.
     */
    static void leave() {
        Game.press(18, 5);
        if (GameState.gameMode == 3) {
            Hub.choose(6);
        }
        Game.frames(10);
    }

    @Test
    public void aWonDateIsCaredForFromHerPanel() throws Exception {
        Hub.onMap();
        BattleTest.facing(100);
        FlirtTest.win();
        assertTrue(GameState.hasUnit);
        // The door three steps on leads to district 14.
        MapTest.walk(Canvas.KEY_NUM6, 3);
        Game.press(5, 3);
        assertEquals(14, GameState.screenId);
        for (int round = 0; round < 2; round++) {
            // The district's date is the companion: she has the companion's look and outfit,
            // and stands a step left of the hero.
            PlayerUnit companion = GameState.heroUnit;
            assertEquals(100, companion.kind);
            assertEquals(GameState.selectedId, companion.getGraphic());
            assertEquals(GameState.unitParams[9], companion.slots[9]);
            MapTest.walk(Canvas.KEY_NUM4, 1);
            assertSame(companion, MenuUi.findNearestUnit());
            Game.press(5, 3);
            assertEquals(36, GameState.selectableIds[0]);
            Game.press(5, 3);
            assertEquals(6, GameState.gameMode);
            assertEquals(97, GameState.menuItems[0]);
            assertEquals(100, GameState.gauge);
            if (round == 0) {
                // The free action (97) is taken, then waits 3 hours.
                assertTrue(GameState.cooldownReady[0]);
                Game.press(5, 3);
            }
            assertFalse(GameState.cooldownReady[0]);
            // The right soft key leaves care for the hub's page it was opened over: a new game's
            // is the hub's grid (page 0), whose item 6 goes back to the map of district 17 (laid
            // out as 14); with the hub shut (page -1) care goes back to the map at once.
            Game.press(18, 5);
            if (round == 0) {
                assertEquals(3, GameState.gameMode);
                Hub.choose(6);
                Game.frames(10);
                assertEquals(17, GameState.screenId);
            } else {
                assertEquals(17, GameState.screenId);
                assertFalse(GameState.menuOpen);
            }
            assertEquals(0, GameState.gameMode);
            assertFalse(GameState.inDialog);
        }
        Game.frames(30);
    }
}
