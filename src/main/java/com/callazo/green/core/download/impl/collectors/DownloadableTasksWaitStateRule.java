package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkWaitState;

/**
 * A rule whose actionable nodes are the targets of tasks that have the specified wait state.
 */
public class DownloadableTasksWaitStateRule extends DownloadableTasksRule
{
    /**
     * The constructor always overwrites this default.
     */
    NetworkWaitState state = NetworkWaitState.done;

    public DownloadableTasksWaitStateRule(NetworkWaitState state)
    {
        this.state = state;
    }

    @Override
    public boolean isAllowed(NetworkTask task)
    {
        // Only allow tasks with the specified wait state.
        return state.equals(task.getWaitState());
    }
}
