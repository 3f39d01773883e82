import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the fashion battle (BattleController2.startRound, updateBattle; J17). */
public class BattleRulesTest {

    /** In a battle against a rival of the given level, waiting for the player's move. */
    static void inBattle(int level, int stat) throws Exception {
        BattleTest.onMapWithRival(level, stat);
        BitReader.handleAction(15);
        Game.frames(1);
    }

    /** The moves the rival's AI picks over many turns: [basic, special, -, heal]. */
    static int[] rivalMoves(int turns) {
        int[] count = new int[4];
        for (int i = 0; i < turns; i++) {
            int hp = GameState.hp;
            int pool = GameState.progressCur;
            BattleController2.startRound(0, true);
            count[GameState.battleType]++;
            GameState.hp = hp;
            GameState.progressCur = pool;
        }
        return count;
    }

    @Test
    public void theRivalChoosesItsMoveByLevel() throws Exception {
        // up to level 3 a rival only ever uses its basic move
        inBattle(3, 5);
        int[] moves = rivalMoves(300);
        assertEquals(300, moves[0]);
        // at level 30 it also uses its special; it heals only under half its pool
        inBattle(30, 5);
        moves = rivalMoves(300);
        assertTrue(moves[1] > 0);
        assertEquals(0, moves[3]);
        GameState.hp = GameState.maxHp / 2 - 1;
        moves = rivalMoves(300);
        assertTrue(moves[3] > 0);
    }

    @Test
    public void theOutfitSetupGivesTheBossItsRowAndADateALevelInTheWindow() throws Exception {
        // scene 25 has a rival placeholder (kind 99) and a date (kind 100); type 9 is a boss
        MapTest.scene(25);
        PlayerUnit rival = PlayerUnit.findByKind(99);
        PlayerUnit date = PlayerUnit.findByKind(100);
        GameState.level = 10;
        GameState.bossTypeId = 9;
        BitReader.setupEnemyUnits(true);
        GameState.bossTypeId = -1;
        // the boss takes its row's level and stats (20, 20, 20); its power is
        // computePower(params 2, 8, 4), and params[8] is no stat: 20 + 0 + 20
        assertEquals(9, rival.kind);
        assertEquals(10, rival.getParam5());
        assertEquals(40, rival.power);
        assertEquals(0, rival.getState());
        // in the campaign a date's level is the hero's level or one more
        assertEquals(1, date.getState());
        assertTrue(date.getParam5() == 10 || date.getParam5() == 11);
    }

    @Test
    public void damageIsAttackLessDefenseNeverBelowZero() throws Exception {
        inBattle(2, 5);
        // the hero hits 40 (max and min), the rival defends 10
        GameState.stats = new int[] {40, 40, 0, 0, 20, 20, 10, 10};
        GameState.hp = 100;
        BattleController2.startRound(0, false);
        assertEquals(70, GameState.hp);
        // a special hits 150% of the top damage, less the defense
        GameState.purchaseCounts[0] = 1;
        BattleController2.startRound(1, false);
        assertEquals(20, GameState.hp);
        // a defense above the attack leaves the pool as it is
        GameState.stats[6] = GameState.stats[7] = 100;
        BattleController2.startRound(0, false);
        assertEquals(20, GameState.hp);
        // the level-2 rival's basic hits come off the hero's pool, less the hero's defense
        GameState.progressCur = GameState.progressMax = 100;
        GameState.stats[2] = GameState.stats[3] = 5;
        BattleController2.startRound(0, true);
        assertEquals(85, GameState.progressCur);
    }

    @Test
    public void specialsAndHealsSpendCharges() throws Exception {
        inBattle(10, 5);
        GameState.purchaseCounts[0] = 1;
        GameState.purchaseCounts[1] = 0;
        // right to the special, fire: one charge goes
        Game.press(4, 1);
        assertEquals(15, GameState.selectedItem);
        Game.press(5, 1);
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
        BattleController2.startRound(1, true);
        BattleController2.startRound(3, true);
        assertEquals(2, GameState.purchaseCounts[0]);
        assertEquals(2, GameState.purchaseCounts[1]);
    }

    @Test
    public void aBattleEndsWhenAPoolIsEmpty() throws Exception {
        // a much stronger rival: the hero's pool runs out, the loss offers {48, 46}
        inBattle(30, 60);
        GameState.money = 0;
        BattleTest.fightToTheEnd();
        assertEquals(3, GameState.menuState);
        assertTrue(GameState.progressCur <= 0);
        assertEquals(48, GameState.selectedItem);
        Game.press(2, 1);
        assertEquals(46, GameState.selectedItem);
        assertEquals(0, GameState.money);
        Game.press(5, 1);
        assertEquals(0, GameState.pendingScreen);
        // a weak rival: its pool runs out, the win pays 2 XP and the tier reward
        inBattle(1, 1);
        GameState.expPoints = 0;
        BattleTest.fightToTheEnd();
        assertEquals(2, GameState.menuState);
        assertTrue(GameState.hp <= 0);
        assertEquals(2, GameState.expPoints);
        assertEquals(MissionManager.computeTierCount(), GameState.money);
    }
}
