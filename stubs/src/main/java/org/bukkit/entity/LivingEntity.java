// Stand-in for the Paper API: org.bukkit.entity.LivingEntity: health, eye height, last damage and killer.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;

public abstract class LivingEntity extends Entity {
    private volatile double health = 20, maxHealth = 20;
    private volatile EntityDamageEvent lastDamageCause;
    private volatile Player killer;

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + health + ")");
        this.health = health;
    }

    public double getMaxHealth() { return maxHealth; }
    public void setMaxHealth(double max) { maxHealth = max; if (health > max) health = max; }
    /**
     * Fixed at 1.62 for every living entity and pose in this stub, unlike Paper, where eye height
     * depends on the entity type and on sneaking.
     */
    public double getEyeHeight() { return 1.62; }
    public Location getEyeLocation() { Location l = getLocation(); l.add(0, getEyeHeight(), 0); return l; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
}
