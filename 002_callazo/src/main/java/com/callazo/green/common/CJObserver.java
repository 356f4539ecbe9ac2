package com.callazo.green.common;

/**
 * Is told when an observed CJObservableValue changes.
 */
public interface CJObserver
{
    public void cjObservableValueChanged(CJObservableValue object);
}
