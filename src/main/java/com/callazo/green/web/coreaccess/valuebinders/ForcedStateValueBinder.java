/*
 * Presents a microblock's forced state as a single value, backed by four primitive associations on
 * its force_status, error, force_level and force_value expressions. A read fetches status and
 * error, then asks the forced state type of StateStyleUpdater for the microblock state of the
 * VALUE attribute. Writing "true" sets force level 4 and force value 0; anything else sets the
 * level to 0. The association is writable only when force_level is.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.controls.StateStyleUpdater;

public class ForcedStateValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{
    PrimitiveAssociation forceStatusAssoc ;
    PrimitiveAssociation errorAssoc;
    PrimitiveAssociation forceValueAssoc;
    PrimitiveAssociation forceLevelAssoc;
    CoreNode.ExpInfo expressionInfo;

    public ForcedStateValueBinder(CoreNode microblock) throws CoreExpressionException
    {
        // expressionInfo points at the microblock's VALUE attribute and is what the forced-state
        // details evaluate in getValue.
        expressionInfo = new BaseNode.BaseExpInfo();
        expressionInfo.node = microblock;
        expressionInfo.attribute = CoreNode.VALUE;

        // Any evalToExpInfo failure throws CoreExpressionException out of the constructor, so no
        // binder is built.
        forceStatusAssoc = new PrimitiveAssociation("local_status", microblock.evalToExpInfo("force_status"), new PrimitiveValueBinder());
        errorAssoc = new PrimitiveAssociation("local_error", microblock.evalToExpInfo("error"), new PrimitiveValueBinder());
        forceLevelAssoc = new PrimitiveAssociation("local_level", microblock.evalToExpInfo("force_level"), new PrimitiveValueBinder());
        forceValueAssoc = new PrimitiveAssociation("local_value", microblock.evalToExpInfo("force_value"), new PrimitiveValueBinder());
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        // Both values are fetched before the state is computed; their returned strings are not
        // used here.
        forceStatusAssoc.getLatestValue();
        errorAssoc.getLatestValue();

        return String.valueOf(StateStyleUpdater.StateType.forced.getDetails().getMicroblockState(expressionInfo));
     }

    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        // Only the exact lowercase "true" forces; "TRUE" or null sets the level to 0 and leaves
        // force_value untouched.
        if ("true".equals(value))
        {
            forceLevelAssoc.setValue("4");
            forceValueAssoc.setValue("0");
        } else
        {
            forceLevelAssoc.setValue("0");
        }
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        SingleValuedAssociation association = ((SingleValuedAssociation) assoc);
        association.setValueType((short) 1);
        // Writability follows force_level, the one association that setValue writes in every
        // branch.
        if (forceLevelAssoc.isWritable())
            association.setWritable();
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        SingleValuedAssociation association = ((SingleValuedAssociation) assoc);
        try
        {
            return (association.getLastValue() != (association.getLatestValue()));
        } catch (CoreExpressionException e)
        {
            // A failed read is reported as no change.
            return false;
        }
    }
}
