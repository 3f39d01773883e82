/**
 * Keeps the map's units in four static doubly linked layer lists, which the create* factories fill
 * from short[] records. Each factory copies fixed record slots into fields, wraps a SpriteView
 * when the record gives an animation index, and appends the unit to list 0, 1 or 3. Once per tick,
 * updateAll advances every unit's sprite time. It also runs an idle-pose state machine for
 * typeCode 0x7b, and a walk toward pathData's target tile with camera following for typeCode 0x7c.
 * It then refreshes screen coordinates, which draw and drawOverlay read. A shared static cursor
 * walks the lists in layer order, a growable table of three parallel arrays stores pairs read back
 * by findLinked, and computeBounds writes into one shared static array, so each call overwrites
 * the previous result.
 */
public final class PlayerUnit {

    public int kind;
    public int graphic;
    public int startAnimation;
    public int frame;
    public int defaultFrame;
    public int typeCode;
    public int uid;
    public int posX;
    public int posY;
    public int facing;
    /**
     * Idle state for updateAll. 0 is free, 2 waits for a one-shot animation to finish and then
     * returns to 0, and 3 (set by markBusy) keeps re-applying the side pose whenever the sprite
     * finishes but does not return to 0 by itself; resetMove and resetUnit set it back to 0.
     */
    private int busyState;
    public int layer;

    /**
     * Per-type numbers whose length depends on the factory: 9 from createNpc, 8 from
     * createAnimated, 6 from createFixed, none from createBasic. getParam8, setParam8 and
     * getMapCode index slot 8, so they need a createNpc array.
     */
    public int[] params;
    /**
     * Eleven entries, each set to -1 by createNpc; no other factory shown allocates it.
     */
    public int[] slots;
    private int team;
    public SpriteView sprite;
    /**
     * Sprites drawn beneath the main one for typeCode 0x7c and unioned into computeBounds;
     * createBasic gives exactly one, built from GameState.sprites[69] with animation 0.
     */
    private SpriteView[] extraSprites;

    /**
     * World position minus camera, rewritten for every unit at the end of each updateAll pass, so
     * it lags the camera until the next pass.
     */
    public int screenX;
    public int screenY;
    /**
     * When set, drawOverlay returns at once and draw returns too, except for the kind-15 case in
     * draw that clears the flag and paints.
     */
    public boolean enabled;

    /**
     * Copied from record slot 10 by createItem and only read back through getTargetUid.
     */
    private int targetUid;
    /**
     * Frame shown by draw and drawOverlay for kinds 401–411 while BitReader.isBeingAttacked holds;
     * set from record slot 20 in createSpecial.
     */
    private int altFrame;
    /**
     * Tile last handed to GameMenu for re-sorting; updateTile compares tileX/tileY against this
     * pair, so the re-sort runs only when the tile really changed.
     */
    private int lastTileX;
    private int lastTileY;

    /**
     * Tile the unit stands on, changed by the walk in updateAll and by setTile; tileW/tileH give
     * its span, and hasSize needs both above zero.
     */
    public int tileX;
    public int tileY;
    public int tileW;
    public int tileH;
    public int offsetX;
    public int offsetY;
    public boolean blocking;

    /**
     * Head and tail of each layer list. updateAll, findByKind, findByUid and the cursor all walk
     * indices 0 to 3 in order, so units on lower lists are handled first; the factories append to
     * lists 0, 1 and 3.
     */
    public static PlayerUnit[] layerHeads = new PlayerUnit[4];
    public static PlayerUnit[] layerTails = new PlayerUnit[4];

    /**
     * Link to the next unit on the same list. updateAll reads it before stepping a unit, so the
     * walk continues from the saved node even if that step changes this unit's links.
     */
    public PlayerUnit next;
    private PlayerUnit prev;

    /**
     * List index the unit is on, or -1 while unlinked; unlink uses it to fix the head or tail, so
     * unlink must only be called on a linked unit.
     */
    private int layerIndex = -1;

    /**
     * Cursor state shared by every caller of resetIterator, nextMatching and nextStopType, so only
     * one walk can be in progress at a time.
     */
    private static int iterLayer;
    private static PlayerUnit iterCurrent;

    /**
     * Result buffer returned by computeBounds and reused by every unit; a caller that needs the
     * rectangle after another bounds call must copy it first.
     */
    static int[] bounds = new int[4];

    /**
     * Slots as set by setMoveData: [0] 1 when moves are allowed, [1] 1 while moving, [2] move
     * target, [3] frame shown while moving, [4] the x argument, [5] tile-map frame forced while
     * moving, or -1 for none.
     */
    public int[] moveData;

    /**
     * Walk state. [0] is 0 idle, 1 walking or 2 stopping; [1] must be 1 for any walking; [2] is
     * the current step direction and [3] the last one applied to the sprite; [4],[5] are the
     * target's pixel position; [6] is 1 while steps remain; [7],[8] are the target tile.
     */
    public int[] pathData;

    // static cache
    private static int cacheCount;
    /**
     * Parallel link table: entry i holds a code, one end and the other end; only the first
     * cacheCount entries are valid.
     */
    private static int[] cacheCode;
    private static int[] cacheFrom;
    private static int[] cacheTo;

    /**
     * Runs one tick for every linked unit. Only typeCodes 0x7b and 0x7c have behaviour here; every
     * unit gets its sprite time advanced and its screen coordinates recomputed.
     */
    public static void updateAll() {
        PlayerUnit unit = null;
        PlayerUnit next = null;

        for (int layer = 0; layer < 4; layer++) {
            unit = layerHeads[layer];
            while (unit != null) {
                // Saved before the step so traversal does not depend on this unit's links
                // afterwards.
                next = unit.next;
                if (unit.sprite != null) {
                    unit.sprite.advanceTime(GameState.frameTime);
                }
                if (unit.extraSprites != null) {
                    for (int i = 0; i < unit.extraSprites.length; i++)
                        if (unit.extraSprites[i] != null) {
                            unit.extraSprites[i].advanceTime(GameState.frameTime);
                        }
                }

                // Each case relies on sprite being non-null, which the 0x7b/0x7c factories
                // guarantee only when given an animation.
                switch (unit.typeCode) {
                case 0x7b:
                    if (unit.busyState == 0) {
                        // A unit being dragged gets no random pose; otherwise a draw from
                        // randomRange(0, 1000) below 25 starts a one-shot pose.
                        if (GameState.dragging && GameState.dragUnit == unit) {
                        } else if (GameState.randomRange(0, 1000) < 25) {
                            int animIndex = -1;
                            // Facings 0, 3, 4, 6 use one pose pair and 1, 2, 5, 7 the other. For
                            // example, facing 6 with params[1] 1 gives animation 3, and facing 5
                            // with params[1] 0 gives 5.
                            switch (unit.facing) {
                            case 0:
                            case 3:
                            case 4:
                            case 6:
                                if (unit.isPathType() || unit.params[1] == 0) {
                                    animIndex = 4;
                                } else if (unit.params[1] == 1) {
                                    animIndex = 3;
                                }
                                break;
                            case 1:
                            case 2:
                            case 5:
                            case 7:
                                if (unit.isPathType() || unit.params[1] == 0) {
                                    animIndex = 5;
                                } else if (unit.params[1] == 1) {
                                    animIndex = 2;
                                }
                                break;
                            default:
                                animIndex = -1;
                                break;
                            }
                            if (animIndex >= 0) {
                                // Started with 1 rather than the -1 used for side poses; state 2
                                // then waits for isFinished before restoring the side pose.
                                unit.sprite.setAnimation(animIndex, 1);
                                unit.busyState = 2;
                            }
                        }
                        // Still idle and the current animation has ended, so the side pose for the
                        // facing is put back.
                        if (unit.busyState == 0 && unit.sprite.isFinished()) {
                            int idx = unit.findSideIndex(unit.facing);
                            if (idx >= 0) {
                                unit.sprite.setAnimation(idx, -1);
                            }
                        }
                    } else if (unit.busyState == 2) {
                        if (unit.sprite.isFinished()) {
                            unit.busyState = 0;
                            int idx;
                            if ((idx = unit.findSideIndex(unit.facing)) >= 0) {
                                unit.sprite.setAnimation(idx, -1);
                            }
                        }
                    } else if (unit.busyState == 3) {
                        if (unit.sprite.isFinished()) {
                            int idx;
                            if ((idx = unit.findSideIndex(unit.facing)) >= 0) {
                                unit.sprite.setAnimation(idx, -1);
                            }
                        }
                    }
                    break;

                // Walking only runs while busyState is 0; any busy state skips the whole step,
                // including the final pose reset.
                case 0x7c:
                    if (unit.busyState != 0) {
                        break;
                    }
                    // Labelled so the camera code can leave early when scrollLock is set; control
                    // then continues at the pose check below.
                    pathMove:
                    if (unit.pathData != null && unit.pathData[1] == 1 && unit.pathData[0] != 0) {
                        if (unit.pathData[0] == 1) {
                            // The start position is kept so camera following only reacts when this
                            // tick actually moved the unit.
                            int prevX = unit.posX;
                            int prevY = unit.posY;
                            if (unit.pathData[6] == 1) {
                                // Step budget from frame time: below 40 becomes 40 and above 120
                                // becomes 80. For example, 30 gives 40, 100 stays 100 and 200
                                // gives 80.
                                int speed = GameState.frameTime;
                                if (speed < 40) {
                                    speed = 40;
                                } else if (speed > 120) {
                                    speed = 80;
                                }
                                // Arrival is an exact pixel match against the target set by
                                // setTarget; the clamps below make that reachable.
                                if (unit.posX == unit.pathData[4]
                                        && unit.posY == unit.pathData[5]) {
                                    unit.pathData[6] = 0;
                                    // The idle side pose is applied on arrival, except for the
                                    // kind-1 0x7c unit while input is pending, which keeps its
                                    // walking pose.
                                    if (unit.kind != 1
                                            || unit.typeCode != 0x7c
                                            || GameState.pendingInput() == -1) {
                                        unit.applyDirection(unit.facing);
                                    }
                                    // Direction memory is cleared and the state is set to 2, so
                                    // the next tick runs the stopping branch.
                                    unit.pathData[2] = -1;
                                    unit.pathData[3] = unit.pathData[2];
                                    unit.pathData[0] = 2;
                                } else {
                                    int tileX = unit.pathData[7];
                                    int tileY = unit.pathData[8];
                                    int pixelX = GameMenu.toScreenX(tileX, tileY);
                                    int pixelY = GameMenu.toScreenY(tileX, tileY);
                                    int nextX = unit.posX;
                                    int nextY = unit.posY;
                                    int posX = unit.posX;
                                    int posY = unit.posY;
                                    // Direction comes from the signs of the offsets to the target.
                                    // For example, a unit at (100,50) heading to (120,60) gets 7,
                                    // and one at (130,50) heading to (120,50) gets 0. It stays -1
                                    // when already there.
                                    int dir = -1;
                                    if (posX < pixelX) {
                                        if (posY < pixelY) {
                                            dir = 7;
                                        } else if (posY == pixelY) {
                                            dir = 1;
                                        } else {
                                            dir = 5;
                                        }
                                    } else if (posX > pixelX) {
                                        if (posY < pixelY) {
                                            dir = 6;
                                        } else if (posY == pixelY) {
                                            dir = 0;
                                        } else {
                                            dir = 4;
                                        }
                                    } else if (posY < pixelY) {
                                        dir = 3;
                                    } else if (posY > pixelY) {
                                        dir = 2;
                                    }
                                    // facing changes only on a new direction; pathData[3] keeps
                                    // the previous value, so the walking pose is re-applied
                                    // further down.
                                    if (dir != -1 && dir != unit.pathData[2]) {
                                        unit.pathData[3] = unit.pathData[2];
                                        unit.pathData[2] = dir;
                                        unit.facing = dir;
                                    }
                                    // Diagonal steps move speed*53/1000 in x and speed*26/1000 in
                                    // y, while straight steps move speed*64/1000. At speed 80 that
                                    // is 4 and 2 pixels diagonally, or 5 pixels straight. Every
                                    // step is clamped to the target so it never overshoots.
                                    switch (dir) {
                                    case 4:
                                    case 6:
                                        nextX -= (speed * 53) / 1000;
                                        if (nextX < pixelX) {
                                            nextX = pixelX;
                                        }
                                        break;

                                    case 5:
                                    case 7:
                                        nextX += (speed * 53) / 1000;
                                        if (nextX > pixelX) {
                                            nextX = pixelX;
                                        }
                                        break;

                                    case 0:
                                        nextX -= (speed << 6) / 1000;
                                        if (nextX < pixelX) {
                                            nextX = pixelX;
                                        }
                                        break;

                                    case 1:
                                        nextX += (speed << 6) / 1000;
                                        if (nextX > pixelX) {
                                            nextX = pixelX;
                                        }
                                        break;
                                    }
                                    switch (dir) {
                                    case 4:
                                    case 5:
                                        nextY -= (speed * 26) / 1000;
                                        if (nextY < pixelY) {
                                            nextY = pixelY;
                                        }
                                        break;

                                    case 6:
                                    case 7:
                                        nextY += (speed * 26) / 1000;
                                        if (nextY > pixelY) {
                                            nextY = pixelY;
                                        }
                                        break;

                                    case 2:
                                        nextY -= (speed << 6) / 1000;
                                        if (nextY < pixelY) {
                                            nextY = pixelY;
                                        }
                                        break;

                                    case 3:
                                        nextY += (speed << 6) / 1000;
                                        if (nextY > pixelY) {
                                            nextY = pixelY;
                                        }
                                        break;
                                    }

                                    int nextTileX = GameMenu.toTileX(nextX, nextY);
                                    int nextTileY = GameMenu.toTileY(nextX, nextY);
                                    // Tile flags with bit 1 or bit 4 set halt the walk, as on
                                    // arrival, for every unit except the kind-1 0x7c one, which
                                    // walks through them.
                                    if ((GameMenu.getFlag(nextTileX, nextTileY) & 5) != 0
                                            && (unit.kind != 1 || unit.typeCode != 0x7c)) {
                                        unit.pathData[6] = 0;
                                        unit.applyDirection(unit.facing);
                                        unit.pathData[2] = -1;
                                        unit.pathData[3] = unit.pathData[2];
                                        unit.pathData[0] = 2;
                                    } else {
                                        unit.posX = nextX;
                                        unit.posY = nextY;
                                        // Only a tile change re-sorts the draw order, through
                                        // updateTile.
                                        if (nextTileX != unit.tileX || nextTileY != unit.tileY) {
                                            unit.tileX = nextTileX;
                                            unit.tileY = nextTileY;
                                            unit.updateTile();
                                        }
                                        // The walking pose is re-applied once per direction
                                        // change, with pathData[3] remembering what the sprite
                                        // last got.
                                        if (unit.pathData[2] != -1
                                                && unit.pathData[2] != unit.pathData[3]) {
                                            unit.applyDirectionSprite(unit.pathData[2]);
                                            unit.pathData[3] = unit.pathData[2];
                                        }
                                    }
                                }
                                int tileX = unit.pathData[7];
                                int tileY = unit.pathData[8];
                                int pixelX = GameMenu.toScreenX(tileX, tileY);
                                int pixelY = GameMenu.toScreenY(tileX, tileY);
                                int currentX = unit.posX;
                                int currentY = unit.posY;
                                // For the kind-1 0x7c unit, pending input keeps the walking pose.
                                // Otherwise, once the sprite has finished at the target pixel, the
                                // thread sleeps 30 ms and the idle pose is restored.
                                if (unit.kind == 1 && unit.typeCode == 0x7c) {
                                    if (GameState.pendingInput() != -1) {
                                        unit.applyDirectionSprite(unit.pathData[2]);
                                    } else if (unit.sprite.isFinished()
                                            && GameState.pendingInput() == -1) {
                                        if (pixelX == currentX && pixelY == currentY) {
                                            try {
                                                Thread.sleep(30L);
                                            } catch (InterruptedException e) {
                                                // The interrupt is rethrown unchecked, since
                                                // updateAll declares no checked exceptions.
                                                throw sneakyThrow(e);
                                            }
                                            unit.applyDirection(unit.facing);
                                        }
                                    }
                                }
                            }
                            // The camera follows only while GameState.scrolling is set, the unit
                            // moved this tick, and it is within 60 px of a side, 66 px of the top
                            // or 40 px of the bottom of the view.
                            if (unit.typeCode == 0x7c && GameState.scrolling
                                    && (prevX != unit.posX || prevY != unit.posY)
                                    && (unit.posX <= GameEngine.cameraX + 60 || unit.posX >= (GameEngine.cameraX
                                            + GameState.screenWidth - 60)
                                            || unit.posY <= GameEngine.cameraY + 66 || unit.posY >= (GameEngine.cameraY
                                            + GameState.screenHeight - 40))) {
                                int dX = 0;
                                int dY = 0;
                                int overflowY = 0;
                                int curveYDown = 0;
                                int curveX = 0;
                                int curveYUp = 0;

                                // Camera positions on the scroll curve for the current camera; the
                                // curve maps the camera's y to its x and back.
                                curveX = GameStateIO.cameraXForY(GameEngine.cameraY);
                                curveYDown = GameStateIO.cameraYForX(GameEngine.cameraX);
                                curveYUp = GameStateIO.cameraYForX(GameEngine.cameraX);
                                // Near the right edge: with scrollLock set, no scroll happens.
                                // Otherwise the shift puts the unit 60 px inside the edge, capped
                                // at getRightBound. For example, cameraX 0, screen width 240 and
                                // posX 200 give dX 20.
                                if (unit.posX > GameEngine.cameraX + GameState.screenWidth - 60) {
                                    if (GameState.scrollLock != 0) {
                                        break pathMove;
                                    }
                                    dX = unit.posX + 60 - GameState.screenWidth - GameEngine.cameraX;
                                    if (GameEngine.cameraX + dX > GameStateIO.getRightBound()) {
                                        dX = GameStateIO.getRightBound() - GameEngine.cameraX;
                                    }
                                    if (GameEngine.cameraX + dX - curveX < 0) {
                                    }
                                } else if (unit.posX < GameEngine.cameraX + 60) {
                                    dX = unit.posX - 60 - GameEngine.cameraX;
                                    if (GameEngine.cameraX + dX < GameStateIO.getTopBound()) {
                                        dX = GameStateIO.getTopBound() - GameEngine.cameraX;
                                    }
                                }
                                // Near the bottom: the shift keeps a 40 px margin, capped at
                                // getBottomBound; overflowY is how far the new camera y lies past
                                // the curve, floored at 0.
                                if (unit.posY > GameEngine.cameraY + GameState.screenHeight - 40) {
                                    dY = unit.posY + 40 - GameState.screenHeight - GameEngine.cameraY;
                                    if (GameEngine.cameraY + dY > GameStateIO.getBottomBound()) {
                                        dY = GameStateIO.getBottomBound() - GameEngine.cameraY;
                                    }
                                    if ((overflowY = GameEngine.cameraY + dY - curveYDown) < 0) {
                                        overflowY = 0;
                                    }
                                } else if (unit.posY < GameEngine.cameraY + 66) {
                                    dY = unit.posY - 66 - GameEngine.cameraY;
                                    if (GameEngine.cameraY + dY < GameStateIO.getLeftBound()) {
                                        dY = GameStateIO.getLeftBound() - GameEngine.cameraY;
                                    }
                                    if ((overflowY = GameEngine.cameraY + dY - curveYUp) > 0) {
                                        overflowY = 0;
                                    }
                                }
                                // A purely downward scroll that passes the curve needs a new
                                // camera x as well.
                                if (dX == 0 && dY > 0 && overflowY > 0) {
                                    // Left part of the map: x is interpolated piecewise from the
                                    // layout table (one slope between layout[11] and layout[9],
                                    // another between layout[9] and layout[15]), then clamped to
                                    // layout[8]..layout[12] and to the engine's bound window.
                                    if (GameEngine.cameraX <= GameState.layout[14]) {
                                        int nextY = GameEngine.cameraY + dY;
                                        int targetX = GameState.layout[8];
                                        if (nextY >= GameState.layout[11]
                                                && nextY <= GameState.layout[9]) {
                                            targetX = GameState.layout[10]
                                                    + (((nextY - GameState.layout[11]) * GameState.layout[6]) / GameState.layout[7]);
                                        } else if (nextY >= GameState.layout[9]
                                                && nextY <= GameState.layout[15]) {
                                            targetX = GameState.layout[8]
                                                    + (((nextY - GameState.layout[9]) * GameState.layout[4]) / GameState.layout[5]);
                                        }
                                        if (targetX < GameState.layout[8]) {
                                            targetX = GameState.layout[8];
                                        }
                                        if (targetX > GameState.layout[12]) {
                                            targetX = GameState.layout[12];
                                        }
                                        if (targetX < GameEngine.boundLeft) {
                                            targetX = GameEngine.boundLeft;
                                        } else if (targetX > GameEngine.boundLeft
                                                + GameEngine.boundWidth - GameState.screenWidth) {
                                            targetX = GameEngine.boundLeft
                                                    + GameEngine.boundWidth - GameState.screenWidth;
                                        }
                                        // If that x would leave the unit within 60 px of the left
                                        // edge, the camera is pulled to posX-60 and dY is
                                        // recomputed from the curve, so the camera stays on it.
                                        if (unit.posX < targetX + 60) {
                                            targetX = unit.posX - 60;
                                            dY = GameStateIO.cameraYForX(targetX) - GameEngine.cameraY;
                                        }
                                        dX = targetX - GameEngine.cameraX;
                                    } else {
                                        // Otherwise x follows the curve at the new y. If the unit
                                        // would fall within 60 px of the right edge, x is moved
                                        // right and y is re-derived from the curve.
                                        int targetX = GameStateIO.cameraXForY(GameEngine.cameraY + dY);
                                        if (unit.posX > targetX + GameState.screenWidth - 60) {
                                            targetX = unit.posX + 60 - GameState.screenWidth;
                                            dY = GameStateIO.cameraYForX(targetX) - GameEngine.cameraY;
                                        }
                                        dX = targetX - GameEngine.cameraX;
                                    }
                                }
                                // The camera moves to the combined shift; both parts may be zero
                                // on one axis.
                                MapHelper.scrollTo(500, GameEngine.cameraX + dX, GameEngine.cameraY + dY);
                            }
                        } else if (unit.pathData[0] == 2) {
                            unit.pathData[6] = 0;
                            if (unit.kind == 1) {
                                GameState.scrolling = false;
                            }
                            unit.pathData[0] = 0;
                        }
                    }
                    // Whenever the current animation ends on a non-busy unit, the side pose for
                    // its facing is restored.
                    if (unit.sprite.isFinished()) {
                        int idx;
                        if ((idx = unit.findSideIndex(unit.facing)) >= 0) {
                            unit.sprite.setAnimation(idx, -1);
                        }
                    }
                }
                // Screen position is refreshed for every unit, including typeCodes with no
                // behaviour above.
                unit.screenX = unit.posX - GameEngine.cameraX;
                unit.screenY = unit.posY - GameEngine.cameraY;
                unit = next;
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * unlink moves each list's head forward, so every loop drains its list; GameMenu's draw order
     * is left untouched.
     */
    public static void removeAll() {
        for (int layer = 0; layer < 4; layer++) {
            while (layerHeads[layer] != null) {
                layerHeads[layer].unlink();
            }
        }
    }

    /**
     * Appends at the tail in constant time and records the list index. A unit already on a list
     * must be unlinked first, or both lists would share it.
     */
    private static void addToLayer(PlayerUnit unit, int layer) {
        unit.layerIndex = layer;
        PlayerUnit tail = layerTails[layer];
        if (tail == null) {
            layerHeads[layer] = unit;
            layerTails[layer] = unit;
            unit.next = null;
            unit.prev = null;
        } else {
            tail.next = unit;
            unit.prev = tail;
            unit.next = null;
            layerTails[layer] = unit;
        }
    }

    /**
     * Splices the unit out and patches the head or tail when it sits at an end; an emptied list
     * ends with both head and tail null.
     */
    public final void unlink() {
        if (prev != null) {
            prev.next = next;
        } else {
            layerHeads[layerIndex] = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            layerTails[layerIndex] = prev;
        }
        layerIndex = -1;
        next = null;
        prev = null;
    }

    /**
     * First unit with the kind, in list order 0 to 3 and then link order; null when none matches.
     */
    public static PlayerUnit findByKind(int kind) {
        int i = 0;
        PlayerUnit unit = null;
        do {
            if (i >= 4) {
                break;
            }
            PlayerUnit node;
            for (node = layerHeads[i]; node != null; node = node.next) {
                if (node.kind == kind) {
                    break;
                }
            }
            unit = node;
            if (node != null) {
                break;
            }
            i++;
        } while (true);
        return unit;
    }

    /**
     * Same search as findByKind, keyed on uid; with duplicate uids the first in walk order wins.
     */
    public static PlayerUnit findByUid(int uid) {
        int i = 0;
        PlayerUnit unit = null;
        do {
            if (i >= 4) {
                break;
            }
            PlayerUnit node;
            for (node = layerHeads[i]; node != null; node = node.next) {
                if (node.uid == uid) {
                    break;
                }
            }
            unit = node;
            if (node != null) {
                break;
            }
            i++;
        } while (true);
        return unit;
    }

    /**
     * Points the cursor at the head of the first non-empty list; with all lists empty, iterLayer
     * stays -1 and isIteratorDone reports true.
     */
    public static void resetIterator() {
        iterLayer = -1;
        iterCurrent = null;
        for (int i = 0; i < layerHeads.length; i++) {
            if (layerHeads[i] != null) {
                iterLayer = i;
                iterCurrent = layerHeads[i];
                return;
            }
        }
    }

    public static boolean isIteratorDone() {
        if (iterLayer < 0 || iterLayer >= layerHeads.length || iterCurrent == null) {
            return true;
        }
        return false;
    }

    /**
     * Moves to the next unit, hopping to the first non-empty later list at a list's end; when none
     * remains, iterCurrent is left null.
     */
    private static void advanceIterator() {
        iterCurrent = iterCurrent.next;
        if (iterCurrent == null) {
            iterLayer++;
            for (int i = iterLayer; i < layerHeads.length; i++) {
                if (layerHeads[i] != null) {
                    iterLayer = i;
                    iterCurrent = layerHeads[i];
                    return;
                }
            }
        }
    }

    /**
     * Kind -1 matches any unit. Each call returns the next match and steps past it, so repeated
     * calls after resetIterator yield every match once, then null.
     */
    public static PlayerUnit nextMatching(int kind) {
        PlayerUnit result = null;
        if (iterLayer < 0 || iterCurrent == null) {
            return null;
        }
        while (iterCurrent != null) {
            result = iterCurrent;
            if (kind == -1 || iterCurrent.kind == kind) {
                advanceIterator();
                return result;
            }
            advanceIterator();
        }
        return null;
    }

    /**
     * Returns the next unit whose typeCode is 123 (0x7b, the value isStopType tests), stepping
     * past it like nextMatching.
     */
    public static PlayerUnit nextStopType(int kind) {
        PlayerUnit result = null;
        if (iterLayer < 0 || iterCurrent == null) {
            return null;
        }
        while (iterCurrent != null) {
            result = iterCurrent;
            if (iterCurrent.typeCode == 123) {
                advanceIterator();
                return result;
            }
            advanceIterator();
        }
        return null;
    }

    public final void markBusy() {
        busyState = 3;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getUid() {
        return uid;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final int getGraphic() {
        return graphic;
    }

    /**
     * Tile set shared by every unit with the same graphic index, so per-draw frame changes on it
     * must be restored.
     */
    public final TileMap getGraphicDef() {
        return GameState.sprites[graphic];
    }

    public final SpriteView getSprite() {
        return sprite;
    }

    /**
     * 118 and 119 count as solid, and 121/122 count only when there is no sprite or the kind is 14
     * or 15; 125 and all other codes do not. isOnScreen uses this to choose the clip test.
     */
    public final boolean isSolidType() {
        switch (typeCode) {
        default:
            return false;

        case 121:
        case 122:
            if (sprite != null && kind != 14 && kind != 15) {
                return false;
            }
            break;

        case 125:
            return false;

        case 118:
            return true;

        case 119:
            return true;
        }
        return true;
    }

    public final void draw() {
        if (enabled) {
            boolean draw = false;
            // A kind-15 unit with uid 0 is painted once any active-side flag equals 7, clearing
            // enabled on the way; every other enabled unit is not drawn.
            if (kind == 15) {
                for (int i = 0; i < GameState.sideUnitCount[GameState.activeSide]; i++) {
                    if (uid == 0 && GameState.sideFlags[GameState.activeSide][i] == 7) {
                        draw = true;
                        enabled = false;
                    }
                }
            }
            if (!draw) {
                return;
            }
        }
        switch (typeCode) {
        case 0x77:
            if (frame >= 0) {
                getGraphicDef().drawSprite(GameState.spriteSheetId, frame, screenX, screenY, 0, 0, 0);
            }
            break;

        case 0x76:
            if (frame >= 0) {
                int startX = posX;
                int startY = posY;
                // Grid drawing: params[0] rows start params[2],params[3] apart, and each row holds
                // params[1] copies spaced params[4],params[5]. With {2,3,16,8,16,-8}, six copies
                // are drawn, the first row at offsets (0,0), (16,-8), (32,-16).
                for (int i = 0; i < params[0]; i++) {
                    int stepX = startX;
                    int stepY = startY;
                    for (int j = 0; j < params[1]; j++) {
                        getGraphicDef().drawSprite(GameState.spriteSheetId, frame,
                                stepX - GameEngine.cameraX, stepY - GameEngine.cameraY,
                                0, 0, 0);
                        stepX += params[4];
                        stepY += params[5];
                    }
                    startX += params[2];
                    startY += params[3];
                }
            }
            break;

        case 0x79:
            // Kind 13 is hidden while it may move but is not moving.
            int shown = 1;
            if (kind == 0xd) {
                if (isMoveEnabled() && !isMoving()) {
                    shown = 0;
                }
            }
            // Kinds 401–411 choose their frame in priority order: altFrame while attacked,
            // moveData[3] while BitReader reports the unit as contained, and defaultFrame while
            // idle; otherwise the frame is unchanged.
            if (kind >= 401 && kind <= 411) {
                if (BitReader.isBeingAttacked(this)) {
                    frame = altFrame;
                } else if (BitReader.containsUnit(this)) {
                    frame = moveData[3];
                } else if (isMoveEnabled() && !isMoving()) {
                    frame = defaultFrame;
                }
            }
            if (sprite != null) {
                int tmpFrame = -1;
                if (shown != 0) {
                    // While moving with a forced frame, the shared tile map is switched only for
                    // this draw and restored after, so other units using it are unaffected.
                    if (isMoving() && moveData[5] >= 0) {
                        tmpFrame = sprite.tileMap.currentFrame();
                        sprite.tileMap.setCurrentFrame(moveData[5]);
                    }
                    sprite.x = screenX;
                    sprite.y = screenY;
                    sprite.advance();
                    if (isMoving() && moveData[5] >= 0) {
                        sprite.tileMap.setCurrentFrame(tmpFrame);
                    }
                }
            } else if (frame >= 0 && shown != 0) {
                int tmpFrame = -1;
                if (isMoving() && moveData[5] >= 0) {
                    tmpFrame = getGraphicDef().currentFrame();
                    getGraphicDef().setCurrentFrame(moveData[5]);
                }
                getGraphicDef().drawSprite(GameState.spriteSheetId, frame, screenX, screenY,
                        0, 0, 0);
                if (isMoving() && moveData[5] >= 0) {
                    getGraphicDef().setCurrentFrame(tmpFrame);
                }
            }
            break;

        case 0x7a:
        case 0x81:
            int visible = 1;
            if (kind == 0xd) {
                if (isMoveEnabled() && !isMoving()) {
                    visible = 0;
                }
            }
            if (sprite != null) {
                if (visible != 0) {
                    sprite.x = screenX;
                    sprite.y = screenY;
                    sprite.advance();
                }
            } else if (frame >= 0 && visible != 0) {
                getGraphicDef().drawSprite(GameState.spriteSheetId, frame, screenX, screenY,
                        0, 0, 0);
            }
            break;

        case 0x7b:
            if (GameState.gameMode != 1 && sprite != null) {
                // A unit with params[1] 1 is hidden on stage 16 unless revealAll is set; all units
                // of this code are hidden in gameMode 1.
                boolean draw = params[1] != 1 || GameState.stage != 16
                        || GameState.revealAll;
                if (draw) {
                    SpriteRenderer.place(sprite, screenX, screenY);
                    sprite.advance();
                }
            }
            break;

        case 0x7c:
            if (GameState.gameMode != 1 && sprite != null) {
                // The extra sprite is advanced before the main one, so the main sprite is painted
                // over it.
                if (extraSprites != null && extraSprites[0] != null) {
                    extraSprites[0].x = screenX;
                    extraSprites[0].y = screenY;
                    extraSprites[0].advance();
                }
                SpriteRenderer.place(sprite, screenX, screenY);
                sprite.advance();
            }
            break;

        case 0x7d:
            if (isOnScreen()) {
                if (frame >= 0) {
                    getGraphicDef().drawSprite(GameState.spriteSheetId, frame, screenX, screenY,
                            0, 0, 0);
                }
                // On stage 16 this also draws icons for active-side units whose kind equals
                // params[0] and whose side flag is 7.
                if (GameState.stage == 16) {
                    for (int i = 0; i < GameState.sideUnitCount[GameState.activeSide]; i++) {
                        if (GameState.activeUnits[i].kind == params[0]
                                && GameState.sideFlags[GameState.activeSide][i] == 7) {
                            BitReader.drawUnitIcon(i);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Same per-type rules as draw, but painted at world positions through SpriteView.drawFrame;
     * only units with enabled cleared reach the switch.
     */
    public final void drawOverlay() {
        if (enabled) {
            return;
        }
        switch (typeCode) {
        default:
            break;

        case 0x77:
            if (frame >= 0) {
                SpriteView.drawFrame(getGraphicDef(), frame, posX, posY, 0);
            }
            break;

        case 0x76:
            if (frame >= 0) {
                int startX = posX;
                int startY = posY;
                // Frame size is read once and used to skip grid copies outside the camera view.
                int frameX = getGraphicDef().getX(frame);
                int frameY = getGraphicDef().getY(frame);
                for (int i = 0; i < params[0]; i++) {
                    int stepX = startX;
                    int stepY = startY;
                    for (int j = 0; j < params[1]; j++) {
                        if (GameState.isVisibleInView(frameX, frameY, stepX, stepY,
                                GameEngine.cameraX, GameEngine.cameraY)) {
                            SpriteView.drawFrame(getGraphicDef(), frame, stepX, stepY, 0);
                        }
                        stepX += params[4];
                        stepY += params[5];
                    }
                    startX += params[2];
                    startY += params[3];
                }
            }
            break;

        case 0x79:
            int shown = 1;
            if (kind == 0xd) {
                if (isMoveEnabled() && !isMoving()) {
                    shown = 0;
                }
            }
            if (kind >= 401 && kind <= 411) {
                if (BitReader.isBeingAttacked(this)) {
                    frame = altFrame;
                } else if (BitReader.containsUnit(this)) {
                    frame = moveData[3];
                } else if (isMoveEnabled() && !isMoving()) {
                    frame = defaultFrame;
                }
            }
            if (shown != 0 && frame >= 0) {
                int tmpFrame = -1;
                if (isMoving() && moveData[5] >= 0) {
                    tmpFrame = getGraphicDef().currentFrame();
                    getGraphicDef().setCurrentFrame(moveData[5]);
                }
                SpriteView.drawFrame(getGraphicDef(), frame, posX, posY, 0);
                if (isMoving() && moveData[5] >= 0) {
                    getGraphicDef().setCurrentFrame(tmpFrame);
                }
            }
            break;

        case 0x7a:
            if (frame >= 0) {
                SpriteView.drawFrame(getGraphicDef(), frame, posX, posY, 0);
            }
            break;

        case 0x7d:
            if (isOnScreen()) {
                if (frame >= 0) {
                    SpriteView.drawFrame(getGraphicDef(), frame, posX, posY, 0);
                }
                if (GameState.stage == 16) {
                    for (int i = 0; i < GameState.sideUnitCount[GameState.activeSide]; i++) {
                        if (GameState.activeUnits[i].kind == params[0]
                                && GameState.sideFlags[GameState.activeSide][i] == 7) {
                            BitReader.drawUnitIcon(i);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Inclusive overlap test between rect (x0, y0, x1, y1) and the view. When sprite banks exist,
     * the view is shifted by spriteTable[0][13] and SpriteView.getOriginY(). A null rect counts as
     * off screen.
     */
    public static boolean overlapsView(int[] rect) {
        if (rect == null) {
            return false;
        }
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        if (GameState.spriteCount > 0) {
            minX = SpriteView.spriteTable[0][13];
            minY = SpriteView.getOriginY();
            maxX = SpriteView.spriteTable[0][13] + GameState.screenWidth;
            maxY = SpriteView.getOriginY() + GameState.screenHeight;
        } else {
            minX = 0;
            minY = 0;
            maxX = GameState.screenWidth;
            maxY = GameState.screenHeight;
        }
        // Edges count as touching. For example, with a 240-wide view from 0, the rect (-10,0,5,20)
        // overlaps because 5 ≥ 0, and (241,0,260,20) does not.
        if (!(rect[0] > maxX || rect[1] > maxY || rect[2] < minX || rect[3] < minY)) {
            return true;
        }
        return false;
    }

    /**
     * Null bounds count as off screen. With sprite banks, solid types need a non-empty clip
     * rectangle (left below right) and an inclusive overlap with it; other units are tested like
     * overlapsView.
     */
    public final boolean isOnScreen() {
        int[] bounds = computeBounds();
        if (bounds != null) {
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            if (GameState.spriteCount > 0) {
                if (isSolidType()) {
                    // solid types are tested against the clip rectangle
                    if (GameState.clipRect != null) {
                        return GameState.clipRect[0] < GameState.clipRect[2]
                                && bounds[0] <= GameState.clipRect[2]
                                && bounds[1] <= GameState.clipRect[3]
                                && bounds[2] >= GameState.clipRect[0]
                                && bounds[3] >= GameState.clipRect[1];
                    }
                    return false;
                }
                minX = SpriteView.spriteTable[0][13];
                minY = SpriteView.getOriginY();
                maxX = SpriteView.spriteTable[0][13] + GameState.screenWidth;
                maxY = SpriteView.getOriginY() + GameState.screenHeight;
            } else {
                minX = 0;
                minY = 0;
                maxX = GameState.screenWidth;
                maxY = GameState.screenHeight;
            }
            if (!(bounds[0] > maxX || bounds[1] > maxY || bounds[2] < minX || bounds[3] < minY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record slots: [0] typeCode, [1] uid, [2],[3] position, [4] graphic, [5] animation, [6]
     * layer. params stays null, so findSideIndex only works here when typeCode is 0x7c, where
     * isPathType short-circuits the params read.
     */
    public static PlayerUnit createBasic(short[] data) {
        PlayerUnit unit = new PlayerUnit();
        unit.kind = 1;
        unit.uid = data[1];
        unit.typeCode = data[0];
        unit.posX = data[2];
        unit.posY = data[3];
        unit.offsetX = 0;
        unit.offsetY = 0;
        unit.tileW = 1;
        unit.tileH = 1;

        unit.graphic = data[4];
        unit.startAnimation = data[5];
        unit.defaultFrame = -1;
        unit.frame = -1;

        // -1 means layer 5. Only layer values 14 and 15 change which list a unit joins in the
        // other factories; this one always uses list 1.
        if (data[6] == -1) {
            unit.layer = 5;
        } else {
            unit.layer = data[6];
        }
        // Walk state starts idle with walking allowed ([1] = 1) and no direction, which is what
        // updateAll's 0x7c branch checks.
        unit.pathData = new int[9];
        unit.pathData[0] = 0;
        unit.pathData[1] = 1;
        unit.pathData[2] = -1;
        unit.pathData[3] = unit.pathData[2];
        // With isStop true, start animations 1 and 2 face 6 and everything else faces 5.
        unit.facing = sideFor(unit.startAnimation, true);

        unit.sprite = new SpriteView();
        unit.sprite.setSource(GameState.sprites[unit.graphic]);
        unit.sprite.setAnimation(unit.startAnimation, -1);

        unit.extraSprites = new SpriteView[1];
        unit.extraSprites[0] = new SpriteView(GameState.sprites[69]);
        unit.extraSprites[0].setAnimation(0, -1);

        unit.busyState = 0;
        addToLayer(unit, 1);
        // Moves allowed, no frames, target 9.
        unit.setMoveData(true, -1, -1, 9);
        return unit;
    }

    /**
     * Kind comes from slot 6 and layer from slot 8. Kind 201 yields null before any counting or
     * linking. pathData stays null, so the walk methods (setTarget, requestStop, cancelMove) need
     * a unit built by createBasic.
     */
    public static PlayerUnit createNpc(short[] data) {
        PlayerUnit unit = new PlayerUnit();
        unit.kind = data[6];
        if (unit.kind == 201) {
            return null;
        }
        boolean isNpc = false;
        // Kind 99 or level type 0 counts in countA and makes sideFor use its isStop mapping; kind
        // 100 or level type 1 counts in countB.
        if (unit.kind == 99 || BitReader.getLevelType(unit.kind) == 0) {
            GameState.countA++;
            isNpc = true;
        } else if (unit.kind == 100 || BitReader.getLevelType(unit.kind) == 1) {
            GameState.countB++;
        } else if (unit.kind == 201) {
            GameState.countB++;
        }

        unit.uid = data[1];
        unit.typeCode = data[0];
        unit.posX = data[2];
        unit.posY = data[3];
        unit.offsetX = 0;
        unit.offsetY = 0;
        unit.tileW = 1;
        unit.tileH = 1;
        unit.graphic = data[4];
        unit.startAnimation = data[5];
        unit.defaultFrame = -1;
        unit.frame = -1;

        if (data[8] == -1) {
            unit.layer = 5;
        } else {
            unit.layer = data[8];
        }
        unit.facing = sideFor(unit.startAnimation, isNpc);
        unit.params = new int[9];
        unit.params[0] = -1;
        unit.slots = new int[11];
        if (unit.slots != null) {
            for (int i = 0; i < unit.slots.length; i++) {
                unit.slots[i] = -1;
            }
        }
        unit.setMoveData(true, -1, -1, 9);
        unit.enabled = data[12] == 1;
        unit.sprite = new SpriteView();
        unit.sprite.setSource(GameState.sprites[unit.graphic]);
        unit.sprite.setAnimation(unit.startAnimation, -1);

        unit.busyState = 0;
        addToLayer(unit, 1);
        return unit;
    }

    /**
     * Slots: [6] frame, [7] kind, [8],[9] tile span, [10],[11] offset, [12] layer, [13] blocking,
     * [14],[16]–[18] move data, [19] enabled, [20] altFrame.
     */
    public static PlayerUnit createSpecial(short[] data) {
        PlayerUnit unit = new PlayerUnit();
        unit.uid = data[1];
        unit.typeCode = data[0];
        unit.kind = data[7];
        unit.posX = data[2];
        unit.posY = data[3];

        unit.graphic = data[4];
        unit.startAnimation = data[5];
        unit.frame = data[6];
        unit.defaultFrame = unit.frame;
        unit.altFrame = data[20];
        unit.offsetX = data[10];
        unit.offsetY = data[11];
        unit.tileW = data[8];
        unit.tileH = data[9];

        if (data[12] == -1) {
            unit.layer = 5;
        } else {
            unit.layer = data[12];
        }
        // A negative startAnimation means no sprite, so drawing and bounds use the frame on the tile
        // set.
        if (unit.startAnimation >= 0) {
            unit.sprite = new SpriteView();
            unit.sprite.setSource(GameState.sprites[unit.graphic]);
            unit.sprite.setAnimation(unit.startAnimation, -1);
        }

        unit.blocking = data[13] == 1;

        unit.setMoveData(data[14] == 1, data[16], data[17], data[18]);

        unit.enabled = data[19] == 1;
        unit.facing = 1;

        if (unit.layer == 14) {
            addToLayer(unit, 0);
        } else if (unit.layer == 15) {
            addToLayer(unit, 3);
        } else {
            addToLayer(unit, 1);
        }
        // Kinds 401–411 are registered with GameMenu, and up to 12 per spawn side are also
        // recorded in the side tables; past 12 only the GameMenu registration happens.
        if (unit.kind >= 401 && unit.kind <= 411) {
            GameMenu.addObject(unit);
            if (GameState.sideCounts[GameState.spawnSide] < 12) {
                GameState.sideUnits[GameState.spawnSide][GameState.sideCounts[GameState.spawnSide]] = unit;
                GameState.sideUids[GameState.spawnSide][GameState.sideCounts[GameState.spawnSide]++] = unit.uid;
            }
        }
        return unit;
    }

    /**
     * Same slot layout as createSpecial without move data or altFrame, so isMoveEnabled is false;
     * enabled comes from slot 15.
     */
    public static PlayerUnit createSimple(short[] data) {
        PlayerUnit unit = new PlayerUnit();
        unit.uid = data[1];
        unit.typeCode = data[0];
        unit.kind = data[7];
        unit.posX = data[2];
        unit.posY = data[3];
        unit.graphic = data[4];
        unit.startAnimation = data[5];
        unit.frame = data[6];
        unit.defaultFrame = unit.frame;
        unit.offsetX = data[10];
        unit.offsetY = data[11];
        unit.tileW = data[8];
        unit.tileH = data[9];
        if (data[12] == -1) {
            unit.layer = 5;
        } else {
            unit.layer = data[12];
        }
        if (unit.startAnimation >= 0) {
            unit.sprite = new SpriteView();
            unit.sprite.setSource(GameState.sprites[unit.graphic]);
            unit.sprite.setAnimation(unit.startAnimation, -1);
        }
        unit.blocking = data[13] == 1;
        unit.enabled = data[15] == 1;
        unit.facing = 1;
        if (unit.layer == 14) {
            addToLayer(unit, 0);
        } else if (unit.layer == 15) {
            addToLayer(unit, 3);
        } else {
            addToLayer(unit, 1);
        }
        return unit;
    }

    /**
     * No sprite and zero tile span, so hasSize is false. params take the grid counts from slots
     * 6–7 and the steps from slots 9–12, as used by typeCode 0x76 drawing. Layer defaults to 14
     * and the unit joins list 0 unless the layer is 15.
     */
    public static PlayerUnit createFixed(short[] data) {
        PlayerUnit unit = new PlayerUnit();
        unit.uid = data[1];
        unit.typeCode = data[0];
        unit.kind = -1;
        unit.posX = data[2];
        unit.posY = data[3];
        unit.graphic = data[4];
        unit.startAnimation = -1;
        unit.frame = data[5];
        unit.defaultFrame = unit.frame;
        unit.tileW = 0;
        unit.tileH = 0;
        if (data[8] == -1) {
            unit.layer = 14;
        } else {
            unit.layer = data[8];
        }
        unit.enabled = data[14] == 1;
        unit.facing = 1;

        unit.params = new int[6];
        unit.params[0] = data[6];
        unit.params[1] = data[7];
        unit.params[2] = data[9];
        unit.params[3] = data[10];
        unit.params[4] = data[11];
        unit.params[5] = data[12];
        if (unit.layer == 15) {
            addToLayer(unit, 3);
        } else {
            addToLayer(unit, 0);
        }
        return unit;
    }

    /**
     * Minimal record: frame from slot 5, kind from slot 6, enabled from slot 7. defaultFrame, tile
     * span and layer keep their zero defaults, and the unit joins list 0.
     */
    public static PlayerUnit createStatic(short[] data) {
        PlayerUnit unit = new PlayerUnit();
        unit.uid = data[1];
        unit.typeCode = data[0];
        unit.kind = data[6];
        unit.posX = data[2];
        unit.posY = data[3];
        unit.graphic = data[4];
        unit.startAnimation = -1;
        unit.frame = data[5];
        unit.enabled = data[7] == 1;
        addToLayer(unit, 0);
        return unit;
    }

    /**
     * The animation index is stored but no SpriteView is made, so draw and bounds use the frame;
     * params come from slots 20–27 and the unit is registered with GameMenu.
     */
    public static PlayerUnit createAnimated(short[] data) {
        PlayerUnit unit = new PlayerUnit();
        unit.uid = data[1];
        unit.typeCode = data[0];
        unit.kind = data[7];
        unit.posX = data[2];
        unit.posY = data[3];

        unit.graphic = data[4];
        unit.startAnimation = data[5];
        unit.frame = data[6];
        unit.defaultFrame = unit.frame;
        unit.offsetX = data[10];
        unit.offsetY = data[11];
        unit.tileW = data[8];
        unit.tileH = data[9];
        if (data[12] == -1) {
            unit.layer = 5;
        } else {
            unit.layer = data[12];
        }

        unit.blocking = data[13] == 1;
        unit.setMoveData(data[14] == 1, data[16], data[17], data[18]);

        unit.enabled = data[19] == 1;
        unit.params = new int[8];
        unit.params[0] = data[20];
        unit.params[1] = data[21];
        unit.params[2] = data[22];
        unit.params[3] = data[23];
        unit.params[4] = data[24];
        unit.params[5] = data[25];
        unit.params[6] = data[26];
        unit.params[7] = data[27];
        unit.facing = 1;
        if (unit.layer == 14) {
            addToLayer(unit, 0);
        } else if (unit.layer == 15) {
            addToLayer(unit, 3);
        } else {
            addToLayer(unit, 1);
        }
        GameMenu.addObject(unit);
        return unit;
    }

    /**
     * Layer from slot 8, enabled from slot 9 and targetUid from slot 10; no move data, params or
     * tile span.
     */
    public static PlayerUnit createItem(short[] data) {
        PlayerUnit unit = new PlayerUnit();
        unit.uid = data[1];
        unit.typeCode = data[0];
        unit.kind = data[7];
        unit.posX = data[2];
        unit.posY = data[3];

        unit.graphic = data[4];
        unit.startAnimation = data[5];
        unit.frame = data[6];
        unit.defaultFrame = unit.frame;
        unit.targetUid = data[10];
        if (data[8] == -1) {
            unit.layer = 5;
        } else {
            unit.layer = data[8];
        }
        if (unit.startAnimation >= 0) {
            unit.sprite = new SpriteView();
            unit.sprite.setSource(GameState.sprites[unit.graphic]);
            unit.sprite.setAnimation(unit.startAnimation, -1);
        }
        unit.enabled = data[9] == 1;
        if (unit.layer == 14) {
            addToLayer(unit, 0);
        } else if (unit.layer == 15) {
            addToLayer(unit, 3);
        } else {
            addToLayer(unit, 1);
        }
        return unit;
    }

    /**
     * Fills the shared bounds array from the sprite's current animation frame, or from the still
     * frame when there is no sprite. The result is null when the sprite has no animation or the
     * frame is negative. Types 0x7b and 0x7c use the five-argument bounds call; the others pass an
     * extra 0.
     */
    public final int[] computeBounds() {
        if (sprite != null) {
            if (sprite.currentAnim < 0) {
                return null;
            }
            if (isStopType() || typeCode == 0x7c) {
                sprite.tileMap.getFrameBounds(bounds, sprite.currentAnim, sprite.animFrame,
                        posX, posY);
            } else {
                sprite.tileMap.getFrameBounds(bounds, sprite.currentAnim, sprite.animFrame,
                        posX, posY, 0);
            }
            if (extraSprites != null) {
                for (int i = 0; i < extraSprites.length; i++) {
                    if (extraSprites[i] == null || extraSprites[i].currentAnim < 0) {
                        continue;
                    }
                    // Each extra sprite's frame box goes into tmpBounds and is merged, so the
                    // result covers main and extra sprites together.
                    extraSprites[i].tileMap.getFrameBounds(
                            GameState.tmpBounds,
                            extraSprites[i].currentAnim,
                            extraSprites[i].animFrame,
                            posX, posY, 0);
                    RectUtil.union(bounds, GameState.tmpBounds);
                }
            }
            if (isStopType() || typeCode == 0x7c) {
                RectUtil.union(bounds, GameState.tmpBounds);
            }
            return bounds;
        }
        if (frame < 0) {
            return null;
        }
        if (isStopType() || typeCode == 0x7c) {
            getGraphicDef().getBounds(bounds, frame, posX, posY, true);
        } else {
            getGraphicDef().getBounds(bounds, frame, posX, posY);
        }
        if (isStopType() || typeCode == 0x7c) {
            RectUtil.union(bounds, GameState.tmpBounds);
        } else {
            // The grid's rectangle is grown from the first copy's box (kept in savedBounds, since
            // bounds grows with each union) by merging that box shifted by the row steps, the
            // column steps and both. With {2,3,16,8,16,-8}, the shifts are (32,16), (48,-24) and
            // (80,-8).
            if (typeCode == 0x76
                    && (params[0] > 1 || params[1] > 1)) {
                GameState.savedBounds[0] = bounds[0];
                GameState.savedBounds[1] = bounds[1];
                GameState.savedBounds[2] = bounds[2];
                GameState.savedBounds[3] = bounds[3];

                GameState.tmpBounds[0] = GameState.savedBounds[0] + params[0]
                        * params[2];
                GameState.tmpBounds[1] = GameState.savedBounds[1] + params[0]
                        * params[3];
                GameState.tmpBounds[2] = GameState.savedBounds[2] + params[0]
                        * params[2];
                GameState.tmpBounds[3] = GameState.savedBounds[3] + params[0]
                        * params[3];
                RectUtil.union(bounds, GameState.tmpBounds);

                GameState.tmpBounds[0] = GameState.savedBounds[0] + params[1]
                        * params[4];
                GameState.tmpBounds[1] = GameState.savedBounds[1] + params[1]
                        * params[5];
                GameState.tmpBounds[2] = GameState.savedBounds[2] + params[1]
                        * params[4];
                GameState.tmpBounds[3] = GameState.savedBounds[3] + params[1]
                        * params[5];
                RectUtil.union(bounds, GameState.tmpBounds);

                GameState.tmpBounds[0] = GameState.savedBounds[0] + params[0]
                        * params[2] + params[1] * params[4];
                GameState.tmpBounds[1] = GameState.savedBounds[1] + params[0]
                        * params[3] + params[1] * params[5];
                GameState.tmpBounds[2] = GameState.savedBounds[2] + params[0]
                        * params[2] + params[1] * params[4];
                GameState.tmpBounds[3] = GameState.savedBounds[3] + params[0]
                        * params[3] + params[1] * params[5];
                RectUtil.union(bounds, GameState.tmpBounds);
            }

        }
        return bounds;
    }

    /**
     * The x argument goes to slot 4 and y to slot 3; slot 3 is the frame that startMove switches
     * to.
     */
    private void setMoveData(boolean allowed, int x, int y, int target) {
        moveData = new int[6];
        moveData[0] = allowed ? 1 : 0;
        moveData[1] = 0;
        moveData[2] = target;
        moveData[4] = x;
        moveData[3] = y;
        moveData[5] = -1;
    }

    private boolean isMoving() {
        if (isMoveEnabled() && moveData[1] == 1) {
            return true;
        }
        return false;
    }

    public final boolean isMoveEnabled() {
        if (moveData != null && moveData[0] == 1) {
            return true;
        }
        return false;
    }

    private boolean hasMoveData() {
        if (moveData != null) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless moves are allowed. Kind 13 records its current frame first; a
     * non-negative moveData[3] becomes the frame and is recorded; kinds 401–411 and 17 record the
     * frame again; kind 12 forces tile-map frame 2 and updates tiles from 0 to 2. The moving flag
     * is set last.
     */
    public final void startMove() {
        if (!isMoveEnabled()) {
            return;
        }
        if (kind == 0xd) {
            GameStateIO.addSprite(getGraphicDef(), frame, posX, posY);
        }
        if (moveData[3] >= 0) {
            frame = moveData[3];
            GameStateIO.addSprite(getGraphicDef(), frame, posX, posY);
        }
        if (kind >= 401 && kind <= 411 || kind == 0x11) {
            GameStateIO.addSprite(getGraphicDef(), frame, posX, posY);
        }
        if (kind == 0xc) {
            moveData[5] = 2;
            GameStateIO.updateTiles(getGraphicDef(), sprite.currentAnim, 0, 2);
        }
        moveData[1] = 1;
    }

    /**
     * Undoes startMove for a moving unit: the frame returns to defaultFrame, kind 12 drops the
     * forced frame and updates tiles from 2 to 0, and the moving flag clears.
     */
    public final void stopMove() {
        if (!hasMoveData() || moveData[1] != 1) {
            return;
        }
        if (kind == 0xd) {
            GameStateIO.addSprite(getGraphicDef(), frame, posX, posY);
        }
        if (moveData[3] >= 0) {
            frame = defaultFrame;
            GameStateIO.addSprite(getGraphicDef(), frame, posX, posY);
        }
        if (kind >= 401 && kind <= 411 || kind == 0x11) {
            GameStateIO.addSprite(getGraphicDef(), frame, posX, posY);
        }
        if (kind == 0xc) {
            moveData[5] = -1;
            GameStateIO.updateTiles(getGraphicDef(), sprite.currentAnim, 2, 0);
        }
        moveData[1] = 0;
    }

    /**
     * -1 when the unit has no move data.
     */
    public final int getMoveTarget() {
        if (hasMoveData()) {
            return moveData[2];
        }
        return -1;
    }

    /**
     * Compares against the first column of specialKinds rows 3 to 7.
     */
    public final boolean isSpecialKind() {
        if (kind == GameState.specialKinds[3][0] || kind == GameState.specialKinds[4][0]
                || kind == GameState.specialKinds[5][0] || kind == GameState.specialKinds[6][0]
                || kind == GameState.specialKinds[7][0]) {
            return true;
        }
        return false;
    }

    public final boolean isStopType() {
        if (typeCode == 0x7b) {
            return true;
        }
        return false;
    }

    public final int getParam6() {
        return params[6];
    }

    public final void setParam6(int i) {
        params[6] = i;
    }

    public final int getParam8() {
        return params[8];
    }

    /**
     * For example, params[8] 203 gives 2*5 + 3 + 1 + 1088 = 1102.
     */
    public final int getMapCode() {
        return (params[8] / 100) * 5 + (params[8] % 100) + 1 + 1088;
    }

    public final void setParam0(int i) {
        params[0] = i;
    }

    public final int getParam0() {
        return params[0];
    }

    public final int getParam5() {
        return params[5];
    }

    public final void setParam5(int i) {
        params[5] = i;
    }

    public final int getParam1() {
        return params[1];
    }

    public final void setParam1(int i) {
        params[1] = i;
    }

    public final int getParam2() {
        return params[2];
    }

    public final void setParam2(int i) {
        params[2] = i;
    }

    public final int getParam3() {
        return params[3];
    }

    public final void setParam3(int i) {
        params[3] = i;
    }

    public final int getTeam() {
        return team;
    }

    public final void setTeam(int i) {
        team = i;
    }

    public final int getParam4() {
        return params[4];
    }

    public final void setParam4(int i) {
        params[4] = i;
    }

    public final void setParam7(int i) {
        params[7] = i;
    }

    public final int getParam7() {
        return params[7];
    }

    public final void setParam8(int i) {
        params[8] = i;
    }

    public final boolean isPathType() {
        return typeCode == 0x7c;
    }

    /**
     * Ends any walk at once and frees the idle state, so updateAll resumes random poses and
     * walking.
     */
    public final void resetMove() {
        cancelMove();
        busyState = 0;
    }

    /**
     * Asks the next updateAll tick to finish the walk through its stopping branch, which also
     * turns camera following off for kind 1.
     */
    public final void requestStop() {
        pathData[0] = 2;
    }

    /**
     * Ends the walk immediately with the idle pose; unlike the stopping branch of updateAll, it
     * leaves GameState.scrolling unchanged.
     */
    public final void cancelMove() {
        if (pathData[0] != 0) {
            applyDirection(facing);
            pathData[2] = -1;
            pathData[3] = pathData[2];
            if (pathData[6] == 1) {
                pathData[6] = 0;
            }
            pathData[0] = 0;
        }
    }

    /**
     * Even facings pick side 0 and odd facings side 1, and player roles 5 and 6 force the side for
     * path types. Side 0 gives pose 2 and side 1 gives pose 3, swapped when params[1] is 1. For
     * example, facing 3 with params[1] 1 gives 2. A facing outside 0–7 gives -1 unless a role
     * override applies.
     */
    public final int findSideIndex(int facing) {
        int result = -1;
        int side = -1;
        switch (facing) {
        case 0:
        case 2:
        case 4:
        case 6:
            side = 0;
            break;

        case 1:
        case 3:
        case 5:
        case 7:
            side = 1;
            break;
        }
        if (isPathType()) {
            if (GameState.playerRole == 5) {
                side = 1;
            } else if (GameState.playerRole == 6) {
                side = 0;
            }
        }
        if (side == 0) {
            if (isPathType() || params[1] == 0) {
                result = 2;
            } else if (params[1] == 1) {
                result = 3;
            }
        } else if (side == 1) {
            if (isPathType() || params[1] == 0) {
                result = 3;
            } else if (params[1] == 1) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Maps a start animation to facing 6 or 5, defaulting to 5. With isStop set, animations 1 and 2
     * give 6; otherwise animations 1 and 3 give 6.
     */
    private static int sideFor(int startAnimation, boolean isStop) {
        int result = 5;
        if (isStop) {
            if (startAnimation == 2 || startAnimation == 1) {
                result = 6;
            } else if (startAnimation == 3 || startAnimation == 0) {
                result = 5;
            }
        } else if (startAnimation == 1 || startAnimation == 3) {
            result = 6;
        } else if (startAnimation == 3 || startAnimation == 0) {
            result = 5;
        }
        return result;
    }

    /**
     * findSideIndex yields 2, 3 or -1, so only -1 leaves the sprite unchanged.
     */
    public final void applyDirection(int dir) {
        int animIndex = -1;
        if ((animIndex = findSideIndex(dir)) > 0) {
            sprite.setAnimation(animIndex, -1);
        }
    }

    /**
     * Walking poses: side 0 gets animation 1 and side 1 gets 0, with the same role override as
     * findSideIndex; units that are not path types keep their animation.
     */
    private void applyDirectionSprite(int dir) {
        int side = -1;
        switch (dir) {
        case 0:
        case 2:
        case 4:
        case 6:
            side = 0;
            break;

        case 1:
        case 3:
        case 5:
        case 7:
            side = 1;
            break;
        }
        if (isPathType()) {
            if (GameState.playerRole == 5) {
                side = 1;
            } else if (GameState.playerRole == 6) {
                side = 0;
            }
        }
        int animIndex = -1;
        if (side == 0) {
            if (isPathType()) {
                animIndex = 1;
            }
        } else if (side == 1) {
            if (isPathType()) {
                animIndex = 0;
            }
        }
        if (animIndex >= 0) {
            sprite.setAnimation(animIndex, -1);
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getTargetUid() {
        return targetUid;
    }

    /**
     * If the current tile lies outside the map, the unit is snapped to that tile's isometric pixel
     * position and told to stop. For example, tile (-1,0) gives posX originX-8 and posY originY-4.
     * Otherwise the target is stored, and a different tile starts a walk toward its pixel
     * position.
     */
    public final void setTarget(int tx, int ty) {
        if (tileX < 0 || tileX >= GameState.mapWidth || tileY < 0 || tileY >= GameState.mapHeight) {
            posX = (tileX - tileY << 4) / 2 + GameState.originX;
            posY = (tileX + tileY << 3) / 2 + GameState.originY;
            updateTile();
            pathData[0] = 2;
        } else {
            pathData[7] = tx;
            pathData[8] = ty;
            if (tx == tileX && ty == tileY) {
                pathData[0] = 2;
            } else {
                pathData[2] = -1;
                pathData[3] = pathData[2];
                pathData[6] = 1;
                pathData[0] = 1;
                pathData[4] = GameMenu.toScreenX(tx, ty);
                pathData[5] = GameMenu.toScreenY(tx, ty);
            }
        }
    }

    /**
     * Does not re-sort the draw order; only updateTile, called during walking, does that.
     */
    public final void setTile(int tx, int ty) {
        tileX = tx;
        tileY = ty;
    }

    /**
     * Removing and re-inserting through GameMenu puts the unit back in sorted draw order for its
     * new tile.
     */
    private void updateTile() {
        if (lastTileX != tileX || lastTileY != tileY) {
            lastTileX = tileX;
            lastTileY = tileY;
            GameMenu.removeItem(this);
            GameMenu.insertSorted(this);
        }
    }

    public final boolean hasSize() {
        if (tileW > 0 && tileH > 0) {
            return true;
        }
        return false;
    }

    private static void allocCache(int size) {
        cacheCode = new int[size];
        cacheFrom = new int[size];
        cacheTo = new int[size];
    }

    /**
     * Record slots 4, 5 and 6 become one entry. The table starts at 10 entries and grows by 10
     * when full, so the 11th add copies the first 10 into a 20-entry table.
     */
    public static void addCache(short[] data) {
        if (cacheCode == null) {
            cacheCount = 0;
            allocCache(10);
        }
        if (cacheCount >= cacheCode.length) {
            int[] oldCode = cacheCode;
            int[] oldFrom = cacheFrom;
            int[] oldTo = cacheTo;
            cacheCount = cacheCode.length;
            allocCache(10 + cacheCode.length);
            System.arraycopy(oldCode, 0, cacheCode, 0, cacheCount);
            System.arraycopy(oldFrom, 0, cacheFrom, 0, cacheCount);
            System.arraycopy(oldTo, 0, cacheTo, 0, cacheCount);
        }
        cacheCode[cacheCount] = data[4];
        cacheFrom[cacheCount] = data[5];
        cacheTo[cacheCount] = data[6];
        cacheCount++;
    }

    /**
     * Only entries with code 0x13 are considered. The lookup works both ways, returning the
     * other end of the first matching pair, or 0 when there is none.
     */
    public static int findLinked(int code, int end) {
        // For example, with an entry (0x13, 4, 9), end 9 returns 4 and end 4 returns 9. An end of
        // 0 cannot be told apart from a miss.
        int i = 0;
        do {
            if (i >= cacheCount) {
                break;
            }
            if (cacheCode[i] == 0x13) {
                if (cacheFrom[i] == end) {
                    return cacheTo[i];
                }
                if (cacheTo[i] == end) {
                    return cacheFrom[i];
                }
            }
            i++;
        } while (true);
        return 0;
    }


    /** Drops every unit of the scene and the scene's links. */
    public static void clearAll() {
        removeAll();
        cacheCount = 0;
        cacheCode = null;
        cacheFrom = null;
        cacheTo = null;
    }




    public int getFacing() {
        return facing;
    }

    public int getGroup() {
        return group;
    }


    /** The unit's typeTable row. */
    public int getIndex() {
        return BitReader.findLevelIndex(kind);
    }







    /** Whether the unit plays an animation (it has a sprite view) rather than a still frame. */
    public boolean isAnimated() {
        return sprite != null;
    }

    /** Whether the unit is the level's boss, whose battle moves follow its typeTable row. */
    public boolean isBoss() {
        return kind == GameState.bossTypeId;
    }

    /** People, the NPCs (0x7b) and the player (0x7c), stand on the points of their tiles. */
    public boolean isDynamic() {
        return typeCode == 0x7b || typeCode == 0x7c;
    }

    /**
     * Identity check against GameState.player, not a type or kind test.
     */
    public boolean isPlayer() {
        return this == GameState.player;
    }

    /**
     * Whether the unit shows on the map. The enabled flag hides a unit (draw and drawOverlay
     * paint only units without it), so a shown unit is one not enabled.
     */
    public boolean isVisible() {
        return !enabled;
    }

    /** Takes the unit off the scene: out of its layer list and out of the draw order. */
    public void remove() {
        // unlink must run on a linked unit; GameMenu then drops it from the draw order.
        unlink();
        GameMenu.removeItem(this);
    }

    /** A unit back from a battle stands idle again, in the side pose of its facing. */
    public void resetUnit() {
        busyState = 0;
        applyDirection(facing);
    }


    public void setGraphic(int id) {
        graphic = id;
    }

    /** The unit's typeTable row: nothing keeps it (getIndex finds the row again from the kind). */
    public void setLevelIndex(int levelIndex) {
    }

    /** The unit's strength or worth: nothing reads it, so nothing keeps it. */
    public void setPower(int value) {
    }


    public void setRemoved(boolean value) {
        removed = value;
    }

    public int animation;

    public int[] data;

    public int group;

    public int id;

    public int key;


    public int ownerUid;

    public boolean removed;

    public int slot;

    public int targetId;
}
