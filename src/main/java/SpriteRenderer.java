public final class SpriteRenderer {

    /** Puts view at screen point (x, y), where its next advance() paints it. */
    public static void place(SpriteView view, int x, int y) {
        // Only x/y change, so updateFrame, which paints at posX/posY, is unaffected.
        view.x = x;
        view.y = y;
    }
}
