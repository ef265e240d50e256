package de.lorvivia.clienttoolkit.sound;

import de.lorvivia.toolkit.Utility;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Asynchronous playback of sound files.
 *
 */
public class SoundPlayer implements Runnable {
    /** Actions play back sound files here. */
    private static SoundPlayer instance;
    /** Allow globally switching off all sounds. Defaults to switched on. */
    private static boolean allSoundsMuted;

    /** Determines how a new sound is handled while another sound is playing. */
    public enum ConcurrentSoundMode {
        /** Replace sound that is currently playing with instantaneous playback. */
        REPLACE,
        /** Do not play back sounds if a sound is currently playing. */
        IGNORE,
        /** Play back sounds sequentially. */
        SEQUENTIAL,
        /** Play back sounds simultaneously. */
        SIMULTANEOUS;
    }

    /** Encapsulates a Clip for playback, and its life cycle. */
    private static class AudioClip implements LineListener {
        private final AudioAction action;
        private final LineListener listener;
        private Clip clip;
        private boolean finished;

        public AudioClip(AudioAction action, LineListener listener) {
            this.action = action;
            this.listener = listener;
        }

        public void update(LineEvent event) {
            if (event.getType() == LineEvent.Type.STOP) {
                // mark clip as no longer playing.
                this.finished = true;
                Line line = event.getLine();
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.finest("Playback finished for line " + line);
                }
                // wake up SoundPlayer thread, so it can close the Clip
                SoundPlayer instance = SoundPlayer.getInstance();
                // The finished clip re-enters the same queue as play requests; the finished flag
                // tells the player thread to close it rather than play it.
                instance.clipsQueue.offer(this);
                synchronized (instance) {
                    // Wakes the player thread if it is waiting in SEQUENTIAL mode, so it can stop
                    // waiting before its next 100 ms timeout.
                    instance.notify();
                }
            }
            if (this.listener != null) {
                // The caller's listener sees every line event, including STOP, after internal
                // bookkeeping.
                this.listener.update(event);
            }
        }
    }

    static SoundPlayer getInstance() {
        // Lazy creation without synchronization; the first call also starts the player thread.
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public static boolean isSoundEnabled() {
        return !allSoundsMuted;
    }

    public static void setSoundEnabled(boolean soundEnabled) {
        allSoundsMuted = !soundEnabled;
    }

    public static ConcurrentSoundMode getConcurrentSoundMode() {
        return concurrentSoundMode;
    }

    public static void setConcurrentSoundMode(ConcurrentSoundMode concurrentSoundMode) {
        SoundPlayer.concurrentSoundMode = concurrentSoundMode;
    }

    /**
     * Sets concurrentSoundMode to the mode named by <code>concurrentSoundMode</code> (case-insensitive).
     * Unknown values are logged and ignored.
     *
     * @param concurrentSoundMode ConcurrentSoundMode.NAME.
     */
    public static void setConcurrentSoundMode(String concurrentSoundMode) {
        try {
            // The upper-casing makes "replace" and "Replace" both select REPLACE; a null name
            // throws and ends up in the log branch.
            setConcurrentSoundMode(ConcurrentSoundMode.valueOf(concurrentSoundMode.toUpperCase()));
        } catch (Exception e) {
            LOG.info("Ignored unknown value of concurrentSoundMode property: " + concurrentSoundMode);
        }
    }

    public static void playSound(String filename) {
        // When muted, nothing is loaded or cached at all.
        if (allSoundsMuted) {
            return;
        }
        AudioAction audioAction = getInstance().getAudioAction(filename);
        if (audioAction.prepare()) {
            getInstance().enqueueAudioAction(audioAction, null);
        }
    }

    /**
     * Returns false both when muted and when the sound could not be loaded; the listener is only
     * registered when true is returned.
     */
    public static boolean playSound(String filename, LineListener lineListener) {
        if (allSoundsMuted) {
            return false;
        }
        AudioAction audioAction = getInstance().getAudioAction(filename);
        boolean ready = audioAction.prepare();
        if (ready) {
            getInstance().enqueueAudioAction(audioAction, lineListener);
        }
        return ready;
    }

    /** Top-level logger for logging in this class. */
    private static final Logger LOG = Logger.getLogger(SoundPlayer.class.getName());
    /**
     * How a new sound is handled while another sound is playing.
     * Defaults to {@link ConcurrentSoundMode#REPLACE}.
     */
    private static ConcurrentSoundMode concurrentSoundMode = ConcurrentSoundMode.REPLACE;
    /** Queue of clips to play, and of clips that finished playing and need closing. */
    private final BlockingQueue<AudioClip> clipsQueue = new LinkedBlockingQueue<>();
    /** (Softly referenced) cached loaded audio data. */
    private final Map<String, SoftReference<AudioAction>> cache = new HashMap<>();

    private SoundPlayer() {
        Thread soundPlayerThread = new Thread(this, "Sound Player Thread");
        // Daemon thread, so pending playback never keeps the JVM alive.
        soundPlayerThread.setDaemon(true);
        soundPlayerThread.setPriority(Thread.MIN_PRIORITY);
        Utility.startThread(soundPlayerThread);
    }

    /**
     * Continuously grabs audio play requests from the playback queue, and plays back the samples.
     */
    public void run() {
        Clip clipPlaying = null;
        for (; ; ) {
            try {
                // Blocks until either a play request or a finished clip arrives; an interrupt here
                // ends the thread.
                AudioClip audioClipToClose = clipsQueue.take();
                if (audioClipToClose.finished) {
                    // finished playing, close clip again
                    Clip clip = audioClipToClose.clip;
                    // Clears clipPlaying only if this clip is still current, so a newer clip is
                    // not forgotten.
                    if (clipPlaying == clip) {
                        clipPlaying = null;
                    }
                    if (clip.isOpen()) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("Closing clip " + clip);
                        }
                        clip.close();
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("Closed clip " + clip);
                        }
                    }
                    // Removed after closing, so the STOP event produced by close still reaches
                    // this listener.
                    clip.removeLineListener(audioClipToClose);
                } else {
                    // sound action to play
                    if (concurrentSoundMode == ConcurrentSoundMode.IGNORE && clipPlaying != null) {
                        // skip incoming sound request
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("Ignoring new audio action, still playing clip " + clipPlaying);
                        }
                        continue;
                    }
                    if (concurrentSoundMode == ConcurrentSoundMode.REPLACE && clipPlaying != null) {
                        // stop currently playing clip before opening new clip
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("Canceling clip " + clipPlaying);
                        }
                        // The stop fires STOP, which queues the old clip for closing later on this
                        // thread.
                        clipPlaying.stop();
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("Canceled clip " + clipPlaying);
                        }
                        clipPlaying.flush();
                        clipPlaying.drain();
                    }
                    AudioInputStream soundStream = AudioSystem
                            .getAudioInputStream(new ByteArrayInputStream(audioClipToClose.action.getAudioData()));
                    DataLine.Info info = new DataLine.Info(Clip.class, soundStream.getFormat());
                    Clip clip = (Clip) AudioSystem.getLine(info);
                    audioClipToClose.clip = clip;
                    clip.addLineListener(audioClipToClose);
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.finest("Opening clip " + clip);
                    }
                    clip.open(soundStream);
                    // Set only once open, since a clip that failed to open sends no STOP that
                    // would clear it again.
                    clipPlaying = clip;
                    // A clip with no frames never sends STOP after start, so it is closed here
                    // instead of relying on the listener.
                    if (clip.getFrameLength() == 0) {
                        // skip empty sound
                        LOG.finest("Skipping zero-length clip " + clip);
                        clip.close();
                        clipPlaying = null;
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("Closed clip " + clip);
                        }
                    } else {
                        clip.start();
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("Starting clip " + clip);
                        }
                        if (concurrentSoundMode == ConcurrentSoundMode.SEQUENTIAL) {
                            // wait until the clip has started and finished playing
                            synchronized (this) {
                                // A position of 0 means the clip has not started yet; waiting only
                                // on isRunning could end before playback begins.
                                while (clip.isRunning() || clip.getLongFramePosition() == 0) {
                                    this.wait(100);
                                }
                            }
                            // The SEQUENTIAL path closes the clip itself; the STOP-queued entry
                            // later finds it closed and only removes the listener.
                            clipPlaying = null;
                            if (LOG.isLoggable(Level.FINEST)) {
                                LOG.finest("Closing clip " + clip);
                            }
                            clip.close();
                            if (LOG.isLoggable(Level.FINEST)) {
                                LOG.finest("Closed clip " + clip);
                            }
                            clip.removeLineListener(audioClipToClose);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // terminate playback thread
                return;
            } catch (Exception e) {
                // log, continue playing future samples
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, "THROW", e);
                }
                // Any playback failure drops just that request; the thread keeps serving the
                // queue.
                continue;
            }
        }
    }

    /**
     * Adds audio playback request to end of playback queue.
     *
     * @param audioAction    The audio sample (with loaded data) that should be played back.
     * @param clipListener   A listener that gets notified whenever the clip changes state.
     */
    void enqueueAudioAction(AudioAction audioAction, LineListener clipListener) {
        // The queue is unbounded, so offer always succeeds.
        clipsQueue.offer(new AudioClip(audioAction, clipListener));
    }

    /** Returns the cached AudioAction if present, or creates a new AudioAction. */
    private AudioAction getAudioAction(String filename) {
        // The cache map is shared by all calling threads, so lookup and insert happen under one
        // lock.
        synchronized (cache) {
            SoftReference<AudioAction> softRef = cache.get(filename);
            // A softly referenced action may be reclaimed under memory pressure, in which case the
            // sound is loaded again on next use.
            AudioAction audioAction = softRef != null ? softRef.get() : null;
            if (audioAction == null) {
                audioAction = new AudioAction(filename);
                cache.put(filename, new SoftReference<>(audioAction));
            }
            return audioAction;
        }
    }
}
