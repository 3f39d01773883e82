public final class UnitManager {

    /** The item shop's cards (kindTable: prices in coins or cash, names) load when first needed. */
    public static void prepare() {
        if (GameState.kindTable == null) {
            GameState.kindTable = GameState.readTable("kindTable");
        }
    }

    public static void resetSquads() {
        throw new IllegalStateException("unwritten");
    }

    /** The same as ItemStore.findUnit. */
    public static PlayerUnit findUnit(PlayerUnit p0) {
        return ItemStore.findUnit(p0);
    }

    /** The same as ItemStore.createTabs. */
    public static void refreshStats() {
        ItemStore.createTabs();
    }

    /** The same as ItemStore.updateTabLabels. */
    public static void refreshArmy() {
        ItemStore.updateTabLabels();
    }
}
