package com.ixtetro.voice.audio;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;

/**
 * Detects the reverb environment of the listener and stores it in a static
 * volatile field. Call {@link #detect} periodically to keep it fresh.
 * <p>
 * The stored {@link ReverbType} carries reverb parameters (decay time,
 * density, diffusion, HF decay ratio, and gain).
 * </p>
 */
public final class ReverbEnvironment {

    /**
     * Reverb environment types with their reverb parameters.
     */
    public enum ReverbType {
        /** Outdoor / no reverb effect. */
        NONE(0.0f, 0.0f, 0.0f, 0.0f, 0.0f),
        /** Enclosed cave — long decay, high diffusion. */
        CAVE(2.5f, 0.5f, 1.0f, 0.6f, 0.35f),
        /** Nether dimension. */
        NETHER(3.5f, 0.8f, 0.7f, 0.4f, 0.45f),
        /** End dimension — long tail. */
        END(5.0f, 0.3f, 1.0f, 0.8f, 0.25f),
        /** Underwater. */
        UNDERWATER(1.5f, 1.0f, 0.9f, 0.2f, 0.5f),
        /** High altitude (y > 192). */
        HIGH_ALTITUDE(0.8f, 0.1f, 1.0f, 0.9f, 0.15f),
        /** Raining with sky visible. */
        RAIN(1.2f, 0.3f, 0.8f, 0.7f, 0.2f);

        /** Reverb decay time. */
        public final float decayTime;
        /** Reverb density. */
        public final float density;
        /** Reverb diffusion. */
        public final float diffusion;
        /** HF decay relative to LF. */
        public final float hfDecayRatio;
        /** Overall reverb gain. */
        public final float gain;

        ReverbType(float decayTime, float density, float diffusion, float hfDecayRatio, float gain) {
            this.decayTime = decayTime;
            this.density = density;
            this.diffusion = diffusion;
            this.hfDecayRatio = hfDecayRatio;
            this.gain = gain;
        }
    }

    /** Currently detected reverb type, updated from {@link #detect}. */
    private static volatile ReverbType current = ReverbType.NONE;

    /** Whether the listener was detected as underwater. */
    private static volatile boolean underwater = false;

    private ReverbEnvironment() {}

    /** Returns the last detected reverb type. Safe to call from any thread. */
    public static ReverbType current() {
        return current;
    }

    /** Returns {@code true} if the player was underwater at the last detection. */
    public static boolean isUnderwater() {
        return underwater;
    }

    /**
     * Updates the reverb type from the player's state, the dimension and the
     * listener position. Priority: UNDERWATER > NETHER > END > RAIN (sky visible
     * and raining) > CAVE (no sky visible) > HIGH_ALTITUDE > NONE. A null world
     * or player resets to NONE.
     *
     * @param world       the client level
     * @param listenerPos the listener's position in world coordinates
     * @param player      the local player (for underwater check)
     */
    public static void detect(ClientLevel world, BlockPos listenerPos, Player player) {
        // A null world or player resets both fields, so underwater state never outlives the world
        // or player it came from.
        if (world == null || player == null) {
            current = ReverbType.NONE;
            underwater = false;
            return;
        }

        // Underwater takes priority over every dimension, weather and sky check.
        if (player.isUnderWater()) {
            // current and underwater are separate volatile writes, so a reader may briefly see one
            // updated without the other.
            current = ReverbType.UNDERWATER;
            underwater = true;
            return;
        }
        // Cleared before any later return, so every remaining branch reports not underwater.
        underwater = false;

        // Nether and End are chosen by dimension type alone, whatever the sky or weather.
        if (world.dimensionTypeRegistration().is(BuiltinDimensionTypes.NETHER)) {
            current = ReverbType.NETHER;
            return;
        }
        if (world.dimensionTypeRegistration().is(BuiltinDimensionTypes.END)) {
            current = ReverbType.END;
            return;
        }

        // Sky visibility is queried once and used by both the rain check and the cave check.
        boolean skyVisible = world.canSeeSky(listenerPos);

        if (skyVisible && world.isRaining()) {
            current = ReverbType.RAIN;
            return;
        }

        // No sky at the listener block counts as a cave at any height. This branch is reached only
        // when not raining under open sky.
        if (!skyVisible) {
            current = ReverbType.CAVE;
            return;
        }

        // The comparison is strict: Y 192 itself stays NONE. This is reached only with open sky
        // and no rain.
        if (listenerPos.getY() > 192) {
            current = ReverbType.HIGH_ALTITUDE;
            return;
        }

        current = ReverbType.NONE;
    }

    /**
     * Convenience overload — delegates with {@code null} player, which resets
     * the state to NONE.
     */
    public static void detect(ClientLevel world, BlockPos listenerPos) {
        // Because player is null, this overload always resets to NONE and detects nothing.
        detect(world, listenerPos, null);
    }
}
