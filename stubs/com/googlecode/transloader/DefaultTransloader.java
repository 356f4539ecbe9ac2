package com.googlecode.transloader;

import com.googlecode.transloader.clone.CloningStrategy;

/**
 * Stand-in for the Transloader library's default transloader: wraps objects with one cloning
 * strategy.
 */
public final class DefaultTransloader implements Transloader {
    private final CloningStrategy cloningStrategy;

    public DefaultTransloader(CloningStrategy cloningStrategy) {
        this.cloningStrategy = cloningStrategy;
    }

    public ObjectWrapper wrap(Object objectToWrap) {
        return new ObjectWrapper(objectToWrap, cloningStrategy);
    }
}
