/*
 * Implements a shell command that detaches equipment from its device or, with -control, from its
 * control device. builtinMain takes the target node from the current node or from a path argument,
 * and follows a type 2 link to its target. It then either detaches that one node or, for a
 * category 4096 node with -all, every equipment node that device lists.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;

public class Detach extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Detaches equipment from a device";
        info.usage =
                "detach [-control]..........must be on an equipment node or program link\r\n" +
                        "detach [-control] <path>...path to an equipment node or program link\r\n" +
                        "detach [-control] -all.....must be on a device, detachs all links";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // -control is recognised only as the first argument; the argument after it is either a
        // path or -all.
        boolean asControl = nextStringArgIs("-control");
        String arg = nextStringArg(null);
        try {
            CoreNode node = getCurrentNode();

            // An argument is treated as a path when it is empty or does not start with '-', so
            // -all keeps the current node as the target.
            if (arg != null && (arg.length() <= 0 || arg.charAt(0) != '-')) {
                node = node.evalToNode(arg);
            }

            if (node.getNodeType() == 2) {
                // follow the link to its target node
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            }

            // Category 2105344 is tested first, so for such nodes -all is ignored and only that
            // node is detached.
            if (node.isInCategory(2105344)) {
                detachEqInst(asControl, node);
                return 0;
            } else if (node.isInCategory(4096)) {
                if (!"-all".equalsIgnoreCase(arg)) {
                    stderr.println("If on a device, must specify either the path to an equipment or -all");
                    return 2;
                }
                detachAll(asControl, node);
                return 0;
            } else {
                stderr.println("Not a valid node (" + node + ").");
                return 2;
            }
        } catch (Exception e) {
            showException(e);
            return 2;
        }
    }

    /**
     * Looks up the node's own device or control device and detaches from it, casting the node to
     * CoreEquipmentNode.
     */
    private void detachEqInst(boolean asControl, CoreNode eqInst) throws CoreNotFoundException {
        if (asControl) {
            ((CoreEquipmentNode) eqInst).detachFromControlDevice((CoreHWDevice) eqInst.findMyControlDevice(), true);
        } else {
            ((CoreEquipmentNode) eqInst).detachFromDevice((CoreHWDevice) eqInst.findMyDevice(), true);
        }
    }

    private void detachAll(boolean asControl, CoreNode hwDevice) {
        // The asControl flag selects which equipment list the device returns, and the same flag
        // picks the matching detach call for each entry.
        List<CoreEquipmentNode> equipment = ((CoreHWDevice) hwDevice).getEquipment(false, asControl);
        for (CoreEquipmentNode eqInst : equipment) {
            if (asControl) {
                eqInst.detachFromControlDevice((CoreHWDevice) hwDevice, true);
            } else {
                eqInst.detachFromDevice((CoreHWDevice) hwDevice, true);
            }
        }
    }
}
