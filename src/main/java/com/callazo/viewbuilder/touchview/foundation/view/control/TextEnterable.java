/*
 * Defines what a text-entry control exposes (selected cell range, border width, edit-mode flag) on
 * top of fixed-width mode.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.CellRange;

public interface TextEnterable extends FixedWidthMode
    {
    CellRange placeSelectedCellRange( CellRange cellRange );

    CellRange fetchSelectedCellRange();

    int fetchBorderWidth();

    Boolean fetchInEditMode();

    void placeInEditMode( Boolean inEditMode );
    }
