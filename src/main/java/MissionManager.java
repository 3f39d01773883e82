/**
 * Keeps the mission tables and the two mission screens in step, with all state held in GameState
 * static fields. initMissionArrays must run first: it sizes the per-entry arrays from missionData,
 * leaving out its last row, and sums progress per group, which loadSaveData and buildUniqueIndex
 * then rely on. enterState builds either a single-mission detail view (state 0) or a list of one
 * row per group (state 1) into the shared cell tables. updateTick then animates those cells or
 * sends a confirmed selection to onMenuAction, and drawSlots renders them each frame. The active
 * mission list (activeIds and activeFlags, counted by activeCount) is changed by addMission,
 * acceptMission and removeMission, and experience and levels are kept by gainExperience and
 * resetProgress.
 */
public final class MissionManager {

/**
 * Called at the end of acceptMission; restores cells (7, r) for rows 191 through 194 with argument
 * 7, then puts baseRow 26 below rowBase.
 */
private static void initSlotRows() {
    for(int r = 191; r <= 194; r++) MapHelper.restoreCell(7, r, 7);
    GameState.baseRow = GameState.rowBase + 26;
}

// One pass over GameState.missionData[] building the slot→mission index map.
// Slots with identical group IDs are deduplicated (sub-entries hidden).
private static void buildUniqueIndex() {
    int slot = 0;
    short lastId = -1;
    for (int i = 0; i < GameState.progress.length; i++) {
        short id = GameState.missionData[i][3];
        // A slot opens only when the group id differs from the last recorded one, so after an
        // entry is recorded the rest of its group is skipped.
        if (id != lastId) {
            // A completed entry that is not the final one gives up the slot unless the next entry
            // starts another group. Skipped entries leave lastId alone, so the slot goes to the
            // first incomplete entry of the group. Example: group entries 4, 5, 6 with only 4
            // complete record 5; with all three complete, 4 and 5 are passed over and 6 is
            // recorded.
            if (GameState.isComplete[i] && i + 1 != GameState.progress.length)  {
                if (i + 1 < GameState.progress.length && id != GameState.missionData[i + 1][3]) {
                    lastId = id;
                    GameState.slotIndex[slot++] = i;
                }
            } else {
                // Incomplete entries, and the final entry whatever its state, claim the slot at
                // once.
                lastId = id;
                GameState.slotIndex[slot++] = i;
            }
        }
    }
}

    public static void activateMission(int index) {
        // Any index outside 0..missionCount-1, such as -1, applies the call to every mission.
        if (index < 0 || index >= GameState.missionCount) {
            // Out of range: apply to every mission
            for (int i = 0; i < GameState.missionCount; i++) {
                activateMission(i);
            }
            return;
        }
        // Only missions still in state 0 are marked dirty; any other state is left unchanged.
        if (GameState.missionState[index] == 0) {
            GameState.dirtyMissions[index] = true;
        }
    }

    /**
     * Needs initMissionArrays first, because it adds onto groupProgress and totalProgress and
     * indexes groups by id minus groupIds[0].
     */
    public static void loadSaveData() {
        for (int i = 0; i < GameState.isComplete.length; i++) {
            // Completion flags are one byte each from offset 1132, and only the byte value 1
            // counts as complete.
            GameState.isComplete[i] = GameState.getByte(GameState.saveBuffer, 1132 + i) == 1;
        }
        for (int i = 0; i < GameState.progress.length; i++) {
            // Current progress is read as 16-bit values, two bytes per entry from 1180; entry 3,
            // for example, reads bytes 1186 and 1187.
            GameState.progress[i][0] = TileGameEngine.readShort(GameState.saveBuffer, 1180 + (i << 1));
            short group = GameState.missionData[i][3];
            GameState.groupProgress[group - GameState.groupIds[0]][0] += GameState.progress[i][0];
            GameState.totalProgress += GameState.progress[i][0];
        }
        // The 100 tier bytes take offsets 1032 to 1131, ending just before the completion flags at
        // 1132.
        for (int i = 0; i < 100; i++) {
            GameState.tierValues[i] = GameState.getByte(GameState.saveBuffer, 1032 + i);
        }
    }

// ── Mission state queries ─────────────────────────────────────────────────────

 // Returns the runtime index of missionId in the activeIds array, or -1.
    public static int indexOfActive(int missionId) {
        // Linear scan of the first activeCount entries; the first match wins.
        for (int i = 0; i < GameState.activeCount; i++) {
            if (GameState.activeIds[i] == missionId) return i;
        }
        return -1;
    }

    public static boolean isMissionDone(int index) {
        // State 5 is the done state; an out-of-range index gives false instead of throwing.
        return index >= 0 && index < GameState.missionCount && GameState.missionState[index] == 5;
    }

    /**
     * Searches only the first cellCount entries of slotCells and returns the first whose x and y
     * both match, or -1.
     */
    private static int findGridIndex(int x, int y) {
        int best = -1;

        for (int i = 0; i < GameState.cellCount; i++) {
            if (GameState.slotCells[i][0] == x && GameState.slotCells[i][1] == y) {
                best = i;
                break;
            }
        }
        return best;
    }

    public static int levelCap(int level) {
        // Gives level + 18 up to level 51 and 70 from level 52. Example: level 1 gives 19, 51
        // gives 69 (50 is not above 50), and 52 gives 70.
        return (level - 1 > 50) ? 70 : level + 19 - 1;
    }

    public static String actionName(int action) {
        // Codes outside -1..9 keep their decimal text, so 12 returns "12".
        String name = action + "";
        switch (action) {
            case -1:
                name = "NONE ERROR";
                break;
            case 0:
                name = "Battle";
                break;
            case 1:
                name = "Flirt";
                break;
            case 2:
                name = "Search";
                break;
            case 3:
                name = "Buy";
                break;
            case 4:
                name = "Search All";
                break;
            case 5:
                name = "Go Party";
                break;
            case 6:
                name = "Finsh Party";
                break;
            case 7:
                name = "Work";
                break;
            case 8:
                name = "Expand Cloest";
                break;
            case 9:
                name = "Customization";
        }
        return name;
    }

    public static int computeTierCount()  {
        // One tier plus one for each multiple of 5 up to the level: level 4 gives 1, 5 gives 2 and
        // 14 gives 3. Levels below 5, including 0, give 1.
        int count = 1;
        for (int i = 5; i <= GameState.level; i += 5)   count++;
        return count;
    }

    // Builds the list of mission rows for display (unique groups only)
    private static void buildRowDisplay() {
        if (GameState.missionData == null) return;

        int rowIdx = 0;
        // Row fields are found from this anchor: field f of list row r sits at baseIdx + f + r *
        // rowStride, with colHeader, colNote and colValue as f.
        int baseIdx = findGridIndex(GameState.viewRow, GameState.viewCol);

        for (int s = 0; s < GameState.slotIndex.length; s++) {
            if (rowIdx >= GameState.visibleRows) break;
            int missionIdx = GameState.slotIndex[s];
            // Integer percentage of current over target. A target of 0 (complete from the start,
            // initMissionArrays) is 100.
            int pct = GameState.progress[missionIdx][1] > 0 ? GameState.progress[missionIdx][0] * 100 / GameState.progress[missionIdx][1] : 100;
            // Example: 150 of 200 gives 75, while 300 of 200 gives 150 and is clamped to 100.
            if (GameState.isComplete[missionIdx] || pct > 100) pct = 100;

            int pos = baseIdx + GameState.colHeader + rowIdx * GameState.rowStride;
            // Header text is string 5121 plus field 0. The note text is further offset by field 1
            // plus 2, and its {0} becomes the target (field 2) with thousands separators.
            GameState.rowLabels[pos] = GameState.getString(5121 + GameState.missionData[missionIdx][0]);
            pos = baseIdx + GameState.colNote + rowIdx * GameState.rowStride;
            GameState.rowLabels[pos] = GameState.getString(5121 + GameState.missionData[missionIdx][0]
                    + GameState.missionData[missionIdx][1] + 2);
            GameState.rowLabels[pos] = GameState.replaceText(GameState.rowLabels[pos], "{0}", RandomSource.formatWithCommas(GameState.missionData[missionIdx][2]));
            pos = baseIdx + GameState.colValue + rowIdx * GameState.rowStride;
            GameState.rowPercent[pos] = pct;
            // slotRows holds two values per list row. The first ends as the field-4 value of the
            // last consecutive entry in the same group, because the sibling loop overwrites it for
            // each following group entry.
            GameState.slotRows[rowIdx << 1] = GameState.slotMissionExp[missionIdx];

            for (int sibling = missionIdx + 1;
                    sibling < GameState.progress.length && GameState.missionData[sibling][3] == GameState.missionData[missionIdx][3];
                    sibling++) {
                GameState.slotRows[rowIdx << 1] = GameState.slotMissionExp[sibling];
            }

            // The second value is this entry's own value once its target is reached, otherwise the
            // previous entry's value when that is in the same group, and otherwise stays 0 from
            // the allocation in enterState. drawSlots reads each pair for the pip rows 11 to 14.
            if (pct >= 100) {
                GameState.slotRows[(rowIdx << 1) + 1] = GameState.slotMissionExp[missionIdx];
            } else if (GameState.progress[missionIdx][0] >= GameState.progress[missionIdx][1]) {
                GameState.slotRows[(rowIdx << 1) + 1] = GameState.slotMissionExp[missionIdx];
            } else if (missionIdx > 0 && GameState.missionData[missionIdx][3] == GameState.missionData[missionIdx - 1][3]) {
                GameState.slotRows[(rowIdx << 1) + 1] = GameState.slotMissionExp[missionIdx - 1];
            }

            rowIdx++;
        }
    }

    public static void refreshMissionIcons() {
        // Active mission i drives cell (6, 44 + i), fields 7 and 9, from column 2 of its mission
        // definition; addMission calls this after each insert.
        for (int i = 0; i < GameState.activeCount; i++) {
            MapHelper.setCell(6, i + 44, 7, GameState.missionDefs[GameState.activeIds[i]][2]);
            MapHelper.setCell(6, i + 44, 9, GameState.missionDefs[GameState.activeIds[i]][2]);
        }
    }

    public static void triggerPurchaseMissions(int itemId) {
        int index;
        short stat1 = 0, stat2 = 0, stat3 = 0;
        // An item without a type row fires the triggers with all three stats at 0; otherwise
        // columns 6 to 8 of its type row are used.
        if ((index = ItemStore.findTypeIndex(itemId)) >= 0) {
            stat1 = GameState.typeTable[index][6];
            stat2 = GameState.typeTable[index][7];
            stat3 = GameState.typeTable[index][8];
        }
        // Fires triggers for action codes 3 and 8, which actionName labels "Buy" and "Expand
        // Cloest".
        BattleController2.triggerMissions(3, -1, 1, stat1, stat2, stat3);
        BattleController2.triggerMissions(8, -1, 1, stat1, stat2, stat3);
    }

    // Returns column 1 of the experience table row; indices from 30 up use row 29.
    public static int getExpRequirement(int level) {
        int index = level;
        if (index >= 30) index = 29;
        // A missing table or negative level returns Integer.MAX_VALUE, which keeps the level-up
        // loop in gainExperience from running for any normal experience total.
        if (GameState.expTable == null || index < 0 || index >= GameState.expTable.length) {
            return Integer.MAX_VALUE;
        }
        return GameState.expTable[index][1];
    }

    public static int getMissionField(int index, int field) {
        // Returns -1 for an index outside 0..missionCount-1 or an empty definition, so callers
        // such as acceptMission get -1 rather than an exception.
        if (index < 0 || index >= GameState.missionCount || GameState.missionDefs[index] == null) return -1;
        return GameState.missionDefs[index][field];
    }

    public static void removeMission(int missionId) {
        if (missionId < 0 || missionId >= GameState.missionCount) return;
        // Every occurrence is removed. Each match shifts later ids and flags down one place, and
        // i-- rechecks the entry moved into place. Example: [4, 7, 4] with 4 removed becomes [7].
        for (int i = 0; i < GameState.activeCount; i++) {
            if (GameState.activeIds[i] == missionId) {
                for (int j = i; j < GameState.activeCount - 1; j++) {
                    GameState.activeIds[j] = GameState.activeIds[j + 1];
                    GameState.activeFlags[j] = GameState.activeFlags[j + 1];
                }
                GameState.activeCount--;
                i--;
            }
        }
    }

    private static void setSlotText(int row, int col, String value) {
        // Fails silently when the label table is missing or no cell sits at (row, col); otherwise
        // the entry is refreshed before its label is stored.
        if (GameState.rowLabels == null) return;
        int index = findGridIndex(row, col);
        if (index == -1) return;
        TileGameEngine.refreshEntry(row, col);
        GameState.rowLabels[index] = value;
    }

    public static void clearMissionFlags() {
        for (int i = 0; i < GameState.activeCount; i++) {
            // Keeps only the bit with value 4, so flags of 5 (set by acceptMission) become 4 and
            // flags of 3 become 0.
            GameState.activeFlags[i] &= 4;
        }
    }

    public static void scrollView(int delta) {
        int newY;
        // Scrolling is refused, with no sound and no state change, if the top would move below 0
        // or past -scrollRange * visibleRows + viewBounds[3] - 50. Example: 100, 5 rows and height
        // 300 give a lower limit of -250.
        if ((newY = GameState.scrollY + delta) > 0
                || newY < -GameState.scrollRange * GameState.visibleRows + GameState.viewBounds[3] - 50) return;
        EventPlayer.playSound(25);
        int index;
        // In the list view, every cell of row r gets y = r * (scrollBase + 82) + newY, the same
        // row pitch that enterState stores as scrollRange.
        if (GameState.screenState == 1) {
            if ((index = findGridIndex(GameState.viewRow, GameState.viewCol)) != -1) {
                for (int r = 0; r < GameState.visibleRows; r++) {
                    // Covers the rowStride cells of row r, from index + r * rowStride up to the
                    // cell before the next row begins.
                    for (int c = index + r * GameState.rowStride; c < (r + 1) * GameState.rowStride + index; c++) {
                        GameState.setCellPos(c,
                                r * (GameState.scrollBase - -82) + newY);
                    }
                }
            }
        } else {
            // Outside the list view, each cell of viewRow from viewCol to viewCol + maxScroll gets
            // both current and target position (0, newY), so no animation pulls it back.
            for (int col = GameState.viewCol; col <= GameState.viewCol + GameState.maxScroll; col++) {
                if (GameState.cellPos == null || (index = findGridIndex(GameState.viewRow, col)) == -1) continue;
                GameState.cellPos[index << 1] = 0;
                GameState.cellPos[(index << 1) + 1] = newY;
                GameState.cellPosTarget[index << 1] = 0;
                GameState.cellPosTarget[(index << 1) + 1] = newY;
            }
        }
        // Stored last; drawSlots adds scrollY when placing progress bars.
        GameState.scrollY = newY;
    }

    // ── Initialization ────────────────────────────────────────────

    public static void initMissionArrays() {
        // The last missionData row is excluded from every per-entry array, and row 0 must exist
        // because its group id seeds the count.
        int total = GameState.missionData.length;
        int groupCount = 1;
        short lastGroup = GameState.missionData[0][3];

        GameState.isComplete = new boolean[total - 1];
        GameState.missionSeen = new boolean[total - 1];
        GameState.progress = new int[total - 1][2];
        GameState.slotMissionExp = new int[total - 1];

        for (int i = 0; i < total - 1; i++) {
            // A new group is counted each time the id changes between neighbours, so a group split
            // across two runs counts twice.
            if (GameState.missionData[i][3] != lastGroup) {
                groupCount++;
                lastGroup = GameState.missionData[i][3];
            }
            GameState.isComplete[i] = false;
            GameState.missionSeen[i] = false;
            GameState.slotMissionExp[i] = GameState.missionData[i][4];
            GameState.progress[i][0] = 0;
            GameState.progress[i][1] = GameState.missionData[i][2];
            // A target of 0 or less marks the entry complete from the start, since progress begins
            // at 0.
            if (GameState.progress[i][0] >= GameState.progress[i][1]) {
                GameState.isComplete[i] = true;
            }
        }

        GameState.groupIds = new int[groupCount];
        GameState.groupProgress = new int[groupCount][2];
        GameState.slotIndex = new int[groupCount];

        GameState.groupIds[0] = GameState.missionData[0][3];
        for (int g = 0; g < groupCount; g++) {
            GameState.groupProgress[g][0] = 0;
            GameState.groupProgress[g][1] = 0;
        }
        GameState.currentGroup = GameState.groupIds[0];

        // totalProgress and totalTarget are added onto, not reset, here. Indexing groupProgress by
        // id minus the first id needs group ids to rise one by one from the first entry's id.
        for (int i = 0; i < total - 1; i++) {
            GameState.totalProgress += GameState.progress[i][0];
            GameState.totalTarget += GameState.progress[i][1];
            GameState.groupProgress[GameState.missionData[i][3] - GameState.groupIds[0]][0] += GameState.progress[i][0];
            GameState.groupProgress[GameState.missionData[i][3] - GameState.groupIds[0]][1] += GameState.progress[i][1];
        }
    }

    public static void resetProgress() {
        // Level 1 gives expNeeded from expTable row 1, a level cap of 19 and an experience total
        // of 19.
        GameState.maxExp = 100;
        GameState.stepSize = 2;
        GameState.expPoints = 0;
        GameState.level = 1;
        GameState.expNeeded = getExpRequirement(GameState.level);
        GameState.levelCapValue = levelCap(GameState.level);
        GameState.expTotal = expForLevel(GameState.level);
        GameState.displayCap = GameState.levelCapValue;
        GameState.displayExp = GameState.expTotal;
    }

    public static void onMenuAction(int action) {
        switch (GameState.screenState) {
            case 0:
                // In the detail view only action 20 closes it; any other action breaks out with no
                // effect.
                if (action == 20) {
                    clearSlots();
                    GameState.pendingAction = 0;
                    if (GameState.missionData[GameState.currentRow][3] == 11) GameState.flagX = false;
                    GameState.screenState = -1;
                    BattleController.onMissionListClosed();
                    // Screens 10, 25 and 28 keep the stage offset at stageBase, with curValue = 3
                    // + 11 * offset; a stageBase of 2 gives 25.
                    if (GameState.screenId != 28 && GameState.screenId != 25 && GameState.screenId != 10) {
                        GameState.stageOffset = 0;
                    } else {
                        GameState.stageOffset = GameState.stageBase;
                        GameState.curValue = 3 + GameState.stageOffset * 11;
                        // Evaluated as (setupMode == 1 and stage 10) or stage 25, because && binds
                        // tighter than ||.
                        if (GameState.setupMode == 1 && GameState.screenId == 10 || GameState.screenId == 25) {
                            GameState.ready = true;
                            GameState.viewY = -1;
                        }
                    }
                    GameMenu.resetState();
                    return;
                }
                break;
            case 1:
                // Action 2 moves to the item store at page 0 with layout group 16.
                if (action == 2) {
                    EventPlayer.playSound(27);
                    MenuUi.loadResource(103, "/6");
                    MenuUi.loadLayoutGroup(16);
                    clearSlots();
                    ItemStore.setPage(0);
                    GameState.screenState = -1;
                    return;
                } else if (action == 0) {
                    GameState.dirty = true;
                    MenuUi.loadResource(103, "/6");
                    // Screens 14 to 17 each load their own layout group; any other screen loads
                    // none but still closes the list.
                    switch (GameState.screenId) {
                        case 14:
                            MenuUi.loadLayoutGroup(0);
                            break;
                        case 15:
                            MenuUi.loadLayoutGroup(1);
                            break;
                        case 16:
                            MenuUi.loadLayoutGroup(10);
                            break;
                        case 17:
                            MenuUi.loadLayoutGroup(13);
                            break;
                    }
                    clearSlots();
                    GameState.phaseA = 0;
                    GameState.pendingAction = 0;
                    GameState.screenState = -1;
                    BattleController.onMissionListClosed();
                    return;
                }
            // In state 1, actions other than 0 and 2 fall through to this return, as does every
            // other state.
            default:
                return;
        }
    }

    public static void clearSlots() {
        // Only the first cellCount cells are reset: labels cleared, reset flags set and positions
        // zeroed.
        for (int i = 0; i < GameState.cellCount; i++) {
            if (GameState.rowLabels != null && i < GameState.rowLabels.length) GameState.rowLabels[i] = null;
            if (GameState.resetFlags != null && i < GameState.resetFlags.length) GameState.resetFlags[i] = true;
            if (GameState.cellPos != null && (i << 1) + 1 < GameState.cellPos.length) {
                GameState.cellPos[i << 1] = 0;
                GameState.cellPos[(i << 1) + 1] = 0;
            }
        }
        // A cursorCell of -1 means no selection. Setting cellCount to 0 makes every cell loop do
        // nothing until enterState rebuilds the tables.
        GameState.cursorCell = -1;
        GameState.cellCount = 0;
    }

    public static void gainExperience(int exp) {
        // Level 30 is the cap: at or above it the gained experience is dropped and the level is
        // pinned to 30.
        if (GameState.level >= 30) {
            GameState.level = 30;
            return;
        }
        GameState.expPoints += exp;
        // Leftover experience carries over, so one gain can raise several levels. Example: 40 held
        // plus 100 gained against 120 needed leaves level + 1 with 20, checked next against the
        // new level's requirement.
        while (GameState.expPoints >= GameState.expNeeded && GameState.level < 30) {
            GameState.level++;
            GameState.expPoints -= GameState.expNeeded;
            GameState.expNeeded = getExpRequirement(GameState.level);
            int bonus = EventPlayer.levelCapGain(GameState.level);
            GameState.levelCapValue = levelCap(GameState.level);
            GameState.expTotal = expForLevel(GameState.level);
            GameState.displayCap = GameState.levelCapValue;
            GameState.displayExp = GameState.expTotal;
            int level = GameState.level;
            GameState.pendingFlag = 1;
            GameState.dirty = true;
            MenuUi.loadLayoutGroup(5);
            // Each level-up opens a menu with the new level and its cap bonus and waits for the
            // delay held in column 2 of the previous level's table row.
            GameState.showMenu(1, new int[]{level, bonus}, false);
            GameState.setDelay(GameState.expTable[GameState.level - 1][2], true);
            GameState.setPanel(1, true);
            int prevLevel = GameState.level - 1;
            int newLevel = GameState.level;
            if (newLevel > prevLevel && newLevel <= 30) {
                // Reaching level 2 counts twice toward achievement group 10. Every other level counts once.
                if (newLevel == 2) GameState.addAchievementProgress(10, 0);
                GameState.addAchievementProgress(10, 0);
            }
            // On reaching 30, expPoints is set equal to expNeeded and the loop ends through its
            // level check.
            if (GameState.level < 30) continue;
            GameState.level = 30;
            GameState.expPoints = GameState.expNeeded;

        }
    }

    public static void checkLevelMissions() {
        // Uses the largest of the three thresholds. Example: 3, 8 and 5 give 8, so group-9 entries
        // with targets 5 and 10 add progress once, for the target 5.
        int maxVal = GameState.thresholdA;
        int thresholdB = GameState.thresholdB;
        int thresholdC = GameState.thresholdC;
        if (maxVal < thresholdB) maxVal = thresholdB;
        if (maxVal < thresholdC) maxVal = thresholdC;
        int total = GameState.missionData.length;
        for (int i = 0; i < total - 1; i++) {
            // Only group-9 entries are checked, and achievement group 9 gains once for every entry
            // whose target has been reached.
            if (GameState.missionData[i][3] == 9 && maxVal >= GameState.missionData[i][2]) {
                GameState.addAchievementProgress(9, maxVal);
            }
        }
    }

    public static void acceptMission(int missionIdx) {
        // Nothing happens if the mission is already active or the active list is full; a new entry
        // starts with flags 5.
        if (!addMission(missionIdx, (byte) 5)) return;
        GameState.missionState[missionIdx] = 2;
        int action = getMissionField(missionIdx, 6);
        int objType = getMissionField(missionIdx, 7);
        int count = getMissionField(missionIdx, 8);
        GameState.missionProgress[missionIdx] = 0;
        GameState.missionGoal[missionIdx] = count;
        // Action 8 records a baseline from closetCount and sets the target count percent above it. For
        // example, a baseline of 200 with count = 25 gives 250.
        if (action == 8) {
            GameState.missionProgress[missionIdx] = BattleController.closetCount();
            GameState.missionGoal[missionIdx] = GameState.missionProgress[missionIdx] + GameState.missionProgress[missionIdx] * count / 100;
        } else if (action == 0 && objType > 0) {
            // For action 0 with an object type, four fields are unpacked from objType and stored in
            // inventory row 0 in a different slot order.
            int p4 = BitReader.getLevelField(objType, 4);
            int p13 = BitReader.getLevelField(objType, 13);
            int p14 = BitReader.getLevelField(objType, 14);
            int p15 = BitReader.getLevelField(objType, 15);
            int slot3 = p4;
            int slot2 = p15;
            int slot1 = p14;
            int slot0 = p13;
            // slotData is created on demand; a save is written only if it was null and ensureSlots
            // reports success.
            if (GameState.slotData == null && Inventory.ensureSlots()) {
                GameStateIO.saveGameState(true);
            }
            Inventory.updateSlot(0, slot0);
            GameState.slotData[0][0] = slot0;
            GameState.slotData[0][1] = slot1;
            GameState.slotData[0][2] = slot2;
            GameState.slotData[0][3] = slot3;
            // Fields 13 and 14 of the mission go to columns 7 and 8, and column 6 keeps the
            // mission index that links inventory row 0 back to it.
            GameState.slotData[0][5] = -1;
            GameState.slotData[0][7] = getMissionField(missionIdx, 13);
            GameState.slotData[0][8] = getMissionField(missionIdx, 14);
            GameState.slotData[0][6] = missionIdx;
        }
        if (missionIdx >= 1 && !GameState.hasFlag) GameLoop.requestNext();
        // activeCount - 1 is the entry addMission just appended, so mission 0 starts with flags 0
        // instead of 5.
        if (missionIdx <= 0) GameState.activeFlags[GameState.activeCount - 1] = 0;
        initSlotRows();
    }

    public static int expForLevel(int level) {
        int base = 19;
        // Gives 19 plus (level - 1) / 2 rounded up: level 1 gives 19, levels 2 and 3 give 20, and
        // level 4 gives 21.
        for (int i = 1; i <= level - 1; i += 2) base++;
        return base;
    }

    // Accepts a single ordinal (>= 0); -1 or any other out-of-range value
    // falls through to the loop over all active missions.
    public static void finishMission(int missionIdx) {
        if (missionIdx < 0 || missionIdx >= GameState.missionCount) {
            for (int i = 0; i <  GameState.activeCount; i++)  finishMission(GameState.activeIds[i]);
            return;
        }
        // Readiness is used up on each check, even when the goal is not yet met, so each
        // markMissionReady allows one check.
        if (!GameState.missionReady[missionIdx]) return;
        GameState.missionReady[missionIdx] = false;
        // The result menu opens only when progress has reached the goal and the mission is in
        // state 4.
        if (GameState.missionProgress[missionIdx] >= GameState.missionGoal[missionIdx]
                && GameState.missionState[missionIdx] == 4) {
            GameState.dirty = true;
            MenuUi.loadLayoutGroup(6);
            GameState.showMenu(0, new int[]{missionIdx}, false);
        }
    }

    public static void enterState(int state) {
        // Common setup for both views: fresh view bounds from cell 5 of screen 21, a four-value
        // slot buffer made once, no pending action and no scroll.
        GameState.viewBounds = new int[4];
        GameState.loadScreen(21);
        GameState.loadScreen(18);
        GameLoop.getCellBounds(GameState.viewBounds, 21, 5);
        if (GameState.slotBuffer == null) {
            GameState.slotBuffer = new int[4];
        }
        GameState.pendingAction = -1;
        GameState.scrollY = 0;
        GameState.prepareScreen(21, 4);
        switch (state) {
            case 0: {
                int extra = 0;
                // extra counts how many of fields 7 and 6 are positive. With both present xOff
                // stays 0; with one alone, field 7's pair shifts right by 70 or field 6's shifts
                // left by 55.
                if (GameState.missionData[GameState.currentRow][7] > 0) extra++;
                if (GameState.missionData[GameState.currentRow][6] > 0) extra++;
                GameState.viewRow = 21;
                GameState.stageOffset = 0;
                GameState.viewY = 3 + GameState.stageOffset;
                GameState.scrollOffset = -1;
                GameState.ready = false;
                if (GameState.sprites[121] == null) MenuUi.loadResource(121, "/6");
                GameStateIO.initTables(21 - GameState.cellCount + 1 + extra);
                GameStateIO.clearCells(21, 16, 21);
                int xOff = 0;
                if (GameState.missionData[GameState.currentRow][7] > 0) {
                    if (extra == 1) xOff = 70;
                    GameState.setCell(21, 22, xOff, 0);
                    GameState.setCell(21, 23, xOff, 0);
                    setSlotText(GameState.viewRow, 23, String.valueOf(GameState.missionData[GameState.currentRow][7]));
                }
                if (GameState.missionData[GameState.currentRow][6] > 0) {
                    if (extra == 1) xOff = -55;
                    GameState.setCell(21, 24, xOff, 0);
                    GameState.setCell(21, 25, xOff, 0);
                    setSlotText(GameState.viewRow, 25, String.valueOf(GameState.missionData[GameState.currentRow][6]));
                }
                String text = GameState.getString(5121 + GameState.missionData[GameState.currentRow][0]);
                setSlotText(GameState.viewRow, 18, text);
                text = GameState.replaceText(GameState.getString(5121 + GameState.missionData[GameState.currentRow][0]
                        + GameState.missionData[GameState.currentRow][1] + 2), "{0}",
                        RandomSource.formatWithCommas(GameState.missionData[GameState.currentRow][2]) + "");
                setSlotText(GameState.viewRow, 19, text);
                break;
            }
            case 1:
                // With viewCol 6 the row fields sit at offsets 1, 2 and 4 and each row spans 9
                // cells (columns 6 to 14).
                GameState.viewCol = 6;
                GameState.colHeader = 7 - GameState.viewCol;
                GameState.colNote = 8 - GameState.viewCol;
                GameState.colValue = 10 - GameState.viewCol;
                GameState.rowStride = (14 - GameState.viewCol) + 1;
                // buildUniqueIndex fixes slotCount, which sizes slotRows at two values per row and
                // the cell tables at slotCount * 9 + 6, for example 42 for 4 rows.
                buildUniqueIndex();
                GameState.slotRows = new int[(GameState.slotCount = GameState.slotIndex.length) << 1];
                GameState.visibleRows = GameState.slotCount;
                GameState.viewRow = 21;
                GameState.scrollRange = GameState.scrollBase - -82;
                GameStateIO.initTables(GameState.slotCount * GameState.rowStride + 1 + 5);
                GameState.setCell(GameState.viewRow, 0, 0, 0);
                GameStateIO.clearCells(GameState.viewRow, 1, 5);
                GameStateIO.fillTiles(GameState.viewRow, GameState.viewCol, 14, GameState.visibleRows);
                GameState.maxScroll = GameState.visibleRows * GameState.rowStride;
                GameState.sprites[88].draw(GameState.slotBuffer, 7, 0, 0, false);
                // Runs after the tables and tiles exist, because it writes labels and percentages
                // into cells found from viewRow and viewCol.
                buildRowDisplay();
                break;
        }
        // Set last; states other than 0 and 1 get only the common setup.
        GameState.screenState = state;
    }

    public static int updateTick() {
        // The detail view closes itself on any tick where no popup is up; showResult sets
        // popupState to 1 to keep it open.
        if (GameState.screenState == 0 && GameState.popupState == 0) {
            EventPlayer.playSound(29);
            onMenuAction(20);
        }
        GameState.animTime += GameState.frameTime;
        if (!TileGameEngine.isSelectionMade()) {
            // Cells of type 1 or 2 whose layer field 6 is not -1 are counted as hits, from the
            // last cell down.
            for (int i = GameState.cellCount - 1; i >= 0; i--) {
                int col = GameState.slotCells[i][0];
                int row = GameState.slotCells[i][1];
                short cellType;
                if (((cellType = GameEngine.layers[col][row][0]) == 1 || cellType == 2) && -1 != GameEngine.layers[col][row][6]) {
                    GameLoop.countHit(col, row);
                }
            }
            // Cleared each tick that has no selection, so the returned value is -1 then.
            GameState.cursorCell = -1;
            // Move each cell from its start towards its end position (6 motion values per cell)
            for (int i = GameState.cellCount - 1; i >= 0; i--) {
                if (GameState.cellPos != null && GameState.cellMotion != null && i >= 0 && (i << 1) + 1 < GameState.cellPos.length
                        && (i + 1) * 6 <= GameState.cellMotion.length) {
                    int startX = GameState.cellMotion[i * 6];
                    int startY = GameState.cellMotion[i * 6 + 1];
                    int endX = GameState.cellMotion[i * 6 + 2];
                    int endY = GameState.cellMotion[i * 6 + 3];
                    int curX = GameState.cellPos[i << 1];
                    int curY = GameState.cellPos[(i << 1) + 1];
                    // Cells with no motion, or already at their end point, are left alone.
                    if ((startX != endX || startY != endY) && (curX != endX || curY != endY)) {
                        int duration;
                        // A duration of 0 becomes 266, and any duration below 53 is raised to 53.
                        if ((duration = GameState.cellMotion[i * 6 + 4]) == 0) {
                            duration = 266;
                        } else if (duration < 53) {
                            duration = 53;
                        }
                        int[] offset = GameState.interpolate(startX, startY, endX, endY, duration, GameState.animTime);
                        // The final position is end plus the interpolated offset, since start +
                        // (end - start) + offset; with start 0, end 100 and offset -40 the cell
                        // sits at 60.
                        offset[0] = endX - startX + offset[0];
                        offset[1] = endY - startY + offset[1];
                        GameState.cellPos[i << 1] = GameState.cellMotion[i * 6] + offset[0];
                        GameState.cellPos[(i << 1) + 1] = GameState.cellMotion[i * 6 + 1] + offset[1];
                    }
                }
            }
        } else {
            // A confirmed selection dispatches the selected row as a menu action
            MapHelper.clearSelection();
            GameState.frameCounter = -1;
            // The low 16 bits of cursorCell, the row that drawSlots compares, are passed as the
            // menu action.
            onMenuAction(GameState.cursorCell & 0xffff);
        }
        return GameState.cursorCell;
    }

    public static void countPurchaseAchievements(int type, boolean paidInCoins) {
        // A type with a positive column 12 or 11 adds to group 6. A coin payment with a positive
        // column 12 also adds to group 11.
        if (GameState.typeTable[type][12] > 0 || GameState.typeTable[type][11] > 0)  GameState.addAchievementProgress(6, 0);
        if (paidInCoins && GameState.typeTable[type][12] > 0)  GameState.addAchievementProgress(11, 0);
    }

    // ── Active mission list management ────────────────────────────
    public static boolean addMission(int missionIdx, byte flags) {
        boolean added = false;
        // When the list is full, the method returns false without checking for a duplicate.
        if (GameState.activeCount < GameState.activeIds.length) {
            for (int i = 0; i < GameState.activeCount; i++) {
                if (GameState.activeIds[i] == missionIdx) return false;
            }
            GameState.activeIds[GameState.activeCount] = missionIdx;
            GameState.activeFlags[GameState.activeCount] = flags;
            GameState.activeCount++;
            added = true;
            refreshMissionIcons();
        }
        return added;
    }

    public static void markMissionReady(int missionIdx) {
        // An out-of-range index marks every active mission ready, matching finishMission's
        // handling of -1.
        if (missionIdx < 0 || missionIdx >= GameState.missionCount) {
            for (int i = 0; i < GameState.activeCount; i++)  markMissionReady(GameState.activeIds[i]);
            return;
        }
        GameState.missionReady[missionIdx] = true;
    }

    public static void drawSlots() {
        if (GameState.cellCount <= 0) return;
        int[] clip = new int[]{GameState.getClipX(GameState.graphics), GameState.getClipY(GameState.graphics), GameState.getClipWidth(GameState.graphics), GameState.getClipHeight(GameState.graphics)};
        int pipSlot = 0;
        for (int i = 0; i < GameState.cellCount; i++) {
            boolean visible = true;
            if (GameState.visibleFlags != null && i < GameState.visibleFlags.length) visible = GameState.visibleFlags[i];
            // Cells at or below y offset 106 are not drawn.
            if (visible && GameState.cellPos[(i << 1) + 1] < 106) {
                int col = GameState.slotCells[i][0];
                int row = GameState.slotCells[i][1];
                int offsetX = 0;
                int offsetY = 0;
                if (GameState.cellPos != null && (i << 1) + 1 < GameState.cellPos.length) {
                    offsetX = GameState.cellPos[i << 1];
                    offsetY = GameState.cellPos[(i << 1) + 1];
                }
                short cellType;
                if ((cellType = GameEngine.layers[col][row][0]) == 3) {
                    String label = null;
                    boolean reset = true;
                    if (GameState.resetFlags != null && i < GameState.resetFlags.length) reset = GameState.resetFlags[i];
                    if (GameState.rowLabels != null && i < GameState.rowLabels.length) label = GameState.rowLabels[i];
                    // Text cells always draw in the detail view; in the list view they draw only
                    // while their reset flag is set, and in any other state never.
                    switch (GameState.screenState) {
                        case 0:
                            break;
                        case 1:
                            if (reset) break;
                            continue;
                        default:
                            continue;
                    }
                    GameState.drawText(GameState.graphics, label, col, row, false, offsetX, offsetY);
                } else if (cellType == 2) {
                    boolean reset = false;
                    if (GameState.resetFlags != null && i < GameState.resetFlags.length) reset = GameState.resetFlags[i];
                    int orig = MapHelper.getOriginalCell(col, row, 9);
                    if (!reset) {
                        if (orig == -1) continue;
                    }
                    // A partial bar clips to its filled width: full width slotBuffer[2] of 120 at
                    // 75% draws 90. Bars wholly outside the view's vertical range are skipped, and
                    // the rest are trimmed at the view's bottom edge.
                    if (GameState.rowPercent[i] > 0 && GameState.rowPercent[i] < 100) {
                        int barY;
                        if (GameState.screenState == 1) {
                            barY = GameEngine.layers[col][row][3] + GameState.slotCells[i][3] * (GameState.scrollBase - -82) + GameState.scrollY;
                        } else {
                            barY = GameEngine.layers[col][row][3] + GameState.scrollY;
                        }
                        if (barY <= GameState.viewBounds[1] - 5 || barY >= GameState.viewBounds[1] + GameState.viewBounds[3]) continue;
                        int barHeight = GameState.slotBuffer[3];
                        if (GameState.slotBuffer[3] + barY > GameState.viewBounds[1] + GameState.viewBounds[3]) {
                            barHeight = GameState.viewBounds[1] + GameState.viewBounds[3] - barY;
                        } else if (barY < GameState.viewBounds[1]) {
                            barY = GameState.viewBounds[1];
                        }
                        // Clip to the filled part of the progress bar, draw it, then restore the clip
                        short barX = GameEngine.layers[col][row][2];
                        int barWidth = GameState.slotBuffer[2] * GameState.rowPercent[i] / 100;
                        GameState.setClip(GameState.graphics, barX, barY, barWidth, barHeight);
                        MapHelper.drawTile(GameState.graphics, col, row, !reset, false, offsetX, offsetY);
                        GameState.setClip(GameState.graphics, GameState.rect[0], GameState.rect[1], GameState.rect[2], GameState.rect[3]);
                    } else if (GameState.rowPercent[i] > 0) {
                        // Pip rows 11 to 14 read one slotRows pair per list row, moving to the
                        // next pair after row 14. Example: pair (3, 1) fills row 11, draws rows 12
                        // and 13 empty and skips row 14.
                        if (GameState.screenState == 1 && row >= 11 && row <= 14) {
                            int rowLimit = GameState.slotRows[pipSlot << 1];
                            if (row - 11 < GameState.slotRows[(pipSlot << 1) + 1]) {
                                MapHelper.setCell(col, row, 7, 2);
                                MapHelper.drawTile(GameState.graphics, col, row, !reset, false, offsetX, offsetY);
                            } else if (row - 11 < rowLimit) {
                                MapHelper.setCell(col, row, 7, 0);
                                MapHelper.drawTile(GameState.graphics, col, row, !reset, false, offsetX, offsetY);
                            }
                            if (row == 14) pipSlot++;
                        } else {
                            MapHelper.drawTile(GameState.graphics, col, row, !reset, false, offsetX, offsetY);
                        }
                    }
                } else if (cellType == 1) {
                    boolean reset = false;
                    if (GameState.resetFlags != null && i < GameState.resetFlags.length) reset = GameState.resetFlags[i];
                    int orig = MapHelper.getOriginalCell(col, row, 9);
                    if (reset || orig != -1) {
                        int blinkable = GameState.slotCells[i][2];
                        // The sprite is highlighted in frames where frameCounter % 4 is 2 or 3,
                        // when the cell allows it and cursorCell matches it (column in bits 16 to
                        // 23, row in the low 16 bits).
                        GameLoop.drawCellSprite(GameState.graphics, col, row,
                                (GameState.frameCounter % 4 >= 2 ? 1 : 0) != 0
                                        && blinkable != 0
                                        && (GameState.cursorCell >> 16 & 255) == col
                                        && (GameState.cursorCell & '\uffff') == row,
                                !reset, false, offsetX, offsetY);
                    }
                } else if (cellType == 8) {
                    // Sets the clip to the cell's bounds cut to the starting clip, which then
                    // applies to every later cell in this pass.
                    GameLoop.getCellBounds(GameState.rect, col, row);
                    GameState.rect[0] += offsetX;
                    GameState.rect[1] += offsetY;
                    if (GameState.rect[0] < clip[0]) GameState.rect[0] = clip[0];
                    if (GameState.rect[0] + GameState.rect[2] > clip[0] + clip[2]) GameState.rect[2] = clip[0] + clip[2] - GameState.rect[0];
                    if (GameState.rect[1] < clip[1]) GameState.rect[1] = clip[1];
                    if (GameState.rect[1] + GameState.rect[3] > clip[1] + clip[3]) GameState.rect[3] = clip[1] + clip[3] - GameState.rect[1];
                    if (GameState.rect[2] < 0) GameState.rect[2] = 0;
                    if (GameState.rect[3] < 0) GameState.rect[3] = 0;
                    GameState.setClip(GameState.graphics, GameState.rect[0], GameState.rect[1], GameState.rect[2], GameState.rect[3]);
                }
            }
        }
        // Restores the clip saved at the start, undoing any clip set by type-8 cells.
        GameState.setClip(GameState.graphics, clip[0], clip[1], clip[2], clip[3]);
    }

    /** Opens the achievement popup (state 0) of row currentRow; it stays until its OK is picked. */
    public static void showResult(int state) {
        // Must be set before enterState, because updateTick closes state 0 on any tick where
        // popupState is 0.
        GameState.popupState = 1;
        enterState(state);
    }

}
