import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The companion's clocks (Inventory.tickTime, refreshClocks, refreshUnlocks; J19). */
public class CompanionRulesTest {

    static final long MINUTE = 60 * 1000L;

    /** In companion care, the clock moved on by ms since the session started. */
    static void later(long ms) {
        GameState.timeOffset += ms;
        Game.frames(1);
    }

    static void inCare() throws Exception {
        CompanionTest.withCompanion();
        BitReader.handleAction(36);
        Game.frames(1);
    }

    @Test
    public void theGaugeDropsOneEveryHalfHour() throws Exception {
        inCare();
        later(29 * MINUTE);
        assertEquals(100, GameState.gauge);
        later(1 * MINUTE);
        assertEquals(99, GameState.gauge);
        later(3 * 60 * MINUTE);
        assertEquals(93, GameState.gauge);
    }

    @Test
    public void actionsWaitThreeHours() throws Exception {
        inCare();
        GameState.selectedIndex = 0;
        Game.press(5, 1);
        assertFalse(GameState.cooldownReady[0]);
        later(179 * MINUTE);
        assertFalse(GameState.cooldownReady[0]);
        later(1 * MINUTE);
        assertTrue(GameState.cooldownReady[0]);
    }

    @Test
    public void aClockSetBackResetsTheTimers() throws Exception {
        inCare();
        GameState.selectedIndex = 0;
        Game.press(5, 1);
        assertFalse(GameState.cooldownReady[0]);
        GameState.gauge = 60;
        // the device clock is set back a day: every stamp now lies in the future
        long day = 24 * 60 * MINUTE;
        GameState.cooldownStarts[0] += day;
        GameState.baseTime += day;
        GameState.sessionBase += day;
        GameState.lastCheck += day;
        Game.frames(2);
        // the timers start again: the action is ready, the gauge kept, the clocks count from now
        assertTrue(GameState.cooldownReady[0]);
        assertEquals(60, GameState.gauge);
        assertTrue(GameState.lastCheck <= System.currentTimeMillis());
        later(30 * MINUTE);
        assertEquals(59, GameState.gauge);
    }

    @Test
    public void aGiftComesEveryTwelveHours() throws Exception {
        inCare();
        GameState.coins = 0;
        GameState.money = 0;
        int[] charges = {GameState.purchaseCounts[0], GameState.purchaseCounts[1]};
        later(11 * 60 * MINUTE);
        assertFalse(GameState.roundActive);
        later(60 * MINUTE);
        // the gift shows (130 closes it) and something was given
        assertTrue(GameState.roundActive);
        assertEquals(130, GameState.menuItems[0]);
        assertTrue(GameState.coins > 0 || GameState.money > 0 || GameState.purchaseCounts[0] > charges[0]
                || GameState.purchaseCounts[1] > charges[1]);
        Game.press(5, 1);
        assertFalse(GameState.roundActive);
    }
}
