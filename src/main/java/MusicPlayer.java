import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Background music controller backed by J2ME's {@link javax.microedition.media.Player}.
 *
 *  Handles MIDI / MMF detection, priority-based track switching, and volume control. */
public class MusicPlayer implements Control, PlayerListener {
    /** Priority of the track last started. */
    private volatile int currentPriority = 0;
    /** Index of the current track in {@code players}. */
    private volatile int currentTrack = 0;
    /** Global music switch; off by default. */
    public static boolean musicEnabled = false;
    /** Per-track player slots. */
    private Player[] players = new Player[6];
    /** Repeats remaining for counted loops. */
    public int loopsLeft = 0;
    /** Mute toggle independent of the global music switch. */
    public boolean muted = false;
    /** Set when a track reaches its end. */
    public boolean finished = true;

    /** Construct the player and try to load both music tracks (MIDI first, MMF fallback). */
    public MusicPlayer() {
        // MIDI is tried first; the MMF files load only when the MIDI theme cannot be created, and
        // both tracks use the same format.
        players[0] = createPlayer("/a.mid", "audio/midi");
        if (players[0] != null) {
            // Only the main theme gets the listener, so finished is set only when that track ends.
            players[0].addPlayerListener(this);
            players[1] = createPlayer("/pocket.mid", "audio/midi");
        } else {
            players[0] = createPlayer("/a.mmf", "audio/mmf");
            if (players[0] != null) {
                players[0].addPlayerListener(this);
                players[1] = createPlayer("/pocket.mmf", "audio/mmf");
            }
        }
    }

    /** Open a player from the game's resource stream.
     *  @param resourceName resource path passed to {@code getResourceAsStream}.
     *  @param mediaType   MIME type passed to {@code Manager.createPlayer}.
     *  @return {@code null} when the player cannot be created. */
    private Player createPlayer(String resourceName, String mediaType) {
        Player result = null;
        try {
            result = Manager.createPlayer(getClass().getResourceAsStream(resourceName), mediaType);
            // realize and prefetch are done up front so start has less to do later. A media
            // failure closes the player and returns null, so the caller can try the other format.
            result.realize();
            result.prefetch();
        } catch (IOException ioe) {

            /* missing resource */
        } catch (MediaException mex) {

            /* unsupported media */
            if (result != null) {
                result.close();
            }
            result = null;
        } catch (Exception ex) {

            /* generic fallback */
        }
        return result;
    }

    /** Stop whichever track is playing and set the priority to 20. */
    public void stopMusic() {
        if (players[currentTrack] != null) {
            try {
                players[currentTrack].stop();
                loopsLeft = 0;
            } catch (Exception ignore) {

                /* ignored */
            }
        }
        // Sets the priority to 20 so any track asked for later at a lower priority can take over.
        currentPriority = 20;
    }

    /** Start the supplied player at the requested volume and loop count.
     *  @param priority  replaces a playing track only if lower than the current priority.
     *  @param player    target player engine.
     *  @param volume    0-100 volume; passed through {@code VolumeControl.setLevel} when available.
     *  @param loopSpec  values from {@code -1} up are passed as the loop count;
     *                   below {@code -1} the track plays once and {@code -loopSpec}
     *                   is stored in {@code loopsLeft}. */
    private void play(int priority, Player player, int volume, int loopSpec) {
        if (MusicPlayer.musicEnabled && !muted) {
            try {
                // A track starts if nothing is playing in the current slot, or if its priority
                // number is lower than the current one.
                if (players[currentTrack] == null || players[currentTrack] != null
                        && players[currentTrack].getState() != Player.STARTED || priority < currentPriority) {
                    if (players[currentTrack] != null) {
                        players[currentTrack].stop(); // stop the previous track
                    }
                    player.prefetch();
                    // -1 is the Player loop count for looping without end; lower values play once
                    // and keep the count in loopsLeft.
                    if (loopSpec >= -1) {
                        player.setLoopCount(loopSpec);
                    } else {
                        player.setLoopCount(1);
                        loopsLeft = -loopSpec;
                    }
                    VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(volume); // getControl returns null when unsupported
                    }
                    player.start();
                    currentPriority = priority;
                    finished = false;
                }
            } catch (MediaException mex) {
                // Resets the priority after a media error so the next request is not blocked.
                currentPriority = 0;
            }
        }
    }

    /** Kick off the main theme track. */
    public void playMainTheme() {
        if (players[0] != null) {
            // -150 plays once and sets loopsLeft to 150.
            play(3, players[0], 60, -150);
            // Set after play, so within play currentTrack still names the track that was playing
            // before.
            currentTrack = 0;
        }
    }

    /** Play the pocket track once. */
    public void playPocketTrack() {
        if (players[1] != null) {
            play(3, players[1], 50, 1);
            currentTrack = 1;
        }
    }

    /** PlayerListener hook - flag end-of-media. */
    public void playerUpdate(Player player, String event, Object data) {
        // Compares with equals because the event is a String.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            finished = true;
        }
    }
}
