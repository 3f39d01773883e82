import javax.microedition.lcdui.Graphics;

public final class SpriteView {

    public SpriteView() {
    }

    public SpriteView(TileMap p0) {
    }


    public void advance() {
        throw new IllegalStateException("unwritten");
    }

    public void advance(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void advanceTime(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void bind(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void clear(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void createViews(int count) {
        soundLoaded = new boolean[count];
    }

    public static int currentTrack() {
        throw new IllegalStateException("unwritten");
    }

    public static void destroySprite(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawFrame(TileMap p0, int p1, int p2, int p3, int p4) {
        throw new IllegalStateException("unwritten");
    }

    public static int getHeight() {
        throw new IllegalStateException("unwritten");
    }

    public static int getViewIndex() {
        throw new IllegalStateException("unwritten");
    }

    public boolean isDone() {
        throw new IllegalStateException("unwritten");
    }

    public static boolean isEntryOk(int index) {
        return soundLoaded[index];
    }

    public boolean isFinished() {
        throw new IllegalStateException("unwritten");
    }

    public static boolean isOpen(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void loadSprite(int p0, String p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void loadSprites(String p0, int[] p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void placeSprite(int p0, Object p1, Object p2, Object p3, TileMap p4, int p5, int p6, int p7, int p8) {
        throw new IllegalStateException("unwritten");
    }

    public void playFrame(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void playTrack(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void redraw(int p0, int p1, int p2, int p3, int p4) {
        throw new IllegalStateException("unwritten");
    }

    public static void refresh() {
        throw new IllegalStateException("unwritten");
    }

    public static void render(Graphics p0, int p1, int p2, int p3) {
        throw new IllegalStateException("unwritten");
    }

    public static void selectView(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setAnimation(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    /** Marks sound entry index of the named store as loaded. */
    public static void setEntry(String store, int index, boolean unused) {
        soundLoaded[index] = true;
    }

    public void setFacing(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setFrame(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setFrame(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void setMode(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setOffset(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void setOrigin(int p0, int p1, int p2) {
        throw new IllegalStateException("unwritten");
    }

    public void setSheet(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setSource(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setSprite(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void setTheme(byte value) {
        theme = value;
    }

    public void setTileMap(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setValue(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void setView(int p0, int p1, int p2, int p3) {
        throw new IllegalStateException("unwritten");
    }

    public static void setViewEntry(int p0, int p1, int p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void setViewLimit(int value) {
        volume = value;
    }

    public static void setViewport(int p0, int[] p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void stopAll() {
        throw new IllegalStateException("unwritten");
    }

    public static void unloadSprite(int p0, String p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void unloadSprites(String p0, int[] p1) {
        throw new IllegalStateException("unwritten");
    }

    public void updateFrame() {
        throw new IllegalStateException("unwritten");
    }
    public int anchorIndex;
    public int frameIndex;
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

    /** The volume the sounds are set to, 0..100. */
    public static int volume;
}
