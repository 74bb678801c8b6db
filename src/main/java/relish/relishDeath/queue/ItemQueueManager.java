/*
 * Keeps an in-memory queue per player of item packages that could not be handed over, each package
 * holding cloned stacks, the time it was queued and a source label. Items enter through
 * queueItemsAndReturnPackageId, either directly or as overflow from smartGiveItems, and the oldest
 * packages are trimmed so a player never holds more than 50 stacks. Players get items back all at
 * once through retrieveItems or one stack at a time through takeItemFromPackage; both put stacks
 * into the inventory and shrink or delete packages. A repeating task started in the constructor
 * backs up expired packages, drops their items in the world and deletes them, until stop cancels
 * it.
 */
package relish.relishDeath.queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.util.MessageUtil;

public class ItemQueueManager {
    
    private final RelishDeath plugin;
    /**
     * Each value lists packages oldest first, because new packages are appended and trimming
     * removes index 0; the code removes a player's entry once its list becomes empty.
     */
    private final Map<UUID, List<QueuedPackage>> playerQueues = new ConcurrentHashMap<>();

    private BukkitRunnable cleanupTask;

    /**
     * The limit counts stacks, not item amounts: a package of three full 64-item stacks counts as
     * 3.
     */
    private static final int MAX_QUEUE_SIZE = 50;
    
    public ItemQueueManager(RelishDeath plugin) {
        this.plugin = plugin;
        // The timer is scheduled as soon as the manager is built, so every instance keeps running
        // cleanup until stop is called.
        startCleanupTask();
    }
    
    public void queueItems(UUID playerUuid, Map<Integer, ItemStack> items, String source) {
        queueItemsAndReturnPackageId(playerUuid, items, source);
    }

    /**
     * Returns null and queues nothing when the UUID or map is null, the map is empty, or every
     * entry is null or AIR. If the new package alone holds more than 50 stacks, trimming removes
     * it too, and the returned id then matches no package.
     */
    public UUID queueItemsAndReturnPackageId(UUID playerUuid, Map<Integer, ItemStack> items, String source) {
        if (playerUuid == null || items == null || items.isEmpty()) return null;

        List<ItemStack> toQueue = new ArrayList<>();
        for (ItemStack item : items.values()) {
            // Cloning means later changes to the caller's stacks do not alter the queued copies.
            if (item != null && item.getType() != Material.AIR) toQueue.add(item.clone());
        }
        if (toQueue.isEmpty()) return null;

        List<QueuedPackage> queue = playerQueues.computeIfAbsent(playerUuid, k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        UUID packageId = UUID.randomUUID();
        queue.add(new QueuedPackage(packageId, now, source, toQueue));

        // Example: packages of 30 and 15 stacks plus a new one of 10 give 55, so the 30-stack
        // package is removed and 25 remain.
        trimToLimit(playerUuid, queue);

        int totalCount = countTotalItems(queue);
        Player player = Bukkit.getPlayer(playerUuid);
        if (player != null && player.isOnline()) {
            MessageUtil.sendConfig(player, "queue.items-added",
                "count", String.valueOf(toQueue.size()),
                "total", String.valueOf(totalCount),
                "max", String.valueOf(MAX_QUEUE_SIZE),
                "source", source == null ? "Unknown" : source
            );
        }

        plugin.getLogger().info("Queued " + toQueue.size() + " items for " + playerUuid +
            " from " + (source == null ? "Unknown" : source) +
            " (total: " + totalCount + "/" + MAX_QUEUE_SIZE + ")");

        return packageId;
    }
    
    /**
     * Returns only the stacks that could not be placed at all; those stacks also stay in the
     * queue, so the map reports what is left rather than handing it over. A partly placed stack
     * stays queued with its reduced amount and is not in the returned map.
     */
    public Map<Integer, ItemStack> retrieveItems(Player player) {
        if (player == null) return new HashMap<>();

        List<QueuedPackage> queue = playerQueues.get(player.getUniqueId());
        if (queue == null || queue.isEmpty()) {
            MessageUtil.sendConfig(player, "queue.empty");
            return new HashMap<>();
        }

        Map<Integer, ItemStack> overflow = new HashMap<>();
        int movedCount = 0;

        // Move what fits; items that did not fit at all are collected in overflow
        Iterator<QueuedPackage> packIterator = queue.iterator();
        while (packIterator.hasNext()) {
            QueuedPackage pack = packIterator.next();
            if (pack == null || pack.items.isEmpty()) {
                packIterator.remove();
                continue;
            }

            for (int i = 0; i < pack.items.size(); i++) {
                ItemStack item = pack.items.get(i);
                if (item == null || item.getType() == Material.AIR) {
                    // Stepping i back makes up for the shift after removal, so the next stack is
                    // not skipped.
                    pack.items.remove(i--);
                    continue;
                }

                // addItem returns whatever did not fit; passing a clone leaves the queued stack
                // unchanged until this loop replaces it.
                Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
                if (leftover.isEmpty()) {
                    pack.items.remove(i--);
                    movedCount++;
                } else {
                    // A single stack was added, so the leftover map holds at most that one
                    // remainder.
                    ItemStack remaining = leftover.values().iterator().next();
                    // Example: a 64-item stack with 20 left over means 44 moved, so it counts as
                    // moved and the queue keeps the 20; with 64 left over nothing moved and the
                    // stack goes to overflow.
                    if (remaining.getAmount() < item.getAmount()) {
                        movedCount++;
                        pack.items.set(i, remaining);
                    } else {
                        pack.items.set(i, remaining);
                        overflow.put(overflow.size(), remaining.clone());
                    }
                }
            }

            if (pack.items.isEmpty()) packIterator.remove();
        }

        if (queue.isEmpty()) playerQueues.remove(player.getUniqueId());

        if (movedCount > 0) {
            // The remaining value is the number of stacks still queued, read after empty packages
            // and the empty entry were removed.
            MessageUtil.sendConfig(player, "queue.items-retrieved",
                "count", String.valueOf(movedCount),
                "remaining", String.valueOf(getQueueSize(player.getUniqueId()))
            );
        }
        if (!overflow.isEmpty()) {
            MessageUtil.sendConfig(player, "queue.inventory-still-full",
                "count", String.valueOf(overflow.size())
            );
        }
        
        // Sends the changed inventory to the client.
        player.updateInventory();
        return overflow;
    }

    /**
     * Attempt to move a single item from a specific package to the player's inventory.
     * The result tells whether anything was moved and whether the package was removed.
     */
    public TakeResult takeItemFromPackage(Player player, UUID packageId, int itemIndex) {
        // Every failed lookup gives the same (false, false) result, so callers cannot tell the
        // cases apart.
        if (player == null || packageId == null) return new TakeResult(false, false);

        UUID playerUuid = player.getUniqueId();
        List<QueuedPackage> queue = playerQueues.get(playerUuid);
        if (queue == null || queue.isEmpty()) return new TakeResult(false, false);

        QueuedPackage pack = null;
        for (QueuedPackage p : queue) {
            if (p == null) continue;
            if (packageId.equals(p.packageId)) {
                pack = p;
                break;
            }
        }
        if (pack == null || pack.items.isEmpty()) return new TakeResult(false, false);
        // The index is a position in the live list, which shifts as earlier stacks are removed, so
        // an index taken from an older getItems copy may now point at a different stack.
        if (itemIndex < 0 || itemIndex >= pack.items.size()) return new TakeResult(false, false);

        ItemStack item = pack.items.get(itemIndex);
        // A null or AIR entry is discarded and reported as nothing moved, though it may still
        // empty and remove the package.
        if (item == null || item.getType() == Material.AIR) {
            pack.items.remove(itemIndex);
            boolean removedPack = removePackageIfEmpty(queue, pack, playerUuid);
            return new TakeResult(false, removedPack);
        }

        Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
        boolean movedAnything;
        if (leftover.isEmpty()) {
            pack.items.remove(itemIndex);
            movedAnything = true;
        } else {
            ItemStack remaining = leftover.values().iterator().next();
            // A partial fit counts as moved, and the stack is replaced by its remainder in the
            // same position.
            movedAnything = remaining.getAmount() < item.getAmount();
            pack.items.set(itemIndex, remaining);
        }

        boolean removedPack = removePackageIfEmpty(queue, pack, playerUuid);
        player.updateInventory();
        return new TakeResult(movedAnything, removedPack);
    }

    /**
     * Also removes the player's map entry once the queue is empty, whether or not this call
     * removed the package.
     */
    private boolean removePackageIfEmpty(List<QueuedPackage> queue, QueuedPackage pack, UUID playerUuid) {
        boolean removedPack = false;
        if (pack.items.isEmpty()) {
            queue.remove(pack);
            removedPack = true;
        }
        if (queue.isEmpty()) playerQueues.remove(playerUuid);
        return removedPack;
    }

    /**
     * The returned list is an immutable copy, but it holds the same package objects, whose item
     * lists keep changing as items are taken.
     */
    public List<QueuedPackage> getPackages(UUID playerUuid) {
        List<QueuedPackage> queue = playerQueues.get(playerUuid);
        if (queue == null || queue.isEmpty()) return List.of();
        return List.copyOf(queue);
    }

    /**
     * A linear search by package id; null if the player has no queue or no package matches.
     */
    public QueuedPackage getPackage(UUID playerUuid, UUID packageId) {
        if (playerUuid == null || packageId == null) return null;
        List<QueuedPackage> queue = playerQueues.get(playerUuid);
        if (queue == null || queue.isEmpty()) return null;
        for (QueuedPackage pack : queue) {
            if (pack == null) continue;
            if (packageId.equals(pack.packageId)) return pack;
        }
        return null;
    }
    
    public QueueInfo getQueueInfo(UUID playerUuid) {
        List<QueuedPackage> queue = playerQueues.get(playerUuid);
        if (queue == null || queue.isEmpty()) return new QueueInfo(0, MAX_QUEUE_SIZE, null);

        int totalCount = countTotalItems(queue);
        // Index 0 is the oldest package, because packages are appended in queue order.
        Long oldestTime = queue.get(0).queueTime;
        return new QueueInfo(totalCount, MAX_QUEUE_SIZE, oldestTime);
    }
    
    private void startCleanupTask() {
        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                cleanupExpiredPackages();
            }
        };
        // 36000 ticks is 30 minutes at 20 ticks per second, used as both the first delay and the
        // period.
        cleanupTask.runTaskTimer(plugin, 36000L, 36000L); // Every 30 minutes
    }
    
    /**
     * Expiry is measured from each package's own queue time, not from the player's oldest package.
     */
    private void cleanupExpiredPackages() {
        long currentTime = System.currentTimeMillis();
        long expirationMs = getExpirationDurationMs();
        int totalRemoved = 0;

        Iterator<Map.Entry<UUID, List<QueuedPackage>>> playerIterator = playerQueues.entrySet().iterator();
        while (playerIterator.hasNext()) {
            Map.Entry<UUID, List<QueuedPackage>> entry = playerIterator.next();
            UUID playerUuid = entry.getKey();
            List<QueuedPackage> queue = entry.getValue();
            int removedForPlayer = 0;

            Iterator<QueuedPackage> packIterator = queue.iterator();
            while (packIterator.hasNext()) {
                QueuedPackage pack = packIterator.next();
                if (pack == null) {
                    packIterator.remove();
                    continue;
                }
                // Strictly greater: with a one-hour limit of 3,600,000 ms, a package queued
                // exactly 3,600,000 ms ago survives and one queued 3,600,001 ms ago expires.
                if (currentTime - pack.queueTime > expirationMs) {
                    // Best-effort: save a backup BEFORE removing so this data is not lost.
                    try {
                        // A failed name lookup is ignored, and the backup then records the UUID
                        // string as the name.
                        String playerName = null;
                        try {
                            OfflinePlayer off = Bukkit.getOfflinePlayer(playerUuid);
                            if (off != null) playerName = off.getName();
                        } catch (Throwable ignored) {}

                        // Keys are positions in the package list with null and AIR skipped, so the
                        // keys can have gaps.
                        Map<Integer, ItemStack> snapshot = new HashMap<>();
                        for (int i = 0; i < pack.items.size(); i++) {
                            ItemStack s = pack.items.get(i);
                            if (s == null || s.getType() == Material.AIR) continue;
                            snapshot.put(i, s.clone());
                        }
                        if (!snapshot.isEmpty()) {
                            // The package id is reused as the backup id, and the source is stored
                            // with a prefix that marks the backup as an expired stash.
                            plugin.getSmartSQLiteManager().saveBackup(
                                pack.packageId,
                                playerUuid,
                                playerName != null ? playerName : playerUuid.toString(),
                                null,
                                "Stash Expired: " + (pack.source == null ? "Unknown" : pack.source),
                                System.currentTimeMillis(),
                                0,
                                0f,
                                0,
                                snapshot
                            );
                        }
                    } catch (Throwable ignored) {}

                    // Drop on ground so players/admins can recover anyway.
                    try {
                        Location dropAt = null;
                        // Items drop at an online player's location, or else at the spawn of the
                        // first world in Bukkit's list; the offset of 0.5, 0.2, 0.5 drops them at
                        // the block centre, a little above it.
                        Player online = Bukkit.getPlayer(playerUuid);
                        if (online != null && online.isOnline()) {
                            dropAt = online.getLocation();
                        } else {
                            World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                            if (w != null) dropAt = w.getSpawnLocation();
                        }
                        if (dropAt != null && dropAt.getWorld() != null) {
                            Location drop = dropAt.clone().add(0.5, 0.2, 0.5);
                            for (ItemStack s : pack.items) {
                                if (s == null || s.getType() == Material.AIR) continue;
                                dropAt.getWorld().dropItemNaturally(drop, s.clone());
                            }
                        }
                    } catch (Throwable ignored) {}

                    // Any failure in the backup or drop steps was swallowed, so the package is
                    // counted and removed either way.
                    removedForPlayer += pack.items.size();
                    totalRemoved += pack.items.size();
                    packIterator.remove();
                }
            }

            // Removing through the entry-set iterator works on the concurrent map and deletes
            // players whose last package expired.
            if (queue.isEmpty()) playerIterator.remove();

            if (removedForPlayer > 0) {
                Player player = Bukkit.getPlayer(playerUuid);
                if (player != null && player.isOnline()) {
                    MessageUtil.sendConfig(player, "queue.items-expired",
                        "count", String.valueOf(removedForPlayer)
                    );
                }
            }
        }

        if (totalRemoved > 0) {
            plugin.getLogger().info("Cleaned up " + totalRemoved + " expired stash items from RL Deaths queues");
        }
    }
    
    public void stop() {
        if (cleanupTask != null && !cleanupTask.isCancelled()) cleanupTask.cancel();
    }

    /**
     * Read from the config on every call, so a changed value applies at the next cleanup run.
     */
    public long getExpirationDurationMs() {
        return plugin.getConfigManager().getStoreExpirationMs();
    }
    
    /**
     * Give items directly to player inventory if they have space; overflow is
     * added to the RL Deaths queue when admin_recovery is available, otherwise dropped.
     */
    public void smartGiveItems(Player player, Map<Integer, ItemStack> items, String source) {
        // Unlike retrieveItems, this does not send the overflow to the caller; it either drops it
        // or queues it.
        if (player == null || items == null || items.isEmpty()) return;

        Map<Integer, ItemStack> overflow = new HashMap<>();
        int movedCount = 0;

        for (ItemStack item : items.values()) {
            if (item == null || item.getType() == Material.AIR) continue;
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
            if (leftover.isEmpty()) {
                movedCount++;
            } else {
                ItemStack remaining = leftover.values().iterator().next();
                if (remaining.getAmount() < item.getAmount()) movedCount++;
                // Only the remainder goes to overflow; the part that fit is already in the
                // inventory, so nothing is counted twice.
                overflow.put(overflow.size(), remaining);
            }
        }

        if (!overflow.isEmpty()) {
            // If admin_recovery isn't available, don't store in RL Deaths queue.
            // Drop overflow in world so nothing is lost/duplicated.
            if (!plugin.getLicenseManager().canUseFeature("admin_recovery")) {
                Location dropAt = player.getLocation().clone().add(0.0, 0.5, 0.0);
                World world = dropAt.getWorld();
                if (world != null) {
                    for (ItemStack s : overflow.values()) {
                        if (s == null || s.getType() == Material.AIR) continue;
                        world.dropItemNaturally(dropAt, s);
                    }
                }
            } else {
                // Queuing here can trim the player's oldest packages if the total passes 50
                // stacks.
                queueItems(player.getUniqueId(), overflow, source);
            }
        }
        
        if (movedCount > 0) {
            MessageUtil.sendConfig(player, "queue.items-given-directly",
                "count", String.valueOf(movedCount),
                "source", source == null ? "Unknown" : source
            );
        }
    }

    public void queueItems(UUID playerUuid, Map<Integer, ItemStack> items) {
        queueItems(playerUuid, items, "Unknown");
    }

    public int getQueueSize(UUID playerUuid) {
        return getQueueInfo(playerUuid).getCount();
    }

    public boolean hasQueuedItems(UUID playerUuid) {
        return !getQueueInfo(playerUuid).isEmpty();
    }

    /**
     * Returns how many stacks are still queued after one retrieval; the overflow map from
     * retrieveItems is discarded.
     */
    public int attemptRestore(Player player) {
        retrieveItems(player);
        return getQueueInfo(player.getUniqueId()).getCount();
    }

    /**
     * Players count only non-empty queues; packages and items are totals across all players, with
     * items counted in stacks.
     */
    public GlobalStats getGlobalStats() {
        int players = 0;
        int packages = 0;
        int items = 0;
        for (List<QueuedPackage> queue : playerQueues.values()) {
            if (queue == null || queue.isEmpty()) continue;
            players++;
            packages += queue.size();
            for (QueuedPackage pack : queue) {
                if (pack == null) continue;
                items += pack.items.size();
            }
        }
        return new GlobalStats(players, packages, items);
    }

    /**
     * Drops whole packages from the front until the total fits, so one large new package can push
     * out several older ones.
     */
    private void trimToLimit(UUID playerUuid, List<QueuedPackage> queue) {
        int total = countTotalItems(queue);
        while (total > MAX_QUEUE_SIZE && !queue.isEmpty()) {
            QueuedPackage removed = queue.remove(0);
            if (removed != null) {
                total -= removed.items.size();
                plugin.getLogger().info("Removed oldest stored package for " + playerUuid +
                    ": " + removed.items.size() + " items (from " + removed.source + ")");
            }
        }
        if (queue.isEmpty()) playerQueues.remove(playerUuid);
    }

    /**
     * Counts list entries, not item amounts, to match how MAX_QUEUE_SIZE is applied.
     */
    private int countTotalItems(List<QueuedPackage> queue) {
        if (queue == null || queue.isEmpty()) return 0;
        int total = 0;
        for (QueuedPackage pack : queue) {
            if (pack == null) continue;
            total += pack.items.size();
        }
        return total;
    }

    /**
     * A package's item list is mutable and changed only by the manager; outside code reads it
     * through copies.
     */
    public static final class QueuedPackage {
        private final UUID packageId;
        private final long queueTime;
        private final String source;
        private final List<ItemStack> items;

        /**
         * A null or blank source becomes "Unknown", and the items are copied into a new list the
         * package owns.
         */
        private QueuedPackage(UUID packageId, long queueTime, String source, List<ItemStack> items) {
            this.packageId = packageId;
            this.queueTime = queueTime;
            this.source = source == null || source.isBlank() ? "Unknown" : source;
            this.items = new ArrayList<>(items == null ? List.of() : items);
        }

        public UUID getPackageId() { return packageId; }
        public long getQueueTime() { return queueTime; }
        public String getSource() { return source; }
        public int getItemCount() { return items.size(); }
        /**
         * An immutable copy of the list; the ItemStack objects themselves are shared with the
         * queue.
         */
        public List<ItemStack> getItems() { return List.copyOf(items); }
    }

    public record GlobalStats(int players, int packages, int items) {}

    /**
     * A snapshot of one player's queue: stack count, the 50-stack limit, and the oldest queue
     * time, which is null when the queue is empty.
     */
    public static class QueueInfo {
        private final int count;
        private final int maxCount;
        private final Long oldestTime;
        
        public QueueInfo(int count, int maxCount, Long oldestTime) {
            this.count = count;
            this.maxCount = maxCount;
            this.oldestTime = oldestTime;
        }
        
        public int getCount() { return count; }
        public int getMaxCount() { return maxCount; }
        public Long getOldestTime() { return oldestTime; }
        public boolean isEmpty() { return count == 0; }
        public boolean isFull() { return count >= maxCount; }
    }

    /**
     * movedAnything is true when at least part of the stack reached the inventory; packageRemoved
     * is true when that package became empty and was deleted.
     */
    public record TakeResult(boolean movedAnything, boolean packageRemoved) {}
}
