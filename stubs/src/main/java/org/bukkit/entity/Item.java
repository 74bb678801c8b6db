// Stand-in for the Paper API: org.bukkit.entity.Item, an item stack lying in the world.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private volatile ItemStack itemStack;
    private volatile int pickupDelay = 10;

    @Override public EntityType getType() { return EntityType.ITEM; }

    public ItemStack getItemStack() { return itemStack == null ? null : itemStack.clone(); }
    public void setItemStack(ItemStack stack) { this.itemStack = stack == null ? null : stack.clone(); }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int delay) { this.pickupDelay = delay; }
}
