import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Companion care: a date won in district 14 (where the tutorial leaves a new game) is the
 * hero's companion; the next place the hero enters puts her on its date's spot
 * (BitReader.setupEnemyUnits), and her panel ({36}) opens care (mode 6).
 */
public class CompanionTest {

    /**
     * From a new game to companion care: the date a step left is won (the second mission's reward
     * and its level panel closed), and the hub's home item (6) leads to district 17, laid out as
     * 14; there the companion stands a step left of the hero.
     */
    static void inCare() throws Exception {
        Hub.onMap();
        // A companion is won only once; later calls skip the win and the trip home.
        if (!GameState.hasUnit) {
            BattleTest.facing(100);
            FlirtTest.win();
            home();
        }
        // The date's spot is the companion's: the first fire opens her panel, the second fire
        // picks care.
        BattleTest.facing(100);
        Game.press(5, 3);
        Game.press(5, 3);
    }

    /** The hub (left soft key), its home item (6): district 17. */
    static void home() {
        // Key 19 is the left soft key, which opens the hub.
        Game.press(19, 4);
        Hub.choose(6);
        Game.frames(10);
    }

    /**
     * Leaves care (right soft key): care opened from the map goes back to the map. A gift closed
     * has left care already, with the quick menu up: key 0 shuts it.
     */
    static void leave() {
        // Care has to be left first; a gift that was closed has already left care, and only the
        // menu is left up.
        if (GameState.gameMode == 6) {
            Game.press(18, 5);
        }
        if (GameState.menuOpen) {
            Game.press(6, 3);
        }
        Game.frames(10);
    }

    @Test
    public void aWonDateIsCaredForFromHerPanel() throws Exception {
        Hub.onMap();
        BattleTest.facing(100);
        FlirtTest.win();
        assertTrue(GameState.hasUnit);
        home();
        assertEquals(17, GameState.screenId);
        String name = GameState.getString(GameState.unitKind);
        // The second round shows that the first round's exit put everything back.
        for (int round = 0; round < 2; round++) {
            // The district's date is the companion: she has the companion's look and outfit,
            // and stands a step left of the hero.
            PlayerUnit companion = GameState.heroUnit;
            assertEquals(100, companion.kind);
            assertEquals(GameState.unitKind, companion.getGraphic());
            assertEquals(GameState.unitParams[9], companion.slots[9]);
            assertSame(companion, BattleTest.facing(100));
            Game.press(5, 3);
            assertEquals(36, GameState.selectableIds[0]);
            assertEquals(name, Game.label(7, 6));
            Game.press(5, 3);
            assertEquals(6, GameState.gameMode);
            assertEquals(97, GameState.menuItems[0]);
            assertTrue(Game.label(11, 76).startsWith(name));
            assertEquals(100, GameState.gauge);
            if (round == 0) {
                // The free action (97) is taken, then waits 3 hours.
                assertTrue(GameState.cooldownReady[0]);
                Game.press(5, 3);
                // The call (109) is answered no.
                toTheCall();
                Game.press(2, 1);
                Game.press(5, 3);
            } else {
                // The call, short of its cash: the cash prompt (dialog 2), whose 86 returns.
                GameState.money = 0;
                toTheCall();
                Game.press(5, 3);
                assertEquals(2, GameState.dialogId);
                Game.press(2, 1);
                Game.press(5, 3);
            }
            assertEquals(6, GameState.gameMode);
            // In both rounds the free action is still waiting.
            assertFalse(GameState.cooldownReady[0]);
            // The right soft key leaves care: opened from the map (the hub's page shut), it
            // goes back to the map at once, its panel closed.
            Game.press(18, 5);
            assertEquals(0, GameState.gameMode);
            assertEquals(17, GameState.screenId);
            assertFalse(GameState.inDialog);
            // The money screen from the quick menu (key 0, its first item) returns here too.
            Game.press(6, 3);
            Game.press(5, 3);
            leaveTheMoneyScreen(17);
            Game.press(6, 3);
        }
        // The hub's care (21) is hers too.
        Game.press(19, 4);
        Hub.choose(21);
        assertEquals(6, GameState.gameMode);
        assertTrue(Game.label(11, 76).startsWith(name));
        // The call, short of its cash: the cash prompt's 90 opens the money screen, whose leave
        // loads district 15.
        toTheCall();
        Game.press(5, 3);
        Game.press(5, 3);
        leaveTheMoneyScreen(15);
        Game.frames(30);
    }

    /** On the money screen (mode 36), its leave (right soft key): the map of the district. */
    static void leaveTheMoneyScreen(int district) {
        assertEquals(36, GameState.gameMode);
        Game.frames(30);
        Game.press(18, 30);
        assertEquals(0, GameState.gameMode);
        assertEquals(district, GameState.screenId);
    }

    /** In care, right and up take the cursor to the call (109); fire: its confirm. */
    static void toTheCall() {
        Game.press(4, 1);
        Game.press(1, 1);
        assertEquals(109, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 3);
        // 171, the first item, is the confirm's yes.
        assertEquals(171, GameState.menuItems[0]);
    }
}
