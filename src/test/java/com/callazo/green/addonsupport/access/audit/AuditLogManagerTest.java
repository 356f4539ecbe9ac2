/*
 * Opens an existing test system in server mode behind a licence that enables database audit. It
 * then checks that a named write action is recorded in the audit log and read back through the
 * add-on AuditLogManager. It also checks that a used login name lands under the used-logins node.
 * Setup creates the system through CoreTestSystems, and teardown leaves it and restores the saved
 * security Policy.
 */
package com.callazo.green.addonsupport.access.audit;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.commissioningtree.nodes.Area;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.usedlogins.UsedLoginManager;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.security.SecuritySupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.security.Policy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Behind the licence check with database audit, on a system opened as the server opens it (an
 * existing system, server mode): an add-on's change is written to the audit database and read
 * back through the add-on API.
 */
class AuditLogManagerTest
{
    private static Policy oldPolicy;

    @BeforeAll
    static void system() throws Exception
    {
        // The licence is begun before the system is created and opened.
        LicensedState.begin("WC", "WS", "8.0", "product.config.features=databaseaudit");
        oldPolicy = Policy.getPolicy();
        File base = CoreTestSystems.enter();
        CoreTestSystems.create("audit1");
        CoreDatabaseServer.open("audit1", true, true, CoreDatabaseServer.SERVER_MODE);
        SecuritySupport.getInstance().init(new File(base, "addons"));
    }

    @AfterAll
    static void back()
    {
        Policy.setPolicy(oldPolicy);
        CoreTestSystems.leave();
    }

    @Test
    void aChangeIsAuditedAndReadBack() throws Exception
    {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // Two actions run: the first adds an area and the second renames it. Each action's name is
        // what later shows as an entry summary.
        conn.runWriteAction("Added an area", access -> Area.createArea(((CoreNodeLocationInternal) access.getGeoRoot()).getNode()));
        conn.runWriteAction("Renamed the area", access ->
            ((CoreNodeLocationInternal) access.getGeoRoot().getChild("new_area")).getNode().setDisplayName("Hall"));

        List<String> entries = new ArrayList<>();
        // Null is passed for every constraint. Each entry's details are trimmed before being
        // joined to its summary.
        conn.getAuditLogManager().processEntries(AuditLogConstraintsFactory.restrictTo(null, null, null, null),
            entry -> entries.add(entry.getSummary() + ": " + entry.getDetails().trim()));
        // Only the rename is expected: the summary Renamed the area, followed by details naming
        // the display-name field of new_area with its old and new values.
        assertEquals(List.of("Renamed the area: /trees/geographic/new_area.display-name_en changed from \"New Area\" to \"Hall\""), entries);
    }

    @Test
    void anAuditedLoginIsKeptAmongTheUsedLogins() throws Exception
    {
        UsedLoginManager.addUsedLoginName("bob");
        List<String> used = new ArrayList<>();
        // The session is closed by try-with-resources once the children are read.
        try (CoreDataSession session = CoreDataSession.open())
        {
            for (CoreNode login : session.getExpectedNode("/trees/config/operators/usedlogins").getChildren())
                used.add(login.getValueString());
        }
        // used.toString() is the failure message, listing the names that were found.
        assertTrue(used.contains("bob"), used.toString());
    }
}
