package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * A point that reads or writes a value on the network.
 */
public interface NetworkIO extends Aspect {
}
