/*
 * Holds what is known about one BACnet device: its identifier, home address, router or non-router
 * type, descriptive settings and a list of per-port records. A static table maps datalink type
 * numbers to media types; PortInfo reads it forward to report a port's media type, and
 * getDatalinkTypeFromMediaType reads it backward, which the DataLinkInfo constructor uses to
 * decide whether to copy IP settings. Ports are added through addPortInfo, which drops duplicates.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ALCRouterInfo {
    /**
     * Shared by all instances and filled once in the static block below; never changed afterwards.
     */
    private static final Map<Integer, MediaType> datalinkMap = new HashMap<Integer, MediaType>();

    public enum DeviceType {
        NON_ROUTER(0), ROUTER(1), UNDEFINED(2);
        private int value;

        private DeviceType(int value) {
            this.value = value;
        }

        public byte getValue() {
            return (byte) value;
        }

        /**
         * Only 0 and 1 map to specific constants; every other byte, including 2, yields UNDEFINED.
         */
        public static DeviceType forByte(byte data) {
            switch (data) {
                case 0:
                    return NON_ROUTER;
                case 1:
                    return ROUTER;
                default:
                    return UNDEFINED;
            }
        }
    }

    private int deviceId;
    private BACnetAddress homeAddr;
    private List<PortInfo> portInfoList;
    /**
     * These fields keep their defaults until the matching setter is called.
     */
    private String modelName = "";
    private String serialNumber = "UNKNOWN";
    private int rotaryAddress = 0;
    private boolean autoIdentityScheme = false;
    private int deviceVendorId;
    /**
     * Fixed at construction; getDeviceType and isRouter both read it.
     */
    private final DeviceType deviceType;

	// datalink type number -> media type
	static {
		// Codes 0, 4 to 6 and 8 to 15 all map to UNKNOWN, so a reverse lookup for UNKNOWN cannot
		// tell them apart.
		datalinkMap.put (0, MediaType.UNKNOWN);
		datalinkMap.put (1, MediaType.ETHERNET);
		datalinkMap.put (2, MediaType.ARCNET);
		datalinkMap.put (3, MediaType.MS_TP);
		datalinkMap.put (4, MediaType.UNKNOWN);
		datalinkMap.put (5, MediaType.UNKNOWN);
		datalinkMap.put (6, MediaType.UNKNOWN);
		datalinkMap.put (7, MediaType.BACNET_IP);
		datalinkMap.put (8, MediaType.UNKNOWN);
		datalinkMap.put (9, MediaType.UNKNOWN);
		datalinkMap.put (10, MediaType.UNKNOWN);
		datalinkMap.put (11, MediaType.UNKNOWN);
		datalinkMap.put (12, MediaType.UNKNOWN);
		datalinkMap.put (13, MediaType.UNKNOWN);
		datalinkMap.put (14, MediaType.UNKNOWN);
		datalinkMap.put (15, MediaType.UNKNOWN);
		datalinkMap.put (16, MediaType.BACNET_IPV6);
		datalinkMap.put (17, MediaType.SERVICE_PORT_IP);
	    datalinkMap.put (18, MediaType.BACNET_SC);
	}

    /**
     * Fields have package access, so same-package code may set them directly, such as
     * conflictSource, which no constructor assigns.
     */
    public static class PortInfo {
        int datalinkType;
        BACnetAddress address;
        byte[] defaultGateway = {0, 0, 0, 0};
        /**
         * Each instance gets its own arrays; the setters store and the getters return the array
         * itself, so changing a returned array changes this port.
         */
        byte[] subnetMask = {(byte) 255, (byte) 255, (byte) 255, (byte) 0};
        boolean isPortRouting;
        int maxAPDU;
        boolean otherRoutersOnThisNet = false;
        BACnetAddress conflictSource;
        long secondsSinceConflict;
        int portIdentifier = 1;

        /**
         * Leaves address and conflictSource null, so isPortRouting, getRoutingNet and hasConflict
         * throw NullPointerException until they are assigned.
         */
        public PortInfo() {
        }

        public PortInfo(int type, BACnetAddress address, int maxAPDU, int portId) {
            datalinkType = type;
            this.address = address;
            this.maxAPDU = maxAPDU;
            portIdentifier = portId;
        }

        /**
         * Creates a PortInfo object for a given BACnetDataLinkManager.DataLinkInfo.
         *
         * @param dataLinkInfo an instance of a unique BACnetDataLinkManager.DataLinkInfo object
         * @param maxAPDU      max APDU length to store
         */
        public PortInfo(BACnetDataLinkManager.DataLinkInfo dataLinkInfo, int maxAPDU) {
            // Type and port identifier come from the link; the address is the one recorded in the
            // DataLinkInfo.
            this(dataLinkInfo.myBACnetDataLink.getDatalinkType(), dataLinkInfo.myAddress, maxAPDU, dataLinkInfo.myBACnetDataLink.getPortIdentifier());
            // The lookup gives 7 for BACNET_IP, the only key mapped to it; ports of any other type
            // keep the default mask and gateway.
            if (datalinkType == ALCRouterInfo.getDatalinkTypeFromMediaType(MediaType.BACNET_IP)) {
                subnetMask = dataLinkInfo.myBACnetDataLink.getSubnetMask();
                defaultGateway = dataLinkInfo.myBACnetDataLink.getDefaultGateway();
            }
        }

        public void setSubnetMask(byte[] value) {
            subnetMask = value;
        }

        public byte[] getSubnetMask() {
            return subnetMask;
        }

        public void setDefaultGateway(byte[] value) {
            defaultGateway = value;
        }

        public byte[] getDefaultGateway() {
            return defaultGateway;
        }

        public MediaType getMediaType() {
            // A type number not in the table, such as 20, returns null rather than UNKNOWN.
            return datalinkMap.get(new Integer(datalinkType));
        }

        public int getDatalinkType() {
            return datalinkType;
        }

        public int getPortIdentifier() {
            return portIdentifier;
        }

        public boolean isPortRouting() {
            // Decided from the address's network number, not the isPortRouting field; for example,
            // network 0 gives false and network 5 gives true.
            return address.getNetwork() != 0;
        }

        public BACnetAddress getBACnetAddress() {
            return address;
        }

        public int getRoutingNet() {
            return address.getNetwork();
        }

        public boolean hasConflict() {
            // Needs conflictSource to be set; a zero-length source counts as no conflict.
            return conflictSource.getLen() != 0;
        }

        public BACnetAddress getConflictSource() {
            return conflictSource;
        }

        public long getSecondsSinceConflict() {
            return secondsSinceConflict;
        }

        public int getMaxAPDU() {
            return maxAPDU;
        }
    }

    /**
     * Creates the info for a device with a single port.
     *
     * @param addr address of the server device
     * @param deviceId the device identifier
     * @param isRouter true if can route packets
     */
    public ALCRouterInfo(BACnetAddress addr, int deviceId, boolean isRouter) {
        // Port count 1 only sizes the list; deviceType becomes ROUTER when isRouter is true.
        this(1, addr, deviceId, isRouter ? DeviceType.ROUTER : DeviceType.NON_ROUTER);
    }

    public ALCRouterInfo(int numberOfPorts, BACnetAddress addr, int deviceId, DeviceType deviceType) {
        this.deviceId = deviceId;
        homeAddr = addr;
        // numberOfPorts is only an initial capacity, so more ports can still be added.
        portInfoList = new ArrayList<PortInfo>(numberOfPorts);
        this.deviceType = deviceType;
    }

    @Deprecated
    public void setSubnetMask(String subnetMask) {
    }

    @Deprecated
    public void setDefaultGatewayIP(String s) {
    }

    public void setSerialNumber(String num) {
        serialNumber = num;
    }

    public void setModelName(String name) {
        modelName = name;
    }

    public void setAutoIdentityScheme(boolean state) {
        autoIdentityScheme = state;
    }

    public void setRotaryAddress(int address) {
        rotaryAddress = address;
    }

    public void setDeviceVendorId(int vendorid) {
        deviceVendorId = vendorid;
    }

    /**
     * A port counts as a duplicate when its datalink type, address (by equals) and port identifier
     * all match an existing entry; then it is silently dropped. Existing entries must have a
     * non-null address for the comparison.
     */
    public void addPortInfo(PortInfo info) {
        // check for presence of other similar net (on same port) in list of portInfo objects
        for (PortInfo ports : portInfoList) {
            if (ports.getDatalinkType() == info.getDatalinkType()
                    && ports.getBACnetAddress().equals(info.getBACnetAddress())
                    && ports.getPortIdentifier() == info.getPortIdentifier())
                return;
        }
        portInfoList.add(info);
    }

    public List<PortInfo> getPortInfoList() {
        // Returns the live list, so anything added through it skips the duplicate check.
        return portInfoList;
    }

    public BACnetAddress getHomeAddress() {
        return homeAddr;
    }

    @Deprecated
    public String getSubnetMask() {
        // Always this fixed string; per-port masks live in PortInfo.
        return "255.255.255.255";
    }

    @Deprecated
    public String getDefaultGatewayAddress() {
        return "0.0.0.0";
    }

    public String getModelName() {
        return modelName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getDeviceInstance() {
        // The stored identifier goes through BACnet.getObjidInstance, while getDeviceIdentifier
        // returns it unchanged.
        return BACnet.getObjidInstance(deviceId);
    }

    public int getDeviceIdentifier() {
        return deviceId;
    }

    public boolean getAutoIdentityScheme() {
        return autoIdentityScheme;
    }

    public int getRotaryAddress() {
        return rotaryAddress;
    }

    public int getDeviceVendorId() {
        return deviceVendorId;
    }

    /**
     * Gets the datalink type from a media type.
     *
     * @param mt media type
     * @return datalink connection type
     */
    public static int getDatalinkTypeFromMediaType(MediaType mt) {
        // Linear scan, returning the first key met whose value equals mt.
        for (Integer dltype : datalinkMap.keySet())
            if (datalinkMap.get(dltype).equals(mt))
                return dltype;
        // 0 means no match, but 0 is also a real key mapped to UNKNOWN.
        return 0;
    }

    public byte getDeviceType() {
        // Gives 0, 1 or 2 for NON_ROUTER, ROUTER or UNDEFINED.
        return deviceType.getValue();
    }

    public boolean isRouter() {
        return deviceType == DeviceType.ROUTER;
    }
}
