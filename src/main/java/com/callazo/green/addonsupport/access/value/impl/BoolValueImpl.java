/*
 * Reads and writes a boolean through core nodes that hold either boolean data or an enumerated
 * value, where enumerated 1 means true. Reads go through a read node that is made fresh first.
 * Writes go through a write node that is converted for writing and checked for access before the
 * value is set. The two nodes are the same unless the two-argument constructor supplies separate
 * ones. Text output prefers the definition's active and inactive texts and falls back to the
 * node's own value string.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.Validator;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

public class BoolValueImpl extends AbstractValue implements BoolValue
{
    /**
     * Kept apart so that a value can be read from one location and written to another.
     */
    private BinaryCoreNodeWrapper readNode, writeNode;

    public BoolValueImpl(BinaryCoreNodeWrapper node)
    {
        this(node, node);
    }

    public BoolValueImpl(BinaryCoreNodeWrapper readNode, BinaryCoreNodeWrapper writeNode)
    {
        this.readNode = readNode;
        this.writeNode = writeNode;
    }

    public boolean getValue() throws InvalidValueException
    {
        try
        {
            makeFresh(readNode);
            if (readNode.isBooleanData())
            {
                return readNode.getBooleanValue();
            } else if (readNode.isEnumeratedNode())
            {
                // Any enumerated value other than 1 reads as false, so 0 and 2 both give false.
                return readNode.getEnumeratedValue() == 1;
            } else
            {
                throw new InvalidValueException("Location is not a boolean value.  At:" + readNode.getPath(), null);
            }
        } catch (CJDataValueException e)
        {
            // Node value errors, such as a status node that is not known or is in error, surface
            // as InvalidValueException.
            throw new InvalidValueException("Can't get a valid value", null, e);
        }
    }

    public String getValueAsString() throws InvalidValueException
    {
        // A refresh failure here is not caught by the handlers below and leaves this method.
        makeFresh(readNode);
        if (readNode.isBooleanData())
        {
            if (readNode.hasAttribute(CoreNodeConstants.DEFINITION))
            {
                try
                {
                    // A missing definition child or an unreadable value drops through to the raw
                    // value string at the end instead of failing.
                    CoreNodeWrapper defNode = readNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
                    if (readNode.getBooleanValue())
                    {
                        return defNode.getChild("active_text").getDisplayName();
                    } else
                    {
                        return defNode.getChild("inactive_text").getDisplayName();
                    }
                } catch (CoreNotFoundException e)
                {
                    // no definition text available; fall back to the value string
                } catch (CJDataValueException e)
                {

                }
            }
        } else if (readNode.isEnumeratedNode())
        {
            if (readNode.hasAttribute(CoreNodeConstants.DEFINITION))
            {
                try
                {

                    CoreNodeWrapper defNode = readNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
                    // As in getValue, only 1 counts as active.
                    if (readNode.getEnumeratedValue() == 1)
                    {
                        return defNode.getChild("active_text").getDisplayName();
                    } else
                    {
                        return defNode.getChild("inactive_text").getDisplayName();
                    }

                } catch (CoreNotFoundException e)
                {
                    // no definition text available; fall back to the value string
                } catch (CJDataValueException e)
                {

                }

            }
        } else
        {
            throw new InvalidValueException("Location is not a boolean value.  At:" + readNode.getPath(), null);
        }
        // Reached when no definition exists or when its text lookup failed.
        return readNode.getValueString();

    }

    public Validator getValidator()
    {
        // A new validator is made on each call, so errors from one validator are not seen through
        // another.
        return new BoolValidatorImpl();
    }

    public boolean isWritable()
    {
        return isWritable(writeNode);
    }

    public void set(boolean newValue) throws InvalidValueException
    {
        // The write conversion comes first, so the access check and the set both act on the
        // write-converted node.
        writeNode.ensureWrite();
        checkWriteAccess(writeNode);
        if (writeNode.isBooleanData())
        {
            writeNode.setBooleanValue(newValue);
        } else if (writeNode.isEnumeratedNode())
        {
            // True is stored as 1 and false as 0, the same mapping that getValue reads back.
            writeNode.setEnumeratedValue(newValue ? 1 : 0);
        } else
        {
            throw new InvalidValueException("Location is not a boolean value.  At:" + writeNode.getPath(), null);
        }
    }
}
