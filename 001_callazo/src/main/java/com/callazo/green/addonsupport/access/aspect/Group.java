package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;

/**
 * A group location.
 */
public interface Group extends Aspect {
}
