package com.callazo.green.addonsupport.access.trend;

import com.callazo.green.addonsupport.access.EquipmentColor;

/**
 * A trend sample of an equipment color.
 */
public interface TrendEquipmentColorSample extends TrendSample {
    /**
     * The color comes back as an EquipmentColor, not as a number or a string.
     */
    EquipmentColor value();
}
