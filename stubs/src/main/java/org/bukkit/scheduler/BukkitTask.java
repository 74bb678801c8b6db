// Stand-in for the Paper API: org.bukkit.scheduler.BukkitTask, a scheduled task (sync on the main thread or async on a pool).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable body;
    final boolean sync;
    final long period;          // ticks; <= 0 runs once
    long nextRun;               // tick number of the next run
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable body, boolean sync, long nextRun, long period) {
        this.id = id; this.owner = owner; this.body = body; this.sync = sync; this.nextRun = nextRun; this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isSync() { return sync; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
