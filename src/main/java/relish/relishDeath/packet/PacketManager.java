/*
 * Looks up the PacketEvents plugin once, at construction, and records whether its server manager
 * could be obtained. isPacketEventsAvailable and isFullyFunctional both return that same flag.
 * getPacketEventsManager throws IllegalStateException while the flag is false, so callers check
 * first.
 */
package relish.relishDeath.packet;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.server.ServerManager;

import org.bukkit.plugin.Plugin;

import relish.relishDeath.RelishDeath;

/**
 * Manages packet operations using PacketEvents
 */
public class PacketManager {

    private final RelishDeath plugin;
    private ServerManager packetEventsManager;
    /**
     * Becomes true only after the server manager is stored. It stays false on every early return
     * or caught error.
     */
    private boolean packetEventsAvailable = false;

    public PacketManager(RelishDeath plugin) {
        this.plugin = plugin;
        // Runs from the constructor, so availability is fixed for the life of this object.
        initialize();
    }

    private void initialize() {

        try {
            // Check if PacketEvents plugin is loaded
            Plugin packetEventsPlugin = plugin.getServer().getPluginManager().getPlugin("packetevents");
            
            if (packetEventsPlugin == null) {
                plugin.getLogger().severe("PacketEvents plugin not found!");
                plugin.getLogger().severe("Download from: https://modrinth.com/plugin/packetevents");
                return;
            }
            
            if (!packetEventsPlugin.isEnabled()) {
                plugin.getLogger().severe("PacketEvents plugin is not enabled!");
                return;
            }

            // Now we can safely get PacketEvents API
            if (PacketEvents.getAPI() == null) {
                plugin.getLogger().severe("PacketEvents API is null!");
                plugin.getLogger().severe("This usually means PacketEvents classes are shaded into your jar.");
                plugin.getLogger().severe("Make sure you're using compileOnly (not implementation) in build.gradle");
                return;
            }

            this.packetEventsManager = PacketEvents.getAPI().getServerManager();
            this.packetEventsAvailable = true;

            plugin.getLogger().fine("PacketEvents integration enabled (v" + 
                                     packetEventsPlugin.getDescription().getVersion() + ")");

        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error rather than an Exception, so it needs its own
            // catch. It arises when PacketEvents classes cannot be loaded at runtime.
            plugin.getLogger().severe("PacketEvents classes not found!");
            plugin.getLogger().severe("Make sure PacketEvents plugin is installed on your server");
            plugin.getLogger().severe("Download from: https://modrinth.com/plugin/packetevents");
        } catch (Exception e) {
            plugin.getLogger().severe("Error initializing PacketEvents: " + e.getMessage());
            e.printStackTrace();
        }

        // Reached after every path, including the early returns and caught errors, to log the
        // final state.
        if (packetEventsAvailable) {
            plugin.getLogger().fine("Packet system initialized - optimal performance mode");
        } else {
            plugin.getLogger().severe("[ERROR] PacketEvents not available - plugin will not function!");
        }
    }

    /**
     * Get PacketEvents server manager
     */
    public ServerManager getPacketEventsManager() {
        // Fails fast instead of returning a null manager.
        if (!packetEventsAvailable) {
            throw new IllegalStateException("PacketEvents is not available!");
        }
        return packetEventsManager;
    }

    /**
     * Check if PacketEvents is available
     */
    public boolean isPacketEventsAvailable() {
        return packetEventsAvailable;
    }

    /**
     * Check if packet system is fully functional
     */
    public boolean isFullyFunctional() {
        return packetEventsAvailable;
    }
}
