package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import org.jetbrains.annotations.NotNull;

/**
 * The web UI place (location, action, category, instance and tab) a page of an add-on was
 * linked from.
 */
public interface WebContext {
    /**
     * @param url a URL of the add-on
     * @return the URL with the linked place added as query parameters, so the page it leads to
     *         keeps the same web context
     */
    @NotNull
    String createCompatibleUrl(@NotNull String url);

    /**
     * @param tree the tree to resolve the location in
     * @return the location the page was linked from
     * @throws UnresolvableException if the location cannot be resolved in the tree
     */
    @NotNull
    Location getLinkedFromLocation(@NotNull Tree tree) throws UnresolvableException;
}
