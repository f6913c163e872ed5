package solranex.ui;

import java.awt.Color;

/**
 * Colours of the GAO tree of the WOW browser: one for GAOs with animation, one for GAOs with
 * geometry and one for GAOs with events. The tree tooltip shows its legend in the same colours.
 */
public final class GaoColors {
    /**
     * Not final, so any code may reassign these, and each reader sees the current value.
     */
    public static Color animationColor = new Color(0x0000C0);
    public static Color geometryColor = new Color(0x008000);
    public static Color eventColor = new Color(0xFF8000);
}
