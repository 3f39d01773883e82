import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The offline Coin/Cash exchange and the not-enough-funds prompts that lead to it,
 * played with keys from a new game started with GloftFAIM-noiap.jad, which leaves IAP-EnableIAP
 * out. MoneyTest plays the IAP mode.
 */
// The item shop's prompts run last: no key leaves the pages the way there leads through.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExchangeTest {

    /**
     * Logical key values as Game.press and MoneyTest.press take them; the other test classes pass
     * the same numbers bare.
     */
    static final int UP = 1, DOWN = 2, RIGHT = 4, FIRE = 5, BACK = 18;

    /** Starts the MIDlet with the JAD that has no IAP (Game.start then keeps it). */
    @Before
    public void start() throws Exception {
        // Game.start returns at once when an engine already runs, so this JAD applies only when
        // this class is the first to start the game in the JVM.
        Game.start("GloftFAIM-noiap.jad");
        MoneyTest.hub();
    }

    /** Opens the exchange from the hub: the 2x2 pack grid, the cursor on 87. */
    static void openExchange() {
        Hub.choose(15);
        Game.frames(2);
        assertEquals(36, GameState.gameMode);
        assertEquals(10, GameState.screen);
    }

    /** Picks the pack under the cursor and answers its confirm with yes (171). */
    static void exchange() {
        MoneyTest.press(FIRE);
        assertEquals(15, GameState.dialogType);
        // Up moves the confirm's cursor onto yes before fire.
        MoneyTest.press(UP);
        MoneyTest.press(FIRE);
    }

    @Test
    public void eachPackMovesItsRateAndTooLittleIsRefusedKeepingTheBalances() {
        // Each row holds the pack's menu item, then its change to coins and to cash. From 1000 and
        // 100 the four give 970/101, 720/111, 735/110 and 985/90.
        int[][] packs = {{87, -30, 1}, {90, -250, 10}, {81, 15, -1}, {84, 250, -20}};
        GameState.coins = 1000;
        GameState.money = 100;
        openExchange();
        for (int i = 0; i < packs.length; i++) {
            int coins = GameState.coins, money = GameState.money;
            // Right steps through the grid until the row's pack is under the cursor.
            while (GameState.menuItems[GameState.selectedIndex] != packs[i][0]) {
                MoneyTest.press(RIGHT);
            }
            exchange();
            assertEquals(coins + packs[i][1], GameState.coins);
            assertEquals(money + packs[i][2], GameState.money);
        }
        // 20 coins is short of the 30 that pack 87 takes, so the confirm is refused (dialog type
        // 12) and both balances stay where they were.
        GameState.coins = 20;
        // After the last exchange the cursor is expected back on the first pack.
        assertEquals(87, GameState.menuItems[GameState.selectedIndex]);
        exchange();
        assertEquals(12, GameState.dialogType);
        assertEquals(152, GameState.menuItems[0]);
        assertEquals(20, GameState.coins);
        assertEquals(90, GameState.money);
        // The refusal's button brings the packs back.
        MoneyTest.press(FIRE);
        assertEquals(87, GameState.menuItems[GameState.selectedIndex]);
        MoneyTest.press(BACK);
        Game.frames(5);
        assertEquals(3, GameState.gameMode);
    }

    /** Pages (3), the consumables, the first item's "get more": the item shop's four rows. */
    static void itemShop() {
        Hub.choose(3);
        Game.press(FIRE, 4);
        Game.press(FIRE, 4);
        assertEquals(7, GameState.gameMode);
        assertEquals(24, GameState.menuItems[GameState.selectedIndex]);
    }

    /** Leaves the exchange a prompt opened over the item shop, back to the shop's rows. */
    static void backToTheItemShop() {
        assertEquals(36, GameState.gameMode);
        assertEquals(10, GameState.screen);
        MoneyTest.press(BACK);
        Game.frames(10);
        assertEquals(7, GameState.gameMode);
        assertEquals(4, GameState.menuItems.length);
    }

    @Test
    public void j35NotEnoughCashOrCoinsForAnItemOffersTheExchange() {
        GameState.coins = 0;
        GameState.money = 0;
        itemShop();
        // The first row is sold for cash: dialog 2 {90 shop, 86 close}.
        Game.press(FIRE, 4);
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        // Down onto the prompt's close (86); fire on it returns to the shop's rows.
        Game.press(DOWN, 4);
        Game.press(FIRE, 4);
        assertFalse(GameState.dialogOpen);
        assertEquals(7, GameState.gameMode);
        // The same row again, now answered with 90, which opens the exchange over the shop.
        Game.press(FIRE, 4);
        assertEquals(2, GameState.dialogId);
        assertEquals(90, GameState.menuItems[GameState.selectedIndex]);
        Game.press(FIRE, 4);
        backToTheItemShop();
        // The third row is sold for coins: dialog 3, whose first choice (172) opens the exchange.
        while (GameState.menuItems[GameState.selectedIndex] != 36) {
            Game.press(DOWN, 4);
        }
        Game.press(FIRE, 4);
        assertTrue(GameState.dialogOpen);
        assertEquals(3, GameState.dialogId);
        assertEquals(172, GameState.menuItems[GameState.selectedIndex]);
        // Its text is the coin row (185); the exchange's confirm that follows has none.
        assertTrue(Game.textAt(60, 194, 120, 14));
        Game.press(FIRE, 4);
        // Fire alone, without the up that exchange() presses, answers the confirm with its other
        // choice. Nothing is exchanged and both balances stay 0.
        MoneyTest.press(FIRE);
        assertEquals(15, GameState.dialogType);
        assertFalse(Game.textAt(60, 194, 120, 14));
        MoneyTest.press(FIRE);
        backToTheItemShop();
        assertEquals(0, GameState.coins);
        assertEquals(0, GameState.money);
        assertNull(Game.failure);
    }
}
