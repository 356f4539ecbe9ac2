package com.callazo.green.builder.common;

import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.PreferencesDialog;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This provides a display for global application language and font preferences.
 * 
 */

public class LanguageFontPanel	extends JPanel
								implements PreferencesDialog.PreferencesDialogInterface
{
	private PreferencesContainer		 		preferences;
	private LanguageFontRelations 			    languageFontRelations;
    private LanguageInfo			    	    lookup;
    private JTable								table;
    private JScrollPane 						scrollPane = new JScrollPane();
    private JComboBox							fontBox;
    private LanguageFontTableModel				tableModel = new LanguageFontTableModel();
    private String								title;

	/** Compiles list of available languages and available fonts */
    public LanguageFontPanel(	LanguageFontRelations inLanguageFonts,
    							LanguageInfo inLookup,
    							PreferencesContainer inPreferences )
    {
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        languageFontRelations = inLanguageFonts;
        lookup = inLookup;
        preferences = inPreferences;
        // This title is what toString returns to label the pane.
        title = lookup.getText("general.application-properties.language-font-title");
        init();
    }
    
    /**  When property dialogue 'apply' button is clicked
    */
    public void apply()
	{
    	// All rows are saved first, then the checked row is applied as the application default.
    	languageFontRelations.setLanguageFontRelations(tableModel.getValues());
    	
    	// -- set default so it will be remembered between executions 
    	languageFontRelations.storeLanguageFontProperties();
    	LanguageFontRelation[] languageFonts = tableModel.getValues();
    	for (int i= 0; i < languageFonts.length; i++)
    	{
    		// Column 0 is true for exactly one row (the model's default index), so at most one
    		// locale is applied.
    		boolean defaultLanguage = ((Boolean)tableModel.getValueAt(i, 0)).booleanValue();
    		if ( defaultLanguage)
    		{
				LanguageFontRelation languageFont = languageFonts[i];
				languageFontRelations.setDefaultLanguageFontRelationForApplication( languageFont.getLocale() );
				// The default locale is stored as two preference strings. For Locale "fr_CA" these
				// are "fr" and "CA".
				preferences.setPropertyValue("default-locale-language", languageFont.getLocale().getLanguage());
				preferences.setPropertyValue("default-locale-country", languageFont.getLocale().getCountry());
    		}
    	}
	}

	/** Sets up language font display components */
    private void init()
    {
    	// Order matters: fontBox must exist before initTable installs it as an editor, and the
    	// model is filled before the table is built on it.
    	initFontList();
    	loadTable();
        this.setLayout( new BoxLayout( this , BoxLayout.Y_AXIS ) );
        initTable();	
        scrollPane.getViewport().add( table );
        add(scrollPane);
    }

    /** Creates font table display components */
	private void initTable()
	{
		table = new JTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setModel(tableModel);
		initDefaultLanguageColumn();
        // Column 2 is the model's font column; every row shares this one combo box as its editor.
        TableColumn fontTypeColumn = table.getColumnModel().getColumn(2);
		fontTypeColumn.setCellEditor(new DefaultCellEditor(fontBox));
	}

    private void initFontList()
    {
    	fontBox = new ViewBuilderComboBox<>(new Vector(languageFontRelations.getFonts()));
    	fontBox.setSelectedIndex(0);
    	fontBox.setEditable(false);
        fontBox.setRenderer(new MyComboBoxCellRenderer());
    }

    private void initDefaultLanguageColumn()
    {
    	TableColumn defaultColumn = table.getColumnModel().getColumn(0);
    	JCheckBox defaultCheckBox = new JCheckBox();
    	defaultCheckBox.setHorizontalAlignment( SwingConstants.CENTER );
    	defaultCheckBox.setEnabled( true );
    	defaultColumn.setCellEditor( new DefaultCellEditor( defaultCheckBox ) );
        defaultColumn.setCellRenderer( new MyCheckBoxCellRenderer());

        // -- Set default column width based on column header title (we want just one line of text)
        String defaultColumnsNameString = table.getModel().getColumnName( 0 );
        FontMetrics fontMetrics = table.getFontMetrics( table.getFont() );
    	// The width comes from the table font, not the header font.
    	int defaultColumnsWith = fontMetrics.stringWidth( defaultColumnsNameString );
        // -- Add 25 (some extra padding)
    	defaultColumn.setMinWidth( defaultColumnsWith+25 );
    	defaultColumn.setMaxWidth( defaultColumnsWith+25 );
    	defaultColumn.setPreferredWidth( defaultColumnsWith+25 );
    }
	/** Loads the font table with available fonts. */
    public void loadTable()
    {

    	// -- Get our list of supported language/font combinations, and default combo
    	LanguageFontRelation[] languageFontAssignment = languageFontRelations.getLanguageFontRelations();
    	LanguageFontRelation defaultLanguageFont = languageFontRelations.getDefaultLanguageFontRelationForApplication();
    	
    	// -- add to table model
    	int defaultRow = 0;
    	for (int i= 0; i < languageFontAssignment.length; i++)
    	{
    		LanguageFontRelation languageFontRelation = languageFontAssignment[i];
    		// If no row equals the stored default, row 0 stays the default.
    		if ( languageFontRelation.equals( defaultLanguageFont ))
    			defaultRow = i;
    		tableModel.addRow( languageFontRelation );
    	}
    	// Only the column matters to setValueAt here; any value marks this row as default. With no
    	// rows the call does nothing.
    	tableModel.setValueAt( new Boolean( true ), defaultRow, 0 );
    }
    
    public boolean shouldUse()
    {
        return true;
    }

    /** 
     * Returns what string should be used to represent the pane.
     */
    public String toString()
    {
        return title;
    }

    /**
     * force said panels to use the same help link.
     */
    public String getHelp()
    {
        return HelpLinks.HELP_LINK_11.toString();
    }

    /** As this class extends JPanel directly then it just returns itself */
    public Component getDisplay()
    {
        return this;
    }
    
    
	/** 
	 * TableModel for language table, 
	 * 	default language check box
	 * 	locale display name 
	 *  font display name 
	 *
	 */
	class LanguageFontTableModel	extends AbstractTableModel
	{
		private static final int 	DEFAULT_LANGUAGE_COLUMN = 0; // Default language
		private static final int 	LANGUAGE_COLUMN = 1; 
		private static final int 	FONT_COLUMN = 2; // font

		/**
		 * Must match the length of columnName.
		 */
		private int	 				columnCount = 3;
		private Vector				vector = new Vector();
		private String[]			columnName = { "Default", "Language", "Preview Font" };
		
    	/**
    	 * When false, the font column is read-only; the default-language column stays editable
    	 * either way.
    	 */
    	private boolean  			fontColumnsEditableState = true;
		// Row index of the default language
    	private int  				defaultLanguageIndex = 0;
		
		public LanguageFontTableModel() {};
		
		public int getColumnCount() 
		{
			return columnCount;
		}

		public String getColumnName(int column) 
		{
			return columnName[column];
		}

		public int getRowCount() 
		{
			return vector.size();
		}
		
		public LanguageFontRelation[] getValues()
		{
			LanguageFontRelation[] languageFontRelation = new LanguageFontRelation[getRowCount()];
			// The array is sized to the row count, so copyInto fills it exactly.
			vector.copyInto( languageFontRelation );
			return languageFontRelation;
		}
		
		public void setValues( LanguageFontRelation[] languageFonts )
		{
			vector.clear();
			for (int i= 0; i < languageFonts.length; i++)
				vector.add( languageFonts[i] );
		}
		
		/** Returns the display value at row, column */
		public Object getValueAt(int row, int column) 
		{
			if ( row < getRowCount() && column < getColumnCount())
			{
				LanguageFontRelation languageFontRelation = (LanguageFontRelation) vector.get(row);
				if (column == DEFAULT_LANGUAGE_COLUMN)
					return row == defaultLanguageIndex;
				else if (column == LANGUAGE_COLUMN)
				{
					return languageFontRelation.getLocaleDisplayName();
				}
				else if (column == FONT_COLUMN)
				{
					return languageFontRelation.getFont().getName();
				}
			}
			// Default
			return null;
		}
		
		/** Return object at row, column */
		public Object getObjectAt(int row, int column) 
		{
			if ( row < getRowCount() && column < getColumnCount())
			{
				LanguageFontRelation languageFontRelation = (LanguageFontRelation) vector.get(row);
				if (column == DEFAULT_LANGUAGE_COLUMN)
					return new Boolean(languageFontRelations.getDefaultLanguageFontRelationForApplication().equals( languageFontRelation ));
				else if (column == LANGUAGE_COLUMN)
					return languageFontRelation.getLocale();
				else if (column == FONT_COLUMN)
					return languageFontRelation.getFont();
			}
			// Default
			return null;
		}
		
		/** 
		 * Sets the value at row, column.  Setting the default language column
		 * makes that row the default language.
		 */
		public void setValueAt(Object value, int row, int column)
		{
			if ( row < getRowCount() && column < getColumnCount()) 
			{
				LanguageFontRelation languageFontRelation = (LanguageFontRelation) vector.get(row);
				if (column == DEFAULT_LANGUAGE_COLUMN)
				{
					// The value is ignored, so even unchecking a box makes that row the default.
					// There is always exactly one default row.
					defaultLanguageIndex = row;
					TableModelEvent event = new TableModelEvent(this, 0, vector.size() -1, DEFAULT_LANGUAGE_COLUMN );
					fireTableChanged(event);
				}
				else if (column == LANGUAGE_COLUMN)
				{
					// Values of other types are ignored; column 1 is never editable through the
					// table anyway.
					if (value instanceof Locale)
						languageFontRelation.setLocale((Locale)value);
				}
				else if (column == FONT_COLUMN)
				{
					// The font editor hands back the selected combo item, which this Font check
					// accepts.
					if (value instanceof Font)
						languageFontRelation.setFont((Font)value);
				}
			}
		}

		/** 
		 * Sets whether fonts can be edited.   
		 * @param inEditable true, fonts can be edited 
		 */
	    public void setFontColumnEditable( boolean inEditable ) 
	    {
	    	fontColumnsEditableState = inEditable;
	    }

	    /** compares given row/column with reference values to determine whether read-only */
		public boolean isCellEditable(int row, int column)
		{	
			// The language column is never editable.
			if ( column == DEFAULT_LANGUAGE_COLUMN )
				return true;
			else if ( column == FONT_COLUMN )
				return fontColumnsEditableState;
			return false;
		}
		
		/** Adds a row to the language table; null rows are ignored */
        public void addRow( LanguageFontRelation inLanguageFontRelation )
        {
        	// A null relation adds no row.
        	if ( inLanguageFontRelation != null )
            	vector.add( inLanguageFontRelation );
        }
		
	}

    /** 
     * A class used to handle the selection needed for showing a value for the cell in
     * a read-only non editable combo box.  It's a JLabel that gets the font name of
     * the list value (the parameter value) set to it, then gets the list's selection
     * or regular colors and is returned.
     */
    class MyComboBoxCellRenderer extends JLabel
                        			implements ListCellRenderer
    {
        public MyComboBoxCellRenderer()
        {
            setOpaque(true);
        }

        public Component getListCellRendererComponent( JList list,
                                            Object value,
                                            int index,
                                            boolean isSelected,
                                            boolean cellHasFocus)
        {
            // Index -1 means the closed combo's display area. The list's current selection is
            // used, and with nothing selected the label is returned unchanged.
            if (index == -1)
            {
                int selected = list.getSelectedIndex();
                if (selected == -1)
                    return this;
                index = selected;
            }

	          // The Combo selection Menu Display
			Font font = (Font)value;
            setText(font.getName());
            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            return this;
        }
    }

    /** Handles row/column displays for checkbox */
    private class MyCheckBoxCellRenderer	extends JCheckBox
                                            implements TableCellRenderer
    {
        public MyCheckBoxCellRenderer()
        {
            setHorizontalAlignment(SwingConstants.CENTER);
            setOpaque(true);
        }

        public Component getTableCellRendererComponent (JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean hasFocus,
                                                        int row,
                                                        int col)
        {
            Boolean b = (Boolean)value;
            // A null value keeps the checkbox's previous state.
            if (b != null)
                setSelected(b.booleanValue());
            if (isSelected)
            {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } 
            else 
            {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }
            return this;
        }
    }
}
