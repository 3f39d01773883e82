import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The money screens (jobs J32-J35), entered as the hub's item 15 does (EventPlayer.pushScreen,
 * then mode 36 runs EventPlayer.handleCommand each frame), and driven with keys. Billing is the
 * unpaid stand-in (stubs/Billing.java).
 */
public class MoneyTest {

    static final int UP = 1, DOWN = 2, RIGHT = 4, FIRE = 5, BACK = 18, SUBMIT = 19;

    @Before
    public void inGame() throws Exception {
        Game.start();
        Billing.reset();
        Billing.setPaid(false);
        GameEngine.state = 15;
        GameState.state = 0;
        GameState.gameMode = 3;
        GameState.pendingScreen = -1;
        GameState.coins = 100;
        GameState.money = 5;
        // No dialog, press or shop left over from another test.
        GameMenu.resetState();
        BattleController.resetState();
        GameState.dialogType = -1;
        GameState.menuActive = true;
        GameState.needsRedraw = false;
        GameState.selectedIndex = 0;
        GameEngine.pressedKey = -1;
    }

    /** Opens the shop from the hub and runs frames until the billing session shows the packs. */
    static void openIapShop() {
        GameState.hardMode = true;
        EventPlayer.pushScreen();
        Game.frames(4);
    }

    /** A key, then the frames its button press takes before it acts. */
    static void press(int key) {
        Game.press(key, 1);
        Game.frames(2);
    }

    @Test
    public void j32PurchaseFetchesPricesAndEndsRefusedUnpaid() {
        openIapShop();
        assertEquals(36, GameState.gameMode);
        assertEquals(3, GameState.screen);
        assertEquals("0.99", GameState.priceCoin1);
        assertEquals("1.99", GameState.priceCash2);
        press(DOWN);
        assertEquals(39, GameState.menuItems[GameState.selectedIndex]);
        press(FIRE);
        assertEquals("Coin", GameState.currencyName);
        assertEquals(1, GameState.screen);
        Game.frames(2);
        assertEquals(9, GameState.screen);
        assertEquals(100, GameState.coins);
        press(FIRE);
        assertEquals(11, GameState.screen);
        GameState.keyCode = FIRE;
        GameEngine.update();
        assertEquals(3, GameState.gameMode);
        assertEquals(100, GameState.coins);
        assertEquals(5, GameState.money);
    }

    @Test
    public void j33UnlockCodeIsRefused() {
        refusedOrder();
        openIapShop();
        assertEquals(7, GameState.screen);
        for (int key = 7; key <= 11; key++) {
            press(key);
        }
        assertEquals("12345", GameState.inputText);
        press(SUBMIT);
        assertEquals(12, GameState.dialogType);
        assertEquals(0, GameState.dialogCode);
        press(FIRE);
        assertEquals("", GameState.inputText);
        assertEquals(-1, GameState.dialogType);
        press(BACK);
        assertEquals(14, GameState.dialogType);
        press(UP);
        Game.press(FIRE, 2);
        GameState.keyCode = -1;
        GameEngine.update();
        assertEquals(3, GameState.gameMode);
        assertEquals(100, GameState.coins);
    }

    @Test
    public void j34ExchangeMovesTheBalances() {
        GameState.hardMode = false;
        EventPlayer.pushScreen();
        Game.frames(1);
        assertEquals(10, GameState.screen);
        assertEquals(87, GameState.menuItems[GameState.selectedIndex]);
        press(FIRE);
        assertEquals(15, GameState.dialogType);
        exchange();
        assertEquals(70, GameState.coins);
        assertEquals(6, GameState.money);
    }

    @Test
    public void j35NotEnoughCashPromptOpensTheShop() {
        GameMenu.showAboutScreen();
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        assertEquals(90, GameState.menuItems[GameState.selectedIndex]);
        Game.press(FIRE, 1);
        assertFalse(GameState.dialogOpen);
        assertEquals(36, GameState.gameMode);
    }

    @Test
    public void j35NotEnoughCoinsAndLowEnergyPromptsCanBeDeclined() {
        GameMenu.showDefaultMenuQ();
        assertEquals(3, GameState.dialogId);
        // The dialog's own key handler (the hub's paint, not written yet, would move the cursor).
        GameState.keyCode = DOWN;
        GameMenu.handleKeyInput();
        assertEquals(171, GameState.menuItems[GameState.selectedIndex]);
        GameMenu.showPauseMenu();
        assertEquals(4, GameState.dialogId);
    }

    @Test
    public void noGrantWithoutThePaidEvent() {
        openIapShop();
        press(FIRE);
        Game.frames(3);
        assertEquals(9, GameState.screen);
        assertEquals(5, GameState.money);

        EventPlayer.resetMenuState();
        inGameAgain();
        Billing.reset();
        Billing.setPaid(true);
        openIapShop();
        press(FIRE);
        Game.frames(3);
        assertEquals(65, GameState.money);
        Billing.setPaid(false);
    }

    @Test
    public void theFundsCheckRefusesAnExchangeAndKeepsTheBalances() {
        GameState.coins = 20;
        GameState.hardMode = false;
        EventPlayer.pushScreen();
        Game.frames(1);
        press(FIRE);
        exchange();
        assertEquals(12, GameState.dialogType);
        assertEquals(152, GameState.menuItems[0]);
        assertEquals(20, GameState.coins);
        assertEquals(5, GameState.money);
    }

    @Test
    public void exchangeRates() {
        int[][] packs = {{81, 15, -1}, {84, 250, -20}, {87, -30, 1}, {90, -250, 10}};
        for (int i = 0; i < packs.length; i++) {
            GameState.coins = 1000;
            GameState.money = 100;
            GameState.hardMode = false;
            EventPlayer.pushScreen();
            Game.frames(1);
            while (GameState.menuItems[GameState.selectedIndex] != packs[i][0]) {
                press(RIGHT);
            }
            press(FIRE);
            exchange();
            assertEquals(1000 + packs[i][1], GameState.coins);
            assertEquals(100 + packs[i][2], GameState.money);
            EventPlayer.resetMenuState();
            inGameAgain();
        }
    }

    /** An order placed and refused, as in J32, leaving the shop on the refusal screen. */
    static void refusedOrder() {
        openIapShop();
        press(FIRE);
        Game.frames(3);
        assertEquals(9, GameState.screen);
        EventPlayer.resetMenuState();
        inGameAgain();
    }

    static void inGameAgain() {
        GameState.gameMode = 3;
        GameState.dialogType = -1;
        GameState.menuActive = true;
        GameState.selectedIndex = 0;
    }

    /** Confirms the exchange dialog (171). */
    static void exchange() {
        press(UP);
        Game.press(FIRE, 0);
        Game.frames(3);
    }
}
