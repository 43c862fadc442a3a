package com.ixtetro.voice.core.compat;

import com.ixtetro.voice.IxtetroVoice;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Static helpers that keep game-version differences out of the rest of the mod.
 */
public final class MinecraftCompat {

    private MinecraftCompat() {}

    /**
     * The payload type of a mod channel, e.g. "voice_frame_c2s" gives voxasvoice:voice_frame_c2s.
     */
    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(IxtetroVoice.MOD_ID, path));
    }

    /**
     * The dimension's id, e.g. "minecraft:overworld". Zones store it and compare it with equals.
     */
    public static String dimensionId(ResourceKey<Level> dimension) {
        return dimension.identifier().toString();
    }
}
