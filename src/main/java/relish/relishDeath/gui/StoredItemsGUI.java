/*
 * Builds the two chest screens for a player's stored item queue: a paged list of queued packages
 * and a view of one package's contents. openStoredItemsGUI reads queue totals and packages from
 * the plugin's ItemQueueManager and renders up to 45 package icons per page, with arrows and an
 * info book in the bottom row. openPackageView and refreshPackageView look up one package by id
 * and draw its items with a back arrow and an info paper. If that package no longer exists, both
 * open the main list instead. Each inventory gets its own holder type, which carries the package
 * snapshot or package id along with the inventory.
 */
package relish.relishDeath.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.queue.ItemQueueManager;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.PlayerPaginator;
import relish.relishDeath.util.SoundUtil;
import relish.relishDeath.util.TimeUtil;

public class StoredItemsGUI {
    
    private final RelishDeath plugin;
    private final MiniMessage miniMessage;
    /**
     * Both screens are six rows of nine. Slots 0 to 44 hold content, and the bottom row holds the
     * controls at slots 45, 49 and 53.
     */
    private static final int MAIN_GUI_SIZE = 54;
    private static final int PACK_GUI_SIZE = 54;
    private static final int PACK_ITEM_SLOTS = 45;

    /**
     * Holds an unmodifiable copy of the packages in the order they are displayed. A null list
     * becomes empty, and List.copyOf rejects null elements.
     */
    public static final class PacksHolder implements InventoryHolder {
        private final List<ItemQueueManager.QueuedPackage> packages;
        private Inventory inventory;

        public PacksHolder(List<ItemQueueManager.QueuedPackage> packages) {
            this.packages = packages == null ? List.of() : List.copyOf(packages);
        }

        public List<ItemQueueManager.QueuedPackage> getPackages() {
            return packages;
        }

        /**
         * Bukkit.createInventory needs the holder first, so the inventory is attached afterwards.
         * getInventory returns null until this is called.
         */
        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Keeps only the package id, so every refresh fetches the package again from the queue
     * manager.
     */
    public static final class PackViewHolder implements InventoryHolder {
        private final UUID packageId;
        private Inventory inventory;

        public PackViewHolder(UUID packageId) {
            this.packageId = packageId;
        }

        public UUID getPackageId() {
            return packageId;
        }

        private void setInventory(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
    
    public StoredItemsGUI(RelishDeath plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
    }
    
    public void openStoredItemsGUI(Player player) {
        ItemQueueManager.QueueInfo queueInfo = plugin.getItemQueueManager().getQueueInfo(player.getUniqueId());
        
        // With an empty queue the player gets the configured message and no inventory opens.
        if (queueInfo.isEmpty()) {
            MessageUtil.sendConfig(player, "queue.empty");
            return;
        }
        
        // The packages are copied into a new ArrayList so that reversing them leaves the manager's
        // list untouched. The list is then shown in the reverse of the order getPackages returns.
        List<ItemQueueManager.QueuedPackage> packages = new ArrayList<>(plugin.getItemQueueManager().getPackages(player.getUniqueId()));
        Collections.reverse(packages);

        // renderMain treats the page number as 1-based and lowers it when it is past the last
        // page.
        int page = PlayerPaginator.getPlayerPage(player);
        PacksHolder holder = new PacksHolder(packages);
        Inventory inv = Bukkit.createInventory(
            holder,
            MAIN_GUI_SIZE,
            MessageUtil.parse(MessageUtil.getConfig("gui.stash.title"))
        );
        // This must run before renderMain and openInventory so that the holder can return the
        // inventory it belongs to.
        holder.setInventory(inv);

        renderMain(inv, packages, queueInfo, player, page);
        
        player.openInventory(inv);
        SoundUtil.uiOpen(plugin, player);
    }

    public void openPackageView(Player player, UUID packageId) {
        if (player == null || packageId == null) {
            return;
        }

        ItemQueueManager.QueuedPackage pack = plugin.getItemQueueManager().getPackage(player.getUniqueId(), packageId);
        if (pack == null) {
            openStoredItemsGUI(player);
            return;
        }

        PackViewHolder holder = new PackViewHolder(packageId);
        Inventory inv = Bukkit.createInventory(
            holder,
            PACK_GUI_SIZE,
            MessageUtil.parse(MessageUtil.getConfig(
                "gui.stash.pack.title",
                "source", pack.getSource()
            ))
        );
        holder.setInventory(inv);

        renderPack(inv, pack);
        player.openInventory(inv);
        SoundUtil.uiClick(plugin, player);
    }

    public void refreshPackageView(Inventory inv, Player player, UUID packageId) {
        if (inv == null || player == null || packageId == null) {
            return;
        }

        ItemQueueManager.QueuedPackage pack = plugin.getItemQueueManager().getPackage(player.getUniqueId(), packageId);
        if (pack == null) {
            openStoredItemsGUI(player);
            return;
        }

        // Redraws the already open inventory in place rather than opening a new one.
        renderPack(inv, pack);
    }

    private void renderMain(Inventory inv, List<ItemQueueManager.QueuedPackage> packages, ItemQueueManager.QueueInfo queueInfo, Player player, int page) {
        // Clearing first removes icons from the previous page or render, so slots left unfilled
        // end up empty.
        inv.clear();

        if (packages.isEmpty()) {
            ItemStack empty = new ItemStack(Material.BARRIER);
            ItemMeta meta = empty.getItemMeta();
            if (meta != null) {
                meta.displayName(miniMessage.deserialize("<red><bold>No Stored Items</bold></red>"));
                meta.lore(List.of(
                    miniMessage.deserialize(MessageUtil.getConfig("queue.empty"))
                ));
                empty.setItemMeta(meta);
            }
            // Slot 22 is the middle of the five content rows.
            inv.setItem(22, empty);
            return;
        }

        int displaySlots = PACK_ITEM_SLOTS;
        // Example: 46 packages at 45 per page gives ceil(46/45) = 2 pages. On page 2, startIndex
        // is 45, so slot 0 shows package 45 and slots 1 to 44 stay empty.
        int totalPages = (int) Math.ceil((double) packages.size() / displaySlots);
        // A stored page past the end, such as 3 when there are only 2 pages, is clamped to the
        // last page and saved back for the player.
        if (page > totalPages) {
            page = totalPages;
            PlayerPaginator.setPlayerPage(player, page);
        }
        int startIndex = (page - 1) * displaySlots;

        for (int i = 0; i < displaySlots; i++) {
            int packageIndex = startIndex + i;
            if (packageIndex < packages.size()) {
                inv.setItem(i, createPackageIcon(packages.get(packageIndex)));
            }
        }

        // Both arrows are always placed. On the first or last page their lore is an empty string,
        // so addNavigationItem gives them no lore line.
        addNavigationItem(inv, 45, Material.ARROW, 
            MessageUtil.getConfig("gui.common.nav.previous.title"), 
            page > 1 ? MessageUtil.getConfig("gui.common.nav.previous.lore", "page", String.valueOf(page - 1)) : "");
        addNavigationItem(inv, 53, Material.ARROW, 
            MessageUtil.getConfig("gui.common.nav.next.title"), 
            page < totalPages ? MessageUtil.getConfig("gui.common.nav.next.lore", "page", String.valueOf(page + 1)) : "");

        // The info book counts all packages, not just those on this page.
        inv.setItem(49, createInfoItem(queueInfo, packages.size()));
    }

    private ItemStack createInfoItem(ItemQueueManager.QueueInfo queueInfo, int packageCount) {
        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta meta = info.getItemMeta();
        if (meta != null) {
            meta.displayName(miniMessage.deserialize(
                MessageUtil.getConfig("gui.stash.info.title")
            ));

            List<Component> lore = new ArrayList<>();
            List<String> loreLines = MessageUtil.getConfigList("gui.stash.info.lore");
            String oldestExpires = "n/a";
            // Without an oldest time the lore shows "n/a". Otherwise expiry is the oldest time
            // plus the expiration duration minus now, and this can be negative once that time has
            // passed.
            if (queueInfo.getOldestTime() != null) {
                long expiresAt = queueInfo.getOldestTime() + plugin.getItemQueueManager().getExpirationDurationMs();
                oldestExpires = TimeUtil.formatDuration(expiresAt - System.currentTimeMillis());
            }
            for (String line : loreLines) {
                // Placeholders are replaced in the raw text before MiniMessage parses it, so the
                // substituted values become part of the markup.
                String processed = line
                    .replace("{count}", String.valueOf(queueInfo.getCount()))
                    .replace("{max}", String.valueOf(queueInfo.getMaxCount()))
                    .replace("{packages}", String.valueOf(packageCount))
                    .replace("{expires}", oldestExpires);
                lore.add(miniMessage.deserialize(processed));
            }

            meta.lore(lore);
            info.setItemMeta(meta);
        }
        return info;
    }

    private void addNavigationItem(Inventory inv, int slot, Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(miniMessage.deserialize(name));
            // A null or blank lore leaves the item with whatever lore its meta already has; no
            // empty line is added.
            if (lore != null && !lore.isBlank()) {
                List<Component> loreList = new ArrayList<>();
                loreList.add(miniMessage.deserialize(lore));
                meta.lore(loreList);
            }
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }
    
    private ItemStack createPackageIcon(ItemQueueManager.QueuedPackage pack) {
        Material iconType = resolvePackageIcon(pack.getSource());
        ItemStack icon = new ItemStack(iconType);
        ItemMeta meta = icon.getItemMeta();

        // If the item type has no meta, the bare item is returned without a name or lore.
        if (meta == null) {
            return icon;
        }

        meta.displayName(miniMessage.deserialize(
            MessageUtil.getConfig("gui.stash.package.title", "source", pack.getSource())
        ));

        long now = System.currentTimeMillis();
        // Age is clamped at zero in case the queue time is ahead of the clock. The expiry below is
        // not clamped.
        long ageMs = Math.max(0L, now - pack.getQueueTime());
        String age = TimeUtil.formatDuration(ageMs);
        long expiresAt = pack.getQueueTime() + plugin.getItemQueueManager().getExpirationDurationMs();
        String expires = TimeUtil.formatDuration(expiresAt - now);

        List<Component> lore = new ArrayList<>();
        List<String> loreLines = MessageUtil.getConfigList("gui.stash.package.lore");
        for (String line : loreLines) {
            // Source text is run through sanitizeForMiniMessage before insertion because it is
            // spliced into markup that is parsed afterwards. Counts and durations are inserted as
            // they are.
            String processed = line
                .replace("{source}", MessageUtil.sanitizeForMiniMessage(pack.getSource()))
                .replace("{count}", String.valueOf(pack.getItemCount()))
                .replace("{age}", age)
                .replace("{expires}", expires);
            lore.add(miniMessage.deserialize(processed));
        }

        meta.lore(lore);
        icon.setItemMeta(meta);

        return icon;
    }

    private Material resolvePackageIcon(String source) {
        // A null source becomes an empty string, which matches no keyword and yields CHEST.
        // Matching ignores case, so "Admin Refund" gives ENDER_CHEST.
        String s = source == null ? "" : source.toLowerCase(Locale.ROOT);
        
        // Order matters: a source containing both "market" and "backup" resolves to BARREL.
        if (s.contains("market")) {
            return Material.BARREL;
        }
        if (s.contains("backup") || s.contains("admin")) {
            return Material.ENDER_CHEST;
        }
        return Material.CHEST;
    }

    private void renderPack(Inventory inv, ItemQueueManager.QueuedPackage pack) {
        inv.clear();

        List<ItemStack> items = pack.getItems();
        // Only the first 45 items are shown, and any extra items do not appear. Each item keeps
        // its list index as its slot, so null or AIR entries leave gaps in place rather than
        // shifting later items forward.
        for (int i = 0; i < Math.min(items.size(), PACK_ITEM_SLOTS); i++) {
            ItemStack item = items.get(i);
            if (item != null && item.getType() != Material.AIR) {
                // The GUI holds clones, so changes to the displayed stacks do not reach the stacks
                // stored in the package.
                inv.setItem(i, item.clone());
            }
        }

        // The controls go in the bottom row: the back arrow in the middle at 49 and the info paper
        // in the right corner at 53.
        inv.setItem(49, createBackButton());
        inv.setItem(53, createPackInfoItem(pack));
    }

    private ItemStack createBackButton() {
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta meta = back.getItemMeta();
        if (meta != null) {
            meta.displayName(miniMessage.deserialize(
                MessageUtil.getConfig("gui.stash.pack.back.title")
            ));
            List<Component> lore = new ArrayList<>();
            // The back button lore lines are parsed exactly as configured, with no placeholders.
            for (String line : MessageUtil.getConfigList("gui.stash.pack.back.lore")) {
                lore.add(miniMessage.deserialize(line));
            }
            meta.lore(lore);
            back.setItemMeta(meta);
        }
        return back;
    }

    private ItemStack createPackInfoItem(ItemQueueManager.QueuedPackage pack) {
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta meta = info.getItemMeta();
        if (meta != null) {
            meta.displayName(miniMessage.deserialize(
                MessageUtil.getConfig("gui.stash.pack.info.title")
            ));

            List<Component> lore = new ArrayList<>();
            long now = System.currentTimeMillis();
            long expiresAt = pack.getQueueTime() + plugin.getItemQueueManager().getExpirationDurationMs();
            // Computed the same way as the expiry on the package icon, and likewise may be
            // negative for an overdue package.
            String expires = TimeUtil.formatDuration(expiresAt - now);

            for (String line : MessageUtil.getConfigList("gui.stash.pack.info.lore")) {
                // The source is sanitized here for the same reason as on the package icon, since
                // it is inserted before parsing.
                String processed = line
                    .replace("{count}", String.valueOf(pack.getItemCount()))
                    .replace("{source}", MessageUtil.sanitizeForMiniMessage(pack.getSource()))
                    .replace("{expires}", expires);
                lore.add(miniMessage.deserialize(processed));
            }

            meta.lore(lore);
            info.setItemMeta(meta);
        }
        return info;
    }
}
