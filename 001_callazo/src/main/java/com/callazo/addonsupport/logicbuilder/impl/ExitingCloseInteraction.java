package com.callazo.addonsupport.logicbuilder.impl;

// SKELETON-L1
public class ExitingCloseInteraction
{
}
