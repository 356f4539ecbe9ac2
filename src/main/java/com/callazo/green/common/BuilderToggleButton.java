package com.callazo.green.common;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * The toggle button of the builder tools, in the look of {@link BuilderButton}: flat until the
 * mouse is over it; while selected it keeps the pressed background and the border.
 */
public class BuilderToggleButton extends JToggleButton
{
    /**
     * Tracked here because updateLook must combine hover with the selection state.
     */
    private boolean mouseOver = false;

    public BuilderToggleButton()
    {
        super();
        init();
    }

    public BuilderToggleButton(Icon icon)
    {
        super(icon);
        init();
    }

    public BuilderToggleButton(String text)
    {
        super(text);
        init();
    }

    public BuilderToggleButton(Action action)
    {
        super(action);
        init();
    }

    private void init()
    {
        setFocusable(false);
        setRolloverEnabled(true);
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                mouseOver = true;
                updateLook();
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                mouseOver = false;
                updateLook();
            }
        });
        // Also catches selection changes from code or from the action, not only from clicks.
        addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                updateLook();
            }
        });
        // Gives the right look to a button that starts out selected.
        updateLook();
    }

    /** Sets background and border from the selection and mouse state. */
    protected void updateLook()
    {
        // The selection shows even when the button is disabled or the mouse is away. Hover shows
        // only when enabled.
        boolean highlighted = isSelected() || (mouseOver && isEnabled());
        setContentAreaFilled(highlighted);
        setOpaque(highlighted);
        setBorder(highlighted ? BuilderButton.ON_MOUSEOVER_BORDER : BuilderButton.DEFAULT_BORDER);
        // When not highlighted, the background is left as it was. It isn't painted, because the
        // content area is unfilled and the button is not opaque.
        if (isSelected())
            setBackground(BuilderButton.ON_BUTTON_PRESSED_BACKGROUND);
        else if (highlighted)
            setBackground(BuilderButton.ON_MOUSE_OVER_BACKGROUND);
    }
}
