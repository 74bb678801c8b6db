// Stand-in for the Paper API: org.bukkit.block.Biome (the stand-in world is all plains).
package org.bukkit.block;

import org.bukkit.NamespacedKey;

import java.util.Locale;

public enum Biome {
    PLAINS, FOREST, DESERT, OCEAN, RIVER, TAIGA, SWAMP, SAVANNA, JUNGLE, BADLANDS, MOUNTAINS, THE_VOID;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
