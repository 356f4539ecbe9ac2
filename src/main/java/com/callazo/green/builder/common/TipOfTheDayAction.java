/*
 * Provides a localized action that shows a tip of the day over a parent component; its stored
 * enabled state comes from the tip's shouldShow result, and it reports disabled whenever the
 * Express product is running.
 */
package com.callazo.green.builder.common;

import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class TipOfTheDayAction extends InternationalizedAbstractAction {
    Component parentContainer = null;
    private TipOfTheDay viewBuilderTipOfTheDay;

    public TipOfTheDayAction(final Component parentContainer, final LanguageInfo languageInfo, final TipOfTheDay viewBuilderTipOfTheDay) {
        super(languageInfo, "tip-of-the-day", "resources/toolbar/empty.gif", "tip-of-the-day-mnemonic", "tip-of-the-day-tooltip", null);
        this.parentContainer = parentContainer;
        this.viewBuilderTipOfTheDay = viewBuilderTipOfTheDay;
        // Within this class the enabled state is set from shouldShow only here, at construction.
        setEnabled(this.viewBuilderTipOfTheDay.shouldShow());
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        this.viewBuilderTipOfTheDay.show(this.parentContainer);
    }

    @Override
    public boolean isEnabled() {
        // Always disabled in ViewBuilder Express mode
        if (ViewLibrarian.isViewBuilderExpressProduct()) {
            return false;
        } else {
            return super.isEnabled();
        }
    }
}
