package com.callazo.green.common;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a value and tells the observers after each change (setting an equal value is not a
 * change). Observers are called on the thread that sets the value.
 */
public class CJObservableValueImpl<T> implements CJObservableValue<T>
{
    /**
     * Copy-on-write, so observers may be added or removed while a notification runs without
     * disturbing it. addIfAbsent keeps each observer only once.
     */
    private final CopyOnWriteArrayList<CJObserver<T>> observers = new CopyOnWriteArrayList<CJObserver<T>>();
    private volatile T value;

    public CJObservableValueImpl(T initialValue)
    {
        value = initialValue;
    }

    public T getValue()
    {
        return value;
    }

    public void setValue(T newValue)
    {
        T old;
        // The swap and notifyAll happen under the lock so waiters see the new value. Observers are
        // called outside the lock and so do not hold up the waiters.
        synchronized (this)
        {
            old = value;
            value = newValue;
            notifyAll();
        }
        // Waiters were woken even for an equal value and simply keep waiting, but observers are
        // not told.
        if (same(old, newValue)) return;
        for (CJObserver<T> o : observers)
            o.cjObservableValueChanged(this);
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Waits until the value differs from fromValue, or until timeout milliseconds have passed
     * (0 waits without limit).
     * @return the value at the end of the wait
     */
    public synchronized T waitForValueChange(T fromValue, long timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        try
        {
            while (same(value, fromValue))
            {
                // A timeout of 0 or less waits with wait(0), without limit. Otherwise the time
                // left is worked out again after each wakeup, since wait can return early: with
                // timeout 500, a wakeup after 200 ms waits 300 more.
                long left = timeout <= 0 ? 0 : end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) break;
                wait(left);
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the wait early. The flag is set again and the current value is
            // returned.
            Thread.currentThread().interrupt();
        }
        return value;
    }

    /**
     * Waits until the value equals wantedValue, or until timeout milliseconds have passed (0 waits
     * without limit).
     * @return the value at the end of the wait
     */
    public synchronized T waitForValue(T wantedValue, long timeout)
    {
        long end = System.currentTimeMillis() + timeout;
        try
        {
            // Same loop as waitForValueChange, but waiting until the value equals the wanted one.
            while (!same(value, wantedValue))
            {
                long left = timeout <= 0 ? 0 : end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) break;
                wait(left);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return value;
    }

    public void addObserver(CJObserver<T> observer)
    {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(CJObserver<T> observer)
    {
        observers.remove(observer);
    }

    public String toString()
    {
        return String.valueOf(value);
    }
}
