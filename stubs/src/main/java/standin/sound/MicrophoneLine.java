// Stand-in device (not part of the game): the microphone's capture line (see MicrophoneMixerProvider). Reads block
// as a real microphone's do: the bytes of a read are delivered when that much time has passed since start().
package standin.sound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

final class MicrophoneLine implements TargetDataLine {
    private static final int BYTES_PER_SECOND = 48000 * 2;
    private final DataLine.Info info;
    private final String wavPath;
    private InputStream source;
    private volatile boolean open;
    private volatile boolean running;
    private long startNanos;
    private long delivered;

    MicrophoneLine(DataLine.Info info, String wavPath) {
        this.info = info;
        this.wavPath = wavPath;
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        open(format);
    }

    @Override
    public synchronized void open(AudioFormat format) throws LineUnavailableException {
        if (!format.matches(MicrophoneMixer.FORMAT)) {
            throw new LineUnavailableException("The stand-in microphone records " + MicrophoneMixer.FORMAT + " only");
        }
        if (wavPath != null && !wavPath.isBlank()) {
            try {
                AudioInputStream wav = AudioSystem.getAudioInputStream(new File(wavPath));
                source = wav.getFormat().matches(MicrophoneMixer.FORMAT)
                        ? wav : AudioSystem.getAudioInputStream(MicrophoneMixer.FORMAT, wav);
            } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e) {
                throw new LineUnavailableException("Cannot read microphone file " + wavPath + ": " + e.getMessage());
            }
        }
        open = true;
    }

    @Override
    public void open() throws LineUnavailableException {
        open(MicrophoneMixer.FORMAT);
    }

    @Override
    public synchronized void close() {
        open = false;
        running = false;
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
            source = null;
        }
    }

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            startNanos = System.nanoTime() - delivered * 1_000_000_000L / BYTES_PER_SECOND;
        }
    }

    @Override public void stop() { running = false; }

    /** Waits until the requested bytes have been "recorded", then returns them (file PCM, then silence). */
    @Override
    public int read(byte[] buffer, int offset, int length) {
        // An odd length is rounded down to whole 16-bit frames here, whereas TargetDataLine.read
        // throws IllegalArgumentException when the length is not a whole number of frames.
        length -= length % 2;
        if (!open || !running || length <= 0) {
            return 0;
        }
        long due = startNanos + (delivered + length) * 1_000_000_000L / BYTES_PER_SECOND;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        synchronized (this) {
            if (!open) {
                return 0;
            }
            int filled = 0;
            if (source != null) {
                try {
                    while (filled < length) {
                        int n = source.read(buffer, offset + filled, length - filled);
                        if (n < 0) break;
                        filled += n;
                    }
                } catch (IOException e) {
                    source = null;
                }
            }
            java.util.Arrays.fill(buffer, offset + filled, offset + length, (byte) 0);
        }
        delivered += length;
        return length;
    }

    /**
     * Drain and flush do nothing here, unlike a Java Sound line, whose flush discards captured
     * data not yet read.
     */
    @Override public void drain() { }
    @Override public void flush() { }
    @Override public boolean isRunning() { return running; }
    @Override public boolean isActive() { return running; }
    @Override public AudioFormat getFormat() { return MicrophoneMixer.FORMAT; }
    @Override public int getBufferSize() { return BYTES_PER_SECOND / 10; }
    /**
     * Always 0 here, whereas a Java Sound line reports how many captured bytes can be read without
     * blocking.
     */
    @Override public int available() { return 0; }
    @Override public int getFramePosition() { return (int) getLongFramePosition(); }
    @Override public long getLongFramePosition() { return delivered / 2; }
    @Override public long getMicrosecondPosition() { return delivered * 1_000_000L / BYTES_PER_SECOND; }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public DataLine.Info getLineInfo() { return info; }
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    /**
     * Listeners are dropped, so no OPEN, START, STOP or CLOSE LineEvents are ever sent, unlike
     * Java Sound lines, which notify their listeners of these.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
