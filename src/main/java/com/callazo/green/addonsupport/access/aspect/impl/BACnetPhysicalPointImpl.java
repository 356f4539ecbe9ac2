/*
 * Decides, for a BACnet microblock node whose equipment is in category 256, whether it is an input
 * and whether it is enabled. It also exposes the node's IO number and expander number as integer
 * values. makeAspect is the factory path: it filters the location node and only then builds an
 * instance bound to the context and location. isEnabled works through a fixed order of node-type
 * checks before falling back to the IO number node, which getIONode finds via
 * findNodeContainingIOValues. Each answer reads the node tree when called; nothing is cached in
 * fields of this class.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.aspect.PhysicalPoint;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.value.IntValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.impl.IntValueImpl;
import com.callazo.green.addonsupport.access.value.impl.UnsignedIntCoreNodeWrapper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;

public class BACnetPhysicalPointImpl extends BACnetMicroblockBase implements PhysicalPoint
{
    public BACnetPhysicalPointImpl() {}

    private BACnetPhysicalPointImpl(Context context, LocationBase location) {
        super(context, location);
    }

    /**
     * Whether a point is an input depends only on the node's own type: three types count as inputs
     * and every other type returns false.
     */
    public boolean isInput() {
        short nodeType = getNode().getNodeType();
        return (nodeType == 211) || (nodeType == 214) || (nodeType == 217);
    }

    /**
     * Order matters: the always-disabled list is checked first, so a node of type 256 is disabled
     * even when its parent's type would make it always enabled. Otherwise an IO number of 0 means
     * disabled, and any nonzero number such as 3 means enabled. A missing or unreadable IO number
     * is treated as enabled.
     */
    public boolean isEnabled() {
        short nodeType = getNode().getNodeType();
        if (isAlwaysDisabledPoint(nodeType)) {
            return false;
        }
        else if (isAlwaysEnabledPoint(nodeType)) {
            return true;
        }
        else if (nodeType == 241) {
            return isFloatingMotorEnabled();
        }
        else if (isNetworkPoint()) {
            return isNetworkPointEnabled();
        }
        else {
            try {
                CoreNode numNode = getIONode();
                if (numNode == null) return true; // just in case
                int val = numNode.asUnsigned().getValue();
                return (val != 0);
            }
            catch (CJDataValueException e) {
                return true;
            }
        }
    }

    @NotNull
    public IntValue getIONumber() {
        // The wrapped node is whichever of input_number or output_number getIONode found, with
        // input_number taking precedence.
        return new IntValueImpl(new UnsignedIntCoreNodeWrapper(context, getIONode()));
    }

    @NotNull
    public IntValue getExpander() {
        // The expander number is read from the expander_number child of the node that holds the IO
        // number, not from the point node itself.
        return new IntValueImpl(new UnsignedIntCoreNodeWrapper(context, getIONode().getParent().getExpectedChild("expander_number")));
    }

    @Override
    public AspectBase makeAspect(Context context, LocationBase fromLocation) {
        CoreNode node = fromLocation.getNode();
        if (!isVisible(node)) return null;

        try
        {
            if (!node.findMyEquipment().isInCategory(256)) {
                return null;
            }

            BACnetPhysicalPointImpl impl = new BACnetPhysicalPointImpl(context, fromLocation);
            if (!impl.isPhysicalPoint()) return null;
            return impl;
        }
        catch (CoreNotFoundException ignore)
        {
            return null;
        }
    }

    @Override
    public BACnetPhysicalPointImpl cloneFor(EquipmentImpl impl) {
        // The copy keeps the same context and points at the equivalent location inside the other
        // equipment.
        return new BACnetPhysicalPointImpl(context, location.translateToNewEquipment(impl));
    }

    /**
     * A node of any of these four types is reported as disabled without reading any IO number.
     */
    private boolean isAlwaysDisabledPoint(short nodeType) {
        switch (nodeType) {
            case 256:		// node types that are never enabled
            case 269:
            case 270:
            case 272:
                return true;
            default:
                return false;
        }
    }

    /**
     * Besides type 245 itself, a node whose parent is of type 245 or of one of the always-disabled
     * types counts as enabled, so for these nodes the parent's type decides.
     */
    private boolean isAlwaysEnabledPoint(short nodeType) {
        short parentType = location.getNode().getParent().getNodeType();
        if (nodeType == 245) return true;
        switch (parentType) {
            case 245:		// parent node types whose points are always enabled
            case 256:
            case 269:
            case 270:
            case 272:
                return true;
            default:
                return false;
        }
    }

    /**
     * A floating motor counts as enabled when its open or its close output number is nonzero. A
     * missing open or close output_number child makes the result false, even if the other number
     * is nonzero.
     */
    private boolean isFloatingMotorEnabled() {
        try {
            CoreNode node = location.getNode();
            CoreNode openFMOutput = node.getChild("open").getChild("output_number");
            CoreNode closeFMOutput = node.getChild("close").getChild("output_number");
            if ((openFMOutput.asUnsigned().getValue() != 0) || (closeFMOutput.asUnsigned().getValue() != 0)) return true;
        }
        catch (CoreNotFoundException ignore) {}
        catch (CJDataValueException ignore) {}
        return false;
    }

    /**
     * input_number is preferred when both children exist. Null is returned when the IO node has
     * neither child, and isEnabled treats that as enabled.
     */
    private CoreNode getIONode() {
        CoreNode numberNode = null;
        CoreNode ioNode = findNodeContainingIOValues();
        try {
            if (ioNode.hasChild("input_number")) {
                numberNode = ioNode.getChild("input_number");
            }
            else if (ioNode.hasChild("output_number")) {
                numberNode = ioNode.getChild("output_number");
            }
        }
        catch (CoreNotFoundException ignore) {}
        return numberNode;
    }

    /**
     * For types 243 and 244 the IO values sit under an input child, and for type 242 under an
     * output child. Every other type, and any of these three that lacks that child, uses the point
     * node itself.
     */
    private CoreNode findNodeContainingIOValues() {
            CoreNode node = getNode();
            CoreNode ioNode = getNode();
            short nodeType = node.getNodeType();
        try {
            if ((nodeType == 243) || (nodeType == 244)) {
                ioNode = node.getChild("input");
            }
            else if (nodeType == 242) {
                ioNode = node.getChild("output");
            }
        }
        catch (CoreNotFoundException ignore)
        {
            // the node may have no input or output child; fall back to the node itself
        }
        return ioNode;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("isInput = ").append(isInput()).append("\n");
        sb.append("isEnabled = ").append(isEnabled()).append("\n");
        try
        {
            int value = getIONumber().getValue();
            sb.append("IO Number = ").append(value).append("\n");
        }
        catch (InvalidValueException e)
        {
            sb.append("IO Number = ").append(e.getMessage()).append("\n");
        }

        try
        {
            int expander = getExpander().getValue();
            sb.append("Expander = ").append(expander).append("\n");
        }
        catch (InvalidValueException e)
        {
            sb.append("Expander = ").append(e.getMessage()).append("\n");
        }
        return sb.toString();
    }
}
