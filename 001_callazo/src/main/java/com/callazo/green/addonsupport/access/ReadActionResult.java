package com.callazo.green.addonsupport.access;

/**
 * A read action that returns a result, run through {@link SystemConnection#runReadAction}.
 */
public interface ReadActionResult<T> {
}
