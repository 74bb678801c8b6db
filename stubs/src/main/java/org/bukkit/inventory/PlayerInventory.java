// Stand-in for the Paper API: org.bukkit.inventory.PlayerInventory: storage 0-35 (hotbar 0-8), boots 36, leggings 37,
// chestplate 38, helmet 39, off hand 40.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private final HumanEntity owner;
    private volatile int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(null, InventoryType.PLAYER, 41, null);
        this.owner = owner;
    }

    @Override public HumanEntity getHolder() { return owner; }
    @Override protected int storageSize() { return 36; }

    private ItemStack orAir(ItemStack s) { return s == null ? new ItemStack(Material.AIR, 0) : s; }

    public ItemStack[] getArmorContents() {
        return new ItemStack[]{getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)};
    }

    public void setArmorContents(ItemStack[] armor) {
        if (armor.length > 4) throw new IllegalArgumentException("Invalid armour size (" + armor.length + ")");
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < armor.length ? armor[i] : null);
    }

    public ItemStack[] getExtraContents() { return new ItemStack[]{getItem(OFF_HAND)}; }
    public void setExtraContents(ItemStack[] extra) { setItem(OFF_HAND, extra.length > 0 ? extra[0] : null); }

    public ItemStack getHelmet() { return getItem(HELMET); }
    public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }
    public ItemStack getLeggings() { return getItem(LEGGINGS); }
    public void setLeggings(ItemStack item) { setItem(LEGGINGS, item); }
    public ItemStack getBoots() { return getItem(BOOTS); }
    public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    public int getHeldItemSlot() { return heldItemSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // This stub only stores the slot; on Paper the client is also told of the new held slot.
        heldItemSlot = slot;
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return orAir(switch (slot) {
            case HAND -> getItem(heldItemSlot);
            case OFF_HAND -> getItem(OFF_HAND);
            case FEET -> getBoots();
            case LEGS -> getLeggings();
            case CHEST -> getChestplate();
            case HEAD -> getHelmet();
            case BODY -> null;
        });
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        switch (slot) {
            case HAND -> setItemInMainHand(item);
            case OFF_HAND -> setItemInOffHand(item);
            case FEET -> setBoots(item);
            case LEGS -> setLeggings(item);
            case CHEST -> setChestplate(item);
            case HEAD -> setHelmet(item);
            case BODY -> { }
        }
    }
}
