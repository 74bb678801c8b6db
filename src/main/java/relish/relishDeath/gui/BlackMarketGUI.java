/*
 * Builds and shows a paged, 45-slot chest view of black market listings for one player. Listings
 * load asynchronously from the market manager, and the view is then built on the main server
 * thread once the player is confirmed still online. A gray pane border frames a 7x3 grid of 21
 * listing slots, and the bottom row holds page arrows and an info book. Each filled listing slot
 * is recorded in a MarketHolder so a click can be traced back to its listing by slot number. The
 * page number comes from PlayerPaginator and is lowered and saved back when it exceeds the page
 * count.
 */
package relish.relishDeath.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import relish.relishDeath.RelishDeath;
import relish.relishDeath.market.BlackMarketListing;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.PlayerPaginator;
import relish.relishDeath.util.SoundUtil;

public class BlackMarketGUI {
    
    private final RelishDeath plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    
    public BlackMarketGUI(RelishDeath plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns at once; the inventory opens later, when the listing future completes. A failed load
     * is only logged through exceptionally, and the player sees nothing.
     */
    public void openBlackMarket(Player player) {
        if (player == null) return;
        plugin.getBlackMarketManager().loadListings().thenAccept(listings -> {
            // The load callback may run off the main thread, and Bukkit inventories must be
            // created and opened on it, so the build is handed to the scheduler.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The player may have logged off while the listings were loading.
                if (!player.isOnline()) return;
                int page = PlayerPaginator.getPlayerPage(player);
                // A null result is treated as an empty list, so the barrier placeholder is shown
                // instead of failing.
                List<BlackMarketListing> safeListings = listings != null ? listings : List.of();
                int size = 45;
                MarketHolder holder = new MarketHolder(safeListings);
                Inventory inv = Bukkit.createInventory(holder, size, MessageUtil.parse(MessageUtil.getConfig("gui.black-market.title")));
                // The holder must exist before createInventory can take it, so the inventory
                // reference is set on it afterwards for getInventory.
                holder.setInventory(inv);

                // The border goes in first because the arrows and info book placed later in slots
                // 36, 40 and 44 overwrite panes of the bottom border row.
                addBorder(inv);

                if (safeListings.isEmpty()) {
                    ItemStack placeholder = new ItemStack(Material.BARRIER);
                    ItemMeta meta = placeholder.getItemMeta();
                    if (meta != null) {
                        meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("gui.black-market.empty.title")));
                        List<Component> lore = new ArrayList<>();
                        List<String> loreMessages = MessageUtil.getConfigList("gui.black-market.empty.lore");
                        for (String loreLine : loreMessages) {
                            lore.add(miniMessage.deserialize(loreLine));
                        }
                        meta.lore(lore);
                        placeholder.setItemMeta(meta);
                    }
                    // Slot 22 is the center of the five-row grid: row 2, column 4.
                    inv.setItem(22, placeholder);
                } else {
                    int[] contentSlots = getContentSlots();
                    // Rounds up so a partial page still counts; for example, 22 listings over 21
                    // slots gives ceil(1.05) = 2 pages.
                    int totalPages = (int) Math.ceil((double) safeListings.size() / contentSlots.length);
                    if (page > totalPages) { page = totalPages; PlayerPaginator.setPlayerPage(player, page); }
                    // Page 2 starts at listing index 21, so it shows only the 22nd listing in the
                    // example above.
                    int startIndex = (page - 1) * contentSlots.length;
                    for (int i = 0; i < contentSlots.length; i++) {
                        int listingIndex = startIndex + i;
                        if (listingIndex < safeListings.size()) {
                            BlackMarketListing listing = safeListings.get(listingIndex);
                            inv.setItem(contentSlots[i], createListingIcon(listing, player));
                            // Only slots that received a listing are bound, so empty grid slots on
                            // the last page have no entry.
                            holder.bindSlot(contentSlots[i], listing);
                        }
                    }
                    // Both arrows are always placed; on the first or last page their lore is an
                    // empty string, which addNavigationItem skips so the arrow carries no page
                    // hint.
                    addNavigationItem(inv, 36, Material.ARROW, MessageUtil.getConfig("gui.common.nav.previous.title"), page > 1 ? MessageUtil.getConfig("gui.common.nav.previous.lore", "page", String.valueOf(page - 1)) : "");
                    addNavigationItem(inv, 44, Material.ARROW, MessageUtil.getConfig("gui.common.nav.next.title"), page < totalPages ? MessageUtil.getConfig("gui.common.nav.next.lore", "page", String.valueOf(page + 1)) : "");
                }

                // The count is the total number of listings across all pages, not the number on
                // this page.
                addInfoItem(inv, 40, safeListings.size());
                player.openInventory(inv);
                SoundUtil.uiOpen(plugin, player);
            });
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Failed to load black market listings: " + ex.getMessage());
            return null;
        });
    }

    /**
     * Maps view slots to listings for click handling. The constructor ignores its list, so the map
     * holds only what bindSlot adds, and getListing returns null for border, arrow, info and empty
     * slots.
     */
    public static final class MarketHolder implements InventoryHolder {
        private final Map<Integer, BlackMarketListing> slotToListing = new HashMap<>();
        private Inventory inventory;
        public MarketHolder(List<BlackMarketListing> listings) { /* slots are bound individually through bindSlot */ }
        void bindSlot(int slot, BlackMarketListing listing){ if (listing!=null) slotToListing.put(slot, listing); }
        public BlackMarketListing getListing(int slot){ return slotToListing.get(slot); }
        void setInventory(Inventory inventory){ this.inventory=inventory; }
        @Override public Inventory getInventory(){ return inventory; }
    }
    
    /**
     * One shared pane stack fills every border slot; its single-space name hides the default item
     * name on hover. Rows 0 and 4 are filled fully, and rows 1 to 3 get only columns 0 and 8
     * (slots 9, 17, 18, 26, 27, 35).
     */
    private void addBorder(Inventory inv) {
        ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = border.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" "));
            border.setItemMeta(meta);
        }
        
        for (int i = 0; i < 9; i++) inv.setItem(i, border);
        for (int i = 36; i < 45; i++) inv.setItem(i, border);
        for (int row = 1; row < 4; row++) {
            inv.setItem(row * 9, border);
            inv.setItem(row * 9 + 8, border);
        }
    }
    
    /**
     * Rows 1 to 3 by columns 1 to 7 give slots 10 to 16, 19 to 25 and 28 to 34, exactly the 21
     * cells inside the border, in reading order.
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
    
    private void addInfoItem(Inventory inv, int slot, int listingCount) {
        ItemStack info = new ItemStack(Material.BOOK);
        ItemMeta meta = info.getItemMeta();
        if (meta != null) {
            meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("gui.black-market.info.title")));
            List<Component> lore = new ArrayList<>();
            
            List<String> loreMessages = MessageUtil.getConfigList("gui.black-market.info.lore");
            for (String loreLine : loreMessages) {
                // Every {count} in each configured lore line is replaced with the listing total
                // before parsing.
                lore.add(miniMessage.deserialize(loreLine.replace("{count}", String.valueOf(listingCount))));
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
            // Null or blank lore leaves the item with no lore at all, which is how disabled arrows
            // end up bare.
            if (lore != null && !lore.isBlank()) {
                List<Component> loreList = new ArrayList<>();
                loreList.add(miniMessage.deserialize(lore));
                meta.lore(loreList);
            }
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }
    
    /**
     * Builds a head showing the original owner, with lore filled from the listing and a section
     * that depends on whether the viewer can pay.
     */
    private ItemStack createListingIcon(BlackMarketListing listing, Player viewer) {
        ItemStack icon = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = icon.getItemMeta();
        if (meta == null) return icon;
        
        // If the head's meta is not a SkullMeta, a chest is used instead and the skin step below
        // is skipped.
        if (!(meta instanceof SkullMeta)) {
            icon = new ItemStack(Material.CHEST);
            meta = icon.getItemMeta();
            if (meta == null) return icon;
        }
        
        if (meta instanceof SkullMeta) {
            SkullMeta skullMeta = (SkullMeta) meta;
            try {
                // Any exception from the owner lookup is swallowed, so the icon is still built,
                // just without the owner's skin.
                skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(listing.getOriginalOwnerUuid()));
            } catch (Exception ignored) {}
        }
        
        meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("gui.black-market.listing.title",
            "player", listing.getOriginalOwnerName())));
        
        List<Component> lore = new ArrayList<>();
        String priceFormatted = plugin.getEconomyManager().formatAmount(listing.getPrice());
        // The same sanitized price string is reused in the listing lore and in the need-amount
        // line below.
        String priceFormattedSafe = MessageUtil.sanitizeForMiniMessage(priceFormatted);
        
        List<String> loreMessages = MessageUtil.getConfigList("gui.black-market.listing.lore");
        for (String loreLine : loreMessages) {
            // Cause, location and price go through sanitizeForMiniMessage before substitution,
            // while item count, XP and the two time strings are inserted as they are; all
            // replacements are literal text swaps done before MiniMessage parsing.
            String processedLine = loreLine
                .replace("{cause}", MessageUtil.sanitizeForMiniMessage(listing.getDeathCause()))
                .replace("{location}", MessageUtil.sanitizeForMiniMessage(listing.getDeathLocation()))
                .replace("{items}", String.valueOf(listing.getItemCount()))
                .replace("{xp}", String.valueOf(listing.getXpAmount()))
                .replace("{listed}", listing.getTimeSinceListed())
                .replace("{expires}", listing.getTimeUntilExpiration())
                .replace("{price}", priceFormattedSafe);
            lore.add(miniMessage.deserialize(processedLine));
        }
        
        // The balance is looked up once for each icon drawn, so a full page makes 21 lookups.
        double balance = plugin.getEconomyManager().getBalance(viewer.getUniqueId());
        String balanceFormatted = plugin.getEconomyManager().formatAmount(balance);
        String balanceFormattedSafe = MessageUtil.sanitizeForMiniMessage(balanceFormatted);
        
        // The check is inclusive: with a price of 100 and a balance of 100, the affordable lines
        // are shown.
        if (balance >= listing.getPrice()) {
            lore.add(miniMessage.deserialize(MessageUtil.getConfig("gui.black-market.listing.affordable")));
            lore.add(miniMessage.deserialize(MessageUtil.getConfig("gui.black-market.listing.balance-sufficient",
                "balance", balanceFormattedSafe)));
        } else {
            // The unaffordable case adds three lines rather than two, the last one repeating the
            // price.
            lore.add(miniMessage.deserialize(MessageUtil.getConfig("gui.black-market.listing.insufficient-funds")));
            lore.add(miniMessage.deserialize(MessageUtil.getConfig("gui.black-market.listing.balance-insufficient",
                "balance", balanceFormattedSafe)));
            lore.add(miniMessage.deserialize(MessageUtil.getConfig("gui.black-market.listing.need-amount",
                "price", priceFormattedSafe)));
        }
        
        meta.lore(lore);
        icon.setItemMeta(meta);
        
        return icon;
    }
}
