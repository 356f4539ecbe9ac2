/*
 * Defines the numeric request types of the event service and wraps them in a CJServiceRequest,
 * passing type, priority, argument object and callback unchanged to the base class.
 * getRequestString turns a type code into a readable label.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class EventServiceRequest extends CJServiceRequest {
    // request will be one of the defined event services
    public final static int TYPE_EVENT_LOG = 101;
    public final static int TYPE_EVENT_CORE = 102;
    public final static int TYPE_EVENT_ACKNOWLEDGE = 103;
    public final static int TYPE_EVENT_DELETE = 104;
    public final static int TYPE_EVENT_FORCENORMAL = 105;
    /**
     * The codes are not contiguous: 106 and 110 have no constant here, so getRequestString reports
     * them through its fallback.
     */
    public final static int TYPE_EVENT_AUTODELETE = 107;
    public final static int TYPE_EVENT_DELETEALL = 108;
    public final static int TYPE_EVENT_DELETEALLCLOSED = 109;
    public final static int TYPE_EVENT_ACKNOWLEDGEALL = 111;
    public final static int TYPE_EVENT_DELETEALLSYSTEM = 112;
    public final static int TYPE_EVENT_LOADAUTODELETE = 113;
    public final static int TYPE_EVENT_LAUNCHACTIVERAS = 114;
    public final static int TYPE_EVENT_DELETEALLACKED = 115;

    public EventServiceRequest(final int type,
                               final int priority,
                               final Object args,
                               final CJServiceCallback cb) {
        super(type, priority, args, cb);
    }

    /**
     * Maps each TYPE_EVENT_ constant to its name without the TYPE_ prefix; every case returns, so
     * nothing falls through.
     */
    public static String getRequestString(final int nRequest) {
        switch (nRequest) {
            case TYPE_EVENT_LOG:
                return "EVENT_LOG";
            case TYPE_EVENT_CORE:
                return "EVENT_CORE";
            case TYPE_EVENT_ACKNOWLEDGE:
                return "EVENT_ACKNOWLEDGE";
            case TYPE_EVENT_DELETE:
                return "EVENT_DELETE";
            case TYPE_EVENT_FORCENORMAL:
                return "EVENT_FORCENORMAL";
            case TYPE_EVENT_AUTODELETE:
                return "EVENT_AUTODELETE";
            case TYPE_EVENT_DELETEALL:
                return "EVENT_DELETEALL";
            case TYPE_EVENT_DELETEALLCLOSED:
                return "EVENT_DELETEALLCLOSED";
            case TYPE_EVENT_ACKNOWLEDGEALL:
                return "EVENT_ACKNOWLEDGEALL";
            case TYPE_EVENT_DELETEALLSYSTEM:
                return "EVENT_DELETEALLSYSTEM";
            case TYPE_EVENT_LOADAUTODELETE:
                return "EVENT_LOADAUTODELETE";
            case TYPE_EVENT_LAUNCHACTIVERAS:
                return "EVENT_LAUNCHACTIVERAS";
            case TYPE_EVENT_DELETEALLACKED:
                return "EVENT_DELETEALLACKED";
        }
        // Any code without a case is reported with its number, e.g. 110 gives "Other: 110"; a new
        // constant shows up this way until a case is added above.
        return "Other: " + Integer.toString(nRequest);
    }

}
