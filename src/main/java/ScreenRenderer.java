public final class ScreenRenderer {

    /** The same as GameMenu.removeItem: an unlinked unit leaves the draw order too. */
    public static void removeSprite(PlayerUnit p0) {
        GameMenu.removeItem(p0);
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
