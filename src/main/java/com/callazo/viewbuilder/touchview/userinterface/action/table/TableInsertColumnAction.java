/*
 * Swing action that inserts a column into the table being edited in the active view. The actuator
 * is fetched once when the action is built, and the active view is re-read on every event. Only a
 * TouchViewAdapter whose active control container has the table type is handled; that container is
 * cast to TableScreen and handed to the actuator together with the adapter and this action.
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
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableInsertColumnActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;

import java.awt.event.ActionEvent;

public class TableInsertColumnAction extends InternationalizedAbstractAction {
    private ViewDirector viewDirector;
    private TableInsertColumnActuator actuator;

    public TableInsertColumnAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(languageInfo, "table.insert.column", "table/insert-column-before.gif");
        this.viewDirector = viewDirector;
        // The cast relies on the director registering a TableInsertColumnActuator under this class
        // key, or construction throws ClassCastException.
        actuator = (TableInsertColumnActuator) actuatorsDirector.getActuator(TableInsertColumnActuator.class);
    }

    public void actionPerformed(ActionEvent e) {
        View view = viewDirector.getActiveView();

        // A view that is not a TouchViewAdapter, including a null view, makes the event a no-op.
        if (!(view instanceof TouchViewAdapter)) {
            return;
        }

        TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
        ControlContainer controlContainer = touchViewAdapter.activeControlContainer();

        // The TableScreen cast is reached only after the table type check has passed.
        if (controlContainer.isType(ControlContainerType.table))
            actuator.insertColumn((TableScreen) controlContainer, touchViewAdapter, this);
    }
}
