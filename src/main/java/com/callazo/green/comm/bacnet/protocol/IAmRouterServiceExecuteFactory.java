/*
 * Creates an IAmRouterServiceExecute bound to the given network layer and protocol through one
 * stateless static method.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * Factory for IAmRouterServiceExecute.
 *
 */
class IAmRouterServiceExecuteFactory
{
    public static IAmRouterServiceExecute createIAmRouterServiceExecute(BACnetNetLayer netLayer, BACnetProtocol protocol) {
        return new IAmRouterServiceExecute(netLayer, protocol);
    }

}
