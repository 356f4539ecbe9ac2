package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * Defines a CMnet request as a <code>CJServiceRequest</code>, so CMnet requests can be sent to
 * the service queue. The args are a {@link CMnetContainer} that the client fills with the reply.
 */
public class CMnetServiceRequest extends CJServiceRequest
{
    /**
     * Request type codes: those the callers in this tree use, and the schedule download, trend
     * upload and memory value read and write of the CMnet schedule resolver, trends and special
     * values.
     */
    public static final int TYPE_UPLOAD_VALUE = 101;
    public static final int TYPE_DOWNLOAD_VALUE = 102;
    public static final int TYPE_DOWNLOAD_SCHEDULES = 103;
    public static final int TYPE_TIME_SYNC = 104;
    public static final int TYPE_UPLOAD_TREND = 105;
    public static final int TYPE_UPLOAD_PARAMETERS = 106;
    public static final int TYPE_UPLOAD_SCHEDULES = 107;
    public static final int TYPE_MODULE_STATUS = 108;
    public static final int TYPE_DOWNLOAD_END = 109;
    public static final int TYPE_READ_MEMORY = 110;
    public static final int TYPE_WHO_ARE_YOU = 111;
    public static final int TYPE_GET_ALARMS = 112;
    public static final int TYPE_DO_YOU_HAVE_TRENDS = 114;
    public static final int TYPE_GET_TRENDS = 115;
    public static final int TYPE_CLEAR_TRENDS = 116;
    public static final int TYPE_WRITE_MEMORY = 117;
    public static final int TYPE_COLOR_PRIME_READ = 118;
    public static final int TYPE_ZAP = 120;
    public static final int TYPE_UPLOAD_SPC = 121;
    public static final int TYPE_DOWNLOAD_MEMORY = 124;
    public static final int TYPE_ECHO_OFF = 127;
    public static final int TYPE_DIRECT_NETWORK = 128;

    /**
     * The container is kept as the request args, and toString prints it after the base text.
     */
    public CMnetServiceRequest(int type, int priority, Object container, CJServiceCallback cb)
    {
        super(type, priority, container, cb);
    }

    public boolean isCMnet()
    {
        // Every request of this class answers true, whatever its type.
        return true;
    }

    /**
     * True for the requests that only read from the field.
     */
    public boolean isUploadRequest()
    {
        // TYPE_READ_MEMORY and TYPE_COLOR_PRIME_READ count as reads even though their names do not
        // say upload. A new read-only type must be added here to be reported as one.
        return getType() == TYPE_UPLOAD_VALUE ||
               getType() == TYPE_UPLOAD_TREND ||
               getType() == TYPE_UPLOAD_PARAMETERS ||
               getType() == TYPE_UPLOAD_SCHEDULES ||
               getType() == TYPE_READ_MEMORY ||
               getType() == TYPE_UPLOAD_SPC ||
               getType() == TYPE_COLOR_PRIME_READ;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(" ");
        // Args are optional. Without them only the base text and a trailing space are printed.
        if (getArgs() != null)
            buf.append(getArgs().toString());
        return buf.toString();
    }
}
