/**
 * Sets up and tears down the units of a battle or search scene. It reads the type, unit and avatar
 * tables once, builds level-filtered candidate item lists per slot kind, and fills each unit's
 * trait slots, stats, graphic and power. Pooled tile sheets are staged in sprite slots 168 to 187
 * so placeUnit and applyTraits can attach parts to them by slot number. It also keeps the per-side
 * parallel unit arrays (units, modes, links, targets, slots, flags, kinds, handles) aligned on
 * removal and reset, and drives the unit info panel (openInfoPanel then handleAction), the shop
 * screen (enterScreen, handleShopAction, scrollView) and the HUD layer drawn by drawHud. State
 * lives in static GameState fields, so order matters: ensureImages before pools are built,
 * buildCandidateLists before fillTargets, clearLists after.
 */
public final class BitReader {
    static {
        // The unit types, the items units wear and the avatars: the tables the roster reads.
        GameState.objectData = GameState.typeTable = GameState.readTable("type");
        // The unit table is read by column throughout: 0 is the id stored in candidate lists, 4
        // the icon category, 6, 7 and 8 armor, speed and damage, 14 the required level with 99
        // matching any level, and 15 the slot kind; findCandidate and the stat getters index rows
        // by that stored id, so ids are used as row numbers.
        GameState.unitTable = GameState.readTable("unit");
        // Avatar rows give the avatar id in column 0 and, in column 5, the level that a random
        // avatar pick in setupEnemyUnits must not exceed.
        GameState.avatarTable = GameState.readIntTable("avatar");
    }

    /**
     * Loads the two tile images of pool A (image 28) and of pool B (image 70) only for a pool
     * whose count is positive and only for images still null, so a call with everything present
     * does nothing, not even open resource /6. rebuildHandles builds pool sheets from tilesA1 and
     * tilesB1, and openInfoPanel builds its preview from tilesB0.
     */
    public static void ensureImages() {
        if ((GameState.countA > 0 && (GameState.tilesA0 == null || GameState.tilesA1 == null) || GameState.countB > 0 && (GameState.tilesB0 == null || GameState.tilesB1 == null))) {
            GameEngine.loadResource("/6");
            // Each image is filled separately, so a pool that kept one of its two images loads
            // only the other.
            if (GameState.countA > 0) {
                if (GameState.tilesA0 == null) {
                    GameState.tilesA0 = GameState.loadImage(28);
                }
                if (GameState.tilesA1 == null) {
                    GameState.tilesA1 = GameState.loadImage(28);
                }
            }
            if (GameState.countB > 0) {
                if (GameState.tilesB0 == null) {
                    GameState.tilesB0 = GameState.loadImage(70);
                }
                if (GameState.tilesB1 == null) {
                    GameState.tilesB1 = GameState.loadImage(70);
                }
            }
            // endLoading runs only inside the outer test, paired with the loadResource call above
            // it.
            GameState.endLoading();
        }
    }

    /**
     * Random power in a range that widens with the level. At level 4, loop values 2 and 3 give
     * attack 19 + 10 + 10 = 39 and defense 23 + 12 + 12 = 47, so the call is randomRange(39,
     * 48). At level 2 or below it is randomRange(19, 24).
     */
    public static int rollPower() {
        int baseAttack = 19;
        int baseDefense = 23;
        // The loop covers levels 2 through level - 1. At level 10 attack gets seven steps of 10
        // plus 11 for level 9, reaching 100, and defense gets 12 for 2, 3, 4, 6, 8 and 9 and 11
        // for 5 and 7, reaching 117, so the call is randomRange(100, 118).
        for (int levelValue = 2; levelValue <= GameState.level - 1; levelValue++) {
            if (levelValue % 9 == 0) {
                baseAttack += 11;
            } else {
                baseAttack += 10;
            }
            if (levelValue % 2 == 0 || levelValue % 3 == 0) {
                baseDefense += 12;
            } else {
                baseDefense += 11;
            }
        }
        return GameState.randomRange(baseAttack, baseDefense + 1);
    }

    /**
     * Builds the layer 7 info panel for a unit and leaves it waiting for handleAction. A unit gets
     * the stat layout when it is not a stop type, or when it is a stop type with uid 0; any other
     * stop-type unit gets the enemy layout, split again into the companion variant (graphic equal
     * to unitKind while hasUnit is set) and the plain enemy variant. The stop-type layouts put
     * their option (15, 23 or 36) in selectableIds, and currentId is read from it at the end.
     */
    public static void openInfoPanel(PlayerUnit playerUnit) {
        boolean isHeroUnit;
        String nameText;
        // flagSkip stays set while the panel is open; option 36 in handleAction clears it, and
        // closeBattleScreen and leaveScreen clear it too.
        GameState.flagSkip = true;
        // Sprites 13, 10 and 86 are unloaded while the panel is up, and 121 too except on screen
        // 16; options 15 and 23 in handleAction load 86 and 121 again.
        SpriteView.unloadSprite(13, "/6");
        SpriteView.unloadSprite(10, "/6");
        SpriteView.unloadSprite(86, "/6");
        if (GameState.screenId != 16) {
            SpriteView.unloadSprite(121, "/6");
        }
        // Sprite 12 is loaded here and unloaded again when handleAction gets option 2.
        SpriteView.loadSprite(12, "/6");
        MapHelper.copyLayer(9);
        GameState.flagX = true;
        // A non-stop unit keeps isHeroUnit true and falls back to defaultLabel for its name; its
        // values below come from the hero totals and level rather than from the unit.
        isHeroUnit = true;
        if (playerUnit.isStopType()) {
            isHeroUnit = playerUnit.getUid() == 0;
            nameText = GameState.getString(playerUnit.getGraphic());
        } else {
            nameText = GameState.defaultLabel;
        }
        // panelShowsHero outlives this call: handleAction tests it for options 2 and 36, and it
        // picks the view id list at the end of this method.
        GameState.panelShowsHero = isHeroUnit;
        GameState.resetPanels(115);
        // Entries 1 to 6 are common to every layout; options 15, 23 and 36 remove exactly this
        // range, and resetState removes 1 to 37, which covers every entry this method adds.
        TileGameEngine.addRange(7, 1, 6);
        TileGameEngine.setEntryLabel(7, 6, nameText);
        if (isHeroUnit) {
            // Entries 8, 9 and 10 stand for the three values in statValues in the same order, and
            // only the entry of the largest value is added.
            int[] statEntries = {8, 9, 10};
            int moveTarget = playerUnit.getMoveTarget();
            int[] statValues;
            int shownLevel;
            int levelTextId;
            // A stop-type unit shows its own param8, param2 and param4 with param5 as level and
            // text 97; otherwise the hero totals statA, statB and statC from computeHeroStats are
            // shown with the current level and the text id from getLevelOffset.
            if (playerUnit.isStopType()) {
                statValues = new int[]{playerUnit.getParam8(), playerUnit.getParam2(), playerUnit.getParam4()};
                shownLevel = playerUnit.getParam5();
                levelTextId = 97;
            } else {
                statValues = new int[]{GameState.statA, GameState.statB, GameState.statC};
                shownLevel = GameState.level;
                levelTextId = RandomSource.getLevelOffset();
            }
            // The strict comparison keeps the first of equal values: for values 5, 9 and 9
            // bestIndex ends at 1, so entry 9 is added.
            int bestIndex = 0;
            for (int i = 1; i < statEntries.length; i++) {
                if (statValues[bestIndex] < statValues[i]) {
                    bestIndex = i;
                }
            }
            int bestStatEntry = statEntries[bestIndex];
            // A stop-type unit shows its moveTarget in the number entry while the chosen stat
            // entry still marks which stat is highest; a non-stop unit shows the stat value
            // itself.
            int shownValue = playerUnit.isStopType() ? moveTarget : statValues[bestIndex];
            GameState.addEntry(7, bestStatEntry);
            TileGameEngine.addRange(7, 11, 13);
            // Only the stop-type layout offers option 15, with entries 15 and 16 added for it.
            if (playerUnit.isStopType()) {
                GameState.selectionIndex = 0;
                GameState.selectableIds = new int[]{15};
                TileGameEngine.addRange(7, 15, 16);
            }
            // Appending to an empty string turns the number into its decimal text for the entry
            // label.
            TileGameEngine.setEntryLabel(7, 11, new StringBuffer().append("").append(shownValue).toString());
            TileGameEngine.setEntryLabel(7, 13, new StringBuffer().append("").append(shownLevel).toString());
            // The stop-type branch uses text 97, so only a negative id from getLevelOffset leaves
            // entry 5 with the text it already has.
            if (levelTextId > -1) {
                TileGameEngine.setEntryLabel(7, 5, GameState.getString(levelTextId));
            }
        } else {
            // param5 is the level that setupEnemyUnits or the setup from typeTable stored for this
            // unit.
            int enemyLevel = playerUnit.getParam5();
            // ensureImages loads tilesB0 when countB is positive, since the preview sheet below is
            // built from it.
            ensureImages();
            // poolB[0] holds a fresh tile only while the preview is drawn and is nulled right
            // after. dropTileImages then drops the tile images that ensureImages loaded.
            GameState.poolB[0] = new TileMap();
            // The preview sheet is put in sprite slot 0 so that applyTraits, which addresses
            // sheets by slot, can set its frames.
            GameState.poolB[0].setImage(GameState.tilesB0, 0);
            GameState.sprites[0] = GameState.poolB[0];
            // The companion is recognised by its graphic matching unitKind while hasUnit is set;
            // her traits come from the kept outfit unitParams rather than the unit's slots, the
            // same array setupEnemyUnits copies into her when placing her.
            if (GameState.unitKind == playerUnit.getGraphic() && GameState.hasUnit) {
                applyTraits(0, GameState.unitParams);
            } else {
                applyTraits(0, playerUnit.slots);
            }
            GameState.poolB[0] = null;
            dropTileImages();
            // The same companion test chooses between two layouts: entries 31 to 37 with level,
            // score and option 36, or entries 19 to 30 with option 23.
            if (GameState.unitKind == playerUnit.getGraphic() && GameState.hasUnit) {
                GameState.selectionIndex = 0;
                GameState.selectableIds = new int[]{36};
                TileGameEngine.addRange(7, 31, 37);
                TileGameEngine.setEntryLabel(7, 33, new StringBuffer().append("").append(enemyLevel).toString());
                TileGameEngine.setEntryLabel(7, 34, new StringBuffer().append("").append(GameState.score).toString());
                // setRateFrame gets the score as well as the base entry 31, so the score shows
                // both as text in entry 34 and through this frame.
                Inventory.setRateFrame(7, 31, GameState.score);
            } else {
                GameState.selectionIndex = 0;
                GameState.selectableIds = new int[]{23};
                TileGameEngine.addRange(7, 19, 21);
                TileGameEngine.addRange(7, 23, 24);
                TileGameEngine.addRange(7, 26, 30);
                TileGameEngine.setEntryLabel(7, 20, new StringBuffer().append("").append(playerUnit.getParam5()).toString());
                // getLevelGroup gives how many of the five tier entries 26 to 30 are enabled: a
                // result of 2 enables 26 and 27 and disables 28, 29 and 30, and a result of 5 or
                // more enables all five.
                int availableTiers = Inventory.getLevelGroup(enemyLevel);
                for (int tierSlot = 26; tierSlot <= 30; tierSlot++) {
                    TileGameEngine.setEntryEnabled(7, tierSlot, tierSlot - 26 < availableTiers);
                }
                // In this layout entry 5 shows the text named by the unit's map code.
                TileGameEngine.setEntryLabel(7, 5, GameState.getString(playerUnit.getMapCode()));
            }
        }
        // The layer is refreshed once the entries are set; the block below refreshes it a second
        // time after changing entries 2 and 25.
        GameState.refreshLayer(0);
        // With the stat layout while the HUD is enabled, entry 2 is swapped for entry 25 and
        // disabled, and layer 8 elements 11 to 12 and 121 are shifted with offset 9 and 122 to 123
        // with offset 5. handleAction returns early for options 2 and 36 under the same condition.
        if (GameState.panelShowsHero && GameState.hudEnabled != 0) {
            GameState.removeRange(7, 2, 2);
            TileGameEngine.addRange(7, 25, 25);
            GameState.refreshLayer(0);
            MapHelper.shiftTiles(8, 11, 12, 0, 9);
            MapHelper.shiftTiles(8, 121, 121, 0, 9);
            MapHelper.shiftTiles(8, 122, 123, 0, 5);
            TileGameEngine.setEntryEnabled(7, 2, false);
            GameState.flagX = true;
        }
        // Entry 1 gets its flag on every layout, after all ranges are added.
        TileGameEngine.setEntryFlag(7, 1, true);
        GameState.inDialog = true;
        // pendingUnit lets refreshBattle draw the unit again over the map and is cleared by
        // resetState.
        GameState.pendingUnit = playerUnit;
        // selectionIndex must index into selectableIds; each branch above that sets selectableIds
        // also resets selectionIndex to 0.
        GameState.currentId = GameState.selectableIds[GameState.selectionIndex];
        // Sprite 12, loaded at the start of this method, is shown only when panelShowsHero is set.
        if (GameState.panelShowsHero) {
            GameState.viewIds = new int[]{7, 12, 16, 70, 81};
            SpriteView.loadSprites("/6", GameState.viewIds);
        } else {
            GameState.viewIds = new int[]{7, 16, 70, 81};
            SpriteView.loadSprites("/6", GameState.viewIds);
        }
    }

    /**
     * Action ids 15, 23 and 36 are the options openInfoPanel puts in selectableIds, and 2 closes the
     * panel.
     */
    public static void handleAction(int actionId) {
        // Options 15 and 23 both need at least 3 energy and open the pause menu instead; option 36
        // returns to screen 6 after restoring the session; any other id does nothing.
        switch (actionId) {
            case 2:
                SpriteView.unloadSprite(12, "/6");
                // These are the three ids openInfoPanel passed to unloadSprite one at a time, now
                // given together as viewIds.
                GameState.viewIds = new int[]{13, 10, 86};
                SpriteView.unloadSprites("/6", GameState.viewIds);
                // With the stat layout and the HUD enabled, closing stops here: no sound plays and
                // resetState is not called, so the panel entries and pendingUnit stay.
                if (GameState.panelShowsHero && GameState.hudEnabled != 0) {
                    return;
                }
                // Sound 27 plays only when neither key flag is set.
                if (!GameState.keyFlagA && !GameState.keyFlagB) {
                    EventPlayer.playSound(27);
                }
                // With siege enabled the panel state is kept after the sound, since resetState is
                // skipped.
                if (GameState.siegeEnabled) {
                    return;
                }
                // resetState removes entries 1 to 37, clears pendingUnit and inDialog and empties
                // sprite slots 168 to 187.
                resetState();
                return;
            case 15:
                // Below 3 energy the option does not run and the panel stays open behind the pause
                // menu.
                if (GameState.energy < 3) {
                    GameMenu.showPauseMenu();
                    return;
                }
                GameState.flagSkip = true;
                SpriteView.loadSprite(86, "/6");
                SpriteView.loadSprite(121, "/6");
                // Mode 0 starts before the panel entries are removed and hudEnabled is set to 0
                // after; option 23 removes the entries first and leaves hudEnabled as it is.
                GameStateIO.beginMode(0);
                GameState.removeRange(7, 1, 6);
                GameState.hudEnabled = 0;
                return;
            case 23:
                if (GameState.energy < 3) {
                    GameMenu.showPauseMenu();
                    return;
                }
                GameState.flagSkip = true;
                SpriteView.loadSprite(86, "/6");
                SpriteView.loadSprite(121, "/6");
                GameState.removeRange(7, 1, 6);
                GameStateIO.beginMode(3);
                return;
            case 36:
                // Music 4 plays even when the panel is kept by the test below.
                GameState.playMusic(4);
                if (GameState.panelShowsHero && GameState.hudEnabled != 0) {
                    return;
                }
                GameState.removeRange(7, 1, 6);
                // The session is restored before flagSkip is cleared and screen 6 is entered.
                Inventory.restoreSession();
                GameState.flagSkip = false;
                GameLoop.changeScreen(6);
                return;
            default:
                return;
        }
    }

    /**
     * Reads column 0 of typeTable row kind, giving -1 when kind is outside the table or the row is
     * null or empty.
     */
    public static int getFirstField(int kind, int field) {
        short[] levelData;
        short id = -1;
        if (kind > -1 && kind < GameState.typeTable.length && (levelData = GameState.typeTable[kind]) != null && 0 < levelData.length) {
            id = levelData[0];
        }
        return id;
    }

    /**
     * Tears down the info panel and the staged unit sheets: entries 1 to 37 cover every range
     * openInfoPanel adds, and sprite slots 168 to 187 are the ones setupEnemyUnits and
     * setupCampaignUnits fill. The view list loaded at the end is not one of openInfoPanel's
     * lists.
     */
    public static void resetState() {
        GameState.removeRange(7, 1, 37);
        GameState.pendingUnit = null;
        GameState.inDialog = false;
        GameState.flagX = false;
        GameState.cellUnit = null;
        for (int slotIndex = 168; slotIndex <= 187; slotIndex++) {
            if (GameState.sprites[slotIndex] != null) {
                GameState.sprites[slotIndex] = null;
            }
        }
        GameState.viewIds = new int[]{0, 7, 12, 16, 81};
        SpriteView.loadSprites("/6", GameState.viewIds);
    }

    /**
     * True when a unit of the current side has the same id as playerUnit and a mode from 1 to 4;
     * the side's units are walked from index unitCount - 1 down to 0.
     */
    public static boolean containsUnit(PlayerUnit playerUnit) {
        for (int unitIndex = GameState.unitCount[GameState.side] - 1; unitIndex >= 0; unitIndex--) {
            PlayerUnit[] values = GameState.units;
            int valueIndex = values.length - 1;
            boolean isEmpty = true;
            // The inner loop scans the whole units array from its end for a non-null entry; when
            // every entry is null the method returns false at once, before any id is compared.
            while (true) {
                if (valueIndex < 0) {
                    break;
                } else if (values[valueIndex] != null) {
                    isEmpty = false;
                    break;
                } else {
                    valueIndex--;
                }
            }
            if (isEmpty) {
                return false;
            }
            // Indices below unitCount must hold non-null units here, since the id is read without
            // a check.
            if (playerUnit.id == GameState.units[unitIndex].id) {
                int unitMode = GameState.unitModes[GameState.side][unitIndex];
                if (unitMode == 1 || unitMode == 2 || unitMode == 3 || unitMode == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the element by the unit's distance from element 59. A unit at x 100 with cameraX 20
     * and element 59 at 50 shifts cell 2 by 100 - 20 - 50 + 8 = 38.
     */
    public static void adjustCamera(int element) {
        int currentX = GameState.player.getX();
        int currentY = GameState.player.getY();
        int centerOffsetX = currentX - GameEngine.cameraX - GameEngine.layers[7][59][2] + 8;
        // The vertical offset subtracts 37 where the horizontal one adds 8: a unit at y 200 with
        // cameraY 40 and element 59 at y 60 shifts cell 3 by 200 - 40 - 60 - 37 = 63.
        int centerOffsetY = currentY - GameEngine.cameraY - GameEngine.layers[7][59][3] - 37;
        // Cells 2 and 3 hold the element's x and y, as read from layers[7][59] above; both move by
        // the offsets from their current values, so two calls move the element twice.
        MapHelper.setCell(7, element, 2, GameEngine.layers[7][element][2] + centerOffsetX);
        MapHelper.setCell(7, element, 3, GameEngine.layers[7][element][3] + centerOffsetY);
    }

    /**
     * Column 3 of kindTable is used by handleShopAction as the text id of the item's name; -1 when
     * index is outside the table.
     */
    public static int getLevelTier(int index) {
        short tier = -1;
        if (index >= 0 && index < GameState.kindTable.length) {
            tier = GameState.kindTable[index][3];
        }
        return tier;
    }

    public static void scrollView(int dy) {
        // Does nothing while runFlag is false, which is how an open purchase confirmation stops
        // scrolling.
        if (!GameState.runFlag) {
            return;
        }
        // The position is clamped to -82 through 0: at -70 a dy of -20 would give -90 and is held
        // at -82, and at -5 a dy of 10 gives 0.
        if (GameState.yScrollPos + dy > 0) {
            GameState.yScrollPos = 0;
        } else if (GameState.yScrollPos + dy < -82) {
            GameState.yScrollPos = -82;
        } else {
            GameState.yScrollPos += dy;
        }
        // Rows from rowStart + 1 to rowEnd get the scroll offset, so the entry at rowStart stays
        // put; scrollView(0) re-applies the current position.
        TileGameEngine.applyRangeWithArgs(GameState.viewId, GameState.rowStart + 1, GameState.rowEnd, 0, GameState.yScrollPos);
    }

    /**
     * True when any unit of the current side is in mode 2, 3 or 4.
     */
    public static boolean hasRangedUnit() {
        for (int unitIndex = GameState.unitCount[GameState.side] - 1; unitIndex >= 0; unitIndex--) {
            int unitMode = GameState.unitModes[GameState.side][unitIndex];
            if (unitMode == 3 || unitMode == 4 || unitMode == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks items for one generated unit into its trait slots from the candidate lists, so
     * buildCandidateLists must have run first. The level is rounded down to a multiple of 5: level
     * 13 gives base 10, and findCandidate then accepts items of level 7 to 10, or 0 to 10 for kind
     * 8.
     */
    public static void fillTargets(int[] slots, int level) {
        int base = (level / 5) * 5;
        slots[0] = findCandidate(0, base, base);
        slots[3] = findCandidate(3, base, base);
        slots[4] = findCandidate(4, base, base);
        slots[5] = findCandidate(5, base, base);
        // The two-handed item (slot 5) and the pair of hand items (slots 3 and 4) exclude each
        // other: with both hands found a coin flip keeps either the pair or the two-handed item,
        // and with a hand missing the two-handed item wins.
        if (slots[5] >= 0) {
            if (slots[3] < 0 || slots[4] < 0) {
                slots[3] = -1;
                slots[4] = -1;
            } else if (GameState.randomRange(0, 100) < 50) {
                slots[3] = -1;
                slots[4] = -1;
            } else {
                slots[5] = -1;
            }
        } else {
            // Without a two-handed item slot 5 is set to -1, the value findCandidate already gave;
            // the hands keep whatever was found, either of them possibly -1.
            slots[5] = -1;
        }
        slots[8] = findCandidate(8, base, base);
        slots[9] = findCandidate(9, base, base);
        // Slot 10 is not an item id but a number from 0 upward that placeUnit passes to attachHead
        // with the head.
        slots[10] = GameState.randomRange(0, 5);
        // Each list whose first entry may have been taken is rotated so the next unit generated
        // from the same lists meets a different first candidate; lists 3 and 4 are rotated when
        // slot 4 holds an item, and list 5 otherwise.
        refillTargets(0);
        if (slots[4] >= 0) {
            refillTargets(3);
            refillTargets(4);
        } else {
            refillTargets(5);
        }
        refillTargets(8);
        refillTargets(9);
    }

    private static void refillTargets(int kind) {
        GameState.moveFirstToBack(GameState.lists[kind], GameState.listCounts[kind]);
    }

    /**
     * Takes out every unit of the current side whose mode is 1, 3 or 4, after applyEvent is called
     * for it. Each parallel array, handles included, is shifted left at the same index so entry i
     * of every array keeps describing the same unit. Walking from the top index down means a shift
     * only moves entries already checked.
     */
    public static void removeDeadUnits() {
        for (int unitIndex = GameState.unitCount[GameState.side] - 1; unitIndex >= 0; unitIndex--) {
            if (GameState.unitModes[GameState.side][unitIndex] == 3 || GameState.unitModes[GameState.side][unitIndex] == 4 || GameState.unitModes[GameState.side][unitIndex] == 1) {
                GameStateIO.applyEvent(GameState.units[unitIndex]);
                shiftLeft(GameState.units, unitIndex);
                GameState.shiftIntArray(GameState.unitModes[GameState.side], unitIndex);
                GameState.shiftIntArray(GameState.unitLinks[GameState.side], unitIndex);
                GameState.shiftIntArray(GameState.unitTargets[GameState.side], unitIndex);
                GameState.shiftIntArray(GameState.unitSlots[GameState.side], unitIndex);
                GameState.shiftHandles(GameState.handles, unitIndex);
                GameState.shiftIntArray(GameState.unitFlags[GameState.side], unitIndex);
                GameState.shiftIntArray(GameState.unitKinds[GameState.side], unitIndex);
                // The count drops by one per removed unit, and the player's move is cancelled and
                // animation 3 set on each removal, not once per call.
                GameState.unitCount[GameState.side]--;
                if (GameState.player != null) {
                    GameState.player.cancelMove();
                    GameState.player.sprite.setAnimation(3, -1);
                }
            }
        }
    }

    public static void updateAnimations() {
        for (int queueIndex = 11; queueIndex >= 0; queueIndex--) {
            if (GameState.queueIds[GameState.side][queueIndex] > 0 && PlayerUnit.findByUid(GameState.queueIds[GameState.side][queueIndex]) != null) {
                PlayerUnit unitA = PlayerUnit.findByUid(0);
                PlayerUnit unitB = PlayerUnit.findByUid(0);
                if (unitA != null) {
                    unitA.setEnabled(true);
                }
                if (unitB != null) {
                    unitB.setEnabled(true);
                }
            }
        }
    }

    /**
     * Prepares up to five sheets per pool for the setup methods: counts above 5 are cut to 5, a
     * pool array is grown but not shrunk, existing sheets are kept, and each empty entry gets a
     * new sheet on image tilesA1 or tilesB1, registered with BattleController. A pool with count 0
     * is dropped.
     */
    public static void rebuildHandles() {
        ensureImages();
        if (GameState.countA > 5) {
            GameState.countA = 5;
        }
        if (GameState.countB > 5) {
            GameState.countB = 5;
        }
        if (GameState.countA > 0) {
            if (GameState.poolA == null) {
                GameState.poolA = new TileMap[GameState.countA];
            } else if (GameState.countA > GameState.poolA.length) {
                // Growing keeps the old sheets in their places: a pool of 3 with countA 5 becomes
                // 5 entries, and new sheets are made only for entries 3 and 4.
                TileMap[] grown = new TileMap[GameState.countA];
                for (int i = 0; i < GameState.poolA.length; i++) {
                    grown[i] = GameState.poolA[i];
                }
                GameState.poolA = grown;
            }
            for (int j = 0; j < GameState.countA; j++) {
                if (GameState.poolA[j] == null) {
                    GameState.poolA[j] = new TileMap();
                    GameState.poolA[j].setImage(GameState.tilesA1, 0);
                    BattleController.register(GameState.poolA[j]);
                }
            }
        } else {
            GameState.poolA = null;
        }
        if (GameState.countB > 0) {
            if (GameState.poolB == null) {
                GameState.poolB = new TileMap[GameState.countB];
            } else if (GameState.countB > GameState.poolB.length) {
                TileMap[] grown = new TileMap[GameState.countB];
                for (int i = 0; i < GameState.poolB.length; i++) {
                    grown[i] = GameState.poolB[i];
                }
                GameState.poolB = grown;
            }
            for (int j = 0; j < GameState.countB; j++) {
                if (GameState.poolB[j] == null) {
                    GameState.poolB[j] = new TileMap();
                    GameState.poolB[j].setImage(GameState.tilesB1, 0);
                    BattleController.register(GameState.poolB[j]);
                }
            }
        } else {
            GameState.poolB = null;
        }
        // Sprite slots 168 to 187 are emptied so the setup methods find free staging slots from
        // the start.
        for (int slotIndex = 168; slotIndex <= 187; slotIndex++) {
            GameState.sprites[slotIndex] = null;
        }
    }

    /**
     * Each of the four sides gets fresh 12-entry arrays filled with -1, the empty marker, since
     * new int arrays start at 0; units and handles are single arrays for all sides and are
     * replaced with 12 empty entries.
     */
    public static void initArrays() {
        for (int sideIndex = 3; sideIndex >= 0; sideIndex--) {
            GameState.unitTargets[sideIndex] = new int[12];
            GameState.unitLinks[sideIndex] = new int[12];
            GameState.unitModes[sideIndex] = new int[12];
            GameState.unitSlots[sideIndex] = new int[12];
            GameState.unitKinds[sideIndex] = new int[12];
            GameState.unitFlags[sideIndex] = new int[12];
            clearArray(GameState.unitTargets[sideIndex]);
            clearArray(GameState.unitLinks[sideIndex]);
            clearArray(GameState.unitModes[sideIndex]);
            clearArray(GameState.unitSlots[sideIndex]);
            clearArray(GameState.unitKinds[sideIndex]);
            clearArray(GameState.unitFlags[sideIndex]);
        }
        GameState.units = new PlayerUnit[12];
        GameState.handles = new TileMap[12];
    }

    /**
     * Takes the selected item out of the candidate lists so no generated unit is given it: with
     * selectedUnit 0 or more only list 5 is searched, otherwise lists 3 and 4 are searched for the
     * same value. Removal takes the first match, shifts later entries left and lowers the count,
     * keeping the rest in order; the array length is unchanged.
     */
    public static void removeFromList() {
        if (GameState.selectedUnit >= 0) {
            for (int i = 0; i < GameState.listCounts[5]; i++) {
                if (GameState.lists[5][i] == GameState.selectedUnit) {
                    for (int j = i; j < GameState.listCounts[5] - 1; j++) {
                        GameState.lists[5][j] = GameState.lists[5][j + 1];
                    }
                    GameState.listCounts[5]--;
                    return;
                }
            }
            return;
        }
        int index = 0;
        while (true) {
            if (index < GameState.listCounts[3]) {
                if (GameState.lists[3][index] == GameState.selectedUnit) {
                    for (int j = index; j < GameState.listCounts[3] - 1; j++) {
                        GameState.lists[3][j] = GameState.lists[3][j + 1];
                    }
                    GameState.listCounts[3]--;
                    break;
                }
                index++;
            } else {
                break;
            }
        }
        for (int i = 0; i < GameState.listCounts[4]; i++) {
            if (GameState.lists[4][i] == GameState.selectedUnit) {
                for (int j = i; j < GameState.listCounts[4] - 1; j++) {
                    GameState.lists[4][j] = GameState.lists[4][j + 1];
                }
                GameState.listCounts[4]--;
                return;
            }
        }
    }

    /**
     * Column 6 of the unit's row, with 0 for an empty slot (negative id) or a negative table
     * value.
     */
    private static int getArmor(int unitKind) {
        if (unitKind < 0) {
            return 0;
        }
        if (GameState.unitTable[unitKind][6] < 0) {
            return 0;
        }
        return GameState.unitTable[unitKind][6];
    }

    /**
     * Rebuilds the 11 candidate lists, one per slot kind, from every unitTable row whose column 15
     * names the kind. Kind 10 is skipped and keeps a null list and count 0. Each list is trimmed
     * to its size, or null when empty, and then shuffled, so list order differs per call.
     */
    public static void buildCandidateLists(int minLevel, int maxLevel) {
        GameState.lists = new int[11][];
        GameState.listCounts = new int[11];
        for (int kindIndex = 0; kindIndex < 11; kindIndex++) {
            if (kindIndex != 10) {
                int candidateCount = 0;
                int[] candidateIds = new int[50];
                for (int unitIndex = 0; unitIndex < GameState.unitTable.length; unitIndex++) {
                    if (GameState.unitTable[unitIndex][15] == kindIndex) {
                        // Any row with a nonnegative level in column 14 is eligible, 99 included;
                        // a negative level passes only when it lies within minLevel to maxLevel.
                        // The level fit for each unit is then decided by findCandidate.
                        boolean eligible = false;
                        if (GameState.unitTable[unitIndex][14] >= 0) {
                            eligible = true;
                        }
                        if (GameState.unitTable[unitIndex][14] == 99 || GameState.unitTable[unitIndex][14] >= minLevel && GameState.unitTable[unitIndex][14] <= maxLevel) {
                            eligible = true;
                        }
                        if (eligible) {
                            // The buffer is copied into a larger one before it is written past its
                            // first 50 ids, and the old ids keep their places.
                            if (candidateCount >= 50) {
                                int[] oldIds = candidateIds;
                                candidateIds = new int[(oldIds.length + 50)];
                                for (int i = 0; i < oldIds.length; i++) {
                                    candidateIds[i] = oldIds[i];
                                }
                            }
                            candidateIds[candidateCount] = GameState.unitTable[unitIndex][0];
                            candidateCount++;
                        }
                    }
                }
                int[] trimmed;
                if (candidateCount <= 0) {
                    trimmed = null;
                } else {
                    trimmed = new int[candidateCount];
                    System.arraycopy(candidateIds, 0, trimmed, 0, candidateCount);
                }
                GameState.lists[kindIndex] = trimmed;
                RandomSource.shuffle(GameState.lists[kindIndex]);
                GameState.listCounts[kindIndex] = candidateCount;
            }
        }
    }

    /**
     * Sums damage, speed and armor over the item slots 0 to 9 and writes them as param4, param1
     * and param2. Slot 10 is left out because it holds a head number, not an item id.
     */
    public static void computeStats(PlayerUnit playerUnit) {
        int totalDamage = 0;
        int totalSpeed = 0;
        int totalArmor = 0;
        boolean hasRangedArm = playerUnit.slots[5] >= 0;
        for (int slotIndex = 0; slotIndex <= 8; slotIndex++) {
            // When a two-handed item is present the hand slots 3 and 4 are skipped, otherwise slot
            // 5 is, so only one of the two weapon setups counts. Slots 1, 2, 6 and 7 are summed
            // too and add 0 while empty.
            if (!(hasRangedArm ? slotIndex == 4 || slotIndex == 3 : slotIndex == 5)) {
                totalDamage += getDamage(playerUnit.slots[slotIndex]);
                totalSpeed += getSpeed(playerUnit.slots[slotIndex]);
                totalArmor += getArmor(playerUnit.slots[slotIndex]);
            }
        }
        playerUnit.setParam4(totalDamage + getDamage(playerUnit.slots[9]));
        playerUnit.setParam1(totalSpeed + getSpeed(playerUnit.slots[9]));
        playerUnit.setParam2(totalArmor + getArmor(playerUnit.slots[9]));
    }

    /**
     * The hero's outfit (GameState.heroOutfit, trait slots as a unit's) gives the hero's three stats, the
     * ones setupEnemyUnits hands to a unit of the hero's type: statA is computeStats' param1,
     * statB its param2 and statC its param4. Called wherever the outfit is set or changes.
     */
    public static void computeHeroStats() {
        // hero.slots is the outfit array itself, not a copy; computeStats only reads it.
        PlayerUnit hero = new PlayerUnit();
        hero.params = new int[9];
        hero.slots = GameState.heroOutfit;
        computeStats(hero);
        GameState.statA = hero.getParam1();
        GameState.statB = hero.getParam2();
        GameState.statC = hero.getParam4();
    }

    /** A new game's hero wears the outfit of the hero's type (typeTable row 8). */
    public static void dressHero() {
        // The outfit starts as 11 entries of -1. copyTraits fills it only when row 8's column 1 is
        // 0; otherwise the hero has no items and computeHeroStats yields 0 for all three stats.
        resetArray(GameState.heroOutfit = new int[11]);
        copyTraits(GameState.heroOutfit, GameState.typeTable[8]);
        computeHeroStats();
    }

    public static void clearLists() {
        // The candidate lists exist only during a setup call; findCandidate and removeFromList
        // must not run after this.
        GameState.lists = null;
        GameState.listCounts = null;
    }

    /**
     * Sets every used target entry of the current side to -1 along with targetIndex; entries at or
     * above unitCount are left as they are.
     */
    public static void clearTargets() {
        for (int unitIndex = GameState.unitCount[GameState.side] - 1; unitIndex >= 0; unitIndex--) {
            GameState.unitTargets[GameState.side][unitIndex] = -1;
        }
        GameState.targetIndex = -1;
    }

    /**
     * Plays the music tied to the screen being left (0, 1, 10 or 13 for screens 14 to 17, none for
     * others) and then moves to screen 0; flagX is cleared after the change.
     */
    public static void closeBattleScreen() {
        GameState.clearInput();
        GameState.flagSkip = false;
        switch (GameState.screenId) {
            case 14:
                GameState.playMusic(0);
                break;
            case 15:
                GameState.playMusic(1);
                break;
            case 16:
                GameState.playMusic(10);
                break;
            case 17:
                GameState.playMusic(13);
                break;
            default:
                break;
        }
        GameLoop.changeScreen(0);
        GameState.flagX = false;
    }

    /**
     * Configures, in campaign mode, the hero-type units of the scene from their typeTable rows;
     * other units are collected but not changed. Placeholders of kind 99 become the hero type
     * first.
     */
    public static void setupCampaignUnits(boolean unused) {
        if (GameState.countA + GameState.countB <= 0) {
            return;
        }
        boolean hasBoss = GameState.bossTypeId >= 0;
        boolean hasSpecial = GameState.specialTypeId >= 0 && !hasBoss;
        boolean hasSpecialGraphic = GameState.specialGraphic >= 0 && !hasBoss;
        int minLevel;
        // minLevel is 1 at level 1 or below, 50 above level 51, and the level itself otherwise;
        // maxLevel is level + 1 within 1 to 50, then capped at 30. At level 12 they are 12 and 13,
        // and both round down to band 10 for buildCandidateLists.
        if (GameState.level - 1 <= 0) {
            minLevel = 1;
        } else if (GameState.level - 1 > 50) {
            minLevel = 50;
        } else {
            minLevel = GameState.level;
        }
        int maxLevel;
        if (GameState.level + 1 <= 0) {
            maxLevel = 1;
        } else if (GameState.level + 1 > 50) {
            maxLevel = 50;
        } else {
            maxLevel = GameState.level + 1;
        }
        if (maxLevel > 30) {
            maxLevel = 30;
        }
        // found holds up to countA + countB units; only stop-type units are gathered.
        PlayerUnit[] found = new PlayerUnit[GameState.countA + GameState.countB];
        int foundCount = 0;
        PlayerUnit.resetIterator();
        while (!PlayerUnit.isIteratorDone()) {
            PlayerUnit unit;
            if ((unit = PlayerUnit.nextMatching(-1)) != null && unit.isStopType()) {
                found[foundCount++] = unit;
                // Placeholder units of kind 99 take the hero type id from typeTable row 8.
                if (unit.kind == 99) {
                    unit.kind = GameState.typeTable[8][0];
                }
            }
        }
        buildIdRange(true);
        buildCandidateLists(minLevel / 5 * 5, maxLevel / 5 * 5);
        removeFromList();
        for (int foundIndex = 0; foundIndex < foundCount; foundIndex++) {
            PlayerUnit unit;
            if ((unit = found[foundIndex]) != null) {
                boolean matches = false;
                // Only hero-type units while campaignFlag is set are configured here.
                if (GameState.campaignFlag != 0 && unit.kind == GameState.typeTable[8][0]) {
                    matches = true;
                }
                if (matches) {
                    int levelIndex = findLevelIndex(unit.kind);
                    int team = getLevelType(unit.kind);
                    unit.setTeam(team);
                    unit.setLevelIndex(levelIndex);
                    // Row levelIndex supplies the items through copyTraits, the graphic from
                    // column 4 and the level from column 2.
                    copyTraits(unit.slots, GameState.typeTable[levelIndex]);
                    if (hasSpecial && hasSpecialGraphic && unit.kind == GameState.specialTypeId) {
                        unit.setGraphic(GameState.specialGraphic);
                    } else {
                        unit.setGraphic(GameState.typeTable[levelIndex][4]);
                    }
                    unit.setParam5(GameState.typeTable[levelIndex][2]);
                    int slot = 168;
                    // Only team 0 units get stats, a sheet and sprite setup; a hero-type unit's
                    // stats are replaced by the hero totals, and a boss's by columns 23, 24 and 25
                    // of its row.
                    if (team == 0) {
                        computeStats(unit);
                        if (GameState.campaignFlag != 0 && unit.kind == GameState.typeTable[8][0]) {
                            unit.setParam2(GameState.statB);
                            unit.setParam1(GameState.statA);
                            unit.setParam4(GameState.statC);
                        } else if (unit.kind == GameState.bossTypeId) {
                            unit.setParam2(GameState.typeTable[levelIndex][23]);
                            unit.setParam1(GameState.typeTable[levelIndex][24]);
                            unit.setParam4(GameState.typeTable[levelIndex][25]);
                        }
                        // Power is combined from param2, param8 and param4 by RandomSource.combine
                        // once the stats are final.
                        unit.setPower(RandomSource.combine(unit.getParam2(), unit.getParam8(), unit.getParam4()));
                        // The first empty sprite slot from 168 to 177 is taken, or 168 when all
                        // are full.
                        for (int slotIndex = 168; slotIndex <= 177; slotIndex++) {
                            if (GameState.sprites[slotIndex] == null) {
                                slot = slotIndex;
                                break;
                            }
                        }
                        // pool entries are taken every second index
                        int poolIndex = 0;
                        while (poolIndex < GameState.poolA.length) {
                            if (GameState.poolA[poolIndex] == null) {
                                poolIndex += 2;
                                continue;
                            }
                            // The sheet moves from the pool into the sprite slot and the pool
                            // entry is nulled, so the next unit takes another sheet.
                            GameState.sprites[slot] = GameState.poolA[poolIndex];
                            GameState.poolA[poolIndex] = null;
                            unit.slot = slot;
                            placeUnit(slot, unit.slots, true);
                            break;
                        }
                        unit.sprite.setFacing(unit.getFacing());
                        unit.sprite.setAnimation(unit.animation, -1);
                    }
                }
            }
        }
        // Slots 168 to 177 only stage sheets for placeUnit, which addresses them by slot number,
        // and are emptied once every unit is set.
        for (int slotIndex = 168; slotIndex <= 177; slotIndex++) {
            GameState.sprites[slotIndex] = null;
        }
        clearLists();
    }

    /**
     * Enables or disables the selectable element of each shop row plus entry 3. Element numbers
     * are rowBase + row * rowStep + column: in mode 0 that is 5 + 0 + 2 = 7 and 5 + 7 + 2 = 14, in
     * mode 1 24, 30, 36 and 42, the same ids as menuItems.
     */
    private static void setRowsEnabled(boolean enabled) {
        for (int row = 0; row < GameState.rowCount; row++) {
            int element = GameState.rowBase + row * GameState.rowStep + GameState.column;
            TileGameEngine.setEntryEnabled(GameState.viewId, element, enabled);
        }
        TileGameEngine.setEntryEnabled(GameState.viewId, 3, enabled);
        // Re-enabling resets the selection to the mode 0 items; callers in mode 1 set their own
        // menuItems afterwards.
        if (enabled) {
            GameState.selectedIndex = 0;
            GameState.menuItems = new int[]{7, 14};
        }
    }

    /**
     * Sets up every stop-type unit of the scene in three passes. The first collects them and
     * renames kind 99 placeholders; the second configures the boss and campaign hero-type units
     * from typeTable; the third makes the rest team 0 units (special or leftover placeholder) or
     * team 1 units (the companion or a random one). Team 0 units use pool A and slots 168 to 177,
     * team 1 units pool B and slots 178 to 187.
     */
    public static void setupEnemyUnits(boolean campaign) {
        if (GameState.countA + GameState.countB <= 0) {
            return;
        }
        boolean hasBoss = GameState.bossTypeId >= 0 && campaign;
        // Only one placeholder can become the boss; bossRemaining counts that single use.
        int bossRemaining = hasBoss ? 1 : 0;
        // A special unit is allowed only in campaign mode without a boss, and at most one
        // placeholder becomes it.
        boolean hasSpecial = GameState.specialTypeId >= 0 && campaign && bossRemaining <= 0;
        boolean hasSpecialGraphic = GameState.specialGraphic >= 0 && campaign && bossRemaining <= 0;
        int specialRemaining = hasSpecial ? 1 : 0;
        int minLevel;
        int maxLevel;
        // In campaign mode the band is min = level (1 at level 1 or below, 30 above level 31) and
        // max = level + 1 from level 5, else level; outside campaign it is min = level - 2 and max
        // = level, each clamped to 1 and 50. At level 10 outside campaign that is 8 to 10, and
        // units draw levels from randomRange(8, 11). maxLevel is capped at 30 in both modes.
        if (campaign) {
            if (GameState.level - 1 <= 0) {
                minLevel = 1;
            } else if (GameState.level - 1 > 30) {
                minLevel = 30;
            } else {
                minLevel = GameState.level;
            }
            if (GameState.level + 1 <= 0) {
                maxLevel = 1;
            } else if (GameState.level + 1 > 30) {
                maxLevel = 30;
            } else if (GameState.level >= 5) {
                maxLevel = GameState.level + 1;
            } else {
                maxLevel = GameState.level;
            }
        } else {
            if (GameState.level - 3 <= 0) {
                minLevel = 1;
            } else if (GameState.level - 3 > 50) {
                minLevel = 50;
            } else {
                minLevel = GameState.level - 2;
            }
            if (GameState.level - 1 <= 0) {
                maxLevel = 1;
            } else if (GameState.level - 1 > 50) {
                maxLevel = 50;
            } else {
                maxLevel = GameState.level;
            }
        }
        if (maxLevel > 30) {
            maxLevel = 30;
        }
        PlayerUnit[] found = new PlayerUnit[GameState.countA + GameState.countB];
        int foundCount = 0;
        PlayerUnit.resetIterator();
        while (!PlayerUnit.isIteratorDone()) {
            PlayerUnit unit;
            if ((unit = PlayerUnit.nextMatching(-1)) != null && unit.isStopType()) {
                found[foundCount++] = unit;
                if (unit.kind == 99) {
                    // Placeholders are renamed by priority: the first to the boss, then in
                    // campaign with campaignFlag every remaining one to the hero type, then a
                    // single one to the special type; any left keep kind 99.
                    if (bossRemaining > 0) {
                        unit.kind = GameState.bossTypeId;
                        bossRemaining--;
                        continue;
                    }
                    if (campaign && GameState.campaignFlag != 0) {
                        unit.kind = GameState.typeTable[8][0];
                        continue;
                    }
                    if (specialRemaining > 0) {
                        unit.kind = GameState.specialTypeId;
                        specialRemaining--;
                    }
                }
            }
        }
        // graphicIds (20 ids) feed team 0 units and heroGraphicIds (10 ids) team 1 units; both are
        // shuffled and used from the end, with graphicsLeft and heroGraphicsLeft counting the ids
        // not yet handed out.
        int[] graphicIds = buildIdRange(true);
        int[] heroGraphicIds = buildIdRange(false);
        RandomSource.shuffle(graphicIds);
        RandomSource.shuffle(heroGraphicIds);
        int graphicsLeft = graphicIds.length;
        int heroGraphicsLeft = heroGraphicIds.length;
        if (GameState.hasUnit) {
            // the hero's own graphic must not be handed to another unit
            int selected = GameState.unitKind;
            int selectedIndex = -1;
            if (heroGraphicIds != null) {
                for (int k = 0; k < heroGraphicIds.length; k++) {
                    if (heroGraphicIds[k] == selected) {
                        selectedIndex = k;
                        break;
                    }
                }
            }
            // The hero's graphic is overwritten by the last live id and the live count shrinks:
            // with 10 ids and the match at index 2, heroGraphicsLeft becomes 9 and index 2 takes
            // the id from index 9.
            if (selectedIndex >= 0) {
                heroGraphicsLeft--;
                heroGraphicIds[selectedIndex] = heroGraphicIds[heroGraphicsLeft];
            }
        }
        // The first team 1 unit placed while hasUnit is set becomes the companion.
        boolean placeHero = GameState.hasUnit;
        buildCandidateLists(minLevel / 5 * 5, maxLevel / 5 * 5);
        removeFromList();
        // Second pass: only the boss and campaign hero-type units, configured from their typeTable
        // rows as in setupCampaignUnits.
        for (int foundIndex = 0; foundIndex < foundCount; foundIndex++) {
            PlayerUnit unit;
            if ((unit = found[foundIndex]) != null) {
                boolean matches = false;
                if (hasBoss && unit.kind == GameState.bossTypeId) {
                    matches = true;
                }
                if (campaign && GameState.campaignFlag != 0 && unit.kind == GameState.typeTable[8][0]) {
                    matches = true;
                }
                if (matches) {
                    int levelIndex = findLevelIndex(unit.kind);
                    int team = getLevelType(unit.kind);
                    unit.setTeam(team);
                    unit.setLevelIndex(levelIndex);
                    copyTraits(unit.slots, GameState.typeTable[levelIndex]);
                    if (hasSpecial && hasSpecialGraphic && unit.kind == GameState.specialTypeId) {
                        unit.setGraphic(GameState.specialGraphic);
                    } else {
                        unit.setGraphic(GameState.typeTable[levelIndex][4]);
                    }
                    unit.setParam5(GameState.typeTable[levelIndex][2]);
                    int slot = 168;
                    if (team == 0) {
                        computeStats(unit);
                        if (campaign && GameState.campaignFlag != 0 && unit.kind == GameState.typeTable[8][0]) {
                            unit.setParam2(GameState.statB);
                            unit.setParam1(GameState.statA);
                            unit.setParam4(GameState.statC);
                        } else if (unit.kind == GameState.bossTypeId) {
                            unit.setParam2(GameState.typeTable[levelIndex][23]);
                            unit.setParam1(GameState.typeTable[levelIndex][24]);
                            unit.setParam4(GameState.typeTable[levelIndex][25]);
                        }
                        unit.setPower(RandomSource.combine(unit.getParam2(), unit.getParam8(), unit.getParam4()));
                        for (int slotIndex = 168; slotIndex <= 177; slotIndex++) {
                            if (GameState.sprites[slotIndex] == null) {
                                slot = slotIndex;
                                break;
                            }
                        }
                        int poolIndex = 0;
                        while (poolIndex < GameState.poolA.length) {
                            if (GameState.poolA[poolIndex] == null) {
                                poolIndex += 2;
                                continue;
                            }
                            GameState.sprites[slot] = GameState.poolA[poolIndex];
                            GameState.poolA[poolIndex] = null;
                            unit.slot = slot;
                            placeUnit(slot, unit.slots, true);
                            break;
                        }
                        unit.sprite.setFacing(unit.getFacing());
                        unit.sprite.setAnimation(unit.animation, -1);
                    }
                }
            }
        }
        // Third pass: every unit the second pass skipped, leftover placeholders included.
        for (int foundIndex = 0; foundIndex < foundCount; foundIndex++) {
            PlayerUnit unit = found[foundIndex];
            boolean matches = false;
            if (hasBoss && unit.kind == GameState.bossTypeId) {
                matches = true;
            }
            if (campaign && GameState.campaignFlag != 0 && unit.kind == GameState.typeTable[8][0]) {
                matches = true;
            }
            if (unit != null && !matches) {
                int team;
                // The special unit and leftover placeholders join team 0 and any other kind team
                // 1; with a boss present each leftover placeholder is removed instead, since the
                // single boss placeholder is already used.
                if (hasSpecial && unit.kind == GameState.specialTypeId) {
                    team = 0;
                } else if (unit.kind == 99) {
                    team = 0;
                    if (hasBoss) {
                        unit.remove();
                        continue;
                    }
                    // Leftover placeholders are enabled only in campaign mode with neither special
                    // nor boss.
                    if (campaign && !hasSpecial && !hasBoss) {
                        unit.setEnabled(true);
                    }
                } else {
                    team = 1;
                }
                unit.setTeam(team);
                // The level is stored as param5, and team 0 items are generated at this same
                // level.
                int unitLevel = GameState.randomRange(minLevel, maxLevel + 1);
                unit.setParam5(unitLevel);
                int slot = 168;
                if (team == 0) {
                    if (hasSpecial && unit.kind == GameState.specialTypeId) {
                        unit.setGraphic(GameState.specialGraphic);
                    } else {
                        // Each ordinary team 0 unit takes the next shuffled enemy graphic from the
                        // end; the special unit uses specialGraphic and takes none.
                        graphicsLeft--;
                        unit.setGraphic(graphicIds[graphicsLeft]);
                    }
                    for (int slotIndex = 168; slotIndex <= 177; slotIndex++) {
                        if (GameState.sprites[slotIndex] == null) {
                            slot = slotIndex;
                            break;
                        }
                    }
                    // This loop steps by 1, taking the first sheet left in pool A.
                    for (int poolIndex = 0; poolIndex < GameState.poolA.length; poolIndex++) {
                        if (GameState.poolA[poolIndex] != null) {
                            GameState.sprites[slot] = GameState.poolA[poolIndex];
                            GameState.poolA[poolIndex] = null;
                            unit.slot = slot;
                            // The special unit wears its typeTable outfit unless its type is 129;
                            // every other team 0 unit gets items generated by fillTargets at its
                            // level.
                            if (hasSpecial && unit.kind == GameState.specialTypeId && GameState.specialTypeId != 129) {
                                int levelIndex = findLevelIndex(unit.kind);
                                copyTraits(unit.slots, GameState.typeTable[levelIndex]);
                            } else {
                                fillTargets(unit.slots, unitLevel);
                            }
                            placeUnit(slot, unit.slots, true);
                            // Stats are still summed into the unit's own params before its power
                            // is set.
                            computeStats(unit);
                            // Power comes from the level-based range of rollPower, not from the
                            // summed stats.
                            unit.setPower(rollPower());
                            break;
                        }
                    }
                } else if (team == 1) {
                    // The companion gets unitKind as graphic, selectedId as param8 and heroBounty
                    // as power, with no generated items.
                    if (placeHero) {
                        unit.setGraphic(GameState.unitKind);
                        unit.setParam8(GameState.selectedId);
                        unit.setPower(GameState.heroBounty);
                    } else {
                        if (campaign && !hasSpecial && !hasBoss) {
                            unit.setEnabled(true);
                        }
                        // Ordinary team 1 units take the next shuffled hero graphic, an avatar,
                        // items at a separately drawn level and a bounty from the level.
                        heroGraphicsLeft--;
                        unit.setGraphic(heroGraphicIds[heroGraphicsLeft]);
                        int avatarIndex;
                        // The pick is redrawn until the avatar row's column 5 is at most the
                        // current level, so at least one row must meet that for the loop to end.
                        while ((avatarIndex = GameState.randomRange(0, GameState.avatarTable.length)) >= 0 && GameState.avatarTable[avatarIndex][5] > GameState.level) {}
                        int avatar = GameState.avatarTable[avatarIndex][0];
                        // With random avatars on, or no avatars unlocked, the pick is replaced by
                        // randomRange(0, 4).
                        if (GameState.randomAvatars || GameState.avatarsUnlocked == 0) {
                            avatar = GameState.randomRange(0, 4);
                        }
                        unit.setParam8(avatar);
                        // traitLevel is drawn again from the band and can differ from the level
                        // stored as param5.
                        int traitLevel = GameState.randomRange(minLevel, maxLevel + 1);
                        fillTargets(unit.slots, traitLevel);
                        computeStats(unit);
                        // These are the same per-level increments as rollPower. Level 4 gives
                        // randomRange(39, 47), with the upper bound not raised by 1 as
                        // rollPower does.
                        int minBounty = 19;
                        int maxBounty = 23;
                        for (int levelValue = 2; levelValue <= GameState.level - 1; levelValue++) {
                            if (levelValue % 9 == 0) {
                                minBounty += 11;
                            } else {
                                minBounty += 10;
                            }
                            if (levelValue % 2 != 0 && levelValue % 3 != 0) {
                                maxBounty += 11;
                            } else {
                                maxBounty += 12;
                            }
                        }
                        unit.setPower(GameState.randomRange(minBounty, maxBounty));
                    }
                    // Team 1 units take the first free slot from 178 to 187, or 168 when all are
                    // full.
                    for (int slotIndex = 178; slotIndex <= 187; slotIndex++) {
                        if (GameState.sprites[slotIndex] == null) {
                            slot = slotIndex;
                            break;
                        }
                    }
                    for (int poolIndex = 0; poolIndex < GameState.poolB.length; poolIndex += 2) {
                        if (GameState.poolB[poolIndex] != null) {
                            GameState.sprites[slot] = GameState.poolB[poolIndex];
                            GameState.poolB[poolIndex] = null;
                            unit.slot = slot;
                            if (placeHero) {
                                GameState.heroUnit = unit;
                                // The companion's traits take her kept outfit (unitParams) before
                                // display, so stat code later sees the same layout that is drawn.
                                System.arraycopy(GameState.unitParams, 0, GameState.heroUnit.slots, 0, GameState.unitParams.length);
                                applyTraits(slot, GameState.unitParams);
                                // Only the first team 1 unit that gets a sheet becomes the
                                // companion; the break skips the trait 5 draw, so her kept outfit
                                // is used unchanged.
                                placeHero = false;
                                break;
                            }
                            // Trait 5 gets randomRange(0, 2) before applyTraits picks its
                            // frames.
                            unit.slots[5] = GameState.randomRange(0, 2);
                            applyTraits(slot, unit.slots);
                            break;
                        }
                    }
                }
                // Facing and animation are set for every unit handled in this pass, including one
                // that found no free sheet.
                unit.sprite.setFacing(unit.getFacing());
                unit.sprite.setAnimation(unit.animation, -1);
            }
        }
        // All staging slots of both teams are emptied after setup, as placeUnit and applyTraits
        // only needed them to address sheets by number.
        for (int slotIndex = 168; slotIndex <= 187; slotIndex++) {
            GameState.sprites[slotIndex] = null;
        }
        clearLists();
    }

    /**
     * Moves each entry after from one place left and nulls the last: [A, B, C, null] with from 1
     * becomes [A, C, null, null]. The array length stays the same.
     */
    public static void shiftLeft(PlayerUnit[] values, int from) {
        for (int k = 0; k < values.length - 1; k++) {
            if (k >= from && k >= from) {
                if (values[k + 1] != null) {
                    values[k] = values[k + 1];
                } else {
                    values[k] = null;
                }
            }
        }
        values[values.length - 1] = null;
    }

    /**
     * Changes every current-side unit in mode 5 to mode 7, disables the unit found through
     * ItemStore.findUnit and calls applyEvent for it; the unit must be found, since setEnabled is
     * called on the result directly.
     */
    public static void releaseSiegeUnits() {
        int count = GameState.unitCount[GameState.side];
        for (int unitIndex = 0; unitIndex < count; unitIndex++) {
            if (GameState.unitModes[GameState.side][unitIndex] == 5) {
                GameState.unitModes[GameState.side][unitIndex] = 7;
                PlayerUnit unit;
                (unit = ItemStore.findUnit(GameState.units[unitIndex])).setEnabled(false);
                GameStateIO.applyEvent(unit);
            }
        }
    }

    /**
     * Uses the frames for trait 5 when the tile has data for it, and frame set 0 otherwise.
     * sprites[slot] must be non-null.
     */
    public static void applyTraits(int slot, int[] traits) {
        if (GameState.sprites[slot].getFrameData(traits[5]) != null) {
            GameState.sprites[slot].setFrames(0, (int[]) GameState.sprites[slot].getFrameData(traits[5]));
            return;
        }
        GameState.sprites[slot].setFrames(0, (int[]) GameState.sprites[slot].getFrameData(0));
    }

    /**
     * Fills the array with -1, the empty marker of the unit arrays and outfits.
     */
    private static void resetArray(int[] values) {
        for (int k = values.length - 1; k >= 0; k--) {
            values[k] = -1;
        }
    }

    /**
     * Column 8 of the unit's row, with 0 for an empty slot or a negative table value.
     */
    private static int getDamage(int unitKind) {
        if (unitKind < 0) {
            return 0;
        }
        if (GameState.unitTable[unitKind][8] < 0) {
            return 0;
        }
        return GameState.unitTable[unitKind][8];
    }

    /**
     * Copies a typeTable row's fixed outfit into trait slots, only for rows with 0 in column 1,
     * the team getLevelType reports; other rows leave traits untouched. Columns 5, 10, 11, 9, 12,
     * 8 and 20 go to traits 0, 3, 4, 5, 8, 9 and 10, which placeUnit passes to the head, main
     * hand, off hand, two-handed, armor, base and second head argument; traits 1, 2, 6 and 7 are
     * not written.
     */
    public static void copyTraits(int[] traits, short[] levelData) {
        if (levelData[1] == 0) {
            traits[0] = levelData[5];
            traits[3] = levelData[10];
            traits[4] = levelData[11];
            traits[5] = levelData[9];
            traits[8] = levelData[12];
            traits[9] = levelData[8];
            traits[10] = levelData[20];
            // The two-handed item and the pair of hand items exclude each other by the rule
            // fillTargets uses: with both hands present a coin flip keeps one side, with a hand
            // missing both hands are cleared, and without a two-handed item slot 5 is set to -1.
            if (traits[5] >= 0) {
                if (traits[3] >= 0 && traits[4] >= 0) {
                    if (GameState.randomRange(0, 100) < 50) {
                        traits[3] = -1;
                        traits[4] = -1;
                        return;
                    }
                    traits[5] = -1;
                    return;
                }
                traits[3] = -1;
                traits[4] = -1;
                return;
            }
            traits[5] = -1;
        }
    }

    /**
     * Handles the shop's actions: 3 leaves the shop, 65 confirms a purchase, 68 cancels it, 98
     * closes the dialog of entries 95 to 99, and any other id is read as a row element. prevSel is
     * saved on every action but 68, so cancel returns to the selection held before the
     * confirmation opened.
     */
    public static void handleShopAction(int actionId) {
        if (actionId != 68) {
            GameState.prevSel = GameState.selectedIndex;
        }
        switch (actionId) {
            case 3:
                EventPlayer.stopSound();
                // Layer 12 is copied only when soundMode is not 1.
                if (GameState.soundMode != 1) {
                    MapHelper.copyLayer(12);
                }
                // Returning to mode 3 reloads layout group 17; any other mode unloads sprites 15
                // and 7 that enterScreen loaded.
                if (GameState.lastMode == 3) {
                    MenuUi.loadLayoutGroup(17);
                } else {
                    SpriteView.unloadSprite(15, "/6");
                    SpriteView.unloadSprite(7, "/6");
                }
                // Each range added by enterScreen is removed: 0 to 2, the mode 1 extras 19 and 47
                // to 48, 46 and the rows; the confirmation entries 62 to 71 are removed after the
                // screen change.
                GameState.removeRange(GameState.viewId, 0, 2);
                if (GameState.menuMode == 1) {
                    GameState.removeRange(GameState.viewId, 19, 19);
                    GameState.removeRange(GameState.viewId, 47, 48);
                }
                GameState.removeRange(GameState.viewId, 46, 46);
                GameState.removeRange(GameState.viewId, GameState.rowStart, GameState.rowEnd);
                TileGameEngine.setFlagsForAll(false);
                // lastMode is the mode enterScreen saved, so the shop returns to the screen it was
                // opened from.
                GameLoop.changeScreen(GameState.lastMode);
                GameState.yScrollPos = 0;
                GameState.removeRange(GameState.viewId, 62, 71);
                return;
            case 65:
                {
                    // purchase confirmed
                    GameState.removeRange(GameState.viewId, 62, 71);
                    setRowsEnabled(true);
                    GameState.confirmOpen = false;
                    GameState.subMenuOpen = false;
                    // selectedRow already carries the mode 1 shift of 2, so price and currency are
                    // read for the item itself.
                    int price = getItemPrice(GameState.selectedRow);
                    int itemType;
                    // Currency 0 passes the price to addCoins and currency 1 to addCash, each with
                    // sound 28; a type of -1 passes it to neither.
                    if ((itemType = getItemType(GameState.selectedRow)) == 0) {
                        GameState.addCoins(price, false);
                        EventPlayer.playSound(28);
                    } else if (itemType == 1) {
                        GameState.addCash(price, false);
                        EventPlayer.playSound(28);
                    }
                    // Rows 0 to 3 count in purchaseCounts 2 to 5, and rows 4 and 5 in 0 and 1.
                    switch (GameState.selectedRow) {
                        case 0:
                            GameState.purchaseCounts[2]++;
                            break;
                        case 1:
                            GameState.purchaseCounts[3]++;
                            break;
                        case 2:
                            GameState.purchaseCounts[4]++;
                            break;
                        case 3:
                            GameState.purchaseCounts[5]++;
                            break;
                        case 4:
                            GameState.purchaseCounts[0]++;
                            break;
                        case 5:
                            GameState.purchaseCounts[1]++;
                            break;
                        default:
                            break;
                    }
                    // Tabs and labels are rebuilt so the new counts show, scrolling is allowed
                    // again and the view returns to the top.
                    ItemStore.createTabs();
                    ItemStore.updateTabLabels();
                    GameState.runFlag = true;
                    if (GameState.menuMode == 1) {
                        GameState.menuItems = new int[]{24, 30, 36, 42};
                        TileGameEngine.setEntryLabel(12, 19, GameState.getString(GameState.baseId + GameState.selectedIndex));
                    } else if (GameState.menuMode == 0) {
                        GameState.menuItems = new int[]{7, 14};
                    }
                    GameState.yScrollPos = 0;
                    scrollView(0);
                    GameState.selectedIndex = 0;
                    if (GameState.menuMode == 0) {
                        SpriteView.refresh();
                    }
                    // The game is saved after every purchase, once all counters have changed.
                    GameStateIO.saveGameState(true);
                    return;
                }
            case 68:
                // purchase cancelled
                GameState.removeRange(GameState.viewId, 62, 71);
                setRowsEnabled(true);
                GameState.runFlag = true;
                EventPlayer.playSound(27);
                GameState.confirmOpen = false;
                GameState.subMenuOpen = false;
                if (GameState.menuMode == 1) {
                    GameState.menuItems = new int[]{24, 30, 36, 42};
                } else if (GameState.menuMode == 0) {
                    GameState.menuItems = new int[]{7, 14};
                }
                GameState.selectedIndex = GameState.prevSel;
                if (GameState.menuMode == 0) {
                    SpriteView.refresh();
                    return;
                }
                break;
            case 98:
                // Closes the dialog of entries 95 to 99 and re-enables the rows; mode 1 also
                // scrolls back to the top and relabels entry 19.
                GameState.confirmOpen = false;
                GameState.removeRange(GameState.viewId, 95, 99);
                setRowsEnabled(true);
                GameState.runFlag = true;
                if (GameState.menuMode == 1) {
                    GameState.menuItems = new int[]{24, 30, 36, 42};
                    GameState.yScrollPos = 0;
                    scrollView(0);
                    GameState.selectedIndex = 0;
                    TileGameEngine.setEntryLabel(12, 19, GameState.getString(GameState.baseId + GameState.selectedIndex));
                    return;
                }
                if (GameState.menuMode == 0) {
                    SpriteView.refresh();
                    return;
                }
                break;
            default:
                {
                    int offset;
                    // offset is the element's place after rowBase; its quotient by rowStep is the
                    // row and its remainder the place within the row, and mode 1 adds 2 because
                    // its rows show items 2 to 5. In mode 1 actionId 30 gives offset 8, row 1 + 2
                    // = 3 and remainder 2, so item 3 is chosen; in mode 0 actionId 14 gives offset
                    // 9, row 1 and remainder 2.
                    int row = (offset = actionId - GameState.rowBase) / GameState.rowStep;
                    if (GameState.menuMode == 1) {
                        row += 2;
                    }
                    // Only the selectable element of a row (remainder equal to column) opens the
                    // confirmation; any other element of the row does nothing.
                    if (offset % GameState.rowStep == GameState.column) {
                        GameState.confirmOpen = true;
                        GameState.selectedRow = row;
                        int price = getItemPrice(row);
                        int itemType = getItemType(row);
                        String itemName = GameState.getString(getLevelTier(row));
                        // The price is compared with coins for currency 0 and with money for
                        // currency 1; a shortfall opens showAboutScreen for currency 1 and
                        // showDefaultMenuQ for any other type, with no confirmation shown.
                        if (itemType == 0 && price <= GameState.coins || itemType == 1 && price <= GameState.money) {
                            TileGameEngine.addRange(GameState.viewId, 62, 69);
                            int view = GameState.viewId;
                            // Column 11 of entry 63 holds the text id of the message template,
                            // which gets the item name from getLevelTier filled in.
                            String message = GameState.formatText(GameState.getString(GameEngine.layers[view][63][11]), itemName);
                            TileGameEngine.setEntryLabel(GameState.viewId, 63, message);
                            // Entry 70 is shown for cash and 71 for coins.
                            if (itemType == 1) {
                                TileGameEngine.addRange(GameState.viewId, 70, 70);
                            } else {
                                TileGameEngine.addRange(GameState.viewId, 71, 71);
                            }
                            TileGameEngine.setEntryLabel(GameState.viewId, 67, new StringBuffer().append("").append(price).toString());
                            // While confirming, rows are disabled and runFlag is false so
                            // scrollView does nothing; the menu is reduced to cancel (68) and
                            // confirm (65).
                            setRowsEnabled(false);
                            GameState.runFlag = false;
                            GameState.subMenuOpen = true;
                            GameState.menuItems = new int[]{68, 65};
                            // Mode 2 keeps the previous selection index; other modes put cancel,
                            // the first menu item, under the cursor.
                            if (GameState.menuMode == 2) {
                                GameState.selectedIndex = GameState.prevSel;
                                return;
                            }
                            GameState.selectedIndex = 0;
                            return;
                        }
                        if (itemType == 1) {
                            GameMenu.showAboutScreen();
                            return;
                        }
                        GameMenu.showDefaultMenuQ();
                    }
                    break;
                }
        }
    }

    /**
     * Column 7 of the unit's row, with 0 for an empty slot or a negative table value.
     */
    private static int getSpeed(int unitKind) {
        if (unitKind < 0) {
            return 0;
        }
        if (GameState.unitTable[unitKind][7] < 0) {
            return 0;
        }
        return GameState.unitTable[unitKind][7];
    }

    /**
     * Draws a unit's icon frame from its handle sheet, clipped to the unit's bounds on screen. The
     * screen position is the unit's map position minus the camera plus bounds 1 and 2: x 120,
     * cameraX 40 and bounds[1] 4 give 84.
     */
    public static void drawUnitIcon(int index) {
        PlayerUnit unit = ItemStore.findUnit(GameState.units[index]);
        int kind = GameState.unitKinds[GameState.side][index];
        short category = GameState.unitTable[kind][4];
        int x = unit.getX() - GameEngine.cameraX + unit.bounds[1];
        int y = unit.getY() - GameEngine.cameraY + unit.bounds[2];
        int width = unit.bounds[3];
        int height = unit.bounds[4];
        int frame = -1;
        int frameOffset = 0;
        // The category from unitTable column 4 selects frame and x offset: 0 gives 47 at +3, 1
        // gives 45 at +5, 2 and 5 give 46 at +5, 3 gives 48 at +9; other categories keep frame -1.
        switch (category) {
            case 0:
                frame = 47;
                frameOffset = 3;
                break;
            case 1:
                frame = 45;
                frameOffset = 5;
                break;
            case 2:
            case 5:
                frame = 46;
                frameOffset = 5;
                break;
            case 3:
                frame = 48;
                frameOffset = 9;
                break;
            default:
                break;
        }
        GameState.setClip(GameState.graphics, x, y, width, height);
        GameState.handles[index].drawFrame(GameState.graphics, frame, x + frameOffset, y, 0, 0, 0);
        // The clip is reset to the whole screen before the badge, which is drawn outside the
        // unit's bounds at x - 2, y - 5.
        GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
        if (BattleController.containsSlot(kind)) {
            GameState.sprites[121].drawFrame(GameState.graphics, 2, x - 2, y - 5, 0, 0, 0);
        }
    }

    /**
     * Counts the entries of kindIds that BattleController.containsSlot accepts; a repeated id
     * counts once per entry.
     */
    public static int countBadges() {
        int count = 0;
        for (int k = GameState.kindIds.length - 1; k >= 0; k--) {
            if (BattleController.containsSlot(GameState.kindIds[k])) {
                count++;
            }
        }
        return count;
    }

    /**
     * Puts unit in the first null entry; when none is null the unit is not added and nothing
     * reports it.
     */
    public static void addUnit(PlayerUnit[] values, PlayerUnit unit) {
        for (int k = 0; k < values.length; k++) {
            if (values[k] == null) {
                values[k] = unit;
                return;
            }
        }
    }

    /**
     * True when any unit of the current side is in mode 6.
     */
    public static boolean hasWaitingUnit() {
        for (int unitIndex = GameState.unitCount[GameState.side] - 1; unitIndex >= 0; unitIndex--) {
            if (GameState.unitModes[GameState.side][unitIndex] == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears flagSkip; a scene request follows only outside campaign mode while flagX is set.
     */
    public static void leaveScreen() {
        GameState.flagSkip = false;
        if (GameState.campaignFlag == 0 && GameState.flagX) {
            GameState.requestScene((byte) 1, true);
        }
    }

    /**
     * The price comes from kindTable column 1 for currency 0 and column 2 for currency 1, as the
     * type is raised by 1 to pick the column; an index with no currency type, or outside
     * kindTable, prices at 0.
     */
    public static int getItemPrice(int index) {
        int itemType = getItemType(index);
        short price = 0;
        if (itemType >= 0 && itemType <= 1) {
            // price columns follow the type column
            itemType++;
            if (index >= 0 && index < GameState.kindTable.length) {
                price = GameState.kindTable[index][itemType];
            }
        }
        return price;
    }

    /**
     * Nulls the four tile images so the next ensureImages loads them afresh.
     */
    public static void dropTileImages() {
        GameState.tilesA0 = null;
        GameState.tilesA1 = null;
        GameState.tilesB0 = null;
        GameState.tilesB1 = null;
    }

    /**
     * Returns consecutive graphic ids from a fixed start, 20 for enemies and 10 otherwise, so
     * entry k is the start plus k; the k = 0 pass leaves the start unchanged.
     */
    public static int[] buildIdRange(boolean enemies) {
        int size;
        if (enemies) {
            size = 20;
        } else {
            size = 10;
        }
        int[] ids = new int[size];
        if (enemies) {
            ids[0] = 2175;
        } else {
            ids[0] = 2196;
        }
        for (int k = 0; k < size; k++) {
            ids[k] = ids[0] + k;
        }
        return ids;
    }

    /**
     * Returns the first id in list kind whose required level (unitTable column 14) is 99 or within
     * minLevel - 3 to maxLevel, with the lower end 0 for kind 8, and -1 when none fits or the list
     * is empty. Lists are shuffled and then rotated by fillTargets, so the first fit changes from
     * unit to unit.
     */
    private static int findCandidate(int kind, int minLevel, int maxLevel) {
        if (kind == 8) {
            minLevel = 0;
        } else {
            minLevel -= 3;
        }
        for (int k = 0; k < GameState.listCounts[kind]; k++) {
            int candidate = GameState.lists[kind][k];
            short requiredLevel;
            if ((requiredLevel = GameState.unitTable[candidate][14]) == 99 || requiredLevel >= minLevel && requiredLevel <= maxLevel) {
                return GameState.lists[kind][k];
            }
        }
        return -1;
    }

    /**
     * Same -1 fill as resetArray, used by initArrays.
     */
    private static void clearArray(int[] values) {
        for (int k = values.length - 1; k >= 0; k--) {
            values[k] = -1;
        }
    }

    /**
     * Opens the shop as screen 7 with two rows in mode 0 or four rows in mode 1, filling each
     * row's price label and currency icon.
     */
    public static void enterScreen(int mode) {
        GameState.loadScreen(12);
        SpriteView.loadSprite(15, "/6");
        SpriteView.loadSprite(7, "/6");
        UnitManager.prepare();
        ItemStore.createTabs();
        GameState.viewId = 12;
        GameState.menuMode = mode;
        if (GameState.kindTable != null) {
            GameState.currencyFlags = new int[GameState.kindTable.length];
            for (int cardIndex = 0; cardIndex < GameState.currencyFlags.length; cardIndex++) {
                // A positive coin price in kindTable column 1 marks currency 0; otherwise the item
                // is sold for cash, type 1, priced from column 2.
                GameState.currencyFlags[cardIndex] = GameState.kindTable[cardIndex][1] > 0 ? 0 : 1;
            }
        }
        if (GameState.gameMode == 7) {
            // When entered from the shop itself, the previous ranges are removed before the new
            // layout is added.
            GameState.removeRange(GameState.viewId, 0, 3);
            GameState.removeRange(GameState.viewId, GameState.rowStart, GameState.rowEnd);
            TileGameEngine.setFlagsForAll(false);
        }
        TileGameEngine.setFlagsForAll(true);
        TileGameEngine.addRange(GameState.viewId, 0, 2);
        // baseId plus selectedIndex is the text id that handleShopAction puts in entry 19 in mode
        // 1.
        GameState.baseId = 1242;
        if (GameState.menuMode == 0) {
            GameState.rowBase = 5;
            GameState.rowStart = 4;
            GameState.rowEnd = 18;
            GameState.labelOffset = 6;
            GameState.rowStep = 7;
            TileGameEngine.addRange(GameState.viewId, GameState.rowStart, GameState.rowEnd);
            SoundPlayer.start(2, 1);
        } else {
            GameState.rowBase = 22;
            GameState.rowStart = 20;
            GameState.rowEnd = 45;
            GameState.labelOffset = 5;
            GameState.rowStep = 6;
            TileGameEngine.addRange(GameState.viewId, 19, 19);
            TileGameEngine.addRange(GameState.viewId, GameState.rowStart, GameState.rowEnd);
        }
        // iconOffset and labelOffset are element offsets within a row; column 2 is the selectable
        // element that setRowsEnabled and handleShopAction use.
        GameState.iconOffset = 3;
        GameState.column = 2;
        // Mode 0 gives (18 - 4 + 1) / 7 = 2 rows and mode 1 gives (45 - 20 + 1) / 6 = 4 rows.
        // These match the two and four entries of menuItems set below.
        GameState.rowCount = ((GameState.rowEnd - GameState.rowStart) + 1) / GameState.rowStep;
        TileGameEngine.addRange(GameState.viewId, 46, 46);
        if (GameState.menuMode == 1) {
            TileGameEngine.addRange(GameState.viewId, 47, 48);
        }
        int firstItem = 0;
        if (GameState.menuMode == 1) {
            firstItem = 2;
        }
        for (int rowIndex = 0; rowIndex < GameState.rowCount; rowIndex++) {
            int itemIndex = firstItem + rowIndex;
            int price = getItemPrice(itemIndex);
            // The price label lies labelOffset into the row: mode 0 row 1 gives 5 + 7 + 6 = 18,
            // and mode 1 row 0 gives 22 + 0 + 5 = 27.
            int itemRow = GameState.rowBase + (rowIndex * GameState.rowStep) + GameState.labelOffset;
            TileGameEngine.setEntryLabel(GameState.viewId, itemRow, new StringBuffer().append("").append(price).toString());
            int itemType = getItemType(itemIndex);
            int mapRow = GameState.rowBase + (rowIndex * GameState.rowStep) + GameState.iconOffset;
            // Cell 7 of the icon element gets 2 for coin items and 3 for any other type.
            if (itemType == 0) {
                MapHelper.setCell(GameState.viewId, mapRow, 7, 2);
            } else {
                MapHelper.setCell(GameState.viewId, mapRow, 7, 3);
            }
        }
        GameState.selectedIndex = 0;
        if (GameState.menuMode == 1) {
            GameState.menuItems = new int[]{24, 30, 36, 42};
        } else if (GameState.menuMode == 0) {
            GameState.menuItems = new int[]{7, 14};
            SpriteView.refresh();
        }
        GameState.subMenuOpen = false;
        // lastMode is not overwritten when the shop is entered from itself, so leaving still
        // returns to the screen before it.
        if (GameState.gameMode != 7) {
            GameState.lastMode = GameState.gameMode;
        }
        GameLoop.changeScreen(7);
        // runFlag is set after the screen change, which lets scrollView work.
        GameState.runFlag = true;
    }

    /**
     * Linear search for the first typeTable row whose column 0 equals levelId; -1 when none
     * matches or the table is not loaded.
     */
    public static int findLevelIndex(int levelId) {
        if (GameState.typeTable != null) {
            for (int i = 0; i < GameState.typeTable.length; i++) {
                if (GameState.typeTable[i][0] == levelId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads one column of the row for levelId, or -1 when the id is unknown or the column lies
     * outside the row.
     */
    public static int getLevelField(int levelId, int field) {
        short[] levelData;
        short value = -1;
        int index;
        if ((index = findLevelIndex(levelId)) > -1 && index < GameState.typeTable.length && (levelData = GameState.typeTable[index]) != null && field >= 0 && field < levelData.length) {
            value = levelData[field];
        }
        return value;
    }

    /**
     * Ends the current side's battle. Screen 7 is loaded in every case, but with enabledFlag off
     * nothing else changes; otherwise each unit is enabled again and passed to applyEvent before
     * the parallel arrays are cleared to -1, the counts set to 0, queue busy flags cleared and
     * saved backups replayed.
     */
    public static void resetBattle() {
        GameState.dirtyFlag = 2;
        GameState.loadScreen(7);
        if (!GameState.enabledFlag) {
            return;
        }
        for (int unitIndex = GameState.unitCount[GameState.side] - 1; unitIndex >= 0; unitIndex--) {
            PlayerUnit playerUnit;
            (playerUnit = ItemStore.findUnit(GameState.units[unitIndex])).setEnabled(true);
            GameStateIO.applyEvent(playerUnit);
        }
        GameState.clearUnits(GameState.units);
        resetArray(GameState.unitModes[GameState.side]);
        resetArray(GameState.unitLinks[GameState.side]);
        resetArray(GameState.unitTargets[GameState.side]);
        resetArray(GameState.unitSlots[GameState.side]);
        GameState.clearUnits(GameState.handles);
        resetArray(GameState.unitFlags[GameState.side]);
        resetArray(GameState.unitKinds[GameState.side]);
        GameState.unitCount[GameState.side] = 0;
        GameState.reserveCount[GameState.side] = 0;
        // Sprite 28 is registered with BattleController again after the handles are cleared.
        BattleController.register(GameState.sprites[28]);
        for (int queueIndex = 11; queueIndex >= 0; queueIndex--) {
            GameState.busyFlags[GameState.side][queueIndex] = false;
            if (GameState.backups[GameState.side][queueIndex] != null) {
                GameStateIO.applyEvent(GameState.backups[GameState.side][queueIndex]);
            }
        }
        // The side's timestamp records when this reset happened.
        GameState.timestamps[GameState.side] = System.currentTimeMillis();
        ItemStore.saveSlotUnits();
    }

    /**
     * True when a queue entry of the current side holds the unit's id and is marked busy.
     */
    public static boolean isBeingAttacked(PlayerUnit playerUnit) {
        for (int queueIndex = 11; queueIndex >= 0; queueIndex--) {
            if (playerUnit.id == GameState.queueIds[GameState.side][queueIndex] && GameState.busyFlags[GameState.side][queueIndex]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Currency type of a shop item, 0 or 1 as enterScreen set it, or -1 outside the table;
     * currencyFlags must already exist.
     */
    public static int getItemType(int index) {
        int itemType = -1;
        if (index >= 0 && index < GameState.currencyFlags.length) {
            itemType = GameState.currencyFlags[index];
        }
        return itemType;
    }

    /**
     * Column 1 of the first typeTable row with this id, or -1; the setup methods treat 0 as team
     * 0, and copyTraits fills outfits only from such rows.
     */
    public static int getLevelType(int levelId) {
        if (GameState.typeTable != null) {
            for (int i = 0; i < GameState.typeTable.length; i++) {
                if (GameState.typeTable[i][0] == levelId) {
                    return GameState.typeTable[i][1];
                }
            }
        }
        return -1;
    }

    /**
     * Attaches the item graphics to the sheet in sprite slot: base, head with trait 10, then
     * either the two-handed item or off hand and main hand, and the armor last. Since a two-handed
     * item and hand items exclude each other, only one weapon path is taken.
     */
    public static void placeUnit(int slot, int[] traits, boolean facing) {
        BattleController.attachBase(GameState.sprites[slot], traits[9]);
        GameState.attachHead(GameState.sprites[slot], traits[0], facing, traits[10]);
        if (traits[5] >= 0) {
            BattleController.attachTwoHanded(GameState.sprites[slot], traits[5], facing);
        } else {
            BattleController.attachOffHand(GameState.sprites[slot], traits[4], facing);
            BattleController.attachMainHand(GameState.sprites[slot], traits[3], facing);
        }
        BattleController.attachArmor(GameState.sprites[slot], traits[8], facing);
    }

    /**
     * When any current-side unit is in mode 5 the result is siegeEnabled; with none it is false.
     */
    public static boolean hasSiegeUnit() {
        for (int unitIndex = GameState.unitCount[GameState.side] - 1; unitIndex >= 0; unitIndex--) {
            if (GameState.unitModes[GameState.side][unitIndex] == 5) {
                return GameState.siegeEnabled;
            }
        }
        return false;
    }

    /**
     * Paints the status layer 6 over the rendered tiles: element type 3 draws text, 2 draws panels
     * and clipped bars, and 1 draws buttons, the one equal to selectedKey passed as selected
     * through gateByIdle. With skipAll set only the tiles are rendered, and a scene request
     * follows in both cases.
     */
    public static void drawHud() {
        TileGameEngine.renderTiles();
        if (!GameState.skipAll) {
            // Only elements 0 to 31 of layer 6 are visited.
            for (int index = 0; index <= 31; index++) {
                int tileValue;
                if ((tileValue = MapHelper.getElementType(6, index)) == 3) {
                    if (index == 48) {
                        GameState.drawText(GameState.graphics, Integer.toString(GameState.points), 6, index);
                    } else if (index == 12) {
                        GameState.drawText(GameState.graphics, RandomSource.formatWithCommas(GameState.coins), 6, index);
                    } else if (index == 17) {
                        GameState.drawText(GameState.graphics, RandomSource.formatWithCommas(GameState.money), 6, index);
                    } else if (index == 31) {
                        GameState.drawText(GameState.graphics, Integer.toString(GameState.level), 6, index);
                    } else {
                        GameState.drawItem(6, index);
                    }
                } else if (tileValue == 2) {
                    // progress bars are drawn by clipping the full bar to the current ratio
                    if (index == 27) {
                        if (GameState.expPoints > 0 && GameState.expNeeded > 0) {
                            short sourceX = GameEngine.layers[6][29][2];
                            short sourceY = GameEngine.layers[6][29][3];
                            int width = GameEngine.layers[6][29][5];
                            short height = GameEngine.layers[6][29][6];
                            // At level 30 and above the exp bar keeps its full width. Multiplying
                            // before dividing keeps precision: width 80 with 3 of 10 points gives
                            // 80 * 3 / 10 = 24, where 3 / 10 first would give 0.
                            if (GameState.level < 30) {
                                width = width * GameState.expPoints / GameState.expNeeded;
                            }
                            GameState.setClip(GameState.graphics, sourceX, sourceY, width, height);
                            GameState.setPanelState(6, index);
                            GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                        }
                    } else if (index == 21) {
                        short sourceX = GameEngine.layers[6][22][2];
                        short sourceY = GameEngine.layers[6][22][3];
                        short fullWidth = GameEngine.layers[6][22][5];
                        short height = GameEngine.layers[6][22][6];
                        // Energy 6 of maxEnergy 10 on a bar 80 wide clips it to 48 pixels;
                        // maxEnergy and maxHealth must not be 0.
                        int width = fullWidth * GameState.energy / GameState.maxEnergy;
                        GameState.setClip(GameState.graphics, sourceX, sourceY, width, height);
                        GameState.setPanelState(6, index);
                        GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                    } else if (index == 5) {
                        short sourceX = GameEngine.layers[6][6][2];
                        short sourceY = GameEngine.layers[6][6][3];
                        short fullWidth = GameEngine.layers[6][6][5];
                        short height = GameEngine.layers[6][6][6];
                        int width = fullWidth * GameState.health / GameState.maxHealth;
                        GameState.setClip(GameState.graphics, sourceX, sourceY, width, height);
                        GameState.setPanelState(6, index);
                        GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                    } else if (index == 3) {
                        // Element 3 is drawn by MenuUi.drawStatusPanel instead of through
                        // setPanelState.
                        MenuUi.drawStatusPanel();
                    } else {
                        GameState.setPanelState(6, index);
                    }
                } else if (tileValue == 1) {
                    GameState.drawButton(6, index, TileGameEngine.gateByIdle(index == GameState.selectedKey), false);
                }
            }
        }
        GameState.requestScene((byte) 1, true);
    }



    /** Whether a game mode change is pending (GameLoop.changeScreen until processScreenChange). */
    public static boolean isTransitioning() {
        return GameState.pendingScreen >= 0;
    }

    /** Sheet slot takes frame data set n, or set 0 when it has none (applyTraits by number). */
    public static void loadMap(int slot, int n) {
        TileMap sheet = GameState.sprites[slot];
        Object frames = sheet.getFrameData(n);
        if (frames == null) {
            frames = sheet.getFrameData(0);
        }
        sheet.setFrames(0, (int[]) frames);
    }

    /** A redraw request for the search's overlays; the engine repaints the scene every frame. */
    public static void refreshDialog() {
        GameState.requestScene((byte) 1, true);
    }





    /**
     * Dialog 12 reads messageTable row as dialog 6 reads its rows 4 and 5: a positive column 1 is
     * a text key (type 0), otherwise column 2 is a text index (type 1); column 3 is the title.
     */
    public static int getTextIndex(int row) {
        return GameState.messageTable[row][1] > 0 ? GameState.messageTable[row][1] : GameState.messageTable[row][2];
    }

    /** See getTextIndex. */
    public static int getTextType(int row) {
        return GameState.messageTable[row][1] > 0 ? 0 : 1;
    }

    /** See getTextIndex. */
    public static int getTitle(int row) {
        return GameState.messageTable[row][3];
    }







    /** While the info panel is open, its unit is drawn again over the map so it stays in view. */
    public static void refreshBattle() {
        if (GameState.pendingUnit != null) {
            GameState.pendingUnit.draw();
        }
    }

    /** The companion that setupEnemyUnits placed (heroUnit) leaves the map. */
    public static void removeHero() {
        // heroUnit must be non-null here; it is cleared after removal.
        GameState.heroUnit.remove();
        GameState.heroUnit = null;
    }

    /**
     * Leaving the search district (GameLoop.resetScene) empties its queues (initArrays): their
     * points were units of the scene that goes. The queue's other name for the sheet list follows
     * the new one, and every spot's count is 0 again.
     */
    public static void reset() {
        initArrays();
        // The chained assignment makes spriteArray, slotHandles, spriteList and handles the same
        // 12-entry array that initArrays just made, so a write through one name is seen through
        // all.
        GameState.spriteArray = GameState.slotHandles = GameState.spriteList = GameState.handles;
        // Counts are cleared for every side, not only the current one.
        for (int spot = 0; spot < GameState.unitCount.length; spot++) {
            GameState.unitCount[spot] = 0;
            GameState.reserveCount[spot] = 0;
        }
    }


    /**
     * The companion's outfit is kept in unitParams, which setupEnemyUnits gives her when she is
     * placed again (the reverse of its copy).
     */
    public static void saveHero() {
        // Copies unitParams.length entries, so heroUnit must be set and its slots at least that
        // long.
        System.arraycopy(GameState.heroUnit.slots, 0, GameState.unitParams, 0, GameState.unitParams.length);
    }

}
