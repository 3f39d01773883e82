import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The wardrobe of the interiors 10, 25 and 28 (the closet in each, RandomSource's
 * two-preview pages), played from the map with clothes found at district 16; the store a dialog
 * opens in the hub (GameMenu.dispatchPendingAction); outfit slots.
 */
public class WardrobeTest {

    /** Walks steps tiles with a device key, then fires at what is in front (a door, the closet). */
    static void fireAfter(int keyCode, int steps) {
        if (GameState.levelFlags[1] == 1) {
            // The map's mission list, while it shows, takes fire: key 18 puts it away.
            Game.press(18, 10);
        }
        MapTest.walk(keyCode, steps);
        // Fire acts on whatever the walk ends up facing, so the step count decides which door or
        // closet is used.
        Game.press(5, 3);
    }

    /**
     * Searches the point in front at district 16, looks at its find (64) and buys it (98) with
     * the cash set for it.
     */
    static void buyFind(int keyCode, int steps) {
        fireAfter(keyCode, steps);
        // The search gets 40 frames to show its find before any popup is closed.
        Game.frames(40);
        HubJobsTest.closePopups();
        // Cash is set to exactly column 11 of the find's typeTable row, where slotType[0][0] is
        // taken as the find's type, so the buy can't rely on money left over from earlier.
        GameState.money = GameState.typeTable[GameState.slotType[0][0]][11];
        Game.press(5, 3);
        Game.press(5, 3);
        HubJobsTest.closePopups();
    }

    /**
     * Whether the cursor's frame (MenuUi.drawHud, yellow) goes down column x of the frame last
     * painted.
     */
    static boolean cursorAt(int x) {
        int[] pixel = new int[1];
        // Only one pixel, at y 150 of column x, is sampled, so the cursor frame must cross that
        // row.
        Game.screen.getRGB(pixel, 0, 1, x, 150, 1, 1);
        // Alpha is masked off, so only the RGB value is compared with yellow.
        return (pixel[0] & 0xffffff) == 0xffff00;
    }

    /** The hero's three stats. */
    static int[] stats() {
        // A new array is made on each call, so a saved 'before' keeps its values when the stats
        // change.
        return new int[] {GameState.statA, GameState.statB, GameState.statC};
    }

    @Test
    public void j24TheClosetOfEachInteriorPutsClothesOn() throws Exception {
        Hub.onMap();
        // The places list's first row (the hub's 12) leads to the shop 10, its door to district
        // 14, then 16, whose two search points find types 0 and 1: with the set, type 2 (a
        // one-piece) joins the closet.
        Game.press(19, 4);
        Hub.choose(12);
        Game.press(2, 3);
        Game.press(5, 6);
        assertEquals(10, GameState.screenId);
        fireAfter(Canvas.KEY_NUM6, 4);
        fireAfter(Canvas.KEY_NUM4, 10);
        assertEquals(16, GameState.screenId);
        buyFind(Canvas.KEY_NUM6, 2);
        buyFind(Canvas.KEY_NUM4, 4);
        // (A closet may hold the tutorial's find, type 12, first.)
        int count = BattleController.closetCount();
        // The one-piece is the last closet entry in either case.
        assertEquals(2, GameState.closet[count - 1]);
        assertTrue(BattleController.containsSlot(0) && BattleController.containsSlot(1));
        fireAfter(Canvas.KEY_NUM4, 8);
        assertEquals(14, GameState.screenId);

        // The shop 28: the closet seven steps down opens on the pages of the whole closet.
        MapTest.walk(Canvas.KEY_NUM4, 1);
        fireAfter(Canvas.KEY_NUM2, 11);
        assertEquals(28, GameState.screenId);
        fireAfter(Canvas.KEY_NUM8, 7);
        assertTrue(GameState.wardrobeOpen);
        assertEquals(count, GameState.listCount);
        assertEquals(2, GameState.slotTotal);
        // Page 0 opens with the cursor on its first preview, at column 18.
        assertTrue(cursorAt(18));
        // Down: the last page ends with the one-piece; fire puts it on instead of the top and
        // bottom.
        int[] before = stats();
        Game.press(2, 2);
        assertEquals(1, GameState.scrollOffset);
        assertEquals(count - 2, GameState.slotTotal);
        // The last page holds count - 2 previews. With 3 items the one-piece stands alone there;
        // with 4 it is second, so the cursor moves right to it.
        if (count == 4) {
            Game.press(4, 2);
        }
        Game.press(5, 2);
        assertEquals(5, GameState.heroOutfit[5]);
        assertEquals(-1, GameState.heroOutfit[3]);
        assertEquals(-1, GameState.heroOutfit[4]);
        assertEquals(16, GameState.heroOutfit[9]);
        // Only one of statB and statC has to change here.
        assertFalse(GameState.statB == before[1] && GameState.statC == before[2]);
        // Up, right: the second preview of page 0 (type 1, or 0 after a 12) is put on, a top again.
        before = stats();
        Game.press(1, 2);
        Game.press(4, 2);
        assertEquals(14, GameState.curValue);
        assertTrue(cursorAt(128));
        assertFalse(cursorAt(18));
        Game.press(5, 2);
        assertEquals(4, GameState.heroOutfit[4]);
        assertEquals(-1, GameState.heroOutfit[5]);
        // Here both stats must change, a stricter check than for the one-piece.
        assertFalse(GameState.statB == before[1] || GameState.statC == before[2]);
        // Back leaves the wardrobe; the map walks again, back up and out of the door.
        Game.press(18, 2);
        assertFalse(GameState.wardrobeOpen);
        MapTest.walk(Canvas.KEY_NUM2, 7);
        fireAfter(Canvas.KEY_NUM6, 4);
        assertEquals(14, GameState.screenId);

        // The shop 10 opens on its drawers (layer 3): right, fire opens drawer 1 (style 1).
        fireAfter(Canvas.KEY_NUM8, 8);
        assertEquals(10, GameState.screenId);
        fireAfter(Canvas.KEY_NUM8, 7);
        assertTrue(GameState.wardrobeOpen);
        assertFalse(GameState.subMenuOpen);
        Game.press(4, 2);
        Game.press(5, 2);
        assertTrue(GameState.subMenuOpen);
        assertEquals(1, GameState.rowCounts[1]);
        assertEquals(1, GameState.rowsBuf[1][0]);
        // Back to the drawers, right: drawer 2 (styles 2 and 5) holds the one-piece; it is worn.
        Game.press(18, 2);
        Game.press(4, 2);
        Game.press(5, 2);
        assertEquals(2, GameState.rowIndex);
        assertEquals(2, GameState.rowsBuf[2][0]);
        before = stats();
        // A second fire, on the opened drawer's entry, puts the one-piece on.
        Game.press(5, 2);
        assertEquals(5, GameState.heroOutfit[5]);
        assertFalse(GameState.statC == before[2]);
        Game.press(18, 2);
        Game.press(18, 2);
        assertFalse(GameState.wardrobeOpen);
        MapTest.walk(Canvas.KEY_NUM2, 7);
        fireAfter(Canvas.KEY_NUM6, 4);

        // The boutique 25 opens on its kinds (layer 5): tints (none is a closet item) and looks.
        MapTest.walk(Canvas.KEY_NUM4, 1);
        fireAfter(Canvas.KEY_NUM8, 11);
        assertEquals(25, GameState.screenId);
        fireAfter(Canvas.KEY_NUM8, 7);
        Game.press(5, 2);
        assertEquals(0, GameState.pageCounts[0]);
        Game.press(18, 2);
        Game.press(4, 2);
        Game.press(5, 2);
        assertEquals(count, GameState.pageCounts[1]);
        assertEquals(2, GameState.layerCounts[1]);
        Game.press(2, 2);
        assertEquals(1, GameState.scrollOffset);
        assertEquals(count - 2, GameState.layerCounts[1]);
        // Back up: page 0's second look (a top again) goes on, and the pages show the new look.
        Game.press(1, 2);
        Game.press(4, 2);
        before = stats();
        // look holds the preview's array as it was before the fire, so the outfit must equal those
        // values and the page must still show them.
        int[] look = GameState.layerSlots[1][1];
        Game.press(5, 2);
        assertArrayEquals(look, GameState.heroOutfit);
        assertArrayEquals(look, GameState.layerSlots[1][1]);
        assertEquals(4, GameState.heroOutfit[4]);
        assertFalse(GameState.statC == before[2]);
        Game.press(18, 2);
        Game.press(18, 2);
        assertFalse(GameState.wardrobeOpen);
        Game.frames(10);
        assertEquals(0, GameState.gameMode);
        assertNull(Game.failure);
    }

    @Test
    public void j24LowEnergyOpensTheStoreWhereAnItemIsPicked() throws Exception {
        Hub.open();
        Hub.choose(18);
        // Energy 0 makes the work be refused, which brings up the low-energy dialog.
        GameState.energy = 0;
        GameState.purchaseCounts[2] = 1;
        // Work refused for want of energy: the low-energy prompt (dialog 4), "yes" first.
        Game.press(5, 4);
        assertTrue(GameState.dialogOpen);
        assertEquals(4, GameState.dialogId);
        assertEquals(172, GameState.menuItems[GameState.selectedIndex]);
        // Yes: the store opens on the hub's items page (selectTab 1, selectItem 1).
        Game.press(5, 4);
        assertEquals(3, GameState.gameMode);
        assertEquals(1, GameState.subState);
        assertEquals(1, GameState.currentPage);
        // The energy item is picked and used.
        Game.press(2, 2);
        assertEquals(30, GameState.menuItems[GameState.selectedIndex]);
        Game.press(5, 4);
        Game.press(5, 4);
        // Using the item takes energy from 0 to 3.
        assertEquals(3, GameState.energy);
        assertEquals(0, GameState.tabCounts[1][0]);
    }

    /** Outfit slots (BitReader.computeStats): a one-piece (slot 5) is worn instead of 3 and 4. */
    @Test
    public void equippingAnOutfitSlotSetsWhatCounts() throws Exception {
        Hub.open();
        PlayerUnit unit = new PlayerUnit();
        unit.params = new int[9];
        // Eleven slots with only 3 and 4 filled (types 2 and 4): a top and a bottom, with no
        // one-piece.
        unit.slots = new int[] {-1, -1, -1, 2, 4, -1, -1, -1, -1, -1, -1};
        BitReader.computeStats(unit);
        // Column 8 of the two worn types is summed into param4, while param2 is expected to match
        // type 4's column 6 alone.
        int both = GameState.unitTable[2][8] + GameState.unitTable[4][8];
        assertEquals(both, unit.getParam4());
        assertEquals(GameState.unitTable[4][6], unit.getParam2());
        // Filling slot 5 stops slots 3 and 4 from counting, so only type 5's values remain.
        unit.slots[5] = 5;
        BitReader.computeStats(unit);
        assertEquals(GameState.unitTable[5][8], unit.getParam4());
        assertEquals(GameState.unitTable[5][6], unit.getParam2());
        // Clearing slot 5 gives the sum back, so each computeStats call works from the current
        // slots and not from earlier results.
        unit.slots[5] = -1;
        BitReader.computeStats(unit);
        assertEquals(both, unit.getParam4());
    }
}
