/**
 * Runs sound playback, the shop and purchase screens, the tutorial steps and name entry through
 * static methods that read and write the shared fields of GameState. Sounds go through SpriteView
 * view 0. playSound picks a length and passes it to playSoundAt, which uses one switch for music
 * (ids 0 to 11) and another for effects, and selecting view 0 is how a sound is stopped.
 * handleCommand routes command 1 to updateScreen and command 2 to paint, and both dispatch on the
 * same GameState.screen number. Most input handlers act over two calls: a confirmed key starts the
 * BattleController timer and plays a click, and a later call applies the choice once
 * TileGameEngine reports idle. pushScreen and popScreen save and restore gameMode around the shop,
 * and resetMenuState rebuilds the menu the player returns to.
 */
public final class EventPlayer {

    /**
     * Clears the tracked closest entry, then stops the playing sound only when it is music (0-11).
     * Short-circuiting means getViewIndex is never queried while no sound is playing.
     */
    public static void stopMusic() {
        // With closestIndex at -1, getRank gives the default 15, so recordClosest accepts the next
        // listed code of any rank.
        GameState.closestIndex = -1;
        int index;
        // A negative view index means no entry is selected, and the stop is skipped.
        if (isSoundPlaying() && (index = SpriteView.getViewIndex()) >= 0 && isMusic(index)) {
            SpriteView.selectView(0);
        }
    }

    /**
     * Input for screen 8, whose only item is 158 (set by setScreen). Confirm keys 5 and 11 arm it.
     * On one call a confirmed button among cells 154 to 159 starts the timer and plays its action
     * sound. On a later call, once the engine is idle, item 158 moves to screen 0, calls commit
     * and rebuilds the outer menu through resetMenuState.
     */
    private static void handleConfirmMenu() {
        // Read before the key so that the item matches the current index. menuItems must be
        // non-empty and selectedIndex in range, or the array access throws.
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        int key = GameState.getKey();
        // -1 means no action on this call, and only the confirm keys set 0.
        GameState.actionFlag = -1;
        if (key == 5 || key == 11) {
            GameState.actionFlag = 0;
        }
        // The label lets the loop leave the whole if as soon as one button starts, so at most one
        // click plays per call.
        label0: if (!BattleController.isTimerActive()) {
            for (int i = 154; i <= 159; i++) {
                // Only cells of element type 1, the type paint draws as buttons, can start an
                // action.
                if (MapHelper.getElementType(13, i) == 1) {
                    if (GameState.actionFlag == 0 && GameState.selectedItem == i) {
                        BattleController.enableTimer();
                        playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                        break label0;
                    }
                }
            }
        } else {
            BattleController.decrementTimer();
            if (TileGameEngine.isIdle()) {
                BattleController.resetState();
                // Screen 0 sends the next updateScreen call to the store-event handling in case 0.
                if (GameState.selectedItem == 158) {
                    setScreen(0);
                    GameState.commit();
                    resetMenuState();
                }
            }
        }
    }

    /**
     * Builds menuItems for the target screen and then stores the number in GameState.screen. Any
     * other screen, such as 0, 1, 10 or 11, only changes the number and keeps the current menu.
     * Screen 5 resets selectedItem to -1 and leaves selectedIndex alone, because its input reads
     * key 19 directly and not menuItems.
     */
    public static void setScreen(int screen) {
        switch (screen) {
            case 3: {
                boolean disabled = false;
                // An empty price string marks that pack as unavailable. disabled is set when at
                // least one of the four is empty. All four must be non-null, since length() is
                // called on each.
                if (GameState.priceCoin1.length() == 0 || GameState.priceCoin2.length() == 0 || GameState.priceCash1.length() == 0 || GameState.priceCash2.length() == 0) {
                    disabled = true;
                }
                if (GameState.menuActive) {
                    // With one pair missing, the menu keeps the other pair and item 47. Example:
                    // an empty priceCoin1 gives {45, 41, 47}, which updateScreen maps to Cash type
                    // 3, Coin type 3 and the info screen 5. An empty priceCoin2 keeps the type 2
                    // items 43 and 39.
                    if (disabled && (GameState.priceCoin1.length() == 0 || GameState.priceCash1.length() == 0)) {
                        GameState.menuItems = new int[]{45, 41, 47};
                    } else if (disabled && (GameState.priceCoin2.length() == 0 || GameState.priceCash2.length() == 0)) {
                        GameState.menuItems = new int[]{43, 39, 47};
                    } else {
                        // With all four prices, the five items form two columns with 47 last. That
                        // is why the up and down keys in updateScreen move selectedIndex by 2.
                        GameState.menuItems = new int[]{43, 45, 39, 41, 47};
                    }
                } else {
                    // With menuActive false, only items 171 and 172 are offered.
                    GameState.menuItems = new int[]{171, 172};
                }
                GameState.selectedIndex = 0;
                break;
            }
            case 5:
                GameState.menuItems = new int[]{170};
                GameState.selectedItem = -1;
                break;
            case 6:
                GameState.menuItems = new int[]{105, 107};
                GameState.selectedIndex = 0;
                break;
            case 7:
                GameState.setButtons(false, 53, 11);
                // The code starts empty (the buffer still holds a new game's name).
                GameState.clearInputText();
                break;
            case 8:
                GameState.menuItems = new int[]{158};
                GameState.selectedIndex = 0;
                break;
            case 9:
                GameState.menuItems = new int[]{100};
                GameState.selectedIndex = 0;
                break;
        }
        // From the next call on, updateScreen and paint dispatch on this value.
        GameState.screen = screen;
    }

    /**
     * Sets up the map, units and menu as tutorial step GameState.state begins, and runStateLoop
     * then reacts to keys in that step. Steps 4, 5 and 10 disable the hero of kind 301 and its
     * linked partner. Step 10 also walks the units from nextStopType(123) and keeps or unlinks
     * each one. Steps 7 and 8 hide the map, and step 2 does nothing beyond the common setup.
     */
    public static void enterState() {
        // A step begins with no target: the unit picked at step 4 or 5 would pass the next one.
        GameState.target = null;
        MenuUi.loadLayoutGroup(5);
        GameState.menuFlag = 1;
        switch (GameState.state) {
            case 5:
                // The hero is the first unit of kind 301. It and its linked partner (found through
                // the hero's getTargetUid() value) are disabled until runStateLoop re-enables them.
                GameState.hero = PlayerUnit.findByKind(301);
                if (GameState.hero != null) {
                    PlayerUnit partner;
                    GameState.hero.setEnabled(false);
                    // findLinked with 19 gives the partner's uid, or 0 or less when there is none.
                    // Both the uid and the lookup result are checked before the partner is
                    // disabled.
                    int partnerUid = PlayerUnit.findLinked(19, GameState.hero.getTargetUid());
                    if (partnerUid > 0 && (partner = PlayerUnit.findByUid(partnerUid)) != null) {
                        partner.setEnabled(false);
                    }
                }
                GameState.showMap = true;
                break;
            case 4:
                // Step 4 repeats step 5's hero setup. runStateLoop case 4 enables both units again
                // once the matching target is confirmed.
                GameState.hero = PlayerUnit.findByKind(301);
                if (GameState.hero != null) {
                    PlayerUnit partner;
                    GameState.hero.setEnabled(false);
                    int partnerUid = PlayerUnit.findLinked(19, GameState.hero.getTargetUid());
                    if (partnerUid > 0 && (partner = PlayerUnit.findByUid(partnerUid)) != null) {
                        partner.setEnabled(false);
                    }
                }
                // The text cell and layer are set before addRange so the range runs with the
                // string taken from cell [8][13][11].
                MapHelper.setCell(8, 13, 11, 4107);
                GameState.addEntry(8, 11);
                MapHelper.shiftTiles(8, 13, 13, 0, 0);
                GameState.showMap = true;
                GameState.showHud = true;
                // A single item, 13, is selected at index 0.
                GameState.menuItems = new int[]{13};
                GameState.selectedIndex = 0;
                // The string id is read from layers[8][13][11] after setCell has written 4107
                // there, so the label follows the cell.
                TileGameEngine.setEntryLabel(8, 13, GameState.getString(GameEngine.layers[8][13][11]));
                break;
            case 2:
                break;
            case 10:
                MapHelper.copyRows(8, 11, 13);
                MapHelper.setCell(8, 13, 11, 4122);
                // Step 10 also copies rows 11 to 13 and writes string 4122 into the text cell
                // before the hero is looked up.
                GameState.lastCursor = 13;
                GameState.showMap = true;
                GameState.hero = PlayerUnit.findByKind(301);
                if (GameState.hero != null) {
                    PlayerUnit partner;
                    GameState.hero.setEnabled(false);
                    int partnerUid = PlayerUnit.findLinked(19, GameState.hero.getTargetUid());
                    if (partnerUid > 0 && (partner = PlayerUnit.findByUid(partnerUid)) != null) {
                        partner.setEnabled(false);
                    }
                    // Each pass takes the next unit from nextStopType(123). A unit whose ownerUid
                    // equals the hero's target uid is marked busy and kept. Any other unit is
                    // unlinked and, while a sprite cache exists, removed from GameMenu. A null
                    // result is skipped, and the loop ends when isIteratorDone reports true.
                    PlayerUnit.resetIterator();
                    while (!PlayerUnit.isIteratorDone()) {
                        PlayerUnit unit = PlayerUnit.nextStopType(123);
                        if (unit != null && unit.ownerUid == GameState.hero.getTargetUid()) {
                            unit.markBusy();
                            continue;
                        }
                        if (unit != null) {
                            unit.unlink();
                            if (GameState.spriteCache != null) {
                                GameMenu.removeItem(unit);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Step 3 sets region 12, copies and adds rows 23 to 25 and row 39, shifts rows 39
                // and 42 by 6, and adds rows 26 to 31 before the entry at row 25.
                GameState.setRegion(12);
                MapHelper.copyRows(8, 23, 25);
                MapHelper.copyRows(8, 39, 39);
                TileGameEngine.addRange(8, 23, 25);
                TileGameEngine.addRange(8, 39, 39);
                MapHelper.shiftTiles(8, 39, 39, 0, 6);
                MapHelper.shiftTiles(8, 42, 42, 0, 6);
                TileGameEngine.addRange(8, 26, 31);
                GameState.addEntry(8, 25);
                // Uses the fixed string id 4105, unlike step 4, which reads the id back from the
                // layer cell.
                TileGameEngine.setEntryLabel(8, 25, GameState.getString(4105));
                GameState.menuItems = new int[]{39};
                GameState.selectedIndex = 0;
                break;
            // Step 7 copies rows 11 to 13, shifts them by -18, writes string 4120 and hides the
            // map.
            case 7:
                MapHelper.copyRows(8, 11, 13);
                MapHelper.shiftTiles(8, 11, 13, 0, -18);
                MapHelper.setCell(8, 13, 11, 4120);
                GameState.showMap = false;
                break;
            // Step 8 does the same as step 7, and also sets resetPending, selects view 0, stops
            // SoundPlayer and hides the HUD.
            case 8:
                GameState.resetPending = true;
                SpriteView.selectView(0);
                SoundPlayer.stop();
                MapHelper.copyRows(8, 11, 13);
                MapHelper.shiftTiles(8, 11, 13, 0, -18);
                MapHelper.setCell(8, 13, 11, 4120);
                GameState.showMap = false;
                GameState.showHud = false;
                break;
        }
    }

    /**
     * Priority class of a sound code for recordClosest, where a smaller number is more important.
     * Codes 0 to 11 and 95 rank 1. Codes 12 to 23 and 32 to 34 rank 2. The listed 24 to 35 group
     * with 53, 77 and 78 ranks 3, the 93 to 102 group with 25, 59 and 62 ranks 8, and 60 and 61
     * rank 9. Any code not listed, including -1, stays at 15. Example: getRank(60) is 9, and
     * getRank(40) is 15.
     */
    public static int getRank(int code) {
        int rank = 15;
        switch (code) {
            case 95:
            case 11:
            case 10:
            case 9:
            case 8:
            case 7:
            case 6:
            case 5:
            case 4:
            case 3:
            case 2:
            case 1:
            case 0:
                rank = 1;
                break;
            case 23:
            case 22:
            case 21:
            case 20:
            case 19:
            case 18:
            case 17:
            case 16:
            case 15:
            case 14:
            case 13:
            case 12:
            case 34:
            case 33:
            case 32:
                rank = 2;
                break;
            case 77:
            case 78:
            case 53:
            case 35:
            case 31:
            case 30:
            case 29:
            case 28:
            case 27:
            case 26:
            case 24:
                rank = 3;
                break;
            case 102:
            case 101:
            case 100:
            case 99:
            case 98:
            case 97:
            case 96:
            case 94:
            case 93:
            case 62:
            case 59:
            case 25:
                rank = 8;
                break;
            case 61:
            case 60:
                rank = 9;
                break;
        }
        return rank;
    }

    /**
     * Restores the screen saved by pushScreen and marks the slot empty with -1. Calling it twice
     * leaves gameMode at -1.
     */
    private static void popScreen() {
        GameState.gameMode = GameState.savedScreen;
        GameState.savedScreen = -1;
    }

    /**
     * Any failure is silently dropped. The arguments reach setViewEntry in the order (id, loops,
     * length).
     */
    public static void startSound(int id, int length, int loops) {
        try {
            // Selecting view 0 first stops whatever is playing, so a new sound replaces the old
            // one and does not overlap it.
            SpriteView.selectView(0);
            SpriteView.setViewEntry(id, loops, length);
        } catch (Exception e) {
        }
    }

    /**
     * Input for screen 6, whose items are 105 and 107. Only while menuActive, keys 1 and 8 step
     * the index one way with MenuUi.stepIndex and keys 2 and 14 step it the other way, within 0
     * and length - 1. After the confirmed item's timer runs out and the engine is idle, the game
     * is saved in state 0. Then 107 opens code entry (screen 7), and 105 sets pendingAction to -1.
     */
    private static void handleDigitMenu() {
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        int key = GameState.getKey();
        GameState.actionFlag = -1;
        if (GameState.menuActive) {
            switch (key) {
                case 1:
                case 8:
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
                    break;
                case 2:
                case 14:
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
                    break;
                case 5:
                case 11:
                    GameState.actionFlag = 0;
                    break;
            }
        }
        label0: if (!BattleController.isTimerActive()) {
            // Scans cells 102 to 108. Only a button cell equal to the selected item starts the
            // timer and plays that item's action sound.
            for (int i = 102; i <= 108; i++) {
                if (MapHelper.getElementType(13, i) == 1) {
                    if (GameState.actionFlag == 0 && GameState.selectedItem == i) {
                        GameState.selectedItem = i;
                        BattleController.enableTimer();
                        playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                        break label0;
                    }
                }
            }
        } else {
            BattleController.decrementTimer();
            if (TileGameEngine.isIdle()) {
                BattleController.resetState();
                // The save happens before the screen changes, and only when state is 0.
                if (GameState.state == 0) {
                    GameStateIO.saveGameState(false);
                }
                if (GameState.selectedItem == 107) {
                    setScreen(7);
                } else if (GameState.selectedItem == 105) {
                    GameState.pendingAction = -1;
                }
            }
        }
    }

    /**
     * Input for screen 7, the five-digit code pad. While menuActive, each of keys 6 to 19 sets a
     * fixed item id at once and arms it. Otherwise selectedItem comes from menuItems, and the keys
     * move through them. Once the click's timer runs out and the engine is idle, a digit item
     * appends its digit, 134 deletes, 136 submits, 112 and 110 open dialogs 13 and 14, and 171,
     * 172 and 152 close dialogs.
     */
    private static void handleKeypadInput() {
        int key = GameState.getKey();
        GameState.actionFlag = -1;
        if (GameState.menuActive) {
            switch (key) {
                // Key to item map, traced through the append chain below. Key 6 gives 132, which
                // appends 0. Key 7 gives 114, which appends 1. Keys 8 to 15 give 120, 126, 116,
                // 122, 128, 118, 124 and 130 for digits 2 to 9. Keys 16 to 19 give 134, 112, 110
                // and 136.
                case 6:
                    GameState.selectedItem = 132;
                    GameState.actionFlag = 0;
                    break;
                case 7:
                    GameState.selectedItem = 114;
                    GameState.actionFlag = 0;
                    break;
                case 8:
                    GameState.selectedItem = 120;
                    GameState.actionFlag = 0;
                    break;
                case 9:
                    GameState.selectedItem = 126;
                    GameState.actionFlag = 0;
                    break;
                case 10:
                    GameState.selectedItem = 116;
                    GameState.actionFlag = 0;
                    break;
                case 11:
                    GameState.selectedItem = 122;
                    GameState.actionFlag = 0;
                    break;
                case 12:
                    GameState.selectedItem = 128;
                    GameState.actionFlag = 0;
                    break;
                case 13:
                    GameState.selectedItem = 118;
                    GameState.actionFlag = 0;
                    break;
                case 14:
                    GameState.selectedItem = 124;
                    GameState.actionFlag = 0;
                    break;
                case 15:
                    GameState.selectedItem = 130;
                    GameState.actionFlag = 0;
                    break;
                case 16:
                    GameState.selectedItem = 134;
                    GameState.actionFlag = 0;
                    break;
                case 17:
                    GameState.selectedItem = 112;
                    GameState.actionFlag = 0;
                    break;
                case 18:
                    GameState.selectedItem = 110;
                    GameState.actionFlag = 0;
                    break;
                case 19:
                    GameState.selectedItem = 136;
                    GameState.actionFlag = 0;
                    break;
            }
        } else {
            // menuItems may be null here, and selectedItem then keeps its previous value.
            if (GameState.menuItems != null) {
                GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
            }
            switch (key) {
                case 1:
                case 8:
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
                    break;
                case 2:
                case 14:
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
                    break;
                case 5:
                case 11:
                    GameState.actionFlag = 0;
                    break;
            }
        }
        // Input handling runs in two phases. A confirmed press starts the battle timer and plays
        // the item's sound. The effect itself runs on a later call, once the timer is active and
        // TileGameEngine reports idle, and then resetState ends the phase.
        if (!BattleController.isTimerActive()) {
            // dialogType 12 is the message box whose only item is 152. Confirming it starts the
            // timer and plays the item's sound.
            if (GameState.dialogType == 12) {
                if (GameState.actionFlag == 0) {
                    BattleController.enableTimer();
                    playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                }
                GameState.setButtons(false, 53, 5);
            } else if (GameState.dialogType == 13 || GameState.dialogType == 14) {
                if (GameState.selectedItem != -1 && GameState.actionFlag == 0) {
                    BattleController.enableTimer();
                }
                GameState.setButtons(false, 53, 5);
            } else {
                // With no dialog open, only a button cell among 109 to 146 that equals the
                // selected item starts the timer, and only one does so per call.
                for (int i = 109; i <= 146; i++) {
                    if (MapHelper.getElementType(13, i) == 1) {
                        if (GameState.actionFlag == 0 && GameState.selectedItem == i) {
                            BattleController.enableTimer();
                            playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                            break;
                        }
                    }
                }
                GameState.setButtons(false, 53, 11);
            }
        } else {
            BattleController.decrementTimer();
            if (TileGameEngine.isIdle()) {
                BattleController.resetState();
                // While dialog 13 or 14 is open, no digit is appended, even if a digit key set
                // selectedItem.
                if (GameState.dialogType != 14 && GameState.dialogType != 13) {
                    if (GameState.selectedItem == 132) {
                        // Appends through a StringBuffer. Example: inputText "12" and item 126
                        // give "123".
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(0).toString();
                    } else if (GameState.selectedItem == 114) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(1).toString();
                    } else if (GameState.selectedItem == 120) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(2).toString();
                    } else if (GameState.selectedItem == 126) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(3).toString();
                    } else if (GameState.selectedItem == 116) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(4).toString();
                    } else if (GameState.selectedItem == 122) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(5).toString();
                    } else if (GameState.selectedItem == 128) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(6).toString();
                    } else if (GameState.selectedItem == 118) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(7).toString();
                    } else if (GameState.selectedItem == 124) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(8).toString();
                    } else if (GameState.selectedItem == 130) {
                        GameState.inputText = new StringBuffer().append(GameState.inputText).append(9).toString();
                    }
                }
                // A sixth digit is cut back to five characters and opens message 145 over item
                // 152. Example: "12345" plus item 118 becomes "123457", which is cut to "12345".
                if (GameState.inputText.length() > 5) {
                    GameState.inputText = GameState.inputText.substring(0, 5);
                    GameState.dialogType = 12;
                    GameState.dialogCode = 145;
                    GameState.menuActive = false;
                    GameState.menuItems = new int[]{152};
                    GameState.selectedIndex = 0;
                }
                if (GameState.selectedItem == 136) {
                    // Submitting fewer than five digits shows message 144 without checking. The
                    // typed digits are kept.
                    if (GameState.inputText.length() < 5) {
                        GameState.selectedIndex = 0;
                        GameState.menuItems = new int[]{152};
                        GameState.dialogType = 12;
                        GameState.dialogCode = 144;
                        GameState.menuActive = false;
                        GameState.selectedIndex = 0;
                    } else if (GameState.checkCode(Integer.valueOf(GameState.inputText))) {
                        GameState.inputText = "";
                        GameState.commit();
                        grantPurchase();
                        setScreen(8);
                    } else {
                        GameState.dialogType = 12;
                        GameState.menuItems = new int[]{152};
                        GameState.selectedIndex = 0;
                        GameState.dialogCode = 0;
                        GameState.menuActive = false;
                    }
                } else if (GameState.selectedItem == 112) {
                    GameState.dialogType = 13;
                    MenuUi.setupMenu(11);
                    GameState.selectedIndex = 1;
                } else if (GameState.selectedItem == 171) {
                    if (GameState.dialogType == 14) {
                        GameState.inputText = "";
                        resetMenuState();
                    } else {
                        GameState.clearInputText();
                    }
                    GameState.dialogType = -1;
                    GameState.menuActive = true;
                    MenuUi.closeMenu();
                    playEffect(29);
                } else if (GameState.selectedItem == 172) {
                    GameState.dialogType = -1;
                    GameState.menuActive = true;
                    MenuUi.closeMenu();
                    playEffect(27);
                    GameState.selectedItem = -1;
                } else if (GameState.selectedItem == 134) {
                    // Delete on an empty code opens message 146. Otherwise it drops the last
                    // digit, so "123" becomes "12".
                    if (GameState.inputText.length() == 0) {
                        GameState.dialogType = 12;
                        GameState.dialogCode = 146;
                        GameState.menuItems = new int[]{152};
                        GameState.selectedIndex = 0;
                        GameState.menuActive = false;
                    } else {
                        GameState.inputText = GameState.inputText.substring(0, GameState.inputText.length() - 1);
                    }
                } else if (GameState.selectedItem == 110) {
                    GameState.dialogType = 14;
                    MenuUi.setupMenu(12);
                } else if (GameState.selectedItem == 152) {
                    GameState.dialogType = -1;
                    GameState.menuActive = true;
                    if (GameState.dialogCode == 0) {
                        GameState.inputText = "";
                    }
                }
            }
        }
    }

    /**
     * Sound 25 is not played while gameMode is 4. Everything else plays once.
     */
    public static void playEffect(int id) {
        if (id != 25 || GameState.gameMode != 4) {
            playSound(id, 1);
        }
    }

    /**
     * Linear search for id in column 0 of levelTable. It returns the first matching row index, so
     * a duplicate id finds its first row, or -1 when none match.
     */
    public static int indexOfId(int id) {
        for (int i = 0; i < GameState.levelTable.length; i++) {
            if (GameState.levelTable[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the shop screen held in GameState.screen from the cells of layer 13. Each cell is
     * drawn by its getElementType result: type 3 as text or a label, type 2 as a tile or panel,
     * and type 1 as a button, highlighted when it is the selected item and gateByIdle lets it
     * through. Screens 6, 7, 8 and 10 are drawn by helpers.
     */
    public static void paint() {
        // Any screen other than 0 clears the display to color 0 while menuActive or forceRepaint
        // holds. menuActive is then set to true, which the input handlers read, so a forced
        // repaint also switches the menu branch of input back on.
        if (GameState.screen != 0 && (GameState.menuActive || GameState.forceRepaint)) {
            GameState.graphics.setColor(0);
            GameState.fillRect(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
            GameState.menuActive = true;
        }
        switch (GameState.screen) {
            case 11:
                GameState.drawDialog(GameState.selectedItem, true, 0, 0);
                break;
            case 3: {
                GameState.setPanelState(13, 0);
                boolean disabled = false;
                if (GameState.priceCoin1.length() == 0 || GameState.priceCoin2.length() == 0 || GameState.priceCash1.length() == 0 || GameState.priceCash2.length() == 0) {
                    disabled = true;
                }
                // Offsets used when a pack is missing. dx1 is the x gap from cell 39 to cell 41.
                // dy1 is half the y gap from cell 45 to cell 41, because >> binds after the
                // subtraction. Example: y values 200 for cell 41 and 120 for cell 45 give dy1 =
                // 40.
                int dx1 = GameEngine.layers[13][41][2] - GameEngine.layers[13][39][2];
                int dy1 = GameEngine.layers[13][41][3] - GameEngine.layers[13][45][3] >> 1;
                for (int i = 1; i <= 48; i++) {
                    int dx2 = 0;
                    int dy2 = 0;
                    // When any pack is missing, cells 19, 20, 37 and 38 are not drawn. Every other
                    // cell belongs to a pack group and is skipped when that pack's price is empty.
                    // Cells outside the four groups, such as 1, 2, 47 and 48, keep a zero offset.
                    if (!disabled || i != 19 && i != 20 && i != 37 && i != 38) {
                        // The four groups shift by (dx1, -dy1), (0, -dy1), (0, dy1) and (-dx1,
                        // dy1), in the order coin 1, coin 2, cash 1, cash 2, and only when some
                        // pack is missing.
                        if ((i >= 3 && i <= 9) || i == 39 || i == 40) {
                            if (GameState.priceCoin1.length() == 0) {
                                continue;
                            }
                            if (disabled) {
                                dx2 = dx1;
                                dy2 = -dy1;
                            }
                        } else if ((i >= 10 && i <= 18) || i == 41 || i == 42) {
                            if (GameState.priceCoin2.length() == 0) {
                                continue;
                            }
                            if (disabled) {
                                dx2 = 0;
                                dy2 = -dy1;
                            }
                        } else if ((i >= 21 && i <= 27) || i == 43 || i == 44) {
                            if (GameState.priceCash1.length() == 0) {
                                continue;
                            }
                            if (disabled) {
                                dx2 = 0;
                                dy2 = dy1;
                            }
                        } else if ((i >= 28 && i <= 36) || i == 45 || i == 46) {
                            if (GameState.priceCash2.length() == 0) {
                                continue;
                            }
                            if (disabled) {
                                dx2 = -dx1;
                                dy2 = dy1;
                            }
                        }

                        int type = MapHelper.getElementType(13, i);
                        if (type == 3) {
                            // Cells 5, 12, 23 and 30 show the fixed amounts 600, 1300, 60 and 130,
                            // the same figures grantPurchase pays out. Cells 40, 42, 44 and 46
                            // show the four price strings. Cell 48 is drawn as a label without the
                            // group shift.
                            if (i == 5) {
                                GameState.drawText(GameState.graphics, "600", 13, i, false, dx2, dy2);
                            } else if (i == 40) {
                                GameState.drawText(GameState.graphics, GameState.priceCoin1, 13, i, false, dx2, dy2);
                            } else if (i == 12) {
                                GameState.drawText(GameState.graphics, "1300", 13, i, false, dx2, dy2);
                            } else if (i == 42) {
                                GameState.drawText(GameState.graphics, GameState.priceCoin2, 13, i, false, dx2, dy2);
                            } else if (i == 23) {
                                GameState.drawText(GameState.graphics, "60", 13, i, false, dx2, dy2);
                            } else if (i == 44) {
                                GameState.drawText(GameState.graphics, GameState.priceCash1, 13, i, false, dx2, dy2);
                            } else if (i == 30) {
                                GameState.drawText(GameState.graphics, "130", 13, i, false, dx2, dy2);
                            } else if (i == 46) {
                                GameState.drawText(GameState.graphics, GameState.priceCash2, 13, i, false, dx2, dy2);
                            } else if (i == 48) {
                                GameLoop.drawLabel(13, i);
                            } else {
                                GameState.drawText(GameState.graphics, null, 13, i, false, dx2, dy2);
                            }
                        } else if (type == 2) {
                            MapHelper.drawTile(GameState.graphics, 13, i, false, false, dx2, dy2);
                        } else if (type == 1) {
                            boolean selected = (i == GameState.selectedItem);
                            // A button is highlighted only when it is the selected item and
                            // gateByIdle passes it. Tile 47 is drawn through drawButton instead
                            // of drawCellSprite.
                            if (TileGameEngine.gateByIdle(selected)) {
                                selected = true;
                            } else {
                                selected = false;
                            }
                            if (i == 47) {
                                GameState.drawButton(13, i, selected, false);
                            } else {
                                GameLoop.drawCellSprite(GameState.graphics, 13, i, selected, false, false, dx2, dy2);
                            }
                        }
                    }
                }
                String[] labels = GameState.getLabels();
                if (labels == null || labels.length == 1) {
                    GameState.getEntries();
                }
                break;
            }
            case 5: {
                // Screen 5 is the info page. Its text is clipped to the bounds of cell 171, which
                // updateScreen stored in panelRect, and moved by scrollY, which stays at 0 or
                // below.
                GameState.drawRange(GameState.graphics, 13, 160, 161, GameState.selectedItem, true);
                GameLoop.drawLabel(13, 163);
                GameLoop.drawCellSprite(GameState.graphics, 13, 170, 170 == GameState.selectedItem, false, false, 0, 0);
                GameLoop.getCellBounds(GameState.panelRect, 13, 171);
                GameState.setClip(GameState.graphics, GameState.panelRect[0], GameState.panelRect[1], GameState.panelRect[2], GameState.panelRect[3]);
                // Field 2 is used, or else field 3, or else the empty string. Text containing
                // "http" in any letter case shows strings 1335 to 1338 in cells 164 to 167, and
                // otherwise drawText gets null for each of them.
                String text = GameState.getFieldValue(2);
                if (text == null) {
                    text = GameState.getFieldValue(3);
                }
                if (text == null) {
                    text = "";
                }
                boolean hasUrl = text.toLowerCase().indexOf("http") > -1;
                if (hasUrl) {
                    GameState.drawText(GameState.graphics, GameState.getString(1335), 13, 164, false, 0, GameState.scrollY);
                    GameState.drawText(GameState.graphics, GameState.getString(1336), 13, 165, false, 0, GameState.scrollY);
                    GameState.drawText(GameState.graphics, GameState.getString(1337), 13, 166, false, 0, GameState.scrollY);
                    GameState.drawText(GameState.graphics, GameState.getString(1338), 13, 167, false, 0, GameState.scrollY);
                } else {
                    GameState.drawText(GameState.graphics, null, 13, 164, false, 0, GameState.scrollY);
                    GameState.drawText(GameState.graphics, null, 13, 165, false, 0, GameState.scrollY);
                    GameState.drawText(GameState.graphics, null, 13, 166, false, 0, GameState.scrollY);
                    GameState.drawText(GameState.graphics, null, 13, 167, false, 0, GameState.scrollY);
                }
                String title = GameState.getString(1334);
                // Joins the field texts of the available packs with "/", and skips any text the
                // string already contains. Example: fields 2 and 3 giving "A" and "B", with all
                // four prices set, yield "A/B", because the cash packs read the same two fields
                // and add nothing. An empty part is also skipped, since indexOf("") is 0.
                String joined = "";
                if (GameState.priceCoin1.length() > 0) {
                    joined = GameState.getFieldText(2);
                    if (joined == null) {
                        joined = "";
                    }
                }
                if (GameState.priceCoin2.length() > 0) {
                    String part = GameState.getFieldText(3);
                    if (part == null) {
                        part = "";
                    }
                    if (joined.indexOf(part) == -1) {
                        joined = new StringBuffer().append(joined).append("/").append(part).toString();
                    }
                }
                if (GameState.priceCash1.length() > 0) {
                    String part = GameState.getFieldText(2);
                    if (part == null) {
                        part = "";
                    }
                    if (joined.indexOf(part) == -1) {
                        joined = new StringBuffer().append(joined).append("/").append(part).toString();
                    }
                }
                if (GameState.priceCash2.length() > 0) {
                    String part = GameState.getFieldText(3);
                    if (part == null) {
                        part = "";
                    }
                    if (joined.indexOf(part) == -1) {
                        joined = new StringBuffer().append(joined).append("/").append(part).toString();
                    }
                }
                if (joined.length() > 0) {
                    // Cuts a leading "/" at index 0 or 1 together with what comes before it.
                    // Example: "/B" and "X/B" both become "B". With no "/", indexOf is -1, and
                    // substring(0) keeps the whole string.
                    if (joined.indexOf("/") < 2) {
                        joined = joined.substring(joined.indexOf("/") + 1);
                    }
                    // The joined text replaces the YYY marker in string 1334 and is drawn in cell
                    // 168, scrolled like the lines above.
                    String replaced = GameState.replaceText(title, "YYY", joined);
                    GameState.drawText(GameState.graphics, replaced, 13, 168, false, 0, GameState.scrollY);
                }
                // The clip is reset to the full screen before the scroll marker, so the marker is
                // not cut by the text panel.
                GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                // The scroll marker offset is (scrollY * 218) << 7, then / 480, then divided by
                // the same limit, minY - 20, that updateScreen clamps scrollY to. Example: scrollY
                // -40 gives -1116160 / 480 = -2325, and a limit of -100 gives an offset of 23.
                int arrowY = (GameState.scrollY * 218 << 7) / 480;
                int minY = (GameState.panelRect[1] + GameState.panelRect[3]) - 16 - GameEngine.layers[13][169][3];
                int threshold = 20;
                int offset = arrowY / (minY - threshold);
                MapHelper.drawTile(GameState.graphics, 13, 162, false, false, 0, offset);
                break;
            }
            case 6:
                GameMenu.drawTextFields();
                break;
            case 7:
                GameMenu.drawCodeEntry();
                break;
            case 8:
                updatePriceLabels();
                break;
            case 9:
                GameState.drawRange(GameState.graphics, 13, 97, 101, GameState.selectedItem, true);
                break;
            case 10:
                GameMenu.drawExchangeScreen();
                break;
            case 1:
                // Screen 1 draws cells 93 to 96 by element type. Type 2 cells get setPanelState
                // here and not drawTile.
                for (int i = 93; i <= 96; i++) {
                    int type = MapHelper.getElementType(13, i);
                    if (type == 3) {
                        GameLoop.drawLabel(13, i);
                    } else if (type == 2) {
                        GameState.setPanelState(13, i);
                    } else if (type == 1) {
                        GameState.drawButton(13, i, TileGameEngine.gateByIdle(i == GameState.selectedItem), false);
                    }
                }
                break;
        }
    }

    /**
     * Leaves the shop or a sub-screen. It clears layer 13, resets the timer state, restores
     * showMap, and rebuilds menuItems and selectedIndex for the mode saved in savedScreen. A
     * pending return loads a level instead and returns early, which skips both the menu rebuild
     * and popScreen.
     */
    public static void resetMenuState() {
        MapHelper.clearLayer(13);
        BattleController.resetState();
        BattleController.resetState();
        GameState.needsRedraw = false;
        GameState.dirtyFlag = 0;
        GameState.selectedIndex = 0;
        boolean changed = false;
        boolean instant = false;
        GameState.showMap = GameState.savedShowMap;
        if (GameState.pendingReturn) {
            GameState.pendingReturn = false;
            // pendingLevel 16 also copies levelLo into levelHi. Any non-negative level sets
            // levelCur to levelLo before loading. A negative pendingLevel loads level 15 with
            // levelCur 0.
            if (GameState.pendingLevel >= 0) {
                if (GameState.pendingLevel == 16) {
                    GameState.levelHi = GameState.levelLo;
                }
                GameState.levelCur = GameState.levelLo;
                GameState.loadLevel(GameState.pendingLevel);
                return;
            }
            GameState.levelCur = 0;
            GameState.loadLevel(15);
            return;
        }
        // savedScreen holds the gameMode from before pushScreen, so each case rebuilds that mode's
        // menu.
        switch (GameState.savedScreen) {
            case 1:
                GameState.menuItems = new int[]{14, 15, 16};
                GameState.selectedIndex = 0;
                break;
            case 3:
                // subState 0 has a fixed list of eight items. subStates 2 and 4 build their lists
                // through MenuUi and ask for the saved cursor. subState 3 asks for it only for
                // screenId 25 or 28, or for 10 in setupMode 1.
                if (GameState.subState == 0) {
                    GameState.menuItems = new int[]{9, 12, 6, 15, 3, 18, 21, 24};
                } else if (GameState.subState == 2) {
                    MenuUi.buildFilterList();
                    changed = true;
                } else if (GameState.subState == 4) {
                    GameState.showAbout = true;
                    MenuUi.buildChoices();
                    changed = true;
                } else if (GameState.subState == 3 && (GameState.screenId == 25 || (GameState.setupMode == 1 && GameState.screenId == 10) || GameState.screenId == 28)) {
                    changed = true;
                    // The wardrobe's cursor cell restored from the saved cursor. Example: prevSel 1
                    // gives 3 + 1*11 = 14.
                    GameState.curValue = 3 + GameState.prevSel * 11;
                }
                break;
            case 4:
                GameState.dirtyFlag = 0;
                GameState.menuItems = new int[]{20, 22, 24, 26};
                GameState.selectedIndex = 0;
                break;
            case 6:
                GameState.menuItems = new int[]{97, 102, 109, 116};
                MenuUi.selectFirstEnabled();
                GameState.selectedIndex = GameState.prevSel;
                break;
            case 7:
                // menuMode 1 and 0 use fixed lists. Any other mode keeps menuItems as they are but
                // still asks for the saved cursor.
                if (GameState.menuMode == 1) {
                    GameState.menuItems = new int[]{24, 30, 36, 42};
                    changed = true;
                } else if (GameState.menuMode == 0) {
                    GameState.menuItems = new int[]{7, 14};
                    changed = true;
                } else {
                    changed = true;
                }
                break;
            case 0:
                // skipDefaultMenu keeps the current items in place of {64, 66}.
                if (!GameState.skipDefaultMenu) {
                    GameState.menuItems = new int[]{64, 66};
                    GameState.selectedIndex = 0;
                }
                if (GameState.screenId == 25 || (GameState.setupMode == 1 && GameState.screenId == 10) || GameState.screenId == 28) {
                    changed = true;
                    GameState.curValue = 3 + GameState.prevSel * 11;
                    // instant keeps prevSel after it is restored. This happens only for screenId
                    // 10 in setupMode 1, and prevSel is zeroed in every other restore.
                    if (GameState.setupMode == 1 && GameState.screenId == 10) {
                        instant = true;
                    }
                }
                break;
            case 5:
                GameState.menuItems = new int[]{100};
                GameState.selectedIndex = 0;
                break;
        }
        // This override runs after the savedScreen switch but before the cursor restore. A restored
        // cursor is therefore applied to the cheat list as well. With cheatCount 30 or more, the
        // list is left as the switch built it.
        if (GameState.cheatLevel == 2 && GameState.menuType != 1 && GameState.menuType != 4) {
            if (GameState.cheatCount <= 0) {
                GameState.selectedIndex = 0;
                GameState.menuItems = new int[]{147, 151};
            } else if (GameState.cheatCount < 30) {
                GameState.selectedIndex = 0;
                GameState.menuItems = new int[]{140, 142, 137};
            }
        }
        // Menu type 6 has already taken prevSel in its own case and keeps it. Every other type
        // either restores it (when changed) or starts at 0.
        if (changed && GameState.menuType != 6) {
            GameState.selectedIndex = GameState.prevSel;
            if (!instant) {
                GameState.prevSel = 0;
            }
        } else if (GameState.menuType != 6) {
            GameState.selectedIndex = 0;
        }
        GameState.lastIndex = 4;
        // Only a mode saved by pushScreen, marked by gameMode 36, is popped. Calling this at any
        // other time leaves gameMode as it is.
        if (GameState.gameMode == 36) {
            popScreen();
        }
    }

    /**
     * Draws screen 8. Cells 154 to 159 are drawn by element type, and cell 156 shows a template
     * with XXX replaced by the amount grantPurchase pays. Cash uses template 1387 with 60 for
     * currencyType 2 and 130 otherwise. Coin uses 1388 with 600 and 1300. currencyName must be
     * non-null, since equals is called on it.
     */
    private static void updatePriceLabels() {
        String text;
        if (GameState.currencyName.equals("Cash")) {
            String template = GameState.getString(1387);
            if (GameState.currencyType == 2) {
                text = GameState.replaceText(template, "XXX", "60");
            } else {
                text = GameState.replaceText(template, "XXX", "130");
            }
        } else {
            String template = GameState.getString(1388);
            if (GameState.currencyType == 2) {
                text = GameState.replaceText(template, "XXX", "600");
            } else {
                text = GameState.replaceText(template, "XXX", "1300");
            }
        }
        for (int tile = 154; tile <= 159; tile++) {
            int type = MapHelper.getElementType(13, tile);
            if (type == 3) {
                if (tile == 156) {
                    GameState.drawText(GameState.graphics, text, 13, 156, false, 0, 0);
                } else {
                    GameLoop.drawLabel(13, tile);
                }
            } else if (type == 2) {
                GameState.setPanelState(13, tile);
            } else if (type == 1) {
                GameState.drawButton(13, tile, TileGameEngine.gateByIdle(tile == GameState.selectedItem), false);
            }
        }
    }

    /**
     * Entry point by command number. 0 does nothing. 1 runs input, and calls startShop first while
     * needsRedraw is false; startShop sets that flag and resetMenuState clears it. 2 paints. 3
     * leaves the shop, but only when RandomSource.isSpecialKind accepts savedScreen.
     */
    public static void handleCommand(int cmd) {
        if (cmd != 0) {
            if (cmd == 1) {
                if (!GameState.needsRedraw) {
                    startShop();
                }
                updateScreen();
            } else if (cmd == 2) {
                paint();
            } else if (cmd == 3 && RandomSource.isSpecialKind(GameState.savedScreen)) {
                // Leaving clears the shop's selection, return flag and dialog, restores the saved
                // gameMode and resumes music.
                GameState.setButtons(false, 53, 5);
                GameState.needsRedraw = false;
                GameState.selectedIndex = 0;
                GameState.pendingReturn = false;
                GameState.dialogType = -1;
                popScreen();
                MapHelper.resumeMusic();
            }
        }
    }

    /**
     * Name entry keys in two layouts. With altInput false, keys 8 to 15 call moveCursor with index
     * ranges 0 to 2, 3 to 5 and so on up to 22 to 25. With altInput true, keys 33 to 58 each
     * select one index. In both, a caps key toggles capsLock, keys 18 and 61 delete, and key 19
     * plays 29 and starts the game at the end of the method if a name was typed.
     */
    public static void handleKeyEvent() {
        int key = GameState.getKey();
        GameState.actionFlag = -1;
        if (!GameState.altInput) {
            // The key switch runs only below 8 characters. At 8 or more only delete works,
            // labelChar becomes a space at exactly 8, and timeoutLimit is set to 500000.
            if (GameState.inputText.length() < 8) {
                // Idle timeout. Time accumulates in frameTime units while the name is shorter than
                // 8, and the lock and clear run only once, when the total passes 1500, because
                // idleExpired is then set to 1.
                if (!(GameState.idleExpired != 0 || (GameState.idleTimer += GameState.frameTime) <= 1500)) {
                    MenuUi.setLocked(true);
                    GameState.clearInput();
                    GameState.idleExpired = 1;
                    GameState.prevSel = -1;
                }
                switch (key) {
                    case 6:
                        // Keys 6 and 7 change screen only after something has been typed.
                        if (GameState.inputText.length() > 0) {
                            MenuUi.changeScreen(7, 27);
                        }
                        break;
                    case 7:
                        if (GameState.inputText.length() > 0) {
                            MenuUi.changeScreen(17, 28);
                        }
                        break;
                    case 8:
                        MenuUi.moveCursor(8, 0, 2);
                        break;
                    case 9:
                        MenuUi.moveCursor(9, 3, 5);
                        break;
                    case 10:
                        MenuUi.moveCursor(10, 6, 8);
                        break;
                    case 11:
                        MenuUi.moveCursor(11, 9, 11);
                        break;
                    case 12:
                        MenuUi.moveCursor(12, 12, 14);
                        break;
                    case 13:
                        MenuUi.moveCursor(13, 15, 18);
                        break;
                    case 14:
                        MenuUi.moveCursor(14, 19, 21);
                        break;
                    case 15:
                        MenuUi.moveCursor(15, 22, 25);
                        break;
                    case 16:
                        // Caps toggle. A lower-case letter under the cursor is shifted by 32, so
                        // 'a' (97) becomes 'A' (65). A cursor on any other character leaves
                        // labelChar unchanged.
                        GameState.capsLock = !GameState.capsLock;
                        if (GameState.labelChars[GameState.selectedIndex] >= 'a' && GameState.labelChars[GameState.selectedIndex] <= 'z') {
                            if (GameState.capsLock) {
                                GameState.labelChar = (char) (GameState.labelChars[GameState.selectedIndex] - 32);
                            } else {
                                GameState.labelChar = GameState.labelChars[GameState.selectedIndex];
                            }
                        }
                        break;
                }
            } else {
                if (GameState.inputText.length() == 8) {
                    GameState.labelChar = ' ';
                }
                GameState.timeoutLimit = 500000;
            }
            switch (key) {
                case 18:
                    if (GameState.inputText != null && GameState.inputText.length() > 0) {
                        playEffect(25);
                        if (GameState.inputText.length() == 8) {
                            GameState.labelChar = '_';
                        }
                        // The last character is removed only after the idle lock or when the
                        // length is 7, 30, or 8 and above. Example: "abc" with idleExpired 0 keeps
                        // its length, while "abcdefg" drops to six characters.
                        if (GameState.idleExpired == 1 || GameState.inputText.length() == 7 || GameState.inputText.length() == 30 || GameState.inputText.length() >= 8) {
                            GameState.inputText = GameState.inputText.substring(0, GameState.inputText.length() - 1);
                        }
                        // 233 is the char code of é. While text remains, labelChar shows it as a
                        // plain 'e'.
                        if (GameState.inputText.length() != 0 && GameState.labelChar == 233) {
                            GameState.labelChar = 'e';
                        }
                        // Index 26 is one past 25, the highest index moveCursor is given.
                        GameState.selectedIndex = 26;
                    }
                    break;
            }
        } else {
            // Same idle timeout as the other layout. A single expiry locks MenuUi, clears the
            // input and sets prevSel to -1.
            if (GameState.inputText.length() < 8) {
                if (!(GameState.idleExpired != 0 || (GameState.idleTimer += GameState.frameTime) <= 1500)) {
                    MenuUi.setLocked(true);
                    GameState.clearInput();
                    GameState.idleExpired = 1;
                    GameState.prevSel = -1;
                }
                switch (key) {
                    // On this layout key 16 changes screen and key 17 is the caps toggle.
                    case 16:
                        MenuUi.changeScreen(16, 28);
                        break;
                    case 17:
                        GameState.capsLock = !GameState.capsLock;
                        if (GameState.labelChars[GameState.selectedIndex] >= 'a' && GameState.labelChars[GameState.selectedIndex] <= 'z') {
                            if (GameState.capsLock) {
                                GameState.labelChar = (char) (GameState.labelChars[GameState.selectedIndex] - 32);
                            } else {
                                GameState.labelChar = GameState.labelChars[GameState.selectedIndex];
                            }
                        }
                        break;
                    // Keys 33 to 58 map one to one onto indices 0 to 25, so key k selects index k
                    // - 33. Example: key 40 selects index 7.
                    case 33:
                        MenuUi.moveCursor(33, 0, 0);
                        break;
                    case 34:
                        MenuUi.moveCursor(34, 1, 1);
                        break;
                    case 35:
                        MenuUi.moveCursor(35, 2, 2);
                        break;
                    case 36:
                        MenuUi.moveCursor(36, 3, 3);
                        break;
                    case 37:
                        MenuUi.moveCursor(37, 4, 4);
                        break;
                    case 38:
                        MenuUi.moveCursor(38, 5, 5);
                        break;
                    case 39:
                        MenuUi.moveCursor(39, 6, 6);
                        break;
                    case 40:
                        MenuUi.moveCursor(40, 7, 7);
                        break;
                    case 41:
                        MenuUi.moveCursor(41, 8, 8);
                        break;
                    case 42:
                        MenuUi.moveCursor(42, 9, 9);
                        break;
                    case 43:
                        MenuUi.moveCursor(43, 10, 10);
                        break;
                    case 44:
                        MenuUi.moveCursor(44, 11, 11);
                        break;
                    case 45:
                        MenuUi.moveCursor(45, 12, 12);
                        break;
                    case 46:
                        MenuUi.moveCursor(46, 13, 13);
                        break;
                    case 47:
                        MenuUi.moveCursor(47, 14, 14);
                        break;
                    case 48:
                        MenuUi.moveCursor(48, 15, 15);
                        break;
                    case 49:
                        MenuUi.moveCursor(49, 16, 16);
                        break;
                    case 50:
                        MenuUi.moveCursor(50, 17, 17);
                        break;
                    case 51:
                        MenuUi.moveCursor(51, 18, 18);
                        break;
                    case 52:
                        MenuUi.moveCursor(52, 19, 19);
                        break;
                    case 53:
                        MenuUi.moveCursor(53, 20, 20);
                        break;
                    case 54:
                        MenuUi.moveCursor(54, 21, 21);
                        break;
                    case 55:
                        MenuUi.moveCursor(55, 22, 22);
                        break;
                    case 56:
                        MenuUi.moveCursor(56, 23, 23);
                        break;
                    case 57:
                        MenuUi.moveCursor(57, 24, 24);
                        break;
                    case 58:
                        MenuUi.moveCursor(58, 25, 25);
                        break;
                    case 61:
                        // The letter itself is deleted below, with the right soft key's.
                        if (GameState.inputText != null && GameState.inputText.length() > 0) {
                            GameState.labelChar = '_';
                            GameState.selectedIndex = 26;
                        }
                        break;
                    // Key 59 changes screen only when inputText is non-empty.
                    case 59:
                        if (GameState.inputText.length() > 0) {
                            MenuUi.changeScreen(59, 27);
                            break;
                        }
                }
            } else {
                if (GameState.inputText.length() == 8) {
                    GameState.labelChar = ' ';
                }
                GameState.timeoutLimit = 500000;
            }
            // Keys 18 and 61 share this delete. Case 61 above has already set labelChar to '_' and
            // moved the cursor to 26.
            switch (key) {
                case 18:
                case 61:
                    if (GameState.inputText != null && GameState.inputText.length() > 0) {
                        playEffect(25);
                        if (GameState.inputText.length() == 8) {
                            GameState.labelChar = '_';
                        }
                        if (GameState.idleExpired == 1 || GameState.inputText.length() == 7 || GameState.inputText.length() == 30 || GameState.inputText.length() >= 8) {
                            GameState.inputText = GameState.inputText.substring(0, GameState.inputText.length() - 1);
                        }
                        if (GameState.inputText.length() != 0 && GameState.labelChar == 233) {
                            GameState.labelChar = 'e';
                        }
                        GameState.selectedIndex = 26;
                        break;
                    }
            }
        }
        // Key 19 is read in both layouts.
        switch (key) {
            case 19:
                playEffect(29);
                GameState.nextAction = 5;
                break;
        }
        // An empty name cancels any start. A non-empty one calls setPanelState(8, 5).
        if (GameState.inputText.equals("")) {
            GameState.nextAction = -1;
        } else {
            GameState.setPanelState(8, 5);
        }
        // Starting from name entry sleeps 100 ms, switches to state 2, loads level 25 and keeps
        // the entered name in savedName.
        if (GameState.nextAction == 5) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            GameState.state = 2;
            GameState.loadLevel(25);
            GameState.savedName = GameState.inputText;
            // The name's last key (or the idle's -1) is not a cursor to restore in the game.
            GameState.prevSel = 0;
            GameState.nextAction = -1;
        }
    }

    /**
     * Loads resource "/4" and screens 6 and 13, then opens the first shop screen. In hardMode, the
     * IAP-EnableIAP application property must be present and not "0", and isPurchaseOk must pass.
     * If any check fails, screen 9 opens. If all pass, screen 0 opens, where updateScreen reacts
     * to getEvent. Without hardMode, the exchange screen 10 opens with fixed prices.
     */
    public static void startShop() {
        GameEngine.loadResource("/4");
        GameState.loadScreen(6);
        GameState.loadScreen(13);
        GameState.flushFrame();
        GameState.needsRedraw = true;
        if (GameState.hardMode) {
            // With ||, screen 9 opens when the property equals "0", when isPurchaseOk fails, or
            // when the property is null. The && checks for null before equals is called.
            if (GameState.midlet.getAppProperty("IAP-EnableIAP") != null && GameState.midlet.getAppProperty("IAP-EnableIAP").equals("0")
                    || !GameState.isPurchaseOk() || GameState.midlet.getAppProperty("IAP-EnableIAP") == null) {
                setScreen(9);
                return;
            }
        } else {
            // menuActive picks between the four-pack list and the 171/172 pair, the same lists
            // handleSubMenu restores.
            GameState.selectedIndex = 0;
            if (GameState.menuActive) {
                GameState.menuItems = new int[]{87, 90, 81, 84};
            } else {
                GameState.menuItems = new int[]{171, 172};
            }
            // Non-empty prices mark every pack available for the screens that test their length.
            GameState.priceCoin1 = "1";
            GameState.priceCoin2 = "20";
            GameState.priceCash1 = "30";
            GameState.priceCash2 = "250";
            setScreen(10);
            return;
        }
        GameState.screen = 0;
    }

    /**
     * Grows target in place to cover source. Elements 0 and 1 take the smaller value and elements
     * 2 and 3 the larger. Example: target {0, 0, 10, 10} and source {-5, 2, 8, 20} give {-5, 0,
     * 10, 20}. A null source leaves target unchanged.
     */
    public static void unionBounds(int[] target, int[] source) {
        if (source != null) {
            if (target == null) {
                target[0] = source[0];
                target[1] = source[1];
                target[2] = source[2];
                target[3] = source[3];
            } else {
                if (source[0] < target[0]) {
                    target[0] = source[0];
                }
                if (source[1] < target[1]) {
                    target[1] = source[1];
                }
                if (source[2] > target[2]) {
                    target[2] = source[2];
                }
                if (source[3] > target[3]) {
                    target[3] = source[3];
                }
            }
        }
    }

    /**
     * Plays at most two sounds in total, since retryCount is never reset in this class.
     */
    public static void playEffectLimited(int id) {
        if (GameState.retryCount < 2) {
            playSound(id, 1);
            GameState.retryCount++;
        }
    }

    /**
     * Pays out the bought pack by currencyName and currencyType, where type 2 is the smaller
     * amount, and then saves. Cash pays 60 or 130 through addCash. Any other name pays 600 or 1300
     * coins through addCoins.
     */
    private static void grantPurchase() {
        if (GameState.currencyName.equals("Cash")) {
            if (GameState.currencyType == 2) {
                GameState.addCash(60, true);
            } else {
                GameState.addCash(130, true);
            }
        } else if (GameState.currencyType == 2) {
            GameState.addCoins(600, true);
        } else {
            GameState.addCoins(1300, true);
        }
        GameStateIO.saveGameState(false);
    }

    public static boolean isState(int state) {
        return GameState.state == state;
    }

    /**
     * An index outside levelAvail, such as -1 from indexOfId or releaseSlot, counts as enabled.
     */
    public static boolean isSlotEnabled(int index) {
        if (index >= 0 && index < GameState.levelAvail.length) {
            return GameState.levelAvail[index];
        }
        return true;
    }

    /**
     * Any exception from the view check counts as "not playing".
     */
    public static boolean isSoundPlaying() {
        try {
            return SpriteView.isOpen(0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Input for screen 9, whose only item is 100. After its timer runs out and the engine is idle,
     * item 100 opens overlay screen 11 and menu 13.
     */
    private static void handleActionMenu() {
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        int key = GameState.getKey();
        GameState.actionFlag = -1;
        if (key == 5 || key == 11) {
            GameState.actionFlag = 0;
        }
        label0: if (!BattleController.isTimerActive()) {
            // Scans cells 97 to 101. The first button cell equal to the selected item starts the
            // timer and its action sound.
            for (int i = 97; i <= 101; i++) {
                if (MapHelper.getElementType(13, i) == 1) {
                    if (GameState.actionFlag == 0 && GameState.selectedItem == i) {
                        BattleController.enableTimer();
                        playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                        break label0;
                    }
                }
            }
        } else {
            BattleController.decrementTimer();
            if (TileGameEngine.isIdle()) {
                BattleController.resetState();
                if (GameState.selectedItem == 100) {
                    setScreen(11);
                    MenuUi.setupMenu(13);
                }
            }
        }
    }

    /**
     * Accepts exactly 0 to 11 inclusive. stopMusic uses it as the range of view indices that
     * get switched back to view 0.
     */
    public static boolean isMusic(int id) {
        switch (id) {
            case 0:
            case 11:
            case 10:
            case 9:
            case 8:
            case 7:
            case 6:
            case 5:
            case 4:
            case 3:
            case 2:
            case 1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles one frame of input for tutorial step GameState.state. Confirming the unit whose uid
     * equals the hero's getTargetUid() enables the hero and partner again and advances the step: 4
     * goes to 5, 5 to 6, and 10 to 12. Steps 7 and 8 advance on a confirm key or on flags. Steps 4
     * and 10 use continue once their text is read, so the key is read again and handled with
     * confirmStep -1.
     */
    public static void runStateLoop() {
        while (true) {
            int key = GameState.getKey();
            switch (GameState.state) {
                // Steps 6 and 9 do nothing here. Step 12 hands the frame to TileGameEngine.step.
                case 6:
                    return;
                case 9:
                    return;
                case 12:
                    TileGameEngine.step();
                    return;
                case 10:
                    if (key == 5 || key == 11) {
                        // A confirmStep above -1 means the step's text is still paging. Each
                        // confirm plays 29, and the step returns while nextTextPage reports false.
                        if (GameState.confirmStep > -1) {
                            playEffect(29);
                            if (!MenuUi.nextTextPage(8, 13, GameState.getString(GameEngine.layers[8][13][11]), -1)) {
                                return;
                            }
                            GameState.confirmStep++;
                            // After the first text, the cell switches to string 4124 and the step
                            // waits again. After the second text, confirmStep becomes -1 and the
                            // loop goes round to target selection. Example: 0 becomes 1 and the
                            // cell changes, then 1 becomes 2, which becomes -1 and continues.
                            if (GameState.confirmStep == 1) {
                                MapHelper.setCell(8, 13, 11, 4124);
                                return;
                            }
                            if (GameState.confirmStep == 2) {
                                GameState.confirmStep = -1;
                                continue;
                            }
                            return;
                        } else {
                            MenuUi.updateNearbyUnits();
                            GameState.target = MenuUi.getSelectedUnit();
                            if (GameState.target != null) {
                                // A target is kept only if its uid equals the hero's getTargetUid()
                                // value, the same key enterState used to disable the hero and its
                                // partner.
                                if (GameState.hero == null || GameState.target.getUid() != GameState.hero.getTargetUid()) {
                                    GameState.target = null;
                                } else {
                                    GameState.target.startMove();
                                }
                            }
                        }
                    }
                    if (GameState.target != null) {
                        GameState.lastAction = 12;
                        BitReader.openInfoPanel(GameState.target);
                        GameState.target.stopMove();
                        if (GameState.hero != null) {
                            int partnerUid = PlayerUnit.findLinked(19, GameState.hero.getTargetUid());
                            if (partnerUid > 0) {
                                PlayerUnit partner = PlayerUnit.findByUid(partnerUid);
                                if (partner != null) {
                                    partner.setEnabled(true);
                                }
                            }
                            GameState.hero.setEnabled(true);
                            GameState.hero = null;
                        }
                        // Step 10 ends in step 12 with the map shown, confirmStep 0 and the cursor
                        // at 0. The target is passed to BitReader.openInfoPanel before its move
                        // stops.
                        GameState.showMap = true;
                        GameState.state = 12;
                        GameState.lastAction = 12;
                        playEffect(29);
                        GameState.confirmStep = 0;
                        GameState.selectedIndex = 0;
                    }
                    // The target is cleared on the way out of step 10, whether or not it was
                    // taken.
                    GameState.target = null;
                    return;
                case 8:
                    // Each pass adds entry (6, 50) again and clears the pending values. A confirm
                    // key starts mission activeIds[0] only while levelFlags[1] is 1 and neither
                    // stateFlags[1] nor menuFlags[1] is set.
                    GameState.addEntry(6, 50);
                    GameState.pendingTarget = -1;
                    GameState.nextAction = -1;
                    if (GameState.levelFlags[1] == 1 && !GameState.stateFlags[1] && !GameState.menuFlags[1] && (key == 5 || key == 11)) {
                        GameState.nextAction = 44;
                    }
                    if (GameState.nextAction == 44) {
                        GameState.pendingTarget = GameState.nextAction;
                        GameState.nextAction = -1;
                        GameState.pendingTarget = -1;
                        GameState.battleReady = true;
                        BattleController2.openMission(GameState.activeIds[0]);
                        GameLoop.freezeMap();
                        GameLoop.changeScreen(5);
                        GameState.state = 9;
                        // Step 9 is on the invitations board, whose tutorial row then leads to step 10.
                        GameState.inTutorial = true;
                        playEffect(29);
                        return;
                    }
                    break;
                default:
                    return;
                case 7:
                    // Step 7 goes straight to step 8 when levelFlags[1] is 1 and stateFlags[1] is
                    // unset, or when menuFlags[1] is set, since && binds tighter than ||.
                    // Otherwise a confirm key does the same with a click.
                    if (GameState.levelFlags[1] == 1 && !GameState.stateFlags[1] || GameState.menuFlags[1]) {
                        SoundPlayer.stop();
                        MissionManager.clearMissionFlags();
                        GameState.state = 8;
                        GameState.nextAction = -1;
                        GameState.pendingTarget = -1;
                        return;
                    }
                    GameState.addEntry(6, 49);
                    GameState.pendingTarget = -1;
                    GameState.nextAction = -1;
                    if (key == 5 || key == 11) {
                        GameState.nextAction = 38;
                    }
                    if (GameState.nextAction == 38) {
                        GameState.pendingTarget = GameState.nextAction;
                        SoundPlayer.stop();
                        MissionManager.clearMissionFlags();
                        GameState.state = 8;
                        GameState.nextAction = -1;
                        GameState.pendingTarget = -1;
                        playEffect(29);
                        return;
                    }
                    break;
                // Outside hardMode, step 5 writes 181 into cell [8][34][11] on each pass. In
                // hardMode, step 4 added entry (8, 34) instead.
                case 5:
                    if (!GameState.hardMode) {
                        MapHelper.setCell(8, 34, 11, 181);
                    }
                    if (key == 5 || key == 11) {
                        MenuUi.updateNearbyUnits();
                        GameState.target = MenuUi.getSelectedUnit();
                        // The search stops before the last element. The first unit of kind 406
                        // among the units in front is copied into slot 0, the selection, and
                        // becomes the target.
                        for (int i = 0; i < GameState.candidates.length - 1 && GameState.candidates[i] != null; i++) {
                            if (GameState.candidates[i].kind == 406) {
                                GameState.candidates[0] = GameState.candidates[i];
                                GameState.target = GameState.candidates[0];
                                break;
                            }
                        }
                        if (GameState.target != null) {
                            if (GameState.hero == null || GameState.target.getUid() != GameState.hero.getTargetUid()) {
                                GameState.target = null;
                            } else {
                                GameState.target.startMove();
                            }
                        }
                    }
                    // Step 5 ends with the map hidden, targetLocked set and state 6. The target
                    // goes to GameStateIO.handleInput before the switch to screen 0.
                    if (GameState.target != null) {
                        GameState.target.stopMove();
                        if (GameState.hero != null) {
                            int partnerUid = PlayerUnit.findLinked(19, GameState.hero.getTargetUid());
                            if (partnerUid > 0) {
                                PlayerUnit partner = PlayerUnit.findByUid(partnerUid);
                                if (partner != null) {
                                    partner.setEnabled(true);
                                }
                            }
                            GameState.hero.setEnabled(true);
                            GameState.hero = null;
                        }
                        GameState.showMap = false;
                        GameState.targetLocked = true;
                        GameState.state = 6;
                        GameStateIO.handleInput(GameState.target);
                        GameLoop.changeScreen(0);
                        playEffect(29);
                        return;
                    }
                    break;
                case 4:
                    // Step 4 clicks on every confirm press. Step 10 clicks only while its text is
                    // paging.
                    if (key == 5 || key == 11) {
                        playEffect(29);
                        // While text is paging, a finished page sets confirmStep to -1 and loops,
                        // so the same press picks the target.
                        if (GameState.confirmStep > -1) {
                            if (!MenuUi.nextTextPage(8, 13, GameState.getString(GameEngine.layers[8][13][11]), -1)) {
                                return;
                            }
                            GameState.confirmStep = -1;
                            continue;
                        } else {
                            MenuUi.updateNearbyUnits();
                            GameState.target = MenuUi.getSelectedUnit();
                            if (GameState.target != null) {
                                if (GameState.hero == null || GameState.target.getUid() != GameState.hero.getTargetUid()) {
                                    GameState.target = null;
                                } else {
                                    GameState.target.startMove();
                                }
                            }
                        }
                    }
                    if (GameState.target != null) {
                        GameState.target.stopMove();
                        if (GameState.hero != null) {
                            int partnerUid = PlayerUnit.findLinked(19, GameState.hero.getTargetUid());
                            if (partnerUid > 0) {
                                PlayerUnit partner = PlayerUnit.findByUid(partnerUid);
                                if (partner != null) {
                                    partner.setEnabled(true);
                                }
                            }
                            GameState.hero.setEnabled(true);
                            GameState.hero = null;
                        }
                        GameState.showMap = false;
                        if (GameState.hardMode) {
                            GameState.addEntry(8, 34);
                        } else {
                            MapHelper.setCell(8, 34, 11, 181);
                        }
                        // State 5 is set before the save, so the save records the next step. Sound
                        // 26 is skipped when handleInput or the save has left state at 15.
                        GameState.state = 5;
                        GameStateIO.handleInput(GameState.target);
                        GameStateIO.saveGameState(true);
                        if (GameState.state != 15) {
                            playEffect(26);
                        }
                        GameState.helpShown = true;
                    }
                    // confirmStep returns to 0 on every return from step 4, so text paging starts
                    // again on the next pass if no target was taken.
                    GameState.confirmStep = 0;
                    return;
            }
            return;
        }
    }

    /**
     * Takes the first available row whose cost in column 1 is at most amount, marks it unavailable
     * and returns its index, or -1 when none fits. Example: costs {50, 20}, both available, with
     * amount 30, return 1. levelAvail must be at least as long as levelTable.
     */
    public static int releaseSlot(int amount) {
        for (int i = 0; i < GameState.levelTable.length; i++) {
            if (GameState.levelAvail[i] && GameState.levelTable[i][1] <= amount) {
                GameState.levelAvail[i] = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * stopMusic runs first so the view is reset before the screen is saved. The saved showMap
     * is restored by resetMenuState.
     */
    public static void pushScreen() {
        stopMusic();
        GameState.savedScreen = GameState.gameMode;
        // resetMenuState checks for 36 before it calls popScreen.
        GameState.gameMode = 36;
        GameState.savedShowMap = GameState.showMap;
        GameState.showMap = true;
        GameState.pendingTarget = -1;
    }

    public static void closeMenu() {
        MenuUi.closeMenu();
        MapHelper.clearLayer(9);
    }

    /**
     * Opens store "/0", creates 37 views with a limit of 100, and fills every entry that isEntryOk
     * rejects from "/2". Any exception ends the setup silently. closestIndex is cleared in either
     * case.
     */
    public static void resetStorage() {
        try {
            GameState.selectStore("/0");
            SpriteView.createViews(37);
            SpriteView.setViewLimit(100);
            for (int i = 0; i < 37; i++) {
                if (!SpriteView.isEntryOk(i)) {
                    SpriteView.setEntry("/2", i, false);
                }
            }
        } catch (Exception e) {
        }
        GameState.closestIndex = -1;
    }

    /**
     * A negative index, such as -1 from indexOfId or releaseSlot, is ignored. An index past the
     * end of levelAvail throws.
     */
    public static void disableSlot(int index) {
        if (index >= 0) {
            GameState.levelAvail[index] = false;
        }
    }

    /**
     * Only codes with a smaller getRank replace the current one, and ties keep the older
     * entry. With closestIndex at -1 its rank is the default 15, so any listed code (rank 1 to
     * 9) wins, and codes not listed (also 15) never do. Example: index 5 (rank 1) replaces 24
     * (rank 3).
     */
    public static void recordClosest(int index, int distance) {
        if (index >= 0) {
            // With tracking off nothing is recorded. closestDistance changes only together with
            // the index that wins.
            if (GameState.trackingEnabled) {
                if (getRank(index) < getRank(GameState.closestIndex)) {
                    GameState.closestIndex = index;
                    GameState.closestDistance = distance;
                }
            }
        }
    }

    /**
     * Per-frame shop input, dispatched on GameState.screen with the same numbering paint uses.
     * Screens 0 and 1 react to getEvent and not to keys, and screen 11 hands over to
     * updateOverlay. Most other screens read one key and use the two-call timer scheme.
     */
    public static void updateScreen() {
        switch (GameState.screen) {
            case 7:
                handleKeypadInput();
                break;
            case 10:
                handleSubMenu();
                break;
            case 11:
                GameState.updateOverlay();
                break;
            case 9:
                handleActionMenu();
                break;
            case 8:
                handleConfirmMenu();
                break;
            case 6:
                handleDigitMenu();
                break;
            case 5: {
                int key = GameState.getKey();
                GameState.actionFlag = -1;
                if (GameState.menuActive) {
                    switch (key) {
                        case 1:
                        case 8:
                            // scrollY runs from 0 at the top down to minY - 20, and each key moves
                            // it by 5 before it is clamped.
                            GameState.scrollY += 5;
                            if (GameState.scrollY >= 0) {
                                GameState.scrollY = 0;
                            }
                            break;
                        case 2:
                        case 14:
                            GameState.scrollY -= 5;
                            int minY = (GameState.panelRect[1] + GameState.panelRect[3]) - 16 - GameEngine.layers[13][169][3];
                            int threshold = 20;
                            if (GameState.scrollY <= minY - threshold) {
                                GameState.scrollY = minY - threshold;
                            }
                            break;
                        // Key 19 is the only way to pick item 170 here, because setScreen(5) left
                        // selectedItem at -1.
                        case 19:
                            GameState.actionFlag = 0;
                            GameState.selectedItem = 170;
                            break;
                    }
                }
                if (!BattleController.isTimerActive()) {
                    if (GameState.selectedItem != -1 && GameState.actionFlag == 0) {
                        BattleController.enableTimer();
                        playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                        return;
                    }
                } else {
                    BattleController.decrementTimer();
                    if (TileGameEngine.isIdle()) {
                        BattleController.resetState();
                        // Item 170 returns to the pack list on screen 3.
                        if (GameState.selectedItem == 170) {
                            setScreen(3);
                        }
                    }
                }
                return;
            }
            case 3: {
                boolean disabled = false;
                if (GameState.priceCoin1.length() == 0 || GameState.priceCoin2.length() == 0 || GameState.priceCash1.length() == 0 || GameState.priceCash2.length() == 0) {
                    disabled = true;
                }
                GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
                int key = GameState.getKey();
                GameState.actionFlag = -1;
                if (GameState.menuActive) {
                    switch (key) {
                        case 1:
                        case 8:
                            // Up moves one row of two items and stops on the top row, at index 0
                            // or 1.
                            if (GameState.selectedIndex > 1) {
                                GameState.selectedIndex -= 2;
                            }
                            break;
                        case 2:
                        case 14:
                            // Down with all packs: index 1 goes to 3, then from 3, which is length
                            // - 2 with five items, to 4, the last item 47. With a pack missing,
                            // the three-item list goes from 0 to 2 and from 1 to 2.
                            if (!disabled) {
                                if (GameState.selectedIndex < GameState.menuItems.length - 2) {
                                    GameState.selectedIndex += 2;
                                } else if (GameState.selectedIndex == GameState.menuItems.length - 2) {
                                    GameState.selectedIndex++;
                                }
                            } else if (GameState.selectedIndex == 0) {
                                GameState.selectedIndex += 2;
                            } else if (GameState.selectedIndex < 2) {
                                GameState.selectedIndex++;
                            }
                            break;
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
                            GameState.actionFlag = 0;
                            break;
                        // Key 18 leaves the shop: commit, then screen 0, then the outer menu is
                        // rebuilt.
                        case 18:
                            GameState.commit();
                            setScreen(0);
                            resetMenuState();
                            break;
                    }
                } else {
                    switch (key) {
                        case 1:
                        case 8:
                            GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
                            break;
                        case 2:
                        case 14:
                            GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
                            break;
                        case 5:
                        case 11:
                            GameState.actionFlag = 0;
                            break;
                    }
                }
                if (!BattleController.isTimerActive()) {
                    if (GameState.actionFlag == 0) {
                        BattleController.enableTimer();
                        playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                    }
                } else {
                    BattleController.decrementTimer();
                    if (TileGameEngine.isIdle()) {
                        BattleController.resetState();
                        boolean changed = false;
                        // Pack items set currencyType to 2 or 3 and set currencyName, which
                        // grantPurchase and updatePriceLabels read later. Item 47 opens info
                        // screen 5 instead.
                        if (GameState.selectedItem == 39) {
                            GameState.currencyType = 2;
                            GameState.currencyName = "Coin";
                            changed = true;
                        } else if (GameState.selectedItem == 41) {
                            GameState.currencyType = 3;
                            GameState.currencyName = "Coin";
                            changed = true;
                        } else if (GameState.selectedItem == 43) {
                            GameState.currencyType = 2;
                            GameState.currencyName = "Cash";
                            changed = true;
                        } else if (GameState.selectedItem == 45) {
                            GameState.currencyType = 3;
                            GameState.currencyName = "Cash";
                            changed = true;
                        } else if (GameState.selectedItem == 47) {
                            // panelRect is created on first use and filled with cell 171's bounds,
                            // which screen 5 uses for clipping and for the scroll limit.
                            if (GameState.panelRect == null) {
                                GameState.panelRect = new int[4];
                            }
                            GameLoop.getCellBounds(GameState.panelRect, 13, 171);
                            GameState.scrollY = 0;
                            setScreen(5);
                        }
                        // A chosen pack is passed to setCurrency. dialogCode is zeroed because
                        // screen 1 counts its wait time in it, and screen 1 then takes over.
                        if (changed) {
                            GameState.setCurrency(GameState.currencyType, GameState.currencyName);
                            GameState.dialogCode = 0;
                            setScreen(1);
                        }
                    }
                }
                // On any frame, event 2 with canContinue moves to screen 6.
                if (GameState.getEvent() == 2 && GameState.canContinue()) {
                    setScreen(6);
                }
                return;
            }
            case 1: {
                int evt = GameState.getEvent();
                String text;
                if ((text = GameState.getSubtitle(GameState.currencyType)) == null) {
                    text = "";
                }
                boolean hasUrl = text.toLowerCase().indexOf("http") > -1;
                // A subtitle with a link together with event 2 skips the whole frame. Otherwise
                // event 2 saves and moves to screen 6. The listed negative codes and 3 go to
                // screen 9, 7 pays out and shows screen 8, 12 and 1 keep waiting, and any other
                // event goes to screen 9.
                if (!(text.toLowerCase().indexOf("http") > -1 && evt == 2)) {
                    if (evt == 2) {
                        GameStateIO.saveGameState(false);
                        setScreen(6);
                    } else {
                        if (evt == -1 || evt == -9 || evt == 3 || evt == -5 || evt == -6 || evt == -2 || evt == -7) {
                            setScreen(9);
                            return;
                        }
                        if (evt != 12) {
                            if (evt == 7) {
                                grantPurchase();
                                GameState.commit();
                                setScreen(8);
                            } else if (evt != 1) {
                                setScreen(9);
                            }
                        }
                    }
                    GameState.drawItem(13, 96);
                    // dialogCode doubles as a wait counter here. It gives up to screen 9 after
                    // 20000 frameTime units, or 50000 when the subtitle has a link.
                    if ((GameState.dialogCode += GameState.frameTime) > 20000 && !hasUrl) {
                        setScreen(9);
                    } else if (GameState.dialogCode > 50000 && hasUrl) {
                        setScreen(9);
                    }
                    // An active timer is counted down here and reset once the engine is idle.
                    // Screen 1 starts no timer of its own.
                    if (BattleController.isTimerActive()) {
                        BattleController.decrementTimer();
                        if (TileGameEngine.isIdle()) {
                            BattleController.resetState();
                        }
                    }
                }
                return;
            }
            case 0: {
                int evt = GameState.getEvent();
                // Event 0 sets the language to "EN" and waits.
                if (evt == 0) {
                    GameState.setLanguage("EN");
                    return;
                }
                // Event 4 selects the first label and reads the next event at once. Event 5,
                // whether given directly or read that way, applies the first entry.
                if (evt == 4 || evt == 5) {
                    int waitEvt = evt;
                    if (evt == 4) {
                        String[] labels = GameState.getLabels();
                        GameState.selectLabel(labels[0]);
                        waitEvt = GameState.getEvent();
                    }
                    if (waitEvt == 5) {
                        GameState.applyEntry(GameState.getEntries()[0]);
                    }
                    return;
                }
                // Event 10 copies the prices and turns null into "", so setScreen(3) can test
                // their lengths. Event 6 takes the same values trimmed.
                if (evt == 10) {
                    GameState.priceCoin1 = GameState.getPriceValue(2);
                    GameState.priceCoin2 = GameState.getPriceValue(3);
                    if (GameState.priceCoin1 == null) {
                        GameState.priceCoin1 = "";
                    }
                    if (GameState.priceCoin2 == null) {
                        GameState.priceCoin2 = "";
                    }
                    GameState.priceCash1 = GameState.getPriceValue(2);
                    if (GameState.priceCash1 == null) {
                        GameState.priceCash1 = "";
                    }
                    GameState.priceCash2 = GameState.getPriceValue(3);
                    if (GameState.priceCash2 == null) {
                        GameState.priceCash2 = "";
                    }
                    setScreen(3);
                    setScreen(3);
                    return;
                }
                if (evt == 6) {
                    GameState.priceCoin1 = GameState.getPriceValue(2).trim();
                    GameState.priceCoin2 = GameState.getPriceValue(3).trim();
                    GameState.priceCash1 = GameState.getPriceValue(2).trim();
                    GameState.priceCash2 = GameState.getPriceValue(3).trim();
                    setScreen(3);
                    return;
                }
                // Events 1 and 9 go to screen 1, 2 to code entry (screen 7), and 7 pays out and
                // shows screen 8. Events 11, -1, -9, 3, -5, -6, -2 and -7 show screen 9. Any other
                // value waits.
                if (evt == 1) {
                    setScreen(1);
                    return;
                } else if (evt == 2) {
                    setScreen(7);
                    return;
                } else if (evt == 7) {
                    grantPurchase();
                    GameState.commit();
                    setScreen(8);
                    return;
                } else if (evt != 9) {
                    if (evt != 11 && evt != -1 && evt != -9 && evt != 3 && evt != -5 && evt != -6 && evt != -2) {
                        if (evt != -7) {
                            return;
                        }
                    }
                    setScreen(9);
                    return;
                } else {
                    setScreen(1);
                    return;
                }
            }
        }
    }

    /**
     * Input for screen 10, the exchange between coins and cash. The pack list {87, 90, 81, 84} is
     * laid out in two columns. Picking a pack stores its id in currencyType and opens dialog 15.
     * In that dialog, 171 exchanges when the balance covers the cost and 172 returns to the list.
     * Key 18 leaves through resetMenuState.
     */
    private static void handleSubMenu() {
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        int key = GameState.getKey();
        GameState.actionFlag = -1;
        if (GameState.menuActive) {
            switch (key) {
                case 1:
                case 8:
                    // Two-column moves with a click. The up keys act only on the bottom row (index
                    // 2 or 3) and the down keys only on the top row (0 or 1). Keys 3 and 10, and 4
                    // and 12, step one item with stepIndex.
                    if (GameState.selectedIndex > 1) {
                        playEffect(25);
                        GameState.selectedIndex -= 2;
                    }
                    break;
                case 2:
                case 14:
                    if (GameState.selectedIndex < 2) {
                        playEffect(25);
                        GameState.selectedIndex += 2;
                    }
                    break;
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
                    GameState.actionFlag = 0;
                    break;
                case 18:
                    resetMenuState();
                    playEffect(27);
                    return;
            }
        } else {
            switch (key) {
                case 1:
                case 8:
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
                    break;
                case 2:
                case 14:
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
                    break;
                case 5:
                case 11:
                    GameState.actionFlag = 0;
                    break;
            }
        }
        if (!BattleController.isTimerActive()) {
            // The dialog 12 message box starts the timer on a confirm key and plays the item's
            // sound.
            if (GameState.dialogType == 12) {
                if (GameState.actionFlag == 0) {
                    BattleController.enableTimer();
                    playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                }
                return;
            } else if (GameState.dialogType == 15) {
                if (GameState.selectedItem != -1 && GameState.actionFlag == 0) {
                    BattleController.enableTimer();
                    if (GameState.selectedItem == 172) {
                        playEffect(27);
                    } else if (GameState.selectedItem == 171) {
                        // Pre-check as the exchange is confirmed, with the exchange's own
                        // thresholds.
                        boolean ok = true;
                        switch (GameState.currencyType) {
                            case 90:
                                if (GameState.coins < 250) {
                                    ok = false;
                                }
                                break;
                            case 87:
                                if (GameState.coins < 30) {
                                    ok = false;
                                }
                                break;
                            case 84:
                                if (GameState.money < 20) {
                                    ok = false;
                                }
                                break;
                            case 81:
                                if (GameState.money < 1) {
                                    ok = false;
                                }
                                break;
                        }
                        if (!ok) {
                            playEffect(30);
                        }
                    }
                }
                return;
            } else {
                // With no dialog, a confirm key starts the timer for the selected item as long as
                // any cell among 50 to 92 is a button.
                for (int i = 50; i <= 92; i++) {
                    if (MapHelper.getElementType(13, i) == 1 && GameState.actionFlag == 0) {
                        BattleController.enableTimer();
                        playEffect(TileGameEngine.lookupActionCode(13, GameState.selectedItem));
                        return;
                    }
                }
                return;
            }
        }
        BattleController.decrementTimer();
        if (TileGameEngine.isIdle()) {
            BattleController.resetState();
            boolean changed = false;
            // Picking a pack stores the item id itself as currencyType. The 81/84/87/90 cases
            // below rely on that, and so does the pre-check above.
            if (GameState.selectedItem == 81) {
                GameState.currencyType = 81;
                changed = true;
            } else if (GameState.selectedItem == 84) {
                GameState.currencyType = 84;
                changed = true;
            } else if (GameState.selectedItem == 87) {
                GameState.currencyType = 87;
                changed = true;
            } else if (GameState.selectedItem == 90) {
                GameState.currencyType = 90;
                changed = true;
            } else if (GameState.selectedItem == 171) {
                boolean ok = true;
                // Cost and payout per pack. 90 needs 250 coins and calls addCoins(250, false) and
                // addCash(10, true). 87 needs 30 coins and calls addCoins(30, false) and
                // addCash(1, true). 84 needs 20 money and calls addCoins(250, true) and
                // addCash(20, false). 81 needs 1 money and calls addCoins(15, true) and addCash(1,
                // false). Any other currencyType leaves ok true.
                switch (GameState.currencyType) {
                    case 90:
                        if (GameState.coins >= 250) {
                            GameState.addCoins(250, false);
                            GameState.addCash(10, true);
                        } else {
                            ok = false;
                        }
                        break;
                    case 87:
                        if (GameState.coins >= 30) {
                            GameState.addCoins(30, false);
                            GameState.addCash(1, true);
                        } else {
                            ok = false;
                        }
                        break;
                    case 84:
                        if (GameState.money >= 20) {
                            GameState.addCoins(250, true);
                            GameState.addCash(20, false);
                        } else {
                            ok = false;
                        }
                        break;
                    case 81:
                        if (GameState.money >= 1) {
                            GameState.addCoins(15, true);
                            GameState.addCash(1, false);
                        } else {
                            ok = false;
                        }
                        break;
                }
                // Only a successful exchange saves and shows screen 28. A failed one opens dialog
                // 152, whose dismissal below restores the four-pack list.
                if (ok) {
                    GameStateIO.saveGameState(false);
                    GameState.dialogType = -1;
                    GameState.menuActive = true;
                    GameState.selectedIndex = 0;
                    GameState.menuItems = new int[]{87, 90, 81, 84};
                    playEffect(28);
                } else {
                    GameState.selectedIndex = 0;
                    GameState.menuItems = new int[]{152};
                    GameState.dialogType = 12;
                    GameState.menuActive = false;
                }
                // The menu closes whether the exchange succeeded or failed.
                MenuUi.closeMenu();
            } else if (GameState.selectedItem == 172) {
                GameState.selectedIndex = 0;
                GameState.menuItems = new int[]{87, 90, 81, 84};
                GameState.dialogType = -1;
                GameState.menuActive = true;
                MenuUi.closeMenu();
            } else if (GameState.selectedItem == 152) {
                GameState.selectedIndex = 0;
                GameState.menuItems = new int[]{87, 90, 81, 84};
                GameState.dialogType = -1;
                GameState.menuActive = true;
            }
            // A chosen pack opens dialog 15. Packs 87 and 90 use menu 9, and 81 and 84 use menu
            // 10. menuActive is cleared so the keys step through the dialog's items with
            // stepIndex.
            if (changed) {
                GameState.dialogType = 15;
                if (GameState.selectedItem == 87 || GameState.selectedItem == 90) {
                    MenuUi.setupMenu(9);
                } else {
                    MenuUi.setupMenu(10);
                }
                GameState.menuActive = false;
            }
        }
    }

    /** Whether spot index of the district (sub-mission index) is still to be bought (dialog 13). */
    public static boolean canPlay(int index) {
        return !GameState.subMissionBought[index];
    }

    /** The level-up dialog's figure for a level: how much its unit limit grows. */
    public static int levelCapGain(int level) {
        return MissionManager.levelCap(level) - MissionManager.levelCap(level - 1);
    }

    public static int getSoundLength(int id) {
        // No sound data ships, so every entry is taken to last one second.
        return 1000;
    }

    /**
     * A negative id is never playing, so the -1 used for no sound is not matched.
     */
    public static boolean isPlaying(int id) {
        return id >= 0 && SpriteView.getViewIndex() == id;
    }

    public static boolean isSoundReady() {
        // resetStorage has set up the entries.
        return SpriteView.soundLoaded.length > 0;
    }

    public static void playSound(int id) {
        playSound(id, 1);
    }

    /**
     * Passes on the length that getSoundLength gives for this id.
     */
    public static void playSound(int id, int loops) {
        playSoundAt(id, getSoundLength(id), loops);
    }

    public static void playSoundAt(int id, int length, int loops) {
        // id -1 is "no sound" (lookupActionCode returns it); length is one pass in ms; loops 0
        // repeats until stopped. A looping sound becomes the current track even when its kind is
        // switched off, so that SoundPlayer.start(-1, n) can bring it back later.
        if (id < 0) {
            return;
        }
        if (loops == 0) {
            SpriteView.track = id;
        }
        // Music (0..11) follows option 162 (soundEnabled): switching it on plays track 9 and
        // switching it off stops the playing track. Effects follow option 164 (musicEnabled):
        // switching it on plays effect 29. A kind that is off neither starts nor cuts a sound.
        if (isMusic(id) ? GameState.soundEnabled : GameState.musicEnabled) {
            startSound(id, length, loops);
        }
    }


    /** A bought sub-mission: its spot is open from now on. */
    public static void startSubMission(int index) {
        GameState.subMissionBought[index] = true;
    }

    /**
     * Selecting view 0 is how this class stops a sound, as stopMusic and startSound also do.
     */
    public static void stopSound() {
        SpriteView.selectView(0);
    }

}
