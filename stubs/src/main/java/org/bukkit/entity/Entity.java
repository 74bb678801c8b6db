// Stand-in for the Paper API: org.bukkit.entity.Entity, something placed in a world: id, location, tags, flags.
// A class stands in for Paper's interface; World.spawn creates subclasses through their no-argument constructors.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int entityId = NEXT_ID.getAndIncrement();
    private UUID uniqueId = UUID.randomUUID();
    protected volatile World world;
    protected volatile Location location;
    private volatile boolean valid;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private volatile boolean persistent = true, glowing, silent, invulnerable, gravity = true, customNameVisible;
    private volatile Component customName;

    /** Places the entity (the world calls this when it is spawned, the server when a player joins). */
    public void placeIn(World world, Location location) {
        this.world = world;
        this.location = location.clone();
        this.location.setWorld(world);
    }

    protected void setUniqueId(UUID id) { this.uniqueId = id; }

    /** Marks the entity as in (or out of) its world; World and the server call this. */
    public void setValid(boolean valid) { this.valid = valid; }

    public abstract EntityType getType();

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    public World getWorld() { return world; }
    public Server getServer() { return org.bukkit.Bukkit.getServer(); }
    public Location getLocation() { return location == null ? null : location.clone(); }

    public Location getLocation(Location into) {
        if (into != null && location != null) {
            into.setWorld(location.getWorld()); into.setX(location.getX()); into.setY(location.getY()); into.setZ(location.getZ());
            into.setYaw(location.getYaw()); into.setPitch(location.getPitch());
        }
        return into;
    }

    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    /**
     * Unlike Paper, no event is fired and nothing else is checked, so any location that has a
     * world is reached and true is returned.
     */
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || to.getWorld() == null) return false;
        moveTo(to);
        return true;
    }

    public boolean teleport(Entity destination) { return teleport(destination.getLocation()); }

    /** Sets the location without events. */
    public void moveTo(Location to) {
        World old = world;
        location = to.clone();
        world = to.getWorld();
        if (old != world && valid && !(this instanceof Player)) {
            old.removeEntity(this);
            world.addEntity(this);
        }
    }

    /**
     * Without a custom name, the name is built from the type constant, so TEXT_DISPLAY gives "Text
     * display", where Paper uses the entity type's display name.
     */
    public String getName() {
        Component n = customName;
        if (n != null) return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(n);
        String t = getType().name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    public boolean isValid() { return valid; }
    public boolean isDead() { return !valid; }

    public void remove() {
        if (world != null) world.removeEntity(this);
        valid = false;
    }

    /**
     * Derived here from a Y within 0.001 above a whole number over a solid block, whereas Paper
     * reports the on-ground flag kept by the server's movement code.
     */
    public boolean isOnGround() {
        if (location == null || world == null) return false;
        double frac = location.getY() - Math.floor(location.getY());
        return frac < 0.001 && world.getBlockAt(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()).getType().isSolid();
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> list = world.getNearbyEntities(location, x, y, z);
        list.remove(this);
        return list;
    }

    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeScoreboardTag(String tag) { return tags.remove(tag); }

    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public Component customName() { return customName; }
    public void customName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    @Override public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + ", " + (location == null ? "nowhere"
                : world.getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ()) + "}";
    }
}
