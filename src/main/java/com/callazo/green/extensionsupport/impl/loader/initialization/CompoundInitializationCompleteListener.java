/*
 * Fans one initialization-complete notification out to several listeners, calling each in the
 * order they were passed to the constructor.
 */
package com.callazo.green.extensionsupport.impl.loader.initialization;

import java.util.Arrays;
import java.util.List;

public class CompoundInitializationCompleteListener implements InitializationCompleteListener
{
    private List<InitializationCompleteListener>  listeners;
    public CompoundInitializationCompleteListener(InitializationCompleteListener... listeners){
        this.listeners = Arrays.asList(listeners);
    }


    @Override
    public void initializationComplete()
    {
        // A listener that throws ends the loop, so the listeners after it are not notified.
        for(InitializationCompleteListener listener : listeners)
            listener.initializationComplete();
    }
}
