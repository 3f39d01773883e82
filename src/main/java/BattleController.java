public final class BattleController {

    public static void addToBucket(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static boolean allSlotsPresent() {
        throw new IllegalStateException("unwritten");
    }

    public static void applyBasicStyle(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void applyFlatStyle(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void applyFrameStyle(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void applyLayeredStyle(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void attach(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void attachArmor(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void attachBase(TileMap p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void attachMainHand(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void attachOffHand(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void attachTwoHanded(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void clearPanel(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static boolean containsSlot(int p0) {
        throw new IllegalStateException("unwritten");
    }

    /** One frame of the press timer passes. */
    public static void decrementTimer() {
        if (GameState.idleTimer > 0) {
            GameState.idleTimer--;
        }
    }

    public static void dispatchSlotAction(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawAltSlot(TileMap p0, short p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawCell(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawColorSlot(TileMap p0, short p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawHighlight(TileMap p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawHighlight(TileMap p0, int[] p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawSlotC(TileMap p0, short p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawSlotD(TileMap p0, int[] p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void drawSlotE(TileMap p0, short p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    /**
     * A confirmed press starts the timer: the pressed button shows for PRESS_FRAMES frames, then
     * TileGameEngine.isIdle() lets the press take effect.
     */
    public static void enableTimer() {
        GameState.idleEnabled = true;
        GameState.idleTimer = PRESS_FRAMES;
    }

    /** Frames a pressed button shows before its action runs. */
    static final int PRESS_FRAMES = 2;

    public static void endBattle() {
        throw new IllegalStateException("unwritten");
    }

    public static int getSlotImage() {
        throw new IllegalStateException("unwritten");
    }

    public static boolean hasBadge(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void initTileMap(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static boolean isAnimating() {
        throw new IllegalStateException("unwritten");
    }

    public static boolean isBlocked(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static boolean isSpecial(int p0) {
        throw new IllegalStateException("unwritten");
    }

    /** Whether a press is running (enableTimer until resetState). */
    public static boolean isTimerActive() {
        return GameState.idleEnabled;
    }

    public static void markColumns(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void prepareCell(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void refreshPanelThree() {
        throw new IllegalStateException("unwritten");
    }

    public static void refreshPanelThreeSlots() {
        throw new IllegalStateException("unwritten");
    }

    /**
     * Gives a people sheet its own copy of its first frame data set, so dressing one unit
     * (BitReader.applyTraits) leaves the sheet it was cut from alone.
     */
    public static void register(TileMap map) {
        int[] data = (int[]) map.getFrameData(0);
        if (data != null) {
            int[] copy = new int[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            map.setFrames(0, copy);
        }
    }

    public static void registerSprite(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    /** Ends the press timer once its action runs. */
    public static void resetSelection() {
        GameState.idleEnabled = false;
    }

    /** The press has taken effect: the timer stops. */
    public static void resetState() {
        GameState.idleEnabled = false;
        GameState.idleTimer = 0;
    }

    public static void resetView() {
        throw new IllegalStateException("unwritten");
    }

    public static int rollCount() {
        throw new IllegalStateException("unwritten");
    }

    public static void setAccessory(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void setBottom(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void setOutfit(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void setTileValue(TileMap p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void setTop(TileMap p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    public static void showSlot(short p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void showSlotDetail(short p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }
}
