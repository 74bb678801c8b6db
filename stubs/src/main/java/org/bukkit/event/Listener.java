// Stand-in for the Paper API: org.bukkit.event.Listener, the marker for classes with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
