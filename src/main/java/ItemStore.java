/**
 * Runs the store hub on static GameState fields: handleMainCommand and selectShelf route hub grid
 * presses to enterMode, whose modes build the grid, option pages, level list, inventory and a row
 * table. On the level list, updateTick scrolls through levelSum, runAction(5) adds a progress
 * point when cost fits within energy and locks the screen at the required count, and the next
 * updateTick raises that level's stat and saves. handleKeys dispatches overlay commands, then
 * steps each queued slot entry through a walk, a timed visit, a try-on or purchase, and removal.
 * sync loads the tables these screens read.
 */
public final class ItemStore {
    /**
     * Ticks the level list built by enterMode(2). With pendingCount positive it only refreshes the
     * menu. Otherwise it reads one key, acts on it and runs TileGameEngine.updateFrame. Either way
     * it then checks the selected level: once runAction(5) has set locked and progress has reached
     * the required count, the stat rises by one, the result panel on layer 10 is filled and the
     * state is saved.
     */
    public static void updateTick() {
        // Set before any branch, so every tick of this screen repaints, even when only the menu
        // refreshes.
        GameState.redraw = true;
        if (GameState.pendingCount > 0) {
            MenuUi.refreshMenu();
        } else {
            // resetPending is set by runAction(2) and runAction(3) as they leave; it is cleared on
            // the first tick here that reads keys again.
            if (GameState.resetPending) {
                GameState.resetPending = false;
            }

            // One key is read per tick. A key without a case below leaves the list untouched but
            // still reaches updateFrame.
            int key = GameState.getKey();
            // actionState returns to -1 on each tick that reads keys, and only keys 5 and 11 set
            // it to 0, so it marks a press only on the tick that read it.
            GameState.actionState = -1;
            switch (key) {
                case 1:
                case 8:
                    // Keys 1 and 8 scroll toward level 0. Like keys 2 and 14, they need more than
                    // two menu items and an unlocked screen, so a pending promotion freezes
                    // scrolling.
                    if (GameState.menuItems.length > 2 && !GameState.locked) {
                        if (GameState.selectedIndex > 0) {
                            // levelSum moves before the cursor does, and only when the cursor is
                            // above 0. Example with step 42: levelSum -84 plus 42 gives -42, and
                            // refreshSlots shows level 42 / 42 = 1.
                            handleScreenDelta(GameState.step);
                        }

                        // The cursor steps after the scroll, so the guard above tests the index
                        // from before this key. The fourth argument is false here and true for the
                        // opposite direction.
                        GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
                    }
                    break;
                case 2:
                case 14:
                    if (GameState.menuItems.length > 2 && !GameState.locked) {
                        // Scrolling down stops once the cursor reaches the last levelData row,
                        // while the cursor itself is bounded by menuItems. Starting from levelSum
                        // 0 with step 42, the delta of -42 shows level 1.
                        if (GameState.selectedIndex < GameState.levelData.length - 1) {
                            handleScreenDelta(-GameState.step);
                        }

                        GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
                    }
                    break;
                case 3:
                case 10:
                    // Keys 3/10 and 4/12 move the cursor only in a two-item menu, the case in
                    // which keys 1/8 and 2/14 do nothing. Neither pair changes levelSum.
                    if (GameState.menuItems.length == 2) {
                        GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
                    }
                    break;
                case 4:
                case 12:
                    if (GameState.menuItems.length == 2) {
                        GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
                    }
                    break;
                case 5:
                case 11:
                    // Keys 5 and 11 mark a press in actionState. While locked they also play
                    // effect 29, write 23 into the selected menu entry and set resultMode 2. The
                    // promotion itself happens further down.
                    GameState.actionState = 0;
                    if (GameState.locked) {
                        EventPlayer.playEffect(29);
                        GameState.menuItems[GameState.selectedIndex] = 23;
                        GameState.resultMode = 2;
                    }
                    break;
                case 18:
                    // Key 18 leaves only from an unlocked screen. The cursor resets, runAction(3)
                    // reopens the hub grid on screen 3, and layer 17 is cleared after that switch.
                    if (!GameState.locked) {
                        GameState.selectedIndex = 0;
                        runAction(3);
                        MapHelper.clearLayer(17);
                    }
                    break;
                default:
                    break;
            }

            TileGameEngine.updateFrame();
        }

        // The promotion check runs on every tick, even while pendingCount is positive. It
        // considers only selectedLevel, which runAction(5) or runAction(27) set from the scroll
        // position. Levels already at maxLevels are skipped.
        if (GameState.levelStats[GameState.selectedLevel] < GameState.maxLevels) {
            int level = GameState.selectedLevel;
            // Layer 17 must be loaded before the layout group is applied and before the required
            // count is read from the level's stat block.
            GameEngine.ensureLoaded(17);
            if (GameState.locked) {
                MenuUi.loadLayoutGroup(5);
                // Per-stat fields sit in blocks of slotStride, read at offset + stat × slotStride.
                // Offset 1 is read by getLevelField, 2 by getRankValue, 3 into rewardExperience, and 4 as
                // the required progress.
                int required = getArrayValue(level, 4 + getLevelStat(level) * GameState.slotStride);
                if (GameState.levelProgress[level] >= required) {
                    if (GameState.levelProgress[level] >= required) {
                        // The stat rises by one per promotion. Below maxLevels the surplus carries
                        // over: required 5 and progress 6 leave progress 1. At maxLevels progress
                        // keeps its full count.
                        GameState.levelStats[level]++;
                        if (GameState.levelStats[level] < GameState.maxLevels) {
                            GameState.levelProgress[level] %= required;
                        }

                        // refreshSlots redraws the level with its new stat before the result panel
                        // entries on layer 10 are added.
                        refreshSlots(level);
                        TileGameEngine.setFlagsForAll(true);
                        TileGameEngine.addRange(10, 0, 1);
                        TileGameEngine.addRange(10, 5, 5);
                        TileGameEngine.addRange(10, 26, 28);
                        GameState.setScene(-1, -1, false);
                        GameState.resultMode = 2;
                        // Entry 28 carries the level's name string. This is the same id, level +
                        // 1304, that refreshSlots puts on entry 4 of layer 17.
                        TileGameEngine.setEntryLabel(10, 28, GameState.getString(level + 1304));
                        int titleText = 1034;
                        int bodyText = 1035;
                        // Reaching maxLevels swaps in the other title and body texts, shows the
                        // extra entries and calls addCoins(1, true).
                        if (GameState.levelStats[level] >= GameState.maxLevels) {
                            titleText = 1036;
                            bodyText = 1037;
                            TileGameEngine.addRange(10, 8, 9);
                            TileGameEngine.addRange(10, 13, 14);
                            TileGameEngine.setEntryLabel(10, 14, "1");
                            GameState.addCoins(1, true);
                        }

                        // The title and body texts default to strings 1034 and 1035. When the
                        // maxLevels branch above has run, they have already been replaced by 1036
                        // and 1037.
                        TileGameEngine.setEntryLabel(10, 5, GameState.getString(titleText));
                        TileGameEngine.setEntryLabel(10, 26, GameState.getString(bodyText));
                        TileGameEngine.addRange(10, 23, 25);
                    }

                    // The save runs whenever progress met the required count, including the last
                    // promotion. locked stays set here; enterMode(2) is where it is cleared.
                    GameStateIO.saveGameState(true);
                }
            }
        }
    }

    /**
     * Runs a store action by id. 2 unloads layout 17, 3 returns to enterMode(0), 5 adds one
     * progress point to the level under the scroll position, and 27 records the selection and
     * calls showConfirmBox. Other ids do nothing.
     */
    public static void runAction(int action) {
        switch (action) {
            case 2:
                // Case 2 leaves the store for screen 0. It clears hasPending, restores the
                // per-screen layout group, clears the entries and layer 17, and turns redraw off
                // as the last step.
                GameState.hasPending = false;
                SpriteView.loadSprite(103, "/6");
                // screenId picks one layout group: 14 loads 0, 15 loads 1, 16 loads 10 and 17
                // loads 13. Any other id loads none. The same switch recurs in enterMode,
                // handleMenuCommand, enterMainScreen, handleDialogCommand and resetToMenu.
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
                    default:
                        break;
                }

                MenuUi.loadLayoutGroup(15);
                // resetPending is raised before the screen change. The next updateTick that reads
                // keys clears it.
                GameState.resetPending = true;
                GameLoop.changeScreen(0);
                TileGameEngine.clearEntries();
                MapHelper.clearLayer(17);
                GameState.redraw = false;
                return;
            case 3:
                MenuUi.loadLayoutGroup(15);
                SpriteView.loadSprite(103, "/6");
                EventPlayer.playEffect(27);
                EventPlayer.playEffect(27);
                // Case 3 returns to the hub grid. The cursor resets before enterMode(0) builds the
                // eight-command grid menu, and only after that does the screen switch to 3.
                GameState.selectedIndex = 0;
                GameState.resetPending = true;
                enterMode(0);
                GameLoop.changeScreen(3);
                return;
            case 5: {
                int level;
                // The level comes from the scroll offset, not from selectedIndex. prevSel keeps
                // the cursor position for later.
                GameState.selectedLevel = level = getScrollIndex();
                GameState.prevSel = GameState.selectedIndex;
                EventPlayer.playEffect(29);
                // A locked screen refuses further points. The effect still plays, then the switch
                // breaks with no change to energy, cash or progress.
                if (!GameState.locked) {
                    // Without levelProgress, or with a scroll index outside it, the action ends
                    // silently. enterMode(2) creates levelProgress with 25 zeros when it is
                    // missing.
                    if (GameState.levelProgress != null && level >= 0 && level < GameState.levelProgress.length) {
                        // All three values come from the level's current stat block. getLevelField
                        // and getRankValue clamp the stat to 0..2 (negative to 0, 3 or more to 2),
                        // while the checks below use the raw stat.
                        int stat = getLevelStat(level);
                        int cost = getLevelField(level);
                        int reward = getRankValue(level);
                        // Maxed levels return silently. Costs above energy are refused and show
                        // the pause menu instead.
                        if (stat < GameState.maxLevels) {
                            if (cost <= GameState.energy) {
                                // In trial mode the health roll is skipped, but energy, cash and
                                // progress still change.
                                if (!GameState.trial) {
                                    short chance = 0;
                                    short min = 0;
                                    short max = 0;
                                    // Each stat picks its own chance, minimum and maximum. Stats 0
                                    // and 1 share fields 15–17, stat 2 uses 18–20 and stat 3 uses
                                    // 21–23. Any other stat leaves all three at 0.
                                    if (stat <= 1) {
                                        chance = GameState.levelData[level][15];
                                        min = GameState.levelData[level][16];
                                        max = GameState.levelData[level][17];
                                    } else if (stat == 2) {
                                        chance = GameState.levelData[level][18];
                                        min = GameState.levelData[level][19];
                                        max = GameState.levelData[level][20];
                                    } else if (stat == 3) {
                                        chance = GameState.levelData[level][21];
                                        min = GameState.levelData[level][22];
                                        max = GameState.levelData[level][23];
                                    }

                                    // The roll is a percentage test against chance. A maximum
                                    // below the minimum is raised to it, so min 3 and max 1 call
                                    // randomRange(3, 3).
                                    if (GameState.randomRange(0, 100) < chance) {
                                        if (max < min) {
                                            max = min;
                                        }

                                        GameLoop.addHealth(GameState.randomRange(min, max), true);
                                    }
                                }

                                // Energy changes by cost with the false flag, and cash by reward
                                // with the true flag. handleKeys uses the same false flag when it
                                // pays a price and the true flag for its random bonuses.
                                GameLoop.addEnergy(cost, false);
                                GameState.addCash(reward, true);
                                // Progress is counted before the check, so the point that reaches
                                // the required count also locks the screen for updateTick.
                                // rewardExperience comes from offset 3 of the same stat block.
                                int required = getArrayValue(level, 4 + stat * GameState.slotStride);
                                GameState.levelProgress[level]++;
                                if (GameState.levelProgress[level] >= required) {
                                    GameState.locked = true;
                                    EventPlayer.playEffect(35);
                                    GameState.rewardExperience = getArrayValue(level, 3 + stat * GameState.slotStride);
                                }

                                // Every accepted point sets hasMove and fires mission trigger 7
                                // with an amount of 1, whether or not it locked the screen.
                                GameState.hasMove = true;
                                BattleController2.triggerMissions(7, -1, 1, 0, 0, 0);
                                return;
                            }

                            // Reached only when cost exceeds energy for a level still below
                            // maxLevels. No value changes.
                            GameMenu.showPauseMenu();
                        }
                    }
                    return;
                }
                break;
            }
            case 27:
                // Case 27 records the level under the scroll and keeps the cursor in prevSel. It
                // then resets the cursor and opens the confirm box with strings 1250 and 1210.
                GameState.selectedLevel = getScrollIndex();
                GameState.prevSel = GameState.selectedIndex;
                GameState.selectedIndex = 0;
                EventPlayer.playEffect(29);
                GameState.showConfirmBox(GameState.getString(1250), GameState.getString(1210));
                break;
            default:
                break;
        }
    }

    /**
     * Returns the stored stat, or -1 when level is outside 0..24 or levelStats is missing or too
     * short. enterMode(2) seeds stats as -1 for locked levels and 0 for unlocked ones.
     */
    public static int getLevelStat(int level) {
        int stat = -1;
        if (level >= 0 && level < 25 && GameState.levelStats != null && level < GameState.levelStats.length) {
            stat = GameState.levelStats[level];
        }
        return stat;
    }

    /**
     * Writes 9 into the same layer-7 cell of element 55 that key 17 in handleKeys sets to 8 when
     * it opens the dialog. The two calls switch that cell between these two values.
     */
    public static void hideConfirm() {
        GameState.needsRefresh = true;
        MapHelper.setCell(7, 55, 7, 9);
    }

    /**
     * A slot is complete once its done count reaches its required count. A missing array, or a
     * slot outside doneCount, gives false.
     */
    private static boolean isComplete(int slot) {
        boolean complete = false;
        if (GameState.doneCount != null && GameState.requiredCount != null && slot >= 0 && slot < GameState.doneCount.length
                && GameState.doneCount[slot] >= GameState.requiredCount[slot]) {
            complete = true;
        }
        return complete;
    }

    /**
     * Per-tick input and slot update for the slot screen. Keys are ignored while busy or while
     * levelFlags[1] is 1, but the overlay commands and the slot state machine below still run.
     */
    public static void handleKeys() {
        // The key is read once and used twice: by the key block below, and again by the choice
        // menus inside the slot loop.
        int key = GameState.getKey();
        GameState.actionState = -1;
        // The key block is skipped while busy or while levelFlags[1] is 1. actionState then stays
        // -1, so the command dispatch further down cannot fire on that tick.
        if (!GameState.busy && GameState.levelFlags[1] != 1) {
            switch (key) {
                case 1:
                case 8:
                    // Keys 1/8 and 2/14 move the cursor only while okPressed or pendingConfirm is
                    // set.
                    if (!GameState.okPressed && !GameState.pendingConfirm) {
                        break;
                    }

                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
                    break;
                case 2:
                case 14:
                    if (!GameState.okPressed && !GameState.pendingConfirm) {
                        break;
                    }

                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
                    break;
                case 5:
                case 11:
                    GameState.actionState = 0;
                    // Keys 5 and 11 mark a press for the command dispatch below. With okPressed
                    // they also raise pendingConfirm and request a refresh.
                    if (GameState.okPressed) {
                        EventPlayer.playEffect(29);
                        GameState.pendingConfirm = true;
                        GameState.needsRefresh = true;
                    }
                    break;
                case 17:
                    // Key 17 toggles the dialog, and only when the event player is in state 0 and
                    // no confirm overlay, redraw or busy state is pending. With okPressed it
                    // closes the dialog through hideConfirm. Otherwise it opens the dialog with
                    // the cursor at 0.
                    if (EventPlayer.isState(0) && !GameState.confirmOpen && !GameState.redraw && !GameState.busy) {
                        if (GameState.okPressed) {
                            EventPlayer.playEffect(27);
                            GameState.pendingConfirm = false;
                            hideConfirm();
                            break;
                        }

                        EventPlayer.playEffect(29);
                        GameState.selectedIndex = 0;
                        BitReader.resetState();
                        GameState.pendingConfirm = true;
                        GameState.dialogShown = true;
                        MapHelper.setCell(7, 55, 7, 8);
                    }
                    break;
                case 19:
                    // Key 19 leaves for the hub on screen 3. It first closes an open dialog, so
                    // that pendingConfirm and the toggled cell are reset before resetToMenu
                    // rebuilds the grid.
                    if (!GameState.busy && !GameState.redraw && GameState.state == 0) {
                        if (GameState.okPressed) {
                            GameState.pendingConfirm = false;
                            hideConfirm();
                        }

                        resetToMenu();
                        GameLoop.changeScreen(3);
                        GameState.pendingLevel = 33;
                    }
                    break;
                default:
                    break;
            }
        }

        GameState.drawButton(7, 90, false, false);
        // Overlay commands are recomputed only while no battle timer runs and BitReader is not
        // transitioning. Later checks overwrite earlier ones: with several overlays open, confirm
        // beats help, help beats shop and shop beats menu, and okPressed overrides them all.
        if (!BattleController.isTimerActive() && !BitReader.isTransitioning()) {
            GameState.command = -1;
            if (GameState.menuOpen) {
                if (!GameState.menuLocked) {
                    // While the menu is unlocked, selectedIndex picks between 109 (which costs 3 coins
                    // below) and 107.
                    GameState.menuItems = new int[]{109, 107};
                    GameState.command = GameState.menuItems[GameState.selectedIndex];
                }

                GameState.pendingList = null;
                GameState.redraw = true;
            }

            if (GameState.shopOpen) {
                GameState.command = 117;
                GameState.pendingList = null;
                GameState.redraw = true;
            }

            if (GameState.helpOpen) {
                GameState.command = 125;
                GameState.pendingList = null;
                GameState.redraw = true;
            }

            if (GameState.confirmOpen) {
                GameState.command = 134;
                GameState.pendingList = null;
                GameState.redraw = true;
            }

            // Any chosen command forces a view refresh, the same pair of fields that requestRedraw
            // sets.
            if (GameState.command >= 0) {
                GameState.viewState = 2;
                GameState.viewDirty = true;
            }

            if (GameState.okPressed) {
                // With okPressed the menu becomes three commands. In the dispatch below, 47 opens
                // the menu overlay, 50 opens help and 54 exits through loadLevel(28).
                GameState.menuItems = new int[]{47, 50, 54};
                GameState.command = GameState.menuItems[GameState.selectedIndex];
                GameState.pendingList = null;
                BitReader.refreshDialog();
            }
        }

        // The dispatch runs on the tick keys 5 or 11 were read, and acts on the command computed
        // above. Every command first resets the battle controller state and clears the engine
        // entries.
        if (GameState.actionState == 0) {
            BattleController.resetState();
            TileGameEngine.clearEntries();
            if (GameState.command == 47) {
                EventPlayer.playEffect(29);
                // 47 opens the menu overlay, whose two commands, 109 and 107, are set while
                // menuLocked is false.
                GameState.menuOpen = true;
            } else if (GameState.command == 107) {
                EventPlayer.playEffect(27);
                GameState.pendingConfirm = false;
                GameState.redraw = false;
                GameState.menuOpen = false;
            } else if (GameState.command == 109) {
                if (GameState.coins >= 3) {
                    GameState.pendingConfirm = false;
                    GameState.bonusFlag = true;
                    GameState.menuOpen = false;
                    GameState.shopOpen = true;
                    GameState.rewardTier = 1;
                    BitReader.removeDeadUnits();
                    BitReader.resetBattle();
                    GameState.addCoins(3, false);
                    EventPlayer.playEffect(28);
                } else {
                    GameMenu.showDefaultMenuQ();
                }
            } else if (GameState.command == 117) {
                GameState.shopOpen = false;
                GameState.bonusFlag = false;
                GameState.redraw = false;
            } else if (GameState.command == 50) {
                GameState.helpOpen = true;
            } else if (GameState.command == 125) {
                GameState.pendingConfirm = false;
                GameState.redraw = false;
                GameState.helpOpen = false;
            } else if (GameState.command == 54) {
                GameState.exitFlag = true;
                GameState.pendingConfirm = false;
                GameState.redraw = false;
                EventPlayer.playEffect(29);
                GameState.loadLevel(28);
            } else if (GameState.command == 134) {
                EventPlayer.playEffect(29);
                GameState.confirmOpen = false;
                GameState.skipNext = true;
                GameState.resumePending = true;
                GameState.redraw = false;
            }
        }

        // While any of the four overlays is open, the slot loop is skipped. The dialog is
        // refreshed only while busy.
        if (isBusy()) {
            GameState.viewState = 2;
            GameState.viewDirty = true;
            if (GameState.busy) {
                BitReader.refreshDialog();
            }
            return;
        }

        // selectedCommand is -1 unless an entry in state 5 or 6 with phase 0 sets it during this
        // loop.
        GameState.selectedCommand = -1;
        int count = GameState.slotCounts[GameState.currentSlot];
        // The bound also re-reads slotCounts on each pass, because state 9 shrinks it inside the
        // loop.
        for (int index = 0; index < count && index < GameState.slotCounts[GameState.currentSlot]; index++) {
            // All four values are read once per entry. A state written for this entry during the
            // pass (2 to 3, 3 to 4, 4 to 5 or 7, 8 to 9) therefore takes effect on the next tick,
            // and the phase checks below still see the old state.
            int phase = GameState.slotPhase[GameState.currentSlot][index];
            int state = GameState.slotState[GameState.currentSlot][index];
            int target = GameState.slotTarget[GameState.currentSlot][index];
            int type = GameState.slotType[GameState.currentSlot][index];
            // The money price is read with type used directly as a row of typeTable, column 11.
            // The coin price below uses column 12 of the same row.
            short price = GameState.typeTable[type][11];
            // State 0 shows the unit. applyEvent fires only on the change from disabled to
            // enabled; state 7 below mirrors this for disabling.
            if (state == 0) {
                PlayerUnit unit = findUnit(GameState.units[index]);
                if (!unit.enabled) {
                    GameStateIO.applyEvent(unit);
                }

                unit.setEnabled(true);
            }

            // State 1 waits. When BitReader.hasRangedUnit() is false, the lowest-index entry still
            // in state 1 moves to 2. That entry is at or before this one, so it starts walking on
            // the next tick.
            if (state == 1) {
                GameState.viewState = 2;
                if (!BitReader.hasRangedUnit()) {
                    int total = GameState.slotCounts[GameState.currentSlot];
                    for (int other = 0; other < total; other++) {
                        if (GameState.slotState[GameState.currentSlot][other] == 1) {
                            GameState.slotState[GameState.currentSlot][other] = 2;
                            break;
                        }
                    }
                }
            }

            // State 2 starts the walk. The player targets the unit's tile from params[5] and
            // params[6], the tile is copied into targetX and targetY, and busy holds input until
            // the visit ends.
            if (state == 2) {
                GameState.busy = true;
                BitReader.resetState();
                GameState.hasPlayer = true;
                int tileX = findUnit(GameState.units[index]).params[5];
                int tileY = findUnit(GameState.units[index]).params[6];
                GameState.player.setTarget(tileX, tileY);
                GameState.targetX = tileX;
                GameState.targetY = tileY;
                GameState.slotState[GameState.currentSlot][index] = 3;
            }

            if (state == 3) {
                GameState.busy = true;
                if (GameState.units[index] != null) {
                    PlayerUnit unit = findUnit(GameState.units[index]);
                    int tileX = unit.params[5];
                    int tileY = unit.params[6];
                    // Standing on the unit's tile stops the player whatever the path state is;
                    // arrival also needs the path state checked next.
                    if (tileX == GameState.player.tileX && tileY == GameState.player.tileY) {
                        GameState.player.requestStop();
                    }

                    // Arrival needs both the matching tile and a path state of 0 or 2. In trial
                    // with energy below 1, the slot stays in state 3 and the pause menu shows
                    // instead.
                    if ((GameState.player.pathData[0] == 0 || GameState.player.pathData[0] == 2)
                            && tileX == GameState.player.tileX && tileY == GameState.player.tileY) {
                        if (GameState.energy < 1 && GameState.trial) {
                            RandomSource.resetAll();
                            GameMenu.showPauseMenu();
                        } else {
                            GameState.slotState[GameState.currentSlot][index] = 4;
                        }
                    }
                }
            }

            // State 4 is the timed visit, with the player facing the unit's centre. With unit x
            // 100 and params[3] 40 the centre is 120, so a player at 130 gets animation 12 and one
            // at 110 gets animation 13.
            if (state == 4) {
                GameState.busy = true;
                GameState.selectedIndex = 0;
                PlayerUnit slotUnit = GameState.units[index];
                PlayerUnit unit = findUnit(slotUnit);
                int halfWidth = unit.params[3] >> 1;
                if (GameState.player.getX() > unit.getX() + halfWidth) {
                    GameState.player.sprite.setAnimation(12, -1);
                } else {
                    GameState.player.sprite.setAnimation(13, -1);
                }

                int timer = GameState.slotTimer[GameState.currentSlot][index];
                // The timer grows by 3 per tick and the visit finishes once it is above 100.
                // Starting from 0 this takes 34 ticks (34 × 3 = 102).
                timer += 3;
                GameState.slotTimer[GameState.currentSlot][index] = timer;
                if (GameState.slotTimer[GameState.currentSlot][index] > 100) {
                    GameState.busy = false;
                    GameState.doneCount[GameState.currentSlot]++;
                    GameState.eventScores[GameState.targetRow]++;
                    // The current slot's row of slotKinds is searched from index 11 down for the
                    // unit's uid, and the first match marks that kind done. When nothing matches,
                    // found stays -1.
                    int kindIndex = 11;
                    int found;
                    while (true) {
                        if (kindIndex < 0) {
                            found = -1;
                            break;
                        }

                        if (slotUnit.uid == GameState.slotKinds[GameState.currentSlot][kindIndex]) {
                            found = kindIndex;
                            break;
                        }

                        kindIndex--;
                    }

                    GameState.slotDone[GameState.currentSlot][found] = true;
                    GameStateIO.applyEvent(slotUnit);
                    GameState.addAchievementProgress(8, 0);
                    // Stored as 100, the same timer value rebuildSlots gives restored entries.
                    GameState.slotTimer[GameState.currentSlot][index] = 100;
                    // Counting the entries still waiting in state 1 decides the exit. With any
                    // waiting, this entry goes to state 7 and its unit is hidden so the next one
                    // can start. With none, it goes to state 5 and opens the choice menu.
                    int waiting = 0;
                    for (int other = GameState.slotCounts[GameState.currentSlot] - 1; other >= 0; other--) {
                        if (GameState.slotState[GameState.currentSlot][other] == 1) {
                            waiting++;
                        }
                    }

                    if (waiting > 0) {
                        GameState.player.sprite.setAnimation(3, -1);
                        GameState.slotState[GameState.currentSlot][index] = 7;
                        unit.setEnabled(false);
                        GameStateIO.applyEvent(unit);
                    } else {
                        GameState.slotState[GameState.currentSlot][index] = 5;
                        GameState.player.sprite.setAnimation(-1, 1);
                        GameState.player.sprite.setAnimation(3, -1);
                        GameState.battleDone = true;
                        unit.setEnabled(true);
                        GameStateIO.applyEvent(unit);
                        // The choice menu is {-1} when BattleController.containsSlot(type) holds,
                        // and the phase-0 keys refuse to pick -1. It is {64} while the global
                        // state is 6, and {64, 66} otherwise.
                        if (BattleController.containsSlot(type)) {
                            GameState.menuItems = new int[]{-1};
                            GameState.selectedIndex = 0;
                        } else if (GameState.state == 6) {
                            GameState.menuItems = new int[]{64};
                        } else {
                            GameState.menuItems = new int[]{64, 66};
                        }
                    }

                    // Trial mode adds 1 energy per finished visit.
                    if (GameState.trial) {
                        GameLoop.addEnergy(1, false);
                    }

                    MissionManager.gainExperience(1);
                    int typeIndex;
                    // Mission trigger 2 receives typeTable columns 6–8 of the row findTypeIndex
                    // returns. A slot that has just reached its required count also fires trigger
                    // 4 and gains one more experience point.
                    if ((typeIndex = findTypeIndex(type)) >= 0) {
                        BattleController2.triggerMissions(2, -1, 1, GameState.typeTable[typeIndex][6], GameState.typeTable[typeIndex][7], GameState.typeTable[typeIndex][8]);
                        if (isComplete(GameState.currentSlot)) {
                            BattleController2.triggerMissions(4, GameState.currentSlot, 1, 0, 0, 0);
                            MissionManager.gainExperience(1);
                        }
                    }

                    // A completed slot opens the confirm overlay. From the next tick, isBusy stops
                    // the loop until command 134 closes it.
                    if (isComplete(GameState.currentSlot)) {
                        GameState.confirmOpen = true;
                        GameState.redraw = true;
                        BitReader.resetState();
                    }

                    // The slot's handle is cleared, dressed in the hero outfit and tint, then
                    // restyled by refreshEntry from typeTable[type][4].
                    BattleController.clearPanel(GameState.slotHandles[index]);
                    BattleController.dressWithTraits(GameState.slotHandles[index], GameState.heroOutfit, false);
                    BattleController.applyTint(GameState.slotHandles[index], GameState.heroTint);
                    refreshEntry(index, type);
                    if (!GameState.trial) {
                        // Outside trial mode, two independent 25% rolls can each add 1 energy or 1
                        // health with the true flag.
                        if (GameState.randomRange(0, 100) < 25) {
                            GameLoop.addEnergy(GameState.randomRange(1, 1), true);
                        }

                        if (GameState.randomRange(0, 100) < 25) {
                            GameLoop.addHealth(GameState.randomRange(1, 1), true);
                        }
                    }

                    EventPlayer.playEffect(31);
                    // The save runs after the state change above, so this entry, now in state 5 or
                    // 7, is recorded by saveSlotUnits.
                    saveSlotUnits();
                    GameState.redraw = true;
                }
            }

            // State 5 waits on the choice menu with the player facing the unit: animations 2 and
            // 3, split at the unit's centre as in state 4. A global state of 5 advances to 6 here
            // through EventPlayer.enterState.
            if (state == 5) {
                PlayerUnit unit = findUnit(GameState.units[index]);
                int halfWidth = unit.params[3] >> 1;
                if (GameState.player.getX() > unit.getX() + halfWidth) {
                    GameState.player.sprite.setAnimation(2, -1);
                } else {
                    GameState.player.sprite.setAnimation(3, -1);
                }

                if (GameState.state == 5) {
                    GameState.state = 6;
                    EventPlayer.enterState();
                }
            }

            // State 7 keeps the unit hidden. applyEvent fires only when the unit was still
            // enabled.
            if (state == 7) {
                PlayerUnit unit = findUnit(GameState.units[index]);
                if (unit.enabled) {
                    GameStateIO.applyEvent(unit);
                }

                unit.setEnabled(false);
            }

            // A bought entry passes through state 8 for one tick before it is removed in state 9.
            if (state == 8) {
                GameState.slotState[GameState.currentSlot][index] = 9;
            }

            // Removal must hit every parallel slot array at the same index, so they stay aligned
            // with units and slotHandles; slotCounts drops by one.
            if (state == 9) {
                // After the shift, the next entry sits at index, but the loop moves on to index +
                // 1. That entry is therefore first seen on the following tick.
                BitReader.shiftLeft(GameState.units, index);
                GameState.shiftIntArray(GameState.slotState[GameState.currentSlot], index);
                GameState.shiftIntArray(GameState.slotPhase[GameState.currentSlot], index);
                GameState.shiftIntArray(GameState.slotTarget[GameState.currentSlot], index);
                GameState.shiftIntArray(GameState.slotTimer[GameState.currentSlot], index);
                GameState.shiftHandles(GameState.slotHandles, index);
                GameState.shiftIntArray(GameState.slotStyle[GameState.currentSlot], index);
                GameState.shiftIntArray(GameState.slotType[GameState.currentSlot], index);
                GameState.slotCounts[GameState.currentSlot]--;
                saveSlotUnits();
            }

            // Phase 0 reads the choice menu's keys for entries in states 5 and 6. Entries in state
            // 7 never take input.
            if (phase == 0 && state != 7) {
                if (state == 5) {
                    // Each tick in state 5 keeps busy and redraw set and publishes the highlighted
                    // command in selectedCommand.
                    GameState.busy = true;
                    GameState.redraw = true;
                    GameState.selectedCommand = GameState.menuItems[GameState.selectedIndex];
                    switch (key) {
                        case 3:
                        case 10:
                            GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
                            break;
                        case 4:
                        case 12:
                            GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
                            break;
                        case 5:
                        case 11:
                            // Keys 5 and 11 store the picked command as the target and move to
                            // phase 1. The pick is applied on the next tick, because the phase
                            // check below uses the value read at the start of the pass.
                            if (GameState.menuItems[GameState.selectedIndex] != -1) {
                                GameState.slotTarget[GameState.currentSlot][index] = GameState.menuItems[GameState.selectedIndex];
                                GameState.slotPhase[GameState.currentSlot][index] = 1;
                                GameState.viewState = 2;
                                GameState.viewDirty = true;
                                GameState.busy = false;
                                GameState.selectedIndex = 0;
                                GameState.actionState = 0;
                            }
                            break;
                        case 18:
                            // Key 18 without a title picks 63 by overwriting the first menu entry.
                            // Phase 1 then hides the unit and puts the entry in state 7.
                            // actionState 2 sets this pick apart from a key-5 pick.
                            if (!GameState.hasTitle) {
                                GameState.menuItems[0] = 63;
                                GameState.slotTarget[GameState.currentSlot][index] = GameState.menuItems[0];
                                GameState.slotPhase[GameState.currentSlot][index] = 1;
                                GameState.viewState = 2;
                                GameState.viewDirty = true;
                                GameState.selectedIndex = 0;
                                GameState.busy = false;
                                GameState.actionState = 2;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (state == 6) {
                    // skipNext, set by command 134, swallows one tick of state-6 input.
                    if (GameState.skipNext) {
                        GameState.skipNext = false;
                    } else {
                        GameState.redraw = true;
                        GameState.busy = true;
                        GameState.selectedCommand = GameState.menuItems[GameState.selectedIndex];
                        GameState.confirmPending = true;
                        // The state-6 menu is rebuilt as {98} on every tick, before the keys are
                        // read.
                        GameState.menuItems = new int[]{98};
                        switch (key) {
                            case 5:
                            case 11:
                                // Keys 5 and 11 without a title pick 98 and move to phase 1; the
                                // title is raised only when the global state is not 0. With a
                                // title present, these keys only clear it.
                                if (!GameState.hasTitle) {
                                    if (GameState.state != 0) {
                                        GameState.hasTitle = true;
                                    }

                                    GameState.slotTarget[GameState.currentSlot][index] = GameState.menuItems[GameState.selectedIndex];
                                    GameState.slotPhase[GameState.currentSlot][index] = 1;
                                    GameState.viewState = 2;
                                    GameState.viewDirty = true;
                                    GameState.selectedIndex = 0;
                                    if (GameState.menuItems[GameState.selectedIndex] == 98) {
                                        GameState.busy = false;
                                    }
                                } else {
                                    GameState.hasTitle = false;
                                }

                                GameState.actionState = 0;
                                break;
                            case 18:
                                if (!GameState.hasTitle) {
                                    // Without a title and with the global state at 6, key 18
                                    // returns from handleKeys at once, so the remaining entries
                                    // are not processed this tick.
                                    if (GameState.state == 6) {
                                        return;
                                    }

                                    // In any other global state, key 18 picks 99, the cancel
                                    // target that phase 1 handles.
                                    GameState.menuItems[0] = 99;
                                    GameState.slotTarget[GameState.currentSlot][index] = GameState.menuItems[0];
                                    GameState.slotPhase[GameState.currentSlot][index] = 1;
                                    GameState.viewState = 2;
                                    GameState.viewDirty = true;
                                    GameState.selectedIndex = 0;
                                    GameState.busy = false;
                                    GameState.actionState = 2;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // While menuPhase is 1, the try-on on sprite 28 is redone every tick for an entry in
            // state 6.
            if (state == 6 && GameState.menuPhase == 1) {
                BattleController.dressWithTraits(GameState.sprites[28], GameState.heroOutfit, true);
                BattleController.applyTint(GameState.sprites[28], GameState.heroTint);
                BattleController.tryOn(16, type);
            }

            if (phase == 1) {
                if (state == 5) {
                    // Target 64 starts the try-on. The entry moves to state 6, sprite 28 is
                    // cleared, dressed and tinted, type is tried on, the player is shown and the
                    // menu becomes {98}.
                    if (target == 64) {
                        EventPlayer.playEffect(31);
                        GameState.slotState[GameState.currentSlot][index] = 6;
                        BattleController.clearPanel(GameState.sprites[28]);
                        BattleController.dressWithTraits(GameState.sprites[28], GameState.heroOutfit, true);
                        BattleController.applyTint(GameState.sprites[28], GameState.heroTint);
                        BattleController.tryOn(16, type);
                        GameState.redraw = true;
                        GameState.player.setEnabled(true);
                        RandomSource.resetState();
                        GameState.menuItems = new int[]{98};
                    }

                    // With a title present, the tile images are dropped, and targets 63 and 66 are
                    // not applied this tick.
                    if (GameState.hasTitle) {
                        BitReader.dropTileImages();
                    } else if (target == 63) {
                        GameState.slotState[GameState.currentSlot][index] = 7;
                        PlayerUnit unit = findUnit(GameState.units[index]);
                        unit.setEnabled(false);
                        GameStateIO.applyEvent(unit);
                        GameState.confirmPending = false;
                        GameState.redraw = false;
                    } else if (target == 66) {
                        // A positive price is paid in the second currency, otherwise in coins.
                        if (price > 0) {
                            // Buying with money moves the entry to state 8 for removal and adds
                            // type to the bucket. When BattleController.allSlotsPresent() then
                            // holds, the screen is filled through fillAlphaRect with the set fill
                            // color, and bucketSlot is added as well.
                            if (GameState.money >= price) {
                                GameState.slotState[GameState.currentSlot][index] = 8;
                                BattleController.addToBucket(type);
                                GameState.addCash(price, false);
                                MissionManager.countPurchaseAchievements(type, false);
                                MissionManager.triggerPurchaseMissions(type);
                                EventPlayer.playEffect(28);
                                GameState.confirmPending = false;
                                GameState.redraw = false;
                                if (BattleController.allSlotsPresent()) {
                                    GameState.setFillColor(-1358954496);
                                    GameState.fillAlphaRect(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                                    GameState.bufDirty = true;
                                    BattleController.addToBucket(GameState.bucketSlot);
                                }
                            } else {
                                // Without enough money the purchase is refused, confirmPending is
                                // cleared and the about screen is shown. The entry stays in state
                                // 5.
                                GameState.confirmPending = false;
                                GameMenu.showAboutScreen();
                            }
                        } else {
                            // The coin price is column 12 of the same row. Without enough coins,
                            // showDefaultMenuQ is shown and the entry stays in state 5.
                            short coinPrice = GameState.typeTable[type][12];
                            if (GameState.coins >= coinPrice) {
                                GameState.slotState[GameState.currentSlot][index] = 8;
                                BattleController.addToBucket(type);
                                GameState.addCoins(coinPrice, false);
                                MissionManager.countPurchaseAchievements(type, true);
                                MissionManager.triggerPurchaseMissions(type);
                                EventPlayer.playEffect(28);
                                GameState.redraw = false;
                                if (BattleController.allSlotsPresent()) {
                                    GameState.setFillColor(-1358954496);
                                    GameState.fillAlphaRect(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                                    GameState.bufDirty = true;
                                    BattleController.addToBucket(GameState.bucketSlot);
                                }
                            } else {
                                GameMenu.showDefaultMenuQ();
                            }
                        }
                    }
                } else if (state == 6) {
                    GameState.menuItems = new int[]{98};
                    // In state 6, target 99 cancels unless the event player is in state 6. The
                    // entry goes to state 7, the unit and the player are hidden, flags are reset
                    // and the hero's look is restored.
                    if (target == 99 && !EventPlayer.isState(6)) {
                        if (GameState.hasTitle) {
                            BitReader.dropTileImages();
                        } else {
                            GameState.confirmPending = false;
                            GameState.slotState[GameState.currentSlot][index] = 7;
                            PlayerUnit unit = findUnit(GameState.units[index]);
                            unit.setEnabled(false);
                            GameStateIO.applyEvent(unit);
                            GameState.redraw = false;
                            GameState.player.setEnabled(false);
                            GameLoop.resetFlags();
                            BattleController.restoreHeroLook();
                            GameState.menuPhase = 0;
                        }
                    } else {
                        // Target 98 buys the tried-on item as in state 5, then also resets flags,
                        // hides the player and calls runFinish. Entries are cleared only when the
                        // event player is in state 6.
                        if (target == 98) {
                            if (price > 0) {
                                if (GameState.money >= price) {
                                    EventPlayer.playEffect(28);
                                    GameState.slotState[GameState.currentSlot][index] = 8;
                                    BattleController.addToBucket(type);
                                    GameState.addCash(price, false);
                                    MissionManager.countPurchaseAchievements(type, false);
                                    if (EventPlayer.isState(6)) {
                                        GameLoop.resetFlags();
                                        TileGameEngine.clearEntries();
                                    } else {
                                        GameState.redraw = false;
                                        GameLoop.resetFlags();
                                    }

                                    GameState.player.setEnabled(false);
                                    MissionManager.triggerPurchaseMissions(type);
                                    runFinish();
                                    GameState.confirmPending = false;
                                    if (BattleController.allSlotsPresent()) {
                                        GameState.setFillColor(-1358954496);
                                        GameState.fillAlphaRect(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                                        GameState.bufDirty = true;
                                        BattleController.addToBucket(GameState.bucketSlot);
                                    }
                                } else {
                                    GameState.confirmPending = false;
                                    GameMenu.showAboutScreen();
                                }
                            } else {
                                short coinPrice = GameState.typeTable[type][12];
                                if (GameState.coins >= coinPrice) {
                                    GameState.slotState[GameState.currentSlot][index] = 8;
                                    BattleController.addToBucket(type);
                                    GameState.addCoins(coinPrice, false);
                                    MissionManager.countPurchaseAchievements(type, true);
                                    if (EventPlayer.isState(6)) {
                                        GameLoop.resetFlags();
                                        TileGameEngine.clearEntries();
                                    } else {
                                        GameState.redraw = false;
                                        GameLoop.resetFlags();
                                    }

                                    GameState.player.setEnabled(false);
                                    MissionManager.triggerPurchaseMissions(type);
                                    runFinish();
                                    if (BattleController.allSlotsPresent()) {
                                        GameState.setFillColor(-1358954496);
                                        GameState.fillAlphaRect(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                                        GameState.bufDirty = true;
                                        BattleController.addToBucket(GameState.bucketSlot);
                                    }
                                } else {
                                    GameMenu.showDefaultMenuQ();
                                }
                            }
                        }

                        // Restoring the hero's look and resetting menuPhase run for every target
                        // other than a cancel, whether or not the purchase succeeded.
                        BattleController.restoreHeroLook();
                        GameState.menuPhase = 0;
                    }
                }

                // Phase returns to 0 after each applied target, so a target acts once. A refused
                // purchase leaves the entry in its state for another choice.
                GameState.slotPhase[GameState.currentSlot][index] = 0;
            }
        }
    }

    /**
     * Opens a hub mode after clearing layers 17–20, and stores the mode in subState with menuLevel
     * 1. Mode 0 is the hub grid, 1 the option pages, 2 the level list, 3 the inventory and 4 the
     * row table; other values only clear the layers.
     */
    public static void enterMode(int storeMode) {
        MapHelper.clearLayer(18);
        MapHelper.clearLayer(17);
        MapHelper.clearLayer(19);
        MapHelper.clearLayer(20);
        GameState.subState = storeMode;
        GameState.menuLevel = 1;
        switch (storeMode) {
            case 0:
                SpriteView.loadSprite(13, "/6");
                SpriteView.loadSprite(86, "/6");
                TileGameEngine.clearEntries();
                TileGameEngine.addRange(9, 0, 25);
                // These are the hub grid's eight commands, which handleMainCommand handles;
                // resetToMenu sets the same list.
                GameState.menuItems = new int[]{9, 12, 6, 15, 3, 18, 21, 24};
                GameState.selectedIndex = 0;
                GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
                return;
            case 1:
                GameEngine.ensureLoaded(18);
                // Mode 1 reopens whichever page setPage last stored in currentPage.
                setPage(GameState.currentPage);
                return;
            case 2: {
                GameEngine.ensureLoaded(17);
                GameEngine.ensureLoaded(17);
                GameState.hasPending = false;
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
                    default:
                        break;
                }

                SpriteView.loadSprite(103, "/6");
                GameState.resultMode = 2;
                // Clearing locked ends any promotion lock left by updateTick. maxLevels becomes 3,
                // matching stat blocks 0–2 and the three stars refreshSlots draws.
                GameState.locked = false;
                int sheet = MapHelper.getOriginalCell(17, 3, 5);
                int frame = MapHelper.getOriginalCell(17, 3, 7);
                // Row pitch is the frame's getHeight plus 2. For example, 40 gives a step of 42,
                // and levelSum -84 then maps to level 2.
                GameState.step = GameState.sprites[sheet].getHeight(frame) + 2;
                GameState.maxLevels = 3;
                GameState.setLimit(115);
                TileGameEngine.addRange(17, 0, 29);
                if (GameState.levelData != null) {
                    // Levels whose unlock value (field 13) is above level get field 14 set
                    // to 2, 4, 6, … in row order; refreshSlots shows it as the unlock cost. This
                    // writes into levelData itself, and repeated calls write the same values.
                    short order = 0;
                    for (short row = 0; row < GameState.levelData.length; row++) {
                        short[] entry;
                        if ((entry = GameState.levelData[row]) != null && 14 < entry.length && entry[13] > GameState.level) {
                            order++;
                            entry[14] = (short) (order << 1);
                        }
                    }
                }

                // Missing stats, on a first open or after loadProgress found a save with every
                // stat and progress at 0, start as -1. refreshSlots shows -1 as locked until the
                // unlock below.
                if (GameState.levelStats == null) {
                    GameState.levelStats = new int[25];
                    for (int level = 0; level < 25; level++) {
                        GameState.levelStats[level] = -1;
                    }
                }

                // Every level whose unlock value in field 13 is at most the player's level, and
                // whose stat is still negative, opens at 0. A row missing from levelData reads -1
                // here, so it opens whenever level is at least -1.
                for (int level = 0; level < 25; level++) {
                    if (getArrayValue(level, 13) <= GameState.level && GameState.levelStats[level] < 0) {
                        GameState.levelStats[level] = 0;
                    }
                }

                if (GameState.levelProgress == null) {
                    GameState.levelProgress = new int[25];
                }

                // The scroll returns to the top, so getScrollIndex gives level 0 and
                // refreshSlots(0) draws it.
                GameState.levelSum = 0;
                refreshSlots(0);
                MapHelper.resumeMusic();
                GameState.redraw = true;
                MenuUi.buildFilterList();
                GameState.resetPending = false;
                GameState.selectedIndex = 0;
                GameState.prevSel = 0;
                MenuUi.clearState();
                GameState.flushFrame();
                return;
            }
            case 3: {
                GameEngine.ensureLoaded(19);
                GameState.hasPending = false;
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
                    default:
                        break;
                }

                SpriteView.loadSprite(13, "/6");
                SpriteView.loadSprite(81, "/6");
                GameEngine.ensureLoaded(19);
                // These are the inventory grid's parameters. cellSpan is 10 / 9 = 1 in integer
                // arithmetic, and fastMode sets 1 regardless, so the first range added covers
                // entries 0 to 11 + 9 − 1 = 19.
                GameState.rowCount = 9;
                GameState.rowStep = 1;
                GameState.colStart = 4;
                GameState.colStep = 5;
                GameState.colEnd = 8;
                GameState.cellSpan = 10 / GameState.rowCount;
                if (GameState.fastMode) {
                    GameState.cellSpan = 1;
                }

                GameState.setLimit(100);
                TileGameEngine.addRange(19, 0, 11 + GameState.rowCount * GameState.cellSpan - 1);
                TileGameEngine.addRange(19, 21, 50);
                TileGameEngine.addRange(19, 20, 20);
                // Element 20 of layer 19 gets 1 when the cursor is at 0, and 0 otherwise.
                MapHelper.setCell(19, 20, 15, GameState.selectedIndex == 0 ? 1 : 0);
                if (GameState.fastMode) {
                    // fastMode copies an original cell value of element 7 into two more of its
                    // cells and disables entry 7. It adds entries 51–57 with 53–55 flagged off,
                    // and removes entry 2 and range 31–32.
                    int cell = MapHelper.getOriginalCell(19, 7, 7);
                    MapHelper.setCell(19, 7, 9, cell);
                    MapHelper.setCell(19, 7, 11, cell);
                    TileGameEngine.setEntryEnabled(19, 7, false);
                    TileGameEngine.addRange(19, 53, 55);
                    TileGameEngine.setRangeFlags(19, 53, 55, false);
                    TileGameEngine.addRange(19, 51, 52);
                    TileGameEngine.addRange(19, 56, 57);
                    TileGameEngine.removeEntry(19, 2);
                    GameState.removeRange(19, 31, 32);
                }

                MapHelper.getOriginalCell(19, 11 + GameState.rowCount, 3);
                MapHelper.getOriginalCell(19, 11, 3);
                GameState.redraw = true;
                RandomSource.updateFrame();
                // Saved only when ensureSlots reports it created slots.
                if (Inventory.ensureSlots()) {
                    GameStateIO.saveGameState(true);
                }

                // The inventory opens on the saved tab and tab index. currentItem is forced to 17
                // unless tab is 1.
                Inventory.setScreen(GameState.tab);
                Inventory.selectTab(GameState.tabIndex);
                if (GameState.tab != 1) {
                    GameState.currentItem = 17;
                }
                return;
            }
            case 4: {
                GameEngine.ensureLoaded(20);
                GameState.hasPending = false;
                SpriteView.loadSprite(11, "/6");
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
                    default:
                        break;
                }

                int total;
                // rowTable gets one row per index below the last levelBounds value, each holding a
                // column, a section and a group.
                GameState.rowTable = new int[total = GameState.levelBounds[GameState.levelBounds.length - 1]][3];
                int group = -1;
                for (int row = 0; row < total; row++) {
                    int column = -1;
                    int section;
                    // Find the section whose start index is the last one not above this row.
                    for (section = 0; section < GameState.levelBounds.length - 1 && row >= GameState.levelBounds[section + 1]; section++) {
                    }

                    if (section < GameState.levelBounds.length) {
                        // Section 0 places offsets 0 and 1 in columns 0 and 1, and other sections
                        // place only offset 0, in column 0. Every later row goes to column 2 and
                        // takes the next group number, counted across all sections. With
                        // levelBounds {0, 3, 5}: rows 0 and 1 get columns 0 and 1, row 2 gets
                        // column 2 and group 0, row 3 gets section 1 and column 0, and row 4 gets
                        // column 2 and group 1.
                        int offset = row - GameState.levelBounds[section];
                        int limit;
                        if (section == 0) {
                            limit = 1;
                        } else {
                            limit = 0;
                        }

                        if (offset <= limit) {
                            column = offset;
                        } else {
                            column = 2;
                            group++;
                        }
                    }

                    // group stays -1 for rows before the first column-2 row.
                    GameState.rowTable[row][0] = column;
                    GameState.rowTable[row][1] = section;
                    GameState.rowTable[row][2] = group;
                }

                GameState.setLimit(100);
                TileGameEngine.addRange(20, 0, 8);
                // The row screen starts on tab 0 with the two-command menu {5, 7} and the sub-menu
                // closed.
                GameState.menuItems = new int[]{5, 7};
                GameState.selectedIndex = 0;
                GameState.currentTab = 0;
                GameState.subMenuOpen = false;
                Inventory.showTab(GameState.currentTab, true);
                GameState.redraw = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called after a try-on purchase. When a title was shown, it is cleared and the global state
     * moves to 8; otherwise nothing changes.
     */
    private static void runFinish() {
        if (GameState.hasTitle) {
            GameState.hasTitle = false;
            GameState.state = 8;
        }
    }

    /**
     * Store page commands. Ids without a case are item entries: action − 16 gives pageItem in
     * blocks of 12 per category and 5 per column, matching the entry layout in setTabsEnabled.
     */
    public static void handleMenuCommand(int action) {
        switch (action) {
            case 14:
                // Command 14 closes the items page. Layer 9 and page 0 are restored, entries 0 and
                // 13–51 of layer 18 are removed, and the per-screen layout group loads only when
                // titleState is 0.
                MapHelper.clearLayer(9);
                resetScreen();
                GameState.hasPending = false;
                MenuUi.loadLayoutGroup(17);
                SpriteView.loadSprite(15, "/6");
                if (GameState.titleState == 0) {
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
                        default:
                            break;
                    }
                }

                TileGameEngine.removeEntry(18, 0);
                GameState.removeRange(18, 13, 51);
                // A pending tab of 1 or 4 opens that screen with its menu and is then consumed.
                // The switch to screen 0 below follows regardless.
                if (GameState.pendingTab == 1) {
                    GameState.menuItems = new int[]{14, 15, 16};
                    GameState.selectedIndex = 0;
                    GameLoop.changeScreen(GameState.pendingTab);
                    GameState.pendingTab = -1;
                } else if (GameState.pendingTab == 4) {
                    GameState.menuItems = new int[]{20, 22, 24, 26};
                    GameState.selectedIndex = 0;
                    GameLoop.changeScreen(GameState.pendingTab);
                    GameState.pendingTab = -1;
                }

                // Both prompts, entries 57–63 and 52–56, are removed and the tab entries
                // re-enabled before any pending action is replayed.
                GameLoop.changeScreen(0);
                GameState.redraw = false;
                GameState.hasPending = false;
                EventPlayer.playEffect(27);
                GameState.removeRange(18, 57, 63);
                GameState.removeRange(18, 52, 56);
                setTabsEnabled(true);
                // A pending action of 4 or 1 reopens that screen after the switch to screen 0. Any
                // other value ends the command here, with pendingAction unchanged.
                if (GameState.pendingAction != 4 && GameState.pendingAction != 1) {
                    break;
                }

                GameLoop.changeScreen(GameState.pendingAction);
                // Action 4 rebuilds layer 11's panel with limit 50, item 1 flagged off and entry
                // 39 labelled with winCount. At tutorial step 4, BattleController2 first receives
                // input 4.
                if (GameState.pendingAction == 4) {
                    if (GameState.tutorialStep == 4) {
                        BattleController2.handleInput(4);
                    }

                    GameState.skipDraw = true;
                    GameState.selectedIndex = 0;
                    GameState.overlayShown = true;
                    GameState.setLimit(50);
                    TileGameEngine.addRange(11, 1, 1);
                    GameState.setItemFlag(11, 1, false);
                    TileGameEngine.addRange(11, 13, 13);
                    TileGameEngine.addRange(11, 16, 16);
                    TileGameEngine.addRange(11, 20, 29);
                    TileGameEngine.addRange(11, 4, 5);
                    TileGameEngine.addRange(11, 8, 9);
                    TileGameEngine.addRange(11, 39, 39);
                    TileGameEngine.setEntryLabel(11, 39, "" + GameState.winCount);
                }

                if (GameState.pendingAction == 1) {
                    GameState.selectedIndex = 0;
                    GameState.menuItems = new int[]{48, 46};
                }

                // The saved list becomes the pending list again, and pendingAction is consumed.
                GameState.pendingList = GameState.savedList;
                GameState.redraw = true;
                GameState.pendingAction = -1;
                return;

            // Command 15 returns to page 0 and re-enables the tab entries.
            case 15:
                EventPlayer.playEffect(27);
                resetScreen();
                setTabsEnabled(true);
                return;

            // Command 55 dismisses the refusal notice and restores the page's six-command menu.
            case 55:
                GameState.removeRange(18, 52, 56);
                setTabsEnabled(true);
                GameState.menuItems = new int[] {18, 23, 30, 35, 42, 47};
                GameState.selectedIndex = 0;
                GameState.skipDraw = false;
                return;

            case 60: {
                // Command 60 uses the item the default branch picked, splitting pageItem the same
                // way. category is categoryIndex × 3 + colIndex, so tab 1 gives 3 and 4 and tab 2
                // gives 6 and 7. Example: pageItem 19 gives tab 1, column 1, category 4, a refill
                // to maxEnergy.
                int categoryIndex = GameState.pageItem / 12;
                int colIndex = (GameState.pageItem % 12 - 1) / 5;
                int category = categoryIndex * 3 + colIndex;
                GameState.menuItems = new int[] {18, 23, 30, 35, 42, 47};
                GameState.selectedIndex = 0;
                // The count was checked to be positive when the default branch opened this prompt;
                // flattenTabs copies the new value back to purchaseCounts.
                GameState.tabCounts[categoryIndex][colIndex]--;
                flattenTabs();
                updateTabLabels();
                // Category 3 adds 3 energy and category 4 fills to maxEnergy; category 6 adds 3
                // health and category 7 fills to maxHealth, all with the true flag. Other
                // categories change nothing.
                switch (category) {
                    case 3:
                        GameLoop.addEnergy(3, true);
                        break;
                    case 4:
                        GameLoop.addEnergy(GameState.maxEnergy, true);
                        break;
                    case 6:
                        GameLoop.addHealth(3, true);
                        break;
                    case 7:
                        GameLoop.addHealth(GameState.maxHealth, true);
                        break;
                    default:
                        break;
                }
                GameState.removeRange(18, 57, 63);
                setTabsEnabled(true);
                return;
            }
            // Command 62 cancels the prompt with no change to stock.
            case 62:
                EventPlayer.playEffect(27);
                GameState.removeRange(18, 57, 63);
                setTabsEnabled(true);
                GameState.menuItems = new int[] {18, 23, 30, 35, 42, 47};
                GameState.selectedIndex = 0;
                return;

            default:
                // Item entries start at 16: pageItem = 12 × tab + 1 + 5 × column + offset.
                // Example: action 35 gives pageItem 19, whose remainder 7 gives column (7 − 1) / 5
                // = 1 and offset 1, in tab 1.
                GameState.pageItem = action - 16;
                int categoryIndex = GameState.pageItem / 12;
                int colIndex = (GameState.pageItem % 12 - 1) / 5;
                int offset = (GameState.pageItem % 12 - 1) % 5;
                // Offset 2 opens BitReader.enterScreen, with mode 0 for tab 1 and mode 1
                // otherwise.
                if (offset == 2) {
                    int mode = 1;
                    if (categoryIndex == 1) {
                        mode = 0;
                    }

                    BitReader.enterScreen(mode);
                } else {
                    if (offset == 1) {
                        // Offset 1 asks to use an item when its stock is positive and the tab is 1
                        // or 2; otherwise it opens the same screen as offset 2. Other offsets do
                        // nothing.
                        if (GameState.tabCounts[categoryIndex][colIndex] > 0 && categoryIndex >= 1) {
                            boolean locked = false;
                            // idx 2–3 are category 1 and idx 4–5 are category 2. Each pair is
                            // refused once its threshold comparison holds, and kindTable row idx
                            // − 2 supplies the name shown in the prompt.
                            int idx = (categoryIndex << 1) + colIndex;
                            switch (idx) {
                                case 2:
                                case 3:
                                    if (GameState.energy >= GameState.maxEnergy) {
                                        locked = true;
                                    }
                                    break;

                                case 4:
                                case 5:
                                    if (GameState.health >= GameState.maxHealth) {
                                        locked = true;
                                    }
                                    break;

                                default:
                                    break;
                            }

                            // An allowed use shows the prompt (entries 57–63) with commands 60 and
                            // 62, and disables the tabs until one of them is picked.
                            if (!locked) {
                                TileGameEngine.addRange(18, 57, 63);
                                // The prompt's template is the string whose id is stored in field
                                // 11 of element 59 on layer 18.
                                String template = GameState.getString(GameEngine.layers[18][59][11]);
                                GameState.menuItems = new int[] {60, 62};
                                GameState.selectedIndex = 0;
                                GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
                                GameState.skipDraw = true;
                                short id;
                                switch (idx) {
                                    case 2:
                                        id = GameState.kindTable[0][3];
                                        break;
                                    case 3:
                                        id = GameState.kindTable[1][3];
                                        break;
                                    case 4:
                                        id = GameState.kindTable[2][3];
                                        break;
                                    case 5:
                                        id = GameState.kindTable[3][3];
                                        break;
                                    default:
                                        id = -1;
                                        break;
                                }

                                TileGameEngine.setEntryLabel(18, 59, GameState.formatText(template, GameState.getString(id)));
                                setTabsEnabled(false);
                                return;
                            }

                            // A refused use shows notice entries 52–56 with command 55. For energy
                            // the notice cell of element 53 is restored, and for health 1281 is
                            // written into it.
                            GameState.menuItems = new int[] {55};
                            GameState.selectedIndex = 0;
                            GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
                            GameState.skipDraw = true;
                            if (idx >= 2 && idx <= 3) {
                                MapHelper.restoreCell(18, 53, 11);
                            } else if (idx >= 4) {
                                MapHelper.setCell(18, 53, 11, 1281);
                            }

                            TileGameEngine.addRange(18, 52, 56);
                            setTabsEnabled(false);
                            return;
                        }

                        int mode = 1;
                        if (categoryIndex == 1) {
                            mode = 0;
                        }

                        BitReader.enterScreen(mode);
                    }
                }
                break;
        }
    }

    /**
     * Draws the help overlay only while helpOpen. A complete slot gets the short version, with
     * string 1139 and button 125; otherwise elements 120–126 are drawn according to their type.
     */
    public static void drawHelpPanel() {
        if (!GameState.helpOpen) {
            return;
        }

        if (isComplete(GameState.currentSlot)) {
            GameState.setPanelState(7, 119);
            MapHelper.setCell(7, 120, 11, 1139);
            GameLoop.drawLabel(7, 120);
            GameState.drawButton(7, 125, TileGameEngine.gateByIdle(125 == GameState.command), false);
            GameLoop.drawLabel(7, 126);
            return;
        }

        MapHelper.restoreCell(7, 120, 11);
        GameState.setPanelState(7, 119);

        // Element type 3 is a label, 2 a panel and 1 a button. A button is highlighted when it is
        // the current command, gated by TileGameEngine.gateByIdle.
        for (int element = 120; element <= 126; ++element) {
            int tileIndex;
            if ((tileIndex = MapHelper.getElementType(7, element)) == 3) {
                if (element == 120) {
                    // Element 120's template is filled twice: the inner call inserts the done
                    // count and the outer call the required count. Element 123 repeats the
                    // required count.
                    String text = GameState.formatNumber(GameState.formatNumber(GameState.getString(MapHelper.getOriginalCell(7, element, 11)), "%d", GameState.doneCount[GameState.currentSlot]), "%d", GameState.requiredCount[GameState.currentSlot]);
                    GameState.drawText(GameState.graphics, text, 7, 120);
                    String required = "" + GameState.requiredCount[GameState.currentSlot];
                    GameState.drawText(GameState.graphics, required, 7, 123);
                } else {
                    GameLoop.drawLabel(7, element);
                }
            } else if (tileIndex == 2) {
                GameState.setPanelState(7, element);
            } else if (tileIndex == 1) {
                GameState.drawButton(7, element, TileGameEngine.gateByIdle(element == GameState.command), false);
            }
        }
    }

    /**
     * Creates the six records once, each set to -1 for no record. An existing array is left alone.
     */
    public static void ensureRecords() {
        if (GameState.slotInts == null) {
            GameState.slotInts = new int[6];

            for (int index = 0; index < GameState.slotInts.length; ++index) {
                GameState.slotInts[index] = -1;
            }
        }
    }

    /**
     * For tab t and column c, the base is 17 + 12t + 5c, with the label at base + 1 and the button
     * at base + 2; handleMenuCommand decodes the same layout. Entries 14 and 15 follow the same
     * switch.
     */
    private static void setTabsEnabled(boolean enabled) {
        for (int tab = 0; tab < GameState.tabCounts.length; tab++) {
            int base = 16 + tab * 12 + 1;
            for (int column = 0; column < GameState.tabCounts[tab].length; column++) {
                int buttonEntry = base + column * 5 + 2;
                int labelEntry = base + column * 5 + 1;
                TileGameEngine.setEntryEnabled(18, buttonEntry, enabled);
                TileGameEngine.setEntryEnabled(18, labelEntry, enabled);
            }
        }

        if (enabled) {
            TileGameEngine.setEntryEnabled(18, 14, true);
            TileGameEngine.setEntryEnabled(18, 15, true);
            return;
        }

        TileGameEngine.setEntryEnabled(18, 14, false);
        TileGameEngine.setEntryEnabled(18, 15, false);
    }

    /**
     * Writes tabCounts back into purchaseCounts row by row (tab 0 columns 0 and 1, then tab 1,
     * then tab 2). This is the inverse of createTabs and reloadTabs.
     */
    private static void flattenTabs() {
        int next = 0;
        for (int tab = 0; tab < GameState.tabCounts.length; tab++) {
            for (int column = 0; column < GameState.tabCounts[tab].length; column++) {
                GameState.purchaseCounts[next++] = GameState.tabCounts[tab][column];
            }
        }
    }

    /**
     * Clears the slot's handle and restyles it by typeTable[type][4]: 0 basic, 1 frame, 2 and 5
     * flat, 3 layered. Any other value leaves the handle cleared.
     */
    private static void refreshEntry(int index, int type) {
        BattleController.clearPanel(GameState.slotHandles[index]);
        switch (GameState.typeTable[type][4]) {
            case 0:
                BattleController.applyBasicStyle(GameState.slotHandles[index], type, false);
                return;
            case 1:
                BattleController.applyFrameStyle(GameState.slotHandles[index], type, false);
                return;
            case 2:
            case 5:
                BattleController.applyFlatStyle(GameState.slotHandles[index], type, false);
                return;
            case 3:
                BattleController.applyLayeredStyle(GameState.slotHandles[index], type, false);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the unit clipped to the union of its box's overlaps with each clip region. Boxes and
     * regions are left, top, right, bottom. A null bounds is computed from the unit, and when
     * nothing overlaps, nothing is drawn.
     */
    public static void drawClipped(PlayerUnit unit, int[] bounds) {
        if (unit != null && GameState.clipCount > 0) {
            if (bounds == null && (bounds = unit.computeBounds()) == null) {
                return;
            }

            boolean found = false;
            boolean grown = false;
            for (int region = 0; region < GameState.clipCount; region++) {
                int[] rect;
                if ((rect = GameState.clipRegions[region]) != null) {
                    // The overlap test is strict, so a box that only touches a region's edge is
                    // skipped.
                    if (bounds[0] < rect[2] && bounds[1] < rect[3] && bounds[2] > rect[0] && bounds[3] > rect[1]) {
                        int left = bounds[0];
                        int top = bounds[1];
                        int right = bounds[2];
                        int bottom = bounds[3];
                        if (bounds[0] < rect[0]) {
                            left = rect[0];
                        }
                        if (bounds[1] < rect[1]) {
                            top = rect[1];
                        }
                        if (bounds[2] > rect[2]) {
                            right = rect[2];
                        }
                        if (bounds[3] > rect[3]) {
                            bottom = rect[3];
                        }

                        // The first overlap sets clipRect, and each later one widens it. Example:
                        // box (10,10,50,50) with region (0,0,30,30) gives (10,10,30,30); region
                        // (20,20,60,60) then adds (20,20,50,50), widening the rectangle to
                        // (10,10,50,50).
                        if (found) {
                            if (GameState.clipRect[0] > left) {
                                GameState.clipRect[0] = left;
                                grown = true;
                            }
                            if (GameState.clipRect[1] > top) {
                                GameState.clipRect[1] = top;
                                grown = true;
                            }
                            if (GameState.clipRect[2] < right) {
                                GameState.clipRect[2] = right;
                                grown = true;
                            }
                            if (GameState.clipRect[3] < bottom) {
                                GameState.clipRect[3] = bottom;
                                grown = true;
                            }
                        } else {
                            found = true;
                            GameState.clipRect[0] = left;
                            GameState.clipRect[1] = top;
                            GameState.clipRect[2] = right;
                            GameState.clipRect[3] = bottom;
                        }
                    }
                }
            }

            if (found) {
                // A patch is queued only when a later region widened the rectangle; a single
                // overlap queues none.
                if (grown) {
                    GameMenu.addPatch(GameState.clipRect);
                }

                // The origin is subtracted before clipping. The full-screen clip is restored after
                // the unit is drawn.
                int x = GameState.clipRect[0] - GameState.originX;
                int y = GameState.clipRect[1] - GameState.originY;
                int width = GameState.clipRect[2] - GameState.clipRect[0];
                int height = GameState.clipRect[3] - GameState.clipRect[1];
                GameState.setClip(GameState.graphics, x, y, width, height);
                unit.draw();
                GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
            }
        }
    }

    /**
     * Reads 25 stats and 25 progress counts through GameStateIO.readInt at 1385 and 1485. When
     * every level has progress 0 and stat 0, both arrays are dropped, so enterMode(2) recreates
     * the stats as -1 and unlocks levels by field 13.
     */
    public static void loadProgress() {
        GameState.levelStats = new int[25];
        GameState.levelProgress = new int[25];
        GameStateIO.readInt(GameState.levelStats, 1, 1385);
        GameStateIO.readInt(GameState.levelProgress, 1, 1485);
        if (GameState.levelProgress != null) {
            int empty = 0;
            for (int level = 0; level < GameState.levelProgress.length; level++) {
                if (GameState.levelProgress[level] == 0 && GameState.levelStats[level] == 0) {
                    empty++;
                }
            }

            if (empty == GameState.levelProgress.length) {
                GameState.levelProgress = null;
                GameState.levelStats = null;
            }
        }
    }

    /**
     * Returns levelData[level][field], or -1 when the table, the row or the field is missing. The
     * short value is widened to int.
     */
    public static int getArrayValue(int level, int field) {
        short value = -1;
        if (GameState.levelData != null && level >= 0 && level < GameState.levelData.length && GameState.levelData[level] != null
                && field >= 0 && field < GameState.levelData[level].length) {
            value = GameState.levelData[level][field];
        }
        return value;
    }

    /**
     * Adds delta to levelSum and redraws the level under the new offset; a delta of 0 changes
     * nothing. With step 42, -42 − 42 = -84 shows level 2.
     */
    private static void handleScreenDelta(int delta) {
        if (delta != 0) {
            int sum;
            refreshSlots(Math.abs(sum = GameState.levelSum + delta) / GameState.step);
            GameState.levelSum = sum;
        }
    }

    /**
     * Reads offset 2 of the stat block, with the stat clamped to 0..2. With slotStride 4 and stat
     * 1, that is field 6.
     */
    private static int getRankValue(int level) {
        int stat;
        if ((stat = getLevelStat(level)) < 0) {
            stat = 0;
        } else if (stat >= 3) {
            stat = 2;
        }
        return getArrayValue(level, 2 + stat * GameState.slotStride);
    }

    /**
     * While a title is up, each entry in state 5 draws hint string 4109, and each entry in state 6
     * draws string 4110 except on a tick whose actionState is 0. Both place the pointer at 55,
     * 115.
     */
    public static void drawTitleHints() {
        if (GameState.hasTitle) {
            for (int index = GameState.slotCounts[GameState.currentSlot] - 1; index >= 0; index--) {
                if (GameState.slotState[GameState.currentSlot][index] == 5) {
                    GameState.redraw = true;
                    GameState.setPanelState(7, 82);
                    GameState.setPanelState(8, 15);
                    GameState.setPanelState(8, 16);
                    GameState.setPanelState(8, 17);
                    String hint = GameState.getString(4109);
                    GameState.drawText(GameState.graphics, hint, 8, 18);
                    MenuUi.showPointer(55, 115);
                } else if (GameState.slotState[GameState.currentSlot][index] == 6 && GameState.actionState != 0) {
                    GameState.setPanelState(7, 102);
                    GameState.setPanelState(8, 19);
                    GameState.setPanelState(8, 20);
                    GameState.setPanelState(8, 21);
                    String hint = GameState.getString(4110);
                    GameState.drawText(GameState.graphics, hint, 8, 22);
                    MenuUi.showPointer(55, 115);
                }
            }
        }
    }

    /**
     * Rewrites the current slot's saved uids and types. Entries in states 5, 6 and 7 keep theirs
     * at the same index; all others stay 0, which rebuildSlots skips.
     */
    public static void saveSlotUnits() {
        if (GameState.savedTypes == null) {
            GameState.savedTypes = new int[4][12];
        }
        if (GameState.savedUids == null) {
            GameState.savedUids = new int[4][12];
        }

        GameState.savedUids[GameState.currentSlot] = new int[12];
        GameState.savedTypes[GameState.currentSlot] = new int[12];
        for (int index = 0; index < GameState.slotCounts[GameState.currentSlot]; index++) {
            int state = GameState.slotState[GameState.currentSlot][index];
            PlayerUnit unit = GameState.units[index];
            int type = GameState.slotType[GameState.currentSlot][index];
            if (state == 7 || state == 5 || state == 6) {
                GameState.savedUids[GameState.currentSlot][index] = unit.getUid();
                GameState.savedTypes[GameState.currentSlot][index] = type;
            }
        }
    }

    /**
     * Opens an option page and stores it in currentPage: page 0 restores the hub grid entries, 1
     * the items page, 4 the missions state and 5 the records grid. Any other page only sets
     * currentPage.
     */
    public static void setPage(int page) {
        switch (page) {
            case 0:
                // Page 0's options are the hub grid's entries (selectShelf); pages 4 and 5 clear them.
                TileGameEngine.clearEntries();
                TileGameEngine.addRange(9, 0, 25);
                break;
            case 1:
                GameEngine.ensureLoaded(9);
                MenuUi.loadLayoutGroup(17);
                GameState.setLimit(43);
                GameState.resetLayer(18, 0);
                // The items page builds tabCounts from purchaseCounts and labels each item's stock
                // before the six-command menu is set.
                TileGameEngine.addRange(18, 13, 51);
                createTabs();
                updateTabLabels();
                GameState.skipDraw = false;
                GameState.menuItems = new int[]{18, 23, 30, 35, 42, 47};
                GameState.selectedIndex = 0;
                break;
            case 4:
                // Page 4 writes 1 and 0 into two layer-21 cells before MissionManager enters state
                // 1.
                MapHelper.setCell(21, 3, 12, 1);
                MapHelper.setCell(21, 4, 12, 0);
                TileGameEngine.clearEntries();
                MissionManager.enterState(1);
                break;
            case 5: {
                TileGameEngine.clearEntries();
                GameState.resetLayer(18, 0);
                // firstEntry is one past the index addRange returns for entries 64–66. Spacing
                // scales with element 67's frame: a 40 × 40 frame puts rows 40 × 3 / 4 + 26 = 56
                // apart and columns 40 × 15 / 4 − 13 = 137 apart.
                GameState.firstEntry = TileGameEngine.addRange(18, 64, 66) + 1;
                int rowSpacing = getElementSize(18, 67, 1) * 3 / 4 + 26;
                int columnSpacing = getElementSize(18, 67, 0) * 15 / 4 - 13;
                // The records as won (slotInts): the game record's copy is read back by the loader
                // and written by each save; between saves saveBuffer may hold the settings record.
                ensureRecords();
                for (int row = 0; row < 3; row++) {
                    int y = row * rowSpacing;
                    for (int column = 0; column < 2; column++) {
                        // The grid holds five records; the last cell stays empty.
                        if (row != 2 || column != 1) {
                            int x = column * columnSpacing;
                            GameState.appendEntry(18, 67);
                            GameState.appendEntry(18, 68);
                            // Each cell appends two entries, so cell (row, column) starts at
                            // firstEntry + 4 × row + 2 × column. Record 2 × row + column lands on
                            // the same index, firstEntry + 2 × record.
                            int first = GameState.firstEntry + (row << 1 << 1) + (column << 1);
                            int last = first + 2 - 1;
                            for (int item = first; item <= last; item++) {
                                GameState.moveEntry(item, x, y);
                            }

                            int record = (row << 1) + column;
                            int entry = -1;
                            if (record >= 0 && record < 6) {
                                entry = GameState.firstEntry + (record << 1);
                            }

                            if (entry != -1) {
                                // A record above -1 shows its icon at frame 0 and its string. An
                                // empty record hides the icon and shows "?".
                                GameState.setEntryShown(entry, GameState.slotInts[record] > -1);
                                if (GameState.slotInts[record] > -1) {
                                    GameState.setEntryFrame(entry, 0);
                                }

                                String text;
                                if (GameState.slotInts[record] > -1) {
                                    text = GameState.getString(GameState.slotInts[record]);
                                } else {
                                    text = "?";
                                }
                                GameState.setEntryText(entry + 1, text);
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        GameState.currentPage = page;
    }

    /**
     * Reads the six records at 2350, the offset saveRecords writes, and turns values of 0 or below
     * into -1.
     */
    public static void loadRecords() {
        ensureRecords();
        GameStateIO.readInt(GameState.slotInts, 1, 2350);
        for (int index = 0; index < GameState.slotInts.length; index++) {
            if (GameState.slotInts[index] <= 0) {
                GameState.slotInts[index] = -1;
            }
        }
    }

    /**
     * Returns to the main screen. Sprites stop, layer 9 clears, layouts 15 and 16 and the
     * per-screen group load, screen 15 preloads its sprite list, and subState and selectedItem
     * become -1.
     */
    public static void enterMainScreen() {
        SpriteView.stopAll();
        MapHelper.clearLayer(9);
        GameState.hasPending = true;
        MenuUi.loadLayoutGroup(15);
        MenuUi.loadLayoutGroup(16);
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
            default:
                break;
        }

        if (GameState.screenId == 15) {
            GameState.preloadIds = new int[]{6, 7, 9, 11, 12, 15, 16, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 81, 88, 102, 121, 122,
                    123};
            SpriteView.loadSprites("/6", GameState.preloadIds);
        }

        GameState.subState = -1;
        GameState.selectedItem = -1;
        GameLoop.resetFlags();
        TileGameEngine.clearEntries();
        GameState.redraw = false;
        GameState.hasPending = false;
    }

    /**
     * True while help, shop, menu or confirm is open.
     */
    public static boolean isBusy() {
        return !GameState.helpOpen && !GameState.shopOpen && !GameState.menuOpen && !GameState.confirmOpen ? false : true;
    }

    /**
     * 65 returns to screen 0 with the per-screen layout loaded. 66 returns to page 0 and clears
     * the entries. Other ids do nothing.
     */
    public static void handleDialogCommand(int action) {
        switch (action) {
            case 65:
                EventPlayer.playEffect(27);
                GameState.hasPending = true;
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
                    default:
                        break;
                }

                TileGameEngine.clearEntries();
                GameLoop.changeScreen(0);
                GameState.hasPending = false;
                break;
            case 66:
                EventPlayer.playEffect(27);
                setPage(0);
                TileGameEngine.clearEntries();
                return;
            default:
                break;
        }
    }

    /**
     * For each item, the +2 entry is flagged when stock is 0 or below, and the +4 and +5 entries
     * when stock is positive. The count label is written only for positive stock.
     */
    public static void updateTabLabels() {
        for (int tab = 0; tab < GameState.tabCounts.length; tab++) {
            int base = 16 + tab * 12 + 1;
            for (int column = 0; column < GameState.tabCounts[tab].length; column++) {
                int stock = GameState.tabCounts[tab][column];
                TileGameEngine.setRangeFlags(18, base + column * 5 + 2, base + column * 5 + 2, stock <= 0);
                int iconEntry = base + column * 5 + 4;
                int countEntry = base + column * 5 + 5;
                TileGameEngine.setRangeFlags(18, iconEntry, countEntry, stock > 0);
                if (stock > 0) {
                    TileGameEngine.setEntryLabel(18, countEntry, "" + stock);
                }
            }
        }
    }

    /**
     * Rebuilds slot handles and units for the current slot, one per entry, so it needs
     * rebuildSlots to have set slotCounts and slotType first. Each entry gets a sprite from
     * RandomSource.loadSlot(28, true) registered with BattleController, its style from
     * refreshEntry, and the unit found by its saved uid.
     */
    public static void restoreSlotUnits() {
        for (int index = 0; index < GameState.slotCounts[GameState.currentSlot]; index++) {
            int type = GameState.slotType[GameState.currentSlot][index];
            TileMap sprite;
            BattleController.register(sprite = RandomSource.loadSlot(28, true));
            GameState.addSprite(GameState.slotHandles, sprite);
            refreshEntry(index, type);
            PlayerUnit unit = PlayerUnit.findByUid(GameState.savedUids[GameState.currentSlot][index]);
            BitReader.addUnit(GameState.units, unit);
        }
    }

    /**
     * Reads offset 1 of the stat block, with the stat clamped as in getRankValue. Stat 2 with
     * slotStride 4 reads field 9.
     */
    private static int getLevelField(int level) {
        int stat;
        if ((stat = getLevelStat(level)) < 0) {
            stat = 0;
        } else if (stat >= 3) {
            stat = 2;
        }
        return getArrayValue(level, 1 + stat * GameState.slotStride);
    }

    /**
     * Matches unit.uid against objects' params[0]. The scan runs from the end, so the highest index
     * wins; returns null when none match.
     */
    public static PlayerUnit findUnit(PlayerUnit unit) {
        for (int index = GameState.objects.length - 1; index >= 0; index--) {
            if (GameState.objects[index] != null && GameState.objects[index].params != null
                    && unit.uid == GameState.objects[index].params[0]) {
                return GameState.objects[index];
            }
        }
        return null;
    }

    /**
     * Runs a hub grid command, one of the ids enterMode(0) and resetToMenu list. 9 opens the
     * inventory, 12 the row screen, 6 the main screen, 15 a pushed screen, 3 the option pages, 18
     * the level list, 21 the map and 24 the exit prompt; 2 leaves to screen 0.
     */
    public static void handleMainCommand(int action) {
        switch (action) {
            case 2:
                EventPlayer.playEffect(27);
                EventPlayer.playEffect(27);
                GameLoop.changeScreen(0);
                enterMainScreen();
                return;
            case 3:
                EventPlayer.playEffect(29);
                GameEngine.ensureLoaded(18);
                MenuUi.loadLayoutGroup(15);
                GameState.currentPage = 0;
                // openOptions(0) sets the three-option menu before enterMode(1) opens page 0.
                openOptions(0);
                enterMode(1);
                return;
            case 6:
                // In Inventory's special state at the hub grid, command 6 hands off to Inventory.
                // Otherwise it returns to the main screen and loads level 17, unless screenId is
                // already 17.
                if (Inventory.isSpecialState() && GameState.subState == 0) {
                    Inventory.handleCommandWithArg(null, 2);
                    return;
                }

                GameLoop.changeScreen(0);
                enterMainScreen();
                if (GameState.screenId != 17) {
                    GameState.loadLevel(17);
                    return;
                }
                break;
            case 9:
                MenuUi.loadLayoutGroup(15);
                enterMode(3);
                return;
            case 12:
                MenuUi.loadLayoutGroup(15);
                enterMode(4);
                return;
            case 15:
                GameEngine.loadResource("/4");
                GameState.loadScreen(6);
                GameState.loadScreen(13);
                GameState.flushFrame();
                EventPlayer.pushScreen();
                return;
            case 18:
                EventPlayer.playEffect(29);
                MenuUi.loadLayoutGroup(15);
                enterMode(2);
                return;
            case 21:
                if (GameState.mapData != null && GameState.mapSource != null) {
                    BitReader.ensureImages();
                    // spriteSlots[0] holds the map sheet only while loadMap runs; sprites[0] keeps
                    // the reference afterwards.
                    GameState.spriteSlots[0] = new TileMap();
                    GameState.spriteSlots[0].load(GameState.mapSource, 0);
                    GameState.sprites[0] = GameState.spriteSlots[0];
                    BitReader.loadMap(0, GameState.mapIndex);
                    GameState.spriteSlots[0] = null;
                    BitReader.dropTileImages();
                }

                // Care takes the hub's layer and entries with it, and is the screen of this frame's paint.
                TileGameEngine.clearEntries();
                Inventory.restoreSession();
                GameLoop.changeScreen(6);
                GameLoop.processScreenChange();
                break;
            case 24:
                GameMenu.showExitPrompt();
                return;
            default:
                break;
        }
    }

    /**
     * Rebuilds the hub grid menu without clearing layers. Screen 9 loads, the layouts are
     * restored, subState becomes 0 and the cursor sits on the first of the eight commands.
     */
    public static void resetToMenu() {
        GameState.pendingConfirm = false;
        GameEngine.ensureLoaded(9);
        GameState.loadScreen(9);
        GameState.hasPending = true;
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
            default:
                break;
        }

        MenuUi.loadLayoutGroup(15);
        GameState.subState = 0;
        GameState.menuItems = new int[]{9, 12, 6, 15, 3, 18, 21, 24};
        GameState.selectedIndex = 0;
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        GameState.menuLevel = 1;
        GameState.redraw = true;
    }

    /**
     * Axis 0 returns the frame width and 1 returns its height; other axes or a missing sheet give
     * 0.
     */
    public static int getElementSize(int layout, int element, int axis) {
        int size = 0;
        int sheet = MapHelper.getOriginalCell(layout, element, 5);
        int frame = MapHelper.getOriginalCell(layout, element, 7);
        TileMap sprite;
        if ((sprite = GameState.sprites[sheet]) != null) {
            if (axis == 0) {
                size = sprite.getWidth(frame);
            } else if (axis == 1) {
                size = sprite.getHeight(frame);
            }
        }
        return size;
    }

    /**
     * The locked view shows when the stat is below 0 and the unlock value in field 13 is above
     * level. It displays that value and the cost from field 14.
     */
    public static void refreshSlots(int level) {
        // The name, cost and reward labels are set only for levels 0–24. Entry 18 gets the cost
        // and entry 16 the reward, and only when stats exist.
        if (level >= 0 && level < 25) {
            TileGameEngine.setEntryLabel(17, 4, GameState.getString(level + 1304));
            if (GameState.levelStats != null && level < GameState.levelStats.length) {
                TileGameEngine.setEntryLabel(17, 18, "" + getLevelField(level));
                TileGameEngine.setEntryLabel(17, 16, "" + getRankValue(level));
            }
        }

        int stat = getLevelStat(level);
        int unlockLevel = getArrayValue(level, 13);
        // A level outside 0–24 reads stat -1 and unlock value -1, so it takes the open view unless
        // the player's level is below -1.
        if (stat < 0 && GameState.level < unlockLevel) {
            TileGameEngine.setEntryEnabled(17, 3, false);
            TileGameEngine.setRangeFlags(17, 23, 29, true);
            TileGameEngine.setRangeFlags(17, 5, 14, false);
            TileGameEngine.setRangeFlags(17, 23, 24, true);
            TileGameEngine.setEntryLabel(17, 25, "" + unlockLevel);
            int unlockCost = getArrayValue(level, 14);
            TileGameEngine.setEntryLabel(17, 28, "" + unlockCost);
        } else {
            TileGameEngine.setEntryEnabled(17, 3, true);
            TileGameEngine.setRangeFlags(17, 23, 29, false);
            TileGameEngine.setRangeFlags(17, 5, 14, true);
            // For each star s, entry 9 + 2s is shown and entry 10 + 2s is filled when s < stat.
            // Stat 2 fills entries 10 and 12 and leaves 14 empty.
            for (int star = 0; star < GameState.maxLevels; star++) {
                int entry = 9 + (star << 1);
                GameState.setItemFlag(17, entry, true);
                GameState.setItemFlag(17, entry + 1, star < stat);
            }

            // Entries 5 and 6 stay enabled only while the stat is below maxLevels.
            TileGameEngine.setEntryEnabled(17, 5, stat < GameState.maxLevels);
            TileGameEngine.setEntryEnabled(17, 6, stat < GameState.maxLevels);
        }

        GameState.setItemFlag(17, 22, false);
    }

    /**
     * Divides the absolute value of levelSum by step: -126 with step 42 gives level 3.
     */
    private static int getScrollIndex() {
        return Math.abs(GameState.levelSum) / GameState.step;
    }

    /**
     * Builds a fresh 3 × 2 stock table from purchaseCounts 0–5, in the same order flattenTabs
     * writes them back.
     */
    public static void createTabs() {
        GameState.tabCounts = new int[][]{{GameState.purchaseCounts[0], GameState.purchaseCounts[1]},
                {GameState.purchaseCounts[2], GameState.purchaseCounts[3]},
                {GameState.purchaseCounts[4], GameState.purchaseCounts[5]}};
    }

    /**
     * Returns the last typeTable row whose column 0 equals id, or -1 when none match or the table
     * is missing.
     */
    public static int findTypeIndex(int id) {
        if (GameState.typeTable != null) {
            for (int index = GameState.typeTable.length - 1; index >= 0; index--) {
                if (GameState.typeTable[index][0] == id) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Refills the existing tabCounts from purchaseCounts in row order. Unlike createTabs, it keeps
     * the existing arrays.
     */
    public static void reloadTabs() {
        int next = 0;
        for (int tab = 0; tab < GameState.tabCounts.length; tab++) {
            for (int column = 0; column < GameState.tabCounts[tab].length; column++) {
                GameState.tabCounts[tab][column] = GameState.purchaseCounts[next++];
            }
        }
    }

    /**
     * Returns to page 0 and reloads layout group 16.
     */
    private static void resetScreen() {
        setPage(0);
        MenuUi.loadLayoutGroup(16);
    }

    /**
     * Appends an entry in state 7 (phase 0, target -1, timer 100) for every non-zero saved uid.
     * slotCounts and doneCount are incremented, not set, so both must start at 0 for correct
     * totals.
     */
    public static void rebuildSlots() {
        for (int slot = 0; slot < GameState.savedUids.length; slot++) {
            for (int index = 0; index < GameState.savedUids[slot].length; index++) {
                if (GameState.savedUids[slot][index] != 0) {
                    GameState.append(GameState.slotState[slot], 7);
                    GameState.append(GameState.slotPhase[slot], 0);
                    GameState.append(GameState.slotTarget[slot], -1);
                    GameState.append(GameState.slotTimer[slot], 100);
                    int type = GameState.savedTypes[slot][index];
                    // The style comes from typeTable[type][4], the same column refreshEntry
                    // switches on.
                    short style = GameState.typeTable[type][4];
                    GameState.append(GameState.slotStyle[slot], style);
                    GameState.append(GameState.slotType[slot], type);
                    GameState.slotCounts[slot]++;
                }
            }
        }

        // doneCount gains one for each kind marked done in slotDone, the flags that state 4 of
        // handleKeys sets.
        for (int slot = 0; slot < GameState.slotDone.length; slot++) {
            for (int kind = 0; kind < GameState.slotDone[slot].length; kind++) {
                if (GameState.slotDone[slot][kind]) {
                    GameState.doneCount[slot]++;
                }
            }
        }
    }

    /**
     * Writes the six records at 2350, where loadRecords reads them. When none were loaded,
     * ensureRecords supplies -1 for each.
     */
    public static void saveRecords() {
        ensureRecords();
        GameStateIO.writeInt(GameState.slotInts, 1, 2350);
    }

    /**
     * Option 1 sets a fixed dialog rectangle (100, 130, 588, 307). Option 0 lists 10, 7 and 4,
     * which selectShelf maps to pages 1, 4 and 5.
     */
    public static void openOptions(int option) {
        GameState.actionState = -1;
        MenuUi.loadLayoutGroup(16);
        if (option == 1) {
            GameState.dialogRect = new int[4];
            GameState.dialogRect[0] = 100;
            GameState.dialogRect[1] = 130;
            GameState.dialogRect[2] = 588;
            GameState.dialogRect[3] = 307;
        }

        if (option == 0) {
            GameState.menuItems = new int[]{10, 7, 4};
            GameState.selectedIndex = 0;
            GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        }
    }

    /**
     * Sets the same view-state pair that handleKeys sets when a command is chosen.
     */
    public static void requestRedraw() {
        GameState.viewState = 2;
        GameState.viewDirty = true;
    }


    /**
     * Picks the hub screen (a mode of enterMode) that the pending switch to game mode 3 opens:
     * GameLoop.processScreenChange passes subState to enterMode. The hub's tables load as when
     * the hub opens from the map (sync), since a mission's "go" opens it straight at a screen.
     */
    public static void selectHubScreen(int mode) {
        GameState.subState = mode;
        sync();
    }


    /** Whether the current search spot's queue (ItemStore.handleKeys) holds no unit. */
    public static boolean isEmpty() {
        return GameState.slotCounts[GameState.currentSlot] == 0;
    }

    /**
     * Repaints a unit that moves or animates on the map: the background under its box, then the
     * unit over it.
     */
    public static void repaintUnit(PlayerUnit unit, int[] rect) {
        GameMenu.addPatch(rect);
        unit.draw();
    }

    /** The items page's stock follows the purchase counts again, once the page has been built. */
    public static void refreshItems() {
        if (GameState.tabCounts != null) {
            reloadTabs();
        }
    }



    /**
     * A dialog's action opens the hub as the map's key 19 does (GameLoop.handleKeys): its grid
     * (resetToMenu) and the tables its screens read (sync), around the switch to game mode 3.
     */
    public static void reset() {
        resetToMenu();
        sync();
    }

    /**
     * A press on an entry of the hub grid (layer 9). While the pages are up (mode 1, page 0) the
     * grid's entries 10, 7 and 4 are the three options openOptions(0) lists: the items page, the
     * missions page and the records page.
     */
    public static void selectShelf(int id) {
        // Outside mode 1, every id goes to handleMainCommand. Inside mode 1, ids other than 10, 7
        // and 4 are ignored.
        if (GameState.subState == 1) {
            switch (id) {
                case 10:
                    setPage(1);
                    break;
                case 7:
                    setPage(4);
                    break;
                case 4:
                    setPage(5);
                    break;
                default:
                    break;
            }
            return;
        }
        handleMainCommand(id);
    }

    /**
     * Brings the store's data up to date as the hub opens: the tables its screens read load once
     * (work levels, board levels and bonus kinds, items, places and their tabs, the shop cards;
     * every place starts for sale), and the items page's tabs follow the stock.
     */
    public static void sync() {
        // Each table loads only while its field is null, so repeated calls keep the tables already
        // loaded. UnitManager.prepare and createTabs run on every call, so tabCounts is rebuilt
        // from purchaseCounts each time.
        if (GameState.levelData == null) {
            GameState.levelData = GameState.readTable("levelData");
            // A job's rank block is 4 columns wide; the job list has one column.
            GameState.slotStride = 4;
            GameState.colCount = 1;
        }
        if (GameState.levelTable == null) {
            loadPlaces();
        }
        if (GameState.entryTable == null) {
            GameState.entryTable = GameState.readIntTable("entryTable");
            GameState.levelBounds = GameState.readIntTable("levelBounds")[0];
            GameState.kindPool = GameState.readIntTable("kindPool")[0];
            // One row a tab: string and frame of each of its four rows.
            int[][] rows = GameState.readIntTable("actionTable");
            GameState.actionTable = new int[rows.length][4][2];
            for (int tab = 0; tab < rows.length; tab++) {
                for (int row = 0; row < 4; row++) {
                    // Row t of the raw table holds four pairs, and pair r comes from columns 2r
                    // and 2r + 1. For example, columns 6 and 7 fill row 3.
                    GameState.actionTable[tab][row][0] = rows[tab][row << 1];
                    GameState.actionTable[tab][row][1] = rows[tab][(row << 1) + 1];
                }
            }
        }
        UnitManager.prepare();
        createTabs();
    }

    /** The places table, every place free (as at a game's start). */
    public static void loadPlaces() {
        // levelAvail matches levelTable in length and starts with every entry true. Calling this
        // again makes every place free.
        GameState.levelTable = GameState.readTable("levelTable");
        GameState.levelAvail = new boolean[GameState.levelTable.length];
        for (int i = 0; i < GameState.levelAvail.length; i++) {
            GameState.levelAvail[i] = true;
        }
    }
}
