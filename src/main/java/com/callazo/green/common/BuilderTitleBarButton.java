package com.callazo.green.common;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A small icon button for the title bar of the builders' own decorated windows (e.g. the hide
 * button of a tool window). {@link #getTheButton()} gives the component to add.
 */
public class BuilderTitleBarButton
{
    private final JButton button;

    public BuilderTitleBarButton(Action action)
    {
        button = new BuilderButton(action);
        // The action's name is never shown as text here, even when no icon is set.
        button.setHideActionText(true);
    }

    public void setIcon(Icon icon)
    {
        button.setIcon(icon);
        if (icon != null)
        {
            // Two pixels of room on each side: a 16x16 icon gives a 20x20 button. A null icon
            // leaves the sizes as they were.
            Dimension size = new Dimension(icon.getIconWidth() + 4, icon.getIconHeight() + 4);
            button.setPreferredSize(size);
            button.setMaximumSize(size);
        }
    }

    public JButton getTheButton()
    {
        return button;
    }
}
