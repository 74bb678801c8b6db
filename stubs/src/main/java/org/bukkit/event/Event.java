// Stand-in for the Paper API: org.bukkit.event.Event, the base of all events; each concrete kind owns a HandlerList.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean isAsync) { this.async = isAsync; }

    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }
    public final boolean isAsynchronous() { return async; }

    /** Fires this event through the server's plug-in manager; true unless it was cancelled. */
    public boolean callEvent() {
        org.bukkit.Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
