public final class SceneHandler {

    public void refresh() {
        throw new IllegalStateException("unwritten");
    }
}
