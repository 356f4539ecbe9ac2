package com.callazo.green.core.comm;

import com.callazo.green.comm.cmnet.CMnetStationStandIn;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventRequestContainer;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.process.TelnetUserSession;
import com.callazo.green.core.sched.CMnetResolver;
import com.callazo.green.core.sched.Schedule;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleDate;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.serviceframework.ServiceStatusObservable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A CMnet/IP connection of a Derby system, behind the licence check, to a CMnet/IP gateway
 * (site 1, gateway 95) stood in on 127.0.0.2: who-are-you through the shell's cmnet command, a
 * point of a status file and a special value of module memory read and written, alarms and
 * trends collected when the gateway says it holds some, an equipment's occupancy schedule written
 * to its program, and the gateway's driver parameters downloaded.
 */
class CMnetIPConnectionTest
{
    /** The gateway's who-are-you answer, as the tree's own CMnet test stack scripts it. */
    private static final String WRU = "01221FF31AB01E0103AC100C9528280000000E0203CMN0300040DCEM 6.01d:001";

    /**
     * Created at the end of setup and closed in back; the tests read the commands it received from
     * its commands field.
     */
    private static CMnetStationStandIn station;
    /**
     * Filled by the EventRequestProcessor recorder and drained with a 10 s timeout by the alarm
     * test.
     */
    private static final BlockingQueue<CJServiceRequest> events = new LinkedBlockingQueue<CJServiceRequest>();
    /**
     * Filled by the TrendHistorianService recorder in the same way.
     */
    private static final BlockingQueue<CJServiceRequest> trendEvents = new LinkedBlockingQueue<CJServiceRequest>();
    /**
     * Set by the first alarm query. Every later alarm query then gets only the trailing N. It is
     * volatile so the change is seen by whatever thread calls answer next.
     */
    private static volatile boolean alarmsSent = false;

    @BeforeAll
    static void system() throws Exception
    {
        // The licence enables both the cmnet protocol and cmnet events; the connection, the alarm
        // collection and the trend collection all depend on it.
        LicensedState.begin("WC", "WS", "8.0", "product.config.protocols=cmnet", "product.config.events=cmnet");
        CoreTestSystems.enter();
        CoreTestSystems.create("cmnet1");
        // The system is opened in server mode before it is written, so the same database is the
        // one that field communications later work on.
        CoreDatabaseServer.open("cmnet1", false, true, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode("/trees/config/system/device_instance").setValueString("1001");
            CoreNode conn = session.getExpectedNode("/trees/config/connections").createChild((short) 4, "cmnetip");
            conn.setAttribute(CoreNode.DEFINITION, "/defs/core/connectionclones/cmnetip");
            conn.setAttribute(CoreNode.DISPLAY_NAME, "CMnet/IP");
            // The connection's own address, mask, port and station number, and its poll interval.
            // Each value is stored as a string on a child node.
            for (String[] p : new String[][]{{"ip_address", "127.0.0.1"}, {"subnetmask", "255.0.0.0"}, {"port", "47807"}, {"station", "1"}, {"poll_interval", "3600"}})
                conn.createChild((short) 407, p[0]).setValueString(p[1]);
            conn.createChild((short) 401, "disable_field_events").setValueString("false");
            CoreNode tuning = conn.createChild((short) 4, "tuningparams");
            // Tuning values for the connection, written the same way as children of tuningparams.
            for (String[] p : new String[][]{{"dosync", "10000"}, {"timeout", "1000"}, {"retries", "1"}, {"cmnet_grabnet", "1000"}, {"cmnet_newtrend_register", "3600000"}})
                tuning.createChild((short) 403, p[0]).setValueString(p[1]);

            CoreNode site = session.getExpectedNode("/trees/network").createChild((short) 105, "site");
            // Site number 1 is the first number of "cmnet address 1 95" in the shell test and the
            // first number of the alarm's "(1,95,1,2)".
            site.setAttribute(CoreNodeConstants.SITE_NUMBER, "1");
            CoreNode network = site.createChild((short) 300, "cmnet");
            // This link child ties the network to the connection node built above; it is the route
            // from the gateway to the CMnet/IP connection.
            network.createChild((short) 3, "~connection").setAttribute(CoreNode.TARGET, conn.getPath());
            CoreNode gateway = network.createChild((short) 305, "gw95");
            // The gateway's number, 95, appears as the second number of the shell's address and
            // the alarm text.
            gateway.setAttribute(CoreNodeConstants.MAC_ADDRESS, "95");
            // the gateway's IP address (ip3 is the first octet) and its station name
            CoreNode driver = gateway.createChild((short) 4, "driver");
            CoreNode netp = driver.createChild((short) 4, "legacy_fb").createChild((short) 4, "parameters").createChild((short) 4, "cmsp").createChild((short) 4, "netp");
            netp.createChild((short) 407, "scpe").setValueString("");
            CoreNode cstm = netp.createChild((short) 4, "cstm");
            String[] ip = {"127", "0", "0", "2"};
            for (int i = 0; i < 4; i++)
                cstm.createChild((short) 403, "ip" + (3 - i)).setValueString(ip[i]);
            // Turning the default IP off makes the driver's own stored address the one that
            // applies.
            driver.createChild((short) 4, "device").createChild((short) 401, "use_default_ip").setValueString("false");

            // the driver's program: one parameter, a 2 byte number at offset 8 of the parameter file
            CoreNode gcp = session.getExpectedNode("/defs/gcps").createChild((short) 200, "drv");
            // The program's declaration is named mb, like the driver's child that holds parameter
            // p, and its execution part links to that declaration.
            CoreNode declaration = gcp.createChild((short) 4, "mb");
            gcp.createChild((short) 4, "execution").createChild((short) 3, "mb").setAttribute(CoreNode.TARGET, declaration.getPath());
            driver.setAttribute(CoreNode.DEFINITION, gcp.getPath());
            // A parameter file of 12 bytes, so the 2-byte value at offset 8 fits inside it.
            driver.setAttribute(CoreNodeConstants.PARFILESIZE, "12");
            CoreNode parameter = driver.createChild((short) 4, "mb").createChild((short) 403, "p");
            parameter.setAttribute(CoreNodeConstants.ACCESS, "par,2,normal,0,0;cmnet,?,?,?,?,8");
            // 258 is 0x0102, the last four hex digits the driver parameter download test expects.
            parameter.setValueString("258");
            parameter.setFlag(CoreNodeConstants.IS_DOWNLOADED, true);

            // points of an equipment: a real at offset 4 of the status file of program 2 of module 1,
            // and a 2 byte special value at memory address 0x100 of module 1
            CoreNode equipment = gateway.createChild((short) 302, "eq2");
            // an equipment is stored with its control program (it is a delta master of its definition)
            equipment.setAttribute(CoreNode.DEFINITION, session.getExpectedNode("/defs/master/cmnet/equdef").clone(session.getExpectedNode("/defs/equipment"), "eq2").getPath());
            equipment.setAttribute(CoreNodeConstants.INSTANCE_NUMBER, "2");
            CoreNode point = equipment.createChild((short) 404, "pt");
            point.setAttribute(CoreNodeConstants.ACCESS, "stat,4,real,0,0;cmnet,1,95,1,2,4");
            point.setFlag(CoreNodeConstants.IS_DOWNLOADED, true);
            CoreNode special = equipment.createChild((short) 403, "sp");
            // 256 in the access string is the 0x100 address named in the comment above.
            special.setAttribute(CoreNodeConstants.ACCESS, "special,2,normal;cmem,1,95,1,0,256");
            special.setFlag(CoreNodeConstants.IS_DOWNLOADED, true);
            session.commit();
        }

        station = new CMnetStationStandIn("127.0.0.2", CMnetIPConnectionTest::answer);
        // Both recorders are registered before field communications start, under the service names
        // the event and trend requests are sent to.
        ServiceManager.addService(recorder("EventRequestProcessor", events));
        ServiceManager.addService(recorder("TrendHistorianService", trendEvents));
        assertTrue(CoreApp.getSubsystemManager().startSubsystem(FieldComm.class));
    }

    /**
     * The gateway: who it is, an alert alarm and a trend notice held once, a status file whose
     * bytes 4..7 are the real 10.0, memory whose bytes 0x100..0x101 are 258; any other command
     * is taken without a reply text.
     */
    private static String answer(String command)
    {
        // Matches each command text exactly. A command that differs in any character falls to the
        // default and gets an empty reply.
        switch (command)
        {
            case "z005F0":
                return WRU;
            case "z005FA14":
                // Only the first alarm query gets the alert record. Every later one gets just N,
                // so an alarm can be collected only once per run.
                if (alarmsSent)
                    return "N";
                alarmsSent = true;
                // alert A12 of program 2 of module 1, no date, critical, one latched value (1.5)
                return "A" + "01" + "02" + "0000" + "0000" + "00" + "04" + "03" + "A12" + "01" + "3FC00000" + "N";
            case "z005FG":
                // The record named TREND is the answer to the query the trend test expects to see
                // sent, z005FG.
                return "A" + "01" + "02" + "0000" + "0000" + "00" + "00" + "05" + "TREND" + "00" + "N";
            case "012US00040004":
                // 41200000 is the IEEE 754 single-precision bit pattern of 10.0, the value
                // pointIsReadAndWritten expects after its upload.
                return "41200000";
            case "010UM0001000002":
                // 0x0102 is 1*256+2 = 258, the value specialValueIsReadAndWritten expects after
                // its upload.
                return "0102";
            default:
                return "";
        }
    }

    private static ServiceFactory recorder(String name, BlockingQueue<CJServiceRequest> into)
    {
        // Each recorder's request processor adds every request to its queue and returns 0;
        // initialize, terminate and the status observer do nothing.
        return new ServiceFactory(name, 1)
        {
            public RequestProcessor createRequestProcessor()
            {
                return new RequestProcessor<CJServiceRequest>()
                {
                    public void initialize() {}
                    public int processRequest(CJServiceRequest request) { into.add(request); return 0; }
                    public void terminate() {}
                    public void setStatusObserver(ServiceStatusObservable statusObserver) {}
                    public String getDiagnosticInfo() { return null; }
                };
            }
        };
    }

    @AfterAll
    static void back() throws Exception
    {
        CoreApp.getSubsystemManager().stopAllSubsystems();
        ServiceManager.stop("EventRequestProcessor");
        ServiceManager.stop("TrendHistorianService");
        if (station != null)
            station.close();
        CoreTestSystems.leave();
    }

    private static CoreNode gateway(CoreDataSession session)
    {
        return session.getExpectedNode("/trees/network/site/cmnet/gw95");
    }

    @Test
    void whoAreYouThroughTheShell() throws Exception
    {
        // The commands run in order: move to the gateway node, connect, address site 1 gateway 95,
        // then ask who-are-you. The three expected texts are how the shell prints the gateway's
        // fixed who-are-you answer.
        String out = shell("cd /trees/network/site/cmnet/gw95; cmnet connect; cmnet address 1 95; cmnet wru");
        assertTrue(out.contains("WRU:  WRU Command: (1,95,-1,-1,-1,-1)date: 8179"), out);
        assertTrue(out.contains("ipAddress=172.16.12.149"), out);
        assertTrue(out.contains("systemName=CMN version=CEM 6.01d:001"), out);
    }

    @Test
    void pointIsReadAndWritten() throws Exception
    {
        // OPEN_USEFIELD gives the session a field data session, through which the upload and the
        // download are made.
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE | CoreDataSession.OPEN_USEFIELD))
        {
            CoreNode point = session.getExpectedNode("/trees/network/site/cmnet/gw95/eq2/pt");
            session.getFieldDataSession().doUpload(point, true, true, 20);
            assertEquals(10.0f, ((CoreRealNode) point).getValue());

            ((CoreRealNode) point).setValue(2.5f);
            // The download is only checked after the session is closed: waitFor watches for the
            // download end and then looks for the data command.
            session.getFieldDataSession().downloadNow(point);
        }
        // the real 2.5 at offset 4 of program 2's status file, then the download end
        waitFor(() -> station.commands.contains("012DE"));
        assertTrue(station.commands.contains("012DP00040440200000"), station.commands.toString());
    }

    @Test
    void specialValueIsReadAndWritten() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE | CoreDataSession.OPEN_USEFIELD))
        {
            CoreNode special = session.getExpectedNode("/trees/network/site/cmnet/gw95/eq2/sp");
            session.getFieldDataSession().doUpload(special, true, true, 20);
            assertEquals("258", special.getValueString());

            // 772 is 0x0304, the last four hex digits of the command that waitFor expects.
            special.setValueString("772");
            session.getFieldDataSession().downloadNow(special);
        }
        // 772 at memory address 0x100 of module 1
        waitFor(() -> station.commands.contains("010DM0001000304"));
    }

    @Test
    void alarmsAndTrendsAreCollectedWhenTheGatewaySaysSo() throws Exception
    {
        ConnectionManager.connectTo(gateway(CoreDataSession.open()));
        station.send("-U005F0001");
        // Waits up to 10 s. The failure message includes every command the gateway got, to show
        // how far collection went.
        CJServiceRequest alarm = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(alarm, "no alarm collected; the gateway got " + station.commands);
        CoreEventRecord record = ((EventRequestContainer) alarm.getArgs()).getEventRecord();
        assertEquals("A12", record.getAlertId());
        assertTrue(record.getCritical());
        assertEquals("Legacy Alarm: (1,95,1,2) Alert Id=A12", record.getMessageText());

        // A second unsolicited message, after which a trend request should reach the trend
        // recorder and z005FG should have been sent.
        station.send("-U005F0002");
        assertNotNull(trendEvents.poll(10, TimeUnit.SECONDS), "no trend notice; the gateway got " + station.commands);
        assertTrue(station.commands.contains("z005FG"), station.commands.toString());
    }

    @Test
    void occupancyScheduleIsWrittenToTheProgram() throws Exception
    {
        Calendar today = Calendar.getInstance();
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode equipment = session.getExpectedNode("/trees/network/site/cmnet/gw95/eq2");
            ScheduleDate data = (ScheduleDate) Schedule.getScheduleTemplate((short) 21, ScheduleCategory.OCCUPANCY, 0);
            // The template is dated today, with month+1 because Calendar months start at 0.
            data.setDate(new CJDateContent(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), CJDateContent.ANY));
            data.addTransition(new Schedule.Transition(new CJTimeContent(8, 0, 0, 0), "occupied"));
            data.addTransition(new Schedule.Transition(new CJTimeContent(17, 0, 0, 0), "unoccupied"));
            ScheduleUtility.addSchedule(equipment, data);
            // Committed before resolving, so the schedule is stored when ScheduleUtility looks it
            // up for the equipment.
            session.commit();

            // The occupancy category is found by reference name; orElseThrow fails the test if no
            // such category exists.
            ScheduleCategory occupancy = ScheduleCategory.getAllCategoryObjects(session).stream()
                    .filter(c -> c.getReferenceName().equals(ScheduleCategory.OCCUPANCY)).findFirst().orElseThrow();
            Connection connection = ConnectionManager.connectTo(equipment).getConnection();
            // as ScheduleResolutionManager asks a resolver for an equipment that has its own schedules
            CMnetResolver resolver = new CMnetResolver();
            // The resolved data for today is written straight to the equipment's program over the
            // connection, without waiting for any scheduler.
            resolver.applyResolvedSchedule(connection, equipment,
                    resolver.resolveScheduleData(equipment, ScheduleUtility.getSchedulesForNode(equipment, occupancy), occupancy));
        }
        // one period today (Monday is bit 0), 08:00 to 17:00, then the end of the block
        String day = String.format("%02X", 1 << ((today.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and (d+5)%7 maps Monday to bit 0 and
        // Sunday to bit 6. Wednesday, 4, gives 9%7=2 and the mask 04. 01E0 is 480 minutes (08:00)
        // and 03FC is 1020 minutes (17:00).
        assertTrue(station.commands.contains("012DK" + day + "01E0" + "03FC" + "FF01"), station.commands.toString());
    }

    @Test
    void driverParametersAreDownloaded() throws Exception
    {
        String out = shell("cd /trees/network/site/cmnet/gw95; cmnet connect; cmnet download d");
        assertTrue(out.contains("Starting driver parameter download..."), out);
        // the parameter file of program 15: the name, blank padded to 8 bytes, then 258 at offset 8
        waitFor(() -> station.commands.contains("010DE"));
        // The last four hex digits, 0102, are 258, the value of parameter p at offset 8.
        assertTrue(station.commands.contains("01FDP00000A" + "64726976657220200102"), station.commands.toString());
    }

    private interface Condition
    {
        boolean holds();
    }

    private static void waitFor(Condition condition) throws InterruptedException
    {
        // Checks up to 100 times, 100 ms apart, so about 10 s. It then asserts once more so a
        // timeout fails with the list of commands the gateway received.
        for (int i = 0; i < 100 && !condition.holds(); i++)
            Thread.sleep(100);
        assertTrue(condition.holds(), "the gateway got " + station.commands);
    }

    /** Runs a command line in the shell as the root operator; returns what it printed. */
    private static String shell(String commandLine) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CoreWriter writer = new CoreWriter(out, "test", CoreWriter.Type.TEXT);
        // NO_START keeps the process from running until its output and user are set below;
        // otherwise early output could go elsewhere.
        CoreProcess gsh = CoreProcess.init.exec("gsh", new String[]{"gsh", "-c", commandLine}, null, CoreProcess.NO_START);
        // Standard output and standard error share one writer, so the returned text holds both in
        // the order they were written.
        gsh.stdout = gsh.stderr = writer;
        gsh.setUser(new TelnetUserSession(Operator.getRootOperator(), "127.0.0.1", writer));
        gsh.start();
        gsh.waitFor();
        // Flushed before the bytes are read, so output still held in the writer is included in the
        // returned text.
        writer.flush();
        return out.toString(StandardCharsets.UTF_8);
    }
}
