/*
 * Communication error that pairs a numeric reason code with a fixed explanatory text. The
 * reason-based constructors build the message from getTextForReason, optionally followed by caller
 * detail, and always assign error number 4000 through computeErrorNumber. The (int, String)
 * constructor instead passes its own error number straight to the base class and leaves the reason
 * at 0.
 */
package com.callazo.green.commbase.api;

import com.callazo.green.common.CJException;

public class CommException extends CJException
{
    /**
     * Stays 0 when the (int errorNumber, String msg) constructor is used, as the subclasses here
     * do.
     */
    private int reason;

    public static final short BUFFER_SIZE_TOO_SMALL = 100;
    public static final short BUFFER_NO_MORE_DATA = 101;
    public static final short ADDRESS_INVALID = 102;
    public static final short LIBRARY_NOT_FOUND = 103;
    public static final short CANNOT_LOAD_LIBRARY = 104;
    public static final short INVALID_OS = 105;
    public static final short CANNOT_CONNECT = 106;
    public static final short SOCKET_ERROR = 107;
    public static final short MARKED_OUT_OF_SERVICE = 108;
    public static final short CANNOT_GET_FRESH_VALUE = 109;
    public static final short DEVICE_MARKED_FOR_DOWNLOAD = 110;
    public static final short INVALID_ENDIAN_TYPE = 111;
    public static final short INVALID_OBJECT = 112;
    /**
     * DATALINK_IS_NOT_RNET has no entry in getTextForReason, so its message is only the caller's
     * text, or "Unknown field error" when there is none.
     */
    public static final short DATALINK_IS_NOT_RNET = 113;
    public static final short ON_UPLOAD_DEVICE_CONTENTS_CHANGED = 114;

    public CommException(int reason)
    {
        super(computeErrorNumber(reason),
            getDetailText(reason, null));
        this.reason = reason;
    }

    public CommException(String msg, int reason)
    {
        super(computeErrorNumber(reason),
             getDetailText(reason, msg));
        this.reason = reason;
    }

    /**
     * Argument order selects the constructor: (int, String) sets the error number, while (String,
     * int) sets the reason.
     */
    public CommException(int errorNumber, String msg)
    {
        super(errorNumber, msg);
    }

    public int getReason()
    {
        return reason;
    }

    public int getResolvedReason()
    {
        return reason;
    }

    /**
     * Example: reason CANNOT_CONNECT with msg "COM1" gives "Can not connect to hardware card for
     * communications; COM1"; with a null msg the result is just the reason text.
     */
    private static String getDetailText(int reason, String msg)
    {
        String tmp = getTextForReason(reason);

        if (tmp == null) {
            return msg == null ? "Unknown field error" : msg;
        }
        if (msg == null) {
            return getTextForReason(reason);
        }
        return getTextForReason(reason) + "; " + msg;
    }

    private static String getTextForReason(int reason)
    {
        switch (reason)
        {
            case BUFFER_NO_MORE_DATA: return "No more data in buffer";
            case BUFFER_SIZE_TOO_SMALL: return "Buffer size is too small";
            case ADDRESS_INVALID: return "Address is invalid";
            case LIBRARY_NOT_FOUND: return "Can not find library file";
            case CANNOT_LOAD_LIBRARY: return "Can not load library file";
            case INVALID_OS: return "Invalid OS for this option";
            case CANNOT_CONNECT: return "Can not connect to hardware card for communications";
            case SOCKET_ERROR: return "Socket can not be initialized";
            case MARKED_OUT_OF_SERVICE: return "Device (or parent device) is marked out-of-service";
            case CANNOT_GET_FRESH_VALUE: return "Can not get fresh value from the device";
            case DEVICE_MARKED_FOR_DOWNLOAD:  return "Device needs download";
            case INVALID_ENDIAN_TYPE:  return "Invalid Endian Type";
            case INVALID_OBJECT:  return "Invalid Object";
            case ON_UPLOAD_DEVICE_CONTENTS_CHANGED:  return "Device contents changed during upload";
            default: return null;
        }
    }

    public void logError(String msg)
    {
        // Logging is skipped when the error number is negative; the caller's prefix is joined to
        // getMessage() with no separator.
        int errorNumber = getErrorNumber();
        if (errorNumber > -1)
            CommEnvironment.logError(errorNumber, msg + getMessage());
    }

    /**
     * The switch holds only a default, so every reason maps to 4000.
     */
    private static int computeErrorNumber(int reason)
    {
        switch(reason)
        {

            default:
                return 4000;
        }
    }
}
