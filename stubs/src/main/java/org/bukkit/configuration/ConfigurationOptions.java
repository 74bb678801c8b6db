// Stand-in for the Paper API (Bukkit configuration): options of a configuration (copyDefaults, path separator).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration configuration() {
        return configuration;
    }

    public char pathSeparator() {
        // Fixed here; Bukkit lets it be changed.
        return '.';
    }

    /** When true, values from the defaults count as set and are written out by save. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
