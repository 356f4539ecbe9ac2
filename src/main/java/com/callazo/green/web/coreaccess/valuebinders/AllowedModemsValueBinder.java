/*
 * Builds the choice list of modem ports for a set definition, mapping each port name to a display
 * label that shows how many connections reserve it. Reservations are counted first, from
 * connections in the connections tree whose definition ends in intdialin. Then each modem in the
 * modem configuration tree is labelled from that count, in sorted order.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/*
 * This value binder is used to populate the setdefinition string with the list of modem ports.
 * The method used is :
 * 1)starts with an empty set of reserved ports.
 * 2)for each connection node
 *   adds a "+" for the portname to a reserved hash list if the connection
 *   is a dialin connection with a non-null portname.
 * 3)for each modem node
 *   adds the portname of the modem to the list, displayed with "-" if it is
 *   not reserved, otherwise with its reserved marks.
 */
public class AllowedModemsValueBinder implements SetDefinitionValueBinder {
    private final static CJTrace trace = new CJTrace(AllowedModemsValueBinder.class);

    /**
     * Example: two intdialin connections on port COM1 and none on COM2 give {COM1="++ COM1",
     * COM2="- COM2"}. If the modem tree cannot be evaluated, or any modem lacks a portname child,
     * the whole result is an empty map rather than a partial list.
     */
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        List modemNodes = null;

        CoreSetDefinitionAssociation coreAssoc = (CoreSetDefinitionAssociation)assoc;
        try {
            modemNodes = coreAssoc.getNode().evalToNode("/trees/config/modemconfiguration").getSortedChildren();
        }
        catch (CoreExpressionException ex) {
            return new LinkedHashMap();
        }

        LinkedHashMap allowedModemList = new LinkedHashMap();
        Hashtable reservedHash = getHashOfReservedPorts(coreAssoc);
        Iterator iter = modemNodes.iterator();
        while(iter.hasNext()){
            try{
                CoreNode modem = (CoreNode)iter.next();
                String modemport = modem.getChild("portname").getValueString();
                    if (isModemAvailable(modemport, reservedHash)){
                        allowedModemList.put(modemport, "- " + modemport);
                    }else{
                        allowedModemList.put(modemport, (String)reservedHash.get(modemport) + " " + modemport);
                    }
                    if (trace.detail) trace.info("The port \"" + modemport + "\" has been added to the list of allowed modems");
            }catch(CoreNotFoundException ex){
                if (trace.detail) trace.error("Error adding port to list ", ex);
                return new LinkedHashMap();
            }
        }
        return allowedModemList;
    }

    private boolean isModemAvailable(String modemPort, Hashtable listReservedPorts) {
        // A null port is never looked up, since Hashtable rejects null keys, and it is reported as
        // available.
        if (modemPort != null && listReservedPorts.get(modemPort) != null){
            if (trace.detail) trace.info("modemPort " + modemPort + " is not available");
            return false;
        }
        if (trace.verbose) trace.info("modemPort " + modemPort + " is available");
        return true;
    }

    private Hashtable getHashOfReservedPorts(CoreSetDefinitionAssociation assoc) {
        // Each value is a string of '+' characters, one per reserving connection, so it can be put
        // straight into a label.
        Hashtable<String, String> reserved = new Hashtable();

        List connectionNodes = null;
        try {
            connectionNodes = assoc.getNode().evalToNode("/trees/config/connections").getChildren();
        }
        catch (CoreExpressionException ex) {
            if (trace.detail) trace.error("Unable to get connection list ", ex);
            // An unreadable connections tree means no port is reserved, so every modem is then
            // shown with "-".
            return reserved;
        }

        Iterator iter = connectionNodes.iterator();
        while( iter.hasNext() ) {
            CoreNode comp = (CoreNode)iter.next();
            String conDef = comp.getAttribute(CoreNode.DEFINITION);
            if (conDef!= null){
                // The suffix check is case-insensitive because the definition is lowercased first;
                // connections without a definition are skipped.
                if (conDef.toLowerCase().endsWith("intdialin")) {
                    try{
                        // A missing portname child only skips this connection, unlike in
                        // getElements, where it empties the whole result.
                        String value = comp.getChild("portname").getValueString();
                        if (value != null) {
                            if (trace.verbose) trace.info("adding " + value + " to reserved hash");
                            String count = reserved.get(value);
                            if (count == null) count = "+" ;
                            else count = count + "+";
                            reserved.put(value, count);
                        }
                    }
                    catch (CoreNotFoundException ex) {
                        if (trace.detail) trace.error("Error adding port to reserved portname list ", ex);
                    }
                }
            }
        }
        return reserved;
    }

    /**
     * The key attribute, the display attribute and the allowed rule string are not kept: the
     * getters return null and the setters discard their argument.
     */
    public NodeAttribute getAttributeForKey() {
        return null;
    }

    public NodeAttribute getAttributeForDisplay() {
        return null;
    }

    public void setAttributeForKey(NodeAttribute attributeForKey) {
    }

    public void setAttributeForDisplay(NodeAttribute attributeForDisplay) {
    }

    public String getAllowedRuleString() {
        return null;
    }

    public void setAllowedRuleString(String allowedRuleString) {
    }
}
