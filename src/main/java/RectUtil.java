public final class RectUtil {

    public static void union(int[] p0, int[] p1) {
        throw new IllegalStateException("unwritten");
    }
}
