/**
 * Runs two battle screens and the mission panels, sharing all their state through static GameState
 * fields that these methods read and write in turn. In the turn battle, enterFashionBattle derives
 * hp, progress and eight attack and defense stats; startRound then applies one action per turn,
 * updateBattle times the animations and either hands the turn back or ends the fight, and the draw
 * methods paint it. In the staged battle, enterBattle sets up the option entries and budgets, and
 * updateRound reads keys and moves through stages 0 to 4, draining tierCur from tierMax into
 * progressBase until progressBase meets tierTarget or the budget runs out. The mission code opens
 * mission dialogs, counts progress from game events, and fills randomized rows for the missions
 * between missionRangeStart and missionRangeEnd. resetBattle tears down either battle and nulls
 * the shared fields, so a battle's enter method must run again before its update or draw methods
 * are used.
 */
public final class BattleController2
{
	/**
	 * Runs once, when the class is first initialized. If readTable returns null, enterBattle's
	 * lookup is skipped and missionRow keeps whatever it already held.
	 */
	static
	{
		// The flirt partners' tastes, one row a partner (enterBattle picks the row).
		GameState.missionRowTable = GameState.readTable("flirt");
	}

	/**
	 * Adds amount to a mission's progress and reports whether that completed it. Ids outside
	 * 0..missionCount-1 are ignored and give false. Below the goal, the mission's active slot is
	 * flagged 2, the game is saved, and false is returned. At or past the goal, the state becomes
	 * 4 and true is returned, so the caller runs checkLevelMissions. Example: progress 2, goal 3,
	 * amount 1 gives 3, which is not below 3, so the result is true. The mission is expected to be
	 * in the active list, because slot indexes activeFlags directly.
	 */
	private static boolean addMissionProgress(final int mission, final int amount)
	{
		if(mission >= 0 && mission < GameState.missionCount)
		{
			// Progress is added before the goal test, so it can pass the goal. handleKey(100)
			// passes exactly goal minus progress, which lands on the goal.
			GameState.missionProgress[mission] += amount;
			final int slot = MissionManager.indexOfActive(mission);
			if(GameState.missionProgress[mission] < GameState.missionGoal[mission])
			{
				GameState.activeFlags[slot] = 2;
				GameState.dirtyFlag = 1;
				GameStateIO.saveGameState(false);
				return false;
			}
			GameState.missionState[mission] = 4;
			return true;
		}
		return false;
	}

	/**
	 * Draws the three action button pairs of the turn battle, whose ids match the menuItems 14, 15
	 * and 16 set by enterFashionBattle. Button 14 is the basic action. Buttons 15 and 16 are the
	 * two counted actions: startRound's cases 1 and 3 spend purchaseCounts[0] and
	 * purchaseCounts[1].
	 */
	public static void addActionButtons()
	{
		// menuState is set through setPhase. Phase 0 is the phase in which the user picks the next
		// action.
		final boolean idle = GameState.menuState == 0;
		// Each option is shown as selected only while idle; it is disabled outside idle, when in
		// tutorial step 14, or when charges are exhausted.
		GameState.drawButton(16, 14, idle && 14 == GameState.selectedItem, idle == false || GameState.state == 14);
		GameState.drawButton(16, 17, idle && 14 == GameState.selectedItem, idle == false || GameState.state == 14);
		// purchaseCounts[0] holds the charges left for startRound's case 1.
		GameState.drawButton(16, 15, idle && 15 == GameState.selectedItem, idle == false || GameState.purchaseCounts[0] <= 0);
		GameState.drawButton(16, 18, idle && 15 == GameState.selectedItem, idle == false || GameState.purchaseCounts[0] <= 0);
		// With no charges left, entry 30 is drawn as well. Its highlight does not depend on idle,
		// and it is never drawn disabled.
		if(GameState.purchaseCounts[0] <= 0)
		GameState.drawButton(16, 30, 30 == GameState.selectedItem, false);
		GameState.drawButton(16, 16, idle && 16 == GameState.selectedItem, idle == false || GameState.purchaseCounts[1] <= 0);
		GameState.drawButton(16, 19, idle && 16 == GameState.selectedItem, idle == false || GameState.purchaseCounts[1] <= 0);
		if(GameState.purchaseCounts[1] <= 0)
		GameState.drawButton(16, 31, 31 == GameState.selectedItem, false);
		// The remaining count is printed only while it is positive. An empty slot shows entry 30
		// or 31 instead of a number.
		if(GameState.purchaseCounts[0] > 0)
		GameState.drawText(GameState.graphics, String.valueOf(GameState.purchaseCounts[0]), 16, 20, false, 0, 0);
		if(GameState.purchaseCounts[1] > 0)
		GameState.drawText(GameState.graphics, String.valueOf(GameState.purchaseCounts[1]), 16, 21, false, 0, 0);
	}

	/**
	 * Applies one action in the turn battle. With playerTurn true, the action is picked here for
	 * activeUnit from random rolls, the battleType argument is overwritten, and damage lands on
	 * progressCur while heals go to hp. With playerTurn false, the given battleType is used with
	 * stats 0 and 1, damage lands on hp, and heals go to progressCur. drawHud draws progress under
	 * savedName and hp under heroName. lastDelta gets the signed change for drawBattle. animating
	 * and phaseKind are then set, so updateBattle plays the animation and decides who acts next.
	 */
	public static void startRound(int battleType, final boolean playerTurn)
	{
		int defense;
		int side;
		if(playerTurn)
		{
			int attackChance;
			int healChance;
			short specialChance;
			// Bosses read their three chances from columns 16, 19 and 17 of their typeTable row.
			// Other units derive them from their level, getParam5.
			if(GameState.activeUnit.isBoss())
			{
				attackChance = GameState.typeTable[GameState.activeUnit.getIndex()][16];
				healChance = GameState.typeTable[GameState.activeUnit.getIndex()][19];
				specialChance = GameState.typeTable[GameState.activeUnit.getIndex()][17];
			}
			else
			{
				int level;
				// attackChance gates every choice other than 0, because choice stays 0 when its
				// roll fails. Units at level 3 or below therefore only use case 0. Above level 3,
				// the chance is 20 plus one for each n in 2..level that is even or a multiple of
				// 5. Example: level 6 counts 2, 4, 5 and 6, which gives 24.
				if((level = GameState.activeUnit.getParam5()) <= 3)
					attackChance = 0;
				else
				{
					attackChance = 20;
					for(int n = 2; n <= level; n++)
					if(n % 2 == 0 || n % 5 == 0)
						attackChance++;
				}
				// n starts at 2 and steps by 5, so (n + 3) % 5 is always 0 and every pass adds
				// one. The count is (level - 2) / 5 + 1. Example: level 6 gives 21, and level 12
				// counts 2, 7 and 12, which gives 23.
				if(level <= 5)
					healChance = 0;
				else
				{
					healChance = 20;
					for(int n = 2; n <= level; n += 5)
					if((n + 3) % 5 == 0)
						healChance++;
				}
				// Non-boss units always choose the special once the first roll passes, because
				// randomRange(0,100) is always under 100.
				specialChance = (short)100;
			}
			int choice;
			if(GameState.randomRange(0, 100) < attackChance)
			{
				// A heal is considered only while hp is under half of maxHp. Example: maxHp 101
				// shifts to 50, so hp 49 qualifies and hp 50 does not.
				if(GameState.hp < (GameState.maxHp >> 1) && GameState.randomRange(0, 100) < healChance)
					choice = 3;
				else if(GameState.randomRange(0, 100) < specialChance)
					choice = 1;
				else
					choice = 0;
			}
			else
				choice = 0;
			battleType = choice;
			// Defense comes from the defender's pair: stats 2/3 when the enemy attacks the player,
			// 6/7 when the player attacks. Each pair is (max, min); enterFashionBattle clamps min to at
			// most max.
			defense = GameState.randomRange(GameState.stats[3], (1 + GameState.stats[2]));
			side = 1;
		}
		else
		{
			defense = GameState.randomRange(GameState.stats[7], (1 + GameState.stats[6]));
			side = 0;
		}
		GameState.battleType = battleType;
		switch(battleType)
		{
		case 0:
		{
			int damage;
			// side 0 is the user's action, which draws damage from stats 1..0. side 1 is
			// activeUnit's action, which draws from stats 5..4.
			if(side == 0)
				damage = GameState.randomRange(GameState.stats[1], (1 + GameState.stats[0]));
			else
				damage = GameState.randomRange(GameState.stats[5], (1 + GameState.stats[4]));
			// Defense is subtracted from the rolled damage and the result is floored at 0.
			// Example: a roll of 25 against defense 30 deals 0.
			if((damage -= defense) < 0)
				damage = 0;
			GameState.lastDelta = -damage;
			applyResult(damage, playerTurn ^ true);
		}
		break;
		case 1:
		{
			// A charge is spent only on the user's turn. activeUnit's choice of case 1 costs
			// nothing, and with no charges left the action still runs.
			if(GameState.purchaseCounts[0] > 0 && playerTurn ^ true)
				GameState.purchaseCounts[0]--;
			int damage;
			if(side == 0)
				damage = GameState.stats[0];
			else
				damage = GameState.stats[4];
			// Case 1 does not roll: it takes the maximum damage stat times 1.5, then subtracts
			// defense. Example: max 30 and defense 5 give 45 - 5 = 40.
			if((damage = damage * 150 / 100 - defense) < 0)
				damage = 0;
			GameState.lastDelta = -damage;
			applyResult(damage, playerTurn ^ true);
		}
		break;
		case 3:
		{
			if(GameState.purchaseCounts[1] > 0 && playerTurn ^ true)
				GameState.purchaseCounts[1]--;
			// A heal restores 60 percent of the healed bar's maximum, capped at that maximum.
			// Example: maxHp 274 gives 164.
			int heal;
			if(playerTurn)
				heal = GameState.maxHp * 60 / 100;
			else
				heal = GameState.progressMax * 60 / 100;
			GameState.lastDelta = heal;
			if(playerTurn)
				addHp(heal);
			else
				addProgressAmount(heal);
			break;
		}
		}
		// updateBattle moves animX and animY one step per frame from zero, and drawBattle uses
		// them to drift the floating number.
		GameState.animX = GameState.animY = 0;
		final int action = battleType;
		final int actor = side;
		// Entry 26 of layer 16 shows the user's last action and entry 27 shows activeUnit's, using
		// frames 3 to 5 or 6 to 8. Type 2 matches neither chain, so frame stays -1 and no cell is
		// changed.
		int frame = -1;
		if(actor == 0)
		{
			if(action == 0)
				frame = 3;
			else if(action == 1)
				frame = 4;
			else if(action == 3)
				frame = 5;
			if(frame >= 0)
				MapHelper.setCell(16, 26, 7, frame);
		}
		else
		{
			if(action == 0)
				frame = 6;
			else if(action == 1)
				frame = 7;
			else if(action == 3)
				frame = 8;
			if(frame >= 0)
				MapHelper.setCell(16, 27, 7, frame);
		}
		// The acting side's sprite plays one of two frames picked at random. applyResult has
		// already set the receiving side's reaction animation.
		if(playerTurn)
		{
			final int[] hitAnimations = { 6, 8 };
			GameState.enemyBar.playFrame(hitAnimations[GameState.randomRange(0, hitAnimations.length)]);
		}
		else
		{
			final int[] hitAnimations = { 7, 9 };
			GameState.playerBar.playFrame(hitAnimations[GameState.randomRange(0, hitAnimations.length)]);
		}
		// updateBattle keeps reading these three fields until the acting sprite's animation is
		// done.
		GameState.animating = true;
		GameState.phaseKind = actor;
		GameState.frameTimer = 0;
		if(battleType == 1)
		EventPlayer.playSound(12);
		else if(battleType == 2)
		EventPlayer.playSound(15);
		else if(battleType == 0)
		EventPlayer.playSound(16);
		else if(battleType == 3)
		EventPlayer.playSound(14);
	}

	/**
	 * Sets up the staged battle on layer 11 for unit: it shows the option and label entries, reads
	 * the bar positions from cell data, and sets the budgets tierMax and tierCap and the goal
	 * tierTarget. It then builds the two sprites, looks up the unit's row in missionRowTable, and
	 * begins at stage 0. When flirtLesson is not -1, it enters the scripted lesson: input is
	 * locked and only option 22 is enabled.
	 */
	public static void enterBattle(final PlayerUnit unit)
	{
		GameState.loadScreen(11);
		GameState.moveLocked = true;
		GameState.hasAction = true;
		GameState.setScreen(2);
		// The screen is set to 2 and then 20. Screen ids 14 and 15 are then mapped to 0 and 1
		// here, while other ids are kept.
		GameState.setScreen(20);
		switch(GameState.screenId)
		{
		case 14:
			GameState.setScreen(0);
			break;
		case 15:
			GameState.setScreen(1);
			break;
		}
		MenuUi.loadLayoutGroup(3);
		GameState.activeUnit = unit;
		GameState.resetPanels(50);
		TileGameEngine.addRange(11, 1, 1);
		GameState.setItemFlag(11, 1, false);
		TileGameEngine.addRange(11, 13, 13);
		TileGameEngine.addRange(11, 16, 16);
		TileGameEngine.addRange(11, 20, 29);
		TileGameEngine.addRange(11, 4, 5);
		TileGameEngine.addRange(11, 8, 9);
		TileGameEngine.addRange(11, 39, 39);
		// Entry 39 displays the hero level as text.
		TileGameEngine.setEntryLabel(11, 39, new StringBuffer().append("").append(GameState.level).toString());
		GameLoop.changeScreen(4);
		GameState.bLocked = false;
		MapHelper.copyRows(7, 168, 185);
		GameState.actionPending = false;
		// Entries 20, 22, 24 and 26 are the four options that handleEvent accepts in stage 0.
		GameState.menuItems = new int[] { 20, 22, 24, 26 };
		GameState.selectedIndex = 0;
		GameState.barPosA = MapHelper.getOriginalCell(11, 12, 2);
		GameState.barPosB = MapHelper.getOriginalCell(11, 12, 3);
		GameState.barPosC = MapHelper.getOriginalCell(11, 15, 2);
		GameState.barPosD = MapHelper.getOriginalCell(11, 15, 3);
		// tierMax is the spendable budget. finishAction takes each action's cost from it, and
		// stage 3 ends the battle as lost once it reaches 0 without the target being met.
		GameState.tierCap = GameState.tierMax = MenuUi.getBudget(GameState.level);
		GameState.progressBase = 0;
		// getVitality(level + 5) * 19 / 100 is evaluated first, so the goal is the budget times
		// (400 + that term) / 1000. Example: budget 500 and vitality 1000 give 500 * 590 / 1000 =
		// 295.
		GameState.tierTarget = MenuUi.getBudget(GameState.level) * (400 + MenuUi.getVitality(GameState.level + 5) * 19 / 100) / 1000;
		int index;
		// The bonus position comes from the sheet named in field 5 of cell 12, at the frame in
		// field 7. It is skipped when the index is out of range or the sheet is not loaded.
		if((index = MapHelper.getOriginalCell(11, 12, 5)) >= 0 && index < GameState.sprites.length)
		{
			final TileMap sheet;
			if((sheet = GameState.sprites[index]) != null)
			{
				final int cell = MapHelper.getOriginalCell(11, 12, 7);
				GameState.bonusX = sheet.getX(cell);
				GameState.bonusY = sheet.getY(cell);
			}
		}
		// For units of kind 100, values of the enemy sheet (cell 19's sheet) are replaced with
		// those stored under the unit's slots[5].
		if(GameState.activeUnit.kind == 100)
		{
			index = MapHelper.getOriginalCell(11, 19, 5);
			GameState.sprites[index].setValues(0, (int[])GameState.sprites[index].getValues(GameState.activeUnit.slots[5]));
		}
		// createSprite builds each bar from its cell's sheet, animation and position, and returns
		// null when the sheet index is out of range or the sheet is not loaded.
		GameState.playerBar = createSprite(11, 18);
		GameState.enemyBar = createSprite(11, 19);
		// tutorialDone starts false. finishBattle sets it on the first win, and setStage(4) reads
		// it to choose between the reward panel and the prompt.
		GameState.tutorialDone = false;
		setStage(0);
		String name;
		// The names are uppercased only when non-null, and a null name is passed on to
		// setEntryLabel as it is.
		if((name = GameState.getString(unit.getGraphic())) != null)
			name = name.toUpperCase();
		TileGameEngine.setEntryLabel(11, 16, name);
		if((name = GameState.savedName) != null)
			name = name.toUpperCase();
		TileGameEngine.setEntryLabel(11, 13, name);
		final int id = unit.id;
		// The first row that has at least six values and whose column 0 equals the unit id becomes
		// missionRow. getItemIndex later reads the column numbered by the active item. If no row
		// matches, missionRow is left as it was.
		if((GameState.missionRowTable != null) && id != -1)
		{
			for(int row = 0; row < GameState.missionRowTable.length; row++)
			{
				if((GameState.missionRowTable[row] != null) && (GameState.missionRowTable[row].length >= 6) && (id == GameState.missionRowTable[row][0]))
				{
					GameState.missionRow = GameState.missionRowTable[row];
					break;
				}
			}
		}
		// Six free slots, marked -1. finishAction records each distinct item used in the first
		// free slot.
		GameState.slots = new short[6];
		for(int slot = 0; slot < GameState.slots.length; slot++)
		GameState.slots[slot] = -1;
		EventPlayer.playSound(3, 1);
		GameLoop.setPanelShown(3, false);
		// In the lesson, entry 29 is removed and locked is set, which stops option navigation in
		// updateRound and makes getItemIndex return 15. Because flirtLesson is set to 1 just
		// above, the test below holds and only option 22 is re-enabled. selectedIndex 1 selects 22
		// in menuItems. finishAction ends the lesson.
		if(GameState.flirtLesson != -1)
		{
			TileGameEngine.removeEntry(11, 29);
			GameState.locked = true;
			GameState.flirtLesson = 1;
			TileGameEngine.setEntryFlag(11, 20, false);
			TileGameEngine.setEntryFlag(11, 22, false);
			TileGameEngine.setEntryFlag(11, 24, false);
			TileGameEngine.setEntryFlag(11, 26, false);
			TileGameEngine.setEntryFlag(11, 29, false);
			if(GameState.flirtLesson == 1)
			TileGameEngine.setEntryFlag(11, 22, true);
			Inventory.addItems(new int[] { 2, 1, 3 });
			GameState.selectedIndex = 1;
		}
		else
		Inventory.clear();
		GameState.clearInput();
		GameState.dirty = true;
	}

	/**
	 * Handles the mission panel's entry ids. 100 is the bonus-gold button, 60 dismisses the
	 * completion dialog, 95 is the go action, 67 and 98 close the panel, and 109 dismisses the
	 * intro dialog. Other keys are ignored.
	 */
	public static void handleKey(final int key)
	{
		switch(key)
		{
		case 100:
			// The check passes only for a special mission with at least bonusGoldA coins, or for
			// mission 26 with at least bonusGoldB coins. Anything else falls back to GameMenu's
			// handling.
			if(!isSpecialMission(GameState.currentMission) || GameState.coins < GameState.bonusGoldA)
			if(GameState.currentMission != 26 || GameState.coins < GameState.bonusGoldB)
			{
				GameMenu.handleKeyInput();
				break;
			}
			TileGameEngine.setFlagsForAll(false);
			TileGameEngine.clearEntries();
			// Mission 26 uses bonusGoldB and every other mission uses bonusGoldA. The checks above
			// require at least that many coins before addCoins is called with the amount.
			int amount = GameState.bonusGoldA;
			if(GameState.currentMission == 26)
			amount = GameState.bonusGoldB;
			int mission;
			if(((mission = GameState.currentMission) >= 0) && mission < GameState.missionCount)
			{
				// Passing goal minus progress makes addMissionProgress complete the mission in one
				// call. Example: progress 1 of 5 adds 4.
				addMissionProgress(mission, (GameState.missionGoal[mission] - GameState.missionProgress[mission]));
				MissionManager.checkLevelMissions();
			}
			GameLoop.changeScreen(0);
			GameState.addCoins(amount, false);
			EventPlayer.playSound(28);
			break;
		// Dismissing a completed mission's dialog. openMission already paid the rewards; here the
		// mission is removed from the active list and marked 5.
		case 60:
			EventPlayer.playSound(29);
			switch(GameState.screenId)
			{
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
			TileGameEngine.setFlagsForAll(false);
			TileGameEngine.clearEntries();
			GameState.rewardOpen = false;
			GameState.dialogOpen = false;
			GameLoop.changeScreen(0);
			int index;
			MissionManager.removeMission(index = GameState.currentMission);
			GameState.missionState[index] = 5;
			// Completing mission 26 counts as action 6 for triggerMissions. Only the stat named by
			// rewardStatIndex carries a value. Example: index 1 with value 40 gives -1, 40, -1, so
			// only a mission's second threshold can be met.
			if(index == 26)
			{
				final int[] statValues = { -1, -1, -1 };
				statValues[GameState.rewardStatIndex] = GameState.rewardStatValue;
				triggerMissions(6, -1, 1, statValues[0], statValues[1], statValues[2]);
				GameState.addAchievementProgress(2, 0);
				if(GameState.rewardKind == 0)
				GameState.addAchievementProgress(12, 0);
				else if(GameState.rewardKind == 2)
				GameState.addAchievementProgress(13, 0);
				else if(GameState.rewardKind == 3)
				GameState.addAchievementProgress(14, 0);
			}
			// For missions whose action field is 0, an object id at or above level field (3, 0)
			// maps to reward slot itemId - baseId. Its value is stored in slotInts only when that
			// slot is 0..5. The records and game state are saved either way.
			if(MissionManager.getMissionField(index, 6) == 0)
			{
				final int itemId = MissionManager.getMissionField(index, 7);
				final int baseId = BitReader.getLevelField(3, 0);
				if(itemId >= baseId)
				{
					final int rewardSlot = itemId - baseId;
					final int value = BitReader.getLevelField(itemId, 4);
					ItemStore.ensureRecords();
					if(rewardSlot >= 0 && rewardSlot < 6)
						GameState.slotInts[rewardSlot] = value;
					ItemStore.saveRecords();
					GameStateIO.saveGameState(false);
					GameState.addAchievementProgress(5, 0);
					Inventory.initSlot(0);
					GameState.pendingId = -1;
				}
			}
			MissionManager.activateMission(-1);
			GameStateIO.saveGameState(false);
			// A new random mission is offered only when no action is pending and the panel did not
			// set dirty again.
			if(GameState.actionPending || GameState.dirty)
			break;
			startRandomMission();
			break;
		case 95:
			int action;
			// Action 9 on screen 14 goes to Inventory when it is in its special state. Every other
			// action code goes to handleMenuSelect.
			if((action = MissionManager.getMissionField(GameState.currentMission, 6)) == 9 && GameState.screenId == 14 && Inventory.isSpecialState())
			Inventory.handleCommandWithArg(null, 7);
			else
			handleMenuSelect(action);
			break;
		case 67:
		case 98:
			// The panel cannot be closed while isBusy is set. Screen 17 switches to screen 13
			// instead of reloading a layout group.
			if(!GameState.isBusy)
			{
				switch(GameState.screenId)
				{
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
					GameState.setScreen(13);
				}
				TileGameEngine.setFlagsForAll(false);
				TileGameEngine.clearEntries();
				GameState.dirty = false;
				GameLoop.changeScreen(0);
			}
			break;
		// The intro's active flag is zeroed before openMission is called again. Its intro test
		// needs bit 4, so the second call falls through to the mission info for state 2.
		case 109:
			GameState.dialogOpen = false;
			GameState.removeRange(8, 103, 110);
			GameState.introPending = false;
			int activeSlot;
			if((activeSlot = MissionManager.indexOfActive(GameState.currentMission)) != -1)
			GameState.activeFlags[activeSlot] = 0;
			TileGameEngine.setFlagsForAll(false);
			openMission(GameState.currentMission);
			GameState.introOpen = false;
			EventPlayer.playSound(29);
			break;
		}
	}

	/**
	 * Shows the receiving side's hit animation and subtracts amount from that side's bar. No lower
	 * limit is applied, so hp and progressCur can go below zero, and updateBattle tests for less
	 * than or equal to zero.
	 */
	private static void applyResult(final int amount, final boolean toPlayer)
	{
		if(toPlayer)
		{
			GameState.enemyBar.setAnimation(10, 1);
			addHp(- amount);
		}
		else
		{
			GameState.playerBar.setAnimation(11, 1);
			addProgressAmount(- amount);
		}
	}

	/**
	 * Only the upper end is capped. Negative amounts from applyResult can take hp below zero.
	 */
	private static void addHp(final int amount)
	{
		if((GameState.hp += amount) > GameState.maxHp)
		GameState.hp = GameState.maxHp;
	}

	/**
	 * Replaces only the first occurrence of search. A null target or search returns target
	 * unchanged, and a null replacement deletes the match. Example: ("a{y}b{y}", "{y}", "5") gives
	 * "a5b{y}". An empty search matches at index 0, so the replacement is put in front.
	 */
	public static String replaceFirst(String target, final String search, String replacement)
	{
		if(target != null && search != null)
		{
			if(replacement == null)
				replacement = "";
			int index;
			if((index = target.indexOf(search)) != -1)
			target = new StringBuffer().append(target.substring(0, index)).append(replacement).append(target.substring(index + search.length(), target.length())).toString();
		}
		return target;
	}

	/**
	 * Builds the random rows once. Later calls do nothing while missionRows is non-null, and
	 * startRandomMission rerolls single rows.
	 */
	public static void initMissionData()
	{
		if(GameState.missionRows == null)
		{
			GameState.missionRows = new int[GameState.missionRowCount][];
			for(int i = 0; i < GameState.missionRowCount; i++)
			initMissionRow(i);
		}
	}

	/**
	 * Field 1 equal to 1 marks a mission whose info panel shows the go button.
	 */
	private static boolean hasGoButton(final int mission)
	{
		return MissionManager.getMissionField(mission, 1) == 1;
	}

	/**
	 * Routes a mission's action code to a screen: 0, 1, 5 and 6 open hub screen 3, codes 2, 3, 4
	 * and 8 open hub screen 4, and 7 opens hub screen 2. Code 9 returns to screen 0 and clears the
	 * entries, and unknown codes return to screen 0. Code -1 changes nothing but still sets
	 * menuLocked, and every code clears isBusy.
	 */
	public static void handleMenuSelect(int code)
	{
		GameState.menuLocked = true;
		switch(code)
		{
		case 0:
		case 1:
			GameLoop.changeScreen(3);
			ItemStore.selectHubScreen(3);
			break;
		case 2:
		case 3:
		case 4:
		case 8:
			GameLoop.changeScreen(3);
			ItemStore.selectHubScreen(4);
			break;
		case 9:
			GameLoop.changeScreen(0);
			EventPlayer.playSound(25);
			TileGameEngine.clearEntries();
			break;
		case 5:
			GameLoop.changeScreen(3);
			ItemStore.selectHubScreen(3);
			break;
		case 6:
			GameLoop.changeScreen(3);
			ItemStore.selectHubScreen(3);
			break;
		case 7:
			GameLoop.changeScreen(3);
			ItemStore.selectHubScreen(2);
			break;
		case -1:
			break;
		default:
			GameLoop.changeScreen(0);
		}
		if(GameState.isBusy)
		GameState.isBusy = false;
	}

	/**
	 * Maps an item slot to an item index. Slot 6, which comes from option 26, and any slot while
	 * locked give 15. Otherwise the result is column slot of missionRow, or -1 when there is no
	 * row or the slot is past its end. updateRound plays a sound for indexes 15, 10 and 5.
	 */
	private static int getItemIndex(final int slot)
	{
		short result = -1;
		if(slot != 6 && !GameState.locked)
		{
			if(GameState.missionRow != null)
			{
				if(slot < GameState.missionRow.length)
					result = GameState.missionRow[slot];
			}
		}
		else
			result = 15;
		return result;
	}

	/**
	 * Prepares the turn battle against unit. It builds sheet 0 from the unit's slots, frees the
	 * temporary images and sprites 168..187, and derives the fight values. hp and maxHp come from
	 * the unit's level, and progress from the hero level and the sum of statA, statB and statC.
	 * stats 0..3 are the user's damage and defense pairs and stats 4..7 are the unit's, each
	 * stored as (max, min).
	 */
	public static void enterFashionBattle(final PlayerUnit unit)
	{
		GameState.activeUnit = unit;
		BitReader.ensureImages();
		// poolB[0] is only the working slot for placeUnit. The built sheet stays reachable through
		// sprites[0], which enemyBar shows below.
		GameState.poolB[0] = new TileMap();
		GameState.poolB[0].init(GameState.tileBase, 0);
		BattleController.register(GameState.poolB[0]);
		GameState.sprites[0] = GameState.poolB[0];
		BitReader.placeUnit(0, GameState.activeUnit.slots, false);
		GameState.poolB[0] = null;
		BitReader.dropTileImages();
		for(int idx = 168; idx <= 187; ++idx) {
			if(GameState.sprites[idx] != null) {
				GameState.sprites[idx] = null;
			}
		}
		if(GameState.poolB != null) {
			for(int tileIdx = 0; tileIdx < GameState.poolB.length; ++tileIdx) {
				if(GameState.poolB[tileIdx] != null) {
					GameState.poolB[tileIdx] = null;
				}
			}
		}

		GameState.loadScreen(16);
		GameState.hasAction = true;
		GameState.setScreen(3);
		GameState.setScreen(20);
		MenuUi.loadLayoutGroup(2);
		switch(GameState.screenId)
		{
		case 15:
			GameState.setScreen(1);
			break;
		case 14:
			GameState.setScreen(0);
			break;
		case 16:
			GameState.setScreen(10); 
		}
		GameState.menuItems = new int[] { 14,15,16 };
		GameState.selectedIndex = 0;
		setPhase(0);
		MapHelper.getTileBounds(GameState.rect, 16, 5);
		// A non-zero state is the tutorial: the battle becomes tutorial step 13 with no charges
		// for either counted action. updateBattle moves it to step 14 on a win.
		if(GameState.state != 0)
		{
			GameState.purchaseCounts[0] = 0;
			GameState.purchaseCounts[1] = 0;
			GameState.hasAltAction = true;
			GameState.state = 13;
			GameState.moveLocked = true;
		}
		GameState.lastDelta = 0;
		GameState.frameTimer = 0;
		GameState.animX = GameState.animY = 0;
		GameState.isInRound = false;
		GameState.bonusCount = 0;
		GameState.animating = false;
		GameState.phaseKind = 0;
		int combined = RandomSource.combine(GameState.statA, GameState.statB, GameState.statC);
		int average = (GameState.statA + GameState.statB + GameState.statC) / 3;
		// progressCur starts full at progressMax. drawHud divides by progressMax, so calcBase must
		// return a positive value.
		GameState.progressCur = GameState.progressMax = GameState.calcBase(GameState.level, (GameState.statA + GameState.statB + GameState.statC));
		final int level = unit.getParam5();
		int health;
		// Units up to level 2 get a flat 25. Above that, health is 26 * (level * 9) / 10 + 20 +
		// hero level * 5. Example: unit level 10 and hero level 4 give 234 + 20 + 20 = 274.
		if(level <= 2)
		health = 25;
		else
		health = 26 * (level * 9) / 10 + 20 + GameState.level * 5;
		GameState.maxHp = health;
		GameState.hp = health;
		GameState.stats = new int[8];
		GameState.stats[0] = MenuUi.getMaxDamage(GameState.level, combined, average);
		GameState.stats[1] = MenuUi.getMinDamage(GameState.level, average);
		// User defense: the max is hero level / 5 + average / 10, and the min is hero level / 3,
		// clamped below. Example: level 15 with average 40 gives max 7 and min 5.
		GameState.stats[2] = GameState.level / 5 + average / 10;
		GameState.stats[3] = GameState.level / 3;
		combined = RandomSource.combine(unit.getParam1(), unit.getParam2(), unit.getParam4());
		average = (unit.getParam1() + unit.getParam2() + unit.getParam4()) / 3;
		// The unit's damage pair scales with its level. For example, the max is combined * (level
		// * 100 / 30) / 100 + 20, with the integer divisions taken in order.
		GameState.stats[4] = combined * 100 * (level * 100 / 30) / 10000 + 20;
		GameState.stats[5] = 70 * (average / 5 * 100 * (level * 100 / 10) / 10000) / 100 + 10;
		// Unit defense example: level 15 and combined 40 give max 90 * (1 + 4) / 100 = 4 and min
		// 90 * 3 / 100 = 2.
		GameState.stats[6] = 90 * (level / 15 + combined / 10) / 100;
		GameState.stats[7] = 90 * (level / 5) / 100;
		// Each (max, min) pair is clamped so the min never exceeds the max when passed to
		// randomRange.
		if(GameState.stats[1] > GameState.stats[0])
		GameState.stats[1] = GameState.stats[0];
		if(GameState.stats[3] > GameState.stats[2])
		GameState.stats[3] = GameState.stats[2];
		if(GameState.stats[5] > GameState.stats[4])
		GameState.stats[5] = GameState.stats[4];
		if(GameState.stats[7] > GameState.stats[6])
		GameState.stats[7] = GameState.stats[6];
		// playerBar is built from sheet 28 and enemyBar from the unit's sheet 0. Their positions
		// come from fields 2 and 3 of layer 16 cells 2 and 3.
		GameState.playerBar = new SpriteView(GameState.sprites[28]);
		RandomSource.configureSprite(GameState.playerBar, GameEngine.layers[16][2][2], GameEngine.layers[16][2][3]);
		GameState.playerBar.setAnimation(3, -1);
		GameState.enemyBar = new SpriteView(GameState.sprites[0]);
		RandomSource.configureSprite(GameState.enemyBar, GameEngine.layers[16][3][2], GameEngine.layers[16][3][3]);
		GameState.enemyBar.setAnimation(2, -1);
		GameLoop.setPanelShown(3, false);
		int space;
		// heroName is the uppercased unit name, cut at the first space (char 32), so "ANNA MARIE"
		// becomes "ANNA". The getString result is not tested for null.
		if((space = (GameState.heroName = GameState.getString(GameState.activeUnit.getGraphic()).toUpperCase()).trim().indexOf(32)) >= 0)
		GameState.heroName = GameState.heroName.substring(0, space).trim();
		GameState.clearInput();
		GameState.dirty = true;
		EventPlayer.playSound(7, 1);
	}

	/**
	 * Fills a special mission's text from its random row: "{y}" with column 1, the count, and
	 * "{z}" with column 2, the experience. Each placeholder is replaced only once. Rows that are
	 * out of range or null leave the text unchanged.
	 */
	private static String getMissionTextFor(final int row, String text)
	{
		final int[] rowValues = GameState.missionRows[row];
		if((row >= 0 && row < GameState.missionRowCount) && rowValues != null)
		{
			final String[] placeholders = new String[] { "{x}", "{y}", "{z}" };
			// "{x}" is filled in later by the caller, so replacement starts at "{y}"
			for(int n = 1; (n < placeholders.length) && (n < rowValues.length); n++)
			text = replaceFirst(text, placeholders[n], new StringBuffer().append("").append(rowValues[n]).toString());
		}
		return text;
	}

	/**
	 * Special missions add the random offset in column 0 of their row to a string id, so the title
	 * and description come from one of several consecutive strings. Example: field 500 with offset
	 * 3 gives 503. Other missions keep the id as given.
	 */
	private static int applyBaseOffset(final int mission, int value)
	{
		if(isSpecialMission(mission))
		value += GameState.missionRows[mission - GameState.missionRangeStart][0];
		return value;
	}

	/**
	 * Both ends of the range are inclusive.
	 */
	public static boolean isSpecialMission(final int mission)
	{
		return (GameState.missionRangeStart <= mission && mission <= GameState.missionRangeEnd);
	}

	/**
	 * Opens the panel for a mission and makes it current. An active mission in state 2 whose flag
	 * has bit 4, and that is not special or 26, first gets its intro dialog when field 22 names
	 * one. Otherwise state 2 shows the info panel and state 4 pays the rewards and shows the
	 * completion dialog. State 1 opens nothing. handleKey(60) later marks a completed mission 5,
	 * so rewards are paid when the mission is opened and not when the dialog is dismissed.
	 */
	public static void openMission(final int mission)
	{
		GameState.selectedItem = -1;
		if(mission >= 0 && mission < GameState.missionCount)
		{
			GameState.currentMission = mission;
			final int slot;
			if((slot = MissionManager.indexOfActive(mission)) != -1 && (GameState.activeFlags[slot] & 4) != 0 && GameState.missionState[mission] == 2 && !isSpecialMission(mission) && mission != 26)
			{
				switch(GameState.screenId)
				{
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
				}
				int introId;
				// The intro uses field 22 for its text and field 23 for its heading. Its only menu
				// item, 109, leads to handleKey(109).
				if((introId = MissionManager.getMissionField(mission, 22)) >= 0)
				{
					TileGameEngine.setFlagsForAll(true);
					TileGameEngine.addRange(8, 103, 109);
					GameState.introOpen = true;
					GameState.dialogOpen = true;
					GameState.selectedIndex = 0;
					GameState.menuItems = new int[] { 109 };
					TileGameEngine.setEntryLabel(8, 107, GameState.getString(introId));
					TileGameEngine.setEntryLabel(8, 105, GameState.getString(MissionManager.getMissionField(mission, 23)));
					createMissionPanel();
					GameState.introPending = true;
				}
				else
				{
					GameLoop.changeScreen(0);
				}
				GameState.dirty = true;
				// Clearing bit 4 makes the intro show only once per flagging.
				GameState.activeFlags[slot] &= ~4;
			}
			else if(GameState.missionState[mission] != 1)
			{
				if(GameState.missionState[mission] == 2)
				{
					if(!showMissionInfo(mission))
					GameLoop.changeScreen(0);
				}
				else if(GameState.missionState[mission] == 4)
				{
					if(mission >= 0 && mission < GameState.missionCount)
					{
						short experience = 0;
						short effect = 0;
						short bonus = 0;
						// Rewards come from fields 13 to 15 only when field 12 is positive.
						// Otherwise all three stay 0 but are still passed on.
						if(mission >= 0 && GameState.missionDefs[mission][12] > 0)
						{
							experience = GameState.missionDefs[mission][13];
							effect = GameState.missionDefs[mission][14];
							bonus = GameState.missionDefs[mission][15];
						}
						GameState.addCash(effect, true);
						GameState.addCoins(bonus, true);
						// During tutorial step 14, mission 1's payout also ends the tutorial round
						// and clears layer 8.
						if(mission == 1)
						{
							MissionManager.gainExperience(experience);
							if(GameState.state == 14)
							{
								GameState.finishRound();
								MapHelper.clearLayer(8);
							}
						}
						else
						MissionManager.gainExperience(experience);
					}
					final int current = mission;
					switch(GameState.screenId)
					{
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
					}
					final int completionId;
					// A completion dialog appears only when field 26 names a positive string id.
					// Otherwise the screen returns to 0 and no dialog is shown.
					if((completionId = MissionManager.getMissionField(mission, 26)) > 0)
					{
						TileGameEngine.setFlagsForAll(true);
						GameState.rewardOpen = true;
						TileGameEngine.addRange(8, 51, 66);
						TileGameEngine.setEntryLabel(8, 54, GameState.getString(completionId));
						TileGameEngine.setEntryLabel(8, 53, getMissionTitle(mission));
						final int experienceReward = MissionManager.getMissionField(mission, 13);
						int rewardValue = MissionManager.getMissionField(current, 14);
						final int altReward = MissionManager.getMissionField(current, 15);
						int hiddenEntry = 59;
						// A positive field 15 replaces the field 14 value. The matching label, 58
						// or 59, is removed so that one reward line remains.
						if(altReward > 0)
						{
							rewardValue = altReward;
							hiddenEntry = 58;
						}
						EventPlayer.playSound(32);
						TileGameEngine.removeEntry(8, hiddenEntry);
						TileGameEngine.setEntryLabel(8, 62, new StringBuffer().append("").append(experienceReward).toString());
						TileGameEngine.setEntryLabel(8, 63, new StringBuffer().append("").append(rewardValue).toString());
						GameLoop.changeScreen(5);
						GameState.selectedIndex = 0;
						GameState.menuItems = new int[] { 60 };
						GameState.dialogOpen = true;
						TileGameEngine.refreshEntry(8, 66);
						createMissionPanel();
						TileGameEngine.applyRangeWithArgs(8, 51, 66, 0, 0);
					}
					else
					{
						GameLoop.changeScreen(0);
					}
				}
			}
			// Any flag left on the active slot is zeroed once the mission is opened, including the
			// 2 set by addMissionProgress.
			if(slot != -1 && (GameState.activeFlags[slot] != 0))
			GameState.activeFlags[slot] = 0;
		}
	}

	/**
	 * Only cells 20..26 of layer 11 whose type, field 0, is 1 or 2 are changed. Cells of other
	 * types in that range keep their flags.
	 */
	private static void setAllFlags(final boolean enabled)
	{
		for(int i = 20; i <= 26; i++)
		{
			int cell;
			if((cell = MapHelper.getOriginalCell(11, i, 0)) == 1 || cell == 2)
			TileGameEngine.setEntryFlag(11, i, enabled);
		}
	}

	/**
	 * Stores the phase. While pausedFlag is set, only phases 2, 3 and 5 clear it, and 3 and 5
	 * first start an Inventory session. Any other phase leaves it set.
	 */
	public static void setPhase(final int phase)
	{
		GameState.menuState = phase;
		if(GameState.pausedFlag)
		{
			switch(phase)
			{
			case 2:
				break;
			case 3:
			case 5:
				Inventory.startSession(null);
				break;
			default:
				return;
			}
			GameState.pausedFlag = false;
		}
	}

	/**
	 * Cell data is read from layer 11: field 5 names the sheet, field 6 the looping animation, and
	 * fields 2 and 3 the position.
	 */
	public static SpriteView createSprite(final int layer, final int cell)
	{
		SpriteView view = null;
		final int tileIndex = MapHelper.getOriginalCell(11, cell, 5);
		final int frame = MapHelper.getOriginalCell(11, cell, 6);
		final int posX = MapHelper.getOriginalCell(11, cell, 2);
		final int posY = MapHelper.getOriginalCell(11, cell, 3);
		if(tileIndex >= 0 && tileIndex < GameState.sprites.length)
		{
			final TileMap sheet;
			if((sheet = GameState.sprites[tileIndex]) != null)
			{
				view = new SpriteView();
				view.bind(sheet);
				view.setAnimation(frame, -1);
				view.posX = posX;
				view.posY = posY;
			}
		}
		return view;
	}

	/**
	 * Stage 0 enables the options, stage 1 disables them while an action plays, stage 2 swaps the
	 * chosen-option display for the item-level display, and stage 3 waits. Stage 4 is the end:
	 * after a win it shows the reward, otherwise it sets up the prompt.
	 */
	public static void setStage(final int stage)
	{
		GameState.stage = stage;
		switch(stage)
		{
		case 0:
			setAllFlags(true);
			TileGameEngine.setEntryFlag(11, 29, true);
			break;
		case 1:
			setAllFlags(false);
			TileGameEngine.setEntryFlag(11, 29, false);
			break;
		case 2:
		{
			GameState.removeRange(11, 30, 31);
			// Cell 33 shows the level of the item index from getItemIndex, for example 15 while
			// locked.
			MapHelper.setCell(11, 33, 7, GameState.getItemLevel(getItemIndex(GameState.activeItem)));
			TileGameEngine.addRange(11, 32, 33);
		}
			break;
		case 3:
			break;
		case 4:
			GameState.selectedIndex = 0;
			TileGameEngine.removeEntry(11, 29);
			if(GameState.tutorialDone)
			{
				TileGameEngine.addRange(11, 40, 48);
				// The cash reward is 1 plus one for every multiple of 5 up to the hero level.
				// Example: level 12 counts 5 and 10, which gives 3.
				int reward = 1;
				for(int level = 5; level <= GameState.level; level += 5)
				reward++;
				MissionManager.gainExperience(2);
				GameState.addCash(reward, true);
				// The 2 shown here matches the experience granted by gainExperience(2) above.
				TileGameEngine.setEntryLabel(11, 46, new StringBuffer().append("").append(2).toString());
				TileGameEngine.setEntryLabel(11, 48, new StringBuffer().append("").append(reward).toString());
				GameState.playerBar.setAnimation(17, 1);
			}
			else
			{
				GameState.actionKind = 2;
				GameState.setTitles(GameState.getString(1077), GameState.getString(1079));
				MenuUi.setCellValue(173, 1027);
				MenuUi.setCellValue(174, 1026);
				GameState.actionPending = true;
			}
			break;
		}
	}

	/**
	 * A win sets tutorialDone and copies the first 11 unitParams into the unit's slots. Because of
	 * the tutorialDone test, a second win call does not copy again. Every call ends with
	 * setStage(4).
	 */
	public static void finishBattle(final boolean won)
	{
		if(won)
		{
			if(!GameState.tutorialDone)
			{
				GameState.tutorialDone = won;
				EventPlayer.playSound(5, 1);
				Inventory.startSession(GameState.activeUnit);
				System.arraycopy(GameState.unitParams, 0, GameState.activeUnit.slots, 0, 11);
				GameState.activeUnit.setParam6(GameState.unitKind);
			}
		}
		else
		EventPlayer.playSound(4, 1);
		setStage(4);
	}

	/**
	 * Advances the turn battle by one frame. phaseKind 1 is activeUnit's action: once its
	 * animation ends, the battle either goes to the lost results (progressCur at or below zero) or
	 * returns to phase 0 for the user. phaseKind 0 is the user's action: after its animation, a
	 * 1000 ms pause runs, then startRound(true) gives activeUnit its turn, unless hp is at or
	 * below zero, which is a win.
	 */
	public static void updateBattle()
	{
		// late is taken before frameTimer grows. In phase 0 the sound test therefore holds only on
		// the frame whose timer first reaches 1500. In phase 1 it holds on each frame whose timer
		// was below 1500 before and is at least 1100 after.
		final int late = GameState.frameTimer >= 1500 ? 1 : 0;
		GameState.frameTimer += GameState.frameTime;
		if(GameState.phaseKind == 1)
		{
			if(late == 0 && GameState.lastDelta < 0 && GameState.frameTimer >= 1100)
			EventPlayer.playSound(13);
			if(GameState.animating ^ true)
			{
				if(GameState.progressCur <= 0)
				{
					MapHelper.setCell(16, 35, 11, 1071);
					MapHelper.setCell(16, 45, 11, 1071);
					GameState.selectedIndex = 0;
					GameState.selectedItem = (GameState.menuItems = new int[] { 48, 46 })[GameState.selectedIndex];
					setPhase(3);
					GameState.playerBar.setAnimation(3, 1);
					EventPlayer.playSound(8, 1);
					return;
				}
				setPhase(0);
				GameState.phaseKind = 0;
				return;
			}
			// The number drifts up and to the left while activeUnit's action plays. drawBattle
			// mirrors it for heals with -animX.
			GameState.animX--;
			GameState.animY--;
			if(GameState.enemyBar.isDone())
			{
				GameState.animating = false;
				GameState.enemyBar.setAnimation(2, -1);
				if(GameState.battleType == 1)
				return;
			}
		}
		else
		{
			if(late == 0 && GameState.lastDelta < 0 && GameState.frameTimer >= 1500)
			EventPlayer.playSound(13);
			if(GameState.animating)
			{
				GameState.animX++;
				GameState.animY--;
				if(GameState.playerBar.isDone())
				{
					GameState.animating = false;
					GameState.playerBar.setAnimation(3, -1);
					GameState.pauseTimer = 1000;
					if(GameState.battleType == 1)
					return;
				}
			}
			else if(GameState.hp <= 0)
			{
				if(!GameState.isDisabled)
				{
					int bonus = 0;
					// The bonus roll succeeds 80 times in 100. The bonus is 1 for levels 1..10, 2
					// for 11..20 and 3 for 21..50. Other levels get 0.
					if(GameState.randomRange(0, 100) < 80)
					{
						if(GameState.level > 0 && GameState.level <= 10)
						bonus = 1;
						else if(GameState.level > 10 && GameState.level <= 20)
						bonus = 2;
						else if(GameState.level > 20 && GameState.level <= 50)
						bonus = 3;
						// randomRange(bonus, bonus) is called with equal bounds.
						GameLoop.addEnergy(GameState.bonusCount = GameState.randomRange(bonus, bonus), true);
					}
					// Rows 39..44 show the bonus line. Without a bonus, those tiles are shifted to
					// take up its space instead.
					if(GameState.bonusCount > 0)
					MapHelper.copyRows(16, 39, 44);
					else
					{
						MapHelper.shiftTiles(16, 39, 40, 13, 0);
						MapHelper.shiftTiles(16, 41, 42, 16, 0);
					}
				}
				else
				GameState.bonusCount = 0;
				// isInRound marks a won battle. resetBattle reads it to decide whether to rebuild
				// the defeated unit.
				GameState.isInRound = true;
				MissionManager.gainExperience(2);
				// The cash and the 2 experience match the values drawn by drawResultsPanel.
				GameState.addCash(MissionManager.computeTierCount(), true);
				MapHelper.setCell(16, 35, 11, 1072);
				setPhase(2);
				GameState.addAchievementProgress(3, 0);
				GameState.playerBar.setAnimation(17, 1);
				if(GameState.activeUnit.isBoss())
				EventPlayer.playSound(10, 1);
				else
				EventPlayer.playSound(9, 1);
				final int reward = GameState.activeUnit.getMoveTarget();
				final int[] stats = new int[]
				{ GameState.activeUnit.getParam1(), GameState.activeUnit.getParam2(), GameState.activeUnit.getParam4() };
				// The highest of the unit's three params gets the reward value and the other two
				// get -1. With a tie, the first keeps it because the test is strict. Example:
				// params 5, 9, 9 give -1, reward, -1.
				int best = 0;
				for(int n = 1; n < stats.length; n++)
				{
					if(stats[best] < stats[n])
					best = n;
				}
				for(int n = 0; n < stats.length; n++)
				{
					if(n != best)
					stats[n] = -1;
					else
					stats[n] = reward;
				}
				triggerMissions(0, GameState.activeUnit.kind, 1, stats[0], stats[1], stats[2]);
				// The tutorial's battle (step 13) is won: step 14, its mission's reward, ends it.
				if(GameState.state == 13)
				GameState.state = 14;
			}
			else if(GameState.pauseTimer > 0)
			GameState.pauseTimer -= GameState.frameTime;
			else
			startRound(0, true);
		}
	}

	/**
	 * Offers newly marked missions. State 4 returns before the active list is refreshed, and state
	 * 12 or above returns after it. Nothing is accepted while an action is pending, or while
	 * pendingRank is 0 or 3 with a positive quota.
	 */
	public static void refreshMissions()
	{
		if(GameState.state != 0 && GameState.state == 4)
			return;
		MissionManager.activateMission(-1);
		if(GameState.state != 0 && GameState.state >= 12)
			return;
		final boolean busy = GameState.actionPending || (GameState.pendingRank == 0 || GameState.pendingRank == 3) && GameState.missionQuota > 0;
		if(!busy)
		{
			for(int i = 0; i < GameState.missionCount; i++)
			{
				if(GameState.dirtyMissions[i])
				{
					// Eligible means state 0, the prerequisite in field 3 either absent (below 0)
					// or done, and the required level in field 4 met.
					final boolean eligible = GameState.missionState[i] == 0 && !(GameState.missionDefs[i][3] >= 0 && !MissionManager.isMissionDone(GameState.missionDefs[i][3])) && GameState.missionDefs[i][4] <= GameState.level;
					if(eligible && GameState.activeCount < 3)
					{
						MissionManager.acceptMission(i);
						GameState.hasPending = false;
					}
					// The mark is cleared even when the mission is not accepted, so it is not
					// retried until something marks it again.
					GameState.dirtyMissions[i] = false;
				}
			}
		}
	}

	public static void handleInput()
	{
		handleInput(GameState.getKey());
	}

	/** The mission screen's keys for one input (the store's return in the tutorial passes its own). */
	public static void handleInput(int input)
	{
		// actionCode is reset on every call. It holds 0 for confirm and 1 for go only on the call
		// that saw those keys.
		GameState.actionCode = -1;
		// selectedIndex must be valid for menuItems, because it is read before any input is handled.
		GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
		switch(input)
		{
		case 1:
		case 8:
			if(GameState.selectedItem == 63)
			EventPlayer.playSound(25);
			// Keys 1 and 8 step back through menuItems, and 2 and 14 step forward, within
			// 0..length - 1.
			GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
			break;
		case 2:
		case 14:
			if(GameState.selectedItem == 61)
			EventPlayer.playSound(25);
			GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
			break;
		case 5:
		case 11:
		{
			MapHelper.clearLayer(10);
			GameState.actionCode = 0;
			if(GameState.selectedItem == 63 || GameState.selectedItem == 61)
			Inventory.handleConfirmCommand(GameState.selectedItem);
			if(GameState.missionState[GameState.currentMission] == 4)
			EventPlayer.playSound(29);
			int slot;
			// handleKey(109) runs only while the active flag is exactly 1 on an ordinary mission.
			// handleKey(100) runs only for a special mission or 26 that is still in state 2.
			boolean introReady = ((slot = MissionManager.indexOfActive(GameState.currentMission)) != -1 && (GameState.activeFlags[slot] == 1) && !isSpecialMission(GameState.currentMission) && GameState.currentMission != 26);
			boolean bonusReady = ((isSpecialMission(GameState.currentMission) || GameState.currentMission == 26) && (GameState.missionState[GameState.currentMission] == 2));
			if((GameState.selectedItem == 109 && introReady) || (GameState.selectedItem == 100 && bonusReady))
			{
				EventPlayer.playSound(29);
				handleKey(GameState.selectedItem);
			}
			break;
		}
		case 18:
			// The back key closes the panel unless the mission is completed, a confirm item 61 or
			// 63 is selected, or an intro is open. A mission still in state 0 instead returns to
			// returnLoop.
			if(GameState.missionState[GameState.currentMission] != 4 && GameState.selectedItem != 63 && GameState.selectedItem != 61 && !GameState.introOpen)
			{
				EventPlayer.playSound(27);
				handleKey(67);
				if(GameState.screenId == 17)
				MenuUi.loadLayoutGroup(13);
				break;
			}
			if(GameState.missionState[GameState.currentMission] == 0 && GameState.selectedItem != 63 && GameState.selectedItem != 61)
			{
				MapHelper.clearLayer(9);
				EventPlayer.playSound(27);
				GameState.removeRange(19, 58, 64);
				GameLoop.changeScreen(GameState.returnLoop);
				TileGameEngine.setFlagsForAll(false);
			}
			break;
		case 19:
		{
			boolean goButton = hasGoButton(GameState.currentMission);
			if(!GameState.dialogOpen)
			{
				GameState.actionCode = 1;
				if(goButton)
				EventPlayer.playSound(29);
				// A completed mission ignores the go key and resets actionCode to -1.
				if(GameState.missionState[GameState.currentMission] == 4)
				{
					GameState.actionCode = -1;
					break;
				}
				if(GameState.selectedItem != 63 && GameState.selectedItem != 61 && goButton)
				handleKey(95);
			}
			break;
		}
		}
		TileGameEngine.updateFrame();
	}

	/**
	 * Counts one game event toward every matching active mission. A mission matches when it is in
	 * state 2, its action field 6 equals action, and its object field 7 is negative or equals
	 * objType. Fields 9..11 are thresholds compared with stat1..stat3. A value of -1 means the
	 * field is unused, and a value of 0 or more is met when it is at most the matching stat.
	 */
	public static void triggerMissions(final int action, final int objType, final int amount, final int stat1, final int stat2, final int stat3)
	{
		for(int n = 0; n < GameState.activeCount; n++)
		{
			final int mission;
			// The guard reads missionState[mission] before the bounds test, so a bad id in
			// activeIds throws before the range checks run.
			if(GameState.missionState[mission = GameState.activeIds[n]] == 2 && mission >= 0 && (mission < GameState.missionState.length) && (GameState.missionState[mission] != 4))
			{
				final int missionAction = MissionManager.getMissionField(mission, 6);
				final int missionObjType = MissionManager.getMissionField(mission, 7);
				if(missionAction >= 0 && action == missionAction && (missionObjType < 0 || missionObjType == objType))
				{
					int unusedCount = 0;
					final int[] thresholds = { MissionManager.getMissionField(mission, 9), MissionManager.getMissionField(mission, 10), MissionManager.getMissionField(mission, 11) };
					final int[] values = { stat1, stat2, stat3 };
					boolean reached = false;
					for(int k = 0; k < thresholds.length; k++)
					{
						if(thresholds[k] <= -1)
						unusedCount++;
						else if(thresholds[k] >= 0 && thresholds[k] <= values[k])
						reached = true;
					}
					// Progress is added when all three thresholds are unused, or when any of them
					// is met. Example: thresholds -1, 30, -1 with stats -1, 35, -1 count; the same
					// thresholds with stats 35, -1, -1 do not, because -1 is below 30.
					if((!(unusedCount < thresholds.length) || reached) && addMissionProgress(mission, amount))
					MissionManager.checkLevelMissions();
				}
			}
		}
	}

	/**
	 * Draws the floating number only in menuState 1. A damage number is drawn at the receiving
	 * side's spot, and a heal at the actor's own spot, moving in mirror image. lastDelta keeps its
	 * minus sign for damage and gets a "+" for heals. Both bars are stepped on every call.
	 */
	public static void drawBattle()
	{
		if(GameState.menuState == 1)
		{
			if(GameState.phaseKind == 1)
			{
				if(GameState.battleType != 3)
				{
					MapHelper.drawTile(GameState.graphics, 16, 22, false, false, GameState.animX, GameState.animY);
					GameState.drawText(GameState.graphics, Integer.toString(GameState.lastDelta), 16, 28, false, GameState.animX, GameState.animY);
					GameState.setPanelState(16, 27);
				}
				else
				{
					MapHelper.drawTile(GameState.graphics, 16, 23, false, false, -GameState.animX, GameState.animY);
					GameState.drawText(GameState.graphics, new StringBuffer().append("+").append(Integer.toString(GameState.lastDelta)).toString(), 16, 29, false, -GameState.animX, GameState.animY);
				}
			}
			else if(GameState.phaseKind == 0)
			{
				if(GameState.battleType != 3)
				{
					MapHelper.drawTile(GameState.graphics, 16, 23, false, false, GameState.animX, GameState.animY);
					GameState.drawText(GameState.graphics, Integer.toString(GameState.lastDelta), 16, 29, false, GameState.animX, GameState.animY);
					GameState.setPanelState(16, 26);
				}
				else
				{
					MapHelper.drawTile(GameState.graphics, 16, 22, false, false, -GameState.animX, GameState.animY);
					GameState.drawText(GameState.graphics, new StringBuffer().append("+").append(Integer.toString(GameState.lastDelta)).toString(), 16, 28, false, -GameState.animX, GameState.animY);
				}
			}
		}
		if(GameState.playerBar != null)
		GameState.playerBar.updateFrame();
		if(GameState.enemyBar != null)
		GameState.enemyBar.updateFrame();
	}

	/**
	 * Offers one special mission when event state 0 holds and mission 4 is done, and when no
	 * special mission is active, or one is active and a 50-in-100 roll succeeds. Mission 24
	 * additionally needs mission 12 done.
	 */
	public static void startRandomMission()
	{
		int active;
		if(EventPlayer.isState(0) && MissionManager.isMissionDone(4) && ((active = countActiveSpecial()) <= 0 || (active <= 1 && GameState.randomRange(0, 100) < 50)))
		{
			final int range = GameState.missionRangeEnd - GameState.missionRangeStart + 1;
			final int start = GameState.randomRange(0, GameState.missionRowCount);
			// The scan starts at a random point and wraps around the range, so the first free
			// mission after it is taken. Example: range 23..25 with start 2 checks 25, 23, 24.
			// Missions in state 0 or 5 are free.
			for(int n = 0; n < range; n++)
			{
				final int mission = (start + n) % range + GameState.missionRangeStart;
				if((GameState.missionState[mission] == 5 || GameState.missionState[mission] == 0) && (mission != 24 || MissionManager.isMissionDone(12)))
				{
					final int row;
					initMissionRow(row = mission - GameState.missionRangeStart);
					MissionManager.acceptMission(row + GameState.missionRangeStart);
					return;
				}
			}
		}
	}

	/**
	 * Rolls a special mission's values and writes them to both its row and its missionDefs. Column
	 * 0 is the string offset, field 8 the count, 13 the experience and 14 the reward. Fields 9..11
	 * get the threshold, or only the field named by statSlot with -1 in the others. Missions other
	 * than 23, 24 and 25 keep count 1, threshold 1 and 100 percent, with all three fields set.
	 */
	private static void initMissionRow(final int row)
	{
		final int mission = row + GameState.missionRangeStart;
		GameState.missionRows[row] = new int[6];
		final int[] rowValues;
		(rowValues = GameState.missionRows[row])[0] = GameState.randomRange(0, 10);
		int countMin = 1;
		int countMax = 1;
		int statMin = 1;
		int statMax = 1;
		int percent = 100;
		int statSlot = -1;
		final int level = GameState.level - 1;
		switch(mission)
		{
		case 23:
			countMin = 2;
			countMax = 3;
			// statMin grows about 3 per level, with extra steps once level reaches 20, 30 and 40.
			// statMax adds 2*level on top of that. Example: GameState.level 11 gives level 10, statMin
			// 38, statMax 58.
			statMax = (statMin = 8 + level * 3 + (level / 20 > 0 ? level : 0) + (level / 30 > 0 ? 30 : 0) + (level / 40 > 0 ? 40 : 0)) + (level << 1);
			// Mission 23's percent rises by 2 per 5 levels. Example: level 10 gives 70 + 20 / 5 =
			// 74. Mission 24 gives 56 + 160 / 50 = 59 at the same level, and mission 25 gives 98 +
			// 280 / 50 = 103.
			percent = 70 + (level << 1) / 5;
			break;
		case 24:
			statMax = (statMin = 8 + level * 3 + (level / 20 > 0 ? level : 0) + (level / 30 > 0 ? 30 : 0) + (level / 40 > 0 ? 40 : 0)) + (level << 1);
			percent = 56 + (level << 4) / 50;
			statSlot = 9;
			break;
		case 25:
			countMin = 1;
			countMax = 3;
			statMax = (statMin = 8 + level * 3 + (level / 20 > 0 ? level : 0) + (level / 30 > 0 ? 30 : 0) + (level / 40 > 0 ? 40 : 0)) + (level << 1);
			percent = 98 + level * 28 / 50;
			break;
		}
		// The experience base is 4 per level, plus 3 more per level from hero level 10 on, and the
		// reward base is 12 plus 2 per level. Example: level 11 at 74 percent gives 77 * 74 / 100
		// = 56 experience and 34 * 74 / 100 = 25 reward.
		final short baseExperience = (short)(4 * GameState.level + (GameState.level / 10 > 0 ? 3 * GameState.level : 0));
		final short baseReward = (short)(12 + (GameState.level << 1));
		final short experience = (short)(baseExperience * percent / 100);
		final short reward = (short)(baseReward * percent / 100);
		// randomRange is called with max+1 here, which suggests the upper bound is exclusive, so
		// count is drawn from countMin..countMax inclusive.
		final short count = (short)GameState.randomRange(countMin, countMax + 1);
		final short threshold = (short)GameState.randomRange(statMin, statMax + 1);
		rowValues[1] = count;
		rowValues[2] = experience;
		rowValues[3] = reward;
		rowValues[4] = statSlot;
		rowValues[5] = threshold;
		GameState.missionDefs[mission][8] = count;
		GameState.missionDefs[mission][13] = experience;
		GameState.missionDefs[mission][14] = reward;
		for(int field = 9; field <= 11; field++)
		{
			if(statSlot == -1 || field == statSlot)
			GameState.missionDefs[mission][field] = threshold;
			else
			GameState.missionDefs[mission][field] = -1;
		}
	}

	/**
	 * The title id is field 23 plus the special offset. Mission 26 builds its name from field 22
	 * and that id, and a negative id gives null.
	 */
	private static String getMissionTitle(final int mission)
	{
		String title = null;
		int titleId;
		if((titleId = applyBaseOffset(mission, MissionManager.getMissionField(mission, 23))) >= 0)
		{
			title = GameState.getString(titleId);
			if(mission == 26)
			{
				title = GameState.getMissionName(MissionManager.getMissionField(mission, 22), titleId);
			}
		}
		return title;
	}

	/**
	 * Only cells of type 1 or 2 animate. animStep cycles 0, 1, 2, 3: each step shows frame 2
	 * except step 3, which picks 2 or 4 at random. Example: a step of 3 advances to 4 % 4 = 0.
	 */
	public static void advanceAnimation(final int layer, final int cell)
	{
		final short[] cellData;
		if((cellData = GameEngine.layers[layer][cell])[0] == 2 || cellData[0] == 1)
		{
			GameState.animStep = ++GameState.animStep % 4;
			int frame = 2;
			if(GameState.animStep == 3)
			{
				final int[] frames = { 2, 4 };
				frame = frames[GameState.randomRange(0, frames.length)];
			}
			TileGameEngine.refreshEntry(layer, cell);
			MapHelper.setCell(layer, cell, 6, frame);
		}
	}

	/**
	 * Plays the option chosen in stage 0 and moves to stage 1. option is an entry id, and the cell
	 * after it gives the sheet (field 5) and item slot (field 7), which are copied to cell 31 to
	 * show the choice. The cost goes to tierCur, capped at tierMax, and stage 1 of updateRound
	 * drains it from tierMax. The first action after the lesson re-enables every option and saves.
	 */
	public static void finishAction(final int option)
	{
		if(GameState.flirtLesson == 1)
		{
			TileGameEngine.setEntryFlag(11, 29, true);
			TileGameEngine.setEntryFlag(11, 20, true);
			TileGameEngine.setEntryFlag(11, 22, true);
			TileGameEngine.setEntryFlag(11, 24, true);
			TileGameEngine.setEntryFlag(11, 26, true);
			GameState.flirtLesson = -1;
			GameStateIO.saveGameState(false);
		}
		final int cell = option + 1;
		final short tileId = GameEngine.layers[11][cell][5];
		final short itemSlot = GameEngine.layers[11][cell][7];
		GameState.playerBar.setAnimation(13, 1);
		MapHelper.setCell(11, 31, 5, tileId);
		MapHelper.setCell(11, 31, 7, itemSlot);
		TileGameEngine.addRange(11, 30, 31);
		final int level = GameState.level;
		// getVitality(level + 9) / 1000 is truncated before it is multiplied. Example: max damage
		// 40 and vitality 3500 give 40 * 23 * 3 / 100 + 11 = 38, and a vitality under 1000 leaves
		// just 11.
		final int amount = MenuUi.getMaxDamage(level, RandomSource.combine(GameState.statA, GameState.statB, GameState.statC), (GameState.statA + GameState.statB + GameState.statC) / 3) * 23 * (MenuUi.getVitality(level + 9) / 1000) / 100 + 11;
		GameState.tierCur = amount;
		if(amount >= GameState.tierMax)
		GameState.tierCur = GameState.tierMax;
		if(option == 26)
		GameState.activeItem = 6;
		else
		GameState.activeItem = itemSlot + 1;
		final int item = GameState.activeItem;
		if(GameState.slots != null)
		{
			// The item is stored only once. The scan stops at an existing copy or at the first
			// free slot, and a full array records nothing.
			for(int n = 0; n < GameState.slots.length; n++)
			{
				if(GameState.slots[n] == item)
					break;
				if(GameState.slots[n] == -1)
				{
					GameState.slots[n] = (short)item;
					break;
				}
			}
		}
		setStage(1);
	}

	/**
	 * Only the upper end is capped, as in addHp.
	 */
	private static void addProgressAmount(final int amount)
	{
		if((GameState.progressCur += amount) > GameState.progressMax)
		GameState.progressCur = GameState.progressMax;
	}

	/**
	 * Handles a staged-battle event. 29 shows the quit prompt and 43 resets the game. Any other
	 * event shows the same prompt when the back key set actionCode 2 before stage 4. In stage 0,
	 * options 20, 22 and 24 play through finishAction, and 26 opens a two-label dialog.
	 */
	public static void handleEvent(final int event)
	{
		switch(event)
		{
		case 29:
			GameState.actionKind = 1;
			GameState.setTitles(GameState.getString(68), GameState.getString(69));
			TileGameEngine.removeEntry(11, 29);
			break;
		case 43:
			Inventory.resetGame();
			GameState.actionPending = false;
			break;
		default:
			if(GameState.actionCode == 2 && GameState.stage != 4)
			{
				EventPlayer.playSound(27);
				GameState.actionKind = 1;
				GameState.setTitles(GameState.getString(68), GameState.getString(69));
				TileGameEngine.removeEntry(11, 29);
			}
		}
		if(GameState.stage == 0)
		{
			switch(event)
			{
			case 20:
			case 22:
			case 24:
				EventPlayer.playSound(29);
				finishAction(event);
				break;
			case 26:
			{
				EventPlayer.playSound(29);
				GameState.actionKind = 0;
				String text = GameState.getString(1249);
				// The "XXX" in string 1249 is replaced by the hero level.
				text = replaceFirst(text, "XXX", new StringBuffer().append("").append(GameState.level).toString());
				EventPlayer.playSound(29);
				MenuUi.showTwoLabels((GameState.getString(1248)), text, GameState.level);
				GameState.actionPending = true;
				GameState.selectedIndex = 1;
			}
				break;
			}
		}
	}

	/**
	 * Loads trait data for the mission panel from the typeTable row of field 5's id. When the
	 * field is not positive, a level field from a random row between 3 and 7 is used. Rows outside
	 * 0..9 fall back to 0, and any exception from the lookups is caught so the panel still opens.
	 */
	private static void createMissionPanel()
	{
		try
		{
			int id = MissionManager.getMissionField(GameState.currentMission, 5);
			if(id <= 0)
			{
				id = BitReader.getLevelField(GameState.randomRange(3, 8), 0);
			}
			int row;
			if(((row = BitReader.findLevelIndex(id)) < 0) || row > 9)
			row = 0;
			if(row >= 0)
			BitReader.copyTraits(new int[11], GameState.typeTable[row]);
		}
		catch(Exception exception)
		{}
	}

	/**
	 * Ends either battle: it drops the bars and the layers, restores the screen layout, and then
	 * handles activeUnit. After a won round on screen 14, with mission 26 unfinished, state 0 and
	 * a non-boss unit, the unit is rebuilt in its own sprite slot with a new random level, look,
	 * name and power. Otherwise a won unit is reset and reinserted in sorted order, and a unit
	 * that did not win gets its normal animation back. All battle fields are then cleared.
	 */
	public static void resetBattle()
	{
		GameState.playerBar = null;
		GameState.enemyBar = null;
		MapHelper.clearLayer(11);
		MapHelper.clearLayer(9);
		MapHelper.clearLayer(16);
		GameState.sprites[0] = null;
		if(GameState.state != 0)
		GameState.moveLocked = false;
		EventPlayer.stopSound();
		GameState.hasAction = true;
		MenuUi.loadLayoutGroup(20);
		switch(GameState.screenId)
		{
		case 14:
			MenuUi.loadLayoutGroup(0);
			break;
		case 15:
			MenuUi.loadLayoutGroup(1);
			break;
		case 16:
			MenuUi.loadLayoutGroup(10);
			break;
		}
		GameState.setScreen(2);
		if(GameState.activeUnit != null)
		{
			if(GameState.isInRound)
			{
				if(GameState.screenId == 14 && GameState.missionState[26] != 4 && GameState.missionState[26] != 5 && GameState.state == 0 && !GameState.activeUnit.isBoss())
				{
					final PlayerUnit unit = GameState.activeUnit;
					GameState.sprites[unit.slot] = null;
					BitReader.ensureImages();
					GameState.sprites[unit.slot] = new TileMap();
					GameState.sprites[unit.slot].init(GameState.tileBase, 0);
					BattleController.register(GameState.sprites[unit.slot]);
					int minLevel;
					// The level window is clamped to 1..30. maxLevel is not raised below hero
					// level 5. The buildCandidateLists call rounds both bounds down to multiples of 5.
					if((GameState.level - 1 <= 0))
					minLevel = 1;
					else if((GameState.level - 1 > 30))
					minLevel = 30;
					else
					minLevel = GameState.level;
					int maxLevel;
					if((GameState.level + 1 <= 0))
					maxLevel = 1;
					else if((GameState.level + 1 > 30))
					maxLevel = 30;
					else if((GameState.level < 5))
					maxLevel = GameState.level;
					else
					maxLevel = GameState.level + 1;
					if(maxLevel > 30)
					maxLevel = 30;
					// Example: hero level 12 gives min 12 and max 13, so the lists are built for
					// 10..10 and the new level is rolled from 12..13.
					BitReader.buildCandidateLists(minLevel / 5 * 5, maxLevel / 5 * 5);
					BitReader.removeFromList();
					final int level = GameState.randomRange((minLevel), (maxLevel + 1));
					unit.setParam5(level);
					unit.slots[9] = GameState.randomRange(95, 98);
					unit.slots[0] = GameState.randomRange(0, 4);
					BitReader.fillTargets(unit.slots, level);
					final int[] stats = unit.slots;
					BattleController.attachBase(GameState.sprites[unit.slot], stats[9]);
					GameState.attachHead(GameState.sprites[unit.slot], stats[0], false, stats[10]);
					// A two-handed item in slots[5] (0 or more) replaces the separate off-hand and
					// main-hand items in slots 4 and 3.
					if(stats[5] >= 0)
					BattleController.attachTwoHanded(GameState.sprites[unit.slot], stats[5], false);
					else
					{
						BattleController.attachOffHand(GameState.sprites[unit.slot], stats[4], false);
						BattleController.attachMainHand(GameState.sprites[unit.slot], stats[3], false);
					}
					BattleController.attachArmor(GameState.sprites[unit.slot], stats[8], false);
					BitReader.computeStats(unit);
					final int[] nameIds;
					RandomSource.shuffle(nameIds = BitReader.buildIdRange(true));
					unit.setGraphic(nameIds[0]);
					unit.setPower(BitReader.rollPower());
					unit.sprite = new SpriteView(GameState.sprites[unit.slot]);
					unit.sprite.setAnimation(2, -1);
					GameState.poolB[0] = null;
					BitReader.dropTileImages();
				}
				else
				{
					GameState.activeUnit.resetUnit();
					GameMenu.reinsertSorted(GameState.activeUnit);
				}
			}
			else
			{
				GameState.activeUnit.getSprite().setAnimation(GameState.activeUnit.animation, -1);
			}
		}
		GameState.activeUnit = null;
		GameState.enemyBar = null;
		GameState.playerBar = null;
		TileGameEngine.clearEntries();
		GameState.dirty = false;
		GameState.hasAltAction = false;
		GameState.stats = null;
		GameState.heroName = null;
		GameState.isInRound = false;
		GameState.battleActive = false;
		BitReader.dropTileImages();
		BitReader.clearLists();
		for(int i = 168; i <= 187; ++i) {
			GameState.sprites[i] = null;
		}
	}

	/**
	 * Counts the active missions whose ids are in the special range. startRandomMission compares
	 * the result with 0 and 1.
	 */
	public static int countActiveSpecial()
	{
		int count = 0;
		for(int n = 0; n < GameState.activeCount; n++)
		{
			if(isSpecialMission(GameState.activeIds[n]))
			count++;
		}
		return count;
	}

	/**
	 * Runs one frame of the staged battle while no MenuUi dialog is open. It reads a key into
	 * actionCode, steps both sprites, handles the lesson, dispatches a confirmed option to
	 * handleEvent, and then advances the current stage. Stages 1 and 2 count tierCur down in
	 * quarter steps, stage 3 decides between another round, a win and a loss, and stage 4 waits
	 * for confirm.
	 */
	public static void updateRound()
	{
		if(!MenuUi.isOpen())
		{
			int input = GameState.getKey();
			GameState.actionCode = -1;
			GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
			switch(input)
			{
			case 3:
			case 10:
				// Option navigation is frozen in stage 4 and while locked.
				if(GameState.stage != 4 && !GameState.locked)
				{
					GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
					GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
				}
				break;
			case 4:
			case 12:
				if(GameState.stage != 4 && !GameState.locked)
				{
					GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
					GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
				}
				break;
			case 5:
			case 11:
				// While locked, confirm pages the lesson text of cell 123. It counts as a confirm
				// only when nextTextPage returns true.
				if(GameState.locked)
				{
					if(!MenuUi.nextTextPage(11, 123, GameState.getString(GameEngine.layers[11][123][11]), -1))
					GameState.actionCode = -1;
					else
					GameState.actionCode = 0;
				}
				else
				GameState.actionCode = 0;
				break;
			case 18:
				GameState.actionCode = 2;
				if(!GameState.locked)
				{
					GameState.actionPending = true;
					handleEvent(-1);
				}
				break;
			case 19:
				EventPlayer.playSound(29);
				GameMenu.resetState();
				GameState.actionCode = 1;
				break;
			}
			if(GameState.playerBar != null && GameState.playerBar.isDone() ^ true)
			GameState.playerBar.advanceTime(GameState.frameTime);
			if(GameState.enemyBar != null && GameState.enemyBar.isDone() ^ true)
			GameState.enemyBar.advanceTime(GameState.frameTime);
			// Lesson 0 turns the first confirm into lesson 1 and enables option 22. Lesson 1
			// animates cell 124 on each frame.
			if(GameState.flirtLesson != -1)
			{
				if(GameState.flirtLesson == 0)
				{
					if(GameState.actionCode == 0)
					{
						GameState.flirtLesson = 1;
						GameState.selectedItem = -1;
						TileGameEngine.setEntryFlag(11, 22, true);
					}
				}
				else if(GameState.flirtLesson == 1)
				advanceAnimation(11, 124);
			}
			// In lesson 1 only option 22 is dispatched. In lesson 0 the confirm was used up above,
			// and once the lesson is over (-1) any selected option is passed on.
			if(GameState.flirtLesson != 0 && GameState.actionCode == 0)
			{
				if(GameState.flirtLesson == 1)
				{
					if(GameState.menuItems[GameState.selectedIndex] == 22)
					handleEvent(22);
				}
				else
				handleEvent(GameState.menuItems[GameState.selectedIndex]);
			}
			switch(GameState.stage)
			{
			case 0:
				return;
			case 1:
			{
				// Stage 1 ends once the action animation is done and the cost has drained. tierCur
				// is then reused for the gain: a roll between min and max damage, scaled by the
				// item-level percent. While locked the gain is tierTarget, so the lesson always
				// reaches the goal.
				if(GameState.playerBar.isDone() && GameState.tierCur <= 0)
				{
					final int frame = MapHelper.getOriginalCell(11, 18, 6);
					GameState.playerBar.setAnimation(frame, -1);
					GameState.tierCur = 0;
					final int itemIndex = getItemIndex(GameState.activeItem);
					if(GameState.missionRow != null)
					{
						if(GameState.activeItem < GameState.missionRow.length)
						{
							final int combined = RandomSource.combine(GameState.statA, GameState.statB, GameState.statC);
							final int average = (GameState.statA + GameState.statB + GameState.statC) / 3;
							GameState.tierCur = GameState.randomRange(MenuUi.getMinDamage(GameState.level, average), MenuUi.getMaxDamage(GameState.level, combined, average));
							final int itemLevel = GameState.getItemLevel(itemIndex);
							int percent = 100;
							try
							{
								// Example: hero level 12 counts 6, 7 and 12, which gives 133.
								if(itemLevel == 0)
								{
									percent = 130;
									for(int level = 2; level <= GameState.level; level++)
									{
										if(level % 6 == 0 || level % 7 == 0)
										percent++;
									}
								}
								else if(itemLevel == 1)
								{
									// The loop tests GameState.level rather than its counter, so
									// each of the level - 2 passes subtracts together or not at
									// all. Example: level 6 gives 104 - 4 = 100, and level 7 stays
									// 104.
									if(GameState.level == 1)
									percent = 108;
									else
									{
										percent = 104;
										for(int level = 3; level <= GameState.level; level++)
										if(GameState.level % 2 == 0)
										percent--;
									}
								}
								else if(itemLevel == 2)
								{
									// As above, each pass tests GameState.level. Example: level 3
									// has 4 % 4 == 0, giving 52 - 1 = 51, and level 4 has 5 % 5 ==
									// 0, giving 52 - 2 = 50.
									if(GameState.level == 1)
									percent = 55;
									else
									{
										percent = 52;
										for(int level = 3; level <= GameState.level; level++)
										if((GameState.level + 1) % 4 == 0 || (GameState.level + 1) % 5 == 0)
										percent--;
									}
								}
							}
							catch(Exception e) {}
							// Percent depends on the item level. Level 0 starts at 130, plus 1 for
							// each level up to GameState.level divisible by 6 or 7. Example: GameState.level
							// 14 gives 135.
							GameState.tierCur = GameState.tierCur * percent / 100;
							if(GameState.locked)
							GameState.tierCur = GameState.tierTarget;
						}
						else
						GameState.tierCur = GameState.tierTarget;
					}
					GameState.enemyBar.setAnimation(4, 1);
					setStage(2);
					if(itemIndex == 15)
					EventPlayer.playSound(23);
					else if(itemIndex == 10)
					EventPlayer.playSound(22);
					else if(itemIndex == 5)
					EventPlayer.playSound(21);
				}
				else if(GameState.tierCur > 0)
				{
					// The step is a quarter of what is left, or all of it below 4. Example: 10
					// drains as 2, 2, 1, 1, 1, then 3, and tierMax loses the same 10.
					int step;
					if((step = GameState.tierCur / 4) == 0)
					step = GameState.tierCur;
					GameState.tierCur -= step;
					GameState.tierMax -= step;
				}
			}
				return;
			case 2:
				if(GameState.enemyBar.isDone() && GameState.tierCur <= 0)
				{
					GameState.removeRange(11, 32, 33);
					final int frame = MapHelper.getOriginalCell(11, 19, 6);
					GameState.enemyBar.setAnimation(frame, -1);
					GameState.playerBar.setAnimation(18, 1);
					setStage(3);
				}
				else if(GameState.tierCur > 0)
				{
					int step;
					if((step = GameState.tierCur / 4) == 0)
					step = GameState.tierCur;
					GameState.tierCur -= step;
					// Stage 2 moves the gain into progressBase with the same quarter steps as
					// stage 1.
					GameState.progressBase += step;
				}
				return;
			case 3:
				if(GameState.playerBar != null && GameState.playerBar.isDone())
				{
					// Reaching tierTarget wins. Otherwise a positive remaining budget starts
					// another option pick, and an empty one loses.
					if(GameState.progressBase >= GameState.tierTarget)
					{
						finishBattle(true);
						return;
					}
					if(GameState.tierMax > 0)
					{
						GameState.playerBar.setAnimation(3, -1);
						setStage(0);
						Inventory.clear();
					}
					else
					finishBattle(false);
				}
				return;
			case 4:
				if(GameState.playerBar != null && GameState.playerBar.isDone())
				GameState.playerBar.setAnimation(3, -1);
				if(GameState.tutorialDone)
				{
					if(GameState.actionCode == 0)
					{
						EventPlayer.playSound(29);
						handleEvent(43);
					}
				}
				else if(!GameState.tutorialDone)
				TileGameEngine.updateFrame();
				break;
			}
		}
	}

	/**
	 * Draws the two bars by clipping their full images. The progress bar fills from the left, and
	 * the hp bar fills leftward from the right edge of its rect. A positive value is drawn at
	 * least 3 pixels wide. Example: width 80, progressCur 30 and progressMax 120 give 30 * 80 *
	 * 100 / 120 / 100 = 20.
	 */
	public static void drawHud()
	{
		GameState.setPanelState(16, 4);
		MapHelper.getTileBounds(GameState.rect, 16, 5);
		int left = GameState.rect[0];
		int top = GameState.rect[1];
		int width = GameState.rect[2] - GameState.rect[0];
		int height = GameState.rect[3] - GameState.rect[1];
		int fill = GameState.progressCur * width * 100 / GameState.progressMax / 100;
		if(GameState.progressCur > 0 && fill < 3)
		fill = 3;
		GameState.setClip(GameState.graphics, left, top, fill, height);
		GameState.setPanelState(16, 5);
		GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
		GameState.setPanelState(16, 7);
		GameState.setPanelState(16, 8);
		MapHelper.getTileBounds(GameState.rect, 16, 9);
		top = GameState.rect[1];
		width = GameState.rect[2] - GameState.rect[0];
		height = GameState.rect[3] - GameState.rect[1];
		fill = GameState.hp * width * 100 / GameState.maxHp / 100;
		if(GameState.hp > 0 && fill < 3)
		fill = 3;
		left = GameState.rect[2] - fill;
		GameState.setClip(GameState.graphics, left, top, fill, height);
		GameState.setPanelState(16, 9);
		GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
		GameState.setPanelState(16, 13);
		GameState.drawText(GameState.graphics, GameState.savedName.toUpperCase(), 16, 6, false, 0, 0);
		GameState.drawText(GameState.graphics, GameState.heroName, 16, 10, false, 0, 0);
	}

	/**
	 * Win: shows the experience 2, the cash from computeTierCount, and the energy bonus when there
	 * was one, matching what updateBattle granted. Loss: shows buttons 46 and 48, matching the
	 * menuItems set by updateBattle.
	 */
	public static void drawResultsPanel(final boolean isWin)
	{
		GameState.setPanelState(16, 34);
		if(isWin)
		GameLoop.drawLabel(16, 35);
		if(isWin)
		{
			GameLoop.drawLabel(16, 36);
			GameState.drawButton(16, 37, 37 == GameState.selectedItem, false);
			GameLoop.drawLabel(16, 38);
			GameState.setPanelState(16, 39);
			final int tierCount = MissionManager.computeTierCount();
			GameState.drawText(GameState.graphics, Integer.toString(2), 16, 40, false, 0, 0);
			GameState.setPanelState(16, 41);
			GameState.drawText(GameState.graphics, Integer.toString(tierCount), 16, 42, false, 0, 0);
			if(GameState.bonusCount > 0)
			{
				GameState.setPanelState(16, 43);
				GameState.drawText(GameState.graphics, Integer.toString(GameState.bonusCount), 16, 44, false, 0, 0);
			}
		}
		else
		{
			GameLoop.drawLabel(16, 45);
			GameState.drawButton(16, 46, 46 == GameState.selectedItem, false);
			GameLoop.drawLabel(16, 47);
			GameState.drawButton(16, 48, 48 == GameState.selectedItem, false);
			GameLoop.drawLabel(16, 49);
		}
	}

	/**
	 * Builds the info panel of a mission in state 2 and returns true. A mission with no
	 * definition, or with no description (field 24 below 0), gets false, and openMission then
	 * returns to screen 0. The panel shows the title and description, the reward line, the
	 * optional go button, up to three threshold rows, and the objective text with progress.
	 * Special missions and 26 get the bonus-gold button instead of the go layout.
	 */
	private static boolean showMissionInfo(final int mission)
	{
		switch(GameState.screenId)
		{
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
		}
		if(mission >= 0 && mission < GameState.missionDefs.length)
		{
			if(GameState.missionDefs[mission] != null && MissionManager.getMissionField(mission, 24) >= 0)
			{
				GameState.resetPanels(115);
				TileGameEngine.addRange(8, 50, 50);
				TileGameEngine.addRange(8, 67, 81);
				TileGameEngine.removeEntry(8, 67);
				createMissionPanel();
				TileGameEngine.setEntryLabel(8, 68, getMissionTitle(mission));
				int descriptionId;
				if(((descriptionId = applyBaseOffset(mission, MissionManager.getMissionField(mission, 24))) >= 0))
				TileGameEngine.setEntryLabel(8, 78, GameState.getString(descriptionId));
				int rewardValue = MissionManager.getMissionField(mission, 14);
				int experience = MissionManager.getMissionField(mission, 13);
				int altReward = MissionManager.getMissionField(mission, 15);
				int hiddenEntry = 76;
				// This uses the same alternate reward rule as the completion dialog, with labels
				// 75 and 76.
				if(altReward > 0)
				{
					rewardValue = altReward;
					hiddenEntry = 75;
				}
				TileGameEngine.removeEntry(8, hiddenEntry);
				TileGameEngine.setEntryLabel(8, 80, new StringBuffer().append("").append(rewardValue).toString());
				TileGameEngine.setEntryLabel(8, 79, new StringBuffer().append("").append(experience).toString());
				boolean goButton;
				if(goButton = hasGoButton(mission))
				{
					TileGameEngine.addRange(8, 95, 96);
					int state = -1;
					if(mission >= 0 && mission < GameState.missionState.length)
					state = GameState.missionState[mission];
					TileGameEngine.setEntryFlag(8, 95, state != 4);
				}
				// While busy, the go button is replaced by entry 97. menuItems holds only -1, so a
				// selection reaches handleMenuSelect(-1), which does nothing.
				if(GameState.isBusy)
				{
					TileGameEngine.removeEntry(8, 67);
					if(goButton)
					{
						TileGameEngine.addRange(8, 97, 97);
						GameState.menuItems = new int[] { -1 };
					}
				}
				int[][] entryRows = null;
				final int action = MissionManager.getMissionField(mission, 6);
				String target = "";
				String progress = null;
				switch(action)
				{
				case 0:
				case 2:
				case 3:
					entryRows = new int[][] { { 88, 90 }, { 85, 86, 87 }, { 82, 83, 84 } };
					// Action 0 shows "(progress/goal)" only when it has no specific object in
					// field 7. Actions 2 and 3 always show it, but only for goals above 1.
					if((MissionManager.getMissionField(mission, 7) <= 0 || action != 0) && GameState.missionGoal[mission] > 1)
					progress = new StringBuffer().append("(").append(GameState.missionProgress[mission]).append("/").append(GameState.missionGoal[mission]).append(")").toString();
					target = new StringBuffer().append("").append(MissionManager.getMissionField(mission, 8)).toString();
					break;
				case 1:
					entryRows = (new int[][] { { 89, 90 } });
					target = new StringBuffer().append("").append(MissionManager.getMissionField(mission, 8)).toString();
					if(GameState.missionGoal[mission] > 1)
					progress = new StringBuffer().append("(").append(GameState.missionProgress[mission]).append("/").append(GameState.missionGoal[mission]).append(")").toString();
					break;
				case 6:
				{
					entryRows = (new int[][] { { 88, 90 }, { 85, 86, 87 }, { 82, 83, 84 } });
					if(GameState.missionGoal[mission] > 1)
					progress = new StringBuffer().append("(").append(GameState.missionProgress[mission]).append("/").append(GameState.missionGoal[mission]).append(")").toString();
					target = new StringBuffer().append("").append(MissionManager.getMissionField(mission, 8)).toString();
				}
					break;
				case 7:
					target = new StringBuffer().append("").append(MissionManager.getMissionField(mission, 8)).toString();
					break;
				case 8:
					target = new StringBuffer().append("").append(MissionManager.getMissionField(mission, 8)).toString();
					if(GameState.missionGoal[mission] > 1)
					progress = new StringBuffer().append("(").append(GameState.missionProgress[mission]).append("/").append(GameState.missionGoal[mission]).append(")").toString();
					break;
				}
				int[] thresholds = new int[3];
				int shown = 0;
				int row = 0;
				// Shown thresholds fill the entry rows in order, with no gaps. The icon frame is
				// offset by the stat index n. Example: thresholds -1, 40, -1 fill only row 0, with
				// icon original + 1 and label 40. An action with one row checks only field 9.
				for(int n = 0; entryRows != null && n < thresholds.length && n < entryRows.length; n++)
				{
					thresholds[n] = MissionManager.getMissionField(mission, n + 9);
					if(thresholds[n] >= 0)
					{
						shown++;
						for(int k = 0; k < entryRows[row].length; k++)
						GameState.addEntry(8, entryRows[row][k]);
						final int entry = entryRows[row][0];
						MapHelper.setCell(8, entry, 7, MapHelper.getOriginalCell(8, entry, 7) + n);
						TileGameEngine.setEntryLabel(8, entryRows[row][1], new StringBuffer().append("").append(thresholds[n]).toString());
						row++;
					}
				}
				int textId;
				if((textId = MissionManager.getMissionField(mission, 25)) >= 0)
				{
					// Action 6 with a goal of 1 or less uses string 4249 in place of field 25.
					if(action == 6 && GameState.missionGoal[mission] <= 1)
					textId = 4249;
					String text = GameState.getString(textId);
					if(isSpecialMission(mission))
					text = getMissionTextFor(mission - GameState.missionRangeStart, text);
					text = replaceFirst(text, "{x}", target);
					int[] textEntries = new int[] { 93, 92, 91 };
					// The text entry depends on how many threshold rows were shown: 0 or 1 rows
					// use 93, 2 rows use 92, and 3 rows use 91.
					if(shown > 0)
					shown--;
					GameState.addEntry(8, textEntries[shown]);
					if(progress != null && !progress.equals(""))
					text = new StringBuffer().append(text).append("\n").append(progress).toString();
					TileGameEngine.setEntryLabel(8, textEntries[shown], text);
				}
				if(!isSpecialMission(mission) && (mission != 26))
				{
					// While busy, entries 98..99 shift right by half the x gap between cells 99
					// and 100.
					if(GameState.isBusy)
					TileGameEngine.applyRangeWithArgs(8, 98, 99, (MapHelper.getOriginalCell(8, 100, 2) - MapHelper.getOriginalCell(8, 99, 2)) / 2, 0);
				}
				else
				{
					TileGameEngine.addRange(8, 100, 102);
					final short labelId = GameEngine.layers[8][101][11];
					GameState.menuItems = new int[] { 100 };
					String label;
					if((label = GameState.getString(labelId)) != null)
					{
						label = label.trim();
						char c;
						// drop a trailing digit from the label text
						if((c = label.charAt(label.length() - 1)) >= '0' && c <= '9')
						label = label.substring(0, label.length() - 1);
					}
					// The label's trailing digit is replaced by the bonus price. The check on 100
					// in handleKey uses this same bonusGoldA or bonusGoldB amount.
					if(mission == 26)
					label = new StringBuffer().append(label).append(" ").append(GameState.bonusGoldB).toString();
					else
					label = new StringBuffer().append(label).append(" ").append(GameState.bonusGoldA).toString();
					TileGameEngine.setEntryLabel(8, 101, label);
				}
				GameState.dirty = true;
				return true;
			}
		}
		return false;
	}


	/** A fashion battle against the unit of that uid (GameStateIO.handleMenuAction: lastAction). */
	public static void loadBattle(int uid) {
		// enterFashionBattle reads the unit at once (its level, slots and graphic), so uid must
		// resolve to a unit.
		enterFashionBattle(PlayerUnit.findByUid(uid));
	}



}
