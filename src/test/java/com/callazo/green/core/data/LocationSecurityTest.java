/*
 * Sets up a system once, with security domains switched on and an operator bob who has no roles.
 * It then checks that a role given at one area grants its privilege at a node below that area but
 * not above it. It also checks that deleting all security domains clears the area's security and
 * sets the enable setting back to false.
 */
package com.callazo.green.core.data;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.common.LicensedState;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Location security behind the licence check (security domains licensed and switched on): an
 * operator without a role gets one at an area only, for the area and what lies below it; removing
 * all security domains takes it away again.
 */
class LocationSecurityTest
{
    @BeforeAll
    static void system() throws Exception
    {
        // The extra config string licenses the securitydomains feature before the system is
        // entered and created.
        LicensedState.begin("WC", "WS", "8.0", "product.config.features=securitydomains");
        CoreTestSystems.enter();
        CoreTestSystems.create("secure1");
        CoreDatabaseServer.open("secure1", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            session.getExpectedNode("/trees/config/system/uisettings/enablesecuritydomains").setValueString("true");
            session.commit();
        }
        // bob is made from a federated identity with an empty role set, so any privilege he later
        // has at a location comes only from the set added in the test.
        new CreateOperatorFromIdentity().create(new FederatedIdentity()
        {
            public String getLoginId() { return "bob"; }
            public String getDisplayName() { return "Bob"; }
            public String getSubjectId() { return "bob"; }
            public Set<String> getRoles() { return Set.of(); }
        });
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void aRoleGivenAtAnAreaHoldsThereOnly() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode hall = session.getExpectedNode("/trees/geographic").createChild((short) 9, "hall");
            hall.createChild((short) 9, "office");
            // The administrator role is bound to bob at hall only; office, a child of hall, is
            // expected to inherit it.
            SecurityUtility.addNewSetForOperatorOrGroup(hall, Operator.getOperatorNode(session, "bob"),
                    session.getExpectedNode("/trees/config/roles/administrator"));
            session.commit();
        }
        try (CoreDataSession session = CoreDataSession.open())
        {
            Operator bob = Operator.getOperator("bob");
            // office lies below hall, so the engineering privilege holds there; the geographic
            // root lies above hall, so the next line expects it to be absent.
            assertTrue(bob.getLocationPrivilegeSet(session.getExpectedNode("/trees/geographic/hall/office")).hasPriv(PrivilegeSet.FUNC_ENGINEER_SYSTEM));
            assertFalse(bob.getLocationPrivilegeSet(session.getExpectedNode("/trees/geographic")).hasPriv(PrivilegeSet.FUNC_ENGINEER_SYSTEM));
        }

        // Called outside any session opened here; the reads that follow open a new session to see
        // its effect.
        SecurityUtility.deleteAllSecurityDomains();
        try (CoreDataSession session = CoreDataSession.open())
        {
            assertFalse(session.getExpectedNode("/trees/geographic/hall").hasSecurity());
            assertEquals("false", session.getExpectedNode("/trees/config/system/uisettings/enablesecuritydomains").getValueString());
        }
    }
}
