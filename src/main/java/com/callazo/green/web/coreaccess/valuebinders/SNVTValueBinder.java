/*
 * Stores the selected SNVT index as a primitive value, then points the node's DEFINITION and
 * TARGET attributes at the same SNVT node found for the user's current tree location. For any
 * value other than "0", the list and record suffixes come from the helper, based on the mapping
 * node (the index node's parent) and the location, and the value itself is not passed on. For "0",
 * that value is used as both suffixes.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.protocolmapping.SNVTValueBinderHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

public class SNVTValueBinder extends PrimitiveValueBinder {
    private static final CJTrace trace = new CJTrace(SNVTValueBinder.class);

    @Override
    public void setValue(Association assoc, String value) {
        super.setValue(assoc, value);

        CoreAssociation coreAssoc = (CoreAssociation) assoc;

        CoreNode indexNode = coreAssoc.getNode();
        setSNVTDefinition(value, indexNode);
    }

    private void setSNVTDefinition(String value, CoreNode indexNode) {
        CoreNode snvtNode = null;
        CoreNode linkNode = null;

        // The user session must be a WebBrowserSession; its current tree location anchors the SNVT
        // lookup.
        CoreNode location = ((WebBrowserSession)indexNode.getSession().getUserSession()).getCurrentTreeLocation();
        if(!"0".equalsIgnoreCase(value)) {
            CoreNode mappingNode = indexNode.getParent();
            snvtNode = SNVTValueBinderHelper.findSNVTNode(location,
                    SNVTValueBinderHelper.getListSuffix(mappingNode, location),
                    SNVTValueBinderHelper.getRecSuffix(mappingNode, location));
        } else {
            snvtNode = SNVTValueBinderHelper.findSNVTNode(location, value, value);
        }
        linkNode = snvtNode;
        indexNode.setCoreNodeAttribute(CoreNode.DEFINITION, snvtNode);
        indexNode.setCoreNodeAttribute(CoreNode.TARGET, linkNode);
    }
}
