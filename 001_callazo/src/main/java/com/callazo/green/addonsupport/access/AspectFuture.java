package com.callazo.green.addonsupport.access;

import java.util.concurrent.Future;

/**
 * An aspect that is being resolved in the background; gives the aspect once it is resolved.
 */
public interface AspectFuture<T extends Aspect> extends Future<T> {
}
