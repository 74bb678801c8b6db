// Stand-in for the Paper API: org.bukkit.entity.HumanEntity: the player inventory, the open view and the cursor.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(null, InventoryType.CRAFTING, 5, null);
    private volatile InventoryView openView;
    private volatile ItemStack cursor;
    private volatile InventoryView craftingView;

    public PlayerInventory getInventory() { return inventory; }

    /** The open view; the player's own inventory (crafting view) when nothing else is open. */
    public InventoryView getOpenInventory() {
        InventoryView v = openView;
        if (v != null) return v;
        if (craftingView == null) craftingView = new InventoryView(crafting, this, net.kyori.adventure.text.Component.text("Crafting"));
        return craftingView;
    }

    /** True when a plug-in inventory (not the player's own) is open. */
    public boolean hasOpenTopInventory() { return openView != null; }

    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        InventoryView view = new InventoryView(inventory, this, inventory.title());
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        org.bukkit.Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        inventory.addViewer(this);
        onOpened(view);
        return view;
    }

    /**
     * This stub uses only the view's top inventory and builds a new view with that inventory's
     * title; Paper opens the given view itself.
     */
    public InventoryView openInventory(InventoryView view) {
        return openInventory(view.getTopInventory());
    }

    /** Hook for the shown-output of a newly opened view. */
    protected void onOpened(InventoryView view) { }

    public void closeInventory() { closeInventory(InventoryCloseEvent.Reason.PLUGIN); }

    public void closeInventory(InventoryCloseEvent.Reason reason) {
        InventoryView v = openView;
        if (v != null) {
            org.bukkit.Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(v, reason));
            v.getTopInventory().removeViewer(this);
            if (openView == v) openView = null;
        }
        ItemStack c = cursor; // what is left on the cursor goes back into the inventory (or drops)
        if (c != null && !c.getType().isAir()) {
            cursor = null;
            for (ItemStack rest : inventory.addItem(c).values()) {
                if (world != null) world.dropItemNaturally(getLocation(), rest);
            }
        }
    }

    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR, 0) : cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }
}
