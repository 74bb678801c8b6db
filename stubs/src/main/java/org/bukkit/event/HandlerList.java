// Stand-in for the Paper API: org.bukkit.event.HandlerList, the registered handlers of one event kind, by priority.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }

    /**
     * There is no duplicate check here, unlike Bukkit, which throws IllegalStateException when the
     * same registered listener is added twice.
     */
    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority)); // stable: registration order within a priority
        baked = handlers.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        if (handlers.removeIf(l -> l.getPlugin() == plugin)) baked = handlers.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Listener listener) {
        if (handlers.removeIf(l -> l.getListener() == listener)) baked = handlers.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() { return baked; }

    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }

    public static void unregisterAll(Listener listener) { for (HandlerList h : ALL) h.unregister(listener); }

    public static void unregisterAll() {
        for (HandlerList h : ALL) {
            synchronized (h) { h.handlers.clear(); h.baked = new RegisteredListener[0]; }
        }
    }
}
