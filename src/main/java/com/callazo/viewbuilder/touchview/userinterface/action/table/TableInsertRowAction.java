/*
 * Swing action that inserts a row into the table being edited in the active view. The actuator is
 * resolved once in the constructor, while the view is read anew on each event. Nothing happens
 * unless the active view is a TouchViewAdapter whose active control container has the table type;
 * in that case the container is cast to TableScreen and passed to the actuator with the adapter
 * and this action.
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
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableInsertRowActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;

import java.awt.event.ActionEvent;

public class TableInsertRowAction extends InternationalizedAbstractAction {
    private ViewDirector viewDirector;
    private TableInsertRowActuator actuator;

    public TableInsertRowAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "table.insert.row", "table/insert-row-before.gif");
        // The director must hand back a TableInsertRowActuator for this class key, or the cast
        // throws ClassCastException.
        this.actuator = (TableInsertRowActuator) actuatorsDirector.getActuator(TableInsertRowActuator.class);
        this.viewDirector = viewDirector;
    }

    public void actionPerformed(ActionEvent e) {
        View view = viewDirector.getActiveView();

        // Any other view type, or a null view, ends the handler without any change.
        if (!(view instanceof TouchViewAdapter)) {
            return;
        }

        TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
        ControlContainer controlContainer = touchViewAdapter.activeControlContainer();

        // The active control container must be non-null, because isType is called on it directly.
        if (controlContainer.isType(ControlContainerType.table)) {
            actuator.insertRow((TableScreen) controlContainer, touchViewAdapter, this);
        }
    }
}
