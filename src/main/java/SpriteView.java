import javax.microedition.lcdui.Graphics;

/**
 * An animation player bound to a sprite sheet (tileMap): currentAnim is the animation playing
 * (-1 none) and animFrame the position in it; x/y is where a unit puts it each frame,
 * posX/posY where a screen places it. The statics also keep the background layers, and load
 * and release the sprites of pack "/6". The sound statics are a silent stand-in.
 */
public final class SpriteView {

    /**
     * No animation yet; finished starts true, so isDone holds until setAnimation.
     */
    public SpriteView() {
        currentAnim = -1;
    }

    /**
     * Bound to sheet, but nothing plays until setAnimation.
     */
    public SpriteView(TileMap sheet) {
        tileMap = sheet;
        currentAnim = -1;
    }

    /** How long an animation frame shows, in ms: the placeholder sheets carry no timing. */
    private static final int FRAME_TIME = 100;

    /** Passes of the animation still to play; -1 plays it for ever. */
    private int loops;

    /** Time spent on the current frame, in ms. */
    private int elapsed;

    /** True once the animation has played a whole pass, and while there is none. */
    private boolean finished = true;

    /** Draw flags: the facing a unit gives its sprite. */
    private int facing;

    /** Frames of the current animation; none without a sheet or an animation. */
    private int framesOfAnimation() {
        // A null sheet or a negative anim gives 0, which callers take as nothing to play or paint.
        return tileMap == null || currentAnim < 0 ? 0 : tileMap.getFrameCount(currentAnim);
    }

    /** Paints the current frame of the animation at (px, py). */
    private void paintAt(int px, int py) {
        // Without frames paintFrame is never called, so a view with no sheet or with anim -1
        // paints nothing.
        if (framesOfAnimation() > 0) {
            tileMap.paintFrame(GameState.graphics, currentAnim, animFrame, px, py, facing, 0);
        }
    }

    /*
     * Background layers. layout (spriteTable is the same table) holds one record a layer:
     * [0..3] viewport x, y, width, height (-1 = the whole view), [4] 1 while the layer is
     * placed, [5]/[6] map width/height and [7]/[8] view width/height (setView), [9..12] the four
     * numbers placeSprite gets, [13]/[14] the world point at the view's top-left (setOrigin).
     */
    private static final int RECORD = 15;

    /** Per layer: the image, x data, y data and tile sheet placeSprite gets. */
    private static Object[][] layerData = new Object[1][];

    /** The sizes last given to setView, for layers placed later. */
    private static int viewWidth;
    private static int viewHeight;
    private static int mapWidth;
    private static int mapHeight;

    static {
        // Both names start on the same one-record table for layer 0. layer() reassigns both
        // together, so getOriginY and spriteTable[0][13] read the same record.
        layout = spriteTable = new int[1][RECORD];
    }

    /** The record of layer n, made when it does not exist yet. */
    private static int[] layer(int n) {
        // Growing copies the old record references, so earlier layers keep their values. New
        // records take the last setView sizes and 0 elsewhere, so [4] is 0 (not placed). Example:
        // length 1 and n 3 adds records 1..3.
        if (n >= layout.length) {
            int[][] records = new int[n + 1][];
            System.arraycopy(layout, 0, records, 0, layout.length);
            Object[][] data = new Object[n + 1][];
            // layerData grows with layout, so layerData[n] exists for every record.
            System.arraycopy(layerData, 0, data, 0, layerData.length);
            for (int i = layout.length; i <= n; i++) {
                records[i] = new int[RECORD];
                records[i][5] = mapWidth;
                records[i][6] = mapHeight;
                records[i][7] = viewWidth;
                records[i][8] = viewHeight;
            }
            layout = spriteTable = records;
            layerData = data;
        }
        return layout[n];
    }


    /** Paints the current frame at (x, y), where the unit put the view this frame. */
    public void advance() {
        paintAt(x, y);
    }

    /**
     * Steps the animation by ms. At the end of a pass the animation is finished; it then plays
     * again while passes are left (or for ever), else it stays on its last frame.
     */
    public void advanceTime(int ms) {
        // Without frames no time is counted, so elapsed does not pile up.
        int frames = framesOfAnimation();
        if (frames == 0) {
            return;
        }
        elapsed += ms;
        // A long step can pass several frames: 250 ms from frame 0 goes to frame 2 with 50 ms
        // left.
        while (elapsed >= FRAME_TIME) {
            elapsed -= FRAME_TIME;
            if (animFrame + 1 < frames) {
                animFrame++;
                continue;
            }
            // finished stays true through the repeats that follow; only setAnimation clears it.
            finished = true;
            // -1 (for ever) is never counted down, so the animation keeps wrapping. A count of 0
            // also stops after one pass.
            if (loops > 0) {
                loops--;
            }
            if (loops == 0) {
                // elapsed is dropped so the last frame holds; later calls return here at once.
                elapsed = 0;
                return;
            }
            animFrame = 0;
        }
    }

    /**
     * Like setSheet, setSource, setSprite and setTileMap, this only rebinds the sheet; animation
     * and frame stay.
     */
    public void bind(TileMap sheet) {
        tileMap = sheet;
    }

    /** Clears layer n for a full redraw. Blank layers have nothing drawn to clear. */
    public static void clear(int n) {
    }

    public static void createViews(int count) {
        // A new array drops every loaded mark; indexes must stay below count.
        soundLoaded = new boolean[count];
    }

    public static int currentTrack() {
        return track;
    }

    /** Drops layer n. */
    public static void destroySprite(int n) {
        // layer(n) runs first so layerData has an index n, even for a layer never placed.
        layer(n)[4] = 0;
        layerData[n] = null;
    }

    /** Paints frame of sheet at map point (mapX, mapY), that is, shifted by the camera. */
    public static void drawFrame(TileMap sheet, int frame, int mapX, int mapY, int flags) {
        // Example: map x 120 with cameraX 100 draws at screen x 20.
        sheet.drawSprite(GameState.graphics, frame, mapX - GameEngine.cameraX, mapY - GameEngine.cameraY,
                flags, 0, 0);
    }

    /** The world y at the view's top (layer 0); spriteTable[0][13] is the x. */
    public static int getOriginY() {
        return layout[0][14];
    }

    public static int getViewIndex() {
        // Gives -1 once the entry has run length times loops, even while playing still holds it.
        return isOpen(0) ? playing : -1;
    }

    public boolean isDone() {
        return finished;
    }

    public static boolean isEntryOk(int index) {
        // Throws for an index at or beyond the createViews count; before that call the array is
        // empty.
        return soundLoaded[index];
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The long cast keeps the product from overflowing int: 60000 ms times 40000 loops passes
     * 2^31.
     */
    public static boolean isOpen(int channel) {
        // A single channel: 0. Loop count 0 repeats until stopped; otherwise the entry ends after
        // its length times its loop count.
        return playing >= 0
                && (playLoops == 0 || System.currentTimeMillis() - playStart < (long) playLength * playLoops);
    }

    /** Loads sprite id (entry "<pack>/<id>") into GameState.sprites[id] unless it is loaded. */
    public static void loadSprite(int id, String pack) {
        // A loaded sheet is kept, not reloaded. id must be within GameState.sprites.
        if (GameState.sprites[id] == null) {
            TileMap sheet = new TileMap();
            // Example: pack "/6" and id 12 give "/6/12".
            String name = new StringBuffer(pack).append('/').append(id).toString();
            sheet.load(GameState.readResource(name), 0);
            GameState.sprites[id] = sheet;
        }
    }

    public static void loadSprites(String pack, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            loadSprite(ids[i], pack);
        }
    }

    /** Places layer n: its image, x and y data, tile sheet and four numbers. */
    public static void placeSprite(int n, Object image, Object xData, Object yData, TileMap tiles, int p5, int p6, int p7, int p8) {
        // layer(n) runs first so layerData has room for index n.
        int[] record = layer(n);
        record[4] = 1;
        record[9] = p5;
        record[10] = p6;
        record[11] = p7;
        record[12] = p8;
        // Each call replaces the data of an earlier placement.
        layerData[n] = new Object[] {image, xData, yData, tiles};
    }

    /** Plays animation anim once. */
    public void playFrame(int anim) {
        // At the pass end it stays on the last frame and isDone turns true.
        setAnimation(anim, 1);
    }

    /** Redraws the area (x, y, width, height) of layer n. Blank layers have nothing to paint. */
    public static void redraw(int n, int x, int y, int width, int height) {
    }

    /** Redraws the background layers. Blank layers have nothing to paint. */
    public static void refresh() {
    }

    /** Paints layer n (every layer for -1) shifted by (dx, dy). Blank layers paint nothing. */
    public static void render(Graphics g, int dx, int dy, int n) {
    }

    public static void selectView(int channel) {
        playing = -1;
    }

    /**
     * Starts animation anim from its first frame; loops is the number of passes to play, -1 for
     * ever. A negative anim means none.
     */
    public void setAnimation(int anim, int loops) {
        currentAnim = anim;
        // Restarts even when anim is already the current animation.
        animFrame = 0;
        elapsed = 0;
        this.loops = loops;
        // With no frames the view counts as finished at once, so waits on isDone end.
        finished = framesOfAnimation() == 0;
    }

    /** Marks sound entry index of the named store as loaded. */
    public static void setEntry(String store, int index, boolean unused) {
        // Only the mark is set: store and the flag are not kept. index must be below the
        // createViews count.
        soundLoaded[index] = true;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /** Moves to position aframe of the current animation. */
    public void setFrame(int aframe) {
        // Not checked against the animation's length; a position past the end ends the pass at the
        // next frame step.
        animFrame = aframe;
        elapsed = 0;
    }

    /** Sets the world point shown at the view's top-left for layer n. */
    public static void setOrigin(int n, int worldX, int worldY) {
        int[] record = layer(n);
        record[13] = worldX;
        record[14] = worldY;
    }

    public void setSheet(TileMap sheet) {
        tileMap = sheet;
    }

    public void setSource(TileMap sheet) {
        tileMap = sheet;
    }

    public void setSprite(TileMap sheet) {
        tileMap = sheet;
    }

    public static void setTheme(byte value) {
        theme = value;
    }

    public void setTileMap(TileMap sheet) {
        tileMap = sheet;
    }

    /** Sets the view size and the map size for every layer. */
    public static void setView(int viewW, int viewH, int mapW, int mapH) {
        // Kept for the layers layer() makes later; the loop updates the ones that exist.
        viewWidth = viewW;
        viewHeight = viewH;
        mapWidth = mapW;
        mapHeight = mapH;
        for (int i = 0; i < layout.length; i++) {
            layout[i][5] = mapW;
            layout[i][6] = mapH;
            layout[i][7] = viewW;
            layout[i][8] = viewH;
        }
    }

    public static void setViewEntry(int index, int loops, int length) {
        // Starts entry index on the channel, loops times (0 = until stopped), length ms each. An
        // entry that was never loaded does not start.
        if (soundLoaded[index]) {
            // An entry never loaded leaves the current one playing.
            playing = index;
            playLoops = loops;
            playLength = length;
            // isOpen measures the entry's length from this time.
            playStart = System.currentTimeMillis();
        }
    }

    /** The volume of the sounds: silent here, so nothing keeps it. */
    public static void setViewLimit(int value) {
    }

    /** Sets layer n's viewport {x, y, width, height}; -1 for a size means the whole view. */
    public static void setViewport(int n, int[] rect) {
        int[] record = layer(n);
        // Only four values are copied; rect must hold at least four.
        for (int i = 0; i < 4; i++) {
            record[i] = rect[i];
        }
    }

    public static void stopAll() {
        selectView(0);
        // Unlike stop(), forgets the track, so a later start(-1, n) passes -1 on.
        track = -1;
    }

    /** Releases sprite id of pack from GameState.sprites. */
    public static void unloadSprite(int id, String pack) {
        // A repeat call finds null and does nothing. pack is not used for the lookup.
        if (GameState.sprites[id] != null) {
            GameState.sprites[id].release();
            GameState.sprites[id] = null;
        }
    }

    public static void unloadSprites(String pack, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            unloadSprite(ids[i], pack);
        }
    }

    /** Paints the current frame at (posX, posY), where the view was placed. */
    public void updateFrame() {
        // Uses posX/posY, unlike advance(), which uses x/y.
        paintAt(posX, posY);
    }
    public int animFrame;
    public int currentAnim;
    public static int[][] layout;
    public int posX;
    public int posY;
    public static int[][] spriteTable;
    /** The theme byte kept in the settings record. */
    public static int theme;
    public TileMap tileMap;
    public int x;
    public int y;

    /** Which of the sound entries are loaded (a silent stand-in: nothing is played). */
    public static boolean[] soundLoaded = new boolean[0];

    /** The looping sound (music) last asked for, which SoundPlayer.start(-1, n) resumes, or -1. */
    public static int track = -1;

    /** The entry on the channel, or -1; it counts only while isOpen(0). */
    public static int playing = -1;

    /** Loop count (0 = until stopped), length of one pass in ms and start time of that entry. */
    public static int playLoops;
    public static int playLength;
    public static long playStart;
}
