/*
 * Static helpers over GameEngine's parallel layers and savedLayers arrays. There are 22 layer
 * slots, each an array of short rows. Cell 4 of a row holds the payload length after a five-value
 * header, and cells 2 and 3 hold a position. Saved rows are the base values that restore, shift
 * and swap copy from. The class also places, scrolls and clamps the camera, draws tiles from
 * GameState.sprites, loads the map and records state-change requests.
 */
import javax.microedition.lcdui.Graphics;

public final class MapHelper {
    // Restores every entry of the layer (5 header values plus its payload) from the saved copy
    public static void copyLayer(final int layer) {
        // Walks rows and cells backwards. A row whose cell 4 is 3 copies cells 7 down to 0. Rows
        // in layers must be at least that long.
        for (int row = GameEngine.savedLayers[layer].length - 1; row >= 0; --row) {
            for (int cell = 5 + GameEngine.savedLayers[layer][row][4] - 1; cell >= 0; --cell) {
                GameEngine.layers[layer][row][cell] = GameEngine.savedLayers[layer][row][cell];
            }
        }
    }

    public static void resumeMusic() {
        int soundId = -1;
        // State 11 plays sound 11 even in a menu. Otherwise -1 is passed, and only outside a menu.
        if (GameEngine.state == 11) {
            soundId = 11;
        }
        if (!GameEngine.inMenu || GameEngine.state == 11) {
            SoundPlayer.start(soundId, 0);
        }
    }

    public static int getElementType(final int layer, final int entry) {
        return GameEngine.layers[layer][entry][0];
    }

    /**
     * Every direct camera placement is clamped right away, so the camera never stays outside the
     * layout or bounds.
     */
    private static void setCameraPos(int newX, final int newY) {
        GameEngine.cameraX = newX;
        GameEngine.cameraY = newY;
        clampCamera();
    }

    public static void clearSelection() {
        // The change flag is raised only when something was selected; -1 in all three fields means
        // no selection.
        if (GameEngine.selLayer >= 0) {
            GameEngine.selectionChanged = true;
        }
        GameEngine.selLayer = -1;
        GameEngine.selRow = -1;
        GameEngine.selCol = -1;
    }

    public static void loadSlots(final int index) {
        final int[] slots = {
                0,
                1,
                2,
                3,
                4,
                5
        };
        // Loads chunks 0 to 5 from "/8" in order; the index argument does not affect which chunks
        // load.
        for (int i = 0; i < slots.length; ++i) {
            GameEngine.loadChunk("/8", slots[i]);
        }
    }

    public static void drawTile(final Graphics graphics, final int layer, final int entry, final boolean alternate, final boolean secondary, final int offsetX, final int offsetY) {
        final short[] entryData = GameEngine.layers[layer][entry];
        final short mode = entryData[12];
        boolean visible;
        // Only entries whose cell 12 is 0 or 2 are drawn.
        if ((mode == 0 || mode == 2)) {
            visible = true;
        }
        else {
            visible = false;
        }
        if (!visible) {
            return;
        }
        final short limit = entryData[11];
        // On the focus layer, an entry whose cell 11 is positive and at least |tileLimit| is
        // hidden. With tileLimit -4, an entry with 5 is skipped and one with 3 is drawn.
        if (limit > 0 && limit >= Math.abs(GameEngine.tileLimit) && layer == GameEngine.focusLayer) {
            return;
        }
        final TileMap tileSet = GameState.sprites[entryData[5]];
        if (tileSet == null) {
            return;
        }
        short anIndex = entryData[6];
        short anim = entryData[7];
        // Alternate drawing reads the frame pair from cells 8 and 9 instead of 6 and 7.
        if (alternate) {
            anIndex = entryData[8];
            anim = entryData[9];
        }
        // The sheet's frame setting is saved before painting and restored afterwards, so tile
        // painting leaves the caller's setting unchanged.
        final int savedFrame = tileSet.currentFrame();
        if (anIndex >= 0) {
            final int frameIndex = GameEngine.getFrameIndex(anIndex);
            // The animation value wraps on the frame count: anim 7 with 3 frames paints frame 1.
            // The entry's cells 2 and 3 plus the offset give the screen position.
            tileSet.paintFrame(graphics, frameIndex, anim % tileSet.getFrameCount(frameIndex), entryData[2] + offsetX, entryData[3] + offsetY, 0, 0);
        }
        else {
            tileSet.paintSprite(graphics, anim, entryData[2] + offsetX, entryData[3] + offsetY, 0, 0, 0);
        }
        tileSet.setCurrentFrame(savedFrame);
    }
    
    static void getTileBounds(final int[] bounds, final int layer, final int entry) {
        final short[] entryData = GameEngine.layers[layer][entry];
        final short setIndex = entryData[5];
        final short anim = entryData[7];
        final short anIndex = entryData[6];
        final TileMap tileSet = GameState.sprites[setIndex];
        // When the sheet is absent, bounds is left untouched, so callers see whatever it held
        // before.
        if (tileSet == null) {
            return;
        }
        // Uses the same frame choice as drawTile's non-alternate path, so the bounds match what is
        // painted.
        if (anIndex >= 0) {
            final int frameIndex = GameEngine.getFrameIndex(anIndex);
            tileSet.getFrameBounds(bounds, frameIndex, anim % tileSet.getFrameCount(frameIndex), entryData[2], entryData[3]);
        }
        else {
            tileSet.getBounds(bounds, anim, entryData[2], entryData[3], false);
        }
    }

    // Folds the value at source into the upper bits of the value at target
    public static void packValue(final short[] values, final int target, final int source) {
        int value = values[target];
        final short high = values[source];
        // A negative target returns early and leaves source uncleared.
        if (value < 0) {
            return;
        }
        if (high > 0) {
            // Target 5 with source 3 gives 5 + 3 * 4096 = 12293. A source of 8 or more pushes the
            // sum past 32767, so the short cast wraps it negative.
            value += high << 12;
        }
        values[source] = 0;
        values[target] = (short)value;
    }
    
    public static void allocateLayers() {
        GameEngine.savedLayers = new short[22][][];
        GameEngine.layers = new short[22][][];
        // Both arrays get 22 empty slots; rows are filled in per layer afterwards.
        for (int i = 0; i < 22; ++i) {
            GameEngine.savedLayers[i] = null;
            GameEngine.layers[i] = null;
        }
    }

    public static void scrollTo(final int steps, final int targetX, final int targetY) {
        // A non-positive step count jumps at once, with clamping, and cancels any scroll in
        // progress.
        if (steps <= 0) {
            setCameraPos(targetX, targetY);
            GameEngine.scrolling = false;
            return;
        }
        // If the target is the current camera position, nothing changes, and any running scroll
        // keeps its old target.
        if (targetX == GameEngine.cameraX && targetY == GameEngine.cameraY) {
            return;
        }
        // Only records start, target and duration and resets time; the target is not clamped here.
        GameEngine.scrollDuration = steps;
        GameEngine.scrollTime = 0;
        GameEngine.scrollFromX = GameEngine.cameraX;
        GameEngine.scrollFromY = GameEngine.cameraY;
        GameEngine.scrollToX = targetX;
        GameEngine.scrollToY = targetY;
        GameEngine.scrolling = true;
    }

    public static void centerCamera(final int centerX, final int centerY) {
        // Half the view is subtracted: a 176-wide view centred on x 300 gives cameraX 212 before
        // clamping.
        setCameraPos(centerX - (GameEngine.viewWidth >> 1), centerY - (GameEngine.viewHeight >> 1));
    }

    /**
     * Copies rows row through lastRow inclusive from the saved copy, each up to its own payload
     * length.
     */
    public static void copyRows(final int layer, int row, final int lastRow) {
        // Inclusive range; a start past lastRow copies nothing.
        while (row <= lastRow) {
            for (int cell = 5 + GameEngine.savedLayers[layer][row][4] - 1; cell >= 0; --cell) {
                GameEngine.layers[layer][row][cell] = GameEngine.savedLayers[layer][row][cell];
            }
            ++row;
        }
    }
    
    public static void clampCamera() {
        // The first four checks keep the camera inside the layout box, with X limits from indices
        // 8 and 12 and Y limits from 11 and 15.
        if (GameState.layout != null && GameEngine.cameraX < GameState.layout[8]) {
            GameEngine.cameraX = GameState.layout[8];
        }
        if (GameState.layout != null && GameEngine.cameraX > GameState.layout[12]) {
            GameEngine.cameraX = GameState.layout[12];
        }
        if (GameState.layout != null && GameEngine.cameraY < GameState.layout[11]) {
            GameEngine.cameraY = GameState.layout[11];
        }
        if (GameState.layout != null && GameEngine.cameraY > GameState.layout[15]) {
            GameEngine.cameraY = GameState.layout[15];
        }
        if (GameState.layout != null && GameEngine.cameraX <= GameState.layout[2]) {
            final int minY = GameStateIO.mapLinear(GameEngine.cameraX);
            if (GameEngine.cameraY < minY) {
                GameEngine.cameraY = minY;
            }
        }
        // Left of layout[2]+layout[6]+layout[4], the view bottom is capped by a line rising
        // layout[5] per layout[4]. Integer division truncates, and layout[4] must be nonzero when
        // this branch runs.
        if (GameState.layout != null && GameEngine.cameraX < GameState.layout[2] + GameState.layout[6] + GameState.layout[4]) {
            final int offset = GameEngine.cameraX - (GameState.layout[2] + GameState.layout[6]);
            final int maxBottom = GameState.layout[3] + GameState.layout[7] + GameState.layout[5] * offset / GameState.layout[4];
            if (GameEngine.cameraY + GameEngine.viewHeight > maxBottom) {
                GameEngine.cameraY = maxBottom - GameEngine.viewHeight;
            }
        }
        if (GameState.layout != null && GameEngine.cameraX + GameEngine.viewWidth > GameState.layout[2]) {
            // Example: layout[2]=100, layout[3]=50, layout[4]=200, layout[5]=40 and a right edge
            // at 200 give a minimum top of 50 + 40 * 100 / 200 = 70.
            final int minTop = GameState.layout[3] + GameState.layout[5] * (GameEngine.cameraX + GameEngine.viewWidth - GameState.layout[2]) / GameState.layout[4];
            if (GameEngine.cameraY < minTop) {
                GameEngine.cameraY = minTop;
            }
        }
        if (GameState.layout != null && GameEngine.cameraX + GameEngine.viewWidth > GameState.layout[2] + GameState.layout[6] + GameState.layout[4]) {
            final int rightOffset = GameEngine.cameraX + GameEngine.viewWidth - (GameState.layout[2] + GameState.layout[4]);
            // Uses the slope layout[7] / layout[6], so layout[6] must be nonzero here.
            final int rightBottom = GameState.layout[3] + GameState.layout[5] + GameState.layout[7] * rightOffset / GameState.layout[6];
            if (GameEngine.cameraY + GameEngine.viewHeight > rightBottom) {
                GameEngine.cameraY = rightBottom - GameEngine.viewHeight;
            }
        }
        final int boundLeft = GameEngine.boundLeft;
        final int maxX = GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth;
        final int boundTop = GameEngine.boundTop;
        final int maxY = GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight;
        // The bounds rectangle is applied last, so it overrides the slope limits. For X, the
        // else-if leaves boundLeft in place even when it exceeds maxX.
        if (GameEngine.cameraX < boundLeft) {
            GameEngine.cameraX = boundLeft;
        }
        else if (GameEngine.cameraX > maxX) {
            GameEngine.cameraX = maxX;
        }
        if (GameEngine.cameraY < boundTop) {
            GameEngine.cameraY = boundTop;
        }
        // Y uses two separate checks, so when boundHeight is smaller than viewHeight, maxY wins
        // over boundTop.
        if (GameEngine.cameraY > maxY) {
            GameEngine.cameraY = maxY;
        }
    }

    public static void swapEntries(final int layer, final int first, final int second) {
        // Always acts on layer 7. The first entry takes the second's saved position, and the
        // second takes the first's current position.
        final short savedX = GameEngine.layers[7][first][2];
        final short savedY = GameEngine.layers[7][first][3];
        GameEngine.layers[7][first][2] = GameEngine.savedLayers[7][second][2];
        GameEngine.layers[7][first][3] = GameEngine.savedLayers[7][second][3];
        GameEngine.layers[7][second][2] = savedX;
        GameEngine.layers[7][second][3] = savedY;
    }

    public static void clearLayer(final int layer) {
        // Layer 21 is never released.
        if (layer != 21) {
            GameEngine.savedLayers[layer] = null;
            GameEngine.layers[layer] = null;
        }
    }

    public static void shiftTiles(final int layer, int row, final int lastRow, final int dx, final int dy) {
        while (row <= lastRow) {
            // The new position is computed from the saved base, so repeated calls do not
            // accumulate: base 100 with dx -20 always gives 80. Sums beyond the short range wrap.
            final short baseX = GameEngine.savedLayers[layer][row][2];
            final short baseY = GameEngine.savedLayers[layer][row][3];
            GameEngine.layers[layer][row][2] = (short)(baseX + dx);
            GameEngine.layers[layer][row][3] = (short)(baseY + dy);
            ++row;
        }
    }

    public static boolean isInBounds(final int px, final int py) {
        // Both ends are inclusive, so a point at exactly viewWidth or viewHeight counts as inside.
        return px >= 0 && px <= GameEngine.viewWidth && py >= 0 && py <= GameEngine.viewHeight;
    }
    
    public static void loadMap() {
        GameEngine.loadResource("/3");
        // Resource index 1 gives the layout shorts and index 0 the map bytes, both read after "/3"
        // is loaded.
        final short[] layout = (short[])GameEngine.readObject(1);
        final byte[] data = GameEngine.readBytes(0);
        GameEngine.tileMap = new TileMap();
        GameEngine.tileMap.loadData(data, 0);
        GameEngine.tileMap.setLayout(layout);
        GameEngine.buildLayout();
        // Each layer gets placeTile(i, 0, -1, -1) before finish. Afterwards activeMap and
        // loadedMap refer to the same TileMap.
        for (int layerCount = GameEngine.tileMap.layerCount, i = 0; i < layerCount; ++i) {
            GameEngine.tileMap.placeTile(i, 0, -1, -1);
        }
        GameEngine.tileMap.finish();
        GameEngine.activeMap = GameEngine.tileMap;
        GameEngine.loadedMap = GameEngine.tileMap;
    }

    public static void enterState(final int state, final boolean deferred, final boolean flag) {
        MenuUi.clearState();
        SoundPlayer.stop();
        // A deferred request goes through state 1, keeping the real target and the flag in
        // deferredState and pendingFlag. Only these fields are set; no state switch happens here.
        if (deferred) {
            GameEngine.pendingState = 1;
            GameEngine.deferredState = state;
            GameEngine.pendingFlag = flag;
        }
        else {
            GameEngine.pendingState = state;
        }
        GameEngine.stateChanged = true;
    }

    static void restoreCell(final int layer, final int entry, final int cell) {
        GameEngine.layers[layer][entry][cell] = GameEngine.savedLayers[layer][entry][cell];
    }

    static int getOriginalCell(final int layer, final int entry, final int cell) {
        // Ensures the layer is loaded before reading the saved copy, which restoreCell does not
        // do.
        GameEngine.ensureLoaded(layer);
        return GameEngine.savedLayers[layer][entry][cell];
    }

    public static void setCell(final int layer, final int entry, final int cell, final int value) {
        // Values are cut to 16 bits: 40000 is stored as -25536.
        GameEngine.layers[layer][entry][cell] = (short)value;
    }


    /** Field cell of layout element (layer, entry). */
    public static int getParam(final int layer, final int entry, final int cell) {
        return GameEngine.layers[layer][entry][cell];
    }

}
