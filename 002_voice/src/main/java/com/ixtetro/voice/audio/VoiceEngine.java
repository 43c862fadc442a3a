/*
 * Plays decoded voice PCM through OpenAL as one positioned source per speaker, in a context the
 * class creates itself. Public entry points only set flags or schedule work through
 * VoiceExecutors.runOnOpenAl; the scheduled tasks switch to this class's context, do the AL calls,
 * then switch back to whatever context was current. Each packet refreshes its speaker's pooled
 * buffers, listener and source placement, gain and low-pass filtering, then queues the samples and
 * keeps the source playing. Sources are capped, evicted or pruned when idle, and freed along with
 * the device on shutdown, which also logs cumulative counters.
 */
package com.ixtetro.voice.audio;

import com.ixtetro.voice.IxtetroVoice;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.concurrency.VoiceExecutors;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.ALCapabilities;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.openal.ALC10.ALC_TRUE;
import static org.lwjgl.openal.ALC10.alcCloseDevice;
import static org.lwjgl.openal.ALC10.alcCreateContext;
import static org.lwjgl.openal.ALC10.alcDestroyContext;
import static org.lwjgl.openal.ALC10.alcGetCurrentContext;
import static org.lwjgl.openal.ALC10.alcGetInteger;
import static org.lwjgl.openal.ALC10.alcMakeContextCurrent;
import static org.lwjgl.openal.ALC10.alcOpenDevice;
import static org.lwjgl.system.MemoryUtil.NULL;

// Owns the OpenAL context/device/source lifecycle; all AL work is scheduled on the OpenAL executor.
// Manages per-speaker sources, buffer pooling, spatial updates, reverb/occlusion effects, and AL telemetry.
public final class VoiceEngine {
    /**
     * Raw ALC attribute key for requesting HRTF, used both when building the context attribute
     * list and when querying the device afterwards.
     */
    private static final int ALC_HRTF_SOFT = 0x1992;
    /**
     * One-shot latches: init and shutdown each schedule their work at most once, and neither is
     * ever reset, so a shutdown blocks any later init.
     */
    private static final AtomicBoolean INIT_REQUESTED = new AtomicBoolean(false);
    private static final AtomicBoolean SHUTDOWN_REQUESTED = new AtomicBoolean(false);
    private static final AtomicBoolean DEVICE_LOGGED = new AtomicBoolean(false);
    /**
     * Volatile because it is read by callers before scheduling and written inside tasks on the
     * OpenAL executor.
     */
    private static volatile boolean openAlReady = false;

    /**
     * Handles are NULL whenever no device or context is held; logAlcErrorIfAny and takeContext
     * test these before touching ALC.
     */
    private static long deviceHandle = NULL;
    private static long contextHandle = NULL;
    private static volatile String pendingInputDevice = "Default";
    private static volatile String pendingOutputDevice = "Default";

    /**
     * Not synchronized; every method that reads or changes it runs from a task passed to
     * runOnOpenAl.
     */
    private static final Map<UUID, SpeakerSource> SOURCES = new HashMap<>();

    /**
     * Reused forward-then-up vector for alListenerfv, avoiding an allocation per packet.
     */
    private static final float[] ORIENTATION = new float[6];
    /**
     * Native buffer from MemoryUtil that only grows; scratchCapacity holds its size in shorts
     * because the buffer's limit is changed by each flip.
     */
    private static ShortBuffer scratchPcmBuffer;
    private static int scratchCapacity;

    private static volatile boolean hrtfActive = false;
    private static volatile boolean efxAvailable = false;

    /**
     * Throttles the retry in submitDecodedPcm to one scheduled init per INIT_RETRY_INTERVAL_NANOS
     * (5 s).
     */
    private static volatile long lastInitAttemptNanos = 0L;
    private static final long INIT_RETRY_INTERVAL_NANOS = 5_000_000_000L;

    /**
     * Context that was current before initOpenAl switched contexts, restored at the end of init
     * and again by shutdownOpenAl.
     */
    private static long savedMcContext = NULL;

    /**
     * Counts enqueuePcm calls so pruning and telemetry run only on every 256th packet.
     */
    private static int enqueueCalls = 0;
    // Sources that have not received audio for longer than this are disposed.
    private static final long STALE_TIMEOUT_NANOS = 10_000_000_000L;

    // Upper bound on simultaneously allocated AL sources; overridable via system property.
    private static final int MAX_ACTIVE_SOURCES = Integer.getInteger("voxasvoice.maxActiveSources", 48);

    /**
     * The telemetry interval and the error-sampling interval; with 50, errors 1 to 5 are logged,
     * then only the 50th, 100th and so on.
     */
    private static final long TELEMETRY_INTERVAL_NANOS = 10_000_000_000L;
    private static final long AL_ERROR_LOG_INTERVAL = 50L;

    /**
     * Counters reset by each initOpenAl and printed by shutdownOpenAl and maybeEmitTelemetry.
     */
    private static long alErrorCount = 0L;
    private static long sourcesCreated = 0L;
    private static long sourcesDisposed = 0L;
    private static long sourceEvictions = 0L;
    private static long buffersGenerated = 0L;
    private static long buffersRecycled = 0L;
    private static long buffersDeleted = 0L;
    private static long framesQueued = 0L;
    private static long lastTelemetryNanos = 0L;

    /**
     * EFX object names; 0 means not created, and applyReverbPreset and SpeakerSource skip reverb
     * work while either is 0.
     */
    private static int effectSlotId = 0;
    private static int reverbEffectId = 0;
    private static ReverbEnvironment.ReverbType currentReverbType = ReverbEnvironment.ReverbType.NONE;

    /**
     * Sentinel for takeContext failure; NULL cannot serve because 0 is a valid "no context was
     * current" value that must be restored.
     */
    private static final long CTX_UNAVAILABLE = Long.MIN_VALUE;

    /**
     * Fraction of voiceRange where the edge fade starts, and the per-packet step of the low-pass
     * smoothing toward its target.
     */
    private static final float EDGE_FADE_START = 0.8f;
    private static final float OCCLUSION_SMOOTH = 0.18f;

    private VoiceEngine() {
    }

    /**
     * Only the first call schedules initOpenAl; it does nothing if shutdown was already requested.
     */
    public static void init() {
        if (!INIT_REQUESTED.compareAndSet(false, true)) {
            return;
        }
        if (SHUTDOWN_REQUESTED.get()) {
            return;
        }

        VoiceExecutors.runOnOpenAl(VoiceEngine::initOpenAl);
    }

    /**
     * Only the first call schedules shutdownOpenAl; later calls are ignored.
     */
    public static void shutdown() {
        if (!SHUTDOWN_REQUESTED.compareAndSet(false, true)) {
            return;
        }

        VoiceExecutors.runOnOpenAl(VoiceEngine::shutdownOpenAl);
    }

    /**
     * Stores non-blank names and reopens OpenAL only when needed. Null or blank arguments keep the
     * previous value.
     */
    public static void applyDeviceSelection(String inputDevice, String outputDevice) {
        // Remember the previous output device so a change can trigger a reinitialization.
        String previousOutput = pendingOutputDevice;
        if (inputDevice != null && !inputDevice.isBlank()) {
            pendingInputDevice = inputDevice;
        }
        if (outputDevice != null && !outputDevice.isBlank()) {
            pendingOutputDevice = outputDevice;
        }

        if (SHUTDOWN_REQUESTED.get()) {
            return;
        }

        // Before init(), only record the selection. init() applies it on the audio thread.
        if (!INIT_REQUESTED.get()) {
            if (DEVICE_LOGGED.compareAndSet(false, true)) {
                IxtetroVoice.LOGGER.debug("Audio device selection stored (input={}, output={})", pendingInputDevice, pendingOutputDevice);
            }
            return;
        }

        // If OpenAL is already active with the same output device, keep current context intact.
        boolean outputChanged = !previousOutput.equals(pendingOutputDevice);
        // Reinitialization happens when the output name changed, or when init was requested but
        // OpenAL is not ready, so a failed open is retried with the new selection.
        if (openAlReady && !outputChanged) {
            return;
        }

        // Runs shutdown and init directly in one task, bypassing the one-shot flags, so the new
        // context replaces the old with no packet handled in between.
        VoiceExecutors.runOnOpenAl(() -> {
            if (openAlReady) {
                shutdownOpenAl();
            }
            initOpenAl();
        });
    }

    public static boolean isAvailable() {
        return openAlReady && !SHUTDOWN_REQUESTED.get();
    }

    public static boolean isHrtfActive() {
        return hrtfActive;
    }

    /**
     * Drops empty input. Otherwise it schedules enqueuePcm with the caller's arrays and vectors,
     * which that task reads later.
     */
    public static void submitDecodedPcm(UUID speaker, short[] pcm, int sampleRate, int channels,
                                        Vec3 speakerPos, Vec3 listenerPos, Vec3 listenerForward, Vec3 listenerUp,
                                        float voiceRange) {
        if (pcm == null || pcm.length == 0 || SHUTDOWN_REQUESTED.get()) {
            return;
        }
        // Retry OpenAL initialization, throttled, if playback arrives while OpenAL is not ready.
        if (!openAlReady && INIT_REQUESTED.get()
                && System.nanoTime() - lastInitAttemptNanos > INIT_RETRY_INTERVAL_NANOS) {
            lastInitAttemptNanos = System.nanoTime();
            VoiceExecutors.runOnOpenAl(VoiceEngine::initOpenAl);
        }

        // This packet is still scheduled even when OpenAL is not ready; enqueuePcm then drops it,
        // unless an init task queued earlier has already succeeded.
        VoiceExecutors.runOnOpenAl(() ->
                enqueuePcm(speaker, pcm, sampleRate, channels, speakerPos, listenerPos, listenerForward, listenerUp, voiceRange));
    }

    /**
     * Opens the device, creates a context with optional HRTF, sets the distance model and EFX
     * reverb objects, then restores the previous context. Any failure before openAlReady is set
     * leaves the handles NULL and the engine unavailable.
     */
    private static void initOpenAl() {
        if (openAlReady) {
            return;
        }

        lastInitAttemptNanos = System.nanoTime();
        resetTelemetry();

        // A blank or "Default" name becomes null, which opens the system default device; if a
        // named device fails to open, the default is tried once before giving up.
        String deviceName = normalizeDeviceName(pendingOutputDevice);
        deviceHandle = deviceName == null ? alcOpenDevice((ByteBuffer) null) : alcOpenDevice(deviceName);
        if (deviceHandle == NULL) {
            IxtetroVoice.LOGGER.error("OpenAL device open failed (device={})", pendingOutputDevice);
            deviceHandle = alcOpenDevice((ByteBuffer) null);
            if (deviceHandle == NULL) {
                IxtetroVoice.LOGGER.error("OpenAL default device open failed");
                return;
            }
        }
        logAlcErrorIfAny("alcOpenDevice");

        ALCCapabilities alcCapabilities = ALC.createCapabilities(deviceHandle);
        boolean hrtfRequested = IxtetroVoiceConfigManager.get().client().hrtfEnabled();
        boolean hrtfSupported = alcCapabilities.ALC_SOFT_HRTF;

        // The ALC attribute list is key/value pairs ended by 0: ALC_HRTF_SOFT, ALC_TRUE, 0. It is
        // allocated only when HRTF is both requested and supported, and freed right after context
        // creation.
        IntBuffer contextAttribs = null;
        if (hrtfRequested && hrtfSupported) {
            contextAttribs = MemoryUtil.memAllocInt(3);
            contextAttribs.put(ALC_HRTF_SOFT).put(ALC_TRUE).put(0);
            contextAttribs.flip();
        }

        contextHandle = alcCreateContext(deviceHandle, contextAttribs);
        logAlcErrorIfAny("alcCreateContext");
        if (contextAttribs != null) {
            MemoryUtil.memFree(contextAttribs);
        }
        if (contextHandle == NULL) {
            IxtetroVoice.LOGGER.error("OpenAL context creation failed");
            alcCloseDevice(deviceHandle);
            deviceHandle = NULL;
            return;
        }

        // Save Minecraft's existing OpenAL context (if any) so we can restore it after init.
        savedMcContext = alcGetCurrentContext();
        // Our context must be current for AL.createCapabilities, the distance model and EFX object
        // creation, since all of these act on the current context.
        if (!alcMakeContextCurrent(contextHandle)) {
            IxtetroVoice.LOGGER.error("OpenAL context make-current failed");
            alcDestroyContext(contextHandle);
            alcCloseDevice(deviceHandle);
            contextHandle = NULL;
            deviceHandle = NULL;
            savedMcContext = NULL;
            return;
        }
        logAlcErrorIfAny("alcMakeContextCurrent");

        ALCapabilities alCapabilities = AL.createCapabilities(alcCapabilities);
        // Inverse distance attenuation, clamped between the reference and max distance.
        AL10.alDistanceModel(AL11.AL_INVERSE_DISTANCE_CLAMPED);
        logAlErrorIfAny("alDistanceModel");

        if (hrtfSupported) {
            // HRTF is read back from the device, because requesting it does not guarantee the
            // device turned it on.
            hrtfActive = alcGetInteger(deviceHandle, ALC_HRTF_SOFT) == ALC_TRUE;
            IxtetroVoice.LOGGER.debug("IxtetroVoice HRTF enabled={}", hrtfActive);
        } else {
            hrtfActive = false;
            IxtetroVoice.LOGGER.debug("IxtetroVoice HRTF not supported by device");
        }

        efxAvailable = alCapabilities.ALC_EXT_EFX;
        IxtetroVoice.LOGGER.debug("IxtetroVoice EFX available={}", efxAvailable);

        // One auxiliary slot and one reverb effect are shared by all sources. If either object
        // cannot be created, or a call throws, whatever was made is deleted and the id reset to 0,
        // which disables reverb while playback continues.
        if (efxAvailable) {
            try {
                effectSlotId = EXTEfx.alGenAuxiliaryEffectSlots();
                if (effectSlotId != 0) {
                    reverbEffectId = EXTEfx.alGenEffects();
                    if (reverbEffectId != 0) {
                        EXTEfx.alEffecti(reverbEffectId, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                        currentReverbType = ReverbEnvironment.ReverbType.NONE;
                        // Starts with the slot holding the null effect, so no reverb is heard
                        // until updateReverbEnvironment selects a type.
                        applyReverbPreset(ReverbEnvironment.ReverbType.NONE);
                        IxtetroVoice.LOGGER.debug("IxtetroVoice reverb effect initialized");
                    } else {
                        IxtetroVoice.LOGGER.warn("Failed to create EFX reverb effect");
                        EXTEfx.alDeleteAuxiliaryEffectSlots(effectSlotId);
                        effectSlotId = 0;
                    }
                } else {
                    IxtetroVoice.LOGGER.warn("Failed to create EFX auxiliary effect slot");
                }
            } catch (Exception e) {
                IxtetroVoice.LOGGER.warn("EFX reverb setup failed, disabling reverb", e);
                if (reverbEffectId != 0) {
                    EXTEfx.alDeleteEffects(reverbEffectId);
                    reverbEffectId = 0;
                }
                if (effectSlotId != 0) {
                    EXTEfx.alDeleteAuxiliaryEffectSlots(effectSlotId);
                    effectSlotId = 0;
                }
            }
        }

        // Set before the context switch back, so the engine counts as ready even if restoring the
        // saved context reports an error.
        openAlReady = true;

        // Restore the previously active context (Minecraft's) after initialization.
        alcMakeContextCurrent(savedMcContext);
        logAlcErrorIfAny("alcMakeContextCurrent(restoreAfterInit)");
    }

    /**
     * Makes our context current so deletes hit our objects, then frees the sources and EFX
     * objects, restores the saved context and closes the device. The finally block clears the
     * ready flags even when a step throws.
     */
    private static void shutdownOpenAl() {
        try {
            if (contextHandle != NULL) {
                alcMakeContextCurrent(contextHandle);
            }

            for (SpeakerSource source : SOURCES.values()) {
                source.dispose();
            }
            SOURCES.clear();

            if (reverbEffectId != 0) {
                EXTEfx.alDeleteEffects(reverbEffectId);
                logAlErrorIfAny("alDeleteEffects");
                reverbEffectId = 0;
            }

            if (effectSlotId != 0) {
                EXTEfx.alDeleteAuxiliaryEffectSlots(effectSlotId);
                logAlErrorIfAny("alDeleteAuxiliaryEffectSlots");
                effectSlotId = 0;
            }

            currentReverbType = ReverbEnvironment.ReverbType.NONE;

            // Restore the OpenAL context that was active when we initialized (usually Minecraft's).
            long restoreTo = savedMcContext;
            // Restoring our own context here would leave it current after it is destroyed just
            // below, so that case, like no saved context, clears the current context instead.
            if (restoreTo == NULL || restoreTo == contextHandle) {
                restoreTo = NULL;
            }
            savedMcContext = NULL;
            alcMakeContextCurrent(restoreTo);
            logAlcErrorIfAny("alcMakeContextCurrent(restore)");

            if (contextHandle != NULL) {
                alcDestroyContext(contextHandle);
                logAlcErrorIfAny("alcDestroyContext");
                contextHandle = NULL;
            }

            if (deviceHandle != NULL) {
                alcCloseDevice(deviceHandle);
                deviceHandle = NULL;
            }

            // The scratch buffer is native memory from MemoryUtil, so it is freed explicitly
            // rather than left to the garbage collector.
            if (scratchPcmBuffer != null) {
                MemoryUtil.memFree(scratchPcmBuffer);
                scratchPcmBuffer = null;
                scratchCapacity = 0;
            }

            IxtetroVoice.LOGGER.info(
                    "IxtetroVoice OpenAL telemetry: sourcesCreated={} sourcesDisposed={} sourceEvictions={} buffersGenerated={} buffersRecycled={} buffersDeleted={} framesQueued={} alErrors={}",
                    sourcesCreated,
                    sourcesDisposed,
                    sourceEvictions,
                    buffersGenerated,
                    buffersRecycled,
                    buffersDeleted,
                    framesQueued,
                    alErrorCount
            );
        } catch (Throwable t) {
            IxtetroVoice.LOGGER.warn("OpenAL shutdown failed", t);
        } finally {
            openAlReady = false;
            hrtfActive = false;
            efxAvailable = false;
        }
    }

    /**
     * Returns null for null, blank or "Default" (any letter case), which initOpenAl treats as
     * "open the default device".
     */
    private static String normalizeDeviceName(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        if ("Default".equalsIgnoreCase(value)) {
            return null;
        }
        return value;
    }

    private static void resetTelemetry() {
        alErrorCount = 0L;
        sourcesCreated = 0L;
        sourcesDisposed = 0L;
        sourceEvictions = 0L;
        buffersGenerated = 0L;
        buffersRecycled = 0L;
        buffersDeleted = 0L;
        framesQueued = 0L;
        lastTelemetryNanos = System.nanoTime();
    }

    /**
     * Makes our context current and returns a token for restoreContext: the previously current
     * context (possibly NULL), or contextHandle when ours was already current. On failure it
     * returns CTX_UNAVAILABLE, and callers must then skip their AL work.
     */
    private static long takeContext(String operation) {
        if (contextHandle == NULL) {
            return CTX_UNAVAILABLE;
        }
        long previous = alcGetCurrentContext();
        if (previous == contextHandle) {
            return contextHandle;
        }
        boolean ok = alcMakeContextCurrent(contextHandle);
        if (!ok) {
            IxtetroVoice.LOGGER.error("OpenAL context switch failed for operation={}", operation);
            logAlcErrorIfAny("alcMakeContextCurrent(" + operation + ")");
            return CTX_UNAVAILABLE;
        }
        return previous;
    }

    /**
     * Undoes takeContext: CTX_UNAVAILABLE and our own handle mean nothing was switched, so no call
     * is made. Any other token, including NULL, is made current again.
     */
    private static void restoreContext(long saved) {
        if (saved == CTX_UNAVAILABLE) {
            return;
        }
        if (saved == contextHandle) {
            return;
        }
        alcMakeContextCurrent(saved);
    }

    /**
     * alGetError reports and clears the pending error of the current context, so each call covers
     * every AL call made since the previous check.
     */
    private static void logAlErrorIfAny(String operation) {
        int error = AL10.alGetError();
        if (error == AL10.AL_NO_ERROR) {
            return;
        }
        alErrorCount++;
        // Emit the first few failures, then sample to avoid spamming logs.
        if (alErrorCount <= 5L || (alErrorCount % AL_ERROR_LOG_INTERVAL) == 0L) {
            IxtetroVoice.LOGGER.warn("OpenAL error op={} code={} count={}", operation, error, alErrorCount);
        }
    }

    /**
     * Shares the counter and sampling rule with AL errors. It is skipped when no device is open,
     * since alcGetError needs a device handle here.
     */
    private static void logAlcErrorIfAny(String operation) {
        if (deviceHandle == NULL) {
            return;
        }
        int error = ALC10.alcGetError(deviceHandle);
        if (error == ALC10.ALC_NO_ERROR) {
            return;
        }
        alErrorCount++;
        if (alErrorCount <= 5L || (alErrorCount % AL_ERROR_LOG_INTERVAL) == 0L) {
            IxtetroVoice.LOGGER.warn("OpenALC error op={} code={} count={}", operation, error, alErrorCount);
        }
    }

    /**
     * Logs at debug level no more often than every 10 s. It runs only from enqueuePcm's
     * every-256th-call branch, so during silence nothing is logged.
     */
    private static void maybeEmitTelemetry(long nowNanos) {
        if (nowNanos - lastTelemetryNanos < TELEMETRY_INTERVAL_NANOS) {
            return;
        }
        lastTelemetryNanos = nowNanos;
        IxtetroVoice.LOGGER.debug(
                "OpenAL telemetry tick: activeSources={} maxSources={} framesQueued={} buffersGenerated={} buffersRecycled={} buffersDeleted={} alErrors={}",
                SOURCES.size(),
                MAX_ACTIVE_SOURCES,
                framesQueued,
                buffersGenerated,
                buffersRecycled,
                buffersDeleted,
                alErrorCount
        );
    }

    /**
     * Reuses a valid source for this speaker and drops an invalid entry. Before adding a new one
     * it evicts the least recently heard source once the map holds MAX_ACTIVE_SOURCES. It returns
     * null when alGenSources fails, and that speaker's packet is then dropped.
     */
    private static SpeakerSource getOrCreateSource(UUID speaker) {
        SpeakerSource existing = SOURCES.get(speaker);
        if (existing != null) {
            if (existing.isValid()) {
                return existing;
            }
            SOURCES.remove(speaker);
        }

        if (SOURCES.size() >= MAX_ACTIVE_SOURCES) {
            evictOldestSource();
        }

        SpeakerSource created = new SpeakerSource();
        if (!created.isValid()) {
            return null;
        }
        SOURCES.put(speaker, created);
        sourcesCreated++;
        return created;
    }

    /**
     * Linear scan for the smallest lastHeardNanos; the chosen source is disposed and removed from
     * the map. Ties keep the first entry met in HashMap order.
     */
    private static void evictOldestSource() {
        UUID oldestId = null;
        long oldestSeen = Long.MAX_VALUE;

        for (Map.Entry<UUID, SpeakerSource> entry : SOURCES.entrySet()) {
            long lastSeen = entry.getValue().lastHeardNanos;
            if (lastSeen < oldestSeen) {
                oldestSeen = lastSeen;
                oldestId = entry.getKey();
            }
        }

        if (oldestId == null) {
            return;
        }

        SpeakerSource removed = SOURCES.remove(oldestId);
        if (removed != null) {
            removed.dispose();
            sourceEvictions++;
            IxtetroVoice.LOGGER.debug("Evicted OpenAL source for speaker={} (maxActiveSources={})", oldestId, MAX_ACTIVE_SOURCES);
        }
    }

    /**
     * Called only on the OpenAL executor. Order matters: finished buffers are reclaimed before a
     * buffer is obtained, spatial state is set before queuing, and play is issued after queuing so
     * a stopped source restarts with the new data. The finally block restores the caller's context
     * even if an AL call throws.
     */
    private static void enqueuePcm(UUID speaker, short[] pcm, int sampleRate, int channels,
                                   Vec3 speakerPos, Vec3 listenerPos, Vec3 listenerForward, Vec3 listenerUp,
                                   float voiceRange) {
        if (!openAlReady) {
            return;
        }

        long prevCtx = takeContext("enqueuePcm");
        if (prevCtx == CTX_UNAVAILABLE) {
            return;
        }
        try {
            long nowNanos = System.nanoTime();
            SpeakerSource source = getOrCreateSource(speaker);
            if (source == null) {
                return;
            }

            // Stamped first so this speaker is not seen as stale by the prune that may run later
            // in this call.
            source.lastHeardNanos = nowNanos;
            int processed = AL10.alGetSourcei(source.sourceId, AL10.AL_BUFFERS_PROCESSED);
            // Each processed buffer is unqueued into the source's pool; a steady stream therefore
            // cycles through a small set of buffer ids instead of generating new ones.
            for (int i = 0; i < processed; i++) {
                int bufferId = AL10.alSourceUnqueueBuffers(source.sourceId);
                source.recycleBuffer(bufferId);
            }
            logAlErrorIfAny("alSourceUnqueueBuffers");

            // Nothing left queued: stop the source so it restarts cleanly with the new buffer.
            int queuedBefore = AL10.alGetSourcei(source.sourceId, AL10.AL_BUFFERS_QUEUED);
            if (queuedBefore == 0) {
                AL10.alSourceStop(source.sourceId);
                logAlErrorIfAny("alSourceStop(emptyQueue)");
            }

            updateSpatialState(source, speaker, speakerPos, listenerPos, listenerForward, listenerUp, voiceRange);

            int bufferId = source.obtainBuffer();
            // Reuses one native buffer; alBufferData copies the samples into the AL buffer, so the
            // scratch buffer can be overwritten by the next packet.
            ShortBuffer data = ensureScratchBuffer(pcm.length);
            data.put(pcm).flip();

            // Only channels == 1 counts as mono; any other count is uploaded as 16-bit stereo.
            int format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
            AL10.alBufferData(bufferId, format, data, sampleRate);
            logAlErrorIfAny("alBufferData");
            AL10.alSourceQueueBuffers(source.sourceId, bufferId);
            logAlErrorIfAny("alSourceQueueBuffers");
            framesQueued++;

            // A source that ran out of buffers (or was stopped above) is no longer AL_PLAYING, so
            // this restarts playback once new data is queued.
            int state = AL10.alGetSourcei(source.sourceId, AL10.AL_SOURCE_STATE);
            if (state != AL10.AL_PLAYING) {
                AL10.alSourcePlay(source.sourceId);
                logAlErrorIfAny("alSourcePlay");
            }

            if (++enqueueCalls % 256 == 0) {
                pruneStale(nowNanos);
                maybeEmitTelemetry(nowNanos);
            }
        } finally {
            restoreContext(prevCtx);
        }
    }

    /**
     * Sets listener position, orientation and master gain, which are global to the context, along
     * with this source's position, distance range and gain. If EFX and a filter exist, it also
     * eases the source's low-pass filter toward the occlusion and underwater targets.
     */
    private static void updateSpatialState(SpeakerSource source, UUID speaker,
                                           Vec3 speakerPos, Vec3 listenerPos, Vec3 listenerForward, Vec3 listenerUp,
                                           float voiceRange) {
        AL10.alSource3f(source.sourceId, AL10.AL_POSITION, (float) speakerPos.x, (float) speakerPos.y, (float) speakerPos.z);
        AL10.alListener3f(AL10.AL_POSITION, (float) listenerPos.x, (float) listenerPos.y, (float) listenerPos.z);
        logAlErrorIfAny("alSource3f/alListener3f");

        ORIENTATION[0] = (float) listenerForward.x;
        ORIENTATION[1] = (float) listenerForward.y;
        ORIENTATION[2] = (float) listenerForward.z;
        ORIENTATION[3] = (float) listenerUp.x;
        ORIENTATION[4] = (float) listenerUp.y;
        ORIENTATION[5] = (float) listenerUp.z;
        AL10.alListenerfv(AL10.AL_ORIENTATION, ORIENTATION);
        logAlErrorIfAny("alListenerfv");

        int masterPct = IxtetroVoiceConfigManager.get().client().masterVolumePercent();
        // Percent to linear gain, clamped to 0..2; for example 150 gives 1.5 and 250 is capped at
        // 2.0.
        AL10.alListenerf(AL10.AL_GAIN, Mth.clamp(masterPct / 100.0f, 0.0f, 2.0f));
        logAlErrorIfAny("alListenerf(AL_GAIN master)");

        AL10.alSourcef(source.sourceId, AL10.AL_MAX_DISTANCE, voiceRange);
        // Full volume up to 80% of the range and clamped beyond the range; the same 0.8 ratio
        // gives the 38.4/48 defaults set in SpeakerSource.
        AL10.alSourcef(source.sourceId, AL10.AL_REFERENCE_DISTANCE, voiceRange * 0.8f);
        AL10.alSourcef(source.sourceId, AL10.AL_ROLLOFF_FACTOR, 3.0f);
        logAlErrorIfAny("alSourcef(AL_MAX_DISTANCE/REFERENCE_DISTANCE)");

        int pct = IxtetroVoiceConfigManager.get().client().perPlayerVolumePercent().getOrDefault(speaker, 100);
        float perPlayerGain = Mth.clamp(pct / 100.0f, 0.0f, 2.0f);

        double dist = speakerPos.distanceTo(listenerPos);
        float edgeFade = 1.0f;
        float fadeStart = voiceRange * EDGE_FADE_START;
        // Smoothstep fade over the last 20% of range. For example, with range 48 the fade starts
        // at 38.4; at distance 43.2, t = 4.8 / 9.6 = 0.5, so the gain factor is 0.5 * 0.5 * (3 -
        // 1) = 0.5. At or past 48 it is 0. A range of 0 or less skips the fade.
        if (voiceRange > fadeStart && dist > fadeStart) {
            float t = (float) Mth.clamp((voiceRange - dist) / (voiceRange - fadeStart), 0.0, 1.0);
            edgeFade = t * t * (3.0f - 2.0f * t);
        }

        AL10.alSourcef(source.sourceId, AL10.AL_GAIN, perPlayerGain * edgeFade);
        logAlErrorIfAny("alSourcef(AL_GAIN perPlayer)");

        // Without EFX or a filter on this source, occlusion and underwater muffling are skipped;
        // distance and volume settings still apply.
        if (!efxAvailable || source.lowPassFilterId == 0) {
            return;
        }

        float targetLpGain = 1.0f;
        float targetLpGainHf = 1.0f;

        boolean occlusionEnabled = IxtetroVoiceConfigManager.get().client().occlusionEnabled();
        OcclusionTracker.OcclusionResult occlusion = occlusionEnabled ? OcclusionTracker.get(speaker) : null;
        if (occlusion != null) {
            targetLpGain = occlusion.gainFactor();
            targetLpGainHf = occlusion.lowPassGain();
        }

        // Underwater caps both gains even when occlusion is off, using the lower of the two
        // limits.
        if (ReverbEnvironment.isUnderwater()) {
            targetLpGainHf = Math.min(targetLpGainHf, 0.25f);
            targetLpGain = Math.min(targetLpGain, 0.7f);
        }

        // Exponential smoothing per packet, so changes ramp in rather than jump. For example,
        // moving from 1.0 toward 0.2 gives 1.0 + (0.2 - 1.0) * 0.18 = 0.856 after one packet.
        source.smoothedLpGain += (targetLpGain - source.smoothedLpGain) * OCCLUSION_SMOOTH;
        source.smoothedLpGainHf += (targetLpGainHf - source.smoothedLpGainHf) * OCCLUSION_SMOOTH;

        EXTEfx.alFilterf(source.lowPassFilterId, EXTEfx.AL_LOWPASS_GAIN, source.smoothedLpGain);
        EXTEfx.alFilterf(source.lowPassFilterId, EXTEfx.AL_LOWPASS_GAINHF, source.smoothedLpGainHf);
        // Re-attached after every change, because a source uses a copy of the filter's settings
        // taken when it is attached.
        AL10.alSourcei(source.sourceId, EXTEfx.AL_DIRECT_FILTER, source.lowPassFilterId);
        logAlErrorIfAny("alFilterf/alSourcei(AL_DIRECT_FILTER)");
    }

    /**
     * Removes sources that have not received audio recently, freeing AL resources.
     */
    private static void pruneStale(long now) {
        // Iterator removal keeps the scan valid while entries are deleted. A source silent for
        // more than 10 s is disposed, and its next packet creates a fresh one.
        Iterator<Map.Entry<UUID, SpeakerSource>> it = SOURCES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SpeakerSource> entry = it.next();
            SpeakerSource src = entry.getValue();
            if (now - src.lastHeardNanos > STALE_TIMEOUT_NANOS) {
                src.dispose();
                it.remove();
            }
        }
    }

    /**
     * Schedules the change only while OpenAL is ready. The task re-checks EFX on the executor,
     * because an init or shutdown queued ahead of it may have changed that state.
     */
    public static void updateReverbEnvironment(ReverbEnvironment.ReverbType type) {
        if (!openAlReady || SHUTDOWN_REQUESTED.get()) {
            return;
        }
        VoiceExecutors.runOnOpenAl(() -> {
            if (!efxAvailable || reverbEffectId == 0) {
                return;
            }

            boolean reverbEnabled = IxtetroVoiceConfigManager.get().client().reverbEnabled();
            // With reverb disabled in config any requested type maps to NONE; an unchanged result
            // skips all AL calls.
            ReverbEnvironment.ReverbType effective = reverbEnabled ? type : ReverbEnvironment.ReverbType.NONE;
            if (effective == currentReverbType) {
                return;
            }

            long prevCtx = takeContext("updateReverbEnvironment");
            if (prevCtx == CTX_UNAVAILABLE) {
                return;
            }
            try {
                currentReverbType = effective;
                applyReverbPreset(effective);
                logAlErrorIfAny("applyReverbPreset");
            } finally {
                restoreContext(prevCtx);
            }
        });
    }

    /**
     * NONE loads the null effect into the slot, so sends carry no reverb. Other types set the
     * reverb parameters, then load the effect into the slot again, because a slot holds a copy of
     * the effect's settings taken when the effect is attached.
     */
    private static void applyReverbPreset(ReverbEnvironment.ReverbType type) {
        if (reverbEffectId == 0 || effectSlotId == 0) {
            return;
        }

        if (type == ReverbEnvironment.ReverbType.NONE) {
            EXTEfx.alAuxiliaryEffectSloti(effectSlotId, EXTEfx.AL_EFFECTSLOT_EFFECT, EXTEfx.AL_EFFECT_NULL);
            logAlErrorIfAny("applyReverbPreset(NONE)");
            return;
        }

        EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_DECAY_TIME, type.decayTime);
        EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_DENSITY, type.density);
        EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_DIFFUSION, type.diffusion);
        EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_DECAY_HFRATIO, type.hfDecayRatio);
        EXTEfx.alEffectf(reverbEffectId, EXTEfx.AL_REVERB_GAIN, type.gain);

        EXTEfx.alAuxiliaryEffectSloti(effectSlotId, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffectId);
        logAlErrorIfAny("applyReverbPreset");
    }

    /**
     * Grows only when a packet needs more samples than the current capacity, freeing the old
     * native block. For example, 960 then 1920 reallocates, and a following 960 reuses the
     * 1920-short buffer. clear() resets position and limit for the next put/flip.
     */
    private static ShortBuffer ensureScratchBuffer(int samples) {
        if (scratchPcmBuffer == null || scratchCapacity < samples) {
            if (scratchPcmBuffer != null) {
                MemoryUtil.memFree(scratchPcmBuffer);
            }
            scratchPcmBuffer = MemoryUtil.memAllocShort(samples);
            scratchCapacity = samples;
        }
        scratchPcmBuffer.clear();
        return scratchPcmBuffer;
    }

    /**
     * Per-speaker AL state: a source, its pool of reusable buffers, an optional low-pass filter,
     * and the smoothed filter gains that carry over between packets.
     */
    private static final class SpeakerSource {
        private final int sourceId;
        private final ArrayDeque<Integer> freeBuffers = new ArrayDeque<>();
        private long lastHeardNanos;
        private int lowPassFilterId;
        private float smoothedLpGain = 1.0f;
        private float smoothedLpGainHf = 1.0f;

        /**
         * A sourceId of 0 marks a failed alGenSources, and isValid() reports it so callers discard
         * the object. On success it gets default distance settings for a 48-block range and, with
         * EFX, a pass-through low-pass filter plus a send to the shared reverb slot.
         */
        private SpeakerSource() {
            int genId = AL10.alGenSources();
            int genError = AL10.alGetError();
            if (genId == 0 || genError != AL10.AL_NO_ERROR) {
                alErrorCount++;
                IxtetroVoice.LOGGER.warn("OpenAL alGenSources failed: id={} error={}", genId, genError);
                this.sourceId = 0;
                return;
            }
            this.sourceId = genId;
            AL10.alSourcef(sourceId, AL10.AL_GAIN, 1.0f);
            AL10.alSourcef(sourceId, AL10.AL_REFERENCE_DISTANCE, 38.4f);
            AL10.alSourcef(sourceId, AL10.AL_ROLLOFF_FACTOR, 3.0f);
            AL10.alSourcef(sourceId, AL10.AL_MAX_DISTANCE, 48.0f);
            logAlErrorIfAny("alSourcef(init)");

            if (efxAvailable) {
                lowPassFilterId = EXTEfx.alGenFilters();
                EXTEfx.alFilteri(lowPassFilterId, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
                EXTEfx.alFilterf(lowPassFilterId, EXTEfx.AL_LOWPASS_GAIN, 1.0f);
                EXTEfx.alFilterf(lowPassFilterId, EXTEfx.AL_LOWPASS_GAINHF, 1.0f);
                AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, lowPassFilterId);

                if (effectSlotId != 0) {
                    AL11.alSource3i(sourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER, effectSlotId, 0, 0);
                }
                logAlErrorIfAny("alGenFilters/alSourcei(init)");
            }
        }

        private boolean isValid() {
            return sourceId != 0;
        }

        /**
         * Takes a pooled buffer first and generates one only when the pool is empty;
         * buffersGenerated therefore counts pool misses.
         */
        private int obtainBuffer() {
            Integer bufferId = freeBuffers.pollFirst();
            if (bufferId != null) {
                return bufferId;
            }
            int generated = AL10.alGenBuffers();
            buffersGenerated++;
            logAlErrorIfAny("alGenBuffers");
            return generated;
        }

        private void recycleBuffer(int bufferId) {
            freeBuffers.add(bufferId);
            buffersRecycled++;
        }

        /**
         * Stops the source first, which marks every queued buffer as processed so they can all be
         * unqueued and deleted. Detaching the send and the filter before deleting the filter keeps
         * the source from referring to a deleted object. Then the pooled buffers and the source
         * itself are deleted. Invalid sources hold no AL objects and are skipped.
         */
        private void dispose() {
            if (sourceId == 0) {
                return;
            }

            AL10.alSourceStop(sourceId);
            logAlErrorIfAny("alSourceStop(dispose)");
            if (efxAvailable) {
                AL11.alSource3i(sourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER, 0, 0, 0);
                logAlErrorIfAny("alSource3i(dispose)");
            }
            if (lowPassFilterId != 0) {
                AL10.alSourcei(sourceId, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
                EXTEfx.alDeleteFilters(lowPassFilterId);
                lowPassFilterId = 0;
                logAlErrorIfAny("alDeleteFilters");
            }

            int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
            for (int i = 0; i < queued; i++) {
                int bufferId = AL10.alSourceUnqueueBuffers(sourceId);
                AL10.alDeleteBuffers(bufferId);
                buffersDeleted++;
            }

            for (Integer bufferId : freeBuffers) {
                AL10.alDeleteBuffers(bufferId);
                buffersDeleted++;
            }
            freeBuffers.clear();

            AL10.alDeleteSources(sourceId);
            logAlErrorIfAny("alDeleteSources");
            sourcesDisposed++;
        }
    }
}
