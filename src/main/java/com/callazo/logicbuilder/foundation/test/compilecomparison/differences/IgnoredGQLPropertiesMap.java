package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds GQL expressions to ignore per microblock definition; keys and expressions are lower-cased
 * on add and lookup, so matching ignores case.
 */
public class IgnoredGQLPropertiesMap
{
    private HashMap<String,List<String>> ignoredPropertiesMap = new HashMap<String,List<String>>();


    /**
     * Adds ignored GQL expressions for a given microblock definition.
     * @param definition the microblock definition
     * @param gqlExpressions all of the GQL expressions that should be ignored for the passed-in microblock definition.
     */
    public void addIgnoredProperty(String definition, String... gqlExpressions)
    {
        definition = definition.toLowerCase();
        List<String> gqlList = ignoredPropertiesMap.get(definition);
        if (gqlList == null)
        {
            gqlList = new ArrayList<String>();
            ignoredPropertiesMap.put(definition, gqlList);
        }
        // Duplicates are kept; contains() still works, the list just grows.
        for (int expressionIndex = 0; expressionIndex < gqlExpressions.length; expressionIndex++)
        {
            String gqlExpression = gqlExpressions[expressionIndex];

            gqlList.add(gqlExpression.toLowerCase());
        }
    }

    /**
     * Adds ignored GQL expressions for a given microblock definition.
     * @param definitions all of the microblock definitions for which the expressions apply.
     * @param gqlExpressions all of the GQL expressions that should be ignored for the passed-in microblock definition.
     */
    public void addIgnoredProperty(String[] definitions, String... gqlExpressions)
    {
        // Each definition gets the same expressions; a null array or element throws
        // NullPointerException.
        for (int definitionsIndex = 0; definitionsIndex < definitions.length; definitionsIndex++)
        {
            String definition = definitions[definitionsIndex];
            addIgnoredProperty(definition, gqlExpressions);
        }
    }

    public boolean isIgnoredPropery(String definition, String gqlExpression)
    {
        // Null arguments throw NullPointerException.
        List<String> gqlList = ignoredPropertiesMap.get(definition.toLowerCase());
        if (gqlList != null && gqlList.contains(gqlExpression.toLowerCase()))
        {
            return true;
        }

        return false;
    }
}
