import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fashion battle, played from the map of a new game whose tutorial is played (Hub.onMap:
 * district 14, the rival in front): fire opens the rival's panel ({15}), fire fights; each fight
 * costs 3 energy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * With the unit of the given kind in front: in district 14, where the tutorial leaves the
     * player, the rival (99) is in front there, the date (100) a step left of it; one step
     * right or left turns to the other (a step from where a door brings the player in). The
     * mission list takes fire itself while it is in.
     */
    static PlayerUnit facing(int kind) {
        // The list has to go first, because while it is in it takes fire itself.
        listAway();
        PlayerUnit unit = MenuUi.findNearestUnit();
        // null means no unit is in front.
        if (unit == null || unit.kind != kind) {
            // The rival stands one step right of the date, so a single step turns from one to the
            // other.
            MapTest.walk(kind == 99 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, 1);
        }
        return MenuUi.findNearestUnit();
    }

    /** The mission list, when it is in, is put away with the right soft key. */
    static void listAway() {
        // Flag 1 set to 1 means the mission list is in. Key 18 is the right soft key.
        if (GameState.levelFlags[1] == 1) {
            Game.press(18, 10);
        }
    }

    /** Fire on the rival, then fire on the panel's fight option: the battle starts. */
    static void fight() {
        facing(99);
        // The first fire opens the panel; the second fire picks fight.
        Game.press(5, 3);
        Game.press(5, 3);
    }

    /** Plays the selected move whenever the battle waits, until the results show. */
    static void fightToTheEnd() {
        // menuState 0 means the game waits for a move: fire plays it. Any other state below 2
        // means the rival is playing: -1 only runs a frame. The loop stops after 2000 presses.
        for (int i = 0; i < 2000 && GameState.menuState < 2; i++) {
            Game.press(GameState.menuState == 0 ? 5 : -1, 1);
        }
    }

    /**
     * Back on the map after a result: the popups that waited for it (an achievement), a
     * finished mission's reward (mode 5) and the level panel it brings (mode 2) are closed with
     * fire, the mission list that comes in
     * after them is put away with the right soft key, and the quick menu that a flirt leaves up
     * (Inventory.resetGame) is shut with key 0.
     */
    static void backOnMap() {
        Game.frames(5);
        for (int i = 0; i < 10 && (GameState.gameMode != 0 || GameState.dialogOpen || GameState.queueSize > 0
                || GameState.levelFlags[1] == 1 || GameState.menuOpen); i++) {
            // Fire closes mode 5, mode 2 or a dialog. Key 18 puts the list away. Key 6 (key 0)
            // shuts the quick menu. -1 only waits. The loop gives up after 10 presses.
            Game.press(GameState.gameMode == 5 || GameState.gameMode == 2 || GameState.dialogOpen ? 5 : GameState.levelFlags[1] == 1 ? 18
                    : GameState.gameMode == 0 && GameState.menuOpen ? 6 : -1, 10);
        }
        Game.frames(10);
    }

    @Test
    public void aRivalIsFoughtTwiceFromItsPanel() throws Exception {
        Hub.onMap();
        PlayerUnit rival = facing(99);
        for (int round = 0; round < 2; round++) {
            // Energy and money are read before the panel, so the fight's cost and reward can be
            // measured.
            int energy = GameState.energy;
            int money = GameState.money;
            Game.press(5, 3);
            assertTrue(GameState.inDialog);
            assertEquals(15, GameState.selectableIds[0]);
            // The panel shows the rival's level.
            assertEquals("" + rival.getParam5(), Game.label(7, 13));
            Game.press(5, 3);
            assertEquals(1, GameState.gameMode);
            assertEquals(energy - 3, GameState.energy);
            assertSame(rival, GameState.activeUnit);
            // A battle starts with the basic move (14) selected.
            assertEquals(14, GameState.selectedItem);
            fightToTheEnd();
            // The rival's pool ran out first: the tier reward is paid.
            assertEquals(2, GameState.menuState);
            assertTrue(GameState.hp <= 0);
            assertTrue(GameState.money > money);
            // Fire leaves the results: the map at once, its panel closed, the hero on it.
            Game.press(5, 1);
            assertEquals(0, GameState.gameMode);
            assertFalse(GameState.inDialog);
            assertEquals(1, GameState.player.kind);
            backOnMap();
            // It is the same unit object in front again, so the second round fights the same
            // rival.
            assertSame(rival, MenuUi.findNearestUnit());
        }
        Game.frames(30);
    }

    @Test
    public void belowThreeEnergyThePanelOpensTheLowEnergyPrompt() throws Exception {
        Hub.onMap();
        // Fights spend 3 energy each (a win may give 1 back) until fewer than 3 are left.
        for (int i = 0; i < 8 && GameState.energy >= 3; i++) {
            fight();
            fightToTheEnd();
            Game.press(5, 1);
            backOnMap();
        }
        int energy = GameState.energy;
        assertTrue(energy < 3);
        // Fight: the not-enough prompt (dialog 4) opens instead of the battle; its second choice,
        // 171, closes it (the first, 172, goes to the store).
        Game.press(5, 3);
        // Here the second fire, on fight, opens the prompt in place of the battle.
        Game.press(5, 3);
        assertTrue(GameState.dialogOpen);
        assertEquals(4, GameState.dialogId);
        assertEquals(0, GameState.gameMode);
        // Key 2 moves down to the second choice, 171.
        Game.press(2, 2);
        Game.press(5, 3);
        assertFalse(GameState.dialogOpen);
        // Closing the prompt costs nothing.
        assertEquals(energy, GameState.energy);
        // Flirt with the date: the same prompt.
        Game.press(18, 3);
        facing(100);
        Game.press(5, 3);
        // 23 is the date's panel.
        assertEquals(23, GameState.selectableIds[0]);
        Game.press(5, 3);
        assertTrue(GameState.dialogOpen);
        assertEquals(4, GameState.dialogId);
        Game.press(2, 2);
        Game.press(5, 3);
        assertFalse(GameState.dialogOpen);
        Game.press(18, 3);
        assertFalse(GameState.inDialog);
        Game.frames(30);
        assertEquals(0, GameState.gameMode);
    }
}
