package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.api.CommException;

/**
 * This class parses a packet that contains information about the ALC Router it was
 * sent from.
 */
public class PortInfoPortResponseServiceExecute implements INetworkServiceExecutor
{
    private final BACnetNetLayer myNetLayer;

    public PortInfoPortResponseServiceExecute(BACnetNetLayer netLayer) {
        myNetLayer = netLayer;
    }

    /**
     * The actual method that processes the packet and constructs the ALCRouterInfo object.
     * @param messageType the message type, expected to be -125
     * @param p       the packet that should be processed
     * @return false if the message type does not match, otherwise true
     * @throws CommException an exception (error) with communications
     */
    @Override
    public boolean execute(int messageType, BACnetPacket p) throws CommException {
        // Any other message type is left for another executor by returning false.
        if ( messageType != getMessageType()){
            return false;
        }

        ALCRouterInfo info = processResponseRouterPortInfo(p);
        if (info != null)
            myNetLayer.notifyListeners(8, info);
        return true;
    }

    @Override
    public int getMessageType() {
        return -125;
    }

    private ALCRouterInfo processResponseRouterPortInfo(BACnetPacket p)
            throws CommException {

        //Vendor ID must be 24 (0x00 0x18)
        p.getData();

        byte firstByteVendorId = p.readByte();
        byte secondByteVendorId = p.readByte();
        // Vendor 24 is big-endian 0x00 0x18; other vendors return null and no listener is
        // notified.
        if ( (firstByteVendorId != 0x00) || (secondByteVendorId != 0x18) )    {    // must reject non-24 vendor IDs
            return null;
        }
        byte version = p.readByte();
        BACnetAddress addr = p.readNpciAddress();      //Router's MAC address
        int deviceId = BACnet.getObjidInstance(readDeviceId(p));    //Router's DeviceID
        byte firstByteDeviceVendorId = p.readByte();
        byte secondByteDeviceVendorId = p.readByte();
        int deviceVendorId = 256 * (firstByteDeviceVendorId & 0xff) + (secondByteDeviceVendorId & 0xff);
        byte autoIdentity = p.readByte();
        byte rotaryAddress = p.readByte();
        // Masked so rotary addresses above 127 stay positive.
        int rotAddr = (rotaryAddress) & 0xff;

        byte serialNumberLength = p.readByte();
        // A length byte of 128 or more is negative as a signed byte.
        byte[] serialNumberBytes = p.getBuffer().readBytes(serialNumberLength);
        String serialNumber = new String(serialNumberBytes);

        byte modelNameLength = p.readByte();
        byte[] modelNameBytes = p.getBuffer().readBytes(modelNameLength);
        String modelName = new String(modelNameBytes);
        int numberOfPorts = -1;

        ALCRouterInfo.DeviceType deviceType = ALCRouterInfo.DeviceType.NON_ROUTER;
        // From version 3 the device type is sent explicitly; older versions infer a router from
        // more than one port.
        if (version >= 3)
        {
            deviceType = ALCRouterInfo.DeviceType.forByte(p.readByte());
            // A signed byte; a negative count never reaches zero in the loop below.
            numberOfPorts = p.readByte();
        }
        else
        {
            numberOfPorts = p.readByte();
            if (numberOfPorts > 1)
            {
                deviceType = ALCRouterInfo.DeviceType.ROUTER;
            }
        }

        ALCRouterInfo routerInfo = new ALCRouterInfo(numberOfPorts, addr, deviceId, deviceType);
        routerInfo.setSerialNumber(serialNumber);
        routerInfo.setModelName(modelName);
        routerInfo.setDeviceVendorId(deviceVendorId);
        routerInfo.setRotaryAddress(rotAddr);
        routerInfo.setAutoIdentityScheme(autoIdentity != 0);

        for (; numberOfPorts != 0; numberOfPorts--)
        {
            ALCRouterInfo.PortInfo portInfo = new ALCRouterInfo.PortInfo();
            portInfo.datalinkType = p.readByte();
            portInfo.address = p.readNpciAddress();                //network address, then mac address all inclosed in here
            // Port identifier only appears from version 2 on.
            if (version >= 2)
                portInfo.portIdentifier = p.readByte();
            //More information if ethernet port
            if (portInfo.datalinkType == 7)
            {
                portInfo.setSubnetMask(p.getBuffer().readBytes(4));
                portInfo.setDefaultGateway(p.getBuffer().readBytes(4));
            }
            portInfo.maxAPDU = p.readByte();
            int otherRoutersPresent = p.readByte();
            if (otherRoutersPresent == 1) {
                portInfo.otherRoutersOnThisNet = true;
            }
            portInfo.conflictSource = p.readNpciAddress();
            portInfo.secondsSinceConflict = p.getBuffer().readUnsBytesIntoLong(4, Buffer.Endian.Big);

            routerInfo.addPortInfo(portInfo);
        }

        // Leftover bytes mean the layout was misread, so the whole message is rejected.
        if (p.getBuffer().getBufferSize() != 0) {
            String msg = "Error occured while processing RESPONSE_ROUTER_PORT_INFO msg from module " + p.getSourceAddress();
            CommException c = new CommException(101, msg);
            throw c;
        }

        return routerInfo;
    }
    
    private int readDeviceId(BACnetPacket p) throws CommException {
    	int value = 0;
    	// Four bytes big-endian, e.g. 02 00 00 05 gives 0x02000005.
    	for (int i = 3; i >= 0; i--) {
    		value += (p.readByte() & 0xFF) << (i * 8);	
    	}
    	return value;
    }
}
