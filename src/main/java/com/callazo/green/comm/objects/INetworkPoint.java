/*
 * Contract for a network point: poll and subscribe intervals, COV flag, path, enabled state, host
 * object, listener notification.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;

public interface INetworkPoint {
    
    int getPoll_interval();

    boolean isCOV();

    int getSubscribeInterval();

    String getPath();

    boolean isEnabled();

    BACnetObjectEx getHostObject();

    void notifyListeners(int priority, Object new_value);
}
