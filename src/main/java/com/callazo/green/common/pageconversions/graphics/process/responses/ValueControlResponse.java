package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Content;
import org.jdom.Element;

/**
 * A GQL value tag of the page (gql:number): the view control named by the "control" init
 * parameter (number), showing the value of the tag's expr expression, editable when the tag says
 * so, in the control style of its kind. Every other init parameter is written as an attribute of
 * the control (e.g. a number's digits, which the builder otherwise reads as 0).
 */
public class ValueControlResponse extends AbstractConversionResponse
{
    private String control;
    /**
     * LinkedHashMap keeps the order in which getInitParameterNames gives the parameters, so
     * attributes are written in that order.
     */
    private final Map attributes = new LinkedHashMap();

    public void init(RulePartConfigInfo responsePart)
    {
        for (Enumeration names = responsePart.getInitParameterNames(); names.hasMoreElements();)
        {
            String name = (String)names.nextElement();
            if ("control".equals(name))
                control = responsePart.getInitParameter(name);
            else
                attributes.put(name, responsePart.getInitParameter(name));
        }
    }

    public void invoke(Content sourceContent, IRuleManager ruleManager, ProcessMemory processMemory)
    {
        Element tag = (Element)sourceContent;
        // The control name comes from init and serves as both the element name and the prefix of
        // the generated id.
        Element output = OutputElementUtilities.generateCjvElement(control);
        output.setAttribute("id", OutputElementUtilities.generateId(control));
        output.setAttribute("style-idref", processMemory.getStyleManager().retrieveStyleIdForControl(tag));
        String expression = tag.getAttributeValue("expr");
        if (expression != null)
            output.setAttribute("expression", expression);
        // editable is always written. It is true only for a case-insensitive "true"; an absent or
        // any other value gives false.
        output.setAttribute("editable", String.valueOf("true".equalsIgnoreCase(tag.getAttributeValue("editable"))));
        // Configured attributes are set last, so a parameter named id, expression or editable
        // replaces the value set above.
        for (Iterator iterator = attributes.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry attribute = (Map.Entry)iterator.next();
            output.setAttribute((String)attribute.getKey(), (String)attribute.getValue());
        }
        appendControl(output, processMemory);
    }
}
