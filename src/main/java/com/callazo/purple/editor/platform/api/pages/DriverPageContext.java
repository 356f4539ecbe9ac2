package com.callazo.purple.editor.platform.api.pages;

import com.callazo.purple.editor.platform.api.UserContext;

/**
 * Context handed to a {@link DriverPageProvider} to add pages to a driver
 * and to choose its default page.
 */
public interface DriverPageContext {

    /**
     * @return the user context of the request
     */
    UserContext getUserContext();

    /**
     * The path of the location whose pages are being built.
     *
     * @return the path
     */
    String getPath();

    /**
     * Set the default tab for the editor.
     *
     * @param page this may be the name of a custom editor or an alternative editor
     */
    void setDefaultPage(String page);

    /**
     * Add a page to the tree of the driver
     *
     * @param pageName the page to add on the driver
     * @return the placement of the added page
     */
    DriverPagePlacement addPage(String pageName);

    /**
     * Called by the host after the page provider has run, to put the default page and the added
     * pages into place.
     */
    void complete();
}
