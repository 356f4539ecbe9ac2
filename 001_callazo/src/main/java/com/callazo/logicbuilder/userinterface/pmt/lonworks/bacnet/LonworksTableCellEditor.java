package com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet;

// SKELETON-L1
public class LonworksTableCellEditor
{
}
