package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;

/**
 * Used when there can be multiple commit in chains where the output of one aspect may be the input of another
 *
 */

public interface ChainableAcceptor<T extends Aspect> {
    /**
     * Adds another chained acceptor so that the output of this aspect may be fed to the nested aspect
     * @param acceptor the aspect acceptor
     */
    public void addChainedAcceptor(AspectAcceptor<T> acceptor);
}
