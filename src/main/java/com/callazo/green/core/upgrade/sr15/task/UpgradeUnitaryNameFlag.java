/*
 * Upgrade task for the "system" node that adds a type 401 child named show_unitary_object_names,
 * copying its value from the unitary_object_names child.
 */
package com.callazo.green.core.upgrade.sr15.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Task;

public class UpgradeUnitaryNameFlag implements Task
{
    public static final String SHOW_UNITARY_OBJECT_NAMES = "show_unitary_object_names";
    public static final String UNITARY_OBJECT_NAMES = "unitary_object_names";

    @Override
    public boolean isMatch(CoreNode node)
    {
        return "system".equals(node.getAttribute(CoreNode.REFERENCE_NAME));
    }

    public void execute(CoreNode node)
    {
        boolean useUnitaryNames;
        try
        {
            CoreNode useUnitaryNamesNode = node.getChild(UNITARY_OBJECT_NAMES);
            useUnitaryNames = Boolean.parseBoolean(useUnitaryNamesNode.getValueString());
        }
        catch (Exception e)
        {
            // Any failure, including a missing child, yields false; Boolean.parseBoolean also
            // gives false for any text other than "true" in any case.
            useUnitaryNames = false;
        }

        CoreNode showUnitaryNames = node.createChild((short) 401, SHOW_UNITARY_OBJECT_NAMES);
        showUnitaryNames.setValueString(Boolean.toString(useUnitaryNames));
    }
}
