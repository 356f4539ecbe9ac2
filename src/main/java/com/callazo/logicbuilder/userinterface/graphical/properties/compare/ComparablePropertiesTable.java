/*
 * Exposes a ComparablePropertiesTableModel through a JTable and through TableData, for exporting
 * headers and rows and for importing them back. On export a cell is read as text: a choice
 * component's selected choice text, otherwise its displayed field value. On import, setColumnsAs
 * first maps imported header positions to model columns by name. setRowValues then finds the
 * target row by matching model column 2 and writes each mapped value through the model's
 * setRealValueAt.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JTable;

public class ComparablePropertiesTable implements TableData 
{
	private JTable table;
	private LanguageInfo languageInfo;
	private ComparablePropertiesTableModel model;
	private Component parent;
	private Map<Integer, Integer> columnIndexMap = new HashMap<Integer, Integer>();
	
	public ComparablePropertiesTable(Component parent, LanguageInfo languageInfo, ComparablePropertiesTableModel model)
	{
		this.parent = parent;
		this.languageInfo= languageInfo;
		this.model = model;
		table = new JTable(model);
		table.setRowHeight(table.getRowHeight() + 2);
		table.setModel(model);
	}
	
	public boolean serializeHeaders()
	{
		return true;
	}

	@Override
	public String getHeaderValue(int column)
	{
		return model.getColumnName(column);
	}

	@Override
	public int getNumberOfRows()
	{
		return model.getRowCount();
	}

	@Override
	public int getNumberOfColumns()
	{
		return model.getColumnCount();
	}

	public String getStringValueAt(int row, int column)
	{
		// Every cell read here must hold a ComparedPropertyUI; an empty matrix cell would fail on
		// the next line.
		ComparedPropertyUI comparedPropertyUI = (ComparedPropertyUI)model.getValueAt(row, column);
		DisplayedFieldUIComponent uiComponent = comparedPropertyUI.getUiComponent();
		if(uiComponent instanceof ChoiceUIComponent)
		{
			return ((ChoiceUIComponent)comparedPropertyUI.getUiComponent()).getSelectedChoiceText();
		}
		else
		{
			return comparedPropertyUI.getDisplayedField().getValue();
		}
	}

	@Override
	public void setColumnsAs(List<String> columnValues)
	{
		// Matches imported header names to model column names; a name with no match gets no
		// mapping, and setRowValues then skips that index once the map is not empty.
		for (int i = 0; i < columnValues.size(); i++)
		{
			String searchValue = columnValues.get(i);
			for (int j = 0; j < model.getColumnCount(); j++)
			{
				String columnName = model.getColumnName(j);
				if(searchValue.equals(columnName))
				{
					// Only the first model column with the same name is used, and the map is never
					// cleared, so mappings from earlier calls remain. Example: headers
					// ["Name","Value"] against model columns ["Block","Name","Value"] give {0→1,
					// 1→2}.
					columnIndexMap.put(i, j);
					break;
				}
			}
		}
	}
	
	private void setValueAt(int row, int column, String value)
	{
		model.setRealValueAt(value, row, getRealColumnIndex(column));
		this.update();
	}

	public boolean setRowValues(List<String> rowValues)
	{
		boolean didSetValues = true;
		// Model column 2 is the row key; it is translated to its imported position, so with {0→1,
		// 1→2} the key is rowValues.get(1).
		int realColumn = 2;
		int realRowIndex = -1;
		String searchValue = rowValues.get(getImportedColumnIndex(realColumn));
		// find correct row
		for (int i = 0; i < this.getNumberOfRows(); i++)
		{
			// Matches on displayed text, so choice cells compare by choice text; the first
			// matching row wins.
			String candidateValue = getStringValueAt(i, realColumn);
			if(searchValue.equals(candidateValue))
			{
				realRowIndex = i;
				break;
			}
		}
		
		if(realRowIndex >= 0)
		{
			// Each mapped value is written with its imported index and remapped inside setValueAt, and
			// every write fires a full table refresh.
			for (int j = 0; j < rowValues.size(); j++)
			{
				// With an empty map every imported index is written to the model column with the
				// same index.
				if(columnIndexMap.isEmpty() || columnIndexMap.containsKey(j))
				{
					setValueAt(realRowIndex, j, rowValues.get(j));
				}
			}			
		}
		else
		{
			// The message key takes the unmatched key value as its argument, and the dialog is
			// shown over parent.
			JOptionPane.showMessageDialog(this.parent, this.languageInfo.getText("couldnt-find-value-0-error", new Object[]{searchValue}));
			didSetValues = false;
		}
		return didSetValues;
	}

	/**
	 * rowNumber is ignored; the row is always located by its key value.
	 */
	public boolean setRowValues(List<String> rowValues, int rowNumber)
	{
		// just use setRowValues
		return this.setRowValues(rowValues);
	}

	public JTable getTable()
	{
		return table;
	}

	@Override
	public void update()
	{
		model.fireTableDataChanged();
	}
	
	/**
	 * Once the map is not empty, an unmapped column unboxes null and throws, so callers must pass
	 * a mapped index; setRowValues ensures this through containsKey.
	 */
	private int getRealColumnIndex(int column)
	{
		int realColumn = column;
		if(!columnIndexMap.isEmpty())
		{
			realColumn = columnIndexMap.get(column);			
		}
		return realColumn;
	}

	/**
	 * Linear reverse lookup of the map; the Integer value is unboxed before the comparison, so it
	 * compares values, and an unmapped column falls back to its own index.
	 */
	private int getImportedColumnIndex(int modelColumn)
	{
		for (Map.Entry<Integer, Integer> entry : columnIndexMap.entrySet())
		{
			if(entry.getValue() == modelColumn)
			{
				return entry.getKey();
			}
		}
		return modelColumn;
	}

}
