/*
 * Implements a developer command that attaches an equipment node to a device node, either normally
 * or as controlling equipment. Arguments are resolved against the current node, and the pair is
 * accepted in either order once one node is equipment and the other is a device. The private
 * attach method always receives the equipment first.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Collections;

public class Attach extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType    = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType    = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Attaches an equipment to a device";
        info.usage       =
        "attach [-control] <device>......must be on an equipment node\r\n" +
        "attach [-control] <equipment>...must be on an device node\r\n" +
        "attach [-control] <equipment> <device> or <device> <equipment>";
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    @Override
    public int builtinMain()
    {
        // The flag is checked before the node arguments are read, so "-control" must come first.
        boolean asControl = nextStringArgIs("-control");

        String arg1 = nextStringArg(null);
        String arg2 = nextStringArg(null);
        if (arg1 == null)
        {
            return usageError();
        }

        try
        {
            CoreNode node1 = getCurrentNode().evalToNode(arg1);
            // With only one argument, the current node is used as the second node, so the user
            // must stand on the matching equipment or device node.
            CoreNode node2 = getCurrentNode();
            if (arg2 != null)
            {
                node2 = node2.evalToNode(arg2);
            }

            // 2105344: equipment category, 4096: device category
            if (node1.isInCategory(2105344) && node2.isInCategory(4096))
            {
                attach(asControl, node1, node2);
            }
            else if (node1.isInCategory(4096) && node2.isInCategory(2105344))
            {
                // The arguments arrive in device-then-equipment order, so they are swapped to keep
                // attach's parameter order fixed as equipment first.
                attach(asControl, node2, node1);
            }
            else
            {
                stderr.println("Not a valid pair of nodes.  Must have one device and one equipment.");
                stderr.println("1st node: " + node1);
                stderr.println("2nd node: " + node2);

                return 2;
            }
        }
        catch (Exception e)
        {
            showException(e);
            return 2;
        }

        return 0;
    }

    private void attach(boolean asControl, CoreNode eqInst, CoreNode hwDevice) throws CJException
    {
        // Both branches run a canAttach check against the device's driver before attaching. Any
        // exception thrown here propagates to builtinMain, which shows it and returns 2.
        if (asControl)
        {
            ((CoreEquipmentNode)eqInst).canAttachToControlDriver(((CoreHWDevice)hwDevice).getDriver(), 1);
            ((CoreHWDevice)hwDevice).attachControllingEquipment(Collections.singletonList((CoreEquipmentNode)eqInst));
        }
        else
        {
            ((CoreEquipmentNode)eqInst).canAttachToDriver(((CoreHWDevice)hwDevice).getDriver(),1);
            ((CoreHWDevice)hwDevice).attachEquipment(Collections.singletonList((CoreEquipmentNode)eqInst), true, false);
        }
    }
}
