package com.callazo.green.common;

import javax.swing.Action;

/**
 * A {@link BuilderToggleButton} made from an action, for tool bars (showing the action's icon
 * only) or for lists of choices (showing the action's text).
 */
public class FlatToggleButton extends BuilderToggleButton
{
    public FlatToggleButton()
    {
        super();
    }

    /**
     * @param iconOnly whether the action's text is hidden (its name becomes the tool tip)
     */
    public FlatToggleButton(Action action, boolean iconOnly)
    {
        this(action, iconOnly, false);
    }

    /**
     * @param iconOnly  whether the action's text is hidden (its name becomes the tool tip)
     * @param focusable whether the button takes the keyboard focus
     */
    public FlatToggleButton(Action action, boolean iconOnly, boolean focusable)
    {
        super(action);
        if (iconOnly)
        {
            setHideActionText(true);
            // The tool tip is filled in only when none is set yet (e.g. by the superclass from the
            // action) and the action has a name, so an existing tip is kept.
            if (getToolTipText() == null && action != null && action.getValue(Action.NAME) != null)
                setToolTipText(String.valueOf(action.getValue(Action.NAME)));
        }
        // The two-argument constructor passes false, so a tool bar button does not take the focus
        // away from the component being edited when it is clicked.
        setFocusable(focusable);
    }
}
