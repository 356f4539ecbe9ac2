package com.callazo.logicbuilder.userinterface.test.errors;

// SKELETON-L1
public class ErrorTracker
{
}
