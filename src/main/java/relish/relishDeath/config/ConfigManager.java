/*
 * Loads the plugin's YAML settings and a per-language message file, then serves each setting
 * through typed getters that supply defaults, clamp ranges, fold aliases and fall back from newer
 * keys to older ones. loadConfig does all of the loading. It refreshes the main configuration and
 * runs the config handler. It then picks and copies the language file and rebuilds the
 * group-to-duration map that getTimerForPlayer reads. The configuration, language messages and
 * timer map are replaced on each load, so getters read whatever the most recent loadConfig or
 * reload produced. Message lookups prefer keys in the user's language file, then older key names,
 * then the bundled English text.
 */
package relish.relishDeath.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import relish.relishDeath.RelishDeath;

public class ConfigManager {

    /**
     * Supplies the main configuration, bundled resources, data folder and logger used during
     * loading.
     */
    private final RelishDeath plugin;
    /**
     * Reassigned on every load; all settings getters read through this reference.
     */
    private FileConfiguration config;
    /**
     * Messages for the selected language, with the bundled English file set as its defaults; null
     * until the first language load finishes.
     */
    private FileConfiguration langConfig;
    /**
     * Group name to timer length in milliseconds, with Long.MAX_VALUE marking a permanent timer; a
     * fresh map is built on every load.
     */
    private Map<String, Long> groupTimersMs;

    /**
     * Loads immediately, so the fields are filled before any getter can be called.
     */
    public ConfigManager(RelishDeath plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        // Bukkit writes the bundled config.yml only if none exists on disk, then rereads the file
        // so edits since the last load are picked up.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        try {
            // Any exception from the handler is only logged as a warning, and loading continues
            // with whatever configuration the plugin then holds.
            new ConfigHandler(plugin).validateAndFix();
        } catch (Exception e) {
            plugin.getLogger().warning("Config updater error: " + e.getMessage());
        }

        // Taken after the handler has run so this reference reflects any changes it made.
        this.config = plugin.getConfig();

        // Must follow the config reload because the language choice is read from the fresh
        // configuration.
        loadLanguageFile();

        groupTimersMs = new HashMap<>();
        // When timers.groups exists it fully replaces the built-in groups, so a group left out of
        // it, default included, has no entry and the getters' own fallbacks apply.
        if (config.isConfigurationSection("timers.groups")) {
            ConfigurationSection groupsSection = config.getConfigurationSection("timers.groups");
            for (String group : groupsSection.getKeys(false)) {
                // A group whose value is missing or not a number counts as 5 minutes.
                long minutes = groupsSection.getLong(group, 5);
                // -1 means permanent and is stored as Long.MAX_VALUE, which getTimerForPlayer
                // returns at once.
                if (minutes == -1L) {
                    groupTimersMs.put(group, Long.MAX_VALUE); // represent permanent timer
                    continue;
                }
                // Any other value is raised to at least one minute before conversion: 0 or -3
                // become 60,000 ms, and 30 becomes 1,800,000 ms.
                groupTimersMs.put(group, Math.max(1, minutes) * 60L * 1000L);
            }
        } else {
            // Built-in groups, used only when the timers.groups section is absent.
            groupTimersMs.put("default", 5L * 60 * 1000);
            groupTimersMs.put("vip", 30L * 60 * 1000);
            groupTimersMs.put("premium", 60L * 60 * 1000);
            groupTimersMs.put("admin", 120L * 60 * 1000);
            groupTimersMs.put("permanent", Long.MAX_VALUE);
        }

        // Logged at fine level, so it shows only when the logger is set to print fine messages.
        plugin.getLogger().fine("Configuration loaded with " + groupTimersMs.size() + " timer groups");
    }

    private void loadLanguageFile() {
        // Creates the lang folder on first run so the copies below have a target directory.
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        // Sanitizing first and then treating a blank result as English means a value made only of
        // disallowed characters, such as "!!", still resolves to en.yml.
        String language = sanitizeLanguageCode(plugin.getConfig().getString("language", "en"));
        if (language.isBlank()) {
            language = "en";
        }
        String langFileName = language.endsWith(".yml") ? language : language + ".yml";
        File langFile = new File(langFolder, langFileName);

        // A missing file is first copied from the bundled lang resource of the same name; if the
        // plugin has no such resource or the copy fails, English is used instead.
        if (!langFile.exists()) {
            String resourcePath = "lang/" + langFileName;
            try (var inputStream = plugin.getResource(resourcePath)) {
                if (inputStream != null) {
                    Files.copy(inputStream, langFile.toPath());
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save language file " + langFileName + ": " + e.getMessage());
            }
            // Checked on disk rather than inferred from the copy, since a missing resource throws
            // nothing and simply leaves the file absent.
            if (!langFile.exists()) {
                langFile = new File(langFolder, "en.yml");
            }
        }

        // en.yml is placed on disk after the fallback choice above, so a langFile that points at
        // en.yml exists by the time it is read below.
        File enFile = new File(langFolder, "en.yml");
        if (!enFile.exists()) {
            try (var inputStream = plugin.getResource("lang/en.yml")) {
                if (inputStream != null) {
                    Files.copy(inputStream, enFile.toPath());
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save default language file: " + e.getMessage());
            }
        }
        // Read through an explicit UTF-8 reader so non-ASCII messages decode the same way on any
        // platform charset.
        try (var fileStream = Files.newInputStream(langFile.toPath())) {
            langConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(fileStream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not load language file: " + e.getMessage());
            // On a read failure the file is loaded again by path, so langConfig still ends up
            // holding a configuration.
            langConfig = YamlConfiguration.loadConfiguration(langFile);
        }

        // The bundled English file becomes the defaults, so any key the chosen language lacks
        // resolves to its English text when a lookup counts defaults.
        try (var defConfigStream = plugin.getResource("lang/en.yml")) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration
                        .loadConfiguration(new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
                langConfig.setDefaults(defConfig);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not load default language configuration: " + e.getMessage());
        }
    }

    /**
     * Trims, lowercases with the root locale and removes everything except a-z, 0-9, underscore
     * and hyphen. For example " PT_br " becomes "pt_br", and "../de" becomes "de", so the name
     * cannot carry dots or path separators into the file lookup.
     */
    private String sanitizeLanguageCode(String raw) {
        if (raw == null) {
            return "en";
        }
        return raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * Rebuilds all state exactly as at construction, including rerunning the config handler and
     * the language choice.
     */
    public void reload() {
        loadConfig();
        plugin.getLogger().fine("Configuration and language files reloaded");
    }

    /**
     * Starts from the default group's length and raises it to the longest group whose
     * relishdeath.timer.<group> permission the player holds; the default group needs no
     * permission. A held permanent group returns Long.MAX_VALUE at once. With the built-in groups,
     * a player holding the vip and premium permissions gets 3,600,000 ms. Map iteration order does
     * not change the result because only the maximum is kept.
     */
    public long getTimerForPlayer(Player player) {
        long highestTimer = groupTimersMs.getOrDefault("default", 5L * 60 * 1000);

        for (Map.Entry<String, Long> entry : groupTimersMs.entrySet()) {
            String group = entry.getKey();
            if (!group.equals("default") && player.hasPermission("relishdeath.timer." + group)) {
                if (entry.getValue() == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                if (entry.getValue() > highestTimer) {
                    highestTimer = entry.getValue();
                }
            }
        }
        return highestTimer;
    }

    /**
     * Unknown groups get 300,000 ms, which is 5 minutes.
     */
    public long getGroupTimerMs(String group) {
        return groupTimersMs.getOrDefault(group, 5L * 60 * 1000);
    }

    /**
     * Returns a new map, so changes made by the caller do not reach the stored timers.
     */
    public Map<String, Long> getAllTimerGroups() {
        return new HashMap<>(groupTimersMs);
    }

    public long getDefaultTimerMs() {
        return groupTimersMs.getOrDefault("default", 5L * 60 * 1000);
    }

    /**
     * The 30-minute fallback applies when a timers.groups section exists but has no vip entry.
     */
    public long getVipTimerMs() {
        return groupTimersMs.getOrDefault("vip", 30L * 60 * 1000);
    }

    /**
     * Defaults to true, so timers keep running for offline players unless this is turned off.
     */
    public boolean isOfflineTimerEnabled() {
        return config.getBoolean("timers.continue-offline", true);
    }

    /**
     * The four fallback helpers share one rule: the newer grave-display key is read whenever the
     * configuration contains it, otherwise the older holograms key, with defaultValue when that
     * key is also absent.
     */
    private String getStringWithFallback(String primaryPath, String fallbackPath, String defaultValue) {
        if (config.contains(primaryPath)) {
            return config.getString(primaryPath, defaultValue);
        }
        return config.getString(fallbackPath, defaultValue);
    }

    private int getIntWithFallback(String primaryPath, String fallbackPath, int defaultValue) {
        if (config.contains(primaryPath)) {
            return config.getInt(primaryPath, defaultValue);
        }
        return config.getInt(fallbackPath, defaultValue);
    }

    private double getDoubleWithFallback(String primaryPath, String fallbackPath, double defaultValue) {
        if (config.contains(primaryPath)) {
            return config.getDouble(primaryPath, defaultValue);
        }
        return config.getDouble(fallbackPath, defaultValue);
    }

    private boolean getBooleanWithFallback(String primaryPath, String fallbackPath, boolean defaultValue) {
        if (config.contains(primaryPath)) {
            return config.getBoolean(primaryPath, defaultValue);
        }
        return config.getBoolean(fallbackPath, defaultValue);
    }

    public String getHologramDisplayType() {
        return getStringWithFallback("grave-display.display-type", "holograms.display-type", "PLAYER_HEAD");
    }

    /**
     * The default text spans four lines joined by \n and uses tag markup with brace placeholders
     * such as {owner}, {countdown}, {items}, {xp} and {cause}.
     */
    public String getHologramTextFormat() {
        return getStringWithFallback(
                "grave-display.text-format",
                "holograms.text-format",
                "<yellow>{owner}</yellow>\n"
                        + "<gray>{countdown}</gray>\n"
                        + "<gray>Items: <green>{items}</green> <dark_gray>|</dark_gray> XP: <aqua>{xp}</aqua></gray>\n"
                        + "<red>{cause}</red>");
    }

    public int getHologramUpdateIntervalTicks() {
        return getIntWithFallback("grave-display.update-interval-ticks", "holograms.update-interval-ticks", 5);
    }

    public double getHologramRenderDistance() {
        return getDoubleWithFallback("grave-display.render-distance", "holograms.render-distance", 48.0);
    }

    public boolean isViewFrustumCullingEnabled() {
        return getBooleanWithFallback("grave-display.view-frustum-culling", "holograms.view-frustum-culling", true);
    }

    public int getSpatialRegionSize() {
        return getIntWithFallback("grave-display.spatial-region-size", "holograms.spatial-region-size", 256);
    }

    /**
     * Unlike the display settings above it, this one has no older holograms path.
     */
    public boolean isPrivateHologramsEnabled() {
        return config.getBoolean("grave-display.private-holograms", false);
    }

    public int getParticleUpdateIntervalTicks() {
        return config.getInt("particles.update-interval-ticks", 40);
    }

    public double getParticleActivationDistance() {
        return config.getDouble("particles.activation-distance", 50.0);
    }

    public double getParticleWaypointDistance() {
        return config.getDouble("particles.waypoint-distance", 500.0);
    }

    /**
     * The three spacing values default to 1.5, 2.5 and 3.5, growing with the spacing tier named in
     * each key.
     */
    public double getParticleSpacingClose() {
        return config.getDouble("particles.spacing-close", 1.5);
    }

    public double getParticleSpacingMedium() {
        return config.getDouble("particles.spacing-medium", 2.5);
    }

    public double getParticleSpacingFar() {
        return config.getDouble("particles.spacing-far", 3.5);
    }

    public int getMaxParticlesPerPath() {
        return config.getInt("particles.max-per-path", 150);
    }

    public String getParticleTrailFarType() {
        return config.getString("particles.types.far", "FLAME");
    }

    public String getParticleTrailCloseType() {
        return config.getString("particles.types.close", "SOUL_FIRE_FLAME");
    }

    public String getParticleTrailVeryCloseType() {
        return config.getString("particles.types.very-close", "END_ROD");
    }

    /**
     * The spellings veryclose, very_close and very close all become very-close. Anything outside
     * far, close and very-close, including null, returns close. For example " VeryClose " trims
     * and lowercases to "veryclose" and then maps to very-close.
     */
    public String getTeleportMode() {
        String raw = config.getString("teleport.mode", "close");
        if (raw == null) {
            return "close";
        }
        String value = raw.trim().toLowerCase();
        if (value.equals("veryclose") || value.equals("very_close") || value.equals("very close")) {
            value = "very-close";
        }
        return switch (value) {
            case "far", "close", "very-close" -> value;
            default -> "close";
        };
    }

    public boolean isEconomyEnabled() {
        return config.getBoolean("economy.enabled", true);
    }

    public double getDefaultItemPrice() {
        return config.getDouble("economy.default-item-price", 10.0);
    }

    public boolean isMarketplaceEnabled() {
        return config.getBoolean("economy.marketplace-enabled", true);
    }

    public boolean isPaymentTransferEnabled() {
        return config.getBoolean("economy.transfer-payment-to-owner", true);
    }

    public double getMarketplaceFeePercent() {
        return config.getDouble("economy.marketplace-fee-percent", 10.0);
    }

    public int getItemValueCacheTTLMinutes() {
        return config.getInt("economy.value-cache-ttl-minutes", 5);
    }

    public boolean isBlackMarketEnabled() {
        return config.getBoolean("economy.black-market.enabled", true);
    }

    /**
     * A non-blank graves.on-expire wins; otherwise the older economy.black-market.on-grave-expire
     * key is read, with market as its default. The value is then folded onto stash, black-market
     * or drop: "Store" becomes stash, "delete" becomes drop, and any unrecognised word gives
     * black-market.
     */
    public String getOnGraveExpireAction() {
        String value = config.getString("graves.on-expire", null);
        if (value == null || value.isBlank()) {
            value = config.getString("economy.black-market.on-grave-expire", "market");
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "stash", "store" -> "stash";
            case "black-market", "blackmarket", "black_market", "market" -> "black-market";
            case "drop", "delete" -> "drop";
            default -> "black-market";
        };
    }

    /**
     * Returns -1 when the key is absent.
     */
    public long getBlackMarketExpirationHours() {
        return config.getLong("economy.black-market.expiration-hours", -1);
    }

    public int getMaxGravesPerPlayer() {
        return config.getInt("graves.max-per-player", 5);
    }

    public double getSafeDistanceBetweenGraves() {
        return config.getDouble("graves.safe-distance", 2.0);
    }

    public String getBlackMarketAnnouncement() {
        return config.getString("economy.black-market.announcement",
                "<red><bold>BLACK MARKET</bold></red> <dark_gray>|</dark_gray> <yellow>{player}</yellow><gray>'s grave is now for sale</gray> <dark_gray>|</dark_gray> <gold>{items} items</gold> <dark_gray>|</dark_gray> <aqua>{xp} XP</aqua> <dark_gray>|</dark_gray> <green>{price}</green>");
    }

    /**
     * The keep-on-death flags all default to false, so nothing is kept unless a flag is set.
     */
    public boolean isKeepHotbarOnDeath() {
        return config.getBoolean("inventory.keep-hotbar-on-death", false);
    }

    public boolean isKeepArmorOnDeath() {
        return config.getBoolean("inventory.keep-armor-on-death", false);
    }

    public boolean isKeepOffhandOnDeath() {
        return config.getBoolean("inventory.keep-offhand-on-death", false);
    }

    /**
     * Clamped to 0..100, so 150 reads as 100 and -20 as 0; the other percentage getters use the
     * same clamp.
     */
    public int getKeepInventoryPercent() {
        return Math.max(0, Math.min(100, config.getInt("inventory.keep-inventory-percent", 0)));
    }

    public int getKeepXpPercent() {
        return Math.max(0, Math.min(100, config.getInt("inventory.keep-xp-percent", 0)));
    }

    public int getPlayerHeadDropPercent() {
        return Math.max(0, Math.min(100, config.getInt("inventory.player-head-drop-percent", 0)));
    }

    /**
     * The stash path takes precedence over the older store path, and both default to 24.
     */
    public long getStoreExpirationHours() {
        if (config.contains("stash.expiration-hours")) {
            return config.getLong("stash.expiration-hours", 24);
        }
        return config.getLong("store.expiration-hours", 24);
    }

    /**
     * Zero or negative hours fall back to 24 hours, which is 86,400,000 ms; 48 hours gives
     * 172,800,000 ms.
     */
    public long getStoreExpirationMs() {
        long hours = getStoreExpirationHours();
        if (hours <= 0) {
            return 24L * 60 * 60 * 1000;
        }
        return hours * 60L * 60 * 1000;
    }

    public boolean isEnhancedParticleEffectsEnabled() {
        return config.getBoolean("particles.enhanced-effects", true);
    }

    /**
     * Returns true without reading any configuration key.
     */
    public boolean isXpRestorationEnabled() {
        return true;
    }

    public boolean isDeathLocationChatEnabled() {
        return config.getBoolean("notifications.death-location-chat", true);
    }

    public boolean isExpirationWarningEnabled() {
        return config.getBoolean("notifications.expiration-warning", true);
    }

    public int getExpirationWarningSeconds() {
        return config.getInt("notifications.expiration-warning-seconds", 60);
    }

    public boolean isSoundEnabled() {
        return config.getBoolean("notifications.sounds-enabled", true);
    }

    public boolean isDeathTitleEnabled() {
        return config.getBoolean("notifications.death-title", true);
    }

    public boolean isAutoRespawnEnabled() {
        return config.getBoolean("notifications.auto-respawn.enabled", true);
    }

    public int getAutoRespawnDelay() {
        return config.getInt("notifications.auto-respawn.delay-seconds", 5);
    }

    public boolean isPeriodicRemindersEnabled() {
        return config.getBoolean("notifications.periodic-reminders", true);
    }

    public boolean isReminderChatEnabled() {
        return config.getBoolean("notifications.reminders.display.chat", true);
    }

    public boolean isReminderActionbarEnabled() {
        return config.getBoolean("notifications.reminders.display.actionbar", false);
    }

    public boolean isReminderTitleEnabled() {
        return config.getBoolean("notifications.reminders.display.title", false);
    }

    public boolean isReminderBossbarEnabled() {
        return config.getBoolean("notifications.reminders.display.bossbar", false);
    }

    public int getReminderBossbarSeconds() {
        // Raised to at least one second, so 0 or a negative value gives 1.
        return Math.max(1, config.getInt("notifications.reminders.bossbar-seconds", 5));
    }

    /**
     * Falls back to 180, 120 and 60 seconds only when the list is absent or empty. It then drops
     * null, zero, negative and repeated entries and sorts the rest largest first, so [60, 0, 180,
     * 60, -5] becomes [180, 60]. A configured list of only invalid entries yields an empty list,
     * not the fallback. Each call builds a new mutable list.
     */
    public List<Integer> getReminderIntervalsSeconds() {
        List<Integer> raw = config.getIntegerList("notifications.reminder-intervals");
        if (raw == null || raw.isEmpty()) {
            raw = List.of(180, 120, 60);
        }
        ArrayList<Integer> cleaned = new ArrayList<>();
        for (Integer v : raw) {
            if (v == null) {
                continue;
            }
            if (v > 0 && !cleaned.contains(v)) {
                cleaned.add(v);
            }
        }
        cleaned.sort(Comparator.reverseOrder());
        return cleaned;
    }

    public boolean isFinalCountdownEnabled() {
        return config.getBoolean("notifications.final-countdown", true);
    }

    public boolean isQueuedItemsNotificationEnabled() {
        return config.getBoolean("notifications.queued-items-notification", true);
    }

    public boolean isGraveClaimTitleEnabled() {
        return config.getBoolean("notifications.grave-claim.title-enabled", true);
    }

    public boolean isGraveClaimSoundEnabled() {
        return config.getBoolean("notifications.grave-claim.sound-enabled", true);
    }

    public boolean isGraveClaimParticlesEnabled() {
        return config.getBoolean("notifications.grave-claim.particles-enabled", true);
    }

    /**
     * Checks four places in order: the flat grave-claim.sound key, then sounds.primary, then
     * sounds.primary.sound, then the built-in sound name.
     */
    public String getGraveClaimPrimarySound() {
        String value = config.getString("notifications.grave-claim.sound");
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        return getStringEither("notifications.grave-claim.sounds.primary", "notifications.grave-claim.sounds.primary.sound", "UI_TOAST_CHALLENGE_COMPLETE");
    }

    /**
     * Read as double and narrowed to float; the same applies to the other volume and pitch
     * getters.
     */
    public float getGraveClaimPrimarySoundVolume() {
        return (float) config.getDouble("notifications.grave-claim.sounds.primary.volume", 0.9);
    }

    public float getGraveClaimPrimarySoundPitch() {
        return (float) config.getDouble("notifications.grave-claim.sounds.primary.pitch", 1.1);
    }

    public String getGraveClaimSecondarySound() {
        return getStringEither("notifications.grave-claim.sounds.secondary", "notifications.grave-claim.sounds.secondary.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
    }

    public float getGraveClaimSecondarySoundVolume() {
        return (float) config.getDouble("notifications.grave-claim.sounds.secondary.volume", 0.8);
    }

    public float getGraveClaimSecondarySoundPitch() {
        return (float) config.getDouble("notifications.grave-claim.sounds.secondary.pitch", 0.7);
    }

    /**
     * Uses the same lookup as the primary sound, starting from the flat particles.on-player key
     * before the nested player.primary keys.
     */
    public String getGraveClaimPlayerPrimaryParticle() {
        String value = config.getString("notifications.grave-claim.particles.on-player");
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        return getStringEither("notifications.grave-claim.particles.player.primary", "notifications.grave-claim.particles.player.primary.type", "TOTEM_OF_UNDYING");
    }

    public int getGraveClaimPlayerPrimaryCount() {
        return config.getInt("notifications.grave-claim.particles.player.primary.count", 24);
    }

    public double getGraveClaimPlayerPrimaryOffsetX() {
        return config.getDouble("notifications.grave-claim.particles.player.primary.offset-x", 0.45);
    }

    public double getGraveClaimPlayerPrimaryOffsetY() {
        return config.getDouble("notifications.grave-claim.particles.player.primary.offset-y", 0.6);
    }

    public double getGraveClaimPlayerPrimaryOffsetZ() {
        return config.getDouble("notifications.grave-claim.particles.player.primary.offset-z", 0.45);
    }

    public double getGraveClaimPlayerPrimaryExtra() {
        return config.getDouble("notifications.grave-claim.particles.player.primary.extra", 0.05);
    }

    public String getGraveClaimPlayerSecondaryParticle() {
        return getStringEither("notifications.grave-claim.particles.player.secondary", "notifications.grave-claim.particles.player.secondary.type", "GLOW");
    }

    public int getGraveClaimPlayerSecondaryCount() {
        return config.getInt("notifications.grave-claim.particles.player.secondary.count", 18);
    }

    public double getGraveClaimPlayerSecondaryOffsetX() {
        return config.getDouble("notifications.grave-claim.particles.player.secondary.offset-x", 0.35);
    }

    public double getGraveClaimPlayerSecondaryOffsetY() {
        return config.getDouble("notifications.grave-claim.particles.player.secondary.offset-y", 0.45);
    }

    public double getGraveClaimPlayerSecondaryOffsetZ() {
        return config.getDouble("notifications.grave-claim.particles.player.secondary.offset-z", 0.35);
    }

    public double getGraveClaimPlayerSecondaryExtra() {
        return config.getDouble("notifications.grave-claim.particles.player.secondary.extra", 0.01);
    }

    /**
     * Same lookup again, starting from the flat particles.on-grave key.
     */
    public String getGraveClaimGravePrimaryParticle() {
        String value = config.getString("notifications.grave-claim.particles.on-grave");
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        return getStringEither("notifications.grave-claim.particles.grave.primary", "notifications.grave-claim.particles.grave.primary.type", "END_ROD");
    }

    public int getGraveClaimGravePrimaryCount() {
        return config.getInt("notifications.grave-claim.particles.grave.primary.count", 16);
    }

    public double getGraveClaimGravePrimaryOffsetX() {
        return config.getDouble("notifications.grave-claim.particles.grave.primary.offset-x", 0.4);
    }

    public double getGraveClaimGravePrimaryOffsetY() {
        return config.getDouble("notifications.grave-claim.particles.grave.primary.offset-y", 0.5);
    }

    public double getGraveClaimGravePrimaryOffsetZ() {
        return config.getDouble("notifications.grave-claim.particles.grave.primary.offset-z", 0.4);
    }

    public double getGraveClaimGravePrimaryExtra() {
        return config.getDouble("notifications.grave-claim.particles.grave.primary.extra", 0.02);
    }

    public String getGraveClaimGraveSecondaryParticle() {
        return getStringEither("notifications.grave-claim.particles.grave.secondary", "notifications.grave-claim.particles.grave.secondary.type", "ENCHANT");
    }

    /**
     * The newer key is used only when it holds a non-blank string, which is returned trimmed.
     * Otherwise the older key is returned as stored, untrimmed, or defaultValue when absent.
     */
    private String getStringEither(String newPath, String oldPath, String defaultValue) {
        String value = config.getString(newPath);
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        return config.getString(oldPath, defaultValue);
    }

    public int getGraveClaimGraveSecondaryCount() {
        return config.getInt("notifications.grave-claim.particles.grave.secondary.count", 14);
    }

    public double getGraveClaimGraveSecondaryOffsetX() {
        return config.getDouble("notifications.grave-claim.particles.grave.secondary.offset-x", 0.35);
    }

    public double getGraveClaimGraveSecondaryOffsetY() {
        return config.getDouble("notifications.grave-claim.particles.grave.secondary.offset-y", 0.45);
    }

    public double getGraveClaimGraveSecondaryOffsetZ() {
        return config.getDouble("notifications.grave-claim.particles.grave.secondary.offset-z", 0.35);
    }

    public double getGraveClaimGraveSecondaryExtra() {
        return config.getDouble("notifications.grave-claim.particles.grave.secondary.extra", 0.02);
    }

    public int getAsyncThreadPoolSize() {
        return config.getInt("performance.async-thread-pool-size", 2);
    }

    /**
     * Four key names are accepted for this limit and the first one present, in the order written,
     * is used; 10 applies only when none is set.
     */
    public int getMaxActiveHologramsPerPlayer() {
        if (config.contains("performance.max-active-graves-per-player")) {
            return config.getInt("performance.max-active-graves-per-player", 10);
        }
        if (config.contains("performance.max-visible-graves-per-player")) {
            return config.getInt("performance.max-visible-graves-per-player", 10);
        }
        if (config.contains("performance.max-active-grave-displays-per-player")) {
            return config.getInt("performance.max-active-grave-displays-per-player", 10);
        }
        return config.getInt("performance.max-active-holograms-per-player", 10);
    }

    public boolean isBatchPacketSendingEnabled() {
        return config.getBoolean("performance.batch-packet-sending", true);
    }

    public boolean isTrustSystemEnabled() {
        return config.getBoolean("trust.enabled", true);
    }

    public int getMaxTrustedPlayers() {
        return config.getInt("trust.max-trusted-players", 10);
    }

    public boolean isDebugMode() {
        return config.getBoolean("debug.enabled", false);
    }

    public boolean isPvpModeEnabled() {
        return config.getBoolean("pvp.enabled", true);
    }

    /**
     * Only grave and drop pass through after trimming and lowercasing; null or any other word
     * gives grave.
     */
    public String getPvpMode() {
        String value = config.getString("pvp.mode", "grave");
        if (value == null) {
            return "grave";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "grave", "drop" -> normalized;
            default -> "grave";
        };
    }

    public boolean isPvpKeepHotbarOnDeath() {
        return config.getBoolean("pvp.inventory.keep-hotbar-on-death", false);
    }

    public boolean isPvpKeepArmorOnDeath() {
        return config.getBoolean("pvp.inventory.keep-armor-on-death", false);
    }

    public boolean isPvpKeepOffhandOnDeath() {
        return config.getBoolean("pvp.inventory.keep-offhand-on-death", false);
    }

    /**
     * PvP percentages use the same 0..100 clamp as their non-PvP counterparts.
     */
    public int getPvpKeepInventoryPercent() {
        return Math.max(0, Math.min(100, config.getInt("pvp.inventory.keep-inventory-percent", 0)));
    }

    public int getPvpKeepXpPercent() {
        return Math.max(0, Math.min(100, config.getInt("pvp.inventory.keep-xp-percent", 0)));
    }

    public int getPvpPlayerHeadDropPercent() {
        return Math.max(0, Math.min(100, config.getInt("pvp.inventory.player-head-drop-percent", 0)));
    }

    /**
     * 168 hours is seven days.
     */
    public long getBackupAutoDeleteHours() {
        return config.getLong("backups.auto-delete-hours", 168L);
    }

    public int getMaxBackupsPerPlayer() {
        return config.getInt("backups.max-per-player", 10);
    }

    /**
     * Returns the reference taken at the most recent load. Bukkit's reloadConfig builds a new
     * configuration, so a caller that keeps this object across a reload still holds the earlier
     * one.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Pass-through reads on the current configuration for keys that have no dedicated getter.
     */
    public String getString(String path, String defaultValue) {
        return config.getString(path, defaultValue);
    }

    public boolean getBoolean(String path, boolean defaultValue) {
        return config.getBoolean(path, defaultValue);
    }

    public int getInt(String path, int defaultValue) {
        return config.getInt(path, defaultValue);
    }

    public double getDouble(String path, double defaultValue) {
        return config.getDouble(path, defaultValue);
    }

    /**
     * Maps a current message key to an older key name that a user's language file may still use
     * instead.
     */
    private static final Map<String, String> LEGACY_LANG_KEYS = Map.ofEntries(
            Map.entry("help.stash", "help.store"),
            Map.entry("help.black-market", "help.market"),
            Map.entry("commands.black-market.disabled", "commands.market.disabled"),
            Map.entry("commands.black-market.opened", "commands.market.opened"),
            Map.entry("gui.stash.title", "gui.stored-items.title"),
            Map.entry("gui.stash.pack.title", "gui.stored-items.pack.title"),
            Map.entry("gui.stash.info.title", "gui.stored-items.info.title"),
            Map.entry("gui.stash.info.lore", "gui.stored-items.info.lore"),
            Map.entry("gui.stash.package.title", "gui.stored-items.package.title"),
            Map.entry("gui.stash.package.lore", "gui.stored-items.package.lore"),
            Map.entry("gui.stash.pack.back.title", "gui.stored-items.pack.back.title"),
            Map.entry("gui.stash.pack.back.lore", "gui.stored-items.pack.back.lore"),
            Map.entry("gui.stash.pack.info.title", "gui.stored-items.pack.info.title"),
            Map.entry("gui.stash.pack.info.lore", "gui.stored-items.pack.info.lore"),
            Map.entry("backup.admin.inventory.send-stash.title", "backup.admin.inventory.send-store.title"),
            Map.entry("backup.admin.inventory.send-stash.lore", "backup.admin.inventory.send-store.lore"),
            Map.entry("backup.admin.restore.sent-stash", "backup.admin.restore.sent-store"),
            Map.entry("backup.admin.restore.sent-stash-target", "backup.admin.restore.sent-store-target")
    );

    /**
     * Returns defaultValue when no language file is loaded. Lookup order is the key in the user's
     * file ignoring English defaults, then its older name, then the key through the English
     * defaults, then defaultValue.
     */
    public String getLanguageString(String path, String defaultValue) {
        if (langConfig == null) {
            return defaultValue;
        }
        // Defaults are ignored here on purpose: a user file that has only help.store still shows
        // that custom text for help.stash, rather than the bundled English help.stash.
        if (langConfig.contains(path, true)) {
            return langConfig.getString(path, defaultValue);
        }
        String legacy = LEGACY_LANG_KEYS.get(path);
        if (legacy != null && langConfig.contains(legacy)) {
            return langConfig.getString(legacy, defaultValue);
        }
        return Objects.requireNonNullElse(langConfig.getString(path), defaultValue);
    }

    /**
     * Follows the same order as getLanguageString. An empty list comes back when nothing is
     * loaded, and Bukkit's getStringList also gives an empty list for an absent key, so the result
     * is never null.
     */
    public List<String> getLanguageStringList(String path) {
        if (langConfig == null) {
            return List.of();
        }
        if (langConfig.contains(path, true)) {
            return langConfig.getStringList(path);
        }
        String legacy = LEGACY_LANG_KEYS.get(path);
        if (legacy != null && langConfig.contains(legacy)) {
            return langConfig.getStringList(legacy);
        }
        return langConfig.getStringList(path);
    }
}
