/*
 * Keeps an in-memory cache of active graves keyed by grave UUID, mirrored from the SQLite store,
 * and runs each grave's life cycle: creation, claiming by the owner, the public or trusted
 * players, and expiry by black market, stash or item drop. On startup, initialize first shifts
 * expirations for server downtime, then on an async thread handles graves that expired while
 * offline and fills the cache, then returns to the main thread to build holograms from that cache.
 * The claimingGraves set stops two claims of one grave from running at once. A claim is released
 * only when the database write or delete it started completes. recordShutdownTime writes the
 * timestamp that handleServerDowntime reads back on the next start.
 */
package relish.relishDeath.chest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.config.ConfigManager;
import relish.relishDeath.data.DeathRecord;
import relish.relishDeath.data.RelishChestData;
import relish.relishDeath.database.SmartSQLiteManager;
import relish.relishDeath.util.MessageUtil;

/**
 * Shared state lives in concurrent collections because database futures complete on other threads
 * and touch the cache and claim set directly, while world, inventory and hologram work started
 * from such callbacks is mostly rescheduled onto the main thread with runTask.
 */
public class RelishChestManager {
    
    private final RelishDeath plugin;
    private final ConfigManager config;
    private final SmartSQLiteManager database;
    
    /** Active graves that should have holograms */
    private final Map<UUID, SmartSQLiteManager.GraveData> activeGraves = new ConcurrentHashMap<>();
    /**
     * A grave UUID sits here while a claim is in progress; add returning false is what rejects a
     * second concurrent claim, and the entry is removed either in retrieveGrave's finally block or
     * when the started database update or delete completes.
     */
    private final Set<UUID> claimingGraves = ConcurrentHashMap.newKeySet();

    /**
     * Name of a file in the plugin data folder holding epoch milliseconds as plain text, written
     * at shutdown and consumed and deleted at the next startup.
     */
    private static final String SHUTDOWN_TIME_FILE = "last_shutdown.txt";

    /**
     * Reads the config and database managers from the plugin once, so both must already exist on
     * the plugin when this object is built.
     */
    public RelishChestManager(RelishDeath plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.database = plugin.getSmartSQLiteManager();
    }
    
    /**
     * Must run before graves are looked up, since every lookup path reads the activeGraves cache
     * that this method fills.
     */
    public void initialize() {
        plugin.getLogger().fine("Loading active graves from SQLite database");
        
        // Handle server downtime first
        handleServerDowntime();
        
        // handleServerDowntime above only starts the expiration adjustment and does not wait for
        // it. The expired scan and cache load here block on database futures, so they run off the
        // main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Process any graves that expired during downtime first
            processExpiredGravesOnStartup();

            // Load remaining active graves from database
            loadActiveGravesToCache();

            // Create holograms on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Runs after loadActiveGravesToCache has returned, because it iterates
                // activeGraves; holograms for graves dropped as invalid there are never created.
                createHologramsForActiveGraves();
                
                // Spawn holograms for already-online players
                plugin.getHologramManager().spawnForOnlinePlayers();
                
                // Get and log statistics after loading
                database.getStatistics().thenAccept(stats -> {
                    // Missing statistic keys count as 0; death records are the sum of the market
                    // and backup counts, so a stats map with only grave_deaths 4 logs 4 graves and
                    // 0 records.
                    int activeGravesCount = stats.getOrDefault("grave_deaths", 0);
                    int deathRecordsCount = stats.getOrDefault("market_deaths", 0) + 
                                          stats.getOrDefault("backup_deaths", 0); // Show all death records
                    int trustCount = stats.getOrDefault("trust", 0);
                    
                    plugin.getLogger().info("Loaded " + activeGravesCount + " active graves, " + 
                                           deathRecordsCount + " death records, " + trustCount + " trust relationships");
                });
            });
        });
    }
    
    /**
     * Process graves that expired while the server was offline,
     * according to the configured expire action (black market, stash or drop).
     */
    private void processExpiredGravesOnStartup() {
        // Resolves the configured action, then falls back in a fixed chain: black-market needs
        // economy, marketplace, black market config and the black_market licence; stash needs the
        // admin_recovery licence; drop always remains.
        String action = normalizeExpireAction(config.getOnGraveExpireAction());
        boolean stashAvailable = plugin.getLicenseManager().canUseFeature("admin_recovery");
        boolean marketAvailable = config.isEconomyEnabled()
                && config.isMarketplaceEnabled()
                && config.isBlackMarketEnabled()
                && plugin.getLicenseManager().canUseFeature("black_market");

        // Example: action black-market with the economy disabled becomes stash if admin_recovery
        // is licensed, otherwise drop. The second check only matters when stash was configured
        // directly, since this fallback picks stash only when it is available.
        if ("black-market".equals(action) && !marketAvailable) {
            action = stashAvailable ? "stash" : "drop";
        }
        if ("stash".equals(action) && !stashAvailable) {
            action = "drop";
        }

        try {
            if ("black-market".equals(action)) {
                // The black-market case is handed entirely to cleanupExpiredGraves. A timeout
                // after 30 seconds throws into the outer catch, which logs it and skips the whole
                // startup pass.
                int expiredCount = database.cleanupExpiredGraves().get(30, TimeUnit.SECONDS);
                if (expiredCount > 0) {
                    plugin.getLogger().fine("Moved " + expiredCount + " expired graves to the black market");
                }
                return;
            }

            // Graves whose expiration lies before this instant count as expired; this runs after
            // the downtime adjustment was started, not after it finished.
            long now = System.currentTimeMillis();
            List<UUID> expired = database.getExpiredGraveUuids(now).get(30, TimeUnit.SECONDS);
            if (expired.isEmpty()) {
                return;
            }

            int processed = 0;
            for (UUID graveUuid : expired) {
                try {
                    // Each grave is loaded and handled separately. An exception here is logged,
                    // skips deleteGrave for that grave only, and the loop moves on, so that grave
                    // stays in the database.
                    SmartSQLiteManager.GraveData grave = database.loadGrave(graveUuid).get(30, TimeUnit.SECONDS);
                    // Graves with no owner are skipped without deletion, so they stay stored and
                    // uncounted.
                    if (grave == null || grave.ownerUuid == null) {
                        continue;
                    }
                    if ("stash".equals(action)) {
                        Map<Integer, ItemStack> itemsToStore = buildStorePackageItems(grave);
                        if (!itemsToStore.isEmpty()) {
                            plugin.getItemQueueManager().queueItems(grave.ownerUuid, itemsToStore, "Expired Grave");
                        }
                    } else if ("drop".equals(action)) {
                        // This only schedules the drop for a later main-thread tick using the
                        // already loaded GraveData, so the row deletion below does not have to
                        // wait for the items to appear in the world.
                        dropExpiredGraveItemsOrStoreFallback(graveUuid, grave);
                    }

                    // Reached only after the items were queued or their drop scheduled; processed
                    // counts just the graves that got this far.
                    database.deleteGrave(graveUuid).get(30, TimeUnit.SECONDS);
                    processed++;
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to process expired grave " + graveUuid + ": " + e.getMessage());
                }
            }

            if (processed > 0) {
                plugin.getLogger().fine("Processed " + processed + " expired graves (action: " + action + ")");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process expired graves on startup: " + e.getMessage());
        }
    }

    /**
     * Trims and lower-cases with Locale.ROOT, then maps aliases: "delete" and "drop" become drop,
     * "stash" and "store" become stash, and anything else, including null, blank or unknown text,
     * becomes black-market. Example: "  Store " becomes "store" and then stash.
     */
    private String normalizeExpireAction(String action) {
        String normalized = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        if ("delete".equals(normalized)) {
            return "drop";
        }
        return switch (normalized) {
            case "drop" -> "drop";
            case "stash", "store" -> "stash";
            case "black-market", "blackmarket", "black_market", "market" -> "black-market";
            default -> "black-market";
        };
    }

    /**
     * Flattens the grave into a list of cloned stacks so the cached objects never go into the
     * world. Slot 39 is skipped when a dedicated helmet exists and the helmet is added last, so it
     * is never dropped twice.
     */
    private List<ItemStack> buildDropItems(SmartSQLiteManager.GraveData grave) {
        List<ItemStack> itemsToDrop = new ArrayList<>();
        if (grave.items != null) {
            for (Map.Entry<Integer, ItemStack> entry : grave.items.entrySet()) {
                int slot = entry.getKey();
                ItemStack stack = entry.getValue();
                if (stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                if (grave.helmet != null && slot == 39) {
                    continue;
                }
                itemsToDrop.add(stack.clone());
            }
        }
        if (grave.helmet != null && grave.helmet.getType() != Material.AIR) {
            itemsToDrop.add(grave.helmet.clone());
        }
        return itemsToDrop;
    }

    /**
     * All work runs in a main-thread task because it drops entities into a world. Target order:
     * the grave location offset by half a block on X and Z and 0.2 up; if it has no world, the
     * owner's stash when admin_recovery is licensed; otherwise the spawn of the first loaded
     * world.
     */
    private void dropExpiredGraveItemsOrStoreFallback(UUID graveUuid, SmartSQLiteManager.GraveData grave) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                boolean canUseStash = plugin.getLicenseManager().canUseFeature("admin_recovery");

                Location dropAt = null;
                if (grave.location != null && grave.location.getWorld() != null) {
                    dropAt = grave.location.clone().add(0.5, 0.2, 0.5);
                }
                if (dropAt == null || dropAt.getWorld() == null) {
                    // With no usable location and stash licensed, items go to the item queue and
                    // nothing drops; a grave without an owner here loses its items, with only the
                    // warning logged.
                    if (canUseStash) {
                        Map<Integer, ItemStack> itemsToStore = buildStorePackageItems(grave);
                        if (!itemsToStore.isEmpty() && grave.ownerUuid != null) {
                            plugin.getItemQueueManager().queueItems(grave.ownerUuid, itemsToStore, "Expired Grave");
                        }
                        plugin.getLogger().warning("Expired grave " + graveUuid + " had no valid world/location; moved items to stash instead.");
                        return;
                    }

                    // Bukkit.getWorlds is checked for emptiness first because get(0) on an empty
                    // list would throw.
                    World fallbackWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                    if (fallbackWorld == null) {
                        plugin.getLogger().warning("Expired grave " + graveUuid + " had no valid world and no worlds were loaded; cannot drop items.");
                        return;
                    }
                    dropAt = fallbackWorld.getSpawnLocation().clone().add(0.5, 0.2, 0.5);
                    plugin.getLogger().warning("Expired grave " + graveUuid + " had no valid world/location; dropped items at spawn instead.");
                }

                World world = dropAt.getWorld();
                if (world == null) {
                    return;
                }
                // buildDropItems already removes empty stacks; the check below repeats it per
                // stack before each dropItemNaturally call.
                for (ItemStack stack : buildDropItems(grave)) {
                    if (stack == null || stack.getType() == Material.AIR) {
                        continue;
                    }
                    world.dropItemNaturally(dropAt, stack);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to drop expired grave items for " + graveUuid + ": " + e.getMessage());
            }
        });
    }

    /**
     * Re-indexes the stacks from 0 in the source map's iteration order, dropping their original
     * slot numbers, and puts the helmet at the next free index. Example: two non-helmet stacks
     * plus a helmet give keys 0, 1 and 2, with the helmet at 2. LinkedHashMap keeps that order for
     * the queue.
     */
    private Map<Integer, ItemStack> buildStorePackageItems(SmartSQLiteManager.GraveData grave) {
        Map<Integer, ItemStack> itemsToStore = new LinkedHashMap<>();
        int index = 0;
        if (grave.items != null) {
            for (var entry : grave.items.entrySet()) {
                int slot = entry.getKey();
                ItemStack stack = entry.getValue();
                if (stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                if (grave.helmet != null && slot == 39) {
                    continue;
                }
                itemsToStore.put(index++, stack.clone());
            }
        }
        if (grave.helmet != null && grave.helmet.getType() != Material.AIR) {
            itemsToStore.put(index, grave.helmet.clone());
        }
        return itemsToStore;
    }

    /**
     * Does nothing unless the grave has an owner, admin_recovery is licensed and the snapshot
     * holds items. It then saves a backup under a fresh random UUID stamped with the current time.
     */
    private void createAdminBackupIfEnabled(SmartSQLiteManager.GraveData grave,
                                           Map<Integer, ItemStack> itemsSnapshot,
                                           String reason) {
        if (grave == null || grave.ownerUuid == null) {
            return;
        }
        if (!plugin.getLicenseManager().canUseFeature("admin_recovery")) {
            return;
        }
        if (itemsSnapshot == null || itemsSnapshot.isEmpty()) {
            return;
        }

        UUID backupId = UUID.randomUUID();
        String ownerName = grave.ownerName != null ? grave.ownerName : grave.ownerUuid.toString();
        // Example: reason "Expired" with death cause "Fell" gives "Expired (Fell)"; a null or
        // blank cause leaves just "Expired".
        String cause = reason + (grave.deathCause != null && !grave.deathCause.isBlank() ? " (" + grave.deathCause + ")" : "");
        plugin.getSmartSQLiteManager().saveBackup(
                backupId,
                grave.ownerUuid,
                ownerName,
                grave.location,
                cause,
                System.currentTimeMillis(),
                0,
                0.0f,
                grave.xpAmount,
                itemsSnapshot
        );
    }
    
    /**
     * Reloads the cache off the main thread, then on the main thread clears every hologram before
     * rebuilding them, so holograms of graves that vanished from the database disappear.
     */
    public void refreshActiveGraves() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            loadActiveGravesToCache();

            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getHologramManager().clearAllHolograms();
                createHologramsForActiveGraves();
                plugin.getHologramManager().spawnForOnlinePlayers();
            });
        });
    }
    
    /**
     * The cache is cleared only after the fetch succeeds, so a failed or timed-out query keeps the
     * previous contents. Each grave is normalized before caching so slot 39, empty stacks and
     * itemCount follow the same rules as newly created graves.
     */
    private void loadActiveGravesToCache() {
        try {
            List<SmartSQLiteManager.GraveData> loaded = database.getAllActiveGraves().get(30, TimeUnit.SECONDS);
            activeGraves.clear();
            for (SmartSQLiteManager.GraveData grave : loaded) {
                if (grave == null || grave.uuid == null) {
                    continue;
                }
                normalizeGraveItems(grave);
                activeGraves.put(grave.uuid, grave);
            }
            plugin.getLogger().fine("Loaded " + activeGraves.size() + " active graves into memory cache");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load active graves to cache: " + e.getMessage());
        }
    }

    
    /**
     * Iterates the live cache; graves with a null UUID or no world are skipped with a warning
     * inside createHologramForGrave.
     */
    private void createHologramsForActiveGraves() {
        for (SmartSQLiteManager.GraveData grave : activeGraves.values()) {
            createHologramForGrave(grave);
        }
    }

    /**
     * Creates the hologram first and then pushes item count, XP, cause and access, so the
     * hologram's counts come from the normalized itemCount rather than the stored value.
     */
    private void createHologramForGrave(SmartSQLiteManager.GraveData grave) {
        if (grave == null || grave.uuid == null || grave.location == null || grave.location.getWorld() == null) {
            plugin.getLogger().warning("Skipping grave hologram with invalid location: " + (grave == null ? "null" : grave.uuid));
            return;
        }

        plugin.getHologramManager().createHologram(
            grave.uuid,
            grave.location,
            grave.ownerUuid,
            grave.expirationTime,
            grave.publicAccess
        );

        plugin.getHologramManager().updateHologramData(
            grave.uuid,
            grave.itemCount,
            grave.xpAmount,
            grave.deathCause,
            grave.publicAccess
        );
    }
    
    /**
     * Optimistic creation: the grave is cached and its hologram scheduled before the database
     * save. A false result or an exception removes the cache entry and the hologram again, and
     * only a successful save creates the death backup.
     */
    public void createChest(RelishChestData chestData) {
        UUID graveUuid = chestData.getUuid();

        SmartSQLiteManager.GraveData immediateGrave = convertChestToGraveData(chestData);
        activeGraves.put(graveUuid, immediateGrave);
        Bukkit.getScheduler().runTask(plugin, () -> createHologramForGrave(immediateGrave));

        // The backup gets its own map copy, so later changes to the cached grave's map during a
        // claim do not alter it; the stacks inside are shared, and the helmet is cloned.
        Map<Integer, ItemStack> itemsSnapshot = new HashMap<>(immediateGrave.items != null ? immediateGrave.items : new HashMap<>());
        ItemStack helmetSnapshot = immediateGrave.helmet != null ? immediateGrave.helmet.clone() : null;
        int levelSnapshot = chestData.getPlayerLevel();
        float expSnapshot = chestData.getPlayerExp();

        database.saveGrave(
            graveUuid,
            chestData.getOwnerUuid(),
            chestData.getOwnerName(),
            chestData.getLocation(),
            chestData.getDeathCause(),
            chestData.getCreationTime(),
            chestData.getExpirationTime(),
            chestData.getXpAmount(),
            immediateGrave.items,
            immediateGrave.helmet
        ).thenAcceptAsync(success -> {
            // thenAcceptAsync without an executor runs on the common fork-join pool, which is why
            // hologram removal in the failure branches is rescheduled onto the main thread.
            if (success) {
                plugin.debug("Created RelishChest for " + chestData.getOwnerName() +
                    " with " + chestData.getItemCount() + " items");

                // The backup uses the chest's death location getter, while the grave itself was
                // saved with getLocation.
                plugin.getDeathBackupManager().createBackupFromGrave(
                    chestData.getOwnerUuid(), // Pass owner UUID, not grave UUID
                    chestData.getOwnerName(),
                    chestData.getDeathLocation(),
                    chestData.getDeathCause(),
                    itemsSnapshot,
                    helmetSnapshot,
                    levelSnapshot,
                    expSnapshot,
                    chestData.getXpAmount()
                );
            } else {
                activeGraves.remove(graveUuid);
                Bukkit.getScheduler().runTask(plugin, () -> plugin.getHologramManager().removeHologram(graveUuid));
                plugin.getLogger().warning("Failed to save grave to database: " + graveUuid);
            }
        }).exceptionally(ex -> {
            // Also catches exceptions thrown inside the success handler above, so a failing backup
            // call rolls back the cached grave and hologram as well.
            plugin.getLogger().severe("Exception while saving grave " + graveUuid + ": " + ex.getMessage());
            activeGraves.remove(graveUuid);
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getHologramManager().removeHologram(graveUuid));
            return null;
        });
    }
    
    /**
     * Convert RelishChestData to SmartSQLiteManager.GraveData.
     */
    private SmartSQLiteManager.GraveData convertChestToGraveData(RelishChestData chestData) {
        SmartSQLiteManager.GraveData grave = new SmartSQLiteManager.GraveData();
        grave.uuid = chestData.getUuid();
        grave.ownerUuid = chestData.getOwnerUuid();
        grave.ownerName = chestData.getOwnerName();
        grave.location = chestData.getLocation();
        grave.deathCause = chestData.getDeathCause();
        grave.creationTime = chestData.getCreationTime();
        grave.expirationTime = chestData.getExpirationTime();
        grave.xpAmount = chestData.getXpAmount();
        grave.itemCount = chestData.getItemCount();
        grave.publicAccess = chestData.isPublicAccess();
        grave.items = chestData.getItems();
        grave.helmet = chestData.getHelmetItem();
        normalizeGraveItems(grave);
        return grave;
    }
    
    /**
     * Updates the cached flag and hologram at once, then writes to the database; if the write
     * reports false, only the cached flag is restored to its previous value. Graves that are not
     * cached are updated in the database only, and the returned future completes with the database
     * result.
     */
    public CompletableFuture<Boolean> setGravePublicAccess(UUID graveUuid, boolean publicAccess) {
        SmartSQLiteManager.GraveData cached = graveUuid == null ? null : activeGraves.get(graveUuid);
        boolean oldValue = cached != null && cached.publicAccess;
        
        // Update cache immediately for instant feedback
        // This allows holograms to update without waiting for database
        if (cached != null) {
            cached.publicAccess = publicAccess;
            
            // Update hologram immediately from cache
            plugin.getHologramManager().updateHologramData(
                cached.uuid, 
                cached.itemCount, 
                cached.xpAmount, 
                cached.deathCause, 
                publicAccess
            );
        }
        
        // Update database asynchronously
        return database.setGravePublicAccess(graveUuid, publicAccess).thenApply(success -> {
            if (!success && cached != null) {
                cached.publicAccess = oldValue;
            }
            return success;
        });
    }
    
    /**
     * A cache miss loads the grave from the database and caches it as loaded, without
     * normalization; the access check then runs on the main thread. The not-found message is sent
     * from the database callback.
     */
    public void handleHologramInteraction(Player player, UUID chestUuid) {
        SmartSQLiteManager.GraveData grave = activeGraves.get(chestUuid);

        if (grave == null) {
            database.loadGrave(chestUuid).thenAccept(loadedGrave -> {
                if (loadedGrave != null) {
                    activeGraves.put(chestUuid, loadedGrave);
                    Bukkit.getScheduler().runTask(plugin, () -> handleGraveInteraction(player, loadedGrave));
                } else {
                    MessageUtil.sendConfig(player, "system.chest-not-found");
                }
            });
            return;
        }

        handleGraveInteraction(player, grave);
    }

    /**
     * Access order: owner, then public access, then the trust system when both the config and the
     * trust_system licence allow it; everyone else is refused. Even the direct paths defer
     * retrieveGrave to a later tick via runTask.
     */
    private void handleGraveInteraction(Player player, SmartSQLiteManager.GraveData grave) {
        UUID playerUuid = player.getUniqueId();

        if (grave.ownerUuid != null && grave.ownerUuid.equals(playerUuid)) {
            Bukkit.getScheduler().runTask(plugin, () -> retrieveGrave(player, grave));
            return;
        }

        if (grave.publicAccess) {
            Bukkit.getScheduler().runTask(plugin, () -> retrieveGrave(player, grave));
            return;
        }

        boolean canUseTrust = plugin.getConfigManager().isTrustSystemEnabled()
            && plugin.getLicenseManager().canUseFeature("trust_system");

        if (canUseTrust) {
            // The trust lookup is asynchronous, so the result returns to the main thread and the
            // player's online state is checked again before any inventory access.
            database.canAccess(grave.ownerUuid, playerUuid).thenAccept(canAccess -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    if (canAccess) {
                        retrieveGrave(player, grave);
                    } else {
                        MessageUtil.sendConfig(player, "system.not-your-chest");
                    }
                });
            });
        } else {
            MessageUtil.sendConfig(player, "system.not-your-chest");
        }
    }
    
    /**
     * Gives each stack to its original slot without overwriting anything, gives all XP, then
     * either persists the leftovers and opens the collect GUI, or hands off to
     * finalizeEmptyGraveClaim when nothing is left. The claim lock taken here is released by
     * whichever async write follows, or by the finally block.
     */
    private void retrieveGrave(Player player, SmartSQLiteManager.GraveData grave) {
        if (player == null || grave == null || grave.uuid == null) {
            return;
        }

        if (!claimingGraves.add(grave.uuid)) {
            MessageUtil.sendConfig(player, "system.chest-claiming");
            return;
        }

        boolean releaseClaim = true;
        try {
            normalizeGraveItems(grave);

            // Captured before the grave is mutated below, so the GUI and notification can report
            // the totals as they were before this claim.
            int originalItemCount = grave.itemCount;
            int originalXpAmount = grave.xpAmount;
            Map<Integer, ItemStack> remaining = new HashMap<>();
            ItemStack remainingHelmet = null;

            if (grave.items != null) {
                for (var entry : grave.items.entrySet()) {
                    int slot = entry.getKey();
                    ItemStack item = entry.getValue();
                    if (item == null || item.getType() == Material.AIR) {
                        continue;
                    }
                    // Leftovers keep their original slot key, so the next claim attempt aims at
                    // the same slot again.
                    ItemStack leftover = giveItemNoOverwrite(player, slot, item);
                    if (leftover != null && leftover.getType() != Material.AIR) {
                        remaining.put(slot, leftover);
                    }
                }
            }

            if (grave.helmet != null && grave.helmet.getType() != Material.AIR) {
                ItemStack leftover = giveHelmetNoOverwrite(player, grave.helmet);
                if (leftover != null && leftover.getType() != Material.AIR) {
                    remainingHelmet = leftover;
                }
            }

            // XP is never split: the full amount is given and zeroed in the cache, so a persisted
            // partial claim stores 0 XP.
            if (grave.xpAmount > 0) {
                player.giveExp(grave.xpAmount);
                grave.xpAmount = 0;
            }
            player.updateInventory();

            // Example: a grave of 10 stacks where only 3 fit keeps 7 under their slots;
            // recalculateGraveItemCount sets itemCount to 7 before the update is written.
            if (!remaining.isEmpty() || (remainingHelmet != null && remainingHelmet.getType() != Material.AIR)) {
                grave.items = remaining;
                grave.helmet = remainingHelmet;
                recalculateGraveItemCount(grave);

                database.updateGraveInventory(grave.uuid, grave.xpAmount, grave.items, grave.helmet)
                    .whenComplete((success, error) -> {
                        claimingGraves.remove(grave.uuid);

                        if (error != null || !Boolean.TRUE.equals(success)) {
                            plugin.getLogger().warning("Failed to persist remaining items for grave " + grave.uuid);
                        }
                    });
                // From here the update's completion callback owns releasing the claim, so the
                // finally block must not remove it early.
                releaseClaim = false;

                plugin.getGraveCollectGUI().open(player, grave, originalItemCount, originalXpAmount);
                return;
            }

            // finalizeEmptyGraveClaim releases the claim when its delete completes, so releasing
            // it in finally would allow a second claim too soon.
            releaseClaim = false;

            finalizeEmptyGraveClaim(player, grave, originalItemCount, originalXpAmount);
            return;
        } finally {
            if (releaseClaim) {
                claimingGraves.remove(grave.uuid);
            }
        }
    }
    
    /**
     * Slots 36 to 40 map to boots, leggings, chestplate, helmet and off hand and are checked
     * before the generic range, so they go through the equipment setters. An occupied target falls
     * back to addItem, and the return value is whatever did not fit, or null.
     */
    private ItemStack giveItemNoOverwrite(Player player, int preferredSlot, ItemStack item) {
        if (player == null || item == null || item.getType() == Material.AIR) {
            return null;
        }

        PlayerInventory inv = player.getInventory();

        if (preferredSlot == 36) {
            if (isEmpty(inv.getBoots())) {
                inv.setBoots(item.clone());
                return null;
            }
            return addToInventory(inv, item);
        }

        if (preferredSlot == 37) {
            if (isEmpty(inv.getLeggings())) {
                inv.setLeggings(item.clone());
                return null;
            }
            return addToInventory(inv, item);
        }

        if (preferredSlot == 38) {
            if (isEmpty(inv.getChestplate())) {
                inv.setChestplate(item.clone());
                return null;
            }
            return addToInventory(inv, item);
        }

        if (preferredSlot == 39) {
            if (isEmpty(inv.getHelmet())) {
                inv.setHelmet(item.clone());
                return null;
            }
            return addToInventory(inv, item);
        }

        if (preferredSlot == 40) {
            if (isEmpty(inv.getItemInOffHand())) {
                inv.setItemInOffHand(item.clone());
                return null;
            }
            return addToInventory(inv, item);
        }

        if (preferredSlot >= 0 && preferredSlot < inv.getSize()) {
            if (isEmpty(inv.getItem(preferredSlot))) {
                inv.setItem(preferredSlot, item.clone());
                return null;
            }
            return addToInventory(inv, item);
        }

        return addToInventory(inv, item);
    }

    /**
     * Same rule as slot 39 in giveItemNoOverwrite: it fills an empty helmet slot directly,
     * otherwise adds to the inventory and returns any leftover.
     */
    private ItemStack giveHelmetNoOverwrite(Player player, ItemStack helmet) {
        if (player == null || helmet == null || helmet.getType() == Material.AIR) {
            return null;
        }
        PlayerInventory inv = player.getInventory();
        if (isEmpty(inv.getHelmet())) {
            inv.setHelmet(helmet.clone());
            return null;
        }
        return addToInventory(inv, helmet);
    }

    /**
     * addItem returns the stacks that did not fit, keyed by argument index; with one argument
     * there is at most one entry, and its clone is returned as the leftover.
     */
    private ItemStack addToInventory(PlayerInventory inv,
                                     ItemStack item) {
        if (inv == null || item == null || item.getType() == Material.AIR) {
            return null;
        }
        Map<Integer, ItemStack> leftover = inv.addItem(item.clone());
        if (leftover.isEmpty()) {
            return null;
        }
        return leftover.values().stream().findFirst().map(ItemStack::clone).orElse(item.clone());
    }

    /**
     * Uses the same slot mapping as giveItemNoOverwrite but never falls back to addItem. It
     * returns true when there is nothing to place or the item was placed, and false when the
     * target is occupied or out of range.
     */
    private boolean tryRestorePreferredSlot(Player player, int slot, ItemStack item) {
        if (player == null || item == null || item.getType() == Material.AIR) {
            return true;
        }
        PlayerInventory inv = player.getInventory();
        return switch (slot) {
            case 36 -> {
                if (isEmpty(inv.getBoots())) {
                    inv.setBoots(item.clone());
                    yield true;
                }
                yield false;
            }
            case 37 -> {
                if (isEmpty(inv.getLeggings())) {
                    inv.setLeggings(item.clone());
                    yield true;
                }
                yield false;
            }
            case 38 -> {
                if (isEmpty(inv.getChestplate())) {
                    inv.setChestplate(item.clone());
                    yield true;
                }
                yield false;
            }
            case 39 -> {
                if (isEmpty(inv.getHelmet())) {
                    inv.setHelmet(item.clone());
                    yield true;
                }
                yield false;
            }
            case 40 -> {
                if (isEmpty(inv.getItemInOffHand())) {
                    inv.setItemInOffHand(item.clone());
                    yield true;
                }
                yield false;
            }
            default -> {
                if (slot >= 0 && slot < inv.getSize()) {
                    if (isEmpty(inv.getItem(slot))) {
                        inv.setItem(slot, item.clone());
                        yield true;
                    }
                    yield false;
                }
                yield false;
            }
        };
    }

    private boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR;
    }

    /**
     * Returns the live cached object, not a copy, so changes made by callers alter the cache
     * directly.
     */
    public SmartSQLiteManager.GraveData getActiveGrave(UUID graveId) {
        return graveId == null ? null : activeGraves.get(graveId);
    }

    /**
     * Removes the grave from the cache and empties its fields in place, so holders of the same
     * object, such as an open GUI, see it as empty. The claim lock is released when the delete
     * completes, even if it failed, while the message, title and effects go out right away without
     * waiting.
     */
    public void finalizeEmptyGraveClaim(Player player, SmartSQLiteManager.GraveData grave,
                                        int restoredItemCount, int restoredXpAmount) {
        if (player == null || grave == null || grave.uuid == null) {
            return;
        }

        UUID graveUuid = grave.uuid;
        activeGraves.remove(graveUuid);

        grave.items = new HashMap<>();
        grave.helmet = null;
        grave.xpAmount = 0;
        grave.itemCount = 0;

        Bukkit.getScheduler().runTask(plugin, () -> plugin.getHologramManager().removeHologram(graveUuid));

        database.deleteGrave(graveUuid).whenComplete((success, error) -> {
            claimingGraves.remove(graveUuid);

            if (error != null || !Boolean.TRUE.equals(success)) {
                plugin.getLogger().warning("Failed to delete claimed grave from database: " + graveUuid);
                return;
            }
            plugin.debug("Player " + player.getName() + " retrieved grave " + graveUuid);
        });

        MessageUtil.sendConfig(player, "system.chest-restored");

        if (plugin.getConfigManager().isGraveClaimTitleEnabled()) {
            plugin.getNotificationManager().sendRetrievalSuccess(player, restoredItemCount, restoredXpAmount);
        }

        playClaimEffects(player, grave);
    }

    /**
     * Particles need only the claim particle toggle, while sound needs both the global and the
     * claim sound toggles. Nothing plays if the player has gone offline.
     */
    private void playClaimEffects(Player player, SmartSQLiteManager.GraveData grave) {
        if (player == null || !player.isOnline()) {
            return;
        }

        if (plugin.getConfigManager().isGraveClaimParticlesEnabled()) {
            Location playerLoc = player.getLocation().clone().add(0, 1, 0);
            spawnConfiguredParticle(player.getWorld(), playerLoc,
                plugin.getConfigManager().getGraveClaimPlayerPrimaryParticle(),
                plugin.getConfigManager().getGraveClaimPlayerPrimaryCount(),
                plugin.getConfigManager().getGraveClaimPlayerPrimaryOffsetX(),
                plugin.getConfigManager().getGraveClaimPlayerPrimaryOffsetY(),
                plugin.getConfigManager().getGraveClaimPlayerPrimaryOffsetZ(),
                plugin.getConfigManager().getGraveClaimPlayerPrimaryExtra());

            if (grave != null && grave.location != null && grave.location.getWorld() != null) {
                Location graveLoc = grave.location.clone();
                // Centres the effect on the grave's block. Example: (10.3, 64, -5.7) becomes
                // (10.5, 65, -5.5), since getBlockZ floors -5.7 to -6.
                graveLoc.setX(graveLoc.getBlockX() + 0.5);
                graveLoc.setZ(graveLoc.getBlockZ() + 0.5);
                graveLoc.add(0, 1, 0);

                spawnConfiguredParticle(grave.location.getWorld(), graveLoc,
                    plugin.getConfigManager().getGraveClaimGravePrimaryParticle(),
                    plugin.getConfigManager().getGraveClaimGravePrimaryCount(),
                    plugin.getConfigManager().getGraveClaimGravePrimaryOffsetX(),
                    plugin.getConfigManager().getGraveClaimGravePrimaryOffsetY(),
                    plugin.getConfigManager().getGraveClaimGravePrimaryOffsetZ(),
                    plugin.getConfigManager().getGraveClaimGravePrimaryExtra());
            }
        }

        if (plugin.getConfigManager().isSoundEnabled() && plugin.getConfigManager().isGraveClaimSoundEnabled()) {
            playConfiguredSound(player,
                plugin.getConfigManager().getGraveClaimPrimarySound(),
                plugin.getConfigManager().getGraveClaimPrimarySoundVolume(),
                plugin.getConfigManager().getGraveClaimPrimarySoundPitch());
        }
    }

    /**
     * The configured name is upper-cased with Locale.ROOT and looked up as an enum constant; an
     * unknown name throws IllegalArgumentException, which is only logged at debug level.
     */
    private void playConfiguredSound(Player player, String soundName, float volume, float pitch) {
        try {
            Sound sound = Sound.valueOf(soundName.toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException ignored) {
            plugin.debug("Invalid grave claim sound configured: " + soundName);
        }
    }

    /**
     * A count of zero or less turns the effect off; particle names resolve like sound names, and
     * unknown ones are logged at debug level only.
     */
    private void spawnConfiguredParticle(World world, Location location, String particleName,
                                         int count, double offsetX, double offsetY, double offsetZ,
                                         double extra) {
        if (world == null || location == null || count <= 0) {
            return;
        }
        try {
            Particle particle = Particle.valueOf(particleName.toUpperCase(Locale.ROOT));
            world.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
        } catch (IllegalArgumentException ignored) {
            plugin.debug("Invalid grave claim particle configured: " + particleName);
        }
    }
    
    /**
     * Acts only on graves present in the cache and resolves the action with the same fallback
     * chain as the startup pass; the default branch covers black-market.
     */
    public void expireChest(UUID chestUuid) {
        SmartSQLiteManager.GraveData grave = activeGraves.get(chestUuid);
        
        if (grave == null) return;
        
        String action = normalizeExpireAction(config.getOnGraveExpireAction());
        boolean stashAvailable = plugin.getLicenseManager().canUseFeature("admin_recovery");
        boolean marketAvailable = config.isEconomyEnabled()
                && config.isMarketplaceEnabled()
                && config.isBlackMarketEnabled()
                && plugin.getLicenseManager().canUseFeature("black_market");

        if ("black-market".equals(action) && !marketAvailable) {
            action = stashAvailable ? "stash" : "drop";
        }
        if ("stash".equals(action) && !stashAvailable) {
            action = "drop";
        }

        switch (action) {
            case "stash" -> expireChestToStash(chestUuid, grave);
            case "drop" -> expireChestToDrop(chestUuid, grave);
            default -> expireChestToMarket(chestUuid, grave);
        }
    }

    /**
     * The cache entry is removed only after the database reports a successful move, so on failure
     * the grave stays cached and can expire again.
     */
    private void expireChestToMarket(UUID chestUuid, SmartSQLiteManager.GraveData grave) {
        database.moveGraveToDeathRecord(chestUuid).thenAccept(success -> {
            if (!success) {
                plugin.getLogger().warning("Failed to move expired grave to black market: " + chestUuid);
                return;
            }

            activeGraves.remove(chestUuid);
            Player owner = Bukkit.getPlayer(grave.ownerUuid);
            if (owner != null && owner.isOnline()) {
                MessageUtil.sendConfig(owner, "market.expired-market");
            }
            plugin.getLogger().info("Expired grave " + chestUuid + " moved to black market for " + grave.ownerName);
        });
    }

    /**
     * The grave leaves the cache and its items are queued before the row is deleted; a failed
     * delete is only logged, and the items have already been queued by then.
     */
    private void expireChestToStash(UUID chestUuid, SmartSQLiteManager.GraveData grave) {
        activeGraves.remove(chestUuid);

        Map<Integer, ItemStack> itemsToStore = buildStorePackageItems(grave);
        if (!itemsToStore.isEmpty() && grave.ownerUuid != null) {
            plugin.getItemQueueManager().queueItems(grave.ownerUuid, itemsToStore, "Expired Grave");
        }

        database.deleteGrave(chestUuid).thenAccept(success -> {
            if (!success) {
                plugin.getLogger().warning("Failed to delete expired grave after storing items: " + chestUuid);
            }
        });

        Player owner = grave.ownerUuid != null ? Bukkit.getPlayer(grave.ownerUuid) : null;
        if (owner != null && owner.isOnline()) {
            MessageUtil.sendConfig(owner, "system.chest-expired");
        }
        plugin.getLogger().info("Expired grave " + chestUuid + " moved to stash for " + grave.ownerName);
    }

    /**
     * The delete and the scheduled drop both start without waiting for each other; the drop uses
     * the GraveData already in hand, so it does not depend on the row.
     */
    private void expireChestToDrop(UUID chestUuid, SmartSQLiteManager.GraveData grave) {
        activeGraves.remove(chestUuid);

        database.deleteGrave(chestUuid).thenAccept(success -> {
            if (!success) {
                plugin.getLogger().warning("Failed to delete expired grave after drop: " + chestUuid);
            }
        });

        dropExpiredGraveItemsOrStoreFallback(chestUuid, grave);

        plugin.getLogger().info("Expired grave " + chestUuid + " dropped for " + grave.ownerName);
    }
    
    public void retrieveChest(Player player, UUID chestUuid) {
        handleHologramInteraction(player, chestUuid);
    }
    
    /**
     * Death IDs are positions in getPlayerDeaths, newest first from 1, recomputed on every call,
     * so an ID means the grave at that position right now. A matching record without a UUID ends
     * the search as not found.
     */
    public void retrieveDeathRecord(Player player, int deathId) {
        List<DeathRecord> deaths = getPlayerDeaths(player.getUniqueId());
        for (DeathRecord death : deaths) {
            if (death.getId() != deathId) continue;
            if (death.getUuid() != null) {
                retrieveChest(player, death.getUuid());
                return;
            }
            break;
        }
        MessageUtil.sendConfig(player, "system.chest-not-found");
        plugin.getLogger().info("Player " + player.getName() + " attempted to retrieve unknown death record " + deathId);
    }

    /**
     * Sends the black-market disabled message and logs the attempt; no purchase takes place.
     */
    public void purchaseDeathRecord(Player player, int deathId) {
        MessageUtil.sendConfig(player, "commands.black-market.disabled");
        plugin.getLogger().info("Player " + player.getName() + " attempted to purchase death record " + deathId + " (not implemented)");
    }

    /**
     * XP is given before the items, and the logged count is the number of map entries, not the
     * total stack amounts.
     */
    public void giveItemsToPlayer(Player player, Map<Integer, ItemStack> items, int xpAmount, String source) {
        if (xpAmount > 0) {
            player.giveExp(xpAmount);
        }
        plugin.getItemQueueManager().smartGiveItems(player, items, source);
        plugin.getLogger().info("Distributed items to " + player.getName() +
            " from " + source + " (" + items.size() + " items, " + xpAmount + " XP)");
    }

    @Deprecated
    public void createOverflowChest(Player player, Map<Integer, ItemStack> overflowItems, int xpAmount, String source) {
        // Treat overflow as immediate intake rather than a placed chest.
        giveItemsToPlayer(player, overflowItems, xpAmount, source);
    }
    
    /**
     * Built only from cached graves, sorted ascending by creation time and then reversed, so the
     * newest grave gets ID 1. Records share the cached items map and helmet, and the purchase
     * fields are fixed to 0 or null.
     */
    public List<DeathRecord> getPlayerDeaths(UUID playerUuid) {
        List<DeathRecord> deaths = new ArrayList<>();

        List<SmartSQLiteManager.GraveData> playerGraves = new ArrayList<>();
        for (SmartSQLiteManager.GraveData grave : activeGraves.values()) {
            if (grave.ownerUuid.equals(playerUuid)) {
                playerGraves.add(grave);
            }
        }

        playerGraves.sort(Comparator.comparingLong(g -> g.creationTime));
        Collections.reverse(playerGraves);

        int id = 1;
        for (SmartSQLiteManager.GraveData grave : playerGraves) {
            DeathRecord record = new DeathRecord();
            record.setId(id++);
            record.setUuid(grave.uuid);
            record.setOwnerUuid(grave.ownerUuid);
            record.setOwnerName(grave.ownerName);
            record.setCreationTime(grave.creationTime);
            record.setExpirationTime(grave.expirationTime);
            record.setDeathLocation(grave.location);
            record.setDeathCause(grave.deathCause);
            record.setItemCount(grave.itemCount);
            record.setXpAmount(grave.xpAmount);
            record.setPurchasePrice(0);
            record.setPurchasedByUuid(null);
            record.setPurchaseTimestamp(null);
            record.setItems(grave.items);
            record.setHelmetItem(grave.helmet);
            deaths.add(record);
        }

        return deaths;
    }
    
    /**
     * Same owner filter as getPlayerDeaths, sorted newest first with a reversed comparator; each
     * entry is a new RelishChestData built from the cached grave.
     */
    public List<RelishChestData> getPlayerChests(UUID playerUuid) { 
        List<RelishChestData> chests = new ArrayList<>();

        for (SmartSQLiteManager.GraveData grave : activeGraves.values()) {
            if (grave.ownerUuid.equals(playerUuid)) {
                chests.add(convertGraveToChestData(grave));
            }
        }

        chests.sort(Comparator.comparingLong(RelishChestData::getCreationTime).reversed());
        
        return chests;
    }
    
    /**
     * The grave location becomes the chest's death location, and the items map and helmet are
     * passed by reference, not copied.
     */
    private RelishChestData convertGraveToChestData(SmartSQLiteManager.GraveData grave) {
        RelishChestData chestData = new RelishChestData(grave.uuid);
        chestData.setOwnerUuid(grave.ownerUuid);
        chestData.setOwnerName(grave.ownerName);
        chestData.setDeathLocation(grave.location);
        chestData.setDeathCause(grave.deathCause);
        chestData.setCreationTime(grave.creationTime);
        chestData.setExpirationTime(grave.expirationTime);
        chestData.setXpAmount(grave.xpAmount);
        chestData.setItemCount(grave.itemCount);
        chestData.setPublicAccess(grave.publicAccess);
        chestData.setItems(grave.items);
        chestData.setHelmetItem(grave.helmet);

        return chestData;
    }
    
    public RelishChestData getChest(UUID chestUuid) {
        SmartSQLiteManager.GraveData grave = activeGraves.get(chestUuid);
        return grave != null ? convertGraveToChestData(grave) : null;
    }
    
    /**
     * Returns a new list of new chest objects, so adding to or removing from it does not touch the
     * cache.
     */
    public Collection<RelishChestData> getAllChests() {
        List<RelishChestData> chests = new ArrayList<>();
        for (SmartSQLiteManager.GraveData grave : activeGraves.values()) {
            chests.add(convertGraveToChestData(grave));
        }
        return chests;
    }

    public int getActiveChestCount() {
        return activeGraves.size();
    }
    
    /**
     * Only active when offline timers are off. The stored shutdown time gives the downtime, and
     * each grave's expiration is pushed back by that amount so timers effectively pause. Example:
     * shutdown 1,000,000 ms, now 1,600,000 ms gives 600,000 ms, logged as 600 seconds.
     */
    private void handleServerDowntime() {
        if (config.isOfflineTimerEnabled()) {
            plugin.getLogger().fine("Timers continue offline - no adjustment needed");
            return;
        }
        
        try {
            File shutdownFile = new File(plugin.getDataFolder(), SHUTDOWN_TIME_FILE);
            if (!shutdownFile.exists()) {
                plugin.getLogger().fine("No shutdown time recorded - assuming clean startup");
                return;
            }
            
            String shutdownTimeStr = Files.readString(shutdownFile.toPath()).trim();
            long shutdownTime = Long.parseLong(shutdownTimeStr);
            long currentTime = System.currentTimeMillis();
            long downtime = currentTime - shutdownTime;
            
            // Zero or negative downtime, as when the clock has moved back, skips the adjustment,
            // but the file is still deleted below.
            if (downtime > 0) {
                plugin.getLogger().fine("Server was offline for " + (downtime / 1000) + " seconds");
                
                database.adjustGraveExpirationTimes(downtime).thenAccept(adjustedCount -> {
                    if (adjustedCount > 0) {
                        plugin.getLogger().fine("Adjusted expiration times for " + adjustedCount + " graves due to server downtime");
                    }
                });
            }
            
            // Deleting the file stops a later start from applying the same downtime again. A parse
            // failure jumps to the catch first, so an unreadable file stays in place.
            shutdownFile.delete();
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to handle server downtime: " + e.getMessage());
        }
    }
    
    /**
     * Skipped under the same condition as handleServerDowntime, so the file exists only when the
     * next start will use it. Files.writeString creates or truncates the file.
     */
    public void recordShutdownTime() {
        if (config.isOfflineTimerEnabled()) {
            return;
        }
        
        try {
            File shutdownFile = new File(plugin.getDataFolder(), SHUTDOWN_TIME_FILE);
            Files.writeString(shutdownFile.toPath(), String.valueOf(System.currentTimeMillis()));
            plugin.getLogger().fine("Recorded shutdown time for downtime calculation");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to record shutdown time: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the items map with cloned stacks, dropping null slots, null and air stacks, and
     * slot 39 whenever the dedicated helmet field holds a helmet. Example: {0: sword, 39: cap, 5:
     * air} with an iron helmet becomes {0: sword}, a cloned helmet and itemCount 2. Running it
     * twice gives the same result.
     */
    private void normalizeGraveItems(SmartSQLiteManager.GraveData grave) {
        if (grave == null) {
            return;
        }

        Map<Integer, ItemStack> normalized = new HashMap<>();
        boolean hasHelmet = grave.helmet != null && grave.helmet.getType() != Material.AIR;

        if (grave.items != null) {
            for (Map.Entry<Integer, ItemStack> entry : grave.items.entrySet()) {
                Integer slot = entry.getKey();
                ItemStack stack = entry.getValue();
                if (slot == null || stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                if (hasHelmet && slot == 39) {
                    // Helmet slot should only be represented by dedicated helmet field.
                    continue;
                }
                normalized.put(slot, stack.clone());
            }
        }

        if (!hasHelmet) {
            grave.helmet = null;
        } else {
            grave.helmet = grave.helmet.clone();
        }

        grave.items = normalized;
        recalculateGraveItemCount(grave);
    }

    /**
     * Counts stacks, not item amounts: a stack of 64 dirt counts as 1, and a non-empty helmet adds
     * 1.
     */
    private void recalculateGraveItemCount(SmartSQLiteManager.GraveData grave) {
        if (grave == null) {
            return;
        }
        int count = 0;
        if (grave.items != null) {
            for (ItemStack stack : grave.items.values()) {
                if (stack != null && stack.getType() != Material.AIR) {
                    count++;
                }
            }
        }
        if (grave.helmet != null && grave.helmet.getType() != Material.AIR) {
            count++;
        }
        grave.itemCount = count;
    }
    
    /**
     * Compares squared distances to avoid a square root; radius 5 gives a limit of 25. The world
     * check comes first because Location.distanceSquared throws for locations in different worlds.
     */
    public List<SmartSQLiteManager.GraveData> getNearbyGraves(Location loc, double radius) {
        List<SmartSQLiteManager.GraveData> nearby = new ArrayList<>();
        if (loc == null || loc.getWorld() == null) return nearby;
        double radiusSq = radius * radius;
        for (SmartSQLiteManager.GraveData grave : activeGraves.values()) {
            if (grave.location == null || grave.location.getWorld() == null) continue;
            if (!grave.location.getWorld().equals(loc.getWorld())) continue;
            if (grave.location.distanceSquared(loc) <= radiusSq) {
                nearby.add(grave);
            }
        }
        return nearby;
    }
    
    /**
     * Unlike getPlayerDeaths and getPlayerChests, this skips cached graves with a null owner
     * instead of dereferencing it.
     */
    public int getPlayerActiveGraveCount(UUID playerUuid) {
        int count = 0;
        for (SmartSQLiteManager.GraveData grave : activeGraves.values()) {
            if (grave.ownerUuid != null && grave.ownerUuid.equals(playerUuid)) {
                count++;
            }
        }
        return count;
    }
}
