// Stand-in for the Paper API: org.bukkit.World, one flat world: bedrock at y=-64, stone up to 60, dirt 61-63, grass at
// 64, air above, plus the blocks that were set; the entities that were spawned; item and orb drops are recorded by the
// server. A class stands in for Paper's interface.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import standin.StandInServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class World {
    public static final int MIN_HEIGHT = -64, MAX_HEIGHT = 320, SURFACE_Y = 64;

    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    private record Pos(int x, int y, int z) { }

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Pos, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private volatile Location spawn;
    private volatile int highestSetY = SURFACE_Y;

    public World(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The id is fixed by the world's name, so it is the same on every run; Paper reads a
        // world's id from the files saved with that world.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
        this.spawn = new Location(this, 0.5, SURFACE_Y + 1, 0.5);
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    /**
     * Every world reports the normal environment here, whatever its name.
     */
    public Environment getEnvironment() { return Environment.NORMAL; }
    public int getMinHeight() { return MIN_HEIGHT; }
    public int getMaxHeight() { return MAX_HEIGHT; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(Location location) { spawn = location.clone(); return true; }
    public boolean setSpawnLocation(int x, int y, int z) { return setSpawnLocation(new Location(this, x, y, z)); }

    // --- blocks ---
    /** The generated terrain at height y. */
    public static Material terrainAt(int y) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return Material.VOID_AIR;
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        if (y <= 60) return Material.STONE;
        if (y < SURFACE_Y) return Material.DIRT;
        if (y == SURFACE_Y) return Material.GRASS_BLOCK;
        return Material.AIR;
    }

    public Material getTypeAt(int x, int y, int z) {
        Material m = blocks.get(new Pos(x, y, z));
        return m != null ? m : terrainAt(y);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        if (!type.isBlock()) throw new IllegalArgumentException("Cannot set block to a non-block material: " + type);
        blocks.put(new Pos(x, y, z), type);
        if (!type.isAir() && y > highestSetY) highestSetY = y;
    }

    /**
     * Every position gives plains here, where Paper gives the biome that was generated or set
     * there.
     */
    public org.bukkit.block.Biome getBiome(int x, int y, int z) { return org.bukkit.block.Biome.PLAINS; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** The y of the highest non-air block of the column. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = Math.min(highestSetY, MAX_HEIGHT - 1); y > MIN_HEIGHT; y--) {
            if (!getTypeAt(x, y, z).isAir()) return y;
        }
        return MIN_HEIGHT;
    }

    public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }
    public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    public Block getHighestBlockAt(Location l) { return getHighestBlockAt(l.getBlockX(), l.getBlockZ()); }
    /**
     * Every chunk counts as loaded here, whereas Paper loads and unloads chunks.
     */
    public boolean isChunkLoaded(int cx, int cz) { return true; }

    // --- entities ---
    public <T extends Entity> T spawn(Location location, Class<T> clazz) { return spawn(location, clazz, null); }

    /** Creates the entity, lets the consumer set it up before it is added (as on Paper), then adds it. */
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        if (Player.class.isAssignableFrom(clazz)) throw new IllegalArgumentException("Cannot spawn a player");
        T entity;
        try {
            entity = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName(), e);
        }
        entity.placeIn(this, location);
        if (function != null) function.accept(entity);
        addEntity(entity);
        if (entity instanceof ExperienceOrb orb && orb.getExperience() > 0) recordOrb(orb);
        return entity;
    }

    public void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
        e.setValid(true);
    }

    public void removeEntity(Entity e) {
        entities.remove(e);
        e.setValid(false);
    }

    public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        Item drop = spawn(location, Item.class, i -> i.setItemStack(item));
        server.recordDrop(item, location);
        return drop;
    }

    /** Like dropItem (the stand-in does not scatter drops, so their location is exact). */
    public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    public ExperienceOrb spawnExperienceOrb(Location location, int amount) {
        return spawn(location, ExperienceOrb.class, o -> o.setExperience(amount));
    }

    /** Records an orb's experience as a drop (called when it is spawned with experience, or given it later). */
    public void recordOrb(ExperienceOrb orb) { server.recordOrb(orb.getExperience(), orb.getLocation()); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (cls.isInstance(e)) out.add((T) e);
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    /** Entities and online players whose position lies in the box of half-sizes x, y, z around the location. */
    public List<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        for (Entity e : all) {
            Location p = e.getLocation();
            // Only the entity's position is tested here; Paper also counts an entity whose
            // bounding box reaches into the search box.
            if (p != null && Math.abs(p.getX() - l.getX()) <= x && Math.abs(p.getY() - l.getY()) <= y && Math.abs(p.getZ() - l.getZ()) <= z) {
                out.add(e);
            }
        }
        return out;
    }

    // --- effects (counted, not drawn) ---
    public void spawnParticle(Particle particle, Location location, int count) { server.recordParticles(particle.name(), count); }
    /**
     * The offsets, speed and data are ignored; only the particle's name and count are recorded.
     */
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz) { spawnParticle(particle, location, count); }
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) { spawnParticle(particle, location, count); }
    public <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data) { spawnParticle(particle, location, count); }
    /**
     * No sound is played or recorded here.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { }

    @Override public String toString() { return "World{name=" + name + "}"; }
}
