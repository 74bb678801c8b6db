/*
 * Guides players to their Relish chests with particles that are sent only to them through
 * PacketEvents. A repeating task, set up by start() and cancelled by stop(), first serves manual
 * locate targets and then automatic guidance. Automatic guidance picks each player's nearest
 * same-world chest. A manual target set by renderLocatePath blocks automatic guidance for that
 * player until it expires, the player arrives, changes world or goes offline. Both routes go
 * through renderGuidance, which by distance shows nothing, a waypoint marker with an action-bar
 * distance, or a trail that may follow the ground. Trail particle types are resolved from config
 * names and cached per distance band.
 */
package relish.relishDeath.visual;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.particle.Particle;
import com.github.retrooper.packetevents.protocol.particle.type.ParticleType;
import com.github.retrooper.packetevents.protocol.particle.type.ParticleTypes;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerParticle;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.data.RelishChestData;
import relish.relishDeath.util.MessageUtil;

/**
 * Renders particle paths and markers that guide players to their Relish chests,
 * both automatically and for the manual locate command.
 */
public class ParticlePathRenderer {
    /**
     * Distance in blocks at or within which guidance stops: automatic guidance skips the player
     * and a manual target is dropped.
     */
    private static final double ARRIVAL_DISTANCE = 4.0;
    /**
     * Trails at least this long snap each point to walkable ground; shorter trails are straight
     * lines between the two locations.
     */
    private static final double GROUND_FOLLOW_DISTANCE = 35.0;
    /**
     * Lifetime of a manual target, counted from the latest renderLocatePath call; a new call
     * replaces the entry and restarts the 15 seconds.
     */
    private static final long MANUAL_LOCATE_DURATION_MS = 15_000L;

    private final RelishDeath plugin;
    /**
     * Keyed by player UUID; renderManualLocatePaths removes entries while iterating, which the
     * concurrent map's weakly consistent iterator permits.
     */
    private final Map<UUID, LocateTarget> manualLocateTargets = new ConcurrentHashMap<>();

    /**
     * Each name/type pair caches one distance band; the empty initial name matches a blank
     * configured name, so the initial type stays in use until a non-blank name is configured.
     */
    private String cachedFarTypeName = "";
    private ParticleType<?> cachedFarType = ParticleTypes.FLAME;
    private String cachedCloseTypeName = "";
    private ParticleType<?> cachedCloseType = ParticleTypes.SOUL_FIRE_FLAME;
    private String cachedVeryCloseTypeName = "";
    private ParticleType<?> cachedVeryCloseType = ParticleTypes.END_ROD;

    /**
     * Null until start() runs; stop() checks for that.
     */
    private BukkitRunnable renderTask;

    /**
     * Chooses which name/type cache pair getCachedConfiguredType reads and updates.
     */
    private enum CacheSlot { FAR, CLOSE, VERY_CLOSE }

    public ParticlePathRenderer(RelishDeath plugin) {
        this.plugin = plugin;
    }

    /**
     * Start automatic particle path rendering.
     */
    public void start() {
        // Manual paths run first, so a target dropped in this pass lets the player get automatic
        // guidance in the same pass.
        renderTask = new BukkitRunnable() {
            @Override
            public void run() {
                renderManualLocatePaths();
                autoRenderPaths();
            }
        };
        // Clamped so a zero or negative configured interval still gives a one-tick period; the
        // first run is immediate because the delay is 0.
        int updateInterval = Math.max(1, plugin.getConfigManager().getParticleUpdateIntervalTicks());
        renderTask.runTaskTimer(plugin, 0L, updateInterval);
        plugin.getLogger().fine("Automatic particle guidance started");
    }

    /**
     * Stop automatic particle rendering.
     */
    public void stop() {
        // Safe to call before start() or twice; the map is cleared either way, so manual targets
        // do not outlive the task.
        if (renderTask != null && !renderTask.isCancelled()) {
            renderTask.cancel();
        }
        manualLocateTargets.clear();
    }

    /**
     * Automatically render particle paths for players near their Relish chests.
     */
    private void autoRenderPaths() {
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        if (onlinePlayers.isEmpty()) {
            return;
        }

        for (Player player : onlinePlayers) {
            if (player == null || !player.isOnline()) {
                continue;
            }

            // A player with a manual target gets only that path, even if another chest is nearer.
            if (manualLocateTargets.containsKey(player.getUniqueId())) {
                continue; // Manual locate has priority
            }

            List<RelishChestData> chests = plugin.getRelishChestManager().getPlayerChests(player.getUniqueId());
            if (chests.isEmpty()) {
                continue;
            }

            Location playerLoc = player.getLocation();
            RelishChestData nearestChest = null;
            double nearestDistance = Double.MAX_VALUE;

            // Only chests in the player's world count; distances are measured to the block centre
            // in X and Z, so a chest at x=-3.7 is measured at x=-3.5.
            for (RelishChestData chest : chests) {
                Location chestLoc = normalizeTarget(chest.getDeathLocation());
                if (chestLoc == null || chestLoc.getWorld() == null || !chestLoc.getWorld().equals(playerLoc.getWorld())) {
                    continue;
                }

                double distance = playerLoc.distance(chestLoc);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestChest = chest;
                }
            }

            if (nearestChest == null) {
                continue;
            }

            // Normalized again because the loop kept the chest, not the computed location.
            Location target = normalizeTarget(nearestChest.getDeathLocation());
            if (target == null) {
                continue;
            }

            // Within 4 blocks the player has arrived and nothing is drawn.
            if (nearestDistance <= ARRIVAL_DISTANCE) {
                continue;
            }

            renderGuidance(player, playerLoc, target, nearestDistance, false);
        }
    }

    /**
     * Public entry point for manual locate command.
     */
    public void renderLocatePath(Player player, Location target) {
        if (player == null || !player.isOnline() || target == null) {
            return;
        }

        Location playerLoc = player.getLocation();
        if (playerLoc.getWorld() == null || target.getWorld() == null) {
            MessageUtil.sendConfig(player, "commands.locate.world-unavailable");
            return;
        }

        // A target in another world is reported to the player and never stored.
        if (!playerLoc.getWorld().equals(target.getWorld())) {
            MessageUtil.sendConfig(player, "commands.locate.different-world", "world", target.getWorld().getName());
            return;
        }

        // The world was checked above, so this is always a centred clone and later changes to the
        // caller's Location do not move the stored target.
        Location targetClone = normalizeTarget(target);
        manualLocateTargets.put(player.getUniqueId(), new LocateTarget(targetClone, System.currentTimeMillis() + MANUAL_LOCATE_DURATION_MS));
        // Draws once at once; the repeating task then redraws it each interval until the entry is
        // dropped.
        renderGuidance(player, playerLoc, targetClone, playerLoc.distance(targetClone), true);
    }

    /**
     * Centres X and Z on the block and leaves Y unchanged; a null location, or one without a
     * world, is returned as the same object rather than a copy.
     */
    private Location normalizeTarget(Location target) {
        if (target == null || target.getWorld() == null) {
            return target;
        }
        Location normalized = target.clone();
        normalized.setX(target.getBlockX() + 0.5);
        normalized.setZ(target.getBlockZ() + 0.5);
        return normalized;
    }

    private void renderGuidance(Player player, Location start, Location target, double distance, boolean manualLocate) {
        // Three bands: beyond the larger of activation and waypoint distance nothing is shown,
        // above waypoint distance a marker is shown, and otherwise a trail is drawn. With
        // activation 60 and waypoint 30, distance 70 shows nothing, 45 a marker and 20 a trail; if
        // waypoint is the larger, markers never appear.
        double displayDistance = Math.max(plugin.getConfigManager().getParticleActivationDistance(),
            plugin.getConfigManager().getParticleWaypointDistance());
        if (distance > displayDistance) {
            return;
        }

        double waypointDistance = plugin.getConfigManager().getParticleWaypointDistance();
        if (distance > waypointDistance) {
            spawnWaypointMarker(player, target, distance);
            return;
        }

        // Because trails are drawn only within waypoint distance, the far and medium spacings are
        // reached only when that distance exceeds 100 or 50.
        double particleSpacing = getParticleSpacing(distance);
        if (manualLocate) {
            // Manual trails are denser but floored at 0.8: spacing 2.0 becomes 1.3, while 1.0
            // becomes 0.65 and is raised to 0.8.
            particleSpacing = Math.max(0.8, particleSpacing * 0.65);
        }

        drawEnhancedParticlePath(player, start, target, particleSpacing, distance, manualLocate);
    }

    private double getParticleSpacing(double distance) {
        if (distance > 100) {
            return plugin.getConfigManager().getParticleSpacingFar();
        } else if (distance > 50) {
            return plugin.getConfigManager().getParticleSpacingMedium();
        } else {
            return plugin.getConfigManager().getParticleSpacingClose();
        }
    }

    /**
     * Draw a particle trail from start to end, following the ground over long distances.
     */
    private void drawEnhancedParticlePath(Player player, Location start, Location end, double spacing, double distance, boolean manualLocate) {
        if (!player.isOnline() || start == null || end == null) {
            return;
        }

        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        if (user == null) {
            return;
        }

        // The passed distance is replaced by the distance between the actual start and end, which
        // also decides ground-following and the particle type.
        distance = start.distance(end);
        boolean followGround = distance >= GROUND_FOLLOW_DISTANCE;
        // Example: 30 blocks at spacing 1.3 gives 23 points, capped by the configured maximum (at
        // least 1). A distance shorter than the spacing gives 0 points, but the destination marker
        // is still sent. A spacing of 0 gives Infinity, which the int cast turns into
        // Integer.MAX_VALUE before the cap.
        int particleCount = (int) (distance / spacing);
        particleCount = Math.min(particleCount, Math.max(1, plugin.getConfigManager().getMaxParticlesPerPath()));

        boolean enhancedEffects = plugin.getConfigManager().isEnhancedParticleEffectsEnabled();
        ParticleType<?> particleType = selectTrailParticleType(distance);
        // Seeds the ground search near the player's height; each point then searches near the
        // previous one, so the trail follows terrain step by step.
        double previousY = start.getY() + 0.5;

        for (int i = 0; i < particleCount; i++) {
            // Progress runs from 0 at the start to 1 at the end inclusive; a single point is
            // placed at the target.
            double progress = particleCount <= 1 ? 1.0 : (double) i / (particleCount - 1);
            Location particleLoc = interpolatePathPoint(start, end, progress, followGround, previousY);
            // Stored before the lift below, so the next ground search starts from the grounded
            // height, not the bobbing one.
            previousY = particleLoc.getY();
            // The phase moves with time (200 ms units) and index, so points bob 0.2 to 0.8 blocks
            // above the path and the wave appears to travel along it.
            double wave = Math.sin((i + System.currentTimeMillis() / 200.0) * 0.5) * 0.3;
            particleLoc.add(0, 0.5 + wave, 0);

            try {
                Particle<?> particle = new Particle<>(particleType);

                // Long-distance flag set, small upward offset, speed 0.02, two particles per
                // point.
                WrapperPlayServerParticle particlePacket = new WrapperPlayServerParticle(
                    particle,
                    true,
                    new Vector3d(particleLoc.getX(), particleLoc.getY(), particleLoc.getZ()),
                    new Vector3f(0, 0.05f, 0),
                    0.02f,
                    2
                );

                user.sendPacket(particlePacket);
            } catch (Exception e) {
                plugin.getLogger().fine("Failed to send particle packet: " + e.getMessage());
                return;
            }
        }

            // Spawn destination marker, enhanced or simple depending on config
            if (enhancedEffects) {
                spawnDestinationMarker(user, end, particleType);
            } else {
                spawnSimpleDestinationMarker(user, end, particleType);
            }
    }

    /**
     * Bands are below 20, below 50, and 50 or more blocks; each band has its own configured type,
     * default and cache slot.
     */
    private ParticleType<?> selectTrailParticleType(double distance) {
        if (distance < 20.0) {
            return getCachedConfiguredType(plugin.getConfigManager().getParticleTrailVeryCloseType(),
                ParticleTypes.END_ROD, CacheSlot.VERY_CLOSE);
        }
        if (distance < 50.0) {
            return getCachedConfiguredType(plugin.getConfigManager().getParticleTrailCloseType(),
                ParticleTypes.SOUL_FIRE_FLAME, CacheSlot.CLOSE);
        }
        return getCachedConfiguredType(plugin.getConfigManager().getParticleTrailFarType(), ParticleTypes.FLAME,
            CacheSlot.FAR);
    }

    /**
     * The name is compared case-insensitively after trimming; lookup runs only when the configured
     * name changes, not on every tick.
     */
    private ParticleType<?> getCachedConfiguredType(String configuredName, ParticleType<?> fallback, CacheSlot slot) {
        String normalized = configuredName == null ? "" : configuredName.trim();
        return switch (slot) {
            case FAR -> {
                if (!normalized.equalsIgnoreCase(cachedFarTypeName)) {
                    cachedFarTypeName = normalized;
                    cachedFarType = resolveParticleType(normalized, fallback);
                }
                yield cachedFarType;
            }
            case CLOSE -> {
                if (!normalized.equalsIgnoreCase(cachedCloseTypeName)) {
                    cachedCloseTypeName = normalized;
                    cachedCloseType = resolveParticleType(normalized, fallback);
                }
                yield cachedCloseType;
            }
            case VERY_CLOSE -> {
                if (!normalized.equalsIgnoreCase(cachedVeryCloseTypeName)) {
                    cachedVeryCloseTypeName = normalized;
                    cachedVeryCloseType = resolveParticleType(normalized, fallback);
                }
                yield cachedVeryCloseType;
            }
        };
    }

    /**
     * Tries a public ParticleTypes constant named by the upper-cased text, then getByName with the
     * raw text, its lower case, and, if it has no colon, a "minecraft:" prefix. For example
     * "soul_fire_flame" finds SOUL_FIRE_FLAME, while "Minecraft:End_Rod" fails the field step and
     * goes on by name. Anything unresolved logs a debug line and returns the fallback.
     */
    private ParticleType<?> resolveParticleType(String configuredName, ParticleType<?> fallback) {
        if (configuredName == null || configuredName.isBlank()) {
            return fallback;
        }

        String raw = configuredName.trim();
        String upper = raw.toUpperCase(Locale.ROOT);
        try {
            // Any lookup or access failure, or a field that is not a ParticleType, falls through
            // to the name lookups.
            Field field = ParticleTypes.class.getField(upper);
            Object value = field.get(null);
            if (value instanceof ParticleType<?> type) {
                return type;
            }
        } catch (Exception ignored) {
            // Continue to PacketEvents lookup by string id/namespaced id.
        }

        ParticleType<?> byName = ParticleTypes.getByName(raw);
        if (byName == null) {
            byName = ParticleTypes.getByName(raw.toLowerCase(Locale.ROOT));
        }
        if (byName == null && !raw.contains(":")) {
            byName = ParticleTypes.getByName("minecraft:" + raw.toLowerCase(Locale.ROOT));
        }
        if (byName != null) {
            return byName;
        }

        plugin.debug("Invalid path particle type configured: " + configuredName + " (using fallback).");
        return fallback;
    }

    private Location interpolatePathPoint(Location start, Location end, double progress, boolean followGround,
                                          double previousY) {
        // Straight-line point at the given fraction of the way from start to end, including Y.
        Vector delta = end.toVector().subtract(start.toVector()).multiply(progress);
        Location point = start.clone().add(delta);
        if (!followGround || point.getWorld() == null) {
            return point;
        }

        // X and Z stay on the straight line; only Y is replaced by walkable ground in that block
        // column.
        double groundedY = findGroundPathY(point.getWorld(), point.getBlockX(), point.getBlockZ(), previousY, point.getY());
        point.setY(groundedY);
        return point;
    }

    /**
     * Searches top-down, so the highest walkable spot in a window wins. First window: 6 above to
     * 16 below the previous point, e.g. previous Y 64.15 scans 70 down to 48. Then 10 above to 24
     * below the straight-line Y. Last, one above the column's highest block. The result is feet
     * level plus 0.15.
     */
    private double findGroundPathY(World world, int blockX, int blockZ, double previousY, double fallbackY) {
        // Bounds keep the checked block below the feet and the head block inside the world's
        // height range.
        int minY = world.getMinHeight() + 1;
        int maxY = world.getMaxHeight() - 2;
        int preferredY = (int) Math.round(previousY);
        int searchTop = Math.min(maxY, preferredY + 6);
        int searchBottom = Math.max(minY, preferredY - 16);

        for (int y = searchTop; y >= searchBottom; y--) {
            if (isWalkableColumn(world, blockX, y, blockZ)) {
                return y + 0.15;
            }
        }

        int fallbackTop = Math.min(maxY, (int) Math.round(fallbackY) + 10);
        int fallbackBottom = Math.max(minY, (int) Math.round(fallbackY) - 24);
        for (int y = fallbackTop; y >= fallbackBottom; y--) {
            if (isWalkableColumn(world, blockX, y, blockZ)) {
                return y + 0.15;
            }
        }

        int highestY = Math.min(maxY, Math.max(minY, world.getHighestBlockYAt(blockX, blockZ) + 1));
        return highestY + 0.15;
    }

    /**
     * Walkable means the feet and head blocks are passable and the block underneath is not.
     */
    private boolean isWalkableColumn(World world, int blockX, int feetY, int blockZ) {
        Block feet = world.getBlockAt(blockX, feetY, blockZ);
        Block head = world.getBlockAt(blockX, feetY + 1, blockZ);
        Block below = world.getBlockAt(blockX, feetY - 1, blockZ);
        return feet.isPassable() && head.isPassable() && !below.isPassable();
    }

    /**
     * Spawn enhanced destination marker at chest location.
     */
    private void spawnDestinationMarker(User user, Location location, ParticleType<?> particleType) {
        // Spawn pulsing ring of particles at destination
        long time = System.currentTimeMillis() / 100;
        // One ring of 16 points 1 block above the target, with radius 0.8 × pulse. The pulse runs
        // from 0.2 to 0.8 over about 3.1 s (time in 100 ms steps × 0.2), so the radius swings
        // between 0.16 and 0.64.
        Particle<?> particle = new Particle<>(particleType);

        for (int i = 0; i < 16; i++) {
            double angle = (i / 16.0) * Math.PI * 2;
            double pulse = Math.sin(time * 0.2) * 0.3 + 0.5;
            double radius = 0.8 * pulse;

            double x = location.getX() + Math.cos(angle) * radius;
            double z = location.getZ() + Math.sin(angle) * radius;
            double y = location.getY() + 1.0;

                WrapperPlayServerParticle ringPacket = new WrapperPlayServerParticle(
                    particle,
                    true,
                    new Vector3d(x, y, z),
                    new Vector3f(0, 0.1f, 0),
                    0.01f,
                    2
                );

            user.sendPacket(ringPacket);

            // Add particles at the ring's center
            if (i % 4 == 0) {
                // Sent on every fourth ring point, so four centre bursts per call, 0.3 above the
                // ring with a 0.2 spread.
                WrapperPlayServerParticle centerPacket = new WrapperPlayServerParticle(
                    particle,
                    true,
                    new Vector3d(location.getX(), y + 0.3, location.getZ()),
                    new Vector3f(0.2f, 0.2f, 0.2f),
                    0.02f,
                    2
                );
                user.sendPacket(centerPacket);
            }
        }
    }

    /**
     * Single packet of six particles spread around a point 1 block above the target, with no ring.
     */
    private void spawnSimpleDestinationMarker(User user, Location location, ParticleType<?> particleType) {
        Particle<?> particle = new Particle<>(particleType);
        WrapperPlayServerParticle packet = new WrapperPlayServerParticle(
            particle,
            true,
            new Vector3d(location.getX(), location.getY() + 1.0, location.getZ()),
            new Vector3f(0.2f, 0.2f, 0.2f),
            0.01f,
            6
        );
        user.sendPacket(packet);
    }

    /**
     * Spawn waypoint marker for long distances.
     */
    private void spawnWaypointMarker(Player player, Location location, double distance) {
        User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
        if (user == null) {
            return;
        }

        boolean enhancedEffects = plugin.getConfigManager().isEnhancedParticleEffectsEnabled();
        // Picked by the target's distance like a trail, so markers are usually in the far band
        // unless waypoint distance is below 50.
        ParticleType<?> markerType = selectTrailParticleType(distance);

        if (!enhancedEffects) {
            spawnSimpleDestinationMarker(user, location, markerType);
            // The action bar is sent by a task on the server's next tick; the distance is
            // truncated to whole blocks in the configured message.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Component actionBar = MiniMessage.miniMessage()
                    .deserialize(MessageUtil.getConfig("particle.distance-indicator", "distance", String.valueOf((int) distance)));
                player.sendActionBar(actionBar);
            });
            return;
        }

        long time = System.currentTimeMillis() / 100;
        Particle<?> particle = new Particle<>(markerType);

        // Spawn a rotating ring of vertical particle columns for long distance
        for (int i = 0; i < 8; i++) {
            // Eight columns on a 0.5-block circle that turns 0.1 rad every 100 ms; each column
            // stacks 12 single particles one block apart from the target's Y upward, so 96 packets
            // per call.
            double angle = (i / 8.0) * Math.PI * 2 + time * 0.1;
            double radius = 0.5;
            
            for (int y = 0; y < 12; y++) {
                double x = location.getX() + Math.cos(angle) * radius;
                double z = location.getZ() + Math.sin(angle) * radius;
                double yPos = location.getY() + y;

                WrapperPlayServerParticle packet = new WrapperPlayServerParticle(
                    particle,
                    true,
                    new Vector3d(x, yPos, z),
                    new Vector3f(0, 0, 0),
                    0.0f,
                    1
                );

                user.sendPacket(packet);
            }
        }

        // Update action bar with distance
        Bukkit.getScheduler().runTask(plugin, () -> {
            Component actionBar = MiniMessage.miniMessage()
                .deserialize(MessageUtil.getConfig("particle.distance-indicator", "distance", String.valueOf((int) distance)));
            player.sendActionBar(actionBar);
        });
    }

    /**
     * Entries are dropped when the player is offline, the entry expired, the worlds differ or are
     * missing, or the player is within arrival distance. Otherwise the path is redrawn with the
     * denser manual spacing.
     */
    private void renderManualLocatePaths() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, LocateTarget> entry : manualLocateTargets.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            LocateTarget locateTarget = entry.getValue();
            if (player == null || !player.isOnline() || locateTarget == null || locateTarget.expiresAt < now) {
                manualLocateTargets.remove(entry.getKey());
                continue;
            }

            Location playerLoc = player.getLocation();
            Location target = locateTarget.target;
            if (target == null || playerLoc.getWorld() == null || target.getWorld() == null ||
                !playerLoc.getWorld().equals(target.getWorld())) {
                manualLocateTargets.remove(entry.getKey());
                continue;
            }

            double distance = playerLoc.distance(target);
            if (distance <= ARRIVAL_DISTANCE) {
                manualLocateTargets.remove(entry.getKey());
                continue;
            }

            renderGuidance(player, playerLoc, target, distance, true);
        }
    }

    /**
     * Count online players that have at least one Relish chest.
     */
    public int getActiveCount() {
        // Counts online players with any chest, regardless of world or distance, so it can exceed
        // the number actually receiving particles.
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            List<RelishChestData> chests = plugin.getRelishChestManager().getPlayerChests(player.getUniqueId());
            if (!chests.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Holds the centred target location and the expiry time in epoch milliseconds.
     */
    private record LocateTarget(Location target, long expiresAt) {
    }
}
