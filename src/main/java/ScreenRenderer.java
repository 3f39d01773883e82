public final class ScreenRenderer {

    public static void removeSprite(PlayerUnit p0) {
        throw new IllegalStateException("unwritten");
    }
}
