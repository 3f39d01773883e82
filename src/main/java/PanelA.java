public final class PanelA {

    public void refresh() {
        throw new IllegalStateException("unwritten");
    }
}
