/*
 * Field access whose enabled flag is fixed at construction and which never reports itself as
 * deferred.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.FieldAccess;

public class FieldAccessImpl implements FieldAccess {
    private final boolean enabled;

    public FieldAccessImpl(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled(){
        return enabled;
    }

    @Override
    public boolean isDeferred() {
        return false;
    }
}
