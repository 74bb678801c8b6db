// Stand-in for PacketEvents: a particle of a given type.
package com.github.retrooper.packetevents.protocol.particle;

import com.github.retrooper.packetevents.protocol.particle.type.ParticleType;

/**
 * Holds only a type; PacketEvents' Particle also carries data.
 */
public class Particle<T> {
    private final ParticleType<T> type;

    public Particle(ParticleType<T> type) {
        this.type = type;
    }

    public ParticleType<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Particle[" + type + "]";
    }
}
