public final class SoundPlayer {

    public static void start(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void stop() {
        throw new IllegalStateException("unwritten");
    }

    public static void stop(int p0) {
        throw new IllegalStateException("unwritten");
    }
}
