import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * The IAP shop and its code keypad, played with keys from a new game started with
 * GloftFAIM.jad (IAP-EnableIAP: 1), in the phone hub's shop item. Billing is the unpaid stand-in
 * (stubs/Billing.java). ExchangeTest plays the other money mode.
 */
public class MoneyTest {

    /**
     * Key codes passed to Game.press; 18 leaves a screen and 19 is the left soft key.
     */
    static final int UP = 1, DOWN = 2, FIRE = 5, BACK = 18, SOFT_LEFT = 19;

    /**
     * A new game (sound prompt, main menu, a name) the first time; then back to the phone hub's
     * grid with keys from wherever the last test left the game (the map's left soft key opens it).
     */
    static void hub() throws Exception {
        Game.start();
        // State 15 is the game running; anything else means the front end is still up and a new
        // game is started.
        if (GameEngine.state != 15) {
            Game.press(FIRE, 5);
            Game.press(FIRE, 5);
            Game.press(8, 2);
            Game.frames(30);
            Game.press(SOFT_LEFT, 5);
            // The map's mission list is put away.
            Game.press(BACK, 5);
        }
        // On the map (mode 0) the left soft key opens the hub; anywhere else back is pressed.
        // Eight presses at most, then the assertion fails.
        for (int i = 0; i < 8 && !(GameState.gameMode == 3 && GameState.subState == 0); i++) {
            Game.press(GameState.gameMode == 0 ? SOFT_LEFT : BACK, 5);
        }
        assertEquals(3, GameState.gameMode);
    }

    /** A key, then the frames its button press takes before it acts. */
    static void press(int key) {
        Game.press(key, 3);
    }

    @Before
    public void freshBilling() {
        Billing.reset();
        Billing.setPaid(false);
    }

    /** Opens the shop from the hub and runs frames until the billing session shows its screen. */
    static void openShop() throws Exception {
        hub();
        Hub.choose(15);
        // Four frames for the billing session to open its screen (mode 36).
        Game.frames(4);
        assertEquals(36, GameState.gameMode);
    }

    /** The small Coin pack ordered; the unpaid order is refused (screen 9). */
    static void orderRefused() throws Exception {
        openShop();
        assertEquals(3, GameState.screen);
        press(DOWN);
        // Down from the first item lands on 39, the small Coin pack.
        assertEquals(39, GameState.menuItems[GameState.selectedIndex]);
        press(FIRE);
        assertEquals("Coin", GameState.currencyName);
        // Three frames for the refusal (screen 9) to come up.
        Game.frames(3);
        assertEquals(9, GameState.screen);
    }

    @Test
    public void j32PacksAreOfferedAndAnUnpaidOrderIsRefusedCreditingNothing() throws Exception {
        hub();
        int coins = GameState.coins, money = GameState.money;
        orderRefused();
        // 100 opens the refusal notice (11), whose button leaves the shop for the hub.
        press(FIRE);
        assertEquals(11, GameState.screen);
        press(FIRE);
        Game.frames(10);
        assertEquals(3, GameState.gameMode);
        assertEquals(coins, GameState.coins);
        assertEquals(money, GameState.money);
        assertNull(Game.failure);
    }

    @Test
    public void j33TheOpenOrderWantsItsCodeAndFiveDigitsAreRefused() throws Exception {
        hub();
        int coins = GameState.coins, money = GameState.money;
        orderRefused();
        // The same two fires as in the test above: the refusal notice, then back to the hub.
        press(FIRE);
        press(FIRE);
        // The shop again: the refused order is still open, so the keypad comes up, empty.
        Hub.choose(15);
        Game.frames(4);
        assertEquals(7, GameState.screen);
        assertEquals("", GameState.inputText);
        // Keys 7 to 11 type the digits 1 to 5, so the five presses give "12345".
        for (int key = 7; key <= 11; key++) {
            press(key);
        }
        assertEquals("12345", GameState.inputText);
        // The left soft key submits the code; five digits bring dialog 12 with code 0.
        press(SOFT_LEFT);
        assertEquals(12, GameState.dialogType);
        assertEquals(0, GameState.dialogCode);
        // The refusal's button wipes the digits.
        press(FIRE);
        assertEquals("", GameState.inputText);
        assertEquals(-1, GameState.dialogType);
        // Back asks to leave (dialog 14); its yes (171) goes back to the hub.
        press(BACK);
        assertEquals(14, GameState.dialogType);
        // Up moves from the leave dialog's "no" to its yes (171).
        press(UP);
        press(FIRE);
        Game.frames(10);
        assertEquals(3, GameState.gameMode);
        assertEquals(coins, GameState.coins);
        assertEquals(money, GameState.money);
        assertNull(Game.failure);
    }
}
