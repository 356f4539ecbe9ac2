package com.callazo.green.report.engine;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.trend.CoreMetaDataCriteriaBuilder;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendHistorianServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.trendframework.TrendActionFactory;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A trend sample report request run on a new Derby system writes the stored samples of its range to its output. */
class TrendReportTest
{
    private static final long T0 = 1_767_225_600_000L;   // 2026-01-01 00:00 GMT
    private static final long MINUTE = 60_000L;

    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        // derby.system.home must be set before the system is created and opened, so report2 is put
        // in the product's systems directory.
        System.setProperty("derby.system.home", CJProductDirectories.getSystemsDir().getAbsolutePath());
        CoreTestSystems.create("report2");
        CoreDatabaseServer.open("report2", false, true, CoreDatabaseServer.TOOLS_MODE);
        // Added here and stopped by the same name in back(), so the two names must match.
        ServiceManager.addService(new TrendHistorianServiceFactory("TrendHistorianService"));
    }

    @AfterAll
    static void back()
    {
        ServiceManager.stop("TrendHistorianService");
        CoreTestSystems.leave();
    }

    @Test
    void trendSampleReportToOutput() throws Exception
    {
        String trendPath;
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode eq = session.getExpectedNode("/trees/geographic").createChild((short)9, "floor1").createChild((short)207, "ahu1");
            // an equipment is stored with its control program (it is a delta master of its definition)
            eq.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(session, "ahu").getPath());
            CoreNode trend = eq.createChild((short)230, "trend1");
            ((CoreBooleanNode)trend.createChild((short)401, "historical_trending_enable")).setValue(true);
            session.commit();
            trendPath = trend.getPath();

            TrendDB trendDB = CoreDatabaseServer.getTrendDB();
            TrendActionFactory factory = trendDB.getDbActionFactory();
            DatabaseConnectionAdapter connector = trendDB.getBridge().getBridgeConnector();
            // The metadata for the trend path is found or made, and the samples are appended
            // against it.
            MetaDataObjectBean md = factory.createTrendDatasourcesInserter(connector)
                    .findOrCreateMetaData(new CoreMetaDataCriteriaBuilder(session), trendPath, true);
            List<CoreTrendRecord> samples = new ArrayList<>();
            // Ten samples one minute apart, numbered 1 to 10: sample i is at T0 + i minutes and
            // holds 100 + i, so values run from 100.0 to 109.0.
            for (int i = 0; i < 10; i++)
            {
                CoreTrendRecord r = new CoreTrendRecord();
                r.setTimestamp(new Date(T0 + i * MINUTE));
                r.setSequenceNumber(i + 1);
                r.setValueAsReal(100 + i);
                samples.add(r);
            }
            factory.createTrendAppender(connector).addRecords(md, new TrendSampleSequenceContainer(samples));
        }

        // The range runs from T0 + 2 min to T0 + 4 min. 102.0 at minute 2 must appear, so the
        // start bound is included; 101.0 and 105.0 lie outside.
        Document query = new SAXBuilder().build(new StringReader(
                "<query><get-trend-sample><where><after>" + DateTimeField.format(new Date(T0 + 2 * MINUTE)) + "</after>"
              + "<before>" + DateTimeField.format(new Date(T0 + 4 * MINUTE)) + "</before>"
              + "<reference-name-path>" + trendPath + "</reference-name-path></where>"
              + "<select><field>sample</field></select></get-trend-sample></query>"));
        StringBuilder out = new StringBuilder();
        // The operator comes from a service user session, and the scope given is
        // /trees/geographic, under which the trend was made.
        new ReportManager().process(query, new ServiceUserSession("TrendReport").getOperator(), List.of("/trees/geographic"), new DefaultHandler()
        {
            public void startElement(String uri, String local, String q, Attributes a) { out.append('<').append(q).append('>'); }
            public void characters(char[] ch, int start, int len) { out.append(ch, start, len); }
        }, null);
        System.out.println(out);
        assertTrue(out.toString().contains("102.0") && out.toString().contains("103.0"), out.toString());
        assertFalse(out.toString().contains("101.0") || out.toString().contains("105.0"), out.toString());
    }
}
