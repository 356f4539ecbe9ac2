/*
 * Implements a developer command that makes the current node and every node below it fresh, by
 * running a TreeWalker subclass from the current node. Each visited node is refreshed with flags 0
 * before its children are walked, so a parent is always refreshed ahead of its descendants.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Makefreshtree extends CoreBuiltinBase 
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() {return info;}
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Makes current node and those below it fresh.";
        info.usage = "makefreshtree          : Makes current node and those below it fresh.\r\n";
    }

    static public class MakeFreshWalker extends TreeWalker
    {
        /**
         * Only delegates to TreeWalker.start; the visiting logic lives in process.
         */
        public void start(CoreNode node) throws TreeWalkerException
        {
            super.start(node);
        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
            try
            {
                node.makeFresh(0);
                walkChildrenList(node.getChildren());
            } catch(CJException e)
            {
                // Wrapping the CJException lets a refresh failure pass through the walker's
                // TreeWalkerException signature to builtinMain. builtinMain prints the message and
                // returns 2.
                throw new TreeWalkerException(e);
            }
        }

    }
    
    /*
            Command methods
    */

    public int builtinMain()
    {
        try
        {
            MakeFreshWalker mfw = new MakeFreshWalker();
            mfw.start(getCurrentNode());
        }
        catch (TreeWalkerException e)
        {
            stdout.println ("Error: " + e.getMessage());
            return 2;
        }
        return 0;
    }

}
