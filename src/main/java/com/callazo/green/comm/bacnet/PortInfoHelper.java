package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetMinDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.commbase.Address;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJTrace;

import java.nio.ByteBuffer;

/**
 * A class to help with Port Info Requests.  This is used from the device side.
 */
public class PortInfoHelper
{
    private static final CJTrace trace = new CJTrace(PortInfoHelper.class);
    private static final int PRIVATE_VENDOR_ID = 24;

    public final static byte ROUTER_PORTINFO_VERSION = 3;

    ALCRouterInfo myInfo;
    int version = 1;

    Address destinationAddress = null;
    BACnetProtocol myProtocol;
    /**
     * Eight zero bytes are enough for both the 7-byte and the 8-byte padding runs written in
     * encodeResponse.
     */
    byte[] empty = new byte[8]; // zero padding, large enough for the longest padded run written below

    public PortInfoHelper(Address destinationAddress, BACnetProtocol protocol)
    {
        this(protocol); //easy constructor
        this.destinationAddress = destinationAddress; //but set this for automatic routing back

                //UMM - why are we hard-coding the first BACnet port to be bacnet-ip?
                //what about all the other possibilities?

        int maxapdu_enum = protocol.getDevice().getMaxApduLengthAccepted();
        
        int network = protocol.getNetworkNumber();
        Address macAddress = protocol.getDataLink().getAddress();
        // Each subnet byte of 0xFF becomes 0x00 and every other byte becomes 0xFF. For example,
        // {FF,FF,FF,00} becomes {00,00,00,FF}. The subnet must have at least 4 bytes.
        byte[] subnetmask = createMaskFromSubnet(macAddress.getSubnet());

        BACnetAddress bacnetAddress = new BACnetAddress(network, macAddress.getMacAddress(), subnetmask);

        createMyPort(bacnetAddress, maxapdu_enum);
    }

           // convenience constructor for simple 1 port router

      public PortInfoHelper(BACnetProtocol protocol)
    {
        int objectid = protocol.getDevice().getObjid();
        String serialNumber = protocol.getDevice().getSerialNumber();
        String modelName = protocol.getDevice().getModelName();

        int vendorid = ((BACnetMinDeviceSpec)protocol.getDevice()).getVendorIdentifier();

        //UMM - why are we hard-coding the first BACnet port to be bacnet-ip?
                //what about all the other possibilities?

        BACnetAddress bacnetAddress;

        //NBNB - this must be a gateway or we'll take the 0,0 route and delete some routes
        if (protocol.getDataLinkManager() != null)
        {
            // The home data link's address is cast, so it must be a BACnetAddress or this throws
            // ClassCastException.
            bacnetAddress = (BACnetAddress) protocol.getDataLinkManager().getHomeDataLink().getAddress(); //NBNB - this must be a gateway or we'll 0,0 for route and delete some routes
        }
        else
        {
            Address macAddress = protocol.getDataLink().getAddress();
            int network = protocol.getNetworkNumber();
            byte[] subnetmask = createMaskFromSubnet(macAddress.getSubnet());
            bacnetAddress = new BACnetAddress(network, macAddress.getMacAddress(), subnetmask);
        }

        myInfo = new ALCRouterInfo(bacnetAddress, objectid, protocol.isRouter());
        if (serialNumber != null)
        {
             myInfo.setSerialNumber(serialNumber);
        }
        if (modelName != null)
        {
             myInfo.setModelName(modelName);
        }
        getAddressRotary(protocol, objectid);
        getAutoIdentityScheme(protocol, objectid);
        myInfo.setDeviceVendorId(vendorid);


        myProtocol = protocol;
    }

      /**
       * Read address rotary value from device object ID
       * @param protocol
       * @param deviceObjectID
       */
    private void getAddressRotary(BACnetProtocol protocol, int deviceObjectID)
    {
        BACnetPacket packet = new BACnetPacket();
        // The defaults, rotary 0 and auto-identity false, remain when the device object is absent
        // or encoding fails.
        myInfo.setRotaryAddress(0);
        IBACnetObject deviceObject = protocol.getDevice().getLocalObject(deviceObjectID);
        if (deviceObject != null)
        {
            try
            {
                // The property is encoded into a scratch packet with index -1 and then decoded
                // back, in order to read its value.
                deviceObject.encodeProperty(packet, 1027, -1);
                int value = packet.decodeUnsigned(-1);
                // Only the low 8 bits are kept. For example, a value of 300 becomes 44.
                myInfo.setRotaryAddress((byte)value);
            }
            catch (CommException exception)
            {
                String msg = "Error handling Address Rotary value in Port Info Request: " + exception.getMessage();
                CommEnvironment.logError(0, msg);
            }
        }
    }

    /**
     * Read Auto Identitiy Scheme value from device object ID
     * @param protocol
     * @param deviceObjectID
     */
    private void getAutoIdentityScheme(BACnetProtocol protocol, int deviceObjectID)
    {
        BACnetPacket packet = new BACnetPacket();
        myInfo.setAutoIdentityScheme(false);
        IBACnetObject deviceObject = protocol.getDevice().getLocalObject(deviceObjectID);
        if (deviceObject != null)
        {
            try
            {
                deviceObject.encodeProperty(packet, BACnet.PROPID_AUTO_IDENTITY_SCHEME, -1);
                int value = packet.decodeEnumerated(-1);
                // Only the low byte is compared with 1, so a value of 257 also reads as true.
                myInfo.setAutoIdentityScheme(((byte) value) == 1);
            }
            catch (CommException exception)
            {
                String msg = "Error handling Auto Identity Scheme in Port Info Request: " + exception.getMessage();
                CommEnvironment.logError(0, msg);
            }
        }
    }

    private byte[] createMaskFromSubnet(byte[] subnet)
    {
        byte[] mask = new byte[4];
        for (int i = 0; i < 4; i++)
        {
            mask[i] = (subnet[i] == (byte) (0xFF)) ? (byte) (0x00) : (byte) (0xFF);
        }
        return mask;
    }

    private void createMyPort(BACnetAddress bacnetAddress, int maxapdu_enum)
    {
        // The first port is always typed as BACnet/IP and given port identifier 1.
        int datalinkType = ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.BACNET_IP);     //always assume we're sitting on bacnetIP
        ALCRouterInfo.PortInfo myPort = new ALCRouterInfo.PortInfo(datalinkType,
                                              bacnetAddress,
                                              maxapdu_enum,
                                              1 );//port identifier; this number indicates the index of this field.
                                           //  i.e. first port = 1, second port = 2, etc

        myInfo.addPortInfo(myPort);
    }

        public void addAnotherPort(ALCRouterInfo.PortInfo port)
        {
          myInfo.addPortInfo(port);
        }

    public BACnetPacket encodeResponse(Address address)
    throws CommException
    {
        BACnetPacket p = new BACnetPacket();


        p.setDestinationAddress(address); //which was taken from the header.  For encoding we need to set the address and create the npci


        p.writeByte( (byte) 0x83);   //routed!
        p.writeByte((byte) 0x00);  // padding/length

        //          @ This objid is "vendor-specific reserved" and is a proprietary extension for
        //          @ handling discovery of expanded router info.
        //          @ It is modeled like an address binding.


        p.writeByte( (byte) PRIVATE_VENDOR_ID);  //which is defined by vendor identifier 24
        byte supportedVersion;
        // The reply version is the requested version capped at 3. A request for 5 is answered as
        // 3. Without a decoded request, version stays 1.
        if ((byte) version > ROUTER_PORTINFO_VERSION)
        {
         supportedVersion = ROUTER_PORTINFO_VERSION;
        }
        else
        {
         supportedVersion = (byte) version;
        }
        p.writeByte(supportedVersion);         // the port info version we answer with


     //first few bytes will be the address
        writeNPCIAddress(p, myInfo.getHomeAddress().getNetwork(),myInfo.getHomeAddress());



         //and now device identifier

        for (int i = 3; i >= 0; i--)
        {
            // The device identifier is written as 4 bytes, most significant first.
            p.writeByte((byte) (myInfo.getDeviceIdentifier() >> (i * 8)));
        }

                // and now device vendor id , a 16 bit value in 2 bytes

        p.writeByte((byte) (myInfo.getDeviceVendorId()>>8));
        // The vendor id is written as 2 bytes, big-endian. Higher bits are dropped.
        p.writeByte((byte) (myInfo.getDeviceVendorId()&0x000000FF));

                //and now we copy autoIdentify and rotary

        p.writeByte(myInfo.getAutoIdentityScheme() ? (byte) 1 : (byte) 0);
        p.writeByte((byte) myInfo.getRotaryAddress());


        //add serial # and model names
         if(myInfo.getSerialNumber()==null)
        {
          p.writeByte((byte) 0);
        }
        else
        {
          // The length is a single byte, so lengths above 255 wrap.
          p.writeByte((byte) myInfo.getSerialNumber().length());
          for (byte b : myInfo.getSerialNumber().getBytes())
          {
            p.writeByte(b);
          }
        }


        if(myInfo.getModelName()==null)
        {
          p.writeByte((byte) 0);
        }
        else
        {
          p.writeByte((byte) myInfo.getModelName().length());
          for (byte b : myInfo.getModelName().getBytes())
          {
            p.writeByte(b);
          }
        }

        //v3 now has a device type
        if(supportedVersion>=3) {
            p.writeByte(myInfo.getDeviceType());
        }



        //number of ports, followed by each port's info

        p.writeByte((byte) myInfo.getPortInfoList().size());

        for (ALCRouterInfo.PortInfo port : myInfo.getPortInfoList())
        {
            p.writeByte((byte) port.getDatalinkType());

            writeNPCIAddress(p, port.getBACnetAddress().getNetwork(), port.getBACnetAddress());


           if (supportedVersion >= 2)
            {
                // The port identifier exists only in version 2 and later.
                p.writeByte((byte) port.getPortIdentifier()); //appended for v2
            }


            int bacnetIPType = ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.BACNET_IP);
            if (port.getDatalinkType() == bacnetIPType)
            {
                // Only BACnet/IP ports carry the 4-byte mask and the 4-byte gateway.
                p.getAsnBuffer().writeBytes(port.getSubnetMask(), 0, 4);
                p.getAsnBuffer().writeBytes(port.getDefaultGateway(), 0, 4);
            }

            p.writeByte((byte) port.getMaxAPDU());          //max apdu is now an enumerated value 0,1,2,3

            //the rest of these come from the manager. If not there, then use our default
            BACnetDataLinkManager dataLinkManager = myProtocol.getDataLinkManager();
            if (dataLinkManager != null)
            {
                int theNetwork = port.getBACnetAddress().getNetwork();  //look for the conflict on THIS network

                //- does it have a route?
                byte routePresent;
                if (dataLinkManager.getNumberOfRoutesOnNetwork(theNetwork) > 0) // no backup means an answer won't get through
                {
                    routePresent = (byte) 1;
                }
                else
                {
                    routePresent = (byte) 0 ;
                }
                p.writeByte(routePresent);




                BACnetAddress theAddress = dataLinkManager.getConflictRouteAddress(theNetwork);

                if (theAddress != null)
                {
                    writeNPCIAddress(p, theAddress.getNetwork(), theAddress);   //use it if there's a route defined



                //write the last-pong seconds as 4 bytes
                    byte[] secondsInBytes = ByteBuffer.allocate(4).putInt(dataLinkManager.getSecondsSinceConflict(port.getBACnetAddress().getNetwork())).array();
                    // ByteBuffer defaults to big-endian, so the seconds go out most significant
                    // byte first.
                    p.getAsnBuffer().writeBytes(secondsInBytes, 0, secondsInBytes.length);
                }
                else //else write 0 bytes for the bacnet address for conflict + 4 byte seconds for 7 total bytes
                {
                    // Seven zero bytes are written here: a 2-byte network, a zero length byte, and
                    // 4 seconds bytes. This keeps each port record the same size as when a
                    // conflict address exists with an empty MAC.
                    p.getAsnBuffer().writeBytes(empty, 0, 7);
                }



            }
            else
            {
                // Eight zero bytes are written here: the route-present flag plus the same 7 bytes
                // as above.
                p.getAsnBuffer().writeBytes(empty, 0, 8); //if there's no manager, write 8 zero bytes for the params above
            }
        }

        p.setDataExpectingReply(false);
        p.setPacketType(2);
        return p;


    }



    /**
     * Note that the buffer isn't an apdu because we come right after the vendor ID for private transmissions
     * in a bvlc. There isn't even a service choice.
     */
    public void decodeRequest(ASNBuffer input)
    throws CommException
    {

        // The vendor id is read as two bytes, big-endian. Anything other than 24 is rejected with
        // code 102.
        int privateVendorId = (input.readByte() << 8) | (input.readByte() & 0xFF);
      
        if (privateVendorId != PRIVATE_VENDOR_ID)
        {
            throw new CommException("Invalid incoming Port Info request.  Vendor was not "
                                          + PRIVATE_VENDOR_ID + ".  It was " + privateVendorId, 102);  //UMM - 101 is for missing match - 102 is invalid data
        }

        // The requested version is stored for the next encodeResponse, which caps it at
        // ROUTER_PORTINFO_VERSION.
        version = input.readByte(); //the requested port info version

    }




    private void writeNPCIAddress(BACnetPacket p, int network, Address mac)
    throws CommException
    {
        // The layout is a 2-byte big-endian network, then a MAC length byte, then the MAC bytes.
        // The length byte is always written, even when it is 0.
        p.writeByte((byte) (network>>8));
        p.writeByte((byte)(network&0x00FF)); // might even be 0 for our locals?

                                        
        byte[] addr = mac.getMacAddress();
        p.writeByte((byte) addr.length); // MUST have an address length byte. Might even be 0.
        p.getBuffer().writeBytes(addr, 0, addr.length);

    }


}
