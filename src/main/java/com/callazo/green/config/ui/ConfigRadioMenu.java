package com.callazo.green.config.ui;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Menu whose actions are added as radio button items. Grouping the items and choosing the
 * selected one is left to the caller.
 */
public class ConfigRadioMenu extends JMenu
{
    public ConfigRadioMenu(String text)
    {
        super(text);
    }

    @Override
    public JMenuItem add(Action action)
    {
        // Every action added here becomes a radio item; no ButtonGroup is set, so items select
        // independently until the caller groups them.
        JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
        add(menuItem);
        return menuItem;
    }
}
