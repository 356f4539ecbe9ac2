package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.Value;

/**
 * A value that can be locked to a fixed value.
 */
public interface Lockable extends Aspect {
    BoolValue getLockActive();

    /**
     * The value held while getLockActive is true; its concrete type depends on the point.
     */
    Value getLockedValue();
}
