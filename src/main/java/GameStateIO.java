/**
 * Writes the game into one fixed 3118-byte save buffer and reads it back, derives a two-segment
 * camera layout and clamps camera positions to it, queues and merges dirty rectangles for redraw,
 * and dispatches unit taps and menu choices. Every read and write helper addresses
 * GameState.saveBuffer, so saveGameState allocates or reuses that buffer before writing, and
 * loadGame points it at saveData before reading. The camera functions index GameState.layout, so
 * setLayout must have filled it first. addSprite fills the dirty queue that mergeDirtyRects drains
 * and then resets to zero.
 */
public final class GameStateIO
{
  /**
   * The camera y for the camera x pos: a piecewise linear map across two segments split at
   * layout[14], then clamped first to layout[11]..layout[15] and then to the camera's vertical
   * range (boundTop to boundTop + boundHeight - viewHeight). Values outside both segments start at
   * layout[15] and so end at the bottom edge.
   */
  public static int cameraYForX(int pos)
  {
    // Fallback for a pos that lies in neither segment, so such a pos ends at the bottom clamp.
    int mapped = GameState.layout[15];
    // Example for the first segment: with layout[8]=100, layout[9]=50, layout[5]=2, layout[4]=4
    // and pos=140, mapped = 50 + 40*2/4 = 70. The multiply comes before the divide, so integer
    // truncation happens only once.
    if ((pos >= GameState.layout[8]) && (pos <= GameState.layout[14])) {
      mapped = GameState.layout[9] + (pos - GameState.layout[8]) * GameState.layout[5] / GameState.layout[4];
    } else if ((pos >= GameState.layout[14]) && (pos <= GameState.layout[12])) {
      mapped = GameState.layout[13] + (pos - GameState.layout[12]) * GameState.layout[7] / GameState.layout[6];
    }
    if (mapped < GameState.layout[11]) {
      mapped = GameState.layout[11];
    }
    if (mapped > GameState.layout[15]) {
      mapped = GameState.layout[15];
    }
    // The view-bound clamp runs after the layout clamp, so it has the final say. If boundHeight is
    // less than viewHeight, the upper limit falls below boundTop, and the else branch returns that
    // lower value.
    if (mapped < GameEngine.boundTop) {
      mapped = GameEngine.boundTop;
    } else if (mapped > GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight) {
      mapped = GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight;
    }
    return mapped;
  }

  // dimensions is the array's dimension count (1 or 2), offset its place in the save buffer
  public static void readInt(Object array, int dimensions, int offset)
  {
    int i;
    // Any dimension count other than 1 or 2 leaves the array untouched.
    if (dimensions == 1)
    {
      int[] values = (int[])array;
      for (i = 0; i < values.length; i++) {
        // Each int takes four bytes, so element i starts at offset + 4*i.
        values[i] = TileGameEngine.readInt(GameState.saveBuffer, offset + (i << 2));
      }
    }
    else if (dimensions == 2)
    {
      int[][] grid = (int[][])array;
      for (i = 0; i < grid.length; i++) {
        // Cells are laid out row-major, using row 0's length as the width of every row. For
        // example, with width 3, cell (1,2) is at offset + (1*3+2)*4 = offset + 20.
        for (int j = 0; j < grid[0].length; j++) {
          grid[i][j] = TileGameEngine.readInt(GameState.saveBuffer, offset + ((i * grid[0].length + j << 2)));
        }
      }
    }
  }

  /**
   * Reads two bytes per cell, row-major. It ignores both dimensions and offset and always starts
   * at 383, where saveGameState writes cellGrid.
   */
  public static void readShort(Object array, int dimensions, int offset)
  {
    int i;
    short[][] grid = (short[][])array;
    for (i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[0].length; j++) {
        grid[i][j] = TileGameEngine.readShort(GameState.saveBuffer, 383 + (i * grid[0].length + j << 1));
      }
    }
  }

  /**
   * Uses the same layout as readInt, so a write followed by a read with the same offset restores
   * the values.
   */
  public static void writeInt(Object array, int dimensions, int offset)
  {
    int i;
    if (dimensions == 1)
    {
      int[] values = (int[])array;
      for (i = 0; i < values.length; i++) {
        TileGameEngine.writeInt(GameState.saveBuffer, offset + (i << 2), values[i]);
      }
    }
    else if (dimensions == 2)
    {
      int[][] grid = (int[][])array;
      for (i = 0; i < grid.length; i++) {
        for (int j = 0; j < grid[0].length; j++) {
          TileGameEngine.writeInt(GameState.saveBuffer, offset + ((i * grid[0].length + j << 2)), grid[i][j]);
        }
      }
    }
  }

  /**
   * One byte per element, 1 for true and 0 for false. readBoolean turns only the byte 1 back into
   * true.
   */
  private static void writeBoolean(Object array, int dimensions, int offset)
  {
    int i;
    if (dimensions == 1)
    {
      boolean[] values = (boolean[])array;
      for (i = 0; i < values.length; i++) {
        GameState.putByte(GameState.saveBuffer, offset + i, (byte)(values[i] ? 1 : 0));
      }
    }
    else if (dimensions == 2)
    {
      boolean[][] grid = (boolean[][])array;
      for (i = 0; i < grid.length; i++) {
        for (int j = 0; j < grid[0].length; j++) {
          GameState.putByte(GameState.saveBuffer, offset + i * grid[0].length + j, (byte)(grid[i][j] ? 1 : 0));
        }
      }
    }
  }

  /**
   * 8 bytes per element from offset; the dimension argument is not used, so only 1D arrays are
   * accepted.
   */
  private static void writeLong(Object array, int dimensions, int offset)
  {
    long[] values = (long[])array;
    for (int i = 0; i < values.length; i++) {
      GameState.writeLong(GameState.saveBuffer, offset + (i << 3), values[i]);
    }
  }

  /**
   * The read counterpart of writeLong: eight bytes per element and one dimension only.
   */
  public static void readLong(Object array, int dimensions, int offset)
  {
    long[] values = (long[])array;
    for (int i = 0; i < values.length; i++) {
      values[i] = GameState.readLong(GameState.saveBuffer, offset + (i << 3));
    }
  }

  /**
   * Clears every index from first to last, both included. When first > last, nothing is cleared.
   */
  public static void clearCells(int group, int first, int last)
  {
    for (; first <= last; first++) {
      GameState.setCell(group, first, 0, 0);
    }
  }

  public static void saveGameState(boolean force)
  {
    // A call that is not forced saves only while state is 0.
    if ((GameState.state != 0) && (!force)) {
      return;
    }
    TileGameEngine.saveData();
    // A buffer of the right size is reused, so any region skipped in this call keeps its earlier
    // bytes.
    if ((GameState.saveBuffer == null) || (GameState.saveBuffer.length != 3118)) {
      GameState.saveBuffer = new byte[3118];
    }
    // saveId is stored as four decimal digits, one byte each. For example, 2471 becomes 2,4,7,1
    // and loadGame rebuilds 2471. A value of 12345 keeps only 2,3,4,5 and reloads as 2345.
    byte thousands = (byte)(GameState.saveId / 1000 % 10);
    byte hundreds = (byte)(GameState.saveId / 100 % 10);
    byte tens = (byte)(GameState.saveId / 10 % 10);
    byte ones = (byte)(GameState.saveId % 10);
    GameState.putByte(GameState.saveBuffer, 0, thousands);
    GameState.putByte(GameState.saveBuffer, 1, hundreds);
    GameState.putByte(GameState.saveBuffer, 2, tens);
    GameState.putByte(GameState.saveBuffer, 3, ones);
    TileGameEngine.writeShort(GameState.saveBuffer, 6, (short)GameState.state);
    // The sound flag sits at 2349, past the closet block. loadGame reads it back from the same
    // byte.
    GameState.putByte(GameState.saveBuffer, 2349, ((byte)(GameState.soundOn ? 1 : 0)));
    // The player's scalars: coins at 10, cash at 4 (and again at 22), level at 8, experience at
    // 12, the second gauge at 14, the hero's tint at 16, energy at 18, the first flirt's lesson
    // (flirtLesson) at 20.
    TileGameEngine.writeShort(GameState.saveBuffer, 10, (short)GameState.coins);
    // The (short) casts keep only the low 16 bits, so a value above 32767 comes back negative.
    TileGameEngine.writeShort(GameState.saveBuffer, 4, (short)GameState.money);
    TileGameEngine.writeShort(GameState.saveBuffer, 8, (short)GameState.level);
    TileGameEngine.writeShort(GameState.saveBuffer, 12, (short)GameState.expPoints);
    TileGameEngine.writeShort(GameState.saveBuffer, 14, GameState.health);
    TileGameEngine.writeShort(GameState.saveBuffer, 16, (short)GameState.heroTint);
    TileGameEngine.writeShort(GameState.saveBuffer, 18, (short)GameState.energy);
    TileGameEngine.writeShort(GameState.saveBuffer, 20, (short)GameState.flirtLesson);
    // Offset 22 holds the cash a second time, so offsets 4 and 22 must stay equal in any save this
    // method writes.
    TileGameEngine.writeShort(GameState.saveBuffer, 22, (short)GameState.money);
    // On load, loadState reads the mission region back from offset 24 onward (byte 24, states from
    // 25, and tables at 79, 187 and 295).
    GameState.saveMissions();
    // The hero's outfit (GameState.heroOutfit): the seven trait slots that an outfit fills
    // (BitReader.copyTraits).
    TileGameEngine.writeShort(GameState.saveBuffer, 367, (short)GameState.heroOutfit[0]);
    TileGameEngine.writeShort(GameState.saveBuffer, 369, (short)GameState.heroOutfit[3]);
    TileGameEngine.writeShort(GameState.saveBuffer, 371, (short)GameState.heroOutfit[4]);
    TileGameEngine.writeShort(GameState.saveBuffer, 373, (short)GameState.heroOutfit[5]);
    TileGameEngine.writeShort(GameState.saveBuffer, 375, (short)GameState.heroOutfit[8]);
    TileGameEngine.writeShort(GameState.saveBuffer, 377, (short)GameState.heroOutfit[9]);
    TileGameEngine.writeShort(GameState.saveBuffer, 379, (short)GameState.heroOutfit[10]);
    // cellGrid is written two bytes per cell, row-major from 383. This is the exact layout
    // readShort expects.
    short[][] grid = GameState.cellGrid;
    for (int i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[0].length; j++) {
        TileGameEngine.writeShort(GameState.saveBuffer, 383 + (i * grid[0].length + j << 1), grid[i][j]);
      }
    }
    // counters are stored as 4-byte ints from 967, and switches as one byte each from 983.
    writeInt(GameState.counters, 1, 967);
    writeBoolean(GameState.switches, 1, 983);
    // Four flag bytes sit at 1027..1030, right after the item stock at 1013..1024 and before
    // hardMode at 1031; visited starts at 1132 after the 100 history bytes from 1032.
    for (int k = 0; k < 4; k++) {
      GameState.putByte(GameState.saveBuffer, k + 1027, (byte)(GameState.subMissionBought[k] ? 1 : 0));
    }
    // The six purchase counts are two bytes each. loadGame reads them back as 1013 + 2*i.
    TileGameEngine.writeShort(GameState.saveBuffer, 1013, (short)GameState.purchaseCounts[0]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1015, (short)GameState.purchaseCounts[1]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1017, (short)GameState.purchaseCounts[2]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1019, (short)GameState.purchaseCounts[3]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1021, (short)GameState.purchaseCounts[4]);
    TileGameEngine.writeShort(GameState.saveBuffer, 1023, (short)GameState.purchaseCounts[5]);
    GameState.putByte(GameState.saveBuffer, 1031, ((byte)(GameState.hardMode ? 1 : 0)));
    // One byte per completion flag, starting at 1132.
    for (int k = 0; k < GameState.isComplete.length; k++)
    {
      GameState.putByte(GameState.saveBuffer, k + 1132, (byte)(GameState.isComplete[k] ? 1 : 0));
    }
    // Only column 0 of each progress row is stored, two bytes each from 1180.
    for (int k = 0; k < GameState.progress.length; k++) {
      TileGameEngine.writeShort(GameState.saveBuffer, 1180 + (k << 1), (short)GameState.progress[k][0]);
    }
    // Exactly 100 tier bytes fill 1032..1131, so tierValues needs at least 100 entries.
    for (int k = 0; k < 100; k++) {
      GameState.putByte(GameState.saveBuffer, k + 1032, GameState.tierValues[k]);
    }
    // Byte 1276 records whether the companion block 1277..1384 was written (there is a companion);
    // when it is false that region keeps whatever the buffer already held.
    GameState.saveBuffer[1276] = ((byte)(GameState.hasUnit ? 1 : 0));
    if (GameState.hasUnit)
    {
      // Four 4-byte ints at 1277..1292, then unitParams from 1293, then three longs at 1337, 1345
      // and 1353, then cooldownStarts from 1361. loadGame reads them in this layout.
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
    // A null table is skipped, and its region keeps whatever the reused buffer held.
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
    // The buffer is stored under the record name "Fashion_Icon0".
    GameState.saveRecord(new StringBuffer().append("Fashion_Icon").append(0).toString(), GameState.saveBuffer);
    // This assigns a reference, so saveData and saveBuffer are the same array, and later writes to
    // the buffer also change saveData.
    GameState.saveData = GameState.saveBuffer;
    GameState.dirty = false;
    GameState.pendingState = 0;
  }

  public static int getRightBound()
  {
    // Returns the smaller of layout[12] and the rightmost camera x the view bounds allow.
    if (GameState.layout[12] > GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth) {
      return GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth;
    }
    return GameState.layout[12];
  }

  public static void mergeDirtyRects()
  {
    // merging is set below and is not cleared anywhere in this method, so later calls return at
    // once until other code resets it.
    if (GameState.merging) {
      return;
    }
    GameState.merging = true;
    for (int i = 0; i < GameState.spriteCount; i++) {
      SpriteView.setOrigin(i, GameState.dirtyX, GameState.dirtyY);
    }
    int redrawAll = 0;
    // A full queue means addSprite has dropped rectangles. In that case, and when a redraw is
    // forced, every layer is cleared and rendered in full instead of being patched.
    if ((GameState.forceRedraw) || (GameState.dirtyCount >= GameState.dirtyMax))
    {
      redrawAll = 1;
      GameState.forceRedraw = false;
      for (int j = 0; j < GameState.spriteCount; j++) {
        SpriteView.clear(j);
      }
    }
    for (int j = 0; j < GameState.spriteCount; j++) {
      SpriteView.render(null, 0, 0, j);
    }
    if (redrawAll == 0) {
      try
      {
        int left;
        // Each queued entry becomes a screen rectangle: the frame's bounds in its map, shifted by
        // the stored offset.
        for (int k = 0; k < GameState.dirtyCount; k++) {
          if (GameState.dirtyMaps[k] != null)
          {
            left = GameState.dirtyMaps[k].getX(GameState.dirtyIdx[k]) + GameState.dirtyOffX[k];
            int top = GameState.dirtyMaps[k].getY(GameState.dirtyIdx[k]) + GameState.dirtyOffY[k];
            int width = GameState.dirtyMaps[k].getWidth(GameState.dirtyIdx[k]);
            int height = GameState.dirtyMaps[k].getHeight(GameState.dirtyIdx[k]);
            int right = left + width;
            int bottom = top + height;
            // grow this rectangle by every later one that overlaps it
            for (int other = k + 1; other < GameState.dirtyCount; other++) {
              if (GameState.dirtyMaps[other] != null)
              {
                int otherLeft = GameState.dirtyMaps[other].getX(GameState.dirtyIdx[other]) + GameState.dirtyOffX[other];
                int otherTop = GameState.dirtyMaps[other].getY(GameState.dirtyIdx[other]) + GameState.dirtyOffY[other];
                int otherWidth = GameState.dirtyMaps[other].getWidth(GameState.dirtyIdx[other]);
                int otherHeight = GameState.dirtyMaps[other].getHeight(GameState.dirtyIdx[other]);
                int otherRight = otherLeft + otherWidth;
                int otherBottom = otherTop + otherHeight;
                if (GameState.rectsOverlap(left, top, right, bottom, otherLeft, otherTop, otherRight, otherBottom))
                {
                  if (otherLeft < left) {
                    left = otherLeft;
                  }
                  if (otherTop < top) {
                    top = otherTop;
                  }
                  if (otherRight > right) {
                    right = otherRight;
                  }
                  if (otherBottom > bottom) {
                    bottom = otherBottom;
                  }
                  // A merged rectangle is nulled so the outer loop skips it. Merging is a single
                  // pass: with A=0..10, B=20..30 and C=5..25 in that order, B misses A, then C
                  // grows A to 0..25, but B is not tested again and is redrawn on its own.
                  GameState.dirtyMaps[other] = null;
                }
              }
            }
            // Every layer redraws the merged area as x, y, width, height.
            for (int layer = 0; layer < GameState.spriteCount; layer++) {
              SpriteView.redraw(layer, left, top, right - left, bottom - top);
            }
          }
        }
      }
      catch (Exception e)
      {
      }
    }
    // The queue is emptied on every path, including a full redraw and a caught exception, which
    // drops any rectangles not yet redrawn.
    GameState.dirtyCount = 0;
  }

  public static int getLeftBound()
  {
    // Returns the smaller of layout[11] and boundTop.
    if (GameState.layout[11] > GameEngine.boundTop) {
      return GameEngine.boundTop;
    }
    return GameState.layout[11];
  }

  public static int getTopBound()
  {
    // Returns the larger of layout[8] and boundLeft.
    if (GameState.layout[8] < GameEngine.boundLeft) {
      return GameEngine.boundLeft;
    }
    return GameState.layout[8];
  }

  public static boolean hasBuffer()
  {
    return GameState.buffer != null;
  }

  public static void fillTiles(int group, int first, int unused, int rows)
  {
    // For each row i, indexes from first to 14 each get setCell with y = (scrollBase + 82) * i.
    // For example, scrollBase 10 and i = 2 give 184.
    for (int i = 0; i < rows; i++) {
      // Row index j runs from first to 14 inclusive, and the unused argument is never read.
      for (int j = first; j <= 14; j++)
      {
        // The row number is written into column 3 of the slotCells row at the current cellCount.
        GameState.slotCells[GameState.cellCount][3] = i;
        GameState.setCell(group, j, 0, (GameState.scrollBase - -82) * i);
      }
    }
  }

  /**
   * The camera x for the camera y pos: the same scheme as cameraYForX on the other axis, split at
   * layout[13], with a fallback of layout[12] and clamps to layout[8]..layout[12] and the view
   * width.
   */
  public static int cameraXForY(int pos) {
    // Fallback for a pos that lies in neither segment.
    int mapped = GameState.layout[12];
    if ((pos >= GameState.layout[11]) && (pos <= GameState.layout[13])) {
      // Uses the inverse slope (layout[4]/layout[5]) of cameraYForX's first segment, starting from
      // layout[10].
      mapped = GameState.layout[10] + (pos - GameState.layout[11]) * GameState.layout[4] / GameState.layout[5];
    } else if ((pos >= GameState.layout[13]) && (pos <= GameState.layout[15])) {
      mapped = GameState.layout[12] + (pos - GameState.layout[13]) * GameState.layout[6] / GameState.layout[7];
    }
    if (mapped < GameState.layout[8]) {
      mapped = GameState.layout[8];
    }
    if (mapped > GameState.layout[12]) {
      mapped = GameState.layout[12];
    }
    if (mapped < GameEngine.boundLeft) {
      mapped = GameEngine.boundLeft;
    } else if (mapped > GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth) {
      mapped = GameEngine.boundLeft + GameEngine.boundWidth - GameEngine.viewWidth;
    }
    return mapped;
  }

  public static void handleInput(PlayerUnit unit)
  {
    boolean found = false;
    int target = -1;
    // When movement is disabled, target stays -1, no case matches, and the tap does nothing.
    if (unit.isMoveEnabled()) {
      target = unit.getMoveTarget();
    }
    int k;
    switch (target)
    {
    case 2: 
      GameState.hasAction = true;
      GameState.actionSlot = 0;
      // The sound plays only when leaving screen 16, 17 or 14.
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
      // Target 18 is ignored right after screen 7 when lastTick is 0.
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
      switch (target)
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
      // On screen 15, a slot that cannot play also takes the else branch. A playable slot on
      // screen 15 does nothing while flirtLesson is 0 or more.
      if ((GameState.screenId == 15) && (EventPlayer.canPlay(k))) {
        if (GameState.flirtLesson < 0) {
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
      // Battle targets 9 and 7 respond only once flirtLesson is negative.
      if (GameState.flirtLesson < 0)
      {
        BattleController2.enterFashionBattle(unit);
        GameLoop.changeScreen(1);
      }
      break;
    case 21: 
      // The closet of an interior (10, 25, 28): its wardrobe.
      RandomSource.openWardrobe();
      break;
    case 20: 
      GameLoop.changeScreen(3);
      ItemStore.selectHubScreen(3);
      SlotManager.resetSlot(GameState.currentSlot);
      GameState.exitMode = 2;
      break;
    case 3: 
      GameLoop.changeScreen(3);
      ItemStore.selectHubScreen(2);
      EventPlayer.playSound(29);
      break;
    case 12: 
      // Scans from the newest entry down. Every entry with status 7 and this unit's key moves to
      // status 5; the loop does not stop at the first match, so the lowest matching index sets
      // actions last.
      for (k = GameState.counts[GameState.currentSlot] - 1; k >= 0; k--) {
        if ((GameState.statusA[GameState.currentSlot][k] == 7) && (unit.data[0] == GameState.units[k].key))
        {
          GameState.statusA[GameState.currentSlot][k] = 5;
          unit.setEnabled(true);
          applyEvent(unit);
          if (BattleController.containsSlot(GameState.valueGrid[GameState.currentSlot][k])) {
            GameState.actions = new int[] { -1 };
            GameState.pendingTimer = 0;
          } else {
            GameState.actions = new int[] { 64, 66 };
          }
        }
      }
      if (GameState.saveNeeded) {
        ItemStore.saveSlotUnits();
      }
      break;
    case 11: 
      if (GameState.saveNeeded) {
        ItemStore.saveSlotUnits();
      }
      // In trial mode with no energy left, the pause menu replaces the add.
      if ((GameState.energy < 1) && (GameState.trial))
      {
        GameMenu.showPauseMenu();
      }
      else if (!BitReader.isBeingAttacked(unit))
      {
        found = false;
        PlayerUnit[] units = GameState.units;
        // A unit already in the list (same uid) is not added again.
        for (int index = units.length - 1; index >= 0; index--) {
          if ((units[index] != null) && (units[index].uid == unit.uid))
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          GameEngine.ensureLoaded(7);
          BitReader.addUnit(GameState.units, unit);
          // The status, row and value arrays are parallel per slot. Each gets one appended entry
          // here, so index k refers to the same unit in all of them. A new unit starts with status
          // 1, 0, -1, 0.
          GameState.append(GameState.statusA[GameState.currentSlot], 1);
          GameState.append(GameState.statusB[GameState.currentSlot], 0);
          GameState.append(GameState.statusC[GameState.currentSlot], -1);
          GameState.append(GameState.statusD[GameState.currentSlot], 0);
          TileMap sheet;
          BattleController.register(sheet = RandomSource.loadSlot(28, true));
          GameState.addSprite(GameState.spriteList, sheet);
          // The unit's category is params[7] of its ItemStore entry. It selects both the rowGrid
          // value and the searchItems row below.
          int category = ItemStore.findUnit(unit).params[7];
          GameState.append(GameState.rowGrid[GameState.currentSlot], category);
          int value;
          // Only slot 0 may take defaultValue; any other slot always takes its value from searchItems.
          if (GameState.currentSlot == 0)
          {
            if (GameState.useDefault)
            {
              value = GameState.defaultValue;
            }
            else
            {
              int pick = GameState.randomRange(0, GameState.indexes[category]);
              value = GameState.searchItems[category][pick];
            }
          }
          else
          {
            int pick = GameState.randomRange(0, GameState.indexes[category]);
            value = GameState.searchItems[category][pick];
          }
          GameState.append(GameState.valueGrid[GameState.currentSlot], value);
          // The count rises only after every append has run, so the new entry is complete before
          // the count includes it.
          GameState.counts[GameState.currentSlot] += 1;
        }
      }
      // The sound plays for every target 11, including when the pause menu appears or the unit was
      // already present.
      EventPlayer.playSound(29);
      break;
    }
  }

  public static void handleMenuAction(int action)
  {
    // Actions other than 0 and 3 are ignored.
    switch (action)
    {
    case 0: 
      if (GameState.flirtLesson < 0)
      {
        MenuUi.loadLayoutGroup(2);
        // The battle starts from the last chosen action, after layout group 2 is loaded and before
        // the screen changes to 1.
        BattleController2.loadBattle(GameState.lastAction);
        GameLoop.changeScreen(1);
      }
      break;
    case 3: 
      // lastAction is passed as a key, and then play resumes.
      BattleController2.handleKey(GameState.lastAction);
      GameLoop.resume();
      break;
    }
  }

  /**
   * Player units can proceed only in phase 0. On screen 16, kind 1 units also need a companion
   * (hasUnit).
   */
  public static boolean canProceed(PlayerUnit unit)
  {
    // A null unit never proceeds.
    if (unit == null) {
      return false;
    }
    if (GameState.screenId == 16) {
      if (unit.isPlayer()) {
        if (GameState.state != 0) {
          return false;
        }
      } else if ((unit.kind == 1) && (!GameState.hasUnit)) {
        return false;
      }
    }
    if ((unit.isPlayer()) && (GameState.state != 0)) {
      return false;
    }
    return true;
  }

  public static void updateTiles(TileMap map, int anim, int oldValue, int newValue)
  {
    // A null map or a negative animation leaves all tiles unchanged.
    if ((map == null) || (anim < 0)) {
      return;
    }
    int frameCount = map.getFrameCount(anim);
    for (int j = 0; j < frameCount; j++)
    {
      // Walks every frame of the animation and every cell of each frame, comparing the cell value
      // with oldValue.
      int frame = map.tileAt(anim, j);
      int cells = map.cellCount(frame);
      for (int cell = 0; cell < cells; cell++) {
        if (map.valueAt(frame, cell) == oldValue)
        {
          if ((map.flags & 0x4000) != 0)
          {
            // With bit 0x4000 of flags set, only the matching cell is rewritten. The byte cast
            // keeps the low 8 bits, so 300 is stored as 44.
            map.rowBytes[map.rowStart[frame] + cell] = ((byte)newValue);
          }
          else
          {
            // Otherwise fill runs with newValue once for each matching cell.
            map.fill(newValue);
          }
        }
      }
    }
  }

  public static void addSprite(TileMap map, int frame, int x, int y)
  {
    if ((map == null) || (frame < 0)) {
      return;
    }
    // The queue arrays are created on the first use.
    if (GameState.dirtyMaps == null) {
      initSprites();
    }
    // Once dirtyMax entries are queued, further entries are dropped. mergeDirtyRects then sees a
    // full queue and redraws everything.
    if (GameState.dirtyCount >= GameState.dirtyMax) {
      return;
    }
    GameState.dirtyMaps[GameState.dirtyCount] = map;
    GameState.dirtyIdx[GameState.dirtyCount] = frame;
    GameState.dirtyOffX[GameState.dirtyCount] = x;
    GameState.dirtyOffY[GameState.dirtyCount] = y;
    GameState.dirtyCount += 1;
  }

  public static void initSprites()
  {
    // Four parallel arrays of dirtyMax entries each. Calling this again discards any queued
    // entries.
    GameState.dirtyMaps = new TileMap[GameState.dirtyMax];
    GameState.dirtyIdx = new int[GameState.dirtyMax];
    GameState.dirtyOffX = new int[GameState.dirtyMax];
    GameState.dirtyOffY = new int[GameState.dirtyMax];
    GameState.dirtyCount = 0;
  }

  public static void setLayout(short[] values)
  {
    // Slopes 4..7 are divisors below, so a zero in any of them, or a null input, leaves the layout
    // null.
    if ((values == null) || (values[4] == 0) || (values[5] == 0) || (values[6] == 0) || (values[7] == 0))
    {
      GameState.layout = null;
      return;
    }
    // Entries 8..15 are derived below, and this overwrites whatever the input held in them.
    GameState.layout = new int[16];
    for (int i = 0; i < values.length; i++) {
      GameState.layout[i] = values[i];
    }
    int mag4 = Math.abs(GameState.layout[4]);
    int mag5 = Math.abs(GameState.layout[5]);
    int mag6 = Math.abs(GameState.layout[6]);
    int mag7 = Math.abs(GameState.layout[7]);
    // Splits the sprite size across the two slopes in proportion to the magnitudes, e.g.
    // spriteHeight 30 with magnitudes mag4=mag5=mag6=mag7=1 gives splitWidth = 30*1*1/(1+1) = 15.
    int splitWidth = GameEngine.viewWidth * mag5 * mag7 / (mag5 * mag6 + mag4 * mag7);
    int splitHeight = GameEngine.viewHeight * mag4 * mag6 / (mag4 * mag7 + mag5 * mag6);
    GameState.layout[11] = (GameState.layout[3] + splitWidth);
    // layout[10] depends on layout[11], so it must be computed after it.
    GameState.layout[10] = (GameState.layout[2] + (GameState.layout[11] - GameState.layout[3]) * GameState.layout[6] / GameState.layout[7]);
    GameState.layout[15] = (GameState.layout[3] + GameState.layout[5] + GameState.layout[7] - splitWidth);
    // layout[14] uses layout[15] before viewHeight is subtracted from it, so these two steps must
    // stay in this order.
    GameState.layout[14] = (GameState.layout[2] + GameState.layout[6] + (GameState.layout[15] - GameState.layout[3] - GameState.layout[7]) * GameState.layout[4] / GameState.layout[5]);
    GameState.layout[15] -= GameEngine.viewHeight;
    GameState.layout[8] = (GameState.layout[2] + GameState.layout[6] + splitHeight);
    GameState.layout[9] = mapLinear(GameState.layout[8]);
    GameState.layout[12] = (GameState.layout[2] + GameState.layout[4] - splitHeight);
    // In the same way, layout[13] uses layout[12] before viewWidth is subtracted from it.
    GameState.layout[13] = (GameState.layout[3] + (GameState.layout[12] - GameState.layout[2]) * GameState.layout[5] / GameState.layout[4]);
    GameState.layout[12] -= GameEngine.viewWidth;
  }

  public static int mapLinear(int pos)
  {
    // Maps a pos through slope layout[7]/layout[6] from anchor layout[2]/layout[3]. For example,
    // anchors 10/20, layout[6]=4, layout[7]=2 and pos=30 give 20 + 20*2/4 = 30.
    return GameState.layout[3] + (pos - GameState.layout[2]) * GameState.layout[7] / GameState.layout[6];
  }

  public static void initTables(int size)
  {
    MenuUi.loadResource(103, "/6");
    MenuUi.loadResource(88, "/6");
    // A size of zero or below falls back to 20 rows.
    if (size <= 0) {
      size = 20;
    }
    GameState.slotCells = new int[size][4];
    GameState.cursorCell = -1;
    GameState.cellCount = 0;
    GameState.rowLabels = new String[size];
    // Two position ints per row (size<<1) and six motion ints per row.
    GameState.cellPos = new int[size << 1];
    GameState.cellPosTarget = new int[size << 1];
    GameState.rowPercent = new int[size];
    GameState.cellMotion = new int[size * 6];
    GameState.cellCount = 0;
    GameState.visibleFlags = new boolean[size];
    GameState.resetFlags = new boolean[size];
    GameState.slotBuffer = new int[4];
    // Every row starts visible and marked for reset.
    for (int i = 0; i < GameState.visibleFlags.length; i++)
    {
      GameState.visibleFlags[i] = true;
      GameState.resetFlags[i] = true;
    }
    GameState.frameCounter = 0;
  }

  static void loadFlags()
  {
    if (GameState.subMissionBought == null)
    {
      // The array is sized from flagTemplate, but only the first four entries are read, so it
      // needs at least four.
      GameState.subMissionBought = new boolean[GameState.flagTemplate.length];
    }
    for (int i = 0; i < 4; i++) {
      // Only the byte value 1 becomes true.
      GameState.subMissionBought[i] = (GameState.getByte(GameState.saveBuffer, i + 1027) == 1);
    }
  }

  static void loadState()
  {
    // Byte 24 decides whether mission 26 may keep its saved state (see below).
    boolean keep26 = GameState.getByte(GameState.saveBuffer, 24) == 1;
    GameState.savedD = -1;
    GameState.savedF = -1;
    int i;
    if (GameState.missionState != null)
    {
      // Mission states start at byte 25, two bytes each.
      i = 25;
      for (int j = 0; j < GameState.missionState.length; j++)
      {
        GameState.missionState[j] = TileGameEngine.readShort(GameState.saveBuffer, i);
        i += 2;
        if (GameState.missionState[j] == 2)
        {
          // Mission 26 is never accepted here. A saved state of 2 for it is reset to 0 below.
          if (j == 26) continue;
          MissionManager.acceptMission(j);
          int action = MissionManager.getMissionField(j, 6);
          int objType = MissionManager.getMissionField(j, 7);
          // When several accepted missions qualify, the last one in index order sets savedD and
          // savedE.
          if ((action == 0) && (objType > 0))
          {
            GameState.savedD = objType;
            GameState.savedE = BitReader.getLevelField(objType, 4);
          }
        }
        else if (GameState.missionState[j] == 4)
        {
          MissionManager.addMission(j, (byte)0);
        }
      }
      // activeFlags is cleared after all missions are replayed.
      for (int j = 0; j < GameState.activeFlags.length; j++) {
        GameState.activeFlags[j] = 0;
      }
    }
    if (GameState.missionProgress == null) {
      GameState.missionProgress = new int[GameState.missionCount];
    }
    // Progress values are read as 4-byte ints from 79, and goals from 187.
    readInt(GameState.missionProgress, 1, 79);
    if (GameState.missionGoal == null) {
      GameState.missionGoal = new int[GameState.missionCount];
    }
    readInt(GameState.missionGoal, 1, 187);
    // When no special mission is active after loading, a random one is started.
    if (BattleController2.countActiveSpecial() <= 0) {
      BattleController2.startRandomMission();
    }
    GameLoop.resetFlags();
    // Mission 26's progress and goal are always reset. Its state and the saved fields are kept
    // only when byte 24 was 1 and its state is not 2.
    GameState.missionProgress[26] = 0;
    GameState.missionGoal[26] = 0;
    if ((!keep26) || (GameState.missionState[26] == 2))
    {
      GameState.savedD = -1;
      GameState.savedE = -1;
      GameState.missionState[26] = 0;
    }
    if (GameState.missionRows == null) {
      BattleController2.initMissionData();
    }
    // Rows are read as a row-major int grid from 295.
    readInt(GameState.missionRows, 2, 295);
    for (i = 0; i < GameState.missionRows.length; i++)
    {
      // Row i updates mission definition missionRangeStart + i. Columns 1..3 of the row go to
      // definition fields 8, 13 and 14.
      int j = GameState.missionRangeStart + i;
      GameState.missionDefs[j][8] = ((short)GameState.missionRows[i][1]);
      GameState.missionDefs[j][13] = ((short)GameState.missionRows[i][2]);
      GameState.missionDefs[j][14] = ((short)GameState.missionRows[i][3]);
      int column = GameState.missionRows[i][4];
      int value = GameState.missionRows[i][5];
      // Columns 9..11 take value, either all of them when column is -1 or only that column; the
      // rest become -1.
      for (int n = 9; n <= 11; n++) {
        // For example, column 10 with value 5 sets field 9 to -1, field 10 to 5 and field 11 to
        // -1.
        if ((column == -1) || (n == column)) {
          GameState.missionDefs[j][n] = ((short)value);
        } else {
          GameState.missionDefs[j][n] = -1;
        }
      }
    }
  }

  public static void applyEvent(PlayerUnit unit)
  {
    TileMap map;
    // A unit with no graphic, or a targetId of -1, queues nothing. Any other negative frame is
    // rejected by addSprite.
    if ((map = unit.getGraphicDef()) != null)
    {
      int frame = unit.targetId;
      if (frame == -1) {
        return;
      }
      addSprite(map, frame, unit.tileX, unit.tileY);
    }
  }

  public static int getBottomBound()
  {
    if (GameState.layout[15] > GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight) {
      return GameEngine.boundTop + GameEngine.boundHeight - GameEngine.viewHeight;
    }
    return GameState.layout[15];
  }

  public static void readBoolean(Object array, int dimensions, int offset)
  {
    int i;
    if (dimensions == 1)
    {
      boolean[] values = (boolean[])array;
      for (i = 0; i < values.length; i++) {
        // Any byte other than 1 reads as false.
        values[i] = (GameState.getByte(GameState.saveBuffer, offset + i) == 1);
      }
    }
    else if (dimensions == 2)
    {
      boolean[][] grid = (boolean[][])array;
      for (i = 0; i < grid.length; i++) {
        for (int j = 0; j < grid[0].length; j++) {
          grid[i][j] = (GameState.getByte(GameState.saveBuffer, offset + i * grid[0].length + j) == 1);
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
        // Energy drops before the switch, so an action value other than 0 or 3 also costs 3.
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
        // The helpers read from saveBuffer, so aliasing it to saveData first makes all of them
        // read the loaded record.
        byte[] b = GameState.saveBuffer = GameState.saveData;
        // Rebuilds the four decimal digits that saveGameState wrote. For example, 2,4,7,1 gives
        // 2471.
        GameState.saveId = b[0] * 1000 + b[1] * 100 + b[2] * 10 + b[3];
        GameState.state = TileGameEngine.readShort(b, 6);
        // Cash is read from offset 4 only. The copy at 22 is not read back.
        GameState.money = TileGameEngine.readShort(b, 4);
        GameState.level = TileGameEngine.readShort(b, 8);
        // The experience threshold is not stored. It is recomputed from the loaded level.
        GameState.expNeeded = MissionManager.getExpRequirement(GameState.level);
        GameState.coins = TileGameEngine.readShort(b, 10);
        GameState.expPoints = TileGameEngine.readShort(b, 12);
        GameState.health = TileGameEngine.readShort(b, 14);
        GameState.heroTint = TileGameEngine.readShort(b, 16);
        GameState.energy = TileGameEngine.readShort(b, 18);
        GameState.flirtLesson = TileGameEngine.readShort(b, 20);
        GameState.heroOutfit[0] = TileGameEngine.readShort(b, 367);
        GameState.heroOutfit[3] = TileGameEngine.readShort(b, 369);
        GameState.heroOutfit[4] = TileGameEngine.readShort(b, 371);
        GameState.heroOutfit[5] = TileGameEngine.readShort(b, 373);
        GameState.heroOutfit[8] = TileGameEngine.readShort(b, 375);
        GameState.heroOutfit[9] = TileGameEngine.readShort(b, 377);
        GameState.heroOutfit[10] = TileGameEngine.readShort(b, 379);
        // readShort ignores its offset argument and reads from 383 in any case.
        readShort(GameState.cellGrid, 2, 383);
        readInt(GameState.counters, 1, 967);
        readBoolean(GameState.switches, 1, 983);
        // loadFlags reads bytes 1027..1030 of the buffer set just above.
        loadFlags();
        for (int i = 0; i < GameState.purchaseCounts.length; i++) {
            GameState.purchaseCounts[i] = TileGameEngine.readShort(b, 1013 + (i << 1));
        }
        GameState.hardMode = b[1031] == 1;
        GameState.hasUnit = b[1276] == 1;
        // When the flag byte is not 1, the companion fields keep their values in memory.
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
        // The mission and page loaders run after every directly stored field is in place, and hero
        // stats are computed after them.
        loadState();
        MissionManager.loadSaveData();
        ItemStore.loadProgress();
        ItemStore.loadRecords();
        BitReader.computeHeroStats();
        // Play resumes in district 15, because the record stores no location.
        GameState.loadLevel(15);
    }

}
