/*
 * Field access that is always enabled and deferred, and that builds a DeferredAspectManagerImpl
 * only for the context currently using this very instance.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.DeferredAspectManager;
import com.callazo.green.addonsupport.access.FieldAccess;
import com.callazo.green.addonsupport.access.FieldAccessDeferred;
import com.callazo.green.addonsupport.access.SystemAccess;

public class FieldAccessDeferredImpl extends FieldAccessImpl implements FieldAccessDeferred {

    public FieldAccessDeferredImpl(){
        super(true);
    }

    @Override
    public boolean isDeferred() {
        return true;
    }


    @Override
    public DeferredAspectManager getDeferredAspectManager(SystemAccess systemAccess) {
        final SystemAccessImpl impl = (SystemAccessImpl) systemAccess;
        final FieldAccess fieldAccess = impl.getContext().getFieldAccess();
        // Identity comparison: another field access object, even an equal one, is refused; each
        // successful call returns a new manager.
        if (fieldAccess == this){
            return new DeferredAspectManagerImpl(impl.getContext());
        }else{
            throw new IllegalStateException("not using correct deferred field access");
        }
    }
}
