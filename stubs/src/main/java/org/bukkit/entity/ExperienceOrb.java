// Stand-in for the Paper API: org.bukkit.entity.ExperienceOrb. Setting the amount on a spawned orb records it as a drop.
package org.bukkit.entity;

public class ExperienceOrb extends Entity {
    private volatile int experience;

    @Override public EntityType getType() { return EntityType.EXPERIENCE_ORB; }

    public int getExperience() { return experience; }

    public void setExperience(int value) {
        this.experience = value;
        if (isValid()) world.recordOrb(this);
    }
}
