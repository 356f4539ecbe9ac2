package com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.future;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;

/**
 * Base class for the internal AspectFuture implementations. Adds a refresh operation to the AspectFuture interface.
 */
public abstract class AspectFutureInternal<T extends Aspect> implements AspectFuture<T> {

    /**
     * Refresh the resource underlying this AspectFuture. Does nothing by default.
     */
    public void refresh(){
    }
}
