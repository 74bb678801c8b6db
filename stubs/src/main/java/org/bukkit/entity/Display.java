// Stand-in for the Paper API: org.bukkit.entity.Display, the shared settings of display entities.
package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /**
     * Takes any ints, unlike Bukkit's Display.Brightness, which rejects light levels outside 0 to
     * 15.
     */
    public record Brightness(int blockLight, int skyLight) {
        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }

    private volatile Billboard billboard = Billboard.FIXED;
    private volatile Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private volatile float viewRange = 1.0f, shadowRadius, shadowStrength = 1.0f, displayWidth, displayHeight;
    private volatile Brightness brightness;
    private volatile int interpolationDuration, interpolationDelay, teleportDuration;

    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    /**
     * Hands back the stored object itself, so changing it changes this display, whereas Paper
     * builds a new Transformation on each call.
     */
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { this.transformation = t; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float range) { this.viewRange = range; }
    public float getShadowRadius() { return shadowRadius; }
    public void setShadowRadius(float r) { this.shadowRadius = r; }
    public float getShadowStrength() { return shadowStrength; }
    public void setShadowStrength(float s) { this.shadowStrength = s; }
    public float getDisplayWidth() { return displayWidth; }
    public void setDisplayWidth(float w) { this.displayWidth = w; }
    public float getDisplayHeight() { return displayHeight; }
    public void setDisplayHeight(float h) { this.displayHeight = h; }
    public Brightness getBrightness() { return brightness; }
    public void setBrightness(Brightness b) { this.brightness = b; }
    public int getInterpolationDuration() { return interpolationDuration; }
    public void setInterpolationDuration(int d) { this.interpolationDuration = d; }
    public int getInterpolationDelay() { return interpolationDelay; }
    public void setInterpolationDelay(int d) { this.interpolationDelay = d; }
    public int getTeleportDuration() { return teleportDuration; }
    public void setTeleportDuration(int d) { this.teleportDuration = d; }
}
