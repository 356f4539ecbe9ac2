/*
 * A table model whose cells are ComparedPropertyUI objects held in a fixed-size matrix, with
 * header labels translated through LanguageInfo. Edits that JTable sends through setValueAt store
 * nothing and only refresh the table, so edited state lives in each cell's UI component. Imports
 * go through setRealValueAt, which updates either the choice selection or the displayed field and
 * then refreshes that component. Cells must be filled with setComparedPropertyUIAt before the
 * table reads them.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ComparablePropertiesTableModel extends AbstractTableModel 
{
	private List<HeaderLabel> headerLabels = new ArrayList<HeaderLabel>();
	private ComparedPropertyUI[][] matrix;
	private LanguageInfo languageInfo;
	private int numCols;
	private int numRows;
	
	public ComparablePropertiesTableModel(LanguageInfo languageInfo, int numCols, int numRows)
	{
		this.languageInfo = languageInfo;
		this.numCols = numCols;
		this.numRows = numRows;
		// The matrix is indexed [column][row], the reverse of the table's (row, column) order;
		// getValueAt and setComparedPropertyUIAt swap the indexes to match.
		matrix = new ComparedPropertyUI[numCols][numRows];
	}
	
	/**
	 * Labels are matched to columns by insertion order.
	 */
	public void addHeaderLabel(HeaderLabel headerLabel)
	{
		headerLabels.add(headerLabel);
	}

	@Override
	public int getRowCount()
	{
		return numRows;
	}

	@Override
	public int getColumnCount()
	{
		return numCols;
	}

	@Override
	public String getColumnName(int columnIndex)
	{
		try
		{
			// Falls back to the raw key when no translation is found. Any exception, such as a
			// column with no label, yields "???".
			String columnName = languageInfo.getText(headerLabels.get(columnIndex).getDisplayNameKey());
			if(columnName == null)
			{
				columnName = headerLabels.get(columnIndex).getDisplayNameKey();
			}
			return columnName.trim();			
		}
		catch(Exception e)
		{
			return "???";
		}
	}
	
	@Override   
	public boolean isCellEditable(int rowIndex, int columnIndex)   
	{
		// column 1 is not editable
        return !(columnIndex == 1);   
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return matrix[columnIndex][rowIndex];
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		// The value is discarded; this only refreshes the table.
		this.fireTableDataChanged();
	}
	
	public void setRealValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		ComparedPropertyUI comparedPropertyUI = (ComparedPropertyUI)getValueAt(rowIndex, columnIndex);
		DisplayedFieldUIComponent displayedFieldUIComponent = comparedPropertyUI.getUiComponent();
		// For a choice component the imported string goes straight to setSelectedChoiceIndex;
		// otherwise it is set on the displayed field, where failures are printed and ignored. In
		// both cases the component is updated afterwards.
		if(displayedFieldUIComponent instanceof ChoiceUIComponent)
		{
			String importedValue = (String)aValue;
			((ChoiceUIComponent)comparedPropertyUI.getUiComponent()).setSelectedChoiceIndex(importedValue);			
		}
		else
		{
			
			DisplayedField displayedField = comparedPropertyUI.getDisplayedField();
			if(displayedField != null)
			{
				try
				{					
					displayedField.setValue((String)aValue);					
				}
				catch (Exception e)
				{
					e.printStackTrace();					
				}
			}
		}
		comparedPropertyUI.getUiComponent().update();	
	}

    @Override
	public Class<?> getColumnClass(int columnIndex)
    {       
    	// The column type is judged from row 0 alone, so the model needs at least one filled row.
    	// JTable picks its renderer and editor from the returned class.
    	ComparedPropertyUI comparedPropertyUI = (ComparedPropertyUI)getValueAt(0, columnIndex);
    	if(comparedPropertyUI.isNumber())
    	{
    		return Integer.class;
    	}
    	else
    	{
	    	return super.getColumnClass(columnIndex);	    	
    	}
    }

	public void setComparedPropertyUIAt(Object aValue, int rowIndex, int columnIndex)
	{
		try
		{
			// A value of the wrong type or an out-of-range index is printed and leaves the matrix
			// unchanged.
			matrix[columnIndex][rowIndex] = (ComparedPropertyUI)aValue;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
