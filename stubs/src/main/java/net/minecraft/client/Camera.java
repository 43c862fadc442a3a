// Stand-in for the game's Camera (net.minecraft.client): the first-person camera at the local player's eyes,
// turned as the player looks.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private static final double EYE_HEIGHT = 1.62;
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 position() {
        LocalPlayer player = minecraft.player;
        return player == null ? Vec3.ZERO : player.position().add(0, EYE_HEIGHT, 0);
    }

    public Quaternionf rotation() {
        LocalPlayer player = minecraft.player;
        float yaw = player == null ? 0 : player.getYRot();
        float pitch = player == null ? 0 : player.getXRot();
        return new Quaternionf().rotationYXZ((float) Math.toRadians(180.0 - yaw), (float) Math.toRadians(-pitch), 0.0f);
    }
}
