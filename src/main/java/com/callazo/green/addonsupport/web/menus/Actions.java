package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for generating common actions quickly.
 */
public class Actions
{

    /**
     * Create an action which opens a new window to the specified URI within this add-on
     *
     * @param uri the URI, converted by the add-on info before use
     * @return the action
     */
    @NotNull
    public static Action openWindow(@NotNull String uri)
    {
        // The URI is converted by the add-on info first, so relative URIs resolve within this
        // add-on.
        final String urlToUse = AddOnInfoInternal.getAddOnInfoInternal().convertURI(uri);
        return ApplicationContextFactory.getBean(Action.class, "action", "window.open(\"" + urlToUse + "\")");
    }

    /**
     * Create an action which opens a new window with contextual URL for the specified URI  within this add-on. The
     * contextual 'loc' is added as a 'loc' request parameter for the newly opened window.
     *
     * @param uri the URI, converted by the add-on info before use
     * @return the action
     */
    @NotNull
    public static Action openWindowWithContext(@NotNull String uri)
    {
        final String urlToUse = AddOnInfoInternal.getAddOnInfoInternal().convertURI(uri);
        // The generated script needs a variable named loc where it runs. A URL without "?" gets
        // "?loc=..." added, for example "a.jsp" becomes "a.jsp?loc=...". A URL that has one gets
        // "&loc=...", for example "a.jsp?x=1" becomes "a.jsp?x=1&loc=...".
        return ApplicationContextFactory.getBean(Action.class, "action", "var url = \"" + urlToUse + "\";url += (url.indexOf(\"?\") == -1) ? \"?\" : \"&\";\n" +
                "url += \"loc=\"+escape(loc)\n" +
                "window.open(url);");
    }
}
