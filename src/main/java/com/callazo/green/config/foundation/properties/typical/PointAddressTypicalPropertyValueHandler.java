/*
 * Builds a point address as "expander: IO number", for example "2: 5" when Expander_Number reads 2
 * and Input_Number reads 5. Both values come from named children of the node, or of its "input" or
 * "output" child branch chosen by node type. If either child is missing, the result is null. Each
 * value repeats the branch lookup on its own, so the two lookups always agree for the same node.
 */
package com.callazo.green.config.foundation.properties.typical;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class PointAddressTypicalPropertyValueHandler implements TypicalPropertyValueHandler
{
    public static final TypicalPropertyValueHandler INSTANCE = new PointAddressTypicalPropertyValueHandler();


    @Override
    public String getValue(CoreNode targetNode)
    {
        String IONumber = getIONumber(targetNode);
        String expander = getExpander(targetNode);

        // Both parts are required. A node with only one of the two children yields null, not a
        // partial address.
        if (IONumber != null && expander != null)
            return expander + ": " + IONumber;

        return null;
    }

    public String getIONumber(CoreNode targetNode)
    {
        boolean isInput = isInput(targetNode);
        String number = "";

        if (isInput)
            number = "Input_Number";
        else
            number = "Output_Number";

        // The choice between input and output is made from the original node's type, before the
        // node is replaced by its IO branch.
        targetNode = getChildIOBranch(targetNode);

        try
        {
            return targetNode.getChild(number).getValueString();
        }
        catch (CoreNotFoundException exception)
        {
            return null;
        }
    }

    public String getExpander(CoreNode targetNode)
    {
        targetNode = getChildIOBranch(targetNode);

        try
        {
            // The expander child is looked up under the same branch as the IO number, so both come
            // from one node.
            return targetNode.getChild("Expander_Number").getValueString();
        }
        catch (CoreNotFoundException exception)
        {
            return null;
        }



    }



    // Some node types keep their IO numbers in an "input" or "output" child branch
    protected CoreNode getChildIOBranch(CoreNode node)
    {
        try
        {
            // Type 242 reads from its "output" child, and types 243 and 244 from their "input"
            // child. Any other type, and any node lacking the expected child, uses the node
            // itself.
            switch (node.getNodeType())
            {
                case 242:
                    return node.getChild("output");
                case 243:
                case 244:
                    return node.getChild("input");
                default:
                    break;
            }
        }
        catch (CoreNotFoundException e)
        {
            return node;
        }

        return node;
    }



    /**
     * The listed node types count as inputs and read Input_Number. Every other type, including
     * 242, reads Output_Number.
     */
    private boolean isInput(CoreNode targetNode)
    {
        switch (targetNode.getNodeType())
        {
            case 211:
            case 214:
            case 217:
            case 243:
            case 244:
            case 246:
            case 249:
            case 270:
            case 277:
                return true;

            default:
                return false;

        }
    }
}
