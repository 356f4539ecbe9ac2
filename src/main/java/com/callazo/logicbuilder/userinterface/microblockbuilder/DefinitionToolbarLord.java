/*
 * Fills a non-floating toolbar with actions looked up by class in an initialized
 * DefinitionActionLord. In editable mode it also adds an auto-save check box, loaded from and
 * written back to the user preferences node of this package. isAutoSaveEnabled reads the check box
 * directly. In read-only mode the box is never loaded or added, so it reports false.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SaveMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectNextDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectPreviousDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ValidateAction;

import java.util.prefs.Preferences;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JToolBar;

/**
 * Builds the toolbar of the microblock definition editor. Besides the common actions it holds
 * the "auto save" switch: when on, a changed definition is saved without asking when another
 * one is selected. The switch is remembered in the user preferences.
 */
public class DefinitionToolbarLord
{
    /**
     * Preference key; renaming it makes the stored setting of existing users unreachable, so
     * everyone falls back to off.
     */
    private static final String AUTO_SAVE_PREF_ID = "microblockbuilder-auto-save";
    private JToolBar toolbar = new JToolBar();
    private JCheckBox autoSaveCheckBox = new JCheckBox("Auto Save");

    public void initialize(DefinitionActionLord actionLord, boolean isAdvancedMode, boolean isReadOnly)
    {
        toolbar.setFloatable(false);
        if (!isReadOnly)
            add(actionLord, SaveMicroblockDefinitionAction.class);
        add(actionLord, SelectMicroblockDefinitionAction.class);
        add(actionLord, SelectPreviousDefinitionAction.class);
        add(actionLord, SelectNextDefinitionAction.class);
        add(actionLord, ValidateAction.class);
        if (!isReadOnly)
        {
            final Preferences preferences = Preferences.userNodeForPackage(DefinitionToolbarLord.class);
            // Falls back to false when nothing is stored yet.
            autoSaveCheckBox.setSelected(preferences.getBoolean(AUTO_SAVE_PREF_ID, false));
            // The preference is written on every toggle, so the choice persists with no separate
            // save step.
            autoSaveCheckBox.addActionListener(e -> preferences.putBoolean(AUTO_SAVE_PREF_ID, autoSaveCheckBox.isSelected()));
            toolbar.addSeparator();
            toolbar.add(autoSaveCheckBox);
        }
    }

    /**
     * Actions missing from the lord are skipped, leaving no gap in the toolbar.
     */
    private void add(DefinitionActionLord actionLord, Class<? extends Action> actionClass)
    {
        Action action = actionLord.getAction(actionClass);
        if (action != null)
            toolbar.add(action);
    }

    public JToolBar getToolbar()
    {
        return toolbar;
    }

    public boolean isAutoSaveEnabled()
    {
        return autoSaveCheckBox.isSelected();
    }
}
