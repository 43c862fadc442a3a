package com.ixtetro.voice.core.compat;

import com.ixtetro.voice.IxtetroVoice;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;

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

    /**
     * A key mapping in the mod's category, bound by default to a GLFW key code.
     */
    public static KeyMapping keyMapping(String translationKey, int glfwKey, String category) {
        return new KeyMapping(translationKey, glfwKey, category);
    }

    /** The GLFW handle of the game window. */
    public static long windowHandle(Window window) {
        return window.handle();
    }

    public static UUID gameProfileId(GameProfile profile) {
        return profile.id();
    }

    /** The profile's name; never null, an unnamed profile gives "". */
    public static String gameProfileName(GameProfile profile) {
        return profile.name() == null ? "" : profile.name();
    }

    /** A resource id, e.g. a texture; typed as Object so callers need not name the id class. */
    public static Object id(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    public static Vec3 cameraPosition(Camera camera) {
        return camera.position();
    }

    /** How far the frame being drawn is between two game ticks (0..1). */
    public static float partialTick(Minecraft client) {
        return client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }

    /** The see-through text background layer (solid quads drawn through walls). */
    public static VertexConsumer textBackgroundSeeThrough(MultiBufferSource buffers) {
        return buffers.getBuffer(RenderType.textBackgroundSeeThrough());
    }

    /** The see-through text layer for a texture returned by {@link #id}. */
    public static VertexConsumer textSeeThrough(MultiBufferSource buffers, Object texture) {
        return buffers.getBuffer(RenderType.textSeeThrough((Identifier) texture));
    }

    public static void addSolidVertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, int argb, int packedLight) {
        consumer.addVertex(pose, x, y, z).setColor(argb).setLight(packedLight);
    }

    public static void addTexturedVertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, int argb,
                                         float u, float v, int packedLight) {
        consumer.addVertex(pose, x, y, z).setColor(argb).setUv(u, v).setLight(packedLight);
    }

    public static void posePush(Matrix3x2fStack pose) {
        pose.pushMatrix();
    }

    public static void posePop(Matrix3x2fStack pose) {
        pose.popMatrix();
    }

    public static void poseTranslate(Matrix3x2fStack pose, float x, float y) {
        pose.translate(x, y);
    }

    /** GUI poses are 2-D, so the z factor has nothing to scale. */
    public static void poseScale(Matrix3x2fStack pose, float x, float y, float z) {
        pose.scale(x, y);
    }

    /** The client's toast manager; callers cast it to ToastManager. */
    public static Object toastManager(Minecraft client) {
        return client.getToastManager();
    }

    /** A system toast (printed to standard output by the stand-in toast manager). */
    public static void addPeriodicNotificationToast(Minecraft client, Component title, Component body) {
        SystemToast.add(client.getToastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, body);
    }

    /** Shows the text as a tooltip at the mouse once the frame is drawn. */
    public static void showTooltip(GuiGraphicsExtractor graphics, Font font, Component text, int mouseX, int mouseY) {
        graphics.setTooltipForNextFrame(font, text, mouseX, mouseY);
    }
}
