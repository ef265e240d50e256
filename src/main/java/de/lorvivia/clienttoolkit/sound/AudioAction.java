package de.lorvivia.clienttoolkit.sound;

import de.lorvivia.clienttoolkit.XTPSkin;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.AbstractAction;

/**
 * An audio sample, encapsulated as an Action implementation.
 * <p>
 * Performing an instance of this class generally plays its audio sample by enqueuing a corresponding playback request in {@link SoundPlayer#getInstance()}
 * </p>
 */
public class AudioAction extends AbstractAction {
    private final String audioResource;
    private final Class<?> loaderClass;

    /** The audio data played back by this action. */
    private byte[] audioBuffer;

    /**
     * Loads the sound file <code>filename</code>, first as a resource relative to <code>loaderClass</code>. If that fails,
     * loads it as a file if <code>filename</code> is an absolute path to an existing file, and otherwise as a skin resource.
     * <p>
     * If <code>loaderClass</code> is <code>null</code>, load only as file, or as skin resource.
     * </p>
     *
     * @param filename    Absolute path of the file to load; classpath path to load as resource; or skin resource name.
     * @param loaderClass Class to load resource filename from.
     * @return the loaded sound data, or <code>null</code> if the sound could not be loaded.
     */
    private static byte[] loadSound(String filename, Class<?> loaderClass) {
        // Stays null unless the whole stream was read; any failure while opening or reading also
        // yields null, so callers only ever see complete data or nothing.
        byte[] tmpData = null;
        InputStream inputStream = null;
        try {
            if (loaderClass != null) {
                // Classpath lookup comes first, so a resource with the same name shadows a file or
                // skin resource.
                inputStream = loaderClass.getResourceAsStream(filename);
            }
            if (inputStream == null) {
                // try as absolute file name
                File soundFile = new File(filename);
                // Relative paths are never resolved against the working directory; they fall
                // through to the skin lookup under "sounds/".
                if (soundFile.isAbsolute() && soundFile.exists()) {
                    inputStream = new FileInputStream(soundFile);
                } else {
                    // try as skin resource
                    inputStream = XTPSkin.getInstance().getSkinResourceAsStream("sounds/" + filename);
                }
            }
            if (inputStream != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
                byte[] bytes = new byte[1024];
                int readBytes;
                // Reads until read returns -1; a zero-byte read would also end the loop, since the
                // underlying streams block until at least one byte is available or the stream
                // ends.
                while ((readBytes = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, readBytes);
                }
                tmpData = outputStream.toByteArray();
            }
        } catch (Exception e) {
            // Failures are swallowed deliberately; callers treat null as "sound not available".
            tmpData = null;
        } finally {
            try {
                // Closing runs even after a failed read, and a close error never replaces the
                // loaded data.
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return tmpData;
    }

    /**
     * Create an unnamed AudioAction. The audio resource <code>audioResource</code> is located relative to no class.
     *
     * @param audioResource Audio resource to load when needed.
     */
    public AudioAction(String audioResource) {
        // With no loader class, only the file path and the skin resource are tried.
        this(null, audioResource, null);
    }

    /**
     * Create an AudioAction with the provided <code>name</code>
     * and <code>audioResource</code> name, which is located relative to class <code>loader</code>, and which is loaded when first needed,
     * which can be forced by {@link #prepare}.
     *
     * @param name          AudioAction name.
     * @param audioResource the sampled audio resource.
     * @param loaderClass   The class relative to which <code>audioResource</code> is located.
     */
    public AudioAction(String name, String audioResource,
                       Class<?> loaderClass) {
        super(name);
        this.audioResource = audioResource;
        this.loaderClass = loaderClass;
    }

    /**
     * Performing this action adds this action as a playback request in the playback queue in {@link SoundPlayer}.
     *
     * @param evt not used.
     */
    public void actionPerformed(ActionEvent evt) {
        // Playback is only requested once loading succeeded, so the player thread never sees an
        // action without audio data.
        if (this.prepare()) {
            SoundPlayer.getInstance().enqueueAudioAction(this, null);
        }
    }

    /**
     * Make sure the audio sample is loaded. If not, load it now.
     *
     * @return true if this audio data was loaded successfully.
     */
    boolean prepare() {
        // A failed load leaves the buffer null, so each call retries loading instead of
        // remembering the failure.
        if (this.audioBuffer == null) {
            this.audioBuffer = loadSound(audioResource, loaderClass);
        }
        return this.audioBuffer != null;
    }

    /**
     * Returns the audio data of the AudioAction.
     *
     * @return the audio data.
     */
    byte[] getAudioData() {
        // Null until prepare has succeeded once.
        return audioBuffer;
    }
}
