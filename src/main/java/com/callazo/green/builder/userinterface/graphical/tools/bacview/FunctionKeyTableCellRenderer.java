package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
* This class handles the rendering of a table cell for a table containing
* a list of available function keys. If the function key cannot be edited
* it changes the color to match the background of the table header.
* otherwise it simply uses the default table cell renderer.
*/
public class FunctionKeyTableCellRenderer extends DefaultTableCellRenderer {

    //===========================================================
    //                          Members
    //===========================================================

    /**
    * Holds the text that should be used when a function key
    * has the value 0 (none)
    */
    private String functionKeyNone;

    /**
    * Holds whether or not this cell can be edited
    */
    private boolean editable;

    //===========================================================
    //                      Constructors
    //===========================================================

    /**
    * Sole constructor for this class
    *
    * @param    languageInfo    provide text when a function key is none.
    * @param    editable        cell can be edited
    */
    public FunctionKeyTableCellRenderer(LanguageInfo languageInfo, boolean editable) {
        functionKeyNone = languageInfo.getText("tools.bacview-tool.hotkey-none-selected");
        this.editable = editable;
    }

    //===========================================================
    //                    Public  Methods
    //===========================================================

    /**
    * {@inheritDoc}
    */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        // The same renderer instance paints every cell, so these colours persist across calls;
        // they are only set when not editable, which is fixed per instance.
        if(!editable) {
            setBackground(table.getTableHeader().getBackground());
            setForeground(table.getTableHeader().getBackground().darker());
        }

        // The superclass call runs after the colour change so it can apply selection colours for
        // selected cells; it also sets the raw value, which is then replaced below.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Value must be a FUNCTION_KEY; any other type throws ClassCastException. A key whose int
        // value is 0 shows the localized "none" text instead of its own name.
        setValue( ((BacviewConstants.FUNCTION_KEY)value).intValue() == 0 ? functionKeyNone : value.toString() );

        return this;
    }

}
