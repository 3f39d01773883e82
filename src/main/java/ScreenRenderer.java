public final class ScreenRenderer {

    public static void paintCodeEntry() {
        throw new IllegalStateException("unwritten");
    }

    public static void paintExchange() {
        throw new IllegalStateException("unwritten");
    }

    public static void paintResult() {
        throw new IllegalStateException("unwritten");
    }

    public static void removeSprite(PlayerUnit p0) {
        throw new IllegalStateException("unwritten");
    }
}
