package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.URLBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows an extension or internal component to indicate the availability of a
 * Graph type, identified by name and with an optional URL for creating a new graph.
 *
 *
 */
public interface GraphType {
    /**
     * Wrapped by ExtensionGraphType, which prefixes the extension name to this value.
     */
    @NotNull
    String getName();

    @NotNull
    String getDisplayName();

    /**
     * Null means the type offers no URL for creating a new graph.
     */
    @Nullable
    URLBase getNewGraphURL();
}
