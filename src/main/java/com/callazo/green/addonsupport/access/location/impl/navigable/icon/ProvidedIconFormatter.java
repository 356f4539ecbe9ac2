/*
 * Converts between short icon paths and stored paths of the form "addonurl:/<add-on name>/<path>".
 * The prefix is added on write and stripped on read.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProvidedIconFormatter {

    private String addOnName;

    public ProvidedIconFormatter( String addOnName) {
        this.addOnName = addOnName;
    }

    /**
     * Returns null for null input and for any path without this add-on's prefix, so icons stored
     * by other add-ons read as absent.
     */
    @Nullable
    public String removePrefix(@Nullable String fullIconPath) {
        if( fullIconPath == null ) {
            return null;
        }
        String prefix = getIconPrefix();
        if( ! fullIconPath.startsWith(prefix) ) {
            return null;
        }
        return fullIconPath.substring(prefix.length());
    }

    @NotNull
    public String addPrefix(@NotNull String shortIconPath) {
        return getIconPrefix() + shortIconPath;
    }

    @NotNull
    private String getIconPrefix() {
        return "addonurl:/" + addOnName + "/";
    }
}
