/**
 * Static helpers over the shared GameState and layer tables: they restore cells of layers 4, 6 and
 * 7 to their original values, draw the layer 6 HUD each frame, dispatch commands and actions, and
 * run a wardrobe. openWardrobe builds two preview TileMaps and fresh page buffers, then openDrawer
 * and fillPage fill a page of up to two closet types. updateSlots styles the previews and
 * updateCells dresses them in the hero's tint and outfit. handleWardrobe routes keys through the
 * shared fields subMenuOpen, selectedIndex, scrollOffset, rowIndex and pageKind; wear copies a
 * look into GameState.heroOutfit and drawWardrobe paints the result. updateTimers moves row 2 of
 * layer 6 and rows 45 to 55 of layer 7 by a step on each call, and updateFrame and resetState read
 * or undo that movement.
 */
public final class RandomSource {

    /**
     * True for the kinds 14, 15, 16 and 17 and false for every other value; these are the same
     * four kinds that getResourceId maps to an id.
     */
    public static boolean isSpecialKind(int kind) {
        return (kind == 14 || kind == 15 || kind == 16 || kind == 17);
    }

    /**
     * Copies the original values of fields 2 and 3 back into rows 3 to 24 of layer 4. Row 25 is
     * left as it is. drawItem reads these two fields as the x and y at which it draws a cell.
     */
    public static void resetTiles() {
        for (int i = 3; i < 25; i++) {
            MapHelper.setCell(4, i, 2, MapHelper.getOriginalCell(4, i, 2));
            MapHelper.setCell(4, i, 3, MapHelper.getOriginalCell(4, i, 3));
        }
    }

    /**
     * Undoes the shared layout changes in three parts: fields 2 and 3 of all 51 cells of layer 6
     * (the cells updateFrame walks), levelFlags 0 to 4, and, while blockInput is set, the slid
     * rows of layer 7.
     */
    public static void resetState() {
        for (int i = 0; i < 51; i++) {
            MapHelper.restoreCell(6, i, 2);
            MapHelper.restoreCell(6, i, 3);
        }
        // Together the two loops clear levelFlags 0 to 4. Index 1 must be cleared so that
        // updateFrame stops drawing the slot buttons 44 to 47, which it shows only while
        // levelFlags[1] is 1.
        for (int i = 0; i <= 1; i++) {
            GameState.levelFlags[i] = 0;
        }
        for (int i = 2; i <= 4; i++) {
            GameState.levelFlags[i] = 0;
        }
        // blockInput is set by updateTimers when the bonus slide ends. This branch puts rows 45 to
        // 55 back at their original places and writes 4 into fields 7 and 9 of row 55; 4 is also
        // the value updateTimers writes into field 7 while it scrolls back.
        if (GameState.blockInput) {
            for (int i = 45; i <= 55; i++) {
                MapHelper.restoreCell(7, i, 2);
                MapHelper.restoreCell(7, i, 3);
            }
            GameState.blockInput = false;
            MapHelper.setCell(7, 55, 7, 4);
            MapHelper.setCell(7, 55, 9, 4);
        }
    }

    /**
     * A null array is ignored and an empty one is left unchanged; each position is swapped with
     * whatever index randomRange returns for (0, length).
     */
    public static void shuffle(int[] values) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            // When randomRange returns the current index, the swap at that step leaves the array
            // as it was.
            int other = GameState.randomRange(0, values.length);
            int temp = values[i];
            values[i] = values[other];
            values[other] = temp;
        }
    }

    /**
     * The loads run in a fixed order: resource "/4", then screens 3, 5, 4, 6 and 7, then a frame
     * flush. Only after that is the selection sprite placed and animated.
     */
    public static void initSelection() {
        GameEngine.loadResource("/4");
        GameState.loadScreen(3);
        GameState.loadScreen(5);
        GameState.loadScreen(4);
        GameState.loadScreen(6);
        GameState.loadScreen(7);
        GameState.flushFrame();
        // The view is created on the first call and reused afterwards. setSheet switches it to
        // sprite sheet 28 on every call.
        if (GameState.spriteView == null) {
            GameState.spriteView = new SpriteView();
        }
        GameState.spriteView.setSheet(GameState.sprites[28]);
        // The sprite is placed at fields 2 and 3 of row 13 of layer 3, the same x and y layout the
        // other layer reads in this class use.
        short cellX = GameEngine.layers[3][13][2];
        short cellY = GameEngine.layers[3][13][3];
        GameState.spriteView.posX = cellX;
        GameState.spriteView.posY = cellY;
        GameState.spriteView.setAnimation(2, 1);
    }

    /**
     * Handles commands 5, 39, 46 and 60 and ignores every other value. Each handled command except
     * 60 clears the engine's entries.
     */
    public static void handleCommand(int command) {
        switch (command) {
            case 5:
                GameState.lastCommand = -1;
                TileGameEngine.clearEntries();
                return;
            case 39:
                // The first 39 moves state 2 to state 3. A second 39 in state 3 only clears the
                // entries and the busy flag. In any other state the command has no effect.
                switch (GameState.state) {
                    case 2:
                        GameState.state = 3;
                        GameState.busy = false;
                        TileGameEngine.clearEntries();
                        return;
                    case 3:
                        TileGameEngine.clearEntries();
                        GameState.busy = false;
                        break;
                    default:
                        break;
                }
                return;
            case 46:
                EventPlayer.playEffect(29);
                TileGameEngine.clearEntries();
                // state 4 and scrollOffset -10 are set before saveGameState(true) runs, so the
                // save happens after these fields change.
                GameState.state = 4;
                GameState.scrollOffset = -10;
                GameStateIO.saveGameState(true);
                break;
            case 60:
                GameLoop.resume();
                return;
        }
    }

    /**
     * Clears busy and then has BattleController reset its state and restore the hero's look, in
     * that order.
     */
    public static void resetAll() {
        GameState.busy = false;
        BattleController.resetState();
        BattleController.restoreHeroLook();
    }

    /**
     * A linear scan of Tables.codes that returns at the first match. An empty table gives false.
     */
    public static boolean containsCode(int code) {
        for (int i = 0; i < Tables.codes.length; i++) {
            if (Tables.codes[i] == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the largest of the three values. For max3(2, 5, 3): 5 > 3 and 2 > 5 is false, so 5
     * is returned. For max3(1, 3, 3): 3 > 3 is false and 1 > 3 is false, so third (3) is returned.
     */
    public static int max3(int first, int second, int third) {
        if (second > third) {
            if (first > second) {
                return first;
            }
            return second;
        }
        if (first > third) {
            return first;
        }
        return third;
    }

    public static void applyDefaults(TileMap map, boolean flag) {
        // Only a non-null map while GameState.mode is 0 is changed. A map with bit 0 of flags set
        // is left as it is; otherwise setCell(i, 0, -1, -1) is written for each of its count
        // cells.
        if (map != null && GameState.mode == 0) {
            if ((map.flags & 1) != 0) {
                return;
            }
            int count = map.count;
            for (int i = 0; i < count; i++) {
                map.setCell(i, 0, -1, -1);
            }
            return;
        }
    }

    /**
     * Puts the hero's tint (heroTint) and outfit (heroOutfit) on the previews of the current page.
     * The limit i < 2 matches the two entries loadPreviews allocates in tileMaps.
     */
    public static void updateCells() {
        switch (GameState.screenId) {
            case 10:
            case 16:
                for (int i = 0; i < GameState.rowCounts[GameState.rowIndex] && i < 2; i++) {
                    BattleController.applyTint(GameState.tileMaps[i], GameState.heroTint);
                    BattleController.dressWithTraits(GameState.tileMaps[i], GameState.heroOutfit, true);
                }
                return;
            case 25:
                // At screen 25, pageKind picks what is applied. pageKind 0 only dresses the
                // previews, pageKind 1 only tints them, and any other value does both.
                for (int i = 0; i < GameState.layerCounts[GameState.pageKind] && i < 2; i++) {
                    if (GameState.pageKind != 0) {
                        BattleController.applyTint(GameState.tileMaps[i], GameState.heroTint);
                    }
                    if (GameState.pageKind != 1) {
                        BattleController.dressWithTraits(GameState.tileMaps[i], GameState.heroOutfit, true);
                    }
                }
                return;
            case 28:
                for (int i = 0; i < GameState.slotTotal && i < 2; i++) {
                    BattleController.applyTint(GameState.tileMaps[i], GameState.heroTint);
                    // Screen 28 passes false as the last argument to dressWithTraits, where
                    // screens 10, 16 and 25 pass true.
                    BattleController.dressWithTraits(GameState.tileMaps[i], GameState.heroOutfit, false);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Draws the HUD of layer 6 cell by cell, then the cursor sprite, then may request scene 1.
     * Nothing is drawn while suspended, in stage 5, or in stage 3 with stageSub 5.
     */
    public static void updateFrame() {
        if (GameState.suspended) {
            return;
        }
        if (GameState.stage == 5 || (GameState.stage == 3 && GameState.stageSub == 5))
        {
            return;
        }
        for (int cell = 0; cell < 51; cell++) {
            // Cells 49 and 50 are never drawn here. Cells 32 to 48 are skipped while paused or
            // locked, which hides the slot buttons and the count in cell 48.
            if ((cell >= 49 && cell <= 50) || ((GameState.paused || GameState.locked) && cell >= 32 && cell <= 48)) {
                continue;
            }
            int kind;
            // The element type picks the draw path: 3 draws text or an item, 2 draws a panel (bars
            // are clipped), and 1 draws a button. Cells of any other type are not drawn.
            if ((kind = MapHelper.getElementType(6, cell)) == 3) {
                if (cell == 48) {
                    if (!GameState.paused && !GameState.locked) {
                        GameState.drawText(GameState.graphics, Integer.toString(GameState.activeCount), 6, cell, false, 0, 0);
                    }
                } else if (cell == 12) {
                    // Coins and money pass through formatWithCommas, so 12500 is shown as
                    // "12,500". Level and active count are shown without separators.
                    GameState.drawText(GameState.graphics, formatWithCommas(GameState.coins), 6, cell, false, 0, 0);
                } else if (cell == 17) {
                    GameState.drawText(GameState.graphics, formatWithCommas(GameState.money), 6, cell, false, 0, 0);
                } else if (cell == 31) {
                    GameState.drawText(GameState.graphics, Integer.toString(GameState.level), 6, cell, false, 0, 0);
                } else {
                    GameState.drawItem(6, cell);
                }
            } else if (kind == 2) {
                // Cell 2 draws item 39 before its panel. The clip is then reset to the full screen
                // so later cells are not cut.
                if (cell == 2) {
                    GameState.drawItem(6, 39);
                    GameState.setPanelState(6, cell);
                    GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                } else if (cell == 27) {
                    // The experience bar is drawn only when expNeeded is positive, which keeps the
                    // division below from dividing by zero. At level 30 and above the bar keeps
                    // the full width of row 29.
                    if (GameState.expPoints >= 0 && GameState.expNeeded > 0) {
                        short x = GameEngine.layers[6][29][2];
                        short y = GameEngine.layers[6][29][3];
                        int width = GameEngine.layers[6][29][5];
                        short height = GameEngine.layers[6][29][6];
                        if (GameState.level < 30) {
                            // The multiplication runs before the division so the integer result
                            // keeps its precision. For example, width 100, expPoints 30 and
                            // expNeeded 120 give 3000 / 120 = 25 pixels.
                            width = width * GameState.expPoints / GameState.expNeeded;
                        }
                        GameState.setClip(GameState.graphics, x, y, width, height);
                        GameState.setPanelState(6, cell);
                        GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                    }
                } else if (cell == 21) {
                    short x = GameEngine.layers[6][22][2];
                    short y = GameEngine.layers[6][22][3];
                    short width = GameEngine.layers[6][22][5];
                    short height = GameEngine.layers[6][22][6];
                    // Energy bar: for example, width 60, energy 20 and maxEnergy 80 give 1200 / 80
                    // = 15 pixels of the panel visible inside the clip.
                    int scaled = width * GameState.energy / GameState.maxEnergy;
                    GameState.setClip(GameState.graphics, x, y, scaled, height);
                    GameState.setPanelState(6, cell);
                    GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                } else if (cell == 5) {
                    short x = GameEngine.layers[6][6][2];
                    short y = GameEngine.layers[6][6][3];
                    short width = GameEngine.layers[6][6][5];
                    short height = GameEngine.layers[6][6][6];
                    // The health bar is clipped the same way from row 6, for example width 80,
                    // health 50 and maxHealth 100 give 40 pixels.
                    int scaled = width * GameState.health / GameState.maxHealth;
                    GameState.setClip(GameState.graphics, x, y, scaled, height);
                    GameState.setPanelState(6, cell);
                    GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                } else if (cell != 33 && cell != 32 && cell != 34 && cell != 38) {
                    GameState.setPanelState(6, cell);
                } else if (!GameState.locked && !ItemStore.isEmpty() && GameState.gameMode == 0) {
                    GameState.setPanelState(6, cell);
                }
            } else if (kind == 1) {
                // gated is worked out for whether this cell is the selected code and is handed to
                // drawButton.
                boolean gated = TileGameEngine.gateByIdle(cell == GameState.selectedCode);
                if (GameState.menuOpen)
                {
                }
                // blocked is 1 outside gameMode 0. In gameMode 0 it is 1 unless screenId is 14,
                // 15, 16 or 17.
                int blocked = GameState.gameMode != 0 ? 1 : 0;
                if (GameState.gameMode == 0) {
                    blocked = (GameState.screenId != 17 && GameState.screenId != 16 && GameState.screenId != 15 && GameState.screenId != 14) ? 1 : 0;
                }
                if ((cell == 33 || cell == 32 || cell == 34) && GameState.locked) {
                    continue;
                }
                // Cells 18, 13, 23 and 7 are the codes processMenuChoice acts on. They are hidden
                // while blocked, while any of the three timers runs, or while holdKey is set.
                if ((cell == 18 || cell == 13 || cell == 23 || cell == 7) && (blocked != 0 || GameState.timerA > 0 || GameState.timerB > 0 || GameState.timerC > 0 || GameState.holdKey)) {
                    continue;
                }
                // Cells 44 to 47 are one button per active slot (slot = cell - 44). For example,
                // activeCount 2 draws only cells 44 and 45. They are hidden while updateTimers is
                // moving row 2 (stateFlags[1] or menuFlags[1]).
                if (cell >= 44 && cell <= 47) {
                    if (GameState.stateFlags[1] || GameState.menuFlags[1]) {
                        continue;
                    }
                    if (GameState.levelFlags[1] != 1 || cell - 44 >= GameState.activeCount) {
                        continue;
                    }
                    GameState.drawButton(6, cell, gated, false);
                    byte bits;
                    // A slot whose flags have bit 0 or bit 1 set gets its extra drawing, but only
                    // while EventPlayer is in state 0. Effect 33 plays once and then stays off
                    // while introShown remains true.
                    if ((((bits = GameState.activeFlags[cell - 44]) & 1) != 0 || (bits & 2) != 0) && EventPlayer.isState(0)) {
                        if (!GameState.introShown) {
                            GameState.introShown = true;
                            EventPlayer.playEffect(33);
                        }
                        // bits == 2 means only bit 1 is set. That case adds the limited effect 34
                        // and one to the value written below.
                        if (bits == 2) {
                            EventPlayer.playEffectLimited(34);
                        }
                        int slot = cell - 44;
                        if (GameState.pendingAmount <= 0) {
                            GameState.setPanelState(7, slot + 191);
                        }
                        if (!ItemStore.isEmpty()) {
                            MapHelper.drawTile(GameState.graphics, 7, slot + 191, false, false, GameState.pendingAmount, 0);
                        }
                        int spriteRow = slot + 191;
                        int count = 0;
                        short[] spriteData;
                        // If field 0 of row 191 + slot is 2, fields 5, 6 and 7 hold a sprite id,
                        // column and row. count reads a tile of that sprite only for ids 0 to 167
                        // whose sprite is loaded; otherwise it stays 0.
                        if ((spriteData = GameEngine.layers[7][spriteRow])[0] == 2) {
                            short cellX = spriteData[6];
                            short cellY = spriteData[7];
                            short spriteId;
                            if ((spriteId = spriteData[5]) >= 0 && spriteId < 168 && GameState.sprites[spriteId] != null) {
                                int variants = GameState.sprites[spriteId].getFrameCount(cellX);
                                count = GameState.sprites[spriteId].tileAt(cellX, cellY % variants);
                            }
                        }
                        // For example, tile count 14 and pendingAmount 3 give total 7, which is
                        // written into field 18 of row 195 + slot.
                        int total = count - 10 + GameState.pendingAmount;
                        // The value starts from the original cell each frame and not from the
                        // current one. That keeps the bits == 2 increment at the original plus one
                        // instead of growing every frame.
                        int value = MapHelper.getOriginalCell(7, slot + 195, 11);
                        if (bits == 2) {
                            value++;
                        }
                        MapHelper.setCell(7, slot + 195, 11, value);
                        MapHelper.setCell(7, slot + 195, 18, total);
                        if (!ItemStore.isEmpty()) {
                            GameState.drawSlotText(slot + 195);
                        }
                    }
                    continue;
                }
                // Cell 3 draws the menu overlay in place of a button.
                if (cell == 3) {
                    GameMenu.drawOverlay();
                    continue;
                }
                if ((cell == 38) && (GameState.paused || GameState.locked)) {
                    continue;
                }
                GameState.drawButton(6, cell, gated, false);
            }
        }
        // The cursor sprite (sheet 87, frame 18) is drawn 30 pixels right of and 5 pixels below
        // cursorX and cursorY. It is drawn only when the menu is open and no input block, hidden
        // HUD, dialog or scroll is in effect.
        if (!GameState.blockInput && GameState.menuOpen && !GameState.hudHidden && !GameState.dialogOpen && !GameState.scrolling) {
            int hudX = GameState.cursorX;
            int hudY = GameState.cursorY;
            GameState.sprites[87].draw(GameState.graphics, 18, hudX + 30, hudY + 5, 0, 0, 0);
        }
        // In gameMode 0, each item 5 or 6 in the current row requests scene 1 with true. Two such
        // items therefore make two requests in the same frame.
        int rowCount = GameState.rowLengths[GameState.rowIdx];
        for (int i = 0; i < rowCount; i++) {
            int item = GameState.rowItems[GameState.rowIdx][i];
            if ((GameState.gameMode == 0 && (item == 5 || item == 6))) {
                GameState.requestScene((byte) 1, true);
            }
        }
        // In gameMode 0 at stage 3 with stageSub above 0, scene 1 is requested with false. No
        // request is made while timerA runs, while clickLock is set, or for stageSub 3, 4 or 5.
        if (GameState.stage == 3 && GameState.stageSub > 0 && GameState.gameMode == 0) {
            if (GameState.timerA > 0) {
                return;
            }
            if (!GameState.clickLock && GameState.stageSub != 5 && GameState.stageSub != 3 && GameState.stageSub != 4) {
                GameState.requestScene((byte) 1, false);
            }
        }
    }

    /**
     * Reuses the shared numBuf and returns a new String, so the next call does not change an
     * earlier result. For a non-negative value, commas are inserted from the right every third
     * digit: 1234567 has length 7, so the inserts at 4 and then 1 give "1,234,567".
     */
    public static String formatWithCommas(int value) {
        GameState.numBuf.delete(0, GameState.numBuf.length());
        GameState.numBuf.append(value);
        // Inserting from right to left keeps the smaller indices valid, because an insert at i
        // moves only the characters after i.
        for (int i = GameState.numBuf.length() - 3; i > 0; i -= 3) {
            GameState.numBuf.insert(i, ',');
        }
        return GameState.numBuf.toString();
    }

    public static void showHud() {
        SpriteView.render(GameState.graphics, 0, 0, -1);
    }

    public static void resetGameVars() {
        GameState.tileBuffer = null;
        GameState.tileIdx = 0;
        GameState.altBuffer = null;
        GameState.altIdx = 0;
        GameState.altReady = false;
        GameState.cursorA = 0;
        GameState.cursorB = 0;
        GameState.cursorC = 0;
        GameState.cursorDirty = false;
        GameState.scrollA = 0;
        GameState.scrollB = 0;
        GameState.scrollC = 0;
    }

    /**
     * Drops both previews. handleWardrobe calls this when the wardrobe closes, and loadPreviews
     * builds them again on the next open.
     */
    public static void clearSlots() {
        for (int i = 0; i < 2; i++) {
            GameState.tileMaps[i] = null;
        }
    }

    public static void setPosition(SpriteView view, int x, int y) {
        // A null view is ignored here, unlike configureSprite.
        if (view != null) {
            view.posX = x;
            view.posY = y;
        }
    }

    /**
     * Copies each backup row into the rowsBuf row at the same index and then copies the counts.
     * rowsBuf and rowCounts must be at least as large, or System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public static void restoreBackup() {
        for (int i = 0; i < GameState.backupRows.length; i++) {
            System.arraycopy(GameState.backupRows[i], 0, GameState.rowsBuf[i], 0, GameState.backupRows[i].length);
        }
        System.arraycopy(GameState.backupCounts, 0, GameState.rowCounts, 0, GameState.backupCounts.length);
    }

    /**
     * Runs on each call while a press is pending. Layer 6 is deactivated; without an active timer
     * the selection is dropped. Otherwise the timer is decremented, and once the engine is idle
     * the press ends and selectedCode picks the action.
     */
    public static void processMenuChoice() {
        GameState.setLayerActive(6, false);
        if (!BattleController.isTimerActive()) {
            GameState.selectedCode = -1;
            return;
        }
        BattleController.decrementTimer();
        if (TileGameEngine.isIdle()) {
            BattleController.endPress();
            if (GameState.selectedCode == 23) {
                // Code 23 enters screen 1 and code 7 enters screen 0, unless the game is already
                // at stage 7 with the matching subState. In that case nothing further happens.
                if (GameState.stage != 7 || GameState.subState != 1) {
                    BitReader.enterScreen(1);
                    return;
                }
            } else if (GameState.selectedCode == 7) {
                if (GameState.stage != 7 || GameState.subState != 0) {
                    BitReader.enterScreen(0);
                    return;
                }
            } else {
                if (GameState.selectedCode == 13) {
                    EventPlayer.pushScreen();
                    return;
                }
                if (GameState.selectedCode == 18) {
                    EventPlayer.pushScreen();
                    return;
                }
                // Only code 3 clears selectedCode here before it plays effect 29 and saves the
                // menu state. Codes 13 and 18 push a screen and leave selectedCode as it is.
                if (GameState.selectedCode == 3) {
                    GameState.selectedCode = -1;
                    EventPlayer.playEffect(29);
                    GameMenu.saveState();
                }
            }
        }
    }

    /**
     * Only action 23 is handled. It clears layers 10 and 9, requests quit, loads a layout group
     * for the screen (14 to 0, 15 to 1, 16 to 10, 17 to 13, none for others), then moves to stage
     * 5 with phase 0 and clears the entries and the lock.
     */
    public static void handleScreenAction(int action) {
        switch (action) {
            case 23:
                MapHelper.clearLayer(10);
                MapHelper.clearLayer(9);
                GameState.quitRequested = true;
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
                BattleController2.setStage(5);
                MenuUi.loadResource(15, "/6");
                TileGameEngine.setFlagsForAll(false);
                BattleController2.setPhase(0);
                TileGameEngine.clearEntries();
                GameState.locked = false;
                // In gameMode 7 or 8 the action also plays effect 26, resets stageCounter and
                // enters state 15, then sets phase 0 again after that entry.
                if (GameState.gameMode != 0 && (GameState.gameMode == 7 || GameState.gameMode == 8)) {
                    EventPlayer.playEffect(26);
                    GameState.stageCounter = 0;
                    MapHelper.enterState(15, true, true);
                    BattleController2.setPhase(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static void updateViewport() {
        // Does nothing when no layers exist. Otherwise the camera size is taken from the width and
        // height of layer 0.
        if (GameState.layerCount > 0) {
            GameState.camX = GameState.layers[0].getWidth(0);
            GameState.camY = GameState.layers[0].getHeight(0);
            SpriteView.setView(GameState.screenWidth, GameState.screenHeight, GameState.camX, GameState.camY);
            for (int i = 0; i < GameState.layerCount; i++) {
                // A layer is placed only when its x and y arrays and its image are all present.
                // Layers with a missing piece are skipped without error.
                if (null != GameState.spriteX[i] && GameState.spriteImages != null && GameState.spriteImages[i] != null && GameState.spriteY[i] != null) {
                    SpriteView.placeSprite(i, GameState.spriteImages[i], GameState.spriteX[i], GameState.spriteY[i], GameState.layers[i], 0, 16, 1, 1);
                }
            }
            // The camera values are read back from layout entry 0 after all sprites are placed,
            // and the offsets are reset to zero.
            GameState.lastCamX = SpriteView.layout[0][5];
            GameState.lastCamY = SpriteView.layout[0][6];
            GameState.offX = 0;
            GameState.offY = 0;
        }
    }

    /**
     * Maps a kind and index to a resource id, and returns -1 for any pair not listed. Kind 15
     * accepts only index 0 or 2, so getResourceId(15, 1) gives -1. Kind 16 accepts 0 to 3. Kinds
     * 14 and 17 ignore the index.
     */
    public static int getResourceId(int kind, int index) {
        if (kind == 15) {
            switch (index) {
                case 0:
                    return 1147;
                case 2:
                    return 1148;
            }
        } else if (kind == 16) {
            switch (index) {
                case 0:
                    return 1273;
                case 1:
                    return 1274;
                case 2:
                    return 1275;
                case 3:
                    return 1276;
            }
        } else {
            if (kind == 14) {
                return 1150;
            }
            if (kind == 17) {
                return 1155;
            }
        }
        return -1;
    }

    /**
     * The same copy as restoreBackup, but from savedRows and savedCounts, with the same size
     * precondition on rowsBuf and rowCounts.
     */
    public static void restoreDefaults() {
        for (int i = 0; i < GameState.savedRows.length; i++) {
            System.arraycopy(GameState.savedRows[i], 0, GameState.rowsBuf[i], 0, GameState.savedRows[i].length);
        }
        System.arraycopy(GameState.savedCounts, 0, GameState.rowCounts, 0, GameState.savedCounts.length);
    }

    /**
     * Draws a preview's item inside the frame of layer 4 cell 25, clipped to it. rect and
     * otherRect hold left, top, right and bottom. If the item's box does not overlap the frame,
     * nothing is drawn.
     */
    public static void drawItem(int slot, int cell, int kind) {
        int[] rect;
        GameLoop.getEdges(rect = new int[4], 4, cell);
        int[] otherRect = new int[4];
        short cellX = GameEngine.layers[4][cell][2];
        short cellY = GameEngine.layers[4][cell][3];
        int shift = 0;
        // Kind 48 is drawn 4 pixels lower than the cell's y. Every other kind uses the cell's y as
        // it is.
        if (kind == 48) {
            shift = 4;
        }
        int layerIdx = -1;
        switch (GameState.screenId) {
            case 10:
            case 25:
            case 28:
                // The preview index comes from the cell. drawWardrobe passes 3 + i * 11, so cell 3
                // gives 0 and cell 14 gives 1.
                layerIdx = (cell - 3) / 11;
                GameLoop.getEdges(otherRect, 4, 25);
                break;
        }
        if (((rect[0] <= otherRect[2] && rect[2] >= otherRect[0] && rect[1] <= otherRect[3]) && rect[3] >= otherRect[1] ? 1 : 0) != 0) {
            // On each axis at most one edge is pulled onto the frame. For example, left 10 and
            // right 50 against a frame from 20 to 100 become 20 to 50, a width of 30. The last
            // case sets the width or height to zero.
            if (rect[0] < otherRect[0] && rect[2] > otherRect[0]) {
                rect[0] = otherRect[0];
            } else if (rect[0] < otherRect[2] && rect[2] > otherRect[2]) {
                rect[2] = otherRect[2];
            } else if (rect[0] < otherRect[0] || rect[2] > otherRect[2]) {
                rect[0] = rect[2];
            }
            if (rect[1] < otherRect[1] && rect[3] > otherRect[1]) {
                rect[1] = otherRect[1];
            } else if (rect[1] < otherRect[3] && rect[3] > otherRect[3]) {
                rect[3] = otherRect[3];
            } else if (rect[1] < otherRect[1] || rect[3] > otherRect[3]) {
                rect[1] = rect[3];
            }
            int w = rect[2] - rect[0];
            int h = rect[3] - rect[1];
            int x = rect[0];
            int y = rect[1];
            // The clipped bounds are set before the tile draw, and the full-view call after it
            // returns to the 0,0,screenWidth,screenHeight state, as in updateFrame.
            GameState.setClip(GameState.graphics, x, y, w, h);
            GameState.tileMaps[layerIdx].draw(GameState.graphics, kind, cellX, cellY + shift, 0, 0, 0);
            GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
            return;
        }
    }

    /**
     * Replaces tileMaps with a new two-entry array and fills each entry with its own TileMap from
     * loadSlot. Each map is registered with BattleController as it is created.
     */
    public static void loadPreviews() {
        GameState.tileMaps = new TileMap[2];
        GameEngine.loadResource("/6");
        GameEngine.readBytes(28);
        GameState.flushFrame();
        for (int i = 0; i < 2; i++) {
            GameState.tileMaps[i] = loadSlot(28, true);
            BattleController.register(GameState.tileMaps[i]);
        }
    }

    /**
     * Restyles the two previews for the drawer. At screen 10 the drawer picks both the rowsBuf row
     * and the style call. At screen 25, drawer 0 tints with layerSlots[0] and drawer 1 dresses
     * with layerSlots[1].
     */
    public static void updateSlots(int drawer) {
        switch (GameState.screenId) {
            case 10:
                switch (drawer) {
                    case 0:
                        for (int i = 0; i < GameState.rowCounts[drawer] && i < 2; i++) {
                            BattleController.clearPanel(GameState.tileMaps[i]);
                            BattleController.applyBasicStyle(GameState.tileMaps[i], GameState.rowsBuf[0][i], false);
                        }
                        return;
                    case 1:
                        for (int i = 0; i < GameState.rowCounts[drawer] && i < 2; i++) {
                            BattleController.clearPanel(GameState.tileMaps[i]);
                            BattleController.applyFrameStyle(GameState.tileMaps[i], GameState.rowsBuf[1][i], false);
                        }
                        return;
                    case 2:
                        for (int i = 0; i < GameState.rowCounts[drawer] && i < 2; i++) {
                            BattleController.clearPanel(GameState.tileMaps[i]);
                            BattleController.applyFlatStyle(GameState.tileMaps[i], GameState.rowsBuf[2][i], false);
                        }
                        return;
                    case 3:
                        for (int i = 0; i < GameState.rowCounts[drawer] && i < 2; i++) {
                            BattleController.clearPanel(GameState.tileMaps[i]);
                            BattleController.applyLayeredStyle(GameState.tileMaps[i], GameState.rowsBuf[3][i], false);
                        }
                        return;
                    default:
                        return;
                }
            case 25:
                switch (drawer) {
                    case 0:
                        for (int i = 0; i < GameState.layerCounts[0] && i < 2; i++) {
                            BattleController.applyTint(GameState.tileMaps[i], GameState.layerSlots[0][i]);
                        }
                        return;
                    case 1:
                        for (int i = 0; i < GameState.layerCounts[1] && i < 2; i++) {
                            BattleController.dressWithTraits(GameState.tileMaps[i], GameState.layerSlots[1][i], true);
                        }
                        return;
                    default:
                        return;
                }
            case 28:
                for (int i = 0; i < GameState.slotTotal && i < 2; i++) {
                    BattleController.clearPanel(GameState.tileMaps[i]);
                    short slotId = GameState.slotIds[i];
                    // At screen 28 the style comes from field 4 of the type's entry: 0 basic, 1
                    // frame, 2 and 5 flat, 3 layered. Any other style leaves the preview cleared.
                    switch (GameState.typeTable[slotId][4]) {
                        case 0:
                            BattleController.applyBasicStyle(GameState.tileMaps[i], slotId, false);
                            break;
                        case 1:
                            BattleController.applyFrameStyle(GameState.tileMaps[i], slotId, false);
                            break;
                        case 2:
                        case 5:
                            BattleController.applyFlatStyle(GameState.tileMaps[i], slotId, false);
                            break;
                        case 3:
                            BattleController.applyLayeredStyle(GameState.tileMaps[i], slotId, false);
                            break;
                    }
                }
            default:
                return;
        }
    }

    /**
     * Builds a TileMap from the bytes read after loading "/6". applyDefaults runs on it before the
     * frame flush. The slot argument does not change what is loaded.
     */
    public static TileMap loadSlot(int slot, boolean flag) {
        GameEngine.loadResource("/6");
        byte[] bytes = GameEngine.readBytes(28);
        TileMap map;
        (map = new TileMap()).load(bytes, 0);
        applyDefaults(map, false);
        GameState.flushFrame();
        return map;
    }

    /**
     * The wardrobe of interiors 10, 25 and 28 opens on the closet in the scene
     * (GameStateIO.handleInput, action 21): the two previews load (loadPreviews). 10 and 25 open on
     * their drawers, layer 3 (10: styles 0, 1, 2 and 5, 3) and layer 5 (25: tints, looks), where
     * fire opens a drawer's pages on layer 4; 28 opens on the pages of the whole closet.
     */
    public static void openWardrobe() {
        loadPreviews();
        for (int group = 3; group <= 5; group++) {
            GameEngine.ensureLoaded(group);
        }
        if (GameState.sprites[121] == null) {
            MenuUi.loadResource(121, "/6");
        }
        // Each open allocates new buffers, so pages from an earlier visit are dropped. There are
        // four drawers of two at 10, two kinds at 25, and two slot ids at 28.
        GameState.rowsBuf = new short[4][2];
        GameState.rowCounts = new int[4];
        GameState.groupCounts = new int[4];
        GameState.layerSlots = new int[2][2][];
        GameState.layerCounts = new int[2];
        GameState.pageCounts = new int[2];
        GameState.slotIds = new short[2];
        GameState.wardrobeOpen = true;
        GameState.selectedIndex = 0;
        GameState.pageKind = 0;
        GameState.altValue = 3;
        GameState.subMenuOpen = false;
        // Screen 28 has no drawer level, so the first page opens at once. Screens 10 and 25 wait
        // on the drawers for the fire key.
        if (GameState.screenId == 28) {
            openDrawer();
        }
    }

    /** The drawer under the cursor opens (at 10 the cursor was on its drawers) on its first page. */
    private static void openDrawer() {
        if (GameState.screenId == 10) {
            GameState.rowIndex = GameState.selectedIndex;
        }
        GameState.subMenuOpen = true;
        GameState.scrollOffset = 0;
        GameState.selectedIndex = 0;
        // curValue 3 puts the cursor on the first preview cell, matching the 3 + index * 11 that
        // handleWardrobe and drawItem use.
        GameState.curValue = 3;
        fillPage();
    }

    /**
     * Fills page scrollOffset (two items a page) of the open drawer from the closet: at 10 the
     * types of the drawer's style, at 25 the looks (the hero's outfit with a type put on; no tint
     * is a closet item), at 28 every type. The previews wear the page's items with the hero's look.
     */
    private static void fillPage() {
        // At screen 10 the drawer is the opened row. At screens 25 and 28 it is pageKind, which
        // stays 0 at 28.
        int drawer = GameState.screenId == 10 ? GameState.rowIndex : GameState.pageKind;
        int count = 0;
        int shown = 0;
        for (int i = 0; i < BattleController.closetCount(); i++) {
            int type = GameState.closet[i];
            int style = GameState.typeTable[type][4];
            // At screen 10, style 5 counts as drawer 2. At screen 25, drawer 0 skips every item,
            // so the tint page stays empty. count++ runs only for items that pass the earlier
            // tests, so count numbers the matching items.
            if (GameState.screenId == 10 && (style == 5 ? 2 : style) != drawer || GameState.screenId == 25 && drawer == 0
                    || count++ / 2 != GameState.scrollOffset) {
                continue;
            }
            switch (GameState.screenId) {
                case 10:
                    GameState.rowsBuf[drawer][shown] = (short) type;
                    break;
                case 25:
                    GameState.layerSlots[1][shown] = lookWith(type);
                    break;
                default:
                    GameState.slotIds[shown] = (short) type;
                    break;
            }
            shown++;
        }
        // The page size and the total of matching items are stored. drawerCount reads them back:
        // the total limits paging in handleWardrobe and the page size limits drawing and wearing.
        switch (GameState.screenId) {
            case 10:
                GameState.rowCounts[drawer] = shown;
                GameState.groupCounts[drawer] = count;
                break;
            case 25:
                GameState.layerCounts[drawer] = shown;
                GameState.pageCounts[drawer] = count;
                break;
            default:
                GameState.slotTotal = shown;
                GameState.listCount = count;
                break;
        }
        // updateSlots clears and styles the previews first, and updateCells then puts the hero's
        // tint and outfit over them. Reversing the order would let the clear undo the hero's look.
        updateSlots(drawer);
        updateCells();
    }

    /** The open drawer's items in all (as drawHud counts them), or on its page (as updateSlots). */
    private static int drawerCount(boolean page) {
        switch (GameState.screenId) {
            case 10:
                return page ? GameState.rowCounts[GameState.rowIndex] : GameState.groupCounts[GameState.rowIndex];
            case 25:
                return page ? GameState.layerCounts[GameState.pageKind] : GameState.pageCounts[GameState.pageKind];
        }
        return page ? GameState.slotTotal : GameState.listCount;
    }

    /**
     * The wardrobe's keys, in place of the map's while it is open (GameEngine.updateMap). On the
     * drawers left and right move and fire opens one; on a drawer's pages left and right move
     * between the two previews, up and down turn the pages and fire puts the item on. Back closes
     * a drawer, then the wardrobe (28 has no drawers).
     */
    public static void handleWardrobe() {
        // Keys are read once per call, and only the keys listed below have any effect.
        int key = GameState.getKey();
        boolean drawers = !GameState.subMenuOpen;
        switch (key) {
            case 3:
            case 4:
            case 10:
            case 12:
                // Keys 4 and 12 step forward and keys 3 and 10 step back. On the drawers of 10 the
                // cursor covers drawers 0 to 3; on those of 25 it covers pageKind 0 and 1.
                boolean right = key == 4 || key == 12;
                if (drawers && GameState.screenId == 10) {
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, 3, right, false);
                    GameState.altValue = 3 + GameState.selectedIndex;
                } else if (drawers) {
                    GameState.pageKind = MenuUi.stepIndex(GameState.pageKind, 0, 1, right, false);
                    GameState.altValue = 3 + GameState.pageKind;
                } else {
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, 1, right, false);
                    // Puts the cursor on preview cell 3 or 14, the cells drawWardrobe draws the
                    // two previews in.
                    GameState.curValue = 3 + GameState.selectedIndex * 11;
                }
                break;
            case 1:
            case 2:
            case 8:
            case 14:
                if (!drawers) {
                    // The last page is (total - 1) / 2. For example, 5 items give pages 0 to 2,
                    // and 0 items give -1 / 2 = 0 under Java's truncating division. Turning a page
                    // puts the cursor back on the first preview.
                    GameState.scrollOffset = MenuUi.stepIndex(GameState.scrollOffset, 0, (drawerCount(false) - 1) / 2, key == 2 || key == 14, false);
                    GameState.selectedIndex = 0;
                    GameState.curValue = 3;
                    fillPage();
                }
                break;
            case 5:
            case 11:
                EventPlayer.playEffect(29);
                if (drawers) {
                    openDrawer();
                } else if (GameState.selectedIndex < drawerCount(true)) {
                    wear(GameState.selectedIndex);
                }
                break;
            case 18:
                EventPlayer.playEffect(27);
                // Back closes the wardrobe from the drawers or at 28, and drops the previews.
                // Otherwise it returns to the drawers with the cursor on the drawer just left.
                if (drawers || GameState.screenId == 28) {
                    GameState.wardrobeOpen = false;
                    GameState.subMenuOpen = false;
                    GameState.selectedIndex = 0;
                    clearSlots();
                } else {
                    GameState.subMenuOpen = false;
                    if (GameState.screenId == 10) {
                        GameState.selectedIndex = GameState.rowIndex;
                    }
                    GameState.altValue = 3 + (GameState.screenId == 10 ? GameState.rowIndex : GameState.pageKind);
                }
                break;
        }
    }

    /**
     * The hero's outfit (GameState.heroOutfit) with type on: its clothes, slots 3 to 8 of the look
     * BitReader.copyTraits gives it (where a one-piece goes instead of the top and bottom); the
     * hero keeps its own head and body (slots 0, 9 and 10).
     */
    private static int[] lookWith(int type) {
        // The look is a new array, so heroOutfit itself is unchanged until wear copies the look
        // into it.
        int[] look = new int[GameState.heroOutfit.length];
        System.arraycopy(GameState.heroOutfit, 0, look, 0, look.length);
        BitReader.copyTraits(look, GameState.typeTable[type]);
        look[0] = GameState.heroOutfit[0];
        System.arraycopy(GameState.heroOutfit, 9, look, 9, 2);
        return look;
    }

    /**
     * Puts item (0 or 1) of the page on: the hero's outfit (GameState.heroOutfit) takes its look
     * (lookWith), which gives the hero's stats and is saved; the page is shown again on it.
     */
    private static void wear(int item) {
        int[] look;
        switch (GameState.screenId) {
            case 10:
                look = lookWith(GameState.rowsBuf[GameState.rowIndex][item]);
                break;
            case 25:
                // At 25 the looks were already built by lookWith in fillPage, so they are used as
                // they are.
                look = GameState.layerSlots[1][item];
                break;
            default:
                look = lookWith(GameState.slotIds[item]);
                break;
        }
        // Copies in place into heroOutfit. look has heroOutfit's length because lookWith allocates
        // it that size and layerSlots holds only lookWith results.
        System.arraycopy(look, 0, GameState.heroOutfit, 0, look.length);
        BitReader.computeHeroStats();
        GameStateIO.saveGameState(false);
        // The page is rebuilt so the looks at 25 start from the new outfit and updateCells dresses
        // the previews in it.
        fillPage();
    }

    /**
     * The wardrobe over the interior's map: the drawers (10: layer 3, 25: layer 5), else the
     * page's previews (layer 4), then the cursor.
     */
    public static void drawWardrobe() {
        if (!GameState.subMenuOpen) {
            GameState.drawRange(GameState.graphics, GameState.screenId == 10 ? 3 : 5, 3, GameState.screenId == 10 ? 6 : 4, -1, true);
        } else {
            // One preview is drawn per item on the page, so a half page draws only cell 3.
            for (int i = 0; i < drawerCount(true); i++) {
                drawItem(i, 3 + i * 11, 0);
            }
        }
        MenuUi.drawSelection();
        MenuUi.drawHud();
    }

    public static int getLevelOffset() {
        // The original field 11 of row 7 of layer 10, plus level - 1. At level 1 the result is
        // that base value itself.
        return MapHelper.getOriginalCell(10, 7, 11) + (GameState.level - 1);
    }

    public static void updateTimers() {
        // Two paths. While stateFlags[1] and resetPending are both clear and menuFlags[1] is set,
        // row 2 of layer 6 rises 16 per call until it passes its original y, then snaps back and
        // clears the flags. The other path jumps row 2 to a slot row.
        if (!GameState.stateFlags[1] && !GameState.resetPending) {
            if (GameState.menuFlags[1]) {
                for (int row = 2; row <= 2; row++) {
                    int value = GameEngine.layers[6][row][3];
                    value -= 16;
                    MapHelper.setCell(6, row, 3, value);
                }
                // When the row goes above its original y, it is reset exactly to that y and
                // levelFlags[1] is cleared, so updateFrame stops drawing the slot buttons.
                if (GameEngine.layers[6][2][3] < MapHelper.getOriginalCell(6, 2, 3)) {
                    for (int row = 2; row <= 2; row++) {
                        MapHelper.setCell(6, row, 3, MapHelper.getOriginalCell(6, row, 3));
                    }
                    GameState.menuFlags[1] = false;
                    GameState.levelFlags[1] = 0;
                }
            }
        } else {
            if (GameState.scrollStep <= 1) {
                // For values of 1 or less the product is divided in integer math. For example, 1
                // becomes 213 / 1000 = 0, and -10 becomes -2130 / 1000 = -2.
                GameState.scrollStep = GameState.scrollStep * 213 / 1000;
            }
            for (int row = 2; row <= 2; row++) {
                MapHelper.setCell(6, row, 3, GameEngine.layers[6][row][3] + GameState.scrollStep);
            }
            int[] levels = {40, 41, 42, 43};
            int index;
            // One of rows 40 to 43 is picked from activeCount, with 0 and 1 both picking row 40.
            // The row 2 y written just above is then replaced by that row's original y.
            if ((index = GameState.activeCount - 1) < 0) {
                index = 0;
            }
            MapHelper.setCell(6, 2, 3, MapHelper.getOriginalCell(6, levels[index], 3));
            GameState.resetPending = false;
            GameState.stateFlags[1] = false;
            // levelFlags[1] = 1 is the condition updateFrame needs before it draws the slot
            // buttons 44 to 47.
            GameState.levelFlags[1] = 1;
            MissionManager.refreshMissionIcons();
        }
        if (GameState.bonusSliding) {
            if (GameState.scrollStep >= 1) {
                // A step of 1 or more is remapped. For example, a step of 16 gives 16 - 3408 /
                // 1000 = 13.
                GameState.scrollStep = 16 - GameState.scrollStep * 213 / 1000;
            }

            for (int col = 45; col <= 55; col++) {
                // Rows 45 to 55 of layer 7 move left together by the step on each call.
                MapHelper.setCell(7, col, 2, GameEngine.layers[7][col][2] - GameState.scrollStep);
            }

            short topY;
            // Once row 55 is left of row 57, all rows move right by the overshoot so that row 55
            // lands exactly on row 57's x. The slide then ends and blockInput is set.
            if ((topY = GameEngine.layers[7][55][2]) < GameEngine.layers[7][57][2]) {
                int shift = GameEngine.layers[7][57][2] - topY;

                for (int col = 45; col <= 55; col++) {
                    MapHelper.setCell(7, col, 2, GameEngine.layers[7][col][2] + shift);
                }
                GameState.bonusSliding = false;
                GameState.blockInput = true;
                MapHelper.setCell(7, 55, 7, 3);
            }
            // Returning here keeps the scroll-back below from running in the same call as the
            // slide.
            return;
        }

        // Handle scrolling back (scrollBack=true)
        if (GameState.scrollBack) {
            // Moves the rows right 16 per call. Once row 55 passes 100 left of row 58, the
            // originals are restored and the input block is cleared.
            for (int col = 45; col <= 55; col++) {
                int value = GameEngine.layers[7][col][2];
                value += 16;
                MapHelper.setCell(7, col, 2, value);
            }

            if (GameEngine.layers[7][55][2] > GameEngine.layers[7][58][2] - 100) {
                for (int col = 45; col <= 55; col++) {
                    MapHelper.setCell(7, col, 2, MapHelper.getOriginalCell(7, col, 2));
                }
                GameState.scrollBack = false;
                GameState.blockInput = false;
            }
            // Field 7 of row 55 is set to 4 on every call while scrolling back, not only when the
            // rows are restored.
            MapHelper.setCell(7, 55, 7, 4);
        }
    }

    /** The three stats as one strength: their sum (the average is taken apart by the callers). */
    public static int combine(int a, int b, int c) {
        // Plain sum; for example, combine(3, 4, 5) gives 12.
        return a + b + c;
    }

    /** Places a view on the screen at (x, y), where updateFrame paints it. */
    public static void configureSprite(SpriteView view, short x, short y) {
        // The view must not be null; unlike setPosition, a null view throws NullPointerException
        // here.
        view.posX = x;
        view.posY = y;
    }

    /** A value of an event table for a level: table 16 is the level's label text. */
    public static int getValue(int table, int level) {
        // Only table 16 is known, and it reads column 2 of timeLimits for the level. Any other
        // table gives -1.
        switch (table) {
            case 16:
                return GameState.timeLimits[level][2];
        }
        return -1;
    }

    /** Reseeds the game's random numbers (GameState.random) from the clock. */
    public static void reset() {
        GameState.random.setSeed(System.currentTimeMillis());
    }

    /** Counts the map frames; resetScene saves the game once 10 000 have passed. */
    public static void tick() {
        GameState.frameCount++;
    }

}
