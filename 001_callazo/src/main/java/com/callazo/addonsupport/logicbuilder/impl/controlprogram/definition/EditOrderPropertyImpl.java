package com.callazo.addonsupport.logicbuilder.impl.controlprogram.definition;

// SKELETON-L1
public class EditOrderPropertyImpl
{
}
