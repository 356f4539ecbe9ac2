package com.callazo.green.addonsupport.access.aspect;

/**
 * A network point that collects an analog value from the network.
 */
public interface AnalogNetworkIOCollector extends NetworkIO {
}
