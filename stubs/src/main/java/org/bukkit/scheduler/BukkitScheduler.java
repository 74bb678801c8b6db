// Stand-in for the Paper API: org.bukkit.scheduler.BukkitScheduler. Sync tasks run on the server's main thread when it
// calls mainThreadHeartbeat(tick); async tasks run on a thread pool (delayed ones are handed to it when due).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<BukkitTask> pending = new ArrayList<>();
    private final AtomicInteger poolThreads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler Async Worker #" + poolThreads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private final Logger logger;
    private volatile long currentTick;

    public BukkitScheduler(Logger logger) { this.logger = logger; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    public void runTask(Plugin plugin, Consumer<? super BukkitTask> task) { consumerTask(plugin, task, true, 0, -1); }
    public void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay) { consumerTask(plugin, task, true, delay, -1); }
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) { consumerTask(plugin, task, true, delay, Math.max(1, period)); }
    public void runTaskAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task) { consumerTask(plugin, task, false, 0, -1); }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return runTaskLater(plugin, task, delay).getTaskId(); }
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return runTask(plugin, task).getTaskId(); }
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        runTask(plugin, () -> {
            try { future.complete(task.call()); } catch (Throwable t) { future.completeExceptionally(t); }
        });
        return future;
    }

    public void cancelTask(int taskId) {
        synchronized (pending) { for (BukkitTask t : pending) if (t.id == taskId) t.cancel(); }
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (pending) { for (BukkitTask t : pending) if (t.owner == plugin) t.cancel(); }
    }

    public boolean isQueued(int taskId) {
        synchronized (pending) { for (BukkitTask t : pending) if (t.id == taskId && !t.isCancelled()) return true; }
        return false;
    }

    public List<BukkitTask> getPendingTasks() {
        synchronized (pending) { return new ArrayList<>(pending); }
    }

    private void consumerTask(Plugin plugin, Consumer<? super BukkitTask> task, boolean sync, long delay, long period) {
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = create(plugin, () -> task.accept(holder[0]), sync, delay, period);
        submit(holder[0], delay);
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        BukkitTask task = create(plugin, body, sync, delay, period);
        submit(task, delay);
        return task;
    }

    private BukkitTask create(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        return new BukkitTask(ids.getAndIncrement(), plugin, body, sync, currentTick + Math.max(1, delay), period);
    }

    private void submit(BukkitTask task, long delay) {
        if (!task.sync && delay <= 0) {
            // Immediate async tasks start at once, as on Paper.
            pool.execute(() -> execute(task));
            if (task.period <= 0) return;
            task.nextRun = currentTick + task.period;
        }
        synchronized (pending) { pending.add(task); }
    }

    /** Called by the server's main thread once per tick: runs the sync tasks that are due, hands due async ones to the pool. */
    public void mainThreadHeartbeat(long tick) {
        currentTick = tick;
        List<BukkitTask> due = new ArrayList<>();
        synchronized (pending) {
            pending.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : pending) if (t.nextRun <= tick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.period > 0) t.nextRun = tick + t.period;
            else synchronized (pending) { pending.remove(t); }
            if (t.sync) execute(t); else pool.execute(() -> execute(t));
        }
    }

    private void execute(BukkitTask t) {
        if (t.isCancelled()) return;
        try {
            t.body.run();
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
        }
    }

    /** Cancels everything and stops the pool (server shutdown). */
    public void shutdown() {
        synchronized (pending) { pending.forEach(BukkitTask::cancel); pending.clear(); }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
