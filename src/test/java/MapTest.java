import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The city map as a player meets it: a new game's tutorial played to district 14
 * (Hub.onMap), held keys walk, fire acts on the unit under the marker or the door in front. Each
 * test comes into district 14 through a door, at its entry tile (40, 40).
 */
public class MapTest {

    /**
     * District 14 at its entry tile: the places list's first row (the hub's 12) leads to location
     * 10, whose door four steps right leads to district 14.
     */
    static void district14() throws Exception {
        Hub.onMap();
        Game.press(19, 4);
        Hub.choose(12);
        Game.press(2, 3);
        Game.press(5, 6);
        // From location 10's entry, its door to district 14 is four steps right.
        walk(Canvas.KEY_NUM6, 4);
        BattleTest.listAway();
        Game.press(5, 3);
        assertEquals(14, GameState.screenId);
        assertEquals(40, GameState.player.tileX);
        assertEquals(40, GameState.player.tileY);
    }

    /** Holds a device key until the player has walked steps tiles (or is stopped), then lets go. */
    static void walk(int keyCode, int steps) {
        // Tile axes are diagonal on screen. 6 is (+1, -1), 8 is (+1, +1), 4 is (-1, +1) and 2 is
        // (-1, -1). So ten steps on 6 from (40, 40) reach (50, 30).
        int dx = keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8 ? 1 : -1;
        int dy = keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM8 ? 1 : -1;
        int x = GameState.player.tileX + dx * steps;
        int y = GameState.player.tileY + dy * steps;
        GameEngine.instance.keyPressed(keyCode);
        // Bounded at eight frames per step, so a walk blocked by the map still ends and the key is
        // let go.
        for (int i = 0; i < steps * 8 && (GameState.player.tileX != x || GameState.player.tileY != y); i++) {
            Game.frames(1);
        }
        GameEngine.instance.keyReleased(keyCode);
        // Ten frames after the release let the last step settle before the test reads the tile.
        Game.frames(10);
    }

    /** Holds a device key for frames frames. */
    static void hold(int keyCode, int frames) {
        GameEngine.instance.keyPressed(keyCode);
        Game.frames(frames);
        GameEngine.instance.keyReleased(keyCode);
        Game.frames(10);
    }

    @Test
    public void j13TheMapIsWalkedUnderACameraAndHud() throws Exception {
        district14();
        assertEquals(0, GameState.gameMode);
        int cameraX = GameEngine.cameraX;
        walk(Canvas.KEY_NUM6, 10);
        assertEquals(50, GameState.player.tileX);
        assertEquals(30, GameState.player.tileY);
        assertTrue(GameEngine.cameraX > cameraX);
        // The HUD writes the coins (cell 12 of layout group 6) in white.
        GameState.coins = 1234567;
        Game.frames(1);
        assertTrue(Game.textAt(4, 12, 56, 14));
        assertEquals("1,234,567", RandomSource.formatWithCommas(GameState.coins));
    }

    @Test
    public void j14DoorsTravelBetweenLocationsWithTheirMusic() throws Exception {
        district14();
        assertEquals(0, SpriteView.currentTrack());
        // A step left, eleven down: the boutique 25, whose door four steps right leads back.
        walk(Canvas.KEY_NUM4, 1);
        // These moves lead to the boutique door, (39, 41) and then (50, 52).
        walk(Canvas.KEY_NUM8, 11);
        Game.press(5, 3);
        assertEquals(25, GameState.screenId);
        walk(Canvas.KEY_NUM6, 4);
        Game.press(5, 3);
        assertEquals(14, GameState.screenId);
        assertEquals(0, SpriteView.currentTrack());
        walk(Canvas.KEY_NUM8, 8);
        Game.press(5, 3);
        assertEquals(10, GameState.screenId);
        assertEquals(2, SpriteView.currentTrack());
        walk(Canvas.KEY_NUM6, 4);
        Game.press(5, 3);
        walk(Canvas.KEY_NUM6, 10);
        Game.press(5, 3);
        assertEquals(15, GameState.screenId);
        assertEquals(1, SpriteView.currentTrack());
        walk(Canvas.KEY_NUM2, 9);
        Game.press(5, 3);
        assertEquals(17, GameState.screenId);
        assertEquals(13, SpriteView.currentTrack());
        walk(Canvas.KEY_NUM4, 10);
        Game.press(5, 3);
        assertEquals(16, GameState.screenId);
        assertEquals(10, SpriteView.currentTrack());
        assertEquals(0, GameState.gameMode);
    }

    @Test
    public void j15QuickMenuOpensOnZeroAndMovesOnItsGrid() throws Exception {
        district14();
        Game.press(6, 2);
        assertTrue(GameState.menuOpen);
        assertEquals(18, GameState.selectedCode);
        Game.press(4, 2);
        assertEquals(13, GameState.selectedCode);
        Game.press(2, 2);
        assertEquals(7, GameState.selectedCode);
        // The cursor sits 26 px left of the x of cell 7 in layout group 6.
        assertEquals(GameEngine.layers[6][7][2] - 26, GameState.cursorX);
        // While the menu is open the player does not walk.
        int x = GameState.player.tileX;
        // The key is held long enough to move a tile if walking were allowed.
        hold(Canvas.KEY_NUM6, 8);
        assertEquals(x, GameState.player.tileX);
        Game.press(6, 2);
        assertFalse(GameState.menuOpen);
        // Choice 18, next to the cash, hands over to the IAP shop (mode 36).
        Game.press(6, 2);
        Game.press(5, 2);
        assertEquals(36, GameState.gameMode);
    }

    @Test
    public void j16FireOnAnNpcOpensItsPanelWithItsChoice() throws Exception {
        district14();
        walk(Canvas.KEY_NUM6, 1);
        Game.press(5, 3);
        assertTrue(GameState.inDialog);
        assertEquals(15, GameState.selectableIds[0]);
        assertEquals(99, GameState.pendingUnit.kind);
        // The place dealt her a level in the hero's window (level 1 at the start) and an outfit
        // that gives her stats.
        assertEquals(1, GameState.pendingUnit.getParam5());
        assertTrue(GameState.pendingUnit.getParam1() + GameState.pendingUnit.getParam2() > 0);
        Game.press(18, 3);
        assertFalse(GameState.inDialog);
        walk(Canvas.KEY_NUM4, 1);
        Game.press(5, 3);
        assertTrue(GameState.inDialog);
        assertEquals(23, GameState.selectableIds[0]);
        assertEquals(100, GameState.pendingUnit.kind);
        Game.press(18, 3);
    }

    @Test
    public void mapFlagsStopTheWalk() throws Exception {
        district14();
        walk(Canvas.KEY_NUM8, 4);
        assertEquals(44, GameState.player.tileX);
        assertEquals(44, GameState.player.tileY);
        // A building (solid, bit 0) lies right of (44, 44), a fountain (stop, bit 2) two steps left.
        assertEquals(1, GameMenu.getFlag(45, 43) & 1);
        hold(Canvas.KEY_NUM6, 20);
        assertEquals(44, GameState.player.tileX);
        assertEquals(44, GameState.player.tileY);
        // Two steps left is (42, 46), which has the stop bit. So the walk halts at (43, 45) after
        // one step.
        assertEquals(4, GameMenu.getFlag(42, 46) & 4);
        hold(Canvas.KEY_NUM4, 40);
        assertEquals(43, GameState.player.tileX);
        assertEquals(45, GameState.player.tileY);
    }

    @Test
    public void theCameraStaysInsideTheMap() throws Exception {
        district14();
        // The right corner (79, 1): the camera stops at the map's right bound, the player near
        // the screen's right edge.
        walk(Canvas.KEY_NUM6, 39);
        assertEquals(79, GameState.player.tileX);
        int maxX = GameState.layout[12];
        assertTrue(GameEngine.cameraX <= maxX);
        assertTrue(GameEngine.cameraX <= GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth);
        // The player stays within 60 px of the screen's right edge, because the camera is clamped
        // instead of following.
        assertTrue(GameState.player.posX - GameEngine.cameraX > GameEngine.viewWidth - 60);
        // The left corner (1, 79) and the top one (0, 0): the camera stops at the left bound and
        // stays inside the top one.
        walk(Canvas.KEY_NUM4, 78);
        assertEquals(1, GameState.player.tileX);
        assertEquals(GameState.layout[8], GameEngine.cameraX);
        walk(Canvas.KEY_NUM6, 39);
        walk(Canvas.KEY_NUM2, 40);
        assertEquals(0, GameState.player.tileY);
        assertTrue(GameEngine.cameraY >= GameState.layout[11]);
        assertTrue(GameEngine.cameraY >= GameEngine.boundTop);
    }

    @Test
    public void theNearestUnitIsInA60PixelBoxInFront() throws Exception {
        district14();
        // The date stands 32 px left and 16 px up: in the box, but the player faces down.
        assertNull(MenuUi.findNearestUnit());
        walk(Canvas.KEY_NUM4, 1);
        PlayerUnit date = MenuUi.findNearestUnit();
        assertNotNull(date);
        assertEquals(100, date.kind);
        // The unit found is also stored as the first candidate.
        assertSame(date, GameState.candidates[0]);
        // Walking away and back: 64 px off the date is outside the box, 48 px is inside.
        walk(Canvas.KEY_NUM6, 4);
        walk(Canvas.KEY_NUM4, 1);
        assertEquals(42, GameState.player.tileX);
        // The box's edge lies between 48 and 64 px. At 64 px no unit is found, and one step closer
        // finds the date again.
        assertEquals(64, GameState.player.screenX - date.screenX);
        assertNull(MenuUi.findNearestUnit());
        walk(Canvas.KEY_NUM4, 1);
        assertSame(date, MenuUi.findNearestUnit());
    }
}
