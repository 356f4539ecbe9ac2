/*
 * Holds a settable string encoding and device lookup timeout; the timeout is set and read in
 * whatever TimeUnit the caller names.
 */
package com.callazo.green.addonsupport.bacnet.config;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public interface BACnetConfiguration {

    void setStringEncoding(@NotNull BACnetStringEncoding encoding);

    @NotNull BACnetStringEncoding getStringEncoding();

    void setLookupDeviceTimeout(long duration, TimeUnit timeUnit);

    long getLookupDeviceTimeout(TimeUnit timeUnit);

}
