/*
 * Holds the base size table. A static map fills one container per FontSizeType when the class
 * loads. Both getters look the type up in that map and return either the point size or its
 * DPI-scaled pixel size.
 */
package com.callazo.viewbuilder.touchview.foundation.view.style;

import java.util.HashMap;

public class FontSizeOriginalMap implements FontSizeMap {
    /**
     * Has an entry for all eleven FontSizeType constants, so a lookup of any constant succeeds. A
     * null type finds nothing, and the getter then throws NullPointerException.
     */
    private static final HashMap<FontSizeType, FontSizeContainer> fontSizeMap = new HashMap<>();

    static {
        fontSizeMap.put(FontSizeType.Large, new FontSizeContainer(23));
        fontSizeMap.put(FontSizeType.Medium, new FontSizeContainer(21));
        fontSizeMap.put(FontSizeType.Small, new FontSizeContainer(17));
        fontSizeMap.put(FontSizeType.XSmall, new FontSizeContainer(14));
        fontSizeMap.put(FontSizeType.XXSmall, new FontSizeContainer(11));
        fontSizeMap.put(FontSizeType.CJK, new FontSizeContainer(22));
        fontSizeMap.put(FontSizeType.Thai, new FontSizeContainer(15));
        fontSizeMap.put(FontSizeType.Prime_Value, new FontSizeContainer(90));
        fontSizeMap.put(FontSizeType.Prime_Value_Units, new FontSizeContainer(32));
        fontSizeMap.put(FontSizeType.Prime_Decimal_Value, new FontSizeContainer(42));
        // Zero points renders as zero pixels.
        fontSizeMap.put(FontSizeType.Not_Applicable, new FontSizeContainer(0));
    }

    @Override
    public int getFontSize(final FontSizeType fontsizeType) {
        return fontSizeMap.get(fontsizeType).getFontSize();
    }

    @Override
    public int getRenderedFontSize(final FontSizeType fontsizeType) {
        return fontSizeMap.get(fontsizeType).getRenderedFontSize();
    }
}
