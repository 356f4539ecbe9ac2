/*
 * Renders hot-key values in a list or combo box, replacing only NONE with a localized label and
 * leaving styling to the standard renderer.
 */
package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a hot key in a drop list: its digit, or the text for "none".
 */
public class HotKeyComboBoxRenderer extends DefaultListCellRenderer
{
    private final LanguageInfo languageInfo;

    public HotKeyComboBoxRenderer(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        Object text = value;
        // Identity check against the NONE constant; any other value is shown by the base renderer
        // through its toString text, or as blank for null.
        if (value == BacviewConstants.HOT_KEY.NONE)
            text = languageInfo.getText("bacview.hot-key.none");
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
