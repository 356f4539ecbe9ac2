package com.callazo.green.comm.objects;

/**
 * An object that tells registered listeners when its values change (alarm helpers watch their
 * monitored object this way).
 */
public interface IChangeListenerProvider
{
    void registerListener(IObjectChangeListener listener);

    void unregisterListener(IObjectChangeListener listener);
}
