package com.callazo.green.common.ui.languages.swing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * A button that keeps the Metal look whatever the application's look and feel is.
 */
public class MetalButton extends JButton
{
    public MetalButton()
    {
        super();
    }

    public MetalButton(String text)
    {
        super(text);
    }

    public MetalButton(Icon icon)
    {
        super(icon);
    }

    public MetalButton(Action action)
    {
        super(action);
    }

    /**
     * JButton's constructor and every look and feel change call updateUI, so installing
     * MetalButtonUI here overrides the UIManager's choice each time.
     */
    public void updateUI()
    {
        setUI(new MetalButtonUI());
    }
}
