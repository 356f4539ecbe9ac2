/*
 * Links a table control's row selection to the row conditional editor tab. Selecting a row re-adds
 * the tab with its icon and reloads the editor for that row; clearing the selection removes the
 * tab.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.table;

import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableRow;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableRowSelectionListener;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlAdapterEditor;

import javax.swing.ImageIcon;

/**
 * Creates and reloads conditional panels for table rows.
 */
public class TableRowConditionalSelectionListener implements TableRowSelectionListener
{
	private TouchViewTableRowConditionalEditor editor;
	private TouchViewControlAdapterEditor baseEditor;
	private ImageIcon icon;

	public TableRowConditionalSelectionListener(TouchViewTableRowConditionalEditor editor,
	                                            TouchViewControlAdapterEditor baseEditor, ImageIcon icon)
	{
		this.editor = editor;
		this.baseEditor = baseEditor;
		this.icon = icon;
	}

	/**
	 * The row is handed to reload(), which takes a ConditionalUser, so each TableRow is used
	 * through its conditional key.
	 */
	public void selectedRow(TableRow row)
	{
		baseEditor.reAddTab(icon, editor);
		editor.reload(row);
	}

	public void noRowSelected()
	{
		baseEditor.removeTab(editor);
	}
}
