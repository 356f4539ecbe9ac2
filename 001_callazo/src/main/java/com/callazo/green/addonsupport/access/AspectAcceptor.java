package com.callazo.green.addonsupport.access;

/**
 * Selects the aspects a search returns (see {@link Location#find}).
 */
public interface AspectAcceptor<T extends Aspect> {
}
