/*
 * On a tree change with the clear_cache key, schedules one cache-reset task on the changing node's
 * session. That task clears the OperatorGroup cache, then resets the caches of the operator behind
 * every user session, passing along the session it was built with. Nothing is scheduled while the
 * database runs in upgrade mode.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.OperatorGroup;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

public class OperatorCacheTreeChangeHandler implements TreeChangeHandler
{
    private static final CJTrace trace = new CJTrace(OperatorCacheTreeChangeHandler.class);
    public static final String OPER_CACHE_KEY = "clear_cache";

    public void handleChange(String handlerKey, CoreNode node, String arg)
    {
        // Upgrade mode returns before the key is even checked, so no reset is queued during
        // upgrades.
        if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE)
            return;
        
        if (handlerKey.equalsIgnoreCase(OPER_CACHE_KEY))
        {
            ResetOperatorCacheOnCommitHandler handler = new ResetOperatorCacheOnCommitHandler(node.getSession());
            // The class check keeps at most one reset task per session, even when many nodes
            // change in one transaction; in that case the handler built above is simply dropped.
            if (!node.getSession().doesTaskListContain(ResetOperatorCacheOnCommitHandler.class))
                node.getSession().addNewOnCommitTask(handler);
            return;
        }

    }

    static class ResetOperatorCacheOnCommitHandler implements OnCommitHandler
    {
        /**
         * The session that queued the task, later handed to each operator's resetCaches.
         */
        private CoreDataSession session = null;

        public ResetOperatorCacheOnCommitHandler(CoreDataSession session)
        {
            this.session = session;
        }
        public void doWork()
        {
            if (trace.detail)
                trace.info("Operators cache reset triggered");
            OperatorGroup.reset();
            // Walk through the user sessions and reset their caches
            List userSessions = UserSession.getAllUserSessions();
            Iterator it = userSessions.iterator();
            while (it.hasNext())
            {
                UserSession us = (UserSession) it.next();
                Operator op = us.getOperator();
                op.resetCaches(session);
            }
        }
    }
}
