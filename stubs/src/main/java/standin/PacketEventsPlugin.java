// Stand-in server: the built-in, always enabled plug-in named "packetevents" (the PacketEvents API itself lives in
// com.github.retrooper.packetevents), so that plug-ins depending on it find it.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public class PacketEventsPlugin extends JavaPlugin {
    public static final String NAME = "packetevents", VERSION = "2.7.0";
}
