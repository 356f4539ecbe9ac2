package com.callazo.green.core.timemachine;

/**
 * A holder of various oriented configuration and behavior that will determine an
 * individual runtime context of the different building output formats etc.
 * Not a singleton!
 */
public interface TimeMachineConfigContext<T> {
    /**
     * Each getter may hand back a new object on every call, as the implementation does, so callers
     * should keep the result instead of calling again.
     */
    public ColorPrimeEquipmentCache getEquipmentCache();
    ColorPrimeGroupIdCalculator<T> getGroupIdCalculator();
    ColorRequestSegmenter getColorRequestSegmenter();
    ColorPrimeRetrieverFactory getColorPrimeRetrieverFactory();
}
