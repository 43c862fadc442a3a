package com.ixtetro.voice.core.math;

/**
 * Immutable position used by the relay's router.
 */
public record Vec3(double x, double y, double z) {
    public double distanceSquared(Vec3 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
