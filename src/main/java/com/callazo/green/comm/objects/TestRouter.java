/*
 * Simulates a BACnet router on the protocol's network layer and answers three kinds of request:
 * Who-Is-Router, router port information, and service-port routing. Its network numbers come
 * either from one fixed number (first constructor) or from the port list of an ALCRouterInfo
 * (second constructor). Each reply is sent through the network layer taken from the protocol at
 * construction.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.PortInfoHelper;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.DataLinkIP2;
import com.callazo.green.comm.bacnet.protocol.IRouter;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;

import java.util.List;

public class TestRouter implements IRouter {

    private BACnetProtocol protocol;
	private BACnetNetLayer netlayer;
    /**
     * Set only by the first constructor; with a port definition it stays 0 and is used only as a
     * fallback.
     */
    private int network = 0;
    private boolean supports_network_port_info = false;
    /**
     * Null when built with a fixed network number; when set, its port list is the source of all
     * network numbers.
     */
    private ALCRouterInfo port_def;


    public TestRouter(int network, BACnetProtocol protocol) {
        this.protocol = protocol;
        this.netlayer = protocol.getNetLayer();
        this.network = network;
    }

    public TestRouter(BACnetProtocol protocol, ALCRouterInfo port_def)
    {
        this.protocol = protocol;
        this.netlayer = protocol.getNetLayer();
        this.port_def = port_def;
    }

    public void setSupportsNetworkPortInfo(boolean value)
    {
        this.supports_network_port_info = value;
    }

	/**
	 * <p>Getter for the field <code>protocol</code>.</p>
	 *
	 * @return a {@link com.callazo.green.comm.bacnet.BACnetProtocol} object.
	 */
	public BACnetProtocol getProtocol() {
		return protocol;
	}

	/**
	 * Reads a two-byte big-endian network number: bytes 0x01 and 0x2C give 300.
	 */
	private int readNetwork(BACnetPacket p) throws CommException {
		return (((p.readByte()) & 0xff) << 8) | ((p.readByte()) & 0xff);
	}

    /**
     * The loop returns on the first port, so an empty port list falls back to the fixed network
     * number.
     */
    public int getNetwork() {
        if (port_def != null)
        {
            List<ALCRouterInfo.PortInfo> ports = port_def.getPortInfoList();
            // the first port's network is this router's network
            for (ALCRouterInfo.PortInfo port : ports) {
                return port.getBACnetAddress().getNetwork();
            }
        }
        return this.network;
    }

    /**
     * Always false without a port definition, so a fixed-network router matches only through the
     * netNum-0 test in processWhoIsRouter.
     */
    private boolean oneOfMyNetworks(int netNum)
    {
        if (port_def != null)
        {
            List<ALCRouterInfo.PortInfo> ports = port_def.getPortInfoList();
            for (ALCRouterInfo.PortInfo port : ports) {

                if (port.getBACnetAddress().getNetwork() == netNum)
                    return true;
            }
        }
        return false;
    }

    public BACnetAddress getAddress() {
        return null;
    }

	/** {@inheritDoc} */
	@Override
	public boolean isRouter() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void processWhoIsRouter(BACnetPacket p) {
		// An empty payload leaves netNum at 0, meaning the request is for any network. A request
		// for a network that is not one of this router's gets no reply.
		try {
            int netNum = 0;
            if(p.getPacketSize() != 0){
		        netNum = readNetwork(p);
            }

            if (netNum == 0 || oneOfMyNetworks(netNum))
            {
                // The incoming packet is reused as the reply: it is sent back to its sender, and
                // its write pointers are reset so the reply body replaces the request.
                p.setDestinationAddress(p.getSourceAddress());
                p.resetWritePointers();
                // 0x01 is the I-Am-Router-To-Network message type, and every network number
                // follows it as two bytes.
                p.writeByte((byte) 0x1);

                if (port_def != null)
                {
                    List<ALCRouterInfo.PortInfo> ports = port_def.getPortInfoList();
                    for (ALCRouterInfo.PortInfo port : ports) {
                        Integer net = port.getBACnetAddress().getNetwork();
                        // High byte first, then low byte; network 300 is written as 0x01 then
                        // 0x2C.
                        p.writeByte((byte) (net >> 8));
                        p.writeByte((byte) (int) net);
                    }
                }
                else
                {
                    Integer net = getNetwork();
                    p.writeByte((byte) (net >> 8));
                    p.writeByte((byte) (int) net);
                }
                
                p.setDataExpectingReply(false);
                p.setPacketType(2);
                netlayer.processOutgoingMessage(p);
            }
		} catch(CommException e) {
			e.logError("Unexpected data from module "+p.getSourceAddress()+".  Failure Reason: bad network layer message: "+e.getReason());
		}
	}

    public void processRequestRouterPortInfo(BACnetPacket p)
	{
        // Requests are ignored unless setSupportsNetworkPortInfo(true) has been called.
        if (!supports_network_port_info)
            return;

		try {
            PortInfoHelper portInfo = new PortInfoHelper(p.getSourceAddress(), protocol);
            portInfo.decodeRequest(p.getAsnBuffer());
            setupPorts(portInfo);
            BACnetPacket responsePacket = portInfo.encodeResponse(p.getSourceAddress());
            netlayer.processOutgoingMessage(responsePacket);
		} catch(CommException e) {
			e.logError("Unexpected data from module "+p.getSourceAddress()+".  Failure Reason: bad network layer message: "+e.getReason());
		}
	}

    /**
     * Answers a laptop on this router's service port with the routing to this router: the router's
     * home address, its device and the network the service port is on (the one asked for; 0 is the
     * local network), in the layout ServicePortResponseServiceExecute reads.
     */
    public void processRequestServicePortRouting(BACnetPacket p){
        // The request holds a two-byte vendor id followed by the service-port network. The reply
        // carries a four-byte header, the status byte, the home network as two bytes, the MAC
        // length and MAC bytes, the device object id as four bytes, and the service-port network
        // as two bytes.
        try {
            p.readByte(); // vendor id, high byte
            p.readByte(); // vendor id, low byte
            int servicePortNetwork = readNetwork(p);

            BACnetPacket response = new BACnetPacket();
            response.setDestinationAddress(p.getSourceAddress());
            response.writeByte((byte) 0x85);
            response.writeByte((byte) 0x00);
            response.writeByte((byte) 24);
            response.writeByte((byte) 0x00);
            response.writeByte((byte) 0x01); // routing, not an error (0x02)
            int home = getNetwork();
            byte[] mac = protocol.getDataLink().getAddress().getMacAddress();
            // a BACnet/IP link's address is its IP address; its MAC carries the UDP port too
            if (protocol.getDataLink() instanceof DataLinkIP2)
                mac = CJCommUtility.addPortToIPAddress(mac, ((DataLinkIP2) protocol.getDataLink()).getPort());
            // The home network comes from getNetwork, so it is the first port's network when a
            // port definition is present.
            response.writeByte((byte) (home >> 8));
            response.writeByte((byte) home);
            response.writeByte((byte) mac.length);
            for (byte b : mac)
                response.writeByte(b);
            int objid = protocol.getDevice().getObjid();
            // Writes the object id most significant byte first, shifting by 24, 16, 8 and then 0
            // bits.
            for (int i = 3; i >= 0; i--)
                response.writeByte((byte) (objid >> (i * 8)));
            response.writeByte((byte) (servicePortNetwork >> 8));
            response.writeByte((byte) servicePortNetwork);
            response.setDataExpectingReply(false);
            response.setPacketType(2);
            netlayer.processOutgoingMessage(response);
        } catch(CommException e) {
            e.logError("Unexpected data from module "+p.getSourceAddress()+".  Failure Reason: bad network layer message: "+e.getReason());
        }
    }

    /**
     * Fills the port-info reply with the ports of the port definition. Without one, it adds a
     * single default port on network 0 with the one-byte MAC {1}.
     */
    private void setupPorts(PortInfoHelper portInfo)
    {
        if (port_def == null)
        {
            ALCRouterInfo.PortInfo mstpPort;
            BACnetAddress address = new BACnetAddress(0, new byte[]{1});
            mstpPort = new ALCRouterInfo.PortInfo(3, address, 3, 1);
            portInfo.addAnotherPort(mstpPort);
        }
        else
        {
            List<ALCRouterInfo.PortInfo> portList = port_def.getPortInfoList();
            for (ALCRouterInfo.PortInfo port : portList) {
                portInfo.addAnotherPort(port);
            }
        }
    }

    /**
     * Routing-table initialization requests are accepted and ignored, with nothing sent back.
     */
    public void processInitializeRoutingTable(BACnetPacket p){

    }

    public String toString() {
       return "Test Router ("+getNetwork()+")";
    }
}
