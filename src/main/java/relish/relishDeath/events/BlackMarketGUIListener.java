/*
 * Cancels every click and drag touching the top inventory of a screen whose title matches the
 * configured black-market title, and turns top-inventory clicks into page changes or purchases.
 * Slots 36 and 44 move the player's PlayerPaginator page and reopen the market. Any other
 * non-empty slot is looked up in the MarketHolder, and a slot with a listing closes the screen
 * before the purchase is requested.
 */
package relish.relishDeath.events;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.gui.BlackMarketGUI;
import relish.relishDeath.market.BlackMarketListing;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.PlayerPaginator;
import relish.relishDeath.util.SoundUtil;

/**
 * BlackMarketGUIListener - dispatcher for Black Market GUI clicks.
 * Checks that the inventory title matches the market GUI, handles pagination,
 * delegates purchases to BlackMarketManager and blocks taking or placing items.
 */
public class BlackMarketGUIListener implements Listener {

    private final RelishDeath plugin;

    public BlackMarketGUIListener(RelishDeath plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        Component title = event.getView().title();
        if (title == null) return;

        String expectedTitle = MessageUtil.getConfig("gui.black-market.title");
        // Recognition relies only on the title; the holder type is checked later, and only to look
        // up a listing.
        if (!MessageUtil.titleMatches(title, expectedTitle)) return;

        Inventory top = event.getView().getTopInventory();
        int topSize = top.getSize();
        int rawSlot = event.getRawSlot();

        if (rawSlot < topSize) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) {
                return;
            }

            // Pagination
            if (rawSlot == 36) {
                int currentPage = PlayerPaginator.getPlayerPage(player);
                // Going back stops at page 1; going forward only needs a non-empty slot 44, with
                // no upper page limit checked here.
                if (currentPage > 1) {
                    PlayerPaginator.setPlayerPage(player, currentPage - 1);
                    plugin.getBlackMarketGUI().openBlackMarket(player);
                    SoundUtil.uiClick(plugin, player);
                }
                return;
            }
            if (rawSlot == 44) {
                int currentPage = PlayerPaginator.getPlayerPage(player);
                PlayerPaginator.setPlayerPage(player, currentPage + 1);
                plugin.getBlackMarketGUI().openBlackMarket(player);
                SoundUtil.uiClick(plugin, player);
                return;
            }

            // Look up listing from the MarketHolder
            BlackMarketListing listing = null;
            // The holder maps raw slots to listings, so decoration slots return null and the click
            // ends without a sound.
            if (top.getHolder() instanceof BlackMarketGUI.MarketHolder) {
                BlackMarketGUI.MarketHolder holder = (BlackMarketGUI.MarketHolder) top.getHolder();
                listing = holder.getListing(rawSlot);
            }
            if (listing == null) return;

            SoundUtil.uiClick(plugin, player);
            // The market view is closed before purchaseListing is called, so the purchase runs
            // with no market screen open.
            player.closeInventory();
            plugin.getBlackMarketManager().purchaseListing(player, listing);
            return;
        }

        // Clicks in the player's own inventory are allowed, except shift-click moves into the
        // market and double-click collects that could pull items out of it.
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Component title = event.getView().title();
        if (title == null) return;

        String expectedTitle = MessageUtil.getConfig("gui.black-market.title");
        if (!MessageUtil.titleMatches(title, expectedTitle)) return;

        int topSize = event.getView().getTopInventory().getSize();
        // A single raw slot in the top inventory is enough to cancel the whole drag.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                break;
            }
        }
    }
}
