/*
 * Plays one sound at a time. playTrack and playMidi turn a name into a file under /sounds/ with
 * its MIME type, and play closes whatever player ran before it opens the next, so the static
 * player field holds only the latest sound until stopPlayer or refreshMusic releases it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through the MIDP 2 media API, one player at a time.
 */
public final class SoundPlayer {
    public static boolean paused;
    static Player player;

    public static final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    public static final void playTrack(String name) {
        play(name + ".wav", "audio/x-wav", false);
    }

    public static final void playMidi(String name, boolean loop) {
        play(name + ".mid", "audio/midi", loop);
    }

    /**
     * A sound that cannot be opened or started is skipped.
     */
    static final void play(String file, String type, boolean loop) {
        stopPlayer();

        try {
            player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/sounds/" + file), type);
            // A loop count of -1 makes the player repeat until it is closed; 1 plays the sound
            // once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    public static final void stopPlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static final void refreshMusic() {
        if (paused) {
            stopPlayer();
        }
    }
}
