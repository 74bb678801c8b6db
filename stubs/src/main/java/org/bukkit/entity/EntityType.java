// Stand-in for the Paper API: org.bukkit.entity.EntityType, the kinds of entity the stand-in world holds.
package org.bukkit.entity;

/**
 * Far fewer constants than Bukkit's EntityType.
 */
public enum EntityType {
    PLAYER, ITEM, EXPERIENCE_ORB, TEXT_DISPLAY, ITEM_DISPLAY, BLOCK_DISPLAY, INTERACTION, UNKNOWN
}
