import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The companion's clocks and paid care (Inventory.tickTime, refreshClocks, refreshUnlocks),
 * in care opened from her panel. The device clock moves on through GameState.timeOffset.
 */
// The 12-hour gift counts from the start of the session, the won date of the first test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompanionRulesTest {

    /**
     * The L makes every product of MINUTE a long.
     */
    static final long MINUTE = 60 * 1000L;

    /** In companion care, the clock moved on by ms. */
    static void later(long ms) {
        // The frame lets the game see the new time.
        GameState.timeOffset += ms;
        Game.frames(1);
    }

    /**
     * Three hours on, so every action is ready, with the love gauge at gauge. A gift that came
     * meanwhile is closed, which leaves care for the map with the quick menu up: key 0 shuts it,
     * and her panel opens care again.
     */
    static void ready(int gauge) throws Exception {
        // The gauge is set only after the wait, because three hours take 6 points off it, one per
        // half hour.
        GameState.gauge = 100;
        later(3 * 60 * MINUTE);
        // 130 on top means the gift is showing.
        if (GameState.menuItems[0] == 130) {
            Game.press(5, 3);
            Game.press(6, 3);
            CompanionTest.inCare();
        }
        GameState.gauge = gauge;
    }

    /** With every action ready, left and up take the cursor to the free action (97). */
    static void toTheFreeAction() {
        Game.press(3, 1);
        Game.press(1, 1);
        assertEquals(97, GameState.menuItems[GameState.selectedIndex]);
    }

    /**
     * Sorts first: 11 hours after the session's start the gift is not yet due, and at 12 it is.
     */
    @Test
    public void aGiftComesEveryTwelveHours() throws Exception {
        CompanionTest.inCare();
        // Both are zeroed so that any gift shows as a gain.
        GameState.coins = 0;
        GameState.money = 0;
        int[] charges = {GameState.purchaseCounts[0], GameState.purchaseCounts[1]};
        later(11 * 60 * MINUTE);
        assertEquals(97, GameState.menuItems[0]);
        later(60 * MINUTE);
        // the gift shows (130 closes it) and something was given
        assertEquals(130, GameState.menuItems[0]);
        assertTrue(GameState.coins > 0 || GameState.money > 0 || GameState.purchaseCounts[0] > charges[0]
                || GameState.purchaseCounts[1] > charges[1]);
        Game.press(5, 1);
        CompanionTest.leave();
    }

    @Test
    public void aPaidGiftCostsCoinsAndRaisesTheGauge() throws Exception {
        CompanionTest.inCare();
        ready(50);
        GameState.coins = 1000;
        // The gift (102) is a step down; fire, then yes in its dialog: 300 coins for 30 more.
        Game.press(2, 1);
        assertEquals(102, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 1);
        assertTrue(MenuUi.isOpen());
        Game.press(5, 1);
        assertFalse(MenuUi.isOpen());
        // 1000 - 300 = 700 coins, and 50 + 30 = 80 on the gauge.
        assertEquals(700, GameState.coins);
        assertEquals(80, GameState.gauge);
        // The paid gift then waits as well.
        assertFalse(GameState.cooldownReady[1]);
        CompanionTest.leave();
    }

    @Test
    public void actionsWaitThreeHours() throws Exception {
        CompanionTest.inCare();
        ready(100);
        assertTrue(GameState.cooldownReady[0]);
        toTheFreeAction();
        Game.press(5, 1);
        assertFalse(GameState.cooldownReady[0]);
        // 179 minutes is not enough; 180 minutes is exactly three hours.
        later(179 * MINUTE);
        assertFalse(GameState.cooldownReady[0]);
        later(1 * MINUTE);
        assertTrue(GameState.cooldownReady[0]);
        CompanionTest.leave();
    }

    @Test
    public void theClockSetBackResetsTheTimers() throws Exception {
        CompanionTest.inCare();
        // Back on the device's own time: the stamps ahead of it start again, every action ready.
        GameState.timeOffset = 0;
        Game.frames(2);
        assertTrue(GameState.cooldownReady[0]);
        GameState.gauge = 60;
        toTheFreeAction();
        Game.press(5, 1);
        assertFalse(GameState.cooldownReady[0]);
        // the device clock is set back a day: every stamp now lies in the future
        long day = 24 * 60 * MINUTE;
        GameState.cooldownStarts[0] += day;
        GameState.baseTime += day;
        GameState.sessionBase += day;
        GameState.lastCheck += day;
        Game.frames(2);
        // the timers start again: the action is ready, the gauge kept, the clocks count from now
        assertTrue(GameState.cooldownReady[0]);
        // The free action adds 10: 60 becomes 70.
        assertEquals(70, GameState.gauge);
        assertTrue(GameState.lastCheck <= System.currentTimeMillis());
        later(30 * MINUTE);
        // The clocks now count from the reset, so 30 minutes takes off one point.
        assertEquals(69, GameState.gauge);
        CompanionTest.leave();
    }

    @Test
    public void theGaugeDropsOneEveryHalfHour() throws Exception {
        CompanionTest.inCare();
        // The minute past a drop's half hour counts toward the next one.
        ready(100);
        // 31 minutes gives one drop at 30, and 1 minute is carried over.
        later(31 * MINUTE);
        GameState.gauge = 100;
        later(28 * MINUTE);
        assertEquals(100, GameState.gauge);
        later(1 * MINUTE);
        // The carried minute plus 28 plus 1 makes a full half hour.
        assertEquals(99, GameState.gauge);
        later(3 * 60 * MINUTE);
        // Three hours make 6 drops: 99 - 6 = 93.
        assertEquals(93, GameState.gauge);
        CompanionTest.leave();
    }
}
