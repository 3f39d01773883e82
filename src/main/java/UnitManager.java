public final class UnitManager {

    /** The item shop's cards (kindTable: prices in coins or cash, names) load when first needed. */
    public static void prepare() {
        if (GameState.kindTable == null) {
            GameState.kindTable = GameState.readTable("kindTable");
        }
    }

    /** The same as ItemStore.updateTabsAndStats: the emptied queue's saved rows follow. */
    public static void resetSquads() {
        ItemStore.updateTabsAndStats();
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
