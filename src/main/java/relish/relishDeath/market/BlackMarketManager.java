/*
 * Runs the black market: it reads market records through the SQLite manager, turns them into
 * listings for display, sells them to players and sweeps out expired records on a repeating server
 * timer. The constructor starts the timer at once, and stop cancels it. Both the sweep and a
 * purchase delete the record first and act on it (backup, item queue, payment) only when the
 * delete reports success. Database results arrive as futures, and item queue calls and purchase
 * follow-up are moved onto the main server thread with runTask.
 */
package relish.relishDeath.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.database.SmartSQLiteManager;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.SoundUtil;

/**
 * Manages black market listings.
 */
public class BlackMarketManager {
    private final RelishDeath plugin;
    /**
     * Repeating sweep task; null after stop.
     */
    private BukkitTask expirationTask;

    public BlackMarketManager(RelishDeath plugin) {
        this.plugin = plugin;
        startExpirationTask();
    }

    public void stop() {
        // Clearing the handle makes a second call do nothing.
        if (expirationTask != null) {
            expirationTask.cancel();
            expirationTask = null;
        }
    }

    private void startExpirationTask() {
        // Delays are in ticks: the first run comes after 1200 (about a minute at 20 ticks per
        // second), then one every 12000 (about ten minutes). The catch covers only the synchronous
        // part, because the future callbacks run later.
        expirationTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                processExpiredListings();
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to process expired black market listings: " + t.getMessage());
            }
        }, 1200L, 12000L);
    }

    private void processExpiredListings() {
        // The sweep runs only when both license features are available and the economy,
        // marketplace and black-market switches are all on.
        if (!plugin.getLicenseManager().canUseFeature("black_market")
                || !plugin.getLicenseManager().canUseFeature("admin_recovery")) {
            return;
        }
        if (!plugin.getEconomyManager().isEnabled()
                || !plugin.getConfigManager().isMarketplaceEnabled()
                || !plugin.getConfigManager().isBlackMarketEnabled()) {
            return;
        }

        // The configured hours only switch the sweep on or off here. Each record's own stored
        // expirationTime decides whether it has expired.
        long expirationHours = plugin.getConfigManager().getBlackMarketExpirationHours();
        if (expirationHours <= 0) {
            return;
        }

        // Taken once before the query, so every record in one sweep is compared against the same
        // instant.
        long now = System.currentTimeMillis();
        plugin.getSmartSQLiteManager().getAllMarketItems().thenAccept(items -> {
            if (items == null || items.isEmpty()) {
                return;
            }
            for (SmartSQLiteManager.GraveData data : items) {
                if (data == null || data.uuid == null || data.ownerUuid == null) {
                    continue;
                }
                long expiresAt = data.expirationTime;
                // A record with no positive expiry is never swept. Others are swept once now
                // reaches expiresAt, for example now equal to expiresAt counts as expired.
                if (expiresAt <= 0 || expiresAt == -1 || now < expiresAt) {
                    continue;
                }

                // Only non-null, non-air stacks are cloned. A record holding nothing else is still
                // moved, but with an empty map, and the queue step below is skipped.
                Map<Integer, ItemStack> toStore = new HashMap<>();
                if (data.items != null) {
                    for (Map.Entry<Integer, ItemStack> entry : data.items.entrySet()) {
                        ItemStack item = entry.getValue();
                        if (item != null && item.getType() != Material.AIR) {
                            toStore.put(entry.getKey(), item.clone());
                        }
                    }
                }

                UUID listingId = data.uuid;
                UUID ownerUuid = data.ownerUuid;
                String ownerName = data.ownerName == null ? data.ownerUuid.toString() : data.ownerName;
                Location location = data.location;
                String cause = "Black Market Expired: " + (data.deathCause == null ? "Unknown" : data.deathCause);
                int xpAmount = data.xpAmount;

                Map<Integer, ItemStack> storeSnapshot = new HashMap<>(toStore);
                // Deleting first means a record that is already gone, for example because it was
                // bought meanwhile, returns false and gets no backup or queued items.
                plugin.getSmartSQLiteManager().deleteMarketListing(listingId).thenAccept(deleted -> {
                    if (!deleted) {
                        return;
                    }
                    // The backup reuses the listing id and prefixes the cause so the expiry path
                    // can be told apart. It is saved from the future callback, not on the main
                    // thread.
                    plugin.getSmartSQLiteManager().saveBackup(
                            listingId,
                            ownerUuid,
                            ownerName,
                            location,
                            cause,
                            System.currentTimeMillis(),
                            0,
                            0.0f,
                            xpAmount,
                            storeSnapshot
                    );
                    if (!storeSnapshot.isEmpty()) {
                        // Queueing is handed to the main server thread with runTask.
                        Bukkit.getScheduler().runTask(plugin, () -> plugin.getItemQueueManager().queueItems(
                                ownerUuid,
                                storeSnapshot,
                                "Black Market Expired"
                        ));
                    }
                    plugin.getLogger().info("Expired black market listing moved to stash: " + listingId + " for " + ownerName);
                });
            }
        });
    }

    /**
     * Returns an already-completed empty list when the economy or either market switch is off.
     * Otherwise it converts each record with toListing, drops null and expired results, and sorts
     * the rest.
     */
    public CompletableFuture<List<BlackMarketListing>> loadListings() {
        if (!plugin.getEconomyManager().isEnabled()
                || !plugin.getConfigManager().isMarketplaceEnabled()
                || !plugin.getConfigManager().isBlackMarketEnabled()) {
            return CompletableFuture.completedFuture(List.of());
        }

        return plugin.getSmartSQLiteManager().getAllMarketItems().thenApply(items -> {
            List<BlackMarketListing> listings = new ArrayList<>();
            if (items == null || items.isEmpty()) {
                return listings;
            }
            for (SmartSQLiteManager.GraveData data : items) {
                BlackMarketListing listing = toListing(data);
                if (listing == null || listing.isExpired()) {
                    continue;
                }
                listings.add(listing);
            }
            // Newest first: a listing with listedTime 2000 comes before one with 1000.
            listings.sort(Comparator.comparingLong(BlackMarketListing::getListedTime).reversed());
            return listings;
        });
    }

    private BlackMarketListing toListing(SmartSQLiteManager.GraveData data) {
        // Returns null for records without ids or without any non-air item, so empty records never
        // appear as listings.
        if (data == null || data.uuid == null || data.ownerUuid == null) {
            return null;
        }

        Map<Integer, ItemStack> items = new HashMap<>();
        if (data.items != null) {
            for (Map.Entry<Integer, ItemStack> entry : data.items.entrySet()) {
                ItemStack item = entry.getValue();
                if (item != null && item.getType() != Material.AIR) {
                    items.put(entry.getKey(), item.clone());
                }
            }
        }

        if (items.isEmpty()) {
            return null;
        }

        // The price is recomputed from the items on every load rather than read from the record.
        double price = plugin.getEconomyManager().calculateChestValue(items);
        // A missing creation time falls back to now, so such a listing sorts as newest and shows
        // "Just now".
        long listedTime = data.creationTime > 0 ? data.creationTime : System.currentTimeMillis();
        String deathCause = data.deathCause == null ? "" : data.deathCause;
        String deathLocation = formatLocation(data.location);

        return new BlackMarketListing(
                data.uuid,
                data.ownerUuid,
                data.ownerName == null ? "Unknown" : data.ownerName,
                items,
                price,
                listedTime,
                deathCause,
                deathLocation,
                data.xpAmount,
                data.expirationTime
        );
    }

    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "Unknown";
        }
        World world = location.getWorld();
        // Gives, for example, "world @ 10, 64, -5", using block coordinates.
        return world.getName() + " @ " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ();
    }

    /**
     * Returns true once money is withdrawn and the delete is requested. Delivery happens later on
     * the main thread, and if the delete then fails the buyer is refunded and told the listing was
     * not found.
     */
    public boolean purchaseListing(Player buyer, BlackMarketListing listing) {
        if (buyer == null || listing == null || listing.getListingId() == null) {
            return false;
        }
        if (!plugin.getLicenseManager().checkFeatureAccess(buyer, "black_market")) {
            return false;
        }
        if (!plugin.getConfigManager().isMarketplaceEnabled()
                || !plugin.getConfigManager().isBlackMarketEnabled()) {
            MessageUtil.sendConfig(buyer, "commands.black-market.disabled");
            return false;
        }
        // This checks the passed-in listing object, which may be older than the database. The
        // delete result below is the deciding check.
        if (listing.isExpired()) {
            MessageUtil.sendConfig(buyer, "market.listing-expired");
            return false;
        }

        double price = listing.getPrice();
        // The balance is read only to fill the insufficient-funds message.
        double balance = plugin.getEconomyManager().getBalance(buyer.getUniqueId());
        if (!plugin.getEconomyManager().hasBalance(buyer.getUniqueId(), price)) {
            MessageUtil.sendConfig(
                    buyer,
                    "market.insufficient-funds",
                    "price",
                    plugin.getEconomyManager().formatAmount(price),
                    "balance",
                    plugin.getEconomyManager().formatAmount(balance)
            );
            return false;
        }
        if (!plugin.getEconomyManager().withdraw(buyer.getUniqueId(), price)) {
            MessageUtil.sendConfig(buyer, "market.transaction-failed");
            return false;
        }

        UUID listingId = listing.getListingId();
        // The money is already taken here, so every path after the delete either refunds it or
        // delivers the goods.
        plugin.getSmartSQLiteManager().deleteMarketListing(listingId).thenAccept(deleted -> {
            // Follow-up runs on the main server thread because it deposits money, gives XP and
            // messages the player.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!deleted) {
                    // Refunds the full price withdrawn above.
                    plugin.getEconomyManager().deposit(buyer.getUniqueId(), price);
                    MessageUtil.sendConfig(buyer, "market.listing-not-found");
                    SoundUtil.uiError(plugin, buyer);
                    return;
                }

                // Records what was sold for the original owner, but only when admin_recovery is
                // available. The location is null, unlike the expiry backup.
                if (plugin.getLicenseManager().canUseFeature("admin_recovery") && listing.getOriginalOwnerUuid() != null) {
                    Map<Integer, ItemStack> backupItems = new HashMap<>();
                    for (Map.Entry<Integer, ItemStack> entry : listing.getItems().entrySet()) {
                        if (entry.getValue() != null && entry.getValue().getType() != Material.AIR) {
                            backupItems.put(entry.getKey(), entry.getValue().clone());
                        }
                    }
                    if (!backupItems.isEmpty()) {
                        String soldCause = "Black Market Sold (buyer: " + buyer.getName() + ")";
                        plugin.getSmartSQLiteManager().saveBackup(
                                listingId,
                                listing.getOriginalOwnerUuid(),
                                listing.getOriginalOwnerName() == null
                                        ? listing.getOriginalOwnerUuid().toString()
                                        : listing.getOriginalOwnerName(),
                                null,
                                soldCause,
                                System.currentTimeMillis(),
                                0,
                                0.0f,
                                listing.getXpAmount(),
                                backupItems
                        );
                    }
                }

                if (plugin.getConfigManager().isPaymentTransferEnabled()
                        && listing.getOriginalOwnerUuid() != null) {
                    // The fee percent is clamped to 0 to 100. With price 1000 and 10 percent, the
                    // fee is 100 and the payout 900. With 150 percent it clamps to 100 and the
                    // payout is 0.
                    double feePercent = Math.max(0.0, Math.min(100.0, plugin.getConfigManager().getMarketplaceFeePercent()));
                    double fee = (feePercent / 100.0) * price;
                    double payout = Math.max(0.0, price - fee);
                    plugin.getEconomyManager().deposit(listing.getOriginalOwnerUuid(), payout);
                }

                // Only null values are dropped here. Stacks are cloned, so the listing's own map
                // is left unchanged.
                Map<Integer, ItemStack> itemsToGive = new HashMap<>();
                for (Map.Entry<Integer, ItemStack> entry : listing.getItems().entrySet()) {
                    if (entry.getValue() != null) {
                        itemsToGive.put(entry.getKey(), entry.getValue().clone());
                    }
                }
                String storeSource = "Black Market Purchase";
                if (listing.getOriginalOwnerName() != null && !listing.getOriginalOwnerName().isBlank()) {
                    storeSource += " (" + listing.getOriginalOwnerName() + ")";
                }
                // Items go into the buyer's item queue, tagged with the source text, rather than
                // straight into the inventory.
                plugin.getItemQueueManager().queueItems(buyer.getUniqueId(), itemsToGive, storeSource);
                if (listing.getXpAmount() > 0) {
                    buyer.giveExp(listing.getXpAmount());
                }

                MessageUtil.sendConfig(buyer, "market.purchase-success");
                MessageUtil.sendConfig(
                        buyer,
                        "market.purchase-details",
                        "items",
                        String.valueOf(listing.getItemCount()),
                        "xp",
                        String.valueOf(listing.getXpAmount()),
                        "price",
                        plugin.getEconomyManager().formatAmount(price)
                );
                SoundUtil.uiSuccess(plugin, buyer);
            });
        });
        return true;
    }
}
