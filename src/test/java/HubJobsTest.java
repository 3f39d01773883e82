import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The phone hub's screens and the item shop, played with the player's keys. */
public class HubJobsTest {

    @Test
    public void j20InvitationsBoard() throws Exception {
        Hub.open();
        Hub.choose(9);
        assertEquals(3, GameState.gameMode);
        assertEquals(3, GameState.subState);
        // The board has 18 rows.
        assertEquals(18, GameState.slotData.length);
        assertEquals(0, GameState.menuState);
        Game.press(2, 2);
        assertEquals(1, GameState.selectedRow);
        // Right turns to tab page 1 and moves the row by five, from 1 to 6.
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

    /** On the board: the rows in turn until one offers its enter (29), then fire on it. */
    static void enterRow() {
        // Each row is tried at most once; when none offers enter, nothing is entered.
        for (int r = 0; r < 18; r++) {
            Game.press(5, 3);
            // The enter, when offered, is the last item of the row's menu.
            if (GameState.menuItems[GameState.menuItems.length - 1] == 29) {
                // Right onto it.
                Game.press(4, 2);
                Game.press(5, 6);
                return;
            }
            Game.press(18, 3);
            Game.press(2, 2);
        }
    }

    /**
     * An invitation entered runs mission 26 in district 14; while it runs, the board's enter and
     * the places' go ask first (61 stay, 63 go), and 63 goes where they were asked for.
     */
    @Test
    public void j20AnInvitationLeftForAnotherAsksThenGoes() throws Exception {
        Hub.open();
        Hub.choose(9);
        enterRow();
        assertEquals(14, GameState.screenId);
        assertTrue(Inventory.isSpecialState());
        // Entered again while mission 26 runs, so this time the board asks first.
        Hub.open();
        Hub.choose(9);
        enterRow();
        assertEquals(63, GameState.menuItems[1]);
        // Down onto 63, go.
        Game.press(2, 2);
        Game.press(5, 6);
        assertEquals(0, GameState.gameMode);
        assertEquals(14, GameState.screenId);
        assertTrue(Inventory.isSpecialState());
        Hub.open();
        Hub.choose(12);
        // Down opens the places list on its first row, the party.
        Game.press(2, 3);
        Game.press(5, 6);
        assertEquals(63, GameState.menuItems[1]);
        Game.press(2, 2);
        Game.press(5, 6);
        // The party is location 10.
        assertEquals(10, GameState.screenId);
        assertEquals(0, GameState.gameMode);
        Game.frames(20);
    }

    @Test
    public void j21PlacesUnlockThenGo() throws Exception {
        Hub.open();
        Hub.choose(12);
        assertEquals(4, GameState.subState);
        // Right and left switch the places' tabs.
        Game.press(4, 4);
        assertEquals(1, GameState.currentTab);
        Game.press(3, 4);
        assertEquals(0, GameState.currentTab);
        // The first down opens the tab's list; two more reach place 2.
        Game.press(2, 3);
        assertTrue(GameState.subMenuOpen);
        Game.press(2, 3);
        Game.press(2, 3);
        // Place 2 is for sale: its row offers the unlock (17), which asks first.
        assertEquals(17, GameState.menuItems[GameState.selectedIndex]);
        // The price of place 2 is column 2 of its unit row, found by the id in entryTable[2][2].
        int cost = GameState.unitTable[EventPlayer.indexOfId(GameState.entryTable[2][2])][2];
        // Short of cash: the confirm is refused and the not-enough-cash prompt (dialog 2) opens.
        GameState.money = cost - 1;
        // The first fire asks (busy, the cursor on yes); the second answers yes.
        Game.press(5, 4);
        assertTrue(GameState.busy);
        assertEquals(171, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(cost - 1, GameState.money);
        // levelAvail[1] is true while the place is for sale and false once it is bought.
        assertTrue(GameState.levelAvail[1]);
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        // Its second button (86) closes it; the place is still for sale.
        Game.press(2, 2);
        assertEquals(86, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertFalse(GameState.dialogOpen);
        // The tab's list is back with the cursor on place 2. With the cash: bought, and the row
        // now offers to go (10).
        assertTrue(GameState.subMenuOpen);
        assertEquals(2, GameState.selectedIndex);
        assertEquals(17, GameState.menuItems[GameState.selectedIndex]);
        // Two above the price, so the balance left, 2, shows that exactly the price was taken.
        GameState.money = cost + 2;
        Game.press(5, 4);
        Game.press(5, 4);
        assertEquals(2, GameState.money);
        assertFalse(GameState.levelAvail[1]);
        assertEquals(10, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 6);
        assertEquals(16, GameState.screenId);
        assertEquals(0, GameState.gameMode);
    }

    /**
     * The places list's last row of tab 0, a place of district 16: bought (the balance set first)
     * unless it is already, then gone to.
     */
    static void toDistrict16() throws Exception {
        Hub.open();
        Hub.choose(12);
        // The first down opens the list; three more reach tab 0's last row.
        for (int i = 0; i < 4; i++) {
            Game.press(2, 3);
        }
        // 17 means the place is still for sale.
        if (GameState.menuItems[GameState.selectedIndex] == 17) {
            GameState.money = 1000;
            Game.press(5, 4);
            Game.press(5, 4);
        }
        Game.press(5, 6);
        assertEquals(16, GameState.screenId);
        assertEquals(0, GameState.gameMode);
    }

    @Test
    public void j22SearchSpotFindsAnItemToBuy() throws Exception {
        toDistrict16();
        // Two steps right, fire at the search point: it joins the queue, and the player walks to
        // it; there its bar fills by 3 a frame up to 100, and what it hid is offered.
        MapTest.walk(Canvas.KEY_NUM6, 2);
        Game.press(5, 3);
        assertEquals(1, GameState.slotCounts[0]);
        // Up to 40 frames for the walk and for state 4, where the bar fills.
        for (int i = 0; i < 40 && GameState.slotState[0][0] != 4; i++) {
            Game.frames(1);
        }
        int timer = GameState.slotTimer[0][0];
        Game.frames(1);
        // From 0 the bar needs 34 frames to reach 100 (33 frames give 99), and the 40 below cover
        // it.
        assertEquals(timer + 3, GameState.slotTimer[0][0]);
        Game.frames(40);
        closePopups();
        // State 5 means the bar is full and the find is offered.
        assertEquals(5, GameState.slotState[0][0]);
        assertEquals(100, GameState.slotTimer[0][0]);
        assertEquals(66, GameState.menuItems[1]);
        int type = GameState.slotType[0][0];
        // Column 11 of the item's type row is its price.
        int price = GameState.typeTable[type][11];
        // Buy (66, to the right) short of cash: refused, the not-enough-cash prompt (dialog 2).
        GameState.money = price - 1;
        // Right onto buy (66).
        Game.press(4, 2);
        Game.press(5, 3);
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        assertFalse(BattleController.containsSlot(type));
        // Down onto the prompt's close (86).
        Game.press(2, 2);
        Game.press(5, 4);
        // With the cash: the item is paid and goes into the closet.
        GameState.money = price;
        Game.press(4, 2);
        Game.press(5, 3);
        // Paying the exact price leaves nothing.
        assertEquals(0, GameState.money);
        assertTrue(BattleController.containsSlot(type));
        // The bought point leaves the queue.
        closePopups();
        Game.frames(3);
        assertEquals(0, GameState.slotCounts[0]);
        // The other point, two steps left of the way in, is the district's last: its set's overlay
        // comes over the offer and takes the keys, the map none. Fire closes it and looks (64);
        // fire buys.
        toDistrict16();
        MapTest.walk(Canvas.KEY_NUM4, 2);
        Game.press(5, 3);
        Game.frames(40);
        // Up to four fires close the dialogs ahead of the set's overlay.
        for (int i = 0; i < 4 && GameState.dialogOpen; i++) {
            Game.press(5, 3);
        }
        assertTrue(GameState.confirmOpen);
        int tileX = GameState.player.tileX;
        MapTest.hold(Canvas.KEY_NUM8, 10);
        assertEquals(tileX, GameState.player.tileX);
        Game.press(5, 3);
        assertFalse(GameState.confirmOpen);
        assertEquals(98, GameState.menuItems[0]);
        // The exact price of the find in slot 0, so 0 is left.
        GameState.money = GameState.typeTable[GameState.slotType[0][0]][11];
        Game.press(5, 3);
        assertEquals(0, GameState.gameMode);
        assertEquals(0, GameState.money);
        closePopups();
        Game.frames(10);
    }

    /**
     * The search HUD of GameLoop.drawScene (its "16" block) is district 16's: it is up in map mode
     * 0 while a point is queued there, and going to another place (the party, location 10) empties
     * the district's queues (GameLoop.resetScene).
     */
    @Test
    public void searchHudOnDistrict16UntilThePlayerLeaves() throws Exception {
        toDistrict16();
        MapTest.walk(Canvas.KEY_NUM6, 2);
        Game.press(5, 3);
        assertFalse(ItemStore.isEmpty());
        // Back on the find passes it on: the point stays searched and the player is free.
        Game.frames(40);
        closePopups();
        Game.press(18, 3);
        assertEquals(7, GameState.slotState[0][0]);
        assertFalse(GameState.busy);
        // The party, the places list's first row, is at location 10.
        Game.press(19, 4);
        Hub.choose(12);
        Game.press(2, 3);
        Game.press(5, 6);
        assertEquals(10, GameState.screenId);
        assertEquals(0, GameState.gameMode);
        // The district's queues are empty and its first unit slot is cleared.
        assertTrue(ItemStore.isEmpty());
        assertEquals(null, GameState.units[0]);
    }

    /**
     * With a find passed on in district 16 (its point stays queued), the quick menu's item shop
     * sells: the fire that opens it is the quick menu's alone, not the queue's too.
     */
    @Test
    public void j26ItemShopSellsWithAFindQueuedInDistrict16() throws Exception {
        searchInDistrict16();
        Game.press(18, 3);
        assertEquals(7, GameState.slotState[0][0]);
        // Key 6 ('0') opens the quick menu; right and down reach its item shop.
        Game.press(6, 2);
        Game.press(4, 2);
        Game.press(2, 2);
        Game.press(5, 4);
        assertEquals(7, GameState.gameMode);
        // Exactly one item's coins, so 0 left shows one was bought.
        GameState.coins = GameState.kindTable[0][1];
        Game.press(5, 4);
        Game.press(2, 2);
        Game.press(5, 4);
        assertEquals(0, GameState.coins);
        Game.press(18, 4);
        assertEquals(0, GameState.gameMode);
        // The point's state is unchanged, which shows the queue took none of the fires.
        assertEquals(7, GameState.slotState[0][0]);
        Game.frames(20);
    }

    /**
     * District 16 (the places list), two steps right, fire on its first search point: the point
     * is searched, and the popups its find brings are closed.
     */
    static void searchInDistrict16() throws Exception {
        toDistrict16();
        MapTest.walk(Canvas.KEY_NUM6, 2);
        BattleTest.listAway();
        Game.press(5, 3);
        Game.frames(40);
        closePopups();
    }

    /**
     * A first search or a first purchase completes an achievement, and the district's last point
     * searched completes its set (the confirm overlay); fire closes each.
     */
    static void closePopups() {
        for (int i = 0; i < 4 && (GameState.dialogOpen || GameState.confirmOpen); i++) {
            Game.press(5, 3);
        }
    }

    /**
     * Fire closes the promotion notice. Experience that reaches a level brings the level's panel
     * up (mode 2), which closes to the map; the hub opens at work again.
     */
    static void closeNotice() {
        Game.press(5, 4);
        if (GameState.gameMode == 2) {
            Game.frames(20);
            Game.press(5, 4);
            assertEquals(0, GameState.gameMode);
            Game.press(19, 4);
            Hub.choose(18);
        }
    }

    /** Works job 0 once; short of the energy its rank costs, the gauge is filled first. */
    static void work() {
        // Rank r's energy cost is column 1 + 4r: column 1 at rank 0 and column 5 at rank 1.
        if (GameState.energy < GameState.levelData[0][1 + 4 * GameState.levelStats[0]]) {
            GameState.energy = GameState.maxEnergy;
        }
        Game.press(5, 4);
    }

    @Test
    public void j23WorkPaysAndPromotesToTheTopRank() throws Exception {
        Hub.open();
        Hub.choose(18);
        assertEquals(2, GameState.subState);
        assertEquals(0, GameState.levelStats[0]);
        // Recorded before the first work, to measure its energy, cash and work count.
        int done = GameState.levelProgress[0];
        int cash = GameState.money;
        int energy = GameState.energy;
        Game.press(5, 4);
        assertEquals(energy - GameState.levelData[0][1], GameState.energy);
        assertEquals(cash + GameState.levelData[0][2], GameState.money);
        assertEquals(done + 1, GameState.levelProgress[0]);
        // Up to one short of the work rank 0 needs (levelData[0][4]): no promotion.
        while (GameState.levelProgress[0] < GameState.levelData[0][4] - 1) {
            Game.press(5, 4);
        }
        assertEquals(0, GameState.levelStats[0]);
        assertFalse(GameState.locked);
        // The next promotes the job: one star, the work count starts over, and the promotion
        // notice (layout group 10) shows.
        Game.press(5, 4);
        assertEquals(1, GameState.levelStats[0]);
        assertEquals(0, GameState.levelProgress[0]);
        assertTrue(GameState.locked);
        // Entry 26 of layout group 10 is present only while the notice shows.
        assertTrue(TileGameEngine.findEntryIndex(10, 26) >= 0);
        // Fire closes the notice and pays the promotion's experience; the job is worked again, at
        // its new rank's cost.
        int exp = GameState.expPoints;
        Game.press(5, 4);
        assertFalse(GameState.locked);
        // The notice's entry is gone once fire closes it.
        assertEquals(-1, TileGameEngine.findEntryIndex(10, 26));
        assertEquals(exp + GameState.levelData[0][3], GameState.expPoints);
        energy = GameState.energy;
        Game.press(5, 4);
        assertEquals(energy - GameState.levelData[0][5], GameState.energy);
        assertEquals(1, GameState.levelProgress[0]);
        // Ranks 1 and 2 up to the top (3): its notice has the extra entries and pays one coin.
        while (GameState.levelStats[0] < 2) {
            work();
            if (GameState.locked) {
                closeNotice();
            }
        }
        int coins = GameState.coins;
        // Rank 2 to 3: the promotion sets locked, and its notice stays up for the checks.
        while (!GameState.locked) {
            work();
        }
        assertEquals(3, GameState.levelStats[0]);
        assertEquals(coins + 1, GameState.coins);
        assertTrue(TileGameEngine.findEntryIndex(10, 14) >= 0);
        closeNotice();
        assertFalse(GameState.locked);
        // A job at the top rank can't be worked any more.
        energy = GameState.energy;
        Game.press(5, 4);
        // No energy is taken at the top rank.
        assertEquals(energy, GameState.energy);
        Game.press(18, 4);
        assertEquals(0, GameState.subState);
    }

    /**
     * A locked job's unlock refused for want of cash (dialog 2): its second button (86) puts the
     * work list back with the cursor on the job tried, so fire asks for it again.
     */
    @Test
    public void j23WorkCursorStaysOnTheJobAfterTheCashPrompt() throws Exception {
        Hub.open();
        Hub.choose(18);
        Game.press(2, 3);
        Game.press(2, 3);
        Game.press(2, 3);
        // The cursor is three rows down, so levelSum is -3 steps, and it must be the same after
        // the prompt.
        assertEquals(-3 * GameState.step, GameState.levelSum);
        // One below the unlock's price.
        GameState.money = ItemStore.getArrayValue(3, 14) - 1;
        Game.press(5, 4);
        assertEquals(171, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        Game.press(2, 2);
        Game.press(5, 4);
        assertFalse(GameState.dialogOpen);
        // The cursor is still on job 3.
        assertEquals(3, GameState.selectedIndex);
        assertEquals(-3 * GameState.step, GameState.levelSum);
        Game.press(5, 4);
        assertEquals(171, GameState.menuItems[GameState.selectedIndex]);
        Game.frames(10);
    }

    @Test
    public void j25ConsumablesUseBelowTheMaximumAndRefuseAtIt() throws Exception {
        Hub.open();
        // One work leaves the energy below its maximum.
        Hub.choose(18);
        // One work, so a restore has room below the maximum.
        Game.press(5, 4);
        Game.press(18, 4);
        assertTrue(GameState.energy < GameState.maxEnergy);
        // The pages' items page: its third item (30) restores 3 energy. With none in stock it
        // opens the item shop in the mode of its tab (0), where two are bought.
        Hub.choose(3);
        assertEquals(1, GameState.subState);
        assertEquals(10, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(1, GameState.currentPage);
        Game.press(2, 2);
        assertEquals(30, GameState.menuItems[GameState.selectedIndex]);
        int stock = GameState.tabCounts[1][0];
        assertEquals(0, stock);
        Game.press(5, 4);
        assertEquals(7, GameState.gameMode);
        assertEquals(0, GameState.menuMode);
        // Exactly two items' coins, so 0 left shows both were bought.
        GameState.coins = 2 * GameState.kindTable[0][1];
        for (int i = 0; i < 2; i++) {
            // Fire opens the row's choices, down moves onto buy, and fire pays.
            Game.press(5, 4);
            Game.press(2, 2);
            Game.press(5, 4);
            closePopups();
        }
        assertEquals(0, GameState.coins);
        Game.press(18, 4);
        assertEquals(3, GameState.gameMode);
        assertEquals(1, GameState.currentPage);
        assertEquals(2, GameState.tabCounts[1][0]);
        // Use asks first (60 use, 62 keep); 62 keeps the item.
        Game.press(2, 2);
        Game.press(5, 4);
        assertEquals(60, GameState.menuItems[0]);
        // Right onto 62.
        Game.press(4, 2);
        Game.press(5, 4);
        assertEquals(2, GameState.tabCounts[1][0]);
        // 60 uses it: 3 energy back, up to the maximum.
        int energy = GameState.energy;
        Game.press(2, 2);
        Game.press(5, 4);
        Game.press(5, 4);
        // Capped at the maximum: at 8 of 10, for example, 3 back gives 10, not 11.
        assertEquals(Math.min(energy + 3, GameState.maxEnergy), GameState.energy);
        assertEquals(1, GameState.tabCounts[1][0]);
        assertEquals(1, GameState.purchaseCounts[2]);
        // At the maximum the use is refused (55); fire puts the list back, the item kept.
        assertEquals(GameState.maxEnergy, GameState.energy);
        Game.press(2, 2);
        Game.press(5, 4);
        assertEquals(55, GameState.menuItems[0]);
        Game.press(5, 4);
        assertEquals(30, GameState.menuItems[2]);
        assertEquals(1, GameState.tabCounts[1][0]);
        // Back twice: the pages' first page, then the hub's grid.
        Game.press(18, 4);
        assertEquals(0, GameState.currentPage);
        Game.press(18, 4);
        assertEquals(0, GameState.subState);
        Game.frames(10);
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
        // 40 coins: card 65 takes 30, leaving 10, which is short of a second.
        GameState.coins = 40;
        int count = GameState.purchaseCounts[2];
        Game.press(5, 4);
        // Fire opens the first row's choices, with 68 first; down reaches buy (65).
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
