import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J31: the tutorial's steps, from a new game as far as play reaches (the board's tutorial
 * invitation, step 9), and the later steps through EventPlayer.enterState (a step's panel) and
 * runStateLoop (the map frame's share) in a scene built with the map's own unit factories: the
 * player, the guide (kind 301, whose speed names the unit to pick, uid 7) and the partner.
 */
// The new game runs first, before the other tests' scenes leave panels open.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    static PlayerUnit guide;
    static PlayerUnit partner;

    static void scene() throws Exception {
        Play.inGame();
        PlayerUnit.removeAll();
        PlayerUnit player = PlayerUnit.createBasic(new short[] {0x7c, 1, 100, 100, 0, 0, -1});
        GameState.player = player;
        player.screenX = 100;
        player.screenY = 100;
        partner = PlayerUnit.createNpc(new short[] {0x7b, 7, 100, 130, 0, 0, 100, 0, -1, 0, 0, 0, 0});
        partner.screenX = 100;
        partner.screenY = 130;
        guide = PlayerUnit.createItem(new short[] {0x7d, 8, 300, 300, 0, 0, 0, 301, -1, 1, 7});
        GameState.drawList = new PlayerUnit[] {partner, guide, null};
        GameState.candidates = new PlayerUnit[8];
        GameState.facing = 2;
    }

    static void step(int key) {
        GameState.keyCode = key;
        EventPlayer.runStateLoop();
        GameState.keyCode = -1;
    }

    @Test
    public void stepSevenGoesOnOnceTheMissionListIsOpen() throws Exception {
        scene();
        // 7 (which no play reaches: runFinish goes from 6 to 8) waits until the mission list is
        // open (on the map, RandomSource.updateTimers), then moves on.
        GameState.state = 7;
        EventPlayer.enterState();
        step(-1);
        assertEquals(7, GameState.state);
        GameState.levelFlags[1] = 1;
        step(-1);
        assertEquals(8, GameState.state);
    }

    @Test
    public void aStepWaitsForItsKeyAndTurnsItsTextPages() throws Exception {
        scene();
        GameState.state = 8;
        EventPlayer.enterState();
        GameState.levelFlags[1] = 1;
        BattleController2.refreshMissions();
        step(-1);
        step(2);
        assertEquals(8, GameState.state);

        // 10: the first fire turns the text to its second part (4124), the next one picks.
        GameState.state = 10;
        EventPlayer.enterState();
        assertEquals(4122, GameEngine.layers[8][13][11]);
        step(5);
        assertEquals(10, GameState.state);
        assertEquals(4124, GameEngine.layers[8][13][11]);
        assertEquals(1, GameState.confirmStep);
        // With the unit the guide names in front, the third fire picks it: its panel, step 12.
        GameState.candidates[0] = partner;
        step(5);
        assertEquals(12, GameState.state);
        assertSame(partner, GameState.pendingUnit);
        // The first mission's reward at the last step (14) ends the tutorial.
        GameState.state = 14;
        GameState.missionState[1] = 4;
        BattleController2.openMission(1);
        assertEquals(0, GameState.state);
    }

    @Test
    public void aNewGameRunsFromTheNameEntryToTheTutorialInvitation() throws Exception {
        Game.start();
        Game.mainMenu();
        Game.choose(5);
        Game.press(1, 1);
        Game.press(5, 3);
        assertEquals(3, GameState.state);
        // A name (key 2 twice, then a pause), confirmed with the right soft key: step 2, location 25.
        Game.press(8, 2);
        Game.frames(30);
        Game.press(19, 5);
        assertEquals(2, GameState.state);
        assertEquals(25, GameState.screenId);
        // Fire also opens the map's mission list while it shows, so key 18 puts it away; fire
        // then presses step 2's button (46) and step 4's panel comes up over the map (mode 8).
        Game.press(18, 10);
        Game.press(5, 2);
        assertEquals(4, GameState.state);
        assertEquals(8, GameState.gameMode);
        assertEquals(4107, GameEngine.layers[8][13][11]);
        assertEquals(301, GameState.hero.kind);
        // A step right puts the unit the guide names (the shop assistant, uid 7) in front.
        MapTest.walk(Canvas.KEY_NUM6, 1);
        assertEquals(7, MenuUi.getSelectedUnit().uid);
        Game.press(5, 1);
        assertEquals(5, GameState.state);
        // 5 waits for its own pick: the unit picked at 4 does not carry over.
        Game.frames(5);
        assertEquals(5, GameState.state);
        // Four steps left the search point (kind 406) is in front; fire queues it: step 6 on the map.
        MapTest.walk(Canvas.KEY_NUM4, 4);
        assertEquals(406, MenuUi.getSelectedUnit().kind);
        Game.press(5, 3);
        assertEquals(6, GameState.state);
        assertEquals(0, GameState.gameMode);
        assertEquals(1, GameState.slotCounts[0]);
        // The search ends with the one choice 64, then 98 takes the find (free: a new game has
        // no money): step 8, whose panel brings the mission list in.
        Game.frames(50);
        for (int i = 0; i < 4 && GameState.state == 6; i++) {
            Game.press(5, 4);
        }
        assertEquals(8, GameState.state);
        assertEquals(12, GameState.closet[0]);
        // The find's notice (dialog 9) is closed.
        for (int i = 0; i < 3 && GameState.dialogOpen && GameState.dialogId >= 0; i++) {
            Game.press(5, 4);
        }
        Game.frames(10);
        assertEquals(8, GameState.gameMode);
        assertEquals(1, GameState.levelFlags[1]);
        // Fire opens the first mission (step 9); its "go" leads to the board, whose first row is
        // the tutorial's invitation (level 14, text 2194).
        Game.press(5, 4);
        assertEquals(9, GameState.state);
        assertEquals(5, GameState.gameMode);
        assertEquals(1, GameState.currentMission);
        Game.press(5, 2);
        Game.press(19, 4);
        assertEquals(3, GameState.gameMode);
        assertEquals(3, GameState.subState);
        assertTrue(GameState.inTutorial);
        assertEquals(14, GameState.slotData[0][2]);
        assertEquals(2194, GameState.slotData[0][3]);
    }
}
