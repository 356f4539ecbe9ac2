/*
 * Builds TrendContainer arguments for a buffer-ready notification in one of three shapes: from
 * property id, index and notification counts; from a details string; or from the current and
 * previous notification times.
 */
package com.callazo.green.core.trend;

import java.util.Date;

public class NotifyBufferReadyContainer extends TrendContainer {

    public NotifyBufferReadyContainer(String deviceid, String objectid, int propertyId, int index, int currentNotification, int prevNotification) {
        // Only this constructor passes true as the last argument; the other two pass false.
        super(deviceid, objectid, null, propertyId, index, currentNotification, prevNotification, null, null, null, true);
    }

    public NotifyBufferReadyContainer(String deviceid, String objectid, String details) {
        super(deviceid, objectid, details, 0, 0, 0, 0, null, null, null, false);
    }

    public NotifyBufferReadyContainer(String deviceid, String objectid, Date currentNotificationTime, Date prevNotificationTime) {
        super(deviceid, objectid, null, 0, 0, 0, 0, currentNotificationTime, prevNotificationTime, null, false);
    }
}
