package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

// SKELETON-L1
public class NvLonTableCellEditor
{
}
