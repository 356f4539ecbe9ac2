package com.callazo.viewbuilder.touchview.foundation.view.control.table;

/**
 * Enumeration indicating whether resizing a cell dimensions changed.
 */
public enum TableCellChangedSize {
    /**
     * none means both dimensions were already right.
     */
    none,
    changedWidth,
    changedHeight,
    changedBoth
}
