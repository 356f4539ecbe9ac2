package com.callazo.logicbuilder.foundation.microblock;

// SKELETON-L1
public class MicroblockDefinitionWriter
{
}
