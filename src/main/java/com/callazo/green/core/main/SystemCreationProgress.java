/*
 * Callbacks that report step-by-step progress while a system is being created.
 */
package com.callazo.green.core.main;

public interface SystemCreationProgress
{
    void setStepCount(int count);
    void stepComplete();
    void endingOperation();
}
