/*
 * Aggregates the top-level StepProgress items of one device and names the step in progress; its
 * counts are sums over those steps. A task id is built only when a device is given.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.download.api.NetworkTaskId;
import com.callazo.green.discovery.bacnet.progress.SimpleProgress;

import java.util.ArrayList;
import java.util.List;

public class SingleDeviceProgress implements SimpleProgress
{
	private NetworkTaskId taskId;
	private int totalSteps = 0;
	private StepProgress currentStep = null;
	private List<StepProgress> steps = new ArrayList<StepProgress>();
	
	public SingleDeviceProgress(CoreHWDevice device)
	{
		if(device != null)
			taskId = new NetworkTaskId(device);
	}
	
	public void addStep(StepProgress step)
	{
		steps.add(step);
	}

	public void addSteps(List<StepProgress> moreSteps)
	{
		steps.addAll(moreSteps);
	}
	
	public void fastForward()
	{
		for (StepProgress step : steps)
		{
			step.fastForward();
		}
	}
	
	/**
	 * Returns placeholder text when no step has been set.
	 */
	public String getCurrentOperation()
	{
		if(currentStep == null)
			return "Current step is not set";
		
		return currentStep.getName();
	}
	
	public int getCompletedSteps()
	{
		int completedSteps = 0;
		for (StepProgress step : steps)
		{
			completedSteps += step.getCompletedSteps();
		}
		return completedSteps;
	}

	public int getTotalSteps()
	{
		// The sum is cached once it is non-zero, so steps added after a call that returned a
		// non-zero total are not counted. A zero sum is recomputed on every call.
		if(totalSteps == 0)
		{
			for (StepProgress step : steps)
			{
				totalSteps += step.getTotalSteps();
			}
		}

		return totalSteps;
	}

	public void setCurrentStep(StepProgress step)
	{
		currentStep = step;
	}
	
	public StepProgress getCurrentStep()
	{
		return currentStep;
	}
	
	/**
	 * Searches by name, ignoring case. The first match wins, and null is returned when nothing
	 * matches.
	 */
	public StepProgress getStepByName(String testName)
	{
		for(StepProgress step : steps)
		{
			if(testName.equalsIgnoreCase(step.getName()))
				return step;
		}
		return null;
	}

	public NetworkTaskId getTaskId()
	{
		return taskId;
	}
}
