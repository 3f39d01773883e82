/**
 * The sound player: a silent stand-in for the device's audio (no sound data ships). It plays
 * nothing; the state of what would play is kept in SpriteView's sound statics.
 */
public final class SoundPlayer {

    /**
     * Starts sound id, loops times (0 = until stopped). An id of -1 resumes the current looping
     * track: MapHelper.resumeMusic passes it in game to bring back the music that stop() cut.
     */
    public static void start(int id, int loops) {
        // Any negative id resumes the track, not only -1. When track is -1 too, -1 goes on to
        // playSound.
        if (id < 0) {
            id = SpriteView.currentTrack();
        }
        EventPlayer.playSound(id, loops);
    }

    /** Stops what plays (on pause and state changes) but keeps the track for start(-1, n). */
    public static void stop() {
        // selectView only clears playing, so track survives for start(-1, n).
        SpriteView.selectView(0);
    }

}
