/**
 * Runs several screens from shared static state in GameState, drawing through TileGameEngine and
 * MapHelper cells. The care screen on layer 11 has a gauge that falls with real time, three action
 * cooldowns and a reward every 12 hours. The board on layer 19 shows eighteen generated rows that
 * the player can inspect, enter or start a round on, and the shop list on layer 20 is split into
 * tabs. startSession stamps the clocks and caches the unit, restoreSession rebuilds the care
 * layout from that cache, and refreshClocks, drawCare and tickTime then keep it current. All times
 * are System.currentTimeMillis plus GameState.timeOffset, and any elapsed value that comes out
 * negative re-stamps every base through initTimers. handleKey, handleAction and setScreen drive
 * the board, and handleCommandWithArg with handleConfirmCommand puts a confirmation step in front
 * of actions that would replace mission 26.
 */
public final class Inventory {
	/**
	 * Tears down the care and sprite state and goes back to screen 0. It clears the panels,
	 * disables units, resets the stage and lock, empties entries, frees sprite slots 168 to 187
	 * and finally reloads layout group 20 plus a group chosen by screenId.
	 */
	public static void resetGame() {
		GameState.panelTwo = null;
		GameState.panelOne = null;
		GameState.sceneReady = false;
		// The unit loop runs only while hasSprites is set, and the flag is cleared right after it,
		// so a second call skips the loop.
		if (GameState.hasSprites) {
			PlayerUnit.resetIterator();
			// nextMatching(12) can return null before the iterator reports done, and those nulls
			// are skipped.
			while (!PlayerUnit.isIteratorDone()) {
				PlayerUnit unit = PlayerUnit.nextMatching(12);
				if (unit != null)
					unit.setEnabled(false);
			}
		}
		GameState.hasSprites = false;
		// The flirt is left: the NPC panel it came from closes, its stage rests at 0 again and the
		// first contest's lock is lifted (the map's keys, GameLoop.handleKeys, wait for stage 0;
		// the HUD, work and the next contest for no lock).
		BitReader.resetState();
		GameState.stage = 0;
		GameState.locked = false;
		EventPlayer.stopMusic();
		GameState.setScreen(3);
		GameState.dirty = false;
		GameLoop.changeScreen(0);
		TileGameEngine.clearEntries();
		// Only a pending reset request reseeds the menu with item 171 and clears layers 9 and 11.
		// The flag is cleared below, so this runs once per request.
		if (GameState.resetRequested) {
			GameState.menuItems = new int[] { 171 };
			GameState.selectedIndex = 0;
			GameState.addAchievementProgress(4, 0);
			MapHelper.clearLayer(9);
			MapHelper.clearLayer(11);
		}

		GameState.stateBuffer = null;
		GameState.roundActive = false;
		// Frees the twenty sprite slots 168 to 187, both ends included.
		for (int i = 168; i <= 187; i++)
			GameState.sprites[i] = null;

		GameState.panelOne = null;
		GameState.unitList = null;
		GameState.unitsLoaded = false;
		GameState.resetRequested = false;
		GameState.menuOpen = true;
		MenuUi.loadLayoutGroup(20);
		// Screen ids 14, 15 and 16 add layout groups 0, 1 and 10 on top of group 20. Any other id
		// keeps group 20 alone.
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

			default:
				break;
		}
	}

	/**
	 * Rebuilds the care screen on layer 11. If a unit is recorded, it is restored from the values
	 * startSession cached and its gauge, labels, clocks and cooldown buttons are laid out. Without
	 * a unit only the empty-state entries 153 to 157 are shown. The method ends in stageState 0 so
	 * that drawCare draws the full screen.
	 */
	public static void restoreSession() {
		GameState.panelOne = null;
		GameState.panelTwo = null;

		GameState.menuOpen = true;
		// Maps screen ids 14 to 17 onto screens 0, 1, 10 and 13. Other ids leave the screen
		// unchanged.
		switch (GameState.screenId) {
			case 14:
				GameState.setScreen(0);
				break;

			case 15:
				GameState.setScreen(1);
				break;

			case 16:
				GameState.setScreen(10);
				break;

			case 17:
				GameState.setScreen(13);
				break;
		}

		SpriteView.loadSprite(70, "/6");
		MenuUi.loadLayoutGroup(4);
		GameState.loadScreen(11);
		GameState.resetPanels(115);

		MenuUi.closeMenu();
		MapHelper.clearLayer(9);
		// A unit marked as present but not held is looked up again as unit 100. It then gets back
		// the kind, level, id and params that startSession cached in unitKind, unitLevel,
		// selectedId and unitParams.
		if (GameState.hasUnit && GameState.currentUnit == null) {
			GameState.currentUnit = GameLoop.findUnit(100);

			if (GameState.currentUnit != null) {
				PlayerUnit unit = GameState.currentUnit;
				int cachedParams[] = GameState.unitParams;
				int cachedLevel = GameState.unitLevel;
				int cachedId = GameState.selectedId;
				int cachedKind = GameState.unitKind;
				unit.setParam6(cachedKind);
				unit.setParam5(cachedLevel);
				unit.setParam8(cachedId);
				BitReader.buildCandidateLists(0, 100);
				// The slots become the cached unitParams array itself rather than a copy, so later
				// writes through either one show in both.
				GameState.currentUnit.slots = cachedParams;
				BitReader.applyTraits(0, GameState.currentUnit.slots);
				BitReader.applyTraits(0, GameState.currentUnit.slots);
				BitReader.clearLists();
			}
		}

		if (GameState.currentUnit != null) {
			setRateFrame(11, 59, GameState.gauge);
			GameState.minuteValue = -1;
			GameState.secondValue = -1;
			TileGameEngine.addRange(11, 57, 118);

			// The text id of entry 118 is shifted by the same rate used for the gauge frame. For
			// example, gauge 45 gives rateOf 1, so the original id plus 1 is written.
			int textId = MapHelper.getOriginalCell(11, 118, 11);
			textId += rateOf(GameState.gauge);
			MapHelper.setCell(11, 118, 11, textId);
			TileGameEngine.removeEntry(11, 77);
			// These four items are the care actions that handleMenuCommand handles: 97, 102, 109
			// and 116.
			GameState.menuItems = new int[] { 97, 102, 109, 116 };
			MenuUi.selectFirstEnabled();
			GameState.showingPopup = false;
			GameState.pendingReturn = false;
			// selectedId is -1 when startSession had no unit, so the name label and the group icon
			// are set only for a real id.
			if (GameState.selectedId > -1) {
				TileGameEngine.setEntryLabel(
						11,
						76,
						(new StringBuffer())
								.append(GameState.getString(GameState.currentUnit
										.getParam6()))
								.append(" (")
								.append(GameState.getString(GameState.currentUnit
										.getMapCode())).append(")").toString());
				// Cell 7 of item 78 is offset by the id's hundreds. For example, id 203 adds 2.
				MapHelper.setCell(11, 78, 7, MapHelper.getOriginalCell(11, 78,
						7) + GameState.selectedId / 100);
			}
			// The level is read back from the unit, which the block above may just have set from
			// unitLevel.
			int level = GameState.currentUnit.getParam5();
			TileGameEngine.setEntryLabel(
					11,
					65,
					(new StringBuffer()).append("").append(level).toString());
			// Clears the flags from item 71 plus the level group up to 75. Level 150 is group 2,
			// so items 73 to 75 are cleared, while level 1 to 100 clears 72 to 75.
			TileGameEngine.setRangeFlags(11, getLevelGroup(level) + 71, 75, false);

			GameState.setItemFlag(11, 60, false);
			GameState.setItemFlag(11, 61, false);
			GameState.setItemFlag(11, 57, false);
			GameState.setItemFlag(11, 58, false);
			GameState.setItemFlag(11, 63, false);
			GameState.setItemFlag(11, 62, false);
			TileGameEngine.setRangeFlags(11, 90, 96, false);
			// For a kind-100 unit, the sprite whose id is stored in cell 5 of item 63 has its
			// values at index 0 replaced by the values it returns for slot 5 of the unit.
			if (GameState.currentUnit.kind == 100) {
				int spriteId = MapHelper.getOriginalCell(11, 63, 5);
				GameState.sprites[spriteId]
						.setValues(
								0,
								(int[]) GameState.sprites[spriteId]
										.getValues(GameState.currentUnit.slots[5]));
			}
			// Both panels are created here and are used by drawCare through updateFrame and by
			// action 97 through setAnimation, so that action expects them to be set.
			GameState.panelOne = BattleController2.createSprite(11, 63);
			GameState.panelTwo = BattleController2.createSprite(11, 62);
			// A forced refresh rewrites every clock label even though the cached clock values were
			// just reset.
			refreshClocks(true);
			refreshUnlocks();
		} else {
			// Without a unit, entry 156 is dropped in subState 0. In that state drawCare
			// highlights item 148 on layer 7 instead of 156 on layer 11.
			TileGameEngine.addRange(11, 153, 157);
			if (GameState.subState == 0)
				TileGameEngine.removeEntry(11, 156);
			GameState.selectedIndex = 0;
		}
		TileGameEngine.setEntryLabel(11, 108, "300");
		GameState.menuPage = 1;
		GameState.dirty = true;
		// stageState 0 is the drawCare case that draws panels, bars and tiles. Case 2 draws tiles
		// only.
		GameState.stageState = 0;
	}

	/**
	 * Fills the status area of layer 20 for an entry. Only a type-2 entry whose slot is enabled
	 * counts as unlocked and gets the unit name in label 16 and the cost from getItemCost in label
	 * 20. The heading or action row is then chosen from the entry's position within the current
	 * tab.
	 */
	public static void showStatus(int entry) {
		// position is the entry's offset within the current tab. 0 shows a fixed heading and 1 to 4 show
		// the tab's action rows.
		int position = entry - GameState.levelBounds[GameState.currentTab];
		boolean unlocked = false;
		// The else below belongs to the inner isUnlocked test, so an entry of any type other than
		// 2 keeps unlocked false without looking anything up.
		if (GameState.entryTable[entry][0] == 2)
			if (isUnlocked(entry)) {
				unlocked = true;
				StringBuffer label = new StringBuffer().append("");
				int unitIndex = EventPlayer.indexOfId(GameState.entryTable[entry][2]);
				TileGameEngine.setEntryLabel(
						20,
						16,
						label.append(
								GameState.unitTable[unitIndex][1]).toString());
				TileGameEngine.setEntryLabel(20, 20, (new StringBuffer())
						.append("").append(getItemCost(entry)).toString());
			} else {
				unlocked = false;
			}
		if (position > 0 && position < 5) {
			TileGameEngine.setEntryLabel(20, 13, GameState
					.getString(GameState.actionTable[GameState.currentTab][position - 1][0]));
			MapHelper.setCell(20, 12, 7,
					GameState.actionTable[GameState.currentTab][position - 1][1]);
		}
		if (position == 0) {
			TileGameEngine.setEntryLabel(20, 13, GameState
					.getString(1277));
			MapHelper.setCell(20, 12, 7, 9);
		}
		// Item 10 is shown for locked entries and items 14 to 20 for unlocked ones, so only one of
		// the two groups is ever visible.
		TileGameEngine.setRangeFlags(20, 10, 10, !unlocked);
		TileGameEngine.setRangeFlags(20, 14, 20, unlocked);
	}

	/**
	 * Switches the board header to a tab. It sets the resource label, disables the button of the
	 * chosen tab, refreshes the counters and then records the tab in tabPage.
	 */
	public static void selectTab(int tab) {
		int resourceIndex = tab;
		// The resource index skips 1, so tab 0 reads resource 0 and tab 1 reads resource 2.
		if (tab == 1)
			resourceIndex++;
		TileGameEngine.setEntryLabel(19, 6,
				GameState.getString(RandomSource.getResourceId(15, resourceIndex)));
		// Entry 5 belongs to tab 0 and entry 7 to tab 1. The button of the active tab is disabled
		// and the other is enabled.
		int tabButtons[] = { 5, 7 };
		for (int k = 0; k < tabButtons.length; k++)
			TileGameEngine.setEntryEnabled(19, tabButtons[k], k != tab);

		refreshCounters(tab);
		GameState.tabPage = tab;
	}

	/**
	 * An entry counts as unlocked when the slot that EventPlayer finds for the id in column 2 of
	 * the entry is enabled.
	 */
	public static boolean isUnlocked(int entry) {
		return EventPlayer
				.isSlotEnabled(EventPlayer.indexOfId(GameState.entryTable[entry][2]));
	}

	/**
	 * Enters the level for a board row. It copies the row's kind, level and group into the sel
	 * fields, picks either a mission item slot or an item index, loads level 14 and returns to
	 * screen 0. In the tutorial, and for rows without a mission, the row is used up and generated
	 * again.
	 */
	private static void enterLevel(int row) {
		GameState.tabPage = 0;
		GameState.needsRefresh = true;
		if (row >= 0 && row < GameState.slotData.length) {
			GameState.selKind = GameState.slotData[row][1];
			GameState.selLevel = GameState.slotData[row][2];
			GameState.selGroup = GameState.slotData[row][5];
		}
		// Both are reset so that only the field matching the row's case, mission or not, holds a
		// value below.
		GameState.itemSlot = -1;
		GameState.itemIndex = -1;
		int missionId;
		// A positive field 6 means the row carries a mission. Its field 7 becomes itemSlot only
		// when it is positive.
		if ((missionId = GameState.slotData[row][6]) > 0) {
			int itemSlot;
			if ((itemSlot = MissionManager.getMissionField(missionId, 7)) > 0)
				GameState.itemSlot = itemSlot;
		} else {
			// The item index stays -1 in the tutorial. Otherwise it is the first field decoded
			// from the row's field 9, which initSlot sets to 9.
			int itemIndex = -1;
			if (!GameState.inTutorial && row >= 0 && row < GameState.slotData.length)
				itemIndex = BitReader.getFirstField(GameState.slotData[row][9], 0);
			GameState.itemIndex = itemIndex;
		}
		GameState.baseId = GameState.slotData[row][3];
		GameState.menuMode = 1;
		GameState.loadLevel(14);
		GameState.menuState = 0;
		GameLoop.changeScreen(0);
		TileGameEngine.clearEntries();
		EventPlayer.playEffect(26);
		// Leaving the tutorial sets state 10, generates the row again and saves at once.
		if (GameState.inTutorial) {
			GameState.inTutorial = false;
			GameState.setSlot(19, 7);
			GameState.state = 10;
			initSlot(row);
			GameStateIO.saveGameState(true);
		} else if (missionId <= 0) {
			// markRowUsed must run before initSlot, because it copies the row's current fields
			// into mission 26 and initSlot then overwrites them with new random values.
			markRowUsed(GameState.slotData[GameState.selectedRow]);
			MissionManager.acceptMission(26);
			initSlot(row);
		}
		GameState.dirty = false;
		// The board cursor goes back to the first row after entering.
		GameState.selectedRow = 0;
	}

	/**
	 * Starts the action of a shop entry according to its type in column 0. Type 0 loads level 10
	 * and locks unless screenId is 14. Type 1 switches gameMode to 0 and loadState to 3. Type 2
	 * with a mode from 0 to 7 in column 2 loads level 16 in that mode. Any other combination only
	 * resets the cursor.
	 */
	private static void startLevel(int entry) {
		int type;
		EventPlayer.playEffect(26);
		GameState.needsRefresh = true;
		if ((type = GameState.entryTable[entry][0]) == 0) {
			if (GameState.screenId != 14)
				GameState.pendingLock = true;
			else
				GameState.pendingLock = false;
			GameState.setupMode = 1;
			GameState.loadLevel(10);
			ItemStore.enterMainScreen();
		} else if (type == 1) {
			// Type 1 returns to the main screen first and only then changes gameMode and
			// loadState.
			ItemStore.enterMainScreen();
			GameState.gameMode = 0;
			BitReader.enterScreen(0);
			GameState.loadState = 3;
		} else {
			int mode;
			if (type == 2 && (mode = GameState.entryTable[entry][2]) <= 7 && mode >= 0) {
				// If screen 16 is already showing the same mode, the screen is only closed instead
				// of the level being loaded again.
				if (GameState.screenId == 16 && mode == GameState.lastMode) {
					GameLoop.changeScreen(0);
					ItemStore.enterMainScreen();
				} else {
					GameState.pendingLock = true;
					GameState.menuMode = mode;
					GameState.loadLevel(16);
					GameLoop.changeScreen(0);
					ItemStore.enterMainScreen();
				}
			}
		}
		GameState.selectedIndex = 0;
	}

	/**
	 * Writes the value read through getOriginalCell plus rateOf(value) to column 7. A value of 45 adds 1.
	 */
	public static void setRateFrame(int group, int id, int value) {
		int rate = rateOf(value);
		int frame = MapHelper.getOriginalCell(group, id, 7);
		frame += rate;
		MapHelper.setCell(group, id, 7, frame);
	}

	/**
	 * Adds a value to cell 7 of a layer-19 item. A negative value, the -1 that means no bonus or
	 * no group, leaves the cell unchanged.
	 */
	private static void addValue(int id, int value) {
		if (value > -1) {
			int frame = MapHelper.getOriginalCell(19, id, 7);
			frame += value;
			MapHelper.setCell(19, id, 7, frame);
		}
	}

	/**
	 * Writes bonus icons onto layer 11 rows 21, 23, 25 and so on. Cell 7 gets bonus minus 1 and
	 * cell 9 gets bonus plus 3, so bonuses {2, 4} set row 21 to 1 and 5 and row 23 to 3 and 7. A
	 * null array writes nothing.
	 */
	public static void applyBonus(int bonuses[]) {
		for (int j = 0; bonuses != null && j < bonuses.length; j++) {
			int row = 21 + (j << 1);
			int frame = bonuses[j] - 1;
			MapHelper.setCell(11, row, 7, frame);
			MapHelper.setCell(11, row, 9, frame + 4);
		}
	}

	/**
	 * Draws the care screen for the current stageState. In case 0 with a unit, it draws the
	 * panels, a session bar and the gauge bar through clips, then the tiles, items 90 to 96 and
	 * the highlight. Case 2 draws tiles only, and every call ends by setting the selection and
	 * clearing menuOpen.
	 */
	public static void drawCare() {
		switch (GameState.stageState) {
			case 0:
				if (GameState.currentUnit != null) {
					GameState.setPanelState(11, 56);
					if (GameState.panelOne != null)
						GameState.panelOne.updateFrame();
					if (GameState.panelTwo != null)
						GameState.panelTwo.updateFrame();
					int seconds = getSessionSeconds();
					GameState.setPanelState(11, 60);
					// Item 61 is clipped to the fraction of 259200 seconds that have passed. For
					// example, 129600 seconds on a 200-pixel bar leaves 100 pixels. From 259200
					// seconds on, no bar clip is set and item 61 is drawn under whatever clip is
					// already active.
					if (seconds < 259200) {
						int barX = MapHelper.getOriginalCell(11, 61, 2);
						int barY = MapHelper.getOriginalCell(11, 61, 3);
						int barWidth = ItemStore.getElementSize(11, 61, 0);
						int barHeight = ItemStore.getElementSize(11, 61, 1);
						barWidth = (barWidth * seconds) / 259200;
						GameState.setClip(GameState.graphics, barX, barY, barWidth,
								barHeight + 3);
					}
					GameState.setPanelState(11, 61);
					// The clip goes back to the full screen after each bar so that later drawing
					// is not cut off.
					GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
					GameState.setPanelState(11, 57);
					int gaugeX = MapHelper.getOriginalCell(11, 58, 2);
					int gaugeY = MapHelper.getOriginalCell(11, 58, 3);
					int gaugeWidth = ItemStore.getElementSize(11, 58, 0);
					int gaugeHeight = ItemStore.getElementSize(11, 58, 1);
					// The gauge bar width scales with the gauge from 0 to 100. For example, gauge
					// 50 on a 120-pixel element gives 60 pixels, and the height gets the same 3
					// extra pixels as the session bar.
					gaugeWidth = (gaugeWidth * GameState.gauge) / 100;
					gaugeHeight += 3;
					GameState.setClip(GameState.graphics, gaugeX, gaugeY, gaugeWidth,
							gaugeHeight);
					GameState.setPanelState(11, 58);
					GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
					GameState.setPanelState(11, 59);
				}
				TileGameEngine.renderTiles();
				if (GameState.currentUnit != null) {
					for (int id = 90; id <= 96; id++)
						GameState.drawItem(11, id);

				}
				// The selection highlight is skipped while pendingReturn is set by actions 102,
				// 109 and 116.
				if (GameState.subState == 0 && !GameState.pendingReturn)
					GameState.drawRange(GameState.graphics, 7, 148, 148,
							GameState.selectedItem, true);
				else if (GameState.subState != 0 && !GameState.pendingReturn)
					GameState.drawRange(GameState.graphics, 11, 156, 156,
							GameState.selectedItem, true);
				break;

			// tickTime sets stageState 2 while its gauge prompt or reward panel is open.
			case 2:
				TileGameEngine.renderTiles();
				break;
		}
		// menuOpen is cleared after every draw, whichever stage ran.
		GameState.setSelection(GameState.selectedItem, true, 0, 0);
		GameState.menuOpen = false;
	}

	/**
	 * Shows or hides board list items 0 to 20. In the tutorial it also toggles item 53 and keeps
	 * entries 2 and 3 disabled.
	 */
	private static void showBoardList(boolean shown) {
		TileGameEngine.setRangeFlags(19, 0, 20, shown);
		if (GameState.inTutorial) {
			GameState.setItemFlag(19, 53, shown);
			TileGameEngine.setEntryEnabled(19, 3, false);
			TileGameEngine.setEntryEnabled(19, 2, false);
		}
	}

	/**
	 * Refreshes the list header for the selected row: the kind frame, the level label and the slot
	 * name. These fields are filled only when a levelTable row exists for level-1, the same check
	 * initSlot uses. The bonus icon is updated afterwards either way.
	 */
	private static void refreshCounters(int tab) {
		if (GameState.slotData != null) {
			MapHelper.setCell(19, 13, 7, 0);
			int levelRow = GameState.level - 1;
			if (GameState.levelTable != null && levelRow < GameState.levelTable.length) {
				int kind = GameState.slotData[GameState.selectedRow][1];
				int id = 11 + GameState.offA;
				int frame = MapHelper.getOriginalCell(19, id, 7);
				frame += kind;
				MapHelper.setCell(19, id, 7, frame);
				int level = GameState.slotData[GameState.selectedRow][2];
				TileGameEngine.setEntryLabel(19, 11 + GameState.offB,
						(new StringBuffer()).append("").append(level)
								.toString());
				TileGameEngine.setEntryLabel(19, 11 + GameState.offC,
						getSlotName(GameState.selectedRow));
			}
			updateSlotIcon(tab);
		}
	}

	/**
	 * Shows the bonus icon only when field 5 of the selected row is not -1, and offsets its frame
	 * by the bonus kind.
	 */
	private static void updateSlotIcon(int tab) {
		if (GameState.slotData != null) {
			int bonusKind = GameState.slotData[GameState.selectedRow][5];
			int id = 11 + GameState.offD;
			GameState.setItemFlag(19, id, bonusKind > -1);
			if (bonusKind > -1) {
				int frame = MapHelper.getOriginalCell(19, id, 7);
				frame += bonusKind;
				MapHelper.setCell(19, id, 7, frame);
			}
		}
	}

	/**
	 * Shows or hides detail items 21 to 50. In the tutorial it also toggles its guide items and
	 * keeps entries 24, 25 and item 27 off.
	 */
	private static void refreshFlags(boolean shown) {
		TileGameEngine.setRangeFlags(19, 21, 50, shown);
		if (GameState.inTutorial) {
			GameState.setItemFlag(19, 54, shown);
			TileGameEngine.setRangeFlags(19, 33, 33, shown);
			TileGameEngine.setRangeFlags(19, 51, 52, shown);
			TileGameEngine.setEntryEnabled(19, 24, false);
			TileGameEngine.setEntryEnabled(19, 25, false);
			TileGameEngine.setRangeFlags(19, 27, 27, false);
			TileGameEngine.setRangeFlags(19, 56, 57, shown);
		}
	}

	/**
	 * Sets cell 7 to its original value plus the given value and cell 9 to that result plus 6. For
	 * example, base 10 with kind 2 gives 12 and 18.
	 */
	private static void advanceCounter(int id, int value) {
		value = MapHelper.getOriginalCell(19, id, 7) + value;
		MapHelper.setCell(19, id, 7, value);
		MapHelper.setCell(19, id, 9, value + 8 - 2);
	}

	/**
	 * Enables the tab buttons 5, 7 and 9 on layer 20 except the one for the given tab. Tab 1
	 * disables entry 7.
	 */
	private static void updateTabButtons(int tab) {
		for (int j = 0; j < 3; j++) {
			boolean enabled = true;
			if (tab == j)
				enabled = false;
			TileGameEngine.setEntryEnabled(20, 5 + (j << 1), enabled);
		}
	}

	/**
	 * Generates a new row for every row whose field 6 is 0 or less, meaning it has no mission,
	 * then saves. It does nothing without slot data or during the tutorial.
	 */
	public static void updateSlots() {
		if (GameState.slotData != null && !GameState.inTutorial) {
			for (int i = 0; i < GameState.slotData.length; i++)
				if (GameState.slotData[i][6] <= 0)
					initSlot(i);

			GameStateIO.saveGameState(true);
		}
	}

	/**
	 * Generates one board row. Fields 0 to 2 hold a flag, a random kind and a level drawn from
	 * levelTable, fields 3 and 4 come from updateSlot, field 5 holds an optional bonus kind, field
	 * 6 is -1 for no mission, fields 7 and 8 are level values and field 9 is the fixed 9. Row 0 in
	 * the tutorial gets fixed values instead.
	 */
	public static void initSlot(int row) {
		if (GameState.slotData != null && row >= 0 && row <= GameState.slotData.length) {
			// The flag is 1 only for tutorial row 0, and the kind of that row is set from it
			// below.
			int flagValue = 0;
			if (GameState.inTutorial && row == 0)
				flagValue = 1;
			GameState.slotData[row][0] = flagValue;
			int levelRow = GameState.level - 1;
			if (GameState.levelTable != null && levelRow < GameState.levelTable.length) {
				int kind;
				// A first draw of 1 forces kind 2. Any other first draw leaves the kind to a
				// second draw over the same range.
				if (GameState.randomRange(0, 2) == 1)
					kind = 2;
				else
					kind = GameState.randomRange(0, 2);
				if (GameState.inTutorial && row == 0)
					kind = flagValue;
				GameState.slotData[row][1] = kind;
				// The level is drawn between the pair of columns for this kind in row
				// level-1. Kind 1 uses columns 2 and 3, with the upper bound passed plus one.
				int level = GameState.randomRange(
						GameState.levelTable[levelRow][kind << 1],
						GameState.levelTable[levelRow][(kind << 1) + 1] + 1);
				if (GameState.inTutorial && row == 0)
					level = 14;
				GameState.slotData[row][2] = level;
				updateSlot(row, flagValue);
				// A draw of 25 or less from randomRange(0, 101) gives the row a bonus kind picked
				// from kindPool. Tutorial row 0 never gets one.
				boolean bonus = GameState.randomRange(0, 101) <= 25;
				int value = -1;
				if (bonus && (!GameState.inTutorial || row != 0))
					value = GameState.kindPool[GameState.randomRange(0,
							GameState.kindPool.length)];
				GameState.slotData[row][5] = value;
				// -1 marks the row as carrying no mission. enterLevel and updateSlots treat any
				// value of 0 or less that way.
				GameState.slotData[row][6] = -1;
				// Fields 7 and 8 use row level itself, clamped to the last row, unlike the
				// level range above.
				if ((value = GameState.level) >= GameState.levelTable.length)
					value = GameState.levelTable.length - 1;
				GameState.slotData[row][7] = GameState.levelTable[value][6];
				GameState.slotData[row][8] = GameState.levelTable[value][7];
				// Tutorial row 0 takes fields 7 and 8 from fields 13 and 14 of mission 1 instead
				// of the level table.
				if (GameState.inTutorial && row == 0) {
					GameState.slotData[row][7] = MissionManager.getMissionField(1, 13);
					GameState.slotData[row][8] = MissionManager.getMissionField(1, 14);
				}
				// Field 9 is decoded later with BitReader.getFirstField by enterLevel and
				// markRowUsed.
				GameState.slotData[row][9] = 9;
			}
		}
	}

	/**
	 * Picks the text ids of fields 3 and 4, which getSlotName later passes to getText as the
	 * second and first argument. The kind selects a row of idRanges, so a value outside 0 to 2
	 * would index past the table.
	 */
	public static void updateSlot(int row, int kind) {
		int idRanges[][] = {
				{ 2207, 2216 }, { 2217, 2226 }, { 2227, 2236 }
		};
		// Field 3 comes from one shared id range, and field 4 from the ten-id block for the kind, so
		// kind must be 0..2.
		int nameId = GameState.randomRange(2175, 2195);
		// Tutorial row 0 gets the fixed name id 2194.
		if (GameState.inTutorial && row == 0)
			nameId = 2194;
		int titleId = GameState.randomRange(idRanges[kind][0], idRanges[kind][1] + 1);
		GameState.slotData[row][3] = nameId;
		GameState.slotData[row][4] = titleId;
	}

	/**
	 * Mission 26 counts as special in any state other than 0 and 5, and never when missionState
	 * has 26 or fewer entries. On screen 14, a special state makes actions 28 and 29 and shop
	 * column 1 ask for confirmation first.
	 */
	public static boolean isSpecialState() {
		boolean special = false;
		if (26 < GameState.missionState.length)
			special = GameState.missionState[26] != 0
					&& GameState.missionState[26] != 5;
		return special;
	}

	/**
	 * Turns a board row into mission 26. It sets the mission state to 1 and copies the row's
	 * fields into its definition. Each value is cast to short before it is stored.
	 */
	public static void markRowUsed(int row[]) {
		if (26 < GameState.missionState.length) {
			GameState.missionState[26] = 1;
			GameState.missionDefs[26][2] = 0;
			GameState.missionDefs[26][5] = -1;
			// The row's fields map as 7 to 13, 8 to 14, 3 to 23 and 4 to 22, and field 24 gets a
			// new random value between 2064 and 2073.
			GameState.missionDefs[26][13] = (short) row[7];
			GameState.missionDefs[26][14] = (short) row[8];
			GameState.missionDefs[26][23] = (short) row[3];
			GameState.missionDefs[26][22] = (short) row[4];
			GameState.missionDefs[26][24] = (short) GameState.randomRange(
					2064,
					2073);
			int item;
			if ((item = BitReader.getFirstField(row[9], 0)) != -1)
				GameState.missionDefs[26][5] = (short) item;
			// The first ten fields are also kept in unitBuf. The copy is skipped when the row
			// passed in is unitBuf itself.
			if (row != GameState.unitBuf)
				System.arraycopy(row, 0, GameState.unitBuf, 0,
						10);
		}
	}

	/**
	 * Re-stamps every time base to now. This is called wherever an elapsed time comes out
	 * negative.
	 */
	private static void initTimers() {
		GameState.lastCheck = GameState.baseTime = System
				.currentTimeMillis() + GameState.timeOffset;
		GameState.sessionBase = GameState.baseTime;
		// The three cooldowns start 10800000 ms, which is 3 hours, in the past, so they count as
		// ready straight away.
		GameState.cooldownStarts = (new long[] {
				GameState.baseTime - 10800000L,
				GameState.baseTime - 10800000L, GameState.baseTime - 10800000L
		});
	}

	/**
	 * Recomputes each cooldown's readiness, meaning at least 10800 seconds since it started.
	 * Entries 0 and 1 of its row are enabled and items 2 and 3 shown when ready, while item 4, its
	 * timer label, is shown only while it is still counting.
	 */
	public static void refreshUnlocks() {
		int ids[][] = {
				{ 97, 98, -1, -1, 99 }, { 102, 103, 107, 108, 104 },
				{ 109, 110, 114, 115, 111 }
		};
		if (GameState.cooldownStarts != null) {
			for (int i = 0; i < GameState.cooldownStarts.length; i++) {
				long elapsed;
				// A negative elapsed time re-stamps every base and is then treated as a full 3
				// hours, so the cooldown becomes ready.
				if ((elapsed = System.currentTimeMillis()
						- GameState.cooldownStarts[i] + GameState.timeOffset) < 0L) {
					initTimers();
					elapsed = 10800000L;
				}
				GameState.cooldownReady[i] = (int) (elapsed / 1000L) >= 10800;
				TileGameEngine.setEntryEnabled(11, ids[i][0], GameState.cooldownReady[i]);
				TileGameEngine.setEntryEnabled(11, ids[i][1], GameState.cooldownReady[i]);
				GameState.setItemFlag(11, ids[i][2], GameState.cooldownReady[i]);
				GameState.setItemFlag(11, ids[i][3], GameState.cooldownReady[i]);
				GameState.setItemFlag(11, ids[i][4], !GameState.cooldownReady[i]);
			}

		}
	}

	/**
	 * Handles the two buttons of the dialog opened by handleCommandWithArg. Item 61 cancels and
	 * goes back to savedScreen. Item 63 drops mission 26 and then runs the action that was held
	 * back, chosen by pendingType. Any other item returns at once and leaves showingNotice set.
	 */
	public static void handleConfirmCommand(int item) {
		command: switch (item) {
			case 61:
				EventPlayer.playEffect(27);
				MapHelper.clearLayer(19);
				GameState.removeRange(19, 58, 64);
				// When going back to screen 5, the menu is preset to item 100.
				if (GameState.savedScreen == 5) {
					GameState.menuItems = new int[] { 100 };
					GameState.selectedItem = 100;
				}
				GameLoop.changeScreen(GameState.savedScreen);
				TileGameEngine.setFlagsForAll(false);
				break;

			case 63:
				MapHelper.clearLayer(19);
				GameLoop.changeScreen(GameState.savedScreen);
				// Confirming sets mission 26 back to state 0 before it is removed, which is what
				// lets the held action create a new one.
				if (26 < GameState.missionState.length) {
					GameState.missionState[26] = 0;
					GameState.missionDefs[26][3] = 26;
				}
				MissionManager.removeMission(26);
				GameState.removeRange(19, 58, 64);
				TileGameEngine.clearEntries();
				GameState.dirty = false;
				// cases without a pending target fall through to the next one
				switch (GameState.pendingType) {
					case 0:
						if (GameState.pendingUnit != null) {
							GameStateIO.handleInput(GameState.pendingUnit);
							GameState.pendingUnit = null;
							break command;
						}

					case 1:
						if (GameState.savedMode == 3
								&& GameState.selectedRow != -1) {
							enterLevel(GameState.selectedRow);
							break command;
						}

					case 3:
						if (GameState.savedMode == 4
								&& GameState.pendingSlot != -1) {
							startLevel(GameState.pendingSlot);
							GameState.nextScreen = 17;
							break command;
						}
						break;

					// Type 2 goes straight to the tail below: back to screen 0, the tabs rebuilt
					// and level 17 loaded.
					case 2:
						break;

					case 5:
						startRound(GameState.selectedRow);
						GameState.nextScreen = 17;
						break command;

					case 7:
						BattleController2.handleMenuSelect(9);
						break command;

					// Types that are not listed end the command without the tail.
					default:
						break command;
				}
				// This tail is reached by type 2, and by types 0, 1 and 3 when their test fails.
				// For example, type 1 with savedMode 2 fails both the case 1 and case 3 tests and
				// ends here.
				GameLoop.changeScreen(0);
				ItemStore.createTabs();
				GameState.loadLevel(17);
				break;

			default:
				return;
		}
		// Only the two dialog items reach this line.
		GameState.showingNotice = false;
	}

	/**
	 * Starts or ends a care session with a unit. It stamps every time base and marks all three
	 * cooldowns ready. With a unit, it records the unit's id as discovered, adds achievement
	 * progress the first time, caches kind, level and params for restoreSession and triggers
	 * missions. With null, it clears those caches. Both cases then fill the gauge, refresh the
	 * clocks and save.
	 */
	public static void startSession(PlayerUnit unit) {
		GameState.sessionBase = GameState.baseTime = System.currentTimeMillis() + GameState.timeOffset;
		// Unlike initTimers, this loop writes into the existing cooldownStarts array and sets
		// cooldownReady directly, so both arrays must already exist.
		for (int i = 0; i < GameState.cooldownStarts.length; i++) {
			GameState.cooldownStarts[i] = GameState.baseTime - 10800000L;
			GameState.cooldownReady[i] = true;
		}
		GameState.currentUnit = unit;
		if (unit != null)
			GameState.hasUnit = true;
		else
			GameState.hasUnit = false;
		GameState.lastCheck = System.currentTimeMillis() + GameState.timeOffset;
		if (unit != null) {
			int id = unit.getParam8();
			GameState.selectedId = id;
			// The id is split into hundreds and remainder, and each group owns eight entries of
			// discovered. For example, id 203 gives group 2, index 3 and entry 19.
			int group = id / 100;
			int index = id % 100;
			boolean firstTime = GameState.discovered[(group << 3) + index] < 1;
			GameState.discovered[(group << 3) + index] = 1;
			if (firstTime) {
				switch (group) {
					case 0:
						GameState.addAchievementProgress(15, 0);
						break;

					case 1:
						GameState.addAchievementProgress(18, 0);
						break;

					case 2:
						GameState.addAchievementProgress(16, 0);
						break;

					case 3:
						GameState.addAchievementProgress(17, 0);
						break;

					default:
						break;
				}
				// count the groups with at least one discovered entry
				int found = 0;
				for (int g = 0; g < 8; g++) {
					for (int k = 0; k < 4; k++) {
						if (GameState.discovered[(g << 3) + k] > 0) {
							found++;
							break;
						}
					}
				}
				// Only the first incomplete mission whose column 3 is 19 is checked. It gets
				// progress only when the number of groups found is greater than its recorded
				// value, and the loop stops there.
				for (int q = 0; q < GameState.missionData.length - 1; q++) {
					if (!GameState.isComplete[q] && 19 == GameState.missionData[q][3]) {
						if (found > GameState.progress[q][0])
							GameState.addAchievementProgress(19, 0);
						break;
					}
				}
			}
		} else {
			GameState.selectedId = -1;
		}
		if (unit != null)
			GameState.unitKind = unit.getGraphic();
		else
			GameState.unitKind = -1;
		if (unit != null)
			GameState.unitLevel = unit.getParam5();
		else
			GameState.unitLevel = 0;
		if (unit != null) {
			// unitParams is allocated once with 11 entries and then filled from the slots of the
			// unit, which was just stored as currentUnit.
			if (GameState.unitParams == null)
				GameState.unitParams = new int[11];
			if (GameState.currentUnit != null && GameState.currentUnit.slots != null)
				System.arraycopy(GameState.currentUnit.slots, 0, GameState.unitParams, 0, 11);
			BattleController2.triggerMissions(1, -1, 1, unit.getParam5(), -1, -1);
		} else {
			GameState.unitParams = null;
		}
		// Adding 100 with clamping always leaves the gauge full.
		changeGauge(100, true);
		refreshClocks(false);
		GameStateIO.saveGameState(false);
	}

	/**
	 * Opens the confirmation dialog on layer 19, items 58 to 64, with choices 61 and 63. It stores
	 * the unit and type that handleConfirmCommand reads later and saves gameMode and subState as
	 * savedScreen and savedMode before switching to mode 5.
	 */
	public static void handleCommandWithArg(PlayerUnit unit, int type) {
		GameState.loadScreen(19);
		GameState.pendingType = type;
		TileGameEngine.setFlagsForAll(true);
		// The range is removed before it is added, so a repeated call does not stack the dialog
		// twice.
		GameState.removeRange(19, 58, 64);
		TileGameEngine.addRange(19, 58, 64);
		GameState.menuItems = new int[] { 61, 63 };
		GameState.selectedIndex = 0;
		GameState.pendingUnit = unit;
		GameState.savedScreen = GameState.gameMode;
		GameState.savedMode = GameState.subState;
		GameState.gameMode = 5;
		GameState.showingNotice = true;
	}

	/**
	 * Runs care actions and prompt buttons. Items that are not listed do nothing.
	 */
	public static void handleMenuCommand(int item) {
		switch (item) {
			default:
				break;

			case 97:
				// Starting cooldown 0 now makes refreshUnlocks disable its buttons for the next
				// 10800 seconds.
				GameState.cooldownStarts[0] = System.currentTimeMillis() + GameState.timeOffset;
				refreshUnlocks();
				changeGauge(10, true);
				GameState.panelOne.setAnimation(19, 1);
				GameState.panelTwo.setAnimation(18, 1);
				GameState.addAchievementProgress(1, 0);
				EventPlayer.playEffect(17);
				GameState.coinsChanged = false;
				GameStateIO.saveGameState(false);
				break;

			case 102:
				// Actions 102, 109 and 116 remember the cursor in prevSel, set the titles and set
				// pendingReturn, which hides the care highlight.
				GameState.prevSel = GameState.selectedIndex;
				GameState.actionKind = 0;
				GameState.purchaseType = 1;
				GameState.setTitles(GameState.getString(1246), GameState
						.getString(1247));
				GameState.pendingReturn = true;
				break;

			case 109:
				GameState.prevSel = GameState.selectedIndex;
				GameState.purchaseType = 2;
				GameState.actionKind = 0;
				GameState.setTitles(GameState.getString(1246), GameState
						.getString(1247));
				GameState.pendingReturn = true;
				break;

			case 116:
				GameState.prevSel = GameState.selectedIndex;
				GameState.actionKind = 1;
				GameState.setTitles(GameState.getString(1119), GameState
						.getString(1120));
				GameState.pendingReturn = true;
				break;

			case 140:
				// findUnit(99) is called up to six more times, and the loop stops early once
				// getParam1 returns 0. The unit from the last call is the one used below.
				PlayerUnit unit = GameLoop.findUnit(99);
				for (int k = 0; k <= 5; k++)
					if ((unit = GameLoop.findUnit(99)).getParam1() == 0)
						break;

				BitReader.ensureImages();
				// A temporary TileMap in sprites[0] gives placeUnit somewhere to draw. The poolB
				// reference is cleared afterwards, but sprites[0] keeps the map.
				GameState.poolB[0] = new TileMap();
				GameState.poolB[0].setValue(GameState.defaultTile, 0);
				BattleController.register(GameState.poolB[0]);
				GameState.sprites[0] = GameState.poolB[0];
				BitReader.placeUnit(0, unit.slots, false);
				GameState.poolB[0] = null;
				BitReader.dropTileImages();
				BattleController2.enterFashionBattle(unit);
				GameState.battleActive = true;
				GameState.dirty = true;
				GameLoop.changeScreen(1);
				GameState.busy = false;
				break;

			case 137:
			case 147:
				// Below level 5 the default menu opens. Otherwise addCoins(5, false) runs and
				// the gauge is raised by 100, capped at 100.
				if (GameState.level < 5) {
					GameMenu.showDefaultMenuQ();
				} else {
					GameState.addCoins(5, false);
					changeGauge(100, true);
					GameState.busy = false;
					GameState.removeRange(11, 134, 143);
					TileGameEngine.clearEntries();
					EventPlayer.playEffect(28);
				}
				// From either branch, no coins left closes to screen 0 without marking the state
				// dirty.
				if (GameState.coins <= 0) {
					GameState.dirty = false;
					GameLoop.changeScreen(0);
				}
				break;

			case 142:
				GameState.dirty = true;
				GameLoop.changeScreen(6);
				GameState.removeRange(11, 134, 143);
				GameState.busy = false;
				// Ending the session first makes restoreSession lay out the empty care state.
				startSession(null);
				restoreSession();
				break;

			case 151:
				// Ends the session. restoreSession only runs when gameMode is 6, and otherwise the
				// state is just marked clean.
				startSession(null);
				GameState.busy = false;
				GameState.removeRange(11, 144, 152);
				TileGameEngine.clearEntries();
				if (GameState.gameMode == 6)
					restoreSession();
				else
					GameState.dirty = false;
				break;

			case 156:
			case 77:
				EventPlayer.playEffect(27);
				returnToMenu();
				GameState.menuOpen = false;
				// After leaving, sprite slots 178 to 187 are freed.
				for (int sprite = 178; sprite <= 187; sprite++)
					if (GameState.sprites[sprite] != null)
						GameState.sprites[sprite] = null;

				break;

			case 130:
				// Item 130 closes the reward panel that tickTime opened and turns the three action
				// buttons back on.
				int buttons[] = { 97, 102, 109 };
				for (int j = 0; j < buttons.length; j++)
					TileGameEngine.setEntryEnabled(11, buttons[j], true);

				GameState.removeRange(11, 127, 133);
				GameState.roundActive = false;
				if (GameState.gameMode == 6) {
					returnToMenu();
					GameLoop.changeScreen(0);
					ItemStore.createTabs();
				}
				if (GameState.coins <= 0) {
					GameState.dirty = false;
					GameLoop.changeScreen(0);
				}
				break;
		}
	}

	/**
	 * Leaves the care screen. It clears panels, entries, input and layer 11 and reloads sprites.
	 * In subState 0 it goes to screen 3 and loads screen 9. Otherwise it restores the layout group
	 * for screenId and goes to screen 0.
	 */
	public static void returnToMenu() {
		GameState.panelOne = null;
		GameState.panelTwo = null;
		GameState.dirty = false;
		// The NPC panel that care was opened from closes.
		BitReader.resetState();
		TileGameEngine.clearEntries();
		GameState.clearInput();
		MapHelper.clearLayer(11);
		if (GameState.sprites[13] == null)
			SpriteView.loadSprite(13, "/6");
		GameState.setScreen(4);
		SpriteView.loadSprite(70, "/6");
		// The early return skips the layout and sprite 86 reloads below.
		if (GameState.subState == 0) {
			GameLoop.changeScreen(3);
			GameState.loadScreen(9);
			return;
		}
		GameState.menuOpen = true;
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

			default:
				break;
		}
		SpriteView.loadSprite(86, "/6");
		GameState.roundActive = false;
		GameLoop.changeScreen(0);
	}

	/**
	 * Refreshes the care clocks. Labels 83 and 84 show the largest nonzero unit of the session
	 * time, labels 86 to 89 count down to the next 12-hour reward period, and labels 99, 104 and
	 * 111 show the time left on busy cooldowns. Labels are rewritten only when their value
	 * changes, unless force is true.
	 */
	public static void refreshClocks(boolean force) {
		if (GameState.currentUnit != null) {
			int parts[] = splitSeconds(getSessionSeconds());
			int largest = 0;
			if (parts != null) {
				// The largest unit starts at seconds, so an all-zero split shows 0 with the
				// seconds string. For example, 90000 seconds splits into {1, 1, 0, 0} and shows 1
				// day.
				largest = parts.length - 1;
				for (int k = 0; k < parts.length; k++)
					if (parts[k] != 0) {
						largest = k;
						break;
					}

			}
			int value;
			// A true force has the labels rewritten even when the values are unchanged.
			if ((value = parts[largest]) != GameState.hourValue || force) {
				GameState.hourValue = value;
				TileGameEngine.setEntryLabel(11, 83,
						(new StringBuffer()).append("").append(
								GameState.hourValue).toString());
				TileGameEngine.setEntryLabel(11, 84, getStringFor(largest));
			}
			// The countdown is what is left of the current 43200-second period since sessionBase.
			// For example, 50000 seconds elapsed leaves 36400, which splits into 10 hours and 6
			// minutes, stored in minuteValue and secondValue.
			parts = splitSeconds(43200 - getElapsedSeconds() % 43200);
			int hours;
			int minutes;
			hours = parts[1];
			minutes = parts[2];
			// tickTime runs after the countdown is computed, so a period it consumes here shows
			// only on the next refresh.
			tickTime();
			if (hours != GameState.minuteValue || force) {
				GameState.minuteValue = hours;
				TileGameEngine.setEntryLabel(11, 86, (new StringBuffer())
						.append("").append(GameState.minuteValue)
						.toString());
				TileGameEngine.setEntryLabel(11, 87, getStringFor(1));
			}
			if (minutes != GameState.secondValue || force) {
				GameState.secondValue = minutes;
				TileGameEngine.setEntryLabel(11, 88, (new StringBuffer())
						.append("").append(GameState.secondValue)
						.toString());
				TileGameEngine.setEntryLabel(11, 89, getStringFor(2));
			}
			int labelIds[] = {
					99, 104, 111
			};
			long elapsed;
			if (GameState.cooldownStarts != null) {
				// Only cooldowns still counting are shown, as hh:mm:ss. Once one reaches 10800
				// seconds, refreshUnlocks flips it to ready.
				for (int timer = 0; timer < GameState.cooldownStarts.length; timer++)
					if (!GameState.cooldownReady[timer]) {
						if ((elapsed = System.currentTimeMillis()
								- GameState.cooldownStarts[timer] + GameState.timeOffset) < 0L) {
							// After a re-stamp the elapsed time is taken as 0, so this pass shows
							// 03:00:00. initTimers has already back-dated the start, so the next
							// pass finds the cooldown ready.
							initTimers();
							elapsed = 0L;
						}
						if ((int) (elapsed / 1000L) < 10800) {
							String text = formatDuration(10800 - (int) (elapsed / 1000L));
							TileGameEngine.setEntryLabel(11,
									labelIds[timer], text);
							continue;
						}
						refreshUnlocks();
					}

			}
		}
	}

	/**
	 * Lowers the gauge for every full 1800 seconds since lastCheck. At 0 it opens the item 147 and
	 * 151 prompt, and below 30 it opens the warning with items 140, 142 and 137. It then grants a
	 * weighted random reward once 43200 seconds of progress have built up.
	 */
	public static void tickTime() {
		boolean prompted = false;
		int gauge = GameState.gauge;
		long now;
		int elapsed;
		// the gauge drops by one every 1800 seconds
		if ((elapsed = (int) (((now = System.currentTimeMillis() + GameState.timeOffset) - GameState.lastCheck) / 1000L)) >= 1800) {
			// The leftover seconds are kept. For example, 4000 seconds lowers the gauge by 2 and
			// sets lastCheck 400 seconds back from now.
			GameState.lastCheck = now - elapsed % 1800 * 1000L;
			changeGauge(elapsed / 1800, false);
			// The screen is dimmed with a translucent fill before each prompt.
			if (GameState.gauge <= 0) {
				GameState.setColor(-1358954496);
				GameState.fillRect(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
				GameState.busy = true;
				GameState.selectedIndex = 0;
				GameState.menuItems = new int[] { 147, 151 };
				TileGameEngine.addRange(11, 144, 152);
				prompted = true;
			} else if (GameState.gauge < 30 && GameState.stageState != 2) {
				// The stageState check stops the warning from reopening while a prompt or reward
				// is already showing.
				GameState.warningShown = true;
				GameState.setColor(-1358954496);
				GameState.fillRect(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
				GameState.busy = true;
				GameState.selectedIndex = 0;
				GameState.menuItems = new int[] { 140, 142, 137 };
				String text = GameState.replaceText(GameState.getString(MapHelper.getOriginalCell(11, 138, 11)),
						"{x}", (new StringBuffer()).append("").append(5).toString());
				TileGameEngine.addRange(11, 134, 143);
				TileGameEngine.setEntryLabel(11, 138, text);
				prompted = true;
			}
			// Either prompt sets stage 2, switches to screen 6 and saves at once.
			if (prompted) {
				GameState.stageState = 2;
				GameLoop.changeScreen(6);
				GameStateIO.saveGameState(true);
			}
		}
		int seconds = getElapsedSeconds();
		// Progress is capped at the gauge from before this call's decay times 1800. For example,
		// gauge 20 caps at 36000 seconds, which is below 43200, so no reward is given.
		int limit = gauge * 1800;
		if (seconds >= limit)
			seconds = limit;
		// A reward needs 43200 s (12 hours) of capped progress, a gauge above 30 and a nonzero
		// partner level (unitLevel, which also picks the gift table).
		if (seconds >= 43200 && GameState.gauge > 30 && GameState.unitLevel != 0) {
			GameState.roundActive = true;
			GameState.selectedIndex = 0;
			GameState.menuItems = new int[] { 130 };
			GameState.dirty = true;
			SpriteView.loadSprite(7, "/6");
			SpriteView.loadSprite(15, "/6");
			SpriteView.loadSprite(5, "/6");
			// A reward is granted only while entry 77 is absent from layer 11.
			if (TileGameEngine.findEntryIndex(11, 77) == -1) {
				// When capped, sessionBase is first moved so that elapsed equals the cap, then one
				// 12-hour period is consumed.
				if (seconds >= limit)
					GameState.sessionBase = System.currentTimeMillis() + GameState.timeOffset - limit * 1000;
				GameState.sessionBase += 43200000L;
				TileGameEngine.addRange(11, 127, 133);
				// The reward tier is the level group minus 1, at most 4. For example, level 1 to
				// 100 uses tier 0.
				int tier = getLevelGroup(GameState.unitLevel);
				if (--tier > 4)
					tier = 4;
				// pick a weighted random reward from the tier's table
				int table[][] = RewardTable.rewards[tier];
				int roll = GameState.randomRange(0, 101);
				int row;
				// Each row's weight in column 0 is subtracted from the roll until the roll drops
				// to 0 or below. For example, weights 50 and 30 with roll 60 stop at row 1. A roll
				// above the total falls back to the last row.
				for (row = 0; row < table.length && (roll -= table[row][0]) > 0; row++)
					;
				if (row >= table.length)
					row = table.length - 1;
				int amount = table[row][2];
				int kind = table[row][1];
				String text = "";
				switch (kind) {
					case 0:
						text = GameState.getString(1227);
						GameState.addCash(amount, true);
						break;

					case 1:
						text = GameState.getString(1054);
						GameState.purchaseCounts[1] += amount;
						break;

					case 2:
						text = GameState.getString(1049);
						GameState.purchaseCounts[4] += amount;
						break;

					case 3:
						text = GameState.getString(1051);
						GameState.purchaseCounts[2] += amount;
						break;

					case 4:
						text = GameState.getString(1053);
						GameState.purchaseCounts[0] += amount;
						break;

					case 5:
						text = GameState.getString(180);
						GameState.addCoins(amount, true);
						break;

					default:
						break;
				}
				ItemStore.refreshItems();
				// Kinds 0 and 5 go through addCash and addCoins and show only their
				// label. The other kinds append " X " and the amount.
				if (kind != 0 && kind != 5)
					text = (new StringBuffer()).append(text).append(" X ").append(amount).toString();
				TileGameEngine.setEntryLabel(11, 133, text);
				GameLoop.changeScreen(6);
				GameState.stageState = 2;
				// The kind indexes the icon table for item 132: cell 5 gets the sprite and cell 7
				// the frame. This covers kinds 0 to 5.
				int icons[][] = {
						{ 5, 0 }, { 7, 9 }, { 15, 2 }, { 15, 0 }, { 7, 10 }, { 5, 4 }
				};
				MapHelper.setCell(11, 132, 5, icons[kind][0]);
				MapHelper.setCell(11, 132, 7, icons[kind][1]);
			}
		}
	}

	public static void changeGauge(int amount, boolean add) {
		// Adds when add is true and subtracts otherwise, clamping to 0..100. The gauge frame is
		// then derived again.
		if ((GameState.gauge += add ? amount : -amount) < 0)
			GameState.gauge = 0;
		else if (GameState.gauge > 100)
			GameState.gauge = 100;
		setRateFrame(11, 59, GameState.gauge);
	}

	/**
	 * The parts 0 to 3 follow splitSeconds' order of days, hours, minutes and seconds.
	 */
	private static String getStringFor(int part) {
		return GameState.getString(new int[] {
				1115, 1114, 1113, 1112
		}[part]);
	}

	/**
	 * Splits seconds into days, hours, minutes and seconds. For example, 3725 gives {0, 1, 2, 5}.
	 */
	private static int[] splitSeconds(int seconds) {
		int sizes[] = {
				86400, 3600, 60, 1
		};
		int parts[] = new int[4];
		for (int j = 0; j < parts.length; j++) {
			parts[j] = seconds / sizes[j];
			seconds %= sizes[j];
		}

		return parts;
	}

	/**
	 * Builds hh:mm:ss without the day part, padding single digits with 0. For example, 3725 gives
	 * 01:02:05.
	 */
	private static String formatDuration(int seconds) {
		int parts[] = splitSeconds(seconds);
		String text = "";
		for (int j = 1; j < parts.length; j++) {
			if (parts[j] <= 9)
				text = text + "0";
			text = text + parts[j];
			if (j < parts.length - 1)
				text = text + ":";
		}

		return text;
	}

	/**
	 * Seconds since baseTime, the session start. A negative value re-stamps every base and returns
	 * 0.
	 */
	private static int getSessionSeconds() {
		int seconds;
		if ((seconds = (int) ((System.currentTimeMillis() - GameState.baseTime + GameState.timeOffset) / 1000L)) < 0) {
			initTimers();
			seconds = 0;
		}
		return seconds;
	}

	/**
	 * Seconds since sessionBase, which tickTime moves forward by one period per reward. A negative
	 * value re-stamps every base and returns 0.
	 */
	private static int getElapsedSeconds() {
		int seconds;
		if ((seconds = (int) ((System.currentTimeMillis() - GameState.sessionBase + GameState.timeOffset) / 1000L)) < 0) {
			initTimers();
			seconds = 0;
		}
		return seconds;
	}

	/**
	 * Closing the board removes layer-19 items 0 to 60 after loading layout group 15.
	 */
	private static void closeBoard() {
		MenuUi.loadLayoutGroup(15);
		GameState.removeRange(19, 0, 60);
	}

	/**
	 * Starts a round on level 16 for a board row. The row's level becomes targetRow and its kind,
	 * remapped, becomes targetCol.
	 */
	private static void startRound(int row) {
		GameState.setupMode = 0;
		GameState.pendingLock = true;
		GameState.loadLevel(16);
		int kind = GameState.slotData[row][1];
		int level = GameState.slotData[row][2];
		// The kinds rotate as 0 to 2, 1 to 0 and 2 to 1.
		if (kind == 0)
			kind = 2;
		else if (kind == 1)
			kind = 0;
		else if (kind == 2)
			kind = 1;
		GameState.lockSet = true;
		GameState.lockFlag = GameState.inTutorial;
		GameState.targetCol = kind;
		GameState.targetRow = level;
	}

	/**
	 * Shows or hides one shop tab on layer 20. The buttons, the header label and tabItemCount are
	 * always set, while items 9 to 20 are added with the status for entry 0 or removed.
	 */
	public static void showTab(int tab, boolean shown) {
		updateTabButtons(tab);
		int resourceIndex = tab;
		if (tab == 1)
			resourceIndex++;
		TileGameEngine.setEntryLabel(20, 6,
				GameState.getString(RandomSource.getResourceId(15, resourceIndex)));
		// The tab's item count is the gap between neighbouring levelBounds. For example, bounds
		// {0, 4, 9} give tab 1 five items.
		GameState.tabItemCount = GameState.levelBounds[tab + 1] - GameState.levelBounds[tab];
		if (shown) {
			TileGameEngine.addRange(20, 9, 20);
			showStatus(0);
			return;
		}
		GameState.removeRange(20, 9, 20);
	}

	public static void shuffleBonuses() {
		// bucket the entries by tier; slot 0 of each bucket holds its size
		int buckets[][] = new int[3][5];
		for (int i = 1; i <= 4 && GameState.unitList != null && i < GameState.unitList.length; i++) {
			int tier = GameState.getTier(GameState.unitList[i]);
			buckets[tier][0]++;
			buckets[tier][buckets[tier][0]] = i;
		}
		int picks[] = { -1, -1, -1 };
		// One pick comes from tier 2 and then one from tier 1. Each chosen position is overwritten
		// by the bucket's last member and the count lowered, so it cannot be drawn again.
		int first = GameState.randomRange(1, buckets[2][0] + 1);
		picks[0] = buckets[2][first];
		buckets[2][first] = buckets[2][buckets[2][0]];
		buckets[2][0]--;
		int second = GameState.randomRange(1, buckets[1][0] + 1);
		picks[1] = buckets[1][second];
		buckets[1][second] = buckets[1][buckets[1][0]];
		buckets[1][0]--;
		// The third pick comes from tier 0 on half the range of draws, and otherwise from whatever
		// tier 2 and 1 members remain.
		if (GameState.randomRange(0, 100) >= 50) {
			int third = GameState.randomRange(1, buckets[0][0] + 1);
			picks[2] = buckets[0][third];
		} else {
			int third;
			// A draw below the remaining tier-2 count picks from tier 2, and the rest pick from
			// tier 1. For example, with one member left in each, 0 takes tier 2 and 1 takes tier
			// 1.
			if ((third = GameState.randomRange(0, buckets[2][0] + buckets[1][0])) < buckets[2][0]) {
				picks[2] = buckets[2][third + 1];
			} else {
				int index = third - buckets[2][0];
				picks[2] = buckets[1][index + 1];
			}
		}
		// Shuffles by swapping each last unshuffled pick with a random pick at or before it, then
		// writes the result through applyBonus.
		for (int length = picks.length; length > 0; length--) {
			int r = GameState.randomRange(0, length);
			int temp = picks[length - 1];
			picks[length - 1] = picks[r];
			picks[r] = temp;
		}
		applyBonus(picks);
	}

	/**
	 * Creates 18 fresh rows when no field of the slot data is positive, including when there is no
	 * data at all, and returns true only then. Eighteen rows match the bound of 18 checked in
	 * setScreen and handleAction.
	 */
	public static boolean ensureSlots() {
		SpriteView.loadSprite(122, "/6");
		int slots[][] = GameState.slotData;
		int count = 0;
		if (slots != null) {
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null) {
					for (int j = 0; j < slots[i].length; j++) {
						if (slots[i][j] > 0)
							count++;
					}
				}
			}
		}
		if (count == 0) {
			GameState.slotData = new int[18][10];
			for (int i = 0; i < 18; i++)
				initSlot(i);
			return true;
		}
		return false;
	}

	/**
	 * Handles shop actions. Action 2 returns to the main screen, 3 goes back to mode 0, and 5 and
	 * 7 switch tabs. Actions from 9 up address a list entry by the cursor and a column.
	 */
	public static void handleShopAction(int action) {
		switch (action) {
			case 2:
				EventPlayer.playEffect(27);
				ItemStore.enterMainScreen();
				return;

			case 3:
				EventPlayer.playEffect(27);
				EventPlayer.playEffect(27);
				TileGameEngine.clearEntries();
				ItemStore.enterMode(0);
				return;

			// A tab switch hides the old tab before showing the new one, and does nothing if the
			// tab is already active.
			case 5:
				if (GameState.currentTab != 0) {
					showTab(GameState.currentTab, false);
					GameState.currentTab = 0;
					showTab(0, true);
					updateTabButtons(GameState.currentTab);
					return;
				}
				break;

			case 7:
				if (GameState.currentTab != 1) {
					showTab(GameState.currentTab, false);
					GameState.currentTab = 1;
					showTab(1, true);
					updateTabButtons(GameState.currentTab);
					return;
				}
				break;

			default:
				if (action >= 9) {
					GameState.pendingReturn = false;
					action -= 9;
					int cursor = GameState.selectedIndex;
					// Tab 1 continues the entry numbering after the four entries of tab 0.
					if (GameState.currentTab == 1)
						cursor += 4;
					// The column is the action minus 9, modulo 12. For example, action 10 is
					// column 1 and action 17 is column 8.
					int column = action % 12;
					GameState.pendingSlot = cursor;
					if (cursor >= GameState.levelBounds[0]
							&& cursor < GameState.levelBounds[GameState.levelBounds.length - 1]) {
						if (column == 1) {
							// On screen 14 with a special mission 26, entries of type 0 or 2 go
							// through confirmation type 3 first. handleConfirmCommand then starts
							// the level from pendingSlot.
							if (GameState.screenId == 14 && isSpecialState()) {
								int slot = GameState.pendingSlot;
								int type;
								if ((type = GameState.entryTable[slot][0]) == 0 || type == 2) {
									handleCommandWithArg(null, 3);
									return;
								}
							}
							startLevel(cursor);
							return;
						}
						// Only column 8 reaches this branch. It opens a purchase confirmation for
						// the entry's cost and sets busy.
						if (column != 5 && column == 8) {
							int cost = getItemCost(cursor);
							int k = EventPlayer.indexOfId(GameState.entryTable[cursor][2]);
							String s = (new StringBuffer()).append("").append(GameState.getString(1286)).append(" ")
									.append(GameState.getString(GameState.unitTable[k][4])).toString();
							GameState.prevSel = GameState.selectedIndex;
							EventPlayer.playEffect(30);
							MenuUi.showConfirm(s, GameState.getString(1253), cost);
							GameState.busy = true;
							GameState.selectedIndex = 0;
						}
					}
				}
				break;
		}
	}

	/**
	 * Switches the board page and stores it in menuState, which selects the key handling in
	 * handleKey. Page 0 is the row list. Page 1 shows the details of selectedRow and builds its
	 * menu.
	 */
	public static void setScreen(int page) {
		switch (page) {
			default:
				break;

			case 0:
				showBoardList(true);
				refreshFlags(false);
				updateSlotIcon(GameState.tabPage);
				break;

			case 1:
				showBoardList(false);
				refreshFlags(true);
				int row;
				// Row details are built only for rows 0 to 17.
				if ((row = GameState.selectedRow) >= 0 && row < 18) {
					int kind = GameState.slotData[row][1];
					int level = GameState.slotData[row][2];
					int bonusKind = GameState.slotData[row][5];
					int missionId = GameState.slotData[row][6];
					// The kind offsets the frames of items 40 and 41, and their cell 9 follows 6
					// higher.
					advanceCounter(40, kind);
					advanceCounter(41, kind);
					addValue(38, bonusKind);
					int group;
					if ((group = getCurrentGroup()) > -1)
						addValue(39, group);
					GameState.setItemFlag(19, 38, bonusKind > -1);
					GameState.setItemFlag(19, 39, group > -1);
					int field8 = GameState.slotData[row][8];
					int field7 = GameState.slotData[row][7];
					TileGameEngine.setEntryLabel(19, 23,
							getSlotName(row));
					TileGameEngine.setEntryLabel(19, 49, (new StringBuffer())
							.append("").append(field8).toString());
					TileGameEngine.setEntryLabel(19, 47, (new StringBuffer())
							.append("").append(field7).toString());
					TileGameEngine.setEntryLabel(19, 42, (new StringBuffer())
							.append("").append(level).toString());
					int stats[] = {
							GameState.statA, GameState.statB, GameState.statC
					};
					// The stat shown for the row is statA, statB or statC, picked by the row's
					// kind.
					if (kind >= 0 && kind < stats.length) {
						int stat = stats[kind];
						TileGameEngine.setEntryLabel(19, 43,
								(new StringBuffer()).append("").append(
										stat).toString());
						int textId = MapHelper.getOriginalCell(19, 32, 11);
						int currentGroup = getCurrentGroup();
						boolean noBonus = false;
						GameState.bonusIndex = 0;
						// The row counts as affordable when the price for its kind is at least its
						// level. noBonus is set when there is no bonus kind differing from the
						// current group.
						if (stat >= level) {
							if (bonusKind > -1 && bonusKind != currentGroup) {
								// bonusIndex is the 1-based position of the bonus kind in
								// kindPool. For example, pool {3, 5, 7} with bonus 5 gives 2, and
								// action 31 reads it again for its notice text.
								GameState.bonusIndex = 1 + indexOfValue(bonusKind);
								textId += GameState.bonusIndex;
							} else {
								noBonus = true;
							}
							// Cell 8 of item 43 is 0 when the row is affordable and 1 when it is
							// not.
							MapHelper.setCell(19, 43, 8, 0);
							if (GameState.inTutorial) {
								TileGameEngine.removeEntry(19, 35);
								TileGameEngine.removeEntry(19, 28);
							}
						} else {
							MapHelper.setCell(19, 43, 8, 1);
						}
						TileGameEngine.setEntryEnabled(19, 41,
								stat >= level);
						TileGameEngine.setRangeFlags(19, 29, 30,
								noBonus);
						TileGameEngine.setRangeFlags(19, 31, 32,
								!noBonus);
						TileGameEngine.setEntryLabel(19, 32,
								GameState.getString(textId));
						GameState.setItemFlag(19, 33, !GameState.inTutorial);
						int missionText;
						if (missionId > 0
								&& (missionText = MissionManager.getMissionField(
										missionId, 25)) > 0)
							TileGameEngine.setEntryLabel(19, 33,
									GameState.getString(missionText));
						if (GameState.inTutorial) {
							GameState.setItemFlag(19, 54,
									stat < level);
							GameState.setItemFlag(19, 56,
									stat < level);
							GameState.setItemFlag(19, 57,
									stat < level);
							TileGameEngine.setEntryEnabled(19, 31,
									stat >= level);
							TileGameEngine.setRangeFlags(19, 27, 27,
									stat >= level);
							GameState.setItemFlag(19, 55,
									stat >= level);
							GameState.setItemFlag(19, 51,
									stat < level);
							GameState.setItemFlag(19, 52,
									stat >= level);
						}
						// With noBonus set, cursor 1 selects item 29; otherwise cursor 0 selects item
						// 28.
						if (noBonus) {
							GameState.menuItems = (new int[] {
									28, 29
							});
							GameState.selectedIndex = 1;
						} else {
							GameState.menuItems = (new int[] {
									28, 31
							});
							GameState.selectedIndex = 0;
						}
						// The chosen menu item is made current so that handleKey starts from it.
						GameState.currentItem = GameState.menuItems[GameState.selectedIndex];
					}
				}
				break;
		}
		GameState.menuState = page;
	}

	/**
	 * Reads one key for the board. It is ignored while a popup delay is running. Page 0 moves
	 * between tabs and rows, and page 1 moves through the detail menu. A confirm key runs the
	 * current item through handleAction, and in any state other than 0 the layer-19 items 53 to 60
	 * are drawn.
	 */
	public static void handleKey() {
		if (GameState.popupDelay > 0) {
			MenuUi.refreshMenu();
			return;
		}
		MenuUi.setCurrent(GameState.currentItem);
		int key = GameState.getKey();
		GameState.actionState = -1;
		// In state 9, cursor stepping is frozen, while confirm and the tab keys still run.
		if (GameState.menuState == 0) {
			switch (key) {
				default:
					break;

				case 5:
				case 11:
					GameState.actionState = 0;
					break;

				// A tab key steps the tab index. Only a real change runs the tab action and moves
				// to the new tab's first row, six rows per tab.
				case 3:
				case 10:
					GameState.menuItems = (new int[] {
							5, 7
					});
					GameState.selectedIndex = GameState.tabPage;
					if (GameState.state != 9)
						GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex,
								0,
								GameState.menuItems.length - 1, false, false);
					if (GameState.tabPage != GameState.selectedIndex) {
						GameState.currentItem = GameState.menuItems[GameState.selectedIndex];
						handleAction(GameState.currentItem);
						// tabPage has just been updated through handleAction and selectTab, so
						// this yields the first row of the new tab.
						GameState.selectedRow = 0 + GameState.tabPage * 6;
						refreshCounters(0);
						GameState.currentItem = 17;
					}
					break;

				// Key 18 exits the board through item 3, except in state 9.
				case 18:
					if (GameState.state != 9) {
						GameState.actionState = 0;
						GameState.currentItem = 3;
						GameState.tabPage = 0;
						GameState.selectedRow = 0;
					}
					break;

				case 4:
				case 12:
					GameState.menuItems = (new int[] {
							5, 7
					});
					GameState.selectedIndex = GameState.tabPage;
					if (GameState.state != 9)
						GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex,
								0,
								GameState.menuItems.length - 1, true, false);
					if (GameState.tabPage != GameState.selectedIndex) {
						GameState.currentItem = GameState.menuItems[GameState.selectedIndex];
						handleAction(GameState.currentItem);
						GameState.selectedRow = 0 + GameState.tabPage * 6;
						refreshCounters(0);
						GameState.currentItem = 17;
					}
					break;

				case 1:
				case 8:
					GameState.menuItems = (new int[] {
							17, 17, 17, 17, 17, 17
					});
					if (GameState.selectedIndex == 5 && GameState.state != 9)
						MapHelper.setCell(19, 2, 15, 0);
					// The row is turned into an index within its tab and back again. For example,
					// row 8 on tab 1 is index 2, and stepping up gives index 1 and row 7.
					if (GameState.tabPage == 0)
						GameState.selectedIndex = GameState.selectedRow;
					else
						GameState.selectedIndex = GameState.selectedRow
								% (GameState.tabPage * 6);
					if (GameState.state != 9)
						GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex,
								0,
								GameState.menuItems.length - 1, false, false);
					GameState.selectedRow = GameState.selectedIndex
							+ GameState.tabPage * 6;
					refreshCounters(0);
					if (GameState.selectedIndex == 0 && GameState.state != 9)
						MapHelper.setCell(19, 20, 15, 1);
					GameState.currentItem = GameState.menuItems[GameState.selectedIndex];
					break;

				case 2:
				case 14:
					GameState.menuItems = (new int[] {
							17, 17, 17, 17, 17, 17
					});
					if (GameState.selectedIndex == 0 && GameState.state != 9)
						MapHelper.setCell(19, 20, 15, 0);
					if (GameState.tabPage == 0)
						GameState.selectedIndex = GameState.selectedRow;
					else
						GameState.selectedIndex = GameState.selectedRow
								% (GameState.tabPage * 6);
					if (GameState.state != 9)
						GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex,
								0,
								GameState.menuItems.length - 1, true, false);
					GameState.selectedRow = GameState.selectedIndex
							+ GameState.tabPage * 6;
					refreshCounters(0);
					if (GameState.selectedIndex == 5 && GameState.state != 9)
						MapHelper.setCell(19, 2, 15, 1);
					GameState.currentItem = GameState.menuItems[GameState.selectedIndex];
					break;
			}
		} else if (GameState.menuState == 1)
			switch (key) {
				default:
					break;

				case 5:
				case 11:
					// Item 31 cannot be confirmed with the key. It only plays a sound.
					if (GameState.currentItem == 31) {
						EventPlayer.playEffect(30);
						break;
					}
					GameState.actionState = 0;
					break;

				case 18:
					// Key 18 returns to the list through item 24, and only in state 0 while the
					// notice item 68 is not current.
					if (GameState.currentItem != 68 && GameState.state == 0) {
						GameState.actionState = 0;
						GameState.currentItem = 24;
					}
					break;

				case 1:
				case 8:
					// While item 68, the notice, is current, the cursor stays put.
					if (GameState.currentItem != 68 && GameState.state != 9) {
						GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex,
								0,
								GameState.menuItems.length - 1, false, false);
						GameState.currentItem = GameState.menuItems[GameState.selectedIndex];
					}
					break;

				case 2:
				case 14:
					if (GameState.currentItem != 68 && GameState.state != 9) {
						GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex,
								0,
								GameState.menuItems.length - 1, true, false);
						GameState.currentItem = GameState.menuItems[GameState.selectedIndex];
					}
					break;
			}
		if (GameState.actionState == 0)
			handleAction(GameState.currentItem);
		if (GameState.state != 0) {
			for (int k = 0; k < 8; k++)
				GameState.drawItem(19, k + 53);

		}
	}

	/**
	 * Runs a board item. Items that are not listed, such as the row item 17, open the details of
	 * the selected row.
	 */
	public static void handleAction(int item) {
		switch (item) {
			default:
				EventPlayer.playEffect(29);
				if (GameState.selectedRow >= 0 && GameState.selectedRow < 18)
					setScreen(1);
				break;

			// Outside the tutorial, item 3 closes the board and returns to mode 0.
			case 3:
				if (!GameState.inTutorial) {
					EventPlayer.playEffect(27);
					EventPlayer.playEffect(27);
					closeBoard();
					ItemStore.enterMode(0);
				}
				break;

			case 5:
			case 7:
				if (!GameState.inTutorial) {
					// Item 5 gives tab 0 and item 7 gives tab 1.
					int tab = item - 5;
					if (item > 5)
						tab--;
					selectTab(tab);
				}
				break;

			// Items 25 and 2 close the board to screen 0. They unload its sprites, restore the
			// layout group for screenId and reset the page to the list.
			case 25:
			case 2:
				if (GameState.inTutorial)
					break;
				EventPlayer.playEffect(27);
				closeBoard();
				GameState.dirty = false;
				GameLoop.changeScreen(0);
				GameState.menuOpen = false;
				SpriteView.unloadSprite(122, "/6");
				SpriteView.unloadSprite(81, "/6");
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
				setScreen(0);
				break;

			// Item 24 goes back to the list and puts the cursor back on the selected row within
			// its tab.
			case 24:
				setScreen(0);
				if (!GameState.inTutorial)
					EventPlayer.playEffect(27);
				EventPlayer.playEffect(27);
				GameState.menuItems = (new int[] {
						17, 17, 17, 17, 17, 17
				});
				if (GameState.tabPage == 0)
					GameState.selectedIndex = GameState.selectedRow;
				else
					GameState.selectedIndex = GameState.selectedRow
							% (GameState.tabPage * 6);
				GameState.currentItem = GameState.menuItems[GameState.selectedIndex];
				MenuUi.setCurrent(GameState.currentItem);
				break;

			// Item 28 starts a round, first asking through confirmation type 5 when screen 14 has
			// a special mission 26.
			case 28:
				if (GameState.screenId == 14 && isSpecialState()) {
					handleCommandWithArg(null, 5);
					break;
				}
				startRound(GameState.selectedRow);
				break;

			// Item 29 enters the level, first asking through confirmation type 1 in the same
			// situation.
			case 29:
				if (GameState.screenId == 14 && isSpecialState()) {
					handleCommandWithArg(null, 1);
					break;
				}
				enterLevel(GameState.selectedRow);
				break;

			case 31:
				// The notice text id is the original id of item 66 plus the bonusIndex that
				// setScreen stored.
				int textId = MapHelper.getOriginalCell(19, 66, 11) + GameState.bonusIndex;
				String title = GameState.getString(1251);
				String text = GameState.getString(textId);
				GameState.setMenuPair(7, 170);
				TileGameEngine.addRange(7, 187, 188);
				MapHelper.setCell(7, 187, 7, GameEngine.layers[7][187][9]);
				TileGameEngine.setEntryLabel(7, 169, title);
				TileGameEngine.setEntryLabel(7, 170, text);
				GameState.showingNotice = true;
				GameState.selectedIndex = 0;
				GameState.menuItems = (new int[] {
						68
				});
				break;

			// Closing the notice turns entry 31 back on and restores the detail menu with the
			// cursor on 31.
			case 68:
				EventPlayer.playEffect(27);
				TileGameEngine.setEntryEnabled(19, 31, true);
				GameState.removeRange(19, 65, 69);
				GameState.menuItems = (new int[] {
						28, 31
				});
				GameState.selectedIndex = 1;
				GameState.showingNotice = false;
				break;
		}
	}

	/**
	 * Groups levels in hundreds: 1 to 100 is group 1 and 101 to 200 is group 2. Integer division
	 * truncates toward zero, so level 0 also gives 1.
	 */
	public static int getLevelGroup(int level) {
		return (level - 1) / 100 + 1;
	}

	/**
	 * Returns the hundreds of the current unit's id, the same group startSession records, or -1
	 * without a unit.
	 */
	private static int getCurrentGroup() {
		int group = -1;
		if (GameState.currentUnit != null)
			group = GameState.currentUnit.getParam8() / 100;
		return group;
	}

	/**
	 * The cost is column 2 of the unitTable row that EventPlayer finds for the entry's id.
	 */
	public static int getItemCost(int i) {
		int j = EventPlayer.indexOfId(GameState.entryTable[i][2]);
		int k = GameState.unitTable[j][2];
		return k;
	}

	/**
	 * Maps the gauge to a frame offset: below 30 gives 2, 30 to 59 gives 1, and 60 or more gives
	 * 0.
	 */
	private static int rateOf(int gauge) {
		int rate = 0;
		if (gauge < 30)
			rate = 2;
		else if (gauge < 60)
			rate = 1;
		return rate;
	}

	/**
	 * Returns kindPool.length when the kind is not in the pool.
	 */
	private static int indexOfValue(int kind) {
		int index;
		for (index = 0; index < GameState.kindPool.length; index++) {
			if (GameState.kindPool[index] == kind)
				break;
		}

		return index;
	}

	/**
	 * Returns null for a row outside the slot data or when there is no slot data.
	 */
	private static String getSlotName(int row) {
		String name = null;
		if (GameState.slotData != null && row >= 0 && row < GameState.slotData.length) {
			int nameId = GameState.slotData[row][3];
			name = GameState.getText(GameState.slotData[row][4], nameId);
		}
		return name;
	}


	/** Counts items as given already (the tutorial contest starts with its items given). */
	public static void addItems(int[] items) {
		// Copies items until either the list or the slots run out, each cast to short. Slots past
		// the copied items keep their old values.
		int slot = 0;
		for (int i = 0; i < items.length && slot < GameState.slots.length; i++) {
			GameState.slots[slot++] = (short) items[i];
		}
	}


	/** Forgets the items given in the flirt contest (GameState.slots, kept by BattleController2.finishAction). */
	public static void clear() {
		// -1 marks every slot as empty.
		for (int slot = 0; slot < GameState.slots.length; slot++) {
			GameState.slots[slot] = -1;
		}
	}



	/** A new level fills the energy up. */
	public static void refill() {
		GameState.energy = GameState.maxEnergy;
	}


}
