package com.callazo.green.addonsupport.access.trend;

/**
 * A trend sample of an equipment color.
 */
public interface TrendEquipmentColorSample extends TrendSample {
}
