/*
 * Walks the subtree under the current node and checks each node's value string against that node's
 * own VALUE validation, printing one line per invalid value. The walk keeps going after invalid
 * values.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Validate extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "This command walks the subtree and validates the VALUE of each node";
        info.usage = "validate";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // Each node is visited pre-order: its own value is checked, then its children are walked.
        // That recursion is what carries the walk down the subtree.
        TreeWalker walker = new TreeWalker()
        {
            protected void process(CoreNode node) throws Exception
            {
                String value = node.getValueString();
                // A node with no value string is not validated, but its children are still walked.
                if (value != null)
                {
                    try
                    {
                        node.validate(CoreNode.VALUE, value);
                    }
                    catch (CJDataValueException ex)
                    {
                        // The line gives the node type name, the full path and the offending value
                        // in quotes.
                        Validate.this.stdout.println(NodeType.toString(node.getNodeType()) + " " + node.getFullPath() + " invalid value \"" + value + "\"");
                    }
                }
                walkChildrenList(node.getChildren());
            }
        };

        try
        {
            walker.start(getCurrentNode());
        }
        catch (TreeWalkerException ex)
        {
            // A walker failure is reported, but the command still returns 0.
            stderr.println(ex.getMessage());
        }

        return 0;
    }
}
