/*
 * Implements the hidden fixalarmcats command, which scans the children of the #eventcategories
 * node. It deletes each category whose display name is exactly New and whose read-only attribute
 * is the string true, then commits the session. It reports whether anything was deleted and
 * returns 2 on a CoreDatabaseException, otherwise 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class Fixalarmcats extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_HIDDEN;
        info.description = "Deletes any alarm categories that became marked as read-only after being newly created.";
        info.usage = "fixalarmcats";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            boolean alarmsFixed = false;
            CoreDataSession session = currentNode.getSession();
            CoreNode eventCategories = session.getExpectedNode( "#eventcategories" );
            List<CoreNode> categories = eventCategories.getChildren();
            for (CoreNode category : categories)
            {
                // The match is exact and case-sensitive, so categories named new or New 2 are left
                // alone.
                if (category.getDisplayName().equals("New"))
                {
                    if (category.getAttribute(CoreNode.IS_READ_ONLY).equals("true"))
                    {
                        stdout.println("Deleting alarm category: " + category.toString());
                        category.delete();
                        alarmsFixed = true;
                    }
                }
            }
            // All deletions are committed together after the loop. A CoreDatabaseException during
            // the scan means this commit is never reached.
            session.commit();
            String msg = alarmsFixed ? "Alarm category successfully deleted." : "No alarm categories were deleted.";
            stdout.println(msg);
        } 
        catch (CoreDatabaseException e)
        {
            stderr.println("Error deleting bad alarm category: " + e.getMessage());
            return 2;
        }

        return 0;
    }
}
