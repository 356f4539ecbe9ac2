package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

// SKELETON-L1
public class MicroblockTypeImpl
{
}
