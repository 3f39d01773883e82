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

    public static void decrementTimer() {
        throw new IllegalStateException("unwritten");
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

    public static void enableTimer() {
        throw new IllegalStateException("unwritten");
    }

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

    public static void initTileMap(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static boolean isActive() {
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

    public static boolean isTimerActive() {
        throw new IllegalStateException("unwritten");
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

    public static void register(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void registerSprite(TileMap p0) {
        throw new IllegalStateException("unwritten");
    }

    public static void resetSelection() {
        throw new IllegalStateException("unwritten");
    }

    public static void resetState() {
        throw new IllegalStateException("unwritten");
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
