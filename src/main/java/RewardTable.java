/** The companion's 12-hour gifts (Inventory.tickTime): per tier, rows of {weight, kind, amount}. */
public final class RewardTable {
    public static int[][][] rewards;

    static {
        // The table "rewards" lists rows of tier, weight, kind, amount; tiers 0..4.
        int[][] rows = GameState.readIntTable("rewards");
        // Each tier is filled in two passes: count its rows to size the array exactly, then copy
        // them. Rows whose tier is outside 0..4 are left out, and a tier with no rows gets an
        // empty array.
        rewards = new int[5][][];
        for (int tier = 0; tier < rewards.length; tier++) {
            int count = 0;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i][0] == tier) {
                    count++;
                }
            }
            rewards[tier] = new int[count][];
            count = 0;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i][0] == tier) {
                    rewards[tier][count++] = new int[] {rows[i][1], rows[i][2], rows[i][3]};
                }
            }
        }
    }
}
