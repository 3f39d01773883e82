public final class RewardTable {
    public static int[][][] rewards;
}
