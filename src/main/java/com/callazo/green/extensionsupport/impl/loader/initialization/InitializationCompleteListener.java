package com.callazo.green.extensionsupport.impl.loader.initialization;

/**
 * Defines a listener type which is to be notified when the initialization of the extension manager
 * has completed.
 */

public interface InitializationCompleteListener
{
    /**
     * Called after all extension framework initialization has been completed.
     */
    public void initializationComplete();
}
