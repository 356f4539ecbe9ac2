package com.callazo.green.core.upgrade;

/**
 * One step of an upgrade document: built from its XML element by the ProcessorFactory and run
 * once, in document order, by a StepList.
 */
public interface Step
{
    public void execute();
}
