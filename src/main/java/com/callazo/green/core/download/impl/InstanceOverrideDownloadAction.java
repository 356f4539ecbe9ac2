/*
 * Decorates another download action so that each node it accepts also gets its device's
 * instance-override values set for one group; completion is forwarded unchanged to the wrapped
 * action.
 */
package com.callazo.green.core.download.impl;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;

public class InstanceOverrideDownloadAction extends DownloadAction
{
    DownloadAction download;
    private InstanceOverrideParameter.GroupName groupName;

    public InstanceOverrideDownloadAction(final DownloadAction download, final InstanceOverrideParameter.GroupName groupName)
    {
        this.download = download;
        this.groupName = groupName;
    }

    public boolean performAction(final CoreNode node) throws IllegalNetworkTaskException {
        // The wrapped action runs first, and override values are set only when it returns true, so
        // a rejected node leaves its device untouched.
        if(download.performAction(node))
        {
            try
            {
                final CoreHWDevice myDevice = (CoreHWDevice)node.findMyDevice();
                InstanceOverride.setValuesByGroup(myDevice, groupName);
                return true;
            } catch (CoreNotFoundException e)
            {
                // By this point the wrapped action has already run, so only the override step is
                // skipped.
                throw new IllegalNetworkTaskException("Cannot find device", e);
            }
        }
        return false;
    }

    public void completedActions() throws IllegalNetworkTaskException {
        download.completedActions();
    }
}
