/**
 * Unit sheets and their dressing, and the press timer of the screens that read their own keys.
 * A unit sheet is a copy of a body sheet (sprite 28 or 70) whose parts are swapped for the parts
 * of what the unit wears. No sprite images ship: every sheet is the blank placeholder, which has
 * no parts, so the dressing calls have nothing to swap on it.
 */
public final class BattleController {

    public static void addToBucket(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public static boolean allSlotsPresent() {
        throw new IllegalStateException("unwritten");
    }

    /** Dresses the sheet with type (a typeTable row) of style 0. */
    public static void applyBasicStyle(TileMap sheet, int type, boolean facing) {
    }

    /** Dresses the sheet with type (a typeTable row) of style 2 or 5. */
    public static void applyFlatStyle(TileMap sheet, int type, boolean facing) {
    }

    /** Dresses the sheet with type (a typeTable row) of style 1. */
    public static void applyFrameStyle(TileMap sheet, int type, boolean facing) {
    }

    /** Dresses the sheet with type (a typeTable row) of style 3. */
    public static void applyLayeredStyle(TileMap sheet, int type, boolean facing) {
    }

    /** Dresses the sheet with item (a unitTable row) as its armor piece (trait 8). */
    public static void attachArmor(TileMap sheet, int item, boolean facing) {
    }

    /** Gives the sheet the body of item (trait 9). */
    public static void attachBase(TileMap sheet, int item) {
    }

    /** Dresses the sheet with item as its main-hand piece (trait 3). */
    public static void attachMainHand(TileMap sheet, int item, boolean facing) {
    }

    /** Dresses the sheet with item as its off-hand piece (trait 4). */
    public static void attachOffHand(TileMap sheet, int item, boolean facing) {
    }

    /** Dresses the sheet with item as its two-handed piece (trait 5). */
    public static void attachTwoHanded(TileMap sheet, int item, boolean facing) {
    }

    /** Takes everything a sheet wears off before it is dressed again. */
    public static void clearPanel(TileMap sheet) {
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

    /** Gives the sheet the colouring value (the hero's chosen tint). */
    public static void drawHighlight(TileMap sheet, int value) {
    }

    /** Gives the sheet the colouring of a set of values. */
    public static void drawHighlight(TileMap sheet, int[] values) {
    }

    /** Dresses the sheet with a whole set of traits (the hero's look). */
    public static void drawSlotD(TileMap sheet, int[] traits, boolean facing) {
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

    /** The mission list or its popup has closed: the pages no longer show it (prepareScreen(21, 4)). */
    public static void endBattle() {
        GameState.subSubState = 0;
    }

    public static int getSlotImage() {
        throw new IllegalStateException("unwritten");
    }

    public static boolean hasBadge(int p0) {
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

    public static void showSlot(short p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void showSlotDetail(short p0, int p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }

    /** The same as BattleController.register. */
    public static void initTileMap(TileMap p0) {
        register(p0);
    }

    /** The same as BattleController.isTimerActive. */
    public static boolean isActive() {
        return isTimerActive();
    }

    /** The same as BattleController.register. */
    public static void attach(TileMap p0) {
        register(p0);
    }

    /** The same as BattleController.register. */
    public static void markColumns(TileMap p0) {
        register(p0);
    }

    /** The same as BattleController.isTimerActive. */
    public static boolean isAnimating() {
        return isTimerActive();
    }

    /** The same as GameState.drawItem. */
    public static void drawCell(int p0, int p1) {
        GameState.drawItem(p0, p1);
    }

    /** The same as BattleController.applyBasicStyle. */
    public static void drawColorSlot(TileMap p0, short p1, boolean p2) {
        applyBasicStyle(p0, p1, p2);
    }

    /** The same as BattleController.applyFrameStyle. */
    public static void drawSlotC(TileMap p0, short p1, boolean p2) {
        applyFrameStyle(p0, p1, p2);
    }

    /** The same as BattleController.applyFlatStyle. */
    public static void drawSlotE(TileMap p0, short p1, boolean p2) {
        applyFlatStyle(p0, p1, p2);
    }

    /** The same as BattleController.applyLayeredStyle. */
    public static void drawAltSlot(TileMap p0, short p1, boolean p2) {
        applyLayeredStyle(p0, p1, p2);
    }

    /** The same as BattleController.register. */
    public static void registerSprite(TileMap p0) {
        register(p0);
    }
}
