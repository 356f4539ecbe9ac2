/*
 * Handles network message type -123, a service port routing response, by parsing its payload into
 * an ALCServicePortRoutingInfo and passing it to the network layer's listeners with event code 10.
 * The payload starts with vendor bytes 0 and 24, then a skipped byte and a message type. Type 2
 * carries a two-byte error code; any other type carries a home address, a device object identifier
 * and a two-byte service port network. A payload with other vendor bytes is ignored, and a nonzero
 * remaining buffer after parsing raises error 101.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public class ServicePortResponseServiceExecute implements INetworkServiceExecutor
{
	private final BACnetNetLayer myNetLayer;
	private static final byte SERVICE_PORT_ROUTING_ERROR_RESPONSE = 0x02;

    public ServicePortResponseServiceExecute(BACnetNetLayer netLayer)
	{
		this.myNetLayer = netLayer;
	}


	public boolean execute( int messageType, BACnetPacket p )
	throws CommException 
	{
		if ( messageType != getMessageType() )
			return false;

   		ALCServicePortRoutingInfo servicePortRoutingInfo = processResponseServicePortRouting(p);

    	if (servicePortRoutingInfo != null)
    		myNetLayer.notifyListeners(10, servicePortRoutingInfo);
			
        // True is returned for a matching type even when the vendor check fails and no listener is
        // notified.
        return true;
	}

	public int getMessageType()
	{
		return -123;
	}

	private ALCServicePortRoutingInfo processResponseServicePortRouting(BACnetPacket p) throws CommException {
        ALCServicePortRoutingInfo servicePortRoutingInfo = new ALCServicePortRoutingInfo();

		p.getData();
		byte firstByteVendorId = p.readByte();
		byte secondByteVendorId = p.readByte();
        if ((firstByteVendorId != 0)||(secondByteVendorId != 24))
           return null;
   // 0 and 24 (0x18) are the vendor id bytes at the start of the payload
    	p.readByte(); //skip the next byte
    	byte msgType = p.readByte();

    	if (msgType == SERVICE_PORT_ROUTING_ERROR_RESPONSE)
    	{
    		// The two bytes are read high byte first, and the mask drops sign bits from the signed
    		// byte. For example, 0x01 0x2C gives 0x0100 + 0x2C = 300.
    		int errorCode = (p.readByte() << 8) & 0xff00;
    		errorCode = errorCode + ((int) p.readByte() & 0xff);

    		servicePortRoutingInfo.setErrorCode(errorCode);
    	}
    	else
    	{
			BACnetAddress addr = p.readNpciAddress();
			// Only the instance part of the four-byte object identifier is kept.
			int deviceId = BACnet.getObjidInstance(readDeviceId(p));

			int servicePortNetwork = (p.readByte() << 8) & 0xff00;
    		servicePortNetwork = servicePortNetwork + ((int) p.readByte() & 0xff);

    		servicePortRoutingInfo.setHomeAddr(addr);
    		servicePortRoutingInfo.setDeviceInstance(deviceId);
    		servicePortRoutingInfo.setServicePortNetwork(servicePortNetwork);
    	}

		// A nonzero remaining buffer size after parsing rejects the whole response with code 101,
		// naming the sending module.
		if (p.getBuffer().getBufferSize() != 0)
        {
            String msg = "Error occurred while processing RESPONSE_SERVICE_PORT_ROUTING_INFO msg from module " + p.getSourceAddress();
            throw new CommException(101, msg) ;
        }

		return servicePortRoutingInfo;
	}

	private int readDeviceId(BACnetPacket p)throws CommException{
		//4 bytes, most significant first
		int value = 0;
		for(int i = 3; i >= 0; i--)
		{
			// Example: 0x02 0x00 0x00 0x05 gives 0x02000005, with the first byte shifted left 24
			// bits.
			value = value + ((p.readByte() & 0xff) << (i*8));
		}

		return value;
	}
 }
