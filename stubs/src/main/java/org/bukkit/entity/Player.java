// Stand-in for the Paper API: org.bukkit.entity.Player, an online player of the stand-in server: identity, op and
// permissions, experience, visibility of entities, Adventure audience (everything shown goes to the server's output),
// death/respawn state. A class stands in for Paper's interface.
package org.bukkit.entity;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private final StandInServer server;
    private final String name;
    private volatile boolean online, dead;
    private volatile int level, totalExperience;
    private volatile float exp;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Component displayName;
    private final Set<UUID> hiddenEntities = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<BossBar> bossBars = ConcurrentHashMap.newKeySet();
    private final long firstPlayed;
    private final Spigot spigot = new Spigot();

    public Player(StandInServer server, String name, UUID id, long firstPlayed) {
        this.server = server;
        this.name = name;
        this.firstPlayed = firstPlayed;
        setUniqueId(id);
    }

    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public String getName() { return name; }
    @Override public org.bukkit.Server getServer() { return server; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; setValid(online); }
    /**
     * Always true in this stub, unlike Paper, which gives false for a player on their first join.
     */
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return online ? System.currentTimeMillis() : server.lastPlayed(getUniqueId()); }

    public Component displayName() { return displayName == null ? Component.text(name) : displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public String getDisplayName() { return LegacyComponentSerializer.legacySection().serialize(displayName()); }
    public void setDisplayName(String name) { displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name); }

    // --- op and permissions ---
    @Override public boolean isOp() { return server.isOp(getUniqueId()); }
    @Override public void setOp(boolean value) { server.setOp(getUniqueId(), value); }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }
    public boolean hasPermission(Permission perm) { return hasPermission(perm.getName()); }
    @Override public boolean isPermissionSet(String node) { return permissions.containsKey(node.toLowerCase()); }
    /** Sets (true/false) or, with null, unsets an explicit permission. */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node.toLowerCase()); else permissions.put(node.toLowerCase(), value);
    }
    public Map<String, Boolean> getExplicitPermissions() { return Collections.unmodifiableMap(permissions); }

    // --- what the player is shown ---
    @Override public void sendMessage(String message) {
        if (message == null) return;
        server.show(this, PLAIN.serialize(LegacyComponentSerializer.legacySection().deserialize(message)));
    }

    @Override public void sendMessage(Component message) { server.show(this, PLAIN.serialize(message)); }
    /**
     * The chat type is ignored here, and only the plain text of the message reaches the server's
     * output.
     */
    @Override public void sendMessage(Component message, ChatType.Bound boundChatType) { sendMessage(message); }
    @SuppressWarnings("deprecation")
    @Override public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }
    @Override public void sendActionBar(Component message) { server.show(this, "actionbar: " + PLAIN.serialize(message)); }

    @Override public void showTitle(Title title) {
        server.show(this, "title: " + PLAIN.serialize(title.title()) + " | " + PLAIN.serialize(title.subtitle()));
    }

    @Override public <T> void sendTitlePart(TitlePart<T> part, T value) {
        // Only TITLE and SUBTITLE parts are shown, and the TIMES part is ignored in this stub,
        // unlike Paper, which applies the fade and stay times.
        if (part == TitlePart.TITLE) server.show(this, "title: " + PLAIN.serialize((Component) value) + " | ");
        else if (part == TitlePart.SUBTITLE) server.show(this, "subtitle: " + PLAIN.serialize((Component) value));
    }

    /**
     * Both are empty in this stub, unlike Paper, where clearing or resetting a title removes it
     * from the player's screen.
     */
    @Override public void clearTitle() { }
    @Override public void resetTitle() { }

    @Override public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        server.show(this, "bossbar: " + PLAIN.serialize(bar.name()));
    }

    @Override public void hideBossBar(BossBar bar) { bossBars.remove(bar); }
    public Iterable<? extends BossBar> activeBossBars() { return Set.copyOf(bossBars); }

    /**
     * Location, volume and pitch are ignored, and only the sound's name is recorded with the
     * player.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { server.recordSound(this, sound.name()); }
    public void playSound(Location location, String sound, float volume, float pitch) { server.recordSound(this, sound); }
    public void playSound(Entity entity, Sound sound, float volume, float pitch) { server.recordSound(this, sound.name()); }
    public void stopAllSounds() { }

    /**
     * These particle methods do nothing in this stub, unlike Paper, which sends the particles to
     * the player.
     */
    public void spawnParticle(Particle particle, Location location, int count) { }
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz) { }
    public void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra) { }

    @Override protected void onOpened(InventoryView view) { server.showGui(this, view); }
    /**
     * Empty in this stub, unlike Paper, where it resends the inventory contents to the client.
     */
    public void updateInventory() { }

    // --- experience ---
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = Math.max(0, level); }
    public float getExp() { return exp; }

    public void setExp(float exp) {
        if (exp < 0 || exp > 1) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        this.exp = exp;
    }

    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int exp) { this.totalExperience = Math.max(0, exp); }

    /** Points needed to go from the current level to the next (vanilla formula). */
    public int getExpToLevel() { return expToLevel(level); }

    public static int expToLevel(int level) {
        if (level >= 30) return 112 + (level - 30) * 9;
        if (level >= 15) return 37 + (level - 15) * 5;
        return 7 + level * 2;
    }

    /** Adds experience points, raising level and progress as vanilla does. */
    public synchronized void giveExp(int amount) {
        if (amount <= 0) return;
        totalExperience += amount;
        double points = exp * getExpToLevel() + amount;
        while (points >= getExpToLevel()) {
            points -= getExpToLevel();
            level++;
        }
        exp = (float) (points / getExpToLevel());
    }

    /**
     * The mending flag is ignored, unlike Paper, where true lets the points repair mending items
     * before any are added.
     */
    public void giveExp(int amount, boolean applyMending) { giveExp(amount); }
    public void giveExpLevels(int levels) { setLevel(level + levels); }

    // --- life ---
    @Override public boolean isDead() { return dead || !online; }
    @Override public boolean isValid() { return online && !dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    /** Dead and not yet respawned (whether online or not). */
    public boolean isAwaitingRespawn() { return dead; }

    /** Health 0 kills the player (a PlayerDeathEvent), as on Paper. */
    @Override public void setHealth(double health) {
        super.setHealth(health);
        if (health <= 0 && !dead && online) server.killPlayer(this, null, null);
    }

    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || to.getWorld() == null) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        org.bukkit.Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        if (hasOpenTopInventory()) closeInventory(org.bukkit.event.inventory.InventoryCloseEvent.Reason.TELEPORT);
        moveTo(event.getTo());
        return true;
    }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    // --- entity visibility ---
    public void hideEntity(Plugin plugin, Entity entity) { if (entity != this) hiddenEntities.add(entity.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity entity) { hiddenEntities.remove(entity.getUniqueId()); }
    public boolean canSee(Entity entity) { return !hiddenEntities.contains(entity.getUniqueId()); }
    public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }
    public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }
    public boolean canSee(Player player) { return canSee((Entity) player); }

    public Spigot spigot() { return spigot; }

    /** Stand-in for Player.Spigot: respawn() revives a dead player as the respawn button does. */
    public class Spigot {
        public void respawn() {
            if (dead && online) server.respawnPlayer(Player.this);
        }
    }

    @Override public String toString() { return "Player{name=" + name + "}"; }
}
