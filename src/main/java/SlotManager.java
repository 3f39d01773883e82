public final class SlotManager {

    public static void resetSlot(int p0) {
        throw new IllegalStateException("unwritten");
    }
}
