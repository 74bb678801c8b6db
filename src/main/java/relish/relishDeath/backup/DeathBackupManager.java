/*
 * Creates, loads, deletes and restores death backups that SmartSQLiteManager stores. There are two
 * ways to create a backup. createBackupFromGrave is gated by the admin_recovery license feature
 * and saves data handed over by the grave code. createDeathBackup reads the live player inventory
 * on the calling thread and saves it inside an async task. After either save, retention is
 * applied: age-based deletion and a per-player cap, each only when its config value is above zero.
 * The load methods rebuild DeathBackup objects from stored rows, while restore runs on the main
 * thread and sends items that would land on occupied slots to an overflow chest.
 */
package relish.relishDeath.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.database.SmartSQLiteManager;

/**
 * Manages death backups - automatically creates backups of player state when they die.
 * Uses SmartSQLiteManager for database storage.
 */
public class DeathBackupManager {

    private final RelishDeath plugin;
    private final SmartSQLiteManager database;

    public DeathBackupManager(RelishDeath plugin) {
        this.plugin = plugin;
        // The database reference is taken once here, so the plugin's SQLite manager must exist
        // before this manager is constructed.
        this.database = plugin.getSmartSQLiteManager();
    }

    /**
     * Creates a backup from the graves feature flow (same data as the grave) when
     * admin_recovery is allowed. This does not affect grave creation.
     */
    public void createBackupFromGrave(
            UUID playerUuid,
            String playerName,
            Location deathLocation,
            String deathCause,
            Map<Integer, ItemStack> items,
            ItemStack helmet,
            int level,
            float exp,
            int totalXp
    ) {
        plugin.debug("[DeathBackupManager] createBackupFromGrave called for " + playerName);
        // The license check comes first; without admin_recovery nothing is copied or saved.
        boolean canUseAdminRecovery = plugin.getLicenseManager().canUseFeature("admin_recovery");
        plugin.debug("[DeathBackupManager] Can use admin_recovery feature? " + canUseAdminRecovery);

        if (!canUseAdminRecovery) {
            plugin.debug("[DeathBackupManager] Skipping backup creation for " + playerName + " (no admin_recovery access)");
            return;
        }

        // Copied so that adding the helmet below does not change the caller's map; a null map
        // becomes empty.
        Map<Integer, ItemStack> fullInventory = new HashMap<>(items == null ? Map.of() : items);
        if (helmet != null && helmet.getType() != Material.AIR) {
            // Slot 39 is the helmet slot in Bukkit's player inventory numbering. A passed helmet
            // replaces any item already mapped to 39.
            fullInventory.put(39, helmet.clone());
        }

        // Skips the save when there is nothing to recover: no items and no positive total XP.
        if (fullInventory.isEmpty() && totalXp <= 0) {
            return;
        }

        // Each grave-based save gets a new backup id, so repeated calls create separate rows.
        UUID backupId = UUID.randomUUID();
        database.saveBackup(
                backupId,
                playerUuid,
                playerName,
                deathLocation,
                deathCause,
                System.currentTimeMillis(),
                level,
                exp,
                totalXp,
                fullInventory
        ).thenAcceptAsync(success -> {
            // Retention runs only after a successful save, so a failed write triggers no
            // deletions. The new row already exists when the per-player cap is applied, so it
            // counts toward that cap.
            if (success) {
                plugin.debug("Saved death backup for " + playerName + " with " + fullInventory.size() + " items");
                // The config value is an age in hours, and zero or less disables age-based
                // deletion.
                if (plugin.getConfigManager().getBackupAutoDeleteHours() > 0) {
                    database.deleteOldBackups(plugin.getConfigManager().getBackupAutoDeleteHours());
                }
                // Zero or less disables the per-player cap.
                if (plugin.getConfigManager().getMaxBackupsPerPlayer() > 0) {
                    database.deleteExtraBackupsForPlayer(playerUuid, plugin.getConfigManager().getMaxBackupsPerPlayer());
                }
            } else {
                plugin.getLogger().warning("Failed to save death backup for " + playerName);
            }
        });
    }

    /**
     * Creates a death backup for a player.
     *
     * @param player The player who died
     * @param deathCause The cause of death
     * @return CompletableFuture with the created backup
     */
    public CompletableFuture<DeathBackup> createDeathBackup(Player player, String deathCause) {
        // Read the player's inventory and state here, on the main thread (the death event)
        PlayerInventory inv = player.getInventory();
        Map<Integer, ItemStack> inventory = new HashMap<>();
        // Slots 0–40 cover the main inventory and hotbar, armor at 36–39 and the off-hand at 40.
        // Null and AIR slots are left out, and the rest are cloned so later inventory changes
        // (such as drops) do not alter the snapshot.
        for (int i = 0; i < 41; i++) { // include off-hand (40)
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                inventory.put(i, item.clone());
            }
        }

        // Converts the level and progress into a total XP amount; see calculateTotalXP for the
        // formula and a worked example.
        int totalXp = calculateTotalXP(player.getLevel(), player.getExp());

        // Built before the async task, so every value is read from the player now; the constructor
        // also stamps the death time.
        DeathBackup backup = new DeathBackup(
                player.getUniqueId(),
                player.getName(),
                player.getLocation(),
                deathCause,
                inventory,
                player.getLevel(),
                player.getExp(),
                totalXp
        );

        // Runs on the common ForkJoinPool. Any exception is logged and the future completes with
        // null rather than exceptionally, so callers must check for null.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Save to database asynchronously
                saveBackupToDatabase(backup);
                // Apply retention limits
                if (plugin.getConfigManager().getBackupAutoDeleteHours() > 0) {
                    database.deleteOldBackups(plugin.getConfigManager().getBackupAutoDeleteHours());
                }
                if (plugin.getConfigManager().getMaxBackupsPerPlayer() > 0) {
                    database.deleteExtraBackupsForPlayer(player.getUniqueId(), plugin.getConfigManager().getMaxBackupsPerPlayer());
                }

                plugin.debug("Created death backup for " + player.getName() + " with " + backup.getItemCount() + " items");
                return backup;

            } catch (Exception e) {
                plugin.getLogger().severe("Failed to create death backup for " + player.getName() + ": " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        });
    }

    /**
     * Saves a backup to the database asynchronously.
     *
     * @param backup The backup to save
     */
    private void saveBackupToDatabase(DeathBackup backup) {
        // The try only catches exceptions thrown while starting the save. If the returned future
        // completes exceptionally, the thenAccept callback is skipped and nothing is logged here.
        try {
            // The saved timestamp is the current time, while the backup's other fields come from
            // the DeathBackup object.
            database.saveBackup(
                    backup.getBackupId(),
                    backup.getPlayerUuid(),
                    backup.getPlayerName(),
                    backup.getDeathLocation(),
                    backup.getDeathCause(),
                    System.currentTimeMillis(),
                    backup.getLevel(),
                    backup.getExp(),
                    backup.getTotalXp(),
                    backup.getInventory()
            ).thenAccept(success -> {
                if (success) {
                    plugin.debug("Successfully saved death backup to database: " + backup.getBackupId());
                } else {
                    plugin.getLogger().warning("Failed to save death backup to database: " + backup.getBackupId());
                }
            });
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save backup to database: " + e.getMessage());
        }
    }

    /**
     * Triggers an immediate backup retention cleanup (if enabled).
     */
    public void cleanupOldBackupsOnStartup() {
        // Applies the same age rule used after each save, once, for backups left over from earlier
        // runs.
        if (plugin.getConfigManager().getBackupAutoDeleteHours() > 0) {
            database.deleteOldBackups(plugin.getConfigManager().getBackupAutoDeleteHours());
        }
    }

    /**
     * Deletes a backup by ID from the database.
     */
    public CompletableFuture<Boolean> deleteBackup(UUID backupUuid) {
        // Returns the database future unchanged.
        return database.deleteBackup(backupUuid);
    }

    /**
     * Gets all backups for a specific player.
     *
     * @param playerUuid The player UUID
     * @return CompletableFuture with list of backups
     */
    public CompletableFuture<List<DeathBackup>> getPlayerBackups(UUID playerUuid) {
        // Each stored row becomes a DeathBackup. A row that throws during conversion is logged and
        // skipped, so one bad row does not lose the others.
        return database.getPlayerBackups(playerUuid).thenApply(backupDataList -> {
            List<DeathBackup> backups = new ArrayList<>();
            for (SmartSQLiteManager.BackupData backupData : backupDataList) {
                try {
                    DeathBackup backup = new DeathBackup(
                            backupData.ownerUuid,
                            backupData.ownerName,
                            backupData.location,
                            backupData.deathCause,
                            backupData.items,
                            backupData.level,
                            backupData.expProgress,
                            backupData.xpAmount
                    );
                    // Must follow construction: the constructor sets a random id and the current
                    // time, and these two calls replace them with the stored values.
                    backup.setBackupId(backupData.uuid);
                    backup.setDeathTime(backupData.deathTime);
                    backups.add(backup);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to convert backup data: " + e.getMessage());
                }
            }
            plugin.debug("Loaded " + backups.size() + " death backups for player " + playerUuid);
            return backups;
        });
    }

    /**
     * Gets all backups from the database.
     *
     * @return CompletableFuture with list of all backups
     */
    public CompletableFuture<List<DeathBackup>> getAllBackups() {
        // Uses the same row conversion and skip-on-error rule as getPlayerBackups, applied to
        // every stored backup.
        return database.getAllBackups().thenApply(backupDataList -> {
            List<DeathBackup> backups = new ArrayList<>();
            for (SmartSQLiteManager.BackupData backupData : backupDataList) {
                try {
                    DeathBackup backup = new DeathBackup(
                            backupData.ownerUuid,
                            backupData.ownerName,
                            backupData.location,
                            backupData.deathCause,
                            backupData.items,
                            backupData.level,
                            backupData.expProgress,
                            backupData.xpAmount
                    );
                    backup.setBackupId(backupData.uuid);
                    backup.setDeathTime(backupData.deathTime);
                    backups.add(backup);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to convert backup data: " + e.getMessage());
                }
            }
            plugin.debug("Loaded " + backups.size() + " death backups from database");
            return backups;
        });
    }

    /**
     * Restores a player from a death backup.
     * This directly applies the backup item data to the player's inventory.
     *
     * @param player The player to restore
     * @param backup The backup to restore from
     */
    public void restorePlayerFromBackup(Player player, DeathBackup backup) {
        // Scheduled on the server main thread for the next tick, because inventory and XP changes
        // are made there. The method returns before the restore has happened.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                PlayerInventory inv = player.getInventory();
                // Track overflow items so nothing is overwritten silently
                Map<Integer, ItemStack> overflowItems = new HashMap<>();

                // Restore inventory
                for (Map.Entry<Integer, ItemStack> entry : backup.getInventory().entrySet()) {
                    int slot = entry.getKey();
                    ItemStack item = entry.getValue();
                    if (item != null) {
                        ItemStack existing = inv.getItem(slot);
                        // Occupied slots are never overwritten. For example, if the backup has a
                        // sword at slot 0 and the player now holds a pickaxe there, the sword goes
                        // into overflowItems under key 0.
                        if (existing != null && existing.getType() != Material.AIR) {
                            overflowItems.put(slot, item.clone());
                            continue;
                        }
                        inv.setItem(slot, item.clone());
                    }
                }

                // Restore experience
                player.setLevel(backup.getLevel());
                player.setExp(backup.getExp());

                // Update player
                player.updateInventory();

                // Spawn overflow chest if needed
                if (!overflowItems.isEmpty()) {
                    // The chest is created only when at least one backup item hit an occupied
                    // slot.
                    plugin.getRelishChestManager().createOverflowChest(player, overflowItems, 0, "Backup Restore Overflow");
                }

                plugin.getLogger().info("Restored " + player.getName() + " from death backup: " + backup.getBackupId() +
                    (overflowItems.isEmpty() ? "" : " (" + overflowItems.size() + " overflow items)"));

            } catch (Exception e) {
                plugin.getLogger().severe("Failed to restore player from backup: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Calculates total XP from level and progress.
     */
    private int calculateTotalXP(int level, float progress) {
        // Adds the XP cost of each completed level, using one of three bands: 2i+7 up to level 15,
        // 5i−38 up to 30, and 9i−158 above that. It then adds the truncated fraction of the
        // current level's cost. For example, level 2 with progress 0.5 gives 7 + 9 = 16, plus
        // (2·2+7)·0.5 = 5.5 truncated to 5, for a total of 21.
        int xp = 0;
        for (int i = 0; i < level; i++) {
            if (i <= 15) xp += 2 * i + 7;
            else if (i <= 30) xp += 5 * i - 38;
            else xp += 9 * i - 158;
        }
        // The band is chosen by the current level, matching the cost of the level in progress;
        // level 16 uses 5·16−38 = 42.
        if (level <= 15) {
            xp += (int) ((2 * level + 7) * progress);
        } else if (level <= 30) {
            xp += (int) ((5 * level - 38) * progress);
        } else {
            xp += (int) ((9 * level - 158) * progress);
        }
        return xp;
    }
}
