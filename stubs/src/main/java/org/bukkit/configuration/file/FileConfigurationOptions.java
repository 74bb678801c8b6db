// Stand-in for the Paper API (Bukkit configuration): options of a file configuration (adds comment parsing).
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

/**
 * Unlike Bukkit's class, this has no header or footer options.
 */
public class FileConfigurationOptions extends ConfigurationOptions {
    private boolean parseComments = true;

    protected FileConfigurationOptions(FileConfiguration configuration) {
        super(configuration);
    }

    @Override
    public FileConfiguration configuration() {
        return (FileConfiguration) super.configuration();
    }

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** Whether comments are read on load and written back on save (on by default). */
    public boolean parseComments() {
        return parseComments;
    }

    public FileConfigurationOptions parseComments(boolean value) {
        this.parseComments = value;
        return this;
    }
}
