/*
 * Runs server scenarios as main classes in a child JVM, each started from a fresh copy of the
 * install directory, and checks the marker lines they print. ServerRun.start is the shared setup:
 * it sets the licence and a free loopback web port, creates the system with optional SystemSetup
 * nodes, starts ServerAppMode and creates an operator whose password the browser login and the
 * pop-up client use later. AlarmsRun raises alarms from a system error and from a simulated BACnet
 * device and acknowledges them; PopupRun configures the pop-up server and waits for the client
 * that the pop-up test starts after reading the port it prints. run, start and builder launch
 * every child: the working directory is the copy, program data sits inside it, output is merged,
 * and each run has a 120-second limit.
 */
package com.callazo.green.core.main;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterFactory;
import com.callazo.green.addonsupport.alarmmanager.AlarmManager;
import com.callazo.green.addonsupport.alarmmanager.impl.AlarmImpl;
import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.LoopbackPair;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.objects.MSValueObject;
import com.callazo.green.comm.objects.NotificationClassObject;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.commissioningtree.nodes.Site;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.event.EventServices;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.CoreRARecordManager;
import com.callazo.green.core.repactions.PopupRARequestProcessor;
import com.callazo.green.core.ui.TomcatLauncher;
import com.callazo.green.popup.Main;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.web.util.SimpleConverter;
import com.callazo.green.webserver.WebserverSettingsManager;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The server mode behind the licence check, in a JVM of its own started in a copy of the
 * installation, on a Derby system created there and opened as the server opens an existing one.
 * It brings up its subsystems in order (event services, trends, field communications, the web
 * server on a loopback port), stops them, and the application ends through CoreApp.shutdown.
 * While it runs, system alarms reach the alarm list and are acknowledged through the add-on alarm
 * manager and through the web UI's alarm action; with the alarm pop-up server switched on, an
 * alarm action sends an alarm to the pop-up client program connected to it.
 */
class ServerStartTest
{
    /** Runs in the child JVM, whose working directory is the installation. */
    public static class ServerRun
    {
        /**
         * Set by start and read by AlarmsRun to build the browser's root URL, so it is only valid
         * after start has run.
         */
        static int webPort;

        /** Starts the server on a new system; the licence as the server's jobs need it. */
        static ServerAppMode start() throws Exception
        {
            // With a null setup, start skips the tools-mode open of the database and the server
            // opens the system exactly as created.
            return start(null);
        }

        /** The same, with the new system's nodes given by setup before the server opens it. */
        static ServerAppMode start(SystemSetup setup) throws Exception
        {
            // The configuration entries switch on the features the scenarios need: BACnet events
            // and protocol, and pop-up reporting actions.
            LicensedState.begin("WC", "WS", "8.0", "product.config.events=bacnet", "product.config.reportingactions=popup",
                "product.config.protocols=bacnet");
            webPort = freePort();
            // loadConfig runs before the changes so the other web settings are kept. The file is
            // written before ServerAppMode starts, so the web server comes up on this port at
            // 127.0.0.1.
            WebserverSettingsManager settings = new WebserverSettingsManager();
            settings.loadConfig();
            settings.setPortNumber(webPort);
            settings.setAddressString("127.0.0.1");
            settings.writeConfig();
            CoreTestSystems.create("site");
            if (setup != null)
            {
                // The system is opened in tools mode only long enough for setup to write its
                // nodes, and closed again before ServerAppMode opens it as an existing system.
                CoreDatabaseServer.open("site", false, true, CoreDatabaseServer.TOOLS_MODE);
                try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
                {
                    setup.setUp(session);
                    session.commit();
                }
                // After the session commit, commitRootToDB writes the root session to the
                // database, so the nodes are stored before close.
                CoreDataSession.getRootSession().commitRootToDB();
                CoreDatabaseServer.close();
            }
            ServerAppMode mode = new ServerAppMode();
            // The operator is created only after start, on the running server's system.
            mode.start();
            // an operator of the administrator role, as the web UI makes one
            new CreateOperatorFromIdentity().create(new FederatedIdentity()
            {
                public String getLoginId() { return "alice"; }
                public String getDisplayName() { return "Alice"; }
                public String getSubjectId() { return "alice"; }
                public Set<String> getRoles() { return Set.of("administrator"); }
            });
            try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
            {
                // The browser login and the pop-up client both log in with this password.
                Operator.getOperatorNode(cs, "alice").getExpectedChild("password").setValueString("Secret-1");
                cs.commit();
            }
            return mode;
        }

        static void stop(ServerAppMode mode)
        {
            // run asserts that the child exits with exactly the normal shutdown code, so every
            // scenario must end through this shutdown.
            mode.stop();
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
        }

        /**
         * Prints a RUNNING line with four subsystem flags while the server is up, then a STOPPED
         * line with the count of running subsystems and whether the database is still available.
         * The test expects "0 false".
         */
        public static void main(String[] args) throws Exception
        {
            ServerAppMode mode = start();
            SubsystemManager subsystems = CoreApp.getSubsystemManager();
            System.out.println("RUNNING events=" + subsystems.isSubsystemRunning(EventServices.class)
                + " trends=" + ServiceManager.isServiceRunning("TrendHistorianService")
                + " comm=" + subsystems.isSubsystemRunning(FieldComm.class)
                + " web=" + subsystems.isSubsystemRunning(TomcatLauncher.class));
            mode.stop();
            System.out.println("STOPPED " + subsystems.getAllRunningSubsystems().size() + " " + CoreDatabaseServer.isDatabaseAvailable());
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
        }
    }

    /** Nodes given to the new system before the server opens it. */
    interface SystemSetup
    {
        void setUp(CoreDataSession session) throws Exception;
    }

    /**
     * Raises a system alarm, and has a second BACnet stack of this project, as a device on the
     * server's BACnet/IP network (loopback, the stack's test port), report an alarm of a
     * multi-state value; acknowledges the first through the add-on API, the second through the web
     * UI.
     */
    public static class AlarmsRun
    {
        static final byte[] SERVER_IP = {127, 0, 0, 1};
        /**
         * Matches the MAC address given to dev2 in the setup, and is the address the simulated
         * device is started on.
         */
        static final byte[] DEVICE_IP = {127, 0, 0, 5};

        public static void main(String[] args) throws Exception
        {
            ServerAppMode mode = ServerRun.start(session -> {
                // The server's device instance 1001 is the instance in the object id that
                // reportAlarmFromDevice binds and names as the notification recipient.
                session.getExpectedNode("/trees/config/system/device_instance").setValueString("1001");
                CoreNode network = session.getExpectedNode("/defs/master/bacnet/new_network")
                    .clone(Site.createSite(session.getExpectedNode("/trees/network")).getNode(), "ipnet");
                network.setAttribute(CoreNode.NETWORK_NUMBER, "1");
                network.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
                // The connection settings are not children of the network node; they sit on the
                // node that the ~connection child's TARGET attribute points to.
                CoreNode conn = network.getChild("~connection").getCoreNodeAttribute(CoreNode.TARGET);
                conn.getChild("ip_address").setValueString("127.0.0.1");
                conn.getChild("subnetmask").setValueString("255.255.255.252");
                conn.getChild("port").setValueString(String.valueOf(LoopbackPair.PORT));
                CoreNode device = session.getExpectedNode("/defs/master/bacnet/new_device").clone(network, "dev2");
                device.setAttribute(CoreNode.DEFINITION, "/defs/master/bacnet/new_device");
                device.setAttribute(CoreNode.ACCESS_TYPE, "bacnet");
                // Instance 202 and the MAC address must agree with startSimulated and with the
                // "DEV:202" target of every write.
                device.setAttribute(CoreNode.INSTANCE_NUMBER, "202");
                device.setAttribute(CoreNode.MAC_ADDRESS, "127.0.0.5:" + LoopbackPair.PORT);
                device.createChild((short) 253, "driver");
            });
            // The manager works on the operator's own user connection, so acknowledgements made
            // through it record that operator, whose login name the printed line shows.
            AlarmManager alarms = AlarmManager.getAlarmManager(DirectAccess.getDirectAccess().getUserSystemConnection(Operator.getOperator("alice")));

            EventRequestProcessor.systemError(EventRequestProcessor.SYSTEM_ERROR, "Pump failed", "The pump failed", 0);
            Alarm pump = waitForAlarm(alarms, "Pump failed");
            pump.doAcknowledge();
            // The refreshed alarm replaces the one read before the acknowledge, so the printed
            // state reflects it.
            pump = alarms.refresh(pump);
            System.out.println("ADDON-ACK " + pump.isAcknowledged() + " " + pump.getAcknowledgingOperator().getLoginName());

            BACnetProtocol device = reportAlarmFromDevice();
            try
            {
                // the device's message text of a change to off-normal
                Alarm fault = waitForAlarm(alarms, "a1");
                System.out.println("BACNET " + fault.getTransitionToState() + " " + fault.isConfiguredToBeAcknowledged());
                Browser browser = new Browser("http://127.0.0.1:" + ServerRun.webPort);
                String wbs = browser.login("alice", "Secret-1");
                browser.send("/_common/servlet/lvl5/eventaction?wbs=" + wbs + "&type=ACK&view=0&startid=" + ((AlarmImpl) fault).getAlarmId());
                System.out.println("WEB-ACTION " + browser.code + " " + browser.body.contains("// finished ACK action"));
                // The web action's acknowledge is checked by polling up to 100 times 100 ms. The
                // refresh after the loop is printed whether or not the loop saw the acknowledge.
                for (int i = 0; i < 100 && !alarms.refresh(fault).isAcknowledged(); i++)
                    Thread.sleep(100);
                fault = alarms.refresh(fault);
                System.out.println("WEB-ACK " + fault.isAcknowledged() + " " + fault.getAcknowledgingOperator().getLoginName());
            }
            finally
            {
                // Stops the simulated stack on every path, including a failed wait, before the
                // server is shut down.
                device.stop();
            }
            ServerRun.stop(mode);
        }

        /**
         * The device's notification class sends confirmed notifications to the server; its
         * multi-state value reports an alarm in state 2. Both are set up by writes from the
         * server's BACnet/IP connection; then the value is written to 2.
         */
        static BACnetProtocol reportAlarmFromDevice() throws Exception
        {
            // Waits up to 10 seconds for the BACnet/IP connection; the loop ends after that
            // whether or not it reached CONNECTED.
            Connection conn = ConnectionManager.getConnection("bacnetip");
            for (int i = 0; i < 100 && conn.getState() != Connection.CONNECTED; i++)
                Thread.sleep(100);
            try (CoreDataSession session = CoreDataSession.open())
            {
                // Binds the dev2 node from the setup, found under the first site of /trees/network
                // that has an ipnet child; get throws if no such site exists.
                StaticBindingUtility.bindDevice(session.getExpectedNode("/trees/network").getChildren().stream()
                        .filter(site -> site.hasChild("ipnet")).findFirst().get().getExpectedChild("ipnet").getExpectedChild("dev2"));
            }
            BACnetProtocol device = LoopbackPair.startSimulated("dev2", DEVICE_IP, 202);
            // Gives the simulated device the server's address for the server's device object
            // (instance 1001), so its notifications reach the server.
            LoopbackPair.bind(device, BACnet.makeObjid(8, 1001), SERVER_IP);
            device.getDevice().addLocalObject(new NotificationClassObject(1));
            MSValueObject value = new MSValueObject(1);
            Properties alarming = new Properties();
            // Without this property the multi-state value would not be loaded as alarming.
            alarming.setProperty("MSV.1.supports_alarms", "true");
            value.loadProperties(alarming);
            device.getDevice().addLocalObject(value);
            // The value is started on the device's server only after it has been added to the
            // device.
            value.start(device.getServer());

            // One recipient entry, encoded field by field in order; its object id is the server's
            // device, so the notification class reports to the server.
            ASNBuffer recipient = new ASNBuffer(40);
            recipient.encodeBitString(-1, new byte[]{1, 1, 1, 1, 1, 1, 1}, 7);
            recipient.encodeTime(-1, new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255}, 4);
            recipient.encodeTime(-1, new byte[]{(byte) 255, (byte) 255, (byte) 255, (byte) 255}, 4);
            recipient.encodeObjectId(0, BACnet.makeObjid(8, 1001));
            recipient.encodeUnsigned(-1, 1);
            recipient.encodeBoolean(-1, true);
            recipient.encodeBitString(-1, new byte[]{1, 1, 1}, 3);
            write(conn, "NC:1", 102, recipient);
            // The same all-ones three-bit string is written to one property of the notification
            // class and one of the value.
            ASNBuffer all = new ASNBuffer(8);
            all.encodeBitString(-1, new byte[]{1, 1, 1}, 3);
            write(conn, "NC:1", 1, all);
            write(conn, "MSV:1", 35, all);
            // The two writes of 2 come last, so by the time the value changes, the notification
            // class and the alarm setup written above are in place.
            ASNBuffer two = new ASNBuffer(8);
            two.encodeUnsigned(-1, 2);
            write(conn, "MSV:1", 7, two);
            write(conn, "MSV:1", 85, two);
            return device;
        }

        static void write(Connection conn, String object, int property, ASNBuffer value) throws Exception
        {
            // Each write goes through the server connection's client service to DEV:202 with array
            // index -1. A failed write throws out of reportAlarmFromDevice.
            BACnetServiceUtility.writeProperty(conn.getClientService(), conn.getTuningParameter(TuningParameter.DOSYNC),
                "DEV:202", object, property, -1, 16, value);
        }

        /**
         * Makes up to 100 rounds 100 ms apart, about 10 seconds. Each round walks all alarms under
         * an empty filter and returns the first whose short text matches exactly. The
         * AssertionError keeps the child from reaching its normal shutdown, so run's exit-code
         * check fails.
         */
        static Alarm waitForAlarm(AlarmManager alarms, String shortText) throws InterruptedException
        {
            for (int i = 0; i < 100; i++)
            {
                for (Iterator<Alarm> it = alarms.getAlarms(AlarmFilterFactory.newInstance().create()); it.hasNext(); )
                {
                    Alarm alarm = it.next();
                    if (alarm.getShortText().equals(shortText))
                        return alarm;
                }
                Thread.sleep(100);
            }
            throw new AssertionError("no alarm " + shortText);
        }
    }

    /** A browser session of the web UI: its cookie and the last answer. */
    static class Browser
    {
        final String root;
        /**
         * Holds only the "JSESSIONID=value" part of the last such Set-Cookie; code, location and
         * body are replaced by every send.
         */
        String cookie;
        int code;
        String location;
        String body;

        Browser(String root)
        {
            this.root = root;
        }

        Browser send(String path) throws Exception
        {
            return send(path, null);
        }

        Browser send(String path, String form) throws Exception
        {
            HttpURLConnection http = (HttpURLConnection) new URL(root + path).openConnection();
            // Redirects are not followed, so login can read the Location of the redirect that
            // follows a successful login.
            http.setInstanceFollowRedirects(false);
            http.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
            if (cookie != null)
                http.setRequestProperty("Cookie", cookie);
            if (form != null)
            {
                // With a form, the body is written as the request body; without one, the request
                // has no body.
                http.setDoOutput(true);
                http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            code = http.getResponseCode();
            location = http.getHeaderField("Location");
            for (String set : http.getHeaderFields().getOrDefault("Set-Cookie", List.of()))
                if (set.startsWith("JSESSIONID="))
                    cookie = set.substring(0, set.indexOf(';'));
            // Answers of 400 and above are read from the error stream, so body always holds the
            // last answer's text, even for failures.
            body = new String((code < 400 ? http.getInputStream() : http.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            return this;
        }

        /** Logs in at the login page as its script does; returns the browser session id of the main page. */
        String login(String name, String password) throws Exception
        {
            // The first request loads the login page, which gives the session cookie and the
            // hidden fields that field reads from body.
            send("/~index");
            // The password goes through SimpleConverter before URL encoding, as the page's script
            // converts it.
            send("/~index", "name=" + name + "&pass=" + URLEncoder.encode(new SimpleConverter().convert(password), StandardCharsets.UTF_8)
                    + "&login-auth-tok=" + field("login-auth-tok") + "&login-tracker=" + field("login-tracker"));
            assertTrue(location != null && location.startsWith("/_common/lvl5/main.jsp?wbs="), location + " " + body);
            // Keeps only the number after wbs=, which may be negative;
            // "/_common/lvl5/main.jsp?wbs=-42&x=1" gives "-42".
            return location.replaceAll(".*wbs=(-?[0-9]+).*", "$1");
        }

        private String field(String name)
        {
            // Expects the name attribute directly followed by the value attribute; any other order
            // fails the assertion.
            Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(body);
            assertTrue(m.find(), name + " in " + body);
            return m.group(1);
        }
    }

    /**
     * Switches the alarm pop-up server on and gives the geographic root an alarm action that pops
     * alarms up for alice; once her client is connected, raises an alarm and reports how the
     * action ended.
     */
    public static class PopupRun
    {
        public static void main(String[] args) throws Exception
        {
            ServerAppMode mode = ServerRun.start();
            int popupPort = freePort();
            try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
            {
                CoreNode popup = cs.getExpectedNode("/trees/config/system/alarm_popup");
                popup.getExpectedChild("enabled").setBooleanAttribute(CoreNode.VALUE, true);
                popup.getExpectedChild("ip_address").setValueString("127.0.0.1");
                popup.getExpectedChild("port").setIntAttribute(CoreNode.VALUE, popupPort);
                // The action is cloned from the pop-up template into the notifications of the
                // geographic root, and its "to" entry names the operator node as user group with
                // must_notify on.
                CoreNode actions = EventConfigManager.getOrCreateEventNotifications(cs.getExpectedNode("$geo"));
                CoreNode action = cs.getExpectedNode("/defs/core/#notificationclones/popupra").clone(actions);
                CoreNode to = action.getExpectedChild("parameters").getExpectedChild("to").createNewChild();
                to.getExpectedChild("user_group").setCoreNodeAttribute(CoreNode.TARGET, Operator.getOperatorNode(cs, "alice"));
                to.getExpectedChild("must_notify").setBooleanAttribute(CoreNode.VALUE, true);
                cs.commit();
            }
            // what the system settings page does when the pop-up settings change
            PopupRARequestProcessor.handleAlarmServerSettingsChanged(null);
            PopupRARequestProcessor popups = (PopupRARequestProcessor) ServiceManager.lookupProcessor("PopupRA");
            // The test reads the port from the second word of this line to start the client, so
            // the line must begin with "POPUP ".
            System.out.println("POPUP " + popupPort + " " + popups.isAlarmServerStarted());

            // Waits up to 300 times 100 ms, 30 seconds, for the client to connect before the alarm
            // is raised.
            for (int i = 0; i < 300 && popups.getCurrentConnections().isEmpty(); i++)
                Thread.sleep(100);
            System.out.println("CLIENTS " + popups.getCurrentConnections());
            EventRequestProcessor.systemError(EventRequestProcessor.SYSTEM_ERROR, "Boiler failed", "The boiler failed", 0);
            Alarm boiler = AlarmsRun.waitForAlarm(AlarmManager.getAlarmManager(DirectAccess.getDirectAccess().getRootSystemConnection()), "Boiler failed");
            CoreRARecord action = null;
            // Polls for up to 10 seconds, reading the first action record of the alarm each time,
            // until that record is RA_COMPLETED. If no record appears, "null" is printed.
            for (int i = 0; i < 100 && (action == null || action.getStatusCode() != CoreRARecord.RA_COMPLETED); i++)
            {
                Thread.sleep(100);
                List<CoreRARecord> records = CoreRARecordManager.getEventRAs(((AlarmImpl) boiler).getAlarmId());
                action = records.isEmpty() ? null : records.get(0);
            }
            System.out.println("ACTION " + (action == null ? null : action.getStatusText()));
            ServerRun.stop(mode);
        }
    }

    @Test
    void serverModeStartsSubsystemsAndShutsDown(@TempDir File install) throws Exception
    {
        String out = run(install, ServerRun.class);
        assertTrue(out.contains("RUNNING events=true trends=true comm=true web=true"), out);
        // After mode.stop no subsystem is running and the database is closed.
        assertTrue(out.contains("STOPPED 0 false"), out);
    }

    @Test
    void alarmsAreAcknowledgedThroughTheAddOnApiAndTheWebUi(@TempDir File install) throws Exception
    {
        String out = run(install, AlarmsRun.class);
        assertTrue(out.contains("ADDON-ACK true alice"), out);
        assertTrue(out.contains("BACNET OFF_NORMAL true"), out);
        assertTrue(out.contains("WEB-ACTION 200 true"), out);
        assertTrue(out.contains("WEB-ACK true alice"), out);
    }

    @Test
    void anAlarmPopsUpAtAConnectedClient(@TempDir File install) throws Exception
    {
        // The test is skipped rather than failed when no display is available.
        assumeTrue(System.getenv("DISPLAY") != null, "the pop-up client needs a display");
        FileUtils.copyDirectory(new File("install"), install);
        Process server = start(install, "-Djava.awt.headless=true", PopupRun.class.getName());
        Process client = null;
        try
        {
            BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            String port = null;
            // Reads server lines until the POPUP line is seen; if the stream ends first, port
            // stays null and the next assertion fails.
            for (String line; port == null && (line = lines.readLine()) != null; )
            {
                out.append(line).append('\n');
                if (line.startsWith("POPUP "))
                    port = line.split(" ")[1];
            }
            assertNotNull(port, out.toString());
            // the pop-up client program, as its launch file starts it from the installation
            client = builder(install, "-Djava.awt.headless=false", Main.class.getName(), "host:127.0.0.1", "port:" + port, "user:alice", "pass:Secret-1")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The rest of the server output is drained on another thread, so the server cannot
            // block on a full pipe while this thread waits for it to end.
            CompletableFuture<String> rest = CompletableFuture.supplyAsync(() -> {
                StringBuilder read = new StringBuilder();
                try
                {
                    for (String line; (line = lines.readLine()) != null; )
                        read.append(line).append('\n');
                }
                catch (IOException e)
                {
                    read.append(e);
                }
                return read.toString();
            });
            boolean ended = server.waitFor(120, TimeUnit.SECONDS);
            if (!ended)
                server.destroyForcibly();
            // rest.get returns once the server's output closes, which a forced destroy also brings
            // about.
            out.append(rest.get());
            assertTrue(ended, out.toString());
            assertTrue(out.toString().contains("POPUP " + port + " true"), out.toString());
            assertTrue(out.toString().contains("CLIENTS [alice@127.0.0.1]"), out.toString());
            assertTrue(out.toString().contains("ACTION Popup alarm was sent successfully."), out.toString());
        }
        finally
        {
            server.destroy();
            if (client != null)
                client.destroy();
        }
    }

    /** Runs a main class of this test in a copy of the installation and returns what it printed. */
    static String run(File install, Class<?> main) throws Exception
    {
        // Copies the install directory, relative to the test's working directory, so each run
        // starts on its own installation.
        FileUtils.copyDirectory(new File("install"), install);
        Process p = start(install, "-Djava.awt.headless=true", main.getName());
        // Output is drained asynchronously so the child cannot block on a full pipe. output.get
        // returns when the stream closes, after the child ends or is destroyed.
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            try
            {
                return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                return e.toString();
            }
        });
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        String out = output.get();
        assertEquals(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW.getCode(), p.exitValue(), out);
        return out;
    }

    private static Process start(File install, String headless, String main) throws Exception
    {
        return builder(install, headless, main).start();
    }

    private static ProcessBuilder builder(File install, String headless, String main, String... args)
    {
        // Uses the java of the running JVM. Program data is placed inside the copied installation,
        // and extra arguments follow the main class.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            headless, "-Dcjprogramdata.dir=" + new File(install, "programdata"), "-cp", classPath(), main));
        cmd.addAll(List.of(args));
        // The copy is the working directory, and merged output lets a single stream carry both the
        // marker lines and any errors.
        return new ProcessBuilder(cmd).directory(install).redirectErrorStream(true);
    }

    static int freePort() throws Exception
    {
        // Port 0 picks a free port. The socket is closed before the number is used, so the port is
        // only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static String classPath()
    {
        // The LinkedHashSet drops duplicate paths and keeps the order in which they were first
        // seen: loader URLs first, then java.class.path entries.
        Set<String> cp = new LinkedHashSet<String>();
        for (ClassLoader l = ServerStartTest.class.getClassLoader(); l != null; l = l.getParent())
            if (l instanceof URLClassLoader)
                for (URL url : ((URLClassLoader) l).getURLs())
                    cp.add(new File(url.getPath()).getAbsolutePath());
        for (String s : System.getProperty("java.class.path").split(File.pathSeparator))
            cp.add(new File(s).getAbsolutePath());
        return String.join(File.pathSeparator, cp);
    }
}
