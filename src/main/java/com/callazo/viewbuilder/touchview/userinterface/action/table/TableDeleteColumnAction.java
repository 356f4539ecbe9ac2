/*
 * Deletes a column from the table in the active touch view by passing that table to the
 * delete-column actuator. The actuator is looked up once at construction. Each call checks that
 * the active view is a touch view and that its active control container is a table before acting.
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
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableDeleteColumnActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;

import java.awt.event.ActionEvent;

public class TableDeleteColumnAction extends InternationalizedAbstractAction
{
    private ViewDirector viewDirector;
    private TableDeleteColumnActuator actuator;

    /** Delete a column from a {@link TableScreen} */
    public TableDeleteColumnAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo)
    {
        // Uses the shorter superclass constructor, giving only a text key and an icon path.
        super(languageInfo, "table.delete.column", "table/delete-column.gif");
        // Resolved once and reused; the director must hold an actuator of this type.
        actuator = (TableDeleteColumnActuator) actuatorsDirector.getActuator(TableDeleteColumnActuator.class);
        this.viewDirector = viewDirector;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Fetched on every call so the deletion applies to the view that is active at that moment.
        View view = viewDirector.getActiveView();

        if (view instanceof TouchViewAdapter)
        {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
            // Expected to be non-null for a touch view, since isType is called on it without a
            // check.
            ControlContainer controlContainer = touchViewAdapter.activeControlContainer();

            // Protects the TableScreen cast; with no table active, the action does nothing.
            if (controlContainer.isType(ControlContainerType.table))
            {
                // Argument order here is table, view, then action, unlike the alignment actuator,
                // which takes the action before the view.
                actuator.deleteColumn((TableScreen)controlContainer, touchViewAdapter, this);
            }
        }
    }
}
