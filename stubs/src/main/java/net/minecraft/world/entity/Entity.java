// Stand-in for the game's Entity (net.minecraft.world.entity): something in a level with a UUID, a name and
// a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    private volatile Vec3 position = Vec3.ZERO;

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

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Moves the entity to another level (the host's teleport). */
    protected void setLevel(Level level) {
        this.level = level;
    }
}
