/*
 * Base for Swing actions that label themselves from language resources derived from a key each
 * subclass supplies. A caller first runs one of the init overloads, which stores the collaborators
 * that overload receives and then calls initUIElements. That step sets the name, tooltip, icon,
 * mnemonic and accelerator. The static getMnemonic and getAccelerator read the "menu-mnemonics."
 * and "accelerators." entries and can be called without an instance.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.Actuator;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

abstract public class ActionBuilderAbstract extends AbstractAction {
    /**
     * Set only by the init overload that takes a classType, and null after the other overloads.
     */
    protected Actuator actuator;
    /**
     * Set only by the three-argument init overload.
     */
    protected ActuatorsDirector actuatorsDirector;
    protected ViewDirector viewDirector;

    abstract public String getResourceKey();
    abstract public ImageIcon getIcon();

    protected String getToolTipResourceKey() {
        String titleResourceKey = getResourceKey();
        // For example, key "save" gives "tooltips.save", while a null key gives null rather than
        // "tooltips.null".
        return (titleResourceKey == null ? null : "tooltips." + titleResourceKey);
    }

    public void init(ActuatorsDirector actuatorDirector, ViewDirector viewDirector, Class classType, LanguageInfo resourceLookup) {
        // This overload resolves one actuator for classType and keeps that, rather than keeping
        // the director.
        actuator = actuatorDirector.getActuator(classType);
        this.viewDirector = viewDirector;

        initUIElements(resourceLookup);
    }

    public void init(ActuatorsDirector actuatorDirector, ViewDirector viewDirector, LanguageInfo resourceLookup) {
        this.actuatorsDirector = actuatorDirector;
        this.viewDirector = viewDirector;

        initUIElements(resourceLookup);
    }

    public void init(ViewDirector viewDirector, LanguageInfo resourceLookup) {
        this.viewDirector = viewDirector;

        initUIElements(resourceLookup);
    }

    public void initUIElements(LanguageInfo resourceLookup) {
        // The name is always set, but the tooltip, icon, mnemonic and accelerator are put only
        // when a resource or icon exists, so absent entries leave those values unset.
        putName(resourceLookup);
        putTooltip(resourceLookup);
        if (getIcon() != null)
            putValue(SMALL_ICON, getIcon());
        putMnemonic(resourceLookup, getResourceKey());
        putAccelerator(resourceLookup, getResourceKey());
    }

    protected void putName(LanguageInfo lookup) {
        String name = lookup.getText("actions." + getResourceKey());
        if (name == null || name.length() == 0)
            name = getClass().getName();
        putValue(NAME, name);
    }

    protected void putTooltip(LanguageInfo lookup) {
        String tooltip = lookup.getText(getToolTipResourceKey());
        if (tooltip != null && tooltip.length() > 0)
            putValue(SHORT_DESCRIPTION, tooltip);
    }

    private void putMnemonic(LanguageInfo lookup, String resourceKey) {
        Integer mnemonic = getMnemonic(lookup, resourceKey);
        if (mnemonic != null)
            putValue(AbstractAction.MNEMONIC_KEY, mnemonic);
    }

    private void putAccelerator(LanguageInfo lookup, String resourceKey) {
        KeyStroke keyStroke = getAccelerator(lookup, resourceKey);
        if (keyStroke != null)
            putValue(AbstractAction.ACCELERATOR_KEY, keyStroke);
    }

    /**
     * Example: text "save" gives 'S', returned as 83. Text "-x" gives null because its first
     * character is neither a letter nor a digit.
     */
    static public Integer getMnemonic(LanguageInfo lookup, String resourceKey) {
        String xPath = "menu-mnemonics." + resourceKey;
        String mnemonicString = lookup.getText(xPath);
        // Slashes become dots before the check below, so a looked-up text that merely echoes the
        // dotted key, ignoring case, counts as absent.
        xPath = xPath.replace('/' ,'.');

        if (mnemonicString == null || mnemonicString.length() == 0 || mnemonicString.equalsIgnoreCase(xPath))
            return null;

        char c = mnemonicString.charAt(0);
        return (Character.isLetterOrDigit(c) ? (int) Character.toUpperCase(c) : null);
    }

    /**
     * Returns a KeyStroke for the currently resourced accelerator keys.
     * Does not support the COMMAND key.
     * @param lookup language lookup for the resources
     * @param resourceKey ResourceKey for the action
     * @return  KeyStroke for the accelerator, or null if none
     */
    static public KeyStroke getAccelerator(LanguageInfo lookup, String resourceKey) {
        String xPath = "accelerators." + resourceKey;
        String acceleratorString = lookup.getText(xPath);
        xPath = xPath.replace('/' ,'.');

        if (acceleratorString == null || acceleratorString.length() == 0 || acceleratorString.equalsIgnoreCase(xPath))
            return null;

        // Each modifier is read from the accelerator path plus ".control", ".alt" or ".shift". It
        // applies only for the exact, case-sensitive text "true", so a control and shift entry
        // gives CTRL_MASK | SHIFT_MASK.
        int modifiers = 0;
        String useControlXPath = xPath + ".control";
        String useControl = lookup.getText(useControlXPath);
        if (useControl != null && useControl.equals("true"))
            modifiers |= java.awt.event.InputEvent.CTRL_MASK;

        String useAltXPath = xPath + ".alt";
        String useAlt = lookup.getText(useAltXPath);
        if (useAlt != null && useAlt.equals("true"))
            modifiers |= java.awt.event.InputEvent.ALT_MASK;

        String useShiftXPath = xPath + ".shift";
        String useShift = lookup.getText(useShiftXPath);
        if (useShift != null && useShift.equals("true"))
            modifiers |= java.awt.event.InputEvent.SHIFT_MASK;

        // handle keys that can't simply be typed
        if (acceleratorString.compareToIgnoreCase("del") == 0)
            return KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, modifiers);
        else if (acceleratorString.compareToIgnoreCase("pgup") == 0)
            return KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_UP, modifiers);
        else if (acceleratorString.compareToIgnoreCase("pgdn") == 0)
            return KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_PAGE_DOWN, modifiers);
        else if (acceleratorString.compareToIgnoreCase("F1") == 0)
            return KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, modifiers);

        // Any other text uses only its first character. It is upper-cased first, because letter key
        // codes match the upper-case character values.
        return KeyStroke.getKeyStroke(Character.toUpperCase(acceleratorString.charAt(0)), modifiers);
    }
}
