// Stand-in for PacketEvents: an offset (float components).
package com.github.retrooper.packetevents.util;

/**
 * Unlike PacketEvents' Vector3f, this has no equals, so two offsets with the same values compare
 * unequal.
 */
public final class Vector3f {
    public final float x;
    public final float y;
    public final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
