/*
 * Tracks client-side grave holograms by id, plus a second index from a coarse world region to the
 * ids inside it, so the repeating task started by start() only visits holograms near online
 * players. On each tick it expires old holograms and tells the chest manager, spawns holograms for
 * players who are in range and looking at them, drops viewers who went offline or out of range,
 * then updates each visited hologram. addHologram and removeHologram keep both maps in step, and
 * stop or clearAllHolograms empty both together. Clicks on an Interaction entity are matched to
 * their hologram and passed on to the chest manager by hologram id.
 */
package relish.relishDeath.hologram;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import relish.relishDeath.RelishDeath;

/**
 * Manager for client-side modern holograms, indexed by region
 */
public class HologramManager {
    private final RelishDeath plugin;

    /**
     * Concurrent maps let updateHolograms remove entries through removeHologram while it is still
     * iterating the region sets, without a ConcurrentModificationException.
     */
    private final Map<UUID, ClientSideModernHologram> holograms = new ConcurrentHashMap<>();
    private final Map<ChunkRegion, Set<UUID>> regionMap = new ConcurrentHashMap<>();
    private BukkitRunnable updateTask;

    public HologramManager(RelishDeath plugin) {
        this.plugin = plugin;

        // Construction fails with a RuntimeException if the display and interaction entity types
        // are absent, so no manager exists on servers that cannot show these holograms.
        try {
            Class.forName("org.bukkit.entity.ItemDisplay");
            Class.forName("org.bukkit.entity.TextDisplay");
            Class.forName("org.bukkit.entity.Interaction");
            plugin.getLogger().fine("Using modern ItemDisplay-based holograms");
        } catch (ClassNotFoundException e) {
            plugin.getLogger().severe("Required classes not found for modern holograms: " + e.getMessage());
            plugin.getLogger().severe("This plugin requires Minecraft 1.19.4+!");
            throw new RuntimeException("Missing required dependencies for modern holograms", e);
        }
    }

    public void start() {
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                updateHolograms();
            }
        };

        // Clamped to at least one tick, so a zero or negative configured interval still runs the
        // timer once per tick.
        int updateInterval = Math.max(1, plugin.getConfigManager().getHologramUpdateIntervalTicks());
        updateTask.runTaskTimer(plugin, 0L, updateInterval);
        plugin.getLogger().fine("Hologram manager started");
    }

    public void stop() {
        if (updateTask != null && !updateTask.isCancelled()) {
            updateTask.cancel();
        }

        for (ClientSideModernHologram hologram : holograms.values()) {
            hologram.destroy();
        }

        holograms.clear();
        regionMap.clear();
    }

    /**
     * Same teardown as stop() but the update task keeps running, so holograms created afterwards
     * are still ticked.
     */
    public void clearAllHolograms() {
        for (ClientSideModernHologram hologram : holograms.values()) {
            hologram.destroy();
        }
        holograms.clear();
        regionMap.clear();
    }

    /**
     * Create a hologram with explicit parameters, replacing any existing one with the same id
     */
    public void createHologram(UUID uuid, Location location, UUID ownerUuid, long expirationTime, boolean publicAccess) {
        if (uuid == null || location == null || location.getWorld() == null || ownerUuid == null) {
            plugin.getLogger().warning("Cannot create grave hologram with invalid data: " + uuid);
            return;
        }

        // Removing first destroys any hologram with the same id and takes it out of its old region
        // set, so a replaced hologram never lingers in regionMap.
        removeHologram(uuid);

        ClientSideModernHologram hologram = new ClientSideModernHologram(plugin, location, ownerUuid, expirationTime, publicAccess);

        addHologram(uuid, hologram);
    }

    private void addHologram(UUID uuid, ClientSideModernHologram hologram) {
        holograms.put(uuid, hologram);

        ChunkRegion region = new ChunkRegion(hologram.getLocation());
        // Each region set is a concurrent key set, which updateHolograms can shrink while looping
        // over it.
        regionMap.computeIfAbsent(region, k -> ConcurrentHashMap.newKeySet()).add(uuid);

        plugin.getLogger().fine("Hologram registered: " + uuid + " at " + hologram.getLocation());
    }

    /**
     * Handle Interaction entity click
     * Delegates to RelishChestManager for centralized interaction handling
     */
    public void handleEntityInteraction(Player player, Interaction entity) {
        // Linear scan over every hologram; the first one whose Interaction entity equals the
        // clicked one wins, and a click that matches none does nothing.
        for (Map.Entry<UUID, ClientSideModernHologram> entry : holograms.entrySet()) {
            ClientSideModernHologram hologram = entry.getValue();
            if (hologram.getInteractionEntity() != null && hologram.getInteractionEntity().equals(entity)) {
                UUID hologramUuid = entry.getKey();

                plugin.getRelishChestManager().handleHologramInteraction(player, hologramUuid);
                return;
            }
        }
    }

    /**
     * Remove a hologram completely
     */
    public void removeHologram(UUID uuid) {
        ClientSideModernHologram hologram = holograms.remove(uuid);
        if (hologram != null) {
            hologram.destroy();

            // The region is rebuilt from the hologram's location the same way addHologram built
            // it, so the same set is found.
            ChunkRegion region = new ChunkRegion(hologram.getLocation());
            Set<UUID> regionHolograms = regionMap.get(region);
            if (regionHolograms != null) {
                regionHolograms.remove(uuid);
                // Empty sets are dropped so regionMap, and getRegionCount, only hold regions that
                // still contain holograms.
                if (regionHolograms.isEmpty()) {
                    regionMap.remove(region);
                }
            }

            plugin.getLogger().fine("Hologram removed: " + uuid);
        }
    }

    public void refreshVisibilityForOwner(UUID ownerUuid) {
        // With private holograms off there is no per-owner visibility to recompute.
        if (!plugin.getConfigManager().isPrivateHologramsEnabled()) {
            return;
        }

        for (ClientSideModernHologram hologram : holograms.values()) {
            // Owner ids are never null here because createHologram rejects a null owner.
            if (hologram.getOwnerUuid().equals(ownerUuid)) {
                hologram.refreshVisibilityForAll();
            }
        }
    }

    public ClientSideModernHologram getHologram(UUID uuid) {
        return holograms.get(uuid);
    }

    /**
     * An unknown id is ignored without any message.
     */
    public void updateHologramData(UUID uuid, int itemCount, int xpAmount, String deathCause, boolean publicAccess) {
        ClientSideModernHologram hologram = holograms.get(uuid);
        if (hologram != null) {
            hologram.setItemCount(itemCount);
            hologram.setXpAmount(xpAmount);
            hologram.setDeathCause(deathCause);
            hologram.setPublicAccess(publicAccess);
        }
    }

    private void updateHolograms() {
        if (holograms.isEmpty()) {
            return;
        }

        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();

        if (onlinePlayers.isEmpty()) {
            return;
        }

        // Builds the 3x3 block of regions around each player; the set removes overlap between
        // nearby players. Example: a player at block x=300, z=-10 is in region (1, -1) because the
        // shift floors negatives, so regions x 0..2 and z -2..0 become active.
        Set<ChunkRegion> activeRegions = new HashSet<>();
        for (Player player : onlinePlayers) {
            ChunkRegion playerRegion = new ChunkRegion(player.getLocation());
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    activeRegions.add(playerRegion.offset(dx, dz));
                }
            }
        }

        // Holograms in regions with no player nearby are not visited at all, so they neither
        // expire nor lose viewers until someone comes close.
        for (ChunkRegion region : activeRegions) {
            Set<UUID> regionHolograms = regionMap.get(region);
            if (regionHolograms == null || regionHolograms.isEmpty()) {
                continue;
            }

            for (UUID uuid : regionHolograms) {
                ClientSideModernHologram hologram = holograms.get(uuid);
                if (hologram == null) {
                    continue;
                }

                // Check for expiration
                if (hologram.isExpired()) {
                    // Any exception from removal or chest expiry is logged and the loop moves on
                    // to the next hologram.
                    try {
                        removeHologram(uuid);

                        // Also expire the chest in the chest manager
                        plugin.getRelishChestManager().expireChest(uuid);
                        continue;
                    } catch (Exception e) {
                        plugin.getLogger().warning("Error expiring hologram " + uuid + ": " + e.getMessage());
                        continue;
                    }
                }

                // Spawning needs both range and view direction, and is skipped for players who
                // already view the hologram.
                for (Player player : onlinePlayers) {
                    if (hologram.isWithinRange(player) && hologram.isInViewFrustum(player)) {
                        if (!hologram.getViewers().contains(player.getUniqueId())) {
                            hologram.spawn(player);
                        }
                    }
                }

                // Drop viewers that went offline or out of range
                Set<UUID> viewers = new HashSet<>(hologram.getViewers());
                // Iterates a copy because removeViewer changes the hologram's own viewer set; only
                // range and online status are checked here, so a viewer who merely turns away
                // keeps seeing it.
                for (UUID viewerUuid : viewers) {
                    Player player = Bukkit.getPlayer(viewerUuid);
                    if (player == null || !player.isOnline() || !hologram.isWithinRange(player)) {
                        hologram.removeViewer(viewerUuid);
                    }
                }

                // Called for every hologram visited in an active region, whether or not it
                // currently has viewers.
                hologram.update();
            }
        }
    }

    /**
     * Unlike the tick, this checks only range and calls spawn for every in-range hologram in the
     * nine surrounding regions, without checking view direction or existing viewers.
     */
    public void spawnForPlayer(Player player) {
        if (player == null || player.getWorld() == null) {
            return;
        }

        ChunkRegion playerRegion = new ChunkRegion(player.getLocation());

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ChunkRegion region = playerRegion.offset(dx, dz);
                Set<UUID> regionHolograms = regionMap.get(region);

                if (regionHolograms != null) {
                    for (UUID uuid : regionHolograms) {
                        ClientSideModernHologram hologram = holograms.get(uuid);
                        if (hologram != null && hologram.isWithinRange(player)) {
                            hologram.spawn(player);
                        }
                    }
                }
            }
        }
    }

    public void spawnForOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            spawnForPlayer(player);
        }
    }

    /**
     * Returns a new list built by scanning every hologram; empty if the player owns none.
     */
    public List<ClientSideModernHologram> getPlayerHolograms(UUID playerUuid) {
        List<ClientSideModernHologram> playerHolograms = new ArrayList<>();
        for (ClientSideModernHologram hologram : holograms.values()) {
            if (hologram.getOwnerUuid().equals(playerUuid)) {
                playerHolograms.add(hologram);
            }
        }
        return playerHolograms;
    }

    /**
     * Groups positions into 256-by-256 block squares per world name: block 255 is region 0, block
     * 256 is region 1, block -1 is region -1.
     */
    private static class ChunkRegion {
        private final String world;
        private final int regionX;
        private final int regionZ;

        public ChunkRegion(Location location) {
            // createHologram rejects a null world before this point, so registering a hologram
            // does not reach this exception.
            if (location == null || location.getWorld() == null) {
                throw new IllegalArgumentException("ChunkRegion requires a valid location");
            }

            this.world = location.getWorld().getName();
            this.regionX = location.getBlockX() >> 8;
            this.regionZ = location.getBlockZ() >> 8;
        }

        private ChunkRegion(String world, int regionX, int regionZ) {
            this.world = world;
            this.regionX = regionX;
            this.regionZ = regionZ;
        }

        /**
         * Keeps the world name, so offsets never match regions in another world.
         */
        public ChunkRegion offset(int dx, int dz) {
            return new ChunkRegion(world, regionX + dx, regionZ + dz);
        }

        /**
         * Equality and hash both use world, regionX and regionZ, which HashMap and HashSet keys
         * require.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkRegion)) return false;
            ChunkRegion that = (ChunkRegion) o;
            return regionX == that.regionX &&
                    regionZ == that.regionZ &&
                    world.equals(that.world);
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, regionX, regionZ);
        }

        @Override
        public String toString() {
            return "ChunkRegion{" +
                    world +
                    " [" + regionX + ", " + regionZ + "]}";
        }
    }

    /**
     * A read-only view, not a copy, so it reflects later additions and removals.
     */
    public Map<UUID, ClientSideModernHologram> getHolograms() {
        return Collections.unmodifiableMap(holograms);
    }

    public int getHologramCount() {
        return holograms.size();
    }

    public int getRegionCount() {
        return regionMap.size();
    }

    /**
     * total_viewers adds up each hologram's viewer set, so one player viewing three holograms is
     * counted three times.
     */
    public Map<String, Integer> getStatistics() {
        Map<String, Integer> stats = new HashMap<>();
        stats.put("total_holograms", holograms.size());
        stats.put("active_regions", regionMap.size());

        int totalViewers = 0;
        for (ClientSideModernHologram hologram : holograms.values()) {
            totalViewers += hologram.getViewers().size();
        }
        stats.put("total_viewers", totalViewers);

        return stats;
    }
}
