/**
 * Runs the game's menus, modal dialogs and front-end screens, and builds the per-map depth and
 * draw-order data, all through static fields of GameState, since GameMenu has no fields of its
 * own. A dialog opens through openMenu, either directly or from the FIFO queue in processQueue,
 * which sets dialogOpen, dialogId and a pendingAction of -1. handleKeyInput then moves
 * selectedIndex through menuItems, and on confirm records a pendingAction and sets dialogClosed.
 * dispatchPendingAction acts on that value and rebuilds menuItems for the current gameMode, and
 * resetState closes the dialog. Front-end screens go through setScreen, handleSelect and
 * drawMainMenu keyed on GameEngine.state, and saveState and restoreState swap the in-game layout
 * in and out around the main menu. buildMap converts unit positions with toTileX and toTileY,
 * relaxes depthMap, fills drawList through insertSorted and ORs bits into tileFlags through
 * setFlag.
 */
public final class GameMenu {

    /**
     * Copies r[0..3] into the next slot of records and advances recordCount. The table grows by 30
     * rows when full, and r must hold at least four values.
     */
    public static void appendRecord(int[] r)
    {
        // Runs only when every slot is used, so the table grows only when full.
        if( GameState.recordCount >= GameState.records.length )
        {
            // Clamps the count to the table length so the copy loop and the write below stay in
            // range.
            GameState.recordCount = GameState.records.length;
            int i;
            // Example: with 20 slots, a full table is replaced by one of 50, and rows 20 to 49
            // start as null.
            int grown[][] = new int[ 30 + GameState.records.length ][];
            for( i = 0; i < GameState.records.length; ++i )
            {
                grown[i] = GameState.records[i];
                // The old table gives up its row references after they move to the new table.
                GameState.records[i] = null;
            }
            GameState.records = grown;
        }
        // A row is allocated only the first time its slot is used; a row already there is
        // overwritten in place.
        if( GameState.records[ GameState.recordCount ] == null )
            { GameState.records[ GameState.recordCount ] = new int[ 4 ]; }
        GameState.records[GameState.recordCount][0] = r[0];
        GameState.records[GameState.recordCount][1] = r[1];
        GameState.records[GameState.recordCount][2] = r[2];
        GameState.records[GameState.recordCount][3] = r[3];
        GameState.recordCount++;
    }

    /**
     * Sets GameEngine.state and prepares the menu for it. States 0 and 9 get a fresh menuItems
     * list, the cursor goes back to index 0 or 1, and selectedItem is then read out of menuItems,
     * so a list of the right length must already exist for any other state.
     */
    public static void setScreen(int screen) 
    {
        GameEngine.state = screen;
        // Entering state 11 starts sound 11 with argument 0.
        if( GameEngine.state == 11 )
            EventPlayer.playSound( 11, 0 );
        if( GameEngine.state == 0 )
        {
            // The main menu silences playing sound and uses the four button cells 151 to 154 that
            // drawMainMenu paints.
            EventPlayer.stopSound();
            GameState.menuItems = new int [] { 151, 152, 153, 154 };
        }
        else if( GameEngine.state == 9 )
            GameState.menuItems = new int [] { 162, 164, 166 };
			
        // On the main menu with resume available, the cursor starts on the second entry. Example:
        // state 0 with resumeAvailable gives index 1 and selectedItem 152.
        if( GameState.resumeAvailable && GameEngine.state == 0 )
        { GameState.selectedIndex = 1; }
        else
        { GameState.selectedIndex = 0; }
        // menuScroll is reset on every screen change, so the main menu always reopens at its first
        // page of options.
        GameState.menuScroll = 0;
        // These five states take menuItems[1] whatever selectedIndex holds, so their lists need at
        // least two entries. All other states take the entry at the index chosen above.
        if( GameEngine.state == 7 || GameEngine.state == 5 || GameEngine.state == 3 || GameEngine.state == 13 || GameEngine.state == 4 )
            GameState.selectedItem = GameState.menuItems[1];
        else
            GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
    }

    /**
     * Applies the pendingAction left by handleKeyInput after a dialog has closed. A negative value
     * does nothing. Actions 0, 1 and 3 to 6 finish inside the first switch. Only action 7 and
     * action 2 go on to rebuild menuItems for the current gameMode and then choose the cursor
     * position.
     */
    public static void dispatchPendingAction()
    {
        if( GameState.pendingAction < 0 )
            return;
        // Set to 1 by modes whose menu should reopen at the index saved in prevSel. It is read
        // after both switches.
        int restoreSel = 0;
        switch( GameState.pendingAction )
        {
        // Action 3 (item 88 of dialog 2) goes to hub screen 2, and first resets the store and
        // changes to screen 3 when not already in mode 3.
        case 3:
            if( GameState.gameMode != 3 )
            {
                ItemStore.reset();
                GameLoop.changeScreen( 3 );
            }
            ItemStore.selectHubScreen( 2 );
            return;
        // Action 4 (item 90 of dialog 2) only calls EventPlayer.pushScreen.
        case 4:
            EventPlayer.pushScreen();
            return;
        // Action 5 (confirm in dialog 3) saves the game state with argument false before
        // pushScreen.
        case 5:
            GameStateIO.saveGameState(false);
            EventPlayer.pushScreen();
            return;
        // Action 6 (confirm in dialog 4) opens page 1 of hub screen 1. Same entry into screen 3 as
        // action 3.
        case 6:
            if( GameState.gameMode != 3 )
            {
                ItemStore.reset();
                GameLoop.changeScreen( 3 );
            }
            // At stage 2, screens 12 and 9 are loaded again in that order before the hub screen is
            // chosen.
            if( GameState.stage == 2 )
            {
                GameState.loadScreen( 12 );
                GameState.loadScreen( 9 );
            }
            // The screen is selected, then action 1 runs, then page 1 is set, so the page is set
            // after runAction.
            ItemStore.selectHubScreen( 1 );
            ItemStore.runAction( 1 );
            ItemStore.setPage( 1 );
            return;
        // Action 7 (confirm in dialog 5) opens hub screen 1 on the saved shop tab, then breaks to
        // the menu rebuild.
        case 7:
            // The hero is saved only when hero mode is on and the game is not in mode 1 or 4.
            if( GameState.heroMode && GameState.gameMode != 1 && GameState.gameMode != 4 )
                BitReader.saveHero();
            // The mode is recorded before any screen change. drawScreen later reads it to choose
            // which dialog 2 cells to draw.
            GameState.previousGameMode = GameState.gameMode;
            if( GameState.gameMode != 3 )
            {
                ItemStore.reset();
                GameLoop.changeScreen( 3 );
            }
            // Page 0 is set before the screen is selected and runAction(1) runs, and only then is
            // the remembered shopTab applied.
            ItemStore.setPage( 0 );
            ItemStore.selectHubScreen( 1 );
            ItemStore.runAction( 1 );
            ItemStore.setPage( GameState.shopTab );
            break;
        // Action 0 does something only for dialog 8. There it clears the level flags and the timer
        // and moves the game to state 15. dialogId is still 8 at this point because this method
        // does not clear it.
        case 0:
            if( GameState.dialogId == 8 )
            {
                GameState.levelActive = false;
                GameState.resultVisible = false;
                GameState.levelTimer = 0;
                GameState.changeState( 15 );
            }
            return;
        // Action 1 only drops the modal flag and leaves menuItems as they are.
        case 1:
            GameState.modalActive = false;
            return;
        // Action 2 (the cancel or back choice of several dialogs) changes nothing here and only
        // rebuilds the menu below.
        case 2:
            break;
        default:
            return;
        }
        // Picks the menu list for the mode the game is in now. A mode or sub-state with no
        // matching case keeps the previous menuItems.
        switch( GameState.gameMode )
        {
        case 5:
            GameState.menuItems = new int[] { 100 };
            break;
						
        // In mode 1 only subModes 0, 3 and 5 replace the list; other subModes keep the old one.
        case 1:
            if( GameState.subMode == 0 )
                GameState.menuItems = new int[] { 14, 15, 16 };
            else if( GameState.subMode == 5 || GameState.subMode == 3 )
                GameState.menuItems = new int[] { 48, 46 };
            break;
						
        // Mode 7 always restores prevSel, even when menuMode is neither 0 nor 1 and the list is
        // kept.
        case 7:
            if( GameState.menuMode == 1 )
                GameState.menuItems = new int[] { 24, 30, 36, 42 };
            else if( GameState.menuMode == 0 )
                GameState.menuItems = new int[] { 7, 14 };
            restoreSel = 1;
            break;
						
        // pendingReturn is cleared in mode 6 whatever the stage state is.
        case 6:
            GameState.pendingReturn = false;
            if( GameState.stageState != 2 )
            {
                GameState.menuItems = new int[] { 97, 102, 109, 116 };
                // selectFirstEnabled runs first, and the saved prevSel then overwrites the index
                // it chose. prevSel is not reset here, unlike in the restore step at the end.
                MenuUi.selectFirstEnabled();
                GameState.selectedIndex = GameState.prevSel;
            }
            break;
						
        case 4:
            // playMode 4 reopens the modal with result code 2, two titles and two cell values.
            // playMode 0 closes it and shows four entries. Other play modes change nothing.
            if( GameState.playMode == 4 )
            {
                GameState.modalActive = true;
                GameState.resultCode = 2;
                GameState.setTitles( GameState.getString( 1077 ), GameState.getString( 1079 ) );
                MenuUi.setCellValue( 173, 1027 );
                MenuUi.setCellValue( 174, 1026 );
            }
            else if( GameState.playMode == 0 )
            {
                GameState.modalActive = false;
                GameState.menuItems = new int[] { 20, 22, 24, 26 };
            }
            break;
						
        case 3:
            // Mode 3 branches on subState. Sub-states 2 and 4 rebuild their lists through MenuUi
            // and restore the saved cursor.
            switch( GameState.subState )
            {
            case 2:
                MenuUi.buildFilterList();
                restoreSel = 1;
                break;
            case 3:
                // Same screen test as in mode 0: screen 25, screen 28, or screen 10 while
                // setupMode is 1.
                if( GameState.screenId == 25 || ( GameState.setupMode == 1 && GameState.screenId == 10 ) || GameState.screenId == 28 )
                {
                    restoreSel = 1;
                    // Example: prevSel 1 gives the wardrobe's cursor cell 3 + 11*1 = 14.
                    GameState.curValue = 3 + 11 * GameState.prevSel;
                }
                break;
            case 4:
                // subMenuOpen is set before buildChoices runs.
                GameState.subMenuOpen = true;
                MenuUi.buildChoices();
                restoreSel = 1;
                break;
            }
            break;
						
        case 0:
            // Mode 0 clears layer 12 before it chooses between the hero menus and the plain
            // two-entry menu.
            MapHelper.clearLayer( 12 );
            if( GameState.heroMode )
            {
                // A hero that is animated and on team 0 gets entry 15; any other hero gets entry
                // 23.
                if( GameState.hero.isAnimated() && GameState.hero.getTeam() == 0 )
                    GameState.menuItems = new int[] { 15 };
                else
                    GameState.menuItems = new int[] { 23 };
            }
            else
                GameState.menuItems = new int[] { 64, 66 };
            if( GameState.screenId == 25 || ( GameState.setupMode == 1 && GameState.screenId == 10 ) || GameState.screenId == 28 )
            {
                restoreSel = 1;
                GameState.curValue = 3 + 11 * GameState.prevSel;
            }
            break;
						
        default:
            break;
        }
        // While the companion's low-gauge prompt is up (Inventory.tickTime), with the gauge under
        // 30 (or empty), the menu is swapped for the prompt's short list and selection goes to the
        // top. This overrides whatever the mode switch built. Modes 1 and 4 are exempt.
        if( GameState.stageState == 2 && GameState.gameMode != 1 && GameState.gameMode != 4 )
        {
            // An empty gauge is checked first, so a gauge of 0 or below shows the two-entry list
            // and never the three-entry one. A gauge of 30 or more leaves the mode's list in
            // place.
            if( GameState.gauge <= 0 )
            {
                GameState.selectedIndex = 0;
                GameState.menuItems = new int [] { 147, 151 };
            }
            else if( GameState.gauge < 30 )
            {
                GameState.selectedIndex = 0;
                GameState.menuItems = new int [] { 140, 142, 137 };
            }
        }
        // Modes that set restoreSel bring back prevSel and consume it. Every other mode except 6
        // goes back to the top; mode 6 keeps the index set in its own branch.
        if( restoreSel != 0 && GameState.gameMode != 6 )
        {
            // prevSel is used once and then reset, so a second rebuild without a new save starts
            // at index 0.
            GameState.selectedIndex = GameState.prevSel;
            GameState.prevSel = 0;
        }
        else if( GameState.gameMode != 6 )
            GameState.selectedIndex = 0;
    }

    /**
     * Leaves the soft-key state: when one is active, saveState builds and shows the main menu and
     * the state goes back to -1. The return value is 3 on every path.
     */
    public static int clearPending()
    {
        if( GameState.softKeyState == -1 )
            GameState.softKeyState = -1;
        if( GameState.softKeyState != -1 )
        {
            saveState();
            GameState.softKeyState = -1;
        }
        return 3;
    }

	/**
	 * Draws the soft-key cells of layer 7. States 3, 4, 5 and 13 draw cell 147 only, and every
	 * other state draws 147 to 149, with selectedItem highlighted.
	 */
	private static void drawSoftKeys() {
        if( GameEngine.state == 4 || GameEngine.state == 5 || GameEngine.state == 3 || GameEngine.state == 13 )
            GameState.drawRange( GameState.graphics, 7, 147, 147, GameState.selectedItem, true );
        else
            GameState.drawRange( GameState.graphics, 7, 147, 149, GameState.selectedItem, true );
	}

    /**
     * Handles one key for the open dialog. It does nothing before openMenu or after a confirm has
     * set dialogClosed, so each dialog takes at most one choice. Keys 2 and 14 step forward and
     * keys 1 and 8 step back, through MenuUi.stepIndex. Keys 5 and 11 confirm with inputAction 0,
     * and key 19 in modes 1 and 4 saves the cursor and goes to the main menu.
     */
    public static void handleKeyInput()
    {
        if( GameState.dialogOpen == false )
            return;
        if( GameState.dialogClosed )
            return;
        // selectedItem is read before and again after getKey, but before the cursor moves. A move
        // therefore changes selectedItem only on the next call, while a confirm acts on the item
        // under the cursor when the key arrived.
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        int key = GameState.getKey();
        // -1 means no choice this call, so the dialog branches below skip their confirm handling.
        GameState.inputAction = -1;
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        switch( key )
        {
        case 2:
        case 14:
            GameState.selectedIndex = MenuUi.stepIndex( GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false );
            break;
        case 1:
        case 8:
            GameState.selectedIndex = MenuUi.stepIndex( GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false );
            break;
        case 5:
        case 11:
            // Confirm sets a delay of 2 and notifies GameState.onConfirm before the dialog
            // branches read inputAction.
            GameState.confirmDelay = 2;
            GameState.inputAction = 0;
            GameState.onConfirm();
            break;
        case 19:
            if( GameState.gameMode == 1 || GameState.gameMode == 4 )
            {
                // The cursor is kept in prevSel so that dispatchPendingAction can put it back when
                // the menu is rebuilt.
                GameState.prevSel = GameState.selectedIndex;
                saveState();
            }
            break;
        }
        if( GameState.dialogId == 2 )
        {
            if( GameState.inputAction == 0 )
            {
                // Dialog 2 maps item 90 to action 4, item 88 to action 3 and item 86 to action 2.
                // Any other item still closes the dialog, with pendingAction left at -1.
                switch( GameState.selectedItem )
                {
                case 90:
                    GameState.pendingAction = 4;
                    EventPlayer.playSound( 29 );
                    break;
                case 88:
                    // Item 88 reloads screen 9 and turns off both the modal and hero mode before
                    // it asks for the hub.
                    GameState.loadScreen( 9 );
                    GameState.modalActive = false;
                    GameState.heroMode = false;
                    GameState.pendingAction = 3;
                    EventPlayer.playSound( 29 );
                    break;
                case 86:
                    GameState.pendingAction = 2;
                    GameState.modalActive = false;
                    EventPlayer.playSound( 27 );
                    break;
                }
                GameState.dialogClosed = true;
            }
        }
        else if( GameState.dialogId == 3 || GameState.dialogId == 4 || GameState.dialogId == 5 )
        {
            if( GameState.inputAction == 0 )
            {
                switch( GameState.selectedItem )
                {
                case 172:
                    if( GameState.dialogId == 3 )
                        GameState.pendingAction = 5;
                    else if( GameState.dialogId == 4 )
                        GameState.pendingAction = 6;
                    else if( GameState.dialogId == 5 )
                    {
                        // Dialog 5 loads the "/6" sprites with these three store parameters before
                        // action 7 opens the store page.
                        GameState.storeParams = new int [] { 13, 10, 86 };
                        SpriteView.loadSprites( "/6", GameState.storeParams );
                        GameState.pendingAction = 7;
                    }
                    GameState.modalActive = false;
                    EventPlayer.playSound( 29 );
                    break;
                case 171:
                    GameState.pendingAction = 2;
                    GameState.modalActive = false;
                    EventPlayer.playSound( 27 );
                    // On cancel, dialogs 4 and 5 reload sprite 15 from "/6". Dialog 3 does not.
                    if( GameState.dialogId == 4 || GameState.dialogId == 5 )
                        SpriteView.loadSprite( 15, "/6" );
                    break;
                }
                GameState.dialogClosed = true;
                MenuUi.closeMenu();
            }
            return;
        }
        else if( GameState.dialogId == 6 || GameState.dialogId == 12 )
        {
            if( GameState.inputAction == 0 )
            {
                switch( GameState.selectedItem )
                {
                case 171:
                    GameState.pendingAction = 0;
                    if( GameState.dialogId != 6 )
                        EventPlayer.playSound(29);
                    break;
                case 172:
                    GameState.pendingAction = 1;
                    if( GameState.dialogId != 6 )
                        EventPlayer.playSound( 27 );
                    break;
                }
                GameState.dialogClosed = true;
                MenuUi.closeMenu();
            }
            return;
        }
        else if( GameState.dialogId == 8 )
        {
            // Forcing item 117 means any confirm in dialog 8 takes it, and action 0 then ends the
            // level in dispatchPendingAction.
            GameState.selectedItem = 117;
            if( GameState.inputAction == 0 )
            {
                switch( GameState.selectedItem )
                {
                case 117:
                    GameState.pendingAction = 0;
                    EventPlayer.playSound( 26 );
                    GameState.playMusic( 5 );
                    break;
                }
                GameState.dialogClosed = true;
            }
            return;
        }
        else if( GameState.dialogId == 9 )
        {
            // Dialog 9 takes no choice here. It only advances the missions on each call while any
            // exist, and never sets dialogClosed.
            if( GameState.missionCount > 0 )
                MissionManager.updateTick();
            return;
        }
        else if( GameState.dialogId == 10 )
        {
            // Dialog 10 closes on any confirm without setting pendingAction, so
            // dispatchPendingAction then does nothing. Layer 9 is cleared outside mode 3.
            if( GameState.inputAction == 0 )
            {
                EventPlayer.playSound( 29 );
                GameState.dialogClosed = true;
                MenuUi.closeMenu();
                if( GameState.gameMode != 3 )
                    MapHelper.clearLayer( 9 );
            }
            return;
        }
        else if( GameState.dialogId == 11 )
        {
            if( GameState.inputAction == 0 )
            {
                // Dialog 11 uses the same mapping as dialogs 6 and 12: 172 gives action 1 and 171
                // gives action 0, with a sound for each.
                switch( GameState.selectedItem )
                {
                case 172:
                    GameState.pendingAction = 1;
                    EventPlayer.playSound( 27 );
                    break;
                case 171:
                    GameState.pendingAction = 0;
                    EventPlayer.playSound( 29 );
                    break;
                }
                GameState.dialogClosed = true;
                MenuUi.closeMenu();
                if( GameState.gameMode != 3 )
                    MapHelper.clearLayer( 9 );
            }
            return;
        }
        else if( GameState.dialogId == 13 )
        {
            if( GameState.inputAction == 0 )
            {
                // Item 172 closes dialog 13 at once through resetState, with no pending action,
                // after refreshing the missions.
                if( GameState.selectedItem == 172 )
                {
                    EventPlayer.playSound( 30 );
                    GameState.selectedIndex = 0;
                    BattleController2.refreshMissions();
                    resetState();
                }
                else if( GameState.selectedItem == 176 )
                {
                    int indexSubMission = GameState.subMissionIndex;
                    // Column 2 of the sub-mission row is the price, the same value openMenu prints
                    // in cell 179.
                    short amount = GameState.subMissions[indexSubMission][2];
                    // Example: a price of 50 with money 40 takes the second branch, which closes
                    // this dialog and opens the yes/no menu. A price of 0 or less matches neither
                    // branch, so nothing happens and the dialog stays open.
                    if( amount > 0  &&  GameState.money >= amount )
                    {
                        // Screen 0 is set before cash is changed and the sub-mission starts, and
                        // the dialog is reset only after the mission list is refreshed.
                        GameLoop.changeScreen( 0 );
                        GameState.addCash( amount, false );
                        EventPlayer.startSubMission( GameState.subMissionIndex );
                        BattleController2.refreshMissions();
                        resetState();
                        EventPlayer.playSound( 28 );
                    }
                    else if( amount > 0 )
                    {
                        BattleController2.refreshMissions();
                        resetState();
                        showDefaultMenuQ();
                    }
                }
            }
            return;
        }
    }

    /**
     * ORs flag into the row-major tileFlags cell x + y*mapWidth. Only the flat index is
     * range-checked, so with mapWidth 10 the point (12,0) lands on index 12, the cell of (2,1).
     * Indexes outside the array are ignored.
     */
    private static void setFlag(int x, int y, int flag)
    {
        int idx = x + ( y * GameState.mapWidth );
        if( idx >= 0 && idx < GameState.tileFlags.length )
            GameState.tileFlags[idx] |= flag;
    }

    /**
     * Removes the first drawList entry that is this same object, compared by reference. Later
     * entries shift down by one, the freed last slot is nulled and drawCount drops by one. When
     * the unit is absent nothing changes.
     */
    public static void removeItem(PlayerUnit unit)
    {
        int i;
        for(  i = 0;  i < GameState.drawCount; ++i )
			if( GameState.drawList[ i ] == unit )
            {
                for( int j = i; j < GameState.drawCount - 1; ++j )
                    GameState.drawList[ j ] = GameState.drawList[ j + 1 ];
                GameState.drawList[ GameState.drawCount - 1 ] = null;
                --GameState.drawCount;
                return;
            }
    }

    /**
     * Opens dialog dialogId with params. Type 1 (level intro) and type 0 (battle) change the game
     * state and return without registering a dialog. All other types fall through and become the
     * open dialog.
     */
    public static void openMenu(int dialogId, int [] params)
    {
        // Screen 9 is loaded for every dialog type, including the level-intro and battle types
        // that return early.
        GameState.loadScreen( 9 );
        if( dialogId == 1 )
        {
            EventPlayer.playSound( 35 );
            GameState.highlightId = -1;
            // Level-intro music is chosen by screenId 14 to 17. Any other screen keeps whatever
            // music is playing.
            switch( GameState.screenId )
            {
            case 14:
                GameState.playMusic( 0 );
                break;
            case 15:
                GameState.playMusic( 1 );
                break;
            case 16:
                GameState.playMusic( 10 );
                break;
            case 17:
                GameState.playMusic( 13 );
                break;
            }
            TileGameEngine.setFlagsForAll( true );
            TileGameEngine.addRange( 10, 0, 3 );
            TileGameEngine.addRange( 10, 6, 14 );
            // The label comes from the string at RandomSource.getLevelOffset(), and entry 3 shows
            // the level number as text.
            TileGameEngine.setEntryLabel( 10, 7, GameState.getString( RandomSource.getLevelOffset() ) );
            TileGameEngine.setEntryLabel( 10, 3, GameState.level + "" );
            // The level label gets the raw level minus one, which can be negative for level 0.
            // Only the table lookup below is clamped.
            int idx = GameState.level - 1;
            GameState.setLevelLabel( TileGameEngine.findEntryIndex( 10, 3 ), idx );
            idx = GameState.level - 1;
            // Clamps the row to the 50 rows of levelTable. Example: level 0 uses row 0 and level
            // 60 uses row 49.
            if( idx < 0 )
                idx = 0;
            else if( idx >= 50 )
                idx = 49;
            short floorNum = GameState.levelTable[ idx ][2];
            TileGameEngine.setEntryLabel( 10, 12, floorNum + "" );
            TileGameEngine.setEntryLabel( 10, 14, 1 + "" );
            int cap = MissionManager.levelCap( GameState.level );
            int prevCap = MissionManager.levelCap( GameState.level - 1 );
            // The cap increase is shown only when it is positive. Example: caps of 12 and 10 show
            // 2 on entry 16; no increase leaves entries 15 and 16 out.
            int gain = cap - prevCap;
            if(gain > 0)
            {
                TileGameEngine.addRange( 10, 15, 16 );
                TileGameEngine.setEntryLabel( 10, 16, gain + "" );
            }
            int exp = MissionManager.expForLevel( GameState.level );
            int prevExp = MissionManager.expForLevel( GameState.level - 1 );
            // The same difference rule for experience fills entries 17 and 18.
            gain = exp - prevExp;
            if( gain > 0 )
            {
                TileGameEngine.addRange(10, 17, 18);
                TileGameEngine.setEntryLabel(10, 18, gain + "");
            }
            // Parameters of layer 10 cell 25: index 6 is the animation (-1 for none), index 5 the
            // sprite slot, and indexes 2 and 3 the position.
            int animId = MapHelper.getParam( 10, 25, 6 );
            idx = MapHelper.getParam( 10, 25, 5 );
            if( idx >= 0 && idx < GameState.sprites.length )
            {
                if( GameState.sprites[ idx ] != null )
                {
                    // The preview sprite and scene handler are created only when the slot is in
                    // range and loaded. Without an animation the sprite is set but not placed.
                    GameState.previewSprite = new SpriteView();
                    GameState.sceneHandler = new SceneHandler();
                    GameState.previewSprite.setSprite( GameState.sprites[ idx ] );
                    if( animId != -1 )
                    {
                        GameState.previewSprite.setAnimation( animId, 1 );
                        int tx = MapHelper.getParam( 10, 25, 2 );
                        int ty = MapHelper.getParam( 10, 25, 3 );
                        SpriteRenderer.place( GameState.previewSprite, tx, ty );
                    }
                }
            }
            if( GameState.missionType != 0 )
            {
                // Mission types 7 and 8 switch GameStateIO on. Type 0 instead refills the
                // inventory below.
                if( GameState.missionType == 7 || GameState.missionType == 8 )
                    GameStateIO.setActive( true );
            }
            GameState.levelActive = true;
            if( GameState.missionType == 0 )
                Inventory.refill();
            // The intro moves to screen 2 and returns, so dialogOpen stays false and no key
            // handling follows for this type.
            GameLoop.changeScreen( 2 );
            return;
        }
        if( dialogId == 0 )
        {
            GameLoop.freezeMap();
            // Looks through the current team for member id 5; finding it removes the hero and ends
            // hero mode before the battle opens. Both loop bounds hold the same team size.
            int enemyTeamSize = GameState.teamSizes[ GameState.teamIndex ];
            for( int i = 0; i < enemyTeamSize && i < GameState.teamSizes[GameState.teamIndex]; ++i )
            {
                if( GameState.teamMembers[ GameState.teamIndex ][ i ] == 5 )
                {
                    BitReader.removeHero();
                    GameState.heroMode = false;
                    break;
                }
            }
            // params must hold the mission id in params[0]. The battle changes to screen 5 and,
            // like the intro, never becomes the open dialog.
            BattleController2.openMission( params[ 0 ] );
            GameLoop.changeScreen( 5 );
            return;
        }
        if( dialogId == 8 )
        {
            // Ending a mission counts it in purchaseCounts slots 2 and 4, marks the level ended
            // and keeps it active with GameStateIO on, then falls through to register dialog 8.
            MenuUi.endMission( 5 );
            GameState.purchaseCounts[ 2 ]++;
            GameState.purchaseCounts[ 4 ]++;
            GameState.levelEnded = true;
            GameState.missionType = 0;
            GameState.levelActive = true;
            GameStateIO.setActive( true );
            EventPlayer.playSound( 31 );
        }
        else if( dialogId == 9 )
        {
            // params[0] becomes the current row before the result view for slot 0 is shown.
            GameState.currentRow = params[ 0 ];
            MissionManager.showResult( 0 );
            EventPlayer.playSound( 32 );
        }
        else if (dialogId == 6)
        {
            // Row 4 of messageTable is used, or row 5 when params[0] is 3. A positive column 1 is
            // a text key; otherwise column 2 is the text index. Column 3 gives the popup title.
            int row = 4;
            if(params[0] == 3)
                row = 5;
            boolean isTextKey = false;
            int textIndex;
            if( GameState.messageTable[ row ][1] > 0 )
            {
                textIndex = GameState.messageTable[ row ][1];
                isTextKey = true;
            }
            else
                textIndex = GameState.messageTable[ row ][2];
            GameState.showPopup( GameState.messageTable[ row ][3], textIndex, isTextKey );
        }
        else if( dialogId == 12 )
        {
            // A text type of 0 marks the index as a text key, the same flag dialog 6 takes from
            // messageTable.
            int textIndex = BitReader.getTextIndex( params[0] );
            boolean isTextKey = false;
            if( BitReader.getTextType( params[0] ) == 0 )
                isTextKey = true;
            GameState.showPopup( BitReader.getTitle( params[0] ), textIndex, isTextKey );
        }
        else if( dialogId == 4 )
        {
            // Dialogs 4, 5 and 3 set up menus 5, 6 and 4, and each plays sound 30.
            MenuUi.setupMenu( 5 );
            EventPlayer.playSound( 30 );
        }
        else if( dialogId == 5 )
        {
            MenuUi.setupMenu( 6 );
            EventPlayer.playSound( 30 );
        }
        else if( dialogId == 3 )
        {
            MenuUi.setupMenu( 4 );
            EventPlayer.playSound( 30 );
        }
        else if( dialogId == 13 )
        {
            // Builds the sub-mission offer. Its two choices, 176 to accept and 172 to decline, are
            // handled by dialog 13 in handleKeyInput. selectedItem stays -1 until the first key
            // call reads it from menuItems.
            int indexSubMission = params[0];
            GameState.confirmDelay = 2;
            GameState.selectedItem = -1;
            GameState.subMissionIndex = indexSubMission;
            TileGameEngine.addRange( 7, 168, 174 );
            GameState.hideItem( 7, 170 );
            TileGameEngine.addRange( 7, 172, 174 );
            GameState.selectedIndex = 0;
            GameState.menuItems = new int [ ] { 176, 172 };
            TileGameEngine.addRange( 7, 176, 179 );
            GameState.setItemState( 7, 177 );
            // The title joins string 1286 and the string named in column 4 of the sub-mission row,
            // with one space between them.
            MenuUi.setText( 7, 169, "" + GameState.getString( 1286 ) + " " + GameState.getString( GameState.subMissions[ indexSubMission ][4] ) );
            indexSubMission = GameState.subMissionIndex;
            short level = GameState.subMissions[ indexSubMission ][1];
            // Column 1, the level, replaces the "YYY" placeholder in string 87.
            String info = GameState.replaceNumber( GameState.getString( 87 ), "YYY", level );
            MenuUi.setText( 7, 170, info );
            MenuUi.setCellValue( 173, 1026 );
            indexSubMission = GameState.subMissionIndex;
            MenuUi.setText( 7, 179, "" + GameState.subMissions[ indexSubMission ][2] );
            EventPlayer.playSound( 30 );
        }
        else if( dialogId == 2 )
        {
            EventPlayer.playSound( 30 );
            if( GameState.gameMode != 7 )
                EventPlayer.playSound( 30 );
            // Dialog 2 offers items 90 and 86 and sets the item state of cell 88 on layer 12.
            GameState.setItemState( 12, 88 );
            GameState.menuItems = new int [] { 90, 86 };
        }
        // Every type that reaches here becomes the open dialog. pendingAction -1 keeps
        // dispatchPendingAction idle until a confirm sets a new action.
        GameState.dialogOpen = true;
        GameState.dialogClosed = false;
        GameState.dialogId = dialogId;
        GameState.dialogParams = params;
        GameState.pendingAction = -1;
    }

    /**
     * Opens the oldest queued dialog, but only when no dialog is open and no event is active, then
     * shifts the queue down by one. Example: a queue of dialogs 8 and 13 opens 8 and leaves 13
     * alone at the head. Returns true only when a dialog was opened.
     */
    public static boolean processQueue()
    {
        if( GameState.queueSize > 0 && GameState.dialogOpen == false && GameState.activeEvent == -1 )
        {
            openMenu( GameState.queuedDialogs[ 0 ], GameState.queuedParams[ 0 ] );
            if( GameState.queueSize > 0 )
            {
                for( int i = 0; i < GameState.queueSize - 1; ++i )
                {
                    GameState.queuedDialogs[ i ] = GameState.queuedDialogs[ i + 1 ];
                    GameState.queuedParams[ i ] = GameState.queuedParams[ i + 1 ];
                }
                --GameState.queueSize;
            }
            return true;
        }
        return false;
    }

    /**
     * Shows menu 5 with no parameters and puts the cursor on the first entry.
     */
    public static void resetSelection()
    {
        GameState.showMenu( 5, (int [])null, true );
        GameState.selectedIndex = 0;
    }

    /**
     * Keeps drawList in back-to-front order by getDepthAt. The new unit goes before the first
     * entry that has a greater depth. At equal depth it also goes before an entry with a greater
     * type, or before any dynamic entry, so static units of equal depth draw first.
     */
    public static void insertSorted(PlayerUnit unit)
    {
        int pos = 0;
        // Index of the last occupied slot, -1 when the list is empty.
        int last = GameState.drawCount - 1;
        if( GameState.drawList == null )
        {
            pos = 0;
        }
        else if( GameState.drawCount <= 0 )
        {
            pos = 0;
        }
        else
        {
            // drawCount is already known to be positive on this path, so last is at least 0 here.
            if( last < 0 )
            {
                pos = 0;
                GameState.insertDrawItem( pos, unit );
                return;
            }
            // Off-map units get depth -1 and so sort before every unit that has a depth. The loop
            // stops at the first place the rules allow.
            int depth = getDepthAt( unit );
            for( int i = 0; i <= last; ++i )
            {
                PlayerUnit other = GameState.drawList[ i ];
                int otherDepth = getDepthAt( other );
                if( otherDepth > depth )
                {
                    pos = i;
                    GameState.insertDrawItem( pos, unit );
                    return;
                }
                else if( otherDepth == depth )
                {
                    if( other.layer > unit.layer )
                    {
                        pos = i;
                        GameState.insertDrawItem( pos, unit );
                        return;
                    }
                    else if( other.isDynamic() )
                    {
                        pos = i;
                        GameState.insertDrawItem( pos, unit );
                        return;
                    }
                }
            }
            // No earlier place matched, so the unit goes after every entry. Example: depths 2, 4
            // and 4 with a new depth of 5 give position 3.
            pos = last + 1;
        }
        GameState.insertDrawItem( pos, unit );
    }

    /**
     * Handles input for the front-end screen in GameEngine.state: state 9 settings, state 0 main
     * menu, states 4, 7 and 13 yes/no prompts, state 8 options, state 11 credits, and state 12,
     * which runs without input.
     */
    public static void handleSelect()
    {
        switch( GameEngine.state )
        {
        case 9:
            // MenuUi.handleMenuInput sets inputAction and selectedItem; a value of 0 means
            // confirm.
            MenuUi.handleMenuInput();
            if( GameState.inputAction == 0 )
            {
                switch( GameState.selectedItem )
                {
                case 164:
                    // Turning music on stops current sound and all views, then plays sound 29 over
                    // its own length. Turning it off goes back to view 0 only when sound is ready
                    // and the current track is not playing. Both cases save the settings.
                    GameState.musicEnabled = !GameState.musicEnabled;
                    if( GameState.musicEnabled )
                    {
                        EventPlayer.stopSound();
                        SpriteView.stopAll();
                        EventPlayer.playSoundAt( 29, EventPlayer.getSoundLength( 29 ), 1 );
                    }
                    else if( EventPlayer.isSoundReady() &&
                             EventPlayer.isPlaying( SpriteView.currentTrack() ) == false )
                        SpriteView.selectView( 0 );
                    TileGameEngine.saveData();
                    break;
                case 166:
                    // The options screen loads layer 14, starts at option 0 and sets the text of
                    // cells 2 and 3, where cell 3 shows 107 or 150 by soundOn, before state 8 is
                    // entered.
                    EventPlayer.playSound( 29 );
                    MapHelper.clearLayer( 9 );
                    GameState.loadScreen( 14 );
                    GameState.optionIndex = 0;
                    MapHelper.setCell( 14, 2, 11, 106 );
                    if( GameState.soundOn )
                        MapHelper.setCell( 14, 3, 11, 107 );
                    else
                        MapHelper.setCell( 14, 3, 11, 150 );
                    setScreen( 8 );
                    break;
                case 162:
                    // Turning sound on plays sound 9. Turning it off goes back to view 0 while the
                    // current track plays. The settings are then saved.
                    GameState.soundEnabled = !GameState.soundEnabled;
                    if( GameState.soundEnabled )
                        EventPlayer.playSound( 9, 1 );
                    else if( EventPlayer.isPlaying( SpriteView.currentTrack() ) )
                        SpriteView.selectView( 0 );
                    TileGameEngine.saveData();
                    break;
                case 148:
                    setScreen( 0 );
                    GameState.redrawMenu = true;
                    break;
                }
            }
            return;
			
        case 0:
            MenuUi.handleMenuInput();
            if( GameState.inputAction == 0 )
            {
                GameState.selectedIndex = GameState.prevSel;
                GameState.prevSel = 0;
                // A button's place on screen plus the scroll gives the option slot. Example:
                // menuScroll 2 and item 153 read mainMenuOptions[4].
                int option = GameState.menuScroll + ( GameState.selectedItem - 151 );
                int value = GameState.mainMenuOptions[ option ];
                // Option 1 plays sound 27 and every other option plays 29.
                if( value == 1 )
                    EventPlayer.playSound( 27 );
                else
                    EventPlayer.playSound( 29 );
                switch( value )
                {
                case 0:
                    MenuUi.showTitle( 99, 1389 );
                    setScreen( 13 );
                    break;
						
                case 4:
                    setScreen( 9 );
                    break;
						
                case 2:
                    // Option 2 starts the link thread, sets linkState -1, selects view 0, stops
                    // all views and reads selectedItem again.
                    GloftFAIM.linkThread.start();
                    GameState.linkState = -1;
                    for( int k = 0; k < 1; ++k )
                        SpriteView.selectView( 0 );
                    SpriteView.stopAll();
                    GameState.selectedItem = GameState.menuItems[ GameState.selectedIndex ];
                    break;
						
                case 1:
                    // Option 1 puts back the layout saved by saveState and returns to the game.
                    restoreState();
                    break;
						
                case 5:
                    setScreen( 12 );
                    break;
						
                case 6:
                    // Option 6 opens the credits: layer 15, state 11, a clip rectangle from the
                    // bounds of cell 3, and a starting offset of 100.
                    MapHelper.clearLayer( 9 );
                    GameState.loadScreen( 15 );
                    setScreen( 11 );
                    if( GameState.scrollRect == null )
                        GameState.scrollRect = new int[ 4 ];
                    GameLoop.getCellBounds(GameState.scrollRect, 15, 3);
                    GameState.creditsScroll = 100;
                    break;
						
                case 7:
                    MenuUi.showTitle( 99, 100 );
                    setScreen( 7 );
                    break;
                }
            }
            return;
			
        case 4:
        case 7:
        case 13:
        {
            // These prompts read keys directly. Unlike handleKeyInput, a move updates selectedItem
            // at once, and any key other than 5 or 11 ends the call.
            int key = GameState.getKey();
            GameState.inputAction = -1;
            switch( key )
            {
            case 1:
            case 8:
                GameState.selectedIndex = MenuUi.stepIndex( GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false );
                GameState.selectedItem = GameState.menuItems[ GameState.selectedIndex ];
                break;
				
            case 2:
            case 14:
                GameState.selectedIndex = MenuUi.stepIndex( GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false );
                GameState.selectedItem = GameState.menuItems[ GameState.selectedIndex ];
                break;
					
            case 11:
            case 5:
                GameState.inputAction = 0;
                break;
            }
            if( GameState.inputAction != 0 )
                return;
            switch( GameState.selectedItem )
            {
            case 171:
                if( GameEngine.state == 4 )
                {
                    // Choice 171 on screen 4 first erases saved data if there is any, then turns
                    // GameStateIO off and changes to state 5.
                    if( GameStateIO.hasData() )
                    {
                        GameState.saveData = null;
                        GameState.deleteRecord( "Fashion_Icon0" );
                        // Leaving screen 4 with data present removes the game record, blanks the
                        // name and saves the settings before the game state changes.
                        TileGameEngine.writeRecord( (String)null, 0 );
                        TileGameEngine.saveData();
                    }
                    GameStateIO.setActive( false );
                    GameState.changeState( 5 );
                }
                else if( GameEngine.state == 7 )
                {
                    // On screen 7, choice 171 closes the modal, turns GameStateIO off and clears
                    // the cursor id.
                    GameState.modalActive = false;
                    GameStateIO.setActive( false );
                    GameState.cursorId = -1;
                }
                else if( GameEngine.state == 13 )
                {
                    // On screen 13, choice 171 starts the link thread only when the "URL-SUPPORT"
                    // application property is set.
                    if( GameState.midlet.getAppProperty( "URL-SUPPORT" ) != null )
                        GloftFAIM.linkThread.start();
                }
                break;
					
            case 172:
                // Choice 172 returns all three screens to the main menu.
                EventPlayer.playSound( 27 );
                if( GameEngine.state == 4 )
                    setScreen( 0 );
                else if( GameEngine.state == 7 )
                    setScreen( 0 );
                else if( GameEngine.state == 13 )
                    setScreen( 0 );
                break;
            }
            if( GameState.selectedItem == 172 )
                EventPlayer.playSound( 27 );
            else if( GameState.selectedItem == 171 )
                EventPlayer.playSound( 29 );
            // Any confirm on these screens ends by closing the menu and clearing layer 9,
            // whichever item was chosen.
            MenuUi.closeMenu();
            MapHelper.clearLayer( 9 );
            return;
        }
			
        case 8:
        {
            int key = GameState.getKey();
            GameState.inputAction = -1;
            switch( key )
            {
            case 3:
            case 10:
                // Keys 3 and 10 step the option cursor back, and keys 4 and 12 step it forward,
                // over 0 to 14 with the final flag set. inputAction 7 or 6 records the direction
                // before the counters are drawn again.
                GameState.optionIndex = MenuUi.stepIndex( GameState.optionIndex, 0, 14, false, true );
                GameState.inputAction = 7;
                MenuUi.drawCounters();
                break;
					
            case 4:
            case 12:
                GameState.optionIndex = MenuUi.stepIndex( GameState.optionIndex, 0, 14, true, true );
                GameState.inputAction = 6;
                MenuUi.drawCounters();
                break;
					
            case 18:
                // Key 18 acts as the back button: it sets item 148 and inputAction 2 and calls
                // onConfirm. Only inputAction 2 continues past the check below.
                GameState.selectedItem = 148;
                GameState.inputAction = 2;
                GameState.onConfirm();
                break;
            }
            if( GameState.inputAction != 2  )
                return;
            // The sound for the item is looked up from layer 7 before the switch and played after
            // it.
            int soundId = TileGameEngine.lookupActionCode( 7, GameState.selectedItem );
            switch( GameState.selectedItem )
            {
            case 148:
                // Back from options clears layer 14, reloads screen 9 and returns to the settings
                // screen.
                MapHelper.clearLayer( 14 );
                GameState.loadScreen( 9 );
                setScreen( 9 );
                GameState.redrawMenu = true;
                break;
					
            case 149:
                restoreState();
                break;
            }
            EventPlayer.playSound(soundId);
            return;
        }
			
        case 11:
        {
            // Each call scrolls the credits up by one. With key 5 or 11 held it scrolls by 9 in
            // all. Example: starting at 100 and held for 10 calls, the offset reaches 10.
            --GameState.creditsScroll;
            GameState.selectedItem = -1;
            int key = GameState.getKey();
            GameState.inputAction = -1;
            if( key == 18 )
            {
                GameState.inputAction = 2;
                GameState.selectedItem = 148;
            }
            if( GameState.isKeyDown( 5 ) || GameState.isKeyDown( 11 ) )
                GameState.creditsScroll = GameState.creditsScroll - 8;
            if( GameState.inputAction != 2 )
                return;
            // On exit the sound is looked up and played before the switch, the reverse of the
            // order used in state 8.
            int soundId = TileGameEngine.lookupActionCode( 7, GameState.selectedItem );
            EventPlayer.playSound(soundId);
            switch( GameState.selectedItem )
            {
            case 148:
                // Leaving the credits clears layer 15, reloads screen 9, returns to the main menu
                // and resets the offset to 0.
                MapHelper.clearLayer( 15 );
                GameState.loadScreen( 9 );
                setScreen( 0 );
                GameState.redrawMenu = true;
                GameState.creditsScroll = 0;
                break;
					
            case 149:
                restoreState();
                GameState.redrawMenu = true;
                break;
            }
            return;
        }
			
        case 12:
            // State 12 needs no key: it sets up menu 1 and changes to state 4 the first time it is
            // handled.
            MenuUi.setupMenu( 1 );
            setScreen( 4 );
            break;
        }
    }

    /**
     * Draws the open dialog chosen by dialogId. Nothing is drawn while no dialog is open or for an
     * id with no case.
     */
    public static void drawScreen()
    {
        if( GameState.dialogOpen == false )
            return;
			
        switch( GameState.dialogId )
        {
        case 2:
            // In mode 1, or after action 7 stored a positive previousGameMode, cells 88 and 89 are
            // left out by drawing 85 to 87 and 90 to 94. Otherwise the whole range 85 to 94 is
            // drawn.
            if( GameState.gameMode == 1 || GameState.previousGameMode > 0 )
            {
                GameState.drawRange( GameState.graphics, 12, 85, 87, GameState.selectedItem, true );
                GameState.drawRange( GameState.graphics, 12, 90, 94, GameState.selectedItem, true );
            }
            else
                GameState.drawRange( GameState.graphics, 12, 85, 94, GameState.selectedItem, true );
            if( GameState.gameMode == 1 )
                BitReader.drawHud();
            break;
			
        case 6:
        case 12:
            GameState.drawDialog( GameState.selectedItem, true, 0, 0 );
            // Of dialogs 6 and 12, only 6 draws the HUD over the dialog.
            if( GameState.dialogId == 6 )
                BitReader.drawHud();
            return;
			
        case 3:
        case 4:
        case 5:
            GameState.drawDialog( GameState.selectedItem, true, 0, 0 );
            return;
			
        case 13:
            GameState.drawDialog( GameState.selectedItem, true, 0, 0 );
            return;
			
        case 9:
            // Dialog 9 draws the mission slots instead of a menu.
            MissionManager.drawSlots();
            return;
				
        case 8:
            // Dialog 8 draws cells 111 to 120 of layer 8 and a pointer at 63,140.
            GameState.drawRange( GameState.graphics, 8, 111, 120, GameState.selectedItem, true );
            MenuUi.showPointer( 63, 140 );
            return;
			
        case 10:
            GameState.drawDialog( GameState.selectedItem, true, 0, 0 );
            return;
			
        case 11:
            GameState.drawDialog( GameState.selectedItem, true, 0, 0 );
            return;
        }
    }
	
	/**
	 * Isometric projection: each tile step moves 8 pixels across, to the right for x and to the
	 * left for y. Example with origin 0: tile (3,1) gives x = (2<<4)/2 = 16.
	 */
	public static final int toScreenX( int tileX, int tileY ) {
		return GameState.originX + ( ( tileX - tileY ) << 4 ) / 2;
	}
	
	/**
	 * Each tile step moves 4 pixels down, plus a fixed 4. Example with origin 0: tile (3,1) gives
	 * y = (4<<3)/2 + 4 = 20.
	 */
	public static final int toScreenY( int tileX, int tileY ) {
		return GameState.originY + ( ( tileX + tileY ) << 3 ) / 2 + 4;
	}

	public static final int toTileX( int screenX, int screenY ) {
		screenX -= GameState.originX;
		screenY -= GameState.originY;
		// Inverse of the projection: screenY/8 plus screenX/16, divided by 4 with a shift.
		// Example: (16,20) gives (80/8 + 64/16) >> 2 = 14 >> 2 = 3.
		return ( ( screenY << 2 ) / 8 + ( screenX << 2 ) / 16 ) >> 2;
	}

	public static final int toTileY( int screenX, int screenY ) {
		screenX -= GameState.originX;
		screenY -= GameState.originY;
		// Same terms with the x part subtracted. Example: (16,20) gives (10 - 4) >> 2 = 1, so tile
		// (3,1) maps back to itself.
		return ( ( screenY << 2 ) / 8 - ( screenX << 2 ) / 16 ) >> 2;
	}

	/**
	 * Opens menu 3 with the two choices 172 and 171, cursor on the first. dialog 13 uses it when
	 * the price cannot be paid.
	 */
	public static void showDefaultMenuQ()
    {
        GameState.showMenu( 3, null, true );
        GameState.selectedIndex = 0;
        GameState.menuItems = new int [] { 172, 171 };
    }

	public static void drawOverlay() {
		// Highlights button 3 of layer 6 while softKeyState is 3, through the idle gate of
		// TileGameEngine.
		GameState.drawButton( 6, 3, TileGameEngine.gateByIdle( GameState.softKeyState == 3 ), false );
	}

	/**
	 * Empties the dialog queue and gives it room for 10 entries. processQueue uses these arrays as
	 * a FIFO.
	 */
	public static void clearQueue() {
		GameState.queueSize = 0;
		GameState.queuedDialogs = new int[ 10 ];
		GameState.queuedParams = new int[ 10 ][];
	}

	/**
	 * Reads the flag byte of a tile. Any index outside the array returns 1, the same bit buildMap
	 * sets for tiles under blocking units.
	 */
	public static int getFlag(int x, int y)
    {
        int idx = x + ( y * GameState.mapWidth );
        if( idx >= 0 && idx < GameState.tileFlags.length )
            return GameState.tileFlags[idx];
        return 1;
    }

	public static void showPauseMenu() {
		// Opens menu 4 with no parameters and the cursor on the first entry.
		GameState.showMenu( 4, null, true );
		GameState.selectedIndex = 0;
	}

	public static void showAboutScreen()
    {
        // Loads screen 12, opens menu 2 with the choices 90 and 86, and fills a 12 by 12 square at
        // 114,146 in color -1.
        GameState.loadScreen( 12 );
        GameState.showMenu( 2, null, true );
        GameState.selectedIndex = 0;
        GameState.menuItems = new int [ ] { 90, 86 };
        GameState.graphics.setColor( -1 );
        GameState.fillRect( GameState.graphics, 114, 146, 12, 12 );
    }

	/**
	 * Paints the front-end screen in GameEngine.state. Each state draws its own layer 7 cells, and
	 * states with no case draw nothing.
	 */
	public static void drawMainMenu()
    {
        switch( GameEngine.state )
        {
        case 0:
        {
            GameState.drawItem( 7, 147 );
            GameLoop.drawLabel( 7, 150 );
            int opt = GameState.menuScroll;
            // At most four buttons, 151 to 154, show options from menuScroll onward, and the list
            // may run out sooner.
            for( int item = 151; item <= 154 && opt < GameState.mainMenuCount; ++opt, ++item )
            {
                int value = GameState.mainMenuOptions[ opt ];
                // The label cell sits four cells after its button. Example: button 152 uses label
                // cell 156.
                int iconItem = item + 155 - 151;
                int textId = -1;
                // Maps an option value to the string id written into the label's field 11. Any
                // value not listed leaves the field unchanged.
                switch( value )
                {
                case 0:
                    textId = 65;
                    break;
                case 1:
                    textId = 1234;
                    break;
                case 2:
                    textId = 6;
                    break;
                case 3:
                    textId = 136;
                    break;
                case 4:
                    textId = 3;
                    break;
                case 5:
                    textId = 1262;
                    break;
                case 6:
                    textId = 1193;
                    break;
                case 7:
                    textId = 5;
                    break;
                }
                if( textId >= 0 )
                    MapHelper.setCell( 7, iconItem, 11, textId );
                // Field 8 is restored to its default for each label first, so the value 4 written
                // for options 2 and 3 does not stay on a label after the options scroll.
                MapHelper.restoreCell( 7, iconItem, 8 );
                if( value == 2 || value == 3 )
                    MapHelper.setCell( 7, iconItem, 8, 4 );
                if( value == 4 )
                    MapHelper.setCell( 7, iconItem, 11, 3 );
                GameState.drawButton( 7, item, GameState.selectedItem == item, false );
                GameLoop.drawLabel( 7, iconItem );
            }
            // scroll arrows when more options exist than fit on screen
            if( GameState.mainMenuCount > 4 && GameState.mainMenuCount > GameState.menuScroll + 4 )
                GameState.drawArrow( GameState.graphics, 7, 160 );
            if( GameState.menuScroll > 0 )
                GameState.drawArrow( GameState.graphics, 7, 159 );
            return;
        }
			
        case 4:
        case 7:
        case 13:
            if( GameState.layoutCount > 0 )
            {
                // With a saved layout, state 7 draws only cell 147, while states 4 and 13 draw the
                // soft keys.
                if( GameEngine.state != 7 )
                    drawSoftKeys();
                else
                    GameState.drawItem( 7, 147 );
            }
            GameState.drawDialog( GameState.selectedItem, true, 0, 0 );
            return;
			
        case 8:
            GameState.drawOptions();
            return;
			
        case 9:
            drawSoftKeys();
            // The toggle labels 163 and 165 take their on or off text from the sound and music
            // flags before the settings cells are drawn.
            if( GameState.soundEnabled )
                MapHelper.setCell( 7, 163, 11, 140 );
            else
                MapHelper.setCell( 7, 163, 11, 141 );
            if( GameState.musicEnabled )
                MapHelper.setCell( 7, 165, 11, 142 );
            else
                MapHelper.setCell( 7, 165, 11, 143 );
            GameState.drawRange( GameState.graphics, 7, 161, 165, GameState.selectedItem, true );
            GameState.drawRangeAt( GameState.graphics, 7, 166, 167, GameState.selectedItem, true, 0, 0 );
            return;
			
        case 11:
        {
            GameState.drawRange( GameState.graphics, 15, 0, 1, GameState.selectedItem, true );
            GameState.drawRange( GameState.graphics, 7, 148, 149, GameState.selectedItem, true );
            // The credits text is clipped to the rectangle handleSelect stored from cell 3 of
            // layer 15. The clip is reset to the whole screen afterwards.
            GameState.setClip( GameState.graphics, GameState.scrollRect[0], GameState.scrollRect[1], GameState.scrollRect[2], GameState.scrollRect[3] );
            int [] box = new int [ 4 ];
            // Cell 2 of layer 15 gives the text box: fields 2 and 3 are its corner, and fields 5
            // and 6 its width and height.
            short [] frame = GameEngine.layers[ 15 ][ 2 ];
            box[0] = frame[2];
            box[1] = frame[3];
            box[2] = frame[5] + box[0];
            box[3] = frame[6] + box[1];
            int prevScroll = GameState.creditsScroll;
            // Java's % keeps the sign, so the offset stays in -2549 to 2549. Example: -2560
            // becomes -10.
            GameState.creditsScroll %= 2550;
            String text = GameState.replaceText( GameState.getString( GameEngine.layers[ 15 ][ 2 ][ 11 ] ), "YYY", GameState.versionText );
            // the text is drawn twice so the scroll wraps around seamlessly
            if( GameState.creditsScroll <= 0 )
            {
                // Once a full cycle has scrolled past, the offset restarts at 29. Example: an
                // offset of -2550 wraps to 0, and since the previous value was at the limit it
                // becomes 29.
                if( prevScroll <= -2550 )
                    GameState.creditsScroll = 29;
                GameState.drawText( GameState.graphics, text, 15, 2, false, 0, GameState.creditsScroll );
                GameState.drawText( GameState.graphics, text, 15, 2, false, 0, GameState.creditsScroll + box[1] + 2550 );
            }
            else
            {
                GameState.drawText( GameState.graphics, text, 15, 2, false, 0, GameState.creditsScroll );
                GameState.drawText( GameState.graphics, text, 15, 2, false, 0, GameState.creditsScroll - box[1] - 2550 );
            }
            GameState.setClip( GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight );
            // Sprite 82 shows frame 63 normally and frame 64 while the fast-scroll key 5 or 11 is
            // held.
            if( !GameState.isKeyDown( 5 ) && !GameState.isKeyDown( 11 ) )
                GameState.sprites[ 82 ].paint( GameState.graphics, 63, 58, 149, 0, 0, 0 );
            else
                GameState.sprites[ 82 ].paint( GameState.graphics, 64, 58, 149, 0, 0, 0 );
            return;
        }
        }
    }

	public static void drawExchangeScreen()
    {
        // Draws only while a dialog type is set or the menu is active. A set dialog type switches
        // the menu flag off.
        if (GameState.dialogType == -1 && !GameState.menuActive)
            return;
        if( GameState.dialogType != -1 )
            GameState.menuActive = false;
        GameState.drawItem( 13, 49 );
        for(int tile = 51; tile <= 92; ++tile)
        {
            // Element types of layer 13: 3 is text, 2 a plain tile and 1 a button. Other types
            // draw nothing.
            int type = MapHelper.getElementType( 13, tile );
            if( type == 3 )
            {
                // These text cells show fixed amounts, the price strings from GameState, or two
                // title strings. Any other text cell is drawn with a null string.
                if( tile == 54 )
                    GameState.drawText( GameState.graphics, "15", 13, tile, false, 0, 0 );
                else if( tile == 82 )
                    GameState.drawText( GameState.graphics, GameState.priceCoin1, 13, tile, false, 0, 0 );
                else if( tile == 61 )
                    GameState.drawText( GameState.graphics, "250", 13, tile, false, 0, 0 );
                else if( tile == 85 )
                    GameState.drawText( GameState.graphics, GameState.priceCoin2, 13, tile, false, 0, 0 );
                else if( tile == 70 )
                    GameState.drawText( GameState.graphics, "1", 13, tile, false, 0, 0 );
                else if( tile == 88 )
                    GameState.drawText( GameState.graphics, GameState.priceCash1, 13, tile, false, 0, 0 );
                else if( tile == 74 )
                    GameState.drawText( GameState.graphics, "10", 13, tile, false, 0, 0 );
                else if( tile == 91 )
                    GameState.drawText( GameState.graphics, GameState.priceCash2, 13, tile, false, 0, 0 );
                else if( tile == 51 )
                    GameState.drawText( GameState.graphics, GameState.getString( 1380 ), 13, tile, false, 0, 0 );
                else if( tile == 69 )
                    GameState.drawText( GameState.graphics, GameState.getString( 1381 ), 13, tile, false, 0, 0 );
                else
                    GameState.drawText( GameState.graphics, (String)null, 13, tile, false, 0, 0 );
                continue;
            }
            if( type == 2 )
            {
                MapHelper.drawTile( GameState.graphics, 13, tile, false, false, 0, 0 );
                continue;
            }
            if( type == 1 )
            {
                boolean isSelected = TileGameEngine.gateByIdle( tile == GameState.selectedItem );
                if(tile == 47)
                    GameState.drawButton( 13, tile, isSelected, false );
                else
                    GameLoop.drawCellSprite( GameState.graphics, 13, tile, isSelected, false, false, 0, 0 );
                continue;
            }
        }
        // Dialog type 15 draws its dialog over the screen and skips the confirm cells and the menu
        // button.
        if( GameState.dialogType == 15 )
        {
            GameState.drawDialog( GameState.selectedItem, true, 0, 0 );
            return;
        }
        if( GameState.dialogType == 12 )
        {
            for( int tile = 149; tile <= 153; ++tile )
            {
                int type = MapHelper.getElementType( 13, tile );
                if( type == 3 )
                {
                    if( tile == 151 )
                    {
                        String text;
                        // In the confirm, currency types 90 and 87 use string 138 and all other
                        // types use 139.
                        if( GameState.currencyType == 90 || GameState.currencyType == 87 )
                            text = GameState.getString( 138 );
                        else
                            text = GameState.getString( 139 );
                        GameState.drawText( GameState.graphics, text, 13, tile, false, 0, 0 );
                    }
                    else
                        GameLoop.drawLabel( 13, tile );
                }
                else if( type == 2 )
                    GameState.drawItem( 13, tile );
                else if( type == 1 )
                    GameState.drawButton( 13, tile, TileGameEngine.gateByIdle( tile == GameState.selectedItem ), false );
            }
        }
        else if( GameState.menuActive )
            GameState.drawButton( 13, 50, GameState.inputAction == 2, false );
	}

	public static void drawTextFields() {
		// Draws cells 102 to 108 of layer 13 by element type, with buttons highlighted through the
		// idle gate when selected.
		for( int tile = 102; tile <= 108; ++tile ) {
			int type = MapHelper.getElementType( 13, tile );
			if( type == 3 ) {
				GameLoop.drawLabel( 13, tile );
			} else if( type == 2 ) {
				GameState.drawItem( 13, tile );
			} else if( type == 1 ) {
				GameState.drawButton( 13, tile, TileGameEngine.gateByIdle( tile == GameState.selectedItem ), false );
			}
		}
	}

	/**
	 * Draws the code-entry screen while a dialog type is set or the menu is active, then the
	 * dialog for that type over it. Cells 109 to 136 are drawn by type, and cells 137 to 147 hold
	 * the typed characters.
	 */
	public static void drawCodeEntry()
	{
        if( GameState.dialogType != -1 || GameState.menuActive )
        {
            if( GameState.dialogType != -1 )
                GameState.menuActive = false;
            for( int tile = 109; tile <= 136; ++tile ) {
                int type = MapHelper.getElementType( 13, tile );
                if( type == 3 )
                {
                    GameLoop.drawLabel(13, tile);
                }
                else if( type == 2 )
                {
                    GameState.drawItem( 13, tile );
                }
                else if( type == 1 )
                {
                    GameState.drawButton( 13, tile, TileGameEngine.gateByIdle( tile == GameState.selectedItem ), false );
                }
            }
            for( int tile = 137; tile <= 147; ++tile )
            {
                int type = MapHelper.getElementType( 13, tile );
                if( type == 3 )
                {
                    String str = "";
                    // Each slot shows one character of inputText, and only when the code is long
                    // enough. A code of length 2 fills slots 138 and 140 only.
                    if( tile == 138 && GameState.inputText.length() >= 1 )
                    {
						 char ch = GameState.inputText.charAt( 0 );
						 str += ( ch );
						 GameState.drawText( GameState.graphics, str, 13, tile, false, 0, 0 );
                    }
                    else if( tile == 140 && GameState.inputText.length() >= 2 )
                    {
						 char ch = GameState.inputText.charAt( 1 );
						 str += ( ch );
						 GameState.drawText( GameState.graphics, str, 13, tile, false, 0, 0 );
                    }
                    else if( tile == 142 && GameState.inputText.length() >= 3 )
                    {
						 char ch = GameState.inputText.charAt( 2 );
						 str += ( ch );
						 GameState.drawText( GameState.graphics, str, 13, tile, false, 0, 0 );
                    }
                    else if( tile == 144 && GameState.inputText.length() >= 4 )
                    {
						 char ch = GameState.inputText.charAt( 3 );
						 str += ( ch );
						 GameState.drawText( GameState.graphics, str, 13, tile, false, 0, 0 );
                    }
                    else if( tile == 146 && GameState.inputText.length() >= 5 )
                    {
						 char ch = GameState.inputText.charAt( 4 );
						 str += ( ch );
						 GameState.drawText( GameState.graphics, str, 13, tile, false, 0, 0 );
                    }
                    else if( tile == 147 )
                        GameLoop.drawLabel( 13, tile );
                }
                else if( type == 2 )
                {
						GameState.drawItem( 13, tile );
                }
                else if( type == 1 )
                {
						GameState.drawButton( 13, tile, TileGameEngine.gateByIdle( tile == GameState.selectedItem ), false );
                }
            }
        }
        if( GameState.dialogType == 12 )
		{
			 for( int tile = 149; tile <= 153; ++tile )
			 {
				  int type = MapHelper.getElementType( 13, tile );
				  if( type == 3 )
				  {
						if( tile == 151 )
						{
							 String text = "";
							 // A dialogCode of 0 puts the typed code into the "YYY" placeholder of
							 // the cell's own string. Any other code shows that string id instead.
							 if(GameState.dialogCode == 0)
							 {
								  text = GameState.replaceText( GameState.getString( GameEngine.layers[ 13 ][ tile ][ 11 ] ), "YYY", GameState.inputText );
							 }
							 else
								  text = GameState.getString( GameState.dialogCode );
							 GameState.drawText( GameState.graphics, text, 13, tile, false, 0, 0 );
						}
						else
						{
							 GameLoop.drawLabel( 13, tile );
						}
				  }
				  else if( type == 2 )
						GameState.drawItem( 13, tile );
				  else if( type == 1 )
						GameState.drawButton( 13, tile, TileGameEngine.gateByIdle( tile == GameState.selectedItem ), false );
			 }
		}
		else if( GameState.dialogType == 13 || GameState.dialogType == 14 )
		{
			GameState.drawDialog( GameState.selectedItem, true, 0, 0 );
		}
	}

	/**
	 * Drops the main-menu option list, reloads screen 9 and marks the menu as not saved. It then
	 * sets the cursor for the game being returned to.
	 */
	public static void clearMainMenu()
    {
        GameState.loadScreen( 9 );
        GameState.mainMenuOptions = null;
        GameState.mainMenuCount = 0;
        GameState.menuSaved = false;
        if( GameState.gameMode == 4 )
		{
			if( GameState.playMode == 4 )
			{
				// In mode 4, play mode 4, with no saved layout, the cursor goes to 0. restoreState
				// later replaces it with the saved campaign index.
				if( GameState.layoutCount <= 0 )
				{
					GameState.selectedIndex = 0;
				}
			}
		}
        // With a saved layout the cursor lands on 1 when continue is unavailable and on 0 when it
        // is. Without a layout the index is kept.
        if( GameState.layoutCount > 0  &&  !GameState.continueAvailable )
        {
            GameState.selectedIndex = 1;
        }
        else if( GameState.layoutCount > 0  &&  GameState.continueAvailable )
        {
            GameState.selectedIndex = 0;
        }
	}

	public static void drawFooter() {
		// Same button as drawOverlay, but highlighted from softKeyState alone, without the idle
		// gate.
		GameState.drawButton( 6, 3, GameState.softKeyState == 3, false );
	}

    /**
     * Rebuilds every per-map lookup from PlayerUnit.layerHeads[1]: tile positions, the depth grid, the
     * sorted draw list and the tile flag bytes. The map size must be final first, because all four
     * arrays are sized from mapWidth and mapHeight. Pending area records are used up, so call this
     * once after all areas are added.
     */
    public static void buildMap()
    {
        // Both grids are indexed [x][y]. depthMap gets its values below, and tileOwners keeps the
        // multi-tile unit that owns each tile.
        GameState.depthMap = new int [GameState.mapWidth][GameState.mapHeight];
        GameState.tileOwners = new PlayerUnit [GameState.mapWidth][GameState.mapHeight];
        PlayerUnit unit = PlayerUnit.layerHeads[1];
        while( unit != null )
        {
            // Invisible units get no tile and own no tiles, but they are still put into the draw
            // list further down.
            if( unit.isVisible() )
            {
                unit.setTile( toTileX( unit.posX + unit.offsetX, unit.posY + unit.offsetY ), toTileY( unit.posX + unit.offsetX, unit.posY + unit.offsetY ) );
                // Dynamic or animated units are snapped to the screen point of their tile, so
                // later depth and draw order match where they appear.
                if( unit.isDynamic() || unit.isAnimated() )
                    unit.setPosition( toScreenX( unit.tileX, unit.tileY ), toScreenY( unit.tileX, unit.tileY ) );
                // Only layer-5 units larger than one tile own tiles. The footprint is clipped to
                // the map, and on overlap the unit met first in the list keeps the tile.
                if( unit.tileW >= 1 && unit.tileH >= 1 && ( unit.tileW != 1 || unit.tileH != 1 ) )
                    if( unit.layer == 5 )
                        for( int i = unit.tileX; i < unit.tileX + unit.tileW; ++i )
                        {
                            if( i >= 0 && i < GameState.mapWidth )
                                for( int j = unit.tileY; j < unit.tileY + unit.tileH; ++j )
                                {
                                    if( j >= 0 && j < GameState.mapHeight )
                                        if( GameState.tileOwners[i][j] == null )
                                            GameState.tileOwners[i][j] = unit;
                                }
                        }
            }
            unit = unit.next;
        }
        if( GameState.tileOwners != null )
        {
            for( int x = 0; x < GameState.depthMap.length; ++x )
            {
                for( int y = 0; y < GameState.depthMap[0].length; ++y )
                {
                    // Each tile starts at depth x + y. An owner's whole footprint is rewritten as
                    // each of its tiles is scanned, so it ends with the depth of its last tile.
                    // Example: a 2 by 2 owner at (2,3) ends with 3 + 4 = 7.
                    GameState.depthMap[x][y] = x + y;
                    PlayerUnit other = GameState.tileOwners[x][y];
                    if(other != null)
                        setDepthAt(other, x + y);
                }
            }

            // Relaxation pass: each tile must be deeper than its left and upper neighbours, unless
            // that neighbour belongs to the same owner, whose depth is then treated as 0.
            for( int x = 0; x < GameState.depthMap.length; ++x)
                for( int y = 0; y < GameState.depthMap[0].length; ++y )
                {
                    int upDepth = 0;
                    int leftDepth = 0;
                    int depth = GameState.depthMap[x][y];
                    if( x > 0 )
                    {
                        leftDepth = GameState.depthMap[x - 1][y];
                        if( GameState.tileOwners[x - 1][y] != null )
                            if( GameState.tileOwners[x - 1][y] == GameState.tileOwners[x][y] )
                                leftDepth = 0;
                    }
                    if( y > 0 )
                    {
                        upDepth = GameState.depthMap[x][y - 1];
                        if( GameState.tileOwners[x][y - 1] != null )
                            if( GameState.tileOwners[x][y - 1] == GameState.tileOwners[x][y] )
                                upDepth = 0;
                    }
                    // Example: depth=5 with a left neighbour of 7 gives 8. The upper neighbour is
                    // checked after that and can raise it again.
                    if( leftDepth >= depth )
                        depth = leftDepth + 1;
                    if( upDepth >= depth )
                        depth = upDepth + 1;
                    // A raised plain tile only changes its own cell. A raised owned tile updates
                    // the whole footprint and restarts the column loop.
                    if( depth != GameState.depthMap[x][y] )
                    {
                        GameState.depthMap[x][y] = depth;
                        PlayerUnit other = GameState.tileOwners[x][y];
                        if( other != null )
                        {
                            setDepthAt( other, depth );
                            // rescan from the owner's first column after its depth changed
                            x = GameState.tileOwners[x][y].tileX - 1;
                            // Clamped at -1 so that the ++x of the outer loop restarts the scan at
                            // column 0.
                            if( x < 0 )
                                x = -1;
                            break;
                        }
                    }
                }
        }
        // The draw list is rebuilt from scratch with room for 15 and filled in depth order by
        // insertSorted. It takes every unit of the list, not only visible ones.
        GameState.drawList = new PlayerUnit [15];
        GameState.drawCount = 0;
        unit = PlayerUnit.layerHeads[1];
        while( unit != null )
        {
            insertSorted( unit );
            unit = unit.next;
        }
        // Bit value 1 marks tiles under visible, blocking layer-5 units. setFlag ignores tiles
        // that fall outside the array.
        GameState.tileFlags = new byte[ GameState.mapWidth * GameState.mapHeight ];
        for( int z = 0; z < GameState.drawCount; ++z )
        {
            PlayerUnit entry = GameState.drawList[ z ];
            if( entry != null && entry.layer == 5 && entry.blocking && entry.isVisible() )
                for( int y = entry.tileY; y < entry.tileY + entry.tileH; ++y )
                    for( int x = entry.tileX; x < entry.tileX + entry.tileW; ++x )
                        setFlag(x, y, 1);
        }
        for( int z = 0; z < GameState.areaCount; ++z ) {
            short [] area = GameState.areas[ z ];
            if( area != null ) {
                // An area's area[2],area[3] is a screen point turned into its starting tile.
                // area[4] and area[5] give the width and height in tiles, and area[6] is the bit to
                // set, so area[6]=3 ORs in 8.
                int startX = toTileX( area[2], area[3] );
                int startY = toTileY( area[2], area[3] );
                for( int y = startY; y < startY + area[5]; ++y )
                    for( int x = startX; x < startX + area[4]; ++x )
                        setFlag(x, y, 1 << area[6]);
                // Each area record is dropped once applied, and the whole list is released after
                // the loop.
                GameState.areas[z] = null;
            }
        }
        GameState.areas = null;
        GameState.areaCount = 0;
    }

    /**
     * Queues an area record for the next buildMap. The array is kept as passed, not copied. The
     * list starts with room for 50 and grows by 50. Example: a 51st record moves the list into 100
     * slots.
     */
    public static void addAreaRecord(short [] area)
    {
        if( GameState.areas == null )
        {
            GameState.areas = new short [ 50 ][];
            GameState.areaCount = 0;
        }
        if( GameState.areaCount >= GameState.areas.length )
        {
            GameState.areaCount = GameState.areas.length;
            short grown [][] = new short [ GameState.areas.length + 50 ][];
            for( int i = 0; i < GameState.areaCount; ++i )
                grown[ i ] = GameState.areas[ i ];
            GameState.areas = grown;
        }
        GameState.areas[ GameState.areaCount++ ] = area;
    }

	/**
	 * Appends a unit to the object list, which starts with room for 30 and grows by 30 when full.
	 * Example: the 31st unit moves the list into 60 slots.
	 */
	public static void addObject(PlayerUnit unit)
    {
        if( GameState.objects == null )
        {
            GameState.objects = new PlayerUnit [ 30 ];
            GameState.objectCount = 0;
        }
        else if( GameState.objectCount >= GameState.objects.length )
        {
            GameState.objectCount = GameState.objects.length;
            PlayerUnit grown [] = new PlayerUnit [ GameState.objectCount + 30 ];
            for( int i = 0; i < GameState.objectCount; ++i )
                grown[ i ] = GameState.objects[ i ];
            GameState.objects = grown;
        }
        GameState.objects[ GameState.objectCount++ ] = unit;
    }

    /**
     * Closes the current dialog: clears the open and closed flags, the id and parameters, and sets
     * pendingAction to -1 so nothing is dispatched afterwards.
     */
    public static void resetState()
    {
        GameState.dialogPending = false;
        // Layer 9 is left in place in mode 3, in mode 7 and at stage 2, and cleared in every other
        // case.
        if( GameState.gameMode != 3 && GameState.stage != 2 && GameState.gameMode != 7 )
            MapHelper.clearLayer( 9 );
        GameState.dialogOpen = false;
        GameState.dialogClosed = false;
        GameState.dialogId = -1;
        GameState.dialogParams = null;
        GameState.pendingAction = -1;
    }

	/**
	 * Saves the current in-game layout for restoreState: the layer id, each frame id, a copy of
	 * each frame's data and a copy of each text. It then builds the main-menu option list and
	 * shows the main menu.
	 */
	public static void saveState()
    {
        // The menu snapshot is stored only when a menu list exists; restoreState checks the
        // snapshot before it loads it back.
        if( GameState.menuItems != null )
            GameState.storeSnapshot( true );
        GameState.savedLayoutId = GameState.layoutId;
        GameState.savedLayoutCount = GameState.layoutCount;
        if( GameState.savedLayoutCount > 0 )
        {
            int i;
            GameState.savedLayoutFrames = new int [ GameState.savedLayoutCount ];
            GameState.savedFrameData = new short [ GameState.savedLayoutCount ] [];
            for( i = 0; i < GameState.savedLayoutCount; ++i )
            {
                GameState.savedLayoutFrames[ i ] = GameState.layoutFrames[ i ];
                // A negative frame id has no data to copy, so its slot stays null and restoreState
                // skips it.
                if( GameState.savedLayoutFrames[ i ] >= 0 )
                {
                    short [] copy = new short [ GameEngine.layers[ GameState.savedLayoutId ] [ GameState.savedLayoutFrames[ i ] ].length ];
                    for( int j = 0; j < copy.length; ++j )
                        copy[ j ] = GameEngine.layers[ GameState.savedLayoutId ] [ GameState.savedLayoutFrames[ i ] ][ j ];
                    GameState.savedFrameData[ i ] = copy;
                }
            }
            GameState.savedLayoutTexts = new String [ GameState.savedLayoutCount ];
            for( i = 0; i < GameState.savedLayoutCount; ++i )
                if( GameState.layoutTexts[ i ] != null )
                    GameState.savedLayoutTexts[ i ] = new String( GameState.layoutTexts[ i ] );
        }
        if( GameState.gameMode == 4 )
		{
			if( GameState.playMode == 4 )
			{
				if( GameState.layoutCount <= 0 )
				{
					// In mode 4, play mode 4, with no layout, the campaign cursor is kept for
					// restoreState to put back.
					GameState.savedCampaignIndex = GameState.selectedIndex;
				}
			}
		}
		
        GameState.menuSaved = true;
        // Eight slots hold the longest list, which has seven entries. Example: without resume and
        // with link, the list is 1, 5, 4, 2, 6, 7. With resume as well, it is 0, 1, 5, 2, 4, 6, 7.
        GameState.mainMenuOptions = new int [ 8 ];
        GameState.mainMenuCount = 0;
        GameState.menuScroll = 0;
        if( GameState.resumeAvailable )
            GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 0;
        GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 1;
        GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 5;
        if( GameState.linkAvailable )
        {
            // The count is 2 only when resume is absent, so option 4 comes before 2 without resume
            // and after it with resume.
            if( GameState.mainMenuCount <= 2 )
            {
                GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 4;
                GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 2;
            }
            else
            {
                GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 2;
                GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 4;
            }
        }
        else
            GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 4;
        GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 6;
        GameState.mainMenuOptions[ GameState.mainMenuCount++ ] = 7;
        // setScreen(0) puts the cursor on the second option when resume is available.
        setScreen( 0 );
        GameState.redrawMenu = true;
    }

    /**
     * Puts back what saveState kept: the menu snapshot, the layout frames and the texts. It stops
     * all sound and views first, then sets the cursor by mode and menu.
     */
    private static void restoreState()
    {
        if( GameState.snapshot != null )
            GameState.storeSnapshot( false );
        if( GameState.gameMode == 4 && GameState.campaignSelected )
            GameState.selectedIndex = 1;
        GameState.menuSaved = false;
        EventPlayer.stopSound();
        SpriteView.stopAll();
        MapHelper.clearSelection();
        // clearMainMenu may set the cursor; the campaign, dialog 9 and menuMode rules below can
        // override it.
        clearMainMenu();
        GameState.layoutId = GameState.savedLayoutId;
        GameState.layoutCount = GameState.savedLayoutCount;
        if ( GameState.layoutCount > 0 )
        {
            int i;
            GameState.layoutFrames = new int [ GameState.layoutCount ];
            for( i = 0; i < GameState.layoutCount; ++i) 
            {
                GameState.layoutFrames[i] = GameState.savedLayoutFrames[i];
                if ( GameState.layoutFrames[i] >= 0 && GameState.savedFrameData[i] != null) 
                {
                    short[] saved = GameState.savedFrameData[i];
                    int layerID = GameState.layoutId;
                    int frameId = GameState.layoutFrames[i];
                    if (saved != null) {
                        // The copy stops at the shorter of the live frame and the saved copy, so a
                        // frame of changed size is only partly restored.
                        for (int j = 0; j < GameEngine.layers[layerID][frameId].length && j < saved.length; ++j) {
                            GameEngine.layers[layerID][frameId][j] = saved[j];
                        }
                    }
                }
            }
            // The texts are copied from the lists saveState made, so layoutCount must still match
            // the count saved then.
            GameState.layoutTexts = new String [ GameState.layoutCount ];
            for( i = 0; i < GameState.layoutCount; ++i )
                if( GameState.savedLayoutTexts[ i ] != null )
                    GameState.layoutTexts[ i ] = new String( GameState.savedLayoutTexts[ i ] );
        }
        if( GameState.gameMode == 4 )
        {
            if( GameState.playMode == 4 )
            {
                if( GameState.layoutCount <= 0 )
                {
                    GameState.selectedIndex = GameState.savedCampaignIndex;
                    GameState.savedCampaignIndex = 0;
                }
            }
        }
        if( GameState.dialogId == 9 )
            GameState.selectedIndex = 0;
        // The menuMode rules run after restoreMenu, so they win: modes 12 and 13 put the cursor at
        // 0 and mode 14 at 2.
        MenuUi.restoreMenu();
        if( GameState.menuMode == 12 )
            GameState.selectedIndex = 0;
        else if( GameState.menuMode == 13 )
            GameState.selectedIndex = 0;
        else if( GameState.menuMode == 14 )
            GameState.selectedIndex = 2;
    }

    /**
     * Returns the depth of the first tile of the unit's footprint that lies on the map, scanning
     * columns left to right. Null units, footprints with no in-map tile, or a column at or past
     * the map width give -1. buildMap gives each owned footprint a single depth, so one tile
     * stands for the whole unit.
     */
    private static int getDepthAt( PlayerUnit unit )
    {
        if( unit != null )
        {
            for( int x = unit.tileX ; x < unit.tileX + unit.tileW; ++x )
            {
                if( x >= 0 )
                {
                    if( x >= GameState.depthMap.length)
                        return -1;
                    for( int y = unit.tileY; y < unit.tileY + unit.tileH; ++y )
                    {
                        if( y >= 0 && y < GameState.depthMap[0].length )
                            return GameState.depthMap[x][y];
                    }
                }
            }
        }
        return -1;
    }
    

    /**
     * Writes depth into every in-map tile of the unit's footprint. Columns below 0 are skipped,
     * and the first column past the right edge ends the write.
     */
    private static void setDepthAt(PlayerUnit unit, int depth)
    {
        for( int x = unit.tileX; x < unit.tileX + unit.tileW; ++x )
        {
            if( x >= 0 )
            {
                if( x >= GameState.depthMap.length )
                    return;
                for( int y = unit.tileY; y < unit.tileY + unit.tileH; ++y )
                {
                    if( y >= 0 && y < GameState.depthMap[0].length )
                        GameState.depthMap[x][y] = depth;
                }
            }
        }
    }


    /**
     * Repaints the background layers under the map rectangle (left, top, right, bottom) that a
     * unit covers, so the unit can be drawn again over a clean background.
     */
    public static void addPatch(int[] rect) {
        for (int i = 0; i < GameState.spriteCount; i++) {
            // The rectangle goes from corners to x, y, width and height. Example: (10,20,40,60)
            // redraws 30 by 40 at 10,20 for every index below spriteCount.
            SpriteView.redraw(i, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        }
    }

    /** Drops the per-map lookups of the scene being left: tiles, depths, draw list, areas, objects. */
    public static void clearSceneState() {
        // After this, getDepthAt, setFlag and getFlag need buildMap to run again before they are
        // called, because they read these arrays.
        GameState.depthMap = null;
        GameState.tileOwners = null;
        GameState.tileFlags = null;
        GameState.drawList = null;
        GameState.drawCount = 0;
        GameState.areas = null;
        GameState.areaCount = 0;
        GameState.objects = null;
        GameState.objectCount = 0;
    }

    /**
     * A unit that resetUnit put back after a won battle takes its place in the draw order again,
     * as PlayerUnit does when a unit changes tile.
     */
    public static void reinsertSorted(PlayerUnit unit) {
        // Removal comes first, so the unit is neither compared with itself nor listed twice. This
        // needs depthMap from buildMap to still exist.
        removeItem(unit);
        insertSorted(unit);
    }

    /** The hub's exit: the main menu opens over the game with the exit confirm on it. */
    public static void showExitPrompt() {
        // saveState already shows the main menu through setScreen(0), so the title and the change
        // to state 7 must come after it.
        saveState();
        MenuUi.showTitle(99, 100);
        setScreen(7);
    }

}
