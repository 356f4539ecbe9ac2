/*
 * Wraps a Notification and forwards encoding to it unchanged; there is no decode path.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.objects.structures.notification.Notification;
import com.callazo.green.commbase.api.CommException;

import org.jetbrains.annotations.NotNull;

/**
 * Encodes notification parameters by delegating to the given notification.
 */
public class BACnetNotificationParameters {
    private Notification encoder;
    public BACnetNotificationParameters(@NotNull Notification encoder){
        this.encoder = encoder;
    }

    public void encodeProperty(ASNBuffer buf) throws CommException {
        // Writes straight into the caller's buffer, and a CommException from the notification
        // propagates to the caller.
        encoder.encodeNotification(buf);
    }
}
