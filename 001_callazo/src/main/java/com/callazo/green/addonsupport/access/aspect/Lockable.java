package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * A value that can be locked to a fixed value.
 */
public interface Lockable extends Aspect {
}
