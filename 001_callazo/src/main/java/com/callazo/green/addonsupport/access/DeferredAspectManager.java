package com.callazo.green.addonsupport.access;

/**
 * Resolves aspects of many locations at once, in the background.
 */
public interface DeferredAspectManager {
}
