package com.callazo.logicbuilder.userinterface.test.javascript;

// SKELETON-L1
public class ControlProgramRunActionRunnable
{
}
