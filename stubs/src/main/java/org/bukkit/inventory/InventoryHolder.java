// Stand-in for the Paper API: org.bukkit.inventory.InventoryHolder, what owns an inventory (plug-ins implement it for GUIs).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
