/*
 * Guards two menus recognized by their inventory holder types: the paged package list
 * (PacksHolder) and a single package's view (PackViewHolder). Every click on the top inventory of
 * either menu is cancelled first and then routed by raw slot. In the list, slots 45 and 53 move
 * the page kept by PlayerPaginator and reopen the list, and other slots open a package's view. In
 * the view, slot 49 goes back and slots 0-44 take one item through ItemQueueManager. Clicks in the
 * player's own inventory pass, except two actions that pull items across, and drags touching any
 * menu slot are cancelled.
 */
package relish.relishDeath.events;

import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.gui.StoredItemsGUI;
import relish.relishDeath.queue.ItemQueueManager;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.PlayerPaginator;
import relish.relishDeath.util.SoundUtil;

/**
 * Handles inventory interactions for the stored items menus.
 */
public class StoredItemsGUIListener implements Listener {

    private final RelishDeath plugin;

    public StoredItemsGUIListener(RelishDeath plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players can open these menus; any other clicker is left alone.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        int topSize = top.getSize();
        int rawSlot = event.getRawSlot();

        if (top.getHolder() instanceof StoredItemsGUI.PacksHolder holder) {
            // Raw slots number the top inventory first, so anything below its size is a menu slot.
            // Negative raw slots from clicks outside the window also land here and stop at the
            // checks below.
            if (rawSlot < topSize) {
                event.setCancelled(true);

                ItemStack clicked = event.getCurrentItem();
                if (clicked == null || clicked.getType().isAir()) {
                    return;
                }

                // Check for pagination buttons
                if (rawSlot == 45) {
                    // Previous page
                    int currentPage = PlayerPaginator.getPlayerPage(player);
                    // The page never drops below 1, and nothing is reopened when the player is
                    // already on the first page.
                    if (currentPage > 1) {
                        PlayerPaginator.setPlayerPage(player, currentPage - 1);
                        plugin.getStoredItemsGUI().openStoredItemsGUI(player);
                        SoundUtil.uiClick(plugin, player);
                    }
                    return;
                }
                if (rawSlot == 53) {
                    // Next page
                    int currentPage = PlayerPaginator.getPlayerPage(player);
                    // No upper bound is checked here; the page grows by one before the list is
                    // rebuilt.
                    PlayerPaginator.setPlayerPage(player, currentPage + 1);
                    plugin.getStoredItemsGUI().openStoredItemsGUI(player);
                    SoundUtil.uiClick(plugin, player);
                    return;
                }
                if (rawSlot == topSize - 1) {
                    // Info book
                    return;
                }

                List<ItemQueueManager.QueuedPackage> packages = holder.getPackages();
                // Each page holds 45 packages, so the slot is offset by the pages before it: page
                // 2, slot 3 gives index 48.
                int index = (PlayerPaginator.getPlayerPage(player) - 1) * 45 + rawSlot;
                // Negative slots do nothing, and so do indexes past the end of the list, as on a
                // partly filled last page.
                if (rawSlot < 0 || index >= packages.size()) {
                    return;
                }

                ItemQueueManager.QueuedPackage pack = packages.get(index);
                if (pack == null) {
                    return;
                }

                SoundUtil.uiClick(plugin, player);
                plugin.getStoredItemsGUI().openPackageView(player, pack.getPackageId());
                return;
            }

            // Shift-clicking from the player's inventory would move an item into the menu, and
            // collecting to cursor can gather matching stacks out of it, so only these two actions
            // are blocked here.
            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
            return;
        }

        if (top.getHolder() instanceof StoredItemsGUI.PackViewHolder viewHolder) {
            if (rawSlot < topSize) {
                event.setCancelled(true);

                ItemStack clicked = event.getCurrentItem();
                if (clicked == null || clicked.getType().isAir()) {
                    return;
                }

                // The material check makes only the arrow in slot 49 act as the back button.
                if (rawSlot == 49 && clicked.getType() == Material.ARROW) {
                    SoundUtil.uiClick(plugin, player);
                    plugin.getStoredItemsGUI().openStoredItemsGUI(player);
                    return;
                }

                if (rawSlot == 53 && clicked.getType() == Material.PAPER) {
                    // Info paper - no action
                    return;
                }

                // Only the first five rows hold package items, and the raw slot is passed on as
                // the item's position in the package.
                if (rawSlot < 0 || rawSlot >= 45) {
                    return;
                }

                ItemQueueManager.TakeResult result = plugin.getItemQueueManager()
                    .takeItemFromPackage(player, viewHolder.getPackageId(), rawSlot);

                // A take that moved nothing is reported to the player as a full inventory.
                if (!result.movedAnything()) {
                    MessageUtil.sendConfig(player, "queue.inventory-full");
                    SoundUtil.uiError(plugin, player);
                } else {
                    SoundUtil.itemPickup(plugin, player);
                }

                if (result.packageRemoved()) {
                    // Once the package is gone, the list is reopened on the next server tick
                    // through the scheduler rather than inside this click event.
                    Bukkit.getScheduler().runTask(plugin, () -> plugin.getStoredItemsGUI().openStoredItemsGUI(player));
                } else {
                    // Otherwise the open inventory is redrawn in place with what is left of the
                    // package.
                    plugin.getStoredItemsGUI().refreshPackageView(top, player, viewHolder.getPackageId());
                }
                return;
            }

            if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Inventory top = event.getView().getTopInventory();
        int topSize = top.getSize();
        // Drags are only checked when one of the two stored-items menus is on top.
        if (!(top.getHolder() instanceof StoredItemsGUI.PacksHolder)
            && !(top.getHolder() instanceof StoredItemsGUI.PackViewHolder)) {
            return;
        }
        // A drag is cancelled as a whole if any one of its slots is in the menu; drags wholly
        // inside the player's inventory are allowed.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
