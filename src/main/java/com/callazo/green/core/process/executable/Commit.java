/*
 * Commits pending changes in the current node's session; with -wait it also waits up to 60 seconds
 * for the field requests tracked by a monitor installed on the field data session before the
 * commit.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.serviceframework.ServiceRequestCountMonitor;

public class Commit extends CoreBuiltinBase
    {
        public static final CoreProcInfo info = new CoreProcInfo();

        static
        {
            info.userType = info.USERTYPE_DEVELOPER;
            info.helpType = info.HELPTYPE_DEVELOPER;
            info.description = "Commits database changes to the current session.";
        }

        public static final CoreProcInfo getProcInfo()
        {
            return info;
        }

        public int builtinMain()
        {
            CoreDataSession session = getCurrentNode().getSession();
            if (nextStringArgIs("-wait"))
            {
                ServiceRequestCountMonitor monitor;
                monitor = new ServiceRequestCountMonitor();
                // Set before the commit so requests issued while committing are counted by the
                // monitor.
                session.getFieldDataSession().setRequestMonitor(monitor);
                session.commit();
                stdout.println("database changes committed.");
                try
                {
                    // The 60000 ms limit matches the 60 seconds in the message; a timeout is only
                    // reported and the command still returns 0.
                    if (monitor.waitForAllDone(60000))
                    {
                        stdout.println("Wait complete - all changes done");
                    }
                    else
                    {
                        stderr.println("Writes did not complete within 60 seconds");
                    }
                }catch (CJException e)
                {
                    stderr.println("Exception waiting for writes: "+e.getMessage());
                }
            }
            else
            {
                session.commit();
                stdout.println("database changes committed.");
            }
            return 0;
        }
    }
