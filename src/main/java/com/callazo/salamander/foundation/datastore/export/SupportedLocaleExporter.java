/*
 * Turns a supported locale into a supported_locale element holding the locale string and whether
 * its translation is complete, or returns null for a null locale.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.SupportedLocale;

import org.dom4j.Element;

public class SupportedLocaleExporter
{
    public SupportedLocaleExporter() {}
    
    public Element export(SupportedLocale locale)
    {
        Element localeElementRoot = null;
        
        if (locale != null)
        {
            // Create root element
            localeElementRoot = Dom4JUtility.createDocument("supported_locale");
    
            // Add attributes
            localeElementRoot.addAttribute("locale", locale.getLocale().toString());
            // The flag is written as the text true or false, which Boolean.parseBoolean turns back
            // into the same value.
            localeElementRoot.addAttribute("is_complete_translation", String.valueOf(locale.isCompleteTranslation()));
        }
        
        return localeElementRoot;
    }
}
