/*
 * Wraps the English bacview XML of one text definition in a bacview element that also records the
 * screen name and the identifier. A null definition or an empty XML body gives null.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;

import java.util.Locale;

import org.dom4j.Element;

/**
 * This class is responsible for exporting bacview XML from the Datastore.
 */
public class BacviewTextExporter implements DataStoreConstants {

    private Locale locale = Locale.ENGLISH;

    public Element export(BacviewTextDef bacviewTextDef, ExportSettings exportSettings) {
        Element bacviewRoot = null;

        if (bacviewTextDef != null) {
            Element bacviewXML = bacviewTextDef.getBacviewAsElement(locale);

            // A missing element and one that serializes to an empty string both leave the result
            // null rather than an empty wrapper. Comparing with the empty string ignoring case
            // amounts to a plain emptiness test.
            if (bacviewXML != null && !"".equalsIgnoreCase(bacviewXML.asXML())) {
                bacviewRoot = Dom4JUtility.createDocument("bacview");
                bacviewRoot.addAttribute("screen_name", bacviewTextDef.getScreenName(locale));
                bacviewRoot.addAttribute("identifier", bacviewTextDef.getIdentifier().toString());
                bacviewRoot.add(bacviewXML);
            }
        }
        return bacviewRoot;
    }
}
