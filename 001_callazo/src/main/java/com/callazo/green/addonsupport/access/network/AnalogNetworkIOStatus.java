package com.callazo.green.addonsupport.access.network;

/**
 * The status of an analog network point.
 */
public interface AnalogNetworkIOStatus extends NetworkIOStatus {
}
