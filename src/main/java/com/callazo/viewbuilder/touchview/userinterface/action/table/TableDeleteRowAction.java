/*
 * Swing action that deletes a row from the table being edited in the active view. The actuator is
 * looked up once at construction, while the view is fetched again on each event, so the action
 * always works on whichever view is active. It acts only when that view is a TouchViewAdapter
 * whose active control container is a table; the container is then passed as a TableScreen to the
 * actuator, along with the adapter and this action.
 */
package com.callazo.viewbuilder.touchview.userinterface.action.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableDeleteRowActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;

import java.awt.event.ActionEvent;

public class TableDeleteRowAction extends InternationalizedAbstractAction {
    private ViewDirector viewDirector;
    private TableDeleteRowActuator actuator;

    public TableDeleteRowAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "table.delete.row", "table/delete-row.gif");
        // The cast expects the director to return a TableDeleteRowActuator for this class key, or
        // construction fails with ClassCastException.
        this.actuator = (TableDeleteRowActuator) actuatorsDirector.getActuator(TableDeleteRowActuator.class);
        this.viewDirector = viewDirector;
    }

    public void actionPerformed(ActionEvent e) {
        View view = viewDirector.getActiveView();

        // Any other view type, or a null view, leaves the action doing nothing.
        if (!(view instanceof TouchViewAdapter)) {
            return;
        }

        TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
        ControlContainer controlContainer = touchViewAdapter.activeControlContainer();

        // activeControlContainer must not return null here, since isType is called on it.
        if (controlContainer.isType(ControlContainerType.table))
            actuator.deleteRow((TableScreen) controlContainer, touchViewAdapter, this);
    }
}
