import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's canvas and frame loop. It also holds the layout tables (current and original
 * copy), the map and the camera that MapHelper works on.
 */
public final class GameEngine extends Canvas implements Runnable {

    /** Milliseconds a frame takes at the least. */
    static final int FRAME_MS = 66;

    static GameEngine instance;
    static Thread loop;
    static boolean paused;
    /** Frames run since the start. */
    static int frames;
    /** The key pressed since the last frame (logical code), or -1. */
    static int pressedKey = -1;

    private final GloftFAIM midlet;
    private final Display display;

    /** The pack the next readBytes/readObject/loadChunk reads from. */
    static String pack;

    /** The engine runs while active; set inactive with no state change pending, it ends. */
    static boolean active = true;

    public GameEngine(GloftFAIM midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        instance = this;
        setFullScreenMode(true);
    }

    /**
     * Allocates the layout tables, loads the settings record, sets up the sounds and shows the
     * "enable sound?" prompt (state 3, layout group 0).
     */
    public void init() {
        GameState.midlet = midlet;
        GameState.screenWidth = getWidth();
        GameState.screenHeight = getHeight();
        viewWidth = GameState.screenWidth;
        viewHeight = GameState.screenHeight;
        MapHelper.allocateLayers();
        for (int group = 0; group < 22; group++) {
            loadChunk("/4", group);
        }
        for (int id = 0; id < 168; id++) {
            SpriteView.loadSprite(id, "/6");
        }
        TileGameEngine.loadSaveData();
        EventPlayer.resetStorage();
        GameState.linkAvailable = midlet.getAppProperty("URL-OPERATOR") != null;
        GameState.resumeAvailable = midlet.getAppProperty("URL-SUPPORT") != null;
        GameState.versionText = midlet.getAppProperty("MIDlet-Version");
        // A null record means no saved game; startGame then begins a new one.
        GameState.saveData = GameState.loadRecord("Fashion_Icon0");
        // The state is set directly, not through stateChanged, so enterState does not run for the
        // sound prompt.
        state = 3;
        TileGameEngine.clearEntries();
        GameState.addEntry(0, 2);
        GameState.addEntry(0, 4);
        // paint draws selectableIds[selectionIndex] in state 3, so the index must stay 0 or 1
        // here. Index 1 starts on entry 4.
        GameState.selectableIds = new int[] {2, 4};
        GameState.menuOpen = true;
        GameState.selectionIndex = 1;
        GameState.actionDelay = -1;
    }

    public void resume() {
        // Back from a pause, the current screen's track plays again (pause stopped it).
        if (paused) {
            MapHelper.resumeMusic();
        }
        paused = false;
        display.setCurrent(this);
        // The loop thread is made once. A pause does not stop it; frames are just skipped while
        // paused.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public static void pause() {
        paused = true;
        SoundPlayer.stop();
    }

    public void run() {
        long last = System.currentTimeMillis();
        // The loop ends when exitCode is nonzero, or when the engine is inactive with no state
        // change pending. notifyDestroyed then runs on this thread.
        while (exitCode == 0 && (active || stateChanged)) {
            long now = System.currentTimeMillis();
            // frameTime is the whole previous iteration, sleep included. The first frame gets
            // about 0.
            GameState.frameTime = (int) (now - last);
            last = now;
            if (!paused) {
                frame();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                // The sleep fills the frame out to 66 ms and is at least 1 ms. Example: a 20 ms
                // frame sleeps 46 ms and an 80 ms frame sleeps 1 ms, so the pace is at most about
                // 15 frames a second.
                Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /** One frame: the key pressed since the last one, the update, the paint. */
    static void frame() {
        // A key is taken once a frame: of two presses between frames, only the last is seen.
        GameState.keyCode = pressedKey;
        pressedKey = -1;
        update();
        instance.repaint();
        // serviceRepaints waits for paint, so every paint shows the state of this frame's update.
        instance.serviceRepaints();
        // frames counts after the paint; updateMapMissions compares against it.
        frames++;
    }

    /** Applies a pending state change, then runs this frame's update for the current state. */
    static void update() {
        if (stateChanged) {
            stateChanged = false;
            // Pending state 1 stands for deferredState: the change goes there instead.
            state = pendingState;
            if (state == 1) {
                state = deferredState;
            }
            // enterState runs in the same frame's update, before the new state's update.
            enterState();
        }
        switch (state) {
            case 3:
                TileGameEngine.updateFrame();
                break;
            case 0:
            case 4:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
                GameMenu.handleSelect();
                break;
            case 15:
                updateGame();
                break;
        }
    }

    /**
     * Runs on a state change: 5 opens the main menu (the title after the sound prompt, and
     * after a new game is confirmed).
     */
    static void enterState() {
        // active is read before being set again. A confirmed new game had set it false, so here
        // that reads as "start the game".
        boolean wasActive = active;
        active = true;
        if (state == 5) {
            GameState.menuOpen = false;
            // After the sound prompt the title opens the main menu; after a confirmed new
            // game (which set the engine inactive) the new game starts at once.
            if (wasActive) {
                GameMenu.saveState();
            } else {
                startGame();
            }
        }
    }

    /**
     * Missions, experience and achievements start from their tables at every game start; a saved
     * game then reads its own values over them (GameStateIO.loadState).
     */
    static void prepareGame() {
        GameState.missionDefs = GameState.readTable("missions");
        GameState.missionCount = GameState.missionDefs.length;
        GameState.missionRangeStart = 23;
        GameState.missionRangeEnd = 25;
        GameState.missionRowCount = 3;
        GameState.bonusGoldA = 10;
        GameState.bonusGoldB = 20;
        GameState.missionState = new int[GameState.missionCount];
        GameState.missionProgress = new int[GameState.missionCount];
        GameState.missionGoal = new int[GameState.missionCount];
        GameState.missionReady = new boolean[GameState.missionCount];
        GameState.dirtyMissions = new boolean[GameState.missionCount];
        GameState.activeIds = new int[3];
        GameState.activeFlags = new byte[3];
        GameState.activeCount = 0;
        GameState.currentMission = -1;
        GameState.stateFlags = new boolean[5];
        GameState.menuFlags = new boolean[5];
        GameState.levelFlags = new int[5];
        // The closet and search queues are rebuilt on every game start, so a second game in a run
        // starts empty.
        BattleController.initSearch();
        // The hero's outfit (GameState.heroOutfit), and the stats it gives.
        BitReader.dressHero();
        GameState.expTable = GameState.readIntTable("experience");
        MissionManager.resetProgress();
        GameState.missionRows = null;
        BattleController2.initMissionData();
        GameState.missionData = GameState.readTable("achievements");
        GameState.totalProgress = 0;
        GameState.totalTarget = 0;
        GameState.tierValues = new byte[100];
        // The records page's records are a game's own (a saved game's come back with its record).
        GameState.slotInts = null;
        MissionManager.initMissionArrays();
        // The level-up panel shows its level's floor from the levels table (which the hub also
        // reads, with its places all free at a game's start).
        ItemStore.loadPlaces();
        GameState.subMissions = GameState.readTable("subMissions");
        GameState.subMissionBought = new boolean[GameState.subMissions.length];
        GameState.teamMembers = GameState.readIntTable("teams");
        GameState.teamSizes = new int[GameState.teamMembers.length];
        for (int i = 0; i < GameState.teamSizes.length; i++) {
            GameState.teamSizes[i] = GameState.teamMembers[i].length;
        }
        GameState.teamIndex = 0;
        GameMenu.clearQueue();
        GameState.dialogId = -1;
        GameState.timeLimits = GameState.readIntTable("events");
        int levels = GameState.timeLimits.length;
        GameState.eventScores = new int[levels];
        GameState.eventGoals = new int[levels];
        GameState.startTimes = new long[levels];
        for (int i = 0; i < levels; i++) {
            // Each events row needs at least 7 values: column 1 is the goal, and updateEvent reads
            // column 6 as minutes.
            GameState.eventGoals[i] = GameState.timeLimits[i][1];
        }
    }

    /**
     * Starts play when the main menu closes and no game runs yet: the saved game when there is
     * one, else a new game, which begins with the name entry (tutorial step 3).
     */
    static void startGame() {
        // The state is set inside enterState, so no further state change is queued for it.
        state = 15;
        prepareGame();
        // A game starts on the map, whatever mode a game played before in this run was left in.
        GameState.gameMode = 0;
        // A saved step's panel is set up on the first frame (updateGame).
        shownStep = 0;
        if (GameState.saveData != null) {
            GameStateIO.loadGame();
        } else {
            // A new game takes the IAP flag (packs bought from the shop, else the exchange) from
            // the app property EventPlayer.startShop checks; the game record keeps it.
            String iap = GameState.midlet.getAppProperty("IAP-EnableIAP");
            // A missing property or "0" gives false.
            GameState.hardMode = iap != null && !iap.equals("0");
            // The name entry starts empty (a name entered earlier in this run stays in savedName);
            // the balances, the item stock, the gauges, the tint and the first flirt's lesson are a
            // new game's, not those of a game played before in this run.
            GameState.clearInputText();
            GameState.coins = 0;
            GameState.money = 0;
            GameState.energy = GameState.maxEnergy;
            GameState.health = (short) GameState.maxHealth;
            // Six purchase counters; the battle reads [0] and [1] as move charges.
            GameState.purchaseCounts = new int[6];
            GameState.heroTint = 0;
            GameState.flirtLesson = 0;
            GameState.state = 3;
            EventPlayer.enterState();
            // The name entry's panel is already set up, so showStep does not set it up again.
            shownStep = 3;
        }
    }

    /** The tutorial step whose panel EventPlayer.enterState set up last (0: none). */
    static int shownStep;

    /**
     * A tutorial step's panel is set up once, when the step begins: the steps move on in
     * EventPlayer.runStateLoop, the search (ItemStore), the board (Inventory) and the tutorial
     * panel's commands (RandomSource.handleCommand), none of which sets up the next panel. Step 2
     * has no panel of its own; its one way on is the panel's entry 46 (command 46, step 4).
     */
    static void showStep() {
        // A step that comes with a change of mode or location (the board's step 10 goes to
        // district 14) is set up there, once the change is made.
        if (GameState.state == shownStep || GameState.pendingScreen >= 0) {
            return;
        }
        shownStep = GameState.state;
        if (shownStep == 0) {
            return;
        }
        EventPlayer.enterState();
        // A step with a panel over the map (GameLoop.drawScene, mode 8) runs in the tutorial's map
        // mode; step 6 (the search) and step 9 (the mission screen) set their own modes.
        if (GameState.gameMode == 0 && (shownStep == 4 || shownStep == 7 || shownStep == 8 || shownStep == 10)) {
            GameLoop.changeScreen(8);
        }
        if (shownStep == 2) {
            GameState.addEntry(8, 46);
            GameState.selectableIds = new int[] {46};
            GameState.selectionIndex = 0;
        }
    }

    /**
     * One in-game frame: the name entry of a new game, else the open dialog, else the update of
     * the in-game mode (GameState.gameMode).
     */
    static void updateGame() {
        showStep();
        if (GameState.state == 3) {
            EventPlayer.handleKeyEvent();
            return;
        }
        GameLoop.processScreenChange();
        if (updateDialogs()) {
            return;
        }
        // Mode 8 updates like mode 0; modes not listed run no update.
        switch (GameState.gameMode) {
            case 0:
                updateMap();
                break;
            case 1:
                updateBattle();
                break;
            case 2:
                updateScene();
                break;
            case 3:
                updateHub();
                break;
            case 4:
                updateFlirt();
                break;
            case 5:
                updateMissions();
                break;
            case 6:
                updateCompanion();
                break;
            case 7:
                updateShop();
                break;
            case 8:
                updateMap();
                break;
            case 36:
                // Mode 36 runs handleCommand(1) to update and handleCommand(2) to paint.
                EventPlayer.handleCommand(1);
                break;
        }
    }

    /**
     * Whether an open or queued dialog took this frame's input: the oldest queued dialog opens
     * when none is open; an open one reads the keys, and once answered its action runs and it
     * closes.
     */
    static boolean updateDialogs() {
        // A queued dialog (an achievement, a new level, a finished mission) waits while a battle,
        // a flirt or companion care runs: none of them draws it, and their own exits come first.
        if (GameState.gameMode != 1 && GameState.gameMode != 4 && GameState.gameMode != 6 && GameMenu.processQueue()) {
            return true;
        }
        // dialogOpen also marks the mission screen's own panels; those have no dialog id.
        if (!GameState.dialogOpen || GameState.dialogId < 0) {
            return false;
        }
        GameMenu.handleKeyInput();
        // An answered dialog closes, then its action runs (resetState clears pendingAction, so it
        // is kept across the close; so is the dialog's id, which dialog 8's action reads).
        if (GameState.dialogClosed) {
            int action = GameState.pendingAction;
            int id = GameState.dialogId;
            GameMenu.resetState();
            GameState.pendingAction = action;
            GameState.dialogId = id;
            GameMenu.dispatchPendingAction();
            // If the action opened another dialog, its id stays.
            if (!GameState.dialogOpen) {
                GameState.dialogId = -1;
            }
        }
        return true;
    }

    /**
     * Map mode 0 (a location's map), and mode 8 under a tutorial step's panel: the UI entries
     * (the NPC panel), the map keys in mode 0 (quick menu, phone hub, mission list), walking and
     * the fire key, then the units, the camera, the HUD's timers and the tutorial's step.
     */
    static void updateMap() {
        // The cursor of MenuUi.drawHud waits out the frames GameLoop.requestNext gives the
        // mission list's slide (waitTimer 16).
        if (GameState.waitTimer > 0) {
            GameState.waitTimer--;
        }
        // The wardrobe of an interior, while open, takes the keys; the map waits under it.
        if (GameState.wardrobeOpen) {
            RandomSource.handleWardrobe();
            return;
        }
        // A select key counts on the frame it is pressed only (TileGameEngine.dispatchAction):
        // a button's delayed release then does not run the same panel action again.
        GameState.actionState = -1;
        TileGameEngine.updateFrame();
        // The HUD's pressed button is dropped unless its press runs; the quick menu's selection
        // is then set again by the keys.
        RandomSource.processMenuChoice();
        // Under a tutorial step's panel (mode 8) the HUD's keys wait: the step takes fire itself.
        if (GameState.gameMode == 0) {
            GameLoop.handleKeys();
        }
        // A search spot's queue runs while it holds a search point and the quick menu (whose
        // flag its own menu shares) is shut; while it is busy (the walk to a point, the search, an
        // offer) or an overlay of its own is up (ItemStore.isBusy: the set's confirm), the player
        // neither walks nor presses on units.
        boolean searching = !ItemStore.isEmpty() && !GameState.menuOpen && GameState.pendingScreen < 0;
        if (searching) {
            ItemStore.handleKeys();
        }
        PlayerUnit player = GameState.player;
        boolean free = !GameState.inDialog && !GameState.menuOpen && !GameState.modalOpen
                && !GameState.blockInput && !GameState.lockInput && GameState.pendingScreen < 0
                && !(searching && (GameState.busy || ItemStore.isBusy()));
        // A held direction walks one tile a step, on screen: up is tile (-1, -1), down (1, 1),
        // left (-1, 1) and right (1, -1). The next step starts when the last one has ended.
        int key = GameState.pendingInput();
        if (free && key != -1 && player != null && player.pathData[0] != 1) {
            int tileX = player.tileX;
            int tileY = player.tileY;
            int dir;
            // Codes 8, 14 and 10 are digits 2, 8 and 4 (logicalKey gives 6 + digit). Every other
            // code, 4 and 12 included, falls to the right step.
            switch (key) {
                case 1:
                case 8:
                    tileX--;
                    tileY--;
                    dir = 2;
                    break;
                case 2:
                case 14:
                    tileX++;
                    tileY++;
                    dir = 3;
                    break;
                case 3:
                case 10:
                    tileX--;
                    tileY++;
                    dir = 0;
                    break;
                default:
                    tileX++;
                    tileY--;
                    dir = 1;
                    break;
            }
            // The facing key is kept even when the step is refused below.
            GameState.facing = key;
            // The player's own step never checks the map (PlayerUnit.updateAll), so a solid
            // (bit 0) or stop (bit 2) tile, or one off the map, is refused here.
            if ((GameMenu.getFlag(tileX, tileY) & 5) == 0 && tileX >= 0 && tileY >= 0
                    && tileX < GameState.mapWidth && tileY < GameState.mapHeight) {
                player.setTarget(tileX, tileY);
                GameState.scrolling = true;
            } else {
                // A refused step turns the player in place and does not move it.
                player.facing = dir;
                player.applyDirection(dir);
            }
        }
        // Fire acts on the unit under the marker: an NPC opens its info panel, anything else
        // runs its action. The tutorial's picking steps (4, 5, 10) take the key themselves.
        key = GameState.getKey();
        if ((key == 5 || key == 11) && free && player != null && GameState.state != 4
                && GameState.state != 5 && GameState.state != 10) {
            PlayerUnit unit = MenuUi.findNearestUnit();
            if (unit != null && GameStateIO.canProceed(unit)) {
                if (unit.isStopType()) {
                    // The panel restores group 9, which closing a dialog releases (resetState).
                    ensureLoaded(9);
                    EventPlayer.playSound(29);
                    BitReader.openInfoPanel(unit);
                    GameState.focusUnit = unit;
                } else {
                    GameStateIO.handleInput(unit);
                }
            }
        }
        // A handler above (the fire action) may have changed the mode. The map's units and camera
        // then wait for this frame.
        if (GameState.gameMode != 0 && GameState.gameMode != 8) {
            return;
        }
        PlayerUnit.updateAll();
        GameLoop.updateCamera();
        SpriteView.setOrigin(0, cameraX, cameraY);
        MenuUi.updateNearbyUnits();
        RandomSource.updateTimers();
        if (GameState.screenId == 16) {
            updateEvent();
        }
        EventPlayer.runStateLoop();
        updateMapMissions();
    }

    /**
     * The timed event at location 16, where GameLoop.drawScene draws its HUD: the board's 28
     * (Inventory.startRound) sets it up (lockSet) for the invitation's level (targetRow), and its
     * clock starts on the map. A search point searched there scores (ItemStore.handleKeys). It ends
     * when its score is reached or its time is up on the clock the HUD counts down (startTimes),
     * time off the map included: the result panel and the end dialog (8), whose confirm takes the
     * panel away.
     */
    static void updateEvent() {
        int level = GameState.targetRow;
        if (GameState.lockSet) {
            GameState.lockSet = false;
            // The clock starts on the first map frame after lockSet, not when the board set it up.
            GameState.startTimes[level] = System.currentTimeMillis();
            GameState.eventScores[level] = 0;
            GameState.timerVisible = true;
        }
        // timeLimits[level][6] is minutes: 3 gives 180000 ms. The clock is wall time from
        // startTimes. Once timerVisible is cleared the check stops, so the result opens only once.
        if (GameState.timerVisible && (System.currentTimeMillis() - GameState.startTimes[level] >= GameState.timeLimits[level][6] * 60000
                || GameState.eventScores[level] >= GameState.eventGoals[level])) {
            GameState.timerVisible = false;
            GameState.resultVisible = true;
            GameState.showMenu(8, null, false);
        }
    }

    /**
     * Mode 1, the fashion battle. In phase 0 it waits for the player's move: left and right walk
     * the moves (14 basic, 15 special, 16 heal) and fire plays the selected one when it has
     * charges left. Phase 1 runs the rounds until a pool is empty. On the results (2 won, 3 lost)
     * fire leaves the battle for the map.
     */
    static void updateBattle() {
        int key = GameState.getKey();
        switch (GameState.menuState) {
            case 0:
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
                        int move = -1;
                        switch (GameState.menuItems[GameState.selectedIndex]) {
                            case 14:
                                move = 0;
                                break;
                            case 15:
                                // The special move needs a charge in purchaseCounts[0] and the
                                // heal one in purchaseCounts[1]; without one, fire does nothing.
                                // The move ids sent are 0, 1 and 3.
                                if (GameState.purchaseCounts[0] > 0) {
                                    move = 1;
                                }
                                break;
                            case 16:
                                if (GameState.purchaseCounts[1] > 0) {
                                    move = 3;
                                }
                                break;
                        }
                        if (move >= 0) {
                            BattleController2.setPhase(1);
                            BattleController2.startRound(move, false);
                        }
                        break;
                }
                // The highlighted move is set on every phase-0 frame, key or not.
                GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
                break;
            case 1:
                BattleController2.updateBattle();
                break;
            case 3:
                // A loss offers {48, 46}; either one leaves the battle.
                if (key == 1 || key == 8 || key == 2 || key == 14) {
                    GameState.selectedIndex = MenuUi.stepIndex(GameState.selectedIndex, 0, GameState.menuItems.length - 1, key == 2 || key == 14, false);
                    GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
                }
                // fall through
            case 2:
                if (key == 5 || key == 11) {
                    EventPlayer.playSound(29);
                    BattleController2.resetBattle();
                    BitReader.closeBattleScreen();
                    // The NPC panel the battle came from closes, and the map is back for this
                    // frame's paint: the battle's layer is gone.
                    BitReader.resetState();
                    GameLoop.processScreenChange();
                    return;
                }
                break;
        }
        // The fighters' animations step here; drawBattle paints them.
        if (GameState.playerBar != null) {
            GameState.playerBar.advanceTime(GameState.frameTime);
        }
        if (GameState.enemyBar != null) {
            GameState.enemyBar.advanceTime(GameState.frameTime);
        }
    }

    /**
     * Mode 2: the level-up panel (group 10, opened by dialog 1). After its delay a confirm
     * closes it, back to the mission's reward when one is open, else to the map.
     */
    static void updateScene() {
        if (GameState.inputDelay > 0) {
            // inputDelay counts milliseconds down by frameTime and may go below zero. Keys are
            // read from the frame after the one that crossed zero.
            GameState.inputDelay -= GameState.frameTime;
            return;
        }
        int key = GameState.getKey();
        if (key == 5 || key == 11 || key == 19) {
            EventPlayer.playSound(29);
            GameState.removeRange(10, 0, 28);
            TileGameEngine.setFlagsForAll(false);
            GameLoop.changeScreen(GameState.rewardOpen ? 5 : 0);
        }
    }

    /**
     * Mode 3: the phone hub. Each screen (GameState.subState, see ItemStore.enterMode) reads the
     * keys with its own handler over the screen's menu (menuItems, selectedIndex); the UI entries
     * (TileGameEngine.updateFrame) then run the item the handler pressed, as the hit test's menu
     * is set to the screen's.
     */
    static void updateHub() {
        switch (GameState.subState) {
            case 0:
                // The hub grid: up and down step through its items, fire presses one (selectShelf).
                MenuUi.processButtonPress();
                pressEntries();
                break;
            case 1:
                // The pages: page 0 lists its three options like the grid; the achievements' list
                // (page 4) reads its own keys; the items page is a grid two wide whose back key
                // returns to page 0.
                if (GameState.currentPage == 0) {
                    // Back leaves the pages for the hub's grid, as work's back does.
                    if (GameState.getKey() == 18) {
                        ItemStore.runAction(3);
                        break;
                    }
                    MenuUi.processButtonPress();
                } else if (GameState.currentPage == 4) {
                    MissionManager.updateTick();
                    break;
                } else {
                    MenuUi.moveSelection();
                }
                pressEntries();
                break;
            case 2:
                // Work reads its keys, then runs the entries itself.
                shareMenu();
                ItemStore.updateTick();
                break;
            case 3:
                // The board acts on its own keys.
                Inventory.handleKey();
                // The board returns here, so the highlighted item is not updated by the hub.
                return;
            case 4:
                // The places; an unlock confirm (busy) takes the keys until it is answered.
                if (GameState.busy) {
                    MenuUi.processButtonPress();
                    break;
                }
                MenuUi.handleCancel();
                pressEntries();
                break;
        }
        // The item under the cursor is the one drawn highlighted (while the hub is still up: its
        // exit item opens the exit prompt, which has its own).
        if (state == 15 && GameState.gameMode == 3 && GameState.selectedIndex < GameState.menuItems.length) {
            GameState.selectedItem = GameState.menuItems[GameState.selectedIndex];
        }
    }

    /** The UI entries run the item of the screen's menu under its cursor, if it was pressed. */
    static void pressEntries() {
        shareMenu();
        TileGameEngine.updateFrame();
    }

    /** The entries' hit test takes the screen's menu and cursor as its own. */
    static void shareMenu() {
        // The hit test gets the menu array itself, not a copy.
        GameState.selectableIds = GameState.menuItems;
        GameState.selectionIndex = GameState.selectedIndex;
    }

    /**
     * Mode 4, the flirt contest: its rounds, or, while it is up, the two-button dialog the contest
     * opened (the paid option, starting over, a lost contest).
     */
    static void updateFlirt() {
        if (MenuUi.isOpen()) {
            MenuUi.processButtonPress();
        } else {
            BattleController2.updateRound();
        }
    }

    /** Mode 5: the mission screen (intro, info, reward), BattleController2's panels. */
    static void updateMissions() {
        // The panels' choices (menuItems) are what the entries' hit test presses.
        shareMenu();
        BattleController2.handleInput();
    }

    /**
     * Mode 6, companion care: while a two-button dialog (a paid action, breaking up) is up, it
     * takes the keys. Otherwise the clocks run (the love gauge, the cooldowns, the 12-hour gift)
     * and the menu keys move over the actions; a confirmed one runs.
     */
    static void updateCompanion() {
        if (MenuUi.isOpen()) {
            MenuUi.processButtonPress();
            return;
        }
        Inventory.refreshClocks(false);
        MenuUi.handleMenuKey();
        // pendingAction 0 is a confirmed choice; the cursor's menu item runs.
        if (GameState.pendingAction == 0) {
            Inventory.handleMenuCommand(GameState.menuItems[GameState.selectedIndex]);
        }
        // Care left (returnToMenu) takes its layer with it: the next screen is there for the paint.
        GameLoop.processScreenChange();
    }

    /** Mode 7: the item shop. */
    static void updateShop() {
        MenuUi.handleNavigation();
        pressEntries();
    }

    /** The frame the map last ran its mission share (updateMapMissions). */
    static int mapMissionFrame = -2;

    /**
     * The missions' share of a map frame; updateMap calls it once a frame (after its own
     * RandomSource.updateTimers and EventPlayer.runStateLoop). Missions that became available are
     * taken on, and on coming back to the map a finished mission shows its dialog (0) once.
     */
    static void updateMapMissions() {
        BattleController2.refreshMissions();
        // The ready check runs only when the map skipped the previous frame, and the initial -2
        // makes the first map frame count too. Example: map frames 10 and 11, the hub on frames
        // 12-20, the map again on frame 21: 11 differs from 20, so the check runs.
        if (mapMissionFrame != frames - 1) {
            MissionManager.markMissionReady(-1);
        }
        mapMissionFrame = frames;
        MissionManager.finishMission(-1);
    }

    /** The in-game paint: the name entry, the IAP shop, else the scene of the mode. */
    static void paintGame() {
        if (GameState.state == 3) {
            TileGameEngine.renderTiles();
            return;
        }
        if (GameState.gameMode == 36) {
            EventPlayer.handleCommand(2);
            return;
        }
        // The mission screen is its entries alone (its panels are group 8 entries).
        if (GameState.gameMode == 5) {
            TileGameEngine.renderTiles();
        } else {
            GameLoop.drawScene();
        }
        if (GameState.wardrobeOpen && (GameState.gameMode == 0 || GameState.gameMode == 8)) {
            RandomSource.drawWardrobe();
        }
        // An open dialog goes over the map, the mission screen and the level-up panel.
        if ((GameState.gameMode == 0 || GameState.gameMode == 5 || GameState.gameMode == 2) && !GameState.overlayMode) {
            GameMenu.drawScreen();
        }
        // The item shop's entries and cursor go over its HUD (on the frame the shop is left, the
        // back key has taken the selection away); an open dialog (a not-enough-funds prompt) goes
        // over the shop and over the hub's screens.
        if (GameState.gameMode == 7) {
            TileGameEngine.renderTiles();
            if (GameState.selectedIndex >= 0) {
                GameState.setSelection(GameState.menuItems[GameState.selectedIndex], true, 0, 0);
            }
        }
        if ((GameState.gameMode == 3 || GameState.gameMode == 7) && !GameState.overlayMode) {
            GameMenu.drawScreen();
        }
    }

    protected void paint(Graphics g) {
        GameState.graphics = g;
        // The clip goes back to the full screen every paint, since clipToElement narrows it.
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        switch (state) {
            case 3:
                TileGameEngine.renderTiles();
                // The selected prompt entry is drawn over the tiles; selectionIndex must index
                // selectableIds.
                GameState.drawRange(g, 0, 1, 5, GameState.selectableIds[GameState.selectionIndex], true);
                break;
            case 0:
            case 4:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
                GameMenu.drawMainMenu();
                break;
            case 15:
                paintGame();
                break;
        }
    }

    /**
     * Maps a device key to the logical code the handlers read: 1-4 directions, 5 fire, 6-15
     * digits 0-9, 16 '*', 17 '#', 18 right soft key, 19 left soft key, 33-58 letters a-z, 59
     * space and 61 delete.
     */
    static int logicalKey(int keyCode, int gameAction) {
        // A key remapped by GameState.setButtons (the IAP code keypad's 5 key).
        if (keyCode == GameState.remapKey) {
            // The remap is checked first, so a remapped key never reads as its digit.
            return GameState.remapCode;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0..KEY_NUM9 give 6..15. Example: key 5 gives 11, which handlers take as a
            // second fire key.
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        if (keyCode == -7) {
            return 18;
        }
        if (keyCode == -6) {
            return 19;
        }
        if (keyCode >= 'a' && keyCode <= 'z') {
            return 33 + keyCode - 'a';
        }
        if (keyCode >= 'A' && keyCode <= 'Z') {
            return 33 + keyCode - 'A';
        }
        if (keyCode == ' ') {
            return 59;
        }
        if (keyCode == 8 || keyCode == -8) {
            return 61;
        }
        // Game actions are checked only after every key code, so a digit key that the device also
        // maps to UP reads as digit 2 (code 8). That is why handlers take 8 for up, 14 for down,
        // 10 for left and 12 for right.
        switch (gameAction) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        // -1 means no code, and keyPressed then leaves pressedKey as it was.
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int key = logicalKey(keyCode, gameActionOf(keyCode));
        if (key >= 0) {
            pressedKey = key;
            GameState.heldKey = key;
        }
        // A letter key means the device has letters: the name entry takes them (altInput).
        GameState.altInput |= key >= 33 && key <= 58;
    }

    protected void keyReleased(int keyCode) {
        // A release clears the held key only if it is that key. Releasing an older key after a
        // newer press leaves the newer one held.
        if (logicalKey(keyCode, gameActionOf(keyCode)) == GameState.heldKey) {
            GameState.heldKey = -1;
        }
    }

    private int gameActionOf(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // that key then has no game action.
            return 0;
        }
    }

    /**
     * The scroll layout the map came with (its tileMap's, from entry 1 of pack "/3") becomes the
     * camera's: GameStateIO.setLayout derives its edges (MapHelper.loadMap).
     */
    public static void buildLayout() {
        GameStateIO.setLayout(tileMap.getLayout());
    }

    /** Loads layout group n from pack "/4" when it is not loaded yet. */
    public static void ensureLoaded(int group) {
        // The check is on savedLayers, which loadChunk always sets, even for an empty group.
        if (savedLayers[group] == null) {
            loadChunk("/4", group);
        }
    }

    /** Layout animation values name the sprite's animation directly. */
    public static int getFrameIndex(short anim) {
        return anim;
    }

    /**
     * Reads layout group n of the pack into layers (working copy) and savedLayers (original).
     * The entry is text: one element a line, "id: v0 v1 ...". Every element gets at least 19
     * values, with its payload length at [4]; absent elements are type 0.
     */
    public static void loadChunk(String name, int group) {
        String text = GameState.readText(name + "/" + group);
        short[][] elements = new short[0][];
        if (text != null) {
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                int colon = line.indexOf(':');
                // Blank lines, lines whose colon is missing or comes first, and lines starting
                // with '#' are skipped.
                if (colon <= 0 || line.startsWith("#")) {
                    continue;
                }
                // An id that is not a number throws NumberFormatException and ends the whole group
                // load.
                int id = Integer.parseInt(line.substring(0, colon).trim());
                short[] values = GameState.parseShorts(line.substring(colon + 1));
                short[] element = new short[values.length < 19 ? 19 : values.length];
                System.arraycopy(values, 0, element, 0, values.length);
                // Position 4 always becomes the payload length, whatever the text put there.
                // Example: a line of 7 values is padded to 19 and gets 14; a line of 25 values
                // gets 20.
                element[4] = (short) (element.length - 5);
                if (id >= elements.length) {
                    // Ids may come in any order; the table grows to the largest id, and the gaps
                    // stay null until the loop below fills them.
                    short[][] grown = new short[id + 1][];
                    System.arraycopy(elements, 0, grown, 0, elements.length);
                    elements = grown;
                }
                elements[id] = element;
            }
        }
        // layers gets fresh copies and savedLayers keeps the parsed elements, so editing the
        // working copy leaves the original intact.
        layers[group] = new short[elements.length][];
        savedLayers[group] = elements;
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] == null) {
                // An id the text skipped becomes a blank element of 19 zeros (type 0) with payload
                // length 14, the same as a padded line of up to 19 values gets.
                elements[i] = new short[19];
                elements[i][4] = 14;
            }
            layers[group][i] = new short[elements[i].length];
            System.arraycopy(elements[i], 0, layers[group][i], 0, elements[i].length);
        }
    }

    public static void loadResource(String name) {
        // This only picks the pack; later readBytes and readObject calls read from it.
        pack = name;
    }

    /** Entry n of the current pack as bytes, or null when the pack has no such entry. */
    public static byte[] readBytes(int n) {
        return GameState.readResource(pack + "/" + n);
    }

    /** Entry n of the current pack read as whitespace-separated shorts. */
    public static Object readObject(int n) {
        String text = GameState.readText(pack + "/" + n);
        return text == null ? null : GameState.parseShorts(text);
    }

    public static TileMap activeMap;
    public static int boundHeight;
    public static int boundLeft;
    public static int boundTop;
    public static int boundWidth;
    public static int cameraX;
    public static int cameraY;
    public static int exitCode;
    public static int focusLayer;
    public static boolean inMenu;
    public static short[][][] layers;
    public static TileMap loadedMap;
    public static int deferredState;
    public static boolean pendingFlag;
    public static int pendingState;
    public static short[][][] savedLayers;
    public static int scrollFromX;
    public static int scrollFromY;
    public static boolean scrolling;
    public static int scrollTime;
    public static int scrollDuration;
    public static int scrollToX;
    public static int scrollToY;
    public static int selCol;
    public static boolean selectionChanged;
    public static int selLayer;
    public static int selRow;
    public static int state;
    public static boolean stateChanged;
    public static int tileLimit;
    public static TileMap tileMap;
    public static int viewHeight;
    public static int viewWidth;

}
