package com.callazo.purple.editor.platform.api.pages;

/**
 * Implementations or Plugins may generate custom Platform Pages for a location.
 */
public interface DriverPageProvider {
    /**
     *
     * @param context defines the path and the data required to build the pages of a location
     *                for this page provider.
     */
    void updateLocationPages(DriverPageContext context);
}
