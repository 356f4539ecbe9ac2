package com.callazo.logicbuilder.userinterface.pmt.bacnet;

// SKELETON-L1
public class BACnetTableCellEditor
{
}
