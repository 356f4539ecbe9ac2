package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizedItem;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item for a synchronized action. In a group, clicking it reports the action's
 * selection id with the new check state, and it checks or unchecks itself when the group reports
 * that id.
 */
public class InternationalizedCheckBoxMenuItem extends JCheckBoxMenuItem implements InternationalizationObserver, SynchronizedItem
{
    private final int display;
    private final InternationalizedAbstractSynchronizedAction action;

    public InternationalizedCheckBoxMenuItem(InternationalizedAbstractSynchronizedAction action, LanguageInfo languageInfo, int display)
    {
        this(action, languageInfo, display, null);
    }

    /**
     * @param display InternationalizedButton.SHOW_TEXT, SHOW_ICON or SHOW_TEXT_AND_ICON
     * @param synchronizationGroup the group to join, or null
     */
    public InternationalizedCheckBoxMenuItem(InternationalizedAbstractSynchronizedAction action, LanguageInfo languageInfo, int display,
                                             final SynchronizationGroup synchronizationGroup)
    {
        super(action);
        // Kept in its own typed field, so select and the listener call getSelectionID without
        // casting getAction().
        this.action = action;
        this.display = display;
        applyLanguage(languageInfo);
        if (synchronizationGroup != null)
        {
            // The click has already toggled the state when this runs, so isSelected gives the new
            // value.
            addActionListener(e -> synchronizationGroup.notifySelectionChange(this.action.getSelectionID(), isSelected()));
            synchronizationGroup.addSynchronizedItem(this);
        }
    }

    public void select(Object selectionID, boolean isSelected)
    {
        // Ids are compared with equals. A null id is ignored, and items with other ids stay as
        // they are.
        if (selectionID != null && selectionID.equals(action.getSelectionID()))
            setSelected(isSelected);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // The action is refreshed before applyDisplay copies its text and icon.
        action.languageInfoChanged(languageInfo);
        applyLanguage(languageInfo);
    }

    private void applyLanguage(LanguageInfo languageInfo)
    {
        InternationalizedComponents.applyDisplay(this, display);
        if (languageInfo != null)
            setFont(languageInfo.getFont());
    }
}
