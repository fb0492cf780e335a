package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MIDI track at a time through MMAPI. Without a sound device or without
 * the track every call fails quietly and the game goes on without music.
 */
public final class MusicPlayer {

    private static Player player;

    /**
     * loop is the MMAPI loop count: -1 repeats forever, 1 plays once. The track before is
     * released first.
     */
    public static void play(String path, byte loop) {
        stop();
        try {
            player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(path), "audio/midi");
            player.setLoopCount(loop);
            player.start();
        } catch (Throwable t) {
            stop();
        }
    }

    /**
     * Releases the track, so a later resume has nothing to restart.
     */
    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }

    /**
     * Holds the track for resume.
     */
    public static void pause() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable t) {
            }
        }
    }

    public static void resume() {
        if (player != null) {
            try {
                player.start();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Called when the game releases its resources; there is only the one player to release.
     */
    public static void stopAll() {
        stop();
    }
}
