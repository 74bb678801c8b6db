/*
 * Holds a snapshot of one player's death: who died, when, where, why, the inventory keyed by slot,
 * and level, exp progress and total XP. The constructor stamps the current time and copies the
 * location and the slot map, so later changes by the caller do not reach the snapshot. The map
 * copies are shallow, so the ItemStack objects themselves are shared. When a backup is rebuilt
 * from storage, setBackupId and setDeathTime must be called after construction to replace the
 * random id and the construction-time stamp. The format methods turn time, location and slot count
 * into display text.
 */
package relish.relishDeath.backup;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Represents a backup of a player's state at the time of death.
 * Used for auto-created backups when a player dies.
 */
public class DeathBackup {

    /**
     * Random by default; setBackupId replaces it when a stored backup is rebuilt.
     */
    private UUID backupId = UUID.randomUUID();
    private final UUID playerUuid;
    private final String playerName;
    /**
     * Not final because setDeathTime overwrites the constructor's LocalDateTime.now() with the
     * stored timestamp.
     */
    private LocalDateTime deathTime;
    private final Location deathLocation;
    private final String deathCause;

    // Player data at death
    private final Map<Integer, ItemStack> inventory;
    private final int level;
    private final float exp;
    private final int totalXp;

    public DeathBackup(UUID playerUuid, String playerName, Location deathLocation, String deathCause,
                       Map<Integer, ItemStack> inventory, int level, float exp, int totalXp) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.deathTime = LocalDateTime.now();
        // Cloned so that moving the caller's Location later cannot shift the recorded death point;
        // a null location stays null and is shown as "Unknown".
        this.deathLocation = deathLocation == null ? null : deathLocation.clone();
        this.deathCause = deathCause;
        // A null map becomes an empty one. Only the map is copied, not the ItemStacks inside it.
        this.inventory = new HashMap<>(inventory == null ? Map.of() : inventory);
        this.level = level;
        this.exp = exp;
        this.totalXp = totalXp;
    }

    // Getters
    public UUID getBackupId() {
        return backupId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public LocalDateTime getDeathTime() {
        return deathTime;
    }

    public Location getDeathLocation() {
        return deathLocation;
    }

    public String getDeathCause() {
        return deathCause;
    }

    public Map<Integer, ItemStack> getInventory() {
        // Returns a new map on each call, so callers can add or remove slots without touching the
        // stored inventory.
        return new HashMap<>(inventory);
    }

    public int getLevel() {
        return level;
    }

    public float getExp() {
        return exp;
    }

    public int getTotalXp() {
        return totalXp;
    }

    // Setters for database loading
    public void setBackupId(UUID backupId) {
        this.backupId = backupId;
    }

    public void setDeathTime(long timestamp) {
        // Reads epoch milliseconds and converts them in the JVM's default zone. For example, a
        // timestamp of 0 on a server set to UTC gives 1970-01-01T00:00.
        this.deathTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
    }

    /**
     * Get formatted death time for display.
     */
    public String getFormattedDeathTime() {
        // Uses a 24-hour clock with seconds and no zone, so the shown time depends on the server
        // zone used in setDeathTime.
        return deathTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Get formatted death location for display.
     */
    public String getFormattedLocation() {
        if (deathLocation == null) return "Unknown";

        // The world can be null while the location is set. Block coordinates are floored, so x =
        // -0.5 prints as -1.
        String worldName = deathLocation.getWorld() != null ? deathLocation.getWorld().getName() : "Unknown";
        return String.format("%s [%d, %d, %d]", worldName,
                deathLocation.getBlockX(),
                deathLocation.getBlockY(),
                deathLocation.getBlockZ());
    }

    /**
     * Get number of items in inventory.
     */
    public int getItemCount() {
        // Counts occupied slots, not item amounts. A slot holding 64 arrows counts as 1, and null
        // or AIR entries count as 0.
        return (int) inventory.values().stream().filter(item -> item != null && item.getType() != Material.AIR).count();
    }
}
