package com.callazo.green.core.data;

import com.callazo.green.common.LicensedState;
import com.callazo.green.core.upgrade.UpgradeProgressReporter;
import com.callazo.green.core.upgrade.UpgradeUtility;
import org.junit.jupiter.api.AfterAll;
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
 * from the same version.
 */
class ExistingSystemTest
{
    @BeforeAll
    static void licensed() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0");
        CoreTestSystems.enter();
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    private static void assertHallIsThere() throws CoreDatabaseException
    {
        try (CoreDataSession session = CoreDataSession.open())
        {
            assertEquals("hall", session.getExpectedNode("/trees/geographic/hall").getReferenceName());
        }
    }

    @Test
    void anExistingSystemOpensAndUpgradesInPlaceFromTheSameVersion() throws Exception
    {
        CoreTestSystems.create("old1");
        CoreDatabaseServer.open("old1", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode("/trees/geographic").createChild((short) 9, "hall");
            session.commit();
        }
        CoreDataSession.getRootSession().commitRootToDB();
        CoreDatabaseServer.close();

        CoreDatabaseServer.open("old1", true, false, CoreDatabaseServer.SERVER_MODE);
        assertHallIsThere();
        CoreDatabaseServer.close();

        assertFalse(UpgradeUtility.systemNeedsUpgrade("old1"));
        List<String> reported = new ArrayList<>();
        UpgradeProgressReporter reporter = (UpgradeProgressReporter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UpgradeProgressReporter.class}, (proxy, method, args) -> {
                    reported.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        UpgradeUtility.upgradeSystemInPlace("old1", new ServiceUserSession("test"), reporter);
        assertTrue(reported.contains("beginUpgrade[8.0, 8.0]"), reported.toString());
        assertTrue(reported.contains("endUpgrade"), reported.toString());
        CoreDatabaseServer.close();

        CoreDatabaseServer.open("old1", true, false, CoreDatabaseServer.SERVER_MODE);
        assertHallIsThere();
    }
}
