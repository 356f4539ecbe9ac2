/*
 * Opens a new test system in tools mode under a plain licence. An add-on then builds a location
 * through the navigable location manager inside a write action, and the test reads it back by name
 * in a read action. CoreTestSystems enters and leaves the system, and the security Policy is
 * restored afterwards.
 */
package com.callazo.green.addonsupport.access.location;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.security.SecuritySupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.security.Policy;

import static org.junit.jupiter.api.Assertions.*;

/** Behind the licence check: an add-on creates a location of its own below the geographic root, through a write action. */
class AddOnLocationTest
{
    private static Policy oldPolicy;

    @BeforeAll
    static void system() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0");
        oldPolicy = Policy.getPolicy();
        File base = CoreTestSystems.enter();
        CoreTestSystems.create("custloc1");
        CoreDatabaseServer.open("custloc1", false, true, CoreDatabaseServer.TOOLS_MODE);
        SecuritySupport.getInstance().init(new File(base, "addons"));
    }

    @AfterAll
    static void back()
    {
        Policy.setPolicy(oldPolicy);
        CoreTestSystems.leave();
    }

    @Test
    void anAddOnCreatesALocation() throws Exception
    {
        SystemConnection conn = DirectAccess.getDirectAccess().getRootSystemConnection();
        // The builder takes the parent path and the reference name, then the display name and the
        // type; build() creates the location inside the write action.
        conn.runWriteAction("Added a meter", access -> ProvidedLocationManagerFactory.create().createNavigableLocationManager(access)
                .createLocation("/trees/geographic", "meter").setDisplayName("Meter").setLocationType(LocationType.Area).build());
        // The child is found by its reference name meter, and its display name must be the one set
        // on the builder.
        assertEquals("Meter", conn.runReadAction((ReadActionResult<String>) access -> access.getGeoRoot().getChild("meter").getDisplayName()));
    }
}
