/*
 * Drives grave-chest expiry notifications, plus one-shot death and retrieval messages. start
 * schedules an asynchronous scan once per second. The scan reads each online player's chests and
 * compares each chest's remaining whole seconds with the value stored on the previous scan. Any
 * message that results is handed to the main thread through runTask. Per-chest maps hold the last
 * seen second and the last countdown second, and per-player maps hold one reused reminder boss bar
 * and its pending hide task. When periodic reminders are enabled with a non-empty interval list,
 * interval reminders replace the countdown and expiring-soon warnings for every chest.
 */
package relish.relishDeath.notification;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.data.RelishChestData;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.TimeUtil;

/**
 * Manages notifications and messages for grave events
 */
public class NotificationManager {

    private final RelishDeath plugin;
    private final MiniMessage miniMessage;
    private BukkitRunnable notificationTask;

    /**
     * Remaining seconds seen on the previous scan, keyed by chest UUID. A missing entry makes the
     * current value count as the previous one, so no threshold is crossed on a chest's first scan.
     */
    private final Map<UUID, Long> lastRemainingSecondsByChest = new ConcurrentHashMap<>();
    /**
     * Countdown second already announced per chest, so each second of the final countdown is sent
     * once even if two scans see the same value.
     */
    private final Map<UUID, Long> lastCountdownSecondSentByChest = new ConcurrentHashMap<>();
    /**
     * One boss bar per player UUID, created on the first reminder and afterwards only renamed and
     * refilled.
     */
    private final Map<UUID, BossBar> reminderBossbars = new ConcurrentHashMap<>();
    /**
     * Pending hide task per player UUID. It is cancelled and replaced on each new reminder, so the
     * bar stays up for the full configured time after the latest one.
     */
    private final Map<UUID, BukkitTask> reminderBossbarHideTasks = new ConcurrentHashMap<>();

    public NotificationManager(RelishDeath plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
    }

    /**
     * Start the notification system
     */
    public void start() {
        // Check for expiring chests every second
        notificationTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkExpiringChests();
            }
        };
        // 20-tick delay and period. The scan runs off the main thread, so every player-facing call
        // below is scheduled back onto it with runTask.
        notificationTask.runTaskTimerAsynchronously(plugin, 20L, 20L); // Every second, async
        
        plugin.getLogger().fine("Notification system started");
    }

    /**
     * Stop the notification system
     */
    public void stop() {
        // Tolerates stop being called before start or being called twice.
        if (notificationTask != null && !notificationTask.isCancelled()) {
            notificationTask.cancel();
        }
    }

    /**
     * Check for chests that need expiration warnings
     */
    private void checkExpiringChests() {
        if (!plugin.getConfigManager().isExpirationWarningEnabled() && !plugin.getConfigManager().isPeriodicRemindersEnabled()) {
            return;
        }

        final boolean expirationWarningEnabled = plugin.getConfigManager().isExpirationWarningEnabled();
        // Clamped to at least 1 so a zero or negative setting still gives a usable threshold.
        final int warningSeconds = Math.max(1, plugin.getConfigManager().getExpirationWarningSeconds());
        final boolean periodicEnabled = plugin.getConfigManager().isPeriodicRemindersEnabled();
        final List<Integer> reminderIntervals = periodicEnabled ? plugin.getConfigManager().getReminderIntervalsSeconds() : List.of();
        final boolean finalCountdownEnabled = plugin.getConfigManager().isFinalCountdownEnabled();

        // When true, the countdown and expiring-soon branches are skipped for every chest.
        final boolean intervalsOnly = periodicEnabled && !reminderIntervals.isEmpty();
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            List<RelishChestData> chests = plugin.getRelishChestManager().getPlayerChests(player.getUniqueId());
            
            if (chests.isEmpty()) continue;
            
            // 1-based position of the chest in the player's list, shown as the grave number in
            // reminders.
            int index = 0;
            for (RelishChestData chest : chests) {
                index++;
                UUID chestId = chest.getUuid();
                if (chestId == null) continue;

                // Integer division truncates, so 9,999 ms remaining gives 9 seconds.
                long remainingSeconds = chest.getRemainingTime() / 1000;
                // An expired chest clears both of its tracking entries and sends nothing.
                if (remainingSeconds <= 0) {
                    lastRemainingSecondsByChest.remove(chestId);
                    lastCountdownSecondSentByChest.remove(chestId);
                    continue;
                }

                // put stores this scan's value and returns the previous scan's value in one step.
                Long prevObj = lastRemainingSecondsByChest.put(chestId, remainingSeconds);
                long prevSeconds = (prevObj == null) ? remainingSeconds : prevObj;

                if (intervalsOnly) {
                    // With intervals [300, 60], prev 301 and now 300 gives 300, while prev 300 and
                    // now 299 gives null.
                    Integer crossed = firstCrossedInterval(prevSeconds, remainingSeconds, reminderIntervals);
                    if (crossed != null) {
                        final int crossedInterval = crossed;
                        // Copied into effectively final locals because the lambda cannot capture
                        // the changing loop counter.
                        final int graveIndex = index;
                        Bukkit.getScheduler().runTask(plugin, () -> sendReminder(player, chest, graveIndex, remainingSeconds, crossedInterval));
                    }
                    continue;
                }

                // Final 10-second last-chance countdown
                if (finalCountdownEnabled && remainingSeconds <= 10) {
                    Long lastSent = lastCountdownSecondSentByChest.get(chestId);
                    // Fires once for each distinct second from 10 down to 1.
                    if (lastSent == null || lastSent != remainingSeconds) {
                        lastCountdownSecondSentByChest.put(chestId, remainingSeconds);
                        Bukkit.getScheduler().runTask(plugin, () -> sendExpiringWarning(player, remainingSeconds));
                    }
                } else {
                    // Clearing the entry above 10 seconds lets the countdown run again if the
                    // remaining time rises past 10 and later falls.
                    lastCountdownSecondSentByChest.remove(chestId);
                }

                // "Expiring soon" warning (optional)
                if (expirationWarningEnabled && prevSeconds > warningSeconds && remainingSeconds <= warningSeconds) {
                    Bukkit.getScheduler().runTask(plugin, () -> sendExpiringWarning(player, remainingSeconds));
                }
            }
        }
    }

    /**
     * Walks the list in its given order and returns the first interval passed between two scans,
     * ignoring non-positive entries. With descending order, a jump past several returns the
     * largest: for [300, 60], prev 400 and now 50 returns 300.
     */
    private static Integer firstCrossedInterval(long prevSeconds, long remainingSeconds, List<Integer> sortedIntervalsDesc) {
        // Triggers when crossing the threshold exactly (prev > interval && now <= interval).
        if (remainingSeconds <= 0) return null;
        for (int interval : sortedIntervalsDesc) {
            if (interval <= 0) continue;
            if (prevSeconds > interval && remainingSeconds <= interval) return interval;
        }
        return null;
    }

    /**
     * Send expiring warning notification
     */
    private void sendExpiringWarning(Player player, long seconds) {
        Component title = miniMessage.deserialize(MessageUtil.getConfig("notifications.expiring-warning.title"));
        Component subtitle = miniMessage.deserialize(
            MessageUtil.getConfig("notifications.expiring-warning.subtitle", "seconds", String.valueOf(seconds))
        );

        // 250 ms fade-in, 1.5 s stay, 500 ms fade-out.
        player.showTitle(Title.title(
            title,
            subtitle,
            Title.Times.times(Duration.ofMillis(250), Duration.ofMillis(1500), Duration.ofMillis(500))
        ));

        if (plugin.getConfigManager().isSoundEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);
        }
    }

    private void sendReminder(Player player, RelishChestData chest, int graveIndex, long remainingSeconds, int crossedIntervalSeconds) {
        // Converted back to milliseconds for TimeUtil.
        String time = TimeUtil.formatDuration(remainingSeconds * 1000);
        String location = chest == null ? "Unknown" : chest.getFormattedLocation();
        // The same component serves as the chat line, the action bar text and the boss bar name.
        Component msg = miniMessage.deserialize(MessageUtil.getConfig(
                "notifications.periodic-reminder",
                "index", String.valueOf(graveIndex),
                "time", time,
                "location", location
        ));

        if (plugin.getConfigManager().isReminderChatEnabled()) {
            player.sendMessage(msg);
        }

        if (plugin.getConfigManager().isReminderActionbarEnabled()) {
            player.sendActionBar(msg);
        }

        if (plugin.getConfigManager().isReminderTitleEnabled()) {
            Component title = miniMessage.deserialize(MessageUtil.getConfig("notifications.reminder.title"));
            Component subtitle = miniMessage.deserialize(MessageUtil.getConfig(
                    "notifications.reminder.subtitle",
                    "index", String.valueOf(graveIndex),
                    "time", time,
                    "location", location
            ));
            player.showTitle(Title.title(
                    title,
                    subtitle,
                    Title.Times.times(Duration.ofMillis(250), Duration.ofMillis(1500), Duration.ofMillis(500))
            ));
        }

        if (plugin.getConfigManager().isReminderBossbarEnabled()) {
            showReminderBossbar(player, msg, remainingSeconds, crossedIntervalSeconds);
        }
    }

    /**
     * Progress is remaining over the crossed interval, clamped to 0–1. For example, interval 300
     * with 240 remaining gives 0.8, and a non-positive interval gives a full bar.
     */
    private void showReminderBossbar(Player player, Component name, long remainingSeconds, int crossedIntervalSeconds) {
        UUID uuid = player.getUniqueId();

        float progress;
        if (crossedIntervalSeconds <= 0) {
            progress = 1.0f;
        } else {
            progress = (float) Math.max(0.0, Math.min(1.0, remainingSeconds / (double) crossedIntervalSeconds));
        }

        // The creation values matter only for a new bar; the next two lines refresh an existing
        // one.
        BossBar bar = reminderBossbars.computeIfAbsent(uuid, k -> BossBar.bossBar(name, progress, BossBar.Color.RED, BossBar.Overlay.PROGRESS));
        bar.name(name);
        bar.progress(progress);
        player.showBossBar(bar);

        // Cancelling the earlier hide task keeps it from hiding the bar just refreshed.
        BukkitTask prev = reminderBossbarHideTasks.remove(uuid);
        if (prev != null) {
            prev.cancel();
        }

        int seconds = plugin.getConfigManager().getReminderBossbarSeconds();
        // Delay is seconds times 20 ticks, so 5 gives 100 ticks. Hiding leaves the bar in the map
        // for reuse.
        reminderBossbarHideTasks.put(uuid, Bukkit.getScheduler().runTaskLater(plugin, () -> {
            BossBar existing = reminderBossbars.get(uuid);
            if (existing != null) {
                player.hideBossBar(existing);
            }
        }, seconds * 20L));
    }

    /**
     * Send death notification
     */
    public void sendDeathNotification(Player player, RelishChestData chest) {
        // When the death title is disabled, this gate also suppresses the chat lines and the sound
        // below.
        if (!plugin.getConfigManager().isDeathTitleEnabled()) {
            return;
        }

        Component title = miniMessage.deserialize(MessageUtil.getConfig("notifications.death-title.title"));
        Component subtitle = miniMessage.deserialize(
            MessageUtil.getConfig("notifications.death-title.subtitle", "time", chest.getFormattedCountdown())
        );

        // 500 ms fade-in, 3 s stay, 1 s fade-out.
        player.showTitle(Title.title(
            title,
            subtitle,
            Title.Times.times(Duration.ofMillis(500), Duration.ofMillis(3000), Duration.ofMillis(1000))
        ));

        if (plugin.getConfigManager().isDeathLocationChatEnabled()) {
            // Chat message with location
            MessageUtil.sendConfig(player, "system.chest-created");
            MessageUtil.sendConfig(player, "notifications.death-chat.location", "location", chest.getFormattedLocation());
            MessageUtil.sendConfig(player, "notifications.death-chat.cause", "cause", chest.getDeathCause());
            MessageUtil.sendConfig(
                player,
                "notifications.death-chat.contents",
                "items", String.valueOf(chest.getItemCount()),
                "xp", String.valueOf(chest.getXpAmount())
            );
        }
        
        if (plugin.getConfigManager().isSoundEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_DEATH, 0.8f, 0.8f);
        }
    }

    /**
     * Send successful retrieval notification
     */
    public void sendRetrievalSuccess(Player player, int itemCount, int xpAmount) {
        // Shown on every call, with no configuration check.
        Component title = miniMessage.deserialize(MessageUtil.getConfig("notifications.retrieval-success.title"));
        Component subtitle = miniMessage.deserialize(
            MessageUtil.getConfig(
                "notifications.retrieval-success.subtitle",
                "items", String.valueOf(itemCount),
                "xp", String.valueOf(xpAmount)
            )
        );

        player.showTitle(Title.title(
            title,
            subtitle,
            Title.Times.times(Duration.ofMillis(250), Duration.ofMillis(1500), Duration.ofMillis(500))
        ));
    }
}
