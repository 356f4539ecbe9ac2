/*
 * Chooses a value implementation for a core node by testing its data type in a fixed order:
 * integer, unsigned, real, then boolean-like. Each kind is wrapped in its matching node wrapper. A
 * two-node form builds the same kinds with separate read and write wrappers, after requiring both
 * nodes to report the same node type. Boolean-like means BooleanData, type code 401 in the
 * two-node form, or type code 409 whose definition carries both state texts. Anything else raises
 * UnsupportedOperationException naming the type.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.value.Value;
import com.callazo.green.core.data.BooleanData;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.IntegerData;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.UnsignedData;

import org.jetbrains.annotations.NotNull;

public class ValueFactory
{
    public static Value createValue(@NotNull final Context context, @NotNull final CoreNode node)
    {
        // Order matters: a node matching more than one of these types takes the first matching
        // branch, so IntegerData wins over UnsignedData.
        if (node instanceof IntegerData)
        {
            return new IntValueImpl(new IntCoreNodeWrapper(context, node));
        } else if (node instanceof UnsignedData)
        {
            return new IntValueImpl(new UnsignedIntCoreNodeWrapper(context, node));
        } else if (node instanceof CoreRealNode)
        {
            return new FloatValueImpl(new RealCoreNodeWrapper(context, node));
        } else if (node instanceof BooleanData)
        {
            return new BoolValueImpl(new BinaryCoreNodeWrapper(context, node));
        } else if ((node.getNodeType() == 409) && hasBinaryStateText(context, node))
        {
            return new BoolValueImpl(new BinaryCoreNodeWrapper(context, node));
        } else
        {
            throw new UnsupportedOperationException("Value Objects do not yet support values from " + NodeType.toString(node.getNodeType()));
        }
    }
    
    public static Value createValue(@NotNull final Context context, @NotNull final CoreNode readNode, final CoreNode writeNode)
    {
        // Only the node type codes are compared, and the instanceof tests below look at the read
        // node alone; the write node is taken to be of the same kind.
        if (readNode.getNodeType() != writeNode.getNodeType())
        {
            throw new IllegalArgumentException("Read and Write nodes must be of the same type");
        } else
        if (readNode instanceof IntegerData)
        {
            return new IntValueImpl(new IntCoreNodeWrapper(context, readNode), new IntCoreNodeWrapper(context, writeNode));
        } else if (readNode instanceof UnsignedData)
        {
            return new IntValueImpl(new UnsignedIntCoreNodeWrapper(context, readNode), new UnsignedIntCoreNodeWrapper(context, writeNode));
        } else if (readNode instanceof CoreRealNode)
        {
            return new FloatValueImpl(new RealCoreNodeWrapper(context, readNode), new RealCoreNodeWrapper(context, writeNode));
        } else if ((readNode.getNodeType() == 401) || ((readNode.getNodeType() == 409) && hasBinaryStateText(context, readNode)))
        {
            return new BoolValueImpl(new BinaryCoreNodeWrapper(context, readNode), new BinaryCoreNodeWrapper(context, writeNode));
        } else
        {
            throw new UnsupportedOperationException("Value Objects do not yet support values from " + NodeType.toString(readNode.getNodeType()));
        }
    }
    
    // True when the node's definition has both active and inactive state text
    private static boolean hasBinaryStateText(Context context, CoreNode node)
    {
        // Reassigning the parameter changes only the local copy, so the caller keeps the node it
        // passed in.
        node = context.ensureReadAndConvert(node);
        if (node.hasAttribute(CoreNodeConstants.DEFINITION))
        {
            try
            {
                CoreNode defNode = node.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
                if (defNode.hasChild("active_text") && defNode.hasChild("inactive_text"))
                    return true;
            } catch (CoreNotFoundException ignored)
            {
            }
        }
        return false;
    }
}
