package com.ixtetro.voice.audio;

import java.util.Arrays;

/**
 * Frequency-domain noise suppressor. A radix-2 FFT splits each frame
 * (zero-padded to 1024 samples) into 513 frequency bins; a per-bin noise
 * power-spectral-density (PSD) estimate drives a spectral-subtraction gain
 * with a spectral floor so background noise never drops to dead silence.
 * <p>
 * The noise model is learned quickly during silent frames and refined slowly
 * on low-energy bins otherwise; adaptation is suspended during transients just
 * after silence. A one-pole temporal gain smooth reduces "musical noise", and
 * the highest level also smooths the gain across neighbouring bins. The gain
 * is applied with conjugate symmetry so the inverse FFT input stays Hermitian.
 * </p>
 */
public final class SpectralDenoiser {

    private static final int FFT_SIZE = 1024;
    /**
     * 513 bins cover DC through Nyquist; for real input the remaining bins mirror these.
     */
    private static final int BINS = FFT_SIZE / 2 + 1;

    // Precomputed bit-reversal permutation, Hann window, window-norm.
    private static final int[] BIT_REVERSAL;
    private static final float[] HANN_WINDOW;
    private static final float HANN_NORM;
    // Aggression per level (index 0 unused; 1=LOW,2=MEDIUM,3=HIGH).
    private static final float[] BETA = {0f, 1.5f, 2.5f, 6.0f};
    /**
     * Minimum gain per level; e.g. HIGH keeps at least 0.5% of each bin's amplitude.
     */
    private static final float[] FLOOR = {0f, 0.05f, 0.02f, 0.005f};
    /**
     * Weight on history. Silent frames blend in 30% of the new power per frame; other frames blend
     * in only 3%.
     */
    private static final float NOISE_ALPHA_FAST = 0.70f;
    private static final float NOISE_ALPHA_SLOW = 0.97f;
    // Temporal gain smoothing per level (reduces musical noise).
    private static final float[] GAIN_SMOOTH = {0f, 0.70f, 0.60f, 0.45f};
    /**
     * Mean squared normalized sample; 0.0003 is an RMS of about 0.017 of full scale.
     */
    private static final float SILENCE_THRESHOLD = 0.0003f;
    /**
     * E.g. with a silence energy of 0.0001, any non-silent frame above 0.0006 counts as a
     * transient.
     */
    private static final float TRANSIENT_RATIO = 6.0f;       // onset vs silence energy ratio
    static {
        int bits = Integer.numberOfTrailingZeros(FFT_SIZE);
        BIT_REVERSAL = new int[FFT_SIZE];
        for (int i = 0; i < FFT_SIZE; i++) {
            // Reverses the low 10 bits; e.g. index 1 maps to 512.
            BIT_REVERSAL[i] = Integer.reverse(i) >>> (32 - bits);
        }
        HANN_WINDOW = new float[FFT_SIZE];
        double sum = 0.0;
        for (int i = 0; i < FFT_SIZE; i++) {
            HANN_WINDOW[i] = (float) (0.5 * (1.0 - Math.cos(2.0 * Math.PI * i / FFT_SIZE)));
            sum += HANN_WINDOW[i];
        }
        // A periodic Hann window sums to FFT_SIZE / 2, so this is about 2.
        HANN_NORM = (float) (FFT_SIZE / sum);
    }

    private final float[] noisePsd = new float[BINS];
    private final float[] prevGain = new float[BINS];
    private final float[] smoothGain = new float[BINS];  // kernel scratch
    private final float[] re = new float[FFT_SIZE];
    private final float[] im = new float[FFT_SIZE];

    private boolean initialized = false;
    private float lastSilenceEnergy = 0f; // smoothed energy of recent silence frames

    /**
     * The next process call re-bootstraps the noise model just as on first use.
     */
    public void reset() {
        initialized = false;
        lastSilenceEnergy = 0f;
        Arrays.fill(noisePsd, 0f);
        Arrays.fill(prevGain, 1f);
    }

    /**
     * Denoises {@code pcm} in place. {@code level} 0=OFF (no-op), 1=LOW, 2=MEDIUM, 3=HIGH.
     */
    public void process(short[] pcm, int level) {
        // Levels outside 1–3 and empty frames leave pcm untouched.
        if (level <= 0 || level > 3 || pcm.length == 0) return;
        float beta = BETA[level];
        float floor = FLOOR[level];
        int n = pcm.length;

        // Analyze: complex FFT (frames shorter than FFT_SIZE are zero-padded).
        float frameEnergy = 0f;
        for (int i = 0; i < FFT_SIZE; i++) {
            // Samples scale to [-1, 1); only the first n samples count toward energy.
            float s = i < n ? pcm[i] / 32768f : 0f;
            if (i < n) frameEnergy += s * s;
            re[i] = s;
            im[i] = 0f;
        }
        // Dividing by n rather than FFT_SIZE keeps the energy independent of zero padding. A
        // 960-sample frame at constant 0.1 gives 0.01.
        frameEnergy /= n; // mean energy (0..1)
        fft(re, im, false);

        boolean isSilence = frameEnergy < SILENCE_THRESHOLD;
        // Energy jump right after silence — a tap, click, or speech onset.
        // It is not silence, so it must not enter the noise model.
        boolean isTransient = !isSilence && lastSilenceEnergy > 0f
                && frameEnergy > TRANSIENT_RATIO * lastSilenceEnergy;

        // The first frame seeds lastSilenceEnergy from itself, even when loud. isTransient was
        // computed while that energy was still 0, so the first frame is never a transient.
        if (!initialized) {
            // Bootstrap conservatively: assume little noise until learned.
            Arrays.fill(noisePsd, 0f);
            Arrays.fill(prevGain, 1f);
            initialized = true;
            lastSilenceEnergy = frameEnergy;
        }

        if (isSilence) {
            // Confirmed noise: learn it quickly.
            lastSilenceEnergy = NOISE_ALPHA_FAST * lastSilenceEnergy + (1f - NOISE_ALPHA_FAST) * frameEnergy;
            for (int k = 0; k < BINS; k++) {
                float p = re[k] * re[k] + im[k] * im[k];
                noisePsd[k] = NOISE_ALPHA_FAST * noisePsd[k] + (1f - NOISE_ALPHA_FAST) * p;
            }
        } else if (!isTransient) {
            // Non-silent frame: refine the noise model slowly, but only on bins
            // whose power stays below 4x the current noise estimate.
            for (int k = 0; k < BINS; k++) {
                float p = re[k] * re[k] + im[k] * im[k];
                // The 4x gate keeps speech-dominated bins out. A zero estimate can never pass it,
                // so only silent frames can seed a bin.
                if (p < 4f * noisePsd[k]) {
                    noisePsd[k] = NOISE_ALPHA_SLOW * noisePsd[k] + (1f - NOISE_ALPHA_SLOW) * p;
                }
            }
        }

        // Gain per bin: max(1 - beta*noisePsd/p, floor). Never exceeds 1,
        // i.e. the spectrum is only ever attenuated.
        float gainSmooth = GAIN_SMOOTH[level];
        for (int k = 0; k < BINS; k++) {
            float p = re[k] * re[k] + im[k] * im[k];
            // Near-zero power gets the floor instead of dividing by almost zero. With beta 2.5,
            // noise 0.1 and p 1, the gain is 0.75.
            float g = p <= 1e-12f ? floor : Math.max(1f - beta * noisePsd[k] / p, floor);
            // Temporal smoothing of the gain reduces musical noise.
            g = gainSmooth * prevGain[k] + (1f - gainSmooth) * g;
            prevGain[k] = g;
        }

        // The highest level additionally smooths the gain across bins with a
        // [¼, ½, ¼] kernel to tame residual over-subtraction.
        if (level >= 3) {
            // Edge bins use [¾, ¼] weights so the kernel still sums to one without reading past
            // the array.
            smoothGain[0] = 0.75f * prevGain[0] + 0.25f * prevGain[1];
            for (int k = 1; k < BINS - 1; k++) {
                smoothGain[k] = 0.25f * prevGain[k - 1] + 0.5f * prevGain[k] + 0.25f * prevGain[k + 1];
            }
            smoothGain[BINS - 1] = 0.25f * prevGain[BINS - 2] + 0.75f * prevGain[BINS - 1];
            // Apply with conjugate symmetry so IFFT input stays real/Hermitian.
            for (int k = 0; k < BINS; k++) {
                re[k] *= smoothGain[k];
                im[k] *= smoothGain[k];
                // DC (k=0) and Nyquist (k=512) have no mirror partner; bins 1–511 are written to
                // 1023–513 as conjugates.
                if (k > 0 && k < FFT_SIZE - k) {
                    re[FFT_SIZE - k] = re[k];
                    im[FFT_SIZE - k] = -im[k];
                }
            }
        } else {
            // Same symmetrized application as above.
            for (int k = 0; k < BINS; k++) {
                re[k] *= prevGain[k];
                im[k] *= prevGain[k];
                if (k > 0 && k < FFT_SIZE - k) {
                    re[FFT_SIZE - k] = re[k];
                    im[FFT_SIZE - k] = -im[k];
                }
            }
        }

        // Synthesize and write back into pcm.
        fft(re, im, true);
        for (int i = 0; i < n; i++) {
            float s = re[i];
            // Rounded and clamped to the 16-bit range so peaks saturate instead of wrapping.
            pcm[i] = (short) Math.max(-32768, Math.min(32767, Math.round(s * 32768f)));
        }
    }

    /** In-place iterative radix-2 Cooley–Tukey FFT. {@code inverse} runs the conjugate IFFT. */
    private static void fft(float[] re, float[] im, boolean inverse) {
        int n = re.length;
        for (int i = 0; i < n; i++) {
            int j = BIT_REVERSAL[i];
            if (j > i) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The angle sign flips for the inverse. The twiddle advances by repeated complex
            // multiplication rather than being recomputed for each j.
            double ang = 2.0 * Math.PI / len * (inverse ? -1 : 1);
            float wRe = (float) Math.cos(ang);
            float wIm = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float curRe = 1f, curIm = 0f;
                for (int j = 0; j < len / 2; j++) {
                    float uRe = re[i + j];
                    float uIm = im[i + j];
                    float vRe = re[i + j + len / 2] * curRe - im[i + j + len / 2] * curIm;
                    float vIm = re[i + j + len / 2] * curIm + im[i + j + len / 2] * curRe;
                    re[i + j] = uRe + vRe;
                    im[i + j] = uIm + vIm;
                    re[i + j + len / 2] = uRe - vRe;
                    im[i + j + len / 2] = uIm - vIm;
                    float nextRe = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = nextRe;
                }
            }
        }
        if (inverse) {
            // Only the inverse scales by 1/N, so a forward then inverse pass returns the original
            // values.
            float invN = 1f / n;
            for (int i = 0; i < n; i++) { re[i] *= invN; im[i] *= invN; }
        }
    }
}
