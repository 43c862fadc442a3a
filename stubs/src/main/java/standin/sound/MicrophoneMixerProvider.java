// Stand-in device (not part of the game): the microphone. A Java Sound mixer provider (registered in
// META-INF/services) offering one capture mixer, "Stand-in microphone", whose TargetDataLine delivers 48 kHz mono
// 16-bit little-endian PCM in real time, read from the WAV file named by the system property standin.microphone
// (converted by Java Sound when its format differs), then silence; with no file, silence only.
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class MicrophoneMixerProvider extends MixerProvider {
    private static final MicrophoneMixer MIXER = new MicrophoneMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MicrophoneMixer.INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == MicrophoneMixer.INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not provided: " + info);
    }
}
