// Stand-in for the Paper API: org.bukkit.entity.TextDisplay, a floating text line.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private volatile Component text = Component.empty();
    private volatile Color backgroundColor;
    private volatile boolean shadowed, seeThrough, defaultBackground;
    private volatile TextAlignment alignment = TextAlignment.CENTER;
    private volatile int lineWidth = 200;
    private volatile byte textOpacity = -1;

    @Override public EntityType getType() { return EntityType.TEXT_DISPLAY; }

    public Component text() { return text; }
    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    public Color getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Color color) { this.backgroundColor = color; }
    public boolean isShadowed() { return shadowed; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    public boolean isSeeThrough() { return seeThrough; }
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    public boolean isDefaultBackground() { return defaultBackground; }
    public void setDefaultBackground(boolean b) { this.defaultBackground = b; }
    public TextAlignment getAlignment() { return alignment; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int width) { this.lineWidth = width; }
    public byte getTextOpacity() { return textOpacity; }
    public void setTextOpacity(byte opacity) { this.textOpacity = opacity; }
}
