/*
 * Renders function-key values in a list or combo box, swapping the enum for display text before
 * the standard label renderer applies selection and focus styling.
 */
package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a function key in a drop list by its key name (F1 to F4), or the text for "none".
 */
public class FunctionKeyComboBoxRenderer extends DefaultListCellRenderer
{
    private final LanguageInfo languageInfo;

    public FunctionKeyComboBoxRenderer(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        Object text = value;
        // Values that are not function keys, null included, are passed to the base renderer
        // unchanged.
        if (value instanceof BacviewConstants.FUNCTION_KEY)
        {
            BacviewConstants.FUNCTION_KEY functionKey = (BacviewConstants.FUNCTION_KEY) value;
            // Only NONE is looked up in the language texts; every other key shows its htmlValue
            // string.
            text = functionKey == BacviewConstants.FUNCTION_KEY.NONE
                   ? languageInfo.getText("bacview.function-key.none")
                   : functionKey.htmlValue();
        }
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
