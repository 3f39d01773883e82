public final class ScreenController {

    public static void drawElement(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public static void setScreen(int p0) {
        throw new IllegalStateException("unwritten");
    }
}
