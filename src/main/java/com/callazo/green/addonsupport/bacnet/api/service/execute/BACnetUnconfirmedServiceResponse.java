package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.api.service.AbortReasons;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;

/**
 * This interface allows for returning an abort or error message instead of
 * return the specified response according. If neither are called, then the
 * expected message response is returned.
 */
public interface BACnetUnconfirmedServiceResponse
{
    /**
     * Send an abort response with a standard abort reason code
     *
     * @param reason the abort reason code
     */
    void sendAbort(AbortReasons reason);

    /**
     * Send an abort response with a custom (private transfer) abort reason code
     *
     * @param reason the abort reason code
     */
    void sendAbort(BACnetEnumerated reason);

    /**
     * Send an error response with a standard error class and code
     *
     * @param errorClass the error class
     * @param errorCode  the error code
     */
    void sendError(ErrorClasses errorClass, ErrorCodes errorCode);

    /**
     * Send an error response with a custom (private transfer) error class and code.
     *
     * @param errorClass the error class
     * @param errorCode  the error code
     */
    void sendError(BACnetEnumerated errorClass, BACnetEnumerated errorCode);

    /**
     * Return the maximum size (in bytes) this device is willing to receive.
     *
     * @return maximum size in bytes
     */
    int getMaxPacketSize();
}
