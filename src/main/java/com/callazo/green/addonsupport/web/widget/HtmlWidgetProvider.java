package com.callazo.green.addonsupport.web.widget;

import java.util.List;

/**
 * Provides definitions of html widgets.
 */
public interface HtmlWidgetProvider
{
    /**
     * Each element describes one widget; callers get the list as returned.
     */
    List<HtmlWidgetDefinition> getWidgets();
}
