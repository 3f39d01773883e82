/**
 * 界面条目管理、输入分发与存档读写
 */
public final class TileGameEngine {

   /**
    * Removes the first entry whose group and id match, closing the gap by moving every later entry
    * down one slot across all parallel arrays; nothing happens when no entry matches, and a call
    * with (-1, -1) removes a placeholder row whose group and id are both -1.
    */
   public static void removeEntry(int group, int id) {
      int removed = findEntryIndex(group, id);
      if(removed != -1) {
         // The loop runs up to entryCount - 2 and copies slot index + 1 into slot index; for
         // example, with 5 entries and removed = 1, slots 2, 3 and 4 move to 1, 2 and 3.
         for(int index = removed; index < GameState.entryCount - 1; ++index) {
            for(int column = 0; column < 4; ++column) {
               GameState.entries[index][column] = GameState.entries[index + 1][column];
            }

            GameState.entryFlags[index] = GameState.entryFlags[index + 1];
            // Positions hold two ints per entry, x at index << 1 and y just after it; since +
            // binds tighter than <<, index + 1 << 1 means (index + 1) << 1.
            GameState.entryPositions[index << 1] = GameState.entryPositions[index + 1 << 1];
            GameState.entryPositions[(index << 1) + 1] = GameState.entryPositions[(index + 1 << 1) + 1];
            GameState.entryLabels[index] = GameState.entryLabels[index + 1];
         }

         // Motions hold six ints per entry and are shifted in one block copy; with 5 entries and
         // removed = 1, 18 ints move from offset 12 to offset 6, and the guard skips the copy when
         // the last entry is removed.
         if(removed < GameState.entryCount - 1) {
            System.arraycopy(GameState.entryMotions, (removed + 1) * 6, GameState.entryMotions, removed * 6, (GameState.entryCount - (removed + 1)) * 6);
         }

         // The former last slot keeps its old values in every array, but it now lies past
         // entryCount, so the loops that stop at the count never read it.
         --GameState.entryCount;
      }

   }

   /**
    * Empties the entry list for each live slot: its label is dropped, its flag bits 1, 2 and 4 are
    * set and its position is zeroed, while the entries rows and the motion records are left as
    * they are.
    */
   public static void clearEntries() {
      for(int index = 0; index < GameState.entryCount; ++index) {
         if(GameState.entryLabels != null && index < GameState.entryLabels.length) {
            GameState.entryLabels[index] = null;
         }

         // Setting bit 4 makes the slot count as not visible in updateFrame and renderTiles,
         // because both treat an entry as visible only when bit 1 is set and bit 4 is clear.
         setFlagBit(index, (byte)1, true);
         setFlagBit(index, (byte)2, true);
         setFlagBit(index, (byte)4, true);
         if(GameState.entryPositions != null && (index << 1) + 1 < GameState.entryPositions.length) {
            GameState.entryPositions[index << 1] = 0;
            GameState.entryPositions[(index << 1) + 1] = 0;
         }
      }

      // Any press that was stored for a delayed phase-2 dispatch is dropped together with the
      // entries.
      GameState.pressedEntry = -1;
      GameState.entryCount = 0;
   }

   /**
    * Does nothing when the label array is missing or the entry isn't found; refreshEntry runs
    * before the new label is stored.
    */
   public static void setEntryLabel(int group, int id, String label) {
      int index;
      if(GameState.entryLabels != null && (index = findEntryIndex(group, id)) != -1) {
         refreshEntry(group, id);
         GameState.entryLabels[index] = label;
      }

   }

   /**
    * Column 2 is the active flag: updateFrame reacts to a selected entry only when it is non-zero,
    * and renderTiles needs it to draw a button as pressed.
    */
   public static void setEntryFlag(int group, int id, boolean active) {
      int index;
      if(GameState.entries != null && (index = findEntryIndex(group, id)) >= 0 && index < GameState.entryCount) {
         GameState.entries[index][2] = active?1:0;
      }

   }

   /**
    * Linear scan in slot order; when the pair appears more than once, the lowest slot wins, and -1
    * means no live entry matches.
    */
   public static int findEntryIndex(int group, int id) {
      int found = -1;

      for(int index = 0; index < GameState.entryCount; ++index) {
         if(GameState.entries[index][0] == group && GameState.entries[index][1] == id) {
            found = index;
            break;
         }
      }

      return found;
   }

   /**
    * The range is inclusive at both ends; when first > last no item is touched.
    */
   public static void setRangeFlags(int group, int first, int last, boolean shown) {
      while(first <= last) {
         GameState.setItemFlag(group, first, shown);
         ++first;
      }
   }

   /**
    * Adds one entry per id from first to last, inclusive, and returns only what the last addEntry
    * call gave, or -1 when the range is empty.
    */
   public static int addRange(int group, int first, int last) {
      int result = -1;

      while(first <= last) {
         result = GameState.addEntry(group, first);
         ++first;
      }

      return result;
   }

   /**
    * Passes the same dx and dy to every id from first to last, inclusive.
    */
   public static void applyRangeWithArgs(int group, int first, int last, int dx, int dy) {
      while(first <= last) {
         GameState.setItemValues(group, first, dx, dy);
         ++first;
      }

   }

   /**
    * Routes an entry action by its group; phase 1 comes from the first selection of a button in
    * updateFrame, and phase 2 comes from a completed delay or from a confirmed tile or text entry.
    * The slot argument isn't read in this method.
    */
   public static void dispatchAction(int slot, int group, int id, int phase) {
      switch(group) {
      case 0:
         // Group 0 reacts only in phase 2: id 2 turns music and sound off, id 4 turns both on and
         // plays sound 29, and every phase-2 id then changes to state 5.
         if(phase == 2) {
            switch(id) {
            case 2:
               GameState.musicEnabled = false;
               GameState.soundEnabled = false;
               break;
            case 4:
               GameState.soundEnabled = true;
               GameState.musicEnabled = true;
               EventPlayer.playSound(29);
            }

            GameState.changeState(5);
            return;
         }
         break;
      case 1:
         return;
      case 2:
         return;
      case 3:
         return;
      default:
         break;
      case 7:
         // actionState is 0 only when updateFrame read a confirm key (5 or 11) in that frame's key
         // read; otherwise these groups ignore the action.
         if(GameState.actionState == 0) {
            // Only ids 171 and 172 reach MenuUi, as option 0 and option 1; id 1 only closes the
            // prompt, and BitReader.handleAction receives every id.
            int option = -1;
            switch(id) {
            case 1:
               GameState.promptActive = false;
               break;
            case 171:
               if(GameState.alertMode == 1) {
                  EventPlayer.playSound(18);
               }
               option = 0;
               break;
            case 172:
               option = 1;
               break;
            default:
               break;
            }

            if(option != -1) {
               MenuUi.handleAction(id, option);
            }

            BitReader.handleAction(id);
            return;
         }
         break;
      case 8:
         if(GameState.actionState == 0) {
            RandomSource.handleCommand(id);
            // Game mode 100 keeps the command away from BattleController2, while RandomSource
            // still receives it.
            if(GameState.gameMode != 100) {
               BattleController2.handleKey(id);
            }
         }
         break;
      case 9:
      case 17:
      case 18:
      case 19:
      case 20:
         if(GameState.actionState == 0) {
            // Group 17 runs only this store action: each range check below needs group 18, 19, 20
            // or 9, so none of them matches group 17.
            if(group == 17) {
               ItemStore.runAction(id);
            }

            // For group 19, ids 1-55 and 65-69 go to handleAction and ids 58-64 go to
            // handleConfirmCommand; ids 56 and 57 reach neither.
            if(id >= 1 && id <= 55 || id >= 65 && id <= 69) {
               if(group == 19) {
                  Inventory.handleAction(id);
                  return;
               }
            }

            if(id >= 58 && id <= 64) {
               if(group == 19) {
                  Inventory.handleConfirmCommand(id);
                  return;
               }
            }

            if(id >= 0 && id <= 20) {
               if(group == 20) {
                  Inventory.handleShopAction(id);
                  return;
               }
            }

            // Together the two ranges cover ids 13-63 for group 18; ids 64-68 go to the dialog
            // handler below.
            if(id >= 13 && id <= 51 || id >= 52 && id <= 63) {
               if(group == 18) {
                  // Ids 60 and 62 hide the hint, and 62 is the only id in this range that plays no
                  // sound.
                  if(id == 60 || id == 62) {
                     GameState.hintVisible = false;
                  }

                  if(id != 62) {
                     EventPlayer.playSound(29);
                  }

                  ItemStore.handleMenuCommand(id);
                  return;
               }
            }

            if(id >= 64 && id <= 68) {
               if(group == 18) {
                  ItemStore.handleDialogCommand(id);
                  return;
               }
            }

            if(id >= 0 && id <= 25) {
               // Only group 9 gets past this check, for ids 0-25, and it plays sound 26 in game
               // mode 6 and sound 29 otherwise.
               if(group == 9 && group != 17) {
                  if(GameState.gameMode == 6) {
                     EventPlayer.playSound(26);
                  } else {
                     EventPlayer.playSound(29);
                  }

                  ItemStore.selectShelf(id);
                  return;
               }
            }
         }
         break;
      case 10:
         if(GameState.actionState == 0) {
            GameState.resultPending = false;
            // Result mode 2 tears down the result screen: it removes the group-10 entry ranges and
            // the placeholder entry, clears bit 4 on every remaining entry so they can show again,
            // and then grants the stored experience.
            if(GameState.resultMode == 2) {
               MenuUi.closeResult();
               GameState.resultMode = -1;
               GameState.removeRange(10, 0, 7);
               removeEntry(-1, -1);
               GameState.removeRange(10, 23, 25);
               GameState.removeRange(10, 26, 28);
               GameState.removeRange(10, 13, 14);
               GameState.removeRange(10, 8, 9);
               // Clearing bit 4 undoes the hiding that clearEntries applies; an entry shows again
               // only if its bit 1 is also set.
               setFlagsForAll(false);
               MissionManager.gainExperience(GameState.rewardExperience);
               // A job promoted to its top rank counts for the achievements of group 20.
               if(GameState.levelStats[GameState.selectedLevel] >= GameState.maxLevels) {
                  GameState.addAchievementProgress(20, 0);
               }
            } else {
               RandomSource.handleScreenAction(id);
               GameState.resultMode = -1;
            }
         }
         break;
      case 11:
         if(GameState.actionState == 0) {
            // Ids 0-48 go to battle events and ids 56-158 go to inventory menu commands; ids
            // 49-55, ids above 158 and negative ids are ignored. Ids 77, 97 and 156 go through
            // without sound 29.
            if(id >= 0 && id <= 48) {
               BattleController2.handleEvent(id);
            } else {
               if(id < 56 || id > 158) {
                  return;
               }

               switch(id) {
               case 77:
               case 97:
               case 156:
                  break;
               default:
                  EventPlayer.playSound(29);
               }

               Inventory.handleMenuCommand(id);
               return;
            }
         }
         break;
      case 12:
         // Group 12 checks the phase but not actionState; it forwards ids from 0 up to rowEnd,
         // 62-69 and 95-99.
         if(phase == 2 && (id >= 0 && id <= GameState.rowEnd || id >= 62 && id <= 69 || id >= 95 && id <= 99)) {
            BitReader.handleShopAction(id);
         }
         break;
      }

   }

   private static void resetSaveBuffer() {
      // A new 42-byte buffer is created and its name length is set to zero, and saveData then
      // fills every field from the current game state and stores the record.
      GameState.saveBuffer = new byte[42];
      writeString(null, 0);
      saveData();
   }

   /**
    * Runs one input frame in one of two modes. While a delay is pending, or input is locked
    * outside game mode 2, it only counts the delay down and dispatches the stored press in phase 2
    * when the delay ends. Otherwise it reads a key, updates the nested clip rectangles, moves
    * entries toward their targets and presses the entry that matches the current selection. It
    * returns the packed press, -1 when nothing is pressed, or 0 when a group has no layer data.
    */
   public static int updateFrame() {
      // The accumulated time feeds GameState.interpolate for entry motion below.
      GameState.animationTime += GameState.frameTime;
      // && binds tighter than ||, so the test reads hasPendingDelay() || (inputLocked && gameMode
      // != 2).
      if(hasPendingDelay() || GameState.inputLocked && GameState.gameMode != 2) {
         // After a press sets actionDelay to 2, later frames take it to 1, then 0, then -1, so the
         // phase-2 dispatch happens on the third frame. When input is locked and no delay is
         // pending, tickDelay returns true at once and the stored press is only cleared.
         if(tickDelay()) {
            // Unpacks the press as slot, group and id: index 3, group 7 and id 171 pack to
            // 50790571, which splits back into 3, 7 and 171.
            int slot = GameState.pressedEntry >>> 24;
            int group = GameState.pressedEntry >> 16 & 255;
            int id = GameState.pressedEntry & '\uffff';
            if(!GameState.inputLocked) {
               dispatchAction(slot, group, id, 2);
            }

            GameState.pressedEntry = -1;
         }
      } else {
         // Key navigation is off in game mode 3 substates 2 and 4, in game mode 6 and under menu
         // lock 1, unless navigationEnabled is set.
         boolean navigable = !(GameState.gameMode == 3 && (GameState.subState == 4 || GameState.subState == 2) || GameState.gameMode == 6);
         if(GameState.menuLock == 1) {
            navigable = false;
         }

         if(navigable || GameState.navigationEnabled) {
            int key = GameState.getKey();
            // actionState defaults to -1 on every frame that reads a key; only keys 5 and 11 set
            // it to 0, and the press logic below and the group checks in dispatchAction depend on
            // that.
            GameState.actionState = -1;
            switch(key) {
            case 1:
            case 8:
               if(GameState.activeDialog != null || GameState.menuOpen && GameState.gameMode == 0) {
                  // The selection stays between 0 and the last index of selectableIds; keys 1 and
                  // 8 pass false as the fourth argument and keys 2 and 14 pass true.
                  GameState.selectionIndex = MenuUi.stepIndex(GameState.selectionIndex, 0, GameState.selectableIds.length - 1, false, false);
               }
               break;
            case 2:
            case 14:
               if(GameState.activeDialog != null || GameState.menuOpen && GameState.gameMode == 0) {
                  GameState.selectionIndex = MenuUi.stepIndex(GameState.selectionIndex, 0, GameState.selectableIds.length - 1, true, false);
               }
               break;
            default:
               break;
            case 5:
            case 11:
               // Plays the confirm sound only while a prompt or dialog is active and the last
               // action id isn't 98.
               if((GameState.promptActive || GameState.dialogActive) && GameState.lastActionId != 98) {
                  EventPlayer.playSound(29);
               }

               GameState.actionState = 0;
               GameState.navigationEnabled = false;
               GameState.inputCooldown = 500;
            }
         }

         // Slot 0 of clipRects serves as the outermost parent, so the first clipping entry fills
         // slot 1; the counter also stops filling once the array is full.
         int clipIndex = 1;

         for(int index = 0; index < GameState.entryCount; ++index) {
            int group = GameState.entries[index][0];
            int id = GameState.entries[index][1];
            if(group != -1 || id != -1) {
               // A group without layer data ends the frame at once with a return of 0, which skips
               // the press search and the reset of pressedEntry.
               if(GameEngine.layers[group] == null) {
                  return 0;
               }

               short[] definition = GameEngine.layers[group][id];
               short type = definition[0];
               // Of the animated buttons and tiles, only (8, 48), (8, 66), (8, 108) and (10, 25)
               // advance here; case 8 falls through into default, where the break ends the switch.
               if((type == 1 || type == 2) && -1 != GameEngine.layers[group][id][6] && GameState.canAnimate(group, id)) {
                  switch(group) {
                  case 8:
                     switch(id) {
                     case 48:
                        BattleController2.advanceAnimation(group, id);
                        break;
                     case 66:
                        BattleController2.advanceAnimation(group, id);
                        break;
                     case 108:
                        BattleController2.advanceAnimation(group, id);
                     }
                  default:
                     break;
                  case 10:
                     switch(id) {
                     case 25:
                        BattleController2.advanceAnimation(group, id);
                     }
                  }
               }

               // Each visible type-8 entry fills the next clip slot with its cell bounds; clip
               // type 0 is then clamped to the slot before it, and any other clip type keeps its
               // bounds as they are.
               if(type == 8 && clipIndex < GameState.clipRects.length) {
                  boolean visible = true;
                  if(GameState.entryFlags != null && index < GameState.entryFlags.length) {
                     visible = (GameState.entryFlags[index] & 1) != 0 && (GameState.entryFlags[index] & 4) == 0;
                  }

                  if(visible) {
                     short clipType = definition[7];
                     GameLoop.getCellBounds(GameState.clipRects[clipIndex], group, id);
                     int[] parentRect;
                     // 嵌套裁剪区域：限制在上一层区域之内
                     if(clipType == 0 && (parentRect = GameState.clipRects[clipIndex - 1]) != null) {
                        int[] rect;
                        // For example, parent (10, 10, 100, 50) and child (0, 20, 200, 10) give x
                        // = 10 and width 110 - 10 = 100, and y and height stay as they are, so the
                        // result is (10, 20, 100, 10).
                        if((rect = GameState.clipRects[clipIndex])[0] < parentRect[0]) {
                           rect[0] = parentRect[0];
                        }

                        if(rect[0] + rect[2] > parentRect[0] + parentRect[2]) {
                           rect[2] = parentRect[0] + parentRect[2] - rect[0];
                        }

                        if(rect[1] < parentRect[1]) {
                           rect[1] = parentRect[1];
                        }

                        if(rect[1] + rect[3] > parentRect[1] + parentRect[3]) {
                           rect[3] = parentRect[1] + parentRect[3] - rect[1];
                        }

                        // A child that lies wholly outside the parent gets a negative size, such
                        // as x 150 against a right edge at 110, which gives width -40; the size is
                        // clamped to 0 so the clip is empty.
                        if(rect[2] < 0) {
                           rect[2] = 0;
                        }

                        if(rect[3] < 0) {
                           rect[3] = 0;
                        }
                     }

                     // The counter moves only for visible clipping entries, so hidden ones leave
                     // no slot behind.
                     ++clipIndex;
                  }
               }
            }
         }

         // The press is cleared before the search, so -1 is returned when no entry is pressed this
         // frame.
         GameState.pressedEntry = -1;

         // The search goes from the last slot back to the first, so the entry added last is
         // checked first, and the first press ends the loop.
         for(int index = GameState.entryCount - 1; index >= 0; --index) {
            boolean visible = true;
            boolean enabled = true;
            if(GameState.entryFlags != null && index < GameState.entryFlags.length) {
               visible = (GameState.entryFlags[index] & 1) != 0 && (GameState.entryFlags[index] & 4) == 0;
               enabled = (GameState.entryFlags[index] & 2) != 0;
            }

            boolean moving = false;
            if(visible) {
               // Each motion record holds startX, startY, targetX, targetY and duration in its
               // first five ints; the sixth int isn't read here.
               if(GameState.entryPositions != null && GameState.entryMotions != null && index >= 0 && (index << 1) + 1 < GameState.entryPositions.length && (index + 1) * 6 <= GameState.entryMotions.length) {
                  int startX = GameState.entryMotions[index * 6];
                  int startY = GameState.entryMotions[index * 6 + 1];
                  int targetX = GameState.entryMotions[index * 6 + 2];
                  int targetY = GameState.entryMotions[index * 6 + 3];
                  int currentX = GameState.entryPositions[index << 1];
                  int currentY = GameState.entryPositions[(index << 1) + 1];
                  // An entry moves only if its start and target differ and it hasn't reached the
                  // target yet; a moving entry can't be pressed in this frame.
                  if((startX != targetX || startY != targetY) && (currentX != targetX || currentY != targetY)) {
                     moving = true;
                     int duration;
                     // A duration of 0 becomes 266 and any duration below 53 is raised to 53, so
                     // 20 becomes 53 and 100 stays 100.
                     if((duration = GameState.entryMotions[index * 6 + 4]) == 0) {
                        duration = 266;
                     } else if(duration < 53) {
                        duration = 53;
                     }

                     int[] position = GameState.interpolate(startX, startY, targetX, targetY, duration, GameState.animationTime);
                     GameState.entryPositions[index << 1] = position[0];
                     GameState.entryPositions[(index << 1) + 1] = position[1];
                  }
               }
            }

            // The entry is matched to the selection by id alone (column 1 against
            // selectableIds[selectionIndex]); the group isn't compared.
            if(GameState.entryCount <= 0 || GameState.entries[index][1] == GameState.selectableIds[GameState.selectionIndex]) {
               int group = GameState.entries[index][0];
               int id = GameState.entries[index][1];
               if(group != -1 || id != -1) {
                  short type = GameEngine.layers[group][id][0];
                  if(GameState.entries[index][2] != 0 && visible && !moving) {
                     // An enabled button is pressed in phase 1 on every frame it stays selected
                     // and idle; on a confirm frame the delay is also set, so phase 2 follows
                     // through the delay branch.
                     if(type == 1) {
                        if(enabled) {
                           // 高 8 位为条目序号，其次 8 位为分组，低 16 位为编号
                           GameState.pressedEntry = (index << 24) + (group << 16) + (id & '\uffff');
                           dispatchAction(index, group, id, 1);
                           if(GameState.actionState != -1) {
                              GameState.actionDelay = 2;
                           }
                           break;
                        }
                     } else if(GameState.actionState == 0) {
                        GameState.selectionIndex = 0;
                        if(type == 2) {
                           GameState.pressedEntry = (index << 24) + (group << 16) + (id & '\uffff');
                           dispatchAction(index, group, id, 2);
                           break;
                        }

                        if(type == 3) {
                           GameState.pressedEntry = (index << 24) + (group << 16) + (id & '\uffff');
                           String label = null;
                           if(GameState.entryLabels != null && index < GameState.entryLabels.length) {
                              label = GameState.entryLabels[index];
                           }

                           // Text that fits marks the cell and dispatches phase 2; otherwise only
                           // a hit is counted, and neither case presses anything else.
                           if(GameLoop.fitsText(group, id, label)) {
                              GameLoop.markCell(group, id);
                              dispatchAction(index, group, id, 2);
                              break;
                           }

                           GameLoop.countHit(group, id);
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

      return GameState.pressedEntry;
   }

   /**
    * Draws the visible entries in slot order, so later slots paint over earlier ones. Type-8
    * entries change the clip for every entry after them, and the clip saved on entry is restored
    * at the end.
    */
   public static void renderTiles() {
      int[] savedClip = new int[]{GameState.getClipX(GameState.graphics), GameState.getClipY(GameState.graphics), GameState.getClipWidth(GameState.graphics), GameState.getClipHeight(GameState.graphics)};

      for(int index = 0; index < GameState.entryCount; ++index) {
         boolean visible = true;
         boolean enabled = true;
         if(GameState.entryFlags != null && index < GameState.entryFlags.length) {
            visible = (GameState.entryFlags[index] & 1) != 0 && (GameState.entryFlags[index] & 4) == 0;
            enabled = (GameState.entryFlags[index] & 2) != 0;
         }

         if(visible) {
            int group = GameState.entries[index][0];
            int id = GameState.entries[index][1];
            int offset = GameState.entries[index][3];
            if(group != -1 || id != -1) {
               if(GameEngine.layers[group] == null) {
                  // break rather than return, so the clip is still restored after the loop.
                  break;
               }

               int x = 0;
               int y = 0;
               if(GameState.entryPositions != null && (index << 1) + 1 < GameState.entryPositions.length) {
                  x = GameState.entryPositions[index << 1];
                  y = GameState.entryPositions[(index << 1) + 1];
               }

               short[] definition = GameEngine.layers[group][id];
               short type = definition[0];
               if(type == 3) {
                  String label = null;
                  if(GameState.entryLabels != null && index < GameState.entryLabels.length) {
                     label = GameState.entryLabels[index];
                  }

                  if(enabled) {
                     GameState.drawText(GameState.graphics, label, group, id, false, x, y);
                  }
               } else if(type == 2) {
                  // -1 means the tile has no alternate frame, so a disabled tile without one is
                  // not drawn.
                  int disabledCell = MapHelper.getOriginalCell(group, id, 9);
                  if(enabled || disabledCell != -1) {
                     // The column-3 offset shifts cell 7 only while the tile is drawn; it is reset
                     // to its original value afterwards, so the offsets don't add up across
                     // frames.
                     if(offset != 0) {
                        MapHelper.setCell(group, id, 7, offset + MapHelper.getOriginalCell(group, id, 7));
                     }

                     MapHelper.drawTile(GameState.graphics, group, id, !enabled, false, x, y);
                     if(offset != 0) {
                        MapHelper.setCell(group, id, 7, MapHelper.getOriginalCell(group, id, 7));
                     }
                  }
               } else if(type == 1) {
                  int disabledCell = MapHelper.getOriginalCell(group, id, 11);
                  if(enabled || disabledCell != -1) {
                     if(offset != 0) {
                        MapHelper.setCell(group, id, 7, offset + MapHelper.getOriginalCell(group, id, 7));
                        MapHelper.setCell(group, id, 11, offset + MapHelper.getOriginalCell(group, id, 11));
                     }

                     int active = GameState.entries[index][2];
                     // A button looks pressed only on a frame without a confirm key, while it is
                     // active and the stored press matches its group and id.
                     boolean pressed = GameState.actionState == -1 && active != 0 && (GameState.pressedEntry >> 16 & 255) == group && (GameState.pressedEntry & '\uffff') == id;
                     GameLoop.drawCellSprite(GameState.graphics, group, id, pressed, !enabled, false, x, y);
                     if(offset != 0) {
                        MapHelper.setCell(group, id, 7, MapHelper.getOriginalCell(group, id, 7));
                        MapHelper.setCell(group, id, 11, MapHelper.getOriginalCell(group, id, 11));
                     }
                  }
               } else if(type == 8 && enabled && visible) {
                  GameLoop.getCellBounds(GameState.tileRect, group, id);
                  // Clip type 1 replaces the clip with the cell bounds; any other type narrows the
                  // clip saved at the start to the cell, not the clip left by an earlier type-8
                  // entry.
                  if(definition[7] == 1) {
                     GameState.setClip(GameState.graphics, GameState.tileRect[0], GameState.tileRect[1], GameState.tileRect[2], GameState.tileRect[3]);
                  } else {
                     GameState.setClip(GameState.graphics, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                     GameState.clipRect(GameState.graphics, GameState.tileRect[0], GameState.tileRect[1], GameState.tileRect[2], GameState.tileRect[3]);
                  }
               }
            }
         }
      }

      GameState.setClip(GameState.graphics, savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
   }

   static void loadSaveData() {
      // A missing record, or one shorter than 42 bytes, is replaced with a new save built from the
      // current state.
      if((GameState.saveBuffer = GameState.loadRecord("Fashion_Icon")) != null && GameState.saveBuffer.length >= 42) {
         // The int at offset 4 must equal the current saveVersion; a mismatch discards the whole
         // record.
         if(readInt(GameState.saveBuffer, 4) != GameState.saveVersion) {
            resetSaveBuffer();
         } else {
            int nameLength;
            // & 255 reads the length byte as 0-255, and a length of 0 means no name; the name
            // bytes start at offset 13 and are decoded with the platform default charset.
            if((nameLength = GameState.saveBuffer[12] & 255) <= 0) {
               GameState.savedName = null;
            } else {
               byte[] nameBytes = new byte[nameLength];

               for(int i = 0; i < nameLength; ++i) {
                  nameBytes[i] = GameState.saveBuffer[i + 13];
               }

               GameState.savedName = new String(nameBytes);
            }

            byte theme = GameState.getByte(GameState.saveBuffer, 11);

            // Any exception from applying the theme is swallowed so the rest of the record still
            // loads.
            try {
               SpriteView.setTheme(theme);
            } catch (Exception ex) {
            }

            GameState.savedCounter = readInt(GameState.saveBuffer, 37);
            // Byte 41 equal to 1 selects "Cash" and any other value selects "Coin"; the music and
            // sound bytes (9 and 10) are written by saveData but not read back here.
            if(GameState.getByte(GameState.saveBuffer, 41) == 1) {
               GameState.currencyName = "Cash";
            } else {
               GameState.currencyName = "Coin";
            }
         }
      } else {
         resetSaveBuffer();
      }
   }

   // 存档布局：0-3 版本各位数字，4 版本号，9-11 设置，12 名称长度，13 起名称，37 计数，41 货币类型
   static void saveData() {
      // Any buffer that isn't exactly 42 bytes is replaced, because every offset below assumes
      // that size.
      if(GameState.saveBuffer == null || GameState.saveBuffer.length != 42) {
         GameState.saveBuffer = new byte[42];
      }

      // Keeps only the low four decimal digits: saveVersion 12345 gives 2, 3, 4 and 5, while the
      // full value goes to offsets 4-7.
      byte thousands = (byte)(GameState.saveVersion / 1000 % 10);
      byte hundreds = (byte)(GameState.saveVersion / 100 % 10);
      byte tens = (byte)(GameState.saveVersion / 10 % 10);
      byte ones = (byte)(GameState.saveVersion % 10);
      GameState.putByte(GameState.saveBuffer, 0, thousands);
      GameState.putByte(GameState.saveBuffer, 1, hundreds);
      GameState.putByte(GameState.saveBuffer, 2, tens);
      GameState.putByte(GameState.saveBuffer, 3, ones);
      writeInt(GameState.saveBuffer, 4, GameState.saveVersion);
      GameState.putByte(GameState.saveBuffer, 9, GameState.musicEnabled?(byte)1:(byte)0);
      GameState.putByte(GameState.saveBuffer, 10, GameState.soundEnabled?(byte)1:(byte)0);
      GameState.putByte(GameState.saveBuffer, 11, (byte)SpriteView.theme);
      writeString(GameState.savedName, 0);
      // Byte 36 is zeroed, and byte 8 is never written.
      GameState.putByte(GameState.saveBuffer, 36, (byte)0);
      writeInt(GameState.saveBuffer, 37, GameState.savedCounter);
      // With no currency name, byte 41 keeps whatever value it already had.
      if(GameState.currencyName != null) {
         int isCash = GameState.currencyName.equals("Cash")?1:0;
         GameState.putByte(GameState.saveBuffer, 41, (byte)isCash);
      }

      GameState.saveRecord("Fashion_Icon", GameState.saveBuffer);
   }

   /**
    * Big-endian, most significant byte first: 300 is stored as 0, 0, 1, 44.
    */
   static void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)(value >> 24);
      buffer[offset + 1] = (byte)(value >> 16);
      buffer[offset + 2] = (byte)(value >> 8);
      buffer[offset + 3] = (byte)value;
   }

   /**
    * Masking each byte with 255 undoes sign extension, so bytes 0, 0, 1, 44 read back as 300 and
    * 0xFF reads as 255, not -1.
    */
   static int readInt(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   /**
    * Big-endian pair: -2 is stored as 0xFF, 0xFE.
    */
   static void writeShort(byte[] buffer, int offset, short value) {
      buffer[offset] = (byte)(value >> 8);
      buffer[offset + 1] = (byte)value;
   }

   static short readShort(byte[] buffer, int offset) {
      // The cast back to short restores the sign, so 0xFF, 0xFE gives 0xFFFE, which is -2.
      return (short)((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
   }

   /**
    * Writes the name into saveBuffer at 12 (length) and 13 onward (bytes) without storing the
    * record; saveBuffer must already exist, and the second argument isn't read.
    */
   static void writeString(String text, int unused) {
      int length = 0;
      byte[] bytes = null;
      // A null or all-blank name counts as no name with length 0; a non-blank name keeps its
      // surrounding spaces.
      if(text != null && text.trim().length() >= 1) {
         bytes = text.getBytes();
         length = bytes.length;
      }

      // The length is cast to a byte, so 200 is stored as -56 and loadSaveData reads it back as
      // 200 through & 255; bytes left over from a longer earlier name stay in the buffer but
      // aren't read.
      GameState.saveBuffer[12] = (byte)length;
      if(bytes != null) {
         for(int i = 0; i < length; ++i) {
            GameState.saveBuffer[i + 13] = bytes[i];
         }
      }

   }

   public static boolean gateByIdle(boolean value) {
      // Gives false whenever the game is idle; otherwise it passes value through unchanged.
      return isIdle()?false:value;
   }

   public static boolean isIdle() {
      // Idle means the idle timer has run down to 0 or below while idle tracking is enabled.
      return GameState.idleTimer <= 0 && GameState.idleEnabled;
   }

   public static void setFlagsForAll(boolean set) {
      // Sets or clears bit 4 on every live entry, bounded by both the flag array length and
      // entryCount.
      for(int index = 0; index < GameState.entryFlags.length && index < GameState.entryCount; ++index) {
         setFlagBit(index, (byte)4, set);
      }

   }

   public static void setFlagBit(int index, byte mask, boolean set) {
      // Indexes out of range, including -1 from findEntryIndex, are ignored; for example, flags
      // 0b011 with mask 4 set become 0b111, and 0b111 with mask 2 cleared becomes 0b101.
      if(GameState.entryFlags != null && index >= 0 && index < GameState.entryFlags.length) {
         if(set) {
            GameState.entryFlags[index] = (byte)(GameState.entryFlags[index] | mask);
         } else {
            GameState.entryFlags[index] = (byte)(GameState.entryFlags[index] & ~mask);
         }

      }
   }

   public static void refreshEntry(int group, int id) {
      // Only a text cell (type 3) in state 4 has cell 17 reset to its original value; other cells
      // are left as they are.
      int type = MapHelper.getOriginalCell(group, id, 0);
      int state = MapHelper.getOriginalCell(group, id, 10);
      if(type == 3 && state == 4) {
         MapHelper.setCell(group, id, 17, MapHelper.getOriginalCell(group, id, 17));
      }

   }

   public static boolean hasPendingDelay() {
      // -1 means no delayed action; a value of 0 or more frames is still pending.
      return GameState.actionDelay >= 0;
   }

   public static boolean tickDelay() {
      // Counts down one frame at a time and returns true once the delay is below 0, which is
      // immediately if it was already -1.
      if(GameState.actionDelay >= 0) {
         --GameState.actionDelay;
      }

      return GameState.actionDelay < 0;
   }

   /**
    * Maps a group and id to a code: 29 unless a case below picks 26, 27, 28, 18 or -1.
    */
   public static int lookupActionCode(int group, int id) {
      int code = 29;
      switch(group) {
      case 6:
         switch(id) {
         case 3:
         case 32:
         case 33:
            return 29;
         case 7:
         case 13:
         case 18:
         case 23:
            return 29;
         default:
            return code;
         }
      case 7:
         switch(id) {
         case 1:
         case 99:
         case 107:
         case 148:
         case 149:
            return 27;
         case 15:
            // Id 15 returns 29 on either path: the break falls through to return 29 after the
            // inner switch, and code is still 29 otherwise.
            if(GameState.stageCount > 3) {
               break;
            }
            return code;
         case 23:
            return 29;
         case 47:
         case 50:
            break;
         case 55:
            if(!GameState.upgradeUnlocked) {
               return 29;
            }
            return 27;
         case 98:
            return 28;
         case 171:
            // Gives 18 only in game mode 6 at tutorial step 2.
            if(GameState.gameMode == 6 && GameState.tutorialStep == 2) {
               code = 18;
            }
            return code;
         default:
            return code;
         }
         return 29;
      case 8:
         switch(id) {
         case 46:
            return 29;
         case 67:
            return 27;
         case 100:
            // Gives 28 once a special mission has met its goal, or once mission 26 has reached the
            // bonus goal; otherwise it gives -1.
            if(BattleController2.isSpecialMission(GameState.currentMission) && GameState.missionProgress[GameState.currentMission] >= GameState.missionGoal[GameState.currentMission] || GameState.currentMission == 26 && GameState.missionProgress[26] >= GameState.bonusGoal) {
               return 28;
            }
            return -1;
         case 109:
            return 29;
         default:
            return code;
         }
      case 9:
         switch(id) {
         case 0:
         case 5:
         case 7:
         case 14:
         case 15:
         case 25:
         case 65:
         case 66:
            // These ids give -1 while items are locked and 29 otherwise.
            if(GameState.itemsLocked) {
               code = -1;
            }
            return code;
         case 2:
         case 3:
            return -1;
         case 6:
            return 26;
         default:
            return code;
         }
      case 11:
         switch(id) {
         case 77:
         case 156:
            return 27;
         case 97:
            return -1;
         default:
            return code;
         }
      case 12:
         switch(id) {
         case 3:
         case 68:
            return 27;
         case 65:
            return -1;
         default:
            return code;
         }
      case 13:
         switch(id) {
         case 1:
         case 50:
         case 110:
            return 27;
         case 170:
            // Gives 27 only at stage index 5.
            if(GameState.stageIndex == 5) {
               code = 27;
            }
            return code;
         default:
            return code;
         }
      default:
         return code;
      }
   }


   /**
    * Whether a key picked a cell of the mission list this frame; the pick is kept in cursorCell
    * (group << 16 | element). On the popup a confirm or back picks its OK (20); on the list back
    * picks the back tab (2), and up/down scroll it by a row.
    */
   public static boolean isSelectionMade() {
      // Reads the key once per call; scroll keys move the list and return false, because element
      // stays -1.
      int key = GameState.getKey();
      int element = -1;
      if (GameState.screenState == 0) {
         if (key == 5 || key == 11 || key == 18 || key == 19) {
            element = 20;
         }
      } else if (key == 18) {
         element = 2;
      } else if (key == 1 || key == 8) {
         MissionManager.scrollView(GameState.scrollRange);
      } else if (key == 2 || key == 14) {
         MissionManager.scrollView(-GameState.scrollRange);
      }
      if (element < 0) {
         return false;
      }
      // For example, viewRow 3 and element 20 give 3 << 16 | 20 = 196628.
      GameState.cursorCell = GameState.viewRow << 16 | element;
      return true;
   }

   /**
    * Entry id of group is enabled (bit 2): drawn normally, and a button can be pressed; disabled,
    * it takes its alternate frames, or hides when it has none.
    */
   public static void setEntryEnabled(int group, int id, boolean enabled) {
      // A missing entry gives index -1, which setFlagBit ignores, so the call does nothing.
      setFlagBit(findEntryIndex(group, id), (byte) 2, enabled);
   }

   /**
    * Tutorial step 12 (EventPlayer.runStateLoop): the picked unit's info panel is up. Its entries
    * already run in the map frame (GameEngine.updateMap calls updateFrame), so the step adds
    * nothing of its own; a second updateFrame would press a button twice.
    */
   public static void step() {
   }

   /** The profile's name becomes the given name (null: none), as TileGameEngine.writeString stores it. */
   public static void writeRecord(String name, int unused) {
      // savedName is set first so that the next saveData writes the same name; writeString only
      // fills the buffer.
      GameState.savedName = name;
      writeString(name, unused);
   }

}
