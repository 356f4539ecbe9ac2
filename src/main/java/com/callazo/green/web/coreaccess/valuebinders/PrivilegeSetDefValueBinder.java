/*
 * Builds the key-to-label choices for picking a privilege, starting with an empty key labelled as
 * no privilege required. That label is looked up in the operator's locale, with an English text
 * used on any failure. Each child definition is then kept only if its allowed attribute, when
 * present, names an active protocol, and only if it has a key and label and its key passes the
 * inherited rule string. Kept entries follow the children's order after the empty entry.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class PrivilegeSetDefValueBinder extends SetDefValueBinder {

    /**
     * return elements in the key/value list of node's children whose keys pass the rule constraints
     @param assoc Set Definition Association used by this SetDefValueBinder object.
     */
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        List defs = super.getChildren(assoc);
        NodeAttribute key = getDefaultKeyAttribute();
        CoreNode firstChild = null;

        if ((defs != null) && (defs.size() > 0))
            firstChild = (CoreNode)defs.get(0);

        // The display attribute is chosen from the first child, which is null when there are no
        // children.
        NodeAttribute display = getDefaultDisplayAttribute(firstChild);
        LinkedHashMap keyValueList = new LinkedHashMap();

        CoreDataSession session = ((CoreSetDefinitionAssociation)assoc).getNode().getSession();

        try {
            Operator operator = session.getOperator();
            Locale locale = operator.getUserLocale();
            PropertyResource pr = new PropertyResource(locale, "StaticText");

            // The empty key is inserted first, so in the LinkedHashMap it is always the first
            // choice.
            keyValueList.put("", pr.lookup("No_Privilege_Required"));
        }
        catch (Exception ex)
        {
            // if there is any error,  default to English
            keyValueList.put("", "No Privilege Required");
        }


        // CCN counts as present only if the product supports it and the session holds at least one
        // node of type 599; CMnet works the same way with node type 300.
        boolean hasCcn  = CJProduct.doesCcnProtocol() && !session.selectNodesByType((short)599).isEmpty();
        boolean hasCmnet = CJProduct.doesCMnetProtocol() && !session.selectNodesByType((short)300).isEmpty();
        Iterator iter = defs.iterator();
        while (iter.hasNext())
        {
            CoreNode node = (CoreNode)iter.next();

            String allowed = node.getAttribute(CoreNode.ALLOWED);
            // A definition with allowed="cmnet" is kept only when hasCmnet is true, and "bacnet"
            // only when the product supports BACnet. Any other non-null value, such as "ccn"
            // without hasCcn or an unrelated word, is skipped. A null allowed attribute passes.
            if( allowed != null )
                if( (!allowed.equals("bacnet") || !CJProduct.doesBACnetProtocol())
                    && (!allowed.equals("cmnet") || !hasCmnet)
                    && (!allowed.equals("ccn") || !hasCcn) )
                    continue;

            String nodeKey = node.getAttribute(key);
            String nodeString = node.getAttribute(display);

            // Definitions with no key or no display value are left out, as are keys that the
            // inherited allowedRuleString rejects.
            if (nodeKey != null && nodeString != null && elementIsAllowed(nodeKey, allowedRuleString))
            {
                keyValueList.put(nodeKey, nodeString);
            }
        }

        return keyValueList;
    }
}
