/*
 * Renumbers the sort value of a definition's children from 0, for server revision 6 and up.
 * Category 8192 definitions are ordered by MicroblockComparator. Others follow the display
 * children of the GCP node held in their DEFINITION attribute, and children that match no display
 * child are numbered afterwards in their existing sorted order.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.MicroblockComparator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ResortDefinition implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(ResortDefinition.class);

    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.isInCategory(8192))
        {
            resortEquipmentDefinition(eqDef);
        }
        else
        {
            // The GCP node here comes from the DEFINITION attribute rather than from
            // getGCPDefinition.
            resortDriverDefinition(eqDef.getCoreNodeAttribute(CoreNode.DEFINITION), eqDef);
        }
    }

    /*
     * Just resort the definition as it is, renumbering all
     * of the sort attributes
     */
    private void resortEquipmentDefinition(CoreNode eDef)
    {
        List edefChildren = eDef.getChildren();
        // After sorting, the children get 0, 1, 2 and so on in comparator order.
        Collections.sort(edefChildren,new MicroblockComparator());

        Iterator displayIterator = edefChildren.iterator();
        int sort = 0;
        while (displayIterator.hasNext())
        {
            ((CoreNode)displayIterator.next()).setSort(sort++);
        }

    }

    /*
     * Match up the driver point list microblocks with the microblock definitions.
     */
    private void resortDriverDefinition(CoreNode gcpsChild, CoreNode eDef)
    {
        try
        {
            // Both lists come from getSortedChildren, so the leftover children keep their current
            // relative order.
            List gcpsDisplayChildren = gcpsChild.getChild("display").getSortedChildren();
            List edefChildren = eDef.getSortedChildren();

            Iterator displayIterator = gcpsDisplayChildren.iterator();
            int sortNumber = 0;

            /*
             ** For each of the gcps nodes, get the reference name and look for it in the edef list.
             */
            while (displayIterator.hasNext())
            {
                CoreNode displayChild = (CoreNode)displayIterator.next();
                String displayRefName = displayChild.getReferenceName();

                // Linear search by reference name; a display child with no match in the definition
                // uses up no number.
                int i = 0;
                while (i < edefChildren.size())
                {
                    CoreNode edefChild = (CoreNode)edefChildren.get(i);
                    String edefRefName = edefChild.getReferenceName();
                    if (edefRefName.equals(displayRefName))
                    {
                        edefChild.setSort(sortNumber++);
                        // Removing the match keeps it out of the remainder loop, so each
                        // definition child is numbered exactly once.
                        edefChildren.remove(i);
                        break;
                    }

                    i++;
                }
            }

            /*
             ** Now sort the remainder of the definition.
             */
            int remainingSize = edefChildren.size();
            // Example: display children b, a over definition children a, b, c give b=0 and a=1,
            // then the leftover c=2.
            for (int i = 0; i < remainingSize; i++)
            {
                CoreNode edefChild = (CoreNode)edefChildren.get(i);
                edefChild.setSort(sortNumber++);
            }

        }
        catch (CoreNotFoundException e)
        {
            // The display lookup throws before any setSort runs, so in this case the definition
            // keeps its old sort values.
            trace.error(gcpsChild + " does not have a child named \"display\".", e);
        }
    }
}
