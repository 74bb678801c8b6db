/*
 * Counts down and then forces a respawn for dead players, and shows a configured death title
 * shortly after any respawn. startAutoRespawn starts a repeating RespawnTask, kept in activeTasks
 * under the player's UUID. The task sends countdown messages and then calls respawnPlayer, which
 * respawns the player on the next tick and schedules the title. onPlayerRespawn shows the same
 * title after a manual respawn, and uses autoRespawning to skip respawns this class started. stop
 * cancels every pending countdown.
 */
package relish.relishDeath.respawn;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.scheduler.BukkitRunnable;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.util.MessageUtil;

public class AutoRespawnManager implements Listener {
    private final RelishDeath plugin;
    /**
     * At most one countdown per player UUID. An entry is dropped when its task ends or is
     * cancelled, or when the player respawns.
     */
    private final Map<UUID, RespawnTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * Holds a UUID only for the length of the respawn() call, so the respawn event raised inside
     * that call can tell the respawn was automatic.
     */
    private final Set<UUID> autoRespawning = ConcurrentHashMap.newKeySet();

    public AutoRespawnManager(RelishDeath plugin) {
        this.plugin = plugin;
    }

    public void startAutoRespawn(Player player) {
        if (!plugin.getConfigManager().isAutoRespawnEnabled()) {
            return;
        }

        UUID playerId = player.getUniqueId();
        // Cancels any earlier countdown first, so a repeated call never leaves two tasks counting
        // down for the same player.
        cancelAutoRespawnTask(playerId);

        int delay = plugin.getConfigManager().getAutoRespawnDelay();
        // A delay of zero or less skips the countdown and goes straight to the respawn.
        if (delay <= 0) {
            respawnPlayer(player);
            return;
        }

        RespawnTask task = new RespawnTask(player, delay);
        activeTasks.put(playerId, task);
        // Runs at once and then every 20 ticks, which is one second at the normal tick rate; the
        // task counts its own seconds.
        task.runTaskTimer(plugin, 0L, 20L);
    }

    private void cancelAutoRespawnTask(UUID playerId) {
        RespawnTask task = activeTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    private void respawnPlayer(Player player) {
        // A player who is already alive, for example after a manual respawn, gets neither the
        // message nor a respawn.
        if (player.isDead()) {
            MessageUtil.sendConfig(player, "death.respawn.respawning");

            // Respawn on the next tick, then show the death title shortly after
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Checked again one tick later, because the player may have respawned in between.
                if (player.isDead()) {
                    autoRespawning.add(player.getUniqueId());
                    player.spigot().respawn();
                    autoRespawning.remove(player.getUniqueId());

                    // 10 ticks is half a second at the normal tick rate.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        showDeathTitle(player);
                    }, 10L);
                }
            });
        }
    }

    private void showDeathTitle(Player player) {
        if (!plugin.getConfigManager().isDeathTitleEnabled()) {
            return;
        }

        String mainTitle = MessageUtil.getConfig("death.title.main");
        String subtitle = MessageUtil.getConfig("death.title.subtitle");

        // The title fades in over 0.5 s, stays for 3 s and fades out over 1 s.
        Title title = Title.title(
                MessageUtil.parse(mainTitle),
                MessageUtil.parse(subtitle),
                Title.Times.times(
                        Duration.ofMillis(500),
                        Duration.ofMillis(3000),
                        Duration.ofMillis(1000)
                )
        );

        player.showTitle(title);
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Forgets the countdown without cancelling it; the task cancels itself on its next run,
        // because the player is no longer dead.
        activeTasks.remove(playerId);
        if (autoRespawning.contains(playerId)) return; // respawnPlayer shows the title itself

        // Also show the death title when the player respawns manually
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            showDeathTitle(player);
        }, 10L);
    }

    private class RespawnTask extends BukkitRunnable {
        private final Player player;
        private int secondsLeft;

        public RespawnTask(Player player, int seconds) {
            this.player = player;
            this.secondsLeft = seconds;
        }

        @Override
        public void run() {
            if (!player.isOnline() || !player.isDead()) {
                cancel();
                activeTasks.remove(player.getUniqueId());
                return;
            }

            // With a delay of 3, the runs at 0, 1 and 2 seconds send 3, 2 and 1. The run at 3
            // seconds finds 0 and respawns the player.
            if (secondsLeft <= 0) {
                cancel();
                activeTasks.remove(player.getUniqueId());
                respawnPlayer(player);
                return;
            }

            MessageUtil.sendConfig(player, "death.respawn.countdown",
                    "seconds", String.valueOf(secondsLeft));

            secondsLeft--;
        }

        @Override
        public synchronized void cancel() throws IllegalStateException {
            super.cancel();
            activeTasks.remove(player.getUniqueId());
        }
    }

    public void stop() {
        // Each cancel removes its entry during the loop; the views of ConcurrentHashMap allow this
        // without a ConcurrentModificationException.
        for (RespawnTask task : activeTasks.values()) {
            task.cancel();
        }
        activeTasks.clear();
    }
}
