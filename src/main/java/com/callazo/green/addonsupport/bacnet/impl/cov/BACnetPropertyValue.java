/*
 * Holds one property value of a change-of-value notification: its definition, numeric identifier,
 * array index, priority and raw value. The constructor derives the identifier from the definition,
 * and the setters fill in the value and priority afterwards.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BACnetPropertyValue<P extends BACnetAny> implements BACnetAny {
    /**
     * -1 marks the identifier, index and priority as not set. The identifier stays -1 when the
     * constructor gets a null definition, and setDefinition does not update it later.
     */
    private int propertyIdentifier = -1;
    private int index = -1;
    private int priority = -1;
    private P rawValue = null;
    private PropertyDefinition<P> definition = null;

    public BACnetPropertyValue(PropertyDefinition<P> definition, int index) {
        this.index = index;
        this.definition = definition;
        if (definition != null) {
			propertyIdentifier = definition.getIdentifier().getId();
		}
    }

    public void setRawValue(P value) {
        this.rawValue = value;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setDefinition(PropertyDefinition<P> definition) {
        this.definition = definition;
    }

    @Override
    public String toString(){
        return "(" + (definition == null ? propertyIdentifier : definition) + ", " + index + ", " + rawValue + ", " + priority + ") ";
    }

    public P getRawValue() {
        return rawValue;
    }

    public int getIndex() {
        return index;
    }

    public int getPriority() {
        return priority;
    }

    public PropertyDefinition<P> getPropertyDefinition() {
        return definition;
    }

    public int getPropertyIdentifier() {
        return propertyIdentifier;
    }

	@Override
	public int hashCode() {
		// Reflection covers every field, so two values are equal only when identifier, index,
		// priority, raw value and definition all match.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}
}
