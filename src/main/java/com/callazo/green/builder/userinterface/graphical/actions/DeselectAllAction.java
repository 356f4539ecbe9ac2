/*
 * Clears the selection in the active view by giving the select actuator an empty list. The
 * actuator is looked up once, in the constructor, and reused on every call.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;
import java.util.Vector;

public class DeselectAllAction extends InternationalizedAbstractAction {
    private ViewDirector viewDirector;
    private SelectActuator selector;

    public DeselectAllAction(final ActuatorsDirector actuators, final ViewDirector viewDirector, LanguageInfo languageInfo) {
        // A null mnemonic key is passed, unlike the other edit actions, which all name one.
        super(languageInfo, "deselect-all", "resources/toolbar/empty.gif", null, "deselect-all-tooltip", "deselect-all-accelerator");
        this.viewDirector = viewDirector;
        // Casts whatever the director returns for SelectActuator.class, so the director must map
        // that class to a SelectActuator.
        this.selector = (SelectActuator)actuators.getActuator(SelectActuator.class);
    }

    public void actionPerformed(ActionEvent e) {
        final View currentView = viewDirector.getActiveView();
            /* we have a potential null here, just in case someone calls this without an active view set */
        if (currentView == null)
            return;

        // An empty Vector is handed over as the objects to select, and both flags are false.
        selector.actuate(new Vector(), currentView, false, false);
    }
}
