/*
 * Wraps the English program-spec text, which the definition supplies as an element, in a
 * program_spec element tagged with the definition's identifier; without text it returns null.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;

import java.util.Locale;

import org.dom4j.Element;

public class ProgramSpecExporter implements DataStoreConstants {
    private Locale locale = Locale.ENGLISH;

    public Element export(ProgramSpecDef programSpecDef, ExportSettings exportSettings) {
        Element programSpecRoot = null;
        if (programSpecDef != null) {
            Element specXml = programSpecDef.getTextAsElement(locale);

            // Both a null element and one whose serialized XML is empty count as no data.
            if (specXml != null && !"".equalsIgnoreCase(specXml.asXML())) {
                // only create xml if there is data
                programSpecRoot = Dom4JUtility.createDocument("program_spec");
                programSpecRoot.addAttribute("identifier", programSpecDef.getIdentifier().toString());

                programSpecRoot.add(specXml);

            }
        }

        return programSpecRoot;
    }
}
