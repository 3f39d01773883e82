public final class UnitManager {

    /** The item shop's cards (kindTable: prices in coins or cash, names) load when first needed. */
    public static void prepare() {
        // Reads the table only once; later calls keep it.
        if (GameState.kindTable == null) {
            GameState.kindTable = GameState.readTable("kindTable");
        }
    }

}
