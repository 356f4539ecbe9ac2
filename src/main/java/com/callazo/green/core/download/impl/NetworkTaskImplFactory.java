/*
 * Builds a new NetworkTaskImpl holding only the id on every call; it ignores the passed task, so
 * the controller copies the request's state in afterwards.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskFactory;
import com.callazo.green.core.download.api.NetworkTaskId;

/**
 * Implementation of the NetworkTaskFactory that produces new NetworkTaskImpl objects.
 */
public class NetworkTaskImplFactory implements NetworkTaskFactory {

    @Override
    public NetworkTask getNetworkTask(NetworkTaskId taskId, NetworkTask networkTask) {
        return new NetworkTaskImpl(taskId);
    }
}
