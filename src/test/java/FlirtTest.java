import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J18, the flirt contest, played from the map of a new game (Hub.onMap: district 14): fire on
 * the date (a step left of where the tutorial leaves the player) opens her panel ({23}), fire starts the contest (mode 4), fire gives the selected
 * item whenever the contest waits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlirtTest {

    /** Gives the selected item whenever the contest waits, until it ends (stage 4). */
    static void flirtToTheEnd() {
        for (int i = 0; i < 3000 && GameState.stage != 4; i++) {
            Game.press(GameState.stage == 0 ? 5 : -1, 1);
        }
    }

    /** Fire on the date in front, fire on her panel's flirt, and the contest played to its end. */
    static void flirtWith() {
        Game.press(5, 3);
        Game.press(5, 3);
        flirtToTheEnd();
    }

    /** Wins the contest with the date in front and goes back to the map (fire closes the win's popup). */
    static void win() {
        flirtWith();
        Game.press(5, 3);
        BattleTest.backOnMap();
    }

    @Test
    public void aDateIsWonThenCourtedAgain() throws Exception {
        Hub.onMap();
        PlayerUnit date = BattleTest.facing(100);
        for (int round = 0; round < 2; round++) {
            int energy = GameState.energy;
            Game.press(5, 3);
            assertTrue(GameState.inDialog);
            assertEquals(23, GameState.selectableIds[0]);
            Game.press(5, 3);
            assertEquals(4, GameState.gameMode);
            assertEquals(energy - 3, GameState.energy);
            assertEquals(0, GameState.stage);
            assertSame(date, GameState.activeUnit);
            flirtToTheEnd();
            assertTrue(GameState.progressBase >= GameState.tierTarget);
            // She is the hero's companion now, her love gauge full.
            assertSame(date, GameState.currentUnit);
            assertTrue(GameState.hasUnit);
            assertEquals(100, GameState.gauge);
            // Fire closes the win's popup: the map, the panel closed, the contest's stage at rest,
            // the quick menu up over it.
            Game.press(5, 3);
            assertEquals(0, GameState.gameMode);
            assertFalse(GameState.inDialog);
            assertEquals(0, GameState.stage);
            assertTrue(GameState.menuOpen);
            // The first win completes mission 2 (a flirt): its reward and the level it brings
            // come up, and fire closes them; key 0 shuts the quick menu.
            BattleTest.backOnMap();
            assertEquals(5, GameState.missionState[2]);
            assertFalse(GameState.menuOpen);
            assertSame(date, MenuUi.findNearestUnit());
        }
        Game.frames(30);
    }

    @Test
    public void aSpentBudgetLosesAndOffersARetry() throws Exception {
        Hub.onMap();
        PlayerUnit date = BattleTest.facing(100);
        // A game's first contest is guided (its one item wins): the date is won first.
        if (!GameState.hasUnit) {
            win();
        }
        Game.press(5, 3);
        Game.press(5, 3);
        // The budget is all but spent: the next item, one she does not care for, ends the
        // contest, lost.
        GameState.tierMax = 1;
        Game.press(4, 1);
        Game.press(4, 1);
        Game.press(5, 1);
        for (int i = 0; i < 300 && !MenuUi.isOpen(); i++) {
            Game.frames(1);
        }
        assertEquals(4, GameState.stage);
        assertTrue(GameState.progressBase < GameState.tierTarget);
        // Yes (171): the contest starts again with the same partner.
        Game.press(1, 1);
        assertEquals(171, GameState.selectedItem);
        Game.press(5, 1);
        assertEquals(0, GameState.stage);
        assertSame(date, GameState.activeUnit);
        assertEquals(0, GameState.progressBase);
        // Lost again, and no (172): back to the map.
        GameState.tierMax = 1;
        Game.press(5, 1);
        for (int i = 0; i < 300 && !MenuUi.isOpen(); i++) {
            Game.frames(1);
        }
        Game.press(5, 3);
        assertEquals(0, GameState.gameMode);
        assertFalse(GameState.inDialog);
        Game.press(6, 3);
        Game.frames(30);
        assertEquals(0, GameState.gameMode);
    }
}
