/*
 * Fires a list of links based on whether a property's integer value falls inside an inclusive
 * range. The text value is parsed as an int and compared with triggerValueMin and triggerValueMax.
 * The trueIfInBounds flag chooses whether being inside or outside the range counts as the trigger.
 * activate applies this to a changed value at a matching path, and enableFieldsAppropriately
 * applies it to the current evaluated value; both return the links or null.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;

public class BoundedPropertyAssociation implements PropertyAssociation
{
    private Path path;
    private int triggerValueMin;
    private int triggerValueMax;
    private boolean trueIfInBounds;
    private List<PropertyAssociationLink> associationLinks;

    public BoundedPropertyAssociation(String path, String targetAttribute, int triggerValueMin, int triggerValueMax, boolean trueIfInBounds, List<PropertyAssociationLink> associationLinks)
    {
        this.path = new PathInstance(path, targetAttribute);
        this.triggerValueMin = triggerValueMin;
        this.triggerValueMax = triggerValueMax;
        this.trueIfInBounds = trueIfInBounds;
        this.associationLinks = associationLinks;
    }

    public List<PropertyAssociationLink> activate(Path path, String value, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, boolean isSerializing, String previousValue)
    {
        // Because of the short-circuit &&, the value is parsed only when the path matches, so
        // values at other paths are never parsed.
        if (this.path.equals(path) && triggerConditionMet(value))
            return associationLinks;
        else
            return null;
    }

    public List<PropertyAssociationLink> enableFieldsAppropriately(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        String currentValue = evaluator.evaluateTextValue(path, valueSetIdentifier);
        if (triggerConditionMet(currentValue))
            return associationLinks;
        else
            return null;
    }

    public Path getPath()
    {
        return path;
    }

    public int getTriggerValueMin()
    {
        return triggerValueMin;
    }

    public int getTriggerValueMax()
    {
        return triggerValueMax;
    }

    public boolean isTrueIfInBounds()
    {
        return trueIfInBounds;
    }

    public List<PropertyAssociationLink> getPropertyAssociationLinks()
    {
        return associationLinks;
    }

    private boolean triggerConditionMet(String value)
    {
        // Example: with min 1, max 5 and trueIfInBounds false, the value "7" is out of bounds,
        // false equals false, so the links fire; "3" would not fire.
        return isInBounds(value) == isTrueIfInBounds();
    }

    private boolean isInBounds(String value)
    {
        // Integer.parseInt throws NumberFormatException for null or non-integer text, and that
        // exception is passed on to activate and enableFieldsAppropriately.
        int intValue = Integer.parseInt(value);
        // Both limits are inclusive, so with min 1 and max 5 the values 1 and 5 both count as in
        // bounds.
        return intValue >= triggerValueMin && intValue <= triggerValueMax;
    }
}
