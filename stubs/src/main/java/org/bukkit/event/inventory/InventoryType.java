// Stand-in for the Paper API: org.bukkit.event.inventory.InventoryType, inventory kinds with default size and title.
package org.bukkit.event.inventory;

public enum InventoryType {
    /**
     * Only some of Paper's inventory kinds are declared in this stub.
     */
    CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), HOPPER(5, "Item Hopper"), BARREL(27, "Barrel"),
    ENDER_CHEST(27, "Ender Chest"), SHULKER_BOX(27, "Shulker Box"), PLAYER(41, "Player"), CRAFTING(5, "Crafting"),
    WORKBENCH(10, "Crafting");

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }

    private final int size;
    private final String title;

    InventoryType(int size, String title) { this.size = size; this.title = title; }

    public int getDefaultSize() { return size; }
    public String getDefaultTitle() { return title; }
}
