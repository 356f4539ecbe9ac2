/*
 * Exposes a microblock's present value for reading and forces a new value on write, using three
 * primitive associations on present_value, force_value and force_level. A write stores the given
 * value in force_value and then sets force_level to 4. The association is writable only when
 * force_value is.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

public class ForcedValueValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{
    PrimitiveAssociation getForcedValueAssoc;
    PrimitiveAssociation setForceValueAssoc;
    PrimitiveAssociation setForceLevelAssoc;

    public ForcedValueValueBinder(CoreNode microblock) throws CoreExpressionException
    {
        // Any evalToExpInfo failure throws CoreExpressionException out of the constructor, so no
        // binder is built.
        getForcedValueAssoc = new PrimitiveAssociation("local_setforce", microblock.evalToExpInfo("present_value"), new PrimitiveValueBinder());
        setForceValueAssoc = new PrimitiveAssociation("local_getforce", microblock.evalToExpInfo("force_value"), new PrimitiveValueBinder());
        setForceLevelAssoc = new PrimitiveAssociation("local_level", microblock.evalToExpInfo("force_level"), new PrimitiveValueBinder());
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        return getForcedValueAssoc.getLatestValue();
     }

    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
            // force_value is written before the level, so if this write throws, force_level stays
            // unchanged.
            setForceValueAssoc.setValue(value);
            setForceLevelAssoc.setValue("4");
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        SingleValuedAssociation association = ((SingleValuedAssociation) assoc);
        // Writability follows force_value, the first association setValue writes.
        association.setValueType((short) 9);
        if (setForceValueAssoc.isWritable())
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
