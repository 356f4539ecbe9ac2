/*
 * A mouse listener moves the button between three looks: plain, hover and pressed. highlight
 * paints a given background and border, and unhighlight restores the background saved in init. The
 * saved colour is taken before any highlight, and disabling the button drops any highlight it had.
 */
package com.callazo.green.common;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * The flat tool button of the builder tools: no border and the normal background until the
 * mouse is over it, then a thin raised border and a light background; a darker background while
 * pressed. Buttons made from an action with an icon show the icon only (the action's name
 * becomes the tool tip when it has none).
 */
public class BuilderButton extends JButton
{
    public static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    public static final Border ON_MOUSEOVER_BORDER = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(0x8C, 0xA0, 0xC0)), BorderFactory.createEmptyBorder(1, 1, 1, 1));
    public static final Color ON_MOUSE_OVER_BACKGROUND = new Color(0xE3, 0xEB, 0xF7);
    public static final Color ON_BUTTON_PRESSED_BACKGROUND = new Color(0xC4, 0xD3, 0xEB);

    /**
     * Still null while the superclass constructor runs, since init has not yet saved it.
     */
    private Color normalBackground;

    public BuilderButton()
    {
        super();
        init();
    }

    public BuilderButton(Icon icon)
    {
        super(icon);
        init();
    }

    public BuilderButton(String text)
    {
        super(text);
        init();
    }

    public BuilderButton(Action action)
    {
        super(action);
        if (action != null && action.getValue(Action.SMALL_ICON) != null)
        {
            // Icon-only display; the action's name becomes the tool tip only when the action gives
            // no short description of its own.
            setHideActionText(true);
            if (action.getValue(Action.SHORT_DESCRIPTION) == null && action.getValue(Action.NAME) != null)
                setToolTipText(String.valueOf(action.getValue(Action.NAME)));
        }
        init();
    }

    private void init()
    {
        // Must be read before any highlight changes the background, or unhighlight would restore a
        // highlight colour.
        normalBackground = getBackground();
        setFocusable(false);
        setRolloverEnabled(true);
        // Unfilled and non-opaque, so the parent shows through until the mouse arrives.
        setContentAreaFilled(false);
        setOpaque(false);
        setBorder(DEFAULT_BORDER);
        setMargin(new Insets(0, 0, 0, 0));
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                if (isEnabled())
                    highlight(ON_MOUSE_OVER_BACKGROUND, ON_MOUSEOVER_BORDER);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                unhighlight();
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                if (isEnabled())
                    highlight(ON_BUTTON_PRESSED_BACKGROUND, ON_MOUSEOVER_BORDER);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                // A release inside the button returns to the hover look; a release after dragging
                // off it returns to plain.
                if (isEnabled() && contains(e.getPoint()))
                    highlight(ON_MOUSE_OVER_BACKGROUND, ON_MOUSEOVER_BORDER);
                else
                    unhighlight();
            }
        });
    }

    private void highlight(Color background, Border border)
    {
        // Opacity and filling must be on, or the new background would not be painted.
        setOpaque(true);
        setContentAreaFilled(true);
        setBackground(background);
        setBorder(border);
    }

    private void unhighlight()
    {
        setOpaque(false);
        setContentAreaFilled(false);
        setBackground(normalBackground);
        setBorder(DEFAULT_BORDER);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // setEnabled can run during the superclass constructor, for example when it copies the
        // action's enabled state. The null check then skips unhighlight, which would otherwise set
        // a null background.
        if (!enabled && normalBackground != null)
            unhighlight();
    }
}
