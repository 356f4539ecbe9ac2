/*
 * Callback that receives a RemoteDiscoveryResponse through its single handle method.
 */
package com.callazo.green.addonsupport.bacnet.api.privatetransfer;

public interface RemoteDiscoveryHandler
{
    void handle(RemoteDiscoveryResponse discoveryResponse);
}
