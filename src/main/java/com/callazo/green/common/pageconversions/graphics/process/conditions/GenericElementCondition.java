/*
 * Matches elements by extended name, set through init with a name and an optional namespace
 * prefix; it implements the condition interface directly, so init does real work instead of the
 * base class's empty one.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.ConversionCondition;

import java.util.Enumeration;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

public class GenericElementCondition implements ConversionCondition
{
    private String type = null;
    /**
     * Stays at no namespace when init sees no namespace-prefix parameter.
     */
    private Namespace namespace = Namespace.NO_NAMESPACE;

    /**
     * The expected name is rebuilt from type and namespace on every call, so init must have set
     * them first.
     */
    public boolean isMet(Content sourceElement)
    {
        // if any part of the extended tag is equal to
        // the given 'type' string, its a match
        return (sourceElement instanceof Element) &&
                        (InputElementUtilities.getExtendedElementName((Element)sourceElement).equals( InputElementUtilities.getExtendedElementName(namespace, type)));
    }

    public void init(RulePartConfigInfo conditionPart)
    {
        Enumeration parametersNames =  conditionPart.getInitParameterNames();

        while (parametersNames.hasMoreElements())
        {
            String paramName = (String)parametersNames.nextElement();

            // Unknown parameter names are ignored; a repeated name keeps the last value seen.
            if (paramName.equals("name"))
            {
                type = conditionPart.getInitParameter(paramName);
            }
            else if (paramName.equals("namespace-prefix"))
            {
                namespace = InputElementUtilities.getNamespace(conditionPart.getInitParameter(paramName));
            }
        }
    }
}
