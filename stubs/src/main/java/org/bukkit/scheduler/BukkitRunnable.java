// Stand-in for the Paper API: org.bukkit.scheduler.BukkitRunnable, a Runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() throws IllegalStateException { return checkScheduled().isCancelled(); }

    public synchronized void cancel() throws IllegalStateException { checkScheduled().cancel(); }

    public synchronized BukkitTask runTask(Plugin plugin) { checkNotYet(); return set(Bukkit.getScheduler().runTask(plugin, (Runnable) this)); }
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) { checkNotYet(); return set(Bukkit.getScheduler().runTaskAsynchronously(plugin, (Runnable) this)); }
    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) { checkNotYet(); return set(Bukkit.getScheduler().runTaskLater(plugin, (Runnable) this, delay)); }
    public synchronized BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) { checkNotYet(); return set(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, (Runnable) this, delay)); }
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { checkNotYet(); return set(Bukkit.getScheduler().runTaskTimer(plugin, (Runnable) this, delay, period)); }
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) { checkNotYet(); return set(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, (Runnable) this, delay, period)); }

    public synchronized int getTaskId() throws IllegalStateException { return checkScheduled().getTaskId(); }

    private BukkitTask set(BukkitTask t) { task = t; return t; }

    private void checkNotYet() {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
    }

    private BukkitTask checkScheduled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task;
    }
}
