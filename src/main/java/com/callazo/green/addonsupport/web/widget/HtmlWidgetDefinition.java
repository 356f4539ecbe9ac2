package com.callazo.green.addonsupport.web.widget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A definition of an html widget.
 */
public final class HtmlWidgetDefinition
{
    private String name;
    private String jsUrl;
    private String cssUrl;

    /**
     * Only the css url may be null; name and jsUrl are stored as given, with no check against null
     * or empty strings.
     */
    public HtmlWidgetDefinition(@NotNull String name, @NotNull String jsUrl, @Nullable String cssUrl)
    {
        this.name = name;
        this.jsUrl = jsUrl;
        this.cssUrl = cssUrl;
    }

    /**
     * The name of this widget.
     */
    @NotNull
    public String getName()
    {
        return name;
    }

    /**
     * Returns the javascript url to the page.
     *
     * @return the javascript url of the page.
     */
    @NotNull
    public String getJavascriptUrl()
    {
        return jsUrl;
    }

    /**
     * Returns the css url to the page.
     *
     * @return the css url of the page.
     */
    @Nullable
    public String getCssUrl()
    {
        // Null when the widget was defined without a stylesheet, so callers must check before use.
        return cssUrl;
    }
}
