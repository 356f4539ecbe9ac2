package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizedItem;

import javax.swing.JRadioButtonMenuItem;

/**
 * A radio menu item for a synchronized action. Clicking it reports the action's selection id as
 * selected to its group; it is selected exactly when the group last selected its id, so the items
 * of one group behave as one radio set.
 */
public class InternationalizedRadioButtonMenuItem extends JRadioButtonMenuItem implements InternationalizationObserver, SynchronizedItem
{
    /**
     * The display mode is kept because applyLanguage applies it again on every language change.
     */
    private final int display;
    private final InternationalizedAbstractSynchronizedAction action;

    /**
     * @param display InternationalizedButton.SHOW_TEXT, SHOW_ICON or SHOW_TEXT_AND_ICON
     */
    public InternationalizedRadioButtonMenuItem(InternationalizedAbstractSynchronizedAction action, LanguageInfo languageInfo, int display,
                                                final SynchronizationGroup synchronizationGroup)
    {
        super(action);
        this.action = action;
        this.display = display;
        applyLanguage(languageInfo);
        // Without a group the item neither reports clicks nor follows other items, so it is a
        // plain radio menu item.
        if (synchronizationGroup != null)
        {
            // The group calls select on every item, this one included, so the click's own state is
            // also set through select.
            addActionListener(e -> synchronizationGroup.notifySelectionChange(this.action.getSelectionID(), true));
            synchronizationGroup.addSynchronizedItem(this);
        }
    }

    /**
     * A matching id takes the given state. Another id being selected clears this item, which makes
     * the group a radio set. Another id being deselected leaves it as it is. A null id never
     * matches.
     */
    public void select(Object selectionID, boolean isSelected)
    {
        if (selectionID != null && selectionID.equals(action.getSelectionID()))
            setSelected(isSelected);
        else if (isSelected)
            setSelected(false);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        action.languageInfoChanged(languageInfo);
        // The action is updated before the display mode is applied again.
        applyLanguage(languageInfo);
    }

    private void applyLanguage(LanguageInfo languageInfo)
    {
        InternationalizedComponents.applyDisplay(this, display);
        if (languageInfo != null)
            setFont(languageInfo.getFont());
    }
}
