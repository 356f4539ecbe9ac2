package com.callazo.green.builder.userinterface.graphical.association.ui;

import com.callazo.green.builder.userinterface.graphical.association.ActionOverlord;
import com.callazo.green.builder.userinterface.graphical.association.actions.AbstractBuilderAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * This is a base class that abstracts common code between the main Graphical Navigation
 * Association menu and the context pop up menu for the image panel.
 */
public abstract class AbstractMenuUI
{
    /**
     * Shared with subclasses so they can fetch the actions they place in their menus. Every action
     * added through these helpers is also registered here.
     */
    protected ActionOverlord actionOverlord;

    /**
     * Supplies menu names, mnemonics and tool tips by resource key.
     */
    private LanguageInfo lookup;

    /**
     * Create the base menu UI class.
     * @param actionOverlord reference to the action overlord
     * @param lookup language information
     */
    public AbstractMenuUI(ActionOverlord actionOverlord, LanguageInfo lookup)
    {
        this.actionOverlord = actionOverlord;
        this.lookup = lookup;
    }

    /**
     * Add a menu item to the specified menu based on the specified action. In addition to creating 
     * the menu item and adding it to the menu the action will also be added to the action overlord.
     * @param menu the menu to add the menu item to
     * @param action the action to add to the menu and overlord
     * @param addMnemonic add the mnemonic if it exists in the lookup
     * @return the new menu item
     */
    protected JMenuItem addMenuItem(JPopupMenu menu, AbstractBuilderAction action, boolean addMnemonic)
    {
        // The item takes its text and enabled state from the action. The mnemonic and accelerator
        // are applied afterwards by internalAddMenuItem.
        JMenuItem item = new JMenuItem(action);
        menu.add(item);
        return internalAddMenuItem(item, action, addMnemonic);
    }

    /**
     * Add a menu item to the specified menu based on the specified action. In addition to creating 
     * the menu item and adding it to the menu the action will also be added to the action overlord.
     * @param menu the menu to add the menu item to
     * @param action the action to add to the menu and overlord
     * @param addMnemonic add the mnemonic if it exists in the lookup
     * @return the new menu item
     */
    protected JMenuItem addMenuItem(JMenu menu, AbstractBuilderAction action, boolean addMnemonic)
    {
        JMenuItem item = new JMenuItem(action);
        menu.add(item);
        return internalAddMenuItem(item, action, addMnemonic);
    }

    /**
     * Add a check menu item to the specified menu based on the specified action. In addition to 
     * creating the menu item and adding it to the menu the action will also be added to the action 
     * overlord.
     * @param menu the menu to add the menu item to
     * @param action the action to add to the menu and overlord
     * @param initialValue the initial selected value
     * @param addMnemonic add the mnemonic if it exists in the lookup
     * @return the new menu item
     */
    protected JMenuItem addCheckMenuItem(JMenu menu, AbstractBuilderAction action, boolean initialValue, boolean addMnemonic)
    {
        // The state is set after the item is built from the action, so initialValue decides the
        // starting check mark.
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
        menu.add(item);
        item.setState(initialValue);
        return internalAddMenuItem(item, action, addMnemonic);
    }

    /**
     * Add a radio button menu item given a menu, action and its group. In addition this method 
     * adds the action to the overlord.
     * @param menu the menu to add the menu item to
     * @param action the action to add to the menu and overlord
     * @param group the radio group to bind this menu item to
     * @param initialValue true to default the item as selected
     * @param addMnemonic add the mnemonic if it exists in the lookup
     * @return the radio button menu item for use in adding variant menu items
     */
    protected JRadioButtonMenuItem addRadioMenuItem(JMenu menu, AbstractBuilderAction action, ButtonGroup group, boolean initialValue, boolean addMnemonic)
    {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
        menu.add(item);
        // Joining the group before selecting lets the group clear any other item that was selected
        // earlier.
        group.add(item);
        item.setSelected(initialValue);
        // The return value is ignored so the caller gets the radio item type rather than the
        // JMenuItem.
        internalAddMenuItem(item, action, addMnemonic);
        return item;
    }

    /**
     * Create a menu given the menu's resource key. The created menu will have its name and 
     * mnemonic set from the language lookup.
     * @param resourceKey the resource key to use for menu name lookup and possible mnemonic lookup
     * @return the new menu
     */
    protected JMenu createMenu(String resourceKey)
    {
        // The resource key is used both for the visible name and, with a prefix, for the mnemonic
        // lookup.
        String menuName = lookup.getText(resourceKey);
        JMenu menu = new JMenu(menuName);
        char c = getMnemonic(resourceKey);
        // Zero means no usable mnemonic was found, so the menu keeps its default of no mnemonic.
        if (c != 0)
            menu.setMnemonic(c);
        return menu;
    }

    /**
     * Internal helper method to add a menu item to the overlord and set the optional mnemonic 
     * from the lookup and the accelerator if one is available.
     * @param item the menu item to add
     * @param action the action to used in the item and to add to the overlord
     * @param addMnemonic add the mnemonic if it exists in the lookup
     * @return the specified menu item for chaining
     */
    private JMenuItem internalAddMenuItem(JMenuItem item, AbstractBuilderAction action, boolean addMnemonic)
    {
        // This runs before the mnemonic checks, so the action is registered with the overlord even
        // when addMnemonic is false.
        actionOverlord.add(action);
        if (addMnemonic)
        {
            char c = getMnemonic(action.getResourceKey());
            if (c != 0)
                item.setMnemonic(c);
        }
        // getAccelerator always returns null here, so this branch never runs for now. It is kept
        // so accelerators can be supplied without changing callers.
        KeyStroke accelerator = getAccelerator(action.getResourceKey());
        if (accelerator != null)
            item.setAccelerator(accelerator);
        return item;
    }

    /**
     * Get the mnemonic character associated with the specified resource key. The mnemonic 
     * is looked up in the language resource using a string of the form 
     * "menu-mnemonics.[resource-key]".
     * <p>
     * If the mnemonic is not found then the returned character will be the nul character.
     * @param resourceKey the resource key to lookup
     * @return the resource key's mnemonic or nul char if not found
     */
    private char getMnemonic(String resourceKey)
    {
        // For example, key "x.y" is looked up as "menu-mnemonics.x.y".
        String mnemonicString = lookup.getText("menu-mnemonics"+"."+resourceKey);

        // A null or empty lookup result falls through to the nul character.
        if (mnemonicString != null && mnemonicString.length() != 0)
        {
            // Only the first character is used. If it is a symbol or space, no mnemonic is
            // returned.
            char c = mnemonicString.charAt(0);
            if (Character.isLetterOrDigit(c))
                return c;
        }

        // Nul is the "no mnemonic" marker that callers test against.
        return (char)0;
    }

    /**
     * Get the accelerator associated with the specified resource key. No accelerators are 
     * currently provided, so this always returns null.
     * @param resourceKey the resource key to lookup
     * @return always null
     */
    private KeyStroke getAccelerator(String resourceKey)
    {
        return null;
    }
}
