// Stand-in for the Paper API: org.bukkit.plugin.RegisteredListener, one @EventHandler method of a plug-in's listener.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RegisteredListener {
    private final Listener listener;
    private final Plugin plugin;
    private final Method method;
    private final Class<? extends Event> eventClass;
    private final EventPriority priority;
    private final boolean ignoreCancelled;

    /**
     * Takes the handler method itself, where Paper's constructor takes an EventExecutor.
     */
    public RegisteredListener(Listener listener, Plugin plugin, Method method, Class<? extends Event> eventClass,
                              EventPriority priority, boolean ignoreCancelled) {
        this.listener = listener; this.plugin = plugin; this.method = method; this.eventClass = eventClass;
        this.priority = priority; this.ignoreCancelled = ignoreCancelled;
        method.setAccessible(true);
    }

    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }
    public boolean isIgnoringCancelled() { return ignoreCancelled; }

    /** Calls the handler if the event is of its parameter type (and not cancelled, when it ignores cancelled ones). */
    public void callEvent(Event event) throws Throwable {
        if (!eventClass.isInstance(event)) return;
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            // Rethrows the handler's own exception, where Paper wraps it in an EventException.
            throw e.getCause();
        }
    }
}
