package com.ixtetro.voice.audio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks and caches world-block occlusion between the local listener and each
 * active speaker. Raycasts up to {@value MAX_BLOCKS_CHECKED} solid blocks per ray
 * at {@value STEP_SIZE}-block intervals and returns a gain multiplier that
 * reduces global gain by {@value GAIN_PER_BLOCK} per block and a low-pass gain
 * reduced by {@value LOWPASS_PER_BLOCK} per block, both clamped at 0.1.
 * <p>
 * Results are cached in a {@link ConcurrentHashMap} for lookups from other threads.
 * </p>
 */
public final class OcclusionTracker {

    /** Occlusion result for a single speaker: global gain factor and low-pass gain. */
    public record OcclusionResult(float gainFactor, float lowPassGain) {}

    /**
     * Keyed by speaker UUID. It is written by update and read through get, possibly from other
     * threads.
     */
    private static final ConcurrentHashMap<UUID, OcclusionResult> CACHE = new ConcurrentHashMap<>();

    /** Global gain reduction per solid block between listener and speaker. */
    private static final float GAIN_PER_BLOCK = 0.07f;

    /** Low-pass gain reduction per solid block; clamped at 0.1. */
    private static final float LOWPASS_PER_BLOCK = 0.1f;

    private static final int MAX_BLOCKS_CHECKED = 6;
    private static final double STEP_SIZE = 0.5;

    /** Skip raycast for speakers closer than this distance (trivially no occlusion). */
    private static final double SKIP_DISTANCE = 2.0;

    /** Maximum number of speakers to process per call. */
    private static final int MAX_SPEAKERS = 8;

    private OcclusionTracker() {}

    /**
     * Recalculates occlusion for the given speaker positions.
     * Performs line-of-sight raycasts from the listener to each speaker position using
     * 0.5-block steps, counting up to 6 solid blocks. Cached results use the speaker's
     * UUID as key and hold a gain multiplier and low-pass gain in [0.1, 1.0].
     *
     * @param world          the client level for block state access
     * @param listenerPos    the listener's eye position
     * @param speakerPositions map of speaker UUID to their world position
     */
    public static void update(ClientLevel world, Vec3 listenerPos, Map<UUID, Vec3> speakerPositions) {
        // No world or no speakers clears every result, so get returns null until the next
        // computation.
        if (world == null || speakerPositions.isEmpty()) {
            CACHE.clear();
            return;
        }

        // Speakers no longer reported are dropped before anything is recomputed.
        CACHE.keySet().removeIf(id -> !speakerPositions.containsKey(id));

        int count = 0;
        for (Map.Entry<UUID, Vec3> entry : speakerPositions.entrySet()) {
            // Speakers beyond MAX_SPEAKERS in map iteration order are not recomputed; a result
            // cached earlier for them stays in place.
            if (count >= MAX_SPEAKERS) break;

            UUID speakerId = entry.getKey();
            Vec3 speakerPos = entry.getValue();

            double dist = listenerPos.distanceTo(speakerPos);

            // Quick skip: very close speakers have no occlusion
            if (dist < SKIP_DISTANCE) {
                // Within SKIP_DISTANCE no raycast runs, and both gain and low-pass are 1.
                CACHE.put(speakerId, new OcclusionResult(1.0f, 1.0f));
                count++;
                continue;
            }

            int solidBlocks = countSolidBlocks(world, listenerPos, speakerPos, dist);
            // 3 solid samples give gain 0.79 and low-pass 0.7. At the 6-sample cap they give 0.58
            // and 0.4, so these constants never reach the 0.1 clamp.
            float gainFactor = Math.max(0.1f, 1.0f - solidBlocks * GAIN_PER_BLOCK);
            float lowPassGain = Math.max(0.1f, 1.0f - solidBlocks * LOWPASS_PER_BLOCK);
            CACHE.put(speakerId, new OcclusionResult(gainFactor, lowPassGain));
            count++;
        }
    }

    /**
     * Returns the cached occlusion result for {@code speakerId}, or {@code null}
     * if no occlusion data has been computed yet for this speaker.
     */
    public static OcclusionResult get(UUID speakerId) {
        return CACHE.get(speakerId);
    }

    /** Removes all cached occlusion data. */
    public static void clear() {
        CACHE.clear();
    }

    /**
     * Performs a line-of-sight raycast from listener to speaker, stepping 0.5 blocks
     * at a time, and counts solid blocks that would occlude the direct path. Stops
     * early after {@value MAX_BLOCKS_CHECKED} blocks.
     */
    private static int countSolidBlocks(ClientLevel world, Vec3 from, Vec3 to, double dist) {
        Vec3 dir = to.subtract(from).normalize();
        int solidCount = 0;

        // Samples are taken every half block, starting half a block out and stopping short of the
        // speaker. A block crossed along its full width can hold two samples and count twice.
        for (double traveled = STEP_SIZE; traveled < dist && solidCount < MAX_BLOCKS_CHECKED; traveled += STEP_SIZE) {
            Vec3 point = from.add(dir.scale(traveled));
            BlockPos blockPos = BlockPos.containing(point.x, point.y, point.z);
            if (world.getBlockState(blockPos).canOcclude()) {
                solidCount++;
            }
        }

        return solidCount;
    }
}
