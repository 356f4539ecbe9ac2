/*
 * Declares two lookups, each mapping a text id to a string from a different source.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

public interface ResourceLookupInternal {
    String lookupTextFromWebCTRLLanguagePack(String id);

    String lookupTextFromAddOn(String id);
}
