import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules J20-J26 rest on: prices, spending, unlock gates, search timers, promotions. */
public class HubRulesTest {

    /** Opens the item shop from the map's quick menu: item 7 gives mode 0, item 23 mode 1. */
    static void openShop(int item) throws Exception {
        Hub.onMap();
        Game.press(6, 2);
        for (int i = 0; i < 4 && GameState.menuCodes[GameState.selectedIndex] != item; i++) {
            Game.press(4, 2);
        }
        Game.press(5, 4);
    }

    static boolean enabled(int group, int id) {
        return (GameState.entryFlags[TileGameEngine.findEntryIndex(group, id)] & 2) != 0;
    }

    @Test
    public void pricesAndSpending() throws Exception {
        openShop(23);
        assertEquals(7, GameState.gameMode);
        assertEquals(1, GameState.menuMode);
        // A card with a coin price sells for coins, any other for cash (column 2).
        for (int row = 0; row < GameState.kindTable.length; row++) {
            boolean coins = GameState.kindTable[row][1] > 0;
            assertEquals(coins ? 0 : 1, BitReader.getItemType(row));
            assertEquals(GameState.kindTable[row][coins ? 1 : 2], BitReader.getItemPrice(row));
        }
        // Mode 1's first row is card 2, a cash card: short of cash it is refused, nothing is spent
        // and the not-enough-cash prompt (dialog 2) opens.
        int price = BitReader.getItemPrice(2);
        GameState.money = price - 1;
        int count = GameState.purchaseCounts[4];
        assertEquals(24, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(price - 1, GameState.money);
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        Game.press(2, 2);
        Game.press(5, 4);
        assertFalse(GameState.dialogOpen);
        // With the cash: the confirm (cancel first, then buy), then exactly the price is spent and
        // card 2's stock (counter 4) goes up.
        GameState.money = price + 3;
        GameState.coins = 100;
        Game.press(5, 4);
        Game.press(2, 2);
        assertEquals(65, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(3, GameState.money);
        assertEquals(100, GameState.coins);
        assertEquals(count + 1, GameState.purchaseCounts[4]);
        // The balances move by the amount, up or down.
        GameState.addCoins(30, false);
        GameState.addCash(2, true);
        assertEquals(70, GameState.coins);
        assertEquals(5, GameState.money);
        Game.press(18, 4);
        assertEquals(0, GameState.gameMode);
    }

    @Test
    public void unlockGates() throws Exception {
        Hub.open();
        // Work: a job whose unlock level is above the player's is locked (stat -1) and for sale,
        // priced 2, 4, 6... in table order.
        Hub.choose(18);
        int price = 0;
        for (int job = 0; job < 25; job++) {
            boolean locked = GameState.levelData[job][13] > GameState.level;
            assertEquals(locked, GameState.levelStats[job] < 0);
            assertEquals(locked ? 27 : 5, GameState.menuItems[job]);
            if (locked) {
                price += 2;
                assertEquals(price, GameState.levelData[job][14]);
            }
        }
        Game.press(18, 4);
        // Places: only a place of kind 2 not bought yet offers its unlock (17); the others go (10).
        Hub.choose(12);
        Game.press(2, 3);
        for (int i = 0; i < GameState.menuItems.length; i++) {
            int place = GameState.levelBounds[0] + i;
            boolean forSale = GameState.entryTable[place][0] == 2 && Inventory.isUnlocked(place);
            assertEquals(forSale ? 17 : 10, GameState.menuItems[i]);
        }
        Game.press(18, 4);
        // Board: an offer can be taken (its accept button 41 enabled) only while the player's
        // stat for its kind reaches its level.
        Hub.choose(9);
        // The offer under the cursor: kind 0 (the stat statA), level 5.
        GameState.slotData[GameState.selectedRow][1] = 0;
        GameState.slotData[GameState.selectedRow][2] = 5;
        GameState.statA = 4;
        Game.press(5, 3);
        assertEquals(1, GameState.menuState);
        assertFalse(enabled(19, 41));
        assertEquals(31, GameState.menuItems[1]);
        Game.press(18, 3);
        GameState.statA = 5;
        Game.press(5, 3);
        assertTrue(enabled(19, 41));
        Game.press(18, 3);
        Game.press(18, 4);
    }

    @Test
    public void searchTimer() throws Exception {
        Hub.onMap();
        GameState.loadLevel(16);
        Game.frames(2);
        BattleController.initSearch();
        // Search point 40 joins the queue; once the player is at it, its bar fills by 3 a tick.
        GameStateIO.handleInput(PlayerUnit.findByUid(40));
        GameState.slotState[0][0] = 4;
        for (int i = 0; i < 33; i++) {
            ItemStore.handleKeys();
        }
        assertEquals(4, GameState.slotState[0][0]);
        assertEquals(99, GameState.slotTimer[0][0]);
        // The 34th tick passes 100: the search ends there, and what it found is offered.
        ItemStore.handleKeys();
        assertEquals(5, GameState.slotState[0][0]);
        assertEquals(100, GameState.slotTimer[0][0]);
        assertEquals(1, GameState.doneCount[0]);
        // Back (18) passes on what was found: the point stays searched and the player is free.
        Game.frames(1);
        HubJobsTest.closePopups();
        Game.press(18, 3);
        assertEquals(7, GameState.slotState[0][0]);
        assertFalse(GameState.busy);
    }

    @Test
    public void promotionThresholds() throws Exception {
        Hub.open();
        Hub.choose(18);
        GameState.expNeeded = 1000;
        // Rank 0 needs levelData[0][4] works: one short of it, no promotion.
        int required = GameState.levelData[0][4];
        GameState.levelProgress[0] = required - 2;
        Game.press(5, 4);
        assertEquals(0, GameState.levelStats[0]);
        assertEquals(required - 1, GameState.levelProgress[0]);
        assertFalse(GameState.locked);
        // The last rank (2, needing levelData[0][12]) promotes to the top (3): its notice has the
        // extra entries and pays one coin, and the job can't be worked any more.
        GameState.levelStats[0] = 2;
        GameState.levelProgress[0] = GameState.levelData[0][12] - 1;
        int coins = GameState.coins;
        Game.press(5, 4);
        assertEquals(3, GameState.levelStats[0]);
        assertEquals(coins + 1, GameState.coins);
        assertTrue(TileGameEngine.findEntryIndex(10, 14) >= 0);
        Hub.pressPast(5, 4, "progressValues");
        assertFalse(enabled(17, 5));
        int energy = GameState.energy;
        Game.press(5, 4);
        assertEquals(energy, GameState.energy);
        Game.press(18, 4);
    }
}
