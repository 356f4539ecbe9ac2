/*
 * Builds an enlarged size table from the base one. When the class loads, it reads each base point
 * size, scales it by 1.47 and stores a new container. Pixel sizes are therefore recomputed from
 * the enlarged point size, not scaled from the base pixel sizes. Lookups work as in the base map,
 * and every FontSizeType has an entry.
 */
package com.callazo.viewbuilder.touchview.foundation.view.style;

import java.util.HashMap;

public class FontSizePlusMap implements FontSizeMap {
    private static final HashMap<FontSizeType, FontSizeContainer> fontSizeMap = new HashMap<>();

    static {
        // Creating this instance loads the base map class first, so its table is filled before
        // upscaleFontSize reads from it.
        FontSizeOriginalMap fontSizeOriginalMap = new FontSizeOriginalMap();
        fontSizeMap.put(FontSizeType.Large, new FontSizeContainer(upscaleFontSize(FontSizeType.Large, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.Medium, new FontSizeContainer(upscaleFontSize(FontSizeType.Medium, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.Small, new FontSizeContainer(upscaleFontSize(FontSizeType.Small, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.XSmall, new FontSizeContainer(upscaleFontSize(FontSizeType.XSmall, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.XXSmall, new FontSizeContainer(upscaleFontSize(FontSizeType.XXSmall, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.CJK, new FontSizeContainer(upscaleFontSize(FontSizeType.CJK, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.Thai, new FontSizeContainer(upscaleFontSize(FontSizeType.Thai, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.Prime_Value, new FontSizeContainer(upscaleFontSize(FontSizeType.Prime_Value, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.Prime_Value_Units, new FontSizeContainer(upscaleFontSize(FontSizeType.Prime_Value_Units, fontSizeOriginalMap)));
        fontSizeMap.put(FontSizeType.Prime_Decimal_Value, new FontSizeContainer(upscaleFontSize(FontSizeType.Prime_Decimal_Value, fontSizeOriginalMap)));
        // Set to zero directly; scaling zero would also give zero.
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

    private static int upscaleFontSize(final FontSizeType fontsizeType, final FontSizeOriginalMap fontSizeOriginalMap) {
        final int originalFontSize = fontSizeOriginalMap.getFontSize(fontsizeType);
        // Rounds to the nearest point: Large 23 * 1.47 = 33.81 gives 34, Small 17 * 1.47 = 24.99
        // gives 25, and Prime_Value 90 * 1.47 = 132.3 gives 132.
        return Math.round(1.47f * originalFontSize);
    }
}
