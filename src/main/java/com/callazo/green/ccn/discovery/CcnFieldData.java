/*
 * Values read from a CCN device in the field: model, gateway and router flags, baud, name and, for
 * ALC device-manager types, model name, description, time-broadcast flag and IP settings. It is
 * filled by one of three paths: setFieldsDirectly, fetchFieldsForEmbeddedGateway, or fetchMyFields
 * over a CcnIPConnection. Each path sets loaded to true, and CcnDeviceInfo treats loaded as the
 * device being present in the field.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnAddressBinding;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnTable;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.ConnectionException;

public class CcnFieldData
{
    /**
     * Point and table names read from ALC devices by loadAdditionalAlcRouterFields.
     */
    private static final String SUBNET_MASK = "SUBMASK";
    private static final String DEFAULT_GATEWAY = "DFLTGWY";
    private static final String IP_MAINT = "IP_MAINT";
    private static final String TABLE_DEF = "BRODEF";
    private static final String TABLE_NAME = "BROCASTS";
    private static final String TIME_BROADCAST = "TIMEBCST";
    
    protected CcnAddress ccnAddress;
    protected boolean isGateway;
    protected boolean isRouter;
    protected boolean isCcnTimeBroadcaster;
    protected int primaryBaud;
    protected String model = "";
    protected String modelName = "";
    protected String description = "";
    protected String deviceName = "";
    protected IpInfo ipInfo = IpInfo.No_Ip;
    protected CcnDeviceType ccnDeviceType;
    protected boolean loaded = false;

    public CcnFieldData(CcnAddress addr)
    {
        ccnAddress = addr;
    }

    /**
     * The router flag comes from the device type derived from the model, not from an argument, and
     * the baud is fixed at 9600.
     */
    public void setFieldsDirectly(String ip, String subnet, String dhcpGateway, String ccnModel, boolean ccnGateway)
    {
        ipInfo = new IpInfo(ip, subnet, dhcpGateway);
        model = ccnModel;
        ccnDeviceType = CcnDeviceType.valueOfCcnModel(model);
        isRouter = ccnDeviceType.isRouter();
        primaryBaud = 9600;
        isGateway = ccnGateway;
        loaded = true;
    }

    /**
     * The subnet mask and gateway are empty strings, and modelName and description are not set.
     */
    public void fetchFieldsForEmbeddedGateway(String ip)
    {
        ipInfo = new IpInfo(ip, "", "");
        model = CcnDeviceType.IVU_EMBED_ROUTER.getCcnPic() + "-2";
        primaryBaud = 9600;
        ccnDeviceType = CcnDeviceType.IVU_EMBED_ROUTER;
        isGateway = true;
        isRouter = true;
        loaded = true;
    }

    /**
     * Reads the device table and, for ALC types, the extra IP and broadcast tables. Failures in
     * the table reads are rethrown as CcnException. loaded is set only after every read succeeds.
     */
    public void fetchMyFields(CcnIPConnection conn) throws CcnException, ConnectionException {
        CcnDiscoveryHelper helper = conn.getDiscoveryHelper();
        CcnDeviceTable devTable = null;

        try
        {
            devTable = helper.readDeviceTable(ccnAddress.getBus(), ccnAddress.getElement());
            // Address 0/0 marks gateway discovery; it is replaced by the bus and local address the
            // table reports, so later reads and error messages use the real address.
            if (isGatewayDiscovery())
                ccnAddress = new CcnAddress(devTable.getBus(), devTable.getLocalAddress());

            initializeFieldsFromTable(devTable);

        } catch (CJException e)
        {
            throw new CcnException("Failed to read table for device at " + ccnAddress, e);
        }

        // ccnDeviceType was set from the table's unique id just above.
        if (ccnDeviceType.isIvuDeviceManager())
        {
            CcnAddressBinding binding = conn.getIntegratorBinding(ccnAddress);

            loadAdditionalAlcRouterFields(binding, helper);
        }

        loaded = true;
    }

    private boolean isGatewayDiscovery()
    {
        return ccnAddress.getBus() == 0 && ccnAddress.getElement() == 0;
    }

    private void initializeFieldsFromTable(CcnDeviceTable devTable)
    {
        model = devTable.getUniqueId();
        primaryBaud = devTable.getPrimaryBaud(); 
        isGateway = devTable.isGateway();
        isRouter = devTable.isRouter();
        ccnDeviceType = CcnDeviceType.valueOfCcnModel(model);
        deviceName = devTable.getDeviceName();

        // Model name and description are read only for ALC types; other types keep their previous
        // values, which start empty.
        if(ccnDeviceType.isIvuDeviceManager())
        {
            modelName = devTable.getModelNumber();
            description = devTable.getDeviceDescription();
        }
    }

    /**
     * The device counts as a time broadcaster only when the discrete value is exactly "Enable".
     * The IP address comes from the connection binding, and the mask and gateway come from the
     * IP_MAINT table.
     */
    private void loadAdditionalAlcRouterFields(CcnAddressBinding binding, CcnDiscoveryHelper helper) throws CcnException
    {
        try
        {
            CcnTable ipMaint = helper.getTable(ccnAddress, IP_MAINT);
            CcnTable brocasts = helper.getPOCInstanceTable(ccnAddress, TABLE_DEF, TABLE_NAME);
            isCcnTimeBroadcaster = "Enable".equals(brocasts.getPointValueAsDiscrete(TIME_BROADCAST));

            String ipAddress = binding.getAddressString();
            String ipSubnetMask = ipMaint.getPointValue(SUBNET_MASK);
            String ipDefaultGwIp = ipMaint.getPointValue(DEFAULT_GATEWAY);
            ipInfo = new IpInfo(ipAddress, ipSubnetMask, ipDefaultGwIp);
        }catch (CJException e)
        {
            throw new CcnException("Failed to read additional information for device at " + ccnAddress, e);
        }
    }

    public CcnAddress getCcnAddress()
    {
        return ccnAddress;
    }

    public int getPrimaryBaud() {
        return primaryBaud;
    }

    public String getModel()
    {
        return model;
    }

    public IpInfo getIpInfo()
    {
        return ipInfo;
    }

    public boolean isCcnTimeBroadcaster()
    {
        return isCcnTimeBroadcaster;
    }

    public String getDescription()
    {
        return description;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    /**
     * A device with no type, because nothing has been fetched yet, is not treated as ALC.
     */
    public boolean isAlcType()
    {
        if(ccnDeviceType == null)
            return false;
        return ccnDeviceType.isIvuDeviceManager();
    }

    /**
     * True only for a device that is neither gateway nor router and is not on bus 0.
     */
    public boolean isDeviceOnRouter()
    {
        return !isGateway() && !isRouter() && !getCcnAddress().isBusZero();
    }

    public boolean isGateway()
    {
        return isGateway;
    }

    public boolean isRouter()
    {
        return isRouter;
    }

    public String getModelName()
    {
        return modelName;
    }

    public boolean isLoaded()
    {
        return loaded;
    }
}
