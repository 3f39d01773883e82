public final class TotalStats {

    public void addCounter(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }
}
