// Stand-in for the game's PoseStack (com.mojang.blaze3d.vertex): a stack of model matrices (real JOML maths).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f()));
    }

    public void pushPose() { stack.push(new Pose(new Matrix4f(last().pose()))); }
    public void popPose() { stack.pop(); }
    public Pose last() { return stack.peek(); }

    public void translate(double x, double y, double z) { last().pose().translate((float) x, (float) y, (float) z); }
    public void mulPose(Quaternionf rotation) { last().pose().rotate(rotation); }
    public void scale(float x, float y, float z) { last().pose().scale(x, y, z); }

    /**
     * Model matrix only; the game's Pose also keeps a normal matrix, which rotations update.
     */
    public record Pose(Matrix4f pose) {
    }
}
