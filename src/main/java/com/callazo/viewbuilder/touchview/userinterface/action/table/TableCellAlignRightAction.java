/*
 * Horizontal alignment action that right-aligns the cells of the active table through the base
 * performAction with HorizontalAlignment.Right.
 */
package com.callazo.viewbuilder.touchview.userinterface.action.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;

import java.awt.event.ActionEvent;

public class TableCellAlignRightAction extends AbstractTableCellHorizontalAlignAction
{
    /** Align table cells to the right */
    public TableCellAlignRightAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo)
    {
        // Passes the right-alignment text key and icon path to the base constructor.
        super(actuatorsDirector, viewDirector, languageInfo, "table.cell.align.right", "selection/AlignRight.gif");
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The base class handles the view and table checks before the actuator is reached.
        performAction(HorizontalAlignment.Right);
    }
}
