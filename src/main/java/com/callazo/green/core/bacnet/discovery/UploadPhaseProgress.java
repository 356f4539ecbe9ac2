/*
 * Phase progress for uploads, where totals come from the registered devices rather than a preset
 * count. Devices are added with addSingleDeviceProgress. Until setAllStepsCollected is called, the
 * phase reports 1 total and 0 completed, so the inherited fraction stays 0. These fields are
 * separate from the private fields of the same names in PhaseProgress, which the overrides here
 * leave as they are.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.core.download.api.NetworkTaskId;

import java.util.ArrayList;
import java.util.List;

public class UploadPhaseProgress extends PhaseProgress
{
    private int totalSteps = 0;
    private SingleDeviceProgress curDeviceProgress;
    private boolean hasCollectedAllSteps = false;
    private List<SingleDeviceProgress> allDevicesProgress = new ArrayList<SingleDeviceProgress>();

    @Override
	public void addSingleDeviceProgress(SingleDeviceProgress deviceProgress)
	{
		allDevicesProgress.add(deviceProgress);
	}

	@Override
	public StepProgress getCurrentStep()
	{
		// return null if step not collected
		if(hasCollectedAllSteps && curDeviceProgress != null)
			return curDeviceProgress.getCurrentStep();

        return null;
	}
	
	/**
	 * Ignored; the total is derived from the devices.
	 */
	@Override
	public void setTotalSteps(int totalSteps)
	{
	}

	@Override
	public void setCurrentDeviceProgress(SingleDeviceProgress deviceProgress)
	{
		curDeviceProgress = deviceProgress;
	}
	
	public SingleDeviceProgress getCurrentDeviceProgress()
	{
		return curDeviceProgress;
	}
	
	@Override
	public int getTotalSteps()
	{
		if(!hasCollectedAllSteps)
			return 1;
		
		// The sum is cached once non-zero. For example, devices of 5 and 3 steps give 8 for the
		// rest of the phase, until resetState.
		if(totalSteps != 0)
			return totalSteps;
		
		for (SingleDeviceProgress deviceProgress : allDevicesProgress)
		{
			totalSteps += deviceProgress.getTotalSteps();
		}

		return totalSteps;
	}

	@Override
	public int getCompletedSteps()
	{
		int completedSteps = 0;
		if(hasCollectedAllSteps)
		{
			for (SingleDeviceProgress deviceProgress : allDevicesProgress)
			{
				completedSteps += deviceProgress.getCompletedSteps();
			}
		}
		return completedSteps;
	}
	
	@Override
	public void completeCurrentDeviceProgress()
	{
		// Requires a current device; marks every one of its steps complete.
		curDeviceProgress.fastForward();
	}

	@Override
	public void setAllStepsCollected()
	{
		this.hasCollectedAllSteps = true;
	}

	@Override
	public void resetState()
	{
		this.totalSteps = 0;
		this.curDeviceProgress = null;
		this.allDevicesProgress.clear();
		this.hasCollectedAllSteps = false;
	}

	/**
	 * Lists the task ids of devices, other than the current one, whose completed count differs
	 * from their total. Devices built without a hardware device have no id and are left out.
	 */
	public List<NetworkTaskId> getPendingUploads()
	{
		List<NetworkTaskId> pending = new ArrayList<NetworkTaskId>();
		for (SingleDeviceProgress deviceProgress : allDevicesProgress)
		{
			if(deviceProgress != getCurrentDeviceProgress())
            {
                if( deviceProgress.getTotalSteps() != deviceProgress.getCompletedSteps() )
                {
                    if( deviceProgress.getTaskId() != null )
                        pending.add(deviceProgress.getTaskId());
                }
            }
		}
		return pending;
	}
}
