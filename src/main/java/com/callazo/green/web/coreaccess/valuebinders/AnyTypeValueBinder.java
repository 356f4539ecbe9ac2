/*
 * Stores a value through the primitive binder. Before that, when the value parses as a short, it
 * resets the node's path on a BACnet microblock adapter for the node's object.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DisplayBACnetMicroblockAdapter;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

public class AnyTypeValueBinder  extends PrimitiveValueBinder {

    public void setValue(Association assoc, String value) {
        if(value != null) {
            try {
                CoreAssociation coreAssoc = (CoreAssociation)assoc;
                CoreNode node = coreAssoc.getNode();
                String path = node.getPath();
                CoreNode mbNode = node.findMyObject();
                DisplayBACnetMicroblockAdapter mbadapter = new DisplayBACnetMicroblockAdapter(mbNode);
                mbadapter.setOnline(true);
                // A missing object or a value that is not a short, such as "abc" or "40000", only
                // skips the reset; super.setValue still runs.
                mbadapter.resetNode(path, Short.parseShort(value));
            } catch (CoreNotFoundException e) {
            } catch (NumberFormatException e) {
            }
        }
        super.setValue(assoc, value);
    }

    public String getValue(Association assoc) throws CoreExpressionException {
        return super.getValue(assoc);
    }
}
