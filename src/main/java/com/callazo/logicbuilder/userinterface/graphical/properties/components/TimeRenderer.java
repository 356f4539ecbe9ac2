/*
 * Paints a time-valued displayed field in a table cell, reusing one panel and one SwingTimeControl
 * for every cell. Each call validates the field, then shows the error message as a tooltip or
 * clears it. It colors the value through RendererConstants from the field and its error, and loads
 * the time in seconds through TimeUtility. Finally it picks the border and background from focus
 * and editability.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SwingTimeControl;
import com.callazo.logicbuilder.foundation.TimeUtility;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Renders Time-related displayed fields.
 */
public class TimeRenderer implements TableCellRenderer
{
    private JPanel panel;
    private SwingTimeControl swingTimeControl;
    private LanguageInfo applicationLanguageInfo;

    /**
     * Empty padding only, used whenever the cell does not have focus.
     */
    private static final Border NOT_FOCUSED_RENDERER_BORDER = BorderFactory.createEmptyBorder(2, 9, 1, 2);
    private static final Border FOCUSED_RENDERER_BORDER_WITH_BUFFER =
                        BorderFactory.createCompoundBorder(RendererConstants.FOCUS_BORDER_BASIC,
                                                           BorderFactory.createEmptyBorder(1, 8, 1, 2));


    /**
     * Constructs the renderer.
     * @param applicationLanguageInfo The application LanguageInfo.
     */
    public TimeRenderer (LanguageInfo applicationLanguageInfo)
    {
        this.applicationLanguageInfo = applicationLanguageInfo;
	    panel = new JPanel();
	    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
	    // The time format is fixed at construction, so every cell is drawn with the same format.
	    swingTimeControl = new SwingTimeControl(new SwingTimeControl.HoursMinutesSecondsTimeFormat(false));
	    swingTimeControl.setBorder(null);
	    panel.add (swingTimeControl);
	    panel.add (Box.createHorizontalGlue());
    }

    /**
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
		DisplayedField displayedField = (DisplayedField)value;
		DisplayedFieldError displayedFieldError = displayedField.validate();
        // Because the same control serves every cell, the tooltip must be cleared when there is no
        // error, or a previous row's message would stay on this one.
        if (displayedFieldError==null)
            swingTimeControl.setToolTipText(null);
        else
            swingTimeControl.setToolTipText(displayedFieldError.getMessage(applicationLanguageInfo));
		Color valueColor = RendererConstants.getDisplayedFieldColor(displayedField, displayedFieldError);

        swingTimeControl.setForeground(valueColor);
        swingTimeControl.setValue(TimeUtility.getTimeInSeconds(displayedField));

		// A focused cell gets the focus border, but its background is the focused color only if
		// the table reports the cell editable, so a focused read-only cell keeps the unfocused
		// color.
		if (hasFocus)
        {
	        panel.setBorder(FOCUSED_RENDERER_BORDER_WITH_BUFFER);
            if (table.isCellEditable(row, column))
                panel.setBackground(RendererConstants.FOCUSED_BACKGROUND_COLOR);
            else
                panel.setBackground(RendererConstants.NOT_FOCUSED_BACKGROUND_COLOR);
        }
        else
        {
            // Border and background are reset here for the same reason as the tooltip: the panel
            // still holds the last cell's settings.
            panel.setBorder(NOT_FOCUSED_RENDERER_BORDER);
            panel.setBackground(RendererConstants.NOT_FOCUSED_BACKGROUND_COLOR);
        }
        return panel;
    }
}
