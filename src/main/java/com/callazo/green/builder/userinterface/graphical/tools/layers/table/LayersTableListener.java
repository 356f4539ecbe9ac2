/*
 * Notified after a mouse press selects a row, with the table's new row count.
 */
package com.callazo.green.builder.userinterface.graphical.tools.layers.table;

public interface LayersTableListener
{
    void rowSelected(int rowNumber, int numberOfRows);
}
