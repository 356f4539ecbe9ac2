/*
 * Builds a preferences page that pairs each active language with a preview font in a two-column
 * table. setupUI creates fresh components and fills the rows through getLangLocaleFontPanel and
 * initTable, so it must run before onApply or enableThem touch the table. Column 1 is edited
 * through a combo box that holds a "[Default]" placeholder string followed by every font the
 * graphics environment reports, so the second cell of a row holds either a Font or that string.
 * onApply turns only the rows holding an actual Font into LanguageLocaleFontEntry objects, stores
 * them in the language preferences and refreshes the tree view.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.SortedComboBox;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.ui.utility.FontUtility;
import com.callazo.green.config.utility.preferences.LanguageLocaleFontEntry;
import com.callazo.green.config.utility.preferences.LanguagePreferences;
import com.callazo.green.core.data.CoreLanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class FontSettingsPanel extends BasicBasePanel
{
	/**
	 * Placeholder meaning no specific font; rows still holding this string are left out when
	 * preferences are saved.
	 */
	private final String fontDefault = "[Default]";
    private JPanel panel = null;
    private FontTableModel tableModel = null;
    private JTable table = null;
    private JScrollPane tableScrollPane = null;
    private SortedComboBox fontType = null;
	/**
	 * Items for the font combo: the placeholder first, then Font objects; initTable also searches
	 * it for a fallback font.
	 */
	private Vector supportedFontsVector = null;
	private ConfigMainFrame configMainFrame;

	public FontSettingsPanel(ConfigMainFrame configMainFrame)
	{
		super();
		this.configMainFrame = configMainFrame;
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));			
		this.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
	}	

	public String toString()
	{
		return "Font";
	}

	public void setupUI()
	{
		// Clears earlier children and rebuilds every component, so repeated calls replace the
		// panel rather than stacking it, and the rows are reloaded from preferences.
		this.removeAll();
		panel = new JPanel();	
		tableModel = new FontTableModel();
		table = new JTable();
		tableScrollPane = new JScrollPane();
		supportedFontsVector = new Vector();
					
		JPanel llFontPanel = getLangLocaleFontPanel();
		this.add(llFontPanel);

		// The font column is editable only while a database is loaded; the same check gates
		// initTable and onApply.
		enableThem(configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded());
	}	

	protected JPanel getLangLocaleFontPanel()
    {			
		// getAllFonts returns one Font per installed face at a point size of 1; those instances
		// become the values stored in the table.
		Font[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

		supportedFontsVector.addElement(fontDefault);
		for (int i = 0; i < allFonts.length; i++)
		{
			supportedFontsVector.addElement(allFonts[i]);
		}
		// This combo also serves as the cell editor of column 1, so its selected item is what gets
		// written into a row.
		fontType = new SortedComboBox(supportedFontsVector);

		class MyComboBoxCellRenderer extends JLabel implements ListCellRenderer
		{
		    public MyComboBoxCellRenderer()
		    {
		        setOpaque(true);
		    }

		    /**
		     * Return a component that has been configured to display the
		     * specified value.
		     */
			public Component getListCellRendererComponent(	JList list, 
															Object value, 
															int index, 
															boolean isSelected, 
															boolean cellHasFocus)
			{
		        // Swing passes index -1 when painting the closed combo's own display area; with no
		        // selection the label is returned unchanged and keeps whatever text it last
		        // showed.
		        if (index == -1)
		        {
		            int selectedIndex = list.getSelectedIndex();
		            if (selectedIndex == -1)
		            {
		                return this;
		            }
		            index = selectedIndex;
		        }
		
		        // Exact class test: a Font shows its face name, while the placeholder string, or
		        // any Font subclass, shows its toString text.
		        if (value.getClass() == Font.class)
		        {
		        	setText(((Font)value).getName());
		        }
		        else
		        {
		        	setText(value.toString());
		        }
		
		        if ( isSelected )
		        {
		            setBackground(list.getSelectionBackground());
		            setForeground(list.getSelectionForeground());
		        }
		        else
		        {
		            setBackground(list.getBackground());
		            setForeground(list.getForeground());
		        }
		        return this;
			}
		};
		fontType.setRenderer(new MyComboBoxCellRenderer());		

		Component xSpacer = Box.createVerticalStrut(5);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setModel(tableModel);
		panel.add(tableScrollPane);
		panel.add(xSpacer);
		tableScrollPane.getViewport().add(table);
		
		class LLFCellRenderer extends JLabel implements TableCellRenderer
		{
		    public LLFCellRenderer()
		    {
		        setOpaque(true);
		    }

		    /**
		     * Return a component that has been configured to display the
		     * specified value.
		     */
			public Component getTableCellRendererComponent(	JTable table, 
															Object value, 
															boolean isSelected, 
															boolean cellHasFocus, 
															int row, 
															int column)
		    {
                if(table == null)
                    return this;
		        // A column of -1 is replaced by the table's selected column; with none selected
		        // the label keeps its previous text and colours.
		        if (column == -1)
		        {
		            int selectedColumn = table.getSelectedColumn();
		            if (selectedColumn == -1)
		            {
		                return this;
		            }
		            column = selectedColumn;
		        }

        		setText( value.toString() );

				// Focus wins over selection: the focused cell gets selection colours plus a
				// 2-pixel line border in that foreground colour, and other cells reset to an empty
				// border so a border from an earlier render does not stay on this shared label.
				if (cellHasFocus == true)
				{
				    setBackground(table.getSelectionBackground());
					setForeground(table.getSelectionForeground());
					setBorder(BorderFactory.createLineBorder(getForeground(), 2));
				}
				// handle "isSelected" case before general "non-selected" case
				else if (isSelected == true )
		        {
		            setBackground(table.getSelectionBackground());
		            setForeground(table.getSelectionForeground());
					setBorder(BorderFactory.createEmptyBorder());
		        }
		        else
				{
		            setBackground(table.getBackground());
		            setForeground(table.getForeground());
					setBorder(BorderFactory.createEmptyBorder());
				}

		        return this;
		    }
		};
		LLFCellRenderer cellRenderer = new LLFCellRenderer();		
		// Column 1 is the font column; DefaultCellEditor around fontType hands back the combo's
		// selected item, so an edit stores either a Font or the placeholder string into the row
		// array through setValueAt.
		TableColumn fontTypeColumn = table.getColumnModel().getColumn(1);
        fontTypeColumn.setCellRenderer(cellRenderer);
		fontTypeColumn.setCellEditor(new DefaultCellEditor( fontType ));
		if ( configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded() )
		{
			initTable();
		}
		return panel;
	}

	private void initTable()
	{
		// Rows follow the order of the active languages, each an Object[] of {LangInfo, Font or
		// placeholder}.
		List activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
		LanguagePreferences preferences = configMainFrame.getSiteBuilderController().getPreferences().getLanguagePreferences();
		LanguageLocaleFontEntry llf = null;
		LanguageManager.LangInfo loc = null;
		Iterator it = activeLangs.iterator();
		while ( it.hasNext() )
		{
			loc = (LanguageManager.LangInfo)it.next();
			if ( preferences != null )
			{
				// Looked up by the language's locale; a null result falls through to the default
				// choice below.
				llf = preferences.getLanguageLocaleFontEntry(loc.getLangLocale());
			}
			if ( llf != null )
			{
				tableModel.addRow( new Object[] { loc, llf.getFont() } );
			}
			else
			{
				// Example: a language whose extension starts with "zh" or "ja" and has no saved
				// entry gets the SimSun Font from the combo list when it is installed, otherwise
				// the placeholder; every other language without an entry gets the placeholder.
				Object objectOfFontList = fontDefault;
				if ( (loc.getLangExt().startsWith("zh") == true) || (loc.getLangExt().startsWith("ja") == true))
				{
					objectOfFontList = FontUtility.getFontObjectForAFontName( supportedFontsVector, "SimSun");
					if (objectOfFontList == null)
						objectOfFontList = fontDefault;
				}
				tableModel.addRow( new Object[] { loc, objectOfFontList } );
			}
		}
		// addRow raises no model events, so this one data-changed event is what makes the table
		// show the new rows.
		tableModel.fireTableDataChanged();
	}
	
    public void onApply()
    {		
		//if db closed, don't apply
		if (configMainFrame.getSiteBuilderController().getFoundation().getDatabaseLord().isDatabaseLoaded() == false) {
			return;
		}
		
		// Preferences are written first so that the view update that follows can pick up the new
		// fonts.
		setLanguagePreferences();
		//cause node pane to have new font
		configMainFrame.getSiteBuilderController().getTreeViewLord().visuallyUpdate();
    }

	private void setLanguagePreferences()
	{
		LanguagePreferences preferences = configMainFrame.getSiteBuilderController().getPreferences().getLanguagePreferences();
		if ( preferences != null )
		{
			// The live row vector, read for the raw cell objects rather than the display strings
			// getValueAt returns.
			Vector tableData = tableModel.getValues();
			Object[] rowData = null;
			LanguageManager.LangInfo loc = null;
			Object fontChoice = null;
			Vector vectorOfLLFs = new Vector();
			for (int i = 0; i < tableData.size(); i++)
			{
				rowData = (Object[]) tableData.get(i);
				loc = (LanguageManager.LangInfo)rowData[0];
				fontChoice = rowData[1];
				// Only rows holding a Font are saved; with three languages where one still shows
				// "[Default]", the vector passed on has two entries and that language gets none.
				if ( fontChoice.getClass() == Font.class )
				{
					vectorOfLLFs.add(
						new LanguageLocaleFontEntry(loc.getLangLocale(), (Font)fontChoice)
					);
				}
			}
			preferences.setLanguageLocaleFontEntries(configMainFrame, vectorOfLLFs);
		}
	}
	
	public String getUIHelpID()
	{
		return HelpLinks.HELP_LINK_28.toString();
	}
	/**
	 * Stores rows as Object[] pairs in a Vector and fires no events itself; callers that add,
	 * insert or delete rows must fire table events for the view to update.
	 */
	class FontTableModel extends AbstractTableModel
    {
        private int columnCount = 2;
        private Vector rowVector = new Vector();
		private String[] columnName = { "Language", "Preview Font"};
		private boolean fontColumnsEditableState = true;

        public FontTableModel() 
		{
		}

        public int getColumnCount() 
		{
			return this.columnCount;
		}

		public String getColumnName(int columnIndex)
		{	
			return columnName[columnIndex];
		}
        
		public int getRowCount() 
		{
			return this.rowVector.size();
		}

        /**
         * Returns the model's own vector, so changes made through it alter the rows directly.
         */
        public Vector getValues()
        {
			return this.rowVector;
		}

       /**
        * Replaces the row vector by reference without firing any event.
        */
       public void setValues(Vector rows)
		{
			rowVector = rows;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Display values: column 0 is the language's toString, column 1 a Font's name or the
			// placeholder text; the raw object comes from getObjectAt.
			if ( (rowIndex < getRowCount())  &  (    columnIndex < getColumnCount() ) )
			{
				Object obj = ((Object[])rowVector.elementAt(rowIndex))[columnIndex];
				if (columnIndex == 0)
				{
					return obj.toString();
				}
				else
				{
					if (columnIndex == 1)
					{
						if ( obj.getClass() == Font.class )
						{
							return ((Font)obj).getName();
						}
						return obj.toString();
					}
				}
  			}
			return null;
		}
		
		public Object getObjectAt(int rowIndex, int columnIndex)
		{
			if ( (rowIndex < getRowCount())  &  (    columnIndex < getColumnCount() ) )
				return ((Object[])rowVector.elementAt(rowIndex))[columnIndex];
			return null;
		}
		
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			if ( (rowIndex < getRowCount())  &  (    columnIndex < getColumnCount() ) )
				((Object[])rowVector.elementAt(rowIndex))[columnIndex] = value;
		}

			
		public void setFontColumnEditable(boolean value)
		{
			fontColumnsEditableState = value;
		}
		
		/**
		 * Column 1 follows the flag set through setFontColumnEditable by enableThem; column 0 is
		 * never editable.
		 */
		public boolean isCellEditable(int r, int c) 
		{
			//only column 2 is editable
			if ( c == 1)
			{
				return fontColumnsEditableState;		// return editable state of the font column
			}									
			
			return false;
		}
		
        /**
         * Adds a new row.
         *
         * @param row Object[]
         */
        public void addRow(Object[] row)
        {
	        rowVector.add(row);
        }	
        
        /**
         * Inserts a row into the helper vector
         * @param row Object[]
         */
		public void insertRowAt(Object[] row, int rowIndex)
        {
	        rowVector.insertElementAt(row, rowIndex);
        }
	
        
        /**
         * Removes the entry at rowIndex DIRECTLY from 
         * helper vector
         * @param rowIndex int
         */
		public void deleteRowAt(int rowIndex)
		{
			rowVector.removeElementAt(rowIndex);
		}
	}
	
	public boolean isValidPanel()
	{
		return true;
	}
	
	private void enableThem(boolean value)
	{
		tableModel.setFontColumnEditable(value);
		table.setEnabled(value);
		Color disabledBackground = UIManager.getColor("ComboBox.disabledBackground");
		table.setBackground(disabledBackground);
	}
}
