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


    /** Dresses the sheet with item as its armor piece (trait 8). */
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

    /** Counts the press timer down by a frame. */
    public static void decrementTimer() {
        if (GameState.idleTimer > 0) {
            GameState.idleTimer--;
        }
    }

    public static void dispatchSlotAction(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }


    public static void drawCell(int p0, int p1) {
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


    /*
     * The press timer. A screen with its own keys starts it when a choice is confirmed, so the
     * pressed button shows for a few frames; the choice runs once TileGameEngine.isIdle reports
     * the time is over, and resetState ends it. TileGameEngine's own presses wait 2 frames.
     */

    /** Starts the press timer. */
    public static void enableTimer() {
        GameState.idleTimer = 2;
        GameState.idleEnabled = true;
    }

    public static void endBattle() {
        throw new IllegalStateException("unwritten");
    }

    public static int getSlotImage() {
        throw new IllegalStateException("unwritten");
    }

    public static boolean hasBadge(int p0) {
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

    /*
     * Dressing. A unit sheet is a copy of a body sheet (sprite 28 or 70) whose parts are swapped
     * for the parts of the items the unit wears. No sprite images ship: every sheet is the blank
     * placeholder, which has no parts, so these calls have nothing to swap on it.
     */

    /** Makes a new unit sheet ready to be dressed. */
    public static void register(TileMap sheet) {
    }



    /** Ends the press timer. */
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
}
