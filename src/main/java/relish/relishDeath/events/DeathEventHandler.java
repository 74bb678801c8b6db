/*
 * Turns a player's death into a grave record or a drop of loot, and tracks where each online
 * player last stood on solid ground. Move, teleport and join events fill a per-player map of safe
 * spots, and quit clears a player's entry. The death handler reads that map for void deaths, then
 * adjusts the spot away from nearby graves. It splits the inventory and experience into kept and
 * lost parts, and then drops the lost part, skips it, or passes a grave record to the chest
 * manager. All position searches share the same ground and body-space checks, which also back a
 * public safe-teleport finder. Joins respawn holograms and re-show the newest grave notice, and
 * clicks on tagged interaction entities go to the hologram manager.
 */
package relish.relishDeath.events;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.config.ConfigManager;
import relish.relishDeath.data.RelishChestData;
import relish.relishDeath.database.SmartSQLiteManager;
import relish.relishDeath.hologram.ClientSideModernHologram;
import relish.relishDeath.inventory.InventorySnapshot;
import relish.relishDeath.util.MessageUtil;

/**
 * Apart from config and formatting helpers, its only state is the safe-ground map, which the event
 * handlers below read and write.
 */
public class DeathEventHandler implements Listener {

    private final RelishDeath plugin;
    private final ConfigManager config;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Keyed by player UUID; each value is the centre of the top face of a block the player stood
     * on. Entries are replaced as the player moves, removed on quit, and read only when a death
     * counts as a void death.
     */
    private final Map<UUID, Location> lastSafeGroundLocation = new HashMap<>();

    public DeathEventHandler(RelishDeath plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }



    /**
     * MONITOR with ignoreCancelled records only moves that actually went through, after other
     * listeners have had their say.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (event.getTo() == null)
            return;

        // optimization: only check if moved to different block
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves inside the same block, such as a head turn or a step from x 10.2 to 10.9 (block 10
        // both times), return early, so the ground checks run once per block entered.
        if (from.getWorld() == to.getWorld() &&
                from.getBlockX() == to.getBlockX() &&
                from.getBlockY() == to.getBlockY() &&
                from.getBlockZ() == to.getBlockZ()) {
            return;
        }

        updateLastSafeGround(event.getPlayer(), to);
    }

    /**
     * Teleports are recorded as well, because the destination may be in another world, where the
     * move handler has not seen a step yet.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null)
            return;
        updateLastSafeGround(event.getPlayer(), event.getTo());
    }

    /**
     * Keeps the previous entry unless the player is on the ground, the block just below the feet
     * is solid ground, and the spot above it has room for a body.
     */
    private void updateLastSafeGround(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null)
            return;
        if (!player.isOnGround())
            return;

        // Probing 0.1 below the feet finds the supporting block even when the feet are exactly on
        // its top face: feet at Y 64.0 probe Y 63.9, which is block 63.
        Block support = location.clone().subtract(0, 0.1, 0).getBlock();
        if (!isSolidGround(support))
            return;

        // Centres the spot on the block's top face, so block (10, 63, -4) gives (10.5, 64.0,
        // -3.5).
        Location safe = support.getLocation().add(0.5, 1.0, 0.5);
        if (!isSafeTeleportSpot(safe))
            return;

        lastSafeGroundLocation.put(player.getUniqueId(), safe);
    }

    /**
     * HIGHEST priority lets this handler rewrite drops, dropped XP and the keep flags after most
     * other listeners. The order is: pick the grave spot, check permission, choose PvP or normal
     * keep settings, capture the lost items, split the XP, suppress vanilla drops, roll the head
     * drop. It then ends in one of three ways: items are dropped (PvP drop mode or grave limit),
     * nothing happens (nothing to protect), or a grave is created.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        plugin.debug(
                "[DeathEventHandler] onPlayerDeath called for " + (event.getEntity() != null ? event.getEntity().getName() : "null"));
        Player player = event.getEntity();
        if (player == null) {
            plugin.debug("[DeathEventHandler] Player is null, returning");
            return;
        }
        plugin.debug("[DeathEventHandler] Handling death for " + player.getName());

        // The clone keeps the later grave-spot adjustments from touching the player's own location
        // object.
        Location deathLocation = player.getLocation().clone();
        if (deathLocation == null || deathLocation.getWorld() == null) {
            plugin.getLogger().warning("Cannot create RelishChest: invalid death location for player " + player.getName());
            return;
        }

        Location graveLocation = deathLocation.clone(); // Default to death location

        // Handle void deaths and graveLocation logic

        plugin.debug("[DeathEventHandler] Checking if is void death...");
        // For a void death the grave spot is chosen in this order: the recorded safe ground in the
        // same world, then surface searches of growing radius around the death column, then the
        // world spawn.
        if (isVoidDeath(event, deathLocation)) {
            // Try to use the last safe ground location first
            Location lastSafe = lastSafeGroundLocation.get(player.getUniqueId());
            // The world check stops a stale spot from a previous world from putting the grave in a
            // world other than the one the player died in.
            if (lastSafe != null && lastSafe.getWorld() != null && lastSafe.getWorld().equals(deathLocation.getWorld())) {
                graveLocation = lastSafe.clone();
                plugin.debug("Player " + player.getName() + " died in void at Y=" + deathLocation.getBlockY() +
                        ". Using last safe ground location at Y=" + graveLocation.getBlockY() + " [" +
                        graveLocation.getBlockX() + ", " + graveLocation.getBlockY() + ", "
                        + graveLocation.getBlockZ() + "]");
            } else {
                // Progressive search with growing radius
                Location bestLocation = null;
                // Each pass scans a (2r+1)² square of columns: radius 2 checks 25 columns and
                // radius 32 checks 4225. The loop stops at the first radius that finds any
                // surface, so small searches are tried first.
                int[] radii = { 2, 8, 16, 32 };

                for (int radius : radii) {
                    bestLocation = findBestLocationInArea(deathLocation, radius);
                    if (bestLocation != null) {
                        break; // Found the horizontally closest surface spot
                    }
                }

                if (bestLocation != null) {
                    graveLocation = bestLocation;
                    plugin.debug("Player " + player.getName() + " died in void at Y=" + deathLocation.getBlockY() +
                            ". Found best location in radius at Y=" + graveLocation.getBlockY() + " [" +
                            graveLocation.getBlockX() + ", " + graveLocation.getBlockY() + ", "
                            + graveLocation.getBlockZ() + "]");
                } else {
                    // Reached only when all four radii found no solid top block, for example over
                    // open void in an end-like world.
                    graveLocation = getVoidFallbackLocation(deathLocation);
                    plugin.debug("Player " + player.getName() +
                            " died in void but no safe location was recorded. Falling back to world spawn at [" +
                            graveLocation.getBlockX() + ", " + graveLocation.getBlockY() + ", "
                            + graveLocation.getBlockZ() + "]");
                }
            }
        } else {
            // A null result happens only when the location has no world, and then the death spot
            // is kept.
            Location resolved = resolveNonVoidGraveLocation(deathLocation);
            if (resolved != null) {
                graveLocation = resolved;
            }
        }

        // Check for nearby graves to prevent overlap/blocking
        graveLocation = resolveSafeGraveLocation(graveLocation);
        plugin.debug("[DeathEventHandler] Grave location set to " + graveLocation);

        // The permission check comes before any drop or keep flag is touched, so players without
        // it get the normal vanilla death drops.
        if (!player.hasPermission("relishdeath.use")) {
            plugin.debug("[DeathEventHandler] Player " + player.getName()
                    + " doesn't have permission 'relishdeath.use', returning");
            return;
        }

        // Determine death reason for PvP detection
        boolean isPvpDeath = isPvpDeath(event);
        // Determine which settings to use (PvP or normal)
        boolean usePvpSettings = config.isPvpModeEnabled() && isPvpDeath;

        // Get keep settings based on death type
        boolean keepHotbar = usePvpSettings ? config.isPvpKeepHotbarOnDeath() : config.isKeepHotbarOnDeath();
        boolean keepArmor = usePvpSettings ? config.isPvpKeepArmorOnDeath() : config.isKeepArmorOnDeath();
        boolean keepOffhand = usePvpSettings ? config.isPvpKeepOffhandOnDeath() : config.isKeepOffhandOnDeath();
        int keepInventoryPercent = usePvpSettings ? config.getPvpKeepInventoryPercent()
                : config.getKeepInventoryPercent();
        int keepXpPercent = usePvpSettings ? config.getPvpKeepXpPercent() : config.getKeepXpPercent();
        int playerHeadDropPercent = usePvpSettings ? config.getPvpPlayerHeadDropPercent()
                : config.getPlayerHeadDropPercent();
        // Outside PvP settings the mode is fixed to "grave", so the drop branch below can only run
        // for PvP deaths with PvP mode enabled.
        String pvpMode = usePvpSettings ? config.getPvpMode() : "grave"; // "grave" or "drop"

        // Capture inventory snapshot with appropriate config
        InventorySnapshot snapshot = new InventorySnapshot();
        // The snapshot uses these flags and the percentage to decide which items are captured. The
        // captured set is what the grave or the drop receives.
        snapshot.captureWithCustomKeepSettings(player, keepHotbar, keepArmor, keepOffhand, keepInventoryPercent,
                plugin.getLogger());

        // The helmet is read separately because the grave record stores it apart from the other
        // slots.
        Map<Integer, ItemStack> capturedItems = snapshot.getAllItemsExceptHelmet();
        ItemStack capturedHelmet = snapshot.getHelmet();

        plugin.debug("Snapshot created for " + player.getName() + " - " + snapshot.getItemCount() + " items captured");

        // Determine death cause
        String deathCause = resolveDeathCause(event, player);

        // Capture Xp
        int xpAmount = 0;
        if (config.isXpRestorationEnabled()) {
            int totalXp = calculateTotalXP(player.getLevel(), player.getExp());

            // With a partial keep the kept share is rounded up. Example: 10 total XP at 33% keeps
            // ceil(3.3) = 4 and sends 6 to the grave. At 100% nothing is taken and the player's
            // level is left untouched.
            if (keepXpPercent >= 100) {
                xpAmount = 0;
            } else if (keepXpPercent <= 0) {
                xpAmount = totalXp;
                // At 0% all XP goes to the grave, so the player's level and progress bar are reset
                // here. Otherwise the keepLevel flag below would let them keep it as well.
                player.setLevel(0);
                player.setExp(0);
            } else {
                int xpToKeep = (int) Math.ceil(totalXp * (keepXpPercent / 100.0));
                xpAmount = totalXp - xpToKeep;
                // Rewrites the player's level and progress so they hold exactly the kept XP. The
                // lost XP is then carried only by xpAmount.
                setPlayerXP(player, xpToKeep);
            }

            // Stops vanilla from dropping orbs and from resetting the level, so the level left on
            // the player is the kept share computed above.
            event.setDroppedExp(0);
            event.setKeepLevel(true);
        }

        // Clear drops - we'll handle items ourselves
        event.getDrops().clear();

        // Prevent Bukkit from auto-dropping - we manage all items via RelishChest
        event.setKeepInventory(true);

        // The head roll runs before the outcome branches, so a head can drop even when no grave is
        // made and nothing else drops.
        maybeDropPlayerHead(player, graveLocation, playerHeadDropPercent);

        // PvP mode "drop": drop items/xp at the grave location instead of creating a
        // grave
        if (usePvpSettings && pvpMode.equals("drop")) {
            // In drop mode the captured items, the helmet and the lost XP are scattered at the
            // chosen grave spot instead of being stored.
            plugin.debug("PVP mode: dropping items for " + player.getName());

            Location dropLoc = graveLocation;
            for (ItemStack item : capturedItems.values()) {
                if (item != null && item.getType() != Material.AIR) {
                    dropLoc.getWorld().dropItemNaturally(dropLoc, item);
                }
            }
            if (capturedHelmet != null && capturedHelmet.getType() != Material.AIR) {
                dropLoc.getWorld().dropItemNaturally(dropLoc, capturedHelmet);
            }
            if (xpAmount > 0) {
                ExperienceOrb orb = dropLoc.getWorld().spawn(dropLoc, ExperienceOrb.class);
                orb.setExperience(xpAmount);
            }

            // Clear internal snapshot
            snapshot.clearCapturedItems(player);
            // Returning here skips the grave limit, auto-respawn and the chat notification.
            return;
        }

        // Check if snapshot is empty
        plugin.debug("[DeathEventHandler] Checking if snapshot is empty and xp <=0: snapshot.isEmpty()="
                + snapshot.isEmpty() + ", xpAmount=" + xpAmount);
        // No grave is made when nothing was captured and no XP was lost. The notice is sent 5
        // ticks later, and only if the player is still online.
        if (snapshot.isEmpty() && xpAmount <= 0) {
            plugin.debug("No items or XP to protect for " + player.getName() + ", skipping chest creation");
            // Send notification that no chest was created
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    MessageUtil.sendConfig(player, "system.no-grave-needed");
                }
            }, 5L);
            return;
        }

        // Check grave limit
        int maxGraves = config.getMaxGravesPerPlayer();
        plugin.debug("[DeathEventHandler] Max graves: " + maxGraves);
        // A value of -1 means no limit. A value of 0 means every death that reaches this point
        // drops its loot.
        if (maxGraves != -1) {
            int currentGraves = plugin.getRelishChestManager().getPlayerActiveGraveCount(player.getUniqueId());
            plugin.debug("[DeathEventHandler] Current graves: " + currentGraves);
            // At or over the limit, the items, helmet and XP are dropped exactly as in PvP drop
            // mode and the player is told the limit.
            if (currentGraves >= maxGraves) {
                plugin.debug(
                        "Grave limit reached for " + player.getName() + " (" + currentGraves + "/" + maxGraves + ")");

                // Drop items and xp instead of creating a grave
                Location dropLoc = graveLocation;
                for (ItemStack item : capturedItems.values()) {
                    if (item != null && item.getType() != Material.AIR) {
                        dropLoc.getWorld().dropItemNaturally(dropLoc, item);
                    }
                }
                if (capturedHelmet != null && capturedHelmet.getType() != Material.AIR) {
                    dropLoc.getWorld().dropItemNaturally(dropLoc, capturedHelmet);
                }
                if (xpAmount > 0) {
                    ExperienceOrb orb = dropLoc.getWorld().spawn(dropLoc, ExperienceOrb.class);
                    orb.setExperience(xpAmount);
                }

                // Clear internal snapshot
                snapshot.clearCapturedItems(player);

                // Notify player
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline()) {
                        MessageUtil.sendConfig(player, "system.chest-max-limit", "max", String.valueOf(maxGraves));
                    }
                }, 5L);
                return;
            }
        }

        // Calculate expiration time
        plugin.debug("[DeathEventHandler] Creating chest for " + player.getName() + " - " + snapshot.getItemCount()
                + " items, " + xpAmount + " XP");
        // This is an absolute time in epoch milliseconds: the current time plus the player's
        // timer.
        long expirationTime = calculateExpirationTime(player);
        plugin.debug("[DeathEventHandler] Expiration time: " + expirationTime);

        // Create RelishChest data
        RelishChestData chestData = new RelishChestData();
        chestData.setOwnerUuid(player.getUniqueId());
        chestData.setOwnerName(player.getName());
        chestData.setCreationTime(System.currentTimeMillis());
        chestData.setExpirationTime(expirationTime);
        chestData.setItems(capturedItems);
        chestData.setHelmetItem(capturedHelmet);
        chestData.setDeathCause(deathCause);
        // The adjusted grave spot, not the exact death point, is stored as the death location.
        // Notifications and later lookups therefore point at the grave.
        chestData.setDeathLocation(graveLocation);
        chestData.setXpAmount(xpAmount);

        // Store player level/exp
        chestData.setPlayerLevel(player.getLevel());
        // These are read after the XP split above, so they hold the kept level and progress, not
        // the values before death.
        chestData.setPlayerExp(player.getExp());

        // Calculate and cache values immediately
        chestData.calculateCachedValues();

        // Clear internal snapshot
        snapshot.clearCapturedItems(player);

        // Create the chest
        plugin.debug("[DeathEventHandler] Calling createChest with chestData: " + chestData);
        // The grave is created only after the snapshot has been cleared, and it is built from the
        // captured maps kept in chestData.
        plugin.getRelishChestManager().createChest(chestData);

        // Start auto-respawn if enabled
        if (player.isOnline()) {
            // Auto-respawn starts only for players still online at death time.
            plugin.getAutoRespawnManager().startAutoRespawn(player);
        }

        // Send death notification with a delay of 30 ticks
        Location finalGraveLocation = graveLocation;
        // A 30-tick delay (1.5 seconds at 20 ticks per second). The final copy is needed because
        // graveLocation is reassigned above and a lambda can only capture an effectively final
        // variable.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                sendDeathNotification(player, finalGraveLocation, chestData);
            }
        }, 30L);

        plugin.debug(String.format("Death captured: %s at [%d, %d, %d] - %d items, %d XP",
                player.getName(),
                graveLocation.getBlockX(), graveLocation.getBlockY(), graveLocation.getBlockZ(),
                chestData.getItemCount(), xpAmount));
    }

    /**
     * Only direct melee hits from a player count: the last damage must be ENTITY_ATTACK with a
     * Player damager. Arrows and other projectiles carry a different cause and count as normal
     * deaths.
     */
    private boolean isPvpDeath(PlayerDeathEvent event) {
        EntityDamageEvent lastDamage = event.getEntity().getLastDamageCause();
        if (lastDamage != null && lastDamage.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            if (lastDamage instanceof EntityDamageByEntityEvent entityEvent) {
                return entityEvent.getDamager() instanceof Player;
            }
        }
        return false;
    }

    /**
     * Drops a head owned by the victim at the given spot, with the chance set in percent.
     */
    private void maybeDropPlayerHead(Player player, Location dropLocation, int dropPercent) {
        if (player == null || dropLocation == null || dropLocation.getWorld() == null)
            return;
        if (dropPercent <= 0)
            return;

        if (dropPercent < 100) {
            // The roll is uniform over 1 to 100 and the head drops when roll ≤ percent, so 30
            // drops on 30 of the 100 values. At 100 or above the roll is skipped and the head
            // always drops.
            int roll = ThreadLocalRandom.current().nextInt(100) + 1;
            if (roll > dropPercent) {
                plugin.debug("[DeathEventHandler] Player head did not drop for " + player.getName() + " (" + roll + " > "
                        + dropPercent + ")");
                return;
            }
        }

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        // The owner and display name are set only if the item has skull meta; otherwise a plain
        // head still drops.
        if (meta != null) {
            meta.setOwningPlayer(player);
            meta.setDisplayName(player.getName() + "'s Head");
            head.setItemMeta(meta);
        }

        dropLocation.getWorld().dropItemNaturally(dropLocation, head);
        plugin.debug("[DeathEventHandler] Dropped player head for " + player.getName());
    }

    // clicks on a grave's Interaction entity open the grave
    @EventHandler
    public void onGraveInteract(PlayerInteractEntityEvent event) {
        // The event fires once per hand, so only the main hand is handled to open the grave once.
        // Cancelling stops the default interaction with the entity.
        if (event.getHand() == EquipmentSlot.HAND && event.getRightClicked() instanceof Interaction interaction
                && interaction.getScoreboardTags().contains(ClientSideModernHologram.HOLOGRAM_TAG)) {
            event.setCancelled(true);
            plugin.getHologramManager().handleEntityInteraction(event.getPlayer(), interaction);
        }
    }

    /**
     * Shows existing grave holograms to the joining player and seeds their safe-ground entry from
     * the join spot.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        plugin.getHologramManager().spawnForPlayer(player);
        // Seeding here means a void death before the first block-to-block move still has a
        // recorded spot, as long as the player joined standing on solid ground.
        updateLastSafeGround(player, player.getLocation());

        // Notify about newest active grave with a small delay (30 ticks)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline())
                return;

            List<RelishChestData> activeGraves = plugin.getRelishChestManager().getPlayerChests(player.getUniqueId());
            if (activeGraves == null || activeGraves.isEmpty())
                return;

            // Picks the grave with the largest creation time among those that have a location.
            // Graves without one are skipped because the notice needs coordinates.
            RelishChestData latestGrave = activeGraves.stream()
                    .filter(grave -> grave.getDeathLocation() != null)
                    .max(Comparator.comparingLong(RelishChestData::getCreationTime))
                    .orElse(null);

            if (latestGrave != null && latestGrave.getDeathLocation() != null) {
                sendDeathNotification(player, latestGrave.getDeathLocation(), latestGrave);
            }

        }, 30L);
    }

    /**
     * Removes the player's safe-ground entry so the map only holds online players, and logs at
     * fine level if queued items remain.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clean up any tracking
        Player player = event.getPlayer();
        lastSafeGroundLocation.remove(player.getUniqueId());

        // Check if player has queued items
        int queueSize = plugin.getItemQueueManager().getQueueSize(player.getUniqueId());
        if (queueSize > 0) {
            plugin.getLogger().fine(player.getName() + " logged out with " + queueSize + " queued items");
        }
    }

    /**
     * Moves a grave spot so it stays at least 2 blocks from any stored grave within 10 blocks. The
     * spot is returned unchanged when no nearby grave is that close.
     */
    private Location resolveSafeGraveLocation(Location loc) {
        // Distances are compared squared to avoid square roots: 4.0 means 2 blocks, so a grave 1.9
        // blocks away (3.61 squared) blocks the spot.
        double safeRadiusSquared = 4.0; // 2 blocks distance squared (2*2)

        // Collect graves in the surrounding area
        double maxSearchRadius = 10.0;
        List<SmartSQLiteManager.GraveData> areaGraves = plugin
                .getRelishChestManager().getNearbyGraves(loc, maxSearchRadius);

        if (areaGraves.isEmpty())
            return loc;

        // Check if current loc is safe
        boolean originalSafe = true;
        for (SmartSQLiteManager.GraveData existing : areaGraves) {
            if (existing.location != null && existing.location.distanceSquared(loc) < safeRadiusSquared) {
                originalSafe = false;
                break;
            }
        }

        if (originalSafe)
            return loc;

        // Expanding square search for a new spot in 0.5 block steps
        for (int r = 1; r <= 8; r++) {
            // Rings grow from 1 to 8 blocks, and each ring rescans its whole square in 0.5-block
            // steps, so inner offsets are tested again. The first valid candidate in scan order is
            // returned, starting from the (-r, -r) corner, which is not always the nearest one.
            for (double x = -r; x <= r; x += 0.5) {
                for (double z = -r; z <= r; z += 0.5) {
                    // Candidate Y levels: one below, same, one above
                    for (double y = -1.0; y <= 1.0; y += 1.0) {
                        // Half-block offsets differ only in horizontal distance to graves. The
                        // block checks in isSafeTeleportSpot use the block that contains the
                        // point.
                        Location candidate = loc.clone().add(x, y, z);
                        if (isSafeTeleportSpot(candidate)) {
                            // Candidate must keep distance to all nearby graves
                            boolean valid = true;
                            for (SmartSQLiteManager.GraveData existing : areaGraves) {
                                if (existing.location != null
                                        && existing.location.distanceSquared(candidate) < safeRadiusSquared) {
                                    valid = false;
                                    break;
                                }
                            }
                            if (valid)
                                return candidate;
                        }
                    }
                }
            }
        }

        // Reached when no candidate within 8 blocks passes. The grave then keeps its original
        // spot, even though that is near another grave.
        return loc; // Fallback
    }

    /**
     * Check if death occurred in void
     */
    private boolean isVoidDeath(PlayerDeathEvent event, Location location) {
        // If damage cause is void, it's definitely a void death
        if (event != null) {
            // A VOID damage cause is enough on its own, whatever the height of the body.
            EntityDamageEvent lastDamage = event.getEntity().getLastDamageCause();
            if (lastDamage != null && lastDamage.getCause() == EntityDamageEvent.DamageCause.VOID) {
                return true;
            }
        }

        // If location is at void (Y <= minHeight + 1), it's likely a void death
        if (location != null && location.getWorld() != null) {
            int minHeight = location.getWorld().getMinHeight();
            // With a world minimum height of -64 the threshold is -63, so block Y -63 or lower
            // counts as a void death even without void damage.
            int voidThreshold = minHeight + 1; // Threshold for void death
            return location.getBlockY() <= voidThreshold;
        }

        return false;
    }

    /**
     * Get fallback location for void deaths
     */
    private Location getVoidFallbackLocation(Location deathLocation) {
        if (deathLocation == null || deathLocation.getWorld() == null) {
            return deathLocation;
        }

        // Try to get world spawn
        Location spawn = deathLocation.getWorld().getSpawnLocation();
        // First tries the spawn point and a radius-8 search around it, using the same safety rules
        // as every other search.
        Location safeSpawn = findSafeTeleportLocation(spawn);
        if (safeSpawn != null) {
            return safeSpawn;
        }

        // If spawn is not safe, try to find surface
        Block highest = deathLocation.getWorld().getHighestBlockAt(spawn.getBlockX(), spawn.getBlockZ());
        // Next tries the top block of the spawn column, placing the grave one block above it when
        // that block is solid ground.
        if (highest != null && isSolidGround(highest)) {
            return highest.getLocation().add(0, 1, 0);
        }

        // Last resort: Use spawn Y (at least min height + 2 to avoid void)
        Location forced = spawn.clone();
        // Last resort: the spawn Y, raised to at least min height + 2. With a minimum of -64, a
        // spawn at Y -70 becomes -62.
        forced.setY(Math.max(forced.getY(), deathLocation.getWorld().getMinHeight() + 2));
        return forced;
    }

    /**
     * Find best safe location in area around the death location.
     * Searches for surface blocks and returns the one horizontally closest
     * to the death location.
     */
    private Location findBestLocationInArea(Location center, int radius) {
        if (center == null || center.getWorld() == null)
            return null;

        Location bestLocation = null;
        double closestDistanceSq = Double.MAX_VALUE;

        // Search in square area of the given radius
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Columns are offsets from the death block, and each column's top block is found
                // by the world's heightmap, not by scanning down.
                int checkX = center.getBlockX() + x;
                int checkZ = center.getBlockZ() + z;

                // Find highest solid block at this X/Z
                Block highestBlock = center.getWorld().getHighestBlockAt(checkX, checkZ);

                if (highestBlock != null && isSolidGround(highestBlock)) {
                    // The candidate is the block corner one above the top block, so its X/Z are
                    // integers while the centre keeps its fraction.
                    Location candidateLocation = highestBlock.getLocation().add(0, 1, 0);

                    // Calculate horizontal (X/Z) squared distance to death location
                    double dx = candidateLocation.getX() - center.getX();
                    double dz = candidateLocation.getZ() - center.getZ();
                    double distanceSq = dx * dx + dz * dz;

                    // Strict comparison keeps the first column found on a tie, which is the one
                    // with the lowest X offset and then the lowest Z offset.
                    if (distanceSq < closestDistanceSq) {
                        closestDistanceSq = distanceSq;
                        bestLocation = candidateLocation;
                    }
                }
            }
        }

        return bestLocation;
    }

    /**
     * Check if a block is solid ground (not water, lava, or non-solid)
     */
    private boolean isSolidGround(Block block) {
        if (block == null || block.getType() == Material.AIR) {
            return false;
        }

        // Null, air and non-solid blocks are rejected before the hazard name checks.
        Material type = block.getType();

        // Check if it's a solid block
        if (!type.isSolid()) {
            return false;
        }

        // Exclude dangerous blocks
        return !type.name().contains("WATER") &&
                !type.name().contains("LAVA") &&
                !type.name().contains("MAGMA") &&
                type != Material.FIRE &&
                type != Material.SOUL_FIRE &&
                type != Material.CACTUS;
    }

    /**
     * Find a safe location for respawn teleportation with default search radius.
     * Public utility method that can be used by other classes.
     */
    public Location findSafeTeleportLocation(Location target) {
        // Uses a default search radius of 8 blocks.
        return findSafeTeleportLocation(target, 8);
    }

    /**
     * Find a safe location for respawn teleportation with a specific search
     * radius.
     */
    public Location findSafeTeleportLocation(Location target, int radius) {
        // Calls the full search with no extra filter, so every safe candidate is accepted.
        return findSafeTeleportLocation(target, radius, null);
    }

    /**
     * Find a safe respawn/teleport location near a target.
     *
     * @param target target location (block/corner)
     * @param radius max XZ search radius (clamped to 32)
     * @param accept optional predicate allowing callers to skip certain
     *               candidates
     */
    public Location findSafeTeleportLocation(Location target, int radius, Predicate<Location> accept) {
        if (target == null || target.getWorld() == null)
            return null;

        // The radius is clamped to 0..32: 50 becomes 32 and -3 becomes 0, which still checks the
        // target and the block above it.
        radius = Math.max(0, Math.min(radius, 32));
        Predicate<Location> predicate = accept == null ? (loc) -> true : accept;

        // The target itself wins if it is safe, so the box search below only runs when it is not.
        if (predicate.test(target) && isSafeTeleportSpot(target)) {
            return target.clone();
        }

        // Try to find safe spot around the target (box search)
        Location best = null;
        double bestDistSq = Double.MAX_VALUE;

        // Simple search: x, z offsets
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Check feet level (Y) and +1 level (Y+1)
                Location checkLoc = target.clone().add(x, 0, z);

                // Check 0 and 1 offset
                if (predicate.test(checkLoc) && isSafeTeleportSpot(checkLoc)) {
                    // Distance uses only the integer offsets. On a tie the first candidate found
                    // is kept, so within one column the feet-level spot beats the one above.
                    double distSq = x * x + z * z;
                    if (distSq < bestDistSq) {
                        bestDistSq = distSq;
                        best = checkLoc.clone();
                    }
                }

                Location upOne = checkLoc.clone().add(0, 1, 0);
                if (predicate.test(upOne) && isSafeTeleportSpot(upOne)) {
                    double distSq = x * x + z * z;
                    if (distSq < bestDistSq) {
                        bestDistSq = distSq;
                        best = upOne.clone();
                    }
                }
            }
        }

        return best;
    }

    /**
     * Finds a grave spot near a normal death: the death block's centre if it is safe, otherwise
     * the best spot within 3 blocks, otherwise the first safe spot up to 20 blocks above.
     */
    private Location resolveNonVoidGraveLocation(Location deathLocation) {
        if (deathLocation == null || deathLocation.getWorld() == null)
            return null;

        // Centres the death block horizontally and keeps the original yaw and pitch for the stored
        // location.
        Location base = deathLocation.getBlock().getLocation().add(0.5, 0.0, 0.5);
        base.setYaw(deathLocation.getYaw());
        base.setPitch(deathLocation.getPitch());

        if (isSafeTeleportSpot(base))
            return base;

        int radius = 3;
        Location best = null;
        double bestScore = Double.MAX_VALUE;
        int baseY = base.getBlockY();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int distSq = dx * dx + dz * dz;
                // Skipping offsets with dx² + dz² > 9 turns the square into a disc: (3, 0) is kept
                // but (3, 1) and (2, 3) are not.
                if (distSq > radius * radius)
                    continue;

                for (int dy = 0; dy <= 1; dy++) {
                    Location candidate = base.clone().add(dx, dy, dz);
                    if (isSafeTeleportSpot(candidate)) {
                        // A level change adds 0.25 to the score. Example: one block over at one
                        // level up scores 1.25 and beats one block diagonally at the same level,
                        // which scores 2.
                        double score = distSq + (Math.abs(candidate.getBlockY() - baseY) * 0.25);
                        if (best == null || score < bestScore) {
                            best = candidate.clone();
                            bestScore = score;
                        }
                    }
                }

                // One level down is also tried with the same score rule, so upward and downward
                // changes cost the same.
                Location downOne = base.clone().add(dx, -1.0, dz);
                if (isSafeTeleportSpot(downOne)) {
                    double score = distSq + (Math.abs(downOne.getBlockY() - baseY) * 0.25);
                    if (best == null || score < bestScore) {
                        best = downOne.clone();
                        bestScore = score;
                    }
                }
            }
        }

        if (best != null) {
            return best;
        }

        Location upScan = base.clone();
        // The upward scan stops at 20 blocks above the base or at max height - 3, whichever is
        // lower, so the feet, head and ground checks stay inside the world.
        int maxY = deathLocation.getWorld().getMaxHeight() - 3;
        for (int y = upScan.getBlockY(); y <= Math.min(maxY, upScan.getBlockY() + 20); y++) {
            upScan.setY(y);
            if (isSafeTeleportSpot(upScan)) {
                return upScan.clone();
            }
        }

        // If every search fails, the centred death block is returned even though it did not pass
        // the safety check.
        return base;
    }

    /**
     * Safety check for a candidate spot:
     * - Feet and head blocks must be free (AIR-like)
     * - Ground below must be solid and not dangerous
     */
    private boolean isSafeTeleportSpot(Location location) {
        if (location == null || location.getWorld() == null)
            return false;

        // The location counts as the feet block. The spot also needs a free head block above it
        // and solid ground below it.
        Block feet = location.getBlock();
        Block head = location.clone().add(0, 1, 0).getBlock();
        Block ground = location.clone().add(0, -1, 0).getBlock();

        // Ground must be solid and not water/lava/etc.
        if (!isSolidGround(ground)) {
            return false;
        }

        // Feet and head must be free
        if (!isAirOrSafe(feet) || !isAirOrSafe(head)) {
            return false;
        }

        return true;
    }

    /**
     * Block is considered safe for a player body if it is air-like or passable and
     * not a known hazard.
     */
    private boolean isAirOrSafe(Block block) {
        if (block == null)
            return false;

        Material type = block.getType();
        // Every kind of air is accepted at once, including the void air found below the world.
        if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) {
            return true;
        }

        // Reject solid non-air or known hazardous blocks
        if (type.isSolid()) {
            // Any solid block, including leaves and glass, fills the body space and is rejected.
            return false;
        }
        // Name matching rejects any WATER or LAVA material, such as water plants or lava
        // cauldrons.
        if (type.name().contains("WATER") || type.name().contains("LAVA")) {
            return false;
        }

        // Reject common hazards explicitly
        if (type == Material.FIRE ||
                type == Material.SOUL_FIRE ||
                type == Material.CACTUS ||
                type == Material.SWEET_BERRY_BUSH) {
            return false;
        }

        // Other passable blocks are acceptable (tall grass, flowers, etc.)
        return true;
    }

    /**
     * Calculate total XP from level and progress
     */
    private int calculateTotalXP(int level, float progress) {
        int xp = 0;

        // XP required for each level
        for (int i = 0; i < level; i++) {
            if (i <= 15) {
                // The cost to go from level i to i+1 is 2i+7 for i ≤ 15, 5i−38 for i ≤ 30, and
                // 9i−158 above that.
                xp += (2 * i + 7);
            } else if (i <= 30) {
                xp += (5 * i - 38);
            } else {
                xp += (9 * i - 158);
            }
        }

        // Add XP for current level progress
        if (level <= 15) {
            // The partial bar is progress times the cost of the current level, truncated. Example:
            // level 2 at 0.5 gives 7 + 9 = 16, plus (int)(11 × 0.5) = 5, for 21.
            xp += (int) ((2 * level + 7) * progress);
        } else if (level <= 30) {
            xp += (int) ((5 * level - 38) * progress);
        } else {
            xp += (int) ((9 * level - 158) * progress);
        }

        return xp;
    }

    /**
     * Set XP for a player based on total XP amount
     */
    private void setPlayerXP(Player player, int totalXp) {
        // Zero or negative input clears the level and the bar.
        if (totalXp <= 0) {
            player.setLevel(0);
            player.setExp(0);
            return;
        }

        // Calculate level from XP
        int level = 0;
        int xpForCurrentLevel = 0;
        int xpRemaining = totalXp;

        // Takes away the level costs until the rest is smaller than the next cost. Each cost is at
        // least 7, so the loop always ends. Example: 21 gives level 2 with 5 left out of 11.
        while (xpRemaining > 0) {
            int xpForNextLevel;
            if (level <= 15) {
                xpForNextLevel = (2 * level + 7);
            } else if (level <= 30) {
                xpForNextLevel = (5 * level - 38);
            } else {
                xpForNextLevel = (9 * level - 158);
            }

            if (xpRemaining < xpForNextLevel) {
                xpForCurrentLevel = xpForNextLevel;
                break;
            }

            xpRemaining -= xpForNextLevel;
            level++;
        }

        player.setLevel(level);
        if (xpForCurrentLevel > 0) {
            // The bar is the rest divided by the cost of the level reached: 5/11 ≈ 0.45. When the
            // XP exactly fills a level, as with 16, the loop ends with nothing left and the bar is
            // 0.
            player.setExp((float) xpRemaining / xpForCurrentLevel);
        } else {
            player.setExp(0);
        }
    }

    /**
     * Resolve death cause from event
     */
    private String resolveDeathCause(PlayerDeathEvent event, Player player) {
        String deathMessage = event.getDeathMessage();
        if (deathMessage != null && !deathMessage.isBlank()) {
            // The vanilla death message is preferred and is sanitized before later MiniMessage
            // rendering.
            return MessageUtil.sanitizeForMiniMessage(deathMessage);
        }

        EntityDamageEvent lastDamage = player.getLastDamageCause();
        if (lastDamage != null && lastDamage.getCause() != null) {
            // With no message, the damage cause name is used with spaces, so ENTITY_ATTACK becomes
            // "ENTITY ATTACK".
            return MessageUtil.sanitizeForMiniMessage(lastDamage.getCause().name().replace("_", " "));
        }

        return "Unknown";
    }

    /**
     * Calculate expiration time based on player's permission timer
     */
    private long calculateExpirationTime(Player player) {
        long currentTime = System.currentTimeMillis();
        // Long.MAX_VALUE is the signal for no permission timer. It is swapped for the default
        // timer, so the sum below cannot overflow that way.
        long timerMs = config.getTimerForPlayer(player);

        if (timerMs == Long.MAX_VALUE) {
            // No permission timer: fall back to the default timer
            timerMs = config.getDefaultTimerMs();
            plugin.debug(
                    "Using default timer for " + player.getName() + ": " + (timerMs / 60000) + " minutes");
        } else {
            plugin.debug(
                    "Timer set for " + player.getName() + ": " + (timerMs / 60000) + " minutes");
        }

        // Example: a 30-minute timer is 1,800,000 ms added to the current time.
        return currentTime + timerMs;
    }

    /**
     * Send death notification to player
     */
    private void sendDeathNotification(Player player, Location location, RelishChestData chestData) {
        // Does nothing when death-location chat is turned off, including the notice re-sent on
        // join.
        if (!config.isDeathLocationChatEnabled()) {
            return;
        }

        // Get biome
        String biome = "Unknown";
        try {
            // A biome key like dark_forest becomes "Dark forest". Any lookup exception keeps
            // "Unknown" and is logged at fine level.
            biome = location.getBlock().getBiome().getKey().getKey().replace("_", " ");
            if (biome.length() > 0) {
                biome = Character.toUpperCase(biome.charAt(0)) + biome.substring(1);
            }
        } catch (Exception e) {
            plugin.getLogger().fine("Failed to get biome: " + e.getMessage());
        }

        // The coordinates use block values, so a grave at (10.5, 64.0, -3.5) is shown as [10, 64,
        // -4].
        String worldName = location.getWorld() != null ? location.getWorld().getName() : "Unknown";
        String coords = String.format("%s [%d, %d, %d]",
                worldName,
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ());

        // ═══════════════════════════════════════════════════
        // NOTIFICATION WITH MINIMESSAGE
        // ═══════════════════════════════════════════════════

        MessageUtil.sendConfig(player, "system.empty-line");

        // Title
        player.sendMessage(miniMessage.deserialize(
                MessageUtil.getConfig("death.notification.title", "biome", biome)));

        // Death location info
        player.sendMessage(miniMessage.deserialize(
                MessageUtil.getConfig("death.notification.location", "coords", coords,
                        "cause", chestData.getDeathCause())));

        // Items and time
        player.sendMessage(miniMessage.deserialize(
                MessageUtil.getConfig("death.notification.protected",
                        "items", String.valueOf(chestData.getItemCount()),
                        "xp", String.valueOf(chestData.getXpAmount()),
                        "time", chestData.getFormattedCountdown())));

        MessageUtil.sendConfig(player, "system.empty-line");

        // ═══════════════════════════════════════════════════
        // COMPACT ACTION BUTTONS (Single Line)
        // ═══════════════════════════════════════════════════

        String actionFormat = MessageUtil.getConfig("death.notification.actions.format");
        List<Component> actions = new ArrayList<>();

        // Locate (if same world)
        boolean canLocate = location != null && player.getWorld() != null
                && location.getWorld() != null
                && player.getWorld().equals(location.getWorld());
        // Locate is offered only when the player is in the grave's world, since a direction or
        // distance across worlds has no meaning.
        if (canLocate) {
            actions.add(miniMessage.deserialize(
                    actionFormat.replace("{action}", MessageUtil.getConfig("death.notification.actions.locate"))));
        }

        // Teleport (if permission/op)
        if (player.isOp() || player.hasPermission("relishdeath.teleport")) {
            actions.add(miniMessage.deserialize(
                    actionFormat.replace("{action}", MessageUtil.getConfig("death.notification.actions.teleport"))));
        }

        // Restore (if permission/op)
        if (player.isOp() || player.hasPermission("relishdeath.restore")) {
            actions.add(miniMessage.deserialize(
                    actionFormat.replace("{action}", MessageUtil.getConfig("death.notification.actions.restore"))));
        }

        // Unlock (always shown)
        actions.add(miniMessage.deserialize(
                actionFormat.replace("{action}", MessageUtil.getConfig("death.notification.actions.unlock"))));

        // Send all buttons in one line
        if (!actions.isEmpty()) {
            // Joins the buttons with gray separators into one component, so they show on a single
            // chat line. The list always holds at least the unlock button.
            Component actionBar = Component.empty();
            for (int i = 0; i < actions.size(); i++) {
                if (i > 0) {
                    actionBar = actionBar.append(miniMessage.deserialize(" <dark_gray>|</dark_gray> "));
                }
                actionBar = actionBar.append(actions.get(i));
            }
            player.sendMessage(actionBar);
        }

        MessageUtil.sendConfig(player, "system.empty-line");

        // Play sound if enabled
        if (config.isSoundEnabled()) {
            // The low pitch of 0.5 plays the pling an octave lower than normal, at the player's
            // own position.
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 0.5f);
        }
    }
}
