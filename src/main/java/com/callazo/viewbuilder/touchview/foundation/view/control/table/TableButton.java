package com.callazo.viewbuilder.touchview.foundation.view.control.table;

/**
 * Selectable table header button; isRowButton distinguishes row buttons from column buttons.
 */
interface TableButton {

    void setSelected(boolean selected);

    boolean isSelected();

    boolean isRowButton();

}
