/*
 * Contract for binders that list the allowed elements of a set definition. They expose key and
 * display attributes and an optional comma-separated allow rule, and getElements returns an
 * ordered key-to-display map.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.LinkedHashMap;

public interface SetDefinitionValueBinder
{

    NodeAttribute getAttributeForKey();

    NodeAttribute getAttributeForDisplay();

    void setAttributeForKey(NodeAttribute attributeForKey);

    void setAttributeForDisplay(NodeAttribute attributeForDisplay);

    String getAllowedRuleString();

    void setAllowedRuleString(String allowedRuleString);

    LinkedHashMap getElements(SetDefinitionAssociation assoc);
}
