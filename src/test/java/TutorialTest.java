import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game plays its tutorial with keys from the name entry to free play (Hub's steps):
 * the hero's outfit gives the stats the board's tutorial row asks for, the row's "enter" leads to
 * district 14, whose rival is picked and beaten, and the battle's mission reward ends it.
 */
public class TutorialTest {

    /** Plays the step the game is at, and checks the step it leads to. */
    static void step(int next) {
        Hub.tutorialStep();
        assertNull(Game.failure);
        assertEquals(next, GameState.state);
    }

    @Test
    public void aNewGamePlaysItsTutorialIntoFreePlay() throws Exception {
        Game.start();
        Hub.newGame();
        assertEquals(2, GameState.state);
        assertEquals(25, GameState.screenId);
        // The new hero's outfit (the hero type's, typeTable row 8) gives its three stats.
        assertEquals(GameState.typeTable[8][12], GameState.heroOutfit[8]);
        assertEquals(5, GameState.statA);
        assertEquals(14, GameState.statB);
        assertEquals(7, GameState.statC);
        step(4);
        assertEquals(8, GameState.gameMode);
        step(5);
        step(6);
        // Step 6 can take several calls, so the test loops until the state changes; a step that
        // never advances would hang here.
        while (GameState.state == 6) {
            Hub.tutorialStep();
        }
        // The find is taken for nothing: step 8.
        assertEquals(8, GameState.state);
        assertEquals(12, GameState.closet[0]);
        while (GameState.state == 8) {
            Hub.tutorialStep();
        }
        assertEquals(9, GameState.state);
        assertEquals(5, GameState.gameMode);
        step(9);
        // The board's tutorial row (kind 1, level 14): statB reaches it, so it offers "enter".
        assertEquals(3, GameState.subState);
        assertEquals(14, GameState.slotData[0][2]);
        step(10);
        assertEquals(14, GameState.screenId);
        assertEquals(8, GameState.gameMode);
        assertEquals(301, GameState.hero.kind);
        // The rival the guide names is picked: its panel, with the fight (15).
        step(12);
        assertTrue(GameState.inDialog);
        assertEquals(15, GameState.selectableIds[0]);
        // The fight is the tutorial's battle, step 13, with the basic move only.
        step(13);
        assertEquals(1, GameState.gameMode);
        assertEquals(0, GameState.purchaseCounts[0]);
        // The loop is capped at 20 calls so that a battle that never ends fails the next assertion
        // instead of hanging.
        for (int i = 0; i < 20 && GameState.state == 13; i++) {
            Hub.tutorialStep();
        }
        // Won: step 14; the first mission is done, and its reward ends the tutorial.
        assertEquals(14, GameState.state);
        assertEquals(4, GameState.missionState[1]);
        // Coins are read after the battle, so the 50 checked below is only the mission reward,
        // whatever the battle paid.
        int coins = GameState.coins;
        // This loop is capped at five calls for the same reason as the battle loop.
        for (int i = 0; i < 5 && GameState.state == 14; i++) {
            Hub.tutorialStep();
        }
        assertEquals(0, GameState.state);
        assertEquals(coins + 50, GameState.coins);
        Hub.onMap();
        assertEquals(0, GameState.gameMode);
        // Thirty frames of free play must run with no failure and without leaving state 0.
        Game.frames(30);
        assertNull(Game.failure);
        assertEquals(0, GameState.state);
    }
}
