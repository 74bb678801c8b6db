// Stand-in for the Paper API: org.bukkit.plugin.java.JavaPlugin, the base class of a plug-in: data folder, logger,
// config.yml (YamlConfiguration with the jar's config.yml as defaults), resources from its jar, commands.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private record Init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader loader) { }

    private static final ThreadLocal<Init> INIT = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder, file, configFile;
    private final ClassLoader classLoader;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration newConfig;

    protected JavaPlugin() {
        Init init = INIT.get();
        if (init == null) throw new IllegalStateException("JavaPlugin requires the server's plug-in loader");
        server = init.server;
        description = init.description;
        dataFolder = init.dataFolder;
        file = init.file;
        classLoader = init.loader;
        configFile = new File(dataFolder, "config.yml");
        // The prefix is always the plug-in name; Paper uses the plugin.yml prefix when one is set.
        String prefix = "[" + description.getName() + "] ";
        logger = new Logger(description.getName(), null) {
            @Override public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
    }

    /** The server's loader: constructs the plug-in's main class (its no-argument constructor) bound to these values. */
    public static <T extends JavaPlugin> T instantiate(Class<T> mainClass, Server server, PluginDescriptionFile description,
                                                      File dataFolder, File file, ClassLoader loader) throws ReflectiveOperationException {
        INIT.set(new Init(server, description, dataFolder, file, loader));
        try {
            return mainClass.getDeclaredConstructor().newInstance();
        } finally {
            INIT.remove();
        }
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    protected final File getFile() { return file; }
    protected final ClassLoader getClassLoader() { return classLoader; }
    @Override public final Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }

    /** Called by the plug-in manager: runs onEnable/onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        if (enable) {
            enabled = true;
            onEnable();
        } else {
            // isEnabled stays true while onDisable runs here; Paper clears it before calling
            // onDisable, so code that checks it from onDisable behaves differently.
            try {
                onDisable();
            } finally {
                enabled = false;
            }
        }
    }

    @Override public synchronized FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override public synchronized void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (Reader r = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                newConfig.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not read the default config.yml", e);
            }
        }
    }

    @Override public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** A resource of this plug-in's own jar (not of the parent class path), or null. */
    @Override public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = classLoader instanceof URLClassLoader u ? u.findResource(filename) : classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public Reader getTextResource(String filename) {
        InputStream in = getResource(filename);
        return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** The command of this name (or alias) declared in this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // Looks up the name only as given; Paper lowercases it and, when that finds no command of
        // this plug-in, retries as the plug-in's name, a colon and the command.
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // Returns the first loaded plug-in that is an instance of the class; Paper finds the
        // plug-in through the class's own class loader and throws IllegalArgumentException when
        // that loader belongs to no plug-in.
        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if (clazz.isInstance(p)) return clazz.cast(p);
        }
        throw new IllegalStateException(clazz.getName() + " is not a loaded plug-in");
    }

    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        for (Plugin p : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if (p instanceof JavaPlugin jp && jp.classLoader == clazz.getClassLoader()) return jp;
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
    }

    @Override public String toString() { return description.getFullName(); }
}
