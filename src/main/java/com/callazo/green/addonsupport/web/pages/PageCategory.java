package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.pages.simple.SimplePageCategory;
import org.jetbrains.annotations.NotNull;

/**
 * The category level of a page placement.
 */
public interface PageCategory {
    /**
     * The default category.
     */
    PageCategory DEFAULT = new SimplePageCategory("default", "Default");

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
}
