package com.callazo.green.common.ui.languages.swing;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Helpers shared by the internationalized buttons and menu items.
 */
class InternationalizedComponents
{
    private InternationalizedComponents()
    {
    }

    /**
     * Shows the action's text and icon on the button as the display flags say (1 text, 2 icon).
     */
    static void applyDisplay(AbstractButton button, int display)
    {
        Action action = button.getAction();
        // Without an action there is nothing to copy, and the button keeps its own text and icon.
        if (action == null)
        {
            return;
        }
        // NAME is cast to String and SMALL_ICON to Icon, so values of other types throw
        // ClassCastException.
        button.setText((display & InternationalizedButton.SHOW_TEXT) != 0 ? (String) action.getValue(Action.NAME) : null);
        button.setIcon((display & InternationalizedButton.SHOW_ICON) != 0 ? (javax.swing.Icon) action.getValue(Action.SMALL_ICON) : null);
        // Without shown text, the tool tip falls back to the name so an icon-only button still
        // says what it does.
        if ((display & InternationalizedButton.SHOW_TEXT) == 0)
        {
            String toolTip = (String) action.getValue(Action.SHORT_DESCRIPTION);
            button.setToolTipText(toolTip != null ? toolTip : (String) action.getValue(Action.NAME));
        }
    }
}
