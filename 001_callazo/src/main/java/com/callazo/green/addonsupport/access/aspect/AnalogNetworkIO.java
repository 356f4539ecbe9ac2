package com.callazo.green.addonsupport.access.aspect;

/**
 * A network point with an analog value.
 */
public interface AnalogNetworkIO extends NetworkIO {
}
