/**
 * Handles menu, dialog and text-entry screens by reading and writing the static fields of
 * GameState, mainly menuItems, selectedIndex, selectedItem, subMenuOpen and the
 * entryIds/entryLabels list. Each key handler reads one key from GameState.getKey(), moves
 * selectedIndex through stepIndex or its own grid rules, and leaves the result for its caller in
 * selectedItem or in a flag such as actionState, pendingAction or inputAction. Group-7 dialogs are
 * built by restoring rows from a copy, removing and re-adding entry ranges and writing string ids
 * into cells. processButtonPress then turns a confirm into choice 0, 1 or -1 and passes it to
 * handleAction, which acts by gameMode and subState. The rest loads and releases sprites, keeps
 * the entry list sized, scans for units near the player, drives multi-tap text input and computes
 * level-based numbers.
 */
public final class MenuUi {
   /**
    * Points the cursor at the first slot whose cooldownReady flag is set, scanning the whole
    * array; with no flag set the cursor stays on 3. Example: flags {false, false, true, true} give
    * index 2. handleAction calls this after rebuilding its four-item list.
    */
   public static void selectFirstEnabled() {
      GameState.selectedIndex = 3;

      for(int i = 0; i <= GameState.cooldownReady.length - 1; ++i) {
         if (GameState.cooldownReady[i]) {
            GameState.selectedIndex = i;
            break;
         }
      }

   }

   /**
    * Searches the first entryCount ids in order and relabels only the first match, so a duplicate
    * id further on keeps its old label. An id that is not listed leaves everything unchanged, and
    * with entryCount 0 nothing is found.
    */
   public static void setLabelById(int layer, int entryId, String label) {
      int index = 0;

      int found;
      while(true) {
         if (index >= GameState.entryCount) {
            found = -1;
            break;
         }

         if (GameState.entryIds[index] == entryId) {
            found = index;
            break;
         }

         ++index;
      }

      // found stays -1 when the loop ran past the last listed entry.
      if (found >= 0) {
         GameState.entryLabels[found] = label;
      }

   }

   /**
    * Lays out the group-7 dialog for a given kind. Every kind first puts the cursor on index 1 of
    * {171, 172}; kinds with no case, such as 2, 7 and 8, stop there. The layout kinds restore rows
    * 168..174 from their copy before changing the listed entries.
    */
   public static void setupMenu(int kind) {
      GameState.selectedIndex = 1;
      GameState.menuItems = new int[]{171, 172};
      GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
      switch(kind) {
      case 1:
         // Rows are restored and delisted here, then showTitle repeats the same restore and
         // removal before writing title 1262 and text 1261.
         MapHelper.copyRows(7, 168, 174);
         GameState.removeRange(7, 168, 174);
         showTitle(1262, 1261);
         // The text is an entry again, so that it shows its label: 1261 with the name.
         TileGameEngine.addRange(7, 170, 170);
         // "YYY" in string 1261 is replaced with savedName, and the result becomes the label of
         // entry 170.
         TileGameEngine.setEntryLabel(7, 170, GameState.replaceText(GameState.getString(1261), "YYY", GameState.savedName));
         break;
      case 3:
         // Kind 3 falls through into default, which only breaks.
         showTitle(68, 69);
      default:
         break;
      case 4:
      case 5:
      case 6:
         // Only kinds 5 and 6 load sprite 15 from "/6"; loadResource skips the read when that
         // sprite is already loaded.
         if (kind == 6 || kind == 5) {
            loadResource(15, "/6");
         }

         MapHelper.copyRows(7, 168, 174);
         // Unlike showTitle, only 168 and 169 are delisted here, so entries from 170 on stay as
         // they were; 171..174 and 185 are then listed again.
         GameState.removeRange(7, 168, 169);
         TileGameEngine.addRange(7, 171, 174);
         TileGameEngine.addRange(7, 185, 185);
         // Kind 4 adds entry 186 and writes string ids 1239 and 1039. Kinds 5 and 6 add 184
         // instead and set its column 7 to 3 (kind 6) or 1 (kind 5).
         if (kind == 4) {
            TileGameEngine.addRange(7, 186, 186);
            setCellValue(185, 1239);
            setCellValue(169, 1039);
         } else {
            TileGameEngine.addRange(7, 184, 184);
            if (kind == 6) {
               MapHelper.setCell(7, 184, 7, 3);
               setCellValue(185, 1043);
               setCellValue(169, 1039);
               // Kinds 5 and 6 reverse the two items. selectedIndex stays 1, and selectedItem
               // keeps the value taken from the original order.
               GameState.menuItems = new int[]{172, 171};
            } else if (kind == 5) {
               MapHelper.setCell(7, 184, 7, 1);
               setCellValue(169, 1039);
               setCellValue(185, 1044);
               GameState.menuItems = new int[]{172, 171};
            }
         }

         // This tail is shared by kinds 4, 5 and 6. Rows 173 and 174 get string ids 1137 and 1040,
         // and then the pairs 171/172 and 173/174 go through MapHelper.swapEntries.
         setCellValue(173, 1137);
         setCellValue(174, 1040);
         MapHelper.swapEntries(7, 171, 172);
         MapHelper.swapEntries(7, 173, 174);
         break;
      case 9:
         // Kinds 9 and 10 pick one of two titles by currencyType (87 for kind 9, 81 for kind 10).
         // They share text 1210 with kinds 11 and 12.
         if (GameState.currencyType == 87) {
            showTitle(1386, 1210);
         } else {
            showTitle(1383, 1210);
         }
         break;
      case 10:
         if (GameState.currencyType == 81) {
            showTitle(1385, 1210);
         } else {
            showTitle(1384, 1210);
         }
         break;
      case 11:
         showTitle(1196, 1210);
         break;
      case 12:
         // Kind 12 uses title 5 only on stage 110.
         if (GameState.stageId == 110) {
            showTitle(5, 1210);
         } else {
            showTitle(1296, 1210);
         }
         break;
      case 13:
         // Kind 13 is the only title case that uses text 147.
         showTitle(7, 147);
      }

   }

   /**
    * Handles keys for two menu modes. menuMode 1 is a vertical list: with the sub-menu closed,
    * each move scrolls the view and relabels entry 19 of group 12. In menuMode 0 with the sub-menu
    * open, menuItems is treated as two rows of length / 2. With the sub-menu closed, left and
    * right step through the items while runFlag is set.
    */
   public static void handleNavigation() {
      // Cells 47 and 48 of group 12 get column 15 set to 1 when the cursor is on the first or the
      // last item, and to 0 otherwise. This runs before the key is read, so it reflects the index
      // left by the previous call.
      if (GameState.menuMode == 1 && !GameState.subMenuOpen) {
         MapHelper.setCell(12, 47, 15, GameState.selectedIndex == 0 ? 1 : 0);
         MapHelper.setCell(12, 48, 15, GameState.selectedIndex == GameState.menuItems.length - 1 ? 1 : 0);
      }

      int action = GameState.getKey();
      // actionState is cleared on every call; only the select keys set it back to 0 below.
      GameState.actionState = -1;
      switch(action) {
      case 1:
      case 8:
         if (GameState.menuMode == 1) {
            if (GameState.subMenuOpen) {
               GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
            } else {
               // The view scrolls by the difference in field 3 between cells 28 and 22 of layer
               // 12, except when the cursor is on the last item. stepIndex then clamps at 0, and
               // entry 19 is relabelled with string baseId plus the new index.
               if (GameState.selectedIndex < GameState.menuItems.length - 1) {
                  BitReader.scrollView(GameEngine.layers[12][28][3] - GameEngine.layers[12][22][3]);
               }

               GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
               TileGameEngine.setEntryLabel(12, 19, GameState.getString(GameState.baseId + GameState.selectedIndex));
            }
         } else if (GameState.menuMode == 0 && GameState.subMenuOpen) {
            // Up moves from the second row to the same column of the first. Example: with 4 items,
            // index 3 becomes 1, while index 1 stays put and plays no sound.
            if (GameState.selectedIndex >= GameState.menuItems.length / 2) {
               EventPlayer.playEffect(25);
               GameState.selectedIndex -= GameState.menuItems.length / 2;
            }

            // The button cells are refreshed only for the four-item layout; updateButtons marks
            // cells for indexes 0 and 1 only.
            if (GameState.menuItems.length == 4) {
               updateButtons();
            }
         }
         break;
      case 2:
      case 14:
         if (GameState.menuMode == 1) {
            if (GameState.subMenuOpen) {
               GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
            } else {
               // This mirrors the up case: there is no scroll at index 0, the step clamps at the
               // last item, and entry 19 is relabelled.
               if (GameState.selectedIndex > 0) {
                  BitReader.scrollView(GameEngine.layers[12][22][3] - GameEngine.layers[12][28][3]);
               }

               GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
               TileGameEngine.setEntryLabel(12, 19, GameState.getString(GameState.baseId + GameState.selectedIndex));
            }
         } else if (GameState.menuMode == 0 && GameState.subMenuOpen) {
            // Down moves from the first row to the second. Example: with 4 items, index 0 becomes
            // 2.
            if (GameState.selectedIndex < GameState.menuItems.length / 2) {
               EventPlayer.playEffect(25);
               GameState.selectedIndex += GameState.menuItems.length / 2;
            }

            if (GameState.menuItems.length == 4) {
               updateButtons();
            }
         }
         break;
      case 3:
      case 10:
         // Sideways moves need menuMode 0, runFlag set and the sub-menu closed. With exactly two
         // items, the button cells follow the cursor.
         if (GameState.menuMode == 0 && GameState.runFlag && !GameState.subMenuOpen) {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
            if (GameState.menuItems.length == 2) {
               updateButtons();
            }
         }
         break;
      case 4:
      case 12:
         if (GameState.menuMode == 0 && GameState.runFlag && !GameState.subMenuOpen) {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
            if (GameState.menuItems.length == 2) {
               updateButtons();
            }
         }
         break;
      case 5:
      case 11:
         // A select always sets actionState 0 for the caller; its sound is skipped while a dialog
         // is open.
         GameState.actionState = 0;
         if (!GameState.dialogOpen) {
            EventPlayer.playEffect(29);
         }

         // The index is saved in prevSel only in menuMode 0; key 18 restores it from there.
         if (GameState.menuMode == 0) {
            GameState.prevSel = GameState.selectedIndex;
         }
         break;
      case 18:
         // Key 18 acts only when no sub-menu or dialog is open. It runs shop action 3, puts back
         // the six-item list and restores the cursor from prevSel, which must lie within 0..5.
         if (!GameState.subMenuOpen && !GameState.dialogOpen) {
            EventPlayer.playEffect(27);
            BitReader.handleShopAction(3);
            GameState.menuItems = new int[]{18, 23, 30, 35, 42, 47};
            GameState.selectedIndex = GameState.prevSel;
         }
      }

   }

   /**
    * Key handler for a two-level list: the outer list (menuItems {5, 7}) and a sub-menu built by
    * buildChoices, whose items map to Inventory status indexes. currentTab holds the outer index
    * while the sub-menu is open.
    */
   public static void handleCancel() {
      int action = GameState.getKey();
      // last is taken from the list present on entry, so the lists rebuilt below do not change it
      // during this call.
      int last = GameState.menuItems.length - 1;
      GameState.actionState = -1;
      switch(action) {
      case 1:
      case 8:
         // While busy is set, up and down are ignored before anything changes, and actionState
         // stays -1.
         if (GameState.busy) {
            return;
         }

         // Up from the first sub-menu item closes the sub-menu, brings back the two outer items
         // and returns the cursor to the tab the sub-menu was opened from.
         if (GameState.subMenuOpen && GameState.selectedIndex == 0) {
            EventPlayer.playEffect(25);
            GameState.subMenuOpen = false;
            GameState.menuItems = new int[]{5, 7};
            GameState.selectedIndex = GameState.currentTab;
            return;
         }

         if (GameState.subMenuOpen) {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, last, false, false);
            // Status is refreshed only when the new index is below last. Example: with last 4,
            // moving up from 4 to 3 shows status for index 3. A step that clamps at 0 still shows
            // status 0 when last is above 0.
            if (GameState.selectedIndex < last) {
               // Status indexes for the second group start at 4, so a sub-menu item is offset by 4
               // whenever currentTab is not 0.
               if (GameState.currentTab == 0) {
                  Inventory.showStatus(GameState.selectedIndex);
               } else {
                  Inventory.showStatus(GameState.selectedIndex + 4);
               }
            }
         }
         break;
      case 2:
      case 14:
         if (GameState.busy) {
            return;
         }

         // Moving down while closed opens the sub-menu instead of moving. The outer selection is
         // kept in currentTab, and the sub-menu starts at 0.
         if (!GameState.subMenuOpen) {
            EventPlayer.playEffect(25);
            GameState.subMenuOpen = true;
            buildChoices();
            GameState.currentTab = GameState.selectedIndex;
            GameState.selectedIndex = 0;
            return;
         }

         GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, last, true, false);
         // stepIndex without wrap never returns more than last, so on the way down every index,
         // the last included, shows its status.
         if (GameState.selectedIndex <= last) {
            if (GameState.currentTab == 0) {
               Inventory.showStatus(GameState.selectedIndex);
            } else {
               Inventory.showStatus(GameState.selectedIndex + 4);
            }
         }
         break;
      case 3:
      case 10:
         // Sideways keys are dropped while the sub-menu is open unless busy is set; otherwise they
         // step through the current list.
         if (GameState.subMenuOpen && !GameState.busy) {
            return;
         }

         // In the outer list a sideways move also arms actionState with a 500 inputCooldown.
         GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, last, false, false);
         if (!GameState.subMenuOpen) {
            GameState.actionState = 0;
            GameState.inputCooldown = 500;
         }
         break;
      case 4:
      case 12:
         if (GameState.subMenuOpen && !GameState.busy) {
            return;
         }

         GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, last, true, false);
         if (!GameState.subMenuOpen) {
            GameState.actionState = 0;
            GameState.inputCooldown = 500;
         }
         break;
      case 5:
      case 11:
         // Select only sets actionState 0; the caller acts on it.
         GameState.actionState = 0;
         break;
      case 18:
         // Key 18 runs Inventory shop action 3 and marks the sub-menu closed, without rebuilding
         // menuItems or moving the index.
         Inventory.handleShopAction(3);
         GameState.subMenuOpen = false;
         break;
      default:
         break;
      }

   }

   /**
    * Text-entry key that jumps to one fixed character index instead of cycling the way moveCursor
    * does. Pressing a different key than last time commits the pending character and moves to
    * index. Pressing the same key again leaves the index where it is.
    */
   static void changeScreen(int screen, int index) {
      EventPlayer.playEffect(25);
      if (GameState.prevSel != screen) {
         if (GameState.idleExpired != 1) {
            commitText(false);
         }

         GameState.selectedIndex = index;
      }

      // While inputText is still empty, labelChar is left as it was; moveCursor in the same case
      // uses the character minus 32.
      if (GameState.inputText.length() != 0) {
         GameState.labelChar = GameState.labelChars[GameState.selectedIndex];
      }

      // Clearing idleExpired makes the next key change commit this character. prevSel records the
      // key so that the next call can tell a repeat press.
      GameState.idleExpired = 0;
      GameState.refreshCounters();
      GameState.prevSel = screen;
   }

   /**
    * Fills at most two slots from the current page, starting at pageStart and stopping at the page
    * count. Example: pageStart 4 with a count of 5 fills only the first slot. pageKind 0 uses
    * showSlot, pageKind 1 uses showSlotDetail, and any other kind draws nothing.
    */
   public static void refreshVisibleItems() {
      int item = GameState.pageStart;

      for(int slot = 0; slot < 2 && item < GameState.pageCounts[GameState.pageKind]; ++slot, ++item) {
         switch(GameState.pageKind) {
         case 0:
            BattleController.showSlot(GameState.slotIds[slot], GameState.pageItems[GameState.pageKind][item]);
            break;
         case 1:
            BattleController.showSlotDetail(GameState.slotIds[slot], GameState.pageItems[GameState.pageKind][item], true);
         }
      }

   }

   public static void redrawFrame() {
      GameState.renderer.setFrame(GameState.renderParam);
   }

   /**
    * Drops both arrays and the count together; the next addEntryRange allocates fresh arrays
    * through ensureCapacity.
    */
   public static void clearEntries() {
      GameState.entryIds = null;
      GameState.entryLabels = null;
      GameState.entryCount = 0;
   }

   /**
    * Appends every id from first to last inclusive to the entry list, after ensureCapacity has
    * made room. Example: first 180 and last 181 append two ids. Duplicates are not checked, the
    * new labels are whatever those slots already hold, and dirtyFlag is set to 7 after each call.
    */
   public static void addEntryRange(int layer, int first, int last) {
      ensureCapacity(last - first + 1);

      for(int id = first; id <= last; ++id) {
         GameState.entryIds[GameState.entryCount] = id;
         ++GameState.entryCount;
      }

      GameState.dirtyFlag = 7;
   }

   /**
    * Shared dialog base. The cursor goes on index 1 (item 172) of {171, 172}, and rows 168..174 of
    * group 7 are restored from their copy and all delisted. Then the title and text string ids are
    * written into column 11 of rows 169 and 170.
    */
   public static void showTitle(int titleId, int textId) {
      GameState.selectedIndex = 1;
      GameState.menuItems = new int[]{171, 172};
      GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
      MapHelper.copyRows(7, 168, 174);
      GameState.removeRange(7, 168, 174);
      setCellValue(169, titleId);
      setCellValue(170, textId);
   }

   /**
    * Rescans the candidates and returns the first one only if it is not the player, not null, and
    * PlayerUnit.overlapsView accepts the player's bounds; otherwise it returns null.
    */
   public static PlayerUnit findNearestUnit() {
      updateNearbyUnits();
      int[] bounds = GameState.player.computeBounds();
      if (GameState.candidates[0] == GameState.player) {
         return null;
      } else {
         return GameState.candidates[0] != null && PlayerUnit.overlapsView(bounds) ? GameState.candidates[0] : null;
      }
   }

   /**
    * loadItemsForGroup leaves the sprite ids of the group in GameState.ids, and those are then
    * loaded from "/6"; ids already loaded are kept.
    */
   public static void loadLayoutGroup(int group) {
      loadItemsForGroup(group);
      SpriteView.loadSprites("/6", GameState.ids);
   }

   /**
    * Draws frame 1 of sprite 16 at the position element id has in the original layout (fields 2
    * and 3), then draws the element step ids further on.
    */
   public static void drawIconAt(int group, int id) {
      // In screen mode 4 only ids up to 26 are drawn.
      if (GameState.gameMode != 4 || id <= 26) {
         int x = MapHelper.getOriginalCell(group, id, 2);
         int y = MapHelper.getOriginalCell(group, id, 3);
         int step;
         // The cursor then moves 3 ids on when the active unit's param1 is 0, and 1 id
         // otherwise.
         if ((GameState.activeUnit.getParam1() == 0 ? 1 : 0) != 0) {
            step = 3;
         } else {
            step = 1;
         }

         GameState.sprites[16].draw(GameState.graphics, 1, x, y, 0, 0, 0);
         GameState.drawItem(group, id + step);
      }

   }

   /**
    * Key handler for a two-button counter. Moving up past the first button decreases coins, moving
    * down past the last increases them, and other moves step the cursor. Select leaves
    * pendingAction 0, and key 18 either leaves the exit to the caller or performs it.
    */
   public static void handleSelectionKeys() {
      int action = GameState.getKey();
      int last = GameState.menuItems.length - 1;
      GameState.pendingAction = -1;
      switch(action) {
      case 1:
      case 8:
         // At index 0, up does not move the cursor; instead it takes one coin when any are left,
         // and plays the sound unless silent is set.
         if (GameState.selectedIndex == 0) {
            if (GameState.coins > 0) {
               GameState.selectedItem = 159;
               --GameState.coins;
               if (GameState.silent == 0) {
                  EventPlayer.playEffect(25);
               }
            }
         } else {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, last, false, false);
         }

         // After every up key, selectedItem is set from the item under the cursor, whatever
         // happened above.
         GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
         break;
      case 2:
      case 14:
         if (GameState.selectedIndex == last) {
            // Coins can rise only while maxCoins exceeds coins + 4. Example: with maxCoins 10,
            // coins go from 5 to 6 (10 > 9) but stop at 6 (10 > 10 fails).
            if (GameState.maxCoins > GameState.coins + 4) {
               GameState.selectedItem = 160;
               ++GameState.coins;
               if (GameState.silent == 0) {
                  EventPlayer.playEffect(25);
               }
            }
         } else {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, last, true, false);
         }

         GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
         break;
      default:
         break;
      case 5:
      case 11:
         // Select hands pendingAction 0 to the caller without touching the cursor.
         GameState.pendingAction = 0;
         break;
      case 18:
         // When silent is nonzero, the music stops and the menu returns to screen 0 at once.
         // Otherwise the exit is left to pendingAction 2. State is cleared in both cases.
         if (GameState.silent == 0) {
            GameState.pendingAction = 2;
         } else {
            EventPlayer.stopMusic();
            EventPlayer.playEffect(27);
            GameMenu.setScreen(0);
         }

         clearState();
      }

   }

   /**
    * Sets up the amount confirm of group 7, with the cursor on item 171 except in gameMode 1 and
    * 4, where it starts on 172. Rows 168..174 are restored, 168..172 are delisted, and 174, 180
    * and 181 are listed along with either 183 (alternate) or 182. Row 169 gets string id 1237 and
    * entry 170 gets text.
    */
   public static void showConfirmDialog(String text, int amount, boolean alternate) {
      if (GameState.gameMode != 1 && GameState.gameMode != 4) {
         GameState.selectedIndex = 0;
      } else {
         GameState.selectedIndex = 1;
      }

      GameState.menuItems = new int[]{171, 172};
      GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
      MapHelper.copyRows(7, 168, 174);
      GameState.removeRange(7, 168, 172);
      TileGameEngine.addRange(7, 174, 174);
      TileGameEngine.addRange(7, 180, 181);
      if (alternate) {
         TileGameEngine.addRange(7, 183, 183);
      } else {
         TileGameEngine.addRange(7, 182, 182);
      }

      // The amount goes to entry 181 as a comma-grouped number.
      TileGameEngine.setEntryLabel(7, 181, RandomSource.formatWithCommas(amount));
      TileGameEngine.setEntryLabel(7, 170, text);
      setCellValue(169, 1237);
   }

   /**
    * Returns false without reading input while no entries are listed. Otherwise the key is
    * consumed, and selectedItem is reset to -1 after a confirm.
    */
   public static boolean processButtonPress() {
      if (GameState.entryCount <= 0) {
         return false;
      } else {
         // selectedItem is set from the cursor before the key is read, so a confirm acts on the
         // item that was under the cursor when this call began.
         GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
         switch(GameState.getKey()) {
         case 1:
         case 8:
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
            GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
            break;
         case 2:
         case 14:
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
            GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
            break;
         default:
            break;
         case 5:
         case 11:
            int choice = -1;
            // Item 68 goes straight to Inventory and keeps choice -1. Items 171 and 187 give
            // choice 0 and item 172 gives 1, and both close the sub-menu. handleAction is called
            // for every item, with -1 for any other.
            switch(GameState.selectedItem) {
            case 68:
               Inventory.handleAction(68);
               EventPlayer.playEffect(29);
               break;
            case 171:
            case 187:
               choice = 0;
               EventPlayer.playEffect(29);
               GameState.subMenuOpen = false;
               break;
            case 172:
               choice = 1;
               EventPlayer.playEffect(27);
               GameState.subMenuOpen = false;
               break;
            default:
               break;
            }

            handleAction(GameState.selectedItem, choice);
            // After a confirm, selectedItem stays -1 until the next call sets it from the cursor
            // again.
            GameState.selectedItem = -1;
            break;
         case 19:
            // Key 19 saves the cursor and the game state, but only in gameMode 4.
            if (GameState.gameMode == 4) {
               GameState.prevSel = GameState.selectedIndex;
               GameMenu.saveState();
            }
         }

         return true;
      }
   }

   /**
    * Column 11 of a group-7 row holds the string id shown there; showTitle and the dialog builders
    * set titles and texts through this.
    */
   public static void setCellValue(int row, int value) {
      MapHelper.setCell(7, row, 11, value);
   }

   /**
    * Releases one sprite slot and sets it to null, so that loadResource will read it again. A "/5"
    * slot is released unconditionally and must therefore be loaded, while a "/6" slot is released
    * only when loaded. Any other kind string does nothing.
    */
   public static void releaseResource(int index, String kind) {
      if (kind == "/5") {
         GameState.sprites[index].release();
         GameState.sprites[index] = null;
      } else if (kind == "/6" && GameState.sprites[index] != null) {
         GameState.sprites[index].release();
         GameState.sprites[index] = null;
      }

   }

   public static void setKeyCode(int keyId) {
      int actionCode = TileGameEngine.lookupActionCode(19, keyId);
      // Packs three fields into one int: the action code in the top byte, 19 in bits 16..23, and
      // the low 16 bits of keyId. Example: action code 2 and keyId 5 give 0x02130005. An action
      // code above 127 makes the result negative.
      GameState.keyCode = (actionCode << 24) + (19 << 16) + (keyId & 0xFFFF);
   }

   /**
    * Draws the cursor marker and the page arrows for list screens once waitTimer has run out. The
    * layer and cell under the cursor are chosen by screen: screens 10 and 28 have their own rules,
    * and every other screen uses layers 4 and 5. A cell that marks nothing makes the method return
    * before anything is drawn.
    */
   public static void drawHud() {
      if (GameState.waitTimer <= 0) {
         int[] slots = new int[4];
         int layer;
         int cell;
         if (GameState.screenId == 10) {
            if (GameState.subMenuOpen) {
               layer = 4;
               cell = GameState.curValue;
            } else {
               layer = 3;
               cell = GameState.altValue;
               // altValue 23 or 45 is replaced by a cell counted in steps of 11. Example:
               // selectedIndex 2 gives cell 25.
               if (GameState.altValue == 23 || 45 == GameState.altValue) {
                  cell = 3 + GameState.selectedIndex * 11;
               }

               // With eventCode 9 the marker moves to layer 4, at cell 3 while curValue is -1 and
               // at cell -1 otherwise, which then ends the call.
               if (GameState.eventCode == 9) {
                  layer = 4;
                  if (GameState.curValue == -1) {
                     cell = 3;
                  } else {
                     cell = -1;
                  }
               }
            }

            // On screen 10, cell 11 or any negative cell draws nothing.
            if (cell == 11 || cell < 0) {
               return;
            }
         } else if (GameState.screenId != 28) {
            if (GameState.subMenuOpen) {
               layer = 4;
               cell = GameState.curValue;
               if (GameState.detailView) {
                  layer = 5;
                  cell = GameState.altValue;
               }
            } else {
               layer = 5;
               cell = GameState.altValue;
            }

            // On these screens, cell 16, a negative cell or any listed entry (an open dialog)
            // stops the drawing.
            if (cell == 16 || cell < 0 || GameState.entryCount > 0) {
               return;
            }
         } else {
            // Screen 28 has no early exit: layer 4 at curValue is always used.
            layer = 4;
            cell = GameState.curValue;
         }

         if (GameState.subMenuOpen) {
            // count stays 0 for screens other than 10, 25 and 28, which hides both arrows.
            int count = 0;
            if (GameState.screenId == 10) {
               count = GameState.groupCounts[GameState.rowIndex];
            } else if (GameState.screenId == 25) {
               count = GameState.pageCounts[GameState.pageKind];
            } else if (GameState.screenId == 28) {
               count = GameState.listCount;
            }

            // lastPage is the last page index for two items per page. Examples: count 5 gives 2
            // and count 4 gives 1. Count 0 gives -1, so hasNext is false.
            int lastPage = count / 2;
            if (count % 2 == 0) {
               --lastPage;
            }

            boolean hasNext = GameState.scrollOffset < lastPage;

            // scroll arrows
            if (GameState.scrollOffset != 0) {
               // The arrow with frame 20 at (3, 75) shows on any page but the first, and the one
               // with frame 19 at (78, 75) shows while a later page exists.
               GameState.sprites[87].draw(GameState.graphics, 20, 3, 75, 0, 0, 0);
            }

            if (hasNext) {
               GameState.sprites[87].draw(GameState.graphics, 19, 78, 75, 0, 0, 0);
            }
         }

         // slots is a fresh array of four, passed to drawCursorBox on every call.
         GameState.drawCursorBox(slots, layer, cell, false);
         short x = GameEngine.layers[layer][cell][2];
         short y = GameEngine.layers[layer][cell][3];
         // && binds before ||, so the sprite-121 marker is drawn in four cases: screen 25 with the
         // sub-menu open and no detail view, screen 28, screen 10 with the sub-menu open, or
         // eventCode 9.
         if (GameState.subMenuOpen && !GameState.detailView && GameState.screenId == 25 || GameState.screenId == 28 || GameState.subMenuOpen && GameState.screenId == 10 || GameState.eventCode == 9) {
            GameState.sprites[121].draw(GameState.graphics, 13, x, y, 0, 0, 0);
         }
      }
   }

   /**
    * Builds one entry per item in the saved group, starting at levelBounds[currentTab]. An unlocked
    * kind-2 shop entry gets 17; everything else gets 10.
    */
   public static void buildChoices() {
      // The previous menuItems is replaced by a new array of tabItemCount items; tabItemCount and
      // currentTab are read as they stand when this is called.
      GameState.menuItems = new int[GameState.tabItemCount];

      for(int i = 0; i < GameState.tabItemCount; ++i) {
         // entryTable must hold a row for each index from levelBounds[currentTab] up to that value
         // plus tabItemCount - 1.
         int shopIndex = i + GameState.levelBounds[GameState.currentTab];
         int kind = GameState.entryTable[shopIndex][0];
         if (Inventory.isUnlocked(shopIndex) && kind == 2) {
            GameState.menuItems[i] = 17;
         } else {
            GameState.menuItems[i] = 10;
         }
      }

   }

   /**
    * Draws a 2-pixel frame around the highlighted tab. On screen 25, with the sub-menu and the
    * detail view closed, it frames cell 3 + pageKind of layer 5. On screen 10, with the sub-menu
    * closed and listLocked clear, it frames cell 3 + selectedIndex of layer 3.
    */
   public static void drawSelection() {
      if (!GameState.subMenuOpen && !GameState.detailView && GameState.screenId == 25 || !GameState.subMenuOpen && !GameState.listLocked && GameState.screenId == 10) {
         byte layer = 5;
         int cell = 3 + GameState.pageKind;
         if (GameState.screenId == 10) {
            layer = 3;
            cell = 3 + GameState.selectedIndex;
         }

         short x = GameEngine.layers[layer][cell][2];
         short y = GameEngine.layers[layer][cell][3];
         // Field 5 gives the sprite index and field 9 the frame; the size comes from that sprite
         // frame, less 2.
         short sprite = GameEngine.layers[layer][cell][5];
         short frame = GameEngine.layers[layer][cell][9];
         int width = GameState.sprites[sprite].getWidth(frame) - 2;
         int height = GameState.sprites[sprite].getHeight(frame) - 2;
         GameState.graphics.setColor(2003199);
         // Only the top, right and left edges are filled: a top bar width + 2 long and two side
         // bars height + 2 tall.
         GameState.fillRect(GameState.graphics, x, y, width + 2, 2);
         GameState.fillRect(GameState.graphics, x + width + 2, y, 2, height + 2);
         GameState.fillRect(GameState.graphics, x, y, 2, height + 2);
      }

   }

   public static void loadResources(String kind, int[] ids) {
      if (kind == "/5") {
         GameEngine.loadResource("/5");
         // no tile map id list is kept
         int[] tileIds = null;

         for(int i = 0; i < tileIds.length; ++i) {
            byte[] data = GameEngine.readBytes(tileIds[i]);
            GameState.sprites[tileIds[i]] = new TileMap();
            GameState.sprites[tileIds[i]].load(data, 0);
            int layers = GameState.sprites[tileIds[i]].getLayerCount();
            GameState.sprites[tileIds[i]].setView(layers, 0, -1, -1);
            GameState.sprites[tileIds[i]].setVisible(true);
         }

         MapHelper.resumeMusic();
      } else if (kind == "/6") {
         GameEngine.loadResource("/6");

         // For "/6", each id whose slot is empty is read into a new TileMap. Slots already loaded
         // are kept as they are, so repeated calls do not reload them.
         for(int i = 0; i < ids.length; ++i) {
            if (GameState.sprites[ids[i]] == null) {
               byte[] data = GameEngine.readBytes(ids[i]);
               GameState.sprites[ids[i]] = new TileMap();
               GameState.sprites[ids[i]].load(data, 0);
            }
         }

         MapHelper.resumeMusic();
      }

   }

   /**
    * Up to level 5 the value is returned unchanged; above that it is scaled by level / 15 in
    * integer steps. Example: level 30 and value 50 give 50 * 100 * 200 / 10000 = 100, while level
    * 6 gives 50 * 100 * 40 / 10000 = 20.
    */
   public static int scaleByLevel(int level, int value) {
      int result;
      if (level <= 5) {
         result = value;
      } else {
         result = value * 100 * (level * 100 / 15) / 10000;
      }

      return result;
   }

   /**
    * Sets column 13 of cells 10 and 17 in view viewId to mark which of two buttons has the cursor;
    * any index other than 0 or 1 clears both.
    */
   public static void updateButtons() {
      MapHelper.setCell(GameState.viewId, 10, 13, GameState.selectedIndex == 0 ? 1 : 0);
      MapHelper.setCell(GameState.viewId, 17, 13, GameState.selectedIndex == 1 ? 1 : 0);
   }

   /**
    * Key handler with two layouts. Unless menuLayout is 2, the four slots form the pairs (0, 1)
    * and (2, 3): up and down move within a pair, and left and right move by 2. Moves go onto slots
    * whose cooldownReady flag is set, apart from the fixed jumps from 2 to 3 and from 1 to 3.
    * menuLayout 2 is a plain list.
    */
   public static void handleMenuKey() {
      int action = GameState.getKey();
      GameState.pendingAction = -1;
      if (GameState.menuLayout != 2) {
         switch(action) {
         case 1:
         case 8:
            if (!GameState.subMenuOpen && !GameState.listMode) {
               // From an odd slot, up moves to the slot just before it when that slot is ready.
               // Example: index 3 goes to 2 if cooldownReady[2] is set.
               if (GameState.selectedIndex % 2 == 1 && GameState.cooldownReady[GameState.selectedIndex - 1]) {
                  EventPlayer.playEffect(25);
                  --GameState.selectedIndex;
                  return;
               }

               // When slot 0 is the only ready one among 0..2, up jumps straight to 0 without a
               // sound.
               if (GameState.cooldownReady[0] && !GameState.cooldownReady[1] && !GameState.cooldownReady[2]) {
                  GameState.selectedIndex = 0;
                  return;
               }
               break;
            }

            // In listMode the four slots form a plain column 0..3.
            if (GameState.listMode && GameState.selectedIndex > 0) {
               EventPlayer.playEffect(25);
               --GameState.selectedIndex;
               return;
            }
            break;
         case 2:
         case 14:
            if (!GameState.subMenuOpen && !GameState.listMode) {
               // Down from 2 always reaches 3, without checking its flag.
               if (GameState.selectedIndex == 2) {
                  EventPlayer.playEffect(25);
                  ++GameState.selectedIndex;
                  return;
               }

               // From an even slot, down moves to the next one when that slot is ready and a
               // currentUnit exists. Index 2 was handled above, so this covers moving from 0 to 1.
               if (GameState.selectedIndex % 2 == 0 && GameState.cooldownReady[GameState.selectedIndex + 1] && GameState.currentUnit != null) {
                  EventPlayer.playEffect(25);
                  ++GameState.selectedIndex;
                  return;
               }

               // With slots 1 and 2 not ready and a currentUnit present, down jumps silently to 3.
               if (!GameState.cooldownReady[1] && !GameState.cooldownReady[2] && GameState.currentUnit != null) {
                  GameState.selectedIndex = 3;
                  return;
               }
               break;
            }

            if (GameState.listMode && GameState.selectedIndex < 3) {
               EventPlayer.playEffect(25);
               ++GameState.selectedIndex;
               return;
            }
            break;
         case 3:
         case 10:
            // Left needs hasUnit, and moves from 2 or 3 back by 2 when the target slot is ready.
            if (!GameState.subMenuOpen && GameState.hasUnit && GameState.selectedIndex > 1 && GameState.cooldownReady[GameState.selectedIndex - 2]) {
               EventPlayer.playEffect(25);
               GameState.selectedIndex -= 2;
               return;
            }
            break;
         case 4:
         case 12:
            if (!GameState.subMenuOpen && GameState.hasUnit) {
               // Right from 1 reaches 3 unconditionally; from 0 it reaches 2 only when that slot
               // is ready.
               if (GameState.selectedIndex == 1) {
                  EventPlayer.playEffect(25);
                  GameState.selectedIndex += 2;
                  return;
               }

               if (GameState.selectedIndex <= 1 && GameState.cooldownReady[GameState.selectedIndex + 2]) {
                  EventPlayer.playEffect(25);
                  GameState.selectedIndex += 2;
                  return;
               }
            }
            break;
         case 5:
         case 11:
            // Select sets pendingAction 0; in a sub-menu it also closes the sub-menu and stops
            // there.
            GameState.pendingAction = 0;
            if (GameState.subMenuOpen) {
               GameState.subMenuOpen = false;
               return;
            }
            break;
         case 18:
            // The current slot is overwritten with 77 or 156, depending on currentUnit, before it
            // is dispatched.
            if (GameState.currentUnit != null) {
               GameState.menuItems[GameState.selectedIndex] = 77;
            } else {
               GameState.menuItems[GameState.selectedIndex] = 156;
            }

            Inventory.handleMenuCommand(GameState.menuItems[GameState.selectedIndex]);
            break;
         default:
            break;
         }
      } else {
         // In layout 2, selectedItem is taken before the key moves the cursor, so it names the
         // item that was under the cursor at the start of this call.
         GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
         switch(action) {
         case 1:
         case 8:
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
            break;
         case 2:
         case 14:
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
            break;
         case 5:
         case 11:
            GameState.pendingAction = 0;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Drops the cached options, strings and map cache. Each map entry is nulled before the array
    * itself, and cacheSize returns to 0.
    */
   public static void clearState() {
      GameState.cacheSize = 0;
      GameState.lastOpts = null;
      GameState.lastStrs = null;
      if (GameState.mapCache != null) {
         for(int i = 0; i < GameState.mapCache.length; ++i) {
            GameState.mapCache[i] = null;
         }
      }

      GameState.mapCache = null;
   }

   /**
    * Acts on a dialog answer: choice 0 for the first button, 1 for the second and -1 for anything
    * else. Choice -1 gets only the steps that run for every choice, such as clearMenuRange. The
    * branch depends on gameMode, and for gameMode 3 also on subState; other modes return without
    * any change.
    */
   public static void handleAction(int itemId, int choice) {
      switch(GameState.gameMode) {
      case 3:
         switch(GameState.subState) {
         case 2:
            // The dialog entries are removed first, whatever the answer.
            clearMenuRange();
            if (choice == 0) {
               // The filter list is rebuilt before the money check, so menuItems is fresh even
               // when the about screen is shown instead.
               buildFilterList();
               // The cost comes from column 14 of ItemStore for selectedLevel. Having less money
               // than that opens the about screen and leaves levelStats as it was.
               int cost = ItemStore.getArrayValue(GameState.selectedLevel, 14);
               if (GameState.money < cost) {
                  GameMenu.showAboutScreen();
                  return;
               }

               GameState.addCash(cost, false);
               // The flag is cleared only for an index inside levelStats.
               if (GameState.selectedLevel >= 0 && GameState.selectedLevel < GameState.levelStats.length) {
                  GameState.levelStats[GameState.selectedLevel] = 0;
                  ItemStore.refreshSlots(GameState.selectedLevel);
               }

               // The list is rebuilt again after levelStats has changed; then the cursor returns
               // to prevSel, which is reset to 0.
               buildFilterList();
               GameState.selectedIndex = GameState.prevSel;
               GameState.prevSel = 0;
               GameState.dirty = true;
               EventPlayer.playEffect(28);
               return;
            }

            if (choice == 1) {
               buildFilterList();
               GameState.selectedIndex = GameState.prevSel;
               GameState.prevSel = 0;
            }
            return;
         case 3:
            TileGameEngine.clearEntries();
            if (GameState.gameMode != 3) {
               MapHelper.copyLayer(19);
            }
            return;
         case 4:
            clearMenuRange();
            // A confirm buys the pending slot unless locked is set, and busy is cleared first even
            // if the purchase fails. The reward id is column 2 of the slot's entryTable row, and a
            // negative getItemCost ends the action with nothing bought.
            if (choice == 0 && !GameState.locked) {
               GameState.busy = false;
               int shop = GameState.pendingSlot;
               int reward = GameState.entryTable[shop][2];
               int cost;
               if ((cost = Inventory.getItemCost(GameState.pendingSlot)) >= 0) {
                  // With enough money, the reward slot is disabled, the cost is passed to addCash,
                  // the status and choices are rebuilt, and the sub-menu reopens at the index
                  // saved in prevSel. Otherwise the about screen opens.
                  if (cost <= GameState.money) {
                     EventPlayer.disableSlot(reward);
                     GameState.addCash(cost, false);
                     Inventory.showStatus(GameState.pendingSlot);
                     buildChoices();
                     EventPlayer.playEffect(28);
                     GameState.subMenuOpen = true;
                     GameState.selectedIndex = GameState.prevSel;
                     GameState.prevSel = 0;
                     return;
                  }

                  GameMenu.showAboutScreen();
               }
               return;
            }

            // Cancel reopens the sub-menu at prevSel without buying anything.
            if (choice == 1) {
               GameState.subMenuOpen = true;
               GameState.selectedIndex = GameState.prevSel;
               GameState.prevSel = 0;
               GameState.busy = false;
               buildChoices();
            }
            return;
         default:
            return;
         }
      case 4:
         clearMenuRange();
         if (choice == 0) {
            // actionKind 0 needs money of at least level, which is then passed to addCash, and
            // actionKind 1 enters battle at once. actionKind 2 needs energy of at least 3; it
            // raises field 3 of cell 3 in group 6 by 26, removes that entry and enters battle.
            if (GameState.actionKind == 0) {
               if (GameState.money >= GameState.level) {
                  BattleController2.finishAction(26);
                  GameState.addCash(GameState.level, false);
                  EventPlayer.playEffect(28);
               } else {
                  GameMenu.showAboutScreen();
                  return;
               }

               GameState.dialogOpen = false;
            } else if (GameState.actionKind == 1) {
               BattleController2.enterBattle(GameState.activeUnit);
            } else if (GameState.actionKind == 2) {
               if (GameState.energy < 3) {
                  GameMenu.showAboutScreen();
               } else {
                  MapHelper.setCell(6, 3, 3, GameEngine.layers[6][3][3] + 26);
                  TileGameEngine.removeEntry(6, 3);
                  BattleController2.enterBattle(GameState.activeUnit);
               }

               GameState.dialogOpen = false;
            }
         } else if (choice == 1) {
            // Cancel restores the four-item menu at index 0. For actionKind 1 it also lists entry
            // 29 of group 11, and for actionKind 2 it resets the game through Inventory.
            GameState.menuItems = new int[]{20, 22, 24, 26};
            GameState.selectedIndex = 0;
            GameState.dialogOpen = false;
            if (GameState.actionKind == 1) {
               GameState.addEntry(11, 29);
            } else if (GameState.actionKind == 2) {
               Inventory.resetGame();
               GameState.dialogOpen = false;
            }
         }
         break;
      case 6:
         // Care's confirm is answered: only its short-of-funds way to the money screen keeps
         // pendingReturn, which that screen's leave reads.
         GameState.pendingReturn = false;
         if (choice == 0) {
            if (GameState.actionKind == 0) {
               clearMenuRange();
               if (GameState.purchaseType == 1) {
                  // purchaseType 1 needs 300 coins and purchaseType 2 needs 5 money. Each stamps
                  // its cooldownStarts slot with the current time plus timeOffset, refreshes the
                  // unlocks and the gauge, and saves.
                  if (GameState.coins >= 300) {
                     EventPlayer.playEffect(28);
                     GameState.addCoins(300, false);
                     GameState.cooldownStarts[1] = System.currentTimeMillis() + GameState.timeOffset;
                     Inventory.refreshUnlocks();
                     Inventory.changeGauge(30, true);
                     GameState.addAchievementProgress(17, 0);
                     GameState.addAchievementProgress(18, 0);
                     GameState.readyFlag = true;
                     GameState.modeCounter = 1;
                     GameState.menuItems = new int[]{97, 102, 109, 116};
                     // selectFirstEnabled places the cursor on the first ready slot of the rebuilt
                     // four-item list.
                     selectFirstEnabled();
                     GameStateIO.saveGameState(false);
                  } else {
                     GameState.pendingReturn = true;
                     GameMenu.showDefaultMenuQ();
                  }
               } else if (GameState.purchaseType == 2) {
                  if (GameState.money >= 5) {
                     EventPlayer.playEffect(28);
                     GameState.addCash(5, false);
                     GameState.cooldownStarts[2] = System.currentTimeMillis() + GameState.timeOffset;
                     Inventory.refreshUnlocks();
                     GameState.addAchievementProgress(17, 0);
                     GameState.addAchievementProgress(18, 0);
                     Inventory.changeGauge(100, true);
                     EventPlayer.playEffect(19);
                     GameState.menuItems = new int[]{97, 102, 109, 116};
                     selectFirstEnabled();
                     GameStateIO.saveGameState(true);
                  } else {
                     GameState.pendingReturn = true;
                     GameMenu.showAboutScreen();
                  }
               }
            } else if (GameState.actionKind == 1) {
               GameState.selectedIndex = 0;
               Inventory.startSession(null);
               Inventory.restoreSession();
               EventPlayer.playEffect(18);
               clearMenuRange();
            } else if (GameState.actionKind == 2) {
               MapHelper.copyRows(7, 168, 174);
               Inventory.returnToMenu();
               GameState.menuShown = false;
            }
         } else if (choice == 1) {
            // Cancel rebuilds the four items, and the index chosen by selectFirstEnabled is then
            // replaced by prevSel.
            clearMenuRange();
            GameState.menuItems = new int[]{97, 102, 109, 116};
            selectFirstEnabled();
            GameState.selectedIndex = GameState.prevSel;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Writes two values into column 11 of group 14. Cell 2 gets 106 + 2 * optionIndex, and cell 3
    * gets the next odd value counted from base 106 with sound on or from 149 with sound off.
    * Example: optionIndex 1 gives 108 for cell 2, and 109 or 152 for cell 3.
    */
   public static void drawCounters() {
      MapHelper.setCell(14, 2, 11, 106 + 2 * GameState.optionIndex);
      if (GameState.soundOn) {
         MapHelper.setCell(14, 3, 11, 106 + 2 * GameState.optionIndex + 1);
         MapHelper.setCell(14, 3, 16, 0);
      } else {
         MapHelper.setCell(14, 3, 11, 149 + 2 * GameState.optionIndex + 1);
         MapHelper.setCell(14, 3, 16, 0);
      }

   }

   /**
    * Rebuilds menuItems with one slot per levelStats entry, but only indexes that are multiples of
    * colCount get a value: 27 where levelStats is -1 and 5 otherwise. The other slots stay 0.
    * Example: colCount 3 fills indexes 0, 3 and 6. colCount must not be 0.
    */
   public static void buildFilterList() {
      GameState.menuItems = new int[GameState.levelStats.length];

      for(int i = 0; i < GameState.levelStats.length; ++i) {
         if (GameState.levelStats[i] == -1) {
            if (i % GameState.colCount == 0) {
               GameState.menuItems[i] = 27;
            }
         } else if (i % GameState.colCount == 0) {
            GameState.menuItems[i] = 5;
         }
      }

   }

   /**
    * Returns a cost that rises with level at a falling rate. It starts at 693 and adds per step
    * 201 up to step 9, 64 up to 22, 36 up to 32, 16 up to 106 and 5 up to 272. Up to step 400 it
    * adds 5 on multiples of 3 and 3 otherwise, and nothing after that. Example: level 9 (steps
    * 2..10) gives 693 + 8 * 201 + 64 = 2365.
    */
   public static int calcCost(int level) {
      // The loop runs for steps 2 up to level + 1, so level 0 keeps the base 693 and level 1 adds
      // one step.
      ++level;
      int cost = 693;

      for(int step = 2; step <= level; ++step) {
         if (step <= 9) {
            cost += 201;
         } else if (step > 9 && step <= 22) {
            cost += 64;
         } else if (step > 22 && step <= 32) {
            cost += 36;
         } else if (step > 32 && step <= 106) {
            cost += 16;
         } else if (step > 106 && step <= 272) {
            cost += 5;
         } else if (step > 272 && step <= 400) {
            if (step % 3 == 0) {
               cost += 5;
            } else {
               cost += 3;
            }
         }
      }

      return cost;
   }

   /**
    * Makes room for needed more entries past entryCount. Free slots already there count towards
    * needed, and the arrays grow by at least 10. Example: length 12, count 10 and needed 5 leave 3
    * to add, raised to 10, so the arrays grow to 22. Ids and labels are copied for the first
    * entryCount slots.
    */
   public static void ensureCapacity(int needed) {
      // A negative count is treated as an empty list.
      if (GameState.entryCount < 0) {
         GameState.entryCount = 0;
      }

      if (GameState.entryIds != null) {
         if (GameState.entryIds.length - GameState.entryCount < needed) {
            needed -= GameState.entryIds.length - GameState.entryCount;
         } else {
            needed = 0;
         }
      }

      if (needed > 0) {
         if (needed < 10) {
            needed = 10;
         }

         int oldLength = 0;
         if (GameState.entryIds != null) {
            oldLength = GameState.entryIds.length;
         }

         int[] ids = new int[oldLength + needed];
         String[] labels = new String[oldLength + needed];

         for(int i = 0; i < GameState.entryCount; ++i) {
            ids[i] = GameState.entryIds[i];
            labels[i] = GameState.entryLabels[i];
         }

         GameState.entryIds = ids;
         GameState.entryLabels = labels;
      }

   }

   /**
    * Rebuilds GameState.candidates with the units the player can interact with. Nothing changes
    * while the location is 17 and scanLocked is set, so the previous candidates stay in place.
    */
   public static void updateNearbyUnits() {
      // A unit becomes a candidate when it is in front of the player by eventCode or facing,
      // within the range box, showing its default frame, disabled (or of kind 12), and has
      // moveData starting with 1.
      if (GameState.screenId != 17 || !GameState.scanLocked) {
         int px = GameState.player.screenX;
         int py = GameState.player.screenY;
         int found = 0;
         // A kind-12 first candidate is re-enabled before the scan; the end of the method may
         // disable it again.
         if (GameState.candidates[0] != null && GameState.candidates[0].kind == 12) {
            GameState.candidates[0].enabled = true;
         }

         // Each list is read only up to its first null slot, so units placed after a gap are not
         // scanned.
         for(int group = 0; group < 3; ++group) {
            PlayerUnit[] units = null;
            if (group == 0) {
               units = GameState.drawList;
            } else if (group == 1) {
               units = GameState.extraUnits;
            } else if (group == 2) {
               units = PlayerUnit.layerTails;
            }

            if (units != null) {
               for(int k = 0; k < units.length && units[k] != null; ++k) {
                  // Positions include each unit's offset, and the same sums are used for the
                  // distance sort below.
                  int ux = units[k].screenX + units[k].offsetX;
                  int uy = units[k].screenY + units[k].offsetY;
                  boolean inFront;
                  // eventCode sets inFront first, and the facing switch below can only turn it on,
                  // never off. With eventCode 4 or 5 the unit must have a smaller y and a larger x
                  // than the player; with 10 it must have a larger y and a larger x.
                  switch(GameState.eventCode) {
                  case 4:
                  case 5:
                     inFront = py > uy && px < ux;
                     break;
                  case 10:
                     inFront = py < uy && px < ux;
                     break;
                  default:
                     inFront = false;
                     break;
                  }

                  // the player's facing direction may also put the unit in front
                  switch(GameState.facing) {
                  // Facing 1 or 8 accepts any unit with a smaller y, and facing 2 or 14 any unit
                  // with a larger y.
                  case 1:
                  case 8:
                     if (py > uy) {
                        inFront = true;
                     }
                     break;
                  case 2:
                  case 14:
                     if (py < uy) {
                        inFront = true;
                     }
                     break;
                  case 3:
                  case 7:
                  case 10: {
                     boolean ahead;
                     // On screen 15, facings 3 and 10 only need the unit to have a smaller x.
                     // Elsewhere, and for facing 7, a smaller y is needed as well.
                     if (GameState.screenId == 15 && GameState.facing != 7) {
                        ahead = px > ux;
                     } else {
                        ahead = py > uy && px > ux;
                     }

                     if (ahead) {
                        inFront = true;
                     }
                     break;
                  }
                  case 4:
                  case 9:
                  case 12: {
                     boolean ahead;
                     // This mirrors the case above for facings 4, 9 and 12, with a larger x.
                     if (GameState.screenId == 15 && GameState.facing != 9) {
                        ahead = px < ux;
                     } else {
                        ahead = py > uy && px < ux;
                     }

                     if (ahead) {
                        inFront = true;
                     }
                     break;
                  }
                  // Facing 13 needs a larger y and a smaller x; facing 15 needs a larger y and a
                  // larger x.
                  case 13:
                     if (py < uy && px > ux) {
                        inFront = true;
                     }
                     break;
                  case 15:
                     if (py < uy && px < ux) {
                        inFront = true;
                     }
                     break;
                  default:
                     break;
                  }

                  int rangeX;
                  int rangeY;
                  // At location 15 a kind-12 unit is accepted from any side, but only within a
                  // 45-pixel box instead of 60. Example: a unit 50 pixels away qualifies normally
                  // but not in this case.
                  if (units[k].kind == 12 && GameState.screenId == 15) {
                     rangeX = 45;
                     rangeY = 45;
                     inFront = true;
                  } else {
                     rangeX = 60;
                     rangeY = 60;
                  }

                  int dx = Math.abs(px - ux);
                  int dy = Math.abs(py - uy);
                  // A unit qualifies when both distances are within range, inFront holds, its
                  // frame equals defaultFrame or either of the two is negative, it is disabled
                  // unless it is kind 12, and its moveData starts with 1. Example: dx 50 and dy 10
                  // pass the 60 box.
                  if (dx >= 0 && dx <= rangeX && dy >= 0 && dy <= rangeY && inFront
                        && (units[k].frame < 0 || units[k].defaultFrame < 0 || units[k].frame == units[k].defaultFrame)
                        && (!units[k].enabled || units[k].kind == 12)
                        && (units[k].moveData != null && units[k].moveData[0] == 1)) {
                     // Matches fill the candidates from index 0 in scan order.
                     GameState.candidates[found] = units[k];
                     ++found;
                  }
               }
            }
         }

         // Slots after the matches are cleared only when they hold a unit with moveData; a slot
         // holding a unit without moveData is left in place.
         for(int i = found; i < GameState.candidates.length; ++i) {
            if (GameState.candidates[i] != null && GameState.candidates[i].moveData != null) {
               GameState.candidates[i] = null;
            }
         }

         // A single bubble pass over adjacent non-null pairs swaps them when the first is farther
         // by Manhattan distance. One pass moves the farthest towards the end without fully
         // sorting: distances 20, 30, 10 become 20, 10, 30.
         for(int i = 0; i < GameState.candidates.length - 1 && GameState.candidates[i] != null && GameState.candidates[i + 1] != null; ++i) {
            int x1 = GameState.candidates[i].screenX + GameState.candidates[i].offsetX;
            int y1 = GameState.candidates[i].screenY + GameState.candidates[i].offsetY;
            int x2 = GameState.candidates[i + 1].screenX + GameState.candidates[i + 1].offsetX;
            int y2 = GameState.candidates[i + 1].screenY + GameState.candidates[i + 1].offsetY;
            if (Math.abs(px - x1) + Math.abs(py - y1) > Math.abs(px - x2) + Math.abs(py - y2)) {
               PlayerUnit swap = GameState.candidates[i];
               GameState.candidates[i] = GameState.candidates[i + 1];
               GameState.candidates[i + 1] = swap;
            }

            // The player is moved one slot back whenever it is met, so it does not stay first when
            // another candidate follows it.
            if (GameState.candidates[i] == GameState.player) {
               PlayerUnit swap = GameState.candidates[i];
               GameState.candidates[i] = GameState.candidates[i + 1];
               GameState.candidates[i + 1] = swap;
            }
         }

         // A kind-12 first candidate is disabled unless stateFlags[1] or targetLocked is set.
         if (GameState.candidates[0] != null && GameState.candidates[0].kind == 12 && !GameState.stateFlags[1] && !GameState.targetLocked) {
            GameState.candidates[0].enabled = false;
         }

      }
   }

   /**
    * Moves index one step within min..max. Without wrap it clamps at the ends; with wrap it jumps
    * to the opposite end. Screen 25 is shown on every real move or wrap, but not when the index is
    * held at a clamp, and never at location 25 or gameMode 5. Example: index 3 with max 3,
    * stepped forward without wrap, returns 3 silently.
    */
   static int stepIndex(int index, int min, int max, boolean forward, boolean wrap) {
      if (forward) {
         if (++index > max) {
            if (wrap) {
               index = min;
               if (GameState.screenId != 25 && GameState.gameMode != 5) {
                  EventPlayer.playEffect(25);
               }
            } else {
               index = max;
            }
         } else if (GameState.screenId != 25 && GameState.gameMode != 5) {
            EventPlayer.playEffect(25);
         }
      } else if (--index < min) {
         if (wrap) {
            index = max;
            if (GameState.screenId != 25 && GameState.gameMode != 5) {
               EventPlayer.playEffect(25);
            }
         } else {
            index = min;
         }
      } else if (GameState.screenId != 25 && GameState.gameMode != 5) {
         EventPlayer.playEffect(25);
      }

      return index;
   }

   /**
    * Delists every group-7 dialog entry from 168 to 186, which covers the entries added by
    * setupMenu and showConfirmDialog; closeMenu goes up to 188.
    */
   private static void clearMenuRange() {
      GameState.removeRange(7, 168, 186);
   }

   /**
    * Outside dialogs the items form a grid two wide: up and down move by 2 (down only onto an
    * item), and left and right move by 1. In a dialog only up and down move, one step at a time.
    */
   public static void moveSelection() {
      int action = GameState.getKey();
      GameState.actionState = -1;
      switch(action) {
      case 1:
      case 8:
         if (GameState.dialogOpen) {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
            return;
         }

         // Up by 2 needs index 2 or more; from 0 or 1 nothing happens and no sound plays.
         if (GameState.selectedIndex >= 2 && GameState.menuItems.length > 1) {
            GameState.selectedIndex -= 2;
            EventPlayer.playEffect(25);
            return;
         }
         break;
      case 2:
      case 14:
         if (GameState.dialogOpen) {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
            return;
         }

         // Down by 2 needs index + 2 to stay inside the list. Example: with 5 items, index 2 goes
         // to 4 but index 3 stays.
         if (GameState.selectedIndex < GameState.menuItems.length - 2 && GameState.menuItems.length > 1) {
            GameState.selectedIndex += 2;
            EventPlayer.playEffect(25);
            return;
         }
         break;
      case 3:
      case 10:
         if (!GameState.dialogOpen) {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, false, false);
            return;
         }
         break;
      case 4:
      case 12:
         if (!GameState.dialogOpen) {
            GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, true, false);
            return;
         }
         break;
      case 5:
      case 11:
         // Select saves the index in prevSel; handleAction puts the cursor back there after a
         // confirm or cancel.
         GameState.actionState = 0;
         GameState.prevSel = GameState.selectedIndex;
         break;
      default:
         break;
      case 18:
         EventPlayer.playEffect(27);
         // Key 18 plays its sound, then runs store command 14 when pendingTab is above 0.
         // Otherwise, outside a dialog, it runs command 15 and resets the menu to three items with
         // the cursor on the first.
         if (GameState.pendingTab > 0) {
            ItemStore.handleMenuCommand(14);
            return;
         }

         if (!GameState.dialogOpen) {
            ItemStore.handleMenuCommand(15);
            GameState.menuItems = new int[]{10, 7, 4};
            GameState.selectedIndex = 0;
            GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
         }
      }

   }

   /**
    * Loads one sprite slot. A "/5" slot is always read afresh and set to show all its layers. A
    * "/6" slot is read only when empty, and the "/6" resource is opened only in that case. Any
    * other kind returns without resuming music.
    */
   public static void loadResource(int index, String kind) {
      if (kind == "/5") {
         GameEngine.loadResource("/5");
         byte[] data = GameEngine.readBytes(index);
         GameState.sprites[index] = new TileMap();
         GameState.sprites[index].load(data, 0);
         int layers = GameState.sprites[index].getLayerCount();
         GameState.sprites[index].setView(layers, 0, -1, -1);
         GameState.sprites[index].setVisible(true);
      } else {
         if (kind != "/6") {
            return;
         }

         if (GameState.sprites[index] == null) {
            GameEngine.loadResource("/6");
            byte[] data = GameEngine.readBytes(index);
            GameState.sprites[index] = new TileMap();
            GameState.sprites[index].load(data, 0);
         }
      }

      MapHelper.resumeMusic();
   }

   /**
    * When fitsText accepts the text, the cell is marked, an action is dispatched for the group and
    * true is returned; otherwise countHit runs and false is returned. nextTextPage follows the
    * same pattern.
    */
   public static boolean tryCommand(int group, int id, String text, int unused) {
      if (GameLoop.fitsText(group, id, text)) {
         GameLoop.markCell(group, id);
         TileGameEngine.dispatchAction(-1, group, -1, 2);
         return true;
      } else {
         GameLoop.countHit(group, id);
         return false;
      }
   }

   /**
    * Up to level 5 base is returned; above it the result is value / 2 times level / 6, plus 30,
    * all in integer steps. Example: value 25 and level 13 give 12 * 2 + 30 = 54.
    */
   public static int computeCount(int level, int base, int value) {
      int result;
      if (level <= 5) {
         result = base;
      } else {
         result = value / 2 * (level / 6) + 30;
      }

      return result;
   }

   /**
    * Appends the pending character to inputText through textBuffer, which is cleared before and
    * after; a labelChar of '_' is not appended. The index then goes to 26 or 0, so labelChars
    * needs at least 27 entries when toEnd is set.
    */
   static void commitText(boolean toEnd) {
      GameState.textBuffer.delete(0, GameState.textBuffer.length());
      GameState.textBuffer.append(GameState.inputText);
      if (GameState.labelChar != '_') {
         GameState.textBuffer.append(GameState.labelChar);
      }

      GameState.inputText = GameState.textBuffer.toString();
      GameState.textBuffer.delete(0, GameState.textBuffer.length());
      if (toEnd) {
         GameState.selectedIndex = 26;
      } else {
         GameState.selectedIndex = 0;
      }

      GameState.labelChar = GameState.labelChars[GameState.selectedIndex];
   }

   /**
    * Nothing is drawn while eventCode is 9. Each row is drawn from layer 5 only when its flag is
    * set and selectedIndex differs from that row's skip value.
    */
   public static void drawRowPair(int rowA, int rowB, int skipA, int skipB, boolean drawA, boolean drawB, boolean highlightA, boolean highlightB) {
      if (GameState.eventCode != 9) {
         if (GameState.selectedIndex != skipA && drawA) {
            GameLoop.drawCellSprite(GameState.graphics, 5, rowA, highlightA, false, false, 0, 0);
         }

         if (GameState.selectedIndex != skipB && drawB) {
            GameLoop.drawCellSprite(GameState.graphics, 5, rowB, highlightB, false, false, 0, 0);
         }

      }
   }

   /**
    * Moves the renderer, then calls updateFrame so the new position takes effect.
    */
   public static void setRenderer(int x, int y) {
      GameState.renderer.posX = x;
      GameState.renderer.posY = y;
      GameState.renderer.updateFrame();
   }

   /**
    * Chooses the sprite ids for a layout group, some of them by gameLevel, then hands them to
    * GameState.ids and leaves menuIds null. Groups without a case keep whatever menuIds holds at
    * that point.
    */
   public static void loadItemsForGroup(int group) {
      switch(group) {
      case 0:
         GameState.menuIds = new int[]{89, 90, 91, 92, 93, 94, 43};
         break;
      case 1:
         switch(GameState.gameLevel) {
         case 2:
            GameState.menuIds = new int[]{18, 24, 27, 25, 43, 44};
            break;
         default:
            GameState.menuIds = new int[]{17, 18, 20, 21, 22, 23, 24, 26, 27};
         }
         break;
      case 2:
         GameState.menuIds = new int[]{16, 7, 122, 48};
         break;
      case 3:
         GameState.menuIds = new int[]{48, 7, 81, 9, 122, 16, 12, 70};
         break;
      case 4:
         GameState.menuIds = new int[]{81, 12, 7, 16};
         break;
      case 5:
         GameState.menuIds = new int[]{9, 122};
         break;
      case 6:
         GameState.menuIds = new int[0];
         break;
      default:
         break;
      case 8:
         // The new array is replaced at once, so menuIds, and then ids, end up as Tables.ids
         // itself rather than a copy.
         GameState.menuIds = new int[Tables.ids.length];
         GameState.menuIds = Tables.ids;
         break;
      case 9:
         GameState.menuIds = new int[0];
         break;
      case 10:
         switch(GameState.gameLevel) {
         case 1:
            GameState.menuIds = new int[]{118, 112, 113, 119, 115};
            break;
         case 2:
            GameState.menuIds = new int[]{105, 106, 107, 108, 109, 110};
            break;
         case 3:
            GameState.menuIds = new int[]{96, 97, 98, 99, 100, 101};
            break;
         default:
            GameState.menuIds = new int[]{116, 113, 118, 119};
         }
         break;
      case 11:
         GameState.menuIds = new int[0];
         break;
      case 12:
         GameState.menuIds = new int[0];
         break;
      case 13:
         GameState.menuIds = new int[]{29, 30, 31, 32, 33, 34, 36, 37, 38, 39, 40, 42, 43, 44, 46, 47};
         break;
      case 15:
         GameState.menuIds = new int[]{71, 72, 73, 74, 76, 75};
         break;
      case 16:
         GameState.menuIds = new int[]{75, 78, 79, 77, 76};
         break;
      case 17:
         GameState.menuIds = new int[]{7, 15, 16};
         break;
      case 18:
         GameState.menuIds = new int[]{81, 15};
         break;
      case 20:
         GameState.menuIds = new int[]{10, 13, 14, 88, 6, 8, 9, 86};
         break;
      case 21:
         GameState.menuIds = new int[]{6, 80, 121, 82, 9, 3, 83, 84, 85, 86, 87, 48, 5, 122};
      }

      // The new array is replaced at once, so ids and the chosen array are the same object.
      GameState.ids = new int[GameState.menuIds.length];
      GameState.ids = GameState.menuIds;
      GameState.menuIds = null;
   }

   /**
    * Integer result. Example: 2 closets and level 10 give (70 + 30) / 20 = 5.
    */
   public static int levelBonus(int level) {
      return (BattleController.closetCount() * 35 + level * 3) / 20;
   }

   /**
    * Multi-tap text entry. Switching to another key commits the pending character (unless
    * idleExpired is 1) and starts at first. Repeating the same key while idleTimer is under 1500
    * cycles from first to last with wrap. A repeat at 1500 or more keeps the current index.
    */
   static void moveCursor(int screen, int first, int last) {
      EventPlayer.playEffect(25);
      if (GameState.prevSel != screen) {
         if (GameState.idleExpired != 1) {
            commitText(false);
         }

         GameState.selectedIndex = first;
      } else if (GameState.idleTimer < 1500) {
         // Cycling wraps. Example: with first 2 and last 4, index 4 goes back to 2.
         GameState.selectedIndex = stepIndex(GameState.selectedIndex, first, last, true, true);
      }

      // The character is capitalised by subtracting 32 while the text is still empty or capsLock
      // is set, so the first letter comes out upper case. Example: a table value of 'a' (97)
      // becomes 'A' (65).
      if (GameState.inputText.length() != 0 && !GameState.capsLock) {
         GameState.labelChar = GameState.labelChars[GameState.selectedIndex];
      } else {
         GameState.labelChar = (char)(GameState.labelChars[GameState.selectedIndex] - 32);
      }

      GameState.idleExpired = 0;
      GameState.refreshCounters();
      GameState.prevSel = screen;
   }

   /**
    * Removes every listed entry whose id lies in first..last, in two passes: matches are marked
    * -1, then the remaining entries are moved forward in their order. An id already equal to -1 is
    * dropped as well. Example: ids {168, 5, 170, 9} with range 168..174 leave {5, 9} and a count
    * of 2. Slots past the new count keep their old values.
    */
   public static void removeRange(int first, int last) {
      for(int i = 0; i < GameState.entryCount; ++i) {
         if (GameState.entryIds[i] >= first && GameState.entryIds[i] <= last) {
            GameState.entryIds[i] = -1;
            GameState.entryLabels[i] = null;
         }
      }

      // compact the remaining entries to the front
      int kept = 0;

      for(int i = 0; i < GameState.entryCount; ++i) {
         if (GameState.entryIds[i] != -1) {
            if (i != kept) {
               GameState.entryIds[kept] = GameState.entryIds[i];
               GameState.entryLabels[kept] = GameState.entryLabels[i];
            }

            ++kept;
         }
      }

      GameState.entryCount = kept;
   }

   /**
    * The renderer reads sprite 82, which must be loaded first, and is set to animation 0 with -1
    * as the second argument.
    */
   public static void initRenderer() {
      GameState.renderer = new SpriteView();
      GameState.renderer.setTileMap(GameState.sprites[82]);
      GameState.renderer.setAnimation(0, -1);
   }

   public static void unloadResources(String kind, int[] ids) {
      if (kind == "/5") {
         // no tile map id list is kept
         int[] tileIds = null;

         for(int i = 0; i < tileIds.length; ++i) {
            GameState.sprites[tileIds[i]].release();
            GameState.sprites[tileIds[i]] = null;
         }
      } else if (kind == "/6" && ids.length != 0) {
         for(int i = 0; i < ids.length; ++i) {
            if (GameState.sprites[ids[i]] != null) {
               GameState.sprites[ids[i]].release();
               GameState.sprites[ids[i]] = null;
            }
         }
      }

   }

   /**
    * showConfirmDialog puts title on entry 170; it is then replaced by text, and title moves to
    * entry 169.
    */
   public static void showTwoLabels(String title, String text, int amount) {
      showConfirmDialog(title, amount, false);
      TileGameEngine.setEntryLabel(7, 170, text);
      TileGameEngine.setEntryLabel(7, 169, title);
   }

    /** Closes a two-button dialog: its entries of group 7 go. */
    public static void closeMenu() {
        GameState.removeRange(7, 168, 188);
    }

    /**
     * The result panel (layout group 10) closes: its cells go back to the original, and the screen
     * it covered (work, locked while it showed a promotion) takes the keys again, its list (whose
     * item under the cursor was the panel's close, 23) built afresh.
     */
    public static void closeResult() {
        MapHelper.copyLayer(10);
        GameState.locked = false;
        buildFilterList();
    }

    /**
     * A tutorial text panel (group, id) turns to its next page; true once its last page has been
     * shown (GameLoop.fitsText reads the page count kept in the element's field 17).
     */
    public static boolean nextTextPage(int group, int id, String text, int page) {
        // A negative page leaves the element's field 17 as it is.
        if (page >= 0) {
            GameEngine.layers[group][id][17] = (short) page;
        }
        if (GameLoop.fitsText(group, id, text)) {
            return true;
        }
        GameLoop.countHit(group, id);
        return false;
    }

    /**
     * HUD element 3 drawn as a sprite (BitReader.drawHud). The shipped layout makes it a button
     * (the main-menu key), which drawHud handles on its button path instead.
     */
    public static void drawStatusPanel() {
        GameState.setPanelState(6, 3);
    }

    /** A timed event has ended (dialog 8): it counts for the missions of that action (5, go party). */
    public static void endMission(int action) {
        BattleController2.triggerMissions(action, -1, 1, -1, -1, -1);
    }

    /** The unit under the marker (the nearest in front of the player), or null. */
    public static PlayerUnit getSelectedUnit() {
        // Unlike findNearestUnit, this neither rescans nor skips the player; it returns whatever
        // the last updateNearbyUnits left in the first slot.
        return GameState.candidates[0];
    }

    /**
     * The flirt contest's budget at a level (tierMax): it drains as moves are made, and the
     * target to reach is a share of it (BattleController2.enterBattle).
     */
    public static int getBudget(int level) {
        // Example: level 5 gives 200.
        return 100 + 20 * level;
    }

    /**
     * The hero's top damage in a battle and top gain in a flirt contest: the formula the rival's
     * top damage uses in BattleController2.enterFashionBattle.
     */
    public static int getMaxDamage(int level, int combined, int average) {
        // Example: level 30 and combined 50 give 50 * 100 * 100 / 10000 + 20 = 70.
        return combined * 100 * (level * 100 / 30) / 10000 + 20;
    }

    /** The hero's lowest damage or gain: the formula of the rival's lowest damage. */
    public static int getMinDamage(int level, int average) {
        // Example: level 10 and average 50 give 70 * 10 / 100 + 10 = 17, since 50 / 5 = 10 and 10
        // * 100 * 100 / 10000 = 10.
        return 70 * (average / 5 * 100 * (level * 100 / 10) / 10000) / 100 + 10;
    }

    /**
     * The charm a level brings to a flirt contest: it raises the target (per mille of the budget)
     * and, in whole thousands, the cost of each move.
     */
    public static int getVitality(int level) {
        // Example: level 4 gives 700.
        return 500 + 50 * level;
    }

    /**
     * Keys of a menu screen: up/down move through menuItems (the main menu scrolls its options
     * under its four buttons), fire or the left soft key choose (inputAction 0), and the right soft
     * key chooses the back item 148 where the screen shows it.
     */
    public static void handleMenuInput() {
        int key = GameState.getKey();
        GameState.inputAction = -1;
        int last = GameState.menuItems.length - 1;
        // In engine state 0, menuItems is a window over mainMenuCount options: the cursor stops at
        // the smaller of the two ends, and menuScroll moves the window. Example: 4 items with
        // mainMenuCount 6 give last 3, and each down press at index 3 raises menuScroll, up to 2.
        if (GameEngine.state == 0 && GameState.mainMenuCount - 1 < last) {
            last = GameState.mainMenuCount - 1;
        }
        switch (key) {
            case 1:
            case 8:
                // At the top of the window, up scrolls back instead of moving the cursor.
                if (GameEngine.state == 0 && GameState.selectedIndex == 0 && GameState.menuScroll > 0) {
                    GameState.menuScroll--;
                } else {
                    GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, last, false, false);
                }
                EventPlayer.playSound(25);
                break;
            case 2:
            case 14:
                if (GameEngine.state == 0 && GameState.selectedIndex == last && GameState.menuScroll + last + 1 < GameState.mainMenuCount) {
                    GameState.menuScroll++;
                } else {
                    GameState.selectedIndex = stepIndex(GameState.selectedIndex, 0, last, true, false);
                }
                EventPlayer.playSound(25);
                break;
            case 5:
            case 11:
            case 19:
                GameState.inputAction = 0;
                break;
            case 18:
                // Outside state 0, key 18 chooses back item 148 with index -1 and returns before
                // selectedItem would be read from the list.
                if (GameEngine.state != 0) {
                    GameState.selectedIndex = -1;
                    GameState.selectedItem = 148;
                    GameState.inputAction = 0;
                    return;
                }
                break;
        }
        // Every other path publishes the item under the cursor.
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
    }


    /** Whether a two-button dialog of group 7 is up: its caption entry 174 is listed until it closes. */
    public static boolean isOpen() {
        return TileGameEngine.findEntryIndex(7, 174) >= 0;
    }

    /**
     * While a screen waits (its keys unread), the item drawn highlighted stays the one under the
     * cursor.
     */
    public static void refreshMenu() {
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
    }

    /**
     * The main menu closes onto the game: the one running, or a new start (the saved game, else a
     * new game) when none runs yet.
     */
    public static void restoreMenu() {
        if (GameState.sceneData == null) {
            GameEngine.startGame();
        } else {
            GameEngine.state = 15;
        }
    }

    /** The item the cursor highlights (GameState.selectedItem) becomes item. */
    public static void setCurrent(int item) {
        GameState.selectedItem = item;
    }


    /** Locking the multi-tap commits the pending character and leaves none pending. */
    public static void setLocked(boolean locked) {
        // Passing false changes nothing.
        if (locked) {
            commitText(true);
            GameState.refreshCounters();
        }
    }




    /**
     * A text element shows text (until its group reloads): the text gets a string id of its own,
     * reused when the element already has one, and a hidden element is shown again.
     */
    public static void setText(int group, int id, String text) {
        GameEngine.ensureLoaded(group);
        GameState.getString(0);
        short[] element = GameEngine.layers[group][id];
        // textBase is fixed on the first call to the string count at that moment, and ids from
        // there up belong to runtime texts. Example: 200 strings give textBase 200, and the first
        // new text takes id 200.
        if (textBase < 0) {
            textBase = GameState.strings.length;
        }
        int sid = element[11];
        // An element still on a built-in string id, or on an id past the end of the array, gets a
        // new slot appended. An element that already has its own runtime id keeps it and is
        // rewritten in place.
        if (sid < textBase || sid >= GameState.strings.length) {
            String[] grown = new String[GameState.strings.length + 1];
            System.arraycopy(GameState.strings, 0, grown, 0, GameState.strings.length);
            GameState.strings = grown;
            sid = grown.length - 1;
        }
        GameState.strings[sid] = text;
        element[11] = (short) sid;
        element[0] = GameEngine.savedLayers[group][id][0];
    }

    /**
     * The two-button confirm of group 7 (OK 171, cancel 172) with its title, its text and the
     * amount it costs (entry 181); the cursor starts on OK, and the screen under it waits.
     */
    public static void showConfirm(String title, String text, int amount) {
        MapHelper.copyRows(7, 168, 188);
        TileGameEngine.addRange(7, 168, 174);
        TileGameEngine.addRange(7, 180, 181);
        TileGameEngine.setEntryLabel(7, 169, title);
        TileGameEngine.setEntryLabel(7, 170, text);
        TileGameEngine.setEntryLabel(7, 181, RandomSource.formatWithCommas(amount));
        // The cursor starts on OK at index 0, unlike showConfirmDialog, which starts on 172 in
        // gameModes 1 and 4. Rows 168..188 are restored, and entries 168..174 and 180..181 are
        // listed.
        GameState.menuItems = new int[]{171, 172};
        GameState.selectedIndex = 0;
        GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
    }


    /** Shows the selected element of a screen's menu, drawn highlighted over the screen. */
    public static void showEntry(int group, int id) {
        GameState.drawRange(GameState.graphics, group, id, id, id, true);
    }

    /** The pointer that shows the player where to press, at x, y. */
    public static void showPointer(int x, int y) {
        GameState.sprites[87].drawSprite(GameState.graphics, 21, x, y, 0, 0, 0);
    }

    /** The first string id handed out to runtime texts (setText); -1 until the first one. */
    private static int textBase = -1;

}
