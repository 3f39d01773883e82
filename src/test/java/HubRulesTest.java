import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the hub's screens rest on: unlock gates, and care with no companion. */
public class HubRulesTest {

    /** The balance of the hero's stat of a kind (0 statA, 1 statB, 2 statC). */
    static void setStat(int kind, int value) {
        if (kind == 0) {
            GameState.statA = value;
        } else if (kind == 1) {
            GameState.statB = value;
        } else {
            GameState.statC = value;
        }
    }

    static boolean enabled(int group, int id) {
        // An entry counts as enabled when bit 1 (value 2) of its flags is set. The entry is looked
        // up by group and id.
        return (GameState.entryFlags[TileGameEngine.findEntryIndex(group, id)] & 2) != 0;
    }

    @Test
    public void unlockGates() throws Exception {
        Hub.open();
        // Work: a job whose unlock level is above the player's is locked (stat -1) and for sale,
        // priced 2, 4, 6... in table order.
        Hub.choose(18);
        int price = 0;
        // Job prices rise by 2 for each locked job in table order, skipping unlocked ones. Three
        // locked jobs at rows 4, 9 and 20 would cost 2, 4 and 6.
        for (int job = 0; job < 25; job++) {
            boolean locked = GameState.levelData[job][13] > GameState.level;
            assertEquals(locked, GameState.levelStats[job] < 0);
            assertEquals(locked ? 27 : 5, GameState.menuItems[job]);
            if (locked) {
                price += 2;
                assertEquals(price, GameState.levelData[job][14]);
            }
        }
        // A locked job's entry asks to unlock it (27, then 171 buy or 172 keep); keep leaves it.
        Game.press(2, 3);
        assertEquals(27, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        assertEquals(171, GameState.menuItems[GameState.selectedIndex]);
        Game.press(4, 2);
        Game.press(5, 4);
        assertEquals(27, GameState.menuItems[GameState.selectedIndex]);
        assertEquals(-1, GameState.levelStats[1]);
        Game.press(18, 4);
        // Places: only a place of kind 2 not bought yet offers its unlock (17); the others go (10).
        Hub.choose(12);
        Game.press(2, 3);
        for (int i = 0; i < GameState.menuItems.length; i++) {
            int place = GameState.levelBounds[0] + i;
            boolean forSale = GameState.entryTable[place][0] == 2 && Inventory.isUnlocked(place);
            assertEquals(forSale ? 17 : 10, GameState.menuItems[i]);
        }
        Game.press(18, 4);
        // Board: an offer can be taken (its accept button 41 enabled) only while the player's
        // stat for its kind reaches its level.
        Hub.choose(9);
        // The first offer above level 0; its kind names the stat (statA, statB, statC), whose
        // balance is set one short of the level, then to it.
        for (int i = 0; i < 5 && GameState.slotData[GameState.selectedRow][2] < 1; i++) {
            // Capped at five moves, so a board with no offer above level 0 ends the search instead
            // of looping forever.
            Game.press(2, 2);
        }
        int kind = GameState.slotData[GameState.selectedRow][1];
        int level = GameState.slotData[GameState.selectedRow][2];
        // The balances are saved so the changed stat can be restored before the care screen.
        int[] stats = {GameState.statA, GameState.statB, GameState.statC};
        // Level 0 is skipped above, so level - 1 is never below zero here.
        setStat(kind, level - 1);
        Game.press(5, 3);
        assertEquals(1, GameState.menuState);
        assertFalse(enabled(19, 41));
        assertEquals(31, GameState.menuItems[1]);
        Game.press(18, 3);
        setStat(kind, level);
        Game.press(5, 3);
        assertTrue(enabled(19, 41));
        Game.press(18, 3);
        Game.press(18, 4);
        setStat(kind, stats[kind]);
        // Care with no companion yet: its screen paints, and back returns to the hub.
        Hub.choose(21);
        assertEquals(6, GameState.gameMode);
        // Frames are run so the empty care screen actually paints before back is pressed.
        Game.frames(10);
        Game.press(18, 5);
        assertEquals(3, GameState.gameMode);
        Game.frames(30);
    }
}
