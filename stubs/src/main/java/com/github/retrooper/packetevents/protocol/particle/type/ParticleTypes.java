// Stand-in for PacketEvents: the particle types the plug-in and its config defaults name (FLAME, SOUL_FIRE_FLAME, END_ROD), looked up by field or by id.
package com.github.retrooper.packetevents.protocol.particle.type;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only three types here; other vanilla ids give null.
 */
public final class ParticleTypes {
    private static final Map<String, ParticleType<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final ParticleType<?> FLAME = define("flame");
    public static final ParticleType<?> SOUL_FIRE_FLAME = define("soul_fire_flame");
    public static final ParticleType<?> END_ROD = define("end_rod");

    private ParticleTypes() {
    }

    private static ParticleType<?> define(String key) {
        ParticleType<?> type = new ParticleType<>("minecraft:" + key);
        BY_NAME.put(type.getName(), type);
        return type;
    }

    /** By namespaced id ("minecraft:flame"); a bare id ("flame") means the minecraft namespace. Null if unknown. */
    public static ParticleType<?> getByName(String name) {
        if (name == null) {
            return null;
        }
        String id = name.trim().toLowerCase(Locale.ROOT);
        return BY_NAME.get(id.contains(":") ? id : "minecraft:" + id);
    }
}
