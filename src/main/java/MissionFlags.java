public final class MissionFlags {

    /** The same as MissionManager.clearMissionFlags. */
    public static void clear() {
        MissionManager.clearMissionFlags();
    }
}
