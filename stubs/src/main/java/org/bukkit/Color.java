// Stand-in for the Paper API: org.bukkit.Color, an ARGB colour.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF), BLACK = fromRGB(0), RED = fromRGB(0xFF0000),
            GREEN = fromRGB(0x008000), BLUE = fromRGB(0x0000FF), YELLOW = fromRGB(0xFFFF00), GRAY = fromRGB(0x808080);
    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        for (int c : new int[]{alpha, red, green, blue}) {
            if (c < 0 || c > 255) throw new IllegalArgumentException("Colour component out of range: " + c);
        }
        this.alpha = alpha; this.red = red; this.green = green; this.blue = blue;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha, red, green, blue); }
    public static Color fromRGB(int red, int green, int blue) { return new Color(255, red, green, blue); }
    /**
     * Bits above the low 24 are dropped here, while Bukkit's fromRGB throws
     * IllegalArgumentException for them: 0x01FF0000 gives red 255, green 0, blue 0.
     */
    public static Color fromRGB(int rgb) { return new Color(255, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF); }
    public static Color fromARGB(int argb) { return new Color((argb >>> 24) & 0xFF, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF); }

    public int getAlpha() { return alpha; }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    public int asRGB() { return (red << 16) | (green << 8) | blue; }
    public int asARGB() { return (alpha << 24) | asRGB(); }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.asARGB() == asARGB(); }
    @Override public int hashCode() { return asARGB(); }
    @Override public String toString() { return "Color[A=" + alpha + ",R=" + red + ",G=" + green + ",B=" + blue + "]"; }
}
