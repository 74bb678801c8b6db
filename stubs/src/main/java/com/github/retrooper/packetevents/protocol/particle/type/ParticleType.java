// Stand-in for PacketEvents: a particle type, named by its namespaced id (e.g. minecraft:flame).
package com.github.retrooper.packetevents.protocol.particle.type;

public final class ParticleType<T> {
    private final String name;

    ParticleType(String name) {
        this.name = name;
    }

    /** The namespaced id, e.g. "minecraft:flame". */
    public String getName() {
        // Real PacketEvents gives a ResourceLocation, not a String.
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
