// Stand-in for the Paper API: org.bukkit.inventory.InventoryView, what a player has open: a top inventory above their
// own (raw slots 0..top-1 are the top; then 27 storage slots 9-35 and the hotbar 0-8 of the player's inventory), the
// title and the item on the cursor.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    public static final int OUTSIDE = -999;

    private final Inventory top;
    private final HumanEntity player;
    private final Component title;
    private volatile String titleOverride;

    public InventoryView(Inventory top, HumanEntity player, Component title) {
        this.top = top; this.player = player; this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public InventoryType getType() { return top.getType(); }
    public Component title() { return titleOverride != null ? Component.text(titleOverride) : title; }
    public String getTitle() { return titleOverride != null ? titleOverride : LegacyComponentSerializer.legacySection().serialize(title); }
    public String getOriginalTitle() { return LegacyComponentSerializer.legacySection().serialize(title); }
    public void setTitle(String title) { this.titleOverride = title; }

    public int countSlots() { return top.getSize() + 36; }

    /** The inventory a raw slot belongs to (null outside). */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** The slot index within getInventory(rawSlot). */
    public int convertSlot(int rawSlot) {
        // Unlike Bukkit, a player's own CRAFTING view gets no armour or off-hand mapping here.
        int n = top.getSize();
        if (rawSlot < n) return rawSlot;
        int i = rawSlot - n;
        return i < 27 ? i + 9 : i - 27;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return InventoryType.SlotType.OUTSIDE;
        // Every top slot is CONTAINER here; Bukkit gives RESULT, CRAFTING or FUEL where the type
        // has them.
        if (rawSlot < top.getSize()) return InventoryType.SlotType.CONTAINER;
        return convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    public ItemStack getCursor() { return player.getItemOnCursor(); }
    public void setCursor(ItemStack item) { player.setItemOnCursor(item); }

    public void close() { player.closeInventory(); }
}
