/*
 * Draws a fading microphone icon to the right of the nametag of each nearby speaking player, as a
 * textured quad over a translucent dark background quad. renderSpeakerIcons walks every player in
 * the level and positions icons relative to the camera, while renderSpeakerIconForPlayer handles
 * one player with the pose stack already at that player's origin. Both gather the same per-frame
 * inputs and hand them to renderSpeakerIconInternal, which filters the player, updates the fade
 * state and emits the vertices. Fade state lives in VoiceHudState maps keyed by player UUID, so
 * both entry points share it.
 */
package com.ixtetro.voice.hud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.ixtetro.voice.client.config.IxtetroVoiceConfigManager;
import com.ixtetro.voice.core.compat.MinecraftCompat;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SpeakerIconRenderer {
    /**
     * Held as Object and only ever passed back into MinecraftCompat.textSeeThrough.
     */
    private static final Object MIC_TEX =
            MinecraftCompat.id("voxasvoice", "textures/gui/icon_mic.png");

    /**
     * World units per icon pixel, so the 10 px icon spans 0.25 blocks.
     */
    private static final float NAMETAG_SCALE = 0.025f;
    /**
     * Added to the player's bounding-box height to place the icon at nametag height.
     */
    private static final float NAMETAG_Y_OFFSET = 0.5f;
    private static final int ICON_PX = 10;
    private static final int ICON_GAP_PX = 3;
    /**
     * Both fade-in and fade-out take 100 ms.
     */
    private static final long FADE_DURATION_NANOS = 100_000_000L;

    private SpeakerIconRenderer() {
    }

    public static void renderSpeakerIcons(PoseStack poseStack, MultiBufferSource bufferSource) {
        if (poseStack == null || bufferSource == null) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) {
            return;
        }

        Camera camera = client.gameRenderer.getMainCamera();
        Vec3 camPos = MinecraftCompat.cameraPosition(camera);
        // The partial tick is used only to interpolate the local player's position; the other
        // player's position() is read as is.
        float tickDelta = MinecraftCompat.partialTick(client);
        UUID localId = client.player.getUUID();
        long now = System.nanoTime();

        double voiceRange = IxtetroVoiceConfigManager.get().server().effectiveVoiceRange();
        Map<UUID, Boolean> mutedPlayers = IxtetroVoiceConfigManager.get().client().mutedPlayers();
        Vec3 localPos = client.player.getPosition(tickDelta);
        VoiceHudState hudState = VoiceHudState.INSTANCE;

        // The local player is also in this list and is skipped inside renderSpeakerIconInternal.
        for (Player player : client.level.players()) {
            renderSpeakerIconInternal(poseStack, bufferSource, player, camera, camPos, localId, localPos,
                    voiceRange, mutedPlayers, hudState, now, false);
        }
    }

    /**
     * Render the speaker icon for a single player, with the PoseStack already
     * positioned at that player's origin.
     */
    public static void renderSpeakerIconForPlayer(PoseStack poseStack, MultiBufferSource bufferSource, Player player) {
        if (poseStack == null || bufferSource == null || player == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) {
            return;
        }
        Camera camera = client.gameRenderer.getMainCamera();
        float tickDelta = MinecraftCompat.partialTick(client);
        renderSpeakerIconInternal(poseStack, bufferSource, player, camera,
                MinecraftCompat.cameraPosition(camera),
                client.player.getUUID(),
                client.player.getPosition(tickDelta),
                IxtetroVoiceConfigManager.get().server().effectiveVoiceRange(),
                IxtetroVoiceConfigManager.get().client().mutedPlayers(),
                VoiceHudState.INSTANCE,
                System.nanoTime(),
                true);
    }

    /**
     * @param relativeToPlayerOrigin When true, assumes PoseStack is at the player's origin
     *                               and translates by the nametag Y offset only. When false,
     *                               absolute coords are computed from camPos.
     */
    private static void renderSpeakerIconInternal(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            Player player,
            Camera camera,
            Vec3 camPos,
            UUID localId,
            Vec3 localPos,
            double voiceRange,
            Map<UUID, Boolean> mutedPlayers,
            VoiceHudState hudState,
            long now,
            boolean relativeToPlayerOrigin) {

        UUID playerId = player.getUUID();
        // No icon is ever drawn over the local player.
        if (playerId.equals(localId)) {
            return;
        }

        if (player.isInvisible()) {
            return;
        }

        // Locally muted players never show the icon, even while speaking.
        if (Boolean.TRUE.equals(mutedPlayers.get(playerId))) {
            return;
        }

        Vec3 playerPos = player.position();
        double distance = localPos.distanceTo(playerPos);
        // Out-of-range players return before the fade bookkeeping, so their fade entries are left
        // as they were.
        if (distance > voiceRange) {
            return;
        }

        VoiceHudState.SpeakerState state = hudState.playerSpeakerStates.get(playerId);
        // Only SPEAKING shows the icon; every other state, and a missing entry, counts as silent.
        boolean isSpeaking = state == VoiceHudState.SpeakerState.SPEAKING;

        Boolean wasSpeaking = hudState.speakerWasSpeaking.get(playerId);
        if (wasSpeaking == null) {
            wasSpeaking = false;
        }
        // Each change between speaking and silent restarts the fade at now; a player never seen
        // speaking has a null wasSpeaking, which counts as silent, so no fade entry is created for
        // them.
        if (isSpeaking != wasSpeaking) {
            hudState.speakerFadeStartNanos.put(playerId, now);
            hudState.speakerWasSpeaking.put(playerId, isSpeaking);
        }

        Long fadeStart = hudState.speakerFadeStartNanos.get(playerId);
        float alpha;
        if (fadeStart == null) {
            // Without a fade start the player has had no recorded change, which in the shown flow
            // means silent, so alpha is 0.
            alpha = isSpeaking ? 1.0f : 0.0f;
        } else {
            long elapsed = now - fadeStart;
            // Example: 50 ms after speaking starts, t = 0.5 and alpha 0.5; 50 ms after it stops,
            // alpha is likewise 1 - 0.5 = 0.5.
            float t = Math.min(1.0f, elapsed / (float) FADE_DURATION_NANOS);
            alpha = isSpeaking ? t : (1.0f - t);
        }

        // When a fade-out ends, both entries are dropped so silent players keep no state; a
        // fade-in at near-zero alpha just skips this frame.
        if (alpha <= 0.01f) {
            if (!isSpeaking) {
                hudState.speakerFadeStartNanos.remove(playerId);
                hudState.speakerWasSpeaking.remove(playerId);
            }
            return;
        }

        // White with the fade alpha in the top byte: alpha 1 gives 0xFFFFFFFF; the background is
        // black reaching only 64/255 alpha at full fade-in.
        int alphaBits = Math.round(alpha * 255.0f);
        int color = (alphaBits << 24) | 0x00FFFFFF;
        int bgColor = Math.round(alpha * 64.0f) << 24;

        double anchorY = player.getBbHeight() + NAMETAG_Y_OFFSET;

        Font font = Minecraft.getInstance().font;
        int nameWidth = font.width(player.getDisplayName());

        // The icon sits right of the centred name: a 40 px name gives iconLeft 23 and iconRight
        // 33, spanning -1 to 9 px vertically.
        float iconLeft = nameWidth / 2.0f + ICON_GAP_PX;
        float iconRight = iconLeft + ICON_PX;
        float iconTop = -1.0f;
        float iconBottom = iconTop + ICON_PX;

        poseStack.pushPose();

        if (relativeToPlayerOrigin) {
            poseStack.translate(0.0, anchorY, 0.0);
        } else {
            // In this path the pose stack is not at the player, so the offset from the camera
            // position to the player is applied here.
            poseStack.translate(
                    playerPos.x - camPos.x,
                    playerPos.y + anchorY - camPos.y,
                    playerPos.z - camPos.z
            );
        }
        // Rotating by the camera makes the icon face the viewer; the negative x and y scale makes
        // +x run right and +y run down, as in text space.
        poseStack.mulPose(camera.rotation());
        poseStack.scale(-NAMETAG_SCALE, -NAMETAG_SCALE, NAMETAG_SCALE);

        Matrix4f model = poseStack.last().pose();

        VertexConsumer bgBuffer = MinecraftCompat.textBackgroundSeeThrough(bufferSource);
        // The background quad is 1 px larger than the icon on every side.
        MinecraftCompat.addSolidVertex(bgBuffer, model, iconLeft - 1, iconTop - 1, 0.0f, bgColor, 15728880);
        MinecraftCompat.addSolidVertex(bgBuffer, model, iconLeft - 1, iconBottom + 1, 0.0f, bgColor, 15728880);
        MinecraftCompat.addSolidVertex(bgBuffer, model, iconRight + 1, iconBottom + 1, 0.0f, bgColor, 15728880);
        MinecraftCompat.addSolidVertex(bgBuffer, model, iconRight + 1, iconTop - 1, 0.0f, bgColor, 15728880);

        VertexConsumer iconBuffer = MinecraftCompat.textSeeThrough(bufferSource, MIC_TEX);
        // The icon sits at a slightly different depth from the background so the two quads do not
        // share a depth; UV 0 to 1 maps the whole texture.
        MinecraftCompat.addTexturedVertex(iconBuffer, model, iconLeft, iconTop, -0.001f, color, 0.0f, 0.0f, 15728880);
        MinecraftCompat.addTexturedVertex(iconBuffer, model, iconLeft, iconBottom, -0.001f, color, 0.0f, 1.0f, 15728880);
        MinecraftCompat.addTexturedVertex(iconBuffer, model, iconRight, iconBottom, -0.001f, color, 1.0f, 1.0f, 15728880);
        MinecraftCompat.addTexturedVertex(iconBuffer, model, iconRight, iconTop, -0.001f, color, 1.0f, 0.0f, 15728880);

        // Popping restores the caller's pose stack for whatever it draws next.
        poseStack.popPose();
    }
}
