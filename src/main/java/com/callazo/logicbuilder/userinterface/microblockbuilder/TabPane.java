package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.logicbuilder.foundation.ErrorLevel;

import java.awt.Component;

/**
 * This interface is implemented by all microblock builder tab panes.
 */
public interface TabPane extends MicroblockDefinitionEditorChangeObserver
{
    /**
     * Title used for this tab.
     */
    public String getName();

    public Component getComponent();

    public boolean isOnlyForAdvancedUsers();

    /**
     * Gives any Swing components an opportunity to clean themselves up, such as preview windows.
     */
    public void performCleanup();

    /**
     * Called when the tab is shown or hidden.
     */
    public void setVisible(boolean visible);

    /**
     * Worst problem currently reported by this tab.
     */
    public ErrorLevel getErrorLevel();
}
