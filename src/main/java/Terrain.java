public final class Terrain {

    public static int mapLinear(int p0) {
        throw new IllegalStateException("unwritten");
    }
}
