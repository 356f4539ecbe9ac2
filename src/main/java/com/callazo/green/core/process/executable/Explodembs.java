/*
 * Copies microblock content from the current node into /tmp. For each direct child of node type 28
 * that has a data child, the single node under data is cloned into /tmp under the block's
 * reference name.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Iterator;
import java.util.List;

public class Explodembs extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Explodes all microblocks under current location into /tmp";
        info.usage = "explodembs";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        CoreDataSession s = getCurrentNode().getSession();
        CoreNode tmpNode = s.getExpectedNode("/tmp");
        List blkdList = getCurrentNode().getChildrenByType((short) 28);
        Iterator iterator = blkdList.iterator();
        while (iterator.hasNext())
        {
            CoreNode blkd = (CoreNode) iterator.next();
            // Blocks without a data child are skipped silently. A CoreNotFoundException prints one
            // error line, and the loop moves on to the next block.
            if (blkd.hasChild("data"))
                try
                {
                    CoreNode info = blkd.getExpectedChild("data").getOnlyChild();
                    info.clone(tmpNode, blkd.getReferenceName());
                }
                catch (CoreNotFoundException e)
                {
                    stderr.println("Cannot clone " + blkd + ": " + e.getMessage());
                }
        }

        return 0;
    }
}
