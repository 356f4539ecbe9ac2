package com.callazo.logicbuilder.userinterface.pmt.bacnet;

import com.callazo.logicbuilder.userinterface.pmt.DisplayedFieldTableCellEditor;

/**
 * Cell editor of this protocol's mapping table.
 */
public class BACnetTableCellEditor extends DisplayedFieldTableCellEditor
{
}
