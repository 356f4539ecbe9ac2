package com.callazo.logicbuilder.userinterface.pmt.n2;

// SKELETON-L1
public class N2TableCellEditor
{
}
