/*
 * Builds a plain-text dump of every association in the user's associator and shows it in a browser
 * popup. Each association becomes an "id: expression" line, plus its last value for primitive and
 * single-valued kinds.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Enumeration;

public class Primstat extends AbstractCommand {
    public int execute() throws Exception {

        ManualCommandContext thisContext = (ManualCommandContext)commandContext;
        StringBuffer result = new StringBuffer();

        // The browser session itself is used as the user session, so the null check below catches
        // only a missing wbs.
        UserSession targetSession = (UserSession) thisContext.wbs;

        if (targetSession == null) {
            result.append("Can't find appropriate session for this user\r\n");
        }
        else {

            // The associator is reached through the platform user session, so a session of another
            // UserSession type fails here with ClassCastException.
            PrimitiveAssociator assoc = ((PlatformUserSession)targetSession).getAssociator();
            Enumeration associations = assoc.getAssociations();
            while(associations.hasMoreElements()) {
                Association association = (Association)associations.nextElement();
                String id = association.getId();
                // The instanceof order decides the format: set definitions print toString with a "
                // SetDef:  " prefix, and associations matching none of the three types add no
                // line.
                if(association instanceof SetDefinitionAssociation) {
                    String expression = " SetDef:  " + association.toString();
                    result.append(id);
                    result.append(": ");
                    result.append(expression);
                    result.append("\r\n");
                }
                else if(association instanceof PrimitiveAssociation) {
                    String value = ((PrimitiveAssociation)association).getLastValue();
                    // The node path is relative to the current location, so a node one level down
                    // with attribute "value" and last value "5" prints as "id: child.value = "5"".
                    String expression = ((PrimitiveAssociation)association).getNode().getRelativePath(targetSession.getCurrentLocation()) + "." + ((PrimitiveAssociation)association).getAttribute();
                    result.append(id);
                    result.append(": ");
                    result.append(expression);
                    result.append(" = \"");
                    result.append(value);
                    result.append("\"\r\n");
                }
                else if (association instanceof SingleValuedAssociation){
                    String value = ((SingleValuedAssociation)association).getLastValue();
                    String expression = ((SingleValuedAssociation)association).getExpression();
                    result.append(id);
                    result.append(": ");
                    result.append(expression);
                    result.append(" = \"");
                    result.append(value);
                    result.append("\"\r\n");
                }
            }
        }

        // The whole dump is escaped once with CJIO.js because it is embedded in a single-quoted
        // script string; with no associations the popup is empty.
        String item = "window.parent.main.popup('" + CJIO.js(result.toString()) + "');\n";

        thisContext.list.addItem( new JscriptSimple(item));
        return 0;
    }
}
