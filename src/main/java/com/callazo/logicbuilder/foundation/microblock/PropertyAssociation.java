package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

/**
 * In Logic Builder, when you set a property, other properties become enabled or disabled. A PropertyAssociation connects
 * a property value to a list of property states
 * <p/>
 * Assume a property called 'Type' has five input choices (combobox options) and six properties that are related:
 *
 * if 'Type' is set to 1.0, enable 2,3,4,5 and disable 0; 
 * if 'Type' is set to 2.0, enable 4 and 5 and disable 0, 1, 2, 3;
 * if 'Type' is set to 3.0, enable 4 and disable 0, 1, 2, 5; etc.
 *
 * The PropertyAssociation object would be embedded into the property definition for 'Type'.
 *
 * The PropertyAssociation would have a path of Type (known to the associated property)
 * The PropertyAssociation would be embedded with a PropertyAssociationLink list:
 *
 * PropertyAssociationLink(PropertyPath 1, value 1.0, properties to enable = list of 2,3,4,5 that will be enabled)
 * PropertyAssociationLink(PropertyPath 1, value 2.0, properties to enable = list of 4 and 5)
 * PropertyAssociationLink(PropertyPath 1, value 3.0, properties to enable = list of 4)
 *
 */
public interface PropertyAssociation
{
    /**
     * Activates this PropertyAssociation setting the initial value of the property associated with this association
     * and enabling all fields that are associated with this value
     * @param referencePath where to start path -- Path can be absolute or relative if this association
     * is being done recursively
     * @param value the value of the property
     * @return returns all property associations that were activated (recursively listed) by this property association
     */
    public List<PropertyAssociationLink> activate(
        Path referencePath,
        String attributeName,
        Evaluator evaluator,
        ValueSetIdentifier identifier,
        boolean enablePropertyField,
        String value);

    /**
     * This routine is called after the PropertyAssociation has been activated (above) and the value has
     * been set for the property involved.  This routine walks through the property associations and
     * adjusts the enable field to the correct value, based on the value set in the property
     *
     * @param identifier value set identifier used to evaluate STINGs, etc.
     * @return returns all property associations that were activated (recursively listed) by this property association
     */
    public List<PropertyAssociationLink> enableFieldsAppropriately(
        Evaluator evaluator,
        ValueSetIdentifier identifier);

    /**
     * Path of the property whose value drives this association.
     */
    public Path getPath();
}
