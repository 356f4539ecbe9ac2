/*
 * Listener that does nothing. add forwards to update, so a subclass that overrides only update
 * also receives additions; replaced stays empty.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskListener;

/**
 * Default/noop implementation of the NetworkTaskListener interface.
 */
public class NetworkTaskListenerImpl implements NetworkTaskListener {

    public void add(NetworkTask task){
        update(task);
    }

    public void update(NetworkTask task){
    }

    public void replaced(NetworkTask replacedTask, NetworkTask replacedByTask){
    }

}
