public final class SpriteRenderer {

    public static void place(SpriteView p0, int p1, int p2) {
        throw new IllegalStateException("unwritten");
    }
}
