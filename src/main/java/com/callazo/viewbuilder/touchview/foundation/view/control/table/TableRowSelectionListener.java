/*
 * Callback for a row becoming selected or the selection clearing.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.table;

public interface TableRowSelectionListener {
	void selectedRow(TableRow row);
	void noRowSelected();
}
