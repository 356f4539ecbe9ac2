package com.googlecode.transloader;

import com.googlecode.transloader.clone.CloningStrategy;

/**
 * Stand-in for the Transloader library (com.googlecode.transloader, not served by any Maven
 * registry): only the members the add-on support calls. Wraps objects so that they can be used
 * from another class loader.
 */
public interface Transloader {
    /**
     * The transloader that clones only what the target class loader cannot see as is.
     */
    Transloader DEFAULT = new DefaultTransloader(CloningStrategy.MINIMAL);

    /**
     * @param objectToWrap any object, or null
     * @return a wrapper around the object
     */
    ObjectWrapper wrap(Object objectToWrap);
}
