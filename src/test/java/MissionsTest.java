import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J27: missions are taken on, progress, "go" to their place, complete with a reward, or are skipped. */
public class MissionsTest {

    /** Opens an active mission's screen the way the map's HUD icon does (GameLoop.handleKeys). */
    static void openFromMap(int slot) {
        GameLoop.changeScreen(5);
        BattleController2.openMission(GameState.activeIds[slot]);
        Game.frames(1);
    }

    /** A battle was won (BattleController2.updateBattle's win, in battle phase 2). */
    static void battleWon() {
        GameState.state = 2;
        BattleController2.triggerMissions(0, 7, 1, 50, -1, -1);
    }

    /** Back on the map, with the map's mission share of a frame run. */
    static void backOnMap() {
        GameState.pendingScreen = -1;
        GameState.gameMode = 0;
        TileGameEngine.clearEntries();
        GameEngine.updateMapMissions();
    }

    @Test
    public void aMissionRunsFromItsIntroToItsReward() throws Exception {
        Play.inGame();
        GameEngine.updateMapMissions();
        assertEquals(1, GameState.activeCount);
        assertEquals(1, GameState.activeIds[0]);

        openFromMap(0);
        assertEquals(5, GameState.gameMode);
        assertTrue(GameState.introOpen);
        assertTrue(TileGameEngine.findEntryIndex(8, 107) >= 0);
        Game.press(5, 1);
        assertFalse(GameState.introOpen);
        assertTrue(TileGameEngine.findEntryIndex(8, 78) >= 0);

        // "Go" (left soft key): a battle mission leads to the invitations board (hub mode 3).
        Game.press(19, 1);
        assertEquals(3, GameState.pendingScreen);
        assertEquals(3, GameState.subState);

        backOnMap();
        battleWon();
        assertEquals(4, GameState.missionState[1]);
        backOnMap();
        assertEquals(1, GameState.queueSize);
        Game.frames(2);
        assertEquals(5, GameState.gameMode);
        assertTrue(GameState.rewardOpen);
        assertEquals(50, GameState.coins);
        assertEquals(20, GameState.expPoints);

        Game.press(5, 1);
        assertEquals(5, GameState.missionState[1]);
        assertEquals(0, GameState.pendingScreen);
        backOnMap();
        // Mission 1 done opens 2 (level 1) but not yet 3 (level 2).
        assertEquals(1, GameState.activeCount);
        assertEquals(2, GameState.activeIds[0]);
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
    public void aSpecialMissionIsSkippedForCoins() throws Exception {
        Play.inGame();
        GameState.missionState[4] = 5;
        BattleController2.startRandomMission();
        int special = GameState.activeIds[0];
        assertTrue(special >= 23 && special <= 25);
        assertTrue(GameState.missionGoal[special] >= 1);

        openFromMap(0);
        assertEquals(100, GameState.menuItems[0]);
        Game.press(5, 1);
        assertEquals(2, GameState.missionState[special]);

        GameState.coins = 15;
        Game.press(5, 1);
        assertEquals(4, GameState.missionState[special]);
        assertEquals(5, GameState.coins);
        assertEquals(0, GameState.pendingScreen);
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
