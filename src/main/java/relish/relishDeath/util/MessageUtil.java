package relish.relishDeath.util;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

import relish.relishDeath.RelishDeath;

/**
 * Utility class for sending MiniMessage formatted messages to players.
 * Loads language strings through ConfigManager.
 */
public class MessageUtil {
    
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    /**
     * Stays null until init runs, so every method that reads language strings throws
     * NullPointerException if called before init.
     */
    private static RelishDeath plugin;
    
    /**
     * Initialize MessageUtil with plugin instance
     * @param pluginInstance The plugin instance
     */
    public static void init(RelishDeath pluginInstance) {
        plugin = pluginInstance;
    }
    
    /**
     * Send a MiniMessage formatted message to a command sender
     * @param sender The command sender to send the message to
     * @param message The MiniMessage formatted string
     */
    public static void send(CommandSender sender, String message) {
        Component component = MINI_MESSAGE.deserialize(message);
        sender.sendMessage(component);
    }

    /**
     * Send configured language string with placeholder replacements
     * @param sender The recipient
     * @param key The config key
     * @param replacements Pairs of placeholder name and value
     */
    public static void sendConfig(CommandSender sender, String key, String... replacements) {
        // The key is passed as the fallback text, so a missing language entry shows the raw key.
        String message = plugin.getConfigManager().getLanguageString(key, key);
        message = applyReplacements(message, replacements);
        send(sender, message);
    }

    /**
     * Send configured language string with raw placeholder replacements.
     * Placeholder values are inserted without escaping MiniMessage tags.
     */
    public static void sendConfigRaw(CommandSender sender, String key, String... replacements) {
        // Values go in unescaped, so tags in them render. Use only for values that are meant to
        // carry formatting.
        String message = plugin.getConfigManager().getLanguageString(key, key);
        message = applyReplacementsRaw(message, replacements);
        send(sender, message);
    }
    
    /**
     * Get a configured language string with variable replacement
     * @param key The config key
     * @param replacements Key-value pairs for placeholder replacement
     * @return The formatted message string
     */
    public static String getConfig(String key, String... replacements) {
        String message = plugin.getConfigManager().getLanguageString(key, key);
        return applyReplacements(message, replacements);
    }

    /**
     * Get a configured language string with raw placeholder replacement.
     * Placeholder values are inserted without escaping MiniMessage tags.
     */
    public static String getConfigRaw(String key, String... replacements) {
        String message = plugin.getConfigManager().getLanguageString(key, key);
        return applyReplacementsRaw(message, replacements);
    }
    
    /**
     * Get a list of configured messages
     * @param key The config key
     * @return List of message strings
     */
    public static List<String> getConfigList(String key) {
        return plugin.getConfigManager().getLanguageStringList(key);
    }

    /**
     * Send a message with plugin prefix
     * @param sender The command sender to send the message to
     * @param message The MiniMessage formatted message
     */
    public static void sendPrefixed(CommandSender sender, String message) {
        // The prefix is joined to the message before parsing, so both are parsed as one
        // MiniMessage string.
        String prefix = plugin.getConfigManager().getLanguageString("prefix", "<gold>[RelishDeath]</gold> ");
        send(sender, prefix + message);
    }
    
    /**
     * Send a message from config with prefix and variable replacement
     * @param sender The command sender to send the message to
     * @param key The config key
     * @param replacements Key-value pairs for placeholder replacement
     */
    public static void sendConfigPrefixed(CommandSender sender, String key, String... replacements) {
        String prefix = plugin.getConfigManager().getLanguageString("prefix", "<gold>[RelishDeath]</gold> ");
        String message = plugin.getConfigManager().getLanguageString(key, key);
        message = applyReplacements(message, replacements);
        send(sender, prefix + message);
    }
    
    /**
     * Parse a MiniMessage string into a Component
     * @param message The MiniMessage formatted string
     * @return The parsed Component
     */
    public static Component parse(String message) {
        return MINI_MESSAGE.deserialize(message);
    }

    public static String toPlain(String message) {
        // Null becomes an empty string so title comparisons never throw.
        if (message == null) {
            return "";
        }

        return PLAIN.serialize(MINI_MESSAGE.deserialize(message));
    }

    public static String toPlain(Component component) {
        if (component == null) {
            return "";
        }

        return PLAIN.serialize(component);
    }

    /**
     * Compares only the visible text, so colours and decorations are ignored. For example,
     * "<red>Deaths" matches a title reading "Deaths" in any colour.
     */
    public static boolean titleMatches(Component actualTitle, String configuredTitle) {
        return toPlain(actualTitle).equals(toPlain(configuredTitle));
    }
    
    /**
     * Parse a config string with variable replacement into a Component
     * @param key The config key
     * @param replacements Key-value pairs for placeholder replacement
     * @return The parsed Component
     */
    public static Component parseConfig(String key, String... replacements) {
        String message = plugin.getConfigManager().getLanguageString(key, key);
        message = applyReplacements(message, replacements);
        return MINI_MESSAGE.deserialize(message);
    }
    
    /**
     * Escape placeholder values so they are rendered as plain text in MiniMessage contexts.
     */
    public static String sanitizeForMiniMessage(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        // A section sign means legacy colour codes. Round-tripping through the legacy and plain
        // serializers strips them, so "§aSteve" becomes "Steve".
        String plainValue = value.indexOf('\u00A7') >= 0
            ? PLAIN.serialize(LEGACY.deserialize(value))
            : value;

        // Anything between angle brackets is removed, so "<red>Bob</red>" becomes "Bob". A lone
        // '<' survives this step and is escaped below instead.
        if (plainValue.indexOf('<') >= 0 && plainValue.indexOf('>') >= 0) {
            plainValue = plainValue.replaceAll("(?s)<[^>]*>", "");
        }

        return MINI_MESSAGE.escapeTags(plainValue);
    }

    private static String applyReplacements(String message, String... replacements) {
        // Arguments are read as name/value pairs, and a trailing unpaired name is ignored. For
        // example, ("player", "Steve") replaces every "{player}". Pairs apply in order, so a value
        // containing a later placeholder gets replaced too.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace("{" + replacements[i] + "}", sanitizeForMiniMessage(replacements[i + 1]));
            }
        }

        return message;
    }

    private static String applyReplacementsRaw(String message, String... replacements) {
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace("{" + replacements[i] + "}",
                    replacements[i + 1] == null ? "" : replacements[i + 1]);
            }
        }

        return message;
    }
}
