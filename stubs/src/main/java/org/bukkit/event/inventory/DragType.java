// Stand-in for the Paper API: org.bukkit.event.inventory.DragType (SINGLE: one item per slot, EVEN: split evenly).
package org.bukkit.event.inventory;

public enum DragType {
    SINGLE, EVEN
}
