/*
 * Produces a display string for an equipment node's type. For nodes in category 2105344, CR
 * equipment uses its control device's model name and other equipment uses the reference name of
 * its definition node. When the result is empty, either because the node is outside the category
 * or because the model name is blank, the localized "Unknown" text from the StaticText resource is
 * returned. Writes are ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

/**
 * This value binder reads Equipment type of Equipment object. This type is for display purposes
 */
public class EquipmentTypeValueBinder extends ValueBinder {

    public EquipmentTypeValueBinder() {
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
         CoreAssociation coreAssoc = (CoreAssociation) assoc;
         CoreNode next = coreAssoc.getNode();
         String typeString = "";
         try {
             if (next.isInCategory(2105344)) {
                 CoreEquipmentNode eq = (CoreEquipmentNode) next;
                 if (eq.isCREquipment()) {
                     // The empty default makes a missing model name fall through to the "Unknown"
                     // lookup below.
                     typeString = eq.findMyControlDevice().getAttribute(CoreNode.MODEL_NAME, "");
                 }
                 else {
                     typeString = next.evalToNode("~definition").getAttribute(CoreNode.REFERENCE_NAME);
                 }
             }

             // Only the empty string triggers the lookup, so any other value found above is
             // returned unchanged.
             if ("".equals(typeString)) {
                 // The locale comes from the operator of the node's session, so the fallback text
                 // follows that operator's language.
                 PropertyResource resource = new PropertyResource(next.getSession().getOperator().getUserLocale(), "StaticText");
                 typeString = resource.lookup("Unknown");
             }
             return typeString;
         }
         catch (CJException e) {
             throw new CoreExpressionException("could not find equipment type for "+ next.getPath(), e);
         }
    }

    @Override
    public void setValue(Association assoc, String value) {
    }
}
