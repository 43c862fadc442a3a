// Stand-in for the game's VertexConsumer (com.mojang.blaze3d.vertex): the builder a render type's vertices go into.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setLight(int packedLight);
}
