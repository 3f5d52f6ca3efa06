/*
 * Wraps one MMAPI Player built from a named resource in MainGameCanvas.musicPak and starts it on
 * its own thread. play stores the loop flag in a shared field, and run then passes it to
 * startPlayback on the worker thread. loopPending makes the endless loop count apply only on the
 * first looping start. A null player from a failed load turns startPlayback, stop and release into
 * no-ops.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class AudioPlayer implements Runnable {
    public Player player;
    public boolean loop;
    public boolean loopPending;
    Thread worker;

    public AudioPlayer(String name, int type) {
        this.loop = false;
        this.loopPending = true;
        this.player = createPlayer(name, type);
    }

    /**
     * Returns null when opening, creating or realizing fails, because all three exception types
     * are swallowed; every caller tests for null.
     */
    private static Player createPlayer(String name, int type) {
        Player created = null;

        try {
            InputStream stream = MainGameCanvas.musicPak.openStream(name);
            String contentType;
            // Type 1 is MIDI, anything else is WAV
            if (type == 1) {
                contentType = "audio/midi";
            } else {
                contentType = "audio/x-wav";
            }

            created = Manager.createPlayer(stream, contentType);
            created.realize();
        } catch (MediaException e) {
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
        }

        return created;
    }

    private void startPlayback(boolean looping) {
        // Playback is skipped entirely while MainGameCanvas.settingsData[0] is zero.
        if (MainGameCanvas.settingsData[0] == 0) {
            return;
        }

        if (this.player == null) {
            return;
        }

        try {
            // The endless loop count of -1 is set only once per instance; later looping starts
            // rely on the count already set.
            if (looping && this.loopPending) {
                this.player.setLoopCount(-1);
                this.loopPending = false;
            }

            this.player.start();
        } catch (MediaException e) {
        }

    }

    @Override
    public final void run() {
        this.startPlayback(this.loop);
    }

    /**
     * Releases four other MainGameCanvas sounds first, then starts playback off the calling
     * thread; each call creates a new worker thread.
     */
    public final void play(boolean looping) {
        MainGameCanvas.whistleSound.release();
        MainGameCanvas.dogSound.release();
        MainGameCanvas.laughSound.release();
        MainGameCanvas.ouchSound.release();
        this.loop = looping;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void stop() {
        if (this.player == null) {
            return;
        }

        try {
            this.player.stop();
        } catch (MediaException e) {
        }

    }

    public final void release() {
        if (this.player == null) {
            return;
        }

        try {
            // Failures while deallocating are swallowed, and player stays set, so later calls
            // still reach it.
            this.player.deallocate();
            Thread.yield();
        } catch (Exception e) {
        }

    }
}
