// Stand-in for PacketEvents: the clientbound particle packet (what, where, spread, speed, count).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.particle.Particle;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;

/**
 * Unlike the PacketEvents wrapper, this only holds its values: it encodes nothing and has no
 * setters, so a packet read back from the PlayerManager is exactly as it was built.
 */
public final class WrapperPlayServerParticle {
    private final Particle<?> particle;
    private final boolean longDistance;
    private final Vector3d position;
    private final Vector3f offset;
    private final float maxSpeed;
    private final int particleCount;

    public WrapperPlayServerParticle(Particle<?> particle, boolean longDistance, Vector3d position, Vector3f offset,
                                     float maxSpeed, int particleCount) {
        this.particle = particle;
        this.longDistance = longDistance;
        this.position = position;
        this.offset = offset;
        this.maxSpeed = maxSpeed;
        this.particleCount = particleCount;
    }

    public Particle<?> getParticle() {
        return particle;
    }

    public boolean isLongDistance() {
        return longDistance;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3f getOffset() {
        return offset;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public int getParticleCount() {
        return particleCount;
    }

    @Override
    public String toString() {
        return "Particle " + particle.getType() + " x" + particleCount + " at " + position;
    }
}
