/*
 * Gives CcnTableDiscoveryObserver a no-op implementation: table attempts, updates and completion
 * are ignored, and cancellation is never recorded.
 */
package com.callazo.green.ccn.discovery.notification;

import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;

public class StandardCcnTableDiscoveryObserver implements CcnTableDiscoveryObserver {

    @Override
    public void start() {        
    }

    @Override
    public void attempt(String clndevtab) {
        // do nothing
    }
    
    @Override
    public void update(String clndevtab) throws CJException
    {
        
    }
    
    @Override
    public void complete () {
        
    }

    @Override
    public void setCancelled(boolean cancelled) {
        //do nothing
    }

    @Override
    public boolean hasCancelled() {
        // Always false, even after setCancelled(true), because setCancelled keeps no flag; polling
        // this observer never shows a cancellation.
        return false;
    }

    @Override
    public void operationHasBeenCanceled() {
        // do nothing
    }
}
