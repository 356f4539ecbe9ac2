package com.callazo.green.common;

/**
 * Is told when an observed CJObservableValue changes.
 */
public interface CJObserver<T>
{
    /**
     * In CJObservableValueImpl this is called on the setting thread, outside its lock.
     */
    public void cjObservableValueChanged(CJObservableValue<T> object);
}
