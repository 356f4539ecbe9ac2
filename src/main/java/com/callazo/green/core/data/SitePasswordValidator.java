/*
 * Enforces password rules for a site node: a new password is accepted only if the minimum age
 * since the last change has passed, the global policy is satisfied, and it matches none of the
 * most recent stored passwords. Old passwords are kept as children of the "previous_passwords"
 * node, treated as oldest first and capped at 20 entries.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.gen5.PasswordEncoder;

import java.util.List;

public class SitePasswordValidator
{
    private static final CJTrace trace = new CJTrace(SitePasswordValidator.class);

    private SitePasswordValidator()
    {
    }

    ////////////////////////////////////////////////////////////////
    public static void validatePassword(CoreNode siteNode, String newPassword) throws CJException
    {
        // The age check comes first, so a password changed too recently is rejected before policy
        // or history are checked.
        if(canPasswordBeChanged(siteNode))
        {
            PasswordPolicyManager.getInstance().checkIfPasswordPolicySatisfied(newPassword);
            checkAgainstOldPasswords(siteNode, newPassword);
        }
        else
        {
            throw new PasswordPolicyException(3033, "You must wait " + PasswordPolicyManager.getInstance().getMinimumPasswordAge() + " days before changing your password.");
        }
    }

    public static void addToUsedPasswordsList(CoreNode site, String oldPassword)
    {
        try
        {
            CoreNode previous = site.getChild("previous_passwords");
            List<CoreNode> oldPasswordList = previous.getSortedChildren();
            // With 20 stored passwords the first one in sorted order is deleted before adding, so
            // the list stays at 20.
            if(oldPasswordList.size() >= 20)
            {
                CoreNode oldestPassword = oldPasswordList.get(0);
                oldestPassword.delete();
            }
            CoreNode passwordNode = previous.createNewChild();
            passwordNode.setRawValueString(oldPassword);
        }
        catch(CoreNotFoundException e)
        {
            // Lookup and delete failures are only traced, so the caller continues and the old
            // password may go unrecorded.
            String msg = "Can not find previous passwords node.";
            if(trace.general)
                trace.error(msg, e);
        }
        catch(CoreDatabaseException e)
        {
            String msg = "Unable to delete oldest password node.";
            if(trace.general)
                trace.error(msg, e);
        }
    }

    ////////////////////////////////////////////////////////////////
    private static boolean canPasswordBeChanged(CoreNode siteNode)
    {
        // Minimum age in days converted to seconds; a one-day age gives 86400.
        long minAge = PasswordPolicyManager.getInstance().getMinimumPasswordAge() * 86400L;
        long currentDate = System.currentTimeMillis() / 1000;
        long lastChangeDate;
        try
        {
            CoreIntegerNode dateChangedNode = ((CoreIntegerNode) siteNode.getChild("password_changed_date"));
            lastChangeDate = dateChangedNode.getValue();
            // The stored date is compared as epoch seconds; a change 3600 seconds ago fails a
            // one-day minimum because 3600 < 86400.
            if((currentDate - lastChangeDate) >= minAge)
                return true;
            else
                return false;
        }
        catch(CoreNotFoundException e)
        {
            if(trace.general)
                trace.error("Unexpected Exception: ", e);
            CJProduct.logFault("Could not test if password can be changed. ", e);
            // When the date node is missing or unreadable, a fault is logged and the change is
            // allowed.
            return true;
        }
        catch(CJDataValueException e)
        {
            if(trace.general)
                trace.error("Unexpected Exception: ", e);
            CJProduct.logFault("Could not determine date of last password change. ", e);
            return true;
        }
    }

    ////////////////////////////////////////////////////////////////
    private static void checkAgainstOldPasswords(CoreNode site, String newPassword) throws PasswordPolicyException
    {
        try
        {
            CoreNode previous = site.getChild("previous_passwords");
            List<CoreNode> oldPasswordList = previous.getSortedChildren();
            // Checks at most the policy's cycle length; with a cycle of 5 and 20 stored entries,
            // indexes 19 down to 15 are compared, newest first.
            int numberToCheck = Math.min(PasswordPolicyManager.getInstance().getUniquePasswordCycle(), oldPasswordList.size());
            for(int i = oldPasswordList.size() -1; i >= oldPasswordList.size() - numberToCheck; i--)
            {
                if(PasswordEncoder.validateForSite(newPassword, oldPasswordList.get(i).getValueString()))
                {
                    throw new PasswordPolicyException(1022, "The password has recently been used and can not yet be re-used.");
                }
            }
        }
        catch(CoreNotFoundException e)
        {
            // A missing history node is only traced, so the password is accepted without a history
            // check.
            if(trace.general)
                trace.error("Can not find previous passwords node.", e);
        }
    }
}
