/*
 * Implements the findnull command, which walks every descendant of the current node with
 * FindNullWalker. It prints the full path of each node that is downloaded but not uploaded, has a
 * null value string, does not allow null, is not type 400 and has a nonzero base data type. A
 * CJException on a node is printed to stderr.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class Findnull extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_DEVELOPER;
        info.helpType = info.HELPTYPE_DEVELOPER;
        info.description = "Find all null value fields from current location on down when: Flags=D, Value=null, AllowNull=false";
        info.usage = "findnull";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    private class FindNullWalker extends TreeWalker
    {
        protected void process(CoreNode entry) throws Exception
        {
            try
            {
                boolean allowsNull = entry.getBooleanAttribute(CoreNodeConstants.ALLOWNULL);

                // All six conditions must hold, so a null value is not reported when the node is
                // uploaded, allows null, is type 400 or has base data type 0.
                if(entry.getIsDownloaded() && !entry.getIsUploaded() && (entry.getValueString() == null) &&
                   !allowsNull && (entry.getNodeType() != 400) && (entry.getBaseDataType()!=0))
                {
                    stdout.println("Found invalid null: " + entry.getFullPath());
                }
                // Children are walked inside the try, so a CJException while checking this node
                // also skips its subtree.
                List<CoreNode> children = entry.getChildren();
                walkChildrenList(children);
            }
            catch(CJException ex)
            {
                stderr.println(ex.toString());
            }
        }
    }

    public int builtinMain()
    {

        TreeWalker walker = new FindNullWalker();

        try
        {
            walker.start(getCurrentNode());
        }
        catch (TreeWalkerException ex)
        {
            stderr.println(ex.toString());
        }

        // This is printed even when the walk failed, and the exit code is always 0.
        stdout.println("Done finding all invalid null values.");

        return 0;
    }
}
