/*
 * Presents a boolean or enumerated point as a plain true/false value. The constructor resolves the
 * expression and property into a private local association, rejects other value types and records
 * which raw strings mean on and off ("true"/"false" or "1"/"0"). Reads map the local association's
 * latest value onto "true" or "false", and writes map back the other way. Writability follows the
 * local association, while change detection compares the values of the association being served.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.CJVTransformedPageException;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.util.Objects;

public class HoaValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{
    PrimitiveAssociation localAssoc;
    String trueValue;
    String falseValue;

    public HoaValueBinder(String expression, String property, boolean useAdvancedPath, CoreNode location) throws CJVTransformedPageException {
        localAssoc = createAssociation(expression, property, location);
        short autoPropertyType = localAssoc.getValueType();
        // only boolean (1) and enumerated (9) values are supported
        if (autoPropertyType != 1 && autoPropertyType != 9) {
            // Any other value type fails construction with the node's string form and code 1.
            throw new CJVTransformedPageException(localAssoc.getNode().toString(), (byte) 1);
        }
        boolean isEnum = autoPropertyType == 9;
        trueValue = isEnum ? "1" : "true";
        falseValue = isEnum ? "0" : "false";
    }


    private PrimitiveAssociation createAssociation(String expression, String property, CoreNode currNode) throws CJVTransformedPageException {
        try {
            // An empty expression means the current node itself.
            CoreNode.ExpInfo mbNode = "".equals(expression) ? currNode.evalToExpInfo(".") : currNode.evalToExpInfo(expression);
            // For node types 610 and 611, the properties "locked" and "locked_value" are served by
            // the forced-state and forced-value binders, each set up on its new association before
            // being returned. Any other property falls through to a plain primitive binder.
            if (mbNode.node.getNodeType() == 610 || mbNode.node.getNodeType() == 611){
                if ("locked".equals(property)) {
                    ForcedStateValueBinder forcedStateBinder = new ForcedStateValueBinder(mbNode.node);
                    PrimitiveAssociation assoc = new PrimitiveAssociation("local",  mbNode, forcedStateBinder);
                    forcedStateBinder.setupAssociation(assoc);
                    return assoc;
                }
                else if ("locked_value".equals(property)) {
                    ForcedValueValueBinder forcedValueBinder = new ForcedValueValueBinder(mbNode.node);
                    PrimitiveAssociation assoc = new PrimitiveAssociation("local",  mbNode, forcedValueBinder);
                    forcedValueBinder.setupAssociation(assoc);
                    return assoc;
                }
            }
            try {
                // An empty property binds the resolved node itself; otherwise the property is
                // evaluated as a path starting from that node.
                if ("".equals(property))
                    return new PrimitiveAssociation("local",  mbNode, new PrimitiveValueBinder());
                else
                    return new PrimitiveAssociation("local", mbNode.node.evalToExpInfo(property), new PrimitiveValueBinder());
            }
            catch (CoreExpressionException e) {
                // The reported path joins expression and property with a slash only when neither
                // supplies one, so "ahu1" and "fan" give "ahu1/fan", and "ahu1/" and "fan" also
                // give "ahu1/fan". An empty expression reports just the property.
                throw new CJVTransformedPageException("".equals(expression) ? property :
                        !expression.endsWith("/") && !property.startsWith("/") ? expression+'/'+property : expression+property, (byte) 0);
            }
        }
        catch (CoreExpressionException e) {
            throw new CJVTransformedPageException(expression, (byte) 0);
        }

    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        // A null latest value passes through as null. For an enum, "1" reads as "true" and any
        // other code, such as "2", reads as "false".
        String value = localAssoc.getLatestValue();
        if (value != null)
            value = String.valueOf(trueValue.equals(value)); // simply use the 'true' value as an indication of on.
        return value;
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        // Only the exact string "true" writes the on value; "TRUE", "1" or null all write the off
        // value.
        value = "true".equals(value) ? trueValue : falseValue;
        localAssoc.setValue(value);
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        // The served value is always boolean (type 1) whatever the underlying type, and it is
        // writable only if the local association is.
        association.setValueType((short) 1);
        if (localAssoc.isWritable())
            association.setWritable();
    }

    /**
     * Looks up the equipment above the bound node and asks whether it requires a change reason;
     * when no equipment is found the answer is false.
     */
    public boolean requiresChangeReason() {
        try {
            return new EquipmentNodeHelper((CoreEquipmentNode) localAssoc.getNode().findMyEquipment()).isChangeReasonRequired();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        try {
            // Compares the last and latest values of the served association with null-tolerant
            // equality, and an expression error counts as no change.
            return !Objects.equals(association.getLastValue(), association.getLatestValue());
        } catch (CoreExpressionException e) {
            return false;
        }
    }
}
