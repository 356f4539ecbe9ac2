package com.callazo.purple.editor.platform.api.pages;

/**
 * Each method returns this placement so calls can be chained after DriverPageContext.addPage.
 */
public interface DriverPagePlacement {
    /**
     * Place the page in a tab.
     *
     * @param displayName the tab name
     * @param localizedDisplay the localized tab name
     * @param queryString the query string of the page
     * @return this placement
     */
    DriverPagePlacement tab(String displayName, String localizedDisplay, String queryString);

    /**
     * Add an instance parameter to applicable tabs. This instance parameter is used by the page.
     *
     * @param instanceName the instance name
     * @param label the instance label
     * @return this placement
     */
    DriverPagePlacement instance(String instanceName, String label);

    /**
     * Part of the same chain as the other placement methods; the meaning of the arguments is left
     * to the implementation.
     */
    DriverPagePlacement action(String instanceName, String overwritePartial, String actionDescription);

    /**
     * @param categoryName the category name
     * @param categoryLabel the category label
     * @return this placement
     */
    DriverPagePlacement category(String categoryName, String categoryLabel);
}
