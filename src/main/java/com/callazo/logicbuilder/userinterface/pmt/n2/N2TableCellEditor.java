package com.callazo.logicbuilder.userinterface.pmt.n2;

import com.callazo.logicbuilder.userinterface.pmt.DisplayedFieldTableCellEditor;

/**
 * Cell editor of this protocol's mapping table.
 */
public class N2TableCellEditor extends DisplayedFieldTableCellEditor
{
}
