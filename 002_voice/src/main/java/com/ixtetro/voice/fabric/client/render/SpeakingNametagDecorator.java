/*
 * Appends a voice-status glyph after the nametag text of other players, drawn from the
 * "voxasvoice:icons" font. A local mute takes priority over the player's own remote self-mute,
 * which takes priority over speaking. In every other case the original component is returned
 * unchanged as the same instance.
 */
package com.ixtetro.voice.fabric.client.render;

import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.hud.VoiceHudState;
import com.ixtetro.voice.net.VoiceNetClient;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class SpeakingNametagDecorator {
    private static final Component MIC_GLYPH =
            glyph('\ue000');
    private static final Component SELF_MUTED_GLYPH =
            glyph('\ue001');
    private static final Component LOCAL_MUTED_GLYPH =
            glyph('\ue002');

    private SpeakingNametagDecorator() {}

    public static Component decorate(Entity entity, Component original) {
        // Null names and non-player entities pass through untouched.
        if (original == null || !(entity instanceof Player player)) {
            return original;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            return original;
        }

        UUID id = player.getUUID();
        // The local player's own nametag is never decorated.
        if (id.equals(mc.player.getUUID())) {
            return original;
        }

        Component badge = null;
        // Boolean.TRUE.equals treats an absent map entry as not muted instead of failing on null.
        if (Boolean.TRUE.equals(IxtetroVoiceConfigManager.get().client().mutedPlayers().get(id))) {
            badge = LOCAL_MUTED_GLYPH;
        } else if (VoiceNetClient.isRemoteSelfMuted(id)) {
            badge = SELF_MUTED_GLYPH;
        } else if (VoiceHudState.INSTANCE.playerSpeakerStates.get(id)
                == VoiceHudState.SpeakerState.SPEAKING) {
            badge = MIC_GLYPH;
        }

        if (badge == null) {
            return original;
        }

        // An empty parent holds the original as its first child, so the space and the badge do not
        // pick up the original's style; a coloured name stays coloured while the glyph keeps only
        // its font style.
        MutableComponent decorated = Component.empty();
        decorated.append(original);
        decorated.append(Component.literal(" "));
        decorated.append(badge);
        return decorated;
    }

    /**
     * Builds the identifier on each call, but it is only called three times, when the class
     * initializes the glyph constants.
     */
    private static Component glyph(char codePoint) {
        Identifier font = Identifier.fromNamespaceAndPath("voxasvoice", "icons");
        return Component.literal(String.valueOf(codePoint))
                .withStyle(Style.EMPTY.withFont(new FontDescription.Resource(font)));
    }
}
