/*
 * Horizontal alignment action that aligns the cells of the active table to the left by calling the
 * base performAction with HorizontalAlignment.Left.
 */
package com.callazo.viewbuilder.touchview.userinterface.action.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;

import java.awt.event.ActionEvent;

public class TableCellAlignLeftAction extends AbstractTableCellHorizontalAlignAction
{
    public TableCellAlignLeftAction(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, LanguageInfo languageInfo)
    {
        // The label key and icon path given here are the only things that set this action apart in
        // the base constructor.
        super(actuatorsDirector, viewDirector, languageInfo, "table.cell.align.left", "selection/AlignLeft.gif");
    }

    @Override
    public void actionPerformed(ActionEvent ignored)
    {
        // The event is not read; the alignment is fixed for this action.
        performAction(HorizontalAlignment.Left);
    }
}
