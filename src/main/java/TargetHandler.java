public final class TargetHandler {

    public static void handle(PlayerUnit p0) {
        throw new IllegalStateException("unwritten");
    }
}
