/*
 * Builds three admin menus for death backups: a paged list of every backup, a paged list of one
 * player's backups, and a 54-slot view that rebuilds a single backup's inventory. The full list is
 * loaded asynchronously from the death backup manager, and each menu is built in a scheduled task
 * on the server's main thread. Both lists share one layout: a red glass border, 21 content slots,
 * arrows at 36 and 44 and an info book at 40. The page is read from PlayerPaginator and lowered to
 * the last page when too high. Texts come from config keys and are parsed as MiniMessage, with
 * player-derived values sanitized before they are inserted.
 */
package relish.relishDeath.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.backup.DeathBackup;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.PlayerPaginator;
import relish.relishDeath.util.SoundUtil;

/**
 * GUI for admins to view and manage player death backups.
 */
public class AdminDeathBackupGUI {

    private final RelishDeath plugin;
    /**
     * One MiniMessage instance is reused to turn every config string and lore line into
     * components.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    // GUI slots
    public static final int BACK_SLOT = 45;
    /**
     * These positions all lie in the sixth row (45-53) of the backup view, below the rebuilt
     * inventory. Slots 51-53 are filled only when admin actions are shown.
     */
    public static final int XP_INFO_SLOT = 47;
    public static final int DEATH_INFO_SLOT = 49;
    public static final int RESTORE_NOW_SLOT = 51;
    public static final int DELETE_BACKUP_SLOT = 52;
    public static final int SEND_TO_STORE_SLOT = 53;  // Send items to player's stash

    public AdminDeathBackupGUI(RelishDeath plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the admin backup list GUI.
     */
    public void openAdminGUI(Player admin) {
        // getAllBackups hands back a future whose callback may run off the main thread, so the
        // menu is built in a task on the server thread. If the future fails, the callback is
        // skipped and no menu opens.
        plugin.getDeathBackupManager().getAllBackups().thenAccept(backups -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Get player's current page
                int page = PlayerPaginator.getPlayerPage(admin);
                // Forty-five slots give five rows of nine: border rows 0 and 4, with content in
                // rows 1-3.
                int size = 45; // 5 rows

                // This list is created with no holder, so unlike the per-player list it carries no
                // backup data with it.
                Inventory inv = Bukkit.createInventory(null, size,
                    MessageUtil.parse(MessageUtil.getConfig("backup.admin.gui.title")));

                // Add border
                addBorder(inv);

                // With no backups, a barrier with the configured message and lore sits in slot 22,
                // the middle of the third row.
                if (backups.isEmpty()) {
                    // No backups message
                    ItemStack placeholder = new ItemStack(Material.BARRIER);
                    ItemMeta meta = placeholder.getItemMeta();
                    if (meta != null) {
                        meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.gui.no-backups")));
                        List<Component> lore = new ArrayList<>();
                        List<String> loreMessages = MessageUtil.getConfigList("backup.admin.gui.no-backups-lore");
                        for (String loreLine : loreMessages) {
                            lore.add(miniMessage.deserialize(loreLine));
                        }
                        meta.lore(lore);
                        placeholder.setItemMeta(meta);
                    }
                    inv.setItem(22, placeholder);
                } else {
                    int[] contentSlots = getContentSlots();
                    // Pages hold 21 backups each, rounding up: 50 backups give ceil(50 / 21.0) = 3
                    // pages.
                    int totalPages = (int) Math.ceil((double) backups.size() / contentSlots.length);

                    // Ensure page is valid
                    if (page > totalPages) {
                        // A stored page beyond the last one is lowered and saved back, so a list
                        // that has shrunk still shows its last page.
                        page = totalPages;
                        PlayerPaginator.setPlayerPage(admin, page);
                    }

                    // For example, page 3 starts at index 42, so with 50 backups it shows backups
                    // 42-49 in the first eight content slots.
                    int startIndex = (page - 1) * contentSlots.length;

                    // Add backups for current page
                    for (int i = 0; i < contentSlots.length; i++) {
                        int backupIndex = startIndex + i;
                        // The loop stops at the end of the list, which leaves the rest of the last
                        // page empty.
                        if (backupIndex >= backups.size()) break;

                        DeathBackup backup = backups.get(backupIndex);
                        // Backups fill the content slots in the order the manager returned them.
                        inv.setItem(contentSlots[i], createBackupIcon(backup));
                    }

                    // Add navigation items
                    // Previous page button
                    addNavigationItem(inv, 36, 
                        Material.ARROW,
                        MessageUtil.getConfig("gui.common.nav.previous.title"),
                        page > 1 ? MessageUtil.getConfig("gui.common.nav.previous.lore", "page", String.valueOf(page - 1)) : "");

                    // Next page button
                    addNavigationItem(inv, 44,
                        Material.ARROW,
                        MessageUtil.getConfig("gui.common.nav.next.title"),
                        page < totalPages ? MessageUtil.getConfig("gui.common.nav.next.lore", "page", String.valueOf(page + 1)) : "");
                }

                // Info item
                addInfoItem(inv, 40, backups.size());

                // The inventory is opened only after every item is set.
                admin.openInventory(inv);
                SoundUtil.uiOpen(plugin, admin);
            });
        });
    }

    /**
     * Opens the player backups GUI for a specific player with pagination support.
     */
    public void openPlayerBackupsGUI(Player admin, List<DeathBackup> backups, String targetName) {
        // Runs in a scheduled task on the server thread, whatever thread the caller is on. The
        // backup list is supplied by the caller rather than loaded here.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Get player's current page
            int page = PlayerPaginator.getPlayerPage(admin);
            int size = 45; // 5 rows

            // The target name is sanitized so that any MiniMessage tags in it show as text instead
            // of styling the title.
            String title = MessageUtil.getConfig("backup.admin.gui.title") + " <dark_gray>| <yellow>" + MessageUtil.sanitizeForMiniMessage(targetName);
            // The holder keeps the same backup list and name with the inventory, where they can be
            // read back from the open view.
            Inventory inv = Bukkit.createInventory(new PlayerBackupsHolder(backups, targetName), size, MessageUtil.parse(title));

            // Add border
            addBorder(inv);

            // The empty case here shows the barrier and message without lore, unlike the full
            // list.
            if (backups.isEmpty()) {
                // No backups message
                ItemStack placeholder = new ItemStack(Material.BARRIER);
                ItemMeta meta = placeholder.getItemMeta();
                if (meta != null) {
                    meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.gui.no-backups")));
                    placeholder.setItemMeta(meta);
                }
                inv.setItem(22, placeholder);
            } else {
                int[] contentSlots = getContentSlots();
                // Paging works as in the full list: 21 per page, rounded up, with a page that is
                // too high lowered in the next step.
                int totalPages = (int) Math.ceil((double) backups.size() / contentSlots.length);

                // Ensure page is valid
                if (page > totalPages) {
                    page = totalPages;
                    PlayerPaginator.setPlayerPage(admin, page);
                }

                int startIndex = (page - 1) * contentSlots.length;

                // Add backups for current page
                for (int i = 0; i < contentSlots.length; i++) {
                    int backupIndex = startIndex + i;
                    if (backupIndex >= backups.size()) break;

                    DeathBackup backup = backups.get(backupIndex);
                    inv.setItem(contentSlots[i], createBackupIcon(backup));
                }

                // Add navigation items
                // Previous page button
                addNavigationItem(inv, 36,
                    Material.ARROW,
                    MessageUtil.getConfig("gui.common.nav.previous.title"),
                    page > 1 ? MessageUtil.getConfig("gui.common.nav.previous.lore", "page", String.valueOf(page - 1)) : "");

                // Next page button
                addNavigationItem(inv, 44,
                    Material.ARROW,
                    MessageUtil.getConfig("gui.common.nav.next.title"),
                    page < totalPages ? MessageUtil.getConfig("gui.common.nav.next.lore", "page", String.valueOf(page + 1)) : "");
            }

            // Info item
            addInfoItem(inv, 40, backups.size());

            admin.openInventory(inv);
            SoundUtil.uiOpen(plugin, admin);
        });
    }

    /**
     * Opens a backup inventory view for admin with XP info.
     */
    public void openBackupInventory(Player admin, DeathBackup backup) {
        // Built in a scheduled task on the server thread, like the lists.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Use standard 54-slot inventory layout:
            // Rows 1-3 (0-26): Main storage (items 9-35)
            // Row 4 (27-35): Hotbar (items 0-8)
            // Row 5 (36-44): Armor and offhand
            // Row 6 (45-53): Info items
            BackupViewHolder holder = new BackupViewHolder(backup);
            // The holder has to exist before the inventory can be created with it, so the
            // inventory is set into the holder right after.
            Inventory inv = Bukkit.createInventory(holder, 54,
                    MessageUtil.parse(MessageUtil.getConfig("backup.admin.inventory.title",
                            "player", backup.getPlayerName(),
                            "time", backup.getFormattedDeathTime())));
            // Stores the new inventory in the holder so that its getInventory returns this view.
            holder.setInventory(inv);

            // Map the inventory array to the inventory properly
            // Slots 0-8 (hotbar) go to row 4 (slots 27-35)
            // Slots 9-35 (main storage) go to rows 1-3 (slots 0-26)
            // Slots 36-39 (armor) go to row 5 (slots 36-39)
            // Slot 40 (offhand) goes to slot 40

            // Add main storage items (9-35) to top of inventory (rows 1-3, slots 0-26)
            for (int i = 9; i <= 35; i++) {
                // The backup's inventory list is indexed in player inventory order and must reach
                // index 40. Null entries leave the slot empty, and each item is cloned so the view
                // holds its own stacks rather than the backup's.
                ItemStack item = backup.getInventory().get(i);
                if (item != null) {
                    // Main storage shifts up nine places: backup slot 9 goes to view slot 0, and
                    // slot 35 goes to slot 26.
                    inv.setItem(i - 9, item.clone());
                }
            }

            // Add hotbar items (0-8) to row 4 (slots 27-35)
            for (int i = 0; i <= 8; i++) {
                ItemStack item = backup.getInventory().get(i);
                if (item != null) {
                    // The hotbar goes below main storage, as on the player's own inventory screen:
                    // backup slot 0 goes to view slot 27, and slot 8 goes to slot 35.
                    inv.setItem(27 + i, item.clone());
                }
            }

            // Add armor slots (36-39) to row 5 (slots 36-39)
            for (int i = 36; i <= 39; i++) {
                ItemStack item = backup.getInventory().get(i);
                if (item != null) {
                    // Armor keeps its index, 36-39, in the fifth row.
                    inv.setItem(i, item.clone());
                }
            }

            // Add offhand slot (40) to row 5 slot 40
            ItemStack offhand = backup.getInventory().get(40);
            if (offhand != null) {
                // The offhand keeps slot 40, and view slots 41-44 stay empty.
                inv.setItem(40, offhand.clone());
            }
            // Operators and holders of the backups permission get the restore, delete and
            // send-to-stash buttons. Everyone else sees only the back, XP and death info items.
            boolean showAdminActions = admin.isOp() || admin.hasPermission("relishdeath.admin.backups");

            // Add detailed info items
            addInventoryInfoItems(inv, backup, showAdminActions);

            admin.openInventory(inv);
            SoundUtil.uiOpen(plugin, admin);
        });
    }

    // Helper methods
    private void addBorder(Inventory inv) {
        // One border stack is set into every border slot, named with a single space so it shows no
        // item name.
        ItemStack border = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = border.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" "));
            border.setItemMeta(meta);
        }

        // The top row and the fifth row (36-44) are filled whole. Callers set the arrows and info
        // book afterwards, so those replace the border in slots 36, 40 and 44.
        for (int i = 0; i < 9; i++) inv.setItem(i, border);
        for (int i = 36; i < 45; i++) inv.setItem(i, border);
        // Borders the side columns of rows 1-3: slots 9, 17, 18, 26, 27 and 35.
        for (int row = 1; row < 4; row++) {
            inv.setItem(row * 9, border);
            inv.setItem(row * 9 + 8, border);
        }
    }

    private int[] getContentSlots() {
        // These are the slots inside the border, row by row: 10-16, 19-25 and 28-34.
        int[] slots = new int[21]; // 3 rows x 7 columns
        int index = 0;
        for (int row = 1; row <= 3; row++) {
            for (int col = 1; col <= 7; col++) {
                slots[index++] = row * 9 + col;
            }
        }
        return slots;
    }

    /**
     * Each lore line of the info book gets {count} replaced with the number of backups in the
     * whole list, across all pages.
     */
    private void addInfoItem(Inventory inv, int slot, int backupCount) {
        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta meta = info.getItemMeta();
        if (meta != null) {
            meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.gui.info.title")));

            List<Component> lore = new ArrayList<>();
            List<String> loreMessages = MessageUtil.getConfigList("backup.admin.gui.info.lore");
            for (String loreLine : loreMessages) {
                lore.add(miniMessage.deserialize(loreLine.replace("{count}", String.valueOf(backupCount))));
            }
            meta.lore(lore);
            info.setItemMeta(meta);
        }
        inv.setItem(slot, info);
    }

    private void addNavigationItem(Inventory inv, int slot, Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(miniMessage.deserialize(name));
            // Blank lore sets no lore at all. The lists pass an empty string for the previous
            // arrow on page 1 and for the next arrow on the last page, so those arrows show only a
            // title.
            if (lore != null && !lore.isBlank()) {
                List<Component> loreList = new ArrayList<>();
                loreList.add(miniMessage.deserialize(lore));
                meta.lore(loreList);
            }
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }

    private ItemStack createBackupIcon(DeathBackup backup) {
        ItemStack icon = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) icon.getItemMeta();
        if (meta != null) {
            try {
                // The head skin comes from a profile built from the backup's UUID and name. If
                // that throws, the head is set from the offline player looked up by name, and if
                // that also throws, a plain head is kept.
                PlayerProfile profile = Bukkit.createProfile(backup.getPlayerUuid(), backup.getPlayerName());
                meta.setOwnerProfile(profile);
            } catch (Exception e) {
                try {
                    meta.setOwningPlayer(Bukkit.getOfflinePlayer(backup.getPlayerName()));
                } catch (Exception ignored) {}
            }

            meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.gui.backup-item.title", 
                    "player", backup.getPlayerName())));

            List<Component> lore = new ArrayList<>();
            List<String> loreMessages = MessageUtil.getConfigList("backup.admin.gui.backup-item.lore");
            for (String loreLine : loreMessages) {
                // Placeholders are replaced in the raw line before MiniMessage parsing, with the
                // death cause and location sanitized so their text cannot add tags. {id} becomes
                // the first eight characters of the backup ID's string form.
                String processedLine = loreLine
                        .replace("{time}", backup.getFormattedDeathTime())
                        .replace("{cause}", MessageUtil.sanitizeForMiniMessage(backup.getDeathCause()))
                        .replace("{location}", MessageUtil.sanitizeForMiniMessage(backup.getFormattedLocation()))
                        .replace("{items}", String.valueOf(backup.getItemCount()))
                        .replace("{level}", String.valueOf(backup.getLevel()))
                        .replace("{xp}", String.valueOf(backup.getTotalXp()))
                        .replace("{id}", backup.getBackupId().toString().substring(0, 8));
                lore.add(miniMessage.deserialize(processedLine));
            }
            meta.lore(lore);
            icon.setItemMeta(meta);
        }
        return icon;
    }

    /**
     * Adds detailed information items to the inventory view GUI.
     */
    private void addInventoryInfoItems(Inventory inv, DeathBackup backup, boolean showAdminActions) {
        // Back button
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        if (backMeta != null) {
            backMeta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.inventory.back.title")));
            List<Component> lore = new ArrayList<>();
            for (String line : MessageUtil.getConfigList("backup.admin.inventory.back.lore")) {
                lore.add(miniMessage.deserialize(line));
            }
            backMeta.lore(lore);
            back.setItemMeta(backMeta);
        }
        inv.setItem(BACK_SLOT, back);

        // XP info
        ItemStack xpInfo = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta xpMeta = xpInfo.getItemMeta();
        if (xpMeta != null) {
            xpMeta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.inventory.xp-info.title")));

            List<Component> lore = new ArrayList<>();
            List<String> loreMessages = MessageUtil.getConfigList("backup.admin.inventory.xp-info.lore");
            for (String loreLine : loreMessages) {
                String processedLine = loreLine
                        .replace("{level}", String.valueOf(backup.getLevel()))
                        .replace("{progress}", String.format("%.1f", backup.getExp() * 100))
                        .replace("{xp}", String.valueOf(backup.getTotalXp()));
                lore.add(miniMessage.deserialize(processedLine));
            }
            xpMeta.lore(lore);
            xpInfo.setItemMeta(xpMeta);
        }
        inv.setItem(XP_INFO_SLOT, xpInfo);

        // Death information
        ItemStack deathInfo = new ItemStack(Material.SKELETON_SKULL);
        ItemMeta deathMeta = deathInfo.getItemMeta();
        if (deathMeta != null) {
            deathMeta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.inventory.death-info.title")));
            List<Component> lore = new ArrayList<>();
            List<String> loreMessages = MessageUtil.getConfigList("backup.admin.inventory.death-info.lore");
            for (String loreLine : loreMessages) {
                String processedLine = loreLine
                        .replace("{player}", MessageUtil.sanitizeForMiniMessage(backup.getPlayerName()))
                        .replace("{time}", backup.getFormattedDeathTime())
                        .replace("{cause}", MessageUtil.sanitizeForMiniMessage(backup.getDeathCause()))
                        .replace("{location}", MessageUtil.sanitizeForMiniMessage(backup.getFormattedLocation()));
                lore.add(miniMessage.deserialize(processedLine));
            }
            deathMeta.lore(lore);
            deathInfo.setItemMeta(deathMeta);
        }
        inv.setItem(DEATH_INFO_SLOT, deathInfo);

        // Only the three action buttons depend on the permission check; the back, XP and death
        // info items are always set.
        if (showAdminActions) {
            // Restore backup now
            ItemStack restoreButton = new ItemStack(Material.EMERALD);
            ItemMeta restoreMeta = restoreButton.getItemMeta();
            if (restoreMeta != null) {
                restoreMeta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.inventory.restore-now.title")));
                List<Component> lore = new ArrayList<>();
                for (String line : MessageUtil.getConfigList("backup.admin.inventory.restore-now.lore")) {
                    lore.add(miniMessage.deserialize(line));
                }
                restoreMeta.lore(lore);
                restoreButton.setItemMeta(restoreMeta);
            }
            inv.setItem(RESTORE_NOW_SLOT, restoreButton);

            // Delete backup
            ItemStack deleteButton = new ItemStack(Material.REDSTONE_BLOCK);
            ItemMeta deleteMeta = deleteButton.getItemMeta();
            if (deleteMeta != null) {
                // Unlike the other buttons, the delete button takes its name and lore from fixed
                // strings rather than config keys.
                deleteMeta.displayName(miniMessage.deserialize("<red>Delete Backup</red>"));

                List<Component> lore = new ArrayList<>();
                lore.add(miniMessage.deserialize("<gray>Permanently delete this backup</gray>"));
                deleteMeta.lore(lore);
                deleteButton.setItemMeta(deleteMeta);
            }
            inv.setItem(DELETE_BACKUP_SLOT, deleteButton);

            // Send backup items to stash
            ItemStack storeButton = new ItemStack(Material.ENDER_CHEST);
            ItemMeta storeMeta = storeButton.getItemMeta();
            if (storeMeta != null) {
                storeMeta.displayName(miniMessage.deserialize(MessageUtil.getConfig("backup.admin.inventory.send-stash.title")));
                List<Component> lore = new ArrayList<>();
                for (String line : MessageUtil.getConfigList("backup.admin.inventory.send-stash.lore")) {
                    lore.add(miniMessage.deserialize(line));
                }
                storeMeta.lore(lore);
                storeButton.setItemMeta(storeMeta);
            }
            inv.setItem(SEND_TO_STORE_SLOT, storeButton);
        }
    }

    /**
     * Slot-to-backup mapping is not tracked, so this always returns null.
     */
    public DeathBackup getBackupFromSlot(int slot) {
        return null;
    }

    /**
     * Carries one player's backup list and the target name alongside a per-player list inventory.
     * Its getInventory returns null because the inventory is never stored back in it.
     */
    public static final class PlayerBackupsHolder implements InventoryHolder {
        private final List<DeathBackup> backups;
        private final String targetName;

        public PlayerBackupsHolder(List<DeathBackup> backups, String targetName) {
            this.backups = backups;
            this.targetName = targetName;
        }

        public List<DeathBackup> getBackups() {
            return backups;
        }

        public String getTargetName() {
            return targetName;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Ties a backup view to the backup it shows. The inventory is set after creation through
     * setInventory, so getInventory returns null until then.
     */
    public static final class BackupViewHolder implements InventoryHolder {
        private final DeathBackup backup;
        private Inventory inventory;

        public BackupViewHolder(DeathBackup backup) {
            this.backup = backup;
        }

        public DeathBackup getBackup() {
            return backup;
        }

        /**
         * Private, but the enclosing class can still call it, as openBackupInventory does.
         */
        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
