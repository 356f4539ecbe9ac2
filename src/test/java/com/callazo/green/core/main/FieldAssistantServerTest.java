/*
 * Each test runs one of the nested main classes through ServerStartTest.run and searches the
 * output it returns for the lines that run printed. All runs share start and status. start begins
 * the FA licence, sets the service-port properties and the chosen flag, and writes the web
 * server's port and address. It then makes the system through the admin command table, optionally
 * seeds it, and starts server mode. status posts the local access status request. The runs differ
 * in which flags they set and in whether a simulated controller answers on the service port.
 */
package com.callazo.green.core.main;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.TestRouter;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LicensedState;
import com.callazo.green.config.commandline.DockerAutoMigrate;
import com.callazo.green.config.commandline.CommandEntry;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.fieldassistant.rnetlistener.RnetListener;
import com.callazo.green.fieldassistant.serviceportlistener.ServicePortListener;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.webserver.WebserverSettingsManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The field assistant's server mode behind the licence check (product FA), in a JVM of its own in a
 * copy of the installation, on a system made new by the admin command line: it points the field
 * network at the connection its settings name and starts that connection's local access listener;
 * the local access status request of the web UI reports the connection. The service port's
 * addresses are this machine's loopback (the connection.bacnetipserviceport settings).
 */
class FieldAssistantServerTest
{
    private static final byte[] CONTROLLER_IP = {127, 0, (byte) 185, 1};
    private static final byte[] MASK = {(byte) 255, (byte) 255, (byte) 255, (byte) 252};
    /**
     * UDP port of the simulated controller, also written into the service-port connection in
     * ModuleRun; 65530 is 0xFFFA, sent as the bytes 255 and 250 in the address binding.
     */
    private static final int PORT = 65530;
    /**
     * Device instance of the controller; the listener's location name and the device number both
     * end in it.
     */
    private static final int INSTANCE = 3185;

    /** Starts the FA server on a new system, its field network on the connection of the flag. */
    static ServerAppMode start(String flag, ServerStartTest.SystemSetup setup) throws Exception
    {
        // Licence and service-port properties are set before the system is made and server mode
        // starts.
        LicensedState.begin("WC", "FA", "8.0", "product.config.protocols=bacnet");
        CJProduct.setProperty("connection.bacnetipserviceport.ipaddress", "127.0.185.2");
        CJProduct.setProperty("connection.bacnetipserviceport.deviceaddress", "127.0.185.1");
        CJProduct.setProperty("connection.bacnetipserviceport.ipaddrresponsetimeout", "3");
        // Only the caller's flag is set here; a flag a run has set itself stays as it is.
        System.setProperty(flag, "true");
        // A free web port is chosen and written with the loopback address into the web server
        // settings, so status can reach the server.
        ServerStartTest.ServerRun.webPort = ServerStartTest.freePort();
        WebserverSettingsManager settings = new WebserverSettingsManager();
        settings.loadConfig();
        settings.setPortNumber(ServerStartTest.ServerRun.webPort);
        settings.setAddressString("127.0.0.1");
        settings.writeConfig();
        // a new system, as the admin command line makes one
        Field commands = DockerAutoMigrate.class.getDeclaredField("commandMap");
        commands.setAccessible(true);
        ((Map<String, CommandEntry>) commands.get(new DockerAutoMigrate())).get("create-empty-system").processCommand(new String[]{
                "create-empty-system", "-name", "fa", "-dispname", "fa", "-adminpw", "Secret-1", "-dbhost", "127.0.0.1",
                "-dbport", "1527", "-roleuser", "u", "-rolepw", "p", "-dbtype", DockerAutoMigrate.derbyDbType});
        // A setup seeds the new system first: the database is opened in tools mode, the setup's
        // changes are committed and written from the root session, and the database is closed
        // again before server mode starts.
        if (setup != null)
        {
            CoreDatabaseServer.open("fa", false, true, CoreDatabaseServer.TOOLS_MODE);
            try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
            {
                setup.setUp(session);
                session.commit();
            }
            CoreDataSession.getRootSession().commitRootToDB();
            CoreDatabaseServer.close();
        }
        ServerAppMode mode = new ServerAppMode();
        mode.start();
        return mode;
    }

    /**
     * The local access form's status request, as the web UI sends it, in the session the field
     * assistant's automatic login opens; prints its answer.
     */
    static void status() throws Exception
    {
        String root = "http://127.0.0.1:" + ServerStartTest.ServerRun.webPort;
        ServerStartTest.Browser browser = new ServerStartTest.Browser(root);
        browser.send("/~index");
        // The index redirect carries the session number: a location such as /x?wbs=-42&y gives
        // -42; the pattern must match the whole location, or the location is left unchanged.
        String wbs = browser.location.replaceAll(".*wbs=(-?[0-9]+).*", "$1");
        // The message goes with the browser's cookie to the servlet of that session number;
        // setDoOutput makes the connection send a POST.
        HttpURLConnection http = (HttpURLConnection) new URL(root + "/_common/servlet/lvl5/msg?wbs=" + wbs).openConnection();
        http.setRequestProperty("Cookie", browser.cookie);
        http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        http.setDoOutput(true);
        http.getOutputStream().write(("<MESSAGES realmId=\"laRealm\" channelId=\"1\"><MESSAGE messageTypeId=\"request\" consumerId=\"LocalAccessRegistrant\""
                + " messageId=\"1\" form=\"xml\" priority=\"1\" seqnum=\"1\"><BODY><REQSTATUS/></BODY></MESSAGE></MESSAGES>").getBytes(StandardCharsets.UTF_8));
        // Code and body go on one line, newlines replaced by spaces, so each test finds the
        // attributes with a plain contains.
        System.out.println("STATUS " + http.getResponseCode() + " " + new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' '));
    }

    /** A new system: the field network and its listener, and the status without a module. */
    public static class NewSystemRun
    {
        public static void main(String[] args) throws Exception
        {
            ServerAppMode mode = start(DiscoveryUtility.USE_SERVICE_PORT_FLAG, null);
            try (CoreDataSession session = CoreDataSession.open())
            {
                CoreNetwork network = DiscoveryUtility.getDiscoveredNetwork(session);
                // The ~connection child of the discovered network targets the connection the flag
                // chose, and its path is printed.
                System.out.println("NETWORK " + network.getExpectedChild("~connection").getCoreNodeAttribute(CoreNode.TARGET).getPath());
            }
            // Prints true while no module has been found on the service port.
            System.out.println("LISTENER " + (ServicePortListener.getInstance().getCurrentLocation() == null));
            Connection conn = ConnectionManager.getConnection("bacnetipserviceport");
            // Waits up to 60 s, in 100 ms steps, while the service-port connection is still
            // connecting, so the status shows its settled state.
            for (int i = 0; i < 600 && conn.getState() == Connection.CONNECTING; i++)
                Thread.sleep(100);
            status();
            mode.stop();
            // After stop, getInstance is expected to throw, which stopped turns into true.
            System.out.println("STOPPED " + ServicePortListener.class.getSimpleName() + " " + stopped(() -> ServicePortListener.getInstance()));
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
        }
    }

    /**
     * A controller on the service port, not yet in the system: the listener finds it there (the
     * system gets its device) and the status names its location.
     */
    public static class ModuleRun
    {
        public static void main(String[] args) throws Exception
        {
            // A second BACnet stack in this JVM plays the controller, on its own UDP port and
            // loopback address.
            BACnetProtocol controller = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
            BACnetTestDeviceSpec spec = new BACnetTestDeviceSpec(INSTANCE, "controller", 24, new AddressBindingTable(0, null));
            controller.start(spec, "controller", new BACnetDataLinkIP(PORT, new BACnetAddress(0, CONTROLLER_IP, MASK)), "controller Server", INSTANCE, 0, false);
            // loopback has no shared broadcast domain: once the laptop's stack is up it is told
            // where the controller is (its client service looked up by name: a connection lookup
            // while the connection manager still starts would make a second connection)
            Thread binder = new Thread(() -> {
                // Tries for up to 60 s in 10 ms steps; the loop ends once the binding is added or
                // the thread is interrupted.
                for (int i = 0; i < 6000; i++)
                {
                    try
                    {
                        // Null until the service is registered; a lookup or cast that fails while
                        // the connection is being made throws a runtime exception, which is
                        // swallowed, and the loop tries again.
                        Service client = ServiceManager.lookup("BACnet/IP Service Port Client");
                        BACnetProtocol laptop = client == null ? null : ((BACnetClientRequestProcessor) client.getRequestProcessor()).getProtocol();
                        if (laptop != null && laptop.getDevice() != null)
                        {
                            // Binds the controller's device object to a six-byte address: its four
                            // IP bytes, then PORT's high and low byte.
                            laptop.getDevice().getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(BACnet.makeObjid(8, INSTANCE),
                                    new BACnetAddress(0, new byte[]{127, 0, (byte) 185, 1, (byte) (PORT >> 8), (byte) PORT})), false);
                            return;
                        }
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    catch (RuntimeException e)
                    {
                        // the connection is still being made
                    }
                }
            });
            // As a daemon, the thread cannot keep the JVM alive if it is still waiting at
            // shutdown.
            binder.setDaemon(true);
            // Started before the server, so it is already polling when the laptop's stack appears.
            binder.start();
            // The setup clones the service-port connection with the controller's UDP port, and
            // gives the controller a test router on the discovered network's number.
            ServerAppMode mode = start(DiscoveryUtility.USE_SERVICE_PORT_FLAG, session -> {
                // the service port's UDP port, as set on the connections page (loopback: the stack's test port)
                CoreNode connections = session.getExpectedNode("/trees/config/connections");
                session.getExpectedNode("/defs/core/connectionclones/bacnetipserviceport").clone(connections, "bacnetipserviceport")
                        .getChild("port").setValueString(Integer.toString(PORT));
                controller.getNetLayer().setRouter(new TestRouter(DiscoveryUtility.getDiscoveredNetwork(session).getNetworkNumber(), controller));
            });
            ServicePortListener listener = ServicePortListener.getInstance();
            // Waits up to 60 s, in 100 ms steps, for the listener to find the controller.
            for (int i = 0; i < 600 && listener.getCurrentLocation() == null; i++)
                Thread.sleep(100);
            try (CoreDataSession session = CoreDataSession.open())
            {
                CoreNode device = listener.getCurrentLocation() == null ? null : session.getNode(listener.getCurrentLocation());
                // Prints the found node's path and device number, or null and -1 when nothing was
                // found or the node is not a hardware device.
                System.out.println("LOCATION " + (device == null ? null : device.getPath()) + " " + (device instanceof CoreHWDevice ? ((CoreHWDevice) device).getDeviceNumber() : -1));
            }
            status();
            mode.stop();
            controller.stop();
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
        }
    }

    /** The Rnet flag on a machine without a serial port for it. */
    public static class RnetRun
    {
        public static void main(String[] args) throws Exception
        {
            // A serial port name that does not exist on the machine, so the Rnet listener cannot
            // connect.
            System.setProperty(DiscoveryUtility.RNET_COMM_PORT, "/dev/ttyNONE36");
            ServerAppMode mode = start(DiscoveryUtility.USE_RNET_FLAG, null);
            try (CoreDataSession session = CoreDataSession.open())
            {
                CoreNetwork network = DiscoveryUtility.getDiscoveredNetwork(session);
                System.out.println("NETWORK " + network.getExpectedChild("~connection").getCoreNodeAttribute(CoreNode.TARGET).getPath());
            }
            System.out.println("RNET " + RnetListener.getInstance().getCurrentState().toState());
            status();
            mode.stop();
            System.out.println("STOPPED " + RnetListener.class.getSimpleName() + " " + stopped(() -> RnetListener.getInstance()));
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
        }
    }

    /** Both flags, as the launch file passes them with the Rnet flag set; the new site's names. */
    public static class BothFlagsRun
    {
        public static void main(String[] args) throws Exception
        {
            System.setProperty(DiscoveryUtility.RNET_COMM_PORT, "/dev/ttyNONE36");
            // The service-port flag is set here and start adds the Rnet flag, so both are true.
            System.setProperty(DiscoveryUtility.USE_SERVICE_PORT_FLAG, "true");
            ServerAppMode mode = start(DiscoveryUtility.USE_RNET_FLAG, null);
            try (CoreDataSession session = CoreDataSession.open())
            {
                CoreNetwork network = DiscoveryUtility.getDiscoveredNetwork(session);
                System.out.println("NETWORK " + network.getExpectedChild("~connection").getCoreNodeAttribute(CoreNode.TARGET).getPath());
                System.out.println("NAMES " + network.getParent().getDisplayName() + "/" + network.getDisplayName());
            }
            // Prints true when getInstance throws, which is expected here because only the Rnet
            // listener runs.
            System.out.println("SERVICEPORT " + stopped(() -> ServicePortListener.getInstance()));
            status();
            mode.stop();
            System.out.println("STOPPED " + stopped(() -> RnetListener.getInstance()) + " " + stopped(() -> ServicePortListener.getInstance()));
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
        }
    }

    /**
     * A lookup that may throw; checked exceptions are allowed so that any getInstance call fits.
     */
    interface Lookup
    {
        void run() throws Exception;
    }

    /**
     * Returns true when the lookup throws any exception and false when it returns, whatever it
     * returns; a listener lookup that throws is taken as stopped or never started.
     */
    static boolean stopped(Lookup lookup)
    {
        try
        {
            lookup.run();
            return false;
        }
        catch (Exception e)
        {
            return true;
        }
    }

    @Test
    void aNewSystemPreparesItsServicePortNetworkAndStartsItsListener(@TempDir File install) throws Exception
    {
        String out = ServerStartTest.run(install, NewSystemRun.class);
        // The service-port flag puts the network on the bacnetipserviceport connection, and with
        // no module present the status reports no connection.
        assertTrue(out.contains("NETWORK /trees/config/connections/bacnetipserviceport"), out);
        assertTrue(out.contains("LISTENER true"), out);
        assertTrue(out.contains("STATUS 200") && out.contains("state=\"IP Service Port: No connection\""), out);
        assertTrue(out.contains("STOPPED ServicePortListener true"), out);
    }

    @Test
    void aModuleOnTheServicePortIsConnectedAtItsLocation(@TempDir File install) throws Exception
    {
        String out = ServerStartTest.run(install, ModuleRun.class);
        // The controller's location is a router node named by INSTANCE under the new site's first
        // network, with INSTANCE as its device number, so the line reads #site/network0/router3185
        // 3185.
        assertTrue(out.contains("LOCATION #site/network0/router" + INSTANCE + " " + INSTANCE), out);
        assertTrue(out.contains("STATUS 200") && out.contains("state=\"IP Service Port: Connected\""), out);
        assertTrue(out.contains("jumplocation=\"#site/network0/router" + INSTANCE + "\""), out);
    }

    @Test
    void rnetWithoutASerialPortStartsItsListener(@TempDir File install) throws Exception
    {
        String out = ServerStartTest.run(install, RnetRun.class);
        assertTrue(out.contains("NETWORK /trees/config/connections/bacnetrnet"), out);
        assertTrue(out.contains("RNET NOT_CONNECTED"), out);
        assertTrue(out.contains("STATUS 200") && out.contains("state=\"Rnet: Not connected\""), out);
        assertTrue(out.contains("STOPPED RnetListener true"), out);
    }

    @Test
    void withBothFlagsRnetWinsAndOnlyItsListenerRuns(@TempDir File install) throws Exception
    {
        // With both flags the network goes to the Rnet connection, and the service-port listener
        // is not available either before or after stop.
        String out = ServerStartTest.run(install, BothFlagsRun.class);
        assertTrue(out.contains("NETWORK /trees/config/connections/bacnetrnet"), out);
        assertTrue(out.contains("SERVICEPORT true"), out);
        assertTrue(out.contains("STATUS 200") && out.contains("state=\"Rnet: Not connected\""), out);
        assertTrue(out.contains("STOPPED true true"), out);
    }

    @Test
    void theNewSiteAndItsNetworkShowTheirNames(@TempDir File install) throws Exception
    {
        // Runs the both-flags program again, only to read the NAMES line with the display names of
        // the site and its network.
        String out = ServerStartTest.run(install, BothFlagsRun.class);
        assertTrue(out.contains("NAMES New IVU site/New IVU bnet"), out);
    }
}
