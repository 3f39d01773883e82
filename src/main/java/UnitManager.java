public final class UnitManager {

    public static void prepare() {
        throw new IllegalStateException("unwritten");
    }

    public static void refreshArmy() {
        throw new IllegalStateException("unwritten");
    }

    public static void refreshStats() {
        throw new IllegalStateException("unwritten");
    }

    public static void resetSquads() {
        throw new IllegalStateException("unwritten");
    }
}
