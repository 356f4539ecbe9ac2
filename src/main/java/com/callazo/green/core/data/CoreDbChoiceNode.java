package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * A choice node (node type 507) of a device file record: of its children, the one whose KEY
 * attribute equals the choice value is the one encoded. The choice value is the node's own
 * integer value.
 */
public class CoreDbChoiceNode extends WeakNode
{
    public CoreDbChoiceNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * @return the choice value (0 when the node has none)
     * @throws CJException when the value is not an integer
     */
    public int getChoiceValue() throws CJException
    {
        // A null, empty or blank value counts as choice 0. A node with no value therefore picks
        // the child whose KEY is "0".
        String value = getValueString();
        if (value == null || value.trim().length() == 0)
            return 0;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            // The message quotes the raw text, surrounding spaces included, and names the node.
            throw new CJException("Invalid choice value \"" + value + "\" on " + this);
        }
    }

    public void setChoiceValue(int value)
    {
        setValueString(Integer.toString(value));
    }

    /**
     * @return the child chosen by the value
     */
    public CoreNode getChosenChild() throws CJException
    {
        // The choice is looked up as its decimal text, e.g. a value of " 3 " looks for KEY "3".
        return getChildByAttribute(KEY, Integer.toString(getChoiceValue()));
    }
}
