// Stand-in for the Paper API: org.bukkit.plugin.PluginManager. Holds the loaded plug-ins and declared permissions,
// registers @EventHandler methods into each event's HandlerList and fires events.
package org.bukkit.plugin;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final Logger logger;

    public PluginManager(Logger logger) { this.logger = logger; }

    public synchronized Plugin getPlugin(String name) { return plugins.get(name.replace(' ', '_')); }
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled(); }

    /** Adds a constructed plug-in (the server's loader calls this) and its declared permissions. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().replace(' ', '_'), plugin);
        for (Permission p : plugin.getDescription().getPermissions()) permissions.putIfAbsent(p.getName(), p);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        logger.info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        logger.info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        // Only scheduled tasks and event handlers are released here; Paper's disable also
        // unregisters the plug-in's services and plugin messaging channels.
        Bukkit.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(List.of(getPlugins()));
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    public synchronized void clearPlugins() {
        disablePlugins();
        HandlerList.unregisterAll();
        plugins.clear();
        permissions.clear();
    }

    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Throws IllegalStateException here, where Paper throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            handlerListOf(type).register(new RegisteredListener(listener, plugin, m, type, eh.priority(), eh.ignoreCancelled()));
        }
    }

    private static HandlerList handlerListOf(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                // The method is invoked without setAccessible, so a non-public getHandlerList
                // fails here with IllegalStateException, whereas Paper makes it accessible first.
                if (Modifier.isStatic(m.getModifiers())) return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    /** Calls every registered handler for the event, by priority; a handler's exception is logged and the rest still run. */
    public void callEvent(Event event) {
        // Only a synchronous event off the main thread is rejected here; Paper also throws when an
        // asynchronous event is fired from the main thread.
        if (!event.isAsynchronous() && !Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + l.getPlugin().getDescription().getFullName(), t);
            }
        }
    }

    public synchronized Permission getPermission(String name) { return permissions.get(name); }
    public synchronized void addPermission(Permission perm) {
        if (permissions.putIfAbsent(perm.getName(), perm) != null) {
            throw new IllegalArgumentException("The permission " + perm.getName() + " is already defined!");
        }
    }
    public synchronized Set<Permission> getPermissions() { return new LinkedHashSet<>(permissions.values()); }
}
