/*
 * Picks the retriever for a device by its network type, keyed on the device's exact class.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;

public class ColorPrimeRetrieverFactoryImpl implements ColorPrimeRetrieverFactory {
    private static final CJTrace trace = new CJTrace(ColorPrimeRetrieverFactoryImpl.class);
    public ColorPrimeRetriever create(CoreHWDevice colorCacheDeviceNode) {
        // Passes the runtime class, so the result depends on the concrete device type, not the
        // declared one.
        return create(colorCacheDeviceNode.getClass());
    }
    public ColorPrimeRetriever create(Class colorCacheDeviceNodeClass) {
        ColorPrimeRetriever newInstance = null;
        // Exact class equality, so subclasses of either device class do not match. Any unmatched
        // class is logged and gets null, which callers must handle.
        if(colorCacheDeviceNodeClass.equals(CoreCMnetHWDevice.class))
            newInstance = new CMnetColorPrimeRetriever();
        else if (colorCacheDeviceNodeClass.equals(CoreBACnetHWDevice.class))
            newInstance = new BACnetColorPrimeRetriever();
        else{
            trace.error("Unable to create a ColorPrimeRetriever instance. CoreHWDevice node is: " + colorCacheDeviceNodeClass);
        }
        return newInstance;
    }
}
