package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.service.ServiceMessageBuilder;

/**
 * The interface for handling a confirmed service response. If a service encounters
 * an error during execution, it should return a BACnet reject, error or abort
 * by calling one of those methods.
 * <p>
 * If a response is not possible, the service should throw a
 * {@link NoResponseException}
 * <p>
 * The simplest response on a successful service call is to use
 * {@link #sendSimpleResponse}.
 * <p>
 * For more complicated services that require a more complex response, the
 * response message can be constructed using {@link #createResponse}
 * and then send that message using
 * {@link com.callazo.green.addonsupport.bacnet.api.HostBACnetServer#sendMessage(ServiceMessage)}.
 * <p>
 * The size of the message will need to be checked to see is it exceeds
 * the maximum size allowed for the response. If it does, the service
 * should throw a {@link SegmentationException}
 * which will be handled according the the local segmentation option
 * of "No" or "Parsed" and the remote segmentation option of "No"
 */
public interface BACnetConfirmedServiceResponse extends BACnetUnconfirmedServiceResponse
{

    /**
     * Create a service response message.
     * <p>
     * The returned message builder can be used to create the service
     * response. To finish the process, use
     * {@link com.callazo.green.addonsupport.bacnet.api.HostBACnetServer#sendMessage(ServiceMessage)}
     * which will take care of performing segmentation, etc.
     * <p>
     * Note: the duplicate detection, synchro, and destination address filtering
     * is only done if you use this method to format your message. In addition, using
     * this method provides a log entry if the optional in/out transmissions logging is enabled
     * for the server.
     *
     * @return a service message response builder
     */
    ServiceMessageBuilder createResponse();

    /**
     * Send a simple (empty) service response.
     */
    void sendSimpleResponse();

    /**
     * Send a reject response using one of the standard BACnet reject reasons
     *
     * @param reason the reject reason
     */
    void sendReject(RejectReasons reason);

    /**
     * Send a reject response using a custom (private transfer) reason code.
     *
     * @param reason the reject reason
     */
    void sendReject(BACnetEnumerated reason);

}
