// Stand-in for the Paper API: org.bukkit.event.EventPriority, the order handlers are called in (LOWEST first).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
