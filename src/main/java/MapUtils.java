public final class MapUtils {

    public static TileMap createMap(int p0, boolean p1) {
        throw new IllegalStateException("unwritten");
    }
}
