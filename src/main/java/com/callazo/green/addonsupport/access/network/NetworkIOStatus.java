package com.callazo.green.addonsupport.access.network;

/**
 * The communication status of a network point.
 */
public interface NetworkIOStatus {
    /**
     * Both countdowns, this one and getSecondsToNextSubscription, are whole seconds.
     */
    int getSecondsToNextRefresh();

    boolean isSubscribedCOV();

    int getSecondsToNextSubscription();

    NetworkIOAddress getAddress();
}
