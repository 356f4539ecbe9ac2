package com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet;

import com.callazo.logicbuilder.userinterface.pmt.DisplayedFieldTableCellEditor;

/**
 * Cell editor of this protocol's mapping table.
 */
public class LonworksTableCellEditor extends DisplayedFieldTableCellEditor
{
}
