/*
 * Wraps a graph supplied by an extension so the web layer sees the wrapped graph's names, lookup
 * string, content URL, category and watcher, while page links are routed through the add-on page.
 * Each getPages call builds a new list of page wrappers. A wrapper asks its original page for a
 * URL only when its own getURL is called. It then builds a redirect that carries the extension
 * name, the original URL and that URL's non-null parameters.
 */
package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.IncludeContext;
import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;
import com.callazo.green.extensionsupport.Extension;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is used as wrapper for Graphs.
 * This takes care of the callbacks back to the extension
 * from the Web page.
 *
 *
 */
public class ExtensionGraph implements Graph {
    /**
     * Supplies the name that every page redirect carries in its addon parameter.
     */
    private final Extension extension;
    /**
     * The wrapped graph; every method except getPages returns its result unchanged.
     */
    private final Graph graph;

    public ExtensionGraph(Extension extension, Graph graph) {
        this.extension = extension;
        this.graph = graph;
    }

    @NotNull
    public String getDisplayName() {
        return graph.getDisplayName();
    }

    @NotNull
    public String getReferenceName() {
        return graph.getReferenceName();
    }

    @NotNull
    public String getLookupString() {
        return graph.getLookupString();
    }

    @Nullable
    public String getAlternateLocationPath() {
        return graph.getAlternateLocationPath();
    }

    @NotNull
    public URLBase getContentURL(IncludeContext ctx) {
        return graph.getContentURL(ctx);
    }

    public TrendCategory getTrendCategory() {
        return graph.getTrendCategory();
    }

    @NotNull
    public PolledChangeWatcher getWatcher() {
        return graph.getWatcher();
    }

    @NotNull
    public List<Page> getPages() {
        List<Page> pages = graph.getPages();
        // Sized to the source list because exactly one wrapper is added per page, in the same
        // order.
        List<Page> extensionPages = new ArrayList<Page>(pages.size());
        for (final Page page : pages) {
            extensionPages.add(new Page() {
                public String getName() {
                    return page.getName();
                }

                public String getDisplayName() {
                    return page.getDisplayName();
                }

                public String getHoverText() {
                    return page.getHoverText();
                }

                public int getViewPrivilege() {
                    return page.getViewPrivilege();
                }

                public boolean isAllowedInTimelapse() {
                    return page.isAllowedInTimelapse();
                }

                public URLBase getURL() {
                    // Fetched on each call, so no redirect is cached and a changed page URL is
                    // picked up.
                    URLBase baseUrl = page.getURL();
                    URLBase redirectUrl = new URLBase("/_common/lvl5/includes/addons/addon_page.jsp");
                    redirectUrl.addQuery("addon", extension.getName());
                    redirectUrl.addQuery("url", baseUrl.toString());
                    // Also copies the base URL's parameters onto the redirect; for example, a=1
                    // plus b whose value comes back null yields addon, url and a=1, with b
                    // skipped.
                    for (String paramName : baseUrl.getParameterNames()) {
                        String paramValue = baseUrl.getParameterValue(paramName);
                        if (paramValue != null) {
                            redirectUrl.addQuery(paramName, paramValue);
                        }
                    }
                    return redirectUrl;
                }
            });
        }

        return extensionPages;
    }


}
