public final class TextLayout {

    public int getLineHeight() {
        throw new IllegalStateException("unwritten");
    }

    public int getSpacing() {
        throw new IllegalStateException("unwritten");
    }

    public short[] layout(String p0, short p1, boolean p2) {
        throw new IllegalStateException("unwritten");
    }
}
