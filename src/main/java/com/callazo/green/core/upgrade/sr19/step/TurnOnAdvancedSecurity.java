/*
 * Switches the advanced password policy on and sets the minimum password length to 8. Before
 * enabling the policy, it records in a field whether the policy was already on. Only when it was
 * off does it also mark every operator in the operator list as exempt and turn off password
 * expiration. All helpers write into one session that is committed at the end. Each helper absorbs
 * a CoreExpressionException by printing its stack trace, so a missing node skips that one change
 * without stopping the others.
 */
package com.callazo.green.core.upgrade.sr19.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.List;

/**
 * This upgrade step will ensure that the Advanced Security Policy is active.
 */
public class TurnOnAdvancedSecurity implements Step
{
    /**
     * Set by findAndActivateUseAdvancedPasswordPolicy to the policy's old value before it is
     * overwritten. If that lookup fails, the field stays false, and execute then applies the
     * exemption and expiration changes.
     */
    private boolean advancedPasswordPolicyCurrentlyEnabled = false;

    @Override
    public void execute()
    {
        final UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Turning on advanced password policy.");

        try (final CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
        {
                // Must run first, because it fills advancedPasswordPolicyCurrentlyEnabled, which
                // the check below reads.
                findAndActivateUseAdvancedPasswordPolicy(session);
                findAndSetEightCharacterPasswordPolicy(session);
                // Example: where policyenabled was false, both helpers run. Where it was already
                // true, operator exemptions and expiry settings are left as they were.
                if (advancedPasswordPolicyCurrentlyEnabled == false) {
                    findAndExemptCurrentOperatorsFromPasswordPolicy(session);
                    findAndDisablePasswordExpirationFromPasswordPolicy(session);
                }
                session.commit();

        } catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("An unexpected error occurred while attempting to open the database.", e);
        }
    }


    private void findAndActivateUseAdvancedPasswordPolicy(CoreDataSession session) {
        try {
            CoreNode passwordPolicyRoot = session.getRoot().evalToNode("/trees/config/system/passwordpolicyinfo");
            // The old value is read before the write on the next line. Swapping the two lines
            // would always record true and skip the follow-up changes.
            advancedPasswordPolicyCurrentlyEnabled = passwordPolicyRoot.evalToNode("policyenabled").getBooleanAttribute(CoreNode.VALUE);
            passwordPolicyRoot.evalToNode("policyenabled").setBooleanAttribute(CoreNode.VALUE, true);
        }
        catch(CoreExpressionException e) {
            e.printStackTrace();    // We have to find the node so this should not happen
        }
    }

    private void findAndSetEightCharacterPasswordPolicy(CoreDataSession session) {
        try {
            CoreNode passwordPolicyRoot = session.getRoot().evalToNode("/trees/config/system/passwordpolicyinfo");
            // Sets the minimum length on every run, even when the policy was already enabled.
            passwordPolicyRoot.evalToNode("minimumlength").setIntAttribute(CoreNode.VALUE, 8);
        }
        catch(CoreExpressionException e) {
            e.printStackTrace();    // We have to find the node so this should not happen
        }
    }

    private void findAndExemptCurrentOperatorsFromPasswordPolicy(CoreDataSession session) {
        try {
            CoreNode operatorList = session.getRoot().evalToNode("/trees/config/operators");
            // For each child of operators, we have to mark exemption
            try {
                // The raw List requires the cast below, and each element is treated as an
                // operator's root node.
                List operators = operatorList.getChild("operatorlist").getSortedChildren();
                for (int i = 0; i < operators.size(); i++) {
                    CoreNode operatorRoot = (CoreNode) operators.get(i);
                    // An exception from evalToNode here leaves the loop, so later operators in the
                    // list are not marked.
                    operatorRoot.evalToNode("operator_exempt").setBooleanAttribute(CoreNode.VALUE, true);
                }
            } catch (CoreNotFoundException e) {
                e.printStackTrace();
            }
        }
        catch(CoreExpressionException e) {
            e.printStackTrace();    // We have to find the node so this should not happen
        }
    }

    private void findAndDisablePasswordExpirationFromPasswordPolicy(CoreDataSession session) {
        try {
            // The expiration flag sits one level deeper, under passwordpolicyage, so this path
            // differs from the other helpers' path.
            CoreNode passwordPolicyRoot = session.getRoot().evalToNode("/trees/config/system/passwordpolicyinfo/passwordpolicyage");
            passwordPolicyRoot.evalToNode("expirepassword").setBooleanAttribute(CoreNode.VALUE, false);
        }
        catch(CoreExpressionException e) {
            e.printStackTrace();    // We have to find the node so this should not happen
        }

    }
}
