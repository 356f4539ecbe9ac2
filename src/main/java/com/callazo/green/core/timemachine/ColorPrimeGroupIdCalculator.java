/*
 * Generic contract that turns a device id string into a group key of type S, with a separate S
 * value that marks the do-not-process case.
 */
package com.callazo.green.core.timemachine;

public interface ColorPrimeGroupIdCalculator<S> {
    public S determineGroupId(String deviceId);
    public S getDoNotProcessIndicator();
}
