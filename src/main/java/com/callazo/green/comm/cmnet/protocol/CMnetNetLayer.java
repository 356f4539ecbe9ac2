package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.commbase.NetLayer;
import com.callazo.green.commbase.Packet;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.ServiceManager;

public class CMnetNetLayer extends NetLayer
{

    private static final CJTrace trace = new CJTrace(CMnetNetLayer.class);


    private CMnetDataLink myDataLink;
    private CMnetDevice myDevice;
    private String serverServiceName;

    public CMnetNetLayer()
    {

    }

    public void init(CMnetProtocol protocol)
    {
        myDataLink = protocol.getDataLink();
        myDevice = protocol.getDevice();
        serverServiceName = protocol.getServerServiceName();
        super.init();
    }


    /**
     * Start the NetLayers processing.
     *
     * @param name String used for naming the current thread.
     */
    public void start(String name)
    {
        super.start(name);
    }


    /**
     * Close the NetLayer (shut everything down).
     */
    public void close()
    {
        // The data link closes before the base layer; the field is cleared afterwards, so this
        // layer cannot be reused once closed.
        myDataLink.close();
        super.close();
        myDataLink = null;
    }

    /**
     * Polls the data link for an incoming packet and processes it.
     */
    protected void checkReceiveQueue()
    {
        Packet p = myDataLink.checkQueue(1000);
        if (p != null) {
            processIncomingMessage (p);
        }
    }

    /**
     * This sets the packet's destination before sending it out.
     * 
     * @param genericPacket The Packet to be sent.
     */
    protected void processOutgoingMessage(Packet genericPacket)
    {
        CMnetPacket p = (CMnetPacket) genericPacket;
        // The destination name is set before the data link encodes its header, which includes the
        // names.
        p.setDestName();
        p.setDLDestinationAddress(p.getDestinationAddress());
        if (trace.detail) {
            trace.info("Source Name = " + p.getSourceName() + " Destination Name = " + p.getDestName());
        }
        myDataLink.send(p);
    }


    /**
     * This hands an incoming packet to the transaction handler for its source address.
     * 
     * @param genericPacket
     */
    protected void processIncomingMessage(Packet genericPacket)
    {

        CMnetPacket p = (CMnetPacket) genericPacket;
        // Lookup is by source address; on a serial link that is always the same dummy address.
        TransactionHandler th = myDevice.findMyTransaction((CMnetAddress) p.getSourceAddress());

        if (th != null)
        {
            th.assemblePackets(p);
        }
        else if (serverServiceName != null && ServiceManager.lookup(serverServiceName) != null)
        {
            // not part of an exchange this station started: an unsolicited message (alarm or
            // trend notification) for the server service
            try
            {
                ServiceManager.lookup(serverServiceName).putAsyncRequest(new CJServiceRequest(0, 20, p, null));
            }
            catch (CJServiceException e)
            {
                if (trace.general) trace.error("Could not hand message from " + p.getSourceAddress() + " to " + serverServiceName, e);
            }
        }
        else
        {
            // With no handler and no server service, the packet is dropped after this message.
            System.out.println("Error could not find a transaction handler for incoming packet from " + p.getSourceAddress());
        }
    }
}
