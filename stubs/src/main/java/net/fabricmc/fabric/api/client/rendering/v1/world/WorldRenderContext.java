// Stand-in for Fabric's WorldRenderContext (net.fabricmc.fabric.api.client.rendering.v1.world): what a world frame
// draws with: the camera-relative pose stack and the vertex buffers.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public interface WorldRenderContext {
    PoseStack matrices();

    MultiBufferSource consumers();
}
