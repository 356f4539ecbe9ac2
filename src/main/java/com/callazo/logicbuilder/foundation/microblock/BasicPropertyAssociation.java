/*
 * Ties one property path to one exact trigger string and hands back a fixed list of links when
 * that property matches. activate tests a value being changed at a given path, while
 * enableFieldsAppropriately tests the value the evaluator currently holds at the stored path. Both
 * return the same list or null, so callers treat null as no match.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

public class BasicPropertyAssociation implements PropertyAssociation
{
    private Path path;
    private String trigger;
    private List<PropertyAssociationLink> associations;

    public BasicPropertyAssociation(String path, String attribute, String trigger, List<PropertyAssociationLink> associations) {
        this.path = new PathInstance(path, attribute);
        this.trigger = trigger;
        this.associations = associations;
    }

    /**
     * A single link is wrapped in a new ArrayList so both constructors leave associations as a
     * list.
     */
    public BasicPropertyAssociation(String path, String attribute, String trigger, PropertyAssociationLink propertyAssociationLink) {
        this.path = new PathInstance(path, attribute);
        this.trigger = trigger;
        associations = new ArrayList<PropertyAssociationLink>();
        associations.add(propertyAssociationLink);
    }



    /**
     * Only path and triggerValue are used here; the comparison is exact and case-sensitive, and a
     * null triggerValue never matches.
     */
    public List<PropertyAssociationLink> activate(Path path, String triggerValue, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, boolean isSerializing, String previousValue)
    {
        if (this.path.equals(path) && trigger.equals(triggerValue))
            return associations;
        else
            return null;
    }

    public List<PropertyAssociationLink> getAssociations()
    {
        return associations;
    }

    public Path getPath()
    {
        return path;
    }

    public String getTriggerValue() {
        return trigger;
    }

    public List<PropertyAssociationLink> enableFieldsAppropriately(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        // The same matching rule is applied to the currently evaluated value instead of an
        // incoming change; a null result from the evaluator gives no match.
        String currentValue = evaluator.evaluateTextValue(path, valueSetIdentifier);
        if (trigger.equals(currentValue))
            return associations;
        else
            return null;
    }
}
