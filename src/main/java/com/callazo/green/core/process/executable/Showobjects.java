/*
 * Shell command that prints each BACnet object of the current equipment as a name=id line, sorted
 * for the operator's locale. If the current node is of type 2, it is first replaced by its TARGET
 * node. Any node that is not a CoreEquipmentNode gets an error message and exit code 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**Show all BACnet objects in the equipment.
 */
public class Showobjects extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Show all BACnet objects in an equipment";
        info.usage = "showobjects";
    }

    /**Return the static ProcInfo object associated with this command.
     *
     * @return  a reference to the ProcInfo instance
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        CoreNode node = getCurrentNode();
        // follow a link to its target
        if (node.getNodeType() == 2)
        {
            try
            {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            }
            catch (CoreNotFoundException e)
            {
                // On failure, node keeps its original value, so the equipment check below decides
                // the outcome.
                stderr.println(e.getMessage());
            }

        }
        if (node instanceof CoreEquipmentNode)
        {
            CoreEquipmentNode eqNode = (CoreEquipmentNode)node;
            //noinspection unchecked
            List<CoreObjectNode> objNodes = (List) eqNode.getAllObjectNodes();
            List<String> output = new ArrayList<String>();
            for (CoreObjectNode oNode : objNodes)
            {
                String name = oNode.getObjectName();
                String id = oNode.getObjectId();
                output.add(name + "=" + id);
            }
            Locale locale = node.getSession().getOperator().getUserLocale();
            // Sorting uses StringWithNumbersComparator with the session operator's user locale, so
            // the order follows that comparator rather than plain String order.
            Collections.sort(output, new StringWithNumbersComparator(locale));
            for (String s : output)
                stdout.println(s);
            return 0;
        }
        stderr.println("Must run from an equipment");
        // Exit code 2 signals the wrong kind of node; success returns 0.
        return 2;
    }
}
