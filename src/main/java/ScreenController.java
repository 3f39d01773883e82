public final class ScreenController {

    public static void drawElement(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }
}
