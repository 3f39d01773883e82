public final class SceneHandler {

    /**
     * Paints the level-up panel's preview (GameState.previewSprite, which GameMenu.openMenu makes
     * and places) where it was placed; GameLoop.drawScene calls it in mode 2 while
     * GameState.sceneHandler is set.
     */
    public void refresh() {
        // Nothing is painted until openMenu has made the preview sprite.
        if (GameState.previewSprite != null) {
            GameState.previewSprite.advance();
        }
    }
}
