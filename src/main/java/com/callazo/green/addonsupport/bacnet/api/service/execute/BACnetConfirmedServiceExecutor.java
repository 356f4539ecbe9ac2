package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;

import org.jetbrains.annotations.NotNull;

/**
 * This interface represents an object that can execute a BACnet confirmed
 * service.  A service is a complete request/response transaction.
 */
public interface BACnetConfirmedServiceExecutor extends BACnetServiceExecutor
{
    /**
     * Execute a confirmed request/response service.
     *
     * @param server  the server
     * @param request the request
     * @param response the response
     */
    void execute(@NotNull HostBACnetServer server, @NotNull BACnetServiceRequest request,
                 @NotNull BACnetConfirmedServiceResponse response);
}
