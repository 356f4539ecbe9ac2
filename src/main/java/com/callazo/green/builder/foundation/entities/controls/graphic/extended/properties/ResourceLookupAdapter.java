package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.viewbuilder.control.ResourceLookup;

import org.jetbrains.annotations.NotNull;

/**
 * Gives an add-on the ResourceLookup it expects: texts are looked up in the add-on's own
 * resources; a key it does not have is returned as it is.
 */
public class ResourceLookupAdapter implements ResourceLookup {
    @NotNull
    private final ResourceLookupInternal resourceLookup;

    public ResourceLookupAdapter(@NotNull ResourceLookupInternal resourceLookup) {
        this.resourceLookup = resourceLookup;
    }

    @NotNull
    @Override
    public String lookupText(@NotNull String resourceKey) {
        // Only the add-on's own resources are consulted, not the product's language pack.
        String text = resourceLookup.lookupTextFromAddOn(resourceKey);
        // The result is never null: a missing key is shown as the key itself.
        return text != null ? text : resourceKey;
    }
}
