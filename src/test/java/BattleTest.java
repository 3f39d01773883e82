import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17, the fashion battle, entered from the NPC panel's fight option. */
public class BattleTest {

    /** A rival NPC (kind 99) of the given level, as the map would place one. */
    static PlayerUnit rival(int level) {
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
        unit.params[1] = 5;
        unit.params[2] = 5;
        unit.params[4] = 5;
        return unit;
    }

    /** In game, on the map of location 14, with the rival's panel open. */
    static PlayerUnit onMapWithRival(int level) throws Exception {
        Game.start();
        GameEngine.state = 15;
        GameState.state = 0;
        GameState.gameMode = 0;
        GameState.screenId = 14;
        GameState.level = 3;
        GameState.statA = 5;
        GameState.statB = 5;
        GameState.statC = 5;
        GameState.savedName = "Anna";
        GameState.energy = 10;
        GameState.maxEnergy = 10;
        GameState.bossTypeId = -1;
        GameState.poolB = new TileMap[1];
        PlayerUnit unit = rival(level);
        GameState.pendingUnit = unit;
        return unit;
    }

    @Test
    public void fightFromThePanel() throws Exception {
        onMapWithRival(2);
        BitReader.handleAction(15);
        Game.frames(2);
        assertEquals(1, GameState.gameMode);
        assertEquals(7, GameState.energy);
        assertEquals(0, GameState.menuState);
        int rivalHp = GameState.hp;
        // fire plays the basic attack: the rounds run, then the battle waits again
        Game.press(5, 1);
        assertEquals(1, GameState.menuState);
        for (int i = 0; i < 100 && GameState.menuState == 1; i++) {
            Game.frames(1);
        }
        assertTrue(GameState.menuState == 0 || GameState.menuState == 2 || GameState.menuState == 3);
        System.out.println("rival " + rivalHp + " -> " + GameState.hp + ", hero " + GameState.progressMax + " -> " + GameState.progressCur);
    }
}
