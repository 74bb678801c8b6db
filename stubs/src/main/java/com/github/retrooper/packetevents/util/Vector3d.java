// Stand-in for PacketEvents: a position.
package com.github.retrooper.packetevents.util;

/**
 * Lacks PacketEvents' equals and arithmetic, so equal positions compare unequal.
 */
public final class Vector3d {
    public final double x;
    public final double y;
    public final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
