public final class RectUtil {

    /** Grows box a {x1, y1, x2, y2} to also cover box b. */
    public static void union(int[] a, int[] b) {
        // Example: a {0, 0, 4, 4} and b {2, -1, 6, 3} leave a as {0, -1, 6, 4}.
        if (b[0] < a[0]) {
            a[0] = b[0];
        }
        if (b[1] < a[1]) {
            a[1] = b[1];
        }
        if (b[2] > a[2]) {
            a[2] = b[2];
        }
        if (b[3] > a[3]) {
            a[3] = b[3];
        }
    }
}
