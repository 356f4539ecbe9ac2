/*
 * Base for run modes; subclasses supply start and stop, and isDesign returns false unless
 * overridden.
 */
package com.callazo.green.core.main;

public abstract class AppMode {
    protected abstract void start() throws Exception;

    protected abstract void stop();

    protected boolean isDesign() {
        return false;
    }
}
