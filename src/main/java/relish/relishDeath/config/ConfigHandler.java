/*
 * Checks and repairs the plugin's config.yml and language files against the defaults bundled in
 * the jar, and reports every change in a map keyed by config path. validateAndFix is the only
 * entry point and runs in a fixed order. First it restores missing files. Then it merges missing
 * keys from the bundled config when the disk config-version is older or unknown. Next it migrates
 * and validates the live plugin.getConfig() in memory, and rewrites the file through a timestamped
 * backup only if the serialized text changed. The issues map is shared by all helpers and cleared
 * at the start of each run; if any step throws, the whole file is replaced by the bundled copy.
 */
package relish.relishDeath.config;

import com.github.retrooper.packetevents.protocol.particle.type.ParticleTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import relish.relishDeath.RelishDeath;

public final class ConfigHandler {
    /**
     * Backup names carry a timestamp to the second; two backups in the same second are told apart
     * by the numeric counter in backupFile.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final RelishDeath plugin;
    /**
     * Report for one run, keyed by config path. LinkedHashMap keeps the order steps ran in, and a
     * later put on the same path replaces the earlier message, so each path shows only its last
     * change.
     */
    private final Map<String, String> issues = new LinkedHashMap<>();

    public ConfigHandler(RelishDeath plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns a copy so the caller keeps its report after the next run clears the field. File
     * restoration and the defaults merge may each rewrite and reload config.yml, so they must
     * finish before the "before" snapshot is taken.
     */
    public Map<String, String> validateAndFix() {
        issues.clear();
        try {
            ensureBundledFilesExist();

            if (shouldSyncDefaultsByConfigVersion()) {
                syncMainConfigWithDefaults();
            }

            // Comparing serialized text before and after decides whether to write. A run where
            // validators only re-set identical values writes nothing and makes no backup.
            String before = plugin.getConfig().saveToString();
            migrateConfig();
            validateConfig();
            String after = plugin.getConfig().saveToString();

            boolean changed = !before.equals(after);
            if (changed) {
                File configFile = new File(plugin.getDataFolder(), "config.yml");
                backupFile(configFile);
                // Goes through saveYamlUtf8 so the current values are laid onto a fresh parse of
                // the bundled template, and the written file follows the bundled layout.
                saveYamlUtf8("config.yml", plugin.getConfig(), configFile);
                // Reload so plugin.getConfig() matches exactly what was written to disk.
                plugin.reloadConfig();
                issues.putIfAbsent("config.updated", "Config was migrated/validated (old file backed up)");
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Config updater failed: " + e.getMessage());
            // The stack trace is printed only when a config manager exists and has debug mode on;
            // the null check keeps this path from throwing.
            if (plugin.getConfigManager() != null && plugin.getConfigManager().isDebugMode()) {
                e.printStackTrace();
            }
            attemptConfigRecovery();
        }
        return new LinkedHashMap<>(issues);
    }

    /**
     * Backs up the broken file, then overwrites it with the bundled config.yml. If the backup
     * throws, the overwrite is skipped; failures here are only logged, so validateAndFix still
     * returns its map.
     */
    private void attemptConfigRecovery() {
        try {
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            if (configFile.exists()) {
                backupFile(configFile);
            }
            plugin.saveResource("config.yml", true);
            plugin.reloadConfig();
            issues.putIfAbsent("config.recovered", "Config file was recovered from defaults (old file backed up)");
        } catch (Exception e) {
            plugin.getLogger().severe("Config recovery failed: " + e.getMessage());
        }
    }

    /**
     * config.yml is handled first because ensureBundledFile reloads it, so the language read next
     * comes from the restored file. The code is sanitized first, so " DE " becomes "de" and
     * lang/de.yml is ensured. English is always ensured, and a blank or "en" code adds nothing
     * more.
     */
    private void ensureBundledFilesExist() {
        ensureBundledFile("config.yml", true);
        ensureBundledFile("lang/en.yml", false);
        String language = sanitizeLanguageCode(plugin.getConfig().getString("language", "en"));
        if (!language.isBlank() && !"en".equals(language)) {
            ensureBundledFile("lang/" + language + ".yml", false);
        }
    }

    /**
     * Copies a bundled resource only when the target is absent; an existing file is never replaced
     * here. If the parent folder cannot be made, it logs and skips. Exceptions, such as the jar
     * lacking the resource, are logged and swallowed, so one missing language file does not stop
     * the run.
     */
    private void ensureBundledFile(String resourcePath, boolean reloadMainConfig) {
        File target = new File(plugin.getDataFolder(), resourcePath);
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("Config updater: failed to create directory for " + resourcePath);
                return;
            }

            if (target.exists()) {
                return;
            }

            plugin.saveResource(resourcePath, false);
            if (reloadMainConfig) {
                plugin.reloadConfig();
            }

            issues.put(resourcePath + ".recreated", "Missing " + resourcePath + " was restored from defaults");
            plugin.getLogger().info("Config updater: restored missing " + resourcePath + " from bundled defaults");
        } catch (Exception e) {
            plugin.getLogger().warning("Config updater: failed restoring " + resourcePath + ": " + e.getMessage());
        }
    }

    /**
     * Any unknown version (missing file, bad YAML, absent key or a value of 0 or less) forces a
     * merge. Otherwise it merges only when disk is older: disk 3 with bundled 4 gives true, 4 with
     * 4 gives false.
     */
    private boolean shouldSyncDefaultsByConfigVersion() {
        int current = getDiskConfigVersion();
        int bundled = getBundledConfigVersion();
        if (current <= 0 || bundled <= 0) {
            return true;
        }
        return current < bundled;
    }

    /**
     * Reads the file on disk rather than plugin.getConfig(), so the version is the one stored in
     * the file. It returns -1 for a missing file, unreadable YAML or an absent key.
     */
    private int getDiskConfigVersion() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            return -1;
        }
        try {
            YamlConfiguration current = loadYamlFileUtf8(configFile);
            return current.getInt("config-version", -1);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private int getBundledConfigVersion() {
        // try-with-resources closes the jar stream; a null stream means the jar has no config.yml,
        // which is reported as an unknown version.
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                return -1;
            }
            YamlConfiguration defaults = loadYamlFromInputStream(in);
            return defaults.getInt("config-version", -1);
        } catch (Exception e) {
            plugin.getLogger().warning("Config updater: failed reading bundled config version: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Handles four cases. No bundled resource does nothing. A missing file gets a fresh copy. An
     * unparseable file is backed up and replaced. A readable file gets missing keys merged in only
     * when at least one default leaf is absent.
     */
    private void syncMainConfigWithDefaults() {
        File target = new File(plugin.getDataFolder(), "config.yml");
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                return;
            }

            if (!target.exists()) {
                plugin.saveResource("config.yml", false);
                plugin.reloadConfig();
                issues.put("config.yml.recreated", "Missing config.yml was restored from defaults");
                plugin.getLogger().info("Config updater: restored missing config.yml from bundled defaults");
                return;
            }

            // The bundled defaults are parsed before the user file so a bad user file can be
            // replaced without re-reading the stream.
            YamlConfiguration defaults = loadYamlFromInputStream(in);
            YamlConfiguration current;
            try {
                current = loadYamlFileUtf8(target);
            } catch (Exception badFile) {
                backupFile(target);
                plugin.saveResource("config.yml", true);
                plugin.reloadConfig();
                issues.put("config.yml.recovered", "Invalid config.yml restored from defaults (old file backed up)");
                plugin.getLogger().warning("Config updater: recovered invalid config.yml by restoring defaults");
                return;
            }

            // Example: defaults with a.b and a.c against a file with only a.b gives 1. A count of
            // 0 means no backup and no write.
            int missing = countMissingLeafKeys(current, defaults);
            if (missing <= 0) {
                return;
            }

            // Overlay current user values onto the bundled defaults so missing keys get their default values.
            overlayValues(defaults, current);
            // Backup comes before writing so the user's original text survives the merge.
            backupFile(target);
            // Written directly rather than through saveYamlUtf8, because defaults already holds
            // the bundled layout with user values applied.
            writeYamlUtf8(defaults, target);
            plugin.reloadConfig();
            issues.put("config.yml.update", "Added " + missing + " new key(s) from defaults (old file backed up)");
            plugin.getLogger().info("Config updater: merged " + missing + " missing key(s) into config.yml");
        } catch (Exception e) {
            plugin.getLogger().warning("Config updater failed for config.yml: " + e.getMessage());
        }
    }

    /**
     * getKeys(true) yields every deep path, sections included. Sections are skipped so only value
     * keys count, and a missing section counts once per leaf it would hold.
     */
    private int countMissingLeafKeys(FileConfiguration current, FileConfiguration defaults) {
        int missing = 0;
        for (String path : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(path)) {
                continue;
            }
            if (!current.isSet(path)) {
                missing++;
            }
        }
        return missing;
    }

    /**
     * Reads the whole file as UTF-8; malformed bytes make Files.readString throw an IOException.
     * Parse errors are wrapped in IOException so callers handle a single exception type.
     */
    private YamlConfiguration loadYamlFileUtf8(File file) throws IOException {
        String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        String sanitized = stripIllegalYamlControlChars(content);
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.options().parseComments(true);
            yml.loadFromString(sanitized);
            return yml;
        } catch (Exception e) {
            throw new IOException("Invalid YAML content: " + e.getMessage(), e);
        }
    }

    /**
     * Same parse as for files, but for a jar stream; the caller owns and closes the stream.
     */
    private YamlConfiguration loadYamlFromInputStream(InputStream in) throws IOException {
        String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String sanitized = stripIllegalYamlControlChars(content);
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.options().parseComments(true);
            yml.loadFromString(sanitized);
            return yml;
        } catch (Exception e) {
            throw new IOException("Invalid YAML content in bundled resource: " + e.getMessage(), e);
        }
    }

    private String stripIllegalYamlControlChars(String input) {
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            boolean isAllowedControl = ch == '\n' || ch == '\r' || ch == '\t';
            boolean isPrintable = ch >= 0x20 && ch != 0x7F;
            boolean isC1Control = ch >= 0x80 && ch <= 0x9F;

            if (isAllowedControl || (isPrintable && !isC1Control)) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Names the copy "<base>-backup-<stamp><ext>", adding "-1", "-2" and so on until the name is
     * free, because Files.copy without options fails on an existing target. For a name with no dot
     * or only a leading dot (dot <= 0), the whole name is the base and there is no extension. A
     * missing file is silently skipped.
     */
    private void backupFile(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        String originalName = file.getName();
        int dot = originalName.lastIndexOf('.');
        String baseName = dot > 0 ? originalName.substring(0, dot) : originalName;
        String extension = dot > 0 ? originalName.substring(dot) : "";
        String stamp = LocalDateTime.now().format(BACKUP_STAMP);
        File backup = new File(file.getParentFile(), baseName + "-backup-" + stamp + extension);
        int suffix = 1;
        while (backup.exists()) {
            backup = new File(file.getParentFile(), baseName + "-backup-" + stamp + "-" + suffix + extension);
            suffix++;
        }
        Files.copy(file.toPath(), backup.toPath());
    }

    /**
     * Without a bundled template the values are written as they are; otherwise they are laid onto
     * the template first.
     */
    private void saveYamlUtf8(String resourcePath, FileConfiguration values, File target) throws IOException {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                writeYamlUtf8(values, target);
                return;
            }
            YamlConfiguration template = loadYamlFromInputStream(in);
            overlayValues(template, values);
            writeYamlUtf8(template, target);
        }
    }

    /**
     * Copies each set leaf of values into template, so template-only keys keep their template
     * values and value-only keys are added. Section paths are skipped because deep getKeys visits
     * their leaves anyway; a list counts as one leaf and is copied whole.
     */
    private void overlayValues(FileConfiguration template, FileConfiguration values) {
        for (String path : values.getKeys(true)) {
            if (values.isConfigurationSection(path)) {
                continue;
            }
            if (!values.isSet(path)) {
                continue;
            }
            template.set(path, values.get(path));
        }
    }

    private void writeYamlUtf8(FileConfiguration config, File target) throws IOException {
        // These three bytes are the UTF-8 byte order mark, written ahead of the YAML text.
        byte[] bom = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] data = config.saveToString().getBytes(StandardCharsets.UTF_8);
        // Default open options create the file or truncate an existing one.
        try (OutputStream out = Files.newOutputStream(target.toPath())) {
            out.write(bom);
            out.write(data);
        }
    }

    /**
     * Order matters. The version stamp, renames and single-key additions run first, then
     * deprecated removals, the grave-claim layout, reminders, and finally migrateV2. Keys set by
     * earlier steps are skipped by migrateV2's ensure calls, so their specific messages survive.
     * contains(path, true) ignores in-memory defaults, so only keys actually in the file count as
     * present.
     */
    private void migrateConfig() {
        int bundledVersion = getBundledConfigVersion();
        if (bundledVersion > 0) {
            // The version is stamped to the bundled one even when the disk value is higher, so the
            // next start's version check compares equal.
            plugin.getConfig().set("config-version", bundledVersion);
        }
        if (!plugin.getConfig().contains("language", true)) {
            plugin.getConfig().set("language", "en");
            issues.put("language", "Added missing setting");
        }
        if (!plugin.getConfig().contains("license-key", true)) {
            plugin.getConfig().set("license-key", "INSERT_KEY_HERE");
            issues.put("license-key", "Added missing license key setting");
        }

        // A missing graves.on-expire is taken from the old economy key when that exists. An
        // existing value is passed through the alias map, so "Market" becomes "black-market" and
        // "store" becomes "stash".
        if (!plugin.getConfig().contains("graves.on-expire", true)) {
            if (plugin.getConfig().contains("economy.black-market.on-grave-expire", true)) {
                Object legacy = plugin.getConfig().get("economy.black-market.on-grave-expire");
                plugin.getConfig().set("graves.on-expire", migrateExpireActionValue(legacy));
                issues.put("graves.on-expire", "Migrated from economy.black-market.on-grave-expire");
            } else {
                plugin.getConfig().set("graves.on-expire", "black-market");
                issues.put("graves.on-expire", "Added missing setting");
            }
        } else {
            Object current = plugin.getConfig().get("graves.on-expire");
            Object migrated = migrateExpireActionValue(current);
            // A null result only arises from a null input; the equals check keeps already
            // canonical values from being reported.
            if (migrated != null && !migrated.equals(current)) {
                plugin.getConfig().set("graves.on-expire", migrated);
                issues.put("graves.on-expire", "Normalized legacy value");
            }
        }

        if (!plugin.getConfig().contains("grave-display.private-holograms", true)) {
            plugin.getConfig().set("grave-display.private-holograms", false);
            issues.put("grave-display.private-holograms", "Added missing setting");
        }

        if (!plugin.getConfig().contains("graves.max-per-player", true)) {
            plugin.getConfig().set("graves.max-per-player", 5);
            issues.put("graves.max-per-player", "Added missing setting");
        }
        if (!plugin.getConfig().contains("graves.safe-distance", true)) {
            plugin.getConfig().set("graves.safe-distance", 2.0D);
            issues.put("graves.safe-distance", "Added missing setting");
        }

        // Moves the old store.expiration-hours value to stash and deletes the old key by setting
        // it to null. A fresh install gets 24.
        if (!plugin.getConfig().contains("stash.expiration-hours", true)) {
            if (plugin.getConfig().contains("store.expiration-hours", true)) {
                Object legacy = plugin.getConfig().get("store.expiration-hours");
                plugin.getConfig().set("stash.expiration-hours", legacy);
                plugin.getConfig().set("store.expiration-hours", null);
                issues.put("stash.expiration-hours", "Migrated from store.expiration-hours");
            } else {
                plugin.getConfig().set("stash.expiration-hours", 24);
                issues.put("stash.expiration-hours", "Added missing setting");
            }
        }

        // These deprecated keys are deleted by setting them to null, each reported once when
        // found.
        if (plugin.getConfig().contains("debug.performance-logging")) {
            plugin.getConfig().set("debug.performance-logging", null);
            issues.put("debug.performance-logging", "Removed deprecated setting");
        }

        if (plugin.getConfig().contains("trust.party-integration")) {
            plugin.getConfig().set("trust.party-integration", null);
            issues.put("trust.party-integration", "Removed deprecated/unused setting");
        }

        if (plugin.getConfig().contains("notifications.auto-respawn.allow-cancel")) {
            plugin.getConfig().set("notifications.auto-respawn.allow-cancel", null);
            issues.put("notifications.auto-respawn.allow-cancel", "Removed deprecated setting");
        }

        // Grave-claim layout runs before migrateV2 so legacy values are moved to the flat keys
        // before migrateV2 would fill those keys with defaults.
        migrateGraveClaimConfig();
        migrateReminderDisplayConfig();
        migrateV2();
    }

    /**
     * Fills defaults only for keys absent from the file. Existing values, valid or not, are left
     * for validateConfig to check and reset.
     */
    private void migrateV2() {
        ensureLong("backups.auto-delete-hours", 168);
        ensureInt("backups.max-per-player", 10);

        ensureString("graves.on-expire", "black-market");
        ensureInt("graves.max-per-player", 5);
        ensureDouble("graves.safe-distance", 2.0D);

        ensureLong("stash.expiration-hours", 24);

        ensureString("grave-display.display-type", "PLAYER_HEAD");
        ensureBoolean("grave-display.private-holograms", false);
        ensureInt("grave-display.update-interval-ticks", 5);
        ensureDouble("grave-display.render-distance", 48.0D);
        ensureBoolean("grave-display.view-frustum-culling", true);
        ensureInt("grave-display.spatial-region-size", 256);

        ensureInt("particles.update-interval-ticks", 40);
        ensureDouble("particles.activation-distance", 50.0D);
        ensureDouble("particles.waypoint-distance", 500.0D);
        ensureDouble("particles.spacing-close", 1.5D);
        ensureDouble("particles.spacing-medium", 2.5D);
        ensureDouble("particles.spacing-far", 3.5D);
        ensureInt("particles.max-per-path", 150);
        ensureBoolean("particles.enhanced-effects", true);
        ensureString("particles.types.far", "FLAME");
        ensureString("particles.types.close", "SOUL_FIRE_FLAME");
        ensureString("particles.types.very-close", "END_ROD");

        ensureString("teleport.mode", "close");

        ensureBoolean("inventory.keep-hotbar-on-death", true);
        ensureBoolean("inventory.keep-armor-on-death", true);
        ensureBoolean("inventory.keep-offhand-on-death", true);
        ensureInt("inventory.keep-inventory-percent", 0);
        ensureInt("inventory.keep-xp-percent", 25);
        ensureInt("inventory.player-head-drop-percent", 0);

        ensureBoolean("pvp.enabled", true);
        ensureString("pvp.mode", "grave");
        ensureBoolean("pvp.inventory.keep-hotbar-on-death", false);
        ensureBoolean("pvp.inventory.keep-armor-on-death", false);
        ensureBoolean("pvp.inventory.keep-offhand-on-death", false);
        ensureInt("pvp.inventory.keep-inventory-percent", 0);
        ensureInt("pvp.inventory.keep-xp-percent", 0);
        ensureInt("pvp.inventory.player-head-drop-percent", 0);

        ensureBoolean("economy.enabled", true);
        ensureDouble("economy.default-item-price", 10.0D);
        ensureBoolean("economy.marketplace-enabled", true);
        ensureBoolean("economy.transfer-payment-to-owner", true);
        ensureDouble("economy.marketplace-fee-percent", 10.0D);
        ensureInt("economy.value-cache-ttl-minutes", 5);
        ensureBoolean("economy.black-market.enabled", true);
        ensureLong("economy.black-market.expiration-hours", -1);

        ensureBoolean("notifications.sounds-enabled", true);
        ensureBoolean("notifications.death-location-chat", true);
        ensureBoolean("notifications.death-title", true);
        ensureBoolean("notifications.auto-respawn.enabled", true);
        ensureInt("notifications.auto-respawn.delay-seconds", 0);
        ensureBoolean("notifications.expiration-warning", true);
        ensureInt("notifications.expiration-warning-seconds", 60);
        ensureBoolean("notifications.periodic-reminders", true);
        ensureBoolean("notifications.final-countdown", true);
        ensureBoolean("notifications.queued-items-notification", true);
        ensureBoolean("notifications.grave-claim.title-enabled", true);
        ensureBoolean("notifications.grave-claim.sound-enabled", true);
        ensureBoolean("notifications.grave-claim.particles-enabled", true);
        ensureString("notifications.grave-claim.sound", "UI_TOAST_CHALLENGE_COMPLETE");
        ensureString("notifications.grave-claim.particles.on-player", "TOTEM_OF_UNDYING");
        ensureString("notifications.grave-claim.particles.on-grave", "END_ROD");

        ensureInt("performance.async-thread-pool-size", 2);
        ensureInt("performance.max-active-graves-per-player", 10);
        ensureBoolean("performance.batch-packet-sending", true);

        ensureBoolean("trust.enabled", true);
        ensureInt("trust.max-trusted-players", 10);

        ensureBoolean("debug.enabled", false);

        ensureBoolean("timers.continue-offline", true);
        // Timer groups are minutes; -1 for the permanent group is the value validateTimers leaves
        // untouched.
        ensureGroupTimer("default", 5);
        ensureGroupTimer("vip", 30);
        ensureGroupTimer("premium", 60);
        ensureGroupTimer("admin", 120);
        ensureGroupTimer("permanent", -1);
    }

    /**
     * Separate typed helpers store the default with its own YAML type, so a long, int or double is
     * written as a number of that type.
     */
    private void ensureLong(String path, long value) {
        if (!plugin.getConfig().contains(path, true)) {
            plugin.getConfig().set(path, value);
            issues.put(path, "Added missing setting");
        }
    }

    private void ensureDouble(String path, double value) {
        if (!plugin.getConfig().contains(path, true)) {
            plugin.getConfig().set(path, value);
            issues.put(path, "Added missing setting");
        }
    }

    private void ensureString(String path, String value) {
        if (!plugin.getConfig().contains(path, true)) {
            plugin.getConfig().set(path, value);
            issues.put(path, "Added missing setting");
        }
    }

    /**
     * Like the other ensure helpers, but reports "Added missing timer group" under the full
     * timers.groups path.
     */
    private void ensureGroupTimer(String group, long defaultMinutes) {
        String path = "timers.groups." + group;
        if (!plugin.getConfig().contains(path, true)) {
            plugin.getConfig().set(path, defaultMinutes);
            issues.put(path, "Added missing timer group");
        }
    }

    /**
     * Adds the reminder display switches; only chat is enabled by default, and the bossbar
     * duration defaults to 5 seconds.
     */
    private void migrateReminderDisplayConfig() {
        ensureBoolean("notifications.reminders.display.chat", true);
        ensureBoolean("notifications.reminders.display.actionbar", false);
        ensureBoolean("notifications.reminders.display.title", false);
        ensureBoolean("notifications.reminders.display.bossbar", false);
        ensureInt("notifications.reminders.bossbar-seconds", 5);
    }

    private void ensureBoolean(String path, boolean value) {
        if (!plugin.getConfig().contains(path, true)) {
            plugin.getConfig().set(path, value);
            issues.put(path, "Added missing setting");
        }
    }

    private void ensureInt(String path, int value) {
        if (!plugin.getConfig().contains(path, true)) {
            plugin.getConfig().set(path, value);
            issues.put(path, "Added missing setting");
        }
    }

    /**
     * For each of sound, player particle and grave particle, takes the first non-blank string
     * among the flat key and two legacy nested paths, and writes it trimmed to the flat key.
     * Example: with no flat sound and sounds.primary holding a section, the section is not a
     * String, so sounds.primary.sound is used. Values are read before the legacy sections are
     * deleted below, or they would be lost.
     */
    private void migrateGraveClaimConfig() {
        String legacySound = firstNonBlankString(
                "notifications.grave-claim.sound",
                "notifications.grave-claim.sounds.primary",
                "notifications.grave-claim.sounds.primary.sound"
        );
        if (legacySound != null && !legacySound.isBlank()) {
            plugin.getConfig().set("notifications.grave-claim.sound", legacySound.trim());
        }

        String legacyPlayerParticle = firstNonBlankString(
                "notifications.grave-claim.particles.on-player",
                "notifications.grave-claim.particles.player.primary",
                "notifications.grave-claim.particles.player.primary.type"
        );
        if (legacyPlayerParticle != null && !legacyPlayerParticle.isBlank()) {
            plugin.getConfig().set("notifications.grave-claim.particles.on-player", legacyPlayerParticle.trim());
        }

        String legacyGraveParticle = firstNonBlankString(
                "notifications.grave-claim.particles.on-grave",
                "notifications.grave-claim.particles.grave.primary",
                "notifications.grave-claim.particles.grave.primary.type"
        );
        if (legacyGraveParticle != null && !legacyGraveParticle.isBlank()) {
            plugin.getConfig().set("notifications.grave-claim.particles.on-grave", legacyGraveParticle.trim());
        }

        // Legacy sections are removed after their values were copied; a removal is the only
        // grave-claim change reported.
        if (plugin.getConfig().contains("notifications.grave-claim.sounds")) {
            plugin.getConfig().set("notifications.grave-claim.sounds", null);
            issues.put("notifications.grave-claim.sounds", "Migrated grave-claim sound layout");
        }
        if (plugin.getConfig().contains("notifications.grave-claim.particles.player")) {
            plugin.getConfig().set("notifications.grave-claim.particles.player", null);
            issues.put("notifications.grave-claim.particles.player", "Migrated grave-claim particles layout");
        }
        if (plugin.getConfig().contains("notifications.grave-claim.particles.grave")) {
            plugin.getConfig().set("notifications.grave-claim.particles.grave", null);
            issues.put("notifications.grave-claim.particles.grave", "Migrated grave-claim particles layout");
        }
    }

    /**
     * Maps aliases to canonical actions. For example, " Market " becomes "black-market" and
     * "store" becomes "stash"; "delete" is kept, and an unknown value like "burn" becomes
     * "black-market". Non-strings go through String.valueOf, so true gives "true" and then
     * "black-market".
     */
    private Object migrateExpireActionValue(Object raw) {
        if (raw == null) {
            return null;
        }
        String v = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "market", "blackmarket", "black_market" -> "black-market";
            case "store" -> "stash";
            case "stash", "black-market", "drop", "delete" -> v;
            default -> "black-market";
        };
    }

    /**
     * Returns the first path whose value is a non-blank String; numbers, sections and missing
     * paths are skipped. It returns null when none qualifies.
     */
    private String firstNonBlankString(String... paths) {
        if (paths == null) {
            return null;
        }
        for (String path : paths) {
            if (path == null || path.isBlank()) {
                continue;
            }
            String value = plugin.getConfig().get(path, null) instanceof String s ? s : null;
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Runs after migration so filled-in keys are checked too; most validators touch only keys
     * present in the file.
     */
    private void validateConfig() {
        validateLanguage();
        validateGraveDisplay();
        validateParticles();
        validateEconomy();
        validateInventory();
        validateStore();
        validateNotifications();
        validateGraveClaim();
        validatePerformance();
        validateTrust();
        validateTimers();
    }

    /**
     * Example: "PT-br" is stored as "pt-br" without a report, and "??" sanitizes to blank and is
     * reset to en with a report.
     */
    private void validateLanguage() {
        if (!plugin.getConfig().isSet("language")) {
            return;
        }
        String raw = plugin.getConfig().getString("language", "en");
        String normalized = sanitizeLanguageCode(raw);
        if (normalized.isBlank()) {
            plugin.getConfig().set("language", "en");
            issues.put("language", "Invalid value '" + raw + "', reset to en");
            return;
        }
        plugin.getConfig().set("language", normalized);
    }

    /**
     * Keeps only a-z, 0-9, underscore and hyphen after trimming and lowercasing; a null input
     * gives an empty string.
     */
    private String sanitizeLanguageCode(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "");
    }

    private void validateGraveClaim() {
        validateSoundEnumIfPresent("notifications.grave-claim.sound", "UI_TOAST_CHALLENGE_COMPLETE");
        validateParticleEnumIfPresent("notifications.grave-claim.particles.on-player", "TOTEM_OF_UNDYING");
        validateParticleEnumIfPresent("notifications.grave-claim.particles.on-grave", "END_ROD");
    }

    /**
     * Accepts any case by uppercasing, so "ui_toast_challenge_complete" is stored as the matching
     * Sound name with no report. Blank or unknown names reset to the default and are reported.
     */
    private void validateSoundEnumIfPresent(String path, String defaultValue) {
        if (!plugin.getConfig().isSet(path)) {
            return;
        }
        String raw = plugin.getConfig().getString(path, defaultValue);
        String normalized = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Empty sound, reset to " + defaultValue);
            return;
        }
        try {
            Sound.valueOf(normalized);
            plugin.getConfig().set(path, normalized);
        } catch (IllegalArgumentException ex) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid sound '" + raw + "', reset to " + defaultValue);
        }
    }

    /**
     * Same flow as the sound check, but resolves the name against Bukkit's Particle.
     */
    private void validateParticleEnumIfPresent(String path, String defaultValue) {
        if (!plugin.getConfig().isSet(path)) {
            return;
        }
        String raw = plugin.getConfig().getString(path, defaultValue);
        String normalized = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Empty particle, reset to " + defaultValue);
            return;
        }
        try {
            Particle.valueOf(normalized);
            plugin.getConfig().set(path, normalized);
        } catch (IllegalArgumentException ex) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid particle '" + raw + "', reset to " + defaultValue);
        }
    }

    /**
     * Range checks reset out-of-range values to the default rather than clamping; for example, a
     * render-distance of 300 becomes 48.0, not 256.
     */
    private void validateGraveDisplay() {
        validateMaterial("grave-display.display-type", "PLAYER_HEAD");
        validateIntInRangeIfPresent("grave-display.update-interval-ticks", 5, 1, 200);
        validateDoubleInRangeIfPresent("grave-display.render-distance", 48.0D, 4.0D, 256.0D);
        validateIntInRangeIfPresent("grave-display.spatial-region-size", 256, 32, 2048);
    }

    /**
     * The particles.types keys are checked against PacketEvents particle types instead of Bukkit's
     * Particle.
     */
    private void validateParticles() {
        validateIntInRangeIfPresent("particles.update-interval-ticks", 40, 1, 400);
        validateDoubleInRangeIfPresent("particles.activation-distance", 50.0D, 1.0D, 2000.0D);
        validateDoubleInRangeIfPresent("particles.waypoint-distance", 500.0D, 10.0D, 100000.0D);
        validateDoubleInRangeIfPresent("particles.spacing-close", 1.5D, 0.1D, 20.0D);
        validateDoubleInRangeIfPresent("particles.spacing-medium", 2.5D, 0.1D, 30.0D);
        validateDoubleInRangeIfPresent("particles.spacing-far", 3.5D, 0.1D, 50.0D);
        validateIntInRangeIfPresent("particles.max-per-path", 150, 10, 2000);
        validatePacketEventsParticleType("particles.types.far", "FLAME");
        validatePacketEventsParticleType("particles.types.close", "SOUL_FIRE_FLAME");
        validatePacketEventsParticleType("particles.types.very-close", "END_ROD");
    }

    private void validateEconomy() {
        validateDoubleInRangeIfPresent("economy.default-item-price", 10.0D, 0.0D, 1_000_000_000_000.0D);
        validateDoubleInRangeIfPresent("economy.marketplace-fee-percent", 10.0D, 0.0D, 100.0D);
        validateIntInRangeIfPresent("economy.value-cache-ttl-minutes", 5, 1, 24 * 60);
        validateOnGraveExpireAction("graves.on-expire", "black-market");
        // -1 is a valid value here; other values must fall between 1 and 8760 hours.
        validateIntInRangeOrMinusOneIfPresent("economy.black-market.expiration-hours", -1, 1, 24 * 365);
    }

    private void validateInventory() {
        validateIntInRangeIfPresent("inventory.keep-inventory-percent", 0, 0, 100);
        validateIntInRangeIfPresent("inventory.keep-xp-percent", 25, 0, 100);
        validateIntInRangeIfPresent("inventory.player-head-drop-percent", 0, 0, 100);
        validateIntInRangeIfPresent("pvp.inventory.player-head-drop-percent", 0, 0, 100);
    }

    private void validateStore() {
        validateIntInRangeIfPresent("stash.expiration-hours", 24, 1, 24 * 365);
    }

    /**
     * "delete" is turned into "drop" before the alias map, since that map keeps "delete"
     * unchanged. Example: "MARKET" lowercases to "market", maps to "black-market" and is stored.
     */
    private void validateOnGraveExpireAction(String path, String defaultValue) {
        if (!plugin.getConfig().isSet(path)) {
            return;
        }
        String raw = plugin.getConfig().getString(path, defaultValue);
        String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Empty value, reset to " + defaultValue);
            return;
        }
        if (normalized.equals("delete")) {
            plugin.getConfig().set(path, "drop");
            issues.put(path, "Converted legacy value 'delete' to 'drop'");
            return;
        }
        normalized = String.valueOf(migrateExpireActionValue(normalized));
        if (!normalized.equals("black-market") && !normalized.equals("stash") && !normalized.equals("drop")) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid value '" + raw + "', reset to " + defaultValue);
            return;
        }
        plugin.getConfig().set(path, normalized);
    }

    private void validateNotifications() {
        validateIntInRangeIfPresent("notifications.auto-respawn.delay-seconds", 0, 0, 300);
        validateIntInRangeIfPresent("notifications.expiration-warning-seconds", 60, 1, 86400);
    }

    private void validatePerformance() {
        validateIntInRangeIfPresent("performance.async-thread-pool-size", 2, 1, 32);
        validateIntInRangeIfPresent("performance.max-active-graves-per-player", 10, 1, 1000);
    }

    private void validateTrust() {
        validateIntInRangeIfPresent("trust.max-trusted-players", 10, 0, 1000);
    }

    /**
     * Only numeric group values are checked; non-numbers are skipped. -1 is kept, and 0 or -5 is
     * raised to 1. The check uses longValue, so 0.5 counts as 0 and is raised, while 2.7 passes
     * and is kept as written.
     */
    private void validateTimers() {
        Object sectionObj = plugin.getConfig().get("timers.groups");
        if (!(sectionObj instanceof ConfigurationSection groups)) {
            return;
        }
        for (String group : groups.getKeys(false)) {
            String path = "timers.groups." + group;
            Object raw = plugin.getConfig().get(path);
            if (!(raw instanceof Number num)) {
                continue;
            }
            long minutes = num.longValue();
            if (minutes == -1L) {
                continue;
            }
            if (minutes < 1) {
                plugin.getConfig().set(path, 1);
                issues.put(path, "Timer minutes too low, set to 1");
            }
        }
    }

    /**
     * Material.matchMaterial is lenient about case and a "minecraft:" prefix, so "player_head"
     * resolves and is stored as PLAYER_HEAD.
     */
    private void validateMaterial(String path, String defaultValue) {
        if (!plugin.getConfig().isSet(path)) {
            return;
        }
        String raw = plugin.getConfig().getString(path, defaultValue);
        if (raw == null || raw.isBlank()) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Empty material, reset to " + defaultValue);
            return;
        }
        Material material = Material.matchMaterial(raw.trim());
        if (material == null) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid material '" + raw + "', reset to " + defaultValue);
            return;
        }
        plugin.getConfig().set(path, material.name());
    }

    private void validatePacketEventsParticleType(String path, String defaultValue) {
        if (!plugin.getConfig().isSet(path)) {
            return;
        }

        String raw = plugin.getConfig().getString(path, defaultValue);
        String normalized = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Empty particle type, reset to " + defaultValue);
            return;
        }

        if (!hasParticleType(normalized)) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid particle type '" + raw + "', reset to " + defaultValue);
            return;
        }

        plugin.getConfig().set(path, normalized);
    }

    /**
     * Reflection looks for a public field with exactly this name on ParticleTypes and reads it
     * statically. Any failure, such as no such field, gives false rather than an exception.
     */
    private boolean hasParticleType(String typeName) {
        try {
            return ParticleTypes.class.getField(typeName).get(null) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A non-number, such as the quoted string "5", is reset. intValue truncates, so 5.9 is checked
     * as 5 while the stored value stays 5.9.
     */
    private void validateIntInRangeIfPresent(String path, int defaultValue, int min, int max) {
        if (!plugin.getConfig().isSet(path)) {
            return;
        }
        Object raw = plugin.getConfig().get(path);
        if (!(raw instanceof Number num)) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid number, reset to " + defaultValue);
            return;
        }
        int value = num.intValue();
        if (value < min || value > max) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Out of range (" + min + "-" + max + "), reset to " + defaultValue);
        }
    }

    /**
     * Like validateIntInRangeIfPresent, but -1 is accepted as a value outside the range.
     */
    private void validateIntInRangeOrMinusOneIfPresent(String path, int defaultValue, int min, int max) {
        if (!plugin.getConfig().isSet(path)) {
            return;
        }
        Object raw = plugin.getConfig().get(path);
        if (!(raw instanceof Number num)) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid number, reset to " + defaultValue);
            return;
        }
        int value = num.intValue();
        if (value == -1) {
            return;
        }
        if (value < min || value > max) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Out of range (-1 or " + min + "-" + max + "), reset to " + defaultValue);
        }
    }

    /**
     * NaN and infinities are rejected explicitly; NaN fails every comparison, so without this
     * check it would pass the range test.
     */
    private void validateDoubleInRangeIfPresent(String path, double defaultValue, double min, double max) {
        if (!plugin.getConfig().isSet(path)) {
            return;
        }
        Object raw = plugin.getConfig().get(path);
        if (!(raw instanceof Number num)) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Invalid number, reset to " + defaultValue);
            return;
        }
        double value = num.doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value) || value < min || value > max) {
            plugin.getConfig().set(path, defaultValue);
            issues.put(path, "Out of range (" + min + "-" + max + "), reset to " + defaultValue);
        }
    }
}
