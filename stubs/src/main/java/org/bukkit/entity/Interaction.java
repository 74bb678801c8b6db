// Stand-in for the Paper API: org.bukkit.entity.Interaction, an invisible box players can click.
package org.bukkit.entity;

public class Interaction extends Entity {
    private volatile float width = 1f, height = 1f;
    private volatile boolean responsive;

    @Override public EntityType getType() { return EntityType.INTERACTION; }

    public float getInteractionWidth() { return width; }
    public void setInteractionWidth(float width) { this.width = width; }
    public float getInteractionHeight() { return height; }
    public void setInteractionHeight(float height) { this.height = height; }
    public boolean isResponsive() { return responsive; }
    public void setResponsive(boolean responsive) { this.responsive = responsive; }
}
