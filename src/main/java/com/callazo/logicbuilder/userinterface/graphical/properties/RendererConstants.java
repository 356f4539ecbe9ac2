/*
 * Gathers the colours, borders and sizes shared by the property renderers and editors, plus two
 * helpers. getDisplayedFieldColor picks a field's text colour, and highlightBackground switches a
 * component's background. The UIManager-based values are read once, when the class is initialised.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class RendererConstants
{
    /**
     * Used for fields whose value differs from the default value set.
     */
    public static final Color NOT_DEFAULT_COLOR = Color.GREEN.darker();
    public static final Color OVERRIDEN_ELSEWHERE_COLOR = new Color(190, 95, 250);
    public static final Color ERROR_COLOR = Color.RED;
    public static final Color NORMAL_COLOR = Color.black;

    /**
     * Captured from the look-and-feel at class initialisation; a later look-and-feel change is not
     * reflected. UIManager returns null for a missing key.
     */
    public final static Color TABLE_SELECTION_FOREGROUND_COLOR = 
        UIManager.getColor("Table.selectionForeground");
    public final static Color TABLE_SELECTION_BACKGROUND_COLOR = 
        UIManager.getColor("Table.selectionBackground");
    public final static Color TABLE_TEXT_FOREGROUND_COLOR = 
        UIManager.getColor("Table.textForeground");
    public final static Color NOT_FOCUSED_BACKGROUND_COLOR =
        UIManager.getColor("Table.background");
    public final static Color FOCUSED_BACKGROUND_COLOR = 
        UIManager.getColor("Table.focusCellBackground");
    
    public final static Border FOCUS_BORDER_BASIC = 
        UIManager.getBorder("Table.focusCellHighlightBorder");
    /**
     * Added to the left inset of the indented borders: unfocused ones get 7 + 2 = 9 pixels, and
     * focused ones get 7 + 1 = 8 inside the focus border.
     */
    public final static int INDENTION = 7;
    public final static Border NOT_FOCUSED_RENDERER_BORDER = BorderFactory.createEmptyBorder(
            2, INDENTION + 2, 1, 2);

    /**
     * The same insets as NOT_FOCUSED_RENDERER_BORDER_WITHOUT_BUFFER below.
     */
    public final static Border NOT_FOCUSED_RENDERER_BORDER_NO_INDENTION =
        BorderFactory.createEmptyBorder(2, 2, 1, 2);
    
    
    public final static Border FOCUSED_RENDERER_BORDER_WITH_BUFFER =
        BorderFactory.createCompoundBorder(FOCUS_BORDER_BASIC, 
                BorderFactory.createEmptyBorder(2, INDENTION + 1, 1, 2));
    
    public final static Border FOCUSED_RENDERER_BORDER_WITH_BUFFER_NO_INDENTION =
        BorderFactory.createCompoundBorder(FOCUS_BORDER_BASIC, 
            BorderFactory.createEmptyBorder(2, 1, 1, 2));

    public final static Border NOT_FOCUSED_RENDERER_BORDER_WITHOUT_BUFFER =
        BorderFactory.createEmptyBorder(2, 2, 1, 2);
    public final static Border FOCUSED_RENDERER_BORDER_WITHOUT_BUFFER =
        BorderFactory.createCompoundBorder(FOCUS_BORDER_BASIC, 
                BorderFactory.createEmptyBorder(2, 1, 1, 2));

    public final static Color HIGHLIGHT_COLOR = Color.blue;

    public final static Color NON_HIGHLIGHT_BACKGROUND_COLOR =
        UIManager.getColor("Panel.background");

    public static final Border FOCUSED_EDITOR_BORDER_WITH_BUFFER =
        BorderFactory.createCompoundBorder(FOCUS_BORDER_BASIC, 
                BorderFactory.createEmptyBorder(0, INDENTION + 1, 0, 1));
    
    public static final Dimension MINIMUM_SIZE = new Dimension(20, 16);

    /**
     * Checks run in priority order: an error wins over everything, then a non-default value, then
     * a default that is overridden elsewhere, and only then black. A field with both an error and
     * a non-default value therefore returns red.
     */
    public static Color getDisplayedFieldColor(DisplayedField displayedField, DisplayedFieldError displayedFieldError)
    {
        if (displayedFieldError != null)
            return ERROR_COLOR;
        else if (!displayedField.isDefaultValueSetValue())
            return NOT_DEFAULT_COLOR;
        else if (displayedField.isDefaultValueSetOverridden())
            return OVERRIDEN_ELSEWHERE_COLOR;
        else
            return NORMAL_COLOR;
    }

    /**
     * Without highlighting, the background returns to the Panel.background colour captured at
     * class load, not to the component's own earlier colour.
     */
    public static final void highlightBackground(Component component, 
                                                 boolean isHighlighted, Color highlightColor)
    {
        if (isHighlighted == true)
            component.setBackground(highlightColor);
        else
            component.setBackground(NON_HIGHLIGHT_BACKGROUND_COLOR);
        
    }
    
}
