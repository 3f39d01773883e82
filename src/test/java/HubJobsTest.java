import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs J20-J26: the phone hub's screens and the item shop, driven with the player's keys. */
public class HubJobsTest {

    @Test
    public void j20InvitationsBoard() throws Exception {
        Hub.open();
        Hub.choose(9);
        assertEquals(3, GameState.gameMode);
        assertEquals(3, GameState.subState);
        assertEquals(18, GameState.slotData.length);
        assertEquals(0, GameState.menuState);
        Game.press(2, 2);
        assertEquals(1, GameState.selectedRow);
        Game.press(4, 2);
        assertEquals(1, GameState.tabPage);
        assertEquals(6, GameState.selectedRow);
        Game.press(5, 3);
        assertEquals(1, GameState.menuState);
        assertEquals(28, GameState.menuItems[0]);
        Game.press(18, 3);
        assertEquals(0, GameState.menuState);
        Game.press(18, 4);
        assertEquals(0, GameState.subState);
    }

    @Test
    public void j21PlacesUnlockThenGo() throws Exception {
        Hub.open();
        Hub.choose(12);
        assertEquals(4, GameState.subState);
        Game.press(4, 4);
        assertEquals(1, GameState.currentTab);
        Game.press(3, 4);
        assertEquals(0, GameState.currentTab);
        Game.press(2, 3);
        assertTrue(GameState.subMenuOpen);
        Game.press(2, 3);
        Game.press(2, 3);
        // Place 2 is for sale: its row offers the unlock (17), which asks first.
        assertEquals(17, GameState.menuItems[GameState.selectedIndex]);
        int cost = GameState.unitTable[EventPlayer.indexOfId(GameState.entryTable[2][2])][2];
        // Short of cash: the confirm is refused and the not-enough-cash prompt (dialog 2) opens.
        GameState.money = cost - 1;
        Game.press(5, 4);
        assertTrue(GameState.busy);
        assertEquals(171, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(cost - 1, GameState.money);
        assertTrue(GameState.levelAvail[1]);
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        // Its second button (86) closes it; the place is still for sale.
        Game.press(2, 2);
        assertEquals(86, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertFalse(GameState.dialogOpen);
        // With the cash (down reopens the list of the tab): bought, and the row now offers to go (10).
        GameState.money = cost + 2;
        Game.press(2, 3);
        Game.press(2, 3);
        Game.press(2, 3);
        assertEquals(17, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        Game.press(5, 4);
        assertEquals(2, GameState.money);
        assertFalse(GameState.levelAvail[1]);
        assertEquals(10, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 6);
        assertEquals(16, GameState.screenId);
        assertEquals(0, GameState.gameMode);
    }

    @Test
    public void j22SearchSpotFindsAnItemToBuy() throws Exception {
        Hub.open();
        Hub.choose(12);
        // The places list's last row of tab 0, a place of district 16, is bought and gone to.
        GameState.money = 1000;
        for (int i = 0; i < 4; i++) {
            Game.press(2, 3);
        }
        Game.press(5, 4);
        Game.press(5, 4);
        Game.press(5, 6);
        assertEquals(16, GameState.screenId);
        // The unlock's confirm leaves GameState.confirmOpen set, which the search would take
        // for its own result panel (ItemStore.isBusy).
        GameState.confirmOpen = false;
        // Two steps right, fire at the search point: it joins the queue, and the player searches
        // it from its tile while the bar fills.
        MapTest.walk(Canvas.KEY_NUM6, 2);
        Game.press(5, 3);
        assertEquals(1, GameState.slotCounts[0]);
        Game.frames(40);
        closePopups();
        assertEquals(5, GameState.slotState[0][0]);
        assertEquals(66, GameState.menuItems[1]);
        int type = GameState.slotType[0][0];
        int price = GameState.typeTable[type][11];
        // Buy (66, to the right) short of cash: refused, the not-enough-cash prompt (dialog 2).
        GameState.money = price - 1;
        Game.press(4, 2);
        Game.press(5, 3);
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        assertFalse(BattleController.containsSlot(type));
        Game.press(2, 2);
        Game.press(5, 4);
        // With the cash: the item is paid and goes into the closet.
        GameState.money = price;
        Game.press(4, 2);
        Game.press(5, 3);
        assertEquals(0, GameState.money);
        assertTrue(BattleController.containsSlot(type));
        // The bought point leaves the queue.
        closePopups();
        Game.frames(3);
        assertEquals(0, GameState.slotCounts[0]);
    }

    /**
     * The search HUD of GameLoop.drawScene (its "16" block) is district 16's: it is up in map mode
     * 0 while a point is queued there, and going to another place (the party, location 10) empties
     * the district's queues (GameLoop.resetScene).
     */
    @Test
    public void searchHudOnDistrict16UntilThePlayerLeaves() throws Exception {
        Hub.open();
        Hub.choose(12);
        GameState.money = 1000;
        for (int i = 0; i < 4; i++) {
            Game.press(2, 3);
        }
        Game.press(5, 4);
        Game.press(5, 4);
        Game.press(5, 6);
        GameState.confirmOpen = false;
        MapTest.walk(Canvas.KEY_NUM6, 2);
        Game.press(5, 3);
        assertEquals(16, GameState.screenId);
        assertEquals(0, GameState.gameMode);
        assertFalse(ItemStore.isEmpty());
        // The party, the places list's first row, is at location 10.
        Game.frames(40);
        closePopups();
        Game.press(18, 3);
        Game.press(19, 4);
        Hub.choose(12);
        Game.press(2, 3);
        Game.press(5, 6);
        assertEquals(10, GameState.screenId);
        assertEquals(0, GameState.gameMode);
        assertTrue(ItemStore.isEmpty());
        assertEquals(null, GameState.units[0]);
    }

    /** A first search or a first purchase completes an achievement; fire closes its popup. */
    static void closePopups() {
        for (int i = 0; i < 3 && GameState.dialogOpen; i++) {
            Game.press(5, 3);
        }
    }

    @Test
    public void j23WorkPaysAndPromotes() throws Exception {
        Hub.open();
        Hub.choose(18);
        assertEquals(2, GameState.subState);
        int cash = GameState.money;
        int energy = GameState.energy;
        Game.press(5, 4);
        assertEquals(energy - GameState.levelData[0][1], GameState.energy);
        assertEquals(cash + GameState.levelData[0][2], GameState.money);
        assertEquals(1, GameState.levelProgress[0]);
        Game.press(5, 4);
        // The third work done promotes the job (its rank 0 needs 3): one star, the work count
        // starts over, and the promotion notice (layout group 10) shows.
        Game.press(5, 4);
        assertEquals(1, GameState.levelStats[0]);
        assertEquals(0, GameState.levelProgress[0]);
        assertTrue(GameState.locked);
        assertTrue(TileGameEngine.findEntryIndex(10, 26) >= 0);
        // Fire closes the notice, which pays the promotion's experience (the achievements' check
        // that follows, J29, is not written yet: GameState.progressValues).
        GameState.expNeeded = 1000;
        int exp = GameState.expPoints;
        Hub.pressPast(5, 4, "progressValues");
        assertFalse(GameState.locked);
        assertEquals(-1, TileGameEngine.findEntryIndex(10, 26));
        assertEquals(exp + GameState.levelData[0][3], GameState.expPoints);
        Game.press(18, 4);
        assertEquals(0, GameState.subState);
    }

    @Test
    public void j24StoreEntriesRunTheirHandlers() throws Exception {
        Hub.open();
        // Layer 9: the hub grid's entry opens its screen (ItemStore.selectShelf).
        Hub.choose(12);
        assertEquals(4, GameState.subState);
        // Layer 20: a tab button switches the places' tab (Inventory.handleShopAction).
        Game.press(4, 4);
        assertEquals(1, GameState.currentTab);
        Game.press(18, 4);
        assertEquals(0, GameState.subState);
        // Layer 17: a locked job's entry asks to unlock it (ItemStore.runAction 27).
        Hub.choose(18);
        Game.press(2, 3);
        assertEquals(27, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(171, GameState.menuItems[GameState.selectedIndex]);
        Game.press(4, 2);
        Game.press(5, 4);
        assertEquals(27, GameState.menuItems[GameState.selectedIndex]);
        Game.press(18, 4);
        // Layer 18: an item of the items page asks before it is used (ItemStore.handleMenuCommand).
        Hub.choose(3);
        Game.press(5, 4);
        assertEquals(1, GameState.currentPage);
        GameState.purchaseCounts[2] = 1;
        ItemStore.createTabs();
        ItemStore.updateTabLabels();
        GameState.energy = 1;
        Game.press(2, 2);
        Game.press(5, 4);
        assertEquals(60, GameState.menuItems[0]);
        // Its cancel (62, to the right) keeps the item.
        Game.press(4, 2);
        Game.press(5, 4);
        assertEquals(1, GameState.tabCounts[1][0]);
    }

    @Test
    public void j25ConsumablesUseAndGetMore() throws Exception {
        Hub.open();
        Hub.choose(3);
        assertEquals(1, GameState.subState);
        assertEquals(10, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(1, GameState.currentPage);
        GameState.purchaseCounts[2] = 2;
        ItemStore.createTabs();
        ItemStore.updateTabLabels();
        GameState.energy = 4;
        Game.press(2, 2);
        assertEquals(30, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(60, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(Math.min(7, GameState.maxEnergy), GameState.energy);
        assertEquals(1, GameState.tabCounts[1][0]);
        assertEquals(1, GameState.purchaseCounts[2]);
        // Get more: an empty item of the same tab opens the shop in the mode of its tab.
        Game.press(2, 2);
        Game.press(4, 2);
        assertEquals(35, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(7, GameState.gameMode);
        assertEquals(0, GameState.menuMode);
        Game.press(18, 4);
        assertEquals(3, GameState.gameMode);
        assertEquals(1, GameState.currentPage);
        Game.press(18, 4);
        assertEquals(0, GameState.currentPage);
    }

    @Test
    public void j26ItemShopBuysAndRefuses() throws Exception {
        Hub.onMap();
        // The quick menu's item 7 (key '0', right, down, fire) opens the shop in mode 0.
        Game.press(6, 2);
        Game.press(4, 2);
        Game.press(2, 2);
        assertEquals(7, GameState.menuCodes[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(7, GameState.gameMode);
        assertEquals(0, GameState.menuMode);
        GameState.coins = 40;
        int count = GameState.purchaseCounts[2];
        Game.press(5, 4);
        assertEquals(68, GameState.menuItems[GameState.selectedIndex]);
        Game.press(2, 2);
        assertEquals(65, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(10, GameState.coins);
        assertEquals(count + 1, GameState.purchaseCounts[2]);
        // Too few coins for the same card: nothing is spent and the coins prompt opens.
        Game.press(5, 4);
        assertEquals(10, GameState.coins);
        assertEquals(count + 1, GameState.purchaseCounts[2]);
        assertTrue(GameState.dialogOpen);
        assertEquals(3, GameState.dialogId);
        // Its second button (171) closes it; the first (172) would go to buy coins.
        Game.press(2, 2);
        assertEquals(171, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertFalse(GameState.dialogOpen);
        assertEquals(7, GameState.gameMode);
    }
}
