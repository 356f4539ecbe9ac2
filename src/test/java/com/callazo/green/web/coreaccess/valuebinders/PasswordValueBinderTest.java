/*
 * Sets up a licensed test database with an administrator operator alice and a password policy that
 * is enabled with a minimum length of 8. The test writes a too short password through
 * PasswordValueBinder, then checks that validation still judges each candidate on its own: the
 * short one fails and a long one is valid.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An operator's password, checked against a minimum length of 8 behind the licence check.
 */
class PasswordValueBinderTest
{
    @BeforeAll
    static void system() throws Exception
    {
        LicensedState.begin("WC", "WS", "8.0");
        CoreTestSystems.enter();
        CoreTestSystems.create("pwbinder");
        CoreDatabaseServer.open("pwbinder", false, true, CoreDatabaseServer.TOOLS_MODE);
        // The operator is created from a federated identity, which gives Operator.getOperatorNode
        // a node for alice with a password child.
        new CreateOperatorFromIdentity().create(new FederatedIdentity() {
            public String getLoginId() { return "alice"; }
            public String getDisplayName() { return "Alice"; }
            public String getSubjectId() { return "alice"; }
            public Set<String> getRoles() { return Set.of("administrator"); }
        });
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            cs.getExpectedNode("/trees/config/system/passwordpolicyinfo/policyenabled").setBooleanAttribute(CoreNode.VALUE, true);
            cs.getExpectedNode("/trees/config/system/passwordpolicyinfo/minimumlength").setValueString("8");
            cs.commit();
        }
        // The policy is reset after the commit, so any reload it triggers sees the enabled policy
        // and the length of 8.
        PasswordPolicyManager.resetPasswordPolicy();
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void aRejectedWriteDoesNotDecideAnotherPassword() throws Exception
    {
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode password = Operator.getOperatorNode(cs, "alice").getExpectedChild("password");
            PasswordValueBinder binder = new PasswordValueBinder();
            PrimitiveAssociation assoc = new PrimitiveAssociation("pw", password.evalToExpInfo("."), binder);
            // The outcome of this write is not checked; only its effect on the validations that
            // follow matters.
            binder.setValue(assoc, "short");
            // "short" has 5 characters, under the minimum of 8.
            assertTrue(binder.validate(assoc, "short").isFailure());
            // "longenough" has 10 characters; assertSame needs the shared VALID instance, so a
            // failure carried over from the rejected write would break the test.
            assertSame(ValidationDetails.VALID, binder.validate(assoc, "longenough"));
        }
    }
}
