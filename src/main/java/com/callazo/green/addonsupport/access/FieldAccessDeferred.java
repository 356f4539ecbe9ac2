package com.callazo.green.addonsupport.access;

/**
 * Field access that collects the locations to read and reads them together later.
 */
public interface FieldAccessDeferred extends FieldAccess {
    DeferredAspectManager getDeferredAspectManager(SystemAccess systemAccess);
}
