/*
 * Exposes a named table and when it was last fetched, for cell readers.
 */
package com.callazo.green.web.coreaccess.valuebinders.colormap;

import com.callazo.green.datatable.engine.Table;

public interface DataTableHolder {
    String getTableName();

    long getLastTableTimeInMillis();

    Table getLastTable();
}
