/*
 * Request type for the server-side processor: 101 selects event notification and 102 COV
 * notification, the only codes its processRequest accepts.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class BACnetServerServiceRequest extends CJServiceRequest {
    public static final int TYPE_EVENT_NOTIFICATION         = 101;
    public static final int TYPE_COV_NOTIFICATION         = 102;

    public BACnetServerServiceRequest(int type, int priority, Object args, CJServiceCallback cb) {
        super(type, priority, args, cb);
    }
}
