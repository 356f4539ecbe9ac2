/*
 * Decodes a BACnet change-of-value notification from an ASN buffer into the subscriber process id,
 * initiating device, monitored object, time remaining and a list of property values. Each property
 * value keeps its identifier, its optional array index and priority, and a display string. For
 * most properties it also keeps the raw encoded value.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;

public class COVNotification {

    public static class BACnetPropertyValue {
        int propertyIdentifier;
        /**
         * Stays -1 when the notification omits the array index; priority likewise stays -1 when
         * absent.
         */
        int index = -1;
        String value;
        int priority = -1;
        ASNBuffer rawValue = null;

        public String toString() {
            return "(" + BACnetDebug.tsPropid(propertyIdentifier) + ", " + index + ", " + value + ", " + priority + ") ";
        }

        public int getPropertyIdentifier(){
            return propertyIdentifier;
        }

        public ASNBuffer getRawValue(){
            return rawValue;
        }
    }

    int subscriberProcessIdentifier = 0;
    int initiatingDeviceIdentifier = 0;
    int monitoredObjectIdentifier = 0;
    int timeRemaining = 0;
    List<BACnetPropertyValue> listOfValues = new ArrayList<BACnetPropertyValue>();

    public int getProcessId() {
        return subscriberProcessIdentifier;
    }

    public int getDevice() {
        return initiatingDeviceIdentifier;
    }

    public int getObject() {
        return monitoredObjectIdentifier;
    }

    public String getMessageText() {
        return listOfValues.toString();
    }

    public List<BACnetPropertyValue> getPropertyValues() {
        return listOfValues;
    }

    public String toString() {
        return subscriberProcessIdentifier + ", " +
                BACnet.intToDisplayString(initiatingDeviceIdentifier) + ", " +
                BACnet.intToDisplayString(monitoredObjectIdentifier) + ", " +
                timeRemaining + ", " + listOfValues.toString();
    }

    /**
     * Reads context tags 0 to 3 in order, then the property values between opening and closing tag
     * 4; the loop stops at closing tag 4 or at the end of the buffer.
     */
    public static COVNotification decode(ASNBuffer buffer) throws CommException {
        COVNotification cov = new COVNotification();
        cov.subscriberProcessIdentifier = buffer.decodeUnsigned(0);
        cov.initiatingDeviceIdentifier = buffer.decodeObjectId(1);
        cov.monitoredObjectIdentifier = buffer.decodeObjectId(2);
        cov.timeRemaining = buffer.decodeUnsigned(3);

        buffer.decodeOpen(4);
        while (buffer.hasMore() && !buffer.isClose(4)) {
            BACnetPropertyValue pv = new BACnetPropertyValue();
            pv.propertyIdentifier = buffer.decodeEnumerated(0);
            if (buffer.isContext(1))
                pv.index = buffer.decodeUnsigned(1);

            switch (pv.propertyIdentifier) {
                // Time-of-device-restart holds a timestamp choice, so it is decoded to text and no
                // raw value is kept.
                case BACnet.PROPID_TIME_OF_DEVICE_RESTART:
                    buffer.decodeOpen(2);
                    pv.value = decodeTimeStamp(buffer);
                    buffer.decodeClose(2);
                    break;
                default:
                    //keep the raw data of the value; the string form is decoded from a copy
                    ASNBuffer chunk = new ASNBuffer(10);
                    chunk = buffer.copyContextData(2, chunk, false);
                    // Decoding the clone leaves rawValue's read position untouched for later
                    // readers.
                    ASNBuffer testchunk = (ASNBuffer) chunk.clone();
                    pv.rawValue = chunk;
                    pv.value = testchunk.decodeAnyIntoString(-1);
                    break;
            }
            if (buffer.isContext(3))
                pv.priority = buffer.decodeUnsigned(3);
            cov.listOfValues.add(pv);
        }
        buffer.decodeClose(4);
        return cov;
    }

    /**
     * Reads whichever choice is present. Tag 0 is a time shown as hour:minute:second.hundredths
     * without zero padding, so bytes 9, 5, 7, 20 give 9:5:7.20. Tag 1 is a sequence number, and
     * anything else is read as a tag 2 date-time.
     */
    private static String decodeTimeStamp(ASNBuffer buffer) throws CommException {
        if (buffer.isContext(0)) {
            byte[] time = buffer.decodeTime(0);
            return time[0] + ":" + time[1] + ":" + time[2] + "." + time[3];
        } else if (buffer.isContext(1))
            return "" + buffer.decodeUnsigned(1);
        else
            return buffer.decodeDateTime(2).toString();
    }
}
