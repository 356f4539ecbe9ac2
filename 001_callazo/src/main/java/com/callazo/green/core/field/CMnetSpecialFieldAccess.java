package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.data.AccessSpecifier;

/**
 * Field access of the CMnet special memory values (access method CMEM). Stand-in: how these
 * values map onto module memory is not known from this code, so reads and writes are refused
 * with a CJException instead of touching guessed addresses.
 */
class CMnetSpecialFieldAccess extends CMnetFieldAccess {

    public CMnetSpecialFieldAccess(FieldDataSession fds) {
        super(fds);
    }

    private static CJException refused(Object access) {
        return new CJException("CMnet special memory access is not supported: " + access);
    }

    public void download(AccessSpecifier access, int priority) throws CJException {
        throw refused(access);
    }

    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        throw refused(access);
    }

    public void uploadFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        throw refused(accessGroup.first());
    }
}
