import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet: frames of a given size and offset, animations made of frames, palettes, frame
 * data sets and a current frame setting. No sprite image data ships and no format is fixed, so
 * every sheet, whatever it is loaded from, is the blank placeholder: 65 frames of 8x8 pixels,
 * one animation per frame (animation i shows frame i), one palette without colours, and no
 * pixels to paint. The numbers are real, so the callers' sizes, bounds, modulos and loops work.
 */
public final class TileMap {

    /** Frames of the placeholder: frame 64 is the highest any caller draws. */
    private static final int FRAMES = 65;

    /** Width and height of a placeholder frame. */
    private static final int SIZE = 8;

    /** Per frame: width, height, and offset of its top-left corner from the draw point. */
    private int[] frameW;
    private int[] frameH;
    private int[] frameX;
    private int[] frameY;

    /** Per animation: the frames it shows, in order. */
    private int[][] animFrames;

    /** Palettes by index (null where none is set). */
    private int[][] palettes;

    /** Frame data sets by index (null where none is set). */
    private int[][] frameSets;

    /** The current frame setting; units set it around a draw and put it back afterwards. */
    private int current;

    /** The layout last given to setLayout. */
    private short[] layout;

    /** Number of palettes. */
    public int count;

    /** Format flags: bit 0x4000 lets updateTiles change single part bytes. None are set. */
    public int flags;

    /** Part bytes of all frames; the parts of frame f start at rowStart[f]. */
    public byte[] rowBytes;
    public int[] rowStart;

    /** Number of palettes, as the map loader counts them. */
    public int layerCount;

    public TileMap() {
        blank();
    }

    /** Makes this sheet the blank placeholder. */
    private void blank() {
        frameW = new int[FRAMES];
        frameH = new int[FRAMES];
        frameX = new int[FRAMES];
        frameY = new int[FRAMES];
        animFrames = new int[FRAMES][];
        for (int i = 0; i < FRAMES; i++) {
            frameW[i] = SIZE;
            frameH[i] = SIZE;
            animFrames[i] = new int[] {i};
        }
        // A blank frame has no parts: every frame's run of part bytes is empty.
        rowStart = new int[FRAMES + 1];
        rowBytes = new byte[0];
        // One palette, so count and layerCount come out as 1.
        palettes = new int[][] {new int[0]};
        frameSets = new int[0][];
        count = layerCount = palettes.length;
        flags = 0;
        current = 0;
    }

    // ---- loading: whatever the source, the sheet is the blank placeholder ----

    public void load(byte[] data, int offset) {
        // Every load resets palettes, frame sets and the current setting; the layout from
        // setLayout is kept.
        blank();
    }

    public void load(Object data, int offset) {
        blank();
    }

    public void loadData(byte[] data, int offset) {
        blank();
    }

    /** Builds the sheet from a loaded image base (GameState.loadImage). */
    public void setImage(Object base, int offset) {
        blank();
    }

    /** Builds the sheet from a base; called as init(GameState.tileBase, 0). */
    public void init(int base, int offset) {
        blank();
    }

    /** Builds the sheet from a base; called as setValue(GameState.defaultTile, 0). */
    public void setValue(int base, int offset) {
        blank();
    }

    /** Frees the palettes and frame data sets. */
    public void release() {
        // Frames and animations stay, so sizes, bounds and frame counts still work after release.
        // Only count and layerCount turn 0.
        palettes = new int[0][];
        frameSets = new int[0][];
        count = layerCount = 0;
    }

    /** Prepares palette p for drawing. A blank sheet has no images to prepare. */
    public void setCell(int palette, int p1, int p2, int p3) {
    }

    /** Prepares palette p for drawing (the map loader's name). Nothing to prepare. */
    public void placeTile(int palette, int p1, int p2, int p3) {
    }

    /** Ends loading. A blank sheet keeps no loading data to drop. */
    public void finish() {
    }

    public void setLayout(short[] layout) {
        // The array is kept, not copied, so later changes by the caller show in getLayout.
        this.layout = layout;
    }

    public short[] getLayout() {
        return layout;
    }

    /** The sheet's view and visibility: drawing needs neither, so nothing keeps them. */
    public void setView(int p0, int p1, int p2, int p3) {
    }

    public void setVisible(boolean visible) {
    }

    public int getLayerCount() {
        return layerCount;
    }

    // ---- the current frame setting, saved and put back around draws ----

    public int currentFrame() {
        return current;
    }

    public void setCurrentFrame(int value) {
        current = value;
    }

    // ---- animations ----

    /** Number of frames in animation anim. */
    public short getFrameCount(int anim) {
        // anim must be 0..64; any other value throws ArrayIndexOutOfBoundsException.
        return (short) animFrames[anim].length;
    }

    /** The frame shown at position i of animation anim. */
    public int tileAt(int anim, int i) {
        return animFrames[anim][i];
    }

    // ---- frame sizes and offsets ----

    public int getWidth(int frame) {
        return frameW[frame];
    }

    public int getHeight(int frame) {
        return frameH[frame];
    }

    public int getX(int frame) {
        return frameX[frame];
    }

    public int getY(int frame) {
        return frameY[frame];
    }

    // ---- bounds: {x1, y1, x2, y2} ----

    /** Bounds of the frame at position aframe of animation anim, drawn at (x, y). */
    public void getFrameBounds(int[] out, int anim, int aframe, int x, int y) {
        // aframe must lie within the animation; on the placeholder that is only 0.
        getBounds(out, animFrames[anim][aframe], x, y);
    }

    /** As above; the flags are 0 at every call. */
    public void getFrameBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        getBounds(out, animFrames[anim][aframe], x, y);
    }

    /** Bounds of frame drawn at (x, y). */
    public void getBounds(int[] out, int frame, int x, int y) {
        // Example: offset 0 and size 8 drawn at (10, 20) give {10, 20, 18, 28}.
        out[0] = x + frameX[frame];
        out[1] = y + frameY[frame];
        out[2] = out[0] + frameW[frame];
        out[3] = out[1] + frameH[frame];
    }

    /** As above; the flag (true for stop and path units) does not change a frame's box. */
    public void getBounds(int[] out, int frame, int x, int y, boolean flag) {
        getBounds(out, frame, x, y);
    }

    // ---- parts of frames ----

    /** Number of parts in frame. */
    public int cellCount(int frame) {
        // Needs rowStart entries for frame and frame + 1; the result is 0 on a blank sheet.
        return rowStart[frame + 1] - rowStart[frame];
    }

    /** Byte value of part i of frame. */
    public int valueAt(int frame, int i) {
        // & 0xFF reads the byte as 0..255, not -128..127. i must be below cellCount(frame).
        return rowBytes[rowStart[frame] + i] & 0xFF;
    }

    /** Sets every part byte to value. */
    public void fill(int value) {
        // With no part bytes nothing changes.
        for (int i = 0; i < rowBytes.length; i++) {
            rowBytes[i] = (byte) value;
        }
    }

    // ---- palettes and frame data sets: any index may be asked for ----

    /** Palette n, or null when the sheet has none with that index. */
    public Object getValues(int n) {
        // A negative or too large n gives null instead of throwing.
        return n >= 0 && n < palettes.length ? palettes[n] : null;
    }

    public void setValues(int n, int[] palette) {
        // Grows to n + 1 and keeps earlier palettes; gaps stay null. Example: 1 palette, then
        // setValues(3, p) gives 4, with 1 and 2 null. A negative n throws.
        if (n >= palettes.length) {
            int[][] grown = new int[n + 1][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            // count and layerCount follow the length, not how many palettes are set.
            count = layerCount = palettes.length;
        }
        palettes[n] = palette;
    }

    /** Frame data set n, or null when the sheet has none with that index. */
    public Object getFrameData(int n) {
        return n >= 0 && n < frameSets.length ? frameSets[n] : null;
    }

    public void setFrames(int n, int[] data) {
        // Grows like setValues, gaps null, but no count is kept for frame sets.
        if (n >= frameSets.length) {
            int[][] grown = new int[n + 1][];
            System.arraycopy(frameSets, 0, grown, 0, frameSets.length);
            frameSets = grown;
        }
        frameSets[n] = data;
    }

    // ---- drawing: a blank frame has no pixels, so nothing is painted ----

    /** Paints frame at (x, y). */
    public void draw(Graphics g, int frame, int x, int y, int flags, int p5, int p6) {
    }

    /** Paints frame at (x, y). */
    public void drawSprite(Graphics g, int frame, int x, int y, int flags, int p5, int p6) {
    }

    /** Paints frame at (x, y); units call it with GameState.spriteSheetId first. */
    public void drawSprite(int target, int frame, int x, int y, int flags, int p5, int p6) {
    }

    /** Paints frame at (x, y). */
    public void paint(Graphics g, int frame, int x, int y, int flags, int p5, int p6) {
    }

    /** Paints frame at (x, y). */
    public void paintSprite(Graphics g, short frame, int x, int y, int flags, int p5, int p6) {
    }

    /**
     * Paints a frame of an animation. drawCellSprite calls it as (g, anim, aframe, x, y, 0, 0);
     * BitReader calls it as (g, frame, x, y, 0, 0, 0).
     */
    public void drawFrame(Graphics g, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    /** Paints position aframe of animation anim at (x, y). */
    public void paintFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int p6) {
    }

    /** Paints frame into an ARGB buffer at (x, y). */
    public void draw(int[] buffer, int frame, int x, int y, boolean flag) {
    }
}
