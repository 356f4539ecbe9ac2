package com.callazo.green.common.pageconversions.graphics.process.tables;

import org.jdom.Element;

/**
 * Prepares source tables for layout.
 */
public interface ITableLayoutManager {

    /**
     * Runs on a table before Layout.getInstance reads its rows and cells.
     */
    void handleInitialProcessing(Element table);
}
