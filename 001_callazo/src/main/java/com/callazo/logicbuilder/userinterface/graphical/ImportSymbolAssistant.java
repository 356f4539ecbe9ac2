package com.callazo.logicbuilder.userinterface.graphical;

// SKELETON-L1
public class ImportSymbolAssistant
{
}
