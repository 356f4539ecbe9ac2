package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.pages.simple.SimplePageTab;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tab a location page is shown under (the last level of a page placement).
 */
public interface PageTab {
    /**
     * The default tab, "view".
     */
    PageTab DEFAULT = new SimplePageTab("view", "View", "");

    /**
     * @return the reference name
     */
    @NotNull
    String getName();

    /**
     * @return the name shown to the user
     */
    @NotNull
    String getDisplay();

    /**
     * @return the hover text shown to the user, possibly empty
     */
    @Nullable
    String getHover();
}
