/*
 * Vertical alignment action that aligns the cells of the active table to the bottom by calling the
 * base performAction with VerticalAlignment.Bottom.
 */
package com.callazo.viewbuilder.touchview.userinterface.action.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;

import java.awt.event.ActionEvent;

public class TableCellAlignBottomAction extends AbstractTableCellVerticalAlignAction
{
    public TableCellAlignBottomAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo)
    {
        // The text key and icon path passed here set this action's label and icon through the base
        // constructor.
        super(actuatorsDirector, viewDirector, languageInfo, "table.cell.align.bottom", "selection/AlignBottom.gif");
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // All view and container checks happen in the base class.
        performAction(VerticalAlignment.Bottom);
    }
}
