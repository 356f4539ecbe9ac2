/*
 * Asks the control's own definition for a resource lookup in the given language and wraps it in a
 * new ResourceLookupAdapter on each call.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.common.foundation.languages.LanguageInfo;

public class ResourceLookupAdapterFactory {
    public ResourceLookupAdapter create(ExtensionProvidedControlAdapter control, LanguageInfo languageInfo) {
        ResourceLookupInternal resourceLookup = control.getControlDefinition().createResourceLookup(languageInfo);
        return new ResourceLookupAdapter(resourceLookup);
    }
}
