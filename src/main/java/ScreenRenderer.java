public final class ScreenRenderer {

    public static void removeSprite(PlayerUnit p0) {
        throw new IllegalStateException("unwritten");
    }

    /** The same as GameMenu.drawTextFields. */
    public static void paintResult() {
        GameMenu.drawTextFields();
    }

    /** The same as GameMenu.drawStatusFields. */
    public static void paintCodeEntry() {
        GameMenu.drawStatusFields();
    }

    /** The same as GameMenu.showDefaultMenu. */
    public static void paintExchange() {
        GameMenu.showDefaultMenu();
    }
}
