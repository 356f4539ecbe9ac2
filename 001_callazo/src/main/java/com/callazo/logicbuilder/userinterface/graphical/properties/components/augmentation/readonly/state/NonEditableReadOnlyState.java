package com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.state;

// SKELETON-L1
public class NonEditableReadOnlyState
{
}
