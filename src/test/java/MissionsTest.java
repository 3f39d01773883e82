import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J27: missions are taken on, progress, "go" to their place, complete with a reward, or are skipped. */
// The played tests come first, from a new game (Hub.onMap) whose first mission is still open.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionsTest {

    /** Opens an active mission's screen the way the map's HUD icon does (GameLoop.handleKeys). */
    static void openFromMap(int slot) {
        GameLoop.changeScreen(5);
        BattleController2.openMission(GameState.activeIds[slot]);
        Game.frames(1);
    }

    /** Back on the map, with the map's mission share of a frame run. */
    static void backOnMap() {
        GameState.pendingScreen = -1;
        GameState.gameMode = 0;
        TileGameEngine.clearEntries();
        GameEngine.updateMapMissions();
    }

    /** On the map, fire on the mission list (the right soft key brings it in) opens the selected mission's screen. */
    static void openFromTheList() {
        if (GameState.levelFlags[1] != 1) {
            Game.press(18, 10);
        }
        Game.press(5, 3);
    }

    /** Frames on the map until a finished mission's reward is up, closing the popups before it. */
    static void rewardUp() {
        for (int i = 0; i < 8 && !(GameState.gameMode == 5 && GameState.rewardOpen); i++) {
            Game.press(GameState.dialogOpen && !GameState.rewardOpen ? 5 : -1, 3);
        }
    }

    @Test
    public void aBattleWinCompletesTheFirstMissionForItsReward() throws Exception {
        Hub.onMap();
        // A new game's first mission (1) is a battle, taken on.
        assertEquals(1, GameState.activeCount);
        assertEquals(1, GameState.activeIds[0]);
        assertEquals(2, GameState.missionState[1]);
        // Its screen: the intro (107), which fire closes for its info (78); the right soft key
        // goes back to the map.
        openFromTheList();
        assertEquals(5, GameState.gameMode);
        assertTrue(GameState.introOpen);
        assertTrue(TileGameEngine.findEntryIndex(8, 107) >= 0);
        Game.press(5, 1);
        assertFalse(GameState.introOpen);
        assertTrue(TileGameEngine.findEntryIndex(8, 78) >= 0);
        Game.press(18, 3);
        assertEquals(0, GameState.gameMode);
        // A won battle is its progress: 1 of 1, so it is complete (4).
        BattleTest.fight();
        BattleTest.fightToTheEnd();
        assertEquals(1, GameState.missionProgress[1]);
        assertEquals(4, GameState.missionState[1]);
        // Back on the map (after the popups that waited, an achievement's, closed with fire) its
        // reward comes up: 50 coins and 20 experience (with the win's 2).
        Game.press(5, 1);
        rewardUp();
        assertEquals(5, GameState.gameMode);
        assertTrue(GameState.rewardOpen);
        assertEquals(50, GameState.coins);
        assertEquals(22, GameState.expPoints);
        // Fire collects it: the mission is closed (5), and mission 2 (a flirt) is taken on.
        Game.press(5, 3);
        assertEquals(5, GameState.missionState[1]);
        assertEquals(0, GameState.gameMode);
        assertEquals(1, GameState.activeCount);
        assertEquals(2, GameState.activeIds[0]);
        Game.frames(30);
    }

    @Test
    public void aSpecialMissionIsSkippedForCoins() throws Exception {
        Play.inGame();
        // Mission 4 done opens the special missions (a reward collected or a game loaded offers
        // one); the map shows it in the mission list.
        GameState.missionState[4] = 5;
        BattleController2.startRandomMission();
        int special = GameState.activeIds[0];
        assertTrue(special >= 23 && special <= 25);
        assertTrue(GameState.missionGoal[special] >= 1);
        Hub.onMap();
        // Its screen offers the skip (100): fire takes it, for 10 coins, and it is complete.
        openFromTheList();
        assertEquals(special, GameState.currentMission);
        assertEquals(100, GameState.menuItems[0]);
        GameState.coins = 15;
        Game.press(5, 3);
        assertEquals(4, GameState.missionState[special]);
        assertEquals(5, GameState.coins);
        assertEquals(0, GameState.gameMode);
        // Its reward comes up on the map; fire collects it.
        rewardUp();
        Game.press(5, 3);
        assertEquals(5, GameState.missionState[special]);
        Game.frames(30);
    }

    @Test
    public void progressCountsBelowTheGoalAndCompletesAtIt() throws Exception {
        Play.inGame();
        MissionManager.acceptMission(5);
        assertEquals(3, GameState.missionGoal[5]);
        // A job done (ItemStore's work) counts for the work mission; below its goal it is saved.
        GameState.state = 0;
        BattleController2.triggerMissions(7, -1, 1, 0, 0, 0);
        BattleController2.triggerMissions(7, -1, 1, 0, 0, 0);
        assertEquals(2, GameState.missionProgress[5]);
        assertEquals(2, GameState.missionState[5]);
        assertEquals(2, TileGameEngine.readShort(GameState.saveBuffer, 25 + 2 * 5));
        // Another action does not count for it.
        BattleController2.triggerMissions(1, -1, 1, 0, -1, -1);
        assertEquals(2, GameState.missionProgress[5]);
        BattleController2.triggerMissions(7, -1, 1, 0, 0, 0);
        assertEquals(4, GameState.missionState[5]);
    }

    @Test
    public void prerequisitesAndLevelsGateTheMissionsOffered() throws Exception {
        Play.inGame();
        GameState.missionState[1] = 5;
        BattleController2.refreshMissions();
        assertEquals(1, GameState.activeCount);
        assertEquals(2, GameState.activeIds[0]);
        MissionManager.gainExperience(60);
        assertEquals(2, GameState.level);
        BattleController2.refreshMissions();
        assertEquals(2, GameState.activeCount);
        assertEquals(3, GameState.activeIds[1]);
        // At most three at once.
        GameState.missionState[2] = 5;
        GameState.missionState[3] = 5;
        GameState.level = 10;
        BattleController2.refreshMissions();
        assertEquals(3, GameState.activeCount);
    }

    @Test
    public void anInvitationFinishesAsMissionTwentySix() throws Exception {
        Play.inGame();
        GameState.missionDefs[26][23] = 1249;
        MissionManager.acceptMission(26);
        GameState.coins = 20;
        openFromMap(0);
        Game.press(5, 1);
        assertEquals(4, GameState.missionState[26]);
        assertEquals(0, GameState.coins);
        backOnMap();
        Game.frames(2);
        Game.press(5, 1);
        assertEquals(5, GameState.missionState[26]);
        // An invitation finished counts for achievement group 2.
        assertEquals(1, GameState.progress[0][0]);
    }

    @Test
    public void aSubMissionIsBoughtWithCashOrRefused() throws Exception {
        Play.inGame();
        GameState.gameMode = 5;
        GameState.money = 7;
        // A district spot not bought yet asks for its price (GameStateIO.handleInput, dialog 13).
        assertTrue(EventPlayer.canPlay(0));
        GameState.showMenu(13, new int[] {0}, false);
        Game.frames(1);
        assertEquals(13, GameState.dialogId);
        assertEquals("[87] 3", GameState.getString(GameEngine.layers[7][170][11]));
        assertEquals("5", GameState.getString(GameEngine.layers[7][179][11]));
        Game.press(5, 1);
        assertFalse(GameState.dialogOpen);
        assertEquals(2, GameState.money);
        assertFalse(EventPlayer.canPlay(0));

        // Spot 1 costs 10: refused, the not-enough prompt (dialog 3) shows instead.
        GameState.pendingScreen = -1;
        GameState.showMenu(13, new int[] {1}, false);
        Game.frames(1);
        Game.press(5, 1);
        assertEquals(3, GameState.dialogId);
        assertEquals(2, GameState.money);
        assertTrue(EventPlayer.canPlay(1));
    }

    @Test
    public void aMissionInProgressComesBackWithTheSavedGame() throws Exception {
        Play.inGame();
        MissionManager.acceptMission(5);
        GameState.state = 0;
        BattleController2.triggerMissions(7, -1, 1, 0, 0, 0);
        GameState.saveData = GameState.loadRecord("Fashion_Icon0");
        GameEngine.startGame();
        assertEquals(1, GameState.activeCount);
        assertEquals(5, GameState.activeIds[0]);
        assertEquals(2, GameState.missionState[5]);
        assertEquals(1, GameState.missionProgress[5]);
        assertEquals(3, GameState.missionGoal[5]);
        // Loaded missions do not blink as new, and the HUD's panel starts closed.
        assertEquals(0, GameState.activeFlags[0]);
        assertEquals(0, GameState.levelFlags[1]);
    }
}
