package com.callazo.green.toolscommon.properties.swing.fields.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.fields.common.OptionsEditorField;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Draws an option of an options field as a check box, ticked when the option is selected. An
 * internationalized option shows its text in the given language; any other option, or every
 * option when no language is given, shows its value as text.
 */
public class InternationalizedOptionListCellRenderer implements ListCellRenderer<Object>
{
    /**
     * One check box serves every cell. Each call sets all of its state, so nothing carries over
     * from the cell drawn before.
     */
    private final JCheckBox checkBox = new JCheckBox();
    private final LanguageInfo languageInfo;

    public InternationalizedOptionListCellRenderer(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        checkBox.setOpaque(true);
    }

    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        checkBox.setText(getText(value));
        // The tick comes from the option's isEnabled, not from the list selection. Values that are
        // not options are never ticked.
        checkBox.setSelected(value instanceof OptionsEditorField.Option && ((OptionsEditorField.Option) value).isEnabled());
        checkBox.setEnabled(list.isEnabled());
        checkBox.setFont(list.getFont());
        checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        // The focus border is drawn only on the cell that has focus.
        checkBox.setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : null);
        checkBox.setBorderPainted(cellHasFocus);
        return checkBox;
    }

    /**
     * @return the text shown for the option
     */
    public String getText(Object value)
    {
        if (value == null)
            return "";
        if (languageInfo != null && value instanceof OptionsEditorField.InternationalizedOption)
            return ((OptionsEditorField.InternationalizedOption) value).getText(languageInfo);
        if (value instanceof OptionsEditorField.Option)
            return String.valueOf(((OptionsEditorField.Option) value).getValue());
        return value.toString();
    }
}
