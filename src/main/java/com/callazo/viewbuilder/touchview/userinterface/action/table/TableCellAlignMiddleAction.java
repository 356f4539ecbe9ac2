/*
 * Vertical alignment action for the "middle" menu entry that passes VerticalAlignment.Center to
 * the base performAction.
 */
package com.callazo.viewbuilder.touchview.userinterface.action.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;

import java.awt.event.ActionEvent;

public class TableCellAlignMiddleAction extends AbstractTableCellVerticalAlignAction
{
    public TableCellAlignMiddleAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo)
    {
        // Uses the middle text key with the vertical-centre icon.
        super(actuatorsDirector, viewDirector, languageInfo, "table.cell.align.middle", "selection/CenterVertical.gif");
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Middle maps to the Center constant of VerticalAlignment, not to a separate Middle value.
        performAction(VerticalAlignment.Center);
    }
}
