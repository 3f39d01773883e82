import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The city map (jobs J13-J16) as a player meets it: a new game's name entry leads onto the map,
 * held keys walk, fire acts on the unit under the marker. Each test enters its own scene through
 * GameState.loadLevel, the game's own scene loader.
 */
public class MapTest {

    /** Where the new game put the player, and the in-game mode it played. */
    static int firstLocation;
    static int firstMode;

    /** Starts a new game once: sound prompt, "resume play" with no save, a name, then OK. */
    static void enterGame() throws Exception {
        Game.start();
        if (GameState.player == null) {
            Game.press(5, 5);
            Game.press(5, 5);
            Game.press(8, 2);
            Game.frames(30);
            Game.press(9, 2);
            Game.press(19, 5);
            firstLocation = GameState.screenId;
            firstMode = GameEngine.state == 15 ? GameState.gameMode : -1;
        }
    }

    /** Loads scene n and runs the frame that puts it on the map. */
    static void scene(int n) throws Exception {
        enterGame();
        GameState.loadLevel(n);
        GameState.energy = GameState.maxEnergy;
        Game.frames(2);
    }

    /** Holds a device key until the player has walked steps tiles (or is stopped), then lets go. */
    static void walk(int keyCode, int steps) {
        int dx = keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8 ? 1 : -1;
        int dy = keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM8 ? 1 : -1;
        int x = GameState.player.tileX + dx * steps;
        int y = GameState.player.tileY + dy * steps;
        GameEngine.instance.keyPressed(keyCode);
        for (int i = 0; i < steps * 8 && (GameState.player.tileX != x || GameState.player.tileY != y); i++) {
            Game.frames(1);
        }
        GameEngine.instance.keyReleased(keyCode);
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
    public void j13NewGameWalksTheMapUnderACameraAndHud() throws Exception {
        enterGame();
        assertEquals(25, firstLocation);
        assertEquals(0, firstMode);
        scene(14);
        assertEquals(0, GameState.gameMode);
        int cameraX = GameEngine.cameraX;
        walk(Canvas.KEY_NUM6, 10);
        assertEquals(50, GameState.player.tileX);
        assertEquals(30, GameState.player.tileY);
        assertTrue(GameEngine.cameraX > cameraX);
        // The HUD writes the coins (cell 12 of layout group 6) in white.
        GameState.coins = 1234567;
        Image image = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        GameState.graphics = image.getGraphics();
        GameEngine.paintGame();
        int[] pixels = new int[56 * 14];
        image.getRGB(pixels, 0, 56, 4, 12, 56, 14);
        boolean text = false;
        for (int i = 0; i < pixels.length; i++) {
            text |= (pixels[i] & 0xffffff) == 0xffffff;
        }
        assertTrue(text);
        assertEquals("1,234,567", RandomSource.formatWithCommas(GameState.coins));
    }

    @Test
    public void j14DoorsTravelBetweenLocationsWithTheirMusic() throws Exception {
        scene(25);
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
        scene(14);
        Game.press(6, 2);
        assertTrue(GameState.menuOpen);
        assertEquals(18, GameState.selectedCode);
        Game.press(4, 2);
        assertEquals(13, GameState.selectedCode);
        Game.press(2, 2);
        assertEquals(7, GameState.selectedCode);
        assertEquals(GameEngine.layers[6][7][2] - 26, GameState.cursorX);
        // While the menu is open the player does not walk.
        int x = GameState.player.tileX;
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
        scene(25);
        walk(Canvas.KEY_NUM4, 1);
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
        walk(Canvas.KEY_NUM6, 2);
        Game.press(5, 3);
        assertTrue(GameState.inDialog);
        assertEquals(23, GameState.selectableIds[0]);
        assertEquals(100, GameState.pendingUnit.kind);
        Game.press(18, 3);
    }

    @Test
    public void mapFlagsStopTheWalk() throws Exception {
        scene(14);
        walk(Canvas.KEY_NUM8, 4);
        assertEquals(44, GameState.player.tileX);
        assertEquals(44, GameState.player.tileY);
        // A building (solid, bit 0) lies right of (44, 44), a fountain (stop, bit 2) two steps left.
        assertEquals(1, GameMenu.getFlag(45, 43) & 1);
        hold(Canvas.KEY_NUM6, 20);
        assertEquals(44, GameState.player.tileX);
        assertEquals(44, GameState.player.tileY);
        assertEquals(4, GameMenu.getFlag(42, 46) & 4);
        hold(Canvas.KEY_NUM4, 40);
        assertEquals(43, GameState.player.tileX);
        assertEquals(45, GameState.player.tileY);
    }

    @Test
    public void theCameraStaysInsideTheMap() throws Exception {
        scene(14);
        walk(Canvas.KEY_NUM6, 39);
        assertEquals(79, GameState.player.tileX);
        int maxX = GameState.layout[12];
        assertTrue(GameEngine.cameraX <= maxX);
        assertTrue(GameEngine.cameraX <= GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth);
        assertTrue(GameState.player.posX - GameEngine.cameraX > GameEngine.viewWidth - 60);
        MapHelper.scrollTo(0, -1000, -1000);
        assertEquals(GameState.layout[8], GameEngine.cameraX);
        assertTrue(GameEngine.cameraY >= GameState.layout[11]);
        assertTrue(GameEngine.cameraY >= GameEngine.boundTop);
    }

    @Test
    public void theNearestUnitIsInA60PixelBoxInFront() throws Exception {
        scene(25);
        // The rival stands 32 px left and 16 px up: in the box, but the player faces down.
        assertNull(MenuUi.findNearestUnit());
        walk(Canvas.KEY_NUM4, 1);
        PlayerUnit rival = MenuUi.findNearestUnit();
        assertNotNull(rival);
        assertEquals(99, rival.kind);
        assertSame(rival, GameState.candidates[0]);
        // Walking away and back: 64 px off the rival is outside the box, 48 px is inside.
        walk(Canvas.KEY_NUM6, 4);
        walk(Canvas.KEY_NUM4, 1);
        assertEquals(32, GameState.player.tileX);
        assertEquals(64, GameState.player.screenX - rival.screenX);
        assertNull(MenuUi.findNearestUnit());
        walk(Canvas.KEY_NUM4, 1);
        assertSame(rival, MenuUi.findNearestUnit());
    }
}
