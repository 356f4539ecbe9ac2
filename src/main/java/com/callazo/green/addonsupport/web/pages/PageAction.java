package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.pages.simple.SimplePageAction;
import java.util.Locale;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The action (top level) of a page placement, e.g. properties.
 */
public interface PageAction {
    /**
     * The properties action.
     */
    PageAction PROPERTIES = new SimplePageAction("properties", "Properties", "");

    /**
     * @return the reference name
     */
    @NotNull
    String getName();

    /**
     * @param locale the language of the user
     * @return the name shown to the user
     */
    @NotNull
    String getDisplay(@NotNull Locale locale);

    /**
     * @return the hover text shown to the user, possibly empty
     */
    @Nullable
    String getHover();
}
