public final class MissionFlags {

    public static void clear() {
        throw new IllegalStateException("unwritten");
    }
}
