/*
 * Wraps an ICE's English help text in an "ice_help" element. It returns null when there is no
 * definition, or when the help element is missing or serializes to an empty string.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;

import java.util.Locale;

import org.dom4j.Element;

public class IceHelpExporter implements DataStoreConstants {
    private Locale locale = Locale.ENGLISH;

    public Element export(IceHelpDef iceHelpDef, ExportSettings exportSettings) {
        Element iceHelpRoot = null;

        if (iceHelpDef != null) {
            Element helpXML = iceHelpDef.getTextAsElement(locale);
            // Empty XML text is treated like a missing element, so ICEExporter adds nothing for
            // it.
            if (helpXML != null && !"".equalsIgnoreCase(helpXML.asXML())) {
                iceHelpRoot = Dom4JUtility.createDocument("ice_help");
                iceHelpRoot.add(helpXML);
            }
        }

        return iceHelpRoot;
    }
}
