package com.callazo.green.apploader;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.commissioningtree.nodes.Site;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.controller.proxy.ExportConflictListener;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The application loader, behind the licence check (product AL): a clipping made from a system
 * with one generic BACnet device builds the loader's own database and connection, and is
 * downloaded over BACnet/IP to that device, served by this project's own stack on loopback. A
 * setting (the BACnetClient overrides) points the loader's connection at this machine.
 */
class ApploaderDownloadTest
{
    private static final byte[] DEVICE_IP = {127, 0, (byte) 168, 5};
    private static final byte[] MASK = {(byte) 255, (byte) 255, (byte) 255, (byte) 252};
    /**
     * The same port serves the stack's data link, the node's MAC address and BACnetClient.port.
     */
    private static final int PORT = 65530;
    /**
     * Used as the stack's device instance, the node's device number and the single line of the
     * devices file.
     */
    private static final int INSTANCE = 3168;

    private static BACnetProtocol device;
    private static File clipping;
    private static File devices;

    @BeforeAll
    static void clipping() throws Exception
    {
        LicensedState.begin("WC", "AL", "8.0", "product.config.platforms=linux", "product.config.protocols=bacnet");
        device = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
        BACnetTestDeviceSpec spec = new BACnetTestDeviceSpec(INSTANCE, "target", 555, new AddressBindingTable(0, null));
        device.start(spec, "target", new BACnetDataLinkIP(PORT, new BACnetAddress(0, DEVICE_IP, MASK)), "target Server", INSTANCE, 0, false);
        spec.setVendorId(555);
        spec.setModelName("Generic BACnet Device");

        File base = CoreTestSystems.enter();
        FileUtils.copyDirectory(new File("install/drivers"), new File(base, "drivers"));
        clipping = new File(base, "target.clipping");
        // the devices to download to, by device id (-dev)
        devices = new File(base, "devices.csv");
        FileUtils.writeStringToFile(devices, Integer.toString(INSTANCE), StandardCharsets.UTF_8);
        CoreTestSystems.create("source");
        CoreDatabaseServer.open("source", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode site = Site.createSite(session.getExpectedNode("/trees/network")).getNode();
            // Clones the master network definition under the site as ipnet and makes it BACnet/IP
            // network 1.
            CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            network.setAttribute(CoreNode.NETWORK_NUMBER, "1");
            network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            // The node is named target; the test later reads it at
            // /trees/network/new_site/ipnet/target, which relies on the new site being named
            // new_site.
            CoreHWDevice dev = DeviceNodeHelper.createDevice(network, "/defs/master/bacnet/new_device", "generic", "generic_device", "target");
            dev.setDeviceNumber(INSTANCE);
            dev.setAttribute(CoreNode.MAC_ADDRESS, "127.0.168.5:65530");
            session.commit();

            CopyRules rules = new CopyRules();
            rules.applyExportSystemFragmentRules(null);
            ZipLibrary library = new ZipLibrary(clipping.getPath(), Library.SYSFRAG_TYPE, Library.WRITE_MODE);
            try
            {
                // The site becomes top-level node frag1 and is listed in the sysfrag entry with
                // its type, display name and parent path, before copy writes it into the zip.
                rules.addTopLevelNode(site, "frag1");
                library.selectEntry("sysfrag").addFragment(new ZipLibrary.FragmentInfo("frag1", NodeType.toString(site.getNodeType()),
                        site.getDisplayName(), site.getParent().getPath()));
                ProxyManager.copy(ProxyManager.createCopyContext(library, rules, new ExportConflictListener(Locale.ENGLISH), null));
                // Committed only after a successful copy; close in finally releases the zip either
                // way.
                library.commit();
            }
            finally
            {
                library.close();
            }
        }
        // The source database is closed before the loader runs.
        CoreDatabaseServer.close();

        // the loader's connection is this machine's loopback (the stack's test port)
        CJProduct.setProperty("BACnetClient.useoverrides", "true");
        CJProduct.setProperty("BACnetClient.ipaddress", "127.0.0.1");
        CJProduct.setProperty("BACnetClient.subnetmask", "255.255.255.252");
        CJProduct.setProperty("BACnetClient.port", Integer.toString(PORT));
        // The loader's own device instance, distinct from the target's 3168.
        CJProduct.setProperty("BACnetClient.deviceinstance", "1168");
    }

    @AfterAll
    static void back()
    {
        Apploader.close();
        CoreApp.getSubsystemManager().stopAllSubsystems();
        CoreTestSystems.leave();
        // device is null if the setup failed before the protocol object was created.
        if (device != null)
            device.stop();
    }

    @Test
    void buildsFromTheClippingAndDownloadsToTheDevice() throws Exception
    {
        // The loader reports progress by printing, so System.out is swapped for a buffer whose
        // text also serves as the assertion message.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try
        {
            Apploader.setConnectionType(ConnectionType.IP);
            Apploader.setDevicesFile(devices);
            Apploader.openClippingFile(clipping, false);
            // build and download return false on failure; the captured output then explains why.
            assertTrue(Apploader.build(), printed.toString(StandardCharsets.UTF_8));
            assertTrue(Apploader.download(true), printed.toString(StandardCharsets.UTF_8));
        }
        finally
        {
            // Restored in finally so later tests print normally even after a failure.
            System.setOut(stdout);
        }
        // the device answered: its id was read before the download
        String output = printed.toString(StandardCharsets.UTF_8);
        // Both the device start line and the success banner must appear.
        assertTrue(output.contains("Starting Device: " + INSTANCE) && output.contains("**** Download Successful****"), output);
        // the loader's own database holds the clipping's device
        CoreDatabaseServer.open("injector", true, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open())
        {
            CoreHWDevice target = (CoreHWDevice) session.getExpectedNode("/trees/network/new_site/ipnet/target");
            assertEquals(INSTANCE, target.getDeviceNumber());
            // The definition path shows the build resolved the device against the generic driver's
            // device type.
            assertEquals("/defs/bacnet/generic/devicetypes/device-module/generic_device", target.getAttribute(CoreNode.DEFINITION));
        }
    }
}
