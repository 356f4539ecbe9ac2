/*
 * Tracks progress for one phase as a running total from finished devices plus the live count of
 * the device in progress. Callers set the total, set the current device, and call
 * completeCurrentDeviceProgress to fold its count into the running total. getFractionCompleted
 * prefers an explicitly set fraction; otherwise it divides completed by total through the
 * overridable getters.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.discovery.bacnet.progress.SimpleProgress;

public class PhaseProgress implements SimpleProgress
{
    private int totalSteps = 0;
    private int completedStepsForAllDevices = 0;
    private SingleDeviceProgress curDeviceProgress = null;
    private String currentStepName = "";
    private double fractionCompleted = 0;

    public PhaseProgress()
    {
    }

	public void setTotalSteps(int totalSteps)
	{
		this.totalSteps = totalSteps;
		completedStepsForAllDevices = 0;
	}
	
	public void setCurrentDeviceProgress(SingleDeviceProgress deviceProgress)
	{
		curDeviceProgress = deviceProgress;
	}
		
	/* (non-Javadoc)
	 * @see com.callazo.green.discovery.bacnet.progress.SimpleProgress#getTotalSteps()
	 */
	@Override
	public int getTotalSteps()
	{
		return totalSteps;
	}

	/* (non-Javadoc)
	 * @see com.callazo.green.discovery.bacnet.progress.SimpleProgress#getCompletedSteps()
	 */
	@Override
	public int getCompletedSteps()
	{		
		// Example: 10 steps from finished devices and 3 in the current device give 13.
		if(curDeviceProgress != null)
			return completedStepsForAllDevices + curDeviceProgress.getCompletedSteps();

		return completedStepsForAllDevices;
	}
	
	/**
	 * Requires a current device; with none set, this throws NullPointerException.
	 */
	public void completeCurrentDeviceProgress()
	{
		completedStepsForAllDevices += curDeviceProgress.getCompletedSteps();
	}
	
	public void resetState()
	{
		totalSteps = 0;
		completedStepsForAllDevices = 0;
		curDeviceProgress = null;
        fractionCompleted = 0;
	}

	/**
	 * Does nothing here; UploadPhaseProgress overrides this and setAllStepsCollected.
	 */
	public void addSingleDeviceProgress(SingleDeviceProgress deviceProgress)
	{
	}
	
	public void setAllStepsCollected()
	{
	}

    void setCurrentStepName(String name)
    {
        currentStepName = name;
    }
	
	/**
	 * Returns a new one-step object on each call. It is named from the current device's operation
	 * when a device is set, and from currentStepName otherwise.
	 */
	public StepProgress getCurrentStep()
	{
        if ( curDeviceProgress == null )
		    return new StepProgress(1,currentStepName);

        return new StepProgress(1, curDeviceProgress.getCurrentOperation());
    }
	
	public void setCompletedSteps(int number)
	{
		completedStepsForAllDevices = number;
	}

    @Override
    public double getFractionCompleted()
    {
        // Any value above 0 set through setFractionCompleted wins. Otherwise 3 of 12 steps gives
        // 0.25, and a total of 0 gives 0 rather than a division by zero.
        if ( fractionCompleted > 0 )
            return fractionCompleted;

        if ( totalSteps != 0 )
            return (double) getCompletedSteps()/getTotalSteps();
        return 0;
    }

    public void setFractionCompleted(double value)
    {
        fractionCompleted = value;
    }

}
