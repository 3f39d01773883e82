public final class PanelB {

    public void refresh() {
        throw new IllegalStateException("unwritten");
    }
}
