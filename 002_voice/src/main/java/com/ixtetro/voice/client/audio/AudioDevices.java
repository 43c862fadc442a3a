package com.ixtetro.voice.client.audio;

import com.ixtetro.voice.IxtetroVoice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;

/**
 * Enumerates audio input / output devices using both OpenAL and
 * Java Sound, merging the results into one de-duplicated list.
 *
 * <p>{@link AudioSystem#getMixerInfo()} may return a cached list, so
 * {@link #refreshInputDevices} and {@link #refreshOutputDevices}
 * invalidate that cache reflectively before enumerating.
 */
public final class AudioDevices {

    /**
     * Guards logOpenAlUnavailable so the message is logged at most once per class load, however
     * often enumeration fails.
     */
    private static final AtomicBoolean OPENAL_LOGGED = new AtomicBoolean(false);

    /**
     * Cached device-name lists. Populated lazily on first call and
     * replaced whenever {@link #refreshInputDevices()} /
     * {@link #refreshOutputDevices()} is called. Volatile because the
     * lists may be read and refreshed from different threads.
     */
    private static volatile List<String> cachedInputs;
    private static volatile List<String> cachedOutputs;

    private AudioDevices() {}

    /**
     * Returns the list of available capture devices, with
     * {@code "Default"} always at index 0. Never returns an empty list.
     *
     * <p>Uses a cached result populated on first call. Call
     * {@link #refreshInputDevices()} to force a fresh enumeration.
     */
    public static List<String> listInputDevices() {
        // The volatile field is read once into a local so the null check and the return see the
        // same list. Two threads that both miss the cache each enumerate, and the last write wins.
        List<String> cached = cachedInputs;
        if (cached != null) return cached;
        return refreshInputDevices();
    }

    /**
     * Returns the list of available playback devices, with
     * {@code "Default"} always at index 0. Never returns an empty list.
     *
     * <p>Uses a cached result populated on first call. Call
     * {@link #refreshOutputDevices()} to force a fresh enumeration.
     */
    public static List<String> listOutputDevices() {
        List<String> cached = cachedOutputs;
        if (cached != null) return cached;
        return refreshOutputDevices();
    }

    /**
     * Force a fresh enumeration of capture devices and update the
     * cache, so devices plugged in (or removed) mid-session show up.
     *
     * <p>Invalidates Java Sound's {@link AudioSystem} cache before
     * enumerating.
     *
     * @return the refreshed device list
     */
    public static List<String> refreshInputDevices() {
        invalidateJavaSoundCache();

        List<String> devices = new ArrayList<>();
        // Added first so it stays at index 0: dedupe keeps the first of any case-insensitive
        // duplicates, and addOpenAlNames drops OpenAL's own "Default" entries.
        devices.add("Default");

        boolean gotOpenAl = tryEnumerateCaptureDevices(devices);
        tryEnumerateJavaSoundInputs(devices);

        // Size is counted before dedupe; 1 means only the "Default" placeholder was added.
        if (!gotOpenAl && devices.size() <= 1) {
            IxtetroVoice.LOGGER.debug("No input devices found from any backend");
        }

        cachedInputs = dedupe(devices);
        return cachedInputs;
    }

    /**
     * Force a fresh enumeration of playback devices and update the
     * cache.
     *
     * @return the refreshed device list
     */
    public static List<String> refreshOutputDevices() {
        invalidateJavaSoundCache();

        List<String> devices = new ArrayList<>();
        devices.add("Default");

        boolean gotOpenAl = tryEnumerateOutputDevices(devices);
        tryEnumerateJavaSoundOutputs(devices);

        if (!gotOpenAl && devices.size() <= 1) {
            logOpenAlUnavailable();
        }

        cachedOutputs = dedupe(devices);
        return cachedOutputs;
    }

    /** Forces both the input and output caches to refresh. */
    public static void refreshAll() {
        // Nulling first means a concurrent list call between these steps starts its own
        // enumeration instead of returning the old list.
        cachedInputs = null;
        cachedOutputs = null;
        refreshInputDevices();
        refreshOutputDevices();
    }

    /** Returns true if the OpenAL enumerate-all extension is available. */
    public static boolean isOpenALEnumerationAvailable() {
        try {
            // Device handle 0 queries the extension without opening a device. Catching Throwable
            // also covers native linkage errors, which are not Exceptions.
            return ALC10.alcIsExtensionPresent(0L, "ALC_ENUMERATE_ALL_EXT");
        } catch (Throwable t) {
            logOpenAlUnavailable();
            return false;
        }
    }

    // ========================================================================
    // Cache invalidation
    // ========================================================================

    /**
     * Clears Java Sound's internal mixer caches so the next
     * {@link AudioSystem#getMixerInfo()} call re-queries the platform.
     *
     * <p>Three approaches are tried:
     * <ol>
     *   <li>Reflect into {@link AudioSystem}'s provider list fields
     *       and null the first one found.</li>
     *   <li>Reflect into {@code com.sun.media.sound.JDK13Services}'s
     *       caching fields.</li>
     *   <li>Reflect into the internal mixer provider classes' device
     *       fields.</li>
     * </ol>
     * Failures are logged at debug level but never propagate.
     */
    private static void invalidateJavaSoundCache() {
        // Strategy 1: AudioSystem provider fields.
        try {
            Class<?> audioSystemClass = AudioSystem.class;
            // Try known field names across JDK versions.
            for (String fieldName : new String[] {"mixerProviders", "providers", "installedMixerProviders"}) {
                // Only NoSuchFieldException is handled per field. Any other failure, such as
                // setAccessible being refused, ends this loop through the outer catch.
                try {
                    Field f = audioSystemClass.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Object value = f.get(null);
                    // Non-List values are left alone and the next name is tried. The loop stops
                    // after clearing the first List field.
                    if (value instanceof List) {
                        f.set(null, null);
                        IxtetroVoice.LOGGER.debug("Cleared AudioSystem.{}", fieldName);
                        break;
                    }
                } catch (NoSuchFieldException ignored) {
                    // try next
                }
            }
        } catch (Throwable t) {
            IxtetroVoice.LOGGER.debug("AudioSystem cache clear (strategy 1) failed: {}", t.getMessage());
        }

        // Strategy 2: JDK13Services cache fields.
        try {
            Class<?> jdk13 = Class.forName("com.sun.media.sound.JDK13Services");
            // Unlike strategy 1, every matching field is cleared, not just the first.
            for (String fieldName : new String[] {"cacheMixerProviders", "mixerProvidersCacheTime",
                    "providersCacheTime", "providers"}) {
                try {
                    Field f = jdk13.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Class<?> type = f.getType();
                    // Primitive fields cannot be set to null, so long and boolean get their zero
                    // values. Any other primitive type throws and ends the loop via the outer
                    // catch.
                    if (type == long.class) {
                        f.setLong(null, 0);
                    } else if (type == boolean.class) {
                        f.setBoolean(null, false);
                    } else {
                        f.set(null, null);
                    }
                    IxtetroVoice.LOGGER.debug("Cleared JDK13Services.{}", fieldName);
                } catch (NoSuchFieldException ignored) {
                    // try next
                }
            }
        } catch (ClassNotFoundException ignored) {
            // Not every JDK has JDK13Services — non-fatal.
        } catch (Throwable t) {
            IxtetroVoice.LOGGER.debug("JDK13Services cache clear failed: {}", t.getMessage());
        }

        // Strategy 3: internal mixer provider classes; clearing their
        // device fields can force a fresh query.
        for (String providerClassName : new String[] {
                "com.sun.media.sound.DirectAudioDeviceProvider",
                "com.sun.media.sound.PortMixerProvider",
                "com.sun.media.sound.MixerProvider"}) {
            try {
                Class<?> providerClass = Class.forName(providerClassName);
                for (String fieldName : new String[] {"devices", "infos", "mixerInfos", "cachedInfos", "installed"}) {
                    try {
                        // IllegalArgumentException is skipped per field, so a field of the wrong
                        // type moves on to the next name rather than abandoning this class.
                        Field f = providerClass.getDeclaredField(fieldName);
                        f.setAccessible(true);
                        f.set(null, null);
                        IxtetroVoice.LOGGER.debug("Cleared {}.{}", providerClassName, fieldName);
                    } catch (NoSuchFieldException | IllegalArgumentException ignored) {
                        // try next
                    }
                }
            } catch (ClassNotFoundException ignored) {
                // Not every JDK has these internal classes.
            } catch (Throwable t) {
                IxtetroVoice.LOGGER.debug("Provider cache clear for {} failed: {}", providerClassName, t.getMessage());
            }
        }
    }

    // ========================================================================
    // Backends
    // ========================================================================

    private static boolean tryEnumerateOutputDevices(List<String> out) {
        try {
            boolean enumerateAll = ALC10.alcIsExtensionPresent(0L, "ALC_ENUMERATE_ALL_EXT");
            int specifier = enumerateAll ? ALC11.ALC_ALL_DEVICES_SPECIFIER : ALC10.ALC_DEVICE_SPECIFIER;
            // getStringList reads the whole NUL-separated list; alcGetString stops at its first NUL.
            List<String> names = ALUtil.getStringList(0L, specifier);
            // A null or blank list counts as no OpenAL result so the caller can log the fallback;
            // Java Sound is still tried.
            if (names == null || names.isEmpty()) return false;
            addOpenAlNames(out, names);
            return true;
        } catch (Throwable t) {
            logOpenAlUnavailable();
            return false;
        }
    }

    private static boolean tryEnumerateCaptureDevices(List<String> out) {
        try {
            boolean captureExtensionPresent = ALC10.alcIsExtensionPresent(0L, "ALC_EXT_CAPTURE");
            // Without the capture extension no OpenAL inputs are added, and only Java Sound inputs
            // are listed.
            if (!captureExtensionPresent) return false;
            List<String> names = ALUtil.getStringList(0L, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
            if (names == null || names.isEmpty()) return false;
            addOpenAlNames(out, names);
            return true;
        } catch (Throwable t) {
            logOpenAlUnavailable();
            return false;
        }
    }

    private static void tryEnumerateJavaSoundInputs(List<String> out) {
        try {
            // Only mixers that accept a 48 kHz, 16-bit, mono, signed little-endian line are
            // listed.
            AudioFormat format = new AudioFormat(48_000f, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);

            for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
                // Per-mixer catch, so one device that fails to report doesn't drop the rest of the
                // list.
                try {
                    Mixer mixer = AudioSystem.getMixer(mixerInfo);
                    if (!mixer.isLineSupported(info)) continue;
                    String name = mixerInfo.getName();
                    if (name != null && !name.isBlank()) {
                        out.add(name);
                    }
                } catch (Throwable ignored) {
                    // Skip devices that can't report.
                }
            }
        } catch (Throwable t) {
            IxtetroVoice.LOGGER.debug("Java Sound input device enumeration failed", t);
        }
    }

    private static void tryEnumerateJavaSoundOutputs(List<String> out) {
        try {
            AudioFormat format = new AudioFormat(48_000f, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

            for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
                try {
                    Mixer mixer = AudioSystem.getMixer(mixerInfo);
                    if (!mixer.isLineSupported(info)) continue;
                    String name = mixerInfo.getName();
                    if (name != null && !name.isBlank()) {
                        out.add(name);
                    }
                } catch (Throwable ignored) {
                    // Skip devices that can't report.
                }
            }
        } catch (Throwable t) {
            IxtetroVoice.LOGGER.debug("Java Sound output device enumeration failed", t);
        }
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    private static void addOpenAlNames(List<String> out, List<String> names) {
        // The blank check skips empty names.
        for (String part : names) {
            // An OpenAL "Default" entry is dropped because the placeholder at index 0 already
            // stands for it.
            if (part != null && !part.isBlank() && !"Default".equalsIgnoreCase(part)) {
                // Only OpenAL names are trimmed; Java Sound names are added as-is, and dedupe
                // compares ignoring case but not whitespace.
                out.add(part.trim());
            }
        }
    }

    private static List<String> dedupe(List<String> devices) {
        if (devices.isEmpty()) {
            // Callers rely on a non-empty list, so empty input falls back to the placeholder
            // alone.
            return List.of("Default");
        }
        List<String> result = new ArrayList<>();
        for (String device : devices) {
            if (device == null || device.isBlank()) continue;
            boolean exists = false;
            // The linear scan keeps the first spelling seen and preserves insertion order.
            for (String existing : result) {
                if (existing.equalsIgnoreCase(device)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) result.add(device);
        }
        if (result.isEmpty()) {
            result.add("Default");
        }
        // The returned list is unmodifiable; callers must copy it before editing.
        return Collections.unmodifiableList(result);
    }

    private static void logOpenAlUnavailable() {
        // compareAndSet lets exactly one caller flip the flag, even when several threads fail at
        // once.
        if (OPENAL_LOGGED.compareAndSet(false, true)) {
            IxtetroVoice.LOGGER.debug("OpenAL device enumeration unavailable, falling back to Default");
        }
    }
}
