/*
 * Runs a game's per-frame work through static methods that share state held in static fields of
 * GameState, GameEngine and PlayerUnit. changeScreen queues a screen in pendingScreen and asks for
 * resources. The queued screen takes effect only when processScreenChange copies it into gameMode.
 * drawScene then branches on gameMode to choose what to draw, and handleKeys turns key codes into
 * menu, mission-list and screen actions. Layer elements are short arrays in GameEngine.layers:
 * columns 2 and 3 hold a position, and the other columns hold sizes, sheet and frame ids, string
 * ids or counters, depending on which method reads them. stateTimer links several methods: camera
 * scrolls, resume and some panels set it to 2, and updateAll spends one full unit redraw of it per
 * call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All members are static and act on fields of GameState, GameEngine and PlayerUnit, so every call
 * reads or changes global game state rather than an object of this class.
 */
public final class GameLoop
{

    /**
     * Tears down the current scene so the next one starts from empty state. The save check runs
     * first, then menus, units and sprites are released, then cached references and counters are
     * nulled or zeroed. Location 16 then attaches its sprites again at the end, after everything
     * before it has been cleared.
     */
    public static final void resetScene()
    {
        // The save happens before any field is cleared, so GameStateIO still sees the scene as it
        // was; below 10000 frames nothing is saved here.
        if (GameState.frameCount >= 10000)
            GameStateIO.saveGameState(false);

        GameMenu.clearSceneState();
        PlayerUnit.clearAll();

        // Each slot from 0 to spriteCount - 1 is destroyed while spriteCount still holds the old
        // value; zeroing the count first would make this loop run zero times.
        for (int i = 0; i < GameState.spriteCount; i++)
            SpriteView.destroySprite(i);

        GameState.spriteCount = 0;
        // After these assignments player, focusUnit and the caches stay null until a new scene
        // fills them, so code that runs in between, such as drawScene's focus marker or result
        // panel, must not rely on them.
        GameState.player = null;
        GameState.focusUnit = null;
        GameState.tempLayer = null;
        GameState.pendingScreen = -1;
        GameState.overlayTarget = null;
        MenuUi.clearState();
        GameState.unitCache = null;
        GameState.extraUnits = null;
        GameState.extraUnitCount = 0;
        GameState.unitList = null;
        GameState.pendingEvent = null;
        GameState.slotCount = 0;
        GameState.cachedLayer = null;
        GameState.extraCount = 0;
        GameState.menuCache = null;
        GameState.textCache = null;
        GameState.spriteCache = null;
        GameState.tileCache = null;

        // sceneTimer restarts at 0 only when sceneData is present; with no scene data the old
        // timer value is left as it was.
        if (GameState.sceneData != null)
            GameState.sceneTimer = 0;

        if (GameState.screenId == 16)
        {
            // Mode 16 re-attaches the sprite array (the search queue's sheets) and then the default
            // sprite (the hero's sheet 28, as a restock does), in that order, and reseeds the random
            // source after attaching. A timed event there ends with its place.
            BitReader.reset();
            GameState.timerVisible = false;

            // Without a sprite array, neither the array nor sheet 28 is attached, but the bit
            // reader and random source are still reset and the timer panel is still hidden.
            if (GameState.spriteArray != null)
            {
                GameState.attach(GameState.spriteArray);
                BattleController.register(GameState.sprites[28]);
            }

            RandomSource.reset();
        }
    }

    /**
     * Applies a screen queued by changeScreen. pendingScreen is cleared before the mode's entry
     * work runs, so entry work that queues another screen keeps it for the next call instead of
     * having it wiped. Modes other than 0 and 3 get only the gameMode assignment.
     */
    public static final void processScreenChange()
    {
        // A negative value, -1 after resetScene or after a previous call, means nothing is queued.
        if (GameState.pendingScreen < 0)
            return;

        GameState.gameMode = GameState.pendingScreen;
        GameState.pendingScreen = -1;

        // Mode 3 hands the current subState to ItemStore; drawScene's mode 3 branch switches on
        // the same subState.
        if (GameState.gameMode == 3)
        {
            ItemStore.enterMode(GameState.subState);
            return;
        }

        // Entering mode 0 recomputes modalOpen from inDialog, so a modalOpen left set by earlier
        // drawing, such as the tutorial branch, matches inDialog again.
        if (GameState.gameMode == 0)
        {
            updateFlags();
            return;
        }
    }

    /**
     * Same call as drawLabel: null text, flag false and zero offsets, so the element is drawn from
     * its own row with no shift.
     */
    public static final void drawEntry(int layer, int index)
    {
        GameState.drawText(GameState.graphics, null, layer, index, false, 0, 0);
    }

    /**
     * This walks the units matching 123 and returns the first one whose typeId matches, or null
     * when nothing matches.
     */
    public static final PlayerUnit findUnit(int typeId)
    {
        PlayerUnit unit = null;
        // The walk state lives in PlayerUnit's static iterator, so it is reset here, and the walk
        // must finish before another method starts its own walk.
        PlayerUnit.resetIterator();

        do
        {
            // The done check comes before each fetch, so an empty unit list returns null without
            // calling nextStopType.
            if (PlayerUnit.isIteratorDone())
                return null;

            // Null results from nextStopType are passed over like non-matching kinds, and the loop
            // keeps fetching until a unit whose kind equals typeId turns up.
            unit = PlayerUnit.nextStopType(123);
        } while (unit == null || unit.kind != typeId);

        return unit;
    }

    /**
     * Removes every unit from the nextMatching(13) walk whose getGroup() equals group. A negative
     * group returns before the iterator is reset, so a walk already in progress is left untouched.
     */
    public static final void removeUnitsOfGroup(int group)
    {
        if (group < 0)
            return;

        PlayerUnit.resetIterator();

        do
        {
            if (PlayerUnit.isIteratorDone())
                break;

            PlayerUnit unit;

            // Null results are skipped. Only the group check decides removal, and it uses
            // getGroup() rather than the group field that updateAll reads.
            if ((unit = PlayerUnit.nextMatching(13)) != null && unit.getGroup() == group)
                unit.remove();
        } while (true);
    }

    /**
     * Writes 0 through setCell with column argument 17. countHit increments that same column and
     * fitsText compares it with a page count, so a later countHit on this element starts again
     * from 1.
     */
    public static final void markCell(int layer, int index)
    {
        MapHelper.setCell(layer, index, 17, 0);
    }

    /**
     * Flags every unit from the nextMatching(12) walk as removed without unlinking it. updateAll's
     * repaint pass then skips those units, but its timed full-redraw pass over the linked layers
     * does not check the flag.
     */
    public static final void updateUnits()
    {
        PlayerUnit.resetIterator();

        do
        {
            if (PlayerUnit.isIteratorDone())
                break;

            PlayerUnit unit;

            if ((unit = PlayerUnit.nextMatching(12)) != null)
                unit.setRemoved(true);
        } while (true);
    }

    /**
     * Null is returned unchanged. When "@@@" appears, GameState.replaceText swaps it for
     * GameState.marker; text without the mark is returned as the same string.
     */
    public static final String replaceMarks(String text)
    {
        if (text == null)
            return text;

        if (text.indexOf("@@@") >= 0)
            text = GameState.replaceText(text, "@@@", GameState.marker);

        return text;
    }

    /**
     * Moves scrollPosA by step. Adding clamps to scrollMaxA: pos 90, step 15 and max 100 give 105,
     * which is not below 100, so pos becomes 100. Subtracting is all or nothing: pos 10 with step
     * 15 would reach -5, so pos stays 10 instead of becoming 0.
     */
    public static final void adjustScroll(int step, boolean add)
    {
        if (add)
        {
            // Strict less-than sends a sum exactly equal to the max through the clamp branch as
            // well, with the same result.
            if (GameState.scrollPosA + step < GameState.scrollMaxA)
                GameState.scrollPosA += step;
            else
                GameState.scrollPosA = GameState.scrollMaxA;
        }
        else
        {
            if (GameState.scrollPosA - step >= 0)
                GameState.scrollPosA -= step;
        }

        return;
    }

    /**
     * Draws and repaints the units. While stateTimer is positive, every animated, visible unit is
     * drawn in this order: layer 0, layer 1 for groups 0 to 4, the extras, layer 2, layer 3; then
     * the timer drops by one. After that, on every call, the random source ticks and the
     * non-removed units that overlap the view are repainted: layer 1 for groups 0 to 4, the
     * extras, and layers 2 and 3. Layer 0 takes no part in this second pass.
     */
    private static final void updateAll()
    {
        if (GameState.stateTimer > 0)
        {
            // pendingUpdate is cleared only when a full redraw actually starts; with stateTimer at
            // 0 it keeps its value.
            GameState.pendingUpdate = false;
            PlayerUnit unit = PlayerUnit.layerHeads[0];

            while (unit != null)
            {
                if (unit.isAnimated() && unit.isVisible())
                    unit.draw();

                unit = unit.next;
            }

            unit = PlayerUnit.layerHeads[1];

            while (unit != null)
            {
                // On layer 1 only groups 0 to 4 are drawn, both in this pass and in the repaint
                // pass below, so units of other groups there are never drawn by this method.
                if (unit.group >= 0 && unit.group <= 4 && unit.isAnimated() && unit.isVisible())
                    unit.draw();

                unit = unit.next;
            }

            // Extras live in an array limited by extraUnitCount rather than in a linked list, so
            // null slots are skipped; removed extras are skipped here too.
            for (int i = 0; i < GameState.extraUnitCount; i++)
                if (GameState.extraUnits[i] != null && !GameState.extraUnits[i].removed && GameState.extraUnits[i].isAnimated() && GameState.extraUnits[i].isVisible())
                    GameState.extraUnits[i].draw();

            unit = PlayerUnit.layerHeads[2];

            while (unit != null)
            {
                if (unit.isAnimated() && unit.isVisible())
                    unit.draw();

                unit = unit.next;
            }

            unit = PlayerUnit.layerHeads[3];

            while (unit != null)
            {
                if (unit.isAnimated() && unit.isVisible())
                    unit.draw();

                unit = unit.next;
            }

            // Decrementing once per call makes stateTimer a count of remaining full redraws: a
            // value of 2 covers this call and the next, and after that only the repaint pass runs.
            GameState.stateTimer--;
        }

        // From here on the code runs on every call, whatever the value of stateTimer.
        RandomSource.tick();
        PlayerUnit unit = PlayerUnit.layerHeads[1];

        while (unit != null)
        {
            // Removed units are stepped past before computeBounds is called, so they are neither
            // patched nor drawn.
            if (unit.removed)
            {
                unit = unit.next;
                continue;
            }

            int[] rect;

            // The && chain calls computeBounds only for groups 0 to 4, and rect keeps its result
            // for the call that follows; units outside the view are skipped.
            if (unit.group >= 0 && unit.group <= 4 && PlayerUnit.overlapsView((rect = unit.computeBounds())))
            {
                // Animated units go to ItemStore.repaintUnit with their bounds. Still units have
                // their bounds added as a patch in GameMenu and are then drawn directly. The
                // extras and layers 2 and 3 below use the same split.
                if (unit.isAnimated())
                    ItemStore.repaintUnit(unit, rect);
                else
                {
                    GameMenu.addPatch(rect);
                    unit.draw();
                }
            }

            unit = unit.next;
        }

        // One rect variable serves the extras and both remaining layers; each overlap test
        // overwrites it before it is used.
        int[] rect;

        for (int i = 0; i < GameState.extraUnitCount; i++)
            if (GameState.extraUnits[i] != null && !GameState.extraUnits[i].removed && PlayerUnit.overlapsView((rect = GameState.extraUnits[i].computeBounds())))
                if (GameState.extraUnits[i].isAnimated())
                    ItemStore.repaintUnit(GameState.extraUnits[i], rect);
                else
                {
                    GameMenu.addPatch(rect);
                    GameState.extraUnits[i].draw();
                }

        // Layer 0 has no repaint pass here; its units are drawn only during the timed full redraw.
        PlayerUnit layer2Unit = PlayerUnit.layerHeads[2];

        while (layer2Unit != null)
        {
            if (layer2Unit.removed)
            {
                layer2Unit = layer2Unit.next;
                continue;
            }

            if (PlayerUnit.overlapsView((rect = layer2Unit.computeBounds())))
                if (layer2Unit.isAnimated())
                    ItemStore.repaintUnit(layer2Unit, rect);
                else
                {
                    GameMenu.addPatch(rect);
                    layer2Unit.draw();
                }

            layer2Unit = layer2Unit.next;
        }

        PlayerUnit layer3Unit = PlayerUnit.layerHeads[3];

        while (layer3Unit != null)
        {
            if (layer3Unit.removed)
            {
                layer3Unit = layer3Unit.next;
                continue;
            }

            if (PlayerUnit.overlapsView((rect = layer3Unit.computeBounds())))
                if (layer3Unit.isAnimated())
                    ItemStore.repaintUnit(layer3Unit, rect);
                else
                {
                    GameMenu.addPatch(rect);
                    layer3Unit.draw();
                }

            layer3Unit = layer3Unit.next;
        }
    }

    /**
     * Unlinks units of kind 99 or 100 found by the nextStopType(123) walk, the same filter
     * findUnit uses.
     */
    public static final void clearSpecial()
    {
        PlayerUnit.resetIterator();

        do
        {
            if (PlayerUnit.isIteratorDone())
                break;

            PlayerUnit unit;

            if ((unit = PlayerUnit.nextStopType(123)) != null)
                if (unit.kind == 99 || unit.kind == 100)
                {
                    unit.unlink();

                    // removeItem runs only while the extras array exists; after resetScene nulls
                    // the array, units are unlinked without it.
                    if (GameState.extraUnits != null)
                        GameMenu.removeItem(unit);
                }
        } while (true);

        return;
    }

    /**
     * modalOpen mirrors inDialog as of this call; drawScene's tutorial branch may set it true
     * again on a later frame.
     */
    public static final void updateFlags()
    {
        if (GameState.inDialog)
            GameState.modalOpen = true;
        else
            GameState.modalOpen = false;
    }

    /**
     * Steps fadeLevel with adjustLevel and reports where it ends up: 2 when it is 0, 1 when it is
     * 10 or more, and 0 otherwise.
     */
    public static final int updateFade(int step)
    {
        // A level of 0 or above 10 stays put; every other value, including negatives and exactly
        // 10, is stepped. Example: level 12 is not stepped and returns 1; level 3 stepped down to
        // 0 returns 2 in the same call.
        boolean fading = GameState.fadeLevel == 0 || GameState.fadeLevel > 10 ? false : true;

        if (fading)
            GameState.fadeLevel = GameState.adjustLevel(step, GameState.fadeLevel);

        if (GameState.fadeLevel == 0)
            return 2;

        if (GameState.fadeLevel >= 10)
            return 1;
        else
            return 0;
    }

    /**
     * This writes element index of layer 4 as x, y, right and bottom, where right = x + width
     * (column 5) and bottom = y + height (column 6). For example, x=10 and w=20 give right=30. The
     * layer argument is not used: the element always comes from layer 4.
     */
    public static final void getEdges(int[] out, int layer, int index)
    {
        // Unlike getCellBounds, which returns width and height from columns 5 and 6, this returns
        // the far edges by adding those columns to the position.
        short[] cell = GameEngine.layers[4][index];
        out[0] = cell[2];
        out[1] = cell[3];
        out[2] = cell[5] + out[0];
        out[3] = cell[6] + out[1];
    }

    /**
     * Draws one frame. Outside overlay mode it sets up the view rect, trims cachedRows to 30 rows
     * and then draws by gameMode. Mode 0 draws units, layer 7 panels, timers and the focus marker;
     * 1 the BattleController2 screens by menuState; 2 tiles and the scene handler; 3 sub-screens
     * by subState; 4 two bars and lessons on layer 11; 5 the board and pause menu; 6 the care
     * screen; 7 a frame update only; 8 prompts by state. In overlay mode the switch is skipped and
     * GameMenu draws over the screen.
     */
    public static final void drawScene()
    {
        if (!GameState.overlayMode)
        {
            // With sprites loaded, the view rect is 0, 0, -1, -1 and is passed to
            // SpriteView.setViewport. Without sprites it spans the full screen, and SpriteView is
            // not called.
            if (GameState.spriteCount > 0)
            {
                GameState.viewRect[0] = 0;
                GameState.viewRect[1] = 0;
                GameState.viewRect[2] = -1;
                GameState.viewRect[3] = -1;
                SpriteView.setViewport(0, GameState.viewRect);
            }
            else
            {
                GameState.viewRect[0] = 0;
                GameState.viewRect[1] = 0;
                GameState.viewRect[2] = GameState.screenWidth;
                GameState.viewRect[3] = GameState.screenHeight;
            }

            // viewOffset is zeroed on every non-overlay frame, before any mode draws.
            GameState.viewOffset = 0;

            // cachedRows is created with 30 rows on first use. A longer array is cut to 30: with
            // 40 rows, rows 0 to 29 move into a fresh array and are nulled in the old one, and
            // rows 30 to 39 are dropped. A shorter array is kept as it is.
            if (GameState.cachedRows == null)
                GameState.cachedRows = new int[30][];
            else if (GameState.cachedRows.length > 30)
            {
                int[][] resized = new int[30][];

                for (int i = 0; i < 30; i++)
                {
                    resized[i] = GameState.cachedRows[i];
                    GameState.cachedRows[i] = null;
                }

                GameState.cachedRows = resized;
            }

            switch (GameState.gameMode)
            {
                case 0:
                    // skipFrame suppresses this whole pass; the focus marker below also checks it.
                    if (!GameState.skipFrame)
                    {
                        // Units are drawn before the layer 7 cells, so the panels, text and
                        // buttons drawn afterwards appear over them.
                        updateAll();

                        if (GameState.screenId == 16)
                        {
                            // While blockInput is set, all cells 45 to 56 of layer 7 are
                            // considered; otherwise only cell 55 is. The element type picks the
                            // draw: 1 a button, 2 a panel, 3 text, which is filled only for cells
                            // 48, 51, 53 and 56.
                            for (int i = 45; i <= 56; i++)
                                if (GameState.blockInput || i == 55)
                                {
                                    // While ItemStore reports empty, every cell is skipped, though
                                    // the loop still runs through them.
                                    if (ItemStore.isEmpty())
                                        continue;

                                    switch (MapHelper.getElementType(7, i))
                                    {
                                        case 1:
                                            // The button is marked selected when its index equals
                                            // selectedSlot, passed through gateByIdle.
                                            GameState.drawButton(7, i, TileGameEngine.gateByIdle(i == GameState.selectedSlot), false);
                                            break;
                                        case 2:
                                            GameState.setPanelState(7, i);
                                            break;
                                        case 3:
                                            if (i == 48)
                                            {
                                                // minutes and seconds left on the level timer
                                                long currentTime = System.currentTimeMillis();
                                                long remaining;
                                                // Time left is the limit in minutes times 60000,
                                                // minus the milliseconds elapsed since startTimes.
                                                // Example: a limit of 5 with 83000 ms elapsed leaves
                                                // 217000 ms, so minutes is 3 and seconds 37, shown
                                                // as 3:37.
                                                int minutes = (int)((remaining = GameState.timeLimits[GameState.targetRow][6] * 60 * 1000 - (currentTime - GameState.startTimes[GameState.targetRow])) / 1000L / 60L);
                                                int seconds;
                                                String timeText;

                                                // Seconds below 10 get a leading 0, so 7 seconds
                                                // shows as 3:07 rather than 3:7.
                                                if ((seconds = (int)(remaining / 1000L % 60L)) < 10)
                                                    timeText = new StringBuffer().append(minutes).append(":").append("0").append(seconds).toString();
                                                else
                                                    timeText = new StringBuffer().append(minutes).append(":").append(seconds).toString();

                                                GameState.drawText(GameState.graphics, timeText, 7, i, false, 0, 0);
                                            }
                                            else if (i == 51)
                                            {
                                                // Score and goal for the target row are shown as
                                                // score/goal, for example 4/10.
                                                String scoreText = new StringBuffer().append(GameState.eventScores[GameState.targetRow]).append("/").append(GameState.eventGoals[GameState.targetRow]).toString();
                                                GameState.drawText(GameState.graphics, scoreText, 7, i, false, 0, 0);
                                            }
                                            else if (i == 56)
                                            {
                                                // The label is a string id taken from
                                                // RandomSource.getValue(16, targetRow).
                                                String labelText = GameState.getString(RandomSource.getValue(16, GameState.targetRow));
                                                GameState.drawText(GameState.graphics, labelText, 7, i, false, 0, 0);
                                            }
                                            else if (i == 53)
                                            {
                                                // The badge count from BitReader is shown over
                                                // counter, in the same a/b form.
                                                String countText = new StringBuffer().append(BitReader.countBadges()).append("/").append(GameState.counter).toString();
                                                GameState.drawText(GameState.graphics, countText, 7, i, false, 0, 0);
                                            }

                                            break;
                                    }
                                }

                            // Each search point queued at the spot drives the panel cells 59 to 101.
                            // Its state (kind) 4, 5 and 6 picks which range of cells applies.
                            for (int point = 0; point < GameState.objectCounts[GameState.currentSlot]; point++)
                            {
                                // The queue entry is an index into objectData. Columns 8, 7, 6, 5
                                // and 11 are read once per point into the locals below, which the
                                // cell cases then test or print.
                                int objectId = GameState.objectIndex[GameState.currentSlot][point];
                                short hp = GameState.objectData[objectId][8];
                                short shield = GameState.objectData[objectId][7];
                                short ammo = GameState.objectData[objectId][6];
                                short power = GameState.objectData[objectId][5];
                                short speed = GameState.objectData[objectId][11];
                                int kind = GameState.objectKind[GameState.currentSlot][point];

                                // The whole cell range is walked once per point, and each cell's
                                // element type decides which case runs. Within a case, the point's
                                // kind and the cell number decide what, if anything, is drawn.
                                for (int cell = 59; cell < 102; cell++)
                                    switch (MapHelper.getElementType(7, cell))
                                    {
                                        case 1:
                                            boolean selected = TileGameEngine.gateByIdle(cell == GameState.selectedCommand);

                                            if (kind == 5 && cell >= 62 && cell <= 73)
                                            {
                                                // When BattleController already holds this object,
                                                // buttons 64 and 66 are not drawn; break leaves the
                                                // switch for this cell only.
                                                if ((cell == 64 || cell == 66) && BattleController.containsSlot(objectId))
                                                    break;

                                                GameState.drawButton(7, cell, selected, false);
                                            }

                                            if (kind == 6 && cell >= 85 && cell <= 99)
                                            {
                                                // For kind 6, each button cell from 85 to 99 sets
                                                // progressFlag to 1 and stateTimer to 2 before the
                                                // skip check. Units therefore get full redraws on
                                                // the next two updateAll calls even when the button
                                                // itself is not drawn.
                                                GameState.progressFlag = 1;
                                                GameState.stateTimer = 2;

                                                // Button 99 is hidden while state is 6.
                                                if (cell == 99 && GameState.state == 6)
                                                    break;

                                                GameState.drawButton(7, cell, selected, false);
                                            }

                                            break;
                                        case 2:
                                            if (kind == 4 && cell >= 59 && cell <= 60)
                                            {
                                                BitReader.adjustCamera(cell);

                                                if (cell == 60)
                                                {
                                                    // The bar is clipped to a share of the cell's width.
                                                    // tmpRect holds left, top, right and bottom, so with
                                                    // left 20 and right 120 the width is 100; a percent
                                                    // of 35 gives a 35 pixel clip, and only that part of
                                                    // panel 60 shows. The full-screen clip is restored
                                                    // right after.
                                                    MapHelper.getTileBounds(GameState.tmpRect, 7, cell);
                                                    int left = GameState.tmpRect[0];
                                                    int top = GameState.tmpRect[1];
                                                    int w = GameState.tmpRect[2] - GameState.tmpRect[0];
                                                    int h = GameState.tmpRect[3] - GameState.tmpRect[1];
                                                    int fillW = w * GameState.percents[GameState.currentSlot][point] / 100;
                                                    GameState.setClip(GameState.graphics, left, top, fillW, h);
                                                    GameState.setPanelState(7, cell);
                                                    GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                                                }
                                                else
                                                    GameState.setPanelState(7, cell);
                                            }

                                            if (kind == 5)
                                            {
                                                // Cells 76, 78 and 80 show only with positive
                                                // shield, hp and ammo. Cell 69 needs speed above 0
                                                // and cell 70 needs speed of 0 or less, so exactly
                                                // one of the two is drawn for a point.
                                                if (cell >= 62 && cell <= 81)
                                                    if (!(cell == 76 && shield <= 0) && !(cell == 78 && hp <= 0) && !(cell == 80 && ammo <= 0) && !(cell == 69 && speed <= 0) && !(cell == 70 && speed > 0))
                                                        GameState.setPanelState(7, cell);

                                                // Cell 83 is drawn whenever BattleController holds
                                                // the object; this check does not depend on the
                                                // current cell number.
                                                if (BattleController.containsSlot(objectId))
                                                    GameState.setPanelState(7, 83);
                                            }

                                            // Kind 6 uses the same rules further along the range:
                                            // 92, 94 and 96 for shield, hp and ammo, and 87 and 88
                                            // for the speed pair.
                                            if (kind == 6)
                                                if (cell >= 85 && cell <= 99 || cell == 102)
                                                    if (!(cell == 92 && shield <= 0) && !(cell == 94 && hp <= 0) && !(cell == 96 && ammo <= 0) && !(cell == 87 && speed <= 0) && !(cell == 88 && speed > 0))
                                                        GameState.setPanelState(7, cell);

                                            break;
                                        case 3:
                                            if (kind == 4 && cell == 61)
                                            {
                                                BitReader.adjustCamera(cell);
                                                drawEntry(7, cell);
                                            }

                                            if (kind == 5)
                                            {
                                                // When BattleController holds the object, cells 65
                                                // and 67 show element 84's text instead.
                                                if (cell == 65 || cell == 67)
                                                {
                                                    if (BattleController.containsSlot(objectId))
                                                        drawEntry(7, 84);
                                                    else
                                                        drawEntry(7, cell);
                                                }
                                                else if (cell == 68)
                                                {
                                                    // The power value is written into column 11 of
                                                    // element 68 before the draw; fitsText reads that
                                                    // column as the element's string id when no text is
                                                    // given.
                                                    MapHelper.setCell(7, cell, 11, power);
                                                    drawEntry(7, cell);
                                                }
                                                else if (cell == 71)
                                                {
                                                    // A speed of 0 or less falls back to column 12 of
                                                    // the object row. The local itself changes, so any
                                                    // later use of speed for this point sees the
                                                    // fallback value.
                                                    if (speed <= 0)
                                                        speed = GameState.objectData[objectId][12];

                                                    // The speed is shown through formatWithCommas rather
                                                    // than as a plain number.
                                                    String labelText = RandomSource.formatWithCommas(speed);
                                                    GameState.drawText(GameState.graphics, labelText, 7, cell, false, 0, 0);
                                                }
                                                else if (cell == 77)
                                                {
                                                    if (shield > 0)
                                                    {
                                                        // Values of 0 or less print nothing, matching the
                                                        // panel cells that are hidden for the same values.
                                                        String shieldText = new StringBuffer().append("").append(shield).toString();
                                                        GameState.drawText(GameState.graphics, shieldText, 7, cell, false, 0, 0);
                                                    }
                                                }
                                                else if (cell == 79)
                                                {
                                                    if (hp > 0)
                                                    {
                                                        String hpText = new StringBuffer().append("").append(hp).toString();
                                                        GameState.drawText(GameState.graphics, hpText, 7, cell, false, 0, 0);
                                                    }
                                                }
                                                else if (cell == 81)
                                                {
                                                    if (ammo > 0)
                                                    {
                                                        String ammoText = new StringBuffer().append("").append(ammo).toString();
                                                        GameState.drawText(GameState.graphics, ammoText, 7, cell, false, 0, 0);
                                                    }
                                                }
                                                else if (cell == 75)
                                                {
                                                    // Column 9 of the object row goes into column 11 of
                                                    // element 75 before the draw, the same way power
                                                    // goes into cell 68.
                                                    MapHelper.setCell(7, cell, 11, GameState.objectData[objectId][9]);
                                                    drawEntry(7, cell);
                                                }
                                            }

                                            // Kind 6 mirrors the kind 5 text cells with its own
                                            // numbers: 86 for power, 89 for speed, 93, 95 and 97
                                            // for shield, hp and ammo, and 91 for column 9; cell
                                            // 100 is drawn with its own text.
                                            if (kind == 6)
                                                if (cell == 100)
                                                    drawEntry(7, cell);
                                                else if (cell == 86)
                                                {
                                                    MapHelper.setCell(7, cell, 11, power);
                                                    drawEntry(7, cell);
                                                }
                                                else if (cell == 89)
                                                {
                                                    if (speed <= 0)
                                                        speed = GameState.objectData[objectId][12];

                                                    String labelText = RandomSource.formatWithCommas(speed);
                                                    GameState.drawText(GameState.graphics, labelText, 7, cell, false, 0, 0);
                                                }
                                                else if (cell == 93)
                                                {
                                                    if (shield > 0)
                                                    {
                                                        String shieldText = new StringBuffer().append("").append(shield).toString();
                                                        GameState.drawText(GameState.graphics, shieldText, 7, cell, false, 0, 0);
                                                    }
                                                }
                                                else if (cell == 95)
                                                {
                                                    if (hp > 0)
                                                    {
                                                        String hpText = new StringBuffer().append("").append(hp).toString();
                                                        GameState.drawText(GameState.graphics, hpText, 7, cell, false, 0, 0);
                                                    }
                                                }
                                                else if (cell == 97)
                                                {
                                                    if (ammo > 0)
                                                    {
                                                        String ammoText = new StringBuffer().append("").append(ammo).toString();
                                                        GameState.drawText(GameState.graphics, ammoText, 7, cell, false, 0, 0);
                                                    }
                                                }
                                                else if (cell == 91)
                                                {
                                                    MapHelper.setCell(7, cell, 11, GameState.objectData[objectId][9]);
                                                    drawEntry(7, cell);
                                                }

                                            break;
                                        case 5:
                                            if (kind == 5 && cell == 73)
                                            {
                                                // Column 4 of the object row picks the frame and
                                                // offsets: values 0, 1, 2 or 5, and 3 each set a
                                                // frame. Any other value leaves frameId at -1 with
                                                // zero offsets.
                                                int frameId = -1;
                                                int offsetX = 0;
                                                int offsetY = 0;

                                                switch (GameState.objectData[objectId][4])
                                                {
                                                    case 0:
                                                        frameId = 47;
                                                        offsetX = 1;
                                                        break;
                                                    case 1:
                                                        frameId = 45;
                                                        offsetX = 4;
                                                        break;
                                                    case 2:
                                                    case 5:
                                                        frameId = 46;
                                                        offsetX = 4;
                                                        break;
                                                    case 3:
                                                        frameId = 48;
                                                        offsetX = 2;
                                                        offsetY = 12;
                                                        break;
                                                }

                                                // Drawing is clipped to element 73, and the sprite
                                                // is placed at the element's stored x and y plus the
                                                // offsets. Example: value 3 with base 40, 100 draws
                                                // frame 48 at 42, 112. The clip returns to full
                                                // screen afterwards.
                                                BattleController.clipToElement(7, cell);
                                                short baseX = GameEngine.layers[7][cell][2];
                                                short baseY = GameEngine.layers[7][cell][3];
                                                // The sprite comes from spriteArray at the point's
                                                // own index, so point 0 uses the first sheet.
                                                GameState.spriteArray[point].drawSprite(GameState.graphics, frameId, baseX + offsetX, baseY + offsetY, 0, 0, 0);
                                                GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                                            }

                                            break;
                                    }
                            }

                            ItemStore.drawTitleHints();

                            if (GameState.timerVisible)
                            {
                                // Before elements 103 to 112 are drawn, column 11 of element 104
                                // is set to 1134 and column 7 of element 110 to 3. The remaining
                                // time then goes to element 106, computed the same way as for cell
                                // 48.
                                MapHelper.setCell(7, 104, 11, 1134);
                                MapHelper.setCell(7, 110, 7, 3);
                                MapHelper.setCell(7, 104, 11, 1134);
                                GameState.drawRange(GameState.graphics, 7, 103, 112, GameState.selectedSlot, true);
                                long currentTime = System.currentTimeMillis();
                                long remaining;
                                int minutes = (int)((remaining = GameState.timeLimits[GameState.targetRow][6] * 60 * 1000 - (currentTime - GameState.startTimes[GameState.targetRow])) / 1000L / 60L);
                                int seconds;
                                String timeText;

                                if ((seconds = (int)(remaining / 1000L % 60L)) < 10)
                                    timeText = new StringBuffer().append(minutes).append(":").append("0").append(seconds).toString();
                                else
                                    timeText = new StringBuffer().append(minutes).append(":").append(seconds).toString();

                                GameState.drawText(GameState.graphics, timeText, 7, 106, false, 0, 0);
                            }

                            // While bonusVisible holds, each frame draws elements 103 to 104 and
                            // 115 to 118, plays sound 31 and sets stateTimer to 2, so the sound
                            // call and the unit redraws repeat on every such frame.
                            if (GameState.bonusVisible)
                            {
                                MapHelper.setCell(7, 104, 11, 72);
                                GameState.drawRange(GameState.graphics, 7, 103, 104, GameState.selectedSlot, true);
                                EventPlayer.playSound(31);
                                GameState.stateTimer = 2;
                                GameState.drawRange(GameState.graphics, 7, 115, 118, GameState.selectedSlot, true);
                            }

                            ItemStore.drawHelpPanel();

                            // The result panel sets animation 3 on the player's sprite every
                            // frame, so player must be set while resultVisible is true. The goal
                            // goes into element 131 and the remaining time into 133.
                            if (GameState.resultVisible)
                            {
                                GameState.player.sprite.setAnimation(3, -1);
                                GameState.drawRange(GameState.graphics, 7, 127, 136, GameState.selectedSlot, true);
                                String scoreText = new StringBuffer().append("").append(GameState.eventGoals[GameState.targetRow]).toString();
                                GameState.drawText(GameState.graphics, scoreText, 7, 131, false, 0, 0);
                                long currentTime = System.currentTimeMillis();
                                long remaining;
                                int minutes = (int)((remaining = GameState.timeLimits[GameState.targetRow][6] * 60 * 1000 - (currentTime - GameState.startTimes[GameState.targetRow])) / 1000L / 60L);
                                int seconds;
                                String timeText;

                                if ((seconds = (int)(remaining / 1000L % 60L)) < 10)
                                    timeText = new StringBuffer().append(minutes).append(":").append("0").append(seconds).toString();
                                else
                                    timeText = new StringBuffer().append(minutes).append(":").append(seconds).toString();

                                GameState.drawText(GameState.graphics, timeText, 7, 133, false, 0, 0);
                                MenuUi.showPointer(55, 120);
                            }
                        }

                        // At location 17 with the tutorial active, modalOpen is forced true every
                        // frame. While it stays set, handleKeys ignores key 6 and several mode 0
                        // key actions.
                        if (GameState.screenId == 17 && GameState.tutorialActive)
                        {
                            GameState.modalOpen = true;
                            GameState.drawRange(GameState.graphics, 8, 11, 14, GameState.selectedOption, true);
                            GameState.drawRange(GameState.graphics, 8, 39, 40, GameState.selectedOption, true);
                            MapHelper.setCell(8, 42, 3, 156);
                            MenuUi.showPointer(60, 110);
                        }

                        RandomSource.updateFrame();
                        TileGameEngine.renderTiles();

                        // In states other than 0 and 1, with hasBuffer set, the method returns
                        // here, so the battle refresh and the focus marker below are skipped for
                        // the frame.
                        if (GameState.state != 1 && GameState.state != 0)
                            if (GameState.hasBuffer)
                                return;

                        if (GameState.inDialog)
                            BitReader.refreshBattle();
                    }

                    if (!GameState.inDialog && !GameState.skipFrame)
                    {
                        // The focus marker is shown for the first active unit unless it is the
                        // player, or certain type ids, or, at location 16, types 99 and 100 when no
                        // unit is pending.
                        boolean visible = GameState.candidates[0] != null && GameState.candidates[0] != GameState.player && GameState.candidates[0].kind != 12 && GameState.candidates[0].kind != 301 && GameState.candidates[0].kind != 1 && (GameState.candidates[0].kind != 0 || GameState.candidates[0].typeCode != 121 || GameState.screenId == 17) && (GameState.screenId != 16 || GameState.candidates[0].kind != 99 && (GameState.candidates[0].kind != 100 || GameState.pendingUnit != null)) ? true : false;

                        // The marker is also hidden whenever levelFlags[1] is set, or the menu, an
                        // input block, the result panel, the panel, the bonus or the timer is
                        // showing.
                        if (visible)
                            if (GameState.levelFlags[1] == 0 && !GameState.menuOpen && !GameState.blockInput && !GameState.resultVisible && !GameState.panelVisible && !GameState.bonusVisible && !GameState.timerVisible)
                                if (GameState.candidates[0].kind == 13 && GameState.screenId == 17)
                                    GameState.sprites[87].drawSprite(GameState.graphics, 21, GameState.candidates[0].posX - GameEngine.cameraX - 15, GameState.candidates[0].posY - GameEngine.cameraY, 0, 0, 0);
                                else if (GameState.candidates[0].startAnimation != -1)
                                    GameState.sprites[87].drawSprite(GameState.graphics, 21, GameState.candidates[0].posX - GameEngine.cameraX, GameState.candidates[0].posY - GameEngine.cameraY - 70, 0, 0, 0);
                                else
                                {
                                    int offsetX = GameState.candidates[0].offsetX;
                                    GameState.sprites[87].drawSprite(GameState.graphics, 21, GameState.candidates[0].posX - GameEngine.cameraX + offsetX, GameState.candidates[0].posY - GameEngine.cameraY - -15, 0, 0, 0);
                                }
                    }

                    break;
                case 1:
                    if (!GameState.skipFrame)
                    {
                        // Every menuState draws over panel 0 of layer 16, which is set up first.
                        GameState.setPanelState(16, 0);

                        switch (GameState.menuState)
                        {
                            case 0:
                            case 1:
                                // Menu states 0 and 1 draw nothing while lockedMenu is set. Once
                                // drawn, in game state 0 they also request scene 1.
                                if (!GameState.lockedMenu)
                                {
                                    BattleController2.drawBattle();
                                    BattleController2.drawHud();
                                    BattleController2.addActionButtons();

                                    if (!GameState.overlayMode)
                                        MenuUi.showEntry(16, GameState.menuItems[GameState.selectedIndex]);

                                    RandomSource.updateFrame();

                                    if (GameState.state == 0)
                                        GameState.requestScene((byte)1, true);
                                }

                                break;
                            case 2:
                                BattleController2.drawBattle();
                                BattleController2.drawHud();
                                RandomSource.updateFrame();
                                BattleController2.drawResultsPanel(true);
                                MissionManager.drawSlots();
                                break;
                            case 3:
                                BattleController2.drawBattle();
                                BattleController2.drawHud();
                                BattleController2.drawResultsPanel(false);
                                RandomSource.updateFrame();
                                break;
                            case 4:
                                BattleController2.drawBattle();
                                BattleController2.drawHud();
                                BattleController2.addActionButtons();
                                RandomSource.updateFrame();
                                GameState.setSelection(GameState.selectedOption, true, 0, 0);
                                break;
                            case 5:
                                BattleController2.drawBattle();
                                BattleController2.drawHud();
                                RandomSource.updateFrame();
                                GameState.setPanelState(16, 34);
                                drawEntry(16, 45);
                                GameState.drawButton(16, 46, 46 == GameState.selectedOption, false);
                                drawEntry(16, 47);
                                GameState.drawButton(16, 48, 48 == GameState.selectedOption, false);
                                drawEntry(16, 49);
                                break;
                            case 6:
                                BattleController2.drawBattle();
                                BattleController2.drawHud();
                                BattleController2.addActionButtons();
                                RandomSource.updateFrame();
                                break;
                        }

                        // Effects 13 and 14 show a prompt only in menuState 0: elements 65 to 67,
                        // string 4125 or 4126 in element 69, panel 32 or 33, and a pointer. Other
                        // effect values draw nothing here.
                        if (GameState.hasEffect && GameState.pendingEffect != 0)
                        {
                            int effect = GameState.pendingEffect;

                            if (GameState.hasEffect && effect != 0)
                                switch (effect)
                                {
                                    case 13:
                                        if (GameState.menuState == 0)
                                        {
                                            drawSpriteAt(GameState.graphics, 16, 65, 67);
                                            GameState.drawText(GameState.graphics, GameState.getString(4125), 16, 69);
                                            GameState.setPanelState(16, 32);
                                            MenuUi.showPointer(55, 77);
                                        }

                                        break;
                                    case 14:
                                        if (GameState.menuState == 0)
                                        {
                                            drawSpriteAt(GameState.graphics, 16, 65, 67);
                                            GameState.drawText(GameState.graphics, GameState.getString(4126), 16, 69);
                                            GameState.setPanelState(16, 33);
                                            MenuUi.showPointer(55, 77);
                                        }

                                        break;
                                }
                        }

                        // After the battle screens are drawn, skipFrame is cleared and the screen
                        // refreshed on every frame this branch runs.
                        GameState.skipFrame = false;
                        GameState.refreshScreen();
                    }

                    break;
                case 2:
                    if (!GameState.skipFrame)
                    {
                        TileGameEngine.renderTiles();

                        // sceneHandler may be null, for example after changeScreen(0) clears it.
                        if (GameState.sceneHandler != null)
                            GameState.sceneHandler.refresh();

                        MenuUi.showPointer(55, 138);
                        GameMenu.drawOverlay();
                    }

                    break;
                case 3:
                    if (!GameState.skipFrame)
                    {
                        switch (GameState.subState)
                        {
                            case 0:
                                // selectedIndex picks the frame written into element 11 of layer
                                // 9. Index 0 gives 20; 1, 2, 4, 5, 6 and 7 give 21, 22, 25, 1025,
                                // 23 and 28; 3 gives 24 in hard mode and 187 otherwise. Any other
                                // index keeps 20. changeScreen(3) asks GameEngine for this same
                                // layer 9.
                                int frame = 20;

                                if (GameState.selectedIndex == 1)
                                    frame = 21;
                                else if (GameState.selectedIndex == 2)
                                    frame = 22;
                                else if (GameState.selectedIndex == 3)
                                {
                                    if (GameState.hardMode)
                                        frame = 24;
                                    else
                                        frame = 187;
                                }
                                else if (GameState.selectedIndex == 4)
                                    frame = 25;
                                else if (GameState.selectedIndex == 5)
                                    frame = 1025;
                                else if (GameState.selectedIndex == 6)
                                    frame = 23;
                                else if (GameState.selectedIndex == 7)
                                    frame = 28;

                                MapHelper.setCell(9, 11, 11, frame);
                                TileGameEngine.renderTiles();
                                GameMenu.drawOverlay();
                                break;
                            case 1:
                                // Pages 0, 1, 4 and 5 draw their own content; other pages draw
                                // only the overlay. Page 4 draws nothing of its own until
                                // cellCount is positive.
                                switch (GameState.currentPage)
                                {
                                    case 0:
                                        GameState.drawItem(18, 0);
                                        GameState.drawRange(GameState.graphics, 18, 1, 12, GameState.selectedItem, true);
                                        GameState.skipFrame = false;
                                        break;
                                    case 1:
                                        TileGameEngine.renderTiles();
                                        GameState.skipFrame = false;
                                        break;
                                    case 4:
                                        if (GameState.cellCount > 0)
                                        {
                                            GameState.drawItem(18, 0);
                                            MissionManager.drawSlots();
                                            GameState.requestScene((byte)1, false);
                                        }

                                        break;
                                    case 5:
                                        TileGameEngine.renderTiles();
                                        break;
                                }

                                GameState.skipFrame = false;
                                GameMenu.drawOverlay();
                                break;
                            case 2:
                                // The clip is reset to the full screen first, so a clip left by
                                // earlier drawing cannot cut off the tiles.
                                GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                                TileGameEngine.renderTiles();
                                // The board's area comes from element 2 of layer 17 as originally
                                // stored: columns 2, 3, 5 and 6 give x, y, width and height.
                                int areaX = MapHelper.getOriginalCell(17, 2, 2);
                                int areaY = MapHelper.getOriginalCell(17, 2, 3);
                                int areaWidth = MapHelper.getOriginalCell(17, 2, 5);
                                int areaHeight = MapHelper.getOriginalCell(17, 2, 6);

                                if (!GameState.hideBoard)
                                {
                                    // Arrow elements 30 and 31 appear only when there is an item
                                    // before or after the selected one.
                                    if (GameState.selectedIndex > 0)
                                        GameState.drawItem(17, 30);

                                    if (GameState.selectedIndex < GameState.menuItems.length - 1)
                                        GameState.drawItem(17, 31);

                                    GameState.setClip(GameState.graphics, areaX, areaY, areaWidth, areaHeight);
                                    // The clip is read back after being set and kept in locals, so
                                    // it can be restored after clipRect narrows it for the bar.
                                    int clipX = GameState.getClipX(GameState.graphics);
                                    int clipY = GameState.getClipY(GameState.graphics);
                                    int clipWidth = GameState.getClipWidth(GameState.graphics);
                                    int clipHeight = GameState.getClipHeight(GameState.graphics);
                                    // The absolute level sum divided by step picks the progress
                                    // row; a row past the end of levelProgress draws no bar.
                                    int scaled = Math.abs(GameState.levelSum) / GameState.step;
                                    GameState.setClip(GameState.graphics, clipX, clipY, clipWidth, clipHeight);

                                    if (scaled < GameState.levelProgress.length)
                                    {
                                        int stride = GameState.levelProgress[scaled];
                                        int slotIndex;

                                        // A negative slot from getLevelStat means no bar is drawn;
                                        // otherwise the field at 4 + slot * slotStride is the
                                        // bar's full value.
                                        if ((slotIndex = ItemStore.getLevelStat(scaled)) >= 0)
                                        {
                                            int fieldValue = ItemStore.getArrayValue(scaled, 4 + slotIndex * GameState.slotStride);
                                            int sx = MapHelper.getOriginalCell(17, 21, 2);
                                            int sy = MapHelper.getOriginalCell(17, 21, 3);
                                            int sw = MapHelper.getOriginalCell(17, 21, 5);
                                            int sh = MapHelper.getOriginalCell(17, 21, 6);

                                            // The bar width is the element's width scaled by
                                            // stride over fieldValue: width 80, stride 30 and
                                            // fieldValue 120 give 20. A fieldValue of 0 or less
                                            // keeps the full width and avoids dividing by zero.
                                            if (fieldValue > 0)
                                                sw = sw * stride / fieldValue;

                                            GameState.clipRect(GameState.graphics, sx, sy, sw, sh);
                                            MapHelper.drawTile(GameState.graphics, 17, 22, false, false, 0, 0);
                                        }
                                    }

                                    GameState.setClip(GameState.graphics, clipX, clipY, clipWidth, clipHeight);
                                }

                                GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                                GameState.setSelection(GameState.selectedItem, true, 0, 0);

                                if (!GameState.hideBoard)
                                    RandomSource.updateFrame();

                                GameMenu.drawOverlay();

                                // updateBoard runs when the board is shown and remainingCount has
                                // reached exactly 0.
                                if (!GameState.hideBoard && GameState.remainingCount == 0)
                                    GameState.updateBoard();

                                // With the board hidden, only the pointer is drawn, and the frame
                                // update above was skipped.
                                if (GameState.hideBoard)
                                    MenuUi.showPointer(55, 138);

                                GameMenu.drawOverlay();
                                break;
                            case 3:
                                TileGameEngine.renderTiles();
                                GameState.setSelection(GameState.selectedItem, true, 0, 0);

                                if (GameState.state == 9 && GameState.menuCodes[0] != 28)
                                {
                                    GameState.drawText(GameState.graphics, null, 8, 42, false, 0, -5);
                                    MenuUi.showPointer(60, 138);
                                }

                                // Scene 1 is requested once a single spawn has no remaining count
                                // left, in state 0.
                                if (GameState.spawnCount == 1 && GameState.remainingCount <= 0 && GameState.state == 0)
                                    GameState.requestScene((byte)1, false);

                                GameMenu.drawOverlay();
                                break;
                            case 4:
                                TileGameEngine.renderTiles();

                                // Until the tutorial has been shown, scene 1 is requested both
                                // before and after the frame update.
                                if (!GameState.tutorialShown)
                                    GameState.requestScene((byte)1, false);

                                GameState.setSelection(GameState.selectedItem, true, 0, 0);

                                // With exactly two items, arrows 21 and 22 are hidden; otherwise
                                // they follow the same first and last rules as the board.
                                if (GameState.selectedIndex > 0 && GameState.menuItems.length != 2)
                                    GameState.drawItem(20, 21);

                                if (GameState.selectedIndex < GameState.menuItems.length - 1 && GameState.menuItems.length != 2)
                                    GameState.drawItem(20, 22);

                                RandomSource.updateFrame();

                                if (!GameState.tutorialShown)
                                    GameState.requestScene((byte)1, false);

                                GameMenu.drawOverlay();
                                break;
                            case 7:
                                // Sub-state 7 stops the sound on every frame it is drawn.
                                EventPlayer.stopSound();
                                RandomSource.updateFrame();
                                GameMenu.drawOverlay();
                                break;
                        }
                    }

                    break;
                case 4:
                    if (!GameState.skipFrame)
                    {
                        GameState.setPanelState(11, 0);
                        GameState.playerBar.updateFrame();
                        GameState.enemyBar.updateFrame();
                        GameState.setPanelState(11, 2);
                        // The first bar fills from the left: bonusX 100, tierMax 3 and tierCap 4
                        // give a 75 pixel clip at barPosA, barPosB for panel 12.
                        int barW = GameState.bonusX * GameState.tierMax / GameState.tierCap;
                        int barX = GameState.barPosA;
                        int barY = GameState.barPosB;
                        int barH = GameState.bonusY;
                        GameState.setClip(GameState.graphics, barX, barY, barW, barH);
                        GameState.setPanelState(11, 12);
                        GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                        GameState.setPanelState(11, 14);
                        GameState.setPanelState(11, 7);
                        // The second bar fills from the right. Its width is bonusX times
                        // progressBase over tierTarget, and the leftover gap is added to barPosC.
                        // With bonusX 100 and a ratio of 1 to 4, the width is 25 and the bar
                        // starts 75 pixels in.
                        int barW2 = GameState.bonusX * GameState.progressBase / GameState.tierTarget;
                        int gap = GameState.bonusX - barW2;
                        int barX2 = GameState.barPosC + gap;
                        int barY2 = GameState.barPosD;
                        int barH2 = GameState.bonusY;
                        GameState.setClip(GameState.graphics, barX2, barY2, barW2, barH2);
                        GameState.setPanelState(11, 15);
                        GameState.setClip(GameState.graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
                        GameState.setPanelState(11, 17);
                        TileGameEngine.renderTiles();

                        // The entry label is left out at stage 4, or when hideLabel or lockedMenu
                        // is set.
                        if (GameState.stage != 4 && !GameState.hideLabel && !GameState.lockedMenu)
                            MenuUi.showEntry(11, GameState.menuItems[GameState.selectedIndex]);

                        RandomSource.updateFrame();

                        // A flirtLesson of -1 shows no lesson. Values 0 and 1 both draw elements
                        // 119 to 121; 0 adds text 122 and button 125, and 1 adds text 123 and
                        // panel 124. The pointer is drawn for any value other than -1.
                        if (GameState.flirtLesson != -1)
                        {
                            if (GameState.flirtLesson == 0)
                            {
                                GameState.setPanelState(11, 119);
                                GameState.setPanelState(11, 120);
                                GameState.setPanelState(11, 121);
                                drawEntry(11, 122);
                                GameState.drawButton(11, 125, GameState.selectedItem == 125, false);
                            }
                            else if (GameState.flirtLesson == 1)
                            {
                                GameState.setPanelState(11, 119);
                                GameState.setPanelState(11, 120);
                                GameState.setPanelState(11, 121);
                                drawEntry(11, 123);
                                GameState.setPanelState(11, 124);
                            }

                            MenuUi.showPointer(55, 70);
                        }

                        GameState.setSelection(GameState.selectedItem, true, 0, 0);
                        GameState.skipFrame = false;

                        // Scene 1 is requested unless skipIntro is set, or the stage is 4 with
                        // introLocked set.
                        if (!GameState.skipIntro)
                        {
                            if (GameState.stage != 4 || !GameState.introLocked)
                                GameState.requestScene((byte)1, true);
                        }

                        GameState.refreshScreen();
                    }

                    break;
                case 5:
                    TileGameEngine.renderTiles();

                    // A shown dialog or pending confirm places the pointer at 110, 100 in state 13
                    // and at 55, 138 otherwise.
                    if (GameState.dialogShown || GameState.confirmPending)
                        if (GameState.state == 13)
                            MenuUi.showPointer(110, 100);
                        else
                            MenuUi.showPointer(55, 138);

                    if (GameState.confirmPending)
                        GameMenu.showPauseMenu();

                    // In state 0, a level whose levelStates entry is 2 and whose bonus is not
                    // collected requests scene 1 on each frame.
                    if (GameState.state == 0 && GameState.gameMode == 5)
                        if (GameState.levelStates[GameState.levelIndex] == 2 && !GameState.bonusCollected)
                            GameState.requestScene((byte)1, true);

                    // Levels in state 2 or 3 update the board only while no dialog, confirm or
                    // cancel is pending.
                    if (!GameState.dialogShown && !GameState.confirmPending && !GameState.cancelPending)
                        if (GameState.levelStates[GameState.levelIndex] == 2 || GameState.levelStates[GameState.levelIndex] == 3)
                            GameState.updateBoard();

                    GameMenu.showPauseMenu();
                    break;
                case 6:
                    RandomSource.updateFrame();
                    Inventory.drawCare();
                    GameMenu.drawOverlay();
                    break;
                case 7:
                    RandomSource.updateFrame();
                    break;
                case 8:
                    // Mode 8 updates units as mode 0 does, then draws a prompt chosen by state;
                    // states without a case draw only the units and the frame.
                    updateAll();
                    RandomSource.updateFrame();

                    switch (GameState.state)
                    {
                        case 4:
                            GameState.drawRangeAt(GameState.graphics, 8, 11, 12, -1, false, 0, 11);
                            GameState.drawRangeAt(GameState.graphics, 8, 13, 13, -1, false, 0, 12);
                            MenuUi.showPointer(55, 122);
                            break;
                        case 5:
                            // In hard mode, elements 32 to 38 are drawn as one range; otherwise 35
                            // and 36 are left out.
                            if (GameState.hardMode)
                                drawSpriteAt(GameState.graphics, 8, 32, 38);
                            else
                            {
                                drawSpriteAt(GameState.graphics, 8, 32, 34);
                                drawSpriteAt(GameState.graphics, 8, 37, 38);
                            }

                            MenuUi.showPointer(50, 112);
                            break;
                        case 7:
                            // States 7 and 8 both draw elements 11 to 13 shifted 8 pixels up, then
                            // a different extra from layer 6: panel 49 in state 7, or tile 50
                            // offset 15 right and 5 up in state 8.
                            GameState.drawRangeAt(GameState.graphics, 8, 11, 13, -1, false, 0, -8);
                            GameState.setPanelState(6, 49);
                            MenuUi.showPointer(100, 190);
                            break;
                        case 8:
                            GameState.drawRangeAt(GameState.graphics, 8, 11, 13, -1, false, 0, -8);
                            MapHelper.drawTile(GameState.graphics, 6, 50, false, false, 15, -5);
                            MenuUi.showPointer(55, 86);
                            break;
                        case 10:
                            drawSpriteAt(GameState.graphics, 8, 11, 13);
                            MenuUi.showPointer(55, 113);
                            break;
                        case 12:
                            TileGameEngine.renderTiles();
                            BitReader.refreshBattle();
                            break;
                    }

                    break;
            }
        }

        // This is checked separately rather than as an else, so if a call inside the switch turns
        // overlayMode on, the overlay is drawn in the same frame.
        if (GameState.overlayMode)
        {
            if (GameState.gameMode == 5)
            {
                // In mode 5, two rectangles in one colour are filled first: one the size of frame
                // 57 of sheet 82, at element 95 of layer 8, and a width-by-width square at 118,
                // 150.
                int width = GameState.sprites[82].getWidth(57);
                int height = GameState.sprites[82].getHeight(57);
                short x = GameEngine.layers[8][95][2];
                short y = GameEngine.layers[8][95][3];
                GameState.graphics.setColor(16707323);
                GameState.graphics.fillRect(x, y, width, height);
                GameState.graphics.fillRect(118, 150, width, width);
            }

            GameMenu.drawScreen();
            GameMenu.showPauseMenu();
        }
    }

    /**
     * Undoes requestNext: resetPending and stateFlags[1] go false, and menuFlags[1] and
     * levelFlags[1] are cleared too, so checkMenuFlags can fire again once the panel flag returns
     * to 1.
     */
    public static final void resetFlags()
    {
        GameState.resetPending = false;
        GameState.stateFlags[1] = false;
        GameState.menuFlags[1] = false;
        GameState.levelFlags[1] = 0;
        // Layer 6, whose elements handleKeys uses for the mission rows and the menu cursor, is set
        // to mode 2.
        GameState.setLayerMode(6, 2);
    }

    /**
     * Returns true when the element's page counter in column 17 has reached the last page of its
     * text. Example: 7 rows, height 40 and a line step of 12 give 3 lines per page and 3 pages, so
     * counters of 2 or more return true. Empty text counts as 0 pages, so any counter of -1 or
     * more returns true.
     */
    public static final boolean fitsText(int layer, int index, String text)
    {
        short[] cell = GameEngine.layers[layer][index];

        // With no text given, column 11 is used as a string id; a negative id leaves the text
        // null.
        if (text == null && cell[11] >= 0)
            text = GameState.getString(cell[11]);

        int pages;

        if (text == null || text.length() == 0)
            pages = 0;
        else
        {
            short width = cell[5];
            short height = cell[6];
            short[] layout = GameState.textLayout.layout(text, width, false);
            // The line step is line height plus spacing, and layout[0] is taken as the number of
            // rows laid out at the box width.
            int lineHeight = GameState.textLayout.getLineHeight() + GameState.textLayout.getSpacing();
            short rows = layout[0];
            int perPage;

            // A box shorter than one line still holds one line per page, which keeps the division
            // below from dividing by zero.
            if ((perPage = height / lineHeight) <= 0)
                perPage = 1;

            // Ceiling division: 7 rows at 3 per page gives (7 + 2) / 3 = 3 pages.
            pages = (rows + perPage - 1) / perPage;
        }

        if (cell[17] >= pages - 1)
            return true;
        else
            return false;
    }

    /**
     * Draws elements first to last of the group through drawRange, with selection -1 and flag
     * false.
     */
    public static final void drawSpriteAt(Graphics g, int group, int first, int last)
    {
        GameState.drawRange(g, group, first, last, -1, false);
    }

    /**
     * Draws an element's sprite from its row. Column 15 must be 0 or 3, and column 5 picks the
     * sheet. Columns 6 and 7 give the frame and sprite, replaced by 8 and 9 when selected or by 10
     * and 11 when hovered; selected wins over hovered. Columns 2 and 3 plus the offsets give the
     * position.
     */
    public static final void drawCellSprite(Graphics g, int layer, int index, boolean selected, boolean hovered, boolean focused, int offsetX, int offsetY)
    {
        short[] cell;
        short state;
        boolean visible = ((state = (cell = GameEngine.layers[layer][index])[15]) == 0 || state == 3) ? true : false;

        if (!visible)
            return;

        short limit;

        // A positive limit in column 13 hides the element on the active layer while the limit is
        // at least the fade level's magnitude: limit 4 hides it at fadeLevel -3 or 3, but not at
        // 6.
        if ((limit = cell[13]) > 0 && limit >= Math.abs(GameState.fadeLevel) && layer == GameState.activeLayer)
            return;

        short tileId = cell[5];
        TileMap tileMap;

        // A sheet that is not loaded draws nothing and leaves all state untouched.
        if ((tileMap = GameState.sprites[tileId]) == null)
            return;

        short frameIndex = cell[6];
        short spriteIndex = cell[7];

        if (selected)
        {
            frameIndex = cell[8];
            spriteIndex = cell[9];
        }
        else if (hovered)
        {
            frameIndex = cell[10];
            spriteIndex = cell[11];
        }

        // The sheet's current frame is saved here and restored at the end, so the call leaves that
        // frame as it found it.
        int saved = tileMap.currentFrame();

        if (frameIndex >= 0)
        {
            // A frame index of 0 or more is resolved first, and the sprite index wraps by that
            // frame's count: sprite 7 in a 5-frame set draws 2. With no frame, a non-negative
            // sprite is drawn alone; with neither, nothing is drawn.
            int frame = GameState.resolveFrame(frameIndex);
            tileMap.drawFrame(g, frame, spriteIndex % tileMap.getFrameCount(frame), cell[2] + offsetX, cell[3] + offsetY, 0, 0);
        }
        else if (spriteIndex > -1)
            tileMap.drawSprite(g, spriteIndex, cell[2] + offsetX, cell[3] + offsetY, 0, 0, 0);

        tileMap.setCurrentFrame(saved);
    }

    /**
     * Writes x, y, width and height from columns 2, 3, 5 and 6, without adding the position as
     * getEdges does.
     */
    public static final void getCellBounds(int[] out, int layer, int index)
    {
        short[] cell = GameEngine.layers[layer][index];
        out[0] = cell[2];
        out[1] = cell[3];
        out[2] = cell[5];
        out[3] = cell[6];
    }

    public static final void requestNext()
    {
        // This is skipped while results show, or while the tutorial runs at location 17.
        if (!GameState.resultVisible && (!GameState.tutorialActive || GameState.screenId != 17))
        {
            // selectedIndex is reset and resetPending set; resetFlags clears the flags set here.
            GameState.selectedIndex = 0;
            GameState.resetPending = true;

            // Only while panel 1 is not shown does the request also set waitTimer to 16 and
            // stateFlags[1] to true.
            if (GameState.levelFlags[1] == 0)
            {
                GameState.waitTimer = 16;
                GameState.stateFlags[1] = true;
            }
        }
    }

    /**
     * Increments the counter in column 17, treating a negative value as 0 first: -1 becomes 1, and
     * 3 becomes 4.
     */
    public static final void countHit(int layer, int index)
    {
        short[] cell;

        if ((cell = GameEngine.layers[layer][index])[17] < 0)
            cell[17] = 0;

        cell[17]++;
    }

    /**
     * Advances a camera scroll by frameTime. While scrolling, stateTimer is set to 2 on each call
     * so units get full redraws, and the camera is clamped after each move.
     */
    public static final void updateCamera()
    {
        if (GameEngine.scrolling)
        {
            GameState.stateTimer = 2;

            // Once elapsed time reaches the duration, the camera snaps to the target and scrolling
            // ends, so the last step never overshoots.
            if ((GameEngine.scrollTime += GameState.frameTime) >= GameEngine.scrollDuration)
            {
                GameEngine.scrolling = false;
                GameEngine.cameraX = GameEngine.scrollToX;
                GameEngine.cameraY = GameEngine.scrollToY;
            }
            else if (GameEngine.cameraX != GameEngine.scrollToX || GameEngine.cameraY != GameEngine.scrollToY)
            {
                // interpolate from start to target in 8.8 fixed point
                int duration = GameEngine.scrollDuration << 8;
                int progress = GameEngine.scrollTime << 8;
                int startX = GameEngine.scrollFromX << 8;
                int startY = GameEngine.scrollFromY << 8;
                int targetX = GameEngine.scrollToX << 8;
                int targetY = GameEngine.scrollToY << 8;
                int deltaX = targetX - startX;
                int deltaY = targetY - startY;
                int stepX = GameState.fixedDiv(GameState.multiply(deltaX, progress), duration);
                int stepY = GameState.fixedDiv(GameState.multiply(deltaY, progress), duration);
                // Shift binds looser than +, so start and step are added in fixed point and the
                // sum is shifted back, dropping the fraction.
                GameEngine.cameraX = startX + stepX >> 8;
                GameEngine.cameraY = startY + stepY >> 8;
            }
            else
                GameEngine.scrolling = false;

            MapHelper.clampCamera();
        }
    }

    /**
     * Same rules as adjustScroll, for scrollPosB and scrollMaxB: pos 5 with step 8 going down
     * stays 5, and pos 95 with step 8 going up against max 100 becomes 100.
     */
    public static final void adjustScrollY(int step, boolean add)
    {
        if (add)
        {
            if (GameState.scrollPosB + step < GameState.scrollMaxB)
                GameState.scrollPosB += step;
            else
                GameState.scrollPosB = GameState.scrollMaxB;
        }
        else
        {
            if (GameState.scrollPosB - step >= 0)
                GameState.scrollPosB -= step;
        }

        return;
    }

    /**
     * Queues screenId for processScreenChange and prepares for it: screen 3 ensures resource 9,
     * screens 2 and 5 ensure resource 10, and screen 0 drops sceneHandler and focusUnit. gameMode
     * itself does not change until processScreenChange runs.
     */
    public static final void changeScreen(int screenId)
    {
        if (screenId == 3)
            GameEngine.ensureLoaded(9);
        else if (screenId == 0)
            GameState.sceneHandler = null;
        else if (screenId == 2 || screenId == 5)
            GameEngine.ensureLoaded(10);

        GameState.pendingScreen = screenId;

        if (screenId == 0)
            GameState.focusUnit = null;
    }

    /**
     * Fires once while panel 1 is shown and neither flag is set. It sets menuFlags[1], so further
     * calls do nothing until resetFlags clears it.
     */
    public static final void checkMenuFlags()
    {
        if (!GameState.stateFlags[1] && !GameState.menuFlags[1] && GameState.levelFlags[1] == 1)
        {
            GameState.menuFlags[1] = true;
            MissionManager.clearMissionFlags();
        }
    }

    /**
     * Handles one frame of input. Some bookkeeping runs on every call. Keys are read only at stage
     * 0, where mode 0 keys act first and then either the mission rows or the open menu take over.
     */
    public static final void handleKeys()
    {
        // Layer 6 is switched off at the start of each call.
        GameState.setLayerActive(6, false);

        // tempTimer decays to four fifths each call, rounding down: 100 becomes 80, 3 becomes 2,
        // and 1 becomes 0.
        if (GameState.tempTimer > 0)
            GameState.tempTimer = (GameState.tempTimer << 2) / 5;

        // selectedCode is cleared whenever BattleController's timer is not running, before any key
        // sets it.
        if (!BattleController.isTimerActive())
            GameState.selectedCode = -1;

        if (GameState.stage == 0)
        {
            int key = GameState.getKey();
            // lastCode is cleared on every stage 0 call.
            GameState.lastCode = -1;

            // Key 6 is ignored in modes 1, 4 and 6 and while modalOpen is set. It toggles menuOpen
            // when neither blockInput nor lockInput is set, and forces the menu open when either
            // is set. selectedIndex goes back to 0 in both cases.
            if (key == 6 && GameState.gameMode != 6 && GameState.gameMode != 1 && GameState.gameMode != 4 && !GameState.modalOpen)
            {
                GameState.menuOpen = !GameState.blockInput && !GameState.lockInput ? !GameState.menuOpen : true;
                GameState.selectedIndex = 0;
            }

            if (GameState.gameMode == 0)
                switch (key)
                {
                    case 3:
                    case 4:
                    case 10:
                    case 12:
                        // Keys 3, 4, 10 and 12 act only with no dialog, modal, input block or
                        // lock, with neither flag 1 set, and with panel 1 shown or selectedCode 3,
                        // 32 or 33. They then set menuFlags[1], clear the mission flags and play
                        // sound 29.
                        if (!GameState.inDialog && !GameState.modalOpen && !GameState.blockInput && !GameState.lockInput && !GameState.stateFlags[1] && !GameState.menuFlags[1] && (GameState.levelFlags[1] == 1 || GameState.selectedCode == 3 || GameState.selectedCode == 33 || GameState.selectedCode == 32))
                        {
                            GameState.menuFlags[1] = true;
                            MissionManager.clearMissionFlags();
                            EventPlayer.playSound(29);
                            GameState.selectedCode = -1;
                            GameState.menuConfirmed = false;
                            GameState.selectedIndex = 0;
                        }

                        break;
                    case 16:
                        // Key 16 during a dialog ends the call, skipping the list and menu
                        // handling below.
                        if (GameState.inDialog)
                            return;

                        break;
                    case 18:
                        // Key 18 with the menu closed and nothing blocking: a hidden panel 1 sets
                        // stateFlags[1], a shown panel or codes 3, 32 and 33 set menuFlags[1], and
                        // state 7 moves to 8. When blocked, the bit reader handles action 2 and
                        // focus is dropped. In both cases inputDelay becomes 500.
                        if (!GameState.menuOpen && !GameState.inDialog && !GameState.modalOpen && !GameState.blockInput && !GameState.lockInput)
                        {
                            if (!GameState.stateFlags[1] && !GameState.menuFlags[1])
                            {
                                if (GameState.levelFlags[1] == 0)
                                {
                                    EventPlayer.playSound(29);
                                    GameState.stateFlags[1] = true;
                                }
                                else if (GameState.levelFlags[1] == 1 || GameState.selectedCode == 3 || GameState.selectedCode == 33 || GameState.selectedCode == 32)
                                {
                                    EventPlayer.playSound(27);
                                    GameState.menuFlags[1] = true;
                                    MissionManager.clearMissionFlags();
                                }
                                else if (GameState.state == 7)
                                {
                                    EventPlayer.playSound(29);
                                    GameState.state = 8;
                                }

                                GameState.selectedCode = -1;
                                GameState.menuConfirmed = false;
                            }

                            GameState.selectedIndex = 0;
                        }
                        else
                        {
                            BitReader.handleAction(2);
                            GameState.focusUnit = null;
                            GameState.lastCode = -1;
                        }

                        GameState.inputDelay = 500;
                        break;
                    case 19:
                        // Key 19 outside a dialog or modal resets and syncs the store,
                        // changeScreen queues mode 3, and selectedCode becomes 33.
                        if (!GameState.inDialog && !GameState.modalOpen)
                        {
                            EventPlayer.playSound(29);
                            ItemStore.resetToMenu();
                            changeScreen(3);
                            GameState.selectedCode = 33;
                            ItemStore.sync();
                            checkMenuFlags();
                        }

                        GameState.inputDelay = 500;
                        break;
                }

            if (!GameState.menuOpen)
            {
                // With the menu closed, the mission rows run while panel 1 is shown, at least one
                // mission is active, and selectedCode is not 3, 32 or 33. menuCodes is rebuilt as
                // 44 to 47 on every call, and selectedIndex picks the code: index 2 gives 46.
                if (GameState.levelFlags[1] == 1 && GameState.selectedCode != 3 && GameState.selectedCode != 33 && GameState.selectedCode != 32 && GameState.activeCount != 0)
                {
                    GameState.selectedCode = (GameState.menuCodes = new int[]
                    {
                        44, 45, 46, 47
                    })[GameState.selectedIndex];

                    // Each active row is restyled on every call: the selected row's columns 7 and
                    // 9 get the mission's missionDefs value plus 9, and the others get the plain
                    // value, so a value of 5 becomes 14 when selected.
                    for (int index = 0; index < GameState.activeCount; index++)
                        if (index + 44 == GameState.selectedCode)
                        {
                            MapHelper.setCell(6, index + 44, 7, GameState.missionDefs[GameState.activeIds[index]][2] + 9);
                            MapHelper.setCell(6, index + 44, 9, GameState.missionDefs[GameState.activeIds[index]][2] + 9);
                        }
                        else
                        {
                            MapHelper.setCell(6, index + 44, 7, GameState.missionDefs[GameState.activeIds[index]][2]);
                            MapHelper.setCell(6, index + 44, 9, GameState.missionDefs[GameState.activeIds[index]][2]);
                        }

                    switch (key)
                    {
                        case 1:
                        case 8:
                            // Stepping returns at once, so the highlight written above still shows
                            // the old row and catches up on the next call.
                            GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.activeCount - 1, true, false);
                            return;
                        case 2:
                        case 14:
                            GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.activeCount - 1, false, false);
                            return;
                        case 5:
                        case 11:
                            if (GameState.activeCount != 0)
                            {
                                EventPlayer.playSound(29);
                                GameState.selectedIndex = 0;
                                changeScreen(5);
                                // selectedCode - 44 is the selected row, so the mission opened is
                                // the active id at that row.
                                BattleController2.openMission(GameState.activeIds[GameState.selectedCode - 44]);
                                checkMenuFlags();

                                // Opening a mission from state 8 moves to state 0 and saves with
                                // true.
                                if (GameState.state == 8)
                                {
                                    GameState.state = 0;
                                    GameStateIO.saveGameState(true);
                                }
                            }

                            GameState.inputDelay = 500;
                            break;
                    }

                    // Any other key also ends the call here while the mission rows are active.
                    return;
                }
            }
            else if (!GameState.blockInput && GameState.menuOpen && !GameState.timerVisible && !GameState.panelVisible && !GameState.lockInput)
            {
                // While the menu is open, menuFlags[1] is set on every call, and menuCodes becomes
                // 18, 13, 23, 7, laid out as two rows of two.
                GameState.menuFlags[1] = true;
                GameState.selectedCode = (GameState.menuCodes = new int[]
                {
                    18, 13, 23, 7
                })[GameState.selectedIndex];
                GameState.lastCode = -1;

                switch (key)
                {
                    case 1:
                    case 8:
                        // Keys 1 and 8 move back two places only from the second row: index 3 goes
                        // to 1, while index 1 stays. Sound 25 plays only when a move happens.
                        if (GameState.selectedIndex >= 2)
                        {
                            EventPlayer.playSound(25);
                            GameState.selectedIndex -= 2;
                        }

                        GameState.selectedCode = GameState.menuCodes[GameState.selectedIndex];
                        break;
                    case 2:
                    case 14:
                        // Keys 2 and 14 move forward two places only from the first row: index 0
                        // goes to 2, while index 2 stays.
                        if (GameState.selectedIndex < 2)
                        {
                            EventPlayer.playSound(25);
                            GameState.selectedIndex += 2;
                        }

                        GameState.selectedCode = GameState.menuCodes[GameState.selectedIndex];
                        break;
                    case 3:
                    case 10:
                        // Keys 3 and 10, and keys 4 and 12, step through all four entries with
                        // stepIndex, passing false for the first pair and true for the second.
                        GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuCodes.length - 1, false, false);
                        GameState.selectedCode = GameState.menuCodes[GameState.selectedIndex];
                        break;
                    case 4:
                    case 12:
                        GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuCodes.length - 1, true, false);
                        GameState.selectedCode = GameState.menuCodes[GameState.selectedIndex];
                        break;
                    case 5:
                    case 11:
                        EventPlayer.playSound(29);

                        // Codes 7 and 23 close the menu and enter screen 0 or 1 through BitReader;
                        // codes 13 and 18 push a screen and leave the menu open.
                        switch (GameState.selectedCode)
                        {
                            case 7:
                                GameState.menuOpen = false;
                                BitReader.enterScreen(0);
                                break;
                            case 13:
                                EventPlayer.pushScreen();
                                break;
                            case 18:
                                EventPlayer.pushScreen();
                                break;
                            case 23:
                                GameState.menuOpen = false;
                                BitReader.enterScreen(1);
                                break;
                        }

                        break;
                }

                int menuCode = GameState.menuCodes[GameState.selectedIndex];
                // The cursor sits 26 pixels left of the selected element's x on layer 6, at the
                // same y.
                GameState.cursorX = GameEngine.layers[6][menuCode][2] - 26;
                GameState.cursorY = GameEngine.layers[6][GameState.menuCodes[GameState.selectedIndex]][3];
            }
        }
    }

    /**
     * Same walk as removeUnitsOfGroup, but matching units are stopped with stopMove rather than
     * removed; a negative group does nothing.
     */
    public static final void resetGroup(int group)
    {
        if (group < 0)
            return;

        PlayerUnit.resetIterator();

        do
        {
            if (PlayerUnit.isIteratorDone())
                break;

            PlayerUnit unit;

            if ((unit = PlayerUnit.nextMatching(13)) != null && unit.getGroup() == group)
                unit.stopMove();
        } while (true);
    }


    /** Draws a text element with its own string. */
    public static void drawLabel(int layer, int index) {
        GameState.drawText(GameState.graphics, null, layer, index, false, 0, 0);
    }

    /**
     * Energy (GameState.energy) goes up by amount when add, else down; a gain stops at
     * maxEnergy, so adding maxEnergy refills it.
     */
    public static void addEnergy(int amount, boolean add) {
        GameState.energy += add ? amount : -amount;
        // The cap applies after the change: 90 plus 30 with a maximum of 100 ends at 100.
        if (GameState.energy > GameState.maxEnergy) {
            GameState.energy = GameState.maxEnergy;
        }
    }

    /** The map stands still behind a mission screen: units update only while stateTimer runs. */
    public static void freezeMap() {
        // With stateTimer at 0, updateAll skips its timed full redraw but still repaints
        // non-removed units that overlap the view.
        GameState.stateTimer = 0;
    }

    /**
     * The second gauge (GameState.health) goes up by amount when add, else down; a gain stops at
     * maxHealth.
     */
    public static void addHealth(int amount, boolean add) {
        GameState.health += add ? amount : -amount;
        if (GameState.health > GameState.maxHealth) {
            // The maximum is cast to short when stored: 45 plus 10 with a maximum of 50 ends at
            // 50.
            GameState.health = (short) GameState.maxHealth;
        }
    }



    /**
     * The map moves again after a mission screen (freezeMap stopped it): its units update for
     * the next two frames, as a camera move or a scene load arms them.
     */
    public static void resume() {
        // Two, because updateAll spends one per call.
        GameState.stateTimer = 2;
    }

    /**
     * Shows or hides map panel n (levelFlags, 1 while it shows; RandomSource.resetState clears all
     * five): the battle and the flirt contest close panel 3 as they open.
     */
    public static void setPanelShown(int panel, boolean shown) {
        // levelFlags[1] is the flag this file uses in handleKeys, requestNext, checkMenuFlags,
        // resetFlags and the focus marker.
        GameState.levelFlags[panel] = shown ? 1 : 0;
    }



}
