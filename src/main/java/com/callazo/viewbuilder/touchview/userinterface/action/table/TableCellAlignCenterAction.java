/*
 * Horizontal alignment action that centres the cells of the active table horizontally by passing
 * HorizontalAlignment.Center to the base performAction.
 */
package com.callazo.viewbuilder.touchview.userinterface.action.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;

import java.awt.event.ActionEvent;

public class TableCellAlignCenterAction extends AbstractTableCellHorizontalAlignAction
{
    public TableCellAlignCenterAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo)
    {
        // Supplies the label key and the horizontal-centre icon to the base constructor.
        super(actuatorsDirector, viewDirector, languageInfo, "table.cell.align.center", "selection/CenterHorizon.gif");
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The base class skips the call unless the active container is a table.
        performAction(HorizontalAlignment.Center);
    }
}
