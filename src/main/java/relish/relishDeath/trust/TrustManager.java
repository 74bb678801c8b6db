/*
 * Decides whether one player may reach another's items, using an in-memory cache of each owner's
 * trusted players that is filled from the SQLite manager in the background. On a cache miss,
 * canAccess answers false and starts one load for that owner, tracked in loadingOwners. Once a
 * load finishes, holograms for that owner are refreshed on the main thread. addTrusted and
 * removeTrusted write to the database first and update the cache only after the write succeeds.
 */
package relish.relishDeath.trust;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.database.SmartSQLiteManager;

public class TrustManager {

    private final RelishDeath plugin;
    private final SmartSQLiteManager database;
    /**
     * Maps an owner to their trusted set; an owner missing here has not been loaded yet.
     */
    private final Map<UUID, Set<UUID>> trustCache = new ConcurrentHashMap<>();
    /**
     * Owners with a load in flight, so repeated lookups start only one database query.
     */
    private final Set<UUID> loadingOwners = ConcurrentHashMap.newKeySet();

    public TrustManager(RelishDeath plugin) {
        this.plugin = plugin;
        this.database = plugin.getSmartSQLiteManager();
    }

    public boolean canAccess(UUID ownerUuid, UUID accessorUuid) {
        if (ownerUuid == null || accessorUuid == null) {
            return false;
        }

        // Check cache first
        Set<UUID> trusted = trustCache.get(ownerUuid);
        if (trusted != null) {
            return trusted.contains(accessorUuid);
        }

        // Not in cache - load asynchronously
        if (loadingOwners.add(ownerUuid)) {
            loadTrustToCache(ownerUuid);
        }

        // Return false until the trust data has been loaded
        return false;
    }

    private void loadTrustToCache(UUID ownerUuid) {
        database.getTrustedPlayers(ownerUuid)
                .thenAccept(trustedSet -> {
                    loadingOwners.remove(ownerUuid);
                    // A null result leaves the owner uncached and no longer loading, so the next
                    // canAccess starts a fresh load. An exception, handled below, does the same.
                    if (trustedSet != null) {
                        trustCache.put(ownerUuid, trustedSet);

                        // Update visibility when trust data loads
                        plugin.getServer().getScheduler().runTask(plugin, () ->
                                plugin.getHologramManager().refreshVisibilityForOwner(ownerUuid)
                        );
                    }
                })
                .exceptionally(ex -> {
                    loadingOwners.remove(ownerUuid);
                    return null;
                });
    }

    public CompletableFuture<Boolean> addTrusted(UUID ownerUuid, UUID trustedUuid) {
        return database.addTrust(ownerUuid, trustedUuid)
                .thenApply(success -> {
                    if (success) {
                        // Not cached yet: load the whole list too, or the earlier trusted players stay out
                        if (!trustCache.containsKey(ownerUuid) && loadingOwners.add(ownerUuid)) {
                            loadTrustToCache(ownerUuid);
                        }
                        // Adds the player at once so they are trusted immediately. A full load
                        // started just above replaces this set when it finishes; that load begins
                        // only after the write succeeded.
                        trustCache.computeIfAbsent(ownerUuid, k -> ConcurrentHashMap.newKeySet())
                                .add(trustedUuid);
                    }
                    return success;
                });
    }

    public CompletableFuture<Boolean> removeTrusted(UUID ownerUuid, UUID trustedUuid) {
        return database.removeTrust(ownerUuid, trustedUuid)
                .thenApply(success -> {
                    if (success) {
                        Set<UUID> trusted = trustCache.get(ownerUuid);
                        // An uncached owner needs no change here, because the next load reads the
                        // database without the removed player.
                        if (trusted != null) {
                            trusted.remove(trustedUuid);
                        }
                    }
                    return success;
                });
    }

    public CompletableFuture<Boolean> addTrustedPlayer(UUID ownerUuid, UUID trustedUuid) {
        return addTrusted(ownerUuid, trustedUuid);
    }

    public CompletableFuture<Boolean> removeTrustedPlayer(UUID ownerUuid, UUID trustedUuid) {
        return removeTrusted(ownerUuid, trustedUuid);
    }

    // Async trust count method
    public CompletableFuture<Integer> getTrustCountAsync(UUID ownerUuid) {
        return database.getTrustCount(ownerUuid);
    }

    // Synchronous lookups always return an empty set
    public Set<UUID> getTrustedPlayers(UUID ownerUuid) {
        return new HashSet<>();
    }

    public int getTrustCount(UUID ownerUuid) {
        // Counts from the synchronous getTrustedPlayers; getTrustCountAsync asks the database
        // instead.
        return getTrustedPlayers(ownerUuid).size();
    }

    public void clearTrustedPlayers(UUID ownerUuid) {
        Set<UUID> trusted = getTrustedPlayers(ownerUuid);
        // Issues one removeTrusted for each entry, without waiting for the returned futures.
        for (UUID trustedUuid : trusted) {
            removeTrusted(ownerUuid, trustedUuid);
        }
    }

}
