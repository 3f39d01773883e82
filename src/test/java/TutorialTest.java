import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * J31: the tutorial's steps, through EventPlayer.enterState (a step's panel) and runStateLoop (the
 * map frame's share). The scene is built with the map's own unit factories: the player, the
 * guide (kind 301, whose speed names the unit to pick, uid 7), the partner and the search spot
 * (kind 406) in front of the player.
 */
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
    public void theStepsRunFromPickingThePartnerToTheFirstMission() throws Exception {
        scene();
        GameState.state = 4;
        EventPlayer.enterState();
        assertSame(guide, GameState.hero);
        assertFalse(guide.enabled);
        assertEquals(4107, GameEngine.layers[8][13][11]);

        // 4: fire reads the panel's text, then picks the unit in front: the partner.
        step(5);
        assertEquals(5, GameState.state);
        assertTrue(guide.enabled);
        assertNull(GameState.hero);

        // 5: fire picks the search spot (kind 406) the guide names.
        EventPlayer.enterState();
        PlayerUnit spot = PlayerUnit.createItem(new short[] {0x7d, 7, 100, 130, 0, 0, 0, 406, -1, 0, 0});
        GameState.unitList = new PlayerUnit[] {partner, spot, null};
        step(5);
        assertEquals(6, GameState.state);
        assertEquals(0, GameState.pendingScreen);

        // 7: the mission panel opens (on the map, RandomSource.updateTimers) and the step moves on.
        GameState.state = 7;
        EventPlayer.enterState();
        step(-1);
        assertEquals(7, GameState.state);
        GameState.levelFlags[1] = 1;
        step(-1);
        assertEquals(8, GameState.state);

        // 8: fire on the open panel opens the first mission's screen.
        EventPlayer.enterState();
        BattleController2.refreshMissions();
        step(5);
        assertEquals(9, GameState.state);
        assertEquals(5, GameState.pendingScreen);
        assertEquals(1, GameState.currentMission);
        assertTrue(GameState.introOpen);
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
        // The first mission's reward at the last step (14) ends the tutorial.
        GameState.state = 14;
        GameState.missionState[1] = 4;
        BattleController2.openMission(1);
        assertEquals(0, GameState.state);
    }

    @Test
    public void aNewGameRunsFromTheNameEntryToPickingThePartner() throws Exception {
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
        // then presses step 2's button (46) and step 4's panel comes up.
        Game.press(18, 10);
        Game.press(5, 2);
        assertEquals(4, GameState.state);
        assertEquals(4107, GameEngine.layers[8][13][11]);
        assertEquals(301, GameState.hero.kind);
        // A step right puts the unit the guide names (the shop assistant, uid 7) in front.
        MapTest.walk(Canvas.KEY_NUM6, 1);
        assertEquals(7, MenuUi.getSelectedUnit().uid);
        Game.press(5, 1);
        assertEquals(5, GameState.state);
    }
}
