import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of the fashion battle (BattleController2.startRound, updateBattle), in a battle
 * against district 14's rival started from its panel, and the rivals' levels that a place deals
 * when it is entered (BitReader.setupEnemyUnits).
 */
// The last test leaves district 14.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

    /** Fights the battle out and goes back to the map. */
    static void leave() {
        // The battle has to be over before fire is pressed, so that fire leaves the results screen
        // and does not play a move.
        BattleTest.fightToTheEnd();
        Game.press(5, 1);
        BattleTest.backOnMap();
    }

    /** The moves the rival's AI picks over many turns: [basic, special, -, heal]. */
    static int[] rivalMoves(int turns) {
        // Counts are indexed by battleType (0 to 3); slot 2 stays 0 because no move of that kind
        // is counted here.
        int[] count = new int[4];
        for (int i = 0; i < turns; i++) {
            // Both pools are saved and put back every turn, so that each of the 300 picks is made
            // from the same state.
            int hp = GameState.hp;
            int pool = GameState.progressCur;
            // Played as the rival (true). The move the rival actually plays ends up in battleType,
            // whatever move is passed.
            BattleController2.startRound(0, true);
            count[GameState.battleType]++;
            GameState.hp = hp;
            GameState.progressCur = pool;
        }
        return count;
    }

    @Test
    public void aLostBattleOffersItsTwoWaysBack() throws Exception {
        Hub.onMap();
        // A much stronger rival (level 30, her three stats 60): the hero's pool runs out.
        PlayerUnit rival = BattleTest.facing(99);
        // The rival unit lasts beyond the battle and the tests run in a fixed order, so its own
        // stats are kept here and put back afterwards.
        int[] params = (int[]) rival.params.clone();
        rival.params[5] = 30;
        rival.params[1] = rival.params[2] = rival.params[4] = 60;
        int money = GameState.money;
        BattleTest.fight();
        BattleTest.fightToTheEnd();
        // These are put back before any assert, so that a failure does not leave a level-30 rival
        // behind for the next tests.
        rival.params = params;
        // A lost battle ends on results state 3; a won one ends on 2.
        assertEquals(3, GameState.menuState);
        assertTrue(GameState.progressCur <= 0);
        assertEquals(48, GameState.selectedItem);
        Game.press(2, 1);
        assertEquals(46, GameState.selectedItem);
        // A loss pays nothing.
        assertEquals(money, GameState.money);
        Game.press(5, 1);
        assertEquals(0, GameState.gameMode);
        Game.frames(10);
    }

    /** Frames until the battle waits for the player's move again (the rival's turn played). */
    static void playerTurn() {
        // The loop gives up after 300 frames, so a battle that is stuck fails the next assert
        // instead of hanging.
        for (int i = 0; i < 300 && GameState.menuState != 0; i++) {
            Game.frames(1);
        }
    }

    @Test
    public void damageIsAttackLessDefenseNeverBelowZero() throws Exception {
        Hub.onMap();
        BattleTest.fight();
        // The balances: the hero hits 40 (max and min) and defends 5, the rival hits 20 and
        // defends 10; the pools are 100.
        GameState.stats = new int[] {40, 40, 5, 5, 20, 20, 10, 10};
        GameState.hp = GameState.maxHp = 100;
        GameState.progressCur = GameState.progressMax = 100;
        // The basic move (fire) hits the attack less the defense.
        Game.press(5, 1);
        // 100 - (40 - 10) = 70.
        assertEquals(70, GameState.hp);
        // The level-1 rival's basic move comes off the hero's pool, less the hero's defense.
        playerTurn();
        // 100 - (20 - 5) = 85.
        assertEquals(85, GameState.progressCur);
        // A special (right, fire) hits 150% of the top damage, less the defense.
        GameState.purchaseCounts[0] = 1;
        Game.press(4, 1);
        Game.press(5, 1);
        // 150% of 40 is 60, less 10 is 50, and 70 - 50 = 20.
        assertEquals(20, GameState.hp);
        playerTurn();
        // A defense above the attack leaves the pool as it is (left, the basic move).
        GameState.stats[6] = GameState.stats[7] = 100;
        Game.press(3, 1);
        Game.press(5, 1);
        assertEquals(20, GameState.hp);
        playerTurn();
        // Setting it back lets the hero's hits land again, so leave() can end the battle.
        GameState.stats[6] = GameState.stats[7] = 0;
        leave();
    }

    @Test
    public void specialsAndHealsSpendCharges() throws Exception {
        Hub.onMap();
        // A level-10 rival, whose pool outlasts a special.
        PlayerUnit rival = BattleTest.facing(99);
        // The level is read only when the battle starts, so it can be put back straight after
        // fight().
        int level = rival.params[5];
        rival.params[5] = 10;
        BattleTest.fight();
        rival.params[5] = level;
        GameState.purchaseCounts[0] = 1;
        GameState.purchaseCounts[1] = 0;
        // right to the special, fire: one charge goes
        Game.press(4, 1);
        // The battle menu: 14 is the basic move, 15 the special, 16 the heal.
        assertEquals(15, GameState.selectedItem);
        Game.press(5, 1);
        // State 1 means the rival's turn is playing; state 0 means the game is waiting for the
        // player.
        assertEquals(1, GameState.menuState);
        assertEquals(0, GameState.purchaseCounts[0]);
        for (int i = 0; i < 200 && GameState.menuState == 1; i++) {
            Game.frames(1);
        }
        // no charge left: the special does nothing, nor the heal
        Game.press(5, 1);
        assertEquals(0, GameState.menuState);
        Game.press(4, 1);
        assertEquals(16, GameState.selectedItem);
        Game.press(5, 1);
        assertEquals(0, GameState.menuState);
        // the rival's specials are free
        GameState.purchaseCounts[0] = 2;
        GameState.purchaseCounts[1] = 2;
        // Rival moves (true) leave the player's charges alone.
        BattleController2.startRound(1, true);
        BattleController2.startRound(3, true);
        assertEquals(2, GameState.purchaseCounts[0]);
        assertEquals(2, GameState.purchaseCounts[1]);
        // back to the basic move
        Game.press(3, 1);
        Game.press(3, 1);
        leave();
    }

    @Test
    public void theRivalChoosesItsMoveByLevel() throws Exception {
        Hub.onMap();
        BattleTest.fight();
        PlayerUnit rival = GameState.activeUnit;
        int level = rival.params[5];
        // up to level 3 a rival only ever uses its basic move
        rival.params[5] = 3;
        // 300 turns is enough for a move picked at random to show up.
        int[] moves = rivalMoves(300);
        assertEquals(300, moves[0]);
        // at level 30 it also uses its special; it heals only under half its pool
        rival.params[5] = 30;
        moves = rivalMoves(300);
        assertTrue(moves[1] > 0);
        assertEquals(0, moves[3]);
        int hp = GameState.hp;
        // Half of the pool less one, for example 49 of 100, is just below the heal threshold.
        GameState.hp = GameState.maxHp / 2 - 1;
        moves = rivalMoves(300);
        assertTrue(moves[3] > 0);
        // its heal (60% of its pool) fills the pool, no further
        int pool = GameState.progressCur;
        int turn = 0;
        do {
            // The pool is set below half again every turn until the heal is picked. With 100, 49 +
            // 60 would be 109, so hp equal to maxHp shows the cap.
            GameState.hp = GameState.maxHp / 2 - 1;
            BattleController2.startRound(0, true);
        } while (GameState.battleType != 3 && ++turn < 300);
        assertEquals(GameState.maxHp, GameState.hp);
        GameState.progressCur = pool;
        GameState.hp = hp;
        rival.params[5] = level;
        leave();
    }

    /**
     * The name sorts last, because this test leaves district 14, which the other tests count on.
     */
    @Test
    public void travelDealsTheRivalsLevelsInTheHeroesWindow() throws Exception {
        Hub.onMap();
        // A new game's district 14: the hero is level 1, and so are the rival and the date.
        assertEquals(1, GameState.level);
        assertEquals(1, BattleTest.facing(99).getParam5());
        assertEquals(1, BattleTest.facing(100).getParam5());
        // At level 8 the next place's rival and date are levels 6 to 8; their outfits give them
        // their stats. The door eight steps down leads to location 10. (The new level brings a
        // mission in; its list is put away.)
        GameState.level = 8;
        MapTest.walk(Canvas.KEY_NUM8, 8);
        BattleTest.listAway();
        Game.press(5, 3);
        assertEquals(10, GameState.screenId);
        PlayerUnit[] units = {PlayerUnit.findByKind(99), PlayerUnit.findByKind(100)};
        for (int i = 0; i < units.length; i++) {
            assertTrue(units[i].getParam5() >= 6 && units[i].getParam5() <= 8);
            assertTrue(units[i].getParam1() + units[i].getParam2() + units[i].getParam4() > 0);
        }
        // Level 1 is put back for the tests that come after.
        GameState.level = 1;
        Game.frames(10);
    }
}
