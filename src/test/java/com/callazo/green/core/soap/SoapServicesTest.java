package com.callazo.green.core.soap;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.event.AlarmData;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.event.EventRequestServiceFactory;
import com.callazo.green.core.event.PropServEvent;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.trend.CoreMetaDataCriteriaBuilder;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendHistorianServiceFactory;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.report.layout.ReportCoreInstanceCreator;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.trendframework.TrendActionFactory;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import com.callazo.green.web.WebTestSystem;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SOAP web services of the server (embedded Tomcat on a loopback port, the root web app as
 * installed, SOAP over HTTP allowed in the web server settings), behind the licence check, called
 * as an Axis client calls them with the operator's name and password: an expression through
 * EvalService, the samples of a trend log through TrendService, the oldest unacknowledged alarm
 * through AlarmService, a report through ReportService, an expression with the operator's name and
 * password as parameters through EvalExpService, the system directory through SystemapiService, a
 * child system's alarm through PropServRAService; a wrong password is refused.
 */
class SoapServicesTest
{
    /**
     * Set once in start and read by the tests, which all share one running server.
     */
    private static File settings;
    private static String settingsBefore;
    private static long alarmId;
    private static long floorId;
    private static long linkId;
    private static long t0;

    @BeforeAll
    static void start() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0", "product.config.events=bacnet", "product.config.features=soap");
        // the web server setting the configuration tool's "set-webserver-options -soapoverhttp true" stores
        settings = new File(CJProductDirectories.getProgramPropertiesDir(), "settings.properties");
        settings.getParentFile().mkdirs();
        // A null value means the file did not exist, and stop then deletes it instead of restoring
        // its text.
        settingsBefore = settings.exists() ? Files.readString(settings.toPath()) : null;
        // The newline keeps the new setting from joining the last line of the earlier text.
        Files.writeString(settings.toPath(), (settingsBefore == null ? "" : settingsBefore + "\n") + "webserver.soapmode=allowsoapoverhttp\n");
        // The setting is written before the web system starts.
        WebTestSystem.start("soap1", "Secret-1", false);
        // a parent of hierarchical servers (the event processor reads it as it starts)
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The hierarchical password is the one the child alarm test sends.
            HSUtil.setEnabled(cs, true);
            HSUtil.setPassword(cs, "Hs-Secret-1");
            cs.commit();
        }
        // Added only after the parent setting is committed, so the event processor finds it as it
        // starts.
        ServiceManager.addService(new EventRequestServiceFactory());
        ServiceManager.addService(new TrendHistorianServiceFactory("TrendHistorianService"));
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode floor = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic"), "/defs/core/new_area", "floor1", true);
            floor.setDisplayName("Floor 1");
            CoreNode ahu = CloneNodeHelper.createChildByClone(floor, "/defs/master/bacnet/new_equipment", "ahu1", true);
            // an equipment is stored with its control program (it is a delta master of its definition)
            ahu.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(cs, "ahu").getPath());
            // its controller in the network tree, reached through the no-connect connection (as the
            // configuration tool's set-noconnect leaves a system)
            CoreNode site = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/network"), "/defs/master/generic/new_site", "site1", true);
            CoreNode network = CloneNodeHelper.createChildByClone(site, "/defs/master/bacnet/new_network", "net1", true);
            CoreNode device = CloneNodeHelper.createChildByClone(network, "/defs/master/bacnet/new_device", "dev1", true);
            device.setAttribute(CoreNode.ACCESS_TYPE, "bacnet");
            // The device and the equipment point at each other: the device's program child targets
            // the equipment, and the equipment names the device.
            device.createChild((short) 2, "program1_ahu1").setCoreNodeAttribute(CoreNode.TARGET, ahu);
            ahu.setCoreNodeAttribute(CoreNode.DEVICE, device);
            ahu.addToTrees(device.getTreeType());
            ConnectionManager.changeConnectionPointsTo(List.of(network.getExpectedChild("~connection")), ConnectionManager.getNoConnectPath(cs));
            // 20.25 is the value both Eval services must return.
            ahu.createChild((short) 4, "zone_temp").createChild((short) 404, "present_value").setValueString("20.25");
            CoreNode trend = ahu.createChild((short) 230, "zt_trend");
            ((CoreBooleanNode) trend.createChild((short) 401, "historical_trending_enable")).setValue(true);
            ((CoreBooleanNode) trend.createChild((short) 401, "log_enable")).setValue(true);
            floorId = floor.getDbid();
            // a child system's link, where the child's propagated alarms arrive
            linkId = CloneNodeHelper.createChildByClone(cs.getExpectedNode("/trees/geographic"), "/defs/core/new_serv", "child1", true).getDbid();
            new ReportCoreInstanceCreator().createReportInstance(floor, new ReportDefinition("alarms", "alarmlist", "Alarms", "default", null));
            // Committed before the trend's metadata is looked up by its path.
            cs.commit();

            // three samples of the last hour
            TrendDB trendDB = CoreDatabaseServer.getTrendDB();
            TrendActionFactory factory = trendDB.getDbActionFactory();
            DatabaseConnectionAdapter connector = trendDB.getBridge().getBridgeConnector();
            MetaDataObjectBean md = factory.createTrendDatasourcesInserter(connector).findOrCreateMetaData(new CoreMetaDataCriteriaBuilder(cs), trend.getPath(), true);
            List<CoreTrendRecord> samples = new ArrayList<>();
            // Truncated to whole seconds, then one hour back. 1,700,000,123,456 ms becomes
            // 1,700,000,123,000, and t0 is 1,699,996,523,000.
            t0 = System.currentTimeMillis() / 1000 * 1000 - 3_600_000L;
            for (int i = 0; i < 3; i++)
            {
                CoreTrendRecord r = new CoreTrendRecord();
                // Samples at t0, t0 plus 10 minutes and t0 plus 20 minutes, with values 20, 21 and
                // 22 and sequence numbers 1 to 3.
                r.setTimestamp(new Date(t0 + i * 600_000L));
                r.setSequenceNumber(i + 1);
                r.setValueAsReal(20 + i);
                samples.add(r);
            }
            factory.createTrendAppender(connector).addRecords(md, new TrendSampleSequenceContainer(samples));
        }
        // field communication, as the server starts it
        ConnectionManager.initialize();
        CoreEventRecord alarm = new CoreEventRecord();
        alarm.setRecordType(6);
        alarm.setShortText("Disk space low");
        alarm.setMessageText("Disk space low on the server");
        alarm.setCategory("system");
        alarm.setAckRequired(true);
        // an alarm of floor1 (the levels of a location's alarms, as the event processor sets them)
        alarm.setEquipmentDbid(floorId);
        try (CoreDataSession cs = CoreDataSession.open())
        {
            alarm.setLevels(EventRequestProcessor.getLevels(floorId, cs));
        }
        // Whole seconds, as with t0.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        alarm.setGenerationTime(now);
        alarm.setReceiptTime(now);
        CoreEventRecordManager.addRecord(alarm);
        // The service must return this id as the oldest unacknowledged alarm of category "system".
        alarmId = alarm.getRecordID();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Connections and services are stopped before the web system, and the settings file is
        // restored last.
        ConnectionManager.shutdown();
        ServiceManager.stop("TrendHistorianService");
        ServiceManager.stop("EventRequestProcessor");
        WebTestSystem.stop();
        if (settingsBefore == null)
            settings.delete();
        else
            Files.writeString(settings.toPath(), settingsBefore);
    }

    /** A call of an operation of a service, as the operator with the password. */
    static Call call(String service, String operation, String password) throws Exception
    {
        // The current location of the web services. The overload below takes another location.
        return call("/_common/webservices/", service, operation, password);
    }

    static Call call(String location, String service, String operation, String password) throws Exception
    {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(WebTestSystem.url(location + service));
        call.setOperationName(new QName("", operation));
        // The operator stays the same, and only the password changes between tests.
        call.setUsername("alice");
        call.setPassword(password);
        return call;
    }

    @Test
    void expressionEvaluatedThroughEvalService() throws Exception
    {
        assertEquals("20.25", call("EvalService", "getValue", "Secret-1")
                .invoke(new Object[] {"/trees/geographic/floor1/ahu1/zone_temp/present_value"}));
        // and at its old location
        assertEquals("20.25", call("/_common/services/", "EvalService", "getValue", "Secret-1")
                .invoke(new Object[] {"/trees/geographic/floor1/ahu1/zone_temp/present_value"}));
    }

    @Test
    void wrongPasswordRefused() throws Exception
    {
        AxisFault fault = assertThrows(AxisFault.class, () -> call("EvalService", "getValue", "wrong")
                .invoke(new Object[] {"/trees/geographic/floor1/ahu1/zone_temp/present_value"}));
        assertTrue(fault.getFaultString().contains("Invalid password or username"), fault.getFaultString());
    }

    @Test
    void trendSamplesThroughTrendService() throws Exception
    {
        QName type = new QName("urn:TrendService", "CoreTrendRecord");
        Call call = call("TrendService", "getTrendRecords", "Secret-1");
        // Without the mapping, Axis cannot turn the returned records into CoreTrendRecord.
        call.registerTypeMapping(CoreTrendRecord.class, type, CoreTrendSerializerFactory.class, CoreTrendSerializerFactory.class);
        // a range that ends at the newest stored sample: the samples come from the database (a later
        // end would ask the controller for newer ones first)
        Object[] records = (Object[]) call.invoke(new Object[] {"/trees/geographic/floor1/ahu1/zt_trend",
                new Date(t0 - 60_000L), new Date(t0 + 1_200_000L), true, 100});
        // the sample at the end of the range is left out, as the range excludes its ends
        assertEquals(2, records.length);
        assertEquals(new Date(t0), ((CoreTrendRecord) records[0]).getTimestamp());
        // The value stored with setValueAsReal(20) comes back as the text "20.0".
        assertEquals("20.0", ((CoreTrendRecord) records[0]).getRawValue());
        assertEquals("21.0", ((CoreTrendRecord) records[1]).getRawValue());
    }

    @Test
    void oldestUnackedAlarmThroughAlarmService() throws Exception
    {
        Call call = call("AlarmService", "getOldestUnackedAlarm", "Secret-1");
        call.registerTypeMapping(AlarmData.class, new QName("urn:AlarmService", "AlarmData"),
                org.apache.axis.encoding.ser.BeanSerializerFactory.class, org.apache.axis.encoding.ser.BeanDeserializerFactory.class);
        // The category list matches the category of the alarm added in start.
        AlarmData oldest = (AlarmData) call.invoke(new Object[] {"", new String[] {"system"}});
        assertEquals(alarmId, oldest.getAlarmId());
    }

    @Test
    void reportRunThroughReportService() throws Exception
    {
        String[] lines = (String[]) call("ReportService", "runReportCsvLines", "Secret-1")
                .invoke(new Object[] {"/trees/geographic/floor1", "alarms"});
        // The report lists the alarm stored in start.
        assertTrue(String.join("\n", lines).contains("Disk space low"), String.join("\n", lines));
    }

    @Test
    void expressionEvaluatedThroughEvalExpService() throws Exception
    {
        // the operator's name and password are the first parameters of the call
        assertEquals("20.25", call("EvalExpService", "getValue", "Secret-1")
                .invoke(new Object[] {"alice", "Secret-1", "/trees/geographic/floor1/ahu1/zone_temp/present_value"}));
    }

    @Test
    void systemDirectoryThroughSystemapiService() throws Exception
    {
        assertEquals(Core.getSystemDirectory().getName(), call("SystemapiService", "getProperty", "Secret-1")
                .invoke(new Object[] {"system.directory.name"}));
        // The storage directory is compared by canonical path.
        assertEquals(new File(Core.getSystemDirectory(), "webapp_data/app1").getCanonicalPath(),
                call("SystemapiService", "getWebAppStorageDirectory", "Secret-1").invoke(new Object[] {"app1"}));
    }

    @Test
    void childAlarmPropagatedThroughPropServRAService() throws Exception
    {
        PropServEvent pse = new PropServEvent();
        // The location of the link created in start.
        pse.systemLocationPath = "/trees/geographic/child1";
        pse.generationTime = new Date(System.currentTimeMillis() / 1000 * 1000);
        pse.alarmCategory = "system";
        pse.toState = 1;
        pse.eventText = "Fan failed";
        Call call = call("PropServRAService", "eventReceived", "Secret-1");
        call.registerTypeMapping(PropServEvent.class, new QName("urn:PropServRAService", "PropServEvent"),
                org.apache.axis.encoding.ser.BeanSerializerFactory.class, org.apache.axis.encoding.ser.BeanDeserializerFactory.class);
        // The password is the hierarchical one set in start, not the operator's.
        call.invoke(new Object[] {pse, "Hs-Secret-1"});
        // the alarm of the child system's link, once the event processor has stored it
        AlarmData alarm = null;
        // The event processor stores the alarm on its own, so the lookup is repeated up to 100
        // times, 100 ms apart.
        for (int i = 0; i < 100 && alarm == null; i++, Thread.sleep(100))
            alarm = CoreEventRecordManager.getOldestUnackedRecord(linkId, List.of("system"));
        assertNotNull(alarm);
        // The event text becomes the stored alarm's short text.
        assertEquals("Fan failed", CoreEventRecordManager.selectRecord(alarm.getAlarmId()).getShortText());
    }
}
