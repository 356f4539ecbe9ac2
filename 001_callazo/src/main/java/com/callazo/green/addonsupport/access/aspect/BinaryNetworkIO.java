package com.callazo.green.addonsupport.access.aspect;

/**
 * A network point with a binary value.
 */
public interface BinaryNetworkIO extends NetworkIO {
}
