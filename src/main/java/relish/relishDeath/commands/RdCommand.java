/*
 * Handles the /rd command and its tab completion for a death-grave plugin. onCommand separates
 * console senders, which may only reload or view license status, from players. For players, the
 * lowercased first argument is routed to one handler per subcommand, and "admin" routes again on
 * its second argument. Handlers check hasAccess permission nodes, license feature access and
 * config toggles, then read graves, stash packages or backups through the plugin's managers and
 * reply with config-keyed messages via MessageUtil. Trust, unlock and backup work returns futures
 * whose callbacks go back onto the server thread with runTask before messaging players or opening
 * GUIs.
 */
package relish.relishDeath.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.backup.DeathBackup;
import relish.relishDeath.data.RelishChestData;
import relish.relishDeath.queue.ItemQueueManager;
import relish.relishDeath.util.MessageUtil;

/**
 * Registered as both executor and tab completer. It keeps no state beyond the plugin handle, so
 * every call re-reads chest lists, config and license status at the moment it runs.
 */
public class RdCommand implements CommandExecutor, TabCompleter {

    /**
     * Access point to every manager, GUI and config accessor used here; set once in the
     * constructor.
     */
    private final RelishDeath plugin;

    public RdCommand(RelishDeath plugin) {
        this.plugin = plugin;
    }

    /**
     * Shorthand for permission check.
     * Operators always get access regardless of specific node
     */
    private boolean hasAccess(Player player, String node) {
        return player.isOp() || player.hasPermission(node);
    }

    /**
     * Replacements are alternating placeholder-name and value pairs, e.g. "index", "2".
     */
    private void sendConfig(CommandSender sender, String key, String... replacements) {
        MessageUtil.sendConfig(sender, key, replacements);
    }

    /**
     * Used only for the license feature lines, whose status_icon value carries its own colour
     * tags.
     */
    private void sendConfigRaw(CommandSender sender, String key, String... replacements) {
        MessageUtil.sendConfigRaw(sender, key, replacements);
    }

    /**
     * The blank separator comes from a config key, unlike sendHelp, which sends empty plain
     * messages.
     */
    private void sendBlankLine(CommandSender sender) {
        MessageUtil.sendConfig(sender, "system.empty-line");
    }

    /**
     * The manager's result may be null; callers get an empty list instead, so they can test
     * isEmpty() without a null check.
     */
    private List<RelishChestData> getPlayerChests(Player player) {
        List<RelishChestData> chests = plugin.getRelishChestManager().getPlayerChests(player.getUniqueId());
        return chests == null ? Collections.emptyList() : chests;
    }

    /**
     * Turns args[1] into a chest. With no number the first chest is chosen; otherwise the 1-based
     * number is shifted to a 0-based index. For three chests, "2" gives index 1, the second chest,
     * while "0", "4" or "abc" give null, as does an empty list. Callers report null as an invalid
     * grave.
     */
    private RelishChestData resolveChestSelection(List<RelishChestData> chests, String[] args) {
        if (chests.isEmpty()) return null;
        if (args.length <= 1) return chests.get(0);
        try {
            int idx = Integer.parseInt(args[1]) - 1;
            if (idx < 0 || idx >= chests.size()) return null;
            return chests.get(idx);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // command dispatcher - routes /rd subcommands with proper permission checks
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /rd prints the player help, while the console only gets the reload usage line.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                sendHelp(player);
            } else {
                sendConfig(sender, "commands.console.reload-usage", "label", label);
            }
            return true;
        }

        // Lowercased so "LIST" and "list" route alike; the tab completions are lowercase too.
        String subCommand = args[0].toLowerCase();

        // The console may only run reload and license. Every other subcommand works on the
        // sender's own graves, location or GUIs, so it needs a player.
        if (!(sender instanceof Player)) {
            if ("reload".equals(subCommand)) {
                // Same sequence as handleReload: config first, then the grave and hologram
                // refresh, then a synchronous license recheck before the async verification below.
                plugin.getConfigManager().reload();
                plugin.getRelishChestManager().refreshActiveGraves();
                plugin.getHologramManager().spawnForOnlinePlayers();
                plugin.getLicenseManager().recheckLicense();
                // re-run license verification off the main thread
                Bukkit.getScheduler().runTaskAsynchronously(plugin, plugin::verifyLicense);
                sendConfig(sender, "commands.console.reload-success");
            } else if ("license".equals(subCommand)) {
                handleLicense(sender);
            } else {
                sendConfig(sender, "commands.console.player-only");
            }
            return true;
        }

        Player player = (Player) sender;

        // Aliases share a handler: bm for blackmarket, teleport for tp. Each handler does its own
        // permission, license and argument checks.
        switch (subCommand) {
            case "list" -> handleList(player);
            case "info" -> handleInfo(player);
            case "blackmarket", "bm" -> handleMarket(player);
            case "locate" -> handleLocate(player, args);
            case "tp", "teleport" -> handleTeleport(player, args);
            case "restore" -> handleRestore(player, args);
            case "unlock" -> handleUnlock(player, args);
            case "trust" -> handleTrust(player, args);
            case "untrust" -> handleUntrust(player, args);
            case "stash" -> handleStash(player, args);
            case "reload" -> handleReload(player);
            case "saves" -> handleSaves(player, args);
            case "admin" -> handleAdmin(player, args);
            case "license" -> handleLicense(player);
            case "help" -> sendHelp(player);
            default -> {
                // The method returns true on every path, including unknown names, so Bukkit never
                // prints the command's usage text.
                sendConfig(player, "unknown-command");
                return true;
            }
        }

        return true;
    }

    // /rd list - shows all active graves with coords, items, timer, death cause
    private void handleList(Player player) {
        if (player == null) return;

        List<RelishChestData> chests = getPlayerChests(player);
        if (chests.isEmpty()) {
            sendConfig(player, "commands.list.no-chests");
            return;
        }

        sendConfig(player, "commands.list.header");
        sendConfig(player, "commands.list.subtitle");
        sendBlankLine(player);

        // Numbering starts at 1 and follows list order. These are the numbers that tp, locate,
        // restore and unlock accept through resolveChestSelection.
        int i = 1;
        for (RelishChestData data : chests) {
            sendConfig(player, "commands.list.entry",
                    "index", String.valueOf(i++),
                    "location", data.getFormattedLocation(),
                    "items", String.valueOf(data.getItemCount()),
                    "time", data.getFormattedCountdown());
            // Each grave takes two messages: the entry line, then a line with the death cause and
            // XP.
            sendConfig(player, "commands.list.death-info",
                    "cause", data.getDeathCause(),
                    "xp", String.valueOf(data.getXpAmount()));
        }
    }

    // /rd stash [packageId] - opens stash UI or shows individual package items
    private void handleStash(Player player, String[] args) {
        // admin_recovery license required
        if (!plugin.getLicenseManager().checkFeatureAccess(player, "admin_recovery")) return;

        // /rd stash <packageId> shows items from a specific death
        if (args != null && args.length >= 2) {
            try {
                // A malformed id throws IllegalArgumentException, which is caught below and
                // reported as invalid usage. Any IllegalArgumentException from the lookup or GUI
                // call in this block lands there too.
                UUID packageId = UUID.fromString(args[1]);
                // The lookup is keyed by the caller's UUID as well as the package id. A null
                // result stops here with not found, and the view is not opened.
                ItemQueueManager.QueuedPackage pack = plugin.getItemQueueManager().getPackage(player.getUniqueId(), packageId);
                if (pack == null) {
                    sendConfig(player, "commands.stash.not-found");
                    return;
                }

                plugin.getStoredItemsGUI().openPackageView(player, packageId);
                return;
            } catch (IllegalArgumentException invalidId) {
                sendConfig(player, "invalid-usage");
                return;
            }
        }

        // /rd stash (no args) shows full stash from all deaths
        ItemQueueManager.QueueInfo queueInfo = plugin.getItemQueueManager().getQueueInfo(player.getUniqueId());
        // Checked first so an empty stash gives a chat message instead of an empty GUI.
        if (queueInfo.isEmpty()) {
            sendConfig(player, "queue.empty");
            return;
        }

        plugin.getStoredItemsGUI().openStoredItemsGUI(player);
    }

    private void handleInfo(Player player) {
        sendConfig(player, "commands.info.header");
        // Prints the version and live counts. Active graves come from the chest manager, the
        // "active-chests" line from the hologram count, and "players-tracking" from the particle
        // renderer's active count.
        sendConfig(player, "commands.info.version",
                "version", plugin.getDescription().getVersion());
        sendConfig(player, "commands.info.active-graves",
                "count", String.valueOf(plugin.getRelishChestManager().getActiveChestCount()));
        sendConfig(player, "commands.info.active-chests",
                "count", String.valueOf(plugin.getHologramManager().getHologramCount()));
        sendConfig(player, "commands.info.players-tracking",
                "count", String.valueOf(plugin.getParticlePathRenderer().getActiveCount()));
        sendBlankLine(player);

        // show PacketEvents status
        sendConfig(player, "commands.info.packet-system");
        // A null packet manager counts as unavailable rather than failing.
        boolean packetEventsOk = plugin.getPacketManager() != null && plugin.getPacketManager().isPacketEventsAvailable();
        sendConfig(player, packetEventsOk ? "commands.info.packet-events-available" : "commands.info.packet-events-unavailable");

        if (plugin.getEconomyManager().isEnabled()) {
            // An enabled economy with no active provider is shown as "Unknown".
            String provider = plugin.getEconomyManager().getActiveProvider() == null ? "Unknown" : plugin.getEconomyManager().getActiveProvider().getName();
            sendConfig(player, "commands.info.economy-enabled", "provider", provider);
        } else {
            sendConfig(player, "commands.info.economy-default");
        }
    }

    // admin-only reload - re-reads config, refreshes holograms/chest data, rechecks license
    private void handleReload(Player player) {
        // Operators pass regardless of the node, per hasAccess.
        if (!hasAccess(player, "relishdeath.admin.reload")) {
            sendConfig(player, "no-permission");
            return;
        }

        // Steps match the console reload branch in onCommand. The success message is sent without
        // waiting for the async verifyLicense task.
        plugin.getConfigManager().reload();
        plugin.getRelishChestManager().refreshActiveGraves();
        plugin.getHologramManager().spawnForOnlinePlayers();
        plugin.getLicenseManager().recheckLicense();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, plugin::verifyLicense);
        sendConfig(player, "command-reload");
    }

    // /rd license - shows license validation status and which premium features are available
    private void handleLicense(CommandSender sender) {
        // Only players are permission-checked; the console always sees license status.
        if (sender instanceof Player player) {
            if (!hasAccess(player, "relishdeath.admin.license")) {
                sendConfig(sender, "commands.license.no-permission");
                return;
            }
        }

        sendConfig(sender, "commands.license.header-line");
        sendConfig(sender, "commands.license.title");
        sendConfig(sender, "commands.license.header-line");

        String status = plugin.getLicenseManager().getLicenseStatus();
        sendConfig(sender, "commands.license.status", "status", status);
        sendConfig(sender, "commands.license.checked", "checked", plugin.getLicenseManager().isLicenseChecked() ? "Yes" : "No");
        sendBlankLine(sender);

        sendConfig(sender, "commands.license.premium-features");
        // One line per premium feature: green + when canUseFeature allows it, red x otherwise. The
        // display name passes through sanitizeForMiniMessage, while the icon keeps its colour
        // tags.
        for (String feature : plugin.getLicenseManager().getPremiumFeatures()) {
            boolean available = plugin.getLicenseManager().canUseFeature(feature);
            String displayName = getLicenseFeatureDisplayName(feature);
            sendConfigRaw(sender, "commands.license.feature",
                    "status_icon", available ? "<green>+" : "<red>x",
                    "feature", MessageUtil.sanitizeForMiniMessage(displayName));
        }

        sendBlankLine(sender);
        sendConfig(sender, "commands.license.basic-features");
        sendConfig(sender, "commands.license.header-line");
    }

    private String getLicenseFeatureDisplayName(String featureKey) {
        // Maps license keys to readable names; any other key is shown unchanged.
        return switch (featureKey) {
            case "admin_recovery" -> "Admin Recovery System";
            case "black_market" -> "Black Market";
            case "trust_system" -> "Trust System";
            case "economy_integration" -> "Economy Integration";
            default -> featureKey;
        };
    }

    // /rd blackmarket - opens the black market GUI
    private void handleMarket(Player player) {
        // license check first, then permission, then config toggles
        if (!plugin.getLicenseManager().checkFeatureAccess(player, "black_market")) return;

        if (!hasAccess(player, "relishdeath.marketplace.buy")) {
            sendConfig(player, "no-permission");
            return;
        }
        // Economy, marketplace or black market being switched off all give the same disabled
        // message, checked after license and permission.
        if (!plugin.getEconomyManager().isEnabled()
                || !plugin.getConfigManager().isMarketplaceEnabled()
                || !plugin.getConfigManager().isBlackMarketEnabled()) {
            sendConfig(player, "commands.black-market.disabled");
            return;
        }

        plugin.getBlackMarketGUI().openBlackMarket(player);
    }

    // /rd locate [number] - shows the path to a grave via particles + chat info
    private void handleLocate(Player player, String[] args) {
        List<RelishChestData> chests = getPlayerChests(player);
        if (chests.isEmpty()) {
            sendConfig(player, "commands.locate.no-graves");
            return;
        }

        // A number out of range, a non-numeric value, or a grave without a death location ends
        // here, before any path is drawn.
        RelishChestData selected = resolveChestSelection(chests, args);
        if (selected == null || selected.getDeathLocation() == null) {
            sendConfig(player, "commands.locate.invalid-grave");
            return;
        }

        // always re-render the particle path to the selected grave
        plugin.getParticlePathRenderer().renderLocatePath(player, selected.getDeathLocation());

        // With an explicit number, only that grave is listed, numbered by its position in the full
        // list, so "3" prints entry 3.
        if (args.length > 1) {
            int index = chests.indexOf(selected) + 1;
            sendConfig(player, "commands.locate.header");
            sendConfig(player, "commands.locate.subtitle");
            sendBlankLine(player);
            sendLocateEntry(player, selected, index);
            return;
        }

        // no specific number picked, show all graves
        sendConfig(player, "commands.locate.header");
        sendConfig(player, "commands.locate.subtitle");
        sendBlankLine(player);
        int i = 1;
        for (RelishChestData data : chests) {
            // Graves with no death location are skipped and do not consume a number.
            if (data.getDeathLocation() == null) continue;
            sendLocateEntry(player, data, i++);
        }
    }

    private void sendLocateEntry(Player player, RelishChestData data, int index) {
        Location playerLoc = player.getLocation();
        Location deathLoc = data.getDeathLocation();

        // Distance needs both locations in one world, since Location.distance throws when worlds
        // differ. A missing world or death location is treated as another world.
        boolean sameWorld = deathLoc != null && playerLoc.getWorld() != null && deathLoc.getWorld() != null
                && playerLoc.getWorld().equals(deathLoc.getWorld());

        if (sameWorld) {
            double distance = playerLoc.distance(deathLoc);
            // One decimal place: a distance of 12.345 blocks prints as 12.3.
            String distanceStr = String.format("%.1f", distance);

            sendConfig(player, "commands.locate.entry",
                    "index", String.valueOf(index),
                    "location", data.getFormattedLocation(),
                    "distance", distanceStr);
        } else {
            sendConfig(player, "commands.locate.entry-other-world",
                    "index", String.valueOf(index),
                    "location", data.getFormattedLocation());
        }

        sendConfig(player, "commands.locate.details",
                "items", String.valueOf(data.getItemCount()),
                "xp", String.valueOf(data.getXpAmount()),
                "time", data.getFormattedCountdown());

        // The teleport hint is offered only for graves in another world, and only to players
        // holding relishdeath.teleport.
        if (!sameWorld && hasAccess(player, "relishdeath.teleport")) {
            sendConfig(player, "commands.locate.click-teleport",
                    "index", String.valueOf(index));
        }
    }

    // /rd tp [number] - safe teleport to grave
    private void handleTeleport(Player player, String[] args) {
        if (!hasAccess(player, "relishdeath.teleport")) {
            sendConfig(player, "commands.teleport.no-permission");
            return;
        }

        List<RelishChestData> chests = getPlayerChests(player);
        if (chests.isEmpty()) {
            sendConfig(player, "commands.teleport.no-graves");
            return;
        }

        RelishChestData selected = resolveChestSelection(chests, args);
        if (selected == null || selected.getDeathLocation() == null) {
            sendConfig(player, "commands.teleport.invalid-grave");
            return;
        }

        // Cloned so the offsets and setY calls below never move the grave's stored location.
        Location graveLoc = selected.getDeathLocation().clone();
        // Avoid teleporting onto the grave column center.
        String mode = plugin.getConfigManager().getTeleportMode();

        // The mode picks the first-pass search radius: very-close 4, far 20, anything else 12.
        int baseRadius = switch (mode) {
            case "very-close" -> 4;
            case "far" -> 20;
            default -> 12;
        };

        // ring search distance, also used as the fallback X offset
        int maxOffset = switch (mode) {
            case "very-close" -> 1;
            case "far" -> 8;
            default -> 4;
        };

        // Grave column coordinates, used to reject any result that lands in the grave's own X/Z
        // column.
        int graveX = graveLoc.getBlockX();
        int graveZ = graveLoc.getBlockZ();

        // Pass 1: safe-location search excluding grave center
        Location safe = plugin.getDeathEventHandler().findSafeTeleportLocation(graveLoc, baseRadius, loc -> loc != null
                && (loc.getBlockX() != graveX || loc.getBlockZ() != graveZ));

        // Pass 2: strict ring search (deterministic shells around grave center)
        if (safe == null) {
            // Shells grow outward from distance 1 to maxOffset. At each distance the four axis
            // neighbours are tested, then the four diagonals, and the first accepted result ends
            // both loops. Each candidate is searched with radius max(4, baseRadius / 2): 6 for the
            // default mode, 10 for far, 4 for very-close.
            for (int d = 1; d <= maxOffset; d++) {
                int[][] ring = new int[][] {
                        { d, 0 }, { -d, 0 }, { 0, d }, { 0, -d },
                        { d, d }, { d, -d }, { -d, d }, { -d, -d }
                };
                for (int[] off : ring) {
                    Location candidate = graveLoc.clone().add(off[0], 0, off[1]);
                    Location found = plugin.getDeathEventHandler().findSafeTeleportLocation(candidate, Math.max(4, baseRadius / 2));
                    // This call has no predicate, so the column check is repeated here.
                    if (found != null && (found.getBlockX() != graveX || found.getBlockZ() != graveZ)) {
                        safe = found;
                        break;
                    }
                }
                // Leaves the distance loop as soon as one ring produced a spot.
                if (safe != null) break;
            }
        }

        // Pass 3: vertical scan (upwards) for safe landing right off the column
        if (safe == null) {
            // Starts max(1, maxOffset) blocks along +X, e.g. 4 blocks in the default mode, so the
            // scan stands beside the grave column.
            safe = graveLoc.clone().add(Math.max(1, maxOffset), 0, 0);
            World world = safe.getWorld();
            if (world != null) {
                // Scans up to 25 levels upward from the grave's Y, staying at least one above the
                // world floor and three below the ceiling. With a grave at Y 70 and a max height
                // of 320, Y runs from 70 to 94.
                int minY = Math.max(world.getMinHeight() + 1, safe.getBlockY());
                int maxY = Math.min(world.getMaxHeight() - 3, minY + 24);
                safe.setY(minY);
                for (int y = minY; y <= maxY; y++) {
                    safe.setY(y);
                    Location candidate = plugin.getDeathEventHandler().findSafeTeleportLocation(safe, 0, loc -> loc != null
                            && (loc.getBlockX() != graveX || loc.getBlockZ() != graveZ));
                    if (candidate != null) {
                        safe = candidate;
                        break;
                    }
                }
            }
        }

        // center the player on the block while keeping the solved Y (yaw/pitch too!)
        safe.setX(safe.getBlockX() + 0.5);
        safe.setZ(safe.getBlockZ() + 0.5);
        safe.setYaw(player.getLocation().getYaw());
        safe.setPitch(player.getLocation().getPitch());
        player.teleport(safe);

        sendConfig(player, "commands.teleport.success");

        if (plugin.getConfigManager().isSoundEnabled()) {
            // The sound plays at the player's new location, after the teleport.
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        }
    }

    // /rd restore [number] - claim the items of a grave
    private void handleRestore(Player player, String[] args) {
        if (!hasAccess(player, "relishdeath.restore")) {
            sendConfig(player, "commands.restore.no-permission");
            return;
        }

        List<RelishChestData> chests = getPlayerChests(player);
        if (chests.isEmpty()) {
            sendConfig(player, "commands.restore.no-graves");
            return;
        }

        RelishChestData selected = resolveChestSelection(chests, args);
        // Unlike tp and locate, a grave without a death location can still be restored here, since
        // only its UUID is passed on.
        if (selected == null) {
            sendConfig(player, "commands.restore.invalid-grave");
            return;
        }

        // Retrieval, its messages and any failure handling are left to the chest manager.
        plugin.getRelishChestManager().retrieveChest(player, selected.getUuid());
    }

    /**
     * make a specific grave public so other players can loot it
     */
    private void handleUnlock(Player player, String[] args) {
        List<RelishChestData> chests = getPlayerChests(player);
        if (chests.isEmpty()) {
            sendConfig(player, "commands.unlock.no-graves");
            return;
        }

        RelishChestData selected = resolveChestSelection(chests, args);
        if (selected == null) {
            sendConfig(player, "commands.unlock.invalid-grave");
            return;
        }

        // The position is captured before the async call, so the success message names the grave
        // number as it stood when the command ran.
        int index = chests.indexOf(selected) + 1;

        plugin.getRelishChestManager().setGravePublicAccess(selected.getUuid(), true)
            .thenAccept(success -> {
                // The future's callback is moved onto the server thread with runTask and skipped
                // if the player has left. A false result is reported as chest not found.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    if (!success) {
                        sendConfig(player, "system.chest-not-found");
                        return;
                    }
                    sendConfig(player, "commands.unlock.success", "index", String.valueOf(index));
                    sendConfig(player, "commands.unlock.warning");
                    plugin.getLogger().info(player.getName() + " unlocked grave " + selected.getUuid() + " for public access");
                });
            });
    }

    // /rd trust <player> - trusts another online player with your graves
    private void handleTrust(Player player, String[] args) {
        if (!hasAccess(player, "relishdeath.trust")) {
            sendConfig(player, "no-permission");
            return;
        }

        if (!plugin.getConfigManager().isTrustSystemEnabled()) {
            sendConfig(player, "commands.trust.disabled");
            return;
        }

        // trust_system license required
        if (!plugin.getLicenseManager().checkFeatureAccess(player, "trust_system")) return;

        if (args.length < 2) {
            sendConfig(player, "commands.trust.usage");
            return;
        }

        // getPlayer by name only finds online players, so an offline name is reported as not
        // found.
        Player target = plugin.getServer().getPlayer(args[1]);
        if (target == null) {
            sendConfig(player, "commands.trust.not-found");
            return;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            sendConfig(player, "commands.trust.self");
            return;
        }

        UUID ownerUuid = player.getUniqueId();
        UUID trustedUuid = target.getUniqueId();
        // Read before the async chain, so the limit is fixed for this call.
        int maxTrusted = plugin.getConfigManager().getMaxTrustedPlayers();

        // check if already trusted or limit reached, then add the trusted player
        plugin.getSmartSQLiteManager().canAccess(ownerUuid, trustedUuid).thenAccept(already -> {
            if (already) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sendConfig(player, "commands.trust.already", "player", target.getName()));
                return;
            }

            plugin.getTrustManager().getTrustCountAsync(ownerUuid).thenAccept(count -> {
                // A negative maximum disables the limit. With a maximum of 3, an owner who already
                // trusts 3 players is refused.
                if (maxTrusted >= 0 && count >= maxTrusted) {
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                            sendConfig(player, "commands.trust.limit", "max", String.valueOf(maxTrusted)));
                    return;
                }

                plugin.getTrustManager().addTrustedPlayer(ownerUuid, trustedUuid).thenAccept(added ->
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            // A false result from addTrustedPlayer is reported as already trusted.
                            // Hologram visibility is refreshed only after a successful change.
                            if (added) {
                                sendConfig(player, "commands.trust.added", "player", target.getName());
                                plugin.getHologramManager().refreshVisibilityForOwner(ownerUuid);
                            } else {
                                sendConfig(player, "commands.trust.already", "player", target.getName());
                            }
                        })
                );
            });
        });
    }

    // /rd untrust <player> - removes a trusted player
    private void handleUntrust(Player player, String[] args) {
        if (!hasAccess(player, "relishdeath.trust")) {
            sendConfig(player, "no-permission");
            return;
        }

        if (!plugin.getConfigManager().isTrustSystemEnabled()) {
            sendConfig(player, "commands.trust.disabled");
            return;
        }

        // trust_system license required
        if (!plugin.getLicenseManager().checkFeatureAccess(player, "trust_system")) return;

        if (args.length < 2) {
            sendConfig(player, "commands.untrust.usage");
            return;
        }

        // The target must be online, and unlike trust there is no self check.
        Player target = plugin.getServer().getPlayer(args[1]);
        if (target == null) {
            sendConfig(player, "commands.untrust.not-found");
            return;
        }

        UUID ownerUuid = player.getUniqueId();
        UUID trustedUuid = target.getUniqueId();

        // The completed boolean decides the reply: true refreshes holograms for the owner, false
        // reports not trusted.
        plugin.getTrustManager().removeTrustedPlayer(ownerUuid, trustedUuid).thenAccept(removed ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (removed) {
                        sendConfig(player, "commands.untrust.removed", "player", target.getName());
                        plugin.getHologramManager().refreshVisibilityForOwner(ownerUuid);
                    } else {
                        sendConfig(player, "commands.untrust.not-trusted");
                    }
                })
        );
    }

    private void handleSaves(Player player, String[] args) {
        // need admin.backups perm to view other players' backups
        if (!hasAccess(player, "relishdeath.admin.backups")) {
            sendConfig(player, "commands.backups.no-permission");
            return;
        }

        // With a name, that player's backups open in a GUI; without one, the general admin GUI
        // opens.
        if (args.length >= 2) {
            String targetName = args[1];

            // getOfflinePlayerIfCached returns null for names the server has not cached. An online
            // player is then tried, and a name matching neither is rejected.
            OfflinePlayer offlineTarget = Bukkit.getOfflinePlayerIfCached(targetName);
            if (offlineTarget == null) {
                Player onlineTarget = Bukkit.getPlayer(targetName);
                if (onlineTarget == null) {
                    sendConfig(player, "player-not-found");
                    return;
                }
                offlineTarget = onlineTarget;
            }

            // An effectively final copy is needed for capture in the lambda.
            final OfflinePlayer finalTarget = offlineTarget;
            plugin.getDeathBackupManager().getPlayerBackups(finalTarget.getUniqueId())
                    .thenAccept(backups -> Bukkit.getScheduler().runTask(plugin, () -> {
                        if (backups.isEmpty()) {
                            sendConfig(player, "commands.admin.restore.no-backups",
                                    "player", finalTarget.getName() != null ? finalTarget.getName() : targetName);
                            return;
                        }
                        plugin.getAdminDeathBackupGUI().openPlayerBackupsGUI(player, backups,
                                finalTarget.getName() != null ? finalTarget.getName() : targetName);
                    }));
            return;
        }

        plugin.getAdminDeathBackupGUI().openAdminGUI(player);
    }

    // /rd admin <sub> - dispatches admin commands (restore, graves, clear, tp, info)
    private void handleAdmin(Player player, String[] args) {
        if (!hasAccess(player, "relishdeath.admin.manage")) {
            sendConfig(player, "no-permission");
            return;
        }

        if (args.length < 2) {
            sendAdminHelp(player);
            return;
        }

        // The second argument picks the admin action; unknown actions show the admin help.
        String sub = args[1].toLowerCase();
        switch (sub) {
            case "restore" -> handleAdminRestore(player, args);
            case "graves" -> handleAdminGraves(player, args);
            case "cleargraves" -> handleAdminClearGraves(player, args);
            case "info" -> handleAdminPlayerInfo(player, args);
            case "teleport", "tp" -> handleAdminTeleport(player, args);
            default -> sendAdminHelp(player);
        }
    }

    private void sendAdminHelp(Player player) {
        sendConfig(player, "commands.admin.help.header");
        sendBlankLine(player);
        sendConfig(player, "commands.admin.help.restore");
        sendConfig(player, "commands.admin.help.graves");
        sendConfig(player, "commands.admin.help.cleargraves");
        sendConfig(player, "commands.admin.help.teleport");
        sendConfig(player, "commands.admin.help.info");
    }

    // /rd admin restore <player> [#] - force-restores a backup into target's inventory
    private void handleAdminRestore(Player admin, String[] args) {
        // admin_recovery license feature check
        if (!plugin.getLicenseManager().checkFeatureAccess(admin, "admin_recovery")) return;

        if (args.length < 3) {
            sendConfig(admin, "commands.admin.restore.usage");
            return;
        }

        String targetName = args[2];
        // Backup numbers are 1-based, and the first backup is the default.
        int backupIndex = 1;

        if (args.length >= 4) {
            try {
                // Values below 1 are raised to 1, so "0" and "-3" both pick the first backup; a
                // non-number stops with invalid usage.
                backupIndex = Math.max(1, Integer.parseInt(args[3]));
            } catch (NumberFormatException ignored) {
                sendConfig(admin, "invalid-usage");
                return;
            }
        }

        final int finalBackupIndex = backupIndex;

        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayerIfCached(targetName);
        if (offlineTarget == null) {
            Player onlineTarget = Bukkit.getPlayer(targetName);
            if (onlineTarget == null) {
                sendConfig(admin, "player-not-found");
                return;
            }
            offlineTarget = onlineTarget;
        }

        final OfflinePlayer finalTarget = offlineTarget;
        plugin.getDeathBackupManager().getPlayerBackups(finalTarget.getUniqueId())
                .thenAccept(backups -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (backups.isEmpty()) {
                        sendConfig(admin, "commands.admin.restore.no-backups", "player", finalTarget.getName());
                        return;
                    }

                    // An index above the list size is rejected with the count. With 2 backups, "3"
                    // fails while "2" reads backups.get(1).
                    if (finalBackupIndex > backups.size()) {
                        sendConfig(admin, "commands.admin.restore.invalid-index",
                                "max", String.valueOf(backups.size()),
                                "player", finalTarget.getName());
                        return;
                    }

                    DeathBackup backup = backups.get(finalBackupIndex - 1);
                    // The target must be online when the callback runs, because the backup is
                    // restored into a live player.
                    Player target = Bukkit.getPlayer(finalTarget.getUniqueId());

                    if (target == null || !target.isOnline()) {
                        sendConfig(admin, "backup.admin.restore.player-offline", "player", finalTarget.getName());
                        return;
                    }

                    plugin.getDeathBackupManager().restorePlayerFromBackup(target, backup);

                    sendConfig(admin, "backup.admin.restore.success", "player", target.getName());
                    MessageUtil.sendConfig(target, "backup.admin.restore.success-target");

                    plugin.getLogger().info(admin.getName() + " restored backup for " + target.getName() + " (backup #" + finalBackupIndex + ")");
                }));
    }

    // /rd admin graves <player> - list all of a player's active graves
    private void handleAdminGraves(Player admin, String[] args) {
        if (args.length < 3) {
            sendConfig(admin, "commands.admin.graves.usage");
            return;
        }

        String targetName = args[2];
        // Only online players can be inspected by this action.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sendConfig(admin, "player-not-found");
            return;
        }

        List<RelishChestData> chests = plugin.getRelishChestManager().getPlayerChests(target.getUniqueId());
        if (chests.isEmpty()) {
            sendConfig(admin, "commands.admin.graves.no-graves", "player", target.getName());
            return;
        }

        sendConfig(admin, "commands.admin.graves.header", "player", target.getName());
        sendBlankLine(admin);

        int i = 1;
        for (RelishChestData data : chests) {
            // The cause text passes through sanitizeForMiniMessage before it is inserted.
            sendConfig(admin, "commands.admin.graves.entry",
                    "index", String.valueOf(i++),
                    "location", data.getFormattedLocation(),
                    "items", String.valueOf(data.getItemCount()),
                    "time", data.getFormattedCountdown(),
                    "cause", MessageUtil.sanitizeForMiniMessage(data.getDeathCause()),
                    "xp", String.valueOf(data.getXpAmount()));
        }
    }

    // /rd admin cleargraves <player> - force-expire all graves for a player
    private void handleAdminClearGraves(Player admin, String[] args) {
        if (args.length < 3) {
            sendConfig(admin, "commands.admin.cleargraves.usage");
            return;
        }

        String targetName = args[2];
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sendConfig(admin, "player-not-found");
            return;
        }

        List<RelishChestData> chests = plugin.getRelishChestManager().getPlayerChests(target.getUniqueId());
        if (chests.isEmpty()) {
            sendConfig(admin, "commands.admin.cleargraves.no-graves", "player", target.getName());
            return;
        }

        // The count is taken before the loop, for the summary message and the log line.
        int count = chests.size();
        for (RelishChestData chest : chests) {
            // Each grave's hologram is removed before its chest is expired.
            plugin.getHologramManager().removeHologram(chest.getUuid());
            plugin.getRelishChestManager().expireChest(chest.getUuid());
        }

        sendConfig(admin, "commands.admin.cleargraves.success",
                "player", target.getName(),
                "count", String.valueOf(count));

        plugin.getLogger().info(admin.getName() + " cleared " + count + " graves for " + target.getName());
    }

    // /rd admin tp <player> [#] - teleport admin to a player's grave location
    private void handleAdminTeleport(Player admin, String[] args) {
        if (!hasAccess(admin, "relishdeath.teleport")) {
            sendConfig(admin, "commands.teleport.no-permission");
            return;
        }

        if (args.length < 3) {
            sendConfig(admin, "commands.admin.teleport.usage");
            return;
        }

        String targetName = args[2];
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sendConfig(admin, "player-not-found");
            return;
        }

        List<RelishChestData> chests = plugin.getRelishChestManager().getPlayerChests(target.getUniqueId());
        if (chests.isEmpty()) {
            sendConfig(admin, "commands.admin.teleport.no-graves", "player", target.getName());
            return;
        }

        // The index defaults to the first grave. "0" clamps to 0, non-numbers are ignored, and a
        // number past the end, e.g. "5" with 3 graves, falls back to the first grave rather than
        // failing.
        int index = 0;
        if (args.length >= 4) {
            try {
                index = Math.max(0, Integer.parseInt(args[3]) - 1);
            } catch (NumberFormatException ignored) {}
        }

        if (index >= chests.size()) index = 0;

        RelishChestData chest = chests.get(index);
        if (chest.getDeathLocation() == null) {
            sendConfig(admin, "commands.teleport.invalid-grave");
            return;
        }

        // A single search with radius 8 and no column filter. If nothing is found, the admin lands
        // on the grave location itself, centred on its block.
        Location safe = plugin.getDeathEventHandler().findSafeTeleportLocation(
                chest.getDeathLocation().clone(), 8);

        if (safe == null) {
            safe = chest.getDeathLocation().clone();
        }

        safe.setX(safe.getBlockX() + 0.5);
        safe.setZ(safe.getBlockZ() + 0.5);
        admin.teleport(safe);

        sendConfig(admin, "commands.admin.teleport.success",
                "player", target.getName(),
                "location", chest.getFormattedLocation());
    }

    private void handleAdminPlayerInfo(Player admin, String[] args) {
        if (args.length < 3) {
            sendConfig(admin, "commands.admin.info.usage");
            return;
        }

        String targetName = args[2];
        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayerIfCached(targetName);
        if (offlineTarget == null) {
            Player onlineTarget = Bukkit.getPlayer(targetName);
            if (onlineTarget == null) {
                sendConfig(admin, "player-not-found");
                return;
            }
            offlineTarget = onlineTarget;
        }

        final UUID targetUuid = offlineTarget.getUniqueId();
        final String resolvedName = offlineTarget.getName() != null ? offlineTarget.getName() : targetName;

        // Grave and stash counts are read now, on the calling thread. Only the backup count waits
        // for the future, and all lines are then sent together on the server thread.
        int activeGraves = plugin.getRelishChestManager().getPlayerActiveGraveCount(targetUuid);
        int stashItems = plugin.getItemQueueManager().getQueueSize(targetUuid);

        plugin.getDeathBackupManager().getPlayerBackups(targetUuid)
                .thenAccept(backups -> Bukkit.getScheduler().runTask(plugin, () -> {
                    sendConfig(admin, "commands.admin.info.header", "player", resolvedName);
                    sendBlankLine(admin);
                    sendConfig(admin, "commands.admin.info.active-graves", "count", String.valueOf(activeGraves));
                    sendConfig(admin, "commands.admin.info.backups", "count", String.valueOf(backups.size()));
                    sendConfig(admin, "commands.admin.info.stash-items", "count", String.valueOf(stashItems));

                    Player online = Bukkit.getPlayer(targetUuid);
                    // Online status is checked when the callback runs, not when the command was
                    // issued.
                    String status = online != null ? "<green>Online</green>" : "<gray>Offline</gray>";
                    sendConfig(admin, "commands.admin.info.status", "status", status);
                }));
    }

    /**
     * build list of commands based on what the player actually has access to
     */
    private void sendHelp(Player player) {
        sendConfig(player, "help.header");
        // Blank lines here are sent as empty plain messages rather than the configured blank line.
        MessageUtil.send(player, "");

        // basic commands - everyone sees these
        sendConfig(player, "help.list");
        sendConfig(player, "help.locate");
        sendConfig(player, "help.restore");
        MessageUtil.send(player, "");
        sendConfig(player, "help.stash");
        MessageUtil.send(player, "");

        // black market - always shown
        sendConfig(player, "help.black-market");

        // trust commands - always shown
        sendConfig(player, "help.trust");
        sendConfig(player, "help.untrust");

        sendConfig(player, "help.info");

        // Only the teleport and admin entries depend on permissions.
        if (hasAccess(player, "relishdeath.teleport")) {
            sendConfig(player, "help.teleport");
        }

        // The blank line before the admin entries appears only with reload access.
        if (hasAccess(player, "relishdeath.admin.reload")) {
            MessageUtil.send(player, "");
            sendConfig(player, "help.admin-reload");
        }
        if (hasAccess(player, "relishdeath.admin.backups")) {
            sendConfig(player, "help.admin-saves");
        }
        if (hasAccess(player, "relishdeath.admin.manage")) {
            sendConfig(player, "help.admin-manage");
        }
        if (hasAccess(player, "relishdeath.admin.license")) {
            sendConfig(player, "help.admin-license");
        }

        MessageUtil.send(player, "");
        sendConfig(player, "help.tip");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument offers base subcommands plus permission-gated ones, and non-player
        // senders get every option. Suggestions are filtered by the typed text, lowercased, so
        // "Tr" yields trust.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>(Arrays.asList("list", "locate", "restore", "stash", "blackmarket", "trust", "untrust", "info", "help"));
            if (!(sender instanceof Player player) || hasAccess(player, "relishdeath.teleport")) {
                completions.add("tp");
                completions.add("teleport");
            }
            if (!(sender instanceof Player player) || hasAccess(player, "relishdeath.admin.reload")) completions.add("reload");
            if (!(sender instanceof Player player) || hasAccess(player, "relishdeath.admin.backups")) completions.add("saves");
            if (!(sender instanceof Player player) || hasAccess(player, "relishdeath.admin.manage")) completions.add("admin");
            if (!(sender instanceof Player player) || hasAccess(player, "relishdeath.admin.license")) completions.add("license");

            return completions.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        }

        // The second argument of saves and the third after admin suggest online player names,
        // matched by case-insensitive prefix. Without the matching permission, a player gets no
        // suggestions.
        if (args.length == 2 && args[0].equalsIgnoreCase("saves")) {
            if (sender instanceof Player player && !hasAccess(player, "relishdeath.admin.backups")) {
                return new ArrayList<>();
            }
            String prefix = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .toList();
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            if (sender instanceof Player player && !hasAccess(player, "relishdeath.admin.manage")) {
                return new ArrayList<>();
            }
            // Includes both the tp and teleport aliases, matching handleAdmin's routing.
            List<String> adminSubs = Arrays.asList("restore", "graves", "cleargraves", "info", "tp", "teleport");
            return adminSubs.stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .toList();
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("admin")) {
            if (sender instanceof Player player && !hasAccess(player, "relishdeath.admin.manage")) {
                return new ArrayList<>();
            }
            String prefix = args[2].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .toList();
        }

        // Any other argument position gets an empty list, which shows no suggestions.
        return new ArrayList<>();
    }
}
