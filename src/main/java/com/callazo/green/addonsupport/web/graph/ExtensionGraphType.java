/*
 * Wraps an extension's graph type so its name is scoped by the extension and its new-graph link
 * goes through the add-on page.
 */
package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.extensionsupport.Extension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is used as wrapper for Graph Types.
 * This takes care of the callbacks back to the extension
 * from the Web page.
 *
 *
 */
public class ExtensionGraphType implements GraphType {
    private final Extension extension;
    private final GraphType graphType;

    public ExtensionGraphType(Extension extension, GraphType graphType) {
        this.extension = extension;
        this.graphType = graphType;
    }

    @NotNull
    public String getName() {
        // An extension named trends with a type named line gives trends_line.
        return extension.getName() + "_" + graphType.getName();
    }

    @NotNull
    public String getDisplayName() {
        return graphType.getDisplayName();
    }

    @Nullable
    public URLBase getNewGraphURL() {
        URLBase baseUrl = graphType.getNewGraphURL();
        // No new-graph URL means no creation link, so none is built.
        if (baseUrl == null) {
            return null;
        }
        URLBase redirectUrl = new URLBase("/_common/lvl5/includes/addons/addon_page.jsp");
        redirectUrl.addQuery("addon", extension.getName());
        // Only the whole URL string is passed; its parameters are not copied separately.
        redirectUrl.addQuery("url", baseUrl.toString());
        return redirectUrl;
    }
}
