package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.Nullable;

/**
 * The color of a piece of equipment, by its color code (-1 to 15). Each constant is named
 * after the swatch the web UI shows for the code.
 */
public enum EquipmentColor {
    /**
     * Codes run from -1 to 15 without gaps. MUSTARD is the only negative code.
     */
    MUSTARD(-1),
    PURPLE(0),
    GRAY(1),
    RED(2),
    DARK_BLUE(3),
    LIGHT_BLUE(4),
    GREEN(5),
    SPECKLED_GREEN(6),
    YELLOW(7),
    ORANGE(8),
    DARK_RED(9),
    WHITE(10),
    VIOLET(11),
    LAVENDER(12),
    CORAL(13),
    CHARCOAL(14),
    MAGENTA(15);

    private final int code;

    EquipmentColor(int code) {
        this.code = code;
    }

    /**
     * @param code a color code as stored in the field
     * @return the color with that code, or null if the code names no color
     */
    @Nullable
    public static EquipmentColor lookup(int code) {
        // A linear scan over the 17 constants: any code outside -1 to 15 gives null.
        for (EquipmentColor color : values()) {
            if (color.code == code) {
                return color;
            }
        }
        return null;
    }
}
