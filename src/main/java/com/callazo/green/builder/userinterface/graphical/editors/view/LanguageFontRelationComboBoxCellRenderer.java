package com.callazo.green.builder.userinterface.graphical.editors.view;

import com.callazo.green.common.foundation.languages.LanguageFontRelation;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a language in a drop list by its name in that language, drawn in the language's font so
 * its script displays.
 */
public class LanguageFontRelationComboBoxCellRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // Null and other values fall back to the default rendering.
        if (!(value instanceof LanguageFontRelation))
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        LanguageFontRelation relation = (LanguageFontRelation) value;
        // The display name replaces the value, so the row shows text instead of the object's
        // toString.
        Component component = super.getListCellRendererComponent(list, relation.getLocaleDisplayName(), index, isSelected, cellHasFocus);
        // Without a font of its own the language keeps the list's font set by the call above.
        if (relation.getFont() != null)
            component.setFont(relation.getFont().deriveFont(list.getFont().getStyle(), list.getFont().getSize2D()));
        return component;
    }
}
