import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Experience fills the level (one gain may cross several); the level panel shows the level
 * reached; level 30 is the cap.
 */
// The first level-up comes first, from a new game's level 1.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelUpTest {

    /** Closes the level panel (mode 2): the achievements' popups over it first, then the panel after its delay (1000 ms). */
    static void closeTheLevelPanel() {
        // At most three popups are closed, so a dialog that never clears cannot hang the loop.
        for (int i = 0; i < 3 && GameState.dialogOpen; i++) {
            Game.press(5, 1);
        }
        Game.press(5, 1);
        assertEquals(2, GameState.gameMode);
        // Sixteen frames let the panel's delay pass. Otherwise the next fire would not close it.
        Game.frames(16);
        Game.press(5, 3);
        assertTrue(GameState.gameMode != 2);
        // Once the panel is closed, its level label entry (group 10, id 3) no longer exists.
        assertEquals(-1, TileGameEngine.findEntryIndex(10, 3));
    }

    @Test
    public void aTheSecondMissionsRewardBringsLevelTwo() throws Exception {
        Hub.onMap();
        // The tutorial's won battle and mission 1's reward leave level 1 (40) short of a win and
        // a reward: a won date (2) and mission 2's reward (20) fill it. The level panel (mode 2)
        // comes up over the reward with the new level, and the energy is full again.
        assertEquals(1, GameState.level);
        // This is the experience carried over into level 2. For example, 45 of 60 needed gives 45
        // + 2 + 20 - 60 = 7.
        int exp = GameState.expPoints + 2 + 20 - GameState.expNeeded;
        assertTrue(exp >= 0);
        BattleTest.facing(100);
        Game.press(5, 3);
        Game.press(5, 3);
        FlirtTest.flirtToTheEnd();
        Game.press(5, 3);
        MissionsTest.rewardUp();
        Game.press(5, 3);
        assertEquals(2, GameState.level);
        assertEquals(exp, GameState.expPoints);
        // Level 2 needs 80 points to fill.
        assertEquals(80, GameState.expNeeded);
        assertEquals(2, GameState.gameMode);
        assertEquals("[87] 2", GameState.entryLabels[TileGameEngine.findEntryIndex(10, 3)]);
        assertEquals(GameState.maxEnergy, GameState.energy);
        closeTheLevelPanel();
        BattleTest.backOnMap();
        assertEquals(0, GameState.gameMode);
        Game.frames(30);
    }

    /**
     * At work (the hub's 18, the balance of energy set as it runs out), job 0 is worked until it
     * promotes; its notice's close pays the promotion's experience, which is returned.
     */
    static int promote() throws Exception {
        Hub.open();
        Hub.choose(18);
        // The pay is read before working, because it depends on job 0's current rank. Rank 0 uses
        // column 3 and rank 1 uses column 7.
        int exp = GameState.levelData[0][3 + 4 * GameState.levelStats[0]];
        while (!GameState.locked) {
            HubJobsTest.work();
        }
        return exp;
    }

    @Test
    public void bAPromotionCanCrossTwoLevels() throws Exception {
        Hub.onMap();
        // The balance: the experience of the next two levels, less what the promotion pays.
        int level = GameState.level;
        // This is the experience for the current level plus the next one. For example, 80 + 120 =
        // 200. A pay of 30 then leaves a balance of 170.
        int exp = GameState.expNeeded + GameState.expTable[level + 1][1];
        int pays = promote();
        // Set once the notice is up, so that adding the pay crosses exactly two levels with 0 left
        // over.
        GameState.expPoints = exp - pays;
        // Fire closes the notice: the level panel, with the level reached.
        Game.press(5, 4);
        assertEquals(level + 2, GameState.level);
        assertEquals(0, GameState.expPoints);
        assertEquals(2, GameState.gameMode);
        assertEquals("[87] " + (level + 2), GameState.entryLabels[TileGameEngine.findEntryIndex(10, 3)]);
        closeTheLevelPanel();
        BattleTest.backOnMap();
        assertEquals(0, GameState.gameMode);
    }

    @Test
    public void levelThirtyIsTheCap() throws Exception {
        Hub.onMap();
        // The balance: level 29, one short of 30.
        GameState.level = 29;
        GameState.expNeeded = GameState.expTable[29][1];
        // One point short of the cap, so any pay reaches 30.
        GameState.expPoints = GameState.expNeeded - 1;
        promote();
        Game.press(5, 4);
        assertEquals(30, GameState.level);
        // At the cap, experience stops at expNeeded instead of carrying over.
        assertEquals(GameState.expNeeded, GameState.expPoints);
        closeTheLevelPanel();
        BattleTest.backOnMap();
        // Another promotion: the level and the experience stay at the cap.
        promote();
        Game.press(5, 4);
        assertEquals(30, GameState.level);
        assertEquals(GameState.expNeeded, GameState.expPoints);
        Hub.onMap();
        assertEquals(0, GameState.gameMode);
        Game.frames(30);
    }
}
