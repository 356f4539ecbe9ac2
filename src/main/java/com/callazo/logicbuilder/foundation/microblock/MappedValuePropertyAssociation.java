/*
 * Maps each value of one watched path to a list of links to apply when the path takes that value.
 * activate answers only for changes to that path and looks up the new value.
 * enableFieldsAppropriately looks up the path's current evaluated value instead. A value with no
 * entry yields null in both cases.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.List;

public class MappedValuePropertyAssociation implements PropertyAssociation
{
    private Path path;
    private HashMap<String, List<PropertyAssociationLink>> valueToAssociationsMap = new HashMap<>();

    public MappedValuePropertyAssociation(Path path)
    {
        this.path = path;
    }

    public void addAssociation(String pathValue, Path associatedPath, String associatedPathValue, boolean disableSuppression)
    {
        // The link is built with its third argument fixed to true and is appended under pathValue,
        // so repeated calls with the same value add to one list.
        final PropertyAssociationLink link = new PropertyAssociationLink(associatedPath, associatedPathValue, true, disableSuppression);
        ListUtil.putMapValueInList(valueToAssociationsMap, pathValue, link);
    }

    public void addAssociation(String pathValue, PropertyAssociationLink propertyAssociationLink)
    {
        ListUtil.putMapValueInList(valueToAssociationsMap, pathValue, propertyAssociationLink);
    }

    @Override
    public List<PropertyAssociationLink> activate(Path changedPath, String newValue, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier,
                                                  boolean newProperty, String oldValue)
    {
        List<PropertyAssociationLink> result = null;

        // Any other path gives null, as does a value with no entry in the map.
        if (!path.equals(changedPath))
            return result;

        return getAssociations(newValue);
    }

    public List<PropertyAssociationLink> getAssociations(String key)
    {
        // HashMap.get hands back the stored list itself, so changes made to the result alter the
        // map's contents.
        return valueToAssociationsMap.get(key);
    }

    public Path getPath()
    {
        return path;
    }

    @Override
    public List<PropertyAssociationLink> enableFieldsAppropriately(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier)
    {
        List<PropertyAssociationLink> result;

        String evaluatedValue = evaluator.evaluateTextValue(path, valueSetIdentifier);
        result = valueToAssociationsMap.get(evaluatedValue);

        return result;
    }
}
