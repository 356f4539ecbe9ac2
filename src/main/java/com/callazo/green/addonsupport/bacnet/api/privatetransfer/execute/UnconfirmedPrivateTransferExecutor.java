package com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;

/**
 * Interface to handle Unconfirmed Private Transfer requests
 */
public interface UnconfirmedPrivateTransferExecutor {
    /**
     * Identify the private transfer number that this executor handles.
     */
    public int getPrivateTransferNumber();


    /**
     * Executed for requests with the selected private transfer number.
     */
    public void execute(BACnetServer server, BACnetServiceRequest request);
}
