package com.callazo.green.addonsupport.access;

/**
 * An aspect that is being resolved in the background; gives the aspect once it is resolved.
 */
public interface AspectFuture<T extends Aspect> {
}
