/*
 * After a write, queues a task on the writing node's session to run at commit. That task walks
 * every user session and asks each one whose operator is not a system operator to recalculate its
 * navigation timeout. The private setTimeouts helper pushes a given timeout to each session
 * instead. For system operators it substitutes their own lvl5_auto_logout preference when that
 * preference is zero or more.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.OperatorPreferences;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

public class NavigationTimeoutPostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(NavigationTimeoutPostWriteHandler.class);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        // The recalculation is deferred to the session's on-commit task list rather than done
        // inside the write itself.
        node.getSession().addNewOnCommitTask(new OnCommitHandler()
            {
                public void doWork()
                {
                    List userSessions = UserSession.getAllUserSessions();
                    Iterator iter = userSessions.iterator();
                    while (iter.hasNext())
                    {
                        UserSession user = (UserSession) iter.next();
                        Operator oper = user.getOperator();
                        // System operators are skipped, so their sessions keep whatever timeout
                        // they already have.
                        if (!oper.isSystem())
                        {
                            user.recalculateNavigationTimeout();
                        }
                    }
                }
            }
        );
    }

    private void setTimeouts(CoreDataSession cds, int navigationTimeout)
    {
        List userSessions = UserSession.getAllUserSessions();
        Iterator iter = userSessions.iterator();
        while (iter.hasNext())
        {
            UserSession user = (UserSession) iter.next();
            Operator oper = user.getOperator();
            // The -1 start value matters only for system operators, whose preference overwrites it
            // at once.
            int operatorTimeout = -1;
            if (oper.isSystem())
            {
                // check global level5 navigation timeout
                OperatorPreferences test = user.getOperator().getPreferences(cds);
                operatorTimeout = test.getIntValue("lvl5_auto_logout");
                // A negative preference leaves the passed-in timeout in place: a preference of 0
                // sets the timeout to 0, while -1 keeps the argument.
                if (operatorTimeout >= 0)
                {
                    navigationTimeout = operatorTimeout;
                }
            }
            user.setNavigationTimeout(navigationTimeout);
        }
    }

}
