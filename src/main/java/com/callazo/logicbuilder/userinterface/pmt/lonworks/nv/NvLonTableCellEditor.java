package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

import com.callazo.logicbuilder.userinterface.pmt.DisplayedFieldTableCellEditor;

/**
 * Cell editor of this protocol's mapping table.
 */
public class NvLonTableCellEditor extends DisplayedFieldTableCellEditor
{
}
