package com.callazo.green.config.ui.utility;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * One instance serves as renderer for all the given columns and wraps text by word. Resizing any
 * of those columns recomputes the height of every table row.
 */
public class MultiLineTableCellRenderer extends JTextArea
		implements TableCellRenderer {

	protected Border emptyBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);
	protected Border focusBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
	protected TableColumn[] myColumns = null;
	protected JTable myTable = null;

	public MultiLineTableCellRenderer(final JTable table, final TableColumn column, final boolean enableFocusBorder) {
		this(table, new TableColumn[]{column}, enableFocusBorder);
	}

	public MultiLineTableCellRenderer(final JTable table, final TableColumn[] columns, final boolean enableFocusBorder) {
		myTable = table;
		myColumns = columns;

		emptyBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);
		if (enableFocusBorder) {
			focusBorder = UIManager.getBorder("Table.focusCellHighlightBorder");
		} else {
			// With the focus border turned off, focused cells look the same as unfocused ones.
			focusBorder = emptyBorder;
		}

		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(true);
		setBorder(emptyBorder);

		setupColumns(columns);
	}

	private void setupColumns(final TableColumn[] columns) {
		//Add a cell renderer to each of the columns given and add a PropertyChangeListener for each of those columns given in order to update cell heights when that
		//column is resized
		for (int index = 0; index < columns.length; index++) {
			// The same renderer object is shared by all the columns, which works because each call
			// resets its colours, border, font and text.
			columns[index].setCellRenderer(this);

			//Add a property change listener to all the columns given - this will watch for resize events on those columns and update row heights accordingly
			columns[index].addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(final PropertyChangeEvent e) {
					//Check to see if they changed the column width or preferred width and update the row heights for all rows on all columns when they do
					if (("columnWidth".equals(e.getPropertyName())) || ("width".equals(e.getPropertyName())) || ("preferredWidth".equals(e.getPropertyName()))) {
						updateAllRowHeights();
					}
				}
			});
		}
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
	                                               final Object value, final boolean isSelected, final boolean hasFocus, final int row,
	                                               final int column) {
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		setFont(table.getFont());
		if (!hasFocus) {
			setBorder(emptyBorder);
		} else {
			setBorder(focusBorder);
			// The focus colours from the look and feel apply only to editable cells and replace
			// the selection colours.
			if (table.isCellEditable(row, column)) {
				setForeground(UIManager.getColor("Table.focusCellForeground"));
				setBackground(UIManager.getColor("Table.focusCellBackground"));
			}
		}
		//Set the text of this text area to the value passed in
		setText((value == null) ? "" : value.toString());
		return this;
	}

	public void updateAllRowHeights() {
		//Need to loop through the cells and update all row heights
		updateAllRowHeights(myTable, myColumns);
	}

	private void updateAllRowHeights(final JTable table, final TableColumn[] columns) {
		// A separate scratch text area measures heights, so the shared renderer's state is left
		// alone. It uses its own default font, not the table's.
		JTextArea textArea = new JTextArea();
		int newHeight = 0;

		for (int row = 0; row < table.getModel().getRowCount(); row++) {
			//Update the row height with the correct size based on the width of the column and the amount of text in it.
			newHeight = getHeightOfTallestColumn(table, columns, row, textArea);
			// Every model row gets a height, including rows that no column holds text for. Row
			// indices are used as view rows, so this assumes no sorting or filtering.
			table.setRowHeight(row, newHeight);
		}
	}

	private int getHeightOfTallestColumn(final JTable table, final TableColumn[] columns, final int row, final JTextArea textArea) {
		int tallestHeight = 0;

		for (int index = 0; index < columns.length; index++) {
			//Get the cell's value from the row and column index and the cell's column width.
			int columnIndex = columns[index].getModelIndex();
			int columnWidth = columns[index].getWidth();

			//Get the text of the line in order to calculate the size of the new row height when the column lengthens/shortens.
			Object value = table.getModel().getValueAt(row, columnIndex);
			String text = (value == null) ? "" : value.toString();
			//Break up the text into lines so it fits entirely within the column's width
			text = ComponentUtility.breakUpTextIntoLines(text, textArea.getFontMetrics(textArea.getFont()), columnWidth);
			textArea.setText(text);
			//Get the preferred size of the JTextArea if it were to be populated with the text and store its preferred/needed height.
			int newHeight = (int) textArea.getPreferredSize().getHeight();
			if (newHeight > tallestHeight) {
				tallestHeight = newHeight;
			}
		}
		//Add 15 more pixels so the JTextArea inside the row won't be too packed.
		return tallestHeight + 15;
	}

}
