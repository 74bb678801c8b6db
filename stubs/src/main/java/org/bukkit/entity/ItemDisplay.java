// Stand-in for the Paper API: org.bukkit.entity.ItemDisplay, a floating item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    public enum ItemDisplayTransform { NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED }

    private volatile ItemStack itemStack;
    private volatile ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    @Override public EntityType getType() { return EntityType.ITEM_DISPLAY; }

    public ItemStack getItemStack() { return itemStack == null ? null : itemStack.clone(); }
    public void setItemStack(ItemStack item) { this.itemStack = item == null ? null : item.clone(); }
    public ItemDisplayTransform getItemDisplayTransform() { return transform; }
    public void setItemDisplayTransform(ItemDisplayTransform t) { this.transform = t; }
}
