// Stand-in for the Paper API: org.bukkit.block.Block, one position of a world (its material is kept by the world).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

import java.util.Objects;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    /**
     * The physics flag is ignored, because this stub runs no block physics on any change.
     */
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Biome getBiome() { return world.getBiome(x, y, z); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { Material t = getType(); return t == Material.WATER || t == Material.LAVA; }
    public boolean isSolid() { return getType().isSolid(); }
    /** Passable: air, liquids and blocks without a collision box. */
    public boolean isPassable() { return !getType().isSolid(); }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override public int hashCode() { return Objects.hash(world, x, y, z); }

    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
