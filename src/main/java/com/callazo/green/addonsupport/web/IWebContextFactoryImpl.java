/*
 * Reads a linked web context from the request parameters loc, act, cat, inst and tab and exposes
 * it as a WebContext. Only loc is required. All five values are captured in an anonymous
 * WebContext that can add them back to other URLs or resolve the linked location in a tree.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.LookupString;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public class IWebContextFactoryImpl implements IWebContextFactory {
    @Override
    public boolean hasLinkedWebContext(@NotNull HttpServletRequest request) {
        return request.getParameter("loc") != null;
    }

    @Override
    public @NotNull WebContext getLinkedWebContext(@NotNull HttpServletRequest request) throws IllegalArgumentException {
        // Only loc decides whether a context exists; the other four may be null and are passed on
        // as read.
        String loc = request.getParameter("loc");
        String act = request.getParameter("act");
        String cat = request.getParameter("cat");
        String inst = request.getParameter("inst");
        String tab = request.getParameter("tab");

        if (loc == null) {
            throw new IllegalArgumentException("Given request does not have a linked WebContext reference");
        }

        return createWebContext(loc, act, cat, inst, tab);
    }

    private WebContext createWebContext(final String linkedLocationPath, final String act, final String cat, final String inst, final String tab) {
        return new WebContext() {
            @Override
            public @NotNull String createCompatibleUrl(@NotNull String url) {
                // Appends all five captured values, loc first, to the given URL as query
                // parameters, so the URL carries the same link context.
                URLBase url1 = new URLBase(url);
                url1.addQuery("loc", linkedLocationPath);
                url1.addQuery("act", act);
                url1.addQuery("cat", cat);
                url1.addQuery("inst", inst);
                url1.addQuery("tab", tab);
                return url1.toString();
            }

            @Override
            public @NotNull Location getLinkedFromLocation(@NotNull Tree tree) throws UnresolvableException{
                // The stored path is converted from GQL form to an absolute path lookup string
                // before the tree resolves it; UnresolvableException propagates.
                String pathLookupStringFromGQL = LookupString.getAbsolutePathLookupStringFromGQL(linkedLocationPath);
                return tree.resolve(pathLookupStringFromGQL);
            }
        };
    }
}
