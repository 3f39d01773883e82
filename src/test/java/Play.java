/** Puts a test in a game in progress, past the front end, with the missions' tables loaded. */
final class Play {

    static void inGame() throws Exception {
        Game.start();
        // Loads groups 0 to 21, all the tables the mission code reads.
        for (int g = 0; g < 22; g++) {
            GameEngine.ensureLoaded(g);
        }
        GameEngine.prepareGame();
        // Engine state 15 with mode 0: the game on its map, as the front end would leave it.
        GameState.state = 0;
        GameEngine.state = 15;
        GameState.gameMode = 0;
        GameState.pendingScreen = -1;
        GameState.dialogOpen = false;
        GameState.rewardOpen = false;
        GameState.introOpen = false;
        GameState.coins = 0;
        GameState.money = 0;
        TileGameEngine.clearEntries();
        // The front end leaves its last menu as the current one.
        GameState.menuItems = new int[] {0};
        GameState.selectedIndex = 0;
        GameState.selectionIndex = 0;
        // Only when the hub and battle tables haven't loaded them: 10 rows of 26 columns, column 0
        // holding i.
        if (GameState.typeTable == null) {
            // Item and rival types: row i has id i (the hub and battle tables ship them).
            GameState.typeTable = new short[10][26];
            for (int i = 0; i < 10; i++) {
                GameState.typeTable[i][0] = (short) i;
            }
        }
    }
}
