package relish.relishDeath.events;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
import relish.relishDeath.database.SmartSQLiteManager;
import relish.relishDeath.gui.GraveCollectGUI;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.PlayerPaginator;
import relish.relishDeath.util.SoundUtil;

/**
 * GraveCollectGUIListener — dispatch-gate for grave collection GUI clicks.
 *
 * Responsibilities:
 *   1. Gate: only handle clicks in inventories whose holder is CollectHolder.
 *   2. Cancel every click inside the top inventory.
 *   3. Use CollectHolder.getSlotMap() to resolve slot number → GraveCollectGUI.ItemRef.
 *      Slots without an entry are ignored.
 *   4. On pickup: resolve the live item from the active grave by ItemRef.
 *      Attempt inventory add; if nothing fits, abort.
 *      Only update the grave field after the player inventory accepted the item.
 *   5. Refresh via GraveCollectGUI.refresh() after a partial pick.
 *   6. On full claim: close inventory first, then finalizeEmptyGraveClaim.
 *   7. Pagination: change page and reopen the GUI.
 */
public class GraveCollectGUIListener implements Listener {

    private final RelishDeath plugin;

    public GraveCollectGUIListener(RelishDeath plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory top = event.getView().getTopInventory();
        int topSize = top.getSize();
        int rawSlot = event.getRawSlot();

        // Gate — only handle clicks inside our GUI
        if (!(top.getHolder() instanceof GraveCollectGUI.CollectHolder holder)) return;

        // Always cancel clicks in the top inventory
        if (rawSlot < topSize) {
            event.setCancelled(true);

            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) return;

            // Pagination: prev page
            if (rawSlot == 45) {
                int currentPage = PlayerPaginator.getPlayerPage(player);
                if (currentPage > 1) {
                    PlayerPaginator.setPlayerPage(player, currentPage - 1);
                    UUID graveId = holder.getGraveId();
                    // The grave is fetched fresh from the chest manager and passed to open as it
                    // is, even if it is no longer active.
                    SmartSQLiteManager.GraveData grave = plugin.getRelishChestManager().getActiveGrave(graveId);
                    plugin.getGraveCollectGUI().open(player, grave, holder.getOriginalItemCount(), holder.getOriginalXpAmount());
                    SoundUtil.uiClick(plugin, player);
                }
                return;
            }

            // Pagination: next page
            if (rawSlot == 53 && clicked.getType() == Material.ARROW) {
                int currentPage = PlayerPaginator.getPlayerPage(player);
                PlayerPaginator.setPlayerPage(player, currentPage + 1);
                UUID graveId = holder.getGraveId();
                SmartSQLiteManager.GraveData grave = plugin.getRelishChestManager().getActiveGrave(graveId);
                plugin.getGraveCollectGUI().open(player, grave, holder.getOriginalItemCount(), holder.getOriginalXpAmount());
                SoundUtil.uiClick(plugin, player);
                return;
            }

            // Close
            if (rawSlot == 49 && clicked.getType() == Material.BARRIER) {
                SoundUtil.uiClick(plugin, player);
                player.closeInventory();
                return;
            }

            // Paper in the navigation slot - ignore
            if (rawSlot == 53 && clicked.getType() == Material.PAPER) {
                return;
            }

            // Only slots 0 to 44 can hold grave items.
            if (rawSlot < 0 || rawSlot >= 45) return;

            GraveCollectGUI.ItemRef ref = holder.getSlotMap().get(rawSlot);
            if (ref == null) return; // filler slot, no item — ignore

            UUID graveId = holder.getGraveId();
            SmartSQLiteManager.GraveData activeGrave =
                plugin.getRelishChestManager().getActiveGrave(graveId);

            // The grave is no longer active, for example because it was already claimed, so the
            // GUI is closed instead of acting on stale data.
            if (activeGrave == null) {
                player.closeInventory();
                return;
            }

            // The item is read from the live grave, not from the displayed stack, so an outdated
            // GUI cannot hand out an item that was already taken.
            ItemStack liveItem = resolveRefItem(activeGrave, ref);
            // The slot was already emptied, so the display is refreshed to match.
            if (liveItem == null || liveItem.getType() == Material.AIR) {
                plugin.getGraveCollectGUI().refresh(top, activeGrave, holder, player);
                return;
            }

            // A clone is passed so that liveItem keeps its amount for the comparison below.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(liveItem.clone());
            if (overflow.isEmpty()) {
                applyRefItem(activeGrave, ref, null);
                SoundUtil.itemPickup(plugin, player);
            } else {
                // If part of a stack fits, the rest stays in the grave. For 64 items with room for
                // 40, 24 are written back.
                ItemStack remainder = overflow.values().stream().findFirst().orElse(liveItem);

                // If nothing fit, the grave is left unchanged and nothing is saved.
                if (remainder.getAmount() == liveItem.getAmount()) {
                    MessageUtil.sendConfig(player, "queue.inventory-full");
                    SoundUtil.uiError(plugin, player);
                    return;
                }

                applyRefItem(activeGrave, ref, remainder);
                SoundUtil.itemPickup(plugin, player);
            }

            player.updateInventory();

            // Each pick is saved right away, before the GUI is refreshed or the grave is
            // finalized.
            plugin.getSmartSQLiteManager().updateGraveInventory(
                activeGrave.uuid, activeGrave.xpAmount,
                activeGrave.items, activeGrave.helmet);

            if (isEmptyGrave(activeGrave)) {
                // Closing and finalizing are deferred to the next tick, so the inventory is not
                // closed from inside its own click event.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.closeInventory();
                    plugin.getRelishChestManager().finalizeEmptyGraveClaim(
                        player, activeGrave,
                        holder.getOriginalItemCount(), holder.getOriginalXpAmount());
                });
                return;
            }

            // Partial pick — refresh in place
            plugin.getGraveCollectGUI().refresh(top, activeGrave, holder, player);
            return;
        }

        // Block shift-click moves into our GUI, and double-clicks that collect its items onto the cursor
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Inventory top = event.getView().getTopInventory();
        int topSize = top.getSize();

        if (!(top.getHolder() instanceof GraveCollectGUI.CollectHolder)) return;

        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                break;
            }
        }
    }

    // ================================================================
    // GRAVE DATA HELPERS
    // ================================================================

    private boolean isEmptyGrave(SmartSQLiteManager.GraveData grave) {
        // A grave counts as empty when it has no non-air items and no helmet. Its XP is not taken
        // into account.
        boolean hasHelmet = grave.helmet != null && grave.helmet.getType() != Material.AIR;
        boolean hasItems  = false;
        if (grave.items != null) {
            for (ItemStack s : grave.items.values()) {
                if (s != null && s.getType() != Material.AIR) { hasItems = true; break; }
            }
        }
        return !hasItems && !hasHelmet;
    }

    /** Resolve a live ItemStack from the current grave state by ItemRef. */
    private ItemStack resolveRefItem(SmartSQLiteManager.GraveData grave, GraveCollectGUI.ItemRef ref) {
        if (ref instanceof GraveCollectGUI.ItemRef.SlotRef sr) {
            return grave.items == null ? null : grave.items.get(sr.slot());
        }
        if (ref instanceof GraveCollectGUI.ItemRef.HelmetRef) {
            return grave.helmet;
        }
        return null;
    }

    /** Write a replacement item (or null to remove) back into the grave by ItemRef. */
    private void applyRefItem(SmartSQLiteManager.GraveData grave, GraveCollectGUI.ItemRef ref, ItemStack newValue) {
        if (ref instanceof GraveCollectGUI.ItemRef.SlotRef sr) {
            // The item map is created on demand, so writing a remainder into a grave with no map
            // still works.
            if (grave.items == null) grave.items = new HashMap<>();
            if (newValue == null || newValue.getType() == Material.AIR) {
                grave.items.remove(sr.slot());
            } else {
                grave.items.put(sr.slot(), newValue.clone());
            }
            // itemCount counts occupied entries, not stack amounts. Three slot entries plus a
            // helmet give 4.
            grave.itemCount = grave.items.size()
                + (grave.helmet != null && grave.helmet.getType() != Material.AIR ? 1 : 0);
        } else if (ref instanceof GraveCollectGUI.ItemRef.HelmetRef) {
            grave.helmet = (newValue == null || newValue.getType() == Material.AIR)
                ? null : newValue.clone();
            grave.itemCount = (grave.items != null ? grave.items.size() : 0)
                + (grave.helmet != null && grave.helmet.getType() != Material.AIR ? 1 : 0);
        }
    }

}
