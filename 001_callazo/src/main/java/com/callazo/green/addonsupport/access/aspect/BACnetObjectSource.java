package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * A location that is backed by a BACnet object.
 */
public interface BACnetObjectSource extends Aspect {
}
