/*
 * Tests that a system written in tools mode and closed can be reopened in server mode, upgraded in
 * place, and still hold what was written. Each test creates its own named system and opens it
 * writable. It builds nodes in a session and commits that session, then commits the root session
 * to the database. It then closes the system and reopens it to read back. The licence begins once
 * before all tests, and any database left open is closed after each test so the next test can open
 * its own system.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.LicensedState;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Behind the licence check: a system created, closed and opened again as an existing system (its
 * product, channel and version checked, its databases verified and locked), and upgraded in place
 * from the same version; what was written before the close is found after it.
 */
class ExistingSystemTest
{
    @BeforeAll
    static void licensed() throws Exception
    {
        // The licence state begins before CoreTestSystems.enter, so every open in these tests runs
        // behind the licence check.
        LicensedState.begin("WC", "WS", "8.0");
        CoreTestSystems.enter();
    }

    @AfterEach
    void closeSystem()
    {
        // Guarded because a test that failed before opening, or that closed its system already,
        // leaves no database available.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    private static void assertHallIsThere() throws CoreDatabaseException
    {
        // Opened without OPEN_WRITABLE because only a read is needed; try-with-resources closes
        // the session even when the assertion fails.
        try (CoreDataSession session = CoreDataSession.open())
        {
            assertEquals("hall", session.getExpectedNode("/trees/geographic/hall").getReferenceName());
        }
    }

    @Test
    void anExistingSystemOpensAndUpgradesInPlaceFromTheSameVersion() throws Exception
    {
        CoreTestSystems.create("old1");
        // Written in TOOLS_MODE; the later opens use SERVER_MODE with the two flags reversed, as
        // for an existing system.
        CoreDatabaseServer.open("old1", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The hall is committed in this session so that assertHallIsThere can find it by its
            // path after each reopen.
            session.getExpectedNode("/trees/geographic").createChild((short) 9, "hall");
            session.commit();
        }
        // The root session is committed to the database as well before the close; the reopens then
        // read the hall back only from what was stored.
        CoreDataSession.getRootSession().commitRootToDB();
        CoreDatabaseServer.close();

        CoreDatabaseServer.open("old1", true, false, CoreDatabaseServer.SERVER_MODE);
        assertHallIsThere();
        CoreDatabaseServer.close();

        // The system was made at the version the licence names, so no upgrade is needed, yet the
        // in-place upgrade below is still run.
        assertFalse(UpgradeUtility.systemNeedsUpgrade("old1"));
        List<String> reported = new ArrayList<>();
        // A dynamic proxy records each reporter call as its name plus its arguments: a call with
        // arguments 8.0 and 8.0 becomes "beginUpgrade[8.0, 8.0]", and a call with none is just
        // "endUpgrade". Boolean methods answer false, all others null.
        UpgradeProgressReporter reporter = (UpgradeProgressReporter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UpgradeProgressReporter.class}, (proxy, method, args) -> {
                    reported.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        UpgradeUtility.upgradeSystemInPlace("old1", new ServiceUserSession("test"), reporter);
        // Both versions are 8.0, the one given to LicensedState.begin, so the upgrade runs from a
        // version to the same one.
        assertTrue(reported.contains("beginUpgrade[8.0, 8.0]"), reported.toString());
        assertTrue(reported.contains("endUpgrade"), reported.toString());
        CoreDatabaseServer.close();

        // Reopened after the upgrade to check that the hall written before the first close is
        // still there.
        CoreDatabaseServer.open("old1", true, false, CoreDatabaseServer.SERVER_MODE);
        assertHallIsThere();
    }

    @Test
    void anExistingSystemWithAnEquipmentWhoseControlProgramIsGoneStillListsItsOtherEquipment() throws Exception
    {
        CoreTestSystems.create("old2");
        CoreDatabaseServer.open("old2", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // Makes the control programs under /defs/equipment/<name>, the paths the DEFINITION
            // attributes below point at.
            CoreTestSystems.controlProgram(session, "ahu");
            CoreTestSystems.controlProgram(session, "vav");
            CoreNode hall = session.getExpectedNode("/trees/geographic").createChild((short) 9, "hall");
            // Type 207 is the equipment node type, the same type the fixup test casts to
            // CoreEquipmentNode.
            hall.createChild((short) 207, "ahu1").setAttribute(CoreNode.DEFINITION, "/defs/equipment/ahu");
            hall.createChild((short) 207, "vav1").setAttribute(CoreNode.DEFINITION, "/defs/equipment/vav");
            session.commit();
            // the control program of vav1 is removed from the system
            session.getExpectedNode("/defs/equipment/vav").delete();
            // Committed separately from the creation, so vav1 is stored with a definition path
            // that no longer resolves.
            session.commit();
        }
        CoreDataSession.getRootSession().commitRootToDB();
        CoreDatabaseServer.close();

        CoreDatabaseServer.open("old2", true, false, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open())
        {
            // Only ahu1 is expected: vav1 is left out instead of making the whole listing fail.
            List<CoreEquipmentNode> all = CoreEquipmentNode.getAllEquipmentInstances(session);
            assertEquals(1, all.size(), all.toString());
            assertEquals("ahu1", all.get(0).getReferenceName());
        }
    }

    @Test
    void anExpressionMadeToolsLockedFollowsItsTargetRenamedInTheSameSession() throws Exception
    {
        CoreTestSystems.create("old3");
        CoreDatabaseServer.open("old3", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode hall = session.getExpectedNode("/trees/geographic").createChild((short) 9, "hall");
            CoreNode setpoint = hall.createChild((short) 404, "sp");
            // The value is an expression naming sp by its full path,
            // "exp:/trees/geographic/hall/sp".
            hall.createChild((short) 7, "x").setAttribute(CoreNode.VALUE, "exp:" + setpoint.getPath());
            session.commit();
        }
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The tools lock and the rename happen in one session; after the reopen the expression
            // must read .../sp2, so the rename reached the locked node.
            session.getExpectedNode("/trees/geographic/hall/x").setAttribute(CoreNode.TOOLS_LOCKED, "true");
            session.getExpectedNode("/trees/geographic/hall/sp").setReferenceName("sp2");
            session.commit();
        }
        CoreDataSession.getRootSession().commitRootToDB();
        CoreDatabaseServer.close();

        CoreDatabaseServer.open("old3", true, false, CoreDatabaseServer.SERVER_MODE);
        try (CoreDataSession session = CoreDataSession.open())
        {
            assertEquals("exp:/trees/geographic/hall/sp2", session.getExpectedNode("/trees/geographic/hall/x").getAttribute(CoreNode.VALUE));
        }
    }
}
