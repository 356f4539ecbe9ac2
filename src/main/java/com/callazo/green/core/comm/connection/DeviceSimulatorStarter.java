/*
 * Starts an in-process BACnet test device on a given data link, gated by developer mode and a
 * product property. startConnectionWithTestDevice builds an address binding table and a device
 * spec, then starts the protocol server with them. It next writes the MAC address into the
 * matching stored device node, loads object settings from property files, and optionally restores
 * saved device state. Callers check canStartSimulator before starting, and the instance number
 * kept in a field carries from the public call into the MAC update.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class DeviceSimulatorStarter
{
    BACnetTestDeviceSpec testDeviceSpec;
    /**
     * Set at the start of startConnectionWithTestDevice and read by setupIPAddressOnTestDevice to
     * build the node key "8:<instance>".
     */
    int deviceInstance;

    private static final CJTrace trace = new CJTrace(DeviceSimulatorStarter.class);

    public DeviceSimulatorStarter()
    {
    }

    public boolean canStartSimulator()
    {
        // Both conditions are needed: a developer build and bacnet.test_device.start set to true.
        // The property defaults to false.
        return CJProduct.isDeveloper() &&
                CJProduct.getBooleanProperty("bacnet.test_device.start", false);
    }

    public void startConnectionWithTestDevice(int networkNumber, int deviceInstance, String connectionName, boolean use_NAT, boolean logBindingConflicts, BACnetDataLink dataLink, BACnetProtocol myProtocol, String macAddressString) throws CommException
    {
        this.deviceInstance = deviceInstance;

        System.out.println("Loading the Test Device ... Not for use in the field.");

        // Create a device
        int vendorId = CJProduct.getVendorId();
        if (trace.general ) trace.info("Public vendor id=" + vendorId);

        AddressBindingTable addrBinding = new AddressBindingTable(networkNumber, null );
        addrBinding.setReplaceBindings(!use_NAT); // we will not allow the TD to create bindings if we are behind a NAT

        // The device name is the distribution name plus the instance, so instance 1234 gives
        // "<distribution name> 1234".
        BACnetTestDeviceSpec testDeviceSpec = new BACnetTestDeviceSpec(deviceInstance, CJProduct.getDistName() + " " + deviceInstance, vendorId, addrBinding);

        // start the server
        myProtocol.start(testDeviceSpec, connectionName, dataLink, connectionName  + " Server", deviceInstance, networkNumber, logBindingConflicts);

        // This runs after the server starts and before settings load. A missing node or a failed
        // attribute write does not stop the start.
        setupIPAddressOnTestDevice(networkNumber, macAddressString);

        // load settings
        try
        {
            // Loading settings needs myProtocol.getServer(), so it must follow the start call
            // above.
            String device_dir = ObjectHelper.getDeviceDir();
            String config_file = ObjectHelper.getConfigFile();
            File deviceSource = ObjectHelper.getRestoreFrom(device_dir);
            Properties device_props = ObjectHelper.loadDeviceProperties(device_dir, config_file);
            testDeviceSpec.setupTestDevice(myProtocol.getServer(), deviceSource, device_props);

            // Saved device state is restored only when bacnet.test_device.restore_on_start is
            // true, which defaults to false.
            boolean restore_on_start = CJProduct.getBooleanProperty("bacnet.test_device.restore_on_start", false);
            if( restore_on_start)
                ObjectHelper.restoreDevice( testDeviceSpec, device_props);

        } catch (IOException e)
        {
            // An IO failure is only printed to stdout. The protocol server started above is not
            // stopped.
            System.out.println("Objects could not be loaded from properties files. Test Device was not started. Error: " + e.getMessage());
        }
    }

    private void setupIPAddressOnTestDevice(int networkNumber, String MACAddress)
    {
        // try-with-resources closes the short-lived session however the block exits.
        try(CoreDataSession tempSession = CoreDataSession.open(5))
        {
            // The key is "8:" plus the instance, so instance 1234 looks up "8:1234".
            CoreNode device = DeviceAndObjectCache.findDeviceNode(tempSession, "8:" + deviceInstance);
            CoreNetwork network = (CoreNetwork) device.findMyNetwork();
            // The MAC is written only when the node is a BACnet hardware device on the same
            // network number as the test device.
            if(network.getNetworkNumber() == networkNumber && device instanceof CoreBACnetHWDevice)
            {
                try
                {
                    System.out.println("Set MAC_ADDRESS = " + MACAddress);
                    ((CoreBACnetHWDevice) device).setAttribute(CoreNode.MAC_ADDRESS, MACAddress);
                }
                catch(CJException e)
                {
                    e.printStackTrace();
                }
            }
            // Commits only when a node changed, so a skipped write leaves the store untouched. A
            // CoreDatabaseException is dropped below and the start goes on without the MAC.
            if(tempSession.hasModifiedNode())
                tempSession.commit();
        }
        catch (CoreDatabaseException ignored)
        {
        }
    }
}
