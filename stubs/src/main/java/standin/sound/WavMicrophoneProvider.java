// Stand-in for the microphone device (javax.sound.sampled.spi.MixerProvider): one capture mixer whose
// TargetDataLine reads 48 kHz mono 16-bit signed little-endian PCM from the WAV file named by the system property
// voxasvoice.mic, paced in real time; silence when the property is unset or the file has ended.
package standin.sound;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class WavMicrophoneProvider extends MixerProvider {
    public static final String PROPERTY = "voxasvoice.mic";
    static final AudioFormat FORMAT = new AudioFormat(48_000f, 16, 1, true, false);
    static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);
    static final Mixer.Info MIXER_INFO = new Mixer.Info("WAV microphone", "standin",
            "Capture line reading the WAV file named by -D" + PROPERTY, "1") {};
    private static final Mixer MIXER = new WavMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER_INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER_INFO)) return MIXER;
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    /** The capture mixer: hands out a new WAV-reading line for each getLine. */
    private static final class WavMixer implements Mixer {
        public Mixer.Info getMixerInfo() { return MIXER_INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] {LINE_INFO}; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }
        public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
            return new WavLine();
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() {}
        public void close() {}
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }

    /**
     * The capture line. A read of N bytes returns when the line's clock (96000 bytes a second from start)
     * reaches them, as a real microphone line does.
     */
    private static final class WavLine implements TargetDataLine {
        private static final double BYTES_PER_NANO = 96_000 / 1e9;
        private InputStream pcm;
        private volatile boolean open;
        private volatile boolean running;
        private long startNanos;
        private long bytesSinceStart;
        private long bytesRead;

        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!format.matches(FORMAT)) throw new IllegalArgumentException("Unsupported format: " + format);
            if (open) return;
            String path = System.getProperty(PROPERTY);
            if (path != null && !path.isBlank()) {
                try {
                    // The JDK's converters bring any PCM WAV (rate, channels, sample size) to the line's format.
                    pcm = AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(new File(path)));
                } catch (Exception e) {
                    LineUnavailableException lue = new LineUnavailableException("Cannot read " + path + ": " + e);
                    lue.initCause(e);
                    throw lue;
                }
            }
            open = true;
        }

        public void open(AudioFormat format) throws LineUnavailableException { open(format, getBufferSize()); }
        public void open() throws LineUnavailableException { open(FORMAT); }

        public synchronized void close() {
            running = false;
            open = false;
            if (pcm != null) {
                try { pcm.close(); } catch (IOException ignored) {}
                pcm = null;
            }
        }

        public int read(byte[] b, int off, int len) {
            len -= len % 2;
            long due;
            synchronized (this) {
                if (!open || !running) return 0;
                bytesSinceStart += len;
                due = startNanos + (long) (bytesSinceStart / BYTES_PER_NANO);
            }
            // Waits outside the lock, so a virtual thread reading the line is not pinned while it waits.
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (this) {
                int n = 0;
                if (pcm != null) {
                    try {
                        while (n < len) {
                            int r = pcm.read(b, off + n, len - n);
                            if (r < 0) break;
                            n += r;
                        }
                    } catch (IOException e) {
                        n = 0;
                    }
                }
                // Past the end of the file (or with none) the microphone hears silence.
                Arrays.fill(b, off + n, off + len, (byte) 0);
                bytesRead += len;
                return len;
            }
        }

        public synchronized void start() {
            if (running) return;
            startNanos = System.nanoTime();
            bytesSinceStart = 0;
            running = true;
        }

        public void stop() { running = false; }
        public void drain() {}
        public void flush() {}
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return FORMAT; }
        public int getBufferSize() { return 9600; }
        public synchronized int available() {
            if (!running) return 0;
            long ahead = (long) ((System.nanoTime() - startNanos) * BYTES_PER_NANO) - bytesSinceStart;
            return (int) Math.max(0, Math.min(getBufferSize(), ahead & ~1L));
        }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getLongFramePosition() { return bytesRead / 2; }
        public long getMicrosecondPosition() { return bytesRead * 1_000_000 / 96_000; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return LINE_INFO; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls"); }
        public void addLineListener(LineListener listener) {}
        public void removeLineListener(LineListener listener) {}
    }
}
