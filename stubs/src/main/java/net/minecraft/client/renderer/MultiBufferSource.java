// Stand-in for the game's MultiBufferSource (net.minecraft.client.renderer): hands out one vertex consumer per
// render type. BufferSource keeps every vertex drawn in a frame (position after the pose, colour, uv, light).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    final class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Buffer> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new Buffer());
        }

        public Map<RenderType, Buffer> buffers() { return buffers; }
    }

    record Vertex(Vector3f position, int argb, float u, float v, int light) {
    }

    final class Buffer implements VertexConsumer {
        public final List<Vertex> vertices = new ArrayList<>();
        private Vector3f position;
        private int argb;
        private float u, v;

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            position = pose.transformPosition(new Vector3f(x, y, z));
            argb = 0xFFFFFFFF;
            u = 0;
            v = 0;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) { this.argb = argb; return this; }

        @Override
        public VertexConsumer setUv(float u, float v) { this.u = u; this.v = v; return this; }

        /** Light comes last in the callers' chains and ends the vertex. */
        @Override
        public VertexConsumer setLight(int packedLight) {
            vertices.add(new Vertex(position, argb, u, v, packedLight));
            return this;
        }
    }
}
