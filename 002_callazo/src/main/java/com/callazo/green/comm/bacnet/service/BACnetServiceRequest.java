/*
 * Describes one queued BACnet client request: an integer type code chosen from the constants
 * below, plus the priority, argument object and callback kept by the base request class. The
 * predicates classify the type code, with isRPMTypeRequest feeding into isUploadRequest. toString
 * appends the arguments to the base description.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class BACnetServiceRequest extends CJServiceRequest {
    /**
     * Type codes run from 100 upward with gaps: 104, 105, 116, 126, 127 and 132 to 197 are
     * unassigned here. Each value must stay distinct, because the predicates below compare
     * getType() against them.
     */
    public static final int TYPE_UPLOAD_PROPERTY_NOLOGERROR = 100;
    public static final int TYPE_UPLOAD_PROPERTY_VALUE      = 101;
    public static final int TYPE_DOWNLOAD_PROPERTY_VALUE    = 102;
    public static final int TYPE_READ_RANGE                 = 103;
    public static final int TYPE_UPLOAD_FILE_VALUE          = 106;
    public static final int TYPE_DOWNLOAD_FILE_VALUE        = 107;
    public static final int TYPE_REINITIALIZE_DEVICE        = 108;
    public static final int TYPE_CREATE_FILE_OBJECT         = 109;
    public static final int TYPE_DELETE_OBJECT              = 110;
    public static final int TYPE_ADD_LIST_ELEMENT           = 111;
    public static final int TYPE_REMOVE_LIST_ELEMENT        = 112;
    public static final int TYPE_WRITE_PROPERTY_MULTI       = 113;
    public static final int TYPE_READ_PROPERTY_MULTI        = 114;
    public static final int TYPE_READ_PROPERTY_MULTI_FALLBACK = 115;
    public static final int TYPE_ACKNOWLEDGE_ALARM          = 117;
    public static final int TYPE_TIME_SYNCHRONIZATION       = 118;
    public static final int TYPE_PRIVATE_TRANSFER           = 119;
    public static final int TYPE_ENROLLMENT_SUMMARY         = 120;
    public static final int TYPE_EVENT_INFORMATION          = 121;
    public static final int TYPE_UTC_TIME_SYNCHRONIZATION   = 122  ;
    public static final int TYPE_ALARM_SUMMARY              = 123;
    public static final int TYPE_RNET_HOST_ID               = 124;
    public static final int TYPE_COLOR_PRIME_READ           = 125;
    public static final int TYPE_GENERIC_UNCONFIRMED        = 128;
    public static final int TYPE_GENERIC_CONFIRMED          = 129;
    public static final int TYPE_GENERIC_NETWORK_MESSAGE    = 130;
    public static final int TYPE_PRIVATE_TRANSFER_UPLOAD    = 131;

    public static final int TYPE_DEVICE_INFORMATION         = 198;
    public static final int TYPE_BXML                       = 199;
    
    /**
     * Defaults to false and is only stored and returned in this class, so its effect lies with the
     * code that reads isAlwaysExecute.
     */
    private boolean alwaysExecute = false;

    public boolean isAlwaysExecute() {
        return alwaysExecute;
    }

    public void setAlwaysExecute(boolean alwaysExecute) {
        this.alwaysExecute = alwaysExecute;
    }

    public BACnetServiceRequest(int type, int priority, Object args, CJServiceCallback cb) {
        super(type, priority, args, cb);
    }

    /**
     * True for both upload value codes, the private transfer upload, the no-log-error property
     * read, both read-property-multiple codes and the color prime read; every other code,
     * including downloads and writes, gives false.
     */
    public boolean isUploadRequest() {
        return (getType() == BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE ||
        		getType() == BACnetServiceRequest.TYPE_PRIVATE_TRANSFER_UPLOAD ||
                getType() == BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE ||
                getType() == BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NOLOGERROR ||
                isRPMTypeRequest() ||
                getType() == TYPE_COLOR_PRIME_READ);
    }

    /**
     * True for the read-property-multiple request types.
     */

    public boolean isRPMTypeRequest() {
        return (getType() == BACnetServiceRequest.TYPE_READ_PROPERTY_MULTI ||
                getType() == BACnetServiceRequest.TYPE_READ_PROPERTY_MULTI_FALLBACK);
    }

    /**
     * Delegates entirely to the base class, so alwaysExecute plays no part in equality.
     */
    public boolean equals(Object that) {
        return super.equals(that);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());

        // The space is appended even when the arguments are null, so the result then ends in a
        // trailing space.
        buf.append(" ");

        if (getArgs() != null) {
        	buf.append(getArgs().toString());
        }
        
        return buf.toString();
    }
}
