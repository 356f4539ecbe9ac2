/*
 * Builds a Who-Is-Router-To-Network initiator whose send frames message type 0 with the query
 * network and broadcasts it locally.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;

class WhoIsRouterServiceInitiateFactory
    {
    public static WhoIsRouterServiceInitiate createWhoIsRouterServiceInitiate(
        BACnetNetLayer net_layer,
        BACnetProtocol this_protocol)
        {
        return new WhoIsRouterServiceInitiate(net_layer, this_protocol);
        }

    }
