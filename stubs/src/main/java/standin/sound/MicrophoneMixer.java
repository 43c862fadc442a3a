// Stand-in device (not part of the game): the microphone's mixer; it has capture lines only (see
// MicrophoneMixerProvider).
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

final class MicrophoneMixer implements Mixer {
    static final AudioFormat FORMAT = new AudioFormat(48000f, 16, 1, true, false);
    static final Mixer.Info INFO = new Mixer.Info("Stand-in microphone", "standin", "A WAV file as microphone", "1") {
    };
    private static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] { LINE_INFO }; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info != null && LINE_INFO.matches(info);
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new MicrophoneLine(LINE_INFO, System.getProperty("standin.microphone"));
    }

    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
    @Override public Line[] getSourceLines() { return new Line[0]; }
    /**
     * Returns no lines even while lines from getLine are open, whereas a Java Sound mixer lists
     * its open target lines here.
     */
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
    @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("No synchronization"); }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    /**
     * Opening and closing do nothing and isOpen is always true here, unlike a Java Sound mixer,
     * whose open state follows these calls.
     */
    @Override public void open() { }
    @Override public void close() { }
    @Override public boolean isOpen() { return true; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type control) { return false; }
    @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
