package com.callazo.green.report.engine;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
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

    /**
     * Adds one damper motor test under tests: a type 4 node with the given name, and type 407
     * children time and clockwise holding the given strings.
     */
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
            // The tests sit at baf/flow_tab/damper_motor under the type 270 micro block, where the
            // report finds them.
            CoreNode tests = equipment.createChild((short) 270, "baf").createChild((short) 4, "flow_tab").createChild((short) 4, "damper_motor");
            // Created in this order; the report lists test1's values before test2's, as the
            // pattern below checks.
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
            // Each element is written by its name attribute, not its tag, so time and clockwise
            // appear as <time> and <clockwise>.
            public void startElement(String uri, String local, String q, Attributes a) { out.append('<').append(a.getValue("name")).append('>'); }
            public void characters(char[] ch, int start, int len) { out.append(ch, start, len); }
        }, null);
        String report = out.toString();
        // Order matters: test1 (95, true) must come before test2 (90, false).
        assertTrue(report.matches(".*<time>95.*<clockwise>true.*<time>90.*<clockwise>false.*"), report);
    }

    /**
     * One report over a box with a type 270 and a type 274 airflow micro block labels each one's
     * design flows with its own conditions.
     */
    @Test
    void designFlowsOfBothKindsKeepTheirOwnLabels() throws Exception
    {
        String location;
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode device = session.getExpectedNode("/trees/network").createChild((short) 204, "dev2");
            CoreNode equipment = device.createChild((short) 207, "vav2");
            equipment.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(session, "vav").getPath());
            CoreNode flows = equipment.createChild((short) 270, "baf").createChild((short) 4, "flow_tab");
            for (String name : new String[]{"max_cool", "max_heat", "occ_min", "unocc_min", "aux_min"})
                flows.createChild((short) 407, name).setValueString("100");
            // The type 274 block keeps its design flows one level deeper, under adesignflows; the
            // type 270 block keeps them directly under flow_tab.
            CoreNode bpdFlows = equipment.createChild((short) 274, "bpd").createChild((short) 4, "flow_tab").createChild((short) 4, "adesignflows");
            for (String name : new String[]{"max_cool", "min_cool", "max_heat", "min_heat", "reheat_min"})
                bpdFlows.createChild((short) 407, name).setValueString("200");
            session.commit();
            location = equipment.getPath();
        }

        Document query = new SAXBuilder().build(new StringReader(
                "<query><get-test-and-balance-summary><select><field>design-flows</field></select></get-test-and-balance-summary></query>"));
        StringBuilder out = new StringBuilder();
        Operator operator = new ServiceUserSession("TabReport").getOperator();
        new ReportManager().process(query, operator, List.of(location), new DefaultHandler()
        {
            public void startElement(String uri, String local, String q, Attributes a) { out.append('<').append(a.getValue("name")).append('>'); }
            public void characters(char[] ch, int start, int len) { out.append(ch, start, len); }
        }, null);
        String report = out.toString();
        // The expected labels come from the operator's locale, so the test holds under any locale.
        PropertyResource labels = new PropertyResource(operator.getUserLocale(), "StaticText");
        assertTrue(report.contains("<condition>" + labels.lookup("Min_Occ") + "<value>100"), report);
        assertTrue(report.contains("<condition>" + labels.lookup("Min_Cool") + "<value>200"), report);
        assertTrue(report.contains("<condition>" + labels.lookup("Reheat_Min") + "<value>200"), report);
    }
}
