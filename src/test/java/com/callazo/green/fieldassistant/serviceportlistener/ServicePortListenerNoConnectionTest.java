/*
 * Opens test system sp0 in tools mode with no connections configured. It then starts the service
 * port listener, checks it has no location, closes it, and expects getInstance to fail afterwards.
 */
package com.callazo.green.fieldassistant.serviceportlistener;

import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The field local-access listener on a system with no service port connection configured: it
 * starts without one and stops again.
 */
class ServicePortListenerNoConnectionTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("sp0");
        CoreDatabaseServer.open("sp0", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void startsAndStopsWithoutAServicePortConnection() throws Exception
    {
        // Precondition: with a connection configured, this would not test the case without one.
        assertTrue(ConnectionManager.getConnections().isEmpty());
        assertDoesNotThrow(ServicePortListener::init);
        // Without a service port connection there is nothing to map, so the location stays null.
        assertNull(ServicePortListener.getInstance().getCurrentLocation());
        ServicePortListener.close();
        // After close there is no instance, and getInstance throws.
        assertThrows(Exception.class, ServicePortListener::getInstance);
    }
}
