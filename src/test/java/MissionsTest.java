import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions are taken on, progress, "go" to their place, complete with a reward, or are skipped. */
// The played tests come first, from a new game (Hub.onMap) whose tutorial closed the first
// mission; the rule tests after them build a game by hand (Play.inGame).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionsTest {

    /**
     * On the map, the mission list (the right soft key brings it in): once it has slid in, up
     * moves its cursor on to the next mission, and fire opens the selected one's screen.
     */
    static void openFromTheList(int mission) {
        // The right soft key (18) is pressed only while levelFlags[1] isn't 1, so a list that is
        // already in is not pressed again.
        if (GameState.levelFlags[1] != 1) {
            Game.press(18, 10);
        }
        // Waits out the slide-in; keys pressed before the list has come in would not reach its
        // cursor.
        Game.frames(GameState.waitTimer);
        // Three moves at most: no more than three missions are taken on at once
        // (missionsTakenOnAreThreeAtMost), so any of them is reached. The bound also keeps an
        // absent mission from looping forever; fire then opens whatever is selected.
        for (int i = 0; i < 3 && GameState.activeIds[GameState.selectedIndex] != mission; i++) {
            Game.press(1, 2);
        }
        Game.press(5, 3);
    }

    /** Frames on the map until a finished mission's reward is up, closing the popups before it. */
    static void rewardUp() {
        // Eight presses at most. Fire (5) goes only to a popup that isn't the reward; otherwise
        // key -1 is passed, so the reward itself is never collected here.
        for (int i = 0; i < 8 && !(GameState.gameMode == 5 && GameState.rewardOpen); i++) {
            Game.press(GameState.dialogOpen && !GameState.rewardOpen ? 5 : -1, 3);
        }
    }

    @Test
    public void aFlirtWinCompletesTheSecondMissionForItsReward() throws Exception {
        // The tests share one game in name order, so this first one starts from the new game's
        // state.
        Hub.onMap();
        // The tutorial's battle was mission 1's progress, and its reward closed it (TutorialTest).
        // Mission 2 (a flirt) is taken on; mission 3 (its prerequisite 1 done) waits for level 2.
        assertEquals(5, GameState.missionState[1]);
        assertEquals(1, GameState.activeCount);
        assertEquals(2, GameState.activeIds[0]);
        assertEquals(2, GameState.missionState[2]);
        assertEquals(0, GameState.missionState[3]);
        // Its screen: the intro (107), which fire closes for its info (78); the right soft key
        // goes back to the map.
        openFromTheList(2);
        assertEquals(5, GameState.gameMode);
        assertTrue(GameState.introOpen);
        assertTrue(TileGameEngine.findEntryIndex(8, 107) >= 0);
        Game.press(5, 1);
        assertFalse(GameState.introOpen);
        assertTrue(TileGameEngine.findEntryIndex(8, 78) >= 0);
        Game.press(18, 3);
        assertEquals(0, GameState.gameMode);
        // A won date is its progress: 1 of 1, so it is complete (4).
        BattleTest.facing(100);
        FlirtTest.flirtWith();
        assertEquals(1, GameState.missionProgress[2]);
        assertEquals(4, GameState.missionState[2]);
        // Back on the map its reward comes up: 50 coins and 20 experience.
        int coins = GameState.coins;
        Game.press(5, 3);
        // Coins are read before the reward comes up, so the assertion below sees exactly its +50.
        rewardUp();
        assertEquals(5, GameState.gameMode);
        assertTrue(GameState.rewardOpen);
        assertEquals(coins + 50, GameState.coins);
        // Fire collects it: the mission is closed (5); the level it brought (2) lets missions 3
        // (search) and 4 (a purchase) be taken on.
        Game.press(5, 3);
        assertEquals(5, GameState.missionState[2]);
        // The level only shows once the map is back; missions 3 and 4 then fill the list in that
        // order.
        BattleTest.backOnMap();
        assertEquals(2, GameState.level);
        assertEquals(2, GameState.activeCount);
        assertEquals(3, GameState.activeIds[0]);
        assertEquals(4, GameState.activeIds[1]);
        // Leaves frames run so the next test starts on a settled map.
        Game.frames(30);
    }

    @Test
    public void bASearchAndAPurchaseLeadToASpecialMissionSkippedForCoins() throws Exception {
        Hub.onMap();
        // When this test runs without the first one, the flirt is won here so mission 2 is closed
        // and missions 3 and 4 are taken on.
        if (GameState.missionState[2] != 5) {
            BattleTest.facing(100);
            FlirtTest.win();
        }
        // District 16 (the places list; its cash set first): a point searched is 1 of mission 3's
        // 2 finds; below its goal the progress is saved.
        HubJobsTest.searchInDistrict16();
        assertEquals(1, GameState.missionProgress[3]);
        assertEquals(2, GameState.missionState[3]);
        // Mission progress is saved as an int at 79 + 4 × id: for mission 3 that is offset 91,
        // holding 1.
        assertEquals(1, TileGameEngine.readInt(GameState.saveBuffer, 79 + 4 * 3));
        // The find bought (its price set first) completes mission 4 (1 purchase); it does not
        // count for mission 3.
        GameState.money = GameState.typeTable[GameState.slotType[0][0]][11];
        Game.press(4, 2);
        Game.press(5, 3);
        assertEquals(4, GameState.missionState[4]);
        assertEquals(1, GameState.missionProgress[3]);
        // Its reward comes up; fire collects it, and with mission 4 done a special mission
        // (23-25) is offered: the map shows it in the mission list.
        rewardUp();
        Game.press(5, 3);
        assertEquals(5, GameState.missionState[4]);
        // A newly offered mission is appended, so it is the last active id.
        int special = GameState.activeIds[GameState.activeCount - 1];
        assertTrue(special >= 23 && special <= 25);
        assertTrue(GameState.missionGoal[special] >= 1);
        // Its screen offers the skip (100): fire takes it, for 10 coins, and it is complete.
        openFromTheList(special);
        assertEquals(special, GameState.currentMission);
        assertEquals(100, GameState.menuItems[0]);
        // 15 coins less the skip's 10 leaves the 5 asserted below.
        GameState.coins = 15;
        Game.press(5, 3);
        assertEquals(4, GameState.missionState[special]);
        assertEquals(5, GameState.coins);
        assertEquals(0, GameState.gameMode);
        // Its reward comes up on the map; fire collects it, and a special mission (it may be
        // the same again) is offered in its place.
        rewardUp();
        assertTrue(GameState.rewardOpen);
        Game.press(5, 3);
        assertFalse(GameState.rewardOpen);
        assertEquals(0, GameState.gameMode);
        // Mission 3 and the new special one: the collected special mission's place was taken, not
        // added to.
        assertEquals(2, GameState.activeCount);
        special = GameState.activeIds[1];
        assertTrue(special >= 23 && special <= 25);
        assertEquals(2, GameState.missionState[special]);
        // Four steps left, the other point: its search is mission 3's second find, its goal, so
        // it is complete. Its find is passed on (back); the mission's screen from the list is
        // its reward, and fire collects it.
        MapTest.walk(Canvas.KEY_NUM4, 4);
        BattleTest.listAway();
        Game.press(5, 3);
        Game.frames(40);
        HubJobsTest.closePopups();
        assertEquals(2, GameState.missionProgress[3]);
        assertEquals(4, GameState.missionState[3]);
        // The right soft key brings the list back in before it is opened.
        Game.press(18, 3);
        openFromTheList(3);
        assertTrue(GameState.rewardOpen);
        assertEquals(5, GameState.gameMode);
        Game.press(5, 3);
        assertEquals(5, GameState.missionState[3]);
        assertEquals(0, GameState.gameMode);
        Game.frames(30);
    }

    @Test
    public void cAnInvitationFromTheBoardFinishesAsMissionTwentySix() throws Exception {
        // The board (the hub's 9): the first offer whose "enter" (29) the hero's stats reach
        // takes it on as mission 26 and leads to its place.
        Hub.open();
        // The board is the hub's item 9; each pass below goes back, moves down to the next offer
        // and opens it, six offers at most.
        Hub.choose(9);
        Game.press(5, 3);
        for (int i = 0; i < 6 && GameState.menuItems[1] != 29; i++) {
            Game.press(18, 3);
            Game.press(2, 2);
            Game.press(5, 3);
        }
        assertEquals(29, GameState.menuItems[1]);
        // Down to "enter" (29), then fire with six frames to reach its place.
        Game.press(2, 2);
        Game.press(5, 6);
        assertEquals(2, GameState.missionState[26]);
        assertEquals(26, GameState.activeIds[GameState.activeCount - 1]);
        // Its screen offers the skip (100), for its price in coins (the balance): it is complete.
        Hub.onMap();
        // Coins set to exactly the skip's price, so the balance ends at 0.
        GameState.coins = GameState.bonusGoldB;
        openFromTheList(26);
        assertEquals(100, GameState.menuItems[0]);
        Game.press(5, 3);
        assertEquals(4, GameState.missionState[26]);
        assertEquals(0, GameState.coins);
        // Its reward collected, it is closed; an invitation finished counts for achievement
        // group 2.
        int finished = GameState.progress[0][0];
        rewardUp();
        Game.press(5, 3);
        assertEquals(5, GameState.missionState[26]);
        assertEquals(finished + 1, GameState.progress[0][0]);
        HubJobsTest.closePopups();
        Game.frames(30);
    }

    @Test
    public void dASpotOfDistrict15IsBoughtBeforeItLeadsOn() throws Exception {
        // The spots' doors wait for the first flirt's lesson (flirtLesson -1).
        Hub.onMap();
        BattleTest.backOnMap();
        // flirtLesson >= 0 means the lesson isn't done: a flirt is won first so the doors open.
        if (GameState.flirtLesson >= 0) {
            BattleTest.facing(100);
            FlirtTest.win();
        }
        // Home (district 17), nine steps up: its door to district 15; there ten steps left, the
        // door of spot 0 (action 8), not bought: its purchase (dialog 13): buy (176) or not (172),
        // its level and its price (t/subMissions row 0).
        CompanionTest.home();
        MapTest.walk(Canvas.KEY_NUM2, 9);
        Game.press(5, 3);
        assertEquals(15, GameState.screenId);
        MapTest.walk(Canvas.KEY_NUM4, 10);
        // One short of the spot's price of 5.
        GameState.money = 4;
        Game.press(5, 3);
        assertEquals(13, GameState.dialogId);
        assertEquals(176, GameState.menuItems[0]);
        assertEquals(172, GameState.menuItems[1]);
        assertEquals("[87] 3", GameState.getString(GameEngine.layers[7][170][11]));
        assertEquals("5", GameState.getString(GameEngine.layers[7][179][11]));
        // Short of its 5 cash: refused, the not-enough prompt (dialog 3) instead; its "no" (171)
        // goes back to the map.
        Game.press(5, 3);
        assertEquals(3, GameState.dialogId);
        assertEquals(4, GameState.money);
        // The spot's event is still playable while it isn't bought; the purchase turns it off.
        assertTrue(EventPlayer.canPlay(0));
        // Down from the prompt's first item to its "no" (171).
        Game.press(2, 2);
        Game.press(5, 3);
        assertFalse(GameState.dialogOpen);
        assertEquals(0, GameState.gameMode);
        // Asked again, 172 closes it.
        Game.press(5, 3);
        assertEquals(13, GameState.dialogId);
        Game.press(2, 2);
        Game.press(5, 3);
        assertFalse(GameState.dialogOpen);
        assertEquals(15, GameState.screenId);
        // With the cash: bought, for good; the door then leads to district 16.
        GameState.money = 5;
        Game.press(5, 3);
        // The first fire opens the purchase, the second buys: 5 cash less 5 leaves 0.
        Game.press(5, 3);
        assertEquals(0, GameState.money);
        assertFalse(EventPlayer.canPlay(0));
        assertFalse(GameState.dialogOpen);
        // Six frames, so the walk through the door to district 16 completes.
        Game.press(5, 6);
        assertEquals(16, GameState.screenId);
        Game.frames(30);
        assertEquals(0, GameState.gameMode);
    }

    @Test
    public void missionsTakenOnAreThreeAtMost() throws Exception {
        // (Play offers four at once only after several levels.)
        Play.inGame();
        // Mission 1 closed as the tutorial would; the 60 experience brings level 2, which offers
        // two missions.
        GameState.missionState[1] = 5;
        BattleController2.refreshMissions();
        MissionManager.gainExperience(60);
        BattleController2.refreshMissions();
        assertEquals(2, GameState.activeCount);
        GameState.missionState[2] = 5;
        GameState.missionState[3] = 5;
        // At level 10 more than three are available, yet only three are taken on.
        GameState.level = 10;
        BattleController2.refreshMissions();
        assertEquals(3, GameState.activeCount);
    }
}
