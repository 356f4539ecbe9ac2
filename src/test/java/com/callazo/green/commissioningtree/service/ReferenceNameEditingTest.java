/*
 * Sets up a licensed test system once for the class: licence state, a new system opened in tools
 * mode, and add-on security. It creates an area under the geo root through AreaCrudService, then
 * updates it with a new reference name. The update response must show the new name. A separate
 * read action must find the area under that name in the tree. back() puts the Java security Policy
 * back and leaves the test systems.
 */
package com.callazo.green.commissioningtree.service;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.commissioningtree.record.AreaRecord;
import com.callazo.green.commissioningtree.record.AreaResponseRecord;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.restfoundation.responses.DomainResponse;
import com.callazo.green.security.SecuritySupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.security.Policy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Behind the licence check (its family allows reference-name editing): an add-on creates an area
 * through the commissioning service and changes the area's reference name.
 */
class ReferenceNameEditingTest
{
    /**
     * Policy is JVM-wide, so the one in force before setup is kept here and restored after all
     * tests.
     */
    private static Policy oldPolicy;

    @BeforeAll
    static void system() throws Exception
    {
        // The licence state is begun before anything else, so the system and security setup run
        // under family WC and product WS.
        LicensedState.begin("WC", "WS", "8.0");
        oldPolicy = Policy.getPolicy();
        // enter returns the base directory. The system refname1 is created in it and then opened.
        File base = CoreTestSystems.enter();
        CoreTestSystems.create("refname1");
        CoreDatabaseServer.open("refname1", false, true, CoreDatabaseServer.TOOLS_MODE);
        // Security is initialised from the addons directory under that base.
        SecuritySupport.getInstance().init(new File(base, "addons"));
    }

    @AfterAll
    static void back()
    {
        Policy.setPolicy(oldPolicy);
        CoreTestSystems.leave();
    }

    /**
     * Notations are empty and views an empty list, so the create and the update differ only in
     * their names.
     */
    private static AreaRecord area(String refName, String displayName)
    {
        AreaRecord record = new AreaRecord();
        record.refName = refName;
        record.displayName = displayName;
        record.notations = "";
        record.views = List.of();
        return record;
    }

    @Test
    void anAreaGetsANewReferenceName() throws Exception
    {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // The geo root's lookup string is read inside a read action and used as the parent of the
        // new area.
        String geo = conn.runReadAction((ReadActionResult<String>) access -> access.getGeoRoot().getPersistentLookupString(false));
        AreaCrudService areas = new AreaCrudService();
        DomainResponse<AreaResponseRecord> created = areas.create(conn, geo, area("hall", "Hall"));
        // The message supplier builds the error text only when the assertion fails.
        assertFalse(created.hasError(), () -> String.valueOf(created.getError()));

        // The update addresses the area by the id from the create response. It gives a new
        // reference name and keeps the display name.
        DomainResponse<AreaResponseRecord> renamed = areas.update(conn, created.getSuccess().id, area("main_hall", "Hall"));
        assertFalse(renamed.hasError(), () -> String.valueOf(renamed.getError()));
        assertEquals("main_hall", renamed.getSuccess().properties.refName);
        // Reads the tree again: the geo root must have a child under main_hall carrying that
        // reference name.
        assertEquals("main_hall", conn.runReadAction((ReadActionResult<String>) access -> access.getGeoRoot().getChild("main_hall").getReferenceName()));
    }
}
