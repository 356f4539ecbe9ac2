/*
 * Prints the working node's path, then optionally its attributes at one or two levels of detail,
 * then a deletion or lock marker. The two flags are checked in that order, and "-v!" turns on both
 * detail levels because the first condition also tests it.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Npwd extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType    = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType    = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Print (show) Working Node in the database.";
        info.usage       =
            "npwd       print working node path only.\r\n" +
            "npwd -v    print working node path and all its attributes.";
    }

    public static final CoreProcInfo getProcInfo() { return info; }




    public int builtinMain()
    {
        boolean verbose     = nextStringArgIs("-v");
        boolean moreverbose = nextStringArgIs("-v!");
        CoreNode node = getCurrentNode();

        stdout.println(node.toString());

        if(verbose || moreverbose)
        {
            stdout.println(node.toReadableStringVerbose());
        }

        if(moreverbose)
        {
            stdout.println(node.toStringMoreVerbose());
        }

        // A node marked for delete shows only the deleted marker, and its lock state is not
        // checked.
        if(node.getMarkedForDelete())
        {
            stdout.println("*** deleted ***");
        }
        else
        {
            try
            {
                // The cast treats the working node as a BaseNode. A CoreIntegrityException from
                // the lookup is swallowed below, so no lock line is printed.
                CoreDataSession lockSession = ((BaseNode)node).getLockingSession();
                if (lockSession != null)
                {
                    // A lock held by the node's own session prints the short form. A lock held by
                    // any other session names that session.
                    if(lockSession == node.getSession())
                        stdout.println("*** locked ***");
                    else
                        stdout.println("*** locked by " + lockSession + " ***");
                }
            }
            catch(CoreIntegrityException e)
            {
            }
        }






        return 0;
    }
}
