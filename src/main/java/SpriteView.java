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
        return track;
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
        return isOpen(0) ? playing : -1;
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

    public static boolean isOpen(int channel) {
        // A single channel: 0. Loop count 0 repeats until stopped; otherwise the entry ends after
        // its length times its loop count.
        return playing >= 0
                && (playLoops == 0 || System.currentTimeMillis() - playStart < (long) playLength * playLoops);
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

    public static void playTrack(int channel) {
        // GameMenu's name for stopping the channel (it silences the sound before a link opens and
        // when an option is switched off), the same as selectView.
        selectView(channel);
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

    public static void selectView(int channel) {
        playing = -1;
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

    public static void setMode(int id) {
        // BitReader's name for GameState.playMusic: it restores the music of locations 14..17.
        GameState.playMusic(id);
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

    public static void setViewEntry(int index, int loops, int length) {
        // Starts entry index on the channel, loops times (0 = until stopped), length ms each. An
        // entry that was never loaded does not start.
        if (soundLoaded[index]) {
            playing = index;
            playLoops = loops;
            playLength = length;
            playStart = System.currentTimeMillis();
        }
    }

    public static void setViewLimit(int value) {
        volume = value;
    }

    public static void setViewport(int p0, int[] p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void stopAll() {
        selectView(0);
        track = -1;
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

    /** The looping sound (music) last asked for, which SoundPlayer.start(-1, n) resumes, or -1. */
    public static int track = -1;

    /** The entry on the channel, or -1; it counts only while isOpen(0). */
    public static int playing = -1;

    /** Loop count (0 = until stopped), length of one pass in ms and start time of that entry. */
    public static int playLoops;
    public static int playLength;
    public static long playStart;

    /** The volume the sounds are set to, 0..100. */
    public static int volume;
}
