package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;

import java.util.prefs.Preferences;

/**
 * The "magnetism" drawing option: when on, the drawing editors snap new and moved points to
 * nearby connection points. The state is kept in the user preferences and pushed to the
 * synchronized check boxes.
 */
public class MagnetismOption extends BasicSynchronizationGroup
{
    private static final String MAGNETISM = "magnetism";
    private static final String MAGNETISM_PREF_ID = "logicbuilder-magnetism";
    /**
     * Overwritten in the constructor; true is also the default when nothing is stored.
     */
    private boolean magnetism = true;

    public MagnetismOption()
    {
        magnetism = Preferences.userNodeForPackage(MagnetismOption.class).getBoolean(MAGNETISM_PREF_ID, true);
    }

    /**
     * Called once the menus exist, so their check boxes show the stored state.
     */
    public void postInitialize()
    {
        // Calls the base class directly, so the stored value is not written back to the
        // preferences.
        super.notifySelectionChange(Boolean.TRUE, magnetism);
    }

    public boolean isMagnetism()
    {
        return magnetism;
    }

    public void setMagnetism(boolean magnetism)
    {
        // Goes through notifySelectionChange, so the field, the preference and the check boxes
        // change together.
        notifySelectionChange(Boolean.TRUE, magnetism);
    }

    public void notifySelectionChange(Object selectionID, boolean isSelected)
    {
        magnetism = isSelected;
        // Every change, including one from a check box, is written to the preferences at once.
        Preferences.userNodeForPackage(MagnetismOption.class).putBoolean(MAGNETISM_PREF_ID, isSelected);
        super.notifySelectionChange(selectionID, isSelected);
    }
}
