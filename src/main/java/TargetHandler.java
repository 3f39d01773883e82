public final class TargetHandler {

    /** The same as BitReader.startGame (the unit's info panel). */
    public static void handle(PlayerUnit p0) {
        BitReader.startGame(p0);
    }
}
