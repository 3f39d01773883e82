import javax.microedition.lcdui.Display;
public final class GameEngine {

    public GameEngine(GloftFAIM p0, Display p1) {
    }

    public static void buildLayout() {
        throw new IllegalStateException("unwritten");
    }

    public static void clearState() {
        throw new IllegalStateException("unwritten");
    }

    public static void ensureLoaded(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static int getFrameIndex(short p0) {
        throw new IllegalStateException("unwritten");
    }

    public void init() {
        throw new IllegalStateException("unwritten");
    }

    public static void loadChunk(String p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void loadResource(String p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void pause() {
        throw new IllegalStateException("unwritten");
    }

    public static byte[] readBytes(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static Object readObject(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void resume() {
        throw new IllegalStateException("unwritten");
    }
    public static TileMap activeMap;
    public static int boundHeight;
    public static int boundLeft;
    public static int boundTop;
    public static int boundWidth;
    public static int cameraX;
    public static int cameraY;
    public static int exitCode;
    public static int focusLayer;
    public static boolean inMenu;
    public static short[][][] layers;
    public static TileMap loadedMap;
    public static int pendingArg;
    public static boolean pendingFlag;
    public static int pendingState;
    public static short[][][] savedLayers;
    public static int scrollFromX;
    public static int scrollFromY;
    public static boolean scrolling;
    public static int[] scrollLimits;
    public static int scrollStep;
    public static int scrollSteps;
    public static int scrollToX;
    public static int scrollToY;
    public static int selCol;
    public static boolean selectionChanged;
    public static int selLayer;
    public static int selRow;
    public static int state;
    public static boolean stateChanged;
    public static int tileLimit;
    public static TileMap tileMap;
    public static int viewHeight;
    public static int viewWidth;
}
