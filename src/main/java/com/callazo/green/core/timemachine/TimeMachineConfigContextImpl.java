/*
 * Supplies the String-keyed Time Machine configuration. Each getter builds a new object on every
 * call, so two calls return distinct instances; the equipment cache comes from
 * createLockedInstance.
 */
package com.callazo.green.core.timemachine;

public class TimeMachineConfigContextImpl implements TimeMachineConfigContext<String> {
    public ColorPrimeEquipmentCache getEquipmentCache() {
            return ColorPrimeEquipmentCacheImpl.createLockedInstance();
    }
    public ColorPrimeGroupIdCalculator<String> getGroupIdCalculator(){
        return new ColorPrimeBacnetIPGroupIdCalculatorImpl();
    }
    public ColorRequestSegmenter getColorRequestSegmenter (){
        return new ColorRequestSegmenterImpl();
    }
    public ColorPrimeRetrieverFactory getColorPrimeRetrieverFactory() {
        return new ColorPrimeRetrieverFactoryImpl();
    }
}
