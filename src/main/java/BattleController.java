/**
 * Unit sheets and their dressing, the press timer of the screens that read their own keys, and
 * the closet of clothes the hero owns with the search spots' queues that fill it.
 * A unit sheet is a copy of a body sheet (sprite 28 or 70) whose parts are swapped for the parts
 * of what the unit wears. No sprite images ship: every sheet is the blank placeholder, which has
 * no parts, so the dressing calls have nothing to swap on it.
 */
public final class BattleController {

    /**
     * A bought type goes into the closet's first free entry (GameState.closet, type ids in the
     * order bought). A type the closet holds is not added again: a full set's reward
     * (allSlotsPresent) comes with every later purchase.
     */
    public static void addToBucket(int type) {
        // A held type returns before counting, so the closet never holds a type twice.
        if (containsSlot(type)) {
            return;
        }
        int count = closetCount();
        // A full closet (10 entries from initSearch) drops the type without notice.
        if (count < GameState.closet.length) {
            GameState.closet[count] = type;
        }
    }

    /** Whether the closet holds every kind of the set (GameState.kindIds; reward: bucketSlot). */
    public static boolean allSlotsPresent() {
        // This compares for equality, so a count above kindIds.length reads as not complete.
        return BitReader.countBadges() == GameState.kindIds.length;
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

    /**
     * Whether the closet holds type: a type found at a search spot that the hero owns is offered
     * for nothing (ItemStore.handleKeys gives it the placeholder choice -1).
     */
    public static boolean containsSlot(int type) {
        // Free entries are -1, so a type of -1 matches whenever any entry is free.
        for (int i = GameState.closet.length - 1; i >= 0; i--) {
            if (GameState.closet[i] == type) {
                return true;
            }
        }
        return false;
    }

    /** One frame of the press timer passes. */
    public static void decrementTimer() {
        // The timer stops at 0 and never goes negative.
        if (GameState.idleTimer > 0) {
            GameState.idleTimer--;
        }
    }

    /** The hero tries a found type on: sheet (a GameState.sprites id) wears it, facing front. */
    public static void tryOn(int sheet, int type) {
        showSlotDetail((short) sheet, type, true);
    }

    /** Gives the sheet the colouring value (the hero's chosen tint). */
    public static void applyTint(TileMap sheet, int value) {
    }

    /** Gives the sheet the colouring of a set of values. */
    public static void applyTint(TileMap sheet, int[] values) {
    }

    /** Dresses the sheet with a whole set of traits (the hero's look). */
    public static void dressWithTraits(TileMap sheet, int[] traits, boolean facing) {
    }

    /**
     * A confirmed press starts the timer: the pressed button shows for PRESS_FRAMES frames, then
     * TileGameEngine.isIdle() lets the press take effect.
     */
    public static void enableTimer() {
        GameState.idleEnabled = true;
        // With PRESS_FRAMES 2 the timer reaches 0 after two decrementTimer calls.
        GameState.idleTimer = PRESS_FRAMES;
    }

    /**
     * A game starts with an empty closet and empty search queues, no find of theirs kept
     * (savedUids, savedTypes): one queue a search spot, 12 entries, free entries -1
     * (BitReader.initArrays). ItemStore (slotState...), GameStateIO (statusA...), BitReader
     * (unitModes...) and the object panels of location 16's HUD (GameLoop.drawScene: objectKind,
     * the entry's state 4/5/6; percents, its search bar; objectIndex, its type, a typeTable row,
     * which is objectData; spriteArray, its sheet) each name the queue's rows; the names share the
     * arrays. A spot's search
     * points, what each category of point holds and the set of clothes come from the tables
     * searchSpots, searchItems and searchSet.
     */
    public static void initSearch() {
        // Ten entries, all free; closetCount and addToBucket rely on -1 marking a free entry.
        GameState.closet = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        GameState.savedTypes = new int[4][12];
        GameState.savedUids = new int[4][12];
        GameState.unitModes = new int[4][];
        GameState.unitLinks = new int[4][];
        GameState.unitTargets = new int[4][];
        GameState.unitSlots = new int[4][];
        GameState.unitFlags = new int[4][];
        GameState.unitKinds = new int[4][];
        BitReader.initArrays();
        // Each chained name is the same array object, not a copy: a row written through slotState
        // is the row objectKind and statusA read. The aliases are taken after
        // BitReader.initArrays, so they all point to the outer arrays as that call leaves them.
        GameState.objectKind = GameState.slotState = GameState.statusA = GameState.unitModes;
        GameState.slotPhase = GameState.statusB = GameState.unitLinks;
        GameState.slotTarget = GameState.statusC = GameState.unitTargets;
        GameState.percents = GameState.slotTimer = GameState.statusD = GameState.unitSlots;
        GameState.slotStyle = GameState.rowGrid = GameState.unitFlags;
        GameState.objectIndex = GameState.slotType = GameState.valueGrid = GameState.unitKinds;
        // GameState.handles is not created here; these three names take whatever array it holds at
        // this point.
        GameState.spriteArray = GameState.slotHandles = GameState.spriteList = GameState.handles;
        // One int[4] serves all four count names; a count changed through any of them is changed
        // for all.
        GameState.objectCounts = GameState.slotCounts = GameState.counts = GameState.unitCount = new int[4];
        GameState.reserveCount = new int[4];
        GameState.timestamps = new long[4];
        GameState.backups = new PlayerUnit[4][12];
        // slotKinds and queueIds are the table itself. It needs 4 rows of at least 12 values for
        // the loop below; a negative value is an empty point.
        GameState.slotKinds = GameState.queueIds = GameState.readIntTable("searchSpots");
        GameState.slotDone = GameState.busyFlags = new boolean[4][12];
        GameState.doneCount = new int[4];
        GameState.requiredCount = new int[4];
        for (int spot = 0; spot < 4; spot++) {
            for (int i = 0; i < 12; i++) {
                if (GameState.slotKinds[spot][i] >= 0) {
                    // A spot's required count is its non-negative points among the first 12.
                    // Example: {3, 5, -1, ...} gives 2 when the rest are negative.
                    GameState.requiredCount[spot]++;
                }
            }
        }
        GameState.searchItems = GameState.readIntTable("searchItems");
        GameState.indexes = new int[GameState.searchItems.length];
        for (int category = 0; category < GameState.indexes.length; category++) {
            // Each category's count is its row length: a row of 6 items gives 6.
            GameState.indexes[category] = GameState.searchItems[category].length;
        }
        int[][] set = GameState.readIntTable("searchSet");
        // The set table needs two rows: row 0 the kind ids and row 1's first value the reward.
        GameState.kindIds = set[0];
        GameState.bucketSlot = set[1][0];
    }

    /** Frames a pressed button shows before its action runs. */
    static final int PRESS_FRAMES = 2;

    /** The mission list or its popup has closed; the pages keep their page (ItemStore.setPage). */
    public static void onMissionListClosed() {
    }

    /** Whether a press is running (enableTimer until resetState). */
    public static boolean isTimerActive() {
        return GameState.idleEnabled;
    }

    /** Clips the drawing to the box of layout element (group, id), whose icon is drawn next. */
    public static void clipToElement(int group, int id) {
        int[] box = new int[4];
        MapHelper.getTileBounds(box, group, id);
        // The box is left, top, right, bottom. Example: {10, 20, 50, 40} clips at (10, 20), 40
        // wide and 20 high.
        GameState.setClip(GameState.graphics, box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    /** A try-on is over: the hero's sheet (sprite 28) wears the hero's own look again. */
    public static void restoreHeroLook() {
        // Clearing first leaves nothing of the tried-on type. The tint goes on after the outfit.
        clearPanel(GameState.sprites[28]);
        dressWithTraits(GameState.sprites[28], GameState.heroOutfit, true);
        applyTint(GameState.sprites[28], GameState.heroTint);
    }

    /**
     * Gives a people sheet its own copy of its first frame data set, so dressing one unit
     * (BitReader.applyTraits) leaves the sheet it was cut from alone.
     */
    public static void register(TileMap map) {
        // Frame data set 0 must be an int[]. A sheet without one (null) keeps its data shared.
        int[] data = (int[]) map.getFrameData(0);
        if (data != null) {
            int[] copy = new int[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            map.setFrames(0, copy);
        }
    }

    /** Ends the press timer once its action runs. */
    public static void endPress() {
        // Unlike resetState, this leaves idleTimer as it is.
        GameState.idleEnabled = false;
    }

    /** The press has taken effect: the timer stops. */
    public static void resetState() {
        GameState.idleEnabled = false;
        GameState.idleTimer = 0;
    }

    /** How many types the closet holds (the baseline of an "Expand closet" mission). */
    public static int closetCount() {
        int count = 0;
        // Counting stops at the first negative entry, so entries must fill from 0 with no gap.
        // addToBucket keeps that order.
        while (count < GameState.closet.length && GameState.closet[count] >= 0) {
            count++;
        }
        return count;
    }

    /** A page's sheet (a GameState.sprites id) takes the colour value. */
    public static void showSlot(short sheet, int value) {
        applyTint(GameState.sprites[sheet], value);
    }

    /** A page's sheet (a GameState.sprites id) wears type, by its style (typeTable[type][4]). */
    public static void showSlotDetail(short sheet, int type, boolean facing) {
        TileMap map = GameState.sprites[sheet];
        // typeTable rows need at least 5 values. Style 4, or any value above 5, dresses nothing.
        switch (GameState.typeTable[type][4]) {
            case 0:
                applyBasicStyle(map, type, facing);
                break;
            case 1:
                applyFrameStyle(map, type, facing);
                break;
            case 2:
            case 5:
                applyFlatStyle(map, type, facing);
                break;
            case 3:
                applyLayeredStyle(map, type, facing);
                break;
            default:
                break;
        }
    }

}
