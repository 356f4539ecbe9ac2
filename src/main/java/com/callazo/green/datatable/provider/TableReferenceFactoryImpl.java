/*
 * Turns the four descriptive values a provider reports into a SimpleTableReference, passing null
 * as its fifth constructor argument.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.SimpleTableReference;
import com.callazo.green.datatable.TableReference;

public class TableReferenceFactoryImpl implements TableReferenceFactory
{
    @Override
    public TableReference createTableReference(String referenceName, String displayName, String category, boolean showInReportMenu)
    {
        return new SimpleTableReference(referenceName, displayName, category, showInReportMenu, null);
    }
}
