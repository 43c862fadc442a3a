// Stand-in for the game's Entity (net.minecraft.world.entity): something in a level with a UUID, a name and
// a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    private volatile Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }

    public abstract Component getName();

    public Component getDisplayName() { return getName(); }

    /** Facing: yaw 0 looks along +z (south), pitch 0 looks level. */
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    /** The position at a fraction of the tick; positions here change only between ticks. */
    public Vec3 getPosition(float partialTick) { return position; }

    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }

    /** The stand-in world has no water, no invisibility and no spectator mode. */
    public boolean isUnderWater() { return false; }
    public boolean isInvisible() { return false; }
    public boolean isSpectator() { return false; }

    public float getBbHeight() { return 1.8f; }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Moves the entity to another level (the host's teleport). */
    protected void setLevel(Level level) {
        this.level = level;
    }
}
