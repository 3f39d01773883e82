import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J18, the flirt contest, entered from the NPC panel's flirt option. */
public class FlirtTest {

    /** A partner NPC (kind 100) with the given id (her tastes' row), as the map would place one. */
    static PlayerUnit partner(int id) {
        short[] data = new short[13];
        data[0] = 0x7b;
        data[1] = 9;
        data[2] = 120;
        data[3] = 100;
        data[4] = 70;
        data[6] = 100;
        data[8] = 1;
        data[12] = 1;
        PlayerUnit unit = PlayerUnit.createNpc(data);
        unit.id = id;
        unit.params[5] = 150;
        unit.params[6] = 2196;
        unit.params[8] = 203;
        return unit;
    }

    static PlayerUnit onMapWithPartner(int id) throws Exception {
        BattleTest.onMapWithRival(1, 5);
        GameState.selectedMission = -1;
        PlayerUnit unit = partner(id);
        GameState.pendingUnit = unit;
        return unit;
    }

    @Test
    public void flirtFromThePanelAndWin() throws Exception {
        PlayerUnit unit = onMapWithPartner(0);
        GameState.gauge = 0;
        BitReader.handleAction(23);
        Game.frames(1);
        assertEquals(4, GameState.gameMode);
        assertEquals(7, GameState.energy);
        assertEquals(0, GameState.stage);
        assertEquals(20, GameState.selectedItem);
        // partner 0 loves the first option's item: give it until the contest ends
        for (int i = 0; i < 3000 && GameState.stage != 4; i++) {
            Game.press(GameState.stage == 0 ? 5 : -1, 1);
        }
        assertEquals(4, GameState.stage);
        assertTrue(GameState.progressBase >= GameState.tierTarget);
        // she is the hero's companion now, her love gauge full
        assertEquals(unit, GameState.currentUnit);
        assertEquals(203, GameState.selectedId);
        assertEquals(100, GameState.gauge);
        // the win popup closes on fire, back to the map
        Game.press(5, 1);
        assertEquals(0, GameState.pendingScreen);
    }

    @Test
    public void aSpentBudgetLosesAndOffersARetry() throws Exception {
        PlayerUnit unit = onMapWithPartner(2);
        BitReader.handleAction(23);
        Game.frames(1);
        // the budget is all but spent: the next item ends the contest, lost
        GameState.tierMax = 1;
        Game.press(5, 1);
        for (int i = 0; i < 300 && !MenuUi.isOpen(); i++) {
            Game.frames(1);
        }
        assertEquals(4, GameState.stage);
        assertTrue(MenuUi.isOpen());
        assertTrue(GameState.progressBase < GameState.tierTarget);
        // yes (171): the contest starts again with the same partner
        Game.press(1, 1);
        assertEquals(171, GameState.selectedItem);
        Game.press(5, 1);
        assertEquals(0, GameState.stage);
        assertEquals(unit, GameState.player);
        assertEquals(0, GameState.progressBase);
        // lost again, and no (172): back to the map
        GameState.tierMax = 1;
        Game.press(5, 1);
        for (int i = 0; i < 300 && !MenuUi.isOpen(); i++) {
            Game.frames(1);
        }
        Game.press(5, 1);
        assertEquals(0, GameState.pendingScreen);
    }
}
