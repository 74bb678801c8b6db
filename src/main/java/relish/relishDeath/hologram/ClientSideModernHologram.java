/*
 * Marks a grave with real, non-persistent world entities: a floating item display, a stack of text
 * displays and an invisible click box. The constructor probes nearby blocks for an open anchor and
 * spawns the entities. spawn() and update() rebuild the entities whenever any of them is missing.
 * When private holograms are enabled, per-player showEntity/hideEntity calls keep unauthorized
 * players from seeing them. Text lines come from a configured format with placeholders filled in;
 * they are re-rendered at most once per second and pushed to an entity only when the text changes.
 * The concurrent viewer set drives rebuilding, re-hiding and pruning of offline players.
 */
package relish.relishDeath.hologram;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Display;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.TimeUtil;

public class ClientSideModernHologram {

    /**
     * Added to every spawned item, text and interaction entity as a scoreboard tag, so these
     * entities can be recognised by that tag.
     */
    public static final String HOLOGRAM_TAG = "relishdeath_hologram";

    private final RelishDeath plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    // The physical item display (player head or configured item) and lines of text.
    private ItemDisplay headEntity;
    private final List<TextDisplay> textEntities = new ArrayList<>();

    // An Interaction entity allows the server to detect player clicks (left/right).
    // Interactions are invisible but still interactable (unlike ArmorStands with Marker=true).
    private Interaction interactionEntity;

    // The anchor location where entities are spawned and tracked.
    private Location graveLocation;
    /**
     * Raw death location, cloned so later changes by the caller don't move the grave.
     * graveLocation is the resolved anchor and is recomputed from this value on every rebuild.
     */
    private final Location location;
    private final UUID ownerUuid;
    private final String ownerName;

    /**
     * Epoch milliseconds. Long.MAX_VALUE means the grave never expires, both in isExpired() and in
     * the rendered countdown.
     */
    private long expirationTime;
    private boolean publicAccess;
    private int itemCount;
    private int xpAmount;
    private String deathCause = "";

    // Players currently tracked as viewers of this hologram.
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

    // Time (ms) of the last text update pass; prevents redundant MiniMessage work.
    private long lastTextUpdate = 0;
    /**
     * Last format string seen and its split lines; renderedLineCache holds, by line index, the
     * last string pushed to each TextDisplay, where null means nothing has been pushed yet.
     */
    private String cachedFormat = "";
    private String[] cachedLineFormats = new String[0];
    private final List<String> renderedLineCache = new ArrayList<>();

    public ClientSideModernHologram(
            RelishDeath plugin,
            Location location,
            UUID ownerUuid,
            long expirationTime,
            boolean publicAccess) {
        this.plugin = plugin;
        this.location = location.clone();
        this.ownerUuid = ownerUuid;
        this.publicAccess = publicAccess;
        // The name is resolved only if the owner is online at construction; otherwise "Unknown" is
        // used for {owner} and for the skull profile.
        Player owner = Bukkit.getPlayer(ownerUuid);
        this.ownerName = owner != null ? owner.getName() : "Unknown";
        this.expirationTime = expirationTime;

        // Calculate the safe hologram anchor near the body location.
        this.graveLocation = findSafeHologramLocation(location);

        // Create the actual Bukkit entities immediately so spawn/update works.
        createHologramEntities();
    }

    // --- Entity Creation ---

    /**
     * Spawns the real Bukkit entities for this hologram:
     * 1. An ItemDisplay showing a player skull or configured item at the grave centre.
     * 2. TextDisplay entities for each configured hologram text line.
     * 3. An Interaction entity so players can left/right-click the grave.
     *
     * All entities are non-persistent; unauthorized players get them hidden in spawn()
     * when private holograms are enabled.
     */
    private void createHologramEntities() {
        // Clears any previous entities first, so a rebuild never leaves duplicates in the world.
        removeHologramEntities();
        // Re-resolved on each rebuild because the surrounding blocks may have changed, so rebuilt
        // entities can end up at a different spot.
        graveLocation = findSafeHologramLocation(location);
        // With no world nothing is spawned and all entity fields stay empty; hasValidEntities()
        // then stays false, so each later ensure call retries.
        if (graveLocation == null || graveLocation.getWorld() == null) return;

        // All offsets below are measured from this block-centred point: item at +1.2, text lines
        // from +1.8, click box at +0.8.
        Location base = centerOnBlock(graveLocation);
        try {
            // --- Head item display (floating skull) ---
            // Spawn slightly above block centre so it hovers.
            Location headLoc = base.clone().add(0, 1.2, 0);
            headEntity = graveLocation.getWorld().spawn(headLoc, ItemDisplay.class, e -> {
                e.setPersistent(false);
                e.setItemStack(createDisplayItem());
                e.setBillboard(Display.Billboard.CENTER);
                // Turns the item 180 degrees about Y at scale 1. The CENTER billboard still keeps
                // it facing each viewer.
                Transformation t = new Transformation(
                    new Vector3f(0, 0, 0),
                    new Quaternionf().rotationY((float) Math.toRadians(180)),
                    new Vector3f(1f, 1f, 1f),
                    new Quaternionf()
                );
                e.setTransformation(t);
                e.setGlowing(true);
                e.addScoreboardTag(HOLOGRAM_TAG);
            });

            // --- Hologram text lines ---
            String format = plugin.getConfigManager().getHologramTextFormat();
            cacheLineFormats(format);
            String[] lines = cachedLineFormats;
            for (int i = 0; i < lines.length; i++) {
                final String lineFormat = lines[i];
                Location textLoc = base.clone().add(0, 1.8 + (i * 0.3), 0);
                TextDisplay textEntity = graveLocation.getWorld().spawn(textLoc, TextDisplay.class, e -> {
                    e.setPersistent(false);
                    e.text(buildLineText(lineFormat));
                    e.setBillboard(Display.Billboard.CENTER);
                    // Alpha 110 out of 255 gives a translucent dark red backing behind the text.
                    e.setBackgroundColor(Color.fromARGB(110, 28, 0, 0));
                    e.setShadowed(true);
                    e.setAlignment(TextDisplay.TextAlignment.CENTER);
                    e.addScoreboardTag(HOLOGRAM_TAG);
                });
                textEntities.add(textEntity);
            }

            // --- Interaction entity ---
            Location interactionLoc = base.clone().add(0, 0.8, 0);
            interactionEntity = graveLocation.getWorld().spawn(interactionLoc, Interaction.class, e -> {
                e.setPersistent(false);
                // A 1.5-wide, 2.0-tall box starting 0.8 above the base covers the floating item
                // and most of the text stack.
                e.setInteractionWidth(1.5f);
                e.setInteractionHeight(2.0f);
                e.addScoreboardTag(HOLOGRAM_TAG);
            });

            plugin.debug("Created hologram entities for " + ownerName);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to create hologram entities: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Centers an exact block anchor in the middle of its block so floating display
     * entities don't hover in the corner of the block.
     */
    private Location centerOnBlock(Location location) {
        if (location == null) return null;
        Location centered = location.clone();
        // Only X and Z are snapped. For example, X 10.3 becomes 10.5, and X -3.2 (block -4)
        // becomes -3.5. Y is kept so the vertical offsets stay relative to the anchor height.
        centered.setX(location.getBlockX() + 0.5);
        centered.setZ(location.getBlockZ() + 0.5);
        return centered;
    }

    /**
     * Removes all hologram entities from the world.
     * Called before re-creating the entities and on destroy().
     */
    private void removeHologramEntities() {
        if (headEntity != null && headEntity.isValid()) {
            headEntity.remove();
        }
        headEntity = null;
        for (TextDisplay textEntity : textEntities) {
            if (textEntity != null && textEntity.isValid()) {
                textEntity.remove();
            }
        }
        textEntities.clear();
        if (interactionEntity != null && interactionEntity.isValid()) {
            interactionEntity.remove();
        }
        interactionEntity = null;
    }

    /**
     * All three kinds must exist and be valid. An empty text list also counts as invalid, which
     * triggers a rebuild.
     */
    private boolean hasValidEntities() {
        if (headEntity == null || !headEntity.isValid()) return false;
        if (interactionEntity == null || !interactionEntity.isValid()) return false;
        if (textEntities.isEmpty()) return false;
        for (TextDisplay textEntity : textEntities) {
            if (textEntity == null || !textEntity.isValid()) return false;
        }
        return true;
    }

    private void ensureHologramEntities() {
        if (hasValidEntities()) return;
        createHologramEntities();
        // Forces the next update() pass to refresh the text instead of waiting out the one-second
        // throttle.
        lastTextUpdate = 0;
        // new entities are seen by everyone: hide them again from viewers who may not see this grave
        if (plugin.getConfigManager().isPrivateHologramsEnabled()) {
            for (UUID viewerUuid : viewers) {
                Player viewer = Bukkit.getPlayer(viewerUuid);
                if (viewer != null && !isAuthorized(viewer)) hideFrom(viewer);
            }
        }
    }

    private ItemStack createDisplayItem() {
        String displayType = plugin.getConfigManager().getHologramDisplayType();
        if (displayType == null || displayType.isBlank()) {
            return createPlayerSkull();
        }

        // Matching ignores case, so "diamond_sword" resolves to DIAMOND_SWORD. A blank or null
        // value means a player head.
        String normalized = displayType.trim().toUpperCase(Locale.ROOT);
        if (normalized.equals("PLAYER_HEAD")) {
            return createPlayerSkull();
        }

        Material material = Material.matchMaterial(normalized);
        // AIR and materials with no item form are rejected because they cannot be shown as a
        // display item.
        if (material != null && material != Material.AIR && material.isItem()) {
            return new ItemStack(material);
        }

        plugin.debug("Invalid grave display type configured: " + displayType + ". Falling back to PLAYER_HEAD.");
        return createPlayerSkull();
    }

    private ItemStack createPlayerSkull() {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
        if (skullMeta != null) {
            try {
                // Modern Paper: Use PlayerProfile
                PlayerProfile profile =
                    Bukkit.createProfile(ownerUuid, ownerName);
                skullMeta.setPlayerProfile(profile);
                skull.setItemMeta(skullMeta);

                plugin.getLogger().fine("Created player skull with profile for " + ownerName);
            } catch (Exception e) {
                // Fallback: set the owning player instead
                plugin.getLogger().fine("PlayerProfile failed, using fallback for " + ownerName + ": " + e.getMessage());
                skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(ownerUuid));
                skull.setItemMeta(skullMeta);
            }
        }
        return skull;
    }

    /**
     * No-op: the real-entity hologram never modifies world blocks.
     */
    private void restoreOriginalBlock() {
    }

    public void spawn(Player player) {
        ensureHologramEntities();
        // The viewer is recorded even when not authorized. ensureHologramEntities() relies on this
        // set to re-hide rebuilt entities from such players.
        viewers.add(player.getUniqueId());
        if (plugin.getConfigManager().isPrivateHologramsEnabled() && !isAuthorized(player)) {
            hideFrom(player);
            return;
        }
        showTo(player);
        plugin.getLogger().fine("Added viewer " + player.getName() + " to hologram");
    }

    private boolean isAuthorized(Player player) {
        // Checked from cheapest to most involved: admin permission, owner, public flag, then the
        // trust manager.
        if (player.hasPermission("relishdeath.admin.see-all-graves")) return true;
        if (ownerUuid.equals(player.getUniqueId())) return true;
        if (publicAccess) return true;
        return plugin.getTrustManager().canAccess(ownerUuid, player.getUniqueId());
    }

    private void showTo(Player player) {
        // Visibility is keyed to this plugin, so entities hidden here stay hidden for that player
        // until this plugin shows them again.
        if (headEntity != null) player.showEntity(plugin, headEntity);
        for (TextDisplay text : textEntities) {
            if (text != null) player.showEntity(plugin, text);
        }
        if (interactionEntity != null) player.showEntity(plugin, interactionEntity);
    }

    private void hideFrom(Player player) {
        if (headEntity != null) player.hideEntity(plugin, headEntity);
        for (TextDisplay text : textEntities) {
            if (text != null) player.hideEntity(plugin, text);
        }
        if (interactionEntity != null) player.hideEntity(plugin, interactionEntity);
    }

    /**
     * Only stops tracking the player; the entities stay in the world and their visibility for that
     * player is left unchanged.
     */
    public void despawn(Player player) {
        viewers.remove(player.getUniqueId());
        plugin.getLogger().fine("Removed viewer " + player.getName() + " from hologram");
    }

    // --- Tick update ---

    /**
     * Periodic update: re-creates missing entities while there are viewers and
     * refreshes entity text at most once per second so the countdown stays live.
     * Also prunes stale viewer UUIDs for players who have gone offline.
     */
    public void update() {
        // Missing entities are rebuilt only while someone is tracked, so with no viewers a removed
        // entity stays gone until the next spawn().
        if (!viewers.isEmpty()) {
            ensureHologramEntities();
        }

        long currentTime = System.currentTimeMillis();

        // Throttle text updates: only rebuild entity text once per second.
        if (currentTime - lastTextUpdate > 1000) {
            updateTextDisplays();
            lastTextUpdate = currentTime;
        }

        // Remove viewers who are no longer online.
        viewers.removeIf(viewerUuid -> {
            Player p = Bukkit.getPlayer(viewerUuid);
            return p == null || !p.isOnline();
        });
    }

    // Rebuilds every TextDisplay line with the current countdown / item count / etc.
    private void updateTextDisplays() {
        String format = plugin.getConfigManager().getHologramTextFormat();
        cacheLineFormats(format);
        String[] lines = cachedLineFormats;
        // Bounded by both sizes so a change in the configured line count cannot index past either
        // list. The number of text entities changes only on a rebuild.
        for (int i = 0; i < Math.min(lines.length, textEntities.size()); i++) {
            TextDisplay textEntity = textEntities.get(i);
            if (textEntity != null && textEntity.isValid()) {
                String renderedLine = buildRenderedLine(lines[i]);
                ensureRenderedLineCapacity(i);
                // Skips re-sending text that hasn't changed. A null cache entry never equals a
                // rendered line, so it always forces the first write.
                if (!renderedLine.equals(renderedLineCache.get(i))) {
                    textEntity.text(miniMessage.deserialize(renderedLine));
                    renderedLineCache.set(i, renderedLine);
                }
            }
        }
    }

    // Expand all {placeholder} tokens in a single line and return as an Adventure Component.
    private Component buildLineText(String lineFormat) {
        return miniMessage.deserialize(buildRenderedLine(lineFormat));
    }

    private String buildRenderedLine(String lineFormat) {
        // Once the deadline passes, every line renders the configured expired message instead of
        // its own format.
        long remainingMs = expirationTime - System.currentTimeMillis();
        if (remainingMs <= 0 && expirationTime != Long.MAX_VALUE) {
            return MessageUtil.getConfig("grave.expired");
        }
        String countdown = TimeUtil.formatCountdown(expirationTime);
        // Each substituted value is escaped before insertion, so player-derived text such as a
        // death cause cannot add MiniMessage tags to the line.
        lineFormat = lineFormat.replace("{countdown}", MessageUtil.sanitizeForMiniMessage(countdown));
        lineFormat = lineFormat.replace("{items}", MessageUtil.sanitizeForMiniMessage(String.valueOf(itemCount)));
        lineFormat = lineFormat.replace("{xp}", MessageUtil.sanitizeForMiniMessage(String.valueOf(xpAmount)));
        lineFormat = lineFormat.replace("{cause}", MessageUtil.sanitizeForMiniMessage((deathCause != null && !deathCause.isEmpty()) ? deathCause : "Unknown"));
        lineFormat = lineFormat.replace("{owner}", MessageUtil.sanitizeForMiniMessage(ownerName));
        return lineFormat;
    }

    private void cacheLineFormats(String format) {
        String safeFormat = format == null ? "" : format;
        // An unchanged format keeps both caches. A new format resets every cached line to null, so
        // all lines are rewritten on the next pass.
        if (safeFormat.equals(cachedFormat)) return;
        cachedFormat = safeFormat;
        cachedLineFormats = splitHologramLines(safeFormat);
        renderedLineCache.clear();
        for (int i = 0; i < cachedLineFormats.length; i++) {
            renderedLineCache.add(null);
        }
    }

    private void ensureRenderedLineCapacity(int index) {
        while (renderedLineCache.size() <= index) {
            renderedLineCache.add(null);
        }
    }

    // Split a multi-line format string (real or escaped \n) into individual hologram lines.
    private String[] splitHologramLines(String format) {
        if (format == null || format.isEmpty()) {
            // A null or empty format still yields one visible placeholder line.
            return new String[]{"<gray>Unknown</gray>"};
        }

        // A literal backslash-n, as typed in a config value, becomes a real newline, and the text
        // is then split on LF or CRLF. For example, "a\nb" typed literally gives ["a", "b"].
        return format.replace("\\n", "\n").split("\\r?\\n");
    }

    public void destroy() {
        // Removes every entity and forgets all viewers. After this, a spawn() call would build
        // fresh entities.
        removeHologramEntities();
        viewers.clear();
        plugin.debug("Destroyed real entity hologram for " + ownerName);
    }

    public Location getLocation() {
        return graveLocation.clone();
    }

    public Location getBlockLocation() {
        // Returns the hologram anchor; there is no physical block.
        return graveLocation.clone();
    }

    public boolean isBlockLocation(Location loc) {
        // No physical block anchor. Always returns false.
        if (loc == null) return false;
        return false;
    }

    public Interaction getInteractionEntity() {
        return interactionEntity;
    }

    public void setPublicAccess(boolean publicAccess) {
        // Visibility is recomputed only when the flag actually changes and private holograms are
        // on; otherwise everyone already sees the entities.
        boolean changed = this.publicAccess != publicAccess;
        this.publicAccess = publicAccess;
        if (changed && plugin.getConfigManager().isPrivateHologramsEnabled()) {
            refreshVisibilityForAll();
        }
    }

    /**
     * Only online players within render range are considered. Authorized players are shown the
     * entities and tracked, the others are hidden and dropped from the viewer set.
     */
    public void refreshVisibilityForAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!isWithinRange(player)) continue;
            if (isAuthorized(player)) {
                showTo(player);
                viewers.add(player.getUniqueId());
            } else {
                hideFrom(player);
                viewers.remove(player.getUniqueId());
            }
        }
    }

    public boolean isPublicAccess() {
        return publicAccess;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public long getExpirationTime() { return expirationTime; }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        // Resetting the throttle makes the new value appear on the next update() pass instead of
        // up to a second later.
        lastTextUpdate = 0;
    }

    public void setXpAmount(int xpAmount) {
        this.xpAmount = xpAmount;
        lastTextUpdate = 0;
    }

    public void setDeathCause(String deathCause) {
        this.deathCause = MessageUtil.sanitizeForMiniMessage(deathCause);
        lastTextUpdate = 0;
    }

    public Set<UUID> getViewers() {
        // A read-only view over the live concurrent set, so it reflects later additions and
        // removals.
        return Collections.unmodifiableSet(viewers);
    }

    /**
     * Unlike despawn(), this also hides the entities from the player if they are still online.
     */
    public void removeViewer(UUID viewerUuid) {
        viewers.remove(viewerUuid);
        Player player = Bukkit.getPlayer(viewerUuid);
        if (player != null && player.isOnline()) {
            hideFrom(player);
        }
    }

    public boolean isExpired() {
        if (expirationTime == Long.MAX_VALUE) return false;
        return System.currentTimeMillis() >= expirationTime;
    }

    public boolean isWithinRange(Player player) {
        if (graveLocation == null || graveLocation.getWorld() == null) return false;
        if (!player.getWorld().equals(graveLocation.getWorld())) return false;
        double renderDist = plugin.getConfigManager().getHologramRenderDistance();
        // Compares squared distances to avoid a square root. For example, a render distance of 32
        // allows a squared distance up to 1024, measured to the anchor rather than the block
        // centre.
        return player.getLocation().distanceSquared(graveLocation) <= (renderDist * renderDist);
    }

    public boolean isInViewFrustum(Player player) {
        Location playerLoc = player.getEyeLocation();
        // Normalized so the dot product below equals the cosine of the angle between the look
        // direction and the direction to the anchor.
        Vector toHologram = graveLocation.toVector().subtract(playerLoc.toVector()).normalize();
        Vector viewDirection = playerLoc.getDirection();
        double dot = toHologram.dot(viewDirection);
        return dot > -0.2; // within ~102 degrees of the view direction
    }

    // Validate the real death location and, if needed, probe nearby for an open anchor.
    private Location findSafeHologramLocation(Location origin) {
        // A null location or a location without a world is returned unchanged, and the caller then
        // skips spawning.
        if (origin == null || origin.getWorld() == null) return origin;

        // Search order: the exact spot, then the nearest open spot within 6 blocks horizontally
        // and 12 vertically, then straight up to 20 blocks, then the raw origin.
        if (isSafeAnchor(origin)) {
            return origin.clone();
        }

        Location nearby = findNearbyAnchor(origin, 6, 12);
        if (nearby != null) {
            plugin.debug("Resolved nearby hologram location from " + shortLoc(origin) + " to " + shortLoc(nearby));
            return nearby;
        }

        // Keeps candidates inside the world height with room for the block below and the head
        // block above.
        int minY = origin.getWorld().getMinHeight() + 1;
        int maxY = origin.getWorld().getMaxHeight() - 3;
        int startY = Math.max(minY, origin.getBlockY());
        int endY = Math.min(maxY, startY + 20);

        for (int y = startY; y <= endY; y++) {
            // Upward candidates are block-centred, unlike the exact origin, which is kept as
            // given.
            Location candidate = new Location(origin.getWorld(), origin.getBlockX() + 0.5, y, origin.getBlockZ() + 0.5, origin.getYaw(), origin.getPitch());
            if (isSafeAnchor(candidate)) {
                plugin.debug("Using upward local fallback hologram location at " + shortLoc(candidate));
                return candidate;
            }
        }

        plugin.debug("Falling back to raw hologram location at " + shortLoc(origin));
        return origin.clone();
    }

    private Location findNearbyAnchor(Location origin, int horizontalRadius, int verticalRange) {
        if (origin == null || origin.getWorld() == null) return null;

        int minY = origin.getWorld().getMinHeight() + 1;
        int maxY = origin.getWorld().getMaxHeight() - 3;
        Location best = null;
        double bestScore = Double.MAX_VALUE;
        int baseX = origin.getBlockX();
        int baseY = origin.getBlockY();
        int baseZ = origin.getBlockZ();

        // Scans up to 13 by 13 by 25, or 4225, candidates. Because the comparison is a strict
        // less-than, ties keep the first one found, starting with the lowest dy, then dx, then dz.
        for (int dy = -verticalRange; dy <= verticalRange; dy++) {
            int y = baseY + dy;
            if (y < minY || y > maxY) continue;
            for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
                for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
                    int x = baseX + dx;
                    int z = baseZ + dz;
                    Location candidate = new Location(origin.getWorld(), x + 0.5, y, z + 0.5, origin.getYaw(), origin.getPitch());
                    if (!isSafeAnchor(candidate)) continue;
                    // The score is the squared distance to the unrounded origin, so a candidate's
                    // closeness also depends on where in its block the death happened.
                    double score = candidate.distanceSquared(origin);
                    if (best == null || score < bestScore) {
                        best = candidate;
                        bestScore = score;
                    }
                }
            }
        }

        return best;
    }

    private boolean isSafeAnchor(Location location) {
        Block feet = location.getBlock();
        // An anchor needs two open, non-liquid blocks for the feet and head, standing on a solid,
        // non-liquid block.
        return isOpenColumn(feet) && hasUsableBase(feet.getRelative(BlockFace.DOWN));
    }

    private Location findSurfaceAnchor(Location origin, int dx, int dz) {
        int x = origin.getBlockX() + dx;
        int z = origin.getBlockZ() + dz;
        int minY = origin.getWorld().getMinHeight() + 1;
        int maxY = origin.getWorld().getMaxHeight() - 3;
        int highestY = origin.getWorld().getHighestBlockYAt(x, z);
        int startY = Math.max(minY, Math.min(maxY, highestY + 1));

        for (int y = startY; y >= Math.max(minY, origin.getBlockY() - 6); y--) {
            Location candidate = new Location(origin.getWorld(), x, y, z, origin.getYaw(), origin.getPitch());
            if (isSafeAnchor(candidate)) {
                return candidate;
            }
        }

        for (int y = Math.max(minY, origin.getBlockY()); y <= Math.min(maxY, highestY + 6); y++) {
            Location candidate = new Location(origin.getWorld(), x, y, z, origin.getYaw(), origin.getPitch());
            if (isSafeAnchor(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    private boolean isOpenColumn(Block feet) {
        if (feet == null) return false;
        Block head = feet.getRelative(BlockFace.UP);
        // Passable blocks such as plants count as open, but water and lava never do, even though
        // they are passable.
        return isAirLike(feet)
                && isAirLike(head)
                && !feet.isLiquid()
                && !head.isLiquid();
    }

    private boolean hasUsableBase(Block block) {
        // The base must be a solid block that can be stood on; empty, passable and liquid blocks
        // are all rejected.
        return block != null
                && !block.isEmpty()
                && !block.isPassable()
                && !block.isLiquid();
    }

    private boolean isAirLike(Block block) {
        return block != null && (block.isEmpty() || block.isPassable());
    }

    /**
     * Used only in debug messages; every caller passes a location whose world was already checked
     * as non-null.
     */
    private String shortLoc(Location location) {
        return location.getWorld().getName()
                + " [" + location.getBlockX()
                + ", " + location.getBlockY()
                + ", " + location.getBlockZ() + "]";
    }
}
