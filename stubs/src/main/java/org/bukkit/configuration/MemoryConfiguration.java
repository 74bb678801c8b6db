// Stand-in for the Paper API (Bukkit configuration): an in-memory root configuration with defaults.
package org.bukkit.configuration;

import java.util.Map;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void addDefaults(Map<String, Object> values) {
        values.forEach(this::addDefault);
    }

    @Override
    public void addDefaults(Configuration values) {
        values.getValues(true).forEach((path, value) -> {
            if (!(value instanceof ConfigurationSection)) {
                addDefault(path, value);
            }
        });
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // A null value is accepted here and clears the defaults; Paper rejects null with an
        // IllegalArgumentException.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationSection getParent() {
        return null;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions(this);
        }
        return options;
    }
}
