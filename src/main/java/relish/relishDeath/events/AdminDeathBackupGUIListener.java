/*
 * Handles clicks and drags in three admin death-backup screens: a single-backup view identified by
 * its BackupViewHolder, a backup list recognized by a PlayerBackupsHolder or by the configured
 * main title, and a display-only screen matched against a title template with placeholders. In all
 * three, clicks on the top inventory are cancelled, as are shift-click moves and double-click
 * collects made from the admin's own inventory, so items can neither leave nor enter the GUI. List
 * clicks either page through backups with PlayerPaginator, or fetch the backups, find the clicked
 * one, and open it (left click) or restore it (right click) on the main thread. The view screen's
 * buttons restore onto the online player, queue the items for the player, or delete the backup,
 * and each checks op status or the relishdeath.admin.backups permission first.
 */
package relish.relishDeath.events;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.backup.DeathBackup;
import relish.relishDeath.gui.AdminDeathBackupGUI;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.PlayerPaginator;
import relish.relishDeath.util.SoundUtil;

public class AdminDeathBackupGUIListener implements Listener {

    private final RelishDeath plugin;

    public AdminDeathBackupGUIListener(RelishDeath plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored entirely.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player admin = (Player) event.getWhoClicked();

        Inventory top = event.getView().getTopInventory();
        int topSize = top.getSize();
        int rawSlot = event.getRawSlot();

        // The holder test runs first and returns on every branch, so the title-based checks below
        // never handle a backup view.
        if (top.getHolder() instanceof AdminDeathBackupGUI.BackupViewHolder holder) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                ItemStack clicked = event.getCurrentItem();
                if (clicked == null || clicked.getType().isAir()) return;
                // Each button needs both its slot and its expected material, so a slot showing
                // some other item does nothing and falls through to the return below.
                if (rawSlot == AdminDeathBackupGUI.BACK_SLOT && clicked.getType() == Material.ARROW) {
                    SoundUtil.uiClick(plugin, admin);
                    handleBackClick(admin);
                    return;
                }
                if (rawSlot == AdminDeathBackupGUI.RESTORE_NOW_SLOT && clicked.getType() == Material.EMERALD) {
                    SoundUtil.uiClick(plugin, admin);
                    handleRestoreClick(admin, holder.getBackup());
                    return;
                }
                if (rawSlot == AdminDeathBackupGUI.DELETE_BACKUP_SLOT && clicked.getType() == Material.REDSTONE_BLOCK) {
                    SoundUtil.uiClick(plugin, admin);
                    handleDeleteClick(admin, holder.getBackup());
                    return;
                }
                if (rawSlot == AdminDeathBackupGUI.SEND_TO_STORE_SLOT && clicked.getType() == Material.ENDER_CHEST) {
                    SoundUtil.uiClick(plugin, admin);
                    handleSendToStoreClick(admin, holder.getBackup());
                    return;
                }
            } else if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                // Clicks in the admin's own inventory stay allowed, except shift-click moves into
                // the GUI and double-click collects, which could gather matching items out of the
                // GUI onto the cursor.
                event.setCancelled(true);
            }
            return;
        }

        Component title = event.getView().title();
        if (title == null) return;

        String mainGuiTitle = MessageUtil.getConfig("backup.admin.gui.title");
        String inventoryTitleTemplate = MessageUtil.getConfig("backup.admin.inventory.title");

        // the per-player list (/rd saves <player>) carries its own backups
        AdminDeathBackupGUI.PlayerBackupsHolder playerBackups =
                top.getHolder() instanceof AdminDeathBackupGUI.PlayerBackupsHolder h ? h : null;

        // A PlayerBackupsHolder is recognized whatever its title, while the main list is
        // recognized only by matching the configured title.
        if (playerBackups != null || MessageUtil.titleMatches(title, mainGuiTitle)) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
                    return;
                }

                // Slots 36 and 44 are the first and last columns of the fifth row (4 * 9 = 36, 36
                // + 8 = 44). Going back stops at page 1; going forward only needs a non-empty slot
                // 44, with no upper page limit checked here.
                if (rawSlot == 36) {
                    int currentPage = PlayerPaginator.getPlayerPage(admin);
                    if (currentPage > 1) {
                        PlayerPaginator.setPlayerPage(admin, currentPage - 1);
                        reopenList(admin, playerBackups);
                        SoundUtil.uiClick(plugin, admin);
                    }
                    return;
                }
                if (rawSlot == 44) {
                    int currentPage = PlayerPaginator.getPlayerPage(admin);
                    PlayerPaginator.setPlayerPage(admin, currentPage + 1);
                    reopenList(admin, playerBackups);
                    SoundUtil.uiClick(plugin, admin);
                    return;
                }

                // Border and filler slots are ignored once the click has been cancelled.
                if (!isContentSlot(rawSlot)) {
                    return;
                }

                SoundUtil.uiClick(plugin, admin);
                // The UUID and click type are captured now because the callback runs later,
                // possibly after the admin has logged off; the player is looked up again by UUID
                // before anything is done.
                UUID adminUuid = admin.getUniqueId();
                ClickType clickType = event.getClick();
                (playerBackups != null
                        ? CompletableFuture.completedFuture(playerBackups.getBackups())
                        : plugin.getDeathBackupManager().getAllBackups()).thenAccept(backups ->
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // runTask hands the work to the main server thread, where Bukkit's player
                        // and inventory calls belong, whichever thread completed the future.
                        Player adminNow = Bukkit.getPlayer(adminUuid);
                        if (adminNow == null || !adminNow.isOnline()) return;
                        int[] contentSlots = getContentSlots();
                        int slotIndex = -1;
                        for (int i = 0; i < contentSlots.length; i++) {
                            if (contentSlots[i] == rawSlot) {
                                slotIndex = i;
                                break;
                            }
                        }
                        if (slotIndex < 0) return;
                        // The page is read when the task runs, not when the click happened.
                        // Example: page 2, slot 20 is content index 8 (slots 10–16 are indexes
                        // 0–6, 19 is 7), so backupIndex = (2 - 1) * 21 + 8 = 29.
                        int currentPage = PlayerPaginator.getPlayerPage(adminNow);
                        int backupIndex = (currentPage - 1) * contentSlots.length + slotIndex;
                        // An index past the end of the current backup list does nothing.
                        if (backupIndex < 0 || backupIndex >= backups.size()) return;
                        DeathBackup backup = backups.get(backupIndex);
                        // Click types other than plain left and right, such as shift or middle
                        // clicks, do nothing.
                        if (clickType == ClickType.LEFT) {
                            plugin.getAdminDeathBackupGUI().openBackupInventory(adminNow, backup);
                        } else if (clickType == ClickType.RIGHT) {
                            handleRestoreClick(adminNow, backup);
                        }
                    })
                );
                return;
            }

            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
                return;
            }
            return;
        }

        // Both sides are compared as plain text, so formatting in the title or template does not
        // affect the match; this screen is display-only, so the only effect is cancellation.
        if (matchesTemplateTitle(MessageUtil.toPlain(title), MessageUtil.toPlain(inventoryTitleTemplate))) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
            } else if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * A drag is cancelled only when at least one of its raw slots lies in the top inventory and
     * that top inventory belongs to a screen the click handler also recognizes; drags within the
     * admin's own inventory are left alone.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Inventory top = event.getView().getTopInventory();
        int topSize = top.getSize();
        boolean affectsTop = false;
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                affectsTop = true;
                break;
            }
        }
        if (!affectsTop) return;
        if (top.getHolder() instanceof AdminDeathBackupGUI.BackupViewHolder
                || top.getHolder() instanceof AdminDeathBackupGUI.PlayerBackupsHolder) {
            event.setCancelled(true);
            return;
        }

        Component title = event.getView().title();
        if (title == null) return;

        String mainGuiTitle = MessageUtil.getConfig("backup.admin.gui.title");
        String inventoryTitleTemplate = MessageUtil.getConfig("backup.admin.inventory.title");
        if (MessageUtil.titleMatches(title, mainGuiTitle) ||
            matchesTemplateTitle(MessageUtil.toPlain(title), MessageUtil.toPlain(inventoryTitleTemplate))) {
            event.setCancelled(true);
        }
    }

    /**
     * The permission is checked here as well because right clicks in the list reach this method
     * without a check. The target must be online; the success messages and the inventory close
     * follow the restore call directly.
     */
    private void handleRestoreClick(Player admin, DeathBackup backup) {
        if (!admin.isOp() && !admin.hasPermission("relishdeath.admin.backups")) {
            MessageUtil.sendConfig(admin, "no-permission");
            return;
        }
        Player target = Bukkit.getPlayer(backup.getPlayerUuid());
        if (target == null || !target.isOnline()) {
            MessageUtil.sendConfig(admin, "backup.admin.restore.player-offline", "player", backup.getPlayerName());
            return;
        }
        plugin.getDeathBackupManager().restorePlayerFromBackup(target, backup);
        MessageUtil.sendConfig(admin, "backup.admin.restore.success", "player", backup.getPlayerName());
        MessageUtil.sendConfig(target, "backup.admin.restore.success-target");
        admin.closeInventory();
    }

    /**
     * The backup's items are queued under the player's UUID with a source label naming the admin,
     * so this works whether or not the player is online; the player is only told about it if
     * online.
     */
    private void handleSendToStoreClick(Player admin, DeathBackup backup) {
        if (!admin.isOp() && !admin.hasPermission("relishdeath.admin.backups")) {
            MessageUtil.sendConfig(admin, "no-permission");
            return;
        }
        if (backup == null || backup.getPlayerUuid() == null) {
            MessageUtil.sendConfig(admin, "system.chest-not-found");
            return;
        }

        String source = "Admin Restore (" + admin.getName() + ")";
        plugin.getItemQueueManager().queueItems(backup.getPlayerUuid(), backup.getInventory(), source);
        MessageUtil.sendConfig(admin, "backup.admin.restore.sent-stash", "player", backup.getPlayerName());

        Player target = Bukkit.getPlayer(backup.getPlayerUuid());
        if (target != null && target.isOnline()) {
            MessageUtil.sendConfig(target, "backup.admin.restore.sent-stash-target");
        }
        admin.closeInventory();
    }

    /**
     * deleteBackup completes as a future, and the result is handled on the main thread. On success
     * the main list is reopened, even if the admin came from a per-player list.
     */
    private void handleDeleteClick(Player admin, DeathBackup backup) {
        if (!admin.isOp() && !admin.hasPermission("relishdeath.admin.backups")) {
            MessageUtil.sendConfig(admin, "no-permission");
            return;
        }
        if (backup == null) {
            MessageUtil.sendConfig(admin, "system.chest-not-found");
            return;
        }
        plugin.getDeathBackupManager().deleteBackup(backup.getBackupId()).thenAccept(success ->
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (success) {
                    MessageUtil.sendConfig(admin, "backup.admin.restore.deleted", "player", backup.getPlayerName());
                    plugin.getAdminDeathBackupGUI().openAdminGUI(admin);
                } else {
                    MessageUtil.sendConfig(admin, "backup.admin.restore.delete-failed");
                }
            })
        );
    }

    /**
     * The per-player list is redrawn from the same backups and target name its holder carries;
     * otherwise the main list is rebuilt.
     */
    private void reopenList(Player admin, AdminDeathBackupGUI.PlayerBackupsHolder playerBackups) {
        if (playerBackups != null) {
            plugin.getAdminDeathBackupGUI().openPlayerBackupsGUI(admin, playerBackups.getBackups(), playerBackups.getTargetName());
        } else {
            plugin.getAdminDeathBackupGUI().openAdminGUI(admin);
        }
    }

    /**
     * Without permission, Back closes the screen instead of opening the main list.
     */
    private void handleBackClick(Player player) {
        if (!player.isOp() && !player.hasPermission("relishdeath.admin.backups")) {
            player.closeInventory();
            return;
        }
        plugin.getAdminDeathBackupGUI().openAdminGUI(player);
    }

    private boolean isContentSlot(int slot) {
        int[] contentSlots = getContentSlots();
        for (int cs : contentSlots) {
            if (cs == slot) return true;
        }
        return false;
    }

    /**
     * Returns 21 slots, columns 1–7 of rows 1–3 in a 9-wide grid (10–16, 19–25, 28–34), leaving a
     * one-slot border. Their order defines the per-page index used to pick a backup, 21 per page.
     */
    private int[] getContentSlots() {
        int[] slots = new int[21];
        int index = 0;
        for (int row = 1; row <= 3; row++) {
            for (int col = 1; col <= 7; col++) {
                slots[index++] = row * 9 + col;
            }
        }
        return slots;
    }

    // Turns each {placeholder} in the quoted template into a ".+" wildcard
    private boolean matchesTemplateTitle(String actualTitle, String template) {
        // Example: the template "Inventory of {player}" is quoted as "\QInventory of {player}\E"
        // and becomes "^\QInventory of \E.+\Q\E$", which matches "Inventory of Steve". Each
        // placeholder must match at least one character.
        String regex = "^" + Pattern.quote(template).replaceAll("\\{[^}]+\\}", "\\\\E.+\\\\Q") + "$";
        return Pattern.compile(regex).matcher(actualTitle).matches();
    }
}
