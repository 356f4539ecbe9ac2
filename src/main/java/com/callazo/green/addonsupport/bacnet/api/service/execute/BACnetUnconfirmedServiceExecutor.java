package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;

import org.jetbrains.annotations.NotNull;

/**
 * This interface represents an object that can execute a BACnet unconfirmed
 * service.  A service is a complete request/response transaction.
 */
public interface BACnetUnconfirmedServiceExecutor extends BACnetServiceExecutor
{
    /**
     * Execute the unconfirmed service.  The interface provided for responses is just
     * for dealing with segmentation in replys. The request is to be provided to
     * the original request sender and so sending that is unsynchronized and needs
     * to be done via the plain {@link BACnetServer#sendMessage} interface.
     *
     * @param server  the server
     * @param request the request
     * @param response the ability to send errors or aborts in the next message.
     */
    void execute(@NotNull BACnetServer server, @NotNull BACnetServiceRequest request,
                 @NotNull BACnetUnconfirmedServiceResponse response);

}
