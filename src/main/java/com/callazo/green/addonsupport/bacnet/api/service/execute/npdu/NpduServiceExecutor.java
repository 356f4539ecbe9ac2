package com.callazo.green.addonsupport.bacnet.api.service.execute.npdu;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;

import org.jetbrains.annotations.NotNull;

/**
 * Executes received network-layer messages of the one type number that getMessageType reports.
 */
public interface NpduServiceExecutor {

    /**
     * execute the service request
     * @param server the server to provide access for executing the request
     * @param serviceRequest the request with the data to be processed
     */
    void execute(@NotNull BACnetServer server, @NotNull NpduExecutorRequest serviceRequest);

    /**
     * @return the id of the message type
     */
    int getMessageType();

}
