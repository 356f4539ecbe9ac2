package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.pages.simple.SimplePageInstance;
import org.jetbrains.annotations.NotNull;

/**
 * The instance level of a page placement (e.g. one piece of equipment).
 */
public interface PageInstance {
    /**
     * The default instance.
     */
    PageInstance DEFAULT = new SimplePageInstance("default", "Default");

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
