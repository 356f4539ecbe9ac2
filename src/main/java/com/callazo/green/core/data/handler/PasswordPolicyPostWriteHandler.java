/*
 * A write with the passwordPolicy key schedules an on-commit task that reloads the password policy
 * settings through the PasswordPolicyManager singleton. At most one such task is queued per
 * session, so several policy edits in one transaction cause a single reload.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.PasswordPolicyManager;

public class PasswordPolicyPostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(PasswordPolicyPostWriteHandler.class);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        if (handlerKey.equalsIgnoreCase("passwordPolicy"))
        {
            PasswordPolicyOnCommitHandler handler = new PasswordPolicyOnCommitHandler();
            // A later write in the same session finds the class already queued and adds nothing.
            if (!node.getSession().doesTaskListContain(PasswordPolicyOnCommitHandler.class))
                node.getSession().addNewOnCommitTask(handler);
            return;
        }

    }

    static class PasswordPolicyOnCommitHandler implements OnCommitHandler
    {
        public void doWork()
        {
            if (trace.verbose)
                trace.info("Reloading password policy settings.");
            PasswordPolicyManager.getInstance().loadPasswordPolicySettings();
        }
    }
}
