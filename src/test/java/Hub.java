/**
 * Gets a test to the phone hub the way a player does: a new game through the front end, then
 * the left soft key on the map (GameLoop.handleKeys), then the hub's own keys.
 */
final class Hub {

    /** A new game on the map, its tutorial over. */
    static void onMap() throws Exception {
        Game.start();
        if (GameEngine.state != 15) {
            Game.press(5, 5);
            Game.press(5, 5);
            Game.press(8, 2);
            Game.frames(30);
            Game.press(9, 2);
            Game.frames(30);
            Game.press(19, 5);
            Game.frames(10);
        }
        if (GameState.state != 0) {
            // The tutorial is skipped: its panel's entries (step 2's button) go with it.
            TileGameEngine.clearEntries();
        }
        GameState.state = 0;
        // The tutorial's hint on the places list (J31) is shown already.
        GameState.tutorialShown = true;
        if (GameState.gameMode != 0) {
            // Back to the map as the hub's "back" item does (ItemStore.handleMainCommand 2).
            ItemStore.handleMainCommand(2);
            Game.frames(2);
        }
        GameState.energy = GameState.maxEnergy;
        GameState.health = (short) GameState.maxHealth;
    }

    /** The phone hub from the map (left soft key), its first item under the cursor. */
    static void open() throws Exception {
        onMap();
        Game.press(19, 4);
    }

    /** Moves the hub's cursor down to item, then presses fire on it. */
    static void choose(int item) {
        for (int i = 0; i < 10 && GameState.menuItems[GameState.selectedIndex] != item; i++) {
            Game.press(2, 2);
        }
        Game.press(5, 4);
    }

    /**
     * Presses a key whose action ends in a part of another job that is not written yet; a failure
     * whose message or first frames name what (a method or a value) is let through, and what the
     * action did before it stays. Closing a promotion notice ends in the achievements' check
     * (TileGameEngine.dispatchAction, group 10: GameState.progressValues, J29).
     */
    static void pressPast(int key, int frames, String what) {
        try {
            Game.press(key, frames);
        } catch (RuntimeException e) {
            boolean known = e.getMessage() != null && e.getMessage().indexOf(what) >= 0;
            StackTraceElement[] stack = e.getStackTrace();
            for (int i = 0; i < stack.length && i < 4; i++) {
                known |= what.equals(stack[i].getMethodName());
            }
            if (!known) {
                throw e;
            }
            Game.frames(frames);
        }
    }
}
