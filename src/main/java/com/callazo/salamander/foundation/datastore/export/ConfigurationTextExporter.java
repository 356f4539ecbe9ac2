/*
 * Wraps the English configuration text XML of one definition in a configuration_text element
 * tagged with the definition's identifier. It returns null when there is nothing to wrap.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;

import java.util.Locale;

import org.dom4j.Element;

/**
 * This class is responsible for exporting configuration text XML from the Datastore.
 */
public class ConfigurationTextExporter implements DataStoreConstants {

    private Locale locale = Locale.ENGLISH;

    public Element export(ConfigurationTextDef configurationTextDef, ExportSettings exportSettings) {

        Element configurationTextRoot = null;

        if (configurationTextDef != null) {
            Element configurationXML = configurationTextDef.getTextAsElement(locale);

            // A null element, or one that serializes to an empty string, leaves the result null.
            // Callers must therefore read null as nothing to export, not only as a sign of null
            // input.
            if (configurationXML != null && !"".equalsIgnoreCase(configurationXML.asXML())) {
                configurationTextRoot = Dom4JUtility.createDocument("configuration_text");
                configurationTextRoot.addAttribute("identifier", configurationTextDef.getIdentifier().toString());
                configurationTextRoot.add(configurationXML);
            }
        }
        return configurationTextRoot;
    }
}
