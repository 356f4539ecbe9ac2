package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * The driver of a device.
 */
public interface Driver extends Aspect {
    String getName();

    String getVersion();
}
