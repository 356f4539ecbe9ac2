/*
 * Horizontal placement of a cell value; CellRenderer defaults to Left.
 */
package com.callazo.green.datatable.engine;

public enum  HorizontalAlignment
{
    Right,
    Left,
    Center,
}
