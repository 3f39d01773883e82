import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J19, companion care, entered from the companion's NPC panel. */
public class CompanionTest {

    /** On the map with a companion (the partner of a won flirt contest) and her panel open. */
    static PlayerUnit withCompanion() throws Exception {
        PlayerUnit unit = FlirtTest.onMapWithPartner(0);
        GameState.timeOffset = 0;
        Inventory.startSession(unit);
        GameState.pendingUnit = unit;
        return unit;
    }

    @Test
    public void careFromThePanel() throws Exception {
        withCompanion();
        BitReader.handleAction(36);
        Game.frames(1);
        assertEquals(6, GameState.gameMode);
        assertEquals(100, GameState.gauge);
        assertEquals(97, GameState.menuItems[0]);
        // two hours later the gauge has dropped by 4
        GameState.timeOffset += 2 * 3600 * 1000L;
        Game.frames(1);
        assertEquals(96, GameState.gauge);
        // the free action (97) raises it by 10 (capped at 100), then waits 3 hours
        GameState.selectedIndex = 0;
        Game.press(5, 1);
        assertEquals(100, GameState.gauge);
        assertFalse(GameState.cooldownReady[0]);
        // a gift (102) for 300 coins: down to it, fire, then yes in its dialog
        GameState.coins = 1000;
        GameState.gauge = 50;
        Game.press(2, 1);
        assertEquals(102, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 1);
        assertTrue(MenuUi.isOpen());
        Game.press(5, 1);
        assertFalse(MenuUi.isOpen());
        assertEquals(700, GameState.coins);
        assertEquals(80, GameState.gauge);
        assertFalse(GameState.cooldownReady[1]);
    }
}
