package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.ServiceUserSession;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The test-and-balance summary of equipment in the field lists, for each airflow micro block, its
 * damper motor tests (time and direction) in order.
 */
class TestAndBalanceReportTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("tab");
        CoreDatabaseServer.open("tab", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    private static void motorTest(CoreNode tests, String name, String time, String clockwise) throws Exception
    {
        CoreNode test = tests.createChild((short) 4, name);
        test.createChild((short) 407, "time").setValueString(time);
        test.createChild((short) 407, "clockwise").setValueString(clockwise);
    }

    @Test
    void damperMotorList() throws Exception
    {
        String location;
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode device = session.getExpectedNode("/trees/network").createChild((short) 204, "dev1");
            CoreNode equipment = device.createChild((short) 207, "vav1");
            // an equipment is stored with its control program (it is a delta master of its definition)
            equipment.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(session, "vav").getPath());
            CoreNode tests = equipment.createChild((short) 270, "baf").createChild((short) 4, "flow_tab").createChild((short) 4, "damper_motor");
            motorTest(tests, "test1", "95", "true");
            motorTest(tests, "test2", "90", "false");
            session.commit();
            location = equipment.getPath();
        }

        Document query = new SAXBuilder().build(new StringReader(
                "<query><get-test-and-balance-summary><select><field>damper-motor</field></select></get-test-and-balance-summary></query>"));
        StringBuilder out = new StringBuilder();
        new ReportManager().process(query, new ServiceUserSession("TabReport").getOperator(), List.of(location), new DefaultHandler()
        {
            public void startElement(String uri, String local, String q, Attributes a) { out.append('<').append(a.getValue("name")).append('>'); }
            public void characters(char[] ch, int start, int len) { out.append(ch, start, len); }
        }, null);
        String report = out.toString();
        assertTrue(report.matches(".*<time>95.*<clockwise>true.*<time>90.*<clockwise>false.*"), report);
    }
}
