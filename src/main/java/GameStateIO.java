public final class GameStateIO
{
  /**
   * Piecewise linear map across two segments split at layout[14], then clamped first to
   * layout[11]..layout[15] and then to the visible area minus one sprite width. Values outside
   * both segments start at layout[15] and so end at the right edge.
   */
  public static int mapToScreenX(int paramInt)
  {
    int i = GameState.layout[15];
    if ((paramInt >= GameState.layout[8]) && (paramInt <= GameState.layout[14])) {
      i = GameState.layout[9] + (paramInt - GameState.layout[8]) * GameState.layout[5] / GameState.layout[4];
    } else if ((paramInt >= GameState.layout[14]) && (paramInt <= GameState.layout[12])) {
      i = GameState.layout[13] + (paramInt - GameState.layout[12]) * GameState.layout[7] / GameState.layout[6];
    }
    if (i < GameState.layout[11]) {
      i = GameState.layout[11];
    }
    if (i > GameState.layout[15]) {
      i = GameState.layout[15];
    }
    if (i < GameEngine.boundTop) {
      i = GameEngine.boundTop;
    } else if (i > GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight) {
      i = GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight;
    }
    return i;
  }

  // paramInt1 is the array dimension (1 or 2), paramInt2 the offset in the save buffer
  public static void readInt(Object paramObject, int paramInt1, int paramInt2)
  {
    int i;
    if (paramInt1 == 1)
    {
      int[] arrayOfInt = (int[])paramObject;
      for (i = 0; i < arrayOfInt.length; i++) {
        arrayOfInt[i] = TileGameEngine.readInt(GameState.saveBuffer, paramInt2 + (i << 2));
      }
    }
    else if (paramInt1 == 2)
    {
      int[][] arrayOfInt1 = (int[][])paramObject;
      for (i = 0; i < arrayOfInt1.length; i++) {
        for (int j = 0; j < arrayOfInt1[0].length; j++) {
          arrayOfInt1[i][j] = TileGameEngine.readInt(GameState.saveBuffer, paramInt2 + ((i * arrayOfInt1[0].length + j << 2)));
        }
      }
    }
  }

  /**
   * Both int arguments are ignored: this always reads from offset 383, the grid region that
   * saveGameState writes.
   */
  public static void readShort(Object paramObject, int paramInt1, int paramInt2)
  {
    int i;
    short[][] arrayOfShort = (short[][])paramObject;
    for (i = 0; i < arrayOfShort.length; i++) {
      for (int j = 0; j < arrayOfShort[0].length; j++) {
        arrayOfShort[i][j] = TileGameEngine.readShort(GameState.saveBuffer, 383 + (i * arrayOfShort[0].length + j << 1));
      }
    }
  }

  public static void writeInt(Object paramObject, int paramInt1, int paramInt2)
  {
    int i;
    if (paramInt1 == 1)
    {
      int[] arrayOfInt = (int[])paramObject;
      for (i = 0; i < arrayOfInt.length; i++) {
        TileGameEngine.writeInt(GameState.saveBuffer, paramInt2 + (i << 2), arrayOfInt[i]);
      }
    }
    else if (paramInt1 == 2)
    {
      int[][] arrayOfInt1 = (int[][])paramObject;
      for (i = 0; i < arrayOfInt1.length; i++) {
        for (int j = 0; j < arrayOfInt1[0].length; j++) {
          TileGameEngine.writeInt(GameState.saveBuffer, paramInt2 + ((i * arrayOfInt1[0].length + j << 2)), arrayOfInt1[i][j]);
        }
      }
    }
  }

  /**
   * One byte per boolean, 1 for true and 0 for false; readBoolean treats any byte other than 1 as
   * false.
   */
  private static void writeBoolean(Object paramObject, int paramInt1, int paramInt2)
  {
    int i;
    if (paramInt1 == 1)
    {
      boolean[] arrayOfBoolean = (boolean[])paramObject;
      for (i = 0; i < arrayOfBoolean.length; i++) {
        GameState.putByte(GameState.saveBuffer, paramInt2 + i, (byte)(arrayOfBoolean[i] ? 1 : 0));
      }
    }
    else if (paramInt1 == 2)
    {
      boolean[][] arrayOfBoolean1 = (boolean[][])paramObject;
      for (i = 0; i < arrayOfBoolean1.length; i++) {
        for (int j = 0; j < arrayOfBoolean1[0].length; j++) {
          GameState.putByte(GameState.saveBuffer, paramInt2 + i * arrayOfBoolean1[0].length + j, (byte)(arrayOfBoolean1[i][j] ? 1 : 0));
        }
      }
    }
  }

  /**
   * 8 bytes per element from paramInt2; the dimension argument is not used, so only 1D arrays are
   * accepted.
   */
  private static void writeLong(Object paramObject, int paramInt1, int paramInt2)
  {
    long[] arrayOfLong = (long[])paramObject;
    for (int i = 0; i < arrayOfLong.length; i++) {
      GameState.writeLong(GameState.saveBuffer, paramInt2 + (i << 3), arrayOfLong[i]);
    }
  }

  public static void readLong(Object paramObject, int paramInt1, int paramInt2)
  {
    long[] arrayOfLong = (long[])paramObject;
    for (int i = 0; i < arrayOfLong.length; i++) {
      arrayOfLong[i] = GameState.readLong(GameState.saveBuffer, paramInt2 + (i << 3));
    }
  }

  public static void clearCells(int paramInt1, int paramInt2, int paramInt3)
  {
    for (; paramInt2 <= paramInt3; paramInt2++) {
      GameState.setCell(paramInt1, paramInt2, 0, 0);
    }
  }

  public static void saveGameState(boolean paramBoolean)
  {
    // Outside phase 0 a save happens only when forced by the argument.
    if ((GameState.state != 0) && (!paramBoolean)) {
      return;
    }
    TileGameEngine.saveData();
    // The save image is a fixed 3118 bytes; every offset below assumes that size, so any other
    // buffer is replaced rather than reused.
    if ((GameState.saveBuffer == null) || (GameState.saveBuffer.length != 3118)) {
      GameState.saveBuffer = new byte[3118];
    }
    // saveId is stored as four decimal digits in bytes 0..3, e.g. 4721 becomes 4,7,2,1; only the
    // lowest four digits survive.
    byte b1 = (byte)(GameState.saveId / 1000 % 10);
    byte b2 = (byte)(GameState.saveId / 100 % 10);
    byte b3 = (byte)(GameState.saveId / 10 % 10);
    byte b4 = (byte)(GameState.saveId % 10);
    GameState.putByte(GameState.saveBuffer, 0, b1);
    GameState.putByte(GameState.saveBuffer, 1, b2);
    GameState.putByte(GameState.saveBuffer, 2, b3);
    GameState.putByte(GameState.saveBuffer, 3, b4);
    TileGameEngine.writeShort(GameState.saveBuffer, 6, (short)GameState.state);
    GameState.putByte(GameState.saveBuffer, 2349, ((byte)(GameState.soundOn ? 1 : 0)));
    // The player's scalars: coins at 10, cash at 4 (and again at 22), level at 8, experience at
    // 12, the second gauge at 14, the hero's tint at 16, energy at 18, the first flirt's lesson
    // (selectedMission) at 20.
    TileGameEngine.writeShort(GameState.saveBuffer, 10, (short)GameState.coins);
    TileGameEngine.writeShort(GameState.saveBuffer, 4, (short)GameState.money);
    TileGameEngine.writeShort(GameState.saveBuffer, 8, (short)GameState.level);
    TileGameEngine.writeShort(GameState.saveBuffer, 12, (short)GameState.expPoints);
    TileGameEngine.writeShort(GameState.saveBuffer, 14, (short)GameState.health);
    TileGameEngine.writeShort(GameState.saveBuffer, 16, (short)GameState.sy);
    TileGameEngine.writeShort(GameState.saveBuffer, 18, (short)GameState.energy);
    TileGameEngine.writeShort(GameState.saveBuffer, 20, (short)GameState.selectedMission);
    // Offset 22 holds the cash a second time, so offsets 4 and 22 must stay equal in any save this
    // method writes.
    TileGameEngine.writeShort(GameState.saveBuffer, 22, (short)GameState.money);
    GameState.prepareLayers();
    // The hero's outfit (GameState.sx): the seven trait slots that an outfit fills
    // (BitReader.copyTraits).
    TileGameEngine.writeShort(GameState.saveBuffer, 367, (short)GameState.sx[0]);
    TileGameEngine.writeShort(GameState.saveBuffer, 369, (short)GameState.sx[3]);
    TileGameEngine.writeShort(GameState.saveBuffer, 371, (short)GameState.sx[4]);
    TileGameEngine.writeShort(GameState.saveBuffer, 373, (short)GameState.sx[5]);
    TileGameEngine.writeShort(GameState.saveBuffer, 375, (short)GameState.sx[8]);
    TileGameEngine.writeShort(GameState.saveBuffer, 377, (short)GameState.sx[9]);
    TileGameEngine.writeShort(GameState.saveBuffer, 379, (short)GameState.sx[10]);
    short[][] arrayOfShort = (short[][])GameState.cellGrid;
    for (int i = 0; i < arrayOfShort.length; i++) {
      for (int j = 0; j < arrayOfShort[0].length; j++) {
        // Row-major shorts from offset 383: cell [i][j] lands at 383 + (i*cols + j)*2, e.g. [1][2]
        // with 10 columns is at 407. Row length is taken from row 0, so all rows must be that
        // long.
        TileGameEngine.writeShort(GameState.saveBuffer, 383 + (i * arrayOfShort[0].length + j << 1), arrayOfShort[i][j]);
      }
    }
    writeInt(GameState.counters, 1, 967);
    writeBoolean(GameState.switches, 1, 983);
    // Four flag bytes sit at 1027..1030, right after the item stock at 1013..1024 and before
    // hardMode at 1031; visited starts at 1132 after the 100 history bytes from 1032.
    for (int k = 0; k < 4; k++) {
      GameState.putByte(GameState.saveBuffer, k + 1027, (byte)(GameState.flags4[k] ? 1 : 0));
    }
    TileGameEngine.writeShort(GameState.saveBuffer, 1013, (short)GameState.purchaseCounts[0]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1015, (short)GameState.purchaseCounts[1]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1017, (short)GameState.purchaseCounts[2]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1019, (short)GameState.purchaseCounts[3]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1021, (short)GameState.purchaseCounts[4]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1023, (short)GameState.purchaseCounts[5]);
    GameState.putByte(GameState.saveBuffer, 1031, ((byte)(GameState.hardMode ? 1 : 0)));
    for (int k = 0; k < GameState.isComplete.length; k++)
    {
      int m = GameState.isComplete[k] ? 1 : 0;
      GameState.putByte(GameState.saveBuffer, k + 1132, (byte)m);
    }
    for (int k = 0; k < GameState.progress.length; k++) {
      TileGameEngine.writeShort(GameState.saveBuffer, 1180 + (k << 1), (short)GameState.progress[k][0]);
    }
    for (int k = 0; k < 100; k++) {
      GameState.putByte(GameState.saveBuffer, k + 1032, GameState.tierValues[k]);
    }
    // Byte 1276 records whether the companion block 1277..1384 was written (there is a companion);
    // when it is false that region keeps whatever the buffer already held.
    GameState.saveBuffer[1276] = ((byte)(GameState.hasUnit ? 1 : 0));
    if (GameState.hasUnit)
    {
      TileGameEngine.writeInt(GameState.saveBuffer, 1277, GameState.gauge);
      TileGameEngine.writeInt(GameState.saveBuffer, 1281, GameState.selectedId);
      TileGameEngine.writeInt(GameState.saveBuffer, 1285, GameState.unitKind);
      TileGameEngine.writeInt(GameState.saveBuffer, 1289, GameState.unitLevel);
      writeInt(GameState.unitParams, 1, 1293);
      GameState.writeLong(GameState.saveBuffer, 1337, GameState.baseTime);
      GameState.writeLong(GameState.saveBuffer, 1345, GameState.sessionBase);
      GameState.writeLong(GameState.saveBuffer, 1353, GameState.lastCheck);
      writeLong(GameState.cooldownStarts, 1, 1361);
    }
    // A null listA, listB or grid2 leaves its region untouched rather than zeroed.
    if (GameState.levelStats != null) {
      writeInt(GameState.levelStats, 1, 1385);
    }
    if (GameState.levelProgress != null) {
      writeInt(GameState.levelProgress, 1, 1485);
    }
    if (GameState.slotData != null) {
      writeInt(GameState.slotData, 2, 1589);
    }
    writeInt(GameState.closet, 1, 2309);
    // ItemStore.saveRecords runs before the write to 1585 and the tables after it, so those later
    // writes take precedence over anything it puts at the same offsets.
    ItemStore.saveRecords();
    TileGameEngine.writeInt(GameState.saveBuffer, 1585, GameState.extraInt4);
    writeInt(GameState.savedTypes, 2, 2694);
    writeInt(GameState.savedUids, 2, 2502);
    writeBoolean(GameState.flagGrid, 2, 2886);
    writeLong(GameState.timers, 1, 3078);
    // The file is written only after every field is in the buffer; dirty and pendingState are
    // cleared only once the write call returns.
    GameState.saveRecord(new StringBuffer().append("Fashion_Icon").append(0).toString(), GameState.saveBuffer);
    GameState.saveData = GameState.saveBuffer;
    GameState.dirty = false;
    GameState.pendingState = 0;
  }

  /**
   * Whichever is smaller of layout[12] and the lowest sprite position in view.
   */
  public static int getRightBound()
  {
    if (GameState.layout[12] > GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth) {
      return GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth;
    }
    return GameState.layout[12];
  }

  /**
   * The merging flag is set here and never cleared in this method, so only the first call does any
   * work until something else resets it.
   */
  public static void mergeDirtyRects()
  {
    if (GameState.merging) {
      return;
    }
    GameState.merging = true;
    for (int i = 0; i < GameState.spriteCount; i++) {
      SpriteView.setOrigin(i, GameState.dirtyX, GameState.dirtyY);
    }
    int i = 0;
    // When the queue is full or a redraw is forced, every sprite is cleared and rendered in full
    // and the per-rectangle pass is skipped.
    if ((GameState.forceRedraw) || (GameState.dirtyCount >= GameState.dirtyMax))
    {
      i = 1;
      GameState.forceRedraw = false;
      for (int j = 0; j < GameState.spriteCount; j++) {
        SpriteView.clear(j);
      }
    }
    for (int j = 0; j < GameState.spriteCount; j++) {
      SpriteView.render(null, 0, 0, j);
    }
    if (i == 0) {
      try
      {
        int m;
        // Each live rectangle absorbs later overlapping ones, which are nulled so they are never
        // drawn twice. One pass only: a rectangle that grows to touch an earlier one is not merged
        // back. Any exception drops the remaining rectangles.
        for (int k = 0; k < GameState.dirtyCount; k++) {
          if (GameState.dirtyMaps[k] != null)
          {
            m = GameState.dirtyMaps[k].getX(GameState.dirtyIdx[k]) + GameState.dirtyOffX[k];
            int n = GameState.dirtyMaps[k].getY(GameState.dirtyIdx[k]) + GameState.dirtyOffY[k];
            int i1 = GameState.dirtyMaps[k].getWidth(GameState.dirtyIdx[k]);
            int i2 = GameState.dirtyMaps[k].getHeight(GameState.dirtyIdx[k]);
            int i3 = m + i1;
            int i4 = n + i2;
            // grow this rectangle by every later one that overlaps it
            for (int i5 = k + 1; i5 < GameState.dirtyCount; i5++) {
              if (GameState.dirtyMaps[i5] != null)
              {
                int i6 = GameState.dirtyMaps[i5].getX(GameState.dirtyIdx[i5]) + GameState.dirtyOffX[i5];
                int i7 = GameState.dirtyMaps[i5].getY(GameState.dirtyIdx[i5]) + GameState.dirtyOffY[i5];
                int i8 = GameState.dirtyMaps[i5].getWidth(GameState.dirtyIdx[i5]);
                int i9 = GameState.dirtyMaps[i5].getHeight(GameState.dirtyIdx[i5]);
                int i10 = i6 + i8;
                int i11 = i7 + i9;
                if (GameState.rectsOverlap(m, n, i3, i4, i6, i7, i10, i11))
                {
                  if (i6 < m) {
                    m = i6;
                  }
                  if (i7 < n) {
                    n = i7;
                  }
                  if (i10 > i3) {
                    i3 = i10;
                  }
                  if (i11 > i4) {
                    i4 = i11;
                  }
                  GameState.dirtyMaps[i5] = null;
                }
              }
            }
            for (int i5 = 0; i5 < GameState.spriteCount; i5++) {
              SpriteView.redraw(i5, m, n, i3 - m, i4 - n);
            }
          }
        }
      }
      catch (Exception localException1)
      {
      }
    }
    // The queue is emptied on every path that gets past the merging check, including after an
    // exception.
    GameState.dirtyCount = 0;
  }

  /**
   * Whichever is smaller of layout[11] and boundLeft.
   */
  public static int getLeftBound()
  {
    if (GameState.layout[11] > GameEngine.boundTop) {
      return GameEngine.boundTop;
    }
    return GameState.layout[11];
  }

  /**
   * Whichever is larger of layout[8] and boundTop.
   */
  public static int getTopBound()
  {
    if (GameState.layout[8] < GameEngine.boundLeft) {
      return GameEngine.boundLeft;
    }
    return GameState.layout[8];
  }

  public static boolean hasBuffer()
  {
    return GameState.buffer != null;
  }

  public static void fillTiles(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    for (int i = 0; i < paramInt4; i++) {
      // Row index j runs to 14 inclusive whatever paramInt2 is, and the paramInt3 argument is
      // unused.
      for (int j = paramInt2; j <= 14; j++)
      {
        GameState.slotCells[GameState.cellCount][3] = i;
        int k = (GameState.scrollBase - -82) * i;
        GameState.setCell(paramInt1, j, 0, k);
      }
    }
  }

  /**
   * Same scheme as mapToScreenX on the other axis, split at layout[13], with a fallback of
   * layout[12] and clamps to layout[8]..layout[12] and the view height.
   */
  public static int mapToScreenY(int paramInt) {
    int i = GameState.layout[12];
    if ((paramInt >= GameState.layout[11]) && (paramInt <= GameState.layout[13])) {
      i = GameState.layout[10] + (paramInt - GameState.layout[11]) * GameState.layout[4] / GameState.layout[5];
    } else if ((paramInt >= GameState.layout[13]) && (paramInt <= GameState.layout[15])) {
      i = GameState.layout[12] + (paramInt - GameState.layout[13]) * GameState.layout[6] / GameState.layout[7];
    }
    if (i < GameState.layout[8]) {
      i = GameState.layout[8];
    }
    if (i > GameState.layout[12]) {
      i = GameState.layout[12];
    }
    if (i < GameEngine.boundLeft) {
      i = GameEngine.boundLeft;
    } else if (i > GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth) {
      i = GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth;
    }
    return i;
  }

  public static void handleInput(PlayerUnit paramPlayerUnit)
  {
    boolean bool = false;
    int i = -1;
    if (paramPlayerUnit.isMoveEnabled()) {
      i = paramPlayerUnit.getMoveTarget();
    }
    int k;
    switch (i)
    {
    case 2: 
      GameState.hasAction = true;
      GameState.actionSlot = 0;
      if ((GameState.screenId == 16) || (GameState.screenId == 17) || (GameState.screenId == 14)) {
        EventPlayer.playSound(26);
      }
      GameState.loadLevel(15);
      break;
    case 6: 
      GameState.hasAction = true;
      GameState.loadLevel(28);
      break;
    case 13: 
      GameState.hasAction = true;
      EventPlayer.playSound(26);
      GameState.loadLevel(17);
      break;
    case 17: 
      GameState.hasAction = true;
      GameState.actionSlot = 1;
      GameState.loadLevel(14);
      break;
    case 14: 
      GameState.hasAction = true;
      GameState.actionSlot = 2;
      if (GameState.screenId == 16) {
        EventPlayer.playSound(26);
      }
      GameState.loadLevel(15);
      break;
    case 5: 
      GameState.hasAction = true;
      EventPlayer.playSound(29);
      GameState.loadLevel(25);
      break;
    case 19: 
      GameState.hasAction = true;
      EventPlayer.playSound(26);
      GameState.loadLevel(25);
      break;
    case 4: 
      GameState.hasAction = true;
      GameState.score = 0;
      EventPlayer.playSound(29);
      GameState.loadLevel(10);
      break;
    case 18: 
      if ((GameState.lastScreen == 7) && (GameState.lastTick == 0)) {
        break;
      }
      BitReader.enterScreen(0);
      break;
    case 10: 
    case 16: 
    case 15: 
    case 8: 
      // Maps the four target kinds to slots 0..3. On screen 15 a playable slot enters state 13,
      // but only once the first flirt's lesson is over; anywhere else it selects that slot and
      // switches to screen 16.
      k = -1;
      switch (i)
      {
      case 8: 
        k = 0;
        break;
      case 10: 
        k = 1;
        break;
      case 15: 
        k = 2;
        break;
      case 16: 
        k = 3;
      }
      if (k < 0) {
        break;
      }
      if ((GameState.screenId == 15) && (EventPlayer.canPlay(k))) {
        if (GameState.selectedMission < 0) {
          GameState.showMenu(13, new int[] { k }, false);
        }
      } else {
        GameState.hasAction = true;
        GameState.actionSlot = k;
        EventPlayer.playSound(26);
        GameState.loadLevel(16);
      }
      break;
    case 9: case 7: 
      if (GameState.selectedMission < 0)
      {
        BattleController2.enterFashionBattle(paramPlayerUnit);
        GameLoop.changeScreen(1);
      }
      break;
    case 21: 
      // The closet of an interior (10, 25, 28): its wardrobe.
      RandomSource.openWardrobe();
      break;
    case 20: 
      GameLoop.changeScreen(3);
      ItemStore.applyItem(3);
      SlotManager.resetSlot(GameState.currentSlot);
      GameState.exitMode = 2;
      break;
    case 3: 
      GameLoop.changeScreen(3);
      ItemStore.applyItem(2);
      EventPlayer.playSound(29);
      break;
    case 12: 
      // Walks entries from last to first. Every entry with status 7 whose unit key matches is set
      // to 5, so several matches each fire applyEvent, and the last one handled sets actions.
      for (k = GameState.counts[GameState.currentSlot] - 1; k >= 0; k--) {
        if ((GameState.statusA[GameState.currentSlot][k] == 7) && (paramPlayerUnit.data[0] == GameState.units[k].key))
        {
          GameState.statusA[GameState.currentSlot][k] = 5;
          paramPlayerUnit.setEnabled(true);
          applyEvent(paramPlayerUnit);
          if (BattleController.containsSlot(GameState.valueGrid[GameState.currentSlot][k])) {
            GameState.actions = new int[] { -1 };
            GameState.pendingTimer = 0;
          } else {
            GameState.actions = new int[] { 64, 66 };
          }
        }
      }
      if (GameState.saveNeeded) {
        ItemStore.updateTabsAndStats();
      }
      break;
    case 11: 
      if (GameState.saveNeeded) {
        ItemStore.updateTabsAndStats();
      }
      if ((GameState.energy < 1) && (GameState.trial))
      {
        GameMenu.showPauseMenu();
      }
      else if (!BitReader.isBeingAttacked(paramPlayerUnit))
      {
        bool = false;
        PlayerUnit localPlayerUnit = paramPlayerUnit;
        PlayerUnit[] arrayOfPlayerUnit = GameState.units;
        // A unit already present by id is not added again; the sound still plays.
        for (int m = arrayOfPlayerUnit.length - 1; m >= 0; m--) {
          if ((arrayOfPlayerUnit[m] != null) && (arrayOfPlayerUnit[m].uid == localPlayerUnit.uid))
          {
            bool = true;
            break;
          }
        }
        if (!bool)
        {
          GameEngine.ensureLoaded(7);
          BitReader.addUnit(GameState.units, paramPlayerUnit);
          GameState.append(GameState.statusA[GameState.currentSlot], 1);
          GameState.append(GameState.statusB[GameState.currentSlot], 0);
          GameState.append(GameState.statusC[GameState.currentSlot], -1);
          GameState.append(GameState.statusD[GameState.currentSlot], 0);
          TileMap localTileMap;
          BattleController.register(localTileMap = RandomSource.loadSlot(28, true));
          GameState.addSprite(GameState.spriteList, localTileMap);
          int n = ItemStore.findUnit(paramPlayerUnit).params[7];
          GameState.append(GameState.rowGrid[GameState.currentSlot], n);
          int i1;
          // Only slot 0 may take defaultValue; any other slot always takes its value from table15.
          if (GameState.currentSlot == 0)
          {
            if (GameState.useDefault)
            {
              i1 = GameState.defaultValue;
            }
            else
            {
              int i2 = GameState.randomRange(0, GameState.indexes[n]);
              i1 = GameState.table15[n][i2];
            }
          }
          else
          {
            int i2 = GameState.randomRange(0, GameState.indexes[n]);
            i1 = GameState.table15[n][i2];
          }
          GameState.append(GameState.valueGrid[GameState.currentSlot], i1);
          // The count rises only after every setFirst has run, so the new entry is complete before
          // the count includes it.
          GameState.counts[GameState.currentSlot] += 1;
        }
      }
      EventPlayer.playSound(29);
      break;
    }
  }

  public static void handleMenuAction(int paramInt)
  {
    switch (paramInt)
    {
    case 0: 
      if (GameState.selectedMission < 0)
      {
        MenuUi.loadLayoutGroup(2);
        BattleController2.loadBattle(GameState.lastAction);
        GameLoop.changeScreen(1);
      }
      break;
    case 3: 
      BattleController2.handleKey(GameState.lastAction);
      GameLoop.resume();
      break;
    }
  }

  /**
   * Player units can proceed only in phase 0. On screen 16, kind 1 units also need a companion
   * (hasUnit).
   */
  public static boolean canProceed(PlayerUnit paramPlayerUnit)
  {
    if (paramPlayerUnit == null) {
      return false;
    }
    if (GameState.screenId == 16) {
      if (paramPlayerUnit.isPlayer()) {
        if (GameState.state != 0) {
          return false;
        }
      } else if ((paramPlayerUnit.kind == 1) && (!GameState.hasUnit)) {
        return false;
      }
    }
    if ((paramPlayerUnit.isPlayer()) && (GameState.state != 0)) {
      return false;
    }
    return true;
  }

  public static void updateTiles(TileMap paramTileMap, int paramInt1, int paramInt2, int paramInt3)
  {
    if ((paramTileMap == null) || (paramInt1 < 0)) {
      return;
    }
    int i = paramTileMap.getFrameCount(paramInt1);
    for (int j = 0; j < i; j++)
    {
      int k = paramTileMap.tileAt(paramInt1, j);
      int m = paramTileMap.cellCount(k);
      for (int n = 0; n < m; n++) {
        if (paramTileMap.valueAt(k, n) == paramInt2)
        {
          // With flag 0x4000 only the matching cell byte is changed; without it every match
          // refills the whole map.
          if ((paramTileMap.flags & 0x4000) != 0)
          {
            int i1 = paramTileMap.rowStart[k] + n;
            paramTileMap.rowBytes[i1] = ((byte)paramInt3);
          }
          else
          {
            paramTileMap.fill(paramInt3);
          }
        }
      }
    }
  }

  public static void addSprite(TileMap paramTileMap, int paramInt1, int paramInt2, int paramInt3)
  {
    if ((paramTileMap == null) || (paramInt1 < 0)) {
      return;
    }
    if (GameState.dirtyMaps == null) {
      initSprites();
    }
    // Once dirtyMax entries are queued, further requests are dropped; mergeDirtyRects then takes
    // the full-redraw path.
    if (GameState.dirtyCount >= GameState.dirtyMax) {
      return;
    }
    GameState.dirtyMaps[GameState.dirtyCount] = paramTileMap;
    GameState.dirtyIdx[GameState.dirtyCount] = paramInt1;
    GameState.dirtyOffX[GameState.dirtyCount] = paramInt2;
    GameState.dirtyOffY[GameState.dirtyCount] = paramInt3;
    GameState.dirtyCount += 1;
  }

  public static void initSprites()
  {
    GameState.dirtyMaps = new TileMap[GameState.dirtyMax];
    GameState.dirtyIdx = new int[GameState.dirtyMax];
    GameState.dirtyOffX = new int[GameState.dirtyMax];
    GameState.dirtyOffY = new int[GameState.dirtyMax];
    GameState.dirtyCount = 0;
  }

  /**
   * A null array or a zero in entries 4..7 clears layout, because those entries are divisors in
   * the mappings. The array must have at most 16 entries; the derived slots 8..15 overwrite
   * anything passed there.
   */
  public static void setLayout(short[] paramArrayOfShort)
  {
    if ((paramArrayOfShort == null) || (paramArrayOfShort[4] == 0) || (paramArrayOfShort[5] == 0) || (paramArrayOfShort[6] == 0) || (paramArrayOfShort[7] == 0))
    {
      GameState.layout = null;
      return;
    }
    GameState.layout = new int[16];
    for (int i = 0; i < paramArrayOfShort.length; i++) {
      GameState.layout[i] = paramArrayOfShort[i];
    }
    int i = Math.abs(GameState.layout[4]);
    int j = Math.abs(GameState.layout[5]);
    int k = Math.abs(GameState.layout[6]);
    int m = Math.abs(GameState.layout[7]);
    // Splits the sprite size across the two slopes in proportion to the magnitudes, e.g.
    // spriteHeight 30 with magnitudes i=j=k=m=1 gives n = 30*1*1/(1+1) = 15.
    int n = GameEngine.viewWidth * j * m / (j * k + i * m);
    int i1 = GameEngine.viewHeight * i * k / (i * m + j * k);
    GameState.layout[11] = (GameState.layout[3] + n);
    GameState.layout[10] = (GameState.layout[2] + (GameState.layout[11] - GameState.layout[3]) * GameState.layout[6] / GameState.layout[7]);
    GameState.layout[15] = (GameState.layout[3] + GameState.layout[5] + GameState.layout[7] - n);
    GameState.layout[14] = (GameState.layout[2] + GameState.layout[6] + (GameState.layout[15] - GameState.layout[3] - GameState.layout[7]) * GameState.layout[4] / GameState.layout[5]);
    // 15 and 12 are first computed as edges and only then reduced by the sprite size, so 14 and 13
    // are derived from the unreduced values.
    GameState.layout[15] -= GameEngine.viewHeight;
    GameState.layout[8] = (GameState.layout[2] + GameState.layout[6] + i1);
    // mapLinear reads layout[2], [3], [6] and [7], so those must be set before this line.
    GameState.layout[9] = mapLinear(GameState.layout[8]);
    GameState.layout[12] = (GameState.layout[2] + GameState.layout[4] - i1);
    GameState.layout[13] = (GameState.layout[3] + (GameState.layout[12] - GameState.layout[2]) * GameState.layout[5] / GameState.layout[4]);
    GameState.layout[12] -= GameEngine.viewWidth;
  }

  public static int mapLinear(int paramInt)
  {
    return GameState.layout[3] + (paramInt - GameState.layout[2]) * GameState.layout[7] / GameState.layout[6];
  }

  public static void initTables(int paramInt)
  {
    MenuUi.loadResource(103, "/6");
    MenuUi.loadResource(88, "/6");
    if (paramInt <= 0) {
      paramInt = 20;
    }
    GameState.slotCells = new int[paramInt][4];
    GameState.cursorCell = -1;
    GameState.cellCount = 0;
    GameState.rowLabels = new String[paramInt];
    GameState.cellPos = new int[paramInt << 1];
    GameState.cellPosTarget = new int[paramInt << 1];
    GameState.rowPercent = new int[paramInt];
    GameState.cellMotion = new int[paramInt * 6];
    GameState.cellCount = 0;
    GameState.visibleFlags = new boolean[paramInt];
    GameState.resetFlags = new boolean[paramInt];
    GameState.slotBuffer = new int[4];
    for (int i = 0; i < GameState.visibleFlags.length; i++)
    {
      GameState.visibleFlags[i] = true;
      GameState.resetFlags[i] = true;
    }
    GameState.frameCounter = 0;
  }

  static void loadFlags()
  {
    if (GameState.flags4 == null)
    {
      GameState.flags4 = new boolean[GameState.flagTemplate.length];
    }
    // Only the first four flags are loaded, so flagTemplate must have at least four entries.
    for (int i = 0; i < 4; i++) {
      GameState.flags4[i] = (GameState.getByte(GameState.saveBuffer, i + 1027) == 1);
    }
  }

  static void loadState()
  {
    // Byte 24 decides below whether the record at index 26 is kept.
    boolean bool = GameState.getByte(GameState.saveBuffer, 24) == 1;
    GameState.savedD = -1;
    GameState.savedF = -1;
    int i;
    if (GameState.missionState != null)
    {
      // Kinds are shorts from offset 25 onward, two bytes each. Index 26 is skipped at kind 2, and
      // kind-2 or not-kept entries are reset after loading.
      i = 25;
      for (int j = 0; j < GameState.missionState.length; j++)
      {
        GameState.missionState[j] = TileGameEngine.readShort(GameState.saveBuffer, i);
        i += 2;
        if (GameState.missionState[j] == 2)
        {
          if (j == 26) continue;
          MissionManager.acceptMission(j);
          int k = MissionManager.getMissionField(j, 6);
          int m = MissionManager.getMissionField(j, 7);
          if ((k == 0) && (m > 0))
          {
            GameState.savedD = m;
            GameState.savedE = BitReader.getLevelField(m, 4);
          }
        }
        else if (GameState.missionState[j] == 4)
        {
          MissionManager.addMission(j, (byte)0);
        }
      }
      for (int j = 0; j < GameState.activeFlags.length; j++) {
        GameState.activeFlags[j] = 0;
      }
    }
    if (GameState.missionProgress == null) {
      GameState.missionProgress = new int[GameState.missionCount];
    }
    readInt(GameState.missionProgress, 1, 79);
    if (GameState.missionGoal == null) {
      GameState.missionGoal = new int[GameState.missionCount];
    }
    readInt(GameState.missionGoal, 1, 187);
    if (BattleController2.countActiveSpecial() <= 0) {
      BattleController2.startRandomMission();
    }
    GameLoop.resetFlags();
    GameState.missionProgress[26] = 0;
    GameState.missionGoal[26] = 0;
    if ((!bool) || (GameState.missionState[26] == 2))
    {
      GameState.savedD = -1;
      GameState.savedE = -1;
      GameState.missionState[26] = 0;
    }
    if (GameState.missionRows == null) {
      BattleController2.initMissionData();
    }
    readInt(GameState.missionRows, 2, 295);
    for (i = 0; i < GameState.missionRows.length; i++)
    {
      int j = GameState.missionRangeStart + i;
      GameState.missionDefs[j][8] = ((short)GameState.missionRows[i][1]);
      GameState.missionDefs[j][13] = ((short)GameState.missionRows[i][2]);
      GameState.missionDefs[j][14] = ((short)GameState.missionRows[i][3]);
      int k = GameState.missionRows[i][4];
      int m = GameState.missionRows[i][5];
      // Columns 9..11 take value m, either all of them when k is -1 or only column k; the rest
      // become -1.
      for (int n = 9; n <= 11; n++) {
        if ((k == -1) || (n == k)) {
          GameState.missionDefs[j][n] = ((short)m);
        } else {
          GameState.missionDefs[j][n] = -1;
        }
      }
    }
  }

  public static void applyEvent(PlayerUnit paramPlayerUnit)
  {
    TileMap localTileMap;
    // Nothing is queued without a map or when targetId is -1.
    if ((localTileMap = paramPlayerUnit.getGraphicDef()) != null)
    {
      int j = paramPlayerUnit.targetId;
      if (j == -1) {
        return;
      }
      addSprite(localTileMap, j, paramPlayerUnit.tileX, paramPlayerUnit.tileY);
    }
  }

  /**
   * Whichever is smaller of layout[15] and the rightmost sprite position in view.
   */
  public static int getBottomBound()
  {
    if (GameState.layout[15] > GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight) {
      return GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight;
    }
    return GameState.layout[15];
  }

  public static void readBoolean(Object paramObject, int paramInt1, int paramInt2)
  {
    int i;
    if (paramInt1 == 1)
    {
      boolean[] arrayOfBoolean = (boolean[])paramObject;
      for (i = 0; i < arrayOfBoolean.length; i++) {
        arrayOfBoolean[i] = (GameState.getByte(GameState.saveBuffer, paramInt2 + i) == 1);
      }
    }
    else if (paramInt1 == 2)
    {
      boolean[][] arrayOfBoolean1 = (boolean[][])paramObject;
      for (i = 0; i < arrayOfBoolean1.length; i++) {
        for (int j = 0; j < arrayOfBoolean1[0].length; j++) {
          arrayOfBoolean1[i][j] = (GameState.getByte(GameState.saveBuffer, paramInt2 + i * arrayOfBoolean1[0].length + j) == 1);
        }
      }
    }
  }


    /**
     * Starts the action chosen on the NPC panel against GameState.pendingUnit: 0 the fashion
     * battle (mode 1), 3 the flirt contest (mode 4, which enterBattle switches to). Both cost
     * the 3 energy BitReader.handleAction checked for.
     */
    public static void beginMode(int action) {
        GameState.energy -= 3;
        switch (action) {
            case 0:
                BattleController2.enterFashionBattle(GameState.pendingUnit);
                GameLoop.changeScreen(1);
                break;
            case 3:
                BattleController2.enterBattle(GameState.pendingUnit);
                break;
        }
    }

    /** Whether a saved game is loaded. */
    public static boolean hasData() {
        return GameState.saveData != null;
    }

    /** The engine runs while active; inactive with no state change pending, it ends the MIDlet. */
    public static void setActive(boolean active) {
        GameEngine.active = active;
    }

    /**
     * Reads the game record held in GameState.saveData back into the game, the mirror of
     * saveGameState (the missions' part through loadState, the pages' through ItemStore), and
     * enters it: play goes on in district 15, where the game returns when no other location is
     * pending (EventPlayer.resetMenuState); the record holds no location.
     */
    public static void loadGame() {
        byte[] b = GameState.saveBuffer = GameState.saveData;
        GameState.saveId = b[0] * 1000 + b[1] * 100 + b[2] * 10 + b[3];
        GameState.state = TileGameEngine.readShort(b, 6);
        GameState.money = TileGameEngine.readShort(b, 4);
        GameState.level = TileGameEngine.readShort(b, 8);
        GameState.expNeeded = MissionManager.getExpRequirement(GameState.level);
        GameState.coins = TileGameEngine.readShort(b, 10);
        GameState.expPoints = TileGameEngine.readShort(b, 12);
        GameState.health = TileGameEngine.readShort(b, 14);
        GameState.sy = TileGameEngine.readShort(b, 16);
        GameState.energy = TileGameEngine.readShort(b, 18);
        GameState.selectedMission = TileGameEngine.readShort(b, 20);
        GameState.sx[0] = TileGameEngine.readShort(b, 367);
        GameState.sx[3] = TileGameEngine.readShort(b, 369);
        GameState.sx[4] = TileGameEngine.readShort(b, 371);
        GameState.sx[5] = TileGameEngine.readShort(b, 373);
        GameState.sx[8] = TileGameEngine.readShort(b, 375);
        GameState.sx[9] = TileGameEngine.readShort(b, 377);
        GameState.sx[10] = TileGameEngine.readShort(b, 379);
        readShort(GameState.cellGrid, 2, 383);
        readInt(GameState.counters, 1, 967);
        readBoolean(GameState.switches, 1, 983);
        loadFlags();
        for (int i = 0; i < GameState.purchaseCounts.length; i++) {
            GameState.purchaseCounts[i] = TileGameEngine.readShort(b, 1013 + (i << 1));
        }
        GameState.hardMode = b[1031] == 1;
        GameState.hasUnit = b[1276] == 1;
        if (GameState.hasUnit) {
            GameState.gauge = TileGameEngine.readInt(b, 1277);
            GameState.selectedId = TileGameEngine.readInt(b, 1281);
            GameState.unitKind = TileGameEngine.readInt(b, 1285);
            GameState.unitLevel = TileGameEngine.readInt(b, 1289);
            readInt(GameState.unitParams, 1, 1293);
            GameState.baseTime = GameState.readLong(b, 1337);
            GameState.sessionBase = GameState.readLong(b, 1345);
            GameState.lastCheck = GameState.readLong(b, 1353);
            readLong(GameState.cooldownStarts, 1, 1361);
        }
        readInt(GameState.slotData, 2, 1589);
        readInt(GameState.closet, 1, 2309);
        GameState.soundOn = b[2349] == 1;
        GameState.extraInt4 = TileGameEngine.readInt(b, 1585);
        readInt(GameState.savedTypes, 2, 2694);
        readInt(GameState.savedUids, 2, 2502);
        readBoolean(GameState.flagGrid, 2, 2886);
        readLong(GameState.timers, 1, 3078);
        loadState();
        MissionManager.loadSaveData();
        ItemStore.loadProgress();
        ItemStore.loadRecords();
        BitReader.computeHeroStats();
        GameState.loadLevel(15);
    }

}
