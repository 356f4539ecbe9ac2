package com.callazo.green.addonsupport.access.network;

/**
 * The status of a binary network point.
 */
public interface BinaryNetworkIOStatus extends NetworkIOStatus {
}
