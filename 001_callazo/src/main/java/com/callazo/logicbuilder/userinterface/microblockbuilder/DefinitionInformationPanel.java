package com.callazo.logicbuilder.userinterface.microblockbuilder;

// SKELETON-L1
public class DefinitionInformationPanel
{
}
