/*
 * Holds the parameters of an access-event notification and writes them as context-tagged fields 0
 * to 5 into an ASNBuffer when Notification.encodeNotification calls encodeContent. The
 * authentication factor is optional: the value -1 marks it absent, and encodeContent then leaves
 * out tag 5.
 */
package com.callazo.green.comm.objects.structures.notification;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.structures.BACnetDeviceObjectReference;
import com.callazo.green.comm.objects.structures.BACnetTimeStamp;
import com.callazo.green.comm.objects.structures.EventTypeValues;
import com.callazo.green.commbase.api.CommException;

public class AccessEvent extends Notification
{
    private BACnetEnum access_event;
    private int access_event_tag;
    private BACnetTimeStamp access_event_time;
    private BACnetDeviceObjectReference access_credential;
    /**
     * Initialised here so the five-argument constructor has an object to set -1 on; the
     * six-argument constructor replaces it with the caller's enum.
     */
    private BACnetEnum authentication_factor = new BACnetEnum();

    public AccessEvent(BACnetEnum access_event, boolean[] status, int access_event_tag, BACnetTimeStamp access_event_time, BACnetDeviceObjectReference access_credential, BACnetEnum authentication_factor) {
        super(EventTypeValues.ACCESS_EVENT);
        this.access_event = access_event;
        this.status = status;
        this.access_event_tag = access_event_tag;
        this.access_event_time = access_event_time;
        this.access_credential = access_credential;
        this.authentication_factor = authentication_factor;
    }

    public AccessEvent(BACnetEnum access_event, boolean status[], int access_event_tag, BACnetTimeStamp access_event_time, BACnetDeviceObjectReference access_credential)
    {
        super(EventTypeValues.ACCESS_EVENT);
        this.access_event = access_event;
        this.status = status;
        this.access_event_tag = access_event_tag;
        this.access_event_time = access_event_time;
        this.access_credential = access_credential;
        // -1 is the absent marker that encodeContent tests for.
        authentication_factor.setValue(-1);
    }

    @Override
    protected void encodeContent(ASNBuffer buf) throws CommException {
        buf.encodeEnumerated(0, access_event.getValue());
        buf.encodeBitString(1, status);
        buf.encodeUnsigned(2, access_event_tag);
        // Timestamp and credential are constructed types, so each sits between an opening and a
        // closing tag (3 and 4) rather than under a single tag.
        buf.encodeOpen(3);
        access_event_time.encodeProperty(buf);
        buf.encodeClose(3);
        buf.encodeOpen(4);
        access_credential.encodeProperty(buf);
        buf.encodeClose(4);
        // A supplied factor whose value is -1 is also left out, since the test looks only at the
        // value.
        if (authentication_factor.getValue() != -1)
            buf.encodeEnumerated(5, authentication_factor.getValue());
    }
}
