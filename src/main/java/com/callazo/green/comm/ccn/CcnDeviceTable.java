package com.callazo.green.comm.ccn;

/**
 * The identification of a CCN device as read from it: its address (bus and local element), the
 * model code (unique id), name, description, model number and software version of its
 * application, the baud rate of its primary bus, and whether it is a gateway or a router.
 */
public class CcnDeviceTable
{
    /**
     * Immutable: every field is set once, by the constructor.
     */
    private final int bus;
    private final int localAddress;
    private final String uniqueId;
    private final String deviceName;
    private final String deviceDescription;
    private final String modelNumber;
    private final int picAppSoftwareVer;
    private final int primaryBaud;
    private final boolean gateway;
    private final boolean router;

    /**
     * Values are stored as given, without checks; text fields may be null.
     */
    public CcnDeviceTable(int bus, int localAddress, String uniqueId, String deviceName, String deviceDescription,
                          String modelNumber, int picAppSoftwareVer, int primaryBaud, boolean gateway, boolean router)
    {
        this.bus = bus;
        this.localAddress = localAddress;
        this.uniqueId = uniqueId;
        this.deviceName = deviceName;
        this.deviceDescription = deviceDescription;
        this.modelNumber = modelNumber;
        this.picAppSoftwareVer = picAppSoftwareVer;
        this.primaryBaud = primaryBaud;
        this.gateway = gateway;
        this.router = router;
    }

    public int getBus()
    {
        return bus;
    }

    /** Returns the element number of the device on its bus. */
    public int getLocalAddress()
    {
        return localAddress;
    }

    /** Returns the model code (PIC type) of the device. */
    public String getUniqueId()
    {
        return uniqueId;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getDeviceDescription()
    {
        return deviceDescription;
    }

    public String getModelNumber()
    {
        return modelNumber;
    }

    public int getPicAppSoftwareVer()
    {
        return picAppSoftwareVer;
    }

    public int getPrimaryBaud()
    {
        return primaryBaud;
    }

    public boolean isGateway()
    {
        return gateway;
    }

    public boolean isRouter()
    {
        return router;
    }

    /**
     * Returns the module status report of the device: one "label: value" line per field.
     */
    public String modstat()
    {
        // Each line ends in CR LF, including the last. A null text prints as "null" and the flags
        // as "true" or "false", e.g. "Address: 1,5" then "Router: false".
        StringBuilder sb = new StringBuilder();
        sb.append("Address: ").append(bus).append(',').append(localAddress).append("\r\n");
        sb.append("Device name: ").append(deviceName).append("\r\n");
        sb.append("Description: ").append(deviceDescription).append("\r\n");
        sb.append("Model: ").append(uniqueId).append("\r\n");
        sb.append("Model number: ").append(modelNumber).append("\r\n");
        sb.append("Software version: ").append(picAppSoftwareVer).append("\r\n");
        sb.append("Primary baud: ").append(primaryBaud).append("\r\n");
        sb.append("Gateway: ").append(gateway).append("\r\n");
        sb.append("Router: ").append(router).append("\r\n");
        return sb.toString();
    }

    @Override
    public String toString()
    {
        // Short form for logs, e.g. "CcnDeviceTable[0,1 <model> <name>]"; the other fields are
        // left out.
        return "CcnDeviceTable[" + bus + "," + localAddress + " " + uniqueId + " " + deviceName + "]";
    }
}
