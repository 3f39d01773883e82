import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17, the fashion battle, entered from the NPC panel's fight option. */
public class BattleTest {

    /** A rival NPC (kind 99) of the given level and stats, as the map would place one. */
    static PlayerUnit rival(int level, int stat) {
        short[] data = new short[13];
        data[0] = 0x7b;
        data[1] = 7;
        data[2] = 100;
        data[3] = 100;
        data[4] = 28;
        data[6] = 99;
        data[8] = 1;
        data[12] = 1;
        PlayerUnit unit = PlayerUnit.createNpc(data);
        unit.params[5] = level;
        unit.params[1] = stat;
        unit.params[2] = stat;
        unit.params[4] = stat;
        return unit;
    }

    /** In game on the map of location 14, with a rival's panel open (its pending unit). */
    static PlayerUnit onMapWithRival(int level, int stat) throws Exception {
        Game.start();
        GameEngine.state = 15;
        GameState.state = 0;
        GameState.gameMode = 0;
        GameState.pendingScreen = -1;
        GameState.screenId = 14;
        GameState.level = 3;
        GameState.statA = 5;
        GameState.statB = 5;
        GameState.statC = 5;
        GameState.savedName = "Anna";
        GameState.expPoints = 0;
        GameState.missionState = new int[27];
        // the achievements, as the missions load them: here only their closing row
        GameState.missionData = new short[1][8];
        GameState.expNeeded = 1000;
        GameState.energy = 10;
        GameState.maxEnergy = 10;
        GameState.bossTypeId = -1;
        GameState.poolB = new TileMap[1];
        // the NPC panel (layout group 7) shows
        GameState.loadScreen(7);
        PlayerUnit unit = rival(level, stat);
        GameState.pendingUnit = unit;
        return unit;
    }

    /** Plays the selected move whenever the battle waits, until the results show. */
    static void fightToTheEnd() {
        for (int i = 0; i < 2000 && GameState.menuState < 2; i++) {
            Game.press(GameState.menuState == 0 ? 5 : -1, 1);
        }
    }

    @Test
    public void fightFromThePanelAndWin() throws Exception {
        onMapWithRival(2, 5);
        GameState.money = 0;
        BitReader.handleAction(15);
        Game.frames(1);
        assertEquals(1, GameState.gameMode);
        assertEquals(7, GameState.energy);
        assertEquals(0, GameState.menuState);
        assertEquals(14, GameState.selectedItem);
        fightToTheEnd();
        // the rival's pool (hp) ran out first
        assertEquals(2, GameState.menuState);
        assertTrue(GameState.hp <= 0);
        assertTrue(GameState.progressCur > 0);
        // the tier reward at level 3 is 1 cash
        assertEquals(1, GameState.money);
        // fire leaves the results for the map (mode 0 from the next frame)
        Game.press(5, 1);
        assertEquals(0, GameState.pendingScreen);
        assertNull(GameState.player);
    }
}
