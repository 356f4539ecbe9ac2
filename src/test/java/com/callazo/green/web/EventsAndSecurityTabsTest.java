package com.callazo.green.web;

import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.SecurityUtility;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.web.WebTestSystem.Browser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.callazo.green.web.WebPagesTest.at;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The events and security tabs of the web UI, behind the licence check (a product with security
 * domains, turned on in the system), over HTTP: the alarm settings of a point of an equipment that
 * is an alarm source; the security of an area, where alice has her role.
 */
class EventsAndSecurityTabsTest
{
    /**
     * The licence carries the securitydomains feature, and the system's enable-domain switch is
     * set on below. The security tab relies on both.
     */
    @BeforeAll
    static void start() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0", "product.config.features=securitydomains");
        WebTestSystem.start("evsec", "Secret-1", false);
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            cs.getExpectedNode(Operator.DBPATH_SYS_ENABLEDOMAIN).setBooleanAttribute(CoreNode.VALUE, true);
            CoreNode alice = Operator.getOperatorNode(cs, "alice");
            CoreNode administrator = cs.getExpectedNode("/trees/config/roles/administrator");
            CoreNode geographic = cs.getExpectedNode("/trees/geographic");
            // The test operator gets the administrator role at the geographic root and again at
            // floor1. The floor1 set is what its security tab lists.
            SecurityUtility.addNewSetForOperatorOrGroup(geographic, alice, administrator);
            CoreNode floor = CloneNodeHelper.createChildByClone(geographic, "/defs/core/new_area", "floor1", true);
            floor.setDisplayName("Floor 1");
            SecurityUtility.addNewSetForOperatorOrGroup(floor, alice, administrator);

            // an equipment's point that is an alarm source, with its alarm settings
            CoreNode vav = CloneNodeHelper.createChildByClone(floor, "/defs/master/bacnet/new_equipment", "vav1", true);
            vav.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(cs, "vav").getPath());
            CoreNode point = vav.createChild((short) 609, "supply_temp");
            point.setDisplayName("Supply temperature");
            // ACTION_SET names the ~actions child made next, whose definition is the location
            // action set. That gives the point its events tabs.
            point.setAttribute(CoreNode.ACTION_SET, "~actions");
            point.createChild((short) 46, "~actions").setAttribute(CoreNode.DEFINITION, "/defs/core/actionsets/location");
            point.createChild((short) 401, "~event_is_alarm_source").setValueString("true");
            point.createChild((short) 407, "~event_alarm_text").setValueString("Supply air too warm");
            CoreNode enable = point.createChild((short) 4, "event_enable");
            enable.setAttribute(CoreNode.PRIV_EDIT, "115");
            enable.createChild((short) 401, "to_offnormal").setValueString("true");
            // to_fault starts false. The flag test below sets it true in the shared database, and
            // the events tab test does not depend on it.
            enable.createChild((short) 401, "to_fault").setValueString("false");
            enable.createChild((short) 401, "to_normal").setValueString("true");
            cs.commit();
        }
    }

    @AfterAll
    static void stop() throws Exception
    {
        WebTestSystem.stop();
    }

    @Test
    void eventsTabOfAnAlarmSource() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/vav1/supply_temp?a=events&c=default&i=default&f=view", wbs, 1), null);
        assertEquals(200, browser.code, browser.body);
        assertTrue(browser.body.contains("<td>Supply air too warm</td>"), browser.body);
        browser.send("/_common/servlet/lvl5/actionset?wbs=" + wbs + "&lcount=1&asid=", null);
        assertTrue(browser.body.contains("'enable_disable'"), browser.body);
    }

    @Test
    void eventFlagIsATrueFalseChoice() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1/vav1/supply_temp?a=events&c=default&i=default&f=enable_disable", wbs, 1), null);
        assertEquals(200, browser.code, browser.body);
        // a flag with no definition of its own is a writable choice of False and True (a select, cjChoice), not a text shown
        assertTrue(browser.body.contains("new KeyValueArray( \"false\", \"False\", \"true\", \"True\")"), browser.body);
        // The prim id of the "To fault" row's choice. It is written next as true.
        String prim = WebPagesTest.group(browser.body, "<td>To fault</td><td><script>[^\n]*?pBl\\(\"(prim_[0-9]+)\", true, this.mastervalue");
        assertTrue(browser.body.contains("mastervalue: \"false\""), browser.body);
        assertFalse(browser.body.contains("WidgetTextDisplay"), browser.body);

        // the operator picks True: the flag is set
        browser.send("/_common/servlet/lvl5/msg?wbs=" + wbs, WebPagesTest.bundle("pageRealm", "PrimitiveRegistrant",
                "<PRIMITIVE_SUBMIT cjDoCommit=\"true\"><P id=\"" + prim + "\">true</P></PRIMITIVE_SUBMIT>"));
        // A fresh read-only session sees the committed value, not the page's.
        try (CoreDataSession cs = CoreDataSession.open())
        {
            assertTrue(cs.getExpectedNode("/trees/geographic/floor1/vav1/supply_temp/event_enable/to_fault").getBooleanAttribute(CoreNode.VALUE));
        }
    }

    @Test
    void securityTabOfAnArea() throws Exception
    {
        Browser browser = new Browser();
        String wbs = browser.login("alice", "Secret-1").wbs();
        browser.send(at("/~abspath/trees/geographic/floor1?a=enablesecuritydomains&f=view", wbs, 1), null);
        assertEquals(200, browser.code, browser.body);
        // The row comes from the floor1 set made at setup.
        assertTrue(browser.body.contains("<tr><td>Alice</td><td>Administrator</td></tr>"), browser.body);
    }
}
