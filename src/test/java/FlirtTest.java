import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The flirt contest, played from the map of a new game (Hub.onMap: district 14): fire on
 * the date (a step left of where the tutorial leaves the player) opens her panel ({23}), fire starts the contest (mode 4), fire gives the selected
 * item whenever the contest waits. A won date is the companion, whose panel offers care (36).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlirtTest {

    /** Gives the selected item whenever the contest waits, until it ends (stage 4). */
    static void flirtToTheEnd() {
        for (int i = 0; i < 3000 && GameState.stage != 4; i++) {
            // Fire is pressed only while the contest waits (stage 0); -1 is no key, so on other
            // frames the frame just runs. 3000 frames cap a contest that never reaches stage 4.
            Game.press(GameState.stage == 0 ? 5 : -1, 1);
        }
    }

    /** Fire on the date in front, fire on her panel's flirt, and the contest played to its end. */
    static void flirtWith() {
        Game.press(5, 3);
        // The first fire opens her panel and the second starts the contest.
        Game.press(5, 3);
        flirtToTheEnd();
    }

    /** Wins the contest with the date in front and goes back to the map (fire closes the win's popup). */
    static void win() {
        flirtWith();
        Game.press(5, 3);
        BattleTest.backOnMap();
    }

    /**
     * With the companion in front: fire on her panel ({36}) opens care, whose last action (116)
     * and its yes (171) leave her; back (right soft key) returns to the map.
     */
    static void breakUp() {
        Game.press(5, 3);
        Game.press(5, 3);
        // Down then right reaches care's last action, 116.
        Game.press(2, 2);
        Game.press(4, 2);
        assertEquals(116, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 3);
        Game.press(5, 3);
        assertFalse(GameState.hasUnit);
        // Back, with five frames for care to close onto the map.
        Game.press(18, 5);
        BattleTest.backOnMap();
    }

    /**
     * The date in front and no companion: a game's first contest is guided (its one item wins),
     * so a new game's date is won first, then left.
     */
    static PlayerUnit courted() throws Exception {
        Hub.onMap();
        BattleTest.backOnMap();
        PlayerUnit date = BattleTest.facing(100);
        // Any value but -1 means the game's first, guided contest is still to come, so it is won
        // before she can be left.
        if (GameState.flirtLesson != -1) {
            win();
        }
        // A companion, whether from that win or an earlier test, is let go so the date offers
        // flirt (23) again.
        if (GameState.hasUnit) {
            breakUp();
        }
        return date;
    }

    /** In the contest: right onto the paid option (26), fire, and the confirm's yes (171). */
    static void payForTheWin() {
        // At most three steps right, stopping once 26 is under the cursor.
        for (int i = 0; i < 3 && GameState.menuItems[GameState.selectedIndex] != 26; i++) {
            Game.press(4, 2);
        }
        Game.press(5, 3);
        // Up onto the confirm's yes.
        Game.press(1, 2);
        Game.press(5, 3);
    }

    @Test
    public void aDateIsWonThenCourtedAgain() throws Exception {
        Hub.onMap();
        PlayerUnit date = BattleTest.facing(100);
        // Kept to compare with the names her panel and care show once she is the companion.
        String name = GameState.getString(date.getGraphic());
        int energy = GameState.energy;
        Game.press(5, 3);
        assertTrue(GameState.inDialog);
        assertEquals(23, GameState.selectableIds[0]);
        Game.press(5, 3);
        assertEquals(4, GameState.gameMode);
        // Starting a contest takes 3 energy.
        assertEquals(energy - 3, GameState.energy);
        assertEquals(0, GameState.stage);
        assertSame(date, GameState.activeUnit);
        flirtToTheEnd();
        // Progress at or above the tier's target is a win.
        assertTrue(GameState.progressBase >= GameState.tierTarget);
        // She is the hero's companion now, her love gauge full.
        assertSame(date, GameState.currentUnit);
        assertTrue(GameState.hasUnit);
        assertEquals(100, GameState.gauge);
        // Fire closes the win's popup: the map, the panel closed, the contest's stage at rest,
        // the quick menu up over it.
        Game.press(5, 3);
        assertEquals(0, GameState.gameMode);
        assertFalse(GameState.inDialog);
        assertEquals(0, GameState.stage);
        assertTrue(GameState.menuOpen);
        // The first win completes mission 2 (a flirt): its reward and the level it brings
        // come up, and fire closes them; key 0 shuts the quick menu.
        BattleTest.backOnMap();
        assertEquals(5, GameState.missionState[2]);
        assertFalse(GameState.menuOpen);
        assertSame(date, MenuUi.findNearestUnit());
        // Her panel now names her and offers care (36), and care names her too.
        Game.press(5, 3);
        assertEquals(36, GameState.selectableIds[0]);
        assertEquals(name, Game.label(7, 6));
        Game.press(5, 3);
        assertEquals(6, GameState.gameMode);
        assertTrue(Game.label(11, 76).startsWith(name));
        Game.press(18, 5);
        // Left, she is courted again: the paid option wins for its price, the hero's level.
        breakUp();
        Game.press(5, 3);
        assertEquals(23, GameState.selectableIds[0]);
        Game.press(5, 3);
        int money = GameState.money;
        payForTheWin();
        flirtToTheEnd();
        assertTrue(GameState.progressBase >= GameState.tierTarget);
        // The balance ends level - 1 below its start: at level 5, 100 cash becomes 96.
        assertEquals(money - GameState.level + 1, GameState.money);
        Game.press(5, 3);
        BattleTest.backOnMap();
        Game.frames(30);
    }

    @Test
    public void cashPromptWhenThePaidOptionIsShort() throws Exception {
        courted();
        // Cash is set one below the level; the assertions below expect the paid option refused and
        // this balance untouched.
        GameState.money = GameState.level - 1;
        Game.press(5, 3);
        Game.press(5, 3);
        // The paid option, short of its price: the cash prompt (dialog 2) over the contest.
        payForTheWin();
        assertTrue(GameState.dialogOpen);
        assertEquals(2, GameState.dialogId);
        assertEquals(90, GameState.menuItems[0]);
        assertEquals(GameState.level - 1, GameState.money);
        // Its 86 returns to the contest's items; its 90 opens the money screen.
        Game.press(2, 2);
        Game.press(5, 3);
        assertFalse(GameState.dialogOpen);
        assertEquals(4, GameState.gameMode);
        assertEquals(20, GameState.menuItems[0]);
        payForTheWin();
        // Fire on 90 opens the money screen (mode 36).
        Game.press(5, 3);
        assertEquals(36, GameState.gameMode);
        Game.frames(30);
        // Its leave returns to the contest's items.
        Game.press(18, 10);
        Game.frames(30);
        assertEquals(4, GameState.gameMode);
        assertEquals(20, GameState.menuItems[0]);
    }

    @Test
    public void aSpentBudgetLosesAndOffersARetry() throws Exception {
        PlayerUnit date = courted();
        Game.press(5, 3);
        Game.press(5, 3);
        // The budget is all but spent: the next item, one she does not care for, ends the
        // contest, lost.
        GameState.tierMax = 1;
        Game.press(4, 1);
        Game.press(4, 1);
        Game.press(5, 1);
        // Up to 300 frames for the lost contest's prompt to come up.
        for (int i = 0; i < 300 && !MenuUi.isOpen(); i++) {
            Game.frames(1);
        }
        assertEquals(4, GameState.stage);
        assertTrue(GameState.progressBase < GameState.tierTarget);
        // Yes (171): the contest starts again with the same partner.
        Game.press(1, 1);
        assertEquals(171, GameState.selectedItem);
        Game.press(5, 1);
        assertEquals(0, GameState.stage);
        assertSame(date, GameState.activeUnit);
        assertEquals(0, GameState.progressBase);
        // Lost again, and no (172): back to the map.
        GameState.tierMax = 1;
        Game.press(5, 1);
        for (int i = 0; i < 300 && !MenuUi.isOpen(); i++) {
            Game.frames(1);
        }
        Game.press(5, 3);
        assertEquals(0, GameState.gameMode);
        assertFalse(GameState.inDialog);
        // Key 6 brings the quick menu up, and the mode stays 0 under it.
        Game.press(6, 3);
        Game.frames(30);
        assertEquals(0, GameState.gameMode);
    }
}
