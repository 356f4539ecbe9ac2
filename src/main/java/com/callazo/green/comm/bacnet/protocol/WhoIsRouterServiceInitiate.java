package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

/**
 * WhoIsRouteService Initiator
 */
public class WhoIsRouterServiceInitiate implements INetworkServiceInitiator
    {
    private static final CJTrace trace =
        new CJTrace(WhoIsRouterServiceInitiate.class);
    /**
     * Always 0, the Who-Is-Router-To-Network message type; it is also the first byte of the
     * payload.
     */
    private final int messageType;
    private BACnetNetLayer networkLayer;
    private BACnetProtocol protocol;
    
    /**
     * Constructor
     */
    public WhoIsRouterServiceInitiate(
       final BACnetNetLayer this_network_layer, final BACnetProtocol this_protocol)
        {
        this.networkLayer = this_network_layer;
        this.protocol = this_protocol;
        this.messageType = 0;
        }
    /*
    This Who-Is-Router-To-Network message is a request for the network number of the network to which a particular 
    address is connected.  The router supporting that address responds with the I-Am-Router-To-Network message.  
    
    Who-Is-Router-To-Network: SEQUENCE
        {
        destination_network [0] Unsigned16
        }
        
     where:
        Destination Network Address field (16-bit unsigned integer)							
    		0 request router address for all networks or address of router to the specified network 
   
    */
    /* (non-Javadoc)
     * @see com.callazo.green.comm.bacnet.protocol.INetworkServiceInitiator#getMessageType()
     */
    @Override
    public int getMessageType()
        {
        return messageType;
        }

    /* (non-Javadoc)
     * @see com.callazo.green.comm.bacnet.protocol.INetworkServiceInitiator#send(BACnetPacket, int, int, int)
     */
    @Override
    public void send(BACnetPacket frame_to_send, final int query_network,final int dest_network,final int home_DL_network)
        throws CommException
        {

        if(trace.detail)
            {
            trace.info("Sending Who-is router-to-network message to network: " +dest_network+ " query: "+query_network);
            }
        
        // build Who Is Router packet
        final byte[] sendPayload = new byte[3];
        sendPayload[0] = (byte) messageType;
        // The query network is packed big-endian into two bytes, so only its low 16 bits are sent;
        // for example, 0x1234 becomes 0x12 then 0x34.
        sendPayload[1] = (byte) (query_network >> 8);
        sendPayload[2] = (byte) query_network;
 
        // The message goes out as a local broadcast on dest_network, with home_DL_network given as
        // the home network.
        NetworkServiceHelper.NETWORK_SERVICE_HELPER.sendLocalBroadcastPacket(
                this.networkLayer,
                frame_to_send,
                sendPayload,
                dest_network,
                home_DL_network);     
        }
        
    
    
    } // class
