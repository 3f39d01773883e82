import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J24: the store a dialog opens in the hub (GameMenu.dispatchPendingAction), and outfit slots. */
public class WardrobeTest {

    @Test
    public void j24LowEnergyOpensTheStoreWhereAnItemIsPicked() throws Exception {
        Hub.open();
        Hub.choose(18);
        GameState.energy = 0;
        GameState.purchaseCounts[2] = 1;
        // Work refused for want of energy: the low-energy prompt (dialog 4), "yes" first.
        Game.press(5, 4);
        assertTrue(GameState.dialogOpen);
        assertEquals(4, GameState.dialogId);
        assertEquals(172, GameState.menuItems[GameState.selectedIndex]);
        // Yes: the store opens on the hub's items page (selectTab 1, selectItem 1).
        Game.press(5, 4);
        assertEquals(3, GameState.gameMode);
        assertEquals(1, GameState.subState);
        assertEquals(1, GameState.currentPage);
        // The energy item is picked and used.
        Game.press(2, 2);
        assertEquals(30, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        Game.press(5, 4);
        assertEquals(3, GameState.energy);
        assertEquals(0, GameState.tabCounts[1][0]);
    }

    /** Outfit slots (BitReader.computeStats): a one-piece (slot 5) is worn instead of 3 and 4. */
    @Test
    public void equippingAnOutfitSlotSetsWhatCounts() throws Exception {
        Hub.open();
        PlayerUnit unit = new PlayerUnit();
        unit.params = new int[9];
        unit.slots = new int[] {-1, -1, -1, 2, 4, -1, -1, -1, -1, -1, -1};
        BitReader.computeStats(unit);
        int both = GameState.unitTable[2][8] + GameState.unitTable[4][8];
        assertEquals(both, unit.getParam4());
        assertEquals(GameState.unitTable[4][6], unit.getParam2());
        unit.slots[5] = 5;
        BitReader.computeStats(unit);
        assertEquals(GameState.unitTable[5][8], unit.getParam4());
        assertEquals(GameState.unitTable[5][6], unit.getParam2());
        unit.slots[5] = -1;
        BitReader.computeStats(unit);
        assertEquals(both, unit.getParam4());
    }
}
