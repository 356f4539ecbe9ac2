/*
 * Builds the retriever suited to a hardware device, given either the device itself or its class.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.core.data.CoreHWDevice;

public interface ColorPrimeRetrieverFactory {
    public abstract ColorPrimeRetriever create(CoreHWDevice colorCacheDeviceNode);
    public abstract ColorPrimeRetriever create(Class colorCacheDeviceNodeClass);
}
