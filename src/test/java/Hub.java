import javax.microedition.lcdui.Canvas;

/**
 * Gets a test to the phone hub the way a player does: a new game through the front end and its
 * tutorial played with keys into free play, then the left soft key on the map
 * (GameLoop.handleKeys), then the hub's own keys.
 */
final class Hub {

    /**
     * A new game on the map, its tutorial played to its end (the first mission, the tutorial's
     * battle, is rewarded; the second is the active one). A game already running is taken back
     * to the map with the back key.
     */
    static void onMap() throws Exception {
        Game.start();
        // State 15 is a game running; anything else starts a new one.
        if (GameEngine.state != 15) {
            newGame();
            // At most 40 steps; tutorial state 0 is free play.
            for (int i = 0; i < 40 && GameState.state != 0; i++) {
                tutorialStep();
            }
        }
        // A dialog or a mission's panel is answered (fire); the hub's grid has its "back to the
        // map" item (6), its other screens and the item shop their back key.
        for (int i = 0; i < 10 && (GameState.gameMode != 0 || GameState.dialogOpen); i++) {
            if (GameState.dialogOpen) {
                Game.press(5, 4);
            } else if (GameState.gameMode == 3 && GameState.subState == 0) {
                choose(6);
            } else {
                Game.press(18, 4);
            }
        }
        // Full energy and health, so each test starts alike whatever came before.
        GameState.energy = GameState.maxEnergy;
        GameState.health = (short) GameState.maxHealth;
    }

    /** From the sound prompt: new game, a name (key 2 twice, key 3), left soft key: step 2. */
    static void newGame() {
        Game.press(5, 5);
        Game.press(5, 5);
        // Key 2 and key 3, each committed by a 30-frame pause, make a two-letter name.
        Game.press(8, 2);
        Game.frames(30);
        Game.press(9, 2);
        Game.frames(30);
        Game.press(19, 5);
        Game.frames(10);
    }

    /** Plays the keys of the tutorial step the game is at (GameState.state). */
    static void tutorialStep() {
        switch (GameState.state) {
            case 2:
                // The map's mission list is put away (18); fire presses the panel's button (46).
                Game.press(18, 10);
                Game.press(5, 2);
                break;
            case 4:
                // A step right puts the unit the guide names (the shop assistant) in front.
                MapTest.walk(Canvas.KEY_NUM6, 1);
                Game.press(5, 1);
                break;
            case 5:
                // Four steps left the search point (kind 406) is in front.
                MapTest.walk(Canvas.KEY_NUM4, 4);
                Game.press(5, 3);
                break;
            case 6:
                // The search ends with the one choice 64, then 98 takes the find.
                Game.frames(50);
                Game.press(5, 4);
                break;
            case 9:
                if (GameState.gameMode == 5) {
                    // The first mission's screen: its "go" leads to the board.
                    Game.press(5, 2);
                    Game.press(19, 4);
                } else {
                    // The board's tutorial row, then its "enter" (29): district 14, step 10.
                    Game.press(5, 3);
                    Game.press(5, 4);
                }
                break;
            case 10:
                // Two fires turn the text's pages; a step right puts the rival the guide names in
                // front, and fire picks it: its panel, step 12.
                Game.press(5, 2);
                Game.press(5, 2);
                MapTest.walk(Canvas.KEY_NUM6, 1);
                Game.press(5, 3);
                break;
            default:
                // 8: fire opens the first mission (a notice first closes); 12: fire fights the
                // rival (15); 13 and 14: the battle's basic move, its results, the reward.
                Game.press(5, 6);
                break;
        }
    }

    /** The phone hub from the map (left soft key), its first item under the cursor. */
    static void open() throws Exception {
        onMap();
        // The left soft key (19).
        Game.press(19, 4);
    }

    /** Moves the hub's cursor down to item, then presses fire on it. */
    static void choose(int item) {
        // At most ten downs; fire then presses whatever is under the cursor.
        for (int i = 0; i < 10 && GameState.menuItems[GameState.selectedIndex] != item; i++) {
            Game.press(2, 2);
        }
        Game.press(5, 4);
    }
}
