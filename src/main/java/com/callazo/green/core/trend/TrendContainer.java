/*
 * Value object for a trend notification: device and object ids, property id, index, current and
 * previous notification numbers and times, node path, an optional connection, and a flag selecting
 * new-style or old-style matching. equals compares two containers by the fields that matter for
 * their style, while hasSameDeviceIdObjectId compares only the ids.
 */
package com.callazo.green.core.trend;

import com.callazo.green.core.comm.connection.Connection;

import java.util.Date;

public class TrendContainer
{
    private String DeviceId;
    private String ObjectId;
    private Date currentNotificationTime, prevNotificationTime;
    /**
     * Decides which fields equals compares: notification numbers when true, notification times
     * when false.
     */
    private boolean newStyleNotification;
    private int currentNotification, prevNotification, propertyId, index;
    private String details;
    private Connection conn;
    private String nodePath;


    public TrendContainer(String deviceid, String objectid, String Details, int propertyId, int index,
            int currentNotification, int prevNotification,
            Date currentNotificationTime, Date prevNotificationTime, String nodePath, boolean newStyleNotification) {

        DeviceId = deviceid;
        ObjectId = objectid;
        this.propertyId = propertyId;
        this.index = index;
        this.currentNotification = currentNotification;
        this.prevNotification = prevNotification;
        this.currentNotificationTime = currentNotificationTime;
        this.prevNotificationTime = prevNotificationTime;
        this.nodePath = nodePath;
        this.newStyleNotification = newStyleNotification;
    }

    /**
     * Package-private, so only code in this package attaches a connection; it starts null.
     */
    void setConnection(Connection aConn) {
        conn = aConn;
    }
    
    
    public Connection getConnection() {
        return conn;
    }

    public Date getCurrentNotificationTime() {
        return currentNotificationTime;
    }

    public Date getPrevNotificationTime() {
        return prevNotificationTime;
    }
    
    public String getDeviceID() {
        return DeviceId;
    }
    
    public String getObjectID() {
        return ObjectId;
    }

    public int getPropertyId() {
        return propertyId;
    }
    
    public int getIndex() {
        return index;
    }
    
    public int getCurrentNotification() {
        return currentNotification;
    }
    
    public int getPrevNotification() {
        return prevNotification;
    }

    /**
     * Ignores notification numbers, times, property and index.
     */
    public boolean hasSameDeviceIdObjectId(TrendContainer container) {
        if (container.getDeviceID().equals(this.DeviceId) && container.getObjectID().equals(this.ObjectId)) {
            return true;
        }
        return false;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Containers of different styles never match. New style needs equal device and object ids,
     * notification numbers, property id and index, and ignores times. Old style needs equal ids
     * and then either all four times null, or both current times present and equal and both
     * previous times present and equal; for example equal current times with one previous time
     * null gives false.
     */
    @Override public boolean equals(Object thatObject) {
        TrendContainer that = (TrendContainer) thatObject;
        if(newStyleNotification != that.newStyleNotification)
            return false;
        if(newStyleNotification)
            if (DeviceId.equals(that.getDeviceID()) && ObjectId.equals(that.getObjectID()))
                if(getCurrentNotification() == that.getCurrentNotification() &&
                    getPrevNotification() == that.getPrevNotification() &&
                    propertyId == that.getPropertyId() &&
                    index == that.getIndex())
                    return true;
                else
                    return false;
            else
                return false;
        else {
            if(DeviceId.equals(that.DeviceId) && ObjectId.equals(that.ObjectId)) {
                if (getCurrentNotificationTime() == null && that.
                                getCurrentNotificationTime() == null
                                && getPrevNotificationTime() == null
                                && that.getPrevNotificationTime() == null) {
                    return true;
                }
                else if (getCurrentNotificationTime() != null && that.getCurrentNotificationTime() != null) {
                    // compareTo is used rather than ==, so distinct Date objects holding the same
                    // instant are equal.
                    if (getCurrentNotificationTime().compareTo(that.getCurrentNotificationTime()) == 0) {
                        if (getPrevNotificationTime() != null && that.getPrevNotificationTime() != null) {
                            if (getPrevNotificationTime().compareTo(that.getPrevNotificationTime()) == 0) {
                                return true;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        // Reached when the ids differ, or when both previous times are present but differ.
        return false;
    }

    public boolean getNewStyleNotification() {
        return newStyleNotification;
    }
    
    public String getNodePath() {
        return nodePath;
    }
}
