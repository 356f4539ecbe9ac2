/*
 * Contract for a server-side handler of one confirmed private transfer number:
 * getPrivateTransferNumber gives the number it serves, and execute receives the server, the
 * request, and the response object used to reply.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute;

import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;

public interface ConfirmedPrivateTransferExecutor
{
    int getPrivateTransferNumber();
    void execute(BACnetServer bServer, BACnetServiceRequest serviceRequest, BACnetConfirmedServiceResponse serviceResponse);
}
