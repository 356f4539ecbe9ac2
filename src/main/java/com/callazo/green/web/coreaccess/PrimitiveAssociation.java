/*
 * Binds one node expression (an attribute, the node's value, or a method result) to a ValueBinder.
 * The constructor fills in the expression info and derives from it the value type, the writability
 * and the expression key. Reads go through callMethod or the binder. Writes go through the binder
 * and are then read back into lastValue. Node-related queries are handed to a
 * CoreAssociationHelper, which holds the ExpInfo that every other method reads.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.ArrayList;

public class PrimitiveAssociation extends SingleValuedAssociation implements CoreAssociation
{
    /**
     * Holds the ExpInfo and answers getNode, getAttribute, isMethodCall, callMethod and the
     * dependent flag for this association.
     */
    private CoreAssociationHelper coreAssocHelper = new CoreAssociationHelper();

    public PrimitiveAssociation(String id, CoreNode.ExpInfo expInfo, ValueBinder valueBinder)
    {
        super(id, valueBinder);
        // Must run before usesValueAttr below, because that method reads the ExpInfo back from the
        // helper.
        setExpInfo(expInfo);
        associatedUpdaters = new ArrayList<>();

        // With neither attribute nor method given, the passed ExpInfo itself is changed to use
        // VALUE, so the later writability check and expression key both treat it as a value
        // binding.
        if (expInfo.attribute == null && expInfo.method == null)
        {
            expInfo.attribute = CoreNode.VALUE;
            setValueType(DataType.getDataType(expInfo.node));
        }
        else
        {
            if (expInfo.attribute == CoreNode.VALUE)
            {
                setValueType(DataType.getDataType(expInfo.node));
            }
            else
            {
                if (expInfo.attribute != null)
                {
                    // A non-value attribute takes its type from its UI type rather than from the
                    // node.
                    setValueType(DataType.getDataType(expInfo.attribute.getUiType()));
                }
                else
                {
                    if (expInfo.method != null)
                    {
                        setValueType(expInfo.method.getDataType());
                    }
                    else
                    {
                        setValueType((short) 0);   //default
                    }
                }
            }
        }

        // Writability starts from the node's edit privilege on the resolved attribute.
        isWritable = expInfo.node.hasEditPriv(expInfo.attribute);
        // Value bindings must also respect the node's read-only flag; other attributes rely on the
        // privilege alone.
        if (isWritable && usesValueAttr())
        {
            isWritable = !expInfo.node.getIsReadOnly();
        }
        // Runs after the attribute default is applied, so a bare node gets a key ending in VALUE.
        setExpression(makeExpressionKey(expInfo));
    }

    public boolean usesValueAttr()
    {
        return getExpInfo().attribute == CoreNode.VALUE;
    }

    public void setValue(String value) throws CJDataValueFormatException
    {
        // Method results can only be read, so writes are refused before the binder is reached.
        if (isMethodCall())
        {
            throw new CJDataValueFormatException("Cannot set value on a method");
        }

        if (isWritable())
        {
            try
            {
                getValueBinder().setValue(this, value);
                // Reads the value back so that lastValue holds what the binder actually stored,
                // not the raw input string.
                lastValue = getValueBinder().getValue(this);
            }
            catch (Exception ex)
            {
                // Any binder failure is rewrapped with the expression and the rejected value, so
                // callers only have to handle one exception type.
                throw new CJDataValueFormatException("The association \"" +
                                                      getExpression() + "\" could not handle the new value \"" + value + "\"  " + ex);
            }
        }
        else
        {
            throw new CJDataValueFormatException("PrimitiveAssociation \"" +
                    getExpression() + "\" is not writable");
        }
    }

    public ValidationDetails validate(String value)
    {
        return getValueBinder().validate(this, value);
    }

    public String getLatestValue() throws CoreExpressionException
    {
        // Method bindings are evaluated by calling the method each time; the result also replaces
        // lastValue.
        if (isMethodCall())
        {
            lastValue = callMethod();
        }
        else
        {
            lastValue = getValueBinder().getValue(this);
        }
        return lastValue;
    }

    /**
     * Builds the key from the node path, a dot and the attribute, method name or VALUE, checked in
     * that order. For example, node path /a/b with method m and no attribute gives /a/b.m. A null
     * ExpInfo gives null.
     */
    public static String makeExpressionKey(CoreNode.ExpInfo exp)
    {
        if (exp == null)
        {
            return null;
        }

        if (exp.attribute != null)
        {
            return exp.node.getPath() + "." + exp.attribute;
        }
        else
        {
            if (exp.method != null)
            {
                return exp.node.getPath() + "." + exp.method.getName();
            }
        }
        return exp.node.getPath() + "." + CoreNode.VALUE;
    }



    /**
     * Checked exception that carries only a reason message.
     */
    public static class NotAccessible extends CJException
    {
        public NotAccessible(String reason)
        {
            super(reason);
        }
    }

    ////////////////////////////////////////////
    // implementation methods in Association

    public void close()
    {
        // The binder may be null, so it is only closed when present.
        if (getValueBinder() != null)
        {
            getValueBinder().close();
        }
    }

    // end of implementation methods in Association
    /////////////////////////////////////////////

    ////////////////////////////////////////////////
    // implementation methods in CoreAssociation

    public CoreNode getNode()
    {
        return coreAssocHelper.getNode();
    }

    public CoreNode.ExpInfo getExpInfo()
    {
        return coreAssocHelper.getExpInfo();
    }

    public void setExpInfo(CoreNode.ExpInfo expInfo) {
        coreAssocHelper.setExpInfo(expInfo);
    }

    public NodeAttribute getAttribute()
    {
        return coreAssocHelper.getAttribute();
    }

    public boolean isMethodCall()
    {
        return coreAssocHelper.isMethodCall();
    }

    public String callMethod() throws CoreExpressionException
    {
        return coreAssocHelper.callMethod();
    }

    public boolean isDependent()
    {
        return coreAssocHelper.isDependent();
    }

    public void setDependent(boolean dependent)
    {
        coreAssocHelper.setDependent(dependent);
    }

    // end of methods implemented in CoreAssociation
    ///////////////////////////////////////////////////////////////

    public String toString()
    {
        return super.toString() + " expression=[" + getExpression() + "]";
    }
}
