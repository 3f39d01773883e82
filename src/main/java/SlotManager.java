public final class SlotManager {

    /** Empties the list of search spots of slot; GameStateIO.handleInput adds to it again. */
    public static void resetSlot(int slot) {
        // Only the count drops to zero; the stored spots are not cleared.
        GameState.counts[slot] = 0;
    }
}
