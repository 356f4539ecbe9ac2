/*
 * Shared base for the table-cell vertical alignment actions, built the same way as the horizontal
 * base but calling the actuator's vertical update. Each subclass fixes one VerticalAlignment and
 * calls performAction with it. Nothing happens unless the active view is a touch view whose active
 * control container is a table.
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
import com.callazo.viewbuilder.touchview.foundation.view.actuators.table.TableCellAlignmentActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;

/**
 * Package-private; the top, middle and bottom actions in this package are its subclasses.
 */
abstract class AbstractTableCellVerticalAlignAction extends InternationalizedAbstractAction
{
    private TableCellAlignmentActuator tableCellAlignmentActuator;
    private ViewDirector viewDirector;

    public AbstractTableCellVerticalAlignAction(ActuatorsDirector actuatorsDirector,
                                                ViewDirector viewDirector,
                                                LanguageInfo languageInfo,
                                                String textResourceKey,
                                                String imageResourceKey)
    {
        // Only the text and image resource keys come from the subclass; the other localized
        // properties are null.
        super(languageInfo, textResourceKey, imageResourceKey, null, null, null);
        tableCellAlignmentActuator = (TableCellAlignmentActuator) actuatorsDirector.getActuator(TableCellAlignmentActuator.class);
        this.viewDirector = viewDirector;
    }

    /**
     * Reads the active view on every call, so the alignment targets the view in use when the
     * action fires.
     */
    public void performAction(VerticalAlignment alignment)
    {
        View view = viewDirector.getActiveView();

        if (view instanceof TouchViewAdapter)
        {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
            // The active container is expected to be non-null, since isType is called on it
            // directly.
            ControlContainer controlContainer = touchViewAdapter.activeControlContainer();

            // Guards the TableScreen cast; a non-table container leaves the view unchanged.
            if (controlContainer.isType(ControlContainerType.table))
            {
                // The same actuator as the horizontal actions, but its vertical update method,
                // with this action supplied alongside the view.
                tableCellAlignmentActuator.updateVerticalAlignment(alignment,
                                                                   (TableScreen)controlContainer,
                                                                   this,
                                                                   touchViewAdapter);
            }
        }
    }
}
