package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.service.AbortReasons;
import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.service.ServiceMessageBuilder;

/**
 * The response object for service execution.
 */
public interface BACnetServiceResponse
{
    /**
     * Create a response message appropriate for the service.  The
     * message will have an APDU appropriate for the service. The
     * contents of the service parameter portion of the APDU may be
     * filled in using methods provided in the returned {@link ServiceMessageBuilder}.
     *
     * @return the response message
     */
    ServiceMessageBuilder createMessage();

    /**
     * Send an empty response appropriate for the service.
     */
    void sendSimpleResponse();

    /**
     * Send a reject response using one of the standard BACnet reject
     * reasons.
     *
     * @param reason the reject reason
     */
    void sendReject(RejectReasons reason);

    /**
     * Send a reject response using a custom (private transfer) reject reason.
     *
     * @param reason the reject reason.
     */
    void sendReject(BACnetEnumerated reason);

    /**
     * Send an abort response using a standard BACnet abort reason
     *
     * @param reason the abort reason
     */
    void sendAbort(AbortReasons reason);

    /**
     * Send an abort response using a custom (private transfer) abort reason.
     *
     * @param reason the abort reason
     */
    void sendAbort(BACnetEnumerated reason);

    /**
     * Send an error response using a standard error class and code.
     *
     * @param errorClass the error class
     * @param errorCode the error code
     */
    void sendError(ErrorClasses errorClass, ErrorCodes errorCode);

    /**
     * Send an error response using a custom (private transfer) error class and error code.
     *
     * @param errorClass the error class
     * @param errorCode the error code
     */
    void sendError(BACnetEnumerated errorClass, BACnetEnumerated errorCode);
}
