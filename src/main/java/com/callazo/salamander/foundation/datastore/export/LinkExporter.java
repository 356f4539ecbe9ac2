/*
 * Turns a list of link definitions into one "links" element. It holds a "link" with reference name
 * and type for each link whose target ICE and that ICE's category are both published. A null list
 * gives null, while a non-null list always gives the element, which is empty when every link is
 * filtered out.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class LinkExporter implements DataStoreConstants {
    public Element export(List linkList, ExportSettings exportSettings) {
        Element linkRoot = null;

        if (linkList != null) {
            linkRoot = Dom4JUtility.createDocument("links");
            Iterator linkIterator = linkList.iterator();
            while (linkIterator.hasNext()) {
                // The list is untyped, so any element that is not a LinkDef fails this cast at
                // runtime.
                LinkDef linkDef = (LinkDef) linkIterator.next();
                String type = linkDef.getType();
                ICEDef iceDef = linkDef.getLinkTo();
                String referenceName = iceDef.getReferenceName();
                // only include links to published ICEs and ICE categories
                if (iceDef.isPublish() && iceDef.getICECategory().isPublish()) {
                    Element linkElement = linkRoot.addElement("link");
                    linkElement.addAttribute("reference_name", referenceName);
                    linkElement.addAttribute("type", type);
                }
            }
        }

        return linkRoot;
    }
}
