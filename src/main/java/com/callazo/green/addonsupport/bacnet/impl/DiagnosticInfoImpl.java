package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.DeviceCommInfo;
import com.callazo.green.addonsupport.bacnet.api.DiagnosticInfo;
import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionException;
import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.serviceframework.Service;

import java.util.List;
import java.util.Properties;

/**
 * Diagnostic operations on the client request processor of one server. The server must be a
 * BACnetServerImpl, or the cast fails.
 */
public class DiagnosticInfoImpl implements DiagnosticInfo
{
    BACnetServer server;
    public DiagnosticInfoImpl(BACnetServer server)
    {
        this.server = server;
    }
    private BACnetClientRequestProcessor getClientProcessor()
    {
        BACnetServerImpl serverImpl = (BACnetServerImpl) server;
        Service clientService = serverImpl.getConnection().getClient();
        BACnetClientRequestProcessor processor =
                (BACnetClientRequestProcessor) clientService.getRequestProcessor();
        return processor;
    }
    /**
     * Clears any device from revoked binding state.  This will enable them to be communicated with.
     */
    @Override
    public void clearCommunicationDelay()
    {
        getClientProcessor().clearAllDead();
    }

    /**
     * Returns a List of Devices on communication delay.   This list may contain object IDs
     * or addresses in String form.
     */
    @Override
    public List<String> viewDevicesOnDelay()
    {
        return getClientProcessor().enumAllDead();    
    }

    /**
     * Clears all current Dynamic Bindings.   Will also clear any statically bound devices.
     */
    @Override
    public void clearBindings()
    {
        getClientProcessor().resetAddressBindings();
    }

    @Override
    public void loadStaticBindings(Properties p) {
        getClientProcessor().doProcessGivenBindings(p);
    }

    @Override
    public void loadStaticBindings() {
        Properties p = CommEnvironment.getStaticBindings();
        loadStaticBindings(p);
    }

    /**
     * Returns a textual report of all currently outstanding TSM workers
     *
     * @return String containing a report of all current running client TSM workers
     */
    @Override
    public String showTSMWorkers() {
        return getClientProcessor().getProtocol().getTSMLayer().showOutstandingTSMs();
    }

    @Override
    public DeviceCommInfo determineMaxPath(int deviceInstance) {
        int network = 0;
        int maxAPDU = 0;
        // Builds the device object id from type 8 and the given instance.
        int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, deviceInstance);
        BACnetAddressBinding binding = getClientProcessor().getAddressBinding(devid);
        // With no address binding, the known max APDU stays 0.
        if(binding != null)
        {
            maxAPDU = binding.getMaxApdu();
        }
        DeviceInfo devInfo = getClientProcessor().getClientHelper().determinePathMaxAPDU(devid, true);
        // If the device is unknown, or the connection fails, the network stays 0 and the error is
        // ignored.
        try {
            BACnetDevice device = server.getClientAccess().findKnownDevice(devid);
            if(device != null)
            {
                network = device.getNetwork().getNetworkNumber();
            }
        } catch (ConnectionException ignored) {}

        // Holds both the bound device's max APDU and the path max APDU, which may differ.
        DeviceCommInfo deviceCommInfo = new DeviceCommInfo(network,  maxAPDU, devInfo.getMaxAPDU(), devInfo.getMaxSegmentsAccepted(), devInfo.isSegmentationSupported());
        return deviceCommInfo;
    }
}
