package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.jetbrains.annotations.NotNull;

/**
 * This subclass of {@link PropertyDefinition} carries a priority
 * along with the type and identifier of another property definition.
 *
 * @param <P>  The {@link BACnetAny} class of the property definition
 */
public class PriorityPropertyDefinition<P extends BACnetAny> extends PropertyDefinition<P>
{
    private final int priority;

    /**
     * Copies the type and identifier of the given definition and adds the priority. The given
     * definition's own priority is not carried over.
     */
    public PriorityPropertyDefinition(@NotNull PropertyDefinition<P> propertyDef, int priority)
    {
        super(propertyDef.getType(), propertyDef.getIdentifier());
        this.priority = priority;
    }

    /**
     * Returns the priority given at construction, in place of the base definition's priority.
     */
    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public String toString()
    {
        return "PriorityPropertyDefinition{" +
                "propId=" + getIdentifier() +
                ", type=" + getType() +
                ", priority=" + getPriority() +
                '}';
    }
}
