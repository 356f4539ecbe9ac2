/*
 * Defines the operations for writing values to, and reading them back from, field devices,
 * directly or through caches and deferred access groups, each call taking a request priority.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.data.AccessSpecifier;

public interface FieldAccess
{
    void download(AccessSpecifier accessSpecifier, int priority) throws CJException;
    void upload(AccessSpecifier accessSpecifier, boolean fresh, CJServiceRequestMonitor monitor, int priority) throws CJException;
    void uploadFileDeferred(DeferredAccessGroup deferredAccessGroup, boolean fresh, CJServiceRequestMonitor monitor, int priority) throws CJException;
    void uploadCache(AccessSpecifier accessSpecifier, boolean fresh, int priority) throws CJException;
    void uploadCacheDeferred(DeferredAccessGroup deferredAccessGroup, boolean wholeGroup, boolean fresh, int priority) throws CJException;
}
