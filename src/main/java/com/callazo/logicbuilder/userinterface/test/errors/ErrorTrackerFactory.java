/*
 * Returns a new ErrorTracker on every create call; nothing is cached.
 */
package com.callazo.logicbuilder.userinterface.test.errors;

public class ErrorTrackerFactory {
    public ErrorTracker create() {
        return new ErrorTracker();
    }
}
