package com.callazo.green.common;

/**
 * A value that tells its observers when it changes. toString gives the value as text.
 */
public interface CJObservableValue<T>
{
    public T getValue();

    /**
     * Changes the value; observers are told when it differs from the old one.
     */
    public void setValue(T value);

    /**
     * Observers receive this object itself and read the new value from it.
     */
    public void addObserver(CJObserver<T> observer);

    public void removeObserver(CJObserver<T> observer);
}
